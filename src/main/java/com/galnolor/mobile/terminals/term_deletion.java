/*
 * Shows a tile that lets the user file a deletion request for the current account, with a note and
 * an optional photo. A tap opens the editor only when the journal has no deletion entry for the
 * account and the account profile is neither locked nor hidden; otherwise it shows a toast. In the
 * editor, listeners update one shared Document and call changeStatus, which refreshes the photo
 * size label and the Done state. Closing builds the params once, compiles the document and user
 * document records, writes the journal and increments the counter.
 */
package com.galnolor.mobile.terminals;

import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.galnolor.mobile.Watcher;
import com.galnolor.mobile.datatypes.accounts_t;
import com.galnolor.mobile.datatypes.blob_t;
import com.galnolor.mobile.datatypes.document_t;
import com.galnolor.mobile.datatypes.profile_t;
import com.galnolor.mobile.datatypes.user_document_t;
import com.galnolor.mobile.dialogs.MessageBox;
import com.galnolor.mobile.listeners.EditCleanupListener;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class term_deletion extends TermPlugin {
	public static final String DOCTYPE = "deletion";
	private String account_id = null;
	
	@Override
	protected View onCreate() {
		View root = inflateBaseView(R.layout.plugin_text1_cookie);
		account_id = Props.get(termParams(), "account.id", null);
		// The count is computed once here and captured by the click listener, so the tap check
		// uses this value until onCreate runs again.
		int count = registeredDocuments();
		LabelTextView.set(root, R.id.text1, R.string.deletion_title);
		LabelTextView.set(root, R.id.text2, count == 0 ? null : Global.fmtInteger(count), true);
		root.setOnClickListener(new OnAtomicClickListener() {
			@Override
			public void onSafeClick(View v) {
				// The profile is loaded again on every tap, so the locked and hidden flags reflect
				// its current state.
				final accounts_t.Data accounts = profile_t.Load(baseContext(), account_id);
				if( count > 0 || accounts.locked || accounts.hidden ){
					Toast.makeText(baseContext(), R.string.deletion_exist, Toast.LENGTH_LONG).show();
				}else{
					switchToMainLayout(new DocumentView(accounts));
				}
			};
		});
		return root;	
	}
	
	private int registeredDocuments(){
		final AtomicInteger count = new AtomicInteger();
		new PlainText(baseContext(), JournalManager.journalName("deletion"), "/profile/logs" ){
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
		private final Document doc = new Document();
		private final View bodyView = inflater.inflate(R.layout.term_deletion, null);
		private final ImageView photoImage;
		private final TextView photoParams;
		
		@SuppressWarnings("deprecation")
		DocumentView( accounts_t.Data data ){
			super(baseContext(), layoutInflater(), R.string.deletion_title);
			setBodyView(bodyView);
		
			EditText note = (EditText) bodyView.findViewById(R.id.note);
			photoParams = (TextView)bodyView.findViewById(R.id.params); 			
			photoImage = (ImageView)bodyView.findViewById(R.id.camera);

			// When the account has a code, the label shows "code: descr", for example code A1 and
			// descr Shop give "A1: Shop"; with an empty code it shows descr alone.
			LabelTextView.set(bodyView, R.id.descr, Global.isEmptyString(data.code)? data.descr : String.format("%1$s: %2$s", data.code, data.descr));
			LabelTextView.set(bodyView, R.id.address, data.address, true);
			
			// set document note listener:
			note.addTextChangedListener(new Watcher.TW(){
				@Override
				protected void onRefresh(String t) {
					// Each edit stores the note and re-checks validity, so Done follows typing.
					doc.note = t;
					changeStatus();
				}
			});
			
			// set camera listener:
			photoImage.setOnClickListener(new OnAtomicClickListener(){
				@Override
				public void onSafeClick(View v) {				
					// A tap with no photo starts the camera and a tap with a photo views it, so
					// replacing a photo needs a long-press delete first.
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
					// Deletion is offered only when a photo exists; returning true consumes the
					// long press either way.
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
			
			// Date and location come from close time, not from the Document's creation. The same
			// params object feeds both the document compile and the journal write.
			PacketParams params = doc.getParams(date, loc, doc_id);
			document_t.getInstance(context, globalParams(), DOCTYPE).compile(date, params);
			user_document_t.getInstance( context, globalParams(), termParams(), doc.createdDate, DOCTYPE).compile(date, loc, doc_id, 0);
			JournalManager.getInstance(context, DOCTYPE).write(params);
			incrementDocumentCounter();
		}
		
		@SuppressWarnings("deprecation")
		private void changeStatus(){
			// Shows the attached photo size in MiB, including zero when no photo is attached.
			photoParams.setText(String.format(getString(R.string.attached_photo_size), Global.toMiB(doc.photo.size())));
			setDoneEnabled(doc.isValid());
		}
	}
	
	private class Document extends DocumentData {
		final blob_t photo = blob_t.createInstance();
		String note = null;
		
		Document(){
			super(termParams(), new Date(), myLoc().get());
		}
			
		@Override
		public PacketParams getParams(Date date, Location loc, long doc_id) {
			PacketParams params = super.getParams(date, loc, doc_id);
			params.put("doc_note", note, true);
			params.put(photo);
			return params;
		}
		
		@Override
		public boolean isValid() {
			// A deletion is valid once it has a non-empty note or a photo, with no minimum length.
			// This is exactly the negation of isEmpty.
			return ( Global.isEmptyString(note) && photo.isEmpty() ) ? false : true;
		}
		
		@Override
		public boolean isEmpty() {
			return Global.isEmptyString(note) && photo.isEmpty();
		}
	}
}
