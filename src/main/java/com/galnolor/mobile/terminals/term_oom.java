/*
 * Shows a low-storage warning when free space on the app's root directory is at or below a limit
 * taken from the global parameters. The warning states the free space in MiB with two decimals.
 */
package com.galnolor.mobile.terminals;

import android.os.Build;
import android.os.StatFs;
import android.view.View;
import android.widget.TextView;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TermPlugin;

public class term_oom extends TermPlugin {
  private static final int MiB = 1048576;
  private static final String PANIC = "oom->panic";

  private static long getAvailableBytes(StatFs stat){
    // API 18 and above read the byte count directly; older systems multiply available blocks by
    // block size in long to avoid int overflow.
    return ( Build.VERSION.SDK_INT >= 18 ) ? ( stat.getAvailableBytes() ) : ( (long) stat.getAvailableBlocks() * (long) stat.getBlockSize() );
  }
  
  private View createView(double mb){
    TextView view = (TextView) inflateBaseView(R.layout.term_oom);
    view.setText( String.format(getString(R.string.oom), Global.fmtDoubleL(mb,2)) );
    return view;
  }

  @Override
  protected View onCreate(){
    // The setting defaults to 200 giving 209715200 bytes; a setting of 100 is raised to 150,
    // giving 157286400 bytes.
    long threshold = Math.max( Props.get(globalParams(), PANIC, 200), 150) * (long) MiB, // 150 Mb is minimum.
         available = getAvailableBytes( new StatFs(Global.getRootDir(baseContext()).getAbsolutePath()) );

    // For example, 104857600 free bytes is below the limit and shows 100.00.
    return ( available > threshold ) ? ( null ) : ( createView( (double)available / (double)MiB ) );
  }

  @Override
  public int getSupportedScreens() { return MAIN_SCREEN_ANY | MAIN_SCREEN_DETAILES; }
}
