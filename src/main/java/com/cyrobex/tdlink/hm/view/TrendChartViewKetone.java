/*
 * Draws a horizontally scrollable trend chart of ketone readings as a ViewGroup of stacked child
 * views. The constructor reads styled attributes, then init fixes a 100-day window ending at
 * endCalendar, loads limits and records from BloodStatsService (or sample records in edit mode),
 * and picks the Y-axis label set. Each size change recomputes the geometry, maps dates to x
 * positions from the right edge leftward, turns records into points, computes the scroll target
 * and lays out the children. The children then draw the gray bands and date labels, the dotted
 * limit lines, the connecting lines and the dots, all reading this view's shared fields. init must
 * run before the first size change, and the points must be plotted before layout because child
 * bounds come from them.
 */
package com.cyrobex.tdlink.hm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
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
import java.util.List;
import java.util.Map;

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
import app.content.update.StyleableIds;
import app.demo.BloodStatsService;
import app.util.DateUtils;
import app.util.DbHelper;
import app.util.GlucoseUtils;
import app.util.PreferencesUtils;
import app.util.UiUtils;

/**
 * 血酮趋势图
 */
public class TrendChartViewKetone extends ViewGroup {
	/**
	 * Shared by the connecting lines, the dot stroke and the dot fill; it is read from the same
	 * attribute slot as lineColor, so the two always match.
	 */
	private int curveColor;
	private int dashColor;
	/**
	 * Radius of each record dot drawn by DotView.
	 */
	private float dotRadius;
	/**
	 * Colour that TickView switches dashPaint to when lowLimit is zero.
	 */
	private int emptyColor;
	private int labelColor;
	private float labelTextSize;

	/**
	 * Centred text paint for the date labels; its text height also sets the top and bottom margins
	 * in onSizeChanged.
	 */
	private Paint labelPaint;
	private float gridWidth;
	private int gridColor;

	private Paint gridPaint;
	private Paint fillPaint;

	/**
	 * Alpha in the 0 to 255 range applied to fillPaint; defaults to 100 when the attribute is
	 * absent.
	 */
	private int fillAlpha;

	private float fillWidth;
	private int lineColor;
	private float lineWidth;
	private int accentColor;
	private float dotWidth;
	private float curveWidth;
	private int thresholdColor;
	private float thresholdWidth;
	/**
	 * Lower and upper ketone limits from loadLimits (70 and 140 in edit mode); they set the
	 * vertical span of TickView.
	 */
	private float lowLimit;
	private float highLimit;

	/**
	 * Axis labels ordered from top to bottom, so index 0 is the largest value; their count sets
	 * the number of horizontal gaps.
	 */
	private String[] yLabels;

	/**
	 * Pixel height between adjacent labels; with 10 labels the baseline-to-top span is split into
	 * 9 gaps.
	 */
	private float yStep;
	private float gridTop;
	/**
	 * Pixel y of value zero; values are plotted upward from it.
	 */
	private float yBaseline;

	/** 高低限虚线相对于限值线的偏移 */
	private int tickOffset = 4;

	/**
	 * plotRecords clamps readings above this value onto the top line.
	 */
	private float maxYValue; // yLabels[0], 但是不能大于最高值，最高值 <= yLabels[0];

	/**
	 * Pixels per ketone unit, derived from the grid span and maxYValue; a 400 px span with
	 * maxYValue 2.0 gives 200, so a reading of 0.5 sits 100 px above the baseline.
	 */
	private float pixelsPerUnit;

	/**
	 * Half a day inset from the left and right edges; endCalendar's date sits at xRight and older
	 * dates extend leftward.
	 */
	private float xLeft;
	private float xRight;

	/**
	 * widthInOnePage divided by 7, so seven day columns fill one page.
	 */
	private float dayWidth;
	/**
	 * Set as a side effect of getSuggestedMinimumWidth, so a measure pass must run before
	 * onSizeChanged divides it.
	 */
	private int widthInOnePage;

	private float topOffset;
	private float bottomOffset;

	/** 图形底部到X轴标签的偏移 */
	private float xAxisOffset;

	/**
	 * Text baseline for the date labels, xAxisOffset above the view's bottom edge.
	 */
	private float labelY;

	private Paint linePaint;
	private Paint curvePaint;
	private Paint thresholdPaint;

	/**
	 * 点
	 */
	private Paint dotPaint;

	/**
	 * Has no colour until DotView sets curveColor before each circle.
	 */
	private Paint dotFillPaint;

	private Paint dashPaint;
	/**
	 * Days covered by one slot: 1, 2 or 5, depending on scaleDay.
	 */
	private int dayStep;
	/**
	 * One slot's width divided by 1440 minutes; multiplied by the minutes from a reading to
	 * endCalendar, it gives the reading's x offset from xRight.
	 */
	private float pixelsPerMinute;

	/**
	 * 最小高度
	 */
	private int minHeight;

	/** 图形开始日期 */
	private Calendar startCalendar;

	/**
	 * 图形结束日期
	 */
	private Calendar endCalendar;

	/** 当前观察的日期 */
	private Calendar cursorCalendar;

	/**
	 * Horizontal position that a host should scroll to, computed by loadRecords and exposed
	 * through getScrollToX.
	 */
	private float scrollToX;

	private ChartScale scaleDay;

	private SQLiteDatabase database;

	private BloodStatsService recordSource;

	private DbHelper dbHelper;

	/**
	 * Looked up in dateXAxisMap by Date equality, so it must equal one of the map keys to the
	 * millisecond; otherwise the latest reading decides the scroll position.
	 */
	private Date centerDate;

