/*
 * Reads the reclamation journal under "/profile/logs" twice. On creation it counts the rows for
 * the current account and sums their amounts into the tile title. When the tile is clicked, a
 * background loader builds a flat list that mixes document header entries with product entries. A
 * non-empty result replaces the main layout with a report whose recycled rows switch between a
 * header look and a product look by entry type. The loader holds the plugin only through a weak
 * reference, and pressing back compiles a user report before returning.
 */
package com.galnolor.mobile.terminals;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galnolor.mobile.DataLoader;
import com.galnolor.mobile.Global;
import com.galnolor.mobile.JournalManager;
import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.PlainText;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.ReportLayout_L;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.datatypes.packs_t;
import com.galnolor.mobile.datatypes.products_t;
import com.galnolor.mobile.datatypes.simple_t;
import com.galnolor.mobile.datatypes.user_report_t;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class term_returned_products extends TermPlugin {
	/**
	 * Passed to user_report_t.getInstance so the report compiled on back press is tied to this
	 * terminal.
	 */
	private static final String CODE = "returned_products";
	
	/**
	 * Set in onCreate from global params with a default of 2, then used for the tile total and for
	 * every product amount in the report.
	 */
	private int currencyPrecision = 0;
	/**
	 * Set in onCreate and read by both journal parsers; the loader is only started from the
	 * listener set in onCreate, so it is always set before execute runs.
	 */
	private String account_id = null;
	
	@Override
	protected View onCreate(){
		// Atomic holders let the anonymous parser update totals through captured final locals.
		final AtomicInteger count = new AtomicInteger(0);
		final AtomicReference<Double> amount = new AtomicReference(0.0);
		final View v = inflateBaseView(R.layout.plugin_text1);
		account_id = Props.get(termParams(), "account.id", null);
		currencyPrecision = Props.get(globalParams(), "currency_precision", 2);
		
		new PlainText(baseContext(), JournalManager.journalName("reclamation"), "/profile/logs"){
			@Override
			protected boolean onParseLine(int seq, final String[] line, int len){
				// Column 1 holds the account id and column 7 the amount, so at least 8 columns are
				// needed; the row with sequence 0 is skipped.
				if( seq > 0 && len >= 8 && Global.compareID(account_id, line[1]) ){
					count.incrementAndGet();
					// Two matching rows with amounts 10.5 and 4 end with count 2 and amount 14.5.
					amount.set( amount.get() + Global.strtof(line[7]) );
				}
				return true;
			}
		}.load();
		
		// With no matching rows, null is returned and no tile is shown.
		if( count.get() > 0 ){
			LabelTextView.set(v, R.id.text1, 
				String.format(getString(R.string.returned_title0), count.get(), Global.fmtDoubleL(amount.get(), currencyPrecision)));
			v.setOnClickListener( new OnAtomicClickListener(){
				@Override
				public void onSafeClick(View v){
					new MainLoader(term_returned_products.this).execute();
				}
			});
			return v;
		}
		return null;
	}
	
	/**
	 * An empty list leaves the current layout as it is.
	 */
	private void afterExecute(final returned_products_t.List data){
		if( data != null && !data.isEmpty() ){
			switchToMainLayout( new Rep(data, currencyPrecision) );
		}
	}
	
	/**
	 * Runs on the loader's background thread; a header entry is added whenever the document number
	 * differs from that of the previous matching row, so rows of one document must be adjacent to
	 * share a header.
	 */
	private returned_products_t.List execute(){
		final Context context = baseContext();
		final returned_products_t.List data = new returned_products_t.List();
		final AtomicInteger lastDocNo = new AtomicInteger(0), pos = new AtomicInteger(0);
		final products_t.List prods = products_t.Load(context);
		final packs_t.Hash packs = packs_t.Load(context);
		final simple_t.List types = simple_t.Load(context, "reclamation_types");
		final simple_t.List distrs = simple_t.Load(context, "distributors");
		
		new PlainText(context, JournalManager.journalName("reclamation"), "/profile/logs"){
			@Override
			protected boolean onParseLine(int seq, final String[] line, int len){
				// 12 columns are required because column 11 (distributor) is read.
				if( seq > 0 && len >= 12 && Global.compareID(account_id, line[1]) ){

					// a new document starts a new header row
					int doc_no = Global.strtoi(line[2]);
					// lastDocNo starts at 0, so leading rows whose document number parses as 0 get
					// no header.
					if( doc_no != lastDocNo.get() ){
						lastDocNo.set(doc_no);
						// Restarting the position per document makes row striping begin afresh
						// under each header.
						pos.set(0);
						data.add( new returned_products_t.Data0(lastDocNo.get(), Global.strtodate(line[10]) /*delivery_date*/, 
							simple_t.find(distrs, line[11]) /*distr_id*/) );
					}
					
					// Column 4 is the product id and column 5 the pack id; the pack is looked up
					// by both.
					returned_products_t.Data1 item = new returned_products_t.Data1(prods.find(line[4]) /* prod_id */,
						packs_t.find(packs, line[4], line[5]) /* pack_id */ );
					
					// Rows whose product is not in the catalogue are dropped without using a
					// position, but their document header has already been added.
					if(item.prod != null){
						item.qty = Global.strtof(line[6]);
						item.amount = Global.strtof(line[7]);
						item.type = simple_t.find(types, line[9]);
						// Positions 0, 1, 2 give even, odd, even backgrounds in Row.set.
						item.position = pos.getAndIncrement();
						data.add( item );
					}
				}			
				return true;
			}
		}.load();
		
		return data;
	}
	
	@Override
	public int getSupportedScreens(){
		return MAIN_SCREEN_ACTIVITY;
	}
	
	private static class returned_products_t {
		
		/**
		 * Holds Object because Data0 headers and Data1 products are interleaved in display order.
		 */
		private static class List extends ArrayList<Object> {}

		private static class Data0 {
			final int doc_no;
			final Date delivery_date;
			final simple_t.Data distr;
		
			Data0( int doc_no, Date delivery_date, simple_t.Data distr ){
				this.doc_no = doc_no;
				this.delivery_date = delivery_date;
				this.distr = distr;
			}
		}

		private static class Data1 {
			final products_t.Data prod;
			final packs_t.Data pack;
			simple_t.Data type = null;
			double qty = 0.0, amount = 0.0;
			int position = 0;
		
			Data1( products_t.Data prod, packs_t.Data pack ){
				this.prod = prod;
				this.pack = pack;
			}
		}
	}
	
	private static class MainLoader extends DataLoader<returned_products_t.List> {
		private final WeakReference<term_returned_products> ref;
	
		private MainLoader(term_returned_products owner){
			super( owner.baseContext() );
			this.ref = new WeakReference( owner );
		}

		@Override
		protected returned_products_t.List doInBackground(){
			final term_returned_products owner = ref.get();
			return (owner != null ?
				owner.execute() : null);
		}

		@Override
		protected void onPostExecute(final returned_products_t.List res){
			final term_returned_products owner = ref.get();
			if(owner != null){
				owner.afterExecute(res);
			}
			// The owner's result is handled before the base class finishes its own post-execute
			// work.
			super.onPostExecute(res);
		}
	}
	
	private class Rep extends ReportLayout_L {
		private final returned_products_t.List dataList;
		private final int currencyPrecision;
		private final user_report_t user_report;

		Rep(final returned_products_t.List data, final int currencyPrecision) { 
			super(baseContext(), layoutInflater(), R.string.returned_title1, data.size());
			this.user_report = user_report_t.getInstance(context, globalParams(), termParams(), CODE);
			this.dataList = data;
			this.currencyPrecision = currencyPrecision;
		}
		
		@Override
		public void onBackPressed(){
			// Compiles the user report with the current time and location before going back to the
			// main layout.
			this.user_report.compile( new Date(), myLoc().get() );
			switchToMainLayout();
		}

		@Override
		public long getItemId(int position){
			return position;
		}

		public int getCount(){
			return (dataList == null ? 0 : dataList.size());
		}

		public Object getItem(int position){
			return dataList.get(position);
		}

		/**
		 * Row holders are cached in the view tag, so a recycled view keeps its looked-up child
		 * views.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final Row v;
			if( convertView == null){
				convertView = inflater.inflate(R.layout.term_returned_products, parent, false);
				v = new Row(context, convertView);
				convertView.setTag(v);
			} else {
				v = (Row)convertView.getTag();
			}
			v.set( dataList.get(position) , currencyPrecision);
			return convertView;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			return;
		}
	}
	
	private static class Row {
		private final String fmt1, fmt2;
		private final View docView, prodView;
		private final TextView text1View, distrView, descrView, typeView, qtyView, amountView;
		
		Row(Context context, final View baseView){
			this.fmt1 = context.getString(R.string.returned_msg0);
			this.fmt2 = "%1$s %2$s";
			this.docView = baseView.findViewById(R.id.ln0);
			this.prodView = baseView.findViewById(R.id.ln1);
			this.text1View = (TextView)baseView.findViewById(R.id.text1);
			this.distrView = (TextView)baseView.findViewById(R.id.distributor);
			this.descrView = (TextView)baseView.findViewById(R.id.descr);
			this.typeView = (TextView)baseView.findViewById(R.id.type);
			this.qtyView = (TextView)baseView.findViewById(R.id.qty);
			this.amountView = (TextView)baseView.findViewById(R.id.amount);
		}
		
		/**
		 * Anything that is not a Data0 is cast to Data1, so the list may hold only these two
		 * types.
		 */
		void set(final Object o, int currencyPrecision){
			if( o instanceof returned_products_t.Data0 ) {
				docView.setVisibility(View.VISIBLE);
				prodView.setVisibility(View.GONE);
				set((returned_products_t.Data0) o);
			} else {
				docView.setVisibility(View.GONE);
				prodView.setVisibility(View.VISIBLE);
				set((returned_products_t.Data1) o, currencyPrecision);
			}
		}
		
		private void set(final returned_products_t.Data0 o){
			// The format gets the delivery date as its first argument and the document number as
			// its second, and the result is parsed as HTML.
			text1View.setText( Html.fromHtml(String.format(fmt1, o.delivery_date, o.doc_no)) );
			distrView.setText(simple_t.descr(o.distr));
		}
		
		private void set(final returned_products_t.Data1 o, int currencyPrecision){
			descrView.setText( o.prod.descr );
			// A missing reclamation type hides the type view instead of leaving it blank.
			typeView.setText( o.type == null ? null : o.type.descr );
			typeView.setVisibility( o.type == null ? View.GONE : View.VISIBLE );
			// Quantity uses the pack's precision and is followed by the pack description, joined
			// by fmt2 with a space.
			qtyView.setText( String.format(fmt2, Global.fmtDoubleL(o.qty, packs_t.prec(o.pack)), packs_t.descr(o.pack)) );
			amountView.setText( Global.fmtDoubleL(o.amount, currencyPrecision) );
			prodView.setBackgroundResource( (o.position%2)!=0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even );
		}
	}
}
