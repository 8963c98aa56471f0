/*
 * Shows one balance card on the activity screen. A background load reads the "balances" text table
 * and takes the row whose first two columns match the terminal's distr.id and account.id. The card
 * shows that row's date in the title and its amount in bold currency format. A progress bar
 * replaces the amount while loading, and the card hides itself when no row matches or the table
 * fails to load.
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

public class term_balances extends TermPlugin
{

	private static class Container
	{
		final Double amount;
		final Date date;

		Container(Double amount, Date date)
		{
			this.amount = amount;
			this.date = date;
		}
	}
	
	private String distr_id = null;
	private String account_id = null;
	private String titleFormat = null;
	private TextView text1View = null;
	private TextView text2View = null;
	private ProgressBar pgbarView = null;
	
	/**
	 * The WeakReference lets the plugin go away during a load; the callbacks then skip the UI
	 * work.
	 */
	private static class AsyncRefresh extends AsyncDataLoader<Container> 
	{
		private final WeakReference<term_balances> ref;
		AsyncRefresh(term_balances o)
		{
			super(o.baseContext());
			this.ref = new WeakReference<term_balances>(o);
		}
		
		protected void onPreExecute()
		{
			term_balances o = ref.get();
			if( o != null ) o.beforeExecute();
		}
		
		protected Container doInBackground()
		{
			term_balances o = ref.get();
			return o == null ? null : o.execute();
		}
		
		protected void onPostExecute(Container res)
		{
			term_balances o = ref.get();
			if( o != null ) o.afterExecute(res);
		}
	}
	
	public int getSupportedScreens()
	{
		return MAIN_SCREEN_ACTIVITY;
	}
	
	protected View onCreate()
	{
		final View view = inflateBaseView( R.layout.plugin_text2_pgbar );
		
		titleFormat = getString(R.string.balances_title);
		distr_id = Props.get( termParams(), "distr.id", null );
		account_id = Props.get( termParams(), "account.id", null );
		
		text1View = (TextView) view.findViewById( R.id.text1 );
		text2View = (TextView) view.findViewById( R.id.text2 );
		pgbarView = (ProgressBar) view.findViewById( R.id.pgbar1 );
		
		text2View.setTypeface(null, Typeface.BOLD);
		
		return view;
	}
	
	protected void onResume()
	{
		refreshViewAsync();
	}
	
	protected void onRefresh()
	{
		// Only distr.id is re-read on refresh; account.id keeps the value read in onCreate.
		distr_id = Props.get( termParams(), "distr.id", null );
		refreshViewAsync();
	}
	
	private void refreshView(Date date, Double amount)
	{
		text1View.setText( String.format( titleFormat, date ) );
		text2View.setText( Global.fmtCurrencyL( amount ) );
	}
	
	private void refreshView(Container data)
	{
		if( data != null ) {
			refreshView( data.date, data.amount );
		}
	}
	
	private void refreshViewAsync()
	{
		new AsyncRefresh(this).execute();
	}
	
	private void beforeExecute()
	{
		text2View.setVisibility( View.GONE );
		pgbarView.setVisibility( View.VISIBLE );
	}		
		
	private void afterExecute(Container data)
	{
		refreshView(data);
		text2View.setVisibility( View.VISIBLE );
		pgbarView.setVisibility( View.GONE );
		// A null result leaves the old texts in place, since refreshView(Container) ignores null,
		// and hides the whole card.
		selfVisibility( data == null ? View.GONE : View.VISIBLE );
	}
	
	private Container execute()
	{
		return (new PlainText(baseContext(), "balances") {
				private Container data = null;

				protected boolean onParseLine(int i, String[] record, int count)
				{
					// Row 0 is skipped as a header, and rows with fewer than four columns are
					// ignored. On a match the third column becomes the amount and the fourth the
					// date, and false is returned for that row.
					if( i > 0 && count >= 4 && Global.compareID(distr_id, record[0]) && Global.compareID(account_id, record[1]) ) {
						data = new Container(Global.strtof(record[2]), Global.strtodate(record[3]));
						return false;
					};
					return true;
				}
				Container get()
				{
					// A negative load result discards any match and gives null, which hides the
					// card.
					return ( load() >= 0 ) ? data : null;
				}
			}).get();
	}

}
