/*
 * An EditText that tells a listener when the back key is released while the input method is open,
 * and hands its text changes on to an ExtendedTextWatcher together with itself.
 */
package com.cyrobex.tdlink.hm.widget.edittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import app.listener.ExtendedTextWatcher;

public class AEditText extends EditText {
    /**
     * Set through setOnEditTextImeBackListener; while it is null, back presses are only passed on.
     */
    private ImeBackListener imeBackListener;
    private boolean isNewPlanPage = false;

    public AEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs before the input method handles the key. Only ACTION_UP is reported, so one press
     * reaches the listener once, and the event always goes on to super, so the default handling is
     * unchanged.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        //capture the back button
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            if (imeBackListener != null) {
                // Passes the text as it stands when the key is released.
                imeBackListener.onImeBack(this, getText().toString());
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnEditTextImeBackListener(ImeBackListener listener) {
        imeBackListener = listener;
    }

    /**
     * Each call adds another watcher and none are removed, so calling it twice reports every
     * change twice; the listener is only called once the text changes.
     */
    public void setTextWatcherExtendedListener(final ExtendedTextWatcher listener) {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Every callback passes this field first, so one ExtendedTextWatcher can serve
                // several fields.
                listener.beforeTextChanged(AEditText.this, s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                listener.onTextChanged(AEditText.this, s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                listener.afterTextChanged(AEditText.this, s);
            }
        });
    }

    public void setIsNewPlanPage(boolean isNewPlanPage) {
        this.isNewPlanPage = isNewPlanPage;
    }

    public static interface ImeBackListener {
        public void onImeBack(AEditText editText, String text);
    }
}
