/*
 * Records what a merchandiser finds on the shelf at one account: per product the facing, stock,
 * shelf type, price, promo price, discount flag, note, capacity and faults. onCreate builds the
 * launcher tile, and a click starts MainLoader, whose background call to execute reads several
 * plain-text sources into maps keyed by product id. Those maps are captured by a products_t
 * callback that attaches a Params bundle to every loaded product. execute then builds presence
 * rows, either from this account's journal lines or from recent history, and builds the virtual
 * folders. afterExecute opens DocumentView, which lists the rows, tracks two KPIs and edits rows
 * through QtyDialog and its Callback. onCloseDocument serializes the valid rows and writes them to
 * the document, the user document and the journal.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.galnolor.mobile.CheckListContainer;
import com.galnolor.mobile.DataLoader2;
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
import com.galnolor.mobile.adapters.SimplePromptedSpinnerAdapter;
import com.galnolor.mobile.datatypes.available_products_t;
import com.galnolor.mobile.datatypes.bool_t;
import com.galnolor.mobile.datatypes.brands_t;
import com.galnolor.mobile.datatypes.currency_t;
import com.galnolor.mobile.datatypes.document_t;
import com.galnolor.mobile.datatypes.highlights_t;
import com.galnolor.mobile.datatypes.manufacturers_t;
import com.galnolor.mobile.datatypes.multichoice_t;
import com.galnolor.mobile.datatypes.note_t;
import com.galnolor.mobile.datatypes.plu_codes_t;
import com.galnolor.mobile.datatypes.products_t;
import com.galnolor.mobile.datatypes.qty_t;
import com.galnolor.mobile.datatypes.selector_t;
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
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class term_presence extends TermPlugin {
	/**
	 * Key of the agreements virtual folder built by vf_agreements; the second KPI also redirects
	 * to it.
	 */
	private static final String VF_AGREEMENTS = "#vf_agreements";
	public static final String DOCTYPE = "presence";
	/**
	 * Switch keys read from the global properties; the defaults differ per key (stock true, prices
	 * and capacity false, preload true).
	 */
	public static final String ENABLE_SHELF_STOCK = "presence->stock";
	public static final String ENABLE_SHELF_PRICES = "presence->prices";
	public static final String ENABLE_PRELOAD = "presence->preload";
	public static final String ENABLE_CAPACITY = "presence->capacity";
	/**
	 * The initial values are overwritten in onCreate, and execute, DocumentView and the row
	 * constructors read the values stored there.
	 */
	private boolean enableStock = true;
	private boolean enablePrices = true;
	private boolean enableCapacity = true;
	/**
	 * Every file parsed in execute keeps only lines whose account token matches this id; rc_id
	 * selects the PLU codes of the retail chain.
	 */
	private String account_id = null;
	private String rc_id = null;

	@Override
	protected View onCreate() {
		final SharedPreferences termParams = termParams();
		final Properties globalParams = globalParams();
		this.account_id = Props.get(termParams, "account.id", null);
		this.rc_id = Props.get(termParams, "account.retail_chain.id", null);
		this.enableStock = Props.get(globalParams, ENABLE_SHELF_STOCK, true);
		this.enablePrices = Props.get(globalParams, ENABLE_SHELF_PRICES, false);
		this.enableCapacity = Props.get(globalParams, ENABLE_CAPACITY, false);
		// True when the presence journal already holds a line for this account; it drives the "+"
		// marker and the route job registration below.
		final boolean isDataFixed = isDataFixed();
		final View v = inflateBaseView(R.layout.plugin_text1_cookie);
		LabelTextView.set(v, R.id.text1, R.string.presence_title);
		LabelTextView.set(v, R.id.text2, isDataFixed ? getString(R.string.plus) : null, true);
		// Each click starts a fresh background load; the loader keeps only a weak reference to
		// this plugin.
		v.setOnClickListener(new OnAtomicClickListener() {
			@Override
			public void onSafeClick(View v) {
				new MainLoader(term_presence.this).execute();
			}
		});
		// The attention mark and the route job appear only while nothing has been recorded and
		// term_route reports the job as needed; otherwise the job is unregistered.
		if( !isDataFixed && term_route.neededJob(termParams, DOCTYPE) ) {
			Visibility.set(v, R.id.attention, View.VISIBLE);
			term_route.registerJob(DOCTYPE, getString(R.string.presence_title));
		} else {
			term_route.unregisterJob(DOCTYPE);
		}
		return v;
	}

	/**
	 * A null document (no non-folder products) or one without virtual folders gives only a toast
	 * instead of opening the editor.
	 */
	private void afterExecute(final Document d) {
		if( d != null && !d.vf.isEmpty() )
			switchToMainLayout( new DocumentView(d) );
		else
			Toast.makeText(baseContext(), R.string.products_empty, Toast.LENGTH_LONG).show();
	}

	/**
	 * Fills every lookup map first and loads products last, because the cookie callback reads the
	 * maps while products_t.Load builds each product's Params. Returns null when no non-folder
	 * product was loaded; the elapsed time is logged in either case.
	 */
	private Document execute() {
		long dt = System.currentTimeMillis();
		final Context context = baseContext();
		final presence_t.List rows = new presence_t.List();
		final vf_products_t.List vf = new vf_products_t.List();
		// Product ids listed in "speclist" for this account; an empty set means the first
		// predicate below does not restrict products.
		final HashSet<String> special = new HashSet<String>();
		final HashMap<String, ArrayList<History>> logs = new HashMap<String, ArrayList<History>>();
		final HashMap<String, Integer> caps = new HashMap<String, Integer>();
		final HashMap<String, Integer> totalStocks = new HashMap<String, Integer>();
		final HashMap<String, Agreement2> agreements2 = new HashMap<String, Agreement2>();
		final HashMap<String, Agreement4> agreements4 = new HashMap<String, Agreement4>();
		final HashMap<String, Double> rrps = new HashMap<String, Double>();
		final HashMap<String, StockHistory> outletStocks = new HashMap<String, StockHistory>();
		final HashMap<String, Container> containers = new HashMap<String, Container>();
		// Only history lines dated today keep their fault ids; faults of older lines are dropped.
		final String today = Global.fmtDate(new Date());

		final products_t.Cookie cookie = new products_t.Cookie();
		final simple_t.List shelf_types = simple_t.Load(context, "shelf_types");
		final simple_t.List fault_types = simple_t.Load(context, "fault_types");
		final boolean preload = Props.get(globalParams(), ENABLE_PRELOAD, true);
		cookie.highlights = highlights_t.Load(context, account_id);
		cookie.signals = signals_t.Load(context, account_id);
		cookie.plu_codes = plu_codes_t.Load(context, rc_id); 
		cookie.brands = brands_t.Load(context, manufacturers_t.Load(context)); 
		cookie.categories = simple_t.Load(context, "categories"); 
		// Both predicates return true for folders (ftype != 0) and for products already in this
		// account's journal. The id-based one otherwise accepts any product when the special list
		// is empty, or only listed products. The data-based one rejects products whose
		// manufacturer is flagged as a competitor.
		cookie.cb = new products_t.Callback() {
			public boolean is(String prod_id, short ftype) {
				return ftype != 0 || special.isEmpty() || special.contains(prod_id) || containers.containsKey(prod_id);
			}
			public boolean is(products_t.Data p) {
				return p.ftype != 0 || p.manuf == null || !p.manuf.competitor || containers.containsKey(p.prod_id);
			}
			// Bundles this product's entries from every map; a product missing from a map simply
			// gets a null field.
			public Object params(products_t.Data p) {
				return Params.createInstance(
					logs.get(p.prod_id),
					agreements2.get(p.prod_id),
					agreements4.get(p.prod_id),
					rrps.get(p.prod_id), 
					caps.get(p.prod_id), 
					totalStocks.get(p.prod_id), 
					outletStocks.get(p.prod_id),
					shelf_types, 
					fault_types
				);
			}
		};

		// In every parser here the first line (n == 0) is skipped, lines with too few tokens are
		// ignored, and returning true keeps the scan going.
		new PlainText(context, "speclist" ){
			protected boolean onParseLine(int n, String[] tokens, int total){
				if( n > 0 && total >= 2 ){
					if( Global.compareID(account_id, tokens[0]) )
						special.add(tokens[1]);
				}
				return true;
			}
		}.load();

		// Journal columns used: 1 account, 3 product id, 4 facing, 5 stock, 6 shelf type, 7 price,
		// 8 promo, 9 discount, 10 note, 11 capacity, 12 fault ids. A product seen on several lines
		// keeps one Container, and later lines call def on the existing objects instead of
		// replacing them.
		new PlainText(context, JournalManager.journalName(DOCTYPE), "/profile/logs" ) {
			protected boolean onParseLine(int n, String[] tokens, int total) {
				if( n > 0 && total >= 13 ) {
					if( Global.compareID(account_id, tokens[1]) ) {
						// The Container's value objects become the fields of the presence row
						// built below, so the row and the container share them.
						Container c = containers.get(tokens[3]);
						if( c == null ) {
							c = new Container();
							containers.put(tokens[3], c);	
						}
						if( c.facing != null ) {
							c.facing.def( Global.strtoi(tokens[4]), false );
						} else {
							c.facing = qty_t.createInstance(Global.strtoi(tokens[4]), false);
						}
						if( c.stock != null ) {
							c.stock.def( Global.strtoi(tokens[5]), false );
						} else {
							c.stock = qty_t.createInstance(Global.strtoi(tokens[5]), false);
						}
						if( c.type != null ) {
							c.type.def( simple_t.find(shelf_types, tokens[6]), false );
						} else {
							c.type = selector_t.createInstance(simple_t.find(shelf_types, tokens[6]), false);
						}
						if( c.price != null ) {
							c.price.def( Global.strtof(tokens[7]), false );
						} else {
							c.price = currency_t.createInstance(Global.strtof(tokens[7]), false);
						}
						if( c.promo != null ) {
							c.promo.def( Global.strtof(tokens[8]), false );
						} else {
							c.promo = currency_t.createInstance(Global.strtof(tokens[8]), false);
						}
						if( c.discount != null ) {
							c.discount.def( Global.strtob(tokens[9]), false );
						} else {
							c.discount = bool_t.createInstance(Global.strtob(tokens[9]), false);
						}
						if( c.note != null ) {
							c.note.def( tokens[10], false );
						} else {
							c.note = note_t.createInstance(tokens[10], false);
						}
						if( c.capacity != null ) {
							c.capacity.def( Global.strtoi(tokens[11]), false );
						} else {
							c.capacity = qty_t.createInstance(Global.strtoi(tokens[11]), false);
						}
						if( c.faults != null ) {
							c.faults.def( uids_t.createInstance(tokens[12]), false );
						} else {
							c.faults = multichoice_t.createInstance( uids_t.createInstance(tokens[12]), false);
						}
					}
				}
				return true;
			}
		}.load();


		// History columns: 0 date, 1 account, 2 product id, 3 facing, 4 stock, 5 capacity, 6 shelf
		// type, 7 price, 8 promo, 9 discount, 10 note, 11 fault ids, 12 recent flag. Entries are
		// appended in file order; the first one feeds preloading, and the first three are shown in
		// the dialog.
		new PlainText(context, "presences_history") {
			protected boolean onParseLine(int n, String[] tokens, int total) {
				if( n > 0 && total >= 13 ) {
					if( Global.compareID(account_id, tokens[1]) ) {
						String prod_id = tokens[2];
						ArrayList<History> log = logs.get(prod_id);
						if( log == null ){
							log = new ArrayList<History>();
							logs.put(prod_id, log);
						}
						final History h = new History(
							Global.strtodate(tokens[0]), 
							Global.strtoi(tokens[3]), 
							Global.strtoi(tokens[4]), 
							simple_t.find(shelf_types, tokens[6]), 
							Global.strtof(tokens[7]), 
							Global.strtof(tokens[8]), 
							Global.strtob(tokens[9]),
							tokens[10],
							Global.equalsDate(tokens[0], today) ? uids_t.createInstance(tokens[11]) : null,
							Global.strtob(tokens[12])
						);
						log.add( h );
						// capacity: the first positive value found in the history
						if( !caps.containsKey(prod_id) ) {
							final int c = Global.strtoi(tokens[5]);
							// With capacities 0, 12 and 20 on three lines for one product, 0 is
							// skipped and 12 is stored; 20 is then ignored because the key already
							// exists.
							if( c > 0 )
								caps.put(prod_id, c);
						}
					}
				}
				return true;
			}
		}.load();

		// Columns: account, product id, agreed facing, union cookie. A later line for the same
		// product replaces the earlier one.
		new PlainText(context, "agreements2") {
			protected boolean onParseLine(int n, String[] tokens, int total) {
				if( n > 0 && total >= 4 ){
					if( Global.compareID(account_id, tokens[0]) )
						agreements2.put( tokens[1], new Agreement2(Global.strtoi(tokens[2]), tokens[3]) );
				}
				return true;
			}
		}.load();

		// When prices are disabled this map stays empty, so no product gets an Agreement4 and no
		// price-agreement text is shown.
		if( enablePrices ) {
			new PlainText(context, "agreements4") {
				protected boolean onParseLine(int n, String[] tokens, int total) {
					if( n > 0 && total >= 6 ){
						if( Global.compareID(account_id, tokens[0]) )
							agreements4.put( tokens[1], new Agreement4(tokens[2], Global.strtodate(tokens[3]), Global.strtodate(tokens[4]), tokens[5]) );
					}
					return true;
				}
			}.load();
		}

		new PlainText(context, "recom_retail_prices") {
			protected boolean onParseLine(int n, String[] tokens, int total) {
				if( n > 0 && total >= 3 ){
					// An empty account token makes the recommended price apply to every account.
					// Account-specific and general lines write the same key, so whichever comes
					// later in the file wins.
					if( Global.isEmptyString(tokens[0]) || Global.compareID(account_id, tokens[0]) )
						rrps.put( tokens[1], Global.strtof(tokens[2]) );
				}
				return true;
			}
		}.load();

		// Columns: account, product id, stock date, quantity, in/out flag; the last line per
		// product wins.
		new PlainText(context, "outlet_stocks") {
			protected boolean onParseLine(int n, String[] tokens, int total) {
				if( n > 0 && total >= 5 ){
					if( Global.compareID(account_id, tokens[0]) ){
						outletStocks.put( tokens[1], new StockHistory(Global.strtodate(tokens[2]), Global.strtoi(tokens[3]), Global.strtob(tokens[4])) );
					}
				}
				return true;
			}
		}.load();

		// Stock journal columns: 1 account, 3 product id, 4 quantity; the last line per product
		// wins.
		new PlainText(context, JournalManager.journalName("stock"), "/profile/logs" ) {
			protected boolean onParseLine(int n, String[] tokens, int total) {
				if( n > 0 && total >= 5 ) {
					if( Global.compareID(account_id, tokens[1]) ) {
						totalStocks.put( tokens[3], Global.strtoi(tokens[4]) );
					}
				}
				return true;
			}
		}.load();

		// Must run after all the loaders above, since the callback reads their maps while each
		// product's Params is built.
		final products_t.List products = products_t.Load(context, cookie);
		Document doc = null;
		// A product list made only of folders yields no document.
		if( products != null && !products.isEmpty() && products.sizeWithoutFolders() > 0 ) {
			for( products_t.Data p : products ) {
				// Rows are created only for non-folder products, and each is created non-removable
				// (false). A product in the journal gets a row backed by its Container. Otherwise,
				// with preload on, its first history entry is used only if it is flagged recent
				// and has a positive facing or stock.
				if( p.ftype == 0 ) {
					if( containers.containsKey(p.prod_id) ) {
						rows.add( new presence_t.Data(p, containers.get(p.prod_id), false, enableStock, enablePrices, enableCapacity) );
					} else if( preload ) {
						if( p.params != null ) {
							final ArrayList<History> log = ((Params)p.params).log;
							if( log != null && !log.isEmpty() ) {
								final History h = log.get(0);
								if( h != null && h._isRecentData && (h.facing > 0 || h.stock > 0) ) {
									rows.add( new presence_t.Data(p, h, false, enableStock, enablePrices, enableCapacity) );
								}
							}
						}
					}
				}
			}
			vf.add( vf_products_t.vf_all(context, products) );
			vf.add( vf_products_t.vf_matrix(context, products, account_id) );
			vf.add( vf_products_t.vf_priorities(context, products) );
			// Only products whose agreed facing is positive enter the agreements folder.
			vf.add( vf_agreements(context, products, _significantKeys(agreements2)) );
			vf.add( vf_products_t.vf_sales(context, products, account_id) );
		    vf.add( vf_products_t.vf_novelties(context, products) );
		    vf.add( vf_products_t.vf_promo(context, products) );
		    vf.add( vf_products_t.vf_signals(context, products) );
		    vf.add( vf_products_t.vf_available(context, products, available_products_t.Load(context, account_id)) );
			vf.add( vf_products_t.vf_other(context, products, account_id) );
			vf.add( vf_products_t.hierarchy(products) );
			doc = new Document(rows, vf, products);
		}
		// Reports the load time in seconds with two decimals; for example, 1530 ms prints "L =
		// 1.53 secs".
		Log.i("GALNOLOR", String.format("term_%1$s: L = %2$.2f secs", DOCTYPE, ((double)(System.currentTimeMillis() - dt)) / 1000) );
		return doc;
	}

	/**
	 * The callback returns false once a matching account line is seen, and the flag records the
	 * match.
	 */
	private boolean isDataFixed() {
		final AtomicBoolean flag = new AtomicBoolean(false);
		new PlainText(baseContext(), JournalManager.journalName(DOCTYPE), "/profile/logs" ) {
			protected boolean onParseLine(int n, String[] tokens, int total) {
				if( n > 0 && total >= 2 ) {
					if( Global.compareID(account_id, tokens[1]) ) {
						flag.set(true);
					}
				}
				return !flag.get();
			}
		}.load();
		return flag.get();
	}

	@Override
	public int getSupportedScreens() {
		return MAIN_SCREEN_ACTIVITY;
	}

