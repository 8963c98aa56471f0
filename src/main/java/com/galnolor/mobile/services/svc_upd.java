/*
 * Runs one background pass that downloads update packets from FTP servers over TLS and applies
 * them. onCreate reads connection settings and the startup service list, then starts a worker
 * thread running run(). run() tries each configured server in order until one succeeds, downloads
 * into the upd packets directory, deletes root files that match no packet, unpacks through Updater
 * and records the result as an exchange packet. Based on what the unpack reported, it restarts
 * services, sends broadcasts and posts notices, then re-arms its alarm and stops itself. The
 * nested receivers and activity handle the alarm, removal of the failure notice and the
 * user-driven package install.
 */
package com.galnolor.mobile.services;

import android.app.Activity;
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
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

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
import com.galnolor.mobile.Updater;
import com.galnolor.mobile.WakeLockHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Acts as both the Service and the Runnable of its own worker thread; fields set in onCreate are
 * read by run() on that thread.
 */
public class svc_upd extends Service implements Runnable {
    private static final String SUB_TAG = "svc_upd: ";
    /**
     * Separate notification ids let the progress, failure and install notices be posted and
     * cancelled independently; the static receivers and ExecuteTask reuse the last two.
     */
    private static final int NOTIFICATION_TRANSPORT = 1008;
    private static final int NOTIFICATION_ALERT = 1009;
    private static final int NOTIFICATION_INSTALL_UPDATES = 1017;
    private static final String SRV_PATH = "transport->upd->path";
    private static final String WAKEUP = "upd->wakeup";
    /**
     * Preference key for a space-separated list of service names; it is compared before and after
     * a reconfiguration.
     */
    private static final String SERVICES = "onstartup";
    private static final String EXCHANGE = "exchange";
    private static final String EXCHANGE_SUCCESS = "success";
    private static final String EXCHANGE_FAILED = "failed";

    private PendingIntent alarmIntent = null;
    private PendingIntent cleanupIntent = null;

    private NotificationManager notifyManager = null;
    private AlarmHelper alarmManager = null;
    private WakeLockHelper wakeLockManager = null;
    private PowerManager.WakeLock wakeLock = null;
    private PacketManager exchange = null ;
    private MyLocation myLoc = null ;

    /**
     * Alarm period in seconds; zero means no alarm is scheduled.
     */
    private int alarmTimeout = 0;
    /**
     * Initial timeouts passed to FTPClient.connect; onCreate replaces them with configured values,
     * defaulting to 30, 60 and 60.
     */
    private int connectTimeout = 20;
    private int recvTimeout = 10;
    private int sendTimeout = 10;

    private String userID = null;
    private String userPasswd = null;
    private String srvPath = null;

    /**
     * Format strings for the progress notice: msg0 and msg2 take the server, and msg1 takes the
     * server and a whole percentage.
     */
    private String msg0 = null;
    private String msg1 = null;
    private String msg2 = null;

    /**
     * servers comes from splitting the configured list on single spaces, so an empty setting
     * yields one empty entry, which isValid rejects.
     */
    private String servers[] = null;
    private String services[] = null;

    /**
     * epsv is passed to connect; ccc decides whether FTPClient.ccc is sent after PROT.
     */
    private boolean epsv = true;
    private boolean ccc = true;

    /**
     * Created with this object as its Runnable, started once in onCreate and joined in onDestroy.
     */
    private final Thread serviceThread = new Thread(this, "svc_upd");

    /**
     * Length in bytes of a downloaded file; File.length gives 0 when the file is missing.
     */
    private static long fileSize(String file) {
        return new File(file).length();
    }

