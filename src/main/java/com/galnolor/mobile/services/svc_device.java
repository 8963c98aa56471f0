package com.galnolor.mobile.services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.Main;
import com.galnolor.mobile.MyLocation;
import com.galnolor.mobile.PacketManager;
import com.galnolor.mobile.PacketParams;
import com.galnolor.mobile.Props;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * Writes one "device" packet each time the service is created. Start requests add nothing more.
 */
public class svc_device extends Service {
	private static final String 
		PACKET_NAME = "device",
		SUB_TAG = "svc_device: ";
	private MyLocation myLoc = null;
    
    /**
    *Calculate screen size.
    *@param metrics Use function from context.getResources().getDisplayMetrics()
    *@return Screen diagonal (inches)
    */
    private static double screenInches(DisplayMetrics metrics){
		return Math.sqrt( Math.pow(metrics.widthPixels/metrics.xdpi, 2) + Math.pow(metrics.heightPixels/metrics.ydpi, 2) );
	}

    /**
     * Returns only the first line of the command's standard output. Returns null when the command
     * cannot be started or throws, for example when it does not exist on the device.
     */
    private static String exec(Runtime runtime, String command){
		String result = null;
		try{
			Process process = runtime.exec( command );
			if( process != null ){
				BufferedReader br = new BufferedReader( new InputStreamReader(process.getInputStream()) );
				result = br.readLine();
				br.close();
				process.waitFor();
			}
		}catch(Exception e){
			Log.e("GALNOLOR", e.toString());
		}
		return result;
	}
	
	private String formatABIS(){
		// From API 21 all supported ABIs are joined with single spaces, and empty entries are
		// skipped. Earlier releases give only CPU_ABI and CPU_ABI2.
		if( Build.VERSION.SDK_INT >= 21 ){
			StringBuilder sb = new StringBuilder();
			for( String abi: Build.SUPPORTED_ABIS ){
				if( !Global.isEmptyString(abi) ){
					if( sb.length() > 0 ) sb.append(" ");
					sb.append( abi );
				}
			}			
			return sb.toString();
		}else{
			return String.format("%1$s %2$s", Build.CPU_ABI, Build.CPU_ABI2);
	}			
	}
	
   private void writeDeviceInfo(){
    	final Date now = new Date();
    	final Location location = myLoc.get();
    	final Runtime runtime = Runtime.getRuntime();
    	PacketParams data = new PacketParams();
    	DisplayMetrics disp = getResources().getDisplayMetrics();
    	data.put("fix_dt", Global.fmtDateTime( now ), false);
    	data.put("satellite_dt", Global.fmtSatelliteDate( location ), false);
        data.put("latitude", Global.fmtLatitude( location ), false);
        data.put("longitude", Global.fmtLongitude( location ), false);
        data.put("os_name", "android", false);
        data.put("os_version", Build.VERSION.RELEASE, true);
        data.put("model", Build.MODEL, true);
        data.put("manufacturer", Build.MANUFACTURER, true);
        data.put("fingerprint", Build.FINGERPRINT, true);
        data.put("uptime", SystemClock.elapsedRealtime() );
        data.put("myuid", android.os.Process.myUid() );
        data.put("cpu_abis", formatABIS(), true);
        data.put("cpu_cores", runtime.availableProcessors() );
        data.put("heap_size", runtime.maxMemory() );
        data.put("screen_inches", screenInches(disp), 1 );
        data.put("screen_density", disp.densityDpi );
        data.put("screen_height", disp.heightPixels );
        data.put("screen_width", disp.widthPixels );
        // Each value is null when its command cannot be run.
        data.put("su", exec( runtime, "su --version" ), true );
        data.put("kernel", exec( runtime, "uname -srvm" ), true );
        PacketManager pm = PacketManager.getInstance( this, Props.getInstance( this ), PACKET_NAME, "/profile/acts" );
        pm.compile( now, data );
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("GALNOLOR", SUB_TAG + "Successfully created.");
		myLoc = ((Main)getApplication()).myLoc();
		// Runs synchronously on the main thread, including the two external commands.
		writeDeviceInfo();
    }
    
    @Override
    public void onDestroy() {
        Log.i("GALNOLOR", SUB_TAG + "Successfully destroyed.");
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // If the service is killed, the system recreates it, and onCreate writes another packet.
        return svc_device.START_STICKY;
    }
}
