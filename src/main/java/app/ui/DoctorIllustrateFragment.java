/*
 * Dialog that shows a fixed illustration layout with a close icon. The fragment is its own click
 * listener, so a tap on the icon dismisses the dialog; initData is an empty step in onCreate.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyrobex.tdlink.hm.R;

public class DoctorIllustrateFragment extends BaseDialogFragment implements View.OnClickListener {
    // Binding views
    private ImageView closeView;

    public static DoctorIllustrateFragment newInstance() {
        DoctorIllustrateFragment dlg = new DoctorIllustrateFragment();
        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vG, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.doctor_boz_illustrate_dialog, vG, false);
        bindViews(view);
        setListeners();
        return view;
    }

    private void bindViews(View view) {
        closeView = (ImageView) view.findViewById(R.id.iv_close);
    }

    private void setListeners() {
        closeView.setOnClickListener(this);
    }

    private void initData() {
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }
}
