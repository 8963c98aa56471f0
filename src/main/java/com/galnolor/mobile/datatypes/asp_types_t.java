/*
 * Loads "asp_types" rows into an indexed List, with each row's column 3 parsed into a uids_t set
 * of reference ids. Null-tolerant static helpers wrap the List methods. copyIf selects the types
 * whose refs contain a given category id. find and contains use exact keys in the HashMap index,
 * while position scans the list with Global.compareID.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.PlainText;

import java.util.ArrayList;
import java.util.HashMap;

public class asp_types_t {

    public static List Load(Context ctx) {
	// The anonymous subclass adds get(), which can be called because it is invoked directly on the
	// creation expression; get() runs load() and returns null on failure.
	return new PlainText(ctx,"asp_types") {
	    private final List dataList = new List();

	    @Override
	    protected boolean onParseLine(int ln, String[] arr, int len) {
		if( ln>0 && len >= 4 ) {
		    dataList.add(new Data(arr[0],arr[1],arr[2],uids_t.createInstance(arr[3])));
		}

		return true;
	    }

	    public List get() {
		return load() < 0 ? null : dataList;
	    }
	}.get();
    }

    /**
     * Returns null when either argument is null. Otherwise it returns a new list, possibly empty,
     * holding the same Data objects in their original order.
     */
    public static List copyIf(List asp_types, String categ_id) {
	if( asp_types != null && categ_id != null ) {
	    final List dataList = new List();
	    final int size = asp_types.size();

	    for(int i = 0; i < size; ++i) {
    		Data item = asp_types.get(i);
        	if( item != null && uids_t.contains(item.refs, categ_id) ) {
        	    dataList.add(item);
        	}
	    }
	    return dataList;
	}
	return null;
    }

    public static List copyIf(List asp_types, simple_t.Data categ) {
	return copyIf(asp_types,simple_t.ID(categ));
    }

    public static boolean isEmpty(List dataList) {
	return dataList == null || dataList.isEmpty();
    }

    public static String ID(Data item) {
	return item == null ? null : item.asp_type_id;
    }

    public static String descr(Data item) {
	return item == null ? null : item.descr;
    }

    public static String descr(Data item, String default_value) {
	return item == null ? default_value : item.descr;
    }

    public static String extraInfo(Data item) {
	return item == null ? null : item.extra;
    }

    public static int size(List dataList) {
	return dataList == null ? 0 : dataList.size();
    }

    /**
     * Returns -1 for a null list, a null item or no match.
     */
    public static int position(List dataList, Data item) {
	return dataList == null || item == null ? -1 : dataList.position(item);
    }

    public static int position(List dataList, String asp_type_id) {
	return dataList == null || asp_type_id == null ? -1 : dataList.position(asp_type_id);
    }

    public static Data find(List dataList, String asp_type_id) {
	return dataList == null || asp_type_id == null ? null : dataList.find(asp_type_id);
    }

    public static Data find(List dataList, Data item) {
	return dataList == null || item == null ? null : dataList.find(item);
    }

    public static boolean contains(List dataList, String asp_type_id) {
	return dataList != null && asp_type_id != null && dataList.contains(asp_type_id);
    }

    public static boolean contains(List dataList, Data item) {
	return dataList != null && item != null && dataList.contains(item);
    }

    public static class List extends ArrayList<Data> {
	private final HashMap<String,Data> index = new HashMap<>();

	/**
	 * Matching is by the item's id, not by identity, so a different Data with the same id is
	 * found.
	 */
	public int position(Data item) {
	    return item == null ? -1 : position(item.asp_type_id);
	}

	public int position(String asp_type_id) {
	    final int size = size();
	    // A null id ends the loop at once, so the result is -1.
	    for(int i = 0; asp_type_id != null && i < size; ++i) {
		Data item = get(i);
		if( item != null && Global.compareID(asp_type_id,item.asp_type_id) ) return i;
	    }
	    return -1;
	}

	public Data find(String asp_type_id) {
	    return index.get(asp_type_id);
	}

	public Data find(Data item) {
	    return item == null ? null : index.get(item.asp_type_id);
	}

	public boolean contains(String asp_type_id) {
	    return index.containsKey(asp_type_id);
	}

	public boolean contains(Data item) {
	    return item != null && index.containsKey(item.asp_type_id);
	}
	
	@Override
	public boolean add(Data item) {
	    // With duplicate ids, find returns the last item added while position returns the index of
	    // the first.
	    index.put(item.asp_type_id, item);
	    return super.add(item);
	}

	@Override
	public void clear() {
	    index.clear();
	    super.clear();
	}
    }

    public static class Data {
	public final String asp_type_id;
	public final String descr;
	public final String extra;
	public final uids_t refs;

	public Data(String asp_type_id, String descr, String extra, uids_t refs) {
	    this.asp_type_id = asp_type_id;
	    this.descr = descr;
	    this.extra = extra;
	    this.refs = refs;
        }
    }
}
