/*
 * Maps retailer IDs to display highlights (text color, background color, remark and tags) read
 * from the highlights file.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.PlainText;

import java.util.HashMap;

/** 
 * highlights.txt
 * 0:owner_id,1:retailer_id,2:color,3:bgcolor,4:remarks,5:tags_id
 */
public class highlights_t {

    public static class Data {
	public final int color;
	public final int bgcolor;
	public final String remark;
	public final tags_t.List tags;

	private Data(int color, int bgcolor, String remark, tags_t.List tags){
	    this.color = color;
	    this.bgcolor = bgcolor;
	    this.remark = remark;
	    this.tags = tags;
	}
    }

    public static class Hash extends HashMap<String,Data> {}

    /**
     * Returns null for an invalid account or when load returns a negative value. Rows whose owner
     * column is empty apply to every account, and a later row for the same retailer replaces an
     * earlier one.
     */
    public static Hash Load(Context context, final String account_id){
	if( !Global.isValidID(account_id) )
	    return null;

	final Hash dataList = new Hash();
	final tags_t.List tags = tags_t.Load(context);

	return (new PlainText(context, "highlights"){
	    protected boolean onParseLine(int n, String[] s, int sz){ 
		if( n > 0 && sz >= 6  ){
		    if( Global.isEmptyString(s[0]) || Global.compareID(account_id, s[0]) ){
			dataList.put(s[1], new Data(Global.strtocolor(s[2]), Global.strtocolor(s[3]), s[4], tags_t.from(tags, uids_t.createInstance(s[5]))));
		    }
		}
		return true; 
	    } 
	}).load() >= 0 ? dataList : null;
    }

}