    /**
     * Posts an ongoing notice that does not cancel itself, saying updates are ready. Tapping it
     * opens ExecuteTask in a fresh task. It stays until run finds no update or ExecuteTask.update
     * cancels it.
     */
    private void notifySuccess() {
        final Notification.Builder builder;
        if(Build.VERSION.SDK_INT < 26) builder = new Notification.Builder(this);
        else builder = new Notification.Builder(this, "com.galnolor.mobile.WARNINGS");

        // create explicit intent
        Intent intent = new Intent(this, ExecuteTask.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setPackage(getPackageName());

        builder.setContentTitle(getString(R.string.upd_title));
        builder.setContentText(getString(R.string.upd_success));
        builder.setSmallIcon(android.R.drawable.stat_sys_warning);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        if(Build.VERSION.SDK_INT >= 21) {
            builder.setColor(getResources().getColor(R.color.alertcolor));
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        if(Build.VERSION.SDK_INT >= 20) {
            builder.setGroup("com.galnolor.mobile.WARNINGS");
            builder.setGroupSummary(true);
        }
        builder.setPriority(Notification.PRIORITY_MAX);
        if(Build.VERSION.SDK_INT <= 23) builder.setContentInfo(getString(R.string.app_name));

        // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent; the immutable flag is
        // added only from API 30.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT |
                (Build.VERSION.SDK_INT >= 30? PendingIntent.FLAG_IMMUTABLE : 0) ));

        notifyManager.notify(NOTIFICATION_INSTALL_UPDATES, builder.build());
    }

    /**
     * Failure notice whose tap broadcasts to the Alarm receiver, which hands upd to
     * LifecycleService.touch; the Cleanup receiver scheduled after a failure removes it later.
     */
    private void notifyError() {
        final Notification.Builder builder;
        if(Build.VERSION.SDK_INT < 26) builder = new Notification.Builder(this);
        else builder = new Notification.Builder(this, "com.galnolor.mobile.WARNINGS");

        Intent intent = new Intent(this, svc_upd.Alarm.class);

        builder.setContentTitle(getString(R.string.upd_title));
        builder.setContentText(getString(R.string.upd_failed));
        builder.setSmallIcon(R.drawable.exchange_failed);
        builder.setOnlyAlertOnce(true);
        if(Build.VERSION.SDK_INT >= 21) {
            builder.setColor(getResources().getColor(R.color.alertcolor));
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        if(Build.VERSION.SDK_INT >= 20) {
            builder.setGroup("com.galnolor.mobile.WARNINGS");
            builder.setGroupSummary(true);
        }
        builder.setPriority(Notification.PRIORITY_HIGH);
        if(Build.VERSION.SDK_INT <= 23) builder.setContentInfo(getString(R.string.app_name));

        builder.setContentIntent(PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT |
                (Build.VERSION.SDK_INT >= 30? PendingIntent.FLAG_IMMUTABLE : 0) ));

        notifyManager.notify(NOTIFICATION_ALERT, builder.build());
    }

    private void registerAlarm() { registerAlarm(alarmTimeout); }

    /**
     * Schedules the Alarm receiver after timeout seconds through AlarmHelper. A zero timeout
     * schedules nothing, and a null PendingIntent only logs a warning.
     */
    private void registerAlarm(int timeout) {
        if(timeout == 0) return;
        alarmIntent = alarmManager.register(Alarm.class, timeout);
        if(alarmIntent == null) Log.w("GALNOLOR", SUB_TAG+"Unable to register alarm.");
        else Log.i("GALNOLOR", SUB_TAG+String.format("Alarm: %d sec.", timeout));
    }

    /**
     * Schedules Cleanup with a delay of 180 through the same helper, so the failure notice is
     * removed later.
     */
    private void registerCleanup() {
        cleanupIntent = alarmManager.register(Cleanup.class, 180L);
    }

    private File getPacketsDir() { return Global.getPacketsDir(this, "/profile/upd"); }

    private File getRootDir() { return Global.getRootDir(this) ; }

