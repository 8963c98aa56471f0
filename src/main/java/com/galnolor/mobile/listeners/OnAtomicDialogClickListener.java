/*
 * Forwards only the first dialog button click to onSingleClick; the flag is never reset, so each
 * listener instance fires at most once.
 */
package com.galnolor.mobile.listeners;

import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class OnAtomicDialogClickListener implements DialogInterface.OnClickListener {
    private final AtomicBoolean singleClick = new AtomicBoolean(false);

    @Override
    public synchronized void onClick(DialogInterface dialog, int which) {
        if( !singleClick.getAndSet(true) )
            onSingleClick(dialog, which);
    }

    public abstract void onSingleClick(DialogInterface dialog, int which);
}
