/*
 * Builds XML packets from PacketParams for one packet code and one user, optionally gzipped, and
 * checks packet files that are already written. The public compile overloads do nothing when the
 * properties lack user_id. Otherwise _compile names the file from a hash and opens a handle with
 * open. It streams the root element, its attributes, any blob and row children and the closing tag
 * through the write wrappers, then calls finish, stat, renameto and close in that order. The
 * static helpers share state only through the Packet handle, whose out field is null once its
 * stream has been closed.
 */
package com.galnolor.mobile;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * Writes one XML packet through a handle into the temp dir, then renames it into the
 * packets dir for type.
 */
public class PacketManager {
	/**
	 * These are property keys. A type of "gz" becomes the file suffix that makes open gzip the
	 * data, and the level is appended to the open mode.
	 */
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

	/**
	 * Joins code, user, device, the timestamp in milliseconds, this process id, the device packet
	 * id and the compression type with colons, e.g. "...:12345:4242:7:gz", and hashes that string.
	 */
	private String getPackHash(Date timestamp, int dev_pack) {
		return Global.getHashFromString(String.format(Locale.US, "%1$s:%2$s:%3$s:%4$d:%5$d:%6$d:%7$s", code, user_id, dev_id, timestamp.getTime(), android.os.Process.myPid(), dev_pack, compression_type));
	}

	private String getFileName(String hash) {
		// Names take the form code+hash.xml, with ".type" appended when a compression type is set.
		// For "gz" that gives code+hash.xml.gz, the suffix that open and validate test for gzip.
		if( Global.isEmptyString(compression_type) ) return String.format("%1$s+%3$s.xml", code, compression_type, hash);
		else return String.format("%1$s+%3$s.xml.%2$s", code, compression_type, hash);
	}

	/**
	 * A count of zero or less, whether from an I/O error or from empty output, becomes an
	 * exception naming the packet, so callers add the result to pos without checking it.
	 */
	private int write(String fn, Object fd, String data) {
		int size = writeString(fd,data);
		if( size>0 ) return size;
		else throw new RuntimeException( String.format("Unable to write data to the packet %s.", fn) );
	}
	
	/**
	 * Blob bytes are written as Base64 with no line breaks. The Base64 alphabet has no ']' or '>',
	 * so encoded data can never end the surrounding CDATA section early.
	 */
	private int write(String fn, Object fd, byte[] data) {
		int size = writeBytesBase64( fd, data);
		if( size>0 ) return size;
		else throw new RuntimeException( String.format("Unable to write data to the packet %s.", fn) );
	}

	/**
	 * Writes the root start tag and its attributes, then each non-null blob entry, then each
	 * non-null row entry, then the closing tag. A null rows or blobs list counts as empty.
	 */
	private void _compile(Date timestamp, PacketParams params, ArrayList<PacketParams> rows, ArrayList<PacketParams> blobs ){
		PacketParams param;
		int devPK = DevPackId.get(context);
		String fn = getFileName( getPackHash(timestamp, devPK) );
		// The mode is "wb" followed by the level, e.g. "wb6". An empty level leaves "wb", which
		// open treats as the default compression.
		String mode = String.format("wb%1$s", compression_level);
		File pack = Global.getFile(Global.getTempDir(context), fn);
		Object fd = open( pack.getAbsolutePath(), mode);
		// open returns null when the file cannot be created or the level is not a number.
		if( fd == null ) throw new RuntimeException( String.format("Unable to create packet %s.", fn) );
		int pos = 0;
		try{
			// The root tag is left unclosed so that the params attributes can follow it.
			pos += write(fn, fd, String.format(Locale.US, "%1$s\n<%2$s vstamp=\"%3$s\" dev_pack=\"%4$d\" dev_id=\"%5$s\" user_id=\"%6$s\"", XMLPREFIX, code, vstamp, devPK, dev_id, user_id));
			for( int i=0,I=params.size(); i<I; i++ ){
				PacketParams.DataValue data = params.get(i);
				if( data != null ){
					// An entry stored with a null value, as the boxed put overloads do for null,
					// yields null here, and its attribute is left out.
					String s = data.getNormalizedValue( null );
					if( s!=null ) pos += write( fn, fd, String.format(" %1$s=\"%2$s\"", data.getKey(), s ) );
				}
			}
			pos += write(fn, fd, ">");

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
					// A blob entry without bytes is self-closed and marked _nil="true". A row
					// without bytes below gets no such mark.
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
			// finish must come before stat and renameto. It flushes and closes the stream, so stat
			// sees the full length and the file is moved only once it is complete.
			if( finish( fd ) < 0 ) throw new RuntimeException( String.format("Unable to write data to the packet %s.", fn) );
			// stat gives the size on disk, which is compressed for .gz, while pos counts the
			// uncompressed bytes handed to the stream; the log shows both.
			int file_size = stat( fd );
			if( renameto( fd, Global.getFile(Global.getPacketsDir(context, type), fn).getAbsolutePath() ) < 0 )
				throw new RuntimeException( String.format("Unable to rename packet to %s.", fn) );
			Log.d("GALNOLOR", String.format("PacketManager: [%1$s] packet_size=[%2$d bytes], written_size=[%3$d bytes], version=[%4$s]", fn, file_size, pos, version(fd)));
		}finally{
			// After a successful finish, out is null, so close keeps the renamed file. If an
			// exception came before finish, close shuts the stream and deletes the temp file.
			close(fd);
		}
	}

