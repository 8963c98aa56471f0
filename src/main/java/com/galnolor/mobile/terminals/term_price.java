/*
 * Lets the current account record a price, promo price, discount flag, note and optional photo for
 * each product, and writes the result as a document and a journal entry. onCreate reads the
 * account, retail chain and competitor-mode settings into fields and returns a small entry view. A
 * click on that view starts MainLoader, which calls execute on a background thread. execute fills
 * lookup maps from several plain-text sources and builds a Document of pre-filled rows plus
 * product filter lists. afterExecute then shows a DocumentView, whose PriceDialog edits rows
 * through a Callback. Closing the document compiles the valid rows and writes them to the journal.
 */
package com.galnolor.mobile.terminals;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.text.Editable;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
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
import com.galnolor.mobile.TermHostCallback;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.Thumbnails;
import com.galnolor.mobile.Visibility;
import com.galnolor.mobile.Watcher;
import com.galnolor.mobile.datatypes.available_products_t;
import com.galnolor.mobile.datatypes.blob_t;
import com.galnolor.mobile.datatypes.bool_t;
import com.galnolor.mobile.datatypes.brands_t;
import com.galnolor.mobile.datatypes.currency_t;
import com.galnolor.mobile.datatypes.document_t;
import com.galnolor.mobile.datatypes.highlights_t;
import com.galnolor.mobile.datatypes.manufacturers_t;
import com.galnolor.mobile.datatypes.note_t;
import com.galnolor.mobile.datatypes.plu_codes_t;
import com.galnolor.mobile.datatypes.products_t;
import com.galnolor.mobile.datatypes.retail_chains_t;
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
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * DOCTYPE is the single key shared by the journal name, the route job registration and the
 * compiled documents, so every reader and writer of this plugin's journal goes through it.
 */
public class term_price extends TermPlugin {
    public static final String DOCTYPE = "price";
    /**
     * These three fields are set in onCreate and read later by execute on the loader thread and by
     * the views, so onCreate must run before any document is loaded.
     */
    private String account_id = null;
    private String rc_id = null;
    private boolean enableCompetitorMode = false;

    @Override
    protected View onCreate() {
        final SharedPreferences share = termParams();
        final Properties params = globalParams();

        account_id = Props.get(share, "account.id", null);
        rc_id = Props.get(share, "account.retail_chain.id", null);
        // Competitor mode changes the title, skips PLU codes, agreements and recommended retail
        // prices, and narrows the product list to journaled items and competitor manufacturers.
        enableCompetitorMode = Props.get(params, "presence->prices", false);
        final int titleId = enableCompetitorMode ? R.string.price_title1 : R.string.price_title0;

        // The entry view shows a plus sign in text2 when the journal already holds at least one
        // row for this account.
        final boolean dataFixed = isDataFixed();
        final View cookie = inflateBaseView(R.layout.plugin_text1_cookie);

        LabelTextView.set(cookie, R.id.text1, titleId);
        LabelTextView.set(cookie, R.id.text2, dataFixed ? getString(R.string.plus) : null, true);

        // Each click builds a new MainLoader, so the whole data set is read from disk again every
        // time the document is opened.
        cookie.setOnClickListener(new OnAtomicClickListener(){
            @Override
            public void onSafeClick(View v) {
                new MainLoader(term_price.this).execute();
            }
        });

        // The route job is registered, with an attention marker, only while nothing is recorded
        // yet and the route asks for this document type. Otherwise it is unregistered, so the job
        // clears once a price has been saved.
        if( !dataFixed && term_route.neededJob(share, DOCTYPE) ){
            Visibility.set(cookie, R.id.attention, View.VISIBLE);
            term_route.registerJob(DOCTYPE, getString(titleId));
        }else{
            term_route.unregisterJob(DOCTYPE);
        }

        return cookie;
    }

