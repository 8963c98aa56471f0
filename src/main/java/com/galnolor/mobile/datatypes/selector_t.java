/*
 * Holds a selected simple_t item together with the default it started from; isValid is true when
 * forced, when exactly one of value and default is null, or when both are set but their ids differ
 * under simple_t.compare.
 */
package com.galnolor.mobile.datatypes;

public class selector_t {
	private simple_t.Data val;
	private simple_t.Data def;
	private boolean forced;

	private selector_t(){
		def(null, false);
	}

	private selector_t(simple_t.Data item, boolean forced){
		def(item, forced);
	}

	public boolean isValid(){
		// && binds tighter than ||, so the middle test holds only when one side is null and the
		// other is not; two nulls count as unchanged.
		if( forced || (val == null || def == null) && val != def || 
		(val != null && def != null && !simple_t.compare(val, def)) ){
			return true;
		}
		return false;
	}

	public boolean isNil(){
		return val == null;
	}

	public simple_t.Data get(){
		return val;
	}

	public void set(simple_t.Data item){
		this.val = item;
	}

	public void def(simple_t.Data item, boolean forced){
		this.def = this.val = item;
		this.forced = forced;
	}
    	
	public static selector_t createInstance(){
		return new selector_t();
	}

	public static selector_t createInstance(simple_t.Data item){
		return new selector_t(item, false);
	}
    
	public static selector_t createInstance(simple_t.Data item, boolean forced){
		return new selector_t(item, forced);
	}
}
