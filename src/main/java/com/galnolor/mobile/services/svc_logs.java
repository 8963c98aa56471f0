package com.galnolor.mobile.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.galnolor.mobile.AlarmHelper;
import com.galnolor.mobile.FTPClient;
import com.galnolor.mobile.Global;
import com.galnolor.mobile.LifecycleService;
import com.galnolor.mobile.Main;
import com.galnolor.mobile.MyLocation;
import com.galnolor.mobile.PacketManager;
import com.galnolor.mobile.PacketParams;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.WakeLockHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One pass per creation: uploads log files dated before today, deletes blob files dated before
 * today, re-arms the alarm and stops.
 */
public class svc_logs extends Service implements Runnable
{
    private static final String SUB_TAG = svc_logs.class.getSimpleName() + ": ";
    private static final String EXCHANGE = "exchange";
    private static final String EXCHANGE_SUCCESS = "success";
    private static final String EXCHANGE_FAILED = "failed";
    private static final String POWER_WAKEUP = "logs->wakeup";
    private static final String SRV_PATH = "transport->logs->path";

    public static class Alarm extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            LifecycleService.touch(ctx, "logs");
        }
    }

    /**
     * Accepts names containing ':' whose last ':'-separated part compares as positive against
     * today. Today is fixed when the filter is built, and names without ':' are never accepted.
     */
    private static class DateFilter implements FilenameFilter {
        private final String dateFilter;

        public DateFilter(){
            dateFilter = Global.fmtDate(new Date());
        }

        @Override
        public boolean accept(File dir, String name) {
            String[] s = name.split(":");
            return ( s.length > 1 && Global.compareDate(dateFilter, s[s.length-1]) > 0 );
        }
    }

    private PendingIntent alarmIntent = null;
    private AlarmHelper alarmManager = null;
    private WakeLockHelper wakeLockManager = null;
    private PowerManager.WakeLock wakeLock = null;
    private PacketManager exchange = null;
    private MyLocation myLoc = null;
    private int alarmTimeout = 0;

    private int connectTimeout = 20;
    private int recvTimeout = 10;
    private int sendTimeout = 10;
    private String userID = null;
    private String userPasswd = null;
    private String srvPath = null;
    private String[] servers = null;
    private boolean epsv = true;
    private boolean ccc = true;
    private boolean cdc = true;

    private final Thread serviceThread = new Thread(this, "svc_logs.task");

    @Override
    public void onCreate() {
        super.onCreate();

        Properties prop = Props.getInstance(this);
        myLoc = ((Main)getApplication()).myLoc();
        alarmManager = AlarmHelper.getInstance(this);
        servers = Props.get(prop, "transport->pack->servers", "").split(" ");
        // No default here, so a missing key leaves the value to Props.get and isValid decides.
        userID = Props.get(prop, "user_id");
        userPasswd = Props.get(prop, "user_key");
        connectTimeout = Props.get(prop, "transport->connect_timeout", 30);
        recvTimeout = Props.get(prop, "transport->recv_timeout", 60);
        sendTimeout = Props.get(prop, "transport->send_timeout", 60);
        epsv = Props.get(prop, "transport->ftp->epsv", true);
        ccc = Props.get(prop, "transport->ftp->ccc", true);
        cdc = Props.get(prop, "transport->ftp->cdc", true);
        wakeLockManager = WakeLockHelper.getInstance(this);
        // The setting is in minutes with a floor of 60, stored as seconds. The default 300 gives
        // 18000 s (5 h), and a setting of 30 gives 3600 s.
        alarmTimeout = Math.max( Props.get(prop, POWER_WAKEUP, 300), 60 ) * 60;
        wakeLock = wakeLockManager.getWakeLock(svc_logs.class.getCanonicalName());
        exchange = PacketManager.getInstance(this, prop, EXCHANGE, "/profile/acts");
        srvPath = Props.get(prop, SRV_PATH, "/logs");

        serviceThread.start();

        Log.i("GALNOLOR", SUB_TAG + "Successfully created.");
    }

    @Override
    public IBinder onBind(Intent intent){
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        super.onStartCommand(intent, flags, startId);
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy(){
        waitThr();
        wakeLockManager.cleanupWakeLock(wakeLock);
        Log.i("GALNOLOR", SUB_TAG + "Successfully destroyed.");
        super.onDestroy();
    }

    private void successTransfer(int packets, long bytes, long duration){
        writeXmlPacket(EXCHANGE_SUCCESS, packets, bytes, duration);
    }

    private void failedTransfer(int packets, long bytes, long duration){
        writeXmlPacket(EXCHANGE_FAILED, packets, bytes, duration);
    }

    private void registerAlarm(){
        registerAlarm(alarmTimeout);
    }

    private void registerAlarm(int timeout){
        if( timeout > 0 ) {
            if ((alarmIntent = alarmManager.register(Alarm.class, timeout)) != null) {
                Log.i("GALNOLOR", SUB_TAG + String.format("Alarm: %d sec.", timeout));
            } else {
                Log.w("GALNOLOR", SUB_TAG + "Unable to register alarm.");
            }
        }
    }

    private void waitThr(){
        try{
            if( serviceThread.isAlive() ){
                Log.d("GALNOLOR", SUB_TAG + "Waiting thread." );
                serviceThread.join();
            }
        } catch( Exception e ) {
            Log.e("GALNOLOR", e.toString());
        }
    }

    public void run(){
        final Context ctx = getBaseContext();

        final File logsDir = Global.getRootDir(this, "/profile/logs");
        // Both lists are taken once, before the wake lock and the network check. A null root dir
        // yields no list.
        final File[] logsList = (logsDir != null ? logsDir.listFiles(new DateFilter()): null);
        final File blobsDir = Global.getRootDir(this, "/profile/blobs");
        final File[] blobsList = (blobsDir != null ? blobsDir.listFiles(new DateFilter()): null);
        final String[] servers = this.servers;
        long totalDuration = 0;

        // занимаем процессор максимум на 10 мин.
        wakeLock.acquire(600000L);
        try {
            if (isValid() && logsList != null && logsList.length > 0 ) {
                if( Global.isNetworkConnected(ctx) ){
                    Log.i("GALNOLOR", SUB_TAG +"Sending log(s) - BEGIN.");

                    final AtomicInteger sentCount = new AtomicInteger(0);
                    final AtomicLong bytes = new AtomicLong(0);
                    // Starts negative so an unreachable server list ends in the failure packet.
                    int resultCode = -1;
                    for( String srv : servers ) {
                        Uri uri = Uri.parse(srv);
                        Object ftp = FTPClient.connect(uri.getHost(), uri.getPort(), connectTimeout, recvTimeout, sendTimeout, epsv);
                        if( ftp != null ) {
                            long timestamp = System.currentTimeMillis();

                            resultCode = FTPClient.authtls(ftp);
                            if( resultCode == 0 ) resultCode = FTPClient.login(ftp, userID, userPasswd);
                            if( resultCode == 0 && !cdc ) resultCode = FTPClient.prot(ftp);
                            if( resultCode == 0 && ccc ) resultCode = FTPClient.ccc(ftp);

                            if( resultCode == 0 ) resultCode = FTPClient.cwd(ftp, srvPath, true);

                            // The first failed move stops the loop for this server. Files moved
                            // before it stay counted in sentCount and bytes.
                            for (File f : logsList) {
                                if (f.isFile()) {
                                    // The size is read before mv is called with the local path.
                                    long length = f.length();
                                    resultCode = FTPClient.mv(ftp, f.getName(), f.getAbsolutePath());
                                    if( resultCode != 0 ) break;
                                    sentCount.incrementAndGet();
                                    bytes.addAndGet(length);

                                    Log.i("GALNOLOR", SUB_TAG + String.format("%1$s PUT %3$d bytes %2$s.", srv, f.getName(), length));
                                }
                            }

                            FTPClient.quit(ftp);
                            totalDuration += (System.currentTimeMillis() - timestamp);
                            FTPClient.disconnect(ftp);

                            if( resultCode == 0 ){
                                // A success packet is written only if at least one file moved.
                                // Failure is written for any negative code, even with zero files.
                                if( sentCount.get() > 0 ) successTransfer(sentCount.get(), bytes.get(), totalDuration);
                                break;
                            }
                        }
                    }
                    if( resultCode < 0 ){
                        failedTransfer(sentCount.get(), bytes.get(), totalDuration);
                    }
                    Log.i("GALNOLOR", SUB_TAG + "Sending log(s) - END.");
                }
            }

            // Runs regardless of credentials, network or upload result. The delete result is
            // ignored.
            if( blobsList != null && blobsList.length > 0 ){
                Log.i("GALNOLOR", SUB_TAG + "Cleaning blob(s) - BEGIN.");
                for( File f : blobsList){
                    if( f.isFile() ) f.delete();
                }
                Log.i("GALNOLOR", SUB_TAG + "Cleaning blob(s) - END.");
            }

            // Re-armed on every pass, so the next attempt is scheduled even after a failure or
            // skip.
            registerAlarm();
        }finally{
            if( wakeLock.isHeld() ) wakeLock.release();
        }
        stopSelf();
    }


    private boolean isValid(){
        return (servers != null && servers.length > 0 && !Global.isEmptyString(servers[0]) && !Global.isEmptyString(userID) && !Global.isEmptyString(userPasswd) && !Global.isEmptyString(srvPath));
    }

    private void writeXmlPacket(String status, int packets, long bytes, long duration){
        writeXmlPacket(new Date(), myLoc.get(), status, packets, bytes, duration);
    }

    /**
     * The same fields as the docs service, with mode "logs". The date d serves both as fix_dt and
     * as the compile date.
     */
    private void writeXmlPacket(Date d, Location l, String status, int packets, long bytes, long duration){
        PacketParams parms = new PacketParams();
        parms.put("fix_dt", Global.fmtDateTime(d), false);
        parms.put("satellite_dt", Global.fmtSatelliteDate(l), false);
        parms.put("latitude", Global.fmtLatitude(l), false);
        parms.put("longitude", Global.fmtLongitude(l), false);
        parms.put("mode", "logs", false);
        parms.put("status", status, false);
        parms.put("packets", packets);
        parms.put("bytes", bytes);
        parms.put("duration", duration);
        exchange.compile(d, parms);
    }
}
