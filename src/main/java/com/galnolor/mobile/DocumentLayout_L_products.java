/*
 * Runs a three-tab screen for building a document from products: a document list, a filterable
 * product list and a camera barcode scanner. Subclasses supply the document rows, the row views,
 * click handling, validation and what attaching a found product means; this class owns the views,
 * tab switching, filtering and scan sessions. postInit must be called once after construction to
 * load the first product group and pick the opening tab. Filter runs, countdown ticks and scan-log
 * updates all go through one main-looper Handler so pending work can be cancelled. A scanned
 * barcode is looked up in barcodesIndex, and each hit is handed to attachProduct on the main
 * thread.
 */
package com.galnolor.mobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.galnolor.barcodescanner.CameraHandlerThread;
import com.galnolor.barcodescanner.ZXingScannerView;
import com.galnolor.mobile.datatypes.products_t;
import com.galnolor.mobile.datatypes.vf_products_t;
import com.galnolor.mobile.dialogs.MessageBox;
import com.galnolor.mobile.dialogs.ProductsHierarchyDialog;
import com.galnolor.mobile.listeners.EditCleanupListener;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class DocumentLayout_L_products implements TermPlugin.JobLayout {
    /**
     * Tab identifiers passed to switchTo; each one selects which of the three layouts is visible
     * and which tab is marked selected.
     */
    private static final int DOCUMENT_LAYOUT = 0;
    private static final int PRODUCTS_LAYOUT = 1;
    private static final int SCANNER_LAYOUT = 2;
    /**
     * The only symbologies handed to the scanner in the constructor; all belong to the EAN/UPC
     * retail family.
     */
    private static final List<BarcodeFormat> BARCODE_FORMATS = new ArrayList<BarcodeFormat>();

    static {
        BARCODE_FORMATS.add(BarcodeFormat.EAN_8);
        BARCODE_FORMATS.add(BarcodeFormat.EAN_13);
        BARCODE_FORMATS.add(BarcodeFormat.UPC_A);
        BARCODE_FORMATS.add(BarcodeFormat.UPC_E);
        BARCODE_FORMATS.add(BarcodeFormat.UPC_EAN_EXTENSION);
    }

    protected final Context context;
    protected final LayoutInflater inflater;

    /**
     * vf holds the selectable product groups; vf_data is the group currently shown, null until
     * postInit and replaced by every call to set.
     */
    private final vf_products_t.List vf;
    private vf_products_t.Data vf_data = null;
    protected final products_t.Index barcodesIndex;
    /**
     * Backs adapter1; set refills it from the chosen group, so the list never holds the group's
     * own list object.
     */
    protected products_t.List dataList = new products_t.List();

    private final Vibrator vib;
    protected final LinearLayout baseView;
    private final TextView backButton;
    private final View doneButton;
    private final View documentTab;
    private final View productsTab;
    private final View scannerTab;
    private final View documentLayout;
    private final View productsLayout;
    private final View scannerLayout;
    private final TextView vfView, qtyView;
    private final ListView listView0, listView1;
    private final EditText filterView;
    private final LinearLayout warningsLayout, facilitiesLayout;
    private final ZXingScannerView barcodeScanner;
    private final TextView extraView;
    private final TextView countdownView;
    private final TextView scannerLog;
    /**
     * Seconds left in the current scan session: set to 15 when a session starts and decremented on
     * every countdown tick.
     */
    private final AtomicInteger countdownValue = new AtomicInteger();
    /**
     * Recent scan results, newest first, each prefixed "+: " when found or "-: " when not; held to
     * at most 10 entries.
     */
    private final ArrayList<String> barcodeList = new ArrayList<String>();

    private final BaseAdapter adapter0, adapter1;

    /**
     * TreeMap keeps the banners ordered by key rather than by the order in which they were
     * attached.
     */
    private final Map<String, View> warningsArray = new TreeMap<String, View>();
    private final Map<String, View> facilitiesArray = new TreeMap<String, View>();

    /**
     * Shared by the filter, countdown and log runnables, so removeCallbacks can drop a pending
     * filter run or countdown tick.
     */
    private final Handler taskHandler = new Handler(Looper.getMainLooper());
    private final Runnable filterRunnable = new Runnable() {
        @Override
        public void run() {
            // Reapplies the current keywords to the group on screen and reloads the product list
            // from the result.
            vf_data.compile(filterParams());
            set(vf_data);
        }
    };

    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Trace from a start of 15: ticks show 15, 14 … 2 about one second apart; the tick
            // that reads 1 ends the session, so scanning stops roughly 14 seconds after it starts.
            int value = countdownValue.get();
            if (value <= 1) {
                suppressBarcodeScanning();
            } else {
                // Clearing before re-posting leaves at most one queued tick, so the countdown
                // cannot speed up.
                taskHandler.removeCallbacks(this);
                countdownView.setText(String.format("%1$d", value));
                taskHandler.postDelayed(countdownRunnable, 1000);
            }
            // Runs on both branches, so the counter reaches 0 after the session ends.
            countdownValue.decrementAndGet();
        }
    };

    private final Runnable logRunnable = new Runnable() {
        @Override
        public void run() {
            // One line per result, newest at the top.
            scannerLog.setText(TextUtils.join("\n", barcodeList));
        }
    };

    private final ZXingScannerView.ResultHandler scannerHandler = new ZXingScannerView.ResultHandler() {
        @Override
        public synchronized void handleResult(ZXingScannerView v, Result result) {
            String barcode = result.getText();
            Log.d("GALNOLOR", "barcode " + result.getText());
            // Each result ends the session, so one tap on the scanner area yields at most one
            // barcode.
            suppressBarcodeScanning();
            // A null result means the barcode is not in the index; the device then gives two short
            // buzzes (0 ms delay, 50 ms on, 20 ms off, 50 ms on, no repeat).
            final products_t.Data data = products_t.barcodeSearch(barcodesIndex, barcode);
            if (data != null) {
                barcodeList.add(0, "+: " + barcode);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        attachProduct(data);
                    }
                });
            } else {
                if (vib != null && vib.hasVibrator()) {
                    if (Build.VERSION.SDK_INT >= 26) {
                        vib.vibrate(VibrationEffect.createWaveform(new long[]{0, 50, 20, 50}, -1));
                    } else {
                        vib.vibrate(new long[]{0, 50, 20, 50}, -1);
                    }
                }
                barcodeList.add(0, "-: " + barcode);
            }
            // Adding at index 0 pushes the oldest entry to index 10 once there are 11, and
            // removing it keeps the list at 10.
            if (barcodeList.size() > 10) {
                barcodeList.remove(10);
            }
            taskHandler.post(logRunnable);
        }
    };

    public DocumentLayout_L_products(Context context, LayoutInflater inflater, vf_products_t.List vf, products_t.Index barcodesIndex, int title_rid) {
        // The scanner tab and the tap-to-scan listener are enabled only when the index has at
        // least one entry.
        boolean isBarcodeSupported = barcodesIndex != null && !barcodesIndex.isEmpty();
        this.context = context;
        this.inflater = inflater;
        this.vf = vf;
        this.barcodesIndex = barcodesIndex;

        vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // Inflated without a parent; subclasses can append more content through setBodyView.
        this.baseView = (LinearLayout) inflater.inflate(R.layout.document_list_products, null);
        backButton = (TextView) baseView.findViewById(R.id.back);
        doneButton = baseView.findViewById(R.id.done);
        documentTab = baseView.findViewById(R.id.documentTab);
        productsTab = baseView.findViewById(R.id.productsTab);
        scannerTab = baseView.findViewById(R.id.scannerTab);

        documentLayout = baseView.findViewById(R.id.documentLayout);
        productsLayout = baseView.findViewById(R.id.productsLayout);
        scannerLayout = baseView.findViewById(R.id.scannerLayout);

        barcodeScanner = baseView.findViewById(R.id.barcodeScanner);
        extraView = (TextView) baseView.findViewById(R.id.extraInfo);
        listView0 = (ListView) baseView.findViewById(R.id.documentList);
        listView1 = (ListView) baseView.findViewById(R.id.productsList);
        vfView = (TextView) baseView.findViewById(R.id.vf_name);
        qtyView = (TextView) baseView.findViewById(R.id.qty);
        filterView = (EditText) baseView.findViewById(R.id.filterView);
        warningsLayout = (LinearLayout) baseView.findViewById(R.id.warningsLayout);
        facilitiesLayout = (LinearLayout) baseView.findViewById(R.id.facilitiesLayout);

        countdownView = baseView.findViewById(R.id.counter);
        scannerLog = baseView.findViewById(R.id.scannerLog);

        backButton.setText(title_rid);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        documentTab.setOnClickListener(new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View view) {
                switchTo(DOCUMENT_LAYOUT);
            }
        });

        productsTab.setOnClickListener(new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View view) {
                switchTo(PRODUCTS_LAYOUT);
            }
        });

        scannerTab.setOnClickListener(new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View view) {
                switchTo(SCANNER_LAYOUT);
            }
        });

        // Every call goes to an abstract method, so the subclass decides the document list's
        // contents; item ids are just positions.
        adapter0 = new BaseAdapter() {
            public int getCount() {
                return docRows();
            }

            public Object getItem(int position) {
                return docItem(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                return docView(position, convertView, parent);
            }
        };

        listView0.addFooterView(new View(context));
        listView0.setEmptyView(baseView.findViewById(R.id.emptyDocument));
        listView0.setAdapter(adapter0);
        listView0.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public synchronized void onItemClick(AdapterView<?> l, View v, int position, long id) {
                docItemClick(l, v, position, id);
            }
        });
        listView0.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
                return docItemLongClick(l, v, position, id);
            }
        });

        EditCleanupListener.set(filterView);
        // Each text change restarts a two-second delay before filtering; the search key filters at
        // once and hides the keyboard.
        filterView.addTextChangedListener(new Watcher.TW() {
            @Override
            protected void onRefresh(String filterValue) {
                startFilterTask(true);
            }
        });
        filterView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int action, KeyEvent event) {
                if (action == EditorInfo.IME_ACTION_SEARCH) {
                    startFilterTask(false);
                    SoftKeyboard.hide(context, baseView);
                }
                // Returning false leaves the editor action to the default handling as well.
                return false;
            }
        });

        adapter1 = new BaseAdapter() {
            public int getCount() {
                return dataList == null ? 0 : dataList.size();
            }

            public Object getItem(int position) {
                return dataList.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                return prodView(position, convertView, parent);
            }
        };

        listView1.addFooterView(new View(context));
        listView1.setEmptyView(baseView.findViewById(R.id.emptyResults));
        listView1.setAdapter(adapter1);
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public synchronized void onItemClick(AdapterView<?> l, View v, int position, long id) {
                prodItemClick(l, v, position, id);
            }
        });
        listView1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
                // Positions are used directly as indexes into dataList.
                viewProductImage(dataList.get(position));
                return true;
            }
        });
        baseView.findViewById(R.id.vf).setOnClickListener(new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View v) {
                baseView.clearFocus();
                SoftKeyboard.hide(context, baseView);
                // The dialog gets the current group and keywords; the group it reloads replaces
                // the one on screen through set.
                new ProductsHierarchyDialog(context, inflater, vf, vf_data, filterParams()) {
                    @Override
                    protected void onReload(Object data) {
                        set((vf_products_t.Data) data);
                    }
                }.show();
            }
        });

        scannerTab.setEnabled(isBarcodeSupported);
        barcodeScanner.setFormats(BARCODE_FORMATS);
        // Tapping the scanner area toggles a scan session; without barcode support no listener is
        // installed.
        scannerLayout.setOnClickListener(isBarcodeSupported ? new OnAtomicClickListener() {
            @Override
            public void onSafeClick(View v) {
                // A null result handler is taken to mean no session is running, so the tap starts
                // one; otherwise the tap ends it.
                if (barcodeScanner.getResultHandler() == null) {
                    countdownValue.set(15);
                    barcodeScanner.setLaserEnabled(true);
                    barcodeScanner.startScanning(scannerHandler);
                    countdownView.setVisibility(View.VISIBLE);
                    // A zero delay runs the first tick at once, so 15 appears immediately.
                    taskHandler.postDelayed(countdownRunnable, 0);
                } else {
                    suppressBarcodeScanning();
                }
            }
        } : null);
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    @Override
    public View get() {
        return baseView;
    }

    @Override
    public void onResume() {
        // The camera is started or stopped only while the scanner tab is selected; the other tabs
        // leave it closed.
        if (scannerTab.isSelected()) {
            if (isCameraPermitted()) {
                barcodeScanner.startCamera();
            } else {
                Toast.makeText(context, R.string.camera_notpermitted, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onPause() {
        if (scannerTab.isSelected()) {
            suppressBarcodeScanning();
            barcodeScanner.stopCamera();
        }
    }

    protected abstract View docView(int position, View convertView, ViewGroup parent);

    protected abstract View prodView(int position, View convertView, ViewGroup parent);

    protected abstract int docRows();

    protected abstract Object docItem(int position);

    protected abstract void docItemClick(AdapterView<?> l, View v, int position, long id);

    protected abstract void prodItemClick(AdapterView<?> l, View v, int position, long id);

    protected abstract void viewProductImage(products_t.Data data);

    protected abstract boolean isEmptyDocument();

    protected abstract boolean isValidDocument();

    protected abstract void onCloseDocument();

    protected abstract Spanned extraInfo();

    protected abstract void attachProduct(products_t.Data data);

    protected abstract boolean docItemLongClick(AdapterView<?> l, View v, int position, long id);

    /**
     * Appends below the existing children of the root layout.
     */
    protected void setBodyView(View view) {
        baseView.addView(view);
    }

    protected void setDoneEnabled(boolean enabled) {
        doneButton.setEnabled(enabled);
    }

    protected void setTitle(String title) {
        backButton.setText(title);
    }

    /**
     * Ends any scan session, closes the camera and drops a pending filter run so nothing fires
     * after the screen is left.
     */
    protected void back() {
        if (scannerTab.isSelected()) {
            suppressBarcodeScanning();
            barcodeScanner.stopCamera();
        }
        taskHandler.removeCallbacks(filterRunnable);
    }

    /**
     * Does nothing unless isValidDocument; after confirmation onCloseDocument runs before back,
     * then a confirmation toast appears.
     */
    protected void close() {
        if (isValidDocument()) {
            MessageBox.show(context, R.string.ondone_msg0, R.string.ondone_caption, new MessageBox.CallbackImpl() {
                @Override
                public void onPositiveClick() {
                    onCloseDocument();
                    back();
                    Toast.makeText(context, R.string.ondone_msg1, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * A confirmation is asked for only when the document has content; an empty document is left at
     * once.
     */
    protected void cancel() {
        if (!isEmptyDocument()) {
            MessageBox.show(context, R.string.oncancel_msg, R.string.oncancel_caption, new MessageBox.CallbackImpl() {
                @Override
                public void onPositiveClick() {
                    back();
                }
            });
        } else {
            back();
        }
    }

    /**
     * Kept out of the constructor because it calls abstract subclass methods, which must see fully
     * built subclass state; it opens the first group in vf with no filter.
     */
    protected void postInit() {
        vf_data = vf.get(0);
        vf_data.compile();
        set(vf_data);

        // With 3 document rows the document tab opens; with 0 the products tab opens so the user
        // can start adding.
        switchTo(this.docRows() > 0 ? DOCUMENT_LAYOUT : PRODUCTS_LAYOUT);
        refreshDocument();
    }

    protected void refreshDocument() {
        adapter0.notifyDataSetChanged();
        extraView.setText(extraInfo());
    }

    protected void refreshProducts() {
        adapter1.notifyDataSetChanged();
    }


    private boolean isCameraPermitted() {
        // Runtime permissions exist from API 23; below that the camera permission is granted at
        // install time.
        return Build.VERSION.SDK_INT < 23 || context.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * With delay, every call cancels the pending run and waits 2000 ms, so typing "milk" runs the
     * filter once, two seconds after the last key; without delay it runs on the next loop pass.
     */
    private void startFilterTask(boolean delay) {
        taskHandler.removeCallbacks(filterRunnable);
        if (delay) {
            taskHandler.postDelayed(filterRunnable, 2000);
        } else {
            taskHandler.postDelayed(filterRunnable, 0);
        }
    }

    private String[] filterParams() {
        // "red apple" becomes ["red", "apple"]; blank or all-space input gives null.
        String keywords = filterView.getEditableText().toString().trim();
        // search keywords must be greater than 0 symbol
        return keywords.length() > 0 ? keywords.split(" ") : null;
    }

    /**
     * Returns false and changes nothing for a null group; otherwise applies the current keywords
     * to it, shows it and moves to the products tab.
     */
    protected boolean redirectTo(vf_products_t.Data data) {
        if (data == null) {
            return false;
        }
        data.compile(filterParams());
        set(data);
        switchTo(PRODUCTS_LAYOUT);
        return true;
    }

    /**
     * Shows the group's name and product count: a group with 1250 products shows
     * Global.fmtInteger(1250), and an empty one shows a dash; the list then scrolls back to the
     * top.
     */
    private void set(vf_products_t.Data data) {
        dataList.clear();
        dataList.addAll(data.products);
        vf_data = data;
        vfView.setText(data.descr);
        if (data.products.isEmpty()) {
            qtyView.setText(R.string.dash);
        } else {
            qtyView.setText(Global.fmtInteger(data.products.size()));
        }
        adapter1.notifyDataSetChanged();
        listView1.setSelection(0);
    }

    /**
     * Each branch does nothing if its tab is already selected. Leaving for the document or
     * products tab ends any scan session and closes the camera. The keyboard is hidden in every
     * case.
     */
    private void switchTo(int layout) {
        if (layout == DOCUMENT_LAYOUT) {
            if (!documentTab.isSelected()) {
                documentLayout.setVisibility(View.VISIBLE);
                documentTab.setSelected(true);
                productsLayout.setVisibility(View.GONE);
                productsTab.setSelected(false);
                scannerLayout.setVisibility(View.GONE);
                scannerTab.setSelected(false);
                suppressBarcodeScanning();
                barcodeScanner.stopCamera();
            }
        } else if (layout == PRODUCTS_LAYOUT) {
            if (!productsTab.isSelected()) {
                documentLayout.setVisibility(View.GONE);
                documentTab.setSelected(false);
                productsLayout.setVisibility(View.VISIBLE);
                productsTab.setSelected(true);
                scannerLayout.setVisibility(View.GONE);
                scannerTab.setSelected(false);
                suppressBarcodeScanning();
                barcodeScanner.stopCamera();
            }
        } else if (layout == SCANNER_LAYOUT) {
            if (!scannerTab.isSelected()) {
                // Without camera permission the tabs stay as they were and only a toast is shown.
                if (isCameraPermitted()) {
                    documentLayout.setVisibility(View.GONE);
                    documentTab.setSelected(false);
                    productsLayout.setVisibility(View.GONE);
                    productsTab.setSelected(false);
                    scannerTab.setSelected(true);
                    // The scanner layout becomes visible only once the camera preview has started.
                    barcodeScanner.startCamera(new CameraHandlerThread.OnPreviewStartedListener() {
                        @Override
                        public void onPreviewStarted() {
                            scannerLayout.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    Toast.makeText(context, R.string.camera_notpermitted, Toast.LENGTH_LONG).show();
                }
            }
        }
        SoftKeyboard.hide(context, baseView);
    }

    /**
     * Ends a scan session without closing the camera: laser off, decoding stopped, countdown
     * hidden and its pending tick dropped.
     */
    private void suppressBarcodeScanning() {
        barcodeScanner.setLaserEnabled(false);
        barcodeScanner.stopScanning();
        countdownView.setVisibility(View.INVISIBLE);
        taskHandler.removeCallbacks(countdownRunnable);
    }

    /**
     * An existing key keeps its first view; a second attach with the same key is ignored and the
     * layout is not rebuilt.
     */
    protected void attachWarningView(String key, View view) {
        if (!warningsArray.containsKey(key)) {
            warningsArray.put(key, view);
            updateWarningsLayout();
        }
    }

    protected void detachWarningView(String key) {
        if (warningsArray.containsKey(key)) {
            warningsArray.remove(key);
            updateWarningsLayout();
        }
    }

    protected boolean containsWarningView(String key) {
        return warningsArray.containsKey(key);
    }

    /**
     * Rebuilds from scratch on each change; every warning, the last included, is followed by a
     * delimiter.
     */
    private void updateWarningsLayout() {
        if (warningsArray.isEmpty()) {
            warningsLayout.setVisibility(View.GONE);
            warningsLayout.removeAllViews();
        } else {
            warningsLayout.setVisibility(View.VISIBLE);
            warningsLayout.removeAllViews();
            for (Map.Entry<String, View> entry : warningsArray.entrySet()) {
                warningsLayout.addView(entry.getValue());
                warningsLayout.addView(inflater.inflate(R.layout.delimiter2, warningsLayout, false));
            }
        }
    }

    /**
     * Same rules as the warnings: the first view attached under a key is kept and each change
     * rebuilds the whole layout.
     */
    protected void attachFacilityView(String key, View view) {
        if (!facilitiesArray.containsKey(key)) {
            facilitiesArray.put(key, view);
            updateFacilitiesLayout();
        }
    }

    protected void detachFacilityView(String key) {
        if (facilitiesArray.containsKey(key)) {
            facilitiesArray.remove(key);
            updateFacilitiesLayout();
        }
    }

    protected boolean containsFacilityView(String key) {
        return facilitiesArray.containsKey(key);
    }

    /**
     * Delimiters go only between entries: three facilities give view, delimiter, view, delimiter,
     * view.
     */
    private void updateFacilitiesLayout() {
        if (facilitiesArray.isEmpty()) {
            facilitiesLayout.setVisibility(View.GONE);
            facilitiesLayout.removeAllViews();
        } else {
            facilitiesLayout.setVisibility(View.VISIBLE);
            facilitiesLayout.removeAllViews();
            boolean attach = false;
            for (Map.Entry<String, View> entry : facilitiesArray.entrySet()) {
                if (attach) {
                    facilitiesLayout.addView(inflater.inflate(R.layout.delimiter2, facilitiesLayout, false));
                }
                attach = true;
                facilitiesLayout.addView(entry.getValue());

            }
        }
    }
}
