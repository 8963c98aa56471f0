package com.galnolor.mobile;

import static org.junit.Assert.*;

import android.content.Context;

import com.galnolor.mobile.datatypes.accounts_t;
import com.galnolor.mobile.datatypes.profile_t;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

/** The core without a server: the process start, packets, sync data and journals. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** Props is cached for the process, and the sandbox outlives a test: each starts unconfigured. */
	@Before
	public void unconfigure(){
		context.deleteFile(Props.GALNOLOR_CONF);
		Props.getInstance(context, Props.GALNOLOR_CONF, true);
		for( File f : packets(context, Global.ACTS_PATH) ) f.delete();
	}

	static void configure(Context context, String conf) throws Exception {
		try( FileOutputStream out = context.openFileOutput(Props.GALNOLOR_CONF, Context.MODE_PRIVATE) ){
			out.write(conf.getBytes(StandardCharsets.UTF_8));
		}
		Props.getInstance(context, Props.GALNOLOR_CONF, true);
	}

	static File[] packets(Context context, String dir){
		File[] files = Global.getPacketsDir(context, dir).listFiles();
		return files == null ? new File[0] : files;
	}

	@Test
	public void processStartWritesLifecyclePacket() throws Exception {
		configure(context, "user_id=U1\n");
		((Main)context).onCreate();
		int starts = 0;
		for( File f : packets(context, Global.ACTS_PATH) ){
			String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			assertTrue(f.getName().startsWith("lifecycle+") && xml.contains("user_id=\"U1\""));
			assertEquals(1, PacketManager.validate(f.getAbsolutePath()));
			if( xml.contains("facility=\"process\"") && xml.contains("state=\"start\"") ) starts++;
		}
		assertEquals(1, starts);
	}

	@Test
	public void noPacketWithoutUser() throws Exception {
		((Main)context).onCreate();
		assertEquals(0, packets(context, Global.ACTS_PATH).length);
	}

	@Test
	public void gzippedPacketsAndValidate() throws Exception {
		configure(context, "user_id=U1\npack->compression->type=gz\npack->compression->level=9\n");
		((Main)context).onCreate();
		File gz = packets(context, Global.ACTS_PATH)[0];
		assertTrue(gz.getName().endsWith(".xml.gz"));
		assertEquals(1, PacketManager.validate(gz.getAbsolutePath()));
		File plain = new File(context.getCacheDir(), "p.xml");
		assertEquals(0, Global.unpack(gz.getAbsolutePath(), plain.getAbsolutePath()));
		assertEquals(Global.packmd5(gz.getAbsolutePath()), Global.fmd5(plain.getAbsolutePath()));
		String xml = new String(Files.readAllBytes(plain.toPath()), StandardCharsets.UTF_8);
		// A packet cut short is broken, a missing file unreadable.
		Files.write(plain.toPath(), xml.substring(0, xml.length() - 4).getBytes(StandardCharsets.UTF_8));
		assertEquals(0, PacketManager.validate(plain.getAbsolutePath()));
		File cut = new File(context.getCacheDir(), "cut.gz");
		try( GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(cut)) ){ out.write(xml.getBytes(StandardCharsets.UTF_8)); }
		byte[] whole = Files.readAllBytes(cut.toPath());
		Files.write(cut.toPath(), java.util.Arrays.copyOf(whole, whole.length - 10));
		assertEquals(0, PacketManager.validate(cut.getAbsolutePath()));
		assertEquals(-1, PacketManager.validate(new File(context.getCacheDir(), "none").getAbsolutePath()));
		assertNull(Global.fmd5(new File(context.getCacheDir(), "none").getAbsolutePath()));
		assertTrue(DevPackId.get(context) < DevPackId.get(context));
	}

	@Test
	public void syncDataAndJournalsReadBack() throws Exception {
		File sync = Global.getRootDir(context, Global.SYNC_PATH);
		Files.write(new File(sync, "accounts").toPath(), ("group;account_id;ftype;code;descr;address;rc;chan;potential;lat;lon;phone;workplaces;team;interaction;attrs;approved;locked;hidden;ownerless;extra;tags\n"
			+ ";A1;0;001;Corner shop;Main street 1;;;;55.75;37.61;;2;3;;;1;0;0;0;;\n"
			+ ";A2;0;002;Kiosk;;;;;;;;;;;;1;0;0;0;;\n").getBytes(StandardCharsets.UTF_8));
		accounts_t.Data a2 = profile_t.Load(context, "A2");
		assertEquals("Kiosk", a2.descr);
		assertFalse(a2.locked);

		PacketParams p = new PacketParams();
		p.put("fix_dt", Global.fmtDateTime(new Date()), false);
		p.put("account_id", "A2", false);
		JournalManager.getInstance(context, "deletion").write(p);
		assertTrue(profile_t.Load(context, "A2").locked);
		assertFalse(profile_t.Load(context, "A1").locked);
		assertEquals("Corner shop", profile_t.Load(context, "A1").descr);

		// The template heads the journal once; rows follow.
		File journal = new File(Global.getRootDir(context, Global.LOGS_PATH), JournalManager.journalName("deletion"));
		JournalManager.getInstance(context, "deletion").write(p);
		assertEquals(3, Files.readAllLines(journal.toPath()).size());
		assertEquals(Global.getAssetData(context, "deletion"), Files.readAllLines(journal.toPath()).get(0));
	}
}
