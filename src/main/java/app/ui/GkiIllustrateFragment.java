/*
 * Shows a dialog fragment with a close icon. onCreateView inflates the layout, finds the icon and
 * attaches a listener that dismisses the dialog. The class-level onClick also dismisses the dialog
 * when it is called.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyrobex.tdlink.hm.R;

public class GkiIllustrateFragment extends BaseDialogFragment implements View.OnClickListener {
    private ImageView closeButton;

    private void bindViews(View v) {
        closeButton = (ImageView) v.findViewById(R.id.iv_close);
    }

    public static GkiIllustrateFragment newInstance() {
        GkiIllustrateFragment fragment = new GkiIllustrateFragment();
        return fragment;
    }

    private void init() {


    }


    private void setCloseListener() {
        // The listener is attached after bindViews in the same onCreateView, so closeButton is
        // already set. Dismissing through the outer instance closes this dialog fragment itself.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GkiIllustrateFragment.this.dismiss();
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gki_illustrate_dialog, container, false);
        bindViews(view);

        setCloseListener();
        return view;
    }

    @Override
    public void onClick(View v) {
        this.dismiss();
    }

}
