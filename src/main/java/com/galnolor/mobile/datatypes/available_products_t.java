/*
 * Builds product availability for one account by replaying three journals in turn: checkup,
 * presence and stock. Each journal is filtered to rows whose column 1 matches the account. All
 * three passes write into one Hash keyed by product id, which creates a Data on a product's first
 * mention. A product can therefore carry values from any mix of the journals, and within one
 * journal later lines overwrite earlier ones. forEach and is(product_id) report only products that
 * Data.is() counts as available.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.JournalManager;
import com.galnolor.mobile.PlainText;

import java.util.HashMap;
import java.util.Map;

public class available_products_t {

/*
    Journals:
	1. checkup
		1 - account_id;
		3 - product_id;
		4 - exist;
	2. presence
		1 - account_id;
		3 - product_id;
		4 - on_shelf;
		5 - in_block;
	3. stock
		1 - account_id;
		3 - product_id;
		4 - stock;
*/

    public static Hash Load(Context ctx, String account_id) {
	final Hash dataList = new Hash();

	new PlainText(ctx,JournalManager.journalName("checkup"),"/profile/logs") {
	    @Override
	    protected boolean onParseLine(int ln, String[] arr, int len) {
		if( ln>0 && len>=5 && Global.compareID(account_id,arr[1]) ) {
		    // exist is true only when column 4 parses to exactly 1.
		    dataList.set(arr[3],(Global.strtoi(arr[4])==1));
		}

		return true;
	    }
	}.load();

	new PlainText(ctx,JournalManager.journalName("presence"),"/profile/logs") {
	    @Override
	    protected boolean onParseLine(int ln, String[] arr, int len) {
		if( ln>0 && len>=6 && Global.compareID(account_id,arr[1]) ) {
		    // Column 4 (on shelf) is stored as facing, and column 5 (in block) as shelf_stock.
		    dataList.set(arr[3],Global.strtoi(arr[4]),Global.strtoi(arr[5]));
		}

		return true;
	    }
	}.load();

	new PlainText(ctx,JournalManager.journalName("stock"),"/profile/logs") {
	    @Override
	    protected boolean onParseLine(int ln, String[] arr, int len) {
		if( ln>0 && len>=5 && Global.compareID(account_id,arr[1]) ) {
		    dataList.set(arr[3],Global.strtoi(arr[4]));
		}

		return true;
	    }
	}.load();

	return dataList;
    }

    public static boolean isEmpty(Hash dataList) {
	return dataList == null || dataList.isEmpty();
    }

    public static class Hash extends HashMap<String,Data> {
	private void set(String product_id, boolean exist) {
	    Data data = this.get(product_id);
	    if( data == null ) {
		data = new Data();
		this.put(product_id, data);
	    }
	    data.exist = exist;
	}

	private void set(String product_id, int on_shelf, int in_block) {
	    Data data = this.get(product_id);
	    if( data == null ) {
		data = new Data();
		this.put(product_id, data);
	    }
	    data.facing = on_shelf;
	    data.shelf_stock = in_block;
	}

	private void set(String product_id, int stock) {
	    Data data = this.get(product_id);
	    if( data == null ) {
		data = new Data();
		this.put(product_id, data);
	    }
	    data.stock = stock;
	}

	public void forEach(OnEachListener callback) {
	    for (Map.Entry<String, Data> entry : this.entrySet()) {
		// Skips products with no exist flag and no positive shelf stock or stock; a facing count
		// alone does not qualify.
		if( entry.getValue().is() ) callback.onItem(entry.getKey(), entry.getValue());
	    }
	}

	public boolean is(String product_id) {
	    Data data = this.get(product_id);
	    return data != null && data.is();
	}
    }

    public abstract static class OnEachListener {
	public abstract void onItem(String key, Data value);
    }

    public static class Data {
	private boolean exist = false;
	private int facing = 0;
	private int shelf_stock = 0;
	private int stock = 0;

	public boolean is() { return exist || shelf_stock > 0 || stock > 0; }

	public int stock() {
	    // Falls back to shelf stock when stock is zero or negative: stock 0 with shelf_stock 4
	    // gives 4, while stock 7 gives 7.
	    return stock <= 0 ? shelf_stock : stock;
	}
    }
}
