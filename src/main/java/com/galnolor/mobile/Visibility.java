/*
 * Sets the visibility of a view, or of its direct parent when parent is true, optionally finding
 * the view by id first.
 */
package com.galnolor.mobile;

import android.view.View;

public class Visibility {

	public static void set(View v, int visibility, boolean parent) {
		// The parent is cast to View, so this requires the view to sit inside another view.
		if( parent == true ){
			((View)v.getParent()).setVisibility(visibility);
		}else{
			v.setVisibility(visibility);
		}
	}

	public static void set(View v, int id, int visibility, boolean parent) {
		Visibility.set(v.findViewById(id), visibility, parent); 
	}

	public static void set(View v, int visibility){
		Visibility.set(v, visibility, false);
	}

	public static void set(View v, int id, int visibility){
		Visibility.set(v, id, visibility, false);
	}

}
