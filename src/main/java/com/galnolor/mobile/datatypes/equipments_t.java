/*
 * Loads the equipment owned by one account. Rows from the equipments file are read first, then
 * journal rows from /profile/logs update matching items or add new ones. All items go into one
 * List indexed by equipment ID and by serial number. Type and ownership columns are resolved
 * through the given simple_t lists, and photo columns become blob files.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.JournalManager;
import com.galnolor.mobile.PlainText;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/** 
 * equipments.txt
 * 0:owner_id,1:equipment_id,2:type_id,3:ownership_id,4:serial_number,5:future_use,6:photo_id,7:deleted
 *
 * profile/logs
 * 0:fix_dt,1:owner_id,2:equipment_id,3:type_id,4:ownership_id,5:serial_number,6:deleted,7:future_use,8:photo_id
 */
public class equipments_t{

    public static class Data{
	public final String equipment_id;

	public String serial_number = null;
	public String extra = null;
	public simple_t.Data equipment_type = null;
	public simple_t.Data ownership_type = null;
	public boolean deleted = false;
	/**
	 * Cleared only for items read from the equipments file; items created from the journal alone
	 * keep true.
	 */
	public boolean unconfirmed = true;
	public File photo = null;

	public Data(String equipment_id){
	    this.equipment_id = equipment_id;
	}
    }


    /**
     * Two hash indexes follow every add: index0 keyed by equipment_id and index1 by serial_number,
     * where a null serial number is accepted as a HashMap key.
     */
    public static class List extends ArrayList<Data> {
	private final HashMap<String,Data> index0 = new HashMap<String,Data>();
	private final HashMap<String,Data> index1 = new HashMap<String,Data>();

	public Data find( String equipment_id ){ return index0.get(equipment_id); }
	public boolean contains( String equipment_id ){ return index0.containsKey(equipment_id); }
	public boolean containsSerialNumber( String serial_number ){ return index1.containsKey(serial_number); }

	/**
	 * On a duplicate key the list keeps every item, but each index points only at the latest one.
	 */
	public boolean add(Data item){ 
	    index0.put(item.equipment_id, item); 
	    index1.put(item.serial_number, item);
	    return super.add(item); 
	}
	
	public void clear(){ 
	    index0.clear(); 
	    index1.clear();
	    super.clear(); 
	}

    }


    public static List Load(Context context, final String account_id, final simple_t.List equipment_types, final simple_t.List ownership_types){
	final List dataList = new List();

	final PlainText owner = new PlainText(context, "equipments"){

	    protected boolean onParseLine(int n, String[] s, int sz){ 
		if( n > 0 && sz >= 8 && Global.compareID(account_id, s[0]) ){
		    final Data dat = new Data(s[1]);
		    dat.equipment_type = (equipment_types != null) ? equipment_types.find(s[2]) : null;
		    dat.ownership_type = (ownership_types != null) ? ownership_types.find(s[3]) : null;
		    dat.serial_number = s[4];
		    dat.extra = s[5];
		    dat.photo = Global.getBlobFile(context, s[6]);
		    dat.deleted = Global.strtob(s[7]);
		    dat.unconfirmed = false;
		    dataList.add(dat); 
		}
		return true; 
	    } 
	    
	};
	owner.load();


	final PlainText journal = new PlainText(context, JournalManager.journalName("equipment"), "/profile/logs"){

	    protected boolean onParseLine(int n, String[] s, int sz){ 
		// Journal rows need nine columns, with the owner in column 1. A new item gets its type and
		// serial number only here, while ownership, deleted, extra and photo are overwritten by
		// every matching row.
		if( n > 0 && sz >= 9 && Global.compareID(s[1], account_id) ){
		    Data dat = dataList.find(s[2]);
		    if( dat == null ){
			dat = new Data(s[2]);
			dat.equipment_type = simple_t.find(equipment_types, s[3]);
			dat.serial_number = s[5];
			dataList.add(dat); 
		    }
		    dat.ownership_type = simple_t.find(ownership_types, s[4]);
		    dat.deleted = Global.strtob(s[6]);
		    dat.extra = s[7];
		    // An empty photo column keeps the earlier photo rather than clearing it.
		    if( !Global.isEmptyString(s[8]) )
			dat.photo = Global.getLocalBlobFile(context, s[8]);
		}
		return true; 
	    }
	    
	};
	journal.load();


	return dataList;
    }

}
