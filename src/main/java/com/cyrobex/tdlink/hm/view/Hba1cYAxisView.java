/*
 * Draws the HbA1c labels of the glucose/HbA1c trend chart's second Y axis, the first label on the
 * top grid line and the last on the bottom one.
 */
package com.cyrobex.tdlink.hm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.util.UiUtils;

import java.util.Arrays;

public class Hba1cYAxisView extends View {

    private Paint paint;
    /**
     * Defaults shown until setYLabels replaces them; labels are drawn in array order from top to
     * bottom, so the first entry sits on the top grid line.
     */
    private String[] yLabels = new String[]{"18.0", "16.0", "14.0", "12.0", "10.0", "8.0", "6.0", "4.0", "2.0", "0.0"};
    private float firstLineY;
    private float lineSpacing;

    public Hba1cYAxisView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(UiUtils.toPixels(context, 10, TypedValue.COMPLEX_UNIT_SP));
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < yLabels.length; i++) {
            // Text is left-aligned at the left padding, and each label's baseline sits on its grid
            // line.
            canvas.drawText(yLabels[i], getPaddingLeft(), firstLineY + i * lineSpacing, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The grid runs from one text height below the top padding to one text height above the
        // bottom padding; e.g. h 500, no padding, text height 20: lines at 20 and 480, and ten
        // labels give a spacing of 460/9 ≈ 51.1.
        float textHeight = UiUtils.getTextHeight(paint);
        firstLineY = getPaddingTop() + textHeight;
        float lastLineY = h - textHeight - getPaddingBottom();
        lineSpacing = (lastLineY - firstLineY) / (float) (yLabels.length - 1);
    }

    public void setYLabels(String[] labels) {
        yLabels = Arrays.copyOf(labels, labels.length);
        // Before the first layout the height is 0 and onSizeChanged runs later anyway; once laid
        // out, a new label count changes the spacing, so it is worked out again here.
        if (getHeight() > 0) {
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
        invalidate();
    }
}
