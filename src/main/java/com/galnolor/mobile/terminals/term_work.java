/*
 * Implements a work-shift toggle whose state is the SCREEN term parameter: screen 1 means not
 * working and screen 2 means working. Starting writes a "begin" packet with a fresh cookie,
 * launches the services named under work->begin and switches to screen 2 with that cookie stored.
 * Stopping requires a positive answer in a confirmation box, writes an "end" packet with the
 * stored cookie, launches the work->end services and returns to screen 1. Start is blocked while
 * Updater.check returns true.
 */
package com.galnolor.mobile.terminals;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.PacketManager;
import com.galnolor.mobile.PacketParams;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.Updater;
import com.galnolor.mobile.dialogs.MessageBox;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class term_work extends TermPlugin{
	private static final String WORK_BEGIN = "work->begin";
	private static final String WORK_END = "work->end";
	private static final String WORK_POS_NEEDED = "work->pos_needed";

	protected View onCreate(){
		final Context context = baseContext();
		View view = inflateBaseView(R.layout.plugin_text1r);
		((TextView)view.findViewById(R.id.text1)).setText( getTextId() );
		view.setOnClickListener( new OnAtomicClickListener(){
			public void onSafeClick(View view){
				// When a position is required but unknown, a message box is shown and the shift
				// starts only on its negative button.
				if( getScreen() == 1 ){
					File baseDir = Global.getRootDir(context);
					if( Updater.check(context, baseDir) ){
						Toast.makeText(context, R.string.work_msg3, Toast.LENGTH_LONG).show();
					}else if( Props.get(globalParams(), WORK_POS_NEEDED, false) && myLoc().get() == null ){
						MessageBox.show(context, R.string.work_msg1, R.string.work_caption1, 
							new MessageBox.CallbackImpl(){
								@Override
								public void onNegativeClick(){
									term_work.this.start();
								}
							});
					}else{
						term_work.this.start();
					}
				}else{
					MessageBox.show(context, R.string.work_msg0, R.string.work_caption0, 
						new MessageBox.CallbackImpl(){
							@Override
							public void onPositiveClick(){
								term_work.this.stop();
							}
						});
				}
			}
		});
		return view;
	}

	private static String buildCookie(Date date){
		// The cookie is "w_" plus the epoch milliseconds in hex, so 255 ms gives "w_ff". Begin and
		// end packets of one shift share it.
		return String.format("w_%x", date.getTime());
	}

	/**
	 * The cookie travels in the map so that it comes back through termParams() as "w.cookie" once
	 * the screen switches.
	 */
	private void changeScreen(int screen, String cookie){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("w.cookie", cookie);
		switchToMainLayout(screen, map);
	}

	private void writeXmlPacket(Date date, String state, String cookie){
		Location loc = myLoc().get();
		PacketParams params = new PacketParams();
		params.put("fix_dt", Global.fmtDateTime(date) , false);
		params.put("satellite_dt", Global.fmtSatelliteDate(loc), false);
		params.put("latitude", Global.fmtLatitude(loc), false);
		params.put("longitude", Global.fmtLongitude(loc), false);
		params.put("state", state, false);
		params.put("w_cookie", cookie, false);
		PacketManager.getInstance(baseContext(), globalParams(), "user_work", "/profile/acts").compile(date, params);
	}

	/**
	 * Synchronized on the plugin so that a start and a stop cannot interleave their packet writes
	 * and screen changes.
	 */
	private synchronized void start(){
		final Date date = new Date();
		final String cookie = buildCookie(date);
		writeXmlPacket(date, "begin", cookie);
		Global.startServices(baseContext(), Props.get(globalParams(), WORK_BEGIN, "") );
		changeScreen(2, cookie);
	}

	private synchronized void stop(){
		final Date date = new Date();
		// This reads the cookie stored by start's changeScreen(2, cookie), so the end packet pairs
		// with its begin packet.
		final String oldCookie = Props.get(termParams(), "w.cookie", null);
		writeXmlPacket(date, "end", oldCookie);
		Global.startServices(baseContext(), Props.get(globalParams(), WORK_END, "") );
		// Passing null clears the stored cookie for the next shift.
		changeScreen(1, null);
	}

	private int getScreen(){
		return Props.get(termParams(), "SCREEN", 1);
	}

	private int getTextId(){
		return (getScreen() == 1) ? R.string.work_title0 : R.string.work_title1;
	}

	@Override
	public int getSupportedScreens(){
		return MAIN_SCREEN_ROOT | MAIN_SCREEN_WORK;
	}
}
