package com.galnolor.mobile;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

/** Photos, POS materials, questionnaires, activations, audits and ratings at a visit to A1. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class PhotoTest {
	private final Device device = new Device();

	/** The phone's back camera. */
	@Before
	public void camera(){
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
	}

	/** Logs on and starts a visit to A1 with the keys term_route's changeScreenA (and changeScreenC, given) sets. */
	private MainTerminal visit(String... joint) throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		HashMap<String, String> v = Device.visit("A1", "RC1", "CH1");
		v.put(TermPlugin.DISTR_ID, "D1");
		if( joint.length > 0 ){
			v.put(TermPlugin.C_COOKIE, joint[0]);
			v.put(TermPlugin.EMPLOYEE_ID, joint[1]);
		}
		screen.switchToMainLayout(TermPlugin.MAIN_SCREEN_ACTIVITY, v);
		return screen;
	}

	/** A finger's tap on the view, after a person's pause. */
	private static void tap(View v){
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(v.performClick());
		ShadowLooper.idleMainLooper();
	}

	/** Taps the view showing this text, or the nearest clickable view holding it. */
	private static void tap(View root, String text){
		View v = Device.find(root, text);
		while( !v.isClickable() ) v = (View)v.getParent();
		tap(v);
	}

	/** The view of the viewer's overlay (camera, preview, gallery). */
	private static View overlay(MainTerminal screen, int id){
		return screen.findViewById(R.id.mainViewer).findViewById(id);
	}

	private static View dialog(){
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** The embedded dialog on top of the screen. */
	private static View embedded(MainTerminal screen){
		ViewGroup root = screen.findViewById(R.id.mainTerminal);
		return root.getChildAt(root.getChildCount() - 1);
	}

	/** Selects the spinner's row as a finger would. */
	private static void select(View parent, int id, int position){
		Spinner s = parent.findViewById(id);
		s.setSelection(position);
		s.getOnItemSelectedListener().onItemSelected(s, null, position, s.getItemIdAtPosition(position));
	}

	/** Taps the list's row at this position. */
	private static void item(ListView list, int position){
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		ShadowLooper.idleMainLooper();
	}

	private static String text(View parent, int id){
		return ((TextView)parent.findViewById(id)).getText().toString();
	}

	private static String[] row(MainTerminal screen, String code, int n) throws Exception {
		List<String> rows = Files.readAllLines(new File(Global.getRootDir(screen, Global.LOGS_PATH), JournalManager.journalName(code)).toPath());
		return rows.get(n).split(";", -1);
	}

	/** The whole packets of /profile/docs named so, joined. */
	private static String packets(MainTerminal screen, String prefix) throws Exception {
		StringBuilder xml = new StringBuilder();
		for( File f : Global.getPacketsDir(screen, Global.DOCS_PATH).listFiles((d, n) -> n.startsWith(prefix)) ){
			assertEquals(1, PacketManager.validate(f.getAbsolutePath()));
			xml.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		}
		return xml.toString();
	}

	@Test
	public void photoConfirmedWithItsParamsThenRevokedInItsGallery() throws Exception {
		MainTerminal screen = visit();
		Device.click(screen, screen.getString(R.string.photo_title));
		Device.shoot(screen, Color.RED);
		tap(overlay(screen, R.id.done));
		View confirm = dialog();
		assertEquals("Main shelf", text(confirm, R.id.placement));
		select(confirm, R.id.brands, 1);
		select(confirm, R.id.types, 1);
		assertEquals("Tags readable on the photo", text(confirm, R.id.hint1));
		((android.widget.Switch)((View)Device.find(confirm, "Shelf is clean").getParent()).findViewById(R.id.check)).setChecked(true);
		((EditText)confirm.findViewById(R.id.note)).setText("Juice on top");
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		String[] photo = row(screen, "photo", 1);
		assertArrayEquals(new String[]{"A1", "PL1", "B1", "AS1", "PH2", "PP2", "Juice on top"}, java.util.Arrays.copyOfRange(photo, 2, 9));
		assertTrue(new File(Global.getRootDir(screen, Global.BLOBS_PATH), photo[9]).isFile());
		String xml = packets(screen, "photo+");
		assertTrue(xml, xml.contains("placement_id=\"PL1\" brand_id=\"B1\" asp_type_id=\"AS1\" photo_type_id=\"PH2\" photo_param_ids=\"PP2\"") && xml.contains("<![CDATA[/9j/"));

		// Back closes the camera: the column shows again and the tile counts the photo.
		screen.onBackPressed();
		assertEquals("1", text((View)Device.find(screen.getWindow().getDecorView(), screen.getString(R.string.photo_title)).getParent(), R.id.text2));

		// In the camera again, the thumbnail opens the visit's gallery, where the photo is revoked.
		Device.click(screen, screen.getString(R.string.photo_title));
		tap(overlay(screen, R.id.more));
		assertEquals("1 / 1", text(screen.findViewById(R.id.mainViewer), R.id.counter));
		assertEquals("Sunny", text(screen.findViewById(R.id.mainViewer), R.id.brand));
		tap(overlay(screen, R.id.unlink));
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(photo[10], row(screen, "revoke", 1)[3]);
		assertTrue(packets(screen, "revoke+").contains("rev_cookie=\"" + photo[10] + "\""));
		assertEquals(View.GONE, overlay(screen, R.id.more).getVisibility());
	}

	/** The History link of the plugin titled so. */
	private static View history(MainTerminal screen, String title){
		return ((View)Device.find(screen.getWindow().getDecorView(), title).getParent()).findViewById(R.id.more);
	}

	@Test
	public void historiesBrowseTheAccountsPhotosAndPosMaterials() throws Exception {
		MainTerminal screen = visit();
		tap(history(screen, screen.getString(R.string.photo_title)));
		device.until(() -> overlay(screen, R.id.counter) != null);
		View v = screen.findViewById(R.id.mainViewer);
		assertEquals("1 / 2", text(v, R.id.counter));
		assertEquals("Main shelf", text(v, R.id.placement));
		assertEquals("Sunny", text(v, R.id.brand));
		assertEquals("Shelf overview", text(v, R.id.type));
		assertTrue(text(v, R.id.more).contains("Shelf is clean"));
		tap(overlay(screen, R.id.next));
		assertEquals("2 / 2", text(v, R.id.counter));
		assertEquals("Aqua", text(v, R.id.brand));
		screen.onBackPressed();

		tap(history(screen, screen.getString(R.string.posm_title)));
		device.until(() -> overlay(screen, R.id.pos_material) != null);
		assertEquals("1 / 2", text(v, R.id.counter));
		assertEquals("Sunny wobbler", text(v, R.id.pos_material));
		assertEquals("Wobbler placed at eye level", text(v, R.id.more));
		screen.onBackPressed();

		// A3 has none: the message says so.
		HashMap<String, String> a3 = new HashMap<>();
		a3.put(TermPlugin.ACCOUNT_ID, "A3");
		screen.switchToMainLayout(TermPlugin.MAIN_SCREEN_ACTIVITY, a3);
		tap(history(screen, screen.getString(R.string.photo_title)));
		device.until(() -> screen.getString(R.string.photos_history_empty).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, screen.findViewById(R.id.mainViewer).getVisibility());
	}

	@Test
	public void posmPhotoMeetsItsAgreementThenIsRevoked() throws Exception {
		MainTerminal screen = visit();
		Device.click(screen, screen.getString(R.string.posm_title));
		View v = screen.findViewById(R.id.mainViewer);
		assertEquals("Main shelf", text(v, R.id.placement));
		assertEquals("Sunny wobbler", text(overlay(screen, R.id.agreement), R.id.descr));
		assertEquals(View.INVISIBLE, overlay(screen, R.id.agreement).findViewById(R.id.cookie).getVisibility());
		Device.shoot(screen, Color.GREEN);
		tap(overlay(screen, R.id.done));
		// The brand's first material is under the account's agreement with a cookie: the warning.
		View confirm = dialog();
		assertEquals(View.VISIBLE, confirm.findViewById(R.id.warning).getVisibility());
		((EditText)confirm.findViewById(R.id.note)).setText("At eye level");
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		String[] posm = row(screen, "posm", 1);
		assertArrayEquals(new String[]{"A1", "PL1", "B1", "PM1", "At eye level"}, java.util.Arrays.copyOfRange(posm, 2, 7));
		String xml = packets(screen, "posm+");
		assertTrue(xml, xml.contains("placement_id=\"PL1\" posm_id=\"PM1\" doc_note=\"At eye level\""));
		// The agreement is met now.
		assertEquals(View.VISIBLE, overlay(screen, R.id.agreement).findViewById(R.id.cookie).getVisibility());

		tap(overlay(screen, R.id.more));
		assertEquals("Sunny wobbler", text(v, R.id.pos_material));
		tap(overlay(screen, R.id.unlink));
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(posm[8], row(screen, "revoke", 1)[3]);
		assertEquals(View.INVISIBLE, overlay(screen, R.id.agreement).findViewById(R.id.cookie).getVisibility());
	}

	@Test
	public void questionnaireTakesEachValueTypeAndAnEntityPhoto() throws Exception {
		MainTerminal screen = visit();
		Device.click(screen, "Store survey");
		device.until(() -> screen.findViewById(R.id.mainJob).findViewById(R.id.listView) != null);
		View job = screen.findViewById(R.id.mainJob);
		ListView list = job.findViewById(R.id.listView);
		ShadowLooper.idleMainLooper();
		// A tap says no to the mandatory question: a warning, and Done is off.
		item(list, 1);
		assertFalse(job.findViewById(R.id.done).isEnabled());
		tap(list.getChildAt(1).findViewById(R.id.more));
		tap(dialog(), "Yes");
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(job.findViewById(R.id.done).isEnabled());
		item(list, 2);
		Device.find(dialog(), EditText.class).setText("4");
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		item(list, 3);
		tap(dialog(), "Monthly");
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		item(list, 4);
		item(list, 5);
		Device.find(dialog(), EditText.class).setText("2.15");
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		item(list, 6);
		Device.find(dialog(), EditText.class).setText("Shelf is full");
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		tap(job.findViewById(R.id.camera));
		tap((View)overlay(screen, R.id.entity).getParent());
		item(dialog().findViewById(R.id.listView), 1);
		assertEquals("Competitor activity", text(screen.findViewById(R.id.mainViewer), R.id.entity));
		Device.shoot(screen, Color.YELLOW);
		tap(overlay(screen, R.id.done));
		screen.onBackPressed();
		tap(job.findViewById(R.id.done));
		Device.answer(DialogInterface.BUTTON_POSITIVE);

		HashMap<String, String> values = new HashMap<>();
		for( int i = 1; i <= 6; i++ ){
			String[] r = row(screen, "quest", i);
			assertEquals("Q1", r[3]);
			values.put(r[4], r[5]);
		}
		assertEquals("{QR1=yes, QR2=4, QR3=QI3, QR4=yes, QR5=2.150, QR6=Shelf is full}", new java.util.TreeMap<>(values).toString());
		String[] photo = row(screen, "quest-photos", 2);
		assertEquals("QE2", photo[4]);
		assertTrue(new File(Global.getRootDir(screen, Global.BLOBS_PATH), photo[5]).isFile());
		String xml = packets(screen, "quest+");
		assertTrue(xml, xml.contains("rows=\"6\" blobs=\"2\""));
	}

	@Test
	public void aspRecordedWithItsParamsProductsAndPhotosAndOneUnlinked() throws Exception {
		MainTerminal screen = visit();
		// A stock count of P1 on this visit, as term_stock journals it.
		PacketParams stock = new PacketParams();
		stock.put("fix_dt", Global.fmtDateTime(new java.util.Date()), false);
		stock.put("account_id", "A1", true);
		stock.put("prod_id", "P1", true);
		stock.put("qty", 7);
		JournalManager.getInstance(screen, "stock").write(stock);
		screen.switchToMainLayout();

		// The account's recorded displays: unlink the first.
		View column = screen.findViewById(R.id.mainColumn);
		assertEquals("2", text(column, R.id.totals));
		assertEquals("Main shelf", text(column, R.id.placement));
		tap(column.findViewById(R.id.gallery));
		assertEquals("1 / 1", text(screen.findViewById(R.id.mainViewer), R.id.counter));
		screen.onBackPressed();
		tap(column.findViewById(R.id.remove));
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		String xml = packets(screen, "asp+");
		assertTrue(xml, xml.contains("asp_guid=\"5f0c2a1e-7b3d-4c61-9a2e-1d2f3a4b5c01\"") && xml.contains("prod_id=\"P1\" facing=\"0\""));
		assertEquals("1", text(column, R.id.totals));

		// A new one.
		tap(column.findViewById(R.id.add));
		View params = embedded(screen);
		select(params, R.id.placements, 1);
		select(params, R.id.asp_type, 1);
		select(params, R.id.promo_type, 0);
		assertFalse(params.findViewById(R.id.positiveButton).isEnabled());
		((EditText)params.findViewById(R.id.note)).setText("Juice tower");
		tap(params.findViewById(R.id.positiveButton));
		device.until(() -> screen.findViewById(R.id.productsList) != null);
		View job = screen.findViewById(R.id.mainJob);
		ListView products = job.findViewById(R.id.productsList);
		ShadowLooper.idleMainLooper();
		View p1 = Device.find(products, "Sunny Orange Juice 1L");
		while( p1.getParent() != products ) p1 = (View)p1.getParent();
		item(products, products.getPositionForView(p1));
		View qty = embedded(screen);
		// The sticker shows the count of the stock journal.
		assertNotNull(Device.find(qty, String.format(screen.getString(R.string.pcs), 7)));
		((EditText)qty.findViewById(R.id.facing)).setText("3");
		((EditText)qty.findViewById(R.id.stock)).setText("5");
		tap(qty.findViewById(R.id.positiveButton));
		assertFalse(job.findViewById(R.id.done).isEnabled());
		tap(job.findViewById(R.id.camera));
		Device.shoot(screen, Color.BLUE);
		tap(overlay(screen, R.id.done));
		screen.onBackPressed();
		tap(job.findViewById(R.id.done));
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		xml = packets(screen, "asp+");
		assertTrue(xml, xml.contains("placement_id=\"PL1\" asp_type_id=\"AS1\" promo_type_id=\"PR1\" doc_note=\"Juice tower\"") && xml.contains("prod_id=\"P1\" facing=\"3\" stock=\"5\""));
		String[] asp = row(screen, "asp", 3), photo = row(screen, "asp-photos", 2);
		assertArrayEquals(new String[]{"A1", asp[2], "PL1", "AS1", "PR1", "Juice tower"}, java.util.Arrays.copyOfRange(asp, 1, 7));
		assertEquals("P1;3;5", asp[8] + ";" + asp[9] + ";" + asp[10]);
		assertEquals(asp[2], photo[2]);
		assertTrue(new File(Global.getRootDir(screen, Global.BLOBS_PATH), photo[4]).isFile());
		assertEquals("2", text(screen.findViewById(R.id.mainColumn), R.id.totals));
	}

	@Test
	public void auditOfACategoryWithScoresNotesAndAPhoto() throws Exception {
		MainTerminal screen = visit();
		Device.click(screen, screen.getString(R.string.audit_title));
		item(dialog().findViewById(R.id.listView), 0);
		View job = screen.findViewById(R.id.mainJob);
		assertEquals("Beverages", text(job, R.id.categ));
		tap(job, "Products placed as the planogram says");
		tap(dialog(), "Fully met");
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		// A score below 0.75 needs a note, and the audit then a photo.
		tap(job, "Price tags on every product");
		tap(dialog(), "Not met");
		assertFalse(((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((EditText)dialog().findViewById(R.id.note)).setText("Half of them missing");
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(job.findViewById(R.id.done).isEnabled());
		tap(job.findViewById(R.id.camera0));
		Device.shoot(screen, Color.MAGENTA);
		assertEquals(View.GONE, screen.findViewById(R.id.mainViewer).getVisibility());
		tap(job.findViewById(R.id.done));
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		String xml = packets(screen, "audit+");
		assertTrue(xml, xml.contains("rows=\"3\" blobs=\"1\" categ_id=\"C1\" wf=\"0.600\" sla=\"0.66667\"") && xml.contains("audit_criteria_id=\"AC2\" criteria_wf=\"0.500\" audit_score_id=\"AU3\" score=\"0\" score_wf=\"0.000\" note=\"Half of them missing\""));
		String[] audit = row(screen, "audit", 2);
		assertEquals("C1;AC2;AU3;0.66667", audit[3] + ";" + audit[5] + ";" + audit[8] + ";" + audit[11]);
		assertEquals(Global.fmtPercentageL(66.667), text(screen.findViewById(R.id.mainColumn), R.id.sla));
	}

	@Test
	public void ratingOfTheJointVisitsEmployee() throws Exception {
		MainTerminal screen = visit("c_1", "U2");
		Device.click(screen, screen.getString(R.string.rating_title));
		device.until(() -> screen.findViewById(R.id.mainJob).findViewById(R.id.listView) != null);
		View job = screen.findViewById(R.id.mainJob);
		ListView list = job.findViewById(R.id.listView);
		ShadowLooper.idleMainLooper();
		assertNotNull(Device.find(job, screen.getString(R.string.rating_title)));
		assertFalse(job.findViewById(R.id.done).isEnabled());
		item(list, 1);
		tap(dialog(), "Good");
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		item(list, 2);
		tap(dialog(), "Knows all of them");
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		tap(job.findViewById(R.id.done));
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		String xml = packets(screen, "rating+");
		assertTrue(xml, xml.contains("c_cookie=\"c_1\"") && xml.contains("employee_id=\"U2\"") && xml.contains("rows=\"2\" sla=\"0.90000\" assessment=\"4.500\""));
		String[] rating = row(screen, "rating", 1);
		assertEquals("A1;U2;RT1;RS2;4", rating[1] + ";" + rating[3] + ";" + rating[4] + ";" + rating[5] + ";" + rating[8]);
		assertEquals(String.format(screen.getString(R.string.points), Global.fmtDoubleL(4.5, 2)), text(screen.findViewById(R.id.mainColumn), R.id.score));
	}
}
