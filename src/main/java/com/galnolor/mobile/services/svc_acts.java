/*
 * Uploads queued packet files from the acts packet directory to the configured FTP servers in the
 * background, then schedules its next run. onCreate loads settings and starts the worker thread,
 * whose run() holds a wake lock, tries the servers in order until one session moves the files,
 * shows progress in a notification and sends begin, success and end broadcasts. run() ends by
 * cancelling the notification, registering an alarm and calling stopSelf; onDestroy joins that
 * thread before releasing resources. The Alarm receiver passes "acts" to LifecycleService.touch
 * when the alarm fires.
 */
package com.galnolor.mobile.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.galnolor.mobile.AlarmHelper;
import com.galnolor.mobile.FTPClient;
import com.galnolor.mobile.Global;
import com.galnolor.mobile.LifecycleService;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.WakeLockHelper;

import java.io.File;
import java.util.Properties;

public class svc_acts extends Service implements Runnable {
    private static final String SUB_TAG = svc_acts.class.getSimpleName() + ": ";
    /**
     * Settings key for the wake-up interval in minutes.
     */
    private static final String POWER_WAKEUP = "acts->wakeup";
    private static final String SRV_PATH = "transport->acts->path";
    private static final int NOTIFICATION_TRANSPORT = 1001;
    private PendingIntent alarmIntent = null;
    private NotificationManager notifyManager = null;
    private AlarmHelper alarmManager = null;
    private WakeLockHelper wakeLockManager = null;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Defaults only; onCreate overwrites all four from settings, and alarmTimeout is in seconds.
     */
    private int alarmTimeout = 0, connectTimeout = 20, recvTimeout = 10, sendTimeout = 10;
    private String userID = null, userPasswd = null, srvPath = null, fmt0 = null, fmt1 = null;
    private String[] servers = null;
    private boolean epsv = true, ccc = true, cdc = true;
    /**
     * Created with the service object, and a Thread can be started only once, so each service
     * instance runs one upload pass.
     */
    private final Thread serviceThread = new Thread(this, "svc_acts");

