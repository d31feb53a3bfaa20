/*
 * Collects an account name and an e-mail for a password reset and hands them to a
 * ForgetPasswordListener. Both fields are prefilled from the TEMP_USERNAME and EMAIL preferences.
 * A text watcher enables the send button only while both fields are non-empty. Clicks on send, the
 * cancel button or the cancel row go through one listener. It first clears field focus, then
 * either reports cancel or checks the network and the input before submit calls onSubmit. When no
 * listener was passed, the parent fragment is used if it implements the interface; with neither,
 * any click just dismisses the dialog.
 */
package app.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import app.listener.ExtendedTextWatcher;
import app.listener.ForgetPasswordListener;
import app.util.NetworkUtils;
import app.util.PreferencesUtils;
import app.util.UiUtils;

import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.widget.edittext.AEditText;

public class ForgetPasswordDialog extends BaseFragment {
    public static final String TAG = ForgetPasswordDialog.class
            .getSimpleName();

    private AEditText accountEditText;
    private AEditText emailEditText;
    private Button sendButton;
    private ImageButton cancelButton;
    private ForgetPasswordListener listener;
    private MainActivity activity;
    private RelativeLayout cancelLayout;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Runs before every branch, including the dismiss path taken when no listener is set.
            clearEditFocus();
            if (listener == null) {
                getDialog().dismiss();
                return;
            }

            switch (v.getId()) {
                case R.id.btn_cancel:
                case R.id.rl_cancel:
                    listener.onCancel();
                    break;
                case R.id.btn_send:
                    // Without a network connection, a message dialog is shown and nothing is
                    // submitted. The input check runs only when a network is available.
                    if (!NetworkUtils.isNetworkAvailable(activity)) {
                        UiUtils.showConfirmDialog(activity,
                                R.string.registeration,
                                R.string.connet_to_internet, false, null);
                        return;
                    }
                    if (validateInputs()) {
                        submit();
                    }
                default:
                    break;
            }
        }
    };

    /**
     * Picks whichever field has focus, clears that focus and toggles the keyboard for that field.
     * If both fields reported focus, the e-mail field would win.
     */
    private void clearEditFocus() {
        // clear edit text focus
        AEditText focusedEditText = null;
        if (accountEditText.isFocused()) {
            focusedEditText = accountEditText;
        }
        if (emailEditText.isFocused()) {
            focusedEditText = emailEditText;
        }

        if (focusedEditText != null) {
            focusedEditText.clearFocus();
            UiUtils.toggleEditTextKeyboard(activity, focusedEditText,
                    8);
        }
    }

    private ExtendedTextWatcher textWatcher = new ExtendedTextWatcher() {
        @Override
        public void onTextChanged(View v, CharSequence cs, int start,
                                  int before, int count) {
        }

        @Override
        public void beforeTextChanged(View v, CharSequence cs, int start,
                                      int count, int after) {
        }

        @Override
        public void afterTextChanged(View v, Editable cs) {
            updateSendButtonState();
        }
    };

    private AEditText.ImeBackListener imeBackListener = new AEditText.ImeBackListener() {
        @Override
        public void onImeBack(AEditText ctrl, String text) {
            ctrl.clearFocus();
            UiUtils.toggleEditTextKeyboard(activity, ctrl,
                    8);
        }
    };

    private void bindViews(View v) {
        accountEditText = (AEditText) v.findViewById(R.id.et_account);
        emailEditText = (AEditText) v.findViewById(R.id.et_email);
        sendButton = (Button) v.findViewById(R.id.btn_send);
        cancelButton = (ImageButton) v.findViewById(R.id.btn_cancel);
        cancelLayout = (RelativeLayout) v.findViewById(R.id.rl_cancel);
    }

    /**
     * Prefills each field only with a non-empty stored value, then writes back to TEMP_USERNAME
     * the value it just read.
     */
    private void restoreInputs() {
        String nameTmp = PreferencesUtils.getPreference(getActivity(),
                "TEMP_USERNAME", "").toString();
        String emailTmp = PreferencesUtils.getPreference(getActivity(),
                "EMAIL", "").toString();
        if (!TextUtils.isEmpty(nameTmp)) {
            accountEditText.setText(nameTmp);
        }
        if (!TextUtils.isEmpty(emailTmp)) {
            emailEditText.setText(emailTmp);
        }
        PreferencesUtils.savePreference(activity, "TEMP_USERNAME",
                nameTmp);
    }

    /**
     * The listener is kept only in a field. onCreateView falls back to the parent fragment when it
     * is null.
     */
    public static ForgetPasswordDialog newInstance(ForgetPasswordListener listener) {
        ForgetPasswordDialog dialog = new ForgetPasswordDialog();
        dialog.listener = listener;
        return dialog;
    }

    private void bindListeners() {
        accountEditText.setOnEditTextImeBackListener(imeBackListener);
        emailEditText.setOnEditTextImeBackListener(imeBackListener);

        accountEditText.setTextWatcherExtendedListener(textWatcher);
        emailEditText.setTextWatcherExtendedListener(textWatcher);

        sendButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        cancelLayout.setOnClickListener(clickListener);
    }

    /**
     * The button is enabled exactly when both fields contain at least one character. The text
     * watcher calls this after every change in either field.
     */
    private void updateSendButtonState() {
        if(accountEditText.getText().length() == 0
                || emailEditText.getText().length() == 0 ) {
            sendButton.setEnabled(false);
        } else {
            sendButton.setEnabled(true);
        }
    }

    /**
     * Repeats the emptiness check when send is pressed, and shows an error dialog instead of
     * submitting.
     */
    private boolean validateInputs() {
        if (accountEditText.getText().length() == 0
                || emailEditText.getText().length() == 0) {
            UiUtils.showConfirmDialog(activity, R.string.registeration,
                    R.string.callwebservice_fill_field_error, false, null);
            return false;
        }
        return true;
    }

    /**
     * Passes the raw, untrimmed text of both fields to the listener. The click listener reaches
     * this only after confirming a listener is set.
     */
    public void submit() {
        String username = accountEditText.getText().toString();
        String email = emailEditText.getText().toString();
        listener.onSubmit(username, email);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.forget_pass, container, false);
        activity = (MainActivity) getActivity();
        if (listener == null && getParentFragment() instanceof ForgetPasswordListener) {
            listener = (ForgetPasswordListener) getParentFragment();
        }
        bindViews(v);
        bindListeners();
        restoreInputs();

        // set on back pressed listener
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the release of the Back key is handled. It clicks the cancel row when that
                // row is visible and is consumed either way. The key press itself returns false
                // and is left to the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
                    if (cancelLayout.getVisibility() == View.VISIBLE) {
                        cancelLayout.performClick();
                    }
                    return true;
                }

                return false;
            }
        });

        return v;
    }
}
