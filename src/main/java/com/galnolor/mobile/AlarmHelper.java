/*
 * Schedules one-shot or repeating wake-up broadcasts to a receiver class in this app through the
 * system AlarmManager. Each public method builds an explicit intent for the receiver, wraps it in
 * a broadcast PendingIntent with request code 0, and hands it to AlarmManager with RTC_WAKEUP. The
 * PendingIntent is returned so the caller can later pass it to unregister. Registering the same
 * receiver class again yields a matching PendingIntent, so AlarmManager replaces the earlier alarm
 * rather than adding a second one.
 */
package com.galnolor.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class AlarmHelper
{
	/**
	 * FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and refreshes its extras;
	 * FLAG_IMMUTABLE is added only on API 30 and above.
	 */
	private final static int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | (android.os.Build.VERSION.SDK_INT >= 30 ? PendingIntent.FLAG_IMMUTABLE : 0);
	private final AlarmManager alarmManager;
	private final Context context;

	private AlarmHelper(final Context context){
		this.context = context;
		// Null here makes every register method return null and unregister do nothing.
		this.alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	}

	private Intent createIntent(Class cls){
		final Intent intent = new Intent(context, cls);
		// Limits delivery to this app's own package.
		intent.setPackage(context.getPackageName());
		return intent;
	}

	/**
	 * Interval is in seconds: 60 schedules the alarm at now + 60000 ms. Returns null without
	 * scheduling when interval is zero or negative.
	 */
	private PendingIntent registerAllowedWhileIdle(final Intent intent, final long interval){
		PendingIntent pi = null;
		if(interval > 0 && this.alarmManager != null){
			if( (pi = PendingIntent.getBroadcast(context, 0, intent, pendingFlags) ) != null ){
				// On API 23+ the alarm may fire during Doze; older platforms use plain set.
				if (android.os.Build.VERSION.SDK_INT >= 23) alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+interval*1000, pi);
				else alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+interval*1000, pi);
			}
		}
		return pi;
	}

	private PendingIntent register(final Intent intent, final long interval){
		PendingIntent pi = null;
		if(interval > 0 && this.alarmManager != null){
			if( (pi = PendingIntent.getBroadcast(context, 0, intent, pendingFlags) ) != null )
				alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+interval*1000, pi);
		}
		return pi;
	}

	/**
	 * Unlike the one-shot variants, interval goes to setRepeating unscaled, so it is in
	 * milliseconds; when must be non-null, and interval is not checked.
	 */
	private PendingIntent registerRepeating(final Intent intent, final Calendar when, final long interval){
		PendingIntent pi = null;
		if( this.alarmManager != null ) {
			if( (pi = PendingIntent.getBroadcast(context, 0, intent, pendingFlags)) != null )
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), interval, pi);
		}
		return pi;
	}

	public PendingIntent registerAllowedWhileIdle(final Class AlarmReceiver, final long interval){
		return registerAllowedWhileIdle(createIntent(AlarmReceiver), interval);
	}

	public PendingIntent register(final Class AlarmReceiver, final long interval){
		return register(createIntent(AlarmReceiver), interval);
	}

	public PendingIntent registerRepeating(final Class AlarmReceiver, final Calendar when, final long interval){
		return registerRepeating(createIntent(AlarmReceiver), when, interval);
	}

	public void unregister(final PendingIntent pi){
		if(this.alarmManager != null && pi != null)
			this.alarmManager.cancel(pi);
	}

	/**
	 * Each call builds a new helper; no instance is cached.
	 */
	public static AlarmHelper getInstance(final Context context){
		return new AlarmHelper(context);
	}

}
