/*
 * Converts touches on a view into four swipe callbacks that subclasses override. Used as the
 * view's touch listener, it feeds each event to a GestureDetector that calls back this object's
 * onFling, where the dominant axis and the two thresholds pick one direction or none.
 */
package com.galnolor.mobile.listeners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
    /**
     * Minimum travel in pixels and minimum fling speed in pixels per second, applied to the chosen
     * axis only.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;
    private final GestureDetector _gestureDetector;

    public OnSwipeTouchListener(Context context){
        super();
        _gestureDetector = new GestureDetector(context, this);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
        try{
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            // The larger movement decides the axis: dx 150 and dy -40 is horizontal, and with
            // |velocityX| above 100 it reports a right swipe; dx 80 would report nothing.
            if( Math.abs(diffX) > Math.abs(diffY) ){
                if( Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD ){
                    if( diffX > 0 ) onSwipeRight();
                    else onSwipeLeft();
                }
            }else{
                if( Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD ){
                    if( diffY > 0 ) onSwipeBottom();
                    else onSwipeTop();
                }
            }
        }catch(Exception ex){
            // Any exception is only printed, and no swipe is reported for that fling.
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Claiming the down event keeps the detector tracking the gesture so a fling can be
        // reported.
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event){
        return _gestureDetector.onTouchEvent(event);
    }

    protected void onSwipeRight(){}

    protected void onSwipeLeft(){}

    protected void onSwipeTop(){}

    protected void onSwipeBottom(){}
}
