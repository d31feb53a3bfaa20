/*
 * Help dialog that inflates a fixed help layout and closes when its close button is pressed. Views
 * are bound and the listener set while the view is created; initData does nothing.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.cyrobex.tdlink.hm.R;

public class HelpBolCalFragment extends BaseDialogFragment {
    // Binding views
    private ImageButton closeButton;

    public static HelpBolCalFragment newInstance() {
        HelpBolCalFragment dlg = new HelpBolCalFragment();
        return dlg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vG, Bundle savedInstanceState) {
        super.onCreateView(inflater, vG, savedInstanceState);
        View rootView = inflater.inflate(R.layout.help_bol_cal, vG, false);
        bindViews(rootView);
        setListeners();
        initData();
        return rootView;
    }

    private void bindViews(View rootView) {
        closeButton = (ImageButton) rootView.findViewById(R.id.ib_close);
    }

    private void setListeners() {
        closeButton.setOnClickListener(closeListener);
    }

    private void initData() {
    }

    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HelpBolCalFragment.this.dismiss();
        }
    };
}
