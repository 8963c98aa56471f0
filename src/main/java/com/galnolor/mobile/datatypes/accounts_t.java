/*
 * Loads account records from the "accounts" table and then appends accounts recorded in the
 * "addition" journal under /profile/logs. Reference columns are resolved through the lookup lists
 * carried in a Cookie. Both passes use anonymous PlainText subclasses whose onParseLine fills one
 * shared List, and they must run in this order, because the journal pass skips any account_id the
 * table pass already added. List keeps a HashMap index by account_id beside the ArrayList, so find
 * and contains are hash lookups rather than scans.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;
import android.text.TextUtils;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.JournalManager;
import com.galnolor.mobile.PlainText;

import java.util.ArrayList;
import java.util.HashMap;

public class accounts_t {

    public static List Load(Context ctx, Cookie cookie) {
	final List dataList = new List();

	new PlainText(ctx, "accounts") {
	    @Override
	    protected boolean onParseLine(int ln, String[] arr, int len) {
		// The first line (ln 0) is skipped, and rows with fewer than 22 columns are dropped
		// without notice.
		if( ln > 0 && len >= 22 ) {
		    Data item = new Data(arr[0],arr[1],Global.strtos(arr[2]));
		    item.code = arr[3];
		    item.descr = arr[4];
		    item.address = arr[5];
		    // Only rows whose ftype column parses to 0 get the detail columns; other rows keep
		    // just pid, account id, ftype, code, descr and address.
		    if( item.ftype == 0 ) {	
			// Each reference lookup gives null when there is no cookie or that list in it is null,
			// so Load(ctx) yields items with no reference links.
			item.rc = cookie == null || cookie.retail_chains == null ? null : cookie.retail_chains.find(arr[6]);
			item.chan = cookie == null || cookie.channels == null ? null : cookie.channels.find(arr[7]);
			item.poten = cookie == null || cookie.potentials == null ? null : cookie.potentials.find(arr[8]);
			item.latitude = Global.strtof(arr[9]);
			item.longitude = Global.strtof(arr[10]);
			item.phone = arr[11];
			item.workplaces = Global.strtos(arr[12]);
			item.team = Global.strtos(arr[13]);
			item.interact = cookie == null || cookie.interaction_types == null ? null : cookie.interaction_types.find(arr[14]);
			item.attr_ids = arr[15];
			item.approved = Global.strtob(arr[16]);
			item.locked = Global.strtob(arr[17]);
			item.hidden = Global.strtob(arr[18]);
			item.ownerless = Global.strtob(arr[19]);
			item.extra = arr[20];
			item.tags = cookie == null || cookie.tags == null ? null : tags_t.from(cookie.tags,uids_t.createInstance(arr[21]));
		    }	    
		    dataList.add(item);
		}
		return true;
	    }
	}.load();


	new PlainText(ctx, JournalManager.journalName("addition"), "/profile/logs") {
	    @Override
	    protected boolean onParseLine(int ln, String[] arr, int len) {
		// An id already added from the table, or earlier in the journal, is skipped, so the table
		// entry wins for the same account. Journal columns differ from the table's: the account id
		// is column 1, and columns 4 and 5 are not read.
		if( ln > 0 && len >= 13 && !dataList.contains(arr[1]) ) {
		    // Journal-only accounts have no pid and ftype 0, and are always marked ownerless.
		    Data item = new Data(null,arr[1],(short) 0);
		    item.descr = arr[2];
		    item.address = arr[3];
		    item.chan = cookie == null || cookie.channels == null ? null : cookie.channels.find(arr[6]);
		    item.phone = arr[7];
		    item.workplaces = Global.strtos(arr[8]);
		    item.team = Global.strtos(arr[9]);
		    item.interact = cookie == null || cookie.interaction_types == null ? null : cookie.interaction_types.find(arr[10]);
		    item.attr_ids = arr[11];
		    item.extra = arr[12];
		    item.ownerless = true;
		    dataList.add(item);
		}
		return true;
	    }
	}.load();
	
	return dataList;
    }

    public static List Load(Context ctx) {
	return Load(ctx,null);
    }

    public static boolean isEmpty(List dataList){
	return dataList == null || dataList.isEmpty();
    }

    public static class Cookie {
	public simple_t.List channels = null;
	public simple_t.List potentials = null;
	public simple_t.List retail_chains = null;
	public simple_t.List interaction_types = null;
	public tags_t.List tags = null;
    }

    public static class Data {
	public final String pid;
	public final String account_id;
	public final short ftype;
	public String code = null;
	public String descr = null;
	public String address = null;
	public String phone = null;
	public String attr_ids = null;
	public String extra = null;
	public simple_t.Data chan = null;
	public simple_t.Data poten = null;
	public simple_t.Data rc = null;
	public simple_t.Data interact = null;
	public int workplaces = 0;
	public int team = 0;
	public double latitude = 0.0;
	public double longitude = 0.0;
	public boolean locked = false;
	public boolean approved = false;
	public boolean hidden = false;
	public boolean ownerless = false;
	public tags_t.List tags = null;

	public Data(String pid, String account_id, short ftype) {
	    this.pid = pid;
	    this.account_id = account_id;
	    this.ftype = ftype;
	}

	/**
	 * Any item passes when no search text is given, and any item with ftype above 0 always passes;
	 * otherwise the text match decides.
	 */
	public boolean compare(String[] textPart) {
	    return textPart == null || textPart.length == 0 || ftype > 0 || _compare(textPart);
	}

	/**
	 * Joins descr, address, code and the descr of the channel and retail chain, when present, with
	 * spaces, and hands that text to Global.compareTextPartly.
	 */
	private boolean _compare(String[] textPart) {
	    ArrayList<String> stringList = new ArrayList<String>(); /* source string list */

	    stringList.add(this.descr);
	    stringList.add(this.address);
	    stringList.add(this.code);
	    if( this.chan != null ) stringList.add(this.chan.descr);
	    if( this.rc != null ) stringList.add(this.rc.descr);

	    return Global.compareTextPartly(TextUtils.join(" ",stringList), textPart);
	}
    }
    
    /**
     * The index is updated only by add and clear. A second item with the same account_id replaces
     * the first in the index, while both stay in the list.
     */
    public static class List extends ArrayList<Data> {
	private final HashMap<String,Data> index = new HashMap<>();

	public Data find(String account_id) {
	    return index.get(account_id);
	}

	public boolean contains(String account_id) {
	    return index.containsKey(account_id);
	}

	@Override
	public boolean add(Data item) {
	    index.put(item.account_id, item);
	    return super.add(item);
	}

	@Override
	public void clear() {
	    index.clear();
	    super.clear();
	}
    }
}
