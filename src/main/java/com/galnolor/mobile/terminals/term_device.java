/*
 * Shows a root main-screen tile with the device manufacturer, model and Android release on one
 * line and the application version string on the other. Both values are fixed when the tile is
 * created.
 */
package com.galnolor.mobile.terminals;

import android.os.Build;
import android.view.View;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TermPlugin;

public class term_device extends TermPlugin {

	@Override
	protected View onCreate() {
		View root = inflateBaseView(R.layout.term_device);
		LabelTextView.set(root, R.id.text1, String.format("%1$s %2$s Android %3$s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE));
		LabelTextView.set(root, R.id.text2, String.format("GALNOLOR %1$s", Global.getVersionString(baseContext())));
		return root;
	}

	@Override
	public int getSupportedScreens() {
		return MAIN_SCREEN_ROOT;
	}
}
