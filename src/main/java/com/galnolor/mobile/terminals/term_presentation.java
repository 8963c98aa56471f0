/*
 * Provides a terminal plugin whose tile shows how many presentation journal lines belong to the
 * current account. Tapping the tile opens a form for reporting a presentation given with the
 * loaded training materials. The form keeps its state in a Document: participant count, note, up
 * to four photos and the set of checked materials. Every edit calls changeStatus, which refreshes
 * the photo-size label and enables the done button only while the document is valid. Closing the
 * form compiles a document carrying the photo blobs, a user-document record and a journal line,
 * then increments the document counter.
 */
package com.galnolor.mobile.terminals;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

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
import com.galnolor.mobile.Watcher;
import com.galnolor.mobile.datatypes.blob_t;
import com.galnolor.mobile.datatypes.document_t;
import com.galnolor.mobile.datatypes.training_materials_t;
import com.galnolor.mobile.datatypes.user_document_t;
import com.galnolor.mobile.dialogs.MessageBox;
import com.galnolor.mobile.listeners.EditCleanupListener;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class term_presentation extends TermPlugin {
	/**
	 * Sizes both the photo array and the ImageView array; the constructor wires exactly four
	 * camera views, so a different value needs matching layout ids.
	 */
	private static final int MAX_PHOTOS = 4;
	private static final String DOCTYPE = "presentation";

	@Override
	protected View onCreate() {
		int pres = registeredDocuments();

		View view = inflateBaseView(R.layout.plugin_text1_cookie);

		LabelTextView.set(view, R.id.text1, R.string.presentation_title);
		// A count of zero passes null instead of formatted "0".
		LabelTextView.set(view, R.id.text2, pres == 0 ? null : Global.fmtInteger(pres), true);

		view.setOnClickListener( new OnAtomicClickListener(){
			public void onSafeClick(View view){ 
				Context context = baseContext();
				// Materials are reloaded on every tap; a null or empty list shows a toast instead
				// of opening the form.
				training_materials_t.List tms = training_materials_t.Load(context);
				if( tms != null && !tms.isEmpty() ){
					switchToMainLayout(new DocumentView(tms));
				}else{
					Toast.makeText(context, R.string.presentation_empty, Toast.LENGTH_LONG).show();
				}
			}
		});
		return view;
	}

	/**
	 * Counts journal lines whose second column matches the account id, skipping the first line and
	 * lines with fewer than two columns; e.g. a header plus three lines, two matching, yields 2.
	 * The AtomicInteger is a mutable holder the anonymous parser can update.
	 */
	private int registeredDocuments(){
		final AtomicInteger result = new AtomicInteger();
		final String account_id = Props.get(termParams(), "account.id", null);
		new PlainText( baseContext(), JournalManager.journalName(DOCTYPE), "/profile/logs" ) {
			protected boolean onParseLine( int i, String[] s, int l ){
				if( i > 0 && l >= 2 && Global.compareID(account_id, s[1]) ){
					result.incrementAndGet();
				}
				return true;
			}
		}.load();
		return result.get();
	}

	private class DocumentView extends DocumentLayout {
		private final Document doc;
		private final TextView photoParams;
		private final View bodyView;
		private final ImageView[] photoImages = new ImageView[ MAX_PHOTOS ];

		DocumentView( training_materials_t.List tms ){
			super(baseContext(), layoutInflater(), R.string.presentation_title);
			doc = new Document(tms);

			bodyView = inflater.inflate(R.layout.term_presentation, null);
			setBodyView(bodyView);

			EditText participants = (EditText)bodyView.findViewById(R.id.participants);
			EditText notes = (EditText)bodyView.findViewById(R.id.note);
			photoParams = (TextView)bodyView.findViewById(R.id.params);
			photoImages[0] = (ImageView)bodyView.findViewById(R.id.camera0);
			photoImages[1] = (ImageView)bodyView.findViewById(R.id.camera1);
			photoImages[2] = (ImageView)bodyView.findViewById(R.id.camera2);
			photoImages[3] = (ImageView)bodyView.findViewById(R.id.camera3);

			participants.addTextChangedListener( new Watcher.TW() {
				protected void onRefresh( String s ){
					// The parsed count feeds isValid, which requires more than zero participants.
					doc.participants = Global.strtoi(s);
					changeStatus();
				}
			});

			notes.addTextChangedListener(new Watcher.TW() {
				protected void onRefresh( String s ){
					doc.note = s;
					changeStatus();
				}
			});

			// Each slot gets a fresh blob before its view is wired, so changeStatus, getParams,
			// getBlobs and existPhoto can read every slot without null checks.
			for( int i = 0; i < doc.photos.length; i++ ){
				doc.photos[i] = blob_t.createInstance();
				preparePhotoView(photoImages[i], doc.photos[i]);
			}

			// Built after doc exists because each row reads and writes doc.checkedMaterials.
			createMaterialsLayout(bodyView, R.id.training_meterials, doc.tms);

			EditCleanupListener.set( participants );
			EditCleanupListener.set( notes );

			// Initial call shows the size label and leaves done disabled until the form is valid.
			changeStatus();
		}

		protected boolean isValidDocument(){
			return doc.isValid();
		}

		protected boolean isEmptyDocument(){
			return doc.isEmpty();
		}

		protected void onBackDocument(){
			hideSoftKeyboard(bodyView);
			switchToMainLayout();
		}

		/**
		 * One date, doc_id and location are shared by all three records so they describe the same
		 * document.
		 */
		protected void onCloseDocument(){
			final Date date = new Date();
			final long doc_id = getDocId();
			final Location loc = myLoc().get();
			final PacketParams params = doc.getParams(date, loc, doc_id);


			document_t
			.getInstance(this.context, globalParams(), DOCTYPE)
			.compile(date, params, null, doc.getBlobs());

			user_document_t
			.getInstance(this.context, globalParams(), termParams(), 
				doc.createdDate, DOCTYPE)
			.compile(date, loc, doc_id, 0);

			JournalManager
			.getInstance(this.context, DOCTYPE)
			.write(params);

			incrementDocumentCounter();
		}

		private View createMaterialLayout(final training_materials_t.Data d){
			View view = inflater.inflate(R.layout.check, null);
			final Switch check = (Switch)view.findViewById(R.id.check);
			TextView text = (TextView)view.findViewById(R.id.text1);
			LabelTextView.set(text, d.descr);
			// Only materials with content get the expand icon and a click handler; opening one
			// also checks it, which fires the check listener and refreshes status.
			if( d.blob != null ){
				text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.moredown, 0);
				view.setOnClickListener( new OnAtomicClickListener(){
					public void onSafeClick(View view){
						if( Global.compareID(d.content_type,  "application/pdf") ){
							viewPdf(d.blob);
						}else if( Global.compareID(d.content_type,  "video/mp4")  ){
							viewVideo(d.blob);
						}else if( Global.compareID(d.content_type,  "image/jpeg") ){
							viewImage(d.blob);
						}else if( Global.compareID(d.content_type,  "application/zip")  ){
							viewZht(DOCTYPE, d.tm_id, d.blob);
						}else{
							// Even an unrecognised content type still reaches the setChecked call
							// below.
							Toast.makeText(context, R.string.unknown_content, Toast.LENGTH_LONG).show();
						}
						check.setChecked(true);
					}
				});
			}
			check.setTag(d);
			// Initial state is set before the listener is attached, so it does not trigger
			// changeStatus.
			check.setChecked( doc.checkedMaterials.is(d.tm_id) );
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				public void onCheckedChanged(CompoundButton button, boolean checked){
					doc.checkedMaterials.set(d.tm_id, checked);
					changeStatus();
				}

			});
			return view;
		}

		private void createMaterialsLayout( LinearLayout el, training_materials_t.List tms ){
			if( tms != null && !tms.isEmpty() ){
				final int size = tms.size();
				for( int i = 0; i < size; i++ ){
					el.addView( createMaterialLayout(tms.get(i)) );
					// A delimiter follows every row, including the last.
					el.addView( inflater.inflate(R.layout.delimiter1, null) );
				}
			}else{
				// With no materials the whole section is hidden.
				el.setVisibility(View.GONE);
			}
		}

		private void createMaterialsLayout( View view, int el, training_materials_t.List tms ){
			createMaterialsLayout((LinearLayout)view.findViewById(el), tms);
		}

		private void preparePhotoView( final ImageView view, final blob_t blob ){
			view.setOnClickListener( new OnAtomicClickListener(){
				public void onSafeClick(View v){
					// A tap on an empty slot takes a picture; a tap on a filled slot shows the
					// stored image.
					if( blob.isEmpty() ){
						takePicture( new TermHostCallback() {
							public void onPictureTaken( byte[] buff, int orientation, float[] rotationAngles ){
								blob.set(buff);
								setImageToLayout(view, blob);
								changeStatus();
								dismissPictureTaken();
							}
							public int[] onCropPicture( int width, int height ){
								return null;
							}
						});
					}else{
						viewImage(blob.get());
					}
				}
			});

			// Long press deletes only after confirmation and only for a filled slot; it returns
			// true either way, consuming the event.
			view.setOnLongClickListener( new View.OnLongClickListener(){

				public boolean onLongClick(View v){
					if( !blob.isEmpty() ){
						MessageBox.show(context, R.string.attached_photo_delete1, R.string.attached_photo_delete0, new MessageBox.CallbackImpl(){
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

		private void changeStatus(){
			long size = 0;
			// Sums the size of every slot; e.g. 1.5 MiB and 0.5 MiB of photos give a 2 MiB label.
			for( int i = 0; i < doc.photos.length; i++ ){
				size += doc.photos[i].size();
			}

			photoParams.setText( String.format(getString(R.string.attached_photo_size), Global.toMiB(size)) );

			setDoneEnabled( doc.isValid() );
		}

	}

	private class Document extends DocumentData {
		final blob_t[] photos = new blob_t[ MAX_PHOTOS ];
		final CheckListContainer checkedMaterials = new CheckListContainer();
		final training_materials_t.List tms;
		int participants = 0;
		String note = null;

		Document( training_materials_t.List tms ){
			super(termParams(), new Date(), myLoc().get());
			this.tms = tms;
		}

		public PacketParams getParams( Date createdDate, Location location, long doc_id ){
			final PacketParams params = super.getParams(createdDate, location, doc_id);
			int photoCount = 0;
			for( int i = 0; i < photos.length; i++ ){
				if( !photos[i].isEmpty() ){
					photoCount++;
				}
			}
			// Counts the same non-empty photos that getBlobs attaches, so the count matches the
			// blobs sent.
			params.put("blobs", photoCount);
			// tm_ids is null when no materials list was given.
			params.put("tm_ids", tms == null ? null : checkedMaterials.dump(), true);
			params.put("participants", participants);
			params.put("doc_note", note, true);
			return params;
		}

		public ArrayList<PacketParams> getBlobs(){
			final ArrayList<PacketParams> params = super.getBlobs();
			for( final blob_t b : photos ){
				if( !b.isEmpty() ){
					PacketParams p = new PacketParams();
					p.put(b);
					params.add( p );
				}
			}
			return params;
		}

		public boolean isValid(){
			// Materials are required only when a non-empty list exists, participants always; e.g.
			// three materials, none checked, five participants is invalid.
			return (tms == null || tms.isEmpty() || checkedMaterials.checkedCount() > 0) && participants > 0;
		}

		public boolean isEmpty(){
			// Empty means nothing was entered at all, unlike isValid, which asks for specific
			// fields.
			return participants == 0 && checkedMaterials.checkedCount() == 0 
			&& Global.isEmptyString(note) && !existPhoto();
		}

		private boolean existPhoto(){
			for( int i = 0; i < photos.length; i++ ){
				if( !photos[i].isEmpty() ){
					return true;
				}
			}
			return false;
		}

	}

	public int getSupportedScreens(){
		return MAIN_SCREEN_ACTIVITY;
	}
}
