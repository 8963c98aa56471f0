/*
 * Broadcast receiver that logs the triggering action, using "-" when the action is null. It passes
 * that action to the lifecycle object built from the cached config, then starts the lifecycle
 * service, so startup is recorded before the service starts.
 */
package com.galnolor.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galnolor.mobile.datatypes.lifecycle_t;

import java.util.Properties;

public class StartupTrigger extends BroadcastReceiver {  

    public void onReceive(Context context, Intent intent) {
	String startup_from = intent.getAction();
	Properties props = Props.getInstance(context);
	Log.i("GALNOLOR", String.format("OS startup by %1$s", (startup_from != null) ? startup_from : "-" ));
	lifecycle_t.getInstance(context, props).startup(startup_from);
	LifecycleService.start(context);
    }  

}
