/*
 * A dialog fragment that, when created, sets a title-less style with a full-screen dialog theme
 * before its dialog is built.
 */
package app.ui;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.cyrobex.tdlink.hm.R;

public class FullScreenDialogFragment2 extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NO_TITLE;
        int theme = R.style.Theme_FullScreenDialog;
        setStyle(style, theme);
    }
}
