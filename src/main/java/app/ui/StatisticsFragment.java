/*
 * Shows blood glucose statistics for the last 7, 14 or 30 days, filtered by a meal slot: record
 * count, low, normal and high counts, average, standard deviation and a pie gauge. loadData asks
 * BloodStatsService for two maps over the chosen date range, one keyed by GlucoseType and one by
 * MealPeriod. renderStatistics then picks one entry from those maps by slotFilter and writes it
 * into the views. A change of day range reloads and redraws, while the meal-slot radios and the
 * Italian-locale wheel button only change slotFilter and redraw from the cached maps. The first
 * load waits for a layout pass that gives the pie view a width, and the last day and slot choices
 * are saved in preferences and replayed on start and after a sync broadcast.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.demo.BloodStatsService;
import app.medical.ChartScale;
import app.medical.GlucoseDisplayUnit;
import app.medical.GlucoseType;
import app.medical.MealPeriod;
import app.model.LabResult;
import app.util.DateUtils;
import app.util.DbHelper;
import app.util.ExportUtils;
import app.util.GaugeBitmapRenderer;
import app.util.GlucoseUtils;
import app.util.NumberUtils;
import app.util.PreferencesUtils;

import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.view.PieSlice;
import com.cyrobex.tdlink.hm.widget.actionsheet.SubSlotWheelButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class StatisticsFragment extends Fragment {
    /**
     * Takes no arguments; all state is set up later by the lifecycle callbacks.
     */
    public static StatisticsFragment newInstance() {
        return new StatisticsFragment();
    }

    // ===== 界面控件引用 =====
    private RelativeLayout rootLayout;
    private ImageButton shareButton;
    private RadioGroup daysGroup;
    private RadioButton allRadio;
    private RadioButton genRadio;
    private RadioButton acRadio;
    private RadioButton pcRadio;
    /**
     * Each day option has a bar image, and daysCheckListener shows the one for the chosen range
     * after hideDayBars has hidden all three.
     */
    private ImageView barLight7Image;
    private ImageView barLight14Image;
    private ImageView barLight30Image;
    private TextView countText;
    private TextView lowText;
    private TextView normalText;
    private TextView highText;
    private TextView avgText;
    private TextView unitText;
    private ImageView pieChartView;
    private LinearLayout slotGroupLayout;
    private RelativeLayout slotTagLayout;
    private SubSlotWheelButton subSlotButton;
    private ImageView acIcon;
    private ImageView pcIcon;
    private ImageView allIcon;
    private ImageView genIcon;
    private ImageView bolusCalculatorButton;
    private RelativeLayout sdLayout;
    private TextView sdText;

    // ===== 数据/状态 =====
    /** true：演示数据模式；false：真实数据 */
    private boolean demoMode;
    /** 宿主 Activity */
    private MainActivity mainActivity;

    /**
     * dbHelper and database are fetched in onStart and passed to BloodStatsService, which runs the
     * queries.
     */
    private DbHelper dbHelper;
    private SQLiteDatabase database;
    /** 查询近N天血糖统计 */
    private BloodStatsService statsRepository;

    /** 跨天/时段统计结果缓冲区 */
    private HashMap<GlucoseType, LabResult> slotResults;
    /**
     * Both result maps are replaced wholesale by loadData; the routine and per-meal filters read
     * this map, and ALL, AC, PC and GEN read slotResults.
     */
    private HashMap<MealPeriod, LabResult> routineResults;
    /** 时间区间选择（7/14/30 天） */
    private ChartScale dayRange;

    /** 当前筛选的血糖类型（ALL/AC/PC/GEN） */
    private GlucoseType slotFilter;

    /** 血糖单位（默认为 mg/dL，存储显示时考虑转换） */
    private GlucoseDisplayUnit glucoseUnit;

    /** 记录天数选择 ID，用于 UI 恢复 */
    private int lastDaysClickId = 0;
    /** 记录餐别选择 ID，用于 UI 恢复 */
    private int lastSlotCheckId = 0;

    /** 饼图渲染 */
    private Bitmap pieBitmap;
    /**
     * Measured pie view width in pixels. It stays 0 until the first layout pass; while it is 0,
     * daysCheckListener skips loading and the drawing code falls back to the saved PieChart_Width
     * preference.
     */
    private int pieChartWidth;


    /**
     * Created in the constructor so the same instance exists when onCreate registers it and when
     * onDestroy unregisters it.
     */
    public SyncResultReceiver syncReceiver;

    /**
     * Wheel labels loaded from a string array; entry 0 is the default label and matches position
     * 0, which subSlotListener maps to routineAll.
     */
    public String[] subSlotTypes;

    // ===== 生命周期 =====
    public StatisticsFragment() {
        super();
        syncReceiver = new SyncResultReceiver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 加载演示数据模式配置
        readDemoMode();
        IntentFilter filter = new IntentFilter();
        filter.addAction("TELE_HEALTH_SYNC_DATA_ONRESULT");
        // Registered here and unregistered in onDestroy, so sync results reach the fragment across
        // stop and start, not only while it is visible.
        getActivity().registerReceiver(syncReceiver, filter, Context.RECEIVER_EXPORTED);
        // 默认统计范围为 7 天
        dayRange = ChartScale.Seven;
        slotFilter = GlucoseType.ALL;
    }

    @Override
    public void onStart() {
        if (mainActivity != null) {
            mainActivity = (MainActivity) getActivity();
        }
        // 读取演示配置
        demoMode = Boolean.valueOf(
                PreferencesUtils.getPreference(mainActivity, "DEMO_MODE", false).toString()
        );
        // 项目级数据库实例和服务对象
        dbHelper = DbHelper.getInstance(mainActivity);
        database = dbHelper.getDatabase();
        // demoMode is read again on every start and the service is fetched with it, so a changed
        // DEMO_MODE preference takes effect the next time the screen starts.
        statsRepository = BloodStatsService.getInstance(database, demoMode);
        // 恢复天数筛选选项
        daysGroup.check((Integer) PreferencesUtils.getPreference(getActivity(), "lastedRgDaysClickId_BG", R.id.rb_7day_statics_bg));
        // Unchecked so the delayed performClick below can check it again; a RadioButton click only
        // fires the checked listener when the button was unchecked.
        allRadio.setChecked(false);
        // 恢复或使用默认餐别选择
        final int checkedId = (Integer) PreferencesUtils.getPreference(getActivity(), "lastSlotCheckId_BG", R.id.rb_all);
        Log.e("0911", "test22=2131296828");
        Log.e("0911", "test2=" + checkedId);
        // 根据地区显示不同餐别筛选方式
        slotGroupLayout.setVisibility(View.GONE);
        slotTagLayout.setVisibility(View.GONE);
        // For the IT country the meal radios are hidden (INVISIBLE keeps their space) and the
        // wheel button is shown and wired instead.
        if (getResources().getConfiguration().locale.getCountry().toUpperCase().equals("IT")) {
            slotGroupLayout.setVisibility(View.INVISIBLE);
            slotTagLayout.setVisibility(View.VISIBLE);
            subSlotButton.setOnResultListener(subSlotListener);
            // After 500 ms the first wheel entry is applied as if chosen: position 0 sets
            // slotFilter to routineAll and redraws.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    subSlotListener.onResult(subSlotButton, subSlotTypes[0], 0);
                }
            }, 500l);
        } else {
            slotGroupLayout.setVisibility(View.VISIBLE);
            // 自动触发当前选择的餐别
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (checkedId == R.id.rb_all) {
                        allRadio.performClick();
                    } else if (checkedId == R.id.rb_gen) {
                        genRadio.performClick();
                    } else if (checkedId == R.id.rb_ac) {
                        acRadio.performClick();
                    } else if (checkedId == R.id.rb_pc) {
                        pcRadio.performClick();
                    }
                }
            }, 500);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // 清除 UI 选择状态
        allRadio.setChecked(false);
        genRadio.setChecked(false);
        acRadio.setChecked(false);
        pcRadio.setChecked(false);
        daysGroup.clearCheck();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; the pie bitmap is also recycled and nulled so no
        // later draw uses it.
        getActivity().unregisterReceiver(syncReceiver);
        if (pieBitmap != null) {
            pieBitmap.recycle();
            pieBitmap = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Order matters: listeners and loadSubSlotTypes use the view fields that bindViews fills
        // in.
        View view = inflater.inflate(R.layout.bg_statistics, container, false);
        bindViews(view);
        bindListeners();
        loadSubSlotTypes();
        return view;
    }

    // ===== 数据计算 =====

    /**
     * 按统计范围从 Service/Repository 拉取并聚合血糖统计
     */
    private void loadData() {
        // The range ends at the start of today and begins a fixed number of days earlier.
        Date endDate = DateUtils.startOfToday();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        // 根据选择范围计算起始日期
        switch (dayRange) {
            case Seven:
                // For Seven the start moves back 6 days: with today the 10th, beginDate is the 4th
                // at start of day, covering the dates 4 to 10. Fourteen and thirty days move back
                // 13 and 29, and any other value leaves beginDate equal to endDate.
                calendar.add(Calendar.DAY_OF_MONTH, -6);
                break;
            case Foruteen:
                calendar.add(Calendar.DAY_OF_MONTH, -13);
                break;
            case Thirdty:
                calendar.add(Calendar.DAY_OF_MONTH, -29);
                break;
            default:
                break;
        }
        Date beginDate = calendar.getTime();
        // The maps are created if needed and cleared, then replaced by the maps the service
        // returns.
        if (slotResults == null) {
            slotResults = new HashMap<>();
        }
        if (routineResults == null) {
            routineResults = new HashMap<>();
        }
        slotResults.clear();
        routineResults.clear();
        try {
            // 查询底层仓库，获取按餐别/典型节点的统计
            slotResults = statsRepository.getGlucoseStats(beginDate, endDate, mainActivity, demoMode);
            routineResults = statsRepository.getMealPeriodStats(beginDate, endDate, mainActivity, demoMode);
        } catch (NullPointerException e) {
            Log.e("StatisticsFragment", "loadData failed", e);
            slotResults = null;
        }
    }

    /**
     * 绑定布局控件
     */
    private void bindViews(View view) {
        rootLayout = (RelativeLayout) view.findViewById(R.id.rl_root);
        shareButton = (ImageButton) view.findViewById(R.id.ib_share);
        daysGroup = (RadioGroup) view.findViewById(R.id.rg_days);
        allRadio = (RadioButton) view.findViewById(R.id.rb_all);
        genRadio = (RadioButton) view.findViewById(R.id.rb_gen);
        slotGroupLayout = (LinearLayout) view.findViewById(R.id.ll_slot_group);
        slotTagLayout = (RelativeLayout) view.findViewById(R.id.rl_slot_tag);
        subSlotButton = (SubSlotWheelButton) view.findViewById(R.id.list_sub_lot);
        acRadio = (RadioButton) view.findViewById(R.id.rb_ac);
        pcRadio = (RadioButton) view.findViewById(R.id.rb_pc);
        countText = (TextView) view.findViewById(R.id.tv_count);
        lowText = (TextView) view.findViewById(R.id.tv_low);
        normalText = (TextView) view.findViewById(R.id.tv_normal);
        highText = (TextView) view.findViewById(R.id.tv_high);
        avgText = (TextView) view.findViewById(R.id.tv_avg);
        unitText = (TextView) view.findViewById(R.id.tv_unit);
        pieChartView = (ImageView) view.findViewById(R.id.iv_pie);
        barLight7Image = (ImageView) view.findViewById(R.id.imageViewBarLight7);
        barLight14Image = (ImageView) view.findViewById(R.id.imageViewBarLight14);
        barLight30Image = (ImageView) view.findViewById(R.id.imageViewBarLight30);
        acIcon = (ImageView) view.findViewById(R.id.imageview_ac);
        pcIcon = (ImageView) view.findViewById(R.id.imageview_pc);
        allIcon = (ImageView) view.findViewById(R.id.imageview_all);
        genIcon = (ImageView) view.findViewById(R.id.imageview_gen);
        bolusCalculatorButton = (ImageView) view.findViewById(R.id.btn_bolus_calculator);
        sdText = (TextView) view.findViewById(R.id.tv_sd);
        sdLayout = (RelativeLayout) view.findViewById(R.id.rl_sd);
        // The standard deviation row starts hidden, keeping its space, and is shown only for the
        // IT country.
        sdLayout.setVisibility(View.INVISIBLE);
        // 本地化控制 SD 标准差显示
        if (getResources().getConfiguration().locale.getCountry().toUpperCase().equals("IT")) {
            sdLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 绑定各控件的监听器
     */
    private void bindListeners() {
        shareButton.setOnClickListener(shareClickListener);
        // This listener does the first data load once the pie view has a width, then removes
        // itself.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(pieLayoutListener);
        daysGroup.setOnCheckedChangeListener(daysCheckListener);
        allRadio.setOnCheckedChangeListener(slotCheckListener);
        genRadio.setOnCheckedChangeListener(slotCheckListener);
        acRadio.setOnCheckedChangeListener(slotCheckListener);
        pcRadio.setOnCheckedChangeListener(slotCheckListener);
        // These click listeners do nothing; selection is handled by slotCheckListener through the
        // checked-change events.
        allRadio.setOnClickListener(noOpClickListener);
        genRadio.setOnClickListener(noOpClickListener);
        acRadio.setOnClickListener(noOpClickListener);
        pcRadio.setOnClickListener(noOpClickListener);
        bolusCalculatorButton.setOnClickListener(bolusClickListener);
    }

    /**
     * 渲染统计结果到 UI
     */
    private void renderStatistics() {
        // The unit is reset to mg/dL on every render and switched to mmol/L only when GLUCOSE_UNIT
        // exists and its string form is not "0". For example, a stored 1 gives mmol/L and a stored
        // 0 gives mg/dL.
        glucoseUnit = GlucoseDisplayUnit.mgdL;// 默认为 mg/dL
        unitText.setText(getString(R.string.mg_dl));
        if (PreferencesUtils.hasPreference(mainActivity, "GLUCOSE_UNIT") && !"0".equals(String.valueOf(PreferencesUtils.getPreference(mainActivity, "GLUCOSE_UNIT", "")))) {
            glucoseUnit = GlucoseDisplayUnit.mmolL;// 转换为 mmol/L
            unitText.setText(getString(R.string.mmol_l));
        }
        if (slotResults != null) {
            LabResult stats;
            // ALL, AC, PC and GEN come from slotResults, and the routine and meal values come from
            // routineResults, so both maps must have been loaded.
            switch (slotFilter) {
                case ALL:
                    stats = slotResults.get(GlucoseType.ALL);
                    break;
                case AC:
                    stats = slotResults.get(GlucoseType.AC);
                    break;
                case PC:
                    stats = slotResults.get(GlucoseType.PC);
                    break;
                case GEN:
                    stats = slotResults.get(GlucoseType.GEN);
                    break;
                case routineAll:
                    stats = routineResults.get(MealPeriod.All);
                    break;
                case routineGen:
                    stats = routineResults.get(MealPeriod.Gen);
                    break;
                case BeforeBreakfast:
                    stats = routineResults.get(MealPeriod.BeforeBreakfast);
                    break;
                case AfterBreakfast:
                    stats = routineResults.get(MealPeriod.AfterBreakfast);
                    break;
                case BeforeLaunch:
                    stats = routineResults.get(MealPeriod.BeforeLaunch);
                    break;
                case AfterLaunch:
                    stats = routineResults.get(MealPeriod.AfterLaunch);
                    break;
                case BeforeDinner:
                    stats = routineResults.get(MealPeriod.BeforeDinner);
                    break;
                case AfterDinner:
                    stats = routineResults.get(MealPeriod.AfterDinner);
                    break;
                default:
                    stats = null;
                    break;
            }

            // 计算标准差
            double stdllvv = Math.floor(stats.getStandardDeviation() * 10.0) / 10.0;
            if (glucoseUnit.equals(GlucoseDisplayUnit.mmolL)) {
                stdllvv = GlucoseUtils.mgdLToMmolRounded(stdllvv);
            }

            /** 若无记录则显示占位，并绘制空饼图 */
            if (stats.getCount() == 0.0) {
                countText.setText(R.string.no_value);
                lowText.setText(R.string.no_value);
                normalText.setText(R.string.no_value);
                highText.setText(R.string.no_value);
                avgText.setText(R.string.no_value);
                // %S uppercases its argument.
                sdText.setText(String.format("%S", getString(R.string.no_value)));
                drawPieChart();
                return;
            }
            // 填充各项数字
            countText.setText(NumberUtils.formatWithPattern(stats.getCount(), "###"));
            lowText.setText(NumberUtils.formatWithPattern(stats.getLowCount(), "###"));
            normalText.setText(NumberUtils.formatWithPattern(stats.getNormalCount(), "###"));
            highText.setText(NumberUtils.formatWithPattern(stats.getHighCount(), "###"));
            avgText.setText(GlucoseUtils.formatGlucoseText(stats.getAverage(), glucoseUnit, getResources()));
            sdText.setText(String.format("%S", String.valueOf(stdllvv)));

            // 构造饼图数据（低/正常/高占比）
            List<PieSlice> slices = new ArrayList<>(0);
            // Builds three slices in the fixed order normal, low, high, each with its own colour.
            // The record count is passed as the total, for example 14 normal, 2 low and 4 high
            // against a count of 20.
            for (int i = 0; i < 3; i++) {
                PieSlice slice = new PieSlice();
                switch (i) {
                    case 0:
                        slice.value = stats.getNormalCount();
                        slice.color = getResources().getColor(R.color.statistics_pieChart_normal_color);
                        slice.label = "normal";
                        break;
                    case 1:
                        slice.value = stats.getLowCount();
                        slice.color = getResources().getColor(R.color.statistics_pieChart_low_color);
                        slice.label = "low";
                        break;
                    case 2:
                        slice.value = stats.getHighCount();
                        slice.color = getResources().getColor(R.color.statistics_pieChart_high_color);
                        slice.label = "high";
                        break;
                }
                slices.add(slice);
            }
            // 选择绘制宽度（优先使用布局测量值，否则使用历史保存值）
            int totalWidth = pieChartWidth;
            if (totalWidth == 0) {
                totalWidth = (Integer) PreferencesUtils.getPreference(getActivity(), "PieChart_Width", pieChartWidth);
            }
            // The previous bitmap is recycled before it is replaced so only one pie bitmap is held
            // at a time.
            if (pieBitmap != null) {
                pieBitmap.recycle();
                pieBitmap = null;
            }
            pieBitmap = GaugeBitmapRenderer.renderBitmap(mainActivity, totalWidth, slices, stats.getCount(), false, false, 0, 21);
            pieChartView.setImageBitmap(pieBitmap);
        } else {
            countText.setText(R.string.no_value);
            lowText.setText(R.string.no_value);
            normalText.setText(R.string.no_value);
            highText.setText(R.string.no_value);
            avgText.setText(R.string.no_value);
            sdText.setText(String.format("%S", getString(R.string.no_value)));
            drawPieChart();
        }
    }

    /**
     * 绘制空白/占位饼图（无数据时）
     */
    private void drawPieChart() {
        // Placeholder pie: one slice of 100 and two slices of 0 against a total of 100, all in the
        // divider colour, so the whole gauge is drawn in one grey.
        int totalWidth = pieChartWidth;
        // The old bitmap is recycled before the width lookup and the new render.
        if (pieBitmap != null) {
            pieBitmap.recycle();
            pieBitmap = null;
        }
        if (totalWidth == 0) {
            totalWidth = (Integer) PreferencesUtils.getPreference(getActivity(), "PieChart_Width", pieChartWidth);
        }
        List<PieSlice> slices = new ArrayList<>(0);
        PieSlice slice = new PieSlice();
        slice.value = 100;
        slice.color = getResources().getColor(R.color.list_divider);
        slice.label = "";
        slices.add(slice);
        slice = new PieSlice();
        slice.value = 0;
        slice.color = getResources().getColor(R.color.list_divider);
        slice.label = "";
        slices.add(slice);
        slice = new PieSlice();
        slice.value = 0;
        slice.color = getResources().getColor(R.color.list_divider);
        slice.label = "";
        slices.add(slice);
        pieBitmap = GaugeBitmapRenderer.renderBitmap(mainActivity, totalWidth, slices, 100.f, false, false, 0, 21);
        pieChartView.setImageBitmap(pieBitmap);
    }

    /**
     * 隐藏天数选项的高亮标识
     */
    private void hideDayBars() {
        // Called at the start of each day-group change so only the newly chosen bar is shown
        // afterwards.
        barLight7Image.setVisibility(View.INVISIBLE);
        barLight14Image.setVisibility(View.INVISIBLE);
        barLight30Image.setVisibility(View.INVISIBLE);
    }

    /**
     * 恢复图标到默认（非选中态）
     */
    private void resetIcons() {
        // Only the AC and PC icons have default and white versions here; the ALL and GEN icons are
        // never changed.
        acIcon.setImageResource(R.drawable.analysis_icon01);
        pcIcon.setImageResource(R.drawable.analysis_icon02);
    }

    /**
     * 读取是否使用演示数据（false：真实数据；true：演示数据）
     */
    private void readDemoMode() {
        // Also stores the host activity, which onStart later uses to get the database and which
        // the renders and share use as their context.
        mainActivity = (MainActivity) getActivity();
        demoMode = Boolean.valueOf(
                PreferencesUtils.getPreference(mainActivity, "DEMO_MODE", false).toString()
        );
    }

    // ===== 监听器 =====
    /** 布局完成后记录饼图宽度并刷新统计 */
    ViewTreeObserver.OnGlobalLayoutListener pieLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (pieChartView != null && pieChartView.getWidth() > 0) {
                pieChartWidth = pieChartView.getWidth();
                PreferencesUtils.savePreference(getActivity(), "PieChart_Width", pieChartWidth);
                loadData();
                renderStatistics();
                rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(pieLayoutListener);
            }
        }
    };

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // 生成分享截图
            Bitmap shotBitmap = ExportUtils.captureView(rootLayout);
            if (shotBitmap != null) {
                ExportUtils.shareChartByEmail(mainActivity, "", shotBitmap);
                shotBitmap.recycle();
            }
        }
    };

    private View.OnClickListener bolusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BolusCalcFragment fragment = BolusCalcFragment.newInstance();
            // Uses the parent fragment's manager, so this fragment must be nested. The calculator
            // is added into fragment_stack with a tag and put on the back stack, so Back removes
            // it.
            FragmentTransaction transaction = getParentFragment().getFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_stack, fragment, "BolCalFragment");
            transaction.setTransition(4099);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    };

    private SubSlotWheelButton.SubSlotResultListener subSlotListener = new SubSlotWheelButton.SubSlotResultListener() {
        @Override
        public void onOpen(SubSlotWheelButton button) {
            // When the wheel opens it is set to the label currently shown.
            subSlotButton.setValue(subSlotButton.getText().toString());
        }

        @Override
        public void onResult(SubSlotWheelButton button, String value, int position) {
            if (button == null) {
                return;
            }
            if (value == null) {
                return;
            }
            subSlotButton.setText(value);
            // Positions 1 to 7 map to specific filters, and anything else, including 0, gives
            // routineAll; for example, position 3 selects AfterBreakfast.
            switch (position) {
                default:
                    slotFilter = GlucoseType.routineAll;
                    break;
                case 1:
                    slotFilter = GlucoseType.routineGen;
                    break;
                case 2:
                    slotFilter = GlucoseType.BeforeBreakfast;
                    break;
                case 3:
                    slotFilter = GlucoseType.AfterBreakfast;
                    break;
                case 4:
                    slotFilter = GlucoseType.BeforeLaunch;
                    break;
                case 5:
                    slotFilter = GlucoseType.AfterLaunch;
                    break;
                case 6:
                    slotFilter = GlucoseType.BeforeDinner;
                    break;
                case 7:
                    slotFilter = GlucoseType.AfterDinner;
                    break;
            }
            renderStatistics();
        }
    };

    private View.OnClickListener noOpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    private CompoundButton.OnCheckedChangeListener slotCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only check events act. Unchecking the other radios below fires this listener again
            // with isChecked false, and those calls return at once. The four blocks keep the
            // radios mutually exclusive by hand: each radio other than the clicked one is
            // unchecked, and the clicked one is styled, its icon highlighted and its id saved.
            if (isChecked) {
                int viewId = buttonView.getId();
                if (viewId != R.id.rb_all) {
                    allRadio.setChecked(false);
                    // Unselected ALL and GEN labels take the transparent colour, and the selected
                    // one is set to -1, which as an ARGB int is opaque white.
                    allRadio.setTextColor(getContext().getResources().getColor(R.color.actionsheet_transparent));
                } else {
                    allRadio.setTextColor(-1);
                    highlightIcon(allIcon);
                    PreferencesUtils.savePreference(getActivity(), "lastSlotCheckId_BG", R.id.rb_all);
                    Log.e("0911", "test 111=");
                }
                if (viewId != R.id.rb_gen) {
                    genRadio.setChecked(false);
                    genRadio.setTextColor(getContext().getResources().getColor(R.color.actionsheet_transparent));
                } else {
                    genRadio.setTextColor(-1);
                    highlightIcon(genIcon);
                    PreferencesUtils.savePreference(getActivity(), "lastSlotCheckId_BG", R.id.rb_gen);
                    Log.e("0911", "test 222=");
                }
                if (viewId != R.id.rb_ac) {
                    acRadio.setChecked(false);
                } else {
                    highlightIcon(acIcon);
                    PreferencesUtils.savePreference(getActivity(), "lastSlotCheckId_BG", R.id.rb_ac);
                    Log.e("0911", "test 333=");
                }
                if (viewId != R.id.rb_pc) {
                    pcRadio.setChecked(false);
                } else {
                    highlightIcon(pcIcon);
                    PreferencesUtils.savePreference(getActivity(), "lastSlotCheckId_BG", R.id.rb_pc);
                    Log.e("0911", "test 444=");
                }
                switch (viewId) {
                    case R.id.rb_all:
                        slotFilter = GlucoseType.ALL;
                        break;
                    case R.id.rb_ac:
                        slotFilter = GlucoseType.AC;
                        break;
                    case R.id.rb_gen:
                        slotFilter = GlucoseType.GEN;
                        break;
                    case R.id.rb_pc:
                        slotFilter = GlucoseType.PC;
                        break;
                }
                // Redraws from the cached maps without a new query; new data only comes from a day
                // change, the first layout pass or a sync broadcast.
                renderStatistics();
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener daysCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The bars are hidden before the group id is checked, so an event from another group
            // still hides them.
            hideDayBars();
            if (group.getId() != R.id.rg_days) {
                return;
            }
            switch (checkedId) {
                case R.id.rb_7day_statics_bg:
                    dayRange = ChartScale.Seven;
                    barLight7Image.setVisibility(View.VISIBLE);
                    PreferencesUtils.savePreference(getActivity(), "lastedRgDaysClickId_BG", R.id.rb_7day_statics_bg);
                    break;
                case R.id.rb_14day:
                    dayRange = ChartScale.Foruteen;
                    barLight14Image.setVisibility(View.VISIBLE);
                    PreferencesUtils.savePreference(getActivity(), "lastedRgDaysClickId_BG", R.id.rb_14day);
                    break;
                case R.id.rb_30day:
                    dayRange = ChartScale.Thirdty;
                    barLight30Image.setVisibility(View.VISIBLE);
                    PreferencesUtils.savePreference(getActivity(), "lastedRgDaysClickId_BG", R.id.rb_30day);
                    break;
            }
            // Before the first layout pass no query runs; pieLayoutListener does the first load
            // with whatever dayRange is set by then.
            if (pieChartWidth == 0) {
                return;
            }
            loadData();
            renderStatistics();
        }
    };

    /** 将选中餐别对应的图标切换为白色版本 */
    private void highlightIcon(ImageView imageView) {
        // Resets both icons first, then whitens AC or PC; the ALL and GEN icon ids match no case,
        // so choosing them leaves both icons at their defaults.
        int viewId = imageView.getId();
        resetIcons();

        switch (viewId) {
            case R.id.imageview_ac:
                acIcon.setImageResource(R.drawable.analysis_icon01_white);
                break;
            case R.id.imageview_pc:
                pcIcon.setImageResource(R.drawable.analysis_icon02_white);
                break;
        }
    }

    /** 恢复上次选择的天数与餐别筛选 */
    private void restoreSelection() {
        // Reads the saved day and slot ids, falling back to 7 days and ALL.
        lastDaysClickId = (Integer) PreferencesUtils.getPreference(getActivity(), "lastedRgDaysClickId_BG", R.id.rb_7day_statics_bg);
        lastSlotCheckId = (Integer) PreferencesUtils.getPreference(getActivity(), "lastSlotCheckId_BG", R.id.rb_all);
        Log.e("0911", "updateScreen...");
        // RadioGroup.check does nothing for an id that is already checked, so clearing first makes
        // the saved id fire daysCheckListener and reload. The clear itself also reaches that
        // listener with -1, which hides the bars and, once the width is known, reloads with the
        // unchanged range.
        daysGroup.clearCheck();
        daysGroup.check(lastDaysClickId);
        // performClick only fires slotCheckListener if that radio is not already checked; either
        // way the day reload above has already redrawn with the current slotFilter.
        switch (lastSlotCheckId) {
            case R.id.rb_all:
                allRadio.performClick();
                break;
            case R.id.rb_gen:
                genRadio.performClick();
                break;
            case R.id.rb_ac:
                acRadio.performClick();
                break;
            case R.id.rb_pc:
                pcRadio.performClick();
                break;
        }
    }

    /** 初始化餐别数据 */
    public void loadSubSlotTypes() {
        // Must run after bindViews because it writes to subSlotButton; entry 0 becomes the wheel's
        // initial text and value.
        subSlotTypes = getResources().getStringArray(R.array.sub_slot_type);
        new ArrayAdapter<>(getActivity(), R.layout.item_spinselect, subSlotTypes);
        subSlotButton.setText(subSlotTypes[0]);
        subSlotButton.setValue(subSlotTypes[0]);
    }

    /**
     * 监听同步完成事件：同步完成后做 UI 选项恢复，确保最新数据展示
     */
    private class SyncResultReceiver extends BroadcastReceiver {
        /**
         * Intents without an action are ignored; a sync result replays the saved selection, which
         * reloads data for the saved range.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("TELE_HEALTH_SYNC_DATA_ONRESULT")) {
                restoreSelection();
            }
        }
    }
}
