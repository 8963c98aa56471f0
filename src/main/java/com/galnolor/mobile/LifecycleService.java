/*
 * Runs as a sticky started service that records system lifecycle events through lifecycle_t and
 * starts other services from lists stored in properties. A receiver registered in onCreate handles
 * shutdown, reboot, unlock, screen on and off, and a custom day-changed action, each reported with
 * the last location fix from the Main application. A daily repeating alarm fires the nested Alarm
 * receiver, which rebroadcasts the day-changed action to that receiver. onCreate builds the alarm,
 * notification channels and receiver, and onDestroy tears them down. onStartCommand puts the
 * service in the foreground and then starts services from the intent or the onstartup property.
 * Static helpers start the service, pass it a service list, or stop the whole set of services at
 * shutdown.
 */
package com.galnolor.mobile;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.galnolor.mobile.datatypes.lifecycle_t;
import com.galnolor.mobile.services.svc_acts;
import com.galnolor.mobile.services.svc_airplane;
import com.galnolor.mobile.services.svc_bluetooth;
import com.galnolor.mobile.services.svc_device;
import com.galnolor.mobile.services.svc_docs;
import com.galnolor.mobile.services.svc_gpsmon;
import com.galnolor.mobile.services.svc_logs;
import com.galnolor.mobile.services.svc_network;
import com.galnolor.mobile.services.svc_package;
import com.galnolor.mobile.services.svc_power;
import com.galnolor.mobile.services.svc_push;
import com.galnolor.mobile.services.svc_sms;
import com.galnolor.mobile.services.svc_statfs;
import com.galnolor.mobile.services.svc_sync;
import com.galnolor.mobile.services.svc_time;
import com.galnolor.mobile.services.svc_traffic;
import com.galnolor.mobile.services.svc_upd;
import com.galnolor.mobile.services.svc_wifi;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public class LifecycleService extends Service {
	private static final String SUB_TAG = "LifecycleService: ";

	/**
	 * Property keys whose values are service lists handed to Global.startServices on day change,
	 * on startup when the intent carries no list, and on unlock.
	 */
	private static final String ONDAILYREFRESH = "ondailyrefresh";
	private static final String ONSTARTUP = "onstartup";
	private static final String ONWAKEUP = "onwakeup";

	/**
	 * Id of the ongoing notification passed to startForeground.
	 */
	private static final int NOTIFICATION_FOREGROUND = 1000;
	/**
	 * Makes startForeground and stopForeground act once per transition, so repeated onStartCommand
	 * calls do not rebuild the notification.
	 */
	private final AtomicBoolean startedForeground = new AtomicBoolean(false);
	/**
	 * Filled in the constructor and used when the receiver is registered in onCreate.
	 */
	private final IntentFilter filter = new IntentFilter();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Intents without an action are ignored.
			if (action != null) {
				final Properties props = Props.getInstance(context);
				// Assumes the application object is Main, and reads its location source for the
				// fix attached to every record.
				final Location last_fix = ((Main) LifecycleService.this.getApplication()).myLoc().get();
				switch (action) {
				// Shutdown and reboot share one path: record the shutdown, then stop the fixed
				// list of services, which ends with this service.
				case "android.intent.action.ACTION_SHUTDOWN":
				case "android.intent.action.REBOOT":
					lifecycle_t.getInstance(context, props).shutdown(last_fix, action);
					Log.d("GALNOLOR", String.format("OS shutdown by [%1$s] event", action));
					shutdown(context);
					break;
				case "android.intent.action.USER_PRESENT":
					// An absent onwakeup property yields an empty string, not null.
					final String services = Props.get(props, ONWAKEUP, "");
					Log.i("GALNOLOR", String.format("OS wakeup by [%1$s] event. Starting services: %2$s", action, services));
					lifecycle_t.getInstance(context, props).systemResume(last_fix, action);
					Global.startServices(context, services);
					break;
				// Screen off and on only record suspend or resume; no services are started or
				// stopped.
				case "android.intent.action.SCREEN_OFF":
					lifecycle_t.getInstance(context, props).systemSuspend(last_fix, action);
					Log.d("GALNOLOR", String.format("OS screen off by [%1$s] event", action));
					break;
				case "android.intent.action.SCREEN_ON":
					lifecycle_t.getInstance(context, props).systemResume(last_fix, action);
					Log.d("GALNOLOR", String.format("OS screen on by [%1$s] event", action));
					break;
				// Arrives from the Alarm receiver once a day and starts the ondailyrefresh list.
				case "com.galnolor.mobile.Lifecycle.CALENDAR_DAY_CHANGED":
					final String svcs = Props.get(props, ONDAILYREFRESH, "");
					Log.i("GALNOLOR", String.format("Calendar day changed by [%1$s] event. Starting services: %2$s", action, svcs));
					Global.startServices(context, svcs);
					break;
				}
			}
		}
	};
	/**
	 * Kept so onDestroy can unregister exactly the alarm registered in onCreate.
	 */
	private PendingIntent alarmIntent = null;
	private AlarmHelper alarmManager = null;

	public LifecycleService() {
		super();

		filter.addAction(Intent.ACTION_SHUTDOWN);
		filter.addAction(Intent.ACTION_REBOOT);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction("com.galnolor.mobile.Lifecycle.CALENDAR_DAY_CHANGED");
	}

	/**
	 * Builds three channels: low-importance exchange, default-importance warnings with sound
	 * turned off, and a no-importance foreground channel. The ids must match those used by
	 * notification builders, for example the foreground id used in _startForeground.
	 */
	private void _createNotificationChannels() {
		final List<NotificationChannel> channels = new ArrayList<NotificationChannel>();
		final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		final NotificationChannel exchange = new NotificationChannel("com.galnolor.mobile.EXCHANGE", getString(R.string.EXCHANGE_CHANNEL_NAME),
				NotificationManager.IMPORTANCE_LOW);
		final NotificationChannel warnings = new NotificationChannel("com.galnolor.mobile.WARNINGS", getString(R.string.WARNINGS_CHANNEL_NAME),
				NotificationManager.IMPORTANCE_DEFAULT);
		final NotificationChannel foreground = new NotificationChannel("com.galnolor.mobile.FOREGROUND", getString(R.string.FOREGROUND_CHANNEL_NAME),
				NotificationManager.IMPORTANCE_NONE);

		exchange.setDescription(getString(R.string.EXCHANGE_CHANNEL_DESCR));
		exchange.enableLights(false);
		exchange.enableVibration(false);
		exchange.setShowBadge(false);
		exchange.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		channels.add(exchange);

		warnings.setDescription(getString(R.string.WARNINGS_CHANNEL_DESCR));
		warnings.enableLights(false);
		warnings.enableVibration(false);
		warnings.setShowBadge(false);
		warnings.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		warnings.setSound(null, null);
		channels.add(warnings);

		foreground.setDescription(getString(R.string.FOREGROUND_CHANNEL_DESCR));
		foreground.enableLights(false);
		foreground.enableVibration(false);
		foreground.setShowBadge(false);
		foreground.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		channels.add(foreground);

		manager.createNotificationChannels(channels);
	}

	/**
	 * NotificationChannel exists only from API 26 (O), so older systems skip channel creation.
	 */
	private void createNotificationChannels() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			_createNotificationChannels();
	}

	private void _startForeground() {
		// The immutability flag is added from API 30 (R) on; older systems get FLAG_UPDATE_CURRENT
		// alone.
		final int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? PendingIntent.FLAG_IMMUTABLE : 0);
		final Notification.Builder builder;
		// The channel-id constructor of Notification.Builder is only available from API 26.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			builder = new Notification.Builder(this);
		} else {
			builder = new Notification.Builder(this, "com.galnolor.mobile.FOREGROUND");
		}

		// Tapping the notification opens this app's system details screen in a new task that is
		// kept out of recents.
		final Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.parse("package:" + getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		builder.setSmallIcon(android.R.drawable.ic_menu_info_details);
		// The large icon is set only below API 28 (P).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
			builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_info_details));
		builder.setColor(getResources().getColor(R.color.notificationbgcolor));
		builder.setShowWhen(false);

		builder.setContentTitle(String.format("%1$s %2$s", getString(R.string.app_name), getString(R.string.LifecycleService)));
		builder.setContentText(getString(R.string.lifecycle_msg));

		builder.setGroup("com.galnolor.mobile.FOREGROUND");
		builder.setOngoing(true);
		builder.setVisibility(Notification.VISIBILITY_PUBLIC);
		builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
		// After startForegroundService, the system expects startForeground within a short time,
		// which onStartCommand provides through startForeground().
		startForeground(NOTIFICATION_FOREGROUND, builder.build());
	}

	private void startForeground() {
		// Below API 26 the service runs as a plain started service and shows no notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (startedForeground.get() == false) {
				_startForeground();
				startedForeground.set(true);
			}
		}
	}

	private void _stopForeground() {
		// Passing true also removes the notification.
		stopForeground(true);
	}

	private void stopForeground() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (startedForeground.get() == true) {
				_stopForeground();
				startedForeground.set(false);
			}
		}
	}

	/**
	 * Declared receiver for the daily alarm; it only forwards the custom action, and the daily
	 * work is done by the service's registered receiver.
	 */
	public static class Alarm extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Global.sendBroadcast(context, "com.galnolor.mobile.Lifecycle.CALENDAR_DAY_CHANGED");
		}
	}

	/**
	 * Anchors the alarm at today's 00:00:00 with a one-day interval. Milliseconds are left
	 * unchanged, and the anchor may already be past; for example, created at 14:30, the anchor is
	 * 00:00 earlier that same day.
	 */
	private PendingIntent createDailyAlarm() {
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		return alarmManager.registerRepeating(Alarm.class, calendar, AlarmManager.INTERVAL_DAY);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The helper must exist before createDailyAlarm, which registers through it.
		alarmManager = AlarmHelper.getInstance(this);
		alarmIntent = createDailyAlarm();

		createNotificationChannels();

		Global.registerReceiver(this, receiver, filter);
		// Service start is recorded with a null location and this class name as the source.
		lifecycle_t.getInstance(this, Props.getInstance(this)).serviceStart(null, this.getClass().getName());

		Log.i("GALNOLOR", SUB_TAG + "Successfully created.");
	}

	@Override
	public void onDestroy() {
		// Removes the notification first, then reverses the receiver and alarm set up in onCreate.
		stopForeground();
		unregisterReceiver(receiver);

		alarmManager.unregister(alarmIntent);
		lifecycle_t.getInstance(this, Props.getInstance(this)).serviceStop(null, this.getClass().getName());

		Log.i("GALNOLOR", SUB_TAG + "Successfully destroyed.");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final Properties props = Props.getInstance(this);

		final String user_id = Props.get(props, "user_id", null);
		// A null intent arrives when the system restarts this sticky service, which leads to the
		// onstartup list.
		String services = intent == null ? null : intent.getStringExtra("services");
		final String startup = Props.get(props, ONSTARTUP, null);
		// fall back to the startup services when the intent carries none
		if (Global.isEmptyString(services) == true) {
			services = startup;
		}

		// Without a user_id the service goes foreground and then stops at once. Services are started
		// only when a user is set.
		if (Global.isEmptyString(user_id) == true) {
			// Even when stopping at once, startForeground is called first, since a service started
			// with startForegroundService is expected to call it.
			startForeground();
			stopSelf();
		} else if (Global.isEmptyString(services) == true) {
			// With a user but no list from either source, the service just stays in the
			// foreground.
			startForeground();
		} else {
			startForeground();
			Log.i("GALNOLOR", SUB_TAG + String.format("Starting services (%s)", services));
			Global.startServices(this, services);
		}
		// START_STICKY makes the system recreate the service after it is killed, with a null
		// intent.
		return START_STICKY;
	}

	// ------------------------------------ Static part.
	// ---------------------------------------------

	public static void start(Context context) {
		// From API 26 a background start must use startForegroundService; onStartCommand then
		// promotes the service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(new Intent(context, LifecycleService.class));
		} else {
			context.startService(new Intent(context, LifecycleService.class));
		}
	}

	/**
	 * Stops a fixed list of services and this service last; any service not listed here keeps
	 * running.
	 */
	private static void shutdown(Context context) {
		context.stopService(new Intent(context, AppLogService.class));
		context.stopService(new Intent(context, svc_acts.class));
		context.stopService(new Intent(context, svc_airplane.class));
		context.stopService(new Intent(context, svc_bluetooth.class));
		context.stopService(new Intent(context, svc_device.class));
		context.stopService(new Intent(context, svc_docs.class));
		context.stopService(new Intent(context, svc_gpsmon.class));
		context.stopService(new Intent(context, svc_logs.class));
		context.stopService(new Intent(context, svc_push.class));
		context.stopService(new Intent(context, svc_network.class));
		context.stopService(new Intent(context, svc_package.class));
		context.stopService(new Intent(context, svc_power.class));
		context.stopService(new Intent(context, svc_sms.class));
		context.stopService(new Intent(context, svc_statfs.class));
		context.stopService(new Intent(context, svc_sync.class));
		context.stopService(new Intent(context, svc_time.class));
		context.stopService(new Intent(context, svc_traffic.class));
		context.stopService(new Intent(context, svc_upd.class));
		context.stopService(new Intent(context, svc_wifi.class));
		context.stopService(new Intent(context, LifecycleService.class));
	}

	/**
	 * Calls onStartCommand again on a running service, or starts it, with the given list. An empty
	 * list falls back to the onstartup property.
	 */
	public static void touch(Context context, String services) {
		final Intent intent = new Intent(context, LifecycleService.class);
		intent.putExtra("services", services);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}
}
