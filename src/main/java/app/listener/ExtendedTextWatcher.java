package app.listener;

import android.text.Editable;
import android.view.View;

/**
 * A TextWatcher that is also told which view's text changed.
 */
public interface ExtendedTextWatcher {

	void beforeTextChanged(View v, CharSequence s, int start, int count, int after);

	void onTextChanged(View v, CharSequence s, int start, int before, int count);

	void afterTextChanged(View v, Editable s);
}
