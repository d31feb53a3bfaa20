/*
 * Shows a three-row table of average blood glucose, estimated HbA1C and a reliability figure for
 * the current month and the two before it, reading lists and unit fields inherited from the
 * superclass. onCreateView binds the views, wires the click listeners and calls loadData, which
 * writes the unit captions and fills the rows; loadData runs again after a measured HbA1C is
 * saved. Saving or cancelling in the input dialog changes both the repository and the in-memory
 * records list, and a saved value is also passed to setHba1cOffset before the table is reloaded.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrobex.tdlink.hm.R;

import app.listener.DialogResultListener;
import app.medical.GlucoseDisplayUnit;
import app.medical.Hba1cUnit;
import app.medical.NavTarget;
import app.model.Hba1cEntry;
import app.util.GlucoseUtils;
import app.util.PreferencesUtils;

import java.util.Calendar;
import java.util.List;

/**
 * Implements HbA1C screen.
 */
public class BgHba1cFragment extends Hba1cTrendFragment {
	/**
	 * Column captions, filled by loadData with the unit selected by the inherited unit fields and
	 * wrapped in parentheses.
	 */
	private TextView bgUnitView;
	private TextView hba1cUnitView;
	private TextView reliabilityUnitView;

	/**
	 * Row for index 0 of the inherited lists; the two groups below show indexes 1 and 2.
	 */
	private TextView thisMonthBgView;
	private TextView thisMonthHba1cView;
	private TextView thisMonthReliabilityView;

	private TextView monthAgo1BgView;
	private TextView monthAgo1Hba1cView;
	private TextView monthAgo1ReliabilityView;

	private TextView monthAgo2BgView;
	private TextView monthAgo2Hba1cView;
	private TextView monthAgo2ReliabilityView;

	private ImageButton backButton;
	private ImageButton helpButton;
	private Button inputMeasuredButton;
	
	/**
	 * Dismissed and cleared in onStop when set.
	 */
	private Dialog dialog;
	private RelativeLayout topButtonBar;

	/**
	 * The open input dialog, or null; a non-null value stops a second dialog from opening, and the
	 * result listener clears it.
	 */
	private InputMeasuredFragment inputFragment;

	/**
	 * Displays results on screen.
	 */
	private void updateValues() {
		// this month
		showRow(bgAverages.get(0), hba1cValues.get(0), trendLevels.get(0),
				thisMonthBgView, thisMonthHba1cView, thisMonthReliabilityView);
		
		// month ago 1
		showRow(bgAverages.get(1), hba1cValues.get(1), trendLevels.get(1), 
				monthAgo1BgView, monthAgo1Hba1cView, monthAgo1ReliabilityView);
		
		// month ago 2
		showRow(bgAverages.get(2), hba1cValues.get(2), trendLevels.get(2), 
				monthAgo2BgView, monthAgo2Hba1cView, monthAgo2ReliabilityView);
	}
	
	/**
	 * Sets BG, HbA1C, and reliability to the corresponding labels
	 * of a row.
	 */
	private void showRow(float bg, float hba1c, int reliability, 
			TextView bgLabel, TextView hba1cLabel, TextView reliabilityLabel) {
		// A zero in any column means no data and shows the no_value string instead; for example bg
		// 0 gives no_value, while a nonzero bg is formatted in glucoseUnit.
		if (bg == 0) {
			bgLabel.setText(R.string.no_value);
		} else {
			bgLabel.setText(GlucoseUtils.formatGlucoseValue(bg,
					glucoseUnit, getResources()));
		}
		
		if (hba1c == 0) {
			hba1cLabel.setText(R.string.no_value);
		} else {
			hba1cLabel.setText(GlucoseUtils.formatHba1cValue(hba1c,
					hba1cUnit, getResources()));
		}

		// Reliability is an integer printed as is, so 3 becomes "3".
		if (reliability == 0) {
			reliabilityLabel.setText(R.string.no_value);
		} else {
			reliabilityLabel.setText(String.valueOf(reliability));
		}
	}

	/**
	 * Looks up every view field from the inflated layout; it must run before setListeners and
	 * loadData, which dereference these fields.
	 */
	private void bindViews(View view) {
		backButton = (ImageButton) view.findViewById(R.id.btn_back);
		helpButton = (ImageButton) view.findViewById(R.id.iv_help);
		bgUnitView = (TextView) view.findViewById(R.id.tv_bg_unit);
		hba1cUnitView = (TextView) view.findViewById(R.id.tv_hba1c_unit);
		reliabilityUnitView = (TextView) view
				.findViewById(R.id.tv_reliability_unit);
		thisMonthBgView = (TextView) view
				.findViewById(R.id.tv_this_moth_bg);
		thisMonthHba1cView = (TextView) view
				.findViewById(R.id.tv_this_month_hba1c);
		thisMonthReliabilityView = (TextView) view
				.findViewById(R.id.tv_this_month_reliability);
		monthAgo1BgView = (TextView) view
				.findViewById(R.id.tv_month_ago_1_bg);
		monthAgo1Hba1cView = (TextView) view
				.findViewById(R.id.tv_month_ago_1_hba1c);
		monthAgo1ReliabilityView = (TextView) view
				.findViewById(R.id.tv_month_ago_1_reliability);
		monthAgo2BgView = (TextView) view
				.findViewById(R.id.tv_month_ago_2_bg);
		monthAgo2Hba1cView = (TextView) view
				.findViewById(R.id.tv_month_ago_2_hba1c);
		monthAgo2ReliabilityView = (TextView) view
				.findViewById(R.id.tv_month_ago_2_reliability);
		inputMeasuredButton = (Button) view.findViewById(R.id.btn_input_measured);
		topButtonBar = (RelativeLayout) view.findViewById(R.id.top_button_bar_background);
	}

