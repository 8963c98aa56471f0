/*
 * Runs the "asp" document terminal: a carousel of shelf records for the current account, a dialog
 * that starts a new one, and an editor that records per-product facing, stock, prices and capacity
 * with photos. readSummary merges the local journals with the history files into Summary objects,
 * and createLayout shows them with prev/next navigation, a photo gallery and an unlink action.
 * Opening a record or creating one starts MainLoader, which calls execute in doInBackground and
 * passes the resulting Document to afterExecute, which shows a DocumentView. Edits go through
 * QtyDialog and its Callback into presence_t rows. Closing the document compiles it and appends it
 * to the DOCTYPE and photo journals, which the next readSummary reads back.
 */
package com.galnolor.mobile.terminals;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.galnolor.mobile.DataLoader2;
import com.galnolor.mobile.DocumentData;
import com.galnolor.mobile.DocumentLayout_L_products;
import com.galnolor.mobile.EmbeddedDialog;
import com.galnolor.mobile.GalleryLayout;
import com.galnolor.mobile.Global;
import com.galnolor.mobile.JournalManager;
import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.PacketParams;
import com.galnolor.mobile.PlainText;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.Runnable1;
import com.galnolor.mobile.Runnable2;
import com.galnolor.mobile.TagsBuilder;
import com.galnolor.mobile.TermHostCallback;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.Thumbnails;
import com.galnolor.mobile.Visibility;
import com.galnolor.mobile.Watcher;
import com.galnolor.mobile.adapters.AspTypesPromptedSpinnerAdapter;
import com.galnolor.mobile.adapters.AspTypesSpinnerAdapter;
import com.galnolor.mobile.adapters.SimplePromptedSpinnerAdapter;
import com.galnolor.mobile.adapters.SimpleSpinnerAdapter;
import com.galnolor.mobile.datatypes.asp_types_t;
import com.galnolor.mobile.datatypes.available_products_t;
import com.galnolor.mobile.datatypes.bool_t;
import com.galnolor.mobile.datatypes.brands_t;
import com.galnolor.mobile.datatypes.currency_t;
import com.galnolor.mobile.datatypes.document_t;
import com.galnolor.mobile.datatypes.highlights_t;
import com.galnolor.mobile.datatypes.manufacturers_t;
import com.galnolor.mobile.datatypes.note_t;
import com.galnolor.mobile.datatypes.photos_t;
import com.galnolor.mobile.datatypes.plu_codes_t;
import com.galnolor.mobile.datatypes.products_t;
import com.galnolor.mobile.datatypes.qty_t;
import com.galnolor.mobile.datatypes.signals_t;
import com.galnolor.mobile.datatypes.simple_t;
import com.galnolor.mobile.datatypes.uids_t;
import com.galnolor.mobile.datatypes.user_document_t;
import com.galnolor.mobile.datatypes.vf_products_t;
import com.galnolor.mobile.dialogs.MessageBox;
import com.galnolor.mobile.listeners.EditCleanupListener;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Terminal plugin for the "asp" document type. onCreate must run before onResume, because init
 * fills containerView and the account ids and column flags read there are used by every later
 * loader and view.
 */
public class term_asp extends TermPlugin {
	public static final String DOCTYPE = "asp";

	/**
	 * Keys in the global parameters that turn the stock, price and capacity columns on; onCreate
	 * defaults stock to on and prices and capacity to off when a key is absent.
	 */
	private static final String ENABLE_SHELF_STOCK = "presence->stock";
	private static final String ENABLE_SHELF_PRICES = "presence->prices";
	private static final String ENABLE_CAPACITY = "presence->capacity";
	/**
	 * Term-parameter key holding the zero-based carousel index; storePosition writes it on every
	 * navigation and createLayout reads it back with default 0.
	 */
	private static final String POSITION = "asp.position";
	/**
	 * Journal name for photo records; every close or unlink writes the same frame to this journal
	 * as well as to the DOCTYPE journal.
	 */
	private static final String PHOTOS_LOG = "asp-photos";

	/**
	 * Root view returned by onCreate; init clears it and adds exactly one child, either the
	 * summary carousel or the plain "add" tile.
	 */
	private FrameLayout containerView = null;
	private String account_id = null;
	private String rc_id = null;
	private String dateFormat = null;
	private String delimText = null;
	private String todayText = null;
	/**
	 * Placeholders only: onCreate overwrites these three flags, and they decide which columns, row
	 * layouts and dialog sections appear.
	 */
	private boolean enableStock = true;
	private boolean enablePrices = true;
	private boolean enableCapacity = true;

	/**
	 * Reads the account and retail chain ids from term parameters and the column flags from global
	 * parameters, then caches localized strings for the summary views.
	 */
	protected @Override View onCreate(){
		SharedPreferences params = termParams();
		Properties g_params = globalParams();
		this.account_id = Props.get(params, "account.id", null);
		this.rc_id = Props.get(params, "account.retail_chain.id", null);
		this.enableStock = Props.get(g_params, ENABLE_SHELF_STOCK, true);
		this.enablePrices = Props.get(g_params, ENABLE_SHELF_PRICES, false);
		this.enableCapacity = Props.get(g_params, ENABLE_CAPACITY, false);
		this.dateFormat = getString(R.string.locale__date);
		this.delimText = getString(R.string.tag_delim);
		// Lowercased so it reads naturally after the delimiter in the "#n" position label.
		this.todayText = getString(R.string.today).toLowerCase();

		term_route.registerGC(POSITION);
		return containerView = new FrameLayout(baseContext());
	}

	/**
	 * Rebuilds the screen from the journals on every resume, so a document closed in DocumentView
	 * shows up in the carousel when the user returns.
	 */
	protected @Override void onResume(){
		init(readSummary());
	}

	/**
	 * Picks the carousel or the plain tile and registers or drops the route job. Example: two
	 * summaries both read from the local journal leave tban false, so the job is unregistered; one
	 * history-only summary sets tban back to true.
	 */
	private void init(ArrayList<Summary> summary){
		// the job stays needed unless every document comes from the local journal
		boolean tban = true;
		if( summary != null && !summary.isEmpty() ){
			tban = false;
			for( int i = 0, iCount = summary.size(); i < iCount; i++ ){
				if( !summary.get(i).isLocal ){
					tban = true;
					break;
				}
			}
			// Clearing first keeps containerView at a single child even when init runs again after
			// an unlink.
			containerView.removeAllViews();
			containerView.addView(createLayout(summary));
		} else{
			containerView.removeAllViews();
			containerView.addView(createLayout());
		}
		// The job is registered only when some summary is not local or there is none at all, and
		// term_route.neededJob also agrees.
		if( tban && term_route.neededJob(termParams(), DOCTYPE) )
			term_route.registerJob(DOCTYPE, getString(R.string.asp_title));
		else term_route.unregisterJob(DOCTYPE);
	}

	/**
	 * Persists the carousel index as a formatted integer so reopening the terminal returns to the
	 * same record.
	 */
	private void storePosition(int position){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(POSITION, Global.fmtInteger(position));
		putTermParams(params);
	}

	/**
	 * Fallback layout when there are no summaries: a single tile whose click starts newAsp.
	 */
	private View createLayout(){
		View v = inflateBaseView(R.layout.plugin_text1);
		LabelTextView.set(v, R.id.text1, R.string.asp_title);
		v.setOnClickListener(new OnAtomicClickListener(){
			public @Override void onSafeClick(View v){
				newAsp();
			}
		});
		return v;
	}

	/**
	 * Builds the carousel. currentPosition is the shared cursor read by every listener, and the
	 * same locker instance is given to the add, prev, next, gallery and remove listeners.
	 */
	private View createLayout(ArrayList<Summary> summary){
		final Context context = baseContext();
		final LayoutInflater inflater = layoutInflater();
		final SharedPreferences params = termParams();
		final AtomicBoolean locker = new AtomicBoolean();
		final AtomicInteger currentPosition = new AtomicInteger();
		final int size = summary.size();
//////////////////////////////////////////////////////////////////////////////
		final int gototo = Props.get(params, POSITION, 0);
		final int currentIndex = size > gototo ? gototo : 0;
//////////////////////////////////////////////////////////////////////////////
		View v = inflater.inflate(R.layout.term_asp_summary, null, false);
		final View galleryView = v.findViewById(R.id.gallery);
		View addView = v.findViewById(R.id.add);
		View removeView = v.findViewById(R.id.remove);
		View prevView = v.findViewById(R.id.prev);
		View nextView = v.findViewById(R.id.next);
		View alertView = v.findViewById(R.id.alarmLayout);
		TextView placementView = (TextView)v.findViewById(R.id.placement);
		TextView aspView = (TextView)v.findViewById(R.id.asp_type);
		TextView promoView = (TextView)v.findViewById(R.id.promo_type);
		TextView guidView = (TextView)v.findViewById(R.id.guid);
		TextView whenView = (TextView)v.findViewById(R.id.when);
		TextView totalsDocView = (TextView)v.findViewById(R.id.totals);
		final TextView capacityView = (TextView)v.findViewById(R.id.capacity);
		final TextView facingView = (TextView)v.findViewById(R.id.facing);
		final TextView stockView = (TextView)v.findViewById(R.id.stock);
		final TextView extraInfoView = (TextView)v.findViewById(R.id.extraInfo);
		// Fills every field for one summary and moves the cursor. Prev hides at position 0, and
		// next hides when size - position <= 1; with three summaries, position 2 gives 3 - 2 = 1,
		// so next is hidden.
		final Runnable2<Summary, Integer> invalidate =  new Runnable2<Summary, Integer>(){
								
			public @Override void run(Summary s, Integer position){
				LabelTextView.set(guidView, s.guid);
				// Shows a one-based number, then the delimiter and either the word for today or
				// the formatted date; position 0 is shown as "#1".
				LabelTextView.set(whenView, String.format("#%1$d%2$s%3$s", position + 1, delimText,
						(Global.isToday(s.when) ? todayText : String.format(dateFormat, s.when))));
				LabelTextView.set(placementView, simple_t.descr(s.placement));
				LabelTextView.set(aspView, asp_types_t.descr(s.asp_type));
				LabelTextView.set(promoView, simple_t.descr(s.promo_type), true);
				LabelTextView.set(capacityView, Global.fmtInteger(s.sum.capacity));
				LabelTextView.set(facingView, Global.fmtInteger(s.sum.facing));
				LabelTextView.set(stockView, Global.fmtInteger(s.sum.stock));
				LabelTextView.set(extraInfoView, Global.concat(delimText, s.note), true);
				// The alarm row is visible only for summaries that came from the history files
				// rather than the local journal.
				Visibility.set(alertView, s.isLocal ? View.GONE : View.VISIBLE);
				Visibility.set(prevView, position <= 0 ? View.INVISIBLE : View.VISIBLE);
				Visibility.set(nextView, size - position <= 1 ? View.INVISIBLE : View.VISIBLE);
				// The gallery button is disabled when the summary has no photos, so the gallery
				// listener always has something to show.
				galleryView.setEnabled(!s.photos.isEmpty());
				currentPosition.set(position);
				// Storing on every call means the constructor call at the end of createLayout also
				// saves the clamped index.
				storePosition(position);
			}
									
		};
		// Tapping the card opens the current summary in the editor; a Summary is an AspParams
		// built with newData false, so its header cannot be edited there.
		v.setOnClickListener(new OnAtomicClickListener(){

			public @Override void onSafeClick(View v){
				new MainLoader(term_asp.this, summary.get(currentPosition.get())).execute();
			}

		});
		addView.setOnClickListener(new OnAtomicClickListener(locker){

			public @Override void onSafeClick(View v){
				newAsp();
			}

		});
		prevView.setOnClickListener(new OnAtomicClickListener(locker){

			// Moves the cursor back one record; the bound check ignores taps that would leave the
			// list.
			public @Override void onSafeClick(View v){ synchronized( term_asp.class ){
				int position = (currentPosition.get() - 1);
				if( position >= 0 )
					invalidate.run(summary.get(position), position);
			}}

		});
		nextView.setOnClickListener(new OnAtomicClickListener(locker){

			// Moves forward one record; a position equal to size is ignored.
			public @Override void onSafeClick(View v){ synchronized( term_asp.class ){
				int position = (currentPosition.get() + 1);
				if( position < size )
					invalidate.run(summary.get(position), position);
			}}

		});
		galleryView.setOnClickListener(new OnAtomicClickListener(locker){

			// Shows the summary photos with the same header fields as the card.
			public @Override void onSafeClick(View v){
				final Summary s = summary.get(currentPosition.get());
				new GalleryLayout(context, inflater, R.layout.term_asp_gallery, s.photos){

					@Override
					protected void onStartGallery(View baseView, photos_t.Data row){
						LabelTextView.set(baseView, R.id.guid, s.guid);
						LabelTextView.set(baseView, R.id.when,  ( Global.isToday(s.when) ? todayText : String.format(dateFormat, s.when) ));
						LabelTextView.set(baseView, R.id.placement, simple_t.descr(s.placement));
						LabelTextView.set(baseView, R.id.asp_type, asp_types_t.descr(s.asp_type));
						LabelTextView.set(baseView, R.id.promo_type, simple_t.descr(s.promo_type), true);
						LabelTextView.set(baseView, R.id.capacity, Global.fmtInteger(s.sum.capacity));
						LabelTextView.set(baseView, R.id.facing, Global.fmtInteger(s.sum.facing));
						LabelTextView.set(baseView, R.id.stock, Global.fmtInteger(s.sum.stock));
						LabelTextView.set(baseView, R.id.extraInfo, s.note, true);
						term_asp.this.viewImage(new View[]{baseView}, row.bytes, true);
					}

				}.start();
			}

		});
		removeView.setOnClickListener(new OnAtomicClickListener(locker){
						
			// Asks for confirmation, then writes a document that lists each product of the summary
			// with facing 0 and each of its photos by guid, and removes the summary from the
			// carousel.
			public @Override void onSafeClick(View v){
				MessageBox.show(context, R.string.asp_msg3, R.string.asp_unlink, new MessageBox.CallbackImpl(){
								
					public @Override void onPositiveClick(){
						Properties g_params = globalParams();
						SharedPreferences params = termParams();
						Date currentDate = new Date();
						long docId = getDocId();
						Location location = myLoc().get();
						Summary s = summary.get(currentPosition.get());
						// Anonymous document that always reports itself non-empty and valid, so it
						// is written without the checks Document applies.
						DocumentData dd = new DocumentData(params, currentDate, location) {
							
							@Override
							public PacketParams getParams(Date currentDate, Location location, long docId){
								PacketParams p = super.getParams(currentDate, location, docId);
								// The header carries the product count and photo count of the
								// summary, matching the rows and blobs built below.
								p.put("rows", s._products.size());
								p.put("blobs", s.photos.size());
								p.put("asp_guid", s.guid, false);
								p.put("placement_id", simple_t.ID(s.placement), true);
								p.put("asp_type_id", asp_types_t.ID(s.asp_type), true);
								p.put("promo_type_id", simple_t.ID(s.promo_type), true);
								p.put("doc_note", s.note, true);
								return p;
							}
							
							@Override
							public ArrayList<PacketParams> getRows(){
								ArrayList<PacketParams> rows = super.getRows();
								PacketParams row;
								int count = 0;
								// Row numbers start at 0 and follow HashMap iteration order; only
								// the product id and a zero facing are sent.
								for( Map.Entry<String, Summary._Totals> entry: s._products.entrySet() ){
									row = new PacketParams();
									row.put("row_no", count++);
									row.put("prod_id", entry.getKey(), true);
									row.put("facing", 0);
									rows.add(row);
								}
								return rows;
							}
							
							@Override
							public ArrayList<PacketParams> getBlobs(){ 
								ArrayList<PacketParams> blobs = super.getBlobs();
								photos_t.Data row;
								// Only the guid is sent for each photo, without image bytes; null
								// entries are skipped.
								for( int i = 0, iCount = s.photos.size(); i < iCount; ++i ){
									row = s.photos.get(i);
									if( row != null ){
										PacketParams p = new PacketParams();
										p.put("guid", row.guid, false);
										blobs.add(p);
									}
								}
								return blobs;
							}
							
							@Override
							public boolean isEmpty(){ return false; }

							@Override
							public boolean isValid(){ return true; }
						};

						// The frame is built once and the same instance goes to the compiled
						// document and to both journals, keeping the records linked.
						PacketParams frame = dd.getParams(currentDate, location, docId);
						ArrayList<PacketParams> rows = dd.getRows();
						ArrayList<PacketParams> blobs = dd.getBlobs();
						int position = currentPosition.get();

						document_t.getInstance(context, g_params, DOCTYPE).compile(currentDate, frame, rows, blobs);
						user_document_t.getInstance(context, g_params, params, dd.createdDate, DOCTYPE).compile(currentDate, location, docId, s._products.size());
						JournalManager.getInstance(context, DOCTYPE).write(frame, rows);
						JournalManager.getInstance(context, PHOTOS_LOG).write(frame, blobs);

						incrementDocumentCounter();
						Toast.makeText(context, R.string.ondone_msg1, Toast.LENGTH_LONG).show();
						Global.sendBroadcast(context, "com.galnolor.mobile.svc_docs.success");

						// The index is captured before the journal writes; after removal init
						// rebuilds the view, and an emptied list falls through to the plain "add"
						// tile.
						summary.remove(position);
						init(summary);
					}

				});  // end of dialog
			}
		});
		Visibility.set(capacityView, this.enableCapacity ? View.VISIBLE : View.GONE, true);
		Visibility.set(stockView, this.enableStock ? View.VISIBLE : View.GONE, true);
		LabelTextView.set(totalsDocView, Global.fmtInteger(summary.size()));
		invalidate.run(summary.get(currentIndex), currentIndex);
		return v;
	}

