/*
 * Shows a bottom action-sheet wheel of strings when this non-editable text field is clicked, and
 * reports the tapped item through a listener. The caller sets the list with setList and the
 * current value with setValue. Each click reuses one dialog, which is built on the first click. It
 * calls onOpen, then places the wheel on the current value. A tapped row is reported only if it
 * differs from the value, and every close afterwards reports a null button and a null result.
 */
package com.cyrobex.tdlink.hm.widget.actionsheet;

import adapter.ArrayWheelAdapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;

import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.widget.wheel.WheelView;

import java.util.List;

import listener.OnWheelChangedListener;

public class ListWheelButton extends AppCompatEditText {
	private List<String> items;
	private Object value;

	private WheelView wheelView;
	private ListWheelResultListener resultListener;
	private Dialog dialog;
	private ListWheelButton self;

	public interface ListWheelResultListener {
		public void onOpen(ListWheelButton button);
		public void onResult(ListWheelButton button, Object ret);
	}

	/**
	 * Runs when a wheel row is tapped, and checks pos against the adapter count before reading the
	 * row text. The stored value is compared as text only when it is an Integer or String, so
	 * value 5 and row "5" count as unchanged and send no result. The field's own value is not
	 * updated here.
	 */
	private OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int pos) {
			if (pos < wheel.getViewAdapter().getItemsCount()) {
				String curValue = ((ListWheelAdapter)wheel.getViewAdapter()).getItemText(pos).toString();
				String originValue = (value instanceof Integer || value instanceof String) ? String.valueOf(value) : "";
				if (!curValue.equals(originValue) && resultListener != null)
					resultListener.onResult(self, curValue);
				dialog.dismiss();
			}
		}
	};

	/**
	 * Fires on every close, whether from a selection, a touch outside or dismissDialog, so
	 * listeners must accept a null button and a null result.
	 */
	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			if (resultListener != null) {
				resultListener.onResult(null,  null);
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(v);
			}
		};

	private class ListWheelAdapter extends ArrayWheelAdapter {
		private List<String> items;

		public ListWheelAdapter(Context context, List<String> items) {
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

	public ListWheelButton(Context context, AttributeSet attr) {
		super(context, attr);
		
		setFocusable(false);
		setFocusableInTouchMode(false);
		setOnClickListener(clickListener);

		self = this;
	}
  
	private void setupWheel() {
		wheelView = (WheelView)dialog.findViewById(R.id.wv);

		ListWheelAdapter adapter = (ListWheelAdapter)wheelView.getViewAdapter();
		// The adapter is rebuilt only when setList has replaced the list object since the last
		// open. This identity check keeps the existing adapter when the same list is shown again.
		if (adapter == null || adapter.items != items) {
			adapter = new ListWheelAdapter(getContext(), items);
			wheelView.setViewAdapter(adapter);
			wheelView.setVisibility(View.VISIBLE);
		}

		// Get value index
		if (adapter.getItemsCount()>0) {
			// List.indexOf compares with equals, so only a value equal to an item moves the wheel;
			// otherwise the wheel keeps its previous position.
			if (items.indexOf(value)!=-1)
				wheelView.setCurrentItem(items.indexOf(value));
		}

		// The dialog and its wheel are reused, so the tap listener is added only on the first open
		// and each tap sends one result.
		if (wheelView.getClickingListeners().size()<=0)
			wheelView.addClickingListener(wheelListener);
	}

	private void showDialog(View v) {
		if(dialog==null){
			dialog = new Dialog(getContext(),R.style.Theme_ActionSheet);
			dialog.setContentView(R.layout.actionsheet_wheel);
			dialog.setOnDismissListener(dismissListener);
			dialog.setCanceledOnTouchOutside(true);
		}

		// onOpen runs before setupWheel, so a listener can call setValue or setList here and the
		// wheel will reflect it.
		if (resultListener!=null) {
			resultListener.onOpen(self);
		}
		
		setupWheel();
		
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom; // 添加动画
		dialog.show();
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void dismissDialog() {
		if(dialog!=null)
			dialog.dismiss();
	}

	/**
	 * A negative index or an unset list gives an empty string. An index past the end goes to
	 * List.get, which throws IndexOutOfBoundsException.
	 */
	public String getItem(int index) {
		if (index>=0 && items!=null)
			return items.get(index);
		else
			return "";
	}
	
	public int indexOfItem(Object value) {
		if (value!=null && items!=null)
			return items.indexOf(value);
		else
			return -1;
	}

	public void setList(List<String> newItems) {
		items = newItems;
	}

	public void setOnResultListener(ListWheelResultListener listener) {
		resultListener = listener;
	}

	public void setValue(Object newValue) {
		value = newValue;
	}

}
