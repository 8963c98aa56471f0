package com.galnolor.mobile;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * Writes one XML packet through a native handle into the temp dir, then renames it into the
 * packets dir for type.
 */
public class PacketManager {
	private static final String PACK_COMPRESSION_TYPE = "pack->compression->type";
	private static final String PACK_COMPRESSION_LEVEL = "pack->compression->level";
	private static final String XMLPREFIX = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	private final Context context;
	private final String code;
	private final String user_id;
	private final String dev_id;
	private final String compression_type;
	private final String compression_level;
	private final String vstamp;
	private final String type;

	private String getPackHash(Date timestamp, int dev_pack) {
		// The pid and dev_pack are part of the hash, so packets built in the same millisecond by
		// different processes or counters get different names.
		return Global.getHashFromString(String.format(Locale.US, "%1$s:%2$s:%3$s:%4$d:%5$d:%6$d:%7$s", code, user_id, dev_id, timestamp.getTime(), android.os.Process.myPid(), dev_pack, compression_type));
	}

	private String getFileName(String hash) {
		// With code "orders" and compression_type "gz" this gives "orders+<hash>.xml.gz". With an
		// empty type it gives "orders+<hash>.xml".
		if( Global.isEmptyString(compression_type) ) return String.format("%1$s+%3$s.xml", code, compression_type, hash);
		else return String.format("%1$s+%3$s.xml.%2$s", code, compression_type, hash);
	}

	/**
	 * A zero or negative count aborts the packet by exception. The finally block in _compile still
	 * closes the handle.
	 */
	private int write(String fn, Object fd, String data) {
		int size = writeString(fd,data);
		if( size>0 ) return size;
		else throw new RuntimeException( String.format("Unable to write data to the packet %s.", fn) );
	}
	
	/**
	 * Bytes are written base64-encoded, so pos counts encoded bytes, not raw ones.
	 */
	private int write(String fn, Object fd, byte[] data) {
		int size = writeBytesBase64( fd, data);
		if( size>0 ) return size;
		else throw new RuntimeException( String.format("Unable to write data to the packet %s.", fn) );
	}

	private void _compile(Date timestamp, PacketParams params, ArrayList<PacketParams> rows, ArrayList<PacketParams> blobs ){
		PacketParams param;
		int devPK = DevPackId.get(context);
		String fn = getFileName( getPackHash(timestamp, devPK) );
		// Compression level "9" gives "wb9". An empty level gives plain "wb".
		String mode = String.format("wb%1$s", compression_level);
		File pack = Global.getFile(Global.getTempDir(context), fn);
		Object fd = open( pack.getAbsolutePath(), mode);
		// Thrown before the try, because there is no handle to close.
		if( fd == null ) throw new RuntimeException( String.format("Unable to create packet %s.", fn) );
		int pos = 0;
		try{
			// The root tag is left open so that params can append attributes to it.
			pos += write(fn, fd, String.format(Locale.US, "%1$s\n<%2$s vstamp=\"%3$s\" dev_pack=\"%4$d\" dev_id=\"%5$s\" user_id=\"%6$s\"", XMLPREFIX, code, vstamp, devPK, dev_id, user_id));
			for( int i=0,I=params.size(); i<I; i++ ){
				PacketParams.DataValue data = params.get(i);
				if( data != null ){
					String s = data.getNormalizedValue( null );
					// Null values are skipped. Keys are always written raw, and values are escaped
					// only if their entry was put with normalize.
					if( s!=null ) pos += write( fn, fd, String.format(" %1$s=\"%2$s\"", data.getKey(), s ) );
				}
			}
			pos += write(fn, fd, ">");

			// Blobs are written before rows. A null list counts as empty, and null entries are
			// skipped.
			for( int i=0,I=blobs==null?0:blobs.size(); i<I; i++ ){
				param = blobs.get(i);
				if( param == null ) continue;
				pos += write( fn, fd, "<blob" );
				for( int k=0,K=param.size(); k<K; k++ ){
					PacketParams.DataValue data = param.get(k);
					if( data != null ){
						String s = data.getNormalizedValue(null);
						if( s!=null ) pos += write( fn, fd, String.format(" %1$s=\"%2$s\"", data.getKey(), s) );
					}
				}
				byte[] blob = param.get();
				if( blob != null ){
					pos += write( fn, fd, ">" );
					pos += write( fn, fd, "<![CDATA[" );
					pos += write( fn, fd, blob );
					pos += write( fn, fd, "]]>" );
					pos += write( fn, fd, "</blob>" );
				}else{
					// A blob entry with no payload becomes a self-closed element marked _nil.
					pos += write( fn, fd, " _nil=\"true\" />" );
				}
			}

			for( int i=0,I=rows==null?0:rows.size(); i<I; i++ ){
				param = rows.get(i);
				if( param == null ) continue;
				pos += write( fn, fd, "<row" );
				for( int k=0,K=param.size(); k<K; k++ ){
					PacketParams.DataValue data = param.get(k);
					if( data != null ){
						String s = data.getNormalizedValue(null);
						if( s!=null ) pos += write( fn, fd, String.format(" %1$s=\"%2$s\"", data.getKey(), s) );
					}
				}
				byte[] blob = param.get();
				if( blob != null ){
					pos += write( fn, fd, ">" );
					pos += write( fn, fd, "<![CDATA[" );
					pos += write( fn, fd, blob );
					pos += write( fn, fd, "]]>" );
					pos += write( fn, fd, "</row>" );
				}else{
					pos += write( fn, fd, " />" );
				}
			}
			pos += write( fn, fd, String.format("</%1$s>", code) );
			// finish must come before stat, so the size is that of the completed file. The rename
			// comes last, so the packets dir receives only finished packets.
			finish( fd );
			int file_size = stat( fd );
			if( renameto( fd, Global.getFile(Global.getPacketsDir(context, type), fn).getAbsolutePath() ) < 0 )
				throw new RuntimeException( String.format("Unable to rename packet to %s.", fn) );
			Log.d("GALNOLOR", String.format("PacketManager: [%1$s] packet_size=[%2$d bytes], written_size=[%3$d bytes], version=[%4$s]", fn, file_size, pos, version(fd)));
		}finally{
			close(fd);
		}
	}

