/*
 * Draws the glucose labels of a trend chart's fixed Y axis, beside the horizontally scrolling
 * chart: the first label on the top grid line and the last on the bottom one. The labels come in
 * as mg/dL numbers and are shown in the chosen glucose unit.
 */
package com.cyrobex.tdlink.hm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.medical.DemoTemplates;
import app.medical.GlucoseDisplayUnit;
import app.util.GlucoseUtils;
import app.util.NumberUtils;
import app.util.UiUtils;

import java.util.Arrays;
import java.util.List;

public class TrendChartYAxisView extends View {

    private Paint paint;
    private String[] yLabels;
    private GlucoseDisplayUnit unit;
    private float labelX;
    private float firstLineY;
    private float lineSpacing;

    public TrendChartYAxisView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(UiUtils.toPixels(context, 10, TypedValue.COMPLEX_UNIT_SP));
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.RIGHT);
        if (isInEditMode()) {
            unit = GlucoseDisplayUnit.mgdL;
            yLabels = new String[]{"450", "400", "350", "300", "250", "200", "150", "100", "50", "0"};
        } else {
            unit = GlucoseUtils.getGlucoseUnit(context);
            List<String[]> yAxis = DemoTemplates.yAxisLists;
            setYLabels(yAxis.get(yAxis.size() - 1));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < yLabels.length; i++) {
            canvas.drawText(yLabels[i], labelX, firstLineY + i * lineSpacing, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float textHeight = UiUtils.getTextHeight(paint);
        labelX = w - getPaddingRight();
        firstLineY = getPaddingTop() + textHeight;
        float lastLineY = h - textHeight - getPaddingBottom();
        lineSpacing = (lastLineY - firstLineY) / (float) (yLabels.length - 1);
    }

    /**
     * Takes a copy of the given mg/dL labels, converted to one-decimal mmol/L text when that unit
     * is selected.
     */
    public void setYLabels(String[] labels) {
        yLabels = Arrays.copyOf(labels, labels.length);
        if (unit.equals(GlucoseDisplayUnit.mmolL)) {
            for (int i = 0; i < yLabels.length; i++) {
                double value = GlucoseUtils.mgdLToMmolRounded(Double.parseDouble(yLabels[i]));
                yLabels[i] = NumberUtils.formatWithPattern(value, "#0.0");
            }
        }
        if (getHeight() > 0) {
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
        invalidate();
    }
}
