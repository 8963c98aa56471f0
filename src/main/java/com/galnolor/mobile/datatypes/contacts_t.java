/*
 * Builds the contacts owned by one account from two plain-text sources: the contacts file first,
 * then the contact journal under /profile/logs. Journal rows update matching entries or add new
 * ones. Both parsers write into the same indexed List, so the journal pass must run second to
 * override file rows. Classifier columns become simple_t entries through an optional Cookie.
 * Locked or deleted contacts are dropped unless the caller asks to keep them.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.JournalManager;
import com.galnolor.mobile.PlainText;
import com.galnolor.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;

/** 
 * contacts.txt
 * 00:id,1:cid,2:name,3:surname,4:patronymic,5:role_id,6:mobile,7:email,8:spec_id,9:cohort_id,10:loyal_part,11:influence_id,12:interest_id,13:start_y,14:locked,15:deleted,16:remarks,17:status
 *
 * profile/logs
 * 00:fix_dt,1:owner_id,2:cid,3:name,4:surname,5:patronymic,6:role_id,7:mobile,8:email,9:spec_id,10:cohort_id,11:loyal_part,12:influence_id,13:interest_id,14:start_y,15:locked,16:deleted,17:remarks,18:status
 */
public class contacts_t {

    /**
     * One contact: contact_id, fmt and delim are fixed at construction, while the other fields are
     * filled by the loader and may stay null.
     */
    public static class Data {
	public final String contact_id;
	public final String fmt;
	public final String delim;
	
	public String name = null;
	public String patronymic = null;
	public String surname = null;
	public String mobile = null;
	public String email = null;
	public String extra = null;
	public String status = null;
	public simple_t.Data job = null;
	public simple_t.Data spec = null;
	public simple_t.Data cohort = null;
	public simple_t.Data loyalty = null;
	public simple_t.Data influence = null;
	public simple_t.Data intensity = null;

	public int start_year = 0;

	public boolean locked = false;
	public boolean deleted = false;
	/**
	 * Stays true for entries created only from journal rows; rows from the contacts file set it to
	 * false.
	 */
	public boolean unconfirmed = true;

	public Data(String contact_id, String fmt, String delim ){
	    this.contact_id = contact_id;
	    this.fmt = fmt;
	    this.delim = delim;
	}

	/**
	 * Shallow copy: the simple_t references are shared with the source, not duplicated.
	 */
	public Data(Data value){
	    this.contact_id = value.contact_id;
	    this.fmt = value.fmt;
	    this.delim = value.delim;

	    this.name = value.name;
	    this.patronymic = value.patronymic;
	    this.surname = value.surname;
	    this.mobile = value.mobile;
	    this.email = value.email;
	    this.extra = value.extra;
	    this.status = value.status;
	    this.job = value.job;
	    this.spec = value.spec;
	    this.cohort = value.cohort;
	    this.loyalty = value.loyalty;
	    this.influence = value.influence;
	    this.intensity = value.intensity;

	    this.start_year = value.start_year;

	    this.locked = value.locked;
	    this.deleted = value.deleted;
	    this.unconfirmed = value.unconfirmed;
	}

	/**
	 * Passes name, patronymic and surname to fmt as its first, second and third arguments, so the
	 * localized pattern decides their order and which of them appear.
	 */
	public String descr(){ return String.format(fmt, name, patronymic, surname); }
	/**
	 * Without a specialization only the job text is returned; otherwise job, delim and
	 * specialization are joined, so job "Manager", delim " / " and spec "Sales" give "Manager /
	 * Sales".
	 */
	public String job_name(){ return (spec == null) ? simple_t.descr(job) : String.format("%1$s%2$s%3$s", simple_t.descr(job, "-"), delim, simple_t.descr(spec)); }
    }

    /**
     * Lookup lists that turn classifier IDs from file columns into simple_t entries; a null Cookie
     * leaves all those fields null.
     */
    public static class Cookie {
	public simple_t.List job_titles = null;
	public simple_t.List specializations = null;
	public simple_t.List cohorts = null;
	public simple_t.List loyalty_levels = null;
	public simple_t.List influence_levels = null;
	public simple_t.List intensity_levels = null;
    }

    /**
     * ArrayList that keeps a HashMap from contact_id to entry in step with add and clear, so find
     * and contains are hash lookups.
     */
    public static class List extends ArrayList<Data> {
	private final HashMap<String,Data> index = new HashMap<String,Data>();

