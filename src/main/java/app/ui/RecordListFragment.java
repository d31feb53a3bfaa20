/*
 * Shows the stored measurement history as a list with one category at a time, picked through a
 * radio group. loadRecords fetches every record from the repository (real or demo), sorts them
 * into one list per measurement type and keeps the flat list in `records`. reloadList then takes
 * the checked category's list, sorts it newest first and hands it to RecordAdapter. Tapping a row
 * opens a detail dialog, whose callbacks either refresh rows in place or reload everything after a
 * delete. On glucose rows a slot wheel changes a record's tag through updateRecord. onCreate must
 * run initRepository before any loading, and loadRecords must fill `recordsByType` before
 * reloadList reads it.
 */
package app.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.widget.actionsheet.BgSlotWheelImageView;
import com.cyrobex.tdlink.hm.R;

import app.demo.RecordRepository;
import app.entity.RecordEntity;
import app.listener.ActionListener;
import app.listener.PreviousIdProvider;
import app.listener.RecordDeletedListener;
import app.model.MeasureMethod;
import app.measure.MeasureType;
import app.medical.BloodGlucoseUnit;
import app.medical.DefaultThresholds;
import app.medical.GlucoseDisplayUnit;
import app.medical.GlucoseUnit;
import app.medical.HbCalculationMode;
import app.medical.HbUnit;
import app.medical.KetoneUnit;
import app.medical.LabUnit;
import app.medical.PrimaryFlag;
import app.model.GlucoseRecord;
import app.model.Measurement;
import app.model.MeasurementRecord;
import app.util.DateUtils;
import app.util.DbHelper;
import app.util.GlucoseUtils;
import app.util.NumberUtils;
import app.util.PreferencesUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The view fields below are set only by bindViews in onCreateView, so the methods that touch them
 * need the view to exist; repository-backed lookups need onCreate to have run.
 */
public class RecordListFragment extends Fragment {
    /**
     * Checking a button fires categoryCheckListener, which reloads from the repository and
     * rebuilds the list, so checking this group is how the other methods force a refresh.
     */
    private RadioGroup categoryGroup;
    private ListView recordList;

    /**
     * One column header per category: 1 glucose, 2 hematocrit, 3 HB, 4 KT, 5 cholesterol, 6 UA, 7
     * TG, 8 lactate; reloadList hides them all and then shows the one matching the checked button.
     */
    private View titleBar1;
    private View titleBar2;
    private View titleBar3;
    private View titleBar4;
    private View titleBar5;
    private View titleBar6;
    private View titleBar7;
    private View titleBar8;

    /**
     * Shown only when the TG_MODE preference is true; see bindViews.
     */
    private RadioButton tgRadio;
    private RadioButton lacRadio;

    private ImageView guideBar;
    private FrameLayout guideLayout;

    /**
     * Shown only for the glucose and "all" categories; a click opens the activity's ketone index.
     */
    private TextView resultText;
    /**
     * Holds the year of the top visible row and is rewritten on every scroll callback.
     */
    private TextView yearText;

    private DbHelper dataSource;
    private SQLiteDatabase database;
    private MainActivity activity;
    private RecordRepository repository;
    /**
     * Read from the DEMO_MODE preference in onViewCreated and passed to every repository call,
     * which selects demo or real data.
     */
    private boolean demoMode;
    /**
     * One list per measurement type, rebuilt by loadRecords. It stays null until a load returns
     * non-null records, and reloadList assumes it is set. The lists hold the same Measurement
     * objects the adapter shows, so editing an entry here changes the visible row.
     */
    private Map<MeasureType, List<Measurement>> recordsByType;
    /**
     * Flat list in the order the repository returns it. Previous and next lookups walk this order,
     * not the newest-first order on screen.
     */
    private List<Measurement> records;
    /**
     * Adapter position of the highlighted row, or -1 for none; reloadList resets it because
     * positions change whenever the list is rebuilt.
     */
    private int selectedPosition;

    /**
     * Display units, read again by loadRecords on every reload and used by getView when formatting
     * values; buildRecordMap refreshes all of them except hbUnit.
     */
    private GlucoseDisplayUnit bgUnit;
    private BloodGlucoseUnit cholUnit;
    private LabUnit uaUnit;
    private KetoneUnit ktUnit;
    private GlucoseUnit tgUnit;
    private HbUnit hbUnit;

    /**
     * Null until the first reloadList creates it; onCreateView sets it back to null so a fresh
     * list view gets a new adapter.
     */
    private RecordAdapter adapter;
    private ImageButton moreDetailButton;
    private RadioButton hbRadio;
    private LinearLayout tagLayout;
    private HorizontalScrollView categoryScroll;

    /**
     * Passed to RecordDetailDialog so the dialog can step backwards through `records` by id.
     */
    private PreviousIdProvider previousIdProvider = new PreviousIdProvider() {
        @Override
        public int getPreviousId(int recordId) {
            return previousRecordId(recordId);
        }
    };

