/*
 * Shows a tile with a date and the difference between shipment and payment values for the current
 * account, taken from the first matching row of the "sales" file. The tile is reloaded in the
 * background on resume and on refresh, with a progress bar shown while the load runs. When no row
 * matches, the tile is hidden. A click loads "sales_history" in the background, groups entries by
 * product, sorts the groups by product description and opens an expandable report. Each group
 * shows its first entry when collapsed and all entries when expanded. Both loaders reach the
 * plugin only through weak references.
 */
package com.galnolor.mobile.terminals;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnolor.mobile.AsyncDataLoader;
import com.galnolor.mobile.DataLoader2;
import com.galnolor.mobile.Global;
import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.PlainText;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.ReportLayout_L;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.datatypes.packs_t;
import com.galnolor.mobile.datatypes.products_t;
import com.galnolor.mobile.datatypes.user_report_t;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class term_sales_history extends TermPlugin {
	private static final String CODE = "sales_history";
	
	/**
	 * Views and the title format are set in onCreate and later used by refreshView, beforeExecute
	 * and afterExecute, so onCreate must come first.
	 */
	private String account_id = null;
	private String titleFormat = null;
	private TextView text1View = null;
	private TextView text2View = null;
	private ProgressBar pgbarView = null;
	
	@Override
	protected View onCreate(){
		final View baseView = inflateBaseView(R.layout.plugin_text2_pgbar);
		titleFormat = getString(R.string.sales_history_title);
		account_id = Props.get(termParams(), "account.id", null);
		text1View = (TextView) baseView.findViewById(R.id.text1);
		text2View = (TextView) baseView.findViewById(R.id.text2);
		pgbarView = (ProgressBar) baseView.findViewById(R.id.pgbar1);
		text2View.setTypeface(null, Typeface.BOLD);
		baseView.setOnClickListener(new OnAtomicClickListener() {
			@Override
			public void onSafeClick(View view){
				new MainLoader(term_sales_history.this).execute();
			}
		});
		return baseView;
	}
	
	@Override
	protected void onResume(){
		refreshViewAsync();
	}
	
	@Override
	protected void onRefresh(){
		refreshViewAsync();
	}
	
	@Override
	public int getSupportedScreens(){
		return MAIN_SCREEN_ACTIVITY;
	}
	
	/**
	 * The title format receives the date; the amount is shown in currency format.
	 */
	private void refreshView(Date date, Double amount){
		text1View.setText( String.format(titleFormat, date) );
		text2View.setText( Global.fmtCurrencyL(amount) );
	}
	
	private void refreshView(Container container){
		if(container != null){
			refreshView(container.date, container.amount);
		}
	}
	
	private void refreshViewAsync(){
		new AsyncRefresh(this).execute();
	}
	
	/**
	 * Hides the value and shows the progress bar until afterExecute swaps them back.
	 */
	private void beforeExecute(){
		text2View.setVisibility(View.GONE);
		pgbarView.setVisibility(View.VISIBLE);
	};
	
	private void afterExecute(final Container container){
		refreshView(container);
		text2View.setVisibility(View.VISIBLE);
		pgbarView.setVisibility(View.GONE);
		// A null container, from no matching row or a failed load, hides the whole tile.
		selfVisibility( container == null ? View.GONE : View.VISIBLE );
	}
	
	/**
	 * Runs in the background; a row with shipment value 1200 and payment value 950 gives an amount
	 * of 250.
	 */
	private Container execute(){
		return new PlainText(baseContext(), "sales") {
			private Container ptr = null;
			
			@Override
			protected boolean onParseLine (int seq, final String[] line, int len){
				// 0:account_id	1:shipment_value	2:payment_value	3:payment_date
				if( seq > 0 && len >= 4 && Global.compareID(account_id, line[0]) ){
					ptr = new Container(Global.strtof(line[1]) - Global.strtof(line[2]), Global.strtodate( line[3] ));
					// Returning false ends parsing, so only the first matching row is used.
					return false;
				}
				return true;
			}
			
			Container get(){
				// A negative load result discards any row found and returns null.
				return load() < 0 ? null : ptr ;
			}
		}.get();
	}
	
	private void afterExecute(final sales_t.List data){
		if( data != null && !data.isEmpty() ){
			switchToMainLayout(new Rep(data));
		}
	}
	
	/**
	 * Each line can add two entries, a shipment from columns 3 to 5 and a payment from columns 6
	 * to 8; entries are appended into the given list's groups.
	 */
	private sales_t.List execute(final sales_t.List data){
		final Context context = baseContext();
		final products_t.List prods = products_t.Load(context);
		final packs_t.Hash packs = packs_t.Load(context);

		new PlainText(context, "sales_history"){
			@Override
			protected boolean onParseLine(int seq, final String[] line, int len){
				if( seq > 0 && len >= 9 && Global.compareID(account_id, line[0]) ){
					final products_t.Data prod = prods.find(line[1]);
					if( prod != null ){
						final Date date;
						// Lines with an unknown product or an unparsable date in column 2 add
						// nothing.
						if( (date = Global.strtodate(line[2])) != null ){
							// shipment
							final double qty0;
							// Only a positive quantity adds the shipment entry; zero or negative
							// is skipped.
							if( (qty0 = Global.strtof(line[5])) > 0 ){
								// An empty pack id gives a null pack; otherwise the pack is looked
								// up by product and pack id.
								data.add( new sales_t.Data(prod, date, Global.isEmptyString(line[4]) ? null : packs_t.find(packs, line[1], line[4]), qty0, Global.strtof(line[3]), false) );
							}
							// payments
							final double qty1;
							if( (qty1 = Global.strtof(line[8])) > 0 ){
								// The final true flag marks this as the payment part, shown later
								// with a dash and the alert colour.
								data.add( new sales_t.Data(prod, date, Global.isEmptyString(line[7]) ? null : packs_t.find(packs, line[1], line[7]), qty1, Global.strtof(line[6]), true) );
							}
						}
					}
				}
				return true;
			}
		}.load();
		
		// Groups are ordered by product description; entries inside a group keep file order, and
		// the index still maps ids to the same group objects after sorting.
		Collections.sort( data, new Comparator<sales_t.Group>() {
			@Override
			public int compare(sales_t.Group e0, sales_t.Group e1) {
				return e0.p.descr.compareTo( e1.p.descr );
			}
		});
		
		return data;
	}
	
	private static class Container {
		/**
		 * Shipment value minus payment value from the sales row, together with its date.
		 */
		final Double amount;
		final Date date;
		
		Container(Double amount, Date date){
			this.amount = amount;
			this.date = date;
		}
	}
	
	private static class sales_t {
		
		static class Data {
			final products_t.Data p;
			final Date date;
			final packs_t.Data pack;
			final double qty;
			final double amount;
			/**
			 * True for entries from the payment columns, false for shipments.
			 */
			final boolean re;
			
			Data(products_t.Data p, Date date, packs_t.Data pack, double qty, double amount, boolean re){
				this.p = p;
				this.date = date;
				this.pack = pack;
				this.qty = qty;
				this.amount = amount;
				this.re = re;
			}
		}
		
		/**
		 * Collects all entries of one product; expanded is toggled by Rep.onItemClick and read by
		 * Row.set.
		 */
		static class Group {
			final ArrayList<sales_t.Data> l = new ArrayList<>();
			final products_t.Data p;
			boolean expanded = false;
			
			Group(products_t.Data p){
				this.p = p;
			}
		}
		
		/**
		 * Keeps a map from product id to group alongside the list so entries for a product already
		 * seen go to its existing group.
		 */
		static class List extends ArrayList<sales_t.Group> {
			private final HashMap<String, sales_t.Group> index = new HashMap<>();
			
			Group find(String prod_id){
				return index.get(prod_id);
			}
			
			/**
			 * Creates a group on the first entry for a product, so every group made here holds at
			 * least one entry.
			 */
			void add(sales_t.Data e){
				Group g = find(e.p.prod_id);
				if(g == null){
					g = new Group(e.p);
					add(g);
				}
				g.l.add(e);
			}
			
			@Override
			public boolean add(sales_t.Group e){
				index.put(e.p.prod_id, e);
				return super.add(e);
			}
			
			@Override
			public void clear(){
				index.clear();
				super.clear();
			}
		}
	}
	
	private static class AsyncRefresh extends AsyncDataLoader<Container> {
		private final WeakReference<term_sales_history> ref;

		AsyncRefresh(term_sales_history owner){
			super(owner.baseContext());
			this.ref = new WeakReference(owner);
		}

		@Override
		protected void onPreExecute() {
			final term_sales_history owner = ref.get();
			if(owner != null){
				owner.beforeExecute();
			}
		}

		@Override
		protected Container doInBackground() {
			final term_sales_history owner = ref.get();
			return (owner != null ?
					owner.execute() : null);
		}

		@Override
		protected void onPostExecute(final Container res) {
			final term_sales_history owner = ref.get();
			if(owner != null){
				owner.afterExecute( res );
			}
		}
	}

	private static class MainLoader extends DataLoader2<sales_t.List> {
		private final WeakReference<term_sales_history> ref;

		private MainLoader(term_sales_history owner){
			super( owner.baseContext() );
			this.ref = new WeakReference( owner );
		}

		@Override
		protected sales_t.List doInBackground(){
			final term_sales_history owner = ref.get();
			// Each run fills a new empty list, so results from earlier clicks are not mixed in.
			return (owner != null ?
				owner.execute(new sales_t.List()) : null);
		}

		@Override
		protected void onPostExecute(final sales_t.List res){
			final term_sales_history owner = ref.get();
			if(owner != null){
				owner.afterExecute( res );
			}
			super.onPostExecute(res);
		}
	}
	
	private static class Row {
		private final LayoutInflater inflater;
		private final View baseView;
		private final TextView text1;
		private final ImageView selector;
		private final LinearLayout extra;
		private final String dateFormat, dash, plus;
		private final int alertcolor, defcolor;
		
		Row(Context context, LayoutInflater inflater, final View baseView){
			this.inflater = inflater;
			this.baseView = baseView;
			dateFormat = context.getString(R.string.locale__date);
			dash = context.getString(R.string.dash);
			plus = context.getString(R.string.plus);
			this.text1 = (TextView)baseView.findViewById(R.id.text1);
			this.selector = (ImageView)baseView.findViewById(R.id.expander_selector);
			this.extra = (LinearLayout)baseView.findViewById(R.id.tablePart);
			defcolor = context.getResources().getColor(R.color.defcolor);
			alertcolor = context.getResources().getColor(R.color.alertcolor);
		}
		
		/**
		 * The expander icon is shown only when the group has more than one entry, since only then
		 * does expanding change anything.
		 */
		void set(sales_t.Group g, int resId){
			int size = g.l.size();
			text1.setText(g.p.descr);
			selector.setImageResource( g.expanded ? R.drawable.expander_maximized : R.drawable.expander_minimized );
			selector.setVisibility( size > 1 ? View.VISIBLE : View.GONE );
			
			// The row view may be recycled, so child rows from the previous group are removed
			// first.
			extra.removeAllViews();
			
			// collapsed groups show only the first entry
			for(int i = 0, j = g.expanded ? size : (size == 0 ? 0 : 1); i < j; i++){
				extra.addView( inflater.inflate(R.layout.delimiter1, extra, false) );
				extra.addView( rowView( g.l.get(i) ) );
			}
			baseView.setBackgroundResource( resId );
		}
		
		private View rowView(final sales_t.Data _dataList){
			final View v = inflater.inflate(R.layout.term_sales_history, null);
			
			LabelTextView.set(v, R.id.date, String.format(dateFormat, _dataList.date));
			LabelTextView.set(v, R.id.amount, Global.fmtCurrencyL( _dataList.amount ));
			// The pack description falls back to the dash string, which is passed in for a missing
			// pack.
			LabelTextView.set(v, R.id.qty, String.format("%1$s %2$s",Global.fmtDoubleL( _dataList.qty, packs_t.prec(_dataList.pack) ), packs_t.descr(_dataList.pack, dash)));
			// Shipments are marked with the plus string and payments with the dash string.
			LabelTextView.set(v, R.id.cookie, _dataList.re ? dash : plus);
			
			textColorView(v, _dataList.re ? alertcolor : defcolor);
			return v;
		}
		
	}
	
	private class Rep extends ReportLayout_L {
		private final user_report_t user_report;
		private final sales_t.List dataList;
		
		Rep(final sales_t.List data) { 
			super(baseContext(), layoutInflater(), R.string.sales_history_caption, data.size());
			this.user_report = user_report_t.getInstance(context, globalParams(), termParams(), CODE);
			this.dataList = data;
		}
		
		@Override
		public void onBackPressed(){
			this.user_report.compile( new Date(), myLoc().get() );
			switchToMainLayout();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		public int getCount() {
			return (dataList == null ? 0 : dataList.size());
		}

		public Object getItem(int position) {
			return dataList.get(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final Row v;
			if( convertView == null){
				convertView = inflater.inflate(R.layout.row_text1_table, parent, false);
				v = new Row(context, inflater, convertView);
				convertView.setTag(v);
			} else {
				v = (Row)convertView.getTag();
			}
			// Odd and even positions alternate the group background.
			v.set( dataList.get(position) , (position%2)!=0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even);
			return convertView;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			sales_t.Group g = (sales_t.Group) getItem(position);
			// Toggles only groups with entries and redraws the list so Row.set rebuilds the
			// expanded or collapsed rows.
			if( g.l.size() > 0 ){
				g.expanded ^= true;
				notifyDataSetChanged();
			}
		}
	}
}
