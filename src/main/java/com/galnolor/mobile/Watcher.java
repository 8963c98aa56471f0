/*
 * Small listener adapters that turn list clicks, spinner selections and text edits into a single
 * onRefresh callback for subclasses to implement.
 */
package com.galnolor.mobile;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;

public class Watcher {

	public static void set(EditText et, TextWatcher w){
		et.addTextChangedListener(w);
	}

	public interface OnSelectItemListener {
		void onSelectItem(int position);
	}

	public abstract static class AW implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> p, View v, int position, long id) {
			// The callback receives the adapter's item at the clicked position, not the view or
			// the row id.
			onRefresh(p.getItemAtPosition(position));
		}

		protected abstract void onRefresh(Object obj);
	}

	public abstract static class SW implements AdapterView.OnItemSelectedListener {
	
		public void onItemSelected(AdapterView<?> p, View v, int position, long id) {
			Adapter a = p.getAdapter();
			// An adapter that implements OnSelectItemListener learns the selected position before
			// onRefresh runs, so it can update its own state first.
			if( a instanceof OnSelectItemListener ){
				((OnSelectItemListener)a).onSelectItem(position);
			}
			onRefresh(p.getItemAtPosition(position));
		}
	
		/**
		 * Clearing the selection produces no callback.
		 */
		public void onNothingSelected(AdapterView<?> p) {};

		protected abstract void onRefresh(Object obj);
	}
	
	public abstract static class TW implements TextWatcher {

		public void afterTextChanged(Editable editable){
			// The text is trimmed before it is passed on, so changes that only add or remove
			// surrounding spaces still trigger a refresh with the same pattern.
			onRefresh(editable.toString().trim());
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		protected abstract void onRefresh(String refpatt);

		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	}
	
}
