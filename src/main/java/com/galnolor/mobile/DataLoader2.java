package com.galnolor.mobile;

import android.app.Dialog;
import android.content.Context;

/**
 * Adds the same non-cancelable progress dialog as DataLoader on top of AsyncDataLoader, built from
 * the context passed to both; onPreExecute shows it and onPostExecute dismisses it.
 */
public abstract class DataLoader2<Result> extends AsyncDataLoader<Result> {
	private final Dialog progress;

	public DataLoader2(final Context context){
		super(context);
		progress = new Dialog(context, R.style.DataLoader_Dialog);
		progress.setContentView(R.layout.progress);
		progress.setCancelable( false );
	}

	protected void onPreExecute() {
		progress.show();
	}

	protected void onPostExecute(final Result result) {
		progress.dismiss();
	}

}
