/*
 * Backs a Spinner directly with a brands_t.List, with adapter position equal to list index. The
 * static set methods install a new adapter, select the requested index (the first element when
 * negative) and enable the spinner only when there are at least two brands. getView shows the
 * brand description in the closed spinner. getDropDownView draws striped rows with the brand, its
 * manufacturer for competitors, an attention mark for mandatory brands, and a marker on the row
 * last passed to onSelectItem.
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
 * BrandsSpinnerAdapter is a SpinnerAdapter for brands.
 * 
 */
public class BrandsSpinnerAdapter implements SpinnerAdapter, Watcher.OnSelectItemListener {
    private final LayoutInflater inflater;
    private final brands_t.List dataList;
    private final int defcolor, disabledcolor;
    
    /**
     * Position of the marked drop-down row; -1 marks none until onSelectItem sets it.
     */
    private int selection = -1;
    
    /**
     * Private so adapters come only from the set methods; colors are looked up once, not per row.
     */
    private BrandsSpinnerAdapter(Context context, LayoutInflater inflater, brands_t.List dataList){
	this.inflater = inflater;
	this.dataList = dataList;
	this.defcolor = context.getResources().getColor(R.color.defcolor);
	this.disabledcolor = context.getResources().getColor(R.color.disabledcolor);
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
	// A null list gives zero rows, which keeps the framework from calling the index-based methods
	// below.
	return dataList == null ? 0 : dataList.size();
    }
    
    @Override
    public Object getItem(int position) {
	return dataList.get(position);
    }
    
    @Override
    public long getItemId(int position) {
	return position;
    }
    
    /**
     * Caches the drop-down row's child views so recycled rows skip findViewById.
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
    public View getView(int position, View convertView, ViewGroup parent) {
	final TextView textView;
	if (convertView == null) {
	    convertView = inflater.inflate(R.layout.spinner_text1, parent, false);
	    textView = (TextView)convertView;
	    convertView.setTag(textView);
	}else
	    textView = (TextView) convertView;

	// The closed spinner's text color is left as the layout sets it.
	textView.setText(brands_t.descr(dataList.get(position)));
	return convertView;
    }
    
    @Override
    public boolean isEmpty(){
	return dataList == null || dataList.isEmpty();
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
	final brands_t.Data data = dataList.get(position);
	// The position is the list index, so selection 2 marks the third brand.
	final boolean selected = (selection == position);
	
	final H holder;
	if (convertView == null) {
	    convertView = inflater.inflate(R.layout.spinner_row_text2_attention_cookie, parent, false);
	    holder = new H(convertView);
	    convertView.setTag(holder);
	}else
	    holder = (H) convertView.getTag();

	holder.text1View.setText(data.descr);
	// The marked row is greyed with the disabled color.
	holder.text1View.setTextColor(selected ? disabledcolor : defcolor);
        holder.text2View.setText(manufacturers_t.descr(data.manuf));
	holder.text2View.setTextColor(selected ? disabledcolor : defcolor);
	// The manufacturer line shows only for competitor brands; other rows collapse to one line with
	// GONE.
	holder.text2View.setVisibility(data.isCompetitor() ? View.VISIBLE : View.GONE);
        holder.cookieView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
	// INVISIBLE keeps the mark's space so brand names align whether or not a brand is mandatory.
	holder.attentionView.setVisibility(data.mandatory ? View.VISIBLE : View.INVISIBLE);

        // striped selector.
        convertView.setBackgroundResource(position % 2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even);
	return convertView;
    }

    public static void set(Context context, LayoutInflater inflater, Spinner spinner, brands_t.List dataList, int selection){
	spinner.setAdapter(new BrandsSpinnerAdapter(context, inflater, dataList));
	// Any negative index falls back to position 0.
	spinner.setSelection(Math.max(selection, 0));
	// Zero or one brand leaves nothing else to pick, so the spinner is disabled.
	spinner.setEnabled(brands_t.size(dataList) > 1);
    }

    /**
     * Resolves the brand object to an index with brands_t.position, then calls the index overload.
     */
    public static void set(Context context, LayoutInflater inflater, Spinner spinner, brands_t.List dataList, brands_t.Data data){
	set(context, inflater, spinner, dataList, brands_t.position(dataList, data));
    }

    public static void set(Context context, LayoutInflater inflater, Spinner spinner, brands_t.List dataList, String brandId){
	set(context, inflater, spinner, dataList, brands_t.position(dataList, brandId));
    }

    /**
     * Starts on the first brand.
     */
    public static void set(Context context, LayoutInflater inflater, Spinner spinner, brands_t.List dataList){
	set(context, inflater, spinner, dataList, 0);
    }

}