    /**
     * Runs on the loader's completion. A null document, which execute returns when no usable
     * products load, or an empty filter list shows the price_locked toast instead of opening the
     * editor.
     */
    private void afterExecute(Document document){
        if( document != null && !document.vf.isEmpty() ){
            switchToMainLayout(new DocumentView(document));
        }else{
            Toast.makeText(baseContext(), R.string.price_locked, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Holds the plugin only through a WeakReference, so a pending load does not keep it alive. If
     * it has been collected, doInBackground returns null and onPostExecute skips afterExecute.
     */
    private static class MainLoader extends DataLoader<Document>{
        private final WeakReference<term_price> ref;

        private MainLoader(term_price task){
            super(task.baseContext());
            this.ref = new WeakReference<term_price>(task);
        }

        @Override
        protected Document doInBackground(){
            final term_price task = ref.get();
            return task != null ? task.execute() : null;
        }

        @Override
        protected void onPostExecute(Document p){
            final term_price task = ref.get();
            if( task != null ) task.afterExecute(p);
            super.onPostExecute(p);
        }
    }

    /**
     * Collects the journal values for one product id. parseJournalData creates or updates one
     * instance per product, and the first price_t.Data constructor reads it field by field.
     */
    private static class Container{
        currency_t price = null;
        currency_t promo = null;
        bool_t discount = null;
        note_t note = null;
        blob_t photo = null;
    }

    /**
     * Journal fields used here: [3] product id, [4] price, [5] promo, [6] discount, [7] note, [8]
     * local blob file name. A second call for the same id passes the new values to def on the
     * existing holders rather than replacing them, with recentData forwarded each time.
     */
    private static void parseJournalData(Context context, HashMap<String, Container> containers, String[] fields, boolean recentData){
        Container container = containers.get(fields[3]);
        if( container == null ){
            container = new Container();
            containers.put(fields[3], container);
        }

        if( container.price != null ){
            container.price.def(Global.strtof(fields[4]), recentData);
        }else{
            container.price = currency_t.createInstance(Global.strtof(fields[4]), recentData);
        }

        if( container.promo != null ){
            container.promo.def(Global.strtof(fields[5]), recentData);
        }else{
            container.promo = currency_t.createInstance(Global.strtof(fields[5]), recentData);
        }

        if( container.discount != null ){
            container.discount.def(Global.strtob(fields[6]), recentData);
        }else{
            container.discount = bool_t.createInstance(Global.strtob(fields[6]), recentData);
        }

        if( container.note != null ){
            container.note.def(fields[7], recentData);
        }else{
            container.note = note_t.createInstance(fields[7], recentData);
        }

        // The photo holder is always created, even for chain-level rows, so price_t.Data never
        // receives a null photo from a container.
        if( container.photo == null ){
            container.photo = blob_t.createInstance();
        }

        // Only the account's own journal rows (recentData false) restore a stored photo file. Rows
        // taken from other accounts in the same chain carry values but no picture.
        if( !recentData ) container.photo.restore(Global.getLocalBlobFile(context, fields[8]));
    }

    /**
     * Runs on the loader thread. It fills five maps keyed by product id, loads products with a
     * cookie whose callbacks read those maps, then builds pre-filled rows and the filter lists. It
     * returns null when the product list is null, empty or has no entry outside folders.
     */
    private Document execute(){
        final Context context = baseContext();

        long start = System.currentTimeMillis();
        // Decimal places for formatting and serializing amounts; defaults to 2 when the global
        // setting is absent.
        final int precision = Props.get(globalParams(), "currency_precision", 2);
        final retail_chains_t.Data chain = retail_chains_t.find(retail_chains_t.Load(context), rc_id);
        Document document = null;

        // All five maps are filled before products_t.Load is handed the cookie whose callbacks
        // consult them, which is why the file reads come first.
        final HashMap<String, Rule> pmlist = new HashMap<String, Rule>();
        final HashMap<String, Container> containers = new HashMap<String, Container>();
        final HashMap<String, ArrayList<History>> logs = new HashMap<String, ArrayList<History>>();
        final HashMap<String, Agreement4> agreements4 = new HashMap<String, Agreement4>();
        final HashMap<String, Double> rrps = new HashMap<String, Double>();

        products_t.Cookie cookie = new products_t.Cookie();
        cookie.highlights = highlights_t.Load(context, account_id);
        cookie.signals = signals_t.Load(context, account_id);
        // PLU codes are per retail chain and are left null in competitor mode.
        cookie.plu_codes = enableCompetitorMode ? null : plu_codes_t.Load(context, rc_id);
        cookie.brands = brands_t.Load(context, manufacturers_t.Load(context));
        cookie.categories = simple_t.Load(context, "categories");
        cookie.cb = new products_t.Callback(){
            @Override
            public boolean is(String prod_id, short ftype){
                // Entries with a non-zero ftype always pass. Ordinary products pass when pmlist is
                // empty, or when they are listed in pmlist or have journal data. Example: pmlist
                // {A} and containers {B} accept A and B but reject C, while an empty pmlist
                // accepts every product.
                return ftype != 0 || (pmlist.isEmpty() || pmlist.containsKey(prod_id) || containers.containsKey(prod_id));
            }
            public boolean is(products_t.Data p){
                // Outside competitor mode every product passes. In competitor mode only non-zero
                // ftype entries, products with journal data, or products whose manufacturer is
                // flagged competitor remain.
                return !enableCompetitorMode || p.ftype != 0 || containers.containsKey(p.prod_id) || (p.manuf != null && p.manuf.competitor);
            }
            public Object params(products_t.Data p){
                // Attaches a Params bundle per product, or null when none of the four maps has an
                // entry for it.
                return Params.createInstance(pmlist.get(p.prod_id), rrps.get(p.prod_id), agreements4.get(p.prod_id), logs.get(p.prod_id));
            }
        };
        
        final price_t.List rows = new price_t.List();
        final vf_products_t.List vf = new vf_products_t.List();

        // pmlist lines after the header: [0] account (empty means every account), [1] product id,
        // [2] strict flag. A later line for the same product replaces the earlier rule.
        new PlainText(context, "pmlist"){
            @Override
            protected boolean onParseLine(int rows, String[] fields, int length){
                if( rows > 0 && length >= 3 && ( Global.isEmptyString(fields[0]) || Global.compareID(account_id, fields[0]) ) )
                    pmlist.put(fields[1], new Rule(Global.strtob(fields[2])));
                return true;
            }
        }.load();

        // With uniform pricing, journal rows from any account whose field 9 matches this retail
        // chain are loaded first as recent data. The account's own rows follow and update the same
        // containers.
        if( chain != null && chain.uniform_pricing ){
            new PlainText(context, JournalManager.journalName(DOCTYPE), "/profile/logs"){
                @Override
                protected boolean onParseLine(int rows, String[] fields, int length){
                    if( rows > 0 && length >= 10 && Global.compareID(rc_id, fields[9]) )
                        parseJournalData(context, containers, fields, true);
                    return true;
                }
            }.load();
        }

        new PlainText(context, JournalManager.journalName(DOCTYPE), "/profile/logs"){
            @Override
            protected boolean onParseLine(int rows, String[] fields, int length){
                // The account's own rows need only 9 fields, because the retail chain column at
                // index 9 is not consulted here.
                if( rows > 0 && length >= 9 && Global.compareID(account_id, fields[1]) )
                    parseJournalData(context, containers, fields, false);
                return true;
            }
        }.load();

        // prices_history lines: [0] date, [1] account, [2] product id, [3] price, [4] promo, [5]
        // discount, [6] note, [7] recent flag. Entries are appended in file order, and the
        // row-building loop treats index 0 as the latest. The file order therefore decides which
        // entry pre-fills a row.
        new PlainText(context, "prices_history"){
            @Override
            protected boolean onParseLine(int rows, String[] fields, int length){
                if( rows > 0 && length >= 8 && Global.compareID(account_id, fields[1]) ){
                    ArrayList<History> log = logs.get(fields[2]);
                    if( log == null ){
                        log = new ArrayList<History>();
                        logs.put(fields[2], log);
                    }
                    log.add(new History(Global.strtodate(fields[0]), 
                        Global.strtof(fields[3]),
                        Global.strtof(fields[4]),
                        Global.strtob(fields[5]),
                        fields[6],
                        Global.strtob(fields[7])
                    ));

                }
                return true;
            }
        }.load();

        // Agreements and recommended retail prices are skipped in competitor mode, so Params then
        // carries only the rule and the history.
        if( !enableCompetitorMode ){
            new PlainText(context, "agreements4"){
                @Override
                protected boolean onParseLine(int rows, String[] fields, int length){
                    // agreements4 lines: [0] account, [1] product id, [2] name, [3] begin date,
                    // [4] end date, [5] extra info. A later line for the same product replaces the
                    // earlier one.
                    if( rows > 0 && length >= 6 && Global.compareID(account_id, fields[0]) )
                        agreements4.put(fields[1], new Agreement4(fields[2], Global.strtodate(fields[3]), Global.strtodate(fields[4]), fields[5]));
                    return true;
                }
            }.load();

            new PlainText(context, "recom_retail_prices"){
                @Override
                protected boolean onParseLine(int rows, String[] fields, int length){
                    // An empty account field makes the price apply to every account. A later line
                    // for the same product overwrites the earlier one, whether generic or
                    // account-specific.
                    if( rows > 0 && length >= 3 && (Global.isEmptyString(fields[0]) || Global.compareID(account_id, fields[0])) )
                        rrps.put(fields[1], Global.strtof(fields[2]));
                    return true;
                }
            }.load();
        }

        products_t.List products = products_t.Load(context, cookie);
        if( products != null && !products.isEmpty() && products.sizeWithoutFolders() > 0 ){
            // uniform prices and unpublished rows;
            for( products_t.Data row : products ){
                // Only ftype 0 entries become rows. Journal data wins over history. Both kinds of
                // row are created non-removable, so the user can clear their values but they stay
                // in the list.
                if( row.ftype == 0 ){
                    if( containers.containsKey(row.prod_id) ){
                        rows.add(new price_t.Data(row, containers.get(row.prod_id), false));
                    }else if( row.params != null ){
                        ArrayList<History> log = ((Params)row.params).log;
                        if( log != null && !log.isEmpty() ){ // last recent data;
                            // Example: log[0] with price 0, promo 12.5 and the recent flag set
                            // produces a row showing 12.5. Its fix date becomes scratch, so the
                            // row is drawn in the alert color. Entries with neither price nor
                            // promo positive are ignored.
                            History last = log.get(0);
                            if( last != null && last._isRecentData && (last.price > 0. || last.promo > 0.) ){
                                rows.add(new price_t.Data(row, last, false)); 
                            }
                        }
                    }
                }
            }

            // The nine filter views are added in this order, and vf_available first loads the
            // account's available-product list from disk.
            vf.add(vf_products_t.vf_all(context, products));
            vf.add(vf_products_t.vf_matrix(context, products, account_id));
            vf.add(vf_products_t.vf_sales(context, products, account_id));
            vf.add(vf_products_t.vf_novelties(context, products));
            vf.add(vf_products_t.vf_promo(context, products));
            vf.add(vf_products_t.vf_signals(context, products));
            vf.add(vf_products_t.vf_available(context, products, available_products_t.Load(context, account_id)));
            vf.add(vf_products_t.vf_other(context, products, account_id));
            vf.add(vf_products_t.hierarchy(products));

            // The barcode index lets the base layout resolve scanned codes to products for
            // attachProduct.
            document = new Document(rows, vf, products_t.barcodesIndex(products), precision);
        }

        Log.i("GALNOLOR", String.format("term_%1$s: L = %2$.2f secs", DOCTYPE, ((double)(System.currentTimeMillis()-start))/1000.d ));
        return document; 
    }

    /**
     * True as soon as any journal line after the header has this account in field 1. After that
     * match the callback returns false, whereas every other parser in this class always returns
     * true.
     */
    private boolean isDataFixed(){
        final AtomicBoolean fixed = new AtomicBoolean(false);
        new PlainText(baseContext(), JournalManager.journalName(DOCTYPE), "/profile/logs"){
            @Override
            protected boolean onParseLine(int rows, String[] fields, int length){
                if( rows > 0 && length >= 2 && Global.compareID(account_id, fields[1]) )
                    fixed.set(true);
                return !fixed.get();
            }
        }.load();
        return fixed.get();
    }

    @Override
    public int getSupportedScreens() {
        return MAIN_SCREEN_ACTIVITY;
    }

    /**
     * Extra per-product data hung on products_t.Data.params. createInstance returns null when all
     * four inputs are null, so every reader casts and then checks for null before use.
     */
    private static class Params{
        final Rule rule;
        final Double rrp;
        final Agreement4 agreement4;
        final ArrayList<History> log;

        private Params(Rule rule, Double rrp, Agreement4 agreement4, ArrayList<History> log){
            this.rule = rule;
            this.rrp = rrp;
            this.agreement4 = agreement4;
            this.log = log;
        }

        static Params createInstance(Rule rule, Double rrp, Agreement4 agreement4, ArrayList<History> log){
            return (rule == null && rrp == null && agreement4 == null && log == null) ? null : new Params(rule, rrp, agreement4, log);
        }
    }

    /**
     * A strict rule makes a photo mandatory for a row with a positive price or promo.
     * incompleteData reports its absence, and priceDialog opens the camera first.
     */
    private static class Rule{
        final boolean strict;

        Rule(boolean strict){
            this.strict = strict;
        }
    }

    /**
     * One agreements4 line. Its name and dates fill the price_agreement format in the row info and
     * in the dialog, and the dialog alone adds extraInfo.
     */
    private static class Agreement4{
        final String name;
        final Date begin;
        final Date end;
        final String extraInfo;

        Agreement4(String name, Date begin, Date end, String extraInfo){
            this.name = name;
            this.begin = begin;
            this.end = end;
            this.extraInfo = extraInfo;
        }
    }

    /**
     * One prices_history line. _isRecentData decides whether the entry may pre-fill a row in
     * execute.
     */
    private static class History{
        final Date fix_date;
        final double price;
        final double promo;
        final boolean discount;
        final String note;
        final boolean _isRecentData;

        History(Date fix_date, double price, double promo, boolean discount, String note, boolean _isRecentData){
            this.fix_date = fix_date;
            this.price = price;
            this.promo = promo;
            this.discount = discount;
            this.note = note;
            this._isRecentData = _isRecentData;
        }
    }

    private static class price_t{

        /**
         * Keeps a prod_id index in step with the list. add rejects a second row for the same
         * product, and remove only drops rows marked removable.
         */
        static class List extends ArrayList<Data>{
            private final HashMap<String, Data> index = new HashMap<String, Data>();

            /**
             * True when at least one row has a valid field; an empty list gives false.
             */
            boolean isValid(){
                int i=0, length = size();
                for(; i<length; i++) 
                    if( get(i).isValid() ) return true;
                return false;
            }

            boolean incompleteData(){
                int i=0, length = size();
                for(; i<length; i++) 
                    if( get(i).incompleteData() ) return true;
                return false;
            }

            Data find(String prod_id){
                return index.get(prod_id);
            }

            /**
             * Counts only rows with a valid field. size() also counts cleared rows, so the totals,
             * the rows packet value and the user document all use this count.
             */
            int rows(){
                int i=0, cnt=0, size = size();
                for(; i < size; i++)
                    cnt += get(i).isValid() ? 1 : 0;
                return cnt;
            }

            @Override
            public synchronized boolean add(Data row){
                if( !index.containsKey(row.p.prod_id) ){
                    index.put(row.p.prod_id, row);
                    return super.add(row);
                }
                return false;
            }

            @Override
            public void clear(){
                index.clear();
                super.clear();
            }

            @Override
            public boolean remove(Object o){
                Data row = (Data)o;
                // Short-circuits so that a non-removable or unindexed row is never touched. The
                // index entry is removed before the list entry, and an argument that is not a Data
                // throws ClassCastException at the cast.
                return row != null && row.removable && index.containsKey(row.p.prod_id) && index.remove(row.p.prod_id) != null && super.remove(o);
            }
        }

        /**
         * One editable price line. Pre-filled rows come from a Container or a History and are
         * never removable. Blank rows for newly picked products are created removable by
         * priceDialog.
         */
        static class Data {
            final products_t.Data p;
            final currency_t price;
            final currency_t promo;
            final bool_t discount;
            final note_t note;
            final blob_t photo;
            /**
             * Date of the history entry a row was pre-filled from. It colors the row as an alert,
             * lets the dialog save unchanged values, and is serialized. set clears it on the first
             * edit.
             */
            Date scratch = null;
            final boolean removable;

            Data(products_t.Data p, Container container, boolean removable) {
                this.p = p;
                this.price = container.price;
                this.promo = container.promo;
                // A container always has discount set by parseJournalData, but the fallback keeps
                // the field non-null for any other source.
                this.discount = container.discount != null ? container.discount : bool_t.createInstance();
                this.note = container.note;
                this.photo = container.photo;
                this.removable = removable;
            }

            /**
             * History values are wrapped as recent data, except the discount, which is created
             * with false. A blank note becomes an empty note instance rather than null.
             */
            Data(products_t.Data p, History hist, boolean removable) {
                this.p = p;
                this.price = currency_t.createInstance(hist.price, true);
                this.promo = currency_t.createInstance(hist.promo, true);
                this.discount = bool_t.createInstance(hist.discount, false);
                this.note = !Global.isEmptyString(hist.note) ? note_t.createInstance(hist.note, true) : note_t.createInstance();
                this.photo = blob_t.createInstance();
                this.scratch = hist.fix_date;
                this.removable = removable;
            }

            Data(products_t.Data p, boolean removable) {
                this.p = p;
                this.price = currency_t.createInstance();
                this.promo = currency_t.createInstance();
                this.discount = bool_t.createInstance();
                this.note = note_t.createInstance();
                this.photo = blob_t.createInstance();
                this.removable = removable;
            }

            /**
             * A row counts when any one of its four fields is valid, even if the price and promo
             * are zero.
             */
            boolean isValid(){
                return price.isValid() || promo.isValid() || discount.isValid() || note.isValid();
            }

            /**
             * Incomplete means a strict rule applies, no photo is attached and a positive price or
             * promo is present. Zero-value rows never block the document.
             */
            boolean incompleteData(){
                Params params = (Params)p.params;
                return params != null && params.rule != null && params.rule.strict && photo.isEmpty() && significantData();
            }

            boolean significantData(){
                return (price.get() > 0. || promo.get() > 0.);
            }

            /**
             * Normalizes the input. The discount is kept only with a positive promo, and the note
             * only when some price is positive. A photo is stored only with a price, is deleted
             * when both amounts are zero, and an existing photo is kept when a price comes without
             * new bytes. Example: set(0, 0, true, "x", bytes) gives discount false, note null and
             * deletes the photo.
             */
            void set(double price, double promo, boolean discount, String note, byte[] photo){
                this.scratch = null;
                this.price.set(price); // may be zero
                this.promo.set(promo); // may be zero
                this.discount.set(promo > 0. && discount); // may be false
                this.note.set(price > 0. || promo > 0. ? note : null); // may be null
                // сохраняем фотоснимок только если установлена цена.
                if( photo != null && ( price > 0. || promo > 0. ) ){
                    this.photo.set(photo);
                }else if( price == 0. && promo == 0. ){
                    this.photo.delete();
                }
            }

            /**
             * Clears a row in place. Callers also remove it from the list when it is removable.
             */
            void suppress(){
                set(0., 0., false, null, null);
            }

        }
    }

    /**
     * Editor screen over a Document. The base layout supplies the product list and filters, this
     * class renders document rows and product rows, and every edit goes through cb and then
     * invalidate.
     */
    private class DocumentView extends DocumentLayout_L_products {
        private final Document doc;
        private final View warningView;
        private final View cameraView;
        private final String fmtTotals;
        private final String fmtIncomplete;
        private final String tagDelim;

        DocumentView(Document doc) {
            super(baseContext(), layoutInflater(), 
                doc.vf,
                doc.barcodesIndex, 
                enableCompetitorMode ? R.string.price_title1 : R.string.price_title0
            );
            this.doc = doc;
            fmtTotals = getString(R.string.document_totals);
            fmtIncomplete = getString(R.string.price_incomplete);
            tagDelim = getString(R.string.tag_delim);
            // The warning and camera views are inflated once here, before postInit and
            // changeStatus, because changeStatus may attach warningView right away.
            warningView = inflateBaseView(R.layout.term_price_warning);
            cameraView = inflateBaseView(R.layout.term_price_camera);
            postInit();
            changeStatus();
        }

        @Override
        protected void back() {
            super.back();
            hideSoftKeyboard(baseView);
            switchToMainLayout();
        }

        @Override
        protected boolean isValidDocument() {
            return doc.isValid();
        }

        @Override
        protected boolean isEmptyDocument() {
            return doc.isEmpty();
        }

        /**
         * Builds the header params and rows once and feeds the same objects to both compilers and
         * the journal. rc_id is added only after the two compile calls, so only the journal write
         * receives it.
         */
        @Override
        protected void onCloseDocument() {
            Date now = new Date();
            long docId = getDocId();
            Location myLoc = myLoc().get();
            PacketParams _p = doc.getParams(now, myLoc, docId);
            ArrayList<PacketParams> _r = doc.getRows();

            document_t.getInstance(context, globalParams(), DOCTYPE).compile(now, _p, _r);
            user_document_t.getInstance(context, globalParams(), termParams(), doc.createdDate, DOCTYPE).compile(now, myLoc, docId, doc.rows.rows());
            _p.put("rc_id", rc_id, true);
            JournalManager.getInstance(context, DOCTYPE).write(_p, _r);

            incrementDocumentCounter();
        }

        /**
         * Shows the valid-row total and, when some rows lack a required photo, their count, joined
         * with the tag delimiter and parsed as HTML.
         */
        @Override
        protected Spanned extraInfo() {
            ArrayList<String> info = new ArrayList<String>();
            info.add(String.format(fmtTotals, doc.rows.rows()));

            int i=0, incomplete = 0, size = doc.rows.size();
            for(; i < size; i++)
                if( doc.rows.get(i).incompleteData() ) incomplete++;

            if( incomplete > 0 )
                info.add(String.format(fmtIncomplete, incomplete));

            return Html.fromHtml(TextUtils.join(tagDelim, info));
        }

        @Override
        protected int docRows() {
            // Guards against a null document so the list can report zero rows.
            return doc == null ? 0 : doc.rows.size();
        }

        @Override
        protected Object docItem(int position) {
            return doc.rows.get(position);
        }

        /**
         * Reuses the Row holder kept in the view's tag when the list recycles a view. Rows
         * alternate backgrounds by position parity.
         */
        @Override
        protected View docView(int position, View view, ViewGroup parent){
            final price_t.Data d = doc.rows.get(position);
            final Row row;

            if( view == null ){
                view = inflater.inflate(R.layout.term_price_row, parent, false);
                row = new Row(context, view, doc.currencyPrecision);
                view.setTag(row);
            }else{
                row = (Row)view.getTag();
            }

            // The drop button appears only for removable rows or rows with a positive amount.
            // Removable rows are taken out of the list and cleared, while others are cleared but
            // stay listed.
            row.set(d, 
                position%2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even, 
                d.removable || d.significantData() ? new OnAtomicClickListener(){
                    @Override
                    public void onSafeClick(View v){
                        if( d.removable ){
                            if( doc.rows.remove(d) ){
                                d.suppress();
                                invalidate();
                            }
                        }else{
                            d.suppress();
                            invalidate();
                        }
                    }
            } : null);
            return view;
        }

        /**
         * Same row layout for the product list. d is null when the product has no document row
         * yet, and then no drop button is offered.
         */
        @Override
        public View prodView(int position, View view, ViewGroup parent){
            final products_t.Data p = dataList.get(position);
            final price_t.Data d = doc.rows.find(p.prod_id);
            final Row row;

            if( view == null ){
                view = inflater.inflate(R.layout.term_price_row, parent, false);
                row = new Row(context, view, doc.currencyPrecision);
                view.setTag(row);
            }else{
                row = (Row)view.getTag();
            }

            row.set(p, d, 
                position%2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even,
                d != null && (d.removable || d.significantData()) ? new OnAtomicClickListener(){
                    @Override
                    public void onSafeClick(View v){
                        if( d.removable ){
                            if( doc.rows.remove(d) ){
                                d.suppress();
                                invalidate();
                            }
                        }else{
                            d.suppress();
                            invalidate();
                        }
                    }
            } : null );

            return view;
        }

        @Override
        protected void docItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Opens the dialog for a row already in the document, so saving calls set rather than
            // add.
            priceDialog((price_t.Data)docItem(position), false, cb);
        }

        @Override
        protected void prodItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Looks up an existing row for the product or builds a new one through the
            // two-argument priceDialog.
            priceDialog(dataList.get(position), cb);
        }

        @Override
        protected boolean docItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            viewProductImage(((price_t.Data)docItem(position)).p);
            return true;
        }

        @Override
        protected void attachProduct(products_t.Data product){
            priceDialog(product, cb);
        }

        @Override
        protected void viewProductImage(products_t.Data product){
            if( product != null && product.image != null ){
                viewImage(product.image);
            }else{
                Toast.makeText(context, R.string.product_unalailable, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Attaches the warning under the key incompleteData when any row lacks a required photo.
         * Done is enabled only when some row is valid and none is incomplete.
         */
        private void changeStatus() {
            if (doc.rows.incompleteData()) {
                attachWarningView("incompleteData", warningView);
            } else {
                detachWarningView("incompleteData");
            }
            setDoneEnabled(doc.isValid());
            refreshDocument();
        }

        /**
         * A product without a row gets a new removable row that is not yet in the list. It is
         * added only if the dialog is saved, through cb.add.
         */
        private void priceDialog(products_t.Data product, PriceDialog.Callback cb) {
            boolean createNewRow = false;
            price_t.Data data = doc.rows.find(product.prod_id);

            if (data == null) {
                data = new price_t.Data(product, true);
                createNewRow = true;
            }

            priceDialog(data, createNewRow, cb);
        }

        private void priceDialog(final price_t.Data d, final boolean newRow, final PriceDialog.Callback cb){
            // Under a strict rule with no stored photo, the camera opens first with a crop overlay
            // and the dialog follows with the captured bytes. Otherwise the dialog opens at once
            // with no new photo.
            if( d.photo.isEmpty() && d.p.params != null && ((Params)d.p.params).rule != null && ((Params)d.p.params).rule.strict ){
                LabelTextView.set(cameraView, R.id.descr, products_t.descr(d.p));
                takePicture(new View[]{new Crop(context), cameraView}, new TermHostCallback(){
                    @Override
                    public int[] onCropPicture(int w, int h){
                        int[] rect = new int[4];
                        // Returns a centered square as left, top, width and height. Example:
                        // w=1200 and h=1600 give crop_size 900 and rect {150, 350, 900, 900}.
                        int crop_size = (int)(Math.min(w, h) * CROP_SIZE);
                        rect[0] = (w-crop_size)/2;
                        rect[1] = (h-crop_size)/2;
                        rect[2] = crop_size;
                        rect[3] = crop_size;
                        return rect;
                    }

                    @Override
                    public void onPictureTaken(byte[] photo, int orientation, float[] rotationAngles){
                        dismissPictureTaken();
                        new PriceDialog(context, inflater, d, photo, newRow, doc.currencyPrecision, cb).show();
                    }

                });
            }else{
                new PriceDialog(context, inflater, d, null, newRow, doc.currencyPrecision, cb).show();
            }
        }

        /**
         * Redraws the product list, then recomputes the warning, Done state and document list.
         */
        private void invalidate() {
            refreshProducts();
            changeStatus();
        }

        private final PriceDialog.Callback cb = new PriceDialog.Callback(){
            @Override
            public void set(price_t.Data data, double price, double promo, boolean discount, String note, byte[] photo){
                data.set(price, promo, discount, note, photo);
                invalidate();
            }

            @Override
            public void add(price_t.Data data, double price, double promo, boolean discount, String note, byte[] photo){
                // When add returns false because the product already has a row, the values are
                // dropped and nothing is redrawn.
                if( doc.rows.add(data) ){
                    data.set(price, promo, discount, note, photo);
                    invalidate();
                }
            }

            @Override
            public void remove(price_t.Data data){
                // Uses the same rule as the drop button, so the dialog's Remove and the row's drop
                // act alike.
                if( data.removable ){
                    if( doc.rows.remove(data) ){
                        data.suppress();
                        invalidate();
                    }
                }else{
                    data.suppress();
                    invalidate();
                }
            }

            @Override
            public void showDialog(EmbeddedDialog dialog){
                attachEmbeddedDialog(dialog);
            }

            @Override
            public void hideDialog(EmbeddedDialog dialog){
                detachEmbeddedDialog(dialog);
            }
        };

    }

    /**
     * View holder for term_price_row. Colors and strings are read once per inflated view, and the
     * overloaded set methods fill it from a product, a row or both.
     */
    private static class Row {
        private final Context context;
        private final View baseView;
        private final int defcolor;
        private final int alertcolor;
        private final int disabledcolor;
        private final int currencyPrecision;
        private final String dash;
        private final String delim;
        private final String priceAgreement;
        private final TextView descrView;
        private final View attentionView;
        private final TextView price1View;
        private final TextView price2View;
        private final TextView discountView;
        private final View dropView;
        private final ViewGroup tagsView;
        private final TextView infoView;

        private Row(Context context, View baseView, int currencyPrecision) {
            this.context = context;
            this.baseView = baseView;
            this.currencyPrecision = currencyPrecision;
            this.defcolor = context.getResources().getColor(R.color.defcolor);
            this.alertcolor = context.getResources().getColor(R.color.alertcolor);
            this.disabledcolor = context.getResources().getColor(R.color.disabledcolor);
            dash = context.getString(R.string.dash);
            delim = context.getString(R.string.tag_delim);
            priceAgreement = context.getString(R.string.price_agreement);
            descrView = (TextView) baseView.findViewById(R.id.descr);
            attentionView = baseView.findViewById(R.id.attention);
            price1View = (TextView) baseView.findViewById(R.id.price1);
            price2View = (TextView) baseView.findViewById(R.id.price2);
            discountView = (TextView) baseView.findViewById(R.id.discount);
            dropView = (View) baseView.findViewById(R.id.dropData);
            tagsView = (ViewGroup) baseView.findViewById(R.id.tags);
            infoView = (TextView) baseView.findViewById(R.id.extraInfo);
        }

        /**
         * significantData here means any field is valid, which is wider than
         * price_t.Data.significantData, whose test is a positive amount. The text color is the
         * alert color for pre-filled rows, the default color for rows with data and the disabled
         * color otherwise.
         */
        void set(products_t.Data product, currency_t price, currency_t promo, bool_t discount, note_t note, boolean hasPhoto, boolean incompleteData, Date scratch, int bgResId, OnAtomicClickListener dropdata) {
            final ArrayList<String> info = new ArrayList<String>();

            final boolean significantData = (price != null && price.isValid()) || (promo != null && promo.isValid()) || (discount != null && discount.isValid()) || (note != null && note.isValid());
            final Params params = (Params) product.params;
            final String extraInfo = product.extraInfo();

            // The agreement line uses the price_agreement format with name, begin and end,
            // followed by the product's own extra info if present.
            if (params != null && params.agreement4 != null) {
                info.add(String.format(priceAgreement, params.agreement4.name, params.agreement4.begin, params.agreement4.end));
            }

            if (!Global.isEmptyString(extraInfo)) {
                info.add(extraInfo);
            }

            descrView.setText(product.descr);
            descrView.setTextColor(product.color(defcolor));

            // With a positive promo, price1 shows the promo and price2 shows the regular price
            // when that is positive too. Example: price 100 and promo 80 show 80 in bold with 100
            // beside it. Without a promo, price1 shows the price or a dash and price2 is hidden.
            if (promo != null && promo.get() > 0.d) {
                if (price != null && price.get() > 0.d) {
                    price2View.setVisibility(View.VISIBLE);
                    price2View.setText((price.get() > 0.d || significantData) ? Global.fmtDoubleL(price, currencyPrecision) : dash);
                } else {
                    price2View.setVisibility(View.GONE);
                }
                price1View.setText((promo.get() > 0.d || significantData) ? Global.fmtDoubleL(promo, currencyPrecision) : dash);
                price1View.setTypeface(null, significantData ? Typeface.BOLD : Typeface.NORMAL);
                price1View.setTextColor(significantData ? (scratch != null ? alertcolor : defcolor) : disabledcolor);
            } else {
                price1View.setText(price != null && (price.get() > 0.d || significantData) ? Global.fmtDoubleL(price, currencyPrecision) : dash);
                price1View.setTypeface(null, price != null && significantData ? Typeface.BOLD : Typeface.NORMAL);
                price1View.setTextColor(price != null && significantData ? (scratch != null ? alertcolor : defcolor) : disabledcolor);
                price2View.setVisibility(View.GONE);
            }

            // INVISIBLE rather than GONE keeps the column width stable across recycled rows.
            discountView.setVisibility(discount != null && discount.get() ? View.VISIBLE : View.INVISIBLE);
            discountView.setTextColor(discount != null && significantData ? (scratch != null ? alertcolor : defcolor) : disabledcolor);

            attentionView.setVisibility(incompleteData ? View.VISIBLE : View.GONE);

            // The drop button is likewise hidden as INVISIBLE. A null listener clears any listener
            // left from a recycled row.
            dropView.setVisibility(dropdata != null ? View.VISIBLE : View.INVISIBLE);
            dropView.setOnClickListener(dropdata);

            TagsBuilder.attachTo(context, tagsView, product);
            LabelTextView.set(infoView, TextUtils.join(delim, info), true);
            term_price.drawBackground(context, baseView, bgResId, product.bgcolor());
        }

        /**
         * A null row maps to null fields, no photo and not incomplete, which renders a dash in the
         * disabled color.
         */
        void set(products_t.Data product, price_t.Data price, int bgResId, OnAtomicClickListener dropdata) {
            set(product, price == null ? null : price.price, price == null ? null : price.promo, price == null ? null : price.discount, price == null ? null : price.note, price == null ? false : !price.photo.isEmpty(), price == null ? false : price.incompleteData(), price == null ? null : price.scratch, bgResId, dropdata);
        }

        void set(price_t.Data price, int bgResId, OnAtomicClickListener dropdata) {
            set(price.p, price, bgResId, dropdata);
        }
    }

    /**
     * Modal editor for one row. Save is enabled only while isValid holds, and every outcome goes
     * back through Callback, which also attaches and detaches the embedded dialog.
     */
    private static class PriceDialog extends EmbeddedDialog implements
            TextView.OnEditorActionListener, CompoundButton.OnCheckedChangeListener,
            DialogInterface.OnClickListener, DialogInterface.OnShowListener, DialogInterface.OnDismissListener,
            DialogInterface.OnCancelListener {
        private final View baseView;
        private final View containerView;
        private final View containerView2;
        private final TextView positionView;
        private final TextView barcodeView;
        private final ImageView imageView;
        private final TextView sizeView;
        private final ImageView photoView;
        private final EditText priceView;
        private final EditText promoView;
        private final Switch discountView;
        private final EditText noteView;

        private final LayoutInflater inflater;
        private final int barcodeWidth;
        private final int barcodeHeight;
        private final price_t.Data data;
        private final boolean newRow;
        private final Callback cb;
        private final byte[] photoBytes;
        private final String dash;
        private final String dateFormat;

        /**
         * photo carries bytes just captured by the camera and is null otherwise. An existing
         * stored photo is read from data.photo instead.
         */
        PriceDialog(Context context, LayoutInflater inflater, price_t.Data data, byte[] photo, boolean newRow, int currencyPrecision, Callback cb) {
            super(context, "priceValueDialog");
            final Params params = (Params) data.p.params;

            baseView = inflater.inflate(R.layout.term_price_qty, null);
            containerView = baseView.findViewById(R.id.barcodeContainer);
            containerView2 = baseView.findViewById(R.id.photoContainer);
            positionView = (TextView) baseView.findViewById(R.id.position);
            barcodeView = (TextView) baseView.findViewById(R.id.barcodeValue);
            imageView = (ImageView) baseView.findViewById(R.id.barcodeImage);
            sizeView = (TextView) baseView.findViewById(R.id.photoSize);
            photoView = (ImageView) baseView.findViewById(R.id.photoImage);
            priceView = (EditText) baseView.findViewById(R.id.price);
            promoView = (EditText) baseView.findViewById(R.id.promo);
            discountView = (Switch) baseView.findViewById(R.id.discount);
            noteView = (EditText) baseView.findViewById(R.id.note);

            this.inflater = inflater;
            this.barcodeWidth = (int) context.getResources().getDimension(R.dimen.barcodeImageWidth);
            this.barcodeHeight = (int) context.getResources().getDimension(R.dimen.barcodeImageHeight);
            this.data = data;
            this.newRow = newRow;
            this.cb = cb;
            this.photoBytes = photo;
            this.dash = context.getString(R.string.dash);
            this.dateFormat = context.getString(R.string.locale__date_ll);

            LabelTextView.set(baseView, R.id.descr, data.p.descr);
            LabelTextView.set(baseView, R.id.code, data.p.code);
            LabelTextView.set(baseView, R.id.categ, simple_t.descr(data.p.categ), true);
            LabelTextView.set(baseView, R.id.PLU, data.p.PLU, true, true);
            LabelTextView.set(baseView, R.id.extraInfo, data.p.extraInfo(), true, true);
            LabelTextView.set(baseView, R.id.rrp, params == null ? null : Global.fmtDoubleL(params.rrp, currencyPrecision), true, true);

            // Zero amounts are shown as empty fields, which extractDouble reads back as 0.
            priceView.setText((data.price.get() > 0.d) ? Global.fmtDouble(data.price, currencyPrecision) : null);
            priceView.setOnEditorActionListener(this);
            priceView.addTextChangedListener(textViewListener);

            promoView.setText((data.promo.get() > 0.d) ? Global.fmtDouble(data.promo, currencyPrecision) : null);
            promoView.setOnEditorActionListener(this);
            promoView.addTextChangedListener(textViewListener);

            discountView.setChecked(data.discount.get());
            discountView.setOnCheckedChangeListener(this);

            noteView.setText(data.note.get());
            noteView.setOnEditorActionListener(this);
            noteView.addTextChangedListener(textViewListener);

            EditCleanupListener.set(priceView);
            EditCleanupListener.set(promoView);
            EditCleanupListener.set(noteView);

            if (params != null && params.agreement4 != null) {
                final String delim = context.getString(R.string.tag_delim);
                final String priceAgreement = context.getString(R.string.price_agreement);
                final ArrayList<String> info = new ArrayList<String>();
                info.add(String.format(priceAgreement, params.agreement4.name, params.agreement4.begin, params.agreement4.end));
                if( !Global.isEmptyString(params.agreement4.extraInfo) ) info.add(params.agreement4.extraInfo);
                LabelTextView.set(baseView, R.id.agreement4Text, TextUtils.join(delim, info));
            } else {
                Visibility.set(baseView, R.id.agreement4, View.GONE);
            }

            // With several barcodes, tapping the container cycles through them and wraps to the
            // first. Example with three: 1 / 3, then 2 / 3, 3 / 3 and back to 1 / 3.
            if( !uids_t.isEmpty(data.p.barcodes) ){
                final AtomicInteger position = new AtomicInteger(0);
                final Object[] barcodeList = data.p.barcodes.toArray();
                imageView.setImageBitmap(barcodeBitmap(barcodeList[position.get()].toString(), barcodeWidth, barcodeHeight));
                barcodeView.setText(barcodeList[position.get()].toString());
                
                if( barcodeList.length > 1 ){
                    positionView.setText( String.format("%d / %d", position.get()+1, barcodeList.length) );
                    containerView.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            int index = position.incrementAndGet();
                            if( index >= barcodeList.length ){
                                position.set(0);
                                index = 0;
                            }
                            positionView.setText( String.format("%d / %d", index+1, barcodeList.length) );
                            imageView.setImageBitmap(barcodeBitmap(barcodeList[index].toString(), barcodeWidth, barcodeHeight));
                            barcodeView.setText(barcodeList[index].toString());
                        }
                    });
                }else{
                    Visibility.set(positionView, View.GONE);
                }
            }else{
                Visibility.set(containerView, View.GONE);
            }

            // A newly captured photo takes precedence over the stored one for the thumbnail and
            // the size label.
            if( photo != null || !data.photo.isEmpty() ) {
                final byte[] bytes = photo != null ? photo : data.photo.get();
                photoView.setImageBitmap(Thumbnails.get(bytes, photoView.getLayoutParams().width, 0));
                sizeView.setText(String.format(context.getString(R.string.attached_photo_size), Global.toMiB(bytes.length)));
            } else {
                Visibility.set(containerView2, View.GONE);
            }

            attachTags((ViewGroup) baseView.findViewById(R.id.tags), data.p);
            attachSignals((LinearLayout) baseView.findViewById(R.id.signals), data.p);
            attachLogs((LinearLayout) baseView.findViewById(R.id.logsLayout));

            setTitle(R.string.price_caption);
            setView(baseView);
            setNegativeButton(R.string.cancel, this);
            setPositiveButton(R.string.save, this);
            // Remove is offered only for rows already in the document that are removable or hold a
            // positive amount. A new row has nothing to remove.
            if( !newRow && (data.removable || data.significantData()) ) setNeutralButton(R.string.remove, this);
            setOnShowListener(this);
            setOnDismissListener(this);
            setOnCancelListener(this);
        }

        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // The keyboard Done action saves directly, but only when the inputs pass isValid.
            // Otherwise the event is left to the default handling.
            if ((actionId == EditorInfo.IME_ACTION_DONE) && isValid()) {
                onClick(this, DialogInterface.BUTTON_POSITIVE);
                return true;
            }
            return false;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Save calls add for a new row and set for an existing one. Remove applies only to
            // existing rows, and every button, including Cancel, dismisses the dialog.
            if (which == DialogInterface.BUTTON_POSITIVE && isValid()) {
                if (newRow) {
                    cb.add(
                        data, 
                        extractDouble(priceView.getEditableText()), 
                        extractDouble(promoView.getEditableText()), 
                        discountView.isChecked(),
                        noteView.getEditableText().toString(),
                        photoBytes 
                    );
                } else {
                    cb.set(
                        data, 
                        extractDouble(priceView.getEditableText()), 
                        extractDouble(promoView.getEditableText()), 
                        discountView.isChecked(),
                        noteView.getEditableText().toString(),
                        photoBytes
                    );
                }
            } else if (which == DialogInterface.BUTTON_NEUTRAL && !newRow) {
                cb.remove(data);
            }
            dialog.dismiss();
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateButtonStatus();
        }

