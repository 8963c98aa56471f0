/*
 * Offers a work-screen card that counts entries in the canceling journal. Tapping the card opens a
 * form for a canceling document with a type, a begin date, an end date and a note. DocumentView
 * keeps a Document in step with its widgets and enables Done only while the document is valid.
 * Closing the form builds one set of packet params and uses it for the document, the user-document
 * record and the journal, then starts the "docs" services. The count is rebuilt on resume, and
 * again by the time tick once the day has changed since the last refresh.
 */
package com.galnolor.mobile.terminals;

import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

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
import com.galnolor.mobile.adapters.SimpleSpinnerAdapter;
import com.galnolor.mobile.datatypes.days_t;
import com.galnolor.mobile.datatypes.document_t;
import com.galnolor.mobile.datatypes.simple_t;
import com.galnolor.mobile.datatypes.user_document_t;
import com.galnolor.mobile.listeners.EditCleanupListener;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class term_canceling extends TermPlugin 
{
	private static final String DOCTYPE = "canceling";
	/**
	 * Keys in the global params for the date range offered; the spinners fall back to 0 and 45
	 * when they are absent.
	 */
	private static final String CALENDAR_LEFT = DOCTYPE + "->calendar->left";
	private static final String CALENDAR_RIGHT = DOCTYPE + "->calendar->right";

	private TextView more = null;
	private Date date = null;
	
	private class Document extends DocumentData
	{
		simple_t.Data type = null;
		simple_t.Data b_date = null;
		simple_t.Data e_date = null;
		String note = null;
		
		Document()
		{
			super( termParams(), new Date(), myLoc().get() );
		}

		public PacketParams getParams(Date today, Location loc, long doc_id)
		{
			final PacketParams params = super.getParams(today, loc, doc_id);
			params.put( "b_date", b_date.id, false );
			params.put( "e_date", e_date.id, false );
			params.put( "canceling_type_id", simple_t.ID(type), true );
			params.put( "doc_note", note, true );
			return params;
		}

		/**
		 * Valid needs both dates, an end not before the begin by compareTo on their ids, and
		 * either a chosen type or a non-empty note. For example, a begin later than the end keeps
		 * Done off even with a note.
		 */
		public boolean isValid()
		{
			return ( e_date != null && b_date != null && e_date.id.compareTo(b_date.id) >= 0 && (type != null || !Global.isEmptyString(note)) );
		};

		/**
		 * Only the note counts here, so a form with spinner choices but no note reports empty.
		 */
		public boolean isEmpty()
		{
			return Global.isEmptyString( note );
		}
	}

	private class DocumentView extends DocumentLayout
	{
		private final Document doc = new Document();
		/**
		 * Field initializers run after the DocumentLayout constructor returns, so doc and bodyView
		 * exist before the constructor body below uses them.
		 */
		private final View bodyView = inflater.inflate( R.layout.term_canceling, null );
		
		DocumentView()
		{
			super( baseContext(), layoutInflater(), R.string.canceling_title );
			setBodyView( bodyView );
			
			Spinner cTypesSpinner = (Spinner) bodyView.findViewById( R.id.types );
			Spinner cDateASpinner = (Spinner) bodyView.findViewById( R.id.b_date );
			Spinner cDateBSpinner = (Spinner) bodyView.findViewById( R.id.e_date );
			EditText noteView = (EditText) bodyView.findViewById( R.id.note );
			
			simple_t.List days = days_t.get( context,
				Props.get( globalParams(), CALENDAR_LEFT, 0 ), Props.get( globalParams(), CALENDAR_RIGHT, 45 ) );

			simple_t.List types = simple_t.Load( context, "canceling_types" );

			// Each listener writes one field of doc and re-runs changeStatus, so Done follows
			// every edit.
			noteView.addTextChangedListener( new Watcher.TW() {
				protected void onRefresh(String str)
				{
					doc.note = str;
					changeStatus();
				}
			} );

			cTypesSpinner.setOnItemSelectedListener( new Watcher.SW() {
				protected void onRefresh(Object obj)
				{
					doc.type = (simple_t.Data)obj;
					changeStatus();
				}
			} );

			cDateASpinner.setOnItemSelectedListener( new Watcher.SW() {
				protected void onRefresh(Object obj)
				{
					doc.b_date = (simple_t.Data)obj;
					changeStatus();
				}
			} );

			cDateBSpinner.setOnItemSelectedListener( new Watcher.SW() {
				protected void onRefresh(Object obj)
				{
					doc.e_date = (simple_t.Data)obj;
					changeStatus();
				}
			} );


			SimpleSpinnerAdapter.set( context, inflater, cTypesSpinner, types );
			SimpleSpinnerAdapter.set( context, inflater, cDateASpinner, days );
			// Both date spinners share the same days list.
			SimpleSpinnerAdapter.set( context, inflater, cDateBSpinner, days );

			EditCleanupListener.set( noteView );

			// Sets Done from the document's state before any edit arrives.
			changeStatus();
		}

		private void changeStatus()
		{
			setDoneEnabled( doc.isValid() );
		}
		
		protected boolean isValidDocument()
		{
			return doc.isValid();
		}
		
		protected boolean isEmptyDocument()
		{
			return doc.isEmpty();
		}
		
		protected void onBackDocument()
		{
			hideSoftKeyboard( bodyView );
			switchToMainLayout();
		}
		
		protected void onCloseDocument()
		{
			// today, doc_id and loc are taken once and feed all three writers, so the document,
			// the user record and the journal carry the same values.
			final Date today = new Date();
			final long doc_id = getDocId();
			final Location loc = myLoc().get();
			final PacketParams docParams = doc.getParams(today, loc, doc_id);

			document_t.getInstance(context, globalParams(), DOCTYPE)
				.compile( today, docParams );

			user_document_t.getInstance( context, globalParams(), termParams(), doc.createdDate, DOCTYPE )
				.compile( today, loc, doc_id, 0 );

			JournalManager.getInstance( context, DOCTYPE )
				.write( docParams );

			Global.startServices(context, "docs");
		};
	}

	public int getSupportedScreens()
	{
		return MAIN_SCREEN_WORK;
	}

	protected View onCreate()
	{
		final View view = inflateBaseView( R.layout.plugin_text1_cookie );
		more = (TextView) view.findViewById( R.id.text2 );
		LabelTextView.set( view, R.id.text1, R.string.canceling_title );
		view.setOnClickListener( new OnAtomicClickListener() {
			public void onSafeClick(View v)
			{
				switchToMainLayout( new DocumentView() );
			};
		} );
		return view;
	}
	
	protected void onResume()
	{
		refreshView();
	}
	
	protected void onTimeTick()
	{
		// date is null until the first refresh; after that, the count is rebuilt only when the
		// last refresh fell on an earlier day.
		if( date == null || !istoday(date) ) {
			refreshView();
		};
	}
	
	private static boolean istoday(Date d)
	{
		// Compares the formatted day of d with that of the current time.
		return Global.equalsDate(Global.fmtDate(d), Global.fmtDate(new Date()));
	}
	
	private void refreshView()
	{
		final AtomicInteger count = new AtomicInteger();
		new PlainText(baseContext(), JournalManager.journalName(DOCTYPE), "/profile/logs") {
			protected boolean onParseLine(int i, String[] record, int cols)
			{
				// Rows after the header with at least three columns are counted; the header and
				// short lines are not.
				if( i > 0 && cols >= 3 ) count.incrementAndGet();
				return true;
			}
		}.load();
		more.setText( Global.fmtInteger(count.get()) );
		// A zero count hides the number instead of showing 0.
		more.setVisibility( count.get() == 0 ? View.GONE : View.VISIBLE );
		date = new Date();
	}
	
}
