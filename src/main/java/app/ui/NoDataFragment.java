package app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.c_2;

import com.cyrobex.tdlink.hm.R;

public class NoDataFragment extends FullScreenDialogFragment2 {
    public interface ReadyListener {
        void onReady(c_2 dialog);
    }

    private ReadyListener readyCallback;

    public static NoDataFragment newInstance(ReadyListener l) {
        NoDataFragment ret = new NoDataFragment();
        ret.readyCallback = l;

        return ret;
    }

    @Override
    public void F0() {
        super.F0();

        Handler postHandle = new Handler();
        postHandle.postDelayed(new Runnable() {
            @Override
            public void run() {
                readyCallback.onReady(NoDataFragment.this);
            }
        }, 3000);
    }

    @Override
    public void i0(Bundle savedInstanceState) {
        super.i0(savedInstanceState);
    }

    @Override
    public View m0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.m0(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.no_data, container, false);
        return view;
    }
}
