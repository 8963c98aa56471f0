/*
 * Records disk-space statistics for the app's root directory as "statfs" packets. A start command
 * or a system low-storage or storage-OK broadcast posts a message to a private HandlerThread.
 * There, generateData holds a wake lock, reads StatFs figures, and writes available, free and
 * total bytes with time and location through PacketManager. It then re-arms a repeating alarm,
 * whose receiver passes the wake-up to LifecycleService under the same packet name. onCreate must
 * set up the thread, handler and wake lock before the receiver is registered, and onDestroy tears
 * them down.
 */
package com.galnolor.mobile.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;

import com.galnolor.mobile.AlarmHelper;
import com.galnolor.mobile.Global;
import com.galnolor.mobile.LifecycleService;
import com.galnolor.mobile.Main;
import com.galnolor.mobile.MyLocation;
import com.galnolor.mobile.PacketManager;
import com.galnolor.mobile.PacketParams;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.WakeLockHelper;
import com.galnolor.mobile.datatypes.lifecycle_t;

import java.lang.ref.WeakReference;
import java.util.Date;

public class svc_statfs extends Service {
    private static final String SUB_TAG = "svc_statfs: ";
    private static final String PACKET_NAME = "statfs";
    private static final String WAKEUP = "statfs->wakeup";

    private final IntentFilter storageInfoFilter = new IntentFilter();
    /**
     * The second constructor argument is the thread priority. The thread and its looper live for
     * the lifetime of this service instance.
     */
    private final HandlerThread serviceThread = new HandlerThread( svc_statfs.class.getCanonicalName(), 5 );
    /**
     * Storage-low and storage-OK broadcasts trigger an extra measurement on the worker thread,
     * outside the alarm schedule.
     */
    private final BroadcastReceiver storageInfo = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            postMessage();
        }
    };

    // threads:
    private Looper serviceLooper;
    private ServiceHandler serviceHandler;

    // managers:
    private PendingIntent alarmIntent = null;
    private AlarmHelper    alarmManager = null;
    private WakeLockHelper wakeLockManager = null;
    private PowerManager.WakeLock wakeLock = null;
    private MyLocation myLoc = null;


    public svc_statfs()
    {
        serviceLooper = null;
        serviceHandler = null;
        storageInfoFilter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
        storageInfoFilter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
    }

    /**
     * Static, and holding the service only weakly, so that queued messages do not keep a destroyed
     * service reachable. If the service has been collected, the message is dropped.
     */
    private static final class ServiceHandler extends Handler {
        private final WeakReference<svc_statfs> svc;

        ServiceHandler( Looper looper, svc_statfs svc )
        {
            super(looper);
            this.svc = new WeakReference<svc_statfs>(svc);
        }

        @Override
        public void handleMessage( Message msg )
        {
            final svc_statfs o = svc.get();
            // Every message, whatever its content, triggers one measurement. Messages queue, so
            // several triggers give several sequential runs.
            if( o != null ) o.generateData();
        }
    }

    private static long getAvailableBytes( StatFs stats )
    {
        // Below API 18 only block counts exist. The cast to long before multiplying avoids int
        // overflow: 1,000,000 blocks of 4096 bytes is 4,096,000,000, above Integer.MAX_VALUE.
        return Build.VERSION.SDK_INT >= 18 ? stats.getAvailableBytes() : (long) stats.getAvailableBlocks() * stats.getBlockSize();
    }

    private static long getFreeBytes( StatFs stats )
    {
        return Build.VERSION.SDK_INT >= 18 ? stats.getFreeBytes() : (long) stats.getFreeBlocks() * stats.getBlockSize();
    }

    private static long getTotalBytes( StatFs stats )
    {
        return Build.VERSION.SDK_INT >= 18 ? stats.getTotalBytes() : (long) stats.getBlockCount() * stats.getBlockSize();
    }

    /**
     * Synchronized and run only on the handler thread. The wake lock is taken with a 120,000 ms
     * (two-minute) timeout so the device stays awake for the measurement, and the finally block
     * releases it only if it is still held.
     */
    private synchronized void generateData()
    {
        wakeLock.acquire( 120000 );
        try {
            String target = Global.getRootDir(this).getAbsolutePath();
            StatFs stats = new StatFs(target);
            writeXmlPacket(target, getAvailableBytes(stats), getFreeBytes(stats), getTotalBytes(stats));
            // Re-arming happens only after the packet is written. If StatFs or writeXmlPacket
            // throws, this call is skipped.
            registerAlarm();
        }finally{
            if( wakeLock.isHeld() )
                wakeLock.release();
        }
    }

    private void postMessage()
    {
        // Requires serviceHandler, which is set in onCreate before the storage receiver is
        // registered.
        serviceHandler.sendMessage( serviceHandler.obtainMessage() );
    }

    private void writeXmlPacket( String target, long available, long free, long total )
    {
        final Date now = new Date();
        final Location location = myLoc.get();
        final PacketParams p = new PacketParams();

        p.put("fix_dt", Global.fmtDateTime(now), false);
        p.put("satellite_dt", Global.fmtSatelliteDate(location), false);
        p.put("latitude", Global.fmtLatitude(location), false);
        p.put("longitude", Global.fmtLongitude(location), false);
        p.put("path", target, true);
        p.put("available_bytes", available);
        p.put("free_bytes", free);
        p.put("total_bytes", total);

        // The PacketManager is looked up per call with the "statfs" name and the "/profile/acts"
        // directory. compile receives the same timestamp used for fix_dt.
        PacketManager.getInstance(this, Props.getInstance(this), PACKET_NAME, "/profile/acts").compile(now, p);
    }

    private void registerAlarm()
    {
        // The property is in minutes, with a floor of 10, then converted to seconds: the default
        // 60 gives 3600 s, and a configured 5 is raised to 10, giving 600 s.
        registerAlarm( Math.max( Props.get( Props.getInstance(this), WAKEUP, 60 ) , 10 ) * 60 );
    }

    private void registerAlarm( int wakeup )
    {
        if( wakeup > 0 ) {
            alarmIntent = alarmManager.register(Alarm.class, wakeup);
            if( alarmIntent == null ){
                Log.w("GALNOLOR", SUB_TAG + "Unable to register alarm.");
            }else{
                Log.i("GALNOLOR", SUB_TAG + String.format("Alarm: %d sec.", wakeup));
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        myLoc = ((Main)getApplication()).myLoc();
        alarmManager = AlarmHelper.getInstance(this);
        wakeLockManager = WakeLockHelper.getInstance(this);
        wakeLock = wakeLockManager.getWakeLock(svc_statfs.class.getCanonicalName());

        // creates thread:
        this.serviceThread.start();
        // getLooper blocks until the just-started thread has prepared its looper, so the handler
        // below is never built on a null looper.
        this.serviceLooper = this.serviceThread.getLooper();
        this.serviceHandler = new ServiceHandler(this.serviceLooper, this);

        // create lifecycle packet:
        lifecycle_t.getInstance(this, Props.getInstance(this) )
                .serviceStart( myLoc.get(), getClass().getName() );

        // registers broadcast receiver
        Global.registerReceiver(this, storageInfo, storageInfoFilter);

        Log.i("GALNOLOR", SUB_TAG + "Successfully created.");
    }

    @Override
    public void onDestroy()
    {
        // Unregistering first stops new broadcasts from posting to a looper that is about to quit.
        unregisterReceiver(storageInfo);
        // Quitting discards any messages still queued, so a pending measurement is not run.
        serviceLooper.quit();
        serviceThread.quit();
        wakeLockManager.cleanupWakeLock(wakeLock);
        // create lifecycle packet:
        lifecycle_t.getInstance(this, Props.getInstance(this) )
                .serviceStop( myLoc.get(), getClass().getName() );
        Log.i("GALNOLOR", SUB_TAG + "Successfully destroyed.");
        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        postMessage();
        // START_STICKY lets the system recreate the service after it is killed. The intent may
        // then be null, which is harmless because it is ignored.
        return START_STICKY;
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        return null;
    }

    public static class Alarm extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // The alarm does no measuring itself; it only hands the wake-up to LifecycleService
            // with this service's packet name.
            LifecycleService.touch(context, PACKET_NAME);
        }
    }

}
