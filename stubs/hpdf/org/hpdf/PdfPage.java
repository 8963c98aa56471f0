/*
 * PdfPage: a stand-in for the org.hpdf binding (of the C PDF library), handing on to Apache PDFBox.
 * Coordinates are PDF points with the origin at the bottom-left corner. Colours are Android ARGB
 * ints (alpha ignored). Drawing goes to a content stream that PdfDocument.saveToBytes closes; the
 * next drawing appends a new one and the graphics state carries over, the font aside (see
 * PdfDocument.loadTTFontFromFile).
 */
package org.hpdf;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

public class PdfPage {
    public enum Size {
        A4(PDRectangle.A4);

        final PDRectangle box;
        Size(PDRectangle box){
            this.box = box;
        }
    }

    public enum Direction { PORTRAIT }

    public enum TextAlign { LEFT, RIGHT, CENTER }

    private interface Op {
        void run(PDPageContentStream s) throws IOException;
    }

    final PDPage page = new PDPage(PDRectangle.A4);
    private final PdfDocument pdf;
    private PDPageContentStream stream = null;
    private PDType0Font font = null;
    private float fontSize = 0;

    PdfPage(PdfDocument pdf){
        this.pdf = pdf;
    }

    // PORTRAIT is the only direction there is, so the size is taken as it stands.
    public void setSize(Size size, Direction direction){
        page.setMediaBox(size.box);
    }

    public float getWidth(){
        return page.getMediaBox().getWidth();
    }

    public float getHeight(){
        return page.getMediaBox().getHeight();
    }

    public void setRGBStroke(int color){
        draw(s -> s.setStrokingColor(channel(color, 16), channel(color, 8), channel(color, 0)));
    }

    public void setRGBFill(int color){
        draw(s -> s.setNonStrokingColor(channel(color, 16), channel(color, 8), channel(color, 0)));
    }

    public void setLineWidth(float width){
        draw(s -> s.setLineWidth(width));
    }

    public void rectangle(float x, float y, float width, float height){
        draw(s -> s.addRect(x, y, width, height));
    }

    public void moveTo(float x, float y){
        draw(s -> s.moveTo(x, y));
    }

    public void lineTo(float x, float y){
        draw(s -> s.lineTo(x, y));
    }

    public void stroke(){
        draw(PDPageContentStream::stroke);
    }

    public void setFontAndSize(PdfFont font, float size){
        this.font = font.font;
        fontSize = size;
        draw(s -> s.setFont(this.font, size));
    }

    public void beginText(){
        draw(PDPageContentStream::beginText);
    }

    public void endText(){
        draw(PDPageContentStream::endText);
    }

    // Relative to the start of the current line, which beginText puts at the origin.
    public void moveTextPos(float x, float y){
        draw(s -> s.newLineAtOffset(x, y));
    }

    public void showText(String text){
        draw(s -> s.showText(text));
    }

    /**
     * Writes text inside the rectangle, inside beginText/endText: words wrap at the rectangle width,
     * the first baseline lies the font's ascent below top, and lines follow one ascent-to-descent
     * height apart while they stay above bottom. The first line is always written.
     */
    public void textRect(float left, float top, float right, float bottom, String text, TextAlign align){
        draw(s -> {
            float ascent = font.getFontDescriptor().getAscent() / 1000 * fontSize;
            float descent = font.getFontDescriptor().getDescent() / 1000 * fontSize;
            List<String> lines = new ArrayList<>();
            String line = null;
            for( String word : text.split(" ", -1) ){
                String next = (line == null) ? word : line + " " + word;
                if( line != null && width(next) > (right - left) ){
                    lines.add(line);
                    line = word;
                }else
                    line = next;
            }
            lines.add(line);
            float y = top - ascent;
            for( int i = 0; i < lines.size() && (i == 0 || y + descent >= bottom); i++, y -= (ascent - descent) ){
                float w = width(lines.get(i));
                float x = (align == TextAlign.LEFT) ? left : (align == TextAlign.RIGHT) ? (right - w) : left + (right - left - w) / 2;
                s.setTextMatrix(Matrix.getTranslateInstance(x, y));
                s.showText(lines.get(i));
            }
        });
    }

    // (x, y) is the bottom-left corner of the image, scaled to width x height.
    public void drawPngImage(byte[] png, float x, float y, float width, float height){
        draw(s -> s.drawImage(PDImageXObject.createFromByteArray(pdf.doc, png, "image.png"), x, y, width, height));
    }

    public void drawPngImageFromFile(File png, float x, float y, float width, float height){
        draw(s -> s.drawImage(PDImageXObject.createFromFileByContent(png, pdf.doc), x, y, width, height));
    }

    void closeStream() throws IOException {
        if( stream != null ){
            stream.close();
            stream = null;
        }
    }

    private float width(String text) throws IOException {
        return font.getStringWidth(text) / 1000 * fontSize;
    }

    private static float channel(int color, int shift){
        return ((color >> shift) & 0xff) / 255f;
    }

    private void draw(Op op){
        try {
            if( stream == null )
                stream = new PDPageContentStream(pdf.doc, page, PDPageContentStream.AppendMode.APPEND, pdf.compress);
            op.run(stream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
