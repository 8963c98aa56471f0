/*
 * Builds and submits a sales order for the account held in termParams. onCreate counts orders
 * already journaled for the account and shows a tile whose click calls start. start resolves the
 * distributor, shipment date, account terms and warehouse into a Container. MainLoader hands that
 * Container to execute, which reads many plain-text tables into lookup maps, loads the product
 * tree filtered and annotated through a callback, pre-fills recommended rows and builds virtual
 * folders and mailboxes into a Document. afterExecute shows a DocumentView where QtyDialog edits
 * rows, and the confirm dialog's onCloseDocument writes the document, the journals and the stored
 * delivery date; account_id and rc_id must be set by onCreate before start runs.
 */
package com.galnolor.mobile.terminals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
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
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Spinner;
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
import com.galnolor.mobile.datatypes.order_params_t;
import com.galnolor.mobile.datatypes.packs_t;
import com.galnolor.mobile.datatypes.plu_codes_t;
import com.galnolor.mobile.datatypes.products_t;
import com.galnolor.mobile.datatypes.shelf_lifes_t;
import com.galnolor.mobile.datatypes.shipments_t;
import com.galnolor.mobile.datatypes.simple_t;
import com.galnolor.mobile.datatypes.uids_t;
import com.galnolor.mobile.datatypes.user_document_t;
import com.galnolor.mobile.datatypes.vf_products_t;
import com.galnolor.mobile.datatypes.warehouses_t;
import com.galnolor.mobile.dialogs.DialogBuilder;
import com.galnolor.mobile.dialogs.WarehListDialog;
import com.galnolor.mobile.listeners.EditCleanupListener;
import com.galnolor.mobile.listeners.OnAtomicClickListener;
import com.galnolor.mobile.listeners.OnAtomicDialogClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * DocumentView and Document are inner, non-static classes and reach the plugin's params, inflater
 * and location through term_order.this; the static nested classes hold no plugin reference.
 */
public class term_order extends TermPlugin {
	/**
	 * Keys into globalParams: the calendar keys give the default offset and the left and right
	 * window passed to shipments_t.Load, and the order-> keys switch on the payment delay,
	 * delivery note and bonus fields and decide whether products without warehouse stock stay in
	 * the list.
	 */
	private static final String CALENDAR_DEFAULT = "delivery_calendar->default";
	private static final String CALENDAR_LEFT = "delivery_calendar->left";
	private static final String CALENDAR_RIGHT = "delivery_calendar->right";
	private static final String PAYMENT_DELAY = "order->payment_delay";
	private static final String DELIVERY_NOTE = "order->delivery_note";
	private static final String BONUS = "order->bonus";
	private static final String UNAVAILABLE = "order->unavailable_products";

	/**
	 * Used as the journal name, the route job key and the document type passed to document_t,
	 * user_document_t and JournalManager.
	 */
	public static final String DOCTYPE = "order";

	/**
	 * Both stay null until onCreate reads them from termParams; registeredDocuments, start and
	 * execute filter rows by account_id.
	 */
	private String account_id;
	private String rc_id;

	public term_order(){
		super();
		account_id = null;
		rc_id = null;
	}

	@Override
	public int getSupportedScreens(){ return MAIN_SCREEN_ACTIVITY; }

	/**
	 * Reads the account ids first because registeredDocuments filters the journal by account_id,
	 * then builds the tile whose click runs start.
	 */
	protected View onCreate(){
		final SharedPreferences termParams = termParams();
		account_id = Props.get(termParams, "account.id", null);
		rc_id = Props.get(termParams, "account.retail_chain.id", null);

		final int docs = registeredDocuments();

		final View v = inflateBaseView(R.layout.plugin_text1_cookie);
		LabelTextView.set(v, R.id.text1, R.string.order_title);
		// With zero documents the count text is null rather than a formatted 0.
		LabelTextView.set(v, R.id.text2, docs != 0 ? Global.fmtInteger(docs) : null, true);
		v.setOnClickListener( new OnAtomicClickListener(){ public void onSafeClick(View v){ start(); } });

		// A route job is kept only while no order exists for this account and term_route still
		// needs one; once an order is journaled, the next onCreate unregisters the job and the
		// attention marker stays hidden.
		if( docs != 0 || !term_route.neededJob(termParams, DOCTYPE) ){
			term_route.unregisterJob(DOCTYPE);
		}else{
			Visibility.set(v, R.id.attention, View.VISIBLE);
			term_route.registerJob(DOCTYPE, getString(R.string.order_title));
		}
		return v;
	}

	// Counts the distinct documents already written to the journal for the current account.
	private int registeredDocuments(){
		// A set, so that several journal rows of one document (same id in the third column) count
		// once; row 0 is skipped as the header. Example: rows for this account with ids 7, 7 and 9
		// give 2.
		final HashSet<String> hs = new HashSet<String>();
		new PlainText(baseContext(), JournalManager.journalName(DOCTYPE), "/profile/logs"){
			@Override
			protected boolean onParseLine(int row_no, String[] tuples, int noc) {
				if( row_no > 0 && noc >= 3 && Global.compareID(account_id, tuples[1]) && !hs.contains(tuples[2]) ){
					hs.add(tuples[2]);
				}
				return true;
			}
		}.load();
		return hs.size();
	}

	private simple_t.Data normalizeDeliveryDate(simple_t.List shipments){
		// A delivery_date saved by storeDeliveryDate on an earlier order wins over the
		// CALENDAR_DEFAULT offset, which defaults to 1.
		final String user_defined = Props.get(termParams(), "delivery_date", null);
		final simple_t.Data tmp = (user_defined == null) ?
			shipments_t.nearest(shipments, Props.get(globalParams(), CALENDAR_DEFAULT, 1)):
			shipments_t.nearest(shipments, user_defined);
		// When no shipment matches, the first shipment is used, so null comes back only if the
		// list is empty and nothing matched.
		return (tmp == null && !shipments.isEmpty()) ? shipments.get(0) : tmp;
	}

	private simple_t.Data normalizeDistributor(String ID, simple_t.List distributors){
		// Never returns null: an ID absent from the distributors table gets a placeholder with an
		// empty description, so later ID and descr calls still have an object to read.
		simple_t.Data distr = simple_t.find(distributors, ID);
		if( distr == null ){
			distr = new simple_t.Data(ID, "", null);
		}
		return distr;
	}

	/**
	 * Runs on a tile click. It stops with a toast if the distributor id is unset, no delivery date
	 * can be chosen or the account is locked for this distributor; otherwise it starts MainLoader,
	 * either at once or after a warehouse pick.
	 */
	private void start(){
		final Context context = baseContext();
		final Container ptr = new Container();	

		final String distr_id = Props.get(termParams(), "distr.id", null);
		if( distr_id == null ){
			Toast.makeText(context, R.string.order_unknown_distributor, Toast.LENGTH_LONG).show();
			return;
		}

		ptr.distr = normalizeDistributor(distr_id, simple_t.Load(context, "distributors"));
		// The shipment list is loaded with the calendar window from globalParams, which defaults
		// to 1 and 10.
		ptr.shipments = shipments_t.Load(context, distr_id, account_id, Props.get(globalParams(), CALENDAR_LEFT, 1), Props.get(globalParams(), CALENDAR_RIGHT, 10));
		ptr.delivery_date = normalizeDeliveryDate(ptr.shipments);
		if( ptr.delivery_date == null ){
			Toast.makeText(context, R.string.order_unknown_shipment, Toast.LENGTH_LONG).show();
			return;
		}
		ptr.methods = simple_t.Load(context, "payment_methods");

		// account_params columns: distributor, account, group price id, payment method id, payment
		// delay, warehouse ids, locked flag. A row needs at least 7 columns, and the parser
		// returns false on the first row that matches both ids.
		new PlainText(context, "account_params"){
			@Override
			protected boolean onParseLine(int row_no, String[] tuples, int noc) {
				if( row_no > 0 && noc >= 7 ){
					if( Global.compareID(distr_id, tuples[0]) && Global.compareID(account_id, tuples[1]) ){
						// An empty group price column becomes null, which later skips the
						// group_prices table.
						ptr.group_price_id = Global.isEmptyString(tuples[2]) ? null : tuples[2];
						ptr.payment_method = simple_t.find(ptr.methods, tuples[3]);
						ptr.payment_delay = Global.strtoi(tuples[4]);
						ptr.wareh_ids = uids_t.createInstance(tuples[5]);
						ptr.locked = Global.strtob(tuples[6]);
						// binded records that the account has its own terms row; execute reads it
						// to decide whether invoice_prices may be used.
						ptr.binded = true;
						return false;
					}
				}
				return true;
			}
		}.load();

		if( ptr.locked ){
			Toast.makeText(context, R.string.order_locked, Toast.LENGTH_LONG).show();
			return;
		}else{
			// wareh_ids limits which warehouses are offered. With none, wareh stays null and
			// wareh_stocks is not read, so unless UNAVAILABLE is on, products of ftype 0 fail the
			// stock test in execute.
			ptr.warehouses = warehouses_t.Load(context, distr_id, ptr.wareh_ids);
			if( ptr.warehouses == null || ptr.warehouses.isEmpty() ){
				new MainLoader(this, ptr).execute();
			}else if( ptr.warehouses.size() == 1 ){
				ptr.wareh = ptr.warehouses.get(0);
				new MainLoader(this, ptr).execute();
			}else{
				// With several warehouses, loading starts only from the dialog callback; if the
				// dialog is left without a pick, nothing is loaded.
				new WarehListDialog(context, layoutInflater(), ptr.warehouses, new WarehListDialog.Callback(){
					public void put(warehouses_t.Data data){ ptr.wareh = data; new MainLoader(term_order.this, ptr).execute(); }
				}).show();
			}
		}
	}

	private void afterExecute(Document arg0){
		// execute returns null when there were no products, and vf may come back empty; both cases
		// end in the same toast instead of opening the document.
		if( arg0 == null || arg0.vf.isEmpty() )
			Toast.makeText(baseContext(), R.string.order_unavailable_products, Toast.LENGTH_LONG).show();
		else
			switchToMainLayout(new DocumentView(arg0));
	}

