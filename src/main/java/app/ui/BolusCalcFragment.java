/*
 * Implements a bolus calculator screen that suggests an insulin dose from carb intake, the latest
 * stored glucose reading, a target glucose, correction and carb factors held in preferences, and
 * insulin on board (IOB). onCreateView wires everything in a fixed order: data sources, then
 * views, then listeners, then initForm. initForm runs three gate checks (settings configured, a
 * glucose reading under 60 minutes old, no low glucose) before it fills the form from saved
 * preferences and the previous bolus entry. IOB decays linearly over the configured insulin action
 * time from the previous bolus time, which is shared through the LASTED_CALBOLUS_TIME preference
 * written by the date/time pickers and loadLastCalbolus. A single errorDialog instance serialises
 * every warning, and onResume repeats the checks whenever no dialog is open.
 */
package app.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import app.demo.DemoDataManager;
import app.demo.EntryRepository;
import app.demo.RecordRepository;
import app.listener.ConfirmClickListener;
import app.medical.DefaultThresholds;
import app.medical.GlucoseDisplayUnit;
import app.medical.NavTarget;
import app.model.CalbolusRecord;
import app.model.GlucoseRecord;
import app.measure.MeasureType;
import app.util.DateUtils;
import app.util.DbHelper;
import app.util.GlucoseUtils;
import app.util.NumberUtils;
import app.util.PreferencesUtils;
import app.util.UiUtils;

