/*
 * Adds a terminal tile that shows how many target documents the current account has already
 * logged, and opens an entry form when tapped. The form feeds a Document through view listeners: a
 * begin and end date, a type, a subject, a note, an optional photo and the myself and urgent
 * switches. Every change calls changeStatus, so Done stays enabled only while Document.isValid
 * holds. The most recent journal line for the account preselects the spinners. Closing compiles
 * the document, writes it to the journal and starts the "docs" services.
 */
package com.galnolor.mobile.terminals;

import android.location.Location;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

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
import com.galnolor.mobile.adapters.AutocompletesAdapter;
import com.galnolor.mobile.adapters.SimpleSpinnerAdapter;
import com.galnolor.mobile.datatypes.autocompletes_t;
import com.galnolor.mobile.datatypes.blob_t;
import com.galnolor.mobile.datatypes.days_t;
import com.galnolor.mobile.datatypes.document_t;
import com.galnolor.mobile.datatypes.simple_t;
import com.galnolor.mobile.datatypes.user_document_t;
import com.galnolor.mobile.dialogs.MessageBox;
import com.galnolor.mobile.listeners.EditCleanupListener;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class term_target extends TermPlugin {
	/**
	 * Keys read from globalParams: the calendar offsets passed to days_t.get, whether the form
	 * starts with myself off, and whether urgent can be switched on without myself.
	 */
	private static final String CALENDAR_LEFT = "target->calendar->left";
	private static final String CALENDAR_RIGHT = "target->calendar->right";
	private static final String EVERYONE = "target->everyone";
	private static final String URGENT = "target->urgent";
	/**
	 * Names both the journal that is scanned and written and the document kind passed to the
	 * compile calls.
	 */
	private static final String DOCTYPE = "target";

	/**
	 * Passes null instead of a formatted number as the cookie text when the count is zero.
	 */
	protected View onCreate(){
		int reg = registeredDocuments();
		View v = inflateBaseView(R.layout.plugin_text1_cookie);
		LabelTextView.set(v, R.id.text1, R.string.target_title1);
		LabelTextView.set(v, R.id.text2, reg == 0 ? null : Global.fmtInteger(reg), true);
		v.setOnClickListener(new OnAtomicClickListener(){
			@Override
			public void onSafeClick(View v){ switchToMainLayout(new DocumentView()); }
		});
		return v;
	}

	/**
	 * Scans the journal once and counts lines whose second column matches this account. The
	 * anonymous parser can only capture final locals, so an AtomicInteger serves as the mutable
	 * counter.
	 */
	private int registeredDocuments(){
		final AtomicInteger atomic = new AtomicInteger();
		final String account_id = Props.get(termParams(), "account.id", null);
		new PlainText(baseContext(), JournalManager.journalName(DOCTYPE), "/profile/logs"){
			@Override
			protected boolean onParseLine(int position, String[] array, int count){
				// The first line is skipped, and count >= 2 guarantees that array[1] exists before
				// it is compared.
				if( position > 0 && count >= 2 ){
					if( Global.compareID(account_id, array[1]) ){
						atomic.incrementAndGet();
					}
				}
				return true;
			}
		}.load();
		return atomic.get();
	}

	/**
	 * The entry form. Its constructor wires every view to the shared doc and then sets the initial
	 * values, so the listeners see those values.
	 */
	private class DocumentView extends DocumentLayout {
		private final Document doc = new Document();
		private final View bodyView = inflater.inflate(R.layout.term_target, null);
		private final TextView photoParams;
		private final ImageView photoImage;

		DocumentView(){
			super(baseContext(), layoutInflater(), R.string.target_title1);
			setBodyView(bodyView);

			final String account_id = Props.get(termParams(), "account.id", null);
			// Dates come from the calendar offsets in globalParams and default to 1 and 60.
			final simple_t.List dates = days_t.get(context,
				Props.get(globalParams(), CALENDAR_LEFT, 1),
				Props.get(globalParams(), CALENDAR_RIGHT, 60) );
			// Keeps types that have no params or whose first param reads as true through strtob.
			// An empty params array drops the type.
			final simple_t.List list = simple_t.Load(context, "target_types", new simple_t.Comparator(){
				@Override
				public boolean is(simple_t.Data item){
					return item.params == null || (item.params.length > 0 && Global.strtob(item.params[0]));
				}
			});
			final autocompletes_t.List retail_names = autocompletes_t.Load(context, "target");

			final Spinner b_date = (Spinner)bodyView.findViewById(R.id.b_date);
			final Spinner e_date = (Spinner)bodyView.findViewById(R.id.e_date);
			final Spinner types = (Spinner)bodyView.findViewById(R.id.types);
			final AutoCompleteTextView subject = (AutoCompleteTextView)bodyView.findViewById(R.id.subject);
			final EditText note = (EditText)bodyView.findViewById(R.id.note);
			final Switch myself = (Switch)bodyView.findViewById(R.id.myself);
			final Switch urgent = (Switch)bodyView.findViewById(R.id.urgent);
			final boolean urgentEveryone = Props.get(globalParams(), URGENT, false);

			final Def last = new Def();
			photoParams = (TextView)bodyView.findViewById(R.id.params);
			photoImage = (ImageView)bodyView.findViewById(R.id.camera);

			// The default end date is the 30th entry, or the last one if there are fewer. With 60
			// dates it is index 29, with 10 dates index 9, and with none it is null.
			last.e_date = (dates.isEmpty() ? null : simple_t.ID( dates.get( java.lang.Math.min(dates.size(), 30) - 1 ) ) );
			// Each matching line overwrites last, so the line latest in the file wins. count >= 5
			// guarantees that columns 2 to 4 exist.
			new PlainText(baseContext(), JournalManager.journalName(DOCTYPE), "/profile/logs"){
				@Override
				protected boolean onParseLine(int position, String[] array, int count){
					if( position > 0 && count >= 5 ){
						if( Global.compareID(account_id, array[1]) ){
							last.b_date = array[2];
							last.e_date = array[3];
							last.type = array[4];
						}
					}
					return true;
				}
			}.load();
			
			subject.addTextChangedListener(new    Watcher.TW(){
				@Override
				protected void onRefresh(String str){
					doc.subject = str;
					changeStatus();
				} 
			});
			subject.setAdapter(new AutocompletesAdapter(retail_names));
			
			note.addTextChangedListener(new    Watcher.TW(){
				@Override
				protected void onRefresh(String str){
					doc.note = str;
					changeStatus();
				} 
			});
			
			// Changing the begin date also refreshes the alert, because the urgent message embeds
			// that date.
			b_date.setOnItemSelectedListener(new    Watcher.SW(){
				@Override
				protected void onRefresh(Object obj){ 
					doc.b_date = (simple_t.Data)obj;
					changeStatus();
					invalidateMessage();
				} 
			});
			e_date.setOnItemSelectedListener(new    Watcher.SW(){
				@Override
				protected void onRefresh(Object obj){ 
					doc.e_date = (simple_t.Data)obj;
					changeStatus();
				} 
			});			
			types.setOnItemSelectedListener(new    Watcher.SW(){
				@Override
				protected void onRefresh(Object obj){ 
					doc.type = (simple_t.Data)obj;
					changeStatus();
				} 
			});
			
			// Unless urgentEveryone is set, urgent is allowed only with myself on. Turning myself
			// off first unchecks urgent, and that fires urgent's own listener. The alert is
			// refreshed only while urgent is on, because otherwise it has no text.
			myself.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton v, boolean checked){
					doc.myself = checked;
					if( !urgentEveryone ){
						if( !doc.myself && doc.urgent ){
							urgent.setChecked(false);
						}
						enableView(urgent, doc.myself);
					}
					if( doc.urgent ){
						invalidateMessage();
					}
					changeStatus();
				}
			});

			urgent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton v, boolean checked){
					doc.urgent = checked;
					changeStatus();
					invalidateMessage();
				}
			});
			
			// With no photo, a tap takes a picture, stores it and shows it. Once a photo exists, a
			// tap opens it for viewing instead.
			photoImage.setOnClickListener(new OnAtomicClickListener(){
				@Override
				public void onSafeClick(View v){
					if( doc.photo.isEmpty() )
						takePicture(new TermHostCallback(){
							@Override
							public void onPictureTaken(byte[] data, int orientation, float[] rotationAngles){
								doc.photo.set(data);
								setImageToLayout(photoImage, doc.photo);
								changeStatus();
								dismissPictureTaken();
							}
							@Override
							public int[] onCropPicture(int width, int height){ return null; }
						});
					else
						viewImage(doc.photo.get());
				}
			});

			// A long press asks for confirmation before deleting the photo. It returns true,
			// consuming the press even when there is no photo.
			photoImage.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick( View v ){
					if( !doc.photo.isEmpty() )
						MessageBox.show(context, R.string.attached_photo_delete1, 
							R.string.attached_photo_delete0, new MessageBox.CallbackImpl(){
						@Override
						public void onPositiveClick(){ 
							doc.photo.delete(); 
							setImageToLayout(photoImage, doc.photo);
							changeStatus();
						}
					});
					return true;
				}
			});

			// Initial urgent state from globalParams. The myself listener may change it again when
			// setChecked runs below.
			enableView(urgent, urgentEveryone);
			SimpleSpinnerAdapter.set(context, inflater, b_date, dates, last.b_date);
			SimpleSpinnerAdapter.set(context, inflater, e_date, dates, last.e_date);
			SimpleSpinnerAdapter.set(context, inflater, types, list, last.type);
			EditCleanupListener.set(subject);
			EditCleanupListener.set(note);
			// Runs after the listeners are attached, so a change of state here updates doc.myself
			// and the urgent switch.
			myself.setChecked( !Props.get(globalParams(), EVERYONE, false) );

			// Brings the alert and the Done button in line with the initial values.
			invalidateMessage();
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
		 * One PacketParams instance feeds both document_t and the journal. The journal line is
		 * what registeredDocuments counts and what the next form preselects from.
		 */
		@Override
		protected void onCloseDocument(){
			final Date now = new Date();
			final long doc_id = getDocId();
			final Location loc = myLoc().get();
			final PacketParams params = doc.getParams(now, loc, doc_id);
			document_t.getInstance(context, globalParams(), DOCTYPE).compile(now, params);
			user_document_t.getInstance(context, globalParams(), termParams(),
				doc.createdDate, DOCTYPE).compile(now, loc, doc_id, 0);
			JournalManager.getInstance(context, DOCTYPE).write(params);
			incrementDocumentCounter();
			Global.startServices(context, "docs");
		}

		/**
		 * Shows target_msg0 when myself is on and target_msg1 otherwise, formatted with the begin
		 * date id. When urgent is off, null is passed.
		 */
		private void invalidateMessage(){
			LabelTextView.set(bodyView, R.id.alert, doc.urgent ? 
				String.format(getString(doc.myself ? R.string.target_msg0 : R.string.target_msg1), 
					Global.strtodate(doc.b_date.id)) : null, true, true);
		}

		/**
		 * Shows the attached photo size in MiB (0 without a photo) and enables Done from isValid.
		 */
		private void changeStatus(){
			photoParams.setText(String.format(getString(R.string.attached_photo_size), 
				Float.valueOf(Global.toMiB(doc.photo.size()))));
			setDoneEnabled(doc.isValid());
		}
	}

	/**
	 * Journal values used to preselect the spinners. A null entry leaves the spinner's selection
	 * to SimpleSpinnerAdapter.
	 */
	private static class Def {
		String b_date = null; 
		String e_date = null;
		String type = null;
	}

	@Override
	public int getSupportedScreens(){ return MAIN_SCREEN_ACTIVITY; }

	/**
	 * Form state. Its fields are set only by DocumentView's listeners.
	 */
	private class Document extends DocumentData {
		final blob_t photo = blob_t.createInstance();
		simple_t.Data b_date = null;
		simple_t.Data e_date = null;
		simple_t.Data type = null;
		String subject = null;
		String note = null;
		boolean myself = false;
		boolean urgent = false;

		Document(){ 
			super(termParams(), new Date(), myLoc().get());
		}

		/**
		 * Adds the form fields to the base params. b_date and e_date are dereferenced here, so it
		 * relies on isValid having held.
		 */
		public PacketParams getParams(Date now, Location loc, long doc_id){
			PacketParams params = super.getParams(now, loc, doc_id);
			params.put("b_date", b_date.id, false);
			params.put("e_date", e_date.id, false);
			params.put("subject", subject, true);
			params.put("target_type_id", simple_t.ID(type), true);
			params.put("myself", myself);
			params.put("urgent", urgent);
			params.put("doc_note", note, true);
			params.put( photo );
			return params;
		}

		/**
		 * Requires all three spinners, a non-empty subject and a non-empty note, and an end id
		 * that does not sort before the begin id as strings. The photo is optional.
		 */
		public boolean isValid(){ 
			return type != null && e_date != null && b_date != null && e_date.id.compareTo(b_date.id) >= 0 
				&& !Global.isEmptyString(subject) && !Global.isEmptyString(note); 
		}

		/**
		 * Counts as empty when nothing is typed and no photo is attached. Spinners and switches
		 * are ignored.
		 */
		public boolean isEmpty(){ return Global.isEmptyString(subject) && Global.isEmptyString(note) && photo.isEmpty(); }
	}

}
