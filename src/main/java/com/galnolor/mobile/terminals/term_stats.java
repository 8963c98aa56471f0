/*
 * Shows what percentage of the account's matrix rows name a product present in the account's
 * available assortment. onCreate loads the assortment once and builds the view only when it holds
 * at least one entry; otherwise it returns null. Each resume or refresh runs AsyncRefresh, which
 * shows the progress bar, computes the percentage in the background with execute, then hides the
 * bar and prints the result.
 */
package com.galnolor.mobile.terminals;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnolor.mobile.AsyncDataLoader;
import com.galnolor.mobile.Counter;
import com.galnolor.mobile.Global;
import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.PlainText;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.datatypes.available_products_t;

import java.lang.ref.WeakReference;

public class term_stats extends TermPlugin{
    private View baseView = null;
    private ProgressBar pgbar = null;
    private TextView pctView = null;
    private String account_id = null;
    private available_products_t.Hash assortments = null;

    protected View onCreate(){
	account_id = Props.get(termParams(), "account.id", null);
	if( !available_products_t.isEmpty( assortments = available_products_t.Load(baseContext(), account_id) ) ){
	    int units = units(assortments);
	    if( units > 0 ){
		baseView = inflateBaseView(R.layout.term_stats);
		pgbar = (ProgressBar) baseView.findViewById(R.id.pgbar1);
		pctView = (TextView) baseView.findViewById(R.id.pct);
		LabelTextView.set(baseView, R.id.text1, String.format("<b>"+getString(R.string.units)+"</b>", units));
	    }
	}
	return baseView;
    }

    protected void onResume(){ asyncLoad(); }
    protected void onRefresh(){ asyncLoad(); }

    /**
     * Counts entries by visiting each one with forEach and incrementing a Counter shared with the
     * anonymous listener.
     */
    private int units(available_products_t.Hash assortments){
	final Counter cnt = new Counter();
	assortments.forEach(new available_products_t.OnEachListener(){ public void onItem(String id, available_products_t.Data p){ cnt.increment(); } });
	return cnt.get();
    }

    private void beforeExecute(){ pgbar.setVisibility(View.VISIBLE); }

    private void afterExecute(Double pct){
	pgbar.setVisibility(View.GONE);
	LabelTextView.set(pctView, (pct == null ? null : Global.fmtPercentageL(pct)), true, true);
    }

    private Double execute(){
	final Counter sampled = new Counter(), matched = new Counter();
	return (new PlainText(baseContext(), "matrices"){
	    protected boolean onParseLine(int i, String[] chunks, int len){
		if( i > 0 && len >= 2 && Global.compareID(account_id, chunks[0]) ){
		    sampled.increment();
		    if( assortments.is( chunks[1] ) )
			matched.increment();
		}
		return true;
	    }
	}).load() >= 0 && sampled.get() != 0 ? (100.0 * (double) matched.get() / (double) sampled.get()) : null;
    }

    private void asyncLoad(){
	(new AsyncRefresh(this)).execute();
    }

    /**
     * Holds the plugin through a WeakReference so the pending task does not keep it alive; once
     * the plugin is gone each step does nothing or yields null.
     */
    private static class AsyncRefresh extends AsyncDataLoader<Double>{
	private final WeakReference<term_stats> ref;

	AsyncRefresh(term_stats plugin){ super(plugin.baseContext()); ref = new WeakReference<term_stats>(plugin); }

	protected void onPreExecute(){ term_stats plugin = ref.get(); if( plugin != null ){ plugin.beforeExecute(); }}

	protected Double doInBackground(){ term_stats plugin = ref.get(); return plugin != null ? plugin.execute() : null; }

	protected void onPostExecute(Double pct){ term_stats plugin = ref.get(); if( plugin != null ){ plugin.afterExecute(pct); }}

    }

    public int getSupportedScreens(){ return MAIN_SCREEN_ACTIVITY; }

}
