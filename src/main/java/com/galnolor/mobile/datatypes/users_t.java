/*
 * Reads the "users" table through a PlainText Loader into a List indexed by user_id, with
 * null-safe helpers for the id and the description.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;

import com.galnolor.mobile.PlainText;

import java.util.ArrayList;
import java.util.HashMap;

public class users_t{
	
	public static class List extends ArrayList<Data>{
		/**
		 * Maps user_id to Data and is updated only by add and clear; a repeated user_id leaves the
		 * last row in the index.
		 */
		private final HashMap<String, Data> index;
		
		public List(){
			super();
			index = new HashMap<String, Data>();
		}
		
		public Data find(String user_id){
			return index.get(user_id);
		}
		
		@Override
		public boolean add(Data data){
			index.put(data.user_id, data);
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
		
		public Loader(Context context){
			super(context, "users");
			dataList = new List();
		}
		
		@Override
		protected boolean onParseLine(int line_no, String[] values, int count){
			if(line_no > 0){
				// Column 0 goes to pid and column 1 to user_id, matching the (pid, user_id, descr)
				// order of the Data constructor. The first line and rows under 3 columns are
				// skipped.
				if(count >= 3)
					dataList.add(new Data(values[0], values[1], values[2]));
			}
			return true;
		}
		
		public List get(){
			return dataList;
		}	
	}

	public static class Data{
		public final String user_id;
		public final String pid;
		public String descr;
		public Object extra = null;
	
		public Data(String pid, String user_id, String descr){
			this.pid = pid;
			this.user_id = user_id;
			this.descr = descr;
		}
	}
	
	public static List Load(Context context){
		Loader loader = new Loader(context);
		return (loader.load() < 0) ? null : loader.get();
	}
	
	public static String ID(Data data){
		return (data == null) ? null : data.user_id;
	}
	
	public static String descr(Data data){
		return descr(data, null);
	}
	
	/**
	 * def is used only when data is null; a Data with a null descr still returns null.
	 */
	public static String descr(Data data, String def){
		return (data != null) ? data.descr : def;
	}
	
}
