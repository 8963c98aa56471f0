/*
 * Shows a warning with the device's Android release when the system is older than Lollipop; on
 * newer systems it creates no view.
 */
package com.galnolor.mobile.terminals;

import android.os.Build;
import android.view.View;

import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TermPlugin;

public class term_obsolete extends TermPlugin {
  private static final int API_VERSION = android.os.Build.VERSION_CODES.LOLLIPOP;

  @Override
  protected View onCreate(){
    if( android.os.Build.VERSION.SDK_INT < API_VERSION ){
      View view = inflateBaseView(R.layout.term_obsolete);
      // The release string, not the API level, fills the warning text.
      LabelTextView.set(view, R.id.text, String.format( getString(R.string.obsolete_android_version), android.os.Build.VERSION.RELEASE));
      return view;
    }
    return null;
  }

  @Override
  public int getSupportedScreens() { return MAIN_SCREEN_ANY; }
}
