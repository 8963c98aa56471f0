package com.galnolor.mobile.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.Main;
import com.galnolor.mobile.MyLocation;
import com.galnolor.mobile.PacketManager;
import com.galnolor.mobile.PacketParams;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.WakeLockHelper;
import com.galnolor.mobile.datatypes.lifecycle_t;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.TimeZone;

/*
* - write timezone and datetime changes;
*/

public class svc_time extends Service {
	private final static String SUB_TAG="svc_time: ";
	private final static String PACKET_NAME="time";
	private WakeLockHelper wakeLockManager = null;
	private PowerManager.WakeLock wakeLock = null;
	private Looper serviceLooper = null;
	private ServiceHandler serviceHandler = null;
	private MyLocation myLoc = null;
	private PowerManager powerManager = null;

	private long tmLast = new Date().getTime();
	private String tzLast = TimeZone.getDefault().getID();

	private final HandlerThread serviceThread = new HandlerThread(svc_time.class.getCanonicalName(), 5);
	private final IntentFilter filter = new IntentFilter();

	public svc_time(){
		super();
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(Intent.ACTION_TIME_TICK);
	}

	private void postMessage(String status, long tm, String tz, boolean interactive){
		final Bundle bundle = new Bundle();
		final Message message = serviceHandler.obtainMessage();
		bundle.putString("status", status);
		bundle.putLong("tm", tm);
		bundle.putString("tz", tz);
		bundle.putBoolean("interactive", interactive);
		message.setData(bundle);
		serviceHandler.sendMessage(message);
	}

	private final BroadcastReceiver timeReceiver = new BroadcastReceiver(){
		@Override public void onReceive(final Context context, final Intent intent){
			final String action = intent.getAction();
			if( Global.compareID(action, Intent.ACTION_TIME_CHANGED) ){
				// Time and zone are read when the broadcast arrives, not when the handler thread
				// gets to the message.
				postMessage(PACKET_NAME, new Date().getTime(), TimeZone.getDefault().getID(), isInteractive());
			}
			else if( Global.compareID(action, Intent.ACTION_TIMEZONE_CHANGED) ){
				postMessage("timezone", new Date().getTime(), TimeZone.getDefault().getID(), isInteractive());
			}
			else if( Global.compareID(action, Intent.ACTION_TIME_TICK) ){
				// Tick messages carry no status and no zone, so generateData only updates tmLast.
				postMessage(null, new Date().getTime(), null, isInteractive());
			}
		}
	};

	@Override public void onCreate(){
		super.onCreate();
		myLoc = ((Main)getApplication()).myLoc();
		wakeLock = (wakeLockManager = WakeLockHelper.getInstance(this)).getWakeLock(svc_time.class.getCanonicalName());
		powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// getLooper blocks until the started thread has its looper. The handler must exist before
		// the receiver is registered, since postMessage uses it.
		serviceThread.start();
		serviceLooper = serviceThread.getLooper();
		serviceHandler = new ServiceHandler(serviceLooper, this);
			
		lifecycle_t.getInstance(this, Props.getInstance(this)).serviceStart(myLoc.get(), getClass().getName());
		Global.registerReceiver(this, timeReceiver, filter);
		Log.i("GALNOLOR", SUB_TAG + "Successfully created.");
	}

	@Override public void onDestroy(){
		// The receiver is unregistered first, so no broadcast posts to a looper that has already
		// quit.
		unregisterReceiver(timeReceiver);
		serviceLooper.quit();
		serviceThread.quit();
		wakeLockManager.cleanupWakeLock(wakeLock);
		lifecycle_t.getInstance(this, Props.getInstance(this)).serviceStop(myLoc.get(), getClass().getName());
		Log.i("GALNOLOR", SUB_TAG + "Successfully destroyed.");
		super.onDestroy();
	}

	/**
	 * A null status only updates the last known time (clock tick).
	 */
	private synchronized void generateData(final String status, final long tm, final String tz, final boolean interactive){
		// The timeout bounds how long the lock can stay held if this call stalls; the finally
		// block releases it earlier in the normal case.
		wakeLock.acquire(2 * 60 * 1000L /*2 minutes*/);
		try{
			// A minute tick only moves the time baseline, so the next reported change is measured
			// from the last tick rather than from service start.
			if( status == null ){
				tmLast = tm;
			}
			else if( tz != null ){
				// The packet must be written before tmLast and tzLast are overwritten, because
				// writeXmlPacket reads them as the old values.
				writeXmlPacket(status, tm, tz, interactive);
				tmLast = tm;
				tzLast = tz;
			}else{
				Log.e("GALNOLOR", SUB_TAG + "invalid input timezone!");
			}
		} finally{
			if( wakeLock != null && wakeLock.isHeld() ){ wakeLock.release(); }
		}
	}

	/**
	 * returns true if the device is in an interactive state
	 */
	private boolean isInteractive(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn();
	}

	private void writeXmlPacket(final String status, final long tm, final String tz, final boolean interactive){
		Date stamp = new Date();
		Location loc = myLoc.get();
		StringBuilder msg = new StringBuilder();
		msg.append( Global.fmtDateTime(tmLast) );
		msg.append(" ").append(tzLast);
		msg.append(" -> ");
		msg.append( Global.fmtDateTime(tm) );
		msg.append(" ").append(tz);
		// Local wall-clock shift in ms. If the zone moves from UTC+3 to UTC+5 with the clock
		// unchanged, this is 0 + 7,200,000, which gives 120 minutes.
		long diff = (tm - tmLast)+(TimeZone.getTimeZone(tz).getOffset(tm)-TimeZone.getTimeZone(tzLast).getOffset(tmLast));//timestamp offset: new time - old time	
		// Rounds toward positive infinity: 30,001 ms gives 1 minute, and -90,000 ms gives -1.
		timePacket(stamp, loc, status, msg.toString(), (int)Math.ceil(diff / 60000D), interactive);
	}

	private void timePacket(final Date stamp, final Location loc, final String status, final String msg, final int diff, final boolean interactive){
		PacketParams pp = new PacketParams();
		pp.put("fix_dt", Global.fmtDateTime(stamp), false);
		pp.put("satellite_dt", Global.fmtSatelliteDate(loc), false);
		pp.put("latitude", Global.fmtLatitude(loc), false);
		pp.put("longitude", Global.fmtLongitude(loc), false);
		pp.put("status", status, false);
		pp.put("msg", msg, true); 
		pp.put("diff", diff);
		pp.put("interactive", interactive); 
		PacketManager.getInstance(this, Props.getInstance(this), PACKET_NAME, "/profile/acts").compile(stamp, pp); 
	}

	/**
	 * The weak reference keeps queued messages from holding a destroyed service; such messages are
	 * dropped.
	 */
	private static class ServiceHandler extends Handler {
		private final WeakReference<svc_time> svc;

		ServiceHandler(Looper looper, svc_time svc){
			super(looper);
			this.svc = new WeakReference<svc_time>(svc);
		}

		@Override public void handleMessage(Message message){
			svc_time thiz = svc.get();
			if( thiz != null ){
				final Bundle bundle = message.getData();
				thiz.generateData(bundle.getString("status"), bundle.getLong("tm"), bundle.getString("tz"), bundle.getBoolean("interactive"));
			}
		}
	}

	@Override public IBinder onBind(Intent intent){
		return null;
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId){
		return Service.START_STICKY;
	}
}
