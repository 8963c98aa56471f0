/*
 * Clears an EditText when a touch ends over its right-hand compound drawable, then still performs
 * a normal click and returns false so the field's own touch handling proceeds.
 */
package com.galnolor.mobile.listeners;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class EditCleanupListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event){
        if ( event.getAction() == MotionEvent.ACTION_UP ){
            EditText edit = (EditText)v;
            Drawable drawable = edit.getCompoundDrawables()[2];
            // Index 2 is the right drawable; with width 400, right padding 16 and a 48-wide
            // drawable, a tap clears the text when x > 336.
            if (drawable != null && event.getX() > (edit.getWidth() - edit.getPaddingRight() - drawable.getIntrinsicWidth())){
                if( edit.getText().length() > 0 )
                    edit.setText(null);
            }
            v.performClick();
        }
        return false;
    }

    public static void set(EditText edit){
        edit.setOnTouchListener(new EditCleanupListener());
    }

    public static void set(View v, int id){
        set((EditText)v.findViewById(id));
    }
}
