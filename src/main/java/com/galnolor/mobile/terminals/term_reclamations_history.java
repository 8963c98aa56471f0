/*
 * Shows today's reclamation count and total on a plugin tile, and on click opens a report of all
 * reclamations grouped by date and filtered by user. onCreate builds the tile, and onResume and
 * onRefresh rescan the CODE file through Summary to update its text. A click starts MainLoader,
 * which runs execute in the background to parse the reclamations file, then its product-lines
 * file, into a reclamations_t.List and prepare the user list. afterExecute then opens Report on
 * the main thread. Report filters the list with copyIf, takes a new user from UsrDialog through
 * its Callback, and opens TablePart for a document's product lines.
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

/**
 * Plugin whose tile text comes from Summary and whose click leads through MainLoader, execute and
 * afterExecute to the Report layout.
 */
public class term_reclamations_history extends TermPlugin {
    /**
     * Name of the reclamations data file read by PlainText; the same name with "_products"
     * appended names the product-lines file, and it also keys user_report_t.
     */
    private static final String CODE = "reclamations_history";
    /**
     * Stays 0 until onCreate reads "currency_precision" from the global params, with 2 used when
     * that property is absent.
     */
    private int currencyPrecision = 0;
    /**
     * Format string for the tile's second line; invalidateView fills it with the count and then
     * the formatted amount.
     */
    private String fmt = null;
    // view;
    private TextView more = null;

    public int getSupportedScreens(){
	return MAIN_SCREEN_WORK;
    }

    /**
     * Sets more and fmt, which invalidateView uses, and attaches the click that starts a
     * background load.
     */
    protected View onCreate(){
	View view = inflateBaseView(R.layout.plugin_text2);
	currencyPrecision = Props.get(globalParams(), "currency_precision", 2);
	fmt = getString(R.string.reclamations_history_title1);
	more = (TextView)view.findViewById(R.id.text2);
	LabelTextView.set(view, R.id.text1, R.string.reclamations_history_title0 );	
	view.setOnClickListener( new OnAtomicClickListener(){
	    public void onSafeClick(View v){
		// Each click builds a fresh MainLoader, so the files are parsed again on every opening.
		new MainLoader(term_reclamations_history.this).execute();
	    }
	});
	return view;
    }

    /**
     * Both resume and refresh rescan the whole reclamations file on the calling thread to rebuild
     * the tile summary.
     */
    protected void onResume(){ invalidateView( new Summary(baseContext()).get() ); }
    protected void onRefresh(){ invalidateView( new Summary(baseContext()).get() ); }

    /**
     * Compares the two dates only after formatting them with Global.fmtDate, so the time of day
     * plays no part.
     */
    private static boolean istoday(Date date){
	return Global.equalsDate( Global.fmtDate(date) , Global.fmtDate(new Date()) );
    }

    private void afterExecute(LoadResult ret){
	// The report opens only when a user is selected and both the user list and the reclamation
	// rows are non-empty; a null user list from users_t.Load leaves selected null and ends in the
	// toast.
	if( ret.selected != null && ret.users != null && !ret.users.isEmpty() && ret.rows != null && !ret.rows.isEmpty()){
	    switchToMainLayout( new Report(ret) );
	} else {
	    Toast.makeText(baseContext(), R.string.reclamations_history_empty, Toast.LENGTH_SHORT).show();
	}
    }

