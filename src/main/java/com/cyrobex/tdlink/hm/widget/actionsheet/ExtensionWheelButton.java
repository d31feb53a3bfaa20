/*
 * Offers a choice from the extension_list string array through an EditText. A tap opens a
 * bottom-sheet dialog with a five-row wheel, and a click on a row reports its index to
 * ResultListener. showDialog creates the dialog once, but each opening clears the wheel's adapter,
 * and setupWheel reloads the labels and attaches a new adapter. currentIndex, set by
 * setCurrentValues, positions the wheel. A selection does not change it, so callers pass the
 * chosen index back.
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
import android.widget.EditText;

import app.medical.TextAlignment;

import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;

import listener.OnWheelChangedListener;

public class ExtensionWheelButton extends EditText {

    private List<String> labels;
    private WheelView wheelView;
    private ResultListener resultListener;
    private ExtensionWheelButton self;
    private Dialog dialog;

    /**
     * Row to start on and the one whose click is not reported. It is 0 until setCurrentValues is
     * called.
     */
    private int currentIndex ;

    private OnWheelChangedListener wheelScrollListener = new OnWheelChangedListener() {

        @Override
        public void onChanged(WheelView wheel, int newValue) {
            int nItemCount = wheel.getViewAdapter().getItemCount();
            if (newValue < nItemCount) {

                int currentValue = currentIndex;
                ExtensionWheelButton.ExtensionAdapter adapter = (ExtensionWheelButton.ExtensionAdapter) wheel.getViewAdapter();

                // Only a row other than currentIndex is reported, and the dialog closes either
                // way.
                if (newValue != currentValue) {
                    ExtensionWheelButton.ExtensionAdapter oldadapter = (ExtensionWheelButton.ExtensionAdapter) wheelView.getViewAdapter();
                    if (resultListener != null) {
                        resultListener.onSelected(self, newValue);
                    }
                }
                // Closing then triggers dismissListener, which reports -1 after the selection.
                dialog.dismiss();
            }
        }
    };

    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            // This passes the view too, so only the -1 index separates a plain close from a
            // choice.
            if (resultListener != null) {
                resultListener.onSelected(self, -1);
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens on every click, without the focusability check that the other pickers use.
            showDialog(v);
        }
    };

    private void setupWheel() {
        wheelView = (WheelView) dialog.findViewById(R.id.wv);
        wheelView.setTextAlign(app.medical.TextAlignment.Center);

         loadLabels();
        ExtensionWheelButton.ExtensionAdapter adapter = createAdapter(labels);

        wheelView.setViewAdapter(adapter);
        wheelView.setVisibleItems(5);
        // The wheel starts on row 0, then moves to currentIndex when the list has rows.
        wheelView.setCurrentItem(0);

        int count = adapter.getItemCount();
        if (count > 0) {
            wheelView.setCurrentItem(currentIndex);
        }

        // 加入监听事件
        if (wheelView.getClickingListeners().size() <= 0) {
            // The wheel belongs to the reused dialog, so the listener is added only on the first
            // opening.
            wheelView.addClickingListener(wheelScrollListener);
        }
    }

    private void loadLabels() {
        labels = new ArrayList<>();
        // The labels are read again on each opening, and their order gives the index that is
        // reported.
        String[] array = getContext().getResources(). getStringArray(R.array.extension_list);

        for (int i=0; i< array.length;i++){
            labels.add(array[i]);
        }
    }

    private ExtensionWheelButton.ExtensionAdapter createAdapter(List<String> labels) {
        return new ExtensionAdapter(getContext(), labels);
    }

    private void showDialog(View view) {
        if (dialog == null) {
            dialog = new Dialog(view.getContext(), R.style.Theme_ActionSheet);
            dialog.setContentView(R.layout.actionsheet_wheel);
            dialog.setOnDismissListener(dismissListener);
            dialog.setCanceledOnTouchOutside(true);
        }
        if (resultListener != null) {
            resultListener.onOpened(self);
        }
        if (wheelView != null) {
            // Removing the old adapter lets setupWheel attach one built from the freshly loaded
            // labels.
            wheelView.setViewAdapter(null);;
        }
        setupWheel();

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
        dialog.show();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public ExtensionWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setOnClickListener(clickListener);
        self = this;
    }

    public void setCurrentValues(int currentValues) {
       this. currentIndex = currentValues;
    }

    public void setOnResultListener(ExtensionWheelButton.ResultListener listener) {
        resultListener = listener;
    }

    public interface ResultListener
    {
        void onOpened(ExtensionWheelButton btn);
        void onSelected(ExtensionWheelButton btn, int extension);
    }

    private class ExtensionAdapter extends ArrayWheelAdapter {

        private List<String> items;

        public ExtensionAdapter(Context context, List<String> items) {
            super(context, R.layout.note_wheel_widget_item, 0);
            this.items = items;
            setTextViewId(R.id.tv_content);
        }


        @Override
        public int getItemCount() {
            return items.size();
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
            return items.get(index);
        }
    }
}
