/*
 * Puts a simple_t list in a Spinner with an extra first row showing the not_selected string, so
 * the choice can be left empty. Adapter position 0 is that stub, and position n maps to dataList
 * index n - 1. Every method that reads dataList first checks _isStub and then calls
 * _normalizePosition. The stub is drawn in the disabled color in both views, and the drop-down
 * also greys and marks the row last passed to onSelectItem. The set overloads add one to a data
 * index to turn it into an adapter position.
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

public class SimplePromptedSpinnerAdapter implements SpinnerAdapter, Watcher.OnSelectItemListener{
    private final LayoutInflater inflater;
    private final simple_t.List dataList;
    private final int defcolor, disabledcolor;
    private final String none;
    /**
     * Adapter position, counting the stub, from onSelectItem; -1 means no row is marked.
     */
    private int selection = -1;

    public SimplePromptedSpinnerAdapter(Context context, LayoutInflater inflater, simple_t.List dataList){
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

    private static boolean _isStub(int position){
        return (position == 0);
    }

    /**
     * For example, adapter position 3 maps to data index 2; callers only use this when _isStub is
     * false.
     */
    private static int _normalizePosition(int position){
        return (position - 1);
    }

    /**
     * The + 1 counts the stub row, so a null or empty list still gives one row.
     */
    @Override
    public int getCount(){ return (dataList == null ? 0 : dataList.size()) + 1; }

    @Override
    public Object getItem(int position){ return _isStub(position) ? null : dataList.get( _normalizePosition(position) ); }

    /**
     * The stub gets id -1, and other rows use their data index, so position 1 gives id 0.
     */
    @Override
    public long getItemId(int position){ return _isStub(position) ? Spinner.INVALID_POSITION : _normalizePosition(position); }

    @Override
    public int getItemViewType(int position){ return Spinner.INVALID_POSITION; }

    @Override
    public int getViewTypeCount(){ return 1; }

    /**
     * Always false, because the stub row is always present.
     */
    @Override
    public boolean isEmpty(){ return false; }

    @Override
    public boolean hasStableIds(){ return false; }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver){ }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver){ }
 
    @Override
    public View getView(int position, View view, ViewGroup viewgroup){
        TextView txt = null;
        if( view == null ){
            txt = (TextView) inflater.inflate(R.layout.spinner_text1, viewgroup, false);
            txt.setTag(txt);
        }else{
            txt = (TextView) view;
        }

        txt.setText( _isStub(position) ? none : simple_t.descr( dataList.get( _normalizePosition(position) ) ) );
        // Shows the stub as a greyed placeholder and real items in the default color.
        txt.setTextColor( _isStub(position) ? disabledcolor : defcolor );
        return txt;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup viewgroup){
        boolean selected = selection == position;

        H h = null;
        if( view == null ){
            view = inflater.inflate(R.layout.spinner_row_text1_cookie, viewgroup, false);
            h = new H(view);
            view.setTag(h);
        } else h = (H)view.getTag();

        h.textView.setText( _isStub(position) ? none : simple_t.descr( dataList.get( _normalizePosition(position) ) ) );
        // The stub is greyed even when it is not chosen; a chosen real row is greyed too, and only
        // it shows the marker.
        h.textView.setTextColor( (selected || _isStub(position)) ? disabledcolor : defcolor );
        h.cookieView.setVisibility( selected ? View.VISIBLE : View.INVISIBLE );
        view.setBackgroundResource( position % 2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even );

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
        widget.setAdapter(new SimplePromptedSpinnerAdapter(ctx, inflater, values));
        widget.setSelection(Math.max(selection + 1, 0));
        widget.setEnabled(values != null ? !values.isEmpty() : false);
    }

    /**
     * If simple_t.position gives -1, the stub row is selected.
     */
    public static void set(Context ctx, LayoutInflater inflater, Spinner widget, simple_t.List values, simple_t.Data item){
        set(ctx, inflater, widget, values, simple_t.position(values, item));
    }

    /**
     * Starts on the stub row.
     */
    public static void set(Context ctx, LayoutInflater inflater, Spinner widget, simple_t.List values){
        set(ctx, inflater, widget, values, -1);
    }

}
