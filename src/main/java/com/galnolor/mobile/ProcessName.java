/*
 * Finds the current process name by matching this pid against the running app processes, falls
 * back to the application's default process name, and caches the first answer in a static field.
 */
package com.galnolor.mobile;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ProcessName {
	private static String processName = null;
	
	private static String _get( Context context ){
		ActivityManager manager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses( );
		int pid = android.os.Process.myPid();
		for( int i=0, I=processes.size(); i<I; i++ ){
			if( pid==processes.get(i).pid ){
				return processes.get(i).processName;
			}
		}
		return context.getApplicationInfo( ).processName;
	}
	
	/**
	 * Being synchronized, concurrent first calls compute and store the name only once.
	 */
	public static synchronized String get( Context ctx ){
		if( processName == null ){
			processName = _get( ctx );
		}
		return processName;
	}
}
