/*
 * Appends rows to a semicolon-separated journal whose columns come from a template asset. Template
 * fields are placeholders of the form "%key%", and each PacketParams value whose key matches one
 * fills that column. The constructor reads and indexes the template once. Each write builds a
 * fresh row and fills it. It can also save the packet's blob under profile/blobs and put the
 * blob's reference in the "blobref" column. The row is then appended to a file under profile/logs
 * named from the code and the current formatted date, and a new file begins with the template line
 * as its header.
 */
package com.galnolor.mobile;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.CRC32;

public class JournalManager {
    private final Context context;
    private final String code;
    private final String templ;
    private final String[] tagArray;
    private final HashMap<String,Integer> tagIndex;
    private final boolean blobExist;

    private static final String BLOBREF = "blobref";

    /**
     * A new or empty journal starts with the template line; each line is appended with a newline.
     */
    private static int writeJournal(String filename, String templ, String line) {
        File f = new File(filename);
        // Append mode keeps the existing content, so f.length() below still tells whether the file
        // was empty, and only a new or empty file gets the template as its first line.
        try( java.io.Writer out = new java.io.OutputStreamWriter(new java.io.FileOutputStream(f, true), java.nio.charset.StandardCharsets.UTF_8) ) {
            if( f.length() == 0 ) out.write(templ + "\n");
            out.write(line + "\n");
            return 0;
        } catch( java.io.IOException e ) {
            // Failure is reported as -1; the write methods here do not check the result.
            return -1;
        }
    }

    private static int writeBlob(String filename, byte[] blob) {
        // The file is not opened in append mode, so a blob whose name already exists is
        // overwritten.
        try( java.io.FileOutputStream out = new java.io.FileOutputStream(filename) ) {
            out.write(blob);
            return 0;
        } catch( java.io.IOException e ) {
            return -1;
        }
    }

    private static String getTempl(Context context, String assetName){
        return Global.getAssetData(context, assetName);
    }

    private static long crc32(byte[] value) {
        CRC32 crc = new CRC32();
        crc.update(value);
        return crc.getValue();
    }

    private static HashMap<String,Integer> compileIndex(String[] tagArray) {
        HashMap<String,Integer> tagIndex = new HashMap<String,Integer>();
        for(int i = 0, len = tagArray.length; i < len; i++) {
            tagIndex.put(tagArray[i], i);
        }
        return tagIndex;
    }

    private static String compileKeyName(String key) {
        // Placeholders are the key wrapped in percent signs, e.g. "blobref" looks up the column
        // "%blobref%".
        return "%"+key+"%";
    }

    public static String journalName(String code){
        // The name joins code and the formatted current date, so writes that format to the same
        // date go to one file.
        return String.format(Locale.US, "%1$s:%2$s", code, Global.fmtDate(new Date()));
    }

    private String[] createArray() {
        String[] values = new String[tagArray.length];
        for(int i = 0, len = tagArray.length; i < len; i++) {
            // Fields longer than two characters start empty and are filled only when a packet key
            // matches. Fields of up to two characters are copied as they are, e.g. a field "1"
            // stays "1" in every row.
            values[i] = tagArray[i].length() > 2 ? "" : tagArray[i];
        }
        return values;
    }

    private void writePacketParam(String[] values, PacketParams.DataValue data) {
        writePacketParam(values, data.getKey(), data.getValue(""));
    }

    private void writePacketParam(String[] values, String key, String value) {
        // Keys without a matching column are dropped, and semicolons in values become commas so a
        // value cannot split into extra columns.
        Integer idx = tagIndex.get( compileKeyName(key) );
        if( idx != null ) {
            values[idx] = value.replaceAll(";", ",");
        }
    }

    public void write(PacketParams packet){
        String[] values = createArray();

        for(int i = 0, len = packet.size(); i < len; i++) {
            PacketParams.DataValue value = packet.get(i);
            if( value != null )
                writePacketParam(values, value);
        }

        if( blobExist ) {
            byte[] blob = packet.get();
            if( blob != null ) {
                // The reference is the CRC32 as eight uppercase hex digits, a colon and the date;
                // a checksum of 0x1F gives "0000001F:" followed by the date. The same string is
                // the blob's file name.
                String blobRef = String.format(Locale.US, "%1$08X:%2$s", crc32(blob), Global.fmtDate(new Date()));
                writePacketParam(values, BLOBREF, blobRef);

                File blobFile = Global.getFile(Global.getRootDir(context, "/profile/blobs"), blobRef);
                // If the blob file can't be written, the column is cleared so the row doesn't name
                // a file that was not saved.
                if( writeBlob(blobFile.getAbsolutePath(), blob) != 0 )
                    writePacketParam(values, BLOBREF, "");
            }
        }

        writeJournal(Global.getFile(Global.getRootDir(context, "/profile/logs"), journalName(code)).getAbsolutePath(), templ, TextUtils.join( ";", values ));
    }

    public void write(PacketParams commonPacket, ArrayList<PacketParams> list){
        String[] values;
        File logsDir = Global.getRootDir(context, "/profile/logs");
        File blobsDir = Global.getRootDir(context, "/profile/blobs");
        // The journal name and, just below, the date are computed once per call, so every row of
        // the list goes to the same file and its blobs share one date.
        String jname = Global.getFile(logsDir, journalName(code)).getAbsolutePath();

        String date = Global.fmtDate(new Date());
        for(int i = 0, size = list.size(); i < size; i++) {
            values = createArray();
            PacketParams packet = list.get(i);

            //write common params:
            for(int j = 0, len = commonPacket.size(); j < len; j++) {
                PacketParams.DataValue value = commonPacket.get(j);
                if( value != null )
                    writePacketParam(values, value);
            }

            //write private params:
            for(int j = 0, len = packet.size(); j < len; j++) {
                PacketParams.DataValue value = packet.get(j);
                if( value != null )
                    writePacketParam(values, value);
            }

            if( blobExist ) {
                byte[] blob = packet.get();
                if( blob != null ) {
                    String blobRef = String.format(Locale.US, "%1$08X:%2$s", crc32(blob), date);
                    writePacketParam(values, BLOBREF, blobRef);

                    File blobFile = Global.getFile(blobsDir, blobRef);
                    if( writeBlob(blobFile.getAbsolutePath(), blob) != 0 )
                        writePacketParam(values, BLOBREF, "");
                }
            }

            writeJournal( jname, templ, TextUtils.join( ";", values ));
        }
    }

    private JournalManager(Context context, String assetName, String code) {
        this.context = context;
        // A null code falls back to the asset name for journal file names.
        this.code = code == null ? assetName : code;
        this.templ = getTempl(context, assetName);
        // Limit -1 keeps trailing empty fields, so a row has exactly as many columns as the
        // template. compileIndex maps each field to its column, and a repeated field keeps its
        // last column.
        this.tagArray = templ.split(";", -1);
        this.tagIndex = compileIndex(tagArray);
        // Blob handling is enabled only when the template has a "%blobref%" column.
        this.blobExist = tagIndex.containsKey(compileKeyName(BLOBREF));
    }

    public static JournalManager getInstance(Context context, String assetName, String code) {
        return new JournalManager(context, assetName, code);
    }

    public static JournalManager getInstance(Context context, String assetName) {
        return getInstance(context, assetName, null);
    }
}
