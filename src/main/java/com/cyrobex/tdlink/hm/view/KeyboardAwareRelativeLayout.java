package com.cyrobex.tdlink.hm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that tells when the soft keyboard opens or closes: the keyboard
 * shrinks the layout's height when it opens and gives it back when it closes.
 */
public class KeyboardAwareRelativeLayout extends RelativeLayout {

	/** The keyboard has been hidden: the layout grew back. */
	public static final int KEYBOARD_STATE_HIDE = -2;
	/** The keyboard has been shown: the layout shrank. */
	public static final int KEYBOARD_STATE_SHOW = -3;

	private KeyboardStateListener keyboardStateListener;
	private OnLayoutChangedListener layoutChangedListener;

	public KeyboardAwareRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnKeyboardStateChangedListener(KeyboardStateListener listener) {
		keyboardStateListener = listener;
	}

	public void setOnLayoutChangedListener(OnLayoutChangedListener listener) {
		layoutChangedListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (layoutChangedListener != null) {
			layoutChangedListener.onLayoutChanged(changed, l, t, r, b);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (keyboardStateListener != null && oldh != 0 && oldw == w && h != oldh) {
			keyboardStateListener.onKeyboardStateChanged(h < oldh ? KEYBOARD_STATE_SHOW : KEYBOARD_STATE_HIDE);
		}
	}

	public interface KeyboardStateListener {
		void onKeyboardStateChanged(int state);
	}

	public interface OnLayoutChangedListener {
		void onLayoutChanged(boolean changed, int l, int t, int r, int b);
	}
}
