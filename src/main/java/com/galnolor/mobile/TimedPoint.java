package com.galnolor.mobile;

/**
 * A point of a Bezier segment.
 */
public class TimedPoint
{
	public final float x, y;

	public TimedPoint(float x, float y){
		this.x = x;
		this.y = y;
	}
}
