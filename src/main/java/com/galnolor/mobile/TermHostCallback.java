package com.galnolor.mobile;

/**
 * Callbacks for takePicture. onCropPicture receives the picture width and height.
 */
public interface TermHostCallback {
    int[] onCropPicture(int w, int h);
    void onPictureTaken(byte[] src, int dw, float[] geo);
}
