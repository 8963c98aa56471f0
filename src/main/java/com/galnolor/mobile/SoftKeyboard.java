/*
 * Hides the on-screen keyboard for the window that holds the given view. It does nothing when the
 * view or the input method service is null.
 */
package com.galnolor.mobile;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SoftKeyboard {

    public static void hide(Context context, View v){
	if( v != null ){
	    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    if( imm != null ){
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	    }
	}
    }

}