    /**
     * Blocks the caller until the worker thread ends, so onDestroy does not tear down what run()
     * still uses; any exception from join is only logged.
     */
    private void waitThr() {
        try {
            if(serviceThread.isAlive()) {
                Log.d("GALNOLOR", SUB_TAG+"Waiting thread.");
                serviceThread.join();
            }
        }
        catch(Exception e) { Log.e("GALNOLOR", e.toString()); }
    }

    /**
     * Records one exchange result with the current time, the last known location, counts, bytes,
     * elapsed milliseconds and a message. It hands the result to the PacketManager set up for the
     * acts directory.
     */
    private void writeXmlPacket(String status, int num, long bytes, long duration, int corrupted, String msg) {
        Date cur_date = new Date();
        Location loc = myLoc.get();
        PacketParams params = new PacketParams();

        params.put("fix_dt", Global.fmtDateTime(cur_date), false);
        params.put("satellite_dt", Global.fmtSatelliteDate(loc), false);
        params.put("latitude", Global.fmtLatitude(loc), false);
        params.put("longitude", Global.fmtLongitude(loc), false);
        params.put("mode", "upd", false);
        params.put("status", status, false);
        params.put("packets", num);
        params.put("corrupted", corrupted);
        params.put("bytes", bytes);
        params.put("duration", duration);
        params.put("msg", msg, true);

        exchange.compile(cur_date, params);
    }

    /**
     * The module name is the part before the first plus sign, so a packet named core+12 maps to
     * core; a name without a plus maps to itself.
     */
    private static String getModuleName(String packet) {
        return packet.split("\\+")[0];
    }

    private static boolean packexist(String[] packets, String cur_package) {
        for(String packet : packets) if(cur_package.equals(getModuleName(packet))) return true;
        return false;
    }

    /**
     * Deletes each plain file in rootDir whose name matches no packet's module name. With packets
     * core+3 and ui+1, root files core and ui stay while old is removed; directories are never
     * touched. If the packet directory is empty or unreadable nothing is deleted, so an empty
     * packet list cannot clear the root.
     */
    private void junkControl(File rootDir, File packetsDir) {
        String[] files = rootDir.list();
        String[] packets = packetsDir.list();
        boolean res;
        if(packets!=null && files!=null && packets.length>0) {
            for (String file : files) {
                if (!packexist(packets, file)) {
                    File f = Global.getFile(rootDir, file);
                    if (f != null && f.isFile()) {
                        res = f.delete();
                        Log.d("GALNOLOR", SUB_TAG + String.format("[junk control] \"%1$s\" deleted %2$s", file, res ? "successfully" : "with errors..."));
                    }
                }
            }
        }
    }

    private void progress(Notification.Builder builder, String text){
        builder.setContentText(text);
        notifyManager.notify(NOTIFICATION_TRANSPORT, builder.build());
    }

    /**
     * setProgress takes the maximum first, so total is the bar length and progress is the filled
     * part.
     */
    private void progress(Notification.Builder builder, String text, int progress, int total){
        builder.setContentText(text);
        builder.setProgress(total, progress, false);
        notifyManager.notify(NOTIFICATION_TRANSPORT, builder.build());
    }

    /**
     * Counts the files in dir that validate does not accept; a missing or unreadable dir gives 0.
     */
    private int corruptedPackets(File dir) {
        File[] files = dir.listFiles();
        int total = 0;
        if(files != null) {
            for (File f : files) {
                // validate() returns 1 for a well-formed packet
                if (PacketManager.validate(f.getAbsolutePath()) != 1) total++;
            }
        }
        return total;
    }

    /**
     * Requires a non-empty first server, user id, key and remote path; only the first server entry
     * is checked, so later ones may still be empty.
     */
    private boolean isValid(){
        return (servers!=null && servers.length>0 && !Global.isEmptyString(servers[0]) && !Global.isEmptyString(userID) && !Global.isEmptyString(userPasswd) && !Global.isEmptyString(srvPath));
    }