	/**
	 * Fills every lookup table before products_t.Load, because cookie.cb.params reads them while
	 * each product is loaded. Prices are read in the order std, group, account, floating, invoice,
	 * and prices_t.Hash.add replaces any entry, so a later table wins. Example: a standard price
	 * of 10 and an account price of 9 for the same product leave 9. Returns null when the product
	 * list has no items besides folders.
	 */
	private Document execute(Container arg0){
		final Context context = baseContext();
		final long startTime = System.currentTimeMillis();
		// distr_id comes from the normalized distributor, so it is the id read in start even when
		// the distributors table lacked it.
		final String distr_id = simple_t.ID(arg0.distr);
		final order_t.List rows = new order_t.List();
		final vf_products_t.List vf = new vf_products_t.List();
		final wareh_stocks_t wareh_stocks = new wareh_stocks_t();
		final prices_t.Hash prices = new prices_t.Hash();
		final discounts_t.Hash discounts = new discounts_t.Hash();
		final blacklist_t blacklist = new blacklist_t();
		final restrictions_t.Hash restrictions = new restrictions_t.Hash();
		final refunds_t refunds = new refunds_t();
		final sales_t.Hash sales = new sales_t.Hash();
		final ordered_products_t ordered_products = new ordered_products_t();

		final products_t.Cookie cookie = new products_t.Cookie();
		// When true, products without a warehouse stock entry stay in the list.
		final boolean unavailable = Props.get(globalParams(), UNAVAILABLE, false);
		// An AtomicBoolean, so that the floating_prices parser, an anonymous class, can set a flag
		// that execute reads afterwards.
		final AtomicBoolean disableShipments = new AtomicBoolean(false);

		// available is keyed by product id. It feeds the params, the outlet-stock deduction for
		// recommended rows and two virtual folders.
		final available_products_t.Hash available = available_products_t.Load(context, account_id);
		cookie.highlights = highlights_t.Load(context, account_id);
		cookie.plu_codes = plu_codes_t.Load(context, rc_id);
		cookie.categories = simple_t.Load(context, "categories");
		cookie.brands = brands_t.Load(context, manufacturers_t.Load(context));
		cookie.shelf_lifes = shelf_lifes_t.Load(context);
		cookie.packs = packs_t.Load(context);
		// Filter for products_t.Load. Items of ftype 0 are dropped when they have no price, when
		// they have no warehouse stock and UNAVAILABLE is off, when the blacklist maps them to
		// false, or when their manufacturer is a competitor; any other ftype passes. A blacklist
		// value of true keeps the item, which is shown struck through, and showQtyDialog refuses
		// to order it.
		cookie.cb = new products_t.Callback() {
			public boolean is(products_t.Data obj) {
				order_t.Params params = (order_t.Params)obj.params;
				if( obj.ftype == 0 ){
					if( params.price == null ){ return false; }
					if( !unavailable && params.wareh_stock == null ){ return false; }
					if( params.locked != null && !params.locked ){ return false; }
					if( obj.manuf != null && obj.manuf.competitor ){ return false; }
				}
				return true;
			}
			// Builds the per-product order_t.Params from the tables filled below. A product with
			// no discount of its own takes the entry stored under the empty id.
			public Object params(products_t.Data obj) { 
				order_t.Params params = new order_t.Params();
				params.price = prices.get(obj.prod_id);
				params.wareh_stock = wareh_stocks.get(obj.prod_id);
				params.sales = sales.get(obj.prod_id);
				params.discount = discounts.get(discounts.containsKey(obj.prod_id) ? obj.prod_id : "");
				params.restriction = restrictions.get(obj.prod_id);
				params.locked = blacklist.get(obj.prod_id);
				params.refund_percentage = refunds.get(obj.prod_id);
				params.available = available.get(obj.prod_id);
				return params;
			}
			// Accepts every product id and type.
			public boolean is(String prod_id, short prod_type){ return true; }
		};

		// std_prices --------------------------------------------------------
				new PlainText(context, "std_prices"){
					@Override
					protected boolean onParseLine(int row_no, String[] tuples, int noc) {
						if( row_no > 0 && noc >= 4 ){
							if( Global.compareID(distr_id, tuples[0]) ){
								prices.add(tuples[1], cookie.packs.find(tuples[1], tuples[2]), Global.strtof(tuples[3]));
							}
						}
						return true;
					}
				}.load();

		// group_prices --------------------------------------------------
				if( arg0.group_price_id != null )
					new PlainText(context, "group_prices"){
						@Override
						protected boolean onParseLine(int row_no, String[] tuples, int noc) {
							if( row_no > 0 && noc >= 5 ){
								if( Global.compareID(distr_id, tuples[0])
									&& Global.compareID(arg0.group_price_id, tuples[1]) ){
									prices.add(tuples[2], cookie.packs.find(tuples[2], tuples[3]), Global.strtof(tuples[4]));
								}
							}
							return true;
						}
					}.load();
		// account_prices -------------------------------------------------
				new PlainText(context, "account_prices"){
					@Override
					protected boolean onParseLine(int row_no, String[] tuples, int noc) {
						if( row_no > 0 && noc >= 5 ){
							if( Global.compareID(distr_id, tuples[0])
								&& Global.compareID(account_id, tuples[1]) ){
									prices.add(tuples[2], cookie.packs.find(tuples[2], tuples[3]), Global.strtof(tuples[4]));
							}
						}
						return true;
					}
				}.load();

		// floating_prices --------------------------------------------------------
				new PlainText(context, "floating_prices"){
					@Override
					protected boolean onParseLine(int row_no, String[] tuples, int noc) {
						if( row_no > 0 && noc >= 8 ){
							if( Global.compareID(distr_id, tuples[0])
									&& Global.compareID(account_id, tuples[1])
									&& Global.compareDate(simple_t.ID(arg0.delivery_date), tuples[5]) >= 0
									&& Global.compareDate(simple_t.ID(arg0.delivery_date), tuples[6]) <= 0 ){
									prices.add(tuples[2], cookie.packs.find(tuples[2], tuples[3]),
										Global.strtof(tuples[4]), Global.strtodate(tuples[5]),
										Global.strtodate(tuples[6]),
										Global.strtob(tuples[7]));
								// Set for every matching row, even one whose pack did not resolve.
								// It later pins the shipment list to the delivery date the price
								// was checked against.
								disableShipments.set(true);
							}

						}
						return true;
					}
				}.load();
		// invoice_prices ------------------------------------------------
			if( prices.isEmpty() && !arg0.binded ){
				new PlainText(context, "invoice_prices"){
					@Override
					protected boolean onParseLine(int row_no, String[] tuples, int noc) {
						if( row_no > 0 && noc >= 3 ){
							prices.add(tuples[0], cookie.packs.find(tuples[0], tuples[1]), Global.strtof(tuples[2]));
							if( !arg0.invoicePrices )
								arg0.invoicePrices = true;
						}
						return true;
					}
				}.load();
			}
		// blacklist -------------------------------------------------
				new PlainText(context, "blacklist"){
					@Override
					protected boolean onParseLine(int row_no, String[] tuples, int noc) {
						if( row_no > 0 && noc >= 4 ){
							if( Global.compareID(distr_id, tuples[0])
								&& ((Global.isEmptyString(tuples[1]) )
									|| Global.compareID(account_id, tuples[1])) ){
								blacklist.put(tuples[2], Global.strtob(tuples[3]));
							}
						}
						return true;
					}
				}.load();
		// wareh_stocks ---------------------------------------
				if( arg0.wareh != null ){
					// Stock per product for the chosen warehouse; Row and QtyDialog divide it by a
					// pack size to show whole packs.
					new PlainText(context, "wareh_stocks"){
						@Override
						protected boolean onParseLine(int row_no, String[] tuples, int noc) {
							if( row_no > 0 && noc >= 4
								&& Global.compareID(distr_id, tuples[0])
								&& Global.compareID(arg0.wareh.wareh_id, tuples[1]) ){
									wareh_stocks.put(tuples[2], Global.strtoi(tuples[3]));
							}
							return true;
						}
					}.load();
				}
		// discounts -------------------------------------------------
				arg0.discountEnabled = new PlainText(context, "discounts"){
					// discountEnabled is true whenever this load returns a non-negative value,
					// whether or not any row matched. Rows give the default, min and max percent
					// for a product, and an empty account column applies to all accounts.
					@Override
					protected boolean onParseLine(int row_no, String[] tuples, int noc) {
						if( row_no > 0 && noc >= 6 ){
							if( Global.compareID(distr_id, tuples[0])
									&& ((Global.isEmptyString(tuples[1]) )
										|| Global.compareID(account_id, tuples[1])) ){
									discounts.put(
										tuples[2],
										new discounts_t.Data(
											Global.strtof(tuples[3]),
											Global.strtof(tuples[4]),
											Global.strtof(tuples[5])
										)
									);
							}
						}
						return true;
					}
				}.load()>=0;
		// restrictions -------------------------------------------------
				new PlainText(context, "restrictions"){
					@Override
					protected boolean onParseLine(int row_no, String[] tuples, int noc) {
						if( row_no > 0 && noc >= 7 ){
							if( Global.compareID(distr_id, tuples[0])
								&& ((Global.isEmptyString(tuples[1]) )
									|| Global.compareID(account_id, tuples[1])) ){
									restrictions.put(
										tuples[2],
										restrictions_t.create(
											cookie.packs.find(tuples[2], tuples[3]),
											Global.strtof(tuples[4]),
											Global.strtof(tuples[5]),
											Global.strtof(tuples[6])
										)
									);
								}
						}
						return true;
					}
				}.load();
		// refunds_products -------------------------------------------------
				new PlainText(context, "refunds_products"){
					@Override
					protected boolean onParseLine(int row_no, String[] tuples, int noc) {
						if( row_no > 0 && noc >= 3 ){
							if( Global.compareID(account_id, tuples[0]) )
								refunds.put(
									tuples[1],
									Global.strtof(tuples[2])
								);
						}
						return true;
					}
				}.load();
		// sales_history -------------------------------------------------
				new PlainText(context, "sales_history"){
					@Override
					protected boolean onParseLine(int row_no, String[] tuples, int noc) {
						if( row_no > 0 && noc >= 9 ){
							if( Global.compareID(account_id, tuples[0]) ){
								sales_t.Data tmp = new sales_t.Data();
								tmp.date = Global.strtodate(tuples[2]);
								tmp.amount_c = Global.strtof(tuples[3]);
								if( (tmp.qty_c = Global.strtof(tuples[5])) > 0 )
									tmp.pack_c = cookie.packs.find(tuples[1], tuples[4]);
								tmp.amount_r = Global.strtof(tuples[6]);
								if( (tmp.qty_r = Global.strtof(tuples[8])) > 0 )
									tmp.pack_r = cookie.packs.find(tuples[1], tuples[7]);
								sales.add(tuples[1], tmp);
							}
						}
						return true;
					}
				}.load();
		// journal.order -------------------------------------------------------
				new PlainText(context, JournalManager.journalName(DOCTYPE), "/profile/logs"){
					@Override
					protected boolean onParseLine(int row_no, String[] tuples, int noc) {
						if( row_no > 0 && noc >= 7 ){
							if( Global.compareID(account_id, tuples[1]) ){
								packs_t.Data tmp_pack = cookie.packs.find(tuples[4], tuples[5]);
								if( tmp_pack != null ){
									ordered_products.put(tuples[4], (ordered_products.containsKey(tuples[4]) ? (ordered_products.get(tuples[4])) : 0.0) +
										(int)(Global.strtof(tuples[6]) * tmp_pack.pack));
								}
							}
						}
						return true;
					}
				}.load();

		// products_t.Load applies cookie.cb, so the filter and params above decide which items
		// appear and what data they carry.
		final products_t.List products = products_t.Load(context, cookie);
		Document out0 = null;

		// Nothing below runs unless at least one non-folder product passed the filter; otherwise
		// out0 stays null.
		if( products != null && !products.isEmpty() && products.sizeWithoutFolders() > 0 ){
	// recom_orders -------------------------------------------------
			new PlainText(context, "recom_orders"){
				@Override
				protected boolean onParseLine(int row_no, String[] tuples, int noc) {
					if( row_no > 0 && noc >= 5 ){
						if( (Global.isEmptyString(tuples[0]) )
							|| Global.compareID(account_id, tuples[0]) ){
			
							order_t.Data tmp_data = new order_t.Data(products.find(tuples[1]));
							if( tmp_data.prod != null && tmp_data.params().locked == null ){
								if( (tmp_data.qty = Global.strtof(tuples[3])) > 0 ){
									if( (tmp_data.pack = cookie.packs.find(tuples[1], tuples[2])) != null ){
										// The suggested quantity is reduced by the outlet stock and by what was already ordered.
										final int stock = available.containsKey(tuples[1]) ? available.get(tuples[1]).stock() : 0;
										final double orderedQty = ordered_products.containsKey(tuples[1]) ? ordered_products.get(tuples[1]) : 0;
										final double coeff = Global.strtof(tuples[4]);
										// Example: 10 packs suggested, pack of 6, outlet stock 12,
										// coefficient 0.5, 18 already ordered: 10 - (6 + 18) / 6 =
										// 6 packs are added. A result of 0 or less drops the row.
										if( (tmp_data.qty = Math.round(tmp_data.qty - (coeff * stock + orderedQty) / tmp_data.pack.pack)) > 0 )
											rows.add(tmp_data);
									}
								}else{
									rows.add(tmp_data);
								}
							}
						}
					}
					return true;
				}
			}.load();

		// Disable suggested shipments date.
		if( disableShipments.get() ){
			// The list is shared with the Container and later the Document, so the delivery date
			// spinner in the confirm dialog offers only this date.
			arg0.shipments.clear();
			arg0.shipments.add(arg0.delivery_date);
		}

		// Folders are added in this order; the helpers in this file return null when their folder
		// would be empty.
		vf.add(vf_products_t.vf_all(context, products));
		vf.add(vf_wareh_stocks(context, products));
		vf.add(vf_matrix_unavailable(context, products, account_id, available));
		vf.add(vf_products_t.vf_matrix(context, products, account_id));
		vf.add(vf_products_t.vf_priorities(context, products));
		vf.add(vf_products_t.vf_sales(context, products, account_id));
		vf.add(vf_products_t.vf_novelties(context, products));
		vf.add(vf_products_t.vf_promo(context, products));
		vf.add(vf_promo_prices(context, products));
		vf.add(vf_products_t.vf_available(context, products, available));
		vf.add(vf_today(context, products, ordered_products));
		vf.add(vf_products_t.vf_other(context, products, account_id));
		vf.add(vf_products_t.hierarchy(products));

	// terminal params:		
		arg0.types = simple_t.Load(context, "order_types");
		final String distributorId = distr_id;
		arg0.params = order_params_t.Load(context, distributorId);
		arg0.delivery_types = simple_t.Load(context, "delivery_types");
		
		// Currency precision defaults to 2 decimals; the three flags decide which confirm dialog
		// fields can be edited.
		arg0.currencyPrecision = Props.get(globalParams(), "currency_precision", 2);
		arg0.paymentEnabled = Props.get(globalParams(), PAYMENT_DELAY, false);
		arg0.deliveryEnabled = Props.get(globalParams(), DELIVERY_NOTE, false);
		arg0.bonusEnabled = Props.get(globalParams(), BONUS, false);

	// mailboxes -------------------------------------------------
			arg0.mailboxes = new mailboxes_t.List();
			new PlainText(context, "mailboxes"){
				@Override
				protected boolean onParseLine(int row_no, String[] tuples, int noc) {
					if( row_no > 0 && noc >= 3 ){
						if( (Global.isEmptyString(tuples[2]) )
							|| Global.compareID(distributorId, tuples[2]) ){
								arg0.mailboxes.add(new mailboxes_t.Data(
									tuples[0],
									tuples[1]
								));
						}
					}
					return true;
				}
			}.load();
			// Contacts journaled for this account contribute column 8 as the email, described with
			// the locale contact format.
			new PlainText(context, JournalManager.journalName("contact"), "/profile/logs"){
				private final String contactFormat = context.getString(R.string.locale__contact);
				@Override
				protected boolean onParseLine(int row_no, String[] tuples, int noc) {
					if( row_no > 0 && noc >= 9 ){
						if( Global.compareID(account_id, tuples[1]) && !Global.isEmptyString(tuples[8]) && !arg0.mailboxes.contains(tuples[8]) ){
							arg0.mailboxes.add( new mailboxes_t.Data(tuples[8], String.format(contactFormat, tuples[3], tuples[5], tuples[4])) );
						}
					}
					return true;
				}
			}.load();
			// The contacts table does the same, with its email in column 7.
			new PlainText(context, "contacts"){
				private final String contactFormat = context.getString(R.string.locale__contact);
				@Override
				protected boolean onParseLine(int row_no, String[] tuples, int noc) {
					if( row_no > 0 && noc >= 8 ){
						if( Global.compareID(account_id, tuples[0]) && !Global.isEmptyString(tuples[7]) && !arg0.mailboxes.contains(tuples[7]) ){
							arg0.mailboxes.add( new mailboxes_t.Data(tuples[7], String.format(contactFormat, tuples[2], tuples[4], tuples[3])) );
						}
					}
					return true;
				}
			}.load();

			// From here on, Document copies the Container settings and holds the rows, the folders
			// and the barcode index.
			out0 = new Document(rows, vf, products_t.barcodesIndex(products), arg0);
		}
		// Logs the load time in seconds with two decimals.
		Log.i("GALNOLOR", String.format("term_%1$s: L = %2$.2f secs", DOCTYPE, (System.currentTimeMillis()-startTime)/1000.0));
		return out0;
	}

