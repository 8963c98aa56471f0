package com.galnolor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galnolor.stubs.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system around the app in tests and the start: the stand-in server, the services that
 * the app starts, the main looper, and a picture of the screen.
 */
public class Device {
	private static Process server = null;
	public static final int FTP_PORT = 21021, POP3_PORT = 21110;
	public static final File ROOT = new File("target/stand-in/data");
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	/**
	 * The stand-in, started once per JVM in a process of its own (with the JDK's TLS, as a real
	 * server's), its key in the JVM's trust store as the device's would be.
	 */
	public static synchronized void server() throws Exception {
		if( server == null ){
			server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", "target/test-classes",
				StandInServer.class.getName(), "stubs/server.properties", "target/stand-in").redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			// Its first line says it listens.
			new java.io.BufferedReader(new java.io.InputStreamReader(server.getInputStream())).readLine();
			new Thread(() -> { try{ server.getInputStream().transferTo(System.out); }catch( java.io.IOException e ){} }).start();
			System.setProperty("javax.net.ssl.trustStore", "target/stand-in/truststore.p12");
			System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		}
	}

	/**
	 * A phone at its desk: the battery's sticky broadcast as the system keeps one, free storage,
	 * and the permissions the app asks for granted by its user.
	 */
	public Device(){
		Application app = RuntimeEnvironment.getApplication();
		// Each test is a new process: FileProvider's roots, cached in a static the JVM keeps, are
		// those of this test's files.
		((Map<?, ?>)ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
			android.Manifest.permission.CAMERA, android.Manifest.permission.POST_NOTIFICATIONS);
		org.robolectric.shadows.ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
			.putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100)
			.putExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0).putExtra(android.os.BatteryManager.EXTRA_STATUS, android.os.BatteryManager.BATTERY_STATUS_DISCHARGING));
	}

	/** Runs the main looper until the condition holds, running the services the app starts meanwhile. */
	public void until(BooleanSupplier done) throws Exception {
		for( long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); ){
			if( System.currentTimeMillis() > end ) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			runServices();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts each service that was asked for, as the system would. */
	@SuppressWarnings("unchecked")
	public void runServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for( Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ){
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> c = services.get(name);
			if( c == null || shadowOf(c.get()).isStoppedBySelf() ){
				c = Robolectric.buildService((Class<? extends Service>)Class.forName(name), intent).create();
				services.put(name, c);
				// A running service is what bindService reaches.
				android.os.IBinder binder = c.get().onBind(intent);
				if( binder != null ) shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
			}
			c.withIntent(intent).startCommand(0, 1);
		}
	}

	/** True once every exchange service that ran (a pass on a thread of its own) has stopped itself. */
	public boolean servicesIdle(){
		try{ runServices(); }catch( Exception e ){ throw new AssertionError(e); }
		for( ServiceController<? extends Service> c : services.values() )
			if( c.get() instanceof Runnable && !shadowOf(c.get()).isStoppedBySelf() ) return false;
		return true;
	}

	/** Starts the launcher screen and logs on to the stand-in; with the right password, waits for the column and the exchange. */
	public MainTerminal logon(String user, String password) throws Exception {
		server();
		MainTerminal screen = Robolectric.buildActivity(MainTerminal.class).setup().get();
		type(screen, R.id.server, "127.0.0.1:" + FTP_PORT);
		type(screen, R.id.user, user);
		type(screen, R.id.passwd, password);
		click(screen, R.id.logon);
		View alert = screen.findViewById(R.id.alert);
		until(() -> alert.getVisibility() == View.VISIBLE || screen.findViewById(R.id.server) == null);
		if( screen.findViewById(R.id.server) == null ) until(this::servicesIdle);
		return screen;
	}

	/**
	 * The terminal parameters term_route's changeScreenA puts when a route visit of AT1 ("Regular
	 * visit", documents, strict position) starts at the account; a test adds or changes its own.
	 */
	public static HashMap<String, String> visit(String account, String rc, String chan){
		java.util.Date now = new java.util.Date();
		HashMap<String, String> v = new HashMap<>();
		v.put(TermPlugin.A_COOKIE, String.format("r_%x", now.getTime()));
		v.put(TermPlugin.A_BEGIN_DATE, Global.fmtDateTime(now));
		v.put(TermPlugin.A_TYPE_ID, "AT1");
		v.put(TermPlugin.A_TYPE_NAME, "Regular visit");
		v.put(TermPlugin.A_TYPE_DOCS, "yes");
		v.put(TermPlugin.A_TYPE_STRICT, "yes");
		v.put(TermPlugin.ACCOUNT_ID, account);
		v.put(TermPlugin.ACCOUNT_APPROVED, "yes");
		v.put(TermPlugin.ACCOUNT_OWNERLESS, "no");
		v.put(TermPlugin.RETAIL_CHAIN_ID, rc);
		v.put(TermPlugin.CHANNEL_ID, chan);
		v.put(TermPlugin.ROUTE_DATE, Global.fmtDate(now));
		v.put(TermPlugin.A_DURATION, "30");
		return v;
	}

	/** Today's journal of this code, a line a row, the template first. */
	public static List<String> journal(Activity a, String code) throws Exception {
		return java.nio.file.Files.readAllLines(new File(Global.getRootDir(a, Global.LOGS_PATH), JournalManager.journalName(code)).toPath());
	}

	/** The one document packet of this code, as text. */
	public static String packet(Activity a, String code) throws Exception {
		File[] docs = Global.getPacketsDir(a, Global.DOCS_PATH).listFiles((d, n) -> n.startsWith(code + "+"));
		org.junit.Assert.assertEquals(1, docs.length);
		return new String(java.nio.file.Files.readAllBytes(docs[0].toPath()), java.nio.charset.StandardCharsets.UTF_8);
	}

	/** The view showing this text, or null. */
	public static TextView find(View v, String text){
		if( v instanceof TextView && text.contentEquals(((TextView)v).getText()) && v.isShown() ) return (TextView)v;
		if( v instanceof android.view.ViewGroup )
			for( int i = 0; i < ((android.view.ViewGroup)v).getChildCount(); i++ ){
				TextView t = find(((android.view.ViewGroup)v).getChildAt(i), text);
				if( t != null ) return t;
			}
		return null;
	}

	/** Clicks the view showing this text, or the nearest clickable view holding it, as a finger would. */
	public static void click(Activity a, String text){
		pause();
		View v = find(a.getWindow().getDecorView(), text);
		if( v == null ) throw new AssertionError("no view shows " + text);
		while( !v.isClickable() ) v = (View)v.getParent();
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the dialog on screen with its button (DialogInterface.BUTTON_POSITIVE ...). */
	public static void answer(int button){
		((android.app.AlertDialog)org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void type(Activity a, int id, String text){
		((TextView)a.findViewById(id)).setText(text);
	}

	/** A person's pause between two taps (the app drops a second tap within 500 ms). */
	private static void pause(){
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	public static void click(Activity a, int id){
		pause();
		a.findViewById(id).performClick();
	}

	/** Saves what the screen shows as a PNG. */
	public static void picture(Activity a, File png) throws Exception {
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		png.getParentFile().mkdirs();
		try( FileOutputStream out = new FileOutputStream(png) ){ b.compress(Bitmap.CompressFormat.PNG, 100, out); }
	}

	/**
	 * The camera's shot: the preview that takePicture shows gets a JPEG of one colour from its
	 * camera, as the device would deliver it (Robolectric's camera hands over no bytes).
	 */
	public static void shoot(Activity a, int color){
		CameraPreview preview = find(a.getWindow().getDecorView(), CameraPreview.class);
		Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		preview.onPictureTaken(jpeg.toByteArray(), org.robolectric.util.ReflectionHelpers.getField(preview, "cameraInstance"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first view of this class, or null. */
	public static <T extends View> T find(View v, Class<T> cls){
		if( cls.isInstance(v) ) return cls.cast(v);
		if( v instanceof android.view.ViewGroup )
			for( int i = 0; i < ((android.view.ViewGroup)v).getChildCount(); i++ ){
				T t = find(((android.view.ViewGroup)v).getChildAt(i), cls);
				if( t != null ) return t;
			}
		return null;
	}
}
