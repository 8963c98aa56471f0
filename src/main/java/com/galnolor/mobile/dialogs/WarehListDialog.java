/*
 * Presents the warehouses_t list in a dialog titled with the warehouses string and returns the
 * chosen warehouse through the Callback. The instance serves as adapter and item-click listener of
 * the inflated ListView; the constructor builds the dialog with a Cancel button and wires the
 * list, after which show() displays it. Tapping a row closes the dialog first and then calls the
 * Callback, guarded by an atomic flag so only the first tap on this instance is delivered.
 */
package com.galnolor.mobile.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnolor.mobile.R;
import com.galnolor.mobile.datatypes.warehouses_t;

import java.util.concurrent.atomic.AtomicBoolean;

public class WarehListDialog extends BaseAdapter implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {
    /**
     * Flips to true on the first delivered selection and stays true for the life of the dialog
     * object.
     */
    private final AtomicBoolean myLock = new AtomicBoolean(false);
    private final LayoutInflater inflater;
    private final warehouses_t.List dataList;
    private final Dialog dialog;
    private final Callback cb;

    public interface Callback{
        public void put(warehouses_t.Data data);
    };

    public WarehListDialog(Context context, LayoutInflater inflater, warehouses_t.List dataList, Callback cb){
        this.inflater = inflater;
        this.dataList = dataList;
        this.cb = cb;

        @SuppressLint("InflateParams") View v = inflater.inflate(R.layout.dialog_list, null);
        ListView lv = v.findViewById(R.id.listView);
        // Cancel routes to onClick below, which only dismisses, so no Callback call is made.
        dialog = new DialogBuilder(context)
                .setTitle(R.string.warehouses)
                .setView(v)
                .setNegativeButton(R.string.cancel, this)
                .create();

        lv.setAdapter(this);
        lv.setOnItemClickListener(this);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id equals the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Inflate only when the ListView offers no recycled row; a recycled row reuses the holder
        // stored in its tag.
        if( convertView == null ){
            convertView = inflater.inflate(R.layout.dialog_row_text1, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else
            holder = (ViewHolder)convertView.getTag();
        // Odd positions get bg_trow_odd and even ones bg_trow_even; for example row 3 is odd and
        // row 4 is even.
        holder.set(dataList.get(position), (position % 2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even));
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dialog.dismiss();
        if( !myLock.getAndSet(true) )
            cb.put(dataList.get(position));
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public void show(){ dialog.show(); }

    private static class ViewHolder{
        private final TextView baseView;

        ViewHolder(View v){
            // Requires dialog_row_text1 to have a TextView as its root.
            baseView = (TextView)v;
        }

        void set(warehouses_t.Data data, int drawable){
            baseView.setText(data.descr);
            baseView.setBackgroundResource(drawable);
        }
    }
}
