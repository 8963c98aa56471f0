/*
 * Tracks one process's lifespan through a heartbeat kept in SharedPreferences named after the
 * process. On construction it reports the stop of the previous run from the last saved heartbeat,
 * clears that heartbeat, reports this process's start, and schedules a daemon timer that saves the
 * current time and pid every five seconds. Cleanup cancels the timer, reports a normal stop and
 * clears the heartbeat, so a heartbeat found at the next start marks a run that ended without
 * Cleanup.
 */
package com.galnolor.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.util.Log;

import com.galnolor.mobile.datatypes.lifecycle_t;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Lifetime extends TimerTask {
    /**
     * Heartbeat period in milliseconds, also added to the last heartbeat to estimate when a
     * process that ended without Cleanup stopped.
     */
    private final int TIMEOUT = 5000;

    private final MyLocation myLoc;
    private final Timer timer;
    private final lifecycle_t packet;
    private final SharedPreferences prefs;

    private static final String PID_KEY = "pid";
    private static final String DATE_KEY = "date";
    private final String procname;

    private Lifetime(Context context, MyLocation myLoc, String procname){
        super();
        timer = new Timer( true );
        this.myLoc = myLoc;
        this.procname = procname;
        packet = lifecycle_t.getInstance(context, Props.getInstance(context));
        prefs = context.getSharedPreferences(procname, Context.MODE_PRIVATE);
        // Order matters: the old heartbeat must be read and reported before deleteAliveValue
        // erases it.
        storeAliveValue();
        deleteAliveValue();
        packet.processStart( new Date(), myLoc.get(), Process.myPid(), procname );
        // First heartbeat after 100 ms, then every TIMEOUT; the daemon timer does not keep the
        // process alive.
        timer.schedule(this, 100, TIMEOUT);
    }


    private void deleteAliveValue(){
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove(DATE_KEY);
        editor.remove(PID_KEY);
        editor.commit();
    }

    private void storeAliveValue(){
        final String stored_date = prefs.getString(DATE_KEY, null);
        if( stored_date != null ){
            // An unparseable stored date skips the report; for example, a last heartbeat at
            // 12:00:00 is reported as a stop at 12:00:05.
            final Date datetime = Global.strtodatetime(stored_date);
            if( datetime != null ){
                datetime.setTime(datetime.getTime()+TIMEOUT); // previous process stopped at most one timeout after its last saved state
                packet.processStop( datetime, null, prefs.getInt(PID_KEY, 0), procname, null );
            }
        }
    }


    public void Cleanup(){
        timer.cancel();
        packet.processStop( new Date(), myLoc.get(), Process.myPid(), procname, "cleanup" );
        deleteAliveValue();
    }

    /**
     * Errors are logged and swallowed so a failed write cannot stop the timer thread.
     */
    public void saveState(){
        try{
            final Date date = new Date();
            final int pid = Process.myPid();

            SharedPreferences.Editor edit = prefs.edit();
            edit.putString( DATE_KEY, Global.fmtDateTime(date) );
            edit.putInt( PID_KEY, pid );
            edit.commit();
        }catch(Exception e){
            Log.e("GALNOLOR", "Lifetime:"+e.toString());
        }
    }

    @Override
    public void run() {
        saveState();
    }

// --------------------------------------------------- Static part.

    public static Lifetime get(Context context, MyLocation myLoc, String procname){
        return new Lifetime(context, myLoc, procname);
    }

}
