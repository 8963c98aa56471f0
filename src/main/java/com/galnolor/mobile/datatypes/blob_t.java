/*
 * Holds a byte array that is either set in memory or restored from a file, with a flag telling
 * which of the two produced the current bytes. set and delete clear the flag; restore sets it.
 */
package com.galnolor.mobile.datatypes;

import com.galnolor.mobile.Global;

import java.io.File;

public class blob_t {
    private byte[] bytes = null;
    private boolean historicalData = false;
    private blob_t() {}
    private blob_t(byte[] bytes) { this.bytes = bytes; }
    public byte[] get() { return bytes; }
    public void set(byte[] bytes) { this.bytes = bytes; historicalData = false; }
    /**
     * The flag is set whatever the read returns.
     */
    public void restore(File file) { bytes = Global.readFileToByteArray(file); historicalData = true; }
    public boolean isEmpty() { return bytes==null || bytes.length==0; }
    public boolean historicalData() { return historicalData; }
    /**
     * A null array counts as size 0, like an empty one.
     */
    public long size() { return bytes == null ? 0 : bytes.length; }
    public void delete() { bytes = null; historicalData = false; }

    public static blob_t createInstance() { return new blob_t(); }

    public static blob_t createInstance(byte[] bytes) { return new blob_t(bytes); }
}
