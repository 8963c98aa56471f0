/*
 * Lists simple_t entries in a dialog and lets the user pick one, acting as its own adapter and
 * click listener. The caller's Callback decides per item whether it is already chosen (is) and
 * whether it needs attention, and it receives the pick through put. Chosen rows are drawn in the
 * disabled color with the cookie icon shown, and the attention icon follows attention(). A tap
 * always closes the dialog. Only the first tap is acted on, and it reaches put only when is() is
 * false for that item.
 */
package com.galnolor.mobile.dialogs;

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

public class SimpleAttentionCookieListDialog extends BaseAdapter implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener{
    private final Dialog dialog;
    private final LayoutInflater inflater;
    private final simple_t.List dataList;
    private final Callback cb;
    private final int defcolor, disabledcolor;
    /**
     * Set by the first tap. Any later tap, such as a quick double tap before the dialog closes,
     * cannot call put again.
     */
    private final AtomicBoolean myLock = new AtomicBoolean(false);

    public SimpleAttentionCookieListDialog(Context context, LayoutInflater inflater, int resTitleId, simple_t.List list, Callback cb){
        View view = inflater.inflate(R.layout.dialog_list, null);
        ListView listView = (ListView)view.findViewById(R.id.listView);
        this.inflater = inflater;
        this.dataList = list;
        this.cb = cb;
        defcolor = context.getResources().getColor(R.color.defcolor);
        disabledcolor = context.getResources().getColor(R.color.disabledcolor);
        dialog = new DialogBuilder(context).setTitle(resTitleId).setView(view).setNegativeButton(R.string.cancel, this).create();
        listView.setAdapter(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    public int getCount(){
        return dataList.size();
    }

    @Override
    public Object getItem(int position){
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent){
        simple_t.Data data = dataList.get(position);
        // Both flags are asked of the callback on every bind, so rows reflect its current answers
        // whenever the list redraws.
        boolean is = cb.is(data);
        boolean attention = cb.attention(data);

        H h;
        if( view == null ){
            // Inflating against parent without attaching keeps the layout's row parameters.
            view = inflater.inflate(R.layout.dialog_row_text1_attention_cookie, parent, false);
            h = new H(view);
            view.setTag(h);
        }else h = (H) view.getTag();

        h.textView.setText( simple_t.descr(data) );
        h.textView.setTextColor(is ? disabledcolor : defcolor);
        // INVISIBLE rather than GONE keeps the icon's space, so texts stay aligned across rows.
        h.cookieView.setVisibility( is ? View.VISIBLE : View.INVISIBLE );
        h.attentionView.setVisibility( (attention) ? View.VISIBLE : View.INVISIBLE );
        // Stripes alternate by row position: odd positions get bg_trow_odd.
        view.setBackgroundResource( ( (position % 2) != 0 ) ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even );
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        simple_t.Data data = dataList.get(position);
        // Closes before calling back, so put runs after dismissal has been requested.
        dialog.dismiss();
        if( !myLock.getAndSet(true) ){
            if( !cb.is(data) ) cb.put(data);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which){
        // The cancel button only closes and never reaches the callback.
        dialog.dismiss();
    }

    public void show(){
        dialog.show();
    }

    /**
     * View holder cached in the row's tag so recycled rows skip the findViewById lookups.
     */
    private static class H{
        final TextView textView;
        final View cookieView;
        final View attentionView;

        H(View view){
            textView = (TextView)view.findViewById(R.id.text1);
            cookieView = (View)view.findViewById(R.id.cookie);
            attentionView = (View)view.findViewById(R.id.attention);
        }
    }

    public static interface Callback{

        public boolean is(simple_t.Data data);

        public void put(simple_t.Data data);

        public boolean attention(simple_t.Data data);

    }

}
