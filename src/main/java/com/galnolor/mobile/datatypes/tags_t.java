/*
 * Loads tag definitions (id, description and style) into a list indexed by tag id, and derives
 * per-account tag subsets from a set of ids. from walks the full tag list and keeps each tag whose
 * id the uids_t set contains, so the subset follows the table's order rather than the order of the
 * ids.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.PlainText;

import java.util.ArrayList;
import java.util.HashMap;

public class tags_t {

	public static class List extends ArrayList<Data> {

		private final HashMap<String, Data> index = new HashMap<String, Data>();

		public boolean contains(final String tag_id){
			return index.containsKey(tag_id);
		}

		public Data find(final String tag_id){
			// A null id returns null without consulting the index.
			return tag_id != null  ? index.get(tag_id) : null;
		}

		@Override
		public boolean add(final Data data){
			index.put(data.tag_id, data);
			return super.add(data);
		}

		@Override
		public void clear(){
			index.clear();
			super.clear();
		}

	}

	public static class Data {
		public final String tag_id;
		public final String descr;
		public final String style;

		private Data(String tag_id, String descr, String style){
			this.tag_id = tag_id;
			this.descr = descr;
			this.style = style;
		}

	}

	public static List Load(final Context context){
		final List dataList = new List();
		final int result = new PlainText(context, "tags") {
			protected boolean onParseLine(int current, String[] tokens, int len) {
				// Row 0 and rows under three tokens are skipped; a negative load() result returns
				// null.
				if( current > 0 && len >= 3 ) {
					dataList.add( new Data(tokens[0], tokens[1], tokens[2]) );
				}
				return true;
			}
		}.load();
		return result < 0 ? null : dataList;
	}


	public static boolean isEmpty(final List tags){
		return tags == null || tags.isEmpty();
	}

	public static String ID(final Data tag){
		return tag == null ? null : tag.tag_id;
	}

	public static String descr(final Data tag){
		return tag == null ? null : tag.descr;
	}
    
	public static String descr(final Data tag, final String defaultValue){
		return tag == null ? defaultValue : tag.descr;
	}
	
	public static Data find(final List tags, final String tag_id){
		return tags == null ? null : tags.find(tag_id);
	}

	public static boolean compare(Data tag1, Data tag2){
    		return Global.compareID(ID(tag1), ID(tag2));
    	}
    
	public static int size(final List tags){
    		return tags == null ? 0 : tags.size();
    	}
	

	public static List from(final List tags, final uids_t uids){
		// Returns null rather than an empty list when there are no tags or no ids, but an empty
		// list when ids are given and none of them matches a known tag.
		if( isEmpty(tags) || uids == null || uids.isEmpty() ){
			return null;
		}

		List ttags = new List();
		for( int pos = 0, len = tags.size(); pos < len; pos++ ){
			Data tag = tags.get(pos);
			if( tag != null && uids.contains( tag.tag_id ) ){
				ttags.add(tag);
			}
		}
		return ttags;
	}


}