	public Data find( String contact_id ){ return index.get(contact_id); }
	public boolean contains( String contact_id ){ return index.containsKey(contact_id); }

	/**
	 * A duplicate contact_id is appended again, but the index then points only to the newest
	 * entry.
	 */
	public boolean add(Data item){ index.put(item.contact_id, item); return super.add(item); }
	public void clear(){ index.clear(); super.clear(); }

	/**
	 * Returns a new List without null, locked or deleted entries and leaves the receiver
	 * unchanged.
	 */
	private List removeLocked(){
	    final List list = new List();
	    Data dat;
	    for(int i=0, sz = size(); i<sz; i++){
		dat = get(i);
		if( dat != null && !dat.locked && !dat.deleted ) list.add(dat);
	    }
	    return list;
	}
    }

    public static List Load(Context context, final String account_id, final Cookie cookie, boolean showLocked){
	final List dataList = new List();
	final String fmt = context.getString(R.string.locale__contact);
	final String delim = context.getString(R.string.tag_delim);

	final PlainText owners = new PlainText(context, "contacts"){
	    protected boolean onParseLine(int n, String[] s, int sz){ 
		if( n > 0 && sz >= 18 && Global.compareID(account_id, s[0]) ){
		    final Data dat = new Data(s[1], fmt, delim); 
			dat.name = s[2];
			dat.surname = s[3];
			dat.patronymic = s[4];
			dat.job = (cookie != null) ? simple_t.find(cookie.job_titles, s[5]) : null;
			dat.mobile = s[6];
			dat.email = s[7];
			dat.spec = (cookie != null) ? simple_t.find(cookie.specializations, s[8]) : null;
			dat.cohort = (cookie != null) ? simple_t.find(cookie.cohorts, s[9]) : null;
			dat.loyalty = (cookie != null) ? simple_t.find(cookie.loyalty_levels, s[10]) : null;
			dat.influence = (cookie != null) ? simple_t.find(cookie.influence_levels, s[11]) : null;
			dat.intensity = (cookie != null) ? simple_t.find(cookie.intensity_levels, s[12]) : null;
			dat.start_year = Global.strtoi(s[13]);
			dat.locked = Global.strtob(s[14]);
			dat.deleted = Global.strtob(s[15]);
			dat.extra = s[16];
			dat.status = s[17];
			dat.unconfirmed = false;
			dataList.add(dat); 
		    }
		return true; 
	    } 
	};
	owners.load();

	final PlainText journal = new PlainText(context, JournalManager.journalName("contact"), "/profile/logs"){
	    protected boolean onParseLine(int n, String[] s, int sz){ 
		// Journal rows need 19 columns because a leading fix time shifts every field by one; the
		// owner is in column 1.
		if( n > 0 && sz >= 19 && Global.compareID(s[1], account_id) ){
		    Data dat = dataList.find(s[2]);
		    // A contact missing from the file is created here, and only here are name and
		    // patronymic set, so later journal rows never change them.
		    if( dat == null ){
			dat = new Data(s[2], fmt, delim); 
			dat.name = s[3];
			dat.patronymic = s[5];
			dataList.add(dat); 
		    }
		    dat.surname = s[4];
		    dat.job = (cookie != null) ? simple_t.find(cookie.job_titles, s[6]) : null;
		    dat.mobile = s[7];
		    dat.email = s[8];
		    dat.spec = (cookie != null) ? simple_t.find(cookie.specializations, s[9]) : null;
		    dat.cohort = (cookie != null) ? simple_t.find(cookie.cohorts, s[10]) : null;
		    dat.loyalty = (cookie != null) ? simple_t.find(cookie.loyalty_levels, s[11]) : null;
		    dat.influence = (cookie != null) ? simple_t.find(cookie.influence_levels, s[12]) : null;
		    dat.intensity = (cookie != null) ? simple_t.find(cookie.intensity_levels, s[13]) : null;
		    dat.start_year = Global.strtoi(s[14]);
		    dat.locked = Global.strtob(s[15]);
		    dat.deleted = Global.strtob(s[16]);
		    dat.extra = s[17];
		    dat.status = s[18];
		}
		return true; 
	    } 
	};
	journal.load();
	// Filtering runs after both passes, so a journal row that locks or deletes a file contact
	// removes it from the result.
	return (showLocked) ? dataList : dataList.removeLocked();
    }

}
