package com.galnolor.mobile.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.Main;
import com.galnolor.mobile.MyLocation;
import com.galnolor.mobile.PacketManager;
import com.galnolor.mobile.PacketParams;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.datatypes.lifecycle_t;

import java.util.Date;

/**
 * Records a "power" packet with the time, last known location and battery level (percent) each
 * time external power is connected or disconnected. The receiver runs on the service's own
 * thread, not the main thread.
 */
public class svc_power extends Service {
	private static final String
		PACK_NAME = "power",
		SUB_TAG = "svc_power: ";

	private MyLocation myLoc = null;
	private final HandlerThread serviceThread = new HandlerThread(svc_power.class.getCanonicalName(), 5);
	private final IntentFilter filter = new IntentFilter();

	public svc_power(){
		super();
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			writeXmlPacket( Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()) ? "connected" : "disconnected" );
		}
	};

	private void writeXmlPacket(String state){
		final Date now = new Date();
		final Location location = myLoc.get();
		final int level = ((BatteryManager)getSystemService(Context.BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
		PacketParams data = new PacketParams();
		data.put("fix_dt", Global.fmtDateTime( now ), false);
		data.put("satellite_dt", Global.fmtSatelliteDate( location ), false);
		data.put("latitude", Global.fmtLatitude( location ), false);
		data.put("longitude", Global.fmtLongitude( location ), false);
		data.put("state", state, false);
		data.put("level", level);
		PacketManager.getInstance( this, Props.getInstance( this ), PACK_NAME, "/profile/acts" ).compile( now, data );
		Log.d("GALNOLOR", SUB_TAG + String.format("POWER %1$s, battery %2$d%%", state, level));
	}

	@Override
	public IBinder onBind(Intent i) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		myLoc = ((Main)getApplication()).myLoc();
		serviceThread.start();
		lifecycle_t.getInstance( this, Props.getInstance( this ) ).serviceStart(myLoc.get(), this.getClass().getName());
		// Power broadcasts are system-only, so no export flag is needed; they are handled on
		// serviceThread.
		registerReceiver( receiver, filter, null, new Handler(serviceThread.getLooper()) );
		Log.i("GALNOLOR", SUB_TAG + "Successfully created.");
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		serviceThread.quitSafely();
		lifecycle_t.getInstance( this, Props.getInstance( this ) ).serviceStop(myLoc.get(), this.getClass().getName());
		Log.i("GALNOLOR", SUB_TAG + "Successfully destroyed.");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
}
