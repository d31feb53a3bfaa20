/*
 * A date picker that, after every date change, snaps back to today whenever
 * DateUtils.daysBetweenInclusive counts more than one day from now to the picked date.
 */
package com.cyrobex.tdlink.hm.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import app.util.DateUtils;

import java.util.Calendar;

public class NoFutureDatePickerDialog extends DatePickerDialog {

    public NoFutureDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int day) {
        super(context, listener, year, month, day);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        super.onDateChanged(view, year, month, day);

        Calendar today = Calendar.getInstance();

        // Starts from the current instant, so the time of day carries into the comparison and only
        // year, month and day are replaced.
        Calendar dateToValidate = Calendar.getInstance();
        dateToValidate.set(Calendar.YEAR, year);
        dateToValidate.set(Calendar.MONTH, month);
        dateToValidate.set(Calendar.DAY_OF_MONTH, day);

        int days = (int) DateUtils.daysBetweenInclusive(today.getTime(), dateToValidate.getTime());

        // The threshold is greater than 1 because the count is inclusive. The reset picks today's
        // year, month and day from the same Calendar used in the comparison.
        if(days>1){
            // reset the picker to today
            view.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        }

    }
}
