/*
 * Records each switch of WiFi between on and off as a "wifi" packet that carries the time, the
 * last known location and the new state. The broadcast receiver and the first onStartCommand call
 * only post a Message with a boolean "state" to ServiceHandler. ServiceHandler runs generateData
 * on the background HandlerThread, and generateData writes a packet only when the state differs
 * from currentState. onCreate must build serviceHandler before it registers the receiver, because
 * postMessage dereferences the handler.
 */
package com.galnolor.mobile.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.wifi.WifiManager;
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

public class svc_wifi extends Service {
    private static final String SUB_TAG = svc_wifi.class.getSimpleName() + ": ";
    private static final String PACK_NAME = "wifi";

    private WakeLockHelper wakeLockManager = null;
    private PowerManager.WakeLock wakeLock = null;
    private Looper serviceLooper = null;
    private ServiceHandler serviceHandler = null;
    private MyLocation myLoc = null;

    /**
     * Counts onStartCommand calls for this instance; only the first call reads the current WiFi
     * state.
     */
    private int startupCount = 0;
    /**
     * Last state written, null until the first packet, so the first reported state is always
     * written and after that only real changes are.
     */
    private Boolean currentState = null;

    private final HandlerThread serviceThread = new HandlerThread(svc_wifi.class.getCanonicalName(), 5);
    private final IntentFilter filter = new IntentFilter();

    public svc_wifi(){
        super();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    }

    /**
     * Wraps the state in a Bundle under the key "state", which generateData reads back; the
     * message runs on the background looper, so the caller never writes packets itself.
     */
    private void postMessage(final boolean state){
        final Bundle bundle = new Bundle(); final Message msg = this.serviceHandler.obtainMessage(); bundle.putBoolean("state", state); msg.setData(bundle); this.serviceHandler.sendMessage(msg);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(final Context context, final Intent intent){
            final String action = intent.getAction();
            if( action != null && action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) ){
                // Intermediate states such as enabling, disabling or unknown, and a missing extra
                // read as -1, match no case and post nothing.
                switch( intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1) ){
                    case WifiManager.WIFI_STATE_DISABLED: postMessage(false); break;
                    case WifiManager.WIFI_STATE_ENABLED: postMessage(true); break;
                }
            }
        }
    };

    /**
     * Runs on the service thread through ServiceHandler, and synchronized keeps two messages from
     * writing at once. The timed wake lock keeps the CPU awake while the packet is written, and
     * its 120 000 ms timeout lets the system drop it even if release is never reached. Example:
     * the states true, true, false produce the packets "on" and then "off", and the repeated true
     * is skipped.
     */
    private synchronized void generateData(final Bundle bundle){
        wakeLock.acquire( 120*1000 );
        try {
            final boolean state = bundle.getBoolean("state");
            if( currentState == null || currentState.booleanValue() != state ){
                writeXmlPacket( state ? "on" : "off" );
                currentState = state;
            }
        }finally{
            // The timeout may already have released the lock, so release happens only while it is
            // still held.
            if( wakeLock.isHeld() ){ wakeLock.release(); }
        }
    }

    private void writeXmlPacket(final String state){
        // A single Date is taken, so fix_dt and the date passed to compile are the same instant.
        final Date attDate = new Date(); final Location location = myLoc.get(); final PacketParams params = new PacketParams();
            params.put("fix_dt", Global.fmtDateTime(attDate), false);
            params.put("satellite_dt", Global.fmtSatelliteDate(location), false);
            params.put("latitude", Global.fmtLatitude(location), false);
            params.put("longitude", Global.fmtLongitude(location), false);
            params.put("state", state, false);
        PacketManager.getInstance(svc_wifi.this, Props.getInstance(svc_wifi.this), PACK_NAME, "/profile/acts").compile(attDate, params);
        Log.d("GALNOLOR", SUB_TAG + String.format("WiFi: %1$s", state));
    }

    @Override
    public void onCreate(){
        super.onCreate();
        myLoc = ((Main) getApplication()).myLoc();
        wakeLockManager = WakeLockHelper.getInstance(svc_wifi.this);
        wakeLock = wakeLockManager.getWakeLock(svc_wifi.class.getCanonicalName());
        // The thread must be started before getLooper, which waits until the thread has prepared
        // its looper.
        serviceThread.start();
        serviceLooper = serviceThread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper, svc_wifi.this);
        lifecycle_t.getInstance(svc_wifi.this, Props.getInstance(svc_wifi.this)).serviceStart(myLoc.get(), this.getClass().getName());
        // Registered last, once the handler exists, since any broadcast calls postMessage at once.
        Global.registerReceiver(svc_wifi.this, receiver, filter);
        Log.i("GALNOLOR", SUB_TAG + "Successfully created.");
    }

    @Override
    public void onDestroy(){
        // Unregistering first stops new messages before the looper quits; quitting discards any
        // messages still pending.
        unregisterReceiver(receiver);
        serviceLooper.quit();
        serviceThread.quit();
        wakeLockManager.cleanupWakeLock(wakeLock);
        lifecycle_t.getInstance(svc_wifi.this, Props.getInstance(svc_wifi.this)).serviceStop(myLoc.get(), this.getClass().getName());
        Log.i("GALNOLOR", SUB_TAG + "Successfully destroyed.");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent){
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId){
        // START_STICKY lets the system recreate the service, and a new instance starts again at
        // zero, so the current state is posted once per instance. A null WifiManager, read as -1,
        // or a transitional state posts nothing.
        if( startupCount == 0 ){
            final WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            switch( (wifi == null ? -1 : wifi.getWifiState()) ){
                case WifiManager.WIFI_STATE_ENABLED: postMessage(true); break;
                case WifiManager.WIFI_STATE_DISABLED: postMessage(false); break;
            }
        }
        startupCount++;
        return START_STICKY;
    }

    /**
     * Holds the service weakly so queued messages do not keep it alive; a message that arrives
     * after the service is collected is dropped.
     */
    private static final class ServiceHandler extends Handler {
        private final WeakReference<svc_wifi> svc;

        ServiceHandler(final Looper looper, final svc_wifi svc){
            super(looper); this.svc = new WeakReference<svc_wifi>(svc);
        }

        @Override
        public void handleMessage(final Message msg){
            final svc_wifi svc = this.svc.get();
            if(svc != null){
                svc.generateData(msg.getData());
            }
        }
    }
}
