/*
 * Shows the card of the currently selected store and decides, on each refresh, which main screen
 * the terminal should be on, based on the loaded account list and the saved terminal parameters.
 * An empty list shows a warning, and tapping it starts the "sync" service. Otherwise a first
 * visit, an account that is no longer listed, or a date other than today starts a fresh activity
 * session. Each store's shipment point is looked up in the "account_params" text rows. With
 * several stores, tapping the card opens a list dialog whose one-shot callback switches to the
 * chosen store.
 */
package com.galnolor.mobile.terminals_sump;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.PlainText;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.datatypes.accounts_t;
import com.galnolor.mobile.dialogs.DialogBuilder;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/** Store window. Shows the shop card and provides access 
 * to the document creation screens for the selected store.
 */
public class term_store extends TermPlugin{
	/**
	 * Parameter key holding the formatted date of the current store session; onRefresh compares it
	 * with today to decide whether the session is still valid.
	 */
	private static final String STORE_DATE = 	"term_store.date";
	/**
	 * Both are found in onCreate, and onRefresh shows exactly one of them at a time.
	 */
	private View warningView = null, accountView = null;
	
	public term_store(){ super(); }
	
	@Override
	protected View onCreate(){
		View rootView = inflateBaseView(R.layout.term_store);
		
		accountView = rootView.findViewById(R.id.ln0);
		warningView = rootView.findViewById(R.id.ln1);
		
		warningView.setOnClickListener(new OnAtomicClickListener(){
			@Override
			public void onSafeClick(View v){ Global.startServices(baseContext(), "sync"); }
		});
		
		return rootView;
	}
	
	@Override
	protected void onResume(){ onRefresh(); }
	
	@Override
	protected void onRefresh(){
		final Context context = baseContext();
		final SharedPreferences params = termParams();
		final Date today = new Date();
		// Defaults to 1, the same value gotoRootScreen passes to switchToMainLayout, so an unset
		// value is handled as the root screen.
		int old_screen = Props.get(params, "SCREEN", 1);
		
		accounts_t.List list = accounts_t.Load(context);
		// Away from the root screen an empty list clears the session and returns to the root;
		// already at the root, only the warning is shown.
		if( accounts_t.isEmpty(list) ){ // empty store list...
			if( old_screen != 1 ) gotoRootScreen();
			else{
				accountView.setVisibility( View.GONE );
				warningView.setVisibility( View.VISIBLE );
			}
			return; // empty!
		}
		
		// From the root screen with stores available, the first store in the list is picked
		// automatically.
		if( old_screen == 1 ){
			gotoActivityScreen(today, 
				list.get(0).account_id, 
				shipmentPoint( context, list.get(0).account_id ));
			return; // first time!
		}
		
		final String account_id = Props.get(params, "account.id", null);
		final String stored_date = Props.get(params, STORE_DATE, null);
		
		// If the saved account is no longer in the list, the session restarts with the first store
		// instead.
		if( !list.contains( account_id ) ){ // changed the scope of authorization...
			gotoActivityScreen(today, 
				list.get(0).account_id, 
				shipmentPoint( context, list.get(0).account_id ));
			return;
		}
		
		// For example, a date saved the previous day differs from today's, so the same account
		// gets a new session with new cookies and today's date.
		if( Global.compareDate(Global.fmtDate( today ), stored_date) != 0 ){ // stored date is not today...
			gotoActivityScreen(today, account_id, shipmentPoint( context, account_id ));
			return;
		}
			
		HashMap<String, String> setup = new HashMap<String, String>();			
		// The contains check above guarantees this lookup finds the account.
		final accounts_t.Data acc = list.find( account_id );

		final String distr_id = Props.get(params, "distr.id", null);
		final String shipment_id = shipmentPoint( context, acc.account_id );
		
		// Rewrites only the stored shipment point, when at least one id is valid and compareID
		// reports them different; for example, a stored "A" and a fresh lookup of "B" writes "B".
		if( (Global.isValidID(distr_id) || Global.isValidID(shipment_id)) && !Global.compareID(distr_id, shipment_id) ){ // ShipmentID changed... 
			setup.put("distr.id", shipment_id);
			putTermParams( setup );
		}
		
		// For example, code "12" and descr "Main" gives "12: Main"; an empty code shows the descr
		// alone.
		String label = Global.isEmptyString(acc.code) ? acc.descr : String.format("%1$s: %2$s", acc.code, acc.descr);
			
		LabelTextView.set(accountView, R.id.descr, label);
		LabelTextView.set(accountView, R.id.address, acc.address);
			
		accountView.setVisibility( View.VISIBLE );
		warningView.setVisibility( View.GONE );
		
		// The listener is reset on every refresh, so with a single store the card stops reacting
		// to taps.
		if( list.size() > 1 ){ // more then 1 item in the store list...
			accountView.setOnClickListener(
				new OnAtomicClickListener(){
					@Override
					public void onSafeClick(View v){
						// The callback captures today from this refresh, so the new session's
						// cookies are stamped with the refresh time, not the moment of selection.
						AccountListDialog dialog = new AccountListDialog(context, layoutInflater(), list, new Callback(){
							@Override
							public void put(accounts_t.Data alt_acc){
								gotoActivityScreen(today, alt_acc.account_id, shipmentPoint( context, alt_acc.account_id ));
							}});
						dialog.show();
					}});		
		}else accountView.setOnClickListener( null );
	}
	
