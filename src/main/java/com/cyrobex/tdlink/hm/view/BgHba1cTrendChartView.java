/*
 * Draws a six-column chart of two series, blood glucose and HbA1c, over a six-month window that
 * ends today, with a grey dashed band marking the user's target range. The constructor reads
 * styled attributes, then builds paints, axis labels, four child views and the target band limits
 * from preferences. onSizeChanged and refresh both go through updateLayout, which places the
 * children by hand and turns the stored values into screen points and paths. The child views are
 * inner classes that draw straight from the outer view's shared fields: labels, scales, paints,
 * points and paths. Callers must call setValues and then refresh before new data is laid out and
 * drawn.
 */
package com.cyrobex.tdlink.hm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import app.medical.DefaultThresholds;
import app.medical.DemoTemplates;
import app.content.update.StyleableIds;
import app.util.NumberUtils;
import app.util.PreferencesUtils;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class BgHba1cTrendChartView extends ViewGroup {

    //paint attributes
    private int textColor;
    private float textSize;
    private int gridColor;
    private float gridStrokeWidth;
    private float subGridStrokeWidth;
    private int gridAlpha;
    private int bgLineColor;
    private float bgStrokeWidth;
    private int hba1cLineColor;
    private float hba1cStrokeWidth;
    private float pointRadius;
    private int pointColor;
    /**
     * Lowest low target and highest high target across three target kinds, in glucose units; these
     * bound the dashed band.
     */
    private int lowTarget, highTarget; // Grey user params area
    /**
     * Axis labels run from top to bottom: the first entry is the axis maximum and the last is the
     * minimum, and layoutChildren derives the scales from them.
     */
    private String bgYLabels[], hba1cYLabels[];

    /**
     * Set in init: endDate is today at 23:59:59 and startDate is midnight five months earlier,
     * which gives six monthly columns.
     */
    private Calendar startDate = null, endDate = null;

    /**
     * Plot width divided by six, the horizontal distance between neighbouring data columns.
     */
    private float columnStep;
    private float plotTop;
    private float plotBottom;
    private float plotLeft;
    private float plotRight;
    /**
     * Pixels per value unit, equal to the plot height divided by the label range; with a 450 px
     * plot and labels from 450 to 0, one unit is one pixel.
     */
    private float bgScale;
    private float hba1cScale;
    private Context context;

    private List<Float> bgValues, hba1cValues;
    private List<PointF> bgPoints, hba1cPoints;

    private Path bgPath, hba1cPath;

    //paints
    private Paint gridPaint, subGridPaint, textPaint, bgPaint, hba1cPaint;
    //views
    private DateLabelView dateLabelView;
    private GridView gridView;
    private DashedGridView dashedGridView;
    private LinePlotView plotView;


    public BgHba1cTrendChartView(Context context, AttributeSet attrs) {

        super(context, attrs);
        readAttributes(context, attrs);
        init(context);
    }

    /**
     * Places index 0 in the rightmost column and moves each later index one columnStep to the
     * left, so the lists are read newest first. It needs at least six entries in each non-null
     * list and must run after layoutChildren, because it reads gridView's size and the scales.
     */
    private void updatePoints() {

        // Points are cleared and paths rebuilt on every layout, so repeated refreshes never pile
        // up stale points.
        bgPoints.clear();
        hba1cPoints.clear();

        bgPath = new Path();
        hba1cPath = new Path();

        float columnWidth = gridView.getWidth() / 6.0f;

        if (bgValues != null && !bgValues.isEmpty()) {
            for (int i = 0; i < 6; i++) {

                float value = bgValues.get(i);
                // A zero means no reading for that month, so it gets neither a circle nor a path
                // vertex.
                if (value == 0)
                    continue;

                // With a 600 px grid, columnWidth is 100, so i=0 gives x=550 (centre of the last
                // column) and i=5 gives x=50. A value of 0 would sit on gridView's bottom edge,
                // which is plotBottom.
                float x = gridView.getRight() - columnWidth / 2.0f - i * columnStep;
                float y = gridView.getBottom() - (value) * bgScale;
                bgPoints.add(new PointF(x, y));

                if (bgPoints.size() == 1)
                    bgPath.moveTo(x, y);
                else
                    bgPath.lineTo(x, y);
            }
        }

        if (hba1cValues != null && !hba1cValues.isEmpty()) {
            for (int i = 0; i < 6; i++) {


                float value = hba1cValues.get(i);

                if (value == 0)
                    continue;

                float x = gridView.getRight() - columnWidth / 2.0f - i * columnStep;
                // HbA1c uses its own scale, so both series use the full plot height despite their
                // very different ranges.
                float y = gridView.getBottom() - (value) * hba1cScale;
                hba1cPoints.add(new PointF(x, y));

                if (hba1cPoints.size() == 1)
                    hba1cPath.moveTo(x, y);
                else
                    hba1cPath.lineTo(x, y);
            }
        }
    }

    /**
     * Chooses the glucose axis from DemoTemplates.yAxisLists: the first list whose top label is at
     * least 20 above the largest value. A maximum of 170 fits a list topped by "200" (170 <= 180),
     * but 190 does not. If no list fits, or every value is 0 or absent, the first list is used.
     */
    private String[] getYAxisList() {
        Boolean isDemo = Boolean.valueOf(PreferencesUtils.getPreference(getContext(), "DEMO_MODE", Boolean.FALSE).toString());
        List<String[]> yAxis = DemoTemplates.yAxisLists;
        // Copied, so later edits to the returned labels leave the shared template untouched.
        String[] retYAxis = Arrays.copyOf(yAxis.get(0), yAxis.get(0).length);

        float maxValue=0;
        if (bgValues != null && bgValues.size() > 0) {
            maxValue = (float) bgValues.get(0);
            for (int i = 1; i < bgValues.size(); i++) {
                float next = (float) bgValues.get(i);
                if (maxValue < next) {
                    maxValue = next;
                }
            }
        }

        if (maxValue != 0) {
            // first scale whose top leaves at least 20 above the highest value
            for (String[] item :
                    yAxis) {
                // The top label is parsed as an integer, so template lists must start with
                // whole-number text.
                if (maxValue <= Integer.valueOf(item[0]) - 20) {
                    retYAxis = Arrays.copyOf(item, item.length);
                    break;
                }

            }
        } else {
            retYAxis = Arrays.copyOf(yAxis.get(0), yAxis.get(0).length);
        }
        return retYAxis;
    }

    /**
     * HbA1c labels are fixed at 18.0 down to 0.0 in steps of 2 unless the largest value exceeds
     * 18. In that case the top becomes floor(max)+2 with ten evenly spaced labels down to 0. For a
     * max of 19.4 the top is 21, the step 2.333, and the labels read 21.0, 18.7, 16.3 and so on
     * down to 0.0.
     */
    private String[] getYAxisList2() {
        String[] yAxis = new String[]{"18.0", "16.0", "14.0", "12.0", "10.0", "8.0", "6.0", "4.0", "2.0", "0.0"};

        float maxValue = 0;

        if (hba1cValues != null && hba1cValues.size() > 0) {
             maxValue =  hba1cValues.get(0);
            for (int i = 1; i < hba1cValues.size(); i++) {

                float next = hba1cValues.get(i);
                if (maxValue < next) {
                    maxValue = next;
                }
            }
        }
        if (maxValue > Float.valueOf(yAxis[0])) {
            // For positive values, maxValue % 1 is the fractional part, so this is floor(max) plus
            // 2.
            maxValue = 2.0f + maxValue - maxValue % 1;
            float step = maxValue / 9;
            for (int i = 0; i < yAxis.length; i++) {

                float next = maxValue - i * step;
                // layoutChildren swaps commas for dots before parsing these labels, so a comma
                // decimal separator from formatting still parses.
                yAxis[i] = NumberUtils.formatWithPattern(next,"#0.0");
            }
        }
        return yAxis;
    }

    public String[] getBgYLabels() {
        return this.bgYLabels;
    }
    public String[] getHba1cYLabels() {
        return this.hba1cYLabels;
    }
    /**
     * Order matters: the labels and textPaint must exist before any layout, because layoutChildren
     * measures text with textPaint and derives scales from the labels.
     */
    private void init(Context context) {

        this.context = context;

        // Empty lists here mean getYAxisList sees no values at construction and picks the first
        // template list.
        bgValues = new ArrayList<>();
        hba1cValues = new ArrayList<>();

        bgPoints = new ArrayList<>();
        hba1cPoints = new ArrayList<>();

        endDate = Calendar.getInstance();
        endDate.set(Calendar.HOUR_OF_DAY, 23);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.SECOND, 59);

        startDate = Calendar.getInstance();
        startDate.setTime(endDate.getTime());
        startDate.add(Calendar.MONTH, -5);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);

        // In the layout editor the glucose axis uses fixed labels instead of the template lookup.
        if (isInEditMode()) {

            bgYLabels = new String[]{"450", "400", "350", "300", "250", "200", "150", "100", "50", "0"};
        } else {

            bgYLabels = getYAxisList();
        }
        // sets y axis of hba1c
        hba1cYLabels = getYAxisList2();

        initPaints();
        addChildViews();
        loadTargets();
    }

    /**
     * Reads the low and high limits for three target kinds from preferences, with defaults, and
     * sorts each array in ascending order. It keeps the smallest low and the largest high so the
     * band covers every range; lows 70/80/90 with highs 130/140/180 give a band from 70 to 180.
     */
    private void loadTargets() {
        int[] lowTargets = new int[3];
        int[] highTargets = new int[3];
        for (int targetType = 0; targetType < 3; targetType++) {
            int lowTarget = 0, highTarget = 0;
            switch (targetType) {
                case 0:
                    lowTarget = (int) PreferencesUtils.getPreference(getContext(), "AC_TARGET_LOW", DefaultThresholds.lowTargetInt);
                    highTarget = (int) PreferencesUtils.getPreference(getContext(), "AC_TARGET_HIGH", DefaultThresholds.highTargetInt);
                    break;
                case 1:
                    lowTarget = (int) PreferencesUtils.getPreference(getContext(), "PC_TARGET_LOW", DefaultThresholds.lowTargetAlias);
                    highTarget = (int) PreferencesUtils.getPreference(getContext(), "PC_TARGET_HIGH", DefaultThresholds.highTargetAlias);
                    break;
                case 2:
                    lowTarget = (int) PreferencesUtils.getPreference(getContext(), "GEN_TARGET_LOW", DefaultThresholds.genTargetLow);
                    highTarget = (int) PreferencesUtils.getPreference(getContext(), "GEN_TARGET_HIGH", DefaultThresholds.genTargetHigh);
                    break;
            }
            lowTargets[targetType] = lowTarget;
            highTargets[targetType] = highTarget;

        }
        NumberUtils.sortInts(lowTargets);
        NumberUtils.sortInts(highTargets);
        this.lowTarget = lowTargets[0];
        this.highTarget = highTargets[2];
    }

    /**
     * Attributes are read by index from the view's styleable, and each default applies when the
     * attribute is absent. The finally block recycles the TypedArray even if a read throws.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.BgHba1cTrendChartView, 0, 0);
        try {
            textColor = typedArray.getColor(12, Color.BLACK);
            textSize = typedArray.getDimension(14, 10f);
            gridColor = typedArray.getColor(9, Color.BLACK);
            gridStrokeWidth = typedArray.getDimension(10, 2f);
            subGridStrokeWidth = typedArray.getDimension(8, 2f);
            gridAlpha = typedArray.getInt(7, 100);
            bgLineColor = typedArray.getColor(0, Color.BLACK);
            bgStrokeWidth = typedArray.getDimension(1, 2f);
            hba1cLineColor = typedArray.getColor(17, Color.BLACK);
            hba1cStrokeWidth = typedArray.getDimension(18, 2f);
            pointRadius = typedArray.getDimension(29, 2f);
            pointColor = typedArray.getColor(23, Color.BLACK);

        } finally {
            typedArray.recycle();
        }
    }

    /**
     * A non-positive width, including a zero from the attribute, falls back to 0.5dp converted to
     * pixels.
     */
    private void initGridPaint() {
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        gridPaint.setColor(gridColor);
        if (gridStrokeWidth > 0)
            gridPaint.setStrokeWidth(gridStrokeWidth);
        else
            gridPaint.setStrokeWidth(UiUtils.toPixels(getContext(), 0.5f, TypedValue.COMPLEX_UNIT_DIP));
    }

    private void initSubGridPaint() {
        subGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        subGridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        subGridPaint.setColor(gridColor);
        // Only the sub grid takes gridAlpha, so minor lines are drawn in the same colour as the
        // main grid but at the attribute's alpha.
        subGridPaint.setAlpha(gridAlpha);
        if (subGridStrokeWidth > 0)
            subGridPaint.setStrokeWidth(subGridStrokeWidth);
        else
            subGridPaint.setStrokeWidth(UiUtils.toPixels(getContext(), 0.2f, TypedValue.COMPLEX_UNIT_DIP));
    }

    private void initBgPaint() {
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        bgPaint.setColor(bgLineColor);
        if (bgStrokeWidth > 0)
            bgPaint.setStrokeWidth(bgStrokeWidth);
        else
            bgPaint.setStrokeWidth(UiUtils.toPixels(getContext(), 2.5f, TypedValue.COMPLEX_UNIT_DIP));
    }

    private void initHba1cPaint() {
        hba1cPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hba1cPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        hba1cPaint.setColor(hba1cLineColor);
        if (hba1cStrokeWidth > 0)
            hba1cPaint.setStrokeWidth(hba1cStrokeWidth);
        else
            hba1cPaint.setStrokeWidth(UiUtils.toPixels(getContext(), 2.5f, TypedValue.COMPLEX_UNIT_DIP));
    }

    private void initPaints() {
        initGridPaint();
        initSubGridPaint();
        initBgPaint();
        initTextPaint();
        initHba1cPaint();
    }

    /**
     * Children draw in the order they are added, so the plotted lines end up on top of the grid
     * and the target band.
     */
    private void addChildViews() {
        dateLabelView = new DateLabelView(this.getContext());
        addView(dateLabelView);

        gridView = new GridView(this.getContext());
        addView(gridView);

        dashedGridView = new DashedGridView(this.getContext());
        addView(dashedGridView);

        plotView = new LinePlotView(this.getContext());
        addView(plotView);
    }

    private void initTextPaint() {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(textColor);
        // Centre alignment makes the x that DateLabelView passes the middle of each date label.
        textPaint.setTextAlign(Paint.Align.CENTER);
        if (textSize > 0)
            textPaint.setTextSize(textSize);
        else
            textPaint.setTextSize(UiUtils.toPixels(getContext(), 10f, TypedValue.COMPLEX_UNIT_SP));
    }

    /**
     * With redraw true (from refresh), the HbA1c labels are recomputed first because hba1cScale is
     * derived from them. Then the children are laid out, the points rebuilt, and every child
     * invalidated. From onSizeChanged only the layout and the points are updated.
     */
    private void updateLayout(int w, int h, Boolean redraw) {

        if (redraw)
            hba1cYLabels = getYAxisList2();
        layoutChildren(w, h);
        updatePoints();
        if (redraw) {
            dateLabelView.invalidate();
            gridView.invalidate();
            dashedGridView.invalidate();
            plotView.invalidate();
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    /**
     * Does nothing for a zero size. The date strip at the bottom is 1.5 times the height of
     * "00/00". The plot area is inset by half the point radius at the top, left and right, and its
     * bottom sits that same half radius above the strip.
     */
    private void layoutChildren(float w, float h) {
        if (w > 0 && h > 0) {
            Rect datAreaRect = new Rect();
            textPaint.getTextBounds("00/00", 0, 5, datAreaRect);
            RectF dateLabelViewArea = new RectF(0, h - datAreaRect.height() * 1.5f, w, h);
            plotTop = (pointRadius / 2.0f);
            plotBottom = h - dateLabelViewArea.height() - pointRadius / 2.0f;
            plotLeft = pointRadius / 2.0f;
            plotRight = w - pointRadius / 2.0f;
            RectF plotArea = new RectF(plotLeft, plotTop, plotRight, plotBottom);

            columnStep = plotArea.width() / 6.0f;
            // Commas are replaced so labels formatted with a comma decimal separator still parse.
            // Ten labels from 450 to 0 on a 450 px plot give a scale of 1.
            bgScale = plotArea.height() / (Float.valueOf(bgYLabels[0].replace(",",".")) - Float.valueOf(bgYLabels[bgYLabels.length - 1].replace(",",".")));
            hba1cScale = plotArea.height() / (Float.valueOf(hba1cYLabels[0].replace(",",".")) - Float.valueOf(hba1cYLabels[hba1cYLabels.length - 1].replace(",",".")));

            // The band spans from the high target down to the low target on the glucose scale.
            // With plotBottom 400, scale 1 and targets 70 to 180, it runs from y=220 to y=330
            // across the full width.
            RectF userSettingsRect = new RectF(0, plotBottom - highTarget * bgScale, w, plotBottom - lowTarget * bgScale);
            // plotView starts at the parent's origin, so the points, computed in parent
            // coordinates from gridView's bounds, land in place without any offset.
            RectF plotViewRect = new RectF(0, 0, w, dateLabelViewArea.top);

            dateLabelView.layout((int) dateLabelViewArea.left, (int) dateLabelViewArea.top, (int) dateLabelViewArea.right, (int) dateLabelViewArea.bottom);
            gridView.layout((int) plotArea.left, (int) plotArea.top, (int) plotArea.right, (int) plotArea.bottom);
            dashedGridView.layout((int) userSettingsRect.left, (int) userSettingsRect.top, (int) userSettingsRect.right, (int) userSettingsRect.bottom);
            plotView.layout((int) plotViewRect.left, (int) plotViewRect.top, (int) plotViewRect.right, (int) plotViewRect.bottom);
        }
    }

    /**
     * Stores the list references and picks the glucose labels for them. Each list needs six newest-first entries
     * with 0 for a missing month, and a null list hides that series; call refresh afterwards.
     */
    public void setValues(List<Float> bgValues, List<Float> hba1cValues) {

        this.bgValues = bgValues;
        this.hba1cValues = hba1cValues;
        bgYLabels = getYAxisList();
    }

    public void refresh() {
        updateLayout(getWidth(), getHeight(), Boolean.TRUE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateLayout(w, h, Boolean.FALSE);
    }

    /**
     * Draws one "MM/dd" label per column, starting at startDate and moving forward one month per
     * column.
     */
    private class DateLabelView extends View {

        public DateLabelView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Rect datAreaRect = new Rect();
            textPaint.getTextBounds("00/00", 0, 5, datAreaRect);

            float columnWidth = (float) getWidth() / 6;


            Calendar tempCalendar = Calendar.getInstance();
            tempCalendar.setTime(startDate.getTime());
            for (int i = 0; i < 6; i++) {
                int month = tempCalendar.get(Calendar.MONTH) + 1;
                int day = tempCalendar.get(Calendar.DAY_OF_MONTH);
                String date = String.format("%02d/%02d", month, day);
                float x = columnWidth / 2.0f + i * columnWidth;
                // The baseline is one text height down, so the labels sit against the top of the
                // strip.
                float y = datAreaRect.height();
                canvas.drawText(date, x, y, textPaint);
                tempCalendar.add(Calendar.MONTH, 1);
            }

        }
    }

    private class GridView extends View {

        public GridView(Context context) {
            super(context);
        }

        /**
         * Major lines mark each label position, so ten labels give nine intervals; minor lines
         * fall every quarter interval. A 450 px grid gives major lines every 50 px and minor lines
         * every 12.5 px.
         */
        private void drawHorizontalLines(Canvas canvas) {
            float yLabelStep = (float) getHeight() / (bgYLabels.length - 1);
            float stepWidth = yLabelStep / 4;
            for (float y = stepWidth; y <= getHeight(); y += stepWidth)
                canvas.drawLine(0, y, getWidth(), y, subGridPaint);
            for (int i = 0; i < bgYLabels.length; i++) {
                float y = yLabelStep * i;
                canvas.drawLine(0, y, getWidth(), y, gridPaint);
            }
        }

        /**
         * Minor lines run every quarter column from the left edge, and major lines sit at the
         * column centres where the data points are drawn.
         */
        private void drawVerticalLines(Canvas canvas) {
            float columnWidth = (float) getWidth() / 6;
            float stepWidth = columnWidth / 4;
            for (float x = 0; x <= getWidth(); x += stepWidth)
                canvas.drawLine(x, 0, x, getHeight(), subGridPaint);
            for (int i = 0; i < 6; i++) {
                float x = columnWidth / 2.0f + i * columnWidth;
                canvas.drawLine(x, 0, x, getHeight(), gridPaint);
            }

        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawVerticalLines(canvas);
            drawHorizontalLines(canvas);
        }

    }

    /**
     * Draws dashed grey lines along its top and bottom edges, which are the high and low target
     * limits, with four segments per edge.
     */
    private class DashedGridView extends View {

        public DashedGridView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = canvas.getWidth();
            int h = canvas.getHeight();
            try {
                Paint p = new Paint();
                p.setColor(Color.GRAY);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(4);
                p.setPathEffect(new DashPathEffect(new float[]{5, 5}, 2));

                // w / 4 is integer division before conversion to float, so a 603 px width gives
                // 150 px segments that end at 600.
                float columnWidth = w / 4;
                for (int i = 0; i < 4; i++) {
                    Path path = new Path();
                    path.moveTo(i * columnWidth, 0);
                    path.lineTo((i + 1) * columnWidth, 0);
                    canvas.drawPath(path, p);
                }
                for (int i = 0; i < 4; i++) {
                    Path path = new Path();
                    path.moveTo(i * columnWidth, canvas.getHeight());
                    path.lineTo((i + 1) * columnWidth, canvas.getHeight());
                    canvas.drawPath(path, p);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Draws a circle for each point, then the connecting path. The path is stroked with a copy of
     * the series paint set to STROKE, so its enclosed area is not filled the way FILL_AND_STROKE
     * would fill it.
     */
    private class LinePlotView extends View {

        public LinePlotView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (bgPoints != null && bgPoints.size() > 0) {
                for (PointF point : bgPoints) {
                    canvas.drawCircle(point.x, point.y, pointRadius, bgPaint);
                }
                Paint paint = new Paint(bgPaint);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(bgPath, paint);
            }

            if (hba1cPoints != null && hba1cPoints.size() > 0) {
                for (PointF point : hba1cPoints) {
                    canvas.drawCircle(point.x, point.y, pointRadius, hba1cPaint);
                }
                Paint paint = new Paint(hba1cPaint);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(hba1cPath, paint);
            }
        }
    }
}
