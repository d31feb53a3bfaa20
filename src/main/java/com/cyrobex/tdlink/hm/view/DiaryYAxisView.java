/*
 * Draws the glucose labels of the diary pager's fixed Y axis, from the top grid line of the diary
 * chart down to its bottom one, so they stay in place while the day pages slide beside them. The
 * labels come in as mg/dL numbers and are shown in the chosen glucose unit.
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

public class DiaryYAxisView extends View {

    private Paint textPaint;
    private String[] yLabels;
    private GlucoseDisplayUnit glucoseUnit;
    private float pointRadius;

    public DiaryYAxisView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(UiUtils.toPixels(context, 12f, TypedValue.COMPLEX_UNIT_SP));
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        if (isInEditMode()) {
            glucoseUnit = GlucoseDisplayUnit.mgdL;
            yLabels = new String[]{"600", "533", "466", "400", "333", "266", "200", "133", "66", "0"};
        } else {
            glucoseUnit = GlucoseUtils.getGlucoseUnit(context);
            List<String[]> yAxis = DemoTemplates.yAxisLists;
            setYLabels(yAxis.get(yAxis.size() - 1));
        }
    }

    public void setPointRadius(float pointRadius) {
        this.pointRadius = pointRadius;
        invalidate();
    }

    /**
     * Takes a copy of the given mg/dL labels, converted to one-decimal mmol/L text when that unit
     * is selected.
     */
    public void setYLabels(String[] labels) {
        yLabels = Arrays.copyOf(labels, labels.length);
        if (glucoseUnit.equals(GlucoseDisplayUnit.mmolL)) {
            for (int i = 0; i < yLabels.length; i++) {
                double value = GlucoseUtils.mgdLToMmolRounded(Double.parseDouble(yLabels[i]));
                yLabels[i] = NumberUtils.formatWithPattern(value, "#0.0");
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (yLabels == null || yLabels.length < 2) {
            return;
        }
        // the same grid as the diary chart: top line below half a label and four point radii,
        // bottom line above one and a half labels
        float labelHeight = UiUtils.getTextHeight(textPaint);
        float topY = getPaddingTop() + labelHeight * 0.5f + pointRadius * 4;
        float bottomY = getHeight() - getPaddingBottom() - labelHeight * 1.5f;
        float step = (bottomY - topY) / (yLabels.length - 1);
        float x = getWidth() - getPaddingRight();
        for (int i = 0; i < yLabels.length; i++) {
            canvas.drawText(yLabels[i], x, topY + i * step + labelHeight / 2, textPaint);
        }
    }
}
