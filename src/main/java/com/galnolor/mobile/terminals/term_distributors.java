/*
 * A tile that shows the currently chosen distributor and lets the user pick another from a dialog
 * list. onCreate reads the account and distributor ids from the terminal parameters and shows that
 * distributor's description, or the "none" text when the id matches nothing. A click opens
 * popupDialog, which lists distributors bound to the account in "account_params", or every
 * distributor when "invoice_prices" loads, with bound ones sorted first. Picking a different row
 * updates distr_id, stores it back into the terminal parameters, refreshes the label and sends the
 * sync-success broadcast.
 */
package com.galnolor.mobile.terminals;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.PlainText;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.datatypes.simple_t;
import com.galnolor.mobile.dialogs.DialogBuilder;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class term_distributors extends TermPlugin {
	private View baseView = null;
	private String account_id = null;
	private String distr_id = null;
	/**
	 * Localized fallback description, used when distr_id finds no row in the "distributors" list.
	 */
	private String none = null;

	public term_distributors(){ super(); }

	protected View onCreate(){
		baseView = inflateBaseView( R.layout.plugin_text2 );
		none = getString(R.string.none);
		account_id = Props.get(termParams(), "account.id", null);
		distr_id = Props.get(termParams(), "distr.id", null);
		LabelTextView.set(baseView, R.id.text1, R.string.order_distributor);
		LabelTextView.set(baseView, R.id.text2, simple_t.descr(simple_t.find(simple_t.Load(baseContext(), "distributors"), distr_id), none));
		baseView.setOnClickListener(new OnAtomicClickListener(){
			@Override public void onSafeClick(View v){ popupDialog(); }
		});
		return baseView;
	}

	/**
	 * Writes the id under "distr.id", the same key onCreate reads, so the choice is still there
	 * when the tile is next created.
	 */
	private void storeParam(String id){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("distr.id", id);
		putTermParams(params);
	}

	/**
	* Dialog
	**/

	private static class ViewHolder {
		/**
		 * Cached child views of one list row, kept in the row's tag so recycled rows skip
		 * findViewById.
		 */
		final View cookieView;
		final View bindedView;
		final TextView textView;
		ViewHolder(View view){
			cookieView = view.findViewById(R.id.cookie);
			bindedView = view.findViewById(R.id.binded);
			textView = (TextView)view.findViewById(R.id.text1);
		}
	}

	private void popupDialog(){
		final Context context = baseContext();
		final boolean showAll;
		// Flips to true on the first accepted item click, so one dialog accepts at most one
		// selection even if two clicks arrive before it closes.
		final AtomicBoolean myLock = new AtomicBoolean(false);
		final View listLayout = inflateBaseView( R.layout.dialog_list );
		final ListView listView = (ListView)listLayout.findViewById( R.id.listView );
		final int defcolor = context.getResources().getColor(R.color.defcolor);
		final int disabledcolor = context.getResources().getColor(R.color.disabledcolor);

		// Collects column 0 of each "account_params" line after the first (n == 0 is skipped)
		// whose column 1 matches account_id; null when load() fails, and later code then treats no
		// distributor as bound.
		final  HashSet<String> accountDistrIds = new PlainText(context, "account_params"){
				private final HashSet<String> dataSet = new HashSet<String>();
				@Override protected boolean onParseLine(int n, String [] data, int length){
					if( n > 0 && length >= 2 && Global.compareID(account_id, data[1]) ){ dataSet.add(data[0]); }
					return true;
				}
				HashSet<String> get(){ return load() < 0 ? null : dataSet; }
			}.get();

		// The line handler does no work, so only whether load() returns a non-negative value
		// decides showAll.
		showAll = new PlainText(context, "invoice_prices"){
				@Override protected boolean onParseLine(int n, String [] data, int length){ return false; }
			}.load() >= 0;
		
		// Keeps every distributor when showAll; otherwise only bound ones, so with showAll false
		// and accountDistrIds null nothing passes and the empty toast is shown.
		final simple_t.List distributors = simple_t.Load(context, "distributors", new simple_t.Comparator(){
				public boolean is(simple_t.Data v){
					if( showAll || (accountDistrIds != null && accountDistrIds.contains(v.id)) ){
						return true;
					}
					return false;
				}
			});

		if( distributors == null || distributors.isEmpty() ){
			Toast.makeText(context, R.string.distributors_empty, Toast.LENGTH_LONG).show();
		}else{
			// Moves bound distributors ahead of unbound ones; Collections.sort is stable, so each
			// group keeps its order, e.g. A, B*, C, D* becomes B*, D*, A, C.
			if( showAll && accountDistrIds != null ){
				Collections.sort(distributors, new Comparator<simple_t.Data>(){
						public int compare(simple_t.Data lhs, simple_t.Data rhs) {
							boolean lhsAlloc = accountDistrIds.contains(lhs.id);
							boolean rhsAlloc = accountDistrIds.contains(rhs.id);
							if( lhsAlloc && !rhsAlloc ){ return -1; }
							else if( !lhsAlloc && rhsAlloc ){ return 1; }
							else{ return 0; }
						}
					});
			}

			final Dialog dlg = new DialogBuilder( context ).setTitle(R.string.distributors_title)
					.setView(listLayout).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
						@Override public void onClick(DialogInterface diag, int id){ diag.dismiss(); }
					}).create();

			listView.setAdapter(new BaseAdapter(){
					@Override public int getCount(){ return distributors.size(); }
					@Override public Object getItem(int position){ return distributors.get(position); }
					@Override public long getItemId(int position){ return position; }
					@Override public View getView(int position, View convertView, ViewGroup parent){
						ViewHolder holder;
						simple_t.Data row = distributors.get(position);
						// The current distributor gets the disabled text colour and the cookie
						// marker; a bound one gets the binded marker, and a row can have both.
						boolean isCurrent = Global.compareID(row.id, distr_id);
						boolean isBinded = accountDistrIds != null && accountDistrIds.contains(row.id);
						if( convertView == null ){
							convertView = inflateBaseView( R.layout.dialog_row_text1_binded_cookie, parent, false );
							holder = new ViewHolder( convertView );
							convertView.setTag( holder );
						}else{
							holder = (ViewHolder)convertView.getTag();
						}
						holder.textView.setText( simple_t.descr(row) );
						holder.textView.setTextColor( isCurrent ? disabledcolor : defcolor );
						holder.cookieView.setVisibility( isCurrent ? View.VISIBLE : View.INVISIBLE );
						holder.bindedView.setVisibility( isBinded ? View.VISIBLE : View.INVISIBLE );
						// Alternating backgrounds by position parity: position 0 even, 1 odd, and
						// so on.
						convertView.setBackgroundResource( (position % 2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even) );
						return convertView;
					}
				});

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override 
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					simple_t.Data row = distributors.get(position);
					// The dialog closes on every click, including a click on the current
					// distributor, which changes nothing.
					dlg.dismiss();
					// Both the lock and the id check must pass; selecting the already current id
					// leaves the parameters untouched and sends no broadcast.
					if( !myLock.getAndSet(true) && !Global.compareID(row.id, distr_id) ){
						distr_id = row.id;
						storeParam(row.id);
						LabelTextView.set(baseView, R.id.text2, row.descr);
						Global.sendBroadcast(context, "com.galnolor.mobile.svc_sync.success");
					}
				}
			});

			dlg.show();
		}
	}

	public int getSupportedScreens(){ return MAIN_SCREEN_ACTIVITY; }
}
