/*
 * Feeds HierarchyDialog a tree of vf_products_t.Data nodes filtered by a set of filter strings.
 * Each time the dialog appears, an AsyncTask rebuilds every node's products and ch lists from
 * products_all and ch_all in hierarchy(), then flattens the open branches in expanded(). Back on
 * the UI thread, afterExecute stores that flat list and activateView scrolls to the row whose
 * vf_id matches def. Expanding a row splices its visible descendants in after it, and collapsing
 * removes the following deeper rows. The shared canceled flag cuts the filter pass short with an
 * empty list.
 */
package com.galnolor.mobile.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.R;
import com.galnolor.mobile.datatypes.products_t;
import com.galnolor.mobile.datatypes.vf_products_t;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ProductsHierarchyDialog extends HierarchyDialog{
    private final vf_products_t.List rows;
    private final vf_products_t.Data def;
    private final String[] filters;
    /**
     * Null until the background pass finishes; getCount reports 0 meanwhile so the list draws
     * nothing.
     */
    private vf_products_t.List dataList = null;

    private final String fmt;
    private final int defcolor, vfcolor;

    public ProductsHierarchyDialog(Context context, LayoutInflater inflater, vf_products_t.List rows, vf_products_t.Data def, String[] filters){
        super(context, inflater, R.string.vf_caption);
        fmt = context.getString(R.string.vf_msg);
        defcolor = context.getResources().getColor(R.color.defcolor);
        vfcolor = context.getResources().getColor(R.color.vfcolor);
        this.rows = rows;
        this.def = def;
        this.filters = filters;
    }

    @Override
    public int getCount(){
        return ( dataList == null ) ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int position){
        return dataList.get(position);
    }

    @Override
    protected int getItemOffset(Object item){
        return ((vf_products_t.Data)item).level;
    }

    @Override
    protected String getItemText1(Object item){
        return ((vf_products_t.Data)item).descr;
    }

    @Override
    protected String getItemText2(Object item){
        // fmt is the R.string.vf_msg pattern, filled with the number of products that passed the
        // filters.
        return String.format(fmt, ((vf_products_t.Data)item).products.size());
    }

    @Override
    protected boolean getChildIsEmpty(Object item){
        return ((vf_products_t.Data)item).ch.isEmpty();
    }

    @Override
    protected boolean getChildIsExpanded(Object item){
        return ((vf_products_t.Data)item).expanded;
    }

    @Override
    protected int getItemTextColor(Object item){
        return ((vf_products_t.Data)item).system ? vfcolor : defcolor;
    }

    @Override
    protected int getItemBgColor(Object item){
        // Stripes alternate by tree level, not by row position, so siblings share a background.
        return ( ((vf_products_t.Data)item).level % 2 != 0 ) ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even;
    }

    @Override
    protected void onExpand(Object item, int position){
        vf_products_t.Data parent = (vf_products_t.Data)item;
        // A node counts as open when the row right after it is deeper. Example: levels [0,1,2,1,0]
        // and a tap at position 0: the next row has level 1 > 0, so rows 1–3 are removed, leaving
        // [0,0].
        if( (position+1) < dataList.size() && dataList.get(position+1).level > parent.level ){
            for(int i = position + 1; i < dataList.size() && dataList.get(i).level > parent.level;){
                // No increment: each removal shifts the next row into index i.
                dataList.remove(i);
            }
            parent.expanded = false;
        }else{
            // expanded() also pulls in grandchildren already marked expanded, so reopening a node
            // restores its earlier sub-expansion.
            dataList.addAll(position + 1, expanded(parent.ch));
            parent.expanded = true;
        }
    }

    @Override
    public void onShow(DialogInterface dialog){
        // Runs again on every show and rewrites the shared Data objects' products and ch lists.
        new _async(ProductsHierarchyDialog.this, rows, def, filters).execute();
        super.onShow(dialog);
    }

    private static vf_products_t.List hierarchy(AtomicBoolean canceled, vf_products_t.List list, String[] filters){
        vf_products_t.List ret = new vf_products_t.List();
        for(int i = 0, size = list.size(); i < size; i++){
            vf_products_t.Data data = list.get(i);
            if( data == null ) break;
            // Both lists are cleared first so repeated runs rebuild them rather than append.
            data.products.clear();
            data.ch.clear();
            for(int j = 0, lmt = data.products_all.size(); j < lmt; j++){
                products_t.Data pdata = data.products_all.get(j);
                if( pdata == null ) break;
                // A product is kept only when its ftype is 0 and compare(filters) accepts it.
                if( pdata.ftype == 0 && pdata.compare(filters) ) data.products.add(pdata);
                if( canceled.get() ) return new vf_products_t.List();
            }
            // A node stays if any product matched, or if it is a level-0 system node even with
            // none. Children are filtered only when the node has matches.
            if( (data.level == 0 && data.system) || !data.products.isEmpty() ){
                ret.add(data);
                if( !data.ch_all.isEmpty() && !data.products.isEmpty() ){
                    data.ch.addAll(hierarchy(canceled, data.ch_all, filters));
                }
            }
            // A cancel inside a recursive call yields an empty child list, and this check then
            // makes the caller return empty as well.
            if( canceled.get() ) return new vf_products_t.List();
        }
        return ret;
    }

    private static vf_products_t.List expanded(vf_products_t.List list){
        vf_products_t.List ret = new vf_products_t.List();
        for(int i = 0, size = list.size(); i < size; i++){
            vf_products_t.Data data = list.get(i);
            if( data == null ) break;
            ret.add(data);
            if( data.expanded ){
                ret.addAll(expanded(data.ch));
            }
        }
        return ret;
    }

    /**
     * Returns the index whose vf_id matches selected, or -1 when nothing is selected or nothing
     * matches.
     */
    private static int selID(vf_products_t.List list, vf_products_t.Data selected){
        if( selected != null ){
            for(int i = 0, size = list.size(); i < size; i++){
                if( Global.compareID(list.get(i).vf_id, selected.vf_id) ) return i;
            }
        }
        return -1;
    }

    private void afterExecute(vf_products_t.List list, vf_products_t.Data selected){
        dataList = list;
        activateView( selID(list, selected) );
    }

    private vf_products_t.List execute(vf_products_t.List list, String[] filters){
        return expanded( hierarchy(canceled, list, filters) );
    }

    /**
     * The weak reference keeps the pending task from holding the dialog alive. If the dialog has
     * been collected, doInBackground returns null and onPostExecute does nothing. Its dataList is
     * the unfiltered source rows, not the displayed list.
     */
    private static class _async extends AsyncTask<Void, Void, vf_products_t.List>{
        private final WeakReference<ProductsHierarchyDialog> ref;
        private final vf_products_t.List dataList;
        private final vf_products_t.Data selected;
        private final String[] filters;

        _async(ProductsHierarchyDialog activity, vf_products_t.List dataList, vf_products_t.Data selected, String[] filters){
            ref = new WeakReference<ProductsHierarchyDialog>(activity);
            this.dataList = dataList;
            this.selected = selected;
            this.filters = filters;
        }

        @Override
        protected vf_products_t.List doInBackground(Void... params){
            ProductsHierarchyDialog activity = ref.get();
            // execute runs on the background thread, so the Data objects are mutated off the UI
            // thread.
            return ( activity != null ) ? activity.execute(dataList, filters) : null;
        }

        @Override
        protected void onPostExecute(vf_products_t.List list){
            ProductsHierarchyDialog activity = ref.get();
            if( activity != null ) activity.afterExecute(list, selected);
        }
    }

}
