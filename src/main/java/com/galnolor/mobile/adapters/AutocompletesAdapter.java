/*
 * Supplies filtered suggestions for a list view from a fixed source list of strings, acting as its
 * own Filter. The filter builds a new list of the source entries that contain the typed text,
 * ignoring case. publishResults then stores that list as the visible one and notifies registered
 * observers. Until the first result is published, the visible list is null and the adapter reports
 * no rows.
 */
package com.galnolor.mobile.adapters;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.R;
import com.galnolor.mobile.datatypes.autocompletes_t;

public class AutocompletesAdapter extends Filter implements Filterable, Adapter, ListAdapter{
    /**
     * Holds the observers registered by the owning view; publishResults notifies them after each
     * filter pass.
     */
    private final DataSetObservable mDataSetObservable = new DataSetObservable();
    /**
     * Source entries, read on every filter pass and never changed here.
     */
    private final autocompletes_t.List mList;
    /**
     * Rows currently shown; each published result replaces the whole list, and it is never edited
     * in place.
     */
    private autocompletes_t.List dataList = null;

    public AutocompletesAdapter(autocompletes_t.List list){
	mList = list;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    @Override
    public int getCount(){
	return dataList == null ? 0 : dataList.size();
    }
    
    @Override
    public Object getItem(int position){
	return dataList == null ? null : dataList.get(position);
    }

    @Override
    public long getItemId(int position){
	return position;
    }

    @Override
    public boolean hasStableIds(){
	return false;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent){
	// Relies on getCount, which is zero while dataList is null, so this is reached only after a
	// result is published.
	String data = dataList.get(position);
	if (view == null) {
	    final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
	    view = inflater.inflate(R.layout.spinner_row_text1, parent, false);
	}
	LabelTextView.set((TextView)view, data);
	return view;
    }

    @Override
    public int getItemViewType(int position){
	return 0;
    }

    @Override
    public int getViewTypeCount(){
	return 1;
    }

    @Override
    public boolean isEmpty(){
	return dataList == null ? true : dataList.isEmpty();
    }

    @Override
    public boolean areAllItemsEnabled () {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public Filter getFilter(){
        // The adapter is itself the Filter, so each call returns the same instance.
        return this;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint){
        // Filter runs this off the UI thread, so it reads only mList and builds a fresh list
        // rather than touching dataList.
        final FilterResults results = new FilterResults();
        final autocompletes_t.List ret = new autocompletes_t.List();
	String compared, pattern = constraint.toString().toLowerCase();
        int patternSize = pattern.length();
        int size = mList.size();
        for( int i = 0; i < size; i++ ){
            compared = mList.get(i); // Get value;
            // Null entries are skipped; an empty pattern keeps every other entry, and otherwise
            // the match is a case-insensitive substring test, so "ab" keeps "Crab".
            if( compared != null && (patternSize == 0 || compared.toLowerCase().contains(pattern)) ) ret.add(compared);
        }
        results.values = ret;
        results.count = ret.size();
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results){
        // Runs on the UI thread, where swapping the list becomes visible to the getters.
        dataList = (autocompletes_t.List) results.values;
        if (results.count > 0) {
    	    mDataSetObservable.notifyChanged();
    	} else {
    	    // An empty result invalidates instead of reporting a change, so observers treat the
    	    // data as no longer valid.
    	    mDataSetObservable.notifyInvalidated();
	}
    }

}
