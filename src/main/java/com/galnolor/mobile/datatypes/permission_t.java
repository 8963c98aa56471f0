/*
 * Builds "permission" packets for PacketManager's "/profile/acts" target, recording a permission
 * name, its state and a package. compile gathers the time, the last location's satellite date and
 * coordinates, and those three values into PacketParams in the order of the XML sample. It then
 * passes the params with the same Date to PacketManager.compile. Instances come from getInstance
 * because the constructor is protected.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;
import android.location.Location;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.PacketManager;
import com.galnolor.mobile.PacketParams;

import java.util.Date;
import java.util.Properties;

/**
 * 
 * <pre><![CDATA[
    <act>
    	<fix_dt>...</fix_dt>
    	<satellite_dt>...</satellite_dt>
    	<latitude>...</latitude>
    	<longitude>...</longitude>
    	<name><![CDATA[...]]></name>
    	<state>granted</state>
    	<package><![CDATA[...]]></package>
    </act>
 *
 * ]]></pre>
 *
 */
public class permission_t extends PacketManager {
	public static final String STATE_GRANTED = "granted"; //разрешение разрешено.
	public static final String STATE_REVOKED = "revoked"; //разрешение запрещено.
	public static final String STATE_PAUSED = "paused"; //работа приложения приостановлена.
	public static final String STATE_UNKNOWN = "unknown"; //состояние неизвестно.

	protected permission_t(Context ctx, Properties properties){
		super(ctx, properties, "permission", "/profile/acts");
	}

	public void compile(Date when, Location lastLocation, String permission, String state, String pkg){
		PacketParams params = new PacketParams();
		params.put("fix_dt", Global.fmtDateTime(when), false);
		params.put("satellite_dt", Global.fmtSatelliteDate(lastLocation), false);
		params.put("latitude", Global.fmtLatitude(lastLocation), false);
		params.put("longitude", Global.fmtLongitude(lastLocation), false);
		// Name and package pass true, matching the CDATA-wrapped elements in the sample. All other
		// fields pass false.
		params.put("name", permission, true);
		params.put("state", state, false);
		params.put("package", pkg, true);
		super.compile(when, params);
	}

	public static permission_t getInstance(Context ctx, Properties properties){
		return new permission_t(ctx, properties);
	}

}
