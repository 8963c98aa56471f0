/*
 * Shows the current account's debt amount and its date from the "debts" data file on the main
 * screen, reading the file off the UI thread. refreshViewAsync runs on resume and on refresh.
 * AsyncRefresh shows the progress bar, calls execute in the background, and hands the result to
 * afterExecute. afterExecute fills the texts and hides the whole tile when no row matched. The
 * distributor and account ids kept in fields are the keys the background parse compares.
 */
package com.galnolor.mobile.terminals;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnolor.mobile.AsyncDataLoader;
import com.galnolor.mobile.Global;
import com.galnolor.mobile.PlainText;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TermPlugin;

import java.lang.ref.WeakReference;
import java.util.Date;

public class term_debts extends TermPlugin {
	private String distr_id = null, account_id = null;
	private String titleFormat = null;
	private TextView text1View = null, text2View = null;
	private ProgressBar pgbarView = null;
	
	@Override
	protected View onCreate() {
		View root = inflateBaseView(R.layout.plugin_text2_pgbar);
		titleFormat = getString(R.string.debts_title);
		
		distr_id = Props.get(termParams(), "distr.id", null);
		account_id = Props.get(termParams(), "account.id", null);

		text1View = (TextView)root.findViewById(R.id.text1);
		text2View = (TextView)root.findViewById(R.id.text2);
		pgbarView = (ProgressBar)root.findViewById(R.id.pgbar1);
		text2View.setTextColor(getColor(R.color.alertcolor));
		text2View.setTypeface(null, Typeface.BOLD);
		
		return root;
	}
	
	@Override
	protected void onResume() {
		refreshViewAsync();
	}
	
	@Override
	protected void onRefresh() {
		// Only the distributor id is re-read on refresh; the account id keeps the value read in
		// onCreate.
		distr_id = Props.get(termParams(), "distr.id", null);
		refreshViewAsync();
	}
	
	private void refreshView( Date date, Double amount ){
		// The title resource is a format string that receives the row's date as its argument.
		text1View.setText(String.format(titleFormat, date));
		text2View.setText(Global.fmtCurrencyL(amount));
	}
	
	private void refreshView( Container container ){
		if( container != null ){
			refreshView(container.date, container.amount);
		}
	}
	
	//////////////////////////////////// Asynchronous Refresh ///////////////////////////////////
	
	private void refreshViewAsync(){
		new AsyncRefresh(this).execute();
	}
	
	private void beforeExecute(){
		text2View.setVisibility( View.GONE );
		pgbarView.setVisibility( View.VISIBLE );
	}
	
	private void afterExecute( Container container ){
		refreshView( container );
		text2View.setVisibility( View.VISIBLE );
		pgbarView.setVisibility( View.GONE );
		// A null result, either no matching row or a failed load, hides the tile; a match shows
		// it.
		selfVisibility( container == null ? View.GONE : View.VISIBLE );
	}
		
	private Container execute(){
		return (new PlainText(baseContext(), "debts"){
			private Container ptr = null;
			
			@Override
			protected boolean onParseLine(int line, String[] values, int size) {
				if( line > 0 && size >= 4 ){
					if( Global.compareID(distr_id, values[0]) && Global.compareID(account_id, values[1]) ){
						ptr = new Container( Global.strtof(values[2]), Global.strtodate(values[3]) );
						return false;
					}
				}
				return true;	
			}
			
			Container get() {
				// A negative result from load gives null even if a row had already matched.
				return	(load() < 0) ? null : ptr;
			}
		}).get();
	}
	
	@Override
	public int getSupportedScreens() {
		return MAIN_SCREEN_ACTIVITY;
	}
	
	private static class Container {
		final Double amount;
		final Date date;
		
		Container( Double a, Date d ){
			this.amount = a;
			this.date = d;
		}
	};
	
	private static class AsyncRefresh extends AsyncDataLoader<Container> {
		/**
		 * The weak reference keeps a pending task from holding the plugin alive. Each callback
		 * skips its work once the plugin has been collected.
		 */
		private final WeakReference<term_debts> ref;
		
		AsyncRefresh(term_debts instance){
			super(instance.baseContext());
			this.ref = new WeakReference<term_debts>(instance);
		}
		
		@Override
		protected void onPreExecute() {
			final term_debts inst = ref.get();
			if( inst != null ){
				inst.beforeExecute();
			}
		}

		@Override
		protected Container doInBackground() {
			term_debts inst = ref.get(); 
			// This runs off the UI thread and reads the plugin's id fields there.
			return (inst != null) ? inst.execute() : null;
		}
		
		@Override
		protected void onPostExecute(Container container) {
			final term_debts inst = ref.get();
			if( inst != null ){
				inst.afterExecute(container);
			}
		}
	}
}
