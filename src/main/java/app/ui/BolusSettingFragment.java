/*
 * Provides a settings screen for the bolus calculation parameters: correction factor, carbohydrate
 * factor, target blood glucose, insulin action duration and maximum dose. onCreateView opens the
 * repositories, binds views and listeners, fills the fields from stored preferences (writing
 * defaults for unset values) and then takes a snapshot of the stored values into calcParams. Each
 * field is validated when it loses focus, and an invalid entry is reset and refocused. Leaving the
 * screen compares the fields with the snapshot and, if they differ, asks whether to save before
 * navigating. Glucose-based values are stored in mg/dL and converted for display and entry when
 * the user's unit is mmol/L.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.demo.DemoDataManager;
import app.demo.RecordRepository;
import app.medical.DefaultThresholds;
import app.medical.GlucoseDisplayUnit;
import app.medical.NavTarget;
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
import com.cyrobex.tdlink.hm.widget.edittext.AEditText;

import java.util.Calendar;

/**
 * Keeps the field views, the values loaded from preferences and the fixed limits that
 * validateField checks each field against.
 */
public class BolusSettingFragment extends Fragment {
    private KeyboardAwareRelativeLayout rootLayout;
    private ImageButton backButton;
    private AEditText corrFactorInput;
    private TextView corrFactorUnit;
    private AEditText carFactorInput;
    private AEditText targetBgInput;
    private TextView targetBgUnit;
    private AEditText durationInput;
    private AEditText maxDoseInput;
    private RelativeLayout topButtonBar;
    private MainActivity activity;
    private String[] errorMessages;
    /**
     * Filled by loadPreferenceValues and used only to build the initial field text; they are not
     * updated as the user edits.
     */
    private float corrFactorValue;
    private float carFactorValue;
    private float maxDoseValue;
    private float durationValue;
    private float targetBgValue;
    private final float corrFactorCeiling = 300.0f;
    /**
     * Correction factor bounds in mg/dL; validateField converts them to the display unit before
     * comparing, and the upper bound is also the seeded default and the reset value.
     */
    private final float corrFactorMax = 100.0f;
    private final float corrFactorMin = 20.0f;
    /**
     * Carbohydrate factor range; the upper bound doubles as the seeded default and as the value
     * written back after an invalid entry.
     */
    private final float carFactorMax = 50.0f;
    private final float carFactorMin = 5.0f;
    /**
     * Seeded default and reset value for the maximum dose; validateField checks against the
     * literals 0 and 25.
     */
    private final float maxDoseLimit = 25.0f;
    private final float minDoseFloor = 0.0f;
    /**
     * Seeded default and reset value for the duration; validateField checks against the literals 0
     * and 6.
     */
    private final float durationMax = 6.0f;
    private final float durationMin = 0.0f;
    /**
     * Target bounds in mg/dL, converted to the display unit inside validateField before the range
     * check.
     */
    private final float targetBgMax = 140.0f;
    private final float targetBgMin = 90.0f;
    private final float targetBgDefault = 35.0f;
    private final float targetBgFloor = 0.0f;
    /**
     * Snapshot of the stored values in the display unit, rebuilt by refreshCalcParams and compared
     * against the fields by hasUnsavedChanges.
     */
    private CalcParams calcParams = new CalcParams();
    private KeyboardAwareRelativeLayout.KeyboardStateListener keyboardListener = new KeyboardAwareRelativeLayout.KeyboardStateListener() {
        @Override
        public void onKeyboardStateChanged(int state) {
            // On state -2 the focused field loses focus, which runs its validation through
            // focusListener.
            if (state == -2) {
                BolusSettingFragment.this.clearEditFocus();
            }
        }
    };
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing focus first makes the open field validate before anything else happens.
            BolusSettingFragment.this.clearEditFocus();
            int id = v.getId();
            // The back button and the top bar background both lead back through the
            // unsaved-changes check.
            if (id == R.id.ib_back || id == R.id.top_button_bar_background) {
                BolusSettingFragment.this.leaveScreen(NavTarget.Back, null);
            }
        }
    };
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View field, boolean hasFocus) {
            if (!hasFocus) {
                UiUtils.toggleKeyboard(activity, field, 4);
                // An invalid value takes the focus back after a short delay
                if (!BolusSettingFragment.this.validateField(field)) {
                    // validateField has already shown the error and reset the field, so focus
                    // comes back to the reset value.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            field.requestFocus();
                        }
                    },200);
                }
            }
        }
    };
    private AEditText.ImeBackListener imeBackListener = new AEditText.ImeBackListener() {
        @Override
        public void onImeBack(AEditText editText, String text) {
            // Pressing back on the keyboard drops focus, which runs the same validation as any
            // other focus loss.
            BolusSettingFragment.this.clearEditFocus();
        }
    };
    /**
     * Set to true while the save dialog is open and during the tab change in handleNavigation, and
     * cleared after a dialog choice.
     */
    public boolean tabSwitching;
    private RecordRepository bgRepository;
    private DemoDataManager calRepository;
    private Dialog welcomeDialog;
    private GlucoseDisplayUnit glucoseUnit;
    private Boolean demoMode;
    private Boolean firstTimeBol;
    /**
     * Set when the user declines to save, so later calls to hasUnsavedChanges report false.
     */
    private boolean discardChanges = false;
    private Dialog saveDialog;
    /**
     * Set once a save has run in mmol/L; from then on hasUnsavedChanges reports false.
     */
    private boolean unitsConverted = false;

    /**
     * Holds the five stored parameters in the unit shown on screen, so they compare directly with
     * the parsed field values.
     */
    private class CalcParams {
        float carFactor;
        float corrFactor;
        float duration;
        float maxDose;
        float targetBg;

        public float getCarFactor() {
            return this.carFactor;
        }

        public float getCorrFactor() {
            return this.corrFactor;
        }

        public float getDuration() {
            return this.duration;
        }

        public float getMaxDose() {
            return this.maxDose;
        }

        public float getTargetBg() {
            return this.targetBg;
        }

        public void setCarFactor(float f) {
            this.carFactor = f;
        }

        public void setCorrFactor(float f) {
            this.corrFactor = f;
        }

        public void setDuration(float f) {
            this.duration = f;
        }

        public void setMaxDose(float f) {
            this.maxDose = f;
        }

        public void setTargetBg(float f) {
            this.targetBg = f;
        }
    }

    public static BolusSettingFragment newInstance() {
        return new BolusSettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.bolus_setting, container, false);
        // Order matters: initRepositories sets activity, which populateFields and
        // refreshCalcParams read, and views must be bound before listeners or values are applied.
        initRepositories();
        bindViews(root);
        bindListeners();
        populateFields();
        // Runs after populateFields, so the snapshot includes any defaults that
        // loadPreferenceValues has just stored.
        refreshCalcParams();
        return root;
    }

    private void initRepositories() {
        this.activity = (MainActivity) getActivity();
        SQLiteDatabase db = DbHelper.getInstance(this.activity).getDatabase();
        // Preferences come back as objects; going through toString lets Boolean.valueOf parse
        // either a stored boolean or a string.
        this.demoMode = Boolean.valueOf(PreferencesUtils.getPreference(this.activity, "DEMO_MODE", false).toString());
        this.firstTimeBol = Boolean.valueOf(PreferencesUtils.getPreference(this.activity, "FIRSTTIME_BOL_CAL", false).toString());
        // Both repositories share one database handle and receive the demo flag.
        this.bgRepository = RecordRepository.getInstance(db, this.demoMode);
        this.calRepository = DemoDataManager.getInstance(db, this.demoMode);
    }

    private void bindViews(View root) {
        this.rootLayout = (KeyboardAwareRelativeLayout) root.findViewById(R.id.rl_root);
        this.backButton = (ImageButton) root.findViewById(R.id.ib_back);
        this.corrFactorInput = (AEditText) root.findViewById(R.id.et_corr_factor);
        this.corrFactorUnit = (TextView) root.findViewById(R.id.tv_corr_factor_unit);
        this.carFactorInput = (AEditText) root.findViewById(R.id.et_car_factor);
        this.targetBgInput = (AEditText) root.findViewById(R.id.et_target_bg_factor);
        this.targetBgUnit = (TextView) root.findViewById(R.id.tv_target_bg_factor_unit);
        this.topButtonBar = (RelativeLayout) root.findViewById(R.id.top_button_bar_background);
        this.durationInput = (AEditText) root.findViewById(R.id.et_duration_insulin_action);
        this.maxDoseInput = (AEditText) root.findViewById(R.id.et_max_cal_dose);
        this.targetBgInput.setIsNewPlanPage(true);
        this.corrFactorInput.setIsNewPlanPage(true);
    }

    private void bindListeners() {
        this.rootLayout.setOnKeyboardStateChangedListener(this.keyboardListener);
        this.backButton.setOnClickListener(this.clickListener);
        this.topButtonBar.setOnClickListener(this.clickListener);
        this.corrFactorInput.setOnFocusChangeListener(this.focusListener);
        this.corrFactorInput.setOnEditTextImeBackListener(this.imeBackListener);
        this.carFactorInput.setOnFocusChangeListener(this.focusListener);
        this.carFactorInput.setOnEditTextImeBackListener(this.imeBackListener);
        this.targetBgInput.setOnFocusChangeListener(this.focusListener);
        this.targetBgInput.setOnEditTextImeBackListener(this.imeBackListener);
        this.durationInput.setOnFocusChangeListener(this.focusListener);
        this.durationInput.setOnEditTextImeBackListener(this.imeBackListener);
        this.maxDoseInput.setOnFocusChangeListener(this.focusListener);
        this.maxDoseInput.setOnEditTextImeBackListener(this.imeBackListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.welcomeDialog == null) {
            refreshBgData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dialogs are dismissed and released on pause so that neither is kept past the visible
        // fragment.
        if (this.welcomeDialog != null) {
            this.welcomeDialog.dismiss();
            this.welcomeDialog = null;
        }
        if (this.saveDialog != null) {
            this.saveDialog.dismiss();
            this.saveDialog = null;
        }
    }

    /**
     * Takes the first BG record and, if it is missing or at least 60 minutes old, sets the
     * placeholder hint on all five fields; the current text stays. Returns whether this happened.
     */
    public boolean refreshBgData() {
        GlucoseRecord latestBg = (GlucoseRecord) this.bgRepository.findFirstByType(MeasureType.BG, demoMode);
        if (isBgStale(latestBg)) {
            clearField(this.corrFactorInput);
            clearField(this.carFactorInput);
            clearField(this.targetBgInput);
            clearField(this.durationInput);
            clearField(this.maxDoseInput);
            return true;
        }
        return false;
    }

    /**
     * A null record counts as stale. For example, a reading from 59 minutes ago is fresh, while
     * one from 60 minutes ago or earlier is stale.
     */
    private boolean isBgStale(GlucoseRecord bg) {
        if (bg != null) {
            Calendar now = Calendar.getInstance();
            long minutesSinceBg = DateUtils.minutesBetween(bg.getDate().getTime(), now.getTimeInMillis());
            if (minutesSinceBg < 60) {
                return false;
            }
        }
        return true;
    }

    private void populateFields() {
        // validateField uses this array by index: 1 and 11 for the correction factor, 2 for the
        // carbohydrate factor, 8 for the maximum dose, 9 for the duration, and 10 and 12 for the
        // target.
        this.errorMessages = getResources().getStringArray(R.array.bol_err);
        this.glucoseUnit = GlucoseUtils.getGlucoseUnit(this.activity);
        setGlucoseUnitLabel(this.corrFactorUnit);
        loadPreferenceValues();
        if (this.corrFactorValue > 0.0f) {
            // The correction factor is cut to a whole number before mmol/L formatting, so a stored
            // 45.7 is formatted from 45; mg/dL keeps the full float.
            int displayCorrFactor = (int) this.corrFactorValue;
            String formatted;
            if (this.glucoseUnit == GlucoseDisplayUnit.mmolL) {
                formatted = String.valueOf(GlucoseUtils.formatGlucoseText(displayCorrFactor, GlucoseDisplayUnit.mmolL, getResources()));
            } else {
                formatted = String.valueOf(this.corrFactorValue);
            }
            setFieldValue(this.corrFactorInput, formatted);
        } else {
            clearField(this.corrFactorInput);
        }
        setFieldValue(this.carFactorInput, String.valueOf(this.carFactorValue));
        // Only the hint is set here; setTargetBgField then writes the target text from the stored
        // value.
        clearField(this.targetBgInput);
        setFieldValue(this.durationInput, String.valueOf(this.durationValue));
        setFieldValue(this.maxDoseInput, String.valueOf(this.maxDoseValue));
        setTargetBgField(this.targetBgInput, this.targetBgUnit, this.targetBgValue);
        // The dialog is shown each time the view is created, and its return value is discarded, so
        // welcomeDialog is not set here.
        showInfoDialog(this.activity, true);
    }

    /**
     * The label starts as mg/dL and is replaced only for mmol/L.
     */
    private void setGlucoseUnitLabel(TextView unitView) {
        unitView.setText("(" + getString(R.string.mg_dl_u) + ")");
        if (this.glucoseUnit == GlucoseDisplayUnit.mmolL) {
            unitView.setText("(" + getString(R.string.mmol_l_u) + ")");
        }
    }

    /**
     * Takes an mg/dL value, formats it in the display unit and strips a trailing zero decimal, so
     * 100.0 shows as 100.
     */
    private void setTargetBgField(TextView targetField, TextView unitView, float mgdlValue) {
        unitView.setText("(" + getString(R.string.mg_dl) + ")");
        String formatted;
        if (this.glucoseUnit == GlucoseDisplayUnit.mmolL) {
            formatted = GlucoseUtils.formatGlucoseValue(mgdlValue, GlucoseDisplayUnit.mmolL, getResources());
        } else {
            formatted = String.valueOf(mgdlValue);
        }
        targetField.setText(formatted);
        // Covers both comma-decimal and dot-decimal output.
        targetField.setText(targetField.getText().toString().replace(",0", ""));
        targetField.setText(targetField.getText().toString().replace(".0", ""));
        if (this.glucoseUnit == GlucoseDisplayUnit.mmolL) {
            unitView.setText("(" + getString(R.string.mmol_l) + ")");
        }
    }

    // A stored value equal to the lookup default counts as unset and is replaced by the field's default
    private void loadPreferenceValues() {
        // Stored values may use a comma as the decimal separator, so commas become dots before
        // parsing.
        this.corrFactorValue = Float.valueOf(PreferencesUtils.getPreference(this.activity, "CORR_FACTOR", DefaultThresholds.defaultCorrFactor).toString().replace(',', '.')).floatValue();
        if (this.corrFactorValue == DefaultThresholds.defaultCorrFactor.floatValue()) {
            this.corrFactorValue = this.corrFactorMax;
            // The seeded default is written back so that later reads, including refreshCalcParams,
            // see it.
            PreferencesUtils.savePreference(this.activity, "CORR_FACTOR", this.corrFactorMax);
        }
        this.carFactorValue = Float.valueOf(PreferencesUtils.getPreference(this.activity, "CAR_FACTOR", DefaultThresholds.defaultCarFactor).toString().replace(',', '.')).floatValue();
        if (this.carFactorValue == DefaultThresholds.defaultCarFactor.floatValue()) {
            this.carFactorValue = this.carFactorMax;
            PreferencesUtils.savePreference(this.activity, "CAR_FACTOR", this.carFactorMax);
        }
        this.maxDoseValue = Float.valueOf(PreferencesUtils.getPreference(this.activity, "MAX_CALCULATION_DOSE", DefaultThresholds.defaultMaxDose).toString().replace(',', '.')).floatValue();
        if (this.maxDoseValue == DefaultThresholds.defaultMaxDose.floatValue()) {
            this.maxDoseValue = this.maxDoseLimit;
            PreferencesUtils.savePreference(this.activity, "MAX_CALCULATION_DOSE", this.maxDoseLimit);
        }
        this.durationValue = Float.valueOf(PreferencesUtils.getPreference(this.activity, "DURATION_INSULLIN_ACTION", DefaultThresholds.defaultDuration).toString().replace(',', '.')).floatValue();
        if (this.durationValue == DefaultThresholds.defaultDuration.floatValue()) {
            this.durationValue = this.durationMax;
            PreferencesUtils.savePreference(this.activity, "DURATION_INSULLIN_ACTION", this.durationMax);
        }
        // The target has no seeding step; the stored value goes through
        // GlucoseUtils.checkCalbolusTarget instead.
        this.targetBgValue = Float.valueOf(PreferencesUtils.getPreference(this.activity, "LASTED_CALBOLUS_TARGET_BG", DefaultThresholds.defaultTargetBg).toString().replace(',', '.')).floatValue();
        this.targetBgValue = GlucoseUtils.checkCalbolusTarget(this.targetBgValue, this.activity);
    }

    /**
     * Passing an empty message makes showMessageDialog use the standard notice text.
     */
    private static Dialog showInfoDialog(Activity activity, boolean cancelable) {
        return showMessageDialog(activity, cancelable, "");
    }

    private void showErrorDialog(String message, boolean cancelable) {
        showMessageDialog(this.activity, cancelable, message);
    }

    /**
     * Builds a dialog on the welcome layout with a transparent window background; its confirm
     * button only dismisses it. An empty message shows bolus_setting_doctor_order, and any other
     * message is shown as given.
     */
    private static Dialog showMessageDialog(Activity activity, boolean cancelable, String message) {
        final Dialog dialog = new Dialog(activity, R.style.CustomDialog);
        dialog.setContentView(R.layout.bolus_setting_welcome_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCancelable(cancelable);
        TextView contentView = (TextView) dialog.findViewById(R.id.tv_content);
        Button confirmButton = (Button) dialog.findViewById(R.id.btn_confirm);
        if (message.isEmpty()) {
            contentView.setText(R.string.bolus_setting_doctor_order);
        } else {
            contentView.setText(message);
        }
        dialog.show();
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    // Returns 0 for an empty field and -1 when the text is not a number
    private float readFloatField(View field) {
        String value = getString(R.string.zero_value);
        if (field instanceof TextView) {
            value = ((TextView) field).getText().toString();
        } else if (field instanceof EditText) {
            value = ((EditText) field).getText().toString();
        }
        if (TextUtils.isEmpty(value)) {
            return 0.0f;
        }
        try {
            // Comma input is normalised, so "2,5" reads as 2.5; a typed value of -1 reads the same
            // as unparseable text.
            return Float.valueOf(value.replace(',', '.'));
        } catch (NumberFormatException e) {
            return -1.0f;
        }
    }

    /**
     * Only the no_value hint is set; any existing text stays.
     */
    private void clearField(View field) {
        setFieldValue(field, null);
    }

    /**
     * An empty or null value sets the hint and leaves the text unchanged. Any other value is
     * parsed and formatted for the locale, and falls back to the raw string if parsing fails.
     */
    private void setFieldValue(View field, String value) {
        if (TextUtils.isEmpty(value)) {
            String placeholder = getString(R.string.no_value);
            if (field instanceof EditText) {
                ((EditText) field).setHint(placeholder);
                return;
            } else if (field instanceof TextView) {
                ((TextView) field).setHint(placeholder);
                return;
            } else {
                return;
            }
        }
        String formatted;
        try {
            value = value.replace(",", ".");
            // For example, "25.0" is parsed to 25 and written back in the locale's number format.
            formatted = NumberUtils.formatNumberForLocale(getContext(), Float.valueOf(value));
        } catch (Exception e) {
            formatted = value;
        }
        if (field instanceof EditText) {
            ((EditText) field).setText(formatted);
        } else if (field instanceof TextView) {
            ((TextView) field).setText(formatted);
        }
    }

    /**
     * Writes all five fields to preferences. In mmol/L the correction factor and target go back to
     * mg/dL through mmolToMgdLFloor, so stored glucose values stay in mg/dL.
     */
    private void savePreferences() {
        if (this.glucoseUnit == GlucoseDisplayUnit.mmolL) {
            float corrFactorMmol = readFloatField(this.corrFactorInput);
            PreferencesUtils.savePreference(getContext(), "CORR_FACTOR", (float) GlucoseUtils.mmolToMgdLFloor(corrFactorMmol));
            PreferencesUtils.savePreference(getContext(), "LASTED_CALBOLUS_TARGET_BG", (float) GlucoseUtils.mmolToMgdLFloor(readFloatField(this.targetBgInput)));
            this.unitsConverted = true;
        } else {
            PreferencesUtils.savePreference(getContext(), "CORR_FACTOR", readFloatField(this.corrFactorInput));
            PreferencesUtils.savePreference(getContext(), "LASTED_CALBOLUS_TARGET_BG", readFloatField(this.targetBgInput));
        }
        PreferencesUtils.savePreference(getContext(), "CAR_FACTOR", readFloatField(this.carFactorInput));
        PreferencesUtils.savePreference(getContext(), "MAX_CALCULATION_DOSE", readFloatField(this.maxDoseInput));
        PreferencesUtils.savePreference(getContext(), "DURATION_INSULLIN_ACTION", readFloatField(this.durationInput));
    }

    /**
     * Clears focus first so the open field is validated and possibly reset, then waits 20 ms
     * before choosing between the save dialog and direct navigation.
     */
    public void leaveScreen(NavTarget navTarget, Object target) {
         clearEditFocus();
         new Handler().postDelayed(new Runnable() {
             @Override
             public void run() {
                 if (BolusSettingFragment.this.hasUnsavedChanges()) {
                     BolusSettingFragment.this.showSaveDialog(navTarget, BolusSettingFragment.this.getString(R.string.saveandleave), target);
                 } else {
                     // R.string.no as the result makes handleNavigation go ahead without saving.
                     BolusSettingFragment.this.handleNavigation(navTarget, R.string.no, target);
                 }
             }
         },20);

    }

    /**
     * Back pops the parent's child back stack. Tab goes back to TAB_SETTING on a cancel result;
     * any other result pops this screen and selects the tab tagged target.toString(), so Tab
     * navigation needs a non-null target.
     */
    private void handleNavigation(NavTarget navTarget, int result, Object target) {
        switch (navTarget) {
            case Back:
                getParentFragment().getChildFragmentManager().popBackStack();
                return;
            case Tab:
                TabHost tabHost = ((MainActivity) getActivity()).getTabHost();
                if (tabHost != null) {
                    if (result == R.string.cancel) {
                        tabHost.setCurrentTabByTag("TAB_SETTING");
                        return;
                    }
                    // tabSwitching stays true only for the pop and the tab selection.
                    this.tabSwitching = true;
                    getParentFragment().getChildFragmentManager().popBackStack();
                    tabHost.setCurrentTabByTag(target.toString());
                    this.tabSwitching = false;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Shows the save-and-leave dialog. Cancel stays on the screen, No discards and navigates, and
     * Yes saves, refreshes the snapshot and navigates.
     */
    private void showSaveDialog(final NavTarget navTarget, String message, final Object target) {
        this.saveDialog = UiUtils.showSaveAndLeaveDialog(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BolusSettingFragment.this.saveDialog.dismiss();
                switch (v.getId()) {
                    case R.id.btn_cancel:
                        BolusSettingFragment.this.discardChanges = false;
                        break;
                    case R.id.btn_no:
                        BolusSettingFragment.this.discardChanges = true;
                        // Re-reading the snapshot from storage keeps it matched to what is stored,
                        // since nothing was saved.
                        BolusSettingFragment.this.refreshCalcParams();
                        BolusSettingFragment.this.handleNavigation(navTarget, R.string.no, target);
                        break;
                    case R.id.btn_yes:
                        BolusSettingFragment.this.discardChanges = false;
                        // Saving comes before refreshCalcParams so that the snapshot reflects the
                        // newly stored values.
                        BolusSettingFragment.this.savePreferences();
                        BolusSettingFragment.this.refreshCalcParams();
                        BolusSettingFragment.this.handleNavigation(navTarget, R.string.yes, target);
                        break;
                    default:
                        // An unrecognised view id returns early and leaves tabSwitching set.
                        return;
                }
                BolusSettingFragment.this.tabSwitching = false;
            }
        });
        // Marks a pending navigation while the dialog is open.
        this.tabSwitching = true;
    }

    /**
     * Compares the snapshot with the parsed fields using exact float equality. For example, a
     * snapshot carbohydrate factor of 10.0 equals a field reading "10", while "10.5" counts as a
     * change.
     */
    public boolean hasUnsavedChanges() {
        if (this.discardChanges) {
            return false;
        }
        if (this.unitsConverted) {
            return false;
        }
        if (this.calcParams.getCarFactor() == readFloatField(this.carFactorInput)
                && this.calcParams.getCorrFactor() == Float.valueOf(readFloatField(this.corrFactorInput)).floatValue()
                && this.calcParams.getDuration() == readFloatField(this.durationInput)
                && this.calcParams.getMaxDose() == readFloatField(this.maxDoseInput)
                && this.calcParams.getTargetBg() == Float.valueOf(readFloatField(this.targetBgInput)).floatValue()) {
            return false;
        }
        return true;
    }

    // On an invalid value shows the error, resets the field to its upper limit and returns false
    private boolean validateField(View field) {
        int selection = -1;
        // The correction and target limits are converted from mg/dL to the display unit through
        // their formatted text, so mmol/L checks use the rounded values shown on screen.
        float corrMin = Float.valueOf(GlucoseUtils.formatGlucoseValue(corrFactorMin, this.glucoseUnit, getResources()).replace(',', '.')).floatValue();
        float corrMax = Float.valueOf(GlucoseUtils.formatGlucoseValue(corrFactorMax, this.glucoseUnit, getResources()).replace(',', '.')).floatValue();
        float targetMin = Float.valueOf(GlucoseUtils.formatGlucoseValue(targetBgMin, this.glucoseUnit, getResources()).replace(',', '.')).floatValue();
        float targetMax = Float.valueOf(GlucoseUtils.formatGlucoseValue(targetBgMax, this.glucoseUnit, getResources()).replace(',', '.')).floatValue();
        int id = field.getId();
        if (id != R.id.et_corr_factor) {
            switch (id) {
                case R.id.et_car_factor:
                    // The carbohydrate factor accepts 5 to 50 inclusive; an empty field reads as 0
                    // and fails the range check.
                    selection = 2;
                    if (readFloatField(this.carFactorInput) == -1.0f) {
                        showErrorDialog(this.errorMessages[2], false);
                        setFieldValue(this.carFactorInput, String.valueOf(this.carFactorMax));
                        return false;
                    }
                    if (readFloatField(this.carFactorInput) < this.carFactorMin || readFloatField(this.carFactorInput) > this.carFactorMax) {

                        showErrorDialog(this.errorMessages[selection], false);
                        setFieldValue(this.carFactorInput, String.valueOf(this.carFactorMax));
                        return false;
                    }
                    return true;
                case R.id.et_target_bg_factor:
                    // The message index depends on the unit: 10 for mg/dL and 12 for mmol/L.
                    selection = this.glucoseUnit == GlucoseDisplayUnit.mgdL ? 10 : 12;
                    if (this.targetBgInput.getText().length() == 0 || readFloatField(this.targetBgInput) == -1.0f) {
                        showErrorDialog(this.errorMessages[selection], false);
                        setFieldValue(this.targetBgInput, String.valueOf(targetMax));
                        return false;
                    }
                    if (readFloatField(this.targetBgInput) < targetMin || readFloatField(this.targetBgInput) > targetMax) {
                        showErrorDialog(this.errorMessages[selection], false);
                        setFieldValue(this.targetBgInput, String.valueOf(targetMax));
                        return false;
                    }
                    return true;
                case R.id.et_duration_insulin_action:
                    selection = 9;
                    if (this.durationInput.getText().length() == 0 || readFloatField(this.durationInput) == -1.0f) {
                        showErrorDialog(this.errorMessages[selection], false);
                        setFieldValue(this.durationInput, String.valueOf(this.durationMax));
                        return false;
                    }
                    // The duration accepts 0 to 6 inclusive; an empty field is caught by the
                    // length check above instead.
                    if (readFloatField(this.durationInput) < 0.0f || readFloatField(this.durationInput) > 6.0f) {

                        showErrorDialog(this.errorMessages[selection], false);
                        setFieldValue(this.durationInput, String.valueOf(this.durationMax));
                        return false;
                    }
                    return true;
                case R.id.et_max_cal_dose:
                    selection = 8;
                    if (this.maxDoseInput.getText().length() == 0 || readFloatField(this.maxDoseInput) == -1.0f) {
                        showErrorDialog(this.errorMessages[selection], false);
                        setFieldValue(this.maxDoseInput, String.valueOf(this.maxDoseLimit));
                        return false;
                    }
                    // The maximum dose accepts 0 to 25 inclusive; a reset writes 25.
                    if (readFloatField(this.maxDoseInput) < 0.0f || readFloatField(this.maxDoseInput) > 25.0f) {

                        showErrorDialog(this.errorMessages[selection], false);
                        setFieldValue(this.maxDoseInput, String.valueOf(this.maxDoseLimit));
                        return false;
                    }
                    return true;
                default:
                    return true;
            }
        }
        // Reached only for et_corr_factor. Unparseable text reads as -1 and falls below corrMin,
        // so it needs no separate check.
        selection = this.glucoseUnit == GlucoseDisplayUnit.mgdL ? 1 : 11;
        if (this.corrFactorInput.getText().length() == 0) {
            showErrorDialog(this.errorMessages[selection], false);
            setFieldValue(this.corrFactorInput, String.valueOf(corrMax));
            return false;
        }
        if (readFloatField(this.corrFactorInput) < corrMin || readFloatField(this.corrFactorInput) > corrMax) {

            showErrorDialog(this.errorMessages[selection], false);
            setFieldValue(this.corrFactorInput, String.valueOf(corrMax));
            return false;
        }
        return true;
    }

    /**
     * Reads the stored values and converts the correction factor and target to mmol/L when that
     * unit is active, so the snapshot is in the same unit as the field text it is compared with.
     */
    private void refreshCalcParams() {
        float corrFactor = Float.valueOf(PreferencesUtils.getPreference(this.activity, "CORR_FACTOR", DefaultThresholds.defaultCorrFactor).toString().replace(',', '.')).floatValue();
        if (this.glucoseUnit == GlucoseDisplayUnit.mmolL) {
            String corrFactorString = GlucoseUtils.formatGlucoseValue(corrFactor, GlucoseDisplayUnit.mmolL, getResources());
            corrFactor = Float.valueOf(corrFactorString.replace(',', '.')).floatValue();
        }
        this.calcParams.setCarFactor(Float.valueOf(PreferencesUtils.getPreference(this.activity, "CAR_FACTOR", DefaultThresholds.defaultCarFactor).toString().replace(',', '.')).floatValue());
        this.calcParams.setCorrFactor(corrFactor);
        this.calcParams.setDuration(Float.valueOf(PreferencesUtils.getPreference(this.activity, "DURATION_INSULLIN_ACTION", DefaultThresholds.defaultDuration).toString().replace(',', '.')).floatValue());
        this.calcParams.setMaxDose(Float.valueOf(PreferencesUtils.getPreference(this.activity, "MAX_CALCULATION_DOSE", DefaultThresholds.defaultMaxDose).toString().replace(',', '.')).floatValue());
        float targetBg = Float.valueOf(PreferencesUtils.getPreference(this.activity, "LASTED_CALBOLUS_TARGET_BG", DefaultThresholds.defaultTargetBg).toString().replace(',', '.')).floatValue();
        // The target goes through checkCalbolusTarget before any unit conversion, as in
        // loadPreferenceValues.
        targetBg = GlucoseUtils.checkCalbolusTarget(targetBg, this.activity);
        CalcParams calcParams = this.calcParams;
        if (this.glucoseUnit == GlucoseDisplayUnit.mmolL) {
            String targetBgString = GlucoseUtils.formatGlucoseValue(targetBg, GlucoseDisplayUnit.mmolL, getResources());
            targetBg = Float.valueOf(targetBgString.replace(',', '.')).floatValue();
        }
        calcParams.setTargetBg(targetBg);
    }

    /**
     * Clears focus from whichever field holds it, which runs that field's validation through
     * focusListener; the first focused field found ends the checks.
     */
    private void clearEditFocus() {
        if (this.corrFactorInput.isFocused()) {
            this.corrFactorInput.clearFocus();
            return;
        }
        if (this.carFactorInput.isFocused()) {
            this.carFactorInput.clearFocus();
            return;
        }
        if (this.durationInput.isFocused()) {
            this.durationInput.clearFocus();
        } else if (this.maxDoseInput.isFocused()) {
            this.maxDoseInput.clearFocus();
        } else if (this.targetBgInput.isFocused()) {
            this.targetBgInput.clearFocus();
        }
    }
}
