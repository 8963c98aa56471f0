/*
 * Parses the packs file (format in the comment below) into pack records grouped by product. Each
 * valid row becomes a Data whose pack, weight, volume and precision are converted from text.
 * Hash.add then files the Data under its prod_id, creating a per-product List the first time that
 * id appears. Each List pairs its order with a HashMap by pack_id, so Hash.find resolves a product
 * and pack pair with two map lookups. The static helpers accept null and fall back to 0 or a
 * default value.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.PlainText;

import java.util.ArrayList;
import java.util.HashMap;

public class packs_t {

	/*

		Format of the packs file:

		pack_id, prod_id, descr, pack(float), weight(float), volume(float), precision(integer)

	*/

	public static class List extends ArrayList<Data> {
	
		private final HashMap<String, Data> index;

		/**
		 * A List is never created empty: the constructor adds and indexes its first element.
		 */
		public List(Data data){
			super();
			index = new HashMap<String, Data>();
			add(data);
		}

		public Data find(String id){ return index.get(id); }

		public int position(Data data){
			int size = this.size();
			// Scans in order using Global.compareID rather than the index and returns the first
			// match. A null data yields -1.
			for(int position = 0; data != null && position < size; position++){
				Data x = get(position);
				if( x != null && Global.compareID(data.pack_id, x.pack_id) ){
					return position;
				}
			}
			return -1;
		}

		@Override
		public boolean add(Data e){
			index.put(e.pack_id, e);
			return super.add(e);
		}

		@Override
		public void clear(){
			index.clear();
			super.clear();
		}
	}

	public static class Data {
	
		public final String pack_id;
		public final String prod_id;
		public final String descr;
		public double pack;
		public double weight;
		public double volume;
		public int precision;

		public Data(String pack_id, String prod_id, String descr){
			this.pack_id = pack_id;
			this.prod_id = prod_id;
			this.descr = descr;
		}
	}

	public static class Hash extends HashMap<String, List> {

		public Hash(){ super(); }

		public void add(Data data){
			// Example: rows (P1,a), (P1,b) and (P2,c) give P1 mapped to [a,b] and P2 mapped to
			// [c].
			if( containsKey(data.prod_id) ){
				get(data.prod_id).add(data);
			} else {
				put(data.prod_id, new List(data));
			}
		}

		public Data find(String prod_id, String pack_id){
			return containsKey(prod_id) ? get(prod_id).find(pack_id) : null;
		}

	}

	private static class L extends PlainText {
		private final Hash dataList;
	
		L(Context ctx){
			super(ctx, "packs");
			this.dataList = new Hash();
		}

		@Override
		protected boolean onParseLine(int line, String[] ids, int size){
			if( line != 0 && size >= 7 ){
				Data item = new Data(ids[0], ids[1], ids[2]);
				item.pack = Global.strtof(ids[3]);
				item.weight = Global.strtof(ids[4]);
				item.volume = Global.strtof(ids[5]);
				item.precision = Global.strtoi(ids[6]);
				dataList.add(item);
				return true;
			}
			return line == 0 ? true : false;
		}

		Hash get(){ return dataList; }

	}

	public static Hash Load(Context context){
		final L plainText = new L(context);
		return plainText.load() < 0 ? null : plainText.get();
	}

	public static double pack(Data data){ return data == null ? 0 : data.pack; }

	public static int prec(Data data){ return data == null ? 0 : data.precision; }

	public static String descr(Data data, String defaultValue){ return data != null ? data.descr : defaultValue; }

	public static String descr(Data data){ return descr(data, null); }

	public static Data find(Hash packs, String prod_id, String pack_id){
		return packs == null ? null : packs.find(prod_id, pack_id);
	}


}
