/*
 * Keeps a modules directory in sync with a directory of packed update files and reports what needs
 * action through OnUpdaterListener. unpack extracts each packed file into a module named by the
 * part of its name before the first '+'. It skips the extraction when the existing module's
 * checksum already matches the packed one. Extracted .conf files go to newConfig. APKs go to
 * newPackage, but only when their package is not installed or the installed APK's checksum
 * differs. install and check apply the same APK comparison to prefix-filtered APK files, reporting
 * them or only answering whether any differ.
 */
package com.galnolor.mobile;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;

public class Updater {
	public abstract static class OnUpdaterListener {
		public abstract void newPackage( String pathname );
		public abstract void newConfig( String pathname );
	}

	private static final FilenameFilter _apkFilter = new FilenameFilter() {
		public boolean accept(File f, String pathname){
			// Only files named galnolor-*.apk are considered by install and check.
			return pathname.startsWith("galnolor-") && pathname.endsWith(".apk");
		}
	};

	/**
	 * For example "name+2" gives "name"; a name without '+' is returned whole.
	 */
	private static String getModuleName( String s ){
		// module name is the part before the first '+'
		return s.split("\\+")[0];
	}

	private static String fmd5( File f ){
		return (f != null ? fmd5(f.getAbsolutePath()) : null);
	}

	/**
	 * A null or empty path gives null instead of calling Global.fmd5.
	 */
	private static String fmd5( String pathname ){
		return (pathname != null && pathname.length() != 0 ? Global.fmd5(pathname) : null);
	}

	private static String packmd5( File f ){
		return (f != null ? Global.packmd5(f.getAbsolutePath()) : null);
	}

	private static boolean unpack( File src, File dst ){
		return (src != null && dst != null ? Global.unpack(src.getAbsolutePath(), dst.getAbsolutePath()) != -1 : false);
	}

	private static boolean isConfigFile( File f ){
		return f.getAbsolutePath().endsWith(".conf");
	}

	private static boolean isAPK( File f ){
		return f.getAbsolutePath().endsWith(".apk");
	}

	/**
	 * Returns true when the archive's package is not installed or the installed APK's checksum
	 * differs. It returns false when they match, when the archive cannot be parsed, or when any
	 * exception is logged.
	 */
	private static boolean isNewAPK( PackageManager pm, String filename ){
		try{
			PackageInfo src = pm.getPackageArchiveInfo(filename, 0);
			if( src != null ){
				ApplicationInfo dst = null;
				try{
					dst = pm.getApplicationInfo(src.packageName, 0);
				}catch(PackageManager.NameNotFoundException ex){
					// not installed yet
				}

				return ( dst != null && Global.compareID(fmd5(filename), fmd5(dst.sourceDir)) ) ? false : true;

			}
		}catch(Exception ex){
			Log.e("GALNOLOR", ex.toString());
		}
		return false;
	}

	private static void installAPK( PackageManager pm, String filename, OnUpdaterListener listener ){
		try{
			PackageInfo src = pm.getPackageArchiveInfo(filename, 0);
			if( src != null ){
				ApplicationInfo dst = null;
				try{
					dst = pm.getApplicationInfo(src.packageName, 0);
				}catch(PackageManager.NameNotFoundException ex){
					// not installed yet
				}

				// The listener is notified under the same condition that makes isNewAPK return
				// true; a null listener makes this a no-op.
				if( (dst == null || Global.compareID(fmd5(filename), fmd5(dst.sourceDir)) == false) && listener != null ){
					listener.newPackage(filename);
				}
			}
		}catch(Exception ex){
			Log.e("GALNOLOR", ex.toString());
		}
	}

	public static void unpack( Context context, File modules, File in, OnUpdaterListener listener){
		final PackageManager pm = context.getPackageManager();
		final String[] paks = in.list();

		for(int i = 0; paks != null && i < paks.length; i++) {
			// The extension checks below look at this output name, so the module name itself must
			// keep its .conf or .apk suffix.
			File out = Global.getFile(modules, getModuleName(paks[i]));
			if( out != null ){
				File pak = Global.getFile(in, paks[i]);
				if( pak != null ){
					// On a match nothing is extracted; APKs are still checked against the
					// installed package, but config files are not reported again.
					if( Global.compareID(fmd5(out), packmd5(pak)) == true ){ // we may have the same file unpacked
						Log.i("GALNOLOR"
							, String.format("Updater: %1$s //EXIST", paks[i]));
						if( isAPK(out) ){
							installAPK(pm, out.getAbsolutePath(), listener); // we may have the installed app
						}
					}else{
						Log.i("GALNOLOR"
							, String.format("Updater: %1$s", paks[i]));

						// The old module is deleted first. If deletion fails, extraction is
						// skipped for this file. A module that does not exist goes straight to
						// extraction.
						if( out.exists() && out.delete() == false ){
							Log.e("GALNOLOR"
								, String.format("Unable to unlink '%1$s'.", out.getAbsoluteFile()));
						}else if( unpack(pak, out) == false ){
							Log.e("GALNOLOR"
								, String.format("Unable to unpack '%1$s' -> '%2$s'.", pak.getAbsoluteFile(), out.getAbsoluteFile()));
						}else if( isConfigFile(out) ){
							if( listener != null ) listener.newConfig( out.getAbsolutePath() );
						}else if( isAPK(out) ){
							installAPK(pm, out.getAbsolutePath(), listener);
						}
					}
				}
			}
		}
	}

	/**
	 * Lists only prefix-matched .apk files and passes each to installAPK, so the listener hears
	 * about every one that is uninstalled or differs from the installed copy.
	 */
	public static void install(Context context, File in, OnUpdaterListener listener){
		final PackageManager pm = context.getPackageManager();
		final String[] paks = in.list(_apkFilter);
		File apk;

		for(int i =0; paks != null && i < paks.length; i++) {
			apk = Global.getFile(in, paks[i]);
			if( isAPK(apk) ){
				installAPK(pm, apk.getAbsolutePath(), listener); // we may have the installed app
			}
		}
	}

	/**
	 * Stops at the first APK that is new or different; an unreadable directory (null list) gives
	 * false.
	 */
	public static boolean check(Context context, File dir){
		final PackageManager pm = context.getPackageManager();
		final String[] paks = dir.list(_apkFilter);
		File apk;

		for(int i =0; paks != null && i < paks.length; i++) {
			apk = Global.getFile(dir, paks[i]);
			if( isAPK(apk) && isNewAPK(pm, apk.getAbsolutePath()) == true ){
				return true;
			}
		}

		return false;
	}

	public static boolean check(Context context){
		return check(context, Global.getRootDir(context));
	}

}
