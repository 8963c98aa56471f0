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
		HashMap<String, String> v = Device.visit(account, rc, chan);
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


	/** The packet of this document that the stand-in received, or null. */
	private static String uploaded(String prefix, String docId){
		try{
			for( File f : new File(Device.ROOT, "docs").listFiles((d, n) -> n.startsWith(prefix)) ){
				String xml = new String(Files.readAllBytes(f.toPath()));
				if( xml.contains("doc_id=\"" + docId + "\"") ) return xml;
			}
		}catch( java.io.IOException e ){ throw new AssertionError(e); }
		return null;
	}

	/** Opens the order from the Central warehouse, on its recommended lines. */
	private void startOrder(MainTerminal screen) throws Exception {
		Device.click(screen, screen.getString(R.string.order_title));
		device.until(() -> Device.find(dialog(), "Central") != null);
		pick(dialog(), "Central");
		device.until(() -> Device.find(root(screen), "Sunny Orange Juice 1L hit") != null);
	}

	/** A journal row as a document's writer leaves it: JournalManager fills the template's keys. */
	private static void journalRow(MainTerminal screen, String code, String... keysAndValues){
		PacketParams p = new PacketParams();
		for( int i = 0; i < keysAndValues.length; i += 2 ) p.put(keysAndValues[i], keysAndValues[i + 1], false);
		JournalManager.getInstance(screen, code).write(p);
	}

	/** A message of the code's, as shown (its markup rendered). */
	private static String html(MainTerminal screen, int id, Object... args){
		return android.text.Html.fromHtml(String.format(screen.getString(id), args)).toString();
	}

	/** The caption of a day's group in the history reports. */
	private static String day(MainTerminal screen, String date){
		return Global.capitalize(String.format(screen.getString(R.string.locale__date_ll), Global.strtodate(date)));
	}

	private static boolean saveEnabled(){
		return ((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
	}

	private void startDay(MainTerminal screen) throws Exception {
		Device.click(screen, screen.getString(R.string.work_title0));
		device.until(device::servicesIdle);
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
		assertEquals("4601234567817", text(dialog(), R.id.barcodeValue));
		type(R.id.qty, "5");
		assertEquals("69.50", text(dialog(), R.id.amount));
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		Device.click(screen, R.id.done);
		shadowOf(Looper.getMainLooper()).idle();
		android.app.AlertDialog confirm = (android.app.AlertDialog)ShadowDialog.getLatestDialog();
		choose(dialog(), R.id.types, 1);
		type(R.id.note, "Ring twice");
		// A copy to a known mailbox of the distributor.
		confirm.findViewById(R.id.add).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		type(R.id.email, "orders@example.com");
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		assertNotNull(Device.find(confirm.getWindow().getDecorView(), "Main Distribution orders"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.ondone_msg1), ShadowToast.getTextOfLatestToast());

		List<String> rows = Device.journal(screen, "order");
		assertEquals(5, rows.size());
		String[] apple = rows.get(4).split(";", -1);
		assertEquals("A1|P2|K1|5|69.50|W1|D1", String.join("|", apple[1], apple[4], apple[5], apple[6], apple[7], apple[10], apple[12]));
		// The delivery date is kept for the next order of the visit.
		assertEquals(apple[11], screen.termParams().getString(TermPlugin.DELIVERY_DATE, null));
		device.until(() -> device.servicesIdle() && uploaded("order+", apple[2]) != null);
		String xml = uploaded("order+", apple[2]);
		assertTrue(xml, xml.contains("account_id=\"A1\"") && xml.contains("wareh_id=\"W1\"") && xml.contains("order_type_id=\"OT2\"")
			&& xml.contains("payment_method_id=\"PY1\"") && xml.contains("rows=\"4\"")
			&& xml.contains("mailboxes=\"orders@example.com\"") && xml.contains("doc_note=\"Ring twice\"") && xml.contains("prod_id=\"P2\" pack_id=\"K1\" pack=\"1\" qty=\"5\""));
	}

	@Test
	public void orderRulesRefuseLockedAccountBlacklistAndQuantitiesOutOfRestrictions() throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		visit(screen, "A3", null, "CH2");
		Device.click(screen, screen.getString(R.string.order_title));
		assertEquals(screen.getString(R.string.order_locked), ShadowToast.getTextOfLatestToast());

		visit(screen, "A1", "RC1", "CH1");
		startOrder(screen);
		Device.click(screen, R.id.productsTab);
		shadowOf(Looper.getMainLooper()).idle();
		pick(root(screen), "Crispy Chips Salt 150g");
		assertEquals(screen.getString(R.string.order_msg1), ShadowToast.getTextOfLatestToast());
		// Orange juice: at least 6 pcs, by 6, discount 0 to 10 %.
		pick(root(screen), "Sunny Orange Juice 1L hit");
		choose(dialog(), R.id.packs, 0);
		type(R.id.qty, "4");
		assertEquals(html(screen, R.string.order_msg5, "6", "pcs"), text(dialog(), R.id.alert));
		assertFalse(saveEnabled());
		type(R.id.qty, "9");
		assertEquals(html(screen, R.string.order_msg8, "6", "pcs"), text(dialog(), R.id.alert));
		type(R.id.qty, "12");
		type(R.id.discount, "15");
		assertEquals(html(screen, R.string.order_msg7, Global.fmtDiscountL(0), Global.fmtDiscountL(10)), text(dialog(), R.id.alert));
		type(R.id.discount, "10");
		assertTrue(saveEnabled());
		assertEquals("156.60", text(dialog(), R.id.amount));
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		// Cash on delivery is confirmed only with the amount collected.
		Device.click(screen, R.id.done);
		shadowOf(Looper.getMainLooper()).idle();
		choose(dialog(), R.id.payment_method, 1);
		assertFalse(saveEnabled());
		type(R.id.encashment, "100");
		assertTrue(saveEnabled());
	}

	@Test
	public void todaysOrderedAndReturnedProductsShowByDocument() throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		// Two documents as the plugins number them: the host's document ids.
		String today = Global.fmtDateTime(new Date()), order = Long.toString(screen.getDocId()), ret = Long.toString(screen.getDocId());
		journalRow(screen, "order", "fix_dt", today, "account_id", "A1", "doc_id", order, "row_no", "0", "prod_id", "P1", "pack_id", "K6", "qty", "2",
			"amount", "174.00", "wareh_id", "W1", "delivery_date", "2026-12-18", "distr_id", "D1");
		journalRow(screen, "order", "fix_dt", today, "account_id", "A1", "doc_id", order, "row_no", "1", "prod_id", "P4", "pack_id", "K1", "qty", "10",
			"amount", "95.00", "wareh_id", "W1", "delivery_date", "2026-12-18", "distr_id", "D1");
		journalRow(screen, "reclamation", "fix_dt", today, "account_id", "A1", "doc_id", ret, "row_no", "0", "prod_id", "P4", "pack_id", "K1", "qty", "2",
			"amount", "19.80", "reclamation_type_id", "RT1", "return_date", "2026-12-21", "distr_id", "D1");
		visit(screen, "A1", "RC1", "CH1");

		Device.click(screen, html(screen, R.string.ordered_title0, 2, "269.00"));
		device.until(() -> Device.find(root(screen), "Crispy Chips Paprika 150g") != null);
		assertNotNull(Device.find(root(screen), html(screen, R.string.ordered_msg0, Global.strtodate("2026-12-18"), Integer.parseInt(order))));
		assertNotNull(Device.find(root(screen), "Central"));
		assertNotNull(Device.find(root(screen), "2 box 6"));
		assertNotNull(Device.find(root(screen), "174.00"));
		Device.click(screen, screen.getString(R.string.ordered_title1));

		Device.click(screen, html(screen, R.string.returned_title0, 1, "19.80"));
		device.until(() -> Device.find(root(screen), "Crispy Chips Paprika 150g") != null);
		assertNotNull(Device.find(root(screen), html(screen, R.string.returned_msg0, Global.strtodate("2026-12-21"), Integer.parseInt(ret))));
		assertNotNull(Device.find(root(screen), "Damaged"));
	}

	@Test
	public void returnWithinPermittedReturnsIsSentAndShown() throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		visit(screen, "A1", "RC1", "CH1");
		Device.click(screen, screen.getString(R.string.reclamation_title));
		device.until(() -> Device.find(root(screen), "Sunny Orange Juice 1L hit") != null);
		assertFalse(root(screen).findViewById(R.id.done).isEnabled());
		// Only the permitted returns are listed.
		assertNotNull(Device.find(root(screen), "Crispy Chips Paprika 150g new"));
		assertNull(Device.find(root(screen), "Sunny Apple Juice 1L"));
		pick(root(screen), "Sunny Orange Juice 1L hit");
		choose(dialog(), R.id.types, 1);
		type(R.id.qty, "3");
		assertEquals("45.00", text(dialog(), R.id.amount));
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		Device.click(screen, R.id.done);
		shadowOf(Looper.getMainLooper()).idle();
		Device.answer(DialogInterface.BUTTON_POSITIVE);

		String[] row = Device.journal(screen, "reclamation").get(1).split(";", -1);
		assertEquals("A1|P1|K1|3|45.00|RT2|D1", String.join("|", row[1], row[4], row[5], row[6], row[7], row[9], row[11]));
		assertNotNull(Device.find(root(screen), html(screen, R.string.returned_title0, 1, "45.00")));
		device.until(() -> device.servicesIdle() && uploaded("reclamation+", row[2]) != null);
		String xml = uploaded("reclamation+", row[2]);
		assertTrue(xml, xml.contains("account_id=\"A1\"") && xml.contains("return_date=\"" + row[10] + "\"") && xml.contains("reclamation_type_id=\"RT2\""));
	}

	@Test
	public void returnRulesRefuseWithoutDistributorAndBeyondWhatIsPermittedToday() throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		journalRow(screen, "reclamation", "fix_dt", Global.fmtDateTime(new Date()), "account_id", "A1", "doc_id", "1003", "row_no", "0", "prod_id", "P1",
			"pack_id", "K1", "qty", "12", "amount", "180.00", "reclamation_type_id", "RT1", "distr_id", "D1");
		visit(screen, "A1", "RC1", "CH1");
		HashMap<String, String> none = new HashMap<>();
		none.put(TermPlugin.DISTR_ID, null);
		screen.putTermParams(none);
		Device.click(screen, screen.getString(R.string.reclamation_title));
		assertEquals(screen.getString(R.string.reclamation_unknown_distributor), ShadowToast.getTextOfLatestToast());

		visit(screen, "A1", "RC1", "CH1");
		Device.click(screen, screen.getString(R.string.reclamation_title));
		device.until(() -> Device.find(root(screen), "Sunny Orange Juice 1L hit") != null);
		// The 12 pcs permitted are returned already today.
		pick(root(screen), "Sunny Orange Juice 1L hit");
		assertEquals(screen.getString(R.string.reclamation_msg1), ShadowToast.getTextOfLatestToast());
		pick(root(screen), "Crispy Chips Paprika 150g new");
		type(R.id.qty, "30");
		assertEquals(html(screen, R.string.reclamation_msg2, "24", "pcs"), text(dialog(), R.id.alert));
		assertFalse(saveEnabled());
	}

	@Test
	public void ordersHistoryByUserWithItsLines() throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		startDay(screen);
		assertNotNull(Device.find(root(screen), html(screen, R.string.orders_history_title1, 1, "627.50")));
		Device.click(screen, screen.getString(R.string.orders_history_title0));
		device.until(() -> Device.find(root(screen), screen.getString(R.string.orders_history_vf0)) != null);
		// My orders, by day: today's group opened shows its order, not those of the 10th.
		pick(root(screen), day(screen, Global.fmtDate(new Date())));
		assertNull(Device.find(root(screen), "Green Grocery"));
		pick(root(screen), "ERP-5501");
		device.until(() -> Device.find(dialog(), "Sunny Apple Juice 1L") != null);
		assertNotNull(Device.find(dialog(), "330.60"));
		Device.answer(DialogInterface.BUTTON_NEGATIVE);

		// Another employee's orders: the first group stays open.
		Device.click(screen, R.id.users);
		shadowOf(Looper.getMainLooper()).idle();
		pick(dialog(), "Anna Smith");
		assertEquals("Anna Smith", text(root(screen), R.id.users));
		assertNotNull(Device.find(root(screen), "ERP-5502"));
		assertNull(Device.find(root(screen), "ERP-5501"));
	}

	@Test
	public void salesHistoryByProductWithItsReturns() throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		visit(screen, "A1", "RC1", "CH1");
		Device.click(screen, String.format(screen.getString(R.string.sales_history_title), Global.strtodate("2026-12-10")));
		device.until(() -> Device.find(root(screen), "Crispy Chips Paprika 150g") != null);
		assertNotNull(Device.find(root(screen), "6 box 6"));
		// A closed group shows its first entry: the delivery, then the return once opened.
		assertNotNull(Device.find(root(screen), "20 pcs"));
		assertNull(Device.find(root(screen), "2 pcs"));
		pick(root(screen), "Crispy Chips Paprika 150g");
		assertNotNull(Device.find(root(screen), "2 pcs"));
	}

	@Test
	public void mutualSettlementsWithTheirDocumentsLines() throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		visit(screen, "A1", "RC1", "CH1");
		Device.click(screen, String.format(screen.getString(R.string.mutuals_title), Global.strtodate("2026-12-10")));
		device.until(() -> Device.find(root(screen), "INV-0001") != null);
		assertNotNull(Device.find(root(screen), String.format(screen.getString(R.string.mutuals_unpaid), Global.fmtCurrencyL(140.0))));
		assertNull(Device.find(root(screen), "INV-0003"));
		pick(root(screen), "PAY-0002");
		assertEquals(screen.getString(R.string.mutuals_empty1), ShadowToast.getTextOfLatestToast());
		pick(root(screen), "INV-0001");
		assertNotNull(Device.find(dialog(), "Crispy Chips Paprika 150g"));
		assertNotNull(Device.find(dialog(), Global.fmtCurrencyL(342.0)));
	}

	@Test
	public void routesHistoryByUserWithTheVisitsDocuments() throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		startDay(screen);
		assertNotNull(Device.find(root(screen), html(screen, R.string.route_title5, 2, 1)));
		Device.click(screen, screen.getString(R.string.route_title3));
		device.until(() -> Device.find(root(screen), screen.getString(R.string.route_vf0)) != null);
		pick(root(screen), day(screen, Global.fmtDate(new Date())));
		assertNotNull(Device.find(root(screen), "0001: Corner Market"));
		assertNotNull(Device.find(root(screen), "Order 101: 627.50"));
		assertNotNull(Device.find(root(screen), String.format(screen.getString(R.string.route_minutes), 40)));
		assertNotNull(Device.find(root(screen), screen.getString(R.string.route_state1)));

		Device.click(screen, R.id.users);
		shadowOf(Looper.getMainLooper()).idle();
		pick(dialog(), "Anna Smith");
		assertNotNull(Device.find(root(screen), "0003: Night Kiosk"));
		assertNull(Device.find(root(screen), "0001: Corner Market"));
	}

	@Test
	public void returnsHistoryByUserWithItsLines() throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		startDay(screen);
		assertNotNull(Device.find(root(screen), html(screen, R.string.reclamations_history_title1, 1, "45.00")));
		Device.click(screen, screen.getString(R.string.reclamations_history_title0));
		device.until(() -> Device.find(root(screen), screen.getString(R.string.reclamations_history_vf0)) != null);
		pick(root(screen), day(screen, Global.fmtDate(new Date())));
		pick(root(screen), "RET-7701");
		device.until(() -> Device.find(dialog(), "Sunny Orange Juice 1L") != null);
		Device.answer(DialogInterface.BUTTON_NEGATIVE);

		Device.click(screen, R.id.users);
		shadowOf(Looper.getMainLooper()).idle();
		pick(dialog(), "Boris Ivanov");
		assertNotNull(Device.find(root(screen), "Green Grocery"));
		assertNull(Device.find(root(screen), "RET-7701"));
	}
}
