/*
 * Groups products into vitrines (Data), each holding every matching product in products_all, a
 * filtered view in products, and child vitrine lists. Most builders run a Comparator over plain
 * products (ftype 0); others read plain-text tables such as "matrices", "sales", "sales_history",
 * "vf_names" and "vf_products". Most single-vitrine builders return null when nothing matched.
 * hierarchy instead turns products with ftype above 0 into nested vitrines linked by pid. Vitrines
 * marked system also record their id in each added product's vfs.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.PlainText;
import com.galnolor.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class vf_products_t{

    public static final String VF_NOVELTIES = "#vf_novelties";
    public static final String VF_PROMO = "#vf_promo";
    public static final String VF_AVAILABLE = "#vf_available";
    public static final String VF_MATRIX = "#vf_matrix";
    public static final String VF_PRIORITIES = "#vf_priorities";
    /**
     * VF_SIGNALS and VF_OTHERS are format strings used with String.format both when a vitrine is
     * created and when it is looked up. Both calls must format the same source id: signal type 7
     * gives "#vf_signals/7".
     */
    public static final String VF_SIGNALS = "#vf_signals/%s";
    public static final String VF_SALES = "#vf_sales";
    private static final String VF_OTHERS = "#vf_others/%s";

    public interface Comparator{
        boolean is(products_t.Data data);
    }

    public static class List extends ArrayList<Data>{
        private final HashMap<String, Data> index  = new HashMap<String, Data>();

        public List(){
            super();
        }

        public boolean contains(String vf_id){
            return index.containsKey(vf_id);
        }

        public Data find(String vf_id){
            return index.get(vf_id);
        }

        /**
         * Appends only the vitrines of list that have at least one product in products_all; the
         * others are dropped.
         */
        public void add(List list){
            int size = list.size();
            Data data;
            for(int i = 0; i < size; i++){
                data = list.get(i);
                if(!data.products_all.isEmpty())
                    add(data);
            }
        }

        @Override
        public boolean add(Data data){
            // Null is rejected with false. A repeated vf_id replaces the index entry, but the list
            // keeps both.
            if( data == null ) return false;
            index.put(data.vf_id, data);
            return super.add(data);
        }

        @Override
        public void clear(){
            index.clear();
            super.clear();
        }
    }

    public static class Data{
        public final products_t.List products;		// data list
        public final products_t.List products_all;	// data list
        public final String vf_id;					// ID
        public final String descr;					// DESCRIPTION
        public final boolean system;
        public final List ch;						// list of child vitrines
        public final List ch_all;					// list of child vitrines
        public int level = 0;
        public boolean expanded = false;

        public Data(String _id, String _descr, boolean _system){
            products = new products_t.List();
            products_all = new products_t.List();
            ch = new List();
            ch_all = new List();
            vf_id = _id;
            descr = _descr;
            system = _system;
        }

        /**
         * Rebuilds products from scratch, keeping the products_all entries for which the product's
         * compare(vfs) is true, in products_all order.
         */
        public void compile(String[] vfs){
            products.clear();
            int size = products_all.size();
            products_t.Data data;
            for(int i = 0; i < size; i++){
                data = products_all.get(i);
                if(data.compare(vfs))
                    products.add(data);
            }
        }

        public void compile(){
            compile(null);
        }

        /**
         * Ignores null and any product whose prod_id is already present, so a product is never
         * added twice; vf_matrix and vf_other pass products.find results straight in. For system
         * vitrines the product also records this vf_id in its vfs.
         */
        public void add(products_t.Data data){
            if(data != null && !products_all.contains(data.prod_id)){
                products_all.add(data);
                if(system)
                    data.vfs.add(vf_id);
            }
        }

    }

    /**
     * Adds each non-null product with ftype 0 that the comparator accepts. Reports whether the
     * vitrine now has any product, including ones added before this call.
     */
    public static boolean _vf_products(Data vf, products_t.List products, Comparator comparator){
        int size = (products == null) ? 0 : products.size();
        products_t.Data data;
        for(int i = 0; i < size; i++){
            data = products.get(i);
            if(data != null && data.ftype == 0 && comparator.is(data) )
                vf.add(data);
        }
        return (vf.products_all.isEmpty()) ? false : true;
    }

    public static Data vf_all(Context context, products_t.List products){
        // Unlike the other single-vitrine builders, this one returns the vitrine even when it is
        // empty.
        Data vf = new Data("#vf_all", context.getString(R.string.vf_all), true);
        _vf_products(vf, products, new Comparator(){
           @Override public boolean is(products_t.Data data){ return true; }
        });
        return vf;
    }

    public static Data vf_novelties(Context context, products_t.List products){
        Data vf = new Data(VF_NOVELTIES, context.getString(R.string.vf_novelties), true);
        return( !_vf_products(vf, products, new Comparator(){
          @Override public boolean is(products_t.Data data){
            return( data.novelty );
          }
        }) ) ? null : vf;
    }

    public static Data vf_promo(Context context, products_t.List products){
        Data vf = new Data(VF_PROMO, context.getString(R.string.vf_promo), true);
        return( !_vf_products(vf, products, new Comparator(){
          @Override public boolean is(products_t.Data data){ return (data.promo); }
        }) ) ? null : vf;
    }

    public static Data vf_available(Context context, products_t.List products, available_products_t.Hash exist){
        Data vf = new Data(VF_AVAILABLE, context.getString(R.string.vf_available), true);
        return( !_vf_products(vf, products, new Comparator(){
          @Override public boolean is(products_t.Data data){ return (exist.is(data.prod_id)); }
        }) ) ? null : vf;
    }

    public static Data vf_matrix(Context context, final products_t.List products, final String account_id){
        Data vf = new Data(VF_MATRIX, context.getString(R.string.vf_matrix), true);
        new PlainText(context, "matrices"){
            @Override
            protected boolean onParseLine(int line_no, String[] values, int count){
                if(line_no > 0){
                    // Each "matrices" row pairs an account id with a product id, and only rows for
                    // account_id add products.
                    if(count >= 2 && Global.compareID(account_id, values[0]))
                        vf.add(products.find(values[1]));
                }
                return true;
            }
        }.load();
        return (vf.products_all.isEmpty()) ? null: vf;
    }

    public static Data vf_priorities(Context context, products_t.List products){
        Data vf = new Data(VF_PRIORITIES, context.getString(R.string.vf_priorities), true);
        return( !_vf_products(vf, products, new Comparator(){
          @Override public boolean is(products_t.Data data){ return (data.brand != null && data.brand.mandatory); }
        }) ) ? null : vf;
    }

    /**
     * Works in two passes. First it creates one non-system vitrine per entry of the "signal_types"
     * table. Then each plain product is added to the vitrine of every signal type it carries.
     * Signals whose type has no vitrine are skipped, and vitrines left empty stay in the returned
     * list.
     */
    public static List vf_signals(Context context, products_t.List products){
        List vfs = new List();

        simple_t.List signalTypes = simple_t.Load(context, "signal_types");
        int size = simple_t.size(signalTypes), i;
        simple_t.Data signalType;
        for(i = 0; i < size; i ++){
            signalType = signalTypes.get(i);
            if(signalType != null)
                vfs.add(new Data(String.format(VF_SIGNALS, signalType.id), signalType.descr, false));
        }
        products_t.Data product;
        signals_t.Data signal;
        Data vf;

        size = (products == null) ? 0 : products.size();
        for(i = 0; i < size; i++){
            product = products.get(i);
            if(product != null && product.ftype == 0 && product.signals != null){
                int size2 = product.signals.size();
                for(int j = 0; j < size2; j++){
                    signal = product.signals.get(j);
                    if(signal != null){
                        vf = vfs.find(String.format(VF_SIGNALS, signal.type.id));
                        if(vf != null)
                            vf.add(product);
                    }
                }
            }
        }
        return vfs;
    }

    public static Data vf_sales(final Context context, final products_t.List products, final String account_id){
        final HashSet<String> exist = new HashSet<String>();
        // The anonymous PlainText declares get(), which can be called here because the expression
        // has the anonymous type. Its callback builds the vitrine only from a "sales" row for
        // account_id, using the date in column 3 for the caption, and returns false once it has
        // done so. A negative load result or no matching row leaves vf null.
        Data vf = new PlainText(context, "sales"){
            private Data vf = null;

            @Override
            protected boolean onParseLine(int line_no, String[] values, int count){
                if(line_no > 0){
                    if(count >= 4 && Global.compareID(account_id, values[0])){
                        vf = new Data(VF_SALES, String.format(context.getString(R.string.vf_sales), Global.strtodate(values[3])), true);
                        return false;
                    }
                }
                return true;
            }

            Data get(){
                return(load() < 0) ? null : vf;
            }
        }.get();
        if(vf != null){
            // Read only when a sales row exists: collects the product ids listed for this account
            // in "sales_history". The final filter keeps the plain products whose prod_id is among
            // them.
            new PlainText(context, "sales_history"){
                @Override
                protected boolean onParseLine(int line_no, String[] values, int count){
                    if(line_no > 0){
                        if(count >= 2 && Global.compareID(account_id, values[0]))
                            exist.add(values[1]);
                    }
                    return true;
                }
            }.load();
        }
        return( vf == null || !_vf_products(vf, products, new Comparator(){
          @Override public boolean is(products_t.Data product){ return( exist.contains(product.prod_id) ); }
        }) ) ? null : vf;
    }

    /**
     * "vf_names" defines the vitrines (id, name) and "vf_products" fills them. A "vf_products" row
     * with an empty account column applies to every account, and rows naming an unknown vitrine
     * are ignored. Vitrines that receive no products are still returned.
     */
    public static List vf_other(Context context, final products_t.List products, final String account_id){
        final List vfs = new List();

        new PlainText(context, "vf_names"){
            @Override
            protected boolean onParseLine(int line_no, String[] values, int count){
                if(line_no > 0){
                    if(count >= 2 )
                        vfs.add(new Data(String.format(VF_OTHERS, values[0]), values[1], false));
                }
                return true;
            }
        }.load();

        new PlainText(context, "vf_products"){
            @Override
            protected boolean onParseLine(int line_no, String[] values, int count){
                if(line_no > 0){
                    if(count >= 3 && (Global.isEmptyString(values[0]) || Global.compareID(account_id, values[0]))){
                        Data vf = vfs.find(String.format(VF_OTHERS, values[1]));
                        if(vf != null)
                            vf.add(products.find(values[2]));
                    }
                }
                return true;
            }
        }.load();
        return vfs;
    }

    /**
     * Recursively builds folder vitrines, scanning the whole product list at each level for
     * entries whose pid matches vf's vf_id, or is empty at the root. Each folder (ftype > 0)
     * becomes a non-system vitrine at the given level, and its products_all receives every plain
     * product beneath it. That set is also copied into the caller's result, so each ancestor holds
     * all its descendants. A null entry ends the scan.
     */
    private static products_t.List hierarchy(List dataList, products_t.List products, Data vf, int level){
        products_t.List subtreeProducts = new products_t.List();
        int size = products.size();
        products_t.Data data;
        Data curVf;
        for(int i = 0; i < size; i++){
            data = products.get(i);
            if(data == null)
                break;
            if(vf == null && Global.isEmptyString(data.pid) || vf != null && Global.compareID(vf.vf_id, data.pid)){
                if(data.ftype > 0){
                    curVf = new Data(data.prod_id, data.descr, false);
                    curVf.level = level;
                    hierarchy(dataList, products, curVf, level + 1).copyTo(curVf.products_all);
                    curVf.products_all.copyTo(subtreeProducts);

                    // Folders with no products anywhere below are dropped. Kept ones go to the top
                    // list at the root, or to the parent's ch_all.
                    if(!curVf.products_all.isEmpty())
                        (vf == null ? dataList : vf.ch_all).add(curVf);
                }else{
                    subtreeProducts.add(data);
                }
            }
        }
        return subtreeProducts;
    }

    /**
     * Example: folder F with an empty pid and product p with pid F give one top-level vitrine F at
     * level 0 whose products_all is [p]. Plain products with an empty pid are placed in no
     * vitrine.
     */
    public static List hierarchy(products_t.List products){
        List vfs = new List();
        hierarchy(vfs, products, null, 0);
        return vfs;
    }

}