/////////////////////////// IMPLEMENTATIONS /////////////////////////////////////////////////////////////////////

	private class Document extends DocumentData {
		final presence_t.List rows;
		final vf_products_t.List vf;
		final products_t.List products; 
		final products_t.Index barcodesIndex;
		final HashMap<String, products_t.List> unionsIndex;

		Document(final presence_t.List rows, final vf_products_t.List vf, final products_t.List products) {
			// Creation date and the current location are taken when the document is built, not
			// when it is closed.
			super(termParams(), new Date(), myLoc().get());	
			this.rows = rows;
			this.vf = vf;
			this.products = products;
			this.barcodesIndex = products_t.barcodesIndex(products);
			// May be null when no product has an agreement cookie; KPI code checks for that.
			this.unionsIndex = unionsIndex(products);
		}

		/**
		 * Adds the count of valid rows to the base packet parameters.
		 */
		public PacketParams getParams(final Date date, final Location loc, final long docId) {
			final PacketParams params = super.getParams(date, loc, docId);
			params.put("rows", rows() );
			return params;
		}

		/**
		 * Serializes only rows with at least one valid field, numbering them consecutively. For
		 * example, rows A (invalid), B and C get row_no 0 and 1, so skipped rows leave no gaps.
		 */
		public ArrayList<PacketParams> getRows() {
			final ArrayList<PacketParams> c = super.getRows();
			presence_t.Data c1;
			int size = rows.size();
			for (int i = 0, row_no = 0; i < size; i++) {
				c1 = rows.get(i);
				if( !c1.isValid() )
					continue; 
				final PacketParams p = new PacketParams();
				p.put("row_no", row_no++);
				p.put("prod_id", c1.p.prod_id,  true);
				p.put("facing", c1.facing.get());
				if( c1.enableStock )
					p.put("stock", c1.stock.get());
				// Shelf type is sent only when the row has a positive facing or stock.
				if( c1.facing.get() > 0 || c1.stock.get() > 0 )
					p.put("shelf_type_id", simple_t.ID(c1.type.get()), true);
				if( c1.enablePrices ) {
					final Params pp = (Params) c1.p.params;
					// Price and promo go out only when positive, and discount only alongside a
					// promo. rrp is sent whenever the product has Params, even when no recommended
					// price was loaded.
					if( c1.price.get() > 0 )
						p.put("price", c1.price, 2);
					if( c1.promo.get() > 0 )
						p.put("promo", c1.promo, 2);
					if( !c1.note.isEmpty() )
						p.put("note", c1.note.get(), true);
					if( c1.promo.get() > 0 )
						p.put("discount", c1.discount);
					if( pp != null )
						p.put("rrp", pp.rrp, 2); 
				}
				if( c1.enableCapacity )
					p.put("capacity", c1.capacity.get());
				p.put("fault_type_ids", uids_t.dump(c1.faults.get()), true);
				// scratch is the history date a preloaded row came from; it is null once the row
				// has been edited.
				p.put("scratch", Global.fmtDate(c1.scratch), false);
				c.add(p);
			}
			return c;
		}

		/**
		 * A document can be saved only when some row holds data and no row fails the completeness
		 * checks of presence_t.Data.incompleteData.
		 */
		public boolean isValid() { 
			return rows.isValid() && !rows.incompleteData(); 
		}

		public boolean isEmpty() { 
			return !rows.isValid(); 
		}

		int rows() { 
			return rows.rows(); 
		}

		/**
		 * Groups products by their agreement2 cookie so that products sharing one agreement can
		 * pool their agreed facings. Products without Params, agreement or cookie are skipped, so
		 * every listed member has a non-null agreement2.
		 */
		private HashMap<String, products_t.List> unionsIndex(final products_t.List products) {
			final HashMap<String, products_t.List> uiagreements = new HashMap<String, products_t.List> ();
			final int n = products.size();
			for(int i = 0; i < n; i++) {
				final products_t.Data p = products.get(i);
				if( p == null )
					continue;
				final Params params = (Params) p.params; 
				if( params == null || params.agreement2 == null || Global.isEmptyString(params.agreement2.cookie) )
					continue;
				products_t.List i2; 
				if( (i2 = uiagreements.get(params.agreement2.cookie)) == null ) {
					i2 = new products_t.List();
					uiagreements.put(params.agreement2.cookie, i2);
				}
				i2.add(p);	
			}
			// Returns null instead of an empty map when no product has a cookie.
			return uiagreements.isEmpty() ? null : uiagreements;
		}

	} // End of local class Document 

	/**
	 * Editor screen: document rows and product list, signal warnings, two KPI bars, and QtyDialog
	 * for edits.
	 */
	private class DocumentView extends DocumentLayout_L_products {
		/**
		 * Both targets are computed once in the constructor from all products, not only from rows.
		 * matrixValue is the count of matrix products; facingTargetValue is the sum of positive
		 * agreed facings.
		 */
		private int matrixValue;
		private int facingTargetValue;
		private final Document doc;
		private final int []colors;
		private final String totalsFormat;
		private final String incompleteFormat;
		private final String signalFormat;
		private final String delim;
		/**
		 * Dialog results land here, and each change ends with invalidate so the list and the KPIs
		 * are recomputed.
		 */
		private final QtyDialog.Callback callback = new QtyDialog.Callback() {
			public void set(final presence_t.Data row, final int facing, final int stock, final simple_t.Data type, final double price, final double promo, 
					final boolean discount, final String note, final int capacity, final HashSet<String> faults) {
				row.set(facing, stock, type, price, promo, discount, note, capacity, faults);
				invalidate();
			}

			public void add(final presence_t.Data row, final int facing, final int stock, final simple_t.Data type, final double price, final double promo, 
					final boolean discount, final String note, final int capacity, final HashSet<String> faults) {
				// A new row is filled only if the list accepted it; a product id already in the
				// list is rejected.
				if( doc.rows.add(row) ) {
					set(row, facing, stock, type, price, promo, discount, note, capacity, faults);
				}
			}

			public void remove(final presence_t.Data row) {
				// A non-removable row is never taken out of the list, only cleared; a removable
				// row is cleared only after its removal succeeds.
				if( !row.removable || doc.rows.remove(row) ) {
					row.suppress();
					invalidate();
				}
			}

			public void showDialog(EmbeddedDialog dialog) {
				attachEmbeddedDialog(dialog);
			}

			public void hideDialog(EmbeddedDialog dialog) {
				detachEmbeddedDialog(dialog);
			}
		};

		/**
		 * Order of runnables must match the R.array.presence_kpi_name entries, since both are
		 * indexed by i.
		 */
		private final static int KPI_COUNT = 2;
		private final KpiParams[] kpis = new KpiParams[KPI_COUNT];
		private final CalculationInterface[] runnables = {
			new CalculationInterface() {
				int targetValue() { 
					return matrixValue; 
				}

				// Counts matrix rows with a positive stock or facing. For example, 5 matrix rows
				// of which 3 have facing or stock give 3 against a target equal to all matrix
				// products.
				int actualValue() {
					presence_t.Data c;
					int value = 0;
					final int n = doc.rows.size();
					for(int i = 0; i < n; i++) {
						c = doc.rows.get(i);
						if( c != null && c.p.vfs.contains("#vf_matrix") && (c.stock.get() > 0 || c.facing.get() > 0) )
							value++;
					}
					return value;
				}

				String redirectFolder() {
					return "#vf_matrix";
				}
			},

			new CalculationInterface() {
				int targetValue() { 
					return facingTargetValue; 
				}

				// Groups rows by agreement cookie, or by product id when there is none. x is the
				// agreed facing: the sum over all union members when the union has more than one
				// product, else the row's own. y is the recorded facing summed over the group's
				// rows, and each group contributes min(x, y).
				int actualValue() {
					presence_t.Data c;
					Params p;
					final HashMap<String, XY> xy = new HashMap<String, XY>();
					int value = 0;
					final int n = doc.rows.size();
					for(int i = 0; i < n; i++) {
						c = doc.rows.get(i);
						if( c == null || (p = (Params)c.p.params) == null || p.agreement2 == null )
							continue;	
						String cookie = p.agreement2.cookie;
						if( Global.isEmptyString(cookie) )
							cookie = c.p.prod_id;
						XY xy2 = xy.get(cookie);
						if( xy2 == null ) {
							xy2 = new XY();
							if( doc.unionsIndex != null && !Global.isEmptyString(p.agreement2.cookie) ) {
								final products_t.List i2 = doc.unionsIndex.get(p.agreement2.cookie);
								final int n2 = i2 == null ? 0 : i2.size();
								if( n2 > 1 ) {
									for(int i2i = 0; i2i < n2; i2i++) 
										xy2.x+= ((Params)(i2.get(i2i).params)).agreement2.facing;
								} else {
									xy2.x = p.agreement2.facing; 						
								}
							} else {
								xy2.x = p.agreement2.facing; 						
							}
							xy.put(cookie, xy2);
						}
						xy2.y+=c.facing.get();
					}
					int max = 0;
					for(Map.Entry<String, XY> i : xy.entrySet()) {
						XY xy3 = i.getValue(); 
						value+=Math.min(xy3.x, xy3.y);
						max+=xy3.y;
					}
					// Example: union A+B agreed 3+2 gives x=5; recorded A=4, B=0 gives y=4 and
					// contributes 4. Product C agreed 2 with facing 3 contributes 2, so value 6
					// and max 7. Against target 7, 6 is returned. Once value reaches the target or
					// equals max, max is returned instead.
					return (value >= targetValue() || value >= max) ? (max) : (value);
				}

				String redirectFolder() {
					return VF_AGREEMENTS;
				}

				// Per-group accumulator: x is the agreed facing, y the recorded facing.
				class XY {
					int x=0; 
					int y=0; 

					XY() {

					}
				}
			},
		};

		/**
		 * Builds the signal warnings and KPI panel, then calls postInit and changeStatus last,
		 * because changeStatus reads the kpis array filled here.
		 */
		DocumentView(final Document doc) {
			super(baseContext(), layoutInflater(), doc.vf, doc.barcodesIndex, R.string.presence_title);
			final simple_t.List signals = new simple_t.List();
			final ViewGroup parent = (ViewGroup) inflateBaseView(R.layout.row_container);
			final String[] kpi_names = context.getResources().getStringArray(R.array.presence_kpi_name);
			this.matrixValue = 0;
			this.facingTargetValue = 0;
			this.doc = doc;
			this.totalsFormat = getString(R.string.document_totals);
			this.incompleteFormat = getString(R.string.presence_incomplete);
			this.signalFormat = getString(R.string.signal_warning);
			this.delim = getString(R.string.tag_delim);
			this.colors = new int[] {
				context.getResources().getColor(R.color.infocolor), 
				context.getResources().getColor(R.color.alertcolor)
			};
			{
				products_t.Data p;
				Params pp;
				signals_t.Data s;
				int m;
				int n = doc.products.size();
				for(int i = 0; i < n; i++) {
					p = doc.products.get(i);
					pp = (Params) p.params;
					matrixValue+= ( p.vfs.contains("#vf_matrix") ? 1 : 0 );
					// Non-positive agreed facings add nothing to the target.
					facingTargetValue+= ( (pp == null || pp.agreement2 == null ) ? 0 : (pp.agreement2.facing > 0 ? pp.agreement2.facing : 0) );
					m = p.signals == null ? 0 : p.signals.size();
					for(int i2 = 0; i2 < m; i2++) {
						s = p.signals.get(i2);
						// Signal types are deduplicated by id, so each type produces one warning
						// however many products carry it.
						if( s == null || s.type == null || simple_t.contains(signals, s.type.id) )
							continue;
						signals.add(s.type);
					}
				}
			}

			final int signalsCount = signals.isEmpty() ? 0 : signals.size();
			for(int i2 = 0; i2 < signalsCount; i2++) {
				attachSignalView( signals.get(i2) );
			}

			for( int i = 0; i < KPI_COUNT; i++ ){
				final KpiParams kpi = new KpiParams();
				final CalculationInterface ri = this.runnables[i];
				final int targetValue = ri.targetValue();
				final String vf = ri.redirectFolder();
				// A KPI with target 0 is not built and stays null; changeStatus skips it, which
				// also avoids dividing by zero.
				if( targetValue > 0 ) { 
					kpi.baseView = inflater.inflate(R.layout.kpi, parent, false);
					kpi.pgbarView = (ProgressBar) kpi.baseView.findViewById(R.id.pgbar1);	
					kpi.drawable = (TransitionDrawable) kpi.pgbarView.getBackground();
					kpi.percentageView = (TextView) kpi.baseView.findViewById(R.id.percentage);
					kpi.actualView = (TextView) kpi.baseView.findViewById(R.id.actual);
					kpi.runnable = this.runnables[i];
					LabelTextView.set(kpi.baseView, R.id.text1, kpi_names[i]);
					LabelTextView.set(kpi.baseView, R.id.target, Global.fmtInteger(targetValue) );
					// A delimiter is inserted only before the second and later KPI views.
					if( parent.getChildCount() > 0 )
						inflater.inflate(R.layout.vdelimiter1f, parent);
					if( vf != null ) {
						kpi.baseView.setOnClickListener(new OnAtomicClickListener() {
							@Override
							public void onSafeClick(View v) {
								redirectTo( doc.vf.find(vf) );
							}
						});
					}
			    	parent.addView(kpi.baseView);
			    	this.kpis[i] = kpi;
				} else {
					this.kpis[i] = null;
				}
			}

			// The KPI panel is attached only when at least one KPI has a positive target.
			if( parent.getChildCount() > 0 )
				attachWarningView("2-kpis", parent);

			postInit();
			changeStatus();
		}

		@Override
		protected void back() {
			super.back();
			hideSoftKeyboard(baseView);
			switchToMainLayout();
		}

		protected boolean isValidDocument(){ 
			return doc.isValid(); 
		}

		protected boolean isEmptyDocument(){ 
			return doc.isEmpty(); 
		}

		/**
		 * One set of params and rows is built and passed to the document compiler, the user
		 * document and the journal writer, then the document counter is incremented.
		 */
		protected void onCloseDocument(){
			final Date date = new Date();
			final long docId = getDocId();
			final Location loc = myLoc().get();
			final PacketParams params = doc.getParams(date, loc, docId);
			final ArrayList<PacketParams> rows = doc.getRows();
			final document_t docs = document_t.getInstance(context, globalParams(), DOCTYPE);
			docs.compile(date, params, rows);
			final user_document_t user_doc = user_document_t.getInstance(context, globalParams(), termParams(), doc.createdDate, DOCTYPE);
			user_doc.compile(date, loc, docId, doc.rows());
			JournalManager.getInstance(context, DOCTYPE).write(params, rows);
			incrementDocumentCounter();
		}

		/**
		 * Shows the valid row count and, when any row fails incompleteData, how many do, joined
		 * with the tag delimiter and rendered as HTML.
		 */
		protected Spanned extraInfo(){
			final ArrayList<String> s = new ArrayList<String>();
			{
				s.add(String.format( totalsFormat, doc.rows.rows() )); // valid rows
				presence_t.Data p;
				int n = doc.rows.size();
				int incomplete = 0;
				for(int i = 0; i < n; i++) {
					p = doc.rows.get(i);
					if( p.incompleteData() )
						incomplete++;
				}
				if( incomplete > 0 )
					s.add(String.format( incompleteFormat, incomplete ));
			}
			return Html.fromHtml( TextUtils.join(delim, s) );
		}

		protected int docRows() { 
			return doc == null ? 0 : doc.rows.size(); 
		}

		protected Object docItem(int n) { 
			return doc.rows.get(n);
		}

		/**
		 * Recycles row views through the Row holder stored in the tag. The drop button appears for
		 * removable rows or rows with quantities; a click removes a removable row or clears a
		 * fixed one.
		 */
		protected View docView(int n, View v, ViewGroup p){
			final presence_t.Data d = doc.rows.get(n); 
			final Row row;
			if( v == null ) {
	        	v = inflater.inflate(rowLayout(), p, false);
	            v.setTag( (row = new Row(context, v)) );
	        } else {
	        	row = (Row) v.getTag();
	        }
			row.set( 
				d, 
				n % 2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even,
				(d.removable || d.facing.get() > 0 || d.stock.get() > 0) ? new OnAtomicClickListener() {
					public void onSafeClick(View view) {
						if( !d.removable || doc.rows.remove(d) ) {
							d.suppress();
							invalidate();
						}
					}
				} : null
			);
			return v;
		}

		/**
		 * Product list row: d is null for a product without a presence row, which hides the drop
		 * button and the value groups.
		 */
		public View prodView(int n, View v, ViewGroup p) {
			final Row row;
			if( v == null ) {
	        	v = inflater.inflate(rowLayout(), p, false);
	            v.setTag( (row = new Row(context, v)) );
	        } else {
	        	row = (Row) v.getTag();
	        }
	        final products_t.Data c1 = dataList.get(n);
	        final presence_t.Data d = doc.rows.find(c1.prod_id); 
			row.set( 
				c1,
				d,
				n % 2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even,
				(d != null && (d.removable || d.facing.get() > 0 || d.stock.get() > 0)) ? new OnAtomicClickListener() {
					public void onSafeClick(View view) {
						if( !d.removable || doc.rows.remove(d) ) {
							d.suppress();
							invalidate();
						}
					}
				} : null
			);
			return v;
		}

		protected void docItemClick(AdapterView<?> parent, View v, int position, long id ){
			qtyDialog( (presence_t.Data) docItem(position), false, callback );
		}

		/**
		 * Opens the dialog on the matching row, or on a new removable row when the product has
		 * none yet.
		 */
		protected void prodItemClick(AdapterView<?> parent, View v, int position, long id ){
			qtyDialog( dataList.get(position), callback );
		}

		protected boolean docItemLongClick(AdapterView<?> parent, View v, int position, long id ){
			viewProductImage( ((presence_t.Data) docItem(position)).p );
			return true;
		}

		protected void attachProduct(final products_t.Data p){
			qtyDialog( p, callback );
		}

		protected void viewProductImage(final products_t.Data p){
			if( p != null && p.image != null )
				viewImage(p.image);
		}

		/**
		 * Picks one of four row layouts from the stock and prices switches; Row tolerates the
		 * views missing from each.
		 */
		private int rowLayout(){
			if( enableStock && enablePrices )
				return R.layout.term_presence_row2;
			else if( enablePrices )
				return R.layout.term_presence_row3;
			else if( enableStock )
				return R.layout.term_presence_row0;
			return R.layout.term_presence_row1;
		}

		/**
		 * Percentage is actual*100/target. For example, 6 of 7 gives about 85.7, shown with
		 * decimals in the alert color and drawn as progress 85. At 100 or more it is shown as an
		 * integer in the info color.
		 */
		private void changeStatus() {
			int n = KPI_COUNT;
			KpiParams p;
			for(int i = 0; i < n; i++) {
				p = kpis[i];
				if( p == null )
					continue;
				final int actual = p.runnable.actualValue();
				final int target = p.runnable.targetValue();
				final double percentage = (((double) actual) * 100) / ((double) target);
				LabelTextView.set(p.percentageView, ( percentage < 100 ? Global.fmtPercentageL(percentage) : Global.fmtPercentageL((int) percentage) ));
				LabelTextView.set(p.actualView, Global.fmtInteger(actual));
				p.percentageView.setTextColor( colors[( percentage < 100 ? 1 : 0 )] );
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
					p.pgbarView.setProgress((int) percentage, true);
				} else {
					p.pgbarView.setProgress((int) percentage);
				}
				// transitionCompleted records the drawable's state so the transition runs once
				// when crossing 100 and reverses once when dropping below.
				if( percentage < 100 ) {
					if( p.transitionCompleted )
						p.drawable.reverseTransition(250);
					p.transitionCompleted = false;
				} else {
					if( !p.transitionCompleted )
						p.drawable.startTransition(250);
					p.transitionCompleted = true;
				}
			}
			setDoneEnabled( doc.isValid() );
			refreshDocument();
		}

		/**
		 * A new row is not inserted here; it enters the list only when the dialog saves through
		 * Callback.add.
		 */
		void qtyDialog(final products_t.Data p, final QtyDialog.Callback callback) {
			final presence_t.Data c = doc.rows.find(p.prod_id);
			final boolean newRow = c == null;
			qtyDialog( (c == null ? new presence_t.Data(p, true, enableStock, enablePrices, enableCapacity) : c), newRow, callback ); 
		}

		void qtyDialog(final presence_t.Data c, final boolean newRow, final QtyDialog.Callback callback) {
			new QtyDialog(context, inflater, c, newRow, callback).show();
		}

		/**
		 * Redraws the product list and recomputes KPIs and the Done state after any row change.
		 */
		private void invalidate(){
			refreshProducts();
			changeStatus();
		}