        @Override
        public void onShow(DialogInterface dialog){
            // The Save state is first computed when the dialog is shown, and the text and switch
            // listeners keep it current afterward.
            updateButtonStatus();
            cb.showDialog(this);
        }

        @Override
        public void onDismiss(DialogInterface dialog){
            cb.hideDialog(this);
        }

        @Override
        public void onCancel(DialogInterface dialog){
            cb.hideDialog(this);
        }

        private View logLine(History data) {
            View view = inflater.inflate(R.layout.term_price_log, null);
            LabelTextView.set(view, R.id.date, String.format(dateFormat, data.fix_date));
            LabelTextView.set(view, R.id.price, data.price > 0. ? Global.fmtDoubleL(data.price, 2) : dash);
            LabelTextView.set(view, R.id.promo, data.promo > 0. ? Global.fmtDoubleL(data.promo, 2) : dash);
            Visibility.set(view, R.id.discount, data.discount ? View.VISIBLE : View.INVISIBLE);
            return view;
        }

        /**
         * Shows at most the first three history entries, each preceded by a delimiter view. The
         * section is hidden when there are none.
         */
        private void attachLogs(LinearLayout view, ArrayList<History> items) {
            final int size = items == null ? 0 : items.size();
            int count = 0;
            for(int i=0; i < size && i < 3; i++, count++) {
                view.addView(inflater.inflate(R.layout.delimiter1, null));
                view.addView(logLine(items.get(i)));
            }
            view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }

