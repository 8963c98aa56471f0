/*
 * Shows the date, time, battery level with a charging icon, a prompt about the notification
 * permission, and a preview of email messages kept as .eml files in the packets mailbox directory.
 * onCreate binds the views and click handlers. onResume fills every view from current state and
 * registers a receiver for battery, power and push-service broadcasts, and onPause removes that
 * receiver. MailboxLoader parses the mailbox off the UI thread with mime4j, and
 * mailboxLoad_postExecute swaps in the new list under the term_title.class lock that the prev/next
 * handlers also take. Opening a message renames its file from the unread suffix to the plain one
 * and reports a "read" lifecycle event.
 */
package com.galnolor.mobile.terminals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnolor.mobile.AsyncDataLoader;
import com.galnolor.mobile.Global;
import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.PacketManager;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.Visibility;
import com.galnolor.mobile.listeners.OnAtomicClickListener;
import com.galnolor.mobile.services.svc_push;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.net.io.Util;
import org.apache.james.mime4j.dom.Entity;
import org.apache.james.mime4j.dom.Multipart;
import org.apache.james.mime4j.dom.TextBody;
import org.apache.james.mime4j.dom.address.Mailbox;
import org.apache.james.mime4j.dom.address.MailboxList;
import org.apache.james.mime4j.message.DefaultMessageBuilder;
import org.apache.james.mime4j.message.MessageImpl;
import org.apache.james.mime4j.stream.Field;

public class term_title extends TermPlugin {
	/**
	 * Stored under svc_push.PERMISSION in this plugin's preferences when the user taps "no"; while
	 * it is stored, updatePermissionView keeps the prompt row hidden.
	 */
	private static final String SUPPRESS_WARNING = "suppress_warning";
	/**
	 * An unread file name also ends with MSG_ALL, so listing by MSG_ALL returns read and unread
	 * messages alike; the unread state is then read from this longer suffix.
	 */
	private static final String MSG_UNREAD = ";N.eml";
	private static final String MSG_ALL = ".eml";
	
	/**
	 * Counts overlapping operations that want the progress bar. For example, push begin makes 1,
	 * loader start 2, loader end 1, push end 0, and the bar hides only at that last step.
	 */
	private final AtomicInteger progressCounter = new AtomicInteger();
	private final IntentFilter intentFilter = new IntentFilter();
	/**
	 * Every broadcast, whatever its action, ends by refreshing the date and the permission row.
	 * Power connect and disconnect intents carry no level, so the battery state is read again from
	 * batteryIntent.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent){		
			final String action = intent.getAction();
			if( Global.compareID(action, Intent.ACTION_BATTERY_CHANGED )){ 
				setBattery(intent); 
			}else if( Global.compareID(action, Intent.ACTION_POWER_CONNECTED) ){ 
				setBattery(batteryIntent(baseContext())); 
			}else if( Global.compareID(action, Intent.ACTION_POWER_DISCONNECTED) ){ 
				setBattery(batteryIntent(baseContext())); 
			}else if( Global.compareID(action, "com.galnolor.mobile.svc_push.success") ){ 
				refreshMessages();
			}else if( Global.compareID(action, "com.galnolor.mobile.svc_push.begin") ){ 
				startProgress();
			}else if( Global.compareID(action, "com.galnolor.mobile.svc_push.end") ){ 
				stopProgress();
			}
			updateDate();
			updatePermissionView();
		}
	};		
	/**
	 * One lock instance handed to both the prev and the next listener.
	 */
	private final AtomicBoolean clickLock = new AtomicBoolean();
	/**
	 * Index in messageArray of the message on screen; reset to 0 whenever a newly loaded list
	 * replaces messageArray.
	 */
	private final AtomicInteger currentPosition = new AtomicInteger();
	
	private View line0View = null;
	private View line1View = null;
	private View line2View = null;	
	private View prevView = null;
	private View nextView = null;
	private View ignoreView = null;
	private View grantView = null;
	