	public static BgHba1cFragment newInstance() {
		return new BgHba1cFragment();
	}

	private void setListeners() {
		backButton.setOnClickListener(buttonClickListener);
		helpButton.setOnClickListener(buttonClickListener);
		inputMeasuredButton.setOnClickListener(buttonClickListener);
		// A tap on the top bar background pops the parent fragment's back stack.
		topButtonBar.setOnClickListener(topBarClickListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	protected void loadData() {
		// Runs the superclass load before the unit fields and lists are read below and in
		// updateValues.
		super.loadData();
		
		// The mg/dL caption is the default and is replaced only when glucoseUnit is mmolL; the
		// HbA1C caption follows the same pattern.
		bgUnitView.setText("(" + getString(R.string.mg_dl) + ")");
		if (glucoseUnit == GlucoseDisplayUnit.mmolL) {
			bgUnitView.setText("(" + getString(R.string.mmol_l) + ")");
		}

		hba1cUnitView.setText("(" + getString(R.string.po) + ")");
		if (hba1cUnit == Hba1cUnit.mmolL) {
			hba1cUnitView.setText("(" + getString(R.string.mol) + ")");
		}

		reliabilityUnitView.setText("(" + getString(R.string.po) + ")");

		updateValues();
	} // end of loadData

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view returned by the superclass is not used; this fragment returns its own inflated
		// layout.
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.bg_hba1c, container, false);

		bindViews(view);
		setListeners();
		loadData();

		return view;
	}

	private DialogResultListener dialogResultListener = new DialogResultListener() {
		@Override
		public void onDialogResult(androidx.fragment.app.DialogFragment fragment, int clickedButtonId,
				Object... objs) {
			// The dialog is dismissed and inputFragment cleared before the result is handled, so a
			// new input dialog can be opened later.
			if (fragment != null) {
				fragment.dismiss();
				inputFragment = null;
			
				if (clickedButtonId == R.id.btn_cancel) { // cancelled
					// On cancel, a single Calendar extra marks an entry to remove, and the record
					// with that exact time is deleted from the repository and from records; with
					// no extra, or with no match (index -1), nothing changes.
					if (objs.length == 1) {
						Calendar cal = (Calendar) objs[0];
						
						int pos = Hba1cEntry.findIndexByTime(records, cal.getTimeInMillis());
						if (pos != -1) {
							hba1cRepo.deleteItemById(records.get(pos).getId());
							records.remove(pos);
						}
					}
				} else if (clickedButtonId == R.id.btn_save) {
					// The save extras are the measured value (objs[0], parsed from its string
					// form) and its Calendar (objs[1]); the demo preference is stored with the
					// entry as 1 or 0.
					boolean isDemo = Boolean.valueOf(PreferencesUtils.getPreference(
							getActivity(), "DEMO_MODE", false).toString());
					int demoMode = isDemo ? 1 : 0;
					
					float hba1c = Float.valueOf(objs[0].toString());
					Calendar measured = (Calendar) objs[1];
					
					List<Float> hba1cs = getHba1cValues();
					// For a period index of 6 or more, the next step uses an estimate of 0f
					// instead of looking up the list.
					int index = getPeriodIndex(measured.getTimeInMillis());
					// The estimate for the measured period plus the current offset is handed to
					// setHba1cOffset together with the measured value.
					float hba1cValue = index < 6 ? hba1cs.get(index) + getHba1cOffset() : 0f;
					setHba1cOffset(index, hba1cValue, hba1c);
					
					Hba1cEntry record = new Hba1cEntry();
					record.setDemoMode(demoMode);
					record.setTimeMillis(measured.getTimeInMillis());
					record.setValue(hba1c);

					// An entry with the same time is replaced: the new record takes its id before
					// saving and overwrites its list slot; otherwise the record is saved and
					// inserted at the front of records.
					int pos = Hba1cEntry.findIndexByTime(
							records, measured.getTimeInMillis());
					if (pos != -1) {
						record.setId(records.get(pos).getId());
						hba1cRepo.saveItem(record);
						records.set(pos, record);
					} else {
						hba1cRepo.saveItem(record);
						records.add(0, record);
					}
					
					// Reloads so the table shows the new offset and records.
					loadData();
				}
			}
		}		
	};

	/**
	 * Handles clicks on the back, help and input buttons.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();

			// back button
			if (id == R.id.btn_back) {
				handleNavigation(NavTarget.Back, null);
			} 
			// enter a measured HbA1C
			else if (id == R.id.btn_input_measured) {
				// Ignores the tap while an input dialog is already open, for example on a fast
				// double tap.
				if (inputFragment != null) return;
				inputFragment = InputMeasuredFragment.newInstance(dialogResultListener, records);
				inputFragment.show(getFragmentManager(), InputMeasuredFragment.TAG);
			} 
			// help dialog
			else if (id == R.id.iv_help) {
				HelpHba1cFragment helpFragment = HelpHba1cFragment.newInstance();
				helpFragment.show(getFragmentManager(), "FRAGMENT_HELP_DIALOG_HBA1C");
			}
		}
	};
	
	/**
	 * Handles taps on the top bar background.
	 */
	private View.OnClickListener topBarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getParentFragment().getFragmentManager().popBackStack();
		}
	};
} // end of BgHba1cFragment
