/*
 * Shows order history as a home-screen tile and a drill-down report. The tile reads the
 * "orders_history" file on resume and refresh and shows today's order count and total, hiding that
 * line when there are none. Tapping the tile runs execute() on a background loader. execute()
 * parses orders and their product lines into date groups and attaches per-user counts to the user
 * list. afterExecute then either toasts that nothing was found or opens Report, which lists date
 * groups with orders as children, filters by a user picked in UsrDialog, and opens TablePart for
 * an order's product lines.
 */
package com.galnolor.mobile.terminals;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnolor.mobile.DataLoader;
import com.galnolor.mobile.Global;
import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.PlainText;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.ReportLayout_eL_users;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.datatypes.accounts_t;
import com.galnolor.mobile.datatypes.packs_t;
import com.galnolor.mobile.datatypes.products_t;
import com.galnolor.mobile.datatypes.simple_t;
import com.galnolor.mobile.datatypes.user_report_t;
import com.galnolor.mobile.datatypes.users_t;
import com.galnolor.mobile.dialogs.DialogBuilder;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class term_orders_history extends TermPlugin {
    /**
     * Base name of the data files. Orders are read from this name and their product lines from
     * this name plus "_products"; it also keys the user_report instance.
     */
    private static final String CODE = "orders_history";

    /**
     * Decimal places for money, read from the global params in onCreate with a default of 2, then
     * passed down to every row holder and dialog.
     */
    private int currencyPrecision = 0;
    /**
     * Set in onCreate together with more; invalidateView needs both, so it can only run after
     * onCreate.
     */
    private String fmt = null;
    private TextView more = null;

    @Override protected View onCreate(){
	final View view = inflateBaseView(R.layout.plugin_text2);
     
	currencyPrecision = Props.get(globalParams(), "currency_precision", 2);
	fmt = getString(R.string.orders_history_title1);
	more = (TextView)view.findViewById(R.id.text2);
	LabelTextView.set(view, R.id.text1, R.string.orders_history_title0);
	// The click loads the full history off the UI thread; MainLoader holds this plugin only
	// through a weak reference.
	view.setOnClickListener(new OnAtomicClickListener(){ @Override public void onSafeClick(View v) {
	    (new MainLoader(term_orders_history.this)).execute();
	}});

	return view;
    }
    
    @Override protected void onResume() {
	// TodayStats rescans the whole orders file on each call. Its get() returns null when no order
	// is dated today, which hides the summary line.
	invalidateView((new TodayStats(baseContext())).get());
    }
    
    @Override protected void onRefresh() {
	invalidateView((new TodayStats(baseContext())).get());
    }
    
    /**
     * Compares formatted date strings, so the time of day is ignored.
     */
    private static boolean istoday(Date date) {
	return Global.equalsDate(Global.fmtDate(date), Global.fmtDate(new Date()));
    }

    private void afterExecute( ExecuteResult result ) {
	// Each missing piece (no selected user, no users, or no parsed orders) gives the same "empty"
	// toast instead of an empty report.
	if( result.selected == null || result.users == null || result.users.isEmpty() || result.rows == null || result.rows.isEmpty() ) {
	    Toast.makeText(baseContext(), R.string.orders_history_empty, Toast.LENGTH_SHORT).show();
	} else {
	    switchToMainLayout(new Report(result));
	}
    }

    /**
     * Runs on the loader's background thread. The steps must stay in this order: product lines are
     * matched against orders already in rows through rows.find, and the per-user totals from
     * rows.extraIf need every order loaded.
     */
    private ExecuteResult execute() {
	final Context ctx = baseContext();
	final accounts_t.Cookie cookie = new accounts_t.Cookie();
	final orders_t.List rows = new orders_t.List();
	final users_t.List users = users_t.Load(ctx);
	final products_t.List products = products_t.Load(ctx);
	final packs_t.Hash packs = packs_t.Load(ctx);

	/* load extra data */
	cookie.channels = simple_t.Load(ctx, "channels");
	cookie.potentials = simple_t.Load(ctx, "potentials");
	// The cookie, filled with channels and potentials just above, is handed to accounts_t.Load.
	final accounts_t.List accounts = accounts_t.Load(ctx, cookie);

	/* read orders */
	(new PlainText(ctx, CODE){ @Override protected boolean onParseLine(int row, String[] line, int size) {
	    // Row 0 is a header. At least 14 columns are required because indexes up to 13 are read;
	    // shorter rows are skipped silently, and returning true keeps the parse going.
	    if( row > 0 && size >= 14 ) {
		// Columns used here: 0 doc id, 2 user id, 3 account id, 5 date. An order whose account is
		// not in the loaded list gets a null account, fails isValid and is dropped.
		final orders_t.Data tmp = new orders_t.Data( accounts.find(line[3]), line[0], Global.strtodate(line[5]), line[2] );
		if( tmp.isValid() ) {
		    // erp_id must be set before rows.add, because add builds the "doc_id:erp_id" lookup
		    // key from it; setting it later would make the product-line lookup miss this order.
		    tmp.erp_id = line[1];
		    tmp.doc_no = line[4];					    // document number
		    // Column 5 is parsed twice: as a date for grouping and as a datetime for display.
		    tmp.fix_dt = Global.strtodatetime(line[5]);					    // actually, fixation time
		    tmp.amount = Global.strtof(line[6]);						    // amount
		    tmp.erp_no = line[7];							    // erp_no
		    tmp.amount_c = Global.strtof(line[9]);						    // amount_c
		    tmp.status = Global.strtoi(line[10]);

		    tmp.color = Global.strtocolor(line[11]);
		    tmp.bgcolor = Global.strtocolor(line[12]);
		    tmp.extraInfo = line[13];
		    rows.add(tmp);
		}
	    }
	    return true;
	}}).load();

	/* read order details */
	(new PlainText(ctx, CODE + "_products"){ @Override protected boolean onParseLine(int row, String[] line, int size){
	    if( row > 0 && size >= 11 ) {
		// Lines whose order was dropped or never read are ignored, so this file has to be parsed
		// after the orders file.
		final orders_t.Data order = rows.find(line[0], line[1]);		    // [doc_id, erp_id]
		if( order != null ) {
		    // Both pack lookups pair the product id from column 2 with a pack id; an empty pack id
		    // gives null, which the detail row later shows as a dash.
		    final orders_t.Det tmp = new orders_t.Det(
			products.find(line[2]),						    // product
			Global.isEmptyString(line[3]) ? null : packs.find(line[2], line[3]),	    // pack
			Global.isEmptyString(line[7]) ? null : packs.find(line[2], line[7])	    // pack_c
		    );
		    // Lines for products missing from the product list are dropped.
		    if( tmp.prod != null ) {
			tmp.qty = Global.strtof(line[4]);						    // qty
			tmp.discount = Global.strtof(line[5]);						    // discount
			tmp.amount = Global.strtof(line[6]);						    // amount
			tmp.qty_c = Global.strtof(line[8]);						    // qty_c
			tmp.discount_c = Global.strtof(line[9]);					    // discount_c
			tmp.amount_c = Global.strtof(line[10]);						    // amount_c
			order.dets.add(tmp);
		    }
		}
	    }
	    return true;
	}}).load();

	int curUserIndex = 1;
	users_t.Data curUser = null;
	if( users != null ) {
	    // The entry is inserted only when there are at least two users, so a one-user list stays
	    // at size 1. Entries 0 and 1 then receive the vf descriptions below.
	    if( users.size() > 1 ) {
		/* if vf_users more than 1, add default structure */
		users.add(1, new users_t.Data(null, null, null) );
	    }
	    for(int i = 0, size = users.size(); i < size; i++ ) {
		final users_t.Data next = users.get(i);
		// The loop stops at the first null entry, and entries after it get no extra from this
		// loop.
		if( next == null ) {
		    break;
		} else {
		    // extraIf counts and sums the orders whose user_id matches the id passed, or all
		    // orders when that id is null.
		    final orders_t.Extra extra = rows.extraIf(next.user_id);
		    next.extra = extra;
		    if( i == 0 ) {
			next.descr = ctx.getString(R.string.orders_history_vf0);
			extra.vf = true;
			curUserIndex = extra.count > 0 ? 1 : 0;
		    } else if( i == 1 ) {
			next.descr = ctx.getString(R.string.orders_history_vf1);
			extra.vf = true;
		    }
		}
	    }
	}

	// When users is null or empty, curUser is still null, so selected is null and afterExecute
	// shows the empty toast.
	return new ExecuteResult(rows, users, users != null && !users.isEmpty() ? users.get(curUserIndex == 0 && users.size() != 1 ? 1 : 0) : curUser);
    }

    private void invalidateView( TodayStats.Totals totals ) {
	more.setVisibility(totals == null ? View.GONE : View.VISIBLE);
	// fmt receives the count and the amount formatted to currencyPrecision, and the result is
	// parsed as HTML.
	more.setText(totals == null ? null : Html.fromHtml(String.format(fmt, totals.qty, Global.fmtDoubleL(totals.amount, currencyPrecision))));
    }

    @Override public int getSupportedScreens() {
	return MAIN_SCREEN_WORK;
    }

    /**
     * Counts today's orders and their total straight from the raw file in its constructor, without
     * building order objects. It applies the same header and 14-column rule as execute, but passes
     * column 5 unparsed to Global.equalsDate against today's formatted date.
     */
    private static class TodayStats {
	/**
	 * Fixed when the object is built; callers create a new TodayStats each time, so the day is
	 * current for each scan.
	 */
	private final String today = Global.fmtDate(new Date());
	private final Totals totals = new Totals();

	static class Totals {
	    double amount = 0.0;
	    int qty = 0;
	}

	TodayStats(Context ctx) {
	    (new PlainText(ctx, CODE){ @Override protected boolean onParseLine(int row, String[] line, int size){
		if( row > 0 && size >= 14 ) {
		    if( Global.equalsDate(today, line[5]) )  {
			totals.qty += 1;
			totals.amount += Global.strtof(line[6]);
		    }
		}
		return true;
	    }}).load();
	}

	Totals get() {
	    // Zero matches returns null rather than an empty Totals, and invalidateView treats null as
	    // "hide".
	    return totals.qty == 0 ? null : totals;
	}
    }

    /**
     * Carries the background result to the UI thread; selected is the user whose orders Report
     * shows first.
     */
    private static class ExecuteResult {
	final users_t.List users;
	final orders_t.List rows;
	final users_t.Data selected;

	ExecuteResult( orders_t.List rows, users_t.List users, users_t.Data selected ) {
	    this.rows = rows;
	    this.users = users;
	    this.selected = selected;
	}
    }
    
    /**
     * Order model: Det is one product line, Data one order, Group the orders of one date, and
     * Extra a user's count and total. List keeps the groups in the order their dates first appear,
     * with two lookup maps.
     */
    private static class orders_t {
	
	static class Det {
	    final products_t.Data prod;
	    final packs_t.Data pack;
	    final packs_t.Data pack_c;
	    double qty = 0.0;
	    double discount = 0.0;
	    double amount = 0.0;
	    double qty_c = 0.0;
	    double discount_c = 0.0;
	    double amount_c = 0.0;
	
	    Det( products_t.Data prod, packs_t.Data pack, packs_t.Data pack_c ) {
		this.prod = prod;
		this.pack = pack;
		this.pack_c = pack_c;
	    }
	}
	
	static class Data {
	    final ArrayList<Det> dets = new ArrayList<Det>();
	    final accounts_t.Data account;
	    String erp_id = null;
	    final Date date;
	    final String user_id;
	    final String doc_id;
	    String doc_no = null;
	    String erp_no = null;
	    double amount = 0.0;
	    double amount_c = 0.0;
	    String extraInfo = null;
	    Date fix_dt = null;
	    int color = 0;
	    int bgcolor = 0;
	    int status = 0;

	    Data( accounts_t.Data account, String doc_id, Date date, String user_id ) {
		this.account = account;
		this.doc_id = doc_id;
		this.date = date;
		this.user_id = user_id;
	    }

	    boolean isValid() {
		// Requires doc id, account, date and user id; erp_id is not checked here, so it may be
		// null.
		return Global.isValidID(doc_id) && account != null && date != null && Global.isValidID(user_id);
	    }
	}
	
	static class Extra {
	    int count = 0;
	    double amount = 0.0;
	    boolean vf = false;
	}
	
	static class Group {
	    final ArrayList<Data> items = new ArrayList<Data>();
	    final Date date;

	    Group( Date date ){
		this.date = date;
	    }

	    int qty() {
		return items.size();
	    }

	    double amount() {
		double summ = 0.0;
		for(int i = 0, size = items.size(); i < size; i++ ) {
		    summ += items.get(i).amount;
		}
		return summ;
	    }

	    Group copyIf( String user_id ) {
		final Group obj = new Group(date);
		for(int i = 0, size = items.size(); i < size; i++ ) {
		    final Data next = items.get(i);
		    // A null user_id keeps every order; otherwise Global.compareID decides. The new group
		    // holds the same Data objects, not copies of them.
		    if( next != null && ( user_id == null || Global.compareID(next.user_id, user_id) ) ) {
			obj.items.add(next);
		    }
		}
		return obj;
	    }

	    Extra extraIf( String user_id ) {
		final Extra extra = new Extra();
		for(int i = 0, size = items.size(); i < size; i++ ) {
		    final Data next = items.get(i);
		    if( next != null && ( user_id == null || Global.compareID(next.user_id, user_id) ) ) {
			extra.count += 1;
			extra.amount += next.amount;
		    }
		}
		return extra;
	    }
	}
	
	static class List extends ArrayList<Group> {
	    /**
	     * index0 finds the group for a date, and index1 finds an order by "doc_id:erp_id". Only
	     * add(Group) and add(Data) fill these maps, so elements added any other way are not
	     * indexed.
	     */
	    private final HashMap<Date, Group> index0 = new HashMap<Date, Group>();
	    private final HashMap<String, Data> index1 = new HashMap<String, Data>();
	
	    private static String fmtKey( String doc_id, String erp_id ) {
		// String.format writes a null part as "null", so doc "7" with no erp id gives the key
		// "7:null", and find("7", null) builds the same key.
		return String.format("%1$s:%2$s", doc_id, erp_id);
	    }
	
	    private Group find( Date key ) {
		return index0.get(key);
	    }
	
	    @Override public boolean add( Group group ) {
		// A second group with the same date would replace the first in index0 while both stay in
		// the list; add(Data) avoids this by looking the date up first.
		index0.put(group.date, group);
		return super.add(group);
	    }
	
	    @Override public void clear() {
		index0.clear();
		index1.clear();
		super.clear();
	    }
	
	    void add( Data order ) {
		Group group = find(order.date);
		if( group == null ) {
		    group = new Group(order.date);
		    add(group);
		}
		group.items.add(order);
		// A duplicate doc_id and erp_id pair stays in its group but overwrites the index entry, so
		// product lines attach to the later order.
		index1.put(fmtKey(order.doc_id, order.erp_id), order);
	    }
	    
	    Data find( String doc_id, String erp_id ) {
		return index1.get(fmtKey(doc_id, erp_id));
	    }
	    
	    /**
	     * The copy's index1 stays empty because only groups are added to it, so find(doc_id,
	     * erp_id) on a filtered copy returns null. Groups left with no matching orders are
	     * dropped, so the report shows no empty dates.
	     */
	    List copyIf( String user_id ) {
		final List list = new List();
		for(int i = 0, size = size(); i < size; i++) {
		    final Group next = get(i).copyIf(user_id);
		    if( next != null && next.qty() > 0 ) {
			list.add(next);
		    }
		}
		return list;
	    }
	    
	    /**
	     * Sums Group.extraIf over every group; vf stays false here and is set by execute.
	     */
	    Extra extraIf( String user_id ) {
		final Extra extra = new Extra();
		for(int i = 0, size = size(); i < size; i++) {
		    final Extra next = get(i).extraIf(user_id);
		    if( next != null ) {
			extra.count += next.count;
			extra.amount += next.amount;
		    }
		}
		return extra;
	    }
	}
    }

    private static class MainLoader extends DataLoader<ExecuteResult> {
	/**
	 * The weak reference lets the plugin be collected while loading. If it is gone, the background
	 * step returns null and onPostExecute skips afterExecute.
	 */
	private final WeakReference<term_orders_history> ref;
	private MainLoader( term_orders_history caller ) {
	    super(caller.baseContext());
	    this.ref = new WeakReference<term_orders_history>(caller);
	}
	@Override protected ExecuteResult doInBackground() {
	    final term_orders_history plugin = ref.get();
	    return plugin != null ? plugin.execute() : null;
	}
	@Override protected void onPostExecute(ExecuteResult result) {
	    final term_orders_history plugin = ref.get();
	    if( plugin != null ) {
		plugin.afterExecute(result);
	    }
	    super.onPostExecute(result);
	}
    }

    /**
     * Expandable list adapter in which groups are dates from dataList and children are orders.
     * rows always holds the full history, so each user choice refilters from it.
     */
    private class Report extends ReportLayout_eL_users implements View.OnClickListener, UsrDialog.Callback {
	private final user_report_t user_report = user_report_t.getInstance(context, globalParams(), termParams(), CODE);
	private final orders_t.List rows;
	private final users_t.List users;
	private orders_t.List dataList = null;
    
	Report( ExecuteResult params ) {
	    super(term_orders_history.this.baseContext(), term_orders_history.this.layoutInflater(), R.string.orders_history_title0);
	    this.rows = params.rows;
	    this.users = params.users;
	    
	    // The first view is already filtered to the selected user's orders, or shows all orders
	    // when no user is selected.
	    refreshData( params.selected != null ? rows.copyIf(params.selected.user_id) : rows, params.selected );
	}
    
	@Override public void onBackPressed() {
	    // Records the report visit with the current time and location before returning to the
	    // tile.
	    user_report.compile(new Date(), myLoc().get());
	    switchToMainLayout();
	}

	@Override public int getGroupCount() {
	    return dataList == null ? 0 : dataList.size();
	}

	@Override public Object getGroup( int groupPosition ) {
	    return dataList.get(groupPosition);
	}

	@Override public Object getChild( int groupPosition, int childPosition ) {
	    return dataList.get(groupPosition).items.get(childPosition);
	}

	@Override public long getGroupId( int groupPosition ) {
	    return groupPosition;
	}

	@Override public long getChildId( int groupPosition, int childPosition ) {
	    return childPosition;
	}

	@Override public boolean hasStableIds() {
	    return false;
	}

	@Override public int getChildrenCount( int groupPosition ){
	    return dataList == null ? 0 : dataList.get(groupPosition).items.size();
	}
    
	@Override public View getGroupView( int groupPosition, final boolean isExpanded, View view, ViewGroup parent ) {
	    final GroupRow holder;
	    if( view == null ) {
		// Holder pattern: a row's views are looked up once and reused through the tag when the
		// list recycles the row.
		view = inflater.inflate(R.layout.row_text2_today_expander, parent, false);
		holder = new GroupRow(context, view);
		view.setTag(holder);
	    } else {
		holder = (GroupRow)view.getTag();
	    }
	    holder.set(dataList.get(groupPosition), isExpanded, currencyPrecision);
	    return view;
	}
    
	@Override public View getChildView( int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent ) {
	    final OrderRow holder;
	    if( view == null ) {
		view = inflater.inflate(R.layout.term_orders_history_row1, parent, false);
		holder = new OrderRow(context, view);
		view.setTag(holder);
	    } else {
		holder = (OrderRow)view.getTag();
	    }
	    // Children alternate odd and even backgrounds by their position inside the group, so the
	    // pattern restarts at each date.
	    holder.set(
		dataList.get(groupPosition).items.get(childPosition), currencyPrecision,
		childPosition % 2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even
	    );
	    return view;
	}
    
	@Override public boolean isChildSelectable( int groupPosition, int childPosition ) {
	    return true;
	}

	@Override public boolean onChildClick( ExpandableListView parent, View v, int groupPosition, int childPosition, long id ) {
	    final orders_t.Data data = (orders_t.Data)getChild(groupPosition, childPosition);
	    // Orders with no product lines get a toast instead of an empty dialog. The caption format
	    // receives the document number, then the doc id.
	    if( !data.dets.isEmpty() ) {
		(new TablePart(context, inflater, String.format(context.getString(R.string.orders_history_caption0), data.doc_no, data.doc_id), data, currencyPrecision)).show();
	    } else {
		Toast.makeText(context, R.string.orders_history_msg, Toast.LENGTH_LONG).show();
	    }
	    // Returning true marks the click as handled.
	    return true;
	}

	/**
	 * Opens the user picker; the chosen user comes back through put.
	 */
	@Override public void onClick(View v) {
	    (new UsrDialog(context, inflater, users, this)).show();
	}

	@Override public int currencyPrecision() {
	    return currencyPrecision;
	}

	@Override public void put(users_t.Data user) {
	    // Refilters the full rows list rather than the current view, so switching users never
	    // narrows an already narrowed list.
	    refreshData(rows.copyIf(user.user_id), user);
	}
    
	void refreshData( orders_t.List dataList, users_t.Data user ) {
	    this.dataList = dataList;
	    // usersLink shows the chosen user's description, and notifyDataSetChanged redraws groups
	    // and children from the new list.
	    usersLink.setText(users_t.descr(user));
	    notifyDataSetChanged();
	}
    }

    private static class OrderRow {
	private final Context ctx;
	private final View baseView;
	private final String dash;
	private final String datetimeFormat;
	private final TextView descr;
	private final TextView date;
	private final TextView address;
	private final TextView chan;
	private final TextView poten;
	private final View accountLine;
	private final TextView doc_no;
	private final TextView amount;
	private final TextView erp_no;
	private final TextView amount_c;
	private final TextView extra;
	private final View bottomLine;
	private final View cookie;
	private final int defcolor;

	OrderRow( Context ctx, View view ) {
	    this.ctx = ctx;
	    this.baseView = view;
	    dash = ctx.getString(R.string.dash);
	    datetimeFormat = ctx.getString(R.string.locale__datetime);
	    defcolor = ctx.getResources().getColor(R.color.defcolor);
	    descr = (TextView)view.findViewById(R.id.descr);
	    date = (TextView)view.findViewById(R.id.date);
	    address = (TextView)view.findViewById(R.id.address);
	    chan = (TextView)view.findViewById(R.id.chan);
	    poten = (TextView)view.findViewById(R.id.poten);
	    // accountLine is the parent of the channel view, so hiding it hides the channel and
	    // potential row together.
	    accountLine = (View)chan.getParent();
	    doc_no = (TextView)view.findViewById(R.id.doc_no);
	    amount = (TextView)view.findViewById(R.id.amount);
	    erp_no = (TextView)view.findViewById(R.id.erp_no);
	    amount_c = (TextView)view.findViewById(R.id.amount_c);
	    extra = (TextView)view.findViewById(R.id.extraInfo);
	    bottomLine = view.findViewById(R.id.bottomLine);
	    cookie = view.findViewById(R.id.cookie);
	}

	/**
	 * The amount is shown only when a document number exists, and the ERP amount only when an ERP
	 * number exists; otherwise a dash is shown. A status below zero strikes through the ERP number
	 * and amount, a status above zero shows the cookie marker, and zero shows neither.
	 */
	void set( orders_t.Data data, int currencyPrecision, int bgResId ) {
	    descr.setText(data.account.descr); 
	    date.setText(String.format(datetimeFormat, data.fix_dt));
	    address.setText(data.account.address); 
	    chan.setText(data.account.chan == null ? "" : data.account.chan.descr);
	    poten.setText(data.account.poten == null ? "" : data.account.poten.descr);
	    accountLine.setVisibility(data.account.chan == null && data.account.poten == null ? View.GONE : View.VISIBLE);
	    doc_no.setText(Global.isEmptyString(data.doc_no) ? dash : data.doc_no); 
	    amount.setText(Global.isEmptyString(data.doc_no) ? dash : Global.fmtDoubleL(data.amount, currencyPrecision));
	    erp_no.setText(Global.isEmptyString(data.erp_no) ? dash : data.erp_no); 
	    amount_c.setText(Global.isEmptyString(data.erp_no) ? dash : Global.fmtDoubleL(data.amount_c, currencyPrecision));
	    strikeThrough(amount_c, data.status < 0);
	    strikeThrough(erp_no, data.status < 0);
	    cookie.setVisibility(data.status > 0 ? View.VISIBLE : View.INVISIBLE);
	    // extraInfo is rendered as HTML, and both it and the bottom line are hidden when it is
	    // empty.
	    extra.setText(Html.fromHtml(data.extraInfo));
	    extra.setVisibility(Global.isEmptyString(data.extraInfo) ? View.GONE : View.VISIBLE);
	    bottomLine.setVisibility(Global.isEmptyString(data.extraInfo) ? View.GONE : View.VISIBLE);
	    baseView.setBackgroundResource(bgResId);
	    drawBackground(ctx, amount, bgResId, data.bgcolor);
	    // A color of 0 means unset and falls back to the default color; bgcolor is drawn over the
	    // row background by drawBackground.
	    textColorView(amount, data.color == 0 ? defcolor : data.color);
	}
    }

    private static class GroupRow {
	private final String dateFormat;
	private final String extraFormat;
	private final TextView date;
	private final TextView extraInfo;
	private final View cookie;
	private final ImageView selector;

	GroupRow( Context ctx, View view) {
	    extraFormat = ctx.getString(R.string.orders_history_title2);
	    dateFormat = ctx.getString(R.string.locale__date_ll);
	    date = (TextView)view.findViewById(R.id.text1);
	    extraInfo = (TextView)view.findViewById(R.id.text2);
	    cookie = view.findViewById(R.id.cookie);
	    selector = (ImageView)view.findViewById(R.id.expander_selector);
	}

	void set( orders_t.Group group, boolean isExpanded, int currencyPrecision ) {
	    // The locale date format receives the Date, and the result's first letter is capitalized.
	    date.setText(Global.capitalize(String.format(dateFormat, group.date)));
	    extraInfo.setText(Html.fromHtml(String.format(extraFormat, group.qty(), Global.fmtDoubleL(group.amount(), currencyPrecision))));
	    selector.setImageResource(isExpanded ? R.drawable.expander_maximized : R.drawable.expander_minimized);
	    // The marker is shown only on today's group.
	    cookie.setVisibility(istoday(group.date) ? View.VISIBLE : View.GONE);
	}
    }
    
    private static class DetailRow {
	private final int currencyPrecision;
	private final View baseView;
	private final String dash;
	private final TextView descr;
	private final TextView pack;
	private final TextView qty;
	private final TextView discount;
	private final TextView amount;
	private final TextView pack_c;
	private final TextView qty_c;
	private final TextView discount_c;
	private final TextView amount_c;

	DetailRow( Context ctx, View view, int currencyPrecision ) {
	    this.baseView = view;
	    this.currencyPrecision = currencyPrecision;
	    dash = ctx.getString(R.string.dash);
	    descr = (TextView)view.findViewById(R.id.descr);
	    pack = (TextView)view.findViewById(R.id.pack);
	    qty = (TextView)view.findViewById(R.id.qty);
	    discount = (TextView)view.findViewById(R.id.discount);
	    amount = (TextView)view.findViewById(R.id.amount);
	    pack_c = (TextView)view.findViewById(R.id.pack_c);
	    qty_c = (TextView)view.findViewById(R.id.qty_c);
	    discount_c = (TextView)view.findViewById(R.id.discount_c);
	    amount_c = (TextView)view.findViewById(R.id.amount_c);
	}

	void set( orders_t.Det det, int bgResId ) {
	    descr.setText(det.prod.descr);
	    pack.setText(det.pack == null ? dash : det.pack.descr);
	    // A zero quantity shows a dash for both quantity and amount. Quantity decimals come from
	    // the pack's precision, or 0 when there is no pack.
	    qty.setText(det.qty == 0 ? dash : Global.fmtDoubleL(det.qty, det.pack == null ? 0 : det.pack.precision));
	    discount.setText(det.discount == 0 ? dash : Global.fmtDiscountL(det.discount));
	    amount.setText(det.qty == 0 ? dash : Global.fmtDoubleL(det.amount, currencyPrecision));
	    pack_c.setText(det.pack_c == null ? dash : det.pack_c.descr);
	    qty_c.setText(det.qty_c == 0 ? dash : Global.fmtDoubleL(det.qty_c, det.pack_c == null ? 0 : det.pack_c.precision));
	    discount_c.setText(det.discount_c == 0 ? dash : Global.fmtDiscountL(det.discount_c));
	    amount_c.setText(det.qty_c == 0 ? dash : Global.fmtDoubleL(det.amount_c, currencyPrecision));
	    baseView.setBackgroundResource(bgResId);
	}
    }

    /**
     * Dialog that lists one order's product lines. It shows a progress bar until LoadDetailsTask
     * hands over the lines, then swaps to the list.
     */
    private static class TablePart extends BaseAdapter implements DialogInterface.OnClickListener, DialogInterface.OnShowListener{
	private final Context context;
	private final orders_t.Data data;
	private final View baseView;
	private final View pgbar;
	private final ListView listView;
	private final Dialog dialog;
	private ArrayList<orders_t.Det> dataList = null;
	private final int currencyPrecision;
	private final LayoutInflater inflater;
    
	TablePart( Context ctx, LayoutInflater inflater, String caption, orders_t.Data data, int currencyPrecision ) {
	    this.context = ctx;
	    this.inflater = inflater;
	    this.data = data;
	    this.currencyPrecision = currencyPrecision;
	    /* created view */
	    baseView = inflater.inflate(R.layout.dialog_list_pgbar, null);
	    pgbar = baseView.findViewById(R.id.pgbar1);
	    listView = (ListView)baseView.findViewById(R.id.listView);
	    listView.setAdapter(TablePart.this);
	    dialog = (new DialogBuilder(ctx))
		.setTitle(caption)
		.setView(baseView)
		.setNegativeButton(R.string.cancel, this)
		.create();
	    // Loading starts only once the dialog is shown, so activateView always works on views that
	    // are on screen.
	    dialog.setOnShowListener(this);
	}
    
	@Override public void onClick(DialogInterface dialog, int which) {
	    dialog.dismiss();
	}
    
	@Override public void onShow(DialogInterface dialog) {
	    (new LoadDetailsTask(this)).execute(data);
	}
    
	void show() {
	    dialog.show();
	}
    
	/**
	 * Must run on the UI thread; LoadDetailsTask calls it from onPostExecute.
	 */
	private void activateView( ArrayList<orders_t.Det> dataList ) {
	    this.dataList = dataList;
	    notifyDataSetChanged();
	
	    pgbar.setVisibility(View.GONE);
	    listView.setVisibility(View.VISIBLE);
	}
    
	@Override public int getCount() {
	    return dataList == null ? 0 : dataList.size();
	}

	@Override public Object getItem(int position) {
	    return dataList.get(position);
	}

	@Override public long getItemId(int position) {
	    return position;
	}

	@Override public boolean isEnabled(int position) {
	    // Rows are display only: every position is disabled.
	    return false;
	}

	@Override public View getView(int position, View view, ViewGroup parent) {
	    final DetailRow holder;
	    if( view == null ) {
		view = inflater.inflate(R.layout.term_orders_history_row2, parent, false);
		holder = new DetailRow(context, view, currencyPrecision);
		view.setTag(holder);
	    } else {
		holder = (DetailRow)view.getTag();
	    }
	    holder.set(dataList.get(position), position % 2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even);
	    return view;
	}
    
	private static class LoadDetailsTask extends AsyncTask<orders_t.Data, Void, ArrayList<orders_t.Det>> {
	    private final WeakReference<TablePart>tablePart;
	    LoadDetailsTask(TablePart part){
		this.tablePart = new WeakReference<TablePart>(part);
	    }
	    @Override protected ArrayList<orders_t.Det> doInBackground(orders_t.Data... params) {
		// Nothing is parsed here. The lines were loaded by execute, so the task only returns
		// data.dets, or null once the dialog has been collected.
		return tablePart.get() == null ? null : params[0].dets;
	    }
	    @Override protected void onPostExecute(ArrayList<orders_t.Det> result) {
		final TablePart part = tablePart.get();
		if( part != null ) {
		    part.activateView(result);
		}
	    }
	}
    }
    
    /**
     * User picker dialog that lists users with their order counts and hands the tapped user to the
     * Callback after closing.
     */
    private static class UsrDialog extends BaseAdapter implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {
	private final Context ctx;
	private final LayoutInflater inflater;
	private final users_t.List dataList;
	private final Dialog dialog;
	private final Callback cb;
    
	UsrDialog( Context ctx, LayoutInflater inflater, users_t.List dataList, Callback callback ) {
	    this.ctx = ctx;
	    this.inflater = inflater;
	    this.dataList = dataList;
	    this.cb = callback;
    
	    final View view = inflater.inflate(R.layout.dialog_list, null);
	    final ListView listView = (ListView)view.findViewById(R.id.listView);

	    dialog = (new DialogBuilder(ctx))
		.setTitle(R.string.users)
		.setView(view)
		.setNegativeButton(R.string.cancel, this)
		.create();

	    listView.setAdapter(this);
	    listView.setOnItemClickListener(this);
	}
    
	@Override public int getCount() {
	    return dataList.size();
	}

	@Override public Object getItem(int position) {
	    return dataList.get(position);
	}

	@Override public long getItemId(int position) {
	    return position;
	}

	@Override public boolean isEnabled(int position) {
	    // Users with no orders, or with no extra attached, cannot be tapped. The cast holds
	    // because execute stores an orders_t.Extra in each user it visits.
	    final orders_t.Extra extra = (orders_t.Extra)dataList.get(position).extra;
	    return extra != null && extra.count > 0;
	}

	@Override public View getView(int position, View view, ViewGroup parent) {
	    final UserRow holder;
	    if( view == null ) {
		view = inflater.inflate(R.layout.dialog_row_text2, parent, false);
		holder = new UserRow(ctx, view);
		view.setTag(holder);
	    } else {
		holder = (UserRow)view.getTag();
	    }
	    holder.set(dataList.get(position), position % 2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even, cb.currencyPrecision());
	    return view;
	}
    
	@Override public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
	    // The dialog is dismissed first, then the choice is reported, and Report.put refilters the
	    // list.
	    dialog.dismiss();
	    cb.put( dataList.get(pos) );
	}

	@Override public void onClick(DialogInterface dialog, int which) {
	    dialog.dismiss();
	}
    
	void show(){
	    dialog.show();
	}
    
	/**
	 * Implemented by Report: put receives the chosen user, and currencyPrecision sets the decimals
	 * for the amounts in the rows.
	 */
	static interface Callback {
	    void put(users_t.Data user);
	    int currencyPrecision();
	}
    
	static class UserRow {
	    private final View baseView;
	    private final String extraFormat;
	    private final String empty;
	    private final int defcolor;
	    private final int vfcolor;
	    private final TextView descr; 
	    private final TextView extraInfo;

	    UserRow(Context ctx, View view) {
		baseView = view;
		extraFormat = ctx.getString(R.string.orders_history_title2);
		empty = ctx.getString(R.string.orders_history_title3);
		defcolor = ctx.getResources().getColor(R.color.defcolor);
		vfcolor = ctx.getResources().getColor(R.color.vfcolor);
		descr = (TextView)view.findViewById(R.id.text1); 
		extraInfo = (TextView)view.findViewById(R.id.text2);
	    }

	    void set(users_t.Data data, int bgResId, int currencyPrecision ) {
		final orders_t.Extra extra = ((orders_t.Extra)data.extra);
		descr.setText(data.descr);
		// Users with orders show their count and total through the HTML format; others show the
		// "empty" text.
		extraInfo.setText(Html.fromHtml(data.extra != null && extra.count != 0 ? String.format(extraFormat, extra.count, Global.fmtDoubleL(extra.amount, currencyPrecision)) : empty));
		// The name is bold when the user has orders. The vf entries get their own color, and users
		// without orders are struck through.
		descr.setTypeface(null, extra.count == 0 ? Typeface.NORMAL : Typeface.BOLD);
		textColorView(baseView, extra.vf ? vfcolor : defcolor);
		strikeThroughView(baseView, extra.count == 0);
		baseView.setBackgroundResource(bgResId);
	    }
	}
    }
}