        private void attachLogs(LinearLayout view){
            attachLogs(view, data.p.params == null ? null : ((Params)data.p.params).log);
        }

        private void attachTags(ViewGroup tagsView, products_t.Data product){
            Visibility.set(tagsView, TagsBuilder.attachTo(context, tagsView, product) == 0 ? View.GONE : View.VISIBLE);
        }

        private View attachSignal(signals_t.Data data, ViewGroup view){
            View signalView = inflater.inflate(R.layout.signal, view, false);
            LabelTextView.set(signalView, R.id.text, simple_t.descr(data.type));
            LabelTextView.set(signalView, R.id.date, String.format(dateFormat, data.sig_date));
            return signalView;
        }

        /**
         * Null signal entries are skipped and a spacer goes between consecutive signals, so the
         * first one has none above it.
         */
        private void attachSignals(LinearLayout view, products_t.Data product){
            int count = 0;
            final int size = product.signals == null ? 0 : product.signals.size();
            for(int i=0; i < size; i++){
                signals_t.Data data = product.signals.get(i);
                if( data != null ){
                    if( count > 0 ) inflater.inflate(R.layout.space6, view, true);
                    view.addView(attachSignal(data, view));
                    count++;
                }
            }
            if( count == 0 ) Visibility.set(view, View.GONE);
        }

