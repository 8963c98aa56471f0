/*
 * Records process, activity, service and system events as lifecycle packets handled by
 * PacketManager under /profile/acts. Each public method supplies fixed facility and state strings
 * and calls build. build turns the time, the optional location fix, the pid, name, state and extra
 * text into PacketParams and compiles them with the fix time.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;
import android.location.Location;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.PacketManager;
import com.galnolor.mobile.PacketParams;
import com.galnolor.mobile.ProcessName;

import java.util.Date;
import java.util.Properties;

/**
 * <b>packets</b>
 * <p>
 * lifecycle.txt
 * 0:fix_dt,1:satellite_dt,2:latitude,3:longitude,4:pid,5:facility,6:name,7:state,8:extra
 */
public class lifecycle_t extends PacketManager {
	private static final String FACILITY_PROCESS = "process";
	private static final String FACILITY_ACTIVITY = "activity";
	private static final String FACILITY_SERVICE = "service";
	private static final String FACILITY_OS = "os";

	private static final String STATE_CRASH = "crash";
	private static final String STATE_EXCEPTION = "exception";
	private static final String STATE_START = "start";
	private static final String STATE_STOP = "stop";
	private static final String STATE_RESUME = "resume";
	private static final String STATE_SUSPEND = "suspend";

	protected lifecycle_t(Context context, Properties prop){
		super(context, prop, "lifecycle", "/profile/acts");
	}

	/**
	 * Writes the throwable's toString followed by each of its own stack frames, each prefixed with
	 * "   at" and with no line breaks between them; chained causes are not included.
	 */
	private static StringBuilder dumpStack(Throwable cause){
		StackTraceElement[] stack = cause.getStackTrace();
		final StringBuilder sb = new StringBuilder();
		sb.append(cause.toString());
		for( StackTraceElement e : stack )
			sb.append("   at ").append(e.toString());
		return sb;
	}

	/**
	 * currentFix may be null, as startup, crash, exception and warning pass; name and extra, the
	 * free-text values, are put with true and the rest with false.
	 */
	protected void build(Date fixDt, Location currentFix, int pid, String facility, String name, String state, String extra){
		final PacketParams p = new PacketParams();
		p.put("fix_dt", Global.fmtDateTime(fixDt), false);
		p.put("satellite_dt", Global.fmtSatelliteDate(currentFix), false);
		p.put("latitude", Global.fmtLatitude(currentFix), false);
		p.put("longitude", Global.fmtLongitude(currentFix), false);
		p.put("pid", pid);
		p.put("facility", facility, false);
		p.put("name", name, true);
		p.put("state", state, false);
		p.put("extra", extra, true);
		super.compile(fixDt, p);
	}

	/**
	 * System events use facility os, pid 0 and an empty name; of these four, only startup records
	 * no location.
	 */
	public void startup(String information){
		build(new Date(), null, 0, FACILITY_OS, "", STATE_START, information);
	}

	public void shutdown(Location currentFix, String information){
		build(new Date(), currentFix, 0, FACILITY_OS, "", STATE_STOP, information);
	}

	public void systemResume(Location currentFix, String information){
		build(new Date(), currentFix, 0, FACILITY_OS, "", STATE_RESUME, information);
	}

	public void systemSuspend(Location currentFix, String information){
		build(new Date(), currentFix, 0, FACILITY_OS, "", STATE_SUSPEND, information);
	}

	/**
	 * Process start and stop take the caller's time and pid rather than the current ones.
	 */
	public void processStart(Date fixDt, Location currentFix, int pid, String name){
		build(fixDt, currentFix, pid, FACILITY_PROCESS, name, STATE_START, null);
	}

	public void processStop(Date fixDt, Location currentFix, int pid, String name, String information){
		build(fixDt, currentFix, pid, FACILITY_PROCESS, name, STATE_STOP, information);
	}

	/**
	 * Records a crash for the given pid and name with no location, using the stack dump as extra
	 * text.
	 */
	public void crash(int pid, String name, Throwable cause){
		build(new Date(), null, pid, FACILITY_PROCESS, name, STATE_CRASH, dumpStack(cause).toString());
	}

	public void exception(Throwable cause){
		build(new Date(), null, android.os.Process.myPid(), FACILITY_PROCESS, 
			ProcessName.get(getContext()), STATE_EXCEPTION, dumpStack(cause).toString());
	}

	/**
	 * Uses the exception state as well, so warnings differ from exceptions only in their extra
	 * text.
	 */
	public void warning(String information){
		build(new Date(), null, android.os.Process.myPid(), FACILITY_PROCESS, 
			ProcessName.get(getContext()), STATE_EXCEPTION, information);
	}

	/**
	 * Service and activity events carry the current pid and put the process name into the extra
	 * column.
	 */
	public void serviceStart(Location currentFix, String serviceName){
		build(new Date(), currentFix, android.os.Process.myPid(), FACILITY_SERVICE, serviceName, STATE_START, ProcessName.get(getContext()));
	}

	public void serviceStop(Location currentFix, String serviceName){
		build(new Date(), currentFix, android.os.Process.myPid(), FACILITY_SERVICE, serviceName, STATE_STOP, ProcessName.get(getContext()));
	}

	public void activityStart(Location currentFix, String activityName){
		build(new Date(), currentFix, android.os.Process.myPid(), FACILITY_ACTIVITY, activityName, STATE_START, ProcessName.get(getContext()));
	}

	public void activityStop(Location currentFix, String activityName){
		build(new Date(), currentFix, android.os.Process.myPid(), FACILITY_ACTIVITY, activityName, STATE_STOP, ProcessName.get(getContext()));
	}

	public static lifecycle_t getInstance(Context context, Properties prop){
	    return new lifecycle_t(context, prop);
	}
}
