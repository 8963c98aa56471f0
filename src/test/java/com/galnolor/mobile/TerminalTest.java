package com.galnolor.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

/** The launcher screen against the stand-in: logon, sync, the working day and its upload, a position and its upload. */
@RunWith(RobolectricTestRunner.class)
public class TerminalTest {
	private final Device device = new Device();

	@Test
	public void logonRefusesEmptyFieldsAndWrongPassword() throws Exception {
		MainTerminal screen = device.logon("demo", "wrong");
		TextView alert = screen.findViewById(R.id.alert);
		assertEquals(screen.getString(R.string.auth_unauthorized), alert.getText().toString());
		Device.type(screen, R.id.server, "");
		Device.click(screen, R.id.logon);
		assertEquals(screen.getString(R.string.auth_invalid_server), alert.getText().toString());
		assertNull(Props.getInstance(screen).getProperty("user_id"));
	}

	@Test
	public void logonFetchesConfigurationAndSyncsData() throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		assertEquals("demo", Props.getInstance(screen).getProperty("user_id"));
		assertNotNull(Device.find(screen.getWindow().getDecorView(), screen.getString(R.string.work_title0)));
		File sync = Global.getRootDir(screen, Global.SYNC_PATH);
		assertArrayEquals(Files.readAllBytes(new File(Device.ROOT, "sync/accounts").toPath()), Files.readAllBytes(new File(sync, "accounts").toPath()));
		assertTrue(new File(sync, "zztop").isFile());

		// A data file edited on the server keeps its size: the tile's sync fetches it by its time.
		File hints = new File(Device.ROOT, "sync/my_hints");
		byte[] served = Files.readAllBytes(hints.toPath());
		long time = hints.lastModified();
		try{
			Files.write(hints.toPath(), new String(served, "UTF-8").replace("Apple", "Mango").getBytes("UTF-8"));
			hints.setLastModified(time + 60000);
			screen.switchToMainLayout(TermPlugin.MAIN_SCREEN_WORK, null);
			Device.click(screen, String.format(screen.getString(R.string.sync_status_title0),
				String.format(screen.getString(R.string.locale__datetime), com.galnolor.mobile.datatypes.zztop_t.get(screen))));
			device.until(device::servicesIdle);
			assertNotNull(Device.find(screen.getWindow().getDecorView(), "Sunny Mango Juice 1L"));
		}finally{
			Files.write(hints.toPath(), served);
			hints.setLastModified(time);
		}
	}

	@Test
	public void workDayBeginsAndItsPacketReachesServer() throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		Device.click(screen, screen.getString(R.string.work_title0));
		assertEquals("2", screen.termParams().getString(TermPlugin.CURRENT_MAIN_SCREEN, null));
		assertNotNull(Device.find(screen.getWindow().getDecorView(), screen.getString(R.string.work_title1)));
		device.until(() -> device.servicesIdle() && uploaded("user_work+").length == 1);
		assertEquals(0, CoreTest.packets(screen, Global.ACTS_PATH).length);
		String xml = new String(Files.readAllBytes(uploaded("user_work+")[0].toPath()));
		assertTrue(xml, xml.contains("state=\"begin\"") && xml.contains("w_cookie=\"w_"));
	}

	private static File[] uploaded(String prefix){
		return new File(Device.ROOT, "acts").listFiles((d, n) -> n.startsWith(prefix));
	}

	@Test
	public void locationSavesTheFixOfGpsmonForAnAccountWithoutOne() throws Exception {
		MainTerminal screen = device.logon("demo", "demo123");
		HashMap<String, String> visit = new HashMap<>();
		visit.put(TermPlugin.ACCOUNT_ID, "A3");
		visit.put(TermPlugin.A_TYPE_STRICT, "yes");
		screen.switchToMainLayout(TermPlugin.MAIN_SCREEN_ACTIVITY, visit);
		screen.myLoc().turnOn();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(55.7701);
		fix.setLongitude(37.6402);
		fix.setAccuracy(8);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The GPS gives its fix again and again, as it does each second, until svc_gpsmon holds it.
		device.until(() -> { shadowOf((LocationManager)screen.getSystemService(LocationManager.class)).simulateLocation(fix); return screen.myLoc().get() != null; });

		Device.click(screen, screen.getString(R.string.location_title0));
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		List<String> journal = Files.readAllLines(new File(Global.getRootDir(screen, Global.LOGS_PATH), JournalManager.journalName("location")).toPath());
		String[] row = journal.get(1).split(";", -1);
		assertEquals("A3", row[1]);
		assertEquals(55.7701, Double.parseDouble(row[2]), 1e-6);
		assertEquals(37.6402, Double.parseDouble(row[3]), 1e-6);
		assertNotNull(Device.find(screen.getWindow().getDecorView(), screen.getString(R.string.location_title1)));

		// term_docs sends the document, and svc_logs the journals of past days.
		File past = new File(Global.getRootDir(screen, Global.LOGS_PATH), "location:2026-01-05");
		Files.write(past.toPath(), "fix_dt;account_id\n".getBytes());
		screen.switchToMainLayout(TermPlugin.MAIN_SCREEN_ROOT, null);
		Device.click(screen, String.format(screen.getString(R.string.doc_status_title2), 1));
		device.until(device::servicesIdle);
		assertEquals(1, new File(Device.ROOT, "docs").listFiles((d, n) -> n.startsWith("location+")).length);
		assertTrue(new File(Device.ROOT, "logs/" + past.getName()).isFile());
		assertFalse(past.exists());
		assertEquals(screen.getString(R.string.doc_status_title0), ((TextView)Device.find(screen.getWindow().getDecorView(), screen.getString(R.string.doc_status_title0))).getText().toString());
	}
}
