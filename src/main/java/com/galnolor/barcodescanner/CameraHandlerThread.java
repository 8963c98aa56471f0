package com.galnolor.barcodescanner;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;
import com.galnolor.mobile.R;

/**
 * Opens the camera off the UI thread. The camera delivers its preview frames to this thread's
 * looper, so frames are decoded here too; the opened camera is handed back on the UI thread.
 */
public class CameraHandlerThread extends HandlerThread {
	
	public interface OnPreviewStartedListener {
		/** Called on the UI thread once the preview runs. */
		void onPreviewStarted();
	}
	
	private final ZXingScannerView view;
	
	public CameraHandlerThread(ZXingScannerView view){
		super("CameraHandlerThread");
		this.view = view;
		start();
	}
	
	public void startCamera(final OnPreviewStartedListener listener){
		new Handler(getLooper()).post(new Runnable(){
			@Override
			public void run(){
				try{
					// Camera.open gives null on a device without a back-facing camera.
					final Camera camera = Camera.open();
					if( camera == null ) return;
					new Handler(Looper.getMainLooper()).post(new Runnable(){
						@Override
						public void run(){
							view.setupCamera(CameraHandlerThread.this, camera, listener);
						}
					});
				}catch( Exception ex ){
					Log.e("GALNOLOR", ex.toString(), ex);
					// As in CameraPreview, the user is told; the scanner stays hidden.
					new Handler(Looper.getMainLooper()).post(new Runnable(){
						@Override
						public void run(){
							Toast.makeText(view.getContext(), R.string.camera_failed, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		});
	}
}
