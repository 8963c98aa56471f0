/*
 * Loads shelf-life definitions (id, description and a day count parsed with Global.strtoi) into a
 * list indexed by id, and offers null-tolerant helpers to read them.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.PlainText;

import java.util.ArrayList;
import java.util.HashMap;

public class shelf_lifes_t {

	public static class List extends ArrayList<Data> {

		/**
		 * Updated by add and clear; a repeated id leaves both rows in the list, while find returns
		 * the later one.
		 */
		private final HashMap<String, Data> index = new HashMap<String, Data>();

		public Data find(final String shelf_life_id){
			return index.get(shelf_life_id);
		}

		@Override
		public boolean add(final Data data){
			index.put(data.shelf_life_id, data);
			return super.add(data);
		}

		@Override
		public void clear(){
			index.clear();
			super.clear();
		}
	}

	public static class Data {
		public final String shelf_life_id;
        	public final String descr;
        	public final int days;

		public Data(String shelf_life_id, String descr, int days){
			this.shelf_life_id = shelf_life_id;
			this.descr = descr;
			this.days = days;
		}

	}

	public static List Load(final Context context){
		final List dataList = new List();
		// Row 0 and rows with fewer than three tokens are skipped; a negative load() result makes
		// the method return null instead of the partly filled list.
		final int result = new PlainText(context, "shelf_lifes") {
			protected boolean onParseLine(int current, String[] tokens, int len) {
				if( current > 0 && len >= 3 ){
					dataList.add( new Data(tokens[0], tokens[1], Global.strtoi(tokens[2])) );
				}
				return true;
			}
		}.load();
		return result < 0 ? null : dataList;
	}
    
	public static String ID(final Data data){
    		return data == null ? null : data.shelf_life_id;
	}
    
	public static String descr(final Data data){
    		return descr(data, null);
	}
    
	public static String descr(final Data data, final String defaultValue){
    		return data == null ? defaultValue : data.descr;
	}
    
	public static int days(final Data data){
	// A missing entry counts as zero days, so callers cannot tell it apart from an entry whose day
	// count is zero.
	return data == null ? 0 : data.days;
	}
    
	public static Data find(final List shelfLifes, final String shelf_life_id){
		return shelfLifes == null ? null : shelfLifes.find(shelf_life_id);
	}

}
