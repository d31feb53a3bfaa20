/*
 * Turns a non-editable text field into the trigger for a bottom sheet with two linked wheels, used
 * to pick a lower value and an upper value from one generated list. A click builds or reuses the
 * dialog and fills the value lists, either from fixed defaults or from the last configuration
 * setter. It loads the first wheel with every item but the last. The second wheel lists only items
 * after the first wheel's value and is rebuilt whenever the first wheel stops scrolling. Clicking
 * an item whose value differs from the stored one reads both wheels, converts the pair by mode
 * flag and unit format, reports it to OnResultListener and dismisses the dialog.
 */
package com.cyrobex.tdlink.hm.widget.actionsheet;

import adapter.ArrayWheelAdapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import app.medical.TextAlignment;
import app.util.GlucoseUtils;
import app.util.NumberUtils;

import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.widget.wheel.WheelView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import listener.OnWheelChangedListener2;
import listener.OnWheelItemClickListener;

/**
 * 具有滚轮效果的控件，点击后在底部弹出两个滚轮的选择框
 *
 */
public class GlucoseWheelButton extends EditText {
    /**
     * Created on the first click and kept; later clicks reuse it, and its wheels are looked up
     * from its content each time the pickers are set up.
     */
    private Dialog dialog;
    /**
     * Wheel wv_1; its adapter always starts at source-list index 0, so a wheel index is also a
     * list index.
     */
    private WheelView wheelFirst;     // 选择菜单
    /**
     * Wheel wv_2; it holds only items after the first wheel's value, so its index does not match
     * the source list.
     */
    private WheelView wheelSecond;  // 滚轮

    /**
     * Whole-number or one-decimal labels built from minValue to maxValue; shown only when neither
     * useIntegerSteps nor useDecimalFormat is set, and left empty when useIntegerSteps is set.
     */
    private List<String> firstItems;
    /**
     * Either the rounded conversion of each firstItems entry at the same index, or, in range,
     * step, Hb and split modes, a separate list built from minRange2 to maxRange2; shown when
     * useDecimalFormat is set.
     */
    private List<String> secondItems;
    /**
     * Filled only in split mode with integer steps, from minRange3 to maxRange3 with pattern "##";
     * when useIntegerSteps is set it is shown ahead of both other lists.
     */
    private List<String> thirdItems;

    private OnResultListener resultListener;
    private String label1 = "";
    private String label2 = "";
    /**
     * Starting selections when the dialog opens; clicking a wheel item whose parsed value equals
     * the matching one reports nothing and just closes the dialog.
     */
    private double currentValue1;
    private double currentValue2;
    private boolean useDecimalFormat;
    private boolean useIntegerSteps;
    private double minValue;
    private double maxValue;
    private double maxRange2;
    private double minRange2;
    private double maxRange3;
    private double minRange3;
    private boolean useAlternateFormat;
    /**
     * Shared by the first list and by every minRange2 list; it must be positive, because the
     * fraction scan in fillSteppedItems loops until the value passes maxValue.
     */
    private double step;

