/*
 * Shows how far the device's current fix is from a stored reference point for one account and,
 * after two confirmations, records the current position as a new "location" document. On create it
 * reads the radius, the unlock flag and the account id from parameters. Each refresh reloads the
 * reference point from the accounts file and the location journal, then redraws the two text lines
 * and registers or unregisters a route job. A click checks the fix against the radius and
 * accuracy, then saves the document, caches the new point and broadcasts success.
 */
package com.galnolor.mobile.terminals;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.JournalManager;
import com.galnolor.mobile.PacketManager;
import com.galnolor.mobile.PacketParams;
import com.galnolor.mobile.PlainText;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.datatypes.user_document_t;
import com.galnolor.mobile.dialogs.MessageBox;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.util.Date;

public class term_location extends TermPlugin {

	private static final String RADIUS = "location->radius";
	private static final String DOCTYPE = "location";

	private View baseView = null;
	private TextView text1 = null;
	private TextView text2 = null;
	private String account_id = null;
	/**
	 * Together with longitude this is the cached reference point; both being zero means no point
	 * is known (see isValid).
	 */
	private double latitude = 0;
	private double longitude = 0;
	private boolean unlocked = false;
	/**
	 * Read from global params: -1 skips the radius and accuracy checks in executeTask, and 0 turns
	 * clicking off once a reference point is known.
	 */
	private int radius = 0;

	@Override
	protected View onCreate(){
		baseView = inflateBaseView( R.layout.plugin_text2 );
		radius = Props.get( globalParams(), RADIUS, 0 );
		unlocked = Props.get( termParams(), "a_type.strict", false);
		account_id = Props.get( termParams(), "account.id", (String)null );
		text1 = (TextView)baseView.findViewById(R.id.text1);
		text2 = (TextView)baseView.findViewById(R.id.text2);
		enableClickable();
		return baseView;
	}

	@Override
	protected void onResume(){
		onRefresh();
	}

	@Override
	protected void onRefresh(){
		// Must come first, because the distance text and the job registration both depend on the
		// reference point that updateData loads.
		updateData();
		invalidateView( myLoc().get() );
		enableClickable();
	}

	@Override
	protected void onTimeTick(){ invalidateView( myLoc().get() ); }

	/**
	 * One parameter set feeds the packet and the journal entry, and the user document gets the
	 * same date and doc id, so all three records match; updateData later reads the journal entry
	 * back as the reference point.
	 */
	private void saveLoc(Location location, double dist){
		Context context = baseContext();
		Date date = new Date();
		long doc_id = getDocId();

		PacketParams pp = new PacketParams();
		pp.put("doc_id", doc_id );
		pp.put("fix_dt", Global.fmtDateTime(date), false );

		pp.put("satellite_dt", Global.fmtSatelliteDate(location), false );
		pp.put("latitude", Global.fmtLatitude(location), false );
		pp.put("longitude", Global.fmtLongitude(location), false );
		pp.put("accuracy", Global.fmtAccuracy(location), false );
		pp.put("dist", Global.fmtDouble( dist, 1 ), false );

		pp.put("w_cookie", Props.get( termParams(), "w.cookie", (String)null ), false );
		pp.put("a_cookie", Props.get( termParams(), "a.cookie", (String)null ), false );
		pp.put("activity_type_id", Props.get( termParams(), "a_type.id", (String)null ), true );
		pp.put("account_id", account_id, true );

		PacketManager.getInstance(context, globalParams(), DOCTYPE, "/profile/docs").compile( date, pp );
		user_document_t.getInstance(context, globalParams(), termParams(), date, DOCTYPE)
			.compile( date, location, doc_id, 0 );

		JournalManager.getInstance(context, DOCTYPE).write( pp );

		incrementDocumentCounter();
	}

	private static boolean isObsolete(Location location){
		Bundle b = location.getExtras();
		return (b != null && b.getBoolean("obsolete", false));
	}

	private Location getLoc(){
		Location location = myLoc().get();
		// A fix is usable only if it exists, is not flagged obsolete in its extras and has an
		// accuracy, because the accuracy is shown in the confirmation and compared with the
		// distance.
		return (location == null || isObsolete(location) || !location.hasAccuracy() ? null : location);
	}

	private void setText(int text1ResId, boolean bold){
		text1.setText( text1ResId );
		text1.setTypeface( null, (bold ? Typeface.BOLD : Typeface.NORMAL) );
		text1.setTextColor( getColor( (bold ? R.color.alertcolor : R.color.defcolor) ) );
		text2.setText( null );
	}

	private void setText(int text1ResId, String text2Value){
		text1.setText( text1ResId );
		text1.setTypeface( null, Typeface.NORMAL );
		text1.setTextColor( getColor( R.color.defcolor ) );
		text2.setText( text2Value );
		text2.setTypeface( null, Typeface.NORMAL );
	}

	private void executeTask(Context context, Location location, double dist){
		MessageBox.show(context, String.format( getString( R.string.location_msg1 ), location.getAccuracy() ), R.string.ondone_caption, new MessageBox.CallbackImpl(){
			@Override
			public void onPositiveClick(){
				saveLoc(location, dist);

				// inner cache
				setLoc(location.getLatitude(), location.getLongitude());

				Toast.makeText(context, R.string.ondone_msg1, Toast.LENGTH_LONG).show();
				// The new point is already cached, so the distance to this same fix is zero and
				// the view shows the "under 100" text.
				invalidateView( location );
				Global.sendBroadcast(context, "com.galnolor.mobile.svc_docs.success");
			}
		});
	}

