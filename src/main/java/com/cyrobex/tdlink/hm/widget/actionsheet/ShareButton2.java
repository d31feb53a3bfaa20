/*
 * Opens a bottom action-sheet wheel with two fixed rows, an email entry and cancel, when this
 * image button is clicked, and maps the tapped row to a ShareData value for the listener. The
 * dialog and its adapter are built on the first click and reused, and the wheel is reset to the
 * first row on every open. Closing the sheet without tapping a row sends nothing, since no dismiss
 * listener is set.
 */
package com.cyrobex.tdlink.hm.widget.actionsheet;

import adapter.ArrayWheelAdapter;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;

import app.medical.ShareData;

import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;

import listener.OnWheelChangedListener;

public class ShareButton2 extends AppCompatImageButton {
    private WheelView wheelView;
	private ShareResultListener resultListener;
	private Dialog dialog;
	private ShareButton2 self;

	public interface ShareResultListener {
		public void onResult(ShareButton2 button, ShareData dataType);
	}

	/**
	 * Row positions map to results in the order setupWheel adds them: 0 gives ShareData.Email and
	 * 1 gives ShareData.Cancel, and any other position sends nothing. The dialog closes after a
	 * tap even when no listener is set.
	 */
	private OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int pos) {
			if (pos < wheel.getViewAdapter().getItemsCount()) {
				if (resultListener != null) {
					switch(pos) {
					case 0:
						resultListener.onResult(self, ShareData.Email);
						break;
					case 1:
						resultListener.onResult(self, ShareData.Cancel);
						break;
					}
				}
				dialog.dismiss();
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(v);
			}
		};

	private class ShareItemAdapter extends ArrayWheelAdapter {
		private List<String> items;

		public ShareItemAdapter(Context context, List<String> items) {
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

	public ShareButton2(Context context, AttributeSet attr) {
		super(context, attr);
		
		setOnClickListener(clickListener);

		self = this;
	}

	private void setupWheel() {
		// The row list is built on every open but used only when the adapter is first created, so
		// later opens keep the strings from the first list.
		List<String> items = new ArrayList<String>();
		items.add(getContext().getResources().getString(R.string.email_hint));
		items.add(getContext().getResources().getString(R.string.cancel));
		wheelView = (WheelView)dialog.findViewById(R.id.wv);

		ShareItemAdapter adapter = (ShareItemAdapter)wheelView.getViewAdapter();
		if (adapter == null) {
			adapter = new ShareItemAdapter(getContext(), items);
			wheelView.setViewAdapter(adapter);
			wheelView.setVisibility(View.VISIBLE);
		}

		if (adapter.getItemsCount()>0) {
			wheelView.setCurrentItem(0);
		}

		// Added only once because the dialog and wheel persist between opens; a second
		// registration would report each tap twice.
		if (wheelView.getClickingListeners().size()<=0)
			wheelView.addClickingListener(wheelListener);
	}

	private void showDialog(View v) {
		if(dialog==null){
			dialog = new Dialog(getContext(),R.style.Theme_ActionSheet);
			dialog.setContentView(R.layout.actionsheet_wheel);
			// Touching outside the sheet closes it without sending any result.
			dialog.setCanceledOnTouchOutside(true);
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

	public void setOnResultListener(ShareResultListener listener) {
		resultListener = listener;
	}

}
