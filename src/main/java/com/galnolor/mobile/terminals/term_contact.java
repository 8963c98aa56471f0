/*
 * Lets a user record a new contact and, when needed, a signed consent PDF, then saves it to the
 * app's document stores and to a journal. The tile built by onCreate shows how many journal rows
 * for this account carry the "new" status, and tapping it opens DocumentView, the entry form. The
 * form fills an inner Document and recomputes after every edit whether it is valid and whether a
 * signature is required. On close, a form that needs a signature runs signConsent: it unpacks a
 * per-country consent archive and builds the PDF with _PDFWriter. Overlay views then step the user
 * through review, signing and final review before the signed bytes come back through
 * OnSignatureListener.
 */
package com.galnolor.mobile.terminals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galnolor.mobile.ConfigurationParser;
import com.galnolor.mobile.DocumentData;
import com.galnolor.mobile.DocumentLayout;
import com.galnolor.mobile.Global;
import com.galnolor.mobile.JournalManager;
import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.PacketParams;
import com.galnolor.mobile.PlainText;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TermHost;
import com.galnolor.mobile.TermHostCallback2;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.Visibility;
import com.galnolor.mobile.Watcher;
import com.galnolor.mobile.adapters.SimplePromptedSpinnerAdapter;
import com.galnolor.mobile.datatypes.document_t;
import com.galnolor.mobile.datatypes.lifecycle_t;
import com.galnolor.mobile.datatypes.simple_t;
import com.galnolor.mobile.datatypes.user_document_t;
import com.galnolor.mobile.listeners.EditCleanupListener;
import com.galnolor.mobile.listeners.OnAtomicClickListener;
import com.galnolor.mobile.views.MaskedEditText;
import com.galnolor.mobile.views.SignatureView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.hpdf.PdfDocument;
import org.hpdf.PdfFont;
import org.hpdf.PdfPage;

/**
 * Terminal plugin for contacts; DOCTYPE names both the journal read by registeredContacts and the
 * documents compiled by onCloseDocument.
 */
public class term_contact extends TermPlugin {
	public static final String DOCTYPE = "contact";
	/**
	 * Boolean keys looked up in the global parameters through DocumentView.is, defaulting to
	 * false; they switch the start-year field and the cohort list on.
	 */
	public static final String START_YEAR = DOCTYPE + "->start_year";
	public static final String COHORT = DOCTYPE + "->cohort";
	/**
	 * Width of the accepted start-year window, counted back from the current calendar year.
	 */
	public static final int STARTYEAR_DEPTH = 40;
	/**
	 * Status written into each journal row by onCloseDocument and matched by registeredContacts,
	 * so only rows saved here are counted.
	 */
	private static final String ROW_STATUS = "new";

	public term_contact(){
		super();
	}

	@Override
	protected View onCreate(){
		// The count is read synchronously from the journal file before the tile is inflated, so
		// each tile rebuild rescans the whole journal.
		int registered = registeredContacts();
		View v = inflateBaseView(R.layout.plugin_text1_cookie);
		LabelTextView.set(v, R.id.text1, R.string.contact_title0);
		// Zero is passed as null rather than "0", so an empty journal gives no count text;
		// otherwise the number is formatted by Global.fmtInteger.
		LabelTextView.set(v, R.id.text2, (registered == 0) ? null : Global.fmtInteger(registered), true);
		v.setOnClickListener(new OnAtomicClickListener(){
			public void onSafeClick(View v){
				switchToMainLayout(new DocumentView());
			}
		});
		return v;
	}

	/**
	 * Counts journal lines whose account column matches this terminal's "account.id" parameter and
	 * whose status column matches ROW_STATUS; the callback returns true for every line, so parsing
	 * never stops early.
	 */
	private int registeredContacts(){
		// AtomicInteger serves as a mutable counter that the anonymous parser class can capture as
		// a final local.
		final AtomicInteger registeredContacts = new AtomicInteger();
		final String account_id = Props.get(termParams(), "account.id", null);
		new PlainText(baseContext(), JournalManager.journalName(DOCTYPE), "/profile/logs"){
			protected boolean onParseLine(int line_idx, String[] row, int length){
				if( line_idx > 0 ){ // skip header line
					// Rows with fewer than 20 columns are skipped, so reading row[19] can never go
					// out of bounds.
					if( length >= 20 && Global.compareID(account_id, row[1] ) && Global.compareID(row[19], ROW_STATUS) ){ /* row[19] - status, row[1] - account_id */
						registeredContacts.incrementAndGet();
					}
				}
				return true;
			}
		}.load();
		return registeredContacts.get();
	}

    /**
     * Callbacks from the consent flow: accept hands over the final PDF bytes with the choices it
     * was built with; reject is called from either back button that abandons signing.
     */
    public abstract static class OnSignatureListener {
        public abstract void onAcceptedConsent(byte[] bytes, boolean isInformingCollectionAllowed, String country);
        public abstract void onRejectedConsent();
    }

    /**
     * Line sink for _dumpTextFile: writeLine runs once per text line in file order, and after runs
     * once at the end with the number of lines.
     */
    private abstract static class _OnLineListener {
        abstract void writeLine(String s);
        abstract void after(int outputLinesCount);
    }

