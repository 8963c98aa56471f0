/*
 * Runs a stock-count terminal: a menu tile whose tap loads account-specific data in the
 * background, builds a list of stock rows, and opens an editable document view. execute() reads
 * several plain-text sources into maps, including the target list, sales, outlet stocks, earlier
 * saved counts, stock history and agreements. Through products_t.Callback it filters the catalogue
 * and attaches a Params bundle to each product. Rows are seeded from saved counts, outlet stocks
 * or recent history, then shown in DocumentView. QtyDialog edits one row and reports back through
 * its Callback, which changes the rows and recomputes the two KPI bars. Closing the document
 * compiles it and writes it to the journal.
 */
package com.galnolor.mobile.terminals;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.galnolor.mobile.DataLoader;
import com.galnolor.mobile.DocumentData;
import com.galnolor.mobile.DocumentLayout_L_products;
import com.galnolor.mobile.EmbeddedDialog;
import com.galnolor.mobile.Global;
import com.galnolor.mobile.JournalManager;
import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.PacketParams;
import com.galnolor.mobile.PlainText;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TagsBuilder;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.Visibility;
import com.galnolor.mobile.Watcher;
import com.galnolor.mobile.datatypes.available_products_t;
import com.galnolor.mobile.datatypes.brands_t;
import com.galnolor.mobile.datatypes.document_t;
import com.galnolor.mobile.datatypes.highlights_t;
import com.galnolor.mobile.datatypes.manufacturers_t;
import com.galnolor.mobile.datatypes.packs_t;
import com.galnolor.mobile.datatypes.plu_codes_t;
import com.galnolor.mobile.datatypes.products_t;
import com.galnolor.mobile.datatypes.qty_t;
import com.galnolor.mobile.datatypes.signals_t;
import com.galnolor.mobile.datatypes.simple_t;
import com.galnolor.mobile.datatypes.uids_t;
import com.galnolor.mobile.datatypes.user_document_t;
import com.galnolor.mobile.datatypes.vf_products_t;
import com.galnolor.mobile.listeners.EditCleanupListener;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plugin entry point. onCreate builds the tile, MainLoader runs execute() and then afterExecute(),
 * and afterExecute opens DocumentView over the Document it built.
 */
public class term_stock extends TermPlugin {
    /**
     * Document type key, used for the journal name, the route job, document compilation and the
     * log line.
     */
    public static final String DOCTYPE = "stock";

    /**
     * Id of the local agreements folder; KPI 2 also redirects here.
     */
    private static final String VF_AGREEMENTS = "#vf_agreements";
    
    /**
     * Set in onCreate and read by the loaders and filters, which keep only lines whose account
     * field matches this id.
     */
    private String account_id = null;
    /**
     * Retail chain id from the terminal settings; it selects which PLU codes are loaded.
     */
    private String rc_id = null;

    /**
     * Builds the menu tile and sets up the route job; no document data is loaded here.
     */
    @Override
    protected View onCreate(){
        final SharedPreferences sp = termParams();
        account_id = Props.get(sp, "account.id", null);
        rc_id = Props.get(sp, "account.retail_chain.id", null);
        // True when the journal already holds an entry for this account. The tile then shows a
        // plus mark and no route job is registered.
        final boolean fixed = isDataFixed();

        final View itemView = inflateBaseView( R.layout.plugin_text1_cookie );
        LabelTextView.set(itemView, R.id.text1, R.string.stock_title);
        LabelTextView.set(itemView, R.id.text2, fixed ? getString(R.string.plus) : null, true);
        itemView.setOnClickListener(new OnAtomicClickListener() {
            public void onSafeClick(View view){
                // Each tap starts a new background load; its result reaches afterExecute().
                new MainLoader( term_stock.this ).execute();
            }
        });
        // The attention marker and route job appear only while nothing has been saved for this
        // account and term_route reports the job as needed. In every other case the job is
        // unregistered.
        if( !fixed && term_route.neededJob(sp, DOCTYPE) ){
            Visibility.set( itemView, R.id.attention, View.VISIBLE );
            term_route.registerJob(DOCTYPE, getString(R.string.stock_title));
        }else{
            term_route.unregisterJob(DOCTYPE);
        }
        return itemView;
    }