	/**
	 * Ketone records, or sample records in edit mode; plotRecords stores each plotted position on
	 * its TrendRecord, and DotView draws at that position.
	 */
	private List<TrendRecord> records;

	/**
	 * These lists only size their SeriesView through computeBounds; an empty list makes that view
	 * span the whole content area.
	 */
	private List<PointF> acPoints;
	private List<PointF> pcPoints;
	private List<PointF> amPoints;
	private List<PointF> pmPoints;

	/**
	 * One point per plotted record; every SeriesView connects these points, and drawSeries
	 * re-sorts this shared list in place.
	 */
	private List<PointF> dataPoints;

	/**
	 * Dates of the plotted records; the latest one sets the default scroll position.
	 */
	private List<Date> dataDates;

	private float pixelsPerSlot; // 横轴每个竖格的宽度,对应一天的宽度

	/**
	 * dayWidth divided by getInnerInterval(); getMinimizedDatePos uses it.
	 */
	private float pixelsPerInterval; // 每个内部间隔的宽度
	/**
	 * day -> xPos
	 */
	private Map<Date, Float> dateXAxisMap;

	/**
	 * The children are positioned only by layoutChildren, because onLayout is empty.
	 */
	private AxisView axisView;

	private TickView tickView;

	private SeriesView acView;

	private SeriesView pcView;
	private SeriesView amView;
	private SeriesView pmView;

	private DotView dotView;

	/**
	 * Starts from the first label set in DemoTemplates.KT_Y_LABELS and scans the window's
	 * non-GlucoseRecord ketone readings for the largest value whose mode-1 unit value stays below
	 * KT_AXIS_MAX. It then takes the first label set whose top label exceeds that value by more
	 * than 0.6. For example, with a largest value of 1.5, a set topped by 2.0 is skipped (limit
	 * 1.4) and one topped by 3.0 is taken (limit 2.4). If no set qualifies, the first set remains.
	 */
	private String[] getYAxisList() {
		final Object demoMode = PreferencesUtils.getPreference(
				this.getContext(), "DEMO_MODE", Boolean.FALSE);
		List<Measurement> rs = this.recordSource.loadRecords(
				this.startCalendar.getTime(), this.endCalendar.getTime(),
				Boolean.valueOf(demoMode.toString()));

		String[] ySources = null;

		// The default, so a label set is returned even when the window has no readings.
		ySources = Arrays.copyOf(DemoTemplates.KT_Y_LABELS.get(0),
				DemoTemplates.KT_Y_LABELS.get(0).length);

		MeasurementRecord kR = null;
		double kV = 0;
		double temp;
		if (rs != null && rs.size() > 0) {
			for (int i = 0; i < rs.size(); i++) {
				if (!(rs.get(i) instanceof GlucoseRecord)) {
					final MeasurementRecord r = (MeasurementRecord) rs.get(i);
					if (r.getType() == MeasureType.KT) {
						/* 只取最大的 */
						temp = r.getValue();
						// kR can be set here by a reading that is then not kept in kV, so the
						// search below can run with kV still 0.
						if (kV < temp) {
							kR = (MeasurementRecord) rs.get(i);
							if (GlucoseUtils.toUnitValue(temp, 1) < DefaultThresholds.KT_AXIS_MAX
									.floatValue()) {
								kV = temp;
								kR = (MeasurementRecord) rs.get(i);
							}
						}
					}
				}
			}
		}

		double value = 0;
		if (null != kR) {
			for (String[] dsources : DemoTemplates.KT_Y_LABELS) {
				value = GlucoseUtils.toUnitValue(kV, 0);
				if (value <= (Double.valueOf(dsources[0]) - 0.6)) {
					ySources = Arrays.copyOf(dsources, dsources.length);
					break;
				}
			}

		} else {
			ySources = Arrays.copyOf(DemoTemplates.KT_Y_LABELS.get(0),
					DemoTemplates.KT_Y_LABELS.get(0).length);
		}
		return ySources;
	}

	public TrendChartViewKetone(Context context, AttributeSet attrs) {
		// Attributes must be read before init, because the paints built there use the colours and
		// widths read here.
		super(context, attrs);
		readAttributes(context, attrs);
		init();
	}

	/**
	 * Reads the records and limits again and plots them at the current size.
	 */
	public void reloadData() {
		this.loadData();
		this.refreshLayout();
	}

	/**
	 * Reruns the full geometry, plotting, scroll and child-layout pass at the current size, so
	 * changes such as setScaleDay or setCenterDate take effect; it does not reload records or
	 * labels.
	 */
	public void refreshLayout() {
		this.onSizeChanged(this.getWidth(), this.getHeight(), this.getWidth(),
				this.getHeight());
	}

	/**
	 * Sets the width to padding plus the width suggested for the current scaleDay and keeps the
	 * current height.
	 */
	public void updateLayoutWidth() {
		int w = this.getPaddingLeft() + this.getPaddingRight()
				+ this.getSuggestedMinimumWidth();
		FrameLayout.LayoutParams s = new FrameLayout.LayoutParams(w, this.getHeight());
		this.setLayoutParams(s);
	}

