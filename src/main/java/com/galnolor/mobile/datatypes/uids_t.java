/*
 * A HashSet of string ids that is filled from comma-separated text, arrays or other sets, and
 * written back as comma-joined text by dump. The static helpers accept null and treat it like an
 * empty set.
 */
package com.galnolor.mobile.datatypes;

import android.text.TextUtils;

import com.galnolor.mobile.Global;

import java.util.Collections;
import java.util.HashSet;

public class uids_t extends HashSet<String>{

	private String[] _parse(String ids){
		// The -1 limit keeps trailing empty fields, so "a,,b," yields "a", "", "b", "" and the set
		// gains an empty-string entry.
		return (Global.isEmptyString(ids)) ? null : ids.split(",", -1);
	}
	
	/**
	 * The set overloads add to the current contents; only replaceWith clears first.
	 */
	private uids_t set(HashSet<String> items){
		if( items != null )
			addAll(items);
		return this;			
	}
	
	private uids_t set(String[] items){
		if( items != null )
			Collections.addAll(this, items);
		return this;
	}
		
	public uids_t set(String ids){
		return set(_parse(ids));
	}
	
	/*
	* Заменяет current set на items
	*/
	public uids_t replaceWith(HashSet<String> items){
		clear();
		return set(items);
	}
	
	/*
	* Заменяет current set на items
	*/
	public uids_t replaceWith(String[] items){
		clear();
		return set(items);
	}
	
	/*
	* Заменяет current set на items
	*/
	public uids_t replaceWith(String items){
		clear();
		return set(items);
	}

	public String dump(){
		// Join order follows HashSet iteration, not the order the ids were added, and an empty set
		// dumps as null.
		return (isEmpty()) ? null : TextUtils.join(",", this);
	}
	
	public static uids_t createInstance(){
		return new uids_t();
	}
	
	public static uids_t createInstance(String ids){
		// Empty text gives null rather than an empty set.
		return (Global.isEmptyString(ids)) ? null : createInstance().set(ids);
	}

	public static uids_t createInstance(HashSet<String> items){
		return (items == null) ? null : createInstance().set(items);
	}
	
	public static boolean contains(uids_t uids, String uid){
		return (!isEmpty(uids) && uid != null && uids.contains(uid)) ? true : false;
	}
	
	/**
	 * True when the two sets share at least one id.
	 */
	public static boolean contains(uids_t uids, uids_t set){
		if(!isEmpty(uids) && set != null)
			for(String uid : set)
				if(uids.contains(uid)) return true;
		return false;
	}
	
	public static boolean equals(uids_t set1, uids_t set2){
		// Null and empty count as equal. Otherwise the sizes must match and every id of set1 must
		// be in set2.
		if((isEmpty(set1) && isEmpty(set2))){
			return true;
		}else if(set1 != null && size(set1) == size(set2)){
			for(String uid : set1)
				if(set2 == null || !set2.contains(uid)) 
					return false;
			return true;
		}
		return false;
	}

	public static boolean equals(uids_t set1, HashSet<String> set2){
		return equals(set1, createInstance(set2));
	}

	public static boolean isEmpty(uids_t uids){
		return (uids == null || uids.isEmpty()) ? true : false;
	}
	
	public static int size(uids_t uids){
		return (uids == null) ? 0 : uids.size();
	}
	
	public static String dump(uids_t uids){
		return (uids == null) ? null : uids.dump();
	}
	
}
