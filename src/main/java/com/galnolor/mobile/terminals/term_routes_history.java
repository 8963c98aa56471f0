/*
 * Shows a count of today's route records on a card and, when the card is tapped, loads the full
 * route history in the background and switches to an expandable report grouped by route date.
 * execute reads the main plain-text source into routes_t.Data rows grouped by date, then reads a
 * companion "_extra" source that attaches text lines to rows matched by a user:account:cookie key.
 * Each loaded user gets per-user counters, and LoadResult hands the rows, the users and the first
 * selected user to RoutesReport. UsrDialog lets the reader pick another user, which re-filters the
 * full row set through copyIf. MainLoader holds the plugin only weakly while loading.
 */
package com.galnolor.mobile.terminals;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.galnolor.mobile.Visibility;
import com.galnolor.mobile.datatypes.accounts_t;
import com.galnolor.mobile.datatypes.activity_types_t;
import com.galnolor.mobile.datatypes.simple_t;
import com.galnolor.mobile.datatypes.user_report_t;
import com.galnolor.mobile.datatypes.users_t;
import com.galnolor.mobile.dialogs.DialogBuilder;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class term_routes_history extends TermPlugin {
	/**
	 * Names the plain-text source that TodayStats and execute read, and the report key given to
	 * user_report_t; the "_extra" suffix selects the companion source.
	 */
	private static final String CODE = "routes_history";
	
	/**
	 * Read from the "account.id" terminal parameter; when set, execute keeps only rows whose
	 * column 1 matches, and onRefresh skips the today summary.
	 */
	private String account_id = null;
	
	/**
	 * Format for the today summary, filled with the today count and the closed count in
	 * invalidateView and rendered as HTML.
	 */
	private String fmt = null;
	private TextView more = null;
	
    @Override
    protected View onCreate(){
		View view = inflateBaseView(R.layout.plugin_text2);
		
		account_id = Props.get(termParams(), "account.id", null);
		fmt = getString(R.string.route_title5);
		
		more = (TextView)view.findViewById(R.id.text2);
		LabelTextView.set(view, R.id.text1, R.string.route_title3);
		
		// Tapping the card starts a MainLoader; its result reaches afterExecute once loading
		// completes.
		view.setOnClickListener(new OnAtomicClickListener(){
			public void onSafeClick(View v){ new MainLoader(term_routes_history.this).execute(); }
		});
	    return view;
    }
    
    @Override
    protected void onResume(){ 
    	// Recounts today's rows on every resume, so records added while the plugin was paused
    	// appear.
    	onRefresh();  
    }
    
    @Override
	protected void onRefresh(){
		// The today summary is only computed and shown when no account filter is set.
		if( account_id == null ){
			invalidateView(new TodayStats(baseContext()).get());
		}
	}
    
    /**
     * Both dates go through Global.fmtDate before Global.equalsDate compares them, rather than
     * being compared as Date objects.
     */
    private static boolean istoday(java.util.Date date){
    	return Global.equalsDate(Global.fmtDate(date), Global.fmtDate(new java.util.Date()));
    }
	
	private void afterExecute(LoadResult result){
		// The report opens only when a user is selected, the user list is non-empty and at least
		// one route was parsed; otherwise a short toast appears.
		if( result.selected != null &&
			result.users != null && !result.users.isEmpty() && 
			result.rows != null && !result.rows.isEmpty() ){	
			switchToMainLayout(new RoutesReport(result));
		}else{
			Toast.makeText(baseContext(), R.string.route_empty2, Toast.LENGTH_SHORT).show();
		}
	}
    
    /**
     * Runs inside MainLoader.doInBackground. Accounts and activity types load first because the
     * row parser needs them to resolve columns 1 and 2.
     */
    private LoadResult execute(){
		Context context = baseContext();
		routes_t.List rows = new routes_t.List();
		activity_types_t.List types = activity_types_t.Load(context);
		users_t.List users = users_t.Load(context);
		accounts_t.Cookie cookie = new accounts_t.Cookie();
		cookie.channels = simple_t.Load(context, "channels");
		cookie.potentials = simple_t.Load(context, "potentials");
		final accounts_t.List accounts = accounts_t.Load(context, cookie);
		
		new PlainText(context, CODE){
			// Row 0 is skipped as a header. Columns are read as date, account id, type, user id,
			// cookie, begin, end, distance, status, alert and extra info. Rows that fail isValid
			// are dropped. Every line returns true, including the skipped ones.
			protected boolean onParseLine(int row, String[] columns, int size){
				if( row > 0 && size >= 11 &&
					( account_id == null || Global.compareID(account_id, columns[1]) )){
					routes_t.Data data = new routes_t.Data(accounts.find(columns[1]),
						activity_types_t.find(types, columns[2]), Global.strtodate(columns[0]), columns[3]);
					if( data.isValid() ){
						data.a_cookie = columns[4];
						data.b_dt = Global.strtodatetime(columns[5]);
						data.e_dt = Global.strtodatetime(columns[6]);
						data.dist = Global.strtof(columns[7]);
						data.status = Global.isEmptyString(columns[8]) ? null : columns[8];
						data.alert = Global.strtob(columns[9]);
						data.extra_info = columns[10];
						// The value from Global.duration is divided by 60 with integer division,
						// so 150 becomes 2; a result of 0 is shown as the less-than-a-minute text
						// in ChildRow.
						data.duration = Global.duration(data.b_dt, data.e_dt) / 60;
						rows.add(data);
					}
				}
				return true;
			}
		}.load();
		
		// Must run after the main source, because rows.find looks up index1, which is filled as
		// rows are added. Columns are user id, account id, cookie and text. Lines with empty text
		// or no matching row are ignored.
		new PlainText(context, CODE + "_extra"){
			protected boolean onParseLine(int row, String[] columns, int size){
				if( row > 0 && size >= 4 &&
					( account_id == null || Global.compareID(account_id, columns[1]) ) &&
					!Global.isEmptyString(columns[3]) ){
					routes_t.Data data = rows.find(columns[0], columns[1], columns[2]);
					if( data != null ){
						data.ar.add(columns[3]);
					}
				}
				return true;
			}
		}.load();
		
		// Index in users of the entry to preselect. It stays 1 only when user 0 has routes, and
		// the final pick below maps that case back to index 0.
		int selected = 1;
		if( users != null ){
			// With more than one user, a placeholder built from three nulls is inserted at index
			// 1, so index 0 and index 1 both become summary entries with route_vf0 and route_vf1
			// captions and vf set.
			if( users.size() > 1 ){
				users.add(1, new users_t.Data(null, null, null));
			}
			for( int i = 0, size = users.size(); i < size; i++ ){
				users_t.Data usr = users.get(i);
				if( usr != null ){
					// The loop stops at the first null entry, so later users receive no Extra.
					usr.extra = rows.extraIf(usr.user_id);
					if( i == 0 ){
						usr.descr = context.getString(R.string.route_vf0);
						((routes_t.Extra)(usr.extra)).vf = true;
						// If user 0 has no routes, selected becomes 0. For example, with three
						// users, selected 0 picks index 1 below. With routes, or with a single
						// user, index 0 is picked.
						selected = ((routes_t.Extra)(usr.extra)).count > 0 ? 1 : 0;
					}else if( i == 1 ){ 
						usr.descr = context.getString(R.string.route_vf1);
						((routes_t.Extra)(usr.extra)).vf = true;
					}
				}else{
					break;
				}
			}
		}
		
		return new LoadResult(rows, users, 
			( (users == null || users.isEmpty()) ? null : users.get(selected == 0 && users.size() != 1 ? 1 : 0) )); 
    }
    
	private void invalidateView(TodayStats.Data data){
		// A null data means no rows dated today, which hides the text; otherwise fmt is filled
		// with qty and closed.
		more.setVisibility(data == null ? View.GONE : View.VISIBLE );
		more.setText( data == null ? null : 
			Html.fromHtml(String.format(fmt, data.qty, data.closed)) );
	}
	
	/**
	 * Immutable carrier passed from the background load to afterExecute.
	 */
	private static class LoadResult { 
		final routes_t.List rows; 
		final users_t.List users;
		final users_t.Data selected;
		LoadResult(routes_t.List v0, users_t.List v1, users_t.Data v2){
			rows = v0; 
			users = v1;
			selected = v2;
		}
	}
	
	/**
	 * Parses the main source synchronously in its constructor and counts rows at least nine
	 * columns wide whose date equals today. Only status "closed" counts as closed here, while
	 * Group.closed also counts "canceled".
	 */
	private static class TodayStats {
		private final Data data = new Data();
		private final String today;
		
		TodayStats(Context context){
			today = Global.fmtDate(new java.util.Date());
			
			new PlainText(context, CODE){
				protected boolean onParseLine(int row, final String[] columns, int size){
					if( row > 0 && size >= 9 && Global.equalsDate(today, columns[0]) ){
						data.qty++;
						data.closed += Global.compareID(columns[8], "closed") ? 1 : 0;
					}
					return true;
				}
			}.load();
		}
		
		/**
		 * Returns null when nothing is dated today, so invalidateView hides the summary.
		 */
		Data get(){
			return data.qty == 0 ? null : data;
		}
		
		static class Data {
			int qty = 0;
			int closed = 0;
		}
	}
	
	private static class routes_t {
		
		/**
		 * Groups keep the order in which their date first appears. index0 maps a date to its
		 * group, and index1 maps a user:account:cookie key to a row. A repeated key replaces the
		 * earlier entry, so extra lines attach to the last such row.
		 */
		static class List extends java.util.ArrayList<Group> {
			private final java.util.HashMap<java.util.Date, Group> index0 = new java.util.HashMap<java.util.Date, Group>();
			private final java.util.HashMap<String, Data> index1 = new java.util.HashMap<String, Data>();
			
			/**
			 * For user "7", account "12" and cookie "a" this gives "7:12:a"; a null part is
			 * formatted as "null".
			 */
			static private String fmtKey(String user_id, String account_id, String cookie){
				return String.format("%1$s:%2$s:%3$s", user_id, account_id, cookie);
			}
			
			private Group find(java.util.Date route_date){
				return index0.get(route_date);
			}
			
			@Override 
			public boolean add(Group group){
				index0.put(group.route_date, group);
				return super.add(group); 
			}
			
			@Override 
			public void clear(){
				index0.clear();
				index1.clear();
				super.clear(); 
			}
			
			/**
			 * Needs data.account non-null, which isValid guarantees before the parser calls this.
			 * Rows with an equal date share one group.
			 */
			void add(Data data){
				Group group = find(data.route_date);
				if( group == null ){
					group = new Group(data.route_date);
					add(group);
				}
				group.items.add(data);
				index1.put(fmtKey(data.user_id, data.account.account_id, data.a_cookie), data);
			}
			
			private Data find(String user_id, String account_id, String cookie){
				return index1.get(fmtKey(user_id, account_id, cookie));
			}
			
			/**
			 * Builds a new List of filtered groups and drops the empty ones; the Data objects are
			 * shared, not copied. The copy fills only index0, so find(user, account, cookie) on a
			 * copy returns null.
			 */
			List copyIf(String user_id){
				List list= new List();
				Group tmp; 
				for( int i = 0, size = size(); i < size; i++ ){
					tmp = get(i).copyIf(user_id);
					if( tmp != null && tmp.qty() > 0 ){
						list.add(tmp);
					}
				}
				return list;
			}
			
			/**
			 * Sums the per-group counters and never returns null; a null user_id counts every row.
			 */
			Extra extraIf(String user_id){
				Extra extra = new Extra();
				Extra tmp;
				for( int i = 0, size = size(); i < size; i++ ){
					tmp = get(i).extraIf(user_id);
					if( tmp != null ){
						extra.count += tmp.count;
						extra.closed += tmp.closed;
						extra.canceled += tmp.canceled;
					}
				}
				return extra;
			}
		}

		static class Group {
			final java.util.Date route_date;
			final ArrayList<Data> items = new ArrayList<Data>();
			
			Group(java.util.Date route_date){
				this.route_date = route_date;
			}
			
			int qty(){ return items.size(); }
			
			/**
			 * Counts both "closed" and "canceled", matching the closed+canceled figure UserRow
			 * shows, and skips null items.
			 */
			int closed(){
				int closed = 0;
				Data data;
				for( int i = 0, size = items.size(); i < size; i++ ){
					data = items.get(i);
					if( data != null ){
						closed += (Global.compareID(data.status, "closed") || Global.compareID(data.status, "canceled")) ? 1 : 0;
					}
				}
				return closed;
			}
			
			/**
			 * Always returns a Group, possibly empty; List.copyIf drops empty ones.
			 */
			Group copyIf(String user_id){
				Group tmp = new Group(route_date);
				Data data;
				for( int i = 0, size = items.size(); i < size; i++ ){
					data = items.get(i);
					if( data != null && ( user_id == null || Global.compareID(data.user_id, user_id)) ){
						tmp.items.add(data);
					}
				}
				return tmp;
			}
			
			Extra extraIf(String user_id){
				Extra extra = new Extra();
				Data data;
				for( int i = 0, size = items.size(); i < size; i++ ){
					data = items.get(i);
					if( data != null && ( user_id == null || Global.compareID(data.user_id, user_id)) ){
						extra.count += 1;
						extra.closed += Global.compareID(data.status, "closed") ? 1 : 0;
						extra.canceled += Global.compareID(data.status, "canceled") ? 1 : 0;
					}
				}
				return extra;
			}
		}

		/**
		 * The account, type, date and user are fixed at construction. The other fields are filled
		 * by the parser only after isValid passes, and ar holds lines from the "_extra" source.
		 */
		static class Data {
			final accounts_t.Data account;
			final activity_types_t.Data type;
			final java.util.Date route_date;
			final String user_id;
			final ArrayList<String> ar = new ArrayList<String>();
			
			String a_cookie = null;
			String extra_info = null;
			String status = null;
			java.util.Date b_dt = null;
			java.util.Date e_dt = null;
			double dist = 0.0;
			boolean alert = false;
			int duration = 0;
			Data(accounts_t.Data account, activity_types_t.Data type, java.util.Date route_date, String user_id){
				this.account = account;
				this.type = type;
				this.route_date = route_date;
				this.user_id = user_id;
			}		
			
			/**
			 * Requires a resolved account and type, a parsed date and a user id accepted by
			 * Global.isValidID.
			 */
			boolean isValid(){
				return (account != null && type != null && route_date != null && Global.isValidID(user_id));
			}
		}
		
		/**
		 * Per-user counters stored in users_t.Data.extra. vf marks the two summary entries, which
		 * UserRow draws in vfcolor.
		 */
		static class Extra {
			int count = 0;
			int closed = 0;
			int canceled = 0;
			boolean vf = false;
		}
	}
	
	/**
	 * Expandable list adapter whose groups are route dates and whose children are routes. dataList
	 * is the current filtered view, while rows keeps the full set for re-filtering when another
	 * user is picked.
	 */
	private class RoutesReport extends ReportLayout_eL_users implements View.OnClickListener, UsrDialog.Callback {
		private final user_report_t user_report;
		private routes_t.List dataList = null;
		private final routes_t.List rows;
		private final users_t.List users;
		
		RoutesReport(LoadResult result){
			super(baseContext(), layoutInflater(), R.string.route_title3);
			rows = result.rows;
			users = result.users;
			// Filters by the selected user's id; the full set is used when no user is selected.
			routes_t.List list = result.selected != null ? rows.copyIf(result.selected.user_id) : rows;
			user_report = user_report_t.getInstance(context, globalParams(), termParams(), CODE);
			refreshData(list, result.selected);
		}
		
		private void refreshData(routes_t.List list, users_t.Data usr){
			dataList = list;
			usersLink.setText(users_t.descr(usr));
			notifyDataSetChanged();
		}
		
		/**
		 * Compiles the user report with the current time and location before returning to the main
		 * layout.
		 */
		public void onBackPressed(){
			java.util.Date timestamp = new java.util.Date(); 
			user_report.compile(timestamp, myLoc().get());
			switchToMainLayout();
		}
		
		public int getGroupCount(){ 
			// Guards against a null dataList before the first refreshData.
			return dataList == null ? 0 : dataList.size(); 
		}

		public Object getGroup(int groupPosition){ 
			return dataList.get(groupPosition); 
		}

		public Object getChild(int groupPosition, int childPosition){ 
			return dataList.get(groupPosition).items.get(childPosition); 
		} 
		  
		public long getGroupId(int groupPosition){ 
			return groupPosition; 
		}

		public long getChildId(int groupPosition, int childPosition){
			return childPosition;
		}

		/**
		 * Ids are positions, which change whenever a different user filter replaces dataList.
		 */
		public boolean hasStableIds(){ 
			return false; 
		} 

		public int getChildrenCount(int groupPosition){
			return dataList == null ? 0 : dataList.get(groupPosition).items.size();
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent){
			GroupRow viewHolder;
			if( convertView == null ){
				convertView = inflater.inflate(R.layout.row_text2_today_expander, parent, false);
				viewHolder = new GroupRow(context, convertView);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (GroupRow)convertView.getTag();
			}
			viewHolder.set((routes_t.Group)getGroup(groupPosition), isExpanded);
			return convertView;
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent){
			ChildRow viewHolder;
			if( convertView == null ){
				convertView = inflater.inflate(R.layout.term_routes_history, parent, false);
				viewHolder = new ChildRow(context, inflater, convertView);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ChildRow)convertView.getTag();
			}
			viewHolder.set((routes_t.Data)getChild(groupPosition, childPosition));
			return convertView;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition){ 
			return true; 
		} 
		
		/**
		 * Collapses the clicked child's group and returns true, so the click counts as handled.
		 */
		public boolean onChildClick(ExpandableListView view, View convertView, int groupPosition, int childPosition, long id){ 
			view.collapseGroup(groupPosition);
			return true; 
		} 
		
		@Override
		public void onClick(View view){
			// Each click builds a new dialog with its own lock.
			new UsrDialog(context, inflater, users, RoutesReport.this).show();
		}

		/**
		 * Callback from UsrDialog: re-filters the full row set by the chosen user and relabels the
		 * users link.
		 */
		public void put(users_t.Data usr){
			refreshData(rows.copyIf(usr.user_id), usr);
		}
	}
	
	/**
	 * Adapter for the user list inside a dialog. sharedLock lets each dialog instance deliver at
	 * most one selection, so a second item click on the same instance is ignored.
	 */
	private static class UsrDialog extends BaseAdapter implements AdapterView.OnItemClickListener, android.content.DialogInterface.OnClickListener {
	
		private final android.content.Context context;
		private final LayoutInflater inflater;
		private final AtomicBoolean sharedLock = new AtomicBoolean(false);
		private final android.app.Dialog dialog; 
		private final Callback cb;		
		private final users_t.List dataList;
		
		private UsrDialog(android.content.Context context, LayoutInflater inflater, users_t.List dataList, Callback cb){
			this.context = context;
			this.inflater = inflater;
			this.dataList = dataList;
			this.cb = cb;
			
			// Inflated without a parent because the dialog supplies the container.
			View view = inflater.inflate(R.layout.dialog_list, null);
			android.widget.ListView listView = (android.widget.ListView)view.findViewById(R.id.listView);
			dialog = new DialogBuilder(context)
				.setTitle(R.string.users)
				.setView(view)
				.setNegativeButton(R.string.cancel, this)
				.create();
				
			listView.setAdapter(this);
			listView.setOnItemClickListener(this);
		}
		
		void show(){
			dialog.show();
		}
		
		public int getCount(){ 
			return dataList.size(); 
		}

		public long getItemId(int position){ 
			return position; 
		} 

		public Object getItem(int position){ 
			return dataList.get(position); 
		} 
		
		/**
		 * Users with no Extra or with zero routes are disabled and can't be picked.
		 */
		public boolean isEnabled(int position){
			routes_t.Extra extra = (routes_t.Extra)dataList.get(position).extra;
			return extra != null && extra.count > 0;	
		}
		
		public View getView(int position, View convertView, ViewGroup parent){
			UserRow viewHolder;
			if( convertView == null ){
				convertView = inflater.inflate(R.layout.dialog_row_text2, parent, false);
				viewHolder = new UserRow(context, convertView);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (UserRow)convertView.getTag();
			}
			// Alternates row backgrounds by position: odd positions get bg_trow_odd, even
			// positions get bg_trow_even.
			viewHolder.set(dataList.get(position), position%2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even);
			return convertView;
		}
		
		public void onClick(android.content.DialogInterface di, int which){
			di.dismiss();
		}
		
		public void onItemClick(android.widget.AdapterView<?> av, View v, int position, long id){
			// The dialog is dismissed before the callback runs.
			dialog.dismiss();
			if( !sharedLock.getAndSet(true) ){ 
				cb.put(dataList.get(position)); 
			}
		}
		
		interface Callback {
			void put(users_t.Data usr);
		}
		
		private static class UserRow {
			private final View baseView;
			private final String extraFormat, empty;
			private final TextView descr, extraInfo;
			private final int defcolor, vfcolor;
			
			UserRow(android.content.Context context, View convertView){
				baseView = convertView;
				extraFormat = context.getString(R.string.route_title4);
				empty = context.getString(R.string.route_empty2);
				defcolor = context.getResources().getColor(R.color.defcolor);
				vfcolor = context.getResources().getColor(R.color.vfcolor);
				descr = (TextView)baseView.findViewById(R.id.text1);
				extraInfo = (TextView)baseView.findViewById(R.id.text2);
			}
			
			/**
			 * The second figure is closed plus canceled: 5 routes with 2 closed and 1 canceled
			 * give 5 and 3. Users with no routes show the empty text, a normal typeface and a
			 * strike-through.
			 */
			void set(users_t.Data usr, int resid){
				final routes_t.Extra extra = (routes_t.Extra)usr.extra;
				descr.setText(usr.descr);
				extraInfo.setText(Html.fromHtml(usr.extra == null || extra.count == 0 ? empty :
					String.format(extraFormat, extra.count, extra.closed + extra.canceled ) ));
				descr.setTypeface(null, extra.count == 0 ? Typeface.NORMAL : Typeface.BOLD);
				textColorView(baseView, extra.vf ? vfcolor : defcolor);
				strikeThroughView(baseView, extra.count == 0);
				baseView.setBackgroundResource(resid);
			}
		}
	}
	
	/**
	 * View holder for one route; resource strings are read once per inflated row and reused when
	 * the row is recycled.
	 */
	private static class ChildRow {
		private final LayoutInflater inflater;
		private final View baseView;
		private final String dash, lessMinute, minutesFormat, metersFormat, dateFormat, datetimeFormat;
		private final String[] states;
		private final TextView descrView, addressView, chanView, potenView, typeView, dateView, bView, 
			eView, durationView, distView, extraView, statusView;
		private final View ln0View, ln1View, alertView;
		private final LinearLayout docsView;
		
		ChildRow(android.content.Context context, LayoutInflater inflater, View convertView){
			this.inflater = inflater;
			baseView = convertView;
			dash = context.getString(R.string.dash);
			lessMinute = context.getString(R.string.route_lessminute);
			minutesFormat = context.getString(R.string.route_minutes);
			metersFormat = context.getString(R.string.route_meters);
			dateFormat = context.getString(R.string.locale__date);
			datetimeFormat = context.getString(R.string.locale__datetime);
			// Index 0 is closed with both times, 1 pending, 2 canceled, 3 any other status with at
			// least one time, and 4 discarded.
			states = new String[]{context.getString(R.string.route_state0),
				context.getString(R.string.route_state1),
				context.getString(R.string.route_state2),
				context.getString(R.string.route_state3),
				context.getString(R.string.route_state4)
			};
			descrView = (TextView)baseView.findViewById(R.id.descr);
			addressView = (TextView)baseView.findViewById(R.id.address);
			chanView = (TextView)baseView.findViewById(R.id.chan);
			potenView = (TextView)baseView.findViewById(R.id.poten);
			ln0View = (View)baseView.findViewById(R.id.ln0);
			typeView = (TextView)baseView.findViewById(R.id.type);
			dateView = (TextView)baseView.findViewById(R.id.route_date);
			ln1View = (View)baseView.findViewById(R.id.ln1);
			bView = (TextView)baseView.findViewById(R.id.b_date);
			eView = (TextView)baseView.findViewById(R.id.e_date);
			durationView = (TextView)baseView.findViewById(R.id.duration);
			distView = (TextView)baseView.findViewById(R.id.dist);
			extraView = (TextView)baseView.findViewById(R.id.extraInfo);
			statusView = (TextView)baseView.findViewById(R.id.status);
			alertView = (View)baseView.findViewById(R.id.alert);
			docsView = (LinearLayout)baseView.findViewById(R.id.extraLayout);
		}
		
		void set(routes_t.Data data){
			// Canceled, discarded and pending win regardless of times. "closed" maps to states[0]
			// only when both times exist, so "closed" with only a begin time gives states[3]. With
			// no times at all the status is null.
			final String status = Global.compareID(data.status, "canceled") ? states[2] : 
						Global.compareID(data.status, "discarded") ? states[4] :
						Global.compareID(data.status, "pending") ? states[1] :
						( Global.compareID(data.status, "closed") && data.b_dt != null && data.e_dt != null ? states[0] :
						( (data.b_dt == null && data.e_dt == null) ? null : states[3]) );
			
			// Shown as "code: descr" when the account code is non-empty, otherwise as descr alone.
			LabelTextView.set(descrView, Global.isEmptyString(data.account.code) ?
				data.account.descr : String.format("%1$s: %2$s", data.account.code, data.account.descr) );
			LabelTextView.set(addressView, data.account.address);
			LabelTextView.set(chanView, simple_t.descr(data.account.chan));
			LabelTextView.set(potenView, simple_t.descr(data.account.poten));
			// The channel and potential line is hidden when the account has neither.
			Visibility.set(ln0View, data.account.chan == null && data.account.poten == null ? View.GONE : View.VISIBLE);
			LabelTextView.set(statusView, status);
			LabelTextView.set(typeView, data.type.descr);
			LabelTextView.set(dateView, String.format(dateFormat, data.route_date));
			// The time line is hidden when both times are missing. If only one is missing, dashes
			// fill the gaps, and the duration needs both times.
			if( data.b_dt == null && data.e_dt == null ){
				Visibility.set(ln1View, View.GONE);
			}else{
				Visibility.set(ln1View, View.VISIBLE);
				LabelTextView.set(bView, data.b_dt == null ? dash : String.format(datetimeFormat, data.b_dt) );
				LabelTextView.set(eView, data.e_dt == null ? dash : String.format(datetimeFormat, data.e_dt) );
				LabelTextView.set(durationView, (data.b_dt == null || data.e_dt == null) ? dash : 
						(data.duration > 0 ? String.format(minutesFormat, data.duration) : lessMinute)  );
				LabelTextView.set(distView, data.dist > 0 ? String.format(metersFormat, data.dist) : dash);
			}
			LabelTextView.set(extraView, data.extra_info, true);
			Visibility.set(alertView, data.alert ? View.VISIBLE : View.GONE);
			
			// Rows are recycled, so old entries must be removed, or entries from the previously
			// bound route would pile up. A delimiter precedes each entry.
			docsView.removeAllViews();
			for( String doc : data.ar ){
				docsView.addView(inflater.inflate(R.layout.delimiter1, null, false));
				docsView.addView(logView(inflater, doc));
			}
			Visibility.set(docsView, docsView.getChildCount() <= 0 ? View.GONE : View.VISIBLE);
			
			baseView.setBackgroundResource(R.drawable.bg_trow_odd);
		}
		
		private static View logView(LayoutInflater inflater, String str){
			TextView result = (TextView)inflater.inflate(R.layout.term_routes_history_log, null, false);
			LabelTextView.set(result, str);
			return result;
		}
	}
	
	/**
	 * Date header of a group; today's group is drawn in importantcolor and shows the cookie view.
	 */
	private static class GroupRow {
		private final View cookie;
		private final TextView route_date, extraInfo;
		private final ImageView selector;
		private final String extraFormat, dateFormat;
		private final int defcolor, todaycolor;

		GroupRow(android.content.Context context, View convertView){
			extraFormat = context.getString(R.string.route_title4);
			dateFormat = context.getString(R.string.locale__date_ll);
			route_date = (TextView)convertView.findViewById(R.id.text1);
			extraInfo = (TextView)convertView.findViewById(R.id.text2);
			defcolor = context.getResources().getColor(R.color.vfcolor);
			todaycolor = context.getResources().getColor(R.color.importantcolor);
			cookie = convertView.findViewById(R.id.cookie);
			selector = (ImageView)convertView.findViewById(R.id.expander_selector);
		}
		
		void set(routes_t.Group group, boolean isExpanded){
			final boolean today = istoday(group.route_date);
			route_date.setText(Global.capitalize(String.format(dateFormat, group.route_date)));
			route_date.setTextColor(today ? todaycolor : defcolor);
			// Fills route_title4 with the group size and closed() (closed plus canceled).
			extraInfo.setText(Html.fromHtml(
				String.format(extraFormat, group.qty(), group.closed())));
			extraInfo.setTextColor(today ? todaycolor : defcolor);
			selector.setImageResource(isExpanded ? R.drawable.expander_maximized : R.drawable.expander_minimized);							
			cookie.setVisibility(today ? View.VISIBLE : View.GONE);
		}
	} 
	
	/**
	 * Holds the plugin through a WeakReference. If the plugin has been collected, doInBackground
	 * returns null and onPostExecute skips afterExecute, while super.onPostExecute still runs.
	 */
	private static class MainLoader extends DataLoader<LoadResult> {
		private final WeakReference<term_routes_history> ref;
		
		private MainLoader(term_routes_history term){
			super(term.baseContext());
			ref = new WeakReference<term_routes_history>(term);
		}
		
		@Override
		protected LoadResult doInBackground(){
			final term_routes_history term = ref.get();
			return term != null ? term.execute() : null;
		}
	
		@Override
		protected void onPostExecute(LoadResult result){
			final term_routes_history term = ref.get();
			if( term != null ){
				term.afterExecute(result);
			}
			super.onPostExecute(result);
		}
	}
	
	@Override
	public int getSupportedScreens(){
		// Bitwise OR of the two screen flags where this plugin may appear.
		return MAIN_SCREEN_WORK | MAIN_SCREEN_ACTIVITY;
	}
}
