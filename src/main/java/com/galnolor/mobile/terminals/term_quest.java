/*
 * Implements a questionnaire plugin. It lists the available questionnaires, loads one in the
 * background into a Document of question rows, photo entities and photos, and lets the user answer
 * rows and attach camera photos. On close it passes the answers and photos to the document_t and
 * user_document_t compile calls and writes them to two local journals. Loading reads its
 * plain-text tables in a fixed order: remote history comes before the local journals, so locally
 * saved values win. DocumentView renders rows through the Row view holder, opens ValueDialog for
 * edits, and calls changeStatus after each change to refresh the warnings and the Done button.
 * Unlinking a previously saved photo moves it into a separate gc list, which is still reported on
 * close.
 */
package com.galnolor.mobile.terminals;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.location.Location;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnolor.mobile.Counter;
import com.galnolor.mobile.DataLoader2;
import com.galnolor.mobile.DocumentData;
import com.galnolor.mobile.DocumentLayout_L;
import com.galnolor.mobile.Global;
import com.galnolor.mobile.JournalManager;
import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.PacketParams;
import com.galnolor.mobile.PlainText;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.Runnable1;
import com.galnolor.mobile.TermHostCallback;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.Thumbnails;
import com.galnolor.mobile.Visibility;
import com.galnolor.mobile.Watcher;
import com.galnolor.mobile.datatypes.bool_t;
import com.galnolor.mobile.datatypes.document_t;
import com.galnolor.mobile.datatypes.numeric_t;
import com.galnolor.mobile.datatypes.qty_t;
import com.galnolor.mobile.datatypes.simple_t;
import com.galnolor.mobile.datatypes.text_t;
import com.galnolor.mobile.datatypes.trigger_t;
import com.galnolor.mobile.datatypes.user_document_t;
import com.galnolor.mobile.dialogs.DialogBuilder;
import com.galnolor.mobile.dialogs.MessageBox;
import com.galnolor.mobile.dialogs.SimpleAttentionCookieListDialog;
import com.galnolor.mobile.listeners.EditCleanupListener;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Questionnaire document.
 */
public class term_quest extends TermPlugin {
	/**
	 * Document type key passed to document_t, user_document_t and JournalManager. Its journal is
	 * read back on load to restore answers, and by isDataFixed to mark questionnaires that already
	 * have saved lines.
	 */
	private final static String DOCTYPE = "quest";
	/**
	 * Journal key for photo blobs. On load, its lines drop, confirm or add photos by guid.
	 */
	private final static String PHOTOS_LOG = "quest-photos";


	/**
	 * Used for the dialog's starting text, the row display and the sent packet value, so all three
	 * use the same number of decimals.
	 */
	private final static int NUMERIC_PRECISION = 3; // 0.000

	/**
	 * The plugin is offered only on the main activity screen.
	 */
	@Override public int getSupportedScreens(){ return MAIN_SCREEN_ACTIVITY; }

	@Override
	protected View onCreate(){
		// The list is built from the quest_names table, one entry per questionnaire, and onCreate
		// returns null instead of a view when that table yields nothing.
		LinearLayout layout = (LinearLayout) inflateBaseView(R.layout.plugin_ll);
		simple_t.List ar = simple_t.Load(baseContext(), "quest_names");
		return simple_t.isEmpty(ar) ? null : createInstances(layout, ar); // No quest details for rendering.
	}

	/**
	 * Adds a delimiter before every entry except the first, so n names give 2n-1 children (3 names
	 * give 5).
	 */
	private View createInstances(final LinearLayout layout, final simple_t.List ar){
		int n = ar.size();
		for(int i = 0; i < n; i++){
			if( i > 0 )
				layout.addView(inflateBaseView(R.layout.delimiter1));
			layout.addView(createInstance(ar.get(i)));
		}
		return layout;
	}

	/**
	 * Shows the questionnaire description, plus a marker when the document journal already holds a
	 * line for this account and questionnaire id. A tap starts a MainLoader for that
	 * questionnaire.
	 */
	private View createInstance(final simple_t.Data d){
		boolean dataFixed = isDataFixed(d.id);
		View v = inflateBaseView(R.layout.plugin_text1_cookie);
		LabelTextView.set(v, R.id.text1, d.descr);
		LabelTextView.set(v, R.id.text2, dataFixed ? getString(R.string.plus) : null, true);
		v.setOnClickListener( new OnAtomicClickListener(){ public void onSafeClick(View v){
			new MainLoader(term_quest.this, d).execute();
		} });
		return v;
	}

	/**
	 * Keeps only a weak reference to the plugin. If the plugin is gone by the time the loader
	 * runs, doInBackground returns null; if it is gone by the time the loader finishes,
	 * afterExecute is skipped.
	 */
	private static class MainLoader extends DataLoader2<Document> {
		private final WeakReference<term_quest> ref;
		private final simple_t.Data data;

		private MainLoader(final term_quest plugin, final simple_t.Data data){
			super(plugin.baseContext());
			ref = new WeakReference(plugin);
			this.data = data;
		}

		@Override
		protected Document doInBackground(){
			term_quest plugin = ref.get();
			return plugin != null ? plugin.execute(data) : null;
		}

		@Override
		protected void onPostExecute(final Document doc){
			term_quest plugin = ref.get();
			if( plugin != null ) plugin.afterExecute(doc);
			// The base class gets its post-execute call whether or not the plugin could still be
			// reached.
			super.onPostExecute(doc);
		}
	}

	/**
	 * Only reached with a live plugin, and execute always returns a Document, so doc is non-null
	 * here. A questionnaire with no matching rows only shows a toast.
	 */
	private void afterExecute(final Document doc){
		if( doc.rows.isEmpty() )
			Toast.makeText(baseContext(), R.string.quest_empty, Toast.LENGTH_LONG).show();
		else
			switchToMainLayout(new DocumentView(doc));
	}

	/**
	 * Reads seven tables in an order that matters. Items come first because each row takes its
	 * option list from them. Rows and entities must exist before the history and journal passes
	 * look them up. Remote history is applied before the local journals, so a locally saved value
	 * replaces a remote one. Every parser skips the first line (row 0) and short lines, and keeps
	 * only lines whose questionnaire id matches.
	 */
	private Document execute(final simple_t.Data qname){
		Document doc = new Document(qname);
		final Context context = baseContext();
		// Selector options grouped by question row id from column 1; each entry pairs the item id
		// (column 2) with its description (column 3).
		final HashMap<String, simple_t.List> items = new HashMap<String, simple_t.List>();
		// Account used to filter the history and journal lines; null when termParams has no
		// account.id.
		final String account_id = Props.get(termParams(), "account.id", null);

		new PlainText(context, "quest_items"){
			protected boolean onParseLine (int row, String[] slist, int size) {
				// Columns: 0 questionnaire id, 1 row id, 2 item id, 3 item description.
				if( row > 0 && size >= 4 && Global.compareID(qname.id, slist[0]) ){
					simple_t.List ar = items.get(slist[1]);
					if( ar == null ) items.put(slist[1], ar = new simple_t.List());
					ar.add(new simple_t.Data(slist[2], slist[3], null));
				}
				return true;
			}
		}.load();

		new PlainText(context, "quest_rows") { 
			protected boolean onParseLine (int row, String[] slist, int size) {
				// Columns: 0 questionnaire id, 1 row id, 2 description, 3 type name, 4 mandatory
				// flag, 5 extra info, 6 delimiter flag. A row with no options gets null items, and
				// an unknown type name gives a null value holder.
				if( row > 0 && size >= 7 && Global.compareID(qname.id, slist[0]) ){
					doc.rows.add(new questions_t.Data(slist[1], slist[2], questions_t.typeof(slist[3]), Global.strtob(slist[4]), slist[5], Global.strtob(slist[6]), items.get(slist[1])));
				}
				return true;
			}
		}.load();

		new PlainText(context, "quest_entities"){ 
			protected boolean onParseLine (int row, String[] slist, int size) {
				// Column 3 becomes the entity's first param, which incompletePhotos and the
				// entities dialog read as its mandatory-photo flag.
				if( row > 0 && size >= 4 && Global.compareID(qname.id, slist[0]) ){
					doc.entities.add(new simple_t.Data(slist[1], slist[2], new String[]{ slist[3] }));
				}
				return true;
			}
		}.load();

		new PlainText(context, "quests_history"){ 
			protected boolean onParseLine (int row, String[] slist, int size) {
				// Columns: 0 date, 1 account, 2 questionnaire id, 3 row id, 4 value, 5 flag. Only
				// flagged lines set the row's default value, with rlog true. Every matching line
				// is added to the row's log for the history list in ValueDialog.
				if( row > 0 && size >= 6 && Global.compareID(qname.id, slist[2]) && Global.compareID(account_id, slist[1]) ){
					questions_t.Data r = doc.rows.find(slist[3]);
					if( r != null ){
						boolean def = Global.strtob(slist[5]);
						if( def ) r.def( slist[4], true ); // remote value
						// Selector history stores an item id, so the log shows that item's
						// description; ids not in the row's items are left out of the log.
						if( r.v instanceof selector_t ){
							simple_t.Data entity = simple_t.find( r.items, slist[4] );
							if( entity != null ){
								r.logs.add( new questions_t.Log(Global.strtodate(slist[0]), entity.descr, def) );
							}
						}
						else
							r.logs.add( new questions_t.Log(Global.strtodate(slist[0]), slist[4], def) );
					}
				}
				return true;
			}
		}.load();

		new PlainText(context, "quests2_history"){ 
			protected boolean onParseLine (int row, String[] slist, int size) {
				// Columns: 1 account, 2 questionnaire id, 3 entity id, 4 guid, 5 blob name. Lines
				// with any of the last three empty, or with an unknown entity, are ignored. These
				// photos start with saveNeeded true until the photo journal below confirms them.
				if( row > 0 && size >= 6 && Global.compareID(qname.id, slist[2]) && Global.compareID(account_id, slist[1]) ){
					if( !Global.isEmptyString(slist[3]) && !Global.isEmptyString(slist[4]) && !Global.isEmptyString(slist[5]) ){
						simple_t.Data r = simple_t.find(doc.entities, slist[3]);
						if( r != null ) doc.photos.add(new photos_t.Data(r, Global.getBlobFile(context, slist[5]), slist[4], true));
					}
				}
				return true;
			}
		}.load();

		new PlainText(context, JournalManager.journalName(DOCTYPE), "/profile/logs"){ 
			protected boolean onParseLine (int row, String[] slist, int size) {
				// Local answer journal. Columns: 1 account, 3 questionnaire id, 4 row id, 5 value.
				// Each matching line redefines the row with rlog false, so the last matching line
				// in the file decides the value.
				if( row > 0 && size >= 6 && Global.compareID(account_id, slist[1]) && Global.compareID(qname.id, slist[3]) ){
					questions_t.Data r = doc.rows.find(slist[4]);
					if( r != null ){
						r.def( slist[5], false );
					}
				}
				return true;
			}
		}.load();

		new PlainText(context, JournalManager.journalName(PHOTOS_LOG), "/profile/logs"){ 
			protected boolean onParseLine (int row, String[] slist, int size) {
				// Local photo journal. Columns: 1 account, 2 guid, 3 questionnaire id, 4 entity
				// id, 5 blob name. A known guid with an empty blob column is removed from the
				// document, and with a blob it is marked as already saved. An unknown guid with a
				// blob is added from the local blob store, also as already saved.
				if( row > 0 && size >= 6 && Global.compareID(account_id, slist[1]) && Global.compareID(qname.id, slist[3]) ){
					photos_t.Data r = doc.photos.find(slist[2]);
					if( r != null ){
						if( Global.isEmptyString(slist[5]) )
							doc.photos.remove(r);
						else
							r.saveNeeded(false);
					}else{
						if( !Global.isEmptyString(slist[5]) ){
							simple_t.Data entity = simple_t.find(doc.entities, slist[4]);
							if( entity != null ) doc.photos.add(new photos_t.Data(entity, Global.getLocalBlobFile(context, slist[5]), slist[2], false));
						}
					}
				}
				return true;
			}
		}.load();

		return doc;
	}

