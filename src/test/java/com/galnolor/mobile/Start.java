package com.galnolor.mobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * README's start: the stand-in server, then Main and MainTerminal as the system starts them, a
 * logon through term_auth, the exchange, and a picture of the screen in target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1200dp")
public class Start {
	@Test
	public void start() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		MainTerminal screen = new Device().logon("demo", "demo123");
		Device.picture(screen, new File("target/start.png"));
	}
}
