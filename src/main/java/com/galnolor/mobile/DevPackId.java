package com.galnolor.mobile;

import android.content.Context;

import java.io.File;

public class DevPackId {
	private static String CODE = "dev_pack:ng";
	
	/**
	 * The counter is kept as text in its file and raised under a file lock, since every process
	 * writes packets.
	 */
	private static int getPacketId(String file){
		try( java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file, "rw"); java.nio.channels.FileLock lock = raf.getChannel().lock() ){
			String s = raf.length() > 0 ? raf.readLine() : null;
			int id = (s == null ? 0 : Integer.parseInt(s.trim())) + 1;
			raf.setLength(0);
			raf.writeBytes(Integer.toString(id));
			return id;
		}catch( java.io.IOException | NumberFormatException e ){
			return -1;
		}
	}
	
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
