/*
 * Full-screen-style help dialog whose content is a layout resource passed in as an argument. Once
 * inflated, a tap anywhere on the help_root container dismisses it, so the layout needs no
 * separate close control.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.cyrobex.tdlink.hm.R;

public class HelpImageDialogFragment extends DialogFragment {
    // Binding views
    private RelativeLayout rootLayout;
    /**
     * Despite its name, this holds the layout resource id that is inflated.
     */
    private int drawableId;

    public static HelpImageDialogFragment newInstance(int drawableId) {
        HelpImageDialogFragment dlg = new HelpImageDialogFragment();
        Bundle args = new Bundle();
        args.putInt("HELP_DRAWABLE_ID", drawableId);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_HelpDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vG, Bundle savedInstanceState) {
        super.onCreateView(inflater, vG, savedInstanceState);
        drawableId = getArguments().getInt("HELP_DRAWABLE_ID");
        View rootView = inflater.inflate(drawableId, vG, false);
        bindViews(rootView);
        setListeners();
        return rootView;
    }

    private void bindViews(View rootView) {
        // The inflated layout must contain a RelativeLayout with id help_root, or setting its
        // listener fails.
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.help_root);
    }

    private void setListeners() {
        rootLayout.setOnClickListener(closeListener);
    }

    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HelpImageDialogFragment.this.dismiss();
        }
    };
}
