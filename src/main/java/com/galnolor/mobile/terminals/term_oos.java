/*
 * Builds the counter tile and the editing list for the "oos" document type. It compares product
 * ids from the "matrices" file, filtered by account, against the available products and the
 * journal rows of this document type. On resume or refresh, AsyncRefresh counts the products still
 * unchecked and updates the tile, registering or dropping a route job. A click runs MainLoader,
 * which builds a Document from the same sources plus "oos_history" and opens DocumentView. In
 * DocumentView a row click opens TypeDialog, and closing the document compiles it and writes it to
 * the journal.
 */
package com.galnolor.mobile.terminals;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.galnolor.mobile.DataLoader;
import com.galnolor.mobile.DocumentData;
import com.galnolor.mobile.DocumentLayout_L;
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
import com.galnolor.mobile.datatypes.available_products_t;
import com.galnolor.mobile.datatypes.brands_t;
import com.galnolor.mobile.datatypes.document_t;
import com.galnolor.mobile.datatypes.highlights_t;
import com.galnolor.mobile.datatypes.manufacturers_t;
import com.galnolor.mobile.datatypes.note_t;
import com.galnolor.mobile.datatypes.plu_codes_t;
import com.galnolor.mobile.datatypes.products_t;
import com.galnolor.mobile.datatypes.simple_t;
import com.galnolor.mobile.datatypes.uids_t;
import com.galnolor.mobile.datatypes.user_document_t;
import com.galnolor.mobile.dialogs.DialogBuilder;
import com.galnolor.mobile.listeners.EditCleanupListener;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

public class term_oos extends TermPlugin {
	/**
	 * Key for this document type: the journal name, the route job id, and the doc type passed to
	 * document_t, user_document_t and JournalManager.
	 */
	private static final String DOCTYPE = "oos";

	/**
	 * The tile views are looked up once in onCreate and are only touched from the pre- and
	 * post-execute callbacks of AsyncRefresh.
	 */
	private ProgressBar pgbar = null, alert = null;
	private TextView extra = null, cookie = null;
	/**
	 * account_id filters the matrix, journal and history rows by their account column; rc_id
	 * selects which PLU codes load into the product cookie.
	 */
	private String account_id = null, rc_id = null;

	@Override
	protected View onCreate(){
		View v = inflateBaseView(R.layout.term_oos);

		SharedPreferences params = termParams();
		account_id = Props.get(params, "account.id", null);
		rc_id = Props.get(params, "account.retail_chain.id", null);
		pgbar = (ProgressBar)v.findViewById(R.id.pgbar1);
		alert = (ProgressBar)v.findViewById(R.id.alert);
		extra = (TextView)v.findViewById(R.id.extraInfo);
		cookie = (TextView)v.findViewById(R.id.cookie);
		LabelTextView.set(v, R.id.text1, R.string.oos_title);

		// A click anywhere on the tile starts a full MainLoader run, not the lighter counter
		// refresh.
		v.setOnClickListener(new OnAtomicClickListener() {
			@Override
			public void onSafeClick(View v){
				(new MainLoader(term_oos.this)).execute();
			}
		});

		return v;
	}

	@Override
	protected void onResume(){
		// Resume and refresh both recompute the counters, so the tile reflects journal rows
		// written since the last visit.
		uncheckedAsyncLoad();
	}

	@Override
	protected void onRefresh(){
		uncheckedAsyncLoad();
	}

	private void uncheckedAsyncLoad(){
		(new AsyncRefresh(this)).execute();
	}

	/**Before START
	 */
	private void beforeExecute(){
		// Shows only the spinner while counting, so no stale alert bar, number or done mark stays
		// visible.
		pgbar.setVisibility(View.VISIBLE);
		alert.setVisibility(View.GONE);
		extra.setVisibility(View.GONE);
		cookie.setVisibility(View.GONE);
	}