	/**
	 * Follows the same steps for a packet with no child elements. The params blob, if set, becomes
	 * the CDATA body of the root itself; otherwise the root is self-closed.
	 */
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
				pos += write( fn, fd, " />" );
			}
			if( finish( fd ) < 0 ) throw new RuntimeException( String.format("Unable to write data to the packet %s.", fn) );
			int file_size = stat( fd );
			if( renameto( fd, Global.getFile(Global.getPacketsDir(context, type), fn).getAbsolutePath() ) < 0 )
				throw new RuntimeException( String.format("Unable to rename packet to %s.", fn) );
			Log.d("GALNOLOR", String.format("PacketManager: [%1$s] packet_size=[%2$d bytes], written_size=[%3$d bytes], version=[%4$s]", fn, file_size, pos, version(fd)));
		}finally{
			close(fd);
		}
	}


	/**
	 * user_id is read with no default and may stay null, which turns every compile into a no-op.
	 * An empty compression type means no suffix, and an empty level means the default level.
	 */
	protected PacketManager(Context ctx, Properties prop, String code, String type) {
		this.context = ctx;
		this.code = code;
		this.type = type;
		this.user_id = Props.get(prop, "user_id");
		this.compression_type = Props.get(prop, PACK_COMPRESSION_TYPE, "");
		this.compression_level = Props.get(prop, PACK_COMPRESSION_LEVEL, "");
		this.dev_id = DevId.get(ctx);
		this.vstamp = String.format("galnolor-droid/%1$s", Global.getVersionString(ctx));
	}

	protected Context getContext() {
		return context;
	}
	/**
	 * Each compile returns without writing anything when user_id is null. Failures inside _compile
	 * surface as RuntimeException.
	 */
	public void compile(Date timestamp, PacketParams params, ArrayList<PacketParams> rows, ArrayList<PacketParams> blobs) { if( user_id != null ) _compile( timestamp, params, rows, blobs ); }
	public void compile(Date timestamp, PacketParams params, ArrayList<PacketParams> rows) { if( user_id != null ) _compile( timestamp, params, rows, null ); }
	public void compile(Date timestamp, PacketParams params) { if( user_id != null ) _compile( timestamp, params ); }
	public static PacketManager getInstance(Context context, Properties props, String code, String type) { return new PacketManager(context, props, code, type); }

	/**
	 * The handle of an open packet: its temp file, and the stream until finish.
	 */
	private static class Packet {
		/**
		 * Points at the temp path until renameto moves it to the destination.
		 */
		File file;
		/**
		 * Set to null by finish, which is how close tells a finished packet from an unfinished
		 * one.
		 */
		java.io.OutputStream out;
	}

	/**
	 * flags are "wb" and an optional compression level; a ".gz" file is gzipped at that level.
	 */
	private static Object open(String file, String flags) {
		Packet fd = new Packet();
		fd.file = new File(file);
		java.io.OutputStream out = null;
		try {
			out = new java.io.FileOutputStream(fd.file);
			if( file.endsWith(".gz") ) {
				// The level is the text after "wb", e.g. "wb9" gives 9. The anonymous subclass
				// sets it on the protected deflater before any data is written.
				final int level = flags.length() > 2 ? Integer.parseInt(flags.substring(2)) : java.util.zip.Deflater.DEFAULT_COMPRESSION;
				out = new java.util.zip.GZIPOutputStream(out) { { def.setLevel(level); } };
			}
			fd.out = new java.io.BufferedOutputStream(out);
			return fd;
		} catch( IOException | NumberFormatException e ) {
			// A file exists only if the FileOutputStream was created, so only then is the stream
			// closed and the file removed.
			if( out != null ) {
				try { out.close(); } catch( IOException ignored ) { }
				fd.file.delete();
			}
			return null;
		}
	}

	/**
	 * Closing a packet that was not finished removes its temp file.
	 */
	private static int close(Object fd) {
		Packet p = (Packet)fd;
		if( p.out != null ) {
			finish(fd);
			unlink(fd);
		}
		return 0;
	}

	private static int write(Object fd, byte[] data) {
		try {
			((Packet)fd).out.write(data);
			// Reports the number of bytes handed to the stream, not the number that reach the disk
			// after compression.
			return data.length;
		} catch( IOException e ) {
			return -1;
		}
	}

	private static int writeString(Object fd, String data) {
		return write(fd, data.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	private static int writeBytesBase64( Object fd, byte[] data) {
		return write(fd, android.util.Base64.encode(data, android.util.Base64.NO_WRAP));
	}

	private static int finish(Object fd) {
		Packet p = (Packet)fd;
		try {
			p.out.close();
			return 0;
		} catch( IOException e ) {
			return -1;
		} finally {
			// out is cleared even when closing fails, so close does not try to finish the handle a
			// second time.
			p.out = null;
		}
	}

	private static int stat( Object fd ) {
		return (int)((Packet)fd).file.length();
	}

	private static int unlink( Object fd ) {
		return ((Packet)fd).file.delete() ? 0 : -1;
	}

	private static int renameto( Object fd, String file ) {
		Packet p = (Packet)fd;
		File dst = new File(file);
		// renameTo reports failure by returning false; the handle then keeps pointing at the temp
		// file.
		if( !p.file.renameTo(dst) ) return -1;
		p.file = dst;
		return 0;
	}

	private static String version( Object fd ) {
		return "java.util.zip";
	}

	/**
	 * Returns 1 for a file that reads whole (a gzip stream to its end, an XML packet to its
	 * closing tag), 0 for a broken one, -1 when it can't be read.
	 */
	public static int validate(String file) {
		try( InputStream in = new java.io.BufferedInputStream(file.endsWith(".gz") ? new java.util.zip.GZIPInputStream(new FileInputStream(file)) : new FileInputStream(file)) ) {
			// mark and reset let the first five bytes be peeked and then fed again to the parser
			// or to the drain loop.
			in.mark(5);
			byte[] head = new byte[5];
			int n = in.read(head);
			in.reset();
			// Only content that starts with "<?xml" is parsed. Anything else is read to its end,
			// which for gzip still makes GZIPInputStream check the trailer.
			if( n == 5 && new String(head, java.nio.charset.StandardCharsets.US_ASCII).equals("<?xml") ) {
				javax.xml.parsers.SAXParserFactory.newInstance().newSAXParser().parse(in, new org.xml.sax.helpers.DefaultHandler());
			} else {
				byte[] buf = new byte[8192];
				while( in.read(buf) >= 0 );
			}
			return 1;
		} catch( java.io.FileNotFoundException e ) {
			return -1;
		} catch( IOException | org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException e ) {
			return 0;
		}
	}
}
