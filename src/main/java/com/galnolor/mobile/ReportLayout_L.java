/*
 * Base for report screens that show a titled list with a count. The class is itself the list's
 * adapter and item-click listener, so subclasses provide the rows and click handling. The host
 * takes the inflated view from get().
 */
package com.galnolor.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

public abstract class ReportLayout_L extends BaseAdapter implements TermPlugin.JobLayout, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    protected final Context context;
    protected final LayoutInflater inflater;
    protected final View baseView;
    protected final ListView listView;

    public ReportLayout_L(Context context, LayoutInflater inflater, int titleId, int qty){
	this.context = context;
	this.inflater = inflater;
	// Inflated without a parent; whoever calls get() attaches the view.
	baseView = inflater.inflate(R.layout.report_list, null);
	listView = ((ListView)baseView.findViewById(R.id.listView));
	LabelTextView.set(baseView, R.id.text1, titleId);
	LabelTextView.set(baseView, R.id.qty, Global.fmtIntegerL(qty));
	listView.setOnItemClickListener(this);
	listView.setOnItemLongClickListener(this);
	// The footer is added before setAdapter, after the click listeners.
	listView.addFooterView(new View(context));
	listView.setAdapter(this);
	baseView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener(){
	    public void onClick(View v) { ReportLayout_L.this.onBackPressed(); }
	});
    }
    
    public View get(){
	return( baseView );
    }
    
    /**
     * Returning false reports the long press as unhandled; subclasses override this to act on it.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id){
	return(false);
    }
    
    /**
     * Lifecycle hooks do nothing by default.
     */
    public void onResume(){} 
    public void onPause(){}
}
