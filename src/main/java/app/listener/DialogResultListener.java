package app.listener;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;

import app.model.DiaryEntry;

import java.util.Calendar;

/**
 * Told how a dialog was closed. The plan dialogs report with onResult(dialog, saved, entry); the
 * measured-value dialog reports as a RecordListener, which hands on to onDialogResult(fragment,
 * clicked button id, value and time).
 */
public interface DialogResultListener extends RecordListener {

	default void onResult(Dialog dialog, boolean save, DiaryEntry entry) {
	}

	default void onDialogResult(DialogFragment fragment, int clickedButtonId, Object... objs) {
	}

	@Override
	default void onButtonClicked(DialogFragment fragment, int viewId) {
		onDialogResult(fragment, viewId);
	}

	@Override
	default void onValueEntered(DialogFragment fragment, int viewId, float value, Calendar time) {
		onDialogResult(fragment, viewId, value, time);
	}
}
