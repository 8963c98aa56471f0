/*
 * Builds a main-screen view that opens a product return document for the current account and
 * distributor, then drives its editing and submission. Tapping the view starts MainLoader, which
 * calls execute() to read sales history, refunds, outlet stock, permitted returns and the return
 * journal into per-product reclamation_t.Params, then loads the products and their filters.
 * afterExecute() either shows why nothing can open or switches to DocumentView. DocumentView opens
 * QtyDialog for quantity, pack and reason, and QtyDialog reports back through its Callback so new
 * valid rows join the shared Document. Confirming the close writes the document everywhere with
 * one timestamp, id and location.
 */
package com.galnolor.mobile.terminals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.galnolor.mobile.DataLoader;
import com.galnolor.mobile.DocumentData;
import com.galnolor.mobile.DocumentLayout_L_products;
import com.galnolor.mobile.Global;
import com.galnolor.mobile.JournalManager;
import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.PacketParams;
import com.galnolor.mobile.PlainText;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.Visibility;
import com.galnolor.mobile.Watcher;
import com.galnolor.mobile.adapters.PacksSpinnerAdapter;
import com.galnolor.mobile.adapters.SimpleSpinnerAdapter;
import com.galnolor.mobile.datatypes.available_products_t;
import com.galnolor.mobile.datatypes.brands_t;
import com.galnolor.mobile.datatypes.document_t;
import com.galnolor.mobile.datatypes.highlights_t;
import com.galnolor.mobile.datatypes.manufacturers_t;
import com.galnolor.mobile.datatypes.packs_t;
import com.galnolor.mobile.datatypes.plu_codes_t;
import com.galnolor.mobile.datatypes.products_t;
import com.galnolor.mobile.datatypes.shelf_lifes_t;
import com.galnolor.mobile.datatypes.shipments_t;
import com.galnolor.mobile.datatypes.simple_t;
import com.galnolor.mobile.datatypes.uids_t;
import com.galnolor.mobile.datatypes.user_document_t;
import com.galnolor.mobile.datatypes.vf_products_t;
import com.galnolor.mobile.dialogs.DialogBuilder;
import com.galnolor.mobile.listeners.EditCleanupListener;
import com.galnolor.mobile.listeners.OnAtomicClickListener;
import com.galnolor.mobile.listeners.OnAtomicDialogClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

public class term_reclamation extends TermPlugin {
    /**
     * Document type key, used for journal names, for the document and user-document instances, and
     * for the log tag.
     */
    public static final String DOCTYPE = "reclamation";

    /**
     * Global parameter keys: the default offset used to pick a return date, and the left and right
     * bounds passed to shipments_t.Load (defaults 1 and 10 in execute()).
     */
    private static final String CALENDAR_DEFAULT = "delivery_calendar->default";
    private static final String CALENDAR_LEFT = "delivery_calendar->left";
    private static final String CALENDAR_RIGHT = "delivery_calendar->right";

    /**
     * Set in onCreate() and read later by execute() and registeredDocuments() to filter file lines
     * and to load highlights and PLU codes.
     */
    private String account_id = null;
    private String rc_id = null;

    @Override
    public int getSupportedScreens() {
	return MAIN_SCREEN_ACTIVITY;
    }

    @Override
    protected View onCreate() {
	// An unapproved account gets no view at all, so the remaining fields stay unset.
	if( !Props.get(termParams(), "account.approved", false) ) { return null; }
	account_id = Props.get(termParams(), "account.id", null);
	rc_id = Props.get(termParams(), "account.retail_chain.id", null);
	// Counted once when the view is built; the number is not refreshed after a document is closed
	// in this view.
	final int registeredDocuments = registeredDocuments();
	View v = inflateBaseView( R.layout.plugin_text1_cookie );
	LabelTextView.set(v, R.id.text1, R.string.reclamation_title );
	// A zero count passes null, so the counter text is left empty rather than showing 0.
	LabelTextView.set(v, R.id.text2, registeredDocuments == 0 ? null : Global.fmtInteger(registeredDocuments), true);
	v.setOnClickListener( new OnAtomicClickListener() {
	    @Override
	    public void onSafeClick(View v) {
		// Without a distributor id, execute() could not match any permitted_returns line, so the
		// loader is not started and a message is shown instead.
		if( Props.contains(termParams(), "distr.id") ) {
		    new MainLoader(term_reclamation.this).execute();
		}else{
		    Toast.makeText(baseContext(), R.string.reclamation_unknown_distributor, Toast.LENGTH_LONG).show();
		}
	    }
	});
	return v;
    }

    /**
     * Runs with the loader's result. A null Document means no usable products were loaded; an
     * empty filter list is treated the same way. A missing return date means
     * normalizeDeliveryDate() found no shipment, and the document cannot be submitted without one.
     */
    private void afterExecute(Document d) {
	if( d == null || d.vf.isEmpty() ) {
	    Toast.makeText(baseContext(), R.string.reclamation_unavailable_products, Toast.LENGTH_LONG).show();
	}else if( d.return_date == null ) {
	    Toast.makeText(baseContext(), R.string.reclamation_unknown_shipment, Toast.LENGTH_LONG).show();
	}else{
	    switchToMainLayout( new DocumentView(d) );
	}
    }

