package com.galnolor.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnolor.mobile.services.svc_upd;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** The account's own plugins: a new account, contacts, debts, balances, shipments, distributors, reminders. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private final Device device = new Device();

	/** Logs on and starts a visit of AT1 to the account as term_route's changeScreenA does. */
	private MainTerminal visit(String account, String distr) throws Exception {
		return visit(device.logon("demo", "demo123"), account, distr);
	}

	private static MainTerminal visit(MainTerminal screen, String account, String distr){
		HashMap<String, String> v = Device.visit(account, null, "CH1");
		v.put(TermPlugin.DISTR_ID, distr);
		screen.switchToMainLayout(TermPlugin.MAIN_SCREEN_ACTIVITY, v);
		return screen;
	}

	private static View root(MainTerminal screen){
		return screen.getWindow().getDecorView();
	}

	/** The rows of a journal, header first. */

	/** Taps the row of the list dialog on screen that shows this text. */
	private static void pick(String text){
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotEquals(text, -1, shadowOf(list).findIndexOfItemContainingText(text));
		shadowOf(list).clickFirstItemContainingText(text);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void debtsAndBalancesShowTheAccountsFigures() throws Exception {
		MainTerminal screen = visit("A1", "D1");
		device.until(() -> Device.find(root(screen), "Debt on 01.12.2026") != null && Device.find(root(screen), "Balance on 15.12.2026") != null);
		assertNotNull(Device.find(root(screen), Global.fmtCurrencyL(1250.50)));
		assertNotNull(Device.find(root(screen), Global.fmtCurrencyL(-340.75)));
	}

	@Test
	public void distributorsPickOne() throws Exception {
		MainTerminal screen = visit("A3", null);
		assertNotNull(Device.find(root(screen), screen.getString(R.string.none)));
		Device.click(screen, screen.getString(R.string.order_distributor));
		pick("Main Distribution");
		assertEquals("D1", screen.termParams().getString(TermPlugin.DISTR_ID, null));
		assertNotNull(Device.find(root(screen), "Main Distribution"));
	}

	@Test
	public void shipmentsPickADeliveryDate() throws Exception {
		MainTerminal screen = visit("A3", "D1");
		String today = Global.fmtDate(new Date()), tomorrow = Global.fmtDate(new Date(System.currentTimeMillis() + 86400000L));
		assertEquals(tomorrow, screen.termParams().getString(TermPlugin.DELIVERY_DATE, null));
		String shown = String.format(screen.getString(R.string.locale__date_ll), Global.strtodate(today));
		Device.click(screen, screen.getString(R.string.order_delivery_date));
		pick(shown);
		assertEquals(today, screen.termParams().getString(TermPlugin.DELIVERY_DATE, null));
		assertNotNull(Device.find(root(screen), shown));
	}

	@Test
	public void remindersDismissOneForGood() throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		Device.click(screen, screen.getString(R.string.work_title0));
		// The reminders' tile (the plugins of the column come in the configuration's order).
		View tile = (View)screen.findViewById(R.id.execution).getParent();
		TextView subject = tile.findViewById(R.id.subject);
		for( int i = 0; i < 5 && !"Visit check".contentEquals(subject.getText()); i++ ) Device.click(screen, subject.getText().toString());
		assertEquals("Visit check", subject.getText().toString());
		tile.findViewById(R.id.confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("RM4", Device.journal(screen, "dismiss").get(1).split(";", -1)[1]);
		assertTrue(Device.packet(screen, "dismiss").contains("reminder_id=\"RM4\""));
		assertNull(Device.find(root(screen), "Visit check"));
		screen.switchToMainLayout(2, new HashMap<>());
		assertNull(Device.find(root(screen), "Visit check"));
	}

	@Test
	public void additionAddsAnAccount() throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		Device.click(screen, screen.getString(R.string.work_title0));
		Device.click(screen, screen.getString(R.string.addition_title));
		Device.type(screen, R.id.name, "Sunny Deli");
		Device.type(screen, R.id.address, "7 Hill Road");
		Device.type(screen, R.id.phone, "5551234567");
		assertEquals("(555) 123-4567", ((TextView)screen.findViewById(R.id.phone)).getText().toString());
		Device.type(screen, R.id.workplaces, "2");
		((ViewGroup)screen.findViewById(R.id.attrs)).getChildAt(0).findViewById(R.id.check).performClick();
		Device.click(screen, R.id.done);
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		String[] row = Device.journal(screen, "addition").get(1).split(";", -1);
		assertEquals("Sunny Deli", row[2]);
		assertEquals("7 Hill Road", row[3]);
		assertEquals("+15551234567", row[7]);
		assertEquals("2", row[8]);
		assertEquals("AR1", row[11]);
		String xml = Device.packet(screen, "addition");
		assertTrue(xml, xml.contains("account=\"Sunny Deli\"") && xml.contains("guid=\"" + row[1] + "\""));
		assertEquals(screen.getString(R.string.ondone_msg1), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void additionRefusesAShortPhoneAndAMissingAddress() throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		Device.click(screen, screen.getString(R.string.work_title0));
		Device.click(screen, screen.getString(R.string.addition_title));
		View done = screen.findViewById(R.id.done);
		Device.type(screen, R.id.name, "Sunny Deli");
		assertFalse(done.isEnabled());
		Device.type(screen, R.id.address, "7 Hill Road");
		assertTrue(done.isEnabled());
		Device.type(screen, R.id.phone, "55512");
		assertFalse(done.isEnabled());
		Device.type(screen, R.id.phone, "");
		assertTrue(done.isEnabled());
	}

	/** The network's country as the phone reports it, and the consent pack among svc_upd's modules once its alarm fires. */
	private MainTerminal consentPack(String country) throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		shadowOf(screen.getSystemService(TelephonyManager.class)).setNetworkCountryIso(country);
		screen.sendBroadcast(new Intent(screen, svc_upd.Alarm.class));
		device.until(() -> device.servicesIdle() && new File(screen.getFilesDir(), "consent-" + country.toUpperCase() + ".zip").isFile());
		return screen;
	}

	/** Taps the button of the viewer's overlay that shows this text. */
	private static void tap(MainTerminal screen, String text){
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View v = Device.find(screen.findViewById(R.id.mainViewer), text);
		assertNotNull(text, v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View v, int action, float x, float y){
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** PdfRenderer as the system's, over PDFBox: Robolectric has none. */
	@Implements(PdfRenderer.class)
	public static class ShadowPdfRenderer {
		@RealObject PdfRenderer renderer;
		PDDocument pdf;

		@Implementation
		protected void __constructor__(ParcelFileDescriptor fd) throws IOException {
			pdf = Loader.loadPDF(new FileInputStream(fd.getFileDescriptor()).readAllBytes());
		}

		@Implementation
		protected int getPageCount(){ return pdf.getNumberOfPages(); }

		@Implementation
		protected PdfRenderer.Page openPage(int n){
			return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, renderer), ClassParameter.from(int.class, n));
		}

		@Implementation
		protected void close() throws IOException { pdf.close(); }
	}

	@Implements(PdfRenderer.Page.class)
	public static class ShadowPage {
		PDDocument pdf;
		int n;

		@Implementation
		protected void __constructor__(PdfRenderer renderer, int n){
			this.pdf = ((ShadowPdfRenderer)Shadow.extract(renderer)).pdf;
			this.n = n;
		}

		@Implementation
		protected int getWidth(){ return (int)pdf.getPage(n).getMediaBox().getWidth(); }

		@Implementation
		protected int getHeight(){ return (int)pdf.getPage(n).getMediaBox().getHeight(); }

		@Implementation
		protected void render(Bitmap b, Rect clip, Matrix m, int mode) throws IOException {
			java.awt.image.BufferedImage img = new PDFRenderer(pdf).renderImage(n, (float)b.getWidth() / getWidth());
			int w = Math.min(b.getWidth(), img.getWidth()), h = Math.min(b.getHeight(), img.getHeight());
			b.setPixels(img.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
		}

		@Implementation
		protected void close(){}
	}

	@Test
	@Config(shadows = {ShadowPdfRenderer.class, ShadowPage.class})
	public void contactIsRecordedWithItsSignedConsent() throws Exception {
		MainTerminal screen = consentPack("us");
		visit(screen, "A1", "D1");
		Device.click(screen, screen.getString(R.string.contact_title0));
		((Spinner)screen.findViewById(R.id.jobs)).setSelection(1);
		Device.type(screen, R.id.name, "Anna");
		Device.type(screen, R.id.surname, "Brown");
		Device.type(screen, R.id.mobile, "5550100200");
		Device.type(screen, R.id.email, "anna@deli.example");
		Device.type(screen, R.id.start_year, "2018");
		shadowOf(Looper.getMainLooper()).idle();
		Device.click(screen, R.id.done);
		shadowOf(Looper.getMainLooper()).idle();
		tap(screen, "Share");
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", send.getType());
		File shared = new File(screen.getCacheDir(), "share/consent.pdf");
		try( PDDocument pdf = Loader.loadPDF(shared) ){ assertTrue(new PDFTextStripper().getText(pdf).contains("Anna  Brown, ")); }
		tap(screen, "Sign");
		tap(screen, "Done");
		assertEquals(screen.getString(R.string.contact_consent_notsigned), ShadowToast.getTextOfLatestToast());
		View pad = screen.findViewById(R.id.signature);
		touch(pad, MotionEvent.ACTION_DOWN, 20, 20);
		touch(pad, MotionEvent.ACTION_MOVE, 60, 45);
		touch(pad, MotionEvent.ACTION_MOVE, 100, 30);
		touch(pad, MotionEvent.ACTION_UP, 140, 50);
		tap(screen, "Done");
		tap(screen, "Accept");
		String[] row = Device.journal(screen, "contact").get(1).split(";", -1);
		assertEquals("A1", row[1]);
		assertEquals("Anna", row[3]);
		assertEquals("JT1", row[6]);
		assertEquals("+15550100200", row[7]);
		assertEquals("2018", row[14]);
		assertEquals("collecting_and_informing", row[18]);
		assertEquals("new", row[19]);
		String xml = Device.packet(screen, "contact");
		assertTrue(xml, xml.contains("contact_id=\"" + row[2] + "\"") && xml.contains("consent_type=\"application/pdf\"") && xml.contains("consent_country=\"US\""));
		assertEquals(screen.getString(R.string.ondone_msg1), ShadowToast.getTextOfLatestToast());
		// The tile counts the account's new contacts.
		View tile = (View)Device.find(root(screen), screen.getString(R.string.contact_title0)).getParent();
		assertEquals("1", ((TextView)tile.findViewById(R.id.text2)).getText().toString());
	}

	@Test
	public void contactAsksNoConsentWithoutCountryOrPack() throws Exception {
		MainTerminal screen = visit("A2", "D1");
		Device.click(screen, screen.getString(R.string.contact_title0));
		assertNotNull(Device.find(root(screen), "The country could not be determined, so personal data fields are disabled."));
		assertFalse(screen.findViewById(R.id.surname).isEnabled());
		Device.click(screen, R.id.back);
		shadowOf(screen.getSystemService(TelephonyManager.class)).setNetworkCountryIso("us");
		Device.click(screen, screen.getString(R.string.contact_title0));
		View done = screen.findViewById(R.id.done);
		Device.type(screen, R.id.name, "Olga");
		assertFalse(done.isEnabled());
		((Spinner)screen.findViewById(R.id.jobs)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.isEnabled());
		Device.type(screen, R.id.start_year, "1900");
		assertFalse(done.isEnabled());
		Device.type(screen, R.id.start_year, "2020");
		assertTrue(done.isEnabled());
		Device.click(screen, R.id.done);
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		String[] row = Device.journal(screen, "contact").get(1).split(";", -1);
		assertEquals("JT2", row[6]);
		assertEquals("2020", row[14]);
		assertEquals("", row[18]);
		assertFalse(Device.packet(screen, "contact").contains("consent_type"));
	}
}