/////////////////////////// SIGNALS ///////////////////////////////////////////////////////////////

		private View signalView(final simple_t.Data sig){
			final View v = inflateBaseView(R.layout.row_warning);
			LabelTextView.set(v, R.id.text, String.format(signalFormat, sig.descr));
			return v;
		}

		/**
		 * The warning key is "1-sig" plus the type id. A click opens that signal's virtual folder
		 * and removes the warning only if the redirect succeeded.
		 */
		private void attachSignalView(final simple_t.Data s) {
			final String code = String.format("1-sig%1$s", s.id);
			final View v = signalView(s);
			v.setOnClickListener( new OnAtomicClickListener() {
				public void onSafeClick(View v) {
					if( redirectTo( doc.vf.find( String.format("#vf_signals/%s", s.id) ) ) )
						detachWarningView(code);
				}
			});
			attachWarningView(code, v);
		}

////////////////////////// END SIGNALS ///////////////////////////////////////////////////////////////
			
	} // End of local class DocumentView

	/**
	 * Presence row model and the list that indexes rows by product id.
	 */
	private static class presence_t {
		/**
		 * One product's recorded values as value objects, which the dialog edits and getRows
		 * serializes.
		 */
		private static class Data {
			final products_t.Data p;
			final qty_t facing; 
			final qty_t stock; 
			final selector_t type;
			final currency_t price; 
			final currency_t promo;
			final bool_t discount; 
			final note_t note;
			final qty_t capacity;
			final multichoice_t faults;
			final boolean removable;
			final boolean enableStock;
			final boolean enablePrices;
			final boolean enableCapacity;
			/**
			 * Date of the history entry a preloaded row was copied from; rows with it set are
			 * drawn in the alert color, and their dialog can save unchanged values.
			 */
			Date scratch = null;

			/**
			 * Empty row; only capacity is prefilled, from the first positive history capacity.
			 */
			Data(products_t.Data p, boolean removable, boolean enableStock, boolean enablePrices, boolean enableCapacity) {
				final Params params = (Params) p.params;
				this.p = p;
				this.facing = qty_t.createInstance();
				this.stock = qty_t.createInstance();
				this.type = selector_t.createInstance();
				this.price = currency_t.createInstance();
				this.promo = currency_t.createInstance();
				this.discount = bool_t.createInstance();
				this.note = note_t.createInstance();
				this.capacity = qty_t.createInstance(params == null || params.capacity == null ? 0 : params.capacity);
				this.faults = multichoice_t.createInstance();
				this.removable = removable;
				this.enableStock = enableStock; 
				this.enablePrices = enablePrices;
				this.enableCapacity = enableCapacity;
			}

			/**
			 * Copies the positive or present history values with flag true; discount is copied
			 * with flag false.
			 */
			Data(products_t.Data p, final History h, boolean removable, boolean enableStock, boolean enablePrices, boolean enableCapacity) {
				final Params params = (Params) p.params;
				this.p = p;
				this.facing = h.facing > 0 ?  qty_t.createInstance(h.facing, true) : qty_t.createInstance();
				this.stock = h.stock > 0 ?  qty_t.createInstance(h.stock, true) : qty_t.createInstance();
				this.type = h.type != null ?  selector_t.createInstance(h.type, true) : selector_t.createInstance();
				this.price = h.price > 0 ?  currency_t.createInstance(h.price, true) : currency_t.createInstance();
				this.promo = h.promo > 0 ?  currency_t.createInstance(h.promo, true) : currency_t.createInstance();
				this.discount = bool_t.createInstance(h.discount, false);
				this.note = !Global.isEmptyString(h.note) ? note_t.createInstance(h.note, true) : note_t.createInstance();
				this.capacity = qty_t.createInstance(params == null || params.capacity == null ? 0 : params.capacity);
				this.faults = h.faults != null ?  multichoice_t.createInstance(h.faults, true) : multichoice_t.createInstance();
				this.scratch = h.fix_date;
				this.removable = removable;
				this.enableStock = enableStock; 
				this.enablePrices = enablePrices;
				this.enableCapacity = enableCapacity;
			}

			/**
			 * Takes the Container's objects themselves, so edits to the row also change the
			 * container's values.
			 */
			Data(products_t.Data p, final Container container, boolean removable, boolean enableStock, boolean enablePrices, boolean enableCapacity) {
				this.p = p;
				this.facing = container.facing;
				this.stock = container.stock;
				this.type = container.type;
				this.price = container.price;
				this.promo = container.promo;
				this.discount = container.discount;
				this.note = container.note;
				this.capacity = container.capacity;
				this.faults = container.faults;
				this.removable = removable;
				this.enableStock = enableStock; 
				this.enablePrices = enablePrices;
				this.enableCapacity = enableCapacity;
			}

			/**
			 * A row counts once any one of its fields is valid.
			 */
			boolean isValid(){
				return facing.isValid() || stock.isValid() || type.isValid() || 
					price.isValid() || promo.isValid() || discount.isValid() || 
					note.isValid() || capacity.isValid() || faults.isValid();
			}

			/**
			 * For example, with stock enabled, facing 3 and stock 2 is incomplete. A row with
			 * quantity is also incomplete without price or promo when prices are on, or without
			 * capacity when capacity is on.
			 */
			boolean incompleteData(){
				final boolean hasQty = facing.get() > 0 || stock.get() > 0; // facing or stock filled
				return ( enableStock && facing.get() > stock.get() ) || (enablePrices && hasQty && price.get() == 0 && promo.get() == 0) || 
					(enableCapacity && hasQty && capacity.get() == 0 );
			}

			/**
			 * Clears scratch, so an edited row is no longer treated as copied from history.
			 */
			void set(int facing, int stock, simple_t.Data type, double price, double promo, boolean discount, String note, int capacity, HashSet<String> checkedAttrs){
				this.facing.set(facing);
				this.stock.set(stock);
				this.type.set(type);
				this.price.set(price);
				this.promo.set(promo);
				this.discount.set(discount);
				this.note.set(note);
				this.capacity.set(capacity);
				this.faults.set( uids_t.createInstance(checkedAttrs) );
				this.scratch = null;
			}

			/**
			 * Resets every field; a non-removable row stays in the list with empty values.
			 */
			void suppress() {
				set(0, 0, null, 0, 0, false, null, 0, null);
			}
		}

		/**
		 * add, remove and clear keep the prod_id index in step with the list, so find is a map
		 * lookup.
		 */
		private static class List extends ArrayList<Data> {
			private final HashMap<String, Data> index = new HashMap<String, Data>();

			boolean isValid(){
				int n = size();
				for(int i = 0; i < n; i++)
					if( get(i).isValid() )
						return true;
				return false;
			}

			boolean incompleteData(){
				int n = size();
				for(int i = 0; i < n; i++)
					if( get(i).incompleteData() )
						return true;
				return false;
			}

			Data find(final String prod_id){
				return index.get(prod_id);
			}

			int rows() { 
				int count = 0, n = size();
				for(int i = 0; i < n; i++)
					count+= ( get(i).isValid() ? 1 : 0);
				return count; 
			}

			@Override
			public synchronized boolean add(Data e){
				// A second row for the same product id is rejected and add returns false.
				if( !index.containsKey(e.p.prod_id) ){
					index.put(e.p.prod_id, e);
					return super.add(e);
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
				Data c = (Data) o;
				// Only removable rows can be removed; for others this returns false without
				// touching list or index.
				return c != null && c.removable && 
					index.containsKey(c.p.prod_id) && index.remove(c.p.prod_id) != null && super.remove(o);
			}
		}
	} // end of class presence_t

	/**
	 * Fields stay null until the first journal line for the product fills them.
	 */
	private static class Container {
		qty_t facing;
		qty_t stock;
		qty_t capacity;
		selector_t type;
		currency_t price;
		currency_t promo;
		bool_t discount;
		note_t note;
		multichoice_t faults;

		Container() {
			this.facing = null;
			this.stock = null;
			this.capacity = null;
			this.type = null;
			this.price = null;
			this.promo = null;
			this.discount = null;
			this.note = null;
			this.faults = null;
		}
	}

	/**
	 * One history line; faults are set only for lines dated today, and _isRecentData comes from
	 * the last column.
	 */
	private static class History {
		final Date fix_date; 
		final int facing;
		final int stock;
		final simple_t.Data type;
		final double price; 
		final double promo; 
		final boolean discount; 
		final String note;
		final uids_t faults;
		final boolean _isRecentData;

		History(Date fix_date, int facing, int stock, simple_t.Data type, double price, double promo,
			boolean discount, String note, uids_t faults, boolean _isRecentData){
			this.fix_date = fix_date; 
			this.facing = facing;
			this.stock = stock;
			this.type = type;
			this.price = price; 
			this.promo = promo; 
			this.discount = discount; 
			this.note = note;
			this.faults = faults; 
			this._isRecentData = _isRecentData;
		}
	}

	/**
	 * Agreed facing and the cookie that joins products into one agreement union; an empty cookie
	 * marks a standalone agreement, shown with a " !" suffix and the agreement2 hint.
	 */
	private static class Agreement2 {
		final int facing;
		final String cookie;

		Agreement2(int facing, String cookie){
			this.facing = facing;
			this.cookie = cookie;
		}
	}

	/**
	 * Price agreement name and begin and end dates, formatted into the price_agreement string,
	 * plus optional extra text.
	 */
	private static class Agreement4 {
		final String name;
		final Date b;
		final Date e; 
		final String extraInfo;

		Agreement4(String name, Date b, Date e, String extraInfo) {
			this.name = name;
			this.b = b;
			this.e = e;
			this.extraInfo = extraInfo;
		}
	}

	/**
	 * Outlet stock reading; the inout flag adds the in/out tag.
	 */
	private static class StockHistory {
		final Date date;
		final int qty;
		final boolean inout;

		StockHistory(Date date, int qty, boolean inout) {
			this.date = date;
			this.qty = qty;
			this.inout = inout;
		}
	}

	/**
	 * Per-product bundle set as products_t.Data.params by the cookie callback; any map-derived
	 * field may be null.
	 */
	private static class Params {
		final ArrayList<History> log;
		final Agreement2 agreement2;
		final Agreement4 agreement4;
		final Double rrp;
		final Integer capacity;
		final Integer totalStock;
		final StockHistory outletStock;
		final simple_t.List shelf_types;
		final simple_t.List fault_types;

		private Params(ArrayList<History> log, Agreement2 agreement2, Agreement4 agreement4, Double rrp, 
			Integer capacity, Integer totalStock, StockHistory outletStock, simple_t.List shelf_types, simple_t.List fault_types) {
			this.log = log;
			this.agreement2 = agreement2;
			this.agreement4 = agreement4;
			this.rrp = rrp;
			this.capacity = capacity;
			this.totalStock = totalStock;
			this.outletStock = outletStock;
			this.shelf_types = shelf_types;
			this.fault_types = fault_types;
		}

		static Params createInstance(ArrayList<History> log, Agreement2 agreement2, Agreement4 agreement4, Double rrp, 
			Integer capacity, Integer totalStock, StockHistory outletStock, simple_t.List shelf_types, simple_t.List fault_types) {
			return new Params(log, agreement2, agreement4, rrp, capacity, totalStock, outletStock, shelf_types, fault_types);
		}
	}

/////////////// LOADERS /////////////////////////////////////////////////////////////////

	private static class MainLoader extends DataLoader2<Document> {
		private final WeakReference<term_presence> ref; 

		private MainLoader(final term_presence parent) {
			super(parent.baseContext());
			this.ref = new WeakReference<term_presence>(parent);
		}

		@Override 
    		protected Document doInBackground() {
    			final term_presence parent = ref.get();
    			return parent != null ? parent.execute() : null;
    		}

    		@Override
		protected void onPostExecute(final Document d) {
			final term_presence parent = ref.get();
			if( parent != null )
				parent.afterExecute(d);
			super.onPostExecute(d);
		}

	} // End of local class MainLoader


///////////////////// VIRTUAL-FOLDERS ///////////////////////////////////////////////////////////////////

	private static Set<String> _significantKeys(final HashMap<String, Agreement2> src_hashmap){
		final Set<String> set = new HashSet<String>();
		for(Map.Entry<String, Agreement2> entry : src_hashmap.entrySet()) {
			Agreement2 value = entry.getValue();
			if (value != null && value.facing > 0) {
				set.add( entry.getKey() );
			}
		}
		return set;
	}

	/**
	 * Returns the folder only when _vf_products reports true for it, else null.
	 */
	private static vf_products_t.Data vf_agreements(Context context, products_t.List src_list, final Set<String> keys) {
		final vf_products_t.Data data = new vf_products_t.Data(
			VF_AGREEMENTS, 
			context.getString(R.string.vf_agreements), 
			true
		);
		return vf_products_t._vf_products(
			data, 
			src_list, 
			new vf_products_t.Comparator() {
				public boolean is(final products_t.Data p){
					return keys.contains(p.prod_id);
				}
			}
		) ? data : null;
	}

///////////////////// KPI STRUCTs ///////////////////////////////////////////////////////////////////////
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

	/**
	 * targetValue is the KPI denominator and decides whether it is shown; redirectFolder names the
	 * virtual folder opened on click.
	 */
	private static abstract class CalculationInterface {
		abstract int targetValue();
		abstract int actualValue();
		abstract String redirectFolder();
	}

///////////////////// ADAPTERS //////////////////////////////////////////////////////////////////////////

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
		private final String priceAgreement;
		private final String inout;
		private final TextView descrView;
		private final TextView facingView;
		private final TextView stockView;
		private final TextView priceView;
		private final TextView promoView;
		private final TextView discountView;
		private final View dropView;
		private final ViewGroup tagsView;
		private final TextView infoView;
		private final View attentionView;
		private final View group1View;
		private final View group2View;

		Row(final Context context, final View baseView){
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
			this.priceAgreement = context.getString(R.string.price_agreement);
			this.inout = context.getString(R.string.tag_inout);
			this.descrView = (TextView) baseView.findViewById(R.id.descr);
			this.facingView = (TextView) baseView.findViewById(R.id.facing);
			this.stockView = (TextView) baseView.findViewById(R.id.stock);
			this.priceView = (TextView) baseView.findViewById(R.id.price);
			this.promoView = (TextView) baseView.findViewById(R.id.promo);
			this.discountView = ((TextView) baseView.findViewById(R.id.discount));
			this.dropView = baseView.findViewById(R.id.dropData);
			this.tagsView = (ViewGroup) baseView.findViewById(R.id.tags);
			this.infoView = (TextView) baseView.findViewById(R.id.extraInfo);
			this.attentionView = baseView.findViewById(R.id.attention);
			this.group1View = baseView.findViewById(R.id.dropLayout);
            this.group2View = baseView.findViewById(R.id.extraLayout);
		}

		void set(final products_t.Data c1, final presence_t.Data d, int bgResId, OnAtomicClickListener l) {
			final ArrayList<String> info = new ArrayList<String>();
			final ArrayList<TagsBuilder.Tag> tags = new ArrayList<TagsBuilder.Tag>();
			final boolean isFilled = d != null && d.isValid();
			final Params params = (Params) c1.params;
			final String externalInfo = c1.extraInfo();
			// The agreement tag is built only for a positive agreed facing and is marked reached
			// when the row's facing meets it. For example, agreed 3 without cookie gives text "3
			// !".
			final TagsBuilder.TargetValue targetValue = (params == null || params.agreement2 == null || params.agreement2.facing <= 0) ? null :
				new TagsBuilder.TargetValue((d != null && d.facing.get() >= params.agreement2.facing), String.format("%1$d%2$s", params.agreement2.facing, (Global.isEmptyString(params.agreement2.cookie) ? " !" : "") ));
			if( params != null && params.outletStock != null )
				info.add(String.format("%1$s <b>%2$s</b> (<i>%3$s</i>)", 
					String.format(asofFormat, params.outletStock.date), String.format(pcsFormat, params.outletStock.qty), hintMessage ));
			if( params != null && params.outletStock != null && params.outletStock.inout )
				tags.add( new TagsBuilder.Tag(R.layout.tag_nil, inout) );
			if( params != null && params.agreement4 != null )
				info.add(String.format(priceAgreement, params.agreement4.name, params.agreement4.b, params.agreement4.e));
			if( !Global.isEmptyString(externalInfo) )
				info.add(externalInfo);
			descrView.setText(c1.descr);
			descrView.setTextColor(c1.color(defcolor));
			// A dash replaces the value when there is no row, or when facing is 0 and the row is
			// not filled.
			facingView.setText( (d != null && (d.facing.get() > 0 || isFilled)) ? Global.fmtIntegerL(d.facing) : dash );
			facingView.setTypeface(null, isFilled ? Typeface.BOLD : Typeface.NORMAL);
			// Filled rows from history use the alert color, edited filled rows the default color,
			// and unfilled rows the disabled color.
			facingView.setTextColor( (isFilled ? (d.scratch != null ? alertcolor : defcolor) : disabledcolor) ); 
			// Stock, price, promo and discount views exist only in some of the four layouts, hence
			// the null checks.
			if( stockView != null ) {
				stockView.setText( (d != null && d.enableStock && (d.stock.get() > 0 || isFilled)) ? Global.fmtIntegerL(d.stock) : dash );
				stockView.setTypeface(null, isFilled && d.enableStock ? Typeface.BOLD : Typeface.NORMAL);
				stockView.setTextColor(isFilled && d.enableStock ? (d.scratch != null ? alertcolor : defcolor) : disabledcolor); 
			}
			if( priceView != null ) {
				priceView.setText( (d != null && d.enablePrices && d.price.get() > 0) ? Global.fmtCurrencyL(d.price) : dash );
				priceView.setTypeface(null, isFilled && d.enablePrices ? Typeface.BOLD : Typeface.NORMAL);
				priceView.setTextColor( isFilled && d.enablePrices ? (d.scratch != null ? alertcolor : defcolor) : disabledcolor ); 
			}
			if( promoView != null ) {
				promoView.setText( (d != null && d.enablePrices && d.promo.get() > 0) ? Global.fmtCurrencyL(d.promo) : dash );
				promoView.setTypeface(null, isFilled && d.enablePrices ? Typeface.BOLD : Typeface.NORMAL);
				promoView.setTextColor( isFilled && d.enablePrices ? (d.scratch != null ? alertcolor : defcolor) : disabledcolor ); 
			}
			if( discountView != null ){
				discountView.setVisibility( (d != null && d.enablePrices && d.discount.get()) ? View.VISIBLE : View.INVISIBLE );
				discountView.setTextColor( isFilled && d.enablePrices ? (d.scratch != null ? alertcolor : defcolor) : disabledcolor ); 
			}
			if( attentionView != null ){
				attentionView.setVisibility( (d != null && d.incompleteData()) ? View.VISIBLE : View.GONE );
			}
			if( group1View != null ){
				group1View.setVisibility( (d != null) ? View.VISIBLE : View.GONE );
			}
			if( group2View != null ){
				group2View.setVisibility( (d != null) ? View.VISIBLE : View.GONE );
			}
			TagsBuilder.attachTo(context, tagsView, c1, targetValue, tags);
			LabelTextView.set(infoView, TextUtils.join(delim, info), true);
			drawBackground(context, baseView, bgResId, c1.bgcolor());
			// The drop control is hidden but keeps its space when no listener is given.
			dropView.setVisibility( (l == null ? View.INVISIBLE : View.VISIBLE) );
			dropView.setOnClickListener(l);
		}

		void set(final presence_t.Data c, int bgResId, OnAtomicClickListener l) {
			set(c.p, c, bgResId, l);
		}

	} // End of local class Row

	/**
	 * Edits working copies of one row's values, and the row is touched only when Save passes the
	 * copies to Callback. Values of disabled features start at zero or empty, and every watcher
	 * re-runs isValid to enable Save.
	 */
	private static class QtyDialog extends EmbeddedDialog implements DialogInterface.OnClickListener, 
		DialogInterface.OnShowListener, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {
		private final View baseView;
		private final View containerView;
		private final TextView positionView;
		private final TextView barcodeView;
		private final ImageView imageView;
		private final EditText facingView;
		private final EditText stockView;
		private final View decrease1View;
		private final View increase1View;
		private final View decrease2View;
		private final View increase2View;
		private final View agreement2View;
		private final Spinner typeView;
		private final TextView tooltipView;
		private final EditText priceView;
		private final EditText promoView;
		private final Switch discountView;
		private final EditText noteView;
		private final EditText capacityView;
		private final View decrease3View;
		private final View increase3View;
		private final LinearLayout faultsView;
		private final int barcodeWidth;
		private final int barcodeHeight;
		private final LayoutInflater inflater;
		private final presence_t.Data data;
		private final boolean newRow;
		private final Callback cb;
		private final String dash;
		private final String dateFormat;
		private final String pcsFormat;
		private int facing;
		private int stock;
		private simple_t.Data type;
		private double price;
		private double promo;
		private boolean discount;
		private String note;
		private int capacity;
		private final int facingMaxValue;
		private final int stockMaxValue;
		private final int capacityMaxValue; 
		private final CheckListContainer checkedAttrs;

		QtyDialog(final Context context, final LayoutInflater inflater, final presence_t.Data c, final boolean newRow, final Callback cb) {
			super(context, "presenceQtyDialog");
			final Params params = (Params) c.p.params;
			this.checkedAttrs = new CheckListContainer();
			this.baseView = inflater.inflate(R.layout.term_presence_qty, null);
			this.containerView = baseView.findViewById(R.id.barcodeContainer);
			this.positionView = (TextView) baseView.findViewById(R.id.position);
			this.barcodeView = (TextView) baseView.findViewById(R.id.barcodeValue);
			this.imageView = (ImageView) baseView.findViewById(R.id.barcodeImage);
			this.facingView = (EditText) baseView.findViewById(R.id.facing);
			this.stockView = (EditText) baseView.findViewById(R.id.stock);
			this.decrease1View = baseView.findViewById(R.id.decreaseValue1);
			this.increase1View = baseView.findViewById(R.id.increaseValue1);
			this.decrease2View = baseView.findViewById(R.id.decreaseValue2);
			this.increase2View = baseView.findViewById(R.id.increaseValue2);
			this.agreement2View = baseView.findViewById(R.id.agreement2);
			this.typeView = (Spinner) baseView.findViewById(R.id.types);
			this.tooltipView = (TextView) baseView.findViewById(R.id.tooltip);
			this.priceView = (EditText) baseView.findViewById(R.id.price);
			this.promoView = (EditText) baseView.findViewById(R.id.promo);
			this.discountView = (Switch) baseView.findViewById(R.id.discount);
			this.noteView = (EditText) baseView.findViewById(R.id.note);
			this.capacityView = (EditText) baseView.findViewById(R.id.capacity);
			this.decrease3View = baseView.findViewById(R.id.decreaseValue3);
			this.increase3View = baseView.findViewById(R.id.increaseValue3);
			this.faultsView = ((LinearLayout) baseView.findViewById(R.id.faultTypes));
			this.barcodeWidth = (int) context.getResources().getDimension(R.dimen.barcodeImageWidth);
			this.barcodeHeight = (int) context.getResources().getDimension(R.dimen.barcodeImageHeight);
			this.inflater = inflater;
			this.data = c;
			this.newRow = newRow;
			this.cb = cb;
			this.dash = context.getString(R.string.dash);
			this.dateFormat = context.getString(R.string.locale__date_ll);
			this.pcsFormat = context.getString(R.string.pcs);
			this.facing = c.facing.get();
			this.stock = c.enableStock ? c.stock.get() : 0;
			this.type = c.type.get();
			this.price = c.enablePrices ? c.price.get() : 0;
			this.promo = c.enablePrices ? c.promo.get() : 0;
			this.discount = c.enablePrices && c.discount.get();
			this.note = c.enablePrices ? c.note.get() : "";
			this.capacity = c.enableCapacity ? c.capacity.get() : 0;
			// Field lengths in digits become maximums; for example, 3 gives 999.
			this.facingMaxValue = maxValue( context.getResources().getInteger(R.integer.facingMaxLength) );
			this.stockMaxValue = maxValue( context.getResources().getInteger(R.integer.shelfStockMaxLength) );
			this.capacityMaxValue = maxValue( context.getResources().getInteger(R.integer.shelfCapacityMaxLength) ); 
			// Seeds the fault switches with the row's current fault ids.
			this.checkedAttrs.set( c.faults.get(), true );
	
			LabelTextView.set(baseView, R.id.descr, c.p.descr);
			LabelTextView.set(baseView, R.id.code, c.p.code);
			LabelTextView.set(baseView, R.id.categ, simple_t.descr(c.p.categ), true);
			LabelTextView.set(baseView, R.id.PLU, c.p.PLU, true, true);
			LabelTextView.set(baseView, R.id.extraInfo, c.p.extraInfo(), true, true);
			LabelTextView.set(baseView, R.id.target, (params == null || params.agreement2 == null || params.agreement2.facing <= 0) ? null : String.format(pcsFormat, Global.fmtInteger(params.agreement2.facing)), true, true); 
			// The standalone-agreement hint shows only when an agreement exists without a cookie.
			Visibility.set(agreement2View, (params != null && params.agreement2 != null && Global.isEmptyString(params.agreement2.cookie)) ? View.VISIBLE : View.GONE); 
			LabelTextView.set(baseView, R.id.rrp, (params == null) ? null : Global.fmtCurrencyL(params.rrp), true, true); 

			// Zero is shown as an empty field rather than "0".
			facingView.setText( facing > 0 ? Global.fmtInteger(facing) : null);
			facingView.setOnEditorActionListener(actionListener);
			facingView.addTextChangedListener(new Watcher.TW() {
				protected void onRefresh(String s){
					QtyDialog.this.facing = Global.strtoi(s);
					updateButtonStatus();
				}
			});
			EditCleanupListener.set(facingView);
			enableButton(decrease1View, decrease1Listener, facing > 0);
			enableButton(increase1View, increase1Listener, facing < facingMaxValue);
			if( c.enableStock ) {
				stockView.setText( stock > 0 ? Global.fmtInteger(stock) : null );
				stockView.setOnEditorActionListener(actionListener);
				stockView.addTextChangedListener(new Watcher.TW() {
					protected void onRefresh(String s){
						QtyDialog.this.stock = Global.strtoi(s);
						updateButtonStatus();
					}
				});
				EditCleanupListener.set(stockView);
				enableButton(decrease2View, decrease2Listener, stock > 0);
				enableButton(increase2View, increase2Listener, stock < stockMaxValue);
			} else {
				Visibility.set(baseView, R.id.ln0, View.GONE);
			}
			// The shelf type spinner is shown only when shelf types were loaded; isValid then
			// requires a selection.
			if( params != null && !simple_t.isEmpty(params.shelf_types) ) {
				typeView.setOnItemSelectedListener(new Watcher.SW() {
						protected void onRefresh(Object obj){
							QtyDialog.this.type = (simple_t.Data) obj;
							LabelTextView.set(tooltipView, simple_t.param(QtyDialog.this.type, 0), true, false);
							updateButtonStatus();
						}
					});
				LabelTextView.set(tooltipView, simple_t.param(type, 0), true, false);
				SimplePromptedSpinnerAdapter.set(context, inflater, typeView, params.shelf_types, type);
			} else {
				Visibility.set(baseView, R.id.typesLayout, View.GONE);
			}
			if( c.enablePrices ) {
				if( params != null && params.agreement4 != null ){
					final String delim = context.getString(R.string.tag_delim);
					final String priceAgreement = context.getString(R.string.price_agreement);
					final ArrayList<String> info = new ArrayList<String>();
					info.add( String.format(priceAgreement, params.agreement4.name, params.agreement4.b, params.agreement4.e) );
					if( !Global.isEmptyString(params.agreement4.extraInfo) )
						info.add(params.agreement4.extraInfo);
					LabelTextView.set(baseView, R.id.agreement4Text, TextUtils.join(delim, info));	
				} else {
					Visibility.set(baseView, R.id.agreement4, View.GONE);
				}
				priceView.setText(c.price.get() > 0 ? Global.fmtCurrency(c.price) : null);
				priceView.setOnEditorActionListener(actionListener);
				priceView.addTextChangedListener(new Watcher.TW() {
					protected void onRefresh(String s){
						QtyDialog.this.price = Global.strtof(s);
						updateButtonStatus();
					}

				});
				promoView.setText(c.promo.get() > 0 ? Global.fmtCurrency(c.promo) : null);
				promoView.setOnEditorActionListener(actionListener);
				promoView.addTextChangedListener(new Watcher.TW() {
					protected void onRefresh(String s){
						QtyDialog.this.promo = Global.strtof(s);
						updateButtonStatus();
					}

				});
				discountView.setChecked(c.discount.get());
				discountView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					public void onCheckedChanged(CompoundButton v, boolean b){
						QtyDialog.this.discount = b;
						updateButtonStatus();
					}

				});
				noteView.setText(c.note.get());
				noteView.setOnEditorActionListener(actionListener);
				noteView.addTextChangedListener(new Watcher.TW() {
					protected void onRefresh(String s){
						// The note is trimmed, so whitespace alone counts as empty.
						QtyDialog.this.note = s.trim();
						updateButtonStatus();
					}

				});
				EditCleanupListener.set(priceView);
				EditCleanupListener.set(promoView);
				EditCleanupListener.set(noteView);
			} else {
				Visibility.set(baseView, R.id.ln1, View.GONE);
			}
			if( c.enableCapacity ) {
				capacityView.setText(capacity > 0 ? Global.fmtInteger(capacity) : null);
				capacityView.setOnEditorActionListener(actionListener);
				capacityView.addTextChangedListener(new Watcher.TW() {
					protected void onRefresh(String s){
						QtyDialog.this.capacity = Global.strtoi(s);
						updateButtonStatus();
					}

				});
				EditCleanupListener.set(capacityView);
				enableButton(decrease3View, decrease3Listener, capacity > 0);
				enableButton(increase3View, increase3Listener, capacity < capacityMaxValue);
			} else {
				Visibility.set(baseView, R.id.ln2, View.GONE);
			}
			if( params != null && !simple_t.isEmpty(params.fault_types) ) {
				attachChecks(faultsView, params.fault_types, new CompoundButton.OnCheckedChangeListener(){
					public void onCheckedChanged(CompoundButton v, boolean b){
						final simple_t.Data tag = (simple_t.Data) v.getTag();
						QtyDialog.this.checkedAttrs.set(tag.id, b);
						updateButtonStatus();
					}

				});
			} else {
				Visibility.set(baseView, R.id.ln3, View.GONE);
			}
			// Shows the first barcode, and with several a tap cycles through them; for example,
			// with three: 1/3, 2/3, 3/3, then back to 1/3.
			if( !uids_t.isEmpty(c.p.barcodes) ){
				final AtomicInteger position = new AtomicInteger(0);
				final Object[] barcodeList = c.p.barcodes.toArray();
				imageView.setImageBitmap( barcodeBitmap(barcodeList[position.get()].toString(), barcodeWidth, barcodeHeight) );
				barcodeView.setText( barcodeList[position.get()].toString() );
				if( barcodeList.length > 1 ) {
					positionView.setText( String.format("%d / %d", (position.get()+1), barcodeList.length) );
					containerView.setOnClickListener( new View.OnClickListener() {
						public void onClick(View v) {
							int n = position.incrementAndGet();
							if( n >= barcodeList.length ) {
								position.set(0);
								n = 0;
							}
							positionView.setText( String.format("%d / %d", (n+1), barcodeList.length) );
							imageView.setImageBitmap( barcodeBitmap(barcodeList[n].toString(), barcodeWidth, barcodeHeight) );
							barcodeView.setText( barcodeList[n].toString() );
						}
					});
				} else {
					Visibility.set(positionView, View.GONE);
				}
			} else {
				Visibility.set(containerView, View.GONE);
			}
			attachTags( ((ViewGroup)baseView.findViewById(R.id.tags)), c.p, params );
			attachSignals( ((LinearLayout)baseView.findViewById(R.id.signals)), c.p );
			attachStickers( ((LinearLayout)baseView.findViewById(R.id.stickers)), params );
			attachLogs( ((LinearLayout)baseView.findViewById(R.id.logsLayout)) );

			setTitle(R.string.presence_caption);
			setView(baseView);
			setNegativeButton(R.string.cancel, this);
			setPositiveButton(R.string.save, this);
			// Remove is offered only for existing removable rows.
			if( !newRow && c.removable )
				setNeutralButton(R.string.remove, this);
			setOnShowListener(this);
			setOnDismissListener(this);
			setOnCancelListener(this);
		}

		/**
		 * Save acts only when isValid holds. A new row is added; an existing removable row saved
		 * with zero facing and stock is removed; otherwise the row is updated. The dialog is
		 * dismissed in every case.
		 */
		public void onClick(DialogInterface dialog, int which) {
			if( which == DialogInterface.BUTTON_POSITIVE && isValid() ) {
				if( newRow )
					cb.add(data, facing, stock, type, price, promo, discount, note, capacity, checkedAttrs.items());
				else if( data.removable && facing == 0 && stock == 0 ) 
					cb.remove(data);
				else
					cb.set(data, facing, stock, type, price, promo, discount, note, capacity, checkedAttrs.items());
			} else if( which == DialogInterface.BUTTON_NEUTRAL && !newRow ) {
				cb.remove(data);
			}
			dialog.dismiss();
		}

		/**
		 * Save starts enabled only for rows preloaded from history whose stock covers facing, so
		 * unchanged history values can be confirmed. The dialog is then registered with the
		 * document view.
		 */
		public void onShow(DialogInterface dialog) {
			updateButtonStatus( (data.scratch != null) && (!data.enableStock || (stock >= facing)) );
			cb.showDialog(this);
		}

		/**
		 * Dismiss and cancel both detach the dialog from the document view.
		 */
		public void onDismiss(DialogInterface dialog) {
			cb.hideDialog(this);
		}

		public void onCancel(DialogInterface dialog) {
			cb.hideDialog(this);
		}

		interface Callback {
			void set(final presence_t.Data row, final int facing, final int stock, final simple_t.Data type, final double price, final double promo, final boolean discount, final String note, final int capacity, final HashSet<String> faults);
			void add(final presence_t.Data row, final int facing, final int stock, final simple_t.Data type, final double price, final double promo, final boolean discount, final String note, final int capacity, final HashSet<String> faults);
			void remove(final presence_t.Data row);
			void showDialog(EmbeddedDialog dialog);
			void hideDialog(EmbeddedDialog dialog);
		}

