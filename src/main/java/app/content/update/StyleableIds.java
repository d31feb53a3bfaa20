package app.content.update;

import com.cyrobex.tdlink.hm.R;

/**
 * Attribute arrays of the chart views, read by index with obtainStyledAttributes.
 * They point at the arrays that aapt builds from res/values/attrs.xml (sorted by attribute id).
 */
public final class StyleableIds {

    public static final int[] TrendChartView = R.styleable.TrendChartView;

    public static final int[] trendChartAttrs = R.styleable.TrendChartView;

    public static final int[] BgHba1cTrendChartView = R.styleable.TrendChartView;

    public static final int[] trendChartYAxis = R.styleable.ChartAxis;

    public static final int[] DiaryXAixsView = R.styleable.ChartAxis;

    private StyleableIds() {
    }
}
