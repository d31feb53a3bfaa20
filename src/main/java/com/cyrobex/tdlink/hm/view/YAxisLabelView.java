/*
 * Draws the text around a chart: a column of glucose values on each side and, when enabled, a row
 * of five clock labels under the bottom line. The constructor seeds the values from the last list
 * in DemoTemplates.yAxisLists, and setYLabels converts them to mmol/L when that is the user's
 * unit. onSizeChanged turns the size, paddings and density into line positions and steps, and
 * onDraw only reads them. Until a size pass has run, every position is 0.
 */
package com.cyrobex.tdlink.hm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import app.medical.DemoTemplates;
import app.medical.GlucoseDisplayUnit;
import app.util.GlucoseUtils;
import app.util.NumberUtils;
import app.util.UiUtils;

import java.util.Arrays;
import java.util.List;

public class YAxisLabelView extends View {

    private Paint textPaint;
    private Paint secondaryPaint;

    private String[] yLabels;
    private String[] subLabels;
    private String[] timeLabels;

    private GlucoseDisplayUnit unit;

    private float density;
    private float rightPadding;
    private float topPadding;
    private float leftPadding;
    private float bottomPadding;

    private float labelEndX;
    private float labelStartX;
    private float firstLineY;
    private float lastLineY;
    private float lineStepY;
    private float timeStepX;

    private float labelSpacing;
    private boolean rightAligned;
    private boolean showTimeLabels;

    public YAxisLabelView(Context context) {
        super(context);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(UiUtils.toPixels(context, 10f, TypedValue.COMPLEX_UNIT_SP));
        secondaryPaint = new Paint(textPaint);
        timeLabels = new String[]{"00:00", "06:00", "12:00", "18:00", "24:00"};
        unit = isInEditMode() ? GlucoseDisplayUnit.mgdL : GlucoseUtils.getGlucoseUnit(context);
        List<String[]> yAxis = DemoTemplates.yAxisLists;
        yLabels = Arrays.copyOf(yAxis.get(yAxis.size() - 1), yAxis.get(yAxis.size() - 1).length);
        // subLabels keeps the array built here, while setYLabels replaces yLabels with a new copy.
        // In mmol/L mode the right column drawn when rightAligned therefore shows the unconverted
        // values beside the converted ones on the left.
        subLabels = yLabels;
        setYLabels(yLabels);
    }

    public void setDensity(float density) {
        this.density = density;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (isInEditMode()) {
            canvas.drawLine(0, firstLineY, getWidth(), firstLineY, textPaint);
            canvas.drawLine(0, lastLineY, getWidth(), lastLineY, textPaint);
            canvas.drawLine(0, 0, 0, getHeight(), textPaint);
            canvas.drawLine(getWidth(), 0, getWidth(), getHeight(), textPaint);
        }

        // Entry i is drawn at firstLineY + i * lineStepY, so the first entry sits on the top line
        // and the last on lastLineY. Unless rightAligned, the last entry is skipped on both sides.
        for (int i = 0, xAxisLabelCount = yLabels.length; i < xAxisLabelCount; i++) {

            if (!rightAligned && i == (yLabels.length - 1)) {
                break;
            }

            String label = yLabels[i];
            float y = firstLineY + i * lineStepY;
            textPaint.setTextAlign(Align.RIGHT);
            canvas.drawText(label, labelStartX, y, textPaint);

            if (!rightAligned) {
                textPaint.setTextAlign(Align.LEFT);
                canvas.drawText(label, labelEndX, y, textPaint);
            } else {
                secondaryPaint.setTextAlign(Align.LEFT);
                label = subLabels[i];
                canvas.drawText(label, labelEndX, y, secondaryPaint);
            }
        }

        if (showTimeLabels || rightAligned) {
            float multi = 1.5f;
            if (rightAligned) {
                multi = 2.5f;
            }

            Rect textBound = new Rect();
            textPaint.getTextBounds("00:00", 0, 5, textBound);

            int i = 0;
            for (String label : timeLabels) {
                // Labels use even indices 0, 2, 4, 6 and 8 against timeStepX, which is an eighth
                // of the span. Example: labelStartX 40, labelEndX 440 and labelSpacing 0 give
                // timeStepX 50, so "12:00" at i = 4 is centred on 240. The first label is pushed
                // right and the last pulled left by half the text width so they stay inside the
                // span.
                float x = (labelStartX + labelSpacing) + i * (timeStepX - (labelSpacing / 4)) - textBound.width() / 2;
                textPaint.setTextAlign(Align.LEFT);
                if (i == 0) {
                    x += textBound.width() / 2;
                } else if (i == (timeLabels.length - 1) * 2) {
                    x -= textBound.width() / 2;
                }
                canvas.drawText(label, x, lastLineY + (textBound.height() * multi), textPaint);
                i = i + 2;
            }
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        float textHeight = UiUtils.getTextHeight(textPaint);
        // The widest expected value in each unit sets how much width the side columns reserve.
        String label = "999";
        if (!unit.equals(GlucoseDisplayUnit.mgdL)) {
            label = "99.9";
        }

        float textWidth = UiUtils.getTextWidth(label, textPaint);

        // With rightAligned no column is reserved, so left labels drawn right-aligned at
        // labelStartX extend into the left padding.
        if (rightAligned) {
            labelStartX = leftPadding + (4 * density);
            labelEndX = w - rightPadding - (4 * density);
        } else {
            labelStartX = leftPadding + textWidth + (4 * density);
            labelEndX = w - (textWidth + rightPadding) - (4 * density);
        }

        firstLineY = topPadding + textHeight;
        lastLineY = h - textHeight - bottomPadding;
        // Example: h = 200, textHeight 20, no padding and five labels give firstLineY 20,
        // lastLineY 180 and a step of 40.
        lineStepY = (lastLineY - firstLineY) / ((float) (yLabels.length - 1));

        if (showTimeLabels || rightAligned) {
            int labelCount = (timeLabels.length - 1) * 2;
            timeStepX = (labelEndX - labelStartX) / ((float) labelCount);
        }

    }

    /**
     * Keeps a copy of the given array, so later changes to the caller's array do not reach the
     * view. In mmol/L mode each entry is parsed as an mg/dL number and rewritten with one decimal,
     * so a non-numeric entry throws NumberFormatException.
     */
    public void setYLabels(String[] yLabels) {

        System.arraycopy(yLabels, 0, this.yLabels, 0, Math.min(yLabels.length, this.yLabels.length));
        this.yLabels = Arrays.copyOf(yLabels, yLabels.length);

        if (unit.equals(GlucoseDisplayUnit.mmolL)) {
            double y = 0;
            for (int i = 0, labels = this.yLabels.length; i < labels; i++) {
                y = Double.parseDouble(this.yLabels[i]);
                this.yLabels[i] = NumberUtils.formatWithPattern(GlucoseUtils.mgdLToMmolRounded(y), "#0.0");
            }
        }

    }

}