    /**
     * Both wheels register this one listener, so the wheel id decides which stored current value
     * the clicked text is compared with.
     */
    private OnWheelItemClickListener scrollListener = new OnWheelItemClickListener() {
        @Override
        public void onItemClicked(WheelView wheel, int itemIndex) {
            // Clicks past the end of the adapter's items are ignored and do not close the dialog.
            if (itemIndex < wheel.getViewAdapter().getItemCount()) {
                double curValue = (wheel.getId() == R.id.wv_1) ? currentValue1 : currentValue2;
                String strOldPickerValue = ((WheelTextAdapter) wheel.getViewAdapter()).getItemText(itemIndex).toString();
                if (NumberUtils.parseLocalDouble(strOldPickerValue) != curValue) {
                    WheelTextAdapter adapt1 = (WheelTextAdapter) wheelFirst.getViewAdapter();
                    WheelTextAdapter adapt2 = (WheelTextAdapter) wheelSecond.getViewAdapter();
                    if (resultListener != null) {
                        // Results come from both wheels' current items, not from the clicked
                        // index, so the pair is always first wheel then second wheel.
                        String strOldPicker1Value = adapt1.getItemText(wheelFirst.getCurrentItem()).toString();
                        String strOldPicker2Value = adapt2.getItemText(wheelSecond.getCurrentItem()).toString();
                        double v1 = NumberUtils.parseLocalDouble(strOldPicker1Value);
                        double v2 = NumberUtils.parseLocalDouble(strOldPicker2Value);

                        // These indexes are used only by the fallback branch; they look the values
                        // up in secondItems as "#0.0" or in firstItems as "###".
                        int index1 = useDecimalFormat ? secondItems.indexOf(NumberUtils.formatWithPattern(v1, "#0.0")) : firstItems.indexOf(NumberUtils.formatWithPattern(v1, "###"));
                        int index2 = useDecimalFormat ? secondItems.indexOf(NumberUtils.formatWithPattern(v2, "#0.0")) : firstItems.indexOf(NumberUtils.formatWithPattern(v2, "###"));


                        // The flags are tested as range, split, step, Hb, so the first true flag
                        // wins; the fallback runs only when all four are false.
                        if (isRangeMode) {
                            int min1 = useDecimalFormat ? secondItems.indexOf(NumberUtils.formatWithPattern(v1, "#0.0")) : firstItems.indexOf(NumberUtils.formatWithPattern(v1, "###"));
                            int max1 = useDecimalFormat ? secondItems.indexOf(NumberUtils.formatWithPattern(v2, "#0.0")) : firstItems.indexOf(NumberUtils.formatWithPattern(v2, "###"));
                            if (!useDecimalFormat) {
                                // Whole-number lists hold raw values, so those go in the first
                                // pair and their cholMgToMmol conversions in the second; the last
                                // pair is zero.
                                resultListener.onValuesPicked(self, NumberUtils.parseLocalDouble(firstItems.get(min1)), NumberUtils.parseLocalDouble(firstItems.get(max1)), GlucoseUtils.cholMgToMmol(NumberUtils.parseLocalDouble(firstItems.get(min1))), GlucoseUtils.cholMgToMmol(NumberUtils.parseLocalDouble(firstItems.get(max1))), 0, 0, hasInitialValues);
                            } else {
                                // In decimal format the order flips: the cholMmolToMg conversions
                                // of the shown values go first and the raw values second.
                                resultListener.onValuesPicked(self, GlucoseUtils.cholMmolToMg(NumberUtils.parseLocalDouble(secondItems.get(min1))), GlucoseUtils.cholMmolToMg(NumberUtils.parseLocalDouble(secondItems.get(max1))), NumberUtils.parseLocalDouble(secondItems.get(min1)), NumberUtils.parseLocalDouble(secondItems.get(max1)), 0, 0, hasInitialValues);
                            }

                        } else if (isSplitMode) {
                            int min1 = useDecimalFormat ? secondItems.indexOf(NumberUtils.formatWithPattern(v1, "#0.0")) : firstItems.indexOf(NumberUtils.formatWithPattern(v1, "###"));
                            int max1 = useDecimalFormat ? secondItems.indexOf(NumberUtils.formatWithPattern(v2, "#0.0")) : firstItems.indexOf(NumberUtils.formatWithPattern(v2, "###"));
                            // These assignments set the indexes used below: "#0.00" in secondItems
                            // for decimal, "##" in thirdItems for integer steps, otherwise "#0.0"
                            // in firstItems.
                            min1 = useDecimalFormat ? secondItems.indexOf(NumberUtils.formatWithPattern(v1, "#0.00")) : useIntegerSteps ? thirdItems.indexOf(NumberUtils.formatWithPattern(v1, "##")) : firstItems.indexOf(NumberUtils.formatWithPattern(v1, "#0.0"));
                            max1 = useDecimalFormat ? secondItems.indexOf(NumberUtils.formatWithPattern(v2, "#0.00")) : useIntegerSteps ? thirdItems.indexOf(NumberUtils.formatWithPattern(v2, "##")) : firstItems.indexOf(NumberUtils.formatWithPattern(v2, "#0.0"));

                            if (!useDecimalFormat) {
                                if (useIntegerSteps) {
                                    // With integer steps the raw values go in the last pair and
                                    // their uaToMmol conversions in the first, leaving the middle
                                    // pair zero.
                                    resultListener.onValuesPicked(self, GlucoseUtils.uaToMmol(NumberUtils.parseLocalDouble(thirdItems.get(min1))), GlucoseUtils.uaToMmol(NumberUtils.parseLocalDouble(thirdItems.get(max1))), 0, 0, NumberUtils.parseLocalDouble(thirdItems.get(min1)), NumberUtils.parseLocalDouble(thirdItems.get(max1)), hasInitialValues);
                                } else {
                                    // One-decimal raw values go first and their uaUmolToMmol
                                    // conversions second.
                                    resultListener.onValuesPicked(self, NumberUtils.parseLocalDouble(firstItems.get(min1)), NumberUtils.parseLocalDouble(firstItems.get(max1)), GlucoseUtils.uaUmolToMmol(NumberUtils.parseLocalDouble(firstItems.get(min1))), GlucoseUtils.uaUmolToMmol(NumberUtils.parseLocalDouble(firstItems.get(max1))), 0, 0, hasInitialValues);
                                }
                            } else {
                                // Decimal split results put the uaMgToMmol conversions first and
                                // the raw two-decimal values second.
                                resultListener.onValuesPicked(self, GlucoseUtils.uaMgToMmol(NumberUtils.parseLocalDouble(secondItems.get(min1))), GlucoseUtils.uaMgToMmol(NumberUtils.parseLocalDouble(secondItems.get(max1))), NumberUtils.parseLocalDouble(secondItems.get(min1)), NumberUtils.parseLocalDouble(secondItems.get(max1)), 0, 0, hasInitialValues);
                            }

                        } else if (isStepMode) {
                            // Step mode looks both values up as "#0.0" in whichever list is shown.
                            int min1 = useDecimalFormat ? secondItems.indexOf(NumberUtils.formatWithPattern(v1, "#0.0")) : firstItems.indexOf(NumberUtils.formatWithPattern(v1, "#0.0"));
                            int max1 = useDecimalFormat ? secondItems.indexOf(NumberUtils.formatWithPattern(v2, "#0.0")) : firstItems.indexOf(NumberUtils.formatWithPattern(v2, "#0.0"));

                            // Non-decimal results pair raw values with their uaMgdLToMmol
                            // conversions; decimal results put roundUaValue of the raw values
                            // first and the raw values second.
                            if (!useDecimalFormat) {
                                resultListener.onValuesPicked(self, NumberUtils.parseLocalDouble(firstItems.get(min1)), NumberUtils.parseLocalDouble(firstItems.get(max1)), GlucoseUtils.uaMgdLToMmol(NumberUtils.parseLocalDouble(firstItems.get(min1))), GlucoseUtils.uaMgdLToMmol(NumberUtils.parseLocalDouble(firstItems.get(max1))), 0, 0, hasInitialValues);
                            } else {
                                resultListener.onValuesPicked(self, GlucoseUtils.roundUaValue(NumberUtils.parseLocalDouble(secondItems.get(min1))), GlucoseUtils.roundUaValue(NumberUtils.parseLocalDouble(secondItems.get(max1))), NumberUtils.parseLocalDouble(secondItems.get(min1)), NumberUtils.parseLocalDouble(secondItems.get(max1)), 0, 0, hasInitialValues);
                            }
                        } else if (isHbMode) {
                            int min1 = useDecimalFormat ? secondItems.indexOf(NumberUtils.formatWithPattern(v1, "#0.0")) : firstItems.indexOf(NumberUtils.formatWithPattern(v1, "###"));
                            int max1 = useDecimalFormat ? secondItems.indexOf(NumberUtils.formatWithPattern(v2, "#0.0")) : firstItems.indexOf(NumberUtils.formatWithPattern(v2, "###"));
                            if (!useDecimalFormat) {
                                // Whole-number Hb results carry only the raw pair; every other
                                // slot is zero.
                                resultListener.onValuesPicked(self, NumberUtils.parseLocalDouble(firstItems.get(min1)), NumberUtils.parseLocalDouble(firstItems.get(max1)), 0, 0, 0, 0, hasInitialValues);
                            } else {
                                // Decimal Hb results put mgToGdLRounded of the raw values first
                                // and the raw values second.
                                resultListener.onValuesPicked(self, GlucoseUtils.mgToGdLRounded(NumberUtils.parseLocalDouble(secondItems.get(min1))), GlucoseUtils.mgToGdLRounded(NumberUtils.parseLocalDouble(secondItems.get(max1))), NumberUtils.parseLocalDouble(secondItems.get(min1)), NumberUtils.parseLocalDouble(secondItems.get(max1)), 0, 0, hasInitialValues);
                            }
                        } else {//回调数据
                            // Neither value was found as "#0.0" or "###", as happens when the
                            // non-decimal list holds one-decimal labels; the values are looked up
                            // again as "#0.0" in firstItems and reported with zero indexes.
                            if (index1 == -1 && index2 == -1) {
                                int m1 = firstItems.indexOf(NumberUtils.formatWithPattern(v1, "#0.0"));
                                int m2 = firstItems.indexOf(NumberUtils.formatWithPattern(v2, "#0.0"));
                                resultListener.onIndexesPicked(self, 0, 0, NumberUtils.parseLocalDouble(firstItems.get(m1)), NumberUtils.parseLocalDouble(firstItems.get(m2)), hasInitialValues);
                            } else {
                                // Relies on firstItems and secondItems being parallel, as
                                // fillDefaultItems builds them: one index gives the whole-number
                                // label and its rounded conversion. Example with the defaults and
                                // 100 and 180 chosen: indexes 4 and 12, reported as 100 and 180
                                // plus the parsed secondItems entries at 4 and 12.
                                resultListener.onIndexesPicked(self, Integer.valueOf(firstItems.get(index1)), Integer.valueOf(firstItems.get(index2)), NumberUtils.parseLocalDouble(secondItems.get(index1)), NumberUtils.parseLocalDouble(secondItems.get(index2)), hasInitialValues);
                            }
                        }

                    }
                }
                // Dismissing also fires dismissListener, so every pick is followed by an all-zero
                // onIndexesPicked call.
                dialog.dismiss();
            }
        }
    };

