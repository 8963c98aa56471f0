/*
 * Groups one account's signals by the key in their second column. Each signal carries its date,
 * its type from the signal_types table and a tag named by the type's first parameter. Rows whose
 * type id is not in signal_types are dropped.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.PlainText;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class signals_t {

	public static class Data {
		public final Date sig_date;
		public final simple_t.Data type;
		public final tags_t.Data tag;

		private Data(Date sig_date, simple_t.Data type, tags_t.Data tag){
			this.sig_date = sig_date;
			this.type = type;
			this.tag = tag;
		}

	}

	public static class List extends ArrayList<Data> {}
	public static class Hash extends HashMap<String, List> {}

	public static Hash Load(Context context, final String account_id){
		// An invalid account id or a failed signals load gives null. If the types load fails,
		// every row is dropped; if the tags load fails, each tag is null.
		if( !Global.isValidID(account_id) ) return null;
		final Hash dataList = new Hash();
		final simple_t.List types = simple_t.Load(context, "signal_types");
		final tags_t.List tags = tags_t.Load(context);
		if( new PlainText(context, "signals") {
			protected boolean onParseLine(int current, String[] tokens, int len) {
				if( current > 0 && len >= 4 && Global.compareID(account_id, tokens[0]) ){
					simple_t.Data type = simple_t.find(types, tokens[3]);
					if( type != null ){
						List dataList_part = dataList.get(tokens[1]);
						if( dataList_part == null ){
							dataList.put( tokens[1], (dataList_part = new List()) );
						}
						dataList_part.add( new Data(Global.strtodate(tokens[2]), type, tags_t.find(tags, simple_t.param(type, 0))) );
					}
				}
				return true;
			}
		}.load() < 0 ){
			return null;
		}
		return dataList;
	}

	public static tags_t.Data tag(final signals_t.Data signal){ return signal == null ? null : signal.tag; }

}