    /**
     * Reads the startup list from the configuration file again and applies the difference against
     * the list read in onCreate.
     */
    private void restartServices() {
        Properties pref = Props.getInstance(this, "galnolor-droid.conf", true);
        String[] services_new = Props.get(pref, SERVICES, "").split(" ");
        restartServices(services_new);
    }

    /**
     * Stops services dropped from the list before starting newly added ones. With old a b and new
     * b c, a is stopped, c is started and b keeps running.
     */
    private void restartServices(String[] services_new) {
        stopServices(services, new HashSet<String>(Arrays.asList(services_new)));
        startServices(services_new, new HashSet<String>(Arrays.asList(services)));
    }

    private void stopServices(String[] services_old, HashSet<String> services_new) {
        for(String service : services_old) if(!services_new.contains(service)) Global.stopServices(this, service);
    }

    private void startServices(String[] services_new, HashSet<String> services_old) {
        for(String service : services_new) if(!services_old.contains(service)) Global.startServices(this, service);
    }

    /**
     * Worker body, run once per service instance.
     */
    @Override
    public void run() {
        final Notification.Builder nb;
        if(Build.VERSION.SDK_INT < 26) nb = new Notification.Builder(this);
        else nb = new Notification.Builder(this, "com.galnolor.mobile.EXCHANGE");
	
	// Before API 24 enablement cannot be queried, so notifications count as enabled, and pausing
	// can only be queried from API 29. Progress and result notices are posted only when
	// notifications are enabled and not paused.
	final boolean isNotificationEnabled = Build.VERSION.SDK_INT < 24 || notifyManager.areNotificationsEnabled();
        final boolean isNotificationPaused = Build.VERSION.SDK_INT >= 29 && notifyManager.areNotificationsPaused();

        final File root_dir = getRootDir();
        final File packets_dir = getPacketsDir();
        // These are atomic holders because the anonymous listeners below must capture effectively
        // final variables yet still update the values. They keep their totals across every server
        // tried.
        final AtomicBoolean fire_update = new AtomicBoolean(false);
        final AtomicBoolean fire_reconfiguration = new AtomicBoolean(false);
        final AtomicInteger packets = new AtomicInteger(0);
        final AtomicLong total_bytes = new AtomicLong(0);

        int res = -1;
        long time = 0, start_time;

        // A timed wake lock of 20 minutes keeps the CPU running during the transfer and lapses on
        // its own if run hangs; the finally block releases it earlier.
        wakeLock.acquire(20*60*1000);
        try {
            // Clears a failure notice left from an earlier pass before trying again.
            notifyManager.cancel(NOTIFICATION_ALERT);
            if(isValid() && Global.isNetworkConnected(this)) {
                Log.i("GALNOLOR", SUB_TAG + "Receiving packet(s) - BEGIN.");
                Global.sendBroadcast(this, "com.galnolor.mobile.svc_upd.begin");

                nb.setContentTitle(getString(R.string.upd_title));
                nb.setSmallIcon(android.R.drawable.ic_popup_sync);
                if (Build.VERSION.SDK_INT >= 21) {
                    nb.setColor(getResources().getColor(R.color.notificationbgcolor));
                    nb.setVisibility(Notification.VISIBILITY_PUBLIC);
                }
                nb.setAutoCancel(false);
                nb.setOngoing(true);
                if (Build.VERSION.SDK_INT <= 23) nb.setContentInfo(getString(R.string.app_name));

                // Labelled block, so a successful server can leave both the loop and the failure
                // check below with one break.
                tryOnce:
                {
                    for (String server : servers) {
                        if(isNotificationEnabled && !isNotificationPaused) progress(nb, String.format(msg0, server));
                        Uri uri = Uri.parse(server);
                        // Host and port come from the server URI; a null handle means the
                        // connection failed, and the else branch then sets res to -1.
                        Object ftp = FTPClient.connect(uri.getHost(), uri.getPort(), connectTimeout, recvTimeout, sendTimeout, epsv);
                        if (ftp != null) {
                            start_time = System.currentTimeMillis();
                            // Each step runs only if the previous one returned 0, so the first
                            // non-zero code stays in res and the download is skipped.
                            res = FTPClient.authtls(ftp);
                            if (res == 0) res = FTPClient.login(ftp, userID, userPasswd);
                            if (res == 0) res = FTPClient.prot(ftp);
                            if (res == 0 && ccc) res = FTPClient.ccc(ftp);
                            if (res == 0) {
                                res = FTPClient.pull_dir(ftp, srvPath, getPacketsDir(), new FTPClient.OnPullListener() {
                                    @Override
                                    public void onPull(String name, String path, int status, int count, int total) {
                                        // Percent example: count 3 of total 8 gives ceil(37.5) =
                                        // 38, and the min caps the value at 100. Only newly
                                        // downloaded files add to the packet and byte totals;
                                        // files already present move the bar without being
                                        // counted.
                                        if (status == FTPClient.PULLFLAG_DOWNLOADED) {
                                            final long size = fileSize(path);
                                            if(isNotificationEnabled && !isNotificationPaused) progress(nb, String.format(msg1, server, (int) Math.min(Math.ceil(100.0 * count / total), 100)), count, total);
                                            Log.i("GALNOLOR", SUB_TAG + String.format("%1$s, GET %3$d bytes %2$s.", server, name, size));
                                            packets.addAndGet(1);
                                            total_bytes.addAndGet(size);
                                        } else if (status == FTPClient.PULLFLAG_EXIST) {
                                            if(isNotificationEnabled && !isNotificationPaused) progress(nb, String.format(msg1, server, (int) Math.min(Math.ceil(100.0 * count / total), 100)), count, total);
                                        } else if(count == 1) {
                                            // Any other status on the first item resets the bar to
                                            // 0 percent.
                                            if(isNotificationEnabled && !isNotificationPaused) progress(nb, String.format(msg1, server, 0), 0, total);
                                        }
                                    }
                                });
                            }
                            // quit and disconnect run whatever res is. time adds only the span
                            // from just after connect until quit, summed over every server tried.
                            FTPClient.quit(ftp);
                            time += System.currentTimeMillis() - start_time;
                            FTPClient.disconnect(ftp);
                            if (res == 0) {
                                if(isNotificationEnabled && !isNotificationPaused) progress(nb, String.format(msg2, server));
                                // Root files with no matching packet are deleted, using the
                                // freshly downloaded packet list, before unpacking.
                                junkControl(root_dir, packets_dir);
                                // Updater.unpack reports new packages and new configuration
                                // through these callbacks, which only raise flags that are acted
                                // on below.
                                Updater.unpack(this, root_dir, packets_dir, new Updater.OnUpdaterListener() {
                                    @Override
                                    public void newPackage(String path) {
                                        fire_update.set(true);
                                    }

                                    @Override
                                    public void newConfig(String path) {
                                        fire_reconfiguration.set(true);
                                    }
                                });

                                // A success packet is written only when something happened: a new
                                // package, a new configuration or at least one downloaded file. A
                                // pass that found everything already present writes nothing.
                                if (fire_update.get() || fire_reconfiguration.get() || packets.get() > 0) {
                                    ArrayList<String> alarms = new ArrayList<String>();
                                    if (fire_update.get()) alarms.add("INSTALL_UPDATE");
                                    if (fire_reconfiguration.get()) alarms.add("CHANGE_CONFIGURATION");
                                    // Example message: with both flags set, it is the server
                                    // followed by (fired INSTALL_UPDATE, CHANGE_CONFIGURATION
                                    // alarm).
                                    String msg;
                                    if (!alarms.isEmpty())
                                        msg = String.format("%1$s (fired %2$s alarm)", server, TextUtils.join(", ", alarms));
                                    else msg = server;
                                    writeXmlPacket(EXCHANGE_SUCCESS, packets.get(), total_bytes.get(), time, corruptedPackets(packets_dir), msg);
                                }
                                // Changed services are restarted before the reconfiguration
                                // broadcast goes out.
                                if (fire_reconfiguration.get()) {
                                    restartServices();
                                    Global.sendBroadcast(this, "com.galnolor.mobile.svc_upd.CHANGE_CONFIGURATION");
                                }
                                // With a new package the ongoing install notice is posted;
                                // otherwise any earlier notice is removed and NONE_UPDATES is
                                // broadcast.
                                if (fire_update.get()) {
                                    if(isNotificationEnabled && !isNotificationPaused) notifySuccess();
                                    Global.sendBroadcast(this, "com.galnolor.mobile.svc_upd.INSTALL_UPDATE");
                                } else {
                                    notifyManager.cancel(NOTIFICATION_INSTALL_UPDATES);
                                    Global.sendBroadcast(this, "com.galnolor.mobile.svc_upd.NONE_UPDATES");
                                }
                                break tryOnce;
                            }
                        } else {
                            // A failed connect replaces the code from any earlier server.
                            res = -1;
                        }
                    }
                    // can't connect:
                    if (res < 0) {
                        // Only negative codes count as failure here: if the last server tried
                        // returned a positive code, no failure packet, notice or cleanup follows.
                        writeXmlPacket(EXCHANGE_FAILED, packets.get(), total_bytes.get(), time, corruptedPackets(packets_dir), null);
                        if(isNotificationEnabled && !isNotificationPaused) notifyError();
                        registerCleanup();
                    }
                }
                Global.sendBroadcast(this, "com.galnolor.mobile.svc_upd.end");
                Log.i("GALNOLOR", SUB_TAG+"Receiving packet(s) - END.");
            }
            // Runs whether or not an exchange was attempted, so an invalid configuration or a
            // missing network still re-arms the alarm.
            notifyManager.cancel(NOTIFICATION_TRANSPORT);
            registerAlarm();
        } finally {
            // Released in finally, so an exception during the pass does not keep the lock held
            // until its timeout.
            if(wakeLock.isHeld()) wakeLock.release();
        }
        // Stopping the service leads to onDestroy, whose join returns once this method exits.
        stopSelf();
    }

