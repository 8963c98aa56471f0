/*
 * Downloads packets from FTP servers into the local sync packets directory, as a one-shot service.
 * onCreate loads the settings, then starts one worker thread running run(). run tries each
 * configured server in order: connect, TLS negotiation, login, then pull_dir. A listener counts
 * the downloaded files and bytes and updates an ongoing progress notification. The first server
 * that completes without error ends the loop. An "exchange" packet records success or failure,
 * user notifications report the outcome, a cleanup alarm clears them, and the next sync alarm is
 * armed before the service stops itself. onDestroy joins the worker before releasing notifications
 * and the wake lock.
 */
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
 * The service is its own Runnable. One worker thread runs per service instance, and later start
 * commands do not start another pass.
 */
public class svc_sync extends Service implements Runnable {
    private static final String SUB_TAG = "svc_sync: ";
    private static final String POWER_WAKEUP = "sync->wakeup";
    private static final String SRV_PATH = "transport->sync->path";
    private static final String EXCHANGE = "exchange";
    private static final String EXCHANGE_SUCCESS = "success";
    private static final String EXCHANGE_FAILED = "failed";
    /**
     * TRANSPORT is the ongoing progress notification. ALERT is shared by the success and error
     * notifications, so each replaces the other.
     */
    private static final int NOTIFICATION_TRANSPORT = 1006;
    private static final int NOTIFICATION_ALERT = 1007;

    // managers:
    private NotificationManager notifyManager;
    private PendingIntent alarmIntent;
    private PendingIntent cleanupIntent;
    private AlarmHelper    alarmManager;
    private WakeLockHelper wakeLockManager;
    private PowerManager.WakeLock wakeLock;
    private PacketManager exchange;
    private MyLocation myLoc;

    // synchro params:
    private int alarmTimeout;
    private int connectTimeout;
    private int recvTimeout;
    private int sendTimeout;
    private String userID, userPasswd;
    private String srvPath;
    private String fmt0, fmt1;
    private String[] servers;
    private boolean epsv, ccc, cdc;

    /**
     * A Thread can be started only once, so one service instance performs exactly one sync pass.
     */
    private final Thread serviceThread = new Thread( this, "svc_sync" );

    /**
     * These defaults apply only until onCreate, which overwrites each configurable field from
     * properties with its own defaults, for example a connect timeout of 30 instead of 20.
     */
    public svc_sync()
    {
        alarmIntent = null;
        cleanupIntent = null;
        notifyManager = null;
        alarmManager = null;
        wakeLockManager = null;
        wakeLock = null;
        exchange = null;
        myLoc = null;
        alarmTimeout = 0;
        connectTimeout = 20;
        recvTimeout = 10;
        sendTimeout = 10;
        userID = userPasswd = null;
        srvPath = fmt0 = fmt1 = null;
        servers = null;
        epsv = true;
        ccc = true;
        cdc = true;
    }

