/*
 * Loads logo.png from the app's root directory and shows it in an image view, scaled so its height
 * matches the view's layout height while keeping its proportions.
 */
package com.galnolor.mobile.terminals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TermPlugin;

public class term_logo extends TermPlugin {

	@Override
	protected View onCreate(){
		View v = inflateBaseView( R.layout.term_logo );
		ImageView cookie = (ImageView)v.findViewById( R.id.cookie );
		cookie.setImageBitmap( resizeBitmap(
			BitmapFactory.decodeFile( String.format("%1$s/logo.png", Global.getRootDir(baseContext())) ),
			cookie.getLayoutParams().height )
		);
		return v;
	}

	private static Bitmap resizeBitmap(Bitmap bitmap, int height){

		// Returns null if decoding failed or the layout height is not a positive pixel size, such
		// as MATCH_PARENT or WRAP_CONTENT, which leaves the image view empty.
		if( bitmap == null || height <= 0 ) return null;

		final Matrix matrix = new Matrix();
		final int original_width = bitmap.getWidth();
		final int original_height = bitmap.getHeight();
		// The same factor is used for both axes to keep the proportions: a 200-pixel-tall image in
		// a 100-pixel view gets 0.5, so its width is halved too.
		final float scaleHeight = ((float)height)/original_height;
		if( scaleHeight == 1 ) return bitmap; // scale == 1.0f
		matrix.postScale( scaleHeight, scaleHeight );
		return Bitmap.createBitmap(bitmap, 0, 0, original_width, original_height, matrix, false);

	}

	@Override
	public int getSupportedScreens(){ return MAIN_SCREEN_ANY | MAIN_SCREEN_DETAILES; }

}