    /**
     * Receives execute()'s result from MainLoader. It opens the document only when a Document
     * exists and its folder list is not empty; otherwise it shows a toast saying no products are
     * available.
     */
    private void afterExecute(Document doc){
        if( doc != null && !doc.vf.isEmpty() ){
            switchToMainLayout( new DocumentView(doc) );
        }else{
            Toast.makeText(baseContext(), R.string.products_empty, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads everything the stock document needs and returns null when the catalogue has no
     * non-folder items. cookie.cb reads speclist, qtys, logs, sales, agreements and outletStocks,
     * so every PlainText loader below runs before products_t.Load receives the cookie. Each loader
     * skips the header line (position 0), skips lines that are too short and keeps only this
     * account's lines. Returning true from onParseLine keeps reading.
     */
    private Document execute(){
        final Context context = baseContext();
        final long timestamp = System.currentTimeMillis();
        // Number of decimal places for money amounts. The default is 2, and the value is carried
        // in Document for the sales lines in QtyDialog.
        final int precision = Props.get(globalParams(), "currency_precision", 2);
        final Document doc;
        final stock_t.List data;
        final vf_products_t.List vf;
        final products_t.List list;
        final products_t.Cookie cookie;
        final HashSet<String> speclist;
        final sales_t.Hash sales;
        final HashMap<String, qty_t> qtys;
        final HashMap<String, ArrayList<History>> logs;
        final HashMap<String, Agreement3> agreements;
        final HashMap<String, StockHistory> outletStocks;
        final Date outletStocksDate;
        final Date logsDate;

        data = new stock_t.List();
        vf = new vf_products_t.List();
        speclist = new HashSet<String>();
        sales = new sales_t.Hash();
        qtys = new HashMap<String, qty_t>();
        logs = new HashMap<String, ArrayList<History>>();
        agreements = new HashMap<String, Agreement3>();

        cookie = new products_t.Cookie();
        outletStocks = new HashMap<String, StockHistory>();

        cookie.highlights = highlights_t.Load(context, account_id);
        cookie.signals = signals_t.Load(context, account_id);
        cookie.plu_codes = plu_codes_t.Load(context, rc_id);
        cookie.brands = brands_t.Load(context, manufacturers_t.Load(context));
        cookie.categories = simple_t.Load(context, "categories");
        cookie.packs = packs_t.Load(context);
        // Filter and params hook handed to products_t.Load through the cookie. Its closures see
        // the maps as they are when Load calls them.
        cookie.cb = new products_t.Callback(){
            // Id-level filter. A non-zero ftype always passes. A ftype 0 item passes when speclist
            // is empty, lists it, or the journal has a quantity for it. Example: speclist {A} and
            // qtys {B} keep A and B and drop C.
            public boolean is(String prod_id, short ftype){
                return
                    ( ftype != 0 ) ? true :
                    ( speclist.isEmpty() ) ? true :
                    ( speclist.contains(prod_id) ) ? true :
                    ( qtys.containsKey(prod_id) ) ? true :
                    false;
            }
            // Item-level filter. It rejects only a ftype 0 product whose manufacturer is flagged
            // competitor and that has no journal quantity. A product with no manufacturer passes.
            public boolean is(products_t.Data p){
                return
                    ( p.ftype != 0 ) ? true :
                    ( p.manuf == null ) ? true :
                    ( p.manuf.competitor == false ) ? true :
                    ( qtys.containsKey(p.prod_id) ) ? true :
                    false;
            }
            // Bundles this product's stock history, sales, agreement and outlet stock into a
            // Params object; any of the four may be null. Later code reads it back from p.params.
            public Object params(products_t.Data p){
                return Params.createInstance(logs.get(p.prod_id), sales.get(p.prod_id), agreements.get(p.prod_id), outletStocks.get(p.prod_id));
            }
        };

        // Target list: field 0 is the account and field 1 a product id. An empty result turns off
        // the id filter in cb.
        new PlainText(context, "speclist") {
            protected boolean onParseLine(int position, String[] fields, int columns) {
                if( position > 0 && columns >= 2 ){
                    if( Global.compareID(account_id, fields[0]) ){
                        speclist.add(fields[1]);
                    }
                }
                return true;
            }
        }.load();

        // Sales lines: 0 account, 1 product, 2 date, 3 and 5 amount and quantity for the _c pair,
        // 4 its pack, 6 and 8 amount and quantity for the _r pair, 7 its pack. At least 9 columns
        // are required.
        new PlainText(context, "sales_history"){
            @Override protected boolean onParseLine(int position, String[] fields, int columns) {
                if( position > 0 && columns >= 9 ){
                    if( Global.compareID(account_id, fields[0]) ){
                        sales_t.Data s = new sales_t.Data();
                        s.date = Global.strtodate(fields[2]);
                        s.amount_c = Global.strtof(fields[3]);
                        s.qty_c = Global.strtof(fields[5]);
                        // A pack is looked up only for a positive quantity, so a zero-quantity
                        // side keeps a null pack.
                        if( s.qty_c > 0 ) s.pack_c = cookie.packs.find(fields[1], fields[4]);
                        s.amount_r = Global.strtof(fields[6]);
                        s.qty_r = Global.strtof(fields[8]);
                        if( s.qty_r > 0 ) s.pack_r = cookie.packs.find(fields[1], fields[7]);
                        // Lines are appended per product in file order; QtyDialog examines the
                        // first three of them.
                        sales.add(fields[1], s);
                    }
                }
                return true;
            }
        }.load();

        // Outlet stocks: 0 account, 1 product, 2 date, 3 quantity, 4 in/out flag. A later line for
        // the same product replaces the earlier one in the map.
        outletStocksDate = (new PlainText(context, "outlet_stocks") {
            private Date recentDate = null;
            protected boolean onParseLine(int position, String[] line, int columns) {
                if( position > 0 && columns >= 5 ){
                    if( Global.compareID(account_id, line[0]) ){
                        final StockHistory st = new StockHistory( Global.strtodate(line[2]), Global.strtoi(line[3]), Global.strtob(line[4]) );
                        // The outlet date is the date of the first matching line only; it later
                        // decides whether outlet stocks seed the rows.
                        if( recentDate == null ) recentDate = st.date;
                        outletStocks.put(line[1], st);
                    }
                }
                return true;
            }
            Date get(){
                // A negative load() result counts as failure, so the date becomes null and outlet
                // seeding is disabled.
                return ( load() < 0 ) ? null : recentDate;
            }
        }.get());

        // Journal of saved stock documents: field 1 is the account, field 3 the product and field
        // 4 the quantity. These quantities take priority when seeding rows and also let cb keep a
        // product.
        new PlainText(context, JournalManager.journalName(DOCTYPE), "/profile/logs"){
            @Override protected boolean onParseLine(int position, String[] fields, int columns) {
                if( position > 0 && columns >= 5 ){
                    if( Global.compareID(account_id, fields[1]) ){
                        // All journal lines for the same product feed one shared qty_t through
                        // def().
                        qty_t q = qtys.get(fields[3]);
                        if( q == null ){
                            q = qty_t.createInstance();
                            qtys.put(fields[3], q); 
                        }
                        q.def( Global.strtoi(fields[4]), false );
                    }
                }
                return true;
            }
        }.load();

        // Stock history: 0 date, 1 account, 2 product, 3 stock, 4 recent flag. Entries are
        // appended per product in file order, so log.get(0) is the first matching line.
        logsDate = (new PlainText(context, "stocks_history") {
            private Date recentDate = null;
            protected boolean onParseLine(int position, String[] line, int columns) {
                if( position > 0 && columns >= 5 ){
                    if( Global.compareID(account_id, line[1]) ){
                        final History h = new History( Global.strtodate(line[0]), Global.strtoi(line[3]), Global.strtob(line[4]) );
                        // logsDate is the date of the first matching line flagged as recent. Lines
                        // without the flag never set it.
                        if( recentDate == null && h._isRecentData ) recentDate = h.fix_date;
                        ArrayList<History> log = logs.get(line[2]);
                        if( log == null ){
                            log = new ArrayList<History>();
                            logs.put(line[2], log);
                        }
                        log.add(h);
                    }
                }
                return true;
            }
            Date get(){
                return ( load() < 0 ) ? null : recentDate;
            }
        }.get());

        // Agreements: field 2 is the target stock and field 3 a grouping key (cookie). A later
        // line for the same product replaces the earlier one.
        new PlainText(context, "agreements3"){
            @Override protected boolean onParseLine(int position, String[] fields, int columns) {
                if( position > 0 && columns >= 4 ){
                    if( Global.compareID(account_id, fields[0]) ){
                        agreements.put(fields[1], new Agreement3( Global.strtoi(fields[2]), fields[3] ));
                    }
                }
                return true;
            }
        }.load();

        // Runs last so that cookie.cb can see all the maps filled above.
        list = products_t.Load(context, cookie);
        // The document is built only if at least one item is not a folder; otherwise doc stays
        // null and afterExecute shows the empty toast.
        if( list != null && !list.isEmpty() && list.sizeWithoutFolders() > 0 ){
            // Outlet stocks seed rows when their date exists and either no recent history date
            // exists or Global.compareDate ranks the outlet date above it. Example: an outlet date
            // with logsDate null gives outlet = true.
            final boolean outlet = (outletStocksDate != null && ( logsDate == null || Global.compareDate(outletStocksDate, logsDate) > 0 )); 
            for( products_t.Data p : list ){
                // Seeding order per ftype 0 product: a journal quantity first, then the outlet
                // stock, then the first history entry. Every seeded row is non-removable.
                if( p.ftype == 0 ){
                    if( qtys.containsKey(p.prod_id) ){
                        data.add( new stock_t.Data(p, qtys.get(p.prod_id), false) );
                    }else if( outlet ){
                        // An outlet entry with quantity 0 still adds a row, but its qty_t is
                        // created empty.
                        if( outletStocks.containsKey(p.prod_id) ){
                            data.add(new stock_t.Data(p, outletStocks.get(p.prod_id), false));
                        }
                    }else{
                        if( p.params != null ){
                            final ArrayList<History> log = ((Params)p.params).log;
                            if( log != null && !log.isEmpty() ){
                                final History h = log.get(0);
                                // A history entry seeds a row only if it is flagged recent and has
                                // positive stock.
                                if( h != null && h._isRecentData && h.stock > 0 ){
                                    data.add( new stock_t.Data(p, h, false) );
                                }
                            }
                        }
                    }
                }
            }
            // Builds the product folders. vf_agreements is local and yields null when no product
            // has an agreement.
            vf.add( vf_products_t.vf_all(context, list) );
            vf.add( vf_products_t.vf_matrix(context, list, account_id) );
            vf.add( vf_products_t.vf_priorities(context, list) );
            vf.add( vf_agreements(context, list, agreements.keySet()) );
            vf.add( vf_products_t.vf_sales(context, list, account_id) );
            vf.add( vf_products_t.vf_novelties(context, list) );
            vf.add( vf_products_t.vf_promo(context, list) );
            vf.add( vf_products_t.vf_signals(context, list) );
            vf.add( vf_products_t.vf_available(context, list, available_products_t.Load(context, account_id)) );
            vf.add( vf_products_t.vf_other(context, list, account_id) );
            vf.add( vf_products_t.hierarchy(list) );
            // Holds the seeded rows, the folders, the full product list and the currency
            // precision.
            doc = new Document(data, vf, list, precision);
        }else{
            doc = null;
        }

        // Logs how long the load took in seconds, e.g. 1534 ms prints 1.53.
        Log.i("GALNOLOR", String.format("term_%1$s: L = %2$.2f secs", DOCTYPE ,(double)(System.currentTimeMillis()-timestamp)/1000));
        return doc;
    }

    /**
     * Scans the journal on the calling thread and reports whether any line belongs to this
     * account. The AtomicBoolean is a mutable holder the anonymous parser can write to. Only 2
     * columns are required here, against 5 in the loader in execute().
     */
    private boolean isDataFixed(){
        final AtomicBoolean fixed = new AtomicBoolean(false);
        new PlainText(baseContext(), JournalManager.journalName(DOCTYPE), "/profile/logs"){
            @Override protected boolean onParseLine(int position, String[] fields, int columns) {
                if( position > 0 && columns >= 2 ){
                    if( Global.compareID(account_id, fields[1]) ){
                        fixed.set(true);
                    }
                }
                // stop reading as soon as a journal entry for this account is found
                return !fixed.get();
            }
        }.load();
        return fixed.get();
    }

    /**
     * Builds the agreements folder from the products whose id has an agreements3 line. The folder
     * is returned only when _vf_products reports true for it, otherwise null.
     */
    private static vf_products_t.Data vf_agreements(Context context, products_t.List list, final Set<String> ids){
        final vf_products_t.Data vf = new vf_products_t.Data(VF_AGREEMENTS, context.getString(R.string.vf_agreements), true);
        return vf_products_t._vf_products(vf, list, new vf_products_t.Comparator(){
            public boolean is(products_t.Data p){
                return ids.contains(p.prod_id);
            }
        }) ? vf : null;
    }

    /**
     * Restricts the plugin to the main screen activity.
     */
    @Override public int getSupportedScreens(){
        return MAIN_SCREEN_ACTIVITY;
    }

    /**
     * Editable stock document. It shows the rows (doc side) and the catalogue (product side), runs
     * QtyDialog through callback, and keeps two KPI bars and the signal warnings current through
     * changeStatus().
     */
    private class DocumentView extends DocumentLayout_L_products {
        /**
         * Number of KPI slots; kpis, runnables and the stock_kpi_name array are all indexed 0 and
         * 1.
         */
        private static final int KPI_COUNT = 2;
    
        /**
         * One entry per runnable. An entry is null when that KPI's target is 0 and no view was
         * built.
         */
        private final KpiParams[] kpis;

        private final Document doc;
        private final int[] colors;
        private final String totalsFormat;
        private final String signalFormat;
        
        /**
         * Number of products in the #vf_matrix folder, counted once in the constructor and used as
         * KPI 1's target.
         */
        private int matrixValue;
        /**
         * Sum of the positive agreement targets over all products; KPI 2's target.
         */
        private int stockTargetValue;
        /**
         * runnables[0] measures matrix coverage and runnables[1] measures agreement fulfilment.
         * Each gives a target, a current value and a folder to open.
         */
        private final CalculationInterface[] runnables;
        /**
         * Shared by every QtyDialog this view opens. It applies the edits to doc.rows and
         * refreshes the screen.
         */
        private final QtyDialog.Callback callback;

        /**
         * The targets and the signal index must be computed before the KPI and warning views that
         * read them are built, and the KPIs must exist before changeStatus() at the end.
         */
        DocumentView(Document doc){
            super(term_stock.this.baseContext(), term_stock.this.layoutInflater(), doc.vf, doc.barcodesIndex, R.string.stock_title);

            final Document _doc = doc;
            final simple_t.List _signals_index = new simple_t.List();

            this.kpis = new KpiParams[KPI_COUNT];
            this.matrixValue = 0;
            this.stockTargetValue = 0;

            final ViewGroup warningContainer = (ViewGroup) term_stock.this.inflateBaseView( R.layout.row_container );
            final String[] kpiNameArray = context.getResources().getStringArray(R.array.stock_kpi_name);

            // KPI 1 counts rows of matrix products that have stock above 0. Rows with 0 stock do
            // not count.
            this.runnables = new CalculationInterface[]{
                new CalculationInterface(){
                    @Override int targetValue(){ return matrixValue; }
                    @Override int actualValue(){
                        int matrixSum = 0;
                        final int n = _doc.rows.size();
                        for( int i = 0; i < n; i++ ){
                            stock_t.Data z = _doc.rows.get(i);
                            if( z != null && z.p.vfs.contains("#vf_matrix") && z.stock.get() > 0 ){
                                matrixSum++;
                            }
                        }
                        return matrixSum;
                    }
                    @Override String redirectFolder(){ return "#vf_matrix"; }
                },
                new CalculationInterface(){
                    // Per-group accumulator: x is the group's agreement target and y is the stock
                    // counted on the group's rows.
                    class XY {
                        int x;
                        int y;

                        XY(){
                            this.x = 0;
                            this.y = 0;
                        }
                    }
                    @Override int targetValue(){ return stockTargetValue; }
                    // Products sharing an agreement cookie form one group, and a product without a
                    // cookie forms its own group. Each group contributes min(target, counted). The
                    // full counted total is returned once the capped sum reaches the overall
                    // target or equals the total. Example: group A has x=10, y=4 and group B has
                    // x=5, y=12, so avail=9 and actual=16. With desired 15 the result is 9; if A's
                    // y became 10, avail=15 and the result is 22.
                    @Override int actualValue(){
                        final int desired = targetValue();
                        final HashMap<String, XY> sums = new HashMap<String, XY>();
                        int avail = 0, actual = 0;
                        final int n = _doc.rows.size();
                        for( int i = 0; i < n; i++ ){
                            stock_t.Data z = _doc.rows.get(i);
                            if( z != null ){
                                Params prms = (Params)z.p.params;
                                if( prms != null && prms.agreement3 != null ){
                                    // The grouping key is the cookie, or the product id when the
                                    // cookie is empty.
                                    String key = Global.isEmptyString(prms.agreement3.cookie) ? z.p.prod_id : prms.agreement3.cookie;
                                    XY xy = sums.get( key );
                                    if( xy == null ){
                                        xy = new XY();
                                        products_t.List list = null;
                                        // The target is summed over all union members only when
                                        // more than one product shares the cookie; a single-member
                                        // group uses its own target.
                                        if( _doc.unionsIndex != null && !Global.isEmptyString(prms.agreement3.cookie) 
                                            && ( list = _doc.unionsIndex.get(prms.agreement3.cookie) ) != null 
                                            && list.size() > 1 
                                        ){
                                            final int s = list.size();
                                            for(int j = 0; j < s; j++){
                                                // unionsIndex holds only products with an agreement
                                                // and a non-empty cookie, so each member's
                                                // agreement3 is set.
                                                Params p = (Params)list.get(j).params;
                                                xy.x += p.agreement3.stock;
                                            }
                                        }else{
                                            // x is fixed when the group's first row is met. Later
                                            // rows of the group only add to y.
                                            xy.x = prms.agreement3.stock;
                                        }                                                                          
                                        sums.put(key, xy);
                                    }
                                    // Only products that have a row contribute counted stock; a
                                    // group with no rows contributes nothing.
                                    xy.y += z.stock.get();
                                }
                            }
                        }
                        for( Map.Entry<String, XY> s1 : sums.entrySet() ){                        
                            XY xy = s1.getValue();
                            avail += Math.min(xy.x, xy.y);
                            actual += xy.y;
                        }
                        return (avail >= desired || avail >= actual) ? actual : avail;
                    }
                    @Override String redirectFolder(){ return VF_AGREEMENTS; }
                }
            };
            this.callback = new QtyDialog.Callback(){
                // Stores the entered value, clears the seeded date, then refreshes the lists and
                // KPIs.
                public void set(stock_t.Data z, int stock_h) {
                    z.set(stock_h);
                    invalidate();
                }
                public void add(stock_t.Data z, int stock_h) {
                    // A new row is stored only if rows has no row for that product yet; a
                    // duplicate is ignored without setting a value.
                    if( _doc.rows.add(z) ){
                        set(z, stock_h);
                    }
                }
                // Removable rows (added in the dialog) leave the list and are zeroed. Seeded rows
                // stay listed and are only zeroed.
                public void remove(stock_t.Data z) {
                    if( z.removable ){
                        if( _doc.rows.remove(z) ){
                            z.suppress();
                            invalidate();
                        }
                    }else{
                        z.suppress();
                        invalidate();
                    }
                }
                public int currencyPrecision(){ return _doc.currencyPrecision; }
                public void showDialog(EmbeddedDialog dialog){
                    term_stock.this.attachEmbeddedDialog(dialog);
                }
                public void hideDialog(EmbeddedDialog dialog){
                    term_stock.this.detachEmbeddedDialog(dialog);
                }
            };

            final int productCount = _doc.products.size();
            for( int i = 0; i < productCount; i++ ){
                final products_t.Data p = _doc.products.get(i);
                final Params prms = (Params)p.params;
                // Counts matrix products over the whole catalogue, not only rows, so the target
                // does not change as rows are added.
                this.matrixValue += p.vfs.contains("#vf_matrix") ? 1 : 0;
                // Negative or zero agreement targets are left out of the total.
                if( prms != null && prms.agreement3 != null && prms.agreement3.stock > 0 ){
                    this.stockTargetValue += prms.agreement3.stock;
                }
                final int signalCount = ( p.signals == null ) ? 0 : p.signals.size();
                for( int j = 0; j < signalCount; j++ ){
                    final signals_t.Data s = p.signals.get(j);
                    // Collects each distinct signal type once by id, so there is one warning per
                    // type.
                    if( s != null && s.type != null && !simple_t.contains(_signals_index, s.type.id) ){
                        _signals_index.add(s.type);
                    }
                }
            }

            this.doc = _doc;
            this.totalsFormat = term_stock.this.getString(R.string.document_totals);
            this.signalFormat = term_stock.this.getString(R.string.signal_warning);

            this.colors = new int[]{
                context.getResources().getColor(R.color.infocolor),
                context.getResources().getColor(R.color.alertcolor)
            };

            final int signalCount = _signals_index.isEmpty() ? 0 : _signals_index.size();
            for( int i = 0; i < signalCount; i++ ){
                attachSignalView(_signals_index.get(i));
            }
            // A KPI view is built only when its target is above 0. A zero slot stays null, which
            // keeps changeStatus() from dividing by zero.
            for( int i = 0; i < KPI_COUNT; i++ ){
                final int i2 = i;
                final KpiParams kpi = new KpiParams();
                final CalculationInterface runnable = runnables[i];
                final int targetValue = runnable.targetValue();
                final String redirectTo = runnable.redirectFolder();
                if( targetValue > 0 ){
                    kpi.baseView = inflater.inflate(R.layout.kpi, warningContainer, false);
                    kpi.pgbarView = (ProgressBar)kpi.baseView.findViewById(R.id.pgbar1);
                    kpi.drawable = (TransitionDrawable)kpi.pgbarView.getBackground();
                    kpi.percentageView = (TextView)kpi.baseView.findViewById(R.id.percentage);
                    kpi.actualView = (TextView)kpi.baseView.findViewById(R.id.actual);
                    kpi.runnable = runnables[i];
                    LabelTextView.set(kpi.baseView, R.id.text1, kpiNameArray[i]);
                    LabelTextView.set(kpi.baseView, R.id.target, Global.fmtInteger(targetValue));
                    // A divider goes before every KPI after the first one.
                    if( warningContainer.getChildCount() > 0 ){
                        inflater.inflate(R.layout.vdelimiter1f, warningContainer);
                    }
                    // Tapping a KPI opens its folder; redirectFolder() never returns null for the
                    // two runnables defined here.
                    if( redirectTo != null ){
                        kpi.baseView.setOnClickListener(new OnAtomicClickListener() {
                            public void onSafeClick(View v){
                                redirectTo( doc.vf.find(redirectTo) );
                            }
                        });
                    }
                    warningContainer.addView(kpi.baseView);
                    this.kpis[i2] = kpi;
                }else{
                    this.kpis[i2] = null;
                }
            }
            // The KPI block is attached only if at least one KPI view was built.
            if( warningContainer.getChildCount() > 0 ){
                attachWarningView("2-kpis", warningContainer);
            }

            // changeStatus() fills the KPI values and the Done state, so it runs only after the
            // KPI views exist.
            postInit();
            changeStatus();
        }

        /**
         * Leaving the document hides the keyboard and returns the plugin to its tile layout.
         */
        protected void back(){
            super.back();
            term_stock.this.hideSoftKeyboard(baseView);
            term_stock.this.switchToMainLayout();
        }

        protected boolean isValidDocument() {
            return doc.isValid();
        }
        protected boolean isEmptyDocument() {
            return doc.isEmpty();
        }

        /**
         * One timestamp, location and document id are used for the document packet, the user
         * document and the journal entry, so all three match. The document counter goes up
         * afterwards.
         */
        protected void onCloseDocument() {
            final Date curDate = new Date();
            final long docId = term_stock.this.getDocId();
            final Location loc =  term_stock.this.myLoc().get();
            final PacketParams params = doc.getParams(curDate, loc, docId);
            final ArrayList<PacketParams> rows = doc.getRows();

            // The header carries the valid-row count from getParams; the rows list holds only
            // valid rows.
            document_t.getInstance(context, term_stock.this.globalParams(), DOCTYPE).compile(curDate, params, rows);
            user_document_t.getInstance(context, term_stock.this.globalParams(), term_stock.this.termParams(), doc.createdDate, DOCTYPE)
                .compile(curDate, loc, docId, doc.rows.rows());
            JournalManager.getInstance(context, DOCTYPE).write(params, rows);

            term_stock.this.incrementDocumentCounter();
        }

        /**
         * Fills the totals template with the number of valid rows.
         */
        protected Spanned extraInfo(){
            return Html.fromHtml( String.format(totalsFormat, doc.rows.rows()) );
        }

        /**
         * Returns 0 when no Document is attached.
         */
        protected int docRows() {
            return ( doc == null ) ? 0 : doc.rows.size();
        }

        protected Object docItem(int position) {
            return doc.rows.get(position);
        }

        /**
         * Row views are recycled through their tag. Backgrounds alternate with position parity.
         */
        protected View docView(int position, View view, ViewGroup parent){
            final stock_t.Data z = doc.rows.get(position);
            final Row row;

            if( view == null ) {
                view = inflater.inflate(R.layout.term_stock_row, parent, false);
                row = new Row(context, view);
                view.setTag(row);
            }else{
                row = (Row)view.getTag();
            }

            // No drop control is shown for a seeded row already at 0 or below, since clearing it
            // would change nothing. The handler otherwise mirrors callback.remove.
            row.set( z,
                ( position % 2 != 0 ) ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even,
                ( !z.removable && z.stock.get() <= 0 ) ? 
                    null : 
                    ( new OnAtomicClickListener(){ public void onSafeClick(View v){ 
                        if( z.removable ){
                            if( doc.rows.remove(z) ){
                                z.suppress();
                                invalidate();
                            }
                        }else{
                            z.suppress();
                            invalidate();
                        }
                    }})
            );
            return view;
        }

        /**
         * Catalogue side: dataList comes from the base layout. The row is looked up by product id,
         * so a product without a row is drawn with a dash and no drop control.
         */
        public View prodView(int position, View view, ViewGroup parent){
            final Row row;
            if( view == null ) {
                view = inflater.inflate(R.layout.term_stock_row, parent, false);
                row = new Row(context, view);
                view.setTag(row);
            }else{
                row = (Row)view.getTag();
            }
            final products_t.Data p = dataList.get(position);
            final stock_t.Data z = doc.rows.find(p.prod_id);
            row.set( p, z,
                ( position % 2 != 0 ) ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even,
                ( z == null ||
                    ( !z.removable && z.stock.get() <= 0 )) ? 
                        null : 
                        ( new OnAtomicClickListener(){ public void onSafeClick(View v){
                            if( z.removable ){
                                if( doc.rows.remove(z) ){
                                    z.suppress();
                                    invalidate();
                                }
                            }else{
                                z.suppress();
                                invalidate();
                            }
                        }})
            );
            return view;
        }

        protected void docItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Opens the dialog on an existing row, so saving updates it rather than adding it.
            qtyDialog( (stock_t.Data)docItem(position), false, callback );
        }

        protected void prodItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Opens the dialog for a catalogue product; a row is created only if none exists.
            qtyDialog( dataList.get(position), callback );
        }

        /**
         * Long press on a row shows the product image and consumes the event.
         */
        protected boolean docItemLongClick(AdapterView<?> parent, View view, int position, long id){
            final products_t.Data p = ((stock_t.Data)docItem(position)).p;
            viewProductImage(p);
            return true;
        }

        /**
         * Products arriving through the base layout, such as a barcode match, open the same
         * quantity dialog.
         */
        protected void attachProduct(products_t.Data p) {
            qtyDialog( p, callback );
        }

        protected void viewProductImage(products_t.Data p){
            if( p != null && p.image != null ){
                term_stock.this.viewImage(p.image);
            }
        }

        /**
         * Recomputes each built KPI, then the Done state and the document list. Targets are fixed
         * after construction, so a built KPI always has a target above 0.
         */
        private void changeStatus(){
            for(int i = 0; i < KPI_COUNT; i++ ){
                final KpiParams kpi = kpis[i];
                if( kpi != null ){
                    final int actualCount = kpi.runnable.actualValue();
                    final int targetCount = kpi.runnable.targetValue();
                    // Example: actual 7 and target 20 give 35.0. The text keeps the fraction below
                    // 100 and shows the whole number from 100 up; 22 of 15 gives 146.
                    final double percent = (double)actualCount * 100.0 / (double)targetCount;
                    LabelTextView.set(kpi.percentageView, (percent < 100.0) ? Global.fmtPercentageL(percent) : Global.fmtPercentageL((int)percent));
                    LabelTextView.set(kpi.actualView, Global.fmtInteger(actualCount));
                    // The alert colour is used below 100 and the info colour from 100 up.
                    kpi.percentageView.setTextColor( colors[ (percent < 100.0) ? 1 : 0 ] );
                    // From API 24 the bar is set with animation.
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ){
                        kpi.pgbarView.setProgress((int)percent, true);
                    }else{
                        kpi.pgbarView.setProgress((int)percent);
                    }

                    // transitionCompleted records the drawable's state, so the transition runs
                    // only when the value crosses 100 in either direction.
                    if( percent < 100.0 ){
                        if( kpi.transitionCompleted ){
                            kpi.drawable.reverseTransition(250);
                        }
                        kpi.transitionCompleted = false;
                    }else{
                        if( !kpi.transitionCompleted ){
                            kpi.drawable.startTransition(250);
                        }
                        kpi.transitionCompleted = true;
                    }
                }
            }
            // Done is enabled only while at least one row holds a valid quantity.
            setDoneEnabled( doc.isValid() );
            refreshDocument();
        }

        /**
         * Reuses the product's row if there is one. Otherwise it creates a removable row that is
         * not yet in the list; newRow makes the dialog add it on save.
         */
        void qtyDialog(products_t.Data p, QtyDialog.Callback callback){
            if( p != null ){
                stock_t.Data z = doc.rows.find(p.prod_id);
                final boolean newRow;
                if( z == null ){
                    z = new stock_t.Data(p, true);
                    newRow = true;
                }else{
                    newRow = false;
                }
                qtyDialog(z, newRow, callback);
            }
        }

        /**
         * Opens the dialog for the given row; newRow decides whether saving calls add or
         * set/remove.
         */
        void qtyDialog(stock_t.Data z, boolean newRow, QtyDialog.Callback callback){
            final QtyDialog dialog = new QtyDialog(context, inflater, z, newRow, callback);
            dialog.show();
        }

        /**
         * Used after each edit: the catalogue rows are redrawn first, then the KPIs and document
         * list.
         */
        private void invalidate(){
            refreshProducts();
            changeStatus();
        }

        /**
         * Builds a warning line from signalFormat and the signal type's description.
         */
        private View signalView(simple_t.Data s){
            final View view = term_stock.this.inflateBaseView( R.layout.row_warning );
            LabelTextView.set(view, R.id.text, String.format( signalFormat, s.descr) );  
            return view;
        }

        /**
         * One warning per signal type, under code "1-sig" plus its id. A tap opens that type's
         * signals subfolder and removes the warning only if the redirect succeeded.
         */
        private void attachSignalView(final simple_t.Data s){
            final String code = "1-sig" + s.id;
            final View view = signalView(s);
            view.setOnClickListener(new OnAtomicClickListener() {
                public void onSafeClick(View v){
                    if( redirectTo( doc.vf.find(String.format("#vf_signals/%s", s.id)) ) ){
                        detachWarningView(code);
                    }
                }
            });
            attachWarningView(code, view);
        }
    }

