package com.galnolor.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnolor.mobile.services.svc_push;
import com.galnolor.mobile.services.svc_sms;
import com.galnolor.mobile.services.svc_statfs;
import com.galnolor.mobile.services.svc_traffic;
import com.galnolor.mobile.services.svc_upd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Arrays;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The services as the system runs them against the stand-in: boot, unlock, the alarms, network and
 * other system events, the shutdown; what each writes (packets in /profile/acts, mail, modules).
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	private static final File UPD = new File(Device.ROOT, "upd"), CONF = new File(UPD, "galnolor-droid.conf+1.gz"),
		CONF_ASIDE = new File(UPD, ".galnolor-droid.conf+1.gz"), APK = new File(UPD, "galnolor-droid.apk+1.gz");
	private final Device device = new Device();
	private final Application app = RuntimeEnvironment.getApplication();

	/** The stand-in outlives a test: its upd/ is put back as it was. */
	@After
	public void restoreServer(){
		if( CONF_ASIDE.renameTo(CONF) ) new File(UPD, "galnolor-droid.conf+2.gz").delete();
		APK.delete();
	}

	/** The packets of this code in /profile/acts, as text. */
	private List<String> packets(String code){
		List<String> out = new ArrayList<>();
		try{
			for( File f : CoreTest.packets(app, Global.ACTS_PATH) )
				if( f.getName().startsWith(code + "+") ) out.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		}catch( java.io.IOException e ){ throw new AssertionError(e); }
		return out;
	}

	private boolean has(String code, String text){
		return packets(code).stream().anyMatch(p -> p.contains(text));
	}

	private static boolean uploaded(String code, String text) throws Exception {
		for( File f : new File(Device.ROOT, "acts").listFiles((d, n) -> n.startsWith(code + "+")) )
			if( new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains(text) ) return true;
		return false;
	}

	private NotificationManager notifications(){
		return app.getSystemService(NotificationManager.class);
	}

	/** The scheduled alarm whose PendingIntent goes to this receiver. */
	private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver){
		for( ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms() )
			if( a.operation != null && receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()) ) return a;
		throw new AssertionError("no alarm for " + receiver.getName());
	}

	/** The next activity started of this class; others started before it are passed over. */
	private Intent started(Class<?> activity){
		for( Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
			if( i.getComponent() != null && activity.getName().equals(i.getComponent().getClassName()) ) return i;
		throw new AssertionError("not started: " + activity.getName());
	}

	/** Its time has come: the system sends the alarm's PendingIntent. */
	private void fire(Class<?> receiver){
		shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm(receiver));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logged on, the user unlocks the phone: LifecycleService starts the "onwakeup" services. */
	private void wake() throws Exception {
		device.logon("demo", "demo123");
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		device.runServices();
	}

	private static String gunzip(File f) throws Exception {
		try( GZIPInputStream in = new GZIPInputStream(new FileInputStream(f)) ){ return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
	}

	private static void gzip(byte[] data, File to) throws Exception {
		File part = new File(to.getParentFile(), "." + to.getName());
		try( GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(part)) ){ out.write(data); }
		assertTrue(part.renameTo(to));
	}

	@Test
	public void bootStartsLifecycleInForegroundWithItsDailyAlarmAndStartupServices() throws Exception {
		Device.server();
		CoreTest.configure(app, gunzip(CONF));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		device.until(() -> device.servicesIdle() && new File(Global.getRootDir(app, Global.SYNC_PATH), "accounts").isFile());
		assertTrue(uploaded("lifecycle", "state=\"start\" extra=\"android.intent.action.BOOT_COMPLETED\""));
		assertNotNull(shadowOf(notifications()).getNotification(1000));
		assertEquals(AlarmManager.INTERVAL_DAY, alarm(LifecycleService.Alarm.class).interval);
	}

	@Test
	public void shutdownIsRecordedAndStopsEveryServiceLifecycleLast() throws Exception {
		device.logon("demo", "demo123");
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(has("lifecycle", "state=\"stop\" extra=\"android.intent.action.ACTION_SHUTDOWN\""));
		List<String> stopped = new ArrayList<>();
		for( Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(i.getComponent().getShortClassName());
		assertEquals(20, stopped.size());
		assertTrue(stopped.contains(".services.svc_upd"));
		assertEquals(".LifecycleService", stopped.get(19));
	}

	/**
	 * The daily alarm starts "ondailyrefresh" (upd), which brings the logo module; at svc_upd's own
	 * alarm a new configuration has come: it is applied and the column is built from it, logo first.
	 */
	@Test
	public void updatesBringTheLogoAndANewConfigurationThatTheColumnFollows() throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		fire(LifecycleService.Alarm.class);
		device.until(() -> device.servicesIdle() && has("exchange", "mode=\"upd\" status=\"success\""));
		assertTrue(new File(Global.getRootDir(app), "logo.png").isFile());
		assertFalse(has("exchange", "fired"));

		gzip((gunzip(CONF) + "terminals=logo work\nonstartup=gpsmon sync docs acts logs statfs\n").getBytes(StandardCharsets.UTF_8), new File(UPD, "galnolor-droid.conf+2.gz"));
		assertTrue(CONF.renameTo(CONF_ASIDE));
		fire(svc_upd.Alarm.class);
		ViewGroup column = screen.findViewById(R.id.mainColumn);
		device.until(() -> column.getChildCount() == 3 && device.servicesIdle());
		assertEquals("logo work", Props.getInstance(app).getProperty("terminals"));
		assertTrue(has("exchange", "(fired CHANGE_CONFIGURATION alarm)"));
		// The version the server dropped is gone from /profile/upd too.
		List<String> pulled = Arrays.asList(Global.getRootDir(app, Global.UPD_PATH).list());
		assertTrue(pulled.contains("galnolor-droid.conf+2.gz") && pulled.contains("logo.png+1.gz") && !pulled.contains("galnolor-droid.conf+1.gz"));
		Bitmap logo = ((BitmapDrawable)((ImageView)screen.findViewById(R.id.cookie)).getDrawable()).getBitmap();
		// logo.png is 128x64, shown at the 64 px of its view.
		assertEquals(128, logo.getWidth());
		assertEquals(64, logo.getHeight());
		// The new "onstartup" names statfs: it is started.
		assertEquals(1, packets("statfs").size());
	}

	@Test
	public void newApkIsAnnouncedAndExecuteTaskHandsItToTheInstallerThroughFileProvider() throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		gzip("a build".getBytes(StandardCharsets.UTF_8), APK);
		PackageInfo build = new PackageInfo();
		build.packageName = app.getPackageName();
		build.versionName = "1.1";
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(Global.getRootDir(app), "galnolor-droid.apk").getAbsolutePath(), build);
		fire(LifecycleService.Alarm.class);
		device.until(() -> device.servicesIdle() && shadowOf(notifications()).getNotification(1017) != null);
		// A new build blocks the working day.
		Device.click(screen, screen.getString(R.string.work_title0));
		assertEquals("1", screen.termParams().getString(TermPlugin.CURRENT_MAIN_SCREEN, "1"));

		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		shadowOf(notifications()).getNotification(1017).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		svc_upd.ExecuteTask activity = Robolectric.buildActivity(svc_upd.ExecuteTask.class, started(svc_upd.ExecuteTask.class)).setup().get();
		Intent install = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
		assertEquals("content://com.galnolor.mobile.internalfiles/files/galnolor-droid.apk", install.getData().toString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The installer's result, not its start, takes the announcement away.
		assertFalse(activity.isFinishing());
		shadowOf(activity).receiveResult(install, android.app.Activity.RESULT_OK, null);
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(notifications()).getNotification(1017));
	}

	/** With the server down the failure is warned of, until svc_upd's Cleanup alarm takes the warning away. */
	@Test
	public void updFailureIsWarnedOfUntilItsCleanup() throws Exception {
		device.logon("demo", "demo123");
		CoreTest.configure(app, gunzip(CONF) + "transport->pack->servers=ftp://127.0.0.1:1\n");
		fire(LifecycleService.Alarm.class);
		device.until(() -> device.servicesIdle() && has("exchange", "mode=\"upd\" status=\"failed\""));
		assertNotNull(shadowOf(notifications()).getNotification(1009));
		fire(svc_upd.Cleanup.class);
		assertNull(shadowOf(notifications()).getNotification(1009));
		alarm(svc_upd.Alarm.class);
	}

	/** A tap on the empty title starts svc_push; the notification's "read" (DropUnreadFlag) marks the message read. */
	@Test
	public void pushFetchesMailThatTitleShowsAndReadMarksItRead() throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		TextView counter = screen.findViewById(R.id.messageCount);
		Device.click(screen, R.id.ln0);
		device.until(() -> device.servicesIdle() && "1/1".contentEquals(counter.getText()));
		assertTrue(has("message", "state=\"receive\" msg_id=\"&lt;price-list-1@galnolor.example&gt;\""));
		assertTrue(has("exchange", "mode=\"push\" status=\"success\" packets=\"1\""));
		alarm(svc_push.Alarm.class);

		shadowOf(notifications()).getNotification(1005).actions[0].actionIntent.send();
		device.until(() -> "1".contentEquals(counter.getText()));
		assertTrue(has("message", "state=\"read\""));
		assertTrue(Global.getRootDir(app, Global.MAILBOX_PATH).list()[0].matches("[0-9a-f]+-[0-9a-f]+\\.eml"));
		Device.click(screen, R.id.ln0);
		assertNotNull(Device.find(screen.getWindow().getDecorView(), "New price list"));
		assertNotNull(Device.find(screen.getWindow().getDecorView(), "The new price list applies from Monday."));
	}

	@Test
	public void withoutNotificationsTitleAsksAndPermissionsTaskStartsPush() throws Exception {
		shadowOf(app).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
		MainTerminal screen = device.logon("demo", "demo123");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.permissionLayout).getVisibility());
		Device.click(screen, R.id.yes);
		svc_push.PermissionsTask activity = Robolectric.buildActivity(svc_push.PermissionsTask.class, started(svc_push.PermissionsTask.class)).setup().get();
		assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
		activity.onRequestPermissionsResult(3124, new String[]{ android.Manifest.permission.POST_NOTIFICATIONS }, new int[]{ 0 });
		device.until(() -> device.servicesIdle() && Global.getRootDir(app, Global.MAILBOX_PATH).list().length == 1);
		assertTrue(has("permission", "granted"));
	}

	/** Another app binds AppLogService with its package name and sends its events through the Messenger. */
	@Test
	public void appLogWritesThePacketsOfItsBoundClient() throws Exception {
		device.logon("demo", "demo123");
		Intent bind = new Intent().setClassName(app, AppLogService.class.getName()).putExtra("packageName", "com.example.shop").putExtra("applicationName", "Shop");
		AppLogService service = Robolectric.buildService(AppLogService.class, bind).create().get();
		Messenger log = new Messenger(service.onBind(bind));
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		Bundle event = new Bundle();
		event.putString("packageName", "com.example.shop");
		event.putString("facility", "activity");
		event.putString("applicationName", "Shop");
		event.putString("state", "start");
		Message msg = Message.obtain();
		msg.setData(event);
		log.send(msg);
		Message broken = Message.obtain();
		broken.setData(new Bundle());
		log.send(broken);
		shadowOf(Looper.getMainLooper()).idle();
		service.onUnbind(bind);
		assertTrue(has("applog", "status=\"bind\" package=\"com.example.shop\" name=\"Shop\""));
		assertTrue(has("applog", "status=\"msg\" package=\"com.example.shop\" name=\"Shop\" facility=\"activity\" state=\"start\""));
		assertTrue(has("applog", "status=\"unbind\""));
		assertEquals(3, packets("applog").size());
		assertTrue(has("lifecycle", "invalid [packageName] or [facility]"));
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void airplaneModeIsRecordedAtStartAndOnChange() throws Exception {
		wake();
		device.until(() -> has("airplane", "state=\"off\""));
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
		device.until(() -> has("airplane", "state=\"on\""));
	}

	@Test
	public void bluetoothRecordsOnlySettledStates() throws Exception {
		wake();
		app.sendBroadcast(new Intent(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, android.bluetooth.BluetoothAdapter.STATE_TURNING_OFF));
		app.sendBroadcast(new Intent(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, android.bluetooth.BluetoothAdapter.STATE_OFF));
		device.until(() -> has("bluetooth", "state=\"off\""));
		assertEquals(1, packets("bluetooth").size());
	}

	@Test
	public void deviceIsDescribedOnceAtStart() throws Exception {
		wake();
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		device.until(() -> has("device", "os_name=\"android\" os_version=\"15\""));
		assertEquals(1, packets("device").size());
	}

	/** Losing the network is recorded and warned of; connecting again starts "network->onconnected" (push). */
	@Test
	public void networkRecordsLossAndOnReconnectStartsItsServices() throws Exception {
		wake();
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo online = cm.getActiveNetworkInfo();
		device.until(() -> has("network", "state=\"connected\""));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		for( ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks() ) c.onLost(null);
		device.until(() -> has("network", "state=\"disconnected\"") && shadowOf(notifications()).getNotification(1014) != null);
		shadowOf(cm).setActiveNetworkInfo(online);
		for( ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks() ) c.onAvailable(cm.getActiveNetwork());
		device.until(() -> device.servicesIdle() && Global.getRootDir(app, Global.MAILBOX_PATH).list().length == 1);
		assertNull(shadowOf(notifications()).getNotification(1014));
		assertEquals(3, packets("network").size());
	}

	@Test
	public void packageAddedIsRecordedAfterTheFirstList() throws Exception {
		wake();
		device.until(() -> has("package", "status=\"added\" package=\"com.galnolor.mobile#1.0\""));
		PackageInfo shop = new PackageInfo();
		shop.packageName = "com.example.shop";
		shop.versionName = "2.0";
		shop.applicationInfo = new ApplicationInfo();
		shop.applicationInfo.packageName = shop.packageName;
		shadowOf(app.getPackageManager()).installPackage(shop);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.shop")));
		device.until(() -> packets("package").size() == 2);
		assertTrue(has("package", "status=\"added\" package=\"com.example.shop#2.0\""));
		assertEquals(1, packets("package").stream().filter(p -> p.contains("com.galnolor.mobile#")).count());
	}

	@Test
	public void powerConnectedIsRecordedWithTheBatteryLevel() throws Exception {
		wake();
		shadowOf(app.getSystemService(android.os.BatteryManager.class)).setIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		device.until(() -> has("power", "state=\"connected\" level=\"80\""));
	}

	@Test
	public void smsAsksItsPermissionAndRecordsTheMessage() throws Exception {
		wake();
		started(svc_sms.PermissionsTask.class);
		// The user grants it; the telephony process holds BROADCAST_SMS, which the receiver asks of its sender.
		shadowOf(app).grantPermissions(svc_sms.PERMISSION, android.Manifest.permission.BROADCAST_SMS);
		// SMS-DELIVER from +31641600986: "How are you?"
		byte[] pdu = new java.math.BigInteger("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07", 16).toByteArray();
		app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[]{ pdu }).putExtra("format", "3gpp"));
		device.until(() -> has("sms", "msg_from=\"+31641600986\" msg=\"How are you?\""));
	}

	@Test
	public void statfsReportsAtStartAndAtItsAlarm() throws Exception {
		wake();
		device.until(() -> has("statfs", "total_bytes=\"4294967296\""));
		fire(svc_statfs.Alarm.class);
		device.until(() -> packets("statfs").size() == 2);
	}

	@Test
	public void timezoneChangeIsRecorded() throws Exception {
		wake();
		TimeZone zone = TimeZone.getDefault();
		try{
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kathmandu"));
			app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
			device.until(() -> has("time", "status=\"timezone\""));
		}finally{
			TimeZone.setDefault(zone);
		}
		assertTrue(packets("time").get(0), has("time", zone.getID() + " -&gt; ") && has("time", " Asia/Kathmandu\""));
	}

	/** The first start only takes the counters; its alarm brings the traffic since. */
	@Test
	public void trafficIsReportedAtItsAlarm() throws Exception {
		wake();
		long started = System.currentTimeMillis();
		device.until(() -> System.currentTimeMillis() > started + 1100);
		assertEquals(0, packets("traffic").size());
		fire(svc_traffic.Alarm.class);
		device.until(() -> has("traffic", "mobile_rx_bytes=\"0\""));
		assertFalse(has("traffic", "duration=\"0\""));
	}

	@Test
	public void wifiRecordsOnlyChanges() throws Exception {
		wake();
		for( int state : new int[]{ android.net.wifi.WifiManager.WIFI_STATE_DISABLED, android.net.wifi.WifiManager.WIFI_STATE_DISABLING, android.net.wifi.WifiManager.WIFI_STATE_DISABLED, android.net.wifi.WifiManager.WIFI_STATE_ENABLED } )
			app.sendBroadcast(new Intent(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(android.net.wifi.WifiManager.EXTRA_WIFI_STATE, state));
		device.until(() -> packets("wifi").stream().filter(p -> p.contains("state=\"on\"")).count() == 2);
		assertEquals(3, packets("wifi").size());
	}
}
