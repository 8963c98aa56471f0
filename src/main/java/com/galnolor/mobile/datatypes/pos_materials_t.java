/*
 * Loads POS material records from pos_materials (format below), optionally limited to one channel.
 * Each record carries brand and placement id sets plus a blob file. List pairs its ArrayList with
 * a HashMap by posm_id for find and contains, while position scans the list with Global.compareID.
 * copyIf narrows a loaded list to one brand and, when given, one placement. The static helpers
 * take a null list or item and return null, -1, 0 or false.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.PlainText;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class pos_materials_t {

	/*

		Format of the pos_materials file:

		posm_id, descr, brand_ids(uids_t), placement_ids(uids_t), chan_ids(uids_t), blob, content_type, shared(boolean)

	*/


	public static class Data {

		public final String posm_id;
		public final String descr;
		public final uids_t brand_ids;
		public final uids_t placement_ids;
		public final File blob;
		public final String content_type;
		public final boolean shared;
    
		public Data(String posm_id, String descr, uids_t brand_ids, uids_t placement_ids, File blob, String content_type, boolean shared){
			this.posm_id = posm_id;
			this.descr = descr;
			this.brand_ids = brand_ids;
			this.placement_ids = placement_ids;
			this.blob = blob;
			this.content_type = content_type;
			this.shared = shared;
		}

		/**
		 * False when Global.getBlobFile returned null for the blob column.
		 */
		public boolean isValid(){ return blob != null; }

	}

	public static class List extends ArrayList<Data> {

		private final HashMap<String, Data> index;

		public List(){
			super();
			index = new HashMap<String, Data>();
		}

		public int position(Data data){
			// A null item yields -1, and so does a null id in the loop below, which never runs
			// then.
			return data == null ? -1 : position(data.posm_id);
		}

		public int position(String posm_id){
			int size = this.size();
			for(int position = 0; posm_id != null && position < size; position++){
				Data x = get(position);
				if( x != null && Global.compareID(posm_id, x.posm_id) ){
					return position;
				}
			}
			return -1;
		}

		public boolean contains(String posm_id){ return index.containsKey(posm_id); }

		public Data find(String posm_id){ return index.get(posm_id); }

		@Override
		public boolean add(Data e){
			index.put(e.posm_id, e);
			return super.add(e);
		}

		@Override
		public void clear(){
			index.clear();
			super.clear();
		}
	}

	private static class L extends PlainText {
		private final List dataList;
		private final Context context;
		private final String chan_id;
	
		L(Context ctx, String chan_id){
			super(ctx, "pos_materials");
			this.dataList = new List();
			this.context = ctx;
			this.chan_id = chan_id;
		}

		@Override
		protected boolean onParseLine(int line, String[] ids, int size){
			if( line > 0 && size >= 8 ){
				// A row is kept when no channel is requested, when its chan_ids column is empty,
				// or when that id set contains chan_id. Example: chan_id "7" with an empty
				// chan_ids column is kept. The chan_ids set is only used for this test and is not
				// stored in Data.
				if( chan_id == null || Global.isEmptyString(ids[4]) || uids_t.createInstance().set(ids[4]).contains(chan_id) ){
					dataList.add(new Data(
						ids[0], ids[1],
						uids_t.createInstance(ids[2]),
						uids_t.createInstance(ids[3]),
						Global.getBlobFile(context, ids[5]),
						ids[6], Global.strtob(ids[7])
					));
				}
			}
			return true;
		}

		List get(){ return this.dataList; }

	}

	public static List Load(Context context, String chan_id){
		final L plainText = new L(context, chan_id);
		return plainText.load() < 0 ? null : plainText.get();
	}

	/**
	 * A null chan_id makes the first test in onParseLine pass, so every long-enough row is kept.
	 */
	public static List Load(Context context){ return Load(context, null); }

	public static String ID(Data data){ return data == null ? null : data.posm_id; }

	public static String descr(Data data){ return data == null ? null : data.descr; }

	public static Data find(List data, String posm_id){
		return data == null ? null : data.find(posm_id);
	}

	public static boolean contains(List data, Data item){
		return data != null && item != null && data.contains(item.posm_id);
	}

	public static int size(List data){ return data == null ? 0 : data.size(); }

	public static int position(List data, Data item){
		return data == null || item == null ? -1 : data.position(item);
	}

	public static int position(List data, String posm_id){
		return data == null || posm_id == null ? -1 : data.position(posm_id);
	}

	public static List copyIf(List list, String placement_id, String brand_id){
		if( list == null ){ return null; }
		List dest = new List();
		int size = list.size();
		Data data;
		for(int position = 0; position < size; position++){
			data = list.get(position);
			if( data != null ){
				// The brand must always match. The placement test is skipped when placement_id is
				// null or the item has no placement ids. Example: placement_id "P" with null
				// placement_ids still copies a brand match. dest shares the same Data objects as
				// list.
				if( uids_t.contains(data.brand_ids, brand_id) == true && (placement_id == null || data.placement_ids == null || uids_t.contains(data.placement_ids, placement_id) == true) ){
					dest.add( data );
				}
			}
		}
		return dest;
	}

}