    /**
     * Fired by the alarm from registerCleanup. It removes the success or error alert after it has
     * been shown for a while.
     */
    public static class Cleanup extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            NotificationManager notifyManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notifyManager.cancel( NOTIFICATION_ALERT );
        }
    }

    public static class Alarm extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Both the periodic alarm and a tap on the error notification arrive here, and they
            // are passed on to LifecycleService under the name "sync".
            LifecycleService.touch(context, "sync");
        }
    }

    private static long fileSize( String path )
    {
        // File.length returns 0 for a path that does not exist, so a missing file adds nothing to
        // the byte total.
        return new File(path).length();
    }

    private void notifySuccess( String server, int packets )
    {
        // From API 26 a notification needs a channel, so the channel id is passed only there.
        final Notification.Builder b = (android.os.Build.VERSION.SDK_INT < 26) ?
                new Notification.Builder(this) : new Notification.Builder(this, "com.galnolor.mobile.EXCHANGE");

        // The title is formatted with the packet count and the text with the server that delivered
        // them.
        b.setContentTitle(String.format(getString(R.string.sync_success_title), packets));
        b.setContentText( String.format(getString(R.string.sync_success_msg), server) );
        b.setSmallIcon( R.drawable.sync_success );
        b.setOnlyAlertOnce( true );

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            b.setColor( getResources().getColor(R.color.notificationbgcolor) );
            b.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        b.setPriority( Notification.PRIORITY_DEFAULT );

        if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ){
            b.setContentInfo(getString(R.string.app_name));
        }

        notifyManager.notify( NOTIFICATION_ALERT, b.build() );
    }

    private void notifyError()
    {
        // FLAG_IMMUTABLE is added only from API 30. On older releases FLAG_UPDATE_CURRENT alone is
        // used.
        final int flags = Build.VERSION.SDK_INT >= 30 ? (
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE ) : PendingIntent.FLAG_UPDATE_CURRENT;
        final Notification.Builder b = (android.os.Build.VERSION.SDK_INT < 26) ?
                new Notification.Builder(this) : new Notification.Builder(this, "com.galnolor.mobile.WARNINGS");

        // Tapping the error notification broadcasts to the Alarm receiver, the same route the
        // periodic sync alarm takes.
        final Intent openintent = new Intent(this, Alarm.class);

        b.setContentTitle(getString(R.string.sync_failed_title));
        b.setContentText(getString(R.string.sync_failed_msg));
        b.setSmallIcon( R.drawable.exchange_failed );
        b.setOnlyAlertOnce( true );

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            b.setColor( getResources().getColor(R.color.alertcolor) );
            b.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        // Group calls exist from API 20 (KITKAT_WATCH). The alert is marked as the summary of the
        // warnings group.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ) {
            b.setGroup("com.galnolor.mobile.WARNINGS");
            b.setGroupSummary(true);
        }

        b.setPriority( Notification.PRIORITY_HIGH );

        if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ){
            b.setContentInfo(getString(R.string.app_name));
        }

        b.setContentIntent( PendingIntent.getBroadcast(this, 0, openintent, flags) );

        notifyManager.notify( NOTIFICATION_ALERT, b.build() );
    }

    private void registerAlarm()
    {
        registerAlarm( alarmTimeout );
    }

    private void registerAlarm( int wakeup )
    {
        if( wakeup > 0 ) {
            alarmIntent = alarmManager.register(Alarm.class, wakeup);
            if( alarmIntent == null ){
                Log.w("GALNOLOR", SUB_TAG + "Unable to register alarm.");
            }else{
                Log.i("GALNOLOR", SUB_TAG + String.format("Alarm: %d sec.", wakeup));
            }
        }
    }

    private void registerCleanup()
    {
        // The cleanup alarm fires after 3 * 60 = 180, in the seconds unit the alarm log reports,
        // so alerts are cancelled about three minutes after they are posted.
        cleanupIntent = alarmManager.register( Cleanup.class, 3 * 60L );
    }

    private File getPacketsDir()
    {
        return Global.getPacketsDir( this, "/profile/sync" );
    }

    private void waitThr()
    {
        try{
            // Joining is skipped when the worker has already finished or was never started. An
            // interrupt or other exception is only logged.
            if( serviceThread.isAlive() ) {
                Log.d("GALNOLOR", SUB_TAG + "Waiting thread.");
                serviceThread.join();
            }
        }catch( Exception e ){
            Log.e("GALNOLOR", e.toString() );
        }
    }

    private void writeXmlPacket( String status, int packets, int corrupted, long size, long duration, String msg )
    {
        final Date now = new Date();
        final Location location = myLoc.get();
        final PacketParams p = new PacketParams();

        p.put("fix_dt", Global.fmtDateTime(now), false);
        p.put("satellite_dt", Global.fmtSatelliteDate(location), false);
        p.put("latitude", Global.fmtLatitude(location), false);
        p.put("longitude", Global.fmtLongitude(location), false);
        p.put("mode", "sync", false );
        p.put("status", status, false );
        p.put("packets", packets);
        p.put("corrupted", corrupted);
        p.put("bytes", size);
        p.put("duration", duration);
        p.put("msg", msg, true );

        exchange.compile(now, p);
    }

    /**
     * Both overloads reuse the same builder and the TRANSPORT id, so each update replaces the
     * single ongoing progress notification.
     */
    private void progress( android.app.Notification.Builder b, String msg )
    {
        b.setContentText( msg );
        notifyManager.notify(NOTIFICATION_TRANSPORT, b.build() );
    }

    private void progress( android.app.Notification.Builder b, String msg, int progress, int max )
    {
        b.setContentText( msg );
        // The progress bar is determinate: max is the total file count and progress the files
        // handled so far.
        b.setProgress( max, progress, false );
        notifyManager.notify(NOTIFICATION_TRANSPORT, b.build() );
    }

    private int corruptedPackets( File packets )
    {
        File[] files;
        int counter = 0;
        // listFiles returns null when the directory is missing or unreadable, and then the count
        // stays 0.
        if( (files = packets.listFiles()) != null ){
            for( File f : files ) {
                // validate() returns 1 for a well-formed packet
                counter += ( PacketManager.validate( f.getAbsolutePath() ) != 1 ) ? 1 : 0;
            }
        }
        return counter;
    }

    private boolean isValid()
    {
        // Sync runs only with at least one server and non-empty user id, password and server path.
        // An empty server property yields a zero-length array and fails here.
        return servers != null && servers.length > 0 && !Global.isEmptyString( userID ) && !Global.isEmptyString( userPasswd ) && !Global.isEmptyString( srvPath );
    }

    @Override
    public void run()
    {
        final Notification.Builder bld = (Build.VERSION.SDK_INT < 26) ? new Notification.Builder(this)
                : new Notification.Builder(this, "com.galnolor.mobile.EXCHANGE");
        // Notification state is read once per pass. Below API 24 notifications are taken as
        // enabled, and below API 29 as not paused.
        final boolean notifOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? notifyManager.areNotificationsEnabled() : true;
        final boolean notifPaused = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? notifyManager.areNotificationsPaused() : false;

        final File dir = getPacketsDir();
        // Atomic holders let the anonymous listener update counters declared as final locals. They
        // accumulate across all servers tried in this pass.
        final AtomicInteger packets = new AtomicInteger(0);
        final AtomicInteger ztop = new AtomicInteger(0);
        final AtomicLong totalBytes = new AtomicLong(0);

        // The wake lock is held for at most 30 * 60000 = 1,800,000 ms (30 minutes), and the
        // finally block releases it if it is still held.
        wakeLock.acquire(30* 60000);
        try {
            // Any alert left from the previous pass is removed before a new attempt begins.
            notifyManager.cancel(NOTIFICATION_ALERT);

            if (isValid() && Global.isNetworkConnected(this)){
                Log.i("GALNOLOR", SUB_TAG + "Receiving packet(s) - BEGIN.");

                Global.sendBroadcast(this, "com.galnolor.mobile.svc_sync.begin");

                bld.setContentTitle(getString(R.string.sync_title));
                bld.setSmallIcon(android.R.drawable.ic_popup_sync);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    bld.setColor(getResources().getColor(R.color.notificationbgcolor));
                    bld.setVisibility(Notification.VISIBILITY_PUBLIC);
                }
                bld.setAutoCancel(false);
                bld.setOngoing(true);
                if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ){
                    bld.setContentInfo(getString(R.string.app_name));
                }

                // Starting at -1 means that if every server fails to connect, the pass is recorded
                // as failed.
                int ftpErrCode = -1;
                long duration = 0;
                // Servers are tried in configuration order. Any non-zero result moves on to the
                // next server, and the first result of zero stops the loop.
                for (String server : servers) {

                    if (notifOn && !notifPaused) progress(bld, String.format(fmt0, server));

                    Uri uri = Uri.parse(server);
                    Object clnt = FTPClient.connect(uri.getHost(), uri.getPort(), connectTimeout, recvTimeout, sendTimeout, epsv);

                    // A failed connection resets the code to -1, so a server that cannot be
                    // reached counts as a failure even after an earlier positive code.
                    if (clnt == null) {
                        ftpErrCode = -1;
                        continue;
                    }

                    // Timing starts only after the connection is made, so connect time is not
                    // included in the duration.
                    long startedAt = System.currentTimeMillis();

                    // Each step runs only if the previous one returned 0: AUTH TLS, then login,
                    // then optional PROT and CCC.
                    if ((ftpErrCode = FTPClient.authtls(clnt)) == 0) {
                        ftpErrCode = FTPClient.login(clnt, userID, userPasswd);
                    }

                    // PROT is sent only when cdc is false. With the default cdc = true it is
                    // skipped.
                    if (ftpErrCode == 0 && !cdc) {
                        ftpErrCode = FTPClient.prot(clnt);
                    }

                    if (ftpErrCode == 0 && ccc) {
                        ftpErrCode = FTPClient.ccc(clnt);
                    }

                    if (ftpErrCode == 0) {
                        // The listener is called per file. flag tells a fresh download from a file
                        // that already exists locally, and pulled/total give the position in the
                        // listing.
                        ftpErrCode = FTPClient.pull_dir(clnt, srvPath, dir, new FTPClient.OnPullListener() {

                            @Override
                            public void onPull(String fname, String fpath, int flag, int pulled, int total) {
                                if (flag == FTPClient.PULLFLAG_DOWNLOADED) {
                                    final long fsize = fileSize(fpath);

                                    if (notifOn && !notifPaused) {
                                        // The percentage is rounded up and capped at 100. For
                                        // example, pulled 1 of 3 gives ceil(33.3) = 34, and 3 of 3
                                        // gives 100.
                                        progress(bld, String.format(fmt1, server, (int) Math.min(Math.ceil(pulled * 100.0 / total), 100)), pulled, total);
                                    }

                                    Log.i("GALNOLOR", SUB_TAG + String.format("%1$s GET %3$d bytes %2$s.", server, fname, fsize));
                                    packets.addAndGet(1);
                                    totalBytes.addAndGet(fsize);

                                    // Files whose names start with "zztop" are counted separately;
                                    // they count as packets but cannot by themselves trigger the
                                    // success notification.
                                    if (fname.startsWith("zztop"))
                                        ztop.addAndGet(1);
                                } else if (flag == FTPClient.PULLFLAG_EXIST) {
                                    if (notifOn && !notifPaused) {
                                        progress(bld, String.format(fmt1, server, (int) Math.min(Math.ceil(pulled * 100.0 / total), 100)), pulled, total);
                                    }
                                } else if (pulled == 1) {
                                    // When the first listener call is neither a download nor an
                                    // existing file, the bar starts at 0%.
                                    if (notifOn && !notifPaused) {
                                        progress(bld, String.format(fmt1, server, 0), 0, total);
                                    }
                                }
                            }
                        });
                    }

                    FTPClient.quit(clnt);
                    // The duration adds up the session time of every server tried, from after
                    // connect until QUIT.
                    duration += System.currentTimeMillis() - startedAt;
                    FTPClient.disconnect(clnt);

                    // With zero downloads nothing is written or shown, but the loop still stops at
                    // this server.
                    if (ftpErrCode == 0) {
                        if (packets.get() > 0) {
                            Global.sendBroadcast(this, "com.galnolor.mobile.svc_sync.success");
                            writeXmlPacket(EXCHANGE_SUCCESS, packets.get(), corruptedPackets(dir), totalBytes.get(), duration, server);
                            // Notifies only if at least one downloaded file lacks the "zztop"
                            // prefix: for example, 3 packets with 3 zztop files posts nothing.
                            if (packets.get() > ztop.get() && notifOn && !notifPaused) {
                                notifySuccess(server, packets.get());
                            }
                            registerCleanup();
                        }
                        break;
                    }
                }

                // Only a negative final code is recorded as failure. A positive code from the last
                // server tried writes neither packet.
                if (ftpErrCode < 0) {
                    writeXmlPacket(EXCHANGE_FAILED, packets.get(), corruptedPackets(dir), totalBytes.get(), duration, null);
                    if (notifOn && !notifPaused) {
                        notifyError();
                    }
                    registerCleanup();
                }

                Global.sendBroadcast(this, "com.galnolor.mobile.svc_sync.end");
                Log.i("GALNOLOR", SUB_TAG + "Receiving packet(s) - END.");
            }

            // The progress notification is removed on every path, including when the configuration
            // is invalid or there is no network.
            notifyManager.cancel(NOTIFICATION_TRANSPORT);
            // The next sync alarm is armed whatever the outcome, using the interval read in
            // onCreate.
            registerAlarm();

        }finally{
            if( wakeLock.isHeld() )
                wakeLock.release();
        }

        // Called on the worker thread, which triggers onDestroy. There, waitThr joins this thread
        // as it finishes.
        this.stopSelf();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        final Properties props = Props.getInstance(this);

        myLoc = ((Main)getApplication()).myLoc();
        notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        alarmManager = AlarmHelper.getInstance(this);
        wakeLockManager = WakeLockHelper.getInstance(this);

        // The property is in minutes, with a floor of 5, then converted to seconds: the default 20
        // gives 1200 s, and a configured 3 is raised to 5, giving 300 s.
        alarmTimeout = Math.max( Props.get( props, POWER_WAKEUP, 20 ) , 5 ) * 60;
        srvPath = Props.get( props, SRV_PATH, "/sync" );
        final String srvList = Props.get( props, "transport->pack->servers", "" ).trim();
        // Splitting an empty string would give one empty server, so the empty case is handled
        // first. Otherwise the list is split on runs of spaces after trimming.
        servers = srvList.isEmpty() ? new String[0] : srvList.split( " +" );
        userID = Props.get( props, "user_id", null );
        userPasswd = Props.get( props, "user_key", null );
        // These timeouts are passed directly to FTPClient.connect. The defaults are 30, 60 and 60.
        connectTimeout = Props.get( props, "transport->connect_timeout", 30 );
        recvTimeout = Props.get( props, "transport->recv_timeout", 60 );
        sendTimeout = Props.get( props, "transport->send_timeout", 60 );
        epsv = Props.get( props, "transport->ftp->epsv", true );
        ccc = Props.get( props, "transport->ftp->ccc", true );
        cdc = Props.get( props, "transport->ftp->cdc", true );

        wakeLock = wakeLockManager.getWakeLock(svc_sync.class.getCanonicalName());
        exchange = PacketManager.getInstance(this, props, EXCHANGE, "/profile/acts" );

        fmt0 = getString( R.string.transport_connecting );
        fmt1 = getString( R.string.transport_downloaded );

        // The worker starts last, so run sees every field set above.
        serviceThread.start();

        Log.i("GALNOLOR", SUB_TAG + "Successfully created.");
    }

    /**
     * Joining the worker first ensures that the progress cancel and wake-lock cleanup below happen
     * after run has finished using them.
     */
    @Override
    public void onDestroy()
    {
        // waits thread:
        waitThr();

        // removes notifications:
        notifyManager.cancel(NOTIFICATION_TRANSPORT);

        // releases wakelock:
        wakeLockManager.cleanupWakeLock( wakeLock );

        Log.i("GALNOLOR", SUB_TAG + "Successfully destroyed.");
        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        super.onStartCommand(intent, flags, startId );
        // START_NOT_STICKY means the system does not recreate the service after it is killed. The
        // next pass comes from the alarm.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        return null;
    }

}