	/**
	 * loadData must run before getYAxisList, because it opens recordSource; the paints need the
	 * attribute values; the child views come last, because they read all of the above when drawn.
	 */
	public void init() {
		this.acPoints = new ArrayList<PointF>();
		this.pcPoints = new ArrayList<PointF>();
		this.amPoints = new ArrayList<PointF>();
		this.pmPoints = new ArrayList<PointF>();
		this.dataPoints = new ArrayList<PointF>();
		this.dataDates = new ArrayList<Date>();
		this.scaleDay = ChartScale.Seven;
		this.cursorCalendar = Calendar.getInstance();
		this.endCalendar = Calendar.getInstance();
		// endCalendar is one day after startOfToday, so today's readings fall at or left of
		// xRight; startCalendar is 100 days before it.
		this.endCalendar.setTime(DateUtils.startOfToday());
		this.endCalendar.add(Calendar.DATE, 1);
		this.startCalendar = Calendar.getInstance();
		this.startCalendar.setTime(this.endCalendar.getTime());
		this.startCalendar.add(Calendar.DATE, -100);
		this.updateTickStep();
		this.loadData();

		if (this.isInEditMode()) {
			this.yLabels = new String[] { "2.0", "1.78", "1.56", "1.33",
					"1.11", "0.89", "0.67", "0.44", "0.22", "0" };

		} else {
			this.yLabels = this.getYAxisList();
		}
		// The top label becomes the plotting ceiling, so a label set topped by 2.0 clamps every
		// higher reading to 2.0.
		this.maxYValue = Float.parseFloat(this.yLabels[0]);

		this.initLabelPaint();
		this.initGridPaint();
		this.initFillPaint();
		this.initLinePaint();
		this.initDotPaint();
		this.initCurvePaint();
		this.initThresholdPaint();
		this.initDashPaint();
		this.initDotFillPaint();
		this.addChildViews();
	}

