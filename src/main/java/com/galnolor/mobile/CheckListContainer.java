/*
 * Tracks a set of checked string items: the set overloads add or remove items one at a time, from
 * an array or from a uids_t. The query methods test membership, count items or join them, and each
 * can be filtered by a Comparator predicate.
 */
package com.galnolor.mobile;

import android.text.TextUtils;

import com.galnolor.mobile.datatypes.uids_t;

import java.util.ArrayList;
import java.util.HashSet;

public class CheckListContainer {

	public interface Comparator {
		boolean is(String item);
	}

	private final HashSet<String> items;

	public CheckListContainer(){
		items = new HashSet<String>();
	}
	
	/**
	 * Returns the live set itself, so changes made through it alter the checked state.
	 */
	public HashSet<String> items(){
		return items;
	}

	public void set(String item, boolean checked){
		if( checked ){
			items.add(item);
		}else{
			items.remove(item);
		}
	}

	public void set(String[] items, boolean checked){
		if( items == null ) return;
		for(int i = 0; i<items.length; i++){
			set(items[i], checked);
		}
	}

	public void set(uids_t id, boolean checked){
		// A null or empty id leaves the set unchanged.
		if( id == null || id.isEmpty() ) return;
		for(String item : id){
			set(item, checked);
		}
	}

	public boolean is(String item){
		return items.contains(item);
	}
	
	public boolean existIf(CheckListContainer.Comparator func){
		for(String item : items){
			if( func.is(item) ) return true;
		}
		return false;
	}
			
	public int checkedCount(){
		return items.size();
	}
	
	public int checkedCountIf(CheckListContainer.Comparator func){
		int count = 0;
		for(String item : items){
			if( func.is(item) ) ++count;
		}
		return count;
	}
	
	public String dump(){
		// Joins the items with commas in HashSet iteration order, which is unspecified. For
		// example, items 7 and 9 give "7,9" or "9,7".
		return TextUtils.join(",", new ArrayList<String>(items));
	}
	
	public String dumpIf(CheckListContainer.Comparator func){
		ArrayList<String> arr = new ArrayList<String>();
		for(String item : items){
			if( func.is(item) ) arr.add(item);
		}
		return TextUtils.join(",", arr);
	}

}
