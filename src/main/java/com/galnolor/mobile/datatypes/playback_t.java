/*
 * Builds "playback" packets for PacketManager's "/profile/acts" target. compile records the time,
 * the last location's satellite date and coordinates, then container, operation, launcher, oid and
 * args. It hands these PacketParams, with the same Date, to PacketManager.compile.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;
import android.location.Location;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.PacketManager;
import com.galnolor.mobile.PacketParams;

import java.util.Date;
import java.util.Properties;

public class playback_t extends PacketManager {

	protected playback_t(Context ctx, Properties properties){
		super(ctx, properties, "playback", "/profile/acts");
	}

	public void compile(Date when, Location lastLocation, String container, String operation, String launcher, String oid, String args){
		PacketParams params = new PacketParams();
		params.put("fix_dt", Global.fmtDateTime(when), false);
		params.put("satellite_dt", Global.fmtSatelliteDate(lastLocation), false);
		params.put("latitude", Global.fmtLatitude(lastLocation), false);
		params.put("longitude", Global.fmtLongitude(lastLocation), false);
		// The five caller-supplied text fields pass true to put, while the time and location
		// fields pass false.
		params.put("container", container, true);
		params.put("operation", operation, true);
		params.put("launcher", launcher, true);
		params.put("oid", oid, true);
		params.put("args", args, true);
		super.compile(when, params);
	}

	public static playback_t getInstance(Context ctx, Properties properties){
		return new playback_t(ctx, properties);
	}

}