    /**
     * Built on the loader side in execute(); the view and the close step read it. Validity depends
     * only on the rows.
     */
    private class Document extends DocumentData {
        final stock_t.List rows;
        final vf_products_t.List vf;
        final products_t.List products;
        final products_t.Index barcodesIndex;
		/**
		 * Maps an agreement cookie to the products sharing it. It is null when no product has a
		 * cookie, which KPI 2 checks.
		 */
		final HashMap<String, products_t.List> unionsIndex;
        final int currencyPrecision;

        Document(stock_t.List rows, vf_products_t.List vf, products_t.List products, int currencyPrecision){
            // The creation date and current location are captured when the Document is built, not
            // when it is closed.
            super(termParams(), new Date(), myLoc().get());
            this.rows = rows;
            this.vf = vf;
            this.products = products;
            // Barcode index over the whole catalogue, handed to the base layout.
            this.barcodesIndex = products_t.barcodesIndex(products);
            this.unionsIndex = unionsIndex(products);
            this.currencyPrecision = currencyPrecision;
        }

        /**
         * Adds the number of valid rows to the header packet.
         */
        @Override
        public PacketParams getParams(Date curDate, Location loc, long docId ) {
            final PacketParams params = super.getParams(curDate, loc, docId);
            params.put("rows", rows.rows() );
            return params;
        }