//////////// LOGs ///////////////////////////////////////////////////////////////////////////////////////////
		private View logLine0(final History i) {
			final View v = inflater.inflate(R.layout.term_presence_log0, null);
			LabelTextView.set(v, R.id.date, String.format(dateFormat, i.fix_date));
			LabelTextView.set(v, R.id.facing, Global.fmtIntegerL(i.facing));
			LabelTextView.set(v, R.id.stock, Global.fmtIntegerL(i.stock));
			return v;
		}

		private View logLine1(final History i) {
			final View v = inflater.inflate(R.layout.term_presence_log1, null);
			LabelTextView.set(v, R.id.date, String.format(dateFormat, i.fix_date));
			LabelTextView.set(v, R.id.facing, Global.fmtIntegerL(i.facing));
			return v;
		}

		private View logLine2(final History i) {
			final View v = inflater.inflate(R.layout.term_presence_log2, null);
			LabelTextView.set(v, R.id.date, String.format(dateFormat, i.fix_date));
			LabelTextView.set(v, R.id.facing, Global.fmtIntegerL(i.facing));
			LabelTextView.set(v, R.id.stock, Global.fmtIntegerL(i.stock));
			LabelTextView.set(v, R.id.price, (i.price > 0) ? Global.fmtDoubleL(i.price, 2) : dash);
			LabelTextView.set(v, R.id.promo, (i.promo > 0) ? Global.fmtDoubleL(i.promo, 2) : dash);
			Visibility.set(v, R.id.discount, i.discount?View.VISIBLE:View.INVISIBLE);
			return v;
		}

		private View logLine3(final History i) {
			final View v = inflater.inflate(R.layout.term_presence_log3, null);
			LabelTextView.set(v, R.id.date, String.format(dateFormat, i.fix_date));
			LabelTextView.set(v, R.id.facing, Global.fmtIntegerL(i.facing));
			LabelTextView.set(v, R.id.price, (i.price > 0) ? Global.fmtDoubleL(i.price, 2) : dash);
			LabelTextView.set(v, R.id.promo, (i.promo > 0) ? Global.fmtDoubleL(i.promo, 2) : dash);
			Visibility.set(v, R.id.discount, i.discount?View.VISIBLE:View.INVISIBLE);
			return v;
		}

		/**
		 * Shows at most the first three history entries, in a layout matching the stock and prices
		 * switches, and hides the section when there are none.
		 */
		private void attachLogs(final LinearLayout parent, final ArrayList<History> log) {
			final int n = ( log == null ? 0 : log.size() );
			boolean flag = false;
			for(int i = 0; i < n && i < 3; i++) {
				parent.addView( inflater.inflate(R.layout.delimiter1, null) );
				if( data.enablePrices && data.enableStock )
					parent.addView( logLine2(log.get(i)) );
				else if( data.enablePrices )
					parent.addView( logLine3(log.get(i)) );
				else if( data.enableStock )
					parent.addView( logLine0(log.get(i)) );
				else
					parent.addView( logLine1(log.get(i)) );
				flag = true;
			}
			parent.setVisibility( (flag ? View.VISIBLE : View.GONE) );
		}

		private void attachLogs(LinearLayout parent) {
			if( data.p.params != null )
				attachLogs(parent, ((Params) data.p.params).log);
		}

		private View stickerItem(final String t1, final String t2, final String t3, final ViewGroup parent) {
			final View v = inflater.inflate(R.layout.sticker, parent, false);
			LabelTextView.set(v, R.id.text1, t1);
			LabelTextView.set(v, R.id.text2, t2);
			LabelTextView.set(v, R.id.extraInfo, t3, true);
			return v;
		}

		/**
		 * Outlet and total stock stickers, with a spacer between them; the section is hidden when
		 * neither exists.
		 */
		private void attachStickers(LinearLayout parent, final Params params) {
			if( params != null ) {
				int showed = 0;
				if( params.outletStock != null ) {
					parent.addView( stickerItem( String.format(context.getString(R.string.as_of), params.outletStock.date), 
							String.format(pcsFormat, params.outletStock.qty), context.getString(R.string.sticker_stock2), parent ) );
					showed++;
				}
				if( params.totalStock != null ){
					if( showed > 0 )
						inflater.inflate(R.layout.vspace, parent, true);
					parent.addView( stickerItem( context.getString(R.string.now), 
							String.format(pcsFormat, params.totalStock), context.getString(R.string.sticker_stock1), parent ) );
					showed++;
				}
				if( showed == 0 )
					Visibility.set(parent, View.GONE);
			}
		}

