/*
 * Lets the user pick one of three after-meal reminder intervals from a bottom-sheet wheel opened
 * by tapping this text view. Each row joins a locale-formatted ReminderInterval value with the
 * matching suffix from the after_meal_hours array. A click on a row reports its index (0 to 2) to
 * ResultListener and closes the dialog. The dialog and its adapter are created once and reused.
 * setSelHour supplies the row to start on, which is also the row that is not reported again.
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
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatTextView;

import app.medical.ReminderInterval;
import app.util.NumberUtils;

import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.widget.wheel.WheelView;

import listener.OnWheelChangedListener;

public class HourWheelButton extends AppCompatTextView {

    private WheelView wheelView;
    private ResultListener resultListener;
    private Dialog dialog;
    /**
     * A row index, not a number of hours: 0 is half an hour, 1 one hour and 2 two hours. It is 0
     * by default and does not change on selection.
     */
    private int selectedHour;

    private OnWheelChangedListener wheelScrollListener = new OnWheelChangedListener() {

        @Override
        public void onChanged(WheelView wheel, int newValue) {
            int nItemCount = wheel.getViewAdapter().getItemCount();
            if (newValue < nItemCount) {
                // Unchanged rows are not reported, but the dialog still closes.
                if (newValue != selectedHour) {
                    if (resultListener != null) {
                        resultListener.onSelected(wheel, newValue);
                    }
                }
                // Closing triggers dismissListener, so each selection is followed by
                // onSelected(null, -1).
                dialog.dismiss();
            }
        }
    };

    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (resultListener != null) {
                resultListener.onSelected(null, -1);
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showDialog(v);
        }
    };

    private void populateWheel() {
        wheelView = (WheelView) dialog.findViewById(R.id.wv);
        HourAdapter adapter = (HourAdapter) wheelView.getViewAdapter();
        if (adapter == null) {
            // The array needs at least three entries, and entry i supplies the suffix for row i.
            String[] labels = getResources().getStringArray(R.array.after_meal_hours);
            String[] strs = new String[3];

            strs[0] = NumberUtils.formatNumberForLocale(getContext(), ReminderInterval.HalfHour.getValue()) + labels[0];

            strs[1] = NumberUtils.formatNumberForLocale(getContext(), ReminderInterval.OneHour.getValue()) + labels[1];

            strs[2] = NumberUtils.formatNumberForLocale(getContext(), ReminderInterval.TwoHours.getValue()) + labels[2];

            adapter = new HourAdapter(getContext(), strs);
            wheelView.setViewAdapter(adapter);
            wheelView.setVisibleItems(3);
        }

        int count = adapter.getItemCount();
        if (count > 0) {
            // A negative selectedHour leaves the wheel position untouched.
            if ( selectedHour >= 0) {
                wheelView.setCurrentItem(selectedHour);
            }
        }

        // 加入监听事件
        if (wheelView.getClickingListeners().size() <= 0) {
            wheelView.addClickingListener(wheelScrollListener);
        }
    }

    private void showDialog(View view) {
        if (dialog == null) {
            dialog = new Dialog(view.getContext(), R.style.Theme_ActionSheet);
            dialog.setContentView(R.layout.actionsheet_wheel);
            dialog.setOnDismissListener(dismissListener);
            dialog.setCanceledOnTouchOutside(true);
        }
        if (resultListener != null) {
            resultListener.onOpened();
        }
        populateWheel();

        // The animation is set before show(), while gravity and layout go on the window after it.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
        dialog.show();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }
    public HourWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(clickListener);
    }

    /**
     * Closing the sheet from outside also goes through dismissListener and reports -1.
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void setOnResultListener(ResultListener listener) {
        resultListener = listener;
    }

    public void setSelHour(int selectedHour) {
        this.selectedHour = selectedHour;
    }

    public interface ResultListener {
        void onOpened();

        /**
         * hour is the row index 0 to 2, or -1 with a null wheel when the dialog closes.
         */
        void onSelected(WheelView wheel, int hour);
    }

    private class HourAdapter extends ArrayWheelAdapter {

        private String[] items;

        public HourAdapter(Context context, String[] items) {
            super(context, R.layout.note_wheel_widget_item, 0);
            this.items = items;
            setTextViewId(R.id.tv_content);
        }

        @Override
        public int getItemCount() {
            return items.length;
        }

        @Override
        public View getItemView(int index, View cachedView, ViewGroup parent) {
            View view = super.getItemView(index, cachedView, parent);

            return view;
        }

        @Override
        protected int getItemImageResId(int index) {
            return 0;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return items[index];
        }
    }

}
