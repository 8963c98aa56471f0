/*
 * Reads the "activity_types" table into a list of immutable Data records and returns null when the
 * load reports a negative result. Lookups scan the list with Global.compareID instead of using an
 * index.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.PlainText;

import java.util.ArrayList;

public class activity_types_t {
	
    public static List Load(Context ctx) {
	Loader loader = new Loader(ctx);
	// A negative load() result means failure and gives null; otherwise the list is returned,
	// possibly empty.
	return loader.load() < 0 ? null : loader.get();
    }

    public static Data find(List dataList, String activity_type_id) {
	return dataList == null ? null : dataList.find(activity_type_id);
    }
   
    private static class Loader extends PlainText {

	private final List dataList = new List();

	public Loader(Context ctx) {
	    super(ctx,"activity_types");
	}
    
	@Override
	protected boolean onParseLine(int ln, String[] arr, int len) {
	    if( ln > 0 && len >= 8 ) {
		dataList.add(new Data(arr[0], arr[1], arr[2], Global.strtob(arr[3]), Global.strtos(arr[4]), Global.strtob(arr[5]), Global.strtob(arr[6]), Global.strtob(arr[7])));
	    }
	    return true;
	}

	public List get() {
	    return dataList;
	}
    }

    public static class List extends ArrayList<Data> {

	/**
	 * Linear scan that returns the first match, or null when no item matches.
	 */
	public Data find(String activity_type_id) {
	    int size = size();
    
	    for(int i = 0; i < size; ++i) {
		Data item = get(i);
    	    	if( item != null && Global.compareID(activity_type_id,item.id) ) return item;
	    }
	    return null;
	}
    }

    public static class Data {
	public final String id;
	public final String descr;
	public final String note;
	public final boolean docs;
	public final short exec_limit;
	public final boolean selectable;
	public final boolean joint;
	public final boolean strict;

        public Data(String id, String descr, String note, boolean docs, short exec_limit, boolean selectable, boolean joint, boolean strict) {
    	    this.id = id;
    	    this.descr = descr;
	    this.note = note;
    	    this.docs = docs;
    	    this.exec_limit = exec_limit;
    	    this.selectable = selectable;
    	    this.joint = joint;
    	    this.strict = strict;
	}
    }
}
