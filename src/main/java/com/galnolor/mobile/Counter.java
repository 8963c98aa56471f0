package com.galnolor.mobile;

/**
 * A mutable int that callbacks and anonymous classes can count with.
 */
public class Counter {
	private int value;

	public Counter(){ this(0); }
	public Counter(int value){ this.value = value; }

	public void increment(){ value++; }
	public void decrement(){ value--; }
	public int get(){ return value; }
}