    /**
     * Reads every source file and returns a ready Document, or null when no non-folder product is
     * loaded. The load order matters: refunds must be read before permitted_returns because each
     * Params takes its refund from that map, and permitted_returns must be read before the return
     * journal because todayReturned() only updates products already in exist. Sales and stocks are
     * only read inside the product callback, so they are loaded before products_t.Load.
     */
    private Document execute() {
	final Context ctx = baseContext();
	final long startTs = System.currentTimeMillis();

	final Document d;
	final reclamation_t.List rows = new reclamation_t.List();
	final vf_products_t.List vf = new vf_products_t.List();
	// Maps prod_id to its return permission and limits; a product missing from this map is
	// filtered out of the product list.
	final HashMap<String, reclamation_t.Params> exist = new HashMap<String, reclamation_t.Params>();
	final stocks_t outlet_stocks = new stocks_t();
	final sales_t.Hash sales = new sales_t.Hash();
	final refunds_t refunds = new refunds_t();
	final String distr_id = Props.get(termParams(), "distr.id", null);
	final simple_t.List distributors = simple_t.Load(ctx, "distributors");
	final products_t.List products;
	final products_t.Cookie cookie = new products_t.Cookie();

	cookie.highlights = highlights_t.Load(ctx, account_id);
	cookie.plu_codes = plu_codes_t.Load(ctx, rc_id);
	cookie.brands = brands_t.Load(ctx, manufacturers_t.Load(ctx));
	cookie.categories = simple_t.Load(ctx, "categories");
	cookie.shelf_lifes = shelf_lifes_t.Load(ctx);
	cookie.packs = packs_t.Load(ctx);
	// Filter callback for products_t.Load. Folders (ftype not 0) are always kept. Plain products
	// must have an entry in exist, have a pack, and must not come from a competitor manufacturer.
	cookie.cb = new products_t.Callback() {
		@Override
		public boolean is(String prod_id, short ftype) {
		    return (ftype != 0 || exist.containsKey(prod_id));
		}

		@Override
		public boolean is(products_t.Data p) {
		    // The cast relies on p.params holding the object returned by params() below, which is
		    // a reclamation_t.Params from exist.
		    reclamation_t.Params params = (reclamation_t.Params)p.params;
		    if( p.ftype == 0 ) {
			if( params.pack == null ) { return false; }
			if( p.manuf != null && p.manuf.competitor ) { return false; }
			// Attaches the sales history and last known outlet stock to the Params, so that
			// QtyDialog and Row can read them later through prod.params.
			params.sales = sales.get(p.prod_id);
			params.outlet_stock = outlet_stocks.get(p.prod_id);
		    }
		    return true;
		}

		@Override
		public Object params(products_t.Data p) { return exist.get(p.prod_id); }
	    };
	(new PlainText(ctx, "sales_history") {
	    @Override
	    protected boolean onParseLine(int ofs, String[] v, int len) {
		// Columns: account, product, date, sales amount, sales pack, sales qty, return amount,
		// return pack, return qty. The line at offset 0 is skipped, and lines with fewer than nine
		// fields or another account are ignored.
		if( ofs > 0 && len >= 9 && Global.compareID(account_id, v[0]) ) {
		    sales_t.Data s = new sales_t.Data();
		    s.date = Global.strtodate(v[2]);
		    s.amount_c = Global.strtof(v[3]);
		    // The pack is looked up only for a positive quantity, so a sale with zero sold
		    // quantity keeps pack_c null and is hidden later by prepareSalesList().
		    if( (s.qty_c = Global.strtof(v[5])) > 0.0 ) { s.pack_c = cookie.packs.find(v[1], v[4]); }
		    s.amount_r = Global.strtof(v[6]);
		    if( (s.qty_r = Global.strtof(v[8])) > 0.0 ) { s.pack_r = cookie.packs.find(v[1], v[7]); }
		    sales.add(v[1], s);
		}
		return true;
	    }
	}).load();
	(new PlainText(ctx, "refunds_products") {
	    @Override
	    protected boolean onParseLine(int ofs, String[] v, int len) {
		// Columns: account, product, refund percentage. A later line for the same product replaces
		// the earlier value.
		if( ofs > 0 && len >= 3 && Global.compareID(account_id, v[0]) ) {
		    refunds.put(v[1], Global.strtof(v[2]));
		}
		return true;
	    }
	}).load();
	(new PlainText(ctx, JournalManager.journalName("stock"), "/profile/logs") {
	    @Override
	    protected boolean onParseLine(int ofs, String[] v, int len) {
		// Stock journal columns used: account at index 1, product at 3, integer stock at 4. Later
		// lines overwrite earlier ones, so the last entry per product wins.
		if( ofs > 0 && len >= 5 && Global.compareID(account_id, v[1]) ) {
		    outlet_stocks.put(v[3], Global.strtoi(v[4]));
		}
		return true;
	    }
	}).load();
	(new PlainText(ctx, "permitted_returns") {
	    @Override
	    protected boolean onParseLine(int ofs, String[] v, int len) {
		// Columns: distributor, account (empty means every account), product, pack, price, locked
		// flag, maximum quantity. A line is kept only when its pack resolves and its price is not
		// empty. A duplicate product line replaces the earlier Params.
		if( ofs > 0 && len >= 7 ) {
		    if( Global.compareID(distr_id, v[0]) &&
			    (Global.isEmptyString(v[1]) || Global.compareID(account_id, v[1])) ) {
			packs_t.Data pack = cookie.packs.find(v[2], v[3]);
			if( pack != null && !Global.isEmptyString(v[4]) ) {
			    exist.put(v[2], new reclamation_t.Params(pack, Global.strtof(v[4]), Global.strtob(v[5]), Global.strtof(v[6]), refunds.get(v[2])));
			}
		    }
		}
		return true;
	    }
	}).load();
	(new PlainText(ctx, JournalManager.journalName("reclamation"), "/profile/logs") {
	    @Override
	    protected boolean onParseLine(int ofs, String[] v, int len) {
		// Return journal columns used: account at 1, product at 4, pack at 5, integer qty at 6.
		// Each matching line marks the product as returned and lowers its remaining limit through
		// todayReturned().
		if( ofs > 0 && len >= 7 && Global.compareID(account_id, v[1]) ) {
		    packs_t.Data pack = cookie.packs.find(v[4], v[5]);
		    if( pack != null && exist.containsKey(v[4]) ) {
			exist.get(v[4]).todayReturned(pack, Global.strtoi(v[6]));
		    }
		}
		return true;
	    }
	}).load();
	products = products_t.Load(ctx, cookie);
	// Any of these three cases gives a null Document, which afterExecute() reports as no available
	// products.
	if( products == null || products.isEmpty() || products.sizeWithoutFolders() <= 0 ) {
	    d = null;
	}else{
	    vf.add( vf_products_t.vf_all(ctx, products) );
	    vf.add( vf_products_t.vf_matrix(ctx, products, account_id) );
	    vf.add( vf_products_t.vf_sales(ctx, products, account_id) );
	    vf.add( vf_products_t.vf_novelties(ctx, products) );
	    vf.add( vf_products_t.vf_promo(ctx, products) );
	    vf.add( vf_products_t.vf_available(ctx, products, available_products_t.Load(ctx, account_id)) );
	    // Adds a filter with the products that have journal entries; vf_today returns null when
	    // none do.
	    vf.add( vf_today(ctx.getString(R.string.reclamation_vf), products, exist) );
	    vf.add( vf_products_t.vf_other(ctx, products, account_id) );
	    vf.add( vf_products_t.hierarchy(products) );

	    // Currency precision defaults to 2 decimals. The Document constructor also picks the
	    // initial return date from the loaded shipments.
	    d = new Document(rows, vf, products_t.barcodesIndex(products),
			    Props.get(globalParams(), "currency_precision", 2),
			    simple_t.Load(ctx, "reclamation_types"),
			    shipments_t.Load(ctx, distr_id, account_id,
				Props.get(globalParams(), CALENDAR_LEFT, 1),
				Props.get(globalParams(), CALENDAR_RIGHT, 10)),
			    simple_t.find(distributors, distr_id));
	}

	// Logs the elapsed load time in seconds with two decimals, for example 1530 ms gives 1.53.
	Log.i("GALNOLOR", String.format("term_%1$s: L = %2$.2f secs", DOCTYPE, (System.currentTimeMillis()-startTs)/1000.0));
	return d;
    }

