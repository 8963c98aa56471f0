/*
 * Shows the current account's active targets on the main screen as a card, one target at a time,
 * and lets the user confirm one by filling in a confirmation document. get() reads three
 * plain-text sources: the account's assigned target ids, the confirmations journal and the target
 * rows. It keeps only rows whose type is known, that are assigned and not yet confirmed, and whose
 * date range includes today. init() rebuilds the card from that list on resume and, after a short
 * delay, on refresh, and registers or unregisters the job for this document type. The confirm
 * button opens DocumentView, which edits a Document. On close, that document is compiled into
 * packets and written to the journal.
 */
package com.galnolor.mobile.terminals;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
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
import com.galnolor.mobile.adapters.AutocompletesAdapter;
import com.galnolor.mobile.adapters.SimpleSpinnerAdapter;
import com.galnolor.mobile.datatypes.autocompletes_t;
import com.galnolor.mobile.datatypes.blob_t;
import com.galnolor.mobile.datatypes.document_t;
import com.galnolor.mobile.datatypes.simple_t;
import com.galnolor.mobile.datatypes.uids_t;
import com.galnolor.mobile.datatypes.user_document_t;
import com.galnolor.mobile.dialogs.MessageBox;
import com.galnolor.mobile.listeners.EditCleanupListener;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class term_targets extends TermPlugin{
    /**
     * Used as the document type, the journal name key, the autocompletes key and the job id.
     */
    private static final String DOCTYPE = "confirmation";
    /**
     * Key in term params under which the index of the shown card is kept between rebuilds.
     */
    private static final String POSITION = "targets.position";
    /**
     * Sizes both photoImages and Document.photos; the DocumentView constructor looks up exactly
     * six views, camera0 to camera5, so this count and those lookups must match.
     */
    private static final int MAX_PHOTOS = 6;
    private FrameLayout containerView = null;
    private View baseView = null;
    private View moreView = null;
    private View awaitingView = null;
    private TextView positionView = null;
    private TextView executionView = null;
    private TextView subjectView = null;
    private TextView bodyView = null;
    private String executionFormat = null;
    /**
     * Index into the rows passed to createLayout, shared by the card, confirm and more click
     * listeners.
     */
    private int currentPosition = 0;

    @Override
    protected View onCreate(){
	term_route.registerGC(POSITION);
	return ( containerView = new FrameLayout(baseContext()) );
    }

    @Override
    protected void onResume(){
	init(get());
    }

    @Override
    protected void onRefresh(){
	// Reloads 10 ms later through a Handler on the calling thread's looper, instead of rebuilding
	// inside the refresh call.
	new Handler().postDelayed(new Runnable(){
    	    @Override
	    public void run(){
		init(get());
	    }
    	}, 10);
    }

    /**
     * A null list means there is nothing to show, so the plugin hides itself. Otherwise the card
     * is replaced. The job stays registered only while a list exists and term_route.neededJob
     * agrees; in every other case it is unregistered.
     */
    private void init(final targets_t.List list){
	boolean doJob = false;
	if( list == null ){
	    containerView.removeAllViews();
    	    selfVisibility(View.GONE);
	} else {
	    containerView.removeAllViews();
	    containerView.addView(createLayout(list));
	    selfVisibility(View.VISIBLE);
	    doJob = true;
	}

	if( doJob && term_route.neededJob(termParams(), DOCTYPE) ){
	    term_route.registerJob(DOCTYPE, getString(R.string.target_title0));
	} else {
	    term_route.unregisterJob(DOCTYPE);
	}
    }

    /**
     * Stored as a formatted integer string; createLayout reads it back with Props.get and a
     * default of 0.
     */
    private void storePosition(final int position){
	HashMap<String, String> map = new HashMap<String, String>();
	map.put(POSITION, Global.fmtInteger(position));
	putTermParams(map);
    }

    private void invalidateTarget(final targets_t.Data data, final int length){
	// Shown 1-based, e.g. index 2 of 5 rows prints "3/5".
	positionView.setText(String.format("%1$d/%2$d", currentPosition+1, length));
	subjectView.setText(data.subject);
	// The resource format receives b_date as argument 1 and e_date as argument 2, and is rendered
	// as HTML.
	executionView.setText(Html.fromHtml(String.format(executionFormat, data.b_date, data.e_date)));
	bodyView.setText(Html.fromHtml(data.body));
	// The more button is enabled only when an image file was resolved for the row.
	moreView.setEnabled(data.image != null);
	awaitingView.setVisibility(data.awaiting ? View.VISIBLE : View.GONE);
	baseView.setBackgroundResource(data.awaiting? R.drawable.bg_target_awaiting : R.drawable.bg_target);
    }

    private View createLayout(final targets_t.List rows){
	final Context context = baseContext();
	final int pos = Props.get(termParams(), POSITION, 0);
	final int length = rows.size();
	baseView = inflateBaseView(R.layout.term_targets);
	// A stored index at or beyond the list size (e.g. 4 with only 3 rows) falls back to 0, because
	// the filtered list can shrink between loads.
	currentPosition = ( length <= pos ? 0 : pos );
	executionFormat = getString(R.string.target_execution);
	positionView = (TextView)baseView.findViewById(R.id.position);
	executionView = (TextView)baseView.findViewById(R.id.execution);
	subjectView = (TextView)baseView.findViewById(R.id.subject);
	bodyView = (TextView)baseView.findViewById(R.id.message);
	moreView = baseView.findViewById(R.id.more);
	awaitingView = baseView.findViewById(R.id.awaiting);

	// The counter is hidden when there is only one target.
	positionView.setVisibility(( length <= 1 ? View.GONE : View.VISIBLE ));

	baseView.setOnClickListener(new View.OnClickListener(){
    	    @Override
    	    public void onClick(View v){
		// Tapping the card wraps around: with 3 rows, index 2 goes back to 0.
		if( currentPosition+1 < length ){
		    currentPosition++;
		} else {
		    currentPosition = 0;
		}
		invalidateTarget(rows.get(currentPosition), length);
		// Saved after each tap so the next init resumes on the same card.
		storePosition(currentPosition);
	    }
	});

	baseView.findViewById(R.id.confirm).setOnClickListener(new OnAtomicClickListener(){
    	    @Override
    	    public void onSafeClick(View v){
    	        // The target is taken at click time, so it is the card currently shown.
    	        targets_t.Data data = rows.get(currentPosition);
		switchToMainLayout(new DocumentView(data));
	    }
	});

	moreView.setOnClickListener(new OnAtomicClickListener(){
    	    @Override
    	    public void onSafeClick(View v){
    	        targets_t.Data data = rows.get(currentPosition);
    	        if( data.image == null ){
		    Toast.makeText(context, R.string.target_undefined, Toast.LENGTH_SHORT).show();
    		} else {
    		    viewImage(data.image);
		}
	    }
	});

	invalidateTarget(rows.get(currentPosition), length);
	return baseView;
    }

    /**
     * Builds the list from the types file and three passes over plain text. The types and the two
     * sets must be filled before the "targets" pass reads them, so the loads stay in this order.
     * Returns null rather than an empty list.
     */
    private targets_t.List get(){
	final Context context = baseContext();
	final String account_id = Props.get(termParams(), "account.id", null);
	final HashSet<String> myTargets = new HashSet<String>();
	final HashSet<String> completed = new HashSet<String>();
	final targets_t.List dataList = new targets_t.List();
	// The current date is formatted and parsed back, which drops the time of day, so it compares
	// on the same footing as dates parsed with strtodate.
	final long today = Global.strtodate(Global.fmtDate(new Date())).getTime();

	final simple_t.List types = simple_t.Load(context, "target_types");

	new PlainText(context, "my_targets"){
		@Override
    		protected boolean onParseLine(int lineno, String[] args, int indexOfArgs){
		    if( lineno>0 && indexOfArgs>=2 ){
			if( Global.compareID(args[0], account_id) ){
			    myTargets.add(args[1]);
			}
		    }
        	    return true;
	        }
	    }.load();

	// Confirmations journal under /profile/logs: column 1 is the account and column 3 the
	// confirmed target id, so a confirmed target drops out of the list.
	new PlainText(context, JournalManager.journalName(DOCTYPE), "/profile/logs"){
		@Override
    		protected boolean onParseLine(int lineno, String[] args, int indexOfArgs){
		    if( lineno>0 && indexOfArgs>=4 ){
			if( Global.compareID(args[1], account_id) ){
			    completed.add(args[3]);
			}
		    }
        	    return true;
	        }
	    }.load();

	// Targets: column 0 is the id, 1 the type, 2 and 3 the begin and end dates, 4 the subject, 5
	// the body, 6 the blob name and 7 the awaiting flag. Rows with an empty id or an unknown type
	// are skipped.
	new PlainText(context, "targets"){
		@Override
    		protected boolean onParseLine(int lineno, String[] args, int indexOfArgs){
		    if( lineno>0 && indexOfArgs>=8 && !Global.isEmptyString(args[0]) ){
			simple_t.Data type = types.find(args[1]);
			if( type != null && myTargets.contains(args[0]) && !completed.contains(args[0]) ){
    			    targets_t.Data data = new targets_t.Data(args[0]);
    			    data.type = type;
    			    data.b_date = Global.strtodate(args[2]);
    			    data.e_date = Global.strtodate(args[3]);
    			    data.subject = args[4];
    			    data.body = args[5];
    			    data.image = Global.getBlobFile(context, args[6]);
    			    data.awaiting = Global.strtob(args[7]);
    			    // Both ends are inclusive, e.g. a target that begins and ends today is kept.
    			    if( data.b_date.getTime() <= today && today <= data.e_date.getTime() ){
    				dataList.add(data);
			    }
			}
		    }
        	    return true;
	        }
	    }.load();

	// An empty result becomes null, which init treats as "hide the plugin".
	return dataList.isEmpty() ? null : dataList;
    }

    @Override
    public int getSupportedScreens(){
        return MAIN_SCREEN_ACTIVITY;
    }

    private static class targets_t{

	static class List extends ArrayList<Data> { }

	static class Data{
	    final String target_id;
    	    simple_t.Data type = null;
    	    String subject = null;
    	    String body = null;
    	    Date b_date = null;
    	    Date e_date = null;
    	    boolean awaiting = false;
    	    /**
    	     * Left null when no file is resolved, which disables the more button.
    	     */
    	    File image = null;

	    Data(final String target_id){
		this.target_id = target_id;
	    }

	}

    }

///////////////////////////////////////////////////////////////////////////////

    private class DocumentView extends DocumentLayout{
	/**
	 * The single document being edited; every listener writes into it and then calls changeStatus.
	 */
	private final Document doc;
        private final ImageView photoImages[] = new ImageView[MAX_PHOTOS];
	private final TextView photoParams;
	private final View bodyView;

	/**
	 * Wires the confirmation form for one target. The confirmation types offered are only those
	 * that apply to the target's type.
	 */
	DocumentView(final targets_t.Data data){
	    super(baseContext(), layoutInflater(), R.string.target_title0);
	    this.bodyView = inflateBaseView(R.layout.term_targets_confirmation);
	    setBodyView(bodyView);

	    this.doc = new Document(data.target_id);
	    final confirmation_types_t.List types = confirmation_types_t.get(context, simple_t.ID(data.type));
	    final autocompletes_t.List autocompletes = autocompletes_t.Load(context, DOCTYPE);
	    final Spinner typesView = (Spinner)bodyView.findViewById(R.id.types);
	    final AutoCompleteTextView noteView = (AutoCompleteTextView)bodyView.findViewById(R.id.note);
	    final TextView typeNote = (TextView)bodyView.findViewById(R.id.hint0);
	    photoParams = (TextView)bodyView.findViewById(R.id.params);
	    photoImages[0] = (ImageView)bodyView.findViewById(R.id.camera0);
	    photoImages[1] = (ImageView)bodyView.findViewById(R.id.camera1);
	    photoImages[2] = (ImageView)bodyView.findViewById(R.id.camera2);
	    photoImages[3] = (ImageView)bodyView.findViewById(R.id.camera3);
	    photoImages[4] = (ImageView)bodyView.findViewById(R.id.camera4);
	    photoImages[5] = (ImageView)bodyView.findViewById(R.id.camera5);

            LabelTextView.set(bodyView, R.id.subject, data.subject);
            LabelTextView.set(bodyView, R.id.message, data.body);
            Visibility.set(bodyView, R.id.awaiting, data.awaiting ? View.VISIBLE : View.GONE);

	    // Each text change stores the note and re-checks validity.
	    noteView.addTextChangedListener(new Watcher.TW(){
	    	@Override
	    	protected void onRefresh(String s){
		    doc.note = s;
		    changeStatus();
		}
	    });

    	    noteView.setAdapter(new AutocompletesAdapter(autocompletes));

	    // A selection sets the document type and shows that type's hint text.
	    typesView.setOnItemSelectedListener(new Watcher.SW(){
		@Override
		protected void onRefresh(Object v){
		    doc.type = (confirmation_types_t.Data)v;
		    LabelTextView.set(typeNote, doc.type==null ? null : doc.type.note, true, false);
		    changeStatus();
		}
	    });

	    // Each photo slot gets a fresh blob bound to its image view by index.
	    for(int i=0; i<doc.photos.length; i++){
		doc.photos[i] = blob_t.createInstance();
		preparePhotoView(photoImages[i], doc.photos[i]);
	    }

	    SimpleSpinnerAdapter.set(context, inflater, typesView, types);

	    EditCleanupListener.set(noteView);

	    // Run once at the end so the done button starts out disabled until the document is valid.
	    changeStatus();
	}

	@Override
	protected boolean isValidDocument(){ return doc.isValid(); }

	@Override
	protected boolean isEmptyDocument(){ return doc.isEmpty(); }

	@Override
	protected void onBackDocument(){
	    hideSoftKeyboard(bodyView);
	    switchToMainLayout();
	}

	/**
	 * One timestamp, location and doc id are shared by the packet, the user document and the
	 * journal entry, so all three records agree.
	 */
	@Override
	protected void onCloseDocument(){
	    final Date current = new Date();
    	    final long docId = getDocId();
    	    final Location loc = myLoc().get();
    	    final PacketParams params = doc.getParams(current, loc, docId);
    	    document_t.getInstance(context, globalParams(), DOCTYPE).compile(current, params, null, doc.getBlobs());
    	    user_document_t.getInstance(context, globalParams(), termParams(), doc.createdDate, DOCTYPE).compile(current, loc, docId, 0);
    	    JournalManager.getInstance(context, DOCTYPE).write(params);
    	    incrementDocumentCounter();
	}

	/**
	 * A tap on an empty slot takes a picture into the blob; a tap on a filled slot opens the
	 * image. A long press on a filled slot asks before deleting it.
	 */
	private void preparePhotoView(final ImageView view, final blob_t blob){
	    view.setOnClickListener(new OnAtomicClickListener(){
		@Override
		public void onSafeClick(View v){
		    if( blob.isEmpty() ){
		        takePicture(new TermHostCallback(){
			    @Override
			    public void onPictureTaken(byte[] data, int orientation, float[] rotationAngles){
				blob.set(data);
				setImageToLayout(view, blob);
				changeStatus();
		        	dismissPictureTaken();
			    }

			    @Override
			    public int[] onCropPicture(int width, int height){
				return null;
			    }

			});
		    } else {
			viewImage(blob.get());
		    }
		}
	    });

	    view.setOnLongClickListener(new View.OnLongClickListener(){
		@Override
		public boolean onLongClick(View v){
		    if( !blob.isEmpty() ){
			MessageBox.show(context, R.string.attached_photo_delete1, R.string.attached_photo_delete0, new MessageBox.CallbackImpl(){
        		    @Override
        		    public void onPositiveClick(){
				blob.delete();
				setImageToLayout(view, blob);
				changeStatus();
			    }
			});
		    }
		    // The long press is consumed even on an empty slot.
		    return true;
		}
	    });
	}

	/**
	 * Adds up the sizes of all photo blobs for the MiB label and enables done only while the
	 * document is valid.
	 */
	private void changeStatus(){
	    long total_size = 0;
	    for(int i=0; i<doc.photos.length; i++){
		total_size += doc.photos[i].size();
	    }
	    photoParams.setText(String.format(getString(R.string.attached_photo_size), Global.toMiB(total_size)));
	    setDoneEnabled(doc.isValid());
	}

    }

    private class Document extends DocumentData{
	final String target_id;
        final blob_t photos[] = new blob_t[MAX_PHOTOS];
        confirmation_types_t.Data type = null;
        String note = null;

        Document(final String target_id){
    	    super(termParams(), new Date(), myLoc().get());
    	    this.target_id = target_id;
	}

	@Override
        public PacketParams getParams(Date currentDate, Location loc, long docId){
    	    PacketParams params = super.getParams(currentDate, loc, docId);
	    int blobs = 0;
	    // Counts non-empty slots, e.g. photos in slots 0 and 3 give 2; getBlobs adds those same
	    // blobs in slot order.
	    for(int i=0; i<photos.length; i++) if( !photos[i].isEmpty() ) blobs++;
	    params.put("blobs", blobs);
	    params.put("target_id", target_id, true);
	    params.put("confirmation_type_id", simple_t.ID(type), true);
	    params.put("doc_note", note, true);
	    return params;
	}

	@Override
	public ArrayList<PacketParams> getBlobs(){
	    ArrayList<PacketParams> array = super.getBlobs();
	    for(blob_t blob : photos ){
		if( !blob.isEmpty() ){
		    PacketParams param = new PacketParams();
		    param.put(blob);
	    	    array.add(param);
		}
	    }
	    return array;
	}

	@Override
	public boolean isValid(){
	    if( type == null ){
		return false;
	    } else if( type.min_note_length > 0 && (note == null || type.min_note_length > note.length()) ){
		return false;
	    } else if( type.photo_needed && !existPhoto() ){
		return false;
	    } else {
		return true;
	    }
	}

	@Override
	public boolean isEmpty(){
	    return ( (Global.isEmptyString(note) && !existPhoto()) );
	}

	private boolean existPhoto(){
	    boolean res = false;
	    // Stops at the first non-empty slot.
	    for(int i=0; !res && i<photos.length; i++){
		if( !photos[i].isEmpty() ){
		    res = true;
		}
	    }
	    return res;
	}
    }

    private static class confirmation_types_t{

	static class List extends simple_t.List { }

	static class Data extends simple_t.Data{
	    String note;
	    boolean photo_needed = false;
	    int min_note_length = 0;

	    Data(final String ID, final String Name){
		super(ID, Name, null);
	    }
	}

	static List get(final Context context, final String type_id){
	    return new Loader(context, type_id).get();
	}

	static class Loader{
	    private final List dataList = new List();

	    Loader(final Context context, final String type_id){
		new PlainText(context, "confirmation_types"){
		    @Override
    		    protected boolean onParseLine(int lineno, String[] args, int indexOfArgs){
            		// Column 0 is the id, 1 the applicable target type ids, 2 the name, 3 the
            		// minimum note length, 4 the photo flag and 5 the hint. A row whose id list
            		// yields null applies to every target type.
            		if( lineno>0 && indexOfArgs>=6 ){
			    uids_t uids = uids_t.createInstance(args[1]);
			    if( uids==null || uids.contains(type_id) ){
        			Data data = new Data(args[0], args[2]);
			        data.min_note_length = Global.strtoi(args[3]);
				data.photo_needed = Global.strtob(args[4]);
				data.note = args[5];
        			dataList.add(data);
	            	    }
			}
            		return true;
	    	    }
		}.load();
	    }

	    List get(){
		return dataList;
	    }
	}
    }

}
