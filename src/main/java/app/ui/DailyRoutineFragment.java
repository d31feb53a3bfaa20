/*
 * Lets the user edit five daily times (getting up, breakfast, lunch, dinner and sleep) and an
 * after-meal interval, and shows the time window that each of eight pie segments covers. loadTimes
 * reads the times from preferences as HH:mm strings into the working map times. saveSnapshot
 * copies them as the baseline that hasUnsavedChanges compares against. Tapping a circle or its
 * icon and checking a radio button keep each other in sync through two guard flags, and both paths
 * end in updateDescription, which asks GlucoseUtils for a window. Tapping a radio opens a bounded
 * time picker that edits times in memory only. Values reach preferences and routineStore only when
 * the user answers yes in the leave dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import app.demo.DemoDataManager;
import app.medical.DefaultThresholds;
import app.medical.NavTarget;
import app.medical.ReminderInterval;
import app.util.DateUtils;
import app.util.DbHelper;
import app.util.GlucoseUtils;
import app.util.NumberUtils;
import app.util.PreferencesUtils;

import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.view.TimeRangePickerDialog;
import com.cyrobex.tdlink.hm.widget.actionsheet.HourWheelButton;
import com.cyrobex.tdlink.hm.widget.wheel.WheelView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Must be hosted as a child fragment, because leaving pops the parent fragment's child back stack.
 * Tab navigation also casts the activity to MainActivity.
 */
public class DailyRoutineFragment extends Fragment {
    public static final String TAG = DailyRoutineFragment.class.getSimpleName();

    /**
     * Working copy of the five routine times, keyed GET_UP_TIME, BREAKFAST_TIME, LUNCH_TIME,
     * DINNER_TIME and SLEEP_TIME, each an HH:mm string such as 07:00. Edits from the time picker
     * land here first.
     */
    private HashMap<String, String> times;
    /**
     * After-meal interval chosen on the hour wheel. Six of the eight window lookups in
     * updateDescription take it, so changing it re-runs updateDescription.
     */
    private ReminderInterval eatTime;
    /**
     * The radio and the circle currently highlighted. Each listener uses its field to restore the
     * previous item's plain style before highlighting the new one, and the wheel and picker
     * callbacks read selectedCircle to refresh the window.
     */
    protected RadioButton selectedRadio;
    protected View selectedCircle;

    /**
     * Baseline taken by saveSnapshot after loading and after each save or discard;
     * hasUnsavedChanges compares times and eatTime against these.
     */
    private HashMap<String, String> savedTimes;
    private ReminderInterval savedEatTime;
    /**
     * Re-entry guards. circleClickListener sets clickInProgress and radioCheckListener sets
     * radioChanging while they run, so each can drive the other once without the callback looping
     * back.
     */
    private boolean clickInProgress;
    private boolean radioChanging;

    private DbHelper dbHelper;
    private SQLiteDatabase database;
    private DemoDataManager routineStore;
    /**
     * Public so code outside can tell that a leave dialog or a tab switch from performLeave is in
     * progress.
     */
    public boolean dialogShowing;
    /**
     * Kept so onStop can dismiss the leave dialog.
     */
    private AlertDialog alertDialog;
    /**
     * Kept so onDestroyView can dismiss it, and so onTimeSet can ask it whether the chosen time is
     * valid.
     */
    private TimeRangePickerDialog timePicker;

    private RelativeLayout rootLayout;
    private ImageButton backButton;
    private TextView titleText;
    private RelativeLayout bodyLayout;
    private ImageView pieImage;
    private ImageView pieBackgroundImage;
    /**
     * Each circle is a RelativeLayout whose background drawable marks whether it is selected; the
     * pie image changes along with it.
     */
    private RelativeLayout wakeupCircle;
    private RelativeLayout breakfastCircle;
    private RelativeLayout circleFourLayout;
    private RelativeLayout lunchCircle;
    private RelativeLayout circleSevenLayout;
    private RelativeLayout dinnerCircle;
    private RelativeLayout circleTenLayout;
    private RelativeLayout bedtimeCircle;

    private ImageView wakeupIcon;
    private ImageView breakfastIcon;
    private ImageView circleFourIcon;
    private ImageView lunchIcon;
    private ImageView circleSevenIcon;
    private ImageView dinnerIcon;
    private ImageView circleTenIcon;
    private ImageView bedtimeIcon;

    private HourWheelButton hourButton;

    private TextView timeFromText;
    private TextView timeToText;
    private TextView timeDescText;

    private RadioGroup timeRadioGroup;
    private RadioButton wakeupRadio;
    private RadioButton breakfastRadio;
    private RadioButton lunchRadio;
    private RadioButton dinnerRadio;
    private RadioButton bedtimeRadio;

    private TextView wakeupLabel;
    private TextView breakfastLabel;
    private TextView lunchLabel;
    private TextView dinnerLabel;
    private TextView bedtimeLabel;