        private void updateButtonStatus(boolean availability) {
            getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(availability);
        }

        private void updateButtonStatus() {
            updateButtonStatus(isValid());
        }

        private boolean isValid() {
            return isValid(
                data, 
                extractDouble(priceView.getEditableText()), 
                extractDouble(promoView.getEditableText()), 
                discountView.isChecked(),
                noteView.getEditableText().toString(),
                photoBytes
            );
        }

        private final Watcher.TW textViewListener = new Watcher.TW(){
            @Override
            protected void onRefresh(String text){
                updateButtonStatus();
            }
        };

        /**
         * Requires a change, or a pre-filled row, or a new photo with an amount. The discount
         * needs a positive promo, a note needs some amount, and when both amounts are set the
         * promo must be lower. Example: price 100 with promo 120 is rejected, while price 0 with
         * promo 50 passes if changed.
         */
        private static boolean isValid(price_t.Data data, double price, double promo, boolean discount, String note, byte[] photo) {
            return (data.scratch != null || price != data.price.get() || promo != data.promo.get() || discount != data.discount.get() || 
                        !note.equals(data.note.get()) || (photo != null && (price > 0. || promo > 0.))) && (!discount || promo > 0.d) &&
                    (note.isEmpty() || price > 0. || promo > 0.d) && (promo == 0. || price == 0. || price > promo);
        }

