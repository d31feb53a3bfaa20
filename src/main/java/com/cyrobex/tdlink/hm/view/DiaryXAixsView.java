/*
 * Draws the hour labels of a diary chart's time axis: five labels from 00:00 to 24:00, evenly
 * spaced below the plot area. The constructor reads styled attributes, chooses the y labels and
 * glucose unit, and builds the paints. onSizeChanged derives the plot bounds and tick step that
 * onDraw uses, so setSpacing must be called before the view is sized for its insets to apply.
 */
package com.cyrobex.tdlink.hm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.medical.DemoTemplates;
import app.medical.GlucoseDisplayUnit;
import app.content.update.StyleableIds;
import app.util.GlucoseUtils;
import app.util.NumberUtils;
import app.util.UiUtils;

import java.util.Arrays;
import java.util.List;

public class DiaryXAixsView extends View {

    private int textColor;
    private float textSize;
    private float paddingLeft;
    private float paddingRight;
    private float paddingTop;
    private float paddingBottom;
    private Paint textPaint;
    private Paint linePaint;
    private float plotRight;
    private float plotBottom;
    private float plotTop;

    private String yLabels[];
    private String minuteLabels[];
    private String timeLabels[];
    private float yStep;
    private float tickStep;
    private float plotLeft;
    private GlucoseDisplayUnit glucoseUnit;

    private float spacing;

    private float labelInset;

    private int lineColor;

    {
        minuteLabels = new String[]{"0", "5", "10", "15", "20", "25", "30", "35", "40", "45"};
        timeLabels = new String[]{"00:00", "06:00", "12:00", "18:00", "24:00"};
    }

    public DiaryXAixsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initLabels();
    }

    /**
     * Outside the editor, starts from a copy of the last template list so the shared template is
     * never edited. It converts each label to one-decimal mmol/L text when that unit is selected,
     * then builds both paints.
     */
    private void initLabels() {

        if (isInEditMode()) {
            yLabels = new String[]{"600", "533", "466", "400", "333", "266", "200", "133", "66", "0"};
        } else {
            List<String[]> yAxis = DemoTemplates.yAxisLists;
            yLabels = Arrays.copyOf(yAxis.get(yAxis.size() - 1), yAxis.get(yAxis.size() - 1).length);
        }

        if (isInEditMode())
            glucoseUnit = GlucoseDisplayUnit.mgdL;
        else
            glucoseUnit = GlucoseUtils.getGlucoseUnit(getContext());

        if (glucoseUnit.equals(GlucoseDisplayUnit.mmolL)) {

            for (int i = 0, yLabelsLength = yLabels.length; i < yLabelsLength; i++) {

                double value = Double.parseDouble(yLabels[i]);
                value = GlucoseUtils.mgdLToMmolRounded(value);
                yLabels[i] = NumberUtils.formatWithPattern(value, "#0.0");
            }
        }

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (textSize > 0)
            textPaint.setTextSize(textSize);
        else
            textPaint.setTextSize(UiUtils.toPixels(getContext(), 10f, TypedValue.COMPLEX_UNIT_SP));
        textPaint.setColor(textColor);

        // linePaint copies textPaint's text size and anti-aliasing, then takes its own colour.
        linePaint = new Paint(textPaint);
        linePaint.setColor(lineColor);
    }

    /**
     * Reads attributes by index from the styleable, with defaults for any that are absent;
     * lineColor defaults to white. Recycling happens in the finally block.
     */
    private void readAttributes(Context context, AttributeSet attrs) {

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.DiaryXAixsView, 0, 0);
        try {
            textColor = typedArray.getColor(3, Color.BLACK);
            lineColor = typedArray.getColor(6, Color.WHITE);
            textSize = typedArray.getDimension(8, 10);
            paddingLeft = typedArray.getDimension(4, 2);
            paddingRight = typedArray.getDimension(5, 2);
            paddingTop = typedArray.getDimension(9, 5);
            paddingBottom = typedArray.getDimension(0, 5);
            labelInset = typedArray.getDimension(1, 0);
        } finally {
            typedArray.recycle();
        }
    }

    public void setSpacing(float spacing) {
        this.spacing = spacing;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Only in the layout editor: outlines the plot's top and bottom and the view's side edges
        // for preview.
        if ( isInEditMode()) {
            canvas.drawLine(0f, plotTop, this.getWidth(), plotTop, textPaint);
            canvas.drawLine(0f, plotBottom, this.getWidth(), plotBottom, textPaint);

            canvas.drawLine(0f, 0, 0, this.getHeight(), textPaint);
            canvas.drawLine(this.getWidth(), 0, this.getWidth(), this.getHeight(), textPaint);
        }

        Rect rect = new Rect();
        textPaint.getTextBounds("00:00", 0, 5, rect);

        float x;
        int index = 0;
        // each label spans two ticks; the first and last labels are kept inside the view
        for (String item :
                timeLabels) {
            // Labels sit on every second tick (index 0, 2, 4, 6, 8). The half-width offset with
            // LEFT alignment centres each label on its tick. With plotLeft 10, labelInset 0,
            // tickStep 50 and a 30 px label, index 4 gives x=195, centred on 210.
            x = plotLeft+labelInset+index*(tickStep-labelInset/4) - rect.width() /2;
            textPaint.setTextAlign(Paint.Align.LEFT);
            // The first label is shifted right by half its width and the last (index 8) left by
            // half, so both stay inside the plot edges.
            if (index == 0)
                x += rect.width() /2;
            else if (index ==(timeLabels.length-1)*2 )
            {
                x -= rect.width()/2;
            }
            // The baseline is 2.5 text heights below plotBottom, in the space kept by fontHeight
            // and paddingBottom.
            canvas.drawText(item, x, plotBottom + rect.height() * 2.5f, textPaint);


            index += 2;
        }


    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        float fontHeight = UiUtils.getTextHeight(textPaint);
        float minYWidth = 0;
        if (glucoseUnit.equals(GlucoseDisplayUnit.mgdL))
            minYWidth = UiUtils.getTextWidth("999", textPaint);
        else
            minYWidth = UiUtils.getTextWidth("99.9", textPaint);

        // The horizontal insets are padding plus four times spacing, so a spacing set after this
        // runs has no effect until the next size change.
        plotLeft = (paddingLeft + 4 * spacing);
        plotRight = w - paddingRight - 4 * spacing;
        plotTop = paddingTop + fontHeight;
        plotBottom = h - fontHeight - paddingBottom;
        yStep = (plotBottom - plotTop) / (yLabels.length - 1);
        // Eight ticks across the plot width, two per interval between the five time labels.
        tickStep = (plotRight - plotLeft) / ((timeLabels.length - 1) * 2);

    }

    /**
     * Replaces the labels with a copy of the given values, which must be plain mg/dL numbers
     * because each is parsed with Double.parseDouble before any mmol/L conversion.
     */
    public void setYLabels(String[] yAixis) {

        System.arraycopy(yAixis, 0, yLabels, 0, Math.min(yAixis.length, yLabels.length));
        yLabels = Arrays.copyOf(yAixis, yAixis.length);

        if (glucoseUnit.equals(GlucoseDisplayUnit.mmolL)) {

            for (int i = 0, yLabelsLength = yLabels.length; i < yLabelsLength; i++) {

                double value = Double.parseDouble(yLabels[i]);
                value = GlucoseUtils.mgdLToMmolRounded(value);
                yLabels[i] = NumberUtils.formatWithPattern(value, "#0.0");
            }
        }
    }
}
