/*
 * Displays the blood-glucose and HbA1c trend chart on top of the data loading inherited from
 * Hba1cTrendFragment. onCreateView inflates the layout, binds the views and wires the back button
 * and top bar, then calls loadData. loadData runs the parent calculation and pushes its period
 * averages and HbA1c estimates into the chart and the glucose Y axis. refresh repeats loadData,
 * redraws the chart and only then fills the HbA1c Y axis from the chart's labels.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.medical.GlucoseDisplayUnit;
import app.medical.Hba1cUnit;
import app.medical.NavTarget;

import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.view.BgHba1cTrendChartView;
import com.cyrobex.tdlink.hm.view.Hba1cYAxisView;
import com.cyrobex.tdlink.hm.view.TrendChartYAxisView;

public class BgHba1cTrendFragment extends Hba1cTrendFragment {
    private ImageButton backButton;
    private TextView bgUnitText;
    private TextView hba1cUnitText;

    private BgHba1cTrendChartView trendChartView;
    private TrendChartYAxisView trendYAxisView;
    private Hba1cYAxisView hba1cYAxisView;

    private RelativeLayout topBarLayout;

    /**
     * Every field filled here is used by loadData and setClickListeners, so this must run before
     * either of them.
     */
    private void bindViews(View v) {
        backButton = (ImageButton)v.findViewById(R.id.btn_back);
        bgUnitText = (TextView)v.findViewById(R.id.tv_bg_unit);
        hba1cUnitText = (TextView)v.findViewById(R.id.tv_hba1c_unit);

        trendChartView = (BgHba1cTrendChartView)v.findViewById(R.id.trend_chart_view);
        trendYAxisView = (TrendChartYAxisView)v.findViewById(R.id.trend_chart_y_axix_view);
        hba1cYAxisView = (Hba1cYAxisView)v.findViewById(R.id.hba1c_yaxisview);
        topBarLayout = (RelativeLayout)v.findViewById(R.id.top_button_bar_background);
    }

    public static BgHba1cTrendFragment newInstance() {
        return new BgHba1cTrendFragment();
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleNavigation(NavTarget.Back, null);
        }
    };
    /**
     * Tapping the top bar pops the parent fragment's back stack, which is the same effect
     * handleNavigation has in the parent class.
     */
    private View.OnClickListener homeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getParentFragment().getFragmentManager().popBackStack();
        }
    };

    private void setClickListeners() {
        backButton.setOnClickListener(backClickListener);

        topBarLayout.setOnClickListener(homeClickListener);
    }

    @Override
    protected void loadData() {
        super.loadData();

        // The glucose label starts as mg/dL and switches only for mmol/L; the HbA1c label likewise
        // stays at R.string.po unless hba1cUnit is mmolL.
        bgUnitText.setText(R.string.mg_dl);
        if(glucoseUnit == GlucoseDisplayUnit.mmolL) {
            bgUnitText.setText(R.string.mmol_l);
        }
        hba1cUnitText.setText(R.string.po);
        if(hba1cUnit == Hba1cUnit.mmolL) {
            hba1cUnitText.setText(R.string.mol);
        }

        // 先画趋势图
        trendChartView.setValues(bgAverages, hba1cValues);
        // The glucose axis labels are read back from the chart after setValues, so they reflect
        // the values just set.
        trendYAxisView.setYLabels(trendChartView.getBgYLabels());
    }

    public void refresh() {
        loadData();
        trendChartView.refresh();
        // HbA1c axis labels are taken only after the chart refresh and only on this path, since
        // loadData from onCreateView never sets that axis.
        hba1cYAxisView.setYLabels(trendChartView.getHba1cYLabels());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's result is discarded; this class inflates its own layout and returns that
        // instead.
        super.onCreateView(inflater, container, savedInstanceState);

        View contentView = inflater.inflate(R.layout.bg_hba1c_trend, container, false);
        bindViews(contentView);
        setClickListeners();

        loadData();

        return contentView;
    }

}
