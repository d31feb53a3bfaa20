/*
 * Loads blood-glucose readings for the last 270 days and turns them into per-period glucose
 * averages, trend values and HbA1c estimates for subclasses to draw. loadData is the entry point:
 * it reads the display units, runs computeTrend to fill the shared lists, reads the first stored
 * HbA1c test and the saved offset, and then runs computeHba1c. When a test exists and the saved
 * offset is zero, the offset is first calibrated from that test and persisted before the final
 * computeHba1c. onCreate must have run first, because it creates the repositories that both steps
 * query.
 */
package app.ui;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.demo.BloodStatsService;
import app.demo.ItemRepository;
import app.model.Hba1cEntry;
import app.model.MeasureMethod;
import app.measure.MeasureType;
import app.medical.GlucoseDisplayUnit;
import app.medical.Hba1cUnit;
import app.medical.NavTarget;
import app.model.GlucoseRecord;
import app.model.Measurement;
import app.model.MeasurementRecord;
import app.util.DateUtils;
import app.util.DbHelper;
import app.util.GlucoseUtils;
import app.util.PreferencesUtils;

/**
 * 血糖和糖化血红蛋白趋势图 数据加载等操作
 */
public class Hba1cTrendFragment extends Fragment {

    //================ 数据库操作场准备 ==============
    private SQLiteDatabase database;
    private DbHelper dbHelper;
    private BloodStatsService dataRepo;
    protected ItemRepository hba1cRepo; // 糖化血红蛋白检测记录
    //================ END 数据库操作场准备 ==============

    //======== 参加血糖趋势计算所需 的 数组列表  ===
    private final int minDailyCount=10;              // 有效天数的最小数量
    private final int minPeriodCount=10;             // 一个时段内有效天数和有效血糖值的最小数量
    /**
     * Each list is rebuilt with nine zero entries on every computeTrend run, with index 0 being
     * the most recent 30-day period; only indexes 0 to 5 are ever filled.
     */
    protected List<Float> bgAverages;                // 基于连续三个30天时段的血糖平均值
    protected List<Float> trendValues;               // 经过验证的血糖平均值，如果为0则代表不符合趋势图标准
    protected List<Integer> trendLevels;             // 趋势图纵坐标取值等级 0 40 65 90
    //======== End 参加血糖趋势计算所需 的 数组列表  ===

    protected List<Hba1cEntry> records;  // 用于保存 糖化血红蛋白 记录
    protected List<Float> hba1cValues;   // 从各个时间段得到的糖化血红蛋白

    /**
     * Subtracted from every nonzero estimate in computeHba1c; it is read from preferences on each
     * loadData and written by setHba1cOffset.
     */
    private float hba1cOffset; // 计算得到的糖化血红蛋白与检测值的差 在算法中把它考虑进去

    protected Hba1cUnit hba1cUnit;   // 糖化血红蛋白显示单位
    protected GlucoseDisplayUnit glucoseUnit;  // 血糖显示单位

