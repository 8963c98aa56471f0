/*
 * Double value with a default: def sets both the value and the default, and isValid holds when
 * forced or once set has moved the value away from the default.
 */
package com.galnolor.mobile.datatypes;

public class currency_t {
    private double val;
    private double def;
    private boolean forced;
	
    public currency_t(){this(0.0, false);}
    private currency_t(double def, boolean forced){ def(def, forced); }

    public boolean isValid(){ return forced || def!=val; }
	
    public double get(){ return val; }
    public void set(double val){ this.val = val; }
	
    public void def(double def, boolean forced){ val = this.def = def; this.forced = forced; }
	
    public static currency_t createInstance(){ return new currency_t(); }
    public static currency_t createInstance(double val, boolean forced){ return new currency_t(val, forced); }
}