	/**
	 * Mutable state handed from start through MainLoader into execute. execute adds types, params,
	 * flags and mailboxes before Document copies it.
	 */
	private static class Container {
		simple_t.List shipments, methods, types, delivery_types;
		simple_t.Data distr, delivery_date, payment_method;
		String group_price_id;
		uids_t wareh_ids;
		int payment_delay;
		boolean locked, binded;
		warehouses_t.List warehouses;
		warehouses_t.Data wareh;
		boolean paymentEnabled, deliveryEnabled, bonusEnabled, discountEnabled, invoicePrices;
		int currencyPrecision;
		order_params_t.List params;
		mailboxes_t.List mailboxes;

		Container(){
			shipments = methods = types = delivery_types = null;
			distr = delivery_date = payment_method = null;
			group_price_id = null;
			wareh_ids = null;
			payment_delay = 0;
			locked = binded = false;
			warehouses = null;
			wareh = null;
			paymentEnabled = deliveryEnabled = bonusEnabled = discountEnabled = invoicePrices = false;
			currencyPrecision = 0;
			params = null;
			mailboxes = null;
		}
	}

	/**
	 * Holds the plugin only weakly, so a pending load does not keep it alive. If the plugin has
	 * been collected, doInBackground returns null and onPostExecute skips afterExecute.
	 */
	private static class MainLoader extends DataLoader<Document> {
		private final WeakReference<term_order> ref;
		private final Container data;

		private MainLoader(term_order arg0, Container data){
			super(arg0.baseContext());
			ref = new WeakReference<term_order>(arg0);
			this.data = data;
		}

		protected Document doInBackground(){
			term_order terminal = ref.get();
			return ( terminal != null ) ? terminal.execute(data) : null;
		}

		protected void onPostExecute(Document result){
			term_order terminal = ref.get();
			if( terminal != null ) terminal.afterExecute(result);
			super.onPostExecute(result);
		}
	}

	/**
	 * Binds a Document to the product and document lists of DocumentLayout_L_products and owns the
	 * quantity, confirm and mailbox dialogs. Every edit goes into doc, and changeStatus then
	 * updates the done button and the header.
	 */
	private class DocumentView extends DocumentLayout_L_products {
		private final Document doc;

		DocumentView(Document data){
			super(term_order.this.baseContext(), term_order.this.layoutInflater(), data.vf, data.barcodesIndex, R.string.order_title);
			doc = data;

			if( doc.invoicePrices )
				attachWarningView("invoicePrices", term_order.this.inflateBaseView(R.layout.term_order_warning));
			// postInit runs after the warning view is attached and before changeStatus sets the
			// done button from the document's validity.
			postInit();
			changeStatus();
		}

		/**
		 * Makes one entry per brand over rows with a positive quantity: two rows of one brand with
		 * amounts 10 and 5 give rows 2 and amount 15. Rows whose product has no brand are left
		 * out.
		 */
		private totals_t.List brandTotals(){
			totals_t.List out0 = new totals_t.List();
			for( int i = 0, size = doc.rows.size(); i < size; i++ ){
				order_t.Data tmp = doc.rows.get(i); 
				if( tmp != null && tmp.prod.brand != null && tmp.qty > 0 )
					out0.set(tmp.prod.brand, tmp.amount());
			}
			return out0;
		}

		/**
		 * QtyDialog writes into the order_t.Data itself, so an existing row only needs a refresh.
		 * A new row is appended only when its quantity is positive. A row set back to 0 stays in
		 * the list but stops counting as valid.
		 */
		private final QtyDialog.Callback callback = new QtyDialog.Callback(){
			public void set(order_t.Data arg, boolean exist){
				if( !exist && arg.isValid() ) doc.rows.add(arg);
				refreshProducts();
				changeStatus();
			}
			public boolean discountEnabled(){ return doc.discountEnabled; }
			public int currencyPrecision(){ return doc.currencyPrecision; }
			public String distributor(){ return simple_t.descr(doc.distr); }
			public String warehouse(){ return warehouses_t.descr(doc.wareh); }
		};

		/**
		 * Shows or hides the parent of the given view, so the field and its label change together.
		 */
		private void showEditGroup(View v, int idres, boolean is){
			View target = (View) v.findViewById(idres).getParent();
			target.setVisibility(is ? View.VISIBLE : View.GONE);
		}

		/**
		 * An enabled field gets the watcher. A disabled field with a value is shown read-only, and
		 * a disabled field without a value is hidden.
		 */
		private void prepareEditText(View v, int idres, boolean enabled, String txt, Watcher.TW callback){
			EditText target = (EditText) v.findViewById(idres);
			target.setText(txt);
			EditCleanupListener.set(target);
			if( enabled ){
				target.addTextChangedListener(callback);
			}else if( !Global.isEmptyString(txt) ){
				target.setEnabled(false);
			}else{
				Visibility.set(target, View.GONE, true);
			}
		}

		/**
		 * Zero shows as an empty field.
		 */
		private void prepareEditInteger(View v, int idres, boolean enabled, int txt, Watcher.TW callback){
			prepareEditText(v, idres, enabled, (txt == 0) ? null : Global.fmtInteger(txt), callback);
		}

		/**
		 * Null or zero shows as an empty field; other values use the document's currency
		 * precision.
		 */
		private void prepareEditCurrency(View v, int idres, boolean enabled, Double txt, Watcher.TW callback){
			prepareEditText(v, idres, enabled, (txt == null || txt == 0) ? null : Global.fmtDouble(txt, doc.currencyPrecision), callback);
		}

		/**
		 * An empty or null list hides the spinner's parent and attaches no listener.
		 */
		private void prepareSimpleSpinner(View v, int idres, simple_t.List list, simple_t.Data data, Watcher.SW callback){
			Spinner spinner = (Spinner) v.findViewById(idres);
			View target = (View) spinner.getParent();
			if( list == null || list.isEmpty() ){
				target.setVisibility(View.GONE);
			}else{
				spinner.setOnItemSelectedListener(callback);
				SimpleSpinnerAdapter.set(context, inflater, spinner, list, data);
			}	
		}

