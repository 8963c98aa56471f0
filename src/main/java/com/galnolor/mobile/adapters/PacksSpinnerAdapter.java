/*
 * Shows packs_t items in a Spinner. The closed view shows the item's description. Each drop-down
 * row shows it on an alternating background, with a marker on the row last passed to onSelectItem.
 * There is no set helper, so the caller builds the adapter and sets the widget's selection and
 * enabled state itself.
 */
package com.galnolor.mobile.adapters;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.galnolor.mobile.R;
import com.galnolor.mobile.Watcher;
import com.galnolor.mobile.datatypes.packs_t;

public class PacksSpinnerAdapter implements SpinnerAdapter, Watcher.OnSelectItemListener{
    private final LayoutInflater inflater;
    private final packs_t.List dataList;
    /**
     * -1 until onSelectItem is called, so at first no row shows the marker.
     */
    private int selection = -1;

    public PacksSpinnerAdapter(LayoutInflater inflater, packs_t.List dataList){
        this.inflater = inflater;
        this.dataList = dataList;
    }

    @Override
    public void onSelectItem(int position){ selection = position; }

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
            txt = (TextView) inflater.inflate(R.layout.spinner_text1, null);
            txt.setTag(txt);
        }else{
            txt = (TextView) view;
        }
        txt.setText( packs_t.descr( dataList.get(position) ) );
        return txt;
    }

    @Override
    public boolean hasStableIds(){ return false; }

    @Override
    public boolean isEmpty(){ return (dataList == null || dataList.isEmpty()); }

    /**
     * Observers are not stored, so later changes to dataList are not announced to the spinner.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver){ }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver){ }

    @Override
    public View getDropDownView(int position, View view, ViewGroup viewgroup){
        packs_t.Data item = dataList.get(position);

        H h = null;
        if( view == null ){
            view = inflater.inflate(R.layout.spinner_row_text1_cookie, null);
            h = new H(view);
            view.setTag(h);
        }else{
            h = (H)view.getTag();
        }

        // A null item or a null description shows as an empty row rather than throwing.
        h.tv.setText(item != null && item.descr != null ? item.descr : "");
        // Only the row equal to the last onSelectItem position shows the marker.
        h.cookie.setVisibility( position == selection ? View.VISIBLE : View.INVISIBLE );
        // Even positions, starting at 0, get the even background and odd positions the odd one.
        view.setBackgroundResource(position % 2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even);
        return view;
    }

    private static class H{
        public final TextView tv;
        public final View cookie;

        public H(View root){
            this.tv = (TextView)root.findViewById(R.id.text1);
            this.cookie = (View)root.findViewById(R.id.cookie);
        }
    }

}
