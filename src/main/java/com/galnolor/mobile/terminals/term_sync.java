/*
 * Shows when data was last synchronised and flags it when that time is missing or older than a
 * configured number of hours. invalidateView reads the time from zztop_t and sets the text, colour
 * and weight. A broadcast receiver, registered in onResume and removed in onPause, shows the
 * progress bar on sync begin and hides it on sync end. Tapping the tile calls Global.startServices
 * with "sync logs" when a network is connected, and otherwise shows a toast.
 */
package com.galnolor.mobile.terminals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.datatypes.zztop_t;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.util.Date;

public class term_sync extends TermPlugin{
    private static final String OUTDATE_HOURS = "sync->outdated";

    private final IntentFilter syncEventFilter = new IntentFilter();
    private final BroadcastReceiver syncEvent = new BroadcastReceiver(){
	public void onReceive(Context ctx, Intent intent){
	    String action = intent.getAction();
	    if( Global.compareID(action, "com.galnolor.mobile.svc_sync.begin") ){
		setProgress(true);
	    }else if( Global.compareID(action, "com.galnolor.mobile.svc_sync.end") ){
		setProgress(false);
	    }
	}
    };

    private int outdateHours = 6;
    private String dateFormat = null;
    private TextView text1 = null;
    private ProgressBar pgbar = null;

    protected View onCreate(){
	final Context ctx = baseContext();
	View v = inflateBaseView(R.layout.plugin_text1_pgbar);
	text1 = (TextView) v.findViewById(R.id.text1);
	pgbar = (ProgressBar) v.findViewById(R.id.pgbar1);
	// Hours after which the last sync counts as outdated, read from global parameters with a
	// default of 6.
	outdateHours = Props.get(globalParams(), OUTDATE_HOURS, 6);
	syncEventFilter.addAction( "com.galnolor.mobile.svc_sync.success" );
	syncEventFilter.addAction( "com.galnolor.mobile.svc_sync.begin" );
	syncEventFilter.addAction( "com.galnolor.mobile.svc_sync.end" );
	dateFormat = getString(R.string.locale__datetime);

	v.setOnClickListener(new OnAtomicClickListener(){
	    public void onSafeClick(View v){
		if( Global.isNetworkConnected(ctx) ){
		    Global.startServices(ctx, "sync logs");
		}else{
		    Toast.makeText(ctx, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		}
	    }
	});

	return v;
    }

    protected void onResume(){
	// The receiver is off while paused, so an end broadcast could be missed; the bar is reset to
	// hidden before listening again.
	setProgress(false);
	invalidateView();
	Global.registerReceiver(baseContext(), syncEvent, syncEventFilter);
    }

    /**
     * Must pair with the registration in onResume, since Android throws when unregistering a
     * receiver that is not registered.
     */
    protected void onPause(){ baseContext().unregisterReceiver(syncEvent); }

    protected void onRefresh(){ invalidateView(); }

    private String getText(Date lastUpdate){
	return 
	    lastUpdate == null 
	    ? getString(R.string.sync_status_title1)
	    : String.format(
	    getString(R.string.sync_status_title0), 
	    String.format(dateFormat, lastUpdate)
	    );
    }

    /**
     * Compares whole elapsed minutes with the limit in minutes: with 6 hours the limit is 360, so
     * 6 h 30 min (390) is outdated but exactly 6 h (360) is not; a missing time also counts as
     * outdated.
     */
    private boolean isOutdate(Date lastUpdate){
	return 
	    lastUpdate == null
	    || ((System.currentTimeMillis() - lastUpdate.getTime()) / 60000) 
	    > (outdateHours * 60);
    }

    private void invalidateView(){
	final Date lastUpdate = zztop_t.get( baseContext() );
	final boolean outdate = isOutdate( lastUpdate );
	text1.setTextColor( getColor( (outdate ? R.color.alertcolor : R.color.defcolor ) ) );
	text1.setTypeface(null, (outdate ? Typeface.BOLD : Typeface.NORMAL ));
	text1.setText( getText(lastUpdate) );
    }

    private void setProgress(boolean on){
	pgbar.setVisibility(
	    on 
	    ? View.VISIBLE 
	    : View.GONE 
	);
    }

    public int getSupportedScreens(){ return MAIN_SCREEN_ROOT | MAIN_SCREEN_WORK | MAIN_SCREEN_ACTIVITY; }

}
