/*
 * Lets the user photograph point-of-sale materials at placements for the current account, tag each
 * photo with a brand, a material and a note, and save the result as a document; earlier photos can
 * be revoked, and past photos can be browsed in a history gallery. Tapping the title loads the
 * materials for the channel, the placements, the brands and the agreements into a Container, then
 * fills each placement's logs from the posm journal minus the revoke journal. From there the flow
 * runs camera, then preview, then the confirm dialog, then createDocument, and back to the camera.
 * The same Container is passed between every screen, so a selection made on one screen carries to
 * the next. The "more" button loads the history list through MainLoader, and the gallery index is
 * kept in the term parameters under POSITION.
 */
package com.galnolor.mobile.terminals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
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
import com.galnolor.mobile.adapters.BrandsSpinnerAdapter;
import com.galnolor.mobile.adapters.POSMsSpinnerAdapter;
import com.galnolor.mobile.datatypes.blob_t;
import com.galnolor.mobile.datatypes.brands_t;
import com.galnolor.mobile.datatypes.document_t;
import com.galnolor.mobile.datatypes.manufacturers_t;
import com.galnolor.mobile.datatypes.pos_materials_t;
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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Terminal tile and photo workflow for point-of-sale materials; the history part (MainLoader,
 * posms_history_t, afterExecute) is separate from the camera part (Container, placements_t,
 * logs_t, agreements_t).
 */
public class term_posm extends TermPlugin {
    /**
     * Document type used for the posm journal, for compiling the photo documents and for
     * registering the route job.
     */
    private static final String DOCTYPE = "posm";
    /**
     * Term-parameter key that holds the last viewed index in the history gallery; it is also
     * registered with term_route.registerGC in onCreate.
     */
    private static final String POSITION = "posms_history.position";
    /**
     * Document type of revocations; their journal rows cancel posm entries by cookie in
     * registeredDocuments and reLogs.
     */
    private static final String REVOKE = "revoke";
    /**
     * Filled in onCreate from term params and null before that; every journal filter compares
     * column 2 (or column 0 in other files) against it.
     */
    private String account_id = null;
    /**
     * Channel id passed to pos_materials_t.Load, so only the materials of this channel are offered
     * in the camera flow.
     */
    private String chan_id = null;
    private View baseView = null;
    private View attentionView = null;
    private TextView counterView = null;

    @Override
    protected View onCreate() {
        // Both ids come from the term parameters, and either may be null when the key is missing.
        account_id = Props.get(termParams(), "account.id", null);
        chan_id = Props.get(termParams(), "account.channel.id", null);
        baseView = inflateBaseView(R.layout.plugin_text1more_cookie);
        counterView = (TextView)baseView.findViewById(R.id.text2);
        attentionView = baseView.findViewById(R.id.attention);
        LabelTextView.set(baseView, R.id.text1, R.string.posm_title);
        // The title label starts the camera workflow, which first loads all reference data
        // synchronously.
        baseView.findViewById(R.id.text1).setOnClickListener(new OnAtomicClickListener(){
            public void onSafeClick(View v){
                startCameraPreview();
            }
        });
        // The "more" button opens the history gallery; the file is read in MainLoader and the
        // result is shown in afterExecute.
        baseView.findViewById(R.id.more).setOnClickListener(new OnAtomicClickListener(){
            public void onSafeClick(View v){
                new MainLoader(term_posm.this).execute();
            }
        });
        // Puts the stored gallery position key on term_route's GC registry.
        term_route.registerGC(POSITION);
        return baseView;
    }

    @Override
    protected void onResume() {
        // There are three display states. When no documents exist and the route needs this job,
        // the counter is hidden and the attention mark is shown, and the job is registered. When
        // no documents exist otherwise, the counter is made INVISIBLE, so it keeps its layout
        // space. Otherwise the count is shown. In both of the last two cases the job is
        // unregistered.
        int count = registeredDocuments();
        final SharedPreferences trm = termParams();
        final boolean needJob = term_route.neededJob(trm, DOCTYPE);
        if( count == 0 && needJob ){
            LabelTextView.set(counterView, null);
            Visibility.set(counterView, View.GONE);
            Visibility.set(attentionView, View.VISIBLE);
            term_route.registerJob(DOCTYPE, getString(R.string.posm_title));
        }else{
            if( count == 0 ){
                LabelTextView.set(counterView, null);
                Visibility.set(counterView, View.INVISIBLE);
                Visibility.set(attentionView, View.GONE);
            }else{
                LabelTextView.set(counterView, Global.fmtInteger(count));
                Visibility.set(counterView, View.VISIBLE);
                Visibility.set(attentionView, View.GONE);
            }
            term_route.unregisterJob(DOCTYPE);
        }
    }

    /**
     * Counts the distinct posm document cookies of this account that have not been revoked. Column
     * 8 of the posm journal is the cookie, and column 3 of the revoke journal names the cookie it
     * cancels. Example: posm rows with cookies A, B and A, plus one revoke of B, give the set {A}
     * and a result of 1.
     */
    private int registeredDocuments(){
        final HashSet<String> ids = new HashSet<String>(); // PoS materials document cookies...
        new PlainText(baseContext(), JournalManager.journalName(DOCTYPE), "/profile/logs"){
            @Override
            protected boolean onParseLine(int idx, String[] values, int count){
                // idx 0 is the header row; rows with fewer than 9 columns or from another account
                // are skipped. Duplicate cookies collapse in the set.
                if(idx > 0 && count >= 9 && Global.compareID(account_id, values[2]) ){
                    ids.add(values[8]);
                }
                return true;
            }
        }.load();

        new PlainText(baseContext(), JournalManager.journalName(REVOKE), "/profile/logs"){
            @Override
            protected boolean onParseLine(int idx, String[] values, int count){
                // Because the revoke journal is read after the whole posm journal, a revocation
                // removes its cookie wherever the posm row sits in its file; revoking an unknown
                // cookie is a no-op.
                if(idx > 0 && count >= 4 && Global.compareID(account_id, values[2]) ){
                    ids.remove(values[3]);
                }
                return true;
            }
        }.load();

        return ids.size();
    }

