/*
 * Runs an upload of the stored records on a background thread and reports each step to the user. A
 * client binds through LocalBinder, hands over its ServiceConnection and calls startUploadThread.
 * UploadThread builds its parameters, checks the network and the server URL, then hands the work
 * to one of two uploaders. Each step is posted as a STATE_ code to uiHandler, which runs on the
 * main thread: it turns the code into text, updates a notification, stores results in preferences,
 * broadcasts an intent, and on STATE_FINISH_UPLOAD unbinds and resets. Public static flags
 * (uploading, suppressBroadcast, serviceBound and the last message fields) carry state between
 * runs and are readable from outside.
 */
package com.cyrobex.tdlink.hm;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.bluetooth.DeviceIdStore;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;

import app.medical.ServerResponseCode;
import app.medical.UploadResult;

import exception.UploadException;
import exception.NoNetworkException;
import exception.UploadCheckException;

import app.demo.RecordUploader;
import app.demo.TelehealthUploader;

import app.util.DbHelper;
import app.util.NetworkUtils;
import app.util.PreferencesUtils;

public class UploadRecordService extends Service {

    //Status
    public static final int STATE_UPLOADING = 1;
    /**
     * Status codes travel as Message.what from the upload thread to UiHandler. Zero is not among
     * them, so it serves both as the worker's bind message and as the reset value of
     * lastMessageWhat.
     */
    public static final int STATE_ONE_RECORD_UPLOAD_DONE = 2;
    public static final int STATE_UPLOAD_DONE = 3;
    public static final int STATE_UPLOAD_FAIL = 4;
    public static final int STATE_NO_RECORD_TO_UPLOAD = 5;
    public static final int STATE_NO_INTERNET = 6;
    public static final int STATE_UPLOAD_PARAMS_ERROR = 7;
    public static final int STATE_UPLOAD_EXCEPTION = 8;
    public static final int STATE_KEEP_SCREENON = 9;
    public static final int STATE_FINISH_UPLOAD = 10;
    public static final int STATE_CONNECT_FAIL = 11;

    //Broadcast
    public static final String ACTION_UPLOAD_DONE = "com.cyrobex.tdlink.hm.UPLOAD_DONE";
    /**
     * broadcastState maps each STATE_ code to one of these actions, and the status text rides
     * along under EXTRA_UPLOAD_MESSAGE.
     */
    public static final String ACTION_UPLOAD_FAIL = "com.cyrobex.tdlink.hm.UPLOAD_FAIL";
    public static final String ACTION_UPLOADING = "com.cyrobex.tdlink.hm.UPLOADING";
    public static final String ACTION_NO_RECORD_TO_UPLOAD = "com.cyrobex.tdlink.hm.NO_RECORD_TO_UPLOAD";
    public static final String ACTION_NO_INTERNET = "com.cyrobex.tdlink.hm.NO_INTERNET";
    public static final String ACTION_UPLOAD_PARAMS_ERROR = "com.cyrobex.tdlink.hm.UPLOAD_PARAMS_ERROR";
    public static final String ACTION_KEEP_SCREENON = "com.cyrobex.tdlink.hm.KEEP_SCREEN_ON";
    public static final String ACTION_FINISH_UPLOAD = "com.cyrobex.tdlink.hm.FINISH_UPLOAD";
    public static final String ACTION_UPLOAD_EXCEPTION = "com.cyrobex.tdlink.hm.UPLOAD_EXCEPTION";
    public static final String ACTION_ONE_RECORD_UPLOAD_DONE = "com.cyrobex.tdlink.hm.ONE_RECORD_UPLOAD_DONE";
    public static final String ACTION_CONNECT_FAIL = "com.cyrobex.tdlink.hm.CONNECT_FAIL";

    private static final String EXTRA_UPLOAD_MESSAGE = "UPLOAD_MESSAGE";

    /**
     * One channel id serves every status notification, so the system keeps a single channel for
     * this service.
     */
    private static final String CHANNEL_ID = "CHANNEL_ID_1";
    private static final CharSequence CHANNEL_NAME = "CHANNEL_NAME_1";
    /**
     * A single fixed id means each new status replaces the previous notification instead of
     * stacking.
     */
    private static final int NOTIFICATION_ID = 13872013;
    /**
     * Written after every status UiHandler handles, and cleared to 0 and "" on finish when
     * suppressBroadcast was set.
     */
    public static int lastMessageWhat;
    public static String lastMessageText = "";
    /**
     * While true, status changes update only the notification and the static fields, with no
     * intents sent. handleUnbindAndReset sets it back to false when the run finishes.
     */
    public static boolean suppressBroadcast = false;
    /**
     * Set true inside UploadThread.run and cleared in its finally block. startUploadThread and
     * stopUploadThread both check it.
     */
    public static boolean uploading = false;
    /**
     * Only read and cleared to false in this class, so the binding client must set it for the
     * finish step to unbind.
     */
    public static boolean serviceBound = false;

