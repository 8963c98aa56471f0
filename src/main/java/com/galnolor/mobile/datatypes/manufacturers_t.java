/*
 * Reads manufacturers as ID, name and competitor flag from the manufacturers file into a List
 * indexed by ID, with static helpers that tolerate null.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.PlainText;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * manufacturers.txt
 * 0:id,1:name,2:is_competitor
 */
public class manufacturers_t {

    public static class Data {
	public final String manuf_id;
	public final String descr;
	public final boolean competitor;

	public Data( String manuf_id, String descr, boolean competitor ){
	    this.manuf_id = manuf_id;
	    this.descr = descr;
	    this.competitor = competitor;
	}
    }

    /**
     * A repeated ID adds a second entry, and find then returns the one added last.
     */
    public static class List extends ArrayList<Data> {
	private final HashMap<String,Data> index = new HashMap<String,Data>();
	
	public Data find( String manuf_id ){ return index.get(manuf_id); }
	
	public boolean add(Data item){ index.put(item.manuf_id, item); return super.add(item); }	
	public void clear(){ index.clear(); super.clear(); }
    }


    private static class Loader extends PlainText {
	private final List dataList = new List();

	public Loader(Context context){
	    super(context, "manufacturers");
	}

	protected boolean onParseLine(int n, String[] s, int sz){
	    if( n > 0 && sz >= 3 ){
		dataList.add(new Data(s[0], s[1], Global.strtob(s[2])));
	    }
	    return true;
	}

	public List get(){ return dataList; }
    }



    public static List Load(Context context){
	final Loader loader = new Loader(context);
	// Returns null when load returns a negative value, so callers can tell a failed read from an
	// empty list.
	return loader.load() < 0 ? null : loader.get();
    }

    /**
     * Each helper treats a null list or value as empty or missing instead of throwing.
     */
    public static boolean isEmpty(List list){ return (list == null)||list.isEmpty(); }
    public static String ID(Data value){ return (value == null) ? null : value.manuf_id; }
    public static String descr(Data value){ return (value == null) ? null : value.descr; }
    public static Data find(List list, String manuf_id){ return (list == null) ? null : list.find(manuf_id); }
}
