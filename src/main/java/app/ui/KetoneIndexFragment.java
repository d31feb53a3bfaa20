/*
 * Shows a table that pairs each ketone reading with the glucose reading taken closest to it, and a
 * ratio computed from the two. Readings arrive as a map keyed by measure type through setReadings,
 * which must run before onViewCreated calls loadRows and refreshAdapter. loadRows builds one
 * ResultRow per ketone reading, and refreshAdapter hands a copy of that list to the inner
 * GkiAdapter. The fragment and the adapter share selectedIndex and ketoneIndexMode, which decide
 * the row highlight and the ratio formula. The mode is read from preferences in onCreateView, so
 * it is already set when rows are first drawn.
 */
package app.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;
import app.demo.RecordRepository;
import app.medical.GlucoseDisplayUnit;
import app.medical.KetoneUnit;
import app.model.GlucoseRecord;
import app.model.Measurement;
import app.model.MeasurementRecord;
import app.measure.MeasureType;
import app.util.DateUtils;
import app.util.DbHelper;
import app.util.ExportUtils;
import app.util.GlucoseUtils;
import app.util.PreferencesUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class KetoneIndexFragment extends Fragment {
    private DbHelper dbManager;
    private String countryCode;

    /**
     * 0 selects the glucose-ketone index (mmol/L glucose) and 1 selects the ratio form (mg/dL
     * glucose); getView prints "0.0" as the ratio for any other value.
     */
    private int ketoneIndexMode = 0;
    private RelativeLayout topButtonBar;
    private TextView bgTitleView;
    private TextView uploadStateView;
    private TextView ketoneTitleView;

    private ImageButton questionButton;
    private RelativeLayout gkiMainView;
    /**
     * Held as Object and cast to DialogFragment only when shown; it stays null unless updateModeUi
     * finds mode 0 or 1, and then the question and ratio-label taps do nothing.
     */
    private Object ratioPanel;
    /**
     * Tapping the top bar pops this fragment off the back stack, returning to the previous screen.
     */
    private View.OnClickListener barClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            KetoneIndexFragment.this.getFragmentManager().popBackStack();
        }
    };
    /**
     * Shows the explanation dialog that updateModeUi chose for the current mode, using the child
     * fragment manager so the dialog belongs to this fragment.
     */
    private View.OnClickListener ratioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (ratioPanel != null) {
                ((androidx.fragment.app.DialogFragment) ratioPanel).show(KetoneIndexFragment.this.getChildFragmentManager(),
                        ((androidx.fragment.app.DialogFragment) ratioPanel).getTag());
            }
        }
    };
    /**
     * Registering even an empty listener makes the main view clickable, so taps on it are consumed
     * here instead of reaching views underneath.
     */
    private View.OnClickListener panelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
        }
    };
    private GlucoseDisplayUnit glucoseUnit;
    private KetoneUnit ketoneUnit;
    private MainActivity activity;
    private TextView titleView;
    private boolean demoMode;
    private SQLiteDatabase database;
    private RecordRepository recordRepo;
    /**
     * Working list rebuilt by loadRows; the adapter never sees it directly, only the copy made in
     * refreshAdapter.
     */
    private List<ResultRow> rows = new ArrayList<ResultRow>();
    /**
     * Supplied by setReadings; while it is null, loadRows produces no rows and the list shows only
     * the ten blank filler rows.
     */
    private Map<MeasureType, List<Measurement>> readingsByType;
    private ListView recordList;
    private GkiAdapter adapter;
    /**
     * Position of the highlighted row, or -1 for none; written by the item and row click listeners
     * and reset by refreshAdapter.
     */
    private int selectedIndex;
    /**
     * Picks the tapped row as the selection, but a tap on a blank filler row (position at or past
     * the real row count) clears the selection to -1; the redraw then repaints the highlight and
     * text colours.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position < adapter.getRowCount()) {
                GkiAdapter.RowHolder holder = (GkiAdapter.RowHolder) view.getTag();
                int rowIndex = holder.rowIndex;
                selectedIndex = position;
            } else {
                selectedIndex = -1;
            }

            adapter.notifyDataSetChanged();
        }
    };

    public static KetoneIndexFragment newInstance() {
        return new KetoneIndexFragment();
    }

    /**
     * Runs after onCreateView has bound the views, so the column titles can be set here before the
     * rows are loaded and handed to the adapter.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The preference value is turned to a string and parsed back, so any stored value other
        // than a true Boolean or the text "true" counts as demo mode off.
        demoMode = Boolean.valueOf(
                PreferencesUtils.getPreference(activity, "DEMO_MODE", Boolean.FALSE)
                        .toString()).booleanValue();
        glucoseUnit = GlucoseUtils.getGlucoseUnit(activity);
        ketoneUnit = GlucoseUtils.getKetoneUnit(activity);
        String glucoseUnitStr;
        // Only mg/dL gets the mg/dL label; every other unit value falls through to mmol/L, and the
        // ketone column below follows the same rule.
        if (glucoseUnit == GlucoseDisplayUnit.mgdL) {
            glucoseUnitStr = getString(R.string.mg_dl);
        } else {
            glucoseUnitStr = getString(R.string.mmol_l);
        }

        String ketoneUnitStr;
        if (ketoneUnit == KetoneUnit.mgdL) {
            ketoneUnitStr = getString(R.string.mg_dl);
        } else {
            ketoneUnitStr = getString(R.string.mmol_l);
        }

        bgTitleView.setText(getString(R.string.blood_glucose) + "\n" + glucoseUnitStr);
        ketoneTitleView.setText(getString(R.string.ketone) + "\n" + ketoneUnitStr);
        loadRows();
        refreshAdapter();
    }

    /**
     * Only stores the map; the table changes only when loadRows and refreshAdapter run afterwards,
     * which onViewCreated does.
     */
    public void setReadings(Map<MeasureType, List<Measurement>> readings) {
        this.readingsByType = readings;
    }

    /**
     * Data setup runs before any view exists, so initData must not touch the views bound later in
     * onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    /**
     * Binding comes first because setListeners and updateModeUi both write to the views that
     * bindViews looks up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.bg_ketone_index, container, false);
        bindViews(rootView);
        setListeners();
        updateModeUi();
        return rootView;
    }

    private void bindViews(View root) {
        topButtonBar = (RelativeLayout) root.findViewById(R.id.top_button_bar_background);
        bgTitleView = (TextView) root.findViewById(R.id.title_measure_result);
        ketoneTitleView = (TextView) root.findViewById(R.id.title_measure_result2);
        recordList = (ListView) root.findViewById(R.id.record_list);
        uploadStateView = (TextView) root.findViewById(R.id.title_upload_state);
        questionButton = (ImageButton) root.findViewById(R.id.ib_question);
        gkiMainView = (RelativeLayout) root.findViewById(R.id.view_gki_main);
        titleView = (TextView) root.findViewById(R.id.tv_title);
    }

    /**
     * Reads the mode with 0 as default; mode 0 sets index labels and the index help dialog, while
     * mode 1 sets ratio labels, a different title text size and the other help dialog.
     */
    private void updateModeUi() {
        ketoneIndexMode = (int) PreferencesUtils.getPreference(
                getContext(), "GKI_OPTION_KETONE_INDEX", 0);
        if (ketoneIndexMode == 0) {
            uploadStateView.setText(R.string.Glucose_Ketone_Index_short);
            uploadStateView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.data_title_measure_result));
            titleView.setText(R.string.Glucose_Ketone_Index);
            ratioPanel = GkiIllustrateFragment.newInstance();
        } else if (ketoneIndexMode == 1) {
            uploadStateView.setText(R.string.Glucose_Ketone_Index_ratio_short);
            uploadStateView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.data_title_upload_state2));
            titleView.setText(R.string.Glucose_Ketone_Index_ratio);
            ratioPanel = DoctorIllustrateFragment.newInstance();
        }
    }

    /**
     * Caches the host activity, the shared database and the record repository for later use by the
     * list and its formatting calls.
     */
    private void initData() {
        // The cast requires the fragment to be hosted by MainActivity; another host throws a
        // ClassCastException here.
        activity = (MainActivity) getActivity();
        dbManager = DbHelper.getInstance(activity);
        database = dbManager.getDatabase();
        recordRepo = RecordRepository.getInstance(database, demoMode);
        countryCode = getResources().getConfiguration().locale.getCountry();
    }

    private void setListeners() {
        topButtonBar.setOnClickListener(barClickListener);
        recordList.setOnItemClickListener(itemClickListener);
        uploadStateView.setOnClickListener(ratioClickListener);
        questionButton.setOnClickListener(ratioClickListener);
        gkiMainView.setOnClickListener(panelClickListener);
    }

    /**
     * Builds one row per ketone reading, in ketone-list order; glucose readings with no ketone
     * reading nearby never appear, and one glucose reading may be paired with several ketone
     * readings.
     */
    public void loadRows() {
        rows.clear();
        // When the map is present, it must hold lists for both BG and KT, since size() is called
        // on each without a null check.
        if (readingsByType != null) {
            List<Measurement> glucoseList = readingsByType.get(MeasureType.BG);
            List<Measurement> ketoneList = readingsByType.get(MeasureType.KT);

            int glucoseCount = glucoseList.size();
            int ketoneCount = ketoneList.size();

            for (int i = 0; i < ketoneList.size(); i++) {
                Measurement ketoneRecord = ketoneList.get(i);
                Measurement glucoseRecord = findNearestMeasurement(ketoneRecord, glucoseList);
                boolean hasGlucose = glucoseRecord != null;

                ResultRow row = new ResultRow();
                // Rows hold clones, so edits made through the table do not reach the caller's
                // Measurement objects; if cloning throws, the row is still added with that field
                // left null.
                try {
                    row.ketone = (Measurement) ketoneRecord.clone();
                } catch (Exception e) {
                }
                if (hasGlucose) {
                    try {
                        row.glucose = (Measurement) glucoseRecord.clone();
                    } catch (Exception e) {
                    }
                }
                rows.add(row);
            }
            rows.size();
        }
    }

    /**
     * Returns the glucose reading nearest in time to the ketone reading within a window of 30
     * minutes either side, or null when none falls inside.
     */
    private Measurement findNearestMeasurement(Measurement ketoneRecord, List<Measurement> glucoseList) {
        List<Measurement> nearbyGlucose = new ArrayList<Measurement>();
        final Date ketoneDate = ketoneRecord.getDate();

        // glucose readings taken within 30 minutes of the ketone reading
        for (int i = 0; i < glucoseList.size(); i++) {
            Measurement glucoseRecord = glucoseList.get(i);
            Date glucoseDate = glucoseRecord.getDate();
            // 30 × 60 × 1000 = 1,800,000 ms; both window ends are inclusive, so a reading exactly
            // 30 minutes away still counts.
            long timeRange = 30 * 60 * 1000;
            boolean inRange = glucoseDate.getTime() >= ketoneDate.getTime() - timeRange && glucoseDate.getTime() <= ketoneDate.getTime() + timeRange;
            if (inRange) {
                nearbyGlucose.add(glucoseRecord);
            }
        }

        // Sorting puts the smallest time gap first; example: ketone at 12:00 with glucose at
        // 11:20, 11:45 and 12:05 keeps 11:45 and 12:05 (11:20 is 40 minutes away), and 12:05 wins
        // with a 5 minute gap.
        if (nearbyGlucose.size() > 1) {
            Collections.sort(nearbyGlucose, new Comparator<Measurement>() {
                @Override
                public int compare(Measurement a, Measurement b) {
                    long aDiff = Math.abs(ketoneDate.getTime() - a.getDate().getTime());
                    long bDiff = Math.abs(ketoneDate.getTime() - b.getDate().getTime());
                    // On equal gaps the earlier reading compares as larger, so the later one sorts
                    // first: with ketone at 10:00 and glucose at 9:50 and 10:10, 10:10 is picked.
                    return aDiff > bDiff ? 1 : aDiff == bDiff && a.getDate().getTime() < b.getDate().getTime() ? 1 : -1;
                }
            });
        }

        return nearbyGlucose.size() > 0 ? nearbyGlucose.get(0) : null;
    }

    /**
     * Any selection is dropped because row positions may no longer match after a reload.
     */
    private void refreshAdapter() {
        selectedIndex = -1;
        if (adapter == null) {
            // Both branches pass a fresh copy, so a later loadRows clearing the fragment's list
            // does not change what the adapter shows until this method runs again.
            adapter = new GkiAdapter(activity, new ArrayList(rows));
            adapter.dirty = false;
            recordList.setAdapter(adapter);
        } else {
            adapter.setRows(new ArrayList(rows));
            adapter.notifyDataSetChanged();
            adapter.dirty = false;
        }
    }

    /**
     * Always reports at least ten items: real rows first, then blank filler rows that show no data
     * and whose glucose field is disabled.
     */
    private class GkiAdapter extends BaseAdapter {
        private List<ResultRow> rows = new ArrayList<>();
        private boolean dirty = false;
        private LayoutInflater inflater;
        /**
         * On touch, wipes the row's glucose date, sets its value to the -1 "no glucose" marker and
         * empties the field; returning false lets the EditText still handle the touch, for focus
         * and the keyboard.
         */
        private View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                RowHolder holder = (RowHolder) v.getTag();
                int position = holder.position;
                // Touches on filler rows are consumed and change nothing, because no ResultRow
                // exists at those positions.
                if (position > rows.size() - 1) {
                    return true;
                }
                ResultRow row = rows.get(position);
                // Assumes the row has a glucose reading and that it is a GlucoseRecord, since both
                // are used without a check.
                row.glucose.setDate(null);
                ((GlucoseRecord) row.glucose).setGlucoseValue(-1.0);
                EditText editText = (EditText) v;
                editText.setText("");
                editText.setSelectAllOnFocus(true);
                holder.bgResultEdit.setText("");
                holder.bgResultEdit.setSelectAllOnFocus(true);
                return false;
            }
        };

        public int getRowCount() {
            return rows.size();
        }

        public void setRows(List<ResultRow> rows) {
            this.rows = rows;
        }

        class RowHolder {
            RelativeLayout container;
            TextView bgDateView;
            EditText bgResultEdit;
            TextView ktDateView;
            int position;
            TextView ktResultView;
            TextView gkiResultView;
            int rowIndex;
            double bgValue = -1;
        }

        public void bindExtra(RowHolder holder) {
        }

        public GkiAdapter(Context context, List<ResultRow> rows) {
            inflater = LayoutInflater.from(context);
            this.rows = rows;
        }

        // always shows at least 10 rows, empty ones filling the rest
        @Override
        public int getCount() {
            return rows.size() >= 10 ? rows.size() : 10;
        }

        @Override
        public Object getItem(int position) {
            // Filler positions return null, so callers must not expect a ResultRow for every index
            // below getCount.
            return position < rows.size() ? rows.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call and convertView is ignored, so each call
            // builds a fresh holder and listeners.
            convertView = inflater.inflate(R.layout.gki_content, null);
            // The view id stores the position so the row click listener below can recover it with
            // getId.
            convertView.setId(position);
            RowHolder holder = new RowHolder();
            holder.position = position;
            holder.container = (RelativeLayout) convertView.findViewById(R.id.rl_bg);
            holder.bgDateView = (TextView) convertView.findViewById(R.id.tv_date_bg);
            holder.bgResultEdit = (EditText) convertView.findViewById(R.id.tx_result_bg);
            holder.ktDateView = (TextView) convertView.findViewById(R.id.tv_date_kt);
            holder.ktResultView = (TextView) convertView.findViewById(R.id.tx_result_kt);
            holder.gkiResultView = (TextView) convertView.findViewById(R.id.tx_result_gki);
            holder.bgResultEdit.setTag(holder);
            // Positions past the last real row get a disabled glucose field and are blanked in the
            // final else branch.
            if (position > rows.size() - 1) {
                holder.bgResultEdit.setEnabled(false);
            }
            if (position < rows.size()) {
                ResultRow row = rows.get(position);
                if (row.glucose != null) {
                    holder.bgValue = ((GlucoseRecord) row.glucose).getGlucoseValue();
                }
            }
            bindExtra(holder);
            convertView.setTag(holder);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the keyboard, selects this row by its stored id, then posts the redraw
                    // 200 ms later on the current thread's handler instead of redrawing at once.
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService("input_method");
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    selectedIndex = v.getId();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GkiAdapter.this.notifyDataSetChanged();
                        }
                    }, 200L);
                }
            };
            convertView.setOnClickListener(clickListener);
            // Positions 1, 3, 5 and so on (the 2nd, 4th, 6th rows) get the even colour, the rest
            // the odd colour; the selected row then overrides either with a fixed highlight
            // colour.
            if ((position + 1) % 2 == 0) {
                convertView.setBackgroundResource(R.color.list_row_even2);
            } else {
                convertView.setBackgroundResource(R.color.list_row_odd);
            }
            if (position == selectedIndex) {
                convertView.setBackgroundColor(-10769461);
            }

            // The ratio text is cleared first so filler rows and rows without glucose show an
            // empty ratio cell.
            holder.gkiResultView.setText("");
            String bgDate;
            String bgDateTime;
            String ktDate;
            String ktDateTime;
            if (position < rows.size()) {
                ResultRow row = rows.get(position);
                // Each date cell shows two lines, pattern-formatted and localized, joined by CRLF;
                // the glucose cell is blank when there is no glucose reading or when the touch
                // listener has cleared its date.
                if (row.glucose != null && row.glucose.getDate() != null) {
                    bgDate = DateUtils.formatDateTimePattern(activity, activity.getResources().getConfiguration().locale, row.glucose.getDate(),
                            false, false, false);
                    bgDateTime = DateUtils.formatLocalizedDate(activity, activity.getResources().getConfiguration().locale, row.glucose.getDate());
                } else {
                    bgDate = "";
                    bgDateTime = "";
                }

                ktDate = DateUtils.formatDateTimePattern(activity, activity.getResources().getConfiguration().locale, row.ketone.getDate(),
                        false, false, false);
                ktDateTime = DateUtils.formatLocalizedDate(activity, activity.getResources().getConfiguration().locale, row.ketone.getDate());

                holder.bgDateView.setText(bgDate + "\r\n" + bgDateTime);
                holder.ktDateView.setText(ktDate + "\r\n" + ktDateTime);

                KetoneUnit ketoneUnit = GlucoseUtils.getKetoneUnit(activity);
                double glucoseMgdl;
                // Glucose is treated as stored in mg/dL and converted to mmol/L for display and
                // for mode 0; -1.0 marks a row with no glucose value.
                if (row.glucose != null) {
                    glucoseMgdl = ((GlucoseRecord) row.glucose).getGlucoseValue();
                } else {
                    glucoseMgdl = -1.0;
                }

                double glucoseMmol = GlucoseUtils.mgdLToMmol(glucoseMgdl);

                double ketoneValue = ((MeasurementRecord) row.ketone).getKetoneValue();
                double ketoneRounded = GlucoseUtils.toUnitValue(ketoneValue, 0);
                String ketoneStr = GlucoseUtils.formatKetone(ketoneValue, ketoneUnit, getResources());

                // With no glucose the field takes plain text input type (1) and stays empty;
                // otherwise it takes a signed-off decimal number type (8194, number class plus
                // decimal flag).
                if (glucoseMgdl == -1.0) {
                    holder.bgResultEdit.setInputType(1);
                    holder.bgResultEdit.setText("");
                } else {
                    holder.bgResultEdit.setInputType(8194);
                    // Rounding follows the display unit: a stored 108.4 mg/dL shows as "108" in
                    // mg/dL mode, while mmol/L shows one decimal place.
                    if (glucoseUnit == GlucoseDisplayUnit.mgdL) {
                        holder.bgResultEdit.setText(String.format("%.0f", glucoseMgdl));
                    } else {
                        holder.bgResultEdit.setText(String.format("%.1f", glucoseMmol));
                    }
                }

                holder.ktResultView.setText(ketoneStr);
                String ratioStr = "";
                // A row with no glucose keeps an empty ratio; with glucose, a ketone value of zero
                // or below prints "0.0" so no division by zero reaches the formatters.
                if (glucoseMgdl != -1.0) {
                    if (ketoneValue > 0.0) {
                        // Mode 0 divides mmol/L glucose and mode 1 mg/dL glucose, in both cases by
                        // the ketone value after toUnitValue.
                        if (ketoneIndexMode == 0) {
                            ratioStr = ExportUtils.formatRatioOneDecimal(glucoseMmol, ketoneRounded);
                        } else if (ketoneIndexMode == 1) {
                            ratioStr = ExportUtils.formatRoundedRatio(glucoseMgdl, ketoneRounded);
                        } else {
                            ratioStr = "0.0";
                        }
                    } else {
                        ratioStr = "0.0";
                    }
                }
                holder.gkiResultView.setText(ratioStr);

                int textColorRes;
                // The text colour follows selectedIndex the same way the background does, so one
                // notifyDataSetChanged repaints both.
                if (position == selectedIndex) {
                    textColorRes = R.color.listview_selected_text;
                } else {
                    textColorRes = R.color.listview_unselected_text;
                }

                holder.bgDateView.setTextColor(getResources().getColor(textColorRes));
                holder.bgResultEdit.setTextColor(getResources().getColor(textColorRes));
                holder.ktDateView.setTextColor(getResources().getColor(textColorRes));
                holder.ktResultView.setTextColor(getResources().getColor(textColorRes));
                holder.gkiResultView.setTextColor(getResources().getColor(textColorRes));
            } else {
                holder.bgDateView.setText("");
                holder.bgResultEdit.setText("");
                holder.ktDateView.setText("");
                holder.ktResultView.setText("");
            }

            return convertView;
        }
    }

    /**
     * One table line: glucose is null when no glucose reading lay within the 30 minute window, and
     * ketone is set from a clone of the source reading.
     */
    private class ResultRow {
        private Measurement glucose;
        private Measurement ketone;
    }
}
