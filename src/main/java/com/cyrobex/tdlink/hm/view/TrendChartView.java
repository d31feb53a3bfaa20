/*
 * Draws a horizontally scrollable blood-glucose trend chart covering 100 days that end at the
 * start of tomorrow. On construction it reads style attributes and loads BG records (or built-in
 * samples in the layout editor). It also picks y-axis labels from the highest stored value and
 * adds the child views. Each size change derives pixel scales, maps days to x positions, turns
 * records into points grouped by measurement type, picks a scroll target and lays out the
 * children. The axis, target-band, five series-line and point child views all draw from the outer
 * class's shared point lists, paints and geometry, shifting by their own left and top. refresh
 * re-runs the size pipeline at the current size.
 */
package com.cyrobex.tdlink.hm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PathDashPathEffect;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.content.update.StyleableIds;
import app.demo.BloodStatsService;
import app.entity.RecordEntity;
import app.model.MeasureMethod;
import app.measure.MeasureType;
import app.medical.ChartScale;
import app.medical.DefaultThresholds;
import app.medical.DemoTemplates;
import app.medical.MealTiming;
import app.model.GlucoseRecord;
import app.model.Measurement;
import app.model.MeasurementRecord;
import model.TrendRecord;
import app.util.DateUtils;
import app.util.DbHelper;
import app.util.NumberUtils;
import app.util.PreferencesUtils;
import app.util.UiUtils;

/**
 * Holds all chart state itself; the inner views carry no data of their own and read these fields
 * directly when they draw.
 */
public class TrendChartView extends ViewGroup {

    /**
     * Draws dotted rows along its own top and bottom edges; layoutChildren sizes it so those edges
     * fall on targetHigh and targetLow.
     */
    private TrendChartView.GridView gridView;
    private Paint rangePaint;
    private Paint gridPaint;
    private Paint textPaint;
    private TrendChartView.AxisView axisView;
    private TrendChartView.SeriesLineView genLineView;
    private TrendChartView.SeriesLineView acLineView;
    private TrendChartView.SeriesLineView pcLineView;
    private TrendChartView.SeriesLineView amLineView;
    private TrendChartView.SeriesLineView pmLineView;
    private TrendChartView.PointView pointView;

    /**
     * Records to draw; plotRecords stores each one's pixel position on the record, and PointView
     * reads those positions back.
     */
    private List<TrendRecord> records;
    private Paint genPaint;
    private float genStrokeWidth;
    // After being loaded and measured, a data structure maps a date to its x-pos on X axis.
    private Map<Date, Float> dateValueMap;

    private int textColor;
    private float textSize;
    private int rangeColor;
    private float gridStrokeWidth;
    private float rangeStrokeWidth;
    private int rangeAlpha;
    private int genColor;
    private Paint acPaint;
    private int acColor;
    private float acStrokeWidth;
    private int pcColor;
    private float pcStrokeWidth;
    private Paint pcPaint;
    private int amColor;
    private float amStrokeWidth;
    private Paint amPaint;
    private Paint pmPaint;
    private float pmStrokeWidth;
    private int pmColor;
    private float pointRadius;
    private Paint pointPaint;
    /**
     * Y-axis labels from the top value downwards; element 0 is parsed into yAxisTop, and the count
     * sets the band spacing.
     */
    private String[] yLabels;
    private float yLabelSpacing;
    private float axisTopY;
    private float xLabelY;
    private float topPadding;
    private float bottomPadding;
    private float bottomOffset;
    private int minHeight;
    private int labelColor;
    private float leftX;
    private float rightX;
    /**
     * Midnight at the start of tomorrow; rightX is the x position of this instant and every
     * record's x is measured back from it.
     */
    private Calendar endCalendar;
    /**
     * Exactly 100 days before endCalendar; together they bound the records that are loaded.
     */
    private Calendar startCalendar;

    private Date centerDate;
    /**
     * Largest value the y axis can show; plotRecords draws higher readings at this value.
     */
    private float yAxisTop;
    /**
     * Pixel y of value zero; y positions are baseY minus value times pixelsPerValue.
     */
    private float baseY;
    private float pixelsPerValue;
    private float pixelsPerDay;
    /**
     * One seventh of pageWidth, so one page always shows seven label columns whatever the scale.
     */
    private float dayWidth;
    private float pixelsPerMinute;
    /**
     * The highest configured low and high targets (see loadTargetRanges); they set the vertical
     * extent of gridView.
     */
    private int targetHigh;
    private int targetLow;
    /**
     * Days between neighbouring x labels: 1, 2 or 5, depending on scaleDay.
     */
    private int daysPerSlot;

    private DbHelper userProfile;
    private SQLiteDatabase database;
    private BloodStatsService recordRepository;
    private Calendar tempCalendar;
    /**
     * Width of one screen page, set as a side effect of getSuggestedMinimumWidth, which must
     * therefore run before onSizeChanged uses it.
     */
    private int pageWidth;

    /**
     * Dates of the records that were actually plotted; updateScrollPosition uses the latest one
     * when there is no centre date.
     */
    private List<Date> dates;

    /**
     * Records that passed isInsideBounds in the latest plotRecords run; PointView draws only these.
     */
    private List<TrendRecord> plottedRecords;

    private float scrollToX;

    /**
     * Each series list holds the points of one measurement type, in records order, and
     * drawSeriesLine joins them in that order.
     */
    private List<PointF> genPoints;

    private List<PointF> acPoints;
    private List<PointF> pcPoints;
    private List<PointF> amPoints;
    private List<PointF> pmPoints;
    /**
     * Every plotted point of every type; it only sizes pointView through computeBounds.
     */
    private List<PointF> allPoints;
    private float innerIntervalPixels;

    private ChartScale scaleDay;

