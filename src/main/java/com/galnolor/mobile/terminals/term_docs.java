/*
 * A tile that counts packet files in the profile's docs and acts folders and shows the counts, in
 * the alert colour and bold when either is non-zero. While resumed it listens for docs and acts
 * service broadcasts: success actions recount, while begin and end show and hide the progress bar.
 * A click starts the acts and logs services, adding docs only when document packets exist, if the
 * network is connected; a long click toasts a total count. onResume refreshes the view and
 * registers the receiver, and onPause unregisters it, so the two must run in pairs.
 */
package com.galnolor.mobile.terminals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.io.File;
import java.io.FilenameFilter;

public class term_docs extends TermPlugin {
	/**
	 * Filled in onCreate and used for registration in onResume, so onCreate has to run first.
	 */
	private final IntentFilter docsEventFilter = new IntentFilter();
	private final BroadcastReceiver docsEvent = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if( Global.compareID(action, "com.galnolor.mobile.svc_docs.success")
				|| Global.compareID(action, "com.galnolor.mobile.svc_acts.success") ){
				invalidateView();
			}else if( Global.compareID(action, "com.galnolor.mobile.svc_docs.begin") ){
				setProgress(true);
			}else if( Global.compareID(action, "com.galnolor.mobile.svc_docs.end") ){
				setProgress(false);
			}
		}
	};

	private TextView text1 = null;
	private ProgressBar pgbar = null;

	protected View onCreate(){
		final Context context = baseContext();
		View view = inflateBaseView( R.layout.plugin_text1_pgbar );

		docsEventFilter.addAction("com.galnolor.mobile.svc_docs.success");
		docsEventFilter.addAction("com.galnolor.mobile.svc_acts.success");
		docsEventFilter.addAction("com.galnolor.mobile.svc_docs.begin");
		docsEventFilter.addAction("com.galnolor.mobile.svc_docs.end");

		text1 = (TextView)view.findViewById( R.id.text1 );
		pgbar = (ProgressBar)view.findViewById( R.id.pgbar1 );

		view.setOnClickListener(new OnAtomicClickListener(){
			@Override
			public void onSafeClick( View v ){
				if( Global.isNetworkConnected(context) ){
					// "docs" is passed to startServices only when the docs folder holds at least
					// one packet.
					if( getDocCount(context) > 0 ){ 
						Global.startServices(context, "docs acts logs");
					}else{ 
						Global.startServices(context, "acts logs");
					}
				}else{
					Toast.makeText(context, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
				}
			}
		});

		view.setOnLongClickListener(new View.OnLongClickListener(){
			public boolean onLongClick(View v){
				// Counts every acts packet (everything true) plus docs, unlike the tile, which
				// counts only user_activity and user_coaching acts; with 2 docs and 3 acts of
				// which one is user_activity, the toast gets 5 while the tile shows 2 and 1.
				Toast.makeText(context, String.format(getString(R.string.send_query), (getActCount(context, true) + getDocCount(context))), Toast.LENGTH_LONG).show();
				return true;
			}
		});

		return view;
	}

	protected void onResume(){
		invalidateView();
		Global.registerReceiver(baseContext(), docsEvent, docsEventFilter);
	}

	protected void onPause(){
		// Pairs with the registration in onResume.
		baseContext().unregisterReceiver(docsEvent);
	}

	private void invalidateView(){
		Context context = baseContext();
		int docs = getDocCount(context);
		int acts = getActCount(context);
		// Both counts zero gives the default colour and normal weight; any pending doc or act
		// gives the alert colour and bold.
		text1.setTextColor(context.getResources().getColor((docs == 0 && acts == 0) ? R.color.defcolor : R.color.alertcolor));
		text1.setTypeface(null, (docs == 0 && acts == 0) ? Typeface.NORMAL : Typeface.BOLD);
		text1.setText(formatText(context, docs, acts));
	}

	private void setProgress(boolean value){
		pgbar.setVisibility( value ? View.VISIBLE : View.GONE );
	}

	/**
	 * Counts files ending in .gz, .bz2 or .xml; a missing folder, a non-directory or a null
	 * listing gives 0.
	 */
	private static int getDocCount(Context context){
		File packetsDir = Global.getPacketsDir(context, "/profile/docs");
		if( packetsDir == null || !packetsDir.isDirectory() ){
			return 0;
		}else{
			String [] files = packetsDir.list(new FilenameFilter(){
				public boolean accept(File dir, String filename){
					return (filename.endsWith(".gz") 
						|| filename.endsWith(".bz2") || filename.endsWith(".xml")); 
				}
			});
			return files == null ? 0 : files.length;
		}
	}

	/**
	 * The count shown on the tile, limited to user_activity and user_coaching packets.
	 */
	private static int getActCount(Context context){
		return getActCount(context, false);
	}

	// everything: count all packets, not only user_activity/user_coaching ones
	private static int getActCount(Context context, final boolean everything){
		// With everything false a name must also start with user_activity or user_coaching, so
		// "user_coaching_1.xml" counts in both modes and "other.gz" only when everything is true.
		File packetsDir = Global.getPacketsDir(context, "/profile/acts");
		if( packetsDir == null || !packetsDir.isDirectory() ){
			return 0;
		}else{
			String [] files = packetsDir.list(new FilenameFilter(){
				public boolean accept(File dir, String filename){
					return ((everything || filename.startsWith("user_activity") || filename.startsWith("user_coaching")) && 
						(filename.endsWith(".gz") || filename.endsWith(".bz2") || filename.endsWith(".xml"))); 
				}
			});
			return files == null ? 0 : files.length;
		}
	}

	/**
	 * Picks one of four strings: title0 when both are zero, title3 with the act count when only
	 * acts exist, title2 with the doc count when only docs exist, and title1 with doc then act
	 * otherwise; doc 0 and act 4 formats title3 with 4.
	 */
	private static String formatText(Context context, int doc, int act){
		if( doc == 0 && act == 0 ){
			return context.getString(R.string.doc_status_title0);
		}else if( doc == 0 ){
			return String.format(context.getString(R.string.doc_status_title3), act);
		}else if( act == 0 ){
			return String.format(context.getString(R.string.doc_status_title2), doc);
		}else{
			return String.format(context.getString(R.string.doc_status_title1), doc, act); 
		}
	}

	/**
	 * Bit flags combined with OR: the tile appears on the root, work and activity screens.
	 */
	public int getSupportedScreens(){
		return MAIN_SCREEN_ROOT | MAIN_SCREEN_WORK | MAIN_SCREEN_ACTIVITY;
	}
}