//////////// END LOGs ///////////////////////////////////////////////////////////////////////////////////////////////////////////

///////////// TAGs ///////////////////////////////////////////////////////////////////////////////////////////

		private void attachTags(ViewGroup parent, products_t.Data c, final Params params) {
			final ArrayList<TagsBuilder.Tag> list = new ArrayList<TagsBuilder.Tag>();
			if( params != null && params.outletStock != null && params.outletStock.inout )
				list.add( new TagsBuilder.Tag(R.layout.tag_nil, context.getString(R.string.tag_inout)) );
			Visibility.set(parent, TagsBuilder.attachTo(context, parent, c, null, list) == 0 ? View.GONE : View.VISIBLE);
		}

////////////// END TAGs //////////////////////////////////////////////////////////////////////////////////////
		
////////////// SIGNALs /////////////////////////////////////////////////////////////////////////////////////////////////
		private View attachSignal(final signals_t.Data d, final ViewGroup parent) {
			final View v = inflater.inflate(R.layout.signal, parent, false);
			LabelTextView.set(v, R.id.text, simple_t.descr(d.type));
			LabelTextView.set(v, R.id.date, String.format(dateFormat, d.sig_date));
			return v;
		}

		/**
		 * Signals are separated by spacers; null entries are skipped, and the section is hidden
		 * when nothing was shown.
		 */
		private void attachSignals(LinearLayout parent, final products_t.Data c1) {
			final int n = c1.signals == null ? 0 : c1.signals.size();
			int showedCount = 0;
			signals_t.Data s;
			for(int i = 0; i < n; i++) {
				s = c1.signals.get(i);
				if( s == null )
					continue;
				if( showedCount > 0 ) {
					inflater.inflate(R.layout.space6, parent, true);
				}
				parent.addView( attachSignal(s, parent) );
				showedCount++;
			}
			if( showedCount == 0 ) {
				Visibility.set(parent, View.GONE);
			}
		}