	/**After FINISH
	 */
	private void afterExecute(Container data){
		pgbar.setVisibility(View.GONE);
		// Example: six matrix products are not available, so max is 6; the journal covers four of
		// them, so unchecked is 2 and the bar shows 2 of 6 with "2" beside it.
		if( data.max > 0 && data.unchecked > 0 ){
			alert.setVisibility(View.VISIBLE);
			alert.setMax(data.max);
			alert.setProgress(data.unchecked);
			extra.setVisibility(View.VISIBLE);
			extra.setText(Global.fmtInteger(data.unchecked));
			// A route job is registered only when term_route decides this doc type needs one for
			// the current terminal params.
			if( term_route.neededJob(termParams(), DOCTYPE) ){
				term_route.registerJob(DOCTYPE, getString(R.string.oos_title));
			}
		} else if( data.max > 0 && data.unchecked == 0 ){
			cookie.setVisibility(View.VISIBLE);
			term_route.unregisterJob(DOCTYPE);
		}
	}

	/**In Background
	 */
	private Container execute(Container list){
		final Context context = baseContext();
		final HashSet<String> dataList = new HashSet<String>();
		// Runs on the AsyncTask worker thread, so all loading here is file parsing with no view
		// access.
		final available_products_t.Hash available = available_products_t.Load(context, account_id);

		// First pass: rowNum 0 is skipped as a header; column 0 is the account and column 1 the
		// product id.
		new PlainText(context, "matrices"){
			@Override
			protected boolean onParseLine(int rowNum, String[] d, int count){
				// Only matrix rows naming this account, or with an empty account column, are
				// counted. Each missing product is counted once even if listed twice.
				if( rowNum > 0 && count >= 2 && (Global.isEmptyString(d[0]) || Global.compareID(account_id, d[0])) ){
					if( !available.is(d[1]) && !dataList.contains(d[1]) ){
						dataList.add(d[1]);
					}
				}
				return true;
			}
		}.load();

		// max is the number of distinct matrix products for this account that the available hash
		// does not report.
		list.max = dataList.size();

		// Second pass: journal rows need at least six columns; column 1 is the account and column
		// 3 the product id already handled, which is removed from the set.
		new PlainText(context, JournalManager.journalName(DOCTYPE), "/profile/logs"){
			@Override
			protected boolean onParseLine(int rowNum, String[] d, int count){
				if( rowNum > 0 && count >= 6 && Global.compareID(account_id, d[1]) ){
					dataList.remove(d[3]);
				}
				return true;
			}
		}.load();
		// Journal ids absent from the set are simply ignored, so unchecked never exceeds max.
		list.unchecked = dataList.size();

		return list;
	}

	/**After FINISH
	 */
	private void afterExecute(Document doc){
		// An empty list means there is nothing to edit, so only a toast is shown and the main
		// layout stays.
		if( doc.dataList.isEmpty() ){
			Toast.makeText(baseContext(), R.string.oos_empty, Toast.LENGTH_LONG).show();
        } else {
			switchToMainLayout(new DocumentView(doc));
		}
	}

	/**In Background
	 */
	private Document execute(){
		final Context context = baseContext();
		final Document doc = new Document();
		// The cookie gathers the lookup tables products_t.Load needs to build product
		// descriptions, highlights, PLU codes, brands and categories.
		final products_t.Cookie cookie = new products_t.Cookie();
		final simple_t.List types = simple_t.Load(context, "oos_types");
		final available_products_t.Hash available = available_products_t.Load(context, account_id);
		final oos_products_t.List data = new oos_products_t.List();

		cookie.highlights = highlights_t.Load(context, account_id);
		cookie.plu_codes = plu_codes_t.Load(context, rc_id);
		cookie.brands = brands_t.Load(context, manufacturers_t.Load(context));
		cookie.categories = simple_t.Load(context, "categories");

		final products_t.List products = products_t.Load(context, cookie);
		// With no products loaded, every pass is skipped and the empty Document leads to the toast
		// in afterExecute.
		if( products != null && !products.isEmpty() ){
			new PlainText(context, "matrices"){
				@Override
				protected boolean onParseLine(int rowNum, String[] d, int count){
					if( rowNum > 0 && count >= 2 ){
						// The index check keeps each product once; add silently drops rows whose
						// id has no product or when the type list failed to load.
						if( (Global.isEmptyString(d[0]) || Global.compareID(account_id, d[0])) && !data.is(d[1]) ){
							data.add(types, products.find(d[1]));
						}
					}
					return true;
				}
			}.load();

			// Journal rows set defaults: column 3 is the product and column 4 the type id.
			// Products that appear only in the journal are added when they resolve to a product.
			new PlainText(context, JournalManager.journalName(DOCTYPE), "/profile/logs"){
				@Override
				protected boolean onParseLine(int rowNum, String[] d, int count){
					if( rowNum > 0 && count >= 6 && Global.compareID(account_id, d[1]) ){
						oos_products_t.Data item = data.find(d[3]);
						if( item == null ){
							item = new oos_products_t.Data(types, products.find(d[3]));
							if( item.p != null ){
								data.add(item);
							} else {
								// An unknown product id leaves item null, so the row is skipped
								// below.
								item = null;
							}
						}
						if( item != null ){
							// def sets both type and _type, so a journal default alone does not
							// make the row valid; only a later change or a valid note does.
							item.def(simple_t.find(types, d[4]));
							item.note.def(d[5], false);
							// Forced rows are always shown and never raise the attention marker,
							// even when their product is available.
							item.forced = true;
						}
					}
					return true;
				}
			}.load();

			// History rows are attached only to products already collected; column 2 is the
			// product, columns 3 and 4 the type and note, and column 5 a flag parsed by
			// Global.strtob.
			new PlainText(context, "oos_history"){
				@Override
				protected boolean onParseLine(int rowNum, String[] d, int count){
					if( rowNum > 0 && count >= 6 && Global.compareID(account_id, d[1]) ){
						oos_products_t.Data item = data.find(d[2]);
						if( item != null ){
							item._logs.add( new oos_products_t.Log(Global.strtodate(d[0]), d[3], d[4], Global.strtob(d[5])) );
						}
					}
					return true;
				}
			}.load();

			// Final filter keeps the order of data: forced items always, others only when not
			// available and not already listed.
			for( oos_products_t.Data item:data ){
				if( item.forced ){
					doc.dataList.add(item);
				} else if( !available.is(item.p.prod_id) && !doc.dataList.is(item.p.prod_id) ){
					doc.dataList.add(item);
				}
			}
		}

		return doc;
	}

