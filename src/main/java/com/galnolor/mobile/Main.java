/*
 * Application class that logs each process's pid and name, installs a crash handler, and creates
 * the shared location source and the Lifetime heartbeat tracker.
 */
package com.galnolor.mobile;

import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.galnolor.mobile.datatypes.lifecycle_t;

public class Main extends Application {
    private Lifetime alive = null;
    private MyLocation myLoc = null;

    public Main(){
        super();
    }
    
    public MyLocation myLoc(){
        return myLoc;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        final Context context = getApplicationContext();
        final String procname = ProcessName.get(context);
        final int pid = android.os.Process.myPid();
        Log.i("GALNOLOR", String.format("Starting process [PID: %1$d; name: %2$s].", pid, procname));

        // Installed before myLoc and alive are created, hence the null check on alive. The
        // previous default handler is replaced and not called.
        Thread.setDefaultUncaughtExceptionHandler( new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                ex.printStackTrace();
                lifecycle_t.getInstance(context, Props.getInstance(context)).crash(pid, procname, ex);

                // Saving state here leaves a heartbeat behind, so the next start reports this
                // run's stop.
                if( alive != null ) alive.saveState();

                Process.killProcess(pid);
            }
        });

        myLoc = new MyLocation(context);
        alive = Lifetime.get(context, myLoc, procname);
    }

    @Override
    public void onTerminate() {
        // Android does not call onTerminate on production devices, so this cleanup runs mainly in
        // emulated environments.
        super.onTerminate();
        alive.Cleanup();
        myLoc.Cleanup();
        Log.i("GALNOLOR", String.format("Stopping process [Pid: %1$d].", Process.myPid()));
    }

}
