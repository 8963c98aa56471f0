/*
 * Adds a tile that lets the user fill in a wish document for an ownerless account, made of weekday
 * and week switches plus a free-text note. onCreate counts the wish journal rows for the account
 * and opens the form only when that count is zero and the account profile is neither locked nor
 * hidden. DocumentView builds the switches and writes each toggle into the shared Document's int
 * arrays. The done action stays enabled only while at least one day and one week are selected. On
 * close, one date, location and document id feed the document packet, the user document record and
 * the journal write.
 */
package com.galnolor.mobile.terminals;

import android.location.Location;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.galnolor.mobile.DocumentData;
import com.galnolor.mobile.DocumentLayout;
import com.galnolor.mobile.Global;
import com.galnolor.mobile.JournalManager;
import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.PacketParams;
import com.galnolor.mobile.PlainText;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.Watcher;
import com.galnolor.mobile.datatypes.accounts_t;
import com.galnolor.mobile.datatypes.document_t;
import com.galnolor.mobile.datatypes.profile_t;
import com.galnolor.mobile.datatypes.user_document_t;
import com.galnolor.mobile.listeners.EditCleanupListener;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class term_wish extends TermPlugin{
	private static final String DOCTYPE = "wish";
	private static final String WEEKS = "wish->weeks";
	
	private String account_id = null;

	protected View onCreate(){
		// Without the ownerless flag in the term parameters no tile is produced, so the wish form
		// is unreachable for ordinary accounts.
		if( Props.get(termParams(), "account.ownerless", false) ){
			View view = inflateBaseView(R.layout.plugin_text1_cookie);
			account_id = Props.get(termParams(), "account.id", null);
			// The count is taken once, when the tile is built. The click handler tests this
			// snapshot, so a document closed afterwards is not seen until onCreate runs again.
			final int count = registeredDocuments();
			LabelTextView.set(view, R.id.text1, R.string.wish_title);
			// A zero count passes null instead of a formatted "0" to the second label.
			LabelTextView.set(view, R.id.text2, (count != 0) ? Global.fmtInteger(count) : null, true);
			view.setOnClickListener( new OnAtomicClickListener(){
				@Override
				public void onSafeClick(View view){
					if( count > 0 ){
						Toast.makeText(baseContext(), R.string.wish_exist, Toast.LENGTH_LONG).show();
					}else{
						final accounts_t.Data data = profile_t.Load(baseContext(), account_id);
						if( !data.locked && !data.hidden )
							switchToMainLayout( new DocumentView(data) );
						else
							Toast.makeText(baseContext(), R.string.wish_locked, Toast.LENGTH_LONG).show();
					}
				}
			});
			return view;
		}else{
			return null;
		}
	}

	

	private int registeredDocuments(){
		final AtomicInteger counter = new AtomicInteger();
		new PlainText(baseContext(), JournalManager.journalName(DOCTYPE), "/profile/logs"){
		    @Override
		    protected boolean onParseLine(int line, String[] row, int size) {
		        if( line > 0 && size >= 2 && Global.compareID(account_id, row[1]) )
		        	counter.incrementAndGet();
		        return true;
		    }
		}.load();
		return counter.get();
	}

	public int getSupportedScreens(){
		return MAIN_SCREEN_ACTIVITY;
	}

	private class DocumentView extends DocumentLayout{
		private final Document doc = new Document();
		private final View v = inflater.inflate(R.layout.term_wish, null);

		DocumentView(accounts_t.Data account){
			super(term_wish.this.baseContext(), term_wish.this.layoutInflater(), R.string.wish_title);
			setBodyView( v );

			final LinearLayout weeks = (LinearLayout)v.findViewById(R.id.weeks);
			final LinearLayout days = (LinearLayout)v.findViewById(R.id.days);
			final EditText note = (EditText)v.findViewById(R.id.note);
			final String weekLabels[] = context.getResources().getStringArray(R.array.cycle_weeks);
			// The configured week count is capped at 4 because Document.weeks has four slots and
			// weekLabels is indexed by it. For example, a setting of 6 gives 4 switches and a
			// setting of 2 gives 2.
			final int count = Math.min(Props.get(globalParams(), WEEKS, 4), 4);
			// This mask covers the days Monday to Sunday. Only the first five days get a switch,
			// so the Saturday and Sunday slots of doc.days stay 0.
			final int dayOfWeek[] = new int[]{1, 1, 1, 1, 1, 0, 0};
			final boolean haveCode = !Global.isEmptyString(account.code);

			LabelTextView.set(v, R.id.descr, (haveCode) ? String.format("%1$s: %2$s", account.code, account.descr) : account.descr);
			LabelTextView.set(v, R.id.address, account.address, true);
			days.addView( inflater.inflate(R.layout.delimiter1, null) );
			// a runs from 1 to 7. a+1 gives Calendar.MONDAY (2) through SATURDAY (7), and a=7
			// wraps to SUNDAY (1). The tag a-1 indexes doc.days, where 0 is Monday.
			for(int a = 1; a <= 7; a++){
				if( dayOfWeek[a-1] == 1 ){
					days.addView(
						checkLine(Global.capitalize(DateUtils.getDayOfWeekString((a == 7) ? Calendar.SUNDAY : a+1, DateUtils.LENGTH_LONG)), a-1, 
							new CompoundButton.OnCheckedChangeListener(){ 
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
									// The tag set in checkLine is the slot to update; the same
									// listener shape serves every day switch.
									int id = (Integer)buttonView.getTag();
									doc.days[id] = ( isChecked ) ? 1 : 0;
									changeStatus();
								}
							})
					);
					days.addView( inflater.inflate(R.layout.delimiter1, null) );
				}
			}
			weeks.addView( inflater.inflate(R.layout.delimiter1, null) );
			for(int a = 0; a < count; a++){
				weeks.addView(
					checkLine(weekLabels[a], a, 
						new CompoundButton.OnCheckedChangeListener(){ 
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
								// The tag equals the loop index a, so week switch 0 updates
								// doc.weeks[0].
								int id = (Integer)buttonView.getTag();
								doc.weeks[id] = ( isChecked ) ? 1 : 0;
								changeStatus();
							}
						})
				);
				weeks.addView( inflater.inflate(R.layout.delimiter1, null) );
			}
			// The note does not affect validity, but it does affect isEmptyDocument, and
			// changeStatus is called on every edit anyway.
			note.addTextChangedListener( new Watcher.TW(){
				@Override
				protected void onRefresh(String newValue){
					doc.note = newValue;
					changeStatus();
				}
			});
			EditCleanupListener.set(note);
			// All arrays start at zero, so this first call leaves the done action disabled.
			changeStatus();
		}

		protected boolean isValidDocument(){
			return doc.isValid();
		}

		/**
		 * Only the note is checked, so a document with switches set but no note still counts as
		 * empty.
		 */
		protected boolean isEmptyDocument(){
			return doc.isEmpty();
		}

		protected void onBackDocument(){
			hideSoftKeyboard(v);
			switchToMainLayout();
		}

		/**
		 * The date, document id and location are read once so that the packet, the user document
		 * record and the journal entry all carry identical values.
		 */
		protected void onCloseDocument(){
			final Date date = new Date();
			final long docId = getDocId();
			final Location loc = myLoc().get();
			final PacketParams params = doc.getParams(date, loc, docId);
			document_t.getInstance(context, globalParams(), DOCTYPE).compile(date, params);
			user_document_t.getInstance(context, globalParams(), termParams(), doc.createdDate, DOCTYPE).compile(date, loc, docId, 0);
			JournalManager.getInstance(context, DOCTYPE).write(params);
			incrementDocumentCounter();
		}

		private void changeStatus(){
			setDoneEnabled( doc.isValid() );
		}

		private View checkLine(String descr, int id, CompoundButton.OnCheckedChangeListener listener){
			final View v = inflater.inflate(R.layout.check, null);
			final Switch check = (Switch)v.findViewById(R.id.check);
			LabelTextView.set(v, R.id.text1, descr);
			check.setOnCheckedChangeListener(listener);
			// The tag is a boxed Integer, which the listeners cast back to find their slot.
			check.setTag( Integer.valueOf(id) );
			return v;
		}
	}

	private class Document extends DocumentData{
		/**
		 * Each slot holds 1 when its switch is on and 0 when it is off.
		 */
		final int weeks[] = new int[]{ 0, 0, 0, 0 };
		final int days[] = new int[]{ 0, 0, 0, 0, 0, 0, 0 };
		String note = null;

		/**
		 * The creation date and location are fixed when DocumentView initialises its doc field,
		 * which is before the form is shown.
		 */
		Document(){ super(term_wish.this.termParams(), new Date(), term_wish.this.myLoc().get()); }

		@Override
		public PacketParams getParams(Date date, Location loc, long docId){
			PacketParams params = super.getParams(date, loc, docId);
			// The arrays are sent as comma-joined text, for example weeks {1,0,1,0} becomes
			// "1,0,1,0".
			params.put("weeks", format(weeks), false);
			params.put("days", format(days), false);
			params.put("doc_note", note, true);
			return params;
		}

		public boolean isValid(){
			return (totals() > 0);
		}

		public boolean isEmpty(){
			return Global.isEmptyString(note);
		}

		/**
		 * The product is non-zero only when both sums are. For example, 3 days × 2 weeks = 6 is
		 * valid, while 2 days × 0 weeks = 0 is not.
		 */
		int totals(){
			return sum(days) * sum(weeks);
		}

		private int sum(int[] arr){
			int sum = 0;
			for(int a : arr)
				sum+=a;
			return sum;
		}

		private String format(int[] arr){
			ArrayList<String> l = new java.util.ArrayList<String>();
			for(int a : arr)
				l.add( Integer.toString(a) );
			return android.text.TextUtils.join(",", l);
		}
	}

}
