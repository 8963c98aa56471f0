package com.galnolor.mobile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

/**
 * Wrappers over commons-net's FTPSClient with explicit TLS. The Object returned by connect is the
 * handle passed to every other call; int results are 0 for success and -1 for failure.
 */
public class FTPClient {
    public static String GALNOLOR_FF_UNLOCKED = "__unlocked__";
    /**
     * Values of the flag argument passed to OnPullListener.onPull.
     */
    public static int PULLFLAG_START = 0;
    public static int PULLFLAG_DOWNLOADED = 1;
    public static int PULLFLAG_EXIST = 2;

    /**
     * Receives the progress of a pull-dir operation.
     */
    public static abstract class OnPullListener {
        public abstract void onPull(String fileName, String filePath, int flag, int currentRow, int totalRows);
    }

    /**
     * Receives the progress of a move-dir operation.
     */
    public interface OnMoveListener {
        public abstract void onMove(String fileName, boolean success, int currentRow, int totalRows);
    }

    /**
     * FTPSClient sends AUTH TLS inside connect; here it waits for authtls.
     */
    private static class Client extends FTPSClient {
        private boolean tls;

        Client() {
            super(false);
        }

        @Override
        protected void execAUTH() throws IOException {
            if (tls) super.execAUTH();
        }

        @Override
        protected void sslNegotiation() throws IOException {
            if (tls) { plain = _socket_; super.sslNegotiation(); }
        }

        private java.net.Socket plain;

        /**
         * CCC with a two-way TLS close: the server's close_notify is read before ours goes, so
         * neither is left on the plain control socket. FTPSClient only closes its own side, so the
         * command goes in lower case (FTP commands are case-insensitive), past its handling.
         */
        int ccc() throws IOException {
            int reply = sendCommand("ccc");
            if (FTPReply.isPositiveCompletion(reply)) {
                InputStream in = _socket_.getInputStream();
                while (in.read() != -1) { }
                _socket_.close();
                _socket_ = plain;
                _controlInput_ = new java.io.BufferedReader(new java.io.InputStreamReader(plain.getInputStream(), getControlEncoding()));
                _controlOutput_ = new java.io.BufferedWriter(new java.io.OutputStreamWriter(plain.getOutputStream(), getControlEncoding()));
            }
            return reply;
        }
    }

    private interface Call {
        boolean run(Client c) throws Exception;
    }

    private static int call(Object handle, Call f) {
        try {
            return f.run((Client) handle) ? 0 : -1;
        } catch (Exception e) {
            android.util.Log.w(Global.TAG, "FTPClient: " + e);
            return -1;
        }
    }

    /**
     * Timeouts are in seconds; Java sockets have no send timeout. port -1 means 21. Passive mode,
     * EPSV when epsv is set.
     */
    public static Object connect(String hostName, int port, int connectTimeout, int recvTimeout, int sendTimeout, boolean epsv) {
        Client c = new Client();
        c.setConnectTimeout(connectTimeout * 1000);
        c.setDefaultTimeout(recvTimeout * 1000);
        c.setDataTimeout(Duration.ofSeconds(recvTimeout));
        try {
            c.connect(hostName, port < 0 ? FTP.DEFAULT_PORT : port);
            if (FTPReply.isPositiveCompletion(c.getReplyCode())) {
                c.enterLocalPassiveMode();
                c.setUseEPSVwithIPv4(epsv);
                return c;
            }
        } catch (IOException e) {
        }
        disconnect(c);
        return null;
    }

    /**
     * Binary file type is set once logged in.
     */
    public static int login(Object handle, String user, String password) {
        return call(handle, c -> c.login(user, password) && c.setFileType(FTP.BINARY_FILE_TYPE));
    }

    public static void quit(Object handle) {
        call(handle, Client::logout);
    }

    /**
     * A path that is not absolute is taken from the current folder, so a leading "/" is dropped.
     */
    public static int cwd(Object handle, String dirname, boolean absolute) {
        return call(handle, c -> c.changeWorkingDirectory(absolute || !dirname.startsWith("/") ? dirname : dirname.substring(1)));
    }

    public static int cdc(Object handle) {
        return call(handle, c -> { c.execPROT("C"); return true; });
    }

    public static int disconnect(Object handle) {
        return call(handle, c -> { c.disconnect(); return true; });
    }

    /**
     * Sends PBSZ 0 and PROT P.
     */
    public static int prot(Object handle) {
        return call(handle, c -> { c.execPBSZ(0); c.execPROT("P"); return true; });
    }

    /**
     * Uses client mode, the enabled cipher suites and protocols, the "HTTPS" endpoint
     * identification algorithm and "compat".
     */
    public static int authtls(Object handle) {
        return authtls(handle, true, true, true, "HTTPS", "compat");
    }

    /**
     * Sends AUTH TLS. The server certificate is checked against the JVM's default trust store; the
     * JVM's enabled cipher suites and protocols are kept. A null endpointIdentificationAlgorithm
     * means no endpoint identification.
     */
    public static int authtls(Object handle, boolean useClientMode, boolean enabledCipherSuites, boolean enabledProtocols, String endpointIdentificationAlgorithm, String CAalgorithm) {
        return call(handle, c -> {
            c.setTrustManager(TrustManagerUtils.getDefaultTrustManager(null));
            c.setUseClientMode(useClientMode);
            c.setEndpointCheckingEnabled(endpointIdentificationAlgorithm != null);
            c.tls = true;
            c.execAUTH();
            c.sslNegotiation();
            return true;
        });
    }

    /**
     * On 200 the TLS layer is closed and the plain control socket goes on.
     */
    public static int ccc(Object handle) {
        return call(handle, c -> FTPReply.isPositiveCompletion(c.ccc()));
    }

