package com.galnolor.mobile.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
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

/**
 * Records a "bluetooth" packet with the time and last known location each time the adapter
 * finishes turning on or off, and once for the state at first start. Packets are written on the
 * service's own thread.
 */
public class svc_bluetooth extends Service {
    private static final String
        PACK_NAME = "bluetooth",
        SUB_TAG = "svc_bluetooth: ";
    
    private WakeLockHelper wakeLockManager = null;
    private PowerManager.WakeLock wakeLock = null;
    private Looper serviceLooper = null;
    private ServiceHandler serviceHandler = null;
    private MyLocation myLoc = null;
    private int startupCount = 0;
    
    private final HandlerThread serviceThread = 
        new HandlerThread(svc_bluetooth.class.getCanonicalName(), 5);
        
    private final IntentFilter filter = new IntentFilter();

    public svc_bluetooth(){
        super();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }
    
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED) ){
            	// Only the final STATE_ON and STATE_OFF produce a packet. Transitional states and
            	// a missing extra (read as ERROR) are ignored, so one switch gives one packet.
            	switch( intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) ){
                case BluetoothAdapter.STATE_ON:
                	postMessage( true );
                break;
                case BluetoothAdapter.STATE_OFF:
                	postMessage( false );
                break;
                }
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
     * ms (2 minutes) and is released only if the timeout has not already released it.
     */
    private synchronized void generateData(Bundle val){
        wakeLock.acquire(120000L);
        try{
	        writeXmlPacket( val.getBoolean("state") ? "on" : "off" ); 
        }finally{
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
    	Log.d("GALNOLOR", SUB_TAG + String.format("Bluetooth: %1$s", state));
    }
    
    /**
     * Static and holding the service weakly, so pending messages do not keep a destroyed service
     * alive. A message for a collected service is dropped.
     */
    private static class ServiceHandler extends Handler{
		private final WeakReference<svc_bluetooth> svc;
		ServiceHandler(Looper looper, svc_bluetooth service){
			super(looper);
			svc = new WeakReference<svc_bluetooth>(service);
		}
		
		@Override
		public void handleMessage(Message msg){
			final svc_bluetooth service = svc.get();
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
        wakeLock = wakeLockManager.getWakeLock(svc_bluetooth.class.getCanonicalName());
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
    	// Unregistered before the looper quits, so that no late broadcast posts to it.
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
    	// Runs only on the first start of this instance. A START_STICKY recreation starts again
    	// from 0 and records the state once more.
    	if( startupCount == 0 ){
    		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter(); 
    		// With no default adapter the state is treated as ERROR, so no initial packet is
    		// written. The same happens when the adapter is between states.
    		int state = (adapter == null ? BluetoothAdapter.ERROR : adapter.getState());
    		if (state == BluetoothAdapter.STATE_ON){
    			postMessage( true );
    		}else if( state == BluetoothAdapter.STATE_OFF ){
    			postMessage( false );
    		}
		}
        startupCount++;
        return svc_bluetooth.START_STICKY;
    }
}
