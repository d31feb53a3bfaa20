/*
 * Makes a dialog fragment use a title-less full-screen theme, applied in onCreate before its
 * dialog is created.
 */
package app.ui;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.cyrobex.tdlink.hm.R;

public class FullScreenDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BaseDialogFragment.STYLE_NO_TITLE, R.style.Theme_FullScreenDialog2);
    }
}