////////////// SIGNALs /////////////////////////////////////////////////////////////////////////////////////////////////

/////////////////// SWITCHERs ///////////////////////////////////////////////////////////////////////////////////////////
		private View attachCheckItem(final simple_t.Data data, final ViewGroup parent, CompoundButton.OnCheckedChangeListener l) {
			final View v = inflater.inflate(R.layout.check, parent, false);
			final Switch sw = (Switch) v.findViewById(R.id.check);
			LabelTextView.set(v, R.id.text1, data.descr);
			sw.setChecked( checkedAttrs.is(data.id) );
			sw.setTag(data);
			sw.setOnCheckedChangeListener(l);
			return v;
		}

		private void attachChecks(LinearLayout parent, simple_t.List src_list, CompoundButton.OnCheckedChangeListener l){
			final int n = src_list.size();
			for(int i = 0; i < n; i++) {
				parent.addView( attachCheckItem(src_list.get(i), parent, l) );
				parent.addView( inflater.inflate(R.layout.delimiter0, parent, false) ); 
			}
		}
/////////////////// SWITCHERs ///////////////////////////////////////////////////////////////////////////////////////////

		private boolean isValid(){
			final boolean noQty = facing == 0 && stock == 0; 
			final Params params = (Params) data.p.params;
			final boolean isModified = data.scratch != null || (facing != data.facing.get() || stock != data.stock.get() ||
					(type != null && (data.type.isNil() || !Global.compareID(simple_t.ID(type), simple_t.ID(data.type.get()))) ) ||
					price != data.price.get() || promo != data.promo.get() || discount != data.discount.get() || 
					!note.equals(data.note.get()) || capacity != data.capacity.get() || 
					!uids_t.equals(data.faults.get(), checkedAttrs.items())
				);
			return isModified && (!data.enableStock || (stock >= facing)) && (simple_t.isEmpty(params.shelf_types) || type != null) && (!data.enablePrices || !discount || promo > 0) && 
				(!data.enablePrices || (noQty && promo == 0 && price == 0 && !discount && note.isEmpty()) || (!noQty && (price > 0 || promo > 0))) && (!data.enableCapacity || (noQty || capacity > 0)) && 
				(!data.enablePrices || (promo == 0 || price == 0) || (promo < price));
		}

		/**
		 * Enables Save from the flag and recomputes all stepper buttons from the current working
		 * values.
		 */
		private void updateButtonStatus(final boolean flag){
			getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(flag);
			enableButton(decrease1View, decrease1Listener, facing > 0);
			enableButton(increase1View, increase1Listener, facing < facingMaxValue);
			enableButton(decrease2View, decrease2Listener, stock > 0);
			enableButton(increase2View, increase2Listener, stock < stockMaxValue);
			enableButton(decrease3View, decrease3Listener, capacity > 0);
			enableButton(increase3View, increase3Listener, capacity < capacityMaxValue);
		}

		private void updateButtonStatus(){
			updateButtonStatus( isValid() );
		}

		/**
		 * Only 13- or 8-character values are encoded, as EAN-13 or EAN-8. Other lengths, or an
		 * encoding exception, leave the bitmap fully transparent.
		 */
		private static Bitmap barcodeBitmap( String value, int width, int height ) {
			final Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			final MultiFormatWriter writer = new MultiFormatWriter();
			final int length = value == null ? 0 : value.length(); 
			if( length == 13 || length == 8 ) {
				try {
					final BitMatrix bm = writer.encode(value, (length == 13 ? BarcodeFormat.EAN_13 : BarcodeFormat.EAN_8), width, height);
					for (int i = 0; i < width; i++) {
					    for (int j = 0; j < height; j++) {
					        b.setPixel(i, j, (bm.get(i, j) ? Color.BLACK : Color.TRANSPARENT));
					    }
					}
				} catch (WriterException | IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			return b;
		}

		/**
		 * Steppers only set the text, and the text watcher then updates the working value and the
		 * buttons; decrementing never goes below 0.
		 */
		private final View.OnClickListener decrease1Listener = new View.OnClickListener(){
			public synchronized void onClick(View view) {
				updateEditText(facingView, (facing > 1 ? facing - 1 : 0));
			}
		};

		private final View.OnClickListener increase1Listener = new View.OnClickListener(){
			public synchronized void onClick(View view) {
				if( facing < facingMaxValue )
					updateEditText(facingView, facing + 1);
			}
		};

		private final View.OnClickListener decrease2Listener = new View.OnClickListener(){
			public synchronized void onClick(View view) {
				updateEditText(stockView, (stock > 1 ? stock - 1 : 0));
			}

		};

		/**
		 * When stock is 0 and facing positive, the first press jumps stock to the facing; for
		 * example, facing 4 gives stock 4, which already satisfies stock >= facing.
		 */
		private final View.OnClickListener increase2Listener = new View.OnClickListener(){
			public synchronized void onClick(View view) {
				if( stock < stockMaxValue )
					updateEditText(stockView, (stock == 0 && facing > 0 ? facing : stock + 1));
			}

		};

		private final View.OnClickListener decrease3Listener = new View.OnClickListener(){
			public synchronized void onClick(View view) {
				updateEditText(capacityView, (capacity > 1 ? capacity - 1 : 0));
			}

		};

		private final View.OnClickListener increase3Listener = new View.OnClickListener(){
			public synchronized void onClick(View view) {
				if( capacity < capacityMaxValue )
					updateEditText(capacityView, capacity + 1);
			}

		};

		/**
		 * The keyboard Done action saves when the input is valid; otherwise it returns false so
		 * default handling continues.
		 */
		final TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				if( actionId == EditorInfo.IME_ACTION_DONE && isValid() ) {
					QtyDialog.this.touchButton(DialogInterface.BUTTON_POSITIVE);
					return true;
				}
				return false;
			}

		};

		/**
		 * Zero clears the field, and the caret is placed at the end of the new text.
		 */
		private static void updateEditText(EditText view, int value){
			final String s = (value > 0 ? Global.fmtInteger(value) : null);
			view.setText(s);
			view.setSelection(s == null ? 0 : s.length());
		}

		/**
		 * A disabled button also loses its listener, so it cannot fire.
		 */
		private static void enableButton(View view, View.OnClickListener listener, boolean flag){
			view.setOnClickListener(flag ? listener : null);
			view.setEnabled(flag);
		}

		/**
		 * Largest number with size digits; for example, size 4 gives 9999, and size 0 gives 0.
		 */
		private static int maxValue(int size){
			int n = 1;
			for(int i = 0; i < size; i++)
				n*=10;
			return n - 1;
		}

	} // End of local class QtyDialog 
}
