/*
 * An integer counter that touch advances and wraps from max back to min, while it remembers a
 * default value. isValid is true once the value differs from that default, or whenever the
 * instance is forced.
 */
package com.galnolor.mobile.datatypes;

public class trigger_t{
	private int val;
	private int def;
	private final int min;
	private final int max;
	private boolean forced;
	
	private trigger_t(int min, int max, int def, boolean forced){
		this.min = min;
		this.max = max;
		def(def, forced);
	}
	
	public boolean isValid(){
		return (forced || def != val) ? true : false;
	}
	
	public int get(){
		return val;
	}
	
	public void set(int value){
		val = value;
	}
	
	/**
	 * With the -1..1 range of createInstance(), touch from 0 gives 1 and then wraps to -1; set
	 * does no clamping.
	 */
	public int touch(){
		val++;
		if(val > max) val = min;
		return val;
	}
	
	public void def(int value, boolean forced){
		val = value;
		def = val;
		this.forced = forced;
	}
	
	public int min(){
		return min;
	}
	
	public int max(){
		return max;
	}
	
	public static trigger_t createInstance(){
		return (new trigger_t(-1, 1, 0, false));
	}
	
	public static trigger_t createInstance(int min, int max, int def){
		return (new trigger_t(min, max, def, false));
	}
	
	public static trigger_t createInstance(int min, int max, int def, boolean forced){
		return (new trigger_t(min, max, def, forced));

	}
		
}
