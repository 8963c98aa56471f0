/*
 * Runs a bound service that other apps bind to, supplying packageName and applicationName as
 * intent extras, and records each bind, rebind, unbind and message as an "applog" packet. Clients
 * send messages through the returned Messenger; IncomingHandler passes each message's Bundle to
 * generateData, which writes a "msg" packet while holding a wake lock. A counter of accepted binds
 * keeps the service in the foreground from the first bind until it drops back to zero. onCreate
 * must run first, because it sets up the location source, the wake lock and the notification
 * builder that the bind and message paths use.
 */
package com.galnolor.mobile;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.util.Log;

import com.galnolor.mobile.datatypes.lifecycle_t;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public class AppLogService extends Service
{
	private static final String SUB_TAG = "AppLogService: ";
	private final static String PACKET_NAME = "applog";
	/**
	 * The handler has no explicit looper, so it uses the looper of the thread that constructs the
	 * service.
	 */
	private final Messenger appLog = new Messenger(new IncomingHandler(this));
	private static final int NOTIFICATION_FOREGROUND = 1011;
	/**
	 * Counts only binds and rebinds that carried a packageName.
	 */
	private final AtomicInteger bindCounter = new AtomicInteger(0);
	private MyLocation myLoc = null;
	private WakeLockHelper wakeLockManager = null;
	private PowerManager.WakeLock wakeLock = null;
	private Notification.Builder fgnb = null;

	private static class IncomingHandler extends Handler
	{
		/**
		 * A weak reference keeps the handler and its queued messages from holding the service
		 * reachable; messages that arrive after it is collected are dropped.
		 */
		private final WeakReference<AppLogService> svc;

		IncomingHandler(final AppLogService service){ this.svc = new WeakReference<AppLogService>(service); }

		@Override
		public void handleMessage(Message msg){
			final AppLogService service = svc.get();
			if(service != null) service.generateData(msg.getData());
		}
	}

	/**
	 * Every packet is stamped with the same Date, which is used both for the fix_dt field and for
	 * compile. The current location is read once and shared by the satellite date, latitude and
	 * longitude fields. Packets go to the "applog" packet under "/profile/acts".
	 */
	private void writeXmlPacket(final Properties props, final String status, final String packageName, final String applicationName, final String facility, final String state, final String cookie, final String extra){
		final Date when = new Date();
		final Location my = myLoc.get();
		final PacketParams params = new PacketParams();
		params.put("fix_dt", Global.fmtDateTime(when), false);
		params.put("satellite_dt", Global.fmtSatelliteDate(my), false);
		params.put("latitude", Global.fmtLatitude(my), false);
		params.put("longitude", Global.fmtLongitude(my), false);
		params.put("status", status, true);
		params.put("package", packageName, true);
		params.put("name", applicationName, true);
		params.put("facility", facility, true);
		params.put("state", state, true);
		params.put("cookie", cookie, true);
		params.put("extra", extra, true);
		PacketManager.getInstance(this, props, PACKET_NAME, "/profile/acts").compile(when, params);
	}

	/**
	 * Lifecycle packets carry no facility, state, cookie or extra, so those are passed as null.
	 */
	private void writeXmlPacket(final Properties props, final String status, final String packageName, final String applicationName){
		this.writeXmlPacket(props, status, packageName, applicationName, null, null, null, null);
	}

	private void writeXmlPacket(final String status, final String packageName, final String applicationName){
		this.writeXmlPacket(Props.getInstance(this), status, packageName, applicationName);
	}

	/**
	 * Status is always "msg"; the remaining fields come straight from the client's Bundle and may
	 * be null.
	 */
	private void writeXmlPacket(final Bundle data, final String packageName, final String facility){
		this.writeXmlPacket(Props.getInstance(this), "msg", packageName, data.getString("applicationName"), facility, 
				data.getString("state"), data.getString("cookie"), data.getString("extra"));
	}

	/**
	 * Synchronized so that messages are written one at a time. The wake lock keeps the device
	 * awake while the packet is written, and finally releases it even when the write throws. A
	 * message lacking packageName or facility writes no packet and is reported as an exception
	 * instead.
	 */
	private synchronized void generateData(final Bundle data){
		wakeLock.acquire();
		try{
			final String packageName = data.getString("packageName");
			final String facility = data.getString("facility");
			if( packageName != null && facility != null ){
				writeXmlPacket(data, packageName, facility);
				Log.d("GALNOLOR", SUB_TAG + String.format("msg %1$s (facility: %2$s)", packageName, facility) );
			}else{
				lifecycle_t.getInstance(this, Props.getInstance(this))
					.exception( new RuntimeException("invalid [packageName] or [facility] attribute(-s)") );
				Log.w("GALNOLOR", SUB_TAG + "(generateData) invalid [packageName] or [facility] attribute(-s)");
			}
		}finally{
			wakeLock.release();
		}
	}

	@Override
	public IBinder onBind(Intent intent){
		final String packageName = intent.getStringExtra("packageName");
		if( packageName != null ){
			// Only the 0 to 1 transition enters the foreground, so later binds reuse the existing
			// notification.
			if( bindCounter.incrementAndGet() == 1 ) startForeground(NOTIFICATION_FOREGROUND, fgnb.build());
			writeXmlPacket("bind", packageName, intent.getStringExtra("applicationName"));
			Log.d("GALNOLOR", SUB_TAG + String.format("binding %1$s", packageName));
		}else{
			lifecycle_t.getInstance(this, Props.getInstance(this))
				.exception( new RuntimeException("invalid [packageName] attribute") );
			Log.w("GALNOLOR", SUB_TAG + "(bind) invalid [packageName] attribute");
		}
		// The binder is returned even when packageName is missing; that bind is not counted.
		return appLog.getBinder();
	}

	@Override
	public void onRebind(Intent intent){
		final String packageName = intent.getStringExtra("packageName");
		if( packageName != null ){
			if( bindCounter.incrementAndGet() == 1 ) startForeground(NOTIFICATION_FOREGROUND, fgnb.build());
			writeXmlPacket("rebind", packageName, intent.getStringExtra("applicationName"));
			Log.d("GALNOLOR", SUB_TAG + String.format("rebinding %1$s", packageName));
		}else{
			lifecycle_t.getInstance(this, Props.getInstance(this))
				.exception( new RuntimeException("invalid [packageName] attribute") );
			Log.w("GALNOLOR", SUB_TAG + "(rebind) invalid [packageName] attribute");
		}
		// Same counting as onBind, recorded with status "rebind".
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent){
		final String packageName = intent.getStringExtra("packageName");
		if( packageName != null ){
			// Checking for a positive count keeps it from going below zero; the 1 to 0 transition
			// leaves the foreground and removes the notification.
			if( bindCounter.get() > 0 && bindCounter.decrementAndGet() == 0 ) stopForeground(true);
			writeXmlPacket("unbind", packageName, intent.getStringExtra("applicationName"));
			Log.d("GALNOLOR", SUB_TAG + String.format("unbinding %1$s", packageName));
		}else{
			lifecycle_t.getInstance(this, Props.getInstance(this))
				.exception( new RuntimeException("invalid [packageName] attribute") );
			Log.w("GALNOLOR", SUB_TAG + "(unbind) invalid [packageName] attribute");
		}
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate(){
		super.onCreate();
		// The application object must be Main, or this cast throws.
		myLoc = ((Main)getApplication()).myLoc();
		wakeLock = (wakeLockManager = WakeLockHelper.getInstance(this)).getWakeLock(getClass().getName());
		// API 26 and above require a channel id, here "com.galnolor.mobile.FOREGROUND".
		fgnb = (android.os.Build.VERSION.SDK_INT < 26 ? new Notification.Builder(this) : new Notification.Builder(this, "com.galnolor.mobile.FOREGROUND") );
		fgnb.setSmallIcon(android.R.drawable.ic_menu_info_details);
		// The large icon is set only below API 28, and color and public visibility only from API
		// 21.
		if (android.os.Build.VERSION.SDK_INT < 28) fgnb.setLargeIcon(BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_info_details));
		if (android.os.Build.VERSION.SDK_INT >= 21){
			fgnb.setColor(getResources().getColor(R.color.notificationbgcolor));
			fgnb.setVisibility(Notification.VISIBILITY_PUBLIC);
		}
		if (android.os.Build.VERSION.SDK_INT >= 20)
			fgnb.setGroup("com.galnolor.mobile.FOREGROUND");
		if (android.os.Build.VERSION.SDK_INT >= 17)
			fgnb.setShowWhen(false);
		fgnb.setContentTitle(String.format("%1$s %2$s", getString(R.string.app_name), getString(R.string.AppLogService)));
		fgnb.setContentText(getString(R.string.applog_msg));
		fgnb.setOngoing(true);
		fgnb.setPriority(Notification.PRIORITY_LOW);
		// Records the service start with the current location and this class name.
		lifecycle_t.getInstance(this, Props.getInstance(this))
			.serviceStart(myLoc.get(), getClass().getName());
		Log.i("GALNOLOR", SUB_TAG + "Successfully created.");
	}

	@Override
	public void onDestroy(){
		// The wake lock is cleaned up before the stop is recorded.
		wakeLockManager.cleanupWakeLock(wakeLock);
		lifecycle_t.getInstance(this, Props.getInstance(this))
			.serviceStop(myLoc.get(), getClass().getName());
		Log.i("GALNOLOR", SUB_TAG + "Successfully destroyed.");
		super.onDestroy();
	}

}