    /**
     * Runs on the loader's background thread and builds everything Report needs. Reference lists
     * (users, products, packs, channels, potentials, accounts) load first because the parsers
     * resolve ids against them. The reclamations file must be parsed before the products file,
     * because product lines attach to rows already found by doc id and erp id.
     */
    private LoadResult execute(){
	final Context context = baseContext();
	final accounts_t.Cookie cookie = new accounts_t.Cookie();
	final reclamations_t.List rows = new reclamations_t.List();
	users_t.List users = users_t.Load(context);
	final products_t.List products = products_t.Load(context);
	final packs_t.Hash packs = packs_t.Load(context);
	cookie.channels = simple_t.Load(context, "channels");
	cookie.potentials = simple_t.Load(context, "potentials");
	final accounts_t.List accounts = accounts_t.Load(context, cookie);
	new PlainText(context, CODE) {
	    protected boolean onParseLine(int lineNumber, final String line[], int count ){
		if( lineNumber > 0 && count >= 14){
		    final reclamations_t.Data data = new reclamations_t.Data(
			accounts.find(line[3]),
			line[0], 
			Global.strtodate(line[5]), 
			line[2]);
		    // Rows failing isValid are dropped. erp_id must be set before rows.add, because add
		    // indexes each row under its doc_id:erp_id key for the product-lines pass.
		    if( data.isValid() ){
			data.erp_id = line[1];
			data.doc_no = line[4];
			// Column 5 is parsed twice: as a date for grouping and as a date-time for display.
			data.fix_dt = Global.strtodatetime(line[5]);
			data.amount = Global.strtof(line[6]);
			data.erp_no = line[7];
			data.amount_e = Global.strtof(line[9]);
			data.status = Global.strtoi(line[10]);
			data.color = Global.strtocolor(line[11]);
			data.bgcolor = Global.strtocolor(line[12]);
			data.extraInfo = line[13];
			rows.add(data);
		    }
		}
		return true;
	    }	    
	}.load();
	new PlainText(context, CODE+"_products") {
	    protected boolean onParseLine(int lineNumber, final String line[], int count ){
		// Product lines need 9 columns. Columns 0 and 1 give the doc id and erp id that locate the
		// parent row, and lines whose document was not kept are ignored.
		if( lineNumber > 0 && count >= 9){
		    final reclamations_t.Data data = rows.find(line[0], line[1]);
		    if( data != null ){
			// Both pack columns (3 and 6) are looked up under the product in column 2; an empty
			// column gives a null pack and a dash in DetailRow.
			final reclamations_t.Det det = new reclamations_t.Det(
				products.find(line[2]),
				Global.isEmptyString(line[3]) ? null : packs_t.find(packs, line[2], line[3]),
				!Global.isEmptyString(line[6]) ? packs_t.find(packs, line[2], line[6]) : null);
			// Lines whose product id is unknown are dropped, so every stored Det has a non-null
			// prod.
			if( det.prod != null ){
			    det.qty = Global.strtof(line[4]);
			    det.amount = Global.strtof(line[5]);
			    det.qty_e = Global.strtof(line[7]);
			    det.amount_e = Global.strtof(line[8]);
			    data.dets.add(det);
			}
		    }
		}
		return true;
	    }	    
	}.load();
	int selected = 0;
	users_t.Data selecteduser = null;
	if( users != null ){
	    if( users.size() > 1 ){
		// With more than one user, an entry with all-null fields is placed at index 1. Its null
		// user_id makes extraIf and copyIf match every row, so it stands for all users. For
		// example, [A, B] becomes [A, blank, B].
		users.add(1, new users_t.Data(null, null, null));
	    }
	    final int size = users.size();
	    for( int i = 0; i < size; i++ ){
		final users_t.Data user = users.get(i);
		// A null entry ends the loop, so users after it keep whatever extra they had before.
		if( user == null ){
		    break;
		}else{
    		    final reclamations_t.Extra extra = rows.extraIf(user.user_id);
    		    user.extra = extra;
    		    // Entries 0 and 1 get fixed captions and the vf flag, which DialogRow shows in
    		    // vfcolor. The first entry is selected when it owns any reclamation; otherwise
    		    // index 1 (the all-users entry) is selected.
    		    if( i == 0 ){
    			user.descr = context.getString(R.string.reclamations_history_vf0);
    			extra.vf = true;
    			selected = (extra.count > 0) ? 0 : 1;
    		    }else if( i == 1 ){
    			user.descr = context.getString(R.string.reclamations_history_vf1);
    			extra.vf = true;
    		    }
		}
	    }
	    if( !users.isEmpty() ){
		// the second entry is used only when the first user has no reclamations and it exists
		if( selected == 1 && users.size() == 1 ){
		    selected = 0;
		} 
		selecteduser = users.get(selected);
	    }
	}
	return new LoadResult(rows, users, selecteduser);
    }


    private void invalidateView(Summary.Data data){
	// A null summary (no rows dated today) hides the line entirely instead of showing zeros.
	more.setVisibility( (data == null) ? View.GONE : View.VISIBLE );
	more.setText( (data == null) ? null : Html.fromHtml( String.format(fmt , data.qty, Global.fmtDoubleL(data.amount, currencyPrecision)) ) );    
    }

    /**
     * Counts the rows of the reclamations file whose date column equals today and sums their
     * amount column. Rows are not checked with isValid here, so this count can differ from what
     * the report shows.
     */
    private static class Summary {
	final Data data = new Data();
	/**
	 * Today's date is captured once, when the Summary is constructed, before the scan starts.
	 */
	final String today = Global.fmtDate(new Date());

	Summary(Context context){
	    new PlainText(context, CODE) {
		protected boolean onParseLine(int lineNumber, final String line[], int count ){
		    if( lineNumber > 0 && count >= 14){
			if( Global.equalsDate(today, line[5]) ){
			    data.qty ++;
			    data.amount += Global.strtof(line[6]);
			}
		    }
		    return true;
		}
	    }.load();
	}

	Data get(){
	    // Returns null when nothing matched, which makes invalidateView hide the tile text.
	    return (data.qty == 0) ? null : data;
	}

	static class Data {
	    double amount = 0.0;
	    int qty = 0;
	}
    }