		/**
		 * The switch writes straight into the order_params_t item, which getParams later
		 * serializes through order_params_t.dump.
		 */
		private View prepareFlagLayout(final order_params_t.Data data){
			final View out0 = inflater.inflate(R.layout.check, null);
			Switch widget = (Switch) out0.findViewById(R.id.check);
			LabelTextView.set(out0, R.id.text1, data.descr);
			widget.setChecked(data._f);
			widget.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton view, boolean isChecked){
					data._f = isChecked;
				}
			});
			return out0;
		}

		private void prepareFlagsLayout(View v, int idres, order_params_t.List list){
			LinearLayout target = (LinearLayout) v.findViewById(idres);
			if( list == null || list.isEmpty() ){
				target.setVisibility(View.GONE);
			}else{
				for( int i = 0, size = list.size(); i < size; i++ ){
					target.addView(prepareFlagLayout(list.get(i)));
				}
			}
		}

		private View prepareTotalLayout(Spanned text){
			TextView out0 = (TextView) inflater.inflate(R.layout.term_order_results, null);
			out0.setText(text);
			return out0;
		}

		/**
		 * The pattern gets the row count, the formatted amount and the brand description, and its
		 * HTML is rendered.
		 */
		private View prepareTotalLayout(String pattern, totals_t.Data data){
			return prepareTotalLayout(Html.fromHtml(String.format(pattern, data.rows, Global.fmtDoubleL(data.amount, doc.currencyPrecision), data.group.descr)));
		}

		/**
		 * With no totals, the layout is hidden.
		 */
		private void prepareTotalsLayout(View v, int idres, totals_t.List list){
			LinearLayout target = (LinearLayout) v.findViewById(idres);
			if( list == null || list.isEmpty() ){
				target.setVisibility(View.GONE);
			}else{
				String pattern = term_order.this.getString(R.string.order_totals2);
				for( int i = 0, size = list.size(); i < size; i++ ){
					target.addView(prepareTotalLayout(pattern, list.get(i)));
				}
			}
		}

		/**
		 * Any blacklist entry, true or false, blocks ordering with a toast. An existing row is
		 * edited in place; otherwise a new unsaved row is built, and the dialog callback adds it
		 * only if it is valid.
		 */
		private void showQtyDialog(products_t.Data item, QtyDialog.Callback cb){
			if( ((order_t.Params) item.params).locked != null ){
				Toast.makeText(context, R.string.order_msg1, Toast.LENGTH_LONG).show();
			}else{
				order_t.Data data = doc.rows.find(item.prod_id);
				final boolean exist;
				if( data == null ){
					data = new order_t.Data(item);
					exist = false;
				}else{
					exist = true;
				}
				new QtyDialog(context, inflater, data, exist, cb).show();
			}
		}

	// CLOSE_DOCUMENT

		private void storeDeliveryDate(String delivery_date){
			// Saved into termParams so that normalizeDeliveryDate preselects this date for the
			// next order.
			final HashMap<String, String> params = new HashMap<String, String>();
			params.put("delivery_date", delivery_date);
			term_order.this.putTermParams(params);
		}

		/**
		 * Builds the confirmation dialog. Save is enabled only when the payment method needs no
		 * encashment or a positive encashment was entered, and this test runs on show, on a
		 * payment method change and on each encashment edit. Example: with a method whose first
		 * param is true, Save stays disabled until an amount above 0 is typed.
		 */
		private Dialog confirmDialog(){
			final View doneLayout = inflater.inflate(R.layout.term_order_confirm, null);
			final View add = (View) doneLayout.findViewById(R.id.add);
			final LinearLayout mb = (LinearLayout) doneLayout.findViewById(R.id.mailboxes);
			final AlertDialog dialog0 = new DialogBuilder(context)
				.setTitle(R.string.order_caption1)
				.setView(doneLayout)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
					// Cancel refreshes the document view and keeps the order open.
					public void onClick(DialogInterface dialog, int which){ refreshDocument(); dialog.dismiss(); }
				})
				.setPositiveButton(R.string.confirm, new OnAtomicDialogClickListener(){
					// Saving writes the document first; then back leaves the screen and the toast
					// confirms.
					public void onSingleClick(DialogInterface dialog, int which){
						onCloseDocument();
						back();
						Toast.makeText(context, R.string.ondone_msg1, Toast.LENGTH_LONG).show();
					}
				})
				.create();

			// An AlertDialog's buttons exist only once it is shown, so the first button state is
			// set here.
			dialog0.setOnShowListener( new DialogInterface.OnShowListener(){
				public void onShow(DialogInterface dialog){
					dialog0.getButton(Dialog.BUTTON_POSITIVE).setEnabled(
					    !doc.needEncashment() || ( doc.encashment != null && doc.encashment > 0 )
					);
				}
			});


			add.setOnClickListener( new View.OnClickListener(){
				public void onClick(View view){ mailboxDialog(mb).show(); } 
			});
			// The order type starts unset; a selection stores it in doc.t.
			prepareSimpleSpinner(doneLayout, R.id.types, doc.types, doc.t, new Watcher.SW(){
				protected void onRefresh(Object obj){ doc.t = (simple_t.Data) obj; }
			});
			prepareSimpleSpinner(doneLayout, R.id.payment_method, doc.methods, doc.payment_method, new Watcher.SW(){
				protected void onRefresh(Object obj){
					doc.payment_method = (simple_t.Data) obj;
					// The encashment field follows the payment method and appears only when the
					// method needs one.
					showEditGroup(doneLayout, R.id.encashment, doc.needEncashment());
					dialog0.getButton(Dialog.BUTTON_POSITIVE).setEnabled(
					    !doc.needEncashment() || ( doc.encashment != null && doc.encashment > 0 )
					);
				}
			});
			// Picking a date changes only this document; onCloseDocument saves it through
			// storeDeliveryDate.
			prepareSimpleSpinner(doneLayout, R.id.calendar, doc.shipments, doc.delivery_date, new Watcher.SW(){
				protected void onRefresh(Object obj){ doc.delivery_date = (simple_t.Data) obj; }
			});
			prepareSimpleSpinner(doneLayout, R.id.delivery_type, doc.delivery_types, doc.delivery_type, new Watcher.SW(){
				protected void onRefresh(Object obj){ doc.delivery_type = (simple_t.Data) obj; }
			});
			prepareEditText(doneLayout, R.id.note, true, doc.note, new Watcher.TW(){
				protected void onRefresh(String s){ doc.note = s; }
			});
			prepareEditText(doneLayout, R.id.delivery_note, doc.deliveryEnabled, doc.delivery_note, new Watcher.TW(){
				protected void onRefresh(String s){ doc.delivery_note = s; }
			});
			// The payment delay can be edited only when PAYMENT_DELAY is on; otherwise a non-zero
			// value from account_params is shown disabled.
			prepareEditInteger(doneLayout, R.id.payment_delay, doc.paymentEnabled, doc.payment_delay, new Watcher.TW(){
				protected void onRefresh(String s){ doc.payment_delay = Global.strtoi(s); }
			});
			prepareEditCurrency(doneLayout, R.id.bonus, doc.bonusEnabled, doc.bonus, new Watcher.TW(){
				protected void onRefresh(String s){ doc.bonus = Global.strtof(s); }
			});
			// Encashment can always be edited while visible, and each edit rechecks the Save
			// button.
			prepareEditCurrency(doneLayout, R.id.encashment, true, doc.encashment, new Watcher.TW(){
				protected void onRefresh(String s){
					doc.encashment = Global.strtof(s);
					dialog0.getButton(Dialog.BUTTON_POSITIVE).setEnabled(
					    !doc.needEncashment() || ( doc.encashment != null && doc.encashment > 0 )
					);
				}
			});

			LabelTextView.set(doneLayout, R.id.distributor, simple_t.descr(doc.distr));
			LabelTextView.set(doneLayout, R.id.warehouse, warehouses_t.descr(doc.wareh));
			// Shows the count of valid rows and the total amount.
			LabelTextView.set(doneLayout, R.id.text1, String.format(term_order.this.getString(R.string.order_totals1), doc.rows.rows(), Global.fmtDoubleL(doc.rows.amount(), doc.currencyPrecision)));
			prepareFlagsLayout(doneLayout, R.id.params, doc.params);
			prepareTotalsLayout(doneLayout, R.id.extraLayout, brandTotals());

			return dialog0;
		}

		/**
		 * Adds one recipient. Add stays disabled until the text is a valid email; a known address
		 * keeps its description, and an unknown one gets none. The address goes into doc.mb, which
		 * is created on first use, and a removable row is added to the given layout.
		 */
		private Dialog mailboxDialog(final LinearLayout layout){
			final View mailboxLayout = inflater.inflate(R.layout.term_order_mailbox, null);
			final AutoCompleteTextView mailbox = (AutoCompleteTextView) mailboxLayout.findViewById(R.id.email);
			final AlertDialog dialog0 = new DialogBuilder(context)
				.setTitle(R.string.order_caption2)
				.setView(mailboxLayout)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){ dialog.dismiss(); }
				})
				.setPositiveButton(R.string.add, new OnAtomicDialogClickListener(){
					public void onSingleClick(DialogInterface dialog, int which){
						// Spaces around the typed text are trimmed before the check.
						final String email = mailbox.getEditableText().toString().trim();
						if( Global.isValidEmail(email) ){
							mailboxes_t.Data target = doc.mailboxes.find(email);
							if( target == null ) target = new mailboxes_t.Data(email, null);
							if( doc.mb == null ) doc.mb = uids_t.createInstance();
							doc.mb.add(target.email);
							layout.addView(mailboxLayout(layout, target));
						}
					}
				})
				.create();
			// Add starts disabled until the watcher sees a valid address.
			dialog0.setOnShowListener( new DialogInterface.OnShowListener(){
				public void onShow(DialogInterface dialog){
					dialog0.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
				}
			});
			// Each edit swaps the trailing icon and enables Add only for a valid address.
			mailbox.addTextChangedListener( new Watcher.TW(){
				protected void onRefresh(final String value){
					final boolean isValidEmail = Global.isValidEmail(value);
					mailbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, (isValidEmail) ? R.drawable.cleanup : R.drawable.attention, 0);
					dialog0.getButton(Dialog.BUTTON_POSITIVE).setEnabled(isValidEmail);
				}
			});

			// Picking a suggestion runs the same check on the trimmed text.
			mailbox.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
					final boolean isValidEmail = Global.isValidEmail(mailbox.getEditableText().toString().trim());
					mailbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, (isValidEmail) ? R.drawable.cleanup : R.drawable.attention, 0);
					dialog0.getButton(Dialog.BUTTON_POSITIVE).setEnabled(isValidEmail);
				}
				public void onNothingSelected(AdapterView<?> parent){}
			});


			EditCleanupListener.set(mailbox);
			// Suggestions filter the addresses loaded in execute.
			mailbox.setAdapter(new MailboxesAdapter(doc.mailboxes));
			return dialog0;
		}

		/**
		 * Builds a chosen recipient row; its remove button takes the email out of doc.mb and
		 * removes the row from the layout.
		 */
		private View mailboxLayout(final LinearLayout layout, final mailboxes_t.Data mailbox){
			final View out0 = inflater.inflate(R.layout.term_order_row2, null);
			final View remove = (View) out0.findViewById(R.id.remove);
			LabelTextView.set(out0, R.id.text1, mailbox.email);
			LabelTextView.set(out0, R.id.text2, mailbox.descr, true);

			remove.setOnClickListener( new OnAtomicClickListener(){
				public void onSafeClick(View v){
					doc.mb.remove(mailbox.email);
					layout.removeView(out0);
				}
			});

			return out0;
		}

// ~CLOSE_DOCUMENT

		private void changeStatus(){
			// Done is enabled while at least one row has a positive quantity.
			setDoneEnabled(doc.isValid());
			refreshDocument();
		}

// LAYOUT_DOCUMENT
		@Override
		protected View docView(int position, View convertView, ViewGroup parent){
			// Builds the rows of the order. Layouts with a discount column are used only when
			// discounts are enabled, and a recycled view brings its Row holder in the tag.
			final order_t.Data data = doc.rows.get(position);
			Row holder;

			if( convertView == null ){
				convertView = inflater.inflate((doc.discountEnabled) ? R.layout.term_order_row0_1 : R.layout.term_order_row0_0, parent, false);
				holder = new Row(context, convertView, doc.currencyPrecision);
				convertView.setTag(holder);

			}else{
				holder = (Row) convertView.getTag();
			}

			// Odd positions get the odd background, so the rows alternate.
			holder.set(data, (position % 2 != 0) ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even);
			return convertView;
		}

		@Override
		public View prodView(int position, View convertView, ViewGroup parent){
			Row holder;

			if( convertView == null ){
				convertView = inflater.inflate(R.layout.term_order_row1, parent, false);
				holder = new Row(context, convertView, doc.currencyPrecision);
				convertView.setTag(holder);

			}else{
				holder = (Row) convertView.getTag();
			}

			final products_t.Data data = dataList.get(position);
			// Product rows look up the product's order row so that a notice with its quantity and
			// amount can be shown.
			holder.set(data, doc.rows.find(data.prod_id), (position % 2 != 0) ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even);
			return convertView;
		}
