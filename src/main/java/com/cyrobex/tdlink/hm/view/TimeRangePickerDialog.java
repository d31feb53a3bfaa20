/*
 * A time picker that clamps the chosen time into a [minTime, maxTime] window by comparing minutes
 * since midnight. A time outside the window is moved to the nearer bound, and isValid() reports
 * false afterwards until the next in-range change. Clamping happens only after both setMinTime and
 * setMaxTime have received non-null values.
 */
package com.cyrobex.tdlink.hm.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimeRangePickerDialog extends TimePickerDialog {
    private Calendar minTime;
    private Calendar maxTime;
    /**
     * True while this method moves the picker itself, so that the time-change callbacks those
     * moves cause are not clamped again.
     */
    private boolean adjusting;
    /**
     * Result of the most recent change. It is set to true on every callback, then cleared only
     * when a clamp happened.
     */
    private boolean valid;

    public TimeRangePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
        super(context, listener, hourOfDay, minute, is24HourView);
    }

    public void setMaxTime(Calendar maxTime) {
        this.maxTime = maxTime;
    }

    public void setMinTime(Calendar minTime) {
        this.minTime = minTime;
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        super.onTimeChanged(view, hourOfDay, minute);

        valid = true;
        // ignore the callbacks caused by resetting the picker below
        if (adjusting) {
            return;
        }
        adjusting = true;

        if (minTime != null && maxTime != null) {
            final Calendar currentTime = Calendar.getInstance();
            currentTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
            currentTime.set(Calendar.MINUTE, minute);

            // Example: a minTime of 08:15 gives 495 and a maxTime of 00:00 gives 1440, because
            // hour 0 is read as 24. So midnight as the upper bound allows every time up to the end
            // of the day.
            long min = ((minTime.get(Calendar.HOUR_OF_DAY) * 60) + minTime.get(Calendar.MINUTE));
            long max = ((maxTime.get(Calendar.HOUR_OF_DAY) == 0 ? 24 : maxTime.get(Calendar.HOUR_OF_DAY)) * 60) + maxTime.get(Calendar.MINUTE);
            long total = (hourOfDay * 60) + minute;

            // Values below min are set back to minTime's own hour and minute. The setters differ
            // by API level because setCurrentHour and setCurrentMinute were replaced from Android
            // M on.
            if (total < min) {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    view.setCurrentHour(minTime.get(Calendar.HOUR_OF_DAY));
                    view.setCurrentMinute(minTime.get(Calendar.MINUTE));
                } else {
                    view.setHour(minTime.get(Calendar.HOUR_OF_DAY));
                    view.setMinute(minTime.get(Calendar.MINUTE));
                }

                // valid is cleared after the setters, so a true written by any callback they
                // triggered does not survive.
                valid = false;
            } else if (total > max) {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    view.setCurrentHour(maxTime.get(Calendar.HOUR_OF_DAY));
                    view.setCurrentMinute(maxTime.get(Calendar.MINUTE));
                } else {
                    view.setHour(maxTime.get(Calendar.HOUR_OF_DAY));
                    view.setMinute(maxTime.get(Calendar.MINUTE));
                }

                valid = false;
            }
        }

        adjusting = false;
    }
}
