/*
 * Shows the state of the device location service in a terminal panel: a provider line, a position
 * line and five detail rows that the user expands by tapping the panel. Broadcast status and
 * position events while resumed, time ticks, taps and a self-posted repeat every 2850 ms all
 * redraw through invalidateView. That method cancels any pending repeat, redraws, and posts a new
 * one. onResume registers the receiver, and onPause removes both the receiver and the pending
 * repeat, so the two calls stay paired. Permission and settings rows appear only while the
 * provider is enabled but blocked, and they open the matching screens.
 */
package com.galnolor.mobile.terminals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.MyLocation;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.listeners.OnAtomicClickListener;
import com.galnolor.mobile.services.svc_gpsmon;

import java.util.ArrayList;

public class term_gps extends TermPlugin implements Runnable {
    /**
     * Keys read from globalParams through Props.get; each read site supplies its own default (5,
     * 50, 10, 0 and the empty string).
     */
    private final static String GPSMON_READ_TIMEOUT = "gpsmon->read_timeout";
    private final static String GPSMON_MAX_ACCURACY = "gpsmon->max_accuracy";
    private final static String LOCATION_LIFETIME = "location_lifetime";
    private final static String GPSMON_WAKEUP = "gpsmon->wakeup";
    private final static String WORKING_HOURS = "working_hours";

    /**
     * Holds the five detail rows ln0..ln4 in that order; generalInfo's switch cases and the
     * visibility rule in _invalidateView both depend on these indexes, so the order of the adds
     * matters.
     */
    private final ArrayList<TextView> ar = new ArrayList<TextView>();
    /**
     * Bound to the main looper so the delayed run() updates views on the UI thread; this object
     * itself is the Runnable it posts.
     */
    private final Handler taskHandler = new Handler(Looper.getMainLooper());