import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.view.KeyboardAwareRelativeLayout;
import com.cyrobex.tdlink.hm.view.TimeRangePickerDialog;
import com.cyrobex.tdlink.hm.view.TodayOrLaterDatePickerDialog;
import com.cyrobex.tdlink.hm.widget.edittext.AEditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class BolusCalcFragment extends Fragment {

    private KeyboardAwareRelativeLayout rootLayout;
    private ImageButton ibBack, ibHelp, ibHelpBack;
    /**
     * maxDose shows the latest glucose reading: initForm fills it, applyTargetRange colours it,
     * and calculateBolus reads it back as the current glucose.
     */
    private TextView maxDose, bgUnitCurr, bgUnitGoal;
    /**
     * Despite its name, this field holds the target glucose: initForm loads it from
     * LASTED_CALBOLUS_TARGET_BG and calculateBolus reads it as targetGlu.
     */
    private AEditText durationInsulinAction;
    private AEditText carIntake;
    private LinearLayout llResult;
    private TextView  tvResultUnit, results;
    private Button btnCal, btnCalIOB;
    private RelativeLayout topButton;
    /**
     * bolusDose holds the previous bolus dose, which updateIob decays into the IOB value.
     */
    private AEditText bolusDose;
    /**
     * previousTime shows the previous bolus time; a click opens the date and time pickers instead
     * of taking typed input.
     */
    private AEditText previousTime;
    private AEditText iob;

    /**
     * Loaded in initForm from R.array.bol_err before any gate check runs, because each check and
     * each validator picks its message from here through the index constants below.
     */
    private CharSequence[] errorList;
    private MainActivity mainActivity;

    protected EntryRepository calbolusStore;
    private DemoDataManager calbolusSettingsRepository;
    private RecordRepository bgRepository;
    /**
     * Non-null while a warning is on screen, and showErrorDialog refuses to open a second one.
     * Confirming the dialog or pausing the fragment resets it to null.
     */
    private Dialog errorDialog;

    private GlucoseDisplayUnit glucoseUnit;

    /**
     * Read once in initDataSources; loadLastCalbolus uses only its first element.
     */
    private List<CalbolusRecord> previousData;
    /**
     * These are boxed values, so showHelpIfFirstTime unboxes isFirstTime and needs initDataSources
     * to have run first.
     */
    private Boolean isDemoMode, isFirstTime;
    private final float zeroFloat = 0.0f;

    private final float glucoseLow = 35f;

    /**
     * Used by validateCalcInputs as the upper limit for the carb intake field: an intake of 300
     * passes and 300.5 is rejected with errorList[0].
     */
    private final float glucoseMax = 300f;

    private TodayOrLaterDatePickerDialog datePickerDialog = null;

    private TimeRangePickerDialog timePickerDialog = null;

    /**
     * -1 means no date has been chosen yet. The date picker stores the start of the chosen day in
     * millis, and the time picker adds hours and minutes to it.
     */
    private long selectedTime = -1L;
    /**
     * Index constants into errorList; each validator and gate check picks its message by one of
     * these.
     */
    private final int indexZero = 0;
    private final int indexOne = 1;
    private final int indexTwo = 2;
    private final int indexThree = 3;
    private final int indexFour = 4;
    private final int indexFive = 5;
    private final int indexSix = 6;
    private final int indexSeven = 7;

    /**
     * When the layout reports state -2, focus is dropped from the editable field, which in turn
     * fires focusChangeListener and can save the IOB.
     */
    private KeyboardAwareRelativeLayout.KeyboardStateListener keyboardStateListener = new KeyboardAwareRelativeLayout.KeyboardStateListener() {
        @Override
        public void onKeyboardStateChanged(int keyboardState) {
            if (keyboardState == -2) {
                clearEditFocus();
            }
        }
    };

    /**
     * Every click first clears focus, so a pending IOB edit is saved by the focus listener before
     * the clicked action reads or overwrites the fields.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            clearEditFocus();
            switch (view.getId()) {
                case R.id.top_button_bar_background:
                case R.id.ib_back:
                    navigateBack(NavTarget.Back, null);
                    break;
                case R.id.ib_help:
                case R.id.ib_help_back:
                    showHelpDialog();
                    break;
                case R.id.et_previous_time:
                    showPickers();
                    break;
                case R.id.btn_cal_iob:
                    if (validateIobInputs()) {
                        updateIob();
                    }
                    break;
                // The result and its unit stay visible only after a successful calculation; a
                // failed validation hides them so a stale dose is not left on screen.
                case R.id.btn_cal:
                    if (validateCalcInputs()) {
                        results.setVisibility(View.VISIBLE);
                        tvResultUnit.setVisibility(View.VISIBLE);
                        calculateBolus();
                    } else {
                        results.setVisibility(View.INVISIBLE);
                        tvResultUnit.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }
    };

    private AEditText.ImeBackListener imeBackListener = new AEditText.ImeBackListener() {
        @Override
        public void onImeBack(AEditText editText, String act) {
            clearEditFocus();
        }
    };

    /**
     * Losing focus hides the soft keyboard. For the IOB field only, the typed value is persisted
     * if it parses; empty or non-numeric text reads as -1 and is not saved, and so is a literal
     * entry of -1.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                UiUtils.toggleKeyboard(mainActivity, v, 4);
                int id = v.getId();
                if (id == R.id.et_iob) {
                    float val = readValueOrInvalid(v);
                    if (val != -1) {
                        saveIob();
                    }
                }

            }
        }
    };

    public static BolusCalcFragment newInstance() {
        BolusCalcFragment fragment = new BolusCalcFragment();
        return fragment;
    }

    /**
     * Picks the low and high targets from preferences by the reading's meal type, falling back to
     * DefaultThresholds, and colours maxDose high, low or normal. For a meal type outside the
     * three cases both targets stay 0, so any positive reading is coloured high. It returns [low,
     * high].
     */
    private List<Integer> applyTargetRange(GlucoseRecord glu) {
        int lowGluTarget = 0;
        int highGluTarget = 0;
        switch(glu.getMealType()) {
            case AC:
                lowGluTarget = (int) PreferencesUtils.getPreference(mainActivity, "AC_TARGET_LOW", DefaultThresholds.lowTargetInt);
                highGluTarget = (int) PreferencesUtils.getPreference(mainActivity, "AC_TARGET_HIGH", DefaultThresholds.highTargetInt);
                break;
            case PC:
                lowGluTarget = (int) PreferencesUtils.getPreference(mainActivity, "PC_TARGET_LOW", DefaultThresholds.lowTargetAlias);
                highGluTarget = (int) PreferencesUtils.getPreference(mainActivity, "PC_TARGET_HIGH", DefaultThresholds.highTargetAlias);
                break;
            case General:
                lowGluTarget = (int) PreferencesUtils.getPreference(mainActivity, "GEN_TARGET_LOW", DefaultThresholds.genTargetLow);
                highGluTarget = (int) PreferencesUtils.getPreference(mainActivity, "GEN_TARGET_HIGH", DefaultThresholds.genTargetHigh);
                break;
        }

        int textColor = R.color.statistics_normal_text_color;
        // The cast truncates: a value of 180.9 becomes 180, which is not above a high target of
        // 180, so the reading is coloured normal.
        int currMaxGlu = (int) (glu.getValue());
        if (currMaxGlu > highGluTarget) {
            textColor = R.color.statistics_high_text_color;
        } else if (currMaxGlu < lowGluTarget) {
            textColor = R.color.statistics_low_text_color;
        }

        maxDose.setTextColor(getResources().getColor(textColor));

        List<Integer> list = new ArrayList<Integer>();
        list.add(lowGluTarget);
        list.add(highGluTarget);
        return list;
    }

    /**
     * Must run after inflation and before bindListeners and initForm, which both dereference these
     * fields.
     */
    private void bindViews(View view) {
        rootLayout = (KeyboardAwareRelativeLayout)view.findViewById(R.id.rl_root);
        ibBack = (ImageButton) view.findViewById(R.id.ib_back);
        ibHelp = (ImageButton) view.findViewById(R.id.ib_help);
        ibHelpBack = (ImageButton) view.findViewById(R.id.ib_help_back);
        maxDose = (TextView) view.findViewById(R.id.et_max_cal_dose);
        bgUnitCurr = (TextView) view.findViewById(R.id.tv_bg_unit);
        durationInsulinAction = (AEditText) view.findViewById(R.id.et_duration_insulin_action);
        bgUnitGoal = (TextView) view.findViewById(R.id.tv_goal_bg_unit);
        carIntake = (AEditText) view.findViewById(R.id.et_car_intake);
        llResult = (LinearLayout) view.findViewById(R.id.ll_result);
        results = (TextView) view.findViewById(R.id.tv_result);
        tvResultUnit = (TextView) view.findViewById(R.id.tv_result_unit);
        btnCal = (Button) view.findViewById(R.id.btn_cal);
        topButton = (RelativeLayout) view.findViewById(R.id.top_button_bar_background);
        iob = (AEditText) view.findViewById(R.id.et_iob);
        previousTime = (AEditText) view.findViewById(R.id.et_previous_time);
        bolusDose = (AEditText) view.findViewById(R.id.bolus_dose);
        btnCalIOB = (Button) view.findViewById(R.id.btn_cal_iob);
    }

    private void initDataSources() {
        // The getInstance argument also assigns mainActivity as a side effect, so this method must
        // run before anything that reads mainActivity, including every preference access.
        DbHelper dbHelper = DbHelper.getInstance(mainActivity = (MainActivity) getActivity());
        SQLiteDatabase db = dbHelper.getDatabase();
        // Preferences are read through toString and then parsed, so a stored Boolean or a String
        // gives the same result.
        isDemoMode = Boolean.valueOf(PreferencesUtils.getPreference(mainActivity, "DEMO_MODE", Boolean.FALSE).toString());
        isFirstTime = Boolean.valueOf(PreferencesUtils.getPreference(mainActivity, "FIRSTTIME_BOL_CAL", Boolean.FALSE).toString());
        bgRepository = RecordRepository.getInstance(db, isDemoMode);
        calbolusSettingsRepository = DemoDataManager.getInstance(db, isDemoMode);
        calbolusStore = new EntryRepository(db);
        // Entries are loaded here, before the views exist; loadLastCalbolus later reads this
        // snapshot rather than querying again.
        previousData = calbolusStore.getRawEntries(isDemoMode);
    }

    /**
     * Only the three editable numeric fields get focus and IME-back listeners; previousTime is
     * driven by clicks into the pickers.
     */
    private void bindListeners() {
        rootLayout.setOnKeyboardStateChangedListener(keyboardStateListener);
        ibBack.setOnClickListener(clickListener);
        topButton.setOnClickListener(clickListener);
        ibHelp.setOnClickListener(clickListener);
        ibHelpBack.setOnClickListener(clickListener);
        durationInsulinAction.setOnFocusChangeListener(focusChangeListener);
        durationInsulinAction.setOnEditTextImeBackListener(imeBackListener);
        carIntake.setOnFocusChangeListener(focusChangeListener);
        carIntake.setOnEditTextImeBackListener(imeBackListener);
        btnCal.setOnClickListener(clickListener);
        btnCalIOB.setOnClickListener(clickListener);
        iob.setOnFocusChangeListener(focusChangeListener);
        iob.setOnEditTextImeBackListener(imeBackListener);
        previousTime.setOnClickListener(clickListener);
        durationInsulinAction.setOnEditTextImeBackListener(imeBackListener);
    }

    /**
     * The mg/dL label is set first and replaced only when the user's unit is mmol/L.
     */
    private void setGlucoseUnitLabel(TextView tv) {
        tv.setText("(" + getString(R.string.mg_dl) + ")");
        if (glucoseUnit == GlucoseDisplayUnit.mmolL) {
            tv.setText("(" + getString(R.string.mmol_l) + ")");
        }
    }

    /**
     * Returns true when there is no reading or when it is at least 60 minutes old. For example, a
     * reading taken 45 minutes ago gives false, and one taken 60 minutes ago gives true.
     */
    private boolean isBgStale(GlucoseRecord glu) {
        boolean match = true;
        if (glu != null) {
            Calendar cCur = Calendar.getInstance();
            long cCurTime = cCur.getTimeInMillis();
            long preTime = glu.getMeasureTime().getTime();
            long minus = DateUtils.minutesBetween(preTime, cCurTime);
            if (minus < 60) {
                match = false;
            }
        }
        return match;
    }

    private void clearField(View v) {
        setFieldText(v, null);
    }

    /**
     * Empty or null input clears the text and shows the no_value hint instead. Otherwise a comma
     * decimal separator is normalised and the number is reformatted for the locale, so "12,5" is
     * parsed as 12.5 and shown in locale form.
     */
    private void setFieldText(View v, String value) {
        if (TextUtils.isEmpty(value)) {
            String noValue = getString(R.string.no_value);
            if (v instanceof EditText) {
                ((EditText) v).setText("");
                ((EditText) v).setHint(noValue);
            } else if (v instanceof TextView) {
                ((TextView) v).setText("");
                ((TextView) v).setHint(noValue);
            }
        } else {
            String str  = value;
            try {
                str = value.replace(",", ".");
                float f = Float.valueOf(str);
                str = NumberUtils.formatNumberForLocale(getContext(), f);
            } catch (Exception e) {
                // not a number: the text is shown as given
            }
            if (v instanceof EditText) {
                ((EditText) v).setText(str);
            } else if (v instanceof TextView) {
                ((TextView) v).setText(str);
            }
        }
    }

    /**
     * Clears the four input fields but not the glucose display or the previous bolus time.
     */
    private void clearAllFields() {
        clearField(durationInsulinAction);
        clearField(carIntake);
        clearField(iob);
        clearField(bolusDose);
    }

    /**
     * Setup order matters: errorList and the unit must be loaded before the gate checks that use
     * them. A failed settings or recent-reading check returns early, leaving the form empty behind
     * the error dialog. The low-glucose check only warns and lets the form load.
     */
    private void initForm() {
        GlucoseRecord latestGlu = (GlucoseRecord) bgRepository.findFirstByType(MeasureType.BG, isDemoMode);
        errorList = getResources().getTextArray(R.array.bol_err);
        glucoseUnit = GlucoseUtils.getGlucoseUnit(mainActivity);
        setGlucoseUnitLabel(bgUnitCurr);
        setGlucoseUnitLabel(bgUnitGoal);
        bolusDose.setIsNewPlanPage(true);

        if (!checkSettingsFinished()) return;
        if (checkNoRecentBg()) return;
        checkLowGlucose();
        clearAllFields();

        int highGluTarget = (int) PreferencesUtils.getPreference(mainActivity, "PC_TARGET_HIGH", DefaultThresholds.highTargetAlias);

        // latestGlu is non-null here, because checkNoRecentBg treats a missing reading as stale
        // and returns early.
        List<Integer> targetRange = applyTargetRange(latestGlu);
        String maxGlu = GlucoseUtils.formatGlucoseValue(latestGlu.getValue(), glucoseUnit, getResources());
        setFieldText(maxDose, maxGlu);

        // The stored target is compared with the default sentinel: an equal value means no target
        // was ever saved, so the field shows the no_value hint instead of a number.
        float savedTarget = Float.valueOf(PreferencesUtils.getPreference(mainActivity, "LASTED_CALBOLUS_TARGET_BG", DefaultThresholds.defaultTargetBg).toString()
                .replace(',', '.'));
        if (savedTarget == DefaultThresholds.defaultTargetBg.floatValue()) {
            clearField(durationInsulinAction);
        } else {
            // The saved value is converted to the current display unit before it is shown.
            String target = String.valueOf(GlucoseUtils.formatGlucoseValue(savedTarget, glucoseUnit, getResources()));
            setFieldText(durationInsulinAction, target);
        }

        float correlationFactor = Float.valueOf(PreferencesUtils.getPreference(mainActivity, "CORR_FACTOR", DefaultThresholds.defaultCorrFactor).toString().replace(',', '.'));
        float cho = Float.valueOf(PreferencesUtils.getPreference(mainActivity, "CAR_FACTOR", DefaultThresholds.defaultCarFactor).toString().replace(',', '.'));
        float defaultIob = Float.valueOf(PreferencesUtils.getPreference(mainActivity, "DEFAULT_IOB", DefaultThresholds.defaultIob).toString().replace(',', '.'));

        clearField(carIntake);

        // Fills the previous bolus time, dose and IOB, then recomputes IOB from elapsed time.
        loadLastCalbolus();

        // Runs last so the help dialog opens over a fully populated form.
        showHelpIfFirstTime();

    }

    /**
     * Computes dose = intake / carbFactor + (current - target) / correctionFactor - IOB. For
     * example, 60 g with factor 10, glucose 200 against target 100 with factor 50, and IOB 1 gives
     * 6 + 2 - 1 = 7.0 units. The result is clamped to 0..MAX_CALCULATION_DOSE and shown with one
     * decimal.
     */
    private void calculateBolus() {
        float intake = readValueOrZero(carIntake);
        float iobVal = readValueOrZero(iob);
        // maxDose holds the locale-formatted glucose value written by setFieldText, and is parsed
        // back here with comma-to-dot normalisation.
        float currentGlu = readValueOrZero(maxDose);
        float targetGlu = readValueOrZero(durationInsulinAction);
        float maxDoseAllowed = Float.valueOf(PreferencesUtils.getPreference(mainActivity, "MAX_CALCULATION_DOSE", DefaultThresholds.defaultMaxDose).toString()
                .replace(',', '.'));
        float correFactor = Float.valueOf(PreferencesUtils.getPreference(mainActivity, "CORR_FACTOR", DefaultThresholds.defaultCorrFactor).toString()
                .replace(',', '.'));
        // In mmol/L mode the glucose values and the correction factor are converted to mg/dL so
        // that all terms of the formula share one unit.
        if (glucoseUnit == GlucoseDisplayUnit.mmolL) {
            currentGlu = (float)GlucoseUtils.mmolToMgdLFloor(currentGlu);
            targetGlu = (float)GlucoseUtils.mmolToMgdLFloor(targetGlu);
            correFactor = (float)GlucoseUtils.mmolToMgdLFloor(correFactor);
        }

        float cho = Float.valueOf(PreferencesUtils.getPreference(mainActivity, "CAR_FACTOR", DefaultThresholds.defaultCarFactor).toString().replace(',', '.'));
        float calculation = 0f;

        calculation = intake / cho + (currentGlu - targetGlu) / correFactor - iobVal;


        // The division above runs even with a zero factor and yields Infinity or NaN in float
        // arithmetic; this replaces such a result with 0 before it is clamped and formatted.
        if (correFactor == zeroFloat || cho == zeroFloat) {
            calculation = zeroFloat;
        }

        if (calculation < 0f) {
            calculation = 0f;
        }

        CharSequence text = getResources().getText(R.string.bolus_overhigh_warning);
        // A dose over the limit triggers the warning and is capped. For example, a limit of 10 and
        // a computed 12.3 show 10.0.
        if (calculation > maxDoseAllowed) {
            showErrorDialog(text, false, null);
            calculation = maxDoseAllowed;
        }

        String resultText = NumberUtils.formatWithPattern(calculation, "#0.0");

        results.setText(resultText);
        tvResultUnit.setText(getResources().getText(R.string.iob_unit));

        // The dose written to LASTED_CALBOLUS_DOSE is the clamped value. The correction factor
        // saved to the settings repository is the one used in the formula, after any mmol/L
        // conversion.
        PreferencesUtils.savePreference(mainActivity, "CAR_FACTOR", cho);
        PreferencesUtils.savePreference(mainActivity, "LASTED_CALBOLUS_DOSE", calculation);
        HashMap<String, Object> newSetValues = new HashMap<>();
        newSetValues.put("CORR_FACTOR", correFactor);
        newSetValues.put("CAR_FACTOR", cho);
        calbolusSettingsRepository.saveSettings(newSetValues);
    }

    /**
     * Shows nothing if a dialog is already open, so when several checks fail in a row only the
     * first message appears. With originPage set, confirming also triggers the back button, which
     * pops this fragment, and it switches to tabToNav when one is given.
     */
    private void showErrorDialog(CharSequence msg, boolean originPage, String tabToNav) {
        if (errorDialog == null) {
            errorDialog = UiUtils.showCustomConfirmDialog(getActivity(), false, getString(R.string.error), msg, new ConfirmClickListener() {
                @Override
                public void onConfirmClick(Dialog dialog, View pressed) {
                    if (dialog != null) {
                        dialog.dismiss();
                        errorDialog = null;
                        if (originPage) {
                            ibBack.performClick();
                            if (tabToNav != null) {
                                MainActivity mainActivity = (MainActivity) getActivity();
                                mainActivity.setCurrentTab(tabToNav);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Both arguments are ignored; the method only pops the fragment back stack.
     */
    public void navigateBack(NavTarget target, Object navData) {
        getFragmentManager().popBackStack();
    }

    /**
     * Because onPause dismisses and nulls the dialog, returning to the screen runs the gate checks
     * again; the guard in showErrorDialog lets only the first failing check's message appear. On
     * first display, the dialog opened by initForm is still set, so the checks are skipped.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (errorDialog == null) {
            checkSettingsFinished();
            checkNoRecentBg();
            checkLowGlucose();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    /**
     * Dismisses any open pickers before the view goes away, so that their callbacks do not touch
     * views that no longer exist.
     */
    @Override
    public void onDestroyView() {
        if (timePickerDialog != null)
            timePickerDialog.dismiss();
        if (datePickerDialog != null)
            datePickerDialog.dismiss();
        super.onDestroyView();
    }

    /**
     * A false flag means the help has not been shown yet. performClick routes through
     * clickListener to showHelpDialog, and the flag is then stored as true so the help opens only
     * once.
     */
    private void showHelpIfFirstTime() {
        if (!isFirstTime) {
            ibHelp.performClick();
            PreferencesUtils.savePreference(mainActivity, "FIRSTTIME_BOL_CAL", true);
        }
    }

    private void showHelpDialog() {
        HelpBolCalFragment dialog = HelpBolCalFragment.newInstance();
        dialog.show(getFragmentManager(), "FRAGMENT_HELP_DIALOG");
    }

    /**
     * The time callback needs the selectedTime that the date callback sets, so a time is stored
     * only after a date has been confirmed in the date dialog.
     */
    private void showPickers() {
        showTimePicker();
        showDatePicker();
    }

    /**
     * Clears focus from the first focused field only. This fires focusChangeListener, which hides
     * the keyboard and, for the IOB field, saves its value.
     */
    private void clearEditFocus() {
        EditText targetText = null;
        if (durationInsulinAction.isFocused()) {
            targetText = durationInsulinAction;
        } else if (carIntake.isFocused()) {
            targetText = carIntake;
        } else if (iob.isFocused()) {
            targetText = iob;
        } else {
            return;
        }
        targetText.clearFocus();
    }

    /**
     * The selectable time runs from the start of today to now. The dialog opens at the current
     * hour and minute.
     */
    private void showTimePicker() {
        long lastedTime = Calendar.getInstance().getTime().getTime();
        if (lastedTime == zeroFloat) {
            return;
        }
        Calendar dateAndTime = Calendar.getInstance();
        Calendar minTime = Calendar.getInstance();
        minTime.setTime(DateUtils.startOfDay(Calendar.getInstance().getTime()));
        Calendar maxTime = Calendar.getInstance();
        dateAndTime.setTimeInMillis(lastedTime);
        timePickerDialog = new TimeRangePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (timePickerDialog == null) {
                    return;
                }
                timePickerDialog.isValid();
                if (selectedTime != 0L && selectedTime != -1L) {
                    // Adds the chosen clock time to the start of the selected day. For example,
                    // midnight plus 14:30 adds 52,200,000 ms.
                    long bolusTime = selectedTime + hourOfDay * 60 * 60 * 1000 + minute * 60 * 1000;
                    // a bolus time in the future is ignored
                    if (bolusTime >= Calendar.getInstance().getTime().getTime()) {
                        return;
                    }
                    String time = DateUtils.formatDateTimePattern(getActivity(), Locale.US, new Date(bolusTime), true, false, false);
                    previousTime.setText(time);
                    // The stored time is what updateIob measures elapsed hours from.
                    PreferencesUtils.savePreference(mainActivity, "LASTED_CALBOLUS_TIME", bolusTime);
                }
            }
        }, dateAndTime.get(Calendar.HOUR_OF_DAY), dateAndTime.get(Calendar.MINUTE), true);
        timePickerDialog.setMinTime(minTime);
        timePickerDialog.setMaxTime(maxTime);
        timePickerDialog.setCancelable(true);
        timePickerDialog.setCanceledOnTouchOutside(true);
        // The cancel button only closes the dialog; selectedTime and the stored time are left
        // unchanged.
        timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        timePickerDialog.show();
    }

    /**
     * Opens on today's date; a confirmed choice sets selectedTime for the time picker.
     */
    private void showDatePicker() {
        long lastedTime = Calendar.getInstance().getTime().getTime();
        if (lastedTime == zeroFloat) {
            return;
        }
        Calendar dateAndTime=Calendar.getInstance();
        Calendar minDate=Calendar.getInstance();
        Calendar maxDate=Calendar.getInstance();
        dateAndTime.setTimeInMillis(lastedTime);
        datePickerDialog=new TodayOrLaterDatePickerDialog(BolusCalcFragment.this.getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                if (datePickerDialog==null){
                    return;
                }
                if (!datePickerDialog.valid){
                    return;
                }
                // A selection of 0 from the dialog falls back to now, and the result is then
                // truncated to the start of that day, so the time picker adds hours to midnight.
                selectedTime = datePickerDialog.selectedTime;
                selectedTime = selectedTime == 0L ? Calendar.getInstance().getTime().getTime() : selectedTime;
                Date cBgDate = DateUtils.startOfDayFromMillis(selectedTime);
                selectedTime = cBgDate.getTime();
            }
        }, dateAndTime.get(Calendar.YEAR),dateAndTime.get(Calendar.MONTH),dateAndTime.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setCancelable(true);
        datePickerDialog.setCanceledOnTouchOutside(true);
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        datePickerDialog.show();
    }

    /**
     * Returns without touching any field unless LASTED_CALBOLUS_TIME holds a non-zero time. IOB is
     * the previous dose times the fraction of insulin action time still remaining, measured from
     * the bolus time to the current minute. For example, a 4-hour duration, a dose of 5 and 1.5
     * hours elapsed give 5 × 0.625 = 3.125, which is floored to 3.1.
     */
    private void updateIob() {
        long timeLastBolusCalculation = (long) PreferencesUtils.getPreference(mainActivity, "LASTED_CALBOLUS_TIME", 0L);
        if (timeLastBolusCalculation == zeroFloat || timeLastBolusCalculation == 0) {
            return;
        }
        float validTime = (float) PreferencesUtils.getPreference(mainActivity, "DURATION_INSULLIN_ACTION", DefaultThresholds.defaultInsulinDuration);
        float validTimeForCal = readValueOrZero(bolusDose);
        Calendar cBgDate = Calendar.getInstance();
        Date currentDate = Calendar.getInstance().getTime();
        cBgDate.setTime(currentDate);
        // Seconds and milliseconds are zeroed so the elapsed time counts whole minutes only.
        cBgDate.set(cBgDate.get(Calendar.YEAR), cBgDate.get(Calendar.MONTH), cBgDate.get(Calendar.DAY_OF_MONTH), cBgDate.get(Calendar.HOUR_OF_DAY), cBgDate.get(Calendar.MINUTE), 0);
        cBgDate.set(Calendar.MILLISECOND, 0);
        long different = cBgDate.getTime().getTime() - timeLastBolusCalculation;

        // hours since the last bolus
        float cTime = (float)different / 1000 / 60 / 60;
        float quotient = (validTime - cTime) / validTime;
        float currentIOB = validTimeForCal * quotient;

        // IOB is forced to 0 once the action time has passed (a negative value), when the duration
        // is still the unconfigured default, or when it is 0. That last case also replaces the NaN
        // or Infinity produced by dividing by zero above.
        currentIOB = (currentIOB <= 0 || validTime == DefaultThresholds.defaultInsulinDuration.floatValue() || validTime == 0f || timeLastBolusCalculation == 0) ? zeroFloat : currentIOB;
        currentIOB = (float) Math.floor(currentIOB * 10) / 10;

        // Both the dose used and the resulting IOB are persisted; loadLastCalbolus reads the IOB
        // back on the next visit.
        PreferencesUtils.savePreference(mainActivity, "LASTED_CALBOLUS_DOSE", validTimeForCal);
        PreferencesUtils.savePreference(mainActivity, "LASTED_CALBOLUS_IOB", currentIOB);
        setFieldText(iob, String.valueOf(currentIOB));
    }

    /**
     * Returns 0 for empty text, -1 for text that does not parse, and the parsed number otherwise.
     * EditText is a subclass of TextView, so the first branch handles both and the zero_value
     * default applies only to other views.
     */
    private float readValueOrZero(View view) {
        float fv = 0;
        String str = getString(R.string.zero_value);
        if (view instanceof TextView) {
            str = ((TextView) view).getText().toString();
        } else if (view instanceof EditText) {
            str = ((EditText) view).getText().toString();
        }
        if (TextUtils.isEmpty(str)) {
            fv = 0f;
        } else {
            try {
                fv = Float.valueOf(str.replace(',', '.'));
            } catch (NumberFormatException e) {
                fv = -1f;
            }
        }
        return fv;
    }

    /**
     * Same as readValueOrZero except that empty text also returns -1, so callers treat blank and
     * unparseable input alike; a typed -1 is indistinguishable from both.
     */
    private float readValueOrInvalid(View view) {
        float fv = 0;
        String str = getString(R.string.zero_value);
        if (view instanceof TextView) {
            str = ((TextView) view).getText().toString();
        } else if (view instanceof EditText) {
            str = ((EditText) view).getText().toString();
        }
        if (TextUtils.isEmpty(str)) {
            fv = -1f;
        } else {
            try {
                fv = Float.valueOf(str.replace(',', '.'));
            } catch (NumberFormatException e) {
                fv = -1f;
            }
        }
        return fv;
    }

    /**
     * Passes only when both the previous time and dose fields have text and the dose parses;
     * otherwise it shows errorList[6].
     */
    private boolean validateIobInputs() {
        CharSequence message = errorList[indexSix];
        if (previousTime.getText().length() != 0 && bolusDose.getText().length() != 0){
            if (readValueOrInvalid(bolusDose) != -1f) {
                return true;
            }
        }
        showErrorDialog(message, false, null);
        return false;
    }

    /**
     * The first failing check decides the message. For example, blank target or intake text gives
     * errorList[5], an intake of 0 or above 300 gives errorList[0], a zero target gives
     * errorList[4], and a blank or unparseable IOB gives errorList[6].
     */
    private boolean validateCalcInputs() {
        CharSequence message;
        String durationIOB = iob.getText().toString();
        if (durationInsulinAction.getText().length() == 0 || carIntake.getText().length() ==0) {
            message = errorList[indexFive];
        } else if ((readValueOrZero(durationInsulinAction) == -1) || (readValueOrZero(carIntake) == -1)) {
            message = errorList[indexFive];
        } else if (previousTime.getText().length() == 0 || bolusDose.getText().length() == 0 ){
            message = errorList[indexSix];
        } else if (readValueOrZero(carIntake) == 0 || readValueOrZero(carIntake) > glucoseMax) {
            message = errorList[indexZero];
        } else if (readValueOrZero(durationInsulinAction) == 0) {
            message = errorList[indexFour];
        } else if (readValueOrInvalid(iob) == -1) {
            message = errorList[indexSix];
        } else {
            return true;
        }
        showErrorDialog(message, false, null);
        return false;
    }

    /**
     * Called from the focus listener only after the value has parsed, so a blank field does not
     * overwrite the stored IOB.
     */
    private void saveIob() {
        float iobVal = readValueOrInvalid(iob);
        PreferencesUtils.savePreference(mainActivity, "LASTED_CALBOLUS_IOB", iobVal);
    }

    /**
     * Shows the first stored entry when it is no more than six hours (21,600,000 ms) old. Its time
     * is saved to LASTED_CALBOLUS_TIME before the age check, so an older entry still becomes the
     * stored time even though the fields are cleared and false is returned without recomputing
     * IOB.
     */
    public boolean loadLastCalbolus(){
        long bolusTime = 0;
        float bolusDoses = DefaultThresholds.defaultBolusDose;
        if(previousData.size() != 0){
            bolusTime = previousData.get(0).getRecordTime();
            PreferencesUtils.savePreference(mainActivity, "LASTED_CALBOLUS_TIME", bolusTime);
            bolusDoses = Float.valueOf(previousData.get(0).getDose());
            Calendar nowTime = Calendar.getInstance();
            // entries older than six hours are not shown
            if ((nowTime.getTime().getTime() - bolusTime) > 21600000L){
                clearField(previousTime);
                clearField(bolusDose);
                clearField(iob);
                return false;
            }
        }
        // With no entries, bolusTime stays 0 and the time field is cleared, while updateIob below
        // still uses whatever LASTED_CALBOLUS_TIME was stored earlier.
        if (bolusTime != 0){
            String time = DateUtils.formatDateTimePattern(mainActivity, Locale.US, new Date(bolusTime), true, false, false);
            previousTime.setText(time);
        } else {
            clearField(previousTime);
        }
        // The default dose works as a sentinel for no previous dose, so the field shows the
        // no_value hint instead.
        if (bolusDoses == DefaultThresholds.defaultBolusDose.floatValue()) {
            clearField(bolusDose);
        } else {
            String doses = String.valueOf(bolusDoses);
            setFieldText(bolusDose, doses);
        }

        if ((float)PreferencesUtils.getPreference(mainActivity, "LASTED_CALBOLUS_IOB", DefaultThresholds.defaultBolusIob) == DefaultThresholds.defaultBolusIob.floatValue()){
            clearField(iob);
        } else {
            String iobs = String.valueOf(NumberUtils.formatFloatWithPattern((float)PreferencesUtils.getPreference(mainActivity, "LASTED_CALBOLUS_IOB", DefaultThresholds.defaultBolusIob), "#0.0"));
            iob.setText(iobs);
        }
        // Recomputes IOB from elapsed time, replacing the saved IOB shown just above whenever a
        // previous bolus time is stored.
        updateIob();
        return true;
    }

    /**
     * Settings count as unfinished when any of the four preferences still equals its default. In
     * that case the inputs are cleared, the unfinished flag is stored, and the error dialog on
     * confirm leaves this screen and opens the settings tab.
     */
    public boolean checkSettingsFinished() {
        boolean correFactor = Float.valueOf(PreferencesUtils.getPreference(mainActivity, "CORR_FACTOR", DefaultThresholds.defaultCorrFactor).toString().replace(',', '.')).equals(DefaultThresholds.defaultCorrFactor);
        boolean cho = Float.valueOf(PreferencesUtils.getPreference(mainActivity, "CAR_FACTOR", DefaultThresholds.defaultCarFactor).toString().replace(',', '.')).equals(DefaultThresholds.defaultCarFactor);
        boolean maxDoseCal = Float.valueOf(PreferencesUtils.getPreference(mainActivity, "MAX_CALCULATION_DOSE", DefaultThresholds.defaultMaxDose).toString().replace(',', '.')).equals(DefaultThresholds.defaultMaxDose);
        boolean DurationInsulinAction = Float.valueOf(PreferencesUtils.getPreference(mainActivity, "DURATION_INSULLIN_ACTION", DefaultThresholds.defaultInsulinDuration).toString().replace(',', '.')).equals(DefaultThresholds.defaultInsulinDuration);
        if (correFactor || cho || maxDoseCal || DurationInsulinAction) {
            clearField(maxDose);
            clearField(durationInsulinAction);
            clearField(carIntake);
            clearField(iob);
            PreferencesUtils.savePreference(mainActivity, "LASTED_CALBOLUS_SETTING_NOT_FINISH", true);
            showErrorDialog(errorList[indexSeven], true, "TAB_SETTING");
            return false;
        }
        PreferencesUtils.savePreference(mainActivity, "LASTED_CALBOLUS_SETTING_NOT_FINISH", false);
        return true;
    }

    /**
     * Returns true when it blocks the form, that is when there is no reading or the latest reading
     * is at least 60 minutes old. Confirming the dialog leaves this screen.
     */
    public boolean checkNoRecentBg() {
        GlucoseRecord latestGlu = (GlucoseRecord) bgRepository.findFirstByType(MeasureType.BG, isDemoMode);
        boolean noGlu = isBgStale(latestGlu);
        if (noGlu) {
            clearField(maxDose);
            clearField(durationInsulinAction);
            clearField(carIntake);
            clearField(iob);
            showErrorDialog(errorList[indexThree], true, null);
            return true;
        }
        return false;
    }

    /**
     * Only warns: fields are kept, confirming does not navigate, and initForm continues loading.
     * The return value reports whether the reading was below DefaultThresholds.lowGlucoseLimit.
     */
    public boolean checkLowGlucose(){
        GlucoseRecord latestGlu = (GlucoseRecord) bgRepository.findFirstByType(MeasureType.BG, isDemoMode);
        if (latestGlu != null && latestGlu.getValue() < DefaultThresholds.lowGlucoseLimit.floatValue()) {
            CharSequence text = getResources().getText(R.string.bolus_current_glu_low_warning);
            showErrorDialog(text, false, null);
            return true;
        }
        return false;
    }

    /**
     * initDataSources runs first because it sets mainActivity and the repositories that initForm
     * queries. bindViews must precede bindListeners and initForm, which use the view fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.bolus_cal, container, false);
        initDataSources();
        bindViews(view);
        bindListeners();
        initForm();
        return view;
    }
}
