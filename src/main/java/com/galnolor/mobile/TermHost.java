/*
 * Contract a hosting screen offers to terminal plugins. It covers context and inflater access,
 * terminal and global settings, the current document id and location, switching the main layout,
 * and picture capture. It also covers PDF, image, video and note viewers, file sharing, and
 * attaching or detaching embedded dialogs. Capture and PDF viewing report back through
 * TermHostCallback and TermHostCallback2.
 */
package com.galnolor.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;

public interface TermHost {
    Context baseContext();
    LayoutInflater layoutInflater();

    void putTermParams(HashMap<String,String> params);
    SharedPreferences termParams();
    
    Properties globalParams();
    long getDocId();
    
    /**
     * The overloads differ only in what the main layout is switched to: nothing extra, a screen
     * with parameters, or a plugin's job layout.
     */
    void switchToMainLayout();
    void switchToMainLayout(int screen, HashMap<String,String> params);
    void switchToMainLayout(TermPlugin plugin, TermPlugin.JobLayout layout);
    MyLocation myLoc();

    /**
     * The hook passed here is a TermHostCallback, whose two methods handle cropping and receiving
     * the picture.
     */
    void takePicture(View[] views, TermHostCallback hook);
    void dismissPictureTaken();
    /**
     * The file and byte-array overloads take the same options: whether the source is cached, a
     * page number, and a TermHostCallback2 hook for page changes and load completion.
     */
    void viewPdf(View[] views, File src, boolean inCache, int page, TermHostCallback2 hook);
    void viewPdf(View[] views, byte[] src, boolean inCache, int page, TermHostCallback2 hook);
    void viewZht(String title, String note, File src, View[]views);
    void viewImage(View[] views, File src, boolean inCache);
    void viewImage(View[] views, byte[] src, boolean inCache);
    void viewVideo(View[] views, File src, boolean inCache);
    void dismissPdfViewer();
    
    void shareFile(byte[] src, String mime, String name);
    void shareFile(File src, String mime, String name);

    void attachEmbeddedDialog(EmbeddedDialog dialog);
    void detachEmbeddedDialog(EmbeddedDialog dialog);

}
