/*
 * Lets the user pick a hospital name, or a trailing "other" row, on a bottom action-sheet wheel
 * opened by clicking this field. The constructor loads gateway entries from DemoDataManager, using
 * the DbHelper database and the DEMO_MODE preference. It drops any entry whose name is in
 * LocalDatabaseSchema.gatewayNames. Each open calls onOpen, builds the adapter on first use,
 * positions the wheel from the current value, then shows the sheet. A tapped row that differs from
 * the value becomes the new value and is reported, and every close reports a null button and a
 * null value.
 */
package com.cyrobex.tdlink.hm.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import app.demo.DemoDataManager;
import app.medical.LocalDatabaseSchema;
import app.util.DbHelper;
import app.util.PreferencesUtils;

import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.widget.edittext.AEditText;
import com.cyrobex.tdlink.hm.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.record.GatewayEntry;

import adapter.ArrayWheelAdapter;

import listener.OnWheelChangedListener;

public class TeleHealthWheelButton extends AEditText {
	private List<GatewayEntry> items;
	private String value;
  private DemoDataManager dataRepository;

	private WheelView wheelView;
	private TeleHealthResultListener resultListener;
	private Dialog dialog;
	private TeleHealthWheelButton self;
  private DbHelper databaseManager;
  private SQLiteDatabase database;

	public interface TeleHealthResultListener {
		public void onOpen(TeleHealthWheelButton button);
		public void onResult(TeleHealthWheelButton button, String value);
	}

	/**
	 * This updates value itself, so reopening the sheet lands on the last choice without a
	 * setValue call. Tapping the same row again sends no result.
	 */
	private OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int pos) {
			if (pos < wheel.getViewAdapter().getItemsCount()) {
				String curValue = ((TeleHealthItemAdapter)wheel.getViewAdapter()).getItemText(pos).toString();
				String originValue = value;
				if (!curValue.equals(originValue)) {
					value = curValue;
					if (resultListener != null) {
						resultListener.onResult(self, curValue);
					}
				}
				dialog.dismiss();
			}
		}
	};

	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			if (resultListener != null) {
				resultListener.onResult(null, null);
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				if(!v.isFocusable()){
					showDialog(v);
				}
			}
		};

	private class TeleHealthItemAdapter extends ArrayWheelAdapter {
		private List<String> items;

		public TeleHealthItemAdapter(Context context, List<String> items) {
			super(context, R.layout.note_wheel_widget_item, 0);

			this.items = items;
			setItemTextResource(R.id.tv_content);
		}

		@Override
		public int getItemsCount() {
			return items.size();
		}
		
		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			View view = super.getItem(index, convertView, parent);

			return view;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return items.get(index);
		}

		@Override
		protected int getItemResource(int index) {
			return 0;
		}
	}

	public TeleHealthWheelButton(Context context, AttributeSet attr) {
		super(context, attr);
		
		setFocusable(false);
		setFocusableInTouchMode(false);
		setOnClickListener(clickListener);

		self = this;
		
		loadData();
	}

	private void setupWheel() {
		wheelView = (WheelView)dialog.findViewById(R.id.wv);

		TeleHealthItemAdapter adapter = (TeleHealthItemAdapter)wheelView.getViewAdapter();
		if (adapter == null) {
			// Rows are the entry names in order plus the localized "other" string, so the adapter
			// has one more row than items. With three hospitals it has four rows, and index 3 is
			// "other".
			List<String> list = new ArrayList<String>();
			for(GatewayEntry item : items) {
				list.add(item.getName());
			}
			list.add(getContext().getResources().getString(R.string.other));
			adapter = new TeleHealthItemAdapter(getContext(), list);
			wheelView.setViewAdapter(adapter);
			wheelView.setVisibility(View.VISIBLE);
		}

		// Get value index; the last item ("other") is used when the value is not found
		if (adapter.getItemsCount()>0) {
			int index = 0;
			// value must be non-null here. An empty value selects row 0. Otherwise the last row,
			// "other", is used unless a name in items matches ignoring case, so a value not in the
			// list lands on "other".
			if(this.value.length() > 0) {
				index = adapter.getItemsCount()-1;
				for(int i = 0; i < items.size(); i ++) {
					GatewayEntry entry = items.get(i);
					String item = entry.getName();
					boolean match = this.value.toLowerCase(Locale.US).equals(item.toLowerCase(Locale.US));
					if(match) {
						index = i;
						break;
					}
				}
			}

			wheelView.setCurrentItem(index);
		}
		if (wheelView.getClickingListeners().size()<=0)
			wheelView.addClickingListener(wheelListener);
	}

	/**
	 * Returns true when value equals one of the gateway names exactly, case included. value must
	 * be non-null because equals is called on it.
	 */
	public static boolean isExcludedValue(String value) {
		for(int i = 0; i < LocalDatabaseSchema.gatewayNames.length; i ++) {
			if(value.equals(LocalDatabaseSchema.gatewayNames[i])) {
				return true;
			}
		}
		return false;
	}

	private void loadData() {
		// Boolean.valueOf on the preference's string form is true only for the text "true",
		// ignoring case; anything else means demo mode is off.
		boolean demoMode = Boolean.valueOf(PreferencesUtils.getPreference(getContext(), "DEMO_MODE", false).toString());
    databaseManager = DbHelper.getInstance(getContext());
    database = databaseManager.getDatabase();
		dataRepository = DemoDataManager.getInstance(database, demoMode);
		items = dataRepository.getHospitals(getContext());
		// Decrementing i after a removal revisits the same index, which now holds the next entry,
		// so adjacent excluded entries are all removed.
		for(int i = 0; i < items.size(); i ++) {
			GatewayEntry entry = items.get(i);
			if(isExcludedValue(entry.getName())) {
				items.remove(i);
				i --;
			}
		}
	}

	private void showDialog(View v) {
		if(dialog==null){
			dialog = new Dialog(getContext(),R.style.Theme_ActionSheet);
			dialog.setContentView(R.layout.actionsheet_wheel);
			dialog.setOnDismissListener(dismissListener);
			dialog.setCanceledOnTouchOutside(true);
		}

		// onOpen runs before setupWheel, so a setValue call made by the listener here decides the
		// starting row.
		if (resultListener!=null) {
			resultListener.onOpen(self);
		}
		
		setupWheel();
		
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
		dialog.show();
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void dismissDialog() {
		if(dialog!=null)
			dialog.dismiss();
	}

	public void setOnResultListener(TeleHealthResultListener listener) {
		resultListener = listener;
	}

	public void setValue(String newValue) {
		value = newValue;
	}

}
