/*
 * Loads the order_params data through PlainText and keeps only rows whose first column matches the
 * given distr_id. Each kept row becomes a param id and description pair with a checked flag. The
 * list keeps a HashMap index by param_id next to its ArrayList order, and add and clear update
 * both. Callers set flags by id with set and read them with is. dump then joins the checked ids,
 * in list order, into one comma-separated string.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.PlainText;

import java.util.ArrayList;
import java.util.HashMap;

public class order_params_t {

	public static class Data {
		public boolean _f;
		public final String param_id;
		public final String descr;

		public Data(String param_id, String descr){
			this._f = false;
			this.param_id = param_id;
			this.descr = descr;
		}
	}

	public static class List extends ArrayList<Data> {
	
		/**
		 * Holds only entries added through add. A repeated param_id replaces its index entry while
		 * the list keeps both, so find, set and is act on the later one.
		 */
		private final HashMap<String, Data> index;

		public List(){
			super();
			index = new HashMap<String, Data>();
		}

		private void set(String param_id, boolean checked){
			final Data item = find(param_id);
			if( item != null ) item._f = checked;
		}

		public void set(String[] param_id, boolean checked){
			// A null array counts as empty, so no flag changes.
			int size = param_id == null ? 0 : param_id.length;
			for(int position = 0; position < size; position++){
				set(param_id[position], checked);
			}
		}

		public boolean is(String param_id){
			Data item = find(param_id);
			return item != null ? item._f : false;
		}

		public Data find(String param_id) {
			return index.get(param_id);
		}

		public boolean contains(String param_id){
			return index.containsKey(param_id);
		}

		public String dump(){
			int size = this.size();
			String str = null;
			for(int position = 0; position < size; position++){
				Data data = get(position);
				if( data != null && data._f ){
					// Example: if only "a" and "c" are checked, the result is "a,c". If none are
					// checked, str is never assigned and the method returns null, not an empty
					// string.
					if( str == null ) str = data.param_id;
					else str = str + "," + data.param_id;
				}
			}
			return str;
		}

		@Override
		public boolean add(Data e){
			index.put(e.param_id, e);
			return super.add(e);
		}

		@Override
		public void clear(){
			index.clear();
			super.clear();
		}
	}

	private static class L extends PlainText {
		private final String distr_id;
		private final List dataList;
	
		L(Context ctx, String distr_id){
			super(ctx, "order_params");
			this.dataList = new List();
			this.distr_id = distr_id;
		}

		@Override
		protected boolean onParseLine(int line, String[] ids, int size){
			if( line > 0 && size >= 3 ){
				if( Global.compareID(this.distr_id, ids[0]) ){
					dataList.add( new Data(ids[1], ids[2]) );
				}
			}
			return true;
		}

		List get(){ return dataList; }

	}

	public static List Load(Context context, String distr_id){
		final L plainText = new L(context, distr_id);
		// A negative load result is reported as null rather than handing back a partly filled
		// list.
		return plainText.load() < 0 ? null : plainText.get();
	}

	public static String dump(List data){ return data == null ? null : data.dump(); }

}
