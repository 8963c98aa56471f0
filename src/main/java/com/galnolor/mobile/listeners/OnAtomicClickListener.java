/*
 * Debounces view clicks: the first click takes the lock and runs onSafeClick, then a main-thread
 * post releases the lock 500 ms later, and clicks arriving in between are dropped. Passing one
 * AtomicBoolean to several listeners makes them block each other.
 */
package com.galnolor.mobile.listeners;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class OnAtomicClickListener implements View.OnClickListener, Runnable {
    private final Handler taskHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean myLock;

    public OnAtomicClickListener(){
        myLock = new AtomicBoolean(false);
    }

    public OnAtomicClickListener(AtomicBoolean lock){
        this.myLock = lock;
    }

    @Override
    public synchronized void onClick(View view) {
        if( myLock.compareAndSet(false, true) ){
            taskHandler.removeCallbacks(this);
            onSafeClick(view);
            taskHandler.postDelayed(this, 500);
        }
    }

    @Override
    public void run() {
        myLock.set(false);
    }

    public abstract void onSafeClick(View view);
}
