/*
 * Base for report screens that show an expandable list, a users link and an extra area. The class
 * is its own expandable adapter, child-click listener and click listener for the link, so
 * subclasses supply groups and children and handle both kinds of click. The back label shows the
 * title and calls onBackPressed.
 */
package com.galnolor.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

public abstract class ReportLayout_eL_users extends BaseExpandableListAdapter implements TermPlugin.JobLayout, View.OnClickListener, ExpandableListView.OnChildClickListener {
    protected final Context context;
    protected final LayoutInflater inflater;
    protected final View baseView;
    protected final View extraView;
    protected final TextView usersLink;
    protected final ExpandableListView expandedList;
    
    public ReportLayout_eL_users(Context context, LayoutInflater inflater, int titleId){
	this.context = context;
	this.inflater = inflater;
	baseView = inflater.inflate(R.layout.report_expandedlist_users, null);
	// Exposed to subclasses, which decide how to use this area; it is not set up here.
	extraView = baseView.findViewById(R.id.extraLayout);
	expandedList = (ExpandableListView)baseView.findViewById(R.id.expandedListView);
	usersLink = (TextView)baseView.findViewById(R.id.users);
	TextView back = (TextView)baseView.findViewById(R.id.back); 
	back.setText( titleId );
	back.setOnClickListener(new View.OnClickListener(){
	    public void onClick(View v) { ReportLayout_eL_users.this.onBackPressed(); }
	});

	expandedList.setOnChildClickListener(this);
	expandedList.addFooterView(new View(context));
	expandedList.setAdapter(this);
	// Only the users link is routed to this class's onClick; the back label has its own listener.
	usersLink.setOnClickListener(this);
    }
    
    public View get(){
	return( baseView );
    }
    
    public void onResume(){}
    public void onPause(){}
}