	private void initCurvePaint() {
		this.curvePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.curvePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.curvePaint.setColor(this.curveColor);

		// The attribute defaults are positive, so the 2.5 dp fallback applies only when the
		// attribute itself is zero or negative; the other init*Paint methods follow the same rule.
		if (this.curveWidth > 0) {
			this.curvePaint.setStrokeWidth(this.curveWidth);
		} else {
			this.curvePaint.setStrokeWidth(UiUtils.toPixels(this.getContext(),
					2.5f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	private void initDotPaint() {
		this.dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.dotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.dotPaint.setColor(this.curveColor);
		if (this.dotWidth > 0) {
			this.dotPaint.setStrokeWidth(this.dotWidth);
		} else {
			this.dotPaint.setStrokeWidth(UiUtils.toPixels(this.getContext(),
					2.5f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}
	
	private void initDotFillPaint() {
		this.dotFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.dotFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}

	private void initDashPaint() {
		this.dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Stroke style lets the path effect that TickView sets stamp circles along each line; the
		// width is always 2.5 dp.
		this.dashPaint.setStyle(Paint.Style.STROKE);
		this.dashPaint.setColor(this.dashColor);
		this.dashPaint.setStrokeWidth(UiUtils.toPixels(this.getContext(), 2.5f,
				TypedValue.COMPLEX_UNIT_DIP));
	}

	private void initThresholdPaint() {
		this.thresholdPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.thresholdPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.thresholdPaint.setColor(this.thresholdColor);
		if (this.thresholdWidth > 0) {
			this.thresholdPaint.setStrokeWidth(this.thresholdWidth);
		} else {
			this.thresholdPaint.setStrokeWidth(UiUtils.toPixels(this.getContext(),
					2.5f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		// Values are read by index from StyleableIds.trendChartAttrs, so each index must match the
		// position of its attribute in that array; the array is recycled in finally even if a read
		// throws.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				StyleableIds.trendChartAttrs, 0, 0);

		try {

			this.labelColor = a.getColor(12, Color.BLACK);
			this.labelTextSize = a.getDimension(14, 10);

			this.gridColor = a.getColor(9, Color.BLACK);
			this.gridWidth = a.getDimension(10, 2);

			this.fillWidth = a.getDimension(8, 2);
			this.fillAlpha = a.getInt(7, 100);

			// value line
			this.lineColor = a.getColor(11, Color.BLACK);
			this.lineWidth = a.getDimension(1, 2);

			this.curveColor = a.getColor(11, Color.BLACK);
			this.dotWidth = a.getDimension(18, 2);
			this.accentColor = a.getColor(15, Color.BLACK);
			this.curveWidth = a.getDimension(16, 2);

			this.thresholdColor = a.getColor(21, Color.BLACK);
			this.thresholdWidth = a.getDimension(22, 2);

			this.dotRadius = a.getDimension(29, 2);
			this.emptyColor = a.getColor(24, Color.BLACK);
			this.dashColor = a.getColor(25, Color.BLACK);

			this.topOffset = a.getDimension(26, 10);
			this.bottomOffset = a.getDimension(4, 10);
			this.xAxisOffset = a.getDimension(30, 4f);

		} finally {
			a.recycle();
		}

	}

	/**
	 * 初始化Label画笔
	 */
	private void initLabelPaint() {
		this.labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.labelPaint.setColor(this.labelColor);
		// Centre alignment makes each date label centre on its day's x position.
		this.labelPaint.setTextAlign(Paint.Align.CENTER);

		if (this.labelTextSize > 0) {
			this.labelPaint.setTextSize(this.labelTextSize);
		} else {
			this.labelPaint.setTextSize(UiUtils.toPixels(this.getContext(),
					10f, TypedValue.COMPLEX_UNIT_SP));
		}
	}

	/**
	 * 初始化网器画笔
	 */
	private void initGridPaint() {
		this.gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.gridPaint.setColor(this.gridColor);

		if (this.gridWidth > 0) {
			this.gridPaint.setStrokeWidth(this.gridWidth);
		} else {
			this.gridPaint.setStrokeWidth(UiUtils.toPixels(this.getContext(),
					0.5f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	/**
	 * 初始化填充画笔
	 */
	private void initFillPaint() {
		this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.fillPaint.setColor(this.gridColor);
		this.fillPaint.setAlpha(this.fillAlpha);

		if (this.fillWidth > 0) {
			this.fillPaint.setStrokeWidth(this.fillWidth);
		} else {
			this.fillPaint.setStrokeWidth(UiUtils.toPixels(this.getContext(),
					0.2f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	/**
	 * 初始化画直线所需画笔
	 */
	private void initLinePaint() {
		this.linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.linePaint.setColor(this.lineColor);

		if (this.lineWidth > 0) {
			this.linePaint.setStrokeWidth(this.lineWidth);
		} else {
			this.linePaint.setStrokeWidth(UiUtils.toPixels(this.getContext(),
					2.5f, TypedValue.COMPLEX_UNIT_DIP));
		}
	}

	/**
	 * 构造子视图
	 */
	private void addChildViews() {
		// The order of addView sets the drawing order: bands and labels first, then the limit
		// lines, the series and finally the dots on top.
		this.axisView = new AxisView(this.getContext());
		this.addView(this.axisView);
		this.tickView = new TickView(this.getContext());
		this.addView(this.tickView);
		this.acView = new SeriesView(this.getContext(), MealTiming.AC);
		this.addView(this.acView);
		this.pcView = new SeriesView(this.getContext(), MealTiming.PC);
		this.addView(this.pcView);
		this.amView = new SeriesView(this.getContext(), MealTiming.AM);
		this.addView(this.amView);
		this.pmView = new SeriesView(this.getContext(), MealTiming.PM);
		this.addView(this.pmView);
		this.dotView = new DotView(this.getContext());
		this.addView(this.dotView);
	}

	private void computeScale() {
		// For example, with dayWidth 100 and the Thirdty scale: interval 16 gives 6.25 px per
		// interval, dayStep 5 gives 20 px per day, and each label 100 px apart therefore steps 5
		// days.
		this.pixelsPerInterval = this.dayWidth / this.getInnerInterval();

		// minute
		this.pixelsPerSlot = this.dayWidth / this.dayStep;
		this.pixelsPerMinute = this.pixelsPerSlot / (24 * 60);
	}

	/**
	 * 构建日期X轴映射
	 */
	private void buildDateAxis() {
		// Each key is endCalendar's time moved back one day per step, placed pixelsPerSlot apart
		// leftward from xRight. The loop tests p before updating it, so one key below xLeft is
		// also added. For example, with xRight 1000, xLeft 50 and a slot of 100, keys run from
		// 1000 down to 0.
		if (null == this.dateXAxisMap) {
			this.dateXAxisMap = new HashMap<Date, Float>();
		} else {
			this.dateXAxisMap.clear();
		}

		// 从结束日期开始，由右向左映射每天的X坐标
		final Calendar c = Calendar.getInstance();
		c.setTime(this.endCalendar.getTime());
		float p = 0;
		float i = 0;

		p = this.xRight;

		while (p >= this.xLeft) {
			p = this.xRight - this.pixelsPerSlot * i;
			this.dateXAxisMap.put(c.getTime(), p);
			c.add(Calendar.DAY_OF_MONTH, -1);
			i++;
		}
	}

	/**
	 * Empty on purpose: the children are placed from onSizeChanged, so a normal layout pass does
	 * not move them.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {}

	/**
	 * Margins are measured from getTop and getBottom. For example, with a bottom of 600,
	 * bottomOffset 10 and a label height of 20, yBaseline is 600 - 10 - 20 - 10 = 560. The steps
	 * run in order: the scale is needed by the date map, plotting fills the points and dates,
	 * loadRecords reads those dates and the map to set scrollToX, and layoutChildren sizes the
	 * children from the points.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		final float pLeft = this.getPaddingLeft() + this.getPaddingRight();
		final float pTop = this.getPaddingTop() + this.getPaddingBottom();
		final float cWidth = w - pLeft;
		final float cHeight = h - pTop;

		final float labelTextHeight = UiUtils.getTextHeight(this.labelPaint);

		this.gridTop = this.getTop() + this.topOffset
				+ (labelTextHeight * 0.5f);
		this.yBaseline = this.getBottom() - this.bottomOffset - labelTextHeight
				- (0.5f * labelTextHeight);

		this.yStep = (this.yBaseline - this.gridTop)
				/ ((float) this.yLabels.length - 1);

		this.pixelsPerUnit = Math.abs(this.gridTop - this.yBaseline)
				/ this.maxYValue;

		this.dayWidth = this.widthInOnePage / 7f;

		this.xLeft = this.getLeft() + (this.dayWidth * 0.5f);
		this.xRight = this.getRight() - (this.dayWidth * 0.5f);

		this.labelY = this.getBottom() - this.xAxisOffset;
		
		
		this.computeScale();
		this.buildDateAxis();
		this.plotRecords();
		this.loadRecords();
		
		
		this.layoutChildren(cWidth, cHeight);
	}

	/**
	 * 取得每个竖线间隔的天数
	 */
	private int getInnerInterval() {
		// Returns 0 for any other scale value, which computeScale then divides by.
		int interval = 0;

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
			break;
		}

		return interval;
	}

	/**
	 * 根据不同的缩放比例设置间隔
	 */
	private void updateTickStep() {
		// The step sets how many days each label and slot advances; any other scale falls back to
		// one day.
		switch (this.scaleDay) {
		case Seven:
			this.dayStep = 1;
			break;
		case Foruteen:
			this.dayStep = 2;
			break;
		case Thirdty:
			this.dayStep = 5;
			break;
		default:
			this.dayStep = 1;
			break;
		}
	}

	/**
	 * The measure-spec modes are ignored: the width is at least padding plus the suggested
	 * minimum, and the height is raised to minHeight when one is set.
	 */
	@Override
	protected void onMeasure(int wms, int hms) {
		final int minWidth = this.getPaddingLeft() + this.getPaddingRight()
				+ this.getSuggestedMinimumWidth();
		int w = Math.max(minWidth, MeasureSpec.getSize(wms));
		int h = MeasureSpec.getSize(hms);

		if ((this.minHeight > 0) && (h < this.minHeight)) {
			h = this.minHeight;
		}

		this.setMeasuredDimension(w, h);
	}

	/**
	 * Also sets widthInOnePage: the screen width minus 51 dp, or 403 in edit mode. The total width
	 * is that page width times 13, 6 or 3 for the three scales (4, 2 or 1 in edit mode); for
	 * example, a 927 px page on Seven gives 12051.
	 */
	@Override
	protected int getSuggestedMinimumWidth() {
		if (this.isInEditMode()) {
			this.widthInOnePage = 403;
		} else {
			Map<String, Integer> m = UiUtils.getScreenSize(this.getContext());
			this.widthInOnePage = m.get("SCREEN_WIDTH")
					- Math.round(UiUtils.toPixels(this.getContext(), 51,
							TypedValue.COMPLEX_UNIT_DIP));
		}

		int width = 0;

		switch (this.scaleDay) {
		case Seven:
			if (this.isInEditMode()) {
				width = this.widthInOnePage * 4;
			} else {
				width = this.widthInOnePage * 13;
			}
			break;
		case Foruteen:
			if (this.isInEditMode()) {
				width = this.widthInOnePage * 2;
			} else {
				width = this.widthInOnePage * 6;
			}
			break;
		case Thirdty:
			if (this.isInEditMode()) {
				width = this.widthInOnePage;
			} else {
				width = this.widthInOnePage * 3;
			}
			break;
		default:
			break;
		}

		return width;
	}

	/**
	 * The children are laid out in content coordinates from 0 to cWidth, while the points carry
	 * this view's offsets; each child subtracts its own left and top when it draws.
	 */
	private void layoutChildren(float cWidth, float cHeight) {
		final RectF pageBounds = new RectF(0, 0, cWidth, cHeight);
		/**
		 * 低限与高限对应的Y坐标
		 */
		final float eBottom = this.yBaseline - this.lowLimit
				* this.pixelsPerUnit;
		final float eTop = this.yBaseline - this.highLimit * this.pixelsPerUnit;
		final RectF tickBounds = new RectF(0, eTop - this.tickOffset, cWidth,
				eBottom + this.tickOffset);

		final RectF acBounds = this.computeBounds(this.acPoints, cWidth, cHeight);
		
		final RectF pcBounds = this.computeBounds(this.pcPoints, cWidth, cHeight);
		
		final RectF amBounds = this.computeBounds(this.amPoints, cWidth, cHeight);
		final RectF pmBounds = this.computeBounds(this.pmPoints, cWidth, cHeight);
		final RectF dotBounds = this.computeBounds(this.dataPoints, cWidth, cHeight);

		this.axisView.layout((int) pageBounds.left, (int) pageBounds.top,
				(int) pageBounds.right, (int) pageBounds.bottom);

		this.tickView.layout((int) tickBounds.left, (int) tickBounds.top,
				(int) tickBounds.right, (int) tickBounds.bottom);

		this.acView.layout((int) acBounds.left, (int) acBounds.top,
				(int) acBounds.right, (int) acBounds.bottom);

		this.pcView.layout((int) pcBounds.left, (int) pcBounds.top,
				(int) pcBounds.right, (int) pcBounds.bottom);
		
		this.amView.layout((int) amBounds.left, (int) amBounds.top,
				(int) amBounds.right, (int) amBounds.bottom);
		
		this.pmView.layout((int) pmBounds.left, (int) pmBounds.top,
				(int) pmBounds.right, (int) pmBounds.bottom);

		this.dotView.layout((int) dotBounds.left, (int) dotBounds.top,
				(int) dotBounds.right, (int) dotBounds.bottom);
	}

	/**
	 * Takes the bounding box of the points, padded by 10 px, on copies sorted by x and then by y.
	 * Any dimension narrower than the container widens to the full container, and an empty list
	 * gives the whole container, so in practice a child usually covers the full area.
	 */
	private RectF computeBounds(List<PointF> paths, float w, float h) {
		RectF bounds = null;
		float dx = 10;
		float dy = 10;

		if (paths.size() > 0) {
			List<PointF> tmpPaths = new ArrayList<PointF>();
			tmpPaths.addAll(paths);
			Collections.sort(tmpPaths, new Comparator<PointF>() {

				@Override
				public int compare(PointF object1, PointF object2) {
					return Float.compare(object1.x, object2.x);
				}

			});

			float minX = tmpPaths.get(0).x;
			float maxX = tmpPaths.get(tmpPaths.size() - 1).x;

			Collections.sort(tmpPaths, new Comparator<PointF>() {

				@Override
				public int compare(PointF object1, PointF object2) {
					return Float.compare(object1.y, object2.y);
				}

			});

			float minY = tmpPaths.get(0).y;
			float maxY = tmpPaths.get(tmpPaths.size() - 1).y;

			float height = Math.abs(maxY - minY);
			float width = maxX - minX;

			minX -= dx;
			maxX += dx;

			minY -= dy;
			maxY += dy;

			if (width < w) {
				minX = 0;
				maxX = w;
			}

			if (height < h) {
				minY = 0;
				maxY = h;
			}

			bounds = new RectF(minX, minY, maxX, maxY);
		} else {
			bounds = new RectF(0, 0, w, h);
		}

		return bounds;
	}

	/**
	 * The record source must be open before the records load; in edit mode no database is touched.
	 */
	private void loadData() {
		if (this.isInEditMode()) {
			this.fillSampleRecords();
		} else {
			this.openRecordSource();
			this.loadLimits();
			this.records = this.loadRecords2();
		}
	}

	/**
	 * 计算滚动到的X坐标
	 */
	private void loadRecords() {
		// The centre date is placed 3.5 day widths right of the scroll position, which centres it
		// in a seven-day page. Otherwise, the day after the latest reading is shifted by 6.5 day
		// widths, so that day becomes the rightmost column. Failing both, the scroll goes to the
		// far right edge.
		Float f = null;
		if (null != this.centerDate) {
			f = this.dateXAxisMap.get(this.centerDate);
		}

		boolean notFound = true;

		if (null != f) {
			this.scrollToX = f - (Math.round(this.dayWidth * 3.5f));
			notFound = false;
		}
		if (notFound) {
			Collections.sort(this.dataDates, new Comparator<Date>() {

				@Override
				public int compare(Date object1, Date object2) {
					return object1.compareTo(object2);
				}
			});

			if (this.dataDates.size() > 0) {
				final Calendar c = Calendar.getInstance();
				c.setTime(this.dataDates.get(this.dataDates.size() - 1));
				c.add(Calendar.DAY_OF_MONTH, 1);
				// The lookup succeeds only if startOfDay yields exactly one of the map keys.
				Date d = DateUtils.startOfDay(c.getTime());
				f = this.dateXAxisMap.get(d);

				if (null != f) {
					this.scrollToX = f - (Math.round(this.dayWidth * 6.5D));
					notFound = false;
				}
			}

			if (notFound) {
				this.scrollToX = this.getWidth();
			}
		}
	}

	/**
	 * 加载区间内的血酮记录
	 */
	private List<TrendRecord> loadRecords2() {
		// Keeps readings of type KT from both record classes, then fetches each one again by id,
		// one lookup per match, to get the RecordEntity that TrendRecord holds.
		final Object demoMode = PreferencesUtils.getPreference(this.getContext(), "DEMO_MODE", Boolean.FALSE);

		final List<Measurement> lastRecords = this.recordSource.loadRecords(this.startCalendar.getTime(), this.endCalendar.getTime(), Boolean.valueOf(demoMode.toString()));

		List<TrendRecord> rs = new ArrayList<TrendRecord>();
		TrendRecord r = null;
		RecordEntity nr = null;

		for (Measurement lastRecord1 : lastRecords) {
			boolean isKT = false;
			if (lastRecord1 instanceof GlucoseRecord) {
				final GlucoseRecord r2 = (GlucoseRecord)lastRecord1;
				MeasureType mt= r2.getType();
				if (mt == MeasureType.KT) {
					isKT = true;
				}

			} else {
				final MeasurementRecord r3 = (MeasurementRecord)lastRecord1;
				MeasureType mt= r3.getType();
				if (mt == MeasureType.KT) {
					isKT = true;
				}
			}
			if (isKT) {
				nr = this.recordSource.getRecordById(lastRecord1.getId(),
						Boolean.valueOf(demoMode.toString()));
				r = new TrendRecord();
				r.setRecord(nr);
				rs.add(r);
			}
		}

		return rs;
	}

	private void loadLimits() {
		// The stored limits are converted with uaMgdLToMmol before they are compared against the
		// axis scale.
		final float kLow = (Float) PreferencesUtils.getPreference(this.getContext(), "KT_LOW", DefaultThresholds.KT_LOW_DEFAULT);
		final float kHigh = (Float) PreferencesUtils.getPreference(this.getContext(), "KT_HIGH", DefaultThresholds.KT_HIGH_DEFAULT);
		this.lowLimit = (float) GlucoseUtils.uaMgdLToMmol(kLow);
		this.highLimit = (float) GlucoseUtils.uaMgdLToMmol(kHigh);
	}

	private void openRecordSource() {
		final Object demoMode = PreferencesUtils.getPreference(this.getContext(), "DEMO_MODE", Boolean.FALSE);
		this.dbHelper = DbHelper.getInstance(this.getContext());
		this.database = this.dbHelper.getDatabase();
		// The demo flag selects which service instance the chart reads from.
		this.recordSource = BloodStatsService.getInstance(this.database, Boolean.valueOf(demoMode.toString()));
	}

	/**
	 * Readings whose mode-1 value falls outside KT_MIN to KT_MAX are skipped, so they get no point
	 * and no date. The y value uses the mode-0 value, capped at maxYValue. The x value moves from
	 * xRight by the minutes between the reading and endCalendar, in the direction chosen by the
	 * date comparison. For example, a reading 36 hours earlier with 100 px per day lies 2160
	 * minutes times about 0.0694, which is 150 px, left of xRight.
	 */
	private void plotRecords() {
		// Clearing first keeps repeated size changes from piling up duplicate points and dates.
		this.clearPoints();
		Double value = null;
		float yPos = 0;
		float xPos = 0;
		TrendRecord tr;
		long diff;

		for (final TrendRecord record : this.records) {
			tr = record;
			RecordEntity r= tr.getRecord();
			Date d = new Date(r.getTime());
			diff = DateUtils.minutesBetween(r.getTime(), this.endCalendar.getTimeInMillis());
			value = GlucoseUtils.toUnitValue(r.getValue(), 1);
			
			if ((value < DefaultThresholds.KT_MIN.floatValue()) || (value > DefaultThresholds.KT_MAX.floatValue())) {
				continue;
			}

			yPos = (float) GlucoseUtils.toUnitValue(r.getValue(), 0);
			
			yPos = yPos >= this.maxYValue ? this.maxYValue : yPos;

			final int c= d.compareTo(this.endCalendar.getTime());
			
			if (c == 0) {
				xPos = this.xRight;
			} else if(c > 0) {
				xPos = this.xRight + this.pixelsPerMinute * diff;
			} else {
				xPos = this.xRight - this.pixelsPerMinute * diff;
			}

			yPos = this.yBaseline - yPos * this.pixelsPerUnit;

			this.dataPoints.add(new PointF(xPos, yPos));
			tr.setPosition(xPos, yPos);

			this.dataDates.add(d);
		}
	}

	/**
	 * The group draws nothing itself; all painting happens in the child views.
	 */
	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
	}

	/**
	 * 在 ViewGroup 中添加自己的虚拟 view
	 */
	private class AxisView extends View {

		/**
		 * Draws the background bands and the date labels across the full content area.
		 */
		public AxisView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas c) {
			super.onDraw(c);
			this.drawBands(c);
			this.drawXLabels(c);
		}

		/**
		 * Fills the gap below every even-indexed label with light gray, giving alternating
		 * stripes; the last label has no gap below it, so 10 labels give 5 stripes. A new paint is
		 * made on every draw.
		 */
		private void drawBands(Canvas c) {
			final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setStyle(Paint.Style.FILL_AND_STROKE);
			p.setColor(Color.LTGRAY);
			int count = TrendChartViewKetone.this.yLabels.length;
			float top = 0;
			float bottom = 0;

			for (int i = 0; i < count; i++) {
				if ((i % 2) == 0) {
					top = TrendChartViewKetone.this.gridTop + i
							* TrendChartViewKetone.this.yStep;

					if (i < (TrendChartViewKetone.this.yLabels.length - 1)) {
						bottom = TrendChartViewKetone.this.gridTop
								+ (i + 1) * TrendChartViewKetone.this.yStep;

						c.drawRect(this.getLeft(), top, this.getRight(),
								bottom, p);
					}
				}
			}
		}

		/**
		 * Walks leftward from xRight in steps of dayWidth, moving the shared cursorCalendar back
		 * dayStep days per label; it is reset to endCalendar on each draw, so repeated draws give
		 * the same dates. The loop tests p before updating it, so one label left of xLeft is also
		 * drawn.
		 */
		private void drawXLabels(Canvas c) {
			final float bottomY = TrendChartViewKetone.this.labelY;
			int i = 0;
			float p = TrendChartViewKetone.this.xRight;

			TrendChartViewKetone.this.cursorCalendar
					.setTime(TrendChartViewKetone.this.endCalendar.getTime());

			while (p >= TrendChartViewKetone.this.xLeft) {
				p = TrendChartViewKetone.this.xRight - i
						* TrendChartViewKetone.this.dayWidth;
				final String date = this.isInEditMode() ? "01/01" : DateUtils
						.formatShortDate(this.getContext(),
								TrendChartViewKetone.this.cursorCalendar
										.getTime());
				c.drawText(date, p, bottomY,
						TrendChartViewKetone.this.labelPaint);

				TrendChartViewKetone.this.cursorCalendar
						.add(Calendar.DATE, -TrendChartViewKetone.this.dayStep);
				i++;
			}
		}
	}

	/**
	 * 高低限虚线
	 */
	private class TickView extends View {

		/**
		 * Draws two dotted lines, made of radius-2 circles spaced 15 px apart, in four
		 * quarter-width segments.
		 */
		public TickView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// 圆点虚线
			final Path p = new Path();

			p.addCircle(0, 2, 2, Path.Direction.CCW);

			final PathDashPathEffect pde = new PathDashPathEffect(p, 15, 0,
					PathDashPathEffect.Style.ROTATE);

			TrendChartViewKetone.this.dashPaint.setPathEffect(pde);
			final float tickWidth = canvas.getWidth()/4;
			
			// The lower line sits tickOffset above the bottom edge at the low-limit y and is drawn
			// only when lowLimit is non-zero. Otherwise dashPaint is recoloured to emptyColor for
			// the upper line; each draw starts again from dashColor.
			TrendChartViewKetone.this.dashPaint.setColor(TrendChartViewKetone.this.dashColor);
			if (TrendChartViewKetone.this.lowLimit != 0) {
				for (int i = 0; i < 4; i++) {
					final Path wallpath = new Path();
					wallpath.moveTo(tickWidth * i, canvas.getHeight() - tickOffset);
					wallpath.lineTo(tickWidth * (i + 1), canvas.getHeight() - tickOffset);
					canvas.drawPath(wallpath, TrendChartViewKetone.this.dashPaint);
				}
			} else {
				TrendChartViewKetone.this.dashPaint.setColor(emptyColor);
			}
			
			for (int i = 0; i < 4; i++) {
				final Path wallpath = new Path();
				wallpath.moveTo(tickWidth * i, 0 + tickOffset);
				wallpath.lineTo(tickWidth * (i + 1), 0 + tickOffset);
				canvas.drawPath(wallpath, TrendChartViewKetone.this.dashPaint);
			}

		}

	}

	/**
	 * 绘制数据连线
	 */
	private class SeriesView extends View {

		/**
		 * Every instance draws the same dataPoints, offset by its own position so that the points
		 * map onto its canvas.
		 */
		private MealTiming lineType;

		public SeriesView(Context context, MealTiming type) {
			super(context);
			this.lineType = type;
		}

		@Override
		protected void onDraw(Canvas c) {
			super.onDraw(c);

			final int originX = this.getLeft();
			final int originY = this.getTop();

			TrendChartViewKetone.this.drawSeries(c, originX, originY, TrendChartViewKetone.this.dataPoints, this.lineType);
		}
	}

	/**
	 * Sorts the shared list in place by descending x and draws a segment between each pair of
	 * neighbouring points. Stopping at size minus 2 keeps j + 1 in range, and a list with fewer
	 * than two points draws nothing.
	 */
	private void drawSeries(Canvas c, int originX, int originY,
			List<PointF> dataPoints2, MealTiming lineType2) {
		
			Collections.sort(dataPoints2, new Comparator<PointF>() {

				@Override
				public int compare(PointF object1, PointF object2) {
					if (object1.x > object2.x) {
						return -1;
					} else if (object1.x < object2.x) {
						return 1;
					}

					return 0;
				}
			});

			float startX = 0;
			float startY = 0;
			float endX = 0;
			float endY = 0;

			int n = dataPoints2.size() - 2;
			int len = dataPoints2.size();

			PointF point = null;
			PointF tmp = null;

			for (int j = 0; j < len; j++) {
				point = dataPoints2.get(j);

				if (dataPoints2.size() >= 2) {
					if (j <= n) {
						startX = point.x - originX;
						startY = point.y - originY;
						tmp = dataPoints2.get(j + 1);
						endX = tmp.x - originX;
						endY = tmp.y - originY;

						c.drawLine(startX, startY, endX, endY,
								TrendChartViewKetone.this.curvePaint);
					}
				}
			}
	}

	/**
	 * Draws one filled circle per record at the position that plotRecords stored, shifted into
	 * this view's coordinates.
	 */
	private class DotView extends View {
		public DotView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas c) {
			super.onDraw(c);

			final int originX = this.getLeft();
			final int originY = this.getTop();

			float x = 0;
			float y = 0;

			for (final PointF r : TrendChartViewKetone.this.dataPoints) {
				
				TrendChartViewKetone.this.dotFillPaint.setColor(TrendChartViewKetone.this.curveColor);
				x = r.x - originX;
				y = r.y - originY;

				c.drawCircle(x, y, TrendChartViewKetone.this.dotRadius, TrendChartViewKetone.this.dotFillPaint);
			}
		}
	}

	/**
	 * Also clears dataDates, so the scroll target comes only from the current plot.
	 */
	private void clearPoints() {
		this.acPoints.clear();
		this.pcPoints.clear();
		this.amPoints.clear();
		this.pmPoints.clear();
		this.dataPoints.clear();
		this.dataDates.clear();
	}

	/**
	 * Builds edit-mode records from DemoTemplates. Each one is dated today minus (31 - DAYS[i])
	 * days, at the hour, minute and second read from character positions 0 to 2, 3 to 5 and 6 to 8
	 * of TIMES[i]; for example, "08:30:15" gives 8, 30 and 15.
	 */
	private void fillSampleRecords() {
		this.lowLimit = 70f;
		this.highLimit = 140f;

		this.records = new ArrayList<TrendRecord>();
		final int len = DemoTemplates.DAYS.length;
		GlucoseRecord r = null;

		for (int i = 0; i < len; i++) {
			r = new GlucoseRecord();

			final Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH,
					-(31 - DemoTemplates.DAYS[i]));

			String hour = null;
			String min = null;
			String second = null;

			hour = DemoTemplates.TIMES[i].substring(0, 2);
			min = DemoTemplates.TIMES[i].substring(3, 5);
			second = DemoTemplates.TIMES[i].substring(6, 8);

			c.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hour));
			c.set(Calendar.MINUTE, Integer.valueOf(min));
			c.set(Calendar.SECOND, Integer.valueOf(second));
			c.set(Calendar.MILLISECOND, 0);

			r.setDate(c.getTime());
			r.setValue(DemoTemplates.VALUES[i]);
			r.setMeasureMethod(toContextTag(DemoTemplates.TAGS[i]
					.getValue()));

			TrendRecord tr = new TrendRecord();
			tr.setGlucoseRecord(r);
			this.records.add(tr);
		}
	}
	
	/**
	 * Maps tag 1 to AC, 2 to PC and 3 to QC; any other value gives General.
	 */
	private MeasureMethod toContextTag(int content) {
		MeasureMethod t = MeasureMethod.General;

		switch (content) {
		case 1:
			t = MeasureMethod.AC;
			break;
		case 2:
			t = MeasureMethod.PC;
			break;
		case 3:
			t = MeasureMethod.QC;
			break;
		default:
			t = MeasureMethod.General;
			break;
		}

		return t;
	}

	public String[] getYLabels() {
		return this.yLabels;
	}

	public float getScrollToX() {
		return this.scrollToX;
	}

	public void setMinHeight(int minHeight) {
		this.minHeight = minHeight;
	}

	public void setCenterDate(Date day) {
		this.centerDate = day;
	}

	public List<TrendRecord> getRecords() {
		return this.records;
	}

	/**
	 * Only dayStep changes here; the widths and positions change after the next measure and
	 * refreshLayout or size change.
	 */
	public void setScaleDay(ChartScale scaleDay) {
		this.scaleDay = scaleDay;
		this.updateTickStep();
	}

	/**
	 * Null until the first size change builds the map.
	 */
	public Map<Date, Float> getChartDateXAxisMap() {
		return this.dateXAxisMap;
	}

	public int getWidthInOnePage() {
		return this.widthInOnePage;
	}

	public ChartScale getScaleDay() {
		return this.scaleDay;
	}

	/**
	 * Measures from the right edge, 30 slots plus half of getInnerInterval() intervals, with
	 * integer halving. For example, a 100 px slot and interval 4 at 25 px give 3000 + 50, so the
	 * result is getWidth() minus 3050.
	 */
	public int getMinimizedDatePos() {
		int pos = 0;
		int interval = this.getInnerInterval();
		/* 1/2 innerInterval */
		pos = (int) (pos + this.pixelsPerSlot
				* 30 + (interval / 2)
				* this.pixelsPerInterval);

		pos = this.getWidth() - pos;

		return pos;
	}
}
