/*
 * Draws a wide blood-glucose trend chart as a ViewGroup of stacked child views: a grid with date
 * labels, a target-range band, one polyline per meal-timing category, the sample dots, a touch
 * cursor with a highlighted point, and, in diary mode, insulin bars. Records for the window from
 * startCalendar to endCalendar are loaded from BloodStatsService, keeping only BG measurements.
 * onSizeChanged derives every pixel scale from the view size and the Y labels. It then turns each
 * record into a point by its minute distance from endCalendar and lays out the children around the
 * resulting point lists. The children draw straight from the outer class's shared lists, so those
 * lists must be rebuilt before a child is invalidated. A 200 ms DelayThread posts to DelayHandler,
 * which calls the registered DelayThreadListener.
 */
package com.cyrobex.tdlink.hm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.cyrobex.tdlink.hm.R;

import app.content.update.StyleableIds;
import app.demo.BloodStatsService;
import app.demo.DemoDataManager;
import app.demo.RecordRepository;
import app.entity.RecordEntity;
import app.measure.MeasureType;
import app.medical.ChartScale;
import app.medical.DefaultThresholds;
import app.medical.DemoTemplates;
import app.medical.DiaryType;
import app.medical.MealTiming;
import app.model.DiaryEntry;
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
 * Children are positioned only in layoutChildren, which runs from onSizeChanged; onLayout is
 * empty, so a layout pass alone never moves them.
 */
public class TrendChartView2 extends ViewGroup {

	private DbHelper dbHelper;
	private SQLiteDatabase db;
	private RecordRepository settingDao;
	private DemoDataManager noteDao;
	private BloodStatsService recordDao;

	private int labelColor;
	private float labelTextSize;
	private int gridColor;
	private float gridStrokeWidth;
	private float subGridStrokeWidth;
	private int gridAlpha;
	private int acColor;
	private int pcColor;
	private int amColor;
	private int pmColor;
	private float acStrokeWidth;
	private float pcStrokeWidth;
	private float amStrokeWidth;
	private float pmStrokeWidth;
	private float trendPointRadius;
	private int highlightColor;
	private int backgroundColor;
	private float topOffset;
	private float bottomPadding;
	private float bottomMargin;
	/**
	 * Read once from the style attributes before initChart. It chooses the 100-day window or the
	 * single-day window, the X scale, and whether the diary bar view exists.
	 */
	private boolean diaryMode;
	private int edgePadding;

	/**
	 * Labels ordered from highest to lowest: element 0 becomes yMaxValue, and the array length
	 * sets gridLineSpacing.
	 */
	private String[] yLabels;
	private String[] diaryYLabels;
	/**
	 * Pixel Y of the top grid line; bottomY below is the pixel Y of value zero. Both are in parent
	 * coordinates.
	 */
	private float chartTopY;
	private float bottomY;
	private float gridLineSpacing;
	private float labelY;
	private float leftX;
	private float rightX;
	/**
	 * Normal mode: one seventh of pageWidth, one label column. Diary mode: one eighth of the plot
	 * width, so eight three-hour columns span a day.
	 */
	private float dayWidth;
	private float diaryIntervalWidth;
	private float normalIntervalWidth;
	private float pixelsPerYUnit;
	/**
	 * Set only in diary mode, while pixelsPerDay is set only in normal mode; pixelsPerMinute is
	 * derived from whichever one applies.
	 */
	private float pixelsPerHour;
	private float pixelsPerDay;
	private float pixelsPerMinute;
	private float diaryPixelsPerYUnit;
	/**
	 * Scroll target computed by updateScrollToX in normal mode; the chart itself never scrolls to
	 * it.
	 */
	private float scrollToX;

	private Paint horizontalLinePaint;
	private Paint subGridPaint;
	private Paint labelPaint;
	private Paint highlightPaint;
	private Paint acPaint;
	private Paint pcPaint;
	private Paint amPaint;
	private Paint pmPaint;
	private Paint verticalLinePaint;
	private Paint diaryPaint;

	private AxisGridView axisGridView;
	public TrendLineView acLineView;
	private TrendLineView pcLineView;
	private TrendLineView amLineView;
	private TrendLineView pmLineView;
	private TrendPointView trendPointView;
	private ViewLineView viewLineView;
	private DiaryInsulinView diaryView;
	private BackgroundView backgroundView;

	private List<DiaryEntry> diaries;
	/**
	 * Records for the current window in query order; updateRecordPoints walks them in this order,
	 * so the point lists follow the same order.
	 */
	private List<TrendRecord> records;
	private int pageWidth;
	private float yMaxValue;
	private float diaryYMaxValue;
	/**
	 * Point lists in parent coordinates, rebuilt by updateRecordPoints. allPoints and recordDates
	 * each gain exactly one entry per visible record, together.
	 */
	private List<PointF> untaggedPoints;
	private List<PointF> acPoints;
	private List<PointF> pcPoints;
	private List<PointF> amPoints;
	private List<PointF> pmPoints;
	private List<PointF> diaryPoints;
	private List<PointF> allPoints;
	private List<Integer> pointSampleTimes = new ArrayList<>();
	private List<Date> recordDates;
	/**
	 * Maps each day boundary counted back from endCalendar to its X. Lookups must use those exact
	 * midnight-aligned Dates. The map stays null until the first onSizeChanged in normal mode.
	 */
	private Map<Date, Float> chartDateXAxisMap;
	private Map<Long, List<TrendRecord>> filterRecords;
	private ChartScale scale;
	private Calendar labelCalendar;
	/**
	 * Index into allPoints, or -1 for no highlighted point.
	 */
	public int selectedPointIndex;
	public int selectedDiaryIndex;
	/**
	 * Days advanced per label column: 1, 2 or 4 by scale. diaryStep is the hours per column in
	 * diary mode.
	 */
	private int dayStep;
	private int diaryStep;
	private Date centerDate;
	/**
	 * Largest low and largest high target across the categories; together they bound the shaded
	 * band.
	 */
	private int maxTargetLow;
	private int maxTargetHigh;
	private Calendar startCalendar;
	private Calendar endCalendar;
	/**
	 * Pixel X of the cursor line; 0 means no cursor is drawn.
	 */
	private float touchX;
	private ViewLineState viewLineState;
	private DelayThreadListener delayListener;
	private DelayThread delayThread;
	private DelayHandler delayHandler;
	private TrendChartBottomXAixsView bottomAxisView;
	private DiaryXAixsView diaryXAxisView;
	private DiaryYAxisView diaryYAxisView;
	private YAxisLabelView yAxisView;

