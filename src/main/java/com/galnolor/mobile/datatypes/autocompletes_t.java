/*
 * Reads the "autocompletes" table and collects the column-1 strings of rows whose column 0 matches
 * mod_code by Global.compareID; returns null when the load fails.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.PlainText;

import java.util.ArrayList;

public class autocompletes_t {

    public static List Load(Context ctx, String mod_code) {
	final List dataList = new List();

	return new PlainText(ctx,"autocompletes") {
	    @Override
	    protected boolean onParseLine(int ln, String[] arr, int len) {
		if( ln>0 && len==2 && Global.compareID(mod_code,arr[0]) ) {
		    dataList.add(arr[1]);
		}
		return true;
	    }
	}.load() < 0 ? null : dataList;
    }

    public static class List extends ArrayList<String> {}
}
