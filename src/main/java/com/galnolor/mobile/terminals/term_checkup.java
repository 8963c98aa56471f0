/*
 * Builds and records a product checkup for one account: tapping the terminal card loads product
 * lists, journals and histories in a background loader, turns them into a Document of marked rows,
 * and opens a DocumentView over it. Each row pairs a product with a trigger value in 0..1 or 0..2.
 * That value comes from this account's journal, then from defaults, then from a recent history
 * entry, in that order of precedence. DocumentView shows rows and products through Row, edits
 * values through TrigDialog or by tapping, and tracks a matrix-coverage KPI. Closing the document
 * passes one date, location and id to a document packet, a user document and the checkup journal.
 */
package com.galnolor.mobile.terminals;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.galnolor.mobile.DocumentLayout_L_products;
import com.galnolor.mobile.EmbeddedDialog;
import com.galnolor.mobile.Global;
import com.galnolor.mobile.JournalManager;
import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.PacketParams;
import com.galnolor.mobile.PlainText;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.Runnable1;
import com.galnolor.mobile.TagsBuilder;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.Visibility;
import com.galnolor.mobile.datatypes.available_products_t;
import com.galnolor.mobile.datatypes.brands_t;
import com.galnolor.mobile.datatypes.document_t;
import com.galnolor.mobile.datatypes.highlights_t;
import com.galnolor.mobile.datatypes.manufacturers_t;
import com.galnolor.mobile.datatypes.plu_codes_t;
import com.galnolor.mobile.datatypes.products_t;
import com.galnolor.mobile.datatypes.signals_t;
import com.galnolor.mobile.datatypes.simple_t;
import com.galnolor.mobile.datatypes.trigger_t;
import com.galnolor.mobile.datatypes.uids_t;
import com.galnolor.mobile.datatypes.user_document_t;
import com.galnolor.mobile.datatypes.vf_products_t;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class term_checkup extends TermPlugin {
	public static final String DOCTYPE = "checkup";

	/**
	 * can be triboolean (0..2) or boolean (0..1)					<br/>
	 * default: triboolean								<br/>
	 */
	private static final String DATATYPE = DOCTYPE + "->data_type";
	/**
	 * The data_type setting is compared only against this value; any other value, including a
	 * missing one, gives the three-state range.
	 */
	private static final String DATATYPE_BOOLEAN = "boolean";
	private static final String DATATYPE_TRIBOOLEAN = "triboolean";

	/**
	 * preload recent data from the checkups history (only if no defaults are given)	<br/>
	 * default: true								<br/>
	 */
	private static final String ENABLE_PRELOAD = DOCTYPE + "->preload";

	/**
	 * Both fields are filled from terminal parameters in onCreate, and execute's line parsers
	 * compare against them, so execute relies on onCreate having run first.
	 */
	private String account_id = null, rc_id = null;

	@Override
	protected View onCreate() {
		SharedPreferences params = termParams();
		this.account_id = Props.get(params, "account.id", null);
		this.rc_id = Props.get(params, "account.retail_chain.id", null);
		// The journal scan decides both the plus marker on the card and whether a route job is
		// registered below.
		boolean visited = isDataFixed();
		//
		View m = inflateBaseView(R.layout.plugin_text1_cookie);
		LabelTextView.set(m, R.id.text1, R.string.checkup_title);
		LabelTextView.set(m, R.id.text2, visited ? getString(R.string.plus) : null, true);
		m.setOnClickListener(new OnAtomicClickListener() {
			@Override
			public void onSafeClick(View v) {
				// Loading runs in MainLoader, off the UI thread; its result comes back through
				// afterExecute.
				new MainLoader(term_checkup.this).execute();
			}
		});
		// The attention badge and the route job appear only when this account has no journal line
		// yet and term_route reports the job as needed; in every other case any earlier
		// registration is dropped.
		if( !visited && term_route.neededJob(params, DOCTYPE) ) {
			Visibility.set(m, R.id.attention, View.VISIBLE);
			term_route.registerJob(
				DOCTYPE,
				getString( R.string.checkup_title )
			);
		} else {
			term_route.unregisterJob(DOCTYPE);
		}
		return m;
	}

	/**
	 * execute returns null when no usable product list loads, so that case and an empty filter
	 * list both end in the same toast instead of an empty document.
	 */
	private void afterExecute(Document result) {
		if( result == null || result.vf.isEmpty() ) {
			Toast.makeText( baseContext(), R.string.products_empty, Toast.LENGTH_LONG ).show();
		} else {
			switchToMainLayout( new DocumentView(result) );
		}
	}

	/**
	 * Runs on the loader's background thread. It fills lookup maps from text files, hands them to
	 * products_t through cookie, then builds one row per plain product that has a journal, default
	 * or recent history value. It returns null when the product list is null or empty, or when
	 * sizeWithoutFolders reports zero.
	 */
	private Document execute() {
		long timecount = System.currentTimeMillis();
		Context context = baseContext();
		Properties global = globalParams();
		//
		checkup_t.List rows = new checkup_t.List();
		vf_products_t.List vf = new vf_products_t.List();
		//
		final HashSet<String> speclist = new HashSet<String>();
		// data holds journal values, defs holds defaults, logs holds history entries in file
		// order, and the two stock maps hold the latest stock line per product; all of them are
		// keyed by product id.
		final HashMap<String, trigger_t> data = new HashMap<String, trigger_t>();
		final HashMap<String, trigger_t> defs = new HashMap<String, trigger_t>();
		final HashMap<String, ArrayList<History>> logs = new HashMap<String, ArrayList<History>>();
		final HashMap<String, Integer> totalStocks = new HashMap<String, Integer>();
		final HashMap<String, StockHistory> outletStocks = new HashMap<String, StockHistory>();

		products_t.Cookie cookie = new products_t.Cookie();
		// Example: data_type "boolean" gives maxValue 1, so values are 0 or 1; the default
		// "triboolean", or any other text, gives 2.
		final int maxValue = Global.compareID(Props.get(global, DATATYPE, DATATYPE_TRIBOOLEAN), DATATYPE_BOOLEAN) ? 1 : 2;
		boolean preload = Props.get(global, ENABLE_PRELOAD, true);
		//
		cookie.highlights = highlights_t.Load(context, account_id);
		cookie.signals = signals_t.Load(context, account_id);
		cookie.plu_codes = plu_codes_t.Load(context, rc_id);
		cookie.brands = brands_t.Load(context, manufacturers_t.Load( context ));
		cookie.categories = simple_t.Load(context, "categories");
		//
		cookie.cb = new products_t.Callback() {
			@Override
			public boolean is(String prod_id, short ftype) {
				return (ftype != 0) 
					|| speclist.isEmpty() 
					|| speclist.contains(prod_id) 
					|| data.containsKey(prod_id);
			}
			@Override
			public boolean is(products_t.Data p) {
				return (p.ftype != 0) 
					|| (p.manuf == null)
					|| !p.manuf.competitor 
					|| data.containsKey(p.prod_id);
			}
			@Override
			public Object params(products_t.Data p) {
				return Params.createInstance(
					logs.get(p.prod_id),
					totalStocks.get(p.prod_id),
					outletStocks.get(p.prod_id)
				);
			}
		};
		//
		new PlainText( context, "speclist" ) {
			@Override
			protected boolean onParseLine(int lineno, String[] columns, int count) {
				if( lineno > 0 && count >= 2 && Global.compareID( term_checkup.this.account_id, columns[0] ) ) {
					speclist.add( columns[1] );
				}
				return true;
			}
		}.load();
		//
		new PlainText( context, JournalManager.journalName(DOCTYPE), "/profile/logs" ) {
			@Override
			protected boolean onParseLine(int lineno, String[] columns, int count) {
				// Journal columns: 1 is the account, 3 the product id, 4 the value. Repeated lines
				// for one product reuse the single trigger created over 0..maxValue and apply each
				// value to it through def.
				if( lineno > 0 && count >= 5 && Global.compareID( term_checkup.this.account_id, columns[1] ) ) {
					trigger_t trig = data.get( columns[3] );
					if( trig == null ) {
						trig = trigger_t.createInstance( 0, maxValue, 0 );
						data.put( columns[3], trig );
					}
					trig.def( Global.strtoi( columns[4] ), false );
				}
				return true;
			}
		}.load();
		//
		new PlainText( context, "checkups_history" ) {
			@Override
			protected boolean onParseLine(int lineno, String[] columns, int count) {
				// History columns: 0 is the date, 1 the account, 2 the product id, 3 the value, 4
				// the recent flag. Entries keep file order, and preload reads only the first entry
				// of each list.
				if( lineno > 0 && count >= 5 && Global.compareID( term_checkup.this.account_id, columns[1] ) ) {
					ArrayList<History> history = logs.get( columns[2] );
					if( history == null ) {
						history = new ArrayList<History>();
						logs.put( columns[2], history );
					}
					history.add( new History( Global.strtodate( columns[0] ), Global.strtoi( columns[3] ), Global.strtob( columns[4] ) ) ); 
				}
				return true;
			}
		}.load();
		//
		new PlainText( context, "checkups_defaults" ) {
			@Override
			protected boolean onParseLine(int lineno, String[] columns, int count) {
				// Defaults need exactly three columns and apply when the account column is blank
				// or names this account. The first accepted line per product wins and later ones
				// are ignored. Example: a blank-account line setting P to 1, followed by this
				// account's line setting P to 2, keeps 1.
				if( lineno > 0 && count == 3 
					&& (Global.isEmptyString(columns[0]) || Global.compareID(term_checkup.this.account_id, columns[0]))
					&& !defs.containsKey(columns[1]) ) {
					trigger_t trig = trigger_t.createInstance( 0, maxValue, 0 );
					trig.set( Global.strtoi(columns[2]) );
					defs.put( columns[1], trig );
				}
				return true;
			}
		}.load();
		//
		new PlainText( context, "outlet_stocks" ) {
			@Override
			protected boolean onParseLine(int lineno, String[] columns, int count) {
				// Outlet stock columns are account, product, date, quantity and the inout flag; a
				// later line for the same product replaces the earlier one.
				if( lineno > 0 && count >= 5 && Global.compareID( term_checkup.this.account_id, columns[0] ) ) {
					outletStocks.put( columns[1], new StockHistory( Global.strtodate( columns[2] ), Global.strtoi( columns[3] ), Global.strtob( columns[4] ) ) );
				}
				return true;
			}
		}.load();
		//
		new PlainText( context, JournalManager.journalName("stock"), "/profile/logs" ) {
			@Override
			protected boolean onParseLine(int lineno, String[] columns, int count) {
				// Stock journal column 3 is the product and column 4 the quantity; the last line
				// per product wins.
				if( lineno > 0 && count >= 5 
					&& Global.compareID( term_checkup.this.account_id, columns[1] ) ) {
					totalStocks.put( columns[3], Global.strtoi( columns[4] ) );
				}
				return true;
			}
		}.load();
		//
		Document result = null;
		products_t.List list = products_t.Load( context, cookie );
		if( list != null && !list.isEmpty() && list.sizeWithoutFolders() > 0 ) {
			for(products_t.Data p : list) {
				if( p.ftype == 0 ) {
					// Precedence per ftype-0 product: journal value, then default, then the first
					// history entry if it is flagged recent. The last step is taken only when
					// preload is on and no default was accepted at all. Example: if a single
					// default line matched, products without journal or default values get no row,
					// even when they have recent history.
					if( data.containsKey( p.prod_id ) ) {
						// Journal and default rows share the trigger objects held in data and defs
						// rather than copying them.
						rows.add( new checkup_t.Data( p, data.get( p.prod_id ), false ) );
					} else if( !defs.isEmpty() && defs.containsKey(p.prod_id) ) {
						rows.add( new checkup_t.Data( p, defs.get( p.prod_id ), false ) );
					} else if( defs.isEmpty() && preload && p.params != null ) {
						// The cast holds because every p.params on a loaded product comes from the
						// callback's params method.
						Params params = (Params)p.params;
						if( params.log != null && !params.log.isEmpty() ) {
							History h = params.log.get(0);
							if( h._isRecentData ) {
								rows.add( new checkup_t.Data( p, h, maxValue, false ) );
							}
						}
					}
				}
			}
			//
			vf.add( vf_products_t.vf_all( context, list ) );
			vf.add( vf_products_t.vf_matrix( context, list, account_id ) );
			vf.add( vf_products_t.vf_priorities( context, list ) );
			vf.add( vf_products_t.vf_sales( context, list, account_id ) );
			vf.add( vf_products_t.vf_novelties( context, list ) );
			vf.add( vf_products_t.vf_promo( context, list ) );
			vf.add( vf_products_t.vf_signals( context, list ) );
			vf.add( vf_products_t.vf_available( context, list, available_products_t.Load( context, account_id ) ) );
			vf.add( vf_products_t.vf_other( context, list, account_id ) );
			vf.add( vf_products_t.hierarchy( list ) );
			result = new Document(maxValue, rows, vf, list);
		}
		// Example: 1530 ms elapsed logs "term_checkup: L = 1.53 secs".
		Log.i("GALNOLOR", String.format("term_%1$s: L = %2$.2f secs", DOCTYPE, ((System.currentTimeMillis() - timecount) / 1E3)) );
		return result;
	}

	/**
	 * Reports whether this account already has any line in the checkup journal. The parser returns
	 * false right after its first match, while every other parser in this class always returns
	 * true. It reads the account id from parameters itself instead of using the field.
	 */
	private boolean isDataFixed() {
		final AtomicBoolean fixed = new AtomicBoolean(false);
		final String account_id = Props.get(termParams(), "account.id", null);
		new PlainText( baseContext(), JournalManager.journalName(DOCTYPE), "/profile/logs" ) {
			@Override
			protected boolean onParseLine(int lineno, String[] columns, int count) {
				if( lineno > 0 && count >= 2 && Global.compareID( account_id, columns[1] ) ) {
					fixed.set(true);
				}
				return !fixed.get();
			}
		}.load();
		return fixed.get();
	}

	@Override
	public int getSupportedScreens() {
		return MAIN_SCREEN_ACTIVITY;
	}

	private class DocumentView extends DocumentLayout_L_products {
		/**
		 * Sets the length of both kpis and runnables; runnables must supply this many entries for
		 * the constructor loop.
		 */
		private static final int KPI_COUNT = 1;

		/**
		 * An entry stays null when its target is zero; changeStatus skips null entries.
		 */
		private final KpiParams[] kpis = new KpiParams[KPI_COUNT];

		/**
		 * Index 1 is used below 100 percent and index 0 at or above it.
		 */
		private final int[] colors;				// {INFOCOLOR, ALERTCOLOR}

		private final Document doc;				// assert != null;
		private final String totalsFormat;			// assert != null;
		private final String signalFormat;			// assert != null;
		/**
		 * The single KPI measures matrix coverage. Its target is matrixValue, the count of loaded
		 * products in the "#vf_matrix" filter; its actual value is the count of rows in that
		 * filter whose value is exactly 1. Example: 8 matrix products with 6 rows at 1 give 75
		 * percent, and a row at 2 does not count.
		 */
		private final CalculationInterface[] runnables = {
			new CalculationInterface() {
				@Override
				int targetValue() {
					return matrixValue;
				}
				@Override
				int actualValue() {
					int result = 0;
					for( int i = 0, j = doc.rows.size(); i < j; i++ ) {
						checkup_t.Data row = doc.rows.get( i );
						if( row != null
							&& row.p.vfs.contains( "#vf_matrix" )
							&& row.exist.get() == 1 ) {
							//
							result++;
						}
					}
					return result;
				}
				@Override
				String redirectFolder() {
					return "#vf_matrix";
				}
			}
		};

		/**
		 * Field initializers run before the constructor body, so this starts at 0. The
		 * constructor's product loop must finish adding to it before the KPI loop reads
		 * targetValue.
		 */
		private int matrixValue = 0;

		/**
		 * Carries TrigDialog results into the document; each change refreshes products and KPIs
		 * through invalidate.
		 */
		private final TrigDialog.Callback callback = new TrigDialog.Callback() {
			@Override
			public void set( checkup_t.Data p, int value ) {
				p.set( value );
				invalidate();
			}
			@Override
			public void add( checkup_t.Data p, int value ) {
				// add returns false when a row for the same product id already exists; the value
				// is then left unset and nothing is refreshed.
				if( doc.rows.add( p ) ) {
					p.set( value );
					invalidate();
				}
			}
			@Override
			public void remove( checkup_t.Data p ) {
				// The trigger is reset to 0 only after the row actually leaves the list.
				if( doc.rows.remove( p ) ) {
					p.set( 0 );
					invalidate();
				}
			}
			@Override
			public void showDialog( EmbeddedDialog dialog ) {
				term_checkup.this.attachEmbeddedDialog( dialog );
			}
			@Override
			public void hideDialog( EmbeddedDialog dialog ) {
				term_checkup.this.detachEmbeddedDialog( dialog );
			}
		};

		DocumentView( Document doc ) {
			super( term_checkup.this.baseContext(), term_checkup.this.layoutInflater(), doc.vf, doc.barcodesIndex, R.string.checkup_title );
			simple_t.List signals = new simple_t.List();
			ViewGroup kpiContainerView = (ViewGroup)term_checkup.this.inflateBaseView( R.layout.row_container );
			final String kpi_captions[] = context.getResources().getStringArray( R.array.checkup_kpi_name );
			this.doc = doc;
			this.totalsFormat = term_checkup.this.getString( R.string.document_totals );
			this.signalFormat = term_checkup.this.getString( R.string.signal_warning );
			this.colors = new int[]{
				context.getResources().getColor( R.color.infocolor ),
				context.getResources().getColor( R.color.alertcolor )
			};
			// A single pass over all products computes the matrix target and collects distinct
			// signal types by id, in first-seen order.
			for( int i = 0, j = doc.products.size(); i < j; i++ ) {
				products_t.Data p = doc.products.get( i );
				matrixValue += p.vfs.contains( "#vf_matrix" ) ? 1 : 0;
				//
				int signals_count = p.signals == null ? 0 : p.signals.size();
				for(int n = 0;n < signals_count; n++){
					signals_t.Data signal = p.signals.get(n);
					if(signal != null && signal.type != null && !simple_t.contains(signals, signal.type.id) ) {
						signals.add(signal.type);
					}
				}
			}
			//
			for(int i = 0, j = (signals.isEmpty() ? 0 : signals.size()); i < j; i++ ) {
				attachSignalView( signals.get(i) );
			}
			//
			for( int kpiel = 0; kpiel < KPI_COUNT; kpiel++ ) {
				KpiParams p = new KpiParams();
				CalculationInterface runnable = runnables[kpiel];
				final int targetValue = runnable.targetValue();
				final String redirectFolder = runnable.redirectFolder();
				// A KPI with no target gets no view, which also keeps changeStatus from dividing
				// by zero.
				if( targetValue > 0 ) {
					//
					p.baseView = inflater.inflate( R.layout.kpi, kpiContainerView, false );
					p.pgbarView = (ProgressBar)p.baseView.findViewById( R.id.pgbar1 );
					p.drawable = (TransitionDrawable)p.pgbarView.getBackground();
					p.percentageView = (TextView)p.baseView.findViewById( R.id.percentage );
					p.actualView = (TextView)p.baseView.findViewById( R.id.actual );
					p.runnable = runnables[kpiel];
					//
					LabelTextView.set( p.baseView, R.id.text1, kpi_captions[kpiel] );
					LabelTextView.set( p.baseView, R.id.target, Global.fmtInteger( targetValue ) );
					//
					if( kpiContainerView.getChildCount() > 0 ) {
						inflater.inflate( R.layout.vdelimiter1f, kpiContainerView );
					}
					//
					if( redirectFolder != null ) {
						p.baseView.setOnClickListener( new OnAtomicClickListener(){
							@Override
							public void onSafeClick( View v ) {
								redirectTo( doc.vf.find( redirectFolder ) );
							}
						});
					}
					//
					kpiContainerView.addView( p.baseView );
				} else {
					p = null;
				}
				kpis[kpiel] = p;
			}
			//
			if( kpiContainerView.getChildCount() > 0 ) {
				attachWarningView( "2-kpis", kpiContainerView );
			}
			//
			postInit();
			//
			changeStatus();
		}

		@Override
		protected void back() {
			super.back();
			term_checkup.this.switchToMainLayout();
		}



		@Override
		protected boolean isValidDocument() {
			return doc.isValid();
		}

		@Override
		protected boolean isEmptyDocument() {
			return doc.isEmpty();
		}

		/**
		 * The date, location and id are captured once and passed to all three writers, so the
		 * packet, the user document and the journal carry the same values. The document counter is
		 * incremented only after all three calls return.
		 */
		@Override
		protected void onCloseDocument() {
			final Date created_date = new Date();
			final long doc_id = term_checkup.this.getDocId();
			final Location loc = term_checkup.this.myLoc().get();
			PacketParams params = doc.getParams(created_date, loc, doc_id);
			ArrayList<PacketParams> rows = doc.getRows();
			document_t
				.getInstance(context, term_checkup.this.globalParams(), DOCTYPE)
				.compile(created_date, params, rows);
			user_document_t
				.getInstance(context, term_checkup.this.globalParams(), term_checkup.this.termParams(), doc.createdDate, DOCTYPE)
				.compile(created_date, loc, doc_id, doc.rows.rows());
			JournalManager
				.getInstance(context, DOCTYPE)
				.write(params, rows);
			term_checkup.this.incrementDocumentCounter();
		}

		@Override
		protected Spanned extraInfo() {
			// The totals string receives the count of valid rows, not the list size.
			return Html.fromHtml( String.format( totalsFormat, doc.rows.rows() ) );
		}

		@Override
		protected int docRows() {
			return doc == null ? 0 : doc.rows.size();
		}

		@Override
		protected Object docItem(int position) {
			return doc.rows.get( position );
		}

		@Override
		protected View docView(int position, View convertView, ViewGroup parent) {
			// In the row list, the "more" button edits this existing row, so the dialog opens with
			// is_new false.
			final checkup_t.Data p = doc.rows.get( position );
			Row body = null;
			if( convertView == null ) {
				convertView = inflater.inflate( R.layout.term_checkup_row, parent, false );
				body = new Row( context, convertView );
				convertView.setTag( body );
			} else {
				body = (Row)convertView.getTag();
			}
			body.set(
				p.p, p.exist, (position % 2 != 0) ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even,
				new OnAtomicClickListener() {
					@Override
					public void onSafeClick( View v ) {
						trigDialog( p, false, callback );
					}
				}
			);
			return convertView;
		}

		@Override
		public View prodView(final int position, View convertView, ViewGroup parent) {
			// In the product list, the row is looked up by product id and may be null, in which
			// case Row shows the unmarked state. The "more" button builds an unsaved row when none
			// exists.
			final products_t.Data p = dataList.get( position );
			Row body = null;
			if( convertView == null ) {
				convertView = inflater.inflate( R.layout.term_checkup_row, parent, false );
				body = new Row( context, convertView );
				convertView.setTag( body );
			} else {
				body = (Row)convertView.getTag();
			}
			body.set(
				p, 
				doc.rows.find( p.prod_id ), 
				(position % 2 != 0) ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even,
				new OnAtomicClickListener() {
					@Override
					public void onSafeClick( View v ) {
						trigDialog( p, callback );
					}
				}
			);
			return convertView;
		}

		@Override
		protected void docItemClick(AdapterView< ? > a, View v, int position, long id) {
			// A tap changes the value through touch, which also clears scratch; then products and
			// KPIs are refreshed.
			checkup_t.Data item = (checkup_t.Data)docItem( position );
			item.touch();
			refreshProducts();
			changeStatus();
		}

		@Override
		protected void prodItemClick(AdapterView< ? > a, View v, int position, long id) {
			products_t.Data p = dataList.get( position );
			if( p != null ) {
				// Unlike the dialog, a tap on an unlisted product adds a removable row at once and
				// then touches it.
				checkup_t.Data item = doc.rows.find( p.prod_id );
				if( item == null ) {
					item = new checkup_t.Data( p, doc.maxValue, true );
					doc.rows.add( item );
				}
				//
				item.touch();
				refreshProducts();
				changeStatus();
			}
		}

		@Override
		protected boolean docItemLongClick(AdapterView< ? > a, View v, int position, long id) {
			// A long press shows the product image and consumes the event.
			checkup_t.Data item = (checkup_t.Data)docItem( position );
			viewProductImage( item.p );
			return true;
		}

		@Override
		protected void attachProduct(products_t.Data p) {
			// Products attached from outside the lists open the same dialog as the "more" button.
			trigDialog( p, callback );
		}

		@Override
		protected void viewProductImage(products_t.Data p) {
			if( p != null && p.image != null ) {
				term_checkup.this.viewImage( p.image );
			}
		}

		/**
		 * Recomputes every visible KPI from the current rows. Example: 3 of a target of 4 gives
		 * 75.0, shown with fractions in the alert color; 5 of 4 gives 125.0, shown as a whole
		 * number in the info color.
		 */
		private void changeStatus() {
			for( int i = 0; i < KPI_COUNT; i++ ) {
				KpiParams p = kpis[i];
				if( p != null ) {
					int actual = p.runnable.actualValue();
					int target = p.runnable.targetValue();
					double percentage = actual * 100.0 / target;
					LabelTextView.set( p.percentageView, percentage < 100.0 ? Global.fmtPercentageL( percentage ) : Global.fmtPercentageL( (int)percentage ) );
					LabelTextView.set( p.actualView, Global.fmtInteger( actual ) );
					p.percentageView.setTextColor( colors[( percentage < 100.0 ) ? 1 : 0] );
					// Animated progress exists only from API 24 (N); older versions set the value
					// directly.
					if( Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ) {
						p.pgbarView.setProgress( (int)percentage, true );
					} else {
						p.pgbarView.setProgress( (int)percentage );
					}
					//
					if( percentage < 100.0 ) {
						if( p.transitionCompleted ) {
							p.drawable.reverseTransition( 250 );
						}
						p.transitionCompleted = false;
					} else {
						if( !p.transitionCompleted ) {
							p.drawable.startTransition( 250 );
						}
						p.transitionCompleted = true;
					}
				}
			}
			// Done is enabled as soon as any row holds a valid value.
			setDoneEnabled( doc.isValid() );
			refreshDocument();
		}

		private void trigDialog(final products_t.Data root, TrigDialog.Callback callback) {
			boolean is_new = false;
			// A product without a row gets a fresh removable row that is added to the list only if
			// the dialog saves it.
			checkup_t.Data p = doc.rows.find( root.prod_id );
			if( p == null ) {
				p = new checkup_t.Data( root, doc.maxValue, true );
				is_new = true;
			}
			trigDialog( p, is_new, callback );
		}

		private void trigDialog(final checkup_t.Data p, final boolean is_new, TrigDialog.Callback call_me) {
			new TrigDialog( context, inflater, p, is_new, call_me ).show();
		}

		private void invalidate() {
			refreshProducts();
			changeStatus();
		}

		private View signalView(simple_t.Data p) {
			View signal_view = term_checkup.this.inflateBaseView( R.layout.row_warning );
			LabelTextView.set( signal_view, R.id.text, String.format( signalFormat, p.descr ) );

			return signal_view;
		}

		private void attachSignalView(final simple_t.Data p) {
			// The code links the warning view to its signal type, so a successful redirect
			// detaches exactly that view.
			final String code = String.format("1-sig%1$s", p.id);
			View m = signalView( p );
			m.setOnClickListener(new OnAtomicClickListener() {
				@Override
				public void onSafeClick(View v) {
					// The warning stays in place when the signal folder cannot be shown.
					if( redirectTo( doc.vf.find( String.format( "#vf_signals/%s", p.id ) ) ) ) {
						detachWarningView(code);
					}
				}
			});
			attachWarningView(code, m);
		}
		
	}

	private static class checkup_t {
		static class Data {
			final products_t.Data p;
			/**
			 * For journal and default rows this is the same instance held in data or defs.
			 */
			final trigger_t exist;
			/**
			 * Date of the history entry a preloaded row came from; set and touch clear it, and
			 * getRows sends it as "scratch".
			 */
			Date scratch = null;
			/**
			 * True only for rows created by a product tap or by a new dialog row; the dialog
			 * offers Remove only for these.
			 */
			boolean removable = false;

			Data( products_t.Data p, int maxValue, boolean removable ) {
				this.p = p;
				this.exist = trigger_t.createInstance( 0, maxValue, 0 );
				this.removable = removable;
			}

			Data( products_t.Data p, trigger_t exist, boolean removable ) {
				this.p = p;
				this.exist = exist;
				this.removable = removable;
			}

			Data( products_t.Data p, History fromlog, int maxValue, boolean removable ) {
				this.p = p;
				this.exist = trigger_t.createInstance( 0, maxValue, fromlog.exist, (fromlog.exist > 0) );
				this.scratch = fromlog.fix_date;
				this.removable = removable;
			}

			boolean isValid() {
				return exist.isValid();
			}

			int touch() {
				scratch = null;
				return exist.touch();
			}

			void set(int value) {
				scratch = null;
				exist.set( value );
			}
		}

		/**
		 * Keeps an index by product id, so find is a map lookup and each product appears at most
		 * once. Only add, remove(Object) and clear update the index, so rows should be changed
		 * only through these methods.
		 */
		static class List extends ArrayList<Data> {
			private final HashMap<String, Data> index = new HashMap<String, Data>();

			/**
			 * True when at least one row is valid; an empty list is invalid, which keeps Done
			 * disabled.
			 */
			boolean isValid() {
				for(int i = 0, j = size(); i < j; i++) 
					if( get( i ).isValid() )
						return true;
				//
				return false;
			}

			Data find(final String prod_id) {
				return index.get( prod_id );
			}

			int rows() {
				int result = 0;
				for(int i = 0, j = size(); i < j; i++)
					result += get( i ).isValid() ? 1 : 0;
				//
				return result;
			}

			@Override
			public synchronized boolean add( Data object ) {
				if( !index.containsKey( object.p.prod_id ) ) {
					index.put( object.p.prod_id, object );
					return super.add( object );
				} else {
					return false;
				}
			}

			@Override
			public void clear(){
				index.clear();
				super.clear();
			}

			@Override
			public boolean remove( Object object ) {
				checkup_t.Data p = (checkup_t.Data)object;
				return (p != null)
					&& index.containsKey( p.p.prod_id ) 
					&& index.remove( p.p.prod_id ) != null
					&& super.remove( object );
			}
		}
	}

	private class Document extends DocumentData {
		final int maxValue;
		final checkup_t.List rows;
		final vf_products_t.List vf;
		//
		final products_t.List products;
		final products_t.Index barcodesIndex;

		Document(int maxValue, checkup_t.List rows, vf_products_t.List vf, products_t.List products) {
			// The created date and location are taken when the loader builds the document,
			// separately from the date captured at close.
			super( term_checkup.this.termParams(), new Date(), term_checkup.this.myLoc().get() );
			this.maxValue = maxValue;
			this.rows = rows;
			this.vf = vf;
			//
			this.products = products;
			// The barcode index is built once from the full product list and handed to the base
			// layout.
			this.barcodesIndex = products_t.barcodesIndex( products );
		}

		@Override
		public PacketParams getParams(Date dt, Location loc, long id) {
			PacketParams u = super.getParams( dt, loc, id );
			u.put( "rows", rows.rows() );
			return u;
		}

		@Override
		public ArrayList< PacketParams > getRows() {
			// Only valid rows are sent, and row_no counts only those, starting at 0. Example: rows
			// that are valid, invalid and valid get row_no 0 and 1.
			ArrayList< PacketParams > page = super.getRows();
			int row_no = 0;
			for(int i = 0, j = rows.size(); i < j; i++) {
				checkup_t.Data row = rows.get( i );
				if( row != null && row.isValid() ) {
					PacketParams p = new PacketParams();
					p.put( "row_no", row_no++ );
					p.put( "prod_id", row.p.prod_id, true );
					p.put( "exist", row.exist.get() );
					p.put( "scratch", Global.fmtDate( row.scratch ), false );
					page.add( p );
				}
			}
			return page;
		}

		@Override
		public boolean isValid(){
			return rows.isValid();
		}

		@Override
		public boolean isEmpty(){
			return !isValid();
		}
	}

	/**
	 * A static class holding only a weak reference, so a pending load does not keep the plugin
	 * alive. If the plugin has been collected, no work is done and no result is delivered.
	 */
	private static class MainLoader extends DataLoader<Document> {
		private final WeakReference<term_checkup> ref;

		private MainLoader(term_checkup context) {
			super( context.baseContext() );
			this.ref = new WeakReference<term_checkup>( context );
		}

		@Override
		protected Document doInBackground() {
			final term_checkup plugin = ref.get();
			return (plugin != null) ? plugin.execute() : null;
		}

		@Override
		protected void onPostExecute(Document result) {
			final term_checkup plugin = ref.get();
			if( plugin != null) {
				plugin.afterExecute( result );
			}
			super.onPostExecute( result );
		}
	};

	/**
	 * One history line; _isRecentData is read from the file, not computed from dates here.
	 */
	private static class History {
		final Date fix_date;
		final boolean _isRecentData;
		final int exist;

		History(Date fix_date, int exist, boolean _isRecentData) {
			this.fix_date = fix_date;
			this.exist = exist;
			this._isRecentData = _isRecentData;
		}
	}

	/**
	 * One outlet stock line; inout adds a tag in both Row and the dialog.
	 */
	private static class StockHistory {
		final Date date;
		final int qty;
		final boolean inout;

		StockHistory(Date date, int qty, boolean inout) {
			this.date = date;
			this.qty = qty;
			this.inout = inout;
		}
	}

	/**
	 * Per-product bundle built by the products callback; any field is null when the product had no
	 * matching line.
	 */
	private static class Params {
		final ArrayList<History> log;
		final Integer totalStock;
		final StockHistory outletStock;

		private Params( ArrayList<History> log, Integer totalStock, StockHistory outletStock ) {
			this.log = log;
			this.totalStock = totalStock;
			this.outletStock = outletStock;
		}

		static Params createInstance(ArrayList<History> log, Integer totalStock, StockHistory outletStock) {
			return new Params(log, totalStock, outletStock);
		}
	}

	/**
	 * View and animation state of one KPI, filled only for KPIs with a nonzero target.
	 */
	private static class KpiParams {
		TransitionDrawable drawable = null;
		View baseView = null;
		TextView percentageView = null, actualView = null;
		ProgressBar pgbarView = null;
		boolean transitionCompleted = false;
		CalculationInterface runnable = null;
	}

	/**
	 * Supplies a KPI's target, its current value and the folder id its click opens; a null folder
	 * leaves the KPI without a click handler.
	 */
	private static abstract class CalculationInterface {
		abstract int targetValue();

		abstract int actualValue();

		abstract String redirectFolder();
	}

	/**
	 * View holder stored in each inflated row's tag, so resource lookups and findViewById run once
	 * per inflated view.
	 */
	private static class Row {
		private final Context context;
		private final View baseView;
		private final int defcolor, trigcolor, disabledcolor;
		private final String delim, pcsFormat, asofFormat, hintMessage, inout;
		private final TextView descrView, triggerView, infoView;
		private final View cookieView, moreView;
		private final ViewGroup tagsView;

		Row(Context context, View baseView) {
			this.context = context;
			this.baseView = baseView;
			this.defcolor = context.getResources().getColor( R.color.defcolor );
			this.trigcolor = context.getResources().getColor( R.color.trigcolor );
			this.disabledcolor = context.getResources().getColor( R.color.disabledcolor );
			this.delim = context.getString( R.string.tag_delim );
			this.pcsFormat = context.getString( R.string.pcs );
			this.asofFormat = context.getString( R.string.as_of );
			this.hintMessage = context.getString( R.string.sticker_stock2 );
			this.inout = context.getString( R.string.tag_inout );

			this.descrView = (TextView)baseView.findViewById( R.id.descr );
			this.triggerView = (TextView)baseView.findViewById( R.id.trigger );
			this.cookieView = (View)baseView.findViewById( R.id.cookie );
			this.moreView = (View)baseView.findViewById( R.id.more );
			this.tagsView = (ViewGroup)baseView.findViewById( R.id.tags );
			this.infoView = (TextView)baseView.findViewById( R.id.extraInfo );
		}

		/**
		 * 0 maps to trigger0 and 1 to trigger1; any other value, including negatives or values
		 * above 2, maps to trigger2. trigText follows the same split with dash, yes and shortage.
		 */
		private static int trigBackground(int value) {
			return (value == 0) ? R.drawable.bg_trigger0 : (value == 1) ? R.drawable.bg_trigger1 : R.drawable.bg_trigger2;
		}

		private static int trigText(int value) {
			return (value == 0) ? R.string.dash : (value == 1) ? R.string.yes : R.string.shortage;
		}

		void set(products_t.Data p, checkup_t.Data row, int position, OnAtomicClickListener listener) {
			set(p, row == null ? null : row.exist, position, listener);
		}

		/**
		 * A null exist is drawn as value 0 with the disabled color and a hidden cookie view.
		 */
		void set(products_t.Data p, final trigger_t exist, int position, OnAtomicClickListener listener) {
			ArrayList<String> info = new ArrayList<String>();
			ArrayList<TagsBuilder.Tag> tags = new ArrayList<TagsBuilder.Tag>();
			//
			Params params = (Params)p.params;
			String extraInfo = p.extraInfo();
			//
			if( params != null && params.outletStock != null ) {
				info.add(
					String.format(
						"%1$s <b>%2$s</b> (<i>%3$s</i>)",
						String.format( asofFormat, params.outletStock.date ),
						String.format( pcsFormat, params.outletStock.qty ),
						hintMessage
					)
				);
			}
			if( params != null && params.outletStock != null && params.outletStock.inout ) {
				tags.add( new TagsBuilder.Tag( R.layout.tag_nil, inout ) );
			}
			if( !Global.isEmptyString(extraInfo) ) {
				info.add( extraInfo );
			}
			//
			descrView.setText( p.descr );
			descrView.setTextColor( p.color( defcolor ) );
			triggerView.setText( trigText( exist != null ? exist.get() : 0 ) );
			triggerView.setTextColor( (exist != null && exist.get() != 0) ? trigcolor : disabledcolor );
			triggerView.setBackgroundResource( trigBackground( exist != null ? exist.get() : 0 ) );
			cookieView.setVisibility( (exist != null && exist.isValid()) ? View.VISIBLE : View.INVISIBLE );
			TagsBuilder.attachTo(context, tagsView, p, null, tags);
			LabelTextView.set( infoView, TextUtils.join( delim, info ), true );
			//
			term_checkup.drawBackground( context, baseView, position, p.bgcolor() );
			moreView.setOnClickListener( listener );
		}

	}

	/**
	 * Dialog for one row's value. It keeps a pending choice in trig and writes it back only
	 * through the Callback when Save is pressed.
	 */
	private static class TrigDialog extends EmbeddedDialog implements DialogInterface.OnClickListener, DialogInterface.OnShowListener, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {
		interface Callback {
			void set( checkup_t.Data p, int trig );

			void add( checkup_t.Data p, int trig );

			void remove( checkup_t.Data p );

			void showDialog( EmbeddedDialog dialog );

			void hideDialog( EmbeddedDialog dialog );
		}

		private final View baseView, containerView;
		private final TextView positionView, barcodeView;
		private final ImageView imageView;
		private final TextView[] trigViews;

		private final int defcolor, trigcolor;
		private final int barcodeWidth, barcodeHeight;
		private final int trigViewsLength;

		private final LayoutInflater inflater;
		//
		private final checkup_t.Data p;
		private final boolean newRow;
		private final Callback cb;
		//
		private final Runnable1<Integer> func = new Runnable1<Integer>(){
			@Override
			public void run(Integer el) {
				for(int i = 0, j = trigViewsLength; i < j; i++){
					TextView tv = trigViews[i];
					if( i != (int)el ){
						tv.setTextColor( defcolor );
						tv.setBackgroundResource( R.drawable.bg_trigger0 );
						((View)tv.getParent()).setEnabled(true);
					} else {
						tv.setTextColor( trigcolor );
						tv.setBackgroundResource( (int)el == 1 ? R.drawable.bg_trigger1 : R.drawable.bg_trigger2 );
						((View)tv.getParent()).setEnabled(false);
					}
				}
				trig = el;
			}
		};
		/**
		 * Each option parent carries its index as its tag, set in the constructor.
		 */
		private final OnAtomicClickListener listener = new OnAtomicClickListener(){
			@Override
			public void onSafeClick(View v) {
				func.run( (Integer)v.getTag() );
				updateButtonStatus();
			}
		};
		//
		private final String dateFormat;
		private final String pcsFormat;
		private final String dash, yes, shortage;

		/**
		 * The pending value; the row keeps its old value until Save.
		 */
		private int trig;

		TrigDialog( Context context, LayoutInflater inflater, final checkup_t.Data p, final boolean newRow, Callback cb ) {
			super( context, "checkupTrigDialog" );
			final Params params = (Params)p.p.params;
			this.baseView = inflater.inflate( R.layout.term_checkup_exist, null );
			this.containerView = (View)baseView.findViewById( R.id.barcodeContainer );
			this.positionView = (TextView)baseView.findViewById( R.id.position );
			this.barcodeView = (TextView)baseView.findViewById( R.id.barcodeValue );
			this.imageView = (ImageView)baseView.findViewById( R.id.barcodeImage );
			this.trigViews = new TextView[]{
				(TextView)baseView.findViewById( R.id.no ),
				(TextView)baseView.findViewById( R.id.yes ),
				(TextView)baseView.findViewById( R.id.shortage )
			};
			this.barcodeWidth = (int)context.getResources().getDimension( R.dimen.barcodeImageWidth );
			this.barcodeHeight = (int)context.getResources().getDimension( R.dimen.barcodeImageHeight );
			// Example: a two-state row has max 1 and uses the first two options; a three-state row
			// uses all three.
			this.trigViewsLength = Math.min( trigViews.length, p.exist.max() + 1 );
			this.defcolor = context.getResources().getColor( R.color.defcolor );
			this.trigcolor = context.getResources().getColor( R.color.trigcolor );

			this.inflater = inflater;
			this.p = p;
			this.newRow = newRow;
			this.cb = cb;
			//
			this.dateFormat = context.getString( R.string.locale__date_ll );
			this.pcsFormat = context.getString( R.string.pcs );
			this.dash = context.getString( R.string.dash );
			this.yes = context.getString( R.string.yes ); 
			this.shortage = context.getString( R.string.shortage );
			//
			this.trig = newRow ? 1 : p.exist.get();
			//
			LabelTextView.set( baseView, R.id.descr, p.p.descr );
			LabelTextView.set( baseView, R.id.code, p.p.code );
			LabelTextView.set( baseView, R.id.categ, simple_t.descr( p.p.categ ), true );
			LabelTextView.set( baseView, R.id.PLU, p.p.PLU, true, true );
			LabelTextView.set( baseView, R.id.extraInfo, p.p.extraInfo(), true, true );
			//
			for(int i = 0, j = trigViewsLength; i < j; i++){
				final View item = (View)trigViews[i].getParent();
				item.setTag(i);
				item.setOnClickListener(listener);
			}
			//
			func.run( trig );
			// ln0 is shown only when the third option is in use.
			Visibility.set( baseView, R.id.ln0, trigViewsLength > 2 ? View.VISIBLE : View.GONE );
			if( !uids_t.isEmpty( p.p.barcodes ) ) {
				// Example with three barcodes: the dialog opens at "1 / 3"; taps go to 2 and 3,
				// then wrap to "1 / 3". With one barcode the counter is hidden and no click
				// handler is set.
				final AtomicInteger position = new AtomicInteger(0);
				final Object[] barcodeList = p.p.barcodes.toArray();
				int el = position.get();
				imageView.setImageBitmap( barcodeBitmap( barcodeList[el].toString(), barcodeWidth, barcodeHeight ) );
				barcodeView.setText( barcodeList[el].toString() );
				if( barcodeList.length > 1 ) {
					positionView.setText( String.format( "%d / %d", (el + 1), barcodeList.length ) );
					containerView.setOnClickListener( new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							int el = position.incrementAndGet();
							if(el >= barcodeList.length) { position.set(0); el = 0;}
							positionView.setText( String.format( "%d / %d", (el + 1), barcodeList.length ) );
							imageView.setImageBitmap( barcodeBitmap(barcodeList[el].toString(), TrigDialog.this.barcodeWidth, TrigDialog.this.barcodeHeight) );
							barcodeView.setText( barcodeList[el].toString() );
						}
					} );
				} else {
					Visibility.set( positionView, View.GONE );
				}
			} else {
				Visibility.set( containerView, View.GONE );
			}
			//
			attachTags( (ViewGroup)baseView.findViewById( R.id.tags ), this.p.p, params );
			attachSignals( (LinearLayout)baseView.findViewById( R.id.signals ), this.p.p );
			attachStickers( (LinearLayout)baseView.findViewById( R.id.stickers ), params );
			attachLogs( (LinearLayout)baseView.findViewById( R.id.logsLayout ) );
			//
			setTitle( R.string.checkup_caption );
			setView( baseView );
			setNegativeButton( R.string.cancel, this );
			setPositiveButton( R.string.save, this );
			// Remove is offered only for existing rows the user created.
			if( !newRow && p.removable ) {
				setNeutralButton( R.string.remove, this );
			}
			setOnShowListener( this );
			setOnDismissListener( this );
			setOnCancelListener( this );
		}

		/**
		 * Save applies when the choice differs from the stored value or when the row still carries
		 * a history date. The second case lets a preloaded value be saved unchanged, which clears
		 * scratch through set.
		 */
		private boolean isValid(){
			return (p.scratch != null) || (trig != p.exist.get());
		}

		private void updateButtonStatus( boolean enable ) {
			getButton( DialogInterface.BUTTON_POSITIVE ).setEnabled( enable );
		}

		private void updateButtonStatus(){
			updateButtonStatus( isValid() );
		}

		@Override
		public void onClick( DialogInterface dialog, int id ) {
			// Save with nothing changed only dismisses the dialog, and Remove is ignored for new
			// rows; every button path ends in dismiss.
			if( id == DialogInterface.BUTTON_POSITIVE && isValid() ) {
				if( newRow ) {
					cb.add( p, trig );
				} else {
					cb.set( p, trig );
				}
			} else if( id == DialogInterface.BUTTON_NEUTRAL && !newRow ) {
				cb.remove( p );
			}
			dialog.dismiss();
		}

		@Override
		public void onShow( DialogInterface dialog ) {
			// On show, the save button follows isValid(). A new row, preset to 1 against a
			// stored 0, can be saved at once.
			updateButtonStatus();
			cb.showDialog( this );
		}

		@Override
		public void onDismiss( DialogInterface dialog ) {
			// Both dismiss and cancel report hideDialog, so callers see the dialog leave whichever
			// way it closes.
			cb.hideDialog( this );
		}

		@Override
		public void onCancel( DialogInterface dialog ) {
			cb.hideDialog( this );
		}

		private String triggerValue(int trig) {
			return (trig == 1) ? yes : (trig == 2) ? shortage : dash;
		}

		private View logLine(History row) {
			View body = inflater.inflate( R.layout.term_checkup_log, null );
			LabelTextView.set( body, R.id.date, String.format( dateFormat, row.fix_date ) );
			LabelTextView.set( body, R.id.exist, triggerValue( row.exist ) );
			return body;
		}

		private void attachLogs(LinearLayout root, ArrayList<History> history) {
			// At most three entries are shown, each preceded by a delimiter, so root gains two
			// children per entry.
			for(int i = 0, j = history == null ? 0 : history.size(); i < j && i < 3; i++ ){
				root.addView( inflater.inflate( R.layout.delimiter1, null ) );
				root.addView( logLine( history.get( i ) ) );
			}
			// The count includes every child of root, including any the layout already holds.
			root.setVisibility( root.getChildCount() <= 2 ? View.GONE : View.VISIBLE );
		}

		private void attachLogs(LinearLayout root) {
			if( p.p.params != null ) {
				attachLogs(root, ((Params)p.p.params).log);
			}
		}

		private View stickerItem(String text1, String text2, String text3, ViewGroup parent) {
			View body = inflater.inflate( R.layout.sticker, parent, false );
			LabelTextView.set( body, R.id.text1, text1 );
			LabelTextView.set( body, R.id.text2, text2 );
			LabelTextView.set( body, R.id.extraInfo, text3, true );
			return body;
		}

		/**
		 * Shows outlet stock, then total stock, with a vspace between them when both exist. The
		 * section is hidden when neither exists; with params null, the method returns without
		 * hiding root.
		 */
		private void attachStickers(LinearLayout root, Params params) {
			int count = 0;
			if( params != null ) {
				if( params.outletStock != null ) {
					root.addView(
						stickerItem(
							String.format( context.getString( R.string.as_of ), params.outletStock.date ),
							String.format( pcsFormat, params.outletStock.qty ),
							context.getString( R.string.sticker_stock2 ),
							root
						)
					);
					count++;
				}
				//
				if( params.totalStock != null ) {
					if( count > 0 )
						inflater.inflate( R.layout.vspace, root, true );
					root.addView( 
						stickerItem(
							context.getString( R.string.now ),
							String.format( pcsFormat, params.totalStock ),
							context.getString( R.string.sticker_stock1 ),
							root
						)
					);
					count++;
				}
				if( count == 0 ) {
					Visibility.set( root, View.GONE );
				}
			}
		}

		private void attachTags(ViewGroup root, products_t.Data p, Params params) {
			ArrayList<TagsBuilder.Tag> tags = new ArrayList<TagsBuilder.Tag>();
			if( params != null && params.outletStock != null && params.outletStock.inout ) {
				tags.add( new TagsBuilder.Tag( R.layout.tag_nil, context.getString( R.string.tag_inout ) ) );
			}
			// The tag section is hidden when TagsBuilder.attachTo returns 0.
			Visibility.set( root, TagsBuilder.attachTo(context, root, p, null, tags) == 0 ? View.GONE : View.VISIBLE );
		}

		private View attachSignal( signals_t.Data signal, ViewGroup parent ) {
			View body = inflater.inflate( R.layout.signal, parent, false );
			LabelTextView.set( body, R.id.text, simple_t.descr( signal.type ) );
			LabelTextView.set( body, R.id.date, String.format( dateFormat, signal.sig_date ) );
			return body;
		}

		private void attachSignals(LinearLayout root, products_t.Data p) {
			int count = 0;
			// Null signals are skipped, and space6 is inserted only between shown signals.
			for(int i = 0, j = p.signals == null ? 0 : p.signals.size(); i < j; i++) {
				signals_t.Data signal = p.signals.get(i);
				if( signal != null ) {
					if( count > 0 )
						inflater.inflate( R.layout.space6, root, true );
					root.addView( attachSignal( signal, root ) );
					count++;
				}
			}
			if( count == 0 ) {
				Visibility.set( root, View.GONE );
			}
		}

		/**
		 * Only strings of length 13 or 8 are encoded, as EAN-13 or EAN-8. Other lengths, null, or
		 * an encoding exception return the blank bitmap of the requested size.
		 */
		private static Bitmap barcodeBitmap( final String number, final int width, final int height ) {
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			MultiFormatWriter writer = new MultiFormatWriter();
			final int len = number == null ? 0 : number.length();
			if( len == 13 || len == 8 ) {
				try {
					BitMatrix bitMatrix = writer.encode( number, len == 13 ? BarcodeFormat.EAN_13 : BarcodeFormat.EAN_8, width, height);
					//
					for(int x = 0; x < width; x++) {
						for(int y = 0; y < height; y++) {
							// Set modules are drawn black and the rest transparent.
							bmp.setPixel( x, y, bitMatrix.get( x, y ) ? Color.BLACK : Color.TRANSPARENT );
						}
					}
				} catch (WriterException | IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			//
			return bmp;
		}
		
	}

}
