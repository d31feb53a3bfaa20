/*
 * Draws ruled horizontal lines under each text line of an EditText and caps the number of text
 * lines. onDraw works out how many lines fit in the view's height and stores one less in maxLines.
 * A TextWatcher added after inflation compares getLineCount against that value and resets the text
 * when it is exceeded. A listener can also be notified when the back key is released while the
 * input method is open.
 */
package com.cyrobex.tdlink.hm.widget.edittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

public class LinedEditText extends EditText {
    private Rect bounds;
    private Paint linePaint;
    private int maxLines = 5;

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        bounds = new Rect();
        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every ACTION_MOVE is consumed here and never reaches the EditText, so dragging inside
        // the field has no effect; other actions pass through.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int statHeight = getHeight();
        int line_height = getLineHeight();
        // For example, height 200, padding 10 top and 10 bottom and line height 30 give count 6,
        // so maxLines becomes 5 and five rules are drawn; maxLines is only set once a draw has
        // happened.
        int count = (statHeight - getPaddingTop() - getPaddingBottom()) / line_height;
        int temp = count - 1;
        if (maxLines != temp) {
            maxLines = temp;
        }
        Rect r = bounds;
        Paint paint = linePaint;
        int baseline = getLineBounds(0, r);
        for (int i = 0; i < maxLines; i++) {
            canvas.drawLine(r.left, baseline + 1, r.right,
                    baseline + 1, paint);
            baseline += getLineHeight();
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.addTextChangedListener(new TextWatcher() {
            private int cursorPosition = 0;
            private String previousText;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps what beforeTextChanged recorded: the text and cursor to go back to.
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
                cursorPosition = start;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher is detached while setText runs so that the reset does not call back
                // into this watcher; it is attached again afterwards in every case.
                removeTextChangedListener(this);
                if (getLineCount() > maxLines) {
                    setText(previousText);
                    setSelection(cursorPosition);
                }
                addTextChangedListener(this);
            }
        });
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        //capture the back button
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            // Fires only on the release of the back key, not on its press, so one back tap
            // notifies once.
            if (imeBackListener != null) {
                imeBackListener.onImeBack(this, getText().toString());
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private ImeBackListener imeBackListener;

    public void setLineColor(int color) {
        linePaint.setColor(color);
    }

    public void setOnEditTextImeBackListener(ImeBackListener listener) {
        imeBackListener = listener;
    }

    public static interface ImeBackListener {
        public void onImeBack(LinedEditText editText, String text);
    }


}
