/*
 * Registers a piece of equipment for the current account. The tile built in onCreate shows how
 * many equipment rows with status "new" the journal already holds for the account, and a tap
 * starts MainLoader. MainLoader runs execute in the background to load equipment types, ownership
 * types and the account's registered equipment, then hands the result to afterExecute, which opens
 * DocumentView. DocumentView fills a Document from spinners, text fields, a photo and a barcode
 * scanner tab, and blocks serial numbers already registered. On close it compiles the document,
 * writes it to the journal and starts the "docs" services.
 */
package com.galnolor.mobile.terminals;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.galnolor.barcodescanner.CameraHandlerThread;
import com.galnolor.barcodescanner.ZXingScannerView;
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
import com.galnolor.mobile.datatypes.document_t;
import com.galnolor.mobile.datatypes.equipments_t;
import com.galnolor.mobile.datatypes.simple_t;
import com.galnolor.mobile.datatypes.user_document_t;
import com.galnolor.mobile.dialogs.MessageBox;
import com.galnolor.mobile.listeners.EditCleanupListener;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class term_equipment extends TermPlugin {
	public static final String DOCTYPE = "equipment";
    private static final String ROW_STATUS = "new";
    /**
     * Mode values passed to switchTo and compared there with ==, so only these two values change
     * the layout.
     */
    private static final int DOCUMENT_LAYOUT = 0x01; /* 0001 */
    private static final int SCANNER_LAYOUT = 0x02; /* 0010 */

    /**
     * Formats handed to the scanner view in the DocumentView constructor; the scanner is limited
     * to these symbologies.
     */
    private static final List<BarcodeFormat> BARCODE_FORMATS = new ArrayList<>();

    static {
        BARCODE_FORMATS.add(BarcodeFormat.EAN_8);
        BARCODE_FORMATS.add(BarcodeFormat.EAN_13);
        BARCODE_FORMATS.add(BarcodeFormat.UPC_A);
        BARCODE_FORMATS.add(BarcodeFormat.UPC_E);
        BARCODE_FORMATS.add(BarcodeFormat.UPC_EAN_EXTENSION);
        BARCODE_FORMATS.add(BarcodeFormat.CODE_39);
        BARCODE_FORMATS.add(BarcodeFormat.CODE_93);
        BARCODE_FORMATS.add(BarcodeFormat.CODE_128);
        BARCODE_FORMATS.add(BarcodeFormat.QR_CODE);
        BARCODE_FORMATS.add(BarcodeFormat.DATA_MATRIX);
    }

	@Override
	protected View onCreate() {
		// Counted from the journal on every tile creation, so a document closed earlier shows up
		// the next time the tile is built.
		final int ar = registeredEquipments();
		View view = inflateBaseView(R.layout.plugin_text1_cookie);
		LabelTextView.set(view, R.id.text1, R.string.equipment_title0);
		// A zero count passes null instead of the text "0".
		LabelTextView.set(view, R.id.text2, ar == 0 ? null : Global.fmtInteger(ar), true);
		view.setOnClickListener(new OnAtomicClickListener(){
				@Override
				public void onSafeClick(View v){
					// Takes a new loader on each tap; the work itself runs in
					// MainLoader.doInBackground via execute.
					new MainLoader(term_equipment.this).execute();
				}
			});
		return view;
	}

	private void afterExecute(Container cnt){
		// Without at least one equipment type the form cannot become valid, because
		// Document.isValid needs a type, so a notice is shown instead of the form.
		if( cnt.equipment_types != null && !cnt.equipment_types.isEmpty() ){
			switchToMainLayout(new DocumentView(cnt));
		}else{
			Toast.makeText(baseContext(), R.string.equipment_notice1, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs on the loader's background thread. The two type lists are loaded first because
	 * equipments_t.Load takes them as arguments along with the account id.
	 */
	private Container execute(){
		Context ctx = baseContext();
		String account_id = Props.get(termParams(), "account.id", null);
        Container cnt = new Container();
		cnt.equipment_types = simple_t.Load(ctx, "equipment_types");
        cnt.ownership_types = simple_t.Load(ctx, "ownership_types");
        cnt.ar = equipments_t.Load(ctx, account_id, cnt.equipment_types, cnt.ownership_types);
        return cnt;
	}

	private int registeredEquipments(){
		final AtomicInteger ar = new AtomicInteger();
		final String account_id = Props.get(termParams(), "account.id", null);
		// Scans the journal file for DOCTYPE and counts matching rows through the AtomicInteger,
		// since the anonymous parser can only change a final captured object.
		new PlainText(baseContext(), JournalManager.journalName(DOCTYPE), "/profile/logs"){
			@Override
			protected boolean onParseLine(int lineNum, String[] row, int cols){
				if( lineNum > 0 && cols >= 10 && Global.compareID(account_id, row[1]) && Global.compareID(row[9], ROW_STATUS) ){
					ar.incrementAndGet();
				}
				return true;
			}
		} .load();
		return ar.get();
	}

	@Override
	public int getSupportedScreens(){
		return MAIN_SCREEN_ACTIVITY;
	}

    private class DocumentView extends DocumentLayout {

        private View bodyView;
        private View documentTab;
        private View scannerTab;
        private Spinner typeView;
        private Spinner ownershipView;
        private EditText serialView;
        private EditText noteView;
        private TextView extraView;
        private TextView photoParams;
        private ImageView photoImage;
        private View documentLayout;
        private View scannerLayout;
        private ZXingScannerView barcodeScanner;
        private View alertView;
        private TextView countdownView;
        private TextView scannerLog;

        /**
         * Equipment already registered for the account; is() looks serial numbers up here.
         */
        private equipments_t.List registered;
        private Vibrator vib;
        /**
         * Holds the form's current values; every field listener writes into it and then calls
         * changeStatus.
         */
        private final Document doc = new Document();
        /**
         * Seconds left in a scanning session; set to 15 when scanning starts and lowered once per
         * countdown tick.
         */
        private final AtomicInteger countdownValue = new AtomicInteger();
        /**
         * Recent scan results, newest at index 0, capped at 10 entries by handleResult.
         */
        private final ArrayList<String> barcodeList = new ArrayList<>();
        /**
         * Bound to the main looper so that UI updates posted from the scanner callback run on the
         * UI thread.
         */
        private Handler taskHandler = new Handler(Looper.getMainLooper());

        private final Runnable countdownRunnable = new Runnable(){
            @Override
            public void run(){
                final int progress = countdownValue.get();
                // Trace from 15: ticks one second apart show 15, 14 … 2, and on the tick that
                // reads 1 scanning stops. A session therefore lasts about 14 seconds. The
                // decrement below runs in both branches.
                if( progress <= 1 ){
                    suppressBarcodeScanning();
                }else{
                    // Drops any tick that is still queued before posting the next one, so only one
                    // tick is ever pending.
                    taskHandler.removeCallbacks(this);
                    countdownView.setText(String.format("%1$d", progress));
                    taskHandler.postDelayed(countdownRunnable, 1000);
                }
                countdownValue.decrementAndGet();
            }
        };

        private final Runnable logRunnable = new Runnable(){
            @Override
            public void run(){
                scannerLog.setText(TextUtils.join("\n", barcodeList));
            }
        };

        private final ZXingScannerView.ResultHandler scannerHandler = new ZXingScannerView.ResultHandler(){
            @Override
            public synchronized void handleResult(ZXingScannerView view, final Result rawResult){
                Log.d("GALNOLOR", String.format("S/N: %1$s (%2$s)", rawResult.getText(), rawResult.getBarcodeFormat()));
                suppressBarcodeScanning();
                // A serial that is already registered is not copied into the form. Instead it
                // gives a double vibration (0 ms delay, 50 ms on, 20 ms off, 50 ms on, no repeat),
                // a "!: " log entry and a notice.
                if( is(rawResult.getText()) ){
                    if( vib != null && vib.hasVibrator() ){
                        // The VibrationEffect API exists only from API 26; older devices use the
                        // deprecated pattern overload with the same timings.
                        if( Build.VERSION.SDK_INT >= 26 ){
                            vib.vibrate(VibrationEffect.createWaveform(new long[]{0, 50, 20, 50}, -1));
                        }else{
                            vib.vibrate(new long[]{0, 50, 20, 50}, -1);
                        }
                    }
                    barcodeList.add(0, ("!: " + rawResult.getText()));
                    Toast.makeText(context, R.string.equipment_notice2, Toast.LENGTH_LONG).show();
                }else{
                    // A new serial is logged with "+: ", and the form is filled and shown through
                    // the main-thread handler.
                    barcodeList.add(0, ("+: " + rawResult.getText()));
                    taskHandler.post(new Runnable(){
                        @Override
                        public void run(){
                            serialView.setText(rawResult.getText());
                            switchTo(DOCUMENT_LAYOUT);
                        }
                    });
                }
                // Each call adds one entry, so the list is at most 11 long here and removing index
                // 10 (the oldest) brings it back to 10.
                if( barcodeList.size() > 10 ){
                    barcodeList.remove(10);
                }
                taskHandler.post(logRunnable);
            }
        };

        public DocumentView(Container cnt){
            super(baseContext(), layoutInflater(), R.string.equipment_title0);
            bodyView = inflater.inflate(R.layout.term_equipment, null);
            setBodyView(bodyView);
            // Read once; it is used at the end of the constructor to show how many pieces of
            // equipment are registered.
            final String totalFormat = context.getString(R.string.equipment_total);

            registered = cnt.ar;
            vib = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

            documentTab = baseView.findViewById(R.id.document);
            scannerTab = baseView.findViewById(R.id.scanner);
            typeView = (Spinner) bodyView.findViewById(R.id.types);
            ownershipView = (Spinner) bodyView.findViewById(R.id.ownerships);
            serialView = (EditText) bodyView.findViewById(R.id.serial_number);
            noteView = (EditText) bodyView.findViewById(R.id.note);
            extraView = (TextView) bodyView.findViewById(R.id.extraInfo);
            photoParams = (TextView) bodyView.findViewById(R.id.params);
            photoImage = (ImageView) bodyView.findViewById(R.id.camera);

            documentLayout = baseView.findViewById(R.id.documentLayout);
            scannerLayout = baseView.findViewById(R.id.scannerLayout);
            barcodeScanner = (ZXingScannerView) baseView.findViewById(R.id.barcodeScanner);
            alertView = bodyView.findViewById(R.id.alert);
            countdownView = (TextView) baseView.findViewById(R.id.counter);
            scannerLog = (TextView) baseView.findViewById(R.id.scannerLog);

            // Tabs

            documentTab.setOnClickListener(new OnAtomicClickListener(){
                @Override
                public void onSafeClick(View v){
                    switchTo(DOCUMENT_LAYOUT);
                }
            });

            scannerTab.setOnClickListener(new OnAtomicClickListener(){
                @Override
                public void onSafeClick(View v){
                    switchTo(SCANNER_LAYOUT);
                }
            });

            // document fields

            serialView.addTextChangedListener(new Watcher.TW(){
                @Override
                protected void onRefresh(String value){
                    // Trimmed so that surrounding spaces neither enter the document nor defeat the
                    // lookup for registered serials.
                    doc.serial_number = value.trim();
                    changeStatus();
                }
            });

            noteView.addTextChangedListener(new Watcher.TW(){
                @Override
                protected void onRefresh(String value){
                    doc.note = value.trim();
                    changeStatus();
                }
            });

            typeView.setOnItemSelectedListener(new Watcher.SW(){
                @Override
                protected void onRefresh(Object o){
                    doc.equipment_type = (simple_t.Data)o;
                    changeStatus();
                }
            });

            ownershipView.setOnItemSelectedListener(new Watcher.SW(){
                @Override
                protected void onRefresh(Object o){
                    doc.ownership_type = (simple_t.Data)o;
                    changeStatus();
                }
            });

            // photo

            photoImage.setOnClickListener(new OnAtomicClickListener(){
                @Override
                public void onSafeClick(View v){
                    hideSoftKeyboard(bodyView);
                    // Without a photo a tap starts the camera; with a photo it opens the stored
                    // image for viewing.
                    if( doc.photo.isEmpty() ){
                        takePicture(new TermHostCallback(){
                            @Override
                            public void onPictureTaken(byte[] data, int orientation, float[] rotationAngles){
                                // The captured bytes replace the photo blob; the status is
                                // refreshed so the photo size and Done state follow.
                                doc.photo.set(data);
                                setImageToLayout(photoImage, doc.photo);
                                changeStatus();
                                dismissPictureTaken();
                            }

                            @Override
                            public int[] onCropPicture(int width, int height){
                                return null;
                            }
                        });
                    }else{
                        viewImage(doc.photo.get());
                    }
                }
            });

            photoImage.setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View v){
                    // A long press deletes the photo only after confirmation. Returning true
                    // consumes the long press even when there is no photo.
                    if( !doc.photo.isEmpty() ){
                        MessageBox.show(context, R.string.attached_photo_delete1, R.string.attached_photo_delete0, new MessageBox.CallbackImpl(){
                            @Override
                            public void onPositiveClick(){
                                doc.photo.delete();
                                setImageToLayout(photoImage, doc.photo);
                                changeStatus();
                            }
                        });
                    }
                    return true;
                }
            });

            // scanner

            barcodeScanner.setFormats(BARCODE_FORMATS);
            scannerLayout.setOnClickListener(new OnAtomicClickListener(){
                @Override
                public void onSafeClick(View v){
                    switchTo(DOCUMENT_LAYOUT);
                }
            });

            scannerLayout.setOnClickListener(new OnAtomicClickListener(){
                @Override
                public void onSafeClick(View view){
                    // A null result handler is treated as "not scanning": the tap then starts a
                    // 15-second session with laser and countdown, and otherwise stops the current
                    // one.
                    if( barcodeScanner.getResultHandler() == null ){
                        countdownValue.set(15);
                        barcodeScanner.setLaserEnabled(true);
                        barcodeScanner.startScanning(scannerHandler);
                        countdownView.setVisibility(View.VISIBLE);
                        taskHandler.postDelayed(countdownRunnable, 0L);
                    }else{
                        suppressBarcodeScanning();
                    }
                }
            });

            // init and check

            LabelTextView.set(extraView, String.format(totalFormat, cnt.ar.size()));
            // Spinner adapters are set after the listeners, so the first selections reach doc
            // through the same listeners.
            SimpleSpinnerAdapter.set(context, inflater, typeView, cnt.equipment_types);
            SimpleSpinnerAdapter.set(context, inflater, ownershipView, cnt.ownership_types);
            EditCleanupListener.set(serialView);
            EditCleanupListener.set(noteView);
            // Sets the initial alert, photo size text and Done state before the document tab is
            // shown.
            changeStatus();
            switchTo(DOCUMENT_LAYOUT);
        }

        @Override
        protected boolean isValidDocument(){
            // Agrees with the Done state from changeStatus: the form must be valid and its serial
            // must not be registered.
            return !is(doc.serial_number) && doc.isValid();
        }

        @Override
        protected boolean isEmptyDocument(){
            return doc.isEmpty();
        }

        @Override
        protected void onResumeDocument(){
            // The camera is restarted only if the user left the activity while on the scanner tab.
            if( scannerTab.isSelected() ){
                if( isCameraPermitted() ){
                    barcodeScanner.startCamera();
                }else{
                    Toast.makeText(context, R.string.camera_notpermitted, Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onPauseDocument(){
            // Stops both the scan session and the camera so neither keeps running while paused.
            if( scannerTab.isSelected() ){
                suppressBarcodeScanning();
                barcodeScanner.stopCamera();
            }
        }

        @Override
        protected void onBackDocument(){
            if( scannerTab.isSelected() ){
                suppressBarcodeScanning();
                barcodeScanner.stopCamera();
            }
            hideSoftKeyboard(bodyView);
            switchToMainLayout();
        }

        @Override
        protected void onCloseDocument(){
            // One timestamp, docId and location are shared by the packet, the user document and
            // the journal row.
            final Date date = new Date();
            final long docId = getDocId();
            final Location location = myLoc().get();
            final PacketParams params = doc.getParams(date, location, docId);
            document_t.getInstance(context, globalParams(), DOCTYPE).compile(date, params);
            user_document_t.getInstance(context, globalParams(), termParams(), doc.createdDate, DOCTYPE).compile(date, location, docId, 0);
            // Save document as journal
            params.put("_rowStatus", ROW_STATUS, false);
            JournalManager.getInstance(context, DOCTYPE).write(params);
            // Increment document counter
            incrementDocumentCounter();
            // Update documents
            Global.startServices(context, "docs");
        }

        private boolean isCameraPermitted(){
            // Before API 23 the camera permission is granted at install time, so only newer
            // versions check at runtime.
            return (Build.VERSION.SDK_INT < 23) ? true : context.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        }

        private void changeStatus(){
            // alreadyRegistered is true when the serial is already registered; the alert shows then and
            // Done stays disabled.
            final boolean alreadyRegistered = is(doc.serial_number);
            photoParams.setText(String.format(getString(R.string.attached_photo_size), Global.toMiB(doc.photo.size())));
            alertView.setVisibility(alreadyRegistered ? View.VISIBLE : View.GONE);
            setDoneEnabled( !alreadyRegistered && doc.isValid() );
        }

        private void switchTo(int mode){
            if( mode == DOCUMENT_LAYOUT ){
                // Switching to the tab that is already selected does nothing; leaving the scanner
                // stops scanning and the camera and clears focus.
                if( !documentTab.isSelected() ){
                    documentLayout.setVisibility(View.VISIBLE);
                    documentTab.setSelected(true);
                    scannerLayout.setVisibility(View.GONE);
                    scannerTab.setSelected(false);
                    suppressBarcodeScanning();
                    barcodeScanner.stopCamera();
                    baseView.clearFocus();
                }
            }else if( mode == SCANNER_LAYOUT ){
                if( !scannerTab.isSelected() ){
                    // Without camera permission the tabs stay as they are and only a notice is
                    // shown.
                    if( isCameraPermitted() ){
                        hideSoftKeyboard(bodyView);
                        documentLayout.setVisibility(View.GONE);
                        documentTab.setSelected(false);
                        scannerTab.setSelected(true);
                        // The scanner layout is made visible only once the camera preview has
                        // started.
                        barcodeScanner.startCamera(new CameraHandlerThread.OnPreviewStartedListener(){
                            @Override
                            public void onPreviewStarted(){
                                scannerLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    }else{
                        Toast.makeText(context, R.string.camera_notpermitted, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        private boolean is(String serial_number){
            // An empty serial is never treated as registered, and neither is any serial while the
            // registered list is null.
            return  !Global.isEmptyString(serial_number) &&
                    registered != null && registered.containsSerialNumber(serial_number);
        }

        private void suppressBarcodeScanning(){
            barcodeScanner.setLaserEnabled(false);
            barcodeScanner.stopScanning();
            countdownView.setVisibility(View.INVISIBLE);
            // Also cancels any pending countdown tick, so a stopped session does not resume
            // counting.
            taskHandler.removeCallbacks(countdownRunnable);
        }
    }

	/**
	 * Carries the loader's results from the background thread to afterExecute.
	 */
	private static class Container {
		simple_t.List equipment_types = null;
		simple_t.List ownership_types = null;
		equipments_t.List ar = null;
	}

	private static class MainLoader extends DataLoader<Container> {
		/**
		 * Holds the plugin only weakly; if it is gone, doInBackground returns null and
		 * afterExecute is skipped.
		 */
		private final WeakReference<term_equipment> ref;

		private MainLoader(term_equipment host){
			super(host.baseContext());
			this.ref = new WeakReference<>(host);
		}

		@Override
		protected Container doInBackground(){
			term_equipment host = ref.get();
            return host != null ? host.execute() : null;
		}

		@Override
		protected void onPostExecute(Container cnt){
			term_equipment host = ref.get();
			if( host != null ) host.afterExecute(cnt);
			super.onPostExecute(cnt);
		}
	}

	private class Document extends DocumentData {
        /**
         * Photo bytes; isValid requires them, and getParams attaches them to the packet.
         */
        final blob_t photo = blob_t.createInstance();
		simple_t.Data equipment_type = null;
		simple_t.Data ownership_type = null;
		String serial_number = null;
        String note = null;

		Document(){
			// Creation time and location are taken when the view is built; onCloseDocument passes
			// createdDate to user_document_t.
			super(termParams(), new Date(), myLoc().get());
		}

		@Override
		public PacketParams getParams(Date date, Location loc, long docId){
			PacketParams params = super.getParams(date, loc, docId);
			// Each closed document gets a new random id: a UUID with its hyphens removed, giving
			// 32 hex digits.
			params.put("equipment_id", UUID.randomUUID().toString().replaceAll("-", ""), false);
			params.put("equipment_type_id", simple_t.ID(equipment_type), true);
			params.put("ownership_type_id", simple_t.ID(ownership_type), true);
			params.put("serial_number", serial_number, true);
            params.put("doc_note", note, true);
			params.put("deleted", false);
            params.put(photo);
			return params;
		}

		@Override
		public boolean isValid(){
			// A type, a serial and a photo are required; ownership type and note are optional.
			return equipment_type != null && !Global.isEmptyString(serial_number) && !photo.isEmpty();
		}

		@Override
		public boolean isEmpty(){
			// Spinner selections are ignored here, so a form with only a type picked still counts
			// as empty.
			return Global.isEmptyString(serial_number) && Global.isEmptyString(note) && photo.isEmpty();
		}
	}
}