    /**
     * 计算趋势图
     * 条件：
     *  1、最近270天按30天分成9个时段，统计每个时段的血糖总和、次数和有效天数
     *  2、前6个时段各取连续三个时段的血糖平均值
     *  3、纵坐标等级按三个时段的血糖次数决定：>=130为90，>=75为65，>=20为40，否则为0
     *  4、当前时段有效天数和血糖次数都超过10，且与下一时段的有效天数之和超过15、血糖次数之和超过20时，
     *     该时段的平均值才作为趋势值
     */
    private void computeTrend() {
        bgAverages = new ArrayList<>();
        trendValues = new ArrayList();
        trendLevels = new ArrayList();
        hba1cValues = new ArrayList();

        // 每个30天时段的有效血糖累加和保存在 sumBgPerdays 数组中
        List<Double> sumBgPerdays = new ArrayList<>();
        // 每个30天时段的有效血糖个数保存在 sumPerDayCounts 数组中
        List<Integer> sumPerDayCounts = new ArrayList<>();

        // 连续三个时段的血糖平均值
        List<Double> bgAllSum = new ArrayList<>();
        // 每个时段中每天是否有有效血糖数据
        List<List<Boolean>> bgAllDays = new ArrayList();
        // 每个时段的有效天数
        List<Integer> bgAllCounts = new ArrayList<>();

        Integer intDefaultZERO = 0;
        // Nine 30-day periods, each with a 30-slot flag list that marks which days had at least
        // one accepted reading.
        for (int i = 0; i < 9; i++) {
            bgAverages.add(0f);
            trendValues.add(0f);
            trendLevels.add(intDefaultZERO);
            hba1cValues.add(0f);
            sumBgPerdays.add(0d);
            sumPerDayCounts.add(intDefaultZERO);
            bgAllSum.add(0d);
            bgAllCounts.add(intDefaultZERO);
            List<Boolean> oneT = new ArrayList();
            for (int j = 0; j < 30; j++) {
                oneT.add(false);
            }
            bgAllDays.add(oneT);
        }

        // The preference is turned to text and parsed, so anything other than the text true counts
        // as false.
        Boolean isDemo = Boolean.valueOf(PreferencesUtils.getPreference(getActivity(), "DEMO_MODE", false).toString());

        // The window ends at 23:59:59 today and starts at midnight 269 days earlier, covering 270
        // calendar days.
        Calendar et = Calendar.getInstance();
        et.set(Calendar.HOUR_OF_DAY, 23);
        et.set(Calendar.MINUTE, 59);
        et.set(Calendar.SECOND, 59);

        Calendar st = Calendar.getInstance();
        st.setTime(et.getTime());
        // 最近270天：9个30天时段
        Integer totalDays = 30 * 9;
        st.add(Calendar.DAY_OF_MONTH, -totalDays + 1);
        st.set(Calendar.HOUR_OF_DAY, 0);
        st.set(Calendar.MINUTE, 0);
        st.set(Calendar.SECOND, 0);

        List<Measurement> tempBgData = dataRepo.loadRecords(st.getTime(), et.getTime(), isDemo);
        // With no readings the method returns early and every list keeps its nine zeros, so
        // computeHba1c then yields zero estimates.
        if (tempBgData == null ||
                tempBgData.size() <= 0) {
            return;
        }

        MeasureType mt;
        double result;
        int dayNum, perDayNum;
        for (Measurement aTempBgData : tempBgData) {
            if (aTempBgData instanceof GlucoseRecord) {
                mt = ((GlucoseRecord) aTempBgData).getMeasureType();
                result = ((GlucoseRecord) aTempBgData).getValue();
            } else {
                mt = ((MeasurementRecord) aTempBgData).getMeasureType();
                result = ((MeasurementRecord) aTempBgData).getValue();
            }
            // Only BG readings from 20 to 600 inclusive are counted; anything else is skipped
            // before it reaches any sum.
            if (mt != MeasureType.BG || result < 20 || result > 600) {
                continue;
            }

            // Day offset from the window end: a day count of 31 gives 30, which lands in period 1
            // at slot 0, while counts 1 to 30 fall in period 0.
            dayNum = (int) DateUtils.daysBetweenInclusive(aTempBgData.getDate(), et.getTime()) - 1;
            perDayNum = (int)Math.floor(dayNum / 30);
            dayNum = dayNum % 30;

            // 计算实际血糖
            GlucoseRecord rd = aTempBgData instanceof GlucoseRecord ? (GlucoseRecord) aTempBgData : null;
            // A missing method is written back onto the record as General, and readings that are
            // not GlucoseRecord are treated as General.
            if (rd != null && rd.getMeasureMethod() == null) {
                rd.setMeasureMethod(MeasureMethod.General);
            }
            switch (rd != null ? rd.getMeasureMethod() : MeasureMethod.General) {
                // PC readings are adjusted before summing: 200 becomes 170 through the 0.85
                // factor, 130 is replaced by 119, and 110 is kept.
                case PC:
                    if (result > 140) {
                        result = result * 0.85;
                    } else if (result > 120 && result < 140) {
                        result = 119;
                    }
                    break;
            }

            // The sum and the reading count grow with every accepted value, while the day flag
            // only records that the day had data.
            sumBgPerdays.set(perDayNum, sumBgPerdays.get(perDayNum) + result);
            sumPerDayCounts.set(perDayNum, sumPerDayCounts.get(perDayNum) + 1);
            bgAllDays.get(perDayNum).set(dayNum, true);
        }

        // 统计每个时段的有效天数
        for (int i = 0; i < 9; i++) {
            // A period's valid days are its true day flags, so several readings on one day count
            // once.
            for (int j = 0; j < 30; j++) {
                bgAllCounts.set(i, bgAllCounts.get(i) + (bgAllDays.get(i).get(j) ? 1 : 0));
            }
        }

        // 计算前6个时段的血糖平均值（各取连续三个时段）
        for (int perDay = 0; perDay < 6; perDay++) {
            // The average at index perDay pools periods perDay to perDay+2, so index 5 reaches
            // back to period 7; sums of 3000, 2000 and 1000 over 20, 15 and 5 readings give 6000 /
            // 40 = 150 at level 40.
            bgAllSum.set(perDay, 0d);
            bgAverages.set(perDay, 0f);
            trendValues.set(perDay, 0f);
            trendLevels.set(perDay, intDefaultZERO);
            double day = 0;
            for (int i = perDay; i < perDay + 3; i++) {
                bgAllSum.set(perDay, bgAllSum.get(perDay) + sumBgPerdays.get(i));
                day += sumPerDayCounts.get(i);
            }
            // The variable day holds the pooled reading count, and zero readings give an average
            // of 0 instead of a division by zero.
            bgAllSum.set(perDay, day > 0 ? bgAllSum.get(perDay) / day : 0);
            bgAverages.set(perDay, bgAllSum.get(perDay).floatValue());

            // 纵坐标值
            if (day >= 130) {
                // 表示要画在 90
                trendLevels.set(perDay, 90);
            } else if (day >= 75) {
                // 表示要画在 65
                trendLevels.set(perDay, 65);
            } else if (day >= 20) {
                // 表示要画在 40
                trendLevels.set(perDay, 40);
            } else {
                trendLevels.set(perDay, intDefaultZERO);
            }

            // 确认bg的check位
            if (
            // 当前时段有效天数超过10天
            bgAllCounts.get(perDay) > minPeriodCount &&
                    // 当前时段血糖次数超过10次
                    sumPerDayCounts.get(perDay) > minPeriodCount &&
                    // 相邻两个时段有效天数之和超过15天
                    bgAllCounts.get(perDay) + bgAllCounts.get(perDay + 1) > (minPeriodCount + 5) &&
                    // 相邻两个时段血糖次数之和超过 20次
                    sumPerDayCounts.get(perDay) + sumPerDayCounts.get(perDay + 1) > 20) {
            } else {
                // A failing period keeps trend value 0 but still has the average and level set
                // above; 12 days with 15 readings, followed by an older period with 5 days and 8
                // readings, passes because 17 > 15 and 23 > 20.
                continue;
            }
            // 该时段趋势值有效
            trendValues.set(perDay, bgAverages.get(perDay));

            if (day >= 130) {
                // 表示要画在 90
                trendLevels.set(perDay, 90);
            } else if (day >= 75) {
                // 表示要画在 65
                trendLevels.set(perDay, 65);
            } else if (day >= 20) {
                // 表示要画在 40
                trendLevels.set(perDay, 40);
            } else {
                trendLevels.set(perDay, intDefaultZERO);
            }
        }
    }

