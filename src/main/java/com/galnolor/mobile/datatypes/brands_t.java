/*
 * Loads brands from the "brands" table, links each to its manufacturer and keeps only those the
 * optional Comparator accepts. Then, if any brands were kept, it marks brands mandatory from the
 * "priorities" table. A priority row applies when its date range is empty or contains today. Load
 * returns null only when the brands load fails; a failed priorities load just leaves every flag
 * false.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.PlainText;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class brands_t {

    public static List Load(Context ctx, final manufacturers_t.List manufs, final Comparator cb) {
	// Today is formatted once, so every priority row is compared against the same value.
	final String today = Global.fmtDate(new Date());
	final List dataList = new List();
	
	if( new PlainText(ctx,"brands") {
	    @Override
	    protected boolean onParseLine(int ln, String[] arr, int len) {
	        if( ln>0 && len>=3 ) {
		    // With a null Comparator every row is added; a rejected row is simply not kept.
		    dataList.add(new Data(arr[0],arr[1],manufacturers_t.find(manufs,arr[2])),cb);
		}
		return true;
	    }
	}.load() < 0 ) return null;

	if( !dataList.isEmpty() ) {
	    new PlainText(ctx,"priorities") {
		@Override
		protected boolean onParseLine(int ln, String[] arr, int len) {
		    // A row applies when both date columns are empty, or when today compares at or after
		    // column 1 and at or before column 2. A row with only one empty date is left to
		    // Global.compareDate.
		    if( ln>0 && len>=3 && ((Global.isEmptyString(arr[1]) && Global.isEmptyString(arr[2])) || (Global.compareDate(today,arr[1]) >= 0 && Global.compareDate(today,arr[2]) <= 0)) ) {
			Data item = dataList.find(arr[0]);
			// Priority rows for brand ids that are not loaded are ignored.
			if( item != null ) item.mandatory = true;
		    }
		    return true;
		}
	    }.load();
	}

	return dataList;
    }

    public static List Load(Context ctx, manufacturers_t.List manufs) {
	return Load(ctx,manufs,null);
    }

    public static List Load(Context ctx) {
	return Load(ctx,null,null);
    }

    public static boolean isEmpty(List dataList) {
	return dataList == null || dataList.isEmpty();
    }

    public static String ID(Data item) {
	return item == null ? null : item.brand_id;
    }

    public static String descr(Data item) {
	return item == null ? null : item.descr;
    }

    public static String descr(Data item, String default_value) {
	return item == null ? default_value : item.descr;
    }

    public static Data find(List dataList, String brand_id) {
	return dataList == null ? null : dataList.find(brand_id);
    }

    public static boolean compare(Data lhs, Data rhs) {
	return Global.compareID(ID(lhs),ID(rhs));
    }

    public static int size(List dataList) {
	return dataList == null ? 0 : dataList.size();
    }

    public static int position(List dataList, Data item) {
	return dataList == null || item == null ? -1 : dataList.position(item);
    }

    public static int position(List dataList, String brand_id) {
	return dataList == null || brand_id == null ? -1 : dataList.position(brand_id);
    }

    public static class List extends ArrayList<Data> {
	private final HashMap<String,Data> index = new HashMap<>();

	public int position(Data item) {
	    return item == null ? -1 : position(item.brand_id);
	}

	public int position(String brand_id) {
	    final int size = size();
	    for(int i = 0; brand_id != null && i < size; ++i) {
		Data item = get(i);
		if( item != null && Global.compareID(brand_id,item.brand_id) ) return i;
	    }
	    return -1;
	}

	public Data find(String brand_id) {
	    return index.get(brand_id);
	}

	/**
	 * Returns false without adding when the comparator rejects the item.
	 */
	public boolean add(Data item, Comparator cb) {
	    if( cb == null || cb.is(item) ) return add(item);
	    return false;
	}

	@Override
	public boolean add(Data item) {
	    index.put(item.brand_id,item);
	    return super.add(item);
	}
	
	@Override
	public void clear() {
	    index.clear();
	    super.clear();
	}
    }

    public static class Data {
	public final String brand_id;
	public final String descr;
	public final manufacturers_t.Data manuf;
	public boolean mandatory = false;

	public Data(String brand_id, String descr, manufacturers_t.Data manuf) {
	    this.brand_id = brand_id;
	    this.descr = descr;
	    this.manuf = manuf;
	}

	/**
	 * A brand with no linked manufacturer is never a competitor.
	 */
	public boolean isCompetitor() {
	    return manuf != null && manuf.competitor;
	}
    }

    public interface Comparator {
	public boolean is(Data data);
    }
}