    /**
     * Values 0 to 3 map to General, AC, PC and QC; any other value keeps the General default.
     */
    private MeasureMethod toDataType(int value) {
        MeasureMethod method = MeasureMethod.General;
        switch (value) {
            case 0:
                method = MeasureMethod.General;
                break;
            case 1:
                method = MeasureMethod.AC;
                break;
            case 2:
                method = MeasureMethod.PC;
                break;
            case 3:
                method = MeasureMethod.QC;
                break;
        }

        return method;
    }

    // Sample records shown in the layout editor preview.
    private void initTestRecords() {
        // Fixed preview targets, since the editor has no preferences to read.
        this.targetLow = 70;
        this.targetHigh = 140;
        this.records = new ArrayList<>();
        // DemoTemplates.dayOffsets, times, values and timings are parallel arrays read at the same
        // index.
        int count = DemoTemplates.dayOffsets.length;

        for (int index = 0; index < count; ++index) {
            GlucoseRecord glucose = new GlucoseRecord();
            Calendar calendar = Calendar.getInstance();
            // An offset of 10 places the sample 31 - 10 = 21 days before now.
            calendar.add(Calendar.DAY_OF_MONTH, -(31 - DemoTemplates.dayOffsets[index]));
            String time = DemoTemplates.times[index];
            // The time text is read as two-digit parts at positions 0, 3 and 6.
            calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time.substring(0, 2)));
            calendar.set(Calendar.MINUTE, Integer.valueOf(time.substring(3, 5)));
            calendar.set(Calendar.SECOND, Integer.valueOf(time.substring(6, 8)));
            calendar.set(Calendar.MILLISECOND, 0);
            glucose.setDate(calendar.getTime());
            glucose.setValue(DemoTemplates.values[index]);
            glucose.setMeasureMethod(this.toDataType(DemoTemplates.timings[index].getValue()));
            TrendRecord record = new TrendRecord();
            record.setGlucose(glucose);
            this.records.add(record);
        }
    }


    /**
     * Joins each point to the next with a straight segment in the paint of the given timing; lists
     * with fewer than two points draw nothing. Points are in the parent's coordinates, so the
     * child view's left and top are subtracted.
     */
    private void drawSeriesLine(Canvas canvas, int offsetX, int offsetY, List<PointF> points, MealTiming timing) {
        // Index of the last point that still has a successor to draw a segment to.
        int lastStart = points.size() - 2;
        int size = points.size();

        for (int index = 0; index < size; ++index) {
            PointF point = points.get(index);
            if (size >= 2 && index <= lastStart) {
                PointF next = points.get(index + 1);
                Paint paint;
                switch (timing) {
                    case GEN:
                        paint = genPaint;
                        break;
                    case AC:
                        paint = acPaint;
                        break;
                    case PC:
                        paint = pcPaint;
                        break;
                    case AM:
                        paint = amPaint;
                        break;
                    case PM:
                        paint = pmPaint;
                        break;
                    default:
                        // A timing without a paint skips the segment instead of drawing with an
                        // unset paint.
                        continue;
                }
                canvas.drawLine(point.x - (float) offsetX, point.y - (float) offsetY, next.x - (float) offsetX, next.y - (float) offsetY, paint);
            }
        }

    }

    private void updateScrollPosition() {
        boolean found = false;
        // A centre date is used only if it equals a dateValueMap key exactly, that is a day start
        // counted back from endCalendar.
        if (this.centerDate != null) {
            Float centerX = this.dateValueMap.get(this.centerDate);
            if (centerX != null) {
                // Puts the centre date 3.5 day widths right of the scroll position; with dayWidth
                // 100 and centerX 5000, scrollToX is 4650.
                this.scrollToX = centerX - Math.round(this.dayWidth * 3.5F);
                found = true;
            }
        }

        if (!found) {
            // Sorted ascending so the last element is the most recent plotted date.
            Collections.sort(this.dates, new Comparator<Date>() {
                public int compare(Date first, Date second) {
                    return first.compareTo(second);
                }
            });
            float scrollX;
            if (this.dates.size() > 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(this.dates.get(this.dates.size() - 1));
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                // The start of the day after the latest reading has the same time of day as the
                // map keys, so it can be looked up directly.
                Date nextDay = DateUtils.startOfDay(calendar.getTime());
                Float nextDayX = this.dateValueMap.get(nextDay);
                if (nextDayX != null) {
                    // With dayWidth 100 and nextDayX 9000, the scroll target is 9000 - 650 = 8350,
                    // so the latest day's column ends 6.5 columns in.
                    scrollX = nextDayX - Math.round(this.dayWidth * 6.5D);
                } else {
                    // No plotted dates, or a day outside the mapped range, scrolls to the view's
                    // width.
                    scrollX = (float) this.getWidth();
                }
            } else {
                scrollX = (float) this.getWidth();
            }

            this.scrollToX = scrollX;
        }
    }


    private List<TrendRecord> loadRecords() {
        // The stored preference is turned to text and parsed, so only a value whose text is "true"
        // (ignoring case) enables demo mode.
        boolean demoMode = Boolean.valueOf(PreferencesUtils.getPreference(this.getContext(), "DEMO_MODE", false).toString());
        // Loads every measurement between startCalendar and endCalendar; only the BG ones below
        // are kept.
        List<Measurement> measurements = this.recordRepository.loadRecords(this.startCalendar.getTime(), this.endCalendar.getTime(), demoMode);
        List<TrendRecord> result = new ArrayList<>();

        for (Measurement measurement : measurements) {
            // The measure type comes from whichever of the two record classes the measurement is.
            MeasureType type = measurement instanceof GlucoseRecord
                    ? ((GlucoseRecord) measurement).getMeasureType()
                    : ((MeasurementRecord) measurement).getMeasureType();
            if (type != MeasureType.BG) {
                continue;
            }

            // Each kept reading is paired with its entity, whose type later chooses the series and
            // point colour.
            RecordEntity entity = this.recordRepository.getRecordById(measurement.getId(), demoMode);
            TrendRecord record = new TrendRecord();
            record.setGlucose((GlucoseRecord) measurement);
            record.setEntity(entity);
            result.add(record);
        }

        return result;
    }


    /**
     * Returns the child rectangle for a point list, in the same coordinates as the points. An
     * empty list gets the full width and height. Otherwise the box is the points' extent padded by
     * 10 pixels, replaced by 0..width when the x span is under width, and by 0..height when the y
     * span is under height.
     */
    private RectF computeBounds(List<PointF> points, float width, float height) {
        // Sorts a copy so the caller's list keeps its order, which drawSeriesLine relies on.
        List<PointF> sorted = new ArrayList<>(points);
        float top = 0.0F;
        RectF bounds;
        if (sorted.size() > 0) {
            Collections.sort(sorted, new Comparator<PointF>() {
                public int compare(PointF first, PointF second) {
                    return Float.compare(first.x, second.x);
                }
            });
            float minX = sorted.get(0).x;
            float maxX = sorted.get(sorted.size() - 1).x;
            Collections.sort(sorted, new Comparator<PointF>() {
                public int compare(PointF first, PointF second) {
                    return Float.compare(first.y, second.y);
                }
            });
            float minY = sorted.get(0).y;
            float maxY = sorted.get(sorted.size() - 1).y;
            float spanY = maxY - minY;
            float left = minX - 10.0F;
            float right = maxX + 10.0F;
            float paddedTop = minY - 10.0F;
            float bottom = maxY + 10.0F;
            // A narrow or short series takes the full width or height.
            if (maxX - minX < width) {
                // For example, with width 1000 and points from x 50 to 300, the span 250 is under
                // 1000, so the box runs 0 to 1000.
                left = 0.0F;
                right = width;
            }

            if (spanY < height) {
                bottom = height;
            } else {
                // Only a y span at least as tall as the view uses the padded top; shorter spans
                // start at 0.
                top = paddedTop;
            }

            bounds = new RectF(left, top, right, bottom);
        } else {
            bounds = new RectF(0.0F, 0.0F, width, height);
        }

        return bounds;
    }


    private void initAcPaint() {
        // Flag 1 is ANTI_ALIAS_FLAG; every paint here uses it.
        acPaint = new Paint(1);
        acPaint.setStyle(Style.FILL_AND_STROKE);
        acPaint.setColor(acColor);
        // A non-positive attribute width falls back to 2.5 converted by UiUtils.toPixels.
        if (acStrokeWidth > 0.0F) {
            acPaint.setStrokeWidth(acStrokeWidth);
        } else {
            acPaint.setStrokeWidth(UiUtils.toPixels(this.getContext(), 2.5F, 1));
        }

    }


    private void readStyleAttributes(Context context, AttributeSet attrs) {
        // Every index below is a position in StyleableIds.TrendChartView; the second argument is
        // used when the attribute is absent.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.TrendChartView, 0, 0);
        try {
            this.textColor = array.getColor(12, Color.BLACK);
            this.textSize = array.getDimension(14, 10.0F);
            this.rangeColor = array.getColor(9, Color.BLACK);
            this.gridStrokeWidth = array.getDimension(10, 2.0F);
            this.rangeStrokeWidth = array.getDimension(8, 2.0F);
            this.rangeAlpha = array.getInt(7, 100);
            this.genColor = array.getColor(6, Color.BLACK);
            this.acColor = array.getColor(0, Color.BLACK);
            this.acStrokeWidth = array.getDimension(1, 2.0F);
            this.pcColor = array.getColor(17, Color.BLACK);
            this.pcStrokeWidth = array.getDimension(18, 2.0F);
            this.amColor = array.getColor(15, Color.BLACK);
            this.amStrokeWidth = array.getDimension(16, 2.0F);
            this.pmColor = array.getColor(21, Color.BLACK);
            this.pmStrokeWidth = array.getDimension(22, 2.0F);
            this.pointRadius = array.getDimension(29, 2.0F);
            this.labelColor = array.getColor(23, Color.BLACK);
            this.topPadding = array.getDimension(26, 10.0F);
            this.bottomPadding = array.getDimension(4, 10.0F);
            this.bottomOffset = array.getDimension(30, 4.0F);
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            array.recycle();
        }

    }

    private void initGenPaint() {
        genPaint = new Paint(1);
        genPaint.setStyle(Style.FILL_AND_STROKE);
        genPaint.setColor(genColor);
        // Same fallback rule as the AC paint; the other series paints repeat it with their own
        // colour and width.
        if (genStrokeWidth > 0.0F) {
            genPaint.setStrokeWidth(genStrokeWidth);
        } else {
            genPaint.setStrokeWidth(UiUtils.toPixels(this.getContext(), 2.5F, 1));
        }

    }

    private void initRangePaint() {
        rangePaint = new Paint(1);
        rangePaint.setStyle(Style.FILL_AND_STROKE);
        rangePaint.setColor(rangeColor);
        // Applied after setColor, because setColor also replaces the alpha channel.
        rangePaint.setAlpha(rangeAlpha);
        if (rangeStrokeWidth > 0.0F) {
            rangePaint.setStrokeWidth(rangeStrokeWidth);
        } else {
            rangePaint.setStrokeWidth(UiUtils.toPixels(this.getContext(), 0.2F, 1));
        }

    }


    private void initGridPaint() {
        gridPaint = new Paint(1);
        gridPaint.setStyle(Style.FILL_AND_STROKE);
        // Shares rangeColor with the range paint but has its own width and no alpha override.
        gridPaint.setColor(rangeColor);
        if (gridStrokeWidth > 0.0F) {
            gridPaint.setStrokeWidth(gridStrokeWidth);
        } else {
            gridPaint.setStrokeWidth(UiUtils.toPixels(this.getContext(), 0.5F, 1));
        }

    }


    private void initPointPaint() {
        this.pointPaint = new Paint(1);
        // No colour here; PointView sets it per record before each circle.
        this.pointPaint.setStyle(Style.FILL_AND_STROKE);
    }

    private void initAmPaint() {
        amPaint = new Paint(1);
        amPaint.setStyle(Style.FILL_AND_STROKE);
        amPaint.setColor(amColor);
        if (amStrokeWidth > 0.0F) {
            amPaint.setStrokeWidth(amStrokeWidth);
        } else {
            amPaint.setStrokeWidth(UiUtils.toPixels(this.getContext(), 2.5F, 1));
        }

    }

    private void initPcPaint() {

        pcPaint = new Paint(1);
        pcPaint.setStyle(Style.FILL_AND_STROKE);
        pcPaint.setColor(pcColor);
        if (pcStrokeWidth > 0.0F) {
            pcPaint.setStrokeWidth(pcStrokeWidth);
        } else {
            pcPaint.setStrokeWidth(UiUtils.toPixels(this.getContext(), 2.5F, 1));

        }
    }

    private void initPmPaint() {
        pmPaint = new Paint(1);
        pmPaint.setStyle(Style.FILL_AND_STROKE);
        pmPaint.setColor(pmColor);
        if (pmStrokeWidth > 0.0F) {
            pmPaint.setStrokeWidth(pmStrokeWidth);
        } else {
            pmPaint.setStrokeWidth(UiUtils.toPixels(this.getContext(), 2.5F, 1));
        }

    }

    /**
     * addView order is drawing order: axis bands at the back, then the target grid, the five
     * series lines, and the points on top.
     */
    private void createChildViews() {
        this.axisView = new TrendChartView.AxisView(this.getContext());
        this.addView(this.axisView);

        this.gridView = new TrendChartView.GridView(this.getContext());
        this.addView(this.gridView);

        this.genLineView = new TrendChartView.SeriesLineView(this.getContext(), MealTiming.GEN);
        this.addView(this.genLineView);
        this.acLineView = new TrendChartView.SeriesLineView(this.getContext(), MealTiming.AC);
        this.addView(this.acLineView);
        this.pcLineView = new TrendChartView.SeriesLineView(this.getContext(), MealTiming.PC);
        this.addView(this.pcLineView);
        this.amLineView = new TrendChartView.SeriesLineView(this.getContext(), MealTiming.AM);
        this.addView(this.amLineView);
        this.pmLineView = new TrendChartView.SeriesLineView(this.getContext(), MealTiming.PM);
        this.addView(this.pmLineView);

        this.pointView = new TrendChartView.PointView(this.getContext());
        this.addView(this.pointView);

    }

    private void initTextPaint() {
        textPaint = new Paint(1);
        textPaint.setStyle(Style.FILL_AND_STROKE);
        textPaint.setColor(textColor);
        // Centre alignment puts each x label's middle on its column's x position.
        textPaint.setTextAlign(Align.CENTER);
        if (textSize > 0.0F) {
            textPaint.setTextSize(textSize);
        } else {
            textPaint.setTextSize(UiUtils.toPixels(this.getContext(), 10.0F, 2));
        }

    }


    private boolean isInsideBounds(float x, float y) {
        // Points are in the parent frame, like getLeft and getRight, because leftX, rightX,
        // axisTopY and baseY are built from them. A point passes only if its whole circle of
        // pointRadius lies inside.
        if (x >= (float) this.getLeft() + this.pointRadius
                && x <= (float) this.getRight() - this.pointRadius
                && y >= (float) this.getTop() + this.pointRadius
                && y <= (float) this.getBottom() - this.pointRadius) {
            return true;
        } else {
            return false;
        }
    }



    public TrendChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes must be read first, since init builds the paints from them.
        this.readStyleAttributes(context, attrs);
        this.init();
    }



    /**
     * Maps day starts to x positions, walking back one day per pixelsPerDay from endCalendar at
     * rightX. The test runs before x is recomputed, so the last entry is the first x left of
     * leftX. With rightX 950, leftX 50 and pixelsPerDay 100 the keys run from 950 down to -50.
     */
    private void computeDateAxisMap() {
        // Reused across size changes and returned by getChartDateXAxisMap, so it is cleared rather
        // than replaced.
        if (dateValueMap == null) {
            dateValueMap = new HashMap<>();
        } else {
            dateValueMap.clear();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this.endCalendar.getTime());
        float x = this.rightX;

        for (float dayIndex = 0.0F; x >= this.leftX; dayIndex += 1.0F) {
            x = this.rightX - this.pixelsPerDay * dayIndex;
            this.dateValueMap.put(calendar.getTime(), x);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
    }

    private void loadDataSource() {
        boolean demoMode = false;
        // Same preference parsing as loadRecords; the flag is passed to the shared
        // BloodStatsService instance.
        if (Boolean.valueOf(PreferencesUtils.getPreference(this.getContext(), "DEMO_MODE", false).toString()).booleanValue()) {
            demoMode = true;
        }

        this.userProfile = DbHelper.getInstance(this.getContext());
        this.database = this.userProfile.getDatabase();
        this.recordRepository = BloodStatsService.getInstance(this.database, demoMode);
    }

    /**
     * Converts every record to a pixel point. x is rightX shifted by the minutes from endCalendar
     * times pixelsPerMinute. With pixelsPerDay 100, a reading 36 hours (2160 minutes) before the
     * end lands 150 pixels left of rightX. Points passing isInsideBounds are added to their slot's
     * list and to allPoints, and their position and date are stored.
     */
    private void plotRecords() {
        // onSizeChanged can run many times, so earlier points are dropped first.
        this.clearPoints();

        for (TrendRecord record : this.records) {
            GlucoseRecord glucose = record.getGlucose();
            RecordEntity entity = record.getEntity();
            Date date = glucose.getDate();
            this.endCalendar.getTime();
            long minutes = DateUtils.minutesBetween(glucose.getDate().getTime(), this.endCalendar.getTimeInMillis());
            // Values above the top of the y axis are drawn at the top.
            float value = this.yAxisTop;
            if (!(glucose.getValue() >= value)) {
                value = (float) glucose.getValue();
            }

            // The comparison decides whether the minute count is added to or subtracted from
            // rightX.
            int order = date.compareTo(this.endCalendar.getTime());
            float x;
            if (order == 0) {
                x = this.rightX;
            } else if (order > 0) {
                x = this.rightX + this.pixelsPerMinute * minutes;
            } else {
                x = this.rightX - this.pixelsPerMinute * minutes;
            }

            float y = this.baseY - value * this.pixelsPerValue;
            if (this.isInsideBounds(x, y)) {
                // Measure slots 0, 2/4/6, 3/5/7, 8 and 9 feed the GEN, AC, PC, AM and PM series;
                // any other slot is only plotted as a point.
                switch (entity != null ? entity.getMeasureSlot() : -1) {
                    case 0:
                        this.genPoints.add(new PointF(x, y));
                        break;
                    case 2:
                    case 4:
                    case 6:
                        this.acPoints.add(new PointF(x, y));
                        break;
                    case 3:
                    case 5:
                    case 7:
                        this.pcPoints.add(new PointF(x, y));
                        break;
                    case 8:
                        this.amPoints.add(new PointF(x, y));
                        break;
                    case 9:
                        this.pmPoints.add(new PointF(x, y));
                        break;
                    default:
                        break;
                }

                this.allPoints.add(new PointF(x, y));
                record.setPosition(x, y);
                this.dates.add(date);
                this.plottedRecords.add(record);
            }
        }
    }

    private void loadData() {
        // The layout editor has no database, so samples replace it.
        if (isInEditMode()) {
            initTestRecords();
        } else {
            this.loadDataSource();
            this.loadTargetRanges();
            this.records = this.loadRecords();
        }
    }

    /**
     * Reads AC, PC and GEN low and high targets from preferences, falling back to
     * DefaultThresholds. The fourth slot is always 0. The chart band uses the largest low and the
     * largest high. With AC 70-130, PC 70-180 and GEN 80-140 this gives 80 to 180.
     */
    private void loadTargetRanges() {
        int[] lows = new int[4];
        int[] highs = new int[4];
        int maxLow = 0;
        int maxHigh = 0;

        for (int index = 0; index < 4; index++) {
            int low;
            int high;
            switch (index) {
                case 0:
                    // Stored values are cast to Integer, so the preferences must hold integers.
                    low = (Integer) PreferencesUtils.getPreference(this.getContext(), "AC_TARGET_LOW", DefaultThresholds.lowTargetInt);
                    high = (Integer) PreferencesUtils.getPreference(this.getContext(), "AC_TARGET_HIGH", DefaultThresholds.highTargetInt);
                    break;
                case 1:
                    low = (Integer) PreferencesUtils.getPreference(this.getContext(), "PC_TARGET_LOW", DefaultThresholds.lowTargetAlias);
                    high = (Integer) PreferencesUtils.getPreference(this.getContext(), "PC_TARGET_HIGH", DefaultThresholds.highTargetAlias);
                    break;
                case 2:
                    low = (Integer) PreferencesUtils.getPreference(this.getContext(), "GEN_TARGET_LOW", DefaultThresholds.genTargetLow);
                    high = (Integer) PreferencesUtils.getPreference(this.getContext(), "GEN_TARGET_HIGH", DefaultThresholds.genTargetHigh);
                    break;
                default:
                    low = 0;
                    high = 0;
            }

            lows[index] = low;
            highs[index] = high;
            if (high > maxHigh) {
                maxHigh = high;
            }

            if (low > maxLow) {
                maxLow = low;
            }
        }

        NumberUtils.sortInts(lows);
        NumberUtils.sortInts(highs);
        this.targetLow = maxLow;
        this.targetHigh = maxHigh;
    }


    private void computeScales() {
        // With Seven, daysPerSlot 1 and dayWidth 100: inner interval 25 pixels, 100 pixels per
        // day, 100/1440 pixels per minute. With Thirdty, one column covers 5 days, so a day is 20
        // pixels.
        this.innerIntervalPixels = this.dayWidth / (float) this.getInnerInterval();
        this.pixelsPerDay = this.dayWidth / (float) this.daysPerSlot;
        this.pixelsPerMinute = this.pixelsPerDay / 1440.0F;
    }



    private void layoutChildren(float width, float height) {
        RectF axisBounds = new RectF(0.0F, 0.0F, width, height);
        // Grid top is targetHigh's y and bottom is targetLow's y; with baseY 500, 1 pixel per unit
        // and targets 70-140, it spans y 360 to 430.
        RectF gridBounds = new RectF(0.0F, this.baseY - this.pixelsPerValue * (float) this.targetHigh, width, this.baseY - this.pixelsPerValue * (float) this.targetLow);
        RectF genBounds = this.computeBounds(this.genPoints, width, height);
        RectF acBounds = this.computeBounds(this.acPoints, width, height);
        RectF pcBounds = this.computeBounds(this.pcPoints, width, height);
        RectF amBounds = this.computeBounds(this.amPoints, width, height);
        RectF pmBounds = this.computeBounds(this.pmPoints, width, height);
        RectF pointBounds = this.computeBounds(this.allPoints, width, height);
        // Child bounds are cast to int, so fractional edges are dropped.
        this.axisView.layout((int) axisBounds.left, (int) axisBounds.top, (int) axisBounds.right, (int) axisBounds.bottom);
        this.gridView.layout((int) gridBounds.left, (int) gridBounds.top, (int) gridBounds.right, (int) gridBounds.bottom);
        this.genLineView.layout((int) genBounds.left, (int) genBounds.top, (int) genBounds.right, (int) genBounds.bottom);
        this.acLineView.layout((int) acBounds.left, (int) acBounds.top, (int) acBounds.right, (int) acBounds.bottom);
        this.pcLineView.layout((int) pcBounds.left, (int) pcBounds.top, (int) pcBounds.right, (int) pcBounds.bottom);
        this.amLineView.layout((int) amBounds.left, (int) amBounds.top, (int) amBounds.right, (int) amBounds.bottom);
        this.pmLineView.layout((int) pmBounds.left, (int) pmBounds.top, (int) pmBounds.right, (int) pmBounds.bottom);
        this.pointView.layout((int) pointBounds.left, (int) pointBounds.top, (int) pointBounds.right, (int) pointBounds.bottom);
    }

    private void applyScaleDay() {
        // Foruteen and Thirdty step labels by 2 and 5 days; every other scale steps by 1.
        switch (this.scaleDay) {
            case Foruteen:
                this.daysPerSlot = 2;
                break;
            case Thirdty:
                this.daysPerSlot = 5;
                break;
            default:
                this.daysPerSlot = 1;
        }

    }

    /**
     * Number of inner steps per column for each scale; any other scale gives 0.
     */
    private int getInnerInterval() {
        int interval;
        switch (this.scaleDay) {
            case Seven:
                interval = 4;
                break;
            case Foruteen:
                interval = 8;
                break;
            case Thirdty:
                interval = 16;
                break;
            default:
                interval = 0;
        }

        return interval;
    }

    /**
     * Finds the highest glucose value among the loaded records, skipping MeasurementRecord items.
     * It returns a copy of the first label set, in list order, whose top label is at least 20
     * above that value. If none fits, or there are no glucose records, it returns a copy of the
     * first set.
     */
    private String[] getYAxisList() {
        boolean demoMode = Boolean.valueOf(PreferencesUtils.getPreference(this.getContext(), "DEMO_MODE", false).toString());
        List<Measurement> measurements = this.recordRepository.loadRecords(this.startCalendar.getTime(), this.endCalendar.getTime(), demoMode);
        List<String[]> labelSets = DemoTemplates.yAxisLabelSets;
        String[] labels = Arrays.copyOf(labelSets.get(0), labelSets.get(0).length);
        Measurement highest = null;
        double highestValue = 0.0;

        if (measurements != null && measurements.size() > 0) {
            for (int index = 0; index < measurements.size(); index++) {
                Measurement item = measurements.get(index);
                if (!(item instanceof MeasurementRecord)) {
                    if (highest == null) {
                        highest = measurements.get(index);
                        highestValue = ((GlucoseRecord) highest).getValue();
                    } else {
                        GlucoseRecord glucose = (GlucoseRecord) item;
                        double value = glucose.getValue();
                        glucose.getMeasureType();
                        if (highestValue < value) {
                            highest = item;
                            highestValue = value;
                        }
                    }
                }
            }
        }

        labelSets = DemoTemplates.yAxisLabelSets;
        if (highest != null) {
            // The first label set whose top leaves 20 above the highest value.
            for (String[] labelSet : labelSets) {
                // For example, a highest value of 285 rejects a set topped by 300 (285 > 280) and
                // accepts one topped by 350 (285 <= 330).
                if (highestValue <= (double) (Integer.valueOf(labelSet[0]) - 20)) {
                    // Copies keep the shared DemoTemplates arrays unchanged by callers of
                    // getYLabels.
                    return Arrays.copyOf(labelSet, labelSet.length);
                }
            }

            return labels;
        }

        return Arrays.copyOf(labelSets.get(0), labelSets.get(0).length);
    }

    private void clearPoints() {
        // Clears every list plotRecords fills, dates included, so stale points and dates never mix
        // with new ones.
        this.genPoints.clear();
        this.acPoints.clear();
        this.pcPoints.clear();
        this.amPoints.clear();
        this.pmPoints.clear();
        this.allPoints.clear();
        this.dates.clear();
        this.plottedRecords.clear();
    }

    /**
     * Drops the plotted points, for example before the records are read again after a sync.
     */
    public void resetData() {
        this.clearPoints();
    }

    /**
     * Reads the records and target ranges again and plots them at the current size.
     */
    public void reloadData() {
        this.loadData();
        this.refresh();
    }

    public void refresh() {
        // Re-runs the size pipeline with the current size; records are not reloaded, only scales,
        // positions, scroll target and child bounds.
        this.onSizeChanged(this.getWidth(), this.getHeight(), this.getWidth(), this.getHeight());
    }

    public void init() {
        this.genPoints = new ArrayList<>();
        this.acPoints = new ArrayList<>();
        this.pcPoints = new ArrayList<>();
        this.amPoints = new ArrayList<>();
        this.pmPoints = new ArrayList<>();
        this.allPoints = new ArrayList<>();
        this.dates = new ArrayList<>();
        this.plottedRecords = new ArrayList<>();
        this.scaleDay = ChartScale.Seven;
        this.tempCalendar = Calendar.getInstance();
        // endCalendar becomes tomorrow's midnight, and startCalendar 100 days before it.
        this.endCalendar = Calendar.getInstance();
        this.endCalendar.setTime(DateUtils.startOfToday());
        this.endCalendar.add(5, 1);
        this.startCalendar = Calendar.getInstance();
        this.startCalendar.setTime(this.endCalendar.getTime());
        this.startCalendar.add(5, -100);
        // daysPerSlot is set from the default Seven scale before anything uses it.
        this.applyScaleDay();
        this.loadData();
        if (this.isInEditMode()) {
            // Fixed editor labels, from 450 down to 0 in steps of 50.
            this.yLabels = new String[]{"450", "400", "350", "300", "250", "200", "150", "100", "50", "0"};
        } else {
            this.yLabels = this.getYAxisList();
        }

        // Parsed after yLabels exists; the first label must be numeric.
        this.yAxisTop = Float.parseFloat(this.yLabels[0]);
        this.initTextPaint();
        this.initGridPaint();
        this.initRangePaint();
        this.initGenPaint();
        this.initAcPaint();
        this.initPcPaint();
        this.initAmPaint();
        this.initPmPaint();
        this.initPointPaint();
        this.createChildViews();
    }

    public void updateLayoutWidth() {
        // Sets width to the full chart width from getSuggestedMinimumWidth plus padding, keeping
        // the current height.
        int width = this.getPaddingLeft() + this.getPaddingRight() + this.getSuggestedMinimumWidth();
        int height = this.getHeight();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        this.setLayoutParams(params);
    }

    public Map<Date, Float> getChartDateXAxisMap() {
        return this.dateValueMap;
    }

    public int getMinimizedDatePos() {
        // With pixelsPerDay 100, Seven (interval 4) and innerIntervalPixels 25, the offset is 3000
        // + 2 * 25 = 3050, measured back from the view width. The interval is halved with integer
        // division.
        int offset = (int) (this.pixelsPerDay * 30.0F + (float) (this.getInnerInterval() / 2) * this.innerIntervalPixels);
        return this.getWidth() - offset;
    }

    public List<TrendRecord> getRecords() {
        return this.records;
    }

    public ChartScale getScaleDay() {
        return this.scaleDay;
    }

    public float getScrollToX() {
        return this.scrollToX;
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        // One page is the screen width less 51 units converted by UiUtils.toPixels, or 403 in the
        // editor. The full width is a number of pages per scale. With a 1000 pixel page, Seven
        // gives 13000 pixels; at 1000/7 pixels per column that is 91 day columns.
        int width;
        if (this.isInEditMode()) {
            width = 403;
        } else {
            Map screenSize = UiUtils.getScreenSize(this.getContext());
            int margin = Math.round(UiUtils.toPixels(this.getContext(), 51.0F, 1));
            width = (Integer) screenSize.get("SCREEN_WIDTH") - margin;
        }

        // Stored as a side effect; onSizeChanged derives dayWidth from it.
        this.pageWidth = width;
        switch (this.scaleDay) {
            case Seven:
                if (this.isInEditMode()) {
                    width = this.pageWidth * 4;
                } else {
                    width = this.pageWidth * 13;
                }
                break;
            case Foruteen:
                if (this.isInEditMode()) {
                    width = this.pageWidth * 2;
                } else {
                    width = this.pageWidth * 6;
                }
                break;
            case Thirdty:
                if (this.isInEditMode()) {
                    width = this.pageWidth;
                } else {
                    width = this.pageWidth * 3;
                }
                break;
            default:
                // Any other scale gives a minimum width of 0.
                width = 0;
        }

        return width;
    }

    public int getWidthInOnePage() {
        return this.pageWidth;
    }

    public String[] getYLabels() {
        return this.yLabels;
    }

    /**
     * Nothing is painted here; the child views draw everything.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Children are positioned by layoutChildren during onSizeChanged, so nothing happens here.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is at least the full chart width even if the spec offers less. Height follows the
        // spec, raised to minHeight when that is set and larger.
        int width = Math.max(this.getPaddingLeft() + this.getPaddingRight() + this.getSuggestedMinimumWidth(), MeasureSpec.getSize(widthMeasureSpec));
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (this.minHeight > 0 && height < this.minHeight) {
            height = this.minHeight;
        }

        this.setMeasuredDimension(width, height);
    }

    /**
     * Recomputes the whole chart geometry. The order matters: scales come before the date map and
     * point plotting, and plotting must come before the scroll target (which needs dates) and
     * child layout (which needs point lists).
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        Log.e("0911", "onSizeChanged");
        float horizontalPadding = (float) (this.getPaddingLeft() + this.getPaddingRight());
        float verticalPadding = (float) (this.getPaddingTop() + this.getPaddingBottom());
        float contentWidth = (float) width - horizontalPadding;
        float contentHeight = (float) height - verticalPadding;
        float textHeight = UiUtils.getTextHeight(this.textPaint);
        // Half a text height below the top padding, so the top label is not clipped.
        this.axisTopY = (float) this.getTop() + this.topPadding + textHeight * 0.5F;
        // Leaves the bottom padding plus one and a half text heights for the x labels.
        this.baseY = (float) this.getBottom() - this.bottomPadding - textHeight - textHeight * 0.5F;
        // n labels have n - 1 gaps between them.
        this.yLabelSpacing = (this.baseY - this.axisTopY) / ((float) this.yLabels.length - 1.0F);
        // With the axis from y 40 to 540 and yAxisTop 400, each unit is 500 / 400 = 1.25 pixels.
        this.pixelsPerValue = Math.abs(this.axisTopY - this.baseY) / this.yAxisTop;
        this.dayWidth = this.pageWidth / 7.0F;
        // Half a column in from each edge, so centred labels fit in the first and last columns.
        this.leftX = (float) this.getLeft() + this.dayWidth * 0.5F;
        this.rightX = (float) this.getRight() - this.dayWidth * 0.5F;
        this.xLabelY = (float) this.getBottom() - this.bottomOffset;
        this.computeScales();
        this.computeDateAxisMap();
        this.plotRecords();
        Log.e("0911", "setMeasureData");
        this.updateScrollPosition();
        this.layoutChildren(contentWidth, contentHeight);
    }

    public void setCenterDate(Date date) {
        // Used at the next onSizeChanged or refresh, and only if it matches a day-start key
        // exactly.
        this.centerDate = date;
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public void setScaleDay(ChartScale scale) {
        // Only daysPerSlot changes now; width, scales and positions follow at the next measure and
        // size change.
        this.scaleDay = scale;
        this.applyScaleDay();
    }


    /**
     * Draws the alternating background bands between y-label rows and the date labels along the
     * bottom, in the parent's coordinates.
     */
    private class AxisView extends View {
        public AxisView(Context context) {
            super(context);
        }

        /**
         * Fills every other gap between label rows, starting with the gap below the top label;
         * with 10 labels the bands lie under labels 0, 2, 4, 6 and 8.
         */
        private void drawBands(Canvas canvas) {
            Paint paint = new Paint(1);
            paint.setStyle(Style.FILL_AND_STROKE);
            paint.setColor(-3355444);
            int count = yLabels.length;

            for (int index = 0; index < count; ++index) {
                if (index % 2 == 0) {
                    float bandTop = axisTopY + (float) index * yLabelSpacing;
                    // The last label has no gap below it, so no band starts there.
                    if (index < yLabels.length - 1) {
                        float bandBottom = axisTopY + (float) (index + 1) * yLabelSpacing;
                        canvas.drawRect((float) getLeft(), bandTop, (float) getRight(), bandBottom, paint);
                    }
                }
            }

        }

        /**
         * Writes one date per column from rightX leftwards, going back daysPerSlot days each time.
         * As in computeDateAxisMap, one label past leftX is also drawn.
         */
        private void drawXLabels(Canvas canvas) {
            float x = rightX;
            // The shared calendar is reset to endCalendar on every draw, so repeated draws start
            // from the same date.
            tempCalendar.setTime(endCalendar.getTime());
            int index = 0;
            while (x >= leftX) {
                x = rightX - index * dayWidth;
                // The editor shows a placeholder instead of formatting dates.
                String label = !isInEditMode() ? DateUtils.formatShortDate(this.getContext(), tempCalendar.getTime()) : "01/01";
                canvas.drawText(label, x, xLabelY, textPaint);
                tempCalendar.add(5, -daysPerSlot);
                index++;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            this.drawBands(canvas);
            this.drawXLabels(canvas);
        }
    }

    /**
     * Marks the top and bottom of the target band with dotted lines across its own width.
     */
    private class GridView extends View {
        public GridView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The view spans the target band, so its top and bottom edges are the high and low
            // targets.
            int screenWidth = canvas.getWidth();
            canvas.getHeight();
            try {
                Paint mPaint = new Paint();
                mPaint.setColor(Color.GRAY);
                mPaint.setStyle(Style.STROKE);
                mPaint.setStrokeWidth(4);
                //需要绘制的虚线是一个圆 也可以尝试其它形状
                Path shapePath = new Path();
                // The dot is centred 2 pixels below the line, so it sits inside the view's top
                // edge; the bottom stamp below is shifted up for the same reason.
                shapePath.addCircle(0, 2, 2, Direction.CCW);
                // Each dot is repeated every 15 pixels along the path, starting with no phase
                // offset.
                mPaint.setPathEffect(new PathDashPathEffect(shapePath, 15, 0,
                        PathDashPathEffect.Style.ROTATE));
                for (int i = 0; i < 4; i++) {
                    Path mPath = new Path();
                    // Quarters use integer division; a 1003 pixel width gives 250-pixel quarters
                    // ending at 1000.
                    mPath.moveTo((screenWidth / 4 * i), 0);
                    mPath.lineTo(screenWidth / 4 * (i + 1), 0);
                    canvas.drawPath(mPath, mPaint);

                }

                Path shapePath2 = new Path();
                shapePath2.addCircle(-2, -2, 2, Direction.CCW);
                mPaint.setPathEffect(new PathDashPathEffect(shapePath2, 15, 0,
                        PathDashPathEffect.Style.ROTATE));
                for (int i = 0; i < 4; i++) {
                    Path mPath = new Path();
                    mPath.moveTo(screenWidth / 4 * i, (canvas.getHeight()));
                    mPath.lineTo(screenWidth / 4 * (i + 1), (canvas.getHeight()));
                    canvas.drawPath(mPath, mPaint);
                }
            } catch (Exception ignored)
            {
            }
        }

    }

    /**
     * Draws a circle for every plotted record at its stored position, coloured by its measure slot.
     */
    private class PointView extends View {
        public PointView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int offsetX = this.getLeft();
            int offsetY = this.getTop();
            Iterator<TrendRecord> iterator = TrendChartView.this.plottedRecords.iterator();

            while (iterator.hasNext()) {
                TrendRecord record = iterator.next();
                int type = record.getEntity() != null ? record.getEntity().getMeasureSlot() : -1;
                // The slots match the grouping in plotRecords; an unknown slot keeps the
                // colour of the previous record.
                switch (type) {
                    case 0:
                        TrendChartView.this.pointPaint.setColor(genColor);
                        break;
                    case 2:
                    case 4:
                    case 6:
                        TrendChartView.this.pointPaint.setColor(acColor);
                        break;
                    case 3:
                    case 5:
                    case 7:
                        TrendChartView.this.pointPaint.setColor(pcColor);
                        break;
                    case 8:
                        TrendChartView.this.pointPaint.setColor(amColor);
                        break;
                    case 9:
                        TrendChartView.this.pointPaint.setColor(pmColor);
                        break;
                    default:
                        break;
                }
                //pointRadius 圆点的半径
                canvas.drawCircle(record.getX() - (float) offsetX, record.getY() - (float) offsetY, pointRadius, TrendChartView.this.pointPaint);
            }

        }
    }


    /**
     * Draws one series chosen by lineType, with its connecting segments laid out by
     * drawSeriesLine.
     */
    private class SeriesLineView extends View {
        private MealTiming lineType;

        public SeriesLineView(Context context, MealTiming type) {
            super(context);
            lineType = type;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int offsetX = this.getLeft();
            int offsetY = this.getTop();
            List<PointF> points;
            if (lineType == MealTiming.GEN) {
                points = genPoints;
            } else if (lineType == MealTiming.AC) {
                points = acPoints;
            } else if (lineType == MealTiming.PC) {
                points = pcPoints;
            } else if (lineType == MealTiming.AM) {
                points = amPoints;
            } else {
                // A timing without its own point list draws nothing.
                if (lineType != MealTiming.PM) {
                    return;
                }

                points = pmPoints;
            }

            // Passes its own left and top so the parent-frame points are shifted into this view.
            drawSeriesLine(canvas, offsetX, offsetY, points, lineType);
        }

    }
}
