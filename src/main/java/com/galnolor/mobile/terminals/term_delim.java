/*
 * Adds a main-screen tile that only inflates a static layout, with no data, state or listeners.
 */
package com.galnolor.mobile.terminals;

import android.view.View;

import com.galnolor.mobile.R;
import com.galnolor.mobile.TermPlugin;

public class term_delim extends TermPlugin {

	@Override
	protected View onCreate() {
		return inflateBaseView(R.layout.term_delim);
	}
	
	@Override
	public int getSupportedScreens() {
		return MAIN_SCREEN_ACTIVITY;
	}
}
