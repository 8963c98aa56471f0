/*
 * Provides a work-screen tile that shows how many entries the "addition" journal holds, and
 * tapping it opens a form for a new record with name, address, tax number, phone, counts, three
 * lists, attribute switches and up to four photos. DocumentView binds each widget to a field of
 * Document, and every edit updates that field and its invalid flag. After each edit changeStatus
 * recomputes the photo size label and enables Done only while Document.isValid holds. Closing the
 * form turns Document into packet parameters, compiles a document packet with the photo blobs and
 * a user document packet, and appends the parameters to the journal that the tile counts. Profile
 * flags named by the string constants decide which optional widgets appear.
 */
package com.galnolor.mobile.terminals;

import android.location.Location;
import android.text.InputFilter;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.galnolor.mobile.CheckListContainer;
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
import com.galnolor.mobile.adapters.SimplePromptedSpinnerAdapter;
import com.galnolor.mobile.adapters.SimpleSpinnerAdapter;
import com.galnolor.mobile.datatypes.blob_t;
import com.galnolor.mobile.datatypes.document_t;
import com.galnolor.mobile.datatypes.simple_t;
import com.galnolor.mobile.datatypes.user_document_t;
import com.galnolor.mobile.dialogs.MessageBox;
import com.galnolor.mobile.listeners.EditCleanupListener;
import com.galnolor.mobile.listeners.OnAtomicClickListener;
import com.galnolor.mobile.views.MaskedEditText;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class term_addition extends TermPlugin {
    public static final String DOCTYPE = "addition";

    /**
     * Keys read from globalParams through DocumentView.is; each defaults to false when absent and
     * switches an optional part of the form on.
     */
    public static final String INTERACTION = "profile->interaction";
    public static final String ATTRS = "profile->attrs";
    public static final String PHONE = "profile->phone";
    public static final String WORKPLACES = "profile->workplaces";
    public static final String TEAM = "profile->team";
    public static final String CHANNEL = "profile->channel";

    /**
     * Number of photo slots; DocumentView fills exactly four camera views by fixed ids, so raising
     * this value also needs more views in the layout.
     */
    private static final int MAX_PHOTOS = 4;

    private TextView more = null;
    /**
     * Time of the last refreshView, which onTimeTick uses to recount once per calendar day.
     */
    private Date date = null;

    @Override
    protected View onCreate(){
        final View view = inflateBaseView(R.layout.plugin_text1_cookie);
            this.more = (TextView) view.findViewById(R.id.text2);
            LabelTextView.set(view, R.id.text1, R.string.addition_title);
            view.setOnClickListener(new OnAtomicClickListener() {
                @Override
                public void onSafeClick(final View v){
                    term_addition.this.switchToMainLayout(new DocumentView());
                }
            });
        return view;
    }

    @Override
    protected void onResume(){
        refreshView();
    }

    @Override
    protected void onTimeTick(){
        // Recounts only when no count has been made yet or the day has changed, for example at the
        // first tick after midnight, rather than on every tick.
        if( date == null || !istoday(date) ){ refreshView(); }
    }

    /**
     * Compares formatted dates, so two times on the same calendar day count as equal whatever the
     * hour.
     */
    private static boolean istoday(final Date date){
        return Global.equalsDate(Global.fmtDate(date), Global.fmtDate(new Date()));
    }

    private void refreshView(){
        final AtomicInteger count = new AtomicInteger();
        new PlainText(baseContext(), JournalManager.journalName(DOCTYPE), "/profile/logs") {
            @Override
            protected boolean onParseLine(int line_no, final String[] it, int argc){
                if( line_no > 0 && argc >= 2 ){
                    count.incrementAndGet();
                }
                return true;
            }
        }.load();

        more.setText(Global.fmtInteger(count.get()));
        more.setVisibility( count.get() == 0 ? View.GONE : View.VISIBLE );
        date = new Date();
    }

    @Override
    public int getSupportedScreens(){
        return MAIN_SCREEN_WORK;
    }

    /**
     * Form for one new record; it creates a fresh Document with the view, so each opening starts
     * empty.
     */
    private class DocumentView extends DocumentLayout {
        private final Document doc;
        private final View view;

        private final TextView photoParams;

        DocumentView(){
            super(term_addition.this.baseContext(), term_addition.this.layoutInflater(), R.string.addition_title);
            this.doc = new Document();
            this.view = inflater.inflate(R.layout.term_addition, null);
            setBodyView(this.view);

            final Spinner types, chan, interaction_types;
            final EditText name, address, tax_number, workplaces, team, note;
            final MaskedEditText tel;
            final simple_t.List typesList, chanList, interactionTypes;
            // Locale-dependent length bounds for the tax number and phone, read once and captured
            // by the watchers below.
            final int taxnummin = context.getResources().getInteger(R.integer.locale__taxnummin);
            final int taxnummax = context.getResources().getInteger(R.integer.locale__taxnummax);
            final int phonemin = context.getResources().getInteger(R.integer.locale__phonemin);
            final int phonemax = context.getResources().getInteger(R.integer.locale__phonemax);

            final ImageView photoViews[] = new ImageView[MAX_PHOTOS];
            // Prefix added in front of a valid phone number before it is stored.
            final String phonecode = term_addition.this.getString(R.string.locale__phonecode);
            
            types = (Spinner) view.findViewById(R.id.types);
            chan = (Spinner) view.findViewById(R.id.chan);
            interaction_types = (Spinner) view.findViewById(R.id.interaction_type);
            name = (EditText) view.findViewById(R.id.name);
            address = (EditText) view.findViewById(R.id.address);
            tax_number = (EditText) view.findViewById(R.id.uid);
            tel = (MaskedEditText) view.findViewById(R.id.phone);
            workplaces = (EditText) view.findViewById(R.id.workplaces);
            team = (EditText) view.findViewById(R.id.team);
            note = (EditText) view.findViewById(R.id.note);

            typesList = simple_t.Load(context, "addition_types");
            chanList = simple_t.Load(context, "channels");
            interactionTypes = simple_t.Load(context, "interaction_types");
            // The attribute list is loaded only when the ATTRS flag is set; a null list here later
            // hides the switch area and sends null attr_ids.
            this.doc.attrs = ( is(ATTRS) ? simple_t.Load(context, "attributes") : null );
            this.photoParams = (TextView) view.findViewById(R.id.params);
            photoViews[0] = (ImageView) view.findViewById(R.id.camera0);
            photoViews[1] = (ImageView) view.findViewById(R.id.camera1);
            photoViews[2] = (ImageView) view.findViewById(R.id.camera2);
            photoViews[3] = (ImageView) view.findViewById(R.id.camera3);

            name.addTextChangedListener(new Watcher.TW(){
                protected void onRefresh(final String s){
                    doc.descr = s;
                    changeStatus();
                }
            });

            address.addTextChangedListener(new Watcher.TW(){
                @Override
                protected void onRefresh(final String s){
                    doc.address = s;
                    changeStatus();
                }
            });

            // A tax number is valid when its length lies within the locale bounds. Empty text
            // clears the flag but stores null. Non-empty text outside the bounds shows the
            // attention icon, stores null and sets the "uid" flag, which keeps Done disabled.
            // Example with bounds 10 and 12: 5 characters is rejected and flagged, while 11
            // characters is stored.
            tax_number.addTextChangedListener(new Watcher.TW(){
                @Override
                protected void onRefresh(final String s){
                    final int length = s.length();
                    final boolean valid = ( taxnummin <= length && length <= taxnummax );
                    tax_number.setCompoundDrawablesWithIntrinsicBounds(0, 0, !valid && (length != 0) ? R.drawable.attention : R.drawable.cleanup, 0);
                    doc.tax_number = (!valid ? null : s);
                    touchInvalidFlag("uid", valid || length == 0 );
                    changeStatus();
                }
            });

            // Uses the same length rule as the tax number, applied to the masked text; a valid
            // number is stored with the locale phone code prepended, and a rejected one sets the
            // "phone" flag.
            tel.setMaskedTextChangedListener(new MaskedEditText.OnMaskedTextChangedListener() {
                @Override
                public void onChanged(final String s){
                    final int length = s.length();
                    final boolean valid = ( phonemin <= length && length <= phonemax );
                    tel.setCompoundDrawablesWithIntrinsicBounds(0, 0, !valid && (length != 0) ? R.drawable.attention : R.drawable.cleanup, 0);
                    doc.phone = (!valid ? null : phonecode + s);
                    touchInvalidFlag("phone", valid || length == 0 );
                    changeStatus();
                }
            });

            // Accepts only text that Global.strtoi turns into a number above zero, so "0" is
            // rejected, shows the attention icon and sets the "workplaces" flag. An empty field
            // stores null without a flag.
            workplaces.addTextChangedListener(new Watcher.TW(){
                @Override
                protected void onRefresh(final String s){
                    final int length = s.length();
                    final int nv = Global.strtoi(s);
                    final boolean valid = ( nv > 0 );
                    workplaces.setCompoundDrawablesWithIntrinsicBounds(0, 0, !valid && (length != 0) ? R.drawable.attention : R.drawable.cleanup, 0);
                    doc.workplaces = (!valid ? null : nv);
                    touchInvalidFlag("workplaces", valid || length == 0);
                    changeStatus();
                }
            });

            // Same rule as workplaces, under the "team" flag.
            team.addTextChangedListener(new Watcher.TW(){
                @Override
                protected void onRefresh(final String s){
                    final int length = s.length();
                    final int nv = Global.strtoi(s);
                    final boolean valid = ( nv > 0 );
                    team.setCompoundDrawablesWithIntrinsicBounds(0, 0, !valid && (length != 0) ? R.drawable.attention : R.drawable.cleanup, 0);
                    doc.team = (!valid ? null : nv);
                    touchInvalidFlag("team", valid || length == 0);
                    changeStatus();
                }
            });

            note.addTextChangedListener(new Watcher.TW(){
                @Override
                protected void onRefresh(String s){
                    doc.note = s;
                    changeStatus();
                }
            });

            // Each spinner stores the selected simple_t.Data as is; simple_t.ID turns it into an
            // id only when the packet is built.
            types.setOnItemSelectedListener(new Watcher.SW() {
                @Override
                protected void onRefresh(final Object item){
                    doc.type = (simple_t.Data) item;
                    changeStatus();
                }
            });

            chan.setOnItemSelectedListener(new Watcher.SW() {
                @Override
                protected void onRefresh(final Object item){
                    doc.chan = (simple_t.Data) item;
                    changeStatus();
                }
            });

            interaction_types.setOnItemSelectedListener(new Watcher.SW() {
                @Override
                protected void onRefresh(final Object item){
                    doc.inter = (simple_t.Data) item;
                    changeStatus();
                }
            });

            // Creates one empty blob per slot and wires it to its camera view; photoViews has
            // MAX_PHOTOS entries, matching doc.photos index for index.
            for(int i = 0; i < doc.photos.length; i++){
                doc.photos[i] = blob_t.createInstance();
                preparePhotoView(photoViews[i], doc.photos[i]);
            }

            createAttrsLayout(view, R.id.attrs, doc.attrs);
            SimpleSpinnerAdapter.set(context, inflater, types, typesList);
            SimpleSpinnerAdapter.set(context, inflater, chan, chanList);
            SimplePromptedSpinnerAdapter.set(context, inflater, interaction_types, interactionTypes);

            EditCleanupListener.set(name);
            EditCleanupListener.set(address);
            EditCleanupListener.set(tax_number);
            EditCleanupListener.set(tel);
            EditCleanupListener.set(workplaces);
            EditCleanupListener.set(team);
            EditCleanupListener.set(note);

            // Caps typing at the maximum length, so a tax number can only fall short of the
            // bounds, never exceed them.
            tax_number.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(taxnummax) });
            Visibility.set(tel, is(PHONE)?View.VISIBLE:View.GONE, true);
            // The row ln0 follows the TEAM flag, like the team field itself.
            Visibility.set(view, R.id.ln0, (is(TEAM)?View.VISIBLE:View.GONE));
            Visibility.set(workplaces, is(WORKPLACES)?View.VISIBLE:View.GONE, true);
            Visibility.set(team, is(TEAM)?View.VISIBLE:View.GONE, true);
            // The interaction spinner is hidden when its list failed to load or is empty.
            Visibility.set(interaction_types, (interactionTypes != null && !interactionTypes.isEmpty()?View.VISIBLE:View.GONE), true);

            // Sets the initial size label and leaves Done disabled, since name and address start
            // empty.
            changeStatus();
        }

        protected boolean isValidDocument(){
            return doc.isValid();
        }

        protected boolean isEmptyDocument(){
            return doc.isEmpty();
        }

        protected void onBackDocument(){
            hideSoftKeyboard(view);
            switchToMainLayout();
        }

        /**
         * One attDate, docId and location feed the document packet, the user document packet and
         * the journal entry, so all three share a timestamp; the journal line written here is what
         * refreshView counts on the tile.
         */
        protected void onCloseDocument(){
            final Date attDate = new Date(); final long docId = getDocId(); final Location loc = myLoc().get();
            final PacketParams params = doc.getParams(attDate, loc, docId);
            document_t.getInstance(context, globalParams(), DOCTYPE).compile(attDate, params, null, doc.getBlobs());
            user_document_t.getInstance(context, globalParams(), termParams(), doc.createdDate, DOCTYPE).compile(attDate, loc, docId, 0);

            JournalManager.getInstance(context, DOCTYPE).write(params);
        }

        /**
         * Builds one switch row for an attribute; toggling it writes the attribute id into
         * checkedAttrs, which getParams dumps into attr_ids.
         */
        private View createAttrsLayout(final simple_t.Data d){
            final View view = inflater.inflate(R.layout.check, null);
            final Switch check = (Switch) view.findViewById(R.id.check);
            LabelTextView.set(view, R.id.text1, d.descr);
            check.setTag(d);
            check.setChecked( doc.checkedAttrs.is(d.id) );
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton button, final boolean isChecked){
                    doc.checkedAttrs.set(d.id, isChecked);
                    changeStatus();
                }
            });
            return view;
        }

        /**
         * Adds one row per attribute in list order, or hides the container when the list is null
         * or empty.
         */
        private void createAttrsLayout(final LinearLayout layout, final simple_t.List list){
            if( list != null && !list.isEmpty() ){
                for(int i = 0, l = list.size(); i < l; i++){
                    layout.addView(createAttrsLayout(list.get(i)));
                }
            }else{
                layout.setVisibility(View.GONE);
            }
        }

        private void createAttrsLayout(final View view, final int layout_id, final simple_t.List list) {
            createAttrsLayout((LinearLayout) view.findViewById(layout_id), list);
        }

        /**
         * Tapping an empty slot starts the camera and stores the picture in the blob, and tapping
         * a filled slot shows the picture. A long press on a filled slot asks for confirmation
         * before deleting the photo. Every change redraws the slot and calls changeStatus, so the
         * size label and Done stay current.
         */
        private void preparePhotoView(final ImageView view, final blob_t blob){
            view.setOnClickListener(new OnAtomicClickListener() {
                @Override
                public void onSafeClick(final View v) {
                    if( blob.isEmpty() ) {
                        takePicture(new TermHostCallback() {
                            @Override
                            public void onPictureTaken(final byte[] data, final int orientation, final float rotationAngles[]) {
                                blob.set(data);
                                setImageToLayout(view, blob);
                                changeStatus();
                                dismissPictureTaken();
                            }

                            @Override
                            public int[] onCropPicture(int width, int height) {
                                return null;
                            }
                        });
                    }else{
                        viewImage(blob.get());
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(final View v){
                    if( !blob.isEmpty() ) {
                        MessageBox.show(context,
                                R.string.attached_photo_delete1, R.string.attached_photo_delete0,
                                new MessageBox.CallbackImpl() {
                                    public void onPositiveClick() {
                                        blob.delete();
                                        setImageToLayout(view, blob);
                                        changeStatus();
                                    }
                                });
                    }
                    // Returns true on every long press, even on an empty slot, so the long click
                    // is consumed and no tap follows it.
                    return true;
                }
            });
        }

        /**
         * Sums the sizes of all photo blobs and shows the total in MiB, then enables Done
         * according to doc.isValid.
         */
        private void changeStatus(){
            long size = 0;
            for(int i = 0; i < doc.photos.length; i++){
                size += doc.photos[i].size();
            }
            photoParams.setText(String.format(term_addition.this.getString(R.string.attached_photo_size), Global.toMiB(size)));
            setDoneEnabled(doc.isValid());
        }

        /**
         * Reads a profile flag from globalParams, false when the key is absent.
         */
        private boolean is(final String key){
            return Props.get(globalParams(), key, false);
        }

        /**
         * Keeps invalidFlags equal to the set of fields currently holding rejected text, since
         * isValid requires that set to be empty.
         */
        private void touchInvalidFlag(final String flag, final boolean valid){
            if( valid ){ doc.removeInvalidFlag(flag); }else { doc.addInvalidFlag(flag); }
        }
    }

    /**
     * Field values held by the form; the checked fields stay null while their text is empty or
     * rejected.
     */
    private class Document extends DocumentData {
        final blob_t photos[] = new blob_t[MAX_PHOTOS];
        final CheckListContainer checkedAttrs = new CheckListContainer();
        final HashSet<String> invalidFlags = new HashSet<String>();
        String descr = null, address = null, tax_number = null, phone = null, note = null;
        Integer workplaces = null, team = null;
        simple_t.Data type = null, chan = null, inter = null;
        simple_t.List attrs = null;

        Document(){
            super(term_addition.this.termParams(), new Date(), term_addition.this.myLoc().get());
        }

        @Override
        public PacketParams getParams(final Date attDate, final Location location, final long docId){
            // Counts filled photo slots into "blobs", which equals the number of photo entries
            // that getBlobs adds.
            final PacketParams params = super.getParams(attDate, location, docId);
            int blobs = 0;
            for(int i = 0; i < photos.length; i++){
                if( !photos[i].isEmpty() ){ blobs++; }
            }

            // A random UUID without its four dashes gives a 32-character hexadecimal guid, new on
            // every call.
            params.put("guid", UUID.randomUUID().toString().replaceAll("-", ""), false);
            params.put("blobs", blobs);

            params.put("account", descr, true);
            params.put("address", address, true);
            params.put("tax_number", tax_number, true);
            params.put("addition_type_id", simple_t.ID(type), true);
            params.put("chan_id", simple_t.ID(chan), true);
            params.put("phone", phone, false);
            params.put("workplaces", workplaces);
            params.put("team", team);
            params.put("interaction_type_id", simple_t.ID(inter), true);
            // attr_ids is null when no attribute list was loaded, otherwise it holds the dump of
            // checkedAttrs.
            params.put("attr_ids", (attrs==null?null:checkedAttrs.dump()), true);
            params.put("doc_note", note, true);
            return params;
        }

        @Override
        public ArrayList<PacketParams> getBlobs(){
            // Appends one entry per filled photo, in slot order, after whatever the base class
            // returns.
            final ArrayList<PacketParams> blobs = super.getBlobs();
            for(blob_t photo : photos){
                if( !photo.isEmpty() ) {
                    final PacketParams blob = new PacketParams();
                        blob.put(photo);
                    blobs.add(blob);
                }
            }
            return blobs;
        }

        @Override
        public boolean isValid(){
            // Name and address are required, and any entry in invalidFlags, such as a phone of the
            // wrong length, also makes the document invalid.
            return !Global.isEmptyString(descr) && !Global.isEmptyString(address) && invalidFlags.isEmpty();
        }

        @Override
        public boolean isEmpty(){
            // Empty means no text, counts, checked attributes or photos; the spinner selections
            // and the phone are not checked here.
            return Global.isEmptyString(descr) && Global.isEmptyString(address) && Global.isEmptyString(tax_number) && workplaces == null && team == null
                    && checkedAttrs.checkedCount() == 0 && Global.isEmptyString(note) && !existPhoto();
        }

        boolean existPhoto(){
            boolean exist_photo = false;
            // Stops at the first filled slot.
            for(int i = 0; !exist_photo && i < photos.length; i++){
                exist_photo = !photos[i].isEmpty();
            }
            return exist_photo;
        }

        void removeInvalidFlag(final String flag) {
            if (!invalidFlags.isEmpty()) {
                invalidFlags.remove(flag);
            }
        }

        void addInvalidFlag(final String flag){
            invalidFlags.add(flag);
        }
    }
}