	/**
	 * Example with radius 200 and a known point: distance 250 is refused with msg2, distance 30 at
	 * accuracy 50 is refused with msg3, and distance 120 at accuracy 50 goes on to the
	 * confirmation.
	 */
	private void executeTask(int radius){
		Context context = baseContext();
		Location location = getLoc();
		if( location == null ){
			Toast.makeText(context, R.string.location_msg0, Toast.LENGTH_LONG).show();
		}else{
			// With no reference point the distance is stored as 0, and both checks below that need
			// a point are skipped.
			double dist = (isValid() ? distance( location ) : 0);
			if( radius == -1 ){
				executeTask(context, location, dist);
			}else if( isValid() && radius <= dist ){
				Toast.makeText(context, R.string.location_msg2, Toast.LENGTH_LONG).show();
			}else if( isValid() && dist <= location.getAccuracy() ){
				Toast.makeText(context, R.string.location_msg3, Toast.LENGTH_LONG).show();
			}else{
				executeTask(context, location, dist);
			}
		}
	}

	/**
	 * Only an unlocked terminal without a reference point can register the job, and only if
	 * term_route also says it is needed; every other case unregisters it.
	 */
	private void invalidateView(Location location){
		boolean needJob;
		if( !isValid() ){
			if( unlocked ){
				setText( R.string.location_title0, true );
				needJob = true;
			}else{
				setText( R.string.location_title1, getString( R.string.location_dist2 ) );
				needJob = false;
			}
		}else{
			needJob = false;
			if( location == null || isObsolete(location) ){
				setText( R.string.location_title1, getString( R.string.location_dist2 ) );
			}else{
				double dist = distance( location );
				// Distances fall into bands: 1500 shows dist3, 40 shows dist1 formatted with 100,
				// and 350 shows dist0 formatted with 350.
				if( dist >= 1000 ){
					setText( R.string.location_title1, getString( R.string.location_dist3 ) );
				}else if( dist < 100 ){
					setText( R.string.location_title1, String.format( getString( R.string.location_dist1 ), 100 ) );
				}else{
					setText( R.string.location_title1, String.format( getString( R.string.location_dist0 ), dist ) );
				}
			}
		}

		if( needJob && term_route.neededJob(termParams(), DOCTYPE) ){
			term_route.registerJob( DOCTYPE, getString( R.string.location_caption ) );
		}else{
			term_route.unregisterJob( DOCTYPE );
		}
	}

	private void enableClickable(){
		// Clicking requires unlocked, plus radius -1, a positive radius or no reference point;
		// radius 0 with a known point disables it.
		enableClickable(unlocked && (radius == -1 || radius > 0 || !isValid() ));
	}

	private void enableClickable(boolean enabled){
		baseView.setOnClickListener( enabled ? onClickListener : null );
		baseView.setClickable( enabled );
	}

	private final OnAtomicClickListener onClickListener = new OnAtomicClickListener(){
		@Override
		public void onSafeClick(View view){
			// First confirmation; executeTask asks a second time, showing the fix accuracy, before
			// anything is saved.
			MessageBox.show(baseContext(), R.string.location_msg4, R.string.location_caption, new MessageBox.CallbackImpl(){
				@Override
				public void onPositiveClick(){ executeTask( radius ); };
			});
		}
	};

	/** inner cache *****/

	private void updateData(){
		// pre-default value from accounts
		new PlainText( baseContext(), "accounts"){
			@Override
			protected boolean onParseLine(int ln, String[] p, int pcount){
				// Skips the header line and needs at least 11 fields; column 1 is the account id
				// and columns 9 and 10 hold the point. Returning false stops at the first match.
				if( ln > 0 && pcount >= 11 && Global.compareID(p[1], account_id) ){
					setLoc( Global.strtof(p[9]), Global.strtof(p[10]) );
					return false;
				}else{
					return true;
				}
			}
		}.load();

		// value calculated by the task
		new PlainText( baseContext(), JournalManager.journalName( DOCTYPE ), "/profile/logs" ){
			@Override
			protected boolean onParseLine(int ln, String[] p, int pcount){ 
				// Every matching line overwrites the point, so the last journal entry wins over
				// the accounts value; columns 2 and 3 hold the point.
				if( ln > 0 && pcount >= 4 && Global.compareID(p[1], account_id) ){
					setLoc( Global.strtof(p[2]), Global.strtof(p[3]) );
				}
				return true;
			}
		}.load();
	}

	private void setLoc(double latitude, double longitude){ this.latitude = latitude; this.longitude = longitude; }
	/**
	 * A point at exactly 0,0 counts as no point.
	 */
	private boolean isValid(){ return (latitude != 0 || longitude != 0); }
	private double distance(Location location){
		return Global.distance( latitude, longitude, location.getLatitude(), location.getLongitude() ); 
	}

	/*****/

	@Override
	public int getSupportedScreens(){ return MAIN_SCREEN_ACTIVITY; }

}
