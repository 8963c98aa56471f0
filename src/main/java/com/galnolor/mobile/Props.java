/*
 * Loads a properties file from app-private storage and keeps it in one static cache that is
 * refreshed at most every 2 seconds unless forced. After loading, the values are re-decoded from
 * ISO-8859-1 bytes as UTF-8. Typed getters read strings, ints and yes/true booleans, with
 * defaults, from either Properties or SharedPreferences.
 */
package com.galnolor.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Properties;

public class Props {
    public static final String GALNOLOR_CONF = "galnolor-droid.conf";
    /**
     * One cache for whichever file was last requested. The file name is not part of the reload
     * check.
     */
    private static Properties _params = null;
    private static long _prevLoad = 0x0;

    /**
     * Any failure while opening or parsing is logged, not thrown. The caller gets whatever was
     * loaded, possibly an empty set.
     */
    private static Properties _getInstance(final Context context, final String file) {
	Properties params = new Properties();
	FileInputStream obj_in = null;
	try{
	    obj_in = context.openFileInput(file);
	    if( obj_in != null ){
		params.load(obj_in);
	    }
	}catch(Exception e){
	    Log.e("GALNOLOR", e.toString());
	}finally{
	    if( obj_in != null){ 
		try{
		    obj_in.close(); 
		}catch(IOException e){
		    obj_in = null;
		}
	    }
	}
	return(params);
    }
    
    // Values are loaded as ISO-8859-1; re-decode them as UTF-8.
    private static Properties _UTF8(Properties params){
	Properties ret = new Properties();
	for(Map.Entry<Object, Object> entry : params.entrySet()){
	    try {
		ret.setProperty((String)entry.getKey(), new String( ((String)entry.getValue()).getBytes("ISO-8859-1"), "utf-8"));
	    } catch (UnsupportedEncodingException e) {
		e.printStackTrace();
		ret.setProperty((String)entry.getKey(), (String)entry.getValue() );
	    }
	}
	return(ret);
    }
    
    public static synchronized Properties getInstance(Context context, String file, boolean force) {
	long elapsedTimeMillis = SystemClock.elapsedRealtime();
	// Reloads when nothing is cached, when forced, when the cache is empty, or when at least 2
	// whole seconds have passed. With integer division, 1999 ms gives 1 (no reload) and 2000 ms
	// gives 2 (reload).
	if(_params == null || _prevLoad == 0x0 || force || (Math.abs(elapsedTimeMillis-_prevLoad)/1000) >= 2 || _params.isEmpty()){
	    Properties ret = _getInstance(context, file);
	    // An empty result is stored as is, so the isEmpty check makes the next call try the file
	    // again.
	    _params = (ret.isEmpty() ? ret : _UTF8(ret));
	    _prevLoad = elapsedTimeMillis;
	}
	return _params;
    }
    
    public static Properties getInstance(Context context){ return(getInstance(context, GALNOLOR_CONF, false)); } 
    
    public static String get(Properties p, String key, String defVal){ return(p.getProperty(key, defVal)); }
    public static String get(Properties p, String key){ return( p.getProperty(key) ); }
    /**
     * The default is formatted to text and parsed back, so missing and present keys both pass
     * through strtoi.
     */
    public static int get(Properties p, String key, int defVal){ return( Global.strtoi(p.getProperty(key, Global.fmtInteger(defVal))) ); }
    /**
     * Only "yes" or "true", in any case, count as true. Any other text, such as "1", is false.
     */
    public static boolean get(Properties p, String key, boolean defVal){ 
	String val = p.getProperty(key, defVal ? "yes" : "no");
	return( val.equalsIgnoreCase("yes") || val.equalsIgnoreCase("true") ); 
    }

    public static String get(SharedPreferences p, String key, String defVal){ return(p.getString(key, defVal)); }
    /**
     * Same conversions as the Properties overloads, applied to stored string values.
     */
    public static int get(SharedPreferences p, String key, int defVal){ return( Global.strtoi(p.getString(key, Global.fmtInteger(defVal))) ); }
    public static boolean get(SharedPreferences p, String key, boolean defVal){
	String val = p.getString(key, defVal ? "yes" : "no");
	return( val.equalsIgnoreCase("yes") || val.equalsIgnoreCase("true") ); 
    }
    
    public static boolean contains(SharedPreferences p, String key){ return( p.contains(key) ); }
}
