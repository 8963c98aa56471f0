package com.galnolor.mobile.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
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
import com.galnolor.mobile.R;
import com.galnolor.mobile.WakeLockHelper;

import java.io.File;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs one upload pass per service creation: the worker thread started in onCreate sends the
 * packets in /profile/docs to the first server that accepts them, records the result, re-arms the
 * alarm and stops the service.
 */
public class svc_docs extends Service implements Runnable
{
    private static final String SUB_TAG = svc_docs.class.getSimpleName() + ": ";
    private static final String EXCHANGE = "exchange";
    private static final String EXCHANGE_SUCCESS = "success";
    private static final String EXCHANGE_FAILED = "failed";
    private static final String POWER_WAKEUP = "docs->wakeup";
    private static final String SRV_PATH = "transport->docs->path";

    private static final int NOTIFICATION_TRANSPORT = 1002;
    private static final int NOTIFICATION_ALERT = 1003;

    /**
     * Dismisses the result alert. registerCleanup schedules it after each finished attempt.
     */
    public static class Cleanup extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            NotificationManager mng = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            mng.cancel(NOTIFICATION_ALERT);
        }
    }

    /**
     * Fired by registerAlarm and by tapping the error notification, so both paths lead to the same
     * "docs" touch.
     */
    public static class Alarm extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            LifecycleService.touch(ctx, "docs");
        }
    }

    /**
     * File.length() returns 0 for a missing file, so a vanished packet is counted as 0 bytes
     * rather than failing.
     */
    private static long fileSize(String path){
        return new File(path).length();
    }

    private PendingIntent alarmIntent = null;
    private PendingIntent cleanupIntent = null;
    private NotificationManager notifyManager = null;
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
    private String fmt0 = null;
    private String fmt1 = null;
    private String[] servers = null;
    private boolean epsv = true;
    private boolean ccc = true;
    private boolean cdc = true;

    private final Thread serviceThread = new Thread(this, "svc_docs");

    @Override
    public void onCreate() {
        super.onCreate();

        Properties prop = Props.getInstance(this);
        myLoc = ((Main)getApplication()).myLoc();
        notifyManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        alarmManager = AlarmHelper.getInstance(this);
        wakeLockManager = WakeLockHelper.getInstance(this);
        // The setting is in minutes with a floor of 5, stored as seconds. The default 10 gives 600
        // s, and a setting of 2 gives 300 s.
        alarmTimeout = Math.max( Props.get(prop, POWER_WAKEUP, 10), 5 ) * 60;
        srvPath = Props.get(prop, SRV_PATH, "/docs");
        // Space-separated server URIs, tried in this order by run().
        servers = Props.get(prop, "transport->pack->servers", "").split(" ");
        userID = Props.get(prop, "user_id", null);
        userPasswd = Props.get(prop, "user_key", null);
        connectTimeout = Props.get(prop, "transport->connect_timeout", 30);
        recvTimeout = Props.get(prop, "transport->recv_timeout", 60);
        sendTimeout = Props.get(prop, "transport->send_timeout", 60);
        epsv = Props.get(prop, "transport->ftp->epsv", true);
        ccc = Props.get(prop, "transport->ftp->ccc", true);
        cdc = Props.get(prop, "transport->ftp->cdc", true);
        wakeLock = wakeLockManager.getWakeLock(svc_docs.class.getCanonicalName());
        exchange = PacketManager.getInstance(this, prop, EXCHANGE, "/profile/acts");

        fmt0 = getString(R.string.transport_connecting);
        fmt1 = getString(R.string.transport_transfered);

        // The only place work starts. onStartCommand adds nothing, and START_NOT_STICKY leaves the
        // next run to the alarm.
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
    public void onDestroy() {
        // Joins the worker first, so the progress notification and wake lock are not torn down
        // while run() still uses them.
        waitThr();
        notifyManager.cancel(NOTIFICATION_TRANSPORT);
        wakeLockManager.cleanupWakeLock(wakeLock);
        Log.i("GALNOLOR", SUB_TAG + "Successfully destroyed.");
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    private void notifySuccess(int success){
        Notification.Builder b;
        if( Build.VERSION.SDK_INT < 26 ) {
            b = new Notification.Builder(this);
        }else{
            b = new Notification.Builder(this, "com.galnolor.mobile.EXCHANGE");
        }

        b.setContentTitle(String.format(getString(R.string.docs_success_title), success));
        b.setContentText(getString(R.string.docs_success_msg));
        b.setSmallIcon(R.drawable.docs_success);
        b.setOnlyAlertOnce(true);
        if( Build.VERSION.SDK_INT >= 21 ) {
            b.setColor(getResources().getColor(R.color.notificationbgcolor));
            b.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        b.setPriority(Notification.PRIORITY_DEFAULT);
        if( Build.VERSION.SDK_INT <= 23 ) {
            b.setContentInfo(getString(R.string.app_name));
        }

        // Shares NOTIFICATION_ALERT with notifyError, so a new result replaces the old one.
        notifyManager.notify(NOTIFICATION_ALERT, b.build());
    }

    @SuppressWarnings("deprecation")
    private void notifyError(int success, int total){
        // With FLAG_UPDATE_CURRENT, a repeated error reuses the existing PendingIntent instead of
        // creating a new one.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if( Build.VERSION.SDK_INT >= 30 ){
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        Notification.Builder b;
        if( Build.VERSION.SDK_INT < 26 ) {
            b = new Notification.Builder(this);
        }else{
            b = new Notification.Builder(this, "com.galnolor.mobile.WARNINGS");
        }

        Intent i = new Intent(this, Alarm.class);

        b.setContentTitle(getString(R.string.docs_failed_title));
        b.setContentText(String.format(getString(R.string.docs_failed_msg), success, total));
        b.setSmallIcon(R.drawable.exchange_failed);
        b.setOnlyAlertOnce(true);
        if( Build.VERSION.SDK_INT >= 21 ) {
            b.setColor(getResources().getColor(R.color.alertcolor));
            b.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        if( Build.VERSION.SDK_INT >= 20 ) b.setGroup("com.galnolor.mobile.WARNINGS").setGroupSummary(true);
        b.setPriority(Notification.PRIORITY_HIGH);
        if( Build.VERSION.SDK_INT <= 23 ) {
            b.setContentInfo(getString(R.string.app_name));
        }

        PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, flags);
        b.setContentIntent(pi);
        notifyManager.notify(NOTIFICATION_ALERT, b.build());
    }

    private void registerAlarm(){
        registerAlarm(alarmTimeout);
    }

    private void registerAlarm(int timeout){
        if( timeout == 0 ) return;
        if( (alarmIntent = alarmManager.register(Alarm.class, timeout)) != null ){
            Log.i("GALNOLOR", SUB_TAG + String.format("Alarm: %d sec.", timeout));
        }else{
            Log.w("GALNOLOR", SUB_TAG + "Unable to register alarm.");
        }
    }

    private void registerCleanup(){
        // 180 s, so the alert is removed three minutes after the attempt.
        cleanupIntent = alarmManager.register(Cleanup.class, 180L);
    }

    private File getPacketsDir(){
       return Global.getPacketsDir(this, "/profile/docs");
    }

    private void progress(Notification.Builder b, String line){
        b.setContentText(line);
        notifyManager.notify(NOTIFICATION_TRANSPORT, b.build());
    }

    private void progress(Notification.Builder b, String line, int cnt, int total){
        b.setContentText(line);
        b.setProgress(total, cnt, false);
        notifyManager.notify(NOTIFICATION_TRANSPORT, b.build());
    }

    private boolean isValid(){
        return (servers != null && servers.length > 0 && !Global.isEmptyString(servers[0]) && !Global.isEmptyString(userID) && !Global.isEmptyString(userPasswd) && !Global.isEmptyString(srvPath));
    }

    public void run(){
        final Notification.Builder b;
        if( Build.VERSION.SDK_INT < 26 ) {
            b = new Notification.Builder(this);
        }else{
            b = new Notification.Builder(this, "com.galnolor.mobile.EXCHANGE");
        }

        // Notification state is sampled once per run. Below API 24 it counts as enabled, and below
        // API 29 as not paused.
        boolean n = true;
        if( Build.VERSION.SDK_INT >= 24 ) n = notifyManager.areNotificationsEnabled();
        boolean p = false;
        if( Build.VERSION.SDK_INT >= 29 ) p = notifyManager.areNotificationsPaused();
        final boolean notificationsEnabled = n;
        final boolean notificationsPaused = p;

        final File dir = getPacketsDir();

        // Null when the directory is missing or unreadable; this counts as 0 packets and skips the
        // upload.
        final String[] packsList = dir.list();
        final AtomicInteger sentCount = new AtomicInteger(0);
        final AtomicInteger totalCount = new AtomicInteger( packsList != null ? packsList.length : 0 );
        final String[] servers = this.servers;
        // The lambda needs effectively-final holders, hence the atomics. fs carries the size of
        // the file announced last until its completion callback counts it.
        final AtomicLong fs = new AtomicLong(0);
        final AtomicLong bytes = new AtomicLong(0);
        long totalDuration = 0;

        // 1200000 ms caps the CPU hold at 20 minutes.
        wakeLock.acquire(1200000L);
        try {
            // Clears the previous result alert before a new attempt.
            notifyManager.cancel(NOTIFICATION_ALERT);
            if (isValid() && totalCount.get() > 0) {
                if( Global.isNetworkConnected(this) ){
                    Log.i("GALNOLOR", SUB_TAG + "Sending packet(s) - BEGIN.");

                    Global.sendBroadcast(this, "com.galnolor.mobile.svc_docs.begin");

                    b.setContentTitle(getString(R.string.docs_title));
                    b.setSmallIcon(android.R.drawable.ic_popup_sync);
                    if (Build.VERSION.SDK_INT >= 21) {
                        b.setColor(getResources().getColor(R.color.notificationbgcolor));
                        b.setVisibility(Notification.VISIBILITY_PUBLIC);
                    }
                    b.setAutoCancel(false);
                    b.setOngoing(true);
                    if( Build.VERSION.SDK_INT <= 23 ) {
                        b.setContentInfo(getString(R.string.app_name));
                    }

                    // Starts negative so the failure branch runs when no server connects.
                    int resultCode = -1;
                    for (final String srv : servers) {
                        if( notificationsEnabled && !notificationsPaused ){
                            progress(b, String.format(fmt0, srv));
                        }
                        Uri uri = Uri.parse(srv);
                        // Uri.getPort() is -1 when the URI has no explicit port.
                        Object ftp = FTPClient.connect(uri.getHost(), uri.getPort(), connectTimeout, recvTimeout, sendTimeout, epsv);
                        if (ftp != null) {
                            long timestamp = System.currentTimeMillis();

                            // Each step runs only while the previous one returned 0. PROT is sent
                            // only when cdc is off, and CCC only when ccc is on.
                            resultCode = FTPClient.authtls(ftp);
                            if( resultCode == 0 ) resultCode = FTPClient.login(ftp, userID, userPasswd);
                            if( resultCode == 0 && !cdc ) resultCode = FTPClient.prot(ftp);
                            if( resultCode == 0 && ccc ) resultCode = FTPClient.ccc(ftp);

                            // A non-file callback announces a file; cnt == 1 marks the first one
                            // and replaces the local count with move_dir's total. A file callback
                            // reports completion and adds the size captured at announcement.
                            if( resultCode == 0 ) resultCode = FTPClient.move_dir(ftp, dir, srvPath, (String file, boolean isFile, int cnt, int total) -> {
                                if (isFile) {
                                    if( notificationsEnabled && !notificationsPaused ){
                                        progress(b, String.format(fmt1, srv, cnt, total), cnt, total);
                                    }

                                    Log.i("GALNOLOR", SUB_TAG + String.format("%1$s PUT %3$d bytes %2$s.", srv, file, fs.get()));
                                    sentCount.addAndGet(1);
                                    bytes.addAndGet(fs.get());
                                } else {
                                    if (cnt == 1) {
                                        if( notificationsEnabled && !notificationsPaused ){
                                            progress(b, String.format(fmt1, srv, 0, total), 0, total);
                                        }
                                        totalCount.set(total);
                                    }
                                    fs.set(svc_docs.fileSize(String.format("%1$s/%2$s", dir, file)));
                                }
                            });

                            // The timestamp is taken after connect, so duration excludes
                            // connecting and disconnecting. It accumulates over every server
                            // tried.
                            FTPClient.quit(ftp);
                            totalDuration += (System.currentTimeMillis() - timestamp);
                            FTPClient.disconnect(ftp);

                            // The first fully successful server ends the loop. sentCount and bytes
                            // also include any files sent to earlier servers.
                            if (resultCode == 0) {
                                Global.sendBroadcast(this, "com.galnolor.mobile.svc_docs.success");
                                writeXmlPacket(EXCHANGE_SUCCESS, sentCount.get(), bytes.get(), totalDuration);
                                if( notificationsEnabled && !notificationsPaused ){
                                    notifySuccess(sentCount.get());
                                }
                                registerCleanup();
                                break;
                            }
                        } else {
                            resultCode = -1;
                        }
                    }
                    // Only a negative code counts as failure, and the code of the last server
                    // tried decides.
                    if (resultCode < 0) {
                        writeXmlPacket(EXCHANGE_FAILED, sentCount.get(), bytes.get(), totalDuration);
                        if( notificationsEnabled && !notificationsPaused ){
                            notifyError(sentCount.get(), totalCount.get());
                        }
                        registerCleanup();
                    }

                    Global.sendBroadcast(this, "com.galnolor.mobile.svc_docs.end");
                    Log.i("GALNOLOR", SUB_TAG + "Sending packet(s) - END.");
                }
            }
            // Runs even when nothing was attempted, so the alarm is re-armed after every pass,
            // including invalid or offline ones.
            notifyManager.cancel(NOTIFICATION_TRANSPORT);
            registerAlarm();
        }finally{
            // The acquire timeout may already have released the lock.
            if( wakeLock.isHeld() ) wakeLock.release();
        }
        stopSelf();
    }

    private void writeXmlPacket(String status, int packets, long bytes, long duration){
        final Date d = new Date();
        final Location l = myLoc.get();
        PacketParams parms = new PacketParams();
        parms.put("fix_dt", Global.fmtDateTime(d), false);
        parms.put("satellite_dt", Global.fmtSatelliteDate(l), false);
        parms.put("latitude", Global.fmtLatitude(l), false);
        parms.put("longitude", Global.fmtLongitude(l), false);
        parms.put("mode", "docs", false);
        parms.put("status", status, false);
        parms.put("packets", packets);
        parms.put("bytes", bytes);
        parms.put("duration", duration);
        exchange.compile(d, parms);
    }

    /**
     * Unbounded join: blocks the caller until run() returns.
     */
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
}
