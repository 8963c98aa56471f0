package com.galnolor.mobile.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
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
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/*
* - restart service on receive intent "com.galnolor.mobile.svc_upd.CHANGE_CONFIGURATION";
* - write last traffic stats in preferences, so they are not lost on restart;
* - receive mobile traffic, total traffic (wi-fi and mobile) and galnolor traffic;
*/

public class svc_traffic extends Service {
	private final static String SUB_TAG = "svc_traffic: ";
	private final static String PACKET_NAME = "traffic";
	private final static String WAKEUP = PACKET_NAME+"->wakeup";
	private final static String READ_TIMEOUT = PACKET_NAME+"->read_timeout";
	private final static String DATE_KEY = "date";
	private final static String DURATION_KEY = "duration";
	private final static String TRAFFIC_KEY[] = {
		"mobile_rx_bytes", "mobile_tx_bytes",
		"total_rx_bytes",  "total_tx_bytes",
		"galnolor_rx_bytes", "galnolor_tx_bytes"
	};
	private PendingIntent alarmIntent = null;
	private int alarmTimeout = 0;
	private int readTimeout = 0;
	private int myUid = 0;
	private AlarmHelper alarmManager = null;
	private WakeLockHelper wakeLockManager = null;
	private PowerManager.WakeLock wakeLock = null;
	private Looper serviceLooper = null;
	private ServiceHandler serviceHandler = null;
	private PacketManager traffic = null;
	private lifecycle_t lifecycle = null;
	private MyLocation myLoc = null;
	private SharedPreferences privatePrefs = null;
	
	private Date lastDate = null;	
	private long lastStats[] = null;
	
	private final HandlerThread serviceThread = new HandlerThread(svc_traffic.class.getCanonicalName(), 5);
	private final Timer timer = new Timer(true);
	private final IntentFilter healthEventFilter = new IntentFilter();

	private void postMessage(boolean fixpack){
		final Bundle bundle = new Bundle();
		final Message message = serviceHandler.obtainMessage();
		bundle.putBoolean("fixpack", fixpack);
		message.setData(bundle);
		serviceHandler.sendMessage(message);
	}

	@Override public void onCreate(){
		super.onCreate();
		Properties p = Props.getInstance(this);
		healthEventFilter.addAction("com.galnolor.mobile.svc_upd.CHANGE_CONFIGURATION");

		myUid = android.os.Process.myUid();
		privatePrefs = getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
		myLoc = ((Main)getApplication()).myLoc();
		alarmManager = AlarmHelper.getInstance(this);
		wakeLockManager = WakeLockHelper.getInstance(this);
		lifecycle = lifecycle_t.getInstance(this, p);
		traffic = PacketManager.getInstance(this, p, PACKET_NAME, "/profile/acts");
		// The setting is in minutes with a floor of 10, and the result is in seconds: the default
		// 60 gives 3600, and 5 becomes 600.
		alarmTimeout = Math.max(Props.get(p, WAKEUP, 60), 10) * 60;	
		// Snapshot period in seconds, default 15, floor 5.
		readTimeout = Math.max(Props.get(p, READ_TIMEOUT, 15), 5);
		wakeLock = wakeLockManager.getWakeLock(svc_traffic.class.getCanonicalName());
	
		serviceThread.start();
		serviceLooper = serviceThread.getLooper();
		serviceHandler = new ServiceHandler(serviceLooper, this);

		lifecycle.serviceStart(myLoc.get(), getClass().getName());
		// Runs before the timer starts, so the snapshot saved by the previous run is sent before
		// new snapshots overwrite it.
		writeSavedTrafficStats();	

		// Each tick saves the traffic since the last packet to preferences, so a kill loses at
		// most one period.
		timer.schedule(new TimerTask(){
			@Override public void run() { postMessage(false); }
		}, readTimeout * 1000L, readTimeout * 1000L);

		Global.registerReceiver(this, healthEvent, healthEventFilter);
		Log.i("GALNOLOR", SUB_TAG + "Successfully created.");
	}

	@Override public void onDestroy() {
		unregisterReceiver(healthEvent);
		// The timer is cancelled first so it posts no further messages while the looper shuts
		// down.
		timer.cancel();
		serviceLooper.quit();
		serviceThread.quit();
		wakeLockManager.cleanupWakeLock(wakeLock);
		serviceHandler = null;
		serviceLooper = null;
		wakeLock = null;
		wakeLockManager = null;
		lifecycle.serviceStop(myLoc.get(), getClass().getName());
		Log.i("GALNOLOR", SUB_TAG + "Successfully destroyed.");
		super.onDestroy();
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId){
		// Every start command produces a packet. On the first start there is no baseline, so
		// duration is 0 and only the baseline gets recorded.
		postMessage(true);
		return Service.START_STICKY;
	}

	@Override public IBinder onBind(Intent intent){
		return null;
	}

	private long[] get(){
		long stats[] = new long[TRAFFIC_KEY.length];
		stats[0] = TrafficStats.getMobileRxBytes();
		stats[1] = TrafficStats.getMobileTxBytes();
		stats[2] = TrafficStats.getTotalRxBytes();
		stats[3] = TrafficStats.getTotalTxBytes();
		stats[4] = TrafficStats.getUidRxBytes(myUid);
		stats[5] = TrafficStats.getUidTxBytes(myUid);
		for(int i = 0; i < TRAFFIC_KEY.length; i++){
			// Unsupported or negative counters count as 0, so they never produce negative deltas.
			if( stats[i] == TrafficStats.UNSUPPORTED || stats[i] < 0 ){ stats[i] = 0; }
		}
		return stats;
	}

