package com.galnolor.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** Orders, returns, and the histories of orders, sales, settlements, routes and returns, against the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class OrderTest {
	private final Device device = new Device();

	/**
	 * As on Android, a spinner tells its listener of a selection after its next layout, not within
	 * setSelection (the quantity dialogs select the pack before their buttons exist).
	 */
	@BeforeClass
	public static void realSpinners(){ System.setProperty("robolectric.useRealSpinnerSelection", "true"); }

	@AfterClass
	public static void robolectricSpinners(){ System.clearProperty("robolectric.useRealSpinnerSelection"); }

	/** At the account's visit, with the terminal parameters term_route's changeScreenA puts. */
	private static void visit(MainTerminal screen, String account, String rc, String chan){
		Date now = new Date();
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
		v.put(TermPlugin.DISTR_ID, "D1");
		v.put(TermPlugin.JOBS, "order");
		v.put(TermPlugin.DELIVERY_DATE, null);
		v.put(TermPlugin.A_EXPANDED, null);
		v.put(TermPlugin.A_DOCS, null);
		screen.switchToMainLayout(TermPlugin.MAIN_SCREEN_ACTIVITY, v);
	}

	private static View dialog(){ return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

	private static View root(MainTerminal screen){ return screen.getWindow().getDecorView(); }

	/** Taps the row of a list that shows this text, as a finger would. */
	private static void pick(View root, String text){
		View v = Device.find(root, text);
		if( v == null ) throw new AssertionError("no row shows " + text);
		while( !(v.getParent() instanceof AdapterView) ) v = (View)v.getParent();
		AdapterView<?> list = (AdapterView<?>)v.getParent();
		int position = list.getPositionForView(v);
		list.performItemClick(v, position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into a field of the dialog on screen. */
	private static void type(int id, String text){
		((TextView)dialog().findViewById(id)).setText(text);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Chooses an entry of a spinner: its listener hears of it after the layout that follows. */
	private static void choose(View root, int id, int position){
		((Spinner)root.findViewById(id)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View root, int id){ return ((TextView)root.findViewById(id)).getText().toString(); }

	private static List<String> journal(MainTerminal screen, String code) throws Exception {
		return Files.readAllLines(new File(Global.getRootDir(screen, Global.LOGS_PATH), JournalManager.journalName(code)).toPath());
	}

	private static String uploaded(String prefix) throws Exception {
		File[] f = new File(Device.ROOT, "docs").listFiles((d, n) -> n.startsWith(prefix));
		return f.length == 0 ? null : new String(Files.readAllBytes(f[0].toPath()));
	}

	private String startOrder(MainTerminal screen) throws Exception {
		Device.click(screen, screen.getString(R.string.order_title));
		device.until(() -> Device.find(dialog(), "Central") != null);
		pick(dialog(), "Central");
		device.until(() -> Device.find(root(screen), "Sunny Orange Juice 1L hit") != null);
		return null;
	}

	@Test
	public void orderPicksProductsThroughHierarchyAndFilterAndIsSent() throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		visit(screen, "A1", "RC1", "CH1");
		startOrder(screen);
		// The recommended order of the account opens the document.
		assertNotNull(Device.find(root(screen), "Crispy Chips Paprika 150g new"));
		Device.click(screen, R.id.productsTab);
		Device.click(screen, R.id.vf);
		device.until(() -> Device.find(dialog(), "Drinks") != null);
		pick(dialog(), "Drinks");
		assertNotNull(Device.find(root(screen), "Aqua Still Water 0.5L"));
		assertNull(Device.find(root(screen), "Crispy Chips Salt 150g"));
		Device.type(screen, R.id.filterView, "apple");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(Device.find(root(screen), "Aqua Still Water 0.5L"));
		pick(root(screen), "Sunny Apple Juice 1L");
		type(R.id.qty, "5");
		assertEquals("69.50", text(dialog(), R.id.amount));
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		Device.click(screen, R.id.done);
		shadowOf(Looper.getMainLooper()).idle();
		choose(dialog(), R.id.types, 1);
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(screen.getString(R.string.ondone_msg1), ShadowToast.getTextOfLatestToast());

		List<String> rows = journal(screen, "order");
		assertEquals(5, rows.size());
		String[] apple = rows.get(4).split(";", -1);
		assertEquals("A1|P2|K1|5|69.50|W1|D1", String.join("|", apple[1], apple[4], apple[5], apple[6], apple[7], apple[10], apple[12]));
		// The delivery date is kept for the next order of the visit.
		assertEquals(apple[11], screen.termParams().getString(TermPlugin.DELIVERY_DATE, null));
		device.until(() -> device.servicesIdle() && new File(Device.ROOT, "docs").list((d, n) -> n.startsWith("order+")).length == 1);
		String xml = uploaded("order+");
		assertTrue(xml, xml.contains("account_id=\"A1\"") && xml.contains("wareh_id=\"W1\"") && xml.contains("order_type_id=\"OT2\"")
			&& xml.contains("payment_method_id=\"PY1\"") && xml.contains("rows=\"4\"") && xml.contains("prod_id=\"P2\" pack_id=\"K1\" pack=\"1\" qty=\"5\""));
	}
}
