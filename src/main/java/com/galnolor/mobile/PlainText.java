package com.galnolor.mobile;

import android.content.Context;

import java.io.File;

/**
 * The native read parses the file and passes each line's cells to onParseLine.
 */
public abstract class PlainText {
	private final Context context;
	private final String code;
	private final String source;

	protected abstract boolean onParseLine(int pos, String[] cells, int size );

	public PlainText(Context context, String code, String source){
		this.context = context;
		this.code = code;
		this.source = source;
	}
	
	public PlainText(Context context, String code){
		this.context = context;
		this.code = code;
		// Default source directory for the code.
		this.source = "/profile/sync";
	}
	
	public int load(){
		File dir = Global.getPacketsDir(context, source);
		// Returns -1 if the source dir is missing. Otherwise it returns the native read result.
		if( dir != null && dir.isDirectory() ) return read(dir.toString(), code);
		else return -1;
	}

	private native int read(String path, String code);
}
