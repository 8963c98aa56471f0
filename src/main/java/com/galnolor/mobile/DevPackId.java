package com.galnolor.mobile;

import android.content.Context;

import java.io.File;

public class DevPackId {
	private static String CODE = "dev_pack:ng";
	
	private static native int getPacketId(String file);
	
	private static File getUidsDir( Context context ){
		return Global.getRootDir(context, "/profile/uids");
	}
	
	/**
	 * The path is the uids profile directory plus "/dev_pack:ng". Calls are serialized on the
	 * class lock.
	 */
	public synchronized static int get(final Context context){
		File file = getUidsDir(context);
		return getPacketId(file + "/" + CODE);
	}

}
