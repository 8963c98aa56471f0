/*
 * Runs an audit terminal: its tile shows the account's weighted audit score from the journal of
 * earlier audits, and a tap loads the category, score and criteria tables, lets the user pick a
 * category, then score criteria and attach up to four photos. Totals and execute both read the
 * same journal file, filtered by account id; onCreate uses the total to show a percentage or flag
 * a pending route job. CategoriesDialog hands the chosen category to a Document, which
 * DocumentView edits through ScoreDialog and photo callbacks, calling changeStatus after score and
 * photo changes so that Done tracks Document.isValid. Closing the document compiles the packet and
 * the user document and writes a journal record.
 */
package com.galnolor.mobile.terminals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.location.Location;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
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
import com.galnolor.mobile.TermHostCallback;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.Visibility;
import com.galnolor.mobile.Watcher;
import com.galnolor.mobile.datatypes.blob_t;
import com.galnolor.mobile.datatypes.document_t;
import com.galnolor.mobile.datatypes.user_document_t;
import com.galnolor.mobile.dialogs.DialogBuilder;
import com.galnolor.mobile.dialogs.MessageBox;
import com.galnolor.mobile.listeners.EditCleanupListener;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class term_audit extends TermPlugin {
	
	/**
	 * Document type key used for the journal name, the route job and the compiled documents.
	 */
	private static final String DOCTYPE = "audit";
	/**
	 * Number of photo slots; DocumentView assigns camera views only to indices 0 to 3, so raising
	 * this needs matching layout views and assignments.
	 */
	private static final int MAX_PHOTOS = 4;

	/**
	 * Account id from the terminal params, set in onCreate and used to filter journal lines for
	 * the tile total.
	 */
	private String account_id = null;
	
	@Override
	protected View onCreate() {
		account_id = Props.get(termParams(), "account.id", null);
		View baseView = inflateBaseView(R.layout.term_audit);
		// Change status sign
		Double x = Totals.createInstance(baseContext(), account_id).get();
		Visibility.set(baseView, R.id.extraInfo, x == null? View.GONE : View.VISIBLE );			
		// No saved total for this account: the attention mark appears and the audit job is
		// registered only when term_route.neededJob reports it for these params.
		if( x == null ){
			Visibility.set(baseView, R.id.extraInfo, View.GONE );
			if( term_route.neededJob(termParams(), DOCTYPE) ){
				Visibility.set(baseView, R.id.attention, View.VISIBLE);
				term_route.registerJob(DOCTYPE,getString(R.string.audit_title));		
			}else{
				Visibility.set(baseView, R.id.attention, View.GONE);
			}
		}else{
			// A total exists, so the percentage is shown and the pending job is removed; the
			// fraction is multiplied by 100, so 0.8 is shown as 80.
			Visibility.set(baseView, R.id.extraInfo, View.VISIBLE );
			Visibility.set(baseView, R.id.attention, View.GONE);
			LabelTextView.set(baseView, R.id.sla, Global.fmtPercentageL(x*100.0d));
			term_route.unregisterJob(DOCTYPE);
		}
		
		// Each tap runs execute, which reloads every table from its file, so file changes show up
		// on the next tap.
		baseView.setOnClickListener(new OnAtomicClickListener() {
			@Override public void onSafeClick(View v) { execute(); }
		});

		return baseView;
	}
	
	/**
	 * Loads the three lookup tables, marks categories already audited for this account from the
	 * journal, then shows the category picker; a pick opens a fresh document over the criteria
	 * list built here.
	 */
	private void execute(){
		final Context context = baseContext();
		final String account_id = Props.get(termParams(), "account.id", null);
		// New lists on every call, so score choices made in an earlier run do not carry into a new
		// document.
		final categories_t.List categories = new categories_t.List();
		final criterias_t.List criterias = new criterias_t.List();
		final scores_t.List scores = new scores_t.List();
		// load audit categories:
		new PlainText(context, "categories") {
			@Override protected boolean onParseLine(int pos, String[] column, int len) {
				// pos 0 is the header line; lines under four columns or with an empty weight in
				// column 3 are dropped, and column 2 is not read.
				if( pos > 0 && len >= 4 ){
					if( !Global.isEmptyString(column[3]) ){
						categories.add( new categories_t.Data(column[0], column[1], Global.strtof(column[3])) );
					}
				}
				return true;
			}			
		}.load();		
		// load audit scores:
		new PlainText(context, "audit_scores") {
			@Override protected boolean onParseLine(int pos, String[] column, int len) {
				if( pos > 0 && len >= 4 ){
					// Columns are id, description, weight and integer score; the weight decides
					// whether a score counts as negative (below 0.75).
					scores.add( new scores_t.Data(column[0], column[1], Global.strtof(column[2]), Global.strtoi(column[3])) );
				}
				return true;
			}			
		}.load();		
		// load audit criterias:
		new PlainText(context, "audit_criterias") {
			@Override protected boolean onParseLine(int pos, String[] column, int len) {
				if( pos > 0 && len >= 5 ){
					// Every criterion keeps a reference to the same scores list, so all criteria
					// offer the same score choices.
					criterias.add( new criterias_t.Data( scores, column[0], column[1], Global.strtof(column[2]), Global.strtob(column[3]), column[4] ) );
				}
				return true;
			}			
		}.load();
		// check criterias:
		if( categories.isEmpty() || scores.isEmpty() || criterias.isEmpty() ){
			// Any empty table stops here with a toast, so the picker never opens without data.
			Toast.makeText(baseContext(), R.string.audit_empty, Toast.LENGTH_LONG).show();
		}else{
			// load previous results:
			new PlainText(context, JournalManager.journalName(DOCTYPE), "/profile/logs"){
				@Override protected boolean onParseLine(int pos, String[] column, int len) {
					// Only lines of this account with at least 12 columns count; column 3 is
					// matched to a category id and column 11 becomes its SLA, so a later line for
					// the same category overwrites an earlier one. A set SLA makes the picker
					// demand a repeated press.
					if( pos > 0 && len >= 12 ){
						if( Global.compareID(account_id, column[1]) ){
							categories_t.Data t = categories.find(column[3]);
							if( t != null ){
								t.SLA = Global.strtof(column[11]);
							}
						}
					}
					return true;
				}
			}.load();
		
			// create view:
			new CategoriesDialog(baseContext(), layoutInflater(), categories, new CategoriesDialog.Callback() {
				// Runs after the picker has dismissed itself; the new document holds the criteria
				// list loaded above.
				@Override public void put(final categories_t.Data t) {
					switchToMainLayout( new DocumentView(new Document(t, criterias)) );
				}
			}).show();
		}
	}
	
	/**
	 * Main callbacks:
	 */

	@Override public int getSupportedScreens(){ return MAIN_SCREEN_ACTIVITY; }

	/**
	 * Document data:
	 */
	
	private class Document extends DocumentData {
		/**
		 * t is the chosen category; rows are the criteria whose score and note fields the
		 * ScoreDialog callbacks fill in.
		 */
		final categories_t.Data t;
		final criterias_t.List rows;
		/**
		 * Slots stay null until DocumentView's constructor fills each with blob_t.createInstance,
		 * and existPhoto, getParams, getBlobs and changeStatus call methods on every slot, so a
		 * Document is usable only once wrapped in a DocumentView.
		 */
		final blob_t[] photos = new blob_t[MAX_PHOTOS];

		Document( final categories_t.Data t, final criterias_t.List rows ){
			// Creation time and location are taken when the category is picked; the finishing time
			// is passed separately to getParams.
			super(termParams(), new Date(), myLoc().get());
			this.t = t;
			this.rows = rows;
		}

		private boolean existPhoto(){
			for(int i=0, len = photos.length; i<len; i++){
				if( !photos[i].isEmpty() ){ return true; }
			}
			return false;
		}

		/**
		 * Adds header fields: criteria count including unscored ones, number of filled photo
		 * slots, category id and weight, and the weighted SLA of the scored criteria.
		 */
		@Override public PacketParams getParams(Date finishedDate, Location loc, long doc_id){
			PacketParams params = super.getParams(finishedDate, loc, doc_id );
			int blobs = 0;
			for(int i=0, len = photos.length; i<len; i++){
				if( !photos[i].isEmpty() ){ blobs++; }
			}
			params.put("rows", rows.size());
			params.put("blobs", blobs);
			params.put("categ_id", t.categ_id, true);
			params.put("wf", t.wf, Global.WF_PRECISION);
			params.put("sla", rows.SLA(), Global.SLA_PRECISION);
			return params;
		}

		/**
		 * One blob packet per filled photo slot, in slot order, appended after whatever the base
		 * class returns.
		 */
		@Override public ArrayList<PacketParams> getBlobs(){
			ArrayList<PacketParams> blobs = super.getBlobs();
			for( blob_t photo : photos ){
				if( !photo.isEmpty() ){
					PacketParams blob = new PacketParams();
					blob.put( photo );
					blobs.add( blob );
				}
			}
			return blobs;
		}

		/**
		 * One packet per non-null criterion; row_no counts only emitted rows, so it runs from 0
		 * without gaps. Unscored criteria still get the three score keys with empty values and the
		 * third argument false, so every row has the same keys.
		 */
		@Override public ArrayList<PacketParams> getRows(){
			ArrayList<PacketParams> rows_ = super.getRows();
			int row_no = 0;
			for( int i=0, len = rows.size(); i<len; i++ ){
				criterias_t.Data t = rows.get(i);
				if( t != null ){
					PacketParams rows__ = new PacketParams();
					rows__.put("row_no", row_no++);
					rows__.put("audit_criteria_id", t.criteria_id, true);
					rows__.put("criteria_wf", t.wf, Global.WF_PRECISION);
					if( t.score != null ){
						rows__.put("audit_score_id", t.score.score_id, true);
						rows__.put("score", t.score.score);
						rows__.put("score_wf", t.score.wf, Global.WF_PRECISION);
					}else{
						rows__.put("audit_score_id", "", false);
						rows__.put("score", "", false);
						rows__.put("score_wf", "", false);
					}
					rows__.put("note", t.note, true);
					rows_.add( rows__ );
				}
			}
			return rows_;
		}

		/**
		 * Valid when every criterion passes its own check and, if any score is negative, at least
		 * one photo is attached; a single score with weight 0.5 and no photo keeps Done disabled.
		 */
		@Override public boolean isValid(){
			return  ( rows.isValid() && (!rows.isNegative() || existPhoto()) );
		}
		
		/**
		 * Empty only while no criterion has a score and no photo is attached.
		 */
		@Override public boolean isEmpty(){
			return ( !rows.scoresDefined() && !existPhoto() );
		}
	}

	/**
	 * Screen for one audit document: category title, one row per criterion and four photo slots,
	 * with Done enabled only while the document is valid.
	 */
	private class DocumentView extends DocumentLayout {
		private final Document doc;

		/**
		 * Field initialisers run right after the super constructor call, so this view exists
		 * before setBodyView and the findViewById calls below.
		 */
		private final View bodyView = inflater.inflate(R.layout.term_audit_container, null);
		private final TextView categ, photoParams;
		private final ImageView[] photoImages = new ImageView[MAX_PHOTOS];
		private final int defcolor, disabledcolor, alertcolor;
		private final String dash;
	
		DocumentView( Document doc ){
			super(baseContext(), layoutInflater(), R.string.audit_title);
			setBodyView(bodyView);

			this.doc = doc;
			categ = (TextView) bodyView.findViewById(R.id.categ);
			photoParams = (TextView) bodyView.findViewById(R.id.params);
			photoImages[0] = (ImageView) bodyView.findViewById(R.id.camera0);
			photoImages[1] = (ImageView) bodyView.findViewById(R.id.camera1);
			photoImages[2] = (ImageView) bodyView.findViewById(R.id.camera2);
			photoImages[3] = (ImageView) bodyView.findViewById(R.id.camera3);

			defcolor = getColor(R.color.defcolor);
			disabledcolor = context.getResources().getColor(R.color.disabledcolor);
			alertcolor = getColor(R.color.alertcolor);
			dash = context.getString(R.string.dash);

			// Creates each photo blob and binds it to the camera view of the same index; this has
			// to happen before changeStatus, which reads every blob's size.
			for( int i = 0; i < this.doc.photos.length; i++ ){
				this.doc.photos[i] = blob_t.createInstance();
				preparePhotoView(photoImages[i], this.doc.photos[i]);
			}
			categ.setText(this.doc.t.descr);
			createCriteriasLayout((LinearLayout) bodyView.findViewById(R.id.criterias), this.doc.rows);

			// Sets the initial Done state and photo size text.
			changeStatus();
		}
		
		@Override
		protected boolean isValidDocument(){
			return doc.isValid();
		}
		
		@Override
		protected boolean isEmptyDocument(){
			return doc.isEmpty();
		}
		
		@Override
		protected void onBackDocument(){
			// Back hides the keyboard and returns to the main layout; nothing is compiled or
			// written on this path.
			hideSoftKeyboard( bodyView );
			switchToMainLayout();
		}
		
		@Override
		protected void onCloseDocument(){
			// One finishing time, location and doc id feed both the packet and the user document,
			// and the same params and rows go to the journal that Totals and execute read back
			// later.
			Date finishedDate = new Date();
			long doc_id = getDocId();
			Location loc = myLoc().get();
			PacketParams params = doc.getParams(finishedDate, loc, doc_id);
			ArrayList<PacketParams> rows = doc.getRows();
			document_t
				.getInstance(context, globalParams(), DOCTYPE)
					.compile(finishedDate, params, rows, doc.getBlobs());
			user_document_t
				.getInstance(context, globalParams(), termParams(), doc.createdDate, DOCTYPE)
					.compile(finishedDate, loc, doc_id, doc.rows.size());
			// save history record:
			JournalManager.getInstance(context, DOCTYPE).write(params, rows);
			
			incrementDocumentCounter();
		}
		
		/**
		 * Refreshes one criterion row: a dash in normal weight when unscored, otherwise the bold
		 * integer score, alert color for scores with weight below 0.75, and the mandatory mark
		 * only while a mandatory criterion has no score.
		 */
		private void invalidateCriteriaLayout( final View view, final criterias_t.Data t ){
			TextView score = (TextView) view.findViewById(R.id.score);
			View mandatory = view.findViewById(R.id.mandatory);
			LabelTextView.set(view, R.id.text1, t.descr);
			LabelTextView.set(view, R.id.text2, t.note, true);
			score.setText(t.isNone() ? dash : Global.fmtInteger( t.score.score ));
			score.setTypeface( null, !t.isNone() ? Typeface.BOLD : Typeface.NORMAL );
			score.setTextColor(t.isNone() ? disabledcolor : (t.isNegative() ? alertcolor : defcolor));
			mandatory.setVisibility(t.mandatory && t.score == null ? View.VISIBLE : View.GONE );
		}

		/**
		 * Builds a row bound to one criterion; the dialog edits copies of the score and note, and
		 * only its Save callback writes them back into the criterion and refreshes the row and the
		 * Done state.
		 */
		private View createCriteriaLayout( final criterias_t.Data d ){
			final View view = inflater.inflate(R.layout.term_audit_row, null);
			view.setOnClickListener( new OnAtomicClickListener() {
				@Override public void onSafeClick(View v) {
					// open dialog
					new ScoreDialog(context, inflater, d,
						new ScoreDialog.Callback() {
							public void set( final criterias_t.Data t, final scores_t.Data score, final String note){
								t.score = score;
								t.note = note;
								invalidateCriteriaLayout(view, t);
								changeStatus();
							}
						}).show();
				}
			});
			invalidateCriteriaLayout(view, d);
			return view;
		}


		private void createCriteriasLayout( final LinearLayout layout, final criterias_t.List rows){
			// With no criteria the parent of the list container is hidden; otherwise each row is
			// followed by a delimiter.
			if( rows == null || rows.isEmpty() ){
				((View)layout.getParent()).setVisibility( View.GONE );
			}else{
				for(int i=0, len = rows.size(); i<len; i++ ){
					layout.addView( createCriteriaLayout( rows.get(i) ) );
					layout.addView( inflater.inflate(R.layout.delimiter1, null) );
				}
			}
		}

		/**
		 * Tap on an empty slot takes a picture into the blob, tap on a filled slot shows it. Long
		 * press on a filled slot asks for confirmation before deleting, and returns true in every
		 * case so the long press is consumed.
		 */
		private void preparePhotoView(final ImageView view, final blob_t t){
			view.setOnClickListener( new OnAtomicClickListener() {
				@Override public void onSafeClick(View v) {
					if( t.isEmpty() ){
						takePicture( new TermHostCallback(){						
							@Override
							public void onPictureTaken(final byte[] data, final int orientation, final float[] rotationAngles){
								t.set(data);
								setImageToLayout(view, t);
								changeStatus();
								dismissPictureTaken();
							}

							@Override
							public int[] onCropPicture(final int width, final int height){
								return null;
							}						
						});
					}else{
						viewImage(t.get());
					}
				}
			});
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override public boolean onLongClick(View v){
					if( !t.isEmpty() ){
						MessageBox.show(context,
							R.string.attached_photo_delete1,
							R.string.attached_photo_delete0,
							new MessageBox.CallbackImpl() {
								@Override public void onPositiveClick(){
									t.delete();
									setImageToLayout(view, t);
									changeStatus();
								}
							});
					}
					return true;
				}
			});
		}

		/**
		 * Sums the byte sizes of all photo slots for the size label and re-evaluates document
		 * validity.
		 */
		void changeStatus(){
			long photo_size = 0L;
			for(int i=0, len = doc.photos.length; i<len; i++){
				photo_size += doc.photos[i].size();
			}
			photoParams.setText(String.format(getString(R.string.attached_photo_size), Global.toMiB(photo_size)));
			setDoneEnabled( doc.isValid() );
		}
	}	
	
	/**
	 * Custom dialogs.
	 */
	
	private static class ScoreDialog implements DialogInterface.OnClickListener{
		/**
		 * The criterion being scored; it is written only through the callback on Save.
		 */
		private final criterias_t.Data data;
		/**
		 * Working copies of score and note, seeded from the criterion in the constructor; row
		 * clicks and the note watcher change only these.
		 */
		private scores_t.Data score = null;
		private String note = null;
		/**
		 * Marker of the currently selected score row, hidden when another row is picked.
		 */
		private View checkedView = null;
		private final String none, warn;
		private final ScoreDialog.Callback cb;
		private final AlertDialog dialog;

		interface Callback{
			void set( final criterias_t.Data data, final scores_t.Data score, final String note );
		}

		ScoreDialog( final Context context, final LayoutInflater inflater, final criterias_t.Data data, final ScoreDialog.Callback cb ){
			this.data = data;
			this.cb = cb;
			this.score = data.score;
			this.note = data.note;

			// none labels the no-score row, warn marks rows whose score is negative.
			none = context.getString(R.string.audit_none);
			warn = context.getString(R.string.audit_warning0);
			
			View view = inflater.inflate(R.layout.term_audit_score, null);
			TextView text1 = (TextView) view.findViewById( R.id.text1 );
			TextView text2 = (TextView) view.findViewById( R.id.text2 );
			final EditText note = (EditText) view.findViewById( R.id.note );
			LinearLayout layout = (LinearLayout) view.findViewById( R.id.scores );

			this.dialog = new DialogBuilder(context)
				.setTitle(R.string.audit_caption)
				.setView(view)
				.setNegativeButton(R.string.cancel, this)
				.setPositiveButton(R.string.save, this)
				.create();
			
			// OnShowListener
			this.dialog.setOnShowListener(new DialogInterface.OnShowListener(){
				// AlertDialog.getButton returns null before the dialog is shown, so the note text
				// and the first Save state are applied here.
				@Override public void onShow(DialogInterface dialog){
					note.setText( ScoreDialog.this.note );
					changeStatus();
				}
			});

			// set note watcher
			Watcher.set(note, new Watcher.TW() {
				// Each note edit updates the working note and the Save state, since a negative
				// score needs a non-empty note.
				@Override protected void onRefresh(String s){ 
					ScoreDialog.this.note = s;
					changeStatus();
				}
			});
			EditCleanupListener.set(note);

			// set data:
			text1.setText( data.descr );
			// extra_info is rendered as HTML; the line is hidden when it is empty.
			text2.setText( data.extra_info == null ? null : Html.fromHtml(data.extra_info) );
			text2.setVisibility( Global.isEmptyString( data.extra_info ) ? View.GONE : View.VISIBLE );
			
			// One selectable row per score, each preceded by a delimiter; a criterion that is not
			// mandatory also gets a trailing row that clears the score.
			for(int i=0, len = data.scores.size(); i<len; i++ ){
				layout.addView( inflater.inflate(R.layout.delimiter1, null) );
				layout.addView( scoreLine(inflater, data.scores.get(i)) );
			}

			if( !data.mandatory ){
				layout.addView( inflater.inflate(R.layout.delimiter1, null) );
				layout.addView( scoreLine(inflater, null) );
			}
		}
		
		/**
		 * Save passes the working score, and the note only when a score is chosen, so picking the
		 * no-score row also clears the note; Cancel leaves the criterion untouched. Both buttons
		 * dismiss.
		 */
		@Override public void onClick(DialogInterface dialog, int which){
			if( which == DialogInterface.BUTTON_POSITIVE && isValid() ){
				cb.set(this.data, this.score, this.score != null ? this.note : null);
			}
			dialog.dismiss();
		}

		void show(){ dialog.show(); }

		/**
		 * Invalid when a mandatory criterion has no score, or when a negative score (weight below
		 * 0.75) has an empty note; the same rule as criterias_t.Data.isValid, applied to the
		 * working copies.
		 */
		private boolean isValid(){ return ( !(data.mandatory && score == null) && (score == null || !score.isNegative() || !Global.isEmptyString(note)) );  }

		/**
		 * x null is the no-score row. A row starts checked when it matches the working score by
		 * id, or when both are null.
		 */
		private View scoreLine( final LayoutInflater inflater, final scores_t.Data x ){
			View view = inflater.inflate(R.layout.dialog_row_text2_cookie, null);
			final View cookie = view.findViewById( R.id.cookie );
			LabelTextView.set(view, R.id.text1, x == null ? none : x.descr);
			LabelTextView.set(view, R.id.text2, (x != null && x.isNegative() ? warn : null), true);

			if( (x == null && score == null) || (x != null && x.compare(score)) ){
				checkedView = cookie;
				cookie.setVisibility( View.VISIBLE );
			}else{
				cookie.setVisibility( View.INVISIBLE );
			}
				
			// Selecting moves the marker from the previous row to this one and sets the working
			// score.
			view.setOnClickListener( new View.OnClickListener(){
				@Override public void onClick(View v) {																	
					if( checkedView != null ){ checkedView.setVisibility( View.INVISIBLE ); }
					cookie.setVisibility( View.VISIBLE );
					ScoreDialog.this.score = x;
					checkedView = cookie;
					changeStatus();
				}
			});
				
			return view;
		}

		/**
		 * Reached from the show listener and later user events, once the positive button exists.
		 */
		private void changeStatus(){ ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled( isValid() ); }
	}
	
	/**
	 * List dialog of audit categories that serves as its own adapter and click listener; an
	 * accepted pick dismisses the dialog and hands the category to the callback.
	 */
	private static class CategoriesDialog extends BaseAdapter implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener{
		interface Callback{
			void put( final categories_t.Data data );
		}
		
		/**
		 * Set on the first accepted pick and never cleared afterwards, so later taps are ignored;
		 * it is released only when the repeat-press warning is shown.
		 */
		private final AtomicBoolean sharedLock = new AtomicBoolean(false);

		private final Context context;
		private final LayoutInflater inflater;
		private final categories_t.List dataList;
		private final Callback cb;

		private final Dialog dialog;

		CategoriesDialog( final Context context, final LayoutInflater inflater, final categories_t.List dataList, final Callback cb ){
			this.context = context;
			this.inflater = inflater;
			this.dataList = dataList;
			this.cb = cb;

			View rootView = inflater.inflate(R.layout.dialog_list, null);
			ListView listView = (ListView) rootView.findViewById( R.id.listView );

			this.dialog = new DialogBuilder(context)
				.setTitle(R.string.audit_title)
				.setView(rootView)
				.setNegativeButton(R.string.cancel, this)
				.create();

			listView.setAdapter( this );
			listView.setOnItemClickListener( this );
		}


		/**
		 * Implementations of BaseAdapter's methods:
		 */

		@Override public int getCount(){ return dataList.size(); }
		@Override public Object getItem(int index){ return dataList.get(index); }
		/**
		 * Item id is simply the position.
		 */
		@Override public long getItemId(int index){ return index; }
		/**
		 * Recycles row views through a RowHolder tag; odd positions get the odd background, so
		 * rows alternate starting with even at position 0.
		 */
		@Override public View getView(int index, View reuse, ViewGroup parent){
			RowHolder h = null;
			if( reuse == null ){
				reuse = inflater.inflate(R.layout.dialog_row_text1_extra, parent, false );
				h = new RowHolder(context, reuse);
				reuse.setTag( h );
			}else{
				h = (RowHolder) reuse.getTag();
			}
			h.set( dataList.get(index), (index%2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even) );
			return reuse;
		}

		@Override public void onItemClick(AdapterView<?> parent, View v, int pos, long id){
			if( !sharedLock.getAndSet(true) ){
				categories_t.Data t = dataList.get(pos);
				if( t.SLA != null ){
					// an already audited category opens only on a repeated press within 2 seconds
					long curTime = System.currentTimeMillis();
					// The integer division truncates before the float conversion: 1500 ms gives 1
					// and 2999 ms gives 2, both accepted, while 3000 ms gives 3. On the first
					// press lastPress is 0, so the gap is huge and the warning is shown.
					float elapsedSeconds = (curTime - t.lastPress)/1000;
					if( elapsedSeconds <= 2 ){
						dialog.dismiss();
						cb.put(t);
					}else{
						Toast.makeText(context, String.format(context.getString(R.string.audit_repeat), t.descr), Toast.LENGTH_SHORT).show();
						sharedLock.set(false);
					}
					// Recorded on every press of an audited category, so the next press is timed
					// from this one.
					t.lastPress = curTime;
				}else{
					dialog.dismiss();
					cb.put(t);
				}
			}
		}

		/**
		 * Implementations of DialogInterface.OnClickListener:
		 */

		@Override public void onClick(DialogInterface dialog, int which){
			// Cancel only dismisses; the callback is not called.
			dialog.dismiss();
		}


		/**
		 * Public entry point.
		 */

		void show(){ dialog.show(); }

		/**
		 * Data holder of the list item view.
		 */

		private static class RowHolder{
			private final View baseView;
			private final TextView text1, extraInfo;
			private final String dash;

			RowHolder( final Context context, final View baseView ){
				this.baseView = baseView;
				dash = context.getString(R.string.dash);
				text1 = (TextView) baseView.findViewById( R.id.text1 );
				extraInfo = (TextView) baseView.findViewById( R.id.extraInfo );
			}

			/**
			 * Shows the category name and its last SLA as a percentage, or a dash when the journal
			 * has no entry for this category and account.
			 */
			void set( final categories_t.Data value, final int background ){
				text1.setText( value.descr );
				extraInfo.setText( value.SLA == null ? dash : Global.fmtPercentageL(value.SLA*100.0d) );
				baseView.setBackgroundResource( background );
			}
		}
	}
	
	/**
	 * Custom tables
	 */

	private static class categories_t {
		/**
		 * A category from the categories file; SLA is filled from the journal, and lastPress
		 * drives the picker's repeat-press timing.
		 */
		private static class Data {
			final String categ_id, descr;
			final double wf;
			Double SLA = null;
			long lastPress = 0L;
			
			Data(final String categ_id, final String descr, final double wf){
				this.categ_id = categ_id;
				this.descr = descr;
				this.wf = wf;
			}
		}
		
		/**
		 * List with lookup by category id; the map is kept in step only through add and clear, and
		 * with duplicate ids find returns the one added last.
		 */
		private static class List extends ArrayList<categories_t.Data> {
			private final HashMap<String, categories_t.Data> index = new HashMap<String, categories_t.Data>();
			categories_t.Data find(final String id){
				return index.get(id);
			}
			@Override public boolean add(Data object){
				index.put(object.categ_id, object);
				return super.add(object);
			}
			
			@Override public void clear(){
				index.clear();
				super.clear();
			}
		}
	}
	
	private static class scores_t {
		private static class Data {
			final String score_id, descr;
			final double wf;
			final int score;
			
			Data(final String score_id, final String descr, final double wf, final int score){
				this.score_id = score_id;
				this.descr = descr;
				this.wf = wf;
				this.score = score;
			}
			
			/**
			 * A score with weight below 0.75 counts as negative: 0.5 needs a note in ScoreDialog
			 * and a photo before the document is valid, 0.75 needs neither.
			 */
			final boolean isNegative(){ return (wf < 0.75f); }
			
			/**
			 * Matches by id through Global.compareID; false for null.
			 */
			boolean compare(Data object){
				return ( object != null && Global.compareID( score_id, object.score_id ) );
			}
		}
		
		private static class List extends ArrayList<scores_t.Data> {
			@Override public boolean add(Data object){ return super.add(object); }
			@Override public void clear(){ super.clear(); }
		}
	}
	
	private static class criterias_t {
		private static class Data {
			/**
			 * Shared list of score choices; score and note hold the user's current answer and stay
			 * null until one is saved.
			 */
			final scores_t.List scores;
			final String criteria_id, descr, extra_info;
			final double wf;
			final boolean mandatory;
			scores_t.Data score = null;
			String note = null;
			
			Data(final scores_t.List scores, final String criteria_id, final String descr, final double wf, final boolean mandatory, final String extra_info){
				this.scores = scores;
				this.criteria_id = criteria_id;
				this.descr = descr;
				this.wf = wf;
				this.mandatory = mandatory;
				this.extra_info = extra_info;
			}

			final boolean isNegative(){ return (score != null && score.isNegative()); }
			final boolean isNone(){ return ( score == null ); }
			/**
			 * Valid when a mandatory criterion is scored and any negative score carries a
			 * non-empty note; an unscored optional criterion is valid.
			 */
			final boolean isValid(){ return ( (!mandatory || !isNone()) && (score == null || !score.isNegative() || !Global.isEmptyString(note)) ); }
		}
		
		private static class List extends ArrayList<criterias_t.Data> {
			/**
			 * Weighted average of score weights over scored criteria, each criterion weight
			 * divided by their sum: weights 1 and 3 with score weights 1.0 and 0.5 give 0.25*1.0 +
			 * 0.75*0.5 = 0.625. With no scored criteria both sums stay 0 and the result is 0.
			 */
			private double SLA(){
				double s = 0.0f;
				for( int i=0, len=size(); i<len; i++ ){
					final criterias_t.Data x = get(i);
					s += (x.isNone() ? 0.0f : x.wf);
				}
				double x = 0.0f;
				for( int i=0, len=size(); i<len; i++ ){
					final criterias_t.Data y = get(i);
					x += (y.isNone() ? 0.0f : ((y.wf/s)*y.score.wf));
				}
				return x;
			}
			
			final boolean isValid(){
				for( int i=0, len=size(); i<len; i++ ){
					if( !get(i).isValid() ){
						return false;
					}
				}
				return true;
			}

			final boolean isNegative(){
				for( int i=0, len=size(); i<len; i++ ){
					if( get(i).isNegative() ){
						return true;
					}
				}
				return false;
			}

			/**
			 * True once any criterion has a score; Document.isEmpty relies on it.
			 */
			boolean scoresDefined(){
				for( int i=0, len=size(); i<len; i++ ){
					if( get(i).score != null ){
						return true;
					}
				}
				return false;
			}


			@Override public boolean add(Data object){ return super.add(object); }
			@Override public void clear(){ super.clear(); }		
		}
	}

	/**
	 * Reads the audit journal for one account and computes the overall total shown on the tile.
	 */
	public static class Totals extends PlainText{
		private static class _Result {
			final double wf, sla;

			_Result( final double wf, final double sla ){
				this.wf = wf;
				this.sla = sla;
			}
		}
		
		/**
		 * Last parsed weight and SLA per category id from column 3; a later line replaces an
		 * earlier one for the same category.
		 */
		private final HashMap<String, _Result> hm = new HashMap<String, _Result>();
		private final String account_id;
		
		Totals( final Context context, final String account_id ){
			super(context, JournalManager.journalName(DOCTYPE), "/profile/logs");
			this.account_id = account_id;
		}
		
		@Override protected boolean onParseLine(int pos, String[] c, int len){
			if( pos > 0 && len >= 12 ){
				if( Global.compareID(account_id, c[1]) ){
					hm.put(c[3], new _Result(Global.strtof(c[6]), Global.strtof(c[11])) );
				}
			}
			return true;
		}
		
		static Totals createInstance(final Context context, final String account_id){ return new Totals(context, account_id); }
		
		/**
		 * null when loading fails (negative load result), when no line matches the account, or
		 * when the weights sum to zero or less.
		 */
		Double get(){ return ( load() < 0 || hm.isEmpty() ? null : SLA() ); }

		/**
		 * Weight-averaged SLA across categories: weights 2 and 1 with SLA 0.9 and 0.6 give 0.9*2/3
		 * + 0.6*1/3 = 0.8, shown as 80.
		 */
		private Double SLA(){
			double s, x; s = x = 0.0f;
			for(Map.Entry<String, _Result> entry : hm.entrySet()){
				s += entry.getValue().wf;
			}
			for(Map.Entry<String, _Result> entry : hm.entrySet()){
				x += (entry.getValue().sla*entry.getValue().wf/s);
			}
			return (s > 0 ? x : null );
		}
	}
}
