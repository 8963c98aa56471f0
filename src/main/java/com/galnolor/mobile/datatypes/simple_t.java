/*
 * Generic id and description rows with optional extra parameters, loaded from any named table into
 * a list that pairs an ArrayList with a hash index by id. Column 0 is the id, column 1 the
 * description, and any further columns become params; an optional Comparator filters rows while
 * loading. The static helpers accept null lists and items and return -1, null, 0 or a default
 * instead of failing.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.PlainText;

import java.util.ArrayList;
import java.util.HashMap;

public class simple_t {

	public interface Comparator { boolean is(Data oData); }

	/**
	 * Copies args from index from to the end; for example, five tokens with from 2 give three
	 * params. It is only called when more than two tokens exist.
	 */
	private static String[] _getParams(String[] args, int from){
		final String[] params = new String[args.length-from];
		for( int i = 0; i < params.length; i++ ){
			params[i] = args[from+i];
		}
		return params;
	}

	public static class Data {
		public final String id;
		public final String descr;
		public final String[] params;

		public Data(String id, String descr, String[] params){
			this.id = id;
			this.descr = descr;
			this.params = params;
		}

	}

	public static class List extends ArrayList<Data> {

		/**
		 * contains and find use this exact-key index, while position scans the list with
		 * Global.compareID; both rely on add and clear keeping the index in step.
		 */
		private final HashMap<String, Data> index = new HashMap<String, Data>();

		public boolean contains(final String id){
			return index.containsKey(id);
		}

		public boolean contains(final Data data){
			return data != null ? index.containsKey(data.id) : false;
		}

		public int position(final Data data){
			return data == null ? -1 : position(data.id);
		}

		public int position(final String id){
			// The loop condition ends at once for a null id, giving -1; otherwise the first match
			// in list order wins.
			for( int pos = 0, len = size(); id != null && pos < len; pos++ ){
				Data data = get(pos);
				if( data != null && Global.compareID(id, data.id) ){
					return pos;
				}
			}
			return -1;
		}

		public Data find(final String id){
			return index.get(id);
		}

		public Data find(final Data data){
			return data != null ? index.get(data.id) : null;
		}

		public boolean add(final Data data, final Comparator comp){
			// A null comparator accepts every row; a rejected row is neither indexed nor listed,
			// and the call returns false.
			return comp == null || comp.is(data) ? add(data) : false;
		}

		@Override
		public boolean add(final Data data){
			index.put(data.id, data);
			return super.add(data);
		}

		@Override
		public void clear(){
			index.clear();
			super.clear();
		}

	}

	public static List Load(final Context context, final String table, final Comparator comp){
		final List dataList = new List();
		final int result = new PlainText(context, table) {
			protected boolean onParseLine(int current, String[] tokens, int len) {
				if( current > 0 && len >= 2 ) {
					// A row with exactly two tokens gets null params rather than an empty array,
					// and param() then returns its default.
					dataList.add( new Data(tokens[0], tokens[1], len > 2 ? _getParams(tokens, 2) : null), comp );
				}
				return true;
			}
		}.load();
		return result < 0 ? null : dataList;
	}

	public static List Load(final Context context, final String table){
		return Load(context, table, null);
	}

	public static boolean isEmpty(final List simples){
		return simples == null || simples.isEmpty();
	}
    
	public static int size(final List simples){
		return simples == null ? 0 : simples.size();
	}

	public static int position(final List simples, final Data sample){
		return simples == null || sample == null ? -1 : simples.position(sample);
	}

	public static int position(final List simples, final String id){
		return simples == null || id == null ? -1 : simples.position(id);
	}
    
	public static Data find(final List simples, final String id){
		return simples == null || id == null ? null : simples.find(id);
	}

	public static Data find(final List simples, final Data sample){
		return simples == null || sample == null ? null : simples.find(sample);
	}

	public static boolean contains(final List simples, final String id){
		return simples != null && id != null && simples.contains(id);
	}

	public static boolean contains(final List simples, final Data sample){
		return simples != null && sample != null && simples.contains(sample);
	}

	public static boolean compare(final Data simple1, final Data simple2){
		return Global.compareID(ID(simple1), ID(simple2));
	}

	public static String ID(final Data simple){
		return simple == null ? null : simple.id;
	}

	public static String descr(final Data simple){
		return descr(simple, null);
	}

	public static String descr(final Data simple, final String defaultValue){
		return simple == null ? defaultValue : simple.descr;
	}

	public static String param(final Data simple, final int position){
		return param(simple, position, null);
	}

	public static String param(final Data simple, final int position, final String defaultValue){
		// A missing item, a missing params array or a position at or past the end yields
		// defaultValue; for example, params of length 2 with position 2 give the default.
		return simple == null || simple.params == null || simple.params.length <= position ? defaultValue : simple.params[position];
	}

}
