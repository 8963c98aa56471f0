package com.galnolor.mobile.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.LifecycleService;
import com.galnolor.mobile.Main;
import com.galnolor.mobile.MyLocation;
import com.galnolor.mobile.PacketManager;
import com.galnolor.mobile.PacketParams;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.WakeLockHelper;
import com.galnolor.mobile.datatypes.lifecycle_t;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

/** Network connectivity monitor */
public class svc_network extends Service {
	private static final String SUB_TAG = svc_network.class.getSimpleName()+": ";
	private static final int NOTIFICATION_ALERT = 1014;
	private static final String PACK_NAME = "network";
	private static final String ONCONNECTED = "network->onconnected";

	private WakeLockHelper wakeLockManager = null;
	private PowerManager.WakeLock wakeLock = null;
	private Looper serviceLooper = null;
	private ServiceHandler serviceHandler = null;
	private MyLocation myLoc = null;
	private NotificationManager notifyManager = null;
	private ConnectivityManager networkManager = null;
	private NetworkInfo.State prevState = null;
	private String prevExtra = null;
	private int startupCount = 0;
	private final HandlerThread serviceThread = new HandlerThread(svc_network.class.getCanonicalName(), 5);
	private final IntentFilter filter = new IntentFilter();
	private final BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			postMessage();
		}
	};

	/**
	 * Created only on API 21 and above, otherwise null; it is cast back at register and
	 * unregister, which use the same version check.
	 */
	private final Object networkCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
		new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				postMessage();
			}

			@Override
			public void onLost(Network network) {
				postMessage();
			}
		} : null;

	public svc_network(){
		// Below API 21 the connectivity broadcast stands in for the network callback.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ){
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		}
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// TIME_TICK arrives every minute, so the state and notification are rechecked each minute
		// even with no connectivity event.
		filter.addAction("android.intent.action.TIME_TICK");
		filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
	private static NetworkRequest networkRequest(){
		return new NetworkRequest.Builder()
			.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
			.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
			.build();
	}

	@SuppressWarnings("deprecation")
	private void showNotification(){
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if( Build.VERSION.SDK_INT >= 30 ){
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}

		// From Android O a notification needs a channel id; the same id also serves as the group
		// key below.
		Notification.Builder bld =
			Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? new Notification.Builder(this) :
			new Notification.Builder(this, "com.galnolor.mobile.WARNINGS");
		Notification.BigTextStyle style = new Notification.BigTextStyle();
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_WIRELESS_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		bld.setContentTitle(getString(R.string.network_title));
		style.setBigContentTitle(getString(R.string.network_title));
		style.bigText(getString(R.string.network_msg));
		bld.setSmallIcon(android.R.drawable.stat_sys_warning);
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
			bld.setColor(getResources().getColor(R.color.alertcolor));
			bld.setVisibility(Notification.VISIBILITY_PUBLIC);
		}
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ){
			bld.setGroup("com.galnolor.mobile.WARNINGS");
			bld.setGroupSummary(true);
		}
		bld.setAutoCancel(false);
		// Ongoing and not auto-cancelled, so it stays until a connection returns and
		// hideNotification cancels it.
		bld.setOngoing(true);
		// This is re-posted on every message while disconnected; same id plus alert-once means it
		// updates silently instead of alerting each minute.
		bld.setOnlyAlertOnce(true);
		bld.setContentText(getString(R.string.network_msg));
		bld.setStyle(style);
		bld.setPriority(Notification.PRIORITY_MAX);
		if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ){
			bld.setContentInfo(getString(R.string.app_name));
		}
		bld.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
		notifyManager.notify(NOTIFICATION_ALERT, bld.build());
	}

	private void hideNotification(){
		notifyManager.cancel(NOTIFICATION_ALERT);
	}

	/**
	 * Joins the non-empty type, subtype and extra info, e.g. type "MOBILE" and subtype "LTE" give
	 * "MOBILE, LTE". Returns null when there is no network info or all three are empty.
	 */
	private static String networkInfoExtra(@Nullable final NetworkInfo ni){
		final ArrayList<CharSequence> list = new ArrayList<>();
		if( ni != null ){
			final String type = ni.getTypeName();
			if( type != null && !type.isEmpty() ){
				list.add(type);
			}

			final String subtype = ni.getSubtypeName();
			if( subtype != null && !subtype.isEmpty() ){
				list.add(subtype);
			}

			final String extra = ni.getExtraInfo();
			if( extra != null && !extra.isEmpty() ){
				list.add(extra);
			}
		}
		return list.isEmpty() ? null : TextUtils.join(", ", list);
	}

	/**
	 * Two nulls count as equal; every other pair is decided by Global.compareID.
	 */
	private static boolean compareExtra(String prev, String current){
		return (prev == null && current == null) || Global.compareID(prev, current);
	}

	/**
	 * Anything but CONNECTED is reported as "disconnected", including CONNECTING and no active
	 * network (null).
	 */
	private String networkInfoState(NetworkInfo.State state){
		return (state == NetworkInfo.State.CONNECTED) ? "connected" : "disconnected";
	}

	/**
	 * Holds the service weakly so queued messages do not keep a destroyed service alive; messages
	 * arriving after it is collected are dropped.
	 */
	private static class ServiceHandler extends Handler {
        private final WeakReference<svc_network> svc;

        ServiceHandler(Looper looper, svc_network svc) {
            super(looper);
            this.svc = new WeakReference<>(svc);
        }

        @Override
        public void handleMessage(Message msg) {
			svc_network s = svc.get();
			if( s != null ){
				s.generateData(msg.getData());
			}
        }
    }

	private void postMessage(boolean forced){
		final Bundle b = new Bundle();
		final Message m = serviceHandler.obtainMessage();
		b.putBoolean("forced", forced);
		m.setData(b);
		serviceHandler.sendMessage(m);
	}

	private void postMessage(){
		postMessage(false);
	}

	/**
	 * Runs on the service thread. A packet is written only when forced or when the state or extra
	 * info differs from the last one recorded; the notification and broadcast are refreshed on
	 * every message.
	 */
	private synchronized void generateData(final Bundle bundle){
		// The timeout frees the lock even if the finally block is never reached.
		wakeLock.acquire(2 * DateUtils.MINUTE_IN_MILLIS);
		try{
			final boolean forced = bundle.getBoolean("forced", false);
			@Nullable final NetworkInfo ni = networkManager.getActiveNetworkInfo();
			@Nullable final NetworkInfo.State state = ni == null ? null : ni.getState();
			@Nullable final String extra = networkInfoExtra(ni);

			// prevState starts as null, the same value as "no active network"; without the forced
			// first run a device that starts offline would record no packet.
			if( forced || prevState != state || !compareExtra(prevExtra, extra) ){
				final java.util.Properties p = Props.getInstance(this);
				networkPacket(p, state, extra);

				// The configured services are touched only on a real transition into CONNECTED, so
				// a forced first run that finds the device already connected does not start them.
				if( prevState != state && !forced && prevState != NetworkInfo.State.CONNECTED && state == NetworkInfo.State.CONNECTED ){
					final String onconnected = Props.get(p, ONCONNECTED, null);
					if( !Global.isEmptyString(onconnected)){
						LifecycleService.touch(this, onconnected);
						Log.d("GALNOLOR", SUB_TAG+String.format("starting [%1$s] service(s)", onconnected));
					}
				}

				prevState = state;
				prevExtra = extra;
			}

			if( ni != null && ni.isConnected() ){
				hideNotification();
			}else{
				showNotification();
			}

			Global.sendBroadcast(this, "com.galnolor.mobile.svc_network.state_changed");
		}finally{
			// The timed acquire may have run out already, and releasing an unheld lock throws.
			if( wakeLock.isHeld() ){
				wakeLock.release();
			}
		}
	}

	private void networkPacket(final java.util.Properties p, NetworkInfo.State state, @Nullable String extra){
		networkPacket(p, new Date(), myLoc.get(), networkInfoState(state), extra);
	}

	private void networkPacket(final java.util.Properties p, @NonNull final Date date, @Nullable final Location loc, @NonNull String state, @Nullable String msg){
		final PacketParams attr = new PacketParams();
		attr.put("fix_dt", Global.fmtDateTime(date), false);
		attr.put("satellite_dt", Global.fmtSatelliteDate(loc), false);
		attr.put("latitude", Global.fmtLatitude(loc), false);
		attr.put("longitude", Global.fmtLongitude(loc), false);
		attr.put("state", state, false);
		attr.put("msg", msg, true);
		PacketManager.getInstance(this, p, PACK_NAME, "/profile/acts")
			.compile(date, attr);
		Log.d("GALNOLOR", SUB_TAG+(msg == null ? state : String.format("%1$s %2$s", state, msg)));
	}

	@Override
	public void onCreate(){
		super.onCreate();
		notifyManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		networkManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		myLoc = ((Main)getApplication()).myLoc();
		wakeLockManager = WakeLockHelper.getInstance(this);
		wakeLock = wakeLockManager.getWakeLock(svc_network.class.getCanonicalName());
		// getLooper waits until the thread has started its looper, so the handler below always
		// gets a live looper.
		serviceThread.start();
		serviceLooper = serviceThread.getLooper();
		serviceHandler = new ServiceHandler(serviceLooper, this);
		lifecycle_t lifecycle = lifecycle_t.getInstance(this, Props.getInstance(this));
		lifecycle.serviceStart(myLoc.get(), getClass().getName());
		// The handler must exist before the receiver and callback are registered, because both
		// post to it at once.
		Global.registerReceiver(this, receiver, filter);
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
			networkManager.registerNetworkCallback(networkRequest(), (ConnectivityManager.NetworkCallback)networkCallback);
		}
		Log.i("GALNOLOR", SUB_TAG+"Successfully created.");
	}

	@Override
	public void onDestroy(){
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
			// The callback and receiver are removed before the looper quits, so no new messages
			// target a stopped thread.
			networkManager.unregisterNetworkCallback((ConnectivityManager.NetworkCallback)networkCallback);
		}
		unregisterReceiver(receiver);
		notifyManager.cancel(NOTIFICATION_ALERT);
		serviceLooper.quit();
		serviceThread.quit();
		wakeLockManager.cleanupWakeLock(wakeLock);
		lifecycle_t lifecycle = lifecycle_t.getInstance(this, Props.getInstance(this));
		lifecycle.serviceStop(myLoc.get(), getClass().getName());
		Log.i("GALNOLOR", SUB_TAG+"Successfully destroyed.");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// Only the first start command of this instance is forced. START_STICKY restarts build a
		// new instance with startupCount 0, so each restart records a fresh packet.
		postMessage(startupCount == 0);
		startupCount++;
		return START_STICKY;
	}
}
