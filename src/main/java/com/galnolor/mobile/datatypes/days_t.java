/*
 * Date helpers that count days relative to today.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.R;

import java.util.Calendar;
import java.util.Date;

public class days_t {
	
    /**
     * Adds one entry per day from today plus dayFrom to today plus dayTo inclusive, keyed by
     * Global.fmtDate and labeled with the localized pattern; dayFrom 1 and dayTo 3 give three days
     * starting tomorrow.
     */
    public static simple_t.List get(Context context, int dayFrom, int dayTo){
	final simple_t.List list = new simple_t.List();
	final String fmt = context.getString(R.string.locale__date_ll);
	final Calendar calendar = Calendar.getInstance();
	calendar.set(Calendar.SECOND, 0);
	calendar.set(Calendar.MINUTE, 0);
	calendar.set(Calendar.HOUR_OF_DAY, 0);
	calendar.add(Calendar.DATE, dayFrom);
	for(int i = dayFrom; i <= dayTo; i++){
	    list.add(new simple_t.Data(Global.fmtDate(calendar.getTime()), String.format(fmt, calendar.getTime()), null));
	    calendar.add(Calendar.DATE, 1);
	}
	return list;
    }

    /**
     * Shifts now by whole 24-hour spans, so unlike the list it keeps the current time of day.
     */
    public static String get(int dayFrom){
	return Global.fmtDate(new Date(new Date().getTime()+(dayFrom*86400L*1000)));
    }

}
