/*
 * Prepares "user_report" packets for the "/profile/acts" path through PacketManager. It uses
 * session fields read once from SharedPreferences: document type, three cookies, and the account,
 * activity type and employee ids. Each compile adds only the current time, the location fields and
 * the duration, with no document id or row count.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.PacketManager;
import com.galnolor.mobile.PacketParams;
import com.galnolor.mobile.Props;

import java.util.Date;
import java.util.Properties;

public class user_report_t extends PacketManager{
    private final Params _params;

    protected user_report_t(Context context, Properties prop, Params params){
        super(context, prop, "user_report", "/profile/acts");
        this._params = params;
    }

    public void compile(Date current_tm, Location loc){
        super.compile( current_tm, _params.getParams(current_tm, loc) );
    }

    public static user_report_t getInstance(Context context, Properties prop, SharedPreferences prefs, String doc_type){
        // The start date is the moment getInstance runs, so each packet's duration is the time
        // since this instance was created.
        return(new user_report_t(context, prop, new Params(prefs, doc_type, new Date())));
    }

    protected static class Params extends PacketParams{
        public final Date startedDate;

        public Params(SharedPreferences prefs, String doc_type, Date startedDate){
            this.startedDate = startedDate;
            put("doc_type", doc_type, false);
            put("w_cookie", Props.get(prefs, "w.cookie", null), false);
            put("c_cookie", Props.get(prefs, "joint.cookie", null), false);
            put("a_cookie", Props.get(prefs, "a.cookie", null), false);
            put("account_id", Props.get(prefs, "account.id", null), true);
            put("activity_type_id", Props.get(prefs, "a_type.id", null), true);
            put("employee_id", Props.get(prefs, "employee.id", null), true);
        }

        /**
         * The per-call fields are put on the object returned by cloneParams rather than on this
         * Params.
         */
        public PacketParams getParams(Date current_tm, Location loc){
            PacketParams _params = cloneParams();
            _params.put("fix_dt", Global.fmtDateTime(current_tm), false);
            _params.put("satellite_dt", Global.fmtSatelliteDate(loc), false);
            _params.put("latitude", Global.fmtLatitude(loc), false);
            _params.put("longitude", Global.fmtLongitude(loc), false);
            _params.put("duration", Global.duration(startedDate, current_tm));
            return _params;
        }
    }
}