	/**
	 * Checks whether the document journal holds any line for this account whose questionnaire id
	 * column matches instance; a null instance matches lines where that column is empty. The
	 * callback returns false once a match is found, unlike the other parsers here, which always
	 * return true.
	 */
	private boolean isDataFixed(final String instance){
		final AtomicBoolean out = new AtomicBoolean(false);
		String account_id = Props.get(termParams(), "account.id", null);
		new PlainText(baseContext(), JournalManager.journalName(DOCTYPE), "/profile/logs"){ 
			protected boolean onParseLine (int row, String[] slist, int size) {
				if( row > 0 && size >= 4 && Global.compareID(account_id, slist[1]) 
					&& ((instance == null && Global.isEmptyString(slist[3])) || Global.compareID(instance, slist[3])) ){
					out.set(true);
				}
				return !out.get();
			}
		}.load();
		return out.get();
	}


	/**
	 * One loaded questionnaire: its rows, the entities photos can be attached to, the current
	 * photos and, in gc, earlier-saved photos the user has unlinked.
	 */
	private class Document extends DocumentData {
		final simple_t.Data qname;
		final simple_t.List entities = new simple_t.List();
		final questions_t.List rows = new questions_t.List();
		final photos_t.List photos = new photos_t.List();
		final photos_t.List gc = new photos_t.List();

		Document(final simple_t.Data qname){
			// Captures the opening time and location; onCloseDocument later takes its own close
			// time and location.
			super( term_quest.this.termParams(), new Date(), term_quest.this.myLoc().get() );
			this.qname = qname;
		}

		/**
		 * Adds two counts to the base header. rows is the number of valid rows. blobs is the
		 * photos still needing save plus the unlinked ones. For example, 3 answered rows, 2 new
		 * photos and 1 unlink give rows=3 and blobs=3, the same entries that getRows and getBlobs
		 * emit.
		 */
		public PacketParams getParams(final java.util.Date closedDate, final Location loc, final long id){
			PacketParams out = super.getParams(closedDate, loc, id);
			out.put("rows", rows.rows());
			out.put("blobs", photos.rows() + gc.size());
			return out;
		}

		/**
		 * Emits one packet per valid row. row_no counts only emitted rows, so it runs 0, 1, 2 with
		 * no gaps. Rows of unknown type have a null holder, are never valid and are skipped.
		 */
		public ArrayList<PacketParams> getRows(){
			ArrayList<PacketParams> out = super.getRows();
			questions_t.Data data;
			PacketParams pp;
			for(int i = 0, row_no = 0; i < rows.size(); i++){
				if( (data = rows.get(i)) != null && data.isValid() ){
					pp = new PacketParams();
					pp.put("row_no", row_no++);
					pp.put("qname_id", qname.id, true);
					pp.put("qrow_id", data.row_id, true);
					if( data.v instanceof qty_t ){
						pp.put("value", ((qty_t)data.v).get());
						out.add(pp);
					}else if( data.v instanceof bool_t ){
						pp.put("value", ((bool_t)data.v).get());
						out.add(pp);
					}else if( data.v instanceof text_t ){
						pp.put("value", ((text_t)data.v).get(), true);
						out.add(pp);
					}else if( data.v instanceof selector_t ){
						pp.put("value", simple_t.ID(((selector_t)data.v).get()), true);
						out.add(pp);
					}else if( data.v instanceof trigger_t ){
						int val = ((trigger_t)data.v).get();
						if( val < 0 ) pp.put("value", "no", false);
						else if( val > 0 ) pp.put("value", "yes", false);
						else pp.put("value", "maybe", false);
						out.add(pp);
					}else if( data.v instanceof numeric_t ){
						pp.put("value", (numeric_t)data.v, NUMERIC_PRECISION);
						out.add(pp);
					}
				}
			}
			return out;
		}

		/**
		 * Unlinked photos come first, carrying only their ids and guid. Photos that still need
		 * saving follow with their bytes attached. Photos already saved are left out.
		 */
		public ArrayList<PacketParams> getBlobs(){
			ArrayList<PacketParams> out = super.getBlobs();
			PacketParams pp;

			for(int i = 0; i < gc.size(); i++){
				photos_t.Data data = gc.get(i);
				if( data != null ){
					pp = new PacketParams();
					pp.put("qname_id", qname.id, true);
					pp.put("qentity_id", data.entity.id, true);
					pp.put("guid", data.guid, false);
					out.add(pp);
				}
			}

			for(int i = 0; i < photos.size(); i++){
				photos_t.Data data = photos.get(i);
				if( data != null && data.saveNeeded() ){
					pp = new PacketParams();
					pp.put("qname_id", qname.id, true);
					pp.put("qentity_id", data.entity.id, true);
					pp.put("guid", data.guid, false);
					pp.put(data.bytes);
					out.add(pp);
				}
			}

			return out;
		}

		/**
		 * Closing is allowed only when there is something to send (an answered row, a photo to
		 * save or an unlink) and nothing blocks it. Blocking cases are an empty mandatory
		 * question, an unreadable photo still needing save, or a mandatory entity without a photo.
		 */
		public boolean isValid(){
			return (rows.isValid() || photos.saveNeeded() || !gc.isEmpty()) && !rows.incompleteData() && !photos.isCorrupted() && !incompletePhotos();
		}

		/**
		 * Counts only answered rows and photos to save; unlinked photos in gc are not considered
		 * here.
		 */
		public boolean isEmpty(){
			return !rows.isValid() && !photos.saveNeeded();
		}

		/**
		 * True when some entity whose first param parses as true has no photo. entitiesSet holds
		 * only the ids of entities with at least one photo, so a photo of another entity does not
		 * count.
		 */
		boolean incompletePhotos(){
			Set<String> set = photos.entitiesSet();
			int size = simple_t.size(entities);
			for(int i = 0; i < size; i++){
				simple_t.Data x = entities.get(i);
				if( x != null ){
					if( Global.strtob(simple_t.param(x, 0)) ) // mandatory?
						if( !set.contains(x.id) ) return true;
				}

			}
			return false;
		}
	}

