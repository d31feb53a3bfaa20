/*
 * Lets the user pick a sub-slot type from a string-array resource on a bottom action-sheet wheel
 * opened by clicking this field. The items are loaded once in the constructor, while the dialog,
 * adapter and tap listener are created on the first open and reused. Each open calls onOpen,
 * positions the wheel by a case-insensitive match against the value from setValue, then shows the
 * sheet. A tapped row that differs from the value is reported with its text and position, and
 * every close afterwards reports null, null and -1.
 */
package com.cyrobex.tdlink.hm.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.widget.edittext.AEditText;
import com.cyrobex.tdlink.hm.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import adapter.ArrayWheelAdapter;

import listener.OnWheelChangedListener;

public class SubSlotWheelButton extends AEditText {
	private List<String> items;
	private String value;
	
  private WheelView wheelView;
	private SubSlotResultListener resultListener;
	private Dialog dialog;
	private SubSlotWheelButton self;

	public interface SubSlotResultListener {
		public void onOpen(SubSlotWheelButton button);
		public void onResult(SubSlotWheelButton button, String value, int subslot);
	}

	/**
	 * Reports the row position as subslot, which equals its index in items because the adapter
	 * holds a copy in the same order. The stored value is not changed here, so the caller must
	 * call setValue to keep it current.
	 */
	private OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int pos) {
			if (pos < wheel.getViewAdapter().getItemsCount()) {
				String curValue = ((SubSlotItemAdapter)wheel.getViewAdapter()).getItemText(pos).toString();
				String originValue = value;
				if (!curValue.equals(originValue) && resultListener != null)
					resultListener.onResult(self, curValue, pos);
				dialog.dismiss();
			}
		}
	};

	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			if (resultListener != null) {
				resultListener.onResult(null, null, -1);
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the sheet only while the view is not focusable. The constructor turns
				// focus off, so a caller that makes the view focusable again gets no dialog.
				if(!v.isFocusable()){
					showDialog(v);
				}
			}
		};

	private class SubSlotItemAdapter extends ArrayWheelAdapter {
		private List<String> items;

		public SubSlotItemAdapter(Context context, List<String> items) {
			super(context, R.layout.sub_slot_wheel_widget_item, 0);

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

	public SubSlotWheelButton(Context context, AttributeSet attr) {
		super(context, attr);
		
		setFocusable(false);
		setFocusableInTouchMode(false);
		setOnClickListener(clickListener);

		self = this;
		
		loadItems();
	}
  
	private void setupWheel() {
		wheelView = (WheelView)dialog.findViewById(R.id.wv);

		SubSlotItemAdapter adapter = (SubSlotItemAdapter)wheelView.getViewAdapter();
		// The adapter gets its own copy of items, so later changes to items do not change the
		// wheel rows.
		if (adapter == null) {
			List<String> list = new ArrayList<String>();
			for(String item : items) {
				list.add(item);
			}
			adapter = new SubSlotItemAdapter(getContext(), list);
			wheelView.setViewAdapter(adapter);
			wheelView.setVisibility(View.VISIBLE);
		}

		// Get value index; the last item is used when the value is not found
		if (adapter.getItemsCount()>0) {
			int index = 0;
			// value must be non-null here. An empty value selects the first row. Any other value
			// starts at the last row and moves to the first item whose lowercase text matches, so
			// with rows A, B, C a value "b" selects index 1 and "x" selects index 2.
			if(this.value.length() > 0) {
				index = adapter.getItemsCount()-1;
				for(int i = 0; i < items.size(); i ++) {
					String item = items.get(i);
					boolean match = this.value.toLowerCase(Locale.US).equals(item.toLowerCase());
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

	private void loadItems() {
		if(items == null) {
			items = new ArrayList<String>();
		}
		// Clearing first means a repeat call replaces the rows instead of appending duplicates.
		items.clear();
		String[] strings = getResources().getStringArray(R.array.sub_slot_type);
		for(String string : strings) {
			items.add(string);
		}
	}

	private void showDialog(View v) {
		if(dialog==null){
			dialog = new Dialog(getContext(),R.style.Theme_ActionSheet);
			dialog.setContentView(R.layout.actionsheet_wheel);
			dialog.setOnDismissListener(dismissListener);
			dialog.setCanceledOnTouchOutside(true);
		}

		if (resultListener!=null) {
			resultListener.onOpen(self);
		}
		
    setupWheel();
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
		dialog.show();
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void setOnResultListener(SubSlotResultListener listener) {
		resultListener = listener;
	}

	public void setValue(String newValue) {
		value = newValue;
	}

}
