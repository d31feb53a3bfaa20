/*
 * Draws the vertical row of ketone labels next to a trend chart, spaced evenly between the top and
 * bottom padding. Labels come from the last entry of DemoTemplates.yTitles, or from a fixed sample
 * set in the layout editor. When the ketone unit is mgdL they are converted through
 * GlucoseUtils.roundUaValue and drawn without decimals. onSizeChanged computes the label x
 * position and line spacing that onDraw relies on, so drawing expects a size pass to have run
 * first.
 */
package com.cyrobex.tdlink.hm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.content.update.StyleableIds;
import app.medical.DemoTemplates;
import app.medical.KetoneUnit;
import app.util.GlucoseUtils;
import app.util.NumberUtils;
import app.util.UiUtils;

import java.util.Arrays;
import java.util.List;

public class TrendChartYAxisViewKetone extends View {
    /** Text paint, also used for the edit-mode bounds. */
    private Paint paint;

    /** Y labels. */
    private String[] yLabels;

    private KetoneUnit unit;

    /** The text color and text size. */
    private int textColor;
    private float textSize;

    /** The padding. */
    private float leftPadding;
    private float topPadding;
    private float bottomPadding;

    /** The position of Y axis labels. */
    private float labelX;
    private float firstLineY;
    private float lastLineY;
    private float lineSpacing;

    /**
     * Style attributes are read first because initLabelsAndPaint uses textSize and textColor to
     * set up the paint.
     */
    public TrendChartYAxisViewKetone(Context context, AttributeSet attrs) {
        super(context, attrs);
        readStyleAttributes(context, attrs);
        initLabelsAndPaint();
    }

    /**
     * Initialize resources.
     */
    private void initLabelsAndPaint() {
        if (isInEditMode()) {
            yLabels = new String[] { "2.0", "1.78", "1.56", "1.33", "1.11", "0.89", "0.67", "0.44", "0.22", "0" };
        } else {
            // The last template row is copied so that the in-place unit conversion below does not
            // alter the shared template array.
            List<String[]> y_title_panel = DemoTemplates.yTitles;
            yLabels = Arrays.copyOf(y_title_panel.get(y_title_panel.size()-1), y_title_panel.get(y_title_panel.size()-1).length);
        }

        unit = GlucoseUtils.getKetoneUnit(this.getContext());
        // For mgdL, each label is parsed, rounded with roundUaValue and formatted as a whole
        // number with "###". So onDraw later parses integer strings.
        if (unit.equals(KetoneUnit.mgdL))
        {
            for(int i=0;i<yLabels.length;i++)
            {
                double ketone = Double.parseDouble(yLabels[i]);

                yLabels[i] = NumberUtils.formatWithPattern(GlucoseUtils.roundUaValue(ketone), "###");

            }
        }

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Falls back to 10sp only when the resolved text size is zero or negative. An absent
        // attribute already gives 14 from readStyleAttributes.
        paint.setTextSize(textSize > 0 ? textSize : UiUtils.toPixels(getContext(), 10, TypedValue.COMPLEX_UNIT_SP));
        paint.setColor(textColor);
    }

    private void readStyleAttributes(Context context, AttributeSet attrs) {
        // Values are read by index from the StyleableIds.trendChartYAxis array. The TypedArray is
        // recycled in finally even if a read throws.
        TypedArray style = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.trendChartYAxis, 0, 0);
        try {
            textColor = style.getColor(3, Color.BLACK);
            textSize = style.getDimension(8, 14.0F);
            leftPadding = style.getDimension(4, 2.0F);
            topPadding = style.getDimension(9, 5.0F);
            bottomPadding = style.getDimension(0, 5.0F);
        } finally {
            style.recycle();
        }
    }

    /* (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // In the layout editor, guide lines mark the first and last label rows and the view's side
        // edges.
        if (isInEditMode()) {
            canvas.drawLine(0, firstLineY, getWidth(), firstLineY, paint);
            canvas.drawLine(0, lastLineY, getWidth(), lastLineY, paint);

            canvas.drawLine(0, 0, 0, getHeight(), paint);
            canvas.drawLine(getWidth(), 0, getWidth(), getHeight(), paint);
        }

        // draw Y labels
        float y = 0;
        int index = 0;
        for (String label : yLabels) {
            // Label i sits at firstLineY plus i times lineSpacing, so the first label is at the
            // top and the last lands on lastLineY.
            y = firstLineY + index * lineSpacing;
            paint.setTextAlign(Paint.Align.RIGHT);
            if (unit.equals(KetoneUnit.mgdL))
            {
                // Text is right-aligned at labelX, so labels of different widths share a right
                // edge. mgdL uses "#0" and other units use one decimal with "#0.0".
                canvas.drawText(NumberUtils.formatFloatWithPattern(Float.valueOf(label), "#0"), labelX, y, paint);
            }
            else
            {
                canvas.drawText(NumberUtils.formatFloatWithPattern(Float.valueOf(label), "#0.0"), labelX, y, paint);
            }


            ++index;
        }
    }

    /* (non-Javadoc)
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float textHeight = UiUtils.getTextHeight(paint);
        // The widest expected label, "999" or "99.9", sets labelX so that right-aligned text fits
        // after leftPadding.
        float maxLabelWidth = UiUtils.getTextWidth(unit.equals(KetoneUnit.mgdL) ? "999" : "99.9", paint);
        labelX = leftPadding + maxLabelWidth;

        firstLineY = topPadding + textHeight;
        lastLineY = h - textHeight - bottomPadding;
        // Example: with h = 200, a text height of 10 and 5 px top and bottom padding, firstLineY
        // is 15, lastLineY is 185, and ten labels give a spacing of 170 / 9, about 18.9.
        lineSpacing = (lastLineY - firstLineY) / (float) (yLabels.length - 1);
    }

    /**
     * Replaces the labels with a copy of the given array. For mgdL they are rounded with
     * String.valueOf rather than the "###" pattern, so a label may keep a decimal part until
     * onDraw formats it with "#0".
     */
    public void setYLabels(String[] labels) {
        yLabels = Arrays.copyOf(labels, labels.length);

        if (unit.equals(KetoneUnit.mgdL))
        {
            for(int i=0;i<yLabels.length;i++)
            {
                double ketone = Double.parseDouble(yLabels[i]);

                yLabels[i] = String.valueOf(GlucoseUtils.roundUaValue(ketone));

            }
        }
    }
}
