/*
 * Backs a Spinner with a brands_t.List plus a fixed "not selected" row at position 0, so adapter
 * position p maps to list index p - 1. The static set methods install a new adapter, select the
 * requested list index shifted by one, and enable the spinner only when the list has entries.
 * getView draws the closed spinner as a single text line. getDropDownView draws striped rows with
 * the brand, its manufacturer for competitor brands, a mark on mandatory brands and a marker on
 * the row last passed to onSelectItem.
 */
package com.galnolor.mobile.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.galnolor.mobile.R;
import com.galnolor.mobile.Watcher;
import com.galnolor.mobile.datatypes.brands_t;
import com.galnolor.mobile.datatypes.manufacturers_t;

/**
 * BrandsPromptedSpinnerAdapter is a SpinnerAdapter for brands with a leading "not selected" item.
 * 
 */
public class BrandsPromptedSpinnerAdapter implements SpinnerAdapter, Watcher.OnSelectItemListener {
    private final LayoutInflater inflater;
    private final brands_t.List dataList;
    private final int defcolor, disabledcolor;
    private final String none;

    /**
     * Raw adapter position of the marked drop-down row, stub included; -1 marks none.
     */
    private int selection = -1;
    
    /**
     * Private so that adapters are made only through the set methods; colors and the prompt string
     * are resolved once.
     */
    private BrandsPromptedSpinnerAdapter(Context context, LayoutInflater inflater, brands_t.List dataList) {
        this.inflater = inflater;
        this.dataList = dataList;
        this.defcolor = context.getResources().getColor(R.color.defcolor);
        this.disabledcolor = context.getResources().getColor(R.color.disabledcolor);
	this.none = context.getString(R.string.not_selected);	
    }

    @Override
    public void onSelectItem(int position){
	selection = position;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer){}

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer){}

    @Override
    public int getCount() {
	int ret = dataList == null ? 0 : dataList.size();
        // Always at least 1: a null or empty list still shows the prompt row.
        return ret + 1;
    }

    @Override
    public Object getItem(int position) {
	// Position 0 yields null; position 2 yields list element 1.
	return _isStub(position) ? null : dataList.get(_normalizePosition(position));
    }

    @Override
    public long getItemId(int position) {
	// The stub's id is -1; other ids are list indices.
	return _isStub(position) ? -1L : _normalizePosition(position);
    }

    /**
     * Caches the drop-down row's four child views so recycled rows skip the lookups.
     */
    private static class H {
	final TextView text1View;
	final TextView text2View;
	final View cookieView;
	final View attentionView;

	H(View view) {
	    text1View = view.findViewById(R.id.text1);
	    text2View = view.findViewById(R.id.text2);
	    cookieView = view.findViewById(R.id.cookie);
	    attentionView = view.findViewById(R.id.attention);
	}
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	final TextView textView;
	if (convertView == null) {
	    convertView = inflater.inflate(R.layout.spinner_text1, parent, false);
	    textView = (TextView)convertView;
	    convertView.setTag(textView);
	}else
	    textView = (TextView) convertView;

	textView.setText(_isStub(position) ? none : brands_t.descr(dataList.get(_normalizePosition(position))));
	// Greys the prompt so it reads as a placeholder rather than a brand.
	textView.setTextColor(_isStub(position) ? disabledcolor : defcolor);
	return convertView;
    }

    @Override
    public int getItemViewType(int position){
	return Adapter.IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public int getViewTypeCount(){
	return 1;
    }

    @Override
    public boolean hasStableIds(){
	return false;
    }

    @Override
    public boolean isEmpty(){
	// Never empty because of the stub row.
	return false;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
	final brands_t.Data data = _isStub(position) ? null : dataList.get(_normalizePosition(position));
	// Matched against the raw position, so selection 0 marks the stub.
	final boolean selected = (selection == position);
	
	final H holder;
	if (convertView == null) {
	    convertView = inflater.inflate(R.layout.spinner_row_text2_attention_cookie, parent, false);
	    holder = new H(convertView);
	    convertView.setTag(holder);
	}else
	    holder = (H) convertView.getTag();

	holder.text1View.setText(data == null ? none : data.descr);
	holder.text1View.setTextColor(selected || data == null ? disabledcolor : defcolor);
        // The manufacturer line is filled for every brand, but the next lines show it only for
        // competitors.
        holder.text2View.setText(data == null ? null : manufacturers_t.descr(data.manuf));
	holder.text2View.setTextColor(selected || data == null ? disabledcolor : defcolor);
	// GONE for the stub and for non-competitor brands, so those rows are one line tall.
	holder.text2View.setVisibility(data == null || !data.isCompetitor() ? View.GONE : View.VISIBLE);
        holder.cookieView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
	// INVISIBLE rather than GONE keeps the attention mark's space so rows line up; the stub never
	// shows it.
	holder.attentionView.setVisibility(data != null && data.mandatory ? View.VISIBLE : View.INVISIBLE);

        // striped selector.
        convertView.setBackgroundResource(position % 2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even);
	return convertView;
    }

    public static void set(Context context, LayoutInflater inflater, Spinner spinner, brands_t.List dataList, int selection){
	spinner.setAdapter(new BrandsPromptedSpinnerAdapter(context, inflater, dataList));
	// Negative indices land on the stub; list index 0 becomes position 1.
	spinner.setSelection(Math.max(selection + 1, 0));
	// A list with no brands leaves only the prompt, so the spinner is disabled.
	spinner.setEnabled(!brands_t.isEmpty(dataList));
    }

    public static void set(Context context, LayoutInflater inflater, Spinner spinner, brands_t.List dataList, brands_t.Data data){
	set(context, inflater, spinner, dataList, brands_t.position(dataList, data));
    }
    
    /**
     * Finds the brand by its id string through brands_t.position, then uses the index overload.
     */
    public static void set(Context context, LayoutInflater inflater, Spinner spinner, brands_t.List dataList, String brandId){
	set(context, inflater, spinner, dataList, brands_t.position(dataList, brandId));
    }

    /**
     * Starts on the "not selected" prompt.
     */
    public static void set(Context context, LayoutInflater inflater, Spinner spinner, brands_t.List dataList){
	set(context, inflater, spinner, dataList, -1);
    }

    private static boolean _isStub(int position){
	return position == 0;
    }

    private static int _normalizePosition(int position){
	// Converts an adapter position to a list index; it is only called for non-stub positions.
	return position - 1;
    }
    
}
