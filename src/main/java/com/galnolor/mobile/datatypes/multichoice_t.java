/*
 * Holds a uids_t selection with its default. isValid holds when forced or when the value differs
 * from the default, where null equals only null and non-null values are compared with
 * uids_t.equals.
 */
package com.galnolor.mobile.datatypes;

public class multichoice_t {
    private uids_t val;
    private uids_t def;
    private boolean forced;
	
    private multichoice_t(){this(null, false);}
    private multichoice_t(uids_t val, boolean forced){ def(val, forced); }

    public boolean isValid(){
	return forced || ((val==null || def==null) ? val!=def : !uids_t.equals(val, def));
    }
	
    public boolean isNil(){ return val==null; }
	
    public uids_t get(){ return val; }
    public void set(uids_t val){ this.val = val; }
	
    public void def(uids_t val, boolean forced){ this.val = this.def = val; this.forced = forced; }
	
    public static multichoice_t createInstance(){ return new multichoice_t(); }
    public static multichoice_t createInstance(uids_t val){ return new multichoice_t(val, false); }
    public static multichoice_t createInstance(uids_t val, boolean forced){ return new multichoice_t(val, forced); }
}
