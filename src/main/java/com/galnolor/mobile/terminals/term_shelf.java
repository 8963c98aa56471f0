/*
 * Runs a shelf audit on the main screen. The tile counts the categories that already have journal
 * entries for the current account, and a tap loads data in the background: brands, per-category
 * share targets, category lists and the last recorded results. A category picker then opens a form
 * where the user enters facing and assortment counts per brand plus an "other" row, and attaches
 * up to four photos. Each edit recomputes share of shelf and share of assortment against the
 * targets. Closing the form compiles the document and its user record and appends the same params
 * and rows to the journal that the tile and picker read back.
 */
package com.galnolor.mobile.terminals;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.text.Html;
import android.text.TextUtils;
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

import com.galnolor.mobile.DataLoader;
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
import com.galnolor.mobile.datatypes.brands_t;
import com.galnolor.mobile.datatypes.document_t;
import com.galnolor.mobile.datatypes.manufacturers_t;
import com.galnolor.mobile.datatypes.uids_t;
import com.galnolor.mobile.datatypes.user_document_t;
import com.galnolor.mobile.dialogs.DialogBuilder;
import com.galnolor.mobile.dialogs.MessageBox;
import com.galnolor.mobile.listeners.EditCleanupListener;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class term_shelf extends TermPlugin {
    private static final String DOCTYPE = "shelf";
    /**
     * Sizes both Document.photos and DocumentView.photoImages; the view binds exactly four camera
     * ids, so changing this needs matching layout ids.
     */
    private static final int MAX_PHOTOS = 4;

    @Override
    public int getSupportedScreens(){
	return MAIN_SCREEN_ACTIVITY;
    }

    @Override
    protected View onCreate(){
	// Read synchronously from the journal each time the tile is built; a zero count passes null
	// instead of "0".
	int active = checkedCategories();
	View layout = inflateBaseView(R.layout.plugin_text1_cookie);
	LabelTextView.set(layout, R.id.text1, R.string.shelf_title);
	LabelTextView.set(layout, R.id.text2, (active == 0 ? null : Global.fmtInteger( active )), true);
	layout.setOnClickListener( new OnAtomicClickListener(){
		@Override
		public void onSafeClick(View v){
		    // Loads on a background thread through execute() and hands the resulting Container to
		    // afterExecute on completion.
		    new MainLoader(term_shelf.this).execute();
		}
	    });
	return layout;
    }

    private void afterExecute(final Container container){
	// Both lists are needed: with no categories there is nothing to pick, and with no brands every
	// category's row list would be empty.
	if( container.categs.isEmpty() || container.brands.isEmpty() ){
	    Toast.makeText(baseContext(), R.string.shelf_empty, Toast.LENGTH_LONG).show();
	    return;
	}
	new CategoriesDialog(baseContext(), layoutInflater(), container.categs, new CategoriesDialog.Callback(){
		@Override
		public void put(categories_t.Data data){
		    // Each pick builds a fresh Document whose rows copy only that category's brands, with
		    // the targets taken from recom_shares.
		    switchToMainLayout( new DocumentView( new Document(data, cloneRows(container.brands, data.brand_ids), data.sos_target, data.soa_target) ) );
		}
	    }).show();
    }

    /**
     * The three files are read in a fixed order: share targets first because the category rows
     * look them up, then categories because the journal rows are matched against them by find().
     */
    private Container execute(){
	Context context = baseContext();
	final Container result = new Container();
	final HashMap<String, Double> sos = new HashMap<String, Double>();
	final HashMap<String, Double> soa = new HashMap<String, Double>();
	final String account_id = Props.get(termParams(), "account.id", null);

	result.brands = brands_t.Load(context, manufacturers_t.Load(context));
	result.categs = new categories_t.List();

	new PlainText(context, "recom_shares") {
	    @Override
	    protected boolean onParseLine(int lineNo, String[] values, int size){
		if( lineNo > 0 && size >= 4 && (Global.isEmptyString(values[0]) || Global.compareID(values[0], account_id)) ){
		    if( !Global.isEmptyString(values[2]) ) sos.put(values[1], Global.strtof(values[2]));
		    if( !Global.isEmptyString(values[3]) ) soa.put(values[1], Global.strtof(values[3]));
		}
		return true;
	    }
	}.load( );

	new PlainText(context, "categories") {
	    @Override
	    protected boolean onParseLine(int lineNo, String[] values, int size){
		// Column 0 is the category id, column 1 its description and column 2 its brand ids; rows
		// without brand ids are dropped, and a category absent from recom_shares gets null
		// targets.
		if( lineNo > 0 && size >= 3 && !Global.isEmptyString(values[2]) ){
		    result.categs.add( new categories_t.Data(values[0], values[1], uids_t.createInstance(values[2]), sos.get(values[0]), soa.get(values[0])) );
		}
		return true;
	    }
	}.load();
    
	new PlainText(context, JournalManager.journalName(DOCTYPE), "/profile/logs") {
	    @Override
	    protected boolean onParseLine(int lineNo, String[] values, int size){
		// Column 1 is the account, column 3 the category, columns 4 and 5 the recorded SOS and
		// SOA. Later rows overwrite earlier ones, so the last entry per category wins, and an
		// empty column resets that value to null.
		if( lineNo > 0 && size >= 6 && Global.compareID(account_id, values[1]) ){
		    final categories_t.Data data = result.categs.find( values[3] );
		    if( data != null ){
			data.SOS = (Global.isEmptyString(values[4]) ? null : Double.valueOf(Global.strtof(values[4])));
			data.SOA = (Global.isEmptyString(values[5]) ? null : Double.valueOf(Global.strtof(values[5])));
		    }
		}
		return true;
	    }
	}.load();
	return result;
    }

    /**
     * Keeps the order of source and wraps each matching brand in a new row with zero counts, so
     * counts never carry over between documents.
     */
    private rows_t.List cloneRows(brands_t.List source, uids_t brand_ids){
	final rows_t.List result = new rows_t.List();
	for(brands_t.Data row : source){
	    if( brand_ids.contains( row.brand_id ) ){
		result.add( new rows_t.Data(row) );
	    }
	}
	return result;
    }

    private int checkedCategories(){
	final HashSet<String> checked = new HashSet<String>();
	final String account_id = Props.get(termParams(), "account.id", null);
	new PlainText(baseContext(), JournalManager.journalName(DOCTYPE), "/profile/logs") {
	    @Override
	    protected boolean onParseLine(int lineNo, String[] values, int size){
		// Duplicate category ids in the journal are counted once, so the result is the number of
		// distinct categories for this account.
		if( lineNo > 0 && size >= 4 && Global.compareID(account_id, values[1]) && !checked.contains( values[3] ) ){
		    checked.add(values[3]);
		}
		return true;
	    }
	}.load();
	return checked.size();
    }

    private static class MainLoader extends DataLoader<Container> {
	/**
	 * Held weakly so a pending load does not keep the plugin alive; if it is gone, doInBackground
	 * returns null and afterExecute is skipped.
	 */
	private final WeakReference<term_shelf> ref;

	private MainLoader(term_shelf parent){
	    super( parent.baseContext() );
	    this.ref = new WeakReference<term_shelf>( parent );
	}

	@Override
	protected Container doInBackground(){
	    final term_shelf parent = ref.get();
	    return ( parent != null ? parent.execute() : null );
	}

	@Override
	protected void onPostExecute(Container result){
	    final term_shelf parent = ref.get();
	    if( parent != null ){ parent.afterExecute( result ); }
	    super.onPostExecute(result);
	}
    }

    /**
     * Carries both lists from the background thread to afterExecute.
     */
    private static class Container {
	brands_t.List brands;
	categories_t.List categs;
    }

    private static class CategoriesDialog extends BaseAdapter implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {
	/**
	 * Set by the first accepted tap so further taps are ignored once a category is chosen; only
	 * the "tap again" branch releases it.
	 */
	private final AtomicBoolean sharedLock = new AtomicBoolean( false );
	private final Context context;
	private final LayoutInflater inflater;
	private final Callback cb;
	private final Dialog dialog;
	private final categories_t.List dataList;

	CategoriesDialog(Context context, LayoutInflater inflater, categories_t.List dataList, Callback cb){
	    this.context = context;
	    this.inflater = inflater;
	    this.dataList = dataList;
	    this.cb = cb;
	    final View body = inflater.inflate(R.layout.dialog_list, null);
	    final ListView listView = (ListView)body.findViewById(R.id.listView);
	    dialog = new DialogBuilder(context).setTitle(R.string.shelf_title).setView(body).setNegativeButton(R.string.cancel, this).create();
	    listView.setAdapter(this);
	    listView.setOnItemClickListener(this);
	}

	@Override
	public int getCount(){
	    return dataList.size();
	}

	@Override
	public long getItemId(int position){
	    return position;
	}

	@Override
	public Object getItem(int position){
	    return dataList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
	    final RowHolder holder;
	    if( convertView == null ){
		convertView = inflater.inflate(R.layout.dialog_row_text1_extra, parent, false);
		holder = new RowHolder(context, convertView);
		convertView.setTag( holder );
	    }else{
		holder = (RowHolder) convertView.getTag();
	    }
	    // Alternates row backgrounds by position: even positions such as 0 and 2 use the even
	    // drawable.
	    holder.set( dataList.get(position), ( (position%2)!=0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even ) );
	    return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
	    if( !sharedLock.getAndSet(true) ){
		final categories_t.Data data = dataList.get(position);
		// A category with no recorded results opens on the first tap.
		if( data.SOS == null && data.SOA == null ){
		    dialog.dismiss();
		    cb.put( data );
		}else{
		    // an already checked category opens only on a second tap within two seconds
		    final long msec = System.currentTimeMillis();
		    // Integer division truncates: a gap of 2999 ms gives 2 and opens the category, 3000 ms
		    // gives 3 and shows the hint. On the first tap lastPress is 0, so the gap is huge and
		    // only the hint appears.
		    if( ((msec-data.lastPress)/1000) <= 2 ){
			dialog.dismiss();
		        cb.put( data );
		    }else{
			Toast.makeText( context, String.format(context.getString(R.string.shelf_repeat), data.descr), Toast.LENGTH_SHORT).show();
			// Releasing the lock lets the second tap reach this check.
			sharedLock.set(false);
		    }
		    // Stored in both branches, so every tap restarts the window.
		    data.lastPress = msec;
		}
	    }
	}

	@Override
	public void onClick(DialogInterface dialog, int which){
	    dialog.dismiss();
	}

	void show(){ dialog.show(); }

	interface Callback {
	    void put(categories_t.Data data);
	}

	private static class RowHolder {
	    private final View baseView;
	    private final String dash;
	    private final TextView text1; 
	    private final TextView extraInfo;

	    RowHolder(Context context, View baseView){
		this.baseView = baseView;
		this.dash = context.getString(R.string.dash);
		this.text1 = (TextView) baseView.findViewById(R.id.text1);
		this.extraInfo = (TextView) baseView.findViewById(R.id.extraInfo);
	    }

	    void set(categories_t.Data data, final int BG){
		text1.setText( data.descr );
		// Shows recorded results as "SOS / SOA" percentages, each scaled by 100 (0.45 is passed as
		// 45.0), with a dash for a missing value and a single dash when both are missing.
		extraInfo.setText( (data.SOS == null && data.SOA == null ? dash : String.format("%s / %s", (data.SOS == null ? dash : Global.fmtPercentageL(data.SOS*100.)), (data.SOA == null ? dash : Global.fmtPercentageL(data.SOA*100.)))) );
		baseView.setBackgroundResource( BG ); 
	    }
	}
    }

    private static class categories_t {

	/**
	 * Keeps an id index beside the list so find() is a map lookup. Only add and clear maintain the
	 * index; with a duplicate id both entries stay in the list and find() returns the later one.
	 */
	static class List extends ArrayList<Data> {
	    private final HashMap<String, Data> index = new HashMap<String, Data>();

	    Data find(String categ_id){ return index.get( categ_id ); }

	    @Override
	    public boolean add(Data data){
		index.put(data.categ_id, data);
		return super.add(data);
	    }

	    @Override
	    public void clear(){
		index.clear();
		super.clear();
	    }
	}

	static class Data {
	    final String categ_id;
	    final String descr;
	    final uids_t brand_ids;
	    final Double sos_target;
	    final Double soa_target;
	    /**
	     * Results from the journal; null means nothing recorded, and either being non-null makes
	     * the picker demand a repeated tap.
	     */
	    Double SOS = null;
	    Double SOA = null;
	    long lastPress = 0L;

	    Data(String categ_id, String descr, uids_t brand_ids, Double sos_target, Double soa_target){
		this.categ_id = categ_id;
		this.descr = descr;
		this.brand_ids = brand_ids;
		this.sos_target = sos_target;
		this.soa_target = soa_target;
	    }
	}
    }

    private static class rows_t {
	static class Data {
	    final brands_t.Data b;
	    int facing = 0;
	    int assortment = 0;
	    public Data(brands_t.Data b){ this.b = b; }
	}

	static class List extends ArrayList<Data> {
	}
    }

    private class Document extends DocumentData {
	final Double sos_target;
	final Double soa_target;
	final categories_t.Data categ;
	final rows_t.List rows;
	/**
	 * Slots stay null until DocumentView fills each with blob_t.createInstance(); getParams,
	 * getBlobs and existPhoto call isEmpty() on every slot, so they need the view built first.
	 */
	final blob_t[] photos = new blob_t[MAX_PHOTOS];
	/**
	 * The "other" row counts, sent as the last row and added to the competitors' side of the
	 * shares.
	 */
	int facing = 0;
	int assortment = 0;

	Document(categories_t.Data categ, rows_t.List rows, Double sos_target, Double soa_target){
	    super(termParams(), new Date(), myLoc().get());
	    this.categ = categ;
	    this.rows = rows;
	    this.sos_target = sos_target;
	    this.soa_target = soa_target;
	}

	@Override
	public PacketParams getParams(Date date, Location loc, long docId){
	    final PacketParams result = super.getParams(date, loc, docId);
	    int blobs = 0;
	    for(int i=0;i<photos.length; i++) if( !photos[i].isEmpty() ) blobs++;
	    // One more than the brand rows, because getRows appends the "other" row.
	    result.put("rows", (rows.size()+1));
	    result.put("blobs", blobs);
	    result.put("categ_id", categ.categ_id, true);
	    result.put("sos", SoS(), 5);
	    result.put("soa", SoA(), 5);
	    result.put("sos_target", sos_target, 3);
	    result.put("soa_target", soa_target, 3);
	    return result;
	}

	@Override
	public ArrayList<PacketParams> getBlobs(){
	    ArrayList<PacketParams> result = super.getBlobs();
	    for(blob_t blob : photos) if( !blob.isEmpty() ){
		PacketParams params = new PacketParams();
		params.put( blob );
		result.add(params);
	    }
	    return result;
	}

	@Override
	public ArrayList<PacketParams> getRows(){
	    // rowNo advances only for non-null rows, so numbering stays contiguous; with three brands
	    // the rows are 0, 1, 2 and the "other" row is 3 with an empty brand id.
	    final ArrayList<PacketParams> result = super.getRows(); int rowNo = 0;
	    for(int i=0, size=rows.size(); i<size; i++){
		rows_t.Data row = rows.get(i);
		if( row != null ){
		    PacketParams params = new PacketParams();
		    params.put("row_no", rowNo++);
		    params.put("brand_id", row.b.brand_id, true);
		    params.put("facing", row.facing);
		    params.put("assortment", row.assortment);
		    result.add(params);
		}
	    }
	    PacketParams params = new PacketParams();
	    params.put("row_no", rowNo);
	    params.put("brand_id", "", false);
	    params.put("facing", facing);
	    params.put("assortment", assortment);
	    result.add(params);
	    return result;
	}

	@Override
	public boolean isValid(){
	    // Any positive count, on the "other" row or on a brand, is enough.
	    if( facing > 0 || assortment > 0 ) return true;
	    for(rows_t.Data row : rows){
		if( row.facing > 0 || row.assortment > 0 ) return true;
	    }
	    return false;
	}

	@Override
	public boolean isEmpty(){
	    // Empty only when there are no counts and no photos, so photos alone make the document
	    // non-empty but not valid.
	    return !isValid() && !existPhoto();
	}

	private boolean existPhoto(){
	    boolean result = false; int i = 0;
	    while( !result && i<photos.length ) result = !photos[ i++ ].isEmpty();
	    return result;
	}

	// share of own brands; competitors and the "other" row make up the rest
	private Double SOx(boolean facing){
	    double others = (facing ? this.facing : this.assortment);
	    double own = 0;
	    for(rows_t.Data data : rows)
	    if( data.b.isCompetitor() ){
		others += (facing ? data.facing : data.assortment);
	    }else{
		own += (facing ? data.facing : data.assortment);
	    }
	    // Example: own brands 6, competitors 3, "other" 1 gives 6 / 10 = 0.6. When both sums are
	    // zero the result is null instead of 0/0.
	    return ( own == 0 && others == 0 ? null : own / (others+own) );
	}

	Double SoS(){ return SOx(true); }

	Double SoA(){ return SOx(false); }
    }

    private class DocumentView extends DocumentLayout {
	private final String dash = getString(R.string.dash);
	private final String stat = getString(R.string.shelf_target);
	private final String warn0 = getString(R.string.shelf_warning0);
	private final String warn1 = getString(R.string.shelf_warning1);
	private final ImageView[] photoImages = new ImageView[MAX_PHOTOS];
	/**
	 * Field initializers run after the DocumentLayout constructor returns, so bodyView already
	 * exists when the constructor body passes it to setBodyView.
	 */
	private final View bodyView = inflater.inflate(R.layout.term_shelf, null);
	private final TextView targetParams0, targetParams1, warningView, photoParams;
	private final Document doc;

	DocumentView(Document doc){
	    super(baseContext(), layoutInflater(), R.string.shelf_title);
	    setBodyView( bodyView );
	    this.targetParams0 = (TextView) bodyView.findViewById(R.id.sos_target);
	    this.targetParams1 = (TextView) bodyView.findViewById(R.id.soa_target);
	    this.warningView = (TextView) bodyView.findViewById(R.id.warning);
	    this.photoParams = (TextView) bodyView.findViewById(R.id.params);
	    photoImages[0] = (ImageView) bodyView.findViewById(R.id.camera0);
	    photoImages[1] = (ImageView) bodyView.findViewById(R.id.camera1);
	    photoImages[2] = (ImageView) bodyView.findViewById(R.id.camera2);
	    photoImages[3] = (ImageView) bodyView.findViewById(R.id.camera3);
	    this.doc = doc;
	    // Creates the photo blobs here, which must happen before the document is queried or sent.
	    for(int i=0; i<this.doc.photos.length; i++){
		this.doc.photos[i] = blob_t.createInstance();
		preparePhotoView( photoImages[i], this.doc.photos[i] );
	    }
	    LabelTextView.set(bodyView, R.id.categ, this.doc.categ.descr );
	    LabelTextView.set(bodyView, R.id.text1, R.string.shelf_other );
	    EditCleanupListener.set(bodyView, R.id.facing);
	    EditCleanupListener.set(bodyView, R.id.assortment);
	    // Each edit parses the text into the document, then refreshes the target labels and the
	    // Done state.
	    textChanged(bodyView, R.id.facing, new Watcher.TW(){
		    @Override
		    protected void onRefresh(String value){
			DocumentView.this.doc.facing = Global.strtoi(value);
			DocumentView.this.invalidateTarget();
			DocumentView.this.changeStatus();
		    }
		});
	    textChanged(bodyView, R.id.assortment, new Watcher.TW(){
		    @Override
		    protected void onRefresh(String value){
			DocumentView.this.doc.assortment = Global.strtoi(value);
			DocumentView.this.invalidateTarget();
			DocumentView.this.changeStatus();
		    }
		});
	    createBrandsLayout((LinearLayout) bodyView.findViewById(R.id.brands), this.doc.rows);
	    // Called once up front so the target labels show before any input.
	    invalidateTarget();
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
	    hideSoftKeyboard( bodyView );
	    switchToMainLayout();
	}

	/**
	 * A single date, location and docId are shared by both compiled records. The params and rows
	 * are built once and reused for the journal, so the journal holds exactly what was compiled;
	 * checkedCategories and execute read it back.
	 */
	@Override
	protected void onCloseDocument(){
	    final Date date = new Date();
	    final long docId = getDocId();
	    final Location loc = myLoc().get();
	    final PacketParams params = doc.getParams(date, loc, docId);
	    final ArrayList<PacketParams> rows = doc.getRows();
	    document_t.getInstance(context, globalParams(), DOCTYPE).compile(date, params, rows, doc.getBlobs());
	    user_document_t.getInstance(context, globalParams(), termParams(), doc.createdDate, DOCTYPE).compile(date, loc, docId, doc.rows.size() );
	    JournalManager.getInstance(context, DOCTYPE ).write(params, rows);
	    incrementDocumentCounter();
	}

	private void invalidateTarget(){
	    final ArrayList<String> warnings = new ArrayList<String>();
	    final Double sos = doc.SoS();
	    final Double soa = doc.SoA();
	    // Warns only when the actual share is below target. Example: target 0.5 and actual 0.4
	    // give a ratio of 0.8, shown as 80. A null target or actual gives no warning.
	    if( (doc.sos_target != null) && (sos != null) && (sos/doc.sos_target < 1.0) ){
		warnings.add(String.format( warn0, Global.fmtPercentageL(sos/doc.sos_target*100.) ));
	    }
	    if( (doc.soa_target != null) && (soa != null) && (soa/doc.soa_target < 1.0) ){
		warnings.add(String.format( warn1, Global.fmtPercentageL(soa/doc.soa_target*100.) ));
	    }
	    // A dash replaces a missing target or actual; the last argument marks the SOS line with
	    // "*" and the SOA line with "**".
	    targetParams0.setText( String.format(stat, (doc.sos_target == null ? dash : Global.fmtPercentageL(doc.sos_target*100.)), (sos == null ? dash : Global.fmtPercentageL(sos*100.)), "*") );
	    targetParams1.setText( String.format(stat, (doc.soa_target == null ? dash : Global.fmtPercentageL(doc.soa_target*100.)), (soa == null ? dash : Global.fmtPercentageL(soa*100.)), "**") );
	    // Warnings are joined with <br/> and rendered as HTML, and the view is hidden when there
	    // are none.
	    warningView.setText( ( warnings.isEmpty() ? null : Html.fromHtml( TextUtils.join("<br/>", warnings) )) );
	    Visibility.set( warningView, (warnings.isEmpty() ? View.GONE : View.VISIBLE), true );
	}

	private void textChanged(EditText et, Watcher.TW tw){
	    et.addTextChangedListener(tw);
	}

	/**
	 * The id must name an EditText, because the view is cast before the watcher is attached.
	 */
	private void textChanged(View view, int resId, Watcher.TW tw){
	    textChanged( (EditText)view.findViewById(resId), tw );
	}

	private View createBrandLayout(final rows_t.Data d){
	    View v = inflater.inflate(R.layout.term_shelf_row, null);
	    LabelTextView.set(v, R.id.text1, d.b.descr);
	    // The second label appears only for competitor brands and shows their manufacturer.
	    LabelTextView.set(v, R.id.text2, (d.b.isCompetitor() ? manufacturers_t.descr(d.b.manuf) : null), true);
	    EditCleanupListener.set(v, R.id.facing);
	    EditCleanupListener.set(v, R.id.assortment);
	    textChanged( v, R.id.facing, new Watcher.TW(){
		    @Override
		    protected void onRefresh(String value){
			// Updates this brand's row directly; the shares read rows on each recompute, so no
			// further bookkeeping is needed.
			d.facing = Global.strtoi(value);
			DocumentView.this.invalidateTarget();
			DocumentView.this.changeStatus();
		    }
		});
	    textChanged( v, R.id.assortment, new Watcher.TW(){
		    @Override
		    protected void onRefresh(String value){
			d.assortment = Global.strtoi(value);
			DocumentView.this.invalidateTarget();
			DocumentView.this.changeStatus();
		    }
		});
	    return v;
	}

	private void createBrandsLayout(LinearLayout layout, final rows_t.List rows){
	    // With no brands the container's parent is hidden, leaving only the "other" row to fill
	    // in.
	    if( rows == null || rows.isEmpty() ){
		( (View) layout.getParent() ).setVisibility(View.GONE);
		return;
	    }
	    for(int i=0, size=rows.size(); i<size; i++){
		layout.addView( createBrandLayout( rows.get(i) ) );
		// A delimiter follows every row, including the last.
		layout.addView( inflater.inflate( R.layout.delimiter1, null) );
	    }
	}

	private void preparePhotoView(final ImageView view, final blob_t blob){
	    view.setOnClickListener(new OnAtomicClickListener() {
		    @Override
		    public void onSafeClick(View v){
			// A tap on an empty slot takes a picture into that blob; a tap on a filled slot opens
			// the stored image.
			if( blob.isEmpty() ){
			    takePicture(new TermHostCallback() {
				    @Override
				    public void onPictureTaken(byte[] jpeg, int orientation, float[] rotationAngles){
					blob.set( jpeg );
					setImageToLayout(view, blob);
					changeStatus();
					dismissPictureTaken();
				    }

				    @Override
				    public int[] onCropPicture(int width, int height){
					return null;
				    }
				});
			}else{
			    viewImage( blob.get() );
			}
		    }
		});
	    view.setOnLongClickListener(new View.OnLongClickListener() {
		    @Override
		    public boolean onLongClick(View v){
			// A long press on a filled slot asks for confirmation, then deletes the photo and
			// refreshes the view and status; on an empty slot it is still consumed.
			if( !blob.isEmpty() ){
			    MessageBox.show(context, R.string.attached_photo_delete1, R.string.attached_photo_delete0, new MessageBox.CallbackImpl() {
				    @Override
				    public void onPositiveClick(){
					blob.delete();
					setImageToLayout(view, blob);
					changeStatus();
				    }
				});
			}
			return true;
		    }
		});
	}

	void changeStatus(){
	    long photoSize = 0L;
	    // Sums the sizes of all four blobs for the size label; Done depends only on isValid, so
	    // photos without counts never enable it.
	    for(int i=0; i<doc.photos.length; i++) photoSize += doc.photos[i].size();
	    photoParams.setText( String.format( getString(R.string.attached_photo_size), Global.toMiB(photoSize) ) );
	    setDoneEnabled( doc.isValid() );
	}
    }
}
