/*
 * Lets the user choose an export period and an email address, then emails the measurements from
 * that period as CSV through ExportUtils. onCreateView binds the views and listeners and opens the
 * database-backed sources. onViewCreated reads the demo flag and loads every record, and onStart
 * restores the saved period into the picker. The period is stored as a day count in preferences:
 * picking a wheel entry saves it, and the export click reads it back to filter the loaded records.
 * loadRecords depends on measurementSource, so initServices in onCreateView has to run before
 * onViewCreated.
 */
package app.ui;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dao.MedicalRecordDao;
import app.demo.DemoDataManager;
import app.demo.RecordRepository;
import app.listener.ConfirmClickListener;
import app.medical.BloodGlucoseUnit;
import app.medical.DataRange;
import app.medical.GlucoseDisplayUnit;
import app.medical.NavTarget;
import app.model.GlucoseRecord;
import app.model.Measurement;
import app.model.MeasurementRecord;
import app.measure.MeasureType;
import app.util.DateUtils;
import app.util.DbHelper;
import app.util.UiUtils;
import app.util.ExportUtils;
import app.util.GlucoseUtils;
import app.util.PreferencesUtils;

import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.widget.actionsheet.ExportSlotWheelImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ExportFragment extends Fragment {

	/**
	 * Non-null while an error dialog is open, so showErrorDialog never stacks a second one; the
	 * dialog's confirm handler sets it back to null.
	 */
	private Dialog errorDialog;
	private DemoDataManager dataSource;
	private DbHelper dbHelper;
	private SQLiteDatabase database;
	private MedicalRecordDao recordRepository;
	private RecordRepository measurementSource;
	private List<Measurement> records;
	/**
	 * Reused for every export: filterRecords clears and refills it, and this same list is handed
	 * to sendCsvByEmail.
	 */
	private List<Measurement> filteredRecords = new ArrayList<Measurement>();
	private GlucoseDisplayUnit dataAccessInfo;
	private BloodGlucoseUnit settingsStore;
	private boolean demoMode;
	private TextView emailField;
	private Button exportButton;
	private ExportSlotWheelImageView periodPicker;
	private RelativeLayout buttonBar;

	/**
	 * An invalid address shows the error dialog and stops. Otherwise the filter is rebuilt from
	 * the currently saved period just before sending, so a period chosen since the last export is
	 * used.
	 */
	private OnClickListener exportClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String email = emailField.getText().toString();
			if (!ExportUtils.isValidEmail(email)) {
				showEmailError();
				return;
			}

			filterRecords();
			ExportUtils.sendCsvByEmail(getActivity(), getParentFragment().getChildFragmentManager(), filteredRecords,
					emailField.getText().toString());
		}
	};

	private OnClickListener backClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			navigate(NavTarget.Back, null);
		}
	};

	private ExportSlotWheelImageView.ResultListener periodListener = new ExportSlotWheelImageView.ResultListener() {

		@Override
		public void onOpened(ExportSlotWheelImageView view) {

		}

		@Override
		public void onSelected(ExportSlotWheelImageView view, String curText, int index) {
			// Index -1 means nothing was picked, so nothing is saved.
			if (index == -1) {
				return;
			} else {
				if (curText.equals(null)) {
					return;
				} else {
					periodPicker.setText(curText);
					// Stores the day count of the chosen range rather than its label, so the saved
					// value does not depend on the UI language; onStart turns it back into a
					// label.
					PreferencesUtils.savePreference(getActivity(), "EXPORT_TIME_PEROID", periodFromLabel(
							curText).getDays());
				}
			}
		}
	};

	private void showEmailError() {
		String msg = getContext().getString(R.string.err_4010);
		showErrorDialog(msg, false);
		emailField.setSelected(true);
	}

	private TextWatcher emailWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable arg0) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

	};

	/**
	 * Builds a window that ends at DateUtils.endOfDay of today and starts period days earlier; the
	 * ALL range reaches back 3650 days instead. For period 7, the start is the end of today minus
	 * seven days. Entries that fall exactly on either bound are kept, because only strictly
	 * earlier or later times are skipped.
	 */
	private void filterRecords() {
		filteredRecords.clear();
		int period = (Integer) PreferencesUtils.getPreference(getActivity(), "EXPORT_TIME_PEROID",
				DataRange.ALL.getDays());
		Calendar cal = Calendar.getInstance();
		Date endingDate = DateUtils.endOfDay(Calendar.getInstance().getTime());
		cal = Calendar.getInstance();
		cal.setTime(endingDate);
		// ALL goes back 3650 days (about ten years)
		cal.add(Calendar.DAY_OF_MONTH, period == DataRange.ALL.getDays() ? -3650
				: -period);
		Date startingDate = cal.getTime();
		for (int i = 0; i < records.size(); i++) {
			Measurement entry = records.get(i);
			Date time;
			// Every entry that is not a GlucoseRecord is cast to MeasurementRecord, so records may
			// hold only these two kinds.
			if (entry instanceof GlucoseRecord) {
				time = ((GlucoseRecord) entry).getDate();
			} else {
				time = ((MeasurementRecord) entry).getDate();
			}

			if (time.getTime() < startingDate.getTime()
					|| time.getTime() > endingDate.getTime())
				continue;
			filteredRecords.add(entry);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		int period = (Integer) PreferencesUtils.getPreference(getActivity(), "EXPORT_TIME_PEROID",
				DataRange.ALL.getDays());
		periodPicker.setText(periodLabel(period));
		periodPicker.setValue(periodLabel(period));
	}

	private void bindViews(View rootView) {
		emailField = (EditText) rootView.findViewById(R.id.tv_email);
		exportButton = (Button) rootView.findViewById(R.id.btn_export);
		periodPicker = (ExportSlotWheelImageView) rootView
				.findViewById(R.id.list_time_peroid);
		buttonBar = (RelativeLayout) rootView
				.findViewById(R.id.top_button_bar_background);
	}

	/**
	 * Maps a day count to its localized label by comparing it with each DataRange; any unmatched
	 * count falls back to the "all" string.
	 */
	private String periodLabel(int period) {
		if (period == DataRange.ALL.getDays()) {
			return getContext().getString(R.string.all);
		} else if (period == DataRange.SEVENDays.getDays()) {
			return getContext().getString(R.string.seven_days);
		} else if (period == DataRange.FOURTEENDays.getDays()) {
			return getContext().getString(R.string.fourteen_days);
		} else if (period == DataRange.THIRTYDays.getDays()) {
			return getContext().getString(R.string.thirty_days);
		} else if (period == DataRange.NINETYDays.getDays()) {
			return getContext().getString(R.string.ninety_days);
		}
		return getContext().getString(R.string.all);
	}

	/**
	 * Inverse of periodLabel: it compares against the same localized strings, and an unmatched
	 * label gives DataRange.ALL.
	 */
	private DataRange periodFromLabel(String label) {
		if (label.equals(getContext().getString(R.string.all))) {
			return DataRange.ALL;
		} else if (label.equals(getContext().getString(R.string.seven_days))) {
			return DataRange.SEVENDays;
		} else if (label.equals(getContext().getString(R.string.fourteen_days))) {
			return DataRange.FOURTEENDays;
		} else if (label.equals(getContext().getString(R.string.thirty_days))) {
			return DataRange.THIRTYDays;
		} else if (label.equals(getContext().getString(R.string.ninety_days))) {
			return DataRange.NINETYDays;
		}
		return DataRange.ALL;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The preference is turned into text and then parsed, so a stored Boolean and a stored
		// "true" string both give true.
		demoMode = Boolean.valueOf(PreferencesUtils.getPreference(getActivity(), "DEMO_MODE",
				false).toString());
		loadRecords();
	}

	/**
	 * Reads both unit settings, then loads every record. Each glucose entry gets its display name
	 * from a second lookup by its own id under the same demo flag.
	 */
	private void loadRecords() {
		dataAccessInfo = GlucoseUtils.getGlucoseUnit(getActivity());
		settingsStore = GlucoseUtils.getCholesterolUnit(getActivity());
		records = measurementSource.getRecordsByType(null, demoMode);
		Measurement entry;
		if (records != null) {
			for (int i = 0; i < records.size(); i++) {
				entry = records.get(i);
				if (entry instanceof GlucoseRecord) {
					((GlucoseRecord) entry).getMeasuredValue();
					entry.setDisplayName(measurementSource.getRecordById(entry.getId(),
							demoMode).getDisplayName());
				} else {
					MeasurementRecord record = ((MeasurementRecord) entry);
					record.getPrimaryValue();
					record.getSecondaryValue();
					MeasureType hematocrit = MeasureType.HEMATOCRIT;
				}
			}
		}
	}

	public static ExportFragment newInstance() {
		return new ExportFragment();
	}

	/**
	 * Reads the demo flag itself, because it runs in onCreateView, before onViewCreated sets
	 * demoMode. It opens the database once through DbHelper and builds the data sources on that
	 * same database.
	 */
	private void initServices() {
		boolean demo = Boolean.valueOf(PreferencesUtils.getPreference(getActivity(), "DEMO_MODE",
				false).toString());
		dbHelper = DbHelper.getInstance(getActivity());
		database = dbHelper.getDatabase();
		dataSource = DemoDataManager.getInstance(database, demo);
		recordRepository = new MedicalRecordDao(database);
		measurementSource = RecordRepository.getInstance(database,
				demo);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.export_service, container,
				false);
		bindViews(rootView);
		bindListeners();
		initServices();
		return rootView;
	}

	/**
	 * Back pops the parent fragment's child back stack. Tab pops as well, then switches the
	 * MainActivity tab named by param, so Tab needs a non-null param.
	 */
	public void navigate(NavTarget what, Object param) {
		switch (what) {
		case Back:
			getParentFragment().getChildFragmentManager().popBackStack();
			break;
		case Tab:
			TabHost host = ((MainActivity) getActivity()).getTabHost();
			if (host != null) {
				getParentFragment().getChildFragmentManager().popBackStack();
				host.setCurrentTabByTag(param.toString());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Opens a confirm dialog only when none is tracked. Confirming dismisses it and clears the
	 * reference so that a later error can show again.
	 */
	private void showErrorDialog(String errStr, boolean isHtml) {
		if (errorDialog == null) {
			errorDialog = UiUtils
					.showCustomConfirmDialog(getActivity(), false, getString(R.string.error),
							errStr, new ConfirmClickListener() {

								@Override
								public void onClick(Dialog dialog, View view) {
									if (dialog != null) {
										dialog.dismiss();
										errorDialog = null;
									}
								}
							});
		}
	}

	/**
	 * Tapping the top button bar acts as a back action.
	 */
	public void bindListeners() {
		periodPicker.setOnResultListener(periodListener);
		emailField.addTextChangedListener(emailWatcher);
		exportButton.setOnClickListener(exportClickListener);
		buttonBar.setOnClickListener(backClickListener);
	}
}
