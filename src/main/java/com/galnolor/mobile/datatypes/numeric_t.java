/*
 * Double value with a default: def sets both the value and the default, and isValid holds when
 * forced or once set has changed the value, compared with exact !=.
 */
package com.galnolor.mobile.datatypes;

public class numeric_t {
    private double val;
    private double def;
    private boolean forced;
	
    public numeric_t(){this(0.0, false);}
    private numeric_t(double def, boolean forced){ def(def, forced); }

    public boolean isValid(){ return forced || def!=val; }
	
    public double get(){ return val; }
    public void set(double val){ this.val = val; }
	
    public void def(double def, boolean forced){ val = this.def = def; this.forced = forced; }
	
    public static numeric_t createInstance(){ return new numeric_t(); }
    public static numeric_t createInstance(double val, boolean forced){ return new numeric_t(val, forced); }
}