    private final IBinder binder = new LocalBinder();

    private WorkerHandler workerHandler;
    private UiHandler uiHandler;
    private ServiceConnection boundConnection;
    private UploadThread uploadThread;
    private NotificationCompat.Builder notificationBuilder;
    private Looper workerLooper;
    /**
     * Latest status text, reused as the text of KEEP_SCREENON and FINISH messages and as the
     * broadcast extra.
     */
    private String lastStatusText;
    private DbHelper databaseHelper;
    private SQLiteDatabase database;
    /**
     * The field types cross their names. recordUploader holds the TelehealthUploader that
     * validates the URL, supplies the system list, does the parameter upload and tracks
     * noMappingDevices. telehealthUploader holds the RecordUploader used for the logged-in
     * demo-site path.
     */
    private TelehealthUploader recordUploader;
    private RecordUploader telehealthUploader;

    /**
     * Created in onCreate, which runs on the main thread, so the no-arg Handler binds to the main
     * looper. Every status the upload thread posts is therefore handled there. It holds the
     * service weakly so queued messages do not keep it reachable.
     */
    private static class UiHandler extends Handler {
        private final WeakReference<UploadRecordService> serviceRef;

        public UiHandler(UploadRecordService service) {
            super();
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message message) {
            if (message == null || serviceRef == null) return;
            UploadRecordService service = serviceRef.get();
            if (service == null) return;

            // Must run before broadcastState, because it sets service.lastStatusText, which the
            // broadcast reads as its extra.
            updateNotificationText(message, service);
            if (!suppressBroadcast) {
                broadcastState(message, service);
            }
            handleUnbindAndReset(message, service);
        }

        private void updateNotificationText(Message message, UploadRecordService service) {
            String messageText = "";
            String notificationTitle = service.getString(R.string.data_upload);

            switch (message.what) {
                case STATE_UPLOADING:
                    messageText = service.getString(R.string.upload_message_uploading);
                    break;
                case STATE_ONE_RECORD_UPLOAD_DONE:
                    // The sender puts the running count under UPLOAD_RECORDS. With count 3 the
                    // plural resource is chosen by 3, and 3 is also the format argument.
                    int count = message.getData().getInt("UPLOAD_RECORDS");
                    messageText = service.getResources()
                            .getQuantityString(R.plurals.upload_message_upload_records, count, count);
                    break;
                case STATE_UPLOAD_DONE:
                    messageText = service.getString(R.string.upload_message_upload_successful);
                    // Success stores the current time and promotes the temporary telehealth URL
                    // and site name to the live keys that the next UploadThread reads.
                    serviceRef.get().saveLastUploadTime(false);
                    serviceRef.get().saveTelehealthResult();
                    break;
                case STATE_UPLOAD_FAIL:
                    messageText = service.getString(R.string.upload_message_upload_fail);
                    // Failure stores 0 as the last upload time instead of a timestamp.
                    serviceRef.get().saveLastUploadTime(true);
                    break;
                case STATE_NO_RECORD_TO_UPLOAD:
                    messageText = service.getString(R.string.upload_message_no_record_to_upload);
                    break;
                case STATE_NO_INTERNET:
                    messageText = service.getString(R.string.connet_to_internet);
                    break;
                case STATE_UPLOAD_PARAMS_ERROR:
                    messageText = service.getString(R.string.upload_message_url_error);
                    break;
                case STATE_UPLOAD_EXCEPTION:
                    // With no unmapped devices, non-empty text in obj is shown as is and saved as
                    // a successful upload time. Empty text is replaced by a resource picked from
                    // arg1. String.valueOf turns a null obj into "null", which is not empty, so
                    // null takes the first branch.
                    if (service.recordUploader.noMappingDevices == null || service.recordUploader.noMappingDevices.size() <= 0) {
                        if (!String.valueOf(message.obj).isEmpty()) {
                            messageText = String.valueOf(message.obj);
                            serviceRef.get().saveLastUploadTime(false);
                        } else {
                            messageText = service.getString(getUploadMessageResId(message.arg1, String.valueOf(message.obj)));
                        }
                    } else {
                        messageText = String.valueOf(message.obj);
                        serviceRef.get().saveLastUploadTime(false);
                    }
                    break;
                case STATE_KEEP_SCREENON:
                // These two carry no text of their own and repeat the previous status, so the
                // notification keeps showing the last real result.
                case STATE_FINISH_UPLOAD:
                    messageText = service.lastStatusText;
                    break;
                case STATE_CONNECT_FAIL:
                    messageText = service.getString(R.string.upload_message_connection_fail);
                    break;
            }

            // The notification is posted only when UploadActivity reports itself not visible. The
            // fields below are updated either way.
            if (!UploadActivity.activityVisible) {
                service.showNotification(notificationTitle, messageText, message);
            }

            service.lastStatusText = messageText;
            lastMessageWhat = message.what;
            lastMessageText = messageText;
        }