	/**
	 * Merges four sources into Summary objects keyed by asp guid: the local DOCTYPE journal, the
	 * local photo journal, then the two history files. Local records are read first, and history
	 * lines for a guid already marked local are ignored, so local data takes priority. Returns
	 * null when nothing is left.
	 */
	private ArrayList<Summary> readSummary(){
		final long startTime = System.currentTimeMillis();
		final Context context = baseContext();
		final ArrayList<Summary> summary = new ArrayList<Summary>();
		final HashMap<String, Summary> idx = new HashMap<String, Summary>();
		final simple_t.List promo_types = simple_t.Load(context, "promo_types");
		final asp_types_t.List asp_types = asp_types_t.Load(context);
		// Keeps only placements referenced by at least one asp type; with no asp types the
		// placement list is null.
		final simple_t.List placements = (asp_types_t.isEmpty(asp_types) ? null :
				simple_t.Load(context, "placements", new simple_t.Comparator(){

							public @Override boolean is(simple_t.Data p){
								asp_types_t.Data atd;
								for( int i = 0, iCount = asp_types.size(); i < iCount; i++ ){
									atd = asp_types.get(i);
									if( atd != null && uids_t.contains(atd.refs, p.id) ){
										return true;
									}
								}
								return false;
							}

						}));
		new PlainText(context, JournalManager.journalName(DOCTYPE), "/profile/logs"){
			protected @Override boolean onParseLine(int position, String[] blocks, int size){
				// 0	1			2			3			4			5			6		8			9		10		11			12		13		14			15
				// when	account_id	asp_guid	placement	asp_type	promo_type	note	prod_id		facing	stock	capacity	price	promo	discount	note
				if( position > 0 && size >= 16 ){
					if( Global.compareID(account_id, blocks[1]) ){
						// The first accepted line for a guid creates the Summary and fixes its
						// header fields; later lines for the same guid only add product totals.
						Summary s = idx.get(blocks[2]);
						if( s == null ){
							s = new Summary(blocks[2], promo_types, placements, asp_types, true);
							s.placement = simple_t.find(placements, blocks[3]);
							s.asp_type = asp_types_t.find(asp_types, blocks[4]);
							s.promo_type = simple_t.find(promo_types, blocks[5]);
							s.note = blocks[6];
							// A summary whose placement or asp type is missing from the
							// directories is dropped, and since it is not indexed, each later line
							// for that guid tries again.
							if( s.placement != null && s.asp_type != null ){
								idx.put(blocks[2], s);
								summary.add(s);
							} else s = null;
						}
						if( s != null ){
							// Totals are keyed by the product id in column 8, and a later line for
							// the same product overwrites the earlier values; when becomes the
							// date of the last accepted line.
							Summary._Totals totals = s._products.get(blocks[8]);
							if( totals == null ){
								totals = new Summary._Totals();
								s._products.put(blocks[8], totals);
							}
							totals.facing = Global.strtoi(blocks[9]);
							totals.stock = Global.strtoi(blocks[10]);
							totals.capacity = Global.strtoi(blocks[11]);
							s.when = Global.strtodate(blocks[0]);
						}
					}
				}
				return true;
			}

		}.load();

		new PlainText(context, JournalManager.journalName(PHOTOS_LOG), "/profile/logs"){
			protected @Override boolean onParseLine(int position, String[] blocks, int size){
				// 0	1			2			3		4
				// when	account_id	asp_guid	guid	bytes
				if( position > 0 && size >= 5 ){
					if( Global.compareID(account_id, blocks[1]) ){
						Summary s = idx.get(blocks[2]);
						// Photo lines attach only to local summaries. An existing guid with an
						// empty file name is removed; an unknown guid with a file name is added;
						// an unknown guid with an empty name is ignored.
						if( s != null && s.isLocal ){
							String guid = blocks[3];
							String fname = blocks[4];
							photos_t.Data p = s.photos.find(guid);
							if( p != null ){
								if( Global.isEmptyString(fname) ){  // marked as deleted
									s.photos.remove(p);
								}
							} else if( !Global.isEmptyString(fname) )
								s.photos.add(new photos_t.Data(Global.getLocalBlobFile(context, fname), guid, false));
						}
					}
				}
				return true;
			}

		}.load();
//////////////////////////////////////////////////////////////////////////////
		new PlainText(context, "asps_history"){
			protected @Override boolean onParseLine(int position, String[] blocks, int size){
				// 0	1			2			3			4			5			6		7			8		9		10
				// when	account_id	asp_guid	placement	asp_type	promo_type	note	prod_id		facing	stock	capacity
				if( position > 0 && size >= 16 ){
					if( Global.compareID(account_id, blocks[1]) ){
						if( Global.strtob(blocks[15]) ){
							Summary s = idx.get(blocks[2]);
							if( s == null ){
								s = new Summary(blocks[2], promo_types, placements, asp_types, false);
								s.placement = simple_t.find(placements, blocks[3]);
								s.asp_type = asp_types_t.find(asp_types, blocks[4]);
								s.promo_type = simple_t.find(promo_types, blocks[5]);
								s.note = blocks[6];
								if( s.placement != null && s.asp_type != null ){
									idx.put(blocks[2], s);
									summary.add(s);
								} else s = null;
							}
							// A guid already built from the local journal keeps its local totals
							// and is not mixed with history rows.
							if( s != null && !s.isLocal ){
								Summary._Totals totals = s._products.get(blocks[7]);
								if( totals == null ){
									totals = new Summary._Totals();
									s._products.put(blocks[7], totals);
								}
								totals.facing = Global.strtoi(blocks[8]);
								totals.stock = Global.strtoi(blocks[9]);
								totals.capacity = Global.strtoi(blocks[10]);
								s.when = Global.strtodate(blocks[0]);
							}
						}
					}
				}
				return true;
			}

		}.load();

		new PlainText(context, "asps2_history"){
			protected @Override boolean onParseLine(int position, String[] blocks, int size){
				// 0	1			2				3			4		5
				// when	account_id	asp_guid		photo_guid	image	isRecentData
				if( position > 0 && size >= 6 ){
					if( Global.compareID(account_id, blocks[1]) ){
						Summary s = idx.get(blocks[2]);
						// History photos are added only for history summaries, only when the
						// column-5 flag is true and the line date matches the summary date by
						// Global.compareDate.
						if( s != null && !s.isLocal && Global.strtob(blocks[5]) &&
							Global.compareDate(s.when, Global.strtodate(blocks[0])) == 0 ){
							s.photos.add(new photos_t.Data(Global.getBlobFile(context, blocks[4]), blocks[3], true));
						}
					}
				}
				return true;
			}

		}.load();
//////////////////////////////////////////////////////////////////////////////
		ArrayList<Summary> removable = new ArrayList<Summary>();
		// Totals per summary; capacity is weighted by facing. Example: product A with capacity 4
		// and facing 2 and product B with capacity 0 and facing 3 give capacity 8 and facing 5.
		for( Summary s: summary ){
			for( Map.Entry<String, Summary._Totals> entry: s._products.entrySet() ){
				Summary._Totals totals = entry.getValue();
				s.sum.capacity += (totals.capacity * totals.facing);
				s.sum.facing += totals.facing;
				s.sum.stock += totals.stock;
			}
			// Summaries with no facing and no stock are dropped from the carousel.
			if( s.sum.facing == 0 && s.sum.stock == 0 ){
				removable.add(s);
			}
		}
		for( Summary s: removable ){
			summary.remove(s);
		}
		// The comparator returns R - L with local = 0 and history = 1, so history summaries sort
		// before local ones; Collections.sort is stable, so each group keeps its read order.
		Collections.sort(summary, new Comparator<Summary>(){

			public @Override int compare(Summary left, Summary right){
				int L = (left.isLocal ? 0 : 1);
				int R = (right.isLocal ? 0 : 1);
				return R - L;
			}

		});
		Log.i("GALNOLOR", String.format("term_%1$s/summary: L = %2$.2f sec.", DOCTYPE, 0.001*(System.currentTimeMillis() - startTime)));
		// Returning null for an empty list lets init take its fallback branch, the same as for an
		// empty list.
		return summary.isEmpty() ? null : summary;
	}
	
