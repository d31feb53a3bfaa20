/*
 * Shows one stored measurement record in a dialog fragment and lets the user edit its notes or
 * delete it. newInstance stores the record id and callbacks. onCreate opens the repository, then
 * onCreateView binds views and listeners and renders the record through showRecord. When the notes
 * field loses focus, a changed text is written back to the record. For hematocrit and
 * calculated-Hb records, the same text is also copied to the linked BG and Hb/hematocrit records.
 * Delete asks for confirmation first, then hands the record and its same-timestamp neighbours to
 * the repository and notifies the delete listener.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.view.KeyboardAwareRelativeLayout;
import com.cyrobex.tdlink.hm.widget.edittext.LinedEditText;

import java.util.Locale;

import app.entity.RecordEntity;
import app.demo.RecordRepository;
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
import app.model.GlucoseRecord;
import app.model.Measurement;
import app.model.MeasurementRecord;
import app.util.DateUtils;
import app.util.DbHelper;
import app.util.GlucoseUtils;
import app.util.NumberUtils;
import app.util.PreferencesUtils;
import app.util.UiUtils;

/**
 * Detail dialog for a single measurement record (ketone, hematocrit, hemoglobin,
 * uric acid, cholesterol, triglyceride, lactate).
 */
public class RecordDetailDialog extends BaseDialogFragment implements View.OnClickListener {
    /**
     * View references filled by bindViews from the inflated layout; they stay null until
     * onCreateView runs, so nothing may touch them earlier.
     */
    private KeyboardAwareRelativeLayout rootLayout;
    private TextView typeView;
    private TextView titleView;
    private ImageView closeIcon;
    private TextView resultView;
    private TextView qcView;
    private TextView unitView;
    private ImageView uploadStateIcon;
    private ImageView uploadStateIcon2;
    private TextView uploadMessageView;
    private LinedEditText notesEdit;
    
    //hb
    private TextView hbTitleView;
    private TextView hbResultView;
    private TextView hbUnitView;
    private ImageView hbIconView;
    private TextView starView;
	
    /**
     * Display units read from preferences on each showRecord call; they choose the unit label and
     * the formatting of the value.
     */
    private GlucoseDisplayUnit glucoseUnit;
    private Locale locale;
    private BloodGlucoseUnit cholesterolUnit;
    private LabUnit uricAcidUnit;
    private KetoneUnit ketoneUnit;
    private GlucoseUnit triglycerideUnit;
    private HbUnit hemoglobinUnit;
    
    //delete
    private Button deleteButton;
    private AlertDialog alertDialog;

    /**
     * Activity and data-access objects set by initData in onCreate, before any view code needs the
     * repository.
     */
    private MainActivity activity;
    private SQLiteDatabase database;
    private DbHelper dbManager;
    private RecordRepository recordRepository;
    private ActionListener stateCallback;
    private RecordDeletedListener deleteListener;
    private PreviousIdProvider indexFinder;
	
    /**
     * position is passed straight to getRecordByIdOrNull as a record id and to
     * PreviousIdProvider.getPreviousId; -1 means there is none. recordId comes from the arguments
     * Bundle, and demoMode selects which store the repository calls work on.
     */
    private int position;
    private int recordId;
    private boolean demoMode;

    /**
     * Last notes text known to be stored; the focus listener compares the field against it to
     * decide whether anything needs writing.
     */
    private String notes;
	
    
    /**
     * When the keyboard state reported is -2, clearing focus makes notesFocusListener run and save
     * any edited notes.
     */
    private KeyboardAwareRelativeLayout.KeyboardStateListener keyboardListener = new KeyboardAwareRelativeLayout.KeyboardStateListener() {
        @Override
        public void onKeyboardStateChanged(int state) {
            if (state == -2){
                notesEdit.clearFocus();
            }
        }
    };
    
