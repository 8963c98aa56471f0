/*
 * Shows an expandable tree as a list inside a dialog, acting as the list's own adapter while
 * subclasses supply the items and each row's indent, texts, colors, expand and reload behavior. A
 * tap on a row with no children calls onReload and closes the dialog. A tap on a row with children
 * calls onExpand and then refreshes the list. A long press reloads and closes. Subclasses call
 * activateView once their data is ready; it hides the progress bar and shows the list unless the
 * user has already cancelled through the button or back key.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnolor.mobile.R;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class HierarchyDialog extends BaseAdapter implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnShowListener{
    private final View baseView, pgbar;
    private final ListView listView;
    private final LayoutInflater inflater;
    private final Dialog dialog;
    private final float density;
    protected final Context context;
    /**
     * Atomic because it is set on the UI thread by onCancel or onClick and may be polled by a
     * subclass's background work. Nothing shown here resets it to false.
     */
    protected final AtomicBoolean canceled = new AtomicBoolean(false);

    public HierarchyDialog(Context context, LayoutInflater inflater, int titleResID){
        this.context = context;
        this.inflater = inflater;
        density = context.getResources().getDisplayMetrics().density;
        baseView = inflater.inflate(R.layout.dialog_list_pgbar, null);
        listView = (ListView)baseView.findViewById(R.id.listView);
        pgbar = (View)baseView.findViewById(R.id.pgbar1);
        listView.setAdapter(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id){
                Object item = getItem(position);
                // A leaf row ends the dialog with a reload. A branch row only opens or closes in
                // place.
                if( getChildIsEmpty(item) ){
                    onReload(item);
                    dialog.dismiss();
                }else{
                    onExpand(item, position);
                    // onExpand inserts or removes rows, so every position the list holds is stale
                    // and the views must be rebuilt.
                    notifyDataSetInvalidated();
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id){
                onReload(getItem(position));
                dialog.dismiss();
                return false;
            }
        });

        // The click listeners above read the dialog field only when clicked, so building it after
        // them is fine. The cancel button and the back key both route to this object.
        dialog = new DialogBuilder(context).setTitle(titleResID).setView(baseView).setNegativeButton(R.string.cancel, this).setOnCancelListener(this).create();
        // Subclasses override onShow to start loading when the dialog actually appears.
        dialog.setOnShowListener(this);
    }

    protected abstract int getItemOffset(Object item);
    protected abstract String getItemText1(Object item);
    protected abstract String getItemText2(Object item);
    protected abstract boolean getChildIsEmpty(Object item);
    protected abstract boolean getChildIsExpanded(Object item);
    protected abstract int getItemTextColor(Object item);
    protected abstract int getItemBgColor(Object item);
    protected abstract void onExpand(Object item, int position);
    protected abstract void onReload(Object item);

    @Override
    public View getView(int position, View view, ViewGroup parent){
        Row row; 
        if( view == null ){
            view = inflater.inflate(R.layout.dialog_row_text2_expander, null);
            row = new Row(view);
            view.setTag(row);
        }else row = (Row) view.getTag();

        Object item = getItem(position);
        // A null item leaves a recycled view showing the data of whatever row it last displayed.
        if( item != null ){
            // Each level adds 20 dp: offset 2 at density 1.5 gives 2 × 20 × 1.5 = 60 px on top of
            // the layout's own left padding.
            row.setPaddingLeft( (int) (getItemOffset(item) * 20 * density ) ); // 20 is DIP
            row.setData(getItemText1(item), getItemText2(item), getChildIsEmpty(item), getChildIsExpanded(item));
            row.setTextColor(getItemTextColor(item));
            view.setBackgroundResource(getItemBgColor(item));
        }
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog){
        // The flag is set before dismissing, so a load finishing afterwards is ignored by
        // activateView.
        canceled.set(true);
        dialog.dismiss();
    }

    @Override
    public void onClick(DialogInterface dialog, int which){
        canceled.set(true);
        dialog.dismiss();
    }

    @Override
    public void onShow(DialogInterface dialog){
    }

    public void show(){
        dialog.show();
    }
 
    @Override
    public long getItemId(int position){
        return position;
    }

    protected void activateView(int position){
        // Skipped after a cancel, so late results never touch views of a closed dialog.
        if( !canceled.get() ){
            notifyDataSetInvalidated();
            pgbar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            listView.setSelection(position);
        }
    }

    /**
     * View holder stored in the row's tag. It records the layout's original padding once, so
     * setPaddingLeft adds the indent to that base instead of stacking on top of an indent left by
     * a recycled row.
     */
    private static class Row{
        private final View view;
        private final TextView text1;
        private final TextView text2;
        private final ImageView selector;

        private final int paddingLeft;
        private final int paddingTop;
        private final int paddingRight;
        private final int paddingBottom;

        Row(View view){
            this.view = view;
            text1 = (TextView)view.findViewById(R.id.text1);
            text2 = (TextView)view.findViewById(R.id.text2);
            selector = (ImageView)view.findViewById(R.id.expander_selector);
            paddingLeft = view.getPaddingLeft();
            paddingTop = view.getPaddingTop();
            paddingRight = view.getPaddingRight();
            paddingBottom = view.getPaddingBottom();
        }

        void setTextColor(int color){
            text1.setTextColor(color);
            text2.setTextColor(color);
        }

        void setPaddingLeft(int padding){
            view.setPadding(paddingLeft + padding, paddingTop, paddingRight, paddingBottom);
        }

        void setData(String val1, String val2, boolean childIsEmpty, boolean childIsExpanded){
            text1.setText(val1);
            text2.setText(val2);
            selector.setVisibility(childIsEmpty ? View.GONE : View.VISIBLE);
            // The icon is set even when hidden, so it is correct if a later bind makes it visible.
            selector.setImageResource( (childIsExpanded) ? R.drawable.expander_maximized : R.drawable.expander_minimized);
        }
    }

}