    /**
     * 计算糖化血红蛋白的预估数值
     * 取 (bg + 77.3) / 35.6 与 (bg + 46.7) / 28.7 的平均值，再减去偏移值
     * 趋势值为0时结果为0
     */
    private void computeHba1c() {
        List<Double> bgSum = new ArrayList();
        List<Double> helpBg = new ArrayList();

        // A trend value of 150 gives (227.3/35.6 + 196.7/28.7) / 2 ≈ 6.62 before the offset is
        // subtracted, while a zero trend value gives 0 with no offset applied.
        for (int i = 0; i < 6; i++) {
            // 没有趋势值列表时不计算
            if (trendValues == null) {
                continue;
            }
            // 初始化参数数据
            bgSum.add(0d);
            helpBg.add(0d);

            // 如果得到的趋势图值为0，则不算HbA1c的值
            bgSum.set(i, trendValues.get(i) > 0 ? (trendValues.get(i) + 77.3) / 35.6 : 0);
            helpBg.set(i, trendValues.get(i) > 0 ? (trendValues.get(i) + 46.7) / 28.7 : 0);
            hba1cValues.set(i,
                    trendValues.get(i) > 0 ? (float) ((bgSum.get(i) + helpBg.get(i)) / 2) : 0);

            // 减去糖化血红蛋白偏移值
            hba1cValues.set(i, trendValues.get(i) > 0 ? hba1cValues.get(i) - hba1cOffset : 0);
        }
    }

    /**
     * 加载出糖化血红蛋白全部数据后，返回列表中的第一条检测记录
     * @return null表示没有任何的HbA1c检测记录
     */
    private Hba1cEntry loadLatestRecord() {
        // 注意，此处用的是hba1cRepo 糖化血红蛋白数据仓库
        Boolean isDemo = Boolean.valueOf(PreferencesUtils.getPreference(getActivity(), "DEMO_MODE", false).toString());
        // Whichever entry the repository returns first is used as the reference test, and a null
        // or empty result yields null.
        records = hba1cRepo.getAllItems(isDemo);

        if (records == null ||
                records.size() <= 0) {
            return null;
        } else {
            return records.get(0);
        }
    }