	/**
	 * Screen for one loaded Document. It renders rows through Row, sends taps either to in-place
	 * toggles or to ValueDialog, and runs the camera, preview and gallery overlays for photos.
	 */
	private class DocumentView extends DocumentLayout_L implements ValueDialog.Callback {
		private final Document doc;
		private final String photosFormat;
		private final View corruptedView, galleryView, incompletedView, warningView;
		private final TextView photosView; 
		/**
		 * Entity the next captured photo is attached to. It starts as the first entity when the
		 * photo panel exists and is changed through the entities dialog.
		 */
		private simple_t.Data lastEntity = null;

		DocumentView(final Document doc){
			super( term_quest.this.baseContext(), term_quest.this.layoutInflater() );
			this.doc = doc;
			this.warningView = term_quest.this.inflateBaseView(R.layout.term_quest_warning);
			setTitle( doc.qname.descr );

			// The photo panel is built only when the questionnaire defines entities. The view
			// fields are final, so the else branch sets them to null; changeStatus touches them
			// only after checking that the panel was attached.
			if( !doc.entities.isEmpty() ){
				View pv = term_quest.this.inflateBaseView(R.layout.document_photos);
				View cameraView = pv.findViewById(R.id.camera);
				TextView alertView = (TextView)pv.findViewById(R.id.alert);
				photosFormat = term_quest.this.getString(R.string.attached_photos_info);
				galleryView = pv.findViewById(R.id.gallery);
				photosView = (TextView)pv.findViewById(R.id.photoSize);
				corruptedView = pv.findViewById(R.id.corruptedPhotos);
				// The alert text's parent container is the view that gets shown or hidden for the
				// missing-mandatory-photo warning.
				incompletedView = (View)alertView.getParent();
				this.lastEntity = doc.entities.get(0);
				
				alertView.setText(Html.fromHtml(term_quest.this.getString(R.string.quest_warn2)));
				cameraView.setOnClickListener(new OnAtomicClickListener(){ public void onSafeClick(View v){
					startCameraPreview();
				} });
				galleryView.setOnClickListener(new OnAtomicClickListener(){ public void onSafeClick(View v){
					startPhotoGallery();
				} });
				attachFacilityView("1-photos", pv);
			}else{
				galleryView = null;
				photosView = null;
				incompletedView = null;
				corruptedView = null;
				photosFormat = null;
			}

			// Sets the initial warning, photo summary and Done state before the view is first
			// shown.
			changeStatus();
		}

		@Override protected boolean isValidDocument(){ return doc.isValid(); }
		@Override protected boolean isEmptyDocument(){ return doc.isEmpty(); }
		@Override protected void onBackDocument(){ term_quest.this.switchToMainLayout(); }
		@Override protected int docRows(){ return doc == null ? 0 : doc.rows.size(); }
		@Override protected Object docItem(final int position){ return doc.rows.get(position); }

		@Override protected boolean docItemLongClick (AdapterView<?> parent, View view, int position, long id){ return false; }

		/**
		 * Builds the header with the close time, a new document id and the current location. The
		 * same params, rows and blobs then feed the document_t compile and both journal writes, so
		 * what is compiled and what is logged agree. The user document gets both the opening time
		 * doc.createdDate and the close time. These journals are what execute and isDataFixed read
		 * back later.
		 */
		@Override
		protected void onCloseDocument(){
			Date createdDate = new Date();
			long id = term_quest.this.getDocId();
			Location loc = term_quest.this.myLoc().get();
			PacketParams pp = doc.getParams(createdDate, loc, id);
			ArrayList<PacketParams> rows = doc.getRows();
			ArrayList<PacketParams> blobs = doc.getBlobs();
			document_t.getInstance(context, term_quest.this.globalParams(), DOCTYPE).compile(createdDate, pp, rows, blobs);
			user_document_t.getInstance(context, term_quest.this.globalParams(), term_quest.this.termParams(), doc.createdDate, DOCTYPE).compile(createdDate, loc, id, doc.rows.rows());
			JournalManager.getInstance(context, DOCTYPE).write(pp, rows);
			JournalManager.getInstance(context, PHOTOS_LOG).write(pp, blobs);
			term_quest.this.incrementDocumentCounter();
		}

		/**
		 * Reuses recycled row views through the Row holder stored in the tag. Boolean and
		 * triboolean rows always get a listener that opens the dialog. Other types get a listener
		 * that resets the value only when it is set: a quantity of 5 gets a clear action, while 0
		 * gets null, which Row turns into an invisible clear button.
		 */
		@Override
		protected View docView(final int position, View view, final ViewGroup parent){
			final questions_t.Data d = doc.rows.get(position);
			final Row w;

			if( view == null ){
				view = inflater.inflate(R.layout.term_quest_row, parent, false);
				w = new Row(context, view);
				view.setTag(w);
			}else{
				w = (Row)view.getTag();
			}

			w.set(d, 
				(d.v instanceof bool_t || d.v instanceof trigger_t) ? new OnAtomicClickListener(){ @Override public void onSafeClick(final View v){ 
					valueDialog(d);
				} } :
				(d.v instanceof qty_t && ((qty_t)d.v).get() != 0) ? new OnAtomicClickListener(){ @Override public void onSafeClick(View v){
					((qty_t)d.v).set(0);
					changeStatus();
					invalidate();
				} } :
				(d.v instanceof numeric_t && ((numeric_t)d.v).get() != 0.0) ? new OnAtomicClickListener(){ @Override public void onSafeClick(View v){
					((numeric_t)d.v).set(0.0);
					changeStatus();
					invalidate();
				} } :
				(d.v instanceof text_t && !Global.isEmptyString(((text_t)d.v).get())) ? new OnAtomicClickListener(){ @Override public void onSafeClick(View v){
					((text_t)d.v).set("");
					changeStatus();
					invalidate();
				} } :
				(d.v instanceof selector_t && ((selector_t)d.v).get() != null) ? new OnAtomicClickListener(){ @Override public void onSafeClick(View v){
					((selector_t)d.v).set(null);
					changeStatus();
					invalidate();
				} } : null);
			return view;
		}