    /**
     * CALLBACKS
     */
    @Override
    public void onCreate() {
        super.onCreate();

        final Properties pref = Props.getInstance(this);
        myLoc = ((Main)getApplication()).myLoc();
        notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        alarmManager = AlarmHelper.getInstance(this);
        wakeLockManager = WakeLockHelper.getInstance(this);

        // Wake-up period in minutes, default 40. For example, 5 becomes max(5,20)*60 = 1200
        // seconds, and 40 becomes 2400.
        alarmTimeout = Props.get(pref, WAKEUP, 40);
        // A minimum invocation period of 20 minutes must be set.
        alarmTimeout = Math.max(alarmTimeout, 20)*60;

        srvPath = Props.get(pref, SRV_PATH, "/upd");
        // Download servers come from the pack transport key, split on single spaces; run parses
        // each entry as a URI.
        servers = Props.get(pref, "transport->pack->servers", "").split(" ");
        userID = Props.get(pref, "user_id");
        userPasswd = Props.get(pref, "user_key");
        connectTimeout = Props.get(pref, "transport->connect_timeout", 30);
        recvTimeout = Props.get(pref, "transport->recv_timeout", 60);
        sendTimeout = Props.get(pref, "transport->send_timeout", 60);

        epsv = Props.get(pref, "transport->ftp->epsv", true);
        ccc = Props.get(pref, "transport->ftp->ccc", true);

        // Startup service list as it was at creation; restartServices compares the reloaded list
        // against it.
        services = Props.get(pref, SERVICES, "").split(" ");
        wakeLock = wakeLockManager.getWakeLock(svc_upd.class.getCanonicalName());

        // Exchange results go to the acts profile directory, not the upd packets directory that
        // downloads fill.
        exchange = PacketManager.getInstance(this, pref, EXCHANGE, "/profile/acts");

        msg0 = getString(R.string.transport_connecting);
        msg1 = getString(R.string.transport_downloaded);
        msg2 = getString(R.string.upd_unpacking);

        // Started last, so every field above is set before run reads it.
        serviceThread.start();

        Log.i("GALNOLOR", SUB_TAG+"Successfully created.");
    }