// ~LAYOUT_DOCUMENT

		@Override
		protected int docRows(){ return (doc == null) ? 0 : doc.rows.size(); }

		@Override
		protected Object docItem(int position){ return doc.rows.get(position); }

		@Override
		protected void docItemClick(AdapterView<?> parent, View view, int position, long id){
			// Tapping an order row always edits it as existing.
			new QtyDialog(context, inflater, (order_t.Data)docItem(position), true, callback).show();
		}

		@Override
		protected void prodItemClick(AdapterView<?> parent, View view, int position, long id){
			showQtyDialog(dataList.get(position), callback);
		}

		@Override
		protected boolean docItemLongClick(AdapterView<?> parent, View view, int position, long id){
			// A long press shows the product image and consumes the event.
			viewProductImage(((order_t.Data) docItem(position)).prod);
			return true;
		}

		@Override
		protected void attachProduct(products_t.Data item){ showQtyDialog(item, callback); }

		@Override
		protected void viewProductImage(products_t.Data data){
			if( data == null || data.image == null )
				Toast.makeText(context, R.string.product_unalailable, Toast.LENGTH_LONG).show();
			else
				term_order.this.viewImage(data.image);
		}

		@Override
		protected Spanned extraInfo(){ 
			// Header text: valid row count, total amount and delivery date description.
			return Html.fromHtml(String.format(
				term_order.this.getString(R.string.order_totals0),
				doc.rows.rows(),
				Global.fmtDoubleL(doc.rows.amount(), doc.currencyPrecision),
				simple_t.descr(doc.delivery_date)
			));
		}

		/**
		 * Close opens the confirm dialog only while the document is valid.
		 */
		@Override
		protected void close(){ if( isValidDocument() ) confirmDialog().show(); }

		@Override
		protected void back(){
			// After the base back, the keyboard is hidden and the plugin returns to its main
			// layout.
			super.back();
			term_order.this.hideSoftKeyboard(baseView);
			term_order.this.switchToMainLayout();
		}

		@Override
		protected boolean isValidDocument(){ return doc.isValid(); }

		/**
		 * A document whose rows all have quantity 0 counts as empty.
		 */
		@Override
		protected boolean isEmptyDocument(){ return !doc.isValid(); }

		@Override
		protected void onCloseDocument(){
			// One timestamp is used for the document, the journal entry and the curious journal,
			// so the three records agree.
			final Date timestamp = new Date();
			final long docId = term_order.this.getDocId();
			// The location is read at close time; the Document also captured one when it was
			// created.
			final Location location = term_order.this.myLoc().get();
			final PacketParams params = doc.getParams(timestamp, location, docId);
			final ArrayList<PacketParams> rows = doc.getRows();

			// 1.a document
			document_t.getInstance(context, term_order.this.globalParams(), DOCTYPE).compile(timestamp, params, rows);;
			// 1.b journal
			user_document_t.getInstance(context, term_order.this.globalParams(), term_order.this.termParams(), doc.createdDate, DOCTYPE).compile(timestamp, location, docId, doc.rows.rows());
			// 1.c curious journal
			JournalManager.getInstance(context, DOCTYPE).write(params, rows);

			// After the three writes, the document counter is incremented and the delivery date is
			// stored for the next order, and only then do the docs services start.
			term_order.this.incrementDocumentCounter();
			storeDeliveryDate(simple_t.ID(doc.delivery_date));

			Global.startServices(context, "docs");
		}
	}

	/**
	 * Order state shown and edited by DocumentView. The final fields come from the Container; t,
	 * payment_method, delivery_date, delivery_type, the notes, bonus, encashment, payment_delay
	 * and mb change through the confirm and mailbox dialogs.
	 */
	private class Document extends DocumentData {
		final order_t.List rows;
		final vf_products_t.List vf;
		final products_t.Index barcodesIndex;
		final int currencyPrecision;
		final boolean paymentEnabled, deliveryEnabled, bonusEnabled, discountEnabled, invoicePrices;
		final warehouses_t.Data wareh;
		final simple_t.List methods;
		final String group_price_id;
		final simple_t.List types;
		simple_t.Data t;
		final simple_t.List delivery_types;
		simple_t.Data payment_method, delivery_date, delivery_type;
		String delivery_note, note;
		final simple_t.List shipments;
		final simple_t.Data distr;
		/**
		 * Both stay null until typed, and null is written to the packet as null rather than as a
		 * formatted 0.
		 */
		Double bonus, encashment;
		int payment_delay;
		final order_params_t.List params;
		final mailboxes_t.List mailboxes;
		/**
		 * Emails chosen as recipients; null until the first one is added.
		 */
		uids_t mb;

		Document(order_t.List rows, vf_products_t.List vf, products_t.Index barcodesIndex, Container arg0){
			// The base gets termParams, the creation time and the location at creation.
			super(term_order.this.termParams(), new Date(), term_order.this.myLoc().get());
			this.rows = rows;
			this.vf = vf;
			this.barcodesIndex = barcodesIndex;
			this.currencyPrecision = arg0.currencyPrecision;
			this.paymentEnabled = arg0.paymentEnabled;
			this.deliveryEnabled = arg0.deliveryEnabled;
			this.bonusEnabled = arg0.bonusEnabled;
			this.discountEnabled = arg0.discountEnabled;
			this.invoicePrices = arg0.invoicePrices;
			this.wareh = arg0.wareh;
			this.methods = arg0.methods;
			this.group_price_id = arg0.group_price_id;
			this.t = null;
			this.payment_method = arg0.payment_method;
			this.payment_delay = arg0.payment_delay;
			this.types = arg0.types;
			this.delivery_types = arg0.delivery_types;
			this.delivery_date = arg0.delivery_date;
			this.delivery_type = null;
			this.delivery_note = null;
			this.note = null;
			this.bonus = null;
			this.encashment = null;
			this.shipments = arg0.shipments;
			this.distr = arg0.distr;
			this.params = arg0.params;
			this.mailboxes = arg0.mailboxes;
			this.mb = null;
		}

		/**
		 * Adds the order header to the base params. rows counts valid rows only. amount, weight
		 * and volume sum every row, but a row with quantity 0 adds nothing, since each value is
		 * quantity times a per-pack figure.
		 */
		public PacketParams getParams(Date timestamp, Location location, long docId){
			final PacketParams out0 = super.getParams(timestamp, location, docId);
			out0.put("rows", rows.rows());
			out0.put("distr_id", simple_t.ID(distr), true);
			out0.put("wareh_id", warehouses_t.ID(wareh), true);
			out0.put("group_price_id", group_price_id, true);
			out0.put("delivery_date", simple_t.ID(delivery_date), true);
			out0.put("delivery_note", delivery_note, true);
			out0.put("delivery_type_id", simple_t.ID(delivery_type), true);
			out0.put("order_type_id", simple_t.ID(t), true);
			out0.put("amount", Global.fmtDouble(rows.amount(), currencyPrecision), false);
			out0.put("weight", Global.fmtDouble(rows.weight(), 3), false);
			out0.put("volume", Global.fmtDouble(rows.volume(), 3), false);
			// The order parameter switches toggled in the confirm dialog are written in one field.
			out0.put("order_param_ids", order_params_t.dump(params), true);
			out0.put("payment_method_id", simple_t.ID(payment_method), true);
			out0.put("payment_delay", payment_delay);
			out0.put("bonus", (bonus == null) ? null : Global.fmtDouble(bonus, currencyPrecision), false);
			out0.put("encashment", (encashment == null) ? null : Global.fmtDouble(encashment, currencyPrecision), false);
			out0.put("mailboxes", uids_t.dump(mb), false);
			out0.put("doc_note", note, true);
			return out0;
		}

		/**
		 * Only rows with a positive quantity are written, and row_no counts only those: quantities
		 * 3, 0 and 2 give row_no 0 and 1.
		 */
		public ArrayList<PacketParams> getRows(){
			final ArrayList<PacketParams> out0 = super.getRows();
			for( int row_no = 0, position = 0, size = rows.size(); position < size; position++ ){
				final order_t.Data tmp = rows.get(position);
				if( tmp.isValid() ){
					final PacketParams row = new PacketParams();
					row.put("row_no", row_no++);
					row.put("prod_id", tmp.prod.prod_id, true);
					row.put("pack_id", tmp.pack.pack_id, true);
					row.put("pack", Global.fmtDouble(tmp.pack.pack, tmp.pack.precision), false);
					row.put("qty", Global.fmtDouble(tmp.qty, tmp.pack.precision), false);
					// unit_price is the price for the chosen pack before discount; amount applies
					// the discount and the quantity.
					row.put("unit_price", Global.fmtDouble(tmp.unit_price(), currencyPrecision), false);
					row.put("discount", Global.fmtDiscount(tmp.discount), false);
					row.put("amount", Global.fmtDouble(tmp.amount(), currencyPrecision), false);
					row.put("weight", Global.fmtDouble(tmp.weight(), 3), false);
					row.put("volume", Global.fmtDouble(tmp.volume(), 3), false);
					out0.add(row);
				}
			}
			return out0;
		}

		public boolean isValid(){ return rows.isValid(); }
		public boolean isEmpty(){ return rows.isEmpty(); }

		/**
		 * The first param of the payment method, read as a boolean, says whether an encashment
		 * amount is required; no method or no params means it is not.
		 */
		boolean needEncashment(){
			return (payment_method != null && payment_method.params != null && payment_method.params.length >= 1) ? Global.strtob(payment_method.params[0]) : false;	
		}
	}

	/**
	 * Recipient list with an email index: add keeps only the first entry per email, and find and
	 * contains look up the index.
	 */
	private static class mailboxes_t {
		public static class List extends ArrayList<Data> {
			private final HashMap<String, Data> index;

			List(){ super(); index = new HashMap<String, Data>(); }
			Data find(String email){ return index.get(email); }
			public boolean contains(String email){ return index.containsKey(email); }
			public synchronized boolean add(Data arg0){
				final boolean out0;
				if( !index.containsKey(arg0.email) ){
					index.put(arg0.email, arg0);
					out0 = super.add(arg0);
				}else{
					out0 = false;
				}
				return out0;
			}
			/**
			 * clear empties the index too, so the same emails can be added again.
			 */
			public void clear(){ index.clear(); super.clear(); }
		}

		static class Data {
			final String email, descr;

			Data(String email, String descr){
				this.email = email;
				this.descr = descr;
			}
		}
	}

	/**
	 * Adapter for the recipient AutoCompleteTextView that is also its own Filter. It shows
	 * dataList, the latest filter result, which is null until the first filtering; mList is the
	 * full list being filtered.
	 */
	private static class MailboxesAdapter extends Filter implements Filterable, Adapter, ListAdapter {
		private final DataSetObservable mDataSetObservable = new DataSetObservable();
		private mailboxes_t.List mList, dataList;

		MailboxesAdapter(mailboxes_t.List list){ super(); mList = list; dataList = null; }

		public void registerDataSetObserver(DataSetObserver observer){ mDataSetObservable.registerObserver(observer); }

		public void unregisterDataSetObserver(DataSetObserver observer){ mDataSetObservable.unregisterObserver(observer); }

		public boolean areAllItemsEnabled(){ return true; }

		public boolean isEnabled(int position){ return true; }

		public int getCount(){ return (dataList == null) ? 0 : dataList.size(); }

		/**
		 * Returns the email, so picking a suggestion puts the address into the field.
		 */
		public Object getItem(int position){ return (dataList == null) ? null : dataList.get(position).email; }

		public long getItemId(int position){ return position; }

		public boolean hasStableIds(){ return false; }		

		/**
		 * Reuses a given view and fills in the email and the description.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			final mailboxes_t.Data data = dataList.get(position);
			if( view == null )
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_row_text2, parent, false);
			LabelTextView.set(view, R.id.text1, data.email);
			LabelTextView.set(view, R.id.text2, data.descr);
			return view;
		}

		public Filter getFilter() { return this; }

		public boolean isEmpty(){ return dataList == null || dataList.isEmpty(); }
		public int getViewTypeCount(){ return 1; }
		public int getItemViewType(int position){ return 0; }

		/**
		 * Keeps entries whose email or description contains the typed text, case-insensitively,
		 * and empty text matches nothing. Example: typing "MAN" matches the description "Store
		 * Manager" because both sides are lowercased.
		 */
		protected FilterResults performFiltering(CharSequence constraint){
			final FilterResults results = new FilterResults();
			final mailboxes_t.List out0 = new mailboxes_t.List();
			final String pattern = constraint.toString().toLowerCase();
			for( int i = 0, size = (pattern.length() > 0) ? mList.size() : 0; i < size; i++ ) {
				final mailboxes_t.Data data = mList.get(i);
				if( data != null &&
					(data.email.toLowerCase().contains(pattern)
					|| data.descr.toLowerCase().contains(pattern)) ){
					out0.add(data);
				}
			}
			results.values = out0;
			results.count = out0.size();
			return results;
		}

		/**
		 * A non-empty result notifies observers of a change; an empty one invalidates the list.
		 */
		protected void publishResults(CharSequence constraint, FilterResults results) {
			dataList = (mailboxes_t.List) results.values;
			if( results.count > 0 )
				mDataSetObservable.notifyChanged();
			else
				mDataSetObservable.notifyInvalidated();
		}
	}

	/**
	 * Builds the folder of products that appear in this account's order journal.
	 */
	private static vf_products_t.Data vf_today(Context context, products_t.List list, final ordered_products_t exist){
		final vf_products_t.Data out0 = new vf_products_t.Data("#vf_today", context.getString(R.string.order_vf_today), true);
		// The folder is returned only when _vf_products reports true, and null otherwise.
		return (vf_products_t._vf_products(out0, list, new vf_products_t.Comparator(){
			public boolean is(products_t.Data data){ return exist.containsKey(data.prod_id); }
		})) ? out0 : null;
	}

	/**
	 * Builds the folder of products whose warehouse stock is above zero.
	 */
	private static vf_products_t.Data vf_wareh_stocks(Context context, products_t.List list){
		final vf_products_t.Data out0 = new vf_products_t.Data("#vf_wareh_stocks", context.getString(R.string.order_vf_wareh_stocks), true);
		return (vf_products_t._vf_products(out0, list, new vf_products_t.Comparator(){
			public boolean is(products_t.Data data){
				order_t.Params params = (order_t.Params) data.params;
				return params != null && (params.wareh_stock != null && params.wareh_stock > 0);
			}
		})) ? out0 : null;
	}

	/**
	 * Builds the folder of products whose price carries a true promo flag; only floating prices
	 * set that flag here.
	 */
	private static vf_products_t.Data vf_promo_prices(Context context, products_t.List list){
		final vf_products_t.Data out0 = new vf_products_t.Data("#vf_promo_prices", context.getString(R.string.order_vf_promo_prices), true);
		return (vf_products_t._vf_products(out0, list, new vf_products_t.Comparator(){
			public boolean is(products_t.Data data){
				final order_t.Params params = (order_t.Params) data.params;
				return (params != null) && (params.price.promo != null && params.price.promo);
			}
		})) ? out0 : null;
	}

	/**
	 * Builds a folder from the matrices table: products listed for this account that the available
	 * table does not report through is(). Returns null when no product was added.
	 */
	private static vf_products_t.Data vf_matrix_unavailable(Context context, final products_t.List list, final String account_id, final available_products_t.Hash exist){
		final vf_products_t.Data out0 = new vf_products_t.Data("#vf_matrix:u", context.getString(R.string.vf_matrix_unavailable), true);
		new PlainText(context, "matrices"){
			@Override
			protected boolean onParseLine(int row_no, String[] tuples, int noc){
				if( row_no > 0 && noc >= 2 ){
					// Matrix products that are not available in the outlet.
					if( Global.compareID(account_id, tuples[0])
						&& !exist.is(tuples[1]) ){
							out0.add(list.find(tuples[1]));
					}
				}
				return true;
			}
		}.load();
		return (out0.products_all.isEmpty()) ? null : out0;
	}


	/**
	 * Order rows and the per-product data attached to products.
	 */
	private static class order_t {
		/**
		 * Holds rows in insertion order with a prod_id index; find returns the row for a product,
		 * or null.
		 */
		static class List extends ArrayList<Data> {
			private final HashMap<String, Data> index;

			List(){ super(); index = new HashMap<String, Data>(); }
			Data find(String prod_id){ return index.get(prod_id); }
			/**
			 * The list is valid when any row has a positive quantity.
			 */
			boolean isValid(){
				for( int i = 0, size = size(); i < size; i++ ){ if( get(i).isValid() ) return true; }
				return false;
			} 
			/**
			 * Counts rows with a positive quantity.
			 */
			int rows(){
				int out0 = 0;
				for( int i = 0, size = size(); i < size; i++ ) out0 += (get(i).isValid())?(1):(0);
				return out0;
			}
			double amount(){ double out0 = 0; for( int i = 0, size = size(); i < size; i++ ) out0 += get(i).amount(); return out0; }
			double weight(){ double out0 = 0; for( int i = 0, size = size(); i < size; i++ ) out0 += get(i).weight(); return out0; }
			double volume(){ double out0 = 0; for( int i = 0, size = size(); i < size; i++ ) out0 += get(i).volume(); return out0; }
			/**
			 * Keeps the first row per product; a second add for the same prod_id returns false and
			 * changes nothing.
			 */
			public synchronized boolean add(Data arg0){
				boolean out0;
				if( !index.containsKey(arg0.prod.prod_id) ){
					index.put(arg0.prod.prod_id, arg0);
					out0 = super.add(arg0);
				}else{
					out0 = false;
				}
				return out0;
			}
			public void clear(){ index.clear(); super.clear(); }
		}

		static class Data {
			final products_t.Data prod;
			packs_t.Data pack;
			double qty, discount;

			/**
			 * A new row starts with quantity 0, no discount and the pack of the product's price.
			 */
			Data(products_t.Data prod){ super(); this.prod = prod; this.qty = 0; this.discount = 0; this.pack = (prod == null) ? null : params().price.pack; }

			Params params(){ return (Params)prod.params; }

			boolean isValid(){	return this.qty > 0; }

			/**
			 * Scales the price from the price's pack to the row's pack: 12 for a pack of 6 gives 2
			 * for a pack of 1 and 24 for a pack of 12. With no pack, the result is 0.
			 */
			double unit_price(){
				final prices_t.Data tmp = params().price;
				return ( pack == null ) ? 0 : tmp.price * pack.pack/tmp.pack.pack;
			}

			/**
			 * discount is a percentage: 24 with discount 5 gives 22.8.
			 */
			double price(){ return unit_price() * (100 - discount)/100.0d; }

			/**
			 * Example: 3 packs at 22.8 give 68.4.
			 */
			double amount(){ return qty * price(); }
			double weight(){ return qty * pack.weight; }
			double volume(){ return qty * pack.volume; }
		}

		/**
		 * Holds what execute knows about a product for ordering; each field is null when its table
		 * had no entry.
		 */
		static class Params {
			prices_t.Data price;
			Double refund_percentage;
			Integer wareh_stock;
			sales_t.List sales;
			discounts_t.Data discount;
			restrictions_t.Data restriction;
			/**
			 * null means not blacklisted. Products with false are filtered out in execute; those
			 * with true are shown struck through and cannot be ordered.
			 */
			Boolean locked;
			available_products_t.Data available;

			Params(){ price = null; refund_percentage = null; wareh_stock = null; sales = null; discount = null; restriction = null; locked = null; available = null; }
		}
	}

	/**
	 * Sales history per product.
	 */
	private static class sales_t {
		static class Hash extends HashMap<String, List> {
			Hash(){ super(); }
			/**
			 * Appends to the product's list, creating it on first use, so entries keep file order.
			 */
			void add(String prod_id, Data data){
				if( containsKey(prod_id) ){
					get(prod_id).add(data);
				}else{
					final List tmp = new List();
					tmp.add(data);
					put(prod_id, tmp);
				}
			}
		}

		static class List extends ArrayList<Data> {
			List(){ super(); }
		}

		static class Data {
			Date date;
			/**
			 * The _c fields are read by the sales list and the _r fields by the reclamations list
			 * of QtyDialog.
			 */
			double amount_c, amount_r, qty_c, qty_r;
			packs_t.Data pack_c, pack_r;

			Data(){ date = null; amount_c = amount_r = qty_c = qty_r = 0; pack_c = pack_r = null; }
		}
	}

	/**
	 * For each product, the sum over journal rows of quantity times pack size.
	 */
	private static class ordered_products_t extends HashMap<String, Double> {
		ordered_products_t(){ super(); }
	}

	/**
	 * Per-brand totals for the confirm dialog.
	 */
	private static class totals_t {
		private static class List extends ArrayList<Data> {
			private final HashMap<String, Data> index;

			List(){ super(); index = new HashMap<String, Data>(); }
			/**
			 * The first amount for a brand creates an entry with rows 1; each further amount adds
			 * 1 to rows and adds to the amount.
			 */
			void set(brands_t.Data group, double amount){
				if( index.containsKey(group.brand_id) ){
					index.get(group.brand_id).add(amount);
				}else{
					add(new Data(group, amount));
				}
			}
			/**
			 * Registers the entry in the index under its brand id.
			 */
			public boolean add(Data arg0){
				index.put(arg0.group.brand_id, arg0);
				return super.add(arg0);
			}
			public void clear(){ index.clear(); super.clear(); }
		}

		private static class Data {
			final brands_t.Data group;
			int rows;
			double amount;

			public Data(brands_t.Data group, double amount){
				this.group = group;
				this.rows = 1;
				this.amount = amount;
			}

			public Data add(double amount){
				rows++;
				this.amount += amount;
				return this;
			}
		}
	}

	/**
	 * Edits one order row. qty, discount and pack are working copies that set writes into data
	 * only after the restriction and discount checks pass; the callback then refreshes the view.
	 * Done on the keyboard and Save both go through set.
	 */
	private static class QtyDialog implements TextView.OnEditorActionListener, DialogInterface.OnClickListener, DialogInterface.OnShowListener  {
		/**
		 * Implemented by DocumentView to receive saved rows and supply display settings.
		 */
		interface Callback {
			void set(order_t.Data data, boolean exist);
			boolean discountEnabled();
			int currencyPrecision();
			String distributor();
			String warehouse();
		}

		private final Context context;
		private final AlertDialog dialogFrame;
		private final View baseView, promoView, warehView, containerView;
		private final EditText qtyEdit, discountEdit;
		private final Spinner packsSpinner;
		private final TextView positionView, barcodeView, priceText, amountText, warehText, alertText;
		private final ImageView imageView;

		private final Callback cb;
		private final order_t.Data data;
		private double qty, discount;
		private packs_t.Data pack;
		private final sales_t.List salesList;
		private final boolean exist;
		private final String dash, fmt0, fmt1, fmt2, fmt3;
		private final int barcodeWidth, barcodeHeight;

		/**
		 * Builds all widgets before the AlertDialog exists, so changeStatus at the end finds no
		 * button yet and onShow sets it.
		 */
		QtyDialog(Context cx, LayoutInflater inflater, order_t.Data _data, boolean _exist, Callback _cb){
			final DialogBuilder builder0 = new DialogBuilder(cx);
			final order_t.Params params = (order_t.Params) _data.prod.params;

			baseView = inflater.inflate(R.layout.term_order_qty, null);
			qtyEdit = (EditText) baseView.findViewById(R.id.qty);
			discountEdit = (EditText) baseView.findViewById(R.id.discount);
			packsSpinner = (Spinner) baseView.findViewById(R.id.packs);
			promoView = (View) baseView.findViewById(R.id.promo);
			warehView = (View) baseView.findViewById(R.id.ln0);
			containerView = (View) baseView.findViewById(R.id.barcodeContainer);
			positionView = (TextView) baseView.findViewById(R.id.position);
			barcodeView = (TextView) baseView.findViewById(R.id.barcodeValue);
			imageView = (ImageView) baseView.findViewById(R.id.barcodeImage);
			priceText = (TextView) baseView.findViewById(R.id.price);
			amountText = (TextView) baseView.findViewById(R.id.amount);
			warehText = (TextView) baseView.findViewById(R.id.wareh_stock);
			alertText = (TextView) baseView.findViewById(R.id.alert);

			Resources res = cx.getResources();
			barcodeWidth = (int) res.getDimension(R.dimen.barcodeImageWidth);
			barcodeHeight = (int) res.getDimension(R.dimen.barcodeImageHeight);

			context = cx;
			exist = _exist;
			cb = _cb;
			data = _data;
			qty = _data.qty;
			pack = _data.pack;
			// A new row starts from the product's default discount; an existing row keeps its own.
			discount = _exist ? _data.discount : QtyDialog.def_discount(_data.prod);
			salesList = params.sales;
			dash = context.getString(R.string.dash);
			fmt0 = context.getString(R.string.order_msg7);
			fmt1 = context.getString(R.string.order_msg5);
			fmt2 = context.getString(R.string.order_msg6);
			fmt3 = context.getString(R.string.order_msg8);

			LabelTextView.set(baseView, R.id.descr, _data.prod.descr());
			LabelTextView.set(baseView, R.id.code, _data.prod.code);
			LabelTextView.set(baseView, R.id.categ, simple_t.descr(_data.prod.categ), true);
			LabelTextView.set(baseView, R.id.shelf_life, shelf_lifes_t.descr(_data.prod.shelf_life), true, true);
			LabelTextView.set(baseView, R.id.PLU, _data.prod.PLU, true, true);
			LabelTextView.set(baseView, R.id.refund_percentage, Global.fmtPercentageL(params.refund_percentage));
			LabelTextView.set(baseView, R.id.priceLabel, (params.price.b_date != null && params.price.e_date != null) ?
				String.format(cx.getString(R.string.unit_price_floating), params.price.b_date, params.price.e_date) : null , true);

			LabelTextView.set(baseView, R.id.distributor, this.cb.distributor());
			LabelTextView.set(baseView, R.id.warehouse, this.cb.warehouse());
			// When the available entry's is() holds, outlet stock shows a piece count if it is
			// positive, and yes otherwise.
			if( params.available != null && params.available.is() ){
				if( params.available.stock() > 0 )
					LabelTextView.set(baseView, R.id.outlet_stock, String.format(cx.getString(R.string.pcs), Global.fmtIntegerL(params.available.stock())));
				else
					LabelTextView.set(baseView, R.id.outlet_stock, R.string.yes);
			}

			promoView.setVisibility( (params.price.promo != null && params.price.promo) ? View.VISIBLE : View.GONE );
			// The warehouse line is hidden when the callback gives no warehouse description.
			warehView.setVisibility( (Global.isEmptyString(this.cb.warehouse())) ? View.GONE : View.VISIBLE );
			qtyEdit.setText(( qty > 0 ) ? Global.fmtDouble(qty, pack.precision) : null );
			// Decimal input is allowed only for packs with a positive precision.
			qtyEdit.setInputType(InputType.TYPE_CLASS_NUMBER |  ((pack.precision > 0) ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
			discountEdit.setText(( discount > 0 ) ? Global.fmtDouble(discount, 2) : null);
			// The discount field is shown only when discounts are enabled and the product has
			// discount limits.
			discountEdit.setVisibility( ( cb.discountEnabled() && params.discount != null ) ? View.VISIBLE : View.GONE );
			// Only the first three history entries are considered for each list.
			prepareSalesList(cx, inflater, baseView, salesList, cb.currencyPrecision());
			prepareReclamationsList(cx, inflater, baseView, salesList, cb.currencyPrecision());

			qtyEdit.setOnEditorActionListener(this);
			// Every edit reparses the quantity and reruns the checks.
			qtyEdit.addTextChangedListener( new Watcher.TW(){ protected void onRefresh(String s){ qty = Global.strtof(s);changeStatus(); } });
			EditCleanupListener.set(qtyEdit);

			discountEdit.setOnEditorActionListener(this);
			// The typed discount is passed through fmtDiscount and parsed back, so it carries that
			// formatting's rounding.
			discountEdit.addTextChangedListener( new Watcher.TW(){ protected void onRefresh(String s){ discount = Global.strtof(Global.fmtDiscount(Global.strtof(s))); changeStatus(); } });
			EditCleanupListener.set(discountEdit);

			packsSpinner.setOnItemSelectedListener( new Watcher.SW(){
				// A new pack changes the allowed input type and reruns the price, stock and
				// restriction checks.
				protected void onRefresh(Object obj){ pack = (packs_t.Data) obj; qtyEdit.setInputType(InputType.TYPE_CLASS_NUMBER | ((pack.precision > 0) ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0)); changeStatus(); } });
			packsSpinner.setAdapter(new PacksSpinnerAdapter(inflater, _data.prod.packs));
			// Preselects the row's pack in the product's pack list.
			packsSpinner.setSelection(_data.prod.packs.position(_data.pack));

	// barcode 1D widgets
			if( uids_t.isEmpty(_data.prod.barcodes) ){
				// Without barcodes, the whole barcode block is hidden.
				Visibility.set(containerView, View.GONE);
			}else{
				// An AtomicInteger serves as a mutable counter that the click listener can
				// capture.
				AtomicInteger currentBarcodePos = new AtomicInteger(0);
				Object[] barcodeList = _data.prod.barcodes.toArray();
				int position = currentBarcodePos.get();
				
				imageView.setImageBitmap( barcodeBitmap(barcodeList[position].toString(), barcodeWidth, barcodeHeight) );
				barcodeView.setText( barcodeList[position].toString() );
				// With several barcodes, tapping the block cycles through them and wraps, so with
				// 3 the label goes 1 / 3, 2 / 3, 3 / 3, 1 / 3.
				if( barcodeList.length > 1 ){
					positionView.setText( String.format("%d / %d", position+1, barcodeList.length) );
					containerView.setOnClickListener( new View.OnClickListener(){
						public void onClick(View v){
							int nextPos = currentBarcodePos.incrementAndGet();
							if( nextPos >= barcodeList.length ){ currentBarcodePos.set(0); nextPos = 0; }
							positionView.setText( String.format("%d / %d", nextPos+1, barcodeList.length) );
							imageView.setImageBitmap( barcodeBitmap(barcodeList[nextPos].toString(), barcodeWidth, barcodeHeight));
							barcodeView.setText( barcodeList[nextPos].toString() );
						}
					});

				}else{
					// A single barcode needs no position label.
					Visibility.set(positionView, View.GONE);
				}
			}

			builder0.setTitle(R.string.order_caption0);
			builder0.setView(baseView);
			// Both buttons call this object's onClick.
			builder0.setNegativeButton(R.string.cancel, this);
			builder0.setPositiveButton(R.string.save, this);
			dialogFrame = builder0.create();
			dialogFrame.setOnShowListener(this);
			
			changeStatus();
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// The keyboard's Done action saves like the positive button and closes only on
			// success.
			if( actionId == EditorInfo.IME_ACTION_DONE ){
				if( set() ) dialogFrame.dismiss();
				return true;
			}
			return false;
		}

		@Override
		public void onClick(DialogInterface dialog, int which){
			// Save dismisses only when set succeeds; any other button just dismisses.
			if( which == Dialog.BUTTON_POSITIVE ){
				if( set() ) dialogFrame.dismiss();
			}else{
				dialog.dismiss();
			}
		}

		/**
		 * Sets the Save button's state once the button exists.
		 */
		@Override
		public void onShow(DialogInterface dialog){ changeStatus(); }

		public void show(){ dialogFrame.show(); }

		/**
		 * Draws an EAN barcode into a w by h ARGB bitmap, one pixel per matrix cell: set cells
		 * black, the rest transparent. Other lengths, a null string or an encoding error leave the
		 * bitmap fully transparent.
		 */
		private static Bitmap barcodeBitmap(String str, int w, int h){
			final Bitmap out0 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			final MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
			final int len = (str == null) ? 0 : str.length();

			// Only EAN-13 and EAN-8 values are rendered.
			if( len == 13 || len == 8 ){
				try {
					final BitMatrix bitMatrix = multiFormatWriter.encode(str, (len == 13) ? BarcodeFormat.EAN_13 : BarcodeFormat.EAN_8, w, h);
					for( int i = 0; i < w; i++ ){
						for( int j = 0; j < h; j++ ){
							out0.setPixel(i, j, (bitMatrix.get(i,j))?(0xFF000000):(0x00000000));
						}
					}
				}catch( WriterException | IllegalArgumentException e ){
					// Encoding errors are only printed, and the blank bitmap is still returned.
					e.printStackTrace();
				}
			}
			return out0;
		}

		/**
		 * Builds one sales history line: the date, the sold amount, and the quantity with its
		 * pack, with dash passed as the fallback pack text.
		 */
		private static View salesLine(LayoutInflater inflater, sales_t.Data data, int currencyPrecision, String dash, String prefix){
			final View out0 = inflater.inflate(R.layout.term_order_sales, null);
			LabelTextView.set(out0, R.id.date, String.format(prefix, data.date));
			LabelTextView.set(out0, R.id.amount, Global.fmtDoubleL(data.amount_c, currencyPrecision));
			LabelTextView.set(out0, R.id.qty, String.format("%1$s %2$s", Global.fmtDoubleL(data.qty_c, packs_t.prec(data.pack_c)), packs_t.descr(data.pack_c, dash)));
			return out0;
		}

		/**
		 * Adds a line and a delimiter for each of the first three entries with a positive sold
		 * quantity. The layout shows only when it ends up with more than three children, so if it
		 * starts empty, a single entry (two children) stays hidden.
		 */
		private static void prepareSalesList(Context context, LayoutInflater inflater, View view, sales_t.List list, int currencyPrecision){
			final LinearLayout target = (LinearLayout) view.findViewById(R.id.salesLayout);
			final String dash = context.getString(R.string.dash);
			final String prefix = context.getString(R.string.locale__date_ll);
			for( int i = 0, size = (list == null) ? 0 : list.size(); i < size && i < 3; i++ ){
				sales_t.Data data = list.get(i);
				if( data.qty_c > 0 ){
					target.addView(salesLine(inflater, data, currencyPrecision, dash, prefix));
					target.addView(inflater.inflate(R.layout.delimiter1, target, false));
				}
			}
			target.setVisibility( (target.getChildCount() <= 3) ? View.GONE : View.VISIBLE );
		}

		/**
		 * Same as salesLine, but for the _r fields.
		 */
		private static View reLine(LayoutInflater inflater, sales_t.Data data, int currencyPrecision, String dash, String prefix){
			final View out0 = inflater.inflate(R.layout.term_order_sales, null);
			LabelTextView.set(out0, R.id.date, String.format(prefix, data.date));
			LabelTextView.set(out0, R.id.amount, Global.fmtDoubleL(data.amount_r, currencyPrecision));
			LabelTextView.set(out0, R.id.qty, String.format("%1$s %2$s", Global.fmtDoubleL(data.qty_r, packs_t.prec(data.pack_r)), packs_t.descr(data.pack_r, dash)));
			return out0;
		}

		/**
		 * Same rules as prepareSalesList, using entries with a positive qty_r.
		 */
		private static void prepareReclamationsList(Context context, LayoutInflater inflater, View view, sales_t.List list, int currencyPrecision){
			final LinearLayout target = (LinearLayout) view.findViewById(R.id.reclamationsLayout);
			final String dash = context.getString(R.string.dash);
			final String prefix = context.getString(R.string.locale__date_ll);
			for( int i = 0, size = (list == null) ? 0 : list.size(); i < size && i < 3; i++ ){
				sales_t.Data data = list.get(i);
				if( data.qty_r > 0 ){
					target.addView(reLine(inflater, data, currencyPrecision, dash, prefix));
					target.addView(inflater.inflate(R.layout.delimiter1, target, false));
				}
			}
			target.setVisibility( (target.getChildCount() <= 3) ? View.GONE : View.VISIBLE );
		}

		/**
		 * Price for the chosen pack, computed as order_t.Data.unit_price does.
		 */
		private static double price(order_t.Params params, packs_t.Data pack){
			return params.price.price * pack.pack / params.price.pack.pack; 
		}

		/**
		 * Warehouse stock in whole packs: 25 with a pack of 6 gives 4.
		 */
		private static Integer wareh_stock(order_t.Params params, packs_t.Data pack){
			return ( params.wareh_stock == null ) ? null : (params.wareh_stock / (int) pack.pack);
		}

		/**
		 * The discounts table's default, or 0 when the product has no entry.
		 */
		private static double def_discount(products_t.Data data){
			order_t.Params params = (order_t.Params) data.params;
			return ( params.discount == null ) ? ( 0 ) : ( params.discount.def );
		}

		/**
		 * Returns the first failing rule as a message, or null when all pass. The quantity is
		 * first converted to the restriction's pack, then checked in the order min, max, quantum,
		 * then the discount range. Example: 3 packs of 6 against a restriction pack of 1 is 18;
		 * min 24 fails first, and with min 12 and quantum 12, 18 % 12 = 6 fails the quantum.
		 */
		private String message(order_t.Params params, double qty, packs_t.Data pack, double discount){
			restrictions_t.Data restriction = params.restriction;
			discounts_t.Data discount_data = params.discount;

			if( restriction != null ){
				if( restriction.min > 0 && pack.pack * qty/restriction.pack.pack < restriction.min )
					return String.format(
						fmt1,
						Global.fmtDoubleL(restriction.min, restriction.pack.precision),
						restriction.pack.descr
					);
				else if( restriction.max > 0 && pack.pack * qty/restriction.pack.pack > restriction.max )
					return String.format(
						fmt2,
						Global.fmtDoubleL(restriction.max, restriction.pack.precision),
						restriction.pack.descr
					);
				else if( restriction.quantum > 0 && (pack.pack * qty/restriction.pack.pack)%restriction.quantum != 0 )
					return String.format(
						fmt3,
						Global.fmtDoubleL(restriction.quantum, restriction.pack.precision),
						restriction.pack.descr
					);
			}
			// A discount outside the product's min and max fails even when the product has no
			// restriction.
			if( discount_data != null && ( discount < discount_data.min || discount > discount_data.max ) )
				return String.format(
					fmt0, 
					Global.fmtDiscountL(discount_data.min),
					Global.fmtDiscountL(discount_data.max)
				);
			return null;
		}
		
		/**
		 * A positive quantity must pass message; on failure a toast shows the message and nothing
		 * changes. A quantity of 0 or less skips the checks and is written, which leaves the row
		 * invalid.
		 */
		private boolean set(){
			String info = null;
			if( qty > 0 ){
				if( (info = message((order_t.Params) data.prod.params, qty, pack, discount)) != null ){
					Toast.makeText(context, Html.fromHtml(info), Toast.LENGTH_LONG).show();
					return (info == null);
				}
			}
			data.qty = qty;
			data.pack = pack;
			data.discount = discount;
			// The callback appends new valid rows and refreshes the lists.
			cb.set(data, exist);
			return (info == null);
		}

		/**
		 * Recomputes the price, amount, stock and alert for the working values and enables Save
		 * only when there is no alert.
		 */
		private void changeStatus(){
			order_t.Params params = (order_t.Params) data.prod.params;
			double price = price(params, pack);
			Integer wareh_stock = wareh_stock(params, pack);
			String info = message(params, qty, pack, discount);
			Button button = dialogFrame.getButton(Dialog.BUTTON_POSITIVE);

			LabelTextView.set(priceText, Global.fmtDoubleL(price, cb.currencyPrecision()));
			// Example: price 2, quantity 10 and discount 5 give 19.
			LabelTextView.set(amountText, Global.fmtDoubleL(price * qty * (100 - discount)/100.0d, cb.currencyPrecision()));
			LabelTextView.set(warehText, (wareh_stock == null) ? (dash) : Global.fmtDoubleL(wareh_stock, 0));
			LabelTextView.set(alertText, info, true, false);
			// The button is null until the dialog is shown.
			if( button != null ) button.setEnabled(info == null);
		}
	}

	/**
	 * Stock per product for the chosen warehouse.
	 */
	private static class wareh_stocks_t extends HashMap<String, Integer> { wareh_stocks_t(){ super(); } }

	/**
	 * Refund percentage per product for this account.
	 */
	private static class refunds_t extends HashMap<String, Double> { refunds_t(){ super(); } }

	/**
	 * Price per product for a given pack, with an optional date range and promo flag from floating
	 * prices.
	 */
	private static class prices_t {
		static class Hash extends HashMap<String, Data> {
			Hash(){ super(); }

			void add(String prod_id, packs_t.Data pack, Double price, Date b_date, Date e_date, Boolean promo){
				// Rows with no product id or an unresolved pack are ignored; otherwise the entry
				// replaces any earlier price.
				if( prod_id != null && pack != null ){	
					put(prod_id, new Data(pack, price, b_date, e_date, promo));
				}
			}

			void add(String prod_id, packs_t.Data pack, Double price){
				add(prod_id, pack, price, null, null, null);
			}
		}

		static class Data {
			final packs_t.Data pack;
			final Double price;
			final Date b_date, e_date;
			final Boolean promo;

			Data(packs_t.Data pack, Double price, Date b_date, Date e_date, Boolean promo){
				this.pack = pack;
				this.price = price;
				this.b_date = b_date;
				this.e_date = e_date;
				this.promo = promo;
			}
		}
	}

	private static class discounts_t {
		static class Hash extends HashMap<String, Data> { Hash(){ super(); } }

		/**
		 * Default, minimum and maximum discount, in percent.
		 */
		static class Data {
			private final double def;
			private final double min;
			private final double max;

			Data(double def, double min, double max){
				this.def = def;
				this.min = min;
				this.max = max;
			}
		}
	}

	/**
	 * Order quantity limits per product.
	 */
	private static class restrictions_t {
		static class Hash extends HashMap<String, Data> { Hash(){ super(); } }

		/**
		 * Returns null when the restriction's pack could not be resolved.
		 */
		static Data create(packs_t.Data pack, double min, double max, double quantum){
			return ( pack == null ) ? null : new Data(pack, min, max, quantum);
		}

		/**
		 * min, max and quantum are in units of pack; a value of 0 turns that check off.
		 */
		static class Data {
			final packs_t.Data pack;
			final double min, max, quantum;

			Data(packs_t.Data pack, double min, double max, double quantum){
				this.pack = pack;
				this.min = min;
				this.max = max;
				this.quantum = quantum;
			}
		}
	}

	/**
	 * Blacklist flag per product; order_t.Params.locked gives its meaning.
	 */
	private static class blacklist_t extends HashMap<String, Boolean> { blacklist_t(){ super(); } }

// holder of the widgets of a document or product row
	private static class Row {
		/**
		 * Views absent from a layout come back null, so set and textColorView check each optional
		 * view; the same holder serves product rows and order rows.
		 */
		private final Context context;
		private final View baseView, promoView, cookieView, noticeView;
		private final TextView descrView, packView, priceView, qtyView, amountView, discountView, warehStockView, alertView;
		private final String noticeFormat0, noticeFormat1, dash;
		private final int currencyPrecision, defcolor, alertcolor;

		Row(Context context, View view, int currencyPrecision){
			final Resources res = context.getResources();
			this.context = context;
			this.baseView = view;
			this.currencyPrecision = currencyPrecision;
			this.noticeFormat0 = res.getString(R.string.order_msg3);
			this.noticeFormat1 = res.getString(R.string.order_msg4);
			this.defcolor = res.getColor(R.color.defcolor);
			this.alertcolor = res.getColor(R.color.alertcolor);
			this.dash = context.getString(R.string.dash);
			this.descrView = (TextView) view.findViewById(R.id.descr);
			this.promoView = (View) view.findViewById(R.id.promo);
			this.cookieView = (View) view.findViewById(R.id.cookie);
			this.noticeView = (View)view.findViewById(R.id.ln0);
			this.alertView = (TextView) view.findViewById(R.id.alert);
			this.packView = (TextView) view.findViewById(R.id.pack);
			this.warehStockView = (TextView) view.findViewById(R.id.wareh_stock);
			this.priceView = (TextView) view.findViewById(R.id.price);
			this.qtyView = (TextView) view.findViewById(R.id.qty);
			this.amountView = (TextView) view.findViewById(R.id.amount);
			this.discountView = (TextView) view.findViewById(R.id.discount);
		}

		/**
		 * Fills a product row; dt is the product's order row, or null. Price and stock use the
		 * price's pack, and stock is truncated to whole packs, so 25 with a pack of 6 shows 4.
		 */
		void set(products_t.Data data, order_t.Data dt, int resid){
			final order_t.Params params = (order_t.Params) data.params;

			descrView.setText(data.descr());
			// Only layouts with an alert view show the order notice.
			if( alertView != null ) noticeText(dt);

			if( packView != null ) packView.setText(params.price.pack.descr);
			if( warehStockView != null ) warehStockView.setText((params.wareh_stock == null) ? dash : Global.fmtIntegerL((int) (params.wareh_stock / params.price.pack.pack)));
			if( priceView != null ) priceView.setText(Global.fmtDoubleL(params.price.price, currencyPrecision));

			if( promoView != null )
				promoView.setVisibility((params.price.promo != null && params.price.promo) ? View.VISIBLE : View.INVISIBLE);
			if( cookieView != null )
				cookieView.setVisibility((params.available != null && params.available.is()) ? View.VISIBLE : View.INVISIBLE);

			// Blacklisted products use the alert color; others use the product's own color over
			// the default.
			textColorView( (params.locked == null ) ? data.color(defcolor) : (alertcolor) );
			// Only a true blacklist value strikes the description through.
			strikeThrough(descrView, (params.locked != null && params.locked));

			drawBackground(context, baseView, resid, data.bgcolor());
		}

		void set(order_t.Data data, int resid){
			final order_t.Params params = (order_t.Params) data.prod.params;

			descrView.setText(data.prod.descr());
			if( packView != null ) packView.setText(data.pack.descr);
			// Price scaled to the row's pack: 12 per pack of 6 shows 24 for a pack of 12.
			if( priceView != null ) priceView.setText(Global.fmtDoubleL(params.price.price * data.pack.pack / params.price.pack.pack, currencyPrecision));
			// Quantity, amount and discount show a dash when they are zero.
			if( qtyView != null ) qtyView.setText((data.qty == 0) ? (dash) : Global.fmtDoubleL(data.qty, data.pack.precision));
			if( amountView != null ) amountView.setText((data.qty == 0) ? (dash) : Global.fmtDoubleL(data.amount(), currencyPrecision));
			if( discountView != null ) discountView.setText((data.discount == 0) ? (dash) : Global.fmtDiscountL(data.discount));

			textColorView(data.prod.color(defcolor));
			drawBackground(context, baseView, resid, data.prod.bgcolor()); 
		}

		private void textColorView(int color){
			descrView.setTextColor(color);
			if( packView != null ) packView.setTextColor(color);
			if( priceView != null ) priceView.setTextColor(color);
			if( warehStockView != null ) warehStockView.setTextColor(color);
		}

		/**
		 * The notice is hidden when there is no order row or its quantity is 0; otherwise it gives
		 * the quantity, pack and amount, and the discount format adds the discount.
		 */
		private void noticeText(order_t.Data data){
			noticeView.setVisibility((data == null || data.qty == 0) ? View.GONE : View.VISIBLE);
			alertView.setText((data == null || data.qty == 0 ) ? (null) : ( Html.fromHtml(String.format(
				(data.discount == 0) ? noticeFormat0 : noticeFormat1,
				Global.fmtDoubleL(data.qty, data.pack.precision),
				data.pack.descr,
				Global.fmtDoubleL(data.amount(), currencyPrecision),
				Global.fmtDiscountL(data.discount)
			))));
		}
	}

}