        /**
         * Emits only valid rows. row_no counts consecutively over the emitted rows, so rows
         * [valid, invalid, valid] get numbers 0 and 1.
         */
        @Override
        public ArrayList<PacketParams> getRows() {
            final ArrayList<PacketParams> list = super.getRows();
            final int n = rows.size();
            int rowsCount = 0;
            for( int i = 0; i < n; i++ ){
                final stock_t.Data z = rows.get(i);
                if( z != null && z.isValid() ){
                    final PacketParams p = new PacketParams();
                    p.put("row_no", rowsCount++ );
                    p.put("prod_id", z.p.prod_id, true);
                    p.put("qty", z.stock);
                    // scratch holds the seeded source date; it is null for any row the user has
                    // saved.
                    p.put("scratch", Global.fmtDate(z.scratch), false);
                    list.add( p );
                }
            }
            return list;
        }

        @Override
        public boolean isValid(){
            return rows.isValid();
        }

        /**
         * A document with no valid row is treated as empty.
         */
        @Override
        public boolean isEmpty(){
            return !this.isValid();
        }
		
		/**
		 * Groups products by a non-empty agreement cookie; products without Params, an agreement
		 * or a cookie are skipped. It returns null rather than an empty map.
		 */
		private HashMap<String, products_t.List> unionsIndex(products_t.List items){
            products_t.List list = null;
            HashMap<String, products_t.List> index = new HashMap<String, products_t.List>();
            products_t.Data p = null;
            Params prms = null;
            for( int i = 0, I = items.size(); i < I; i++ ){
                if( (p = items.get(i)) != null && (prms = (Params)p.params) != null
                    && prms.agreement3 != null && !Global.isEmptyString(prms.agreement3.cookie) 
                ){
                    if( (list = index.get(prms.agreement3.cookie)) == null ){
                        list = new products_t.List();
                        index.put(prms.agreement3.cookie, list);
                    }
                    list.add( p );
                }
            }
            return index.isEmpty() ? null : index;
        }
    };