    /**
     * Builds the filter of plain products whose Params has the today flag, which is set by
     * todayReturned(). Folders and null entries are skipped.
     */
    private static vf_products_t.Data vf_today(String def_name, products_t.List products, HashMap<String, reclamation_t.Params> exist) {
	vf_products_t.Data vf = new vf_products_t.Data("#vf_today", def_name, true);
	// An empty exist map sets len to 0, so the loop is skipped and the method returns null.
	int i, len = exist.isEmpty() ? 0 : products.size();
	products_t.Data p;
	for(i = 0; i < len; i++) {
	    p = products.get(i);
	    if( p == null || p.ftype != 0 ) { continue; }
	    if( exist.containsKey(p.prod_id) && exist.get(p.prod_id).today ) { vf.products_all.add(p); }
	}
	return vf.products_all.isEmpty() ? null : vf;
    }

    /**
     * Picks the initial return date. A date stored by an earlier submission is preferred;
     * otherwise the global default offset (1) is used. If nothing matches, the first shipment is
     * used; the result is null only when nothing matches and the list is empty.
     */
    private simple_t.Data normalizeDeliveryDate(simple_t.List shipments) {
	simple_t.Data nearest;
	String key = Props.get(termParams(), "delivery_date", null);
	if( key == null ) {
	    nearest = shipments_t.nearest(shipments, Props.get(globalParams(), CALENDAR_DEFAULT, 1));
	}else{
	    nearest = shipments_t.nearest(shipments, key);
	}
	return nearest == null && !shipments.isEmpty() ? shipments.get(0) : nearest;
    }

    /**
     * Counts the distinct document ids (column 2) in the return journal for this account, so
     * several rows of one document count once.
     */
    private int registeredDocuments() {
	final HashSet<String> docs = new HashSet<String>();
	(new PlainText(baseContext(), JournalManager.journalName(DOCTYPE), "/profile/logs") {
	    @Override
	    protected boolean onParseLine(int ofs, String[] v, int len) {
		if( ofs > 0 && len >= 3 && Global.compareID(account_id, v[1]) ) {
		    if( !docs.contains(v[2]) ) { docs.add(v[2]); }
		}
		return true;
	    }
	}).load();
	return docs.size();
    }

    /**
     * Holds the rows being edited together with the data needed to submit them. return_date and
     * note stay mutable because the confirmation dialog writes them.
     */
    private class Document extends DocumentData {
	final reclamation_t.List rows;
	final products_t.Index barcodesIndex;
	final int currencyPrecision;
	final simple_t.List types;
	final simple_t.List shipments;
	final simple_t.Data distr;
	simple_t.Data return_date = null;
	String note = null;
	final vf_products_t.List vf;

	Document(reclamation_t.List rows, vf_products_t.List vf, products_t.Index barcodesIndex,
		int currencyPrecision, simple_t.List types, simple_t.List shipments, simple_t.Data distr) {
	    // The creation date and location are captured when the document is built, while
	    // onCloseDocument() captures its own write date and location.
	    super(term_reclamation.this.termParams(), new Date(), term_reclamation.this.myLoc().get());
	    this.rows = rows;
	    this.vf = vf;
	    this.barcodesIndex = barcodesIndex;
	    this.currencyPrecision = currencyPrecision;
	    this.types = types;
	    this.shipments = shipments;
	    this.distr = distr;
	    this.return_date = normalizeDeliveryDate(shipments);
	}

	@Override
	public PacketParams getParams(Date doc_ts, Location geo_position, long docid) {
	    PacketParams p = super.getParams(doc_ts, geo_position, docid);
	    p.put("rows", rows.rows());
	    p.put("distr_id", simple_t.ID(distr), true);
	    p.put("return_date", simple_t.ID(return_date), true);
	    p.put("amount", Global.fmtDouble(rows.amount(), currencyPrecision), false);
	    p.put("weight", Global.fmtDouble(rows.weight(), 3), false);
	    p.put("volume", Global.fmtDouble(rows.volume(), 3), false);
	    p.put("doc_note", note, true);
	    return p;
	}

	@Override
	public ArrayList<PacketParams> getRows() {
	    ArrayList<PacketParams> data = super.getRows();
	    int i, len = rows.size(), row_no = 0;
	    reclamation_t.Data d;
	    PacketParams p;
	    for(i = 0; i < len; i++) {
		d = rows.get(i);
		if( d.isValid() ) {
		    p = new PacketParams();
		    p.put("row_no", row_no);
		    p.put("prod_id", d.prod.prod_id, true);
		    p.put("reclamation_type_id", simple_t.ID(d.type), true);
		    p.put("pack_id", d.pack.pack_id, true);
		    p.put("pack", Global.fmtDouble(d.pack.pack, d.pack.precision), false);
		    p.put("qty", Global.fmtDouble(d.qty, d.pack.precision), false);
		    p.put("unit_price", Global.fmtDouble(d.unit_price(), currencyPrecision), false);
		    p.put("amount", Global.fmtDouble(d.amount(), currencyPrecision), false);
		    p.put("weight", Global.fmtDouble(d.weight(), 3), false);
		    p.put("volume", Global.fmtDouble(d.volume(), 3), false);
		    data.add(p);
		    row_no++;
		}
	    }
	    return data;
	}

	@Override
	public boolean isValid() { return rows.isValid(); }

	@Override
	public boolean isEmpty() { return rows.isEmpty(); }
    }

    private class DocumentView extends DocumentLayout_L_products {
	private final Document doc;

	/**
	 * postInit() is called after doc is assigned, and before changeStatus(), which reads doc to
	 * enable Done and refresh the list.
	 */
	DocumentView(Document doc) {
	    super(baseContext(), layoutInflater(), doc.vf, doc.barcodesIndex, R.string.reclamation_title);
	    this.doc = doc;
	    postInit();
	    changeStatus();
	}

	@Override
	protected void close() {
	    // An invalid document, one with no positive-quantity row, makes close do nothing.
	    if( isValidDocument() ) { confirmDialog().show(); }
	}

	@Override
	protected void back() {
	    super.back();
	    hideSoftKeyboard(baseView);
	    switchToMainLayout();
	}

	@Override
	protected boolean isValidDocument() { return doc.isValid(); }

	/**
	 * Being empty is defined as having no row with positive quantity, so rows left at zero still
	 * count as empty.
	 */
	@Override
	protected boolean isEmptyDocument() { return !doc.isValid(); }