    @Override
    public void onDestroy() {
        // Waits for run to finish before cancelling its progress notice and cleaning up the wake
        // lock.
        waitThr();
        notifyManager.cancel(NOTIFICATION_TRANSPORT);	
        wakeLockManager.cleanupWakeLock(wakeLock);
        Log.i("GALNOLOR", SUB_TAG+"Successfully destroyed.");
        super.onDestroy();
    }

    /**
     * Work begins in onCreate, so extra start requests while the instance lives start no second
     * pass; NOT_STICKY keeps the system from recreating the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Fired by the periodic alarm and by tapping the failure notice; it passes upd to
     * LifecycleService.touch.
     */
    public static class Alarm extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LifecycleService.touch(context, "upd");
        }
    }

    /**
     * Removes the failure notice when the cleanup alarm fires, using the receiver context's
     * NotificationManager.
     */
    public static class Cleanup extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ALERT);
        }
    }

    /**
     * Opened from the success notice to install downloaded packages. On API 26 and up, if install
     * permission is missing, it first sends the user to the unknown-sources setting for this app.
     */
    public static class ExecuteTask extends Activity {
        private static final int REQUEST_INSTALL_PERMISSION = 3122;
        private static final int REQUEST_INSTALL_COMPLETE = 3123;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if(Build.VERSION.SDK_INT >= 26) {
                if(getPackageManager().canRequestPackageInstalls()) { installPackages(); }
                else {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivityForResult(intent, REQUEST_INSTALL_PERMISSION);   
                }
            } else installPackages();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // After the settings screen returns, install is tried whatever the result code. After
            // an installer returns, the notice is cleared and the activity closes.
            if(requestCode == REQUEST_INSTALL_PERMISSION) { installPackages(); }
            else if(requestCode == REQUEST_INSTALL_COMPLETE) { update(); finish(); }
            super.onActivityResult(requestCode, resultCode, data);
        }
	
	/**
	 * From API 24 the package file is shared through the FileProvider authority with a read grant;
	 * earlier versions make the file world-readable and pass a file URI. EXTRA_RETURN_RESULT makes
	 * the installer report back to onActivityResult.
	 */
	private void installPackage(String path) {
	    final File file = new File(path);
            final Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            if(Build.VERSION.SDK_INT >= 24) {
                intent.setDataAndType(FileProvider.getUriForFile(this, "com.galnolor.mobile.internalfiles", file), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                file.setReadable(true, false);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            startActivityForResult(intent, REQUEST_INSTALL_COMPLETE);
	}

        /**
         * Updater.install reports packages in the root directory through newPackage, and each one
         * starts an installer. If none is reported, the notice is cleared and the activity closes
         * at once; otherwise closing waits for the installer result.
         */
        private void installPackages() {
            final AtomicBoolean fired_update = new AtomicBoolean(false) ;
            Updater.install(this, Global.getRootDir(this), new Updater.OnUpdaterListener(){
                @Override
                public void newPackage(String path) {
                    installPackage(path);
                    fired_update.set(true) ;
                }
	    
                @Override
                public void newConfig(String path) {}
            });
            if(!fired_update.get()) { update(); finish(); }
        }

        /**
         * Cancels the install notice and broadcasts NONE_UPDATES, the same end state run uses when
         * no package arrived.
         */
        private void update() {
            NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notifyManager.cancel(NOTIFICATION_INSTALL_UPDATES);
            Global.sendBroadcast(this, "com.galnolor.mobile.svc_upd.NONE_UPDATES");
        }
    }
}