	/**
	 * readStyleAttributes must run first, because initChart reads diaryMode and the colors and
	 * widths it fills in.
	 */
	public TrendChartView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		readStyleAttributes(context, attrs);
		initChart();
	}

	/**
	 * Draws every entry of allPoints as a dot. It is laid out at the computeBounds rectangle, so
	 * it subtracts its own left and top from the parent-space coordinates.
	 */
	private class TrendPointView extends View {

		public TrendPointView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			Paint point = null;
			int glOffsetX = getLeft();
			int glOffsetY = getTop();
			int index = 0;

			for (PointF pt : TrendChartView2.this.allPoints) {
				// A fresh copy of acPaint per dot keeps the recoloring below off the shared paint.
				// Codes not listed, and every dot in diary mode, keep the AC color.
				point = new Paint(acPaint);
				if (!diaryMode) {
					// Finds the dot's sample-time code by its position in allPoints, which
					// pointSampleTimes follows entry for entry.
					index = TrendChartView2.this.allPoints.indexOf(pt);
					int sampleTime = TrendChartView2.this.pointSampleTimes.get(index);
					switch (sampleTime) {
						case 2:
						case 4:
						case 6:
							point.setColor(acPaint.getColor());
							break;
						case 3:
						case 5:
						case 7:
							point.setColor(pcPaint.getColor());
							break;
						case 8:
							point.setColor(amPaint.getColor());
							break;
						case 9:
							point.setColor(pmPaint.getColor());
							break;
					}
				}

				canvas.drawCircle(pt.x - glOffsetX, pt.y - glOffsetY, (float) trendPointRadius, point);
			}
		}
	}

	/**
	 * One instance per MealTiming. In normal mode each draws its own category's list; in diary
	 * mode every instance draws allPoints with acPaint.
	 */
	private class TrendLineView extends View {
		private MealTiming lineType;

		public TrendLineView(Context context, MealTiming mealSampleTime) {
			super(context);
			this.lineType = mealSampleTime;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			List<PointF> activePoints = null;
			// Stays null in diary mode; drawTrendLine reads it only when diaryMode is false.
			MealTiming lineType = null;

			if (!diaryMode) {
				lineType = this.lineType;
				switch (this.lineType) {
					case AC:
						activePoints = acPoints;
						break;
					case PC:
						activePoints = pcPoints;
						break;
					case AM:
						activePoints = amPoints;
						break;
					case PM:
						activePoints = pmPoints;
						break;
					default:
						return;
				}
			} else {
				activePoints = allPoints;
			}

			int offsetX = getLeft();
			int offsetY = getTop();
			drawTrendLine(canvas, offsetX, offsetY, activePoints, lineType);
		}
	}

	/**
	 * Joins consecutive points in list order, so n points give n−1 segments and fewer than two
	 * draw nothing. The lists are in record order, not sorted by x.
	 */
	private void drawTrendLine(Canvas canvas, int offsetX, int offsetY, List<PointF> points, MealTiming mealSampleTime) {
		Paint paint;
		int i;
		float startX, startY, endX, endY;
		int num = points.size();
		for (i = 0; i < num; i++) {
			PointF point = points.get(i);
			if (num >= 2 && i <= num - 2) {
				startX = point.x - offsetX;
				startY = point.y - offsetY;
				point = points.get(i + 1);
				endX = point.x - offsetX;
				endY = point.y - offsetY;
				if (!diaryMode) {
					switch (mealSampleTime) {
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
							// A timing outside the four known ones skips the segment without
							// drawing.
							continue;
					}
				} else {
					paint = acPaint;
				}

				canvas.drawLine(startX, startY, endX, endY, paint);
			}
		}
	}

	/**
	 * Builds day groups for getFilterRecords. Starting at record i, it collects following records
	 * while DateUtils.daysBetweenInclusive against record i returns 1. At the first record that
	 * differs it stores the run under the local-midnight millis of that differing record, and the
	 * outer loop restarts from there.
	 */
	private Map<Long, List<TrendRecord>> groupByDay(List<TrendRecord> demoDatas) {
		Map<Long, List<TrendRecord>> groupRecords = new HashMap<>();
		if (demoDatas != null && demoDatas.size() > 0) {
			for (int i = 0; i < demoDatas.size(); i++) {
				List<TrendRecord> listDemoDatas = new ArrayList<>();
				Date measureTime = demoDatas.get(i).getGlucoseRecord().getDate();
				TrendRecord tempData = demoDatas.get(i);
				listDemoDatas.add(tempData);
				for (int index = i + 1; index < demoDatas.size(); index++) {
					Date before = demoDatas.get(index).getGlucoseRecord().getDate();
					tempData = demoDatas.get(index);
					if (DateUtils.daysBetweenInclusive(measureTime, before) == 1L) {
						listDemoDatas.add(tempData);
					} else {
						Calendar cal = Calendar.getInstance();
						cal.setTime(before);
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						groupRecords.put(cal.getTimeInMillis(), listDemoDatas);
						// continue the outer loop at the record that started a new group
						i = index - 1;
						break;
					}
				}
			}
		}

		return groupRecords;
	}

	/**
	 * diaryPoints is not cleared here; updateDiaryPoints clears its own list.
	 */
	private void clearPoints() {
		untaggedPoints.clear();
		acPoints.clear();
		pcPoints.clear();
		amPoints.clear();
		pmPoints.clear();
		allPoints.clear();
		pointSampleTimes.clear();
		recordDates.clear();
	}

	/**
	 * The DelayHandler is created on the calling thread, so it binds to that thread's Looper. It
	 * copies delayListener, so setOnDelayThreadListener must be called before this.
	 */
	public void startDelayThread() {
		this.delayThread = new DelayThread();
		this.delayThread.cancelled = false;
		this.delayThread.start();
		this.delayHandler = new DelayHandler(this.delayListener);
	}

	/**
	 * Converts the window's measurements into TrendRecords pairing each glucose reading with its
	 * RecordEntity.
	 */
	private List<TrendRecord> loadRecords(boolean demoMode) {

		Calendar endDate = Calendar.getInstance();
		// Works on a copy so endCalendar itself is not moved. In normal mode the query ends one
		// day earlier: with endCalendar at the start of tomorrow, the query ends at the start of
		// today.
		endDate.setTimeInMillis(endCalendar.getTimeInMillis());
		if (!diaryMode) {
			endDate.add(Calendar.DAY_OF_MONTH, -1);
		}

		List<Measurement> stats = recordDao.loadRecords(startCalendar.getTime(), endDate.getTime(), demoMode);
		List<TrendRecord> trendRecords = new ArrayList<>();
		for (Measurement stat : stats) {
			// Every measurement is taken to be either a GlucoseRecord or a MeasurementRecord; only
			// BG readings are kept.
			MeasureType measureType = stat instanceof GlucoseRecord ? ((GlucoseRecord) stat).getMeasureType()
					: ((MeasurementRecord) stat).getMeasureType();

			if (measureType != MeasureType.BG) {
				continue;
			}

			// A second lookup per reading fetches the RecordEntity whose sample-time code later
			// picks the line category.
			RecordEntity record = recordDao.getRecordById(stat.getId(), demoMode);
			TrendRecord trendRecord = new TrendRecord();
			trendRecord.setGlucoseRecord((GlucoseRecord) stat);
			trendRecord.setRecordEntity(record);
			trendRecords.add(trendRecord);
		}

		return trendRecords;
	}

	// Horizontal shift that keeps a point from overlapping the points already placed near x.
	private int getOverlapOffset(float x, boolean isNormalTrendLine) {
		// The radius is one eighth of a day in normal mode and one third of an hour in diary mode.
		// Example: pixelsPerDay 80 gives 10, so a point within 10 px of one placed point shifts
		// 10, and within 10 px of two points shifts 20.
		float radius = pixelsPerDay / 8;
		if (diaryMode) {
			radius = pixelsPerHour / 3;
		}

		// The pixel scales are zero before the first onSizeChanged, so no shift is applied then.
		if (radius == 0) {
			return 0;
		}

		int offset = 0;
		if (!isNormalTrendLine) {
			if (diaryMode) {
				for (int i = 0; i < allPoints.size(); i++) {
					if (Math.abs(allPoints.get(i).x - x) <= radius) {
						// offset is an int, so each compound addition truncates the sum. x
						// advances too, so later comparisons use the already shifted position.
						// Points placed earlier never move.
						offset += radius;
						x += radius;
					}
				}

				for (int i = 0; i < diaryPoints.size(); i++) {
					if (Math.abs(diaryPoints.get(i).x - x) <= radius) {
						offset += radius;
						x += radius;
					}
				}
			}
		} else {
			for (int i = 0; i < allPoints.size(); i++) {
				if (Math.abs(allPoints.get(i).x - x) <= radius) {
					offset += radius;
					x += radius;
				}
			}
		}

		return offset;
	}

	/**
	 * Returns the layout rectangle for a child that draws the given points. The tight bounding box
	 * is padded by 10 px, but each axis whose span is smaller than the view widens to the full
	 * size. Example: x from 100 to 300 in width 1000 gives left 0 and right 1000. An empty list
	 * gets the full rectangle.
	 */
	private RectF computeBounds(List<PointF> points, float width, float height) {
		float top = 0;
		float bottom = 0;
		float left = 0;
		float right = 0;
		// Sorting a copy leaves the caller's list in record order, which drawTrendLine depends on.
		List<PointF> ptXs = new ArrayList<>(points);
		if (ptXs.size() > 0) {
			Collections.sort(ptXs, new Comparator<PointF>() {
				@Override
				public int compare(PointF lhs, PointF rhs) {
					return Float.compare(lhs.x, rhs.x);
				}
			});

			float minX = ptXs.get(0).x;
			float maxX = ptXs.get(ptXs.size() - 1).x;
			Collections.sort(ptXs, new Comparator<PointF>() {
				@Override
				public int compare(PointF lhs, PointF rhs) {
					return Float.compare(lhs.y, rhs.y);
				}
			});

			float minY = ptXs.get(0).y;
			float maxY = ptXs.get(ptXs.size() - 1).y;
			float gap = maxY - minY;
			left = minX - 10;
			right = maxX + 10;
			top = minY - 10;
			bottom = maxY + 10;
			if (maxX - minX < width) {
				left = 0;
				right = width;
			}

			if (gap < height) {
				top = 0;
				bottom = height;
			}
		} else {
			right = width;
			bottom = height;
		}

		return new RectF(left, top, right, bottom);
	}

	private void initChart() {
	    // Data sources must exist before reloadFilteredRecords and getYAxisList query them.
	    initDataSources();
		selectedPointIndex = -1;
		diaries = new ArrayList<>();
		untaggedPoints = new ArrayList<>();
		acPoints = new ArrayList<>();
		pcPoints = new ArrayList<>();
		amPoints = new ArrayList<>();
		pmPoints = new ArrayList<>();
		allPoints = new ArrayList<>();
		recordDates = new ArrayList<>();
		diaryPoints = new ArrayList<>();
		scale = ChartScale.Seven;
		labelCalendar = Calendar.getInstance();
		// Normal mode: a 100-day window ending at the start of tomorrow. Diary mode: the current
		// day from its start to its end.
		if (!diaryMode) {
			endCalendar = Calendar.getInstance();
			endCalendar.setTime(DateUtils.startOfToday());
			endCalendar.add(Calendar.DAY_OF_MONTH, 1);

			startCalendar = Calendar.getInstance();
			startCalendar.setTime(endCalendar.getTime());
			startCalendar.add(Calendar.DAY_OF_MONTH, -100);

			updateDayStep();
		} else {
			endCalendar = Calendar.getInstance();
			endCalendar.setTime(DateUtils.endOfDay(endCalendar.getTime()));
			startCalendar = Calendar.getInstance();
			startCalendar.setTime(DateUtils.startOfDay(startCalendar.getTime()));
			setDiaryStep();
		}

		reloadFilteredRecords();
		// In the layout editor a fixed label set replaces the data-driven one.
		if (isInEditMode()) {
			String[] temp = { "600", "533", "466", "400", "333", "266", "200", "133", "66", "0" };
			yLabels = temp;
		} else {
			yLabels = getYAxisList();
		}

		if (diaryMode) {
			// Diary dose labels are ascending, unlike yLabels, so the last element, 45, is the
			// dose maximum.
			String[] temp = { "0", "5", "10", "15", "20", "25", "30", "35", "40", "45" };
			diaryYLabels = temp;
			diaryYMaxValue = Float.parseFloat(temp[temp.length - 1]);
		}

		resetState();
		// The top label becomes the value ceiling; readings above it are clipped to the top line.
		yMaxValue = Float.parseFloat(yLabels[0]);
		initLabelPaint();
		initGridPaint();
		initSubGridPaint();
		initLinePaints();
		initAmPmPaints();
		initHighlightPaint();
		initVerticalLinePaint();
		initDiaryPaint();
		addChildViews();
	}

	private void initLinePaints() {
		// Flag 1 is Paint.ANTI_ALIAS_FLAG. The fallback widths apply only when the attribute
		// resolves to zero or less, because the attribute default is 2.
		acPaint = new Paint(1);
		acPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		acPaint.setColor(acColor);
		if (acStrokeWidth > 0) {
			acPaint.setStrokeWidth(acStrokeWidth);
		} else {
			acPaint.setStrokeWidth(UiUtils.toPixels(getContext(), 2.5f, 1));
		}

		pcPaint = new Paint(1);
		pcPaint.setStyle(Style.FILL_AND_STROKE);
		pcPaint.setColor(pcColor);
		if (pcStrokeWidth > 0) {
			pcPaint.setStrokeWidth(pcStrokeWidth);
		} else {
			pcPaint.setStrokeWidth(UiUtils.toPixels(getContext(), 2.5f, 1));
		}
	}

	private void readStyleAttributes(Context context, AttributeSet attrs) {
		// Reads each attribute by its index in StyleableIds.TrendChartView with a fallback
		// default; recycle sits in finally so the TypedArray is returned even if a read throws.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.TrendChartView, 0, 0);
		try {
			labelColor = a.getColor(12, Color.BLACK);
			labelTextSize = a.getDimension(14, 10f);
			gridColor = a.getColor(9, Color.BLACK);
			gridStrokeWidth = a.getDimension(10, 2f);
			subGridStrokeWidth = a.getDimension(8, 2f);
			gridAlpha = a.getInt(7, 100);
			acColor = a.getColor(0, Color.BLACK);
			acStrokeWidth = a.getDimension(1, 2f);
			pcColor = a.getColor(17, Color.BLACK);
			pcStrokeWidth = a.getDimension(18, 2f);
			amColor = a.getColor(2, Color.BLACK);
			amStrokeWidth = a.getDimension(3, 2f);
			pmColor = a.getColor(19, Color.BLACK);
			pmStrokeWidth = a.getDimension(20, 2f);
			trendPointRadius = a.getDimension(29, 2f);
			highlightColor = a.getColor(28, Color.BLACK);
			backgroundColor = a.getColor(23, Color.BLACK);
			topOffset = a.getDimension(26, 10f);
			bottomPadding = a.getDimension(4, 10f);
			bottomMargin = a.getDimension(30, 4f);
			diaryMode = a.getBoolean(5, false);
			edgePadding = a.getInteger(27, 25);
		} finally {
			a.recycle();
		}
	}

	private void initDiaryPaint() {
		diaryPaint = new Paint(1);
		diaryPaint.setStyle(Style.FILL_AND_STROKE);
		diaryPaint.setColor(getResources().getColor(R.color.diary_rect));
		// The insulin bars are drawn as rectangles whose width is taken from this stroke width.
		diaryPaint.setStrokeWidth(gridStrokeWidth * 4);
	}

	private void initSubGridPaint() {
		subGridPaint = new Paint(1);
		subGridPaint.setStyle(Style.FILL_AND_STROKE);
		subGridPaint.setColor(gridColor);
		// The alpha is set after the color because setColor also replaces the alpha.
		subGridPaint.setAlpha(gridAlpha);
		if (subGridStrokeWidth > 0) {
			subGridPaint.setStrokeWidth(subGridStrokeWidth);
		} else {
			subGridPaint.setStrokeWidth(UiUtils.toPixels(getContext(), 0.2f, 1));
		}
	}

	private void initGridPaint() {
		horizontalLinePaint = new Paint(1);
		horizontalLinePaint.setStyle(Style.FILL_AND_STROKE);
		horizontalLinePaint.setColor(gridColor);
		if (gridStrokeWidth > 0) {
			horizontalLinePaint.setStrokeWidth(gridStrokeWidth);
		} else {
			horizontalLinePaint.setStrokeWidth(UiUtils.toPixels(getContext(), 0.5f, 1));
		}
	}

	private void initHighlightPaint() {
		highlightPaint = new Paint(1);
		highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		highlightPaint.setColor(highlightColor);
	}

	private void initAmPmPaints() {
		amPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		amPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		amPaint.setColor(amColor);
		if (amStrokeWidth > 0) {
			amPaint.setStrokeWidth(amStrokeWidth);
		} else {
			amPaint.setStrokeWidth(UiUtils.toPixels(getContext(), 2.5f, 1));
		}

		pmPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pmPaint.setStyle(Style.FILL_AND_STROKE);
		pmPaint.setColor(pmColor);
		if (pmStrokeWidth > 0) {
			pmPaint.setStrokeWidth(pmStrokeWidth);
		} else {
			pmPaint.setStrokeWidth(UiUtils.toPixels(getContext(), 2.5f, 1));
		}
	}

	/**
	 * The order of addView is the drawing order: grid at the bottom, then the band, the lines, the
	 * dots, the cursor and, in diary mode, the bars on top. diaryView exists only in diary mode,
	 * so code touching it must check diaryMode.
	 */
	private void addChildViews() {
		axisGridView = new AxisGridView(getContext());
		addView(axisGridView);
		backgroundView = new BackgroundView(getContext());
		addView(backgroundView);
		acLineView = new TrendLineView(getContext(), MealTiming.AC);
		acLineView.setId(R.id.trend_line_view_ac);
		addView(acLineView);
		pcLineView = new TrendLineView(getContext(), MealTiming.PC);
		pcLineView.setId(R.id.trend_line_view_pc);
		addView(pcLineView);
		amLineView = new TrendLineView(getContext(), MealTiming.AM);
		amLineView.setId(R.id.trend_line_view_am);
		addView(amLineView);
		pmLineView = new TrendLineView(getContext(), MealTiming.PM);
		pmLineView.setId(R.id.trend_line_view_pm);
		addView(pmLineView);
		trendPointView = new TrendPointView(getContext());
		trendPointView.setId(R.id.trend_point_view);
		addView(trendPointView);
		viewLineView = new ViewLineView(getContext());
		viewLineView.setId(R.id.view_line_view);
		addView(viewLineView);

		if (diaryMode) {
			diaryView = new DiaryInsulinView(getContext());
			diaryView.setId(R.id.diary_view);
			addView(diaryView);
		}
	}

	private void initVerticalLinePaint() {
		verticalLinePaint = new Paint(1);
		verticalLinePaint.setStyle(Style.FILL_AND_STROKE);
		verticalLinePaint.setColor(getResources().getColor(R.color.trend_chart_vertical_line));
		verticalLinePaint.setStrokeWidth(gridStrokeWidth);
	}

	private void initLabelPaint() {
		labelPaint = new Paint(1);
		labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		labelPaint.setColor(labelColor);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		if (labelTextSize > 0) {
			labelPaint.setTextSize(labelTextSize);
		} else {
			labelPaint.setTextSize(UiUtils.toPixels(getContext(), 10f, 2));
		}
	}

	/**
	 * Only the X against this view's left and right in parent coordinates decides visibility; y is
	 * ignored.
	 */
	private boolean isXVisible(float x, float y) {
		boolean visible;
		boolean xVisible = false;
		if (x >= getLeft() && x <= getRight()) {
			xVisible = true;
		}

		visible = xVisible;
		return visible;
	}

	/**
	 * Sub-interval count per column: Seven 4, Foruteen 8, Thirdty 16, diary mode 3.
	 */
	private int getInnerInterval() {
		int inter;
		if (diaryMode) {
			return 3;
		} else {
			inter = 0;
			switch (scale) {
				case Seven:
					inter = 4;
					break;
				case Foruteen:
					inter = 8;
					break;
				case Thirdty:
					inter = 16;
					break;
			}

			return inter;
		}
	}

	/**
	 * Picks a Y-label set from DemoTemplates.yAxisRanges, which lists its top label first. The
	 * highest glucose value over all stored records (null dates, no window) selects the first
	 * template whose top label minus 20 is at least that value. Example: max 250 with tops 200 and
	 * 300 skips 200 (180 < 250) and takes 300 (280 ≥ 250). With no readings, or no template that
	 * fits, the first template is used.
	 */
	private String[] getYAxisList() {
		String[] numset;
		boolean demoMode = Boolean.valueOf(PreferencesUtils.getPreference(getContext(), "DEMO_MODE", false).toString());
		List<Measurement> demoDatas = recordDao.loadRecords(null, null, demoMode);
		// Copies are returned so callers cannot change the shared templates.
		numset = Arrays.copyOf(DemoTemplates.yAxisRanges.get(0), DemoTemplates.yAxisRanges.get(0).length);
		if (demoDatas != null && demoDatas.size() > 0) {
			GlucoseRecord temp = null;
			for (int i = 0; i < demoDatas.size(); i++) {
				Measurement enail = demoDatas.get(i);
				if (enail instanceof MeasurementRecord) {
					continue;
				}

				if (temp == null) {
					temp = (GlucoseRecord) demoDatas.get(i);
				} else {
					double tempRate = ((GlucoseRecord) enail).getValue();
					double rate = temp.getValue();
					if (rate < tempRate) {
						temp = (GlucoseRecord) enail;
					}
				}
			}

			if (temp != null) {
				double maxRate = temp.getValue();
				for (String[] item : DemoTemplates.yAxisRanges) {
					if (maxRate <= Integer.valueOf(item[0]) - 20) {
						numset = Arrays.copyOf(item, item.length);
						break;
					}
				}
			} else {
				numset = Arrays.copyOf(DemoTemplates.yAxisRanges.get(0), DemoTemplates.yAxisRanges.get(0).length);
			}
		} else {
			numset = Arrays.copyOf(DemoTemplates.yAxisRanges.get(0), DemoTemplates.yAxisRanges.get(0).length);
		}
		return numset;
	}

	/**
	 * Walks back one day per step from endCalendar, placing each day at rightX minus pixelsPerDay
	 * per step. The check comes after the put, so one entry lands beyond the left edge. Example:
	 * rightX 1000, pixelsPerDay 100, leftX 50 stores 1000 down to 0.
	 */
	private void fillDateXAxisMap() {
		if (chartDateXAxisMap == null) {
			chartDateXAxisMap = new HashMap<>();
		} else {
			chartDateXAxisMap.clear();
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime(endCalendar.getTime());
		float x = rightX;
		float factor = 0;
		while (x >= leftX) {
			x = rightX - pixelsPerDay * factor;
			chartDateXAxisMap.put(cal.getTime(), x);
			cal.add(Calendar.DAY_OF_MONTH, -1);
			factor++;
		}
	}

	/**
	 * Draws insulin diary entries as bars hanging from chartTopY down to each entry's point, whose
	 * y grows with the dose.
	 */
	private class DiaryInsulinView extends View {
		public DiaryInsulinView(Context context) {
			super(context);
		}

		private void drawInsulinMarkers(Canvas canvas, float offsetX, float offsetY) {
			for (DiaryEntry diary : diaries) {
				if (diary.getType() == DiaryType.Insulin.getCode()) {
					drawInsulinMarker(canvas, offsetX, offsetY, diary.getPoint(), false, diary.getFlag());
				}
			}
		}

		private void drawInsulinMarker(Canvas canvas, float offsetX, float offsetY, PointF point, boolean isSelected, int flag) {
			float left;
			float right;
			float top = 0;
			float factor = 1;
			// A selected bar is drawn twice as wide.
			if (isSelected) {
				factor = 2;
			}

			left = point.x + offsetX - (diaryPaint.getStrokeWidth() / 2) * factor;
			top = offsetY + horizontalLinePaint.getStrokeWidth() * 2;
			right = point.x + offsetX + (diaryPaint.getStrokeWidth() / 2) * factor;
			float bottom = point.y + offsetY - horizontalLinePaint.getStrokeWidth() * 2;
			// A bar crossing an edge is pinned there one stroke width wide; at the left edge,
			// right is set to the stroke width itself.
			if (right > getWidth()) {
				right = getWidth();
				left = getWidth() - diaryPaint.getStrokeWidth();
			} else if (left < offsetX) {
				left = offsetX;
				right = diaryPaint.getStrokeWidth();
			}

			// diaryPaint is shared and mutated: flags 0 to 4 set a color, and any other flag keeps
			// whatever color was set last.
			switch (flag) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					diaryPaint.setColor(getResources().getColor(R.color.diary_fora_normal));
					break;
			}

			canvas.drawRect(left, top, right, bottom, diaryPaint);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			float offsetX = getLeft();
			drawInsulinMarkers(canvas, offsetX, chartTopY);
			// The selected bar is drawn after the others so it sits on top.
			if (viewLineState != ViewLineState.Normal && touchX > 0) {
				if (selectedDiaryIndex != -1) {
					if (diaries.get(selectedDiaryIndex).getType() == DiaryType.Insulin.getCode()) {
						drawInsulinMarker(canvas, offsetX, chartTopY, diaries.get(selectedDiaryIndex).getPoint(), true, diaries.get(selectedDiaryIndex).getFlag());
					}
				}
			}
		}
	}

	/**
	 * Draws the cursor line at touchX while a cursor is shown, and rings the selected dot with a
	 * filled circle of twice the radius and a 1 px outline of three times the radius.
	 */
	private class ViewLineView extends View {

		public ViewLineView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (viewLineState != ViewLineState.Normal && touchX > 0) {
				if (diaryMode && bottomAxisView != null) {
					// In diary mode the line stops at the bottom axis view's top so it does not
					// cross the axis labels.
					canvas.drawLine(touchX, chartTopY, touchX, bottomAxisView.getTop(), verticalLinePaint);
				} else {
					canvas.drawLine(touchX, chartTopY, touchX, getBottom(), verticalLinePaint);
				}

				if (diaryMode && diaries != null && diaries.size() > 0) {
					Log.i("TrendChartView2", "X:" + touchX + "\nDiaryX:" + diaries.get(0).getPointX());
				}
			}

			if (selectedPointIndex != -1 && allPoints.size() > 0 && selectedPointIndex < allPoints.size()) {
				Paint paint;
				int offsetX = getLeft();
				int offsetY = getTop();
				// A copy is used so the style and width changes do not alter highlightPaint.
				paint = new Paint(highlightPaint);
				PointF pt = allPoints.get(selectedPointIndex);
				canvas.drawCircle(pt.x - offsetX, pt.y - offsetY, trendPointRadius * 2, paint);
				paint.setStyle(Style.STROKE);
				paint.setStrokeWidth(1f);
				canvas.drawCircle(pt.x - offsetX, pt.y - offsetY, trendPointRadius * 3, paint);
			}
		}
	}

	/**
	 * Places insulin entries on the diary scale. x uses the same minute offset from endCalendar as
	 * the records, and y is the dose times diaryPixelsPerYUnit measured down from the top.
	 * Non-insulin entries get 0. Example: 10 px per unit and 12 units give y 120.
	 */
	private void updateDiaryPoints() {
		diaryPoints.clear();
		long diffMinutes;
		float x, y;
		for (DiaryEntry diary : diaries) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(diary.getTime());
			Date diaryDate = cal.getTime();
			diffMinutes = DateUtils.minutesBetween(diaryDate.getTime(), endCalendar.getTimeInMillis());
			float rate = 0;
			if (diary.getType() == DiaryType.Insulin.getCode()) {
				// Commas become dots so comma-decimal doses parse; text that still isn't a number
				// throws NumberFormatException.
				rate = Float.valueOf(diary.getValue().replace(",", "."));
			}

			// The sign comes from compareTo, so minutesBetween serves only as a distance.
			int diffRes = diaryDate.compareTo(endCalendar.getTime());
			if (diffRes == 0) {
				x = rightX;
			} else if (diffRes > 0) {
				x = rightX + diffMinutes * pixelsPerMinute;
			} else {
				x = rightX - diffMinutes * pixelsPerMinute;
			}

			y = rate * diaryPixelsPerYUnit;
			if (isXVisible(x, y)) {
				// Diary points shift right past nearby dots and earlier diary points. Entries off
				// screen keep whatever point they had before.
				x = x + getOverlapOffset(x, false);
				diaryPoints.add(new PointF(x, y));
				diary.setPoint(x, y);
			}
		}
	}

	private void initDataSources() {
	    dbHelper = DbHelper.getInstance(getContext());
	    db = dbHelper.getDatabase();
		// The demo flag is read once here, and the repositories stay bound to that value.
		boolean demoMode = Boolean.valueOf(PreferencesUtils.getPreference(getContext(), "DEMO_MODE", false).toString());
		settingDao = RecordRepository.getInstance(db, demoMode);
		noteDao = DemoDataManager.getInstance(db, demoMode);
		recordDao = BloodStatsService.getInstance(db, demoMode);
	}

	/**
	 * Maps records to pixels. Example: pixelsPerDay 80 gives about 0.0556 px per minute, so a
	 * reading 2160 minutes before endCalendar lands at rightX − 120. y is bottomY − value ×
	 * pixelsPerYUnit. Records off screen are left out of every list.
	 */
	private void updateRecordPoints() {
		clearPoints();
		float x, y;
		long diffMinutes;
		RecordEntity record = null;
		Date sampleDate = null;
		int index;
		for (TrendRecord r : records) {
			GlucoseRecord glucose = r.getGlucoseRecord();
			record = r.getRecordEntity();
			sampleDate = glucose.getDate();
			diffMinutes = DateUtils.minutesBetween(glucose.getDate().getTime(), endCalendar.getTimeInMillis());
			float rate;
			if (glucose.getValue() >= yMaxValue) {
				rate = yMaxValue;
			} else {
				rate = (float) glucose.getValue();
			}

			int diffRes = sampleDate.compareTo(endCalendar.getTime());
			if (diffRes == 0) {
				x = rightX;
			} else if (diffRes > 0) {
				x = rightX + diffMinutes * pixelsPerMinute;
			} else {
				x = rightX - diffMinutes * pixelsPerMinute;
				if (diaryMode) {
					// keep the point inside the chart's horizontal range
					if (x <= leftX) {
						x = leftX;
					} else if (x >= rightX) {
						x = rightX;
					}
				}
			}

			y = bottomY - rate * pixelsPerYUnit;
			if (isXVisible(x, y)) {
				// Record points shift left, opposite to diary points, when they crowd earlier
				// dots.
				x = x - getOverlapOffset(x, true);
				index = record.getSampleTime();
				// Sample-time codes choose the category list. Codes not listed here go only into
				// allPoints and are not joined by any line.
				switch (index) {
					case 0:
						untaggedPoints.add(new PointF(x, y));
						break;
					case 2:
					case 4:
					case 6:
						acPoints.add(new PointF(x, y));
						break;
					case 3:
					case 5:
					case 7:
						pcPoints.add(new PointF(x, y));
						break;
					case 8:
						amPoints.add(new PointF(x, y));
						break;
					case 9:
						pmPoints.add(new PointF(x, y));
						break;
				}

				allPoints.add(new PointF(x, y));
				pointSampleTimes.add(index);
				r.setPoint(x, y);
				recordDates.add(sampleDate);
			}
		}
	}

	private void reloadFilteredRecords() {
		loadTargetRanges();
		boolean demoMode = Boolean.valueOf(PreferencesUtils.getPreference(getContext(), "DEMO_MODE", false).toString());
		records = loadRecords(demoMode);
		filterRecords = groupByDay(records);
	}

	/**
	 * Reads the AC, PC and GEN targets; the fourth slot stays 0. The largest low and largest high
	 * are taken separately, so the band can mix categories: AC 70–130, PC 80–180 and GEN 70–140
	 * give 80–180.
	 */
	private void loadTargetRanges() {
		int[] alias = new int[4];
		int[] ints = new int[4];
		int tempHigh = 0;
		int tempLow = 0;
		for (int i = 0; i < 4; i++) {
			int low = 0;
			int high = 0;
			switch (i) {
				case 0:
					// The cast needs the stored preference to be an Integer.
					low = (int) PreferencesUtils.getPreference(getContext(), "AC_TARGET_LOW", DefaultThresholds.lowTargetInt);
					high = (int) PreferencesUtils.getPreference(getContext(), "AC_TARGET_HIGH", DefaultThresholds.highTargetInt);
					break;
				case 1:
					low = (int) PreferencesUtils.getPreference(getContext(), "PC_TARGET_LOW", DefaultThresholds.lowTargetAlias);
					high = (int) PreferencesUtils.getPreference(getContext(), "PC_TARGET_HIGH", DefaultThresholds.highTargetAlias);
					break;
				case 2:
					low = (int) PreferencesUtils.getPreference(getContext(), "GEN_TARGET_LOW", DefaultThresholds.genTargetLow);
					high = (int) PreferencesUtils.getPreference(getContext(), "GEN_TARGET_HIGH", DefaultThresholds.genTargetHigh);
					break;
				case 3:
					break;
			}

			alias[i] = low;
			ints[i] = high;
			if (high > tempHigh) {
				tempHigh = high;
			}

			if (low > tempLow) {
				tempLow = low;
			}
		}

		NumberUtils.sortInts(alias);
		NumberUtils.sortInts(ints);
		maxTargetLow = tempLow;
		maxTargetHigh = tempHigh;
	}

	/**
	 * The pixel scales pick up a new step only at the next onSizeChanged.
	 */
	private void updateDayStep() {
		switch (scale) {
			case Foruteen:
				dayStep = 2;
				break;
			case Thirdty:
				dayStep = 4;
				break;
			default:
				dayStep = 1;
				break;
		}
	}

	private void setDiaryStep() {
		// Three hours per column; with eight columns the diary X axis spans 24 hours.
		diaryStep = 3;
	}

	/**
	 * Reloads records but not filterRecords or the target band, rebuilds the points without
	 * relaying out the children, and hides the cursor.
	 */
	public void refresh() {
		reloadRecords();
		refreshPoints();
		invalidate();
		invalidateLineViews();
		viewLineView.setVisibility(View.INVISIBLE);
	}

	/**
	 * With a mapped centerDate, scrolls so that day is centered in a seven-column page (its X
	 * minus 3.5 columns). Otherwise it uses the day after the latest visible reading minus 6.5
	 * columns, and falls back to the full width. Example: dayWidth 100 and a day X of 5000 give
	 * 4350.
	 */
	public void updateScrollToX() {
		boolean useDefault = true;
		float x = 0;
		if (centerDate != null) {
			Float willCenterDateX = chartDateXAxisMap.get(centerDate);
			if (willCenterDateX != null) {
				x = willCenterDateX - Math.round(dayWidth * 3.5f);
				useDefault = false;
			}
		}

		if (useDefault) {
			// Sorts recordDates in place, so after this call it no longer lines up with allPoints
			// by index.
			Collections.sort(recordDates, new Comparator<Date>() {
				@Override
				public int compare(Date lhs, Date rhs) {
					return lhs.compareTo(rhs);
				}
			});

			if (recordDates.size() > 0) {
				Calendar temp = Calendar.getInstance();
				temp.setTime(recordDates.get(recordDates.size() - 1));
				temp.add(Calendar.DAY_OF_MONTH, 1);
				Date lastRecordDay = DateUtils.startOfDay(temp.getTime());
				Float lastRecordDateX = chartDateXAxisMap.get(lastRecordDay);
				if (lastRecordDateX != null) {
					x = lastRecordDateX - Math.round(dayWidth * 6.5);
				} else {
					x = getWidth();
				}
			} else {
				x = getWidth();
			}
		}

		scrollToX = x;
	}

	/**
	 * Hides the cursor and clears the diary selection; selectedPointIndex is left as is.
	 */
	public void resetState() {
		touchX = 0;
		viewLineState = ViewLineState.Normal;
		selectedDiaryIndex = -1;
	}

	public boolean isDelayRunning() {
		return this.delayThread != null && this.delayThread.isAlive();
	}

	public boolean isNearTouch(float newTouchX) {
		return Math.abs(newTouchX - touchX) <= 20;
	}

	/**
	 * Returns the live map, which is null in normal mode until the first size change.
	 */
	public Map<Date, Float> getChartDateXAxisMap() {
		return chartDateXAxisMap;
	}

	public Paint getDiaryPaint() {
		return diaryPaint;
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		int recommendWith = 0;
		if (isInEditMode()) {
			// pageWidth is the screen width minus twice the converted doubled edgePadding. As a
			// side effect it is stored for onSizeChanged, so measuring must come before the size
			// change.
			recommendWith = (int) (480.0 - (edgePadding + edgePadding) * 1.5 * 2.0);
		} else {
			Map<String, Integer> size = UiUtils.getScreenSize(getContext());
			recommendWith = (int) Math.round(UiUtils.toPixels(getContext(), edgePadding + edgePadding, 1));
			recommendWith = (int) (size.get("SCREEN_WIDTH") - recommendWith * 2);
		}

		pageWidth = recommendWith;

		// Normal mode widens to several pages: Seven ×13, Foruteen ×6, Thirdty ×3. With seven
		// columns a page, Seven covers 13 × 7 × 1 = 91 days and Thirdty covers 3 × 7 × 4 = 84.
		if (!diaryMode) {
			switch (scale) {
				case Seven:
					if (isInEditMode()) {
						recommendWith = recommendWith * 4;
					} else {
						recommendWith = recommendWith * 13;
					}
					break;
				case Foruteen:
					if (isInEditMode()) {
						recommendWith = recommendWith * 2;
					} else {
						recommendWith = recommendWith * 6;
					}
					break;
				case Thirdty:
					if (isInEditMode()) {
						recommendWith = recommendWith * 1;
					} else {
						recommendWith = recommendWith * 3;
					}
					break;
				default:
					recommendWith = 0;
					break;
			}
		}

		return recommendWith;
	}

	public Map<Long, List<TrendRecord>> getFilterRecords() {
		return filterRecords;
	}

	public List<TrendRecord> getRecords() {
		return records;
	}

	public ChartScale getScaleDay() {
		return scale;
	}

	public float getScrollToX() {
		return scrollToX;
	}

	public float getTrendPointRadius() {
		return trendPointRadius;
	}

	public ViewLineState getViewLineState() {
		return viewLineState;
	}

	public int getWidthInOnePage() {
		return pageWidth;
	}

	public String[] getYLabels() {
		return yLabels;
	}

	/**
	 * Replaces records only; filterRecords and the points are not updated here.
	 */
	public List<TrendRecord> reloadRecords() {
		boolean demoMode = Boolean.valueOf(PreferencesUtils.getPreference(getContext(), "DEMO_MODE", false).toString());
		records = loadRecords(demoMode);
		return records;
	}

	public void invalidateLineViews() {
		acLineView.invalidate();
		pcLineView.invalidate();
		amLineView.invalidate();
		pmLineView.invalidate();
	}

	public void refreshPoints() {
		updateRecordPoints();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width is at least the padding plus the suggested width, even past the spec size, so
		// the parent must allow the overflow; the height is taken from the spec as given.
		int desiredWidth = Math.max(getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(),
				View.MeasureSpec.getSize(widthMeasureSpec));
		int desiredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(desiredWidth, desiredHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float horizontalPadding = getPaddingLeft() + getPaddingRight();
		float verticalPadding = getPaddingTop() + getPaddingBottom();
		float innerHeight = h - verticalPadding;
		float innerWidth = w - horizontalPadding;
		float labelHeight = UiUtils.getTextHeight(labelPaint);
		chartTopY = getTop() + topOffset + labelHeight * 0.5f + trendPointRadius * 4;
		bottomY = getBottom() - bottomPadding - labelHeight - labelHeight * 0.5f;
		// Example: 10 labels over 450 px give 50 px between grid lines; with yMaxValue 600 that is
		// 0.75 px per unit.
		gridLineSpacing = (bottomY - chartTopY) / ((float) yLabels.length - 1f);
		pixelsPerYUnit = Math.abs(chartTopY - bottomY) / yMaxValue;
		diaryPixelsPerYUnit = Math.abs(chartTopY - bottomY) / diaryYMaxValue;
		if (!diaryMode) {
			// Half a column of margin each side centers the labels on the first and last columns;
			// pageWidth 700 gives dayWidth 100 and leftX left + 50.
			dayWidth = pageWidth / 7f;
			leftX = getLeft() + dayWidth * 0.5f;
			rightX = getRight() - dayWidth * 0.5f;
		} else {
			leftX = getLeft() + trendPointRadius * 4;
			rightX = getRight() - trendPointRadius * 4;
			dayWidth = (rightX - leftX) / 8;
		}

		labelY = getBottom() - bottomMargin;
		computePixelScale();
		if (!diaryMode) {
			fillDateXAxisMap();
		}

		updateRecordPoints();
		if (diaryMode) {
			updateDiaryPoints();
			if (diaryMode && bottomAxisView != null) {
				bottomAxisView.setDiarys(diaries);
			}
		}

		if (!diaryMode) {
			updateScrollToX();
		}

		layoutChildren(innerWidth, innerHeight);
	}

	/**
	 * Example: dayWidth 100 at Thirdty, step 4, gives 25 px per day and about 0.0174 px per
	 * minute. In diary mode, dayWidth 120 gives 40 px per hour.
	 */
	private void computePixelScale() {
		if (!diaryMode) {
			normalIntervalWidth = dayWidth / getInnerInterval();
			pixelsPerDay = dayWidth / dayStep;
			pixelsPerMinute = pixelsPerDay / 1440;
		} else {
			diaryIntervalWidth = dayWidth / getInnerInterval();
			pixelsPerHour = dayWidth / diaryStep;
			pixelsPerMinute = pixelsPerHour / 60;
		}
	}

	private void layoutChildren(float innerWidth, float innerHeight) {
		RectF fullRect = new RectF(0, 0, innerWidth, innerHeight);
		// Example: bottomY 500 at 0.75 px per unit puts a high of 180 at y 365 and a low of 80 at
		// y 440.
		float highY = bottomY - maxTargetHigh * pixelsPerYUnit;
		float lowY = bottomY - maxTargetLow * pixelsPerYUnit;
		RectF targetRect = new RectF(0, highY, innerWidth, lowY);
		axisGridView.layout((int) fullRect.left, (int) fullRect.top, (int) fullRect.right, (int) fullRect.bottom);
		backgroundView.layout((int) targetRect.left + (int) (trendPointRadius * 4), (int) targetRect.top,
				(int) targetRect.right - (int) (trendPointRadius * 4), (int) targetRect.bottom);
		RectF acRect = computeBounds(acPoints, innerWidth, innerHeight);
		RectF pcRect = computeBounds(pcPoints, innerWidth, innerHeight);
		RectF amRect = computeBounds(amPoints, innerWidth, innerHeight);
		RectF pmRect = computeBounds(pmPoints, innerWidth, innerHeight);
		// In diary mode acLineView draws allPoints, so it takes those bounds.
		if (diaryMode) {
			acRect = computeBounds(allPoints, innerWidth, innerHeight);
		}

		acLineView.layout((int) acRect.left, (int) acRect.top, (int) acRect.right, (int) acRect.bottom);
		pcLineView.layout((int) pcRect.left, (int) pcRect.top, (int) pcRect.right, (int) pcRect.bottom);
		amLineView.layout((int) amRect.left, (int) amRect.top, (int) amRect.right, (int) amRect.bottom);
		pmLineView.layout((int) pmRect.left, (int) pmRect.top, (int) pmRect.right, (int) pmRect.bottom);
		RectF allRect = computeBounds(allPoints, innerWidth, innerHeight);
		trendPointView.layout((int) allRect.left, (int) allRect.top, (int) allRect.right, (int) allRect.bottom);
		if (!diaryMode) {
			viewLineView.layout((int) fullRect.left, (int) fullRect.top, (int) fullRect.right, (int) fullRect.bottom);
		}

		if (diaryMode) {
			if (bottomAxisView != null) {
				viewLineView.layout((int) fullRect.left, (int) fullRect.top, (int) fullRect.right, bottomAxisView.getTop());
			} else {
				viewLineView.layout((int) fullRect.left, (int) fullRect.top, (int) fullRect.right, getBottom());
			}

			diaryView.layout((int) fullRect.left, (int) fullRect.top, (int) fullRect.right, (int) fullRect.bottom);
		}
	}

	public void setACTrendLineViewVisibility(int visibility) {
		acLineView.setVisibility(visibility);
	}

	public void setAMTrendLineViewVisibility(int visibility) {
		amLineView.setVisibility(visibility);
	}

	public void setCenterDate(Date value) {
		centerDate = value;
	}

	/**
	 * Needs diary mode and a bottom axis view, because diaryView and bottomAxisView are used
	 * without checks.
	 */
	public void setDiarys(List<DiaryEntry> diarys) {
		if ((diarys == null || selectedDiaryIndex >= diarys.size()) && selectedDiaryIndex != -1) {
			selectedDiaryIndex = -1;
		}

		this.diaries = diarys != null ? diarys : new ArrayList<DiaryEntry>();
		updateDiaryPoints();
		bottomAxisView.setDiarys(diaries);
		diaryView.invalidate();
		bottomAxisView.invalidate();
	}

	public void setOnDelayThreadListener(DelayThreadListener aDelayThreadListener) {
		delayListener = aDelayThreadListener;
	}

	public void setPCTrendLineViewVisibility(int visibility) {
		pcLineView.setVisibility(visibility);
	}

	public void setPMTrendLineViewVisibility(int visibility) {
		pmLineView.setVisibility(visibility);
	}

	public void setScaleDay(ChartScale scaleDay) {
		scale = scaleDay;
		updateDayStep();
	}

	/**
	 * Switches to the single day containing date and rebuilds points with the existing pixel
	 * scales. The target band and child bounds are left as they were, and only the dot view is
	 * redrawn.
	 */
	public void setScaleDay(Date date) {
		setDiaryStep();
		boolean demoMode = Boolean.valueOf(PreferencesUtils.getPreference(getContext(), "DEMO_MODE", false).toString());
		endCalendar = Calendar.getInstance();
		endCalendar.setTime(DateUtils.endOfDay(date));
		startCalendar = Calendar.getInstance();
		startCalendar.setTime(DateUtils.startOfDay(date));
		records = loadRecords(demoMode);
		filterRecords = groupByDay(records);
		updateRecordPoints();
		trendPointView.invalidate();
	}

	public void setTouchPosition(float newTouchX, float xDistance, int pointIndex, int diaryIndex) {
		// A touch that hits neither a dot nor a diary entry while the cursor is shown clears both
		// selections before the cursor moves.
		if (pointIndex == -1 && diaryIndex == -1 && (viewLineState == ViewLineState.Visible || viewLineState == ViewLineState.Moving)) {
			if (selectedPointIndex != -1) {
				selectedPointIndex = -1;
				viewLineView.invalidate();
				if (diaryMode) {
					diaryView.invalidate();
				}
			}

			if (selectedDiaryIndex != -1) {
				selectedDiaryIndex = -1;
				if (diaryMode) {
					diaryView.invalidate();
					bottomAxisView.setTouchPosition(newTouchX, xDistance, selectedDiaryIndex);
				}
			}
		}

		touchX = newTouchX;
		viewLineView.setVisibility(View.VISIBLE);
		if (pointIndex != -1) {
			selectedPointIndex = pointIndex;
		}

		if (diaryIndex != -1) {
			selectedDiaryIndex = diaryIndex;
		}

		// A zero touchX hides the cursor at the next draw.
		if (touchX == 0) {
			viewLineView.invalidate();
			if (diaryMode) {
				diaryView.invalidate();
			}
		} else {
			float halfWidth = Math.abs(newTouchX - xDistance) + 20;
			Rect dirtyArea;
			if (diaryMode && bottomAxisView != null) {
				dirtyArea = new Rect((int) (newTouchX - halfWidth), (int) chartTopY - (int) (trendPointRadius * 4), (int) (halfWidth + newTouchX),
						bottomAxisView.getTop());
			} else {
				dirtyArea = new Rect((int) (newTouchX - halfWidth), (int) chartTopY - (int) (trendPointRadius * 4), (int) (halfWidth + newTouchX), getBottom());
			}

			viewLineView.invalidate();
			if (diaryMode) {
				diaryView.invalidate();
			}
		}

		// A diary hit moves the selection to the bottom axis and drops any selected dot, so only
		// one kind of selection is shown.
		if (diaryMode) {
			if (diaryIndex != -1) {
				bottomAxisView.setTouchPosition(newTouchX, xDistance, diaryIndex);
				if (selectedPointIndex != -1) {
					selectedPointIndex = -1;
				}
			}
		}
	}

	/**
	 * Ignored outside diary mode; the same holds for the three Y-axis setters below, which Java
	 * picks by argument type.
	 */
	public void setTrendChartBottomView(TrendChartBottomXAixsView value) {
		if (diaryMode) {
			bottomAxisView = value;
			bottomAxisView.setPointRadius(trendPointRadius);
		}
	}

	public void setTrendChartYAxisView(DiaryXAixsView value) {
		if (diaryMode) {
			diaryXAxisView = value;
			diaryXAxisView.setSpacing(trendPointRadius);
		}
	}

	public void setTrendChartYAxisView(DiaryYAxisView value) {
		if (diaryMode) {
			diaryYAxisView = value;
			diaryYAxisView.setPointRadius(trendPointRadius);
		}
	}

	public void setTrendChartYAxisView(YAxisLabelView value) {
		if (diaryMode) {
			yAxisView = value;
			yAxisView.setDensity(trendPointRadius);
		}
	}

	/**
	 * In diary mode bottomAxisView must already be set.
	 */
	public void setViewLineState(ViewLineState state) {
		viewLineState = state;
		if (diaryMode) {
			bottomAxisView.setViewLineState(viewLineState);
		}
	}

	/**
	 * An alpha from 1 to 1 holds the cursor fully visible for 3 s. If the state is still Visible
	 * then, a 2 s fade runs and resetState hides the cursor; any other state skips the fade.
	 */
	public void startViewLineAnimation() {
		Animation alphaAnim = new AlphaAnimation(1, 1);
		alphaAnim.setDuration(3000);
		alphaAnim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (viewLineState == ViewLineState.Visible) {
					Animation alphaAnim = new AlphaAnimation(1, 0);
					alphaAnim.setDuration(2000);
					alphaAnim.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							resetState();
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}
					});
					viewLineView.setAnimation(alphaAnim);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});

		viewLineView.setAnimation(alphaAnim);
	}

	/**
	 * cancelled is set before interrupting, so a thread that wakes stays silent, and the
	 * references are dropped. A thread that has already ended is left alone.
	 */
	public synchronized void stopDelayThread() {
		if (delayThread != null && delayThread.isAlive()) {
			delayThread.cancelled = true;
			this.delayThread.interrupt();
			delayThread = null;
			delayHandler = null;
		}
	}

	private class AxisGridView extends View {

		public AxisGridView(Context context) {
			super(context);
		}

		/**
		 * Draws one line per label and four lighter lines between neighbours, splitting each gap
		 * into five. Example: 50 px spacing gives sub-lines every 10 px. Lines span leftX to
		 * rightX in diary mode and the full width otherwise.
		 */
		private void drawGridLines(Canvas canvas) {
			float offset = 0;
			float offsetX, offsetY;
			int labelCount = yLabels.length;
			for (int i = 0; i < labelCount; i++) {
				offsetY = chartTopY + i * gridLineSpacing;
				if (diaryMode) {
					offsetX = leftX;
					offset = rightX;
				} else {
					offsetX = getLeft();
					offset = getRight();
				}

				canvas.drawLine(offsetX, offsetY, offset, offsetY, horizontalLinePaint);
				labelCount = yLabels.length;

				if (i < labelCount - 1) {
					int count = 5;
					float subOffsetY = ((chartTopY + (i + 1) * gridLineSpacing)) - offsetY;
					subOffsetY = subOffsetY / count;
					for (int j = 1; j <= count - 1; j++) {
						float subY = offsetY + subOffsetY * j;

						if (diaryMode) {
							offsetX = leftX;
							offset = rightX;
						} else {
							offsetX = getLeft();
							offset = getRight();
						}

						canvas.drawLine(offsetX, subY, offset, subY, subGridPaint);
					}
				}
			}
		}

		/**
		 * Normal mode only: labels are drawn from endCalendar backwards one column per dayStep
		 * days, with one label past the left edge as in the date map. labelCalendar is shared
		 * state reset to endCalendar on each draw.
		 */
		private void drawAxisLabels(Canvas canvas) {
			float gap = 0;
			float yLabel = 0;
			if (!diaryMode) {
				gap = rightX;
				labelCalendar.setTime(endCalendar.getTime());
				int index = 0;
				while (gap >= leftX) {
					gap = rightX - dayWidth * index;
					String label = "01/01";
					if (!isInEditMode()) {
						label = DateUtils.formatShortDate(getContext(), labelCalendar.getTime());
					}

					yLabel = labelY;
					canvas.drawText(label, gap, yLabel, labelPaint);
					labelCalendar.add(Calendar.DAY_OF_MONTH, -dayStep);
					index++;
				}
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			drawGridLines(canvas);
			drawAxisLabels(canvas);
		}
	}

	private class BackgroundView extends View {

		public BackgroundView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The view is laid out over the target band, so filling its whole canvas shades just
			// that band.
			canvas.drawColor(backgroundColor);
		}
	}

	/**
	 * Normal means no cursor. In Visible or Moving, a touch that misses is treated as clearing the
	 * selection.
	 */
	public enum ViewLineState {
		Normal, Visible, Moving, MouseUp
	}

	private static class DelayHandler extends Handler {
		private DelayThreadListener listener;

		public DelayHandler(DelayThreadListener aDelayThreadListener) {
			listener = aDelayThreadListener;
		}

		@Override
		public void handleMessage(Message msg) {
			// Only message 1 triggers the callback; a null listener ignores it.
			if (msg != null) {
				if (msg.what == 1) {
					if (listener != null) {
						listener.onDelayElapsed();
					}
				}
			}
		}
	}

	private class DelayThread extends Thread {

		public boolean cancelled;

		public DelayThread() {
		}

		/**
		 * Sleeps 200 ms, then posts message 1 unless cancelled. An interrupt during the sleep
		 * marks it cancelled and posts nothing.
		 */
		@Override
		public void run() {
			try {
				sleep(200);
				DelayHandler handler = delayHandler;
				if (!cancelled && handler != null) {
					handler.sendEmptyMessage(1);
				}
			} catch (InterruptedException e) {
				cancelled = true;
			}
		}
	}

	public interface DelayThreadListener {
		void onDelayElapsed();
	}
}
