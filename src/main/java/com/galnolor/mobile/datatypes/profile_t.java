/*
 * Builds one account's profile record by reading four text tables in a fixed order, with later
 * sources overwriting earlier ones. Pending additions are read first, then the matching row of the
 * accounts table replaces those fields, then the profile journal overrides the editable subset,
 * and finally the deletion journal can mark the account locked. Reference fields such as channel,
 * potential, interaction type, retail chain and tags are resolved through the optional cookie's
 * lookup lists, and they stay null when no cookie or list is given.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.JournalManager;
import com.galnolor.mobile.PlainText;

public class profile_t {

	public static accounts_t.Data Load(final Context context, final String account_id, final accounts_t.Cookie cookie){
		// Only the id is set here; any field that no table supplies keeps its constructor default.
		final accounts_t.Data data = new accounts_t.Data(null, account_id, (short)0);
		/*load info from additions*/
		new PlainText(context, JournalManager.journalName("addition"), "/profile/logs") {
			protected boolean onParseLine(int current, String[] tokens, int len) {
				// Row 0 and short rows are skipped, and every matching row is applied, so the last
				// matching addition wins. An added account is marked ownerless here, and a
				// matching accounts row later overwrites that with its own flag.
				if( current > 0 && len >= 13 && Global.compareID(tokens[1], data.account_id) ){
					data.descr = tokens[2];
					data.address = tokens[3];
					data.chan = cookie == null || cookie.channels == null ? null : cookie.channels.find(tokens[6]);
					data.phone = tokens[7];
					data.workplaces = Global.strtos(tokens[8]);
					data.team = Global.strtos(tokens[9]);
					data.interact = cookie == null || cookie.interaction_types == null ? null : cookie.interaction_types.find(tokens[10]);
					data.attr_ids = tokens[11];
					data.extra = tokens[12];
					data.ownerless = true;
				}
				return true;
			}
		}.load();
		/*load basic info from accounts*/
		new PlainText(context, "accounts") {
			protected boolean onParseLine(int current, String[] tokens, int len) {
				if( current > 0 && len >= 22 && Global.compareID(tokens[1], data.account_id) ){
					data.code = tokens[3];
					data.descr = tokens[4];
					data.address = tokens[5];
					data.rc = cookie == null || cookie.retail_chains == null ? null : cookie.retail_chains.find(tokens[6]);
					data.chan = cookie == null || cookie.channels == null ? null : cookie.channels.find(tokens[7]);
					data.poten = cookie == null || cookie.potentials == null ? null : cookie.potentials.find(tokens[8]);
					data.latitude = Global.strtof(tokens[9]);
					data.longitude = Global.strtof(tokens[10]);
					data.phone = tokens[11];
					data.workplaces = Global.strtos(tokens[12]);
					data.team = Global.strtos(tokens[13]);
					data.interact = cookie == null || cookie.interaction_types == null ? null : cookie.interaction_types.find(tokens[14]);
					data.attr_ids = tokens[15];
					data.approved = Global.strtob(tokens[16]);
					data.locked = Global.strtob(tokens[17]);
					data.hidden = Global.strtob(tokens[18]);
					data.ownerless = Global.strtob(tokens[19]);
					data.extra = tokens[20];
					data.tags = cookie == null || cookie.tags == null ? null : tags_t.from( cookie.tags, uids_t.createInstance( tokens[21] ) );
					// Unlike the other callbacks, this one returns false once the matching row has
					// been copied.
					return false;
				}
				return true;
			}
		}.load();
		/*update basic info by profiles*/
		new PlainText(context, JournalManager.journalName("profile"), "/profile/logs") {
			protected boolean onParseLine(int current, String[] tokens, int len) {
				// This runs after the accounts table, so these edits take precedence for the same
				// fields; code, coordinates, retail chain and the flags are left as they were.
				if( current > 0 && len >= 11 && Global.compareID(tokens[1], data.account_id) ){
					data.chan = cookie == null || cookie.channels == null ? null : cookie.channels.find(tokens[3]);
					data.poten = cookie == null || cookie.potentials == null ? null : cookie.potentials.find(tokens[4]);
					data.phone = tokens[5];
					data.workplaces = Global.strtos(tokens[6]);
					data.team = Global.strtos(tokens[7]);
					data.interact = cookie == null || cookie.interaction_types == null ? null : cookie.interaction_types.find(tokens[8]);
					data.attr_ids = tokens[9];
					data.extra = tokens[10];
				}
				return true;
			}
		}.load();
		/*load deletions*/
		if( !data.locked && !data.hidden ){
			new PlainText(context, JournalManager.journalName("deletion"), "/profile/logs") {
				protected boolean onParseLine(int current, String[] tokens, int len) {
					if( current > 0 && len >= 2 && Global.compareID(tokens[1], data.account_id) ){
						data.locked = true;
					}
					return true;
				}
			}.load();
		}
		return data;
	}
    	
	/**
	 * Same load without a cookie, so every reference field comes back null.
	 */
	public static accounts_t.Data Load(final Context context, final String account_id){
		return Load(context, account_id, null);
	}
    
}