	@Override
	public int getSupportedScreens(){ return MAIN_SCREEN_ACTIVITY; }

	/**
	 * Result of one counter run: max is the distinct missing products, unchecked how many of them
	 * have no journal row.
	 */
	private static class Container {
		int max = 0, unchecked = 0;
	}

	/** Dynamic async loader */
    private static class AsyncRefresh extends AsyncTask<Void, Void, Container> {
		/**
		 * Both loaders hold the plugin weakly, so a finished task does nothing once the plugin is
		 * gone.
		 */
		private final WeakReference<term_oos> ref;

		AsyncRefresh(term_oos target){
			this.ref = new WeakReference<term_oos>(target);
		}

		@Override
		protected void onPreExecute(){
			term_oos target = ref.get();
			if( target != null ){
				target.beforeExecute();
			}
		}

		@Override
		protected Container doInBackground(Void... params){
			term_oos target = ref.get();
			if( target != null ){
				// A null result comes back only when the plugin was already gone, and
				// onPostExecute then skips afterExecute through the same check.
				return target.execute(new Container());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Container result){
			term_oos target = ref.get();
			if( target != null ){
				target.afterExecute(result);
			}
		}
	}

	/** Static async loader */
	private static class MainLoader extends DataLoader<Document> {
		private final WeakReference<term_oos> ref;

		private MainLoader(term_oos target){
			// The context is taken eagerly from the live target, so construction needs a non-null
			// plugin.
			super(target.baseContext());
			this.ref = new WeakReference<term_oos>(target);
		}

		@Override
		protected Document doInBackground(){
			term_oos target = ref.get();
			if( target != null ){
				return target.execute();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Document result){
			term_oos target = ref.get();
			if( target != null ){
				target.afterExecute(result);
			}
			// Runs the DataLoader post step whether or not the plugin is still reachable.
			super.onPostExecute(result);
		}
	}

	/**
	 * Inner class, so it can read the terminal params and current location of the enclosing plugin
	 * when it is created.
	 */
	private class Document extends DocumentData {
		final oos_products_t.List dataList = new oos_products_t.List();

		Document(){
			super(term_oos.this.termParams(),
 				new Date(),
				term_oos.this.myLoc().get());
		}

		/**
		 * The header's "rows" counts only valid items, which matches the number of rows getRows
		 * emits.
		 */
		public PacketParams getParams(Date gpsDate, Location location, long docId){
			PacketParams pp = super.getParams(gpsDate, location, docId);
			pp.put("rows", dataList.rows());
			return pp;
		}

