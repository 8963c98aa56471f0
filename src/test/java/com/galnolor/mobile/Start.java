package com.galnolor.mobile;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * README's start: the stand-in server, then Main and MainTerminal as the system starts them, a
 * logon through term_auth, and a picture of the screen in target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1200dp")
public class Start {
	@Test
	public void start() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		Device.server();
		Device device = new Device();
		MainTerminal screen = Robolectric.buildActivity(MainTerminal.class).setup().get();
		Device.picture(screen, new File("target/logon.png"));
		Device.type(screen, R.id.server, "127.0.0.1:" + Device.FTP_PORT);
		Device.type(screen, R.id.user, "demo");
		Device.type(screen, R.id.passwd, "demo123");
		Device.click(screen, R.id.logon);
		Context context = RuntimeEnvironment.getApplication();
		device.until(() -> Props.getInstance(context).getProperty("user_id") != null && screen.findViewById(R.id.server) == null);
		device.until(device::servicesIdle);
		Device.picture(screen, new File("target/start.png"));
	}
}
