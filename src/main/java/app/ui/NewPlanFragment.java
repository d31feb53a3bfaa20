/*
 * Shows a full-screen dialog for creating or editing a plan entry in the diary, with a category
 * (diet, exercise, insulin or medication), a date and time, numeric fields, an insulin type and
 * notes. onCreate opens the repository, and onCreateView binds the views and listeners, loads a
 * stored entry when an id was passed, then calls initPlanData to fill the form and take a snapshot
 * of it in originalPlan. The listeners keep the year..minute fields, the visible category panel
 * and the number formats in step as the user edits. collectFormIntoPlan writes the form back into
 * currentPlan, and hasUnsavedChanges compares the result with the snapshot. Save stores the entry
 * only when it changed, and save and cancel report to planSaveListener or dismiss.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.view.NoFutureDatePickerDialog;
import com.cyrobex.tdlink.hm.view.TimeRangePickerDialog;
import com.cyrobex.tdlink.hm.widget.actionsheet.ListWheelButton;
import com.cyrobex.tdlink.hm.widget.edittext.AEditText;
import com.cyrobex.tdlink.hm.widget.edittext.LinedEditText;

import app.demo.EntryRepository;
import app.listener.DialogResultListener;
import app.medical.DefaultThresholds;
import app.model.DiaryEntry;
import app.util.DateUtils;
import app.util.DbHelper;
import app.util.NumberUtils;
import app.util.PreferencesUtils;
import app.util.UiUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The fragment keeps its form state in the fields below, so every listener reads and writes the
 * same year, month, day, hour and minute and the same currentPlan.
 */
public class NewPlanFragment extends DialogFragment {

    private RelativeLayout rootLayout;
    private RelativeLayout dietSettings;
    private RelativeLayout exerciseSettings;
    private RelativeLayout insulinSettings;
    private RelativeLayout medicationSettings;
    /**
     * Holds the single category panel now visible; showCategorySettings hides it before it picks
     * the next one.
     */
    private RelativeLayout currentSettings;
    private AlertDialog warningDialog;
    private AlertDialog confirmDialog;
    private Button dateButton;
    private Button timeButton;
    private AEditText carbsEdit;
    private AEditText durationEdit;
    private AEditText dosageEdit;
    private ListWheelButton typeWheel;
    private LinedEditText notesEdit;
    private Button saveButton;
    private Button cancelButton;
    private RadioGroup categoryGroup;
    private RadioButton dietRadio;
    private RadioButton exerciseRadio;
    private RadioButton medicationRadio;
    private RadioButton insulinRadio;
    private RadioGroup intensityGroup;
    private RadioButton lightRadio;
    private RadioButton mediumRadio;
    private RadioButton heavyRadio;
    private ImageButton backButton;
    private TextView titleView;
    private RelativeLayout dateBackground;
    private RelativeLayout timeBackground;

    /**
     * Radio id of the category whose panel is shown; while a discard confirmation is open it still
     * holds the previous category, not the group's checked id.
     */
    private int selectedCategoryId;
    private int selectedIntensityId;
    /**
     * Static, so all instances share it: show clears it, onDismiss sets it, and onResume closes
     * the dialog while it is true.
     */
    private static boolean sDismissed;
    /**
     * The form's date and time; month is zero-based as in Calendar.MONTH, and seconds are always
     * set to 0 when these become a timestamp.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;

    private NoFutureDatePickerDialog datePickerDialog;
    private TimeRangePickerDialog timePickerDialog;

    private String originalNotes;
    /**
     * Entry being edited; collectFormIntoPlan overwrites its editable fields from the form each
     * time changes are checked.
     */
    private DiaryEntry currentPlan;
    /**
     * Snapshot made by copyPlan when the form is first filled; it is the baseline for
     * hasUnsavedChanges and what a discard restores.
     */
    private DiaryEntry originalPlan;
    private SQLiteDatabase database;
    private DbHelper dbHelper;
    protected EntryRepository planDao;
    /**
     * When set, save and cancel hand their result to this listener instead of calling dismiss
     * here.
     */
    private DialogResultListener planSaveListener;