    /**
     * Builds a fresh Container for one camera session. The order matters: materials first, then
     * placements filtered by those materials, then agreements attached to the kept placements,
     * then the last used selection, then the logs. If either the materials or the placements come
     * out empty, a toast is shown and the camera does not open.
     */
    private void startCameraPreview(){
        final Context ctx = baseContext();
        final Container ref = new Container();

        /* Trying to find a recently added photo... */
        String[] argv = new PlainText(ctx, JournalManager.journalName(DOCTYPE), "/profile/logs"){
            // Overwritten on every matching row, so the last matching line in the journal wins;
            // get() returns null when loading fails or no row matches.
            private String[] _argv = null;
            @Override
            protected boolean onParseLine(int idx, String[] values, int count){
                if( idx > 0 && count >= 6 && Global.compareID(account_id, values[2]) ){
                    _argv = values;
                }
                return true;
            }
            String[] get(){
                return load() >= 0 ? _argv : null;
            }
        }.get();

        // Brands of the loaded manufacturers, keeping only entries whose isCompetitor() is false.
        final brands_t.List brds = brands_t.Load( ctx, manufacturers_t.Load(ctx), new brands_t.Comparator() { public boolean is(brands_t.Data data){ return !data.isCompetitor(); } } );
        ref.pos_materials = pos_materials_t.Load( ctx, chan_id );
        // A null list and an empty list are treated the same.
        if( ref.pos_materials == null || ref.pos_materials.isEmpty() ){
            Toast.makeText(baseContext(), R.string.pos_materials_empty, Toast.LENGTH_LONG).show();
        }else{
            // Parses the placements file (column 0 is the id, column 1 the description) and keeps
            // a placement only when at least one material applies to it and at least one kept
            // brand has a material usable there; each kept placement carries just those brands.
            ref.placements = new PlainText(ctx, "placements"){
                private final placements_t.List dataList = new placements_t.List();

                // Returns true when any material can be used at the placement. A null
                // placement_ids on a material means it fits every placement, and an invalid
                // placement id always gives false.
                boolean contains(pos_materials_t.List list, String placement_id){
                    if( Global.isValidID(placement_id) ){
                        int i, size = list == null ? 0 : list.size(); 
                        for(i = 0; i < size; i++){
                            pos_materials_t.Data _data = list.get(i);
                            if( _data != null ) 
                                if( (_data.placement_ids == null) || uids_t.contains(_data.placement_ids, placement_id) )
                                        return true;
                        }
                    }
                    return false;
                }

                // Same placement test as above, but the material must also list the brand in
                // brand_ids. Example: material M with placement_ids null and brand_ids {B1}, and
                // brands B1 and B2: every placement gets only B1, and B2 is dropped.
                boolean contains(pos_materials_t.List list, String placement_id, String brand_id){
                    if( Global.isValidID(placement_id) && Global.isValidID(brand_id) ){
                        int i, size = list == null ? 0 : list.size();
                        for(i = 0; i < size; i++){
                            pos_materials_t.Data _data = list.get(i);
                            if( _data != null )
                                if( (_data.placement_ids == null) || uids_t.contains(_data.placement_ids, placement_id) )
                                    if( uids_t.contains(_data.brand_ids, brand_id) )
                                        return true;
                        }
                    }
                    return false;
                }

                @Override
                protected boolean onParseLine(int idx, String[] values, int count){
                    if( idx > 0 && count >= 2 && contains(ref.pos_materials, values[0]) ){
                        placements_t.Data data = new placements_t.Data(values[0], values[1]);
                        int i, size = brands_t.size(brds);
                        brands_t.Data _data;
                        for(i = 0; i < size; i++){
                            _data = brds.get(i);

                            if( contains(ref.pos_materials, values[0], brands_t.ID(_data)) ){
                                data.brands.add( _data );
                            }
                        }
                        // Placements that end up with no brands are left out, so every listed
                        // placement has at least one brand; later code relies on this through
                        // ref.p.brands.get(0).
                        if( !brands_t.isEmpty(data.brands) ){
                            dataList.add( data );
                        }
                    }
                    return true;
                }

                // Null signals a failed load, which the caller treats like an empty list.
                placements_t.List get(){
                    return load() >= 0 ? dataList : null;
                }
            }.get();
            if( ref.placements == null || ref.placements.isEmpty() ){
                Toast.makeText(baseContext(), R.string.placements_empty, Toast.LENGTH_LONG).show();
            }else{
                // Agreement rows: column 0 is the account, 1 the placement, 2 the material id, 3
                // the cookie. A row whose placement was filtered out above is ignored, because
                // find returns null.
                new PlainText(ctx, "agreements1"){
                    @Override
                    protected boolean onParseLine(int idx, String[] values, int count){
                        if( idx > 0 && count >= 4 && Global.compareID(account_id, values[0]) ){
                            placements_t.Data data = ref.placements.find(values[1]);
                            if( data != null ){
                                data.agreements.add( new agreements_t.Data( pos_materials_t.find(ref.pos_materials, values[2]), values[3] ) );
                            }
                        }
                        return true;
                    }
                }.load();

                // Restores the last used placement, brand and material from journal columns 3, 4
                // and 5. The brand is looked up only among the chosen placement's brands, so a
                // brand that is not offered there falls back to a default.
                if( argv != null ) ref.p = Global.isEmptyString(argv[3]) ? null : ref.placements.find(argv[3]);
                // Fallback to the first placement; the list is known to be non-empty at this
                // point.
                if( ref.p == null ) ref.p = ref.placements.get(0);

                if( argv != null ) ref.b = Global.isEmptyString(argv[4]) ? null : brands_t.find(ref.p.brands, argv[4]);
                if( argv != null ) ref.m = Global.isEmptyString(argv[5]) ? null : pos_materials_t.find(ref.pos_materials, argv[5]);

                // Default brand: the first brand of the placement. This is always found, because
                // every kept placement has at least one brand.
                if( ref.b == null )
                    if( ref.p.brands != null && !ref.p.brands.isEmpty() ) ref.b = ref.p.brands.get(0);

                // Default material: the first material in the channel list whose brand_ids
                // contains the brand, or the first material when there is no brand. The placement
                // is not checked here; the confirm dialog narrows the choice again by placement
                // and brand.
                if( ref.m == null ){
                    if( ref.pos_materials != null && !ref.pos_materials.isEmpty() ){
                        if( ref.b != null ){
                            int i, size = ref.pos_materials.size();
                            pos_materials_t.Data _data;
                            for(i = 0; i < size; i++){
                                _data = ref.pos_materials.get(i);
                                if( uids_t.contains( _data.brand_ids, ref.b.brand_id ) ){
                                    ref.m = _data;
                                    break;
                                }
                            }
                        }else
                            ref.m = ref.pos_materials.get(0);
                    }
                }

                // The placement lists were just created and their logs are empty, so no reset is
                // needed before filling them.
                reLogs(ctx, ref, false);

                startCameraPreview(ref);
            }
        }
    }

