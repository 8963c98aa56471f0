/*
 * Holds the array reference it is given, without copying it; size reads its length.
 */
package com.galnolor.mobile;

public class ByteArray
{
	private byte[] ref;

	private ByteArray(final byte[] ref){
		this.ref = ref;
	}

	public byte[] get(){ return ref; }

	public int size(){ return ref.length; }

	public static ByteArray createInstance(final byte[] ref){
		return new ByteArray(ref);
	}

}
