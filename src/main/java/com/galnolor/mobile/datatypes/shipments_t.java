/*
 * Lists upcoming shipment dates for one distributor and account, with fallbacks and a nearest-date
 * lookup. The loader keeps rows whose first two columns match the given ids and whose date is not
 * before today. Each kept row stores the raw date string as the item id and a locale-formatted
 * date as its description.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.PlainText;
import com.galnolor.mobile.R;

import java.util.Date;

public class shipments_t {

	private static class Loader extends PlainText {
    		private final simple_t.List dataList = new simple_t.List();
    		
		private final String distr_id, account_id, dateFormat, today;

		public Loader(final Context context, final String distr_id, final String account_id){
			super(context, "shipments");
			this.distr_id = distr_id;
			this.account_id = account_id;
			this.dateFormat = context.getString(R.string.locale__date_ll);
			// Today is formatted once when the loader is built, so every row in one load is
			// compared against the same day.
			this.today = Global.fmtDate( new Date() );
		}

		protected boolean onParseLine(int current, String[] tokens, int len) { 
			if( current > 0 && len >= 3 ) {
				if( Global.compareID(distr_id, tokens[0]) && Global.compareID(account_id, tokens[1]) ){
					if( Global.compareDate(tokens[2], today) >= 0 ){
						dataList.add( new simple_t.Data(tokens[2], String.format(dateFormat, Global.strtodate(tokens[2])), null) );
					}
				}

			}
			return true; 
		}

		public simple_t.List get(){ return dataList; }
	}

	public static simple_t.List Load(final Context context, final String distr_id, final String account_id){
		final Loader loader = new Loader(context, distr_id, account_id);
		if( loader.load() < 0 ){
			return null;
		}
		return loader.get();
	}

	/**
	 * Returns defaultValue both when loading fails and when no row matched.
	 */
	public static simple_t.List Load(final Context context, final String distr_id, final String account_id, simple_t.List defaultValue){
		final simple_t.List shipments = Load(context, distr_id, account_id);
    		return !simple_t.isEmpty(shipments) ? shipments : defaultValue;
    	}

	public static simple_t.List Load(final Context context, final String distr_id, final String account_id, final int fromDays, final int toDays){
		return Load(context, distr_id, account_id, days_t.get(context, fromDays, toDays));
	}
    
	public static simple_t.Data nearest(final simple_t.List shipments, final String date){
		if( shipments != null && date != null ) {
			int len = shipments.size();
			// An exact match on the stored date string is answered from the index. Otherwise the
			// first entry in list order whose date is on or after the given one is returned, which
			// is the nearest only if the rows are stored in ascending date order.
			if( shipments.contains(date) ){
				return shipments.find(date);
			} else {
				for( int i = 0; i < len; i++ ){
					simple_t.Data oShipment = shipments.get(i);
					if( Global.compareDate(oShipment.id, date) >= 0 ){
						return oShipment;
					}
				}
			}
		}
		return null;
	}

	public static simple_t.Data nearest(final simple_t.List shipments, final int days){
		return nearest(shipments, days_t.get(days));
	}
    
}