    /**
     * Opens the camera with the overlay. When a picture is taken, the photo, the capture time and
     * the current location are stored in the Container, and the preview screen is shown. These
     * capture values later become the created_* fields of the document.
     */
    private void startCameraPreview(final Container ref){
        takePicture(
            new View[]{ cameraLayout(ref) },
            new TermHostCallback(){
                public void onPictureTaken(byte[] data, int orientation, float[] rotationAngles){ 
                    ref.photo = blob_t.createInstance(data);
                    ref.date = new Date();
                    ref.l = myLoc().get();
                    viewImage(new View[]{ previewLayout(ref) }, data, false);
                }
                public int[] onCropPicture(int width, int height){ return null; }
            }
        );
    }

    /**
     * Shows the photo at logs.position of the current placement. The logs must not be empty; the
     * thumbnail that opens this screen is only visible when the placement has logs.
     */
    private void viewGallery(Container ref){
        viewImage(  new View[]{ galleryLayout(ref) }, 
                    ref.p.logs.get(ref.p.logs.position).image, 
                    false
        );
    }

    /**
     * Rebuilds each placement's logs from the posm journal and then drops revoked entries. When
     * reset is false the clearing loop runs zero times, because size starts at 0. Posm journal
     * columns: 2 is the account, 3 the placement, 5 the material, 6 the note, 7 the blob name, 8
     * the cookie.
     */
    private void reLogs(final Context ctx, final Container ref, boolean reset){
        int i, size;
        for(i = 0, size = reset ? ref.placements.size() : 0; i < size; i++){
            _cleanupLog(ref.placements.get(i).logs);
        }

        new PlainText(ctx, JournalManager.journalName(DOCTYPE), "/profile/logs"){
            @Override
            protected boolean onParseLine(int idx, String[] values, int count){
                if(idx > 0 && count >= 9 && Global.compareID(account_id, values[2]) ){
                    placements_t.Data data = ref.placements.find(values[3]);
                    // Rows for placements that are not in the current list are skipped, for
                    // example when the placement is no longer offered for this channel.
                    if( data != null ){ 
                        data.logs.add( new logs_t.Data( pos_materials_t.find(ref.pos_materials, values[5]),
                                        values[6], Global.getLocalBlobFile(ctx, values[7]), values[8] ) );
                    }
                }
                return true;
            }
        }.load();

        new PlainText(baseContext(), JournalManager.journalName(REVOKE), "/profile/logs"){
            @Override
            protected boolean onParseLine(int idx, String[] values, int count){
                if( idx > 0 && count >= 4 && Global.compareID(account_id, values[2]) ){
                    // Each revoke row removes at most one log: the break leaves the inner loop,
                    // and setting size to 0 ends the outer loop after the first match.
                    int i, j0, size = ref.placements.size();
                    logs_t.List list;
                    for(i = 0; i < size; i++){
                        list = ref.placements.get(i).logs;
                        int _size = ( list == null || list.isEmpty() ) ? 0 : list.size();
                        for(j0 = 0; j0 < _size; j0++){
                            if( Global.compareID( list.get(j0).cookie, values[3] ) ){
                                // logs_t.List.remove rebuilds the material index, so
                                // contains(material) stays correct after the removal.
                                list.remove(j0);
                                size = 0;
                                break;
                            }
                        }
                    }
                }
                return true;
            }
        }.load();
    }

    /**
     * The attention mark shows on agreements with no cookie; the cookie mark shows once the
     * agreement counts as done.
     */
    private static View _agreementLine(LayoutInflater inflater, agreements_t.Data data, boolean isDone){
        View v = inflater.inflate(R.layout.term_posm_agreement, null);
        LabelTextView.set(v, R.id.descr, data.material.descr);
        Visibility.set(v, R.id.attention, Global.isEmptyString(data.cookie) ? View.VISIBLE : View.INVISIBLE);
        Visibility.set(v, R.id.cookie, isDone ? View.VISIBLE : View.INVISIBLE);
        return v;
    }

