/*
 * A dialog for entering one value at a chosen date and minute, which then reports it to a
 * RecordListener. The year through minute fields hold the chosen moment. The date and time pickers
 * update those fields, and updateValue fills the edit with any entry already stored at that exact
 * moment. Save parses the text and passes the value together with the moment; empty or unparsable
 * text is reported as a cancel instead. The dialog must be built with newInstance, because without
 * a listener onCreateView closes it at once.
 */
package app.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import app.model.Hba1cEntry;
import app.listener.RecordListener;
import app.util.DateUtils;
import app.util.UiUtils;
import app.util.NumberUtils;

import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.view.KeyboardAwareRelativeLayout;
import com.cyrobex.tdlink.hm.view.NoFutureDatePickerDialog;
import com.cyrobex.tdlink.hm.view.TimeRangePickerDialog;
import com.cyrobex.tdlink.hm.widget.edittext.AEditText;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class InputMeasuredFragment extends BaseDialogFragment {
	public static String TAG = "InputMeasuredDialogFragmet";
	private KeyboardAwareRelativeLayout keyboardLayout;
	private TextView dateText;
	private TextView titleText;
	private AEditText hba1cEdit;
	private Button saveButton;
	private Button cancelButton;
	private TimeRangePickerDialog timePicker;
	private NoFutureDatePickerDialog datePicker;
	private RecordListener listener;
	/**
	 * The moment being edited, in Calendar fields, so month counts from 0.
	 */
	private int year, month, day, hour, minute;
	/**
	 * Entries searched by updateValue to prefill the edit; they are provided by the caller through
	 * newInstance.
	 */
	private List<Hba1cEntry> records;

	private KeyboardAwareRelativeLayout.KeyboardStateListener keyboardListener = new KeyboardAwareRelativeLayout.KeyboardStateListener() {

		@Override
		public void onKeyboardStateChanged(int state) {
			switch (state) {
			// state -2: the input loses its focus
			case -2:
				// Clearing focus runs focusListener's focus-lost branch, which normalizes the
				// entered text.
				hba1cEdit.clearFocus();
				break;
			default:
				break;
			}
		}
	};
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			// Focus is cleared first so that focusListener reformats the text before save reads
			// it.
			if (hba1cEdit.isFocused())
				hba1cEdit.clearFocus();

			switch (view.getId()) {
			case R.id.btn_save:
				Calendar cal = Calendar.getInstance();
				// Seconds and milliseconds are zeroed so the reported moment matches the one
				// updateValue uses for lookup.
				cal.set(year, month, day, hour, minute, 0);
				cal.set(Calendar.MILLISECOND, 0);
				String value = hba1cEdit.getText().toString();
				// Empty input is reported with the cancel id, so the caller treats it as no entry.
				if (TextUtils.isEmpty(value)) {
					listener.onButtonClicked(InputMeasuredFragment.this, R.id.btn_cancel);
					break;
				}
				float t;
				try {
					// Accepts a comma as the decimal separator: "5,7" is parsed as 5.7.
					t = Float.parseFloat(value.replace(",", "."));
				} catch (NumberFormatException e) {
					listener.onButtonClicked(InputMeasuredFragment.this, R.id.btn_cancel);
					break;
				}
				listener.onValueEntered(InputMeasuredFragment.this, view.getId(), t, cal);
				break;
			case R.id.btn_cancel:
				listener.onButtonClicked(InputMeasuredFragment.this, view.getId());
				break;
			case R.id.tv_date:
				showDatePicker();
				break;
			// The title view shows the time, so tapping it opens the time picker.
			case R.id.tv_title:
				showTimePicker();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Strips one trailing comma or dot before closing the keyboard, so "6." becomes "6" and "6,5,"
	 * becomes "6,5".
	 */
	private AEditText.ImeBackListener imeBackListener = new AEditText.ImeBackListener() {
		@Override
		public void onImeBack(AEditText editView, String curStr) {
			String t = curStr.replaceAll(",$", "");
			t = t.replaceAll("\\.$", "");
			editView.setText(t);
			editView.clearFocus();
			UiUtils.toggleEditTextKeyboard(getActivity(), editView, View.GONE);
		}
	};
	private OnFocusChangeListener focusListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View view, boolean gained) {
			// While focused, input is limited to 5 characters, for example "12.34".
			if (gained) {
				InputFilter[] filters;
				int maxlen = 0;
				switch (view.getId()) {
				case R.id.et_hba1c:
					maxlen = 5;
					break;
				default:
					break;
				}

				if (maxlen > 0) {
					filters = new InputFilter[1];
					filters[0] = new LengthFilter(maxlen);
					((AEditText) view).setFilters(filters);
				}
			} else {
				// On focus loss the text is parsed with a dot separator and reformatted for the
				// locale. If parsing fails, the dot-replaced text is kept. The length filter is
				// set to the final text's length before setText, so the text is not cut; empty
				// text leaves the filters untouched.
				InputFilter[] filters = null;
				switch (view.getId()) {
				case R.id.et_hba1c:
					filters = new InputFilter[1];
					String v = ((EditText) view).getText().toString();
					if (TextUtils.isEmpty(v))
						break;
					v = v.replace(",", ".");
					try {
						Double dv = Double
								.valueOf(v);
						v = NumberUtils.formatNumberForLocale(getActivity(), dv);
					} catch (NumberFormatException e) {
					}
					filters[0] = new LengthFilter(v.length());
					((EditText) view).setFilters(filters);
					((EditText) view).setText(v);
					break;
				}
			}
		}
	};

	/**
	 * A public no-argument constructor lets the system recreate the fragment; when it does,
	 * listener stays null.
	 */
	public InputMeasuredFragment() {

	}

	public static InputMeasuredFragment newInstance(RecordListener listener,
			List<Hba1cEntry> records) {
		InputMeasuredFragment f = new InputMeasuredFragment();
		f.listener = listener;
		f.records = records;
		return f;
	}

	private void bindListeners() {
		keyboardLayout.setOnKeyboardStateChangedListener(keyboardListener);
		hba1cEdit.setOnEditTextImeBackListener(imeBackListener);
		hba1cEdit.setOnFocusChangeListener(focusListener);
		dateText.setOnClickListener(clickListener);
		titleText.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
	}

	private void bindViews(View rootView) {
		keyboardLayout = (KeyboardAwareRelativeLayout) rootView
				.findViewById(R.id.root);
		dateText = (TextView) rootView.findViewById(R.id.tv_date);
		titleText = (TextView) rootView.findViewById(R.id.tv_title);
		hba1cEdit = (AEditText) rootView.findViewById(R.id.et_hba1c);
		saveButton = (Button) rootView.findViewById(R.id.btn_save);
		cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
	}

	/**
	 * Starts at the current minute, shows it in both text views and prefills any value already
	 * stored at that time.
	 */
	private void initDefaults() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.SECOND, 0);
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH);
		day = cal.get(Calendar.DAY_OF_MONTH);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);
		String date = DateUtils.formatDateTimePattern(getActivity(), getActivity().getResources()
				.getConfiguration().locale, cal.getTime(), false, false, false);
		String time = DateUtils.formatTime(getActivity(), cal.getTime());
		dateText.setText(date);
		titleText.setText(time);
		updateValue(cal);
	}

	/**
	 * Dismisses any open date picker so only one exists at a time. The new one starts on the
	 * chosen date, and picking a date keeps the chosen hour and minute.
	 */
	private void showDatePicker() {
		if (datePicker != null) {
			datePicker.dismiss();
			datePicker = null;
		}

		datePicker = new NoFutureDatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						InputMeasuredFragment.this.year = year;
						InputMeasuredFragment.this.month = monthOfYear;
						InputMeasuredFragment.this.day = dayOfMonth;
						Calendar cal = Calendar.getInstance();
						cal.set(InputMeasuredFragment.this.year,
								InputMeasuredFragment.this.month,
								InputMeasuredFragment.this.day,
								InputMeasuredFragment.this.hour,
								InputMeasuredFragment.this.minute, 0);
						Date date = cal.getTime();
						String text = DateUtils.formatDateTimePattern(getActivity(), getActivity()
								.getResources().getConfiguration().locale,
								date, false, false, false);
						dateText.setText(text);
						updateValue(cal);
					}

				}, year, month, day);
		datePicker.setCancelable(true);
		datePicker.setCanceledOnTouchOutside(true);
		datePicker.show();
	}

	/**
	 * The time picker is bounded to the chosen day, from 00:00 to 23:59. If that day is today, the
	 * upper bound becomes the current time: at 14:30, the latest time it allows is 14:30.
	 */
	private void showTimePicker() {
		if (timePicker != null) {
			timePicker.dismiss();
			timePicker = null;
		}

		timePicker = new TimeRangePickerDialog(getActivity(),
				new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						hour = hourOfDay;
						InputMeasuredFragment.this.minute = minute;
						Calendar cal = Calendar.getInstance();
						cal.set(year, month, day, hour,
								InputMeasuredFragment.this.minute, 0);
						Date date = cal.getTime();
						String text = DateUtils.formatTime(getActivity(), date);
						titleText.setText(text);
						updateValue(cal);
					}

				}, hour, minute, true);

		Calendar minCal = Calendar.getInstance();
		minCal.set(year, month, day, 0, 0, 0);

		Calendar maxCal = Calendar.getInstance();
		maxCal.set(year, month, day, 23, 59, 0);
		Calendar nowCal = Calendar.getInstance();
		if (maxCal.after(nowCal))
			maxCal.set(year, month, day, nowCal.get(Calendar.HOUR_OF_DAY),
					nowCal.get(Calendar.MINUTE), 0);
		timePicker.setMinTime(minCal);
		timePicker.setMaxTime(maxCal);
		timePicker.setCancelable(true);
		timePicker.setCanceledOnTouchOutside(true);
		timePicker.show();
	}

	private void updateValue(Calendar cal) {
		cal.set(Calendar.MILLISECOND, 0); // entries are kept to the minute
		// A result of -1 means no entry exists at this exact millisecond, and the edit is cleared.
		int idx = Hba1cEntry.findIndexByTime(records, cal.getTimeInMillis());
		String text = "";
		if (idx != -1) {
			float val = (float) records.get(idx).getValue();
			text = NumberUtils.formatNumberForLocale(getActivity(), val);
			hba1cEdit.setText(text);
		} else
			hba1cEdit.setText("");
	}

	@Override
	public void onStop() {
		super.onStop();
		hba1cEdit.clearFocus();
		if (timePicker != null) {
			timePicker.dismiss();
			timePicker = null;
		}

		if (datePicker != null) {
			datePicker.dismiss();
			datePicker = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.input_measured, container,
				false);
		// Not cancelable, so only Save or Cancel closes the dialog.
		setCancelable(false);
		bindViews(rootView);
		// recreated by the system without the screen that opened it: close, as Cancel does
		if (listener == null) {
			dismiss();
			return rootView;
		}
		// Listeners are bound before initDefaults, because initDefaults sets the edit's text
		// through updateValue.
		bindListeners();
		initDefaults();
		return rootView;
	}

}
