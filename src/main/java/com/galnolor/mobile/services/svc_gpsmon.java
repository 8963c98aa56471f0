package com.galnolor.mobile.services;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.ILocationCache;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.WakeLockHelper;
import com.galnolor.mobile.datatypes.lifecycle_t;

import java.util.Properties;

/**
 * Location monitor that MyLocation binds to. While tracking is on, it reads the GPS for up to
 * gpsmon->read_timeout seconds every gpsmon->wakeup minutes (0: without a break) and keeps the
 * last fix no coarser than gpsmon->max_accuracy metres. All reads run on the service's thread.
 */
public class svc_gpsmon extends Service {
	private static final String SUB_TAG = svc_gpsmon.class.getSimpleName()+": ";
	private static final String MAX_ACCURACY = "gpsmon->max_accuracy";
	private static final String READ_TIMEOUT = "gpsmon->read_timeout";
	private static final String WAKEUP = "gpsmon->wakeup";
	private static final String LIFETIME = "location_lifetime";
	private static final String ENABLED = "enabled";
	private static final String[] PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	private LocationManager locationManager = null;
	private AlarmManager alarmManager = null;
	private WakeLockHelper wakeLockManager = null;
	private PowerManager.WakeLock wakeLock = null;
	private SharedPreferences privatePrefs = null;
	private Handler serviceHandler = null;
	private volatile Location last = null;
	private int maxAccuracy, readTimeout, wakeup, lifetime;
	private final HandlerThread serviceThread = new HandlerThread(svc_gpsmon.class.getCanonicalName(), 5);
	private final Runnable reader = this::read, pauser = this::pause;
	/**
	 * Created only on API 24 and above, like svc_network's callback; older versions wait on the
	 * handler instead.
	 */
	private final Object alarm = Build.VERSION.SDK_INT >= 24 ? (AlarmManager.OnAlarmListener)this::read : null;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location loc) {
			// A fix without accuracy or coarser than max_accuracy is dropped.
			if( loc.hasAccuracy() && loc.getAccuracy() <= maxAccuracy ){
				last = loc;
				Global.sendBroadcast(svc_gpsmon.this, Global.ACTION_GPS_POSITION);
				if( wakeup > 0 ) pause();
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

		// Updates stay requested while the provider is off, so the status is all that changes.
		@Override
		public void onProviderEnabled(String provider) { Global.sendBroadcast(svc_gpsmon.this, Global.ACTION_GPS_STATUS); }

		@Override
		public void onProviderDisabled(String provider) { Global.sendBroadcast(svc_gpsmon.this, Global.ACTION_GPS_STATUS); }
	};

	private final ILocationCache.Stub binder = new ILocationCache.Stub() {
		@Override
		public void turnOn() { track(true); }

		@Override
		public void turnOff() { track(false); }

		@Override
		public Location get() { return position(); }

		@Override
		public boolean isEnabled() { return enabled(); }

		@Override
		public boolean isLocked() { return !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); }

		@Override
		public boolean notPermitted() { return !permitted(); }
	};

	private boolean enabled(){
		return privatePrefs.getBoolean(ENABLED, false);
	}

	private boolean permitted(){
		return Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The state is kept in the preferences, so a restarted service goes on tracking.
	 */
	private void track(boolean on){
		privatePrefs.edit().putBoolean(ENABLED, on).apply();
		serviceHandler.post(reader);
	}

	/**
	 * A copy of the last fix; one older than location_lifetime minutes carries the obsolete extra.
	 */
	private Location position(){
		final Location fix = last;
		final Location loc = fix == null ? null : new Location(fix);
		if( loc != null && SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos() > lifetime*60L*1000000000L ){
			final Bundle extras = loc.getExtras() == null ? new Bundle() : loc.getExtras();
			extras.putBoolean(Global.POSITION_OBSOLETE, true);
			loc.setExtras(extras);
		}
		return loc;
	}

	private void stop(){
		serviceHandler.removeCallbacks(reader);
		serviceHandler.removeCallbacks(pauser);
		if( Build.VERSION.SDK_INT >= 24 ) alarmManager.cancel((AlarmManager.OnAlarmListener)alarm);
		locationManager.removeUpdates(listener);
		wakeLockManager.cleanupWakeLock(wakeLock);
	}

	/**
	 * Starts a read while tracking is on.
	 */
	private void read(){
		stop();
		if( enabled() ){
			if( permitted() ){
				try{
					if( last == null ){
						final Location known = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						if( known != null && known.hasAccuracy() && known.getAccuracy() <= maxAccuracy ) last = known;
					}
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, serviceThread.getLooper());
				}catch(Exception e){
					Log.e("GALNOLOR", SUB_TAG+e);
				}
				if( wakeup > 0 ){
					wakeLock.acquire(readTimeout*1000L);
					serviceHandler.postDelayed(pauser, readTimeout*1000L);
				}
			}
		}
		Global.sendBroadcast(this, Global.ACTION_GPS_STATUS);
	}

	/**
	 * Ends a read and sets the next one gpsmon->wakeup minutes later.
	 */
	private void pause(){
		stop();
		if( enabled() ){
			if( Build.VERSION.SDK_INT >= 24 )
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+wakeup*60000L, SUB_TAG, (AlarmManager.OnAlarmListener)alarm, serviceHandler);
			else serviceHandler.postDelayed(reader, wakeup*60000L);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		final Properties p = Props.getInstance(this);
		maxAccuracy = Props.get(p, MAX_ACCURACY, 50);
		readTimeout = Props.get(p, READ_TIMEOUT, 5);
		wakeup = Props.get(p, WAKEUP, 0);
		lifetime = Props.get(p, LIFETIME, 10);
		privatePrefs = getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		wakeLockManager = WakeLockHelper.getInstance(this);
		wakeLock = wakeLockManager.getWakeLock(svc_gpsmon.class.getCanonicalName());
		serviceThread.start();
		serviceHandler = new Handler(serviceThread.getLooper());
		lifecycle_t.getInstance(this, p).serviceStart(null, getClass().getName());
		Log.i("GALNOLOR", SUB_TAG+"Successfully created.");
	}

	@Override
	public void onDestroy(){
		// Pending reads are dropped; the stop runs after any read already queued.
		serviceHandler.post(this::stop);
		serviceThread.quitSafely();
		lifecycle_t.getInstance(this, Props.getInstance(this)).serviceStop(position(), getClass().getName());
		Log.i("GALNOLOR", SUB_TAG+"Successfully destroyed.");
		super.onDestroy();
	}

	/**
	 * Each start begins a fresh read, so a wake-up of the device brings a new fix at once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		serviceHandler.post(reader);
		return START_STICKY;
	}

	public static void startPermissionActivity(Context context) {
		Intent request = new Intent(context, PermissionsTask.class);
		// NEW_TASK is required because the caller may not be an activity.
		request.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(request);
	}

	public static void startLocationSettingsActivity(Context context) {
		Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(i);
	}

	/**
	 * Asks for the location permissions from API 23; once they are granted (or on older versions)
	 * it starts the service, which then reads at once.
	 */
	public static class PermissionsTask extends Activity {
		private static final int MY_PERMISSIONS_REQUEST = 3125;
		public void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
			if( Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ){
				requestPermissions(PERMISSIONS, MY_PERMISSIONS_REQUEST);
			}else{
				startService( new Intent(this, svc_gpsmon.class) );
				finish();
			}
		}

		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			if( requestCode == MY_PERMISSIONS_REQUEST ){
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					startService( new Intent(this, svc_gpsmon.class) );
				finish();
			}
		}
	}
}
