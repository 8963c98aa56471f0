/*
 * Decodes JPEG bytes or image files into bitmaps that are downsampled by a power of two toward a
 * requested size. Each decode runs two passes: first for bounds only, then a full decode that uses
 * the sample size calculated from those bounds.
 */
package com.galnolor.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class Thumbnails {

	/**
	 * Doubles the sample size while both halved dimensions divided by it still exceed the request.
	 * For example, 4000x3000 with a 500x500 request gives halves 2000x1500, then 1000x750 at 2,
	 * then 500x375 at 4, where the loop stops. Result 4 yields 1000x750. When both requested sizes
	 * are 0 or less, it returns 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		
		if( (reqWidth > 0 || reqHeight > 0) && ( height > reqHeight || width > reqWidth) ) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while( (halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth ) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	private static Bitmap _get(byte[] jpeg, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options); // inJustDecodeBounds = true, so bit map will be null
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options); // here the bitmap will not be null
	}
	
	/**
	 * A null array yields a blank ARGB_8888 bitmap of the requested size; createBitmap throws if
	 * either size is 0 or negative.
	 */
	public static Bitmap get(byte[] jpeg, int reqWidth, int reqHeight){
		if( jpeg != null ){
			return _get(jpeg, reqWidth, reqHeight);
		}else{
			return Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_8888);
		}
	}

	public static Bitmap get(String pathname, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathname, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(pathname, options);
	}
	
	/**
	 * A null file returns null rather than a blank bitmap, unlike the byte-array overload.
	 */
	public static Bitmap get(File file, int reqWidth, int reqHeight) {
		return (file != null ? get(file.getAbsolutePath(), reqWidth, reqHeight) : null);
	}
}