		public ArrayList<PacketParams> getRows(){
			PacketParams pp;
			ArrayList<PacketParams> rows = super.getRows();
			// row_no numbers only the emitted rows. Example: items 0 to 2 with only 1 and 2 valid
			// produce row_no 0 and 1.
			int i, row_no = 0, size = dataList.size();
			for( i = 0; i < size; i++ ){
				oos_products_t.Data data = dataList.get(i);
				if( data.isValid() ){
					pp = new PacketParams();
					pp.put("row_no", row_no);
					pp.put("prod_id", data.p.prod_id, true);
					pp.put("oos_type_id", simple_t.ID(data.type), true);
					pp.put("note", data.note.get(), true);
					rows.add(pp);
					row_no++;
				}
			}
			return rows;
		}

		public boolean isValid(){
			// Valid as soon as one item has a changed type or a valid note; isEmpty is its exact
			// negation.
			return dataList.rows() > 0;
		}

		public boolean isEmpty(){
			return dataList.rows() == 0;
		}
	}

	private class DocumentView extends DocumentLayout_L {
		private final Document doc;

		DocumentView(Document doc){
			super( baseContext(), layoutInflater(), R.string.oos_title );
			this.doc = doc;

			// Sets the done button state for the initial data, where journal defaults alone leave
			// it disabled.
			changeStatus();
		}

		private void changeStatus(){
			setDoneEnabled( doc.isValid() );
			refreshDocument();
		}

		protected boolean isValidDocument(){
			return doc.isValid();
		}

		protected boolean isEmptyDocument(){
			return doc.isEmpty();
		}

		protected void onBackDocument(){
			switchToMainLayout();
		}

		protected void onCloseDocument(){
			// The same gpsDate, location and docId go to the header, the user document and the
			// journal write, so the three records match.
			Date gpsDate = new Date();
			long docId = getDocId();
			Location location = myLoc().get();

			PacketParams pp = doc.getParams(gpsDate, location, docId);
			ArrayList<PacketParams> rows = doc.getRows();

			// Compiles the header and rows for this doc type, then the user document gets the
			// valid row count, then the same params and rows go to the journal the loaders read
			// back.
			document_t.getInstance(context, globalParams(), DOCTYPE).compile( gpsDate, pp, rows );
			user_document_t.getInstance(context, globalParams(), termParams(), doc.createdDate, DOCTYPE).compile( gpsDate, location, docId, doc.dataList.rows() );
			JournalManager.getInstance(context, DOCTYPE).write(pp, rows);

			incrementDocumentCounter();
		}

		/**
		 * Guards against a null doc because the base layout may ask for the row count before the
		 * constructor assigns it.
		 */
		@Override
		protected int docRows(){ return (doc == null) ? 0 : doc.dataList.size(); }

		@Override
		protected Object docItem(int pos){ return doc.dataList.get(pos); }

		@Override
		protected View docView(int pos, View convertView, ViewGroup parent){
			Row row;

			if( convertView != null ) {
				// Reuses the Row holder stored in the tag, so the view lookups happen only when a
				// row is first inflated.
				row = (Row)convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.term_oos_row, parent, false);
				row = new Row(context, convertView);
				convertView.setTag(row);
			}

			// The second argument is a drawable id for alternating backgrounds.
			row.set( doc.dataList.get(pos), (pos%2 != 0)?R.drawable.bg_trow_odd:R.drawable.bg_trow_even );

			return convertView;
		}

		@Override
		protected void docItemClick(AdapterView<?> l, View v, int position, long id){
			// The dialog edits copies of the type and note; the item changes only when the
			// callback runs after Save.
			new TypeDialog(context, inflater, doc.dataList.get(position), new TypeDialog.Callback(){
				public void set(oos_products_t.Data data, simple_t.Data type, String note){
					data.type = type;
					data.note.set(note);
					// Re-checks validity, because a new type or note can turn the document valid
					// or invalid.
					changeStatus();
				}
			}).show();
		}

		@Override
		protected boolean docItemLongClick(AdapterView<?> l, View v, int position, long id){ return false; }
	}

	private static class oos_products_t {
		private static class List extends ArrayList<Data> {
			/**
			 * Maps prod_id to its item; only add and clear keep it in step with the list, so other
			 * ArrayList mutators leave it stale.
			 */
			private final HashMap<String,Data> index;

			List(){
				super();
				this.index = new HashMap<String,Data>();
			}

