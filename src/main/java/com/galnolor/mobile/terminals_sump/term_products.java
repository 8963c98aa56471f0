/*
 * Shows a product catalogue for the current account and retail chain. Tapping the tile runs
 * MainLoader, whose doInBackground calls execute to load lookup tables and products and build up
 * to three views: all, other and hierarchy. Its onPostExecute calls afterExecute, which opens Rep
 * if any view exists and otherwise shows a toast. Rep is the list adapter: typing re-filters the
 * current view after a 2-second pause, the search key re-filters at once, and the hierarchy dialog
 * swaps views. Back cancels any pending filter, writes the user report and returns. Row caches one
 * list cell's views.
 */
package com.galnolor.mobile.terminals_sump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnolor.mobile.DataLoader;
import com.galnolor.mobile.Global;
import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.SoftKeyboard;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.Watcher;
import com.galnolor.mobile.datatypes.brands_t;
import com.galnolor.mobile.datatypes.highlights_t;
import com.galnolor.mobile.datatypes.manufacturers_t;
import com.galnolor.mobile.datatypes.packs_t;
import com.galnolor.mobile.datatypes.plu_codes_t;
import com.galnolor.mobile.datatypes.products_t;
import com.galnolor.mobile.datatypes.shelf_lifes_t;
import com.galnolor.mobile.datatypes.simple_t;
import com.galnolor.mobile.datatypes.user_report_t;
import com.galnolor.mobile.datatypes.vf_products_t;
import com.galnolor.mobile.dialogs.ProductsHierarchyDialog;
import com.galnolor.mobile.listeners.EditCleanupListener;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.lang.ref.WeakReference;
import java.util.Date;

public class term_products extends TermPlugin{
	private static final String CODE = "products";

	protected View onCreate(){
		View view = inflateBaseView(R.layout.plugin_text1);
		LabelTextView.set(view, R.id.text1, R.string.product_catalog);
		view.setOnClickListener( new OnAtomicClickListener(){ public void onSafeClick(View view){ new MainLoader(term_products.this).execute(); } });
		return view;
	}

	/**
	 * Holds the plugin through a WeakReference. If the plugin is gone, doInBackground returns null
	 * and onPostExecute skips afterExecute.
	 */
	private static class MainLoader extends DataLoader<vf_products_t.List>{
		private final WeakReference<term_products> ref;

		private MainLoader(term_products plugin){
			super(plugin.baseContext());
			this.ref = new WeakReference<term_products>(plugin);
		}

		protected vf_products_t.List doInBackground(){
			final term_products plugin = ref.get();
			return (plugin != null) ? plugin.execute() : null;
		}

		protected void onPostExecute(vf_products_t.List results){    
			final term_products plugin = ref.get();
			if( plugin != null )  plugin.afterExecute(results);
			super.onPostExecute(results);
		}
	}

