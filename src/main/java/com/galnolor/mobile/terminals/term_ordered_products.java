/*
 * Shows a tile that summarizes the current account's orders from the order journal, and on tap
 * loads a detailed list of those orders. onCreate scans the journal once, counting matching lines
 * and summing column 7 as the amount; if nothing matches it returns null and no tile view is
 * produced. A tap starts MainLoader, whose doInBackground calls execute and whose onPostExecute
 * hands the result to afterExecute, which switches to a Rep list only when data came back. execute
 * builds one flat list that puts a Header before each new document number and a Line for each
 * product line, and Rep and Row draw both kinds in one row layout.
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
import com.galnolor.mobile.datatypes.warehouses_t;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class term_ordered_products extends TermPlugin {
    /**
     * Key passed to user_report_t.getInstance, so the report compiled on back press is tied to
     * this terminal.
     */
    private static final String CODE = "ordered_products";
    
    /**
     * Decimal places used for money amounts; onCreate reads it from global params with a default
     * of 2, and Rep receives its own copy.
     */
    private int currencyPrecision = 0;
    /**
     * Account whose journal lines are counted and listed; onCreate sets it and execute relies on
     * it, so execute must run after onCreate.
     */
    private String account_id = null;

    @Override
    protected View onCreate() {
        // Mutable holders for the totals, needed because the anonymous parser below can only
        // capture effectively final locals.
        AtomicInteger count = new AtomicInteger(0);
        AtomicReference<Double> amount = new AtomicReference<Double>(0.0);
        View view = inflateBaseView(R.layout.plugin_text1);
        account_id = Props.get(termParams(), "account.id", null);
        currencyPrecision = Props.get(globalParams(), "currency_precision", 2);

        new PlainText(baseContext(), JournalManager.journalName("order"), "/profile/logs") {
            @Override
            protected boolean onParseLine(int pos, String[] args, int length) {
                // Skips position 0, requires at least 8 columns so args[7] exists, and matches
                // column 1 against the account. Every matching line counts, so two product lines
                // of one order give a count of 2; amounts 10.5 and 4 give a total of 14.5.
                if( pos > 0 && length >= 8 && Global.compareID(account_id, args[1]) ) {
                    count.incrementAndGet();
                    amount.set(amount.get() + Global.strtof(args[7]));
                }
                return true;
            }
        }.load();
        
        // The tile exists only when at least one journal line matched; otherwise null is returned.
        if( count.get() > 0 ) {
            LabelTextView.set(view, R.id.text1, String.format(getString(R.string.ordered_title0), count.get(), Global.fmtDoubleL(amount.get(), currencyPrecision)));
            view.setOnClickListener( new OnAtomicClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // Each tap creates and starts a new loader, which rebuilds the whole list from
                    // the journal.
                    new MainLoader(term_ordered_products.this).execute();
                }
            });
            return view;
        }

        return null;
    }
    
    /**
     * result is null when the plugin was gone during loading, and an empty list keeps the current
     * layout without any message.
     */
    private void afterExecute(ordered_products_t.List dataList) {
        if( dataList != null && !dataList.isEmpty() ) {
            switchToMainLayout( new Rep(dataList, currencyPrecision) );
        } 
    }
    
    /**
     * Loads products, packs and distributors once, then parses the journal. Warehouse lists are
     * loaded lazily per distributor id (column 12) and cached in the map. A Header is emitted
     * whenever the document number differs from the previous matching line, so doc numbers 5, 5, 7
     * give Header 5, Line, Line, Header 7, Line.
     */
    private ordered_products_t.List execute() {
        final Context context = baseContext();
        final ordered_products_t.List dataList = new ordered_products_t.List();
        // Starts at 0, so a first document whose number is 0 gets no Header.
        final AtomicInteger lastDocNo = new AtomicInteger(0);
        final AtomicInteger position = new AtomicInteger(0);
        products_t.List products = products_t.Load(context);
        packs_t.Hash packs = packs_t.Load(context);
        simple_t.List distributors = simple_t.Load(context, "distributors");
        HashMap<String, warehouses_t.List> warehouses = new HashMap<String, warehouses_t.List>();
        
        new PlainText(context, JournalManager.journalName("order"), "/profile/logs") {
            @Override
            protected boolean onParseLine(int pos, String[] args, int length) {
                // 13 columns are required because columns up to 12 are read below.
                if( pos > 0 && length >= 13 ) {
                    if( Global.compareID(account_id, args[1]) ) {
                        int doc_no = Global.strtoi(args[2]);
                        if( doc_no != lastDocNo.get() ) {
                            // Loads each distributor's warehouse list only the first time that
                            // distributor appears.
                            if( !warehouses.containsKey(args[12]) ) {
                                warehouses.put(args[12], warehouses_t.Load(context, args[12]));
                            }
                            lastDocNo.set(doc_no);
                            // Line positions restart at 0 for every document, which drives the row
                            // striping.
                            position.set(0);
                            // Column 11 is the delivery date, column 12 the distributor, and
                            // column 10 the warehouse looked up within that distributor's list.
                            dataList.add( new ordered_products_t.Header(lastDocNo.get(), Global.strtodate(args[11]), simple_t.find(distributors, args[12]), warehouses_t.find(warehouses.get(args[12]), args[10])) );
                        }
                        // Column 4 identifies the product; the pack is found by product and column
                        // 5.
                        ordered_products_t.Line line = new ordered_products_t.Line( products.find(args[4]), packs_t.find(packs, args[4], args[5]) );
                        // Lines whose product is unknown are dropped, while their document's
                        // Header is already in the list. position advances only for kept lines, so
                        // the striping still alternates.
                        if( line.prod != null ) {
                            line.qty = Global.strtof(args[6]);
                            line.amount = Global.strtof(args[7]);
                            line.position = position.getAndIncrement();
                            dataList.add( line );
                        }
                    }
                }
                return true;
            }
        }.load();
        return dataList;
    }

    @Override
    public int getSupportedScreens() { return MAIN_SCREEN_ACTIVITY; }
    
    /**
     * Holds the plugin weakly, so a pending load does not keep it reachable; if it has been
     * collected, no list is built and afterExecute is skipped.
     */
    private static class MainLoader extends DataLoader<ordered_products_t.List> {
        private final WeakReference<term_ordered_products> ref;
        
        private MainLoader(term_ordered_products plugin) { 
            super(plugin.baseContext()); 
            this.ref = new WeakReference<term_ordered_products>(plugin);
        }

        @Override
        protected ordered_products_t.List doInBackground() {
            final term_ordered_products plugin = ref.get();
            return plugin != null ? plugin.execute() : null;
        }

        @Override
        protected void onPostExecute(ordered_products_t.List result) {
            final term_ordered_products plugin = ref.get();
            if( plugin != null ) { plugin.afterExecute(result); }
            super.onPostExecute(result);
        }
    }
    
    /**
     * Caches the views of one inflated row; getView stores it as the view's tag for reuse.
     */
    private static class Row {
        private final String fmt1, fmt2;
        private final View docView, prodView;
        private final TextView text1View, distrView, warehView, descrView, qtyView, amountView;

        Row(Context context, View view) {
            this.fmt1 = context.getString(R.string.ordered_msg0);
            // Quantity first, then the pack description.
            this.fmt2 = "%1$s %2$s";
            this.docView = view.findViewById(R.id.ln0);
            this.prodView = view.findViewById(R.id.ln1);
            this.text1View = (TextView)view.findViewById(R.id.text1);
            this.distrView = (TextView)view.findViewById(R.id.distributor);
            this.warehView = (TextView)view.findViewById(R.id.warehouse);
            this.descrView = (TextView)view.findViewById(R.id.descr);
            this.qtyView = (TextView)view.findViewById(R.id.qty);
            this.amountView = (TextView)view.findViewById(R.id.amount);
        }

        /**
         * A recycled row may last have shown either kind, so both visibilities are set on every
         * call. Any object that is not a Header is cast to Line.
         */
        void set(Object obj, int precision) {
            if( obj instanceof ordered_products_t.Header ) {
                docView.setVisibility(View.VISIBLE);
                prodView.setVisibility(View.GONE);
                set( (ordered_products_t.Header)obj );
            } else {
                docView.setVisibility(View.GONE);
                prodView.setVisibility(View.VISIBLE);
                set( (ordered_products_t.Line)obj, precision );
            }
        }
        
        private void set(ordered_products_t.Header i) {
            // The date is the first format argument and the document number the second; the result
            // goes through Html.fromHtml, so the format string may carry markup.
            this.text1View.setText( Html.fromHtml(String.format(fmt1, i.delivery_date, i.doc_no)) );
            this.distrView.setText( simple_t.descr(i.distr) );
            this.warehView.setText( warehouses_t.descr(i.wareh) );
        }
        
        private void set(ordered_products_t.Line i, int precision) {
            // prod is never null here because execute only adds lines with a known product.
            this.descrView.setText( i.prod.descr );
            // The quantity uses the pack's precision, not the currency precision.
            this.qtyView.setText( String.format(fmt2, Global.fmtDoubleL(i.qty, packs_t.prec(i.pack)), packs_t.descr(i.pack)) );
            this.amountView.setText( Global.fmtDoubleL(i.amount, precision) );
            // Striping uses the line's position within its document, so the first line of every
            // document gets the even background.
            this.prodView.setBackgroundResource( i.position % 2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even );
        }
    }
    
    // internal data types
    private static class ordered_products_t {
        
        /**
         * Holds Header and Line objects mixed, in display order.
         */
        static class List extends ArrayList<Object> {
        }
        
        static class Header {
            final int doc_no;
            final Date delivery_date;
            final simple_t.Data distr;
            final warehouses_t.Data wareh;
            
            Header(int doc_no, Date delivery_date, simple_t.Data distr, warehouses_t.Data wareh) {
                this.doc_no = doc_no;
                this.delivery_date = delivery_date;
                this.distr = distr;
                this.wareh = wareh;
            }
        }
        
        static class Line {
            final products_t.Data prod;
            final packs_t.Data pack;
            /**
             * Filled by execute after construction; position is the line's index within its
             * document.
             */
            double qty = 0, amount = 0;
            int position = 0;
            
            Line(products_t.Data prod, packs_t.Data pack) {
                this.prod = prod;
                this.pack = pack;
            }
        }
    }
    // end of data types
    
    private class Rep extends ReportLayout_L {
        private final user_report_t user_report = user_report_t.getInstance(context, globalParams(), termParams(), CODE);
        private final ordered_products_t.List dataList;
        private final int currencyPrecision;
        
        Rep(ordered_products_t.List dataList, int currencyPrecision) {
            // The count passed to the base layout includes Header rows as well as product lines.
            super( baseContext(), layoutInflater(), R.string.ordered_title1, dataList.size() );
            this.dataList = dataList;
            this.currencyPrecision = currencyPrecision;
        }
        
        @Override
        public void onBackPressed() {
            // Compiles the user report with the current time and location before leaving the list.
            user_report.compile( new Date(), myLoc().get() );
            switchToMainLayout();
        }
        
        @Override
        public int getCount() { 
            return dataList == null ? 0 : dataList.size(); 
        }

        @Override
        public Object getItem(int position) { return dataList.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Row row;
            
            // A new view is inflated only when there is none to recycle.
            if( view == null ) {
                view = inflater.inflate(R.layout.term_ordered_products, parent, false);
                row = new Row(context, view);
                view.setTag(row);
            } else {
                row = (Row)view.getTag();
            }

            row.set( dataList.get(position), currencyPrecision );
            
            return view;
        }

        /**
         * Rows do nothing on tap.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
        
    }
}
