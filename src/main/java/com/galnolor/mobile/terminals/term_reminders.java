/*
 * Shows currently active reminders one at a time, lets the user cycle through them with a tap and
 * confirm the shown one. Confirming writes a dismissal document, user-document record and journal
 * line, then drops the reminder from the list. Reminders come from a table filtered to those whose
 * date range contains today, minus those whose id already appears in the dismiss journal. The
 * shown index is stored in term params so the same reminder reappears when the view is recreated.
 */
package com.galnolor.mobile.terminals;

import android.content.Context;
import android.location.Location;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galnolor.mobile.DocumentData;
import com.galnolor.mobile.Global;
import com.galnolor.mobile.JournalManager;
import com.galnolor.mobile.PacketParams;
import com.galnolor.mobile.PlainText;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.datatypes.document_t;
import com.galnolor.mobile.datatypes.user_document_t;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class term_reminders extends TermPlugin {
	private static final String DOCTYPE = "dismiss";
	private static final String POSITION = "reminders.position";
	private TextView position = null, 
	execution = null, 
	subject = null, 
	body = null;
	private String executionFormat = null;
	private reminders_t.List rows = null;
	private int current = 0, size = 0;

	@Override
	protected View onCreate(){

		// No uncompleted reminders makes get return null, and the plugin then supplies no view.
		if( (rows = get( baseContext() )) == null ){
			return null;
		}
		final int store_current = Props.get(termParams(), POSITION, 0);

		View view = inflateBaseView(R.layout.term_reminders);

		executionFormat = getString(R.string.reminder_execution);
		position = (TextView)view.findViewById(R.id.position);
		execution = (TextView)view.findViewById(R.id.execution);
		subject = (TextView)view.findViewById(R.id.subject);
		body = (TextView)view.findViewById(R.id.message);

		// A stored position beyond the list falls back to 0; e.g. stored 5 with 3 reminders gives
		// 0.
		current = (size = rows.size()) > store_current ? store_current : 0;

		view.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view){
				// Wraps around: with size 3, index 2 advances to 0.
				if( current + 1 < size ){
					current++;
				}else{
					current = 0;
				}
				invalidateReminder(rows.get(current));
				storePosition(current);
			}
		}
		);

		view.findViewById(R.id.confirm).setOnClickListener( new OnAtomicClickListener(){
			public void onSafeClick(View view){
				// The document is written before removal so it describes the reminder on screen.
				createDocument(rows.get(current));
				rows.remove(current);
				// After removal the same index points at the next reminder; removing the last one
				// wraps to 0, e.g. size 3 at index 2 becomes size 2 and index 0. When none remain
				// the plugin returns to the main layout.
				if( --size > 0 ){
					if( current >= size ){
						current = 0;
					}
					invalidateReminder(rows.get(current));
					storePosition(current);
				}else{
					switchToMainLayout();
				}
			}
		}
		); 

		invalidateReminder(rows.get(current));
		return view;
	}

	private void storePosition( int current ){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(POSITION, Global.fmtInteger(current));
		putTermParams( params );
	}

	private void invalidateReminder( reminders_t.Data d ){
		position.setText( String.format("%1$d/%2$d", current+1, size) );
		// The counter is hidden when only one reminder is left.
		position.setVisibility( size > 1 ? View.VISIBLE : View.GONE );
		subject.setText( d.subject );
		execution.setText( Html.fromHtml(  String.format(executionFormat, d.b_date, d.e_date) ) );
		body.setText( Html.fromHtml(d.body) );
	}

	private void createDocument( reminders_t.Data d ){
		final Context context = baseContext();
		final Document doc = new Document(d.reminder_id);
		final Date date = new Date();
		final long doc_id = getDocId();
		final Location loc = myLoc().get();
		final PacketParams params = doc.getParams(date, loc, doc_id);


		document_t
		.getInstance(context, globalParams(), DOCTYPE)
		.compile(date, params); 


		user_document_t
		.getInstance(context, globalParams(), termParams(), 
			doc.createdDate, DOCTYPE)
		.compile(date, loc, doc_id, 0);

		JournalManager
		.getInstance(context, DOCTYPE)
		.write(params);

		Toast.makeText(context, R.string.ondone_msg1, Toast.LENGTH_LONG).show();
	}

	private static class reminders_t {

		/**
		 * Keeps a map from reminder id to entry, updated by add and clear, so find is a direct
		 * lookup.
		 */
		static class List extends ArrayList<Data> {
			private final HashMap<String, Data> index = new HashMap<String, Data>();

			Data find( String reminder_id ){
				return index.get(reminder_id);
			}

			public boolean add( Data d ){
				index.put(d.reminder_id, d);
				return super.add( d );
			}

			public void clear(){
				index.clear();
				super.clear();
			}

			/**
			 * Returns null rather than an empty list when everything is completed.
			 */
			List copy_uncompleted(){
				final List tmp = new List();
				final int size = this.size();
				for( int i = 0; i < size; i++ ){
					Data d = this.get(i);
					if( d != null && !d.completed ){
						tmp.add(d);
					}
				}
				return tmp.isEmpty() ? null : tmp;
			}
		}

		static class Data {
			final String reminder_id;
			Date b_date, e_date;
			String subject, body;
			boolean completed = false;

			Data( String reminder_id, Date b_date, Date e_date, String subject, String body ){
				this.reminder_id = reminder_id;
				this.b_date = b_date;
				this.e_date = e_date;
				this.subject = subject;
				this.body = body;
			}
		}

	}

	private static reminders_t.List get( final Context context ){
		final reminders_t.List list = new reminders_t.List();
		// Today is formatted and parsed back so it goes through the same strtodate parsing as the
		// table dates.
		final long currentDate = Global.strtodate(Global.fmtDate(new Date())).getTime();
		new PlainText(context, "reminders") {
			protected boolean onParseLine( int i, String[] s, int l ){
				// Skips the first line, rows with fewer than five columns and rows without an id.
				if( i > 0 && l >= 5 && !Global.isEmptyString(s[0]) ){ 
					reminders_t.Data d = new reminders_t.Data(
						s[0],
						Global.strtodate( s[1] ), 
						Global.strtodate( s[2] ),
						s[3], s[4] );
					// Both ends of the range are inclusive.
					if( d.b_date.getTime() <= currentDate && currentDate <= d.e_date.getTime() ){
						list.add( d );
					}
				}
				return true;
			}
		}.load();

		new PlainText( context, JournalManager.journalName(DOCTYPE), "/profile/logs" ) {
			protected boolean onParseLine( int i, String[] s, int l ){
				if( i > 0 && l >= 2 ){
					// The second journal column is looked up as a reminder id; any match marks
					// that reminder completed.
					reminders_t.Data d = list.find( s[1] );
					if( d != null ){
						d.completed = true;
					}
				}
				return true;
			}
		}.load();

		return list.copy_uncompleted();
	}

	public int getSupportedScreens(){
		return MAIN_SCREEN_WORK;
	}

	private class Document extends DocumentData {
		private final String reminder_id;

		Document( String reminder_id ){
			super(termParams(), new Date(), myLoc().get());
			this.reminder_id = reminder_id;
		}

		public PacketParams getParams( Date createdDate, Location location, long doc_id ){
			final PacketParams p = super.getParams(createdDate, location, doc_id);
			p.put("reminder_id", reminder_id, true);
			return p;
		}

		/**
		 * Confirming needs no input, so the document is never empty and always valid.
		 */
		public boolean isEmpty(){
			return false;
		}

		public boolean isValid(){
			return true;
		}

	}

}
