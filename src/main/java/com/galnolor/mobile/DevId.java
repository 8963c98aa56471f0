package com.galnolor.mobile;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Builds a device identifier from the board name, Android release and android_id setting via
 * Global.getHashFromString, computing it once and caching it in a static field.
 */
public class DevId {
	private static String devId = null;
	
	public synchronized static String get(final Context context){	
		if( devId == null ) {
			String android_id = Settings.System.getString(context.getContentResolver(), "android_id");
			
			devId = Global.getHashFromString(
				Build.BOARD +  Build.VERSION.RELEASE +
				(android_id != null ? android_id : "!emulator!")
			);
		}
		return devId;
	}
	
}
