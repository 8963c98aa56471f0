/*
 * Shows the delivery date chosen for the account in the terminal parameters and lets the user
 * change it. Each resume or refresh loads the shipment list for the distributor and account,
 * within a calendar window taken from global parameters. It snaps the stored date to an entry of
 * that list, writes the result back to the terminal parameters and redraws. A click opens a list
 * dialog over the same shipment list. Picking an entry stores its id as the new date and redraws
 * from it, so shipment ids double as date strings.
 */
package com.galnolor.mobile.terminals;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.datatypes.shipments_t;
import com.galnolor.mobile.datatypes.simple_t;
import com.galnolor.mobile.dialogs.SimpleCookieListDialog;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.util.Date;
import java.util.HashMap;

public class term_shipments extends TermPlugin{
    private static final String CALENDAR_DEFAULT = "delivery_calendar->default";
    private static final String CALENDAR_LEFT = "delivery_calendar->left";
    private static final String CALENDAR_RIGHT = "delivery_calendar->right";

    private TextView dateView = null;
    /**
     * Set once in onCreate: the account from the terminal parameters, the placeholder for a
     * missing date and the date format resource.
     */
    private String account_id = null, none = null, dateFormat = null;
    private int defcolor = 0, alertcolor = 0;

    protected View onCreate(){
	View v = inflateBaseView(R.layout.plugin_text2);
	account_id = Props.get(termParams(), "account.id", null);
	none = getString(R.string.none);
	dateFormat = getString(R.string.locale__date_ll);
	defcolor = getColor(R.color.defcolor);
	alertcolor = getColor(R.color.alertcolor);
	dateView = (TextView) v.findViewById(R.id.text2);
	LabelTextView.set(v, R.id.text1, R.string.order_delivery_date);
	v.setOnClickListener(new OnAtomicClickListener(){
	    public void onSafeClick(View v){ popupDialog(); }
	});
	return v;
    }

    protected void onResume(){ refreshView( get() ); }

    protected void onRefresh(){ refreshView( get() ); }

    /**
     * A null date shows the placeholder in bold alert colour; any other date is formatted with the
     * locale date format in the default colour.
     */
    private void refreshView(Date date){
	dateView.setText( date == null ? none : String.format(dateFormat, date) );
	dateView.setTypeface(null, date == null ? Typeface.BOLD : Typeface.NORMAL );
	dateView.setTextColor( date != null ? defcolor : alertcolor );
    }

    private void refreshView(String delivery_date){ refreshView( Global.strtodate(delivery_date) ); }

    private String normalizeDeliveryDate(simple_t.List shipments, String dd){
	simple_t.Data data;
	// Without a stored date, nearest receives the default calendar offset from global parameters,
	// which is 1 unless configured.
	if( dd == null )
	    data = shipments_t.nearest(shipments, Props.get(globalParams(), CALENDAR_DEFAULT, 1));
	else
	    data = shipments_t.nearest(shipments, dd);
	// If nothing near is found but the list has entries, the first entry is used, so a date not
	// near any listed entry is replaced by a listed one.
	return simple_t.ID( (data == null && !shipments.isEmpty()) ? shipments.get(0) : data );
    }

    private void storeParam(String delivery_date){
	HashMap<String, String> params = new HashMap<String, String>();
	params.put( "delivery_date", delivery_date );
	putTermParams(params);
    }

    private String deliveryDate(){ return Props.get(termParams(), "delivery_date", null); }

    private String get(){
	String delivery_date = normalizeDeliveryDate(
	    shipments_t.Load(
		baseContext(), 
		Props.get(termParams(), "distr.id", null), 
		account_id,
		Props.get(globalParams(), CALENDAR_LEFT, 1),
		Props.get(globalParams(), CALENDAR_RIGHT, 10)
	    ), deliveryDate()
	);
	// Written back on every call, so the stored parameter follows the normalized value.
	storeParam(delivery_date);
	return delivery_date;
    }

    private void popupDialog(){
	Context ctx = baseContext();
	final simple_t.List shipments = shipments_t.Load(
	    ctx, 
	    Props.get(termParams(), "distr.id", null), 
	    account_id,
	    Props.get(globalParams(), CALENDAR_LEFT, 1),
	    Props.get(globalParams(), CALENDAR_RIGHT, 10)
	);
	if( shipments != null && !shipments.isEmpty() )
	    (new SimpleCookieListDialog(ctx, layoutInflater(), R.string.shipments_title, shipments, new SimpleCookieListDialog.Callback(){
		// Captured when the dialog is built, so the check test compares against this value and not
		// against picks made while the dialog is open.
		final String selected = deliveryDate();
		public void put(simple_t.Data data){ storeParam( data.id ); refreshView( data.id ); }
		public boolean is(simple_t.Data data){ return Global.compareDate( data.id, selected ) == 0; }
	    })).show();
	else
	    Toast.makeText(ctx, R.string.shipments_empty, Toast.LENGTH_LONG).show();
    }

    public int getSupportedScreens(){ return MAIN_SCREEN_ACTIVITY; }

}
