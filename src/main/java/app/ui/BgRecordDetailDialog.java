/*
 * Shows one stored blood-glucose record in a borderless dialog and lets the user edit its notes or
 * delete it. onCreate reads the arguments and opens the record repository. onCreateView then binds
 * the views, wires the listeners and fills the views from the record, in that order. Notes are
 * written back when the notes field gains or loses focus; the keyboard listener, the IME back
 * listener and onStop all clear that focus. The same write is copied to a paired hematocrit record
 * and to the Hb record one id below it. Deletion goes through a confirmation dialog, whose handle
 * is kept so it can be dismissed when the fragment stops.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.demo.RecordRepository;
import app.entity.RecordEntity;
import app.listener.ActionListener;
import app.listener.RecordDeletedListener;
import app.measure.MeasureType;
import app.medical.GlucoseDisplayUnit;
import app.medical.HbCalculationMode;
import app.model.GlucoseRecord;
import app.model.Measurement;
import app.model.MeasurementRecord;
import app.util.DateUtils;
import app.util.DbHelper;
import app.util.GlucoseUtils;
import app.util.PreferencesUtils;
import app.util.UiUtils;

import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.view.KeyboardAwareRelativeLayout;
import com.cyrobex.tdlink.hm.widget.actionsheet.BgSlotWheelImageView;
import com.cyrobex.tdlink.hm.widget.edittext.LinedEditText;

import java.util.Locale;

public class BgRecordDetailDialog extends BaseDialogFragment implements View.OnClickListener {
    private TextView slotEditTvSlotText;
    private TextView slotEditImSlotText;
    private RecordRepository bgRecordStore;
    private DbHelper dbHelper;
    private SQLiteDatabase database;
    private ImageView closeIcon;
    private ImageView uploadStateIcon;
    private TextView resultText;
    private TextView unitText;
    private ImageView uploadStateIcon2;
    private TextView uploadMessageText;
    private TextView titleText;
    private TextView hctText;
    private TextView hbText;
    private RelativeLayout hctLayout;
    private RelativeLayout hbLayout;
    private TextView hbUnitText;
    private LinedEditText notesEditText;
    private TextView slotText;
    private Button deleteButton;
    private MainActivity mainActivity;
    private GlucoseDisplayUnit glucoseUnit;
    private Locale locale;
    /**
     * Read from the MEDICAL_RECORD_ID argument in populateRecord. Every repository lookup here is
     * keyed by it or by ids derived from it.
     */
    private int recordId;
    /**
     * Id of the hematocrit record tied to this glucose record, or -1 when there is none. It is set
     * by newInstance and read again from the arguments in onCreate.
     */
    private int pairedRecordId;
    private ActionListener actionListener;
    private boolean notesEditable;
    /**
     * Assigned from outside the class. When it is non-null it must be a BgSlotWheelImageView,
     * because slotClickListener casts it to that type.
     */
    public Object slotWheelView;
    private KeyboardAwareRelativeLayout keyboardLayout;
    /**
     * Last saved notes text. The focus listener compares the field with it, so the repository is
     * written only when the text has actually changed.
     */
    private String notes;
    private boolean demoMode;
    /**
     * Holds the confirmation dialog while it is showing and is null otherwise. deleteRecord, the
     * Cancel button and onStop all use it to dismiss that dialog.
     */
    private  AlertDialog deleteDialog;
    private ImageView slotIcon;
    private RecordDeletedListener recordDeletedListener;
    private KeyboardAwareRelativeLayout.KeyboardStateListener keyboardStateListener = new KeyboardAwareRelativeLayout.KeyboardStateListener() {
        @Override
        public void onKeyboardStateChanged(int keyboardState) {
            // When the layout reports state -2, focus is cleared from the notes field. That fires
            // notesFocusListener, which saves any edited text.
            if (keyboardState == -2) {
                notesEditText.clearFocus();
            }
        }
    };

    private View.OnFocusChangeListener notesFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // On focus loss the keyboard is toggled for the notes field. The save below runs on
            // both focus gain and focus loss, but it changes nothing unless the text differs from
            // notes.
            if (!hasFocus) {
                UiUtils.toggleEditTextKeyboard(mainActivity, notesEditText, 4);
            }

            if (!notes.equals(notesEditText.getText().toString())) {
                notes = notesEditText.getText().toString();
                RecordEntity record = bgRecordStore.getRecordByIdOrNull(recordId, demoMode);
                record.setNotes(notes);
                bgRecordStore.replaceRecord(record, demoMode);

                // Status 1 is changed to 2 once the notes change. The status check at the end of
                // this listener then takes its else branch and shows the not-uploaded message.
                if (record.getUploadStatus() == 1) {
                    record.setUploadStatus(2);
                    bgRecordStore.updateRecord(record, demoMode);
                }

                // update notes for the paired hematocrit record as well
                if (pairedRecordId != -1) {
                    RecordEntity pairedRecord = bgRecordStore.getRecordByIdOrNull(pairedRecordId, demoMode);
                    Measurement pairedMR = bgRecordStore.convertRecord(pairedRecord);
                    if (pairedMR instanceof MeasurementRecord) {
                        MeasurementRecord pairedMeasureRecord = (MeasurementRecord) pairedMR;
                        // Notes are copied only when the paired record is a hematocrit reading
                        // with exactly this record's timestamp. A paired id that points at a
                        // different reading is left untouched.
                        if (pairedMeasureRecord.getMeasureType() == MeasureType.HEMATOCRIT
                                && pairedMeasureRecord.getMeasureDate().getTime() == record.getTimestamp()) {
                            pairedRecord.setNotes(notes);
                            bgRecordStore.replaceRecord(pairedRecord, demoMode);

                            if (pairedRecord.getUploadStatus() == 1) {
                                pairedRecord.setUploadStatus(2);
                                bgRecordStore.updateRecord(pairedRecord, demoMode);
                            }

                            // update Hb's notes as well
                            int pairedHbrRecordId = pairedRecordId - 1;
                            // The Hb record sits one id below the hematocrit record; for example,
                            // paired id 11 gives 10. It is updated only when it exists, has type
                            // HB and its calculation mode is NEEDCalculateHB.
                            RecordEntity pairedHbrRecord = bgRecordStore.getRecordByIdOrNull(pairedHbrRecordId, demoMode);
                            if (pairedHbrRecord != null
                                    && pairedHbrRecord.getMeasureTypeCode() == MeasureType.HB.getCode()
                                    && pairedHbrRecord.getHbCalcMode() == HbCalculationMode.NEEDCalculateHB.getValue()) {
                                pairedHbrRecord.setNotes(notes);
                                bgRecordStore.replaceRecord(pairedHbrRecord, demoMode);

                                if (pairedHbrRecord.getUploadStatus() == 1) {
                                    pairedHbrRecord.setUploadStatus(2);
                                    bgRecordStore.updateRecord(pairedHbrRecord, demoMode);
                                }
                            }
                        }
                    }
                }
                 // update glucose unit information
                switch(glucoseUnit) {
                    case mgdL:
                        unitText.setText(R.string.mg_dl);
                        hbUnitText.setText(R.string.mg_dl);
                        break;
                    case mmolL:
                        unitText.setText(R.string.mmol_l);
                        hbUnitText.setText(R.string.mmol_l);
                        break;
                    default:
                        break;
                }

                // The secondary icon is hidden. The primary icon and the message are then chosen
                // from the record's status after the possible change from 1 to 2 above.
                uploadStateIcon2.setVisibility(View.INVISIBLE);
                // update upload state info
                if(record.getUploadStatus() == 1) {
                    uploadStateIcon.setImageResource(R.drawable.data_ok_white);
                    uploadMessageText.setText(R.string.uploaded);
                } else {
                    uploadStateIcon.setImageResource(R.drawable.data_unload_white);
                    uploadMessageText.setText(R.string.not_upload);
                }
            }
        }
    };

    private LinedEditText.ImeBackListener notesImeBackListener = new LinedEditText.ImeBackListener() {

        @Override
        public void onImeBack(LinedEditText ctrl, String text) {
            notesEditText.clearFocus();
        }
    };

    private View.OnClickListener slotClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Sets the wheel's selected index to this record's id, read from the arguments, before
            // simulating a click on the wheel.
            if (slotWheelView != null) {
                ((BgSlotWheelImageView)slotWheelView).selectedIndex = getRecordId();
                ((BgSlotWheelImageView)slotWheelView).performClick();
            }
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDeleteConfirm();
        }
    };

    private void updateUploadVisibility() {
        // UPLOAD_FUNCTION defaults to true and is parsed from its string form. When it is false,
        // the upload icon and message become invisible but still keep their space in the layout.
        boolean isUploadEnabled = Boolean.parseBoolean(
                PreferencesUtils.getPreference(getActivity(), "UPLOAD_FUNCTION", Boolean.valueOf(true)).toString());

        uploadStateIcon.setVisibility((isUploadEnabled ? View.VISIBLE : View.INVISIBLE));
        uploadMessageText.setVisibility((!isUploadEnabled ? View.INVISIBLE : View.VISIBLE));
    }

    private void dismissDeleteDialog() {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    /**
     * Dismisses the confirmation first. If the record still exists, saveRecord is given the Hb
     * record two ids below and the hematocrit record one id below, each only if it has the right
     * type and the same timestamp. The glucose record itself goes last, then recordDeletedListener
     * is notified. For example, record 12 checks ids 10 and 11.
     */
    private void deleteRecord() {
        if(deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }

        RecordEntity bg = bgRecordStore.getRecordByIdOrNull(recordId, demoMode);
        if (bg != null) {
            RecordEntity hb = bgRecordStore.getRecordByIdOrNull(recordId - 2, demoMode);
            if (hb != null && hb.getMeasureTypeCode() == MeasureType.HB.getCode()) {
                if (hb.getTimestamp() == bg.getTimestamp()) {
                    bgRecordStore.saveRecord(hb);
                }
            }
            RecordEntity hct = bgRecordStore.getRecordByIdOrNull(recordId - 1, demoMode);
            if (hct != null && hct.getMeasureTypeCode() == MeasureType.HEMATOCRIT.getCode()) {
                if (hct.getTimestamp() == bg.getTimestamp()) {
                    bgRecordStore.saveRecord(hct);
                }
            }
            bgRecordStore.saveRecord(bg);

            if(recordDeletedListener != null) {
                recordDeletedListener.onRecordDeleted(bg);
            }
        }
    }

    private void bindViews(View view) {
        keyboardLayout = (KeyboardAwareRelativeLayout) view.findViewById(R.id.root);
        titleText = (TextView) view.findViewById(R.id.tv_title);
        closeIcon = (ImageView) view.findViewById(R.id.iv_close);
        slotIcon = (ImageView) view.findViewById(R.id.iv_slot);
        resultText = (TextView) view.findViewById(R.id.tv_result);
        unitText = (TextView) view.findViewById(R.id.tv_unit);
        hctLayout = (RelativeLayout) view.findViewById(R.id.rl_hct);
        hbLayout = (RelativeLayout) view.findViewById(R.id.rl_hb);
        hctText = (TextView) view.findViewById(R.id.tv_hct);
        hbText = (TextView) view.findViewById(R.id.tv_hb);
        hbUnitText = (TextView) view.findViewById(R.id.tv_hb_unit);
        uploadStateIcon = (ImageView) view.findViewById(R.id.iv_upload_state);
        uploadStateIcon2 = (ImageView) view.findViewById(R.id.iv_upload_state2);
        uploadMessageText = (TextView) view.findViewById(R.id.tv_upload_message);
        notesEditText = (LinedEditText) view.findViewById(R.id.lv_notes);
        slotText = (TextView) view.findViewById(R.id.tv_slot);
        slotEditImSlotText = (TextView) view.findViewById(R.id.tv_slot_edit_align_imslot);
        slotEditTvSlotText = (TextView) view.findViewById(R.id.tv_slot_edit_align_tvslot);
        deleteButton = (Button) view.findViewById(R.id.ib_delete);
    }

    private int getRecordId() {
        return (Integer) getArguments().get("MEDICAL_RECORD_ID");
    }

    /**
     * Resets the slot and notes state, then fills the views from the stored record. For any
     * measure type other than BG, only the steps before the type check run.
     */
    private void populateRecord() {
        updateUploadVisibility();
        notesEditText.setEnabled(notesEditable);
        notes = "";
        slotText.setVisibility(View.GONE);
        slotEditTvSlotText.setVisibility(View.GONE);

        glucoseUnit = GlucoseUtils.getGlucoseUnit(mainActivity);
        locale = getResources().getConfiguration().locale;
        recordId = getArguments().getInt("MEDICAL_RECORD_ID");

        // The entity is treated as a GlucoseRecord when it is one, and otherwise cast to
        // MeasurementRecord; both expose the measure type.
        Measurement mr = bgRecordStore.getEntityById(recordId, demoMode);
        MeasureType type;
        if(mr instanceof GlucoseRecord) {
            type = ((GlucoseRecord)mr).getMeasureType();
        } else {
            type = ((MeasurementRecord)mr).getMeasureType();
        }
        if (type == MeasureType.BG) {
            int imageResId = 0;
            // update slot info based on slot ID, -1 marks a control solution (QC) record
            int recordSlotId = bgRecordStore.getRecordById(recordId, demoMode).getSlotId();
            if(recordSlotId != -1) {
                // Slots 2, 4 and 6 share one icon, slots 3, 5 and 7 share another, and slots 8 and
                // 9 each have their own. Any other id, such as 1 or 10, leaves imageResId at 0 and
                // shows the tappable slot text instead.
                switch (recordSlotId) {
                    case 2:
                    case 4:
                    case 6:
                        imageResId = R.drawable.analysis_icon01_white;
                        break;
                    case 3:
                    case 5:
                    case 7:
                        imageResId = R.drawable.analysis_icon02_white;
                        break;
                    case 8:
                        imageResId = R.drawable.analysis_pie_icon_night;
                        break;
                    case 9:
                        imageResId = R.drawable.analysis_pie_icon_sleep;
                        break;
                    default:
                        slotText.setVisibility(View.VISIBLE);
                        slotText.setOnClickListener(slotClickListener);
                        slotEditTvSlotText.setVisibility(View.VISIBLE);
                        slotEditImSlotText.setVisibility(View.GONE);
                        break;
                }
            } else {
                slotText.setText(R.string.qc);
                slotText.setVisibility(View.VISIBLE);
                // QC records remove the click listener that bindListeners put on slotText. This is
                // why populateRecord has to run after bindListeners.
                slotText.setOnClickListener(null);
                slotEditTvSlotText.setVisibility(View.GONE);
                slotEditImSlotText.setVisibility(View.GONE);
            }
            // An imageResId of 0 means no icon was chosen. The icon is then made INVISIBLE rather
            // than GONE, so it still takes up its space.
            if(imageResId != 0) {
                slotIcon.setImageResource(imageResId);
                slotIcon.setVisibility(View.VISIBLE);
            } else {
                slotIcon.setVisibility(View.INVISIBLE);
            }

            titleText.setText(DateUtils.formatDateWithTime(mainActivity, locale, mr.getMeasureDate(), true));
            // The raw value is compared before unit formatting. Above 600 shows the high label,
            // below 20 shows the low label, and values from 20 to 600 inclusive are formatted for
            // the current unit. For example, 650 shows high, while 20 is formatted.
            float resultValue = (float) ((GlucoseRecord)mr).getGlucoseValue();
            String resultString = "";

            // check result value
            if (resultValue > 600) {
                resultString = getString(R.string.record_high);
            } else if (resultValue < 20) {
                resultString = getString(R.string.record_low);
            } else {
                resultString = String.valueOf(GlucoseUtils.formatGlucoseValue(resultValue, glucoseUnit, getResources()));
            }
            resultText.setText(resultString);
            // Hematocrit and Hb rows are hidden for a glucose record.
            hctLayout.setVisibility(View.GONE);
            hbLayout.setVisibility(View.GONE);

            // update glucose unit information
            switch(glucoseUnit) {
                case mgdL:
                    unitText.setText(R.string.mg_dl);
                    hbUnitText.setText(R.string.mg_dl);
                    break;
                case mmolL:
                    unitText.setText(R.string.mmol_l);
                    hbUnitText.setText(R.string.mmol_l);
                    break;
                default:
                    break;
            }

            // update note text info
            notes = mr.getNotes();
            // Null notes become an empty string, so setText and the focus listener's equals check
            // always get a string.
            if (notes == null) {
                notes = "";
            }
            notesEditText.setText(notes);

            uploadStateIcon2.setVisibility(View.INVISIBLE);
            // update upload state info
            int uploadStateCode = mr.getUploadStatus();
            // Status 0 or 2 counts as not uploaded and any other value as uploaded. This uses
            // different icon drawables from the refresh in the focus listener.
            if(uploadStateCode == 0 || uploadStateCode == 2) {
                uploadStateIcon.setImageResource(R.drawable.data_icon_us_2);
                uploadMessageText.setText(R.string.not_upload);
            } else {
                uploadStateIcon.setImageResource(R.drawable.data_icon_us_1);
                uploadMessageText.setText(R.string.uploaded);
            }
        }
    }

    /**
     * Ids and the editable flag go into the arguments, which survive fragment recreation, and are
     * also set directly on the fields. The two listeners are stored only in fields.
     */
    public static BgRecordDetailDialog newInstance(int recordId, ActionListener listener,
                                                   RecordDeletedListener recordDeletedListener,
                                                   int pairedRecordId, boolean editable) {
        BgRecordDetailDialog recordDialog = new BgRecordDetailDialog();

        Bundle arguments = new Bundle();
        arguments.putInt("MEDICAL_RECORD_ID", recordId);
        arguments.putInt("PAIRED_RECORD_ID", pairedRecordId);
        arguments.putBoolean("NOTES_EDITABLE", editable);
        recordDialog.setArguments(arguments);
        recordDialog.actionListener = listener;
        recordDialog.pairedRecordId = pairedRecordId;
        recordDialog.notesEditable = editable;
        recordDialog.recordDeletedListener = recordDeletedListener;
        return recordDialog;
    }

    private void initDataAccess() {
        // The host activity must be MainActivity, otherwise this cast throws.
        mainActivity = (MainActivity) getActivity();
        // DEMO_MODE defaults to false and is passed with every repository call in this dialog.
        demoMode = Boolean.valueOf(PreferencesUtils.getPreference(mainActivity, "DEMO_MODE",
                Boolean.valueOf(false)).toString());
        dbHelper = DbHelper.getInstance(mainActivity);
        database = dbHelper.getDatabase();
        bgRecordStore = RecordRepository.getInstance(database, demoMode);
    }

    /**
     * Must run after bindViews, because every view it touches is bound there.
     */
    private void bindListeners() {
        closeIcon.setOnClickListener(this);

        keyboardLayout.setOnKeyboardStateChangedListener(keyboardStateListener);
        notesEditText.setOnFocusChangeListener(notesFocusListener);
        notesEditText.setOnEditTextImeBackListener(notesImeBackListener);
        slotIcon.setOnClickListener(slotClickListener);
        slotText.setOnClickListener(slotClickListener);
        slotEditImSlotText.setOnClickListener(slotClickListener);
        slotEditTvSlotText.setOnClickListener(slotClickListener);
        deleteButton.setOnClickListener(deleteClickListener);
    }

    private void showDeleteConfirm() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so only the Delete or Cancel button closes it.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(R.string.plan_delete_question)
                .setPositiveButton(R.string.delete, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        deleteRecord();
                    }
                });
        deleteDialog = alertDialogBuilder
                .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDeleteDialog();
                    }
                }).show();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // dismiss the keyboard if still there
        super.onStop();
        // Clearing focus fires notesFocusListener, so changed notes are saved before
        // actionListener is notified.
        notesEditText.clearFocus();

        if (actionListener != null) {
            actionListener.onAction();
        }

        if(deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Read again from the arguments, because fields set in newInstance are lost when the
            // fragment is recreated. The value is -1 when no paired id was stored.
            pairedRecordId = getArguments().getInt("PAIRED_RECORD_ID", -1);
            notesEditable = getArguments().getBoolean("NOTES_EDITABLE", notesEditable);
        }
        // Runs here so the activity, demo flag and repository are ready before onCreateView fills
        // the views.
        initDataAccess();
    }

    public ImageView getSlotIcon() {
        return slotIcon;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bg_detail_record_dialog, container, false);

        // The order matters. Views must be bound before listeners are attached, and populateRecord
        // may replace the slot text listener that bindListeners set.
        bindViews(v);
        bindListeners();
        populateRecord();

        return v;
    }

    public TextView getSlotText() {
        return slotText;
    }

    public TextView getSlotEditImSlotText() {
        return slotEditImSlotText;
    }

    public TextView getSlotEditTvSlotText() {
        return slotEditTvSlotText;
    }

    /**
     * Only the close icon registers this listener, so any click that reaches it dismisses the
     * dialog.
     */
    @Override
    public void onClick(View v) {
        dismiss();
    }
}
