package app.listener;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Told which button of an entry dialog was pressed, and the value and time entered on save.
 */
public interface RecordListener {

	void onButtonClicked(DialogFragment fragment, int viewId);

	void onValueEntered(DialogFragment fragment, int viewId, float value, Calendar time);
}
