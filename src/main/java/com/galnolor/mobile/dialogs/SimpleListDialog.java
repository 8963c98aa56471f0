/*
 * Shows a list of simple_t entries inside a dialog with a Cancel button and reports the row the
 * user taps. One object is both the ListView's adapter and its item-click listener: the
 * constructor inflates the list layout, builds the dialog through DialogBuilder and then attaches
 * itself to the list, so callers only construct it and call show(). A tap dismisses the dialog and
 * hands the tapped entry to the Callback, and the atomic flag lets that hand-off happen at most
 * once per instance.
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
import com.galnolor.mobile.datatypes.simple_t;

import java.util.concurrent.atomic.AtomicBoolean;

public class SimpleListDialog extends BaseAdapter implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {
    /**
     * Set by the first row tap and never cleared, so a second tap that slips in before the dialog
     * closes only dismisses again.
     */
    private final AtomicBoolean myLock = new AtomicBoolean(false);
    private final LayoutInflater inflater;
    private final simple_t.List dataList;
    private final Dialog dialog;
    private final Callback cb;

    public interface Callback{
        public void put(simple_t.Data data);
    };

    public SimpleListDialog(Context context, LayoutInflater inflater, int title, simple_t.List dataList, Callback cb){
        this.inflater = inflater;
        this.dataList = dataList;
        this.cb = cb;

        @SuppressLint("InflateParams") View v = inflater.inflate(R.layout.dialog_list, null);
        ListView lv = v.findViewById(R.id.listView);
        dialog = new DialogBuilder(context)
                .setTitle(title)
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
        // Row ids are simply positions in dataList.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled row already carries its ViewHolder as its tag, so inflation and a new holder
        // are only needed for fresh rows.
        if( convertView == null ){
            convertView = inflater.inflate(R.layout.dialog_row_text1, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else
            holder = (ViewHolder)convertView.getTag();
        // Alternating backgrounds: position 0 gets the even drawable, position 1 the odd one,
        // position 2 even again.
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
            // The row layout's root must be a TextView, otherwise this cast fails.
            baseView = (TextView)v;
        }

        void set(simple_t.Data data, int drawable){
            baseView.setText(data.descr);
            baseView.setBackgroundResource(drawable);
        }
    }
}