		@Override
		protected void docItemClick(final AdapterView<?> parent, final View view, final int position, final long id){
			final questions_t.Data data = (questions_t.Data)docItem(position);
			if( !data.delim ){
				if( data.v instanceof bool_t ){
					((bool_t)data.v).touch();
					invalidate();
				}else if( data.v instanceof qty_t || data.v instanceof text_t || data.v instanceof selector_t || data.v instanceof numeric_t ){
					valueDialog(data);
				}else if( data.v instanceof trigger_t ){
					((trigger_t)data.v).touch();
					invalidate();
				}else{
					Toast.makeText(context, R.string.quest_unknown_type, Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		public void set(){
			invalidate();
		}

		private void valueDialog(final questions_t.Data data){
			new ValueDialog(context, inflater, data, this).show();
		}

		/**
		 * Keeps the warning attached while any mandatory question is empty. Refreshes the photo
		 * count and total size, enables the gallery only when photos exist, toggles the corrupted
		 * and missing-photo warnings, and enables Done only when the whole document is valid.
		 */
		private void changeStatus(){
			if( doc.rows.incompleteData() )
				attachWarningView("incompleteData", warningView);
			else
				detachWarningView("incompleteData");

			if( containsFacilityView("1-photos") ){
				if( doc.photos.isEmpty() ){
					photosView.setText(R.string.attached_photos_empty);
					galleryView.setEnabled(false);
				}else{
					photosView.setText(String.format(photosFormat, doc.photos.size(), Global.toMiB(doc.photos.totalBytes())));
					galleryView.setEnabled(true);
				}
				corruptedView.setVisibility( doc.photos.isCorrupted() ? View.VISIBLE : View.GONE );
				incompletedView.setVisibility( doc.incompletePhotos() ? View.VISIBLE : View.GONE );
			}
			setDoneEnabled( doc.isValid() );
		}

		/**
		 * Edits go through here so the list redraws and the status matches the data.
		 */
		private void invalidate(){
			refreshDocument();
			changeStatus();
		}

		/**
		 * Opens the camera with the entity overlay and requests no crop size. Each captured image
		 * goes to the preview overlay and is added to the document only when Done is pressed
		 * there.
		 */
		private void startCameraPreview(){
			term_quest.this.takePicture(new View[]{ cameraLayout() }, new TermHostCallback(){ 
				@Override public int[] onCropPicture(int width, int height){ return null; }
				@Override public void onPictureTaken(byte[] data, int orientation, float[] rotationAngles){
					term_quest.this.viewImage(new View[]{ previewLayout(data) }, data, false);
				}
			});
		}

		/**
		 * The dialog marks lastEntity as selected and flags entities whose first param is true;
		 * picking one sets lastEntity and updates the label passed in. lastEntity is set whenever
		 * this runs, because the overlays that open it exist only when entities were loaded.
		 */
		private SimpleAttentionCookieListDialog createEntitiesDialog(final TextView entityView){
			return new SimpleAttentionCookieListDialog(
				context, 
				inflater, 
				R.string.quest_entities, 
				doc.entities,
				new SimpleAttentionCookieListDialog.Callback(){
					@Override
					public void put(final simple_t.Data x){
						lastEntity = x;
						LabelTextView.set(entityView, x.descr);
					}

					@Override
					public boolean is(final simple_t.Data x){
						return Global.compareID(lastEntity.id, x.id);
					}

					@Override
					public boolean attention(final simple_t.Data data){
						return Global.strtob( simple_t.param(data, 0) );
					}
				}
			);
		}

		/**
		 * Overlay over the camera showing the current entity, which can be tapped to change, and a
		 * thumbnail of the current photo that opens the gallery. The empty click listener and the
		 * consuming long-click listener make extraLayout swallow its own touches. Every listener
		 * in this overlay gets the same semaphore, so they share one click guard.
		 */
		private View cameraLayout(){
			final AtomicBoolean semaphore = new AtomicBoolean(false);
			final View layout = term_quest.this.inflateBaseView(R.layout.term_quest_camera);
			final TextView entityView = (TextView)layout.findViewById(R.id.entity);
			final ImageView moreView = (ImageView)layout.findViewById(R.id.more);
			final View extraLayout = layout.findViewById(R.id.extraLayout);
			LabelTextView.set(entityView, lastEntity.descr);
			thumbView(moreView, doc.photos);
			
			extraLayout.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){
			}});
			extraLayout.setOnLongClickListener(new View.OnLongClickListener(){@Override public boolean onLongClick(View v){
				return true;
			}});

			((View)entityView.getParent()).setOnClickListener(new OnAtomicClickListener(semaphore){
				public void onSafeClick(View v){
					createEntitiesDialog(entityView).show();
				}
			});

			moreView.setOnClickListener(new OnAtomicClickListener(semaphore){
				public void onSafeClick(View v){
					startPhotoGallery();
				}
			});

			return layout;
		}

		/**
		 * Overlay for a just-captured image, showing the entity and the image size. Back drops the
		 * bytes and reopens the camera. Done adds the bytes as a new photo for the entity selected
		 * at that moment, reopens the camera and refreshes the status.
		 */
		private View previewLayout(final byte[] bytes){
			final AtomicBoolean semaphore = new AtomicBoolean(false);
			final View layout = term_quest.this.inflateBaseView(R.layout.term_quest_preview);
			final TextView entityView = (TextView)layout.findViewById(R.id.entity);
			final TextView paramsView = (TextView)layout.findViewById(R.id.photoParams);
			final View backView = layout.findViewById(R.id.back);
			final View doneView = layout.findViewById(R.id.done);
			final View extraLayout = layout.findViewById(R.id.extraLayout);
			LabelTextView.set(entityView, lastEntity.descr);
			LabelTextView.set(paramsView, String.format( term_quest.this.getString(R.string.attached_photo_size), Global.toMiB(bytes.length) ));

			extraLayout.setOnClickListener(new OnAtomicClickListener(){ @Override public void onSafeClick(View v){
				createEntitiesDialog(entityView).show();
			} });
			extraLayout.setOnLongClickListener(new View.OnLongClickListener(){@Override public boolean onLongClick(View v){
				return true;
			}});

			backView.setOnClickListener(new OnAtomicClickListener(semaphore){
				public void onSafeClick(View v){
					startCameraPreview();
				}
			});

			doneView.setOnClickListener(new OnAtomicClickListener(semaphore){
				public void onSafeClick(View v){
					doc.photos.add(new photos_t.Data(lastEntity, bytes));
					startCameraPreview();
					changeStatus();
				}
			});
			return layout;
		}

		/**
		 * Overlay for the photo at ar.currentPosition. size is taken when the overlay is built,
		 * and each navigation rebuilds the overlay through startPhotoGallery. The arrows are
		 * hidden when there is only one photo.
		 */
		private View galleryLayout(final photos_t.List ar, final photos_t.Data data, final photos_t.List gc){
			final AtomicBoolean semaphore = new AtomicBoolean(false);
			final View layout = term_quest.this.inflateBaseView(R.layout.term_quest_gallery);
			final View prevView = layout.findViewById(R.id.prev);
			final View nextView = layout.findViewById(R.id.next);
			final View backView = layout.findViewById(R.id.back);
			final View unlinkView = layout.findViewById(R.id.unlink);
			final int size = ar.size();
			// Counter is one-based, so position 0 of 3 photos shows 1 / 3.
			LabelTextView.set(layout, R.id.counter, String.format("%1$d / %2$d", ar.currentPosition+1, size));
			LabelTextView.set(layout, R.id.entity, data.entity.descr);
			prevView.setVisibility( size <= 1 ? View.GONE : View.VISIBLE );
			nextView.setVisibility( size <= 1 ? View.GONE : View.VISIBLE );

			prevView.setOnClickListener(new OnAtomicClickListener(semaphore){
				public void onSafeClick(View v){
					// Wraps around: with 3 photos, prev from position 0 goes to 2, and next from 2
					// goes back to 0.
					if( ar.currentPosition == 0 )
						ar.currentPosition = size - 1;
					else
						ar.currentPosition--;
					startPhotoGallery();
				}
			});

			nextView.setOnClickListener(new OnAtomicClickListener(semaphore){
				public void onSafeClick(View v){
					if( ++ar.currentPosition >= size )
						ar.currentPosition = 0;
					startPhotoGallery();
				}
			});

			backView.setOnClickListener(new OnAtomicClickListener(semaphore){
				public void onSafeClick(View v){
					startCameraPreview();
				}
			});

			unlinkView.setOnClickListener(new OnAtomicClickListener(semaphore){
				public void onSafeClick(View v){
					MessageBox.show(context, R.string.attached_photo_delete1, R.string.attached_photo_delete0, new MessageBox.CallbackImpl(){
						public void onPositiveClick(){
							// A photo loaded from history or the journal (not newRow) is marked
							// for save and kept in gc, so its removal is sent on close. A photo
							// captured in this session is simply dropped.
							photos_t.Data x = ar.remove(ar.currentPosition);
							if( x != null && !x.newRow() ){
								x.saveNeeded(true);
								gc.add(x);
							}
							// Chooses the next position using size from before the removal. No
							// photos left reopens the camera. A size of 2 means one photo is left,
							// so the position becomes 0. Removing the last of 3 photos at position
							// 2 leaves 2 and clamps the position to 1. Otherwise the photo that
							// slid into the same slot is shown.
							if( ar.isEmpty() ){
								ar.currentPosition = 0;
								startCameraPreview();
							}else if( 2 == size ){
								ar.currentPosition = 0;
								startPhotoGallery();
							}else if( ar.currentPosition >= ar.size() ){
								ar.currentPosition = ar.size() - 1;
								startPhotoGallery();
							}else
								startPhotoGallery();
							changeStatus();
						}
					});
				}
			});
			
			return layout;
		}

		/**
		 * Shows the current photo with the gallery overlay and does nothing when there are no
		 * photos; changeStatus also disables the gallery button in that case.
		 */
		private void startPhotoGallery(){
			if( !doc.photos.isEmpty() ){
				photos_t.Data data = doc.photos.get(doc.photos.currentPosition);
				term_quest.this.viewImage(new View[]{ galleryLayout(doc.photos, data, doc.gc) }, data.bytes, true);
			}
		}

		/**
		 * No photo hides the view. A photo without bytes shows the forbidden icon. Otherwise the
		 * view shows a 180x180 thumbnail on a transparent background.
		 */
		private void thumbView(final ImageView view, final photos_t.Data data){
			view.setBackgroundResource(data != null && data.bytes != null ? android.R.color.transparent : R.drawable.ic_forbidden_48);
			view.setImageBitmap((data != null && data.bytes != null) ? Thumbnails.get(data.bytes, 180, 180) : null);
			view.setVisibility( data == null ? View.GONE : View.VISIBLE );
		}

		/**
		 * Uses the list's current position, which is the photo the gallery would open.
		 */
		private void thumbView(final ImageView view, final photos_t.List ar){
			thumbView(view, ar != null && !ar.isEmpty() ? ar.get(ar.currentPosition) : null );
		}
	}

	/**
	 * Edit dialog for one question. It keeps the edited value as text, or as itemData for
	 * selectors, apart from the question. Save is enabled only while that value differs from the
	 * current one. Save or IME Done writes it into the value holder and calls back so the list
	 * refreshes.
	 */
	private static class ValueDialog {
		private final questions_t.Data data;
		private simple_t.Data itemData = null;
		private String textData = null;
		private final AlertDialog dialogFrame;
		private final String dateFormat;
		private final String none;
		/**
		 * Check-mark view of the selector line chosen now; it is hidden when another line is
		 * picked.
		 */
		private View checkedView = null;
		private final ValueDialog.Callback cb;