    private final IntentFilter gpsEventFilter = new IntentFilter();
    /**
     * Any matching broadcast redraws at once, which also restarts the 2850 ms repeat.
     */
    private final BroadcastReceiver gpsEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };

    private View detailsView = null, permView = null, alarmView = null;
    private TextView text1 = null, text2 = null;
    private ImageView selector = null;

    protected View onCreate(){
        final View baseView = inflateBaseView(R.layout.term_gps);

        // The filter is empty until onCreate adds these two actions, so registering it in onResume
        // relies on onCreate having run first.
        gpsEventFilter.addAction("com.galnolor.mobile.svc_gps.status");
        gpsEventFilter.addAction("com.galnolor.mobile.svc_gps.position");

        text1 = (TextView) baseView.findViewById(R.id.text1);
        text2 = (TextView) baseView.findViewById(R.id.text2);

        detailsView = baseView.findViewById(R.id.extraLayout);
        permView = baseView.findViewById(R.id.permissionLayout);
        alarmView = baseView.findViewById(R.id.alarmLayout);
        selector = (ImageView) baseView.findViewById(R.id.expander_selector);
        ar.add((TextView) baseView.findViewById(R.id.ln0));
        ar.add((TextView) baseView.findViewById(R.id.ln1));
        ar.add((TextView) baseView.findViewById(R.id.ln2));
        ar.add((TextView) baseView.findViewById(R.id.ln3));
        ar.add((TextView) baseView.findViewById(R.id.ln4));

        baseView.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                // GONE means collapsed, so a tap on a collapsed panel expands it, swaps the arrow
                // image, and redraws so the rows show fresh values.
                boolean setVisible = (detailsView.getVisibility() == View.GONE);
                detailsView.setVisibility( setVisible? View.VISIBLE : View.GONE );
                selector.setImageResource( setVisible? R.drawable.expander_maximized : R.drawable.expander_minimized );
                invalidateView();
            }
        });

        permView.setOnClickListener(new OnAtomicClickListener(){
            @Override public void onSafeClick(View v){
                svc_gpsmon.startPermissionActivity(baseContext());
            }
        });

        alarmView.setOnClickListener(new OnAtomicClickListener(){
            @Override public void onSafeClick(View v){
                svc_gpsmon.startLocationSettingsActivity(baseContext());
            }
        });

        // All three start hidden; _invalidateView later decides permView and alarmView on every
        // redraw, while detailsView changes only on a tap.
        detailsView.setVisibility(View.GONE);
        permView.setVisibility(View.GONE);
        alarmView.setVisibility(View.GONE);

        return baseView;
    }

    protected void onResume(){
        invalidateView();
        // Redrawing before registering shows the current state immediately, and the receiver then
        // keeps the panel current.
        Global.registerReceiver(baseContext(), gpsEvent, gpsEventFilter);
    }

    protected void onPause(){
        // Removing the pending callback ends the self-repeating loop; otherwise run() would keep
        // reposting itself while the panel is paused.
        taskHandler.removeCallbacks(this);
        baseContext().unregisterReceiver(gpsEvent);
    }

    protected void onTimeTick(){ invalidateView(); }

    public void run(){
        invalidateView();
    }

    /**
     * A disabled provider wins over the other flags: enabled=false with locked=true still shows
     * the off text in the default color. Only an enabled provider that is locked or not permitted
     * gets the alert color.
     */
    private void providerStatus(TextView text, boolean enabled, boolean locked, boolean notPermitted){
        int r = R.color.defcolor;
        if( !enabled ) text.setText(R.string.gpsmon_state_off);
        else if( locked || notPermitted ){
            r = R.color.alertcolor;
            text.setText(R.string.gpsmon_state_locked);
        }else text.setText(R.string.gpsmon_state_on);
        text.setTextColor( getColor(r) );
    }

    /**
     * With a fix, an extras flag "obsolete" set to true selects the old-location text, and
     * anything else selects the yes text. Without a fix, the no text is used, in the alert color
     * only if the provider is enabled.
     */
    private void positionStatus(TextView text, boolean enabled, Location loc){
        int r = R.color.defcolor, s = 0;
        if( loc != null ){
            Bundle bundle = loc.getExtras();
            if( bundle != null && bundle.getBoolean("obsolete", false) )
                s = R.string.gpsmon_location_old;
            else s = R.string.gpsmon_location_yes;
        }else{
            if( enabled ) r = R.color.alertcolor;
            s = R.string.gpsmon_location_no;
        }
        text.setTextColor( getColor(r) );
        text.setText( getString(s) );
    }

    /**
     * Cases 2–4 dereference loc, so the caller must pass a non-null location for those indexes;
     * cases 0 and 1 read only global parameters.
     */
    private void generalInfo(Location loc, TextView text, int index){
        switch(index){
            case 1: LabelTextView.set(text, String.format(getString(R.string.gpsmon_fmt1),
                Props.get(globalParams(), GPSMON_READ_TIMEOUT, 5),
                Props.get(globalParams(), GPSMON_MAX_ACCURACY, 50),
                Props.get(globalParams(), LOCATION_LIFETIME, 10))); break;
            case 2:
                Bundle bundle = loc.getExtras();
                String valid = getString( (bundle != null && bundle.getBoolean("obsolete", false))? R.string.gpsmon_location_old_long : R.string.gpsmon_location_yes_long);
                LabelTextView.set(text, String.format(getString(R.string.gpsmon_fmt2),
                    valid,
                    Global.fmtSatelliteDate(loc),
                    Global.fmtProvider(loc) ) );
                break;
            case 3: LabelTextView.set(text, String.format(getString(R.string.gpsmon_fmt3),
                Global.fmtLatitude(loc), Global.fmtLongitude(loc), Global.fmtAccuracy(loc) ) );
                break;
            // Location speed is in metres per second; multiplying by 3600/1000 gives km/h, e.g. 10
            // m/s → 36.0.
            case 4: LabelTextView.set(text, String.format(getString(R.string.gpsmon_fmt4),
                (loc.getSpeed()*3600.0d/1000.0d), loc.getAltitude() ) );
                break;
            case 0:
                // The working-hours value is split on spaces into start and end: "A B" gives A and
                // B, and "A" alone gives A and "?". An empty value splits to a single empty
                // string, which the length check turns into "?" for both.
                String[] wh = Props.get(globalParams(), WORKING_HOURS, "").split(" ");
                LabelTextView.set(text, String.format(getString(R.string.gpsmon_fmt0),
                    Props.get(globalParams(), GPSMON_WAKEUP, 0),
                    ( wh.length > 0 && wh[0].length() > 0 )? wh[0] : "?",
                    ( wh.length > 1 )? wh[1] : "?" ) );
                break;
        }
    }

    private void _invalidateView(){
        // All four states are read once, so both status lines and the detail rows reflect the same
        // snapshot.
        MyLocation loc = myLoc();
        Location last = loc.get();
        boolean enabled = loc.isEnabled();
        boolean locked = loc.isLocked();
        boolean notPermitted = loc.notPermitted();

        providerStatus(text1, enabled, locked, notPermitted);
        positionStatus(text2, enabled, last);

        // Rows 0 and 1 are always filled and never hidden here. Rows 2–4 are filled and shown only
        // when there is a fix and hidden otherwise, so generalInfo never receives a null location
        // for them.
        for( int i = 0, len = ar.size(); i < len; i ++ ){
            if( i < 2 || last != null ) generalInfo(last, ar.get(i), i);
            if(i >= 2) ar.get(i).setVisibility( (last != null)? View.VISIBLE : View.GONE);
        }

        // The banners show only for an enabled provider, matching providerStatus, where a disabled
        // provider suppresses the locked and not-permitted states.
        permView.setVisibility( (enabled && notPermitted)? View.VISIBLE : View.GONE);
        alarmView.setVisibility( (enabled && locked)? View.VISIBLE : View.GONE);
    }

    private void invalidateView(){
        // Cancelling first keeps redraws from broadcasts, ticks and taps from stacking up; after
        // each call exactly one repeat is pending.
        taskHandler.removeCallbacks(this);
        _invalidateView();
        taskHandler.postDelayed(this, 2850L);
    }

    @Override
    public int getSupportedScreens(){ return MAIN_SCREEN_ANY; }

}