    /**
     * Every change of the checked button reloads from the repository and rebuilds the list.
     * clearCheck also fires this with no button checked; the switch in reloadList then matches
     * nothing and shows an empty list.
     */
    private RadioGroup.OnCheckedChangeListener categoryCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            loadRecords();
            reloadList();
        }
    };

    /**
     * Positions at or past the real item count are the blank padding rows added by getCount, so
     * clicking one only clears the highlight. Record id, type and slot view come from the holder
     * that getView stores as the row's tag.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position < adapter.size()) {
                int recordId = ((RecordAdapter.RecordViewHolder) view.getTag()).recordId;
                MeasureType type = ((RecordAdapter.RecordViewHolder) view.getTag()).recordType;
                BgSlotWheelImageView slotIcon = ((RecordAdapter.RecordViewHolder) view.getTag()).slotView;
                showRecordDialog(recordId, type, slotIcon);
                // Set after the dialog is opened; dialogCallback later uses this position to find
                // the row to refresh.
                selectedPosition = position;
            } else {
                selectedPosition = -1;
            }

            // Redraws every row so the highlight colour follows the new selection.
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Each touch event on the more-detail button posts its own runnable, which shows the guide 20
     * ms later. Returning false leaves the event unconsumed, so the button still handles the touch
     * normally.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Handler h = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (activity != null) {
                        activity.toggleGuide(true);
                    }
                }
            };

            h.postDelayed(r, 20);
            return false;
        }
    };

    /**
     * Keeps the year label in step with the first visible row while the list scrolls.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Cleared first, so any early return or failure below leaves the label empty rather
            // than stale.
            yearText.setText("");

            if (adapter == null || adapter.getCount() == 0) {
                return; // no records
            }

            // getItem returns null for padding rows, so `r.getMeasuredAt()` then throws; the empty
            // catch leaves the label blank in that case.
            Measurement r = (Measurement) adapter.getItem(firstVisibleItem);

            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(r.getMeasuredAt());
                // The year is formatted as a whole number through the "###" pattern.
                String formatted = NumberUtils.formatWithPattern(calendar.get(Calendar.YEAR), "###");
                yearText.setText(formatted);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Works out whether the category strip sits at either end and updates the arrow hints. Left
     * means scrollX is 0. Right means the child's width equals scrollX plus the viewport width;
     * for example, a 1200-wide child in a 400-wide view is at the right end only when scrollX is
     * exactly 800.
     */
    private View.OnScrollChangeListener horizontalScrollListener = new View.OnScrollChangeListener() {
        @Override
        public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            HorizontalScrollView scrollView = (HorizontalScrollView) v;
            View view = scrollView.getChildAt(0);
            boolean isAtLeft = scrollX == 0;
            boolean isAtRight = view.getMeasuredWidth() == (scrollX + v.getWidth());

            updateArrows(isAtLeft, isAtRight);
        }
    };

    /**
     * Both arrows start visible. At the left end the left arrow is hidden, and at the right end
     * the right arrow is hidden. If both flags are true (the content fits without scrolling), the
     * left branch wins, so the left arrow is hidden and the right one stays visible.
     */
    private void updateArrows(boolean isAtLeft, boolean isAtRight) {
        leftArrow.setVisibility(View.VISIBLE);
        rightArrow.setVisibility(View.VISIBLE);

        if (isAtLeft) {
            rightArrow.setVisibility(View.VISIBLE);
            leftArrow.setVisibility(View.INVISIBLE);
        } else if (isAtRight) {
            rightArrow.setVisibility(View.INVISIBLE);
            leftArrow.setVisibility(View.VISIBLE);
        }
    }

    private ActionListener dialogCallback = new ActionListener() {
        @Override
        public void onAction() {
            // The detail dialog was closed: refresh the selected row and the records sharing its date
            dialogFragment = null;

            // Nothing was selected if the click landed on a padding row; getItem can also return
            // null there.
            if (selectedPosition != -1) {
                Measurement m = (Measurement) adapter.getItem(selectedPosition);
                if (m != null) {
                    // Re-reads notes and values of every record measured on the same date into
                    // recordsByType. Because the adapter's list holds those same objects,
                    // replacing the item and redrawing is enough to show the new values.
                    updateRelatedRecords(m);
                    adapter.replaceItem(selectedPosition, m);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Runs when the detail dialog reports a deletion: it dismisses the dialog if one is open,
     * reloads while keeping the current category, and 200 ms later asks the host activity to
     * refresh its data fragment when the host is a MainActivity.
     */
    private RecordDeletedListener refreshCallback = new RecordDeletedListener() {
        @Override
        public void onRecordDeleted(RecordEntity r) {
            if (dialogFragment != null) {
                dialogFragment.dismiss();
            }

            refreshAfterDelete();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).refreshDataFragment();
                    }
                }
            }, 200);
        }
    };

    private ImageView rightArrow;
    private ImageView leftArrow;
    /**
     * Set by a row's slot touch listener to that slot's selectedIndex, which getView fills with
     * the row's record id; -1 until the first touch.
     */
    private int touchedSlot = -1;
    /**
     * The detail dialog that is currently open, or null. showRecordDialog ignores taps while it is
     * set, and dialogCallback clears it.
     */
    private DialogFragment dialogFragment = null;

    /**
     * Must run before bindListeners and before any reloadList, since both use these views without
     * null checks.
     */
    private void bindViews(View view) {
        categoryGroup = view.findViewById(R.id.measure_category);
        recordList = view.findViewById(R.id.record_list);

        titleBar1 = view.findViewById(R.id.title_bar1);
        titleBar2 = view.findViewById(R.id.title_bar2);
        titleBar3 = view.findViewById(R.id.title_bar3);
        titleBar4 = view.findViewById(R.id.title_bar4);
        titleBar5 = view.findViewById(R.id.title_bar5);
        titleBar6 = view.findViewById(R.id.title_bar6);
        titleBar7 = view.findViewById(R.id.title_bar7);
        titleBar8 = view.findViewById(R.id.title_bar8);
        tgRadio = view.findViewById(R.id.tg);
        lacRadio = view.findViewById(R.id.lac);

        // The stored preference is turned into text and parsed, so any value other than a
        // case-insensitive "true" leaves TG mode off.
        boolean isTgEnable = Boolean.valueOf(PreferencesUtils.getPreference(getActivity(),
                "TG_MODE", Boolean.FALSE).toString());
        int tgVisability = View.INVISIBLE;
        if (isTgEnable) {
            tgVisability = View.VISIBLE;
        }
        // In TG mode both the TG and lactate buttons and their headers are shown; otherwise they
        // stay invisible but keep their layout space.
        tgRadio.setVisibility(tgVisability);
        lacRadio.setVisibility(tgVisability);
        titleBar7.setVisibility(tgVisability);

        titleBar8.setVisibility(isTgEnable ? View.VISIBLE : View.INVISIBLE);

        guideBar = (ImageView) view.findViewById(R.id.imageMainGuideBar);
        guideLayout = (FrameLayout) view.findViewById(R.id.fl_main_guide);
        tagLayout = (LinearLayout) view.findViewById(R.id.ll_tag);
        resultText = (TextView) view.findViewById(R.id.title_measure_result2);
        yearText = (TextView) view.findViewById(R.id.title_measure_result_year);
        moreDetailButton = (ImageButton) view.findViewById(R.id.btn_more_detail);

        hbRadio = view.findViewById(R.id.hb);
        categoryScroll = view.findViewById(R.id.hs_category);
        leftArrow = view.findViewById(R.id.iv_left_arrow);
        rightArrow = view.findViewById(R.id.iv_right_arrow);
    }

    /**
     * Scans `records` for the given id and returns the id of the entry after it. It returns -1
     * when the id is absent, is the last entry, or `records` is null. With ids [5, 9, 12], the
     * result for 9 is 12 and for 12 is -1.
     */
    private int nextRecordId(int recordId) {
        int id = -1;

        if (records != null) {
            for (int i = 0; i < records.size(); i++) {
                if (recordId == records.get(i).getId()) {
                    if (i < records.size() - 1) {
                        return id = records.get(i + 1).getId();
                    }
                    break;
                }
            }
        }

        return id;
    }

    /**
     * Mirror of nextRecordId that returns the preceding entry's id. With ids [5, 9, 12], the
     * result for 9 is 5 and for 5 is -1. Each call is a linear scan, and loadRecords calls it once
     * per non-primary hematocrit record.
     */
    private int previousRecordId(int recordId) {
        int id = -1;

        if (records != null) {
            for (int i = 0; i < records.size(); i++) {
                if (recordId == records.get(i).getId()) {
                    if (i > 0) {
                        return id = records.get(i - 1).getId();
                    }
                    break;
                }
            }
        }

        return id;
    }

    /**
     * Rebuilds the adapter contents from recordsByType for the checked category and shows only
     * that category's header.
     */
    private void reloadList() {
        hideTitleBars();

        List<Measurement> currentList = new ArrayList<Measurement>();
        MeasureType currentType = MeasureType.BG;
        selectedPosition = -1;
        tagLayout.setVisibility(View.GONE);
        resultText.setVisibility(View.GONE);

        // "all" shares the glucose branch, so it shows glucose records only. An unchecked group
        // (-1) matches no case, which leaves the list empty with every header hidden.
        switch (categoryGroup.getCheckedRadioButtonId()) {
            case R.id.all:
            case R.id.bg: {
                // Copies references into a new list, so sorting below never reorders the per-type
                // lists, but the objects are shared.
                currentList.addAll(recordsByType.get(MeasureType.BG));
                titleBar1.setVisibility(View.VISIBLE);
                tagLayout.setVisibility(View.VISIBLE);
                resultText.setVisibility(View.VISIBLE);
                resultText.setText(getString(R.string.health_data3));
                break;
            }
            case R.id.hct: {
                currentList.addAll(recordsByType.get(MeasureType.HEMATOCRIT));
                currentType = MeasureType.HEMATOCRIT;
                titleBar2.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.hb: {
                currentList.addAll(recordsByType.get(MeasureType.HB));
                titleBar3.setVisibility(View.VISIBLE);
                currentType = MeasureType.HB;
                break;
            }
            case R.id.kt: {
                currentList.addAll(recordsByType.get(MeasureType.KT));
                titleBar4.setVisibility(View.VISIBLE);
                currentType = MeasureType.KT;
                break;
            }
            case R.id.chol: {
                currentList.addAll(recordsByType.get(MeasureType.CHOL));
                titleBar5.setVisibility(View.VISIBLE);
                currentType = MeasureType.CHOL;

                break;
            }
            case R.id.ua: {
                currentList.addAll(recordsByType.get(MeasureType.UA));
                currentType = MeasureType.UA;
                titleBar6.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.lac: {
                currentList.addAll(recordsByType.get(MeasureType.LACTATE));
                currentType = MeasureType.LACTATE;
                titleBar8.setVisibility(View.VISIBLE);
                break;
            }

            case R.id.tg: {
                currentList.addAll(recordsByType.get(MeasureType.TG));
                currentType = MeasureType.TG;
                titleBar7.setVisibility(View.VISIBLE);
                break;
            }
        }

        // Newest measurement first; equal timestamps put the larger id first. For two records at
        // the same instant with ids 7 and 4, record 7 is listed above record 4.
        Collections.sort(currentList, new Comparator<Measurement>() {
            @Override
            public int compare(Measurement r1, Measurement r2) {
                if ((r1.getMeasuredAt()).getTime() > (r2.getMeasuredAt()).getTime())
                    return -1;
                if ((r1.getMeasuredAt()).getTime() < (r2.getMeasuredAt()).getTime())
                    return 1;
                if (r1.getId() > r2.getId())
                    return -1;
                if (r1.getId() < r2.getId())
                    return 1;
                return 0;
            }
        });

        // The adapter's type is set only when it is created; each row takes its type from its own
        // record in getView, so switching categories only swaps the items.
        if (adapter == null) {
            adapter = new RecordAdapter(activity, currentList, currentType);
            adapter.needsRefresh = false;
            recordList.setAdapter(adapter);
        } else {
            adapter.setItems(currentList);
            adapter.notifyDataSetChanged();
            adapter.needsRefresh = false;
        }
    }

    /**
     * Refreshes the unit settings and rebuilds `records` and `recordsByType` from every stored
     * record (the null argument asks for no type filter).
     */
    private void loadRecords() {
        bgUnit = GlucoseUtils.getGlucoseUnit(activity);
        cholUnit = GlucoseUtils.getCholesterolUnit(activity);
        uaUnit = GlucoseUtils.getUaUnit(activity);
        ktUnit = GlucoseUtils.getKetoneUnit(activity);
        tgUnit = GlucoseUtils.getTgUnit(activity);
        hbUnit = GlucoseUtils.getHbUnit(activity);

        // If the repository returns null, recordsByType keeps its previous contents, or stays null
        // on a first load.
        records = repository.getRecordsByType(null, demoMode);

        if (records != null) {
            recordsByType = new HashMap<MeasureType, List<Measurement>>();
            recordsByType.put(MeasureType.BG, new ArrayList<Measurement>());
            recordsByType.put(MeasureType.HEMATOCRIT, new ArrayList<Measurement>());
            recordsByType.put(MeasureType.HB, new ArrayList<Measurement>());
            recordsByType.put(MeasureType.KT, new ArrayList<Measurement>());
            recordsByType.put(MeasureType.UA, new ArrayList<Measurement>());
            recordsByType.put(MeasureType.CHOL, new ArrayList<Measurement>());
            recordsByType.put(MeasureType.LACTATE, new ArrayList<Measurement>());
            recordsByType.put(MeasureType.TG, new ArrayList<Measurement>());

            for (int i = 0; i < records.size(); i++) {
                Measurement r = records.get(i);

                // Glucose records carry their own type; every other record is cast to
                // MeasurementRecord, so any other subclass would throw ClassCastException here.
                MeasureType type = MeasureType.BG;
                if (r instanceof GlucoseRecord) {
                    type = ((GlucoseRecord) r).getMeasureType();
                } else {
                    MeasurementRecord record = (MeasurementRecord) r;
                    type = ((MeasurementRecord) r).getMeasureType();
                    int mode = record.getPrimaryFlag();
                    // A hematocrit record flagged as non-primary borrows its value and notes from
                    // the record just before it in repository order, but only if that record is a
                    // glucose reading with exactly the same timestamp in milliseconds.
                    if (type == MeasureType.HEMATOCRIT) {
                        // A non-primary hematocrit takes its values from the BG record measured at the same time
                        if (record.getPrimaryFlag() == PrimaryFlag.notPrimary.getValue()) {
                            int previousId = previousRecordId(r.getId());
                            if (previousId != -1) {
                                Measurement previous = repository.getEntityById(previousId, demoMode);

                                if (previous instanceof GlucoseRecord
                                        && ((GlucoseRecord) previous).getMeasureType().getCode() == MeasureType.BG.getCode()) {

                                    if (previous.getMeasuredAt().getTime() == r.getMeasuredAt().getTime()) {
                                        r.setResultValue(previous.getResultValue());
                                        r.setNotes(previous.getNotes());

                                        // The borrowed value and notes are written back through
                                        // the repository, so the stored hematocrit record carries
                                        // them too.
                                        RecordEntity current = repository.getRecordByIdOrNull(r.getId(), demoMode);
                                        current.setNotes(r.getNotes());
                                        current.setResultValue(r.getResultValue());
                                        repository.replaceRecord(current, demoMode);
                                        repository.updateRecord(current, demoMode);
                                    }
                                }
                            }
                        }
                    }
                }

                // Types without one of the eight buckets above are dropped from the display.
                if (recordsByType.get(type) != null) {
                    recordsByType.get(type).add(r);
                }
            }
        }
    }

    /**
     * Same bucketing as loadRecords, but it returns a new map without touching recordsByType. It
     * still overwrites `records` and most unit fields. Unlike loadRecords, a null result from the
     * repository yields an empty map instead of keeping the old one.
     */
    private Map<MeasureType, List<Measurement>> buildRecordMap() {
        bgUnit = GlucoseUtils.getGlucoseUnit(activity);
        cholUnit = GlucoseUtils.getCholesterolUnit(activity);
        uaUnit = GlucoseUtils.getUaUnit(activity);
        ktUnit = GlucoseUtils.getKetoneUnit(activity);
        tgUnit = GlucoseUtils.getTgUnit(activity);

        records = repository.getRecordsByType(null, demoMode);
        Map<MeasureType, List<Measurement>> result = new HashMap<MeasureType, List<Measurement>>();

        if (records != null) {
            result.put(MeasureType.BG, new ArrayList<Measurement>());
            result.put(MeasureType.HEMATOCRIT, new ArrayList<Measurement>());
            result.put(MeasureType.HB, new ArrayList<Measurement>());
            result.put(MeasureType.KT, new ArrayList<Measurement>());
            result.put(MeasureType.UA, new ArrayList<Measurement>());
            result.put(MeasureType.CHOL, new ArrayList<Measurement>());
            result.put(MeasureType.LACTATE, new ArrayList<Measurement>());
            result.put(MeasureType.TG, new ArrayList<Measurement>());

            for (int i = 0; i < records.size(); i++) {
                Measurement r = records.get(i);

                MeasureType type = MeasureType.BG;
                if (r instanceof GlucoseRecord) {
                    type = ((GlucoseRecord) r).getMeasureType();
                } else {
                    MeasurementRecord record = (MeasurementRecord) r;
                    type = record.getMeasureType();
                    int mode = ((MeasurementRecord) r).getPrimaryFlag();
                    if (type == MeasureType.HEMATOCRIT) {
                        if (((MeasurementRecord) r).getPrimaryFlag() == PrimaryFlag.notPrimary.getValue()) {
                            int previousId = previousRecordId(r.getId());
                            if (previousId != -1) {
                                Measurement previous = repository.getEntityById(previousId, demoMode);
                                if (previous instanceof GlucoseRecord
                                        && ((GlucoseRecord) previous).getMeasureType().getCode() == MeasureType.BG.getCode()
                                        && previous.getMeasuredAt().getTime() == r.getMeasuredAt().getTime()) {
                                    r.setResultValue(previous.getResultValue());
                                    r.setNotes(previous.getNotes());

                                    RecordEntity current = repository.getRecordByIdOrNull(r.getId(), demoMode);
                                    current.setNotes(r.getNotes());
                                    current.setResultValue(r.getResultValue());

                                    if (!demoMode && ((MeasurementRecord) r).getMeasureType().getCode() == MeasureType.BG.getCode()) {
                                        repository.replaceRecord(current, demoMode);
                                        repository.updateRecord(current, demoMode);
                                    }
                                }
                            }
                        }
                    }
                }

                if (result.get(type) != null) {
                    result.get(type).add(r);
                }
            }
        }
        return result;
    }

    /**
     * Reads the category saved by the last import and resets it to -1 right away, so it applies
     * only once. Codes 90 to 96 map to hematocrit, HB, KT, lactate, UA, cholesterol and TG; any
     * other value, including -1, selects glucose. For example, a stored 93 checks the lactate
     * button.
     */
    private void selectCategoryFromImport() {
        int lasted = (int) PreferencesUtils.getPreference(activity,
                "IMPORT_LASTED_MEASURETYPE", -1);
        PreferencesUtils.savePreference(activity, "IMPORT_LASTED_MEASURETYPE", -1);

        int selectRadioButtonId = 0;
        switch (lasted) {
            case 90:
                selectRadioButtonId = R.id.hct;
                break;
            case 91:
                selectRadioButtonId = R.id.hb;
                break;
            case 92:
                selectRadioButtonId = R.id.kt;
                break;
            case 93:
                selectRadioButtonId = R.id.lac;
                break;
            case 94:
                selectRadioButtonId = R.id.ua;
                break;
            case 95:
                selectRadioButtonId = R.id.chol;
                break;
            case 96:
                selectRadioButtonId = R.id.tg;
                break;

            default:
                selectRadioButtonId = R.id.bg;
        }

        // Fires categoryCheckListener only when the button differs from the one already checked,
        // which is why onViewCreated calls reloadList afterwards.
        categoryGroup.check(selectRadioButtonId);
    }

    /**
     * Called from the slot wheel with a record id and the chosen tag index. It saves the tag,
     * reloads the list and restores the highlight, and also updates the open glucose dialog's slot
     * icon or text.
     */
    private void updateRecord(int id, int tagType) {
        int prePosition = selectedPosition;
        int firstVisibleItems = recordList.getFirstVisiblePosition();
        try {
            // if demo mode, clean the cache, update record data from repository
            if (demoMode) {
                repository.recordDao.historyRecords.clear();
            }
            // The finally block reloads the list even if this update throws.
            repository.updateRange(id, tagType, demoMode);
        } finally {
            loadRecords();
            // Switching to "all" and then to glucose makes the checked-change listener fire at
            // least once, which forces a rebuild even when glucose was already checked.
            categoryGroup.check(R.id.all);
            categoryGroup.check(R.id.bg);
            if(dialogFragment!=null){

                // A tag with no icon (getTagIcon returns 0) shows the slot text in the dialog;
                // otherwise the matching white icon is shown and the text is hidden.
                if (getTagIcon(tagType) == 0) {
                    ((BgRecordDetailDialog) dialogFragment).getSlotText().setVisibility(View.VISIBLE);
                    ((BgRecordDetailDialog) dialogFragment).getSlotIcon().setVisibility(View.GONE);
                    ((BgRecordDetailDialog) dialogFragment).getSlotEditImSlotText().setVisibility(View.GONE);
                    ((BgRecordDetailDialog) dialogFragment).getSlotEditTvSlotText().setVisibility(View.VISIBLE);
                } else {
                    ((BgRecordDetailDialog) dialogFragment).getSlotIcon().setVisibility(View.VISIBLE);
                    ((BgRecordDetailDialog) dialogFragment).getSlotEditImSlotText().setVisibility(View.VISIBLE);
                    ((BgRecordDetailDialog) dialogFragment).getSlotIcon().setImageResource(getTagIcon(tagType));
                    ((BgRecordDetailDialog) dialogFragment).getSlotText().setVisibility(View.GONE);
                    ((BgRecordDetailDialog) dialogFragment).getSlotEditTvSlotText().setVisibility(View.GONE);
                }
            }

            // reloadList clears the selection during the rebuild, so the position saved on entry
            // is put back and scrolled to.
            selectedPosition = prePosition;
            recordList.setSelection(selectedPosition);
        }

        // Posted with a 100 ms delay so it runs after the reload above, smoothly scrolling back
        // toward the row that was first visible before the update.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recordList.smoothScrollToPosition(firstVisibleItems);
            }
        }, 100);

    }

    /**
     * INVISIBLE rather than GONE, so the headers keep their layout space while hidden.
     */
    private void hideTitleBars() {
        titleBar1.setVisibility(View.INVISIBLE);
        titleBar2.setVisibility(View.INVISIBLE);
        titleBar3.setVisibility(View.INVISIBLE);
        titleBar4.setVisibility(View.INVISIBLE);
        titleBar5.setVisibility(View.INVISIBLE);
        titleBar6.setVisibility(View.INVISIBLE);
        titleBar8.setVisibility(View.INVISIBLE);
        titleBar7.setVisibility(View.INVISIBLE);
    }

    /**
     * The host must be a MainActivity, or the cast throws. The database comes from the shared
     * helper, and the repository is fetched through its getInstance.
     */
    private void initRepository() {
        activity = (MainActivity) getActivity();
        dataSource = DbHelper.getInstance(activity);
        database = dataSource.getDatabase();
        repository = RecordRepository.getInstance(database, demoMode);
    }

    /**
     * Attaches the listeners; needs bindViews to have run first.
     */
    private void bindListeners() {
        categoryGroup.setOnCheckedChangeListener(categoryCheckListener);
        recordList.setOnItemClickListener(itemClickListener);
        recordList.setOnScrollListener(scrollListener);
        categoryScroll.setOnScrollChangeListener(horizontalScrollListener);
        moreDetailButton.setOnTouchListener(touchListener);
        resultText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showKetoneIndex();
            }
        });
    }

    /**
     * Opens at most one detail dialog at a time. Glucose records get the glucose dialog with the
     * next record's id and the row's slot view. The other seven types get the generic dialog with
     * the previous record's id plus previousIdProvider, so it can keep stepping back.
     */
    private void showRecordDialog(int id, MeasureType type, Object o) {
        if (dialogFragment == null) {
            switch (type) {
                case BG: {
                    int nextId = nextRecordId(id);
                    dialogFragment = BgRecordDetailDialog.newInstance(id, dialogCallback, refreshCallback, nextId, true);
                    ((BgRecordDetailDialog) dialogFragment).slotWheelView = o;
                    break;
                }
                case HEMATOCRIT:
                case HB:
                case KT:
                case CHOL:
                case UA:
                case LACTATE:
                case TG: {
                    int previousId = previousRecordId(id);
                    dialogFragment = RecordDetailDialog.newInstance(id, dialogCallback, refreshCallback, previousId,
                            previousIdProvider);
                    break;
                }
            }

            // Shown through the parent fragment manager under a fixed tag.
            dialogFragment.show(this.getParentFragmentManager(), "FRAGMENT_MEDICAL_RECORD_DIALOG");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // permission state: 0 = not checked yet, 1 = permissions missing, 2 = permissions granted
        if (activity.permissionState == 0) {
            // The permission check runs only while the state is still 0, so after the first resume
            // it is not repeated until something resets the state.
            activity.permissionState = !activity.hasLocationAndStoragePermissions() ? 1 : 2;

            if (activity.permissionState == 1) {
                activity.requestLocationAndStoragePermissions();
            }
        }

        // Resets the arrow hints to the strip's starting position: left arrow hidden, right arrow
        // shown.
        updateArrows(true, false);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Uses the activity captured in onCreate, which therefore must already have run.
        demoMode = Boolean.valueOf(PreferencesUtils.getPreference(activity, "DEMO_MODE",
                Boolean.FALSE).toString());

        if (demoMode) {
            // Clears the demo record cache so the load below reads fresh demo data.
            repository.recordDao.historyRecords.clear();
        }

        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.get(Calendar.MINUTE);
        currentCalendar.get(Calendar.SECOND);
        currentCalendar.get(Calendar.MINUTE);
        currentCalendar.get(Calendar.SECOND);

        // Loaded before the category is chosen, because checking a button can fire the listener,
        // which calls reloadList and reads recordsByType.
        loadRecords();
        currentCalendar = Calendar.getInstance();
        currentCalendar.get(Calendar.MINUTE);
        currentCalendar.get(Calendar.SECOND);
        currentCalendar.get(Calendar.MINUTE);
        currentCalendar.get(Calendar.SECOND);
        selectCategoryFromImport();
        // Needed when the imported category equals the button already checked, since no
        // checked-change event fires in that case.
        reloadList();
    }


    /**
     * Maps a tag code to the white icon used in the glucose dialog: 2, 4 and 6 give the first
     * analysis icon, 3, 5 and 7 the second, 9 the sleep icon and 8 the night icon; any other code
     * gives 0, meaning no icon.
     */
    public int getTagIcon(int tagType) {
        int iconRes = 0;
        switch (tagType) {
            case 2:
            case 4:
            case 6:
                iconRes = R.drawable.analysis_icon01_white;
                break;

            case 3:
            case 5:
            case 7:
                iconRes = R.drawable.analysis_icon02_white;
                break;

            case 9:
                iconRes = R.drawable.daily_routine_sleep;
                break;
            case 8:
                iconRes = R.drawable.daily_routine_night;
                break;
        }
        return iconRes;
    }

    /**
     * Reads the record's tag from the repository on every call (once per visible glucose row per
     * redraw) and stores it on `r`. The selected row gets the white icon variant and other rows
     * the normal one. Unknown tags or any exception give 0.
     */
    public int getTagIconResource(Measurement r, boolean isSelectedPos) {
        int iconRes = 0;

        try {
            int tagType = repository.getRecordById(r.getId(), demoMode).getTagType();
            r.setTagType(tagType);

            switch (tagType) {
                case 2:
                case 4:
                case 6:
                    if (isSelectedPos) {
                        iconRes = R.drawable.analysis_icon01_white;
                    } else {
                        iconRes = R.drawable.analysis_icon01;
                    }
                    break;

                case 3:
                case 5:
                case 7:
                    if (isSelectedPos) {
                        iconRes = R.drawable.analysis_icon02_white;
                    } else {
                        iconRes = R.drawable.analysis_icon02;
                    }
                    break;
                case 9:
                    if (isSelectedPos) {
                        iconRes = R.drawable.daily_routine_sleep;
                    } else {
                        iconRes = R.drawable.daily_routine_sleep_b;
                    }
                    break;
                case 8:
                    if (isSelectedPos) {
                        iconRes = R.drawable.daily_routine_night;
                    } else {
                        iconRes = R.drawable.daily_routine_night_b;
                    }
                    break;
            }

        } catch (Exception e) {
            // do nothing
        }
        return iconRes;
    }

    /**
     * Returns the localised label for tag 2, 3 or 0 and an empty string for any other tag. Lookup
     * failures also give an empty string, because the exception is swallowed.
     */
    public String getTagLabel(Measurement r) {
        String tag = "";

        try {
            int tagType = repository.getRecordById(r.getId(), demoMode).getTagType();

            switch (tagType) {
                case 2:
                    tag = requireContext().getString(R.string.before_meal);
                    break;

                case 3:
                    tag = requireContext().getString(R.string.after_meal);
                    break;

                case 0:
                    tag = requireContext().getString(R.string.notag);
                    break;
            }

        } catch (Exception e) {
            // do nothing
        }
        return tag;
    }

    /**
     * Builds a fresh map on every call through buildRecordMap, which also replaces `records` and
     * the unit fields as a side effect.
     */
    public Map<MeasureType, List<Measurement>> getRecordMap() {
        return buildRecordMap();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come first, because it sets `activity`, which the next call and the later lifecycle
        // methods use.
        initRepository();

        activity.loadBolusFunction();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching; the framework adds the returned view to the container.
        View root = inflater.inflate(R.layout.data, container, false);
        adapter = null; // a new list view (the tab was attached again) gets its own adapter
        bindViews(root);
        bindListeners();
        return root;
    }

    /**
     * Reloads after a deletion while keeping the checked category, then scrolls back toward the
     * row that was first visible.
     */
    public void refreshAfterDelete() {
        int firstVisibleItems = recordList.getFirstVisiblePosition();
        int chkCategoryId = categoryGroup.getCheckedRadioButtonId();

        try {
            // if demo mode, clean the cache, update record data from repository
            if (demoMode) {
                repository.recordDao.historyRecords.clear();
            }
        } finally {
            loadRecords();
            // clearCheck fires the listener with no selection, and checking the saved id then
            // fires it again. This guarantees a full rebuild even though the id is unchanged.
            categoryGroup.clearCheck();
            categoryGroup.check(chkCategoryId);
            Log.e("0911", "refreshAfterDeletedRecord 3");
        }

        // Posted with a 100 ms delay so it runs after the reload above.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recordList.smoothScrollToPosition(firstVisibleItems);
            }
        }, 100);
    }

    /**
     * Does nothing before onCreateView has bound the group. Checking "all" shows glucose records,
     * because reloadList treats "all" like glucose.
     */
    public void resetCategory() {
        if (categoryGroup != null) {
            categoryGroup.check(R.id.all);
        }
    }

    /**
     * Receives the slot wheel's choice. index -1 means nothing was picked and is ignored.
     * Otherwise the wheel's selectedIndex, which getView sets to the row's record id, becomes the
     * record to update and index becomes its tag.
     */
    private BgSlotWheelImageView.ResultListener slotResultListener = new BgSlotWheelImageView.ResultListener() {
        @Override
        public void onOpened(BgSlotWheelImageView view) {
        }

        @Override
        public void onSelected(BgSlotWheelImageView view, String text, int index) {
            if (index == -1) {
                return;
            }
            updateRecord(view.selectedIndex, index);
        }
    };

    /**
     * Adapter behind the record list; it pads short lists with blank rows and formats each
     * record's value for its type.
     */
    private class RecordAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Measurement> items;
        private MeasureType recordType;
        private boolean needsRefresh = false;

        public RecordAdapter(Context context, List<Measurement> items, MeasureType type) {
            inflater = LayoutInflater.from(context);
            this.items = items;

            setType(type);
        }

        /**
         * Number of real records, as opposed to getCount, which includes the padding rows.
         */
        public int size() {
            return items != null ? items.size() : 0;
        }

        /**
         * Positions outside the current items are ignored.
         */
        public void replaceItem(int position, Measurement item) {
            if (items != null) {
                if (position < items.size()) {
                    items.set(position, item);
                }
            }
        }

        /**
         * Keeps the given list itself, so later changes to that list show up on the next redraw.
         */
        public void setItems(List<Measurement> items) {
            this.items = items;
        }

        public void setType(MeasureType measureType) {
            recordType = measureType;
        }

        /**
         * Stored as each row's tag; the click listener reads recordId and recordType from it, and
         * getView fills them on every bind.
         */
        class RecordViewHolder {
            LinearLayout rowLayout;
            TextView dateText;
            TextView timeText;
            TextView typeText;
            TextView valueText;
            TextView starText;
            ImageView hbIcon;
            TextView hbValueText;
            TextView qcText;
            BgSlotWheelImageView slotView;
            int recordId;
            MeasureType recordType;
        }

        @Override
        public int getCount() {
            // Always reports at least 10 rows, so the list looks filled. With 3 records it returns
            // 10 (7 blank rows); with 25 it returns 25.
            return items.size() >= 10 ? items.size() : 10;
        }

        @Override
        public Object getItem(int position) {
            // Returns null for the blank padding rows.
            return position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            RecordViewHolder holder = null;

            if (convertView == null) {
                // Inflated without a parent; the list adds the row itself.
                view = inflater.inflate(R.layout.record_content, null);
                holder = new RecordViewHolder();
                holder.rowLayout = (LinearLayout) view.findViewById(R.id.ll_bg);
                holder.dateText = (TextView) view.findViewById(R.id.tv_date);
                holder.timeText = (TextView) view.findViewById(R.id.tv_time);
                holder.typeText = (TextView) view.findViewById(R.id.tv_type);
                holder.valueText = (TextView) view.findViewById(R.id.tx_result);
                holder.starText = (TextView) view.findViewById(R.id.tx_result_star);
                holder.hbValueText = (TextView) view.findViewById(R.id.hb_result);
                holder.hbIcon = (ImageView) view.findViewById(R.id.hb_result_icon);
                holder.qcText = (TextView) view.findViewById(R.id.tv_qc);
                holder.slotView = view.findViewById(R.id.image_measure_slot);
                // Records which row's slot was touched; returning false lets the wheel view still
                // handle the touch.
                holder.slotView.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        touchedSlot = ((BgSlotWheelImageView) v).selectedIndex;
                        return false;
                    }

                });
                holder.slotView.setOnResultListener(slotResultListener);
                holder.slotView.setClickable(false);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (RecordViewHolder) view.getTag();
            }

            // Alternating background: position 0 gives (0+1)%2 = 1 and the odd colour, position 1
            // gives 0 and the even colour. The selected row's colour then overrides it.
            view.setBackgroundResource((position + 1) % 2 == 0 ? R.color.list_row_even2 : R.color.list_row_odd);
            if (position == selectedPosition) {
                view.setBackgroundColor(0xFF5BABCB);
            }

            // Rows are recycled, so every optional part is reset here before the record decides
            // what to show.
            holder.hbValueText.setVisibility(View.GONE);
            holder.hbValueText.setText("");
            holder.hbIcon.setVisibility(View.GONE);
            holder.slotView.setVisibility(View.GONE);
            holder.starText.setVisibility(View.GONE);
            holder.qcText.setVisibility(View.GONE);

            if (position < items.size()) {
                Measurement r = items.get(position);
                r.getNotes();
                MeasureType type = MeasureType.BG;

                if (r instanceof GlucoseRecord) {
                    type = ((GlucoseRecord) r).getMeasureType();
                } else {
                    type = ((MeasurementRecord) r).getMeasureType();
                }

                holder.recordId = r.getId();
                // The slot's selectedIndex carries the record id, so slotResultListener can tell
                // updateRecord which record to change.
                holder.slotView.selectedIndex = holder.recordId;
                holder.recordType = type;

                String currentDate = DateUtils.formatDateTimePattern(activity,
                        activity.getResources().getConfiguration().locale, r.getMeasuredAt(), false, false, true);
                String currentTime = DateUtils.formatLocalizedDate(activity,
                        activity.getResources().getConfiguration().locale, r.getMeasuredAt());

                holder.dateText.setText(currentDate);
                holder.timeText.setText(currentTime);
                String result = "";
                boolean showQC = false;
                switch (type) {
                    case BG: {
                        holder.typeText.setText(getString(R.string.bg));
                        final GlucoseRecord record = (GlucoseRecord) r;
                        final float glucose = (float) record.getGlucoseValue();
                        showQC = ((GlucoseRecord) r).getMeasureMethod() == MeasureMethod.QC;

                        // Limits are checked on the stored glucose value before unit conversion.
                        // Above 600 shows the high label and below 20 the low label; exactly 600
                        // or 20 still shows the number.
                        if (glucose > 600.0) {
                            result = getString(R.string.record_high);
                        } else if (glucose < 20.0) {
                            result = getString(R.string.record_low);
                        } else {
                            result = String
                                    .valueOf(GlucoseUtils.formatGlucoseValue(glucose, bgUnit, getResources()));
                        }

                        holder.typeText.setText(getString(R.string.bg));
                        holder.slotView.setVisibility(View.VISIBLE);
                        holder.slotView.setImageResource(getTagIconResource(r, position == selectedPosition));
                        holder.slotView.setValue(getTagLabel(r));

                        break;
                    }
                    case HEMATOCRIT: {
                        holder.typeText.setText(getString(R.string.hct));
                        MeasurementRecord record = (MeasurementRecord) r;
                        float hctValue = (float) record.getMeasuredValue();
                        // Formatted as a whole-number percentage. Values above 70 show the high
                        // label and negative values the low label.
                        result = NumberUtils.formatWithPattern((double) hctValue, "###") + "%";
                        showQC = record.getMeasureMethod() == MeasureMethod.QC;

                        if (hctValue > 70.0) {
                            result = getString(R.string.record_high);
                        } else if (hctValue < 0.0) {
                            result = getString(R.string.record_low);
                        }
                        break;
                    }
                    case HB: {
                        holder.typeText.setText(getString(R.string.hb));
                        MeasurementRecord record = (MeasurementRecord) r;
                        final float value = (float) record.getMeasuredValue();
                        result = String.valueOf(GlucoseUtils.formatHb(value, hbUnit, getResources()));
                        showQC = record.getMeasureMethod() == MeasureMethod.QC;
                        // A star marks HB records whose primary flag equals the calculated-HB mode
                        // value.
                        if (record.getPrimaryFlag() == HbCalculationMode.NEEDCalculateHB.getValue()) {
                            holder.starText.setVisibility(View.VISIBLE);
                        }

                        // At or beyond the sentinel limits, the high or low label replaces the
                        // formatted HB value.
                        if (value >= DefaultThresholds.maxSentinel) {
                            result = getString(R.string.record_high);
                        } else if (value <= DefaultThresholds.minSentinel) {
                            result = getString(R.string.record_low);
                        }

                        break;
                    }
                    case KT: {
                        holder.typeText.setText(getString(R.string.kt));
                        MeasurementRecord record = (MeasurementRecord) r;
                        final float value = (float) record.getMeasuredValue();
                        result = GlucoseUtils.formatKetone(value, ktUnit, getResources());
                        // The limits apply to the value after toUnitValue with mode 0: above 8
                        // shows high and below 0.1 shows low, whatever the display unit.
                        float ktValue = (float) GlucoseUtils.toUnitValue(value, 0);
                        showQC = record.getMeasureMethod() == MeasureMethod.QC;

                        if (ktValue > 8.0) {
                            result = getString(R.string.record_high);
                        } else if (ktValue < 0.1) {
                            result = getString(R.string.record_low);
                        }
                        break;
                    }
                    case CHOL: {
                        holder.typeText.setText(getString(R.string.chol));
                        MeasurementRecord record = (MeasurementRecord) r;
                        final float value = (float) record.getMeasuredValue();
                        result = String
                                .valueOf(GlucoseUtils.formatCholesterol(value, cholUnit, getResources()));
                        showQC = record.getMeasureMethod() == MeasureMethod.QC;

                        // Limits are checked on the stored cholesterol value: above 500 is high
                        // and below 100 is low.
                        if (value > 500.0) {
                            result = getString(R.string.record_high);
                        } else if (value < 100.0) {
                            result = getString(R.string.record_low);
                        }
                        break;
                    }
                    case UA: {
                        holder.typeText.setText(getString(R.string.ua));
                        MeasurementRecord record = (MeasurementRecord) r;
                        final float value = (float) record.getMeasuredValue();
                        result = String.valueOf(GlucoseUtils.formatUa(value, uaUnit, getResources()));
                        showQC = record.getMeasureMethod() == MeasureMethod.QC;

                        // Limits are checked on the stored uric acid value: above 20 is high and
                        // below 3 is low.
                        if (value > 20.0) {
                            result = getString(R.string.record_high);
                        } else if (value < 3.0) {
                            result = getString(R.string.record_low);
                        }
                        break;
                    }
                    case LACTATE: {
                        holder.typeText.setText(getString(R.string.lac));
                        MeasurementRecord record = (MeasurementRecord) r;
                        final float value = (float) record.getMeasuredValue();

                        result = String.valueOf(GlucoseUtils.formatKetoneAlt(value, getResources()));
                        showQC = record.getMeasureMethod() == MeasureMethod.QC;
                        Log.e("0920", "value=" + String.valueOf(value));
                        Log.e("0920", "strValue=" + result);

                        // The value is converted through ketoneToMmol before the limits apply:
                        // above 22 is high and below 0.3 is low.
                        if (GlucoseUtils.ketoneToMmol(value) > 22.0) {
                            result = getString(R.string.record_high);
                        } else if (GlucoseUtils.ketoneToMmol(value) < 0.3) {
                            result = getString(R.string.record_low);
                        }

                        break;
                    }
                    case TG: {
                        holder.typeText.setText(getString(R.string.tg));
                        MeasurementRecord record = (MeasurementRecord) r;
                        final float value = (float) record.getMeasuredValue();
                        result = String.valueOf(GlucoseUtils.formatTgValue(value, tgUnit, getResources()));
                        showQC = record.getMeasureMethod() == MeasureMethod.QC;

                        // Limits are checked on the stored TG value: above 600 is high and below
                        // 70 is low.
                        if (value > 600.0) {
                            result = getString(R.string.record_high);
                        } else if (value < 70.0) {
                            result = getString(R.string.record_low);
                        }
                        break;
                    }
                }
                holder.valueText.setText(result);

                // The highlighted row uses the selected text colour and the white HB icon; other
                // rows use the unselected colour and the black icon.
                if (position == selectedPosition) {
                    holder.valueText.setTextColor(getResources().getColor(R.color.listview_selected_text));
                    holder.typeText.setTextColor(getResources().getColor(R.color.listview_selected_text));
                    holder.dateText.setTextColor(getResources().getColor(R.color.listview_selected_text));
                    holder.timeText.setTextColor(getResources().getColor(R.color.listview_selected_text));
                    holder.hbValueText.setTextColor(getResources().getColor(R.color.listview_selected_text));
                    holder.hbIcon.setBackgroundResource(R.drawable.common_icon010_white);
                } else {
                    holder.valueText.setTextColor(getResources().getColor(R.color.listview_unselected_text));
                    holder.typeText.setTextColor(getResources().getColor(R.color.listview_unselected_text));
                    holder.dateText.setTextColor(getResources().getColor(R.color.listview_unselected_text));
                    holder.timeText.setTextColor(getResources().getColor(R.color.listview_unselected_text));
                    holder.hbValueText.setTextColor(getResources().getColor(R.color.listview_unselected_text));
                    holder.hbIcon.setBackgroundResource(R.drawable.common_icon010_black);
                }

                holder.valueText.setVisibility(View.VISIBLE);

                // A QC marker is shown when the record's measure method is QC.
                if (showQC) {
                    holder.qcText.setVisibility(View.VISIBLE);
                }
            } else {
                // Padding rows are blanked, so recycled views do not keep an earlier record's
                // text.
                holder.dateText.setText("");
                holder.timeText.setText("");
                holder.valueText.setText("");
                holder.typeText.setText("");
                holder.valueText.setVisibility(View.INVISIBLE);
                holder.hbValueText.setText("");
                holder.hbIcon.setVisibility(View.INVISIBLE);
            }

            return view;
        }
    }

    /**
     * Reloads the record's values from the database and copies them into the matching
     * entry of the per-type record lists.
     *
     * @param r
     * @return true if a matching entry was found
     */
    private boolean updateRecordInList(Measurement r) {
        // If the record no longer exists in the repository, `r` keeps its current values and those
        // are copied below.
        RecordEntity current = repository.getRecordByIdOrNull(r.getId(), demoMode);
        if (current != null) {
            r.setNotes(current.getNotes());
            r.setResultValue(current.getResultValue());
        }

        MeasureType type = r instanceof GlucoseRecord ? ((GlucoseRecord) r).getMeasureType()
                : ((MeasurementRecord) r).getMeasureType();
        List<Measurement> recordList = recordsByType.get(type);

        if (recordList != null) {
            for (int i = 0; i < recordList.size(); i++) {
                Measurement item = recordList.get(i);
                // Only the first entry with a matching id is updated. The result is false if the
                // type has no bucket or the id is not in it.
                if (item.getId() == r.getId()) {
                    item.setNotes(r.getNotes());
                    item.setResultValue(r.getResultValue());
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Fetches every record the repository returns for the measurement date and refreshes each in
     * recordsByType. The count covers every record fetched, whether or not it was found in a
     * bucket.
     */
    private int updateRelatedRecords(Measurement r) {
        int count = 0;
        List<Measurement> records = repository.getRecordsByDate(r.getMeasuredAt(), demoMode);
        for (Measurement related : records) {
            updateRecordInList(related);
            count++;
        }

        return count;
    }
}
