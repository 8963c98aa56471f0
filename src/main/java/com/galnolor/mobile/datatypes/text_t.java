/*
 * String field that remembers its default, an empty string unless given, and reports isValid when
 * forced or when the current text no longer matches the default under Global.compareID.
 */
package com.galnolor.mobile.datatypes;

import com.galnolor.mobile.Global;

public class text_t {
	private String val;
	private String def;
	private boolean forced;

	public text_t(){ def("", false); }

	private text_t(String text, boolean forced){
		def(text, forced);
	}

	public boolean isValid(){
		return forced || !Global.compareID(def, val);
	}

	public String get(){
		return val;
	}

	public void set(String val){
		this.val = val;
	}

	public void def(String val, boolean forced){
		this.def = this.val = val;
		this.forced = forced;
	}

	public static text_t createInstance(){
		return new text_t();
	}

	public static text_t createInstance(String text, boolean forced){
		return new text_t(text, forced);
	}
}
