/*
 * Shows pos_materials_t items in a Spinner. The closed spinner shows the item's description. Each
 * drop-down row shows it on an alternating background, greys it and shows a marker if it is the
 * row last passed to onSelectItem, and shows an attention marker if the item's posm_id is in the
 * agreements set. The static set overloads build the adapter, choose a starting row, and enable
 * the widget only when there is more than one item to pick from.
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
import com.galnolor.mobile.datatypes.pos_materials_t;

import java.util.Set;

public class POSMsSpinnerAdapter implements SpinnerAdapter, Watcher.OnSelectItemListener{
    /**
     * Ids whose rows get the attention marker; null is allowed and flags no row.
     */
    private final Set<String> agreements;
    private final LayoutInflater inflater;
    private final pos_materials_t.List dataList;
    /**
     * Row last reported through onSelectItem; -1 until then, so no drop-down row starts out
     * marked.
     */
    private int selection = -1;
    private final int defcolor, disabledcolor;

    /**
     * Private, so adapters are only made through the set overloads, which also configure the
     * widget.
     */
    private POSMsSpinnerAdapter(Context context, LayoutInflater inflater, pos_materials_t.List dataList, Set<String> agreements){
        this.inflater = inflater;
        this.dataList = dataList;
        this.agreements = agreements;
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
     * Spinner.INVALID_POSITION is -1, the same value as Adapter.IGNORE_ITEM_VIEW_TYPE, so these
     * views are not kept for reuse by type.
     */
    @Override
    public int getItemViewType(int position){ return Spinner.INVALID_POSITION; }

    @Override
    public int getViewTypeCount(){ return 1; }

    @Override
    public View getView(int position, View view, ViewGroup viewgroup){
        TextView txt = null;
        if( view == null ){
            txt = (TextView) inflater.inflate(R.layout.spinner_text1, viewgroup, false);
            txt.setTag(txt);
        }else{
            txt = (TextView) view;
        }
        txt.setText(pos_materials_t.descr(dataList.get(position)));
        return txt;
    }

    @Override
    public boolean hasStableIds(){ return false; }

    @Override
    public boolean isEmpty(){ return (dataList == null || dataList.isEmpty()); }

    /**
     * Observers are not stored, so changes to dataList are never announced; set builds a new
     * adapter for each list instead.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver){ }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver){ }

    @Override
    public View getDropDownView(int position, View view, ViewGroup viewgroup){
        pos_materials_t.Data item = dataList.get(position);
        boolean selected = selection == position;

        H h = null;
        if( view == null ){
            view = inflater.inflate(R.layout.spinner_row_text1_attention_cookie, viewgroup, false);
            h = new H(view);
            view.setTag(h);
        } else h = (H)view.getTag();

        h.text1View.setText(item.descr);
        // The chosen row is drawn in the disabled color with its marker visible; every other row
        // uses the default color and hides the marker.
        h.text1View.setTextColor(selected ? disabledcolor : defcolor);
        h.cookieView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        // Both checks are needed, because agreements may be null.
        h.attentionView.setVisibility((agreements != null && agreements.contains(item.posm_id)) ? View.VISIBLE : View.INVISIBLE);
        // Row 0 gets the even background, row 1 the odd one, row 2 the even one again, and so on.
        view.setBackgroundResource(position % 2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even);

        return view;
    }

    private static class H{
        final TextView text1View;
        final View cookieView;
        final View attentionView;

        H(final View root){
            this.text1View = (TextView)root.findViewById(R.id.text1);
            this.cookieView = root.findViewById(R.id.cookie);
            this.attentionView = root.findViewById(R.id.attention);
        }
    }

/** SETTINGS **/

    public static void set(Context ctx, LayoutInflater inflater, Spinner widget, pos_materials_t.List values, int selection, Set<String> agreements){
        widget.setAdapter(new POSMsSpinnerAdapter(ctx, inflater, values, agreements));
        widget.setSelection(Math.max(selection, 0));
        widget.setEnabled(pos_materials_t.size(values) > 1);
    }

    /**
     * Finds the row of item with pos_materials_t.position and passes it on; a negative result
     * selects the first row.
     */
    public static void set(Context ctx, LayoutInflater inflater, Spinner widget, pos_materials_t.List values, pos_materials_t.Data item, Set<String> agreements){
        set(ctx, inflater, widget, values, pos_materials_t.position(values, item), agreements);
    }

    public static void set(Context ctx, LayoutInflater inflater, Spinner widget, pos_materials_t.List values, String id, Set<String> agreements){
        set(ctx, inflater, widget, values, pos_materials_t.position(values, id), agreements);
    }

    /**
     * Starts on the first row.
     */
    public static void set(Context ctx, LayoutInflater inflater, Spinner widget, pos_materials_t.List values, Set<String> agreements){
        set(ctx, inflater, widget, values, 0, agreements);
    }

}