    /**
     * 读取Hba1c的偏移数
     */
    private void loadHba1cOffset() {
        // The stored value is turned to text and parsed as a float, with 0.0 passed as the
        // default.
        hba1cOffset = Float.valueOf(PreferencesUtils.getPreference(getActivity(),
                "HBA1C_OFFSET",
                Float.valueOf(0.0F)).toString());
    }

    /**
     * 设置需要的数据源
     */
    private void initRepositories() {
        dbHelper = DbHelper.getInstance(getActivity());
        database = dbHelper.getDatabase();
        Boolean isDemo = Boolean.valueOf(PreferencesUtils.getPreference(getActivity(),
                "DEMO_MODE", false).toString());
        dataRepo = BloodStatsService.getInstance(database, isDemo);
        hba1cRepo = ItemRepository.getInstance(database, isDemo);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Repositories are created here so that they exist before a subclass's onCreateView calls
        // loadData.
        initRepositories();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * 返回前6个时段的糖化血红蛋白值
     */
    public List<Float> getHba1cValues() {
        // hba1cValues is created by computeTrend, so loadData must have run before this is called.
        List<Float> t = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            t.add(hba1cValues.get(i));
        }
        return t;
    }

    public float getHba1cOffset() {
        return hba1cOffset;
    }

    /**
     * 返回时间点所在的时段序号，每个时段为三个30天
     * @param ts 时间戳（毫秒）
     */
    public int getPeriodIndex(long ts) {
        // Uses the same end-of-day anchor and day arithmetic as computeTrend, so the result is the
        // 30-day period index, 0 for the most recent period; it is not clamped, so older dates
        // give 6 or more.
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 23);
        now.set(Calendar.MINUTE, 59);
        now.set(Calendar.SECOND, 59);
        int day = (int) DateUtils.daysBetweenInclusive(new Date(ts), now.getTime()) - 1;
        int month = (int) Math.floor(day / 30);
        return month;
    }

    /**
     * 依次读取数据
     * 如果有糖化血红蛋白检测记录并且偏移数值为0，
     * 则要重新计算偏移值
     */
    protected void loadData() {
        glucoseUnit = GlucoseUtils.getGlucoseUnit(getActivity());
        hba1cUnit = GlucoseUtils.getHba1cUnit(getActivity());
        // computeTrend must run first, because computeHba1c reads trendValues and writes into
        // hba1cValues.
        computeTrend();
        Hba1cEntry fe = loadLatestRecord();
        loadHba1cOffset();
        // 偏移值为0时，把检测值与计算出来的值的差异当作 Hba1c Offset进行初始化
        if (fe != null && fe.getValue() > 0 && hba1cOffset == 0) {
            computeHba1c();
            // 根据该条记录的时间，确定所在的时段
            int n = getPeriodIndex(fe.getDatetime());
            // Tests dated beyond period 5 pass 0 here and end with an offset of 0.
            setHba1cOffset(n, n < 6 ? hba1cValues.get(n) : 0f, (float) fe.getValue());
        }
        // Runs again so that every estimate uses the offset that now applies.
        computeHba1c();
    }

    /**
     * 计算得到的hba1c的值 - 检测得到的hba1c值的差 n
     * 如果n为正数表示计算的值偏大，n为负数，表示计算得到的比实际偏小
     * 0表示正好
     * @param qIndex 时段序号，不小于6时偏移值为0
     * @param trendHba1c 计算得到的hba1c值
     * @param checkHba1c 检测得到的hba1c值
     */
    public void setHba1cOffset(int qIndex, float trendHba1c, float checkHba1c) {
        // The result is kept in the field and also persisted, so later loadData calls read it back
        // and skip calibration unless it is 0.
        if(qIndex < 6) {
            hba1cOffset = trendHba1c - checkHba1c;
        } else {
            hba1cOffset = 0;
        }
        PreferencesUtils.savePreference(getActivity(),
                "HBA1C_OFFSET", hba1cOffset);
    }

    /**
     * Every target pops the parent fragment's back stack; navAction and params do not change that.
     */
    protected void handleNavigation(NavTarget navAction, Object params) {
        getParentFragment().getFragmentManager().popBackStack();
    }

}
