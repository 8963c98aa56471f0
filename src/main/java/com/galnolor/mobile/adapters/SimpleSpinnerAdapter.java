/*
 * Shows simple_t items in a Spinner. The closed view shows the item's description. Each drop-down
 * row shows it on an alternating background and is greyed, with a marker, when it is the row last
 * passed to onSelectItem. The static set overloads build the adapter, pick the starting row from
 * an index, an item or an id, and enable the widget only when there is more than one item to
 * choose from.
 */
package com.galnolor.mobile.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.galnolor.mobile.R;
import com.galnolor.mobile.Watcher;
import com.galnolor.mobile.datatypes.simple_t;

public class SimpleSpinnerAdapter implements SpinnerAdapter, Watcher.OnSelectItemListener{
    private final LayoutInflater inflater;
    private final simple_t.List dataList;
    /**
     * -1 until onSelectItem is called, so no drop-down row starts out marked.
     */
    private int selection = -1;
    private final int defcolor, disabledcolor;

    public SimpleSpinnerAdapter(Context context, LayoutInflater inflater, simple_t.List dataList){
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
    public int getCount(){ return dataList == null ? 0 : dataList.size(); }

    @Override
    public Object getItem(int position){ return dataList.get(position); }

    @Override
    public long getItemId(int position){ return position; }

    /**
     * -1, the same value as Adapter.IGNORE_ITEM_VIEW_TYPE, so views are not kept for reuse by
     * type.
     */
    @Override
    public int getItemViewType(int position){ return Spinner.INVALID_POSITION; }

    @Override
    public int getViewTypeCount(){ return 1; }

    @Override
    public View getView(int position, View view, ViewGroup viewgroup){
        TextView txt = null;
        if( view == null ){
            txt = (TextView) inflater.inflate(R.layout.spinner_text1,viewgroup, false);
            txt.setTag(txt);
        }else{
            txt = (TextView) view;
        }
        txt.setText( simple_t.descr( dataList.get(position) ) );
        return txt;
    }

    @Override
    public boolean hasStableIds(){ return false; }

    @Override
    public boolean isEmpty(){ return (dataList == null || dataList.isEmpty()); }

    /**
     * Observers are not stored, so changes to dataList are not announced; set builds a new adapter
     * for each list.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver){ }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver){ }

    @Override
    public View getDropDownView(int position, View view, ViewGroup viewgroup){
        simple_t.Data item = dataList.get(position);
        boolean selected = selection == position;

        H h = null;
        if( view == null ){
            view = inflater.inflate(R.layout.spinner_row_text1_cookie, viewgroup, false);
            h = new H(view);
            view.setTag(h);
        } else h = (H)view.getTag();

        h.textView.setText(simple_t.descr(item));
        // The chosen row is greyed with its marker showing; the others use the default color and
        // hide the marker.
        h.textView.setTextColor(selected ? disabledcolor : defcolor);
        h.cookieView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        // Even positions, starting at 0, get the even background and odd positions the odd one.
        view.setBackgroundResource(position % 2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even);

        return view;
    }

    private static class H{
        final TextView textView;
        final View cookieView;

        H(final View root){
            this.textView = (TextView)root.findViewById(R.id.text1);
            this.cookieView = root.findViewById(R.id.cookie);
        }
    }

/** SETTINGS **/

    public static void set(Context ctx, LayoutInflater inflater, Spinner widget, simple_t.List values, int selection){
        widget.setAdapter(new SimpleSpinnerAdapter(ctx, inflater, values));
        widget.setSelection(Math.max(selection, 0));
        widget.setEnabled(simple_t.size(values) > 1);
    }

    /**
     * Finds the row of item with simple_t.position; a negative result selects the first row.
     */
    public static void set(Context ctx, LayoutInflater inflater, Spinner widget, simple_t.List values, simple_t.Data item){
        set(ctx, inflater, widget, values, simple_t.position(values, item));
    }

    /**
     * Finds the row by id with simple_t.position; a negative result selects the first row.
     */
    public static void set(Context ctx, LayoutInflater inflater, Spinner widget, simple_t.List values, String id){
        set(ctx, inflater, widget, values, simple_t.position(values, id));
    }

    /**
     * Starts on the first row.
     */
    public static void set(Context ctx, LayoutInflater inflater, Spinner widget, simple_t.List values){
        set(ctx, inflater, widget, values, 0);
    }

}
