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
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GkiIllustrateFragment.this.D1();
            }
        });
    }


    @Override
    public void i0(Bundle savedInstanceState) {
        super.i0(savedInstanceState);
        init();
    }

    @Override
    public View m0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gki_illustrate_dialog, container, false);
        bindViews(view);

        setCloseListener();
        return view;
    }

    @Override
    public void onClick(View v) {
        this.D1();
    }

}