	@Override
	protected void onCloseDocument() {
	    // The same write date, id and location are passed to the document store, the user document
	    // and the journal, so the three records match.
	    final Date WRITE_DATE = new Date();
	    final long DOCUMENT_ID = getDocId();
	    final Location GEO_POSITION = myLoc().get();
	    PacketParams params = doc.getParams(WRITE_DATE, GEO_POSITION, DOCUMENT_ID);
	    ArrayList<PacketParams> rows = doc.getRows();
	    document_t.getInstance(context, globalParams(), DOCTYPE).compile(WRITE_DATE, params, rows);
	    user_document_t.getInstance(context, globalParams(), termParams(), doc.createdDate, DOCTYPE).compile(
		    WRITE_DATE, GEO_POSITION, DOCUMENT_ID, doc.rows.rows());
	    // The journal entry written here is what registeredDocuments() counts and what execute()
	    // reads through todayReturned() when the loader runs again.
	    JournalManager.getInstance(context, DOCTYPE).write(params, rows);
	    incrementDocumentCounter();
	    // Stores the chosen return date, so normalizeDeliveryDate() prefers it when the next
	    // document opens.
	    storeDeliveryDate(simple_t.ID(doc.return_date));
	    Global.startServices(context, "docs");
	}

	@Override
	protected Spanned extraInfo() {
	    return Html.fromHtml(String.format(getString(R.string.reclamation_totals0),
		    doc.rows.rows(),
		    Global.fmtDoubleL(doc.rows.amount(), doc.currencyPrecision), simple_t.descr(doc.return_date)));
	}

	/**
	 * A null doc gives zero rows.
	 */
	@Override
	protected int docRows() { return doc == null ? 0 : doc.rows.size(); }

	@Override
	protected Object docItem(int position) { return doc.rows.get(position); }

	/**
	 * Holder pattern: the Row is created once per inflated view and reused through the view tag.
	 * Odd and even positions get different backgrounds.
	 */
	@Override
	protected View docView(int position, View convertView, ViewGroup parent) {
	    reclamation_t.Data d = doc.rows.get(position);
	    Row t;
	    if( convertView == null ) {
		convertView = inflater.inflate(R.layout.term_reclamation_row0, parent, false);
		convertView.setTag( t = new Row(context, convertView, doc.currencyPrecision) );
	    }else{
		t = (Row)convertView.getTag();
	    }
	    t.set(d.prod, d.qty, d.type, (position % 2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even));
	    return convertView;
	}

	@Override
	public View prodView(int position, View convertView, ViewGroup parent) {
	    Row t;
	    if( convertView == null ) {
		convertView = inflater.inflate(R.layout.term_reclamation_row1, parent, false);
		convertView.setTag( t = new Row(context, convertView, doc.currencyPrecision) );
	    }else{
		t = (Row)convertView.getTag();
	    }
	    products_t.Data p = dataList.get(position);
	    // The product list shows the quantity and reason already entered for a product by looking
	    // up its row by prod_id; products without a row show no quantity.
	    reclamation_t.Data d = doc.rows.find(p.prod_id);
	    t.set(p, d == null ? null : d.qty, d == null ? null : d.type, (position % 2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even));
	    return convertView;
	}

	/**
	 * A row in the document already exists, so the dialog is opened with exist true and the
	 * callback does not add it again.
	 */
	@Override
	protected void docItemClick(AdapterView<?> parent, View view, int position, long id) {
	    (new QtyDialog(context, inflater, (reclamation_t.Data)docItem(position), doc.currencyPrecision, doc.types, true, callback)).show();
	}

	@Override
	protected void prodItemClick(AdapterView<?> parent, View view, int position, long id) {
	    showQtyDialog(dataList.get(position), callback);
	}

	/**
	 * A long press shows the product image instead of editing; returning true consumes the press.
	 */
	@Override
	protected boolean docItemLongClick(AdapterView<?> parent, View view, int position, long id) {
	    viewProductImage(((reclamation_t.Data)docItem(position)).prod);
	    return true;
	}

	@Override
	protected void attachProduct(products_t.Data p) { showQtyDialog(p, callback); }

	/**
	 * A product without an image, or a null product, gives a message instead of the viewer.
	 */
	@Override
	protected void viewProductImage(products_t.Data p) {
	    if( p == null || p.image == null ) {
		Toast.makeText(context, R.string.product_unalailable, Toast.LENGTH_LONG).show();
	    }else{
		viewImage(p.image);
	    }
	}

	/**
	 * Fills an edit field and links it to its watcher. When it is hidden, the parent row is hidden
	 * so that its label disappears too.
	 */
	private void prepareEditText(View view, int id, boolean visible, String text, Watcher.TW watcher) {
	    EditText editText = (EditText)view.findViewById(id);
	    editText.setText(text);
	    editText.addTextChangedListener(watcher);
	    EditCleanupListener.set(editText);
	    if( !visible ) { ((View)editText.getParent()).setVisibility(View.GONE); }
	}

	/**
	 * Hides the spinner's parent when there is nothing to choose. Otherwise the listener is set
	 * before the adapter and the selection, so the watcher can report the item selected at start.
	 */
	private void prepareSimpleSpinner(View view, int id, simple_t.List data, simple_t.Data selection, Watcher.SW watcher) {
	    Spinner spinner = (Spinner)view.findViewById(id);
	    if( data == null || data.isEmpty() ) {
		((View)spinner.getParent()).setVisibility(View.GONE);
	    }else{
		spinner.setOnItemSelectedListener(watcher);
		spinner.setAdapter(new SimpleSpinnerAdapter(context, inflater, data));
		spinner.setSelection(data.position(selection));
	    }
	}

	private void showQtyDialog(products_t.Data p, QtyDialog.Callback cb) {
	    // Locked products cannot be edited at all; the limit was used up or the permitted_returns
	    // line locks them.
	    if( ((reclamation_t.Params)p.params).locked ) {
		Toast.makeText(context, R.string.reclamation_msg1, Toast.LENGTH_LONG).show();
	    }else{
		boolean exist = true;
		reclamation_t.Data d = doc.rows.find(p.prod_id);
		// A product with no row yet gets a new row using the first reason type, with exist false
		// so the callback adds it only once a positive quantity is saved.
		if( d == null ){ d = new reclamation_t.Data(p, doc.types); exist = false; }
		(new QtyDialog(context, inflater, d, doc.currencyPrecision, doc.types, exist, cb)).show();
	    }
	}

