package com.galnolor.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * The route and the visit against the stand-in: the day's route and its filters, the activity
 * types, pending and discard, a joint visit and its review, the end of a visit; a store without a
 * route and its catalogue; the account's own documents (deletion, comment, wish) and days off.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {
	private final Device device = new Device();

	/**
	 * The phone's back camera; and a spinner that reports its selection once laid out, as a real
	 * one does (Robolectric's reports it at once, before a dialog holding it is shown).
	 */
	@Before
	public void phone(){
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void spinner(){ System.clearProperty("robolectric.useRealSpinnerSelection"); }

	// ---------------------------------------------------------------- the route

	@Test
	public void visitOfTheRouteEndsWithTheRegretNoteWhileJobsAreOpen() throws Exception {
		MainTerminal screen = route();
		View root = screen.getWindow().getDecorView();
		visit(screen, "0001: Corner Market", "Regular visit");
		Device.answer(DialogInterface.BUTTON_NEGATIVE); // no fix: start anyway
		assertEquals("8", param(screen, "SCREEN"));
		assertEquals("A1", param(screen, "account.id"));
		assertEquals("AT1", param(screen, "a_type.id"));
		assertEquals("order,presence,photo,confirmation", param(screen, "jobs"));
		assertTrue(param(screen, "a.cookie").startsWith("r_"));
		assertNull(Device.find(root, screen.getString(R.string.wish_title))); // the account has an owner

		Device.click(screen, "REGULAR VISIT: tap to finish");
		assertTrue(text(dialog(), R.id.confirm).contains("shelf presence"));
		TextView note = dialog().findViewById(R.id.note);
		note.setText("Too late");
		assertFalse(positive().isEnabled());
		note.setText("Manager absent today");
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(xml(screen, Global.ACTS_PATH, "user_activity+").contains("state=\"end\" w_cookie=\"" + param(screen, "w.cookie")));
		assertTrue(xml(screen, Global.ACTS_PATH, "user_activity+").contains("extra_info=\"Manager absent today\" docs=\"0\""));
		String[] row = journal(screen, "user_activities").get(1);
		assertEquals("A1", row[2]);
		assertEquals("AT1", row[3]);
		assertEquals("4", param(screen, "SCREEN"));
		device.until(() -> Device.find(root, screen.getString(R.string.route_state0)) != null);
	}

	@Test
	public void nearestFilterFollowsTheFixAndTextNarrowsIt() throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		View root = screen.getWindow().getDecorView();
		Device.click(screen, screen.getString(R.string.work_title0));
		fix(screen, 55.751244, 37.6256); // 449 m due east of A1: a degree of longitude is 0.56 of one of latitude here
		Device.click(screen, screen.getString(R.string.route_title0));
		device.until(() -> Device.find(root, "0001: Corner Market") != null);

		Device.click(screen, R.id.vf);
		device.until(() -> Device.find(dialog(), "Nearest (within 500 m)") != null);
		tap(dialog(), "Nearest (within 500 m)");
		assertEquals("1", text(root, R.id.qty));
		fix(screen, 55.7515, 37.6185); // 30 m from A1, 950 m from A2
		Device.type(screen, R.id.filterView, "Grocery");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(screen.getString(R.string.search_empty), text(root, R.id.empty));
		Device.type(screen, R.id.filterView, "");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(Device.find(root, "0002: Green Grocery"));

		// A strict type starts without asking with a current fix.
		visit(screen, "0001: Corner Market", "Regular visit");
		assertEquals("8", param(screen, "SCREEN"));
		assertTrue(xml(screen, Global.ACTS_PATH, "user_activity+").contains("latitude=\"55.7515"));
	}

	@Test
	public void discardAndPendingOnceARowAndKeptInTheirJournals() throws Exception {
		MainTerminal screen = route();
		View root = screen.getWindow().getDecorView();
		tap(row(root, "0001: Corner Market"), screen.getString(R.string.route_discard));
		assertTrue(positive().isEnabled()); // the first reason is chosen
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(xml(screen, Global.DOCS_PATH, "discard+").contains("account_id=\"A1\" activity_type_id=\"AT1\""));
		assertTrue(xml(screen, Global.DOCS_PATH, "discard+").contains("discard_type_id=\"DS1\""));
		assertEquals("A1", journal(screen, "discard").get(1)[1]);
		assertNotNull(Device.find(row(root, "0001: Corner Market"), screen.getString(R.string.route_state4)));
		assertFalse(Device.find(row(root, "0001: Corner Market"), "Postpone regular visit").isEnabled());

		assertFalse(Device.find(row(root, "0002: Green Grocery"), "Postpone regular visit").isEnabled()); // not allowed

		Device.type(screen, R.id.filterView, "Kiosk");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		tap(row(root, "0003: Night Kiosk"), "Postpone joint visit");
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(xml(screen, Global.DOCS_PATH, "pending+").contains("account_id=\"A3\" activity_type_id=\"AT2\""));

		// Both are read back from the journals when the route is built again. (The filter is
		// emptied first: Robolectric hands the GPS broadcast of the route's end to the receiver
		// it has just unregistered, which stores the filter again.)
		Device.type(screen, R.id.filterView, "");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Device.click(screen, screen.getString(R.string.route_title2));
		Device.click(screen, screen.getString(R.string.route_title0));
		device.until(() -> Device.find(root, screen.getString(R.string.route_state4)) != null);
		Device.type(screen, R.id.filterView, "Kiosk");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNotNull(Device.find(row(root, "0003: Night Kiosk"), screen.getString(R.string.route_state1)));
	}

	@Test
	public void typeOffTheRouteEndsPlainlyAndKeepsItsDailyLimit() throws Exception {
		MainTerminal screen = route();
		View root = screen.getWindow().getDecorView();
		tap(row(root, "0002: Green Grocery"), "More");
		assertNull(Device.find(dialog(), "Joint visit"));
		tap(dialog(), "Phone call"); // not strict: no question about the fix
		assertTrue(param(screen, "a.cookie").startsWith("a_"));
		assertNull(param(screen, "route_date"));

		Device.click(screen, "PHONE CALL: tap to finish");
		Device.answer(DialogInterface.BUTTON_POSITIVE); // no documents asked for
		assertEquals("AT3", journal(screen, "user_activities").get(1)[3]);
		device.until(() -> Device.find(root, "0002: Green Grocery") != null);
		tap(row(root, "0002: Green Grocery"), "More");
		tap(dialog(), "Phone call");
		assertEquals(screen.getString(R.string.route_msg2), ShadowToast.getTextOfLatestToast());
		assertEquals("4", param(screen, "SCREEN"));
	}

	@Test
	public void jointVisitEndsWithTheReviewOfTheEmployee() throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		View root = screen.getWindow().getDecorView();
		// Anna was rated on RT2 but not on the mandatory RT1, as term_rating journals it.
		PacketParams p = new PacketParams();
		p.put("fix_dt", Global.fmtDateTime(new java.util.Date()), false);
		for( String[] kv : new String[][]{ {"account_id", "A1"}, {"employee_id", "U1"}, {"rating_criteria_id", "RT2"},
				{"rating_score_id", "RS5"}, {"criteria_wf", "1.0"}, {"score_wf", "1.0"}, {"score", "5"} } ) p.put(kv[0], kv[1], false);
		JournalManager.getInstance(screen, "rating").write(p);

		Device.click(screen, screen.getString(R.string.work_title0));
		Device.click(screen, screen.getString(R.string.route_title6));
		tap(dialog(), "Anna Smith");
		device.until(() -> Device.find(root, "0001: Corner Market") != null);
		assertEquals("U1", param(screen, "employee.id"));
		assertTrue(xml(screen, Global.ACTS_PATH, "user_joint+").contains("state=\"begin\" w_cookie=\"" + param(screen, "w.cookie") + "\" c_cookie=\"c_"));
		assertNotNull(Device.find(root, "Anna Smith"));
		assertNotNull(Device.find(root, "5.00 pts"));
		tap(row(root, "0001: Corner Market"), "More");
		assertNull(Device.find(dialog(), "Regular visit")); // joint types only
		Device.answer(DialogInterface.BUTTON_NEGATIVE);

		Device.click(screen, screen.getString(R.string.route_title2));
		assertNotNull(Device.find(dialog(), "Greets the store staff")); // not assessed
		assertFalse(positive().isEnabled());
		((TextView)dialog().findViewById(R.id.note1)).setText("Greet the staff first");
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		String review = xml(screen, Global.DOCS_PATH, "review+");
		assertTrue(review, review.contains("employee_id=\"U1\"") && review.contains("note1=\"Greet the staff first\"") && review.contains("RT1"));
		assertTrue(xml(screen, Global.ACTS_PATH, "user_joint+").contains("state=\"end\""));
		assertEquals("2", param(screen, "SCREEN"));
		Device.click(screen, screen.getString(R.string.route_title6));
		assertNotNull(Device.find(dialog(), "Greet the staff first"));
	}

	// ---------------------------------------------------------------- a store without a route

	@Test
	public void storeOpensAtOnceAndItsCatalogueShowsTheImage() throws Exception {
		MainTerminal screen = device.logon("store", "store123");
		View root = screen.getWindow().getDecorView();
		assertEquals("8", param(screen, "SCREEN"));
		assertEquals("A1", param(screen, "account.id"));
		assertTrue(param(screen, "w.cookie").startsWith("virt_w_"));
		Device.click(screen, "0001: Corner Market");
		tap(dialog(), "0002: Green Grocery");
		assertEquals("A2", param(screen, "account.id"));
		assertEquals("D1", param(screen, "distr.id"));

		Device.click(screen, screen.getString(R.string.product_catalog));
		device.until(() -> Device.find(root, "Summer promo") != null);
		tap(root, "Aqua Still Water 0.5L");
		assertEquals(screen.getString(R.string.product_unalailable), ShadowToast.getTextOfLatestToast());
		Device.click(screen, R.id.vf);
		device.until(() -> Device.find(dialog(), "All products") != null);
		tap(dialog(), "All products");
		Device.type(screen, R.id.filterView, "0.5L");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		tap(root, "Sunny Orange Juice 0.5L");
		android.widget.ImageView image = Device.find(screen.findViewById(R.id.mainViewerContent), android.widget.ImageView.class);
		assertTrue(image.isShown());
		assertEquals(64, ((android.graphics.drawable.BitmapDrawable)image.getDrawable()).getBitmap().getWidth());
		screen.onBackPressed();
		screen.onBackPressed();
		assertTrue(xml(screen, Global.ACTS_PATH, "user_report+").contains("doc_type=\"products\""));
	}

	// ---------------------------------------------------------------- the account's documents

	@Test
	public void deletionRequestWithPhotoSkipsTheRegretNote() throws Exception {
		MainTerminal screen = route();
		visit(screen, "0002: Green Grocery", "Regular visit");
		Device.answer(DialogInterface.BUTTON_NEGATIVE);
		Device.click(screen, screen.getString(R.string.deletion_title));
		assertFalse(screen.findViewById(R.id.done).isEnabled());
		Device.click(screen, R.id.camera);
		shoot(screen);
		done(screen);
		String xml = xml(screen, Global.DOCS_PATH, "deletion+");
		assertTrue(xml, xml.contains("account_id=\"A2\"") && xml.contains("<![CDATA[/9j/"));
		assertEquals("A2", journal(screen, "deletion").get(1)[1]);
		Device.click(screen, screen.getString(R.string.deletion_title));
		assertEquals(screen.getString(R.string.deletion_exist), ShadowToast.getTextOfLatestToast());

		// No documents and open jobs, but the account is to be deleted: a plain question.
		Device.click(screen, "REGULAR VISIT: tap to finish");
		assertNull(dialog().findViewById(R.id.note));
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(xml(screen, Global.ACTS_PATH, "user_activity+").contains("state=\"end\""));
	}

	@Test
	public void commentWithPhotoNeedsWhatItsTypeAsks() throws Exception {
		MainTerminal screen = route();
		visit(screen, "0002: Green Grocery", "Regular visit");
		Device.answer(DialogInterface.BUTTON_NEGATIVE);
		Device.click(screen, screen.getString(R.string.comment_title));
		device.until(() -> Device.find(screen.getWindow().getDecorView(), "Photograph the shelf and describe the problem") != null);
		View done = screen.findViewById(R.id.done);
		Device.type(screen, R.id.note, "Empty");
		assertFalse(done.isEnabled()); // 10 characters at least
		Device.type(screen, R.id.note, "Top shelf is empty");
		assertFalse(done.isEnabled()); // and a photo
		Device.click(screen, R.id.camera);
		shoot(screen);
		assertTrue(done.isEnabled());
		done(screen);
		String xml = xml(screen, Global.DOCS_PATH, "comment+");
		assertTrue(xml, xml.contains("comment_type_id=\"CM1\" doc_note=\"Top shelf is empty\"><![CDATA[/9j/"));
		assertEquals("A2", journal(screen, "comment").get(1)[1]);
		assertEquals("1", param(screen, "a.docs"));
	}

	@Test
	public void wishForAnOwnerlessAccountOnce() throws Exception {
		MainTerminal screen = route();
		View root = screen.getWindow().getDecorView();
		Device.click(screen, R.id.vf);
		device.until(() -> Device.find(dialog(), "Ownerless accounts") != null);
		tap(dialog(), "Ownerless accounts");
		visit(screen, "0004: Market Stall", "Regular visit");
		Device.answer(DialogInterface.BUTTON_NEGATIVE);
		Device.click(screen, screen.getString(R.string.wish_title));
		check(root, "Monday");
		assertFalse(screen.findViewById(R.id.done).isEnabled()); // a day and a week
		check(root, "Week 2");
		done(screen);
		String xml = xml(screen, Global.DOCS_PATH, "wish+");
		assertTrue(xml, xml.contains("weeks=\"0,1,0,0\" days=\"1,0,0,0,0,0,0\""));
		assertEquals("A4", journal(screen, "wish").get(1)[1]);
		Device.click(screen, screen.getString(R.string.wish_title));
		assertEquals(screen.getString(R.string.wish_exist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelingOfDaysOffNeedsItsEndAfterItsBegin() throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		Device.click(screen, screen.getString(R.string.work_title0));
		Device.click(screen, screen.getString(R.string.canceling_title));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.findViewById(R.id.done).isEnabled()); // today to today, the first reason
		select(screen, R.id.b_date, 3);
		assertFalse(screen.findViewById(R.id.done).isEnabled());
		select(screen, R.id.e_date, 5);
		select(screen, R.id.types, 1);
		done(screen);
		String xml = xml(screen, Global.DOCS_PATH, "canceling+");
		assertTrue(xml, xml.contains("b_date=\"" + days(3) + "\" e_date=\"" + days(5) + "\" canceling_type_id=\"CN2\""));
		assertEquals(2, journal(screen, "canceling").size());
		View tile = (View)Device.find(screen.getWindow().getDecorView(), screen.getString(R.string.canceling_title)).getParent();
		assertEquals("1", text(tile, R.id.text2));
	}

	// ---------------------------------------------------------------- helpers

	/** Logged on, the working day begun, the route shown. */
	private MainTerminal route() throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		Device.click(screen, screen.getString(R.string.work_title0));
		Device.click(screen, screen.getString(R.string.route_title0));
		device.until(() -> Device.find(screen.getWindow().getDecorView(), "0001: Corner Market") != null);
		return screen;
	}

	/** Taps the account on the route and the activity type in the dialog. */
	private static void visit(MainTerminal screen, String account, String type){
		tap(screen.getWindow().getDecorView(), account);
		tap(dialog(), type);
	}

	private void fix(MainTerminal screen, double lat, double lon) throws Exception {
		screen.myLoc().turnOn();
		device.until(() -> screen.myLoc().isEnabled());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(8);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		device.until(() -> { shadowOf((LocationManager)screen.getSystemService(LocationManager.class)).simulateLocation(fix); return screen.myLoc().get() != null; });
	}

	/**
	 * The camera as the device drives it: the preview's surface comes up, a long press on it asks
	 * for a picture, and the camera hands a JPEG to the callback the app gave it.
	 */
	private static void shoot(MainTerminal screen) throws Exception {
		CameraPreview preview = Device.find(screen.getWindow().getDecorView(), CameraPreview.class);
		for( SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks() ) cb.surfaceCreated(preview.getHolder());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		preview.performLongClick();
		Camera camera = (Camera)field(preview, CameraPreview.class, "cameraInstance");
		((Camera.PictureCallback)field(camera, Camera.class, "mJpegCallback"))
			.onPictureTaken(Files.readAllBytes(new File("stubs/data/sync/P6.jpg").toPath()), camera);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(Device.find(screen.getWindow().getDecorView(), CameraPreview.class));
	}

	private static Object field(Object o, Class<?> c, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Done, and Yes to saving. */
	private static void done(MainTerminal screen){
		Device.click(screen, R.id.done);
		Device.answer(DialogInterface.BUTTON_POSITIVE);
	}

	private static void check(View root, String label){
		((View)Device.find(root, label).getParent()).findViewById(R.id.check).performClick();
	}

	private static void select(MainTerminal screen, int spinner, int position){
		((Spinner)screen.findViewById(spinner)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String days(int n){
		java.util.Calendar day = java.util.Calendar.getInstance();
		day.add(java.util.Calendar.DATE, n);
		return Global.fmtDate(day.getTime());
	}

	private static View dialog(){ return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

	private static android.widget.Button positive(){
		return ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
	}

	/** The route's row showing this account. */
	private static View row(View root, String account){
		View v = Device.find(root, account);
		if( v == null ) throw new AssertionError("no row shows " + account);
		while( !(v.getParent() instanceof AdapterView) ) v = (View)v.getParent();
		return v;
	}

	/** Taps the view showing this text, or the list row holding it, as a finger would (not a disabled one). */
	private static void tap(View root, String text){
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View v = Device.find(root, text);
		if( v == null ) throw new AssertionError("no view shows " + text);
		while( !(v.getParent() instanceof AdapterView) && !v.isClickable() ) v = (View)v.getParent();
		if( v.getParent() instanceof AdapterView ){
			AdapterView<?> list = (AdapterView<?>)v.getParent();
			int pos = list.getPositionForView(v);
			list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
		}else if( v.isEnabled() ) v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View root, int id){ return ((TextView)root.findViewById(id)).getText().toString(); }

	private static String param(MainTerminal screen, String key){ return screen.termParams().getString(key, null); }


	/** Every packet of this kind in the folder, one after another. */
	private static String xml(MainTerminal screen, String dir, String prefix) throws Exception {
		StringBuilder sb = new StringBuilder();
		for( File f : CoreTest.packets(screen, dir) ) if( f.getName().startsWith(prefix) ) sb.append(new String(Files.readAllBytes(f.toPath())));
		return sb.toString();
	}

	private static List<String[]> journal(MainTerminal screen, String code) throws Exception {
		List<String[]> rows = new java.util.ArrayList<>();
		for( String s : Device.journal(screen, code) ) rows.add(s.split(";", -1));
		return rows;
	}
}
