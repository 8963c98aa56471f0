/*
 * List-item variant of the click debounce: a tap runs onSafeClick only when this instance's lock
 * is free, and run(), posted to the main looper, frees it 500 ms after onSafeClick returns.
 */
package com.galnolor.mobile.listeners;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class OnAtomicItemClickListener implements AdapterView.OnItemClickListener, Runnable {
    private Handler taskHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean myLock = new AtomicBoolean(false);

    @Override
    public synchronized void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if( myLock.compareAndSet(false, true) ){
            // Drops any earlier pending release so only one is queued.
            taskHandler.removeCallbacks(this);
            onSafeClick(parent, view, position, id);
            taskHandler.postDelayed(this, 500);
        }
    }

    @Override
    public void run() {
        myLock.set(false);
    }

    public abstract void onSafeClick(AdapterView<?> parent, View view, int position, long id);
}