        private static double extractDouble(Editable editable) {
            // An empty field reads as 0, which is also how a cleared amount is stored.
            return editable.length() == 0 ? 0. : Global.strtof(editable.toString());
        }

        /**
         * Only 13- and 8-character codes are drawn, as EAN-13 and EAN-8. Other lengths, and codes
         * the writer rejects, leave a fully transparent bitmap, because unset pixels are 0.
         */
        private static Bitmap barcodeBitmap(String barcode, int width, int height){
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            MultiFormatWriter writer = new MultiFormatWriter();
            final int len = barcode == null ? 0 : barcode.length();

            if( len == 13 || len == 8 ){
                try{
                    BitMatrix bitMatrix = writer.encode(barcode, len == 13 ? BarcodeFormat.EAN_13 : BarcodeFormat.EAN_8, width, height);
                    for (int x = 0; x < width; x++) {
                        for (int y = 0; y < height; y++) {
                            bitmap.setPixel(x, y, bitMatrix.get(x,y) ? Color.BLACK : 0);
                        }
                    }
                }catch(WriterException | IllegalArgumentException ex){
                    ex.printStackTrace();
                }
            }

            return bitmap;
        }

        /**
         * Implemented by DocumentView.cb: set and add apply the dialog values, remove clears or
         * drops the row, and showDialog and hideDialog attach or detach the embedded dialog.
         */
        interface Callback{
            void set(price_t.Data data, double price, double promo, boolean discount, String note, byte[] photo);
            void add(price_t.Data data, double price, double promo, boolean discount, String note, byte[] photo);
            void remove(price_t.Data data);
            void showDialog(EmbeddedDialog f);
            void hideDialog(EmbeddedDialog f);
        }

    }

    /**
     * Holds the rows, filters, barcode index and precision for one editing session, and serializes
     * the rows when the document is closed.
     */
    private class Document extends DocumentData {
        final price_t.List rows;
        final vf_products_t.List vf;
        final products_t.Index barcodesIndex;
        final int currencyPrecision;

        Document(price_t.List rows, vf_products_t.List vf, products_t.Index barcodesIndex, int currencyPrecision) {
            super(termParams(), new Date(), myLoc().get());
            this.rows = rows;
            this.vf = vf;
            this.barcodesIndex = barcodesIndex;
            this.currencyPrecision = currencyPrecision;
        }

        @Override
        public PacketParams getParams(Date dateTime, Location myLoc, long docId) {
            PacketParams _p = super.getParams(dateTime, myLoc, docId);
            _p.put("rows", rows.rows());
            return _p;
        }

        /**
         * Only valid rows are sent, and row_no counts them without gaps. When both amounts are
         * zero, each valid zero is sent to mark clearing; otherwise only positive amounts are
         * sent. Example: price 100 with promo 0 sends price only, and the discount goes out only
         * with a positive promo.
         */
        @Override
        public ArrayList<PacketParams> getRows() {
            int row_no =0;
            ArrayList<PacketParams> _r = super.getRows();
            final int size = rows.size();
            for (int i = 0; i < size; i++) {
                price_t.Data d = rows.get(i);
                if( d.isValid() ){
                    final Params params = (Params) d.p.params;
                    final boolean removal = d.price.get() == 0. && d.promo.get() == 0.;

                    PacketParams _rr = new PacketParams();
                    _rr.put("row_no", row_no++);
                    _rr.put("prod_id", d.p.prod_id, true);

                    if( (d.price.isValid() && removal) || d.price.get() > 0.) 
                        _rr.put("price", d.price, currencyPrecision);
                    if( (d.promo.isValid() && removal) || d.promo.get() > 0.) 
                        _rr.put("promo", d.promo, currencyPrecision);
                    if( !d.note.isEmpty() ) _rr.put("note", d.note.get(), true);
                    if( d.promo.get() > 0.) _rr.put("discount", d.discount);

                    if( params != null ) _rr.put("rrp", params.rrp, currencyPrecision);

                    _rr.put("scratch", Global.fmtDate(d.scratch), false);
                    _rr.put(d.photo);
                    _r.add(_rr);
                }
            }
            return _r;
        }

        @Override
        public boolean isValid() {
            // Valid needs at least one valid row and no incomplete ones. Empty only needs the
            // absence of valid rows, so a document can be neither valid nor empty.
            return rows.isValid() && !rows.incompleteData();
        }

        @Override
        public boolean isEmpty() {
            return !rows.isValid();
        }
    }

    /**
     * Camera overlay that dims everything outside the centered square and outlines it. It uses the
     * same CROP_SIZE as onCropPicture, so the shown frame matches the cropped area.
     */
    private static class Crop extends View{
        private final Paint borderPaint;
        private final Paint backgroundPaint;

        public Crop(Context context){
            super(context);
            borderPaint = new Paint();
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(2);
            borderPaint.setARGB(200, 180, 180, 180);
            backgroundPaint = new Paint();
            backgroundPaint.setColor(Color.BLACK);
            backgroundPaint.setAlpha(125);
        }

        @Override
        protected void onDraw(Canvas canvas){
            final int w = getWidth();
            final int x0 = w/2;
            final int h = getHeight();
            final int y0 = h/2;
            // Example: a 1080 by 1920 view gives crop_size 810, radius 405 and a square from x 135
            // to 945, y 555 to 1365.
            final int crop_size = (int)(Math.min(w, h) * CROP_SIZE);
            final float[] squareShape = new float[16];
            final int radius = crop_size/2;

            // four border lines: left, bottom, right, top
            squareShape[0] = squareShape[2] = squareShape[4] = squareShape[14] = (float)(x0 - radius);
            // Each group of four values is one segment x1,y1,x2,y2, in the order left, bottom,
            // right and top edge.
            squareShape[6] = squareShape[8] = squareShape[10] = squareShape[12] = (float)(x0 + radius);
            squareShape[1] = squareShape[11] = squareShape[13] = squareShape[15] = (float)(y0 - radius);
            squareShape[3] = squareShape[5] = squareShape[7] = squareShape[9] = (float)(y0 + radius);

            // Four dim rectangles, top strip, left, bottom strip and right, surround the square
            // without overlapping it.
            canvas.drawRect(0f, 0f, (float)w, (float)(y0-radius), backgroundPaint);
            canvas.drawRect(0f, (float)(y0-radius), (float)(x0-radius), (float)(y0+radius), backgroundPaint);
            canvas.drawRect(0f, (float)(y0+radius), (float)w, (float)h, backgroundPaint);
            canvas.drawRect((float)(x0+radius), (float)(y0-radius), (float)w, (float)(y0+radius), backgroundPaint);
            canvas.drawLines(squareShape, borderPaint);
        }
    }

    // dimension for square matrix ( example 0.9 = 90% width and height );
    private static final float CROP_SIZE = 0.75f; // 75%

}