        private void broadcastState(Message message, UploadRecordService service) {
            Intent intent = new Intent();
            String actionText = service.lastStatusText;

            // A code outside these cases leaves the action unset, yet the intent is still sent.
            switch (message.what) {
                case STATE_UPLOADING:
                    intent.setAction(ACTION_UPLOADING);
                    break;
                case STATE_ONE_RECORD_UPLOAD_DONE:
                    intent.setAction(ACTION_ONE_RECORD_UPLOAD_DONE);
                    break;
                case STATE_UPLOAD_DONE:
                    intent.setAction(ACTION_UPLOAD_DONE);
                    break;
                case STATE_UPLOAD_FAIL:
                    intent.setAction(ACTION_UPLOAD_FAIL);
                    break;
                case STATE_NO_RECORD_TO_UPLOAD:
                    intent.setAction(ACTION_NO_RECORD_TO_UPLOAD);
                    break;
                case STATE_NO_INTERNET:
                    intent.setAction(ACTION_NO_INTERNET);
                    break;
                case STATE_UPLOAD_PARAMS_ERROR:
                    intent.setAction(ACTION_UPLOAD_PARAMS_ERROR);
                    break;
                case STATE_CONNECT_FAIL:
                    intent.setAction(ACTION_CONNECT_FAIL);
                    break;
                case STATE_UPLOAD_EXCEPTION:
                    intent.setAction(ACTION_UPLOAD_EXCEPTION);
                    break;
                case STATE_KEEP_SCREENON:
                    intent.setAction(ACTION_KEEP_SCREENON);
                    break;
                case STATE_FINISH_UPLOAD:
                    intent.setAction(ACTION_FINISH_UPLOAD);
                    break;
            }

            intent.putExtra(EXTRA_UPLOAD_MESSAGE, actionText);
            service.getApplicationContext().sendBroadcast(intent);
        }

        private void handleUnbindAndReset(Message message, UploadRecordService service) {
            // Runs after broadcastState, so listeners get ACTION_FINISH_UPLOAD before the unbind.
            if (message.what != STATE_FINISH_UPLOAD) return;

            // Clearing serviceBound right after unbinding keeps a later FINISH from unbinding the
            // same connection twice. Without a stored connection, nothing is unbound.
            if (serviceBound && service.boundConnection != null) {
                service.getApplicationContext().unbindService(service.boundConnection);
                serviceBound = false;
            }

            // The cleanup runs only for a run that had broadcasts suppressed. It clears the flag
            // and the last message so the next run starts fresh.
            if (suppressBroadcast) {
                suppressBroadcast = false;
                Log.e("0922", "unBindService,reset sLastMessage&sLastState");
                lastMessageWhat = 0;
                lastMessageText = "";
                if (MainActivity.appVisible) {
                    lastMessageWhat = 0;
                    lastMessageText = "";
                    Intent intent = new Intent(service, MainActivity.class);
                    // NEW_TASK is required when a Service context starts an activity.
                    // BROUGHT_TO_FRONT, together with the BACK_FROM_AUTO_UPLOAD extra, lets
                    // MainActivity tell it was reopened by this step.
                    intent.setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                    );
                    intent.putExtra("BACK_FROM_AUTO_UPLOAD", true);
                    service.startActivity(intent);
                }
            }
        }

