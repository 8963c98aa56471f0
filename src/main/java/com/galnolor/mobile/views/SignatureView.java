package com.galnolor.mobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galnolor.mobile.Bezier;
import com.galnolor.mobile.TimedPoint;

/**
 * Finger signature pad. Strokes go into a transparent bitmap of the view size, so the layout
 * background is not part of the signature. Each stroke is smoothed into curves that run from the
 * middle of one touch segment to the middle of the next, bending at the touch point between.
 */
public class SignatureView extends View{
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Bezier bezier = new Bezier();
	private Bitmap bitmap;
	private Canvas canvas;
	// Area covered by the curve points, null while nothing is signed.
	private RectF bounds;
	private TimedPoint last, lastMid;

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		// A new size starts an empty signature.
		bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		bounds = null;
	}

	@Override
	protected void onDraw(Canvas c){
		if( bitmap != null ) c.drawBitmap(bitmap, 0, 0, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e){
		TimedPoint p = new TimedPoint(e.getX(), e.getY());
		switch( e.getActionMasked() ){
			case MotionEvent.ACTION_DOWN:
				// Keeps a scrolling parent from taking the stroke away.
				getParent().requestDisallowInterceptTouchEvent(true);
				last = lastMid = p;
				break;
			case MotionEvent.ACTION_MOVE:
				curve(new TimedPoint((last.x + p.x) / 2, (last.y + p.y) / 2));
				last = p;
				break;
			case MotionEvent.ACTION_UP:
				// Ends on the lifted point itself. A tap gives a zero-length curve, drawn as a dot.
				curve(p);
				break;
			default:
				return false;
		}
		invalidate();
		return true;
	}

	/**
	 * Draws the quadratic curve lastMid-last-end as a cubic one, whose controls lie 2/3 of the way
	 * from each end to last, in chords about one pixel long.
	 */
	private void curve(TimedPoint end){
		bezier.set(lastMid,
				new TimedPoint(lastMid.x + (last.x - lastMid.x) * 2 / 3, lastMid.y + (last.y - lastMid.y) * 2 / 3),
				new TimedPoint(end.x + (last.x - end.x) * 2 / 3, end.y + (last.y - end.y) * 2 / 3),
				end);
		if( bounds == null ) bounds = new RectF(lastMid.x, lastMid.y, lastMid.x, lastMid.y);
		Path path = new Path();
		path.moveTo(lastMid.x, lastMid.y);
		int steps = Math.max(1, (int)bezier.length());
		for( int i = 1; i <= steps; i++ ){
			float t = (float)i / steps;
			float x = (float)bezier.point(t, bezier.startPoint.x, bezier.control1.x, bezier.control2.x, bezier.endPoint.x);
			float y = (float)bezier.point(t, bezier.startPoint.y, bezier.control1.y, bezier.control2.y, bezier.endPoint.y);
			path.lineTo(x, y);
			bounds.union(x, y);
		}
		canvas.drawPath(path, paint);
		lastMid = end;
	}

	public void clear(){
		if( bitmap != null ) bitmap.eraseColor(Color.TRANSPARENT);
		bounds = null;
		invalidate();
	}

	public boolean isEmpty(){
		return bounds == null;
	}

	/**
	 * Returns a new bitmap, black strokes on transparent, that the caller owns and may recycle.
	 * With trim it is cut to the signature plus half the stroke width, clamped to the view;
	 * otherwise it has the view size.
	 */
	public Bitmap getTransparentSignatureBitmap(boolean trim){
		if( !trim || bounds == null ) return bitmap.copy(Bitmap.Config.ARGB_8888, false);
		RectF area = new RectF(bounds);
		area.inset(-paint.getStrokeWidth() / 2, -paint.getStrokeWidth() / 2);
		Rect r = new Rect();
		area.roundOut(r);
		r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
	}
}
