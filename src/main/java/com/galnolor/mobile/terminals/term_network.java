/*
 * Shows a tile only while Global.isNetworkConnected reports no connection, and checks again on
 * each network-state broadcast. The receiver is registered in onResume and unregistered in
 * onPause, so those two calls must stay paired.
 */
package com.galnolor.mobile.terminals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TermPlugin;

public class term_network extends TermPlugin {
  private final IntentFilter intentFilter = new IntentFilter();
  /**
   * Only the network-state action set in onCreate triggers a new check; any other action is
   * ignored.
   */
  private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if(Global.compareID(intent.getAction(), "com.galnolor.mobile.svc_network.state_changed")){
        invalidateView();
      }
    }
  };

  @Override
  protected View onCreate(){
    intentFilter.addAction("com.galnolor.mobile.svc_network.state_changed");

    return inflateBaseView(R.layout.term_network);
  }

  @Override
  protected void onResume(){
    // State is checked once before registering, since changes made while paused were not received.
    invalidateView();
    Global.registerReceiver(baseContext(), broadcastReceiver, intentFilter);
  }

  @Override
  protected void onPause(){
    baseContext().unregisterReceiver(broadcastReceiver);
  }

  private void invalidateView(){
    selfVisibility( Global.isNetworkConnected(baseContext()) ? View.GONE : View.VISIBLE );
  }

  @Override
  public int getSupportedScreens() { return MAIN_SCREEN_ANY | MAIN_SCREEN_DETAILES; }
}
