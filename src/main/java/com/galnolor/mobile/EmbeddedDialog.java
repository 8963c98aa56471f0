/*
 * Builds a dialog as an ordinary view tree inflated from a layout, so it sits inside another
 * screen instead of its own window, and exposes it through the DialogInterface callbacks. The
 * constructor finds the title, body and three button views and leaves the whole tree hidden and
 * disabled. Callers fill it with setTitle, setView and the set*Button methods, and each of those
 * methods stores its listener and makes that button visible. show, dismiss and cancel only forward
 * to their registered listener and never change the view's visibility, so the host decides when
 * dialogView appears.
 */
package com.galnolor.mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnolor.mobile.listeners.OnAtomicClickListener;

public class EmbeddedDialog implements DialogInterface {
    private final FrameLayout dialogView;
    private final String dialogName;
    private final TextView titleView;
    private final LinearLayout bodyView;
    private final TextView[] buttonViews;
    private OnClickListener onNeutralListener = null;
    private OnClickListener onNegativeListener = null;
    private OnClickListener onPositiveListener = null;
    private OnShowListener onShowListener = null;
    private OnDismissListener onDismissListener = null;
    private OnCancelListener onCancelListener = null;
    protected final Context context;

    public EmbeddedDialog(Context context, String dialogName) {
        this.context = context;
        this.dialogName = dialogName;
        dialogView = (FrameLayout) View.inflate(context, R.layout.embeded_dialog, null);
        titleView = (TextView) dialogView.findViewById(R.id.dialogTitle);
        bodyView = (LinearLayout) dialogView.findViewById(R.id.dialogBody);
        // The array order neutral, negative, positive matches getButton's offset: the
        // DialogInterface button constants are -3, -2 and -1, so adding 3 gives indexes 0, 1 and
        // 2.
        buttonViews = new TextView[] {
            (TextView) dialogView.findViewById(R.id.neutralButton),
            (TextView) dialogView.findViewById(R.id.negativeButton),
            (TextView) dialogView.findViewById(R.id.positiveButton)
        };
        // Each button gets GONE through Visibility.set, so a button the caller never configures
        // stays out of the layout.
        for(int i = 0, len = buttonViews.length; i < len; i++) {
            Visibility.set(buttonViews[i], View.GONE);
        }
        // swallow clicks so they don't reach the views underneath
        dialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The view stays disabled and GONE until the host reveals dialogView; nothing in this
        // class turns it back on.
        dialogView.setEnabled(false);
	dialogView.setVisibility(View.GONE);
    }

    @Override
    public void cancel(){
        if( onCancelListener != null ){
            onCancelListener.onCancel(this);
        }
    }

    @Override
    public void dismiss(){
        if( onDismissListener != null ){
            onDismissListener.onDismiss(this);
        }
    }

    public void show(){
        if( onShowListener != null ){
            onShowListener.onShow(this);
        }
    }

    /**
     * Runs the stored listener for a button without going through the view, so the matching
     * set*Button must have been called first, because the listeners start null. Any other value is
     * ignored.
     */
    public void touchButton(int whichButton) {
        if( whichButton == DialogInterface.BUTTON_POSITIVE ) {
            onPositiveListener.onClick( this, whichButton );
        }else if( whichButton == DialogInterface.BUTTON_NEGATIVE ) {
            onNegativeListener.onClick( this, whichButton );
        }else if( whichButton == DialogInterface.BUTTON_NEUTRAL ) {
            onNeutralListener.onClick( this, whichButton );
        }
    }

    public String dialogName(){ return dialogName; }

    public View dialogView(){
        return dialogView;
    }

    /**
     * Example: BUTTON_NEGATIVE (-2) plus 3 gives index 1, the negativeButton view; any value
     * outside -3..-1 throws ArrayIndexOutOfBoundsException.
     */
    public TextView getButton(int whichButton) {
        return buttonViews[whichButton + 3];
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    /**
     * Replaces the whole body, so the dialog holds at most one custom content view.
     */
    public void setView(View view) {
        bodyView.removeAllViews();
        bodyView.addView(view);
    }

    /**
     * The click handler calls the listener passed in here, not the field. A later set*Button for
     * the same button installs a new handler and updates the field as well.
     */
    private void _setButton(final int whichButton, int resId, final OnClickListener listener){
        TextView buttonView = getButton(whichButton);
        buttonView.setText(resId);
        buttonView.setOnClickListener( new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View v) {
                listener.onClick( EmbeddedDialog.this, whichButton );
            }
        });
        buttonView.setVisibility(View.VISIBLE);
    }

    public void setNegativeButton(int resId, OnClickListener listener) {
        this.onNegativeListener = listener;
        _setButton(DialogInterface.BUTTON_NEGATIVE, resId, listener );
    }

    public void setPositiveButton(int resId, OnClickListener listener) {
        this.onPositiveListener = listener;
        _setButton(DialogInterface.BUTTON_POSITIVE, resId, listener );
    }

    public void setNeutralButton(int resId, OnClickListener listener) {
        this.onNeutralListener = listener;
        _setButton(DialogInterface.BUTTON_NEUTRAL, resId, listener );
    }

    public void setOnShowListener(OnShowListener listener){
        this.onShowListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener){
        this.onDismissListener = listener;
    }

    public void setOnCancelListener(OnCancelListener listener){
        this.onCancelListener = listener;
    }

}
