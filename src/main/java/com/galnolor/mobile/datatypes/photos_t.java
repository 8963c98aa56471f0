/*
 * Holds photo byte payloads, each identified by a GUID and flagged for whether it still needs
 * saving and whether it is a new row. The List pairs its ArrayList with a HashMap by guid; add,
 * both remove overloads and clear keep the two in step. Its aggregates scan the whole list: rows
 * counts photos pending save, totalBytes sums their sizes, and isCorrupted reports a pending photo
 * with no bytes. currentPosition marks the photo that selected returns.
 */
package com.galnolor.mobile.datatypes;

import com.galnolor.mobile.Global;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class photos_t {

	public static class Data {
		public final byte[] bytes;
		public final String guid;
		public boolean saveNeeded;
		public final boolean newRow;

		/**
		 * A fresh photo gets a random GUID, is pending save and is marked as a new row. The other
		 * constructors mark it as not new.
		 */
		public Data(byte[] bytes){
			this.bytes = bytes;
			this.guid = UUID.randomUUID().toString();
			this.saveNeeded = true;
			this.newRow = true;
		}

		public Data(byte[] bytes, String guid, boolean saveNeeded){
			this.bytes = bytes;
			this.guid = guid;
			this.saveNeeded = saveNeeded;
			this.newRow = false;
		}

		/**
		 * If the file read yields null bytes, isCorrupted reports true and size reports 0.
		 */
		public Data(File file, String guid, boolean saveNeeded){
			this(Global.readFileToByteArray(file), guid, saveNeeded);
		}

		public boolean saveNeeded(){ return saveNeeded; }

		public void saveNeeded(boolean state){ this.saveNeeded = state; }

		public boolean newRow(){ return newRow; }

		public boolean isCorrupted(){ return bytes == null; }

		public int size(){ return bytes != null ? bytes.length : 0; }
	}

	public static class List extends ArrayList<Data> {
	
		private final HashMap<String, Data> index;

		public int currentPosition;

		public List(){
			super();
			index = new HashMap<String, Data>();
			currentPosition = 0;
		}

		public Data find(String guid){ return index.get(guid); }

		public int rows(){
			int size = this.size();
			int rows = 0;
			for(int position = 0; position < size; position++){
				if( get(position).saveNeeded() ){
					rows++;
				}
			}
			return rows;
		}

		public boolean saveNeeded(){
			int size = this.size();
			for(int position = 0; position < size; position++){
				if( get(position).saveNeeded() ){
					return true;
				}
			}
			return false;
		}

		public boolean isCorrupted(){
			int size = this.size();
			for(int position = 0; position < size; position++){
				Data data = get(position);
				// A photo with null bytes counts only while it still needs saving. Already-saved
				// ones are ignored here.
				if( data.isCorrupted() && data.saveNeeded() ){
					return true;
				}
			}
			return false;
		}

		public int totalBytes(){
			int total = 0;
			int size = this.size();
			for(int position = 0; position < size; position++){
				total += get(position).size();
			}
			return total;
		}

		/**
		 * currentPosition must be a valid index. For example, on an empty list with position 0,
		 * ArrayList.get throws IndexOutOfBoundsException.
		 */
		public Data selected(){ return get(currentPosition); }
	
		@Override
		public boolean add(Data e){
			index.put(e.guid, e);
			return super.add(e);
		}

		@Override
		public Data remove(int idx){
			Data data = super.remove(idx);
			if( data != null ){
				index.remove(data.guid);
			}
			return data;
		}

		@Override
		public boolean remove(Object o){
			// The index entry is dropped only if the list actually removed the object. The cast
			// assumes any removed object is a Data.
			if( o != null && super.remove(o) ){
				index.remove(((Data)o).guid);
				return true;
			}
			return false;
		}

		@Override
		public void clear(){
			index.clear();
			super.clear();
		}

	}

}
