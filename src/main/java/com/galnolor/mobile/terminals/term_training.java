/*
 * Handles the training terminal: it records which contacts of one account studied which training
 * materials, with an optional note and photos. The launcher view shows the number of training
 * entries this account already has in the journal. Tapping it starts MainLoader, which runs
 * execute to load contacts, training types, materials and past history, then afterExecute on the
 * result. If both contacts and materials exist, DocumentView opens. Its listeners write the user's
 * choices into a Document and call changeStatus after each change. On close, one set of params is
 * compiled into the document packet, the user-document record and the journal.
 */
package com.galnolor.mobile.terminals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.galnolor.mobile.CheckListContainer;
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
import com.galnolor.mobile.Watcher;
import com.galnolor.mobile.adapters.SimpleSpinnerAdapter;
import com.galnolor.mobile.datatypes.blob_t;
import com.galnolor.mobile.datatypes.brands_t;
import com.galnolor.mobile.datatypes.contacts_t;
import com.galnolor.mobile.datatypes.document_t;
import com.galnolor.mobile.datatypes.simple_t;
import com.galnolor.mobile.datatypes.training_materials_t;
import com.galnolor.mobile.datatypes.uids_t;
import com.galnolor.mobile.datatypes.user_document_t;
import com.galnolor.mobile.dialogs.DialogBuilder;
import com.galnolor.mobile.dialogs.MessageBox;
import com.galnolor.mobile.listeners.EditCleanupListener;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class term_training extends TermPlugin {
    private static final String DOCTYPE = "training";
    /**
     * Sizes both Document.photos and DocumentView.photoImages. The DocumentView constructor fills
     * exactly photoImages[0] and [1], so this value and those lookups have to change together.
     */
    private static final int MAX_PHOTOS = 2;

    /**
     * switchTo compares its argument only against these two constants, so any other value leaves
     * both tabs as they are.
     */
    private static final int TAB0_LAYOUT = 0;
    private static final int TAB1_LAYOUT = 2;
    
    /**
     * Read in onCreate and used by execute to keep only this account's history rows;
     * registeredDocuments reads its own copy from the same property.
     */
    private String account_id = null;
    /**
     * A localized format string used with String.format in historyLine, where the Date is argument
     * 1 and the lowercased type is appended as argument 2.
     */
    private String dateFormat = null;

    @Override public int getSupportedScreens(){ return MAIN_SCREEN_ACTIVITY; }

    /**
     * The journal count runs synchronously here, before the view is inflated. A count of zero
     * passes null instead of "0" to the second label.
     */
    @Override protected View onCreate(){
        this.dateFormat = getString(R.string.locale__date_ll);
        this.account_id = Props.get(termParams(), "account.id", null);
        int registeredDocuments = registeredDocuments();

        View view = inflateBaseView(R.layout.plugin_text1_cookie);
        LabelTextView.set(view, R.id.text1, R.string.training_title);
        LabelTextView.set(view, R.id.text2, registeredDocuments != 0 ? Global.fmtInteger(registeredDocuments) : null, true);
        // Each click starts a new MainLoader, so the lists are reloaded from storage every time
        // the editor opens.
        view.setOnClickListener( new OnAtomicClickListener() {
                @Override public void onSafeClick(View v){ new MainLoader(term_training.this).execute(); }
        });
        return view;
    }

    /**
     * Holds the plugin only weakly, so a pending load does not keep it alive. If the plugin has
     * been collected, doInBackground returns null and onPostExecute skips afterExecute.
     */
    private static class MainLoader extends DataLoader<Sump> {
        private final WeakReference<term_training> ref;

        private MainLoader(term_training plugin){
            super(plugin.baseContext());
            this.ref = new WeakReference<term_training>(plugin);
        }

        @Override protected Sump doInBackground(){
            term_training plugin = this.ref.get();
            return plugin != null ? plugin.execute() : null;
        }

        /**
         * afterExecute runs before the base onPostExecute.
         */
        @Override protected void onPostExecute(Sump result){
            term_training plugin = this.ref.get();
            if( plugin != null ){
                plugin.afterExecute(result);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Contacts are checked first. With no contacts, training_empty1 is shown whatever the
     * materials are; with contacts but no materials, training_empty0 is shown. The editor opens
     * only when both lists are non-empty.
     */
    private void afterExecute(Sump result){
        if( result.contacts != null && !result.contacts.isEmpty()){
            if( result.tms != null && !result.tms.isEmpty() ){
                switchToMainLayout( new DocumentView(result.tms, result.contacts, result.types) );
            }else{
                Toast.makeText(baseContext(), R.string.training_empty0, Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(baseContext(), R.string.training_empty1, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads job titles and specializations into the cookie that contacts_t.Load receives. Brands
     * are used only to load the materials. The training types are both passed to the materials
     * load and returned to the view.
     */
    private Sump execute(){
        final Sump result = new Sump();
        final Context context = baseContext();
        final contacts_t.Cookie cookie = new contacts_t.Cookie();
        final brands_t.List brands = brands_t.Load(context);
        cookie.job_titles = simple_t.Load(context, "job_titles");
        cookie.specializations = simple_t.Load(context, "specializations");
        final contacts_t.List contacts = contacts_t.Load(context, this.account_id, cookie, false);
        result.types = simple_t.Load(context, "training_types");
        result.tms = training_materials_t.Load(context, brands, result.types);
        result.contacts = new contacts_t.List();

        // A null contact list gives count 0, so result.contacts stays an empty list and
        // afterExecute shows training_empty1.
        int count = contacts == null ? 0 : contacts.size();
        // Each contact is wrapped so history entries can be attached to it. The casts to Container
        // below and in createContactsLayout rely on this.
        for(int i = 0; i != count; ++i){
            result.contacts.add( new Container(contacts.get(i)) );
        }

        // Row 0 is skipped. Each later row is read as: account id, date, type, contact ids,
        // '!'-separated materials, note. Rows with fewer than six columns, another account, an
        // unparsable date or no contact ids add nothing.
        new PlainText(context, "trainings_history"){
            @Override protected boolean onParseLine(int row_index, String[] params, int params_count){
                if( row_index > 0 && params_count >= 6 && Global.compareID(account_id, params[0]) ){
                    Date date = Global.strtodate(params[1]);
                    if( date != null ){
                        uids_t contact_ids = uids_t.createInstance(params[3]);
                        if( contact_ids != null ){
                            // The limit of -1 keeps trailing empty strings: "a!b!" gives
                            // ["a","b",""], which historyLine shows as "a; b; ". An empty column
                            // gives [""].
                            String[] tms = params[4].split("!", -1);
                            for(String contact_id : contact_ids){
                                // Contact ids missing from the loaded list are skipped. A row
                                // naming several contacts adds a separate Log to each, and those
                                // Logs share the same tms array. Logs are appended in file order,
                                // and logsDialog shows only the first four.
                                Container container = (Container)result.contacts.find(contact_id);
                                if(container != null){
                                    container.logs.add(new Log(date, params[2], tms, params[5]));
                                }
                            }
                        }
                    }
                }
                return true;
            }
        }.load();

        return result;
    }

    /**
     * Carries the loaded data from the background load to afterExecute. Every element of its
     * contacts list is a Container.
     */
    private static class Sump {
        contacts_t.List contacts;
        simple_t.List types;
        training_materials_t.List tms;
    }

    /**
     * One history row for one contact. tms holds the material strings exactly as they appear in
     * the file, not looked up in the materials list.
     */
    private static class Log {
        final Date fix_date;
        final String type;
        final String[] tms;
        final String note;

        public Log(Date fix_date, String type, String[] tms, String note){
            this.fix_date = fix_date;
            this.type = type;
            this.tms = tms;
            this.note = note;
        }
    }

    /**
     * Built from a loaded contact through the contacts_t.Data constructor that takes another Data.
     * logs starts empty and is filled only in execute.
     */
    private static class Container extends contacts_t.Data {
        ArrayList<Log> logs = new ArrayList<Log>();
        Container(contacts_t.Data p){ super(p); }
    }

    /**
     * Holds the editor state. As a CheckListContainer.Comparator it supplies is(), which filters
     * checkedMaterials when counting and dumping. For example, a material checked under type A
     * stays in checkedMaterials after a switch to type B that it does not list. is() then rejects
     * it, so it is neither counted nor sent, and it counts again if A is chosen once more.
     */
    private class Document extends DocumentData implements CheckListContainer.Comparator {
        /**
         * Every slot stays null until the DocumentView constructor fills it with
         * blob_t.createInstance().
         */
        final blob_t photos[] = new blob_t[MAX_PHOTOS];
        final CheckListContainer checkedContacts = new CheckListContainer();
        final CheckListContainer checkedMaterials = new CheckListContainer();
        final training_materials_t.List tms;
        final contacts_t.List contacts;
        /**
         * The selected training type. It stays null when no types were loaded, because the spinner
         * then gets no adapter and never reports a selection.
         */
        simple_t.Data t = null;
        String note = null;

        Document(training_materials_t.List tms, contacts_t.List contacts){
            super(termParams(), new Date(), myLoc().get());
            this.tms = tms;
            this.contacts = contacts;
        }

        /**
         * blobs counts the non-empty photos, which matches the number of entries getBlobs adds
         * after the base class's blobs.
         */
        @Override public PacketParams getParams(Date closeDate, Location location, long docId){
            PacketParams result = super.getParams(closeDate, location, docId);
            int blobs = 0;
            for(int i = 0; i != photos.length; ++i) if( !photos[i].isEmpty() ) ++blobs;
            result.put("blobs", blobs);
            result.put("training_type_id", simple_t.ID(t), true);
            result.put("tm_ids", checkedMaterials.dumpIf(this), true);
            result.put("contact_ids", checkedContacts.dump(), true);
            result.put("doc_note", note, true);
            return result;
        }

        @Override public ArrayList<PacketParams> getBlobs(){
            ArrayList<PacketParams> result = super.getBlobs();
            for(blob_t blob : photos){
                if( !blob.isEmpty() ){
                    PacketParams params = new PacketParams();
                    params.put(blob);
                    result.add(params);
                }
            }
            return result;
        }

        /**
         * Contact limits come from the type's params: [0] is the minimum and [1] the maximum, used
         * only when params has at least two entries. An empty minimum falls back to 1, and an
         * empty maximum falls back to the current count, so there is no upper limit. For example,
         * params {"2","3"} with 4 contacts checked fails because 4 > 3, and {"","5"} allows 1 to
         * 5. At least one checked material that passes is() is also required.
         */
        @Override public boolean isValid(){
            int cC = checkedContacts.checkedCount();
            int minC = t == null || t.params == null || t.params.length < 2 || Global.isEmptyString(t.params[0]) ? 1 : Global.strtoi(t.params[0]);
            int maxC = t == null || t.params == null || t.params.length < 2 || Global.isEmptyString(t.params[1]) ? cC : Global.strtoi(t.params[1]);
            return minC <= cC && cC <= maxC && checkedMaterials.checkedCountIf(this) > 0;
        }

        /**
         * The selected training type does not count here. The document is empty only when no
         * contact is checked, no checked material passes is(), the note is empty and no photo is
         * attached.
         */
        @Override public boolean isEmpty(){
            return !isValid() && checkedContacts.checkedCount() == 0 && checkedMaterials.checkedCountIf(this) == 0 && Global.isEmptyString(note) && !existPhoto();
        }

        /**
         * Ids not found in tms are rejected. A material with null types passes for every training
         * type.
         */
        @Override public boolean is(String tm_id){
            training_materials_t.Data tm = training_materials_t.find(tms, tm_id);
            return tm!=null && (tm.types == null || simple_t.contains(tm.types, t));
        }

        /**
         * Stops at the first non-empty slot.
         */
        private boolean existPhoto(){
            boolean result = false;
            for(int i = 0; i != photos.length && !result; ++i) if( !photos[i].isEmpty() ) result = true;
            return result;
        }
    }

    /**
     * Builds and drives the editor. _isTab and _isFilteredMaterials use null for "not yet
     * computed" and are computed once, on first use.
     */
    private class DocumentView extends DocumentLayout {
        private final Document doc;
        private final View bodyView;
        private final View prioritiesTab;
        private final View othersTab;
        private final LinearLayout prioritiesLayout;
        private final LinearLayout othersLayout;
        private final TextView photoParams;
        private final ImageView photoImages[] = new ImageView[MAX_PHOTOS];
        private Boolean _isTab = null;
        private Boolean _isFilteredMaterials = null;

        /**
         * The spinner and note listeners are attached before the adapter and selection are set, so
         * the initial selection goes through the same path as a user choice.
         */
        DocumentView(training_materials_t.List tms, contacts_t.List contacts, simple_t.List types){
            super(baseContext(), layoutInflater(), R.string.training_title);
            this.doc = new Document(tms, contacts);

            this.bodyView = inflater.inflate( R.layout.term_training_main, null);
            setBodyView(bodyView);
            Spinner typeSpinner = (Spinner)bodyView.findViewById(R.id.types);
            EditText note = (EditText)bodyView.findViewById(R.id.note);
            // The tabs and both material lists are looked up in baseView, while the other widgets
            // are looked up in bodyView.
            this.prioritiesTab = baseView.findViewById(R.id.tab0);
            this.othersTab = baseView.findViewById(R.id.tab1);
            this.prioritiesLayout = (LinearLayout)baseView.findViewById(R.id.priorities);
            this.othersLayout = (LinearLayout)baseView.findViewById(R.id.others);
            this.photoParams = (TextView)bodyView.findViewById(R.id.params);
            this.photoImages[0] = ((ImageView)bodyView.findViewById(R.id.camera0));
            this.photoImages[1] = ((ImageView)bodyView.findViewById(R.id.camera1));

            prioritiesTab.setOnClickListener( new OnAtomicClickListener(){
                    @Override public void onSafeClick(View v){ switchTo(TAB0_LAYOUT); }
            });

            othersTab.setOnClickListener( new OnAtomicClickListener(){
                    @Override public void onSafeClick(View v){ switchTo(TAB1_LAYOUT); }
            });

            typeSpinner.setOnItemSelectedListener( new Watcher.SW(){
                    @Override protected void onRefresh(Object value){
                        doc.t = (simple_t.Data)value;
                        createMaterialsLayout();
                        changeStatus();
                    }
            });

            note.addTextChangedListener( new Watcher.TW(){
                    @Override protected void onRefresh(String text){
                        doc.note = text;
                        changeStatus();
                    }
            });

            // The blobs must exist before the type spinner's selection and the first changeStatus,
            // which read photos[i].size(). Document.getParams, getBlobs and existPhoto also assume
            // no slot is null.
            for(int i = 0; i < doc.photos.length; ++i){
                doc.photos[i] = blob_t.createInstance();
                preparePhotoView(photoImages[i], doc.photos[i]);
            }

            // The spinner is enabled only with more than one type. With no types it is disabled
            // and doc.t stays null.
            if( types != null && !types.isEmpty() ){
                typeSpinner.setAdapter( new SimpleSpinnerAdapter(context, inflater, types) );
                typeSpinner.setSelection(0);
                typeSpinner.setEnabled(types.size() > 1);
            }else{
                typeSpinner.setEnabled(false);
            }

            EditCleanupListener.set(note);
            // The contact rows are built once, because they do not depend on the training type.
            // The material rows are rebuilt when the type changes.
            createContactsLayout(bodyView, R.id.contacts, doc.contacts);
            createMaterialsLayout();
            changeStatus();
        }

        @Override protected boolean isValidDocument(){ return doc.isValid(); }
        @Override protected boolean isEmptyDocument(){ return doc.isEmpty(); }
        /**
         * Hides the keyboard before leaving the editor.
         */
        @Override protected void onBackDocument(){
            hideSoftKeyboard(bodyView);
            switchToMainLayout();
        }

        /**
         * One closeDate, location and docId are used for the document, the user document and the
         * journal, so all three records agree.
         */
        @Override protected void onCloseDocument(){
            Date closeDate = new Date();
            long docId = getDocId();
            Location location = myLoc().get();
            // The same params object goes into the document packet, together with the photo blobs,
            // and into the journal named for DOCTYPE. registeredDocuments builds its file name
            // from that same journal name.
            PacketParams log = doc.getParams(closeDate, location, docId);
            document_t.getInstance(context, globalParams(), DOCTYPE).
                compile(closeDate, log, null, doc.getBlobs());
            user_document_t.getInstance(context, globalParams(), termParams(), doc.createdDate, DOCTYPE).
                compile(closeDate, location, docId, 0);
            JournalManager.getInstance(context, DOCTYPE).write( log ) ;
            incrementDocumentCounter();
        }

        /**
         * text1 shows the date, and adds the lowercased type in parentheses when a type is
         * present. For example, type "Seminar" gives "<date> (seminar)". text2 shows the materials
         * joined by "; ", with the note after a "<br/>" when the note is non-empty.
         */
        private View historyLine(Log log){
            View view = inflater.inflate(R.layout.dialog_row_text1_watermark, null);
            ArrayList<String> lines = new ArrayList<String>();
            LabelTextView.set(view, R.id.text1, Global.isEmptyString(log.type) ? String.format(dateFormat, log.fix_date) : String.format(dateFormat+" (%2$s)", log.fix_date, log.type.toLowerCase()));
            lines.add(TextUtils.join("; ", log.tms));
            if( !Global.isEmptyString(log.note) ) lines.add(log.note);
            LabelTextView.set(view, R.id.text2, TextUtils.join("<br/>", lines));
            return view;
        }

        /**
         * A new dialog is built on each tap. Its view is filled after create(), which works
         * because the dialog keeps the same view object.
         */
        private Dialog logsDialog(Container container){
            View view = layoutInflater().inflate( R.layout.term_training_logs, null);
            LinearLayout logsLayout = (LinearLayout)view.findViewById(R.id.logsLayout);
            AlertDialog dialog = (new DialogBuilder(context))
                .setTitle(R.string.training_about)
                .setView(view)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d, int i){ d.dismiss(); }})
                .create();

            LabelTextView.set(view, R.id.descr, container.descr());
            LabelTextView.set(view, R.id.job_title, container.job_name(), true);
            LabelTextView.set(view, R.id.extraInfo, container.extra, true);

            // At most four entries are shown, with delimiters only between them. Six logs show
            // entries 0 to 3 with three delimiters.
            int logs = container.logs.size();
            for(int i = 0; i != logs && i < 4; ++i){
                if( i > 0 ) logsLayout.addView(inflater.inflate(R.layout.delimiter1, null));
                logsLayout.addView(historyLine(container.logs.get(i)));
            }

            return dialog;
         }

        /**
         * The row is clickable only when the contact has history. The check state is restored
         * before the listener is attached, so building the row does not call checkedContacts.set
         * or changeStatus.
         */
        private View createContactLayout(final Container container){
            View view = inflater.inflate(R.layout.check, null);
            Switch check = (Switch)view.findViewById(R.id.check);
            TextView text1 = (TextView)view.findViewById(R.id.text1);
            LabelTextView.set(text1, container.descr());
            if( !container.logs.isEmpty() ){
                text1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.moredown, 0);
                view.setOnClickListener( new OnAtomicClickListener(){
                        @Override public void onSafeClick(View v){ logsDialog(container).show(); }
                });
            }
            check.setTag(container);
            check.setChecked( doc.checkedContacts.is(container.contact_id) );
            check.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){
                @Override public void onCheckedChanged(CompoundButton v, boolean checked){
                    doc.checkedContacts.set(container.contact_id, checked);
                    changeStatus();
                }
            });
            return view;
        }

        /**
         * A delimiter follows every row, including the last one.
         */
        private void createContactsLayout(LinearLayout linearLayout, contacts_t.List contacts){
            int count = contacts.size();
            for(int i = 0; i < count; ++i){
                linearLayout.addView( createContactLayout((Container)contacts.get(i)) );
                linearLayout.addView(inflater.inflate(R.layout.delimiter1, null));
            }
        }

        /**
         * The cast relies on the layout id naming a LinearLayout.
         */
        private void createContactsLayout(View contentView, int linearLayoutId, contacts_t.List contacts){
            createContactsLayout((LinearLayout)contentView.findViewById(linearLayoutId), contacts);
        }

        /**
         * Same order as the contact rows: the check state is restored first, then the listener is
         * attached. A tap on a material with content opens a viewer chosen by content type, or
         * shows a toast for an unknown type. Either way, setChecked(true) then fires the listener,
         * which updates doc.checkedMaterials and the status.
         */
        private View createMaterialLayout(final training_materials_t.Data tm){
            View view = inflater.inflate(R.layout.check, null);
            final Switch check = (Switch)view.findViewById(R.id.check);
            TextView text1 = (TextView)view.findViewById(R.id.text1);
            LabelTextView.set(text1, tm.descr);
            if( tm.blob != null ){
                text1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.moredown, 0);
                view.setOnClickListener( new OnAtomicClickListener(){
                        @Override public void onSafeClick(View v){
                            if( Global.compareID(tm.content_type, "application/pdf") ){
                                viewPdf(tm.blob);
                            }else if( Global.compareID(tm.content_type, "video/mp4") ){
                                viewVideo(tm.blob);
                            }else if( Global.compareID(tm.content_type, "image/jpeg") ){
                                viewImage(tm.blob);
                            }else if( Global.compareID(tm.content_type, "application/zip") ){
                                viewZht(DOCTYPE, tm.tm_id, tm.blob);
                            }else{
                                Toast.makeText(context, R.string.unknown_content, Toast.LENGTH_LONG).show();
                            }
                            // viewing a material marks it as studied
                            check.setChecked(true);
                        }
                });
            }
            check.setTag(tm);
            // After a rebuild for a new type, rows take their state from doc.checkedMaterials, so
            // earlier checks reappear on materials that are shown again.
            check.setChecked( doc.checkedMaterials.is(tm.tm_id) );
            check.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){
                @Override public void onCheckedChanged(CompoundButton v, boolean checked){
                    doc.checkedMaterials.set(tm.tm_id, checked);
                    changeStatus();
                }
            });
            return view;
        }

        /**
         * is_mandatory null accepts every material, and TRUE or FALSE keeps only the matching
         * ones. Materials with types are also filtered by the current doc.t.
         */
        private void createMaterialsLayout(LinearLayout linearLayout, training_materials_t.List tms, Boolean is_mandatory){
            int count = tms.size();
            int counter = 0;
            for(int i = 0; i != count; ++i){
                training_materials_t.Data tmp = tms.get(i);
                if( tmp != null &&
                (is_mandatory == null || is_mandatory == tmp.isMandatory()) &&
                (tmp.types == null || simple_t.contains(tmp.types, doc.t)) ){
                    linearLayout.addView( createMaterialLayout(tmp) );
                    linearLayout.addView( inflater.inflate(R.layout.delimiter1, null) );
                    ++counter;
                }
            }

            // Only the priorities list gets the placeholder, so it is never blank. An empty others
            // list gets no placeholder, and its tab is disabled instead.
            if( is_mandatory != null && is_mandatory && counter == 0 ){
                linearLayout.addView(inflater.inflate(R.layout.term_training_undefined, null));
                linearLayout.addView(inflater.inflate(R.layout.delimiter1, null));
            }
        }

        /**
         * The first call always builds the lists. Later calls rebuild them only when some material
         * depends on the type. With tabs, mandatory materials go to priorities and the rest to
         * others. Without tabs, every material goes to others.
         */
        private void createMaterialsLayout(){
            if( _isFilteredMaterials == null || _isFilteredMaterials ){
                this.prioritiesLayout.removeAllViews();
                this.othersLayout.removeAllViews();
                if( isTab() ){
                    createMaterialsLayout(prioritiesLayout, doc.tms, Boolean.TRUE);
                    createMaterialsLayout(othersLayout, doc.tms, Boolean.FALSE);
                    // If the user was on the others tab, a rebuild after a type change moves the
                    // view back to priorities.
                    switchTo(TAB0_LAYOUT);
                    othersTab.setEnabled( othersLayout.getChildCount() > 0 );
                }else{
                    prioritiesTab.setEnabled(false);
                    createMaterialsLayout(othersLayout, doc.tms, null);
                    switchTo(TAB1_LAYOUT);
                }
            }

            // rebuild on type change only when some materials depend on the training type
            if( _isFilteredMaterials == null ){
                // The scan runs after the first build, because the build above needs the null
                // state to run once. For example, if every material has null types, the value
                // becomes FALSE and later type changes only update doc.t and the status.
                _isFilteredMaterials = Boolean.FALSE;
                int tmsCount = doc.tms.size();
                for(int i = 0; i < tmsCount && !_isFilteredMaterials; ++i){
                    training_materials_t.Data tm = doc.tms.get(i);
                    if( tm!=null && tm.types != null ) _isFilteredMaterials = Boolean.TRUE;
                }
            }
        }

        /**
         * Tapping an empty slot opens the camera, and tapping a filled slot opens the photo. A
         * long press on a filled slot asks before deleting. Each change refreshes the image and
         * the status.
         */
        private void preparePhotoView(final ImageView photoView, final blob_t doc_blob){
            photoView.setOnClickListener( new OnAtomicClickListener(){
                    @Override public void onSafeClick(View v){
                        if( doc_blob.isEmpty() ){
                            takePicture(new TermHostCallback(){
                                @Override public void onPictureTaken(byte[] data, int orientation, float[] rotationAngles){
                                    // The picture is stored and displayed before
                                    // dismissPictureTaken is called.
                                    doc_blob.set(data);
                                    setImageToLayout(photoView, doc_blob);
                                    changeStatus();
                                    dismissPictureTaken();
                                }

                                @Override public int[] onCropPicture(int width, int height){ return null; }
                            });   
                        }else{
                            viewImage(doc_blob.get());
                        }
                    }
            });

            photoView.setOnLongClickListener( new View.OnLongClickListener(){
                    @Override public boolean onLongClick(View view){
                        if( !doc_blob.isEmpty() ){
                            MessageBox.show(context, R.string.attached_photo_delete1, R.string.attached_photo_delete0, 
                                new MessageBox.CallbackImpl(){
                                    @Override public void onPositiveClick(){
                                        doc_blob.delete();
                                        DocumentView.this.setImageToLayout(photoView, doc_blob);
                                        changeStatus();
                                    }
                            });
                        }
                        // The long press is always consumed, so on an empty slot it does nothing
                        // and no click follows it.
                        return true;
                    }
            });
        }

        /**
         * Each branch runs only if its tab is not already selected, so repeated calls, such as
         * after every rebuild in createMaterialsLayout, change nothing.
         */
        private void switchTo(int layoutId){
            hideSoftKeyboard(bodyView);
            if( layoutId == TAB0_LAYOUT ){
                if( !prioritiesTab.isSelected() ){
                    prioritiesLayout.setVisibility(View.VISIBLE);
                    prioritiesTab.setSelected(true);
                    othersLayout.setVisibility(View.GONE);
                    othersTab.setSelected(false);
                }
            }else if( layoutId == TAB1_LAYOUT ){
                if( !othersTab.isSelected() ){
                    prioritiesLayout.setVisibility(View.GONE);
                    prioritiesTab.setSelected(false);
                    othersLayout.setVisibility(View.VISIBLE);
                    othersTab.setSelected(true);
                }
            }
            baseView.clearFocus();
        }

        /**
         * Called after every change to the document. It shows the total size of both photo slots
         * in MiB and enables Done only while doc.isValid() holds.
         */
        private void changeStatus(){
            long size = 0;
            for(int i = 0; i != doc.photos.length; ++i) size += doc.photos[i].size();
            photoParams.setText( String.format(getString(R.string.attached_photo_size), Global.toMiB(size)) );
            setDoneEnabled( doc.isValid() );
        }

        // tabs are shown only when the priorities file is available
        private boolean isTab(){
            if( _isTab == null ){
                // The priorities file is loaded once and the result cached. The parser accepts no
                // rows; only the return value of load() is used.
                _isTab = new PlainText(context, "priorities"){
                        @Override protected boolean onParseLine(int row_index, String[] params, int params_count){ return false; }
                }.load() >= 0 ? Boolean.TRUE : Boolean.FALSE;
            }
            return _isTab;
        }
    }

    /**
     * Counts journal rows after row 0 whose second column matches the account id. This differs
     * from the history file, where the account is in column 0. The AtomicInteger is a mutable
     * holder the anonymous parser can update, because captured locals must be effectively final.
     */
    private int registeredDocuments(){
        final AtomicInteger counter = new AtomicInteger();
        final String account_id = Props.get(termParams(), "account.id", null);
        new PlainText(baseContext(), JournalManager.journalName(DOCTYPE), "/profile/logs"){
                @Override protected boolean onParseLine(int row_index, String[] params, int params_count){
                    if( row_index > 0 && params_count >= 2 && Global.compareID(account_id, params[1]) ) counter.incrementAndGet();
                    return true;
                }
        }.load();
        return counter.get();
    }
}
