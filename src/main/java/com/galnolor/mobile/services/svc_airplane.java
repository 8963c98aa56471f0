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
import android.provider.Settings;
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

/**
 * Records an "airplane" packet with the time and last known location each time airplane mode
 * changes, and once for the state at first start. Packets are written on the service's own thread,
 * not the main thread.
 */
public class svc_airplane extends Service {
    private static final String
        PACK_NAME = "airplane",
        SUB_TAG = "svc_airplane: ";
    
    private WakeLockHelper wakeLockManager = null;
    private PowerManager.WakeLock wakeLock = null;
    private Looper serviceLooper = null;
    private ServiceHandler serviceHandler = null;
    private MyLocation myLoc = null;
    private int startupCount = 0;
    
    private final HandlerThread serviceThread = 
        new HandlerThread(svc_airplane.class.getCanonicalName(), 5);
        
    private final IntentFilter filter = new IntentFilter();

    public svc_airplane(){
        super();
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
    }
    
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( action != null && action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED) ){
            	// When the broadcast has no "state" extra, the change is recorded as "on".
            	postMessage( intent.getBooleanExtra("state", true) );
            }
        }
    };
    
    private void postMessage(boolean state){
    	Bundle bundle = new Bundle();
		// Must not run before onCreate has built serviceHandler.
		Message message = serviceHandler.obtainMessage();
		bundle.putBoolean("state", state);
        message.setData(bundle);
        serviceHandler.sendMessage(message);
    }
    
    /**
     * Synchronized so that packets are written one at a time. The wake lock times out after 120000
     * ms (2 minutes), so a stalled write cannot keep the CPU awake longer than that.
     */
    private synchronized void generateData(Bundle val){
        wakeLock.acquire(120000L);
        try{
	        writeXmlPacket( val.getBoolean("state") ? "on" : "off" ); 
        }finally{
            // The timeout may already have released the lock, so it is released only if still
            // held.
            if( wakeLock.isHeld() ) wakeLock.release();
        }
    }
    
    private void writeXmlPacket(String state){
    	final Date now = new Date();
    	final Location location = myLoc.get(); 
    	PacketParams data = new PacketParams();
    	data.put("fix_dt", Global.fmtDateTime( now ), false);
    	data.put("satellite_dt", Global.fmtSatelliteDate( location ), false);
    	data.put("latitude", Global.fmtLatitude( location ), false);
        data.put("longitude", Global.fmtLongitude( location ), false);
    	data.put("state", state, false);
    	PacketManager pm = PacketManager.getInstance( this, Props.getInstance( this ), PACK_NAME, "/profile/acts" );
    	pm.compile( now, data );
    	Log.d("GALNOLOR", SUB_TAG + String.format("AIRPLANE mode: %1$s", state));
    }
    
    /**
     * Static and holding the service weakly, so queued messages do not keep a destroyed service
     * alive. A message handled after the service is collected is dropped.
     */
    private static class ServiceHandler extends Handler{
		private final WeakReference<svc_airplane> svc;
		ServiceHandler(Looper looper, svc_airplane service){
			super(looper);
			svc = new WeakReference<svc_airplane>(service);
		}
		
		@Override
		public void handleMessage(Message msg){
			final svc_airplane service = svc.get();
	        if( service != null ) service.generateData( msg.getData() );
		}
	};
    
    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        myLoc = ((Main)getApplication()).myLoc();
        wakeLockManager = WakeLockHelper.getInstance( this );
        wakeLock = wakeLockManager.getWakeLock(svc_airplane.class.getCanonicalName());
        serviceThread.start();
        serviceLooper = serviceThread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper, this);
        lifecycle_t.getInstance( this, Props.getInstance( this ) ).serviceStart(myLoc.get(), this.getClass().getName());
        // Registered only after serviceHandler exists, because onReceive posts to it straight
        // away.
        Global.registerReceiver( this, receiver, filter );
        Log.i("GALNOLOR", SUB_TAG + "Successfully created.");
    }
    
    @Override
    public void onDestroy() {
    	// Unregistered first, so that no broadcast posts to the looper while it is quitting.
    	unregisterReceiver(receiver);
        serviceLooper.quit();
        serviceThread.quit();
        wakeLockManager.cleanupWakeLock( wakeLock );
        lifecycle_t.getInstance( this, Props.getInstance( this ) ).serviceStop(myLoc.get(), this.getClass().getName());
        Log.i("GALNOLOR", SUB_TAG + "Successfully destroyed.");
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// The current mode is recorded only on the first start of this instance, and later start
    	// requests only increase the counter. After START_STICKY recreates a killed service, the
    	// counter is 0 again and the mode is recorded again.
    	if( startupCount == 0 ){
			// From API 17 the setting is read from Settings.Global, before that from
			// Settings.System. A missing setting counts as off.
			if( Build.VERSION.SDK_INT >= 17 ){
				postMessage( Settings.Global.getInt(getContentResolver(), 
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0 );
			}else{
				postMessage( Settings.System.getInt(getContentResolver(), 
                        Settings.System.AIRPLANE_MODE_ON, 0) != 0 );
			}
		}
        startupCount++;
        return svc_airplane.START_STICKY;
    }
}
