/*
 * Lets the user photograph placements, file each photo as a document in the "photo" journal,
 * browse or revoke the photos already filed, and page through a separately loaded photo history.
 * The tile built in onCreate opens either the camera flow or, through MainLoader, the history
 * gallery, and onResume recounts filed-minus-revoked documents for its badge. The camera flow
 * loads placements and catalog files into one Container, which the camera overlay, preview,
 * confirmation dialog and per-placement gallery all read and change in place. createDocument
 * writes to the "photo" journal and then rebuilds the log lists with reLogs, while an unlink in
 * the gallery writes a "revoke" document and removes the entry from the in-memory list directly.
 */
package com.galnolor.mobile.terminals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.galnolor.mobile.DataLoader;
import com.galnolor.mobile.Global;
import com.galnolor.mobile.JournalManager;
import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.PacketParams;
import com.galnolor.mobile.PlainText;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TermHostCallback;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.Thumbnails;
import com.galnolor.mobile.Visibility;
import com.galnolor.mobile.Watcher;
import com.galnolor.mobile.adapters.BrandsPromptedSpinnerAdapter;
import com.galnolor.mobile.adapters.SimpleSpinnerAdapter;
import com.galnolor.mobile.datatypes.blob_t;
import com.galnolor.mobile.datatypes.brands_t;
import com.galnolor.mobile.datatypes.document_t;
import com.galnolor.mobile.datatypes.manufacturers_t;
import com.galnolor.mobile.datatypes.simple_t;
import com.galnolor.mobile.datatypes.uids_t;
import com.galnolor.mobile.datatypes.user_document_t;
import com.galnolor.mobile.dialogs.DialogBuilder;
import com.galnolor.mobile.dialogs.MessageBox;
import com.galnolor.mobile.listeners.EditCleanupListener;
import com.galnolor.mobile.listeners.OnAtomicClickListener;
import com.galnolor.mobile.listeners.OnAtomicDialogClickListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class term_photo extends TermPlugin {
	private static final String DOCTYPE = "photo";
	/**
	 * Term-params key that holds the last history gallery index; storePosition writes it and
	 * afterExecute reads it back.
	 */
	private static final String POSITION = "photos_history.position";
	private static final String REVOKE = "revoke";
	/**
	 * Filters every journal read: this value is matched against column 2 of the photo and revoke
	 * journals and column 0 of the photos history.
	 */
	private String account_id = null;

	private View baseView = null;
	private View attentionView = null;
	private TextView counterView = null;

	@Override
	public int getSupportedScreens(){ return MAIN_SCREEN_ACTIVITY; }

	@Override
	protected View onCreate() {
		// Must be set before any journal is parsed, because every row filter compares against it.
		account_id = Props.get(termParams(), "account.id", null);
		baseView = inflateBaseView( R.layout.plugin_text1more_cookie );
		counterView = (TextView) baseView.findViewById( R.id.text2 );
		attentionView = (View) baseView.findViewById( R.id.attention );

		LabelTextView.set(baseView, R.id.text1, R.string.photo_title);
		((View) baseView.findViewById(R.id.text1)).setOnClickListener( new OnAtomicClickListener(){
			public void onSafeClick(View v) {
				startCameraPreview();
			}
		});
		((View) baseView.findViewById(R.id.more)).setOnClickListener( new OnAtomicClickListener(){
			public void onSafeClick(View v) {
				// History parsing runs in the loader's doInBackground, and the result returns to
				// this plugin through afterExecute.
				new MainLoader(term_photo.this).execute();
			}
		});

		term_route.registerGC(POSITION);
		return baseView;
	}

	/**
	 * Three badge states: no documents while term_route reports the job as needed hides the badge
	 * (GONE), shows the attention mark and registers the job; no documents otherwise makes the
	 * badge INVISIBLE so it keeps its space; any documents shows the count.
	 */
	protected void onResume(){
		final SharedPreferences prefs = termParams();
		int documents = registeredDocuments();
		boolean reg = term_route.neededJob(prefs, DOCTYPE);
		if( documents == 0 && reg ) {
			LabelTextView.set(counterView, null);
			Visibility.set(counterView, View.GONE);
			Visibility.set(attentionView, View.VISIBLE);
			term_route.registerJob(DOCTYPE, getString(R.string.photo_title));
		} else if( documents == 0 ) {
			LabelTextView.set(counterView, null);
			Visibility.set(counterView, View.INVISIBLE);
			Visibility.set(attentionView,View.GONE);
			term_route.unregisterJob(DOCTYPE);
		} else {
			LabelTextView.set(counterView, Global.fmtInteger(documents));
			Visibility.set(counterView, View.VISIBLE);
			Visibility.set(attentionView, View.GONE);
			term_route.unregisterJob(DOCTYPE);
		}
	}

	/* registered documents */
	private int registeredDocuments(){
		// Collects distinct cookies (column 10) from this account's photo rows, then drops cookies
		// named in column 3 of this account's revoke rows. Example: filed A, B, A and revoked B
		// gives {A}, so the count is 1. Row 0 is skipped in both files.
		final HashSet<String> docs = new HashSet<String>();
		new PlainText(baseContext(), JournalManager.journalName(DOCTYPE), "/profile/logs"){
			protected boolean onParseLine(int counter, String[] items, int size){
				if( counter > 0 && size >= 11 ){
					if( Global.compareID(account_id, items[2]) ){
						docs.add(items[10]);	/* cookie */
					}
				}
				return true;
			}
		}.load();
		new PlainText(baseContext(), JournalManager.journalName(REVOKE), "/profile/logs"){
			protected boolean onParseLine(int counter, String[] items, int size){
				if( counter > 0 && size >= 4 ){
					if( Global.compareID(account_id, items[2]) ){
						docs.remove(items[3]);	/* rev cookie */
					}
				}
				return true;
			}
		}.load();
		return docs.size();
	}

	/* ############################ DATA TYPES ############################ */
	private static class placements_t {
		static class Data {
			final String placement_id;
			final String descr;
			final logs_t.List logs = new logs_t.List();
			Data(String placement_id, String descr){
				this.placement_id = placement_id;
				this.descr = descr;
			}
		}

		/**
		 * Keeps an id-to-Data index beside the list so reLogs and the restore step can find a
		 * placement by id in one lookup; add and clear update both, and with a duplicate
		 * placement_id the list holds both entries while find returns the later one.
		 */
		static class List extends ArrayList<Data> {
			private final HashMap<String, Data> index = new HashMap<String, Data>();

			Data find(String placement_id){
				return index.get(placement_id);
			}

			@Override
			public boolean add(Data d){
				index.put(d.placement_id, d);
				return super.add(d);
			}

			@Override
			public void clear(){
				index.clear();
				super.clear();
			}
		}
	}

	private static class logs_t {
		static class List extends ArrayList<Data> {
			/**
			 * Index of the log shown in the camera thumbnail and the per-placement gallery; prev
			 * and next wrap it inside the list size.
			 */
			int position = 0;
		}

		static class Data {
			final brands_t.Data brand;
			final simple_t.Data asp;
			final simple_t.Data type;
			final ArrayList<photo_params_t.Data> params;
			final String note;
			final File image;
			/**
			 * Passed to revokeDocument on unlink and compared with column 3 of revoke rows when
			 * the lists are rebuilt.
			 */
			final String cookie;
			Data(final brands_t.Data brand, final simple_t.Data asp, final simple_t.Data type, final ArrayList<photo_params_t.Data> params, final String note, File image, final String cookie){
				this.brand = brand;
				this.asp = asp;
				this.type = type;
				this.params = params;
				this.note = note;
				this.image = image;
				this.cookie = cookie;
			}
		}
	}

	private static class photo_params_t {
		static class List extends ArrayList<Data> {
			/**
			 * Joins the param_id of checked entries with commas in list order, or returns null
			 * when none is checked. Example: p1, p2, p3 with p1 and p3 checked gives "p1,p3".
			 */
			String dump(){
				String result = null;
				for(int t=0,sz=size(); t<sz; t++){
					Data d = get(t);
					if( d != null && d.checked ){
						if( result == null ) result = d.param_id;
						else result += ","+d.param_id;
					}
				}
				return result;
			}
		}

		static class Data {
			/**
			 * Mutable and stored on the Data objects shared through paramsByPlacement, so a switch
			 * toggled in the confirmation dialog stays toggled for the next photo of that
			 * placement.
			 */
			boolean checked = false;
			final String param_id;
			final String descr;
			Data(String param_id, String descr){
				this.param_id = param_id;
				this.descr = descr;
			}
		}

		/**
		 * Maps placement_id to the params offered for that placement.
		 */
		static class Hash extends HashMap<String, List> {}
	}

	/**
	 * Maps placement_id to the asp types or photo types offered for that placement.
	 */
	private static class photo_types_t extends HashMap<String,simple_t.List>{}

	/**
	 * State of one camera session: the current selection (placement, brand, asp, type, note,
	 * params), the capture (photo, orientation, rotation, date, location) and the loaded catalogs.
	 * Every layout and callback captures the same instance, so a choice made on one screen is what
	 * the next screen and createDocument see.
	 */
	private static class Container {
		placements_t.Data placement = null;
		brands_t.Data brand = null;
		simple_t.Data asp = null;
		simple_t.Data type = null;
		String note = null;
		blob_t photo = null;
		int orientation = 0;
		float[] rotation = null;
		Date date = null;
		Location location = null;
		placements_t.List placements = null;
		brands_t.List brands = null;
		simple_t.List asps = null;
		simple_t.List types = null;
		photo_params_t.List params = null;
	
		photo_types_t aspTypes = null;
		photo_types_t photoTypes = null;
		photo_params_t.Hash paramsByPlacement = null;
	}
	/* ############################ LAYOUTS ############################ */

	private void startCameraPreview(){
		final placements_t.List placements = new placements_t.List();
		// Placement rows: column 0 is the id and column 1 the description; row 0 and rows with
		// fewer than two columns are skipped.
		new PlainText(baseContext(), "placements"){
			protected boolean onParseLine(int counter, String[] items, int size){
				if( counter > 0 && size >= 2 ){
					placements.add( new placements_t.Data(items[0], items[1]) );
				}
				return true;
			}
		}.load();

		// Without placements the camera is not opened; the overload below also relies on at least
		// one placement for its get(0) fallback.
		if( placements.isEmpty() ){
			Toast.makeText(baseContext(), R.string.placements_empty, Toast.LENGTH_LONG).show();
		} else {
			startCameraPreview( placements );
		}
	}

	/**
	 * Keys are seeded from placements before load, because rows are only added to lists that
	 * already exist. When column 3 does not yield a uid set the row goes to every placement;
	 * otherwise only to listed placements that are present. A non-empty column 2 becomes the
	 * entry's single param. Returns null on a failed load or when no keys were seeded; seeded
	 * placements with no rows get empty lists, not null.
	 */
	private static photo_types_t _get(Context context, String file, placements_t.List placements){
		return new PlainText(context, file){
			final photo_types_t types = new photo_types_t();

			protected boolean onParseLine(int counter, String[] items, int size){
				if( counter > 0 && size >= 4 ){
					uids_t uids = uids_t.createInstance(items[3]);
					if( uids == null ){
						for(Map.Entry<String,simple_t.List> me : types.entrySet() ){
							me.getValue().add( new simple_t.Data(items[0], items[1], Global.isEmptyString(items[2]) ? null : new String[]{items[2]}) );
						}
					} else {
						for(String uid : uids){
							simple_t.List list = types.get(uid);
							if( list != null ) list.add( new simple_t.Data(items[0], items[1], Global.isEmptyString(items[2]) ? null : new String[]{items[2]}) );
						}
					}
				}
				return true;
			}

			photo_types_t get(placements_t.List placements){
				if( placements != null && !placements.isEmpty() ){
					for(int t=0,sz=placements.size(); t<sz; t++){
						types.put(placements.get(t).placement_id, new simple_t.List());
					}
				}
				return load() < 0 || types.isEmpty() ? null : types;
			}
		}.get(placements);
	}

	private void startCameraPreview(final placements_t.List placements){
		final Context context = baseContext();
		brands_t.List brands = null;
		photo_types_t aspTypes = null;
		photo_types_t photoTypes = null;
		photo_params_t.Hash paramsByPlacement = null;
		simple_t.List asps = null;
		simple_t.List types = null;
		photo_params_t.List params = null;
		placements_t.Data placement = null;
		brands_t.Data brand = null;
		simple_t.Data asp = null;
		simple_t.Data type = null;

		// Keeps the last row in file order for this account with at least seven columns; its
		// columns 3 to 6 restore placement, brand, asp type and photo type. Yields null on load
		// failure or when no row matched.
		String logs[] = new PlainText(context, JournalManager.journalName(DOCTYPE), "/profile/logs"){
			private String[] items = null;

			protected boolean onParseLine(int counter, String[] items, int size){
				if( counter > 0 && size >= 7 ){
					if( Global.compareID(account_id, items[2]) ){
						this.items = items;
					}
				}
				return true;
			}

			String[] get(){
				return load() < 0 ? null : items ;
			}
		}.get();

		brands = brands_t.Load(context, manufacturers_t.Load(context));	/* brands */
		aspTypes = _get(context, "asp_types", placements);
		photoTypes = _get(context, "photo_types", placements);
		// Same seeding rule as _get: column 2 uids pick the placements, and a row whose uids do
		// not parse goes to all of them. The Data objects stored here are the ones whose checked
		// flags the dialog toggles.
		paramsByPlacement = new PlainText(context, "photo_params"){
			private final photo_params_t.Hash hash = new photo_params_t.Hash();

			protected boolean onParseLine(int counter, String[] items, int size){
				if( counter > 0 && size >= 3 ){
					uids_t uids = uids_t.createInstance(items[2]);
					if( uids == null ){
						for(Map.Entry<String,photo_params_t.List> me : hash.entrySet() ){
							me.getValue().add( new photo_params_t.Data(items[0], items[1]) );
						}
					} else {
						for(String uid : uids){
							photo_params_t.List list = hash.get(uid);
							if( list != null ) list.add( new photo_params_t.Data(items[0], items[1]) );
						}
					}
				}
				return true;
			}

			photo_params_t.Hash get(placements_t.List placements){
				if( placements != null && !placements.isEmpty() ){
					for(int t=0,sz=placements.size(); t<sz; t++){
						hash.put(placements.get(t).placement_id, new photo_params_t.List());
					}
				}
				return load() < 0 || hash.isEmpty() ? null : hash;
			}
		}.get(placements);

		// Restores the previous choice; each lookup becomes null when its column is empty, the id
		// is no longer in the catalog, or the catalog failed to load.
		if( logs != null ){
			placement = Global.isEmptyString(logs[3]) ? null : placements.find(logs[3]);
			brand = Global.isEmptyString(logs[4]) ? null : brands_t.find(brands, logs[4]);
			asps = placement == null || aspTypes == null ? null : aspTypes.get(placement.placement_id);
			asp = asps == null || Global.isEmptyString(logs[5]) ? null : simple_t.find(asps, logs[5]);
			types = placement == null || photoTypes == null ? null : photoTypes.get(placement.placement_id);
			type = types == null || Global.isEmptyString(logs[6]) ? null : simple_t.find(types, logs[6]);
			params = placement == null || paramsByPlacement == null ? null : paramsByPlacement.get(placement.placement_id);
		}

		// With no journal row, or a placement that no longer exists, the first placement with its
		// first asp and type is used; a brand restored from the journal is still kept.
		if( placement == null ){
			placement = placements.get( 0 );
			asps = placement == null || aspTypes == null ? null : aspTypes.get(placement.placement_id);
			asp = asps == null || asps.isEmpty() ? null : asps.get(0);
			types = placement == null || photoTypes == null ? null : photoTypes.get(placement.placement_id);
			type = types == null || types.isEmpty() ? null : types.get(0);
			params = placement == null || paramsByPlacement == null ? null : paramsByPlacement.get(placement.placement_id);
		}

		// Brand is preselected only on first use, when no journal row exists, and only if exactly
		// one non-competitor brand exists. Example: own A with competitors X and Y selects A; own
		// A and own B select nothing.
		if( brand == null && brands != null && !brands.isEmpty() && logs == null ){
			int my_brands_count = 0;
			brands_t.Data my_brand = null;
			for(int t=0,sz=brands.size(); t<sz; t++){
				brands_t.Data p = brands.get(t);
				if( !p.isCompetitor() ){
					if( my_brand == null ) my_brand = p;
					my_brands_count++;
				}
			}
			if( my_brands_count == 1 ) brand = my_brand;
		}

		Container ref = new Container();
		ref.placement = placement;
		ref.placements = placements;
		ref.brand = brand;
		ref.brands = brands;
		ref.asp = asp;
		ref.asps = asps;
		ref.aspTypes = aspTypes;
		ref.type = type;
		ref.types = types;
		ref.photoTypes = photoTypes;
		ref.params = params;
		ref.paramsByPlacement = paramsByPlacement;
		// False because the placement log lists were just created empty; filling them now gives
		// the camera thumbnail and the dialog counts their data on the first screen.
		reLogs(context, ref, false);
		startCameraPreview( ref );
	}

	private void startCameraPreview(final Container ref){
		takePicture(new View[]{ cameraLayout(ref) }, new TermHostCallback(){
			// Date and location are taken when the shot arrives and are later sent as the
			// created_* fields; the preview then shows the same jpeg.
			public void onPictureTaken(byte[] jpeg, int orientation, float[] rotation){
				ref.photo = blob_t.createInstance(jpeg);
				ref.orientation = orientation;
				ref.rotation = rotation;
				ref.date = new Date();
				ref.location = myLoc().get();
				viewImage(new View[]{ previewLayout(ref) }, jpeg, false);
			}

			public int[] onCropPicture(int pictureWidth, int pictureHeight){
				return null;
			}
		});
	}

	private void viewGallery(final Container ref){
		// Callers reach this only with a non-empty log list: the camera thumbnail is GONE when the
		// list is empty, and the gallery's unlink returns to the camera when it empties the list.
		viewImage(new View[]{ galleryLayout(ref) }, ( ref.placement.logs.get( ref.placement.logs.position ) ).image, true);
	}

	private void reLogs(final Context context, final Container ref, boolean clear){
		/* revalidate logs */
		for(int t=0,sz=(clear ? ref.placements.size() : 0); t<sz; t++){
			_cleanupLog( ref.placements.get(t).logs );
		}

		// Columns used: 2 account, 3 placement, 4 brand, 5 asp, 6 type, 7 param ids, 8 note, 9
		// image blob name, 10 cookie. Rows for unknown placements are dropped. Params are the
		// placement's list filtered by the ids, in list order, and stored as null when none match.
		new PlainText(context, JournalManager.journalName(DOCTYPE), "/profile/logs"){
			protected boolean onParseLine(int counter, String[] items, int size){
				if( counter > 0 && size >= 11 ){
					if( Global.compareID(account_id, items[2]) ){
						placements_t.Data placement = ref.placements.find( items[3] );
						if( placement != null ){
							final logs_t.Data log;
							ArrayList<photo_params_t.Data> params = new ArrayList<photo_params_t.Data>();
							uids_t ids = uids_t.createInstance(items[7]);
							if( ids != null && ref.paramsByPlacement != null && ref.paramsByPlacement.containsKey(placement.placement_id) ){
								for(photo_params_t.Data param : ref.paramsByPlacement.get(placement.placement_id) ){
									if( ids.contains(param.param_id) ) params.add(param);
								}
							}
							placement.logs.add( 
								log = new logs_t.Data( 
									brands_t.find(ref.brands, items[4]),
									ref.aspTypes == null || !ref.aspTypes.containsKey(placement.placement_id) ? null : ref.aspTypes.get(placement.placement_id).find(items[5]),
									ref.photoTypes == null || !ref.photoTypes.containsKey(placement.placement_id) ? null : ref.photoTypes.get(placement.placement_id).find(items[6]),
									params.isEmpty() ? null : params,
									items[8],
									Global.getLocalBlobFile(context, items[9]),
									items[10]) );
						}
					}
				}
				return true;
			}
		}.load();
		
		// Each revoke row removes at most one log: the first one with a matching cookie across all
		// placements. Setting sz to 0 after the inner break also ends the outer loop.
		new PlainText(baseContext(), JournalManager.journalName(REVOKE), "/profile/logs"){
			protected boolean onParseLine(int counter, String[] items, int size){
				if( counter > 0 && size >= 4 ){
					if( Global.compareID(account_id, items[2]) ){
						for(int i=0, sz=ref.placements.size(); i<sz; i++){
							logs_t.List logs = ref.placements.get(i).logs;
							int count = (logs == null || logs.isEmpty() ) ? 0 : logs.size();
							for(int k=0; k<count; k++){
								if( Global.compareID(logs.get(k).cookie, items[3]) ){
									logs.remove(k);
									sz=0; /* quit from loops */
									break;
								}
							}
						}
					}
				}
				return true;
			}
		}.load();
	}

	private View cameraLayout( final Container ref ){
		final Context context = baseContext();
		final LayoutInflater inflater = layoutInflater();
		final AtomicBoolean lock = new AtomicBoolean(false);
		View view = inflateBaseView( R.layout.term_photo_camera );
		final TextView placementView = (TextView) view.findViewById(R.id.placement);
		final ImageView moreView = (ImageView) view.findViewById(R.id.more);
		View extraLayout = (View) view.findViewById(R.id.extraLayout);

		LabelTextView.set(placementView, ref.placement.descr);
		_thumbView(moreView, ref.placement);
		// A no-op click listener plus a long-click listener that returns true make this area
		// absorb taps and long presses.
		extraLayout.setOnClickListener(new View.OnClickListener(){
			@ Override public void onClick(View v){	/* stub */ }
		});
		extraLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@ Override public boolean onLongClick(View v){ return true; }
		});
		((View) placementView.getParent()).setOnClickListener( new OnAtomicClickListener( lock ){
			public void onSafeClick(View v) {
				new PlacementsDialog(context, inflater, ref.placements, new PlacementsDialog.Callback(){
					public void put(placements_t.Data p){
						ref.placement = p;
						ref.asps = ref.aspTypes == null ? null : ref.aspTypes.get(ref.placement.placement_id);
						// The inner assignment runs first and looks up the old asp id in the new
						// placement's list; a match is kept, otherwise the first entry is used.
						// Example: old id 7 with new ids 3 and 7 keeps the new 7 entry; new ids 3
						// and 5 give 3. The type line below follows the same rule.
						ref.asp = ref.asps == null || ref.asps.isEmpty() ? null : ((ref.asp = simple_t.find( ref.asps, simple_t.ID( ref.asp ) )) == null ? ref.asps.get(0) : ref.asp);	/* asp_type_id */
						ref.types = ref.photoTypes == null ? null : ref.photoTypes.get(ref.placement.placement_id);
						ref.type = ref.types == null || ref.types.isEmpty() ? null : ((ref.type = simple_t.find( ref.types, simple_t.ID( ref.type ) )) == null ? ref.types.get(0) : ref.type);	/* photo_type_id */
						// Switches to the new placement's shared param list; flags checked earlier
						// on those objects stay checked.
						ref.params = ref.paramsByPlacement == null ? null : ref.paramsByPlacement.get(ref.placement.placement_id);
						LabelTextView.set(placementView, ref.placement.descr);
						_thumbView(moreView, ref.placement);
					}

					public boolean is(placements_t.Data p){
						// Marks the current placement in the dialog, and the dialog uses it to
						// ignore a click on that same placement.
						return Global.compareID(ref.placement.placement_id, p.placement_id);
					}
				}).show();
			}
		});
		moreView.setOnClickListener(new OnAtomicClickListener(lock){
			public void onSafeClick(View v) {
				viewGallery( ref );
			}
		});
		return view;
	}

	private View previewLayout( final Container ref ){
		final Context context = baseContext();
		final LayoutInflater inflater = layoutInflater();
		final AtomicBoolean lock = new AtomicBoolean(false);
		View view = inflateBaseView( R.layout.term_photo_preview );
		final TextView placementView = (TextView) view.findViewById(R.id.placement);
		final TextView photoParamsView = (TextView) view.findViewById(R.id.photoParams);
		View backView = (View) view.findViewById(R.id.back);
		View doneView = (View) view.findViewById(R.id.done);
		View extraLayout = (View) view.findViewById(R.id.extraLayout);

		LabelTextView.set(placementView, ref.placement.descr);
		// Shows the captured blob size converted to MiB.
		LabelTextView.set(photoParamsView, String.format( getString(R.string.attached_photo_size), Global.toMiB(ref.photo.size()) ));
		// Here the whole extra area opens the placement dialog; the callback follows the camera
		// overlay's selection rules, with no thumbnail to refresh.
		extraLayout.setOnClickListener( new OnAtomicClickListener(lock){
			public void onSafeClick(View v){
				new PlacementsDialog(context, inflater, ref.placements, new PlacementsDialog.Callback(){
					public void put(placements_t.Data p){
						ref.placement = p;
						ref.asps = ref.aspTypes == null ? null : ref.aspTypes.get(ref.placement.placement_id);
						ref.asp = ref.asps == null || ref.asps.isEmpty() ? null : ((ref.asp = simple_t.find( ref.asps, simple_t.ID( ref.asp ) )) == null ? ref.asps.get(0) : ref.asp) ;	/* asp_type_id */
						ref.types = ref.photoTypes == null ? null : ref.photoTypes.get(ref.placement.placement_id);
						ref.type = ref.types == null || ref.types.isEmpty() ? null : ((ref.type = simple_t.find( ref.types, simple_t.ID( ref.type ) )) == null ? ref.types.get(0) : ref.type);	/* photo_type_id */
						ref.params = ref.paramsByPlacement == null ? null : ref.paramsByPlacement.get(ref.placement.placement_id);
						LabelTextView.set(placementView, ref.placement.descr);
					}

					public boolean is(placements_t.Data p){
						return Global.compareID(ref.placement.placement_id, p.placement_id);
					}
				}).show();
			}
		});
		extraLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@ Override public boolean onLongClick(View v){ return true; }
		});
		backView.setOnClickListener( new OnAtomicClickListener( lock ){
			public void onSafeClick(View v) {
				// Returns to the camera with the same Container; the next shot replaces photo,
				// date and location.
				startCameraPreview( ref );
			}
		});
		doneView.setOnClickListener( new OnAtomicClickListener( lock ){
			public void onSafeClick(View v) {
				confirmDialog(context, inflater, ref).show();
			}
		});
		return view;
	}

	private View galleryLayout( final photos_history_t.List list ){
		final Context context = baseContext();
		final ArrayList<String> params_and_note = new ArrayList<String>();
		final AtomicBoolean lock = new AtomicBoolean(false);
		View baseView = inflateBaseView( R.layout.term_photo_history );
		final View prev = (View) baseView.findViewById( R.id.prev );
		final View next = (View) baseView.findViewById( R.id.next );
		photos_history_t.Data p = list.get( list.current );
		String not_selected = context.getString( R.string.not_selected );
		final int sz = list.size();

		// History params are already plain strings; the note is appended last and all lines are
		// joined with "<br/>" breaks.
		if( p.params != null && p.params.length > 0 ) Collections.addAll(params_and_note, p.params);
		if( !Global.isEmptyString(p.note) ) params_and_note.add(p.note); 

		LabelTextView.set(baseView, R.id.date, String.format(getString(R.string.locale__datetime), p.date));
		// One-based display: current 0 of 4 entries shows "1 / 4".
		LabelTextView.set(baseView, R.id.counter, String.format("%1$d / %2$d", (list.current+1), sz));
		LabelTextView.set(baseView, R.id.placement, simple_t.descr(p.placement));
		LabelTextView.set(baseView, R.id.brand, brands_t.descr(p.brand, not_selected));
		LabelTextView.set(baseView, R.id.asp_type, p.asp, true, false);
		LabelTextView.set(baseView, R.id.type, Global.isEmptyString(p.type) ? not_selected : p.type);
		LabelTextView.set(baseView, R.id.more, TextUtils.join("<br/>", params_and_note), true, true);

		prev.setVisibility( sz <= 1 ? View.GONE : View.VISIBLE );
		next.setVisibility( sz <= 1 ? View.GONE : View.VISIBLE );
		prev.setOnClickListener( new OnAtomicClickListener( lock ){
			public void onSafeClick(View v) {
				// Wraps backward, so current 0 with 4 entries goes to 3; the index is saved so the
				// next history opening resumes here.
				if( list.current == 0 ) list.current = (sz-1);
				else list.current = list.current - 1;
				storePosition( list.current );
				viewGallery( list );
			}
		});
		next.setOnClickListener( new OnAtomicClickListener( lock ){
			public void onSafeClick(View v) {
				// Wraps forward, so current 3 with 4 entries increments to 4 and resets to 0.
				if( ++list.current >= sz ) list.current = 0;
				storePosition( list.current );
				viewGallery( list );
			}
		});
		return baseView;
	}

	private View galleryLayout( final Container ref ){
		final Context context = baseContext();
		final ArrayList<String> params = new ArrayList<String>();
		final AtomicBoolean lock = new AtomicBoolean(false);
		View baseView = inflateBaseView( R.layout.term_photo_gallery );
		final View prev = (View) baseView.findViewById( R.id.prev );
		final View next = (View) baseView.findViewById( R.id.next );
		final View back = (View) baseView.findViewById( R.id.back );
		final View unlink = (View) baseView.findViewById( R.id.unlink );
		String not_selected = context.getString( R.string.not_selected );
		// The placement's own log list, so moving or removing entries here also changes what the
		// camera thumbnail and placement dialog show.
		final logs_t.List list = ref.placement.logs;
		final logs_t.Data log = list.get( list.position );
		final int sz = list.size();

		if( log.params != null && !log.params.isEmpty() ){
			for(photo_params_t.Data param : log.params) params.add(param.descr);
		}

		if( !Global.isEmptyString(log.note) ) params.add( log.note );

		LabelTextView.set(baseView, R.id.counter, String.format("%1$d / %2$d", (list.position+1), sz));
		LabelTextView.set(baseView, R.id.placement, ref.placement.descr);
		LabelTextView.set(baseView, R.id.brand, brands_t.descr(log.brand, not_selected));
		LabelTextView.set(baseView, R.id.asp_type, simple_t.descr(log.asp), true);
		LabelTextView.set(baseView, R.id.type, simple_t.descr(log.type, not_selected));
		LabelTextView.set(baseView, R.id.more, TextUtils.join("<br/>", params), true, true);

		prev.setVisibility( sz <= 1 ? View.GONE : View.VISIBLE );
		next.setVisibility( sz <= 1 ? View.GONE : View.VISIBLE );
		prev.setOnClickListener( new OnAtomicClickListener( lock ){
			public void onSafeClick(View v) {
				// Wraps like the history gallery, but the index lives only in memory.
				if( list.position == 0 ) list.position = (sz-1);
				else list.position = list.position - 1;
				viewGallery( ref );
			}
		});
		next.setOnClickListener( new OnAtomicClickListener( lock ){
			public void onSafeClick(View v) {
				if( ++list.position >= sz ) list.position = 0;
				viewGallery( ref );
			}
		});
		(back).setOnClickListener( new OnAtomicClickListener( lock ){
			public void onSafeClick(View v) {
				startCameraPreview( ref );
			}
		});
		(unlink).setOnClickListener( new OnAtomicClickListener( lock ){
			public void onSafeClick(View v) {
				MessageBox.show(context, R.string.photo_warn1, R.string.photo_revocation, new MessageBox.CallbackImpl(){
					public void onPositiveClick(){
						// The revocation is written first, then the entry is removed from memory
						// without rereading the journals.
						revokeDocument(context, log.cookie);
						list.remove(list.position);
						// sz is the size from before removal. Empty list returns to the camera; sz
						// 2 leaves one entry, shown at 0; removing the last entry steps back, for
						// example sz 5 at position 4 gives size 4 and position 3; otherwise the
						// same position now shows the following entry.
						if( list.isEmpty() ) {
							list.position = 0;
							startCameraPreview(ref);
						} else if( 2 == sz ){
							list.position = 0;
							viewGallery( ref );
						} else if( list.position >= list.size() ){
							list.position = (list.size()-1);
							viewGallery( ref );
						} else {
							viewGallery( ref );
						}
					}
				});
			}
		});
		return baseView;
	}

	private AlertDialog confirmDialog(final Context context, LayoutInflater inflater, final Container ref){
		View view = inflater.inflate( R.layout.term_photo_confirm, null);
		final EditText noteEdit = (EditText) view.findViewById( R.id.note );
		final Spinner brandsView = (Spinner) view.findViewById( R.id.brands );
		final Spinner aspsView = (Spinner) view.findViewById( R.id.asp_type );
		final Spinner typesView = (Spinner) view.findViewById( R.id.types );
		final TextView hint0View = (TextView) view.findViewById( R.id.hint0 );
		final TextView hint1View = (TextView) view.findViewById( R.id.hint1 );

		// The asp and type rows are hidden when their catalog list is empty for this placement.
		Visibility.set(view, R.id.ln0, simple_t.isEmpty(ref.asps) ? View.GONE : View.VISIBLE );
		Visibility.set(view, R.id.ln1, simple_t.isEmpty(ref.types) ? View.GONE : View.VISIBLE );
		LabelTextView.set(view, R.id.placement, ref.placement.descr);
		LabelTextView.set(view, R.id.photoParams, String.format( getString(R.string.attached_photo_size), Global.toMiB(ref.photo.size()) ));
		// One switch per param of the current placement, showing the checked state held on the
		// shared objects.
		_paramsLayout(inflater, view, R.id.params, ref.params);

		BrandsPromptedSpinnerAdapter.set(context, inflater, brandsView, ref.brands, ref.brand);
		SimpleSpinnerAdapter.set(context, inflater, aspsView, ref.asps, ref.asp);
		SimpleSpinnerAdapter.set(context, inflater, typesView, ref.types, ref.type);
		EditCleanupListener.set(noteEdit);

		// ref.note is not cleared after filing, so the previous note is offered again for the next
		// photo.
		noteEdit.setText( ref.note );
		brandsView.setOnItemSelectedListener(new Watcher.SW() {
			@Override protected void onRefresh(Object v) {
				ref.brand = (brands_t.Data) v;
			}
		});
		aspsView.setOnItemSelectedListener(new Watcher.SW() {
			@Override protected void onRefresh(Object v) {
				ref.asp = (simple_t.Data) v;
				// The hint shows the first param of the chosen entry, taken from column 2 of its
				// catalog row in _get.
				LabelTextView.set(hint0View, simple_t.param(ref.asp, 0), true, false);
			}
		});
		typesView.setOnItemSelectedListener(new Watcher.SW() {
			@Override protected void onRefresh(Object v) {
				ref.type = (simple_t.Data) v;
				LabelTextView.set(hint1View, simple_t.param(ref.type, 0), true, false);
			}
		});
		noteEdit.addTextChangedListener(new Watcher.TW() {
			@Override protected void onRefresh(String s) {
				// Stored trimmed, so surrounding whitespace never reaches doc_note.
				ref.note = s.trim();
			}
		});
		return new DialogBuilder(context)
			.setTitle( R.string.ondone_caption )
			.setView( view )
			.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton( R.string.confirm, new OnAtomicDialogClickListener(){
				public void onSingleClick(DialogInterface dialog, int which) {
					// Files the document, then returns to the camera with the same Container for
					// the next shot.
					createDocument(context, ref);
					startCameraPreview( ref );
				}
			})
			.create();
	}

	/* ############################ CREATE/REVOKE DOCUMENTS ############################ */
	private void createDocument(final Context context, final Container ref ){
		// Rebuilds with clear set so the new journal row appears in its placement's list, with no
		// duplicates of older rows.
		createDocument(context, ref.location, ref.date, ref.placement, ref.brand, ref.asp, ref.type, ref.note, ref.params, ref.photo, ref.orientation, ref.rotation);
		reLogs(context, ref, true);
	}

	private void createDocument(
		final Context context, 
		final Location loc, 
		final Date datetime,
		placements_t.Data placement, 
		brands_t.Data brand, 
		simple_t.Data asp, 
		simple_t.Data type, 
		String note, 
		photo_params_t.List params, 
		blob_t photo,
		int orientation, 
		float[] rotation
	){
		final SharedPreferences prefs = termParams();
		// Two time and location pairs: created_* come from the shutter moment saved in
		// onPictureTaken, while fix_dt and closed_* come from now, at confirmation.
		final Date datetime1 = new Date();
		final long doc_id = getDocId();
		final Location loc1 = myLoc().get();
		
		PacketParams props = new PacketParams();
		props.put("w_cookie", Props.get(prefs, "w.cookie", null), false);
		props.put("created_dt", Global.fmtDateTime( datetime ), false);
		props.put("created_gps_dt", Global.fmtSatelliteDate( loc ), false);
		props.put("created_gps_la", Global.fmtLatitude( loc ), false);
		props.put("created_gps_lo", Global.fmtLongitude( loc ), false);
		props.put("a_cookie", Props.get(prefs, "a.cookie", null), false);
		props.put("account_id", account_id, true);
		props.put("activity_type_id", Props.get(prefs, "a_type.id", null), true);
		props.put("doc_id", doc_id);
		props.put("fix_dt", Global.fmtDateTime( datetime1 ), false);
		props.put("closed_dt", Global.fmtDateTime( datetime1 ), false);
		props.put("closed_gps_dt", Global.fmtSatelliteDate( loc1 ), false);
		props.put("closed_gps_la", Global.fmtLatitude( loc1 ), false);
		props.put("closed_gps_lo", Global.fmtLongitude( loc1 ), false);
		props.put("placement_id", placement.placement_id, true);
		props.put("brand_id", brands_t.ID(brand), true);
		props.put("asp_type_id", simple_t.ID(asp), true);
		props.put("photo_type_id", simple_t.ID(type), true);
		props.put("photo_param_ids", params != null ? params.dump() : null, true);
		props.put("doc_note", note, true);
		// A fresh random token: the UUID string with its four dashes removed, leaving 32 hex
		// digits.
		props.put("rev_cookie", UUID.randomUUID().toString().replaceAll("-", ""), false);
		props.put("orientation", orientation);
		// Rotation is optional; when it is null the three angle fields are left out, and each
		// value is written with one decimal.
		if( rotation != null ) {
			props.put("azimuth", Global.fmtFloat( rotation[2], 1 ), false);	//azimuth 
			props.put("pitch", Global.fmtFloat( rotation[0], 1 ), false);	//pitch 
			props.put("roll", Global.fmtFloat( rotation[1], 1 ), false);	//roll 
		}
		props.put( photo );

		/* create document */
		document_t.getInstance(context, globalParams(), DOCTYPE).compile(datetime1, props);
		user_document_t.getInstance(context, globalParams(), prefs, datetime, DOCTYPE).compile(datetime1, loc1, doc_id, 0);
		JournalManager.getInstance(context, DOCTYPE).write(props);

		/* increment documents counter */
		incrementDocumentCounter();

		Toast.makeText(context, R.string.ondone_msg1, Toast.LENGTH_LONG).show();
		Global.sendBroadcast(context, "com.galnolor.mobile.svc_docs.success");
	}

	private void revokeDocument(final Context context, final String rev_cookie ){
		// Every time and location field is taken at the moment of revocation; only rev_cookie ties
		// this document to the filed photo.
		final SharedPreferences prefs = termParams();
		final Date datetime = new Date();
		final long doc_id = getDocId();
		final Location loc = myLoc().get();
		
		PacketParams props = new PacketParams();
		props.put("w_cookie", Props.get(prefs, "w.cookie", null), false);
		props.put("created_dt", Global.fmtDateTime( datetime ), false);
		props.put("created_gps_dt", Global.fmtSatelliteDate( loc ), false);
		props.put("created_gps_la", Global.fmtLatitude( loc ), false);
		props.put("created_gps_lo", Global.fmtLongitude( loc ), false);
		props.put("a_cookie", Props.get(prefs, "a.cookie", null), false);
		props.put("account_id", account_id, true);
		props.put("activity_type_id", Props.get(prefs, "a_type.id", null), true);
		props.put("doc_id", doc_id);
		props.put("fix_dt", Global.fmtDateTime( datetime ), false);
		props.put("closed_dt", Global.fmtDateTime( datetime ), false);
		props.put("closed_gps_dt", Global.fmtSatelliteDate( loc ), false);
		props.put("closed_gps_la", Global.fmtLatitude( loc ), false);
		props.put("closed_gps_lo", Global.fmtLongitude( loc ), false);
		props.put("rev_cookie", rev_cookie, false);

		document_t.getInstance(context, globalParams(), REVOKE).compile(datetime, props);
		user_document_t.getInstance(context, globalParams(), prefs, datetime, REVOKE).compile(datetime, loc, doc_id, 0);
		JournalManager.getInstance(context, REVOKE).write(props);
		incrementDocumentCounter();
		Toast.makeText(context, R.string.ondone_msg1, Toast.LENGTH_LONG).show();
		Global.sendBroadcast(context, "com.galnolor.mobile.svc_docs.success");
	}

	/* ############################ /HISTORY/ ############################ */
	private static class photos_history_t {
		static class List extends ArrayList<Data> {
			/**
			 * Index into the history list, restored from POSITION in afterExecute and saved on
			 * every prev or next.
			 */
			int current = 0;
		}

		static class Data {
			final simple_t.Data placement;
			final brands_t.Data brand;
			final Date date;
			final String asp;
			final String type;
			final String[] params;
			final String note;
			final File image;
			Data(final simple_t.Data placement, final brands_t.Data brand, final Date date, final String asp, final String type, final String[] params, final String note, File image){
				this.placement = placement;
				this.brand = brand;
				this.date = date;
				this.asp = asp;
				this.type = type;
				this.params = params;
				this.note = note;
				this.image = image;
			}
		}

		/**
		 * Columns: 0 account, 1 date, 2 placement, 3 brand, 4 asp, 5 type, 6 params, 7 note, 8
		 * image blob; rows with fewer than nine columns and row 0 are skipped. Placement and brand
		 * become null when their ids are not in the catalogs.
		 */
		static List Load(final Context context, final String account_id){
			final List list = new List();
			final simple_t.List placements = simple_t.Load(context, "placements");
			final brands_t.List brands = brands_t.Load(context);

			new PlainText(context, "photos_history"){
				protected boolean onParseLine(int counter, String[] items, int size){
					if( counter > 0 && size >= 9 ){
						if( Global.compareID(account_id, items[0]) ){
							list.add( new Data( 
								simple_t.find(placements, items[2]), 
								brands_t.find(brands, items[3]),
								Global.strtodatetime( items[1] ),
								items[4], 
								items[5], 
								Global.isEmptyString(items[6]) ? null : items[6].split("!", -1),
								items[7],
								Global.getBlobFile(context, items[8])));
						}
					}
					return true;
				}
			}.load();
			return list;
		}
	}

	/**
	 * Saves the index through putTermParams as a formatted integer under POSITION.
	 */
	private void storePosition(int position){
		HashMap<String,String> params = new HashMap<String,String>();
		params.put(POSITION, Global.fmtInteger(position));
		putTermParams(params);
	}

	private void afterExecute(photos_history_t.List list){
		final Context context = baseContext();
		// Defaults to 0, and only 1 to size-1 is applied; a saved 5 with 3 entries is ignored and
		// the gallery starts at 0.
		int position = Props.get(termParams(), POSITION, 0);
		if( list == null || list.isEmpty() ){
			Toast.makeText(context, R.string.photos_history_empty, Toast.LENGTH_SHORT).show();
		} else {
			if( position > 0 && position < list.size() ) list.current = position;
			viewGallery( list );
		}
	}

	/**
	 * Called from the loader's doInBackground.
	 */
	private photos_history_t.List execute(){
		return photos_history_t.Load(baseContext(), account_id);
	}

	private void viewGallery(final photos_history_t.List list){
		viewImage(new View[]{ galleryLayout(list) }, ( list.get( list.current ) ).image, true);
	}

	/* ############################ ELEMENT ############################ */
	private static class PlacementsDialog extends BaseAdapter implements ListView.OnItemClickListener, DialogInterface.OnClickListener {
		/**
		 * Ensures put runs at most once per dialog instance, even if several row clicks arrive
		 * before the dismissal takes effect.
		 */
		private final AtomicBoolean myLock = new AtomicBoolean(false);
		private final LayoutInflater inflater;
		private final placements_t.List dataList;
		private final Callback cb;
		private final int defcolor;
		private final int disabledcolor;
		private final Dialog dialog;
		private static class RowHolder {
			final View cookieView;
			final TextView textView;
			final TextView extraView;
			final View delimView;
			final View delim2View;
			RowHolder(View view){
				this.cookieView = view.findViewById( R.id.cookie );
				this.textView = (TextView) view.findViewById(R.id.text1);
				this.extraView = (TextView) view.findViewById(R.id.extraInfo);
				this.delimView = (View) view.findViewById(R.id.delim);
				this.delim2View = (View) view.findViewById(R.id.delim2);
			}
		}

		interface Callback {
			boolean is(placements_t.Data element);
			void put(placements_t.Data element);
		}

		PlacementsDialog(Context context, LayoutInflater inflater, placements_t.List dataList, Callback cb){
			this.inflater = inflater;
			this.dataList = dataList;
			this.cb = cb;
			final View view = inflater.inflate( R.layout.dialog_list, null);
			final ListView listView = (ListView) view.findViewById( R.id.listView );
			this.defcolor = context.getResources().getColor(R.color.defcolor);
			this.disabledcolor = context.getResources().getColor(R.color.disabledcolor);
			this.dialog = new DialogBuilder(context)
				.setTitle(R.string.placements)
				.setView( view )
				.setNegativeButton( R.string.cancel, this )
				.create();
			listView.setAdapter( this );
			listView.setOnItemClickListener( this );
		}

		public int getCount(){
			return dataList.size();
		}

		public Object getItem(int position){
			return dataList.get(position);
		}

		public long getItemId(int position){
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent){
			placements_t.Data element = dataList.get(position);
			// The current placement's row is greyed and shows the cookie marker.
			boolean cookie = cb.is(element);
			// The count of filed photos and its delimiters are shown only when the placement has
			// logs; INVISIBLE keeps the row layout the same.
			boolean extraInfo = element.logs != null && !element.logs.isEmpty();
			RowHolder h;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.term_photo_row, parent, false);
				h = new RowHolder( convertView );
				convertView.setTag( h );
			} else {
				h = (RowHolder) convertView.getTag();
			}
			h.textView.setText( element.descr );
			h.textView.setTextColor( cookie ? disabledcolor : defcolor );
			h.extraView.setText( !extraInfo ? null : Global.fmtInteger( element.logs.size() ));
			h.extraView.setVisibility( !extraInfo ? View.INVISIBLE : View.VISIBLE );
			h.delim2View.setVisibility( !extraInfo ? View.INVISIBLE : View.VISIBLE );
			h.delimView.setVisibility( !extraInfo ? View.INVISIBLE : View.VISIBLE );
			h.cookieView.setVisibility( cookie ? View.VISIBLE : View.INVISIBLE );
			// Alternates row backgrounds by position parity.
			convertView.setBackgroundResource( position % 2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even);
			return convertView;
		}

		public void onItemClick (AdapterView<?> parent, View v, int position, long id){
			final placements_t.Data element = dataList.get(position);
			dialog.dismiss();
			// The lock is set before the is check, so a click on the current placement also uses
			// up this dialog.
			if( !myLock.getAndSet(true) && !cb.is(element) ) cb.put( element );
		}

		public void onClick(DialogInterface dialog, int which){
			dialog.dismiss();
		}

		void show(){
			dialog.show();
		}
	}
	
	/* ############################ TOOLS ############################ */
	private static void _paramsLayout(LayoutInflater inflater, View view, int resource_id, photo_params_t.List params){
		final LinearLayout pl = (LinearLayout) view.findViewById( resource_id );
		// With no params the container is hidden; otherwise n params get n+1 delimiters, for
		// example two params give delimiter, p1, delimiter, p2, delimiter.
		if( params == null || params.isEmpty() ){
			pl.setVisibility( View.GONE );
		} else {
			pl.addView(inflater.inflate( R.layout.delimiter1, null ));
			for(int t=0,sz=params.size(); t<sz; t++){
				pl.addView( _paramLayout(inflater, params.get(t)) );
				pl.addView(inflater.inflate( R.layout.delimiter1, null ));
			}
		}
	}

	private static View _paramLayout(LayoutInflater inflater, final photo_params_t.Data data){
		View view = inflater.inflate( R.layout.check, null);
		final Switch check = (Switch) view.findViewById(R.id.check);

		LabelTextView.set(view, R.id.text1, data.descr);
		check.setChecked(data.checked);
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Writes straight to the shared Data, so dump in createDocument sees the change.
				data.checked = isChecked;
			}
		});
		return view;
	}

	private static void _thumbView(ImageView view, logs_t.Data entry){
		// Shows a 180 by 180 thumbnail of the entry's image, and hides the view when there is no
		// entry.
		view.setImageBitmap( entry == null ? null : Thumbnails.get(entry.image, 180, 180) );
		view.setVisibility( entry == null ? View.GONE : View.VISIBLE );
	}

	private static void _thumbView(ImageView view, logs_t.List logs){
		// Picks the log at the list's current position.
		_thumbView(view, logs == null || logs.isEmpty() ? null : logs.get(logs.position));
	}

	private static void _thumbView(ImageView view, placements_t.Data placement){
		_thumbView(view, placement.logs);
	}

	private static void _cleanupLog(logs_t.List list) {
		if( list != null ) list.clear();
	}

	private static class MainLoader extends DataLoader<photos_history_t.List> {
		/**
		 * Weak reference, so a pending load does not keep the plugin reachable.
		 */
		private final WeakReference<term_photo> ref;
		private MainLoader(term_photo screen){
			super( screen.baseContext() );
			ref = new WeakReference<term_photo>( screen );
		}

		@Override
		protected photos_history_t.List doInBackground(){
			term_photo f = ref.get();
			// Returns null when the plugin is gone, and onPostExecute then skips afterExecute.
			return f == null ? null : f.execute();
		}

		@Override
		protected void onPostExecute(photos_history_t.List list){
			term_photo f = ref.get();
			if( f != null ) f.afterExecute(list);
			super.onPostExecute(list);
		}
	}
}