			boolean is(String prod_id){
				return index.containsKey(prod_id);
			}

			Data find(String prod_id){
				return index.get(prod_id);
			}

			int rows(){
				int i, size = size(), rows = 0;
				for( i = 0; i < size; i++ ){
					rows += get(i).isValid()? 1 : 0;
				}
				return rows;
			}

			public boolean add(simple_t.List types, products_t.Data p){
				// Returns false and adds nothing when either the type list or the product is null.
				return ( types != null && p != null ) ? this.add( new Data(types, p) ) : false;
			}

			@Override
			public boolean add(Data item){
				// A second item with the same prod_id is appended to the list but replaces the
				// first one in the index.
				index.put(item.p.prod_id, item);
				return super.add(item);
			}

			@Override
			public void clear(){
				index.clear();
				super.clear();
			}
		}

		private static class Data {
			final products_t.Data p;
			final note_t note = note_t.createInstance();
			/**
			 * type is the current choice and _type the default from the journal; validity compares
			 * the two.
			 */
			simple_t.Data type = null, _type = null;
			final simple_t.List types;
			final ArrayList<Log> _logs = new ArrayList<Log>();
			/**
			 * Set when the journal already holds a row for this product.
			 */
			boolean forced = false;

			Data(simple_t.List types, products_t.Data p){
				this.types = types;
				this.p = p;
			}

			boolean isValid(){
				// Valid when exactly one of the types is null, when both are set with different
				// ids, or when the note is valid. Example: a default of X changed to Y is valid; X
				// to X with no note is not.
				return ( (type == null || _type == null) && (type != _type) ) // anyway changes
					|| ( type != null && _type != null && !Global.compareID(simple_t.ID(type), simple_t.ID(_type)) ) // anyway changes
					|| note.isValid();
			}

			void def(simple_t.Data type){
				// Setting both means loading a default never counts as a change.
				this._type = type;
				this.type = type;
			}
		}

		private static class Log {
			final Date fix_date;
			final String type, note;
			final boolean _isRecentData;

			Log(Date fix_date, String type, String note, boolean _isRecentData){
				this.fix_date = fix_date;
				this.type = type;
				this.note = note;
				this._isRecentData = _isRecentData;
			}
		}
	}

	private static class Row {
		private final Context ctx;
		private final int defcolor;
		private final String fmt, tagDelim;
		private final View baseView, attentionView;
		private final TextView text1, text2;

		Row(Context context, View convertView){
			this.ctx = context;
			this.baseView = convertView;
			defcolor = context.getResources().getColor(R.color.defcolor);
			fmt = context.getString(R.string.oos_log);
			this.tagDelim = context.getString(R.string.tag_delim);
			this.attentionView = convertView.findViewById(R.id.attention);
			this.text1 = (TextView)convertView.findViewById(R.id.text1);
			this.text2 = (TextView)convertView.findViewById(R.id.text2);
		}

		/**Fills the row views
		 */
		void set(oos_products_t.Data data, int bgResId){
			// Changed or forced items show their current type and note; the rest show the newest
			// loaded history line.
			final String headerText = (data.forced || data.isValid()) ? format(data) : format(data._logs);
			text1.setText( data.p.descr() );
			text2.setText( headerText );
			// With an empty type and note the second line is hidden instead of left blank.
			text2.setVisibility( Global.isEmptyString(headerText) ? View.GONE : View.VISIBLE );
			// The attention marker flags items that are neither pre-filled from the journal nor
			// edited yet.
			attentionView.setVisibility( (!data.forced && !data.isValid()) ? View.VISIBLE : View.GONE );
			textColorView( baseView, data.p.color(defcolor) );
			drawBackground( ctx, baseView, bgResId, data.p.bgcolor() );
		}

		/**
		 * Joins only the non-empty parts. Example: a type text with an empty note gives just the
		 * type text, with no trailing delimiter.
		 */
		private String format(String str1, String str2){
			ArrayList<String> _data = new ArrayList<String>();
			if( !Global.isEmptyString(str1) ) _data.add(str1);
			if( !Global.isEmptyString(str2) ) _data.add(str2);
			return TextUtils.join(tagDelim, _data);
		}

		private String format(oos_products_t.Data data){
			return format( simple_t.descr(data.type), data.note.get() );
		}