	// -------------------- DOCUMENT ----------------------
	private void afterExecute(Document doc){
		if( doc != null && !doc.vf.isEmpty() ){
			switchToMainLayout( new DocumentView(doc) );
		} else {
			Toast.makeText(baseContext(), R.string.products_empty, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts a new record with a random guid and newData true; placements are filtered the same
	 * way as in readSummary.
	 */
	private void newAsp(){
		final Context context = baseContext();
		asp_types_t.List asp_types = asp_types_t.Load(context);
		AspParams params = new AspParams(
						UUID.randomUUID().toString(), 
						simple_t.Load(context, "promo_types"), 
						(asp_types_t.isEmpty(asp_types) ? null :
							simple_t.Load(context, "placements", new simple_t.Comparator(){

								public @Override boolean is(simple_t.Data p){
									asp_types_t.Data atd;
									for( int i = 0, iCount = asp_types.size(); i < iCount; i++ ){
										atd = asp_types.get(i);
										if( atd != null && uids_t.contains(atd.refs, p.id) ){
											return true;
										}
									}
									return false;
								}

							})), 
						asp_types, 
						true);
		// Without a placement to choose there is nothing to build, so a message is shown and the
		// dialog is not opened.
		if( simple_t.isEmpty(params._placements) ){
			Toast.makeText(context, R.string.asp_notexist, Toast.LENGTH_LONG).show();
		} else
			paramsDialog(params, new Runnable1<AspParams>(){
								
				@Override
				public void run(AspParams params){
					// Saving the dialog loads the catalog for the new parameters in MainLoader and
					// opens the editor.
					new MainLoader(term_asp.this, params).execute();
				}
								
			}).show();
	}

	/**
	 * Edits placement, asp type, promo type and note in place on x, then hands x to owner on save.
	 * It serves both newAsp and the header click in DocumentView; loaded is true when x already
	 * has a placement and asp type.
	 */
	private EmbeddedDialog paramsDialog(AspParams x, Runnable1<AspParams> owner){
		final Context context = baseContext();
		final LayoutInflater inflater = layoutInflater();
		boolean loaded = ( x.placement != null && x.asp_type != null );
		final EmbeddedDialog builder = new EmbeddedDialog(context, "asp-paramsDialog");
		View baseView = inflateBaseView(R.layout.term_asp_new);

		final Spinner placementsView = (Spinner)baseView.findViewById(R.id.placements);
		final Spinner asp_typeView = (Spinner)baseView.findViewById(R.id.asp_type);
		final Spinner promoView = (Spinner)baseView.findViewById(R.id.promo_type);
		final EditText noteView = (EditText)baseView.findViewById(R.id.note);
		final TextView tooltipView = (TextView)baseView.findViewById(R.id.tooltip);
		final View ln0 = baseView.findViewById(R.id.ln0);
		
		// Save is enabled only with a placement, an asp type and a non-empty note.
		final Runnable updateBtns = new Runnable(){
								
			public @Override void run(){
				builder.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
					( x.placement != null && x.asp_type != null && !Global.isEmptyString(x.note) )
				);
			}
			
		};

		// Stores the chosen asp type and shows its extra info as the tooltip.
		final Runnable1<asp_types_t.Data> aspTypeCB = new Runnable1<asp_types_t.Data>(){
			public @Override void run(asp_types_t.Data atd){
				x.asp_type = atd;
				LabelTextView.set(tooltipView, asp_types_t.extraInfo(x.asp_type), true);
			}
		};

		// Choosing a placement narrows the asp types with copyIf. A single match is selected
		// directly with a plain adapter; otherwise a prompted adapter keeps the current type only
		// if it is still in the narrowed list, else clears it. A null placement clears the type
		// and hides the type row.
		final Runnable1<simple_t.Data> placementCB = new Runnable1<simple_t.Data>(){
			public @Override void run(simple_t.Data p){
				x.placement = p;
				if( x.placement == null ){
					x.asp_type = null;
					Visibility.set(ln0, View.GONE);
				} else {
					asp_types_t.List atl = asp_types_t.copyIf( x._asp_types, x.placement );
					if( asp_types_t.size(atl) == 1 ){
						AspTypesSpinnerAdapter.set(context, inflater, asp_typeView, atl);
						aspTypeCB.run(atl.get(0));
					} else {
						asp_types_t.Data atd = (asp_types_t.contains(atl, x.asp_type) ? x.asp_type : null);
						AspTypesPromptedSpinnerAdapter.set(context, inflater, asp_typeView, atl, atd);
						aspTypeCB.run(atd);
					}
					Visibility.set(ln0, View.VISIBLE);
				}
			}
		};

		// Editing an existing header preselects the placement and restores the type tooltip and
		// note.
		if( loaded ){
			SimpleSpinnerAdapter.set(context, inflater, placementsView, x._placements, x.placement);
			aspTypeCB.run(x.asp_type);
			noteView.setText(x.note);
			Visibility.set(ln0, View.VISIBLE);
		} else { 
			// With a single placement it is preselected; with several the user must pick one, and
			// the type row stays hidden.
			if( x._placements.size() == 1 ){
				SimpleSpinnerAdapter.set(context, inflater, placementsView, x._placements);
				placementCB.run(x._placements.get(0));
			} else {
				SimplePromptedSpinnerAdapter.set(context, inflater, placementsView, x._placements); 
				placementCB.run(null);
			}
		}
		// The promo spinner is hidden when no promo types were loaded.
		if( x._promo_types != null ){
			SimpleSpinnerAdapter.set(context, inflater, promoView, x._promo_types, x.promo_type);
		} else Visibility.set(promoView, View.GONE, true);

		final DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener(){
			
			// Showing and dismissing attach and detach the dialog from the host, so the two
			// listeners must stay paired.
			public @Override void onDismiss(DialogInterface di){
				detachEmbeddedDialog((EmbeddedDialog)di);
			}

		};

		builder.setOnDismissListener(onDismissListener);
		builder.setOnShowListener(new DialogInterface.OnShowListener(){
			public @Override void onShow(DialogInterface di){
				attachEmbeddedDialog((EmbeddedDialog)di);
			}});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
								
			public @Override void onClick(DialogInterface di, int which){
				di.dismiss();
			}
								
		});
		// The positive button reads "save" when editing and "add" for a new record.
		builder.setPositiveButton(( loaded ? R.string.save : R.string.add ), new DialogInterface.OnClickListener(){
									
			public synchronized @Override void onClick(DialogInterface di, int which){
				// Dismissing before calling owner closes the dialog before the loader or the
				// header refresh runs.
				di.dismiss();
				owner.run(x);
			}
									
		});

		
		// Each selection change updates x and rechecks the save button.
		placementsView.setOnItemSelectedListener(new Watcher.SW(){
								
			protected @Override void onRefresh(Object item){
				placementCB.run((simple_t.Data)item);
				updateBtns.run();
			}
								
		});
									
		asp_typeView.setOnItemSelectedListener(new Watcher.SW(){
								
			protected @Override void onRefresh(Object item){
				aspTypeCB.run((asp_types_t.Data)item);
				updateBtns.run();
			}
								
		});

		promoView.setOnItemSelectedListener(new Watcher.SW(){
								
			protected @Override void onRefresh(Object item){
				x.promo_type = (simple_t.Data)item;
				updateBtns.run();
			}
								
		});

		// The note is stored untrimmed here, so a space-only note still counts as non-empty for
		// the save check.
		noteView.addTextChangedListener(new Watcher.TW(){
									
			protected @Override void onRefresh(String str){
				x.note = str;
				updateBtns.run();
			}
									
		});
		EditCleanupListener.set(noteView);
		builder.setTitle(R.string.asp_new);
		builder.setView(baseView);
		// Sets the initial save state from the preset values before the dialog is shown.
		updateBtns.run();
		return builder;
	}

	/**
	 * Builds the Document for one asp guid. All lookup maps are filled before products_t.Load,
	 * because the callback in p_params reads speclist and containers to filter products and the
	 * other maps to attach Params. Returns null when no product (non-folder) is loaded.
	 */
	private Document execute(AspParams x){
		final Context context = baseContext();
		final long startTime = System.currentTimeMillis();
		final presence_t.List products = new presence_t.List();
		final vf_products_t.List vf = new vf_products_t.List();
		final HashSet<String> speclist = new HashSet<String>();
		final HashMap<String, Container> containers = new HashMap<String, Container>();
		final HashMap<String, ArrayList<History>> p_logs = new HashMap<String, ArrayList<History>>();
		final HashMap<String, Agreement4> agreements4 = new HashMap<String, Agreement4>();
		final HashMap<String, Double> rrps = new HashMap<String, Double>(); 
		final HashMap<String, Integer> caps = new HashMap<String, Integer>();
		final HashMap<String, Integer> totalStocks = new HashMap<String, Integer>();
		final HashMap<String, StockHistory> outletStocks = new HashMap<String, StockHistory>();
		final photos_t.List photos = new photos_t.List();
		Document doc = null;
/////////////////////////////////////////////////////////////////////
		products_t.List p_products;
		products_t.Cookie p_params = new products_t.Cookie();
		p_params.highlights = highlights_t.Load(context, account_id);
		p_params.signals = signals_t.Load(context, account_id);
		p_params.plu_codes = plu_codes_t.Load(context, rc_id);
		p_params.brands = brands_t.Load(context, manufacturers_t.Load(context));
		p_params.categories = simple_t.Load(context, "categories");
		p_params.cb = new products_t.Callback(){

			// Keeps folders, keeps everything when the outlet speclist is empty, and otherwise
			// keeps products on the speclist or already recorded for this asp.
			public @Override boolean is(String prod_id, short ftype){
				return ( ftype != 0 || speclist.isEmpty() || speclist.contains(prod_id) || containers.containsKey(prod_id) );
			}

			// Drops products of competitor manufacturers unless they are already recorded for this
			// asp; folders and products without a manufacturer pass.
			public @Override boolean is(products_t.Data p){
				return ( p.ftype != 0 || p.manuf == null || !p.manuf.competitor || containers.containsKey(p.prod_id) );
			}

			// Attaches the per-product bundle; any map without an entry contributes null.
			public @Override Object params(products_t.Data p){
				return Params.createInstance(p_logs.get(p.prod_id), agreements4.get(p.prod_id), rrps.get(p.prod_id), caps.get(p.prod_id), totalStocks.get(p.prod_id), outletStocks.get(p.prod_id));
			}

		};

//////////////////////////////////////////////////////////////////////////////
		new PlainText(context, "speclist"){

			// Speclist lines are matched on the outlet id in column 0.
			protected @Override boolean onParseLine(int position, String[] blocks, int size){
				// 0	1
				// outlet_id	prod_id
				if( position > 0 && size >= 2 ){
					if( Global.compareID(account_id, blocks[0]) ){
						speclist.add(blocks[1]);
					}
				}
				return true;
			}

		}.load();
//////////////////////////////////////////////////////////////////////////////
		new PlainText(context, JournalManager.journalName(DOCTYPE), "/profile/logs"){
			protected @Override boolean onParseLine(int position, String[] blocks, int size){
				// 0	1			2			3			4			5			6		8			9		10		11			12		13		14			15
				// when	account_id	asp_guid	placement	asp_type	promo_type	note	prod_id		facing	stock	capacity	price	promo	discount	note
				if( position > 0 && size >= 16 ){
					if( Global.compareID(account_id, blocks[1]) ){
						// Only lines of this asp guid are used. Each product gets one Container;
						// the first line creates each value and later lines update it with def, so
						// the last line for a product decides.
						if( Global.compareID(x.guid, blocks[2]) ){
							Container p = containers.get(blocks[8]);
							if( p == null ){
								p = new Container();
								containers.put(blocks[8], p);
							}

							if( p.facing != null ) p.facing.def(Global.strtoi(blocks[9]), false);
							else p.facing = qty_t.createInstance(Global.strtoi(blocks[9]), false);
							if( p.stock != null ) p.stock.def(Global.strtoi(blocks[10]), false);
							else p.stock = qty_t.createInstance(Global.strtoi(blocks[10]), false);
							if( p.capacity != null ) p.capacity.def(Global.strtoi(blocks[11]), false);
							else p.capacity = qty_t.createInstance(Global.strtoi(blocks[11]), false);
							if( p.price != null ) p.price.def(Global.strtof(blocks[12]), false);
							else p.price = currency_t.createInstance(Global.strtof(blocks[12]), false);
							if( p.promo != null ) p.promo.def(Global.strtof(blocks[13]), false);
							else p.promo = currency_t.createInstance(Global.strtof(blocks[13]), false);
							if( p.discount != null ) p.discount.def(Global.strtob(blocks[14]), false);
							else p.discount = bool_t.createInstance(Global.strtob(blocks[14]), false);
							if( p.note != null ) p.note.def(blocks[15], false);
							else p.note = note_t.createInstance(blocks[15], false);
						}
					}
				}
				return true;
			}

		}.load();

		// Rebuilds this asp's photo list from the journal: an empty file name removes a known
		// guid, a repeated guid with a file name is marked as already saved, and a new guid with a
		// file name is added.
		new PlainText(context, JournalManager.journalName(PHOTOS_LOG), "/profile/logs"){
			protected @Override boolean onParseLine(int position, String[] blocks, int size){
				// 0	1			2			3		4
				// when	account_id	asp_guid	guid	bytes
				if( position > 0 && size >= 5 ){
					if( Global.compareID(account_id, blocks[1]) ){
						if( Global.compareID(x.guid, blocks[2]) ){
							String guid = blocks[3];
							String fname = blocks[4];
							photos_t.Data p = photos.find(guid);
							if( p != null ){
								if( Global.isEmptyString(fname) ){
									photos.remove(p);
								} else p.saveNeeded(false);
							} else if( !Global.isEmptyString(fname) ) photos.add(new photos_t.Data(Global.getLocalBlobFile(context, fname), guid, false));
						}
					}
				}
				return true;
			}

		}.load();
//////////////////////////////////////////////////////////////////////////////
		new PlainText(context, "asps_history"){
			protected @Override boolean onParseLine(int position, String[] blocks, int size){
				// 0	1			2			3			4			5			6		7			8		9		10
				// when	account_id	asp_guid	placement	asp_type	promo_type	note	prod_id		facing	stock	capacity
				if( position > 0 && size >= 16 ){
					if( Global.compareID(account_id, blocks[1]) ){
						if( Global.compareID(x.guid, blocks[2]) ){
							// Appends one History per line in file order, reading price, promo,
							// discount, note and the recent flag from columns 11 to 15.
							String prodId = blocks[7];
							ArrayList<History> hr = p_logs.get(prodId);
							if( hr == null ){
								hr = new ArrayList<History>();
								p_logs.put(prodId, hr);
							}
							History h = new History(
								Global.strtodate(blocks[0]),
								Global.strtoi(blocks[8]), Global.strtoi(blocks[9]),
								Global.strtof(blocks[11]), Global.strtof(blocks[12]), Global.strtob(blocks[13]),
								blocks[14],
								Global.strtob(blocks[15])
							);
							hr.add(h);

							// Keeps the first positive capacity seen for each product; zero or
							// negative values are skipped so a later line can still supply one.
							if( !caps.containsKey(prodId) ){
								int capacity = Global.strtoi(blocks[10]);
								if( capacity > 0 )
									caps.put(prodId, Integer.valueOf(capacity));
							}
						}
					}
				}
				return true;
			}

		}.load();

///////////////////////////// agreements4 ////////////////////////////////////
		if( enablePrices ){
			// Agreement lines are matched on the outlet id and keyed by product; a later line for
			// the same product replaces the earlier one.
			new PlainText(context, "agreements4"){
				protected @Override boolean onParseLine(int position, String[] blocks, int size){
					// 0	1			  2		3			 4      5
					// outlet_id	prod_id	name	date_b	date_e	extra_info
					if( position > 0 && size >= 6 ){
						if( Global.compareID(account_id, blocks[0]) ){
							agreements4.put(blocks[1], new Agreement4(
										blocks[2],
										Global.strtodate(blocks[3]), 
										Global.strtodate(blocks[4]),
										blocks[5]));
						}
					}
					return true;
				}

			}.load();
		}
/////////////////////////// recom_retail_prices //////////////////////////////
		if( enablePrices ){
			// A later matching line replaces the rrp for the same product.
			new PlainText(context, "recom_retail_prices"){
				protected @Override boolean onParseLine(int position, String[] blocks, int size){
					// 0				1		2
					// outlet_id	prod_id	rrp
					if( position > 0 && size >= 3 ){
						if( Global.isEmptyString(blocks[0]) || // an empty outlet_id applies to every outlet
							Global.compareID(account_id, blocks[0]) ){
							rrps.put(blocks[1], Global.strtof(blocks[2]));
						}
					}
					return true;
				}

			}.load();
		}
/////////////////////////// outlet_stocks ////////////////////////////////////
		new PlainText(context, "outlet_stocks"){
			protected @Override boolean onParseLine(int position, String[] blocks, int size){
				// 0	1		2		3		4
				// outlet_id	prod_id	date	qty	inout
				if( position > 0 && size >= 5 ){
					// Keeps the last stock line per product for this outlet.
					if( Global.compareID(account_id, blocks[0]) ){
						outletStocks.put(blocks[1], new StockHistory(Global.strtodate(blocks[2]), Global.strtoi(blocks[3]), Global.strtob(blocks[4])));
					}
				}
				return true;
			}

		}.load();
//////////////////////////////////////////////////////////////////////////////
		new PlainText(context, JournalManager.journalName("stock"), "/profile/logs"){

			// Totals from the local stock journal. These are not tied to this asp guid. Column 3
			// is the product and column 4 the quantity, and the last row read wins.
			protected @Override boolean onParseLine(int position, String[] blocks, int size){
				// when	account_id	doc_id	prod_id	qty
				if( position > 0 && size >= 5 ){
					if( Global.compareID(account_id, blocks[1]) ){
						totalStocks.put(blocks[3], Global.strtoi(blocks[4]));
					}
				}
				return true;
			}

		}.load();
//////////////////////////////////////////////////////////////////////////////
		if( (p_products = products_t.Load(context, p_params)) != null && 
			!p_products.isEmpty() && p_products.sizeWithoutFolders() > 0 ){

			for( products_t.Data o: p_products ){
				// Only non-folder products become rows. A product already recorded for this asp is
				// built from its Container; otherwise the first History read for it is used when
				// it is marked recent and has facing or stock. Both kinds are created with
				// removable false.
				if( o.ftype == 0 ){
					if( containers.containsKey(o.prod_id) )
						products.add(new presence_t.Data(o, containers.get(o.prod_id), false, this.enableStock, this.enablePrices, this.enableCapacity));
					else if( o.params != null ){
						ArrayList<History> hr = ((Params)o.params).log;
						History h;
						if( hr != null && !hr.isEmpty() && (h = hr.get(0)) != null && h._isRecentData &&
							(h.facing > 0 || h.stock > 0) ){
							products.add(new presence_t.Data(o, h, false, this.enableStock, this.enablePrices, this.enableCapacity));
						}
					}
				}
			}

			// Product views shown by the editor; attachSignalView later looks up
			// "#vf_signals/<id>" in this same list.
			vf.add( vf_products_t.vf_all(context, p_products) );
			vf.add( vf_products_t.vf_matrix(context, p_products, account_id) );
			vf.add( vf_products_t.vf_priorities(context, p_products) );
			vf.add( vf_products_t.vf_sales(context, p_products, account_id) );
			vf.add( vf_products_t.vf_novelties(context, p_products) );
			vf.add( vf_products_t.vf_promo(context, p_products) );
			vf.add( vf_products_t.vf_signals(context, p_products) );
			vf.add( vf_products_t.vf_available(context, p_products, available_products_t.Load(context, account_id)) );
			vf.add( vf_products_t.vf_other(context, p_products, account_id) );
			vf.add( vf_products_t.hierarchy(p_products) );
			
			// The document exists only when products loaded; otherwise null reaches afterExecute
			// and a toast is shown.
			doc = new Document(x, products, photos, vf, p_products);
		}
		Log.i("GALNOLOR", String.format("term_%1$s: L = %2$.2f sec.", DOCTYPE, 0.001*(System.currentTimeMillis() - startTime)));
		return doc;
	}

