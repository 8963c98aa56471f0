/*
 * PdfDocument: a stand-in for the org.hpdf binding (of the C PDF library), handing on to Apache
 * PDFBox. Only what term_contact uses: pages, TrueType fonts from files, info attributes and saving
 * to bytes. The document may be saved, drawn on and saved again.
 */
package org.hpdf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

public class PdfDocument {
    public enum InfoType {
        HPDF_INFO_CREATION_DATE("CreationDate"),
        HPDF_INFO_AUTHOR("Author"),
        HPDF_INFO_CREATOR("Creator"),
        HPDF_INFO_TITLE("Title"),
        HPDF_INFO_SUBJECT("Subject");

        final String key; // key in the document information dictionary
        InfoType(String key){
            this.key = key;
        }
    }

    final PDDocument doc = new PDDocument();
    boolean compress = false;
    private final List<PdfPage> pages = new ArrayList<>();
    private final Map<String, PdfFont> fonts = new HashMap<>();

    public static PdfDocument createInstance(){
        return new PdfDocument();
    }

    // Java strings are Unicode already and PDType0Font encodes them itself: nothing to switch.
    public void useUTFEncodings(){}
    public void setCurrentEncoder(String encoding){}

    // Any HPDF_COMP_* bit compresses the page contents and the saved file.
    public void setCompressionMode(int mode){
        compress = (mode != 0);
    }

    public void setInfoAttr(InfoType type, String value){
        doc.getDocumentInformation().getCOSObject().setString(type.key, value);
    }

    public void setInfoDateAttr(InfoType type, Date value){
        Calendar c = Calendar.getInstance();
        c.setTime(value);
        doc.getDocumentInformation().getCOSObject().setDate(type.key, c);
    }

    // New pages are A4 portrait, the C library's default.
    public PdfPage addPage(){
        PdfPage page = new PdfPage(this);
        doc.addPage(page.page);
        pages.add(page);
        return page;
    }

    /**
     * Loads a TrueType file once per path and returns the name getFont takes, or null when the file
     * cannot be read. The font is always embedded (PDFBox writes no unembedded Type0 fonts), as a
     * subset of the glyphs used, made at the first save. PDFBox 3.0.3 cannot subset a font twice, so
     * text is drawn before the first save; images and lines may follow it (as the signature does).
     */
    public String loadTTFontFromFile(File file, boolean embed){
        String name = file.getAbsolutePath();
        try {
            if( !fonts.containsKey(name) )
                fonts.put(name, new PdfFont(PDType0Font.load(doc, file)));
            return name;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Text is always Unicode (see useUTFEncodings), so only the name selects the font.
    public PdfFont getFont(String name, String encoding){
        return fonts.get(name);
    }

    // The whole PDF file, or null when it cannot be written (e.g. after close).
    public byte[] saveToBytes(){
        try {
            for( PdfPage page : pages )
                page.closeStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out, compress ? CompressParameters.DEFAULT_COMPRESSION : CompressParameters.NO_COMPRESSION);
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void close(){
        try {
            doc.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
