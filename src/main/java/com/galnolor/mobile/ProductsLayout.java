/*
 * Shows a product list for one product group, with a filter field, a header holding the group's
 * description and product count, and a button that opens a hierarchy dialog to pick another group.
 * Typing schedules a re-filter 2 s later, and the search key runs it at once. Both paths share one
 * Handler/Runnable pair, so only the latest request runs. Every change of group or filter ends in
 * set, which fills dataList for the inner adapter and refreshes the header. Subclasses supply row
 * views, item-click handling and back navigation.
 */
package com.galnolor.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnolor.mobile.datatypes.products_t;
import com.galnolor.mobile.datatypes.vf_products_t;
import com.galnolor.mobile.dialogs.ProductsHierarchyDialog;
import com.galnolor.mobile.listeners.EditCleanupListener;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

public abstract class ProductsLayout {
    /**
     * The group currently shown. It is replaced by set and recompiled with the filter words before
     * each filtered reload.
     */
    private vf_products_t.Data vf_data = null; 
    private final View baseView, backButton;
    private final EditText filterView;
    private final ListView listView;
    private final TextView extraInfo, vf_name, qty;
    private final BaseAdapter adapter;
    
    private final Handler taskHandler = new Handler(Looper.getMainLooper());
    /**
     * Recompiles the current group against the current filter words and reloads the list. The
     * Handler is bound to the main looper, so this runs on the UI thread where view updates are
     * allowed.
     */
    private final Runnable taskRunnable = new Runnable(){
	public void run() {
	    vf_data.compile( filterParams() );
	    ProductsLayout.this.set(vf_data);
	}
    };
    
    /**
     * The rows the adapter reads, taken from the group by set. It is null until the first set,
     * which gives a count of zero. It is protected so that a subclass's prodView can fetch its
     * row.
     */
    protected products_t.List dataList = null;
    
    public ProductsLayout(final Context context, final LayoutInflater inflater, final vf_products_t.List vf_list){
	baseView = inflater.inflate(R.layout.products, null);

	backButton = baseView.findViewById(R.id.back);
	extraInfo = (TextView)baseView.findViewById(R.id.extraInfo);

	listView = (ListView)baseView.findViewById(R.id.listView);
	vf_name = (TextView)baseView.findViewById(R.id.vf_name);
	qty = (TextView)baseView.findViewById(R.id.qty);
	filterView = (EditText)baseView.findViewById(R.id.filterView);

	backButton.setOnClickListener(new OnAtomicClickListener(){
	    public void onSafeClick(View v) { ProductsLayout.this.back(); }
	});

	EditCleanupListener.set(filterView);

	filterView.addTextChangedListener(new Watcher.TW(){
	    protected void onRefresh(String text){
		ProductsLayout.this.startFilterTask(true);
	    }
	});

	filterView.setOnEditorActionListener(new TextView.OnEditorActionListener(){
	    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		if(actionId == EditorInfo.IME_ACTION_SEARCH){
		    ProductsLayout.this.startFilterTask(false);
		    SoftKeyboard.hide(context, baseView);
		}
		// Returning false still lets the default editor-action handling run after the search.
		return false;
	    }
	});

	// The footer comes after the adapter's rows, so row positions passed to prodItemClick still
	// match dataList indices.
	listView.addFooterView(new View(context));
	listView.setEmptyView(baseView.findViewById(R.id.emptyResults));

	adapter = new BaseAdapter(){   
	    public int getCount(){ return(dataList == null ? 0 : dataList.size()); }
	    public Object getItem(int position){ return(dataList.get(position)); }
    	    // Row ids are simply the positions.
    	    public long getItemId(int position){ return(position); }
	    public View getView(int position, View convertView, ViewGroup parent){
		return(ProductsLayout.this.prodView(position, convertView, parent));
	    }
	};

        listView.setAdapter(adapter);
	listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	    public synchronized void onItemClick(AdapterView<?> parent, View v, int position, long id){
		ProductsLayout.this.prodItemClick(parent, v, position, id);
	    }
	});

	baseView.findViewById(R.id.vf).setOnClickListener(new OnAtomicClickListener(){
	    public void onSafeClick(View v) {
		baseView.clearFocus();
		SoftKeyboard.hide(context, baseView);
		
		// The dialog gets the current group and filter words. Its onReload result is cast to a
		// group and shown through set.
		new ProductsHierarchyDialog(context, inflater, vf_list, ProductsLayout.this.vf_data, ProductsLayout.this.filterParams()){
		    protected void onReload(Object res) {
			ProductsLayout.this.set( (vf_products_t.Data)res );
		    }
		}.show();
	    }
	});
	
	// Starts on the second group when there is more than one, otherwise on the first. For example,
	// size 3 picks index 1 and size 1 picks index 0. The first compile uses no filter words.
	vf_data = vf_list.get( (vf_list.size() <= 1) ? 0 : 1 );
	vf_data.compile();
	ProductsLayout.this.set(vf_data);
    }

    public View get(){
	return( baseView );
    }
    
    public void refresh(){
	adapter.notifyDataSetChanged();
    }
    
    public void setExtraInfo(String info){
	extraInfo.setText( info );
    }
    
    /**
     * Cancels any pending run before posting. Rapid typing therefore restarts the 2000 ms wait, so
     * only the last change triggers a reload, while false posts with no delay.
     */
    private void startFilterTask(boolean isDelayed){
	taskHandler.removeCallbacks(taskRunnable);
	taskHandler.postDelayed(taskRunnable, isDelayed ? 2000 : 0);
    }
    
    /**
     * Trims the text and splits it on single spaces, so "red  cup" gives "red", "" and "cup". A
     * blank field yields null rather than an empty array.
     */
    private String[] filterParams(){
	String filter = filterView.getEditableText().toString().trim();
	return ( filter.length() > 0 ? filter.split(" ") : null ); 
    }
    
    /**
     * The count shows a dash for an empty group and the formatted size otherwise. The list then
     * scrolls back to the first row.
     */
    private void set(vf_products_t.Data vf){
	dataList = vf.products.copy();
        vf_data = vf;
        vf_name.setText( vf_data.descr );
	if( vf_data.products.isEmpty() ){
	    qty.setText(R.string.dash);
	}else{
	    qty.setText(Global.fmtInteger(vf_data.products.size()));
	}
	adapter.notifyDataSetChanged();
	listView.setSelection(0);
    }
    
    protected abstract void back();
    
    protected abstract View prodView(int position, View view, ViewGroup parent);
    protected abstract void prodItemClick(AdapterView<?> parent, View v, int position, long id);
}
