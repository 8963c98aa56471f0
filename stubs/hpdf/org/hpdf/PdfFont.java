/*
 * PdfFont: a stand-in for the org.hpdf binding (of the C PDF library), handing on to Apache PDFBox.
 * A TrueType font loaded by PdfDocument.loadTTFontFromFile, for PdfPage.setFontAndSize.
 */
package org.hpdf;

import org.apache.pdfbox.pdmodel.font.PDType0Font;

public class PdfFont {
    final PDType0Font font;

    PdfFont(PDType0Font font){
        this.font = font;
    }
}
