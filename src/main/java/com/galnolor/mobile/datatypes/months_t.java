/*
 * Builds month pick lists relative to the current month.
 */
package com.galnolor.mobile.datatypes;

import com.galnolor.mobile.Global;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class months_t {
	
    /**
     * Returns null when both bounds are zero. Otherwise it adds one entry per month from monthFrom
     * to monthTo, keyed by Global.fmtMonth and labeled with the capitalized month name, a comma
     * and the year; -1 to 1 gives the previous, current and next month.
     */
    public static simple_t.List get(int monthFrom, int monthTo){
	if( monthFrom == 0 && monthTo == 0 )
	    return null;
	final simple_t.List list = new simple_t.List();
	final SimpleDateFormat sdf = new SimpleDateFormat("LLLL", Locale.getDefault());
	final Calendar calendar = Calendar.getInstance();
	calendar.set(Calendar.SECOND, 0);
	calendar.set(Calendar.MINUTE, 0);
	calendar.set(Calendar.HOUR_OF_DAY, 0);
	calendar.set(Calendar.DAY_OF_MONTH, 1);
	calendar.add(Calendar.MONTH, monthFrom);
	for(int i = monthFrom; i <= monthTo; i++){
	    list.add(new simple_t.Data(Global.fmtMonth(calendar.getTime()), String.format(Locale.US, "%1$s, %2$d", Global.capitalize(sdf.format(calendar.getTime())), calendar.get(Calendar.YEAR)), null));
	    calendar.add(Calendar.MONTH, 1);
	}
	return list;
    }

}