        /**
         * Any arg1 other than 200 gives the generic failure text; for example, 500 yields
         * upload_message_upload_fail. With 200, text equal to the NoMappingAccount code gives the
         * no-mapping text, and any other text gives the URL error.
         */
        private int getUploadMessageResId(int arg1, String text) {
            if (arg1 != 200) return R.string.upload_message_upload_fail;
            return text.equals(ServerResponseCode.NoMappingAccount.getCode())
                    ? R.string.upload_message_no_mapping_result
                    : R.string.upload_message_url_error;
        }
    }

    /**
     * Services are created by the platform, which needs this public no-argument constructor.
     */
    public UploadRecordService() {
    }

    /**
     * Handler of incoming messages from clients.
     */
    private static final class WorkerHandler extends Handler {

        /**
         * Bound to the background HandlerThread's looper. The only message it acts on is the what
         * 0 that onBind posts, which it logs.
         */
        private final WeakReference<UploadRecordService> serviceRef;

        public WorkerHandler(Looper looper, UploadRecordService service) {
            super(looper);
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message message) {
            UploadRecordService service = serviceRef.get();
            if (service == null) {
                return;
            }

            if (message.what == 0) {
                Log.i("UploadRecordService", "bind upload service");
            }
        }
    }

    /**
     * The connection stored here is what handleUnbindAndReset unbinds when a run finishes. Call
     * this before starting an upload, or the finish step has nothing to unbind.
     */
    public void setServiceConnection(ServiceConnection boundConnection) {
        this.boundConnection = boundConnection;
    }

    /**
     * Lets an in-process client cast the returned IBinder and call this service's public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public UploadRecordService getService() {
            return UploadRecordService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind posts a what 0 message to the worker thread and returns the same binder
        // instance.
        Message msg = workerHandler.obtainMessage();
        msg.what = 0;
        workerHandler.sendMessage(msg);
        return binder;
    }

    @Override
    public void onCreate() {
        // start() must come before getLooper(), which waits until the thread's looper exists. The
        // thread runs at background priority.
        HandlerThread thread = new HandlerThread("UploadRecordServiceArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        initDatabaseAndUploaders();

        workerLooper = thread.getLooper();
        workerHandler = new WorkerHandler(workerLooper, this);
        // Built here, on the main thread, so UiHandler handles its messages there.
        uiHandler = new UiHandler(this);
    }

    @Override
    public void onDestroy() {
        // The upload thread is not interrupted; only its reference may be dropped. Quitting the
        // worker looper ends the HandlerThread.
        stopUploadThread();
        workerLooper.quit();
        logStatus("upload service done");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logStatus("unbind upload service");
        return super.onUnbind(intent);
    }

    private void logStatus(String msg) {
    }

    private void initDatabaseAndUploaders() {
        // Both uploaders share the single database obtained from DbHelper.getInstance.
        this.databaseHelper = DbHelper.getInstance(getApplicationContext());
        this.database = this.databaseHelper.getDatabase();
        this.recordUploader = new TelehealthUploader(this.database);
        this.telehealthUploader = new RecordUploader(this.database);
    }

    /**
     * Called only on STATE_UPLOAD_DONE. It sets the success flag and copies TEMP_TELEHEALTH_URL
     * and TEMP_TELEHEALTH_SITE_NAME into the live keys, with "" when a temp value is unset.
     */
    private void saveTelehealthResult() {
        PreferencesUtils.savePreference(getApplicationContext(), "TELEHEALTH_UPLAODSUCCESS_OR_USERSAVED", true);
        String str1 = PreferencesUtils.getPreference(getApplicationContext(),
                "TEMP_TELEHEALTH_URL", "").toString();
        String str2 = PreferencesUtils.getPreference(getApplicationContext(),
                "TEMP_TELEHEALTH_SITE_NAME", "").toString();
        PreferencesUtils.savePreference(getApplicationContext(), "TELEHEALTH_URL", str1);
        PreferencesUtils.savePreference(getApplicationContext(), "TELEHEALTH_SITE_NAME", str2);
    }

    private void showNotification(String title, String message, Message arg) {
        // From API 26 on, a notification must name a channel, so the channel path is taken there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showChannelNotification(title, message, arg);
        } else {
            showLegacyNotification(title, message, arg);
        }
    }

    private void showLegacyNotification(String title, String message, Message arg) {
        // The builder is made without a channel id, which is used only below API 26. A fresh
        // builder each time means the progress bar of an earlier status does not carry over.
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_launcher);
        notificationBuilder.setAutoCancel(true);
        PendingIntent pendingIntent = buildContentIntent(arg);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);

        int uploadRecordSize = 0;
        int uploadRecords = 0;

        // One-record messages show determinate progress; for example, UPLOAD_RECORDS 3 of
        // UPLOAD_RECORD_SIZE 10 draws 3/10. FINISH shows no bar, and every other status shows an
        // indeterminate one.
        switch (arg.what) {
            case STATE_ONE_RECORD_UPLOAD_DONE:
                uploadRecordSize = arg.getData().getInt("UPLOAD_RECORD_SIZE");
                uploadRecords = arg.getData().getInt("UPLOAD_RECORDS");
                notificationBuilder.setProgress(uploadRecordSize, uploadRecords, false);
                break;
            case STATE_FINISH_UPLOAD:
                break;
            default:
                notificationBuilder.setProgress(0, 0, true);
                break;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    @TargetApi(Build.VERSION_CODES.O)//api 26(Build.VERSION_CODES.O)
    private void showChannelNotification(String title, String message, Message arg) {
        PendingIntent pendingIntent = buildContentIntent(arg);

        // Creating a channel with an id that already exists does not add a second one, so
        // repeating this on each status is harmless.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);

        int uploadRecordSize = 0;
        int uploadRecords = 0;

        // Ongoing is set here, so from API 26 on the user cannot swipe the notification away,
        // unlike the older path.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setAutoCancel(true)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_notification_launcher)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(message);
        switch (arg.what) {
            case STATE_ONE_RECORD_UPLOAD_DONE:
                uploadRecordSize = arg.getData().getInt("UPLOAD_RECORD_SIZE");
                uploadRecords = arg.getData().getInt("UPLOAD_RECORDS");
                builder.setProgress(uploadRecordSize, uploadRecords, false);
                break;
            case STATE_FINISH_UPLOAD:
                break;
            default:
                builder.setProgress(0, 0, true);
                break;
        }
        // Posts under the same NOTIFICATION_ID as the older path, replacing whatever status was
        // shown.
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private PendingIntent buildContentIntent(Message arg) {
        Intent notificationIntent = new Intent(this, UploadActivity.class);//當點擊通知欄時要跳轉的intent
        notificationIntent.putExtra("START_BY_UPLOAD_SERVICE", true);
        // The STATE extra lets UploadActivity know which status the tapped notification showed.
        notificationIntent.putExtra("STATE", arg.what);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);//用於使點選通知直接開啟對應Activity

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds UploadActivity's declared parent activities beneath it, so Back from the opened
        // screen walks that stack.
        stackBuilder.addParentStack(UploadActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        // From API 31 on, a mutability flag is mandatory. With request code 0 and
        // FLAG_UPDATE_CURRENT, the one PendingIntent is reused and its extras are refreshed to the
        // latest state.
        int pendingIntentFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;

        return stackBuilder.getPendingIntent(0, pendingIntentFlag);
    }

    private void saveLastUploadTime(boolean failed) {
        // Failure stores 0 rather than leaving the old time. For example, a success at millis 1000
        // followed by a failure leaves 0.
        Long timestamp = failed ? 0L
                : Calendar.getInstance().getTimeInMillis();
        PreferencesUtils.savePreference(getApplicationContext(), "LAST_UPLOAD_TIME", timestamp);
    }

    private class UploadThread extends Thread {
        /**
         * Filled in the constructor, on the caller's thread when startUploadThread runs, so
         * preference changes made after that are not seen by this run.
         */
        private HashMap<String, Object> params;

        public UploadThread() {
            params = new HashMap<>();
            params.put("TELEHEALTH_URL", String.valueOf(PreferencesUtils.getPreference(getApplicationContext(), "TELEHEALTH_URL", "")));
            params.put("GATEWAY_ID", DeviceIdStore.getDeviceId(getApplicationContext(), "iFORA_HM_UUID"));
            params.put("GATEWAY_TYPE", "TDLink");
            params.put("TELE_HEALTH_SYSTEM_URL", recordUploader.getSystems());
        }

        @Override
        public void run() {
            try {
                // Parsing through toString accepts DEMO_MODE stored either as a Boolean or as a
                // String. LOGIN_STATUS is cast directly, and a cast failure is caught below as a
                // general upload failure.
                boolean isDemo = Boolean.valueOf(PreferencesUtils.getPreference(getApplicationContext(),
                        "DEMO_MODE", false).toString());
                boolean isLogin = (Boolean) PreferencesUtils.getPreference(getApplicationContext(),
                        "LOGIN_STATUS", false);
                //start upload
                uploading = true;
                // Sent before any check, so even a no-network run first repeats the previous
                // status and then reports its own.
                uiHandler.sendEmptyMessage(STATE_KEEP_SCREENON);

                //check network
                if (!NetworkUtils.isNetworkAvailable(getApplicationContext()))
                    throw new NoNetworkException();

                //validate server apiUrl
                UploadResult validateResult = recordUploader.validateUrl(params);
                // Any result other than NoError stops the run. The result becomes the obj of the
                // STATE_UPLOAD_PARAMS_ERROR message.
                if (!validateResult.equals(UploadResult.NoError))
                    throw new UploadCheckException(validateResult);

                //upload
                if (isLogin && isTelehealthUrl(String.valueOf(params.get("TELEHEALTH_URL")))) {
                    // Logged-in users whose TELEHEALTH_URL exactly matches the demo site go
                    // through telehealthUploader; everyone else goes through recordUploader with
                    // the params. Both report progress by posting to uiHandler.
                    telehealthUploader.startUpload(uiHandler, isDemo, getApplicationContext());
                } else {
                    recordUploader.upload(params, uiHandler, isDemo, getApplicationContext());
                }
                if (recordUploader.noMappingDevices != null && recordUploader.noMappingDevices.size() > 0) {
                    uiHandler.obtainMessage(STATE_UPLOAD_EXCEPTION);
                }

            } catch (NoNetworkException e) {
                uiHandler.sendEmptyMessage(STATE_NO_INTERNET);
            } catch (UploadCheckException e) {
                uiHandler.obtainMessage(STATE_UPLOAD_PARAMS_ERROR, 0, 0, e.getResult()).sendToTarget();
            } catch (UploadException e) {
                // arg1 carries the error code, which getUploadMessageResId compares with 200. obj
                // carries getMessage() when unmapped devices exist or the message is non-empty,
                // and otherwise getDetail().
                Message message;
                if (recordUploader.noMappingDevices != null && recordUploader.noMappingDevices.size() > 0)
                    message = uiHandler.obtainMessage(STATE_UPLOAD_EXCEPTION, e.getErrorCode(), 0, e.getMessage());
                else if (!e.getMessage().isEmpty())
                    message = uiHandler.obtainMessage(STATE_UPLOAD_EXCEPTION, e.getErrorCode(), 0, e.getMessage());
                else
                    message = uiHandler.obtainMessage(STATE_UPLOAD_EXCEPTION, e.getErrorCode(), 0, e.getDetail());
                message.sendToTarget();
            } catch (IllegalArgumentException e) {
                uiHandler.sendEmptyMessage(STATE_CONNECT_FAIL);
                Log.e("UploadRecordService", "connect web stie fail", e);
            } catch (Exception e) {
                uiHandler.sendEmptyMessage(STATE_UPLOAD_FAIL);
                Log.e("UploadRecordService", "upload fail", e);
            } finally {
                // Always sent last, after whichever result message. Because the handler queue is
                // in order, the unbind and reset happen only after the final status has been shown
                // and broadcast.
                uiHandler.sendEmptyMessage(STATE_FINISH_UPLOAD);
                uploading = false;
            }
        }
    }

    public void startUploadThread() {
        // A second call while a thread is alive, or while uploading is set, is ignored, so at most
        // one upload runs at a time.
        if ((uploadThread == null || !uploadThread.isAlive()) && !uploading) {
            uploadThread = new UploadThread();
            uploadThread.start();
            logStatus("start upload thread");
        }
    }

    private void stopUploadThread() {
        // The thread is not stopped; the reference is cleared only when no upload is flagged.
        if (!(uploadThread == null || uploading)) {
            uploadThread = null;
            logStatus("stop upload thread");
        }
    }

    // the demo site, whose logged-in users upload through the data interchange; the pref DEMO_SITE_URL, when set,
    // is its address in place of the code's
    private boolean isTelehealthUrl(String dataForErrorUrl) {
        // The comparison is exact String.equals, so a URL that differs only in case or a trailing
        // slash does not take the demo-site path.
        return dataForErrorUrl.equals(PreferencesUtils.get(getApplicationContext(), "DEMO_SITE_URL",
                "https://oauth.vendor.example/demosite/DeliverData/GatewayAPI.aspx"));
    }
}