	private void _compile(Date timestamp, PacketParams params) {
		int devPK = DevPackId.get(context);
		String fn = getFileName( getPackHash(timestamp, devPK) );
		String mode = String.format("wb%1$s", compression_level);
		File pack = Global.getFile(Global.getTempDir(context), fn);
		Object fd = open( pack.getAbsolutePath(), mode);
		if( fd == null ) throw new RuntimeException( String.format("Unable to create packet %s.", fn) );
		int pos = 0;
		try{
			pos += write(fn, fd, String.format(Locale.US, "%1$s\n<%2$s vstamp=\"%3$s\" dev_pack=\"%4$d\" dev_id=\"%5$s\" user_id=\"%6$s\"", XMLPREFIX, code, vstamp, devPK, dev_id, user_id) );
			for( int i=0,I=params.size(); i<I; i++ ){
				PacketParams.DataValue data = params.get(i);
				if( data != null ){
					String s = data.getNormalizedValue( null );
					if( s!=null ) pos += write( fn, fd, String.format(" %1$s=\"%2$s\"", data.getKey(), s ) );
				}
			}
			byte[] blob = params.get();
			if( blob != null ){
				pos += write( fn, fd, ">" );
				pos += write( fn, fd, "<![CDATA[" );
				pos += write( fn, fd, blob );
				pos += write( fn, fd, "]]>" );
				pos += write( fn, fd, String.format("</%1$s>", code) );
			}else{
				// Without a payload the root element self-closes and gets no closing tag.
				pos += write( fn, fd, " />" );
			}
			finish( fd );
			int file_size = stat( fd );
			if( renameto( fd, Global.getFile(Global.getPacketsDir(context, type), fn).getAbsolutePath() ) < 0 )
				throw new RuntimeException( String.format("Unable to rename packet to %s.", fn) );
			Log.d("GALNOLOR", String.format("PacketManager: [%1$s] packet_size=[%2$d bytes], written_size=[%3$d bytes], version=[%4$s]", fn, file_size, pos, version(fd)));
		}finally{
			close(fd);
		}
	}


	protected PacketManager(Context ctx, Properties prop, String code, String type) {
		this.context = ctx;
		this.code = code;
		this.type = type;
		this.user_id = Props.get(prop, "user_id");
		// Missing compression settings default to "", which gives an uncompressed name and mode
		// "wb".
		this.compression_type = Props.get(prop, PACK_COMPRESSION_TYPE, "");
		this.compression_level = Props.get(prop, PACK_COMPRESSION_LEVEL, "");
		this.dev_id = DevId.get(ctx);
		this.vstamp = String.format("galnolor-droid/%1$s", Global.getVersionString(ctx));
	}

	protected Context getContext() {
		return context;
	}
	/**
	 * When user_id is missing, no packet is written and no error is raised.
	 */
	public void compile(Date timestamp, PacketParams params, ArrayList<PacketParams> rows, ArrayList<PacketParams> blobs) { if( user_id != null ) _compile( timestamp, params, rows, blobs ); }
	public void compile(Date timestamp, PacketParams params, ArrayList<PacketParams> rows) { if( user_id != null ) _compile( timestamp, params, rows, null ); }
	public void compile(Date timestamp, PacketParams params) { if( user_id != null ) _compile( timestamp, params ); }
	public static PacketManager getInstance(Context context, Properties props, String code, String type) { return new PacketManager(context, props, code, type); }

	private static native Object open(String file, String flags);
	private static native int close(Object fd);
	private static native int writeString(Object fd, String data);
	private static native int writeBytesBase64( Object fd, byte[] data);
	private static native int finish(Object fd);
	private static native int stat( Object fd );
	private static native int unlink( Object fd );
	private static native int renameto( Object fd, String file );
	private static native String version( Object fd );
	public static native int validate(String file);
}
