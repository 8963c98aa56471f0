package com.galnolor.mobile;

/**
 * Bezier represents a Bezier curve defined by 4 points and provides a way of calculating its length.
 */
public class Bezier
{
	public TimedPoint startPoint, control1, control2, endPoint;

	/**
	 *	Sets this Segment properties based on the points passed as parameters
	 *
	 * @param startPoint point where the Bezier segment starts
	 * @param control1 first control point
	 * @param control2 second control point
	 * @param endPoint point where the Bezier segment ends
	 * @return this instance
	 */
	public Bezier set(TimedPoint startPoint, TimedPoint control1, TimedPoint control2, TimedPoint endPoint ){
		this.startPoint = startPoint;
		this.control1 = control1;
		this.control2 = control2;
		this.endPoint = endPoint;
		return this;
	}

	/**
	 *	Returns the approximate length of this Bezier segment
	 */
	public float length(){
		float length = 0.0f;
		double px = 0.0, py = 0.0;
		// 11 samples at t = 0, 0.1 … 1.0 give 10 chords. Their summed length never exceeds the
		// true arc length. A straight segment from (0,0) to (30,40) with controls on that line
		// gives exactly 50.
		for( short i = 0; i <= 10; i++ ){
			float t = (float)i / 10,
				x0 = startPoint.x,
				x1 = control1.x,
				x2 = control2.x,
				x3 = endPoint.x;
			float y0 = this.startPoint.y,
				y1 = this.control1.y,
				y2 = this.control2.y,
				y3 = this.endPoint.y;
			double cx = point(t, x0, x1, x2, x3),
				cy = point(t, y0, y1, y2, y3);
			// The first sample only seeds the previous point.
			if (i > 0) {
				double xdiff = cx - px,
					ydiff = cy - py;
				length += Math.sqrt(xdiff*xdiff + ydiff*ydiff);
			}
			px = cx;
			py = cy;
		}
		return length;
	}

	/**
	 * Returns a point in a Bezier curve
	 *
	 * @param t ratio [0, 1]
	 * @param p0 startpoint
	 * @param p1 controlpoint1
	 * @param p2 controlpoint2
	 * @param p3 endpoint
	 *
	 * @return a point in a Bezier curve 
	 */
	public double point(float t, float p0, float p1, float p2, float p3) {
		// Cubic Bernstein form: t = 0 gives p0, t = 1 gives p3, and t = 0.5 gives (p0 + 3p1 + 3p2
		// + p3) / 8.
		return p0 * (1.0-t) * (1.0-t) * (1.0-t) + p1 * 3.0 * (1.0-t) * (1.0-t) * t + p2 * 3.0 * (1.0-t) * t * t + p3 * t * t * t;
	}
}
