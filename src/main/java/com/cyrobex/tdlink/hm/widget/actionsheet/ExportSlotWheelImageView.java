/*
 * Shows an export-range picker in an AEditText. Tapping the field opens a bottom-sheet dialog with
 * a wheel of five choices (all, 7, 14, 30 or 90 days), and a click on a row reports the choice.
 * The constructor makes the field non-focusable and installs clickListener. showDialog builds the
 * dialog once and reuses it, populateWheel fills and positions the wheel, and the wheel and
 * dismiss listeners report to ResultListener. A reported selection is also stored as currentValue,
 * so the next opening starts on it.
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
import android.view.WindowManager;
import android.widget.TextView;

import app.demo.DemoDataManager;
import app.util.DbHelper;
import app.util.PreferencesUtils;

import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.widget.edittext.AEditText;
import com.cyrobex.tdlink.hm.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import adapter.ArrayWheelAdapter;

import listener.OnWheelChangedListener;

public class ExportSlotWheelImageView extends AEditText {
    /**
     * Created on the first tap and reused, so its wheel keeps the adapter and listener from the
     * first population.
     */
    private Dialog dialog;
    //数据库
    private SQLiteDatabase database;
    private DbHelper dataHelper;
    private DemoDataManager repository;

    private List<String> labels;
    private WheelView wheelView;
    /**
     * Text of the current range. setValue sets it, and a new selection replaces it. It picks the
     * starting row and suppresses reports of an unchanged choice.
     */
    private String currentValue = "";
    public int selectedIndex = -1;
    private ResultListener resultListener;
    private ExportSlotWheelImageView self;


    /**
     * OnWheelChangedListener(监听wheel view的点击选择):
     */
    private OnWheelChangedListener wheelScrollListener = new OnWheelChangedListener() {

        @Override
        public void onChanged(WheelView wheel, int newValue) {

            int nItemCount = wheel.getViewAdapter().getItemCount();
            if (newValue < nItemCount) {
                ExportSlotWheelImageView.ExportSlotAdapter adapter = (ExportSlotWheelImageView.ExportSlotAdapter) wheel.getViewAdapter();
                String content = adapter.getItemText(newValue).toString();

                if (!content.equals(currentValue)) {
                    // Storing the text here makes the next opening start on this row and keeps a
                    // second click on it from being reported.
                    currentValue = content;
                    if (resultListener != null) {
                        resultListener.onSelected(self, content, toSlotValue(newValue));
                    }
                }
                // Closing then triggers dismissListener, so each selection is followed by
                // onSelected(null, null, -1).
                dialog.dismiss();
            }

        }

    };

    /**
     * Dialog的dismiss监听器  dialog消失会回调这个方法
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Fires on every close, including touches outside the sheet, always with index -1 and
            // no view.
            if (resultListener != null) {
                resultListener.onSelected(null, null, -1);
            }
        }
    };

    /**
     * 将wheel位置转换为时段值
     *
     * @param newValue
     * @return
     */
    private int toSlotValue(int newValue) {

        // 0 - all,     1 - 7 days,     2 - 14 days    ,    3 - 30 days,      4 - 90days

        return newValue;
    }

    /**
     * 点击控件弹框事件监听器 showDialog
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Focusability is cleared in the constructor, so taps open the dialog. A focusable
            // field would not.
            if (!v.isFocusable()) {
                showDialog(v);
            }
        }
    };

    /**
     * 填充wheel并选中当前值
     */

    private void populateWheel() {

        wheelView = (WheelView) dialog.findViewById(R.id.wv);
        ExportSlotWheelImageView.ExportSlotAdapter adapter = (ExportSlotWheelImageView.ExportSlotAdapter) wheelView.getViewAdapter();
        // Built only on the first opening, from a copy of labels. Later openings reuse it.
        if (adapter == null) {
            List<String> strs = new ArrayList<String>();

            for (String label : labels) {
                strs.add(label);
            }
            adapter = new ExportSlotWheelImageView.ExportSlotAdapter(getContext(), strs);
            wheelView.setViewAdapter(adapter);
            wheelView.setVisibility(VISIBLE);
        }

        // Defaults to row 0 when currentValue is empty or unmatched. For example, text equal to
        // R.string.thirty_days in any case selects row 3.
        int curIdx = 0;
        int count = adapter.getItemCount();
        if (count > 0) {
            if (currentValue.length() > 0) {
                for (int i = 0; i < labels.size(); i++) {
                    String label = labels.get(i);
                    if (currentValue.toLowerCase(Locale.US).equals(label.toLowerCase(Locale.US))) {
                        curIdx = i;
                        break;
                    }
                }
            }
            wheelView.setCurrentItem(curIdx);
        }

        // The wheel lives as long as the reused dialog, so one listener is enough.
        if (wheelView.getClickingListeners().size() <= 0) {
            wheelView.addClickingListener(wheelScrollListener);
        }
    }

    /**
     * ExportSlotWheelImageView(AttributeSet attrs) 构造方法初始化默认方法
     */
    private void initData() {
        // Any stored value other than "true" (in any case) reads as false.
        boolean isDemoMode = Boolean.valueOf(PreferencesUtils.getPreference(getContext(), "DEMO_MODE", false).toString());
        dataHelper = DbHelper.getInstance(getContext());
        database = dataHelper.getDatabase();
        repository = DemoDataManager.getInstance(database, isDemoMode);
        labels = getBgSlotList();
    }

    /**
     * 加载dialog的方法    showDialog(v) 调用方法
     *
     * @param view
     */
    private void showDialog(View view) {

        if (dialog == null) {
            dialog = new Dialog(getContext(), R.style.Theme_ActionSheet);
            dialog.setContentView(R.layout.actionsheet_wheel);
            dialog.setOnDismissListener(dismissListener);
            dialog.setCanceledOnTouchOutside(true);
        }
        if (resultListener != null) {
            resultListener.onOpened(self);
        }

        populateWheel();

        // The animation is set before show(), while gravity and full-width layout go on the window
        // after it.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
        dialog.show();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * 构造方法
     *
     * @param context
     * @param attrs
     */
    public ExportSlotWheelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setOnClickListener(clickListener);
        self = this;
        initData();
    }


    /**
     * 获取显示的内容，List集合
     *
     * @return
     */
    public List<String> getBgSlotList() {
        // Returns the five export ranges. Their order fixes rows 0 to 4, and toSlotValue reports
        // those row numbers unchanged.
        List<String> labels = new ArrayList<String>();
        labels.add(getContext().getString(R.string.all));
        labels.add(getContext().getString(R.string.seven_days));
        labels.add(getContext().getString(R.string.fourteen_days));
        labels.add(getContext().getString(R.string.thirty_days));
        labels.add(getContext().getString(R.string.ninety_days));
        return labels;
    }

    /**
     * ExportSlotWheelImageView类的实例方法
     *
     * @param listener
     */

    public void setOnResultListener(ExportSlotWheelImageView.ResultListener listener) {
        resultListener = listener;
    }

    /**
     * ExportSlotWheelImageView 回调接口
     */

    public interface ResultListener {
        void onOpened(ExportSlotWheelImageView btn);

        void onSelected(ExportSlotWheelImageView btn, String bgslot, int index);
    }

    public void setValue(String newValue) {

        currentValue = newValue;

    }

    private class ExportSlotAdapter extends ArrayWheelAdapter {

        private List<String> items;

        public ExportSlotAdapter(Context context, List<String> items) {
            super(context, R.layout.export_slot_wheel_widget_item, 0);
            this.items = items;
            setTextViewId(R.id.tv_content);
            // An image view id is set, but getItemImageResId returns 0 for every row.
            setImageViewId(R.id.iv_flag);

        }


        @Override
        public int getItemCount() {
            return items.size();
        }


        @Override
        public View getItemView(int index, View cachedView, ViewGroup parent) {
            View view = super.getItemView(index, cachedView, parent);
            // Centres the row text horizontally. The null check tolerates a row layout without
            // tv_content.
            TextView msgTxt = (TextView) view.findViewById(R.id.tv_content);
            if (msgTxt != null) {
                msgTxt.setGravity(Gravity.CENTER_HORIZONTAL);
            }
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