		private String format(oos_products_t.Log _log){
			// fmt receives the log date first and the joined type and note second.
			return String.format(fmt, _log.fix_date, format(_log.type, _log.note));
		}

		private String format(ArrayList<oos_products_t.Log> _logs){
			// Only the first stored entry is used, which is the first matching row read from
			// "oos_history".
			return _logs.isEmpty() ? null : format( _logs.get(0) );
		}
	}

	private static class TypeDialog implements DialogInterface.OnShowListener, DialogInterface.OnClickListener {
		private interface Callback {
			void set(oos_products_t.Data data, simple_t.Data type, String note);
		}

		private final View baseView, containerView;
		private final LinearLayout logsView, typesView;
		private final TextView positionView, barcodeView;
		private final ImageView imageView;
		private final int barcodeWidth, barcodeHeight;
		private final EditText noteView;
		private final String dateFormat;
		private final oos_products_t.Data data;
		private final Callback cb;
		/**
		 * Working copies edited by the dialog; the item itself is untouched until the Save
		 * callback.
		 */
		private simple_t.Data type;
		private String note;
		private final AlertDialog dialogFrame;
		private View checkedView = null;

		TypeDialog(Context context, LayoutInflater inflater, oos_products_t.Data data, Callback cb){
			final DialogBuilder dialog = new DialogBuilder(context);
			dateFormat = context.getString(R.string.locale__date_ll);
			baseView = inflater.inflate(R.layout.term_oos_type, null);
			noteView = (EditText)baseView.findViewById(R.id.note);
			logsView = (LinearLayout)baseView.findViewById(R.id.logsLayout);
			typesView = (LinearLayout)baseView.findViewById(R.id.typesLayout);
            containerView = baseView.findViewById(R.id.barcodeContainer);
            positionView = (TextView) baseView.findViewById(R.id.position);
            barcodeView = (TextView) baseView.findViewById(R.id.barcodeValue);
            imageView = (ImageView) baseView.findViewById(R.id.barcodeImage);
            barcodeWidth = (int) context.getResources().getDimension(R.dimen.barcodeImageWidth);
            barcodeHeight = (int) context.getResources().getDimension(R.dimen.barcodeImageHeight);
			this.data = data;
			this.cb = cb;
			type = data.type;
			note = data.note.get();
			LabelTextView.set(baseView, R.id.descr, data.p.descr());
			LabelTextView.set(baseView, R.id.code, data.p.code);
			LabelTextView.set(baseView, R.id.categ, simple_t.descr(data.p.categ), true);
			LabelTextView.set(baseView, R.id.PLU, data.p.PLU, true, true);
			noteView.setText(note);

			// The watcher is attached after setText, so filling the field does not call
			// changeStatus before dialogFrame exists.
			noteView.addTextChangedListener(new Watcher.TW(){
				@Override
				protected void onRefresh(String text){
					note = text;
					changeStatus();
				}
			});
			EditCleanupListener.set(noteView);

			if ( !uids_t.isEmpty(data.p.barcodes) ) { // barcode
                // AtomicInteger serves as a mutable index captured by the click listener; the
                // first barcode is shown at start.
                final AtomicInteger position = new AtomicInteger(0);
                final Object[] barcodeList = data.p.barcodes.toArray();
                imageView.setImageBitmap(barcodeBitmap(
                        barcodeList[position.get()].toString(), barcodeWidth, barcodeHeight));
                barcodeView.setText(barcodeList[position.get()].toString());
                if (barcodeList.length > 1) {
                    positionView.setText(String.format("%d / %d", position.get() + 1, barcodeList.length));
                    containerView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            int next = position.incrementAndGet();
                            // Wraps after the last barcode. Example: with three barcodes, a click
                            // at index 2 gives 3, reset to 0, and the label shows "1 / 3".
                            if (next >= barcodeList.length) {
                                next = 0;
                                position.set(next);
                            }
                            positionView.setText(String.format("%d / %d", next + 1, barcodeList.length));
                            imageView.setImageBitmap(barcodeBitmap(
                                barcodeList[next].toString(), barcodeWidth, barcodeHeight));
                            barcodeView.setText(barcodeList[next].toString());
                        }
                    });
                } else {
                    // With one barcode there is nothing to cycle, so the position label is hidden;
                    // with none the whole block is hidden.
                    Visibility.set(positionView, View.GONE);
                }
            } else {
                Visibility.set(containerView, View.GONE);
            }

