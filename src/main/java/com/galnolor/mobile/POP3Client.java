package com.galnolor.mobile;

/**
 * Native bridge. The Object returned by connect is an opaque session that every other call takes.
 */
public class POP3Client {
	public static native Object connect(String hostName, int securityMode, int connectionTimeoutSeconds, int readTimeoutSeconds, int writeTimeoutSeconds);
	public static native int starttls(Object session, boolean contextLoadDefaultCerts, boolean verifyServerCertificate, boolean verifyServerCertificateDate, String caCertFile, String clientCiphers);
	public static native int stat( Object session );
	public static native int auth( Object session, String user, String passwd );
	public static native int disconnect( Object session );
	public static native int retr( Object session, int msg, String path );
	public static native int rset( Object session );
	public static native void quit( Object session );

	/**
	 * Loads default certificates, verifies the server certificate and its dates, uses no CA file
	 * and uses the "compat" cipher list.
	 */
	public static int starttls(Object session){ return starttls(session, true, true, true, null, "compat"); }

}
