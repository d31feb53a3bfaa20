/*
 * Decides when the demo data must be rebuilt, rebuilds it on a background thread and then tells
 * the MainActivity through a handler. startUpdate checks the static isUpdating flag, the time
 * stored under DEMO_UPDATED_DATE and whether the store has records. UpdateThread refreshes the
 * store, stamps the time and sends message 1 to DemoEndHandler. Demo mode is read from the
 * DEMO_MODE preference each time it is needed.
 */
package app.content.update;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.cyrobex.tdlink.hm.MainActivity;

import java.util.Calendar;

import app.demo.DemoDataManager;
import app.util.DateUtils;
import app.util.DbHelper;
import app.util.PreferencesUtils;

public class DemoManager {
    private Context context = null;
    private SQLiteDatabase database;
    private DbHelper dbHelper;
    private DemoDataManager demoStore;

    private UpdateThread updateThread;
    private DemoEndHandler handler;
    public static boolean isUpdating;

    public DemoManager(Context context) {
        this.context = context;
        initialize(context);
    }

    private void resetDemoStore(Context context) {
        demoStore.refresh(context);
    }

    private boolean isDemoExpired() {
        long days = 0;
        Calendar createCal = Calendar.getInstance();
        Calendar currCal = Calendar.getInstance();
        long created = Long.valueOf(PreferencesUtils.getPreference(context, "DEMO_UPDATED_DATE", -1l).toString());
        if (created == -1) {
            // With no stored update time, the start is placed 30 days back; that date is saved
            // under DEMO_CREATE_DATE, a different key from the one read above.
            createCal.add(Calendar.DAY_OF_MONTH, -1 * 30);
            PreferencesUtils.savePreference(context, "DEMO_CREATE_DATE", createCal.getTimeInMillis());
        } else {
            createCal.setTimeInMillis(created);
        }
        days = DateUtils.daysBetweenInclusive(createCal.getTime(), currCal.getTime());
        // A count of 1 where both dates share the day of month is treated as 0; any remaining
        // count above zero means expired.
        days = days == 1 && createCal.get(Calendar.DAY_OF_MONTH) == currCal.get(Calendar.DAY_OF_MONTH) ? 0 : days;
        return days > 0;
    }

    private void initialize(Context context) {
        this.context = context;
        dbHelper = DbHelper.getInstance(context);
        database = dbHelper.getDatabase();
        // Preferences come back as objects, so the value is parsed from its string form.
        boolean isDemo = Boolean.valueOf(PreferencesUtils.getPreference(context, "DEMO_MODE", false).toString());
        demoStore = DemoDataManager.getInstance(database, isDemo);
    }

    public void applyDemoMode(Context context) {
        boolean isDemo = Boolean.valueOf(PreferencesUtils.getPreference(context, "DEMO_MODE", false).toString());
        demoStore.setUp(context, isDemo);
    }

    public void startUpdate() {
        boolean isDemo = Boolean.valueOf(PreferencesUtils.getPreference(context, "DEMO_MODE", false).toString());
        if (!isUpdating) {
            // Rebuilds only when the data is expired or the store holds no records.
            if (isDemoExpired() || demoStore.getRecordCount() == 0) {
                // The handler binds to the calling thread's Looper, so startUpdate must run on a
                // thread with one; message 1 is handled there.
                handler = new DemoEndHandler(context);
                updateThread = new UpdateThread(context);
                updateThread.start();
            }
        }

    }

    public void stopUpdate() {
        if (isUpdating) {
            if (updateThread != null && updateThread.isAlive()) {
                updateThread.interrupt();
                updateThread = null;
            }
        }
    }

    private class UpdateThread extends Thread {
        private Context context;

        public UpdateThread(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            if (!isUpdating) {
                isUpdating = true;
                resetDemoStore(context);
                Calendar cal = Calendar.getInstance();

                PreferencesUtils
                        .savePreference(context, "DEMO_UPDATED_DATE", cal.getTimeInMillis());

                // isUpdating is cleared only after the message has been sent.
                handler.sendEmptyMessage(1);
                isUpdating = false;
            }
        }
    }

    private static class DemoEndHandler extends Handler {
        private Context context;

        public DemoEndHandler(Context context) {
            this.context = context;
        }

        /**
         * The context must be a MainActivity, since it is cast here.
         */
        public void notifyMainActivity() {
            ((MainActivity) context).handleDemoMode();
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null || context == null)
                return;
            int what = msg.what;

            if (what == 1) {
                notifyMainActivity();
            }
        }
    }
}
