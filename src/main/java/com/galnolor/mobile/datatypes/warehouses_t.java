/*
 * Reads the "warehouses" table through a PlainText Loader, keeping rows whose first column matches
 * the distributor id. The rows can be further limited to a set of warehouse ids. The result is a
 * List indexed by wareh_id, and the static helpers return null for null input.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.PlainText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class warehouses_t{
	
	public static class List extends ArrayList<Data>{
		/**
		 * Maps wareh_id to Data and is updated only by add and clear; a repeated id leaves the
		 * last row in the index.
		 */
		private final HashMap<String, Data> index;
		
		public List(){
			super();
			index = new HashMap<String, Data>();
		}
		
		public Data find(String wareh_id){
			return index.get(wareh_id);
		}
		
		@Override
		public boolean add(Data data){
			index.put(data.wareh_id, data);
			return super.add(data);
		}	
		
		@Override
		public void clear(){
			index.clear();
			super.clear();
		}
	}

	private static class Loader extends PlainText{
		private final List dataList;
		final private String distr_id;
		final private HashSet<String> predefined; 
		
		public Loader(Context context, String distr_id, HashSet<String> predefined){
			super(context, "warehouses");
			dataList = new List();
			this.distr_id = distr_id;
			this.predefined = predefined;
		}
		
		@Override
		protected boolean onParseLine(int line_no, String[] values, int count){
			if(line_no > 0){
				// Columns are distributor id, warehouse id and description. A null or empty
				// predefined set lets every warehouse of the distributor through.
				if(count >= 3 && Global.compareID(this.distr_id, values[0])){
					if( predefined == null || predefined.isEmpty() || predefined.contains( values[1] ) )
						dataList.add(new Data( values[1], values[2] ));
				}
			}
			return true;
		}
		
		public List get(){
			return dataList;
		}	
	}

	public static class Data{
		public final String wareh_id;
		public final String descr;
		
		public Data(String wareh_id, String descr){
			this.wareh_id = wareh_id;
			this.descr = descr;
		}
	}

	public static List Load(Context context, String distr_id){
		return Load(context, distr_id, null);
	}

	public static List Load(Context context, String distr_id, HashSet<String> predefined){
		Loader loader = new Loader(context, distr_id, predefined);
		// A negative load result gives null; otherwise the list is returned, possibly empty.
		return (loader.load() < 0) ? null : loader.get();
	}
	
	public static String ID(Data data){
		return (data == null) ? null : data.wareh_id;
	}
	
	public static String descr(Data data){
		return (data == null) ? null : data.descr;
	}

	public static Data find(List list, String wareh_id){
		return (list == null || wareh_id == null) ? null : list.find( wareh_id );
	}

}