	public @Override int getSupportedScreens(){
		return MAIN_SCREEN_ACTIVITY;
	}
	// --------------------------------- Document ---------------------------------
	private class Document extends DocumentData {
		final AspParams params;
		final presence_t.List rows;
		final photos_t.List photos;
		final photos_t.List gc;
		final vf_products_t.List vf;
		final products_t.List products;
		final products_t.Index barcodesIndex;

		Document(AspParams params, presence_t.List rows, photos_t.List photos, vf_products_t.List vf, products_t.List products){
			// The base is created with the current date and location; createdDate is later passed
			// to user_document_t on close.
			super(term_asp.this.termParams(), new Date(), term_asp.this.myLoc().get());
			this.params = params;
			this.rows = rows;
			this.photos = photos;
			this.gc = new photos_t.List();
			this.vf = vf;
			this.products = products;
			this.barcodesIndex = products_t.barcodesIndex(products);
		}
		
		public @Override PacketParams getParams(Date currentDate, Location location, long docId){
			PacketParams p = super.getParams(currentDate, location, docId);
			// Counts only valid rows, matching the rows actually emitted by getRows, and counts
			// photos plus deleted photos as blobs.
			p.put("rows", rows());
			p.put("blobs", photos.rows() + gc.size());
			p.put("asp_guid", params.guid, false);
			p.put("placement_id", simple_t.ID(params.placement), true);
			p.put("asp_type_id", asp_types_t.ID(params.asp_type), true);
			p.put("promo_type_id", simple_t.ID(params.promo_type), true);
			p.put("doc_note", params.note, true);
			return p;
		}
		
		public @Override ArrayList<PacketParams> getRows(){ 
			ArrayList<PacketParams> rows = super.getRows();
			PacketParams p;
			presence_t.Data row;
			// row_no counts emitted rows only. Example: rows 0 invalid, 1 valid, 2 valid give
			// row_no 0 and 1.
			for( int i = 0, iCount = this.rows.size(), j = 0; i < iCount; i++ ){
				row = this.rows.get(i);
				if( row.isValid() ){
					p = new PacketParams();
					p.put("row_no", j++);
					p.put("prod_id", row.p.prod_id, true);
					p.put("facing", row.facing.get());
					if( row.enableStock )
						p.put("stock", row.stock.get());
					if( row.enablePrices ){
						Params pp = (Params)row.p.params;
						// Price and promo are sent only when positive, discount only alongside a
						// positive promo, and rrp whenever the product has a Params bundle.
						if( row.price.get() > 0 ) p.put("price", row.price, 2);
						if( row.promo.get() > 0 ) p.put("promo", row.promo, 2);
						if( !row.note.isEmpty() ) p.put("note", row.note.get(), true);
						if( row.promo.get() > 0 ) p.put("discount", row.discount);
						if( pp != null ) p.put("rrp", pp.rrp, 2);
					}
					if( row.enableCapacity )
						p.put("capacity", row.capacity.get());
					// scratch is the history date of a row not yet edited; set() clears it, so
					// edited rows carry a null date.
					p.put("scratch", Global.fmtDate(row.scratch), false);
					rows.add(p);
				}
			}
			return rows;
		}
		
		/**
		 * Deleted photos are sent by guid only, followed by photos that still need saving with
		 * their bytes.
		 */
		public @Override ArrayList<PacketParams> getBlobs(){ 
			ArrayList<PacketParams> blobs = super.getBlobs();
			PacketParams p;
			photos_t.Data row;
			for( int i = 0; i < gc.size(); i++ ){
				row = gc.get(i);
				if( row != null ){
					p = new PacketParams();
					p.put("guid", row.guid, false);
					blobs.add(p);
				}
			}
			for( int i = 0; i < photos.size(); i++ ){
				row = photos.get(i);
				if( row != null && row.saveNeeded() ){
					p = new PacketParams();
					p.put("guid", row.guid, false);
					p.put(row.bytes);
					blobs.add(p);
				}
			}
			return blobs;
		}
		
		/**
		 * Empty means no valid row and no photo waiting to be saved.
		 */
		public @Override boolean isEmpty(){
			return !rows.isValid() && !photos.saveNeeded();
		}
		
		/**
		 * Valid needs a valid row, or at least some rows together with new or deleted photos;
		 * additionally no row may be incomplete, no photo corrupted, and at least one photo
		 * attached. Example: valid rows but no photos fail on incompletePhotos.
		 */
		public @Override boolean isValid(){
			return (
				( rows.isValid() || ( !rows.isEmpty() && ( photos.saveNeeded() || !gc.isEmpty() ) ) ) &&
				!rows.incompleteData() &&
				!photos.isCorrupted() &&
				!incompletePhotos()
			);
		}
		
		int rows(){
			return rows.rows();
		}

		/**
		 * True when no photo is attached; this drives the asp_msg1 alert and blocks isValid.
		 */
		boolean incompletePhotos(){
			return photos.isEmpty();
		}

	}
	// --------------------------------- DocumentView ---------------------------------
	private class DocumentView extends DocumentLayout_L_products {
		private final Document doc;
		private final String totalsFormat;
		private final String incompleteFormat;
		private final String signalFormat;
		private final String photosFormat;
		private final TextView capacityView;
		private final TextView facingView;
		private final TextView stockView;
		private final View galleryView;
		private final TextView photosView;
		private final View corruptedView;
		private final View incompletedView;

		/**
		 * Order matters: every final field is assigned before changeStatus, which reads them, and
		 * postInit runs after all warning and facility views are attached.
		 */
		DocumentView(Document doc){
			super(term_asp.this.baseContext(), term_asp.this.layoutInflater(), doc.vf, doc.barcodesIndex, R.string.presence_title);
			View params_v = term_asp.this.inflateBaseView(R.layout.term_asp_params);
			View photos_v = term_asp.this.inflateBaseView(R.layout.document_photos);
			final DocumentView this_ = this;
			View cameraView = photos_v.findViewById(R.id.camera);
			TextView alertView = (TextView)photos_v.findViewById(R.id.alert);
			TextView asp_typeView = (TextView)params_v.findViewById(R.id.asp_type);
			TextView placementView = (TextView)params_v.findViewById(R.id.placement);
			TextView promoView = (TextView)params_v.findViewById(R.id.promo_type);
			TextView extraInfoView = (TextView)params_v.findViewById(R.id.extraInfo);

			final simple_t.List signals = new simple_t.List();
			final Runnable1<AspParams> paramsRunnable = new Runnable1<AspParams>(){
				
				public @Override void run(AspParams p){
					LabelTextView.set(asp_typeView, asp_types_t.descr(p.asp_type));
					LabelTextView.set(placementView, simple_t.descr(p.placement));
					LabelTextView.set(promoView, simple_t.descr(p.promo_type), true);
					LabelTextView.set(extraInfoView, Global.concat(delimText, p.note), true);
				}
			
			};

			this.doc = doc;
			this.totalsFormat = term_asp.this.getString(R.string.document_totals);
			this.incompleteFormat = term_asp.this.getString(R.string.presence_incomplete);
			this.signalFormat = term_asp.this.getString(R.string.signal_warning);
			this.photosFormat = context.getString(R.string.attached_photos_info);
			this.capacityView = (TextView)params_v.findViewById(R.id.capacity);
			this.facingView = (TextView)params_v.findViewById(R.id.facing);
			this.stockView = (TextView)params_v.findViewById(R.id.stock);
			this.galleryView = photos_v.findViewById(R.id.gallery);
			this.photosView = (TextView)photos_v.findViewById(R.id.photoSize);
			this.corruptedView = photos_v.findViewById(R.id.corruptedPhotos);
			// The alert row is the parent of alertView, so the whole row is hidden or shown by
			// changeStatus.
			this.incompletedView = (View)alertView.getParent();
			Visibility.set(capacityView, enableCapacity ? View.VISIBLE : View.GONE, true);
			Visibility.set(stockView, enableStock ? View.VISIBLE : View.GONE, true);
			LabelTextView.set(alertView, context.getString(R.string.asp_msg1));
			cameraView.setOnClickListener(new OnAtomicClickListener(){

				public @Override void onSafeClick(View v){
					this_.startCameraPreview();
				}

			});
			galleryView.setOnClickListener(new OnAtomicClickListener(){

				public @Override void onSafeClick(View v){
					this_.startPhotoGallery();
				}

			});
			// The header can be edited only for new records; records opened from the carousel have
			// newData false.
			if( doc.params.newData )
				params_v.setOnClickListener(new OnAtomicClickListener(){
																		
					public @Override void onSafeClick(View v){
						paramsDialog(doc.params, paramsRunnable).show();
					}
																		
				});
//////////////////////////////////////////////////////////////////////
			products_t.Data prod;
			signals_t.Data sig;
			// Collects each signal type once, compared by id, across all loaded products.
			for( int i = 0, iRC = doc.products.size(), sRC; i < iRC; i++ ){
				prod = doc.products.get(i);
				sRC = prod.signals == null ? 0 : prod.signals.size();
				for( int j = 0; j < sRC; j++ ){
					sig = prod.signals.get(j);
					if( sig != null && sig.type != null && !simple_t.contains(signals, sig.type.id) )
						signals.add(sig.type);
				}
			}
//////////////////////////////////////////////////////////////////////
			for( int i = 0, iCount = (signals.isEmpty() ? 0 : signals.size()); i < iCount; i++ )
				attachSignalView(signals.get(i));
			paramsRunnable.run(doc.params);
			attachWarningView("9-asp-config", params_v);
			attachFacilityView("1-photos", photos_v);
			postInit();
			changeStatus();
		}
		
		/**
		 * Hides the keyboard before returning to the main layout.
		 */
		protected @Override void back(){
			super.back();
			hideSoftKeyboard(baseView);
			switchToMainLayout();
		}

		protected @Override boolean isValidDocument(){
			return doc.isValid();
		}

		protected @Override boolean isEmptyDocument(){
			return doc.isEmpty();
		}
		
