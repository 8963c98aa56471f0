/*
 * Loads the retail chain table into a list that also keeps a hash index by chain id for direct
 * lookup, and offers null-tolerant static accessors over it. Each row gives the id, the
 * description and a uniform-pricing flag; row 0 and rows shorter than three tokens are skipped.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.PlainText;

import java.util.ArrayList;
import java.util.HashMap;

public class retail_chains_t {

	public static class List extends ArrayList<Data> {

		/**
		 * Kept in step with the list by add and clear; with a repeated id the list holds every
		 * row, but find returns the last one added.
		 */
		private final HashMap<String, Data> index = new HashMap<String, Data>();

		public Data find(final String rc_id){
			return index.get(rc_id);
		}

		@Override
		public boolean add(final Data data){
			index.put(data.rc_id, data);
			return super.add(data);
		}

		@Override
		public void clear(){
			index.clear();
			super.clear();
		}

	}

	public static class Data {
		public final String rc_id;
        	public final String descr;
        	public final boolean uniform_pricing;

		public Data(String rc_id, String descr, boolean uniform_pricing){
			this.rc_id = rc_id;
			this.descr = descr;
			this.uniform_pricing = uniform_pricing;
		}

	}

	private static class Loader extends PlainText {
		private final List dataList = new List();

		public Loader(final Context context){
			super(context, "retail_chains");
		}

		protected boolean onParseLine(int current, String[] tokens, int len) { 
			if( current > 0 && len >= 3 ) { 
				dataList.add( new Data(tokens[0], tokens[1], Global.strtob(tokens[2])) );
			}
			return true; 
		}

		public List get(){ return dataList; }
	}

	public static List Load(final Context context){
		final Loader loader = new Loader(context);
		// A negative result from load() counts as failure and yields null rather than an empty
		// list.
		if( loader.load() < 0 ){
			return null;
		}
		return loader.get();
	}
    
	public static boolean isEmpty(final List list){
		return list == null || list.isEmpty();
	}
    
	public static String ID(final Data data){
    		return data == null ? null : data.rc_id;	
    	}

 	public static String descr(final Data data){
    		return data == null ? null : data.descr;
    	}
    
	public static Data find(final List retail_chains, final String rc_id){
		return retail_chains == null || rc_id == null ? null : retail_chains.find(rc_id);
	}

}