	/**
	 * Skips row 0, takes the first column of the first row whose second column matches accountID,
	 * and returns null when no row matches.
	 */
	private String shipmentPoint(Context context, final String accountID){
		var text = new PlainText(context, "account_params"){
			private String point = null;
			protected boolean onParseLine(int curr, String[] r, int size){
				if( curr > 0 && size >= 2 && Global.compareID( r[1], accountID ) ) point = r[0];
				// keep parsing until the shipment point is found
				return (point == null);
			}
			// A negative load result is treated as failure and yields null, even if a point was
			// parsed.
			String get(){ return load() < 0 ? null : point; }
		};
		return text.get();
	}
	
	/**
	 * Sets each session key, including the store date, to null and switches to layout 1, the value
	 * onRefresh treats as the root.
	 */
	private void gotoRootScreen(){
		HashMap<String, String> out = new HashMap<String, String>();
		out.put("w.cookie", null);
		out.put("a.cookie", null);
		out.put("account.id", null);
		out.put("a_type.id", null);
		out.put("distr.id", null);
		out.put("delivery_date", null);
		out.put("a.expanded", null);
		out.put("a.docs", null);			
		out.put( STORE_DATE, null );

		switchToMainLayout(1, out); // go to menu!
	}
	
	/**
	 * Cookies carry the timestamp in hex; a stamp of 255 gives "virt_w_ff" and "virt_a_ff". Unlike
	 * gotoRootScreen, delivery_date is left untouched.
	 */
	private void gotoActivityScreen(Date date, final String accountID, final String shipmentID){		
		final long stamp = date.getTime();
		HashMap<String, String> out = new HashMap<String, String>();
		out.put("w.cookie", String.format("virt_w_%x", stamp));
		out.put("a.cookie", String.format("virt_a_%x", stamp));
		out.put("account.id", accountID);
		out.put("a_type.id", "");
		out.put("distr.id", shipmentID);
		out.put("a.expanded", null);
		out.put("a.docs", null);	
		out.put( STORE_DATE, Global.fmtDate( date ) );
		
		switchToMainLayout(8, out);
	}
	
	@Override
	public int getSupportedScreens(){ return MAIN_SCREEN_ROOT | MAIN_SCREEN_WORK | MAIN_SCREEN_ACTIVITY; }	
//------------------------------------------------------------------------------------------------------------------
// private static helper classes:
//------------------------------------------------------------------------------------------------------------------
	private static class AccountListDialog extends BaseAdapter implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener{
		/**
		 * Set on the first item click so the callback fires at most once per dialog, even if
		 * clicks repeat.
		 */
		private final AtomicBoolean myLock = new AtomicBoolean(false);
		private final LayoutInflater inflater;
		private final accounts_t.List dataList;
		private final Dialog dialog;
		private final Callback cb;
	
		public AccountListDialog(Context context, LayoutInflater inflater, accounts_t.List list, Callback cb){
			this.inflater = inflater;
			this.dataList = list;
			this.cb = cb;
			
			View view = inflater.inflate(R.layout.dialog_list, null);
			final ListView listView = view.findViewById(R.id.listView);
			
			dialog = new DialogBuilder( context )
				.setTitle( R.string.store_caption )
				.setView( view )
				.setNegativeButton(R.string.cancel, this)
				.create();
				
			// The object serves as both the list's adapter and its click handler.
			listView.setAdapter( this );	
			listView.setOnItemClickListener( this );
		}
	
		@Override
		public int getCount(){ return dataList.size(); }

		@Override
		public Object getItem(int position){ return dataList.get(position); }

		@Override
		public long getItemId(int position){ return position; }

		@Override
		public View getView(int position, View cv, ViewGroup parent){
			// Recycled rows keep their Row holder in the tag, so view lookups run once per row
			// view; odd positions get the odd background and even positions the even one.
			if( cv == null ){
				cv = inflater.inflate(R.layout.dialog_row_text2, parent, false);
				cv.setTag( new Row(cv) );
			}

			((Row)cv.getTag()).set(dataList.get(position), 
				(position%2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even));
				
			return cv;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			// The dialog closes on every click, but only the first click reaches the callback.
			dialog.dismiss();
			if( !myLock.getAndSet(true) ) cb.put( dataList.get(position) );
		}

		/**
		 * Cancel only dismisses, so no store change happens.
		 */
		@Override
		public void onClick(DialogInterface dialogInterface,  int which){ dialogInterface.dismiss(); }

		public void show(){ dialog.show(); }
	}
	
	private interface Callback{
		void put(accounts_t.Data item);
	}

	/**
	 * Holds the two text views and the background of a recycled list row.
	 */
	private static class Row{
		private final View baseView;		private final TextView text1View, text2View;
		
		Row(View vg){
			baseView = vg;
			text1View = vg.findViewById(R.id.text1);
			text2View = vg.findViewById(R.id.text2);			
		}
		
		/**
		 * Builds the label the same way as the store card.
		 */
		void set(accounts_t.Data data, int resId){
			LabelTextView.set(text1View, Global.isEmptyString(data.code) ? data.descr : String.format("%1$s: %2$s", data.code, data.descr) );	
			LabelTextView.set( text2View, data.address);
			baseView.setBackgroundResource(resId);
		}
	}
}
