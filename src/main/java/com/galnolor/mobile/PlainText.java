package com.galnolor.mobile;

import android.content.Context;

import java.io.File;

/**
 * read parses the file and passes each line's cells to onParseLine.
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
		// Returns -1 if the source dir is missing. Otherwise it returns the read result.
		if( dir != null && dir.isDirectory() ) return read(dir.toString(), code);
		else return -1;
	}

	/**
	 * Reads path/code as UTF-8, a row a line, cells split on ";" with trailing empty cells kept,
	 * until onParseLine returns false. Returns the rows read, or -1 when the file can't be read.
	 */
	private int read(String path, String code){
		try( java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream(new File(path, code)), java.nio.charset.StandardCharsets.UTF_8)) ){
			int pos = 0;
			for( String line; (line = in.readLine()) != null; ){
				String[] cells = line.split(";", -1);
				if( !onParseLine(pos++, cells, cells.length) ) break;
			}
			return pos;
		}catch( java.io.IOException e ){
			return -1;
		}
	}
}