    public NewPlanFragment() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
        // Use `newInstance` instead as shown below
    }

    /**
     * An id of -1 adds no arguments, so onCreateView finds getArguments() null and initPlanData
     * builds a new entry; any other id is stored under the key that onCreateView reads.
     */
    public static NewPlanFragment newInstance(int id) {
        NewPlanFragment frag = new NewPlanFragment();
        if (id != -1) {
            Bundle args = new Bundle();
            args.putInt("NewPlanFragment2DiaryId", id);
            frag.setArguments(args);
        }
        return frag;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Clears the shared flag before showing, so onResume of this new instance does not close
        // it at once.
        sDismissed = false;
        super.show(manager, tag);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Set after the base dismissal, so a later onResume of a recreated instance closes its
        // dialog too.
        sDismissed = true;
    }

    @Override
    public void onCreate(Bundle savedInstantState) {
        super.onCreate(savedInstantState);
        // The value 2 is DialogFragment.STYLE_NO_FRAME, combined here with the full-screen theme.
        setStyle(2, R.style.Theme_FullScreenDialog);
        // Runs in onCreate so planDao exists before onCreateView loads an entry through it.
        initDao();
    }

    private void initDao() {
        dbHelper = DbHelper.getInstance(getActivity());
        database = dbHelper.getDatabase();
        planDao = new EntryRepository(database);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.new_plan2, container, false);
        // Reset for each new view so notes start from an empty baseline.
        originalNotes = "";

        // Views must be bound before bindListeners and initPlanData, which both use the fields.
        bindViews(view);
        bindListeners();
        notesEdit.setLineColor(getResources().getColor(R.color.new_account_title_text));
        carbsEdit.setIsNewPlanPage(true);
        durationEdit.setIsNewPlanPage(true);
        dosageEdit.setIsNewPlanPage(true);
        List<String> isulinTypes = Arrays.asList(getResources().getStringArray(R.array.isulin_type));
        typeWheel.setList(isulinTypes);
        // The diet panel is shown first and selectedCategoryId matches it, so a later check of
        // another category goes through categoryChangeListener.
        currentSettings = dietSettings;
        currentSettings.setVisibility(View.VISIBLE);
        selectedCategoryId = R.id.plan_category_diet;
        if (getArguments() != null) {
            int diaryId = getArguments().getInt("NewPlanFragment2DiaryId");
            // The preference comes back as an Object, so it is turned into a string and parsed;
            // the same flag picks which set of entries the id is looked up in.
            boolean demoMode = Boolean.valueOf(getPreference("DEMO_MODE", false).toString());
            currentPlan = planDao.getEntryById(diaryId, demoMode);
        }
        // Called after the listeners are attached, so the radio checks it makes fire them as a
        // user change would.
        initPlanData();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes this instance on resume when the shared flag says a dialog was dismissed,
        // including when setDismissed(true) was called from elsewhere.
        if (sDismissed && getDialog() != null) {
            getDialog().dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();

        // Stopping closes every child picker and alert so none of them outlives the fragment's
        // window; the references are cleared so the next click builds a new dialog.
        UiUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");

        if (timePickerDialog != null) {
            timePickerDialog.dismiss();
            timePickerDialog = null;
        }
        if (datePickerDialog != null) {
            datePickerDialog.dismiss();
            datePickerDialog = null;
        }
        typeWheel.dismissDialog();
        if (warningDialog != null) {
            warningDialog.dismiss();
            warningDialog = null;
        }
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    private void bindViews(final View view) {
        rootLayout = view.findViewById(R.id.root);
        dietSettings = view.findViewById(R.id.rl_diet_setting);
        exerciseSettings = view.findViewById(R.id.rl_exercise_setting);
        insulinSettings = view.findViewById(R.id.rl_insulin_setting);
        medicationSettings = view.findViewById(R.id.rl_medication_setting);
        dateButton = view.findViewById(R.id.btn_date);
        timeButton = view.findViewById(R.id.btn_time);
        carbsEdit = view.findViewById(R.id.tv_carbs);
        durationEdit = view.findViewById(R.id.tv_duration);
        dosageEdit = view.findViewById(R.id.tv_dosage);
        typeWheel = view.findViewById(R.id.sp_type);
        notesEdit = view.findViewById(R.id.lv_notes);
        saveButton = view.findViewById(R.id.btn_save);
        cancelButton = view.findViewById(R.id.btn_cancel);
        categoryGroup = view.findViewById(R.id.rg_plan_category);
        dietRadio = view.findViewById(R.id.plan_category_diet);
        exerciseRadio = view.findViewById(R.id.plan_category_exercise);
        medicationRadio = view.findViewById(R.id.plan_category_medication);
        insulinRadio = view.findViewById(R.id.plan_category_insulin_and_pill);
        intensityGroup = view.findViewById(R.id.rg_intensity);
        lightRadio = view.findViewById(R.id.intensity_light);
        mediumRadio = view.findViewById(R.id.intensity_medium);
        heavyRadio = view.findViewById(R.id.intensity_heavy);
        backButton = view.findViewById(R.id.btn_back);
        titleView = view.findViewById(R.id.tv_title);
        dateBackground = view.findViewById(R.id.date_background);
        timeBackground = view.findViewById(R.id.time_background);
    }

    /**
     * Calls collectFormIntoPlan first, so currentPlan is always refreshed from the form as a side
     * effect. A true notesChanged skips the rule that a new entry (id 0) always counts as changed;
     * save passes false so a new entry is always stored, while a category switch passes true so it
     * asks only when a compared field differs. The category itself is not among the fields
     * compared.
     */
    private boolean hasUnsavedChanges(boolean notesChanged) {
        // With no current entry, a snapshot alone counts as a change; with neither, nothing
        // changed.
        if (currentPlan != null ) {
            collectFormIntoPlan();
            if (originalPlan == null) {
                return true;
            }
            if (!notesChanged && currentPlan.getId() == 0) {
                return true;
            }
            Calendar calendar1 = Calendar.getInstance();
            Calendar calendar2 = Calendar.getInstance();
            calendar1.setTimeInMillis(currentPlan.getTimeMillis());
            calendar2.setTimeInMillis(originalPlan.getTimeMillis());
            // Time is compared at minute resolution, so 10:30 against 10:31 gives 1 and counts as
            // changed, while a difference only in seconds does not.
            if (Math.abs((int)DateUtils.minutesBetween(calendar1.getTimeInMillis(), calendar2.getTimeInMillis())) > 0) {
                return true;
            }
            if(!currentPlan.getCarbs().equals(originalPlan.getCarbs())){
                return true;
            }
            if(currentPlan.getIntensity() != originalPlan.getIntensity()){
                return true;
            }
            if(!currentPlan.getDuration().equals(originalPlan.getDuration())){
                return true;
            }
            // Dosages compare as numbers after commas become dots, so "10", "10.0" and "10,0" are
            // equal. Both strings must parse as floats; collectFormIntoPlan writes "0" for an
            // empty field.
            if(Float.valueOf(currentPlan.getDosage().replace(",", ".")).floatValue() != Float.valueOf(originalPlan.getDosage().replace(",", ".")).floatValue()){
                return true;
            }
            if(currentPlan.getInsulinType() != originalPlan.getInsulinType()){
                return true;
            }
            if(!currentPlan.getNotes().equals(originalPlan.getNotes())){
                return true;
            }
        } else if (originalPlan != null) {
            return true;
        }

        return false;
    }


    /**
     * Collects the form fields into the current plan.
     */
    private void collectFormIntoPlan() {
        // Seconds are zeroed but milliseconds keep the current clock's value, which the
        // minute-level comparison ignores.
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day, hour, minute, 0);
        // Clearing focus runs focusListener's lose-focus branch, so dosage is validated and
        // numbers are reformatted before they are read below.
        if (carbsEdit.isFocused()){
            carbsEdit.clearFocus();
        }
        if(durationEdit.isFocused()){
            durationEdit.clearFocus();
        }
        if (dosageEdit.isFocused()){
            dosageEdit.clearFocus();
        }
        currentPlan.setTimeMillis(cal.getTimeInMillis());
        // Every entry saved from this form is given type 1.
        currentPlan.setType(1);
        // An unmatched or diet id maps to index 0.
        currentPlan.setCategory(categoryToIndex(categoryGroup.getCheckedRadioButtonId()));
        currentPlan.setCarbs(carbsEdit.getText().toString());
        currentPlan.setIntensity(getIntensityIndex());
        currentPlan.setDuration(durationEdit.getText().toString());
        // An empty dosage field is stored as "0" so the float comparison in hasUnsavedChanges can
        // parse it.
        currentPlan.setDosage(dosageEdit.getText().length() > 0 ? dosageEdit.getText().toString() : "0");
        // The wheel's text is turned back into its list index; text not in the list gives index 0.
        currentPlan.setInsulinType(typeWheel.indexOfItem(typeWheel.getText().toString()) >= 0
                ? typeWheel.indexOfItem(typeWheel.getText().toString()) : 0);
        currentPlan.setNotes(notesEdit.getText().toString());

    }

    private void bindListeners() {
        // Watches layout changes to tell when the soft keyboard is up while the notes field has
        // focus.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // The three numeric fields share one IME-back handler and one focus handler.
        carbsEdit.setOnEditTextImeBackListener(carbsImeListener);
        carbsEdit.setOnFocusChangeListener(focusListener);
        durationEdit.setOnEditTextImeBackListener(carbsImeListener);
        durationEdit.setOnFocusChangeListener(focusListener);
        dosageEdit.setOnEditTextImeBackListener(carbsImeListener);
        dosageEdit.setOnFocusChangeListener(focusListener);
        dateButton.setOnClickListener(dateClickListener);
        timeButton.setOnClickListener(timeClickListener);
        categoryGroup.setOnCheckedChangeListener(categoryChangeListener);
        intensityGroup.setOnCheckedChangeListener(intensityChangeListener);
        typeWheel.setOnResultListener(typeResultListener);
        notesEdit.setOnFocusChangeListener(notesFocusListener);
        notesEdit.setOnEditTextImeBackListener(notesImeListener);
        saveButton.setOnClickListener(saveClickListener);
        cancelButton.setOnClickListener(cancelClickListener);
        // Title and back button act exactly like cancel.
        titleView.setOnClickListener(cancelClickListener);
        backButton.setOnClickListener(cancelClickListener);
    }

    /**
     * An id not in the switch keeps the previous panel, which is then made visible again.
     */
    private void showCategorySettings(int checkedId){
        if (currentSettings != null) {
            currentSettings.setVisibility(View.INVISIBLE);
        }
        switch (checkedId) {
            case R.id.plan_category_diet:
                currentSettings = dietSettings;
                break;
            case R.id.plan_category_exercise:
                currentSettings = exerciseSettings;
                break;
            case R.id.plan_category_insulin_and_pill:
                currentSettings = insulinSettings;
                break;
            case R.id.plan_category_medication:
                currentSettings = medicationSettings;
                break;
            default:
                break;
        }
        currentSettings.setVisibility(View.VISIBLE);
    }

    /**
     * On the IME back key the text's commas become dots and focus is cleared, which hands off to
     * focusListener's lose-focus formatting.
     */
    private AEditText.ImeBackListener carbsImeListener = new AEditText.ImeBackListener() {
        @Override
        public void onImeBack(AEditText edit, String text) {
            edit.setText(text.replace(",","."));
            edit.clearFocus();
        }

    };
    /**
     * While a numeric field has focus its length is capped (4 for carbs and dosage, 3 for
     * duration); when it loses focus the value is reformatted for the locale and the cap is set to
     * the formatted length. Dosage is validated on both gaining and losing focus.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (v.getId() == R.id.tv_dosage) {
                validateDosage(v);
            }
            if (hasFocus) {
                // Limits the input length while editing.
                int maxLength;
                int id = v.getId();
                if (id == R.id.tv_carbs || id == R.id.tv_dosage) {
                    maxLength = 4;
                } else if (id == R.id.tv_duration) {
                    maxLength = 3;
                } else {
                    maxLength = 0;
                }
                if (maxLength > 0) {
                    InputFilter[] filters = {new InputFilter.LengthFilter(maxLength)};
                    ((AEditText)v).setFilters(filters);
                }
            } else {
                switch (v.getId()) {
                    case R.id.tv_carbs:
                    case R.id.tv_dosage:
                    case R.id.tv_duration:
                        AEditText view = (AEditText) v;
                        if (view.getText().length() > 0) {
                            String value = view.getText().toString();
                            try {
                                // Commas become dots before parsing, so "12,5" parses as 12.5 and
                                // is then formatted for the locale; text that does not parse stays
                                // as typed.
                                value = NumberUtils.formatNumberForLocale(getActivity(), Double.valueOf(((AEditText) v).getText().toString().replace(",", ".")));
                            }catch (NumberFormatException ne){}
                            // TextView applies its filters to setText as well, so the cap is
                            // widened to the new text's length to keep the formatted value from
                            // being cut.
                            InputFilter[] filters = {new InputFilter.LengthFilter(value.length())};
                            view.setFilters(filters);
                            view.setText(value);
                        }
                        break;
                }
            }
        }

    };
    /**
     * Clears focus on all fields first so pending numeric edits are formatted, then opens a date
     * picker seeded with the form's date.
     */
    private View.OnClickListener dateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            carbsEdit.clearFocus();
            durationEdit.clearFocus();
            notesEdit.clearFocus();
            dosageEdit.clearFocus();
            datePickerDialog = new NoFutureDatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    // The callback's parameters share the fields' names, so the fields are written
                    // through NewPlanFragment.this.
                    NewPlanFragment.this.year = year;
                    NewPlanFragment.this.month = month;
                    NewPlanFragment.this.day = day;
                    Calendar c = Calendar.getInstance();
                    c.set(NewPlanFragment.this.year, NewPlanFragment.this.month, NewPlanFragment.this.day, NewPlanFragment.this.hour, NewPlanFragment.this.minute, 0);
                    Date date = c.getTime();
                    String dateString = DateUtils.formatDateTime(getActivity(), getActivity().getResources().getConfiguration().locale, date, false, false);
                    dateButton.setText(dateString);
                    Calendar calendar = Calendar.getInstance();
                    Date today = calendar.getTime();
                    // If the new date with the kept time lies in the future, the time is moved to
                    // now; for example a stored time of 23:00 with today picked at 14:00 becomes
                    // 14:00.
                    if (date.getTime() > today.getTime()) {
                        String timeString = DateUtils.formatTime(getActivity(), today);
                        timeButton.setText(timeString);
                        hour = calendar.get(Calendar.HOUR_OF_DAY);
                        minute = calendar.get(Calendar.MINUTE);
                    }

                }
            }, year, month, day);
            datePickerDialog.setCancelable(true);
            datePickerDialog.setCanceledOnTouchOutside(true);
            datePickerDialog.show();
        }
    };
    /**
     * Opens a time picker seeded with the form's time and limited to the chosen day: from midnight
     * to 23:59:59 for an earlier day, or up to the current minute for today.
     */
    private View.OnClickListener timeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            carbsEdit.clearFocus();
            durationEdit.clearFocus();
            notesEdit.clearFocus();
            dosageEdit.clearFocus();
            timePickerDialog = new TimeRangePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    hour = hourOfDay;
                    NewPlanFragment.this.minute = minute;
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(NewPlanFragment.this.year, NewPlanFragment.this.month, NewPlanFragment.this.day, hour, NewPlanFragment.this.minute, 0);
                    Date date = calendar.getTime();
                    String dateString = DateUtils.formatTime(getActivity(), date);
                    timeButton.setText(dateString);
                }
            }, hour, minute, true);
            // startCalendar is midnight of the chosen day, and calendar is moved below to midnight
            // of the current day.
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.set(year, month, day, 0,0,0);
            Calendar endCalendar = Calendar.getInstance();
            Calendar calendar = Calendar.getInstance();
            Date currentTime = startCalendar.getTime();
            endCalendar.set(year, month, day, hour, minute, 0);
            Date tomorrow = calendar.getTime();
            boolean tomorrowFlag = false;
            // Date.getYear counts from 1900, hence the +1900; milliseconds are then cleared so the
            // two midnights differ only by whole days.
            calendar.set(tomorrow.getYear() + 1900, tomorrow.getMonth(), tomorrow.getDate(), 0,0,0);
            calendar.set(Calendar.MILLISECOND, 0);
            long tomorrowTime = calendar.getTime().getTime();
            // Seconds from the chosen day's midnight to today's midnight: choosing yesterday gives
            // 86400, which is positive and allows the whole day; choosing today gives 0, which
            // caps at the current time.
            long between_days = (tomorrowTime / 1000 - currentTime.getTime() / 1000);
            if (between_days > 0) {
                tomorrowFlag = true;
            }

            // A past day allows any time of day; today is capped at the current time.
            if (tomorrowFlag) {
                endCalendar.set(year, month, day, 23, 59, 59);
            } else {
                Calendar currentCalendar = Calendar.getInstance();
                Date currentD = currentCalendar.getTime();
                // For today the upper bound is the current hour and minute, seconds zero.
                endCalendar.set(year, month, day, currentD.getHours(), currentD.getMinutes(), 0);
            }
            timePickerDialog.setMinTime(startCalendar);
            timePickerDialog.setMaxTime(endCalendar);
            timePickerDialog.setCancelable(true);
            timePickerDialog.setCanceledOnTouchOutside(true);
            timePickerDialog.show();
        }
    };
    /**
     * On open the wheel is preset to the current text; a chosen value is written back as text, and
     * collectFormIntoPlan maps it to an index.
     */
    private ListWheelButton.ListWheelResultListener typeResultListener = new ListWheelButton.ListWheelResultListener() {
        @Override
        public void onOpen(ListWheelButton target) {
            typeWheel.setValue(typeWheel.getText().toString());
        }

        @Override
        public void onResult(ListWheelButton target, Object val) {
            if (target != null && val != null) {
                typeWheel.setText(String.valueOf(val));
            }
        }
    };
    /**
     * Fires only on a switch to a different category. hasUnsavedChanges(true) also refreshes
     * currentPlan from the form; on a change the user is asked, and selectedCategoryId keeps the
     * old id until the answer, otherwise the panel switches straight away. When initPlanData
     * checks a stored entry's category and the checked button changes, the panel is switched
     * through here the same way.
     */
    private RadioGroup.OnCheckedChangeListener categoryChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            carbsEdit.clearFocus();
            durationEdit.clearFocus();
            notesEdit.clearFocus();
            dosageEdit.clearFocus();
            if (selectedCategoryId != checkedId) {
                if (hasUnsavedChanges(true)) {
                    confirmDiscard(getString(R.string.plan_save_question));
                } else {
                    showCategorySettings(checkedId);
                    selectedCategoryId = checkedId;
                }
            }
        }
    };
    /**
     * Tracks the checked intensity id; the saved value is read from the group by
     * getIntensityIndex, not from this field.
     */
    private RadioGroup.OnCheckedChangeListener intensityChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            carbsEdit.clearFocus();
            durationEdit.clearFocus();
            notesEdit.clearFocus();
            dosageEdit.clearFocus();
            if(selectedIntensityId != checkedId){
                int oldChecked = selectedIntensityId;
                selectedIntensityId = checkedId;
            }
        }
    };

    /**
     * When notes lose focus, the keyboard is toggled through UiUtils and the date and time
     * backgrounds hidden by layoutListener are shown again.
     */
    private View.OnFocusChangeListener notesFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                UiUtils.toggleEditTextKeyboard(getActivity(), notesEdit, 4);
                dateBackground.setVisibility(View.VISIBLE);
                timeBackground.setVisibility(View.VISIBLE);
            }
            originalNotes.equals(notesEdit.getText().toString());
        }
    };
    /**
     * The IME back key only clears focus, which lets notesFocusListener restore the layout.
     */
    private LinedEditText.ImeBackListener notesImeListener = new LinedEditText.ImeBackListener() {
        @Override
        public void onImeBack(LinedEditText edit, String text) {
            notesEdit.clearFocus();
        }
    };
    /**
     * hasUnsavedChanges(false) collects the form and treats a new entry as changed. On a change
     * the dosage is kept as the "DOSAGE_NEW" preference, which initPlanData uses as the next
     * default, "DOSAGE" is set to -1, status 1 becomes 2, and the entry is saved. The listener
     * then receives whether anything was saved, with the entry.
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean planUpdated = hasUnsavedChanges(false);
            if(planUpdated) {
                PreferencesUtils.savePreference(getActivity(), "DOSAGE_NEW", currentPlan.getDosage());
                PreferencesUtils.savePreference(getActivity(), "DOSAGE", -1);
                if (currentPlan.getStatus() == 1) {
                    currentPlan.setStatus(2);
                }
                planDao.saveEntry(currentPlan);
            }
            if (planSaveListener != null) {
                planSaveListener.onResult(getDialog(), planUpdated, currentPlan);
            } else {
                dismiss();
            }
        }
    };
    /**
     * Treats the keyboard as shown when the window is taller than the root layout by over a
     * quarter; for example a 2000 px window with a 1400 px layout gives 600 > 500, so the date and
     * time backgrounds are hidden while notes have focus.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            int heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();
            int contentViewTop = rootLayout.getHeight();
            if (heightDiff > rootLayout.getRootView().getHeight() * 0.25) {
                if(notesEdit.isFocused()) {
                    dateBackground.setVisibility(View.GONE);
                    timeBackground.setVisibility(View.GONE);
                }
            } else {
                if(notesEdit.isFocused()) {
                    dateBackground.setVisibility(View.VISIBLE);
                    timeBackground.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    /**
     * Cancel reports false with a null entry and saves nothing.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (planSaveListener != null) {
                planSaveListener.onResult(getDialog(), false, null);
            } else {
                dismiss();
            }
        }
    };
    /**
     * Bounds applied by validateDosage.
     */
    private final float maxDosage = 45;
    private final float minDosage = 0;

    /**
     * The dialog cannot be cancelled, so one of the two buttons decides. Yes keeps the newly
     * checked category and resets currentPlan from the snapshot, which through copyPlan also
     * refills the form and the date and time fields. No puts the previous category back.
     */
    private void confirmDiscard(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.confirm).setMessage(message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // At this point the group's checked id is already the category the user picked.
                selectedCategoryId = categoryGroup.getCheckedRadioButtonId();
                showCategorySettings(selectedCategoryId);
                // copyPlan copies only the editable fields, not id or status, and it rewrites the
                // form from originalPlan.
                currentPlan = copyPlan(originalPlan);
                if (warningDialog != null) {
                    warningDialog.dismiss();
                }
            }

        });

        confirmDialog = builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // The listener is detached while the old category is re-checked, so the revert
                // does not re-enter categoryChangeListener and ask again.
                categoryGroup.setOnCheckedChangeListener(null);
                categoryGroup.check(selectedCategoryId);
                showCategorySettings(selectedCategoryId);
                categoryGroup.setOnCheckedChangeListener(categoryChangeListener);
            }

        }).show();
    }

    /**
     * The dialog is kept in warningDialog so onStop and confirmDiscard can close it; its button
     * does nothing but close.
     */
    private void showWarning(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.confirm).setMessage(message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            }

        });
        warningDialog = builder.show();
    }


    /**
     * An empty or negative dosage is set to "0"; text that does not parse reads as -1 through
     * readFloat and so also becomes "0". A value above 45, say "50", shows a warning and becomes
     * String.valueOf(45f), "45.0". Returns false whenever it replaced the text.
     */
    private boolean validateDosage(View v) {
        boolean valid = true;
        if (v.getId() == R.id.tv_dosage) {
            if (dosageEdit.getText().length() == 0) {
                dosageEdit.setText(String.valueOf(0));
                return false;
            }
            if (readFloat(dosageEdit) < minDosage) {
                dosageEdit.setText(String.valueOf(0));
                return false;
            }
            if (readFloat(dosageEdit) > maxDosage) {
                showWarning(getString(R.string.plan_dosage_over_warning));
                dosageEdit.setText(String.valueOf(maxDosage));
                return false;
            }
        }
        return valid;
    }

    /**
     * Copies the editable fields of the source entry and shows them in the form.
     */
    private DiaryEntry copyPlan(DiaryEntry source){
        // A null source gives null and leaves the form unchanged.
        DiaryEntry plan = null;
        if (source != null) {
            plan = new DiaryEntry();
            plan.setDemoMode(source.getDemoMode());
            plan.setTimeMillis(source.getTimeMillis());
            // The copy always has type 1, whatever the source's type.
            plan.setType(1);
            plan.setCategory(source.getCategory());
            plan.setCarbs(source.getCarbs());
            plan.setIntensity(source.getIntensity());
            plan.setDuration(source.getDuration());
            plan.setDosage(source.getDosage());
            plan.setInsulinType(source.getInsulinType());
            plan.setNotes(source.getNotes());
            // Also moves the form's year..minute fields to the source's time, so pickers opened
            // afterwards start there.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(source.getTimeMillis());
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
            String dateString = DateUtils.formatDateTime(getActivity(), getActivity().getResources()
                    .getConfiguration().locale, calendar.getTime(), false, false);
            String timeString = DateUtils.formatTime(getActivity(), calendar.getTime());
            dateButton.setText(dateString);
            timeButton.setText(timeString);
            // Stored values longer than the usual caps get a wider filter so setText does not cut
            // them; for example carbs "12345" give a cap of 5.
            if (source.getCarbs().length() > 4) {
                InputFilter[] filters = {new InputFilter.LengthFilter(source.getCarbs().length())};
                carbsEdit.setFilters(filters);
            }
            carbsEdit.setText(source.getCarbs());
            if (source.getDosage().length() > 4) {
                InputFilter[] filters = {new InputFilter.LengthFilter(source.getDosage().length())};
                dosageEdit.setFilters(filters);
            }
            String dosage = source.getDosage().toString();
            // The dosage cap then becomes exactly the stored text's length, for example 4 for
            // "10.0".
            InputFilter[] filters = {new InputFilter.LengthFilter(dosage.length())};
            dosageEdit.setFilters(filters);
            dosageEdit.setText(source.getDosage());
            // Index 1 checks medium, 2 heavy, anything else light.
            intensityGroup.check(intensityToId(source.getIntensity()));
            if (source.getDuration().length() > 3) {
                InputFilter[] durationFilters = {new InputFilter.LengthFilter(source.getDuration().length())};
                durationEdit.setFilters(durationFilters);
            }
            durationEdit.setText(source.getDuration());
            // The wheel shows the list item at the stored insulin type index.
            typeWheel.setText(typeWheel.getItem(source.getInsulinType()));
            notesEdit.setText(source.getNotes());
        }
        return plan;
    }

    /**
     * A new entry is built from stored preferences with the current time; a loaded entry keeps its
     * own time. Both paths fill the date and time fields and buttons, then snapshot the entry with
     * copyPlan, which also fills the rest of the form. For a stored entry (id not 0) the category
     * is checked and every category button disabled, so its category cannot change.
     */
    private void initPlanData(){

        Calendar dateCalendar = Calendar.getInstance();
        // Seconds are zeroed so the default time is on a whole minute.
        dateCalendar.set(Calendar.SECOND, 0);
        Date date = dateCalendar.getTime();

        if (currentPlan == null) {
            currentPlan = new DiaryEntry();
            boolean demoMode = Boolean.valueOf(PreferencesUtils.getPreference(getActivity(), "DEMO_MODE", Boolean.FALSE).toString());
            // The default dosage comes from "DOSAGE_NEW" or "10", commas becoming dots; stored
            // back through String.valueOf it reads "10.0".
            float defaultDosage = Float.valueOf(PreferencesUtils.getPreference(getActivity(), "DOSAGE_NEW", "10").toString().replace(",", "."));
            currentPlan.setDemoMode(demoMode ? 1 : 0);
            currentPlan.setTimeMillis(dateCalendar.getTimeInMillis());
            // These preferences are cast to Integer, so the stored values must be integers.
            currentPlan.setCategory((Integer) getPreference("PLAN_CATEGORY", DefaultThresholds.planCategoryDietId));
            currentPlan.setCarbs(getPreference("CARBS", "").toString());
            currentPlan.setIntensity((Integer) getPreference("INTENSITY", DefaultThresholds.defaultIntensity));
            currentPlan.setDuration(getPreference("DURATION", "").toString());
            currentPlan.setDosage(String.valueOf(defaultDosage));
            currentPlan.setInsulinType((Integer) getPreference("INSULIN_TYPE", DefaultThresholds.defaultInsulinType));
            currentPlan.setNotes(getPreference("NOTE", "").toString());
        } else {
            dateCalendar.setTimeInMillis(currentPlan.getTimeMillis());
            date = dateCalendar.getTime();
        }
        year = dateCalendar.get(Calendar.YEAR);
        month = dateCalendar.get(Calendar.MONTH);
        day = dateCalendar.get(Calendar.DAY_OF_MONTH);
        hour = dateCalendar.get(Calendar.HOUR_OF_DAY);
        minute = dateCalendar.get(Calendar.MINUTE);
        String dateString = DateUtils.formatDateTime(getActivity(), getActivity().getResources()
                .getConfiguration().locale, date, false, false);
        String timeString = DateUtils.formatTime(getActivity(), date);
        dateButton.setText(dateString);
        timeButton.setText(timeString);

        // The snapshot is taken only after currentPlan is complete, since it is the baseline for
        // every later comparison.
        originalPlan = copyPlan(currentPlan);



        if (currentPlan.getId() != 0) {
            // Indexes follow categoryToIndex: 0 diet, 1 exercise, 2 insulin and pill, 3
            // medication; other values check nothing.
            switch (currentPlan.getCategory()) {
                case 0:
                    categoryGroup.check(R.id.plan_category_diet);
                    break;
                case 1:
                    categoryGroup.check(R.id.plan_category_exercise);
                    break;
                case 2:
                    categoryGroup.check(R.id.plan_category_insulin_and_pill);
                    break;
                case 3:
                    categoryGroup.check(R.id.plan_category_medication);
                    break;
                default:
                    break;
            }
            // Every child of the group is cast to RadioButton before it is disabled.
            for (int i = 0; i < categoryGroup.getChildCount(); i++) {
                ((RadioButton) categoryGroup.getChildAt(i)).setEnabled(false);
            }

        }
    }

    /**
     * Reverse of getIntensityIndex: 1 gives medium, 2 heavy, any other index light.
     */
    private int intensityToId(int intensityIndex) {
        int result = R.id.intensity_light;
        switch (intensityIndex) {
            case 1:
                result = R.id.intensity_medium;
                break;
            case 2:
                result = R.id.intensity_heavy;
                break;
        }
        return result;
    }

    /**
     * Maps a checked radio id to the stored index; diet, nothing checked or an unknown id gives 0.
     */
    private int categoryToIndex(int checkedId) {
        int index = 0;
        switch (checkedId) {
            case R.id.plan_category_exercise:
                index = 1;
                break;
            case R.id.plan_category_insulin_and_pill:
                index = 2;
                break;
            case R.id.plan_category_medication:
                index = 3;
                break;
            default:
                break;
        }
        return index;
    }

    /**
     * Empty text reads as 0 and text that does not parse as -1; commas are accepted as decimal
     * points, so "2,5" reads 2.5.
     */
    private float readFloat(View view) {
        String text = getString(R.string.zero_value);
        if (view instanceof TextView) {
            text = ((TextView) view).getText().toString();
        } else if (view instanceof EditText) {
            text = ((EditText) view).getText().toString();
        }
        if (TextUtils.isEmpty(text)) {
            return 0;
        } else {
            try {
                return Float.valueOf(text.replace(',', '.'));
            } catch (NumberFormatException nfe) {
                return -1;
            }
        }
    }


    /**
     * With no intensity checked the index is 0, the same as light.
     */
    private int getIntensityIndex() {
        int intIntensity = 0;

        switch (intensityGroup.getCheckedRadioButtonId()) {
            case R.id.intensity_light:
                intIntensity = 0;
                break;
            case R.id.intensity_medium:
                intIntensity = 1;
                break;
            case R.id.intensity_heavy:
                intIntensity = 2;
                break;
        }
        return intIntensity;
    }

    /**
     * Shortens preference reads against the hosting activity; callers cast or parse the returned
     * Object.
     */
    private Object getPreference(String key, Object defaultValue) {
        return PreferencesUtils.getPreference(getActivity(), key, defaultValue);
    }

    /**
     * Sets the flag shared by all instances; true makes any instance close its dialog on its next
     * onResume.
     */
    public static void setDismissed(boolean dismissed) {
        sDismissed = dismissed;
    }

    /**
     * Replaces any earlier listener; null makes save and cancel dismiss the fragment directly.
     */
    public void setPlanSaveListener(DialogResultListener l) {
        planSaveListener = l;
    }
}