    /**
     * Rebuilds the second wheel each time the first wheel comes to rest, so the second wheel
     * always lists values after the first.
     */
    private OnWheelChangedListener2 wheelChangeListener = new OnWheelChangedListener2() {
        @Override
        public void onScrollingStarted(WheelView wheel) {
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            switch (wheel.getId()) {
                case R.id.wv_1:
                    // Reads the source list by the wheel index, which works because the first
                    // wheel's adapter starts at list index 0; the list choice must match the one
                    // in setupFirstPicker.
                    String s1 = (useIntegerSteps) ? thirdItems.get(wheel.getCurrentItem())
                            : (useDecimalFormat) ? secondItems.get(wheel.getCurrentItem())
                            : firstItems.get(wheel.getCurrentItem());
                    double selectedValue = NumberUtils.parseLocalDouble(s1);
                    setupSecondPicker(selectedValue);
                    break;
            }
        }
    };
    // 取消监听
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            // Runs on every dismissal: an outside touch, dismissDialog, or the end of a pick. It
            // reports zeros with hasInitialValues false.
            if (resultListener != null)
                resultListener.onIndexesPicked(self, 0, 0, 0, 0, false);
        }
    };

    /**
     * With focus turned off, a tap never opens the keyboard or edits the text; the click opens the
     * picker instead.
     */
    public GlucoseWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setOnClickListener(clickListener);
        // Stored so anonymous listeners can pass the widget, since inside them this refers to the
        // listener.
        self = this;
    }

    private GlucoseWheelButton self;
    /**
     * 显示 滚轮
     *
     * @param view
     */
    private void onClickShowDialog(final View view) {
        // Built once; later clicks reuse its views, listeners and dismiss handler.
        if (dialog == null) {
            dialog = new Dialog(view.getContext(), R.style.Theme_ActionSheet);
            dialog.setContentView(R.layout.actionsheet_wheel_2);
            dialog.setOnDismissListener(dismissListener);
            dialog.setCanceledOnTouchOutside(true);
        }
        if (resultListener != null)
            resultListener.onPickerShown(self);
        // Clearing the old adapters makes setupSecondPicker start from currentValue2 instead of
        // carrying over the selection from the previous opening.
        if (wheelFirst != null && wheelSecond != null) {
            wheelFirst.setViewAdapter(null);
            wheelSecond.setViewAdapter(null);
        }

        setupFirstPicker();

        // The grow-from-bottom animation is set on the window attributes before showing; the shown
        // window is then pinned to the bottom and stretched to full width.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
        dialog.show();
        dialog.getWindow().setGravity(Gravity.BOTTOM);// 该方法可以使dialog在底部显示
        dialog.getWindow().setLayout((int) WindowManager.LayoutParams.MATCH_PARENT, (int) WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Fills the lists, loads the first wheel, selects the item matching currentValue1 and then
     * builds the second wheel from that item. The list shown is chosen as thirdItems when
     * useIntegerSteps is set, else secondItems when useDecimalFormat is set, else firstItems;
     * setupSecondPicker and wheelChangeListener use the same order.
     */
    private void setupFirstPicker() {
        int i;

        // 展示第一个picker
        wheelFirst = (WheelView) dialog.findViewById(R.id.wv_1);
        wheelFirst.setLabel(label1, (int) this.getTextSize());
        wheelFirst.setTextAlign(app.medical.TextAlignment.Right);

        // Every setter except setDefaultRange sets hasInitialValues, which switches from the fixed
        // 60 to 300 list to the configured ranges.
        if (hasInitialValues) {
            fillSteppedItems();
        } else {
            fillDefaultItems();
        }

        List<String> items = (useIntegerSteps) ? thirdItems
                : (useDecimalFormat) ? secondItems : firstItems;
        // Start value 0 keeps the list from index 0, and dropping the last item leaves at least
        // one higher item for the second wheel. With the defaults the first wheel shows 60 to 290,
        // and the second can still reach 300.
        WheelTextAdapter adapter1 = createAdapter(items, 0, true);
        wheelFirst.setViewAdapter(adapter1);
        wheelFirst.setVisibleItems(5);
        // If no item matches the current value, the wheel stays on item 0.
        wheelFirst.setCurrentItem(0);


        // setup first value
        if (adapter1.getItemCount() > 0) {
            String strOldPickerValue = "";
            // The pattern for each mode must match how fillSteppedItems formatted the shown list,
            // or nothing matches and the wheel stays on item 0.
            if (isRangeMode) {
                strOldPickerValue = NumberUtils.formatWithPattern(currentValue1,
                        (useDecimalFormat) ? "#0.0" : "###");
            } else if (isSplitMode) {
                strOldPickerValue = NumberUtils.formatWithPattern(currentValue1,
                        (useDecimalFormat) ? "#0.00" : "#0.0");
            } else if (isStepMode) {
                strOldPickerValue = NumberUtils.formatWithPattern(currentValue1,
                        "#0.0");
            } else if (isHbMode) {
                strOldPickerValue = NumberUtils.formatWithPattern(currentValue1,
                        (useDecimalFormat) ? "#0.0" : "###");
            } else if (!useAlternateFormat) {
                strOldPickerValue = useDecimalFormat ? NumberUtils.formatWithPattern(currentValue1, "#0.0") : NumberUtils.formatWithPattern(currentValue1, "###");
            } else {
                strOldPickerValue = NumberUtils.formatWithPattern(currentValue1, "#0.0");
            }
            for (i = 0; i < adapter1.getItemCount(); i++) {
                // Commas become dots on both sides so a comma decimal separator still compares;
                // the Float check also matches labels that differ only in form, such as 5 and 5.0.
                String strPickerValue = adapter1.getItemText(i).toString().replace(",", ".");
                String strOldPickerValue2 = strOldPickerValue.replace(",", ".");
                if (strPickerValue.equals(strOldPickerValue2) || Float.valueOf(strPickerValue).equals(Float.valueOf(strOldPickerValue2))) {
                    wheelFirst.setCurrentItem(i);
                    break;
                }
            }
            // The wheel index can be used on items directly because the adapter began at list
            // index 0.
            int curPickerIndex = wheelFirst.getCurrentItem();
            String initValue = items.get(curPickerIndex);
            double firstValue = NumberUtils.parseLocalDouble(initValue);
            // setup second
            setupSecondPicker(firstValue);
        }
        // The wheels live in the reused dialog, so listeners are added only while none are
        // registered, which avoids duplicate callbacks on later openings.
        if (wheelFirst.getClickingListeners().size() <= 0) {
            wheelFirst.addClickingListener(scrollListener);
            wheelFirst.addScrollingListener(wheelChangeListener);
        }
    }

    /**
     * Rebuilds the second wheel with the items after startValue. On the first setup after opening,
     * it tries to select currentValue2. On a rebuild after a scroll, it tries to keep the text the
     * wheel showed before.
     */
    private void setupSecondPicker(double startValue) {
        Log.e("0911", "initPicker2=" + startValue);
        wheelSecond = (WheelView) dialog.findViewById(R.id.wv_2);
        wheelSecond.setLabel(label2, (int) this.getTextSize());
        wheelSecond.setTextAlign(app.medical.TextAlignment.Right);

        WheelTextAdapter thisAdapter2 = (WheelTextAdapter) wheelSecond.getViewAdapter();
        String strOldPicker2Value = "";
        // A non-null adapter means the first wheel was scrolled while open, because
        // onClickShowDialog clears both adapters before setup.
        if (thisAdapter2 != null) {
            strOldPicker2Value = thisAdapter2.getItemText(wheelSecond.getCurrentItem()).toString();
        } else {
            if (isRangeMode) {
                strOldPicker2Value = NumberUtils.formatWithPattern(currentValue2, (useDecimalFormat) ? "#0.0" : "###");
            } else if (isSplitMode) {
                strOldPicker2Value = NumberUtils.formatWithPattern(currentValue2, (useDecimalFormat) ? "#0.00" : "#0.0");
            } else if (isStepMode) {
                strOldPicker2Value = NumberUtils.formatWithPattern(currentValue2, "#0.0");
            } else if (isHbMode) {
                strOldPicker2Value = NumberUtils.formatWithPattern(currentValue2, (useDecimalFormat) ? "#0.0" : "###");
                Log.e("0911", "hb strOldPicker2Value="+strOldPicker2Value);
            } else if (!useAlternateFormat) {
                strOldPicker2Value = useDecimalFormat ? NumberUtils.formatWithPattern(currentValue2, "#0.0") : NumberUtils.formatWithPattern(currentValue2, "###");
            } else {
                strOldPicker2Value = NumberUtils.formatWithPattern(currentValue2, "#0.0");
            }
        }
        List<String> items = (useIntegerSteps) ? thirdItems
                : (useDecimalFormat) ? secondItems : firstItems;
        // create adapter
        WheelTextAdapter adapter2 = createFilteredAdapter(items, startValue, false);
        wheelSecond.setViewAdapter(adapter2);
        wheelSecond.setVisibleItems(5);
        wheelSecond.setCurrentItem(0);

        // setup second value
        if (adapter2.getItemCount() > 0) {
            // The loop does not break, so the last matching item wins; if none matches, the wheel
            // stays on item 0, the smallest value after the first wheel's choice.
            for (int i = 0; i < adapter2.getItemCount(); i++) {
                if (adapter2.getItemText(i).toString().replace(",", ".").equals(strOldPicker2Value.replace(",", "."))) {
                    wheelSecond.setCurrentItem(i);
                }
                if (Float.valueOf(adapter2.getItemText(i).toString().replace(",", ".")).equals(Float.valueOf(strOldPicker2Value.replace(",", ".")))) {
                    wheelSecond.setCurrentItem(i);
                }
            }
        }
        if (wheelSecond.getClickingListeners().size() <= 0) {
            wheelSecond.addClickingListener(scrollListener);
            wheelSecond.addScrollingListener(wheelChangeListener);
        }
    }

    // 默认列表：60~300，步长10
    private void fillDefaultItems() {
        // Builds 25 parallel entries, 60, 70 up to 300, each paired at the same index with its
        // mgdLToMmolRounded value; thirdItems stays empty.
        firstItems = new ArrayList<>();
        secondItems = new ArrayList<>();
        thirdItems = new ArrayList<>();
        for (int i = 60; i <= 300; i += 10) {
            double value = i;
            firstItems.add(NumberUtils.formatWithPattern(value, "###"));
            secondItems.add(NumberUtils.formatWithPattern(GlucoseUtils.mgdLToMmolRounded(value), "#0.0"));
        }
    }

    // 按配置的范围和步长生成列表
    private void fillSteppedItems() {
        // All three lists are rebuilt on every opening, so labels from an earlier configuration
        // never linger.
        firstItems = new ArrayList<>();
        secondItems = new ArrayList<>();
        thirdItems = new ArrayList<>();
        // check whether any value in the range has a fraction
        double value = minValue;
        boolean hasFraction = false;
        // Scans the range to see whether any value is fractional, which decides between "#0.0" and
        // "###" labels. Example: min 3 with step 0.5 reaches 3.5 on the second pass, so labels use
        // one decimal.
        while (value <= maxValue) {
            if (value != (int) value && !hasFraction) {
                hasFraction = true;
            }
            value += step;
        }
        float stepValue = (float) step;
        float maxItem = (float) maxValue;
        float item = (float) minValue;
        // When the range starts at zero and has fractions, one extra step is added to the end.
        if (item == 0.0F && hasFraction) {
            maxItem += stepValue;
        }
        // With useIntegerSteps this block is skipped, leaving firstItems empty; only the split
        // branch then fills thirdItems.
        if (!useIntegerSteps) {
            // BigDecimal built from each float's string form adds steps exactly, so repeated 0.1
            // steps give 0.1, 0.2, 0.3 without float rounding drifting past the maximum or away
            // from the label patterns.
            BigDecimal exactStep = new BigDecimal(Float.toString(stepValue));
            BigDecimal exactMax = new BigDecimal(Float.toString(maxItem));
            for (BigDecimal exactItem = new BigDecimal(Float.toString(item)); exactItem.compareTo(exactMax) <= 0; exactItem = exactItem.add(exactStep)) {
                item = exactItem.floatValue();
                double itemValue = item;
                firstItems.add(hasFraction ? NumberUtils.formatWithPattern(itemValue, "#0.0") : NumberUtils.formatWithPattern(itemValue, "###"));
                secondItems.add(NumberUtils.formatWithPattern(GlucoseUtils.mgdLToMmolRounded(item), "#0.0"));
            }
        }
        // Step, range and Hb modes replace secondItems with a list from minRange2 to maxRange2, so
        // it no longer lines up with firstItems. Each entry is computed as minRange2 + k*step.
        // Example: 2.0 to 4.0 with step 0.5 gives round(4) = 4, so k runs from 0 to 4 and yields
        // 2.0, 2.5, 3.0, 3.5, 4.0.
        if (isStepMode) {
            secondItems.clear();
            for (int k = 0; k <= Math.round((maxRange2 - minRange2) / step); k++) {
                float rangeItem = (float) (minRange2 + k * step);
                secondItems.add(NumberUtils.formatWithPattern(rangeItem, "#0.0"));
            }
        }
        if (isRangeMode) {
            secondItems.clear();
            for (int k = 0; k <= Math.round((maxRange2 - minRange2) / step); k++) {
                float rangeItem = (float) (minRange2 + k * step);
                secondItems.add(NumberUtils.formatWithPattern(rangeItem, "#0.0"));
            }
        }
        if (isHbMode) {
            secondItems.clear();
            for (int k = 0; k <= Math.round((maxRange2 - minRange2) / step); k++) {
                float rangeItem = (float) (minRange2 + k * step);
                secondItems.add(NumberUtils.formatWithPattern(rangeItem, "#0.0"));
            }
        }
        // Split mode clears both extra lists, then fills secondItems with two-decimal labels or,
        // with integer steps, thirdItems with whole labels.
        if (isSplitMode) {
            secondItems.clear();
            thirdItems.clear();
            if (!useIntegerSteps) {
                for (int k = 0; k <= Math.round((maxRange2 - minRange2) / step); k++) {
                    float rangeItem = (float) (minRange2 + k * step);
                    secondItems.add(NumberUtils.formatWithPattern(rangeItem, "#0.00"));
                }
            }
            if (useIntegerSteps) {
                float rangeItem = (float) minRange3;
                // Adds the float step repeatedly; for example, 2 to 8 with step 2 gives 2, 4, 6,
                // 8.
                while (rangeItem <= maxRange3) {
                    thirdItems.add(NumberUtils.formatWithPattern(rangeItem, "##"));
                    rangeItem += stepValue;
                }
            }
        }
    }

    /**
     * Copies into a new list the source items after the one matching startValue. A start value of
     * zero or less, or one not found, keeps every item from index 0, and stripLast drops the final
     * item. In this class it is only called with 0.
     */
    private WheelTextAdapter createAdapter(List<String> source, double startValue, boolean stripLast) {
        ArrayList<String> result = new ArrayList<String>();
        int startIndex = -1;
        if (startValue > 0) {
            startIndex = source.indexOf(NumberUtils.formatWithPattern(startValue, (useDecimalFormat) ? "#0.0" : "###"));
        }
        int count = source.size();
        if (stripLast) {
            count--;
        }
        for (int i = startIndex + 1; i < count; i += 1) {
            result.add(source.get(i));
        }

        WheelTextAdapter adapter = new WheelTextAdapter(this.getContext(), result);
        return adapter;
    }

    /**
     * Works like createAdapter, but the lookup pattern follows the active mode, and a start value
     * of exactly zero skips the first item. Example with the defaults and 100: "100" is at index
     * 4, so the adapter holds 110 to 300. A value that is not found gives index -1 and the whole
     * list.
     */
    private WheelTextAdapter createFilteredAdapter(List<String> source, double startValue, boolean stripLast) {
        ArrayList<String> result = new ArrayList<String>();

        int startIndex = -1;
        if (startValue > 0) {
            if (isRangeMode) {
                startIndex = source.indexOf(NumberUtils.formatWithPattern(startValue,
                        (useDecimalFormat) ? "#0.0" : "###"));
            } else if (isSplitMode) {
                startIndex = source.indexOf(NumberUtils.formatWithPattern(startValue,
                        (useDecimalFormat) ? "#0.00" : "#0.0"));
            } else if (isStepMode) {
                startIndex = source.indexOf(NumberUtils.formatWithPattern(startValue,
                        "#0.0"));
            } else if (isHbMode) {
                startIndex = source.indexOf(NumberUtils.formatWithPattern(startValue,
                        (useDecimalFormat) ? "#0.0" : "###"));
            } else if (!useAlternateFormat) {
                startIndex = source.indexOf(NumberUtils.formatWithPattern(startValue,
                        (useDecimalFormat) ? "#0.0" : "###"));
            } else {
                startIndex = source.indexOf(NumberUtils.formatWithPattern(startValue, "#0.0"));
            }
        } else if (startValue == 0) {
            startIndex = 0;
        }
        int count = source.size();
        if (stripLast) {
            count--;
        }
        for (int i = startIndex + 1; i < count; i += 1) {
            result.add(source.get(i));
        }

        WheelTextAdapter adapter = new WheelTextAdapter(this.getContext(), result);
        return adapter;
    }

    /**
     * 适配器
     *
     *
     */
    private class WheelTextAdapter extends ArrayWheelAdapter {
        /**
         * The list it is given is read directly by getItemCount and getItemText.
         */
        private List<String> items;

        public WheelTextAdapter(Context context, List<String> strings) {
            // Each row is inflated from note_wheel_widget_item, with the label set on tv_content.
            super(context, R.layout.note_wheel_widget_item, 0);
            this.items = strings;
            setItemTextResource(R.id.tv_content);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public View getItemView(int index, View convertView, ViewGroup parent) {
            return super.getItemView(index, convertView, parent);
        }

        @Override
        protected int getTextResourceId(int index) {
            return 0;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return items.get(index);
        }
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            onClickShowDialog(view);
        }
    };

    /**
     * Chooses between the default and configured lists, and is passed through to every result
     * callback except the dismissal one.
     */
    boolean hasInitialValues = false;
    /**
     * The mode flags are tested in the order range, split, step, Hb. Only setHbValues sets
     * isHbMode, and no shown setter clears it. setDefaultRange and setValues leave all four flags
     * as they were.
     */
    boolean isRangeMode = false;
    boolean isSplitMode = false;
    boolean isStepMode = false;
    boolean isHbMode = false;

    /**
     * edittitle label
     *
     * @param label1,label2
     */
    public void setLabels(String label1, String label2) {
        // Applied to both wheels on each opening, using this field's text size.
        this.label1 = label1;
        this.label2 = label2;
    }

    /**
     * 默认picker：60~300，步长10
     */
    public void setDefaultRange(double currentValue1,
                                double currentValue2, boolean useDecimal) {

        // minValue, maxValue and step are stored, converted with mgdLToMmolRounded when decimal.
        // Because hasInitialValues becomes false, fillDefaultItems builds the fixed 60 to 300 list
        // and does not read them.
        this.currentValue1 = currentValue1;
        this.currentValue2 = currentValue2;
        this.useDecimalFormat = useDecimal;
        minValue = 60;
        maxValue = 300;
        step = 10;
        if (useDecimal) {
            minValue = GlucoseUtils.mgdLToMmolRounded(minValue);
            maxValue = GlucoseUtils.mgdLToMmolRounded(maxValue);
            step = GlucoseUtils.mgdLToMmolRounded(step);
        }
        hasInitialValues = false;

    }

    /**
     * 配置当前值、各个范围、步长及模式
     */
    public void setConfig(double currentValue1, double currentValue2,
                          double minRange1, double maxRange1, double minRange3, double maxRange3,
                          double minRange2, double maxRange2,
                          double step, boolean useAlternateValue, boolean isRangeMode, boolean isSplitMode, boolean isStepMode, boolean useDecimal, boolean userIntegerSteps) {

        // The only setter that sets useIntegerSteps, minRange3 and maxRange3; its parameters list
        // range 3 before range 2, and it leaves isHbMode unchanged.
        this.currentValue1 = currentValue1;
        this.currentValue2 = currentValue2;
        this.useDecimalFormat = useDecimal;
        this.useIntegerSteps = userIntegerSteps;
        this.useAlternateFormat = useAlternateValue;
        this.minValue = minRange1;
        this.maxValue = maxRange1;
        this.maxRange3 = maxRange3;
        this.minRange3 = minRange3;
        this.maxRange2 = maxRange2;
        this.minRange2 = minRange2;
        this.step = step;
        hasInitialValues = true;
        this.isRangeMode = isRangeMode;
        this.isSplitMode = isSplitMode;
        this.isStepMode = isStepMode;

    }

    public void dismissDialog() {
        // Does nothing before the first click, since the dialog is created lazily; a dismissal
        // still fires the all-zero callback.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void setOnResultListener(OnResultListener listener) {
        // Null is allowed; every callback site checks for it.
        this.resultListener = listener;
    }

    public void setValues(double currentValue1, double currentValue2,
                          double minRange, double maxRange, double step, boolean useAlternate) {

        // Leaves useDecimalFormat and every mode flag as they were, so earlier calls still shape
        // the lists and the results.
        this.currentValue1 = currentValue1;
        this.currentValue2 = currentValue2;
        this.useAlternateFormat = useAlternate;
        this.minValue = minRange;
        this.maxValue = maxRange;
        this.step = step;
        hasInitialValues = true;

    }

    public void setRangeValues(double currentValue1, double currentValue2, double minRange1, double maxRange1, double minRange2, double maxRange2,
                               double step, boolean useAlternate, boolean isRangeMode, boolean isSplitMode, boolean isStepMode, boolean useDecimalFormat) {

        // Unlike setConfig, this leaves useIntegerSteps, minRange3, maxRange3 and isHbMode
        // unchanged.
        this.currentValue1 = currentValue1;
        this.currentValue2 = currentValue2;
        this.useDecimalFormat = useDecimalFormat;
        this.useAlternateFormat = useAlternate;
        this.minValue = minRange1;
        this.maxValue = maxRange1;
        this.minRange2 = minRange2;
        this.maxRange2 = maxRange2;
        this.step = step;
        hasInitialValues = true;

        this.isRangeMode = isRangeMode;
        this.isSplitMode = isSplitMode;
        this.isStepMode = isStepMode;

    }

    public void setHbValues(double currentValue1, double currentValue2, double minRange1, double maxRange1, double minRange2, double maxRange2,
                            double step, boolean useAlternate, boolean useDecimalFormat) {

        Log.e("0911", "setHbCurrentValues="+currentValue1+","+currentValue1+","+minRange1+","+maxRange1+","+minRange2+","+maxRange2);
        // Clears the other three mode flags and sets isHbMode, so the Hb branches apply on the
        // next opening.
        this.currentValue1 = currentValue1;
        this.currentValue2 = currentValue2;
        this.useDecimalFormat = useDecimalFormat;
        this.useAlternateFormat = useAlternate;
        this.minValue = minRange1;
        this.maxValue = maxRange1;
        this.maxRange2 = maxRange2;
        this.minRange2 = minRange2;
        this.step = step;
        hasInitialValues = true;

        this.isRangeMode = false;
        this.isSplitMode = false;
        this.isStepMode = false;
        this.isHbMode = true;

    }

    public void setSplitValues(double currentValue1, double currentValue2, double minRange1, double maxRange1, double minRange2, double maxRange2,
                               double step, boolean useAlternate, boolean isRangeMode, boolean isSplitMode, boolean isStepMode, boolean useDecimalFormat) {

        // Sets the same fields as setRangeValues; the integer-step list used in split mode depends
        // on an earlier setConfig call.
        this.currentValue1 = currentValue1;
        this.currentValue2 = currentValue2;
        this.useDecimalFormat = useDecimalFormat;
        this.useAlternateFormat = useAlternate;
        this.minValue = minRange1;
        this.maxValue = maxRange1;
        this.minRange2 = minRange2;
        this.maxRange2 = maxRange2;
        this.step = step;
        hasInitialValues = true;

        this.isRangeMode = isRangeMode;
        this.isSplitMode = isSplitMode;
        this.isStepMode = isStepMode;

    }

    /**
     * Results arrive either as onValuesPicked, with three pairs whose contents depend on mode and
     * unit, or as onIndexesPicked in the fallback path and on every dismissal; onPickerShown fires
     * before the wheels are filled.
     */
    public interface OnResultListener {
        void onValuesPicked(GlucoseWheelButton widget, double value1, double value2, double index1, double index2, double value3, double value4, boolean hasInitialValues);

        void onIndexesPicked(GlucoseWheelButton widget, Integer index1, Integer index2, double value1, double value2, boolean hasInitialValues);//回调数据

        void onPickerShown(GlucoseWheelButton who);
    }
}