		ValueDialog(final Context context, final LayoutInflater inflater, final questions_t.Data data, final ValueDialog.Callback cb){
			this.cb = cb; this.data = data;
			this.dateFormat = context.getString(R.string.locale__date_ll);
			this.none = context.getString(R.string.quest_none);

			View layout = inflater.inflate(R.layout.term_quest_value, null);
			DialogBuilder b = new DialogBuilder(context);
			LinearLayout valueLayout = (LinearLayout) layout.findViewById(R.id.valueLayout);
			LinearLayout logsLayout = (LinearLayout )layout.findViewById(R.id.logsLayout);
			LabelTextView.set(layout, R.id.text1, data.descr);
			LabelTextView.set(layout, R.id.text2, data.extraInfo, true);

			b.setTitle(R.string.quest_caption);
			b.setView(layout);
			b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
				@Override public void onClick(final DialogInterface dialog, final int which){
					dialog.dismiss();
				}
			});

			// Stays -1 for types without an editor here, which also keeps the history list empty.
			int layoutID = -1;

			if( data.v instanceof qty_t ){
				final EditText et = (EditText)inflater.inflate(R.layout.term_quest_value_integer, valueLayout, false);
				final qty_t v = (qty_t)data.v;

				// Starting text equals the current value, so Save stays disabled until the text
				// changes. The field itself is left empty when the quantity is 0.
				this.textData = Global.fmtInteger(v);
				valueLayout.addView(et);
				et.setText(v.get() > 0 ? textData : null);
				EditCleanupListener.set(et);
				// Each change stores the trimmed text and checks again whether Save should be
				// enabled.
				et.addTextChangedListener(new Watcher.TW(){ @Override protected void onRefresh(String s){
					textData = s.trim(); changeStatus();
				} });
				// IME Done saves and closes like the Save button; other editor actions return
				// false and are left unhandled.
				et.setOnEditorActionListener(new TextView.OnEditorActionListener(){
					public boolean onEditorAction(TextView view, final int actionId, final KeyEvent event){
						if(actionId == EditorInfo.IME_ACTION_DONE){
							changeValue(textData, v);
							dialogFrame.dismiss();
							return true;
						}else
							return false;
					}
				});

				b.setPositiveButton(R.string.save, new DialogInterface.OnClickListener(){ @Override public void onClick(final DialogInterface dialog, final int which){
					changeValue(textData, v);
				} });

				layoutID = R.layout.term_quest_log_integer;
			}else if( data.v instanceof text_t ){
				final EditText et = (EditText)inflater.inflate(R.layout.term_quest_value_text, valueLayout, false);
				final text_t v = (text_t)data.v;
				
				// Starts from the stored text; isValid treats null and empty as equal, so clearing
				// an already empty value does not enable Save.
				this.textData = v.get();
				valueLayout.addView(et);
				et.setText( Global.isEmptyString(v.get()) ? null : v.get() );
				EditCleanupListener.set(et);
				et.addTextChangedListener(new Watcher.TW(){ @Override protected void onRefresh(String s){
					textData = s.trim(); changeStatus();
				} });
				et.setOnEditorActionListener(new TextView.OnEditorActionListener(){
					public boolean onEditorAction(TextView view, final int actionId, final KeyEvent event){
						if(actionId == EditorInfo.IME_ACTION_DONE){
							changeValue(textData, v);
							dialogFrame.dismiss();
							return true;
						}else
							return false;
					}
				});

				b.setPositiveButton(R.string.save, new DialogInterface.OnClickListener(){ @Override public void onClick(final DialogInterface dialog, final int which){
					changeValue(textData, v);
				} });

				layoutID = R.layout.term_quest_log_text;
			}else if( data.v instanceof selector_t ){
				final selector_t v = (selector_t)data.v;

				// Lists every option followed by a none line whose item is null; saving with none
				// chosen clears the answer.
				this.itemData = v.get();
				for(int i = 0, size = simple_t.size(data.items); i < size; i++){
					valueLayout.addView(itemLine(inflater, data.items.get(i)));
					valueLayout.addView(inflater.inflate(R.layout.delimiter1, null));
				}
				valueLayout.addView(itemLine(inflater, null));
				valueLayout.addView(inflater.inflate(R.layout.delimiter1, null));

				b.setPositiveButton(R.string.save, new DialogInterface.OnClickListener(){ @Override public void onClick(final DialogInterface dialog, final int which){
					changeValue(itemData, v);
				} });

				layoutID = R.layout.term_quest_log_text;
			}else if( data.v instanceof numeric_t ){
				final EditText et = (EditText)inflater.inflate(R.layout.term_quest_value_float, valueLayout, false);
				final numeric_t v = (numeric_t)data.v;

				// Same flow as the quantity editor, with the starting text formatted to
				// NUMERIC_PRECISION decimals.
				this.textData = Global.fmtDouble(v, NUMERIC_PRECISION);
				valueLayout.addView(et);
				et.setText(v.get() > 0 ? textData : null);
				EditCleanupListener.set(et);
				et.addTextChangedListener(new Watcher.TW(){ @Override protected void onRefresh(String s){
					textData = s.trim(); changeStatus();
				} });
				et.setOnEditorActionListener(new TextView.OnEditorActionListener(){
					public boolean onEditorAction(TextView view, final int actionId, final KeyEvent event){
						if(actionId == EditorInfo.IME_ACTION_DONE){
							changeValue(textData, v);
							dialogFrame.dismiss();
							return true;
						}else
							return false;
					}
				});

				b.setPositiveButton(R.string.save, new DialogInterface.OnClickListener(){ @Override public void onClick(final DialogInterface dialog, final int which){
					changeValue(textData, v);
				} });

				layoutID = R.layout.term_quest_log_integer;
			}else if( data.v instanceof bool_t ){
				final bool_t v = (bool_t)data.v;
				// Boolean editor with index 0 for no and 1 for yes. func highlights the chosen
				// option, disables its container so the same option cannot be picked again, and
				// stores fmtBoolean of the choice as textData.
				final int defcolor = context.getResources().getColor( R.color.defcolor );
				final int trigcolor = context.getResources().getColor( R.color.trigcolor );
				LinearLayout bv = (LinearLayout)inflater.inflate(R.layout.term_quest_value_boolean, valueLayout, false);
				final TextView trigViews[] = new TextView[] {
					(TextView)bv.findViewById(R.id.no),
					(TextView)bv.findViewById(R.id.yes) };
				Runnable1<Integer> func = new Runnable1<Integer>(){ @Override public void run(Integer selected){
					for(int i = 0; i < trigViews.length; i++){
						TextView view = trigViews[i];
						if( i != selected ){
							view.setTextColor( defcolor );
							view.setBackgroundResource( R.drawable.bg_trigger0 );
							((View)view.getParent()).setEnabled(true);
						}else{
							view.setTextColor( trigcolor );
							view.setBackgroundResource( selected == 1 ? R.drawable.bg_trigger1 : R.drawable.bg_trigger2 );
							((View)view.getParent()).setEnabled(false);
						}
					}
					textData = Global.fmtBoolean( selected > 0 );
				} };
				OnAtomicClickListener o = new OnAtomicClickListener(){ @Override public void onSafeClick(final View view){
					// Each container's tag holds its index, set below, so one listener serves
					// every option.
					func.run((Integer)view.getTag());
					changeStatus();
				} };
				valueLayout.addView(bv);
				for(int i = 0; i < trigViews.length; i++){
					View parent = (View)trigViews[i].getParent();
					parent.setTag(i);
					parent.setOnClickListener(o);
				}
				// Preselects the current value: yes for true, no for false.
				func.run(v.get() ? 1 : 0);

				b.setPositiveButton(R.string.save, new DialogInterface.OnClickListener(){ @Override public void onClick(final DialogInterface dialog, final int which){
					changeValue(textData, v);
				} });

				layoutID = R.layout.term_quest_log_integer;
			}else if( data.v instanceof trigger_t ){
				// Triboolean editor with index 0 for no, 1 for maybe and 2 for yes. The stored
				// text is the index minus one, so yes saves 1, maybe saves 0 and no saves -1.
				final trigger_t v = (trigger_t)data.v;
				final int defcolor = context.getResources().getColor( R.color.defcolor );
				final int trigcolor = context.getResources().getColor( R.color.trigcolor );
				LinearLayout tv = (LinearLayout)inflater.inflate(R.layout.term_quest_value_triboolean, valueLayout, false);
				final TextView trigViews[] = new TextView[] {
					(TextView)tv.findViewById(R.id.no),
					(TextView)tv.findViewById(R.id.maybe),
					(TextView)tv.findViewById(R.id.yes) };
				Runnable1<Integer> func = new Runnable1<Integer>(){ @Override public void run(Integer selected){
					for(int i = 0; i < trigViews.length; i++){
						TextView view = trigViews[i];
						if( i != selected ){
							view.setTextColor( defcolor );
							view.setBackgroundResource( R.drawable.bg_trigger0 );
							((View)view.getParent()).setEnabled(true);
						}else{
							view.setTextColor( trigcolor );
							view.setBackgroundResource( selected > 0 ? R.drawable.bg_trigger1 : R.drawable.bg_trigger2 );
							((View)view.getParent()).setEnabled(false);
						}
					}
					textData = Global.fmtInteger(selected - 1);
				} };
				OnAtomicClickListener o = new OnAtomicClickListener(){ @Override public void onSafeClick(final View view){
					func.run((Integer)view.getTag());
					changeStatus();
				} };
				valueLayout.addView(tv);
				for(int i = 0; i < trigViews.length; i++){
					View parent = (View)trigViews[i].getParent();
					parent.setTag(i);
					parent.setOnClickListener(o);
				}
				// Maps the current value -1, 0 or 1 to index 0, 1 or 2.
				func.run(v.get() + 1);

				b.setPositiveButton(R.string.save, new DialogInterface.OnClickListener(){ @Override public void onClick(final DialogInterface dialog, final int which){
					changeValue(textData, v);
				} });

				layoutID = R.layout.term_quest_log_integer;
			}

