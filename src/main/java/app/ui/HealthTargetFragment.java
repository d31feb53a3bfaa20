/*
 * Lets the user view and change target ranges and display units for glucose (AC, PC, GEN),
 * cholesterol, uric acid, ketone, hemoglobin, hematocrit, triglyceride and lactate. onCreateView
 * opens the repository, binds views and listeners, then initState loads stored preferences both
 * into the controls and into the string map values, and snapshotValues copies that map into
 * savedValues as the baseline. As the user edits, the wheel callbacks, the text watcher and the
 * unit radio listeners update values and reformat the shown numbers. On leaving, exitScreen asks
 * hasUnsavedChanges whether values differ from savedValues. If they do, it shows a dialog whose
 * Yes button runs saveValues before handleNavigation; otherwise it navigates at once.
 */
package app.ui;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.callback.PlaceholderListener;
import app.demo.DemoDataManager;
import app.medical.BloodGlucoseUnit;
import app.medical.DefaultThresholds;
import app.medical.GlucoseUnit;
import app.medical.HbUnit;
import app.medical.KetoneUnit;
import app.medical.LabUnit;
import app.medical.NavTarget;
import app.util.DbHelper;
import app.util.GlucoseUtils;
import app.util.NumberUtils;
import app.util.PreferencesUtils;
import app.util.UiUtils;
import app.listener.ExtendedTextWatcher;

import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.widget.actionsheet.GlucoseWheelButton;
import com.cyrobex.tdlink.hm.widget.edittext.AEditText;

import java.util.HashMap;

/**
 * Fragment for editing the health target ranges (glucose, cholesterol, uric acid,
 * ketone, hemoglobin, hematocrit, triglyceride, lactate) and their display units.
 */
public class HealthTargetFragment extends Fragment {
	
	/**
	 * Unit selectors. The wheel callbacks and onPickerShown read their checked ids to decide which
	 * of the numbers a wheel reports is shown, and which bounds and step its picker gets.
	 */
	private RadioGroup glucoseUnitGroup, cholesterolUnitGroup, uricAcidUnitGroup, ketoneUnitGroup;
	private RadioGroup triglycerideUnitGroup, hemoglobinUnitGroup;
	
	/**
	 * Unit labels beside each section; the unit listeners and applyUnitSettings rewrite them
	 * whenever the matching radio selection changes.
	 */
	private TextView acUnitText, pcUnitText, genUnitText;
	private TextView cholUnitText, uaUnitText, ktUnitText, hbUnitText, tgUnitText;
	
	/**
	 * Glucose range wheels. Each low/high pair shares one callback path: picking on either wheel
	 * of a pair rewrites the texts of both wheels and both keys in values.
	 */
	private GlucoseWheelButton acLowWheel, acHighWheel;
	private GlucoseWheelButton pcLowWheel, pcHighWheel;
	private GlucoseWheelButton genLowWheel, genHighWheel;
    /**
     * Free-text fields for triglyceride and lactate; their numbers come from textWatcher parsing
     * typed text, not from a picker.
     */
    private AEditText tgLowEdit, tgHighEdit, lactateHighEdit;

    /**
     * Lab range wheels. onIndexesPicked and onValuesPicked tell them apart only by view id, so the
     * ids in the layout must match the switch cases.
     */
    private GlucoseWheelButton hctLowWheel, hctHighWheel, hbLowWheel, hbHighWheel;
    private GlucoseWheelButton ktHighWheel, ktLowWheel, cholHighWheel, cholLowWheel;
    private GlucoseWheelButton uaHighWheel, uaLowWheel;

	private ImageButton backButton;
	private TextView titleText;
	/**
	 * The TG and lactate sections and their title rows are shown only when the TG_MODE preference
	 * is true; initState sets their visibility.
	 */
	private LinearLayout rootLayout, tgLayout, lactateLayout;
	private RelativeLayout tgTitleLayout, lactateTitleLayout;
	
	/**
	 * Database helper and handle obtained in initDatabase; the handle is passed to the repository.
	 */
	private DbHelper dbHelper;
	private SQLiteDatabase database;
	/**
	 * Receives the three settings maps written at the end of saveValues; recreated on each
	 * onCreateView.
	 */
	protected DemoDataManager repository;
	/**
	 * The save-and-leave dialog currently shown, if any; its click handler dismisses it, and
	 * onPause dismisses it and sets it back to null.
	 */
	private Dialog dialog;
	
	/** Live form values keyed by storage key. */
	private HashMap<String, String> values;
	
	/** Snapshot of the values as loaded/last saved; used for confirmation dialog. */
	private HashMap<String, String> savedValues;
	
	/** True while the save-confirmation dialog is showing or a tab switch is in progress. */
	public boolean ignoreBack;

    /**
     * Must run after bindViews, because every field used here is assigned there and a null one
     * would throw. A single wheelResultListener serves all sixteen range wheels.
     */
    private void bindListeners() {
        backButton.setOnClickListener(backClickListener);
        titleText.setOnClickListener(backClickListener);

        acLowWheel.setOnResultListener(wheelResultListener);
        acHighWheel.setOnResultListener(wheelResultListener);
        pcLowWheel.setOnResultListener(wheelResultListener);
        pcHighWheel.setOnResultListener(wheelResultListener);
        genLowWheel.setOnResultListener(wheelResultListener);
        genHighWheel.setOnResultListener(wheelResultListener);
        hctLowWheel.setOnResultListener(wheelResultListener);
        hctHighWheel.setOnResultListener(wheelResultListener);
        hbLowWheel.setOnResultListener(wheelResultListener);
        hbHighWheel.setOnResultListener(wheelResultListener);
        cholLowWheel.setOnResultListener(wheelResultListener);
        cholHighWheel.setOnResultListener(wheelResultListener);
        uaLowWheel.setOnResultListener(wheelResultListener);
        uaHighWheel.setOnResultListener(wheelResultListener);
        ktLowWheel.setOnResultListener(wheelResultListener);
        ktHighWheel.setOnResultListener(wheelResultListener);

        // Unit radio listeners.
        glucoseUnitGroup.setOnCheckedChangeListener(glucoseUnitListener);
        ktHighWheel.setOnResultListener(wheelResultListener);
        ktLowWheel.setOnResultListener(wheelResultListener);
        // bindListeners runs before initState, so when applyUnitSettings calls check() on these
        // groups and that changes the selection, these listeners run during loading as well.
        cholesterolUnitGroup.setOnCheckedChangeListener(cholUnitListener);
        uricAcidUnitGroup.setOnCheckedChangeListener(uaUnitListener);
        ketoneUnitGroup.setOnCheckedChangeListener(ketoneUnitListener);
        triglycerideUnitGroup.setOnCheckedChangeListener(tgUnitListener);
        hemoglobinUnitGroup.setOnCheckedChangeListener(hbUnitListener);

        // Pressing back while the keyboard is up on these fields goes through imeBackListener,
        // which hides the keyboard for that field.
        tgLowEdit.setOnEditTextImeBackListener(imeBackListener);
        tgHighEdit.setOnEditTextImeBackListener(imeBackListener);
        lactateHighEdit.setOnEditTextImeBackListener(imeBackListener);

        // Text watchers for numeric fields.
        tgLowEdit.setTextWatcherExtendedListener(textWatcher);
        tgHighEdit.setTextWatcherExtendedListener(textWatcher);
        lactateHighEdit.setTextWatcherExtendedListener(textWatcher);
    }