    /**
     * Carries the parsed rows, the prepared user list and the initially selected user from the
     * background thread to afterExecute.
     */
    private static class LoadResult {
	final reclamations_t.List rows;
	final users_t.List users;
	final users_t.Data selected;

	LoadResult(reclamations_t.List rows, users_t.List users, users_t.Data selected){
	    this.rows = rows;
	    this.users = users;
	    this.selected = selected;
	}
    }

    /**
     * Keeps only a weak reference to the plugin, so a pending load does not keep it alive. If the
     * plugin has been collected, the load returns null and afterExecute is skipped.
     */
    private static class MainLoader extends DataLoader<LoadResult> { // reclamations loader;
	private final WeakReference<term_reclamations_history> ref;

	private MainLoader(term_reclamations_history plugin){
	    super(plugin.baseContext());
	    this.ref = new WeakReference<term_reclamations_history>(plugin);
	}

	protected LoadResult doInBackground(){
	    final term_reclamations_history plugin = ref.get();
	    return (plugin != null) ? plugin.execute() : null;
	}

	protected void onPostExecute(LoadResult ret) {
            final term_reclamations_history plugin = ref.get();
            // afterExecute runs before the base class's own post-execute handling.
            if (plugin != null) { plugin.afterExecute(ret); }
            super.onPostExecute(ret);
        }
    }

    /**
     * Expandable report: each group is one date, and each child is one reclamation of the current
     * user. onClick opens the user picker, put applies the chosen user, and a child click opens
     * its product lines.
     */
    private class Report extends ReportLayout_eL_users  implements View.OnClickListener, UsrDialog.Callback {
	private final reclamations_t.List rows;
	private final users_t.List users;
	private reclamations_t.List dataList = null;
	/**
	 * Compiled with the current time and location when the user leaves the report with back.
	 */
	private final user_report_t user_report = user_report_t.getInstance(context, globalParams(), termParams(), CODE);

	Report(LoadResult ret){
	    super(baseContext(), layoutInflater(), R.string.reclamations_history_title0);
	    this.rows = ret.rows;
	    this.users = ret.users;
	    // afterExecute has already ensured that selected is non-null. The all-users entry has a
	    // null user_id, so copyIf keeps every row for it.
	    refreshData( (ret.selected != null) ? rows.copyIf(ret.selected.user_id) : rows,  ret.selected );
	}

	public void onBackPressed(){
	    final Date date = new Date();
    	    // Compiles the user report before leaving the layout.
    	    user_report.compile(date, myLoc().get());
	    switchToMainLayout();
	}

	// implementation for: ExpandableListAdapter
	public int getGroupCount(){ return (dataList == null) ? 0 : dataList.size(); }
	public Object getGroup(int groupPosition){ return dataList.get(groupPosition); }
	public long getGroupId(int groupPosition){ return groupPosition; }
	public Object getChild(int groupPosition, int childPosition){ return dataList.get(groupPosition).items.get(childPosition); }
	public long getChildId(int groupPosition, int childPosition){ return childPosition; }
	public int getChildrenCount(int groupPosition){ return (dataList == null) ? 0 : dataList.get(groupPosition).items.size(); }
	public boolean hasStableIds(){ return false; }

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
	    final GroupRow holder;
	    // Each reused row view carries its GroupRow in its tag, so the child lookups run only when
	    // the view is first inflated.
	    if( convertView == null ){
		convertView = inflater.inflate(R.layout.row_text2_today_expander, parent, false);
		holder = new GroupRow(context, convertView);
		convertView.setTag(holder);
	    } else {
		holder = (GroupRow)convertView.getTag();
	    }
	    holder.set( dataList.get(groupPosition), isExpanded, currencyPrecision() );
	    return convertView;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
    	{
    	    final ChildRow holder;
    	    if( convertView == null ){
    		convertView = inflater.inflate(R.layout.term_reclamations_history_row1, parent, false);
    		holder = new ChildRow(context, convertView);
    		convertView.setTag(holder);
    	    } else {
    		holder = (ChildRow)convertView.getTag();
    	    }
    	    // Backgrounds alternate by child position within the group, so each group starts with
    	    // the even background.
    	    holder.set( dataList.get(groupPosition).items.get(childPosition), currencyPrecision(), (childPosition % 2 != 0)? R.drawable.bg_trow_odd : R.drawable.bg_trow_even );
    	    return convertView;
    	}

	public boolean isChildSelectable(int groupPosition, int childPosition){ return true; }

