/*
 * Draws a ring chart whose first three slices get integer percentage labels, with an optional
 * shadowed first slice. Callers set layout bounds, stroke width, shadow and skin color through
 * setters, then hand over slices with setData, which also arms the state flag that onDraw checks
 * before painting. Each draw rebuilds the arc rectangle and forces the three percents to total
 * 100. It then sweeps clockwise from the top and redraws half of the first slice over the closing
 * joint before printing the labels. Label positions blend points on the arc's ellipse with
 * per-slice, per-angle tuned factors.
 */
package com.cyrobex.tdlink.hm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.cyrobex.tdlink.hm.R;

import app.util.NumberUtils;
import app.util.UiUtils;

import java.util.List;

/**
 * Pie chart view. Receives input data as list of PieSlices.
 */
public class PieChartView extends View {

    /**
     * Held by reference and not copied; onDraw reads indices 0 to 2, so the list needs at least
     * three slices.
     */
    private List<PieSlice> slices;
    /**
     * Denominator for every sweep and percent; when it is zero or negative, all sweeps are zero.
     */
    private double total;

    /**
     * Rebuilt at the start of each draw because the shadow branch shifts and shrinks it in place
     * during the loop.
     */
    private RectF arcBounds;
    private Paint arcPaint, textPaint;
    /**
     * Stroke thickness in pixels, also used to inset the arc rectangle by half its value so the
     * stroke stays inside the view; it is zero until setUseEmptyCircleAndmStrokeWidth runs.
     */
    private float strokeWidth;

    /**
     * Only width, height, right margin and bottom margin feed the arc rectangle; its left and top
     * edges come from padding.
     */
    private int viewWidth, viewHeight, leftMargin, rightMargin, topMargin, bottomMargin;

    /**
     * Canvas degrees: 0 points right and angles grow clockwise, so 270 is the top of the ring.
     */
    private float startAngle, sweepAngle;

    private boolean shadowEnabled, drawPercentText;

    private int backgroundColor, shadowColor;

    /**
     * Draw gate: onDraw paints the chart only at 1 (data set) or 2 (drawn once); the initial 0 or
     * any other value draws nothing.
     */
    private int state;

