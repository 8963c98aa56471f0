/*
 * Collects the packet parameters shared by every document: creation time and GPS fix, plus
 * cookies, account and activity type read from preferences at construction. getParams then adds
 * the document id and the closing time and position. Subclasses supply rows, blobs and the empty
 * and validity checks.
 */
package com.galnolor.mobile;

import android.content.SharedPreferences;
import android.location.Location;

import java.util.ArrayList;
import java.util.Date;

public abstract class DocumentData extends PacketParams {
	public final Date createdDate;

	public DocumentData(
		final SharedPreferences pref, 
		final Date createdDate, 
		final Location loc
	){
		super();
		this.createdDate = createdDate;
		put("w_cookie", 
			Props.get(pref, "w.cookie", null), 
			false);
		put("created_dt",
			Global.fmtDateTime(createdDate), 
			false);
		put("created_gps_dt", 
			Global.fmtSatelliteDate(loc), 
			false);
		put("created_gps_la", 
			Global.fmtLatitude(loc), 
			false);
		put("created_gps_lo",
			Global.fmtLongitude(loc), 
			false);
		put("a_cookie", 
			Props.get(pref, "a.cookie", null), 
			false);
		put("account_id",
			Props.get(pref, "account.id", null), 
			true);
		put("activity_type_id",
			Props.get(pref, "a_type.id", null), 
			true);
	}

	public PacketParams getParams(final Date date, final Location loc, long docId){
		PacketParams params = cloneParams();
		params.put("doc_id", docId);
		// fix_dt and closed_dt are both formatted from the same date argument.
		params.put("fix_dt", Global.fmtDateTime(date), false);
		params.put("closed_dt", Global.fmtDateTime(date), false);
		params.put("closed_gps_dt", Global.fmtSatelliteDate(loc), false);
		params.put("closed_gps_la", Global.fmtLatitude(loc), false);
		params.put("closed_gps_lo", Global.fmtLongitude(loc), false);
		return params;
	}

	/**
	 * The default returns a new empty list; subclasses that have rows or blobs override these.
	 */
	public ArrayList<PacketParams> getRows(){
		return new ArrayList<PacketParams>();
	}

	public ArrayList<PacketParams> getBlobs(){
		return new ArrayList<PacketParams>();
	}

	public abstract boolean isEmpty();
	public abstract boolean isValid();
}