    /**
     * Background loader for execute(). It holds the plugin weakly, so a plugin that has been
     * collected gets a null result and no afterExecute call.
     */
    private static class MainLoader extends DataLoader<Document> {
        private final WeakReference<term_stock> ref;

        private MainLoader(term_stock r){
            super(r.baseContext());
            this.ref = new WeakReference<term_stock>(r);
        }

        @Override protected Document doInBackground(){
            final term_stock r = ref.get();
            return ( r != null ) ? r.execute() : null;
        }

        @Override protected void onPostExecute(Document doc){
            final term_stock r = ref.get();
            if( r != null ) r.afterExecute(doc);
            super.onPostExecute(doc);
        }
    }

    /**
     * Agreement target for one product. A non-empty cookie joins it to a shared target group, and
     * an empty cookie marks it standalone.
     */
    private static class Agreement3 {
        final int stock;
        final String cookie;

        Agreement3(int stock, String cookie){
            this.stock = stock;
            this.cookie = cookie;
        }
    }

    /**
     * Quantity editor for one stock row. The text field, the minus and plus buttons and the
     * watcher keep `stock` in step. Save is enabled only when isValid() holds. The dialog also
     * shows barcodes, tags, signals, outlet stickers, recent sales, reclamations and the history
     * log. Button results go to Callback, which owns the row list.
     */
    private static class QtyDialog extends EmbeddedDialog
        implements DialogInterface.OnClickListener, 
                    DialogInterface.OnShowListener,
                    DialogInterface.OnDismissListener,
                    DialogInterface.OnCancelListener
    {
        /**
         * Decreases by one without going below 0. The text change then updates stock through the
         * watcher.
         */
        private final View.OnClickListener decreaseListener = new View.OnClickListener(){
            public synchronized void onClick(View v){
                updateEditText( stockView, (stock > 1) ? stock-1 : 0 );
            }
        };
        /**
         * Increases by one only while below the largest value the field length allows.
         */
        private final View.OnClickListener increaseListener = new View.OnClickListener(){
            public synchronized void onClick(View v){
                if( stock < (stockMaxValue) ){
                    updateEditText( stockView, stock+1 );
                }
            }
        };


        private final View baseView; 
        private final View containerView;
        private final TextView positionView;
        private final TextView barcodeView;
        private final ImageView imageView;
        private final EditText stockView;
        private final View decreaseView;
        private final View increaseView;
        private final int barcodeWidth, barcodeHeight;
        private final View agreement3View;
        private final LayoutInflater inflater;
        private final stock_t.Data data;

        private final boolean newRow;
        private final Callback cb;
        
        private final String dateFormat;
        private final String pcsFormat;
        private final String dash;

        /**
         * Value being edited, reset by the text watcher on each change; 0 stands for an empty
         * field.
         */
        private int stock;
        /**
         * Largest value the field length allows, e.g. 9999 for a length of 4.
         */
        private final int stockMaxValue;

        QtyDialog(Context con, LayoutInflater inflater, stock_t.Data data, boolean newRow, Callback cb){
            super(con, "stockQtyDialog");
            final Params prms = (Params)data.p.params;
            final View baseView = inflater.inflate(R.layout.term_stock_qty, null);
            final View containerView = baseView.findViewById(R.id.barcodeContainer);
            final TextView positionView = (TextView)baseView.findViewById(R.id.position);
            final TextView barcodeView = (TextView)baseView.findViewById(R.id.barcodeValue);
            final ImageView imageView = (ImageView)baseView.findViewById(R.id.barcodeImage);
            final EditText stockView = (EditText)baseView.findViewById(R.id.stock);
            final View decreaseView = baseView.findViewById(R.id.decreaseValue); 
            final View increaseView = baseView.findViewById(R.id.increaseValue); 
            final int barcodeWidth = (int)con.getResources().getDimension(R.dimen.barcodeImageWidth);
            final int barcodeHeight = (int)con.getResources().getDimension(R.dimen.barcodeImageHeight);
            final View agreement3View = baseView.findViewById(R.id.agreement3);

            this.inflater = inflater;
            this.data = data;
            this.newRow = newRow;
            this.cb = cb;
            this.dateFormat = con.getString(R.string.locale__date_ll);
            this.pcsFormat = con.getString(R.string.pcs);
            this.dash = con.getString(R.string.dash);

            // Starts from the row's current quantity, so isValid() depends only on scratch until
            // the user changes it.
            this.stock = data.stock.get();
            this.stockMaxValue = maxValue( con.getResources().getInteger(R.integer.stockMaxLength) );

            final String descr = data.p.descr;

            LabelTextView.set(baseView, R.id.descr, descr);
            LabelTextView.set(baseView, R.id.code, data.p.code);
            LabelTextView.set(baseView, R.id.categ, simple_t.descr(data.p.categ), true);
            LabelTextView.set(baseView, R.id.PLU, data.p.PLU, true, true);
            LabelTextView.set(baseView, R.id.extraInfo, data.p.extraInfo(), true, true);
            LabelTextView.set(baseView, R.id.target,
                ( prms == null || prms.agreement3 == null ) ? 
                    null : 
                    String.format(pcsFormat, Global.fmtInteger(prms.agreement3.stock)),
                true, true);
            // The standalone-agreement hint shows only when an agreement exists with an empty
            // cookie; shared targets hide it.
            Visibility.set(agreement3View,
                ( prms == null || prms.agreement3 == null || !Global.isEmptyString(prms.agreement3.cookie) ) ? 
                    View.GONE : 
                    View.VISIBLE);

            // A zero quantity is shown as an empty field rather than "0".
            stockView.setText(this.stock > 0 ? Global.fmtInteger(this.stock) : null);
            stockView.setOnEditorActionListener(new TextView.OnEditorActionListener(){
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
                    // The keyboard Done action saves only when Save would be enabled; otherwise
                    // the event is not consumed.
                    if( actionId == EditorInfo.IME_ACTION_DONE && isValid() ){
                        touchButton(DialogInterface.BUTTON_POSITIVE);
                        return true;
                    }else{
                        return false;
                    }
                }
            });
            stockView.addTextChangedListener(new Watcher.TW(){
                protected void onRefresh(String value){
                    stock = Global.strtoi(value);
                    updateButtonStatus();
                }
            });
            EditCleanupListener.set(stockView);

            // Sets the initial button states; updateButtonStatus() refreshes them after each
            // change.
            enableButton(decreaseView, decreaseListener, this.stock > 0);
            enableButton(increaseView, increaseListener, this.stock < stockMaxValue);

            // Shows the first barcode. With several barcodes, each tap moves to the next and
            // wraps: with 3, a tap at index 2 goes back to 0 and shows "1 / 3".
            if( !uids_t.isEmpty(data.p.barcodes) ){
                final AtomicInteger position = new AtomicInteger(0); 
                final Object[] barcodesList = data.p.barcodes.toArray();
                imageView.setImageBitmap( barcodeBitmap(barcodesList[position.get()].toString(), barcodeWidth, barcodeHeight) );
                barcodeView.setText( barcodesList[position.get()].toString() );
                if( barcodesList.length > 1 ){
                    positionView.setText( String.format("%d / %d", position.get()+1, barcodesList.length) );
                    containerView.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View v){
                            int value = position.incrementAndGet();
                            if( value >= barcodesList.length ){
                                value = 0;
                                position.set(value);
                            }
                            positionView.setText( String.format("%d / %d", value+1, barcodesList.length) );
                            imageView.setImageBitmap( barcodeBitmap(barcodesList[value].toString(), barcodeWidth, barcodeHeight) );
                            barcodeView.setText( barcodesList[value].toString() );
                        }
                    });
                }else{
                    Visibility.set(positionView, View.GONE);
                }
            }else{
                Visibility.set(containerView, View.GONE);
            }
            
            attachTags((ViewGroup)baseView.findViewById(R.id.tags), data.p, prms);
            attachSignals((LinearLayout)baseView.findViewById(R.id.signals), data.p);
            attachStickers((LinearLayout)baseView.findViewById(R.id.stickers), prms);
            attachSales((LinearLayout)baseView.findViewById(R.id.salesLayout));
            attachRe((LinearLayout)baseView.findViewById(R.id.reclamationsLayout));
            attachLogs((LinearLayout)baseView.findViewById(R.id.logsLayout));

            setTitle(R.string.stock_caption);
            setView(baseView);
            setNegativeButton(R.string.cancel, this);
            setPositiveButton(R.string.save, this);
            // Remove is offered only for an existing removable row; seeded and new rows do not get
            // it.
            if( !newRow && data.removable )
                setNeutralButton(R.string.remove, this);
            setOnShowListener(this);
            setOnDismissListener(this);
            setOnCancelListener(this);

            this.baseView = baseView;
            this.containerView = containerView;
            this.positionView = positionView;
            this.barcodeView = barcodeView;
            this.imageView = imageView;
            this.stockView = stockView;
            this.decreaseView = decreaseView;
            this.increaseView = increaseView;
            this.barcodeWidth = barcodeWidth;
            this.barcodeHeight = barcodeHeight;
            this.agreement3View = agreement3View;
        }

        /**
         * Save on a new row adds it. On an existing removable row a value of 0 removes it, and
         * every other value is stored with set. Remove only acts on an existing row. Every button
         * closes the dialog.
         */
        public void onClick(DialogInterface di, int which) {
            if( which == DialogInterface.BUTTON_POSITIVE && isValid() ){
                if( newRow ){
                    cb.add(data, stock);
                }else{
                    if( data.removable && stock == 0 ){
                        cb.remove(data);
                    }else{
                        cb.set(data, stock);
                    }
                }
            }else if( which == DialogInterface.BUTTON_NEUTRAL ){
                if( !newRow ) cb.remove(data);
            }
            di.dismiss();
        }

        public void onShow(DialogInterface di){
            // At show time stock still equals the row value, so Save starts enabled only for a
            // seeded row whose value has not been confirmed.
            updateButtonStatus( data.scratch != null );
            cb.showDialog(this);
        }

        /**
         * Dismiss and cancel both tell the host to detach this dialog.
         */
        public void onDismiss(DialogInterface di){
            cb.hideDialog(this);
        }

        public void onCancel(DialogInterface di){
            cb.hideDialog(this);
        }

        /**
         * Sales line from the _c fields, with the quantity formatted at its pack's precision and
         * followed by the pack description or a dash.
         */
        private View saleLine(sales_t.Data s, int precision){
            final View view = inflater.inflate(R.layout.term_order_sales, null);
            LabelTextView.set(view, R.id.date, String.format(dateFormat, s.date));
            LabelTextView.set(view, R.id.amount, Global.fmtDoubleL(s.amount_c, precision));
            LabelTextView.set(view, R.id.qty,
                String.format("%1$s %2$s", Global.fmtDoubleL(s.qty_c, packs_t.prec(s.pack_c)), packs_t.descr(s.pack_c, dash)));
            return view;
        }

        /**
         * Looks at the first three entries only and shows those with a positive _c quantity. The
         * section is hidden if none qualifies. Example: quantities [0,2,0,3] show only the second
         * entry.
         */
        private void attachSales(LinearLayout layout, sales_t.List items, int precision){
            final int n = ( items == null ) ? 0 : items.size();
            boolean flag = false;
            for( int i = 0; i < n && i < 3; i++ ){
                sales_t.Data s = items.get(i);
                if( s.qty_c > 0 ){
                    layout.addView(inflater.inflate(R.layout.delimiter1, layout, false));
                    layout.addView(saleLine(s, precision));
                    flag = true;
                }
            }
            layout.setVisibility( flag == false ? View.GONE : View.VISIBLE );
        }

        /**
         * Reads the sales from the product's Params and the precision from the host document; with
         * no Params the section is hidden.
         */
        private void attachSales(LinearLayout layout){
            final Params prms = (data.p.params == null) ? null : (Params)data.p.params;
            attachSales( layout, (prms == null) ? null : prms.sales, cb.currencyPrecision() );
        }

        /**
         * Same layout as saleLine, filled from the _r fields.
         */
        private View reLine(sales_t.Data s, int precision){
            final View view = inflater.inflate(R.layout.term_order_sales, null);
            LabelTextView.set(view, R.id.date, String.format(dateFormat, s.date));
            LabelTextView.set(view, R.id.amount, Global.fmtDoubleL(s.amount_r, precision));
            LabelTextView.set(view, R.id.qty,
                String.format("%1$s %2$s", Global.fmtDoubleL(s.qty_r, packs_t.prec(s.pack_r)), packs_t.descr(s.pack_r, dash)));
            return view;
        }

        /**
         * Like the sales section but filters on the _r quantity and fills the reclamations layout.
         */
        private void attachRe(LinearLayout layout, sales_t.List items, int precision){
            final int n = ( items == null ) ? 0 : items.size();
            boolean flag = false;
            for( int i = 0; i < n && i < 3; i++ ){
                sales_t.Data s = items.get(i);
                if( s.qty_r > 0 ){
                    layout.addView(inflater.inflate(R.layout.delimiter1, layout, false));
                    layout.addView(reLine(s, precision));
                    flag = true;
                }
            }
            layout.setVisibility( flag == false ? View.GONE : View.VISIBLE );
        }

        private void attachRe(LinearLayout layout){
            final Params prms = (data.p.params == null) ? null : (Params)data.p.params;
            attachRe( layout, (prms == null) ? null : prms.sales, cb.currencyPrecision() );
        }

        private View logLine(History h){
            final View view = inflater.inflate(R.layout.term_stock_log, null);
            LabelTextView.set(view, R.id.date, String.format(dateFormat, h.fix_date ));
            LabelTextView.set(view, R.id.stock, Global.fmtIntegerL(h.stock));
            return view;
        }

        /**
         * Shows up to three history entries without filtering, each with a divider before it, and
         * hides the section when the list is empty.
         */
        private void attachLogs(LinearLayout layout, ArrayList<History> items){
            final int n = ( items == null ) ? 0 : items.size();
            boolean flag = false;
            for( int i = 0; i < n && i < 3; i++ ){
                layout.addView(inflater.inflate(R.layout.delimiter1, null)); 
                layout.addView( logLine(items.get(i)) );
                flag = true;
            }
            layout.setVisibility( flag == false ? View.GONE : View.VISIBLE );
        }

        /**
         * Missing Params or an empty log hides the log section.
         */
        private void attachLogs(LinearLayout layout){
            final Params prms = (data.p.params == null) ? null : (Params)data.p.params;
            attachLogs( layout, (prms == null) ? null : prms.log );
        }

        private View stickerItem(String text1, String text2, String text3, ViewGroup parent){ 
            final View view = inflater.inflate(R.layout.sticker, parent, false);
            LabelTextView.set(view, R.id.text1, text1);
            LabelTextView.set(view, R.id.text2, text2);
            LabelTextView.set(view, R.id.extraInfo, text3, true);
            return view;
        }

        /**
         * Adds the outlet stock sticker and hides the layout when there is none; with null Params
         * the layout is left unchanged.
         */
        private void attachStickers(LinearLayout layout, Params prms){
            if( prms != null ){
                boolean flag = false;
                if( prms.outletStock != null ){
                    layout.addView(
                        stickerItem(
                            String.format(context.getString(R.string.as_of), prms.outletStock.date),
                            String.format(pcsFormat, prms.outletStock.qty), 
                            context.getString(R.string.sticker_stock2), 
                            layout));
                    flag = true;
                }
                if( flag == false ){
                    Visibility.set(layout, View.GONE);
                }
            }
        }

        /**
         * Adds the in/out tag for outlet stocks marked that way to the product's own tags. The tag
         * area is hidden when nothing was attached.
         */
        private void attachTags(ViewGroup layout, products_t.Data p, Params prms){
            final ArrayList<TagsBuilder.Tag> tags = new ArrayList<TagsBuilder.Tag>();
            if( prms != null && prms.outletStock != null ){
                if( prms.outletStock.inout ){
                    tags.add( new TagsBuilder.Tag(R.layout.tag_nil, context.getString(R.string.tag_inout)) );
                }
            }
            Visibility.set(layout, 
                (TagsBuilder.attachTo(context, layout, p, null, tags) == 0) ? 
                    View.GONE : 
                    View.VISIBLE);
        }

        private View attachSignal(signals_t.Data data, ViewGroup parent){
            final View view = inflater.inflate(R.layout.signal, parent, false);
            LabelTextView.set(view, R.id.text, simple_t.descr(data.type));
            LabelTextView.set(view, R.id.date, String.format(dateFormat, data.sig_date));
            return view;
        }

        /**
         * Lists the product's signals with a spacer between them, skipping null entries, and hides
         * the section if none remain.
         */
        private void attachSignals(LinearLayout layout, products_t.Data p){
            final int n = ( p.signals == null ) ? 0 : p.signals.size();
            int c = 0;
            for( int i = 0; i < n; i++ ){
                final signals_t.Data data = p.signals.get(i);
                if( data != null ){
                    if( c > 0 ) inflater.inflate(R.layout.space6, layout, true);
                    layout.addView( attachSignal(data, layout) );
                    c++;
                }
            }
            if( c == 0 ) Visibility.set(layout, View.GONE);
        }

        /**
         * Saving is allowed when the row has an unconfirmed seeded date, even if the value is
         * unchanged, or when the value differs from the row.
         */
        private boolean isValid(){
            return ( data.scratch != null ) || 
                ( stock != data.stock.get() );
        }

        /**
         * Sets the Save button and re-applies the minus and plus limits for the current value.
         */
        private void updateButtonStatus(boolean enabled){
            this.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
            enableButton(decreaseView, decreaseListener, stock > 0);
            enableButton(increaseView, increaseListener, stock < (stockMaxValue));
        }

        private void updateButtonStatus(){
            this.updateButtonStatus( isValid() );
        }

        /**
         * Only 13- or 8-character values are encoded, as EAN-13 or EAN-8. Any other length, or an
         * encoding error, returns a transparent bitmap of the requested size.
         */
        private static Bitmap barcodeBitmap(String value, int width, int height) {
            final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final MultiFormatWriter writer = new MultiFormatWriter();
            final int len = (value == null ) ? 0 : value.length();
            if( len == 13 || len == 8 ){
                try {
                    final BitMatrix bm = writer.encode(value, (len == 13) ? BarcodeFormat.EAN_13 : BarcodeFormat.EAN_8, width, height);
                    for (int i = 0; i < width; i++) {
                        for (int j = 0; j < height; j++) {
                            // Copies the matrix pixel by pixel, set bits in black and the rest
                            // transparent.
                            bitmap.setPixel(i, j, bm.get(i, j) ? Color.BLACK : Color.TRANSPARENT );
                        }
                    }
                }catch( WriterException | IllegalArgumentException we ){
                    we.printStackTrace();
                }
            }
            return bitmap;
        }

        /**
         * Writes 0 as an empty field and moves the cursor to the end of the new text.
         */
        private static void updateEditText( EditText obj, int value ){
            final String valueS = (value > 0) ? Global.fmtInteger( value ) : null;
            obj.setText( valueS );
            obj.setSelection( (valueS == null) ? 0 : valueS.length() );
        }

        /**
         * A disabled button also loses its listener, so clicks do nothing.
         */
        private static void enableButton( View obj, View.OnClickListener listener, boolean enabled ){
            obj.setOnClickListener( enabled ? listener : null );
            obj.setEnabled( enabled );
        }

        /**
         * Returns 10 to the power len, minus one: len 0 gives 0 and len 3 gives 999.
         */
        private static int maxValue( int len ){
            int v = 1;
            for( int i = 0; i < len; i++ ){
                v *= 10;
            }
            return v - 1;
        }
        
        
        /**
         * Implemented by DocumentView.callback; the dialog never touches the row list directly.
         */
        interface Callback {
            void set(stock_t.Data z, int stock_h);
            void add(stock_t.Data z, int stock_h);
            void remove(stock_t.Data z);
            int currencyPrecision();
            void showDialog(EmbeddedDialog dialog);
            void hideDialog(EmbeddedDialog dialog);
        }
    }

    /**
     * View holder kept as the row view's tag; colours and strings are read once per inflated view.
     */
    private static class Row {
        private final Context context;
        private final View baseView;
        private final int defcolor;
        private final int disabledcolor;
        private final int alertcolor;
        private final String dash;
        private final String delim;
        private final String pcsFormat;
        private final String asofFormat;
        private final String hintMessage;
        private final String inout;
        private final TextView descrView;
        private final TextView stockView;
        private final ViewGroup tagsView;
        private final TextView infoView;
        private final View dropView;

        Row(Context context, View baseView){
            this.context = context;
            this.baseView = baseView;
            this.defcolor = context.getResources().getColor(R.color.defcolor);
            this.disabledcolor = context.getResources().getColor(R.color.disabledcolor);
            this.alertcolor = context.getResources().getColor(R.color.alertcolor);
            this.dash = context.getString(R.string.dash);
            this.delim = context.getString(R.string.tag_delim);
            this.pcsFormat = context.getString(R.string.pcs);
            this.asofFormat = context.getString(R.string.as_of);
            this.hintMessage = context.getString(R.string.sticker_stock2);
            this.inout = context.getString(R.string.tag_inout);
            this.descrView = (TextView)baseView.findViewById(R.id.descr);
            this.stockView = (TextView)baseView.findViewById(R.id.stock);
            this.tagsView = (ViewGroup)baseView.findViewById(R.id.tags);
            this.infoView = (TextView)baseView.findViewById(R.id.extraInfo);
            this.dropView = (View)baseView.findViewById(R.id.dropData);
        }

        /**
         * Draws one catalogue or document line. z is null for a product without a row.
         */
        void set(products_t.Data p, stock_t.Data z, int bgResId, OnAtomicClickListener dropListener){
            final ArrayList<String> list = new ArrayList<String>(); 
            final ArrayList<TagsBuilder.Tag> tags2 = new ArrayList<TagsBuilder.Tag>();
            final Params prms = (Params)p.params;
            final String ei = p.extraInfo();
            // The target tag appears only for a positive agreement target. It counts as reached
            // when the row stock is at least the target, and " !" marks a standalone agreement.
            // Example: target 12, no cookie, stock 15 gives reached and "12 !".
            final TagsBuilder.TargetValue ta = ( prms == null || prms.agreement3 == null || prms.agreement3.stock <= 0 ) ? null :
                new TagsBuilder.TargetValue( 
                    ( z != null && z.stock.get() >= prms.agreement3.stock ),
                    String.format("%1$d%2$s", prms.agreement3.stock, (Global.isEmptyString(prms.agreement3.cookie) ? " !" : ""))
                );
            // The outlet stock note goes before the product's extra info in the info line.
            if( prms != null && prms.outletStock != null ){
                list.add(
                    String.format("%1$s <b>%2$s</b> (<i>%3$s</i>)", 
                        String.format(asofFormat, prms.outletStock.date), 
                        String.format(pcsFormat, prms.outletStock.qty), 
                        hintMessage
                    ));
            }
            if( prms != null && prms.outletStock != null ){
                if( prms.outletStock.inout ){
                    tags2.add( new TagsBuilder.Tag(R.layout.tag_nil, inout) );
                }
            }
            if( !Global.isEmptyString(ei) ) list.add(ei);
            descrView.setText( p.descr );
            descrView.setTextColor( p.color(defcolor) );
            // The quantity shows when it is above 0 or valid, otherwise a dash; valid quantities
            // are bold.
            stockView.setText( (z != null && (z.stock.get() > 0 || z.isValid())) 
                ? Global.fmtIntegerL(z.stock)
                : dash );
            stockView.setTypeface( null, (z != null && z.isValid()) ? Typeface.BOLD : Typeface.NORMAL );
            // Grey means no row or an invalid quantity, the alert colour means a seeded value not
            // yet confirmed, and the default colour means a confirmed value.
            stockView.setTextColor( ( z == null || !z.isValid()) ? 
                disabledcolor : 
                ( z.scratch != null ) ? alertcolor : defcolor 
            );
            TagsBuilder.attachTo(context, tagsView, p, ta, tags2);
            LabelTextView.set( infoView, TextUtils.join(delim, list), true);
            drawBackground( context, baseView, bgResId, p.bgcolor() );
            // INVISIBLE rather than GONE keeps the row layout aligned when there is no drop
            // control.
            dropView.setVisibility( (dropListener != null) ? View.VISIBLE : View.INVISIBLE );
            dropView.setOnClickListener(dropListener);
        }

        /**
         * Document-side form; the product is taken from the row.
         */
        void set(stock_t.Data z, int bgResId, OnAtomicClickListener onClickListener){
            set(z.p, z, bgResId, onClickListener);
        }
    }

    /**
     * One outlet stock line: its date, its quantity and whether it is marked in/out.
     */
    private static class StockHistory {
        final Date date;
        final int qty;
        final boolean inout;
        
        private StockHistory( Date date, int qty, boolean inout ){
            this.date = date;
            this.qty = qty;
            this.inout = inout;
        }
    }

    private static class sales_t {
        
        /**
         * One sales line: the _c and _r pairs of amount, quantity and pack. A pack stays null when
         * its quantity is not positive.
         */
        static class Data {
            Date date = null;
            double amount_c = 0;
            double amount_r = 0;
            double qty_c = 0;
            double qty_r = 0;
            packs_t.Data pack_c = null;
            packs_t.Data pack_r = null;
            Data(){}
        }

        static class List extends ArrayList<Data> {
        }

        /**
         * Per-product sales lists in file order; add creates the list on a product's first line.
         */
        static class Hash extends HashMap<String, List> {
            void add(String prod_id, Data data){
                if( containsKey(prod_id) ){
                    get(prod_id).add(data);
                }else{
                    List list = new List();
                    list.add(data);
                    put(prod_id, list);
                }
            }
        }
    }

    /**
     * One stock history line: its date, its stock and whether it is flagged as recent.
     */
    private static class History {
        final Date fix_date;
        final int stock;
        final boolean _isRecentData;

        private History( Date fix_date, int stock, boolean isRecentData ){
            this.fix_date = fix_date;
            this.stock = stock;
            this._isRecentData = isRecentData;
        }
    }

    /**
     * Per-product bundle created by cookie.cb.params and read back by casting p.params; any field
     * may be null.
     */
    private static class Params {
        final ArrayList<History> log;
        final sales_t.List sales;
        final Agreement3 agreement3;
        final StockHistory outletStock;

        private Params( ArrayList<History> log, sales_t.List sales, Agreement3 agreement3, StockHistory outletStock ){
            this.log = log;
            this.sales = sales;
            this.agreement3 = agreement3;
            this.outletStock = outletStock;
        }

        static Params createInstance(ArrayList<History> log, sales_t.List sales, Agreement3 agreement3, StockHistory outletStock){
            return new Params(log, sales, agreement3, outletStock);
        }
    }

    private static class stock_t {
        
        /**
         * One stock row. scratch holds the date of the seeded source value and is cleared by any
         * set(). removable is false for seeded rows and true for rows created in the dialog.
         */
        static class Data {
            Date scratch = null;
            final products_t.Data p;
            final qty_t stock;
            final boolean removable;

            Data( products_t.Data p, qty_t stock, boolean removable ){
                this.p = p;
                this.stock = stock;
                this.removable = removable;
            }

            Data( products_t.Data p, History h, boolean removable ){
                this.p = p;
                // Only a positive history stock is carried over; otherwise the row starts with an
                // empty quantity.
                this.stock = (h.stock > 0) ? qty_t.createInstance(h.stock, true) : qty_t.createInstance();
                this.scratch = h.fix_date;
                this.removable = removable;
            }

            Data( products_t.Data p, StockHistory outletStock, boolean removable ){
                this.p = p;
                // Only a positive outlet quantity is carried over; otherwise the row starts empty
                // but keeps the outlet date.
                this.stock = (outletStock.qty > 0) ? qty_t.createInstance(outletStock.qty, true) : qty_t.createInstance();
                this.scratch = outletStock.date;
                this.removable = removable;
            }

            /**
             * Empty row with no scratch date, used for products first opened in the dialog.
             */
            Data( products_t.Data p, boolean removable ){
                this.p = p;
                this.stock = qty_t.createInstance();
                this.removable = removable;
            }

            boolean isValid(){
                return stock.isValid();
            }

            /**
             * Both stores the value and confirms it, since clearing scratch changes the row's
             * colour and the dialog's Save rule.
             */
            void set(int stock){
                this.stock.set( stock );
                this.scratch = null;
            }

            /**
             * Zeroing also clears scratch, so a suppressed seeded row is shown as confirmed.
             */
            void suppress(){
                this.set(0);
            }
        }

        /**
         * Row list with a product-id index kept beside it; find() depends on add(), remove() and
         * clear() keeping the two in step.
         */
        static class List extends ArrayList<Data> {
            private final HashMap<String, Data> index = new HashMap<String, Data>();

            /**
             * True as soon as any row holds a valid quantity.
             */
            boolean isValid(){
                int n = size();
                for( int i = 0; i < n; i++ ){
                    final Data z = get(i);
                    if( z.isValid() ){
                        return true;
                    }
                }
                return false;
            }

            Data find(String id){
                return index.get(id);
            }

            /**
             * Number of valid rows; used for the totals text and the header packet.
             */
            int rows(){
                int rowsCount = 0;
                int n = size();
                for( int i = 0; i < n; i++ ){
                    rowsCount += (get(i).isValid() ? 1 : 0);
                }
                return rowsCount;
            }

            @Override
            public synchronized boolean add(Data object) {
                boolean res = false;
                if( !index.containsKey(object.p.prod_id) ){
                    index.put(object.p.prod_id, object);
                    res = super.add(object);
                }
                return res;
            }

            @Override
            public void clear(){
                index.clear();
                super.clear();
            }

            @Override
            public boolean remove(Object item){
                Data data = (Data)item;
                return (data != null) 
                    && data.removable
                    && index.containsKey(data.p.prod_id) 
                    && index.remove(data.p.prod_id) != null
                    && super.remove(item);
            }
        }
    }

    /**
     * A KPI source: a fixed target, a current value recomputed on each change, and the folder a
     * tap opens.
     */
    private static abstract class CalculationInterface {
        abstract int targetValue();
        abstract int actualValue();
        abstract String redirectFolder();
    }

    /**
     * Views and state of one KPI bar. transitionCompleted is true while the background shows the
     * reached state.
     */
    private static class KpiParams {
        TransitionDrawable drawable;
        View baseView;
        TextView percentageView;
        TextView actualView;
        ProgressBar pgbarView;
        boolean transitionCompleted;
        CalculationInterface runnable;

        KpiParams(){
            this.drawable = null;
            this.baseView = null;
            this.percentageView = null;
            this.actualView = null;
            this.pgbarView = null;
            this.transitionCompleted = false;
            this.runnable = null;
        }
    }
}