    private static boolean store(Client c, String localFileName, String remoteFileName) throws IOException {
        try (InputStream in = new FileInputStream(localFileName)) {
            return c.storeFile(remoteFileName, in);
        }
    }

    /**
     * A failed download leaves no local file.
     */
    private static boolean fetch(Client c, String remoteFileName, File localFile) throws IOException {
        boolean ok = false;
        try (OutputStream out = new FileOutputStream(localFile)) {
            return ok = c.retrieveFile(remoteFileName, out);
        } finally {
            if (!ok) localFile.delete();
        }
    }

    /**
     * Uploads the local sourceFileName as the server's targetFileName.
     */
    public static int stor(Object handle, String sourceFileName, String targetFileName) {
        return call(handle, c -> store(c, sourceFileName, targetFileName));
    }

    /**
     * Downloads the server's sourceFileName to the local targetFileName.
     */
    public static int retr(Object handle, String sourceFileName, String targetFileName) {
        return call(handle, c -> fetch(c, sourceFileName, new File(targetFileName)));
    }

    /**
     * Names in the current folder, null on failure.
     */
    public static String[] nlst(Object handle) {
        try {
            return ((Client) handle).listNames();
        } catch (IOException e) {
            return null;
        }
    }

    public static void feat(Object handle) {
        call(handle, Client::features);
    }

    /**
     * Changes to the server folder and lists it (NLST); each file gets PULLFLAG_START, then
     * PULLFLAG_EXIST when a local file has its size (SIZE) and modification time (MDTM), else
     * PULLFLAG_DOWNLOADED once fetched, taking the server's time (a data file keeps its name while
     * its content changes). The first failed download ends it with -1. A local file the server no
     * longer lists (an older version of a module) is removed, so the local folder mirrors the
     * server's.
     */
    private static int pulldir(Object handle, String sourceDirName, String targetDirName, OnPullListener listener) {
        return call(handle, c -> {
            String[] names = c.changeWorkingDirectory(sourceDirName) ? c.listNames() : null;
            if (names == null) return false;
            File[] local = new File(targetDirName).listFiles();
            for (int i = 0; local != null && i < local.length; i++)
                if (local[i].isFile() && !java.util.Arrays.asList(names).contains(local[i].getName())) local[i].delete();
            for (int i = 0; i < names.length; i++) {
                String name = new File(names[i]).getName();
                if (name.isEmpty() || name.equals(".") || name.equals("..")) continue;
                File f = new File(targetDirName + name);
                String size = c.getSize(names[i]);
                java.time.Instant time = c.mdtmInstant(names[i]);
                listener.onPull(name, f.getPath(), PULLFLAG_START, i + 1, names.length);
                if (size != null && time != null && f.isFile() && f.length() == Long.parseLong(size.trim()) && f.lastModified() == time.toEpochMilli())
                    listener.onPull(name, f.getPath(), PULLFLAG_EXIST, i + 1, names.length);
                else if (fetch(c, names[i], f)) {
                    if (time != null) f.setLastModified(time.toEpochMilli());
                    listener.onPull(name, f.getPath(), PULLFLAG_DOWNLOADED, i + 1, names.length);
                } else
                    return false;
            }
            return true;
        });
    }

    /**
     * Only the target directory is forced to end with "/": "/data/in" becomes "/data/in/". The
     * source is passed as is.
     */
    public static int pull_dir(Object handle, String sourceDirName, String targetDirName, OnPullListener listener) {
        return pulldir(handle, sourceDirName, targetDirName.endsWith("/") ? targetDirName : targetDirName+"/", listener);
    }

    /**
     * getAbsolutePath gives no trailing separator except for the root, so the slash is normally
     * appended.
     */
    public static int pull_dir(Object handle, String sourceDirName, File targetDirName, OnPullListener listener) {
        return pull_dir(handle, sourceDirName, targetDirName.getAbsolutePath(), listener);
    }

    /**
     * Changes to the server folder and uploads each local file: onMove(name, false, ...) before,
     * onMove(name, true, ...) after it is stored, then the local file is deleted. The first failed
     * upload ends it with -1.
     */
    private static int movedir(Object handle, String sourceDirName, String targetDirName, OnMoveListener listener) {
        return call(handle, c -> {
            File[] files = new File(sourceDirName).listFiles(File::isFile);
            if (files == null || !c.changeWorkingDirectory(targetDirName)) return false;
            for (int i = 0; i < files.length; i++) {
                listener.onMove(files[i].getName(), false, i + 1, files.length);
                if (!store(c, files[i].getPath(), files[i].getName())) return false;
                listener.onMove(files[i].getName(), true, i + 1, files.length);
                files[i].delete();
            }
            return true;
        });
    }

    /**
     * Here it is the source that is forced to end with "/"; the target is passed unchanged.
     */
    public static int move_dir(Object handle, String sourceDirName, String targetDirName, OnMoveListener listener) {
        return movedir(handle, sourceDirName.endsWith("/") ? sourceDirName : sourceDirName+"/", targetDirName, listener);
    }

    public static int move_dir(Object handle, File sourceDirName, String targetDirName, OnMoveListener listener) {
        return move_dir(handle, sourceDirName.getAbsolutePath(), targetDirName, listener);
    }

    /**
     * Uploads the local file localPath as remoteName in the current server folder, then deletes
     * the local file. Not logged in, the upload fails and the local file stays.
     */
    public static int mv(Object handle, String remoteName, String localPath) {
        return call(handle, c -> store(c, localPath, remoteName) && new File(localPath).delete());
    }
}
