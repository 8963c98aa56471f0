/*
 * Shows a yes/no AlertDialog with an HTML-formatted message, taken from a string resource or
 * passed as a string, and reports the chosen button to a Callback. The two private constructors
 * differ only in where the message comes from, and the static show methods are the only way to
 * create and display one. myLock lets only the first button press reach the callback. Closing the
 * dialog with the back key calls neither callback method, since no cancel listener is registered.
 */
package com.galnolor.mobile.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

import com.galnolor.mobile.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class MessageBox{
    private final Dialog dialogContainer;
    /**
     * Per-instance guard: getAndSet(true) returns false only on the first press, so a fast double
     * tap or tapping both buttons cannot fire two callbacks.
     */
    private final AtomicBoolean myLock = new AtomicBoolean(false);

    private MessageBox(Context context, int resMessageId, int resTitleId, final Callback cb){
        // Html.fromHtml renders markup, so a message containing characters such as < or & is read
        // as HTML, not shown literally.
        dialogContainer = new AlertDialog.Builder(context)
            .setMessage(Html.fromHtml(context.getString(resMessageId)))
            .setTitle(resTitleId)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    if( !myLock.getAndSet(true) ){
                        cb.onPositiveClick();
                        dialog.dismiss();
                    }
                }
            })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    if( !myLock.getAndSet(true) ){
                        cb.onNegativeClick();
                        dialog.dismiss();
                    }
                }
            })
            .create();
    }

    private MessageBox(Context context, String message, int resTitleId, final Callback cb){
        dialogContainer = new AlertDialog.Builder(context)
            .setMessage(Html.fromHtml(message))
            .setTitle(resTitleId)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    if( !myLock.getAndSet(true) ){
                        cb.onPositiveClick();
                        dialog.dismiss();
                    }
                }
            })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    if( !myLock.getAndSet(true) ){
                        cb.onNegativeClick();
                        dialog.dismiss();
                    }
                }
            })
            .create();
    }

    private void show(){
        dialogContainer.show();
    }

    public static void show(Context context, String message, int resTitleId, Callback cb){
        new MessageBox(context, message, resTitleId, cb).show();
    }

    public static void show(Context context, int resMessageId, int resTitleId, Callback cb){
        new MessageBox(context, resMessageId, resTitleId, cb).show();
    }

    /**
     * No-op Callback so callers can override just the button they care about.
     */
    public static class CallbackImpl implements Callback{
        @Override
        public void onPositiveClick(){}

        @Override
        public void onNegativeClick(){}
    }

    public static interface Callback{

        public void onPositiveClick();

        public void onNegativeClick();

    }

}