		/**
		 * Writes the same frame to the compiled document and both journals, then increments the
		 * document counter.
		 */
		protected @Override void onCloseDocument(){
			Date currentDate = new Date();
			long docId = term_asp.this.getDocId();
			Location location = term_asp.this.myLoc().get();
			PacketParams frame = doc.getParams(currentDate, location, docId);
			ArrayList<PacketParams> rows = doc.getRows();
			ArrayList<PacketParams> blobs = doc.getBlobs();
			document_t.getInstance(context, term_asp.this.globalParams(), DOCTYPE).compile(currentDate, frame, rows, blobs);
			user_document_t.getInstance(context, term_asp.this.globalParams(), term_asp.this.termParams(), doc.createdDate, DOCTYPE).compile(currentDate, location, docId, doc.rows());
			JournalManager.getInstance(context, DOCTYPE).write(frame, rows);
			JournalManager.getInstance(context, PHOTOS_LOG).write(frame, blobs);
			term_asp.this.incrementDocumentCounter();
		}

		/**
		 * Shows the valid-row total and, when any row is incomplete, how many.
		 */
		protected @Override Spanned extraInfo(){
			ArrayList<String> infoText = new ArrayList<String>();
			infoText.add(String.format(totalsFormat, doc.rows.rows()));
			int count = 0;
			for( int i = 0, iCount = doc.rows.size(); i < iCount; i++ )
				if( doc.rows.get(i).incompleteData() ) count++;
			if( count > 0 ) infoText.add(String.format(incompleteFormat, count));
			return Html.fromHtml(TextUtils.join(delimText, infoText));
		}
		
		protected @Override int docRows(){
			return doc == null ? 0 : doc.rows.size();
		}

		protected @Override Object docItem(int position){ return doc.rows.get(position); }

		/**
		 * Row view for the document list. The drop button is withheld when a non-removable row has
		 * no facing or stock, since there is nothing to clear.
		 */
		protected @Override View docView(int position, View convertView, ViewGroup parent){
			presence_t.Data p = doc.rows.get(position);
			Row holder;
			if( convertView == null ){
				convertView = inflater.inflate(rowLayout(), parent, false);
				holder = new Row(context, convertView);
				convertView.setTag(holder);
			} else holder = (Row)convertView.getTag();
			holder.set(p, position % 2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even, 
						!p.removable && p.facing.get() <= 0 && p.stock.get() <= 0 ? 
						null : 
						new OnAtomicClickListener(){

					public @Override void onSafeClick(View v){
						// Non-removable rows skip removal and are only zeroed; removable rows are
						// zeroed only after removal from the list succeeds.
						if( !p.removable || doc.rows.remove(p) ){
							p.suppress();
							invalidate();
						}
					}

				});
			return convertView;
		}

		/**
		 * Row view for the catalog list, paired with the document row for the same product when
		 * there is one.
		 */
		public @Override View prodView(int position, View convertView,  ViewGroup parent){
			Row holder;
			if( convertView == null ){
				convertView = inflater.inflate(rowLayout(), parent, false);
				holder = new Row(context, convertView);
				convertView.setTag(holder);
			} else holder = (Row)convertView.getTag();
			products_t.Data p = dataList.get(position);
			presence_t.Data ed = doc.rows.find(p.prod_id);
			holder.set(p, ed, position % 2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even, 
						ed != null && ( ed.removable || ed.facing.get() > 0 || ed.stock.get() > 0 ) ? 
							new OnAtomicClickListener(){

							public @Override void onSafeClick(View v){
								if( !ed.removable || doc.rows.remove(ed) ){
									ed.suppress();
									invalidate();
								}
							}

						} : null);
			return convertView;
		}
	
		/**
		 * Opens the quantity dialog for an existing document row.
		 */
		protected @Override void docItemClick(AdapterView<?> parent, View view, int position, long id){
			presence_t.Data ed = (presence_t.Data)docItem(position);
			qtyDialog(ed, false, callback);
		}

		/**
		 * Opens the quantity dialog for a catalog product, reusing its document row when one
		 * exists.
		 */
		protected @Override void prodItemClick(AdapterView<?> parent, View view, int position, long id){
			products_t.Data p = dataList.get(position);
			qtyDialog(p, callback);
		}

		protected @Override boolean docItemLongClick(AdapterView<?> parent, View view, int position, long id){
			presence_t.Data ed = (presence_t.Data)docItem(position);
			viewProductImage(ed.p); 
			return true;
		}

		@Override protected void attachProduct(products_t.Data p){
			qtyDialog(p, callback);
		}

		@Override protected void viewProductImage(products_t.Data p){
			if( p != null && p.image != null )
				term_asp.this.viewImage(p.image);
		}

		/**
		 * Picks one of four row layouts from the stock and price flags; the Row views that a
		 * layout lacks come back null and are skipped in Row.set.
		 */
		private int rowLayout(){
			if( enableStock && enablePrices ) return R.layout.term_presence_row2;
			else if( enablePrices ) return R.layout.term_presence_row3;
			else if( enableStock ) return R.layout.term_presence_row0;
			else return R.layout.term_presence_row1;
		}

		/**
		 * Recomputes totals with capacity weighted by facing, as in readSummary, refreshes the
		 * photo panel and alerts, and enables Done from doc.isValid().
		 */
		private void changeStatus(){
			presence_t.Data row;
			int capacity = 0, facing = 0, stock = 0; 
			for( int i = 0, iCount = doc.rows.size(); i < iCount; i++ ){
				row = doc.rows.get(i);
				if( row != null ){
					capacity += row.capacity.get()*row.facing.get();
					facing += row.facing.get();
					stock += row.stock.get();
				}
			}
			if( doc.photos.isEmpty() ){
				photosView.setText(R.string.attached_photos_empty);
				galleryView.setEnabled(false);
			} else {
				photosView.setText(String.format(photosFormat, doc.photos.size(), Global.toMiB(doc.photos.totalBytes())));
				galleryView.setEnabled(true);
			}
			LabelTextView.set(capacityView, Global.fmtInteger(capacity));
			LabelTextView.set(facingView, Global.fmtInteger(facing));
			LabelTextView.set(stockView, Global.fmtInteger(stock));
			Visibility.set(corruptedView, doc.photos.isCorrupted() ? View.VISIBLE : View.GONE);
			Visibility.set(incompletedView, doc.incompletePhotos() ? View.VISIBLE : View.GONE);
			setDoneEnabled(doc.isValid());
			refreshDocument();
		}

		/**
		 * Bridges QtyDialog to the document: every change runs invalidate so lists and totals stay
		 * current.
		 */
		private final QtyDialog.Callback callback = new QtyDialog.Callback(){

			public @Override void set(presence_t.Data row, int facing, int stock, double price, double promo, boolean discount, String note, int capacity){
				row.set(facing, stock, price, promo, discount, note, capacity);
				invalidate();
			}

			public @Override void showDialog(EmbeddedDialog dialog){
				attachEmbeddedDialog(dialog);
			}

			public @Override void hideDialog(EmbeddedDialog dialog){
				detachEmbeddedDialog(dialog);
			}

			// Values are applied only when the row was actually added; a duplicate product id is
			// rejected by presence_t.List.add.
			public @Override void add(presence_t.Data row, int facing, int stock, double price, double promo, boolean discount, String note, int capacity){
				if( doc.rows.add(row) ) set(row, facing, stock, price, promo, discount, note, capacity);
			}

			public @Override void remove(presence_t.Data row){
				if( !row.removable || doc.rows.remove(row) ){
					row.suppress();
					invalidate();
				}
			}

		};

		/**
		 * A product with no row gets a new removable row that is not yet in the list; it joins the
		 * list only through Callback.add on save.
		 */
		void qtyDialog(products_t.Data prod, QtyDialog.Callback cb){
			boolean newRow = false;
			presence_t.Data row = doc.rows.find(prod.prod_id);
			if( row == null ){
				newRow = true;
				row = new presence_t.Data(prod, true, enableStock, enablePrices, enableCapacity);
			}
			qtyDialog(row, newRow, cb);
		}

		void qtyDialog(presence_t.Data row, boolean newRow, QtyDialog.Callback cb){
			new QtyDialog(context, inflater, row, newRow, cb).show();
		}

		/**
		 * Refreshes the product lists, then totals and the Done state.
		 */
		private void invalidate(){
			refreshProducts();
			changeStatus();
		}

		private View signalView(simple_t.Data type){
			View v = term_asp.this.inflateBaseView(R.layout.row_warning);
			LabelTextView.set(v, R.id.text, String.format(signalFormat, type.descr));
			return v;
		}

		/**
		 * The key "1-sig<id>" ties the warning to its signal, so a successful redirect removes
		 * that warning.
		 */
		private void attachSignalView(final simple_t.Data signal){
			final String key = String.format("1-sig%1$s", signal.id);
			View v = signalView(signal);
			v.setOnClickListener(new OnAtomicClickListener(){
							
				public @Override void onSafeClick(View v){
					if( redirectTo(doc.vf.find(String.format("#vf_signals/%s", signal.id))) )
						detachWarningView(key);
				}

			});
			attachWarningView(key, v);
		}

		/**
		 * Photo loop: camera, then preview; accepting or rejecting the preview reopens the camera.
		 */
		private void startCameraPreview(){
			takePicture(new View[]{cameraLayout()}, new TermHostCallback(){

				public @Override void onPictureTaken(byte[] data, int orientation, float[] rotationAngles){
					viewImage(new View[]{previewLayout(data)}, data, false);
				}

				public @Override int[] onCropPicture(int physWidth, int physHeight){ return null; }

			});
		}

		private View cameraLayout(){
			View v = term_asp.this.inflateBaseView(R.layout.document_camera);
			ImageView imageView = (ImageView)v.findViewById(R.id.gallery);
			View galleryView = (View)imageView.getParent();

			LabelTextView.set(v, R.id.text1, asp_types_t.descr(doc.params.asp_type));
			LabelTextView.set(v, R.id.text2, simple_t.descr(doc.params.placement));
			LabelTextView.set(v, R.id.tooltip, R.string.asp_msg1);

			// Shows a thumbnail of the photo at the gallery's current position, or a forbidden
			// icon when that photo has no bytes.
			if( doc.photos != null && !doc.photos.isEmpty() ){
				photos_t.Data row = doc.photos.get(doc.photos.currentPosition);
				if( row.bytes == null )
					imageView.setImageResource(R.drawable.ic_forbidden_48);
				else imageView.setImageBitmap(Thumbnails.get(row.bytes, 180, 180));
				Visibility.set(galleryView, View.VISIBLE);
			} else {
				Visibility.set(galleryView, View.INVISIBLE);
			}

			galleryView.setOnClickListener(new OnAtomicClickListener(){

				public @Override void onSafeClick(View v){
					startPhotoGallery();
				}

			});

			return v;
		}

		/**
		 * Preview of a captured image; accepting adds it as a new photo, reopens the camera and
		 * refreshes the status so the photo alert and Done update.
		 */
		private View previewLayout(final byte[] image){
			final AtomicBoolean locker = new AtomicBoolean(false);
			View v = term_asp.this.inflateBaseView(R.layout.document_preview);
			View backView = v.findViewById(R.id.back);
			View doneView = v.findViewById(R.id.done);
			LabelTextView.set(v, R.id.text1, asp_types_t.descr(doc.params.asp_type));
			LabelTextView.set(v, R.id.text2, simple_t.descr(doc.params.placement));
			LabelTextView.set(v, R.id.photoParams,  String.format(term_asp.this.getString(R.string.attached_photo_size), Global.toMiB(image.length)));
			backView.setOnClickListener(new OnAtomicClickListener(locker){
										
				public @Override void onSafeClick(View v){
					startCameraPreview();
				}

			});
			doneView.setOnClickListener(new OnAtomicClickListener(locker){
										
				public @Override void onSafeClick(View v){
					doc.photos.add(new photos_t.Data(image));
					startCameraPreview();
					changeStatus();
				}

			});
			return v;
		}

		/**
		 * Does nothing without photos; deleted photos are moved to gc and the status refreshed,
		 * and closing the gallery returns to the camera.
		 */
		private void startPhotoGallery(){
			if( !doc.photos.isEmpty() )
				new GalleryLayout(context, inflater, R.layout.document_gallery, doc.photos){
					
					@Override
					protected void onStartGallery(View baseView, photos_t.Data row){
						LabelTextView.set(baseView, R.id.text1, asp_types_t.descr(DocumentView.this.doc.params.asp_type));
						LabelTextView.set(baseView, R.id.text2, simple_t.descr(DocumentView.this.doc.params.placement));
						LabelTextView.set(baseView, R.id.extraInfo, Global.concat(delimText, DocumentView.this.doc.params.note));
						term_asp.this.viewImage(new View[]{baseView}, row.bytes, true);
					}

					@Override
					protected void onCloseGallery(){
						DocumentView.this.startCameraPreview();
					}
				
					@Override
					protected void onDeletedPhoto(photos_t.Data photo){
						DocumentView.this.doc.gc.add(photo);
						DocumentView.this.changeStatus();
					}
				
				}.start();
		}

	} // end of DocumentView class
	// --------------------------------- Row ---------------------------------
	private static class Row {
		private final Context context;
		private final View baseView;
		private final int defcolor;
		private final int disabledcolor;
		private final int alertcolor;
		private final String dash;
		private final String delim;
		private final String pcsFormat;
		private final String asofFormat;
		private final String hintMessage;
		private final String priceAgreement;
		private final String inout;
		private final TextView descrView;
		private final TextView facingView;
		private final TextView stockView;
		private final TextView priceView;
		private final TextView promoView;
		private final TextView discountView;
		private final View dropView;
		private final ViewGroup tagsView;
		private final TextView infoView;
		private final View attentionView;
		private final View group1View;
		private final View group2View;
	
