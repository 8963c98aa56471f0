package com.galnolor.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnolor.mobile.datatypes.products_t;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** Shelf audits at an account's visit: presence, stock, prices, shelf share, out-of-stock, check-ups, equipment, the scanner. */
@RunWith(RobolectricTestRunner.class)
public class AuditTest {
	private final Device device = new Device();
	static { try{ org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(new java.io.FileOutputStream("target/audit-log.txt", true)); }catch( Exception e ){} } // DEBUG

	/** Logs on and starts a visit to the account as term_route does (changeScreenA). */
	private MainTerminal visit(String account) throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		HashMap<String, String> v = new HashMap<>();
		v.put(TermPlugin.A_COOKIE, "a_test");
		v.put(TermPlugin.A_BEGIN_DATE, Global.fmtDateTime(new Date()));
		v.put(TermPlugin.A_TYPE_ID, "AT1");
		v.put(TermPlugin.A_TYPE_NAME, "Regular visit");
		v.put(TermPlugin.A_TYPE_DOCS, "no");
		v.put(TermPlugin.A_TYPE_STRICT, "no");
		v.put(TermPlugin.ACCOUNT_ID, account);
		v.put(TermPlugin.ACCOUNT_APPROVED, "yes");
		v.put(TermPlugin.ACCOUNT_OWNERLESS, "no");
		v.put(TermPlugin.RETAIL_CHAIN_ID, "A1".equals(account) ? "RC1" : null);
		v.put(TermPlugin.CHANNEL_ID, "CH1");
		v.put(TermPlugin.ROUTE_DATE, Global.fmtDate(new Date()));
		screen.switchToMainLayout(TermPlugin.MAIN_SCREEN_ACTIVITY, v);
		return screen;
	}

	/** Taps the plugin's tile and waits for its document screen. */
	private void open(MainTerminal screen, int title, int id) throws Exception {
		Device.click(screen, screen.getString(title));
		device.until(() -> screen.findViewById(id) != null && screen.findViewById(id).isShown());
	}

	/** Taps the product's row in the list, as a finger would. */
	private static void tapProduct(MainTerminal screen, int list, String prod_id){
		ListView l = screen.findViewById(list);
		for( int i = 0; i < l.getAdapter().getCount(); i++ ){
			Object o = l.getAdapter().getItem(i);
			if( o instanceof products_t.Data && prod_id.equals(((products_t.Data)o).prod_id) ){
				l.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no row of " + prod_id);
	}

	/** The embedded dialog on top. */
	private static View dialog(MainTerminal screen){
		return (View)screen.findViewById(R.id.dialogTitle).getParent().getParent();
	}

	private static void type(View root, int id, String text){
		((TextView)root.findViewById(id)).setText(text);
		idle();
	}

	private static void select(View root, int id, int position){
		((Spinner)root.findViewById(id)).setSelection(position);
		idle();
	}

	private static void tap(View v){
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertTrue("enabled", v.isEnabled());
		v.performClick();
		idle();
	}

	private static void idle(){
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Done, then yes to the question. */
	private static void done(MainTerminal screen){
		tap(screen.findViewById(R.id.done));
		Device.answer(DialogInterface.BUTTON_POSITIVE);
	}

	private static String packet(MainTerminal screen, String code) throws Exception {
		File[] f = Global.getRootDir(screen, Global.DOCS_PATH).listFiles((d, n) -> n.startsWith(code + "+"));
		assertEquals(1, f.length);
		return new String(Files.readAllBytes(f[0].toPath()), "UTF-8");
	}

	private static List<String> journal(MainTerminal screen, String code) throws Exception {
		return Files.readAllLines(new File(Global.getRootDir(screen, Global.LOGS_PATH), JournalManager.journalName(code)).toPath());
	}

	@Test
	public void presenceSavesFacingStockAndShelfType() throws Exception {
		MainTerminal screen = visit("A1");
		open(screen, R.string.presence_title, R.id.done);
		tap(screen.findViewById(R.id.productsTab));
		tapProduct(screen, R.id.productsList, "P3");
		View d = dialog(screen);
		type(d, R.id.facing, "2");
		type(d, R.id.stock, "5");
		select(d, R.id.types, 1);
		tap(d.findViewById(R.id.positiveButton));
		done(screen);
		String xml = packet(screen, "presence");
		assertTrue(xml, xml.contains("prod_id=\"P3\"") && xml.contains("facing=\"2\"") && xml.contains("stock=\"5\"") && xml.contains("shelf_type_id=\"SH1\""));
		String[] row = journal(screen, "presence").stream().filter(l -> l.contains(";P3;")).findFirst().get().split(";", -1);
		assertEquals("A1", row[1]);
		assertEquals("2", row[4]);
		assertEquals("5", row[5]);
		assertEquals("SH1", row[6]);
	}
}