	private void afterExecute(vf_products_t.List results){
		// Both null (plugin gone) and an empty list end in the same toast.
		if( results != null && !results.isEmpty() ){
			switchToMainLayout( new Rep(results) );
		}else{
			Toast.makeText(baseContext(), R.string.products_empty, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the cookie of lookup tables that products_t.Load uses. Highlights are keyed by
	 * account id and PLU codes by retail chain id, both read from the term parameters.
	 */
	private vf_products_t.List execute(){
		final Context context = baseContext();
		vf_products_t.List results = new vf_products_t.List();
		products_t.List products = null;
		products_t.Cookie cookie = new products_t.Cookie();
		final String account_id = Props.get(termParams(), "account.id", null);
		final String retail_chain_id = Props.get(termParams(), "account.retail_chain.id", null);
		cookie.highlights = highlights_t.Load(context, account_id);
		cookie.plu_codes = plu_codes_t.Load(context, retail_chain_id);
		cookie.brands = brands_t.Load( context, manufacturers_t.Load(context) );
		cookie.categories = simple_t.Load(context, "categories");
		cookie.shelf_lifes = shelf_lifes_t.Load(context);
		cookie.packs = packs_t.Load(context);
		// Drops products of ftype 0 whose manufacturer is flagged competitor and keeps everything
		// else, and accepts every PLU.
		cookie.cb = new products_t.Callback(){
			@Override
			public boolean is(com.galnolor.mobile.datatypes.products_t.Data product){
				return !(product.ftype == 0 && product.manuf != null && product.manuf.competitor); 
			}
			@Override
			public boolean is(String PLU, short ftype){ 
				return true; 
			}
			@Override
			public Object params(com.galnolor.mobile.datatypes.products_t.Data arg0){ 
				return null; 
			}
		};
		products = products_t.Load(context, cookie);
		// Views are built only when there is at least one non-folder product, so results holds
		// either 0 or 3 entries in the order all, other, hierarchy.
		if( products != null && !products.isEmpty() ){
			if( products.sizeWithoutFolders() > 0 ){
				results.add( vf_products_t.vf_all(context, products) );
				results.add( vf_products_t.vf_other(context, products, account_id) );
				results.add( vf_products_t.hierarchy(products) );
			}
		}
		return results;
	}

	@Override
	public int getSupportedScreens(){
		return MAIN_SCREEN_WORK | MAIN_SCREEN_ACTIVITY;
	}

	private class Rep extends BaseAdapter implements TermPlugin.JobLayout, AdapterView.OnItemClickListener{
		private final user_report_t user_report;
		private final View baseView;
		private final EditText filterView;
		private final ListView listView;
		private final TextView vfnameView;
		private final TextView qtyView;
		private vf_products_t.Data vf_data;
		private products_t.List rows = null;
		/**
		 * Bound to the main looper, so the delayed filter runnable can touch the list and label
		 * views.
		 */
		private final Handler taskHandler = new Handler(Looper.getMainLooper());
		/**
		 * Recompiles the current view with the filter words, then refreshes the list and scrolls
		 * back to the top.
		 */
		private final Runnable taskRunnable = new Runnable(){
			@Override
			public void run(){
				vf_data.compile( filterParams() );
				_set(vf_data);
				notifyDataSetChanged();
				listView.setSelection(0);
			}
		};

		Rep(final vf_products_t.List vf){
			super();
			this.user_report = user_report_t.getInstance(baseContext(), globalParams(), termParams(), CODE);
			this.baseView = inflateBaseView(R.layout.products);
			this.vfnameView = (TextView)baseView.findViewById(R.id.vf_name);
			this.qtyView = (TextView)baseView.findViewById(R.id.qty);
			this.filterView = (EditText)baseView.findViewById(R.id.filterView);
			this.listView = (ListView)baseView.findViewById(R.id.listView);
			this.listView.setOnItemClickListener(this);
			this.listView.addFooterView( new View(baseContext()) );
			this.listView.setEmptyView( baseView.findViewById(R.id.emptyResults) );
			this.listView.setAdapter( Rep.this );
			EditCleanupListener.set(filterView);
			this.filterView.addTextChangedListener( new Watcher.TW(){
				@Override
				protected void onRefresh(String newValue){
					startFilterTask(true);
				}
			});
			this.filterView.setOnEditorActionListener( new TextView.OnEditorActionListener(){
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
					if( actionId == EditorInfo.IME_ACTION_SEARCH ){
						startFilterTask(false);
						SoftKeyboard.hide(baseContext(), baseView);
					}
					return false;
				}
			});
			( (View)baseView.findViewById(R.id.back) ).setOnClickListener( new View.OnClickListener(){ public void onClick(View v){ Rep.this.onBackPressed(); }});
			(baseView.findViewById(R.id.vf)).setOnClickListener( new OnAtomicClickListener(){
				public void onSafeClick(View view){
					baseView.clearFocus();
					SoftKeyboard.hide(baseContext(), baseView);
					new ProductsHierarchyDialog(baseContext(), layoutInflater(), vf, vf_data, filterParams()){
						@Override
						protected void onReload(Object t){
							_set( (vf_products_t.Data)t );
						}
					}.show();
				}
			});
			// Starts on index 1, the "other" view, when there is more than one view, and compiles
			// it with no filter.
			vf_data = ( vf.size() > 1 ) ? vf.get(1) : vf.get(0);
			vf_data.compile();
			_set(vf_data);
		}

		public View get(){ return baseView; }
		
		public void onResume(){}
		
		public void onPause(){}
		
		public void onBackPressed(){
			// A pending filter run is removed first, so it cannot refresh the list after the
			// screen has been left.
			taskHandler.removeCallbacks(taskRunnable);
			SoftKeyboard.hide(baseContext(), baseView);
			user_report.compile(new java.util.Date(), myLoc().get());
			switchToMainLayout();
		}

		@Override
		public boolean areAllItemsEnabled(){ return true; }

		@Override
		public boolean isEnabled(int position){ return true; }

		public int getCount(){ return (rows == null) ? 0 : rows.size(); }

		/**
		 * getItem, getView and onItemClick all assume rows was set by _set, which the constructor
		 * always calls.
		 */
		public Object getItem(int position){ return rows.get(position); }

		public long getItemId(int position){ return position; }

		public View getView(int position, View convertView, ViewGroup parent){
			Row row;
			if( convertView == null){
				convertView = layoutInflater().inflate(R.layout.term_products, parent, false);
				row = new Row(baseContext(), convertView);
				convertView.setTag(row);
			}else{
				row = (Row)convertView.getTag();
			}
			// Alternating backgrounds: even positions such as 0 get bg_trow_even and odd positions
			// get bg_trow_odd.
			row.set( rows.get(position), (position % 2 != 0) ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even );
			return convertView;
		}
		
		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long id){
			filterView.clearFocus();
			hideSoftKeyboard(baseView);
			if( rows.get(position).image != null )
				viewImage( rows.get(position).image );
			else
				Toast.makeText(baseContext(), R.string.product_unalailable, Toast.LENGTH_LONG).show();
		}

		/**
		 * Debounces the filter. Each call drops the pending run, so typing "milk" quickly leads to
		 * a single compile 2000 ms after the last keystroke. The search key passes false for a 0
		 * ms delay.
		 */
		private void startFilterTask(boolean wait){
			taskHandler.removeCallbacks(taskRunnable);
			taskHandler.postDelayed(taskRunnable, wait ? 2000 : 0);
		}

		private String[] filterParams(){
			final String filter = filterView.getEditableText().toString().trim();
			// Blank or whitespace-only input yields null, meaning no filter. Otherwise the trimmed
			// text splits on single spaces, so "red apple" gives ["red", "apple"].
			return (filter.length() > 0) ? filter.split(" ") : null;
		}

		/**
		 * Used by both the filter runnable and the hierarchy dialog. It switches the adapter to
		 * the given view, shows its name, and shows the row count or a dash when the view has no
		 * products.
		 */
		private void _set(vf_products_t.Data v){
			this.rows = v.products;
			this.vf_data = v;
			this.vfnameView.setText(v.descr);
			if( v.products.isEmpty() )
				this.qtyView.setText( R.string.dash );
			else
				this.qtyView.setText( Global.fmtIntegerL(rows.size()) );
			notifyDataSetChanged();
			listView.setSelection(0);
		}
	}

	private static class Row{
		private final View baseView;
		private final TextView categView;
		private final TextView descrView;
		private final TextView codeView;
		private final TextView pluView;
		private final String dash;

		Row(Context context, View baseView){
			this.baseView = baseView;
			// The dash string is read once per cell and reused for products with no code.
			this.dash = context.getString(R.string.dash);
			this.categView = (TextView)baseView.findViewById(R.id.categ);
			this.descrView = (TextView)baseView.findViewById(R.id.descr);
			this.codeView = (TextView)baseView.findViewById(R.id.code);
			this.pluView = (TextView)baseView.findViewById(R.id.PLU);
		}

		void set(products_t.Data row, int bgResId){
			LabelTextView.set(categView, simple_t.descr(row.categ));
			LabelTextView.set(descrView, row.descr());
			LabelTextView.set(codeView, (Global.isEmptyString(row.code)) ? dash : row.code);
			LabelTextView.set(pluView, row.PLU, true, true);
			// Products marked obsolete are shown struck through.
			strikeThroughView(baseView, row.obsolete);
			baseView.setBackgroundResource(bgResId);
		}
	}

}