    /**
     * An agreement with no cookie is done when its own material has a log. Agreements that share a
     * cookie form a group, and the whole group is done as soon as any member's material has a log.
     * Example: (M1, "g") and (M2, "g") with a log for M2 mark both lines done.
     */
    private static boolean _isDone(agreements_t.Data data, agreements_t.List list, logs_t.List logs){
        if( Global.isEmptyString(data.cookie) ) return logs.contains(data.material);
        else{
            agreements_t.Data _data;
            int i, size = list.size();
            for(i = 0; i < size; i++){
                _data = list.get(i);
                if( _data != null ){
                    if( Global.compareID(data.cookie, _data.cookie) ){
                        if( logs.contains(_data.material) )
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Adds a delimiter before each agreement line and one after the last line; null entries are
     * skipped without a delimiter.
     */
    private static void _agreementsView(LayoutInflater inflater, LinearLayout layout, agreements_t.List list, logs_t.List logs){
        int i, size = list == null ? 0 : list.size();
        agreements_t.Data data;
        for(i = 0 ; i < size; i++){
            if( (data = list.get(i)) != null ){
                layout.addView(inflater.inflate(R.layout.delimiter0, null));
                layout.addView(_agreementLine(inflater, data, _isDone(data, list, logs)));
            }
        }
        layout.addView(inflater.inflate(R.layout.delimiter0, null));
    }

    /**
     * Clears and refills the agreement rows, and hides the header line when the placement has no
     * agreements.
     */
    private static void _agreementsView(LayoutInflater inflater, View lnView, LinearLayout listView, placements_t.Data data){
        listView.removeAllViews();
        if( !data.agreements.isEmpty() ){
            _agreementsView(inflater, listView, data.agreements, data.logs);
            Visibility.set(lnView, View.VISIBLE);
        }else
            Visibility.set(lnView, View.GONE);
    }

    /**
     * Camera overlay showing the placement, a thumbnail of its current log and its agreements. The
     * placement chooser and the thumbnail listeners share one lock.
     */
    private View cameraLayout(final Container ref){
        final Context context = baseContext();
        final LayoutInflater inflater = layoutInflater();
        final AtomicBoolean lock = new AtomicBoolean(false);

        View rootView = inflateBaseView(R.layout.term_posm_camera);
        final TextView placementView = (TextView)rootView.findViewById(R.id.placement);
        final ImageView moreView = (ImageView)rootView.findViewById(R.id.more);
        View btn = rootView.findViewById(R.id.extraLayout);

        final View lnView = rootView.findViewById(R.id.ln1);
        final LinearLayout agreementsView = (LinearLayout)rootView.findViewById(R.id.agreement);
        final View lnView2 = rootView.findViewById(R.id.ln2);

        LabelTextView.set(placementView, ref.p.descr);
        _thumbView(moreView, ref.p);
        _agreementsView(inflater, lnView, agreementsView, ref.p);

        // The agreement list starts collapsed even when it was just filled; tapping the header
        // line swaps it with lnView2.
        Visibility.set(agreementsView, View.GONE);
        Visibility.set(lnView, ref.p.agreements.isEmpty() ? View.GONE : View.VISIBLE);

        // The do-nothing click handler and the long-click handler that returns true make the panel
        // consume taps and long presses, so they do not reach the views behind it.
        btn.setOnClickListener( new View.OnClickListener() { public void onClick(View v){ } } );

        btn.setOnLongClickListener( new View.OnLongClickListener() { public boolean onLongClick(View v){ return true; } } );

        lnView.setOnClickListener(new View.OnClickListener() { public void onClick(View v){
            if( lnView2.getVisibility() == View.VISIBLE ){
                Visibility.set(agreementsView, View.VISIBLE);
                Visibility.set(lnView2, View.GONE);
            }else{
                Visibility.set(agreementsView, View.GONE);
                Visibility.set(lnView2, View.VISIBLE);
            }
        }});

        // The chooser is attached to the label's parent row and only when there is more than one
        // placement. Picking a placement refreshes the label, the thumbnail and the agreements,
        // but the brand and material stay as they were until the confirm dialog re-filters them.
        _parentOnClickListener(placementView, ref.placements, new OnAtomicClickListener(lock){
            public void onSafeClick(View v){
                new PlacementsDialog(context, inflater, ref.placements, new PlacementsDialog.Callback(){
                    public void put(placements_t.Data data){
                        ref.p = data;
                        LabelTextView.set(placementView, ref.p.descr);
                        _thumbView(moreView, ref.p);
                        _agreementsView(inflater, lnView, agreementsView, ref.p);
                    }
                    public boolean is(placements_t.Data data){
                        return Global.compareID(ref.p.placement_id, data.placement_id);
                    }
                }).show();
            }
        });

        moreView.setOnClickListener(new OnAtomicClickListener(lock){
            public void onSafeClick(View v){
                viewGallery(ref);
            }
        });

        return rootView;
    }

    /**
     * Preview after capture. It shows the placement and the photo size in MiB; back retakes the
     * photo, and both done and the warning open the confirm dialog.
     */
    private View previewLayout(final Container ref){
        final Context context = baseContext();
        final LayoutInflater inflater = layoutInflater();
        final AtomicBoolean lock = new AtomicBoolean(false);

        View rootView = inflateBaseView(R.layout.term_posm_preview);
        final TextView placementView = (TextView)rootView.findViewById(R.id.placement);
        final TextView photoView = (TextView)rootView.findViewById(R.id.photoParams);
        View backView = rootView.findViewById(R.id.back);
        View doneView = rootView.findViewById(R.id.done);
        View lnView = rootView.findViewById(R.id.extraLayout);
        View warningView = rootView.findViewById(R.id.warning);

        LabelTextView.set(placementView, ref.p.descr);
        LabelTextView.set(photoView, String.format(getString(R.string.attached_photo_size), Global.toMiB(ref.photo.size())));

        // Same touch-consuming handlers as on the camera overlay panel.
        lnView.setOnClickListener( new View.OnClickListener() { public void onClick(View v){ } } );
        lnView.setOnLongClickListener( new View.OnLongClickListener() { public boolean onLongClick(View v){ return true; } } );

        _parentOnClickListener(placementView, ref.placements, new OnAtomicClickListener(lock){
            public void onSafeClick(View v){
                new PlacementsDialog(context, inflater, ref.placements, new PlacementsDialog.Callback(){
                    // Only the label is refreshed here, because this screen shows nothing else
                    // that depends on the placement.
                    public void put(placements_t.Data data){
                        ref.p = data;
                        LabelTextView.set(placementView, ref.p.descr);
                    }
                    public boolean is(placements_t.Data data){
                        return Global.compareID(ref.p.placement_id, data.placement_id);
                    }
                }).show();
            }
        });

        backView.setOnClickListener(new OnAtomicClickListener(lock){
            public void onSafeClick(View v){
                startCameraPreview(ref);
            }
        });

        doneView.setOnClickListener(new OnAtomicClickListener(lock){
            public void onSafeClick(View v){
                confirmDialog(context, inflater, ref).show();
            }
        });

        warningView.setOnClickListener(new OnAtomicClickListener(lock){
            public void onSafeClick(View v){
                confirmDialog(context, inflater, ref).show();
            }
        });

        return rootView;
    }

    /**
     * Gallery of the current placement's logs, with wrapping prev/next and revoke. Each step sets
     * logs.position and rebuilds the whole screen through viewGallery.
     */
    private View galleryLayout(final Container ref){
        final Context context = baseContext();
        final AtomicBoolean lock = new AtomicBoolean(false);

        View rootView = inflateBaseView(R.layout.term_posm_gallery);
        View prevView = rootView.findViewById(R.id.prev);
        View nextView = rootView.findViewById(R.id.next);
        View backView = rootView.findViewById(R.id.back);
        View unlinkView = rootView.findViewById(R.id.unlink);

        final logs_t.List logs = ref.p.logs;
        final logs_t.Data current = logs.get(logs.position);
        final int size = logs.size();

        // The counter is 1-based: position 0 of 3 logs shows "1 / 3".
        LabelTextView.set(rootView, R.id.counter, String.format("%1$d / %2$d", logs.position + 1, size));
        LabelTextView.set(rootView, R.id.placement, ref.p.descr);
        LabelTextView.set(rootView, R.id.pos_material, pos_materials_t.descr(current.material));
        LabelTextView.set(rootView, R.id.more, current.note, true, true );

        // Navigation arrows are hidden when there is a single log.
        prevView.setVisibility( size <= 1 ? View.GONE : View.VISIBLE );
        nextView.setVisibility( size <= 1 ? View.GONE : View.VISIBLE );

        prevView.setOnClickListener(new OnAtomicClickListener(lock){
            public void onSafeClick(View v){
                // Wraps around: prev from the first item goes to the last, and next past the last
                // goes back to 0.
                if( logs.position == 0 ) logs.position = size - 1;
                else logs.position--;
                viewGallery(ref);
            }
        });

        nextView.setOnClickListener(new OnAtomicClickListener(lock){
            public void onSafeClick(View v){
                logs.position++;
                if( logs.position >= size ) logs.position = 0;
                viewGallery(ref);
            }
        });

        backView.setOnClickListener(new OnAtomicClickListener(lock){
            public void onSafeClick(View v){
                startCameraPreview(ref);
            }
        });

        unlinkView.setOnClickListener(new OnAtomicClickListener(lock){
            public void onSafeClick(View v){
                // After confirmation, the revoke document is written for the log's cookie and the
                // log is removed locally, without reloading the journals.
                MessageBox.show(context, R.string.posm_warn1, R.string.posm_revocation, new MessageBox.CallbackImpl(){
                    public void onPositiveClick(){
                        revokeDocument(context, current.cookie);
                        logs.remove(logs.position);
                        // Repositioning after a removal. If the list is empty, return to the
                        // camera. If there were 2 items, one is left, so go to 0. If the removed
                        // item was last, step back to the new last item. Otherwise keep the index,
                        // which now points at the next item. Example: 3 logs with position 2
                        // removed leaves 2 logs, so position becomes 1.
                        if( logs.isEmpty() ){
                            logs.position = 0;
                            startCameraPreview(ref);
                        }else{
                            if( 2 == size ){
                                logs.position = 0;
                                viewGallery(ref);
                            }else if( logs.position >= logs.size() ){
                                logs.position = logs.size() - 1;
                                viewGallery(ref);
                            }else{
                                viewGallery(ref);
                            }
                        }
                    }
                });
            }
        });

        return rootView;
    }

    /**
     * Final step before saving: the brand, material and note are chosen here, and the positive
     * button writes the document and returns to the camera. It is enabled only while both a brand
     * and a material are selected.
     */
    private AlertDialog confirmDialog(final Context context, final LayoutInflater inflater, final Container ref){
        View rootView = inflater.inflate(R.layout.term_posm_confirm, null);
        final EditText noteView  = (EditText)rootView.findViewById(R.id.note);
        final Spinner brandView = (Spinner)rootView.findViewById(R.id.brands);
        final Spinner posmView = (Spinner)rootView.findViewById(R.id.pos_materials);
        final View alertView = rootView.findViewById(R.id.alert);
        final View warnView = rootView.findViewById(R.id.warning);

        final AlertDialog ad = (new DialogBuilder(context))
            .setTitle(R.string.ondone_caption)
            .setView(rootView)
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which){
                    dialog.dismiss();
                }
            })
            .setPositiveButton(R.string.confirm, new OnAtomicDialogClickListener(){
                public void onSingleClick(DialogInterface dialog, int which){
                    createDocument(context, ref);
                    startCameraPreview(ref);
                }
            })
            .create();

        LabelTextView.set(rootView, R.id.placement, ref.p.descr);
        LabelTextView.set(rootView, R.id.photoParams, String.format(getString(R.string.attached_photo_size), Global.toMiB(ref.photo.size())));

        Visibility.set(alertView, View.GONE);
        Visibility.set(warnView, View.GONE);

        // The brand spinner offers only the placement's brands, with ref.b preselected; its
        // selection listener then picks the material list.
        BrandsSpinnerAdapter.set(context, inflater, brandView, ref.p.brands, ref.b);
        EditCleanupListener.set(noteView);
        // The note field is filled from ref.note, so text typed earlier in the session comes back
        // whenever the dialog is reopened.
        noteView.setText(ref.note);

        brandView.setOnItemSelectedListener(new Watcher.SW(){
            protected void onRefresh(Object value){
                ref.b = (brands_t.Data)value;
                // Materials are narrowed to the current placement and brand. The current material
                // is kept when it is still in the narrowed list; otherwise the first one is taken,
                // or null when the list is empty.
                pos_materials_t.List posms = pos_materials_t.copyIf(ref.pos_materials, ref.p.placement_id, ref.b.brand_id);
                if( ref.m == null || !pos_materials_t.contains(posms, ref.m) )
                    ref.m = posms.isEmpty() ? null : posms.get(0);

                if( ref.m != null ){
                    agreements_t.Data data = ref.p.agreements.find(ref.m);
                    // alertView shows when the material has an agreement without a cookie, and
                    // warnView when it has one with a cookie; with no agreement both stay hidden.
                    Visibility.set(alertView, data != null && Global.isEmptyString(data.cookie) ? View.VISIBLE : View.GONE);
                    Visibility.set(warnView, data == null || Global.isEmptyString(data.cookie) ? View.GONE : View.VISIBLE); 
                }else{ 
                    Visibility.set(alertView, View.GONE);
                    Visibility.set(warnView, View.GONE); 
                }

                // The material spinner also receives the material ids of the placement's
                // agreements.
                POSMsSpinnerAdapter.set(context, inflater, posmView, posms, ref.m, ref.p.agreements.keySet());
                ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled( ref.m != null && ref.b != null ? true : false);
            }
        });

        posmView.setOnItemSelectedListener(new Watcher.SW(){
            protected void onRefresh(Object value){
                ref.m = (pos_materials_t.Data)value;
                agreements_t.Data data = ref.p.agreements.find(ref.m);
                Visibility.set(alertView, data != null && Global.isEmptyString(data.cookie) ? View.VISIBLE : View.GONE);
                Visibility.set(warnView, data == null || Global.isEmptyString(data.cookie) ? View.GONE : View.VISIBLE);
                ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled( ref.m != null && ref.b != null ? true : false);
            }
        });

        noteView.addTextChangedListener(new Watcher.TW(){
            // The note is trimmed on every change, so leading and trailing spaces never reach the
            // document.
            protected void onRefresh(String value){ ref.note = value.trim(); }
        });

        // The positive button state is set again once the dialog is shown, since the buttons are
        // only reachable after that.
        ad.setOnShowListener(new DialogInterface.OnShowListener() { public void onShow(DialogInterface dialog){
            ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled( ref.m != null && ref.b != null ? true : false);
        }});

        return ad;
    }

    /**
     * After writing, the logs are rebuilt with reset, so the new photo shows in the thumbnail, the
     * gallery and the agreement marks.
     */
    private void createDocument(final Context ctx, final Container ref){
        createDocument(ctx, ref.l, ref.date, ref.p, ref.b, ref.m, ref.note, ref.photo);
        reLogs(ctx, ref, true);
    }

    /**
     * The created_* fields come from the capture moment (dt and the location at capture); the fix
     * and closed fields use the current time and location. One doc_id from getDocId is shared by
     * the document and the user document.
     */
    private void createDocument(Context ctx, Location position, Date dt, placements_t.Data p, brands_t.Data b, pos_materials_t.Data m, String note, blob_t photo){
        SharedPreferences trm = termParams();
        Date closed_dt = new Date();
        long doc_id = getDocId();
        Location closed_location = myLoc().get();
        PacketParams params = new PacketParams();
        params.put("w_cookie", Props.get(trm, "w.cookie", null), false);
        params.put("created_dt", Global.fmtDateTime(dt), false);
        params.put("created_gps_dt", Global.fmtSatelliteDate(position), false);
        params.put("created_gps_la", Global.fmtLatitude(position), false);
        params.put("created_gps_lo", Global.fmtLongitude(position), false);
        params.put("a_cookie", Props.get(trm, "a.cookie", null), false);
        params.put("account_id", account_id, true);
        params.put("activity_type_id", Props.get(trm, "a_type.id", null), true);
        params.put("doc_id", doc_id);
        params.put("fix_dt", Global.fmtDateTime(closed_dt), false);
        params.put("closed_dt", Global.fmtDateTime(closed_dt), false);
        params.put("closed_gps_dt", Global.fmtSatelliteDate(closed_location), false);
        params.put("closed_gps_la", Global.fmtLatitude(closed_location), false);
        params.put("closed_gps_lo", Global.fmtLongitude(closed_location), false);
        params.put("placement_id", p.placement_id, true);
        params.put("posm_id",  pos_materials_t.ID(m), true);
        params.put("doc_note", note, true);
        // rev_cookie is a fresh 32-character hex string from a random UUID with the dashes
        // removed; a later revocation sends a log's cookie under the same key.
        params.put("rev_cookie", UUID.randomUUID().toString().replaceAll("-",""), false);
        params.put(photo);

        // Both compile calls run before brand_id is added to params.
        document_t.getInstance(ctx, globalParams(), DOCTYPE).compile(closed_dt, params);
        user_document_t.getInstance(ctx, globalParams(), trm, dt, DOCTYPE).compile(closed_dt, closed_location, doc_id, 0);
                
        // brand_id is added last, so at this point it is in the params written to the posm
        // journal.
        params.put("brand_id", brands_t.ID(b), true);
        JournalManager.getInstance(ctx, DOCTYPE).write(params);

        incrementDocumentCounter();

        Toast.makeText(ctx, R.string.ondone_msg1, Toast.LENGTH_LONG).show();
        Global.sendBroadcast(ctx, "com.galnolor.mobile.svc_docs.success");
    }

    /**
     * Writes a revocation for one saved photo. Created and closed times and locations are all
     * taken now. The revoke journal row is what registeredDocuments and reLogs later subtract.
     */
    private void revokeDocument(Context ctx, String revocation_id){
        SharedPreferences trm = termParams();
        Date dt = new Date();
        long rev_id = getDocId();
        Location closed_location = myLoc().get();
        PacketParams params = new PacketParams();

        params.put("w_cookie", Props.get(trm, "w.cookie", null), false);
        params.put("created_dt", Global.fmtDateTime(dt), false);
        params.put("created_gps_dt", Global.fmtSatelliteDate(closed_location), false);
        params.put("created_gps_la", Global.fmtLatitude(closed_location), false);
        params.put("created_gps_lo", Global.fmtLongitude(closed_location), false);
        params.put("a_cookie", Props.get(trm, "a.cookie", null), false);
        params.put("account_id", account_id, true);
        params.put("activity_type_id", Props.get(trm, "a_type.id", null), true);
        params.put("doc_id", rev_id);
        params.put("fix_dt", Global.fmtDateTime(dt), false);
        params.put("closed_dt", Global.fmtDateTime(dt), false);
        params.put("closed_gps_dt", Global.fmtSatelliteDate(closed_location), false);
        params.put("closed_gps_la", Global.fmtLatitude(closed_location), false);
        params.put("closed_gps_lo", Global.fmtLongitude(closed_location), false);
        params.put("rev_cookie", revocation_id, false);

        document_t.getInstance(ctx, globalParams(), REVOKE).compile(dt, params);
        user_document_t.getInstance(ctx, globalParams(), trm, dt, REVOKE).compile(dt, closed_location, rev_id, 0);

        JournalManager.getInstance(ctx, REVOKE).write(params);

        incrementDocumentCounter();

        Toast.makeText(ctx, R.string.ondone_msg1, Toast.LENGTH_LONG).show();
        Global.sendBroadcast(ctx, "com.galnolor.mobile.svc_docs.success");
    }

    /**
     * Acts on the label's parent row. The row is hidden when the list is null or empty, and
     * clickable only with more than one entry; with exactly one entry there is nothing to choose,
     * so no listener is set.
     */
    private static <T extends ArrayList> void _parentOnClickListener(View v, T list, OnAtomicClickListener l){
        View parent = (View)v.getParent();
        if( list != null && !list.isEmpty() ){
            if( list.size() > 1 ) parent.setOnClickListener(l);
        }else{
            parent.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a 180 by 180 thumbnail of the log image, and hides the view when there is no log.
     */
    private static void _thumbView(ImageView view, logs_t.Data data){
        view.setImageBitmap( data == null ? null : Thumbnails.get(data.image, 180, 180) );
        view.setVisibility( data == null ? View.GONE : View.VISIBLE );
    }

    private static void _thumbView(ImageView view, logs_t.List logs){
        // Uses logs.position, so the thumbnail follows the entry last viewed in the gallery.
        _thumbView( view, logs == null || logs.isEmpty() ? null : logs.get(logs.position) );
    }

    private static void _thumbView(ImageView view, placements_t.Data data){
        _thumbView(view, data.logs);
    }

    private static void _cleanupLog(logs_t.List list){
        if( list != null ) list.clear();
    }

    @Override
    public int getSupportedScreens(){
        return MAIN_SCREEN_ACTIVITY;
    }

    /**
     * One mutable session state shared by the camera, preview, gallery and confirm screens. p, b
     * and m hold the selected placement, brand and material; photo, date and l are set at capture;
     * placements and pos_materials are the lists loaded in startCameraPreview.
     */
    private static class Container{
        placements_t.Data p = null;
        brands_t.Data b = null;
        pos_materials_t.Data m = null;
        String note = null;
        blob_t photo = null;
        Date date = null;
        Location l = null;

        placements_t.List placements = null;
        pos_materials_t.List pos_materials = null;
    }

    /**
     * Loads the history list and hands it to afterExecute. The plugin is held weakly: if it is
     * gone, loading returns null and the result is dropped.
     */
    private static class MainLoader extends DataLoader<posms_history_t.List> {
        private final WeakReference<term_posm> ref;

        private MainLoader(term_posm plugin){
            super(plugin.baseContext());
            this.ref = new WeakReference<term_posm>(plugin);
        }

        protected posms_history_t.List doInBackground(){
            term_posm plugin;
            return ( plugin = ref.get()) != null ? plugin.execute() : null;
        }
    
        protected void onPostExecute(posms_history_t.List data){
            term_posm plugin;
            if( (plugin = ref.get()) != null ) plugin.afterExecute(data);
            super.onPostExecute(data);
        }
    }

    /**
     * Reads the history rows of this account.
     */
    private posms_history_t.List execute(){
        return posms_history_t.Load(baseContext(), account_id);
    }

    /**
     * Read-only history of past photos from the "posms_history" file.
     */
    private static class posms_history_t{
        static class Data{
            final simple_t.Data placement;
            final pos_materials_t.Data posm;
            final Date date;
            final String note;
            final File image;

            /**
             * Placement and material are looked up by id, so either may be null when not found;
             * the descr helpers are used on them when displayed.
             */
            Data(simple_t.Data pl, pos_materials_t.Data p, Date dt, String n, File f){
                placement = pl;
                posm = p;
                date = dt;
                note = n;
                image = f;
            }
        }

        static class List extends ArrayList<Data> {
            /**
             * Index of the photo shown in the history gallery; it is restored from and saved to
             * POSITION.
             */
            int current = 0;
        }

        static List Load(final Context context, final String account_id){
            final List dataList = new List();
            final simple_t.List placements = simple_t.Load(context, "placements");
            final pos_materials_t.List posms = pos_materials_t.Load(context);
            new PlainText(context, "posms_history"){
                protected boolean onParseLine(int idx, String[] values, int count){
                    // Columns: 0 is the account, 1 the date and time, 2 the placement, 3 the
                    // material, 4 the note, 5 the blob name. Rows with fewer than 6 columns are
                    // skipped.
                    if( idx > 0 && count >= 6 && Global.compareID(account_id, values[0]) )
                        dataList.add( new Data( 
                            simple_t.find(placements, values[2]), 
                            pos_materials_t.find(posms, values[3]), 
                            Global.strtodatetime(values[1]), 
                            values[4], 
                            Global.getBlobFile(context, values[5]) ) );
                    return true;
                }
            }.load();
            return dataList;
        }
    }

    /**
     * Restores the stored index only when it is in range. Example: a stored 5 with 3 entries is
     * ignored, and the gallery starts at 0. An empty or null list shows a short toast.
     */
    private void afterExecute(posms_history_t.List list){
        final Context context = baseContext();
        final int position = Props.get(termParams(), POSITION, 0);  // last known position...
        if( list == null || list.isEmpty() ){
            Toast.makeText(context, R.string.posm_history_empty, Toast.LENGTH_SHORT).show();
        }else{
            if( position > 0 && position < list.size() ) list.current = position;
            viewGallery(list);
        }
    }

    /**
     * Saves the index as a formatted integer under POSITION.
     */
    private void storePosition(int position){
        HashMap<String, String> data = new HashMap<String, String>();
        data.put(POSITION, Global.fmtInteger(position));
        putTermParams(data);
    }

    private void viewGallery(posms_history_t.List list){
        viewImage(  new View[]{ galleryLayout(list) },
                    list.get(list.current).image,
                    false);
    }

    /**
     * History gallery screen. Navigation wraps the same way as the placement gallery, and each
     * step saves the index before redrawing.
     */
    private View galleryLayout(final posms_history_t.List ref){
        final AtomicBoolean lock = new AtomicBoolean(false);

        View rootView = inflateBaseView(R.layout.term_posm_history);
        View prevView = rootView.findViewById(R.id.prev);
        View nextView = rootView.findViewById(R.id.next);

        final posms_history_t.Data current = ref.get(ref.current);
        final int size = ref.size();

        // The date is formatted with the locale pattern string from resources.
        LabelTextView.set(rootView, R.id.date, String.format( getString(R.string.locale__datetime), current.date ));
        LabelTextView.set(rootView, R.id.counter, String.format("%1$d / %2$d", ref.current + 1, size));
        LabelTextView.set(rootView, R.id.placement, simple_t.descr(current.placement));
        LabelTextView.set(rootView, R.id.pos_material, pos_materials_t.descr(current.posm));
        LabelTextView.set(rootView, R.id.more, current.note, true, true );

        prevView.setVisibility(size <= 1 ? View.GONE : View.VISIBLE);
        nextView.setVisibility(size <= 1 ? View.GONE : View.VISIBLE);

        prevView.setOnClickListener(new OnAtomicClickListener(lock){
            public void onSafeClick(View v){
                if( ref.current == 0 ) ref.current = size - 1;
                else ref.current--;
                storePosition(ref.current);
                viewGallery(ref);
            }
        });

        nextView.setOnClickListener(new OnAtomicClickListener(lock){
            public void onSafeClick(View v){
                ref.current++;
                if( ref.current >= size ) ref.current = 0;
                storePosition(ref.current);
                viewGallery(ref);
            }
        });

        return rootView;
    }

    /**
     * Placement list with an id index kept alongside the ArrayList.
     */
    private static class placements_t{
        static class List extends ArrayList<Data>{
            private final HashMap<String, Data> index = new HashMap<String, Data>();  // placement_id => data

            Data find(String id){
                return index.get(id);
            }

            /**
             * Only add and clear keep the index in step with the list. With a duplicate id the
             * index points at the last one added, while the list keeps both.
             */
            public boolean add(final Data data){
                index.put(data.placement_id, data);
                return super.add(data);
            }

            public void clear(){
                index.clear();
                super.clear();
            }
        }

        /**
         * Brands, logs and agreements start empty and are filled during startCameraPreview and
         * reLogs.
         */
        static class Data{
            final String placement_id;
            final String descr;
            final brands_t.List brands = new brands_t.List();
            final logs_t.List logs = new logs_t.List();
            final agreements_t.List agreements = new agreements_t.List();

            Data(  String placement_id, String descr ){
                this.placement_id = placement_id;
                this.descr = descr;
            }
        }
    }

    /**
     * Saved photos of one placement, each with its material, note, image file and cookie.
     */
    private static class logs_t{
        static class Data{
            final pos_materials_t.Data material;
            final String note;
            final File image;
            final String cookie;

            Data(pos_materials_t.Data material, String note, File image, String cookie){
                this.material = material;
                this.note = note;
                this.image = image;
                this.cookie = cookie;
            }
        }

        /**
         * The index is keyed by material id, so contains answers whether any photo of that
         * material exists; position is the gallery index.
         */
        static class List extends ArrayList<Data> {
            private final HashMap<String, Data> index = new HashMap<String, Data>();  // posm_id => data
            int position = 0;

            boolean contains(final String posm_id){
                return index.containsKey(posm_id);
            }

            boolean contains(final pos_materials_t.Data m){
                return contains(m.posm_id);
            }

            /**
             * A second log with the same material replaces the index entry, while the list keeps
             * both.
             */
            public boolean add(final Data data){
                index.put(data.material.posm_id, data);
                return super.add(data);
            }

            /**
             * Rebuilds the whole index after the removal, so another log of the same material
             * stays findable.
             */
            public Data remove(int index){
                Data data = super.remove(index);
                this.index.clear();
                for(Data _data : this) this.index.put(_data.material.posm_id, _data);
                return data;
            }

            public void clear(){
                index.clear();
                super.clear();
            }
        }
    }

    /**
     * Agreements of a placement; each names a material and an optional cookie that groups
     * agreements.
     */
    private static class agreements_t{
        static class Data{
            final pos_materials_t.Data material;
            final String cookie;

            Data(pos_materials_t.Data material, String cookie){
                this.material = material;
                this.cookie = cookie;
            }
        }

        static class List extends ArrayList<Data> {
            private final HashMap<String, Data> index = new HashMap<String, Data>();  // posm_id => data

            /**
             * Lookup by material id; with duplicates the last added wins.
             */
            Data find(String posm_id){
                return index.get(posm_id);
            }

            Data find(pos_materials_t.Data data){
                return find(data.posm_id);
            }

            public boolean add(final Data data){
                index.put(data.material.posm_id, data);
                return super.add(data);
            }

            public void clear(){
                index.clear();
                super.clear();
            }

            /**
             * Builds a new set of the agreement material ids on every call.
             */
            Set<String> keySet(){
                HashSet<String> set = new HashSet<String>();
                int i, size = size();
                for(i = 0; i < size; i++){
                    set.add( get(i).material.posm_id );
                }
                return set;
            }
        }
    }

    /**
     * Single-choice list dialog of placements that serves as its own adapter and click handler.
     * Callback.put reports a new choice, and Callback.is marks the current placement.
     */
    private static class PlacementsDialog extends BaseAdapter implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {
        interface Callback{
            void put(placements_t.Data data);            // user selected
            boolean is(placements_t.Data data);          // selected now...
        }

        /**
         * Per-dialog guard: only the first row click of this instance can report a choice.
         */
        private final AtomicBoolean myLock = new AtomicBoolean(false);
        private final LayoutInflater inflater;
        private final placements_t.List dataList;
        private final Callback cb;
        private final int defcolor;
        private final int disabledcolor;
        private final Dialog dialog;

        PlacementsDialog(final Context context, final LayoutInflater inflater, final placements_t.List list, final Callback cb){
            this.inflater = inflater;
            this.dataList = list;
            this.cb = cb;

            final View v = inflater.inflate(R.layout.dialog_list, null);
            final ListView lv = (ListView)v.findViewById(R.id.listView);

            this.defcolor = context.getResources().getColor(R.color.defcolor);
            this.disabledcolor = context.getResources().getColor(R.color.disabledcolor);

            this.dialog = (new DialogBuilder(context))
                .setTitle(R.string.placements)
                .setView(v)
                .setNegativeButton(R.string.cancel, this).create();

            lv.setAdapter( this );
            lv.setOnItemClickListener( this );
        }

        public int getCount(){
            return this.dataList.size();
        }

        public Object getItem(int position){ 
            return this.dataList.get(position);
        }

        public long getItemId(int position){
            return position;
        }

        void show(){
            this.dialog.show();
        }

        /**
         * The current placement is drawn in the disabled colour with the cookie mark. Placements
         * with photos show their log count with delimiters. Rows alternate odd and even
         * backgrounds.
         */
        public View getView(int position, View view, ViewGroup parent){
            final placements_t.Data data = dataList.get(position);
            final boolean cookie = cb.is(data);
            final boolean attention = !data.logs.isEmpty();

            final RowHolder h;
            // Rows are reused through the tag-held RowHolder, so each field is reset on every
            // bind.
            if( view == null ){
                view = inflater.inflate(R.layout.term_photo_row, parent, false);
                h = new RowHolder(view);
                view.setTag(h);
            }else{
                h = (RowHolder)view.getTag();
            }

            h.textView.setText( data.descr );
            h.textView.setTextColor(cookie ? disabledcolor : defcolor);
            h.extraView.setText( attention ? Global.fmtInteger(data.logs.size()) : null );
            h.extraView.setVisibility( attention ? View.VISIBLE : View.INVISIBLE );
            h.delim2View.setVisibility( attention ? View.VISIBLE : View.INVISIBLE );
            h.delimView.setVisibility( attention ? View.VISIBLE : View.INVISIBLE );

            h.cookieView.setVisibility(cookie ? View.VISIBLE : View.INVISIBLE );
            view.setBackgroundResource( position % 2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even );

            return view;
        }

        /**
         * The dialog closes on any click; picking the placement that is already current does
         * nothing.
         */
        public void onItemClick(AdapterView<?> parent, View v, int position, long id){
            final placements_t.Data data = dataList.get(position);
            dialog.dismiss();
            if( !myLock.getAndSet(true) )
                if( !cb.is(data) ) cb.put( data );
        }

        public void onClick(DialogInterface dialog, int which){ dialog.dismiss(); }

        /**
         * Holds the row's child views so reused rows skip findViewById.
         */
        private static class RowHolder{
            final View cookieView;
            final TextView textView;
            final TextView extraView;
            final View delimView;
            final View delim2View;

            RowHolder(View v){

                cookieView = v.findViewById(R.id.cookie);
                textView = (TextView)v.findViewById(R.id.text1);
                extraView = (TextView)v.findViewById(R.id.extraInfo);
                delimView = v.findViewById(R.id.delim);
                delim2View = v.findViewById(R.id.delim2);
            }
        }

    }

}