	private TextView text1View = null;
	private TextView text2View = null;
	private TextView text3View = null;
	private TextView subjectView = null;
	private TextView bodyView = null;
	private TextView senderView = null;
	private TextView whenView = null;
	private TextView counterView = null;
	private ImageView batteryView = null;
	private ImageView bellView = null;
	private ProgressBar pgbarView = null;	
	private LinearLayout tagsView = null;
	
	/**
	 * Replaced as a whole in mailboxLoad_postExecute; the handlers copy it into a local before use
	 * so one click works on a single list.
	 */
	private messages_t.List messageArray = null;
	private MailboxLoader mailboxLoader = null;
	
	private String dateFormat = null;
	private String timeFormat = null;
	private String datetimeFormat = null;
	private String delim = null;
	private int defColor = 0;
	private int alertColor = 0;
	
	/**
	 * Channel for message lifecycle reports; dropUnreadFlag sends "read" through it.
	 */
	private PacketManager messageLifecycle = null;
	private SharedPreferences privatePrefs = null;

	@Override
	protected View onCreate() {
		final Context context = baseContext();
	   	final View view = inflateBaseView(R.layout.term_title);
	    final Properties properties = globalParams();
	    privatePrefs = termParams(); // shared preferences for term_title
	    	    
		text1View = (TextView)view.findViewById(R.id.date);
		text2View = (TextView)view.findViewById(R.id.time);
		text3View = (TextView)view.findViewById(R.id.batteryPercentage);
		batteryView = (ImageView)view.findViewById(R.id.battery);
		bellView = (ImageView)view.findViewById(R.id.bell);
		pgbarView = (ProgressBar)view.findViewById(R.id.pgbar1);
		counterView = (TextView)view.findViewById(R.id.messageCount);
        
        line0View = view.findViewById(R.id.ln0);
        line1View = view.findViewById(R.id.ln1);
        subjectView = (TextView)view.findViewById(R.id.subject);
        bodyView = (TextView)view.findViewById(R.id.body);
        senderView = (TextView)view.findViewById(R.id.sender);
        whenView = (TextView)view.findViewById(R.id.when);
        prevView = view.findViewById(R.id.prev);
        nextView = view.findViewById(R.id.next);
        tagsView = (LinearLayout)view.findViewById(R.id.tags);
        
        line2View = view.findViewById(R.id.permissionLayout);
        ignoreView = view.findViewById(R.id.no);
        grantView = view.findViewById(R.id.yes);
		        
        // The receiver is registered with this filter only in onResume, after the views are
        // filled.
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		intentFilter.addAction("com.galnolor.mobile.svc_push.success");
		intentFilter.addAction("com.galnolor.mobile.svc_push.begin");
		intentFilter.addAction("com.galnolor.mobile.svc_push.end");
		
		dateFormat = getString(R.string.locale__date_ll);
		timeFormat = getString(R.string.locale__time);
		datetimeFormat = getString(R.string.locale__datetime);
		delim = getString(R.string.tag_delim);
		defColor = context.getResources().getColor(R.color.defcolor);
		alertColor = context.getResources().getColor(R.color.alertcolor);
		mailboxLoader = new MailboxLoader(this);
		
		messageLifecycle = PacketManager.getInstance(context, properties, "message", "/profile/acts");

		// A tap collapses the open preview. With no messages it starts the push service if the
		// network is up. Otherwise it cancels the push notification, shows the message at
		// currentPosition and expands the preview.
		line0View.setOnClickListener( new OnAtomicClickListener(){
			@Override
			public void onSafeClick(View v) {
				if( line1View.getVisibility()==View.VISIBLE ){
					Visibility.set(line1View, View.GONE);
				}else if( messageArray==null || messageArray.isEmpty() ){
					if( Global.isNetworkConnected(context) ) Global.startServices(context, "push");
				}else{
					svc_push.cancelNotification(context);
					setMessage(messageArray, currentPosition.get());
					Visibility.set(line1View, View.VISIBLE);
				}
			}
		});
		
		// A long press always asks for a push refresh when online, and returning true consumes the
		// event so no click follows.
		line0View.setOnLongClickListener( new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				if( Global.isNetworkConnected(context) ) Global.startServices(context, "push");
				return true;
			}
		});
		
		prevView.setOnClickListener( new OnAtomicClickListener(clickLock){
			@Override
			public void onSafeClick(View v) {
				// Holding the same class lock as mailboxLoad_postExecute keeps a list swap from
				// landing between reading the position and showing the message.
				synchronized( term_title.class ){
					final messages_t.List m = messageArray;
					if( m!=null ){
						final int pos = currentPosition.get() - 1;
						// Stops at the first message; prevView is already invisible there.
						if( pos>=0 ){
							setMessage(m, pos);
						}
					}
				}
			}
		});
		
		nextView.setOnClickListener( new OnAtomicClickListener(clickLock){
			@Override
			public void onSafeClick(View v) {
				synchronized( term_title.class ){
					final messages_t.List m = messageArray;
					if( m!=null ){
						// Bounded by the size of the list copied above; for example, with 3
						// messages at position 2, pos 3 is rejected.
						final int sz = m.size(), pos = currentPosition.get() + 1;
						if( pos<sz ){
							setMessage(m, pos);
						}
					}
				}
			}
		});
		
		ignoreView.setOnClickListener( new OnAtomicClickListener(){
			@Override
			public void onSafeClick(View v) {
				// putTermParams stores the suppression, so later calls to updatePermissionView
				// keep the row hidden.
				final HashMap<String,String> map = new HashMap<>();				
				map.put(svc_push.PERMISSION, SUPPRESS_WARNING);
				Visibility.set(line2View, View.GONE);
				putTermParams(map);
			}
		});
		
		grantView.setOnClickListener( new OnAtomicClickListener(){
			@Override
			public void onSafeClick(View v) {
				svc_push.startPermissionActivity(baseContext());
			}
		});
		
		// Both rows start hidden; onResume may show the permission row again through
		// updatePermissionView.
		Visibility.set(line1View, View.GONE);
		Visibility.set(line2View, View.GONE);

		return view;
	}

	@Override
	protected void onResume(){
		final Context context = baseContext();
		// Starts a background mailbox load; its result reaches the views later through
		// mailboxLoad_postExecute.
		refreshMessages();
		updateDate();
		setBattery(batteryIntent(context));		
		updatePermissionView();
		Global.registerReceiver(baseContext(), broadcastReceiver, intentFilter);
	}

	@Override
	protected void onPause(){
		// Balances the registration in onResume, so each pause must follow a resume.
		baseContext().unregisterReceiver(broadcastReceiver);
	}
	
	@Override
	protected void onTimeTick(){
		setDate(new Date());
	}
	
	private void setDate(Date d){
		text1View.setText(Global.capitalize(String.format(dateFormat, d)));
		text2View.setText(String.format(timeFormat, d));
	}
	
	private void updateDate(){
		setDate(new Date());
	}
	
	private void setBattery(int percentage, boolean charging){
		// Any value above 100 means the level is unknown; setBattery(Intent) passes 0xFF when the
		// scale is not positive.
		if( percentage>100 ){
			batteryView.setImageResource(R.drawable.stat_sys_battery_unknown);
			text3View.setText(R.string.dash);
		}else{
			batteryView.setImageResource(batteryIcon(percentage, charging));
			text3View.setText(Global.fmtPercentageL(percentage));
		}
	}
	
	private void setBattery(Intent batteryIntent){
		// A missing level counts as 0 and a missing scale as 100. For example, level 37 with scale
		// 50 gives 37*100/50 = 74%, and any nonzero plugged value counts as charging.
		final int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		final int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		final boolean isCharging = (batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
		setBattery( (scale>0) ? (level*100/scale) : 0xFF, isCharging);
	}
	
	private void updatePermissionView(){
		// The row shows only when no suppression has been stored (the "-" default means no choice
		// yet) and notifications are not permitted.
		Visibility.set( 
			line2View, 
			( 
				(!Global.compareID(SUPPRESS_WARNING, Props.get(privatePrefs, svc_push.PERMISSION, "-"))) && 
				(!svc_push.areNotificationsPermitted(baseContext())) 
			) ? View.VISIBLE : View.GONE
		);
	} 
	
	/**
	 * Passes a null receiver with a battery-changed filter; setBattery(Intent) reads the returned
	 * intent as the current battery state.
	 */
	private static Intent batteryIntent(Context context){
		return Global.registerReceiver(
			context, 
			null, 
			new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
		);
	}

	private void startProgress(){
		if( progressCounter.getAndIncrement()==0 ){ 
			Visibility.set(pgbarView, View.VISIBLE); 
		}
	}
	
	
	private void stopProgress(){
		// The >0 check keeps an end that has no matching begin from driving the counter below
		// zero.
		if( progressCounter.get()>0 && progressCounter.decrementAndGet()==0 ){ 
			Visibility.set(pgbarView, View.GONE); 
		}
	}
	
	private void updateCounterView(int unread, int all){
		// Three cases: no messages hides the count. An unread count of zero, or one above the
		// total, shows the plain total in the default colour. Otherwise it shows unread/total in
		// bold alert colour, e.g. "2/5".
		if( all<=0 ){
			Visibility.set(counterView, View.GONE);
			bellView.setImageResource(R.drawable.ic_push_read_24);
		}else if( unread>all || unread<=0 ){
			bellView.setImageResource(R.drawable.ic_push_read_24);
			counterView.setTextColor(defColor);
			counterView.setTypeface(null, Typeface.NORMAL);
			LabelTextView.set(counterView, String.format("%1$d", all));
			Visibility.set(counterView, View.VISIBLE);
		}else{
			bellView.setImageResource(R.drawable.ic_push_unread_24);
			counterView.setTextColor(alertColor);
			counterView.setTypeface(null, Typeface.BOLD);
			LabelTextView.set(counterView, String.format("%1$d/%2$d", unread, all));
			Visibility.set(counterView, View.VISIBLE);
		}
	}
	
	private void updateCounterView(messages_t.List m){
		if( m==null || m.isEmpty() ){
			updateCounterView(0, 0);
		}else{
			// Null entries count toward the total but never as unread.
			int unread = 0, sz = m.size(); messages_t.Data d;
			for( int i = 0; i<sz; i++ ){
				d = m.get(i);
				if( d!=null && d.unread ){
					unread++;
				}
			}
			updateCounterView(unread, sz);
		}
	}
	
	private void refreshMessages(){
		// Does nothing until onCreate has created the loader.
		if( mailboxLoader!=null )
			mailboxLoader
				.executeAtomic();
	}
	
	private String whenFormat(Date now, Date when){
		// Same calendar day, compared through fmtDate, shows only the time; other days show date
		// and time.
		return ( Global.equalsDate(Global.fmtDate(now), Global.fmtDate(when)) ) ? timeFormat : datetimeFormat;
	}
	
	private static View createTagView(LayoutInflater inflater, int layout, String txt, ViewGroup viewGroup){
    	final TextView view = (TextView)inflater.inflate(layout, viewGroup, false);
    	view.setText(txt);
    	return view;
    }
    
    private static void attachTagView(LayoutInflater inflater, int layout, String txt, ViewGroup viewGroup){
    	// Adds a spacer before every tag except the first.
    	if( viewGroup.getChildCount() > 0 ) inflater.inflate(R.layout.vspace, viewGroup, true);
   		viewGroup.addView(createTagView(inflater, layout, txt, viewGroup));
    }
	
	private void setMessage(messages_t.Data d){
		final LayoutInflater inflater = layoutInflater();
		final Date now = new Date();
		LabelTextView.set(senderView, d.sender);
		final String when = String.format(whenFormat(now, d.when), d.when);
		// The header reads as the message number, the tag delimiter, then the time, e.g. "#3"
		// followed by delim and the formatted time.
		LabelTextView.set(whenView, String.format("#%1$d%2$s%3$s", d.msgno, delim, when));	
		LabelTextView.set(subjectView, d.sub, true);
		LabelTextView.set(bodyView, d.body, true);
		
		// Tags are rebuilt for each message; priority 1 gives a red HIGHEST tag, 2 an orange HIGH
		// tag, and any other value none, so the container is then hidden.
		tagsView.removeAllViews();
		
		if( d.priority==1 ){
			attachTagView(inflater, R.layout.tag_red, "HIGHEST", tagsView);
		}else if( d.priority==2 ){
			attachTagView(inflater, R.layout.tag_orange, "HIGH", tagsView);
		}
		
		Visibility.set(tagsView, (tagsView.getChildCount() > 0) ? View.VISIBLE : View.GONE);
	}
	
	private void setMessage(messages_t.List m, int pos){
		final messages_t.Data d = m.get(pos);
		// The counter is recomputed only when the file rename succeeded and the message really
		// changed to read.
		if( dropUnreadFlag(d) ) updateCounterView(m);
		setMessage(d);
		
		currentPosition.set(pos);
		
		// Prev hides at the first message and next at the last; e.g. size 3 at pos 2 gives 3-2=1,
		// which is not above 1, so next hides.
		Visibility.set(prevView, (pos<=0) ? View.INVISIBLE : View.VISIBLE);
		Visibility.set(nextView, ((m.size()-pos)>1) ? View.VISIBLE : View.INVISIBLE);
	}

	private void mailboxLoad_preExecute(){
		startProgress();
	}
	
	private void mailboxLoad_postExecute(messages_t.List m){
		synchronized( term_title.class ){
			// An empty result collapses the preview; a non-empty one refreshes an open preview to
			// the newest message. In both cases the position resets to 0, which matches what is
			// shown.
			if( m.isEmpty() ){
				updateCounterView(0, 0);
				Visibility.set(line1View, View.GONE);
			}else{
				if( line1View.getVisibility()==View.VISIBLE ){
					setMessage(m, 0);
				}
				updateCounterView(m);
			}
			messageArray = m;
			currentPosition.set(0);
		}
		// Outside the lock; balances startProgress from mailboxLoad_preExecute.
		stopProgress();
	}
	
	private messages_t.List mailboxLoad(){
		final Context context = baseContext();
		final messages_t.List mesArray = new messages_t.List();
		messages_t.Data d; String pathToMessage;
		MessageImpl m;
		
		final String[] mailbox = mailboxMsgs(context, MSG_ALL);
		final String basePath = getMailbox(context).getAbsolutePath();
		// A missing mailbox directory yields null, treated as no messages.
		final int sz = ( mailbox==null ) ? 0 : mailbox.length;
		for(int i = 0; i<sz; i++){
			pathToMessage = String.format("%1$s/%2$s", basePath, mailbox[i]);
			m = readMsg(pathToMessage);
			if( m!=null ){
				// Files that cannot be read or that lack a Date header were dropped by readMsg, so
				// the sort below never compares a null date.
				mesArray.add( parseMsg(pathToMessage, m, mailbox[i].endsWith(MSG_UNREAD)) );
			}
		}

		// newest first; on equal dates, lower priority value first
		Collections.sort(
			mesArray,
			new Comparator<messages_t.Data>(){
				@Override
				public int compare(messages_t.Data d1, messages_t.Data d2){
					int res = d2.when.compareTo(d1.when);
					if( res==0 )
						res = d1.priority - d2.priority;
					return res;
				}
			}
		);
		
		// Numbers are assigned after sorting, so #1 is always the first entry in sorted order.
		for( int i = 0, len = mesArray.size(); i<len; i++ ){
			d = mesArray.get(i);
			d.msgno = i+1;	
		}
		
		return mesArray;
	}
	
	private static File getMailbox(Context context){return Global.getPacketsDir(context, "/profile/mailbox");}
	
	private static String[] mailboxMsgs(Context context, final String filter){
		final File path = getMailbox(context);
		// Returns null when the path is missing or is not a directory.
		if( path==null || (!path.isDirectory()) ){
			return null;
		}else{
			return path.list(
				new FilenameFilter() { 
        			public boolean accept(File dir, String name) {
            			return name.endsWith(filter);
        			}
    			}
			);			
		}		
	}
	
	private static boolean mailboxRenameMsg(String oldFName, String newFName){
		final File oldFile = new File(oldFName), newFile = new File(newFName);
		return oldFile.renameTo(newFile);
	}
	
	private static String mailboxDropFlag(String fName, String unreadFlag, String readFlag){
		// replaceAll treats the flag as a regular expression and replaces every match in the whole
		// path; e.g. ".../a;N.eml" becomes ".../a.eml".
		return fName.replaceAll(unreadFlag, readFlag);
	}
	
	private boolean dropUnreadFlag(messages_t.Data d){
		// The in-memory entry changes and the "read" report goes out only after the rename
		// succeeds; a failed rename leaves the message unread and returns false.
		if( d!=null && d.unread ){
			final String newFName = mailboxDropFlag(d.fname, MSG_UNREAD, MSG_ALL);
			if( mailboxRenameMsg(d.fname, newFName) ){
				d.unread = false;
				d.fname = newFName;
				svc_push.messageLifecycle(messageLifecycle, new Date(), myLoc().get(), d._rawData, "read");
				return true;
			}
		}	
		return false;
	}
	
	private MessageImpl readMsg(String fName){
		MessageImpl msg = null;		
		FileInputStream s = null;
		try{ 
			s = new FileInputStream(fName);
			msg = (MessageImpl)(new DefaultMessageBuilder()).parseMessage(s);
		}catch(IOException e){ 
			e.printStackTrace(); 
		}finally{
			if( s!=null ){
				try{ 
					s.close(); 
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		// Also rejects messages without a Date header, since sorting and display both rely on it;
		// an I/O failure has already left msg null.
		if( msg!=null && msg.getDate()!=null ){
			return msg;
		}
		return null;
	}
	
	private Entity getEntity(Entity p, int depth){
		final String mimeType = p.getMimeType();
		// Depth-first search that returns the first text/plain or text/html part. A multipart at
		// depth 4 is not descended and, being neither text type, yields null.
		if( p.isMultipart() && depth<4 ){
			final Multipart mp = (Multipart)p.getBody();
			for( Entity e : mp.getBodyParts() ){
				if( (p = getEntity(e, depth+1)) != null ) return p;
			}
		}else if( Global.compareID(mimeType, "text/plain") || Global.compareID(mimeType, "text/html") ){
			return p;
		}
		return null;
	}
	
	private messages_t.Data parseMsg(String pathToFile, MessageImpl msg, boolean unread){
		Entity e = null;
		messages_t.Data d = new messages_t.Data();
		d._rawData = msg;
		d.fname = pathToFile;
		d.msgid = msg.getMessageId();
		d.unread = unread;
		d.when = msg.getDate();
		d.sender = parseSender(msg.getFrom());
		d.sub = msg.getSubject();
		d.priority = parsePriority(msg.getHeader().getField("X-Priority"));
	
		// The body stays empty and mimeType stays null when no text part is found or reading it
		// throws.
		d.body = "";
		if( msg.isMultipart() == true ){	
			Multipart mp = (Multipart)msg.getBody();
			for( Entity p : mp.getBodyParts() ){
				e = getEntity(p, 0);
				if( e != null ){
					break;
				}
			}
		}else if( msg.getBody() instanceof TextBody ){
			e = msg;
		}
		if( e != null ){
			try{				
				d.mimeType = e.getMimeType();
				// Casts the found entity's body to TextBody; the IOException from reading it is
				// caught here.
				d.body = parseTxtBody( (TextBody)e.getBody() );	
			}catch(IOException err){
				err.printStackTrace();							
			}
		}
		return d;
	}
	
	private int parsePriority(Field f){
		// Takes the first non-blank character, so "2 (High)" gives 2. A missing or empty header
		// leaves 0, and if strtoi throws, the error is logged and 0 is kept. In date ties, 0 sorts
		// ahead of 1.
		int priority = 0;
		if( f!=null ){
			final String v = f.getBody();
			if( v!=null && (!v.isEmpty()) ){
				try{
					priority = Global.strtoi( v.trim().substring(0, 1) );
				}catch(Exception e){
					Log.e("GALNOLOR", String.format("parsePriority: %1$s", e.toString()));
				}
			}
		}
		return priority;
	}
	
	private String parseSender(MailboxList f){
		// Only the first From mailbox is shown; with none the sender is "-".
		if( f==null || f.isEmpty() ){
			return "-";
		}else{
			return fmtMail( f.get(0) );
		}
	}
	
	private String fmtMail(Mailbox m){
		// Candidates in order: display name, address, then "-".
		return Global.coalesce( new String[]{ m.getName(), m.getAddress(), "-" } );
	}
	
	private String parseTxtBody(TextBody b) throws IOException{			
		final StringWriter out = new StringWriter();
		// try-with-resources closes the reader even when copying fails; the IOException then
		// reaches parseMsg.
		try( Reader r = b.getReader() ){
			Util.copyReader(r, out);
		}
		return out.toString();
	}
	
	private int batteryIcon(int percentage, boolean charging){
		// Only exactly 100 gets the full icon; below that each band starts at its threshold, e.g.
		// 74 gives the 70 icon and 14 the 0 icon.
		if( percentage==100 ){
			return charging ? R.drawable.stat_sys_battery_charge_100 : R.drawable.stat_sys_battery_100;
		}else if( percentage>=85 ){
			return charging ? R.drawable.stat_sys_battery_charge_85 : R.drawable.stat_sys_battery_85;
		}else if( percentage>=70 ){
			return charging ? R.drawable.stat_sys_battery_charge_70 : R.drawable.stat_sys_battery_70;
		}else if( percentage>=55 ){
			return charging ? R.drawable.stat_sys_battery_charge_55 : R.drawable.stat_sys_battery_55;
		}else if( percentage>=40 ){
			return charging ? R.drawable.stat_sys_battery_charge_40 : R.drawable.stat_sys_battery_40;
		}else if( percentage>=25 ){
			return charging ? R.drawable.stat_sys_battery_charge_25 : R.drawable.stat_sys_battery_25;
		}else if( percentage>=15 ){
			return charging ? R.drawable.stat_sys_battery_charge_15 : R.drawable.stat_sys_battery_15;
		}else{
			return charging ? R.drawable.stat_sys_battery_charge_0 : R.drawable.stat_sys_battery_0;
		}
	}

	@Override
	public int getSupportedScreens() {
		return MAIN_SCREEN_ANY;
	}
	
	private static class messages_t {
		/**
		 * parseMsg fills each field except msgno, which mailboxLoad assigns after sorting; fname
		 * and unread change when dropUnreadFlag renames the file.
		 */
		static class Data {
			String msgid, sub, sender, body, mimeType, fname;
			int msgno, priority;
			boolean unread;
			Date when;
			MessageImpl _rawData;
		}
		
		static class List extends ArrayList<Data> {}
	}
	
	private static class MailboxLoader extends AsyncDataLoader<messages_t.List> {
		/**
		 * Holds the plugin weakly so a pending load does not keep it alive; each callback does
		 * nothing, and doInBackground returns null, once the plugin is gone.
		 */
		private final WeakReference<term_title> ref;
				
		private MailboxLoader(term_title plugin){ 
			super(plugin.baseContext()); 
			ref = new WeakReference<>(plugin);
		}
		
		@Override
		protected messages_t.List doInBackground() {
			final term_title plugin = ref.get();
			return ( plugin!=null ) ? plugin.mailboxLoad() : null;
		}

		@Override
		protected void onPreExecute(){
			final term_title plugin = ref.get();
			if( plugin!=null ) plugin.mailboxLoad_preExecute();
		}
		
		@Override
		protected void onPostExecute(messages_t.List m){
			final term_title plugin = ref.get();
			if( plugin!=null ) plugin.mailboxLoad_postExecute(m);
		}
	}

}