			// Shows the first four log entries in load order, each preceded by a delimiter. The
			// block stays hidden while it has two children or fewer, that is, unless at least two
			// entries were added.
			int size = layoutID == -1 ? 0 : data.logs.size();
			for(int i = 0; i < size && i < 4; i++){
				logsLayout.addView(inflater.inflate(R.layout.delimiter1, null));
				logsLayout.addView(historyLine(inflater, data.logs.get(i), layoutID));
			}
			logsLayout.setVisibility( logsLayout.getChildCount() <= 2 ? View.GONE : View.VISIBLE );

			dialogFrame = b.create();
			// The positive button can only be fetched once the dialog is shown, so the initial
			// Save state is set from the show listener.
			dialogFrame.setOnShowListener(new DialogInterface.OnShowListener(){ @Override public void onShow(final DialogInterface view){
				changeStatus();
			} });
		}

		void show(){ dialogFrame.show(); }

		interface Callback {
			void set();
		}

		/**
		 * True when the edited value differs from the current one. Numbers and flags are compared
		 * after parsing the text, text after treating null as empty, and selectors when at least
		 * one side is set and they differ. For example, a quantity of 3 with textData "3" is not
		 * valid, but "4" is.
		 */
		private boolean isValid(){
			if( data.v instanceof qty_t )
				return Global.strtoi(textData) != ((qty_t)data.v).get();
			else if( data.v instanceof text_t )
				return !Global.compareID(Global.coalesce(new String[]{ ((text_t) data.v).get(), "" }), Global.coalesce(new String[]{ textData, "" }));
			else if( data.v instanceof numeric_t )
				return Global.strtof(textData) != ((numeric_t)data.v).get();
			else if( data.v instanceof bool_t )
				return Global.strtob(textData) != ((bool_t)data.v).get();
			else if( data.v instanceof trigger_t )
				return Global.strtoi(textData) != ((trigger_t)data.v).get();
			else if( data.v instanceof selector_t ){
				simple_t.Data t = ((selector_t)data.v).get();
				return (t != null || itemData != null) && !simple_t.compare(t, itemData);
			}
			return false;
		}

		private View historyLine(final LayoutInflater inflater, final questions_t.Log log, final int layoutID){
			View v = inflater.inflate(layoutID, null);
			// The date pattern comes from the locale date resource and is applied to the entry's
			// date.
			LabelTextView.set(v, R.id.date, String.format(dateFormat, log.fix_date));
			LabelTextView.set(v, R.id.value, log.value);
			return v;
		}

		private void changeValue(final String s, final qty_t v){
			// An empty field saves 0; the float version below saves 0.0 the same way.
			v.set( s.length() == 0 ? 0 : Global.strtoi(s) );
			cb.set();
		}

		private void changeValue(final String s, final text_t v){
			v.set(s);
			cb.set();
		}

		private void changeValue(final simple_t.Data data, final selector_t v){
			v.set(data);
			cb.set();
		}

		private void changeValue(final String s, final numeric_t v){
			v.set( s.length() == 0 ? 0.0 : Global.strtof(s) );
			cb.set();
		}

		private void changeValue(final String s, final bool_t v){
			v.set( Global.strtob(s) );
			cb.set();
		}

		private void changeValue(final String s, final trigger_t v){
			v.set( Global.strtoi(s) ); // {1, 0, -1}
			cb.set();
		}

		private void changeStatus(){
			dialogFrame.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled( isValid() );
		}

