/*
 * Callback used with picture capture. It supplies crop values for a given width and height, and
 * receives the picture bytes, orientation and rotation angles.
 */
package com.galnolor.mobile;

public interface TermHostCallback {
    int[] onCropPicture(int width, int height);
    void onPictureTaken(byte[] data, int orientation, float[] rotationAngles);
}
