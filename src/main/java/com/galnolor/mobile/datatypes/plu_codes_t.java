/*
 * Loads the plu_codes file into a map from prod_id to PLU, keeping only rows whose rc_id matches
 * the one given. Load returns null without reading when Global.isValidID rejects rc_id, and also
 * returns null when loading fails.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.PlainText;

import java.util.HashMap;

public class plu_codes_t {

	/*

		Format of the plu_codes file:

		rc_id, prod_id, PLU

	*/

	public static class Hash extends HashMap<String, String> {

		public Hash(){ super(); }

		public String find(String prod_id){ return get(prod_id); }

	}

	private static class L extends PlainText {
		private final Hash dataList;
		private final String rc_id;

		L(Context ctx, String rc_id){
			super(ctx, "plu_codes");
			this.dataList = new Hash();
			this.rc_id = rc_id;
		}

		@Override
		protected boolean onParseLine(int line, String[] ids, int size){
			if( line > 0 && size >= 3 ){
				if( Global.compareID(this.rc_id, ids[0]) ){
					// A later row for the same prod_id overwrites the earlier PLU.
					dataList.put(ids[1], ids[2]);
				}
			}
			return true;
		}

		Hash get(){ return dataList; }

	}

	public static Hash Load(Context context, String rc_id){
		if( Global.isValidID(rc_id) ){
			final L plainText = new L(context, rc_id);
			return plainText.load() < 0 ? null : plainText.get();
		}
		return null;
	}

}
