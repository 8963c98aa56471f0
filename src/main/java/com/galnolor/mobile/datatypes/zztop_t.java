/*
 * Loads the plain-text source named "zztop" through PlainText and keeps one Date taken from it.
 * For each row after the first that has at least two tokens, column 0 is parsed as a local time
 * with a numeric zone offset, and column 1 as a UTC time if that fails. Each such row overwrites
 * the stored value, so the last qualifying row wins. get() triggers load() and hands back that
 * date unless loading reports a negative result.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;
import android.util.Log;

import com.galnolor.mobile.PlainText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class zztop_t extends PlainText{
    private Date date = null;

    private zztop_t(Context context){
        super(context, "zztop");
    }

    @Override
    protected boolean onParseLine(int row, String[] tokens, int count){
        if( row > 0 && count >= 2 ){
            // The "Z" pattern needs an offset such as +0300 after the seconds. Without one,
            // parsing throws, gets logged and returns null, so the UTC column is tried instead. If
            // both fail, date becomes null even if an earlier row had set it.
            if( (date = _datetimeTZ(tokens[TZDATETIME])) == null ) date = _datetimeUTC(tokens[UTCDATETIME]);
        }
        return true;
    }

    private Date _datetimeTZ(String val){
        try{ return new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US).parse(val); }catch(Exception e){ Log.e("GALNOLOR", String.format("zztop_t._datetimeTZ = %1$s: %2$s", val, e.toString())); }
        return null;
    }

    private static Date _datetimeUTC(String val){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Setting UTC makes text with no zone read as UTC rather than the device's default zone.
        try{ sdf.setTimeZone(TimeZone.getTimeZone("UTC")); return sdf.parse(val); }catch(Exception e){ Log.e("GALNOLOR", String.format("zztop_t._datetimeUTC = %1$s: %2$s", val, e.toString())); }
        return null;
    }

    public Date get(){
        // A non-negative load still returns null when no row parsed.
        return ( load() < 0 ) ? null : date;
    }

    /**
     * Each call builds a fresh instance, so nothing parsed earlier is reused and every
     * get(Context) reloads.
     */
    public static zztop_t getInstance(Context context){
        return new zztop_t(context);
    }

    public static Date get(Context context){
        return getInstance(context).get();
    }

    /**
     * Token indexes into each parsed row: column 1 holds the UTC fallback and column 0 the zoned
     * time tried first.
     */
    static final int UTCDATETIME = 1;
    static final int TZDATETIME = 0;

}
