package com.galnolor.mobile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.io.Util;
import org.apache.commons.net.pop3.POP3;
import org.apache.commons.net.pop3.POP3MessageInfo;
import org.apache.commons.net.pop3.POP3SClient;
import org.apache.commons.net.util.TrustManagerUtils;

/**
 * Wrappers over commons-net's POP3SClient with explicit TLS (STLS). The Object returned by connect
 * is the session that every other call takes; int results are 0 for success and -1 for failure.
 */
public class POP3Client {
	private interface Call { boolean run( POP3SClient c ) throws Exception; }

	private static int call( Object session, Call f ){
		try{ return f.run( (POP3SClient)session ) ? 0 : -1; }catch( Exception e ){ return -1; }
	}

	/**
	 * Timeouts are in seconds; Java sockets have no write timeout. port -1 means 110.
	 */
	public static Object connect(String hostName, int port, int connectionTimeoutSeconds, int readTimeoutSeconds, int writeTimeoutSeconds){
		POP3SClient c = new POP3SClient(false);
		c.setConnectTimeout(connectionTimeoutSeconds * 1000);
		c.setDefaultTimeout(readTimeoutSeconds * 1000);
		try{ c.connect(hostName, port < 0 ? POP3.DEFAULT_PORT : port); return c; }catch( Exception e ){ disconnect(c); return null; }
	}

	/**
	 * Sends STLS. A verified server certificate is checked against the JVM's default trust store and
	 * the host name; unverified, only its dates or nothing at all. caCertFile and clientCiphers are
	 * not used.
	 */
	public static int starttls(Object session, boolean contextLoadDefaultCerts, boolean verifyServerCertificate, boolean verifyServerCertificateDate, String caCertFile, String clientCiphers){
		return call(session, c -> {
			if( !verifyServerCertificate ) c.setTrustManager(verifyServerCertificateDate ? TrustManagerUtils.getValidateServerCertificateTrustManager() : TrustManagerUtils.getAcceptAllTrustManager());
			else c.setEndpointCheckingEnabled(true);
			return c.execTLS();
		});
	}

	/**
	 * The number of messages, -1 on failure.
	 */
	public static int stat( Object session ){
		try{ POP3MessageInfo i = ((POP3SClient)session).status(); return i != null ? i.number : -1; }catch( Exception e ){ return -1; }
	}

	public static int auth( Object session, String user, String passwd ){ return call(session, c -> c.login(user, passwd)); }
	public static int disconnect( Object session ){ return call(session, c -> { c.disconnect(); return true; }); }

	/**
	 * Writes message msg as received to the file path; a failed one leaves no file.
	 */
	public static int retr( Object session, int msg, String path ){
		int r = call(session, c -> {
			Reader in = c.retrieveMessage(msg);
			if( in == null ) return false;
			try( in; Writer out = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.ISO_8859_1) ){ Util.copyReader(in, out); }
			return true;
		});
		if( r != 0 ) new File(path).delete();
		return r;
	}

	public static int rset( Object session ){ return call(session, POP3SClient::reset); }
	public static void quit( Object session ){ call(session, POP3SClient::logout); }

	/**
	 * Loads default certificates, verifies the server certificate and its dates, uses no CA file
	 * and uses the "compat" cipher list.
	 */
	public static int starttls(Object session){ return starttls(session, true, true, true, null, "compat"); }

}
