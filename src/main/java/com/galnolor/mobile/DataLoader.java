/*
 * Runs a subclass's no-argument doInBackground on an AsyncTask while a non-cancelable progress
 * dialog is shown, opening it in onPreExecute and closing it in onPostExecute.
 */
package com.galnolor.mobile;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

public abstract class DataLoader<Result> extends AsyncTask<Void, Void, Result> {
	private final Dialog progress;

	public DataLoader(final Context context){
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

	/**
	 * Bridges the varargs AsyncTask entry point to the abstract no-argument method.
	 */
	protected Result doInBackground(Void... params) { return doInBackground(); }
	protected abstract Result doInBackground();

}