    // Shrinks the pie and the time circles when the body area is too small for them.
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Waits until both views have been measured. A zero height means layout has not
            // finished, so the listener stays registered for the next pass.
            if (bodyLayout != null && pieImage != null && bodyLayout.getHeight() > 0 && pieImage.getHeight() > 0) {
                // When the body already exceeds the pie in both directions nothing is resized and
                // the listener removes itself.
                if(bodyLayout.getHeight() > pieImage.getHeight() && bodyLayout.getWidth() > pieImage.getWidth()){
                    rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
                    return;
                }
                int height = bodyLayout.getHeight();
                int width = bodyLayout.getWidth();
                // Example: a 600 by 500 body gives minSize 500, so the pie and its background
                // become 490 square. Each circle then gets 0.321 and 0.289 of 490, which cast down
                // to 157 and 141 pixels.
                int minSize = Math.min(width, height);
                RelativeLayout.LayoutParams pieImageLayout = (RelativeLayout.LayoutParams)pieImage.getLayoutParams();
                pieImageLayout.width = minSize - 10;
                pieImageLayout.height = minSize - 10;
                pieImage.setLayoutParams(pieImageLayout);

                RelativeLayout.LayoutParams pieImageBackgroundLayout = (RelativeLayout.LayoutParams)pieBackgroundImage.getLayoutParams();
                pieImageBackgroundLayout.width = minSize - 10;
                pieImageBackgroundLayout.height = minSize - 10;
                pieBackgroundImage.setLayoutParams(pieImageBackgroundLayout);

                // Wake-up, lunch, circle seven and bedtime take the wider size across and the
                // shorter size down; the other four take it the other way round. The pairs of
                // factors must stay swapped between the two groups.
                RelativeLayout.LayoutParams wakeUpLayout = (RelativeLayout.LayoutParams)wakeupCircle.getLayoutParams();
                wakeUpLayout.width = (int)((minSize - 10)*0.321F);
                wakeUpLayout.height = (int)((minSize - 10)*0.289F);
                wakeupCircle.setLayoutParams(wakeUpLayout);

                RelativeLayout.LayoutParams breakfastLayout = (RelativeLayout.LayoutParams)breakfastCircle.getLayoutParams();
                breakfastLayout.width = (int)((minSize - 10)*0.289F);
                breakfastLayout.height = (int)((minSize - 10)*0.321F);
                breakfastCircle.setLayoutParams(breakfastLayout);

                RelativeLayout.LayoutParams circleFourLayoutLayout = (RelativeLayout.LayoutParams)circleFourLayout.getLayoutParams();
                circleFourLayoutLayout.width = (int)((minSize - 10)*0.289F);
                circleFourLayoutLayout.height = (int)((minSize - 10)*0.321F);
                circleFourLayout.setLayoutParams(circleFourLayoutLayout);

                RelativeLayout.LayoutParams lunchLayout = (RelativeLayout.LayoutParams)lunchCircle.getLayoutParams();
                lunchLayout.width = (int)((minSize - 10)*0.321F);
                lunchLayout.height = (int)((minSize - 10)*0.289F);
                lunchCircle.setLayoutParams(lunchLayout);

                RelativeLayout.LayoutParams circleSevenLayoutLayout = (RelativeLayout.LayoutParams)circleSevenLayout.getLayoutParams();
                circleSevenLayoutLayout.width = (int)((minSize - 10)*0.321F);
                circleSevenLayoutLayout.height = (int)((minSize - 10)*0.289F);
                circleSevenLayout.setLayoutParams(circleSevenLayoutLayout);

                RelativeLayout.LayoutParams dinnerLayout = (RelativeLayout.LayoutParams)dinnerCircle.getLayoutParams();
                dinnerLayout.width = (int)((minSize - 10)*0.289F);
                dinnerLayout.height = (int)((minSize - 10)*0.321F);
                dinnerCircle.setLayoutParams(dinnerLayout);

                RelativeLayout.LayoutParams circleTenLayoutLayout = (RelativeLayout.LayoutParams)circleTenLayout.getLayoutParams();
                circleTenLayoutLayout.width = (int)((minSize - 10)*0.289F);
                circleTenLayoutLayout.height = (int)((minSize - 10)*0.321F);
                circleTenLayout.setLayoutParams(circleTenLayoutLayout);

                RelativeLayout.LayoutParams bedTimeLayout = (RelativeLayout.LayoutParams)bedtimeCircle.getLayoutParams();
                bedTimeLayout.width = (int)((minSize - 10)*0.321F);
                bedTimeLayout.height = (int)((minSize - 10)*0.289F);
                bedtimeCircle.setLayoutParams(bedTimeLayout);
                // Removed after one resize, so the layout pass that new layout params trigger does
                // not run this again.
                rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
        }
    };

    /**
     * The back button and the title both route through leave, so unsaved edits prompt before the
     * fragment is popped.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            leave(NavTarget.Back, null);
        }
    };

    /**
     * Drives the after-meal interval. onOpened preselects the wheel row that matches the button
     * text, and onSelected sets eatTime and the label.
     */
    private HourWheelButton.ResultListener hourWheelListener = new HourWheelButton.ResultListener() {
        @Override
        public void onOpened() {
            // Rebuilds the three labels the same way onSelected and loadTimes build them, a number
            // plus a suffix from after_meal_hours, so the button text can be matched back to its
            // wheel index. If none matches, the wheel keeps its own selection.
            String[] hours = getResources().getStringArray(R.array.after_meal_hours);
            hours[0] = NumberUtils.formatNumberForLocale(getActivity(), ReminderInterval.HalfHour.getValue()) + hours[0];
            hours[1] = NumberUtils.formatNumberForLocale(getActivity(), ReminderInterval.OneHour.getValue()) + hours[1];
            hours[2] = NumberUtils.formatNumberForLocale(getActivity(), ReminderInterval.TwoHours.getValue()) + hours[2];
            for (int i=0; i<3; i++) {
                if(hours[i].equals(hourButton.getText().toString())){
                    hourButton.setSelHour(i);
                    return;
                }
            }
        }

        @Override
        public void onSelected(WheelView wheel, int index) {
            // A null wheel or index -1 means nothing was picked, so eatTime and the button text
            // stay as they were.
            if(wheel == null || index == -1){
                return;
            }
            // Wheel rows 0, 1 and 2 map to HalfHour, OneHour and TwoHours.
            switch (index)
            {
                case 0:
                    eatTime = ReminderInterval.HalfHour;
                    break;
                case 1:
                    eatTime = ReminderInterval.OneHour;
                    break;
                case 2:
                    eatTime = ReminderInterval.TwoHours;
                    break;
                default:
                    eatTime = ReminderInterval.OneHour;
                    break;
            }

            String eatTimeString = NumberUtils.formatNumberForLocale(getActivity(), eatTime.getValue());
            String[] hours = getResources().getStringArray(R.array.after_meal_hours);
            hourButton.setText(eatTimeString + hours[index]);
            // The windows depend on eatTime, so the description of the segment in view is
            // recomputed; this relies on selectedCircle having been set by an earlier circle
            // selection.
            updateDescription(selectedCircle.getId());
        }
    };

    private View.OnClickListener circleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Marks the click so the setChecked calls below do not make radioCheckListener call
            // back into this listener.
            clickInProgress = true;
            int id = v.getId();
            // Returns the previous circle to its gray drawable. Gray and color drawable numbers
            // are paired per circle across the two switches, so a change to one pair must be
            // mirrored in both.
            if (selectedCircle != null) {
                switch (selectedCircle.getId()) {
                    case R.id.img_circle_1:
                        selectedCircle.setBackgroundResource(R.drawable.daily_routine_time_circle_button_gray_02);
                        break;
                    case R.id.img_circle_2:
                        selectedCircle.setBackgroundResource(R.drawable.daily_routine_time_circle_button_gray_03);
                        break;
                    case R.id.img_circle_4:
                        selectedCircle.setBackgroundResource(R.drawable.daily_routine_time_circle_button_gray_04);
                        break;
                    case R.id.img_circle_5:
                        selectedCircle.setBackgroundResource(R.drawable.daily_routine_time_circle_button_gray_08);
                        break;
                    case R.id.img_circle_7:
                        selectedCircle.setBackgroundResource(R.drawable.daily_routine_time_circle_button_gray_07);
                        break;
                    case R.id.img_circle_8:
                        selectedCircle.setBackgroundResource(R.drawable.daily_routine_time_circle_button_gray_06);
                        break;
                    case R.id.img_circle_10:
                        selectedCircle.setBackgroundResource(R.drawable.daily_routine_time_circle_button_gray_05);
                        break;
                    case R.id.img_circle_11:
                        selectedCircle.setBackgroundResource(R.drawable.daily_routine_time_circle_button_gray_01);
                        break;
                }
            }
            // Each circle and its icon share a case. The pie picture changes with the segment, and
            // the radio for the matching meal is checked unless this call came from
            // radioCheckListener. Circles four, seven and ten check the breakfast, lunch and
            // dinner radios, the same ones as circles two, five and eight.
            switch (id) {
                case R.id.img_circle_icon_1:
                case R.id.img_circle_1:
                    wakeupCircle.setBackgroundResource(R.drawable.daily_routine_time_circle_button_color_02);
                    pieImage.setImageResource(R.drawable.daily_routine_time_circle_information_02);
                    selectedCircle = wakeupCircle;
                    // Calling setChecked on a radio that is already checked changes nothing, so no
                    // check callback fires in that case.
                    if (!radioChanging)
                        wakeupRadio.setChecked(true);
                    break;
                case R.id.img_circle_icon_2:
                case R.id.img_circle_2:
                    breakfastCircle.setBackgroundResource(R.drawable.daily_routine_time_circle_button_color_03);
                    pieImage.setImageResource(R.drawable.daily_routine_time_circle_information_03);
                    selectedCircle = breakfastCircle;
                    if (!radioChanging)
                        breakfastRadio.setChecked(true);
                    break;
                case R.id.img_circle_icon_4:
                case R.id.img_circle_4:
                    circleFourLayout.setBackgroundResource(R.drawable.daily_routine_time_circle_button_color_04);
                    pieImage.setImageResource(R.drawable.daily_routine_time_circle_information_04);
                    selectedCircle = circleFourLayout;
                    if (!radioChanging)
                        breakfastRadio.setChecked(true);
                    break;
                case R.id.img_circle_icon_5:
                case R.id.img_circle_5:
                    lunchCircle.setBackgroundResource(R.drawable.daily_routine_time_circle_button_color_08);
                    pieImage.setImageResource(R.drawable.daily_routine_time_circle_information_03_1);
                    selectedCircle = lunchCircle;
                    if (!radioChanging)
                        lunchRadio.setChecked(true);
                    break;
                case R.id.img_circle_icon_7:
                case R.id.img_circle_7:
                    circleSevenLayout.setBackgroundResource(R.drawable.daily_routine_time_circle_button_color_07);
                    pieImage.setImageResource(R.drawable.daily_routine_time_circle_information_04_1);
                    selectedCircle = circleSevenLayout;
                    if (!radioChanging)
                        lunchRadio.setChecked(true);
                    break;
                case R.id.img_circle_icon_8:
                case R.id.img_circle_8:
                    dinnerCircle.setBackgroundResource(R.drawable.daily_routine_time_circle_button_color_06);
                    pieImage.setImageResource(R.drawable.daily_routine_time_circle_information_03_2);
                    selectedCircle = dinnerCircle;
                    if (!radioChanging)
                        dinnerRadio.setChecked(true);
                    break;
                case R.id.img_circle_icon_10:
                case R.id.img_circle_10:
                    circleTenLayout.setBackgroundResource(R.drawable.daily_routine_time_circle_button_color_05);
                    pieImage.setImageResource(R.drawable.daily_routine_time_circle_information_04_2);
                    selectedCircle = circleTenLayout;
                    if (!radioChanging)
                        dinnerRadio.setChecked(true);
                    break;
                case R.id.img_circle_icon_11:
                case R.id.img_circle_11:
                    bedtimeCircle.setBackgroundResource(R.drawable.daily_routine_time_circle_button_color_01);
                    pieImage.setImageResource(R.drawable.daily_routine_time_circle_information_01);
                    selectedCircle = bedtimeCircle;
                    if (!radioChanging)
                        bedtimeRadio.setChecked(true);
                    break;
            }

            // Example: tapping the lunch circle sets clickInProgress, highlights lunch and checks
            // lunchRadio. The check listener restyles the radios but skips calling back here. The
            // from, to and description texts are then filled for the lunch window.
            updateDescription(id);
            clickInProgress = false;
        }
    };

    private RadioGroup.OnCheckedChangeListener radioCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id) {
            // Set for the whole handler, so the circle click triggered below does not check a
            // radio again.
            radioChanging = true;
            // Restores the previously selected radio to the plain background with black text.
            if (selectedRadio != null) {
                switch (selectedRadio.getId()) {
                    case R.id.rb_wakeup:
                        wakeupRadio.setBackgroundResource(R.drawable.analysis_button002);
                        wakeupRadio.setTextColor(Color.BLACK) ;
                        break;
                    case R.id.rb_breakfast:
                        breakfastRadio.setBackgroundResource(R.drawable.analysis_button002);
                        breakfastRadio.setTextColor(Color.BLACK) ;
                        break;
                    case R.id.rb_lunch:
                        lunchRadio.setBackgroundResource(R.drawable.analysis_button002);
                        lunchRadio.setTextColor(Color.BLACK) ;
                        break;
                    case R.id.rb_dinner:
                        dinnerRadio.setBackgroundResource(R.drawable.analysis_button002);
                        dinnerRadio.setTextColor(Color.BLACK) ;
                        break;
                    case R.id.rb_bedtime:
                        bedtimeRadio.setBackgroundResource(R.drawable.analysis_button002);
                        bedtimeRadio.setTextColor(Color.BLACK) ;
                        break;
                }
            }

            // The new radio gets the highlighted background and white text. When the change came
            // from the radio itself, its first matching circle is selected: for breakfast, lunch
            // and dinner that is circle two, five or eight, never four, seven or ten.
            switch (id) {
                case R.id.rb_wakeup:
                    wakeupRadio.setBackgroundResource(R.drawable.analysis_button001);
                    wakeupRadio.setTextColor(Color.WHITE) ;
                    selectedRadio = wakeupRadio;
                    if (!clickInProgress)
                        circleClickListener.onClick(wakeupCircle);
                    break;
                case R.id.rb_breakfast:
                    breakfastRadio.setBackgroundResource(R.drawable.analysis_button001);
                    breakfastRadio.setTextColor(Color.WHITE) ;
                    selectedRadio = breakfastRadio;
                    if (!clickInProgress)
                        circleClickListener.onClick(breakfastCircle);
                    break;
                case R.id.rb_lunch:
                    lunchRadio.setBackgroundResource(R.drawable.analysis_button001);
                    lunchRadio.setTextColor(Color.WHITE) ;
                    selectedRadio = lunchRadio;
                    if (!clickInProgress)
                        circleClickListener.onClick(lunchCircle);
                    break;
                case R.id.rb_dinner:
                    dinnerRadio.setBackgroundResource(R.drawable.analysis_button001);
                    dinnerRadio.setTextColor(Color.WHITE) ;
                    selectedRadio = dinnerRadio;
                    if (!clickInProgress)
                        circleClickListener.onClick(dinnerCircle);
                    break;
                case R.id.rb_bedtime:
                    bedtimeRadio.setBackgroundResource(R.drawable.analysis_button001);
                    bedtimeRadio.setTextColor(Color.WHITE) ;
                    selectedRadio = bedtimeRadio;
                    if (!clickInProgress)
                        circleClickListener.onClick(bedtimeCircle);
                    break;
            }

            radioChanging = false;
        }
    };

    /**
     * Fires on every tap of a radio, including one already checked, so each tap opens the time
     * picker for that meal even when the check does not change.
     */
    private View.OnClickListener radioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            showTimePicker(id);
        }
    };

    /**
     * Circles and their icons share one listener. The radio group has a check-change listener for
     * selection and per-button click listeners for editing the time.
     */
    private void bindListeners(){
        backButton.setOnClickListener(backClickListener);
        titleText.setOnClickListener(backClickListener);
        hourButton.setOnResultListener(hourWheelListener);

        wakeupCircle.setOnClickListener(circleClickListener);
        breakfastCircle.setOnClickListener(circleClickListener);
        circleFourLayout.setOnClickListener(circleClickListener);
        lunchCircle.setOnClickListener(circleClickListener);
        circleSevenLayout.setOnClickListener(circleClickListener);
        dinnerCircle.setOnClickListener(circleClickListener);
        circleTenLayout.setOnClickListener(circleClickListener);
        bedtimeCircle.setOnClickListener(circleClickListener);

        wakeupIcon.setOnClickListener(circleClickListener);
        breakfastIcon.setOnClickListener(circleClickListener);
        circleFourIcon.setOnClickListener(circleClickListener);
        lunchIcon.setOnClickListener(circleClickListener);
        circleSevenIcon.setOnClickListener(circleClickListener);
        dinnerIcon.setOnClickListener(circleClickListener);
        circleTenIcon.setOnClickListener(circleClickListener);
        bedtimeIcon.setOnClickListener(circleClickListener);

        timeRadioGroup.setOnCheckedChangeListener(radioCheckListener);

        wakeupRadio.setOnClickListener(radioClickListener);
        breakfastRadio.setOnClickListener(radioClickListener);
        lunchRadio.setOnClickListener(radioClickListener);
        dinnerRadio.setOnClickListener(radioClickListener);
        bedtimeRadio.setOnClickListener(radioClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here. The data store and views must exist before listeners are bound, and
        // times and eatTime must be loaded before the wake-up radio is checked, because that check
        // can reach updateDescription. saveSnapshot runs last, so the loaded values become the
        // baseline and hasUnsavedChanges starts out false.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.daily_routine, container, false);

        initDataStore();
        bindViews(view);
        // Registered before the first layout, so the pie can be shrunk once its own size and the
        // body's size are known.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        bindListeners();
        loadTimes();
        resetStyles();
        // When this changes the check, radioCheckListener highlights the wake-up radio and selects
        // the wake-up circle, which sets selectedCircle and fills the window texts.
        wakeupRadio.setChecked(true);
        saveSnapshot();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the hour wheel and the leave dialog when the fragment stops, so neither stays
        // open over a screen that is no longer visible.
        hourButton.dismissDialog();
        if(alertDialog != null)
            alertDialog.dismiss();
    }

    @Override
    public void onDestroyView() {
        // The time picker's callback writes into this fragment's views and times, so it is closed
        // before the view goes away.
        if(timePicker != null)
            timePicker.dismiss();
        super.onDestroyView();
    }

    /**
     * Puts every radio back to the plain background and black text, and gives the hour button the
     * highlighted background. The selected radio is highlighted afterwards by radioCheckListener.
     */
    private void resetStyles() {
        getResources().getDrawable(R.drawable.analysis_button001);
        hourButton.setBackground(getResources().getDrawable(R.drawable.analysis_button001));
        wakeupRadio.setBackgroundResource(R.drawable.analysis_button002);
        breakfastRadio.setBackgroundResource(R.drawable.analysis_button002);
        dinnerRadio.setBackgroundResource(R.drawable.analysis_button002);
        lunchRadio.setBackgroundResource(R.drawable.analysis_button002);
        wakeupRadio.setBackgroundResource(R.drawable.analysis_button002);
        bedtimeRadio.setBackgroundResource(R.drawable.analysis_button002);

        breakfastRadio.setTextColor(Color.BLACK) ;
        dinnerRadio.setTextColor(Color.BLACK) ;
        lunchRadio.setTextColor(Color.BLACK) ;
        wakeupRadio.setTextColor(Color.BLACK) ;
        bedtimeRadio.setTextColor(Color.BLACK) ;
    }

    private void loadTimes() {
        times = new HashMap<>();
        // Defaults apply when a key has never been saved: 07:00, 08:00, 12:00, 18:00 and 23:00.
        // Each value is kept as an HH:mm string and only formatted for display on the radios.
        times.put("GET_UP_TIME", PreferencesUtils.getPreference(getActivity(), "GET_UP_TIME", "07:00").toString());
        times.put("BREAKFAST_TIME", PreferencesUtils.getPreference(getActivity(), "BREAKFAST_TIME", "08:00").toString());
        times.put("LUNCH_TIME", PreferencesUtils.getPreference(getActivity(), "LUNCH_TIME", "12:00").toString());
        times.put("DINNER_TIME", PreferencesUtils.getPreference(getActivity(), "DINNER_TIME", "18:00").toString());
        times.put("SLEEP_TIME", PreferencesUtils.getPreference(getActivity(), "SLEEP_TIME", "23:00").toString());

        String getUpTime = times.get("GET_UP_TIME");
        String breakfastTime = times.get("BREAKFAST_TIME");
        String lunchTime = times.get("LUNCH_TIME");
        String dinnerTime = times.get("DINNER_TIME");
        String sleepTime = times.get("SLEEP_TIME");

        // Radio labels go through DateUtils, so they follow the device's time format while times
        // keeps the HH:mm form.
        wakeupRadio.setText(DateUtils.formatTime(getActivity(), DateUtils.parseDate(getUpTime, "HH:mm")));
        breakfastRadio.setText(DateUtils.formatTime(getActivity(), DateUtils.parseDate(breakfastTime, "HH:mm")));
        lunchRadio.setText(DateUtils.formatTime(getActivity(), DateUtils.parseDate(lunchTime, "HH:mm")));
        dinnerRadio.setText(DateUtils.formatTime(getActivity(), DateUtils.parseDate(dinnerTime, "HH:mm")));
        bedtimeRadio.setText(DateUtils.formatTime(getActivity(), DateUtils.parseDate(sleepTime, "HH:mm")));

        // EAT_TIME is read as a Float count of hours and mapped back to an interval; the cast
        // requires that the stored preference be a Float.
        eatTime = GlucoseUtils.eatTimeOfHours((Float) PreferencesUtils.getPreference(getActivity(), "EAT_TIME", DefaultThresholds.defaultEatTime));
        String[] hours = getResources().getStringArray(R.array.after_meal_hours);
        String eatTimeString = NumberUtils.formatNumberForLocale(getActivity(),  eatTime.getValue());
        // The label is the locale-formatted number followed by the suffix at the interval's
        // ordinal, and ordinals above 2 fall back to the suffix at index 1. onOpened rebuilds
        // labels the same way to match this text.
        switch (eatTime.ordinal())
        {
            case 0:
                hourButton.setText(eatTimeString + hours[0]);
                break;
            case 1:
                hourButton.setText(eatTimeString + hours[1]);
                break;
            case 2:
                hourButton.setText(eatTimeString + hours[2]);
                break;
            default:
                hourButton.setText(eatTimeString + hours[1]);
                break;
        }
    }

    /**
     * Maps a circle or icon id to one GlucoseUtils window and one entry of the time_segment array.
     * Wake-up uses sleepWindow and entry 7, and bedtime uses bedtimeWindow and entry 6; these two
     * ignore eatTime, while the other six pass it.
     */
    private void updateDescription(int id) {
        String[] descriptions = getResources().getStringArray(R.array.time_segment);
        long[] result = null;

        switch (id) {
            case R.id.img_circle_1:
            case R.id.img_circle_icon_1:
                result = GlucoseUtils.sleepWindow(times);
                timeDescText.setText(descriptions[7]);
                break;
            case R.id.img_circle_2:
            case R.id.img_circle_icon_2:
                result = GlucoseUtils.getUpToBreakfastWindow(times, eatTime);
                timeDescText.setText(descriptions[0]);
                break;
            case R.id.img_circle_4:
            case R.id.img_circle_icon_4:
                result = GlucoseUtils.breakfastWindow(times, eatTime);
                timeDescText.setText(descriptions[1]);
                break;

            case R.id.img_circle_5:
            case R.id.img_circle_icon_5:
                result = GlucoseUtils.lunchAroundWindow(times, eatTime);
                timeDescText.setText(descriptions[2]);
                break;

            case R.id.img_circle_7:
            case R.id.img_circle_icon_7:
                result = GlucoseUtils.lunchToDinnerWindow(times, eatTime);
                timeDescText.setText(descriptions[3]);
                break;

            case R.id.img_circle_8:
            case R.id.img_circle_icon_8:
                result = GlucoseUtils.dinnerAroundWindow(times, eatTime);
                timeDescText.setText(descriptions[4]);
                break;

            case R.id.img_circle_10:
            case R.id.img_circle_icon_10:
                result = GlucoseUtils.dinnerWindow(times, eatTime);
                timeDescText.setText(descriptions[5]);
                break;

            case R.id.img_circle_11:
            case R.id.img_circle_icon_11:
                result = GlucoseUtils.bedtimeWindow(times);
                timeDescText.setText(descriptions[6]);
                break;
        }

        // An id outside the eight circles leaves result null and the from, to and description
        // texts unchanged.
        if (result != null) {
            timeFromText.setText(formatTime(result[0]));
            timeToText.setText(formatTime(result[1]));
        }
    }

    /**
     * Keeps only the hour and minute of millis in the default time zone, then reformats them
     * through DateUtils, so the date part of a window bound is dropped. Example: a bound at 13:30
     * on any day shows as 13:30 or its locale form.
     */
    private String formatTime(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        String temp = format.format(cal.getTime());
        return DateUtils.formatTime(getActivity(), DateUtils.parseDate(temp, "HH:mm"));
    }

    // Each range is {current, earliest, latest} in milliseconds.
    private long[] computeWakeupRange() {
        // Earliest is today at hour 0 minute 0, and latest is one minute before breakfast.
        // Example: breakfast at 08:00 gives a latest of 07:59.
        long[] range = new long[3];

        long current = GlucoseUtils.parseTimeToMillis(times.get("GET_UP_TIME"));
        long breakfast = GlucoseUtils.parseTimeToMillis(times.get("BREAKFAST_TIME"));

        Calendar now = Calendar.getInstance();

        range[0] = current;
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        range[1] = now.getTimeInMillis();

        now.setTimeInMillis(breakfast);
        now.add(Calendar.MINUTE, -1);
        range[2] = now.getTimeInMillis();

        return range;
    }

    /**
     * Breakfast may range from one minute after getting up to three hours before lunch. Example:
     * getting up at 07:00 with lunch at 12:00 allows 07:01 to 09:00.
     */
    private long[] computeBreakfastRange() {
        long[] range = new long[3];

        long current = GlucoseUtils.parseTimeToMillis(times.get("BREAKFAST_TIME"));
        long getup = GlucoseUtils.parseTimeToMillis(times.get("GET_UP_TIME"));
        long lunch = GlucoseUtils.parseTimeToMillis(times.get("LUNCH_TIME"));

        Calendar now = Calendar.getInstance();

        range[0] = current;

        now.setTimeInMillis(getup);
        now.add(Calendar.MINUTE, 1);
        range[1] = now.getTimeInMillis();

        now.setTimeInMillis(lunch);
        now.add(Calendar.HOUR_OF_DAY, -3);
        range[2] = now.getTimeInMillis();

        return range;
    }

    /**
     * Lunch must stay at least three hours after breakfast and three hours before dinner. Example:
     * breakfast at 08:00 and dinner at 18:00 allow 11:00 to 15:00.
     */
    private long[] computeLunchRange() {
        long[] range = new long[3];

        long current = GlucoseUtils.parseTimeToMillis(times.get("LUNCH_TIME"));
        long breakfast = GlucoseUtils.parseTimeToMillis(times.get("BREAKFAST_TIME"));
        long dinner = GlucoseUtils.parseTimeToMillis(times.get("DINNER_TIME"));

        Calendar now = Calendar.getInstance();

        range[0] = current;

        now.setTimeInMillis(breakfast);
        now.add(Calendar.HOUR_OF_DAY, 3);
        range[1] = now.getTimeInMillis();

        now.setTimeInMillis(dinner);
        now.add(Calendar.HOUR_OF_DAY, -3);
        range[2] = now.getTimeInMillis();

        return range;
    }

    /**
     * Dinner must stay at least three hours after lunch and three hours before sleep. Example:
     * lunch at 12:00 and sleep at 23:00 allow 15:00 to 20:00.
     */
    private long[] computeDinnerRange() {
        long[] range = new long[3];

        long current = GlucoseUtils.parseTimeToMillis(times.get("DINNER_TIME"));
        long lunch = GlucoseUtils.parseTimeToMillis(times.get("LUNCH_TIME"));
        long bedtime = GlucoseUtils.parseTimeToMillis(times.get("SLEEP_TIME"));

        Calendar now = Calendar.getInstance();

        range[0] = current;

        now.setTimeInMillis(lunch);
        now.add(Calendar.HOUR_OF_DAY, 3);
        range[1] = now.getTimeInMillis();

        now.setTimeInMillis(bedtime);
        now.add(Calendar.HOUR_OF_DAY, -3);
        range[2] = now.getTimeInMillis();

        return range;
    }

    /**
     * Sleep may range from three hours after dinner up to midnight. Example: dinner at 18:00 gives
     * 21:00 as the earliest.
     */
    private long[] computeBedtimeRange() {
        long[] range = new long[3];

        long temp = GlucoseUtils.parseTimeToMillis(times.get("DINNER_TIME"));
        long current = GlucoseUtils.parseTimeToMillis(times.get("SLEEP_TIME"));

        Calendar now = Calendar.getInstance();

        range[0] = current;

        now.setTimeInMillis(temp);
        now.add(Calendar.HOUR_OF_DAY, 3);
        range[1] = now.getTimeInMillis();

        now = Calendar.getInstance();
        // Calendar is lenient by default, so hour 24 rolls over to 00:00 of the next day.
        now.set(Calendar.HOUR_OF_DAY, 24);
        now.set(Calendar.MINUTE, 0);
        range[2] = now.getTimeInMillis();

        return range;
    }

    /**
     * id is a radio id. It selects the range, the dialog title from the matching label, and the
     * times key the chosen value is stored under. Any other id leaves result null, and no dialog
     * opens.
     */
    private void showTimePicker(final int id) {
        long[] result = null;

        String title = null;
        final String tag;
        switch (id) {
            case R.id.rb_wakeup:
                result = computeWakeupRange();
                title = wakeupLabel.getText().toString();
                tag = "GET_UP_TIME";
                break;
            case R.id.rb_breakfast:
                result = computeBreakfastRange();
                title = breakfastLabel.getText().toString();
                tag = "BREAKFAST_TIME";
                break;
            case R.id.rb_lunch:
                result = computeLunchRange();
                title = lunchLabel.getText().toString();
                tag = "LUNCH_TIME";
                break;
            case R.id.rb_dinner:
                result = computeDinnerRange();
                title = dinnerLabel.getText().toString();
                tag = "DINNER_TIME";
                break;
            case R.id.rb_bedtime:
                result = computeBedtimeRange();
                title = bedtimeLabel.getText().toString();
                tag = "SLEEP_TIME";
                break;
            default:
                tag = null;
        }

        if (result != null) {
            Calendar calendar = Calendar.getInstance();

            Calendar min = Calendar.getInstance();
            Calendar max = Calendar.getInstance();

            // Index 0 seeds the picker's starting hour and minute; indices 1 and 2 become its
            // lower and upper limits.
            calendar.setTimeInMillis(result[0]);
            min.setTimeInMillis(result[1]);
            max.setTimeInMillis(result[2]);


            // A new dialog replaces the field on every open, and the final true asks for a 24-hour
            // clock.
            timePicker = new TimeRangePickerDialog(getActivity(),
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                            // The parameter named timePicker hides the field, so the dialog is
                            // reached through DailyRoutineFragment.this. A time the dialog reports
                            // as invalid is ignored.
                            if(!DailyRoutineFragment.this.timePicker.isValid()){
                                return;
                            }
                            RadioButton text = (RadioButton)getActivity().findViewById(id);
                            // Stored in the same zero-padded form that loadTimes reads, so hour 7
                            // minute 5 becomes 07:05. The change stays in memory until the leave
                            // dialog's yes button saves it.
                            String hmStr = String.format("%02d:%02d", hourOfDay, minute);
                            times.put(tag,hmStr);
                            text.setText(DateUtils.formatTime(getActivity(),DateUtils.parseDate(hmStr, "HH:mm")));
                            // Moving one meal time shifts neighbouring windows, so the segment in
                            // view is recomputed.
                            updateDescription(selectedCircle.getId());
                        }

                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true
            );
            timePicker.setTitle(title);
            timePicker.setMinTime(min);
            timePicker.setMaxTime(max);

            timePicker.setCancelable(true);
            timePicker.setCanceledOnTouchOutside(true);

            // The cancel listener is empty, so pressing it just closes the dialog without calling
            // onTimeSet.
            timePicker.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            timePicker.show();
        }
    }

    /**
     * Field names follow the ids: img_circle_1 is wake-up, 2 breakfast, 5 lunch, 8 dinner and 11
     * bedtime, while 4, 7 and 10 keep numeric names. Each circle has an icon with the matching
     * img_circle_icon id.
     */
    private void bindViews(View view) {
        rootLayout = (RelativeLayout)view.findViewById(R.id.root);
        backButton = (ImageButton) view.findViewById(R.id.btn_back);
        titleText = (TextView) view.findViewById(R.id.tv_title);
        hourButton = (HourWheelButton) view.findViewById(R.id.btn_hour);
        bodyLayout = (RelativeLayout) view.findViewById(R.id.body_background);
        pieImage = (ImageView) view.findViewById(R.id.img_pie);
        pieBackgroundImage = (ImageView)view.findViewById(R.id.img_pie_background);

        wakeupCircle = (RelativeLayout) view.findViewById(R.id.img_circle_1);
        breakfastCircle = (RelativeLayout) view.findViewById(R.id.img_circle_2);
        circleFourLayout = (RelativeLayout) view.findViewById(R.id.img_circle_4);
        lunchCircle = (RelativeLayout) view.findViewById(R.id.img_circle_5);
        circleSevenLayout = (RelativeLayout) view.findViewById(R.id.img_circle_7);
        dinnerCircle = (RelativeLayout) view.findViewById(R.id.img_circle_8);
        circleTenLayout = (RelativeLayout) view.findViewById(R.id.img_circle_10);
        bedtimeCircle = (RelativeLayout) view.findViewById(R.id.img_circle_11);

        wakeupIcon = (ImageView) view.findViewById(R.id.img_circle_icon_1);
        breakfastIcon = (ImageView) view.findViewById(R.id.img_circle_icon_2);
        circleFourIcon = (ImageView) view.findViewById(R.id.img_circle_icon_4);
        lunchIcon = (ImageView) view.findViewById(R.id.img_circle_icon_5);
        circleSevenIcon = (ImageView) view.findViewById(R.id.img_circle_icon_7);
        dinnerIcon = (ImageView) view.findViewById(R.id.img_circle_icon_8);
        circleTenIcon = (ImageView) view.findViewById(R.id.img_circle_icon_10);
        bedtimeIcon = (ImageView) view.findViewById(R.id.img_circle_icon_11);

        timeFromText = (TextView) view.findViewById(R.id.tv_time_from);
        timeToText = (TextView) view.findViewById(R.id.tv_time_to);
        timeDescText = (TextView) view.findViewById(R.id.tv_time_desc);

        timeRadioGroup = (RadioGroup) view.findViewById(R.id.rg_time);
        wakeupRadio = (RadioButton) view.findViewById(R.id.rb_wakeup);
        breakfastRadio = (RadioButton) view.findViewById(R.id.rb_breakfast);
        lunchRadio = (RadioButton) view.findViewById(R.id.rb_lunch);
        dinnerRadio = (RadioButton) view.findViewById(R.id.rb_dinner);
        bedtimeRadio = (RadioButton) view.findViewById(R.id.rb_bedtime);

        wakeupLabel = (TextView) view.findViewById(R.id.tv_wakeup);
        breakfastLabel = (TextView) view.findViewById(R.id.tv_breakfast);
        lunchLabel = (TextView) view.findViewById(R.id.tv_lunch);
        dinnerLabel = (TextView) view.findViewById(R.id.tv_dinner);
        bedtimeLabel = (TextView) view.findViewById(R.id.tv_bedtime);

        hourButton.setTextColor(Color.BLACK);
    }

    private void showLeaveDialog(final NavTarget target, String message, final Object returnValue) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The title is the daily routine title when going back and the settings tab title for any
        // other target.
        int titleId = target == NavTarget.Back ? R.string.preference_title_daily_routine : R.string.tab_setting;
        builder.setTitle(titleId).setMessage(message);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes writes the five times and the interval value to preferences and passes times
                // to routineStore. It then takes a new snapshot, so the saved values count as
                // unchanged, before leaving.
                PreferencesUtils.savePreference(getActivity(), "GET_UP_TIME", times.get("GET_UP_TIME"));
                PreferencesUtils.savePreference(getActivity(), "BREAKFAST_TIME", times.get("BREAKFAST_TIME"));
                PreferencesUtils.savePreference(getActivity(), "LUNCH_TIME", times.get("LUNCH_TIME"));
                PreferencesUtils.savePreference(getActivity(), "DINNER_TIME", times.get("DINNER_TIME"));
                PreferencesUtils.savePreference(getActivity(), "SLEEP_TIME", times.get("SLEEP_TIME"));
                PreferencesUtils.savePreference(getActivity(), "EAT_TIME", eatTime.getValue());
                routineStore.saveSettings(times);
                saveSnapshot();
                DailyRoutineFragment.this.performLeave(target, R.string.yes, returnValue);
                dialogShowing = false;
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel keeps the user on this screen with all edits intact.
                dialogShowing = false;
            }
        });

        builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No leaves without saving. The snapshot is retaken from the edited values, so a
                // later hasUnsavedChanges call on this instance reports false even though
                // preferences still hold the old values.
                saveSnapshot();
                DailyRoutineFragment.this.performLeave(target, R.string.no, returnValue);
                dialogShowing = false;
            }
        });

        // Set before showing and cleared by each of the three buttons.
        dialogShowing = true;
        alertDialog = builder.show();
    }

    /**
     * Returns true at the first of the five keys, or the interval, that differs from the snapshot.
     * TextUtils.equals treats two nulls as equal, and eatTime is an enum, so comparing identity is
     * enough. With no working times, a surviving snapshot counts as a change; with neither,
     * nothing does.
     */
    public boolean hasUnsavedChanges() {
        boolean isModified = false;
        if (times != null) {
            if (!TextUtils.equals(savedTimes.get("GET_UP_TIME"), times.get("GET_UP_TIME"))) {
                isModified = true;
            } else if (!TextUtils.equals(savedTimes.get("BREAKFAST_TIME"), times.get("BREAKFAST_TIME"))) {
                isModified = true;
            } else if (!TextUtils.equals(savedTimes.get("LUNCH_TIME"), times.get("LUNCH_TIME"))){
                isModified = true;
            } else if (!TextUtils.equals(savedTimes.get("DINNER_TIME"), times.get("DINNER_TIME"))){
                isModified = true;
            } else if (!TextUtils.equals(savedTimes.get("SLEEP_TIME"), times.get("SLEEP_TIME"))){
                isModified = true;
            }else if (savedEatTime != eatTime) {
                isModified = true;
            }
        } else if (savedTimes != null) {
            isModified = true;
        }

        return isModified;
    }

    /**
     * Entry point for navigating away, used by the back button and the title with NavTarget.Back.
     * With no changes it leaves at once, passing R.string.no as the dialog result.
     */
    public void leave(NavTarget target, Object returnValue) {
        if (hasUnsavedChanges()) {
            showLeaveDialog(target, getString(R.string.saveandleave), returnValue);
        } else {
            performLeave(target, R.string.no, returnValue);
        }
    }

    /**
     * Copies each of the five values into a fresh map, so later puts on times do not alter the
     * baseline. When times is null the baseline is cleared.
     */
    private void saveSnapshot() {
        if (times != null) {
            savedTimes = new HashMap<>();

            savedTimes.put("GET_UP_TIME", times.get("GET_UP_TIME"));
            savedTimes.put("BREAKFAST_TIME", times.get("BREAKFAST_TIME"));
            savedTimes.put("LUNCH_TIME", times.get("LUNCH_TIME"));
            savedTimes.put("DINNER_TIME", times.get("DINNER_TIME"));
            savedTimes.put("SLEEP_TIME", times.get("SLEEP_TIME"));

            savedEatTime = eatTime;
        } else {
            savedTimes = null;
        }
    }

    /**
     * Back pops the parent fragment's child back stack. Tab requires the activity to be
     * MainActivity and returnValue to be non-null, since its string is the tag of the tab to open.
     * A cancel result returns to the TAB_SETTING tab instead.
     */
    private void performLeave(NavTarget target, int dlgResult, Object returnValue) {
        switch (target)
        {
            case Back:
                this.getParentFragment().getChildFragmentManager().popBackStack();
                break;
            case Tab:
                TabHost tabHost = ((MainActivity)getActivity()).getTabHost();
                if (tabHost != null) {
                    if (dlgResult == R.string.cancel) {
                        tabHost.setCurrentTabByTag("TAB_SETTING");
                    } else {
                        // dialogShowing is held true while the back stack pops and the tab
                        // changes, so anything that reads it during those calls sees navigation in
                        // progress.
                        dialogShowing = true;
                        this.getParentFragment().getChildFragmentManager().popBackStack();
                        tabHost.setCurrentTabByTag(returnValue.toString());
                        dialogShowing = false;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void initDataStore() {
        // DEMO_MODE is read as an object and parsed through its string, and it defaults to false.
        boolean demoMode = Boolean.valueOf(
                PreferencesUtils.getPreference(getActivity(), "DEMO_MODE", false).toString());
        dbHelper = DbHelper.getInstance(getActivity());
        database = dbHelper.getDatabase();
        // routineStore is the store the yes button writes times to, and it is built on the shared
        // database from DbHelper.
        routineStore = DemoDataManager.getInstance(database, demoMode);
    }

    /**
     * Factory with no arguments; the fragment loads all of its state from preferences in
     * onCreateView.
     */
    public static DailyRoutineFragment newInstance() {
        return new DailyRoutineFragment();
    }
}
