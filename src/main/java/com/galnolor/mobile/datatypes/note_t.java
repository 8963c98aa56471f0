/*
 * String value with a default. set and def turn null into an empty string, so get never returns
 * null. isValid holds when forced or when Global.compareID does not match the value with the
 * default.
 */
package com.galnolor.mobile.datatypes;

import com.galnolor.mobile.Global;

public class note_t {
	private String val;
	private String def;
	private boolean forced;
	
	private note_t(){this(null,false);}
	private note_t(String val, boolean forced){ def(val, forced); }

	public boolean isEmpty(){ return val==null || val.isEmpty(); }

	public boolean isValid(){ return forced || !Global.compareID(def, val); }
	
	public String get(){ return val; }
	public void set(String val){ this.val = _normalize(val); }
	
	public void def(String def, boolean forced){ this.val = this.def = _normalize(def); this.forced = forced; }
	
	public static note_t createInstance(){ return new note_t(); }
	public static note_t createInstance(String value, boolean forced){ return new note_t(value, forced); }
	
	private static String _normalize(String value){ return (value == null) ? "" : value; }
}
