package app.listener;

import android.app.Dialog;
import android.view.View;

/**
 * Listens to the confirm button of a custom confirm dialog.
 * The callers implement the click under one of three names; each name hands on to the next.
 */
public interface ConfirmClickListener {

	default void onConfirm(Dialog dialog, View view) {
		onConfirmClick(dialog, view);
	}

	default void onConfirmClick(Dialog dialog, View view) {
		onClick(dialog, view);
	}

	default void onClick(Dialog dialog, View view) {
	}
}
