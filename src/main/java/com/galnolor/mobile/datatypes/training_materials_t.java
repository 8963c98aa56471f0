/*
 * Reads training materials from the "training_materials" table through PlainText into a List that
 * keeps an id index beside its ArrayList order. Each row's brand and type columns hold
 * comma-separated ids, which are resolved against the lists the caller passes in. The blob column
 * is turned into a File by Global.getBlobFile. A row is kept when both date columns are empty, or
 * when compareDate places today on or after the first and on or before the second.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.PlainText;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class training_materials_t{

    public static class List extends ArrayList<Data>{
        /**
         * Maps tm_id to its Data and is kept in step only by add and clear. A repeated tm_id
         * replaces the earlier map entry, so find returns the last one added while the list holds
         * both.
         */
        private final HashMap<String, Data> index;

        public List(){
            super();
            index = new HashMap<String, Data>();
        }

        @Override
        public boolean add(Data data){
            index.put(data.tm_id, data);
            return super.add(data);
        }

        @Override
        public void clear(){
            index.clear();
            super.clear();
        }

        public Data find(String tm_id){
            return index.get(tm_id);
        }

        public boolean contains(String tm_id){
            return index.containsKey(tm_id);
        }

    }

    public static class Data{
        public final String tm_id;		// material id
        public final String descr;		// material description
        public final File blob;			// material file
        public final String content_type;	// content type
        public final brands_t.List brands;	// list of brands
        public final simple_t.List types;	// list of types
        public final boolean shared;

        public Data(String tm_id, String descr, File blob, String content_type, brands_t.List brands, simple_t.List types, boolean shared){
            this.tm_id = tm_id;
            this.descr = descr;
            this.blob = blob;
            this.content_type = content_type;
            this.brands = brands;
            this.types = types;
            this.shared = shared;
        }

        public boolean isValid(){
            return (blob == null) ? false : true;
        }

        /**
         * True when any attached brand is flagged mandatory, and a null brand list gives false.
         * The loop stops at the first mandatory brand.
         */
        public boolean isMandatory(){
            int size = (brands == null) ? 0 : brands.size();
            boolean result = false;
            for(int i = 0; i < size && !result; i++){
                if(brands.get(i).mandatory)
                    result = true;
            }
            return result;
        }
    }


    /**
     * Keeps the brands whose brand_id is in uids, in the order of the source list: ids "a,b" with
     * brands [a, c, b] give [a, b]. A null uids means no iterations, and an empty result comes
     * back as null, so callers see null for "no brands".
     */
    private static brands_t.List _parse(uids_t uids, brands_t.List brands){
        brands_t.List result = new brands_t.List();
        int size = (uids == null) ? 0 : brands.size();
        brands_t.Data data;
        for(int i = 0; i < size; i++){
            data = brands.get(i);
            if(data != null && uids.contains(data.brand_id))
                result.add(data);
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * Returns null without splitting when there are no ids or nothing to match against; the
     * simple_t overload below follows the same rules.
     */
    private static brands_t.List _parse(String ids, brands_t.List brands){
        return (Global.isEmptyString(ids) || brands == null || brands.isEmpty()) ? null : _parse( uids_t.createInstance(ids), brands );
    }

    private static simple_t.List _parse(uids_t uids, simple_t.List simple){
        simple_t.List result = new simple_t.List();
        int size = (uids == null) ? 0 : simple.size();
        simple_t.Data data;
        for(int i = 0; i < size; i++){
            data = simple.get(i);
            if(data != null && uids.contains(data.id))
                result.add(data);
        }
        return result.isEmpty() ? null : result;
    }

    private static simple_t.List _parse(String ids, simple_t.List simple){
        return (Global.isEmptyString(ids) || simple == null || simple.isEmpty()) ? null : _parse( uids_t.createInstance(ids), simple );
    }


    /**
     * The date string is built once, so every row compares against the same day. The first line
     * (line_no 0) is skipped and rows under 9 columns are dropped. Columns are id, description,
     * brand ids, type ids, blob name, content type, start date, end date and shared flag. Returns
     * null on a negative load result, otherwise the list, possibly empty.
     */
    public static List Load(Context context, brands_t.List brands, simple_t.List types){
        final String today = Global.fmtDate(new Date());
        final List dataList = new List();

        return ((new PlainText(context, "training_materials"){
           @Override
           protected boolean onParseLine(int line_no, String[] values, int count){
            if(line_no > 0){
                if(count >= 9 && ( (Global.isEmptyString(values[6]) && Global.isEmptyString(values[7])) || (Global.compareDate(today, values[6]) >= 0 && Global.compareDate(today, values[7]) <= 0) ) ){
                    dataList.add(new Data( values[0], values[1], Global.getBlobFile(context, values[4]), values[5], training_materials_t._parse(values[2], brands), training_materials_t._parse(values[3], types), Global.strtob(values[8]) ));
                }
            }
            return true;
            }
        }).load() < 0) ? null : dataList;
    }

    /**
     * Without brand and type lists both _parse overloads return null, so every Data has null
     * brands and types and isMandatory is false.
     */
    public static List Load(Context context){
        return Load(context, null, null);
    }


    public static Data find(List list, String tm_id){
        return (list == null || tm_id == null) ? null : list.find(tm_id);
    }

}
