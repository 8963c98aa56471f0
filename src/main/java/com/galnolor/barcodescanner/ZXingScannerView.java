package com.galnolor.barcodescanner;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.List;

/**
 * The camera preview with barcode decoding. Frames are decoded only while a result handler is
 * set; the first decoded barcode ends scanning and goes to the handler on the UI thread.
 */
public class ZXingScannerView extends SurfaceView
implements SurfaceHolder.Callback, Camera.PreviewCallback {
	
	public interface ResultHandler {
		void handleResult(ZXingScannerView view, Result result);
	}
	
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final MultiFormatReader reader = new MultiFormatReader();
	private final Paint laserPaint = new Paint();
	
	private volatile ResultHandler resultHandler = null;
	private boolean laserEnabled = false;
	private CameraHandlerThread cameraThread = null;
	private Camera camera = null;
	private int previewWidth;
	private int previewHeight;
	private boolean portrait;
	private boolean surfaceCreated = false;
	
	public ZXingScannerView(Context ctx, AttributeSet attrs){
		super(ctx, attrs);
		laserPaint.setColor(Color.RED);
		laserPaint.setStrokeWidth(3f * getResources().getDisplayMetrics().density);
		setWillNotDraw(false);
		getHolder().addCallback(this);
	}
	
	public void setFormats(List<BarcodeFormat> formats){
		reader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, formats));
	}
	
	public void setLaserEnabled(boolean enabled){
		laserEnabled = enabled;
		invalidate();
	}
	
	public void startScanning(ResultHandler handler){
		resultHandler = handler;
	}
	
	public void stopScanning(){
		resultHandler = null;
	}
	
	public ResultHandler getResultHandler(){
		return resultHandler;
	}
	
	public void startCamera(){
		startCamera(null);
	}
	
	public void startCamera(CameraHandlerThread.OnPreviewStartedListener listener){
		stopCamera();
		cameraThread = new CameraHandlerThread(this);
		cameraThread.startCamera(listener);
	}
	
	public void stopCamera(){
		if( cameraThread == null ) return;
		synchronized( this ){
			if( camera != null ){
				camera.stopPreview();
				camera.release();
				camera = null;
			}
		}
		cameraThread.quitSafely();
		cameraThread = null;
	}
	
	/**
	 * Runs on the UI thread with the camera that thread opened. A camera that arrives after
	 * stopCamera, or after a newer startCamera, is released unused.
	 */
	void setupCamera(CameraHandlerThread thread, Camera opened, CameraHandlerThread.OnPreviewStartedListener listener){
		if( thread != cameraThread ){
			opened.release();
			return;
		}
		try{
			Camera.Parameters params = opened.getParameters();
			if( params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) ){
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				opened.setParameters(params);
			}
			previewWidth = params.getPreviewSize().width;
			previewHeight = params.getPreviewSize().height;
			// As in CameraPreview, a back camera mounted at 90 degrees is assumed.
			portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			opened.setDisplayOrientation(portrait ? 90 : 0);
			// The preview may start before the surface exists (the scanner stays hidden until
			// the listener runs); surfaceCreated then sets the surface once.
			if( surfaceCreated ) opened.setPreviewDisplay(getHolder());
			synchronized( this ){
				opened.setOneShotPreviewCallback(this);
				opened.startPreview();
				camera = opened;
			}
		}catch( Exception ex ){
			Log.e("GALNOLOR", ex.toString(), ex);
			opened.release();
			return;
		}
		if( listener != null ) listener.onPreviewStarted();
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder){
		surfaceCreated = true;
		if( camera == null ) return;
		try{
			camera.setPreviewDisplay(holder);
		}catch( Exception ex ){
			Log.e("GALNOLOR", ex.toString(), ex);
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){ }
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder){
		surfaceCreated = false;
	}
	
	/**
	 * Called on the camera thread with one NV21 frame. The callback is one-shot and re-armed after
	 * each frame, so frames never queue up behind a slow decode.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera frameCamera){
		try{
			final ResultHandler handler = resultHandler;
			final Result result = (handler == null) ? null : decode(data);
			if( result != null ){
				uiHandler.post(new Runnable(){
					@Override
					public void run(){
						// Only the first result of a session is delivered.
						if( resultHandler != handler ) return;
						stopScanning();
						handler.handleResult(ZXingScannerView.this, result);
					}
				});
			}
		}finally{
			synchronized( this ){
				if( frameCamera != null && frameCamera == camera ) camera.setOneShotPreviewCallback(this);
			}
		}
	}
	
	private Result decode(byte[] data){
		int width = previewWidth, height = previewHeight;
		if( portrait ){
			// The luminance plane is turned 90 degrees clockwise, as the preview is shown, so a
			// barcode lying along the laser is read along its bars.
			byte[] rotated = new byte[width * height];
			for( int y = 0; y < height; y++ )
				for( int x = 0; x < width; x++ ) rotated[x * height + height - 1 - y] = data[y * width + x];
			data = rotated;
			width = previewHeight;
			height = previewWidth;
		}
		try{
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
				new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
		}catch( ReaderException ex ){
			return null;
		}finally{
			reader.reset();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		if( laserEnabled ) canvas.drawLine(0, getHeight() / 2f, getWidth(), getHeight() / 2f, laserPaint);
	}
}