    /**
     * Fires on both focus gain and focus loss. The keyboard is hidden only on loss, but the save
     * check below runs in either case.
     */
    private View.OnFocusChangeListener notesFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {

            if (!hasFocus){
                UiUtils.toggleEditTextKeyboard(activity, notesEdit, 4);
            }
            
            // Writes happen only when the text differs from the stored copy. For example, stored
            // "abc" and field "abcd" trigger a save, while an unchanged field makes no repository
            // calls.
            if (!notes.equals(notesEdit.getText().toString())){
                notes = notesEdit.getText().toString();
                // Re-reads the record by id rather than keeping an entity from showRecord, then
                // stores the new notes with replaceRecord.
                RecordEntity record = recordRepository.getRecordByIdOrNull(recordId, demoMode);
                record.setNotes(notes);
                recordRepository.replaceRecord(record, demoMode);
                // A record with upload status 1 is shown as uploaded. Moving it to 2, which the
                // display treats as not uploaded, marks the edited notes for upload again.
                if (record.getUploadStatus() == 1) {
                    record.setUploadStatus(2);
                    recordRepository.updateRecord(record, demoMode);
                }
                
                //hb
                Measurement measurement = recordRepository.convertRecord(record);
                if (measurement instanceof MeasurementRecord) {
                	MeasurementRecord measurementRecord = (MeasurementRecord) measurement;
                	// For a hematocrit record, position is tried as the id of the matching BG
                	// record. That record is accepted only if its type code is BG and its
                	// timestamp equals this record's date.
                	if (measurementRecord.getMeasureType() == MeasureType.HEMATOCRIT) {
                		if (position != -1) {
                			RecordEntity bgEntity = recordRepository.getRecordByIdOrNull(position, demoMode);
                			if (bgEntity != null && bgEntity.getTypeCode() == MeasureType.BG.getCode()&& bgEntity.getTimeMillis() == measurementRecord.getDate().getTime()) {
                				bgEntity.setNotes(notes);
                				recordRepository.replaceRecord(bgEntity, demoMode);
                				if (bgEntity.getUploadStatus() == 1) {
                					bgEntity.setUploadStatus(2);
                					recordRepository.updateRecord(bgEntity, demoMode);
                				}
                			}
                        }
                		
                		// The record just before this one by id is treated as the Hb companion
                		// when its calc mode is NEEDCalculateHB (e.g. hematocrit id 42 → Hb id
                		// 41). No type or timestamp check is made here.
                		RecordEntity hemoglobinEntity = recordRepository.getRecordByIdOrNull(recordId - 1, demoMode);
                		if (hemoglobinEntity != null && hemoglobinEntity.getCalcMode() == HbCalculationMode.NEEDCalculateHB.getValue()) {
                			hemoglobinEntity.setNotes(notes);
                			recordRepository.replaceRecord(hemoglobinEntity, demoMode);
                			if (hemoglobinEntity.getUploadStatus() == 1) {
                				hemoglobinEntity.setUploadStatus(2);
                				recordRepository.updateRecord(hemoglobinEntity, demoMode);
                			}
                		}
                		
                		// Resets the unit label for the hematocrit view after the save.
                		unitView.setText("%");
					} else if(measurementRecord.getMeasureType() == MeasureType.HB) {
						// Only calculated Hb records propagate notes. The BG record id comes from
						// indexFinder.getPreviousId(position), and -1 skips the BG update.
						if (measurementRecord.getCalcMode() == HbCalculationMode.NEEDCalculateHB.getValue()) {
							if (indexFinder != null) {
								int bgId = indexFinder.getPreviousId(position);
								if (bgId != -1) {
									RecordEntity bgEntity = recordRepository.getRecordByIdOrNull(bgId, demoMode);
									if (bgEntity != null && bgEntity.getTypeCode() == MeasureType.BG.getCode()
											&& bgEntity.getTimeMillis() == measurementRecord.getDate().getTime()) {
										bgEntity.setNotes(notes);
										recordRepository.replaceRecord(bgEntity, demoMode);
										if (bgEntity.getUploadStatus() == 1) {
											bgEntity.setUploadStatus(2);
											recordRepository.updateRecord(bgEntity, demoMode);
										}
									}
								}

								// Despite the variable name, this entity is taken from position
								// and updated only if its type code is HEMATOCRIT.
								RecordEntity hemoglobinEntity = recordRepository.getRecordByIdOrNull(position, demoMode);
								if (hemoglobinEntity != null && hemoglobinEntity.getTypeCode() == MeasureType.HEMATOCRIT.getCode()) {
									hemoglobinEntity.setNotes(notes);
									recordRepository.replaceRecord(hemoglobinEntity, demoMode);
									if (hemoglobinEntity.getUploadStatus() == 1) {
										hemoglobinEntity.setUploadStatus(2);
										recordRepository.updateRecord(hemoglobinEntity, demoMode);
									}
								}
							}
						}
					}
                	// After a Hb save the unit label is set to g/dL whatever hemoglobinUnit was
                	// used in showRecord.
                	if (measurementRecord.getMeasureType() == MeasureType.HB) {
						unitView.setText(R.string.g_dl);
					}
				}
                
                // Refreshes the upload row from the edited record's status: 1 shows the uploaded
                // icon and text, anything else the not-uploaded pair. These white icons differ
                // from the ones showRecord uses.
                uploadStateIcon2.setVisibility(View.INVISIBLE);
                if (record.getUploadStatus() == 1){
                    uploadStateIcon.setImageResource(R.drawable.data_ok_white);
                    uploadMessageView.setText(R.string.uploaded);
                } else {
                    uploadStateIcon.setImageResource(R.drawable.data_unload_white);
                    uploadMessageView.setText(R.string.not_upload);
                }
            }
        }
    };

    
    private LinedEditText.ImeBackListener notesImeBackListener = new LinedEditText.ImeBackListener() {
        @Override
        public void onImeBack(LinedEditText ctrl, String text) {
            notesEdit.clearFocus();
        }
    };
    
    /**
     * Reads the UPLOAD_FUNCTION preference (default true) through toString and parseBoolean.
     * INVISIBLE keeps the row's layout space when hidden; uploadStateIcon2 is left untouched.
     */
    private void updateUploadVisibility() {
        boolean enabled = Boolean.parseBoolean(
                PreferencesUtils.getPreference(getActivity(), "UPLOAD_FUNCTION", true).toString());
        uploadStateIcon.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        uploadMessageView.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }
    
    /**
     * The delete button only opens the confirmation dialog; deletion happens from its positive
     * button.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showDeleteConfirm();
        }
	};

    /**
     * Clearing the reference after dismiss lets later null checks in deleteRecord and here see
     * that no dialog is open.
     */
    private void dismissDialog(){
        if(alertDialog != null){
            alertDialog.dismiss();
            alertDialog = null;
	    }
	}
    
    /**
     * Closes the confirmation first, then re-reads the record by id. A missing record does
     * nothing, and the delete listener is not called.
     */
    private void deleteRecord(){
    	if(alertDialog != null){
        	alertDialog.dismiss();
        	alertDialog = null;
        }
    	RecordEntity record = recordRepository.getRecordByIdOrNull(recordId, demoMode);
        if (record != null) {
        	// Hematocrit neighbours are found by id and accepted only when their type and
        	// timestamp match: Hb at recordId - 1, BG at recordId + 1.
        	if (record.getTypeCode() == MeasureType.HEMATOCRIT.getCode()) {
        		
        		RecordEntity hemoglobinEntity = recordRepository.getRecordByIdOrNull(recordId - 1, demoMode);
        		if (hemoglobinEntity != null) {
        			if (hemoglobinEntity.getTypeCode() == MeasureType.HB.getCode() && hemoglobinEntity.getTimeMillis() == record.getTimeMillis()) {
        				recordRepository.saveRecord(hemoglobinEntity);
        			}
        		}
        		
        		RecordEntity bgEntity = recordRepository.getRecordByIdOrNull(recordId + 1, demoMode);
        		if (bgEntity != null) {
        			if (bgEntity.getTypeCode() == MeasureType.BG.getCode() && bgEntity.getTimeMillis() == record.getTimeMillis()) {
        				recordRepository.saveRecord(bgEntity);
        			}
        		}
        	} else if (record.getTypeCode() == MeasureType.HB.getCode()) {
        		RecordEntity hematocritEntity = recordRepository.getRecordByIdOrNull(recordId + 1, demoMode);
        		if (hematocritEntity != null) {
        			if (hematocritEntity.getTypeCode() == MeasureType.HEMATOCRIT.getCode() && hematocritEntity.getTimeMillis() == record.getTimeMillis()) {
        				recordRepository.saveRecord(hematocritEntity);
        			}
        		}
        		
        		RecordEntity bgEntity = recordRepository.getRecordByIdOrNull(recordId + 2, demoMode);
        		if (bgEntity != null) {
        			if (bgEntity.getTypeCode() == MeasureType.BG.getCode() && bgEntity.getTimeMillis() == record.getTimeMillis()) {
        				recordRepository.saveRecord(bgEntity);
        			}
        		}
        	}
        	
        	// The record itself goes to saveRecord after its linked records, then the listener
        	// receives the entity that was read.
        	recordRepository.saveRecord(record);
            if (deleteListener != null) {
            	deleteListener.onRecordDeleted(record);
            }
        }
    }
    
    /**
     * Non-cancelable, so only the Delete or Cancel button closes it. The AlertDialog returned by
     * show() is kept in alertDialog so both paths can dismiss it.
     */
    private void showDeleteConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setCancelable(false);
    	
		builder.setMessage(R.string.plan_delete_question)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
							deleteRecord();
						}
					});
		alertDialog = builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dismissDialog();
							}
						}).show();
	}
    
    /**
     * Casts assume the layout's view types. This must run before bindListeners and showRecord,
     * which use every field set here.
     */
    private void bindViews(View rootView){
        rootLayout = (KeyboardAwareRelativeLayout) rootView.findViewById(R.id.root);
        typeView = (TextView)rootView.findViewById(R.id.tv_type);
        titleView = (TextView)rootView.findViewById(R.id.tv_title);
        closeIcon = (ImageView)rootView.findViewById(R.id.iv_close);
        resultView = (TextView)rootView.findViewById(R.id.tv_result);
        qcView = (TextView)rootView.findViewById(R.id.tv_qc);
        unitView = (TextView)rootView.findViewById(R.id.tv_unit);
        uploadStateIcon = (ImageView)rootView.findViewById(R.id.iv_upload_state);
        uploadStateIcon2 = (ImageView)rootView.findViewById(R.id.iv_upload_state2);
        uploadMessageView = (TextView)rootView.findViewById(R.id.tv_upload_message);
        notesEdit = (LinedEditText)rootView.findViewById(R.id.lv_notes);
        hbTitleView = (TextView)rootView.findViewById(R.id.tv_hb_title);
        hbResultView = (TextView)rootView.findViewById(R.id.tv_hb_result);
        hbUnitView = (TextView)rootView.findViewById(R.id.tv_hb_unit);
        hbIconView = (ImageView)rootView.findViewById(R.id.iv_hb_icon);
        starView = (TextView)rootView.findViewById(R.id.tx_result_star);
        
        //delete
        deleteButton = (Button)rootView.findViewById(R.id.ib_delete);
    }
	
    /**
     * Renders the record named by the MEDICAL_RECORD_ID argument. It resets notes, reloads unit
     * preferences and locale, then fills the type, unit, value, notes, QC marker and upload rows.
     */
    private void showRecord(){
        updateUploadVisibility();
        
        notes = "";
        glucoseUnit = GlucoseUtils.getGlucoseUnit(activity);
        cholesterolUnit = GlucoseUtils.getCholesterolUnit(activity);
        uricAcidUnit = GlucoseUtils.getUaUnit(activity);
        ketoneUnit = GlucoseUtils.getKetoneUnit(activity);
        triglycerideUnit = GlucoseUtils.getTgUnit(activity);
        hemoglobinUnit = GlucoseUtils.getHbUnit(activity);
        locale = getResources().getConfiguration().locale;

        recordId = getArguments().getInt("MEDICAL_RECORD_ID");

        Measurement measuringData = recordRepository.getEntityById(recordId, demoMode);
        MeasureType type;
        // The measure type is read from whichever record class getEntityById returned, and it
        // drives the switch below.
        if (measuringData instanceof GlucoseRecord) {
        	GlucoseRecord record = (GlucoseRecord) measuringData;
        	type = record.getMeasureType();
        } else {
        	MeasurementRecord record = (MeasurementRecord) measuringData;
        	type = record.getMeasureType();
        }
        titleView.setText(DateUtils.formatDateTimePattern(activity, locale, measuringData.getDate(), true, false, false));
        
        // The Hb row and QC marker start hidden; only the hematocrit case and the QC check re-show
        // them.
        hbTitleView.setVisibility(View.GONE);
        hbResultView.setVisibility(View.GONE);
        hbUnitView.setVisibility(View.GONE);
        hbIconView.setVisibility(View.GONE);
        qcView.setVisibility(View.GONE);
        String value = "";
        
        switch (type) {
        case KT:
        	typeView.setText(R.string.kt);

        	// Ketone unit label follows the preference. The high/low test uses
        	// GlucoseUtils.toUnitValue(ktValue, 0), so a converted 9.0 shows the high text and
        	// 0.05 the low text.
        	if (ketoneUnit == KetoneUnit.mgdL) {
        		unitView.setText(R.string.mg_dl);
        	}else{
        		unitView.setText(R.string.mmol_l);
        	}
        	float ktValue = (float)((MeasurementRecord) measuringData).getResultValue();
        	Log.e("0901", "ktValue="+ktValue);
        	value =  GlucoseUtils.formatKetone(ktValue,GlucoseUtils.getKetoneUnit(activity) ,getResources());
        	float value1 = (float) GlucoseUtils.toUnitValue(ktValue, 0);
        	if (value1 > 8.0){
        		value = getString(R.string.record_high);
        	} else if (value1 < 0.1){
        		value = getString(R.string.record_low);
        	}
            break;
        // Hematocrit shows its own value with "%" plus a second Hb row. High/low text replaces the
        // value above 70 or below 0.
        case HEMATOCRIT:
        	typeView.setText(R.string.hct);
        	hbTitleView.setVisibility(View.VISIBLE);
        	hbResultView.setVisibility(View.VISIBLE);
        	hbUnitView.setVisibility(View.VISIBLE);
        	hbIconView.setVisibility(View.VISIBLE);
			unitView.setText("%");

			float hematocritValue = (float)((MeasurementRecord) measuringData).getResultValue();
			value = NumberUtils.formatWithPattern((double) hematocritValue, "###");
			
			if (hematocritValue > 70.0) {
				value = getString(R.string.record_high);
			}else if (hematocritValue < 0.0) {
				value = getString(R.string.record_low);
			}
			// hemoglobin derived from the hematocrit value
			if (GlucoseUtils.scaleBy0_34Floor(hematocritValue) >= DefaultThresholds.maxSentinel) {
				hbResultView.setText(getString(R.string.record_high));
			}else if (GlucoseUtils.scaleBy0_34Floor(hematocritValue) <= DefaultThresholds.minSentinel) {
				hbResultView.setText(getString(R.string.record_low));
			}else {
				hbResultView.setText(String.valueOf(GlucoseUtils.scaleBy0_34Floor(hematocritValue)));
			}
			hbUnitView.setText(getString(R.string.g_dl));

			break;
		case HB:
			typeView.setText(R.string.hb);
			// A hemoglobinUnit other than gdL or mmolL leaves the layout's unit text unchanged.
			if (hemoglobinUnit == HbUnit.gdL) {
				unitView.setText(R.string.g_dl);
			}else if (hemoglobinUnit == HbUnit.mmolL) {
				unitView.setText(R.string.mmol_l);
			}
			
			MeasurementRecord record = (MeasurementRecord) measuringData;
			// Calculated Hb records get a different label, a 14dp label size and the star marker.
			if (record.getCalcMode() == HbCalculationMode.NEEDCalculateHB.getValue()) {
				typeView.setText(R.string.calculated_hb2);
				typeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				starView.setVisibility(View.VISIBLE);
			}
			
			value = String.valueOf(GlucoseUtils.formatHb((float) record.getResultValue(), hemoglobinUnit, getResources()));
			// The sentinel checks use the stored result value, not the unit-formatted text, and
			// both bounds are inclusive.
			if ((float) record.getResultValue() >= DefaultThresholds.maxSentinel) {
				value = getString(R.string.record_high);
			}else if ((float) record.getResultValue() <= DefaultThresholds.minSentinel) {
				value = getString(R.string.record_low);
			}
			break;
		case UA:
			typeView.setText(R.string.ua);
			if (uricAcidUnit == LabUnit.mgdL) {
				unitView.setText(R.string.mg_dl);
			}else if(uricAcidUnit == LabUnit.µmolL){
				unitView.setText(R.string.µmol_l);
			}else {
				unitView.setText(R.string.mmol_l);
			}

			// The value is narrowed to float and widened back to double. The bounds (above 20
			// high, below 3 low) test this stored value, so a stored 25 shows the high text in
			// every display unit.
			double uaStr = (float) ((MeasurementRecord) measuringData).getResultValue();
			value =String.valueOf( GlucoseUtils.formatUa(uaStr, uricAcidUnit,getResources()));
			if (uaStr > 20.0) {
				value = getString(R.string.record_high);
			}else if (uaStr < 3.0) {
				value = getString(R.string.record_low);
			}
			break;
		case CHOL:
			typeView.setText(R.string.chol);

			if (cholesterolUnit == BloodGlucoseUnit.mgdL) {

				unitView.setText(R.string.mg_dl);
			}else {

				unitView.setText(R.string.mmol_l);
			}
			// Cholesterol high/low bounds, above 500 and below 100, apply to the stored value
			// regardless of cholesterolUnit.
			double cholValue = (float) ((MeasurementRecord) measuringData).getResultValue();
			value = String.valueOf(GlucoseUtils.formatCholesterol(cholValue, cholesterolUnit, getResources()));
			if (cholValue > 500.0) {
				value = getString(R.string.record_high);
			}else if (cholValue < 100.0) {
				value = getString(R.string.record_low);
			}
			break;
		case TG:
			typeView.setText(R.string.tg);
			if (triglycerideUnit == GlucoseUnit.mgdL) {
				unitView.setText(R.string.mg_dl);
			}else if (triglycerideUnit == GlucoseUnit.mmolL) {
				unitView.setText(R.string.mmol_l);
			}
			// Triglyceride high/low bounds, above 600 and below 70, apply to the stored value
			// regardless of triglycerideUnit.
			double tgStr = (float) ((MeasurementRecord) measuringData).getResultValue();
			value = String.valueOf(GlucoseUtils.formatTgValue(tgStr, triglycerideUnit, getResources()));
			if (tgStr > 600.0) {
				value = getString(R.string.record_high);
			}else if (tgStr < 70.0) {
				value = getString(R.string.record_low);
			}
			break;
		// Lactate always uses mmol/L. It is formatted with formatKetoneAlt, and its high/low
		// bounds (above 22, below 0.3) are tested on GlucoseUtils.ketoneToMmol of the stored
		// value.
		case LACTATE:
			typeView.setText(R.string.lac);
			unitView.setText(R.string.mmol_l);
        	
        	value =  String.valueOf(GlucoseUtils.formatKetoneAlt((float)((MeasurementRecord) measuringData).getResultValue(),getResources()));
        	if (GlucoseUtils.ketoneToMmol((float) ((MeasurementRecord) measuringData).getResultValue()) > 22){
        		value = getString(R.string.record_high);
        	}else if (GlucoseUtils.ketoneToMmol((float) ((MeasurementRecord) measuringData).getResultValue()) < 0.3){
        		value = getString(R.string.record_low);
        	}
			break;
        // Types without a case keep value empty, so the result field shows blank.
        default:
        	break;
        }

        resultView.setText(value);
        
        // Null notes become "" so the equals comparison in the focus listener always has a
        // non-null stored text.
        notes = measuringData.getNotes();
        if (notes == null){notes = "";}
        notesEdit.setText(notes);

        if (((MeasurementRecord) measuringData).getMeasureMethod() == MeasureMethod.QC){
            qcView.setVisibility(View.VISIBLE);
        }

        //upload
        uploadStateIcon2.setVisibility(View.INVISIBLE);
        // Status 0 or 2 shows not uploaded; any other status shows uploaded.
        switch (measuringData.getUploadStatus()){
            case 0:
            case 2:
                uploadStateIcon.setImageResource(R.drawable.data_icon_us_2);
                uploadMessageView.setText(R.string.not_upload);
                break;
            default:
                uploadStateIcon.setImageResource(R.drawable.data_icon_us_1);
                uploadMessageView.setText(R.string.uploaded);
                break;
        }
    }
    
	/**
	 * Only the record id goes into the arguments Bundle. Position, the listeners and indexFinder
	 * are assigned directly on the new instance.
	 */
	public static RecordDetailDialog newInstance(int recordId, ActionListener stateCallback, RecordDeletedListener deleteListener, int position, PreviousIdProvider indexFinder) {
        RecordDetailDialog dialog = new RecordDetailDialog();
        
        Bundle args = new Bundle();
        args.putInt("MEDICAL_RECORD_ID", recordId);
        dialog.setArguments(args);
        dialog.position = position;
        dialog.stateCallback = stateCallback;
        dialog.indexFinder = indexFinder;
        dialog.deleteListener = deleteListener;
        return dialog;
    }

    /**
     * Public no-argument constructor, which the Android fragment framework uses when it recreates
     * the dialog.
     */
    public RecordDetailDialog() {
    }
    
    /**
     * DEMO_MODE defaults to false. The repository is obtained with that flag, and the same flag is
     * passed to each repository call in this class.
     */
    private void initData(){ 	
        activity = (MainActivity) getActivity();
        demoMode = Boolean.valueOf(PreferencesUtils.getPreference(activity, "DEMO_MODE", false).toString());
        dbManager = DbHelper.getInstance(activity);
        database = dbManager.getDatabase();
        recordRepository = RecordRepository.getInstance(database, demoMode);
    }

    /**
     * Wires the close icon to this class's onClick, keyboard state changes and IME back to focus
     * clearing, focus changes to the notes save, and the delete button to the confirmation.
     */
    private void bindListeners(){
        closeIcon.setOnClickListener(this);
        rootLayout.setOnKeyboardStateChangedListener(keyboardListener);
        notesEdit.setOnFocusChangeListener(notesFocusListener);
        notesEdit.setOnEditTextImeBackListener(notesImeBackListener);
        deleteButton.setOnClickListener(deleteClickListener);
    }
      
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
	}

    /**
     * Clearing focus runs the notes save synchronously when the field was focused, so
     * stateCallback.onAction sees the stored notes.
     */
    @Override
    public void onPause() {
    	super.onPause();
        notesEdit.clearFocus();
        if (stateCallback != null) {
            stateCallback.onAction();
        }
	}

	/**
	 * initData runs here so the repository and demoMode exist before onCreateView calls
	 * showRecord.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }
    
    /**
     * Order matters: views must be bound before listeners are attached and before showRecord fills
     * them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.kt_detail_record_dialog, container, false);
        bindViews(rootView);
        bindListeners();
        showRecord();
        return rootView;
    }
    
	/**
	 * Registered on the close icon in bindListeners; it dismisses the dialog, and onPause then
	 * saves pending notes.
	 */
	@Override
	public void onClick(View v) {
		dismiss();
	}

}