	/**
	 * Builds the submission dialog. The spinner and note write straight into doc, so the chosen
	 * return date and note are already on the Document when Confirm calls onCloseDocument().
	 */
	private Dialog confirmDialog() {
	    View v = inflater.inflate(R.layout.term_reclamation_confirm, null);
	    prepareSimpleSpinner(v, R.id.calendar, doc.shipments, doc.return_date, new Watcher.SW(){
		    @Override
		    protected void onRefresh(Object item) { doc.return_date = (simple_t.Data)item; }});
	    prepareEditText(v, R.id.note, true, doc.note, new Watcher.TW(){
		    @Override
		    protected void onRefresh(String text) { doc.note = text; }});
	    LabelTextView.set(v, R.id.distributor, simple_t.descr(doc.distr));
	    LabelTextView.set(v, R.id.text1, String.format(getString(R.string.reclamation_totals1),
		    doc.rows.rows(),
		    Global.fmtDoubleL(doc.rows.amount(), doc.currencyPrecision)) );
	    return (new DialogBuilder(context)).setTitle(R.string.reclamation_caption1)
		    .setView(v)
		    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			    public void onClick(DialogInterface dialog, int item) { dialog.dismiss(); } })
		    .setPositiveButton(R.string.confirm, new OnAtomicDialogClickListener() {
			    // The document is written before back() leaves the view, so the data is saved
			    // before the screen changes.
			    public void onSingleClick(DialogInterface dialog, int item) {
				onCloseDocument();
				back();
				Toast.makeText(context, R.string.ondone_msg1, Toast.LENGTH_LONG).show();
			    }}).create();
	}

	/**
	 * Saves the return date id under the term parameter that normalizeDeliveryDate() reads.
	 */
	private void storeDeliveryDate(String commit) {
	    HashMap<String, String> data = new HashMap<String, String>();
	    data.put("delivery_date", commit);
	    putTermParams(data);
	}

	private void changeStatus() { setDoneEnabled(doc.isValid()); refreshDocument(); }

	/**
	 * QtyDialog edits the row object in place, so existing rows only need a refresh. A new row is
	 * added only when its quantity is positive; a new row saved with zero is dropped.
	 */
	private final QtyDialog.Callback callback = new QtyDialog.Callback() {
		@Override
		public void set(reclamation_t.Data d, boolean exist) {
		    if( !exist && d.isValid() ) { doc.rows.add(d); }
		    refreshProducts();
		    changeStatus();
		}
	    };
    }

    /**
     * View holder for a product or document row. The null checks let it serve both row layouts,
     * which may not contain every view.
     */
    private static class Row {
	private final View baseView;
	private final Context ctx;
	private final int currencyPrecision;
	private final int defcolor, alertcolor;
	private final String dash;
	private final String noticeFormat0, noticeFormat1;

	private final TextView descr, notice, pack, price, qty, amount, type;
	private final View noticeLine;

	Row(Context ctx, View baseView, int currencyPrecision) {
	    this.ctx = ctx;
	    this.baseView = baseView;
	    this.currencyPrecision = currencyPrecision;
	    Resources res = ctx.getResources();
	    this.defcolor = res.getColor(R.color.defcolor);
	    this.alertcolor = res.getColor(R.color.alertcolor);
	    this.dash = res.getString(R.string.dash);
	    this.noticeFormat0 = res.getString(R.string.reclamation_msg3);
	    this.noticeFormat1 = res.getString(R.string.reclamation_msg4);

	    descr = (TextView)baseView.findViewById(R.id.descr);
	    noticeLine = baseView.findViewById(R.id.ln0);
	    notice = (TextView)baseView.findViewById(R.id.alert);
	    pack = (TextView)baseView.findViewById(R.id.pack);
	    price = (TextView)baseView.findViewById(R.id.price);
	    qty = (TextView)baseView.findViewById(R.id.qty);
	    amount = (TextView)baseView.findViewById(R.id.amount);
	    type = (TextView)baseView.findViewById(R.id.type);
	}

	/**
	 * Fills the row from the product's Params. qty null means the product has no document row. The
	 * notice uses the format without a reason when type is null. Its amount is qty times the
	 * Params price, for example 3 at 12.50 gives 37.50.
	 */
	public void set(products_t.Data prod, Double qty, simple_t.Data type, int resid) {
	    reclamation_t.Params params = (reclamation_t.Params)prod.params;
	    descr.setText(prod.descr());
	    if( notice != null ) {
		notice.setText(qty == null ? null : Html.fromHtml(String.format((type == null ? noticeFormat0 : noticeFormat1),
			    Global.fmtDoubleL(qty.doubleValue(), params.pack.precision),
			    params.pack.descr,
			    Global.fmtDoubleL(qty.doubleValue() * params.price, currencyPrecision), simple_t.descr(type))) );
	    }
	    if( notice != null ) { noticeLine.setVisibility(qty == null ? View.GONE : View.VISIBLE); }
	    if( pack != null ) { pack.setText(params.pack.descr); }
	    if( price != null ) { price.setText(Global.fmtDoubleL(params.price, currencyPrecision)); }
	    // A missing or non-positive quantity shows the dash text in normal weight; a positive one
	    // is shown in bold with the pack's precision.
	    if( this.qty != null ) { this.qty.setText(qty != null && qty.doubleValue() > 0.0 ? Global.fmtDoubleL(qty.doubleValue(), params.pack.precision) : dash); }
	    if( this.qty != null ) { this.qty.setTypeface(null, qty == null || !(qty.doubleValue() > 0.0) ? Typeface.NORMAL : Typeface.BOLD); }
	    if( amount != null ) { amount.setText(Global.fmtDoubleL(params.price * (qty == null ? 0.0 : qty.doubleValue()), currencyPrecision)); }
	    if( this.type != null ) { this.type.setText(simple_t.descr(type)); }
	    if( this.type != null ) { this.type.setVisibility( type == null ? View.GONE : View.VISIBLE ); }
	    // Locked products are drawn in the alert color with the description struck through; other
	    // products use their own color.
	    textColorView(params.locked ? alertcolor : prod.color(defcolor));
	    strikeThrough(descr, params.locked);
	    drawBackground(ctx, baseView, resid, prod.bgcolor());
	}

	private void textColorView(int color) {
	    descr.setTextColor(color);
	    if( pack != null ) { pack.setTextColor(color); }
	    if( price != null ) { price.setTextColor(color); }
	}
    }

    /**
     * Edits one row's quantity, pack and reason. Its constructor builds the view and the
     * AlertDialog. Edits update qty, pack and type. changeStatus() validates and refreshes the
     * totals, and set() writes to the row and reports through Callback.
     */
    private static class QtyDialog implements TextView.OnEditorActionListener, DialogInterface.OnClickListener, DialogInterface.OnShowListener {
	private final Context context;
	private final Callback cb;
	private final boolean exist;
	private final String msg;
	private final reclamation_t.Data data;
	private final int currencyPrecision;
	private final AlertDialog dialogFrame;
	/**
	 * Working values edited in the dialog; the row's own qty and type change only in set().
	 */
	private double qty;
	private packs_t.Data pack;
	private simple_t.Data type;
	private final View baseView, containerView;
	private final EditText editText;
	private final Spinner packsSpinner, typesSpinner;
	private final TextView positionView, barcodeView, priceText, amountText, alertText;
	private final ImageView imageView;
	private final int barcodeWidth, barcodeHeight;

	QtyDialog(Context context, LayoutInflater inflater, reclamation_t.Data d, int currencyPrecision, simple_t.List types, boolean exist, Callback cb) {
	    DialogBuilder builder = new DialogBuilder(this.context = context);
	    reclamation_t.Params params = (reclamation_t.Params)d.prod.params;

	    baseView = inflater.inflate(R.layout.term_reclamation_qty, null);
	    editText = (EditText)baseView.findViewById(R.id.qty);
	    packsSpinner = (Spinner)baseView.findViewById(R.id.packs);
	    typesSpinner = (Spinner)baseView.findViewById(R.id.types);

	    containerView = baseView.findViewById(R.id.barcodeContainer);
	    positionView = (TextView)baseView.findViewById(R.id.position);
	    barcodeView = (TextView)baseView.findViewById(R.id.barcodeValue);
	    imageView = (ImageView)baseView.findViewById(R.id.barcodeImage);
	    priceText = (TextView)baseView.findViewById(R.id.price);
	    amountText = (TextView)baseView.findViewById(R.id.amount);
	    alertText = (TextView)baseView.findViewById(R.id.alert);

	    barcodeWidth = (int)context.getResources().getDimension(R.dimen.barcodeImageWidth);
	    barcodeHeight = (int)context.getResources().getDimension(R.dimen.barcodeImageHeight);
	    this.currencyPrecision = currencyPrecision;
	    this.exist = exist;
	    this.cb = cb;
	    data = d;
	    qty = d.qty;
	    pack = d.pack;
	    type = d.type;
	    msg = context.getString(R.string.reclamation_msg2);

	    LabelTextView.set(baseView, R.id.descr, d.prod.descr());
	    LabelTextView.set(baseView, R.id.code, d.prod.code);
	    LabelTextView.set(baseView, R.id.categ, simple_t.descr(d.prod.categ), true);
	    LabelTextView.set(baseView, R.id.shelf_life, shelf_lifes_t.descr(d.prod.shelf_life));
	    LabelTextView.set(baseView, R.id.PLU, d.prod.PLU, true, true);

	    // The return list uses the same sales entries as the sales list, showing the return
	    // columns instead.
	    prepareSalesList(context, inflater, baseView, params == null ? null : params.sales, currencyPrecision);
	    prepareReclamationsList(context, inflater, baseView, params == null ? null : params.sales, currencyPrecision);
	    // A zero quantity leaves the field empty, not showing 0.
	    editText.setText(qty > 0.0 ? Global.fmtDouble(qty, pack.precision) : null );
	    // Decimal input is allowed only when the pack has a fractional precision, and this is
	    // reapplied each time the pack spinner changes.
	    editText.setInputType(InputType.TYPE_CLASS_NUMBER | (pack.precision > 0 ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
	    editText.setOnEditorActionListener(this);
	    editText.addTextChangedListener(new Watcher.TW(){
		    @Override
		    protected void onRefresh(String text) { qty = Global.strtof(text); changeStatus(); }});
	    EditCleanupListener.set(editText);
	    // Changing the pack changes the units of the entered number, so the status and amount are
	    // recalculated.
	    packsSpinner.setOnItemSelectedListener(new Watcher.SW(){
		    @Override
		    protected void onRefresh(Object item) { pack = (packs_t.Data)item; editText.setInputType(InputType.TYPE_CLASS_NUMBER | (pack.precision > 0 ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0)); changeStatus(); }});
	    packsSpinner.setAdapter(new PacksSpinnerAdapter(inflater, d.prod.packs));
	    packsSpinner.setSelection(d.prod.packs.position(d.pack));
	    // With no reason types the spinner row is hidden and type keeps the row's current value.
	    if( types == null || types.isEmpty() ) {
		((View)typesSpinner.getParent()).setVisibility(View.GONE);
	    }else{
		typesSpinner.setOnItemSelectedListener(new Watcher.SW(){
			@Override
			protected void onRefresh(Object item) { type = (simple_t.Data)item; }});
		typesSpinner.setAdapter(new SimpleSpinnerAdapter(context, inflater, types));
		typesSpinner.setSelection(types.position(d.type));
	    }

	    if( uids_t.isEmpty(d.prod.barcodes) ) {
		Visibility.set(containerView, View.GONE);
	    }else{
		// The index is held in an AtomicInteger because the click listener must change a captured
		// value. Each click moves to the next barcode and wraps to the first: with 3 barcodes the
		// labels go 1 / 3, 2 / 3, 3 / 3, 1 / 3.
		final AtomicInteger position = new AtomicInteger(0);
		final Object[] barcodeList = d.prod.barcodes.toArray();
		imageView.setImageBitmap(barcodeBitmap(barcodeList[position.get()].toString(), barcodeWidth, barcodeHeight));
		barcodeView.setText(barcodeList[position.get()].toString());
		if( barcodeList.length > 1 ) {
		    positionView.setText(String.format("%d / %d", position.get()+1, barcodeList.length));
		    containerView.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
				int idx = position.incrementAndGet();
				if( idx >= barcodeList.length ) {
				    position.set(0);
				    idx = 0;
				}
				positionView.setText(String.format("%d / %d", idx+1, barcodeList.length));
				imageView.setImageBitmap(barcodeBitmap(barcodeList[idx].toString(), barcodeWidth, barcodeHeight));
				barcodeView.setText(barcodeList[idx].toString());
			    }
			});
		}else{
		    Visibility.set(positionView, View.GONE);
		}
	    }

	    builder.setTitle(R.string.reclamation_caption0);
	    builder.setView(baseView);
	    builder.setNegativeButton(R.string.cancel, this);
	    builder.setPositiveButton(R.string.save, this);

	    // The dialog is created before changeStatus() runs, because changeStatus() reads
	    // dialogFrame.
	    dialogFrame = builder.create();
	    dialogFrame.setOnShowListener(this);

	    // The Save button is usually not there before the dialog is shown, so this call only fills
	    // the texts; onShow() runs changeStatus() again to set the button state.
	    changeStatus();
	}

	void show() { dialogFrame.show(); }

	@Override
	public void onClick(DialogInterface dialog, int which) {
	    if( which == DialogInterface.BUTTON_POSITIVE ) {
		set();
	    }else{
		dialog.dismiss();
	    }
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    if( actionId == EditorInfo.IME_ACTION_DONE ) {
		if(set()) { dialogFrame.dismiss(); }
		return true;
	    }else{
		return false;
	    }
	}

	@Override
	public void onShow(DialogInterface dialog) { changeStatus(); }

	/**
	 * Draws an EAN-13 code for 13-character values and an EAN-8 code for 8-character values. Any
	 * other length, or an encoding error, returns a blank transparent bitmap of the requested
	 * size.
	 */
	private static Bitmap barcodeBitmap(String barcode, int w, int h) {
	    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	    MultiFormatWriter writer = new MultiFormatWriter();
	    int len = barcode == null ? 0 : barcode.length();
	    if( len == 13 || len == 8 ) {
		try {
		    BitMatrix bm = writer.encode(barcode, len == 13 ? BarcodeFormat.EAN_13 : BarcodeFormat.EAN_8, w, h);
		    for(int i = 0; i < w; i++) {
			for(int j = 0; j < h; j++) {
			    bitmap.setPixel(i, j, bm.get(i, j) ? Color.BLACK : Color.TRANSPARENT);
			}
		    }
		}catch(WriterException | IllegalArgumentException e) { e.printStackTrace(); }
	    }
	    return bitmap;
	}

	/**
	 * Builds one sales history line from the sold amount, quantity and pack; a missing pack uses
	 * the dash text.
	 */
	private static View salesLine(LayoutInflater inflater, sales_t.Data data, int currencyPrecision,
			String dash, String dateFormat) {
	    View baseView = inflater.inflate(R.layout.term_order_sales, null);
	    LabelTextView.set(baseView, R.id.date, String.format(dateFormat, data.date));
	    LabelTextView.set(baseView, R.id.amount, Global.fmtDoubleL(data.amount_c, currencyPrecision));
	    LabelTextView.set(baseView, R.id.qty, String.format("%1$s %2$s", Global.fmtDoubleL(data.qty_c, packs_t.prec(data.pack_c)),
		    packs_t.descr(data.pack_c, dash)));
	    return baseView;
	}

	/**
	 * Looks at no more than the first three entries and adds a line and a delimiter for each one
	 * with a sold quantity, so fewer than three may be shown. The layout is visible only when it
	 * then has more than three children.
	 */
	private static void prepareSalesList(Context ctx, LayoutInflater inflater, View layoutView, sales_t.List sales, int currencyPrecision) {
	    LinearLayout ln = (LinearLayout)layoutView.findViewById(R.id.salesLayout);
	    String dash = ctx.getString(R.string.dash);
	    String dateFormat = ctx.getString(R.string.locale__date_ll);
	    int i, len = sales == null ? 0 : sales.size();
	    sales_t.Data s;
	    for(i = 0; i < len && i < 3; i++) {
		s = sales.get(i);
		if( s.qty_c > 0.0 ) {
		    ln.addView( salesLine(inflater, s, currencyPrecision, dash, dateFormat) );
		    ln.addView( inflater.inflate(R.layout.delimiter1, ln, false) );
		}
	    }
	    ln.setVisibility(ln.getChildCount() > 3 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Same as salesLine but uses the return amount, quantity and pack.
	 */
	private static View reLine(LayoutInflater inflater, sales_t.Data data, int currencyPrecision,
			String dash, String dateFormat) {
	    View baseView = inflater.inflate(R.layout.term_order_sales, null);
	    LabelTextView.set(baseView, R.id.date, String.format(dateFormat, data.date));
	    LabelTextView.set(baseView, R.id.amount, Global.fmtDoubleL(data.amount_r, currencyPrecision));
	    LabelTextView.set(baseView, R.id.qty, String.format("%1$s %2$s", Global.fmtDoubleL(data.qty_r, packs_t.prec(data.pack_r)),
		    packs_t.descr(data.pack_r, dash)));
	    return baseView;
	}

	/**
	 * Same rules as prepareSalesList, applied to entries with a returned quantity.
	 */
	private static void prepareReclamationsList(Context ctx, LayoutInflater inflater, View layoutView, sales_t.List sales, int currencyPrecision) {
	    LinearLayout ln = (LinearLayout)layoutView.findViewById(R.id.reclamationsLayout);
	    String dash = ctx.getString(R.string.dash);
	    String dateFormat = ctx.getString(R.string.locale__date_ll);
	    int i, len = sales == null ? 0 : sales.size();
	    sales_t.Data s;
	    for(i = 0; i < len && i < 3; i++) {
		s = sales.get(i);
		if( s.qty_r > 0.0 ) {
		    ln.addView( reLine(inflater, s, currencyPrecision, dash, dateFormat) );
		    ln.addView( inflater.inflate(R.layout.delimiter1, ln, false) );
		}
	    }
	    ln.setVisibility(ln.getChildCount() > 3 ? View.VISIBLE : View.GONE);
	}

	/**
	 * A zero max_qty means the product has no limit left, and it is valid unless locked. Otherwise
	 * the normalized quantity must not exceed the limit: a limit of 10 accepts 10 and rejects 12.
	 */
	private static boolean isValid(reclamation_t.Params params, double qty) {
	    return params.max_qty == 0.0 ? !params.locked : (params.max_qty >= qty);
	}

	/**
	 * Converts the entered quantity to the row's pack units: 2 packs of 6 with a row pack of 1
	 * gives 12.
	 */
	private double normalizedQty() { return qty * pack.pack / data.pack.pack; }

	/**
	 * Saves the normalized quantity and the chosen reason into the row. The callback runs only
	 * when the quantity differs from the saved one. Returns false and shows the limit message when
	 * the quantity is over the limit.
	 */
	private boolean set() {
	    reclamation_t.Params params = (reclamation_t.Params)data.prod.params;
	    double qty = normalizedQty();
	    if( isValid(params, qty) ) {
		if( data.qty != qty ) {
		    data.qty = qty;
		    data.type = type;
		    cb.set(data, exist);
		}
		return true;
	    }else{
		Toast.makeText(context, Html.fromHtml(String.format(msg, Global.fmtDoubleL(params.max_qty, params.pack.precision), params.pack.descr)), Toast.LENGTH_LONG).show();
		return false;
	    }
	}

	private void changeStatus() {
	    reclamation_t.Params params = (reclamation_t.Params)data.prod.params;
	    // The unit price is scaled to the selected pack: a price of 10 for a pack of 1 becomes 60
	    // for a pack of 6. The amount then uses the entered quantity, so 2 gives 120.
	    double price = params.price * pack.pack / params.pack.pack;
	    double qty = normalizedQty();
	    boolean valid = isValid(params, qty);
	    Button button = dialogFrame.getButton(DialogInterface.BUTTON_POSITIVE);
	    priceText.setText(Global.fmtDoubleL(price, currencyPrecision));
	    amountText.setText(price == 0.0 || this.qty == 0.0 ? null : Global.fmtDoubleL(price * this.qty, currencyPrecision));
	    alertText.setText(valid ? null : Html.fromHtml(String.format(msg, Global.fmtDoubleL(params.max_qty, params.pack.precision), params.pack.descr)));
	    alertText.setVisibility(valid ? View.GONE : View.VISIBLE);
	    // Save is enabled only for a valid quantity that differs from the one already saved in the
	    // row.
	    if( button != null ) { button.setEnabled(!valid || data.qty == qty ? false : true); }
	}


	/**
	 * Called by set() with the edited row and whether the row was already in the document.
	 */
	interface Callback { void set(reclamation_t.Data data, boolean exist); }
    }

    // Data types


    private static class reclamation_t {
	/**
	 * Row list that also keeps a prod_id index, so each product has at most one row and find() is
	 * a map lookup.
	 */
	static class List extends ArrayList<Data> {
	    private final HashMap<String, Data> index = new HashMap<String, Data>();

	    Data find(String prod_id) { return index.get(prod_id); }

	    /**
	     * True when at least one row has a positive quantity.
	     */
	    boolean isValid() {
		int i, len = size();
		for(i = 0; i < len; i++) {
		    if( get(i).isValid() ) { return true; }
		}
		return false;
	    }

	    /**
	     * Counts only positive-quantity rows; this is the count shown in the totals and sent in
	     * the header.
	     */
	    int rows() {
		int i, len = size(), rows = 0;
		for(i = 0; i < len; i++) {
		    rows += get(i).isValid() ? 1 : 0;
		}
		return rows;
	    }

	    /**
	     * Sums over all rows; rows with zero quantity add nothing.
	     */
	    double amount() { 
		int i, len = size();
		double v = 0.0;
		for(i = 0; i < len; i++) {
		    v += get(i).amount();
		}
		return v;
	    }

	    double weight() {
		int i, len = size();
		double v = 0.0;
		for(i = 0; i < len; i++) {
		    v += get(i).weight();
		}
		return v;
	    }

	    double volume() {
		int i, len = size();
		double v = 0.0;
		for(i = 0; i < len; i++) {
		    v += get(i).volume();
		}
		return v;
	    }

	    /**
	     * A second row for the same product is not added and false is returned, so the list and
	     * index stay in step.
	     */
	    @Override
	    synchronized public boolean add(Data data) {
		if( !index.containsKey(data.prod.prod_id) ) {
		    index.put(data.prod.prod_id, data);
		    return super.add(data);
		}
		return false;
	    }

	    /**
	     * Clears the index with the list so find() does not return removed rows.
	     */
	    @Override
	    public void clear() {
		index.clear();
		super.clear();
	    }
	}

	/**
	 * One document row. Its quantity is in the units of the pack from the product's Params,
	 * whatever pack was picked in the dialog.
	 */
	static class Data {
	    final packs_t.Data pack;
	    final products_t.Data prod;
	    double qty = 0.0;
	    simple_t.Data type = null;

	    Data(products_t.Data prod, simple_t.List types) {
		this.prod = prod;
		this.pack = ((Params)prod.params).pack;
		// New rows start with the first reason type, or none when no types are loaded.
		type = types == null || types.isEmpty() ? null : types.get(0);
	    }

	    double amount() { return qty * unit_price(); }
	    double weight() { return qty * pack.weight; }
	    double volume() { return qty * pack.volume; }
	    double unit_price() { return ((Params)prod.params).price; }
	    /**
	     * Only a positive quantity makes a row count for submission, totals and validity.
	     */
	    boolean isValid() { return qty > 0.0 ? true : false; }
	}

	/**
	 * Per-product return rules from permitted_returns, and the sales and stock attached while
	 * products are loaded.
	 */
	static class Params {
	    final packs_t.Data pack;
	    final Double price, refund_percentage;
	    double max_qty;
	    final boolean limited;
	    boolean locked, today = false;
	    Integer outlet_stock;
	    sales_t.List sales = null;

	    Params(packs_t.Data pack, Double price, boolean locked, double max_qty, Double refund_percentage) {
		this.pack = pack;
		this.price = price;
		this.locked = locked;
		this.max_qty = max_qty;
		// limited is fixed from the starting limit, so a limit later reduced to 0 by
		// todayReturned() is still treated as limited.
		this.limited = max_qty > 0.0;
		this.refund_percentage = refund_percentage;
	    }

	    void todayReturned(packs_t.Data pack, int qty) {
		// Setting today puts the product in the filter built by vf_today().
		this.today = true;
		if( limited ) {
		    // The returned quantity is converted with qty * pack.pack / this.pack.pack and then
		    // truncated toward zero by the int cast. For example, a journaled pack of 2 and a row
		    // pack of 1 with qty 5 subtract 10. Once the remaining limit reaches zero or less, it
		    // is clamped to 0 and the product becomes locked.
		    if( (this.max_qty -= (int)((double)qty * pack.pack / this.pack.pack)) <= 0.0 ) {
			this.max_qty = 0.0;
			this.locked = true;
		    }
		}
	    }
	}
    }

    private static class sales_t {
	static class List extends ArrayList<Data> {}

	/**
	 * Groups sales by prod_id, keeping file order inside each product's list; the dialog shows the
	 * first three.
	 */
	static class Hash extends HashMap<String, List> {
	    void add(String prod_id, Data sale) {
		List list;
		if( containsKey(prod_id) ) {
		    list = get(prod_id);
		}else{
		    put(prod_id, list = new List());
		}
		list.add(sale);
	    }
	}

	static class Data {
	    Date date = null;
	    double amount_c = 0.0;
	    double amount_r = 0.0;
	    double qty_c  = 0.0;
	    double qty_r  = 0.0;
	    packs_t.Data pack_c = null;
	    packs_t.Data pack_r = null;
	}
    }

    /**
     * prod_id to the last outlet stock value read from the stock journal.
     */
    private static class stocks_t extends HashMap<String, Integer> {}

    /**
     * prod_id to refund percentage, passed to each Params.
     */
    private static class refunds_t extends HashMap<String, Double> {}

    // Async loaders

    private static class MainLoader extends DataLoader<Document> {
	/**
	 * A weak reference, so the loader does not keep the plugin alive; if the plugin has been
	 * collected, no load and no UI update take place.
	 */
	private final WeakReference<term_reclamation> ref;

	private MainLoader(term_reclamation parent) {
	    super(parent.baseContext());
	    this.ref = new WeakReference<term_reclamation>(parent);
	}

	@Override
	protected Document doInBackground() {
	    term_reclamation parent = ref.get();
	    return parent == null ? null : parent.execute();
	}

	/**
	 * afterExecute() runs only while the plugin still exists; the base class handling runs either
	 * way.
	 */
	@Override
	protected void onPostExecute(Document d) {
	    term_reclamation parent = ref.get();
	    if( parent != null ) { parent.afterExecute(d); }

	    super.onPostExecute(d);
	}
    }
}
