/*
 * A boolean that remembers a default value. isValid reports true when the instance was created or
 * defaulted as forced, or when the current value differs from the default.
 */
package com.galnolor.mobile.datatypes;

public class bool_t {
    private boolean val, def;
    private boolean forced;

    public bool_t() { def(false,false); }

    private bool_t(boolean value, boolean forced) { def(value,forced); }

    /**
     * For example, after def(true,false), set(true) gives false and set(false) gives true.
     */
    public boolean isValid() { return forced || (def != val); }

    public boolean get() { return val; }

    public void set(boolean value) { this.val = value; }

    /**
     * Flips the value and returns the new value.
     */
    public boolean touch() { return val ^= true; }

    /**
     * Resets the current value to the new default as well.
     */
    public void def(boolean default_value, boolean forced) { this.val = this.def = default_value; this.forced = forced; }

    public static bool_t createInstance() { return new bool_t(); }

    public static bool_t createInstance(boolean value, boolean forced) { return new bool_t(value,forced); }
}
