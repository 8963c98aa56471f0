/*
 * Creates reference-counted partial wake locks from the system PowerManager and releases them
 * completely.
 */
package com.galnolor.mobile;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockHelper {
    private final PowerManager powerManager;

 	public PowerManager.WakeLock getWakeLock(String name) {
        // A partial wake lock keeps the CPU running while the screen may turn off.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, name);
        if (wakeLock != null) {
            // With reference counting, each acquire needs its own release; cleanupWakeLock
            // therefore loops until isHeld is false.
            wakeLock.setReferenceCounted(true);
        }
        return wakeLock;
    }

    public void cleanupWakeLock(PowerManager.WakeLock wakeLock) {
        if( wakeLock != null ){
            while( wakeLock.isHeld() ){ // release every outstanding reference
                wakeLock.release();
            }
        }
    }

    private WakeLockHelper(Context context){
        powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Each call builds a new helper; no instance is cached or shared.
     */
    public static WakeLockHelper getInstance(Context context){
        return new WakeLockHelper(context);
    }
}
