/*
 * Collects ordered key/value attributes and at most one blob for a packet element; PacketManager
 * reads them through get(int), size and get(). The typed put overloads format values through
 * Global helpers and map a null boxed value to an entry with a null value. Of the typed overloads,
 * only uids_t asks for XML escaping; put(String, String, boolean) and put(DataValue) leave that
 * choice to the caller. DataValue fields are final, so cloneParams and replace share or swap whole
 * entries rather than edit them.
 */
package com.galnolor.mobile;

import com.galnolor.mobile.datatypes.blob_t;
import com.galnolor.mobile.datatypes.bool_t;
import com.galnolor.mobile.datatypes.currency_t;
import com.galnolor.mobile.datatypes.numeric_t;
import com.galnolor.mobile.datatypes.qty_t;
import com.galnolor.mobile.datatypes.uids_t;

import java.util.ArrayList;
import java.util.Date;

public class PacketParams {
	public static class DataValue {
		private final String key, value;
		private final boolean normalize;

		DataValue(String key, String value, boolean normalize) {
			this.key = key;
			this.value = value;
			this.normalize = normalize;
		}

		public String getKey() { return key; }

		/**
		 * Strips line breaks and tabs but never escapes, whatever the normalize flag says.
		 */
		public String getValue(String defval){
			if( value != null ) return normalizeAttr( value );
			else return defval;
		}

		/**
		 * Escapes only when the entry was created with normalize set. Otherwise it returns the
		 * stored text unchanged, e.g. a number already formatted by Global.
		 */
		public String getNormalizedValue(String defval){
			if( value != null ) return normalize? normalizeXmlAttr(value): value;
			else return defval;
		}

		/**
		 * "&" must be replaced first, or the "&" inside "&quot;" would be escaped again. Example:
		 * a"b plus a newline becomes a&quot;b followed by a space.
		 */
		private static String normalizeXmlAttr( String val ){ return ((val==null || val.isEmpty())? "" : val.replaceAll("&","&amp;").replaceAll("\"","&quot;").replaceAll("<","&lt;").replaceAll(">","&gt;").replaceAll("\n"," ").replaceAll("\t","").replaceAll("\r","") ); }
		/**
		 * Applies the same whitespace steps as normalizeXmlAttr, without entity escaping.
		 */
		private static String normalizeAttr( String val ){ return ((val==null || val.isEmpty())? "" : val.replaceAll("\n"," ").replaceAll("\t","").replaceAll("\r","")); }
	}
	private final ArrayList<DataValue> arr = new ArrayList<DataValue>();
	/**
	 * There is a single blob slot: each put(byte[]) replaces the previous bytes, and null clears
	 * it.
	 */
	private byte[] blob = null;

	public void put(String key, String value, boolean normalize) { arr.add( new DataValue(key, value, normalize) ); }
  	public void put(String key, double value, int precision) { put( key, Global.fmtDouble(value, precision), false ); }
  	public void put(String key, int value) { put( key, Global.fmtInteger(value), false ); }
  	public void put(String key, long value) { put( key, Global.fmtLong(value), false ); }
  	public void put(String key, boolean value) { put( key, Global.fmtBoolean(value), false ); }
  	/**
  	 * A null Boolean, like the other null boxed values below, is stored as an entry with a null
  	 * value rather than skipped.
  	 */
  	public void put(String key, Boolean value) { put( key, (value==null)? null: Global.fmtBoolean(value), false ); }
  	public void put(String key, bool_t value) { put( key, (value==null)? null: Global.fmtBoolean(value.get()), false ); }
  	public void put(String key, Short value) { put( key, (value==null)? null: Global.fmtShort(value), false ); }
  	public void put(String key, Integer value) { put( key, (value==null)? null: Global.fmtInteger(value), false ); }
  	public void put(String key, qty_t value) { put( key, (value==null)? null: Global.fmtInteger(value), false ); }
  	public void put(String key, Double value, int precision) { put( key, (value==null)? null: Global.fmtDouble(value, precision), false ); }
  	public void put(String key, currency_t value, int precision) { put( key, (value==null)? null: Global.fmtDouble(value, precision), false ); }
  	public void put(String key, numeric_t value, int precision) { put( key, (value==null)? null: Global.fmtDouble(value, precision), false ); }
  	public void put(String key, Date value) { put( key, (value==null)? null: Global.fmtDate(value), false ); }
  	public void put(String key, uids_t value) { put(key, (value==null)? null: value.dump(), true); }

  	/**
  	 * Adds the entry as given, including null, which is why readers check each get(i) for null.
  	 */
  	public void put(DataValue data) { arr.add( data ); }
  	public void put(blob_t blob) { put( blob.get() ); }
  	public void put(byte[] data) { blob = data; }

  	public DataValue get(int index) { return arr.get(index); }
  	public byte[] get() { return blob; }
  	public int size() { return arr.size(); }

  	/**
  	 * The copy holds the same DataValue objects in the same order but does not carry the blob.
  	 */
  	public PacketParams cloneParams() {
  		PacketParams ret = new PacketParams();
  		for( int i=0,I=size(); i<I; i++ ) ret.put( get(i) );
  		return ret; 
  	}

  	/**
  	 * Replaces only the first entry whose key matches by Global.compareID, keeping its position.
  	 * When nothing matches, the list stays unchanged and no entry is added.
  	 */
  	public void replace(String key, String value, boolean normalize) { 
  		DataValue data;
  		for( int i=0,I=size(); i<I; i++ ){
  			if( (data = get(i))!=null && Global.compareID(data.getKey(), key) ){
  				arr.set( i, new DataValue(key, value, normalize) );
  				break;
  			}
  		}
  	}
}
