/*
 * Full-screen dialog that shows the no-data layout and, three seconds after each start, hands
 * itself to the listener given to newInstance. onStop removes every pending message on the
 * handler, so a dialog stopped within the delay does not report. A later start schedules a fresh
 * callback.
 */
package app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.cyrobex.tdlink.hm.R;

public class NoDataFragment extends FullScreenDialogFragment2 {
    public interface ReadyListener {
        void onReady(DialogFragment dialog);
    }

    /**
     * Set only by newInstance; the runnable checks it for null before calling it.
     */
    private ReadyListener readyCallback;
    private Handler postHandle;

    public static NoDataFragment newInstance(ReadyListener l) {
        NoDataFragment ret = new NoDataFragment();
        ret.readyCallback = l;

        return ret;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A Handler built with no argument uses the calling thread's looper, here the main thread,
        // so onReady runs there.
        postHandle = new Handler();
        postHandle.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (readyCallback != null) {
                    readyCallback.onReady(NoDataFragment.this);
                }
            }
        }, 3000);
    }

    @Override
    public void onStop() {
        if (postHandle != null) {
            postHandle.removeCallbacksAndMessages(null);
        }
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.no_data, container, false);
        return view;
    }
}
