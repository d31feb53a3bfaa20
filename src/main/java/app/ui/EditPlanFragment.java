/*
 * Dialog that shows one saved plan entry and offers edit and delete. onCreate opens the database
 * through DbHelper, onCreateView inflates the layout whose id is passed as an argument, and
 * onStart reads the entry by id and fills the fields. Edit opens NewPlanFragment as a child
 * dialog, passes its result on to saveListener and closes this dialog. Delete asks for
 * confirmation first, then reports to saveListener and closes. Tapping the root or the notes
 * closes the dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.demo.EntryRepository;
import app.listener.DialogResultListener;
import app.model.DiaryEntry;
import app.util.DateUtils;
import app.util.DbHelper;
import app.util.PreferencesUtils;

import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.widget.edittext.LinedEditText;

import java.util.Calendar;
import java.util.Locale;

public class EditPlanFragment extends DialogFragment implements View.OnClickListener {
    private RelativeLayout rootLayout2;
    private TextView dateLabel;
    private TextView timeLabel;
    private TextView carbsView;
    private TextView durationView;
    private TextView dosageView;
    private TextView intensityView;
    private TextView typeView;
    private LinedEditText notesView;
    private Button editButton;
    private Button deleteButton;
    private DiaryEntry plan;
    private DialogResultListener saveListener;
    private SQLiteDatabase database;
    private DbHelper dbHelper;
    protected EntryRepository planDao;

    /**
     * The layout is a caller's choice, so it must contain every view id bindViews2 looks up.
     */
    public static EditPlanFragment newInstance(int diaryId, int layoutId) {
        EditPlanFragment dlg = new EditPlanFragment();
        Bundle args = new Bundle();
        args.putInt("EditPlanFragmentDiaryId", diaryId);
        args.putInt("EditPlanFragmentLayoutResId", layoutId);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_NoBorderDialog);
        initDb();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vG, Bundle savedInstanceState) {
        super.onCreateView(inflater, vG, savedInstanceState);
        int layoutId = getArguments().getInt("EditPlanFragmentLayoutResId");
        View v = inflater.inflate(layoutId, vG, false);
        bindViews2(v);
        setListeners();
        return v;
    }

    private void bindViews2(View view) {
        rootLayout2 = (RelativeLayout) view.findViewById(R.id.root);
        dateLabel = (TextView) view.findViewById(R.id.tv_date_label);
        timeLabel = (TextView) view.findViewById(R.id.tv_time_label);
        carbsView = (TextView) view.findViewById(R.id.tv_carbs);
        durationView = (TextView) view.findViewById(R.id.tv_duration);
        dosageView = (TextView) view.findViewById(R.id.tv_dosage);
        intensityView = (TextView) view.findViewById(R.id.tv_intensity);
        typeView = (TextView) view.findViewById(R.id.tv_type);
        notesView = (LinedEditText) view.findViewById(R.id.lv_notes);
        editButton = (Button) view.findViewById(R.id.btn_edit);
        deleteButton = (Button) view.findViewById(R.id.btn_delete);
    }

    private void initDb() {
        dbHelper = DbHelper.getInstance(getActivity());
        database = dbHelper.getDatabase();
        planDao = new EntryRepository(database);
    }


    /**
     * 0, 1 and 2 map to light, medium and heavy; any other value gives an empty string.
     */
    private String intensityLabel(int intensityVal) {
        String label = "";
        switch (intensityVal) {
            case 0:
                label = getResources().getString(R.string.plan_light);
                break;
            case 1:
                label = getResources().getString(R.string.plan_medium);
                break;
            case 2:
                label = getResources().getString(R.string.plan_heavy);
                break;
        }
        return label;
    }

    private void fillViews() {
        if (plan != null) {
            Resources r = getResources();
            // The insulin type is used as an index into this array, so it must lie within the
            // array's bounds.
            String[] typeArray = r.getStringArray(R.array.isulin_type);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(plan.getTimestamp());
            Locale defaultLocale = getResources().getConfiguration().locale;
            dateLabel.setText(DateUtils.formatDateTime(getActivity(), defaultLocale, cal.getTime(), false, false));
            timeLabel.setText(DateUtils.formatTime(getActivity(), cal.getTime()));
            // Plan type chooses the fields to fill: 0 carbs, 1 duration and intensity, 2 dosage
            // and insulin type; for any other type only date, time and notes are shown.
            switch (plan.getPlanType()) {
                case 0:
                    carbsView.setText(plan.getCarbs());
                    break;
                case 1:
                    durationView.setText(plan.getDuration());
                    intensityView.setText(intensityLabel(plan.getIntensity()));
                    break;
                case 2:
                    dosageView.setText(String.valueOf(plan.getDosage()));
                    typeView.setText(String.valueOf(typeArray[plan.getInsulinType()]));
                    break;
            }
            notesView.setText(plan.getNotes());
        }
    }

    private void setListeners() {
        rootLayout2.setOnClickListener(this);
        notesView.setOnClickListener(this);
        editButton.setOnClickListener(editClickListener);
        deleteButton.setOnClickListener(deleteClickListener);
    }

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            EditPlanFragment.this.confirmDelete(getString(R.string.plan_delete_question));
        }
    };

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The child dialog cannot be cancelled, so it ends only through its save listener.
            NewPlanFragment dlg = NewPlanFragment.newInstance(plan.getId());
            dlg.setCancelable(false);
            dlg.show(getChildFragmentManager(), "FRAGMENT_NEW_PLAN2");
            dlg.setPlanSaveListener(new DialogResultListener() {
                @Override
                public void onResult(Dialog dialog, final boolean cancelled, DiaryEntry plan) {
                    // The child's result is relayed unchanged, and this dialog then closes
                    // whatever the outcome.
                    if (saveListener != null) {
                        saveListener.onResult(dialog, cancelled, plan);
                    }
                    EditPlanFragment.this.dismiss();
                }
            });
        }
    };

    private void confirmDelete(String detail) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.confirm).setMessage(detail)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // countEntries is called on planDao, and whether it returned more than
                        // zero goes to saveListener as the cancelled flag, with no dialog and no
                        // entry.
                        int count = planDao.countEntries(plan);
                        if (saveListener != null) {
                            saveListener.onResult(null, count > 0, null);
                        }
                        EditPlanFragment.this.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        }).show();
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloaded on every start, so the fields follow the stored data after an edit; DEMO_MODE
        // defaults to false and is passed to the lookup.
        Bundle bundle = getArguments();
        if (bundle != null) {
            int id = bundle.getInt("EditPlanFragmentDiaryId");
            Object obj = PreferencesUtils.getPreference(getActivity(), "DEMO_MODE", false);
            boolean demoMode = Boolean.valueOf(obj.toString());
            plan = planDao.getEntryById(id,demoMode);
            fillViews();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Optional; with none set, edit and delete still close the dialog.
     */
    public void setSaveListener(DialogResultListener saveListener) {
        this.saveListener = saveListener;
    }
}
