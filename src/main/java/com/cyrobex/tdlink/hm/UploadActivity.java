/*
 * Shows the upload screen by adding, or reattaching, the tagged UploadRecordFragment to the
 * fragment stack, and keeps the screen awake until the upload stops or the activity stops. The
 * fragment reports through UploadCallbacks, and the static flags expose completion and visibility.
 * returnToMain resets these flags and UploadRecordService's last message, then opens MainActivity
 * and finishes.
 */
package com.cyrobex.tdlink.hm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.ui.UploadRecordFragment;

import host.UploadCallbacks;

public class UploadActivity extends FragmentActivity
    implements
        UploadCallbacks
{

    public static boolean uploadComplete = false;
    public static boolean activityVisible = false;

    /**
     * Removes the notification with this fixed id, both when the activity is created and when it
     * returns to MainActivity.
     */
    private void cancelNotification()
    {

        NotificationManager mNotificationManager =
            (NotificationManager) this.getSystemService(
                Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(
            13872013);

    }

    private void clearKeepScreenOn()
    {

        Window window = getWindow();

        // let the screen go to sleep
        // once user is done and leaves activity
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onUploadStopped()
    {

        clearKeepScreenOn();
    }

    @Override
    public void onUploadComplete()
    {

        uploadComplete = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.activityVisible = false;

        cancelNotification();

        // check if user clicked upload notification
        if (getIntent().getExtras() != null)
        {
            // Launched from the upload service with STATE 10, the activity goes straight back to
            // MainActivity; finish does not stop onCreate, so the layout and fragment are still
            // set up.
            if (getIntent().getExtras().getBoolean("START_BY_UPLOAD_SERVICE", false) == true &&
                getIntent().getExtras().getInt("STATE", 0) == 10)
            {
                returnToMain();
            }
        }

        setContentView(R.layout.fragment_stack);

        // keep the screen awake while up
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final String tag = "FRAGMENT_UPLOAD_DIALOG";
        Fragment uploadDialog = this.getSupportFragmentManager().findFragmentByTag(tag);
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();

        // After recreation the fragment manager already holds the tagged fragment, so it is
        // reattached rather than added twice.
        if (uploadDialog == null)
        {

            transaction.add(R.id.fragment_stack, new UploadRecordFragment(), tag);
            transaction.setTransition(4099);
        } else {
            transaction.attach(uploadDialog);
        }

        transaction.commit();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public synchronized void onPause()
    {

        super.onPause();

    }

    @Override
    protected void onResume()
    {

        super.onResume();

        // activityVisible is true only between onResume and onStop; onCreate resets it to false.
        this.activityVisible = true;
    }

    @Override
    protected void onStart()
    {

        super.onStart();

    }

    @Override
    public void onStop()
    {

        super.onStop();

        this.activityVisible = false;

        clearKeepScreenOn();
    }

    @Override
    public void returnToMain()
    {

        // Clears the completion flag and the service's remembered last message, so the next upload
        // starts from a blank state.
        this.uploadComplete = false;
        UploadRecordService.lastMessageWhat = 0;
        UploadRecordService.lastMessageText = "";

        cancelNotification();

        Intent startUpload = new Intent(this, MainActivity.class);
        startUpload.setFlags(272629760);
        startUpload.putExtra("BACK_FROM_UPLOAD_ACTIVITY", true);
        this.startActivity(startUpload);

        this.finish();
    }

}