    public static class Alarm extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            LifecycleService.touch(context, "acts");
        }
    }

    private void registerAlarm(){
        registerAlarm(alarmTimeout);
    }

    private void registerAlarm(int time){
        // Zero means no alarm, though onCreate never yields zero because it enforces at least 300
        // seconds.
        if( time == 0 ) return;
        // A null intent from the helper means registration failed, which is only logged.
        if( (alarmIntent = alarmManager.registerAllowedWhileIdle(Alarm.class, time)) == null )
            Log.w("GALNOLOR", SUB_TAG + "Unable to register alarm.");
        else Log.i("GALNOLOR", SUB_TAG + String.format("Alarm: %d sec.", time));
    }

    private File getPacketsDir(){
        return Global.getPacketsDir(this, "/profile/acts");
    }

    private void waitThr(){
        try{
            // Lets onDestroy block until run() has returned.
            if( serviceThread.isAlive() ){
                Log.d("GALNOLOR", SUB_TAG + "Waiting thread.");
                serviceThread.join();
            }
        }catch(Exception ex){
            Log.e("GALNOLOR", ex.toString());
        }
    }

    private void progress(Notification.Builder nBuilder, String message){
        nBuilder.setContentText(message);
        notifyManager.notify(NOTIFICATION_TRANSPORT, nBuilder.build());
    }

    private void progress(Notification.Builder nBuilder, String message, int pos, int max){
        nBuilder.setContentText(message); nBuilder.setProgress(max, pos, false);
        notifyManager.notify(NOTIFICATION_TRANSPORT, nBuilder.build());
    }

    /**
     * An upload needs at least one server, a user id, a key and a remote path; strings that
     * Global.isEmptyString reports as empty fail the check.
     */
    private boolean isValid(){
        return (servers != null && servers.length > 0 && !Global.isEmptyString(userID) && !Global.isEmptyString(userPasswd) && !Global.isEmptyString(srvPath));
    }

    @Override
    public void run(){
        // From Android O the builder needs a channel id.
        Notification.Builder nBuilder = ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? new Notification.Builder(svc_acts.this) : new Notification.Builder(svc_acts.this, "com.galnolor.mobile.EXCHANGE") );
        // Notifications are allowed always before API 24; they are paused only from API 29.
        // Progress is posted only when they are allowed and not paused.
        boolean notificationsEnabled = ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !notifyManager.areNotificationsEnabled()) ? false : true);
        boolean notificationsPaused = ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && notifyManager.areNotificationsPaused()) ? true : false);
        // File.list returns null when the directory is missing or unreadable, which the check
        // below treats like having no files.
        File src = getPacketsDir(); String[] acts = src.list();
        // The timeout bounds the lock at 600000 ms even if the release below is never reached.
        wakeLock.acquire(10 * 60 * 1000); /* 10 min. */
        try{
            // When any condition fails nothing is sent and no broadcast goes out, but the
            // notification is still cancelled and the alarm re-registered.
            if( isValid() && acts != null && acts.length > 0 && Global.isNetworkConnected(this) ){
                Log.i("GALNOLOR", SUB_TAG + "Sending packet(s) - BEGIN.");
                Global.sendBroadcast(this, "com.galnolor.mobile.svc_acts.begin");
                nBuilder.setContentTitle(getString(R.string.acts_title));
                nBuilder.setSmallIcon(android.R.drawable.ic_popup_sync);
                if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ){
                    nBuilder.setColor(getResources().getColor(R.color.notificationbgcolor));
                    nBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
                }
                nBuilder.setAutoCancel(false);
                nBuilder.setOngoing(true);
                if( android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M )
                    nBuilder.setContentInfo(getString(R.string.app_name));
                // Servers are tried in settings order, and the first one whose session ends with
                // result 0 stops the loop.
                for(String srv : servers){
                    if( notificationsEnabled && !notificationsPaused ) progress(nBuilder, String.format(fmt0, srv) );
                    Uri uri = Uri.parse(srv);
                    Object client = null;
                    // Uri.getPort returns -1 when the server string carries no port.
                    if( (client = FTPClient.connect(uri.getHost(), uri.getPort(), 
                        connectTimeout, recvTimeout, sendTimeout, epsv)) != null ){
                        // Each step runs only if the previous one returned 0; prot is sent only
                        // when cdc is off, and ccc only when enabled.
                        int result = FTPClient.authtls(client);
                        if( result == 0 )
                            result = FTPClient.login(client, userID, userPasswd);
                        if( result == 0 && !cdc )
                            result = FTPClient.prot(client);
                        if( result == 0 && ccc )
                            result = FTPClient.ccc(client);
                        if( result == 0 ){
                            // Final copies let the anonymous listener read these values.
                            final String server = srv; final boolean enabled = notificationsEnabled, paused = notificationsPaused;
                            result = FTPClient.move_dir(client, src, srvPath, new FTPClient.OnMoveListener(){
                                @Override
                                public void onMove(String name, boolean success, int pos, int max){
                                    if( success ){
                                        if( enabled && !paused ) progress(nBuilder, String.format(fmt1, server, pos, max), pos, max);
                                        Log.i("GALNOLOR", svc_acts.SUB_TAG + String.format("%1$s, PUT %2$s.", server, name));
                                    }else{
                                        // A failure on the first file resets the bar to 0 of max.
                                        if( pos == 1 ){
                                            if( enabled && !paused ) progress(nBuilder, String.format(fmt1, server, 0, max), 0, max);
                                        }
                                    }
                                }
                            });
                        }
                        // The session is closed whether or not the transfer worked.
                        FTPClient.quit(client); FTPClient.disconnect(client);
                        if( result == 0 ){
                            Global.sendBroadcast(this, "com.galnolor.mobile.svc_acts.success");
                            break;
                        }
                    }
                }
                // Sent after the loop even if every server failed, so receivers always see begin
                // followed by end.
                Global.sendBroadcast(this, "com.galnolor.mobile.svc_acts.end");
                Log.i("GALNOLOR", SUB_TAG + "Sending packet(s) - END.");
            }
            notifyManager.cancel(NOTIFICATION_TRANSPORT);
            registerAlarm();
        }finally{
            // Releases the lock even if an exception escapes the transfer.
            if( wakeLock.isHeld() ) wakeLock.release();
        }
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final Properties p = Props.getInstance(this);
        notifyManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        alarmManager = AlarmHelper.getInstance(this);
        wakeLockManager = WakeLockHelper.getInstance(this);

        // Minutes become seconds with a 5-minute floor: setting 10 gives 600, setting 3 gives 300.
        alarmTimeout = Math.max(Props.get(p, POWER_WAKEUP, 10), 5) * 60;
        srvPath = Props.get(p, SRV_PATH, "/acts");
        // The list is space-separated. An empty or missing setting yields an empty array.
        servers = Props.get(p, "transport->pack->servers", "").split(" ");
        if( servers.length == 1 && servers[0].isEmpty() ) servers = new String[0];
        userID = Props.get(p, "user_id"); userPasswd = Props.get(p, "user_key");
        connectTimeout = Props.get(p, "transport->connect_timeout", 30);
        recvTimeout = Props.get(p, "transport->recv_timeout", 60);
        sendTimeout = Props.get(p, "transport->send_timeout", 60);
        epsv = Props.get(p, "transport->ftp->epsv", true);
        ccc = Props.get(p, "transport->ftp->ccc", true);
        cdc = Props.get(p, "transport->ftp->cdc", true);
        wakeLock = wakeLockManager.getWakeLock( svc_acts.class.getCanonicalName() );
        fmt0 = getString(R.string.transport_connecting);
        fmt1 = getString(R.string.transport_transfered);
        // Started last so run() sees every field set above.
        serviceThread.start();
        Log.i("GALNOLOR", SUB_TAG + "Successfully created.");
    }

    @Override
    public void onDestroy(){
        // Waiting first keeps the wake lock and notification manager usable while run() may still
        // touch them.
        waitThr();
        notifyManager.cancel(NOTIFICATION_TRANSPORT);
        wakeLockManager.cleanupWakeLock(wakeLock);
        Log.i("GALNOLOR", SUB_TAG + "Successfully destroyed.");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent){
        // Binding is not supported.
        return null;
    }
}
