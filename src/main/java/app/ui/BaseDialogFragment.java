/*
 * Gives every dialog built on it a title-less, borderless theme and makes it dismissable by the
 * Back key or by a touch outside the dialog.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.cyrobex.tdlink.hm.R;

public class BaseDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment-level flag is set here as well, because DialogFragment applies its own
        // cancelable setting to the dialog it creates.
        setCancelable(true);
        setStyle(BaseDialogFragment.STYLE_NO_TITLE, R.style.Theme_NoBorderDialog);
    }
}