		Row(Context context, View baseView){
			Resources res = context.getResources();
			this.context = context;
			this.baseView = baseView;
			this.defcolor = res.getColor(R.color.defcolor);
			this.disabledcolor = res.getColor(R.color.disabledcolor);
			this.alertcolor = res.getColor(R.color.alertcolor);
			this.dash = context.getString(R.string.dash);
			this.delim = context.getString(R.string.tag_delim);
			this.pcsFormat = context.getString(R.string.pcs);
			this.asofFormat = context.getString(R.string.as_of);
			this.hintMessage = context.getString(R.string.sticker_stock2);
			this.priceAgreement = context.getString(R.string.price_agreement);
			this.inout = context.getString(R.string.tag_inout);
			this.descrView = (TextView)baseView.findViewById(R.id.descr);
			this.facingView = (TextView)baseView.findViewById(R.id.facing);
			this.stockView = (TextView)baseView.findViewById(R.id.stock);
			this.priceView = (TextView)baseView.findViewById(R.id.price);
			this.promoView = (TextView)baseView.findViewById(R.id.promo);
			this.discountView = (TextView)baseView.findViewById(R.id.discount);
			this.dropView = baseView.findViewById(R.id.dropData);
			this.tagsView = (ViewGroup)baseView.findViewById(R.id.tags);
			this.infoView = (TextView)baseView.findViewById(R.id.extraInfo);
			this.attentionView = baseView.findViewById(R.id.attention);
			this.group1View = baseView.findViewById(R.id.dropLayout);
			this.group2View = baseView.findViewById(R.id.extraLayout);
		}
	
		/**
		 * Binds a product and its optional document row. hasValue is true only for a valid row;
		 * values then show in bold, in the alert color while the row still carries a history date
		 * and in the default color once edited.
		 */
		void set(products_t.Data p, presence_t.Data ed, int bgResId, OnAtomicClickListener dropCallback){
			ArrayList<String> params = new ArrayList<String>();
			ArrayList<TagsBuilder.Tag> tags = new ArrayList<TagsBuilder.Tag>();
			boolean hasValue = (ed != null && ed.isValid());
			Params pp = (Params)p.params;
			String extraInfo = p.extraInfo();

			// The outlet stock line reads date, pieces and a hint; an inout flag also adds a tag.
			if( pp != null && pp.outletStock != null )
				params.add(String.format("%1$s <b>%2$s</b> (<i>%3$s</i>)", String.format(asofFormat, pp.outletStock.date), String.format(pcsFormat, pp.outletStock.qty), hintMessage));
			if( pp != null && pp.outletStock != null && pp.outletStock.inout )
				tags.add(new TagsBuilder.Tag(R.layout.tag_nil, inout));
			if( pp != null && pp.agreement4 != null ) // Условие по договору
				params.add(String.format(priceAgreement, pp.agreement4.name, pp.agreement4.b, pp.agreement4.e));
			if( !Global.isEmptyString(extraInfo) )
				params.add(extraInfo);
		
			descrView.setText(p.descr);
			descrView.setTextColor( p.color(defcolor) );
			// Facing shows a dash unless a row exists and has facing or a valid value.
			facingView.setText( (ed != null && (ed.facing.get() > 0 || hasValue) ? Global.fmtIntegerL(ed.facing) : dash) );
			facingView.setTypeface(null, (hasValue ? Typeface.BOLD : Typeface.NORMAL));
			facingView.setTextColor( !hasValue ? disabledcolor : (ed.scratch != null ? alertcolor : defcolor) );
			if( stockView != null ){
				stockView.setText( (ed != null && ed.enableStock && (ed.stock.get() > 0 || hasValue) ? Global.fmtIntegerL(ed.stock) : dash) );
				stockView.setTypeface(null, (hasValue && ed.enableStock ? Typeface.BOLD : Typeface.NORMAL));
				stockView.setTextColor( !hasValue || !ed.enableStock ? disabledcolor : (ed.scratch != null ? alertcolor : defcolor) );
			}
			if( priceView != null ){
				priceView.setText( (ed != null && ed.enablePrices && ed.price.get() > 0 ? Global.fmtCurrencyL(ed.price) : dash) );
				priceView.setTypeface(null, (hasValue && ed.enablePrices ? Typeface.BOLD : Typeface.NORMAL));
				priceView.setTextColor( !hasValue || !ed.enablePrices ? disabledcolor : (ed.scratch != null ? alertcolor : defcolor) );
			}
			if( promoView != null ){
				promoView.setText( (ed != null && ed.enablePrices && ed.promo.get() > 0 ? Global.fmtCurrencyL(ed.promo) : dash) );
				promoView.setTypeface(null, (hasValue && ed.enablePrices ? Typeface.BOLD : Typeface.NORMAL));
				promoView.setTextColor( !hasValue || !ed.enablePrices ? disabledcolor : (ed.scratch != null ? alertcolor : defcolor) );
			}
			if( discountView != null ){
				// The discount marker keeps its space when hidden so columns stay aligned.
				discountView.setVisibility( ed == null || !ed.enablePrices || !ed.discount.get() ? View.INVISIBLE : View.VISIBLE );
				discountView.setTextColor( !hasValue || !ed.enablePrices ? disabledcolor : (ed.scratch != null ? alertcolor : defcolor) );
			}
			if( attentionView != null )
				attentionView.setVisibility( ed == null || !ed.incompleteData() ? View.GONE : View.VISIBLE );
			if( group1View != null )
				group1View.setVisibility( ed != null ? View.VISIBLE : View.GONE );
			if( group2View != null )
				group2View.setVisibility( ed != null ? View.VISIBLE : View.GONE );
		
			TagsBuilder.attachTo(context, tagsView, p, tags);
			LabelTextView.set(infoView, TextUtils.join(delim, params), true);

			term_asp.drawBackground(context, baseView, bgResId, p.bgcolor());
			// The drop button is hidden without a callback, again keeping its space.
			dropView.setVisibility( dropCallback != null ? View.VISIBLE : View.INVISIBLE );
			dropView.setOnClickListener(dropCallback);
		}
	
