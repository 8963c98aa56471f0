/*
 * Loads categories from the "categories" table through Loader, which keeps only rows the optional
 * Comparator accepts. Each row's column-2 id set is resolved against the given brand list into a
 * per-category sub-list, and column 3 becomes the weight factor wf. Load returns null when the
 * table load fails.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.PlainText;

import java.util.ArrayList;
import java.util.HashMap;

public class categories_t {

    public static List Load(Context ctx, brands_t.List brands, Comparator cb) {
	Loader loader = new Loader(ctx,brands,cb);
	return loader.load() < 0 ? null : loader.get();
    }

    public static List Load(Context ctx, brands_t.List brands) {
	return Load(ctx,brands,null);
    }

    public static List Load(Context ctx) {
	return Load(ctx,null);
    }

    public static boolean isEmpty(List dataList) {
	return dataList == null || dataList.isEmpty();
    }

    public static Data find(List dataList, String categ_id) {
	return dataList == null ? null : dataList.find(categ_id);
    }

    public static String ID(Data item) {
	return item == null ? null : item.categ_id;
    }

    public static String descr(Data item) {
	return item == null ? null : item.descr;
    }

    public static boolean compare(Data lhs, Data rhs) {
	return Global.compareID(ID(lhs),ID(rhs));
    }

    private static class Loader extends PlainText {

	private final List dataList = new List();
	private final brands_t.List brands;
	private final Comparator cb;

	public Loader(Context ctx, brands_t.List brands, Comparator cb) {
	    super(ctx,"categories");
	    this.brands = brands;
	    this.cb = cb;
	}
    
	@Override
	protected boolean onParseLine(int ln, String[] arr, int len) {
	    if( ln > 0 && len >= 4 ) {
		dataList.add(new Data(arr[0], arr[1], _copy(uids_t.createInstance(arr[2])), Global.strtof(arr[3])),cb);
	    }
	    return true;
	}	

	public List get() {
	    return dataList;
	}

	/**
	 * Returns null instead of an empty list when no brands are given, the row has no ids, or none
	 * of its ids match. Unmatched ids are skipped, and the sub-list holds the same brand objects
	 * as the source list.
	 */
	private brands_t.List _copy(uids_t bi) {
	    brands_t.List subList = new brands_t.List();
	    if( brands != null && !brands.isEmpty() && bi != null && !bi.isEmpty() ) {
		for(String brand_id : bi) {
		    brands_t.Data brand = brands.find(brand_id);
		    if( brand != null ) subList.add(brand);
		}
	    }
	    return subList.isEmpty() ? null : subList;
	}    
    }

    public interface Comparator {
	public boolean is(Data data);
    }

    public static class List extends ArrayList<Data> {
	private final HashMap<String,Data> index = new HashMap<>();

	public int position(Data item) {
	    return item == null ? -1 : position(item.categ_id);
	}

	public int position(String categ_id) {
	    final int size = size();
	    for(int i = 0; categ_id != null && i < size; ++i) {
		Data item = get(i);
		if( item != null && Global.compareID(categ_id,item.categ_id) ) return i;
	    }
	    return -1;
	}

	public Data find(String categ_id) {
	    return index.get(categ_id);
	}

	/**
	 * Returns false without adding when the comparator rejects the item.
	 */
	public boolean add(Data item, Comparator cb) {
	    if( cb == null || cb.is(item) )
		return add(item);
	    return false;
	}

	@Override
	public boolean add(Data item) {
	    // With duplicate ids, find returns the last item added while position returns the first.
	    index.put(item.categ_id, item);
	    return super.add(item);
	}
	
	@Override
	public void clear() {
	    index.clear();
	    super.clear();
	}
    }

    public static class Data {
	public final String categ_id;
	public final String descr;
	public final brands_t.List brands;
	public final double wf;

	public Data(String categ_id, String descr, brands_t.List brands, double factor) {
	    this.categ_id = categ_id;
	    this.descr = descr;
	    this.brands = brands;
	    this.wf = factor;
	}
    }
}