			// At most four history entries are shown, each preceded by a delimiter view.
			for( int i = 0, logSize = data._logs.size(); i < logSize && i < 4; i++ ){
				logsView.addView( inflater.inflate(R.layout.delimiter1, null) );
				logsView.addView( historyLine(inflater, data._logs.get(i)) );
			}
			// Each entry adds two children, so more than one child means at least one entry was
			// added.
			logsView.setVisibility( logsView.getChildCount() > 1 ? View.VISIBLE : View.GONE );

			// One selectable line per type, in list order; scoreLine marks the line matching the
			// current type.
			for( int i = 0, size = data.types.size(); i < size; i++ ){
				typesView.addView( inflater.inflate(R.layout.delimiter1, null) );
				typesView.addView( scoreLine(inflater, data.types.get(i)) );
			}

			dialog.setTitle(R.string.oos_caption);
			dialog.setView(baseView);
			dialog.setNegativeButton(R.string.cancel, this);
			dialog.setPositiveButton(R.string.save, this);
			dialogFrame = dialog.create();
			// Button state is set in onShow because AlertDialog buttons do not exist until the
			// dialog is shown.
			dialogFrame.setOnShowListener(this);
		}

		@Override
		public void onClick(DialogInterface dialog, int which){
			if( which == DialogInterface.BUTTON_POSITIVE && isValid() ){
				// Cancel and an invalid Save both just dismiss, so the item keeps its previous
				// type and note.
				cb.set(data, type, (type != null) ? note : null);
			}
			dialog.dismiss();
		}

		@Override
		public void onShow(DialogInterface dialog){
			changeStatus();
		}

		void show(){
			this.dialogFrame.show();
		}

		private boolean isValid(){
			// Save is possible only once a type is chosen; the note alone does not enable it.
			return ( type != null );
		}

		private View scoreLine(LayoutInflater inflater, final simple_t.Data item){
			View v = inflater.inflate(R.layout.dialog_row_text1_cookie, null);
			final View cookie = v.findViewById(R.id.cookie);
			LabelTextView.set(v, R.id.text1, simple_t.descr(item));
			// Marks the line for the current type and remembers its marker, so a later click can
			// clear it.
			if( (item == null && type == null) || (item != null && Global.compareID(simple_t.ID(item), simple_t.ID(type))) ){
				checkedView = cookie;
				cookie.setVisibility(View.VISIBLE);
			} else {
				cookie.setVisibility(View.INVISIBLE);
			}

			v.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					// Only one marker stays visible: the previous one is hidden before the clicked
					// line's marker is shown.
					if( checkedView != null ) checkedView.setVisibility(View.INVISIBLE); // clean cookie
					cookie.setVisibility(View.VISIBLE); // new cookie
					type = item;
					checkedView = cookie;
					changeStatus();
				}
			});

			return v;
		}

		private View historyLine(LayoutInflater inflater, final oos_products_t.Log _log){
			View v = inflater.inflate(R.layout.term_oos_log, null);
			// dateFormat is a format string applied to the log date.
			LabelTextView.set(v, R.id.date, String.format(dateFormat, _log.fix_date));
			LabelTextView.set(v, R.id.text1, _log.type);
			LabelTextView.set(v, R.id.text2, _log.note, true);
			return v;
		}

		private void changeStatus(){
			// Enables Save exactly when isValid holds; called on show, on each note edit and on
			// each type click.
			dialogFrame.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled( isValid() );
		}

        private static Bitmap barcodeBitmap(String value, int width, int height) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix bm;
            int size = (value == null) ? 0 : value.length();
            // Only 13- or 8-character values are encoded, as EAN-13 or EAN-8; any other length
            // returns a blank transparent bitmap of the requested size.
            if (size == 13 || size == 8) {
                try {
                    bm = writer.encode(value, (size == 13) ? BarcodeFormat.EAN_13 : BarcodeFormat.EAN_8, width, height);
                    for (int x = 0; x < width; x++) {
                        for (int y = 0; y < height; y++) {
                            // Set modules are opaque black and the rest fully transparent, so the
                            // view background shows between the bars.
                            bitmap.setPixel(x, y, bm.get(x, y) ? 0xFF000000 : 0x00000000);
                        }
                    }
                } catch (WriterException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            return bitmap;
        }
	}
}