    /**
     * The back button and the title share this handler. It leaves through exitScreen, so unsaved
     * changes raise the confirmation dialog before the screen is popped.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onUserAction();
            exitScreen(NavTarget.Back, null);
        }
    };

    private AEditText.ImeBackListener imeBackListener = new AEditText.ImeBackListener() {
        @Override
        public void onImeBack(AEditText editText, String text) {
            onUserAction();
            // Passes the same flag value that focusListener uses for this helper.
            UiUtils.toggleEditTextKeyboard(getActivity(), editText, 8);
        }
    };

	/**
	 * Stores the values typed into the TG and lactate fields under their
	 * storage keys.
	 */
	private ExtendedTextWatcher textWatcher = new ExtendedTextWatcher() {
		@Override
		public void beforeTextChanged(View v, CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(View v, CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(View v, Editable s) {
			// Commas are turned into dots so locale-formatted input parses; for example "1,5"
			// becomes "1.5".
			String raw = s.toString().replace(",", ".");
			// A lone decimal point is not parsed.
			int minLength = s.toString().contains(".") ? 1 : 0;
			String key = "";
			// An empty field is stored as 0.
			float value = 0F;
		switch (v.getId()) {
				case R.id.et_tg_high:
				case R.id.et_tg_low:
					// The low and high TG fields share this case, and the id picks the key. The
					// parsed float is also put on the view as its tag. The lactate field gets no
					// tag.
					key = v.getId() == R.id.et_tg_low ? "TG_LOW" : "TG_HIGH";
					// Empty text skips parsing, so clearing a field stores "0.0" under its key.
					if (raw.length() > minLength) {
						value = NumberUtils.parseLocalFloat(raw);
					}
					(v.getId() == R.id.et_tg_low ? tgLowEdit : tgHighEdit)
						.setTag(Float.valueOf(value));
					break;
				case R.id.et_lat_high:
					key = "LACTATE_HIGH";
					if (raw.length() > minLength) {
						value = NumberUtils.parseLocalFloat(raw);
					}
					break;
			}

			// Any other view id leaves the key empty, so nothing is written for it.
			if (!TextUtils.isEmpty(key)) {
				// Stored as String.valueOf(float). Typing "120" stores "120.0", which matches the
				// form loadTargets uses, so hasUnsavedChanges compares like with like.
				values.put(key, String.valueOf(value));
			}
		}
	};

	/** Hides the soft keyboard when an input loses focus. */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				// The cast means this listener may only be attached to AEditText views.
				UiUtils.toggleEditTextKeyboard(getActivity(), (AEditText) v, 8);
			}
		}
	};

	private PlaceholderListener placeholderListener = new PlaceholderListener() {
	};

	/**
	 * Receives the ranges picked on a target wheel, shows them in the current
	 * unit and stores them in {@link #values}.
	 */
	private GlucoseWheelButton.OnResultListener wheelResultListener = new GlucoseWheelButton.OnResultListener() {

        @Override
        public void onValuesPicked(GlucoseWheelButton wheel,
                               double lowValue,
                               double highValue,
                               double lowMmol,
                               double highMmol,
                               double lowUmol,
                               double highUmol,
                               boolean forceIntegerOutput) {
		    // A result where all six numbers are zero is ignored, leaving both the wheel texts and
		    // values unchanged.
		    if (wheel != null && lowValue == 0.0 && highValue == 0.0 && lowMmol == 0.0 && highMmol == 0.0
		            && lowUmol == 0.0 && highUmol == 0.0) {
		        return;
		    }
		    if (wheel != null || lowValue >= 0.0 || highValue >= 0.0 || lowMmol >= 0.0 || highMmol >= 0.0
		            || lowUmol > 0.0 || highUmol > 0.0) {
		        NumberUtils.formatWithPattern(lowValue, "###");
		        NumberUtils.formatWithPattern(highValue, "###");
		        if (!forceIntegerOutput && glucoseUnitGroup.getCheckedRadioButtonId() == R.id.rb_mmol) {
		            NumberUtils.formatWithPattern(lowMmol, "#0.0");
		            NumberUtils.formatWithPattern(highMmol, "#0.0");
		        }
		        // The view id picks which pair to update. Only the cholesterol, hemoglobin, ketone
		        // and uric acid wheels are handled here; any other id falls to the default case.
		        int fieldId = wheel.getId();
		        boolean storeAsInteger = false;
		        boolean storeFromHbText = false;
		        String lowKey;
		        String highKey;
		        switch (fieldId) {
		            case R.id.et_chol_high:
		            case R.id.et_chol_low: {
		                String lowStr;
		                String highStr;
		                // Cholesterol shows mmol/L with one decimal or mg/dL as a whole number.
		                // Either way storeAsInteger stores the integer part of lowValue and
		                // highValue. For example, lowValue 180.0 with lowMmol 4.66 shows "4.7" in
		                // mmol/L and stores "180".
		                if (cholesterolUnitGroup.getCheckedRadioButtonId() == R.id.rb_chol_mmol) {
		                    lowStr = NumberUtils.formatWithPattern(lowMmol, "#0.0");
		                    highStr = NumberUtils.formatWithPattern(highMmol, "#0.0");
		                } else {
		                    lowStr = NumberUtils.formatWithPattern(lowValue, "###");
		                    highStr = NumberUtils.formatWithPattern(highValue, "###");
		                }
		                cholLowWheel.setText(lowStr);
		                cholHighWheel.setText(highStr);
		                highKey = "CHOL_HIGH";
		                lowKey = "CHOL_LOW";
		                storeAsInteger = true;
		                break;
		            }
		            case R.id.et_hb_high:
		            case R.id.et_hb_low: {
		                String lowStr;
		                String highStr;
		                // Hemoglobin shows lowValue as a whole number when g/dL is checked, and
		                // otherwise lowMmol with one decimal.
		                if (hemoglobinUnitGroup.getCheckedRadioButtonId() == R.id.rb_hb_gdl) {
		                    lowStr = NumberUtils.formatWithPattern(lowValue, "###");
		                    highStr = NumberUtils.formatWithPattern(highValue, "###");
		                } else {
		                    lowStr = NumberUtils.formatWithPattern(lowMmol, "#0.0");
		                    highStr = NumberUtils.formatWithPattern(highMmol, "#0.0");
		                }
		                hbLowWheel.setText(lowStr);
		                hbHighWheel.setText(highStr);
		                // The shown strings are written to preferences right away as the HB
		                // calibration originals, without waiting for saveValues. Commas become
		                // dots so Float.valueOf can parse locale text; non-numeric text would
		                // throw NumberFormatException.
		                PreferencesUtils.savePreference(getActivity(), "HB_HIGH_TAREGT_CAL_ORIGNAL", Float.valueOf(highStr.replace(",", ".")));
		                PreferencesUtils.savePreference(getActivity(), "HB_LOW_TAREGT_CAL_ORIGNAL", Float.valueOf(lowStr.replace(",", ".")));
		                highKey = "HB_HIGH";
		                lowKey = "HB_LOW";
		                // HB keys are filled from the wheel text, not from the picked doubles, so
		                // values hold exactly the shown number, for example "8.4" for a text of
		                // "8,4".
		                storeFromHbText = true;
		                break;
		            }
		            case R.id.et_kt_high:
		            case R.id.et_kt_low: {
		                String lowStr;
		                String highStr;
		                // KT_HIGH2/KT_LOW2 keep the unrounded picked numbers in the checked unit,
		                // and saveValues later overwrites them from the wheel text. KT_LOW/KT_HIGH
		                // are filled below from lowValue and highValue through the plain double
		                // branch.
		                if (ketoneUnitGroup.getCheckedRadioButtonId() == R.id.rb_kt_mmol) {
		                    lowStr = NumberUtils.formatWithPattern(lowMmol, "#0.0");
		                    highStr = NumberUtils.formatWithPattern(highMmol, "#0.0");
		                    values.put("KT_HIGH2", String.valueOf(highMmol));
		                    values.put("KT_LOW2", String.valueOf(lowMmol));
		                } else {
		                    lowStr = NumberUtils.formatWithPattern(lowValue, "#0.0");
		                    highStr = NumberUtils.formatWithPattern(highValue, "#0.0");
		                    values.put("KT_HIGH2", String.valueOf(highValue));
		                    values.put("KT_LOW2", String.valueOf(lowValue));
		                }
		                ktLowWheel.setText(lowStr);
		                ktHighWheel.setText(highStr);
		                lowKey = "KT_LOW";
		                highKey = "KT_HIGH";
		                break;
		            }
		            case R.id.et_ua_high:
		            case R.id.et_ua_low: {
		                String lowStr;
		                String highStr;
		                // Uric acid has three displays: µmol/L as whole numbers, mmol/L with two
		                // decimals (for example 0.36 shows "0.36"), and otherwise one decimal. In
		                // every case values gets lowValue and highValue as double strings.
		                if (uricAcidUnitGroup.getCheckedRadioButtonId() == R.id.rb_ua_µmol) {
		                    lowStr = NumberUtils.formatWithPattern(lowUmol, "##");
		                    highStr = NumberUtils.formatWithPattern(highUmol, "##");
		                } else if (uricAcidUnitGroup.getCheckedRadioButtonId() == R.id.rb_ua_mmol) {
		                    lowStr = NumberUtils.formatWithPattern(lowMmol, "#0.00");
		                    highStr = NumberUtils.formatWithPattern(highMmol, "#0.00");
		                } else {
		                    lowStr = NumberUtils.formatWithPattern(lowValue, "#0.0");
		                    highStr = NumberUtils.formatWithPattern(highValue, "#0.0");
		                }
		                uaLowWheel.setText(lowStr);
		                uaHighWheel.setText(highStr);
		                lowKey = "UA_LOW";
		                highKey = "UA_HIGH";
		                break;
		            }
		            // Unmatched ids leave both keys empty, so the stores below write under the
		            // empty key. No other method reads that key.
		            default:
		                lowKey = "";
		                highKey = "";
		                break;
		        }
		        // There are three store paths: HB copies the wheel text, cholesterol truncates to
		        // int (199.9 becomes "199"), and ketone and uric acid use String.valueOf(double),
		        // for example "0.6".
		        if (storeFromHbText) {
		            values.put(lowKey, hbLowWheel.getText().toString().replace(",", "."));
		            values.put(highKey, hbHighWheel.getText().toString().replace(",", "."));
		        } else if (!storeAsInteger) {
		            values.put(lowKey, String.valueOf(lowValue));
		            values.put(highKey, String.valueOf(highValue));
		        } else {
		            values.put(lowKey, String.valueOf((int) lowValue));
		            values.put(highKey, String.valueOf((int) highValue));
		        }
		    }
		}

		@Override
		public void onIndexesPicked(GlucoseWheelButton wheel,
                               Integer lowValue,
                               Integer highValue,
                               double lowMmol,
                               double highMmol,
                               boolean forceIntegerOutput) {
		    // An all-zero index result is ignored, like in onValuesPicked.
		    if (wheel != null && lowValue.intValue() == 0 && highValue.intValue() == 0 && lowMmol == 0.0 && highMmol == 0.0) {
		        return;
		    }
		    // Unlike onValuesPicked, every number must be non-negative here; otherwise nothing is
		    // shown or stored.
		    if (wheel != null && lowValue.intValue() >= 0 && highValue.intValue() >= 0 && lowMmol >= 0.0 && highMmol >= 0.0) {
				// These glucose-style strings are used only by the HCT, AC, GEN and PC cases. They
				// become one-decimal mmol values when the glucose radio is on mmol/L and
				// forceIntegerOutput is false, so the HCT text follows that radio too.
				String lowStr = NumberUtils.formatWithPattern(lowValue.intValue(), "###");
				String highStr = NumberUtils.formatWithPattern(highValue.intValue(), "###");
				if (!forceIntegerOutput && glucoseUnitGroup.getCheckedRadioButtonId() == R.id.rb_mmol) {
					lowStr = NumberUtils.formatWithPattern(lowMmol, "#0.0");
					highStr = NumberUtils.formatWithPattern(highMmol, "#0.0");
				}

				// classHighKey is set in every branch, including default. classLowKey starts
				// empty, so an unmatched id writes under the empty key.
				String classLowKey = "";
				String classHighKey;
				switch (wheel.getId()) {
					case R.id.et_chol_high:
					case R.id.et_chol_low: {
						String cholLowStr;
						String cholHighStr;
						// Cholesterol shows lowMmol with one decimal in mmol/L, and otherwise the
						// integer index.
						if (cholesterolUnitGroup.getCheckedRadioButtonId() == R.id.rb_chol_mmol) {
							cholLowStr = NumberUtils.formatWithPattern(lowMmol, "#0.0");
							cholHighStr = NumberUtils.formatWithPattern(highMmol, "#0.0");
						} else {
							cholLowStr = NumberUtils.formatWithPattern(lowValue.intValue(), "###");
							cholHighStr = NumberUtils.formatWithPattern(highValue.intValue(), "###");
						}
						cholLowWheel.setText(cholLowStr);
						cholHighWheel.setText(cholHighStr);
						classLowKey = "CHOL_LOW";
						classHighKey = "CHOL_HIGH";
						break;
					}
					case R.id.et_hb_high:
					case R.id.et_hb_low: {
						String hbLowStr;
						String hbHighStr;
						// This test checks the mmol button, where onValuesPicked checks the g/dL
						// button; both show mmol values with one decimal and g/dL values as whole
						// numbers.
						if (hemoglobinUnitGroup.getCheckedRadioButtonId() == R.id.rb_hb_mmol) {
							hbLowStr = NumberUtils.formatWithPattern(lowMmol, "#0.0");
							hbHighStr = NumberUtils.formatWithPattern(highMmol, "#0.0");
						} else {
							hbLowStr = NumberUtils.formatWithPattern(lowValue.intValue(), "###");
							hbHighStr = NumberUtils.formatWithPattern(highValue.intValue(), "###");
						}
						hbLowWheel.setText(hbLowStr);
						hbHighWheel.setText(hbHighStr);
						// As in onValuesPicked, the shown HB strings become the calibration
						// originals in preferences at once.
						PreferencesUtils.savePreference(getActivity(), "HB_HIGH_TAREGT_CAL_ORIGNAL", Float.valueOf(hbHighStr.replace(",", ".")));
						PreferencesUtils.savePreference(getActivity(), "HB_LOW_TAREGT_CAL_ORIGNAL", Float.valueOf(hbLowStr.replace(",", ".")));
						classLowKey = "HB_LOW";
						classHighKey = "HB_HIGH";
						break;
					}
					case R.id.et_hct_high:
					case R.id.et_hct_low:
						hctLowWheel.setText(lowStr);
						hctHighWheel.setText(highStr);
						classLowKey = "HCT_LOW";
						classHighKey = "HCT_HIGH";
						break;
					case R.id.et_kt_high:
					case R.id.et_kt_low: {
						String ktLowStr;
						String ktHighStr;
						if (ketoneUnitGroup.getCheckedRadioButtonId() == R.id.rb_kt_mmol) {
							ktLowStr = NumberUtils.formatWithPattern(lowMmol, "#0.0");
							ktHighStr = NumberUtils.formatWithPattern(highMmol, "#0.0");
						} else {
							// In mg/dL the integer index is still formatted with one decimal, so 5
							// shows "5.0".
							ktLowStr = NumberUtils.formatWithPattern(lowValue.intValue(), "#0.0");
							ktHighStr = NumberUtils.formatWithPattern(highValue.intValue(), "#0.0");
						}
						ktLowWheel.setText(ktLowStr);
						ktHighWheel.setText(ktHighStr);
						classLowKey = "KT_LOW";
						classHighKey = "KT_HIGH";
						break;
					}
					case R.id.et_ua_high:
					case R.id.et_ua_low: {
						String uaLowStr;
						String uaHighStr;
						// Only mmol/L is told apart here. For both µmol/L and mg/dL, the integer
						// index is shown with one decimal.
						if (uricAcidUnitGroup.getCheckedRadioButtonId() == R.id.rb_ua_mmol) {
							uaLowStr = NumberUtils.formatWithPattern(lowMmol, "#0.00");
							uaHighStr = NumberUtils.formatWithPattern(highMmol, "#0.00");
						} else {
							uaLowStr = NumberUtils.formatWithPattern(lowValue.intValue(), "#0.0");
							uaHighStr = NumberUtils.formatWithPattern(highValue.intValue(), "#0.0");
						}
						uaLowWheel.setText(uaLowStr);
						uaHighWheel.setText(uaHighStr);
						classLowKey = "UA_LOW";
						classHighKey = "UA_HIGH";
						break;
					}
					case R.id.wb_ac_high:
					case R.id.wb_ac_low:
						acLowWheel.setText(lowStr);
						acHighWheel.setText(highStr);
						classLowKey = "AC_TARGET_LOW";
						classHighKey = "AC_TARGET_HIGH";
						break;
					case R.id.wb_gen_high:
					case R.id.wb_gen_low:
						genLowWheel.setText(lowStr);
						genHighWheel.setText(highStr);
						classLowKey = "GEN_TARGET_LOW";
						classHighKey = "GEN_TARGET_HIGH";
						break;
					case R.id.wb_pc_high:
					case R.id.wb_pc_low:
						pcLowWheel.setText(lowStr);
						pcHighWheel.setText(highStr);
						classLowKey = "PC_TARGET_LOW";
						classHighKey = "PC_TARGET_HIGH";
						break;
					default:
						classHighKey = "";
						break;
				}

				// Both keys get the Integer as a string, for example 100 becomes "100", whatever
				// unit is shown. For AC/PC/GEN, CHOL and HCT this is the form that saveValues and
				// glucoseUnitListener parse with Integer.valueOf. Float.valueOf accepts it too.
				values.put(classLowKey, String.valueOf(lowValue));
				values.put(classHighKey, String.valueOf(highValue));
			}
		}


        @Override
        public void onPickerShown(GlucoseWheelButton wheel) {
            onUserAction();
            // All bounds start at zero, so a wheel id matched by no case ends in setValues with a
            // zero range and step.
            double minVal = 0.0;
            double maxVal = 0.0;
            double rangeMin = 0.0;
            double rangeMax = 0.0;
            double step = 0.0;
            boolean glucoseMode = false;
            boolean rangeMode = false;
            boolean decimal = false;
            boolean splitMode = false;
            boolean rawMode = false;
            switch (wheel.getId()) {
                case R.id.et_chol_high:
                case R.id.et_chol_low:
                    // The picker opens on the numbers currently shown on the pair's wheels, read
                    // back from their text with locale-aware parsing.
                    minVal = NumberUtils.parseLocalDouble(cholLowWheel.getText().toString());
                    maxVal = NumberUtils.parseLocalDouble(cholHighWheel.getText().toString());
                    // rangeMin and rangeMax are read only by the final setValues call, that is for
                    // HCT and unmatched ids. The cholesterol, uric acid, ketone and HB branches
                    // below pass DefaultThresholds bounds directly.
                    rangeMin = DefaultThresholds.cholRangeMin.intValue();
                    rangeMax = DefaultThresholds.cholRangeMax.intValue();
                    // The step follows the checked cholesterol unit.
                    step = (cholesterolUnitGroup.getCheckedRadioButtonId() == R.id.rb_chol_mmol
                        ? DefaultThresholds.cholStepMmol
                        : DefaultThresholds.cholStepMgdl).floatValue();
                    rangeMode = true;
                    break;
                case R.id.et_hb_high:
                case R.id.et_hb_low:
                    Log.e("0911","min hb 0="+ hbLowWheel.getText().toString());
                    Log.e("0911","max hb 0="+ hbHighWheel.getText().toString());
                    minVal = NumberUtils.parseLocalDouble(hbLowWheel.getText().toString());
                    maxVal = NumberUtils.parseLocalDouble(hbHighWheel.getText().toString());
                    Log.e("0911","min hb="+minVal);
                    Log.e("0911","max hb="+maxVal);
                    rangeMin = DefaultThresholds.hbRangeMin.floatValue();
                    rangeMax = DefaultThresholds.hbRangeMax.floatValue();
                    step = (hemoglobinUnitGroup.getCheckedRadioButtonId() == R.id.rb_hb_gdl
                        ? DefaultThresholds.hbStepGdl
                        : DefaultThresholds.hbStepMmol).floatValue();
                    // decimal routes HB to setHbValues, which gets both the g/dL and mmol/L bounds
                    // and a flag telling whether mmol/L is checked.
                    decimal = true;
                    break;
                case R.id.et_hct_high:
                case R.id.et_hct_low:
                    minVal = NumberUtils.parseLocalDouble(hctLowWheel.getText().toString());
                    maxVal = NumberUtils.parseLocalDouble(hctHighWheel.getText().toString());
                    rangeMin = DefaultThresholds.hctRangeMin.intValue();
                    rangeMax = DefaultThresholds.hctRangeMax.intValue();
                    // HCT sets no mode flag, so it reaches the plain setValues call with these
                    // integer bounds.
                    step = DefaultThresholds.hctStep.floatValue();
                    break;
                case R.id.et_kt_high:
                case R.id.et_kt_low:
                    minVal = NumberUtils.parseLocalDouble(ktLowWheel.getText().toString());
                    maxVal = NumberUtils.parseLocalDouble(ktHighWheel.getText().toString());
                    rangeMin = DefaultThresholds.ktRangeMin.floatValue();
                    rangeMax = DefaultThresholds.ktRangeMax.floatValue();
                    step = DefaultThresholds.ktStep.floatValue();
                    // splitMode routes ketone to setSplitValues with mg/dL and mmol/L bounds and
                    // the mmol flag.
                    splitMode = true;
                    break;
                case R.id.et_ua_high:
                case R.id.et_ua_low:
                    minVal = NumberUtils.parseLocalDouble(uaLowWheel.getText().toString());
                    maxVal = NumberUtils.parseLocalDouble(uaHighWheel.getText().toString());
                    rangeMin = DefaultThresholds.uaRangeMin.floatValue();
                    rangeMax = DefaultThresholds.uaRangeMax.floatValue();
                    step = DefaultThresholds.uaStepMgdl.floatValue();
                    // The mg/dL step is the default; µmol/L and mmol/L replace it.
                    if (uricAcidUnitGroup.getCheckedRadioButtonId() == R.id.rb_ua_µmol) {
                        // µmol/L uses whole-number steps.
                        step = 1.0;
                    } else if (uricAcidUnitGroup.getCheckedRadioButtonId() == R.id.rb_ua_mmol) {
                        step = DefaultThresholds.uaStepMmol.floatValue();
                    }
                    // rawMode routes uric acid to setConfig, the only call that receives bounds
                    // for all three units and two unit flags.
                    rawMode = true;
                    break;
                case R.id.wb_ac_high:
                case R.id.wb_ac_low:
                    minVal = NumberUtils.parseLocalDouble(acLowWheel.getText().toString());
                    maxVal = NumberUtils.parseLocalDouble(acHighWheel.getText().toString());
                    // Glucose wheels only pass their current range and whether mmol/L is checked;
                    // no bounds or step are set here.
                    glucoseMode = true;
                    break;
                case R.id.wb_gen_high:
                case R.id.wb_gen_low:
                    minVal = NumberUtils.parseLocalDouble(genLowWheel.getText().toString());
                    maxVal = NumberUtils.parseLocalDouble(genHighWheel.getText().toString());
                    glucoseMode = true;
                    break;
                case R.id.wb_pc_high:
                case R.id.wb_pc_low:
                    minVal = NumberUtils.parseLocalDouble(pcLowWheel.getText().toString());
                    maxVal = NumberUtils.parseLocalDouble(pcHighWheel.getText().toString());
                    glucoseMode = true;
                    break;
                default:
                    break;
            }
            // If either parsed number is negative, the wheel keeps its earlier range setup, but
            // its labels are still set below.
            if (minVal >= 0.0 && maxVal >= 0.0) {
                // Each case sets at most one flag, so this chain maps chol to setRangeValues, UA
                // to setConfig, KT to setSplitValues, HB to setHbValues and the rest to setValues.
                if (glucoseMode) {
                    wheel.setDefaultRange(minVal, maxVal,
                            glucoseUnitGroup.getCheckedRadioButtonId() == R.id.rb_mmol);
                } else if (rangeMode) {
                    wheel.setRangeValues(minVal, maxVal,
                            DefaultThresholds.cholRangeMin.intValue(),
                            DefaultThresholds.cholRangeMax.intValue(),
                            DefaultThresholds.cholRangeMinMmol.floatValue(),
                            DefaultThresholds.cholRangeMaxMmol.floatValue(),
                            step, false, rangeMode, rawMode, splitMode,
                            cholesterolUnitGroup.getCheckedRadioButtonId() == R.id.rb_chol_mmol);
                } else if (rawMode) {
                    wheel.setConfig(minVal, maxVal,
                            DefaultThresholds.uaRangeMin.floatValue(),
                            DefaultThresholds.uaRangeMax.floatValue(),
                            DefaultThresholds.uaRangeMinMmol.floatValue(),
                            DefaultThresholds.uaRangeMaxMmol.floatValue(),
                            DefaultThresholds.uaRangeMinUmol.floatValue(),
                            DefaultThresholds.uaRangeMaxUmol.floatValue(),
                            step, false, rangeMode, rawMode, splitMode,
                            uricAcidUnitGroup.getCheckedRadioButtonId() == R.id.rb_ua_mmol,
                            uricAcidUnitGroup.getCheckedRadioButtonId() == R.id.rb_ua_µmol);
                } else if (splitMode) {
                    wheel.setSplitValues(minVal, maxVal,
                            DefaultThresholds.ktRangeMin.floatValue(),
                            DefaultThresholds.ktRangeMax.floatValue(),
                            DefaultThresholds.ktRangeMinMmol.floatValue(),
                            DefaultThresholds.ktRangeMaxMmol.floatValue(),
                            step, false, rangeMode, rawMode, splitMode,
                            ketoneUnitGroup.getCheckedRadioButtonId() == R.id.rb_kt_mmol);
                } else if (decimal) {
                    wheel.setHbValues(minVal, maxVal,
                            DefaultThresholds.hbRangeMin.floatValue(),
                            DefaultThresholds.hbRangeMax.floatValue(),
                            DefaultThresholds.hbRangeMinMmol.floatValue(),
                            DefaultThresholds.hbRangeMaxMmol.floatValue(),
                            step, false,
                            hemoglobinUnitGroup.getCheckedRadioButtonId() == R.id.rb_hb_mmol);
                } else {
                    wheel.setValues(minVal, maxVal, rangeMin, rangeMax, step, false);
                }
            }

            // Labels come from string resources through getContext(), so the fragment must still
            // be attached when a picker opens.
            wheel.setLabels(
                getContext().getResources().getString(R.string.min),
                getContext().getResources().getString(R.string.less_than)
            );
        }
    };

    /**
     * Glucose unit change: updates the unit labels and re-formats the AC/PC/GEN
     * wheels from the stored values in the new unit.
     */
    private RadioGroup.OnCheckedChangeListener glucoseUnitListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            onUserAction();
            // mg/dL is the default, so a checkedId matching neither button, such as -1, formats in
            // mg/dL and leaves GLUCOSE_UNIT unchanged.
            BloodGlucoseUnit parseUnit = BloodGlucoseUnit.mgdL;
            switch (checkedId) {
                case R.id.rb_mgdl:
                    acUnitText.setText(R.string.mg_dl);
                    pcUnitText.setText(R.string.mg_dl);
	                genUnitText.setText(R.string.mg_dl);
                    values.put("GLUCOSE_UNIT", "0");
                    break;
                case R.id.rb_mmol:
                    acUnitText.setText(R.string.mmol_l);
                    pcUnitText.setText(R.string.mmol_l);
	                genUnitText.setText(R.string.mmol_l);
                    values.put("GLUCOSE_UNIT", "1");
                    parseUnit = BloodGlucoseUnit.mmolL;
                    break;
            }

            // The stored targets stay in one integer form; only the text is rebuilt in the chosen
            // unit. Integer.valueOf needs these keys already filled by loadTargets, and a missing
            // key throws NumberFormatException.
            acLowWheel.setText(GlucoseUtils.formatGlucoseInt(Integer.valueOf(values.get("AC_TARGET_LOW")).intValue(), parseUnit, getResources()));
            acHighWheel.setText(GlucoseUtils.formatGlucoseInt(Integer.valueOf(values.get("AC_TARGET_HIGH")).intValue(), parseUnit, getResources()));
            pcLowWheel.setText(GlucoseUtils.formatGlucoseInt(Integer.valueOf(values.get("PC_TARGET_LOW")).intValue(), parseUnit, getResources()));
            pcHighWheel.setText(GlucoseUtils.formatGlucoseInt(Integer.valueOf(values.get("PC_TARGET_HIGH")).intValue(), parseUnit, getResources()));
            genLowWheel.setText(GlucoseUtils.formatGlucoseInt(Integer.valueOf(values.get("GEN_TARGET_LOW")).intValue(), parseUnit, getResources()));
            genHighWheel.setText(GlucoseUtils.formatGlucoseInt(Integer.valueOf(values.get("GEN_TARGET_HIGH")).intValue(), parseUnit, getResources()));
        }
    };

    /**
     * Cholesterol unit change: updates the unit label and re-formats the
     * cholesterol wheels from the stored values.
     */
    private RadioGroup.OnCheckedChangeListener cholUnitListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            onUserAction();
            // Any other checkedId keeps mg/dL formatting and leaves CHOL_UNIT unchanged.
            BloodGlucoseUnit cholUnit = BloodGlucoseUnit.mgdL;
            switch (checkedId) {
                case R.id.rb_chol_mgdl:
                    cholUnitText.setText(R.string.mg_dl);
                    values.put("CHOL_UNIT", "0");
                    break;
                case R.id.rb_chol_mmol:
                    cholUnitText.setText(R.string.mmol_l);
                    values.put("CHOL_UNIT", "1");
                    cholUnit = BloodGlucoseUnit.mmolL;
                    break;
            }
            // CHOL_HIGH/CHOL_LOW keep their stored number; formatCholesterol renders it in the
            // chosen unit. Double.valueOf throws if the key is missing.
            cholHighWheel.setText(GlucoseUtils.formatCholesterol(
                Double.valueOf(values.get("CHOL_HIGH")).doubleValue(), cholUnit, getResources()));
            cholLowWheel.setText(GlucoseUtils.formatCholesterol(
                Double.valueOf(values.get("CHOL_LOW")).doubleValue(), cholUnit, getResources()));
        }
    };

    /**
     * Hemoglobin unit change: converts the calibration originals and the
     * displayed values between g/dL and mmol/L.
     */
    private RadioGroup.OnCheckedChangeListener hbUnitListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            onUserAction();
            HbUnit gdL = HbUnit.gdL;
            // The previous unit must be read before the switch below writes the new one into
            // values.
            String previousUnit = values.get("HB_UNIT");
            String currentUnit = "1";
            HbUnit targetUnit;
            switch (checkedId) {
                case R.id.rb_hb_gdl:
                    hbUnitText.setText(R.string.g_dl);
                    values.put("HB_UNIT", "0");
                    targetUnit = gdL;
                    currentUnit = "0";
                    break;
                case R.id.rb_hb_mmol:
                    hbUnitText.setText(R.string.mmol_l);
                    values.put("HB_UNIT", "1");
                    targetUnit = HbUnit.mmolL;
                    break;
                // For any other id, such as -1, currentUnit is empty and targetUnit is g/dL.
                default:
                    currentUnit = "";
                    targetUnit = gdL;
                    break;
            }

            // Conversion runs only when the code really changes. When applyUnitSettings stores
            // HB_UNIT before check(), the codes match and the else branch only reformats.
            if (!previousUnit.equals(currentUnit)) {
				// The calibration originals come from preferences, with the alias defaults when
				// unset. The casts require them to be stored as Float.
				float hbLowOrg = (Float) PreferencesUtils.getPreference(getActivity(), "HB_LOW_TAREGT_CAL_ORIGNAL", DefaultThresholds.hbLowAlias);
				float hbHighOrg = (Float) PreferencesUtils.getPreference(getActivity(), "HB_HIGH_TAREGT_CAL_ORIGNAL", DefaultThresholds.hbHighAlias);

                HbUnit from1 = previousUnit.equals("0") ? gdL : HbUnit.mmolL;
                HbUnit to1 = currentUnit.equals("0") ? gdL : HbUnit.mmolL;
				// Both originals are converted from the old unit to the new one and saved back, so
				// the stored originals always follow the current HB unit.
				double convertedHighOrg1 = GlucoseUtils.convertHbUnit(from1, to1, hbHighOrg);

                HbUnit from2 = previousUnit.equals("0") ? gdL : HbUnit.mmolL;
                HbUnit to2 = currentUnit.equals("0") ? gdL : HbUnit.mmolL;
				double convertedLowOrg1 = GlucoseUtils.convertHbUnit(from2, to2, hbLowOrg);

				PreferencesUtils.savePreference(getActivity(), "HB_HIGH_TAREGT_CAL_ORIGNAL", (float) convertedHighOrg1);
				PreferencesUtils.savePreference(getActivity(), "HB_LOW_TAREGT_CAL_ORIGNAL", (float) convertedLowOrg1);

                // The wheel text is converted from the originals read before saving, for example a
                // g/dL original turned into mmol/L text.
                hbHighWheel.setText(GlucoseUtils.convertHb((double) hbHighOrg, previousUnit.equals("0") ? gdL : HbUnit.mmolL, targetUnit, getResources()));
                hbLowWheel.setText(GlucoseUtils.convertHb((double) hbLowOrg, !previousUnit.equals("0") ? HbUnit.mmolL : gdL, targetUnit, getResources()));

				// values take the converted text with commas turned into dots, keeping HB keys as
				// the displayed numbers.
				values.put("HB_HIGH", hbHighWheel.getText().toString().replace(",", "."));
                values.put("HB_LOW", hbLowWheel.getText().toString().replace(",", "."));
            } else {
                // Same unit: the stored strings are parsed and shown again with locale formatting,
                // for example "13.5" may show as "13,5".
                String highStr = NumberUtils.formatNumberForLocale(getActivity(), Float.valueOf(values.get("HB_HIGH")).floatValue());
                String lowStr = NumberUtils.formatNumberForLocale(getActivity(), Float.valueOf(values.get("HB_LOW")).floatValue());
                hbHighWheel.setText(highStr);
                hbLowWheel.setText(lowStr);

                values.put("HB_LOW", values.get("HB_LOW"));
                values.put("HB_HIGH", values.get("HB_HIGH"));
            }
            // This final write replaces the code put in the switch; for an unmatched id it stores
            // the empty string.
            values.put("HB_UNIT", currentUnit);
        }
    };

    /**
     * Uric acid unit change: switches the label between mg/dL, mmol/L and
     * µmol/L and re-formats the stored values.
     */
    private RadioGroup.OnCheckedChangeListener uaUnitListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            onUserAction();
            // The UA_UNIT codes are "0" for mg/dL, "1" for µmol/L and "2" for mmol/L, and
            // applyUnitSettings reads them with the same mapping. Any other id keeps the mg/dL
            // display.
            LabUnit targetUnit = LabUnit.mgdL;
            switch (checkedId) {
                case R.id.rb_ua_mgdl:
                    uaUnitText.setText(R.string.mg_dl);
                    values.put("UA_UNIT", "0");
                    break;
                case R.id.rb_ua_mmol:
                    uaUnitText.setText(R.string.mmol_l);
                    values.put("UA_UNIT", "2");
                    targetUnit = LabUnit.mmolL;
                    break;
                case R.id.rb_ua_µmol:
                    uaUnitText.setText(R.string.µmol_l);
                    values.put("UA_UNIT", "1");
                    targetUnit = LabUnit.µmolL;
                    break;
            }
            // UA_HIGH/UA_LOW are not converted; formatUaPlain renders the stored number in the
            // chosen unit.
            uaHighWheel.setText(GlucoseUtils.formatUaPlain(
                Double.valueOf(values.get("UA_HIGH")).doubleValue(), targetUnit, getResources()));
            uaLowWheel.setText(GlucoseUtils.formatUaPlain(
                Double.valueOf(values.get("UA_LOW")).doubleValue(), targetUnit, getResources()));
        }
    };

    /**
     * Ketone unit change: switches the label between mg/dL and mmol/L and
     * re-formats the stored values.
     */
    private RadioGroup.OnCheckedChangeListener ketoneUnitListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            onUserAction();
            // The default is mmol/L, so the -1 delivered when applyUnitSettings calls clearCheck()
            // reformats in mmol/L and leaves KETONE_UNIT unchanged.
            KetoneUnit ketoneUnit = KetoneUnit.mmolL;
            switch (checkedId) {
                case R.id.rb_kt_mgdl:
                    ktUnitText.setText(R.string.mg_dl);
                    values.put("KETONE_UNIT", "0");
	                ketoneUnit = KetoneUnit.mgdL;
                    break;
                case R.id.rb_kt_mmol:
                    ktUnitText.setText(R.string.mmol_l);
                    values.put("KETONE_UNIT", "1");
	                ketoneUnit = KetoneUnit.mmolL;
                    break;
            }

	        Double.valueOf(values.get("KT_HIGH"));

	        GlucoseUtils.formatKetoneValue(Double.valueOf(values.get("KT_HIGH")), ketoneUnit, getResources());
	        // KT_HIGH/KT_LOW stay as stored; formatKetoneValue renders them in the chosen unit.
	        // Both keys must be filled before this listener runs.
	        ktHighWheel.setText(GlucoseUtils.formatKetoneValue(
		        Double.valueOf(values.get("KT_HIGH")).doubleValue(), ketoneUnit, getResources()));
	        ktLowWheel.setText(GlucoseUtils.formatKetoneValue(
		        Double.valueOf(values.get("KT_LOW")).doubleValue(), ketoneUnit, getResources()));
        }
    };

	/**
	 * Switches the TG section's displayed unit, converts the stored values
	 * between mg/dL and mmol/L and highlights the checked button.
	 */
	private RadioGroup.OnCheckedChangeListener tgUnitListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Only the TG group is handled, but the button recolouring at the end runs for any
			// group using this listener.
			if (group.getId() == R.id.rg_tg) {
				// The label is first set from the stored unit, and is replaced below only if the
				// unit changes.
				tgUnitText.setText(values.get("TG_UNIT").equals("0")
					? getActivity().getString(R.string.mg_dl) : getActivity().getString(R.string.mmol_l));

				// Conversion runs only when the checked button differs from the stored TG_UNIT.
				// applyUnitSettings stores TG_UNIT before check(), so loading never converts.
				if (!(values.get("TG_UNIT").equals("0")
						&& checkedId == R.id.rb_tg_mgdl)
					&& !(values.get("TG_UNIT").equals("1")
						&& checkedId == R.id.rb_tg_mmol)) {
					GlucoseUnit targetUnit = GlucoseUnit.mgdL;

					switch (checkedId) {
						case R.id.rb_tg_mgdl:
							values.put("TG_UNIT", "0");
							targetUnit = GlucoseUnit.mgdL;
							tgUnitText.setText(getActivity().getString(R.string.mg_dl));
							break;
						case R.id.rb_tg_mmol:
							values.put("TG_UNIT", "1");
						targetUnit = GlucoseUnit.mmolL;
						tgUnitText.setText(getActivity().getString(R.string.mmol_l));
						break;
				}

				float updateRight;
				double updateTgLow;
				if (targetUnit == GlucoseUnit.mgdL) {
					// Going to mg/dL applies GlucoseUtils.mmolToUmol to the stored numbers; going
					// to mmol/L applies umolToMmol.
					updateRight = (float) GlucoseUtils.mmolToUmol(Float.valueOf(values.get("TG_HIGH")).floatValue());
					updateTgLow = GlucoseUtils.mmolToUmol(Float.valueOf(values.get("TG_LOW")).floatValue());
				} else {
					updateRight = (float) GlucoseUtils.umolToMmol(Float.valueOf(values.get("TG_HIGH")).floatValue());
					updateTgLow = GlucoseUtils.umolToMmol(Float.valueOf(values.get("TG_LOW")).floatValue());
				}
				// The fields show the floored, formatted value, while values keep the
				// unconverted-precision float.
				float tgLowOut = (float) updateTgLow;
				String highDisplay = GlucoseUtils.formatTgPlain(
					GlucoseUtils.floorTgValue(targetUnit, updateRight), targetUnit, getResources());
				String lowDisplay = GlucoseUtils.formatTgPlain(
					GlucoseUtils.floorTgValue(targetUnit, tgLowOut), targetUnit, getResources());
				// If setting text triggers textWatcher, it writes the parsed display text first;
				// the puts below run afterwards and so leave the unrounded converted numbers in
				// values.
				tgHighEdit.setText(highDisplay);
				tgLowEdit.setText(lowDisplay);
				values.put("TG_HIGH", String.valueOf(updateRight));
				values.put("TG_LOW", String.valueOf(tgLowOut));
			}
		}

		// The checked button turns white and the others grey. The cast requires every child of the
		// group to be a RadioButton.
		for (int i = 0; i < group.getChildCount(); i++) {
				RadioButton btn = (RadioButton) group.getChildAt(i);
				btn.setTextColor(btn.getId() == checkedId ? Color.WHITE : Color.GRAY);
			}
		}
	};

	/**
	 * Shows the Save-and-Leave confirmation dialog. Navigation continues in
	 * {@link #handleNavigation} once the user picks Yes or No.
	 */
	private void showConfirmDialog(final NavTarget target, String message, final Object extra) {
		// The dialog is kept in a field so onPause can dismiss it, and so this handler can dismiss
		// it before acting.
		dialog = UiUtils.showSaveAndLeaveDialog(getActivity(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				int id = v.getId();
				// Cancel only dismisses the dialog and clears ignoreBack. Yes saves, No discards,
				// and both take a new snapshot before navigating. Any other id returns early with
				// ignoreBack still true.
				if (id != R.id.btn_cancel) {
					if (id == R.id.btn_yes) {
						saveValues();
						snapshotValues();
						handleNavigation(target, R.string.yes, extra);
					} else if (id == R.id.btn_no) {
						// No snapshots the unsaved values, so a later hasUnsavedChanges check sees
						// no difference even though nothing was written.
						snapshotValues();
						handleNavigation(target, R.string.no, extra);
					} else {
						return;
					}
				}
				ignoreBack = false;
			}
		});
		// ignoreBack is set after the dialog is created and stays true until a dialog button
		// clears it.
		this.ignoreBack = true;
	}

	/** Completes the pending navigation after the save-confirmation decision. */
	private void handleNavigation(NavTarget target, int decision, Object extra) {
		// Back pops the parent's child back stack, so a parent fragment is required. Tab switches
		// tabs in the host activity.
		switch (target) {
			case Back:
				getParentFragment().getChildFragmentManager().popBackStack();
				break;
			case Tab:
				// The cast requires the host activity to be MainActivity.
				MainActivity ga = (MainActivity) getActivity();
				TabHost tab = ga.getTabHost();
				if (tab != null) {
					// A cancel decision returns to the settings tab. Any other decision pops this
					// screen and opens the tab whose tag is extra.toString(), so extra must be
					// non-null for Tab.
					if (decision == R.string.cancel) {
						tab.setCurrentTabByTag("TAB_SETTING");
					} else {
						// ignoreBack stays true while the pop and the tab switch happen, then is
						// cleared.
						ignoreBack = true;
						getParentFragment().getChildFragmentManager().popBackStack();
						tab.setCurrentTabByTag(extra.toString());
						ignoreBack = false;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Copies 25 keys into a fresh map, so later edits to values never reach the snapshot. KT_HIGH2
	 * and KT_LOW2 are not copied, so they never count as changes. A null values map clears the
	 * snapshot.
	 */
	private void snapshotValues() {
		if (values != null) {
			savedValues = new HashMap<>();
			savedValues.put("GLUCOSE_UNIT", values.get("GLUCOSE_UNIT"));
			savedValues.put("CHOL_UNIT", values.get("CHOL_UNIT"));
			savedValues.put("UA_UNIT", values.get("UA_UNIT"));
			savedValues.put("KETONE_UNIT", values.get("KETONE_UNIT"));
			savedValues.put("TG_UNIT", values.get("TG_UNIT"));
			savedValues.put("HB_UNIT", values.get("HB_UNIT"));
			savedValues.put("AC_TARGET_LOW", values.get("AC_TARGET_LOW"));
			savedValues.put("AC_TARGET_HIGH", values.get("AC_TARGET_HIGH"));
			savedValues.put("PC_TARGET_LOW", values.get("PC_TARGET_LOW"));
			savedValues.put("PC_TARGET_HIGH", values.get("PC_TARGET_HIGH"));
			savedValues.put("GEN_TARGET_LOW", values.get("GEN_TARGET_LOW"));
			savedValues.put("GEN_TARGET_HIGH", values.get("GEN_TARGET_HIGH"));

			savedValues.put("KT_LOW", values.get("KT_LOW"));
			savedValues.put("KT_HIGH", values.get("KT_HIGH"));
			savedValues.put("HB_LOW", values.get("HB_LOW"));
			savedValues.put("HB_HIGH", values.get("HB_HIGH"));
			savedValues.put("HCT_LOW", values.get("HCT_LOW"));
			savedValues.put("HCT_HIGH", values.get("HCT_HIGH"));
			savedValues.put("CHOL_HIGH", values.get("CHOL_HIGH"));
			savedValues.put("CHOL_LOW", values.get("CHOL_LOW"));
			savedValues.put("UA_HIGH", values.get("UA_HIGH"));
			savedValues.put("UA_LOW", values.get("UA_LOW"));
			savedValues.put("TG_LOW", values.get("TG_LOW"));
			savedValues.put("TG_HIGH", values.get("TG_HIGH"));
			savedValues.put("LACTATE_HIGH", values.get("LACTATE_HIGH"));
		} else {
			savedValues = null;
		}
	}

	/** Called on every user interaction; currently does nothing. */
	private void onUserAction() {
	}

	/**
	 * The casts must match the view types in the health_target layout; a mismatch throws
	 * ClassCastException when the screen is created.
	 */
	private void bindViews(View view) {
		this.rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
		this.tgTitleLayout = (RelativeLayout) view.findViewById(R.id.ll_tg_title);
		this.lactateTitleLayout = (RelativeLayout) view.findViewById(R.id.ll_lac_title);
		this.tgLayout = (LinearLayout) view.findViewById(R.id.ll_tg);
		this.lactateLayout = (LinearLayout) view.findViewById(R.id.ll_lac);
		this.backButton = (ImageButton) view.findViewById(R.id.btn_back);
		this.titleText = (TextView) view.findViewById(R.id.tv_title);
		this.acLowWheel = (GlucoseWheelButton) view.findViewById(R.id.wb_ac_low);
		this.acHighWheel = (GlucoseWheelButton) view.findViewById(R.id.wb_ac_high);
		this.pcLowWheel = (GlucoseWheelButton) view.findViewById(R.id.wb_pc_low);
		this.pcHighWheel = (GlucoseWheelButton) view.findViewById(R.id.wb_pc_high);
		this.genLowWheel = (GlucoseWheelButton) view.findViewById(R.id.wb_gen_low);
		this.genHighWheel = (GlucoseWheelButton) view.findViewById(R.id.wb_gen_high);
		this.hctLowWheel = (GlucoseWheelButton) view.findViewById(R.id.et_hct_low);
		this.hctHighWheel = (GlucoseWheelButton) view.findViewById(R.id.et_hct_high);
		this.hbLowWheel = (GlucoseWheelButton) view.findViewById(R.id.et_hb_low);
		this.hbHighWheel = (GlucoseWheelButton) view.findViewById(R.id.et_hb_high);
		this.ktHighWheel = (GlucoseWheelButton) view.findViewById(R.id.et_kt_high);
		this.ktLowWheel = (GlucoseWheelButton) view.findViewById(R.id.et_kt_low);
		this.lactateHighEdit = (AEditText) view.findViewById(R.id.et_lat_high);
		this.cholHighWheel = (GlucoseWheelButton) view.findViewById(R.id.et_chol_high);
		this.cholLowWheel = (GlucoseWheelButton) view.findViewById(R.id.et_chol_low);
		this.uaHighWheel = (GlucoseWheelButton) view.findViewById(R.id.et_ua_high);
		this.uaLowWheel = (GlucoseWheelButton) view.findViewById(R.id.et_ua_low);
		this.glucoseUnitGroup = (RadioGroup) view.findViewById(R.id.rg_bg);
        this.acUnitText = (TextView) view.findViewById(R.id.tv_ac_unit);
        this.pcUnitText = (TextView) view.findViewById(R.id.tv_pc_unit);
        this.genUnitText = (TextView) view.findViewById(R.id.tv_gen_unit);
        this.cholesterolUnitGroup = (RadioGroup) view.findViewById(R.id.rg_chol);
        this.cholUnitText = (TextView) view.findViewById(R.id.tv_chol_unit);
        this.ketoneUnitGroup = (RadioGroup) view.findViewById(R.id.rg_kt);
        this.ktUnitText = (TextView) view.findViewById(R.id.tv_kt_unit);
		this.uricAcidUnitGroup = (RadioGroup) view.findViewById(R.id.rg_ua);
		this.uaUnitText = (TextView) view.findViewById(R.id.tv_ua_unit);
		this.triglycerideUnitGroup = (RadioGroup) view.findViewById(R.id.rg_tg);
		this.tgLowEdit = (AEditText) view.findViewById(R.id.et_tg_low);
		this.tgHighEdit = (AEditText) view.findViewById(R.id.et_tg_high);
		this.hemoglobinUnitGroup = (RadioGroup) view.findViewById(R.id.rg_hb);
        this.hbUnitText = (TextView) view.findViewById(R.id.tv_hb_unit);
		this.tgUnitText = (TextView) view.findViewById(R.id.tv_tg_unit);
    }

	/** Applies saved unit selections to controls and labels. */
	private void applyUnitSettings() {
		// Each preference is turned into a string before comparing, so both String and other
		// stored types work. Glucose "0" means mg/dL and anything else means mmol/L.
		String glucoseUnit = String.valueOf(PreferencesUtils.getPreference(getActivity(), "GLUCOSE_UNIT", "0"));
		if ("0".equals(glucoseUnit)) {
			glucoseUnitGroup.check(R.id.rb_mgdl);
			acUnitText.setText(R.string.mg_dl);
			pcUnitText.setText(R.string.mg_dl);
			genUnitText.setText(R.string.mg_dl);
			values.put("GLUCOSE_UNIT", "0");
		} else {
			glucoseUnitGroup.check(R.id.rb_mmol);
			acUnitText.setText(R.string.mmol_l);
			pcUnitText.setText(R.string.mmol_l);
			genUnitText.setText(R.string.mmol_l);
			values.put("GLUCOSE_UNIT", "1");
		}
		String cholUnit = String.valueOf(PreferencesUtils.getPreference(getActivity(), "CHOL_UNIT", "0"));
		if ("0".equals(cholUnit)) {
			cholesterolUnitGroup.check(R.id.rb_chol_mgdl);
			cholUnitText.setText(R.string.mg_dl);
			values.put("CHOL_UNIT", "0");
		} else {
			cholesterolUnitGroup.check(R.id.rb_chol_mmol);
			cholUnitText.setText(R.string.mmol_l);
			values.put("CHOL_UNIT", "1");
		}
		// Uric acid uses the codes "0" for mg/dL and "1" for µmol/L; any other code, including
		// "2", selects mmol/L.
		String uaUnit = String.valueOf(PreferencesUtils.getPreference(getActivity(), "UA_UNIT", "0"));
		if ("0".equals(uaUnit)) {
			uricAcidUnitGroup.check(R.id.rb_ua_mgdl);
			uaUnitText.setText(R.string.mg_dl);
			values.put("UA_UNIT", "0");
		} else if ("1".equals(uaUnit)) {
			uricAcidUnitGroup.check(R.id.rb_ua_µmol);
			uaUnitText.setText(R.string.µmol_l);
			values.put("UA_UNIT", "1");
		} else {
			uricAcidUnitGroup.check(R.id.rb_ua_mmol);
			uaUnitText.setText(R.string.mmol_l);
			values.put("UA_UNIT", "2");
		}
		// Ketone defaults to "1" (mmol/L), unlike the other units, which default to "0".
		String ketoneUnit = String.valueOf(PreferencesUtils.getPreference(getActivity(), "KETONE_UNIT", "1"));
		// clearCheck() followed by check() makes ketoneUnitListener run again, so the ketone
		// wheels are redrawn from values in the stored unit even when that button was already
		// checked.
		ketoneUnitGroup.clearCheck();
		if ("0".equals(ketoneUnit)) {
			ketoneUnitGroup.check(R.id.rb_kt_mgdl);
			ktUnitText.setText(R.string.mg_dl);
			values.put("KETONE_UNIT", "0");
		} else {
			ketoneUnitGroup.check(R.id.rb_kt_mmol);
			ktUnitText.setText(R.string.mmol_l);
			values.put("KETONE_UNIT", "1");
		}
		// TG_UNIT is stored before check(), so tgUnitListener sees a matching unit, skips
		// conversion and only recolours the buttons.
		if ("0".equals(String.valueOf(PreferencesUtils.getPreference(getActivity(), "TG_UNIT", "0")))) {
			values.put("TG_UNIT", "0");
			this.triglycerideUnitGroup.check(R.id.rb_tg_mgdl);
		} else {
			values.put("TG_UNIT", "1");
			this.triglycerideUnitGroup.check(R.id.rb_tg_mmol);
		}
		// HB_UNIT is also stored before check(), so hbUnitListener takes its same-unit branch and
		// does not convert the calibration originals.
		if ("0".equals(String.valueOf(PreferencesUtils.getPreference(getActivity(), "HB_UNIT", "0")))) {
			values.put("HB_UNIT", "0");
			hemoglobinUnitGroup.check(R.id.rb_hb_gdl);
			hbUnitText.setText(R.string.g_dl);
		} else {
			values.put("HB_UNIT", "1");
			hemoglobinUnitGroup.check(R.id.rb_hb_mmol);
			hbUnitText.setText(R.string.mmol_l);
		}
	}

	/** Restores every saved target (AC/PC/GEN + lab) into the controls. */
	private void loadTargets() {
		// The casts require these keys to be stored as Integer, with the defaults taken from
		// DefaultThresholds when unset. values get the plain integer string, for example "70",
		// while the glucose wheels show it as a whole number until a unit listener reformats it.
		int acLow = (Integer) PreferencesUtils.getPreference(getActivity(), "AC_TARGET_LOW", DefaultThresholds.acLowDefault);
	acLowWheel.setText(NumberUtils.formatWithPattern(acLow, "###"));
	values.put("AC_TARGET_LOW", String.valueOf(acLow));
	int acHigh = (Integer) PreferencesUtils.getPreference(getActivity(), "AC_TARGET_HIGH", DefaultThresholds.acHighDefault);
		acHighWheel.setText(NumberUtils.formatWithPattern(acHigh, "###"));
	values.put("AC_TARGET_HIGH", String.valueOf(acHigh));
	int pcLow = (Integer) PreferencesUtils.getPreference(getActivity(), "PC_TARGET_LOW", DefaultThresholds.pcLowDefault);
		pcLowWheel.setText(NumberUtils.formatWithPattern(pcLow, "###"));
	values.put("PC_TARGET_LOW", String.valueOf(pcLow));
	int pcHigh = (Integer) PreferencesUtils.getPreference(getActivity(), "PC_TARGET_HIGH", DefaultThresholds.pcHighDefault);
		pcHighWheel.setText(NumberUtils.formatWithPattern(pcHigh, "###"));
	values.put("PC_TARGET_HIGH", String.valueOf(pcHigh));
	int genLow = (Integer) PreferencesUtils.getPreference(getActivity(), "GEN_TARGET_LOW", DefaultThresholds.genLowDefault);
		genLowWheel.setText(NumberUtils.formatWithPattern(genLow, "###"));
	values.put("GEN_TARGET_LOW", String.valueOf(genLow));
	int genHigh = (Integer) PreferencesUtils.getPreference(getActivity(), "GEN_TARGET_HIGH", DefaultThresholds.genHighDefault);
		genHighWheel.setText(NumberUtils.formatWithPattern(genHigh, "###"));
	values.put("GEN_TARGET_HIGH", String.valueOf(genHigh));

        // Ketone, uric acid, TG, lactate and HB targets are stored as Float, and the casts fail if
        // the stored type differs.
        float ketoneHigh = (Float) PreferencesUtils.getPreference(getActivity(), "KT_HIGH", DefaultThresholds.ktHighDefault);
		ktHighWheel.setText(NumberUtils.formatWithPattern(ketoneHigh, "#0.0"));
	values.put("KT_HIGH", String.valueOf(ketoneHigh));

        float ketoneLow = (Float) PreferencesUtils.getPreference(getActivity(), "KT_LOW", DefaultThresholds.ktLowDefault);
		ktLowWheel.setText(NumberUtils.formatWithPattern(ketoneLow, "#0.0"));
	values.put("KT_LOW", String.valueOf(ketoneLow));

	// KT_HIGH2/KT_LOW2 default to 0, which initState treats as "no exact ketone value saved".
	float ktOrgHigh = (Float) PreferencesUtils.getPreference(getActivity(), "KT_HIGH2", 0.0F);
		values.put("KT_HIGH2", String.valueOf(ktOrgHigh));
	float ktOrgLow = (Float) PreferencesUtils.getPreference(getActivity(), "KT_LOW2", 0.0F);
		values.put("KT_LOW2", String.valueOf(ktOrgLow));

		// The HB unit is read here, before applyUnitSettings runs, so the HB strings are formatted
		// in the saved unit.
		String hbUnitTypeZero = (String) PreferencesUtils.getPreference(getActivity(), "HB_UNIT", "0");
        float hemoglobinLow = (Float) PreferencesUtils.getPreference(getActivity(), "HB_LOW", DefaultThresholds.hbLowDefault);
			// The wheel shows a locale-formatted number. values store the number with no decimals
			// in g/dL or one decimal in mmol/L, with commas as dots; for example 8.7 with HB_UNIT
			// "1" gives "8.7".
			hbLowWheel.setText(NumberUtils.formatNumberForLocale(getActivity(), (double) hemoglobinLow));
		values.put("HB_LOW", NumberUtils.formatWithPattern((double) hemoglobinLow, hbUnitTypeZero.equals("0") ? "###" : "#0.0").replace(",", "."));
        float hemoglobinHigh = (Float) PreferencesUtils.getPreference(getActivity(), "HB_HIGH", DefaultThresholds.hbHighDefault);
			hbHighWheel.setText(NumberUtils.formatNumberForLocale(getActivity(), (double) hemoglobinHigh));
			Log.e("0911","mEtHbHigh.setText="+NumberUtils.formatNumberForLocale(getActivity(), (double) hemoglobinHigh));
		values.put("HB_HIGH", NumberUtils.formatWithPattern((double) hemoglobinHigh, hbUnitTypeZero.equals("0") ? "###" : "#0.0").replace(",", "."));
	// HCT and cholesterol keep integer strings, which saveValues parses back with Integer.valueOf.
	int hctLower = (Integer) PreferencesUtils.getPreference(getActivity(), "HCT_LOW", DefaultThresholds.hctLowDefault);
		hctLowWheel.setText(NumberUtils.formatWithPattern(hctLower, "###"));
	values.put("HCT_LOW", String.valueOf(hctLower));
	int hctUpper = (Integer) PreferencesUtils.getPreference(getActivity(), "HCT_HIGH", DefaultThresholds.hctHighDefault);
		hctHighWheel.setText(NumberUtils.formatWithPattern(hctUpper, "###"));
	values.put("HCT_HIGH", String.valueOf(hctUpper));
	int cholLow = (Integer) PreferencesUtils.getPreference(getActivity(), "CHOL_LOW", DefaultThresholds.cholLowDefault);
		cholLowWheel.setText(NumberUtils.formatWithPattern(cholLow, "###"));
	values.put("CHOL_LOW", String.valueOf(cholLow));
	int cholHigh = (Integer) PreferencesUtils.getPreference(getActivity(), "CHOL_HIGH", DefaultThresholds.cholHighDefault);
		cholHighWheel.setText(NumberUtils.formatWithPattern(cholHigh, "###"));
	values.put("CHOL_HIGH", String.valueOf(cholHigh));
        float uricLow = (Float) PreferencesUtils.getPreference(getActivity(), "UA_LOW", DefaultThresholds.uaLowDefault);
		uaLowWheel.setText(NumberUtils.formatWithPattern(uricLow, "#0.0"));
	values.put("UA_LOW", String.valueOf(uricLow));
        float uricHigh = (Float) PreferencesUtils.getPreference(getActivity(), "UA_HIGH", DefaultThresholds.uaHighDefault);
		uaHighWheel.setText(NumberUtils.formatWithPattern(uricHigh, "#0.0"));
	values.put("UA_HIGH", String.valueOf(uricHigh));

		// Triglyceride low/high
        GlucoseUnit tgUnit;
		// The TG unit is read straight from preferences, because values has no TG_UNIT yet at this
		// point.
		if (String.valueOf(PreferencesUtils.getPreference(getActivity(), "TG_UNIT", "0")).equals("0")) {
			tgUnit = GlucoseUnit.mgdL;
		} else {
			tgUnit = GlucoseUnit.mmolL;
		}
        float tgLowStored = (Float) PreferencesUtils.getPreference(getActivity(), "TG_LOW", DefaultThresholds.tgLowDefault);
			// The fields show the floored, formatted number, while values keep the full float
			// string, for example "150.0". hasUnsavedChanges compares TG on both levels.
			tgLowEdit.setText(GlucoseUtils.formatTgPlain(
				GlucoseUtils.floorTgValue(tgUnit, tgLowStored), tgUnit, getResources()));
		values.put("TG_LOW", String.valueOf(tgLowStored));
        float tgHighStored = (Float) PreferencesUtils.getPreference(getActivity(), "TG_HIGH", DefaultThresholds.tgHighDefault);
			tgHighEdit.setText(GlucoseUtils.formatTgPlain(
				GlucoseUtils.floorTgValue(tgUnit, tgHighStored), tgUnit, getResources()));
		values.put("TG_HIGH", String.valueOf(tgHighStored));

        float lactateHigh = (Float) PreferencesUtils.getPreference(getActivity(), "LACTATE_HIGH", DefaultThresholds.lactateHighDefault);
		// Lactate shows one decimal but values keep the full float string.
		lactateHighEdit.setText(NumberUtils.formatWithPattern(lactateHigh, "#0.0"));
		values.put("LACTATE_HIGH", String.valueOf(lactateHigh));
	}

	private void initState() {
        // A new map on each call, so state from an earlier view does not carry over.
        values = new HashMap<>();

        // TG_MODE is read through toString(), so a Boolean or the string "true" both show the
        // sections; anything else hides all four.
        boolean tgMode = Boolean.valueOf(PreferencesUtils.getPreference(getActivity(), "TG_MODE", Boolean.FALSE).toString());
        lactateLayout.setVisibility(tgMode ? View.VISIBLE : View.GONE);
        tgLayout.setVisibility(tgMode ? View.VISIBLE : View.GONE);
        lactateTitleLayout.setVisibility(tgMode ? View.VISIBLE : View.GONE);
        tgTitleLayout.setVisibility(tgMode ? View.VISIBLE : View.GONE);

		// loadTargets must come first. The unit listeners fired by check() in applyUnitSettings
		// read the target keys from values and would throw on missing entries.
		loadTargets();
		applyUnitSettings();

		// When exact mmol/L ketone values were saved, show them unless they
		// round to the stored values.
		final float ktOrgLow = Float.valueOf(values.get("KT_LOW2"));
		final float ktOrgHigh = Float.valueOf(values.get("KT_HIGH2"));
		// Runs only when an exact ketone value was saved, meaning at least one KT2 value is above
		// zero.
		if (ktOrgLow > 0.0F || ktOrgHigh > 0.0F) {
		    final float ktLowForLadder = Float.valueOf(values.get("KT_LOW"));
		    final float ktHighForLadder = Float.valueOf(values.get("KT_HIGH"));
		    // The override applies only in mmol/L: if rounding the exact value gives a number
		    // other than the stored KT_LOW or KT_HIGH, the wheel shows the exact value with one
		    // decimal instead.
		    if (ketoneUnitGroup.getCheckedRadioButtonId() == R.id.rb_kt_mmol) {
		        double ktLowFinal = GlucoseUtils.roundKetoneValue(ktOrgLow);
		        double ktHighFinal = GlucoseUtils.roundKetoneValue(ktOrgHigh);

                if (ktLowFinal != ktLowForLadder) {
                    ktLowWheel.setText(NumberUtils.formatWithPattern((double) ktOrgLow, "#0.0"));
                }
                if (ktHighFinal != ktHighForLadder) {
                    ktHighWheel.setText(NumberUtils.formatWithPattern((double) ktOrgHigh, "#0.0"));
                }
            }
        }
    }

  	public static HealthTargetFragment newInstance() {
      // Takes no arguments bundle; everything is loaded from preferences in onCreateView.
      return new HealthTargetFragment();
    }

	/** Persists form values to preferences and the repository. */
	private void saveValues() {
		// Units are saved as their string codes, exactly as held in values.
		PreferencesUtils.savePreference(getActivity(), "GLUCOSE_UNIT", values.get("GLUCOSE_UNIT"));
		PreferencesUtils.savePreference(getActivity(), "CHOL_UNIT", values.get("CHOL_UNIT"));
		PreferencesUtils.savePreference(getActivity(), "UA_UNIT", values.get("UA_UNIT"));
		PreferencesUtils.savePreference(getActivity(), "KETONE_UNIT", values.get("KETONE_UNIT"));
		PreferencesUtils.savePreference(getActivity(), "TG_UNIT", values.get("TG_UNIT"));
		PreferencesUtils.savePreference(getActivity(), "HB_UNIT", values.get("HB_UNIT"));

		// Integer.valueOf throws NumberFormatException on a decimal string such as "180.0".
		// Glucose, HCT and cholesterol keys are kept as integer strings by loadTargets and the
		// wheel callbacks.
		PreferencesUtils.savePreference(getActivity(), "AC_TARGET_LOW", Integer.valueOf(values.get("AC_TARGET_LOW")));
		PreferencesUtils.savePreference(getActivity(), "AC_TARGET_HIGH", Integer.valueOf(values.get("AC_TARGET_HIGH")));
		PreferencesUtils.savePreference(getActivity(), "PC_TARGET_LOW", Integer.valueOf(values.get("PC_TARGET_LOW")));
		PreferencesUtils.savePreference(getActivity(), "PC_TARGET_HIGH", Integer.valueOf(values.get("PC_TARGET_HIGH")));
		PreferencesUtils.savePreference(getActivity(), "GEN_TARGET_LOW", Integer.valueOf(values.get("GEN_TARGET_LOW")));
		PreferencesUtils.savePreference(getActivity(), "GEN_TARGET_HIGH", Integer.valueOf(values.get("GEN_TARGET_HIGH")));

		getResources().getConfiguration().locale.getCountry();
		PreferencesUtils.savePreference(getActivity(), "KT_HIGH", Float.valueOf(values.get("KT_HIGH")));
		PreferencesUtils.savePreference(getActivity(), "KT_LOW", Float.valueOf(values.get("KT_LOW")));
		// The exact ketone numbers are taken from the wheel text, with commas as dots, so
		// initState can later show them instead of the rounded KT values.
		PreferencesUtils.savePreference(getActivity(), "KT_HIGH2", Float.valueOf(ktHighWheel.getText().toString().replace(",", ".")));
		PreferencesUtils.savePreference(getActivity(), "KT_LOW2", Float.valueOf(ktLowWheel.getText().toString().replace(",", ".")));

		PreferencesUtils.savePreference(getActivity(), "HB_LOW", Float.valueOf(values.get("HB_LOW")));
		PreferencesUtils.savePreference(getActivity(), "HB_HIGH", Float.valueOf(values.get("HB_HIGH")));
		PreferencesUtils.savePreference(getActivity(), "HCT_LOW", Integer.valueOf(values.get("HCT_LOW")));
		PreferencesUtils.savePreference(getActivity(), "HCT_HIGH", Integer.valueOf(values.get("HCT_HIGH")));
		PreferencesUtils.savePreference(getActivity(), "CHOL_HIGH", Integer.valueOf(values.get("CHOL_HIGH")));
		PreferencesUtils.savePreference(getActivity(), "CHOL_LOW", Integer.valueOf(values.get("CHOL_LOW")));
		PreferencesUtils.savePreference(getActivity(), "UA_HIGH", Float.valueOf(values.get("UA_HIGH")));
		PreferencesUtils.savePreference(getActivity(), "UA_LOW", Float.valueOf(values.get("UA_LOW")));
		// TG and lactate go through parseLocalFloat, since their strings come from textWatcher or
		// the TG unit conversion.
		PreferencesUtils.savePreference(getActivity(), "LACTATE_HIGH", NumberUtils.parseLocalFloat(values.get("LACTATE_HIGH")));
		PreferencesUtils.savePreference(getActivity(), "TG_LOW", NumberUtils.parseLocalFloat(values.get("TG_LOW")));
		PreferencesUtils.savePreference(getActivity(), "TG_HIGH", NumberUtils.parseLocalFloat(values.get("TG_HIGH")));

		// The snapshot is taken once the preferences are written, so the baseline matches what was
		// saved.
		snapshotValues();

		// The repository gets three maps: the glucose unit code, the integer targets (AC/PC/GEN
		// and HCT), and the lab values as floats, where cholesterol is widened to Float.
		HashMap<String, Object> unit = new HashMap<>();
		unit.put("GLUCOSE_UNIT", values.get("GLUCOSE_UNIT"));
        repository.saveSettings(unit);

		HashMap<String, Object> baseTar = new HashMap<>();
		baseTar.put("AC_TARGET_LOW", Integer.valueOf(values.get("AC_TARGET_LOW")));
		baseTar.put("AC_TARGET_HIGH", Integer.valueOf(values.get("AC_TARGET_HIGH")));
		baseTar.put("PC_TARGET_LOW", Integer.valueOf(values.get("PC_TARGET_LOW")));
		baseTar.put("PC_TARGET_HIGH", Integer.valueOf(values.get("PC_TARGET_HIGH")));
		baseTar.put("GEN_TARGET_LOW", Integer.valueOf(values.get("GEN_TARGET_LOW")));
		baseTar.put("GEN_TARGET_HIGH", Integer.valueOf(values.get("GEN_TARGET_HIGH")));
		baseTar.put("HCT_LOW", Integer.valueOf(values.get("HCT_LOW")));
		baseTar.put("HCT_HIGH", Integer.valueOf(values.get("HCT_HIGH")));
		repository.saveSettings(baseTar);

		HashMap<String, Object> label = new HashMap<>();
		label.put("KT_HIGH", Float.valueOf(values.get("KT_HIGH")));
		label.put("KT_LOW", Float.valueOf(values.get("KT_LOW")));
		label.put("HB_LOW", Float.valueOf(values.get("HB_LOW")));
		label.put("HB_HIGH", Float.valueOf(values.get("HB_HIGH")));
		label.put("UA_HIGH", Float.valueOf(values.get("UA_HIGH")));
		label.put("UA_LOW", Float.valueOf(values.get("UA_LOW")));
		label.put("TG_LOW", NumberUtils.parseLocalFloat(values.get("TG_LOW")));
		label.put("TG_HIGH", NumberUtils.parseLocalFloat(values.get("TG_HIGH")));
		label.put("LACTATE_HIGH", NumberUtils.parseLocalFloat(values.get("LACTATE_HIGH")));
		label.put("CHOL_LOW", Float.valueOf(values.get("CHOL_LOW")));
		label.put("CHOL_HIGH", Float.valueOf(values.get("CHOL_HIGH")));
		repository.saveSettings(label);
	}

	/** Opens the database and creates the repository (demo mode aware). */
  	private void initDatabase() {
        // DEMO_MODE is read through toString(), like TG_MODE. The repository is built on the
        // helper's database with that flag.
        boolean demoEnabled = Boolean.valueOf(PreferencesUtils.getPreference(getActivity(), "DEMO_MODE", Boolean.FALSE).toString());
        dbHelper = DbHelper.getInstance(getActivity());
        database = dbHelper.getDatabase();

        repository = new DemoDataManager(database, demoEnabled);
    }

	@Override
	public void onResume() {
		// If the HB calibration originals come back null, the alias defaults are written, so
		// hbUnitListener always has originals to convert.
		super.onResume();
		// Make sure the HB calibration originals exist.
		if (PreferencesUtils.getPreference(getActivity(), "HB_LOW_TAREGT_CAL_ORIGNAL", DefaultThresholds.hbLowAlias) == null) {
			PreferencesUtils.savePreference(getActivity(), "HB_LOW_TAREGT_CAL_ORIGNAL", DefaultThresholds.hbLowAlias);
		}
		if (PreferencesUtils.getPreference(getActivity(), "HB_HIGH_TAREGT_CAL_ORIGNAL", DefaultThresholds.hbHighAlias) == null) {
			PreferencesUtils.savePreference(getActivity(), "HB_HIGH_TAREGT_CAL_ORIGNAL", DefaultThresholds.hbHighAlias);
		}
	}

    @Override
    public void onPause() {
        // Dismisses the glucose wheel dialogs and clears focus from the text fields. The lab wheel
        // dialogs are closed in onDestroyView instead.
        super.onPause();
        onUserAction();
        acLowWheel.dismissDialog();
        acHighWheel.dismissDialog();
        pcLowWheel.dismissDialog();
        pcHighWheel.dismissDialog();
        genLowWheel.dismissDialog();
        genHighWheel.dismissDialog();
        lactateHighEdit.clearFocus();
        tgLowEdit.clearFocus();
        tgHighEdit.clearFocus();
        // The confirmation dialog is dismissed and the field cleared, so a later pause does not
        // dismiss it twice.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Closes any open lab wheel picker before the views are torn down.
        cholLowWheel.dismissDialog();
        cholHighWheel.dismissDialog();
        uaLowWheel.dismissDialog();
        uaHighWheel.dismissDialog();
        ktLowWheel.dismissDialog();
        ktHighWheel.dismissDialog();
        hbLowWheel.dismissDialog();
        hbHighWheel.dismissDialog();
        hctLowWheel.dismissDialog();
        hctHighWheel.dismissDialog();
        super.onDestroyView();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Setup must run in this order: the repository first (saveValues needs it), then views,
		// then listeners so unit listeners react during loading, then initState. The snapshot
		// comes last, so the baseline equals the loaded state.
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.health_target, container, false);

		initDatabase();
		bindViews(view);
		bindListeners();
		initState();
		snapshotValues();
		return view;
	}

	/**
	 * Compares the in-memory form values against the last saved snapshot and
	 * records in KT_MODIFY whether the ketone range changed.
	 */
    public boolean hasUnsavedChanges() {
        // Writes KT_MODIFY as a side effect: "true" when either ketone target differs from the
        // snapshot, and "false" otherwise. The other keys are checked in a fixed order, and the
        // first difference returns true. savedValues must be non-null whenever values is.
        if (values != null) {
            if (savedValues.get("KT_LOW").equals(values.get("KT_LOW"))) {
                PreferencesUtils.savePreference(getActivity(), "KT_MODIFY", "false");
                if (savedValues.get("KT_HIGH").equals(values.get("KT_HIGH"))) {
                    PreferencesUtils.savePreference(getActivity(), "KT_MODIFY", "false");
                    if (!savedValues.get("GLUCOSE_UNIT").equals(values.get("GLUCOSE_UNIT"))) {
						return true;
                    } else if (!savedValues.get("CHOL_UNIT").equals(values.get("CHOL_UNIT"))) {
						return true;
					} else if (!savedValues.get("UA_UNIT").equals(values.get("UA_UNIT"))) {
						return true;
					} else if (!savedValues.get("TG_UNIT").equals(values.get("TG_UNIT"))) {
						return true;
					} else if (!savedValues.get("KETONE_UNIT").equals(values.get("KETONE_UNIT"))) {
						return true;
                    } else if (!savedValues.get("AC_TARGET_LOW").equals(values.get("AC_TARGET_LOW"))) {
						return true;
                    } else if (!savedValues.get("AC_TARGET_HIGH").equals(values.get("AC_TARGET_HIGH"))) {
						return true;
					} else if (!savedValues.get("PC_TARGET_LOW").equals(values.get("PC_TARGET_LOW"))) {
						return true;
					} else if (!savedValues.get("PC_TARGET_HIGH").equals(values.get("PC_TARGET_HIGH"))) {
						return true;
                    } else if (!savedValues.get("GEN_TARGET_LOW").equals(values.get("GEN_TARGET_LOW"))) {
						return true;
                    } else if (!savedValues.get("GEN_TARGET_HIGH").equals(values.get("GEN_TARGET_HIGH"))) {
						return true;
                    } else if (Float.valueOf(savedValues.get("HB_LOW")) != Float.valueOf(values.get("HB_LOW")) && !String.valueOf(Float.valueOf(savedValues.get("HB_LOW"))).equals(String.valueOf(Float.valueOf(values.get("HB_LOW"))))) {
						return true;
					} else if (Float.valueOf(savedValues.get("HB_HIGH")) != Float.valueOf(values.get("HB_HIGH")) && !String.valueOf(Float.valueOf(savedValues.get("HB_HIGH"))).equals(String.valueOf(Float.valueOf(values.get("HB_HIGH"))))) {
						return true;
                    } else if (!savedValues.get("HB_UNIT").equals(values.get("HB_UNIT"))) {
						return true;
                    } else if (!savedValues.get("HCT_LOW").equals(values.get("HCT_LOW"))) {
						return true;
                    } else if (!savedValues.get("HCT_HIGH").equals(values.get("HCT_HIGH"))) {
						return true;
                    } else if (!savedValues.get("CHOL_LOW").equals(values.get("CHOL_LOW"))) {
						return true;
                    } else if (!savedValues.get("CHOL_HIGH").equals(values.get("CHOL_HIGH"))) {
						return true;
					} else if (!savedValues.get("UA_LOW").equals(values.get("UA_LOW"))) {
						return true;
					} else if (!savedValues.get("UA_HIGH").equals(values.get("UA_HIGH"))) {
						return true;
					} else {
						GlucoseUnit tgUnit;
					if (values.get("TG_UNIT").equals("0")) {
						tgUnit = GlucoseUnit.mgdL;
					} else {
						tgUnit = GlucoseUnit.mmolL;
					}

					// A TG value counts as changed only when its raw strings differ and the
					// floored display texts differ too. Two stored numbers that floorTgValue and
					// formatTgPlain render as the same text are not a change.
					if (!savedValues.get("TG_LOW").equals(values.get("TG_LOW"))
							&& !GlucoseUtils.formatTgPlain(GlucoseUtils.floorTgValue(tgUnit, NumberUtils.parseLocalFloat(savedValues.get("TG_LOW"))), tgUnit, getResources())
							.equals(GlucoseUtils.formatTgPlain(GlucoseUtils.floorTgValue(tgUnit, NumberUtils.parseLocalFloat(values.get("TG_LOW"))), tgUnit, getResources()))) {
						return true;
					} else if (!savedValues.get("TG_HIGH").equals(values.get("TG_HIGH"))
							&& !GlucoseUtils.formatTgPlain(GlucoseUtils.floorTgValue(tgUnit, NumberUtils.parseLocalFloat(savedValues.get("TG_HIGH"))), tgUnit, getResources())
							.equals(GlucoseUtils.formatTgPlain(GlucoseUtils.floorTgValue(tgUnit, NumberUtils.parseLocalFloat(values.get("TG_HIGH"))), tgUnit, getResources()))) {
						return true;
					} else {
						// Lactate is compared as raw strings, for example "1.5" against "1.5".
						return !savedValues.get("LACTATE_HIGH").equals(values.get("LACTATE_HIGH"));
					}
                    }
                }
            }
        	// Reached only when a ketone target differs; any other difference returns from inside
        	// the nested checks.
        	PreferencesUtils.savePreference(getActivity(), "KT_MODIFY", "true");
            return true;
        }
        // Without a values map, the result depends only on whether a snapshot exists.
        return savedValues != null;
    }

	/**
	 * Navigates away directly when nothing changed; otherwise asks whether to
	 * save first.
	 */
	public void exitScreen(final NavTarget target, final Object extra) {
    	// Public entry point for leaving the screen. For Tab targets, extra must carry the tab
    	// tag, because handleNavigation calls toString() on it.
    	if (hasUnsavedChanges()) {
            showConfirmDialog(target, getString(R.string.saveandleave), extra);
        } else {
            handleNavigation(target, R.string.no, extra);
        }
    }
}