		void set(presence_t.Data ed, int background, OnAtomicClickListener dropCallback){
			set(ed.p, ed, background, dropCallback);
		}
	
	}
	// --------------------------------- QtyDialog ---------------------------------
	private static class QtyDialog extends EmbeddedDialog
								   implements DialogInterface.OnClickListener, 
								              DialogInterface.OnShowListener,
								              DialogInterface.OnDismissListener,
								              DialogInterface.OnCancelListener {
		/**
		 * Steppers edit the dialog's own copies of the values; decreasing never goes below 0, so
		 * facing 1 and facing 0 both end at 0.
		 */
		private final View.OnClickListener decrease1Listener = new View.OnClickListener(){
			
			public synchronized @Override void onClick(View v){
				updateEditText(facingView, facing > 1 ? facing - 1 : 0);
			}
			
		};
		/**
		 * Increasing stops at the limit derived from the field length.
		 */
		private final View.OnClickListener increase1Listener = new View.OnClickListener(){
			
			public synchronized @Override void onClick(View v){
				if( facing < facingMaxValue )
					updateEditText(facingView, facing + 1);
			}
			
		};
		
		private final View.OnClickListener decrease2Listener = new View.OnClickListener(){
			
			public synchronized @Override void onClick(View v){
				updateEditText(stockView, stock > 1 ? stock - 1 : 0);
			}
			
		};
		/**
		 * The first stock step copies facing when stock is 0. Example: facing 6, stock 0 gives
		 * stock 6; facing 6, stock 6 gives 7.
		 */
		private final View.OnClickListener increase2Listener = new View.OnClickListener(){
			
			public synchronized @Override void onClick(View v){
				if( stock < stockMaxValue )
					updateEditText(stockView, ( stock == 0 && facing > 0 ? facing : stock + 1 ));
			}
			
		};

		private final View.OnClickListener decrease3Listener = new View.OnClickListener(){
			
			public synchronized @Override void onClick(View v){
				updateEditText(capacityView, capacity > 1 ? capacity - 1 : 0);
			}
			
		};
		private final View.OnClickListener increase3Listener = new View.OnClickListener(){
			
			public synchronized @Override void onClick(View v){
				if( capacity < capacityMaxValue )
					updateEditText(capacityView, capacity + 1);
			}
			
		};

		/**
		 * IME Done acts as the save button, but only when isValid passes.
		 */
		final TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener(){

			public @Override boolean onEditorAction(TextView textView, int actionId, KeyEvent event){
				if( actionId == EditorInfo.IME_ACTION_DONE && isValid() ){
					touchButton(DialogInterface.BUTTON_POSITIVE);
					return true;
				} else return false;
			}

		};
		
		private final View baseView;
		private final View containerView;
		private final TextView positionView;
		private final TextView barcodeView;
		private final ImageView imageView;
		private final EditText facingView;
		private final EditText stockView;
		private final View decrease1View;
		private final View increase1View;
		private final View decrease2View;
		private final View increase2View;
		private final EditText priceView;
		private final EditText promoView;
		private final Switch discountView;
		private final EditText noteView;
		private final EditText capacityView;
		private final View decrease3View;
		private final View increase3View;
		private final int barcodeWidth;
		private final int barcodeHeight;

		private final LayoutInflater inflater;
		private final presence_t.Data ed;
		private final boolean newRow;
		private final Callback cb;

		private final String dash;
		private final String dateFormat;
		private final String pcsFormat;
		/**
		 * Working copies: they reach the row only through the Callback on save, so cancelling
		 * leaves the row untouched.
		 */
		private int facing;
		private int stock;
		private double price;
		private double promo;
		private boolean discount;
		private String note;
		private int capacity;

		/**
		 * Upper bounds from the integer resources via maxValue; a length of 3 gives 999.
		 */
		private final int facingMaxValue;
		private final int stockMaxValue;
		private final int capacityMaxValue;

		interface Callback {
			void set(presence_t.Data row, int facing, int stock, double price, double promo, boolean discount, String note, int capacity);
			void add(presence_t.Data row, int facing, int stock, double price, double promo, boolean discount, String note, int capacity);
			void remove(presence_t.Data row);
			void showDialog(EmbeddedDialog dialog);
			void hideDialog(EmbeddedDialog dialog);
		}

		/**
		 * Builds the quantity dialog for one row. Sections for disabled columns are hidden and
		 * their working values start at 0, empty or false.
		 */
		QtyDialog(Context context, LayoutInflater inflater, presence_t.Data ed, boolean newRow, Callback cb){
			super(context, "asp-QtyDialog");
			Params p = (Params)ed.p.params;
			final Resources res = context.getResources();
			this.baseView = inflater.inflate(R.layout.term_asp_qty, null);
			this.containerView = baseView.findViewById(R.id.barcodeContainer);
			this.positionView = (TextView)baseView.findViewById(R.id.position);
			this.barcodeView = (TextView)baseView.findViewById(R.id.barcodeValue);
			this.imageView = (ImageView)baseView.findViewById(R.id.barcodeImage);
			this.facingView = (EditText)baseView.findViewById(R.id.facing);
			this.stockView = (EditText)baseView.findViewById(R.id.stock);
			this.decrease1View = baseView.findViewById(R.id.decreaseValue1);
			this.increase1View = baseView.findViewById(R.id.increaseValue1);
			this.decrease2View = baseView.findViewById(R.id.decreaseValue2);
			this.increase2View = baseView.findViewById(R.id.increaseValue2);
			this.priceView = (EditText)baseView.findViewById(R.id.price);
			this.promoView = (EditText)baseView.findViewById(R.id.promo);
			this.discountView = (Switch)baseView.findViewById(R.id.discount);
			this.noteView = (EditText)baseView.findViewById(R.id.note);
			this.capacityView = (EditText)baseView.findViewById(R.id.capacity);
			this.decrease3View = baseView.findViewById(R.id.decreaseValue3);
			this.increase3View = baseView.findViewById(R.id.increaseValue3);
			this.barcodeWidth = (int)res.getDimension(R.dimen.barcodeImageWidth);
			this.barcodeHeight = (int)res.getDimension(R.dimen.barcodeImageHeight);

			this.inflater = inflater;
			this.ed = ed;
			this.newRow = newRow;
			this.cb = cb;

			this.dash = context.getString(R.string.dash);
			this.dateFormat = context.getString(R.string.locale__date_ll);
			this.pcsFormat = context.getString(R.string.pcs);

			// Working values start from the row; isValid compares them against the row to detect a
			// change.
			this.facing = ed.facing.get();
			this.stock = (ed.enableStock ? ed.stock.get() : 0);
			this.price = (ed.enablePrices ? ed.price.get() : 0);
			this.promo = (ed.enablePrices ? ed.promo.get() : 0);
			this.discount = (ed.enablePrices && ed.discount.get());
			this.note = (ed.enablePrices ? ed.note.get() : "");
			this.capacity = (ed.enableCapacity ? ed.capacity.get() : 0);
			this.facingMaxValue = maxValue( context.getResources().getInteger(R.integer.facingMaxLength) );
			this.stockMaxValue = maxValue( context.getResources().getInteger(R.integer.shelfStockMaxLength) );
			this.capacityMaxValue = maxValue( context.getResources().getInteger(R.integer.shelfCapacityMaxLength) );

			final String descr = ed.p.descr;

			LabelTextView.set(baseView, R.id.descr, descr);
			LabelTextView.set(baseView, R.id.code, ed.p.code);
			LabelTextView.set(baseView, R.id.categ, simple_t.descr(ed.p.categ), true);
			LabelTextView.set(baseView, R.id.PLU, ed.p.PLU, true, true);
			LabelTextView.set(baseView, R.id.extraInfo, ed.p.extraInfo(), true, true);
			LabelTextView.set(baseView, R.id.rrp, (p == null ? null : Global.fmtCurrencyL(p.rrp)), true, true);

			// A zero value leaves the field empty rather than showing 0.
			facingView.setText( facing > 0 ? Global.fmtInteger(facing) : null );
			facingView.setOnEditorActionListener(actionListener);
			facingView.addTextChangedListener(new Watcher.TW(){

				protected @Override void onRefresh(String s){
					facing = Global.strtoi(s);
					updateButtonStatus();
				}

			});
			EditCleanupListener.set(facingView);
			enableButton(decrease1View, decrease1Listener, (facing > 0));
			enableButton(increase1View, increase1Listener, (facing < facingMaxValue));
			if( ed.enableStock ){
				stockView.setText( stock > 0 ? Global.fmtInteger(stock) : null );
				stockView.setOnEditorActionListener(actionListener);
				stockView.addTextChangedListener(new Watcher.TW(){

					protected @Override void onRefresh(String s){
						stock = Global.strtoi(s);
						updateButtonStatus();
					}

				});
				EditCleanupListener.set(stockView);
				enableButton(decrease2View, decrease2Listener, (stock > 0));
				enableButton(increase2View, increase2Listener, (stock < stockMaxValue));
			} else Visibility.set(baseView, R.id.ln0, View.GONE);

			if( ed.enablePrices ){
				if( p != null && p.agreement4 != null ){
					String delim = context.getString(R.string.tag_delim);
					String priceAgreement = context.getString(R.string.price_agreement);
					ArrayList<String> al = new ArrayList<String>();
					al.add(String.format(priceAgreement, p.agreement4.name, p.agreement4.b, p.agreement4.e));
					if( !Global.isEmptyString(p.agreement4.extraInfo) )
						al.add(p.agreement4.extraInfo);
					LabelTextView.set(baseView, R.id.agreement4Text, TextUtils.join(delim, al));
				} else {
					Visibility.set(baseView, R.id.agreement4, View.GONE);
				}

				priceView.setText( ed.price.get() > 0 ? Global.fmtCurrency(ed.price) : null );
				priceView.setOnEditorActionListener(actionListener);
				priceView.addTextChangedListener(new Watcher.TW(){

					protected @Override void onRefresh(String s){
						price = Global.strtof(s);
						updateButtonStatus();
					}

				});
				promoView.setText( ed.promo.get() > 0 ? Global.fmtCurrency(ed.promo) : null );
				promoView.setOnEditorActionListener(actionListener);
				promoView.addTextChangedListener(new Watcher.TW(){

					protected @Override void onRefresh(String s){
						promo = Global.strtof(s);
						updateButtonStatus();
					}

				});
				discountView.setChecked(ed.discount.get());
				discountView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
						discount = isChecked;
						updateButtonStatus();
					}

				});
				noteView.setText( ed.note.get() );
				noteView.setOnEditorActionListener(actionListener);
				noteView.addTextChangedListener(new Watcher.TW(){

					protected @Override void onRefresh(String s){
						// The note is trimmed, so a note made of spaces counts as empty in
						// isValid.
						note = s.trim();
						updateButtonStatus();
					}

				});
				EditCleanupListener.set(priceView);
				EditCleanupListener.set(promoView);
				EditCleanupListener.set(noteView);
			} else Visibility.set(baseView, R.id.ln1, View.GONE);

			if( ed.enableCapacity ){
				capacityView.setText( capacity > 0 ? Global.fmtInteger(capacity) : null );
				capacityView.setOnEditorActionListener(actionListener);
				capacityView.addTextChangedListener(new Watcher.TW(){

					protected @Override void onRefresh(String s){
						capacity = Global.strtoi(s);
						updateButtonStatus();
					}

				});
				EditCleanupListener.set(capacityView);
				enableButton(decrease3View, decrease3Listener, (capacity > 0));
				enableButton(increase3View, increase3Listener, (capacity < capacityMaxValue));
			} else Visibility.set(baseView, R.id.ln2, View.GONE);

			// Shows the first barcode; with several, each tap on the container moves on and wraps.
			// Example with 3: positions 0, 1, 2, 0.
			if( !uids_t.isEmpty(ed.p.barcodes) ){
				final AtomicInteger position = new AtomicInteger(0);
				final Object[] barcodeList = ed.p.barcodes.toArray();
				int currentPosition = position.get();

				imageView.setImageBitmap(barcodeBitmap(barcodeList[currentPosition].toString(), barcodeWidth, barcodeHeight));
				barcodeView.setText( barcodeList[currentPosition].toString() );

				if( barcodeList.length > 1 ){
					positionView.setText( String.format("%d / %d", currentPosition + 1, barcodeList.length) );
					containerView.setOnClickListener(new View.OnClickListener(){

						public @Override void onClick(View v){
							int currentPosition = position.incrementAndGet();
							if( currentPosition >= barcodeList.length ){
								currentPosition = 0;  // wrap around to the first barcode
								position.set(currentPosition);
							}
							positionView.setText( String.format("%d / %d", currentPosition + 1, barcodeList.length) );
							imageView.setImageBitmap( barcodeBitmap(barcodeList[currentPosition].toString(), barcodeWidth, barcodeHeight) );
							barcodeView.setText( barcodeList[currentPosition].toString() );
						}

					});
				} else Visibility.set(positionView, View.GONE);
			} else Visibility.set(containerView, View.GONE);

			attachTags((ViewGroup)baseView.findViewById(R.id.tags), ed.p, p);
			attachSignals((LinearLayout)baseView.findViewById(R.id.signals), ed.p);
			attachStickers((LinearLayout)baseView.findViewById(R.id.stickers), p);
			attachLogs((LinearLayout)baseView.findViewById(R.id.logsLayout));

			setTitle(R.string.presence_caption);
			setView(baseView);
			setNegativeButton(R.string.cancel, this);
			setPositiveButton(R.string.save, this);
			// Remove is offered only for rows already in the document that can be removed.
			if( !newRow && ed.removable )
				setNeutralButton(R.string.remove, this);
			setOnShowListener(this);
			setOnDismissListener(this);
			setOnCancelListener(this);
		}

		/**
		 * Save on a new row adds it; save on a removable row with no facing and stock removes it;
		 * otherwise values are set. Remove applies only to existing rows. Every button dismisses.
		 */
		public @Override void onClick(DialogInterface dialog, int which){
			if( which == DialogInterface.BUTTON_POSITIVE && isValid() ){
				if( newRow )
					cb.add(ed, facing, stock, price, promo, discount, note, capacity);
				else if( ed.removable && facing == 0 && stock == 0 )
					cb.remove(ed);
				else cb.set(ed, facing, stock, price, promo, discount, note, capacity);
			} else if( which == DialogInterface.BUTTON_NEUTRAL && !newRow )
				cb.remove(ed);
			dialog.dismiss();
		}

		public @Override void onShow(DialogInterface di){
			// A row still carrying a history date can be saved unchanged, provided stock covers
			// facing when stock is on. Example: history facing 4, stock 6 enables save at once.
			updateButtonStatus( ( ed.scratch != null && ( !ed.enableStock || stock >= facing ) ) );
			cb.showDialog(this);
		}

		public @Override void onDismiss(DialogInterface di){
			cb.hideDialog(this);
		}

		public @Override void onCancel(DialogInterface di){
			cb.hideDialog(this);
		}

		/**
		 * Four log line layouts, chosen in attachLogs by the same stock and price flags as
		 * rowLayout.
		 */
		private View logLine0(History l){
			View v = inflater.inflate(R.layout.term_presence_log0, null);
			LabelTextView.set(v, R.id.date, String.format(dateFormat, l.fix_date));
			LabelTextView.set(v, R.id.facing, Global.fmtIntegerL(l.facing));
			LabelTextView.set(v, R.id.stock, Global.fmtIntegerL(l.stock));
			return v;
		}

		private View logLine1(History l){
			View v = inflater.inflate(R.layout.term_presence_log1, null);
			LabelTextView.set(v, R.id.date, String.format(dateFormat, l.fix_date));
			LabelTextView.set(v, R.id.facing, Global.fmtIntegerL(l.facing));
			return v;
		}

		private View logLine2(History l){
			View v = inflater.inflate(R.layout.term_presence_log2, null);
			LabelTextView.set(v, R.id.date, String.format(dateFormat, l.fix_date));
			LabelTextView.set(v, R.id.facing, Global.fmtIntegerL(l.facing));
			LabelTextView.set(v, R.id.stock, Global.fmtIntegerL(l.stock));
			LabelTextView.set(v, R.id.price, (l.price > 0 ? Global.fmtDoubleL(l.price, 2) : dash) );
			LabelTextView.set(v, R.id.promo, (l.promo > 0 ? Global.fmtDoubleL(l.promo, 2) : dash) );
			Visibility.set(v, R.id.discount, ( l.discount ? View.VISIBLE : View.INVISIBLE ));
			return v;
		}

		private View logLine3(History l){
			View v = inflater.inflate(R.layout.term_presence_log3, null);
			LabelTextView.set(v, R.id.date, String.format(dateFormat, l.fix_date));
			LabelTextView.set(v, R.id.facing, Global.fmtIntegerL(l.facing));
			LabelTextView.set(v, R.id.price, (l.price > 0 ? Global.fmtDoubleL(l.price, 2) : dash) );
			LabelTextView.set(v, R.id.promo, (l.promo > 0 ? Global.fmtDoubleL(l.promo, 2) : dash) );
			Visibility.set(v, R.id.discount, ( l.discount ? View.VISIBLE : View.INVISIBLE ));
			return v;
		}

		/**
		 * Shows the first three History entries in the order they were read, each after a
		 * delimiter; the section hides when none exist.
		 */
		private void attachLogs(LinearLayout dst, ArrayList<History> logs){
			final int size = logs == null ? 0 : logs.size();
			boolean attached = false;
			// at most three most recent entries are shown
			for( int i = 0; i < size && i < 3; ++i ){
				dst.addView(inflater.inflate(R.layout.delimiter1, null));
				if( ed.enablePrices && ed.enableStock ) dst.addView(logLine2(logs.get(i)));
				else if( ed.enablePrices ) dst.addView(logLine3(logs.get(i)));
				else if( ed.enableStock ) dst.addView(logLine0(logs.get(i)));
				else dst.addView(logLine1(logs.get(i)));
				attached = true;
			}
			dst.setVisibility(attached ? View.VISIBLE : View.GONE);
		}

		/**
		 * Logs come from the product's Params bundle; without one the section keeps its layout
		 * default.
		 */
		private void attachLogs(LinearLayout dst){
			if( ed.p.params != null )
				attachLogs(dst, ((Params)ed.p.params).log);
		}

		private View stickerItem(String title, String value, String extraInfo, ViewGroup root){
			View v = inflater.inflate(R.layout.sticker, root, false);
			LabelTextView.set(v, R.id.text1, title);
			LabelTextView.set(v, R.id.text2, value);
			LabelTextView.set(v, R.id.extraInfo, extraInfo, true);
			return v;
		}

		/**
		 * Adds the outlet stock sticker and the total stock sticker, with a spacer between when
		 * both exist; the container hides when neither does.
		 */
		private void attachStickers(LinearLayout dst, Params params){
			if( params != null ){
				int k = 0;
				if( params.outletStock != null ){
					dst.addView(stickerItem(
									String.format(context.getString(R.string.as_of), params.outletStock.date), 
									String.format(pcsFormat, params.outletStock.qty),
									context.getString(R.string.sticker_stock2),
									dst
									));
					k++;
				}
				if( params.totalStock != null ){
					if( k > 0 ) inflater.inflate(R.layout.vspace, dst, true);
					dst.addView(stickerItem(
								context.getString(R.string.now),
								String.format(pcsFormat, params.totalStock),
								context.getString(R.string.sticker_stock1),
								dst
								));
					k++;
				}
				if( k == 0 ) Visibility.set(dst, View.GONE);
			}
		}

		/**
		 * Adds an inout tag when the outlet stock marks it; the tag group hides when TagsBuilder
		 * attaches nothing.
		 */
		private void attachTags(ViewGroup dst, products_t.Data prod, Params params){
			ArrayList<TagsBuilder.Tag> al = new ArrayList<TagsBuilder.Tag>();

			if( params != null && params.outletStock != null &&
				params.outletStock.inout )
				al.add(new TagsBuilder.Tag(R.layout.tag_nil, context.getString(R.string.tag_inout)));

			if( TagsBuilder.attachTo(context, dst, prod, null, al) == 0 )
				Visibility.set(dst, View.GONE);
		}

		private View attachSignal(signals_t.Data p, ViewGroup root){
			View v = inflater.inflate(R.layout.signal, root, false);
			LabelTextView.set(v, R.id.text, simple_t.descr(p.type));
			LabelTextView.set(v, R.id.date, String.format(dateFormat, p.sig_date));
			return v;
		}

		/**
		 * Lists each non-null signal with a spacer between entries; the section hides when none
		 * are attached.
		 */
		private void attachSignals(LinearLayout dst, products_t.Data prod){
			int k = 0, size = (prod.signals == null ? 0 : prod.signals.size());
			signals_t.Data p;
			for( int i = 0; i < size; i++ ){
				p = prod.signals.get(i);
				if( p != null ){
					if( k > 0 ) inflater.inflate(R.layout.space6, dst, true);
					dst.addView(attachSignal(p, dst));
					k++;
				}
			}
			if( k == 0 ) Visibility.set(dst, View.GONE);
		}

		/**
		 * Save needs a change or a history date, plus every rule of the enabled columns: stock at
		 * least facing; discount only with promo; promo below price when both set; empty
		 * quantities with no price data, or quantities with a price or promo; capacity for
		 * non-empty quantities. Example: facing 5, stock 3 with stock on fails.
		 */
		private boolean isValid(){
			final boolean emptyQty = (facing == 0 && stock == 0);
			if( ( ed.scratch != null || facing != ed.facing.get() || stock != ed.stock.get() 
				|| price != ed.price.get() || promo != ed.promo.get() || discount != ed.discount.get() 
				|| !note.equals(ed.note.get()) || capacity != ed.capacity.get() ) &&
				( !ed.enableStock || stock >= facing ) && ( !ed.enablePrices || !discount || promo > 0 ) &&
				( !ed.enablePrices || ( promo == 0 || price == 0 || price > promo ) ) &&
				( !ed.enablePrices || ( emptyQty && promo == 0 && price == 0 && !discount && note.isEmpty() ) || 
					( !emptyQty && ( price > 0 || promo > 0 ) ) ) &&
				( !ed.enableCapacity || ( emptyQty || capacity > 0 ) ) ){
				return true;
			} else return false;
		}

		/**
		 * Also rebinds the six steppers so each disables at 0 or at its limit.
		 */
		private void updateButtonStatus(boolean isValid){
			getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isValid);
			enableButton(decrease1View, decrease1Listener, (facing > 0));
			enableButton(increase1View, increase1Listener, (facing < facingMaxValue));
			enableButton(decrease2View, decrease2Listener, (stock > 0));
			enableButton(increase2View, increase2Listener, (stock < stockMaxValue));
			enableButton(decrease3View, decrease3Listener, (capacity > 0));
			enableButton(increase3View, increase3Listener, (capacity < capacityMaxValue));
		}

		private void updateButtonStatus(){
			updateButtonStatus( this.isValid() );
		}

		/**
		 * Draws the barcode one pixel at a time onto a transparent bitmap. An encoding error
		 * leaves the bitmap blank.
		 */
		private static Bitmap barcodeBitmap(String value, int width, int height){
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			MultiFormatWriter writer = new MultiFormatWriter();
			int length = (value == null ? 0 : value.length());
			// only EAN-13 and EAN-8 values are drawn, others leave the bitmap blank
			if( length == 13 || length == 8 ){
				try {
					BitMatrix matrix = writer.encode(value, length == 13 ? BarcodeFormat.EAN_13 : BarcodeFormat.EAN_8, width, height);
					// The matrix is requested at the bitmap's size, so each pixel is copied one to
					// one.
					for( int x = 0; x < width; x++ ){
						for( int y = 0; y < height; y++ ){
							bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.TRANSPARENT);
						}
					}
				} catch( WriterException | IllegalArgumentException e ){
					e.printStackTrace();
				}
			}
			return bitmap;
		}

		/**
		 * Zero clears the field and the cursor goes to the end; the field's text watcher then
		 * updates the working value.
		 */
		private static void updateEditText(EditText editText, int value){
			String formatted = value > 0 ? Global.fmtInteger(value) : null;
			editText.setText(formatted);
			editText.setSelection(formatted == null ? 0 : formatted.length());
		}

		/**
		 * A disabled button also loses its listener, so a late click does nothing.
		 */
		private static void enableButton(View button, View.OnClickListener listener, boolean isEnabled){
			button.setOnClickListener( !isEnabled ? null : listener );
			button.setEnabled(isEnabled);
		}

		/**
		 * Returns 10^size - 1; for size 4 the loop yields 10000, giving 9999.
		 */
		private static int maxValue(int size){ 
			int maxLength = 1;
			for( int i = 0; i < size; i++ ){
				maxLength *= 10;
			}
			return maxLength - 1;
		}
		
	}
	// ----------------------------------------------------------------------------------
	private static class StockHistory {
		/**
		 * One outlet_stocks line: date, quantity and the inout flag.
		 */
		final Date date;
		final int qty;
		final boolean inout;

		StockHistory(Date date, int qty, boolean inout){
			this.date = date;
			this.qty = qty;
			this.inout = inout;
		}

	}
	// ----------------------------------------------------------------------------------
	private static class Agreement4 {
		/**
		 * One agreements4 line: a name, start and end dates from columns 3 and 4, and extra info
		 * shown in the quantity dialog.
		 */
		final String name;
		final Date b;
		final Date e;
		final String extraInfo;

		Agreement4(String name, Date b, Date e, String extraInfo){
			this.name = name;
			this.b = b;
			this.e = e;
			this.extraInfo = extraInfo;
		}

	}

	/**
	 * Per-product bundle created by the products callback in execute; Row, QtyDialog, Document and
	 * presence_t cast p.params back to this type. Any field may be null.
	 */
	private static class Params {
		final ArrayList<History> log;
		final Agreement4 agreement4;
		final Double rrp;
		final Integer capacity;
		final Integer totalStock;
		final StockHistory outletStock;

		private Params(ArrayList<History> log, Agreement4 agreement4, Double rrp, Integer capacity, Integer totalStock, StockHistory outletStock){
			this.log = log;
			this.agreement4 = agreement4;
			this.rrp = rrp; 
			this.capacity = capacity;
			this.totalStock = totalStock;
			this.outletStock = outletStock;
		}

		static Params createInstance(ArrayList<History> log, Agreement4 agreement4, Double rrp, Integer capacity, Integer totalStock, StockHistory outletStock){
			return new Params(log, agreement4, rrp, capacity, totalStock, outletStock);
		}

	}

	/**
	 * One asps_history line for a product; the flag from column 15 decides whether execute may
	 * build a row from it.
	 */
	private static class History {
		final Date fix_date;
		final int facing;
		final int stock;
		final double price;
		final double promo;
		final boolean discount;
		final String note;
		final boolean _isRecentData;

		History(Date fix_date, int facing, int stock, 
			double price, double promo, boolean discount, String note, boolean _isRecentData){
			this.fix_date = fix_date;
			this.facing = facing;
			this.stock = stock;
			this.price = price;
			this.promo = promo;
			this.discount = discount;
			this.note = note;
			this._isRecentData = _isRecentData;
		}

	}

	/**
	 * Loads a Document for one AspParams. Holding the plugin weakly means a collected plugin
	 * yields null and afterExecute is skipped.
	 */
	private static class MainLoader extends DataLoader2<Document> {
		private final WeakReference<term_asp> ref;
		private final AspParams params;
	
		private MainLoader(term_asp term,  AspParams params){
			super(term.baseContext());
			this.ref = new WeakReference<term_asp>(term);
			this.params = params;
		}
	
		protected @Override Document doInBackground(){
			term_asp term = ref.get();
			return term != null ? term.execute(params) : null;
		}
	
		protected @Override void onPostExecute(Document document){
			term_asp term = ref.get();
			if( term != null ) term.afterExecute(document);
			super.onPostExecute(document);
		}
	
	}
	// -------------- presence_t ---------------------
	private static class presence_t {
	
		/**
		 * Row list indexed by product id. add, remove and clear update the index and the list
		 * together, so find stays in step with the list.
		 */
		private static class List extends ArrayList<Data> {
			private final HashMap<String, Data> index;

			List(){
				super();
				this.index = new HashMap<String, Data>();
			}

			/**
			 * True when at least one row is valid.
			 */
			boolean isValid(){
				Data ed;
				for( int i = 0, iCount = size(); i < iCount; i++ ){
					ed = get(i);
					if( ed.isValid() ) return true;
				}
				return false;
			}

			boolean incompleteData(){
				Data ed;
				for( int i = 0, iCount = size(); i < iCount; i++ ){
					ed = get(i);
					if( ed.incompleteData() ) return true;
				}
				return false;
			}
		
			Data find(String prod_id){ return index.get(prod_id); }
			
			int rows(){
				Data ed;
				int count = 0;
				for( int i = 0, iCount = size(); i < iCount; i++ ){
					ed = get(i);
					if( ed.isValid() ) count++;
				}
				return count;
			}
		
			/**
			 * A second row for the same product id is rejected and false is returned.
			 */
			public synchronized @Override boolean add(Data ed){
				boolean result = false;
				if( !index.containsKey(ed.p.prod_id) ){
					index.put(ed.p.prod_id, ed);
					result = super.add(ed);
				}
				return result;
			}
		
			public @Override void clear(){
				index.clear();
				super.clear();
			}
		
			/**
			 * Only removable rows that are indexed can be removed; the short-circuit order updates
			 * the index before the list.
			 */
			public @Override boolean remove(Object object){
				Data ed = (Data)object;
				return ( ed != null && ed.removable && index.containsKey(ed.p.prod_id) && 
							index.remove(ed.p.prod_id) != null && super.remove(object) 
				);
			}
		
		}
	
		/**
		 * One document row for a product. removable marks rows created in the dialog; rows loaded
		 * from journal or history are not removable.
		 */
		private static class Data {
			Date scratch = null;
			final products_t.Data p;
			final qty_t facing;
			final qty_t stock;
			final currency_t price;
			final currency_t promo;
			final bool_t discount;
			final note_t note;
			final qty_t capacity;
			final boolean removable;
			final boolean enableStock;
			final boolean enablePrices;
			final boolean enableCapacity;
		
			/**
			 * Uses the Container's value objects themselves, so later set calls change those same
			 * objects.
			 */
			Data(products_t.Data p, Container pd, boolean removable, boolean enableStock, boolean enablePrices, boolean enableCapacity){
				this.p = p;
				this.facing = pd.facing;
				this.stock = pd.stock;
				this.price = pd.price;
				this.promo = pd.promo;
				this.discount = pd.discount;
				this.note = pd.note;
				this.capacity = pd.capacity;
				this.removable = removable;
				this.enableStock = enableStock;
				this.enablePrices = enablePrices;
				this.enableCapacity = enableCapacity;
			}

			/**
			 * Positive history values become set values, zeros stay blank; scratch keeps the
			 * history date until the row is edited, and capacity comes from Params.
			 */
			Data(products_t.Data p, History pd, boolean removable, boolean enableStock, boolean enablePrices, boolean enableCapacity){
				Params pp = (Params)p.params;
				this.p = p;
				this.facing = ( pd.facing > 0 ? qty_t.createInstance(pd.facing, true) : qty_t.createInstance() );
				this.stock = ( pd.stock > 0 ? qty_t.createInstance(pd.stock, true) : qty_t.createInstance() );
				this.price = ( pd.price > 0 ? currency_t.createInstance(pd.price, true) : currency_t.createInstance() );
				this.promo = ( pd.promo > 0 ? currency_t.createInstance(pd.promo, true) : currency_t.createInstance() );
				this.discount = bool_t.createInstance(pd.discount, false);
				this.note = ( !Global.isEmptyString(pd.note) ? note_t.createInstance(pd.note, true) : note_t.createInstance() );
				this.capacity = qty_t.createInstance( pp != null && pp.capacity != null ? pp.capacity.intValue() : 0 );
				this.scratch = pd.fix_date;
				this.removable = removable;
				this.enableStock = enableStock;
				this.enablePrices = enablePrices;
				this.enableCapacity = enableCapacity;
			}

			/**
			 * Blank row for a product picked in the catalog; capacity is prefilled from Params
			 * when present.
			 */
			Data(products_t.Data p, boolean removable, boolean enableStock, boolean enablePrices, boolean enableCapacity){
				Params pp = (Params)p.params;
				this.p = p;
				this.facing = qty_t.createInstance();
				this.stock = qty_t.createInstance();
				this.price = currency_t.createInstance();
				this.promo = currency_t.createInstance();
				this.discount = bool_t.createInstance();
				this.note = note_t.createInstance();
				this.capacity = qty_t.createInstance( pp != null && pp.capacity != null ? pp.capacity.intValue() : 0 );
				this.removable = removable;
				this.enableStock = enableStock;
				this.enablePrices = enablePrices;
				this.enableCapacity = enableCapacity;
			}

			/**
			 * Valid when any one of the seven values is valid.
			 */
			boolean isValid(){
				return ( this.facing.isValid() || this.stock.isValid() || 
						 this.price.isValid() || this.promo.isValid() || 
						 this.discount.isValid() || this.note.isValid() ||
						 this.capacity.isValid()
				);
			}

			/**
			 * Incomplete when facing exceeds stock with stock on, or when there is facing or stock
			 * but no price or promo with prices on, or no capacity with capacity on. Example:
			 * facing 4, stock 2 with stock on.
			 */
			boolean incompleteData(){
				boolean state = ( this.facing.get() > 0 || this.stock.get() > 0 );
				return ( 
						 ( this.enableStock && this.facing.get() > this.stock.get() ) || 
						 ( this.enablePrices && state && this.price.get() == 0 && this.promo.get() == 0 ) ||
						 ( this.enableCapacity && state && this.capacity.get() == 0 )
				);
			}

			/**
			 * Applies all values and clears scratch, marking the row as edited.
			 */
			void set(int facing, int stock, double price, double promo, boolean discount, String note, int capacity){
				this.facing.set(facing);
				this.stock.set(stock);
				this.price.set(price);
				this.promo.set(promo);
				this.discount.set(discount);
				this.note.set(note);
				this.capacity.set(capacity);
				this.scratch = null;
			}

			/**
			 * Zeroes every value, leaving the row in place for non-removable entries.
			 */
			void suppress(){
				this.set(0, 0, 0, 0, false, null, 0);
			}

		}	
	
	}
	// -------------- Container ---------------------
	private static class Container {
		/**
		 * Values collected from the local journal for one product; each stays null until a journal
		 * line supplies it.
		 */
		qty_t facing = null;
		qty_t stock = null;
		qty_t capacity = null;
		currency_t price = null;
		currency_t promo = null;
		bool_t discount = null;
		note_t note = null;

		Container(){}
	}
	// -------------- AspParams ---------------------
	private static class AspParams {
		/**
		 * Header of one record: guid, the choices made in paramsDialog, and the directory lists
		 * they were picked from. newData decides whether the editor lets the header be changed.
		 */
		final String guid;
		final boolean newData;
		simple_t.Data placement;
		asp_types_t.Data asp_type;
		simple_t.Data promo_type;
		String note;
		final simple_t.List _promo_types;
		final simple_t.List _placements;
		final asp_types_t.List _asp_types;

		AspParams(String guid, simple_t.List promo_types, simple_t.List placements, asp_types_t.List asp_types, boolean newData){
			this.guid = guid;
			this.newData = newData;
			_promo_types = promo_types;
			_placements = placements;
			_asp_types = asp_types;
		}

	}

	/**
	 * Carousel entry: header plus per-product totals, their sums, photos and whether it came from
	 * the local journal. It is always created with newData false.
	 */
	private static class Summary extends AspParams {
		Date when;
		final HashMap<String, _Totals> _products;
		final _Totals sum;
		final photos_t.List photos;
		final boolean isLocal;

		Summary(String guid, simple_t.List promo_types, simple_t.List placements, asp_types_t.List asp_types, boolean isLocal){
			super(guid, promo_types, placements, asp_types, false);
			this._products = new HashMap<String, _Totals>();
			this.photos = new photos_t.List();
			this.sum = new _Totals();
			this.isLocal = isLocal;
		}

		/**
		 * Facing, stock and capacity for one product, or the running sums for a whole summary.
		 */
		static class _Totals {
			int facing = 0;
			int stock = 0;
			int capacity = 0;

			_Totals(){}

		}

	}
	
}