    /**
     * Streams a text file line by line into the listener, decoding with the platform default
     * charset. If reading fails, the IOException propagates and after is not called, but the
     * stream is still closed.
     */
    private static void _dumpTextFile(File f, _OnLineListener listener) throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));
            String str;
            int lineNo = 0;
            while ((str = bufferedReader.readLine()) != null) {
                listener.writeLine(str);
                lineNo++;
            }
            // An empty file still reaches after with 0, which the writers use to skip their
            // trailing gap.
            listener.after(lineNo);
        } finally {
            if( fis != null ){
                try { fis.close(); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Uses the ISO country code of the mobile network the phone is registered on, not the device
     * locale. Returns null when there is no telephony service or no code, for example on a device
     * without a SIM.
     */
    public static String consentCountryCode(Context ctx){
        TelephonyManager manager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String netCntry = (manager == null) ? null : manager.getNetworkCountryIso();
        // Upper-casing with Locale.ENGLISH keeps the result independent of the user's locale, so
        // "tr" always becomes "TR" and matches the archive name.
        return (netCntry != null) ? netCntry.toUpperCase(Locale.ENGLISH) : null;
    }

    /**
     * The archive name is built exactly as in signConsent, e.g. "DE" gives consent-DE.zip in the
     * app root directory.
     */
    public static boolean consentExist(Context ctx, String countryCode){
        return Global.getFile(Global.getRootDir(ctx),
                String.format("consent-%1$s.zip", countryCode)
        ).isFile();
    }


    /**
     * Entry point of the consent flow. It unpacks consent-<country>.zip into a fresh temp
     * directory, builds the PDF and shows the viewer, then deletes the directory again. It returns
     * true only when the PDF produced bytes. The signing steps run later in button callbacks, so a
     * true result means the viewer opened, not that consent was given.
     */
    public static boolean signConsent(TermHost host, String countryCode, String signatory, String uuid, boolean isInformingCollectionAllowed, OnSignatureListener listener){
        Context ctx = host.baseContext();
	    boolean result = false;

	    File rootDir = Global.getRootDir(ctx), tempDir = Global.getTempDir(ctx);
        File consentZip = Global.getFile(rootDir, String.format("consent-%1$s.zip", countryCode) );
        File consentDir = Global.getFile(tempDir, String.format("consent-%1$s", countryCode) );

        try {
            if( !consentZip.isFile() )
                throw new InternalError(String.format("%1$s: missing zip file with consent data (%2$s).", consentZip.getName(), consentZip.getAbsolutePath() ));

            // drop all unpacked document from tmp directory:
            Global.dropDirectory(consentDir);

	        // The temp directory was dropped just before, so the unzip always starts from an empty
	        // folder and no files from an earlier run can mix in.
	        consentDir.mkdir();
	        Global.unzipFile(consentZip, consentDir);
	        // Every file is read inside this call (createDocument draws the logo and loads fonts
	        // and texts), so deleting the directory right afterwards does not affect the later
	        // signing steps.
	        result = _signConsent(host, consentDir, countryCode, signatory, uuid, isInformingCollectionAllowed, listener);

	        // finally, drop all unpacked document from tmp directory:
	        Global.dropDirectory(consentDir);
	    } catch (Exception error) {
	        // Exceptions are logged and sent to the lifecycle_t instance, and the method then
	        // returns the initial false.
	        Log.e("GALNOLOR", error.toString(), error);
	        lifecycle_t.getInstance(ctx, host.globalParams()).exception(error);
	    }

        return result;
    }

    /**
     * Reads main.conf from the unpacked archive and passes the parsed properties on; an empty
     * result is treated as a broken archive and raises InternalError.
     */
    private static boolean _signConsent(TermHost host, File workingDir, String countryCode, String signatory, String docUuid, boolean isInformingCollectionAllowed, OnSignatureListener listener) throws IOException {
        File config = Global.getFile(workingDir, "main.conf");
        Properties props = ConfigurationParser.compile(config);
        if( props.isEmpty() )
            throw new InternalError(String.format("%1$s: missing configuration parameters in the file (%2$s).", config.getName(), config.getAbsolutePath() ));
        return _signConsent(host, workingDir, props, countryCode, signatory, docUuid, isInformingCollectionAllowed, listener);
    }

    /**
     * Builds the PDF, inflates three overlay pages and wires their buttons into a small state
     * machine. consent1 is review (back rejects, share, done goes on), consent2 is the signature
     * pad, and consent3 is final review of the signed PDF. The method returns once the first
     * viewer is shown; every later step runs in click handlers.
     */
    private static boolean _signConsent(TermHost host, File workingDir, Properties config, String countryCode, String signatory, String uuid, boolean isInformingCollectionAllowed, OnSignatureListener listener) throws IOException {
        Context ctx = host.baseContext();
        // Holds the page the viewer last reported, so the signed PDF reopens on the page the user
        // was reading.
        AtomicInteger currentPageNumber = new AtomicInteger();

        final View consent1 = host.layoutInflater().inflate(R.layout.term_contact_consent1, null);
        final View consent2 = host.layoutInflater().inflate(R.layout.term_contact_consent2, null);
        final View consent3 = host.layoutInflater().inflate(R.layout.term_contact_consent3, null);

        View backBtn1 = consent1.findViewById(R.id.back);
        View doneBtn1 = consent1.findViewById(R.id.done);
        View shareBtn = consent1.findViewById(R.id.share);

        final View backBtn2 = consent2.findViewById(R.id.back);
        final View doneBtn2 = consent2.findViewById(R.id.done);
        View dropBtn2 = consent2.findViewById(R.id.dropSignature);
        SignatureView signatureView2 = (SignatureView)consent2.findViewById(R.id.signature);

        final View backBtn3 = consent3.findViewById(R.id.back);
        final View doneBtn3 = consent3.findViewById(R.id.done);

        // The whole unsigned document, with placeholders for one or two signatures, is laid out
        // here; only the signature images are added later.
        final _PDFWriter pdfWriter = new _PDFWriter(ctx, workingDir, config).createDocument(countryCode, signatory, uuid, isInformingCollectionAllowed);

        // Shared by both back buttons that abandon the flow: closes the PDF, dismisses the viewer
        // and reports rejection.
        final OnAtomicClickListener onRejectedConsent = new OnAtomicClickListener(){
            public void onSafeClick(View v) {
                pdfWriter.recycle();
                host.dismissPdfViewer();
                listener.onRejectedConsent();
            }
        };

        final SignatureView signatureView = signatureView2;
        final AtomicInteger currentPageIndex = currentPageNumber;
        // Sharing sends whatever getBytes currently caches; on consent1 that is the unsigned
        // document.
        final OnAtomicClickListener onShareConsentFile = new OnAtomicClickListener()
        {
            @Override
            public void onSafeClick(View v)
            {
                host.shareFile(
                        pdfWriter.getBytes(),
                        "application/pdf",
                        ctx.getString(R.string.contact_consent_filename)
                );
            }
        };

        backBtn1.setOnClickListener(onRejectedConsent);
        shareBtn.setOnClickListener(onShareConsentFile);

        // Moves from the review overlay to the signature pad in the same viewer; no PDF change
        // happens.
        doneBtn1.setOnClickListener(new OnAtomicClickListener(){
            public void onSafeClick(View v) {
                Visibility.set(consent1, View.GONE);
                Visibility.set(consent2, View.VISIBLE);
            }
        });

        // Going back discards the drawn signature, so returning to the pad always starts empty.
        backBtn2.setOnClickListener(new OnAtomicClickListener(){
            public void onSafeClick(View v) {
                signatureView.clear();
                Visibility.set(consent1, View.VISIBLE);
                Visibility.set(consent2, View.GONE);
            }
        });

        // Refuses to continue with an empty pad. Once a signature is accepted, the handler removes
        // itself so a second tap cannot stamp the PDF twice.
        doneBtn2.setOnClickListener(new OnAtomicClickListener(){
            public void onSafeClick(View v) {
                if( signatureView.isEmpty() ){
                    Toast.makeText(ctx, R.string.contact_consent_notsigned, Toast.LENGTH_LONG).show();
                }else {
                    doneBtn2.setOnClickListener(null);
                    // The cached bytes hold the unsigned document; clearing them first makes the
                    // next getBytes serialize the PDF again with the signature drawn in.
                    pdfWriter.clearBytes();
                    Bitmap signBitmap = signatureView.getTransparentSignatureBitmap(true);
                    pdfWriter.writeSignature(signBitmap);
                    // The signed bytes are cached by this getBytes call, which is why closing the
                    // PDF on the next line still leaves them available for the done button on
                    // consent3.
                    host.viewPdf(new View[]{consent3}, pdfWriter.getBytes(), false, currentPageIndex.get(), null);
                    pdfWriter.recycle();
                }
            }
        });

        dropBtn2.setOnClickListener(new OnAtomicClickListener(){
            public void onSafeClick(View v) {
                signatureView.clear();
            }
        });

        backBtn3.setOnClickListener(onRejectedConsent);

        // Detaches itself first so the listener receives the signed bytes only once, then drops
        // the cache.
        doneBtn3.setOnClickListener(new OnAtomicClickListener(){
            public void onSafeClick(View v) {
                doneBtn3.setOnClickListener(null);
                listener.onAcceptedConsent(pdfWriter.getBytes(), isInformingCollectionAllowed, countryCode);
                pdfWriter.clearBytes();
            }
        });

        // open terminal in the sign-mode with prompted signatureBitmap zone:
        if( pdfWriter.getBytes() != null ) {
            // Both overlays are attached to the first viewer, but only consent1 is visible at
            // start; the done button on consent1 swaps them.
            Visibility.set(consent2, View.GONE);
            // Opens at page 0, and onPageChanged keeps currentPageIndex current for the second
            // viewer started after signing.
            host.viewPdf(new View[]{consent1,consent2}, pdfWriter.getBytes(), false, 0, new TermHostCallback2(){
                public void onLoadComplete(int pageCount){}
                public void onPageChanged(int currentPage, int pageCount){
                    currentPageIndex.set(currentPage);
                }
            });
        }

        // A false result here makes signConsent return false, which DocumentView.close reports
        // with the crash toast.
        return (pdfWriter.getBytes() != null);
    }

    /**
     * Records where a signature image belongs: the lower-left corner of its placeholder box and
     * the page it is on.
     */
    private static class _SignatureContainer {
        final float x, y;
        final PdfPage pdfPage;
        _SignatureContainer(float x, float y, PdfPage pdfPage){
            this.x = x;
            this.y = y;
            this.pdfPage = pdfPage;
        }
    }

    /**
     * Lays out the consent PDF top-down with a moving cursor, topPosition, in PDF points measured
     * up from the bottom edge. Layout values come from main.conf with built-in defaults. Pages are
     * added on demand, and page numbers and watermarks are stamped at the end, once the page count
     * is known.
     */
    private static class _PDFWriter {
        private final Context ctx;
        private final File containerDir; // container directory
        private final Properties props;
        private final float offsetTop; // top offset
        /**
         * Margins in points; content stays between the left and right offsets and a page break
         * happens before the cursor reaches offsetBottom.
         */
        private float offsetBottom; // bottom offset
        private final float offsetLeft; // left offset
        private final float offsetRight; // right offset
        private final File logoFile; // logo filename
        private final float logoWidth; // logo width
        private final float logoHeight; // logo height
        private final float signatureHeight; // signature height placeholder
        private final float signatureWidth; // signature width placeholder

        /**
         * Line advance is fontSize * k, e.g. a 10-point font moves the cursor down 12.5 points per
         * line.
         */
        private final float k = 1.25f; // row spacing coefficient
        /**
         * Extra vertical gap in points, used after text blocks, before body sections and at the
         * top of a continued page.
         */
        private final float oneStep = 10f;
        private float pageHeight = 0, pageWidth = 0;
        /**
         * Current baseline or top edge for the next element; createPage resets it, and each writer
         * lowers it by what it drew.
         */
        private float topPosition = 0;
        private final boolean debug;
        /**
         * One timestamp shared by the creation date, signatory dates and watermark, so every field
         * on the document shows the same time.
         */
        private final Date today = new java.util.Date();

        private final PdfDocument pdf;
        private final ArrayList<PdfPage> pages = new ArrayList<>();
        /**
         * Filled by writeSignatory in document order; writeSignature later stamps the same image
         * into each entry.
         */
        private final ArrayList<_SignatureContainer> signatures = new ArrayList<>();

        private PdfPage current = null;
        /**
         * Serialized PDF cache; it stays set until clearBytes, so changes to the document after
         * serialization are not visible through getBytes until then.
         */
        private byte[] buff = null;

        /**
         * Reads every layout setting once and creates the PDF with UTF-8 text encoding and
         * document metadata; no page exists until createDocument calls createPage.
         */
        _PDFWriter(Context ctx, File container, Properties properties){
            super();

            this.ctx = ctx;
            this.containerDir = container;
            this.props = properties;

            offsetTop = prop("offset.top", 60f);
            offsetBottom = prop("offset.bottom", 60f);
            offsetLeft = prop("offset.left", 45f);
            offsetRight = prop("offset.right", 45f);

            logoFile = propFile("logo.image", "logo.png");
            logoWidth = prop("logo.width", 505f);
            logoHeight = prop("logo.height", 40f);

            signatureHeight = prop("signature.height", 150f);
            signatureWidth = prop("signature.width", 200f);

            debug = prop("debug", false);

            pdf = PdfDocument.createInstance();
            pdf.useUTFEncodings();
            pdf.setCurrentEncoder("UTF-8");
            pdf.setCompressionMode(15);
            pdf.setInfoAttr(PdfDocument.InfoType.HPDF_INFO_TITLE, ctx.getString(R.string.contact_consent_filename));
            pdf.setInfoAttr(PdfDocument.InfoType.HPDF_INFO_CREATOR, String.format("%1$s %2$s", ctx.getString(R.string.app_logo0), ctx.getString(R.string.app_logo1)) );
            pdf.setInfoDateAttr(PdfDocument.InfoType.HPDF_INFO_CREATION_DATE, today );
        }

        /**
         * Closes the underlying PDF; afterwards only bytes already cached in buff remain usable.
         */
        void recycle(){
            pdf.close();
        }

        /**
         * Serializes lazily and caches the result, so repeated calls before clearBytes return the
         * same array without saving again.
         */
        byte[] getBytes(){
            if( buff == null ){
                buff = pdf.saveToBytes();
            }
            return buff;
        }

        void clearBytes(){
            buff = null;
        }

        /**
         * Writes the fixed sequence: centred header and note blocks, a divider, body text 1 with a
         * signature line, and optionally body text 2 with a second signature line. Page numbers
         * and watermarks come last, so they cover every page created on the way. Returns this so
         * the constructor call can be chained.
         */
        _PDFWriter createDocument(String countryCode, String signatory, String uuid, boolean isInformingCollectionAllowed) throws IOException {
            current = createPage();

            writeCenter("header");
            writeCenter("note");
            writeDelim();

            // Leaves a gap below the divider, which writeDelim drew at the cursor without moving
            // it.
            topPosition -= oneStep;
            writeBody("1");
            writeSignatory(signatory, today);

            if( isInformingCollectionAllowed ){
                // The second body text and signature are added only when isInformingCollectionAllowed is set. DocumentView
                // sets it when an email or mobile number was entered.
                topPosition -= oneStep;
                writeBody("2");
                writeSignatory(signatory, today);
            }

            // Must run after all body content, because the $(count) placeholder uses pages.size().
            writePages();
            writeWatermark(countryCode, today, uuid);

            pdf.setInfoAttr(PdfDocument.InfoType.HPDF_INFO_AUTHOR, signatory);
            pdf.setInfoAttr(PdfDocument.InfoType.HPDF_INFO_SUBJECT, String.format("%1$s/%2$s, %3$s", countryCode, uuid, (isInformingCollectionAllowed ? "collecting and informing" : "collecting only")));

            return this;
        }

        /**
         * Scales the drawn bitmap to fit the placeholder box with its aspect ratio kept, encodes
         * it as PNG and stamps it. The bitmap is recycled here, so callers must not use it
         * afterwards.
         */
        void writeSignature(Bitmap bmp){
            // The smaller ratio wins. For example, an 800x300 bitmap gives min(200/800, 150/300) =
            // 0.25, so the image is drawn at 200x75.
            float k = Math.min(signatureWidth / bmp.getWidth(), signatureHeight / bmp.getHeight());
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
            writeSignature(o.toByteArray(), bmp.getHeight() * k, bmp.getWidth() * k);
            bmp.recycle();
            try {
                o.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * The default is formatted to text and parsed by the same routine as configured values, so
         * both take the same path.
         */
        private float prop(String name, float defaultValue){
            return (float)Global.strtof(props.getProperty(name, Global.fmtDouble(defaultValue, 3)));
        }

        private boolean prop(String name, boolean defaultValue){
            return Global.strtob(props.getProperty(name, Global.fmtBoolean(defaultValue)));
        }

        private String prop(String name, String defaultValue){
            return props.getProperty(name, defaultValue);
        }

        /**
         * File settings hold names relative to the unpacked archive directory.
         */
        private File propFile(String name, String defaultValue){
            return Global.getFile(containerDir, prop(name, defaultValue));
        }

        /**
         * Adds an A4 portrait page, resets the cursor below the top margin and, when the logo file
         * exists, draws it and leaves another top-margin gap. With A4 height about 842, defaults
         * give 782, logo drawn at 742, cursor at 682.
         */
        private PdfPage createPage(){
            PdfPage page = pdf.addPage();
            page.setSize(PdfPage.Size.A4, PdfPage.Direction.PORTRAIT);
            pageHeight = page.getHeight(); pageWidth = page.getWidth();

            // Every new page, including continuation pages from writeBody and writeSignatory,
            // repeats the logo layout.
            topPosition = (pageHeight - offsetTop);
            if( debug ){
                page.setRGBStroke(Color.RED);
                page.setLineWidth(0.4f);
                page.rectangle(offsetLeft, offsetBottom, (pageWidth - offsetLeft - offsetRight), (pageHeight - offsetBottom - offsetTop));
                page.stroke();
            }

            // A missing logo file is not an error; the cursor then starts directly below the top
            // margin.
            if( logoFile.isFile() ){
                topPosition -= logoHeight;
                page.drawPngImageFromFile(logoFile, offsetLeft, topPosition, logoWidth, logoHeight);
                topPosition -= offsetTop;
            }

            pages.add(page);
            return page;
        }

        /**
         * Draws a grey rule at the cursor height across the text area without moving the cursor.
         */
        private void writeDelim(){
            current.setRGBStroke(Color.GRAY);
            current.setLineWidth(0.8f);
            current.moveTo(offsetLeft, topPosition);
            current.lineTo((pageWidth - offsetRight), topPosition);
            current.stroke();
        }

        /**
         * Writes <name>.txt (or the file set in main.conf) as centred lines with its own font and
         * size. Nothing is drawn when the font or text file is missing or the font fails to load.
         * This block does not break pages, so header and note must fit on the first page.
         */
        private void writeCenter(String name) throws IOException {
            final File fontName = propFile(String.format("%1$s.fontname", name), "f.ttf");
            final float fontSize = prop(String.format("%1$s.fontsize", name), 10f);
            final File textName = propFile(String.format("%1$s.text", name), String.format("%1$s.txt", name));

            if( fontName != null && fontName.isFile() && textName.isFile() ){
                String name_id = pdf.loadTTFontFromFile(fontName, true);
                if( name_id != null ){
                    PdfFont font = pdf.getFont(name_id, "UTF-8");
                    if( font != null ){
                        current.setFontAndSize(font, fontSize);
                        _dumpTextFile(textName, new _OnLineListener(){
                            void writeLine(String s){
                                // Each line gets a box one line-advance tall from the old cursor
                                // down to the new one, centred between the margins.
                                float top = topPosition;
                                topPosition -= (fontSize * k);
                                current.beginText();
                                current.textRect(offsetLeft, top, (pageWidth - offsetRight), topPosition, s, PdfPage.TextAlign.CENTER);
                                current.endText();
                            }
                            // The gap below the block is added only if the file had at least one
                            // line, so an empty file leaves no blank space.
                            void after(int outputLinesCount){
                                if( outputLinesCount > 0 )
                                    topPosition -= oneStep;
                            }
                        });
                    }
                }
            }
        }

        /**
         * Writes body text N, b<N>.txt by default, as left-aligned lines, starting new pages
         * whenever the cursor would reach the bottom margin.
         */
        private void writeBody(String number) throws IOException {
            final File fontName = propFile("body.fontname", "f.ttf");
            final float fontSize = prop("body.fontsize", 10f);
            final File textName = propFile(String.format("body.text%1$s", number), String.format("b%1$s.txt", number));

            if( fontName != null && fontName.isFile() && textName.isFile() ){
                String name_id = pdf.loadTTFontFromFile(fontName, true);
                if( name_id != null ){
                    PdfFont font = pdf.getFont(name_id, "UTF-8");
                    if( font != null ){
                        current.setFontAndSize(font, fontSize);
                        _dumpTextFile(textName, new _OnLineListener(){
                            private boolean immediatelyNewPage = false;
                            void writeLine(String s){
                                // The cursor moves down before drawing, because moveTextPos places
                                // the baseline at the given height.
                                topPosition -= (fontSize * k);
                                // After a page break the font has to be set again on the new page,
                                // and the cursor drops an extra oneStep below the logo area.
                                if( topPosition <= offsetBottom ){
                                    current = createPage();
                                    topPosition -= oneStep;
                                    PdfFont font = pdf.getFont(name_id, "UTF-8");
                                    current.setFontAndSize(font, fontSize);
                                    immediatelyNewPage = true;
                                }

                                // Blank lines right after a page break are skipped and their
                                // advance undone, so a continued page never starts with empty
                                // space; the first non-blank line clears the flag.
                                if( immediatelyNewPage && s.trim().isEmpty() ){ // skip first empty strings:
                                    topPosition += (fontSize * k);
                                }else {
                                    current.beginText();
                                    current.moveTextPos(offsetLeft, topPosition);
                                    current.showText(s);
                                    current.endText();
                                    immediatelyNewPage = false;
                                }
                            }
                            void after(int outputLinesCount){
                                if( outputLinesCount > 0 )
                                    topPosition -= oneStep;
                            }
                        });
                    }
                }
            }
        }

        /**
         * Writes the signatory text on the left half and reserves a signatureWidth x
         * signatureHeight box on the right half for the later image; the cursor then drops by the
         * box height.
         */
        private void writeSignatory(String signatory, Date today){
            // data.format "short" selects the short locale date pattern; any other value selects
            // the long one.
            final String fmt = ctx.getString(Global.compareID(prop("data.format", "short"), "short") ? R.string.locale__date : R.string.locale__date_l );
            final File fontName = propFile("signature.fontname", "f.ttf");
            final float fontSize = prop("signature.fontsize", 10f);
            final String format = prop("signature.format", "$(name)");
            // Centres the box in the right half of the text area. With A4 width about 595 and
            // defaults: text width 505, half 252.5, so xSig = 45 + 252.5 + (252.5 - 200) / 2 =
            // 323.75.
            final float xSig = offsetLeft + ((pageWidth - offsetLeft - offsetRight) / 2) + (((pageWidth - offsetLeft - offsetRight) / 2) - signatureWidth) / 2;
            // Starts a new page when the placeholder would reach the bottom margin.
            if( topPosition - signatureHeight <= offsetBottom ){
                current = createPage();
            }

            if( fontName != null && fontName.isFile() ){
                String name_id = pdf.loadTTFontFromFile(fontName, true);
                if( name_id != null ){
                    PdfFont font = pdf.getFont(name_id, "UTF-8");
                    if( font != null ){
                        current.setFontAndSize(font, fontSize);
                        current.beginText();
                        current.moveTextPos(offsetLeft, topPosition - (signatureHeight / 2));
                        current.showText(
                                format
                                        .replace("$(name)", signatory)
                                        .replaceAll("\\$\\(date\\)", String.format(fmt, today))
                                        .replaceAll("\'$", "")
                                        .replaceAll("^\'", "")
                        );
                        current.endText();
                    }
                }
            }

            // The placeholder is registered even when the font is missing and no text was drawn,
            // so the signature image is still placed.
            signatures.add(new _SignatureContainer(xSig, topPosition-signatureHeight, current));
            if( debug ){
                current.setRGBStroke(Color.RED);
                current.setLineWidth(0.4f);
                current.rectangle(xSig, topPosition - signatureHeight, signatureWidth, signatureHeight);
                current.stroke();
            }

            // The next section starts below the whole placeholder box, not below the text line
            // drawn at its middle.
            topPosition -= signatureHeight;
        }

        /**
         * Stamps a centred footer on every page from page.format, e.g. "$(num)/$(count)" gives
         * "2/3" on the second of three pages.
         */
        private void writePages(){
            final File fontName = propFile("page.fontname", "f.ttf");
            final float fontSize = prop("page.fontsize", 10f);
            final String format = prop("page.format", "$(num)");

            if( fontName != null && fontName.isFile() ){
                String name_id = pdf.loadTTFontFromFile(fontName, true);
                if( name_id != null ){
                    int countOfPages = pages.size();
                    for(int i = 0; i < countOfPages; i++ ){
                        PdfPage page = pages.get(i);
                        PdfFont font = pdf.getFont(name_id, "UTF-8");
                        if( font != null ){
                            page.setFontAndSize(font, fontSize);
                            page.beginText();
                            // The footer box is fontSize tall, centred in the bottom margin: with
                            // offsetBottom 60 and size 10 it spans 25 to 35.
                            page.textRect(
                                    offsetLeft, offsetBottom/2 + (fontSize / 2), (pageWidth - offsetRight), offsetBottom/2 - (fontSize / 2),
                                    format
                                            .replaceAll("\\$\\(num\\)", String.format("%1$d", (i+1)))
                                            .replaceAll("\\$\\(count\\)", String.format("%1$d", countOfPages)),
                                    PdfPage.TextAlign.CENTER);
                            page.endText();
                        }
                    }
                }
            }
        }

        /**
         * Stamps light grey text into the same footer band on every page: country code and
         * creation date-time on the left, the contact uuid on the right, around the centred page
         * number.
         */
        private void writeWatermark(String countryCode, Date today, String uuid){
            final String fmt = ctx.getString(R.string.locale__datetime);
            final File fontName = propFile("watermark.fontname", "f.ttf");
            final float fontSize = prop("watermark.fontsize", 10f);

            if( fontName != null && fontName.isFile() ){
                String name_id = pdf.loadTTFontFromFile(fontName, true);
                if( name_id != null ){
                    int countOfPages = pages.size();
                    for(int i = 0; i < countOfPages; i++ ){
                        PdfPage page = pages.get(i);
                        PdfFont font = pdf.getFont(name_id, "UTF-8");
                        if( font != null ){
                            page.setFontAndSize(font, fontSize);
                            page.setRGBFill(Color.LTGRAY);
                            page.beginText();
                            // Both calls share one text block and the same box, differing only in
                            // alignment.
                            page.textRect(
                                    offsetLeft, offsetBottom/2 + (fontSize / 2), (pageWidth - offsetRight), offsetBottom/2 - (fontSize / 2),
                                    String.format("%1$s/%2$s", countryCode, String.format(fmt, today)),
                                    PdfPage.TextAlign.LEFT);
                            page.textRect(
                                    offsetLeft, offsetBottom/2 + (fontSize / 2), (pageWidth - offsetRight), offsetBottom/2 - (fontSize / 2),
                                    uuid,
                                    PdfPage.TextAlign.RIGHT);
                            page.endText();
                        }
                    }
                }
            }
        }

        /**
         * Draws the same PNG into every placeholder that writeSignatory registered. There is one
         * placeholder for the collecting part and, when isInformingCollectionAllowed is set, a second one for the informing
         * part.
         */
        private void writeSignature(byte[] image, float height, float width){
            _SignatureContainer s;
            Iterator<_SignatureContainer> i = signatures.iterator();
            while( i.hasNext() ){
                s = i.next();
                // Centres the image horizontally in the box. Because the scale keeps height within
                // signatureHeight, the y offset equals signatureHeight - height, so the image's
                // top edge lines up with the box top; a 75-point image sits 75 above s.y.
                s.pdfPage.drawPngImage(image, s.x + (signatureWidth - width) / 2, s.y + Math.abs(height - signatureHeight), width, height);
            }
        }
    }

    /**
     * This plugin runs only on the main screen activity.
     */
    public int getSupportedScreens(){
        return MAIN_SCREEN_ACTIVITY;
    }

    /**
     * Contact entry form. Each control writes straight into doc and calls changeStatus, which
     * keeps the done button and the signature warning up to date. Closing goes either through the
     * consent flow or directly through the base class.
     */
    private class DocumentView extends DocumentLayout {
        private final Document doc = new Document();
        private final String countryCode;
        private final boolean isConsentExist;
        private boolean isSignatureRequired = false;
        private final View bodyView;

	    DocumentView(){
            super(baseContext(), layoutInflater(), R.string.contact_title0);

            bodyView = inflateBaseView(R.layout.term_contact);
            setBodyView(bodyView);

            // Accepts start years from Y - 40 up to the current year Y.
            final int yearmax = Calendar.getInstance().get(Calendar.YEAR);
            final int yearmin = yearmax - STARTYEAR_DEPTH;
            // Locale resources set the allowed digit count of the masked phone number and the
            // prefix added to it.
            final int phonemin = context.getResources().getInteger(R.integer.locale__phonemin);
            final int phonemax = context.getResources().getInteger(R.integer.locale__phonemax);
            final String phonecode = term_contact.this.getString( R.string.locale__phonecode );

            // controls:
            final Spinner jobsBox = (Spinner)bodyView.findViewById(R.id.jobs);
            final EditText nameView = (EditText)bodyView.findViewById(R.id.name);
            final EditText surnameView = (EditText)bodyView.findViewById(R.id.surname);
            final EditText patronymicView = (EditText)bodyView.findViewById(R.id.patronymic);
            final MaskedEditText mobileView = (MaskedEditText)bodyView.findViewById(R.id.mobile);
            final EditText emailView = (EditText)bodyView.findViewById(R.id.email);
            final EditText noteView = (EditText)bodyView.findViewById(R.id.note);
            final Spinner specsBox = (Spinner)bodyView.findViewById(R.id.specializations);
            final Spinner cohortBox = (Spinner)bodyView.findViewById(R.id.cohorts);
            final TextView cohortExtraView = (TextView)bodyView.findViewById(R.id.cohortExtra);
            final Spinner loyaltyBox = (Spinner)bodyView.findViewById(R.id.loyalty_levels);
            final TextView loyaltyExtraView = (TextView)bodyView.findViewById(R.id.loyaltyExtra);
            final Spinner influenceBox = (Spinner)bodyView.findViewById(R.id.influence_levels);
            final TextView influenceExtraView = (TextView)bodyView.findViewById(R.id.influenceExtra);
            final Spinner intensityBox = (Spinner)bodyView.findViewById(R.id.intensity_levels);
            final MaskedEditText startyearView = (MaskedEditText)bodyView.findViewById(R.id.start_year);

            // spinners data:
            simple_t.List jobs, specs, cohorts = null, loyalty, influence, intensity;
            jobs = simple_t.Load(context, "job_titles");
	        specs = simple_t.Load(context, "specializations");

            // cohorts are loaded only when enabled:
            if( is(COHORT) ){
                cohorts = simple_t.Load(context, "cohorts");
            }
	        loyalty = simple_t.Load(context, "loyalty_levels");

            influence = simple_t.Load(context, "influence_levels");
            intensity = simple_t.Load(context, "intensity_levels");

            nameView.addTextChangedListener(new Watcher.TW() {
                protected void onRefresh(String value){
                    doc.name = value;
                    changeStatus();
                }
            });

            surnameView.addTextChangedListener(new Watcher.TW() {
                protected void onRefresh(String value){
                    doc.surname = value;
                    changeStatus();
                }
            });

            patronymicView.addTextChangedListener(new Watcher.TW() {
                protected void onRefresh(String value){
                    doc.patronymic = value;
                    changeStatus();
                }
            });

            // An empty field counts as valid but stores null; a length outside the limits shows
            // the attention icon, stores null and sets the "phone" flag that blocks isValid.
            mobileView.setMaskedTextChangedListener(new MaskedEditText.OnMaskedTextChangedListener() {
                public void onChanged(String value) {
                    int length = value.length();
                    boolean is = ( phonemin <= length  && length <= phonemax );
                    mobileView.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, (is || length == 0) ? R.drawable.cleanup : R.drawable.attention, 0
                    );
                    // The stored number is the locale prefix plus the masked digits, so doc.mobile
                    // is set only for a complete number.
                    doc.mobile = ( is ) ? phonecode + value : null;
                    touchInvalidFlag("phone", is || length == 0);
                    changeStatus();
                }
            });

            // Unlike phone and start year, there is no exemption for empty text: the result rests
            // entirely on Global.isValidEmail.
            emailView.addTextChangedListener(new Watcher.TW() {
                protected void onRefresh(String value){
                    boolean is;
                    if( (is = (Global.isValidEmail(value))) ){
                        doc.email = value;
                    }else {
                        doc.email = null;
                    }
                    emailView.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, (is) ? R.drawable.cleanup : R.drawable.attention, 0
                    );
                    touchInvalidFlag("email", is );
                    changeStatus();
                }
            });

            // The year is parsed with Global.strtoi, and anything outside the window is stored as
            // null. An empty field clears the "start_year" flag; an out-of-range value sets it.
            startyearView.setMaskedTextChangedListener(new MaskedEditText.OnMaskedTextChangedListener() {
                public void onChanged(String value) {
                    int length = value.length();
                    int year = Global.strtoi(value);
                    boolean is = ( yearmin <= year  && year <= yearmax );
                    startyearView.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, (is || length == 0) ? R.drawable.cleanup : R.drawable.attention, 0
                    );
                    doc.start_year = ( is ) ? year : null;
                    touchInvalidFlag("start_year", is || length == 0);
                    changeStatus();
                }
            });

            noteView.addTextChangedListener(new Watcher.TW() {
                protected void onRefresh(String value){
                    doc.note = value;
                    changeStatus();
                }
            });


            jobsBox.setOnItemSelectedListener(new Watcher.SW() {
                protected void onRefresh(Object param){
                    doc.job = (simple_t.Data)param;
                    changeStatus();
                }
            });

            specsBox.setOnItemSelectedListener(new Watcher.SW() {
                protected void onRefresh(Object param){
                    doc.spec = (simple_t.Data)param;
                    changeStatus();
                }
            });

            // The first extra parameter of the selected item, if any, is shown under the spinner;
            // the same pattern repeats for loyalty and influence.
            cohortBox.setOnItemSelectedListener(new Watcher.SW() {
                protected void onRefresh(Object param){
                    doc.cohort = (simple_t.Data)param;
                    LabelTextView.set(cohortExtraView,
                            ( doc.cohort != null && doc.cohort.params != null && doc.cohort.params.length > 0 ) ? doc.cohort.params[0] : null,
                            true, false
                    );
                    changeStatus();
                }
            });

            loyaltyBox.setOnItemSelectedListener(new Watcher.SW() {
                protected void onRefresh(Object param){
                    doc.loyalty = (simple_t.Data)param;
                    LabelTextView.set(loyaltyExtraView,
                            ( doc.loyalty != null && doc.loyalty.params != null && doc.loyalty.params.length > 0 ) ? doc.loyalty.params[0] : null,
                            true, false
                    );
                    changeStatus();
                }
            });

            influenceBox.setOnItemSelectedListener(new Watcher.SW() {
                protected void onRefresh(Object param){
                    doc.influence = (simple_t.Data)param;
                    LabelTextView.set(influenceExtraView,
                            ( doc.influence != null && doc.influence.params != null && doc.influence.params.length > 0 ) ? doc.influence.params[0] : null,
                            true, false
                    );
                    changeStatus();
                }
            });

            intensityBox.setOnItemSelectedListener(new Watcher.SW() {
                protected void onRefresh(Object param){
                    doc.intensity = (simple_t.Data)param;
                    changeStatus();
                }
            });

	        // Start year appears only when the global START_YEAR flag is set, and list spinners
	        // are hidden when their data is empty.
	        Visibility.set(startyearView, is(START_YEAR) ? View.VISIBLE : View.GONE, true);
            Visibility.set(specsBox, simple_t.isEmpty(specs) ? View.GONE : View.VISIBLE, true);

            // These three spinners hide their wrapping container, found two layout levels up, so
            // their labels disappear too.
            Visibility.set(containerView(cohortBox), simple_t.isEmpty(cohorts) ? View.GONE : View.VISIBLE);
            Visibility.set(containerView(loyaltyBox), simple_t.isEmpty(loyalty) ? View.GONE : View.VISIBLE);
            Visibility.set(containerView(influenceBox), simple_t.isEmpty(influence) ? View.GONE : View.VISIBLE);

            Visibility.set(intensityBox, simple_t.isEmpty(intensity) ? View.GONE : View.VISIBLE, true);

            // attach adapter to controls:
            SimplePromptedSpinnerAdapter.set(context, inflater, jobsBox, jobs);
            SimplePromptedSpinnerAdapter.set(context, inflater, specsBox, specs);
            SimplePromptedSpinnerAdapter.set(context, inflater, cohortBox, cohorts);
            SimplePromptedSpinnerAdapter.set(context, inflater, loyaltyBox, loyalty);
            SimplePromptedSpinnerAdapter.set(context, inflater, influenceBox, influence);
            SimplePromptedSpinnerAdapter.set(context, inflater, intensityBox, intensity);

            // setup cleanup listeners:
            EditCleanupListener.set(nameView);
            EditCleanupListener.set(surnameView);
            EditCleanupListener.set(patronymicView);
            EditCleanupListener.set(mobileView);
            EditCleanupListener.set(emailView);
            EditCleanupListener.set(startyearView);
            EditCleanupListener.set(noteView);

            // Without a network country code no consent archive can be chosen. Most personal
            // fields are disabled, and with isConsentExist false, changeStatus never requires a
            // signature.
            countryCode = consentCountryCode(this.context);
            if( Global.isEmptyString(countryCode) ){
                attachWarningView("unknownCountry", inflateBaseView(R.layout.term_contact_warning1));
                surnameView.setEnabled(false);
                patronymicView.setEnabled(false);
                mobileView.setEnabled(false);
                emailView.setEnabled(false);
                startyearView.setEnabled(false);
                isConsentExist = false;
            }else {
                isConsentExist = consentExist(this.context, countryCode);
            }

            // Sets the initial done-button and warning state before any control fires.
            changeStatus();
        }

	    @Override
	    protected void close(){
		    if( isSignatureRequired ){
		        // When a signature is required but the document is invalid, close does nothing and
		        // the document stays open. isInformingCollectionAllowed is true when either an email or a mobile number was
		        // entered.
		        if( isValidDocument() && !signConsent(termHost(), countryCode,
                        String.format(
                                context.getString(R.string.locale__contact),
                                Global.coalesce(doc.name, ""),
                                Global.coalesce(doc.patronymic, ""),
                                Global.coalesce(doc.surname, "")
                        ), doc.uuid, (!Global.isEmptyString(doc.email) || !Global.isEmptyString(doc.mobile)), new OnSignatureListener(){
                            // Only this path stores the PDF: it records bytes, status and country,
                            // then saves through onCloseDocument and leaves the form.
                            public void onAcceptedConsent(byte[] bytes, boolean isInformingCollectionAllowed, String country_code){
                                doc.bytes = bytes;
                                doc.status = ( isInformingCollectionAllowed ) ? "collecting_and_informing" : "collecting";
                                doc.countryCode = country_code;
                                onCloseDocument();
                                onBackDocument();
                                Toast.makeText(context, R.string.ondone_msg1, Toast.LENGTH_LONG).show();
                            }

                            public void onRejectedConsent(){
                                Toast.makeText(context, R.string.contact_consent_notsigned, Toast.LENGTH_LONG).show();
                            }
                        }
                )){
                    Toast.makeText(context, R.string.contact_consent_crash, Toast.LENGTH_LONG).show();
                }
            }else {
		        super.close();
            }
	    }

        private void changeStatus(){
            // A signature is required only when a consent archive exists and a personal detail
            // beyond the name is entered (surname, patronymic, email, mobile, start year or note);
            // spinner choices alone never require one.
            final boolean is = isSignatureRequired = (isConsentExist && ( !Global.isEmptyString(doc.surname) || !Global.isEmptyString(doc.patronymic) || !Global.isEmptyString(doc.email) || !Global.isEmptyString(doc.mobile) || doc.start_year != null || !Global.isEmptyString(doc.note) ));
            if( is ){
                attachWarningView("signatureRequired", inflateBaseView(R.layout.term_contact_warning2));
            }else {
                detachWarningView("signatureRequired");
            }
            setDoneEnabled( doc.isValid() );
        }

	    /**
	     * Reads a boolean flag from the global parameters, false when absent.
	     */
	    private boolean is(String key){
		    return Props.get(globalParams(), key, false);
	    }

        /**
         * The named flags form a set, so repeated failures of one field keep a single entry and
         * one valid edit clears it.
         */
        private void touchInvalidFlag(String name, boolean is){
            if( is ) doc.removeInvalidFlag(name);
            else doc.addInvalidFlag(name);
        }

        /**
         * Assumes the spinner sits exactly two levels below the container to hide, as in the
         * term_contact layout.
         */
        private View containerView(View v){
            return (View)(v.getParent().getParent());
        }

        protected boolean isValidDocument(){
            return doc.isValid();
        }

        protected boolean isEmptyDocument(){
            return doc.isEmpty();
        }

        /**
         * Hides the keyboard before swapping layouts.
         */
        protected void onBackDocument(){
            hideSoftKeyboard(bodyView);
            switchToMainLayout();
        }

        /**
         * Builds one parameter packet and feeds it to the document store, the user document record
         * and the journal, then bumps the document counter and starts the "docs" services.
         */
        protected void onCloseDocument(){
            Date date = new Date();
            long docID = getDocId();
            Location loc = myLoc().get();
            PacketParams params = doc.getParams(date, loc, docID);

            document_t.getInstance(context, globalParams(), DOCTYPE).compile(date, params);
            user_document_t.getInstance(context, globalParams(), termParams(), doc.createdDate, DOCTYPE).compile(date, loc, docID, 0);

            // The row status is added after both compile calls, so it appears in the journal row
            // that registeredContacts counts but was not in the packet when the documents were
            // compiled.
            params.put("_rowStatus", ROW_STATUS, false);
            JournalManager.getInstance(context, DOCTYPE).write(params);

            incrementDocumentCounter();
            Global.startServices(context, "docs");
        }

	    /**
	     * Mutable form state. Text fields hold null or the latest text, spinner fields the
	     * selected item, and bytes the signed PDF once consent is accepted.
	     */
	    private class Document extends DocumentData {
	        /**
	         * A random UUID with its dashes removed, 32 hex characters; it becomes contact_id and
	         * is printed on each PDF page and in its subject.
	         */
	        final String uuid = UUID.randomUUID().toString().replaceAll("-", "");
	        final HashSet<String> invalidFlags = new HashSet<>();
            simple_t.Data job = null;
            simple_t.Data spec = null;
            simple_t.Data cohort = null;
            simple_t.Data loyalty = null;
            simple_t.Data influence = null;
            simple_t.Data intensity = null;
            String name = null;
            String surname = null;
            String patronymic = null;
            String mobile = null;
            String email = null;
            String status = null;
            String countryCode = null;
            String note = null;
            Integer start_year = null;
            byte[] bytes = null;

            Document(){
                super(termParams(), new Date(), myLoc().get());
            }

            /**
             * Adds the contact fields to the base packet. The four consent fields are null unless
             * a signed PDF exists, and the PDF itself is appended as binary content.
             */
            public PacketParams getParams(Date date, Location location, long docID){
                PacketParams out = super.getParams(date, location, docID);
                out.put("contact_id", uuid, false);
                out.put("name", name, true);
                out.put("surname", surname, true);
                out.put("patronymic", patronymic, true);
                out.put("job_title_id", simple_t.ID(job), true);
                out.put("mobile", mobile, false);
                out.put("email", email, true);
                out.put("spec_id", simple_t.ID(spec), true);
                out.put("cohort_id", simple_t.ID(cohort), true);
                out.put("loyalty_level_id", simple_t.ID(loyalty), true);
                out.put("influence_level_id", simple_t.ID(influence), true);
                out.put("intensity_level_id", simple_t.ID(intensity), true);
                out.put("start_year", start_year);
                out.put("doc_note", note, true);
                out.put("locked", false);
                out.put("deleted", false);
                out.put("consent_type", this.bytes == null ? null : "application/pdf", false );
                out.put("consent_status", this.bytes == null ? null : status, false );
                out.put("consent_size", this.bytes == null ? null : this.bytes.length);
                out.put("consent_country", this.bytes == null ? null : countryCode, false );
                // With no consent, bytes is null and the call receives null.
                out.put(this.bytes); // append binary document.
                return out;
            }

            /**
             * Done is enabled only with a chosen job, a non-empty name and no field carrying an
             * invalid flag.
             */
            public boolean isValid(){
                return (
                        job != null &&
                        !Global.isEmptyString(name) &&
                        invalidFlags.isEmpty()
                );
            }

            /**
             * Empty means all text fields are blank; spinner choices and the start year do not
             * count.
             */
            public boolean isEmpty(){
                return (
                        Global.isEmptyString(name) &&
                        Global.isEmptyString(surname) &&
                        Global.isEmptyString(patronymic) &&
                        Global.isEmptyString(mobile) &&
                        Global.isEmptyString(email) &&
                        Global.isEmptyString(note)
                );
            }

            /**
             * Removing a name that was never added has no effect.
             */
            void removeInvalidFlag(String name){
                if( !invalidFlags.isEmpty() )
                    invalidFlags.remove(name);
            }

            void addInvalidFlag(String name){
                invalidFlags.add(name);
            }
        }
    }
}