	private long[] diff(long stats[]){
		long res[] = new long[TRAFFIC_KEY.length];
		for(int i = 0; i < TRAFFIC_KEY.length; i++){
			// With no baseline the raw totals are used. A counter that went backwards (reset) also
			// gives its raw value: last 5000 and now 1200 yields 1200.
			res[i] = lastStats == null || ( stats[i]-lastStats[i] ) < 0 ? stats[i] : stats[i]-lastStats[i];
		}
		return res;
	}

	private long duration(Date date){
		// Elapsed seconds since the last packet; 0 until a packet has been taken.
		return lastDate == null ? 0 : (date.getTime()-lastDate.getTime())/1000;
	}

	/**
	 * Thread: serviceHandler.handleMessage
	 */
	private synchronized void generateData(boolean fixpack){
		wakeLock.acquire(2 * 60 * 1000L /*2 minutes*/);
		try{
			final Date date = new Date();
			long stats[] = get();		
			long res[] = diff(stats);
			long duration = duration(date);
			if( fixpack ){
				writeXmlPacket(date, myLoc.get(), res, duration);
				// Only a packet advances the baseline. Timer snapshots therefore hold the running
				// total since the last packet, not per-tick increments.
				lastStats = stats;
				lastDate = date;
				// Cleared so the next onCreate does not send this period again.
				clearPrivatePrefs();
				// The alarm is re-armed only after a packet, alarmTimeout seconds ahead.
				registerAlarm();
			}else{
				writePrivatePrefs(date, res, duration);
			}
		} finally{
			if( wakeLock != null && wakeLock.isHeld() ){ wakeLock.release(); }
		}
	}

	private void registerAlarm(){
		registerAlarm(alarmTimeout);
	}

	private void registerAlarm(int timeout){
		if( timeout > 0 ){
			if( (alarmIntent = alarmManager.register(Alarm.class, timeout)) == null ){
				Log.w("GALNOLOR", SUB_TAG + "Unable to register alarm.");
			} else{
				Log.i("GALNOLOR", SUB_TAG + String.format("Alarm: %d sec.", timeout));
			}
		}
	}

	private void writeXmlPacket(final Date date, final Location loc, final long res[], final long duration){
		// Zero duration (no baseline, or a stored snapshot without one) writes nothing.
		if( duration > 0 ){
			trafficPacket(date, loc, res, duration);
		}
	}

	private void trafficPacket(final Date date, final Location loc, final long res[], final long duration){
		PacketParams pp = new PacketParams();
		pp.put("fix_dt", Global.fmtDateTime(date), false);
		pp.put("satellite_dt", Global.fmtSatelliteDate(loc), false);
		pp.put("latitude", Global.fmtLatitude(loc), false);
		pp.put("longitude", Global.fmtLongitude(loc), false);
		pp.put("duration", duration);		
		// Bounded by both lengths so a shorter array cannot throw.
		for(int i = 0, len = Math.min(res.length, TRAFFIC_KEY.length); i < len; i++){
			pp.put(TRAFFIC_KEY[i], res[i]);	
		}
		traffic.compile(date, pp);
	}

	private void writePrivatePrefs(final Date date, final long res[], final long duration){
		SharedPreferences.Editor editor = privatePrefs.edit();
		editor.putString(DATE_KEY, Global.fmtDateTime(date));
		editor.putLong(DURATION_KEY, duration);
		for(int i = 0, len = TRAFFIC_KEY.length; i < len; i++){
			editor.putLong(TRAFFIC_KEY[i], res[i]);
		}
		editor.commit();
	}

	private void clearPrivatePrefs(){
		SharedPreferences.Editor editor = privatePrefs.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Writes a packet from the stats saved in preferences by the previous run, then clears them.
	 */
	private void writeSavedTrafficStats(){
		long res[] = new long[TRAFFIC_KEY.length];
		Date date = Global.strtodatetime(privatePrefs.getString(DATE_KEY, null));
		if( date != null ){
			for(int i = 0, len = TRAFFIC_KEY.length; i < len; i++){
				res[i] = privatePrefs.getLong(TRAFFIC_KEY[i], 0);
			}
			// No location is kept across runs, so the stored packet is sent without one.
			writeXmlPacket(date, null, res, privatePrefs.getLong(DURATION_KEY, 0));
		}
		clearPrivatePrefs();
	}

	private final BroadcastReceiver healthEvent = new BroadcastReceiver(){
		@Override public void onReceive(final Context context, final Intent intent) {
			Log.d("GALNOLOR", SUB_TAG + intent.getAction());
			// Restarting reruns onCreate, which rereads the wakeup and read intervals from the
			// properties.
			context.stopService(new Intent(context, svc_traffic.class));
			context.startService(new Intent(context, svc_traffic.class));	
		}
	};

	private static class ServiceHandler extends Handler {
		private final WeakReference<svc_traffic> svc;

		ServiceHandler(Looper looper, svc_traffic svc){
			super(looper);
			this.svc = new WeakReference<svc_traffic>(svc);
		}

		@Override public void handleMessage(Message message){
			svc_traffic thiz = svc.get();
			if( thiz != null ){
				final Bundle bundle = message.getData();
				thiz.generateData(bundle.getBoolean("fixpack"));
			}
		}
	}

	/**
	 * Fired by the alarm that registerAlarm arms after each packet.
	 */
	public static class Alarm extends BroadcastReceiver
	{
		@Override public void onReceive(final Context context, final Intent intent){
			LifecycleService.touch(context, PACKET_NAME);
		}

	}
}
