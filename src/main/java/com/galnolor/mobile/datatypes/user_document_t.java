/*
 * Prepares "user_document" packets for the "/profile/acts" path through PacketManager. getInstance
 * builds Params once and stores the start date; Params reads the document type, three cookies and
 * the account, activity type and employee ids from SharedPreferences. Each compile asks Params for
 * a per-call set and hands it to PacketManager.compile with the same time. That set adds the
 * current time, the location fields, the duration since the start date, the document id and its
 * row count.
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

public class user_document_t extends PacketManager{
    private final Params _params;

    protected user_document_t(Context context, Properties prop, Params params){
        super(context, prop, "user_document", "/profile/acts");
        this._params = params;
    }

    public PacketParams get(Date current_tm, Location loc, long doc_id, int doc_rows){
        return _params.getParams(current_tm, loc, doc_id, doc_rows);
    }

    public void compile(Date current_tm, Location loc, long doc_id, int doc_rows){
        super.compile( current_tm, get(current_tm, loc, doc_id, doc_rows) );
    }

    public static user_document_t getInstance(Context context, Properties prop, SharedPreferences prefs, Date startedDate, String doc_type){
        return(new user_document_t(context, prop, new Params(prefs, doc_type, startedDate)));
    }

    protected static class Params extends PacketParams{
        public final Date startedDate;

        /**
         * Preferences are read only here, so values changed later are not seen by this instance.
         */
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
         * The per-call fields go onto the object returned by cloneParams, not onto this Params,
         * and duration runs from startedDate to current_tm.
         */
        public PacketParams getParams(Date current_tm, Location loc, long doc_id, int doc_rows){
            PacketParams _params = cloneParams();
            _params.put("fix_dt", Global.fmtDateTime(current_tm), false);
            _params.put("satellite_dt", Global.fmtSatelliteDate(loc), false);
            _params.put("latitude", Global.fmtLatitude(loc), false);
            _params.put("longitude", Global.fmtLongitude(loc), false);
            _params.put("duration", Global.duration(startedDate, current_tm));
            _params.put("doc_id", doc_id);
            _params.put("rows", doc_rows);
            return _params;
        }
    }
}