	/**
	 * Opens the product-lines dialog only when the reclamation has product lines; otherwise it
	 * shows a message. It returns true in both cases to consume the click.
	 */
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id){
	    final reclamations_t.Data data = (reclamations_t.Data)getChild(groupPosition, childPosition);
	    if( !data.dets.isEmpty() ){
		// The caption format receives doc_no first and doc_id second.
		new TablePart(context, inflater, String.format(context.getString(R.string.reclamations_history_caption0), data.doc_no, data.doc_id), data, currencyPrecision()).show();
	    } else {
		Toast.makeText(context, R.string.reclamations_history_msg, Toast.LENGTH_LONG).show();
	    }
	    return true;
	}

	// implementation for: OnClickListener;
	public void onClick(View view){
	    new UsrDialog(context, inflater, users, this).show();
	}

	// implementation for: UsrDialog.Callback
	public int currencyPrecision(){ return currencyPrecision;    }
	public void put(users_t.Data data){
	    // Always filters the full row list, not the current view, so switching users never narrows
	    // results cumulatively.
	    refreshData( rows.copyIf(data.user_id) , data );
	}

	/**
	 * Replaces the shown list, shows the user's description in the base layout's usersLink, and
	 * redraws the list.
	 */
	private void refreshData(reclamations_t.List dataList, users_t.Data data){
	    this.dataList = dataList;
	    usersLink.setText( users_t.descr(data) );
	    notifyDataSetChanged();
	}
    }

    /**
     * Holds the views of one date header: date, count and sum, expander icon, and a marker shown
     * only for today's group.
     */
    private static class GroupRow {
	private final String extraFormat;
	private final String dateFormat;
	private final TextView date;
	private final TextView extraInfo;
	private final View cookie;
	private final ImageView selector;

	GroupRow(Context context, View view){
	    extraFormat = context.getString(R.string.reclamations_history_title2);
	    dateFormat = context.getString(R.string.locale__date_ll);
	    date = (TextView)view.findViewById(R.id.text1);
	    extraInfo = (TextView)view.findViewById(R.id.text2);
	    cookie = view.findViewById(R.id.cookie);
	    selector = (ImageView)view.findViewById(R.id.expander_selector);
	}

	void set(reclamations_t.Group group, boolean isExpanded, int currencyPrecision){
	    date.setText( Global.capitalize(String.format(dateFormat, group.date)) );
	    // The count is the number of items in the group and the sum adds their amount fields,
	    // formatted to the currency precision.
	    extraInfo.setText( Html.fromHtml( String.format(extraFormat, group.qty(), Global.fmtDoubleL(group.amount(), currencyPrecision)) ) );
	    selector.setImageResource( isExpanded ? R.drawable.expander_maximized : R.drawable.expander_minimized );
	    cookie.setVisibility( istoday(group.date) ? View.VISIBLE : View.GONE );
	}
    }

    /**
     * Holds the views of one reclamation row. The account line is the parent of the channel view,
     * so both channel and potential hide together.
     */
    private static class ChildRow {
	private final Context ctx;
	private final View baseView;
	private final String dash;
	private final String datetimeFormat;
    	private final int defcolor;
    	private final TextView descr;	    // descr;
    	private final TextView date;	    // date;
    	private final TextView address;	// address;
    	private final TextView chan;	    // chan;
    	private final TextView poten;	    // potential;
    	private final View accountLine;
    	private final TextView doc_no;	    // doc_no;
    	private final TextView amount;	    // amount;
    	private final TextView erp_no;	    // erp_no;
    	private final TextView amount_c;	// amount_c;
    	private final TextView extra;	    // extra;
    	private final View bottomLine;
    	private final View cookie;

	ChildRow(Context context, View view){
	    this.ctx = context;
	    this.baseView = view;
	    this.dash = ctx.getString(R.string.dash);
	    this.datetimeFormat = ctx.getString(R.string.locale__datetime);
	    this.defcolor = ctx.getResources().getColor(R.color.defcolor);
    	    this.descr = (TextView)view.findViewById(R.id.descr);
    	    this.date = (TextView)view.findViewById(R.id.date);
    	    this.address = (TextView)view.findViewById(R.id.address);
    	    this.chan = (TextView)view.findViewById(R.id.chan);
    	    this.poten = (TextView)view.findViewById(R.id.poten);
    	    this.accountLine = (View)chan.getParent();
    	    this.doc_no = (TextView)view.findViewById(R.id.doc_no);
    	    this.amount = (TextView)view.findViewById(R.id.amount);
    	    this.erp_no = (TextView)view.findViewById(R.id.erp_no);
    	    this.amount_c = (TextView)view.findViewById(R.id.amount_c);
    	    this.extra = (TextView)view.findViewById(R.id.extraInfo);
    	    this.bottomLine = view.findViewById(R.id.bottomLine);
    	    this.cookie = view.findViewById(R.id.cookie);
	}

	/**
	 * account is never null here, because isValid rejects rows without one. The document amount
	 * shows a dash whenever doc_no is empty, and the erp amount shows a dash whenever erp_no is
	 * empty, even if the value is nonzero.
	 */
	void set(reclamations_t.Data data, int currencyPrecision, int bgResId){
            descr.setText( data.account.descr );
            date.setText( String.format(datetimeFormat, data.fix_dt) );
            address.setText( data.account.address );
            chan.setText( (data.account.chan == null) ? "" : data.account.chan.descr );
            poten.setText( (data.account.poten != null ) ? data.account.poten.descr : "" );
            // The channel and potential line is hidden only when both are missing.
            accountLine.setVisibility( (data.account.chan == null && data.account.poten == null) ? View.GONE : View.VISIBLE );
            doc_no.setText( Global.isEmptyString(data.doc_no) ? dash : data.doc_no );
            amount.setText( Global.isEmptyString(data.doc_no) ? dash : Global.fmtDoubleL(data.amount, currencyPrecision) );
            erp_no.setText( Global.isEmptyString(data.erp_no) ? dash : data.erp_no );
            amount_c.setText( Global.isEmptyString(data.erp_no) ? dash : Global.fmtDoubleL(data.amount_e, currencyPrecision) );
            // A negative status strikes through the erp number and amount. A positive status shows
            // the marker, and zero uses INVISIBLE, so its space is kept.
            strikeThrough(amount_c, data.status < 0 );
            strikeThrough(erp_no, data.status < 0 );
            cookie.setVisibility( (data.status > 0 ) ? View.VISIBLE : View.INVISIBLE );
            extra.setText( Html.fromHtml(data.extraInfo) );
            extra.setVisibility( Global.isEmptyString(data.extraInfo) ? View.GONE : View.VISIBLE );
            bottomLine.setVisibility( Global.isEmptyString(data.extraInfo) ? View.GONE : View.VISIBLE );
            baseView.setBackgroundResource(bgResId);
            drawBackground(ctx, amount, bgResId, data.bgcolor);
            // A colour of 0 from the file means no colour was given, so the resource default is
            // used.
            textColorView(amount, (data.color == 0) ? defcolor : data.color);
	}
    }

    /**
     * Dialog listing a reclamation's product lines. It shows a progress bar until LoadDetailsTask,
     * started from onShow, hands the lines to activateView, which swaps the bar for the list.
     * isEnabled returns false, so the rows do not respond to clicks.
     */
    private static class TablePart extends BaseAdapter implements DialogInterface.OnClickListener, DialogInterface.OnShowListener {
	private final Context context;
	private final LayoutInflater inflater;
    	private ArrayList<reclamations_t.Det> dataList = null;
	private final reclamations_t.Data data;
	private final int currencyPrecision;
	// view;
	private final View baseView;
	private final View pgbar;
	private final ListView listView;
	private final Dialog dialog;

	TablePart(Context context, LayoutInflater inflater, String caption, reclamations_t.Data data, int currencyPrecision){
	    this.context = context;
	    this.inflater = inflater;
	    this.data = data;
	    this.currencyPrecision = currencyPrecision;
	    baseView = inflater.inflate(R.layout.dialog_list_pgbar, null);
	    pgbar = baseView.findViewById(R.id.pgbar1);
	    listView = (ListView)baseView.findViewById(R.id.listView);
	    listView.setAdapter(this);
	    dialog = new DialogBuilder(context)
	              .setTitle(caption)
	              .setView(baseView)
	              .setNegativeButton(R.string.cancel, this)
	              .create();
	    // Loading starts in onShow, so the list is filled only after the dialog is visible.
	    dialog.setOnShowListener(this);
	}

	// implementation for: BaseAdapter.
    	public boolean isEnabled(int position){ return false; }

    	/**
    	 * Reports zero rows until activateView has supplied the list.
    	 */
    	public int getCount(){ return (dataList != null) ? dataList.size() : 0; }
    	public Object getItem(int position){ return dataList.get(position); }
    	public long getItemId(int position){ return position; }
    	public View getView(int position, View convertView, ViewGroup parent) 
    	{
    	    final DetailRow holder;
    	    if( convertView == null ){
    		convertView = inflater.inflate(R.layout.term_reclamations_history_row2, parent, false);
    		holder = new DetailRow(context, convertView, currencyPrecision);
    		convertView.setTag(holder);
    	    } else {
    		holder = (DetailRow)convertView.getTag();
    	    }
    	    holder.set( dataList.get(position), (position % 2 != 0)? R.drawable.bg_trow_odd : R.drawable.bg_trow_even );
    	    return convertView;
    	}

	// implementation for: DialogInterface.OnClickListener;
	public void onClick(DialogInterface dialog, int which){ dialog.dismiss(); }

	// implementation for: DialogInterface.OnShowListener;
	public void onShow(DialogInterface dialog){
	    new LoadDetailsTask(this).execute( data );
	}

	void show(){ dialog.show();    }
	/**
	 * Sets the adapter data, then hides the progress bar and shows the list; it runs on the main
	 * thread from onPostExecute.
	 */
	private void activateView(ArrayList<reclamations_t.Det> dataList){
	    this.dataList = dataList;
	    notifyDataSetChanged();
	    pgbar.setVisibility( View.GONE );
	    listView.setVisibility( View.VISIBLE );
	}

	private static class LoadDetailsTask extends AsyncTask<reclamations_t.Data, Void, ArrayList<reclamations_t.Det>> {
	    private final WeakReference<TablePart> ref;

	    LoadDetailsTask(TablePart context){
		this.ref = new WeakReference<TablePart>(context);
	    }

	    /**
	     * Does no file work: it returns the dets list already parsed in execute for the Data
	     * passed from onShow, or null when the TablePart is gone.
	     */
	    protected ArrayList<reclamations_t.Det> doInBackground(reclamations_t.Data... datas){
		return (ref.get() != null) ? datas[0].dets : null;
	    }
    	    protected void onPostExecute(ArrayList<reclamations_t.Det> dataList) {
    		TablePart tmp = ref.get();
    		if( tmp != null ){
    		    tmp.activateView( dataList );
    		}
    	    }
	}
    }

    /**
     * Holds the views of one product line, with the claimed quantity and amount next to the erp
     * ones.
     */
    private static class DetailRow {
	private final View baseView;
	private final int currencyPrecision;
	private final String dash;
	private final TextView descr;  // descr;
	private final TextView pack;   // pack;
	private final TextView qty;   // qty;
	private final TextView amount;   // amount;
	private final TextView pack_e; // pack_e;
	private final TextView qty_e;  // qty_e;
	private final TextView amount_e;  // amount_e;

	DetailRow(Context context, View view, int currencyPrecision){
	    this.baseView = view;
	    this.currencyPrecision = currencyPrecision;
	    this.dash = context.getString(R.string.dash);
    	    this.descr = (TextView)view.findViewById(R.id.descr);
    	    this.pack = (TextView)view.findViewById(R.id.pack);
    	    this.qty = (TextView)view.findViewById(R.id.qty);
    	    this.amount = (TextView)view.findViewById(R.id.amount);
    	    this.pack_e = (TextView)view.findViewById(R.id.pack_e);
    	    this.qty_e = (TextView)view.findViewById(R.id.qty_e);
    	    this.amount_e = (TextView)view.findViewById(R.id.amount_e);	    
	}

	void set(reclamations_t.Det data, int bgResId){
	    descr.setText(data.prod.descr);
	    pack.setText( (data.pack == null)? dash : data.pack.descr );
	    // A zero quantity shows dashes for both quantity and amount. The quantity uses the pack's
	    // precision, or 0 decimals without a pack; for example 2.5 with pack precision 1 goes to
	    // fmtDoubleL with 1.
	    qty.setText( (data.qty == 0) ? dash : Global.fmtDoubleL(data.qty, (data.pack==null)? 0 : data.pack.precision) );
	    amount.setText( (data.qty == 0) ? dash : Global.fmtDoubleL(data.amount, currencyPrecision) );
	    pack_e.setText( (data.pack_e == null) ? dash : data.pack_e.descr );
	    qty_e.setText( (data.qty_e == 0) ? dash : Global.fmtDoubleL(data.qty_e, (data.pack_e==null)?0 : data.pack_e.precision) );
	    amount_e.setText( (data.qty_e == 0) ? dash : Global.fmtDoubleL(data.amount_e, currencyPrecision) );
	    baseView.setBackgroundResource(bgResId);
	}
    }

    /**
     * User picker over the list prepared in execute. A click closes the dialog and passes the
     * chosen user to Callback.put, which refilters the report.
     */
    private static class UsrDialog extends BaseAdapter implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {
	private final Context ctx;
	private final LayoutInflater inflater;
	private final users_t.List dataList;
	private final Callback cb;
	private final Dialog dialog;

	UsrDialog(Context context, LayoutInflater inflater, users_t.List users, Callback cb){
	    this.ctx = context;
	    this.inflater = inflater;
	    this.dataList = users;
	    this.cb = cb;
	    final View baseView = inflater.inflate(R.layout.dialog_list, null);
	    final ListView listView = (ListView)baseView.findViewById(R.id.listView);
	    this.dialog = new DialogBuilder(ctx)
	              .setTitle(R.string.users)
	              .setView(baseView)
	              .setNegativeButton(R.string.cancel, this)
	              .create();
	    listView.setAdapter(this);
	    listView.setOnItemClickListener(this);
	}

	// implementation for: BaseAdapter.
	public int getCount(){ return dataList.size(); }
	public Object getItem(int position){ return dataList.get(position); }
	public long getItemId(int position){ return position; }
	/**
	 * Only users with at least one reclamation can be picked, and this applies to the two
	 * captioned entries as well.
	 */
	public boolean isEnabled(int position){
	    final reclamations_t.Extra extra = (reclamations_t.Extra)((users_t.Data)getItem(position)).extra;
	    return extra != null && extra.count > 0;
	}
	public View getView(int position, View convertView, ViewGroup parent) 
	{
	    final DialogRow holder;
	    if( convertView == null ){
		convertView = inflater.inflate(R.layout.dialog_row_text2, parent, false);
		holder = new DialogRow(ctx, convertView);
		convertView.setTag(holder);
	    } else {
		holder = (DialogRow)convertView.getTag();
	    }
	    holder.set( (users_t.Data)getItem(position) ,  (position % 2 != 0) ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even , cb.currencyPrecision());
	    return convertView;
	}

	// implementation for: AdapterView.OnItemClickListener
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
	    dialog.dismiss();
	    cb.put( (users_t.Data)getItem(position) );
	}

	// implementation for: DialogInterface.OnClickListener;
	public void onClick(DialogInterface dialog, int which){ dialog.dismiss(); }

	void show() {  dialog.show(); }

	/**
	 * Implemented by Report: it supplies the currency precision for row amounts and receives the
	 * chosen user.
	 */
	interface Callback {
	    public int currencyPrecision();
	    public void put(users_t.Data data);
	}

	/**
	 * Holds the views of one user row. Captioned entries use vfcolor, and users without
	 * reclamations get normal weight, the empty caption and a strike-through.
	 */
	private static class DialogRow {
	    private final View baseView;
	    private final String extraFormat;
	    private final String empty;
	    private final int defcolor;
	    private final int vfcolor;
	    private final TextView descr;
	    private final TextView extraInfo;
    
	    DialogRow(Context context, View view){
		this.baseView = view;
		this.extraFormat = context.getString(R.string.reclamations_history_title2);
		this.empty = context.getString(R.string.reclamations_history_title3);
		this.defcolor = context.getResources().getColor(R.color.defcolor);
		this.vfcolor = context.getResources().getColor(R.color.vfcolor);
		this.descr = (TextView)view.findViewById(R.id.text1);
		this.extraInfo = (TextView)view.findViewById(R.id.text2);
	    }

	    void set(users_t.Data data, int bgResId, int currencyPrecision){
		final reclamations_t.Extra extra = (reclamations_t.Extra)data.extra;
		descr.setText(data.descr);
		// Shows the empty caption when there is no extra or its count is zero; otherwise it shows
		// the count and the formatted sum.
		extraInfo.setText( Html.fromHtml( ((data.extra == null) || extra.count == 0) ? empty : String.format(extraFormat, extra.count, Global.fmtDoubleL(extra.amount, currencyPrecision)) ));
		descr.setTypeface(null, (extra.count == 0) ? Typeface.NORMAL : Typeface.BOLD );
		textColorView(baseView, (extra.vf) ? vfcolor : defcolor);
		strikeThroughView(baseView, extra.count == 0);
		baseView.setBackgroundResource(bgResId);
	    }
	}
    }
	
    /**
     * Holds the in-memory model: date groups of reclamation rows, their product lines, and
     * per-user totals.
     */
    private static class reclamations_t {

	/**
	 * Per-user count and amount sum over all groups; vf marks the two captioned entries at the
	 * head of the user list.
	 */
	static class Extra {
	    int count = 0;
	    double amount = 0.0;
	    boolean vf = false;

	}

	/**
	 * Groups kept in order of each date's first appearance. index0 maps a date to its group, and
	 * index1 maps a "doc_id:erp_id" key to its row. A duplicate key overwrites index1 while both
	 * rows stay in the group, so later product lines attach to the last one.
	 */
	static class List extends ArrayList<Group> {
	    private final HashMap<Date, Group> index0 = new HashMap<Date, Group>();
	    private final HashMap<String, Data> index1 = new HashMap<String, Data>();

	    private static String fmtKey(String doc_id, String erp_id){
		// For example, doc id "D1" with erp id "E7" gives the key "D1:E7".
		return String.format("%1$s:%2$s", doc_id, erp_id);
	    }

	    private Group find(Date date){ return index0.get(date); }

	    public boolean add(Group data){
		// Putting the group into index0 replaces any group with the same date; add(Data) checks
		// with find first, so it never creates a second group for one date.
		index0.put(data.date, data);
		return super.add(data);
	    }

	    /**
	     * Clears both indexes together with the list so that lookups never return removed entries.
	     */
	    public void clear(){ index0.clear(); index1.clear(); super.clear(); }

	    void add(Data data){
		// Groups by Date equality, which compares exact milliseconds, so rows share a group only
		// when their parsed dates are identical.
		Group parent = find(data.date);
		if( parent == null ){
		    parent = new Group(data.date);
		    add(parent);
            	}
		parent.items.add(data);
		index1.put(fmtKey(data.doc_id, data.erp_id), data);
	    }

	    private Data find(String doc_id, String erp_id){ return index1.get(fmtKey(doc_id, erp_id)); }

	    /**
	     * Builds a new List of filtered group copies that share the original Data objects. Groups
	     * with no matching rows are dropped. The copy's index1 stays empty, because only
	     * add(Group) is used here.
	     */
	    List copyIf(/*@NullOrEmpty*/String user_id){
		final List source = this;
		final List ret = new List();
		final int size = source.size();
		for( int i = 0; i < size; i++ ){
		    final Group group = source.get(i).copyIf( user_id );
		    if( group != null && group.qty() > 0 ){
			ret.add(group);
		    }
		}
		return ret;
	    }

	    /**
	     * Adds up the per-group counts and amounts for one user, or for every row when user_id is
	     * null.
	     */
	    Extra extraIf( /*@NullOrEmpty*/String user_id){
		final List source = this;
		final Extra ret = new Extra();
		final int size = source.size();
		for( int i = 0; i < size; i++ ){
		    final Extra extra = source.get(i).extraIf( user_id );
		    if( extra != null ){
			ret.count += extra.count;
			ret.amount += extra.amount;
		    }
		}
		return ret;
	    }
	}

	static class Group {
	    final ArrayList<Data> items = new ArrayList<Data>();
	    final Date date;

	    Group(Date date){
		this.date = date;
	    }

	    /**
	     * The count is the number of rows in the group, and amount adds their amount fields.
	     */
	    int qty(){ return items.size(); }

	    double amount(){ 
		double ret = 0;
		final int size = items.size();
		for( int i = 0; i < size; i++ ){
		    ret += items.get(i).amount;
		}
		return ret;
	    }

	    /**
	     * A null user_id keeps every non-null row; otherwise Global.compareID decides the match.
	     * The result may be empty, and List.copyIf then drops it.
	     */
	    Group copyIf(/*@NullOrEmpty*/String user_id){
		final Group ret = new Group(this.date);
		final int size = items.size();
		for( int i = 0; i < size; i++ ){
		    final Data data = items.get(i);
		    if( data != null && (user_id == null || Global.compareID(data.user_id, user_id)) ){
			ret.items.add(data);
		    }
		}
		return ret;
	    }

	    /**
	     * Uses the same matching rule as copyIf, but only counts the rows and sums their amounts.
	     */
	    Extra extraIf(/*@NullOrEmpty*/String user_id){
		final Extra ret = new Extra();
		final int size = items.size();
		for( int i = 0; i < size; i++ ){
		    final Data data = items.get(i);
		    if( data != null && (user_id == null || Global.compareID(data.user_id, user_id)) ){
			ret.count ++;
			ret.amount += data.amount;
		    }
		}
		return ret;
	    }
	}

	/**
	 * One reclamation row. The constructor fields are the ones isValid checks; the rest are filled
	 * in from the file afterwards, and dets is filled by the product-lines pass.
	 */
	static class Data {
	    final accounts_t.Data account;
	    final String doc_id;
	    final String user_id; 
	    final Date date;
	    final ArrayList<Det> dets = new ArrayList<Det>();
	    // extra fields;
	    String erp_id = null;
	    String doc_no = null;
	    String erp_no = null;
	    String extraInfo = null;
	    double amount = 0.0;
	    double amount_e = 0.0;
	    Date fix_dt = null;
	    int color = 0;
	    int bgcolor = 0;
	    int status = 0;

	    Data(accounts_t.Data account, String doc_id, Date date, String user_id) {
		this.account = account;
		this.doc_id = doc_id;
		this.date = date;
		this.user_id = user_id;
	    }

	    /**
	     * Requires valid doc and user ids, a resolved account and a parsed date; a row lacking any
	     * of these is never added.
	     */
	    boolean isValid(){
		return Global.isValidID(doc_id) 
		    && account != null
		    && date != null
		    && Global.isValidID(user_id);
	    }
    	}

	/**
	 * One product line with the claimed and erp quantities and amounts; either pack may be null
	 * when its file column was empty.
	 */
	static class Det {
	    final products_t.Data prod;
	    final packs_t.Data pack;
	    final packs_t.Data pack_e;
	    double qty = 0.0;
	    double amount = 0.0;
	    double qty_e = 0.0;
	    double amount_e = 0.0;

	    Det(products_t.Data prod, packs_t.Data pack, packs_t.Data pack_e){
		this.prod = prod;
		this.pack = pack;
		this.pack_e = pack_e;
	    }
	}
    }
}