    /**
     * Finds where a ray from the rectangle's center at the given angle meets the inscribed
     * ellipse, with radii truncated to whole pixels. For bounds 0,0,200,100 at 0 degrees, a=100
     * and b=50, so r=5000/50=100, giving (200,50). At 90 degrees r=5000/100=50, giving (100,100),
     * the bottom edge, since canvas y grows downward.
     */
    private Point pointOnEllipse(RectF bounds, double degrees) {
        Point point = new Point();

        long a = (long) Math.abs((bounds.right - bounds.left) / 2); // x radius
        long b = (long) Math.abs((bounds.bottom - bounds.top) / 2); // y radius

        // *** convert the angle to radians for Math functions ***
        double radians = degrees * (Math.PI / 180);
        double cosRadians = Math.cos(radians);
        double sinRadians = Math.sin(radians);

        // polar radius of the ellipse: r = a*b / sqrt(a^2*sin(A)^2 + b^2*cos(A)^2)
        double da = a * b * 1.0d / Math.sqrt(sinRadians * sinRadians * (a * a) + cosRadians * cosRadians * (b * b));

        // ellipse equation
        // x = a*cosA
        // y = b*sinA
        point.x = (int) (bounds.left + a + (long) (da * cosRadians));
        point.y = (int) (bounds.top + b + (long) (da * sinRadians));

        return point;
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5+0.5,
     * truncated to 5.
     */
    private int dpToPx(float dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Arcs are stroked outlines with round caps, so each arc end bulges past its angle; onDraw
     * later covers the closing joint.
     */
    private void initPaints() {
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeJoin(Paint.Join.MITER);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(getResources().getDimension(R.dimen.PieChartView_paint_text_size));

        startAngle = 270;
        state = 0;
    }

    /**
     * Example: with no padding, strokeWidth 20, a 300 by 300 view and no margins, this gives
     * 10,10,290,290, keeping the 20-pixel stroke inside 0..300.
     */
    private void updateArcBounds() {

        //Calculate bounds for arcs' rectangle.
        arcBounds = new RectF(getPaddingLeft() + strokeWidth / 2, getPaddingTop() + strokeWidth / 2,
                0 + viewWidth - rightMargin - strokeWidth / 2, 0 + viewHeight - bottomMargin - strokeWidth / 2);
    }

    public PieChartView(Context context) {
        super(context);
        initPaints();
    }

    /**
     * Set the slices to draw.
     *
     * @param slices List of PieSlice objects.
     * @param total  Sum of the slice values.
     */
    public void setData(List<PieSlice> slices, double total) {
        // Sets state 1 but does not invalidate, so the chart appears on the next redraw triggered
        // elsewhere; later edits to the list also show then.
        this.slices = slices;
        this.total = total;

        state = 1;
    }

    /**
     * The shadow applies only to slice 0, which is then drawn as a wedge reaching the center.
     */
    public void setShadow(boolean shadowEnabled, int shadowColor) {
        this.shadowEnabled = shadowEnabled;
        this.shadowColor = shadowColor;
    }

    /**
     * Define view bounds.
     */
    public void setLayoutBounds(int viewWidth, int viewHeight, int leftMargin, int rightMargin, int topMargin, int bottomMargin) {
        // Same rectangle as updateArcBounds; onDraw rebuilds it from these fields anyway.
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.leftMargin = leftMargin;
        this.rightMargin = rightMargin;
        this.topMargin = topMargin;
        this.bottomMargin = bottomMargin;

        //Calculate bounding rectangle for the arcs.
        arcBounds = new RectF(getPaddingLeft() + strokeWidth / 2, getPaddingTop() + strokeWidth / 2,
                0 + this.viewWidth - this.rightMargin - strokeWidth / 2, 0 + this.viewHeight - this.bottomMargin - strokeWidth / 2);

    }

    public void setDrawPercentText(boolean drawPercentText) {
        this.drawPercentText = drawPercentText;
    }

    // for changes on skins
    public void setSkinParams(int backColor) {
        this.backgroundColor = backColor;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Converts dp to pixels, applies the result to the arc paint and re-insets the bounds by half
     * the new width.
     */
    public void setUseEmptyCircleAndmStrokeWidth(float stroke) {
        this.strokeWidth = dpToPx(stroke);
        arcPaint.setStrokeWidth(strokeWidth);
        updateArcBounds();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (state != 1 && state != 2)
            return;

        canvas.drawColor(backgroundColor);

        // Integer percents of slices 0 to 2 drive both the label text and the shadow bands below.
        int percent0 = NumberUtils.parsePercentToInt(NumberUtils.safeDivide(slices.get(0).value, total), 0);
        int percent1 = NumberUtils.parsePercentToInt(NumberUtils.safeDivide(slices.get(1).value, total), 0);

        int percent2 = NumberUtils.parsePercentToInt(NumberUtils.safeDivide(slices.get(2).value, total), 0);
        // Forces the three percents to sum to 100 by correcting slice 1, or slice 0 when slice 1
        // is zero: 33, 33, 33 becomes 33, 34, 33, and 40, 0, 59 becomes 41, 0, 59.
        if (percent1 == 0)
            percent0 = 100 - percent2;
        else if (percent1 > 0)
            percent1 = 100 - percent0 - percent2;

        /**
         * Start Definition
         */
        startAngle = 270;
        // Restores the rectangle that the previous pass's shadow code offset or shrank.
        updateArcBounds();
        Point point0, point1, point2, labelPoint0, labelPoint1, labelPoint2, halfXY1;

        point0 = new Point();
        point1 = new Point();
        point2 = new Point();
        halfXY1 = new Point();
        labelPoint0 = new Point();
        labelPoint1 = new Point();
        labelPoint2 = new Point();

        // Half the arc rectangle's size, taken before the loop so later shrinking of arcBounds
        // leaves it unchanged; the label formulas blend it with endpoint coordinates.
        int x = ((int) arcBounds.width()) / 2;
        int y = ((int) arcBounds.height()) / 2;

        /**
         * End Definition
         */
        String text0 = "", text1 = "", text2 = "";

        // Slices are drawn in list order, each starting where the previous one ended; slices past
        // index 2 are drawn but get no label.
        for (PieSlice slice : slices) {

            arcPaint.setColor(slice.color);

            if (total > 0) {
                // Example: value 25 of total 100 gives a 90-degree sweep.
                sweepAngle = (float) slice.value / (float) total * 360;
            } else {
                sweepAngle = 0;
            }

            RectF rectF;
            float start, sweep;
            boolean useCenter;
            Paint paint = null;

            if (shadowEnabled && slices.indexOf(slice) == 0) {
                // A zero-percent first slice is neither drawn nor labelled. arcBounds moves 6
                // pixels right for the rest of this pass, and the angle still advances by the
                // slice's sweep.
                if (percent0 == 0) {
                    arcBounds.offset(6.0f, .0f);
                    startAngle += sweepAngle;
                    continue;
                }

                paint = new Paint(arcPaint);
                Point shadowOffset = new Point();

                rectF = new RectF(arcBounds);

                // Shadow direction and arc shift depend on percent0's band. Below 38, the shared
                // arcBounds also shrinks by 12 pixels at left and top, which moves later slices
                // and label points as well.
                if (percent0 < 38) {
                    if (shadowEnabled) {
                        arcBounds.left += 12;
                        arcBounds.top += 12;
                        rectF = new RectF(arcBounds);
                    }

                    if (percent0 < 10)
                    {
                        rectF.offset(3f, -10f);
                        shadowOffset.set(-10, 10);
                    } else
                    {
                        rectF.offset(5f, -10f);
                        shadowOffset.set(-10, 10);
                    }
                } else if (percent0 < 50) {
                    rectF.offset(10f, 0.0f);
                    shadowOffset.set(-10, 0);
                } else if (percent0 < 63) {
                    rectF.offset(10f, 0.0f);
                    shadowOffset.set(-10, 0);
                } else if (percent0 < 75) {
                    rectF.offset(10f, 10f);
                    shadowOffset.set(-10, -10);
                } else if (percent0 < 88) {
                    rectF.offset(5f, 10f);
                    shadowOffset.set(-5, -10);
                } else {
                    shadowOffset.set(0, 10);
                }

                useCenter = true;

                // The copied paint leaves arcPaint unchanged while adding a 5-pixel blurred shadow
                // offset roughly opposite to the arc's shift.
                paint.setShadowLayer(5, shadowOffset.x, shadowOffset.y, shadowColor);
                start = startAngle;
                sweep = sweepAngle;
            } else {
                rectF = arcBounds;
                start = startAngle;
                sweep = sweepAngle;
                useCenter = false;
                paint = arcPaint;
            }

            canvas.drawArc(rectF, start, sweep, useCenter, paint);

            // label positions are tuned per slice and per sweep angle
            float stopAngle = startAngle + sweepAngle;
            // stopAngle minus startAngle equals sweepAngle, so the branches below choose by the
            // slice's own sweep; unlabelled slices leave their text empty.
            if (drawPercentText && sweepAngle != 0) {
                if (slices.indexOf(slice) == 0)
                {
                    text0 = String.valueOf(percent0);
                    // point0 and point1 are slice 0's start and end; slice 1's formulas reuse
                    // them, and they stay at (0,0) if slice 0 was not labelled.
                    point0 = pointOnEllipse(arcBounds, startAngle);
                    point1 = pointOnEllipse(arcBounds, startAngle + sweepAngle);

                    if ((stopAngle - startAngle < 30))
                    {
                        labelPoint0.set((int) ((x + point0.x + point1.x) / 2.7), (int) ((point0.y + y + point1.y) / 1.5));
                    } else if (stopAngle - startAngle == 360) // 100%
                    {
                        labelPoint0.set(x, y);
                    } else if (stopAngle - startAngle > 180)
                    {
                        labelPoint0.set((x + x + x) / 2, (y + y + y) / 2);
                    } else if (stopAngle - startAngle == 180)
                    {
                        labelPoint0.set((x + x + x) / 2, (y + y + y) / 3);
                    } else if (stopAngle - startAngle > 90)
                    {
                        labelPoint0.set((x + x + x) / 2, (y + point0.y + point1.y) / 3);
                    } else if (stopAngle - startAngle == 90)
                    {
                        labelPoint0.set((x + point0.x + point1.x) / 3, (y + point0.y + point1.y) / 3);
                    } else
                    {
                        labelPoint0.set((int) ((x + point0.x + point1.x) / 2.6), (y + point0.y + point1.y) / 3);
                    }
                } else if (slices.indexOf(slice) == 1)
                {
                    text1 = String.valueOf(percent1);
                    // point2 is the end of slice 1 and the start of slice 2.
                    point2 = pointOnEllipse(arcBounds, startAngle + sweepAngle);

                    if (percent0 == 0) {
                        if ((stopAngle - startAngle) < 90)
                        {
                            labelPoint1.set((int) ((x + point2.x) / 2.1), (point2.y + y) / 3);
                        } else if (stopAngle - startAngle == 360) // 100%
                        {
                            labelPoint1.set(x, y);
                        } else if (stopAngle - startAngle > 180)
                        {
                            labelPoint1.set((x + x + x) / 2, (y + y + y) / 2);
                        } else if (stopAngle - startAngle == 180)
                        {
                            labelPoint1.set((x + x + x) / 2, (y + y + y) / 3);
                        } else if (stopAngle - startAngle > 90)
                        {
                            labelPoint1.set((x + x + x) / 2, (point0.y + point2.y + y) / 3);
                        } else if (stopAngle - startAngle == 90)
                        {
                            labelPoint1.set((int) ((x + point0.x + point2.x) / 2.1), (point0.y + point2.y + y) / 3);
                        } else
                        {
                            labelPoint1.set((int) ((point0.x + point2.x + x) / 2.6), (point0.y + point2.y + y) / 3);
                        }
                    } else {
                        // Only the first matching branch in each chain applies, so outer bands
                        // decide which inner cases can ever run.
                        if (stopAngle - startAngle >= 180)
                        {
                            if (stopAngle - startAngle == 360) // 100%
                            {
                                labelPoint1.set(x, y);
                            } else if (stopAngle - startAngle >= 180)
                            {
                                if (percent0 < 90) {
                                    if (percent0 == 50)
                                        labelPoint1.set((int) (x * 0.7), (y + y) / 2);
                                    else
                                        labelPoint1.set(x, (y + y + y) / 2);
                                } else
                                    labelPoint1.set((int) (x / 1.5), (y + y + y) / 2);
                            } else if (stopAngle - startAngle >= 90)
                            {
                                labelPoint1.set((int) ((point1.x + x + point2.x) / 3.4), (point1.y + y + point2.y) / 3);
                            } else
                            {
                                labelPoint1.set((int) ((point1.x + x + point2.x) / 2.7), (point1.y + y + point2.y) / 3);
                            }
                        } else if (stopAngle - startAngle >= 90)
                        {
                            if (stopAngle - startAngle == 360) // 100%
                            {
                                labelPoint1.set(x, y);
                            } else if (stopAngle - startAngle > 180)
                            {
                                labelPoint1.set(x / 2, (int) ((point1.y + y + point2.y) / 2.3));
                            } else if (stopAngle - startAngle == 180)
                            {
                                labelPoint1.set((x + point1.x + point2.x) / 3, (point1.y + y + point2.y) / 3 + 20);
                            } else if (stopAngle - startAngle > 90)
                            {
                                labelPoint1.set((int) ((x + point1.x + point2.x) / 2.5), (int) ((point1.y + y + point2.y) / 2.6));
                            } else if (stopAngle - startAngle != 90)
                            {
                                labelPoint1.set((x + point1.x + point2.x + 10) / 3, (point1.y + y + point2.y) / 3);
                            } else
                            {
                                labelPoint1.set((int) ((x + point1.x + point2.x) / 2.8), (int) ((point1.y + y + point2.y) / 2.6));
                            }
                        } else if (stopAngle - startAngle == 0)
                        {
                            if (stopAngle - startAngle == 360) // 100%
                            {
                                labelPoint1.set(x, y);
                            } else if (stopAngle - startAngle > 180)
                            {
                                labelPoint1.set((x + x + x) / 2, (y + y + y) / 2);
                            } else if (stopAngle - startAngle == 180)
                            {
                                labelPoint1.set((x + x + x) / 2, (y + y + y) / 3);
                            } else if (stopAngle - startAngle > 90)
                            {
                                labelPoint1.set((x + x + x) / 2, (point1.y / point2.y + y) / 3);
                            } else if (stopAngle - startAngle == 90)
                            {
                                labelPoint1.set((int) ((x + point1.x + point2.x) / 2.4), (point1.y / point2.y + y) / 3);
                            } else
                            {
                                labelPoint1.set((int) ((x + point1.x + point2.x) / 2.6), (point1.y / point2.y + y) / 3);
                            }
                        } else if (stopAngle - startAngle == 360) // 100%
                        {
                            labelPoint1.set(x, y);
                        } else if (stopAngle - startAngle > 270)
                        {
                            labelPoint1.set((point1.x + x + point2.x) / 3, (y + y + y) / 2);
                        } else if (stopAngle - startAngle > 180)
                        {
                            labelPoint1.set((int) ((point1.x + x + point2.x) / 2.5), (int) ((point1.y + y + point2.y) / 1.5));
                        } else if (stopAngle - startAngle == 180)
                        {
                            labelPoint1.set((x + point1.x + point2.x) / 2, (int) ((point1.y + y + point2.y) / 2.6));
                        } else if (stopAngle - startAngle >= 90)
                        {
                            labelPoint1.set((int) ((x + point1.x + point2.x) / 1.5), (int) ((point1.y + y + point2.y) / 2.2));
                        } else
                        {
                            labelPoint1.set((int) ((x + point1.x + point2.x) / 2.8), (point1.y + y + point2.y) / 3);
                        }
                    }

                } else if (slices.indexOf(slice) == 2)
                {
                    text2 = String.valueOf(percent2);
                    // point3 is the end of slice 2; its label blends point2, point3 and the center
                    // offsets.
                    Point point3 = pointOnEllipse(arcBounds, startAngle + sweepAngle);

                    if (stopAngle - startAngle >= 320)
                    {
                        labelPoint2.set((int) ((x + point2.x + point3.x) / 2.3), (int) ((point2.y + y + point3.y) / 1.5));
                    } else if (stopAngle - startAngle == 360) // 100%
                    {
                        labelPoint2.set(x, y);
                    } else if (stopAngle - startAngle > 180)
                    {
                        labelPoint2.set((x / 2), (int) ((y + y + y) / 2.7));
                    } else if (stopAngle - startAngle == 180)
                    {
                        labelPoint2.set((x + x) / 3, (y + 0 + (y + y)) / 3);
                    } else if (stopAngle - startAngle > 90)
                    {
                        labelPoint2.set((x + point2.x + point3.x) / 4, (int) ((point2.y + y + point3.y) / 2.5));
                    } else if (stopAngle - startAngle == 90)
                    {
                        labelPoint2.set((int) ((x + point2.x + point3.x) / 3.4), (point2.y + y + point3.y) / 3);
                    } else
                    {
                        labelPoint2.set((x + point2.x + point3.x) / 3, (int) ((point2.y + y + point3.y) / 2.7));
                    }
                }
            }
            // Advances even for skipped or unlabelled slices, so the next slice starts where this
            // one ended.
            startAngle += sweepAngle;
        }

        // redraw the first half of the first slice over the joint with the last slice
        if (slices.size() > 0) {
            PieSlice slice = slices.get(0);

            arcPaint.setColor(slice.color);

            if (total > 0) {
                // Example: slice 0 with value 30 of total 100 redraws 54 degrees from where the
                // loop stopped, which is the top when the sweeps add up to 360.
                sweepAngle = ((float) slice.value - (float) slice.value / 2) / (float) total * 360;
            } else {
                sweepAngle = 0;
            }

            // Uses arcBounds as the loop left it, including any shadow offset, with the plain arc
            // paint.
            canvas.drawArc(arcBounds, startAngle, sweepAngle, false, arcPaint);
        }

        // The width of a two-digit label centers every label horizontally the same way.
        float width = UiUtils.getTextWidth("99%", textPaint);
        float height = UiUtils.getTextHeight(textPaint);

        // Slice 0's label uses its point as the baseline, while the labels of slices 1 and 2 drop
        // by half the text height.
        if ((text0.length() > 0))
            canvas.drawText(text0 + "%", labelPoint0.x - width / 2, labelPoint0.y, textPaint);
        if (text1.length() > 0)
            canvas.drawText(text1 + "%", labelPoint1.x - width / 2, labelPoint1.y + height / 2, textPaint);
        if (text2.length() > 0)
            canvas.drawText(text2 + "%", labelPoint2.x - width / 2, labelPoint2.y + height / 2, textPaint);

        // State 2 still passes the gate, so later invalidations repaint the chart.
        state = 2;


    }

}
