/*
 * Integer field that remembers its default so callers can tell whether it changed: after def(5,
 * false) it is valid only once set gives a different value such as 6, and it is always valid when
 * forced.
 */
package com.galnolor.mobile.datatypes;

public class qty_t {
	private int val;
	private int def;
	private boolean forced;

	private qty_t(){
		def(0, false);
	}

	private qty_t(int qty, boolean forced){
		def(qty, forced);
	}

	public boolean isValid(){
		return forced || def != val;
	}

	public int get(){
		return val;
	}

	public void set(int val){
		this.val = val;
	}

	public void def(int val, boolean forced){
		this.def = this.val = val;
		this.forced = forced;
	}
    	
	public static qty_t createInstance(){
		return new qty_t();
	}

	public static qty_t createInstance(int qty){
		return new qty_t(qty, false);
	}
    
	public static qty_t createInstance(int qty, boolean forced){
		return new qty_t(qty, forced);
	}
}
