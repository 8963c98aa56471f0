package com.galnolor.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.galnolor.mobile.datatypes.simple_t;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Targets, trainings, presentations and reference materials at an account's visit. PDF pages are
 * not opened here: android.graphics.pdf.PdfRenderer can't run under Robolectric 4.18.1 on SDK 35
 * (its constructor stops at ParcelFileDescriptor.detachFd with a NoSuchMethodError, and the
 * document behind it is the native library pdfclient, which Robolectric has no shadow of).
 */
@RunWith(RobolectricTestRunner.class)
public class TargetTest {
	private final Device device = new Device();

	/**
	 * The phone's back camera.
	 */
	@Before
	public void phone() throws Exception {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
	}

	/** Logs on and starts a visit to the account with the keys term_route's start_activity sets. */
	private MainTerminal visit(String account, String rc, String chan) throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		HashMap<String, String> v = Device.visit(account, rc, chan);
		v.put(TermPlugin.A_COOKIE, String.format("a_%1$x", new Date().getTime()));
		v.put(TermPlugin.JOBS, "order,presence,photo,confirmation");
		for( String k : new String[]{ TermPlugin.ROUTE_DATE, TermPlugin.A_DURATION, TermPlugin.DISTR_ID, TermPlugin.DELIVERY_DATE, TermPlugin.A_EXPANDED, TermPlugin.A_DOCS } ) v.put(k, null);
		screen.switchToMainLayout(TermPlugin.MAIN_SCREEN_ACTIVITY, v);
		return screen;
	}

	private static View job(MainTerminal screen){ return screen.findViewById(R.id.mainJob); }

	private static View root(MainTerminal screen){ return screen.getWindow().getDecorView(); }

	/** Lets the screen lay out (spinners report their selection then). */
	private static void settle(){ shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }

	/** A tap after a person's pause. */
	private static void tap(View v){
		settle();
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(MainTerminal screen, int id, String text){ ((TextView)job(screen).findViewById(id)).setText(text); }

	private static boolean doneEnabled(MainTerminal screen){
		settle();
		return job(screen).findViewById(R.id.done).isEnabled();
	}

	private static void save(MainTerminal screen){
		tap(job(screen).findViewById(R.id.done));
		Device.answer(DialogInterface.BUTTON_POSITIVE);
	}

	/** The shown view of this class under v. */
	private static <T extends View> T shown(View v, Class<T> c){
		if( c.isInstance(v) && v.isShown() ) return c.cast(v);
		if( v instanceof ViewGroup )
			for( int i = 0; i < ((ViewGroup)v).getChildCount(); i++ ){
				T t = shown(((ViewGroup)v).getChildAt(i), c);
				if( t != null ) return t;
			}
		return null;
	}

	private static <T extends View> T viewer(MainTerminal screen, Class<T> c){ return shown(screen.findViewById(R.id.mainViewer), c); }

	/** The row (or card) holding the shown text, below the given ancestor level. */
	private static View row(MainTerminal screen, String text, int up){
		View v = Device.find(root(screen), text);
		assertNotNull(text, v);
		while( up-- > 0 ) v = (View)v.getParent();
		return v;
	}

	/** Taps the slot, then the camera hands the preview a shot, as it does once the shutter is pressed. */
	private static void shoot(MainTerminal screen, int slot) throws Exception {
		tap(job(screen).findViewById(slot));
		Device.shoot(screen, android.graphics.Color.DKGRAY);
	}


	private static String[] journalRow(MainTerminal screen, String code) throws Exception {
		List<String> rows = Device.journal(screen, code);
		assertEquals(2, rows.size());
		return rows.get(1).split(";", -1);
	}

	private static File synced(MainTerminal screen, String name){ return new File(Global.getRootDir(screen, Global.SYNC_PATH), name); }

	/** The SEND intent inside the chooser that shareFile started. */
	private static Intent shared(MainTerminal screen){
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static byte[] stream(MainTerminal screen, Intent send) throws Exception {
		return screen.getContentResolver().openInputStream((Uri)send.getParcelableExtra(Intent.EXTRA_STREAM)).readAllBytes();
	}

	private static void listTap(MainTerminal screen, String text){
		ListView list = shown(job(screen), ListView.class);
		View r = row(screen, text, 2);
		settle();
		list.performItemClick(r, list.getPositionForView(r), 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void targetsPageAndOneIsConfirmedWithTypeNoteAndPhoto() throws Exception {
		MainTerminal screen = visit("A1", "RC1", "CH1");
		View card = row(screen, "Juice shelf share 30%", 2);
		assertEquals("1/2", ((TextView)card.findViewById(R.id.position)).getText().toString());
		tap(card.findViewById(R.id.more));
		assertEquals(64, ((BitmapDrawable)viewer(screen, ImageView.class).getDrawable()).getBitmap().getWidth());
		// Back shows the column again: the plugin builds its cards anew.
		screen.onBackPressed();
		card = row(screen, "Juice shelf share 30%", 2);
		tap(card);
		assertEquals("2/2", ((TextView)card.findViewById(R.id.position)).getText().toString());
		assertNotNull(Device.find(card, "Chips display at checkout"));
		assertFalse(card.findViewById(R.id.more).isEnabled());

		tap(card.findViewById(R.id.confirm));
		((Spinner)job(screen).findViewById(R.id.types)).setSelection(1);
		type(screen, R.id.note, "Done");
		assertFalse(doneEnabled(screen));
		type(screen, R.id.note, "Display set");
		assertFalse(doneEnabled(screen));
		shoot(screen, R.id.camera0);
		assertTrue(doneEnabled(screen));
		save(screen);

		String xml = Device.packet(screen, "confirmation");
		assertTrue(xml, xml.contains("target_id=\"TA2\"") && xml.contains("confirmation_type_id=\"CF3\"") && xml.contains("blobs=\"1\"") && xml.contains("doc_note=\"Display set\""));
		String[] row = journalRow(screen, "confirmation");
		assertEquals("A1", row[1]);
		assertEquals("TA2", row[3]);
		assertNull(Device.find(root(screen), "Chips display at checkout"));
		assertEquals(View.GONE, row(screen, "Juice shelf share 30%", 2).findViewById(R.id.position).getVisibility());
	}

	@Test
	public void newTargetSavesDatesTypeSubjectAndPhoto() throws Exception {
		MainTerminal screen = visit("A1", "RC1", "CH1");
		Device.click(screen, screen.getString(R.string.target_title1));
		Spinner b = job(screen).findViewById(R.id.b_date), e = job(screen).findViewById(R.id.e_date);
		((Spinner)job(screen).findViewById(R.id.types)).setSelection(1);
		type(screen, R.id.subject, "FreshMart juice week");
		assertFalse(doneEnabled(screen));
		type(screen, R.id.note, "Two shelves of Sunny");
		b.setSelection(40);
		assertFalse(doneEnabled(screen));
		e.setSelection(45);
		assertTrue(doneEnabled(screen));
		((CompoundButton)job(screen).findViewById(R.id.urgent)).setChecked(true);
		String begin = ((simple_t.Data)b.getSelectedItem()).id, end = ((simple_t.Data)e.getSelectedItem()).id;
		assertTrue(((TextView)job(screen).findViewById(R.id.alert)).getText().toString().contains(begin));
		shoot(screen, R.id.camera);
		save(screen);

		String xml = Device.packet(screen, "target");
		assertTrue(xml, xml.contains("b_date=\"" + begin + "\"") && xml.contains("e_date=\"" + end + "\"") && xml.contains("target_type_id=\"TY2\"")
			&& xml.contains("subject=\"FreshMart juice week\"") && xml.contains("urgent=\"yes\"") && xml.contains("<![CDATA["));
		String[] row = journalRow(screen, "target");
		assertArrayEquals(new String[]{ "A1", begin, end, "TY2" }, java.util.Arrays.copyOfRange(row, 1, 5));
		assertEquals("1", ((TextView)row(screen, screen.getString(R.string.target_title1), 1).findViewById(R.id.text2)).getText().toString());
	}

	@Test
	public void trainingOpensMaterialsAndSavesContactsAndPhoto() throws Exception {
		MainTerminal screen = visit("A1", "RC1", "CH1");
		Device.click(screen, screen.getString(R.string.training_title));
		device.until(() -> Device.find(job(screen), "Maria Lopez") != null);
		// TR1 first: the priority brands' materials, then the untyped one; TM2 is for TR2 only.
		assertNotNull(Device.find(job(screen), "Sunny juice range"));
		assertNull(Device.find(job(screen), "Crispy chips planogram"));
		tap(job(screen).findViewById(R.id.tab1));
		assertNotNull(Device.find(job(screen), "Shelf standards course"));
		assertNull(Device.find(job(screen), "Peter Old"));

		Device.click(screen, "Maria Lopez");
		View history = ShadowDialog.getLatestDialog().findViewById(R.id.logsLayout);
		assertEquals(3, ((LinearLayout)history).getChildCount());
		ShadowDialog.getLatestDialog().dismiss();
		assertFalse(doneEnabled(screen));

		tap(job(screen).findViewById(R.id.tab0));
		Device.click(screen, "Aqua water video");
		VideoView video = viewer(screen, VideoView.class);
		assertEquals(synced(screen, "m3.mp4").getPath(), shadowOf(video).getVideoPath());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		screen.onBackPressed();
		assertFalse(doneEnabled(screen));
		((CompoundButton)row(screen, "Maria Lopez", 1).findViewById(R.id.check)).setChecked(true);
		shoot(screen, R.id.camera0);
		assertTrue(doneEnabled(screen));
		save(screen);

		String xml = Device.packet(screen, "training");
		assertTrue(xml, xml.contains("training_type_id=\"TR1\"") && xml.contains("tm_ids=\"TM3\"") && xml.contains("contact_ids=\"CT1\"") && xml.contains("blobs=\"1\""));
		assertEquals("A1", journalRow(screen, "training")[1]);
	}

	@Test
	public void trainingCountsOnlyTheMaterialsOfItsType() throws Exception {
		MainTerminal screen = visit("A1", "RC1", "CH1");
		Device.click(screen, screen.getString(R.string.training_title));
		device.until(() -> Device.find(job(screen), "Maria Lopez") != null);
		((CompoundButton)row(screen, "Maria Lopez", 1).findViewById(R.id.check)).setChecked(true);
		((CompoundButton)row(screen, "Sunny juice range", 1).findViewById(R.id.check)).setChecked(true);
		assertTrue(doneEnabled(screen));
		// TR2: TM1 stays checked but no longer counts; TM2 (brand B2, no priority this year) is among the others.
		((Spinner)job(screen).findViewById(R.id.types)).setSelection(1);
		assertFalse(doneEnabled(screen));
		assertNotNull(Device.find(job(screen), "No priority materials for this training type."));
		tap(job(screen).findViewById(R.id.tab1));
		Device.click(screen, "Crispy chips planogram");
		assertEquals(64, ((BitmapDrawable)viewer(screen, ImageView.class).getDrawable()).getBitmap().getWidth());
		screen.onBackPressed();
		assertTrue(doneEnabled(screen));
		save(screen);
		String xml = Device.packet(screen, "training");
		assertTrue(xml, xml.contains("training_type_id=\"TR2\"") && xml.contains("tm_ids=\"TM2\"") && xml.contains("blobs=\"0\""));
	}

	@Test
	public void trainingWithoutContactsSaysSo() throws Exception {
		MainTerminal screen = visit("A3", null, "CH2");
		Device.click(screen, screen.getString(R.string.training_title));
		device.until(() -> screen.getString(R.string.training_empty1).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, job(screen).getVisibility());
	}

	@Test
	public void presentationCountsParticipantsAndShownMaterials() throws Exception {
		MainTerminal screen = visit("A1", "RC1", "CH1");
		Device.click(screen, screen.getString(R.string.presentation_title));
		assertNotNull(Device.find(job(screen), "Crispy chips planogram"));
		type(screen, R.id.participants, "12");
		assertFalse(doneEnabled(screen));
		Device.click(screen, "Shelf standards course");
		String url = shadowOf(viewer(screen, WebView.class)).getLastLoadedUrl();
		assertTrue(url, url.endsWith("/zht/index.html"));
		assertTrue(new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()), "UTF-8").contains("<h1>Shelf standards</h1>"));
		screen.onBackPressed();
		assertTrue(doneEnabled(screen));
		save(screen);

		String xml = Device.packet(screen, "presentation");
		assertTrue(xml, xml.contains("tm_ids=\"TM4\"") && xml.contains("participants=\"12\""));
		assertEquals("A1", journalRow(screen, "presentation")[1]);
		assertEquals("1", ((TextView)row(screen, screen.getString(R.string.presentation_title), 1).findViewById(R.id.text2)).getText().toString());
	}

	@Test
	public void planogramsOfTheChainOpenAnImageAndShareAPdf() throws Exception {
		MainTerminal screen = visit("A1", "RC1", "CH1");
		Device.click(screen, screen.getString(R.string.planograms));
		assertEquals("2", ((TextView)job(screen).findViewById(R.id.qty)).getText().toString());
		assertNull(Device.find(job(screen), "CityShops water fridge"));
		assertEquals(View.GONE, row(screen, "Checkout chips rack", 2).findViewById(R.id.extraLayout).getVisibility());
		// m2.png carries image/jpeg, the type the viewers open images for.
		listTap(screen, "Checkout chips rack");
		assertEquals(64, ((BitmapDrawable)viewer(screen, ImageView.class).getDrawable()).getBitmap().getWidth());
		screen.onBackPressed();

		tap(row(screen, "FreshMart juice shelf", 2).findViewById(R.id.share));
		Intent send = shared(screen);
		assertEquals("application/pdf", send.getType());
		assertEquals("FreshMart juice shelf.pdf", ((Uri)send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
		assertArrayEquals(Files.readAllBytes(synced(screen, "m1.pdf").toPath()), stream(screen, send));

		screen.onBackPressed();
		File[] acts = CoreTest.packets(screen, Global.ACTS_PATH);
		assertTrue(java.util.Arrays.stream(acts).anyMatch(f -> { try{ return new String(Files.readAllBytes(f.toPath())).contains("doc_type=\"planograms\""); }catch( Exception x ){ return false; } }));
	}

	@Test
	public void infoMaterialsPlayVideoThenShowAndShareAPage() throws Exception {
		MainTerminal screen = visit("A1", "RC1", "CH1");
		Device.click(screen, screen.getString(R.string.info_materials));
		assertEquals("3", ((TextView)job(screen).findViewById(R.id.qty)).getText().toString());
		assertNull(Device.find(job(screen), "Kiosk leaflet"));
		listTap(screen, "Aqua advert");
		assertEquals(synced(screen, "m3.mp4").getPath(), shadowOf(viewer(screen, VideoView.class)).getVideoPath());
		// A second material replaces the first in place.
		listTap(screen, "Shelf standards");
		assertNull(viewer(screen, VideoView.class));
		assertTrue(shadowOf(viewer(screen, WebView.class)).getLastLoadedUrl().endsWith("/zht/index.html"));
		screen.onBackPressed();

		tap(row(screen, "Shelf standards", 2).findViewById(R.id.share));
		Intent send = shared(screen);
		assertEquals("application/zip", send.getType());
		assertArrayEquals(Files.readAllBytes(synced(screen, "m4.zht").toPath()), stream(screen, send));
	}

	@Test
	public void posMaterialsOfTheChannelOpenAnImage() throws Exception {
		MainTerminal screen = visit("A1", "RC1", "CH1");
		Device.click(screen, screen.getString(R.string.pos_materials));
		assertEquals("2", ((TextView)job(screen).findViewById(R.id.qty)).getText().toString());
		assertNull(Device.find(job(screen), "Aqua fridge sticker"));
		listTap(screen, "Crispy shelf stopper");
		assertEquals(48, ((BitmapDrawable)viewer(screen, ImageView.class).getDrawable()).getBitmap().getHeight());
		screen.onBackPressed();
		assertEquals(View.VISIBLE, row(screen, "Sunny wobbler", 2).findViewById(R.id.extraLayout).getVisibility());
	}
}
