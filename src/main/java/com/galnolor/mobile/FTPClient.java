package com.galnolor.mobile;

import java.io.File;

/**
 * Wrappers over native FTP calls. The Object returned by connect is the handle passed to every
 * other call.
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
        public abstract void onPull(String dir, String fileName, int flag, int currentRow, int totalRows);
    }

    /**
     * Receives the progress of a move-dir operation.
     */
    public static abstract class OnMoveListener {
        public abstract void onMove(String fileName, boolean success, int currentRow, int totalRows);
    }

    public static native Object connect(String dname, int port, int sotimeout, int cotimeout, int dftimeout, boolean noop);

    public static native int login(Object handle, String user, String password);

    public static native void quit(Object handle);

    public static native int cwd(Object handle, String dirname, boolean absolute);

    public static native int cdc(Object handle);

    public static native int disconnect(Object handle);

    public static native int prot(Object handle);

    /**
     * Uses client mode, the enabled cipher suites and protocols, no endpoint identification
     * algorithm and "compat".
     */
    public static int authtls(Object handle) {
        return authtls(handle, true, true, true, null, "compat");
    }

    public static native int authtls(Object handle, boolean useClientMode, boolean enabledCipherSuites, boolean enabledProtocols, String endpointIdentificationAlgorithm, String CAalgorithm);

    public static native int ccc(Object handle);

    public static native int stor(Object handle, String sourceFileName, String targetFileName);

    public static native int retr(Object handle, String sourceFileName, String targetFileName);

    public static native String[] nlst(Object handle);

    public static native void feat(Object handle);

    private static native int pulldir(Object handle, String sourceDirName, String targetDirName, OnPullListener listener);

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

    private static native int movedir(Object handle, String sourceDirName, String targetDirName, OnMoveListener listener);

    /**
     * Here it is the source that is forced to end with "/"; the target is passed unchanged.
     */
    public static int move_dir(Object handle, String sourceDirName, String targetDirName, OnMoveListener listener) {
        return movedir(handle, sourceDirName.endsWith("/") ? sourceDirName : sourceDirName+"/", targetDirName, listener);
    }

    public static int move_dir(Object handle, File sourceDirName, String targetDirName, OnMoveListener listener) {
        return move_dir(handle, sourceDirName.getAbsolutePath(), targetDirName, listener);
    }

    public static native int mv(Object handle, String file1, String file2);
}
