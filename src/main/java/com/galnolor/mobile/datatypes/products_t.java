/*
 * Loads the products file (format below) into a List of product and folder entries, resolving
 * references through lookup tables supplied in a Cookie. For each row the Cookie's callback is
 * asked first by prod_id and ftype, and again after the Data is built; either answer can drop the
 * row. Only products with ftype 0 get brand, manufacturer, category, shelf life, packs, PLU,
 * highlight, signals, barcodes, image and callback params. The List keeps a prod_id index, and
 * barcodesIndex builds a separate barcode-to-product map used by barcodeSearch.
 */
package com.galnolor.mobile.datatypes;

import android.content.Context;
import android.text.TextUtils;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.PlainText;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class products_t {
	/*

		Format of the products file:

		pid, prod_id, ftype(integer), code, descr, brand_id,
		categ_id, shelf_life, novelty(boolean), promo(boolean), obsolete(boolean),
		bar_codes(uids_t), image

		ftype: 0 - product, otherwise folder

	*/

	private static class L extends PlainText {
		private final Cookie cookie;
		private final List dataList;
		private final Context context;
	
		public L(Context ctx, Cookie cookie){
			super(ctx, "products");
			this.dataList = new List();
			this.cookie = cookie;
			this.context = ctx;
		}

		@Override
		protected boolean onParseLine(int line, String[] ids, int size){
			// Requires exactly 13 fields, not a minimum; a row with extra columns is skipped.
			if( line > 0 && size == 13 ){
				final short ftype = Global.strtos(ids[2]);
				// A row rejected here is never built. With no cookie or no callback, every row
				// passes.
				if( cookie == null || cookie.cb == null || cookie.cb.is(ids[1], ftype) == true ){
					Data item = new Data(ids[0], ids[1], ftype);
					item.code = ids[3];
					item.descr = ids[4];
					if( item.ftype == 0 ){
						item.brand = cookie == null || cookie.brands == null ? null : cookie.brands.find(ids[5]);
						// The manufacturer comes from the brand rather than from a column, so an
						// unknown brand leaves manuf null.
						item.manuf = item.brand == null ? null : item.brand.manuf;
						item.categ = cookie == null || cookie.categories == null ? null : cookie.categories.find(ids[6]);
						item.shelf_life = cookie == null || cookie.shelf_lifes == null ? null : cookie.shelf_lifes.find(ids[7]);
						item.novelty = Global.strtob(ids[8]);
						item.promo = Global.strtob(ids[9]);
						item.obsolete = Global.strtob(ids[10]);
						item.barcodes = uids_t.createInstance(ids[11]);
						item.image = Global.getBlobFile(context, ids[12]);
						item.highlight = cookie == null || cookie.highlights == null ? null : cookie.highlights.get(item.prod_id);
						item.signals = cookie == null || cookie.signals == null ? null : cookie.signals.get(item.prod_id);
						item.packs = cookie == null || cookie.packs == null ? null : cookie.packs.get(item.prod_id);
						item.PLU = cookie == null || cookie.plu_codes == null ? null : cookie.plu_codes.get(item.prod_id);
						// params is computed last, so the callback sees every other field already
						// filled.
						item.params = cookie == null || cookie.cb == null ? null : cookie.cb.params(item);
					}
					// This second check also sees folders, which have only code and descr set
					// beyond the constructor fields.
					if( cookie == null || cookie.cb == null || cookie.cb.is(item) == true ){
						dataList.add(item);
					}
				}
			}
			return true;
		}

		List get(){ return this.dataList; }

	}

	/**
	 * Used by the loader: the two is methods decide whether a row is kept, and params supplies the
	 * value stored in Data.params for products.
	 */
	public static interface Callback {
		public boolean is(String prod_id, short ftype);
		public boolean is(Data data);
		public Object params(Data data);
	}

	/**
	 * Every table is optional; a null one leaves the matching Data field null. cb is not set here,
	 * so it stays null until assigned.
	 */
	public static class Cookie {
		public products_t.Callback cb;
		public simple_t.List categories;
		public shelf_lifes_t.List shelf_lifes;
		public brands_t.List brands;
		public packs_t.Hash packs;
		public plu_codes_t.Hash plu_codes;
		public highlights_t.Hash highlights;
		public signals_t.Hash signals;

		public Cookie(){
			super();
			categories = null;
			shelf_lifes = null;
			brands = null;
			packs = null;
			plu_codes = null;
			highlights = null;
			signals = null;
		}
	}

	public static class Data {
		public final HashSet<String> vfs;
		public final String pid;
		public final String prod_id;
		public final short ftype;
		public String code;
		public String descr;
		public String PLU;
		public simple_t.Data categ;
		public shelf_lifes_t.Data shelf_life;
		public manufacturers_t.Data manuf;
		public brands_t.Data brand;
		public File image;
		public packs_t.List packs;
		private highlights_t.Data highlight;
		public signals_t.List signals;
		public boolean novelty;
		public boolean promo;
		public boolean obsolete;
		public uids_t barcodes;
		public Object params;

		public Data(String pid, String prod_id, short ftype){
			this.vfs = new HashSet<String>();
			this.pid = pid;
			this.prod_id = prod_id;
			this.ftype = ftype;
			this.code = null;
			this.descr = null;
			this.PLU = null;
			this.categ = null;
			this.shelf_life = null;
			this.manuf = null;
			this.brand = null;
			this.image = null;
			this.packs = null;
			this.highlight = null;
			this.signals = null;
			this.novelty = false;
			this.promo = false;
			this.obsolete = false;
			this.barcodes = null;
			this.params = null;
		}

		public boolean compare(String[] keywords){
			// Returns true for null or empty keywords and for any folder (ftype > 0). Otherwise it
			// defers to _compare.
			return keywords == null || keywords.length == 0 || ftype > 0 || _compare(keywords);
		}

		public String descr(){
			// Example: descr "Milk" with highlight remark "new" gives "Milk new". Folders and
			// entries with no remark return descr unchanged.
			return descr == null ? null : 
				ftype > 0 || highlight == null || Global.isEmptyString(highlight.remark) ? descr : String.format("%1$s %2$s", descr, highlight.remark);
		}

		public int color(int default_color){
			// A highlight color of 0 is treated as unset, so default_color is returned.
			return highlight == null || highlight.color == 0 ? default_color : highlight.color;
		}

		public int bgcolor(){ return highlight == null ? 0 : highlight.bgcolor; }

		public tags_t.List tags(){ return highlight == null ? null : highlight.tags; }

		public String extraInfo(){ return highlight == null ? null : highlight.remark; }

		/**
		 * Joins descr, code, the brand and manufacturer descriptions and a non-empty PLU with
		 * spaces. Global.compareTextPartly then matches that text against the keywords.
		 */
		private boolean _compare(String[] keywords){
			ArrayList list = new ArrayList();
			list.add(descr);
			list.add(code);
			if( brand != null ){
				list.add(brand.descr);
				if( brand.manuf != null ){ list.add(brand.manuf.descr); }
			}
			if( !Global.isEmptyString(PLU) ){
				list.add(PLU);
			}
			return Global.compareTextPartly(TextUtils.join(" ", list), keywords);
		}
	}

	public static class List extends ArrayList<Data> {
	
		private final Index index;

		public List(){
			super();
			index = new Index();
		}

		public boolean contains(String prod_id){ return index.containsKey(prod_id); }

		public Data find(String prod_id){ return index.get(prod_id); }

		/**
		 * Adds the same Data objects to the target through its add, so the target's index is
		 * filled too.
		 */
		public void copyTo(List list){
			int len = this.size();
			for(int x = 0; x < len; x++){
				list.add( get(x) );
			}
		}

		public List copy(){
			List list = new List();
			copyTo( list );
			return list;
		}

		public int sizeWithoutFolders(){
			int len = this.size();
			int size = 0;
			for(int x = 0; x < len; x++){
				// Counts only ftype 0 entries. Example: two products and one folder give 2.
				size += get(x).ftype != 0 ? 0 : 1;
			}
			return size;
		}

		@Override
		public boolean add(Data e){
			index.put(e.prod_id, e);
			return super.add(e);
		}

		@Override
		public void clear(){
			index.clear();
			super.clear();
		}
	}

	public static class Index extends HashMap<String, Data> {}

	public static Index barcodesIndex(List data){
		final Index index = new Index();
		final int size = data == null ? 0 : data.size();
		for(int position = 0; position < size; position++){
			final Data prod = data.get(position);
			// Only products with a non-empty barcode set are indexed. When two products share a
			// code, the one earlier in the list is kept.
			if( prod != null && prod.ftype == 0 && prod.barcodes != null && prod.barcodes.isEmpty() == false ){
				for(String code : prod.barcodes){
					if( index.containsKey(code) == false )
						index.put(code, prod);
				}
			}
		}
		return index;
	}

	public static Data barcodeSearch(Index index, String code){
		// A null or empty index, or an empty code, returns null without a lookup.
		return index == null || index.isEmpty() || Global.isEmptyString(code) ? null : index.get(code);
	}

	public static List Load(Context context, Cookie cookie){
		final L plainText = new L(context, cookie);
		return plainText.load() < 0 ? null : plainText.get();
	}

	/**
	 * A null cookie keeps every 13-field row and leaves all reference fields null.
	 */
	public static List Load(Context context){ return Load(context, null); }

	public static boolean isEmpty(List data){ return data == null || data.isEmpty(); }

	public static String ID(Data data){ return data == null ? null : data.prod_id; }

	public static String descr(Data data){ return data == null ? null : data.descr; }

	public static Data find(List data, String prod_id){
		return data == null ? null : data.find(prod_id);
	}


}