		/**
		 * One selectable line, where a null x is the none option. It starts checked when it
		 * matches itemData by id, or when both are null. A tap moves the check mark here, stores x
		 * as itemData and checks Save again.
		 */
		private View itemLine(final LayoutInflater inflater, final simple_t.Data x){
			View line = inflater.inflate(R.layout.dialog_row_text1_cookie, null);
			final View cookie = line.findViewById(R.id.cookie);
				
			LabelTextView.set(line, R.id.text1, x == null ? none : x.descr);
			if( (x == null && itemData == null) || (x != null && Global.compareID(simple_t.ID(x), simple_t.ID(itemData))) ){
				checkedView = cookie;
				cookie.setVisibility(View.VISIBLE);
			}else{
				cookie.setVisibility(View.INVISIBLE);
			}

			line.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(final View view){
				if( checkedView != null ) checkedView.setVisibility(View.INVISIBLE);
				cookie.setVisibility(View.VISIBLE);
				itemData = x; checkedView = cookie;
				changeStatus();
			} });

			return line;
		}
	}

	/**
	 * View holder for a question row. The layout has five alternative lines, and set shows exactly
	 * one of them. Delimiters get the group header, boolean and triboolean share the boolean line,
	 * quantity and float share the integer line, text and selector share the text line, and
	 * unknown types get a plain line.
	 */
	private static class Row {
		/**
		 * defcolor holds the important color and marks set values; disabledcolor marks unset ones.
		 */
		private final int defcolor, trigcolor, disabledcolor;
		private final String dash, yes, no;
		private final View groupLine, integerLine, booleanLine, textLine, noneLine;

		Row(final Context context, final View view){
			groupLine = view.findViewById(R.id.ln0);
			booleanLine = view.findViewById(R.id.ln2);
			integerLine = view.findViewById(R.id.ln1);
			textLine = view.findViewById(R.id.ln3);
			noneLine = view.findViewById(R.id.ln4);
			dash = context.getString(R.string.dash);
			yes = context.getString(R.string.yes);
			no = context.getString(R.string.no);
			trigcolor = context.getResources().getColor(R.color.trigcolor);
			disabledcolor = context.getResources().getColor(R.color.disabledcolor);
			defcolor = context.getResources().getColor(R.color.importantcolor);
		}

		/**
		 * The delimiter flag is checked before the value type, so a delimiter row shows only its
		 * description.
		 */
		void set(final questions_t.Data data, final OnAtomicClickListener listener){
			if( data.delim ){
				groupLine.setVisibility(View.VISIBLE); 
				booleanLine.setVisibility(View.GONE); 
				integerLine.setVisibility(View.GONE); 
				textLine.setVisibility(View.GONE); 
				noneLine.setVisibility(View.GONE);
				set(data, (TextView)groupLine);
			}else if( data.v instanceof bool_t ){
				groupLine.setVisibility(View.GONE); 
				booleanLine.setVisibility(View.VISIBLE); 
				integerLine.setVisibility(View.GONE); 
				textLine.setVisibility(View.GONE); 
				noneLine.setVisibility(View.GONE);
				set(data, (bool_t)data.v, booleanLine, listener);
			}else if( data.v instanceof qty_t ){
				groupLine.setVisibility(View.GONE); 
				booleanLine.setVisibility(View.GONE); 
				integerLine.setVisibility(View.VISIBLE); 
				textLine.setVisibility(View.GONE); 
				noneLine.setVisibility(View.GONE);
				set(data, (qty_t)data.v, integerLine, listener);
			}else if( data.v instanceof text_t ){
				groupLine.setVisibility(View.GONE); 
				booleanLine.setVisibility(View.GONE); 
				integerLine.setVisibility(View.GONE); 
				textLine.setVisibility(View.VISIBLE); 
				noneLine.setVisibility(View.GONE);
				set(data, (text_t)data.v, textLine, listener);
			}else if( data.v instanceof selector_t ){
				groupLine.setVisibility(View.GONE); 
				booleanLine.setVisibility(View.GONE); 
				integerLine.setVisibility(View.GONE); 
				textLine.setVisibility(View.VISIBLE); 
				noneLine.setVisibility(View.GONE);
				set(data, (selector_t)data.v, textLine, listener);
			}else if( data.v instanceof trigger_t ){
				groupLine.setVisibility(View.GONE); 
				booleanLine.setVisibility(View.VISIBLE); 
				integerLine.setVisibility(View.GONE); 
				textLine.setVisibility(View.GONE); 
				noneLine.setVisibility(View.GONE);
				set(data, (trigger_t)data.v, booleanLine, listener);
			}else if( data.v instanceof numeric_t ){
				groupLine.setVisibility(View.GONE); 
				booleanLine.setVisibility(View.GONE); 
				integerLine.setVisibility(View.VISIBLE); 
				textLine.setVisibility(View.GONE); 
				noneLine.setVisibility(View.GONE);
				set(data, (numeric_t)data.v, integerLine, listener);
			}else{
				groupLine.setVisibility(View.GONE); 
				booleanLine.setVisibility(View.GONE); 
				integerLine.setVisibility(View.GONE); 
				textLine.setVisibility(View.GONE); 
				noneLine.setVisibility(View.VISIBLE);
				((TextView)noneLine).setText(data.descr);
			}
		}

		private void set(final questions_t.Data data, final TextView view){
			view.setText(data.descr);
		}

		/**
		 * Shows yes or a dash, highlighted when true. The attention mark shows for a mandatory row
		 * still false, and the check mark shows when the holder reports a valid answer. The more
		 * button gets the dialog listener.
		 */
		private void set(final questions_t.Data data, final bool_t v, final View view, final OnAtomicClickListener listener){
			TextView trigger = (TextView)view.findViewById(R.id.trigger);
			View more = view.findViewById(R.id.more);
			LabelTextView.set(view, R.id.text1, data.descr);
			trigger.setText(v.get() ? yes : dash);
			trigger.setTextColor(v.get() ? trigcolor : disabledcolor);
			trigger.setBackgroundResource(v.get() ? R.drawable.bg_trigger1 : R.drawable.bg_trigger0);
			Visibility.set(view, R.id.attention, data.mandatory && !v.get() ? View.VISIBLE : View.GONE);
			Visibility.set(view, R.id.cookie, !v.isValid() ? View.GONE : View.VISIBLE);
			more.setOnClickListener(listener);
		}

		/**
		 * Uses trigText and trigBackground, so -1, 0 and 1 show no, a dash and yes. Only 0 counts
		 * as unanswered for the attention mark.
		 */
		private void set(final questions_t.Data data, final trigger_t v, final View view, final OnAtomicClickListener listener){
			TextView trigger = (TextView)view.findViewById(R.id.trigger);
			View more = view.findViewById(R.id.more);
			LabelTextView.set(view, R.id.text1, data.descr);
			trigger.setText(trigText(v.get()));
			trigger.setTextColor(v.get() == 0 ? disabledcolor : trigcolor);
			trigger.setBackgroundResource( trigBackground(v.get()) );
			Visibility.set(view, R.id.attention, data.mandatory && v.get() == 0 ? View.VISIBLE : View.GONE);
			Visibility.set(view, R.id.cookie, !v.isValid() ? View.GONE : View.VISIBLE);
			more.setOnClickListener(listener);
		}

		/**
		 * Zero shows a dash. The clear button keeps its space but is invisible when no listener
		 * was passed, which happens when the value is already zero.
		 */
		private void set(final questions_t.Data data, final qty_t v, final View view, final OnAtomicClickListener listener){
			TextView value = (TextView)view.findViewById(R.id.value);
			View dropValue = view.findViewById(R.id.dropData);
			LabelTextView.set(view, R.id.text1, data.descr);
			value.setText( v.get() > 0 ? Global.fmtIntegerL(v) : dash );
			value.setTypeface(null, v.isValid() ? Typeface.BOLD : Typeface.NORMAL);
			value.setTextColor(v.isValid() ? defcolor : disabledcolor);
			Visibility.set(view, R.id.attention, data.mandatory && v.get() == 0 ? View.VISIBLE : View.GONE);
			dropValue.setVisibility(listener == null ? View.INVISIBLE : View.VISIBLE);
			dropValue.setOnClickListener(listener);
		}

		/**
		 * Same as the quantity line, formatted to NUMERIC_PRECISION decimals.
		 */
		private void set(final questions_t.Data data, final numeric_t v, final View view, final OnAtomicClickListener listener){
			TextView value = (TextView)view.findViewById(R.id.value);
			View dropValue = view.findViewById(R.id.dropData);
			LabelTextView.set(view, R.id.text1, data.descr);
			value.setText( v.get() > 0 ? Global.fmtDoubleL(v, NUMERIC_PRECISION) : dash );
			value.setTypeface(null, v.isValid() ? Typeface.BOLD : Typeface.NORMAL);
			value.setTextColor(v.isValid() ? defcolor : disabledcolor);
			Visibility.set(view, R.id.attention, data.mandatory && v.get() == 0 ? View.VISIBLE : View.GONE);
			dropValue.setVisibility(listener == null ? View.INVISIBLE : View.VISIBLE);
			dropValue.setOnClickListener(listener);
		}

		private void set(final questions_t.Data data, final text_t v, final View view, final OnAtomicClickListener listener){
			TextView value = (TextView)view.findViewById(R.id.value);
			View dropValue = view.findViewById(R.id.dropData);
			LabelTextView.set(view, R.id.text1, data.descr);
			LabelTextView.set(value, v.get(), true, false);
			value.setTypeface(null, v.isValid() ? Typeface.BOLD : Typeface.NORMAL);
			value.setTextColor(v.isValid() ? defcolor : disabledcolor);
			// The attention mark shows while a mandatory text is empty.
			Visibility.set(view, R.id.attention, data.mandatory && Global.isEmptyString(v.get()) ? View.VISIBLE : View.GONE);
			dropValue.setVisibility(listener == null ? View.INVISIBLE : View.VISIBLE);
			dropValue.setOnClickListener(listener);
		}

		/**
		 * Shows the chosen item's description; the attention mark shows while a mandatory selector
		 * has no item.
		 */
		private void set(final questions_t.Data data, final selector_t v, final View view, final OnAtomicClickListener listener){
			TextView value = (TextView)view.findViewById(R.id.value);
			View dropValue = view.findViewById(R.id.dropData);
			LabelTextView.set(view, R.id.text1, data.descr);
			LabelTextView.set(value, simple_t.descr(v.get()), true, false);
			value.setTypeface(null, v.isValid() ? Typeface.BOLD : Typeface.NORMAL);
			value.setTextColor(v.isValid() ? defcolor : disabledcolor);
			Visibility.set(view, R.id.attention, data.mandatory && v.get() == null ? View.VISIBLE : View.GONE);
			dropValue.setVisibility(listener == null ? View.INVISIBLE : View.VISIBLE);
			dropValue.setOnClickListener(listener);
		}

		private String trigText(final int value){ 
			return value == 0 ? dash : value > 0 ? yes : no;
		}

		private int trigBackground(final int value){
			return value == 0 ? R.drawable.bg_trigger0 : value > 0 ? R.drawable.bg_trigger1 : R.drawable.bg_trigger2;
		}
	}

	private static class questions_t {
		/**
		 * Maps a type name from quest_rows to a fresh value holder. Any other name gives null,
		 * which Row shows as a plain line and docItemClick answers with a toast.
		 */
		private static Object typeof(final String value){
			if( Global.compareID(value, "boolean") ) return bool_t.createInstance();
			else if( Global.compareID(value, "integer") ) return qty_t.createInstance();
			else if( Global.compareID(value, "text") ) return text_t.createInstance();
			else if( Global.compareID(value, "selector") ) return selector_t.createInstance();
			else if( Global.compareID(value, "triboolean") ) return trigger_t.createInstance();
			else if( Global.compareID(value, "float") ) return numeric_t.createInstance();
			else return null;
		}

		/**
		 * One question row. v is the holder created by typeof, or null. items is the option list
		 * found for the row id and may be null.
		 */
		static class Data {
			final String row_id, descr, extraInfo;
			final boolean mandatory, delim;
			final ArrayList<questions_t.Log> logs = new ArrayList<questions_t.Log>();
			final Object v;
			final simple_t.List items;

			Data(final String row_id, final String descr, final Object v, final boolean mandatory, final String extraInfo, final boolean delim, final simple_t.List items){
				this.row_id = row_id;
				this.descr = descr;
				this.v = v;
				this.mandatory = mandatory;
				this.extraInfo = extraInfo;
				this.delim = delim;
				this.items = items;
			}

			/**
			 * Delegates to the holder's own isValid. A null or unknown holder is never valid, so
			 * it is never sent or counted.
			 */
			boolean isValid(){
				if( v instanceof qty_t )
					return ((qty_t)v).isValid();
				else if( v instanceof bool_t )
					return ((bool_t)v).isValid();
				else if( v instanceof text_t )
					return ((text_t)v).isValid();
				else if( v instanceof selector_t )
					return ((selector_t)v).isValid();
				else if( v instanceof trigger_t )
					return ((trigger_t)v).isValid();
				else if( v instanceof numeric_t )
					return ((numeric_t)v).isValid();
				else
					return false;
			}

			/**
			 * Checks for the empty value of each type (0, false, empty text, no item, 0 for
			 * triboolean, 0.0); used only to find mandatory rows left unanswered. Unknown types
			 * are never none, so they never block the document.
			 */
			boolean isNone(){
				if( v instanceof qty_t )
					return ((qty_t)v).get() == 0;
				else if( v instanceof bool_t )
					return !((bool_t)v).get();
				else if( v instanceof text_t )
					return Global.isEmptyString( ((text_t)v).get() );
				else if( v instanceof selector_t )
					return ((selector_t)v).get() == null;
				else if( v instanceof trigger_t )
					return ((trigger_t)v).get() == 0;
				else if( v instanceof numeric_t )
					return ((numeric_t)v).get() == 0.0;
				else
					return false;
			}

			/**
			 * Sets the holder's default from text. rlog is passed on for true booleans and for yes
			 * or no triboolean values, but false booleans and any other triboolean text are set
			 * with false. Selector values are looked up by id in items, so an unknown id sets
			 * null.
			 */
			void def(final String value, final boolean rlog){
				if( v instanceof qty_t ){
					((qty_t)v).def(Global.strtoi(value), rlog);
				}else if( v instanceof bool_t ){
					if( Global.strtob(value) )
						((bool_t)v).def(true, rlog);
					else
						((bool_t)v).def(false, false);
				}else if( v instanceof text_t ){
					((text_t)v).def(value, rlog);
				}else if( v instanceof selector_t ){
					((selector_t)v).def( simple_t.find(items, value), rlog );
				}else if( v instanceof trigger_t ){
					if( Global.compareID(value, "yes") )
						((trigger_t)v).def(1, rlog);
					else if( Global.compareID(value, "no") )
						((trigger_t)v).def(-1, rlog);
					else
						((trigger_t)v).def(0, false);
				}else if( v instanceof numeric_t ){
					((numeric_t)v).def(Global.strtof(value), rlog);
				}
			}
		}

		/**
		 * Row list with a row-id index that add and clear keep in step. When row ids repeat, find
		 * returns the row added last.
		 */
		static class List extends ArrayList<questions_t.Data> {
			private final HashMap<String, Data> index = new HashMap<String, Data>();

			Data find(final String id){ return index.get(id); }

			/**
			 * Counts the valid rows, the same rows for which getRows emits a packet.
			 */
			int rows(){
				int rows = 0, size = size();
				for(int i = 0; i < size; i++){
					if( get(i).isValid() ) rows++;
				}
				return rows;
			}

			boolean isValid(){
				int size = size();
				for(int i = 0; i < size; i++){
					if( get(i).isValid() ) return true;
				}
				return false;
			}

			/**
			 * True when some mandatory row still has its empty value, such as a mandatory integer
			 * still at 0.
			 */
			boolean incompleteData(){
				int size = size();
				for(int i = 0; i < size; i++){
					Data q = get(i);
					if( q.mandatory && q.isNone() ) return true;
				}
				return false;
			}

			@Override public boolean add(final questions_t.Data x){
				index.put(x.row_id, x);
				return super.add(x);
			}

			@Override public void clear(){
				index.clear();
				super.clear();
			}
		}

		/**
		 * One history entry: the date, the display text and the column-5 flag from quests_history.
		 */
		static class Log {
			final java.util.Date fix_date;
			final String value;
			final boolean _isRecentData;

			Log(final java.util.Date fix_date, final String value, final boolean _isRecentData){
				this.fix_date = fix_date;
				this.value = value;
				this._isRecentData = _isRecentData;
			}
		}
	}

	private static class photos_t {
		/**
		 * A photo attached to an entity. saveNeeded means it must be sent on close. newRow means
		 * it was captured in this session rather than loaded.
		 */
		static class Data {
			final simple_t.Data entity; // (id, descr, [mandatory])
			final byte[] bytes;
			final String guid;
			boolean saveNeeded;
			final boolean newRow;

			/**
			 * Fresh capture: gets a random guid, needs saving and is marked new.
			 */
			Data(final simple_t.Data entity, final byte[] bytes){
				this.entity = entity;
				this.bytes = bytes;
				this.guid = UUID.randomUUID().toString();
				this.saveNeeded = true;
				this.newRow = true;
			}

			/**
			 * Loaded photo that keeps its stored guid. The caller decides saveNeeded, and the
			 * photo is never marked new.
			 */
			Data(final simple_t.Data entity, final byte[] bytes, final String guid, final boolean saveNeeded){
				this.entity = entity;
				this.bytes = bytes;
				this.guid = guid;
				this.saveNeeded = saveNeeded;
				this.newRow = false;
			}

			/**
			 * Reads the blob file; if the read yields null bytes, isCorrupted reports true for
			 * this photo.
			 */
			Data(final simple_t.Data entity, final File file, final String guid, final boolean saveNeeded){
				this(entity, Global.readFileToByteArray(file), guid, saveNeeded);
			}

			boolean saveNeeded(){ return saveNeeded; }

			void saveNeeded(boolean saveNeeded){ this.saveNeeded = saveNeeded; }

			boolean newRow(){ return newRow; }

			boolean isCorrupted(){ return this.bytes == null; }

			int size(){ return bytes != null ? bytes.length : 0; }
		}

		/**
		 * Photo list with a guid index, per-entity photo counts and a gallery position. The add
		 * and remove overrides keep the index and the counts in step with the list.
		 */
		static class List extends ArrayList<Data> {
			private final HashMap<String, Data> index = new HashMap<String, Data>();
			private final HashMap<String, Counter> hs = new HashMap<String, Counter>(); // entity.ID ==> counter
			/**
			 * Position of the photo shown in the gallery and in the camera thumbnail; gallery
			 * navigation and unlinking keep it within range.
			 */
			private int currentPosition = 0;

			Data find(final String id){ return index.get(id); }

			Set<String> entitiesSet(){ return hs.keySet(); }

			int rows(){
				int rows = 0, size = size();
				for(int i = 0; i < size; i++){
					if( get(i).saveNeeded() ) rows++;
				}
				return rows;
			}

			boolean saveNeeded(){
				int size = size();
				for(int i = 0; i < size; i++){
					if( get(i).saveNeeded() )
						return true;
				}
				return false;
			}

			/**
			 * Counts only unreadable photos that still need saving; an unreadable photo that is
			 * already saved does not block closing.
			 */
			boolean isCorrupted(){
				int size = size();
				for(int i = 0; i < size; i++){
					Data x = get(i);
					if( x.isCorrupted() && x.saveNeeded() )
						return true;
				}
				return false;
			}

			/**
			 * Sums the byte lengths; unreadable photos add 0.
			 */
			int totalBytes(){
				int bytes = 0, size = size();
				for(int i = 0; i < size; i++){
					Data x = get(i);
					bytes += x.size();
				}
				return bytes;
			}

			/**
			 * Drops the entity's entry when its count is 1 or less, so entitiesSet holds only
			 * entities that still have a photo. For example, a count of 2 goes to 1, and the next
			 * removal drops the entry.
			 */
			private void _decreaseCounter(final simple_t.Data entity){
				final String id = simple_t.ID(entity);
				final Counter counter = hs.get(id);
				if( counter == null || counter.get() <= 1 )
					hs.remove(id);
				else
					counter.decrement();
			}

			/**
			 * Replaces the entity's counter with a new one that is one higher, so the first photo
			 * of an entity gives 1.
			 */
			@Override public boolean add(final Data x){
				index.put(x.guid, x);
				final String id = simple_t.ID(x.entity);
				final Counter counter = hs.get(id);
				hs.put(id, new Counter(counter == null ? 1 : counter.get() + 1));
				return super.add(x);
			}

			/**
			 * Removal by position, used by the gallery unlink; it updates the guid index and the
			 * entity count too.
			 */
			public Data remove(int index){
				Data x = super.remove(index);
				if( x != null ){
					this.index.remove(x.guid);
					_decreaseCounter(x.entity);
				}
				return x;
			}

			/**
			 * Removal by object, used when the photo journal drops a photo. Null or absent items
			 * return false and leave the index and counts untouched.
			 */
			public boolean remove(final Object _x){
				if( _x != null && super.remove(_x) ){
					Data x = (Data)_x;
					index.remove(x.guid);
					_decreaseCounter(x.entity);
					return true;
				}
				return false;
			}

			@Override public void clear(){
				index.clear();
				hs.clear();
				super.clear();
			}
		}
	}

	/**
	 * Value holder for selector questions, with the current item val, the default def it started
	 * from, and a forced flag. It counts as an answer when forced, or when val differs from def
	 * and at least one of them is set. For example, def A with val A is not an answer, val B is,
	 * and def and val both null is not, unless forced.
	 */
	private static class selector_t {
		private simple_t.Data def, val;
		private boolean forced;

		private selector_t(){ def(null, false); }

		static selector_t createInstance(){ return new selector_t(); }

		boolean isValid(){ return forced || ((def != null || val != null) && !simple_t.compare(def, val)); }
		simple_t.Data get(){ return val; }
		void set(final simple_t.Data val){ this.val = val; }
		/**
		 * Sets the default and the current value together, so a newly defined selector stays
		 * unchanged until set is called. force comes from the rlog flag in questions_t.Data.def.
		 */
		void def(final simple_t.Data val, final boolean force){
			this.val = this.def = val;
			this.forced = force;
		}
	}
}
