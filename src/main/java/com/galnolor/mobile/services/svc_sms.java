package com.galnolor.mobile.services;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.Telephony;
import android.telephony.SmsMessage;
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
 * Records an "sms" packet with the time, last known location, sender and text of each SMS
 * received. Without RECEIVE_SMS it asks for it once per start through PermissionsTask.
 */
public class svc_sms extends Service {
	public static final String PERMISSION = "android.permission.RECEIVE_SMS";
	private static final String
		PACK_NAME = "sms",
		SUB_TAG = "svc_sms: ";

	private MyLocation myLoc = null;
	private final HandlerThread serviceThread = new HandlerThread(svc_sms.class.getCanonicalName(), 5);
	private final IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);

	/**
	 * The parts of a long message arrive in one broadcast and make one packet.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
			final StringBuilder text = new StringBuilder();
			for( SmsMessage part : parts ) text.append(part.getMessageBody());
			if( parts.length > 0 ) writeXmlPacket( parts[0].getOriginatingAddress(), text.toString() );
		}
	};

	private void writeXmlPacket(String from, String text){
		final Date now = new Date();
		final Location location = myLoc.get();
		PacketParams data = new PacketParams();
		data.put("fix_dt", Global.fmtDateTime( now ), false);
		data.put("satellite_dt", Global.fmtSatelliteDate( location ), false);
		data.put("latitude", Global.fmtLatitude( location ), false);
		data.put("longitude", Global.fmtLongitude( location ), false);
		data.put("msg_from", from, true);
		data.put("msg", text, true);
		PacketManager.getInstance( this, Props.getInstance( this ), PACK_NAME, "/profile/acts" ).compile( now, data );
		Log.d("GALNOLOR", SUB_TAG + String.format("SMS from %1$s", from));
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
		// The telephony process sends SMS_RECEIVED, so the receiver stays exported and accepts
		// only senders holding BROADCAST_SMS.
		registerReceiver( receiver, filter, "android.permission.BROADCAST_SMS", new Handler(serviceThread.getLooper()) );
		if( Build.VERSION.SDK_INT >= 23 && checkSelfPermission(PERMISSION) != PackageManager.PERMISSION_GRANTED )
			startActivity( new Intent(this, PermissionsTask.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) );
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

	/**
	 * The receiver is already registered, so a grant takes effect with the next SMS.
	 */
	public static class PermissionsTask extends Activity {
		private static final int MY_PERMISSIONS_REQUEST = 3126;
		public void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
			if( Build.VERSION.SDK_INT >= 23 && checkSelfPermission(svc_sms.PERMISSION) != PackageManager.PERMISSION_GRANTED ){
				requestPermissions(new String[] { svc_sms.PERMISSION }, MY_PERMISSIONS_REQUEST);
			}else{
				finish();
			}
		}

		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			if( requestCode == MY_PERMISSIONS_REQUEST ) finish();
		}
	}
}
