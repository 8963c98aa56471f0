/*
 * Shows a main-screen tile with the number of comment documents in the journal for the current
 * account, and opens an editor for a new comment when tapped. In the editor, listeners on the type
 * spinner, the note field and the camera image all write into one shared Document and then call
 * changeStatus. changeStatus updates the photo size label and enables Done only while
 * Document.isValid holds. Closing the editor builds the packet params once. It passes them to both
 * the document compiler and the journal, then compiles the user document record and increments the
 * document counter.
 */
package com.galnolor.mobile.terminals;

import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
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
import com.galnolor.mobile.adapters.SimpleSpinnerAdapter;
import com.galnolor.mobile.datatypes.blob_t;
import com.galnolor.mobile.datatypes.document_t;
import com.galnolor.mobile.datatypes.simple_t;
import com.galnolor.mobile.datatypes.user_document_t;
import com.galnolor.mobile.dialogs.MessageBox;
import com.galnolor.mobile.listeners.EditCleanupListener;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class term_comment extends TermPlugin {
	private static final String DOCTYPE = "comment";
	
	@Override
	protected View onCreate() {
		// The count is computed only when onCreate runs, so the badge keeps this value for the
		// life of the tile view.
		int registeredDocuments = registeredDocuments();
		
		View root = inflateBaseView(R.layout.plugin_text1_cookie);
		LabelTextView.set(root, R.id.text1, R.string.comment_title);
		// Zero passes null instead of a formatted number, so no count is formatted when the
		// account has no journal entries.
		LabelTextView.set(root, R.id.text2, registeredDocuments == 0 ? null : Global.fmtInteger(registeredDocuments), true);
		root.setOnClickListener(new OnAtomicClickListener() {
			@Override
			public void onSafeClick(View v) {
				switchToMainLayout(new DocumentView());
			};
		});
		
		return root;	
	}
	
	private int registeredDocuments(){
		// An AtomicInteger is used because the anonymous parser can only capture effectively final
		// locals and still needs a counter it can change.
		final AtomicInteger count = new AtomicInteger();
		// The account id comes from the terminal parameters, with null as the fallback when the
		// key is absent.
		final String account_id = Props.get(termParams(), "account.id", null);
		new PlainText(baseContext(), JournalManager.journalName(DOCTYPE), "/profile/logs" ){
			@Override
			protected boolean onParseLine(int line, String[] values, int size) {
				if( line > 0 && size >= 2 ){
					if( Global.compareID(account_id, values[1]) ){
						count.incrementAndGet();
					}
				}
				return true;
			}
		}.load();
		return count.get();
	}
	
	@Override
	public int getSupportedScreens() {
		return MAIN_SCREEN_ACTIVITY;
	}

	private class DocumentView extends DocumentLayout {	
		/**
		 * The Document is created together with the view, so its creation date and location are
		 * fixed when the editor opens, not when it is closed.
		 */
		private final Document doc = new Document();
		private final View bodyView = inflater.inflate(R.layout.term_comment, null);
		private final ImageView photoImage;
		private final TextView photoParams;
		
		@SuppressWarnings("deprecation")
		DocumentView(){
			super(baseContext(), layoutInflater(), R.string.comment_title);
			setBodyView(bodyView);
		
			Spinner types = (Spinner)bodyView.findViewById(R.id.types);			
			EditText note =  (EditText)bodyView.findViewById(R.id.note);
			TextView noticeView = (TextView)bodyView.findViewById(R.id.alert);
			photoParams = (TextView)bodyView.findViewById(R.id.params); 			
			photoImage = (ImageView)bodyView.findViewById(R.id.camera);
			
			// set document note listener:
			note.addTextChangedListener(new Watcher.TW(){
				@Override
				protected void onRefresh(String t) {
					// Each text change stores the note and re-checks validity, so the Done button
					// follows typing.
					doc.note = t;
					changeStatus();
				}
			});
			
			// set comment types listener:
			types.setOnItemSelectedListener(new Watcher.SW(){
				@Override
				protected void onRefresh(Object object) {
					// Parameter 2 of the selected type is shown as the notice text. Parameters 0
					// and 1 drive the rules in Document.isValid.
					doc.type = (simple_t.Data)object;
					LabelTextView.set(noticeView, simple_t.param(doc.type, 2), true, false);
					changeStatus();
				}
			});
			
			// set camera listener:
			photoImage.setOnClickListener(new OnAtomicClickListener(){
				@Override
				public void onSafeClick(View v) {				
					// A tap with no photo starts the camera; a tap with a photo only views it.
					// Replacing a photo therefore needs a long-press delete first.
					if( doc.photo.isEmpty() ){
						takePicture(new TermHostCallback() {
							@Override
							public int[] onCropPicture(int width, int height) {
								return null;
							}
							
							@Override
							public void onPictureTaken(byte[] data, int orientation, float[] rotationAngles) {
								doc.photo.set(data);
								setImageToLayout(photoImage, doc.photo);
								changeStatus();
								dismissPictureTaken();
							}
						});
					}else{
						viewImage( doc.photo.get() );
					}
				}
			});
			
			// set camera longclick:
			photoImage.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					// Deletion is offered only when a photo exists. Returning true consumes the
					// long press in both cases, so no ordinary click follows it.
					if( ! doc.photo.isEmpty() ){
						MessageBox.show(context, R.string.attached_photo_delete1, R.string.attached_photo_delete0, new MessageBox.CallbackImpl(){
							@Override
							public void onPositiveClick() {
								doc.photo.delete();
								setImageToLayout(photoImage, doc.photo);
								changeStatus();
							}
						});
					}
					return true;
				}
			});

			// set the comment type spinner:
			SimpleSpinnerAdapter.set(context, inflater, types, simple_t.Load(context, "comment_types"));
			
			EditCleanupListener.set(note);
			
			// change the current status:
			changeStatus();
		}	
		
		@Override
		protected boolean isValidDocument() {
			return doc.isValid();
		}

		@Override
		protected boolean isEmptyDocument() {
			return doc.isEmpty();
		}

		@Override
		protected void onBackDocument() {
			hideSoftKeyboard(bodyView);
			switchToMainLayout();
		}

		@Override
		protected void onCloseDocument() {
			Date date = new Date();
			long doc_id = getDocId();
			Location loc = myLoc().get();
			
			// Date and location are taken at close time and may differ from the Document's
			// creation values. One params object feeds both the document compile and the journal
			// write, so both get the same fields.
			PacketParams params = doc.getParams(date, loc, doc_id);
			document_t.getInstance(context, globalParams(), DOCTYPE).compile(date, params);
			user_document_t.getInstance( context, globalParams(), termParams(), doc.createdDate, DOCTYPE).compile(date, loc, doc_id, 0);
			JournalManager.getInstance(context, DOCTYPE).write(params);
			incrementDocumentCounter();
		}
		
		@SuppressWarnings("deprecation")
		private void changeStatus(){
			// The attached photo size is shown in MiB, so an empty blob shows its zero size.
			photoParams.setText(String.format(getString(R.string.attached_photo_size), Global.toMiB(doc.photo.size())));
			setDoneEnabled(doc.isValid());
		}
	}
	
	private class Document extends DocumentData {
		final blob_t photo = blob_t.createInstance();
		simple_t.Data type = null;
		String note = null;
		
		Document(){
			super(termParams(), new Date(), myLoc().get());
		}
			
		@Override
		public PacketParams getParams(Date date, Location loc, long doc_id) {
			PacketParams params = super.getParams(date, loc, doc_id);
			params.put("comment_type_id", simple_t.ID(type), true);
			params.put("doc_note", note, true);
			params.put(photo);
			return params;
		}
		
		@Override
		public boolean isValid() {
			// These rules apply only when the type has at least two parameters. Parameter 0 is
			// parsed as the minimum note length and parameter 1 as the photo-required flag. For
			// example, with a minimum of 10, a 5-character note fails here, and a 12-character
			// note passes this check.
			if( type != null && type.params != null && type.params.length >= 2 ){
				final int min_note_chars = Global.strtoi( type.params[0] );
				final boolean required_photo = Global.strtob( type.params[1] );
				if( min_note_chars > 0 ){
					if( note == null || min_note_chars > note.length() ){
						return false;
					}
				}
				if( required_photo ){
					if( photo.isEmpty() ){
						return false;
					}
				}
			}
			// Once the type rules pass, the document is rejected only when nothing at all is set.
			// A selected type with no limits is valid even with an empty note and no photo.
			return ( type == null && Global.isEmptyString(note) && photo.isEmpty() ) ? false : true;
		}
		
		@Override
		public boolean isEmpty() {
			// The type is ignored here, so a document with only a type selected still counts as
			// empty, even though isValid may accept it.
			return Global.isEmptyString(note) && photo.isEmpty();
		}
	}
}
