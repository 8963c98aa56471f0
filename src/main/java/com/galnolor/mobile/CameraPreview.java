/*
 * Shows a live camera preview on a SurfaceView and turns a tap or long press into a processed JPEG
 * handed to a TermHostCallback. grabCamera opens camera 0, picks picture and preview sizes, and
 * starts sensor listening plus a 400 ms polling task; the surface callbacks start and stop the
 * preview; releaseCamera undoes all of it. The polling task turns accelerometer and magnetometer
 * data into azimuth, pitch and roll and decides whether roll is within limits, which gates
 * capture. A capture runs through optional autofocus to onPictureTaken, which rotates, scales,
 * crops and re-encodes the image. Views registered with attachView are shown or hidden as
 * progress, grid and rotation-warning overlays.
 */
package com.galnolor.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout.LayoutParams;
import android.widget.Toast;

import com.galnolor.mobile.datatypes.lifecycle_t;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * Acts as its own surface, click, autofocus and picture callback, so capture state lives in the
 * fields below and is shared across those callbacks.
 */
public class CameraPreview extends SurfaceView
implements SurfaceHolder.Callback, 
		View.OnClickListener, 
		View.OnLongClickListener,
		Camera.AutoFocusCallback,
		Camera.PictureCallback {
		
	/**
	 * Keys for attachView: a progress indicator shown during capture, a grid overlay resized with
	 * the preview, and a view shown while roll is out of range.
	 */
	public static final int PROGRESS_VIEW = 0;
	public static final int GRID_VIEW = 1;
	public static final int BANNED_VIEW = 2;
	
	/**
	 * 2^20 pixels; the unit for the MP figures in the log lines and the base of the 8 MP cap on
	 * candidate picture sizes.
	 */
	private static final long MP = 0x100000l;
	private static final long MAX_PICTURE_PIXELS = 8l*MP;
	
	/**
	 * Ratios are long side over short side, so they are at least 1 and do not depend on
	 * orientation.
	 */
	private static final double RATIO_16_9 = _calcRatio(16, 9);
	private static final double RATIO_4_3 = _calcRatio(4, 3);
	
	/**
	 * Returned by getOrientationAngle when the device lies too flat to tell which edge is up.
	 */
	private static final int ORIENTATION_UNKNOWN = -1;
	
	private final Handler taskHandler = new Handler();
	private final SensorManager sensorManager;
	private final HashMap<Integer,View> attachedViews = new HashMap<Integer,View>();
	private final boolean strictBehavior = false;
	private final Context context;
	private final Properties globalParams;
	private final TermHostCallback cb;

	private final int screenWidth;
	private final int screenHeight;
	private final double screenRatio;
	
	private final int imageWidth;
	private final int imageHeight;
	private final int imageQuality;
	private final double imagePitchBad;
	private final double imageRollBad;
	private final double imageRatio;
	private final long imagePixels;
	private final SensorEventListener sensorsListener;
	private final Runnable taskRunnable;
	
	/**
	 * Latest raw readings written by the sensor listener; the other arrays are scratch output
	 * reused on every orientation update.
	 */
	private final float[] accelerometerData = new float[3];
	private final float[] magnetometerData = new float[3];
	private final float[] rotationMatrix = new float[9];
	private final float[] rotationMatrixR = new float[9];
	private final float[] orientationAngles = new float[3];
	
	private int currentOrientation = 0;
	private Camera cameraInstance = null;
	/**
	 * Set while a capture is in progress; it blocks new clicks, freezes orientation updates and
	 * keeps showCameraPreview from restarting the preview. It is cleared by grabCamera,
	 * releaseCamera and the failure paths; a successful capture leaves it set.
	 */
	private boolean cameraLockClick = false;
	private boolean surfaceCreated = false;
	private boolean previewStarted = false;
	private double rotationAzimuth = 0;
	private double rotationPitch = 0;
	private double rotationRoll = 0;
	/**
	 * Starts false, so taps are refused until the first polling tick, posted 600 ms after
	 * grabCamera, has measured roll.
	 */
	private boolean permissibleRotation = false;
	
	
	private CameraPreview(Context ctx, Properties prop, DisplayMetrics metrics, TermHostCallback cb){
		super(ctx);
		sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		this.context = ctx;
		this.globalParams = prop;
		this.cb = cb;
		
		// SCREEN height/width 
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		screenRatio = _calcRatio(screenWidth, screenHeight);
		
		// imagePixels, the configured output area, is the threshold setupCameraParameters uses: a
		// preview size is only looked up when the candidate picture is strictly larger.
		imageWidth = Props.get(prop, "image->width", 1280);
		imageHeight = Props.get(prop, "image->height", 960);
		imageQuality = Props.get(prop, "image->quality", 85);
		imagePitchBad = Props.get(prop, "image->restrictions->pitch", 35);
		// Roll limits outside 10 to 30 degrees become 0, which disables the roll check in
		// updateOrientationAngles.
		imageRollBad = normalizeRollBad(Props.get(prop, "image->restrictions->roll", 15));
		imageRatio = _calcRatio(imageWidth, imageHeight);
		imagePixels = _calcPixels(imageWidth, imageHeight);
		
		// set up sensor listener 
		sensorsListener = new SensorEventListener(){
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) { }
			@Override
			public void onSensorChanged(SensorEvent event) {
				final int type = event.sensor.getType();
				switch( type ){
				case Sensor.TYPE_ACCELEROMETER :
					// Only the first three components are kept, since both sensor types report x,
					// y and z.
					System.arraycopy(event.values, 0, accelerometerData, 0, accelerometerData.length); 
					break;
				case Sensor.TYPE_MAGNETIC_FIELD :
					System.arraycopy(event.values, 0, magnetometerData, 0, magnetometerData.length);
					break;
				}
			}
		};
		
		// set up main task
		taskRunnable = new Runnable(){
			@Override
			public void run(){
				// The task stops rescheduling once cameraInstance is null, and releaseCamera also
				// removes pending runs.
				if( cameraInstance != null ){
					// While a capture is locked the angles stay frozen, so the values sent with
					// the picture are those measured before the click.
					if( !cameraLockClick ){
						updateOrientationAngles();
						invalidateOrientationLayout();
					}
					taskHandler.postDelayed(this, 400);
				}
			}
		};
		
		setOnClickListener(this);
		setOnLongClickListener(this);
	}
	
	private void registerSensorListener(Sensor sensor){
		if( sensor != null ){
			// API 19 added the overload taking a maximum report latency; older versions get the
			// three-argument form.
			if( Build.VERSION.SDK_INT >= 19 ){
				sensorManager.registerListener(sensorsListener, sensor, 
					SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
			}else{
				sensorManager.registerListener(sensorsListener, sensor, 
					SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}
	
	private void registerSensorListener(int type){
		registerSensorListener(sensorManager.getDefaultSensor(type));
	}
		
	private void registerSensorListener(int[] sensors){
		for( int i = 0; i < sensors.length; i++ ){ registerSensorListener(sensors[i]); }
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceCreated = true;
		showCameraPreview(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stop the preview before the surface goes away; surfaceCreated restarts it through
		// showCameraPreview.
		if( cameraInstance != null ) stopCameraPreview();
		surfaceCreated = false;
	}
	
	private static final int ORIENTATION_EVENT_180_DEGREES = 180;
	private static final int ORIENTATION_EVENT_90_DEGREES = 90;
	private static final int ORIENTATION_EVENT_45_DEGREES = 45;
	private static final int ORIENTATION_EVENT_360_DEGREES = 360;  
	private void updateOrientationAngles(){
		int newOrientation = getOrientationAngle();
		if (newOrientation != ORIENTATION_UNKNOWN) {
			// Snaps to the nearest multiple of 90: 350 gives (395/90)*90 = 360, and 100 gives 90.
			// A snapped 360 falls through the switch below like 0.
			currentOrientation = ((newOrientation + ORIENTATION_EVENT_45_DEGREES) / ORIENTATION_EVENT_90_DEGREES) * ORIENTATION_EVENT_90_DEGREES;
		} else {
			currentOrientation = 0;
		}
		
		SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerData, magnetometerData);
		int dispX = SensorManager.AXIS_X;
		int dispY = SensorManager.AXIS_Y;
		// Remaps axes so pitch and azimuth are measured relative to the screen as held; each case
		// rotates the display axes by the snapped angle.
		switch(currentOrientation){
		case ORIENTATION_EVENT_90_DEGREES: dispX = SensorManager.AXIS_Y; dispY = SensorManager.AXIS_MINUS_X; break;
		case ORIENTATION_EVENT_180_DEGREES: dispX = SensorManager.AXIS_MINUS_X; dispY = SensorManager.AXIS_MINUS_Y; break;
		case 3*ORIENTATION_EVENT_90_DEGREES: dispX = SensorManager.AXIS_MINUS_Y; dispY = SensorManager.AXIS_X; break;
		}
		SensorManager.remapCoordinateSystem(rotationMatrix, dispX, dispY, rotationMatrixR);
		SensorManager.getOrientation(rotationMatrixR, orientationAngles);
		rotationAzimuth = (orientationAngles[0] < 0) ? (Math.toDegrees(orientationAngles[0]) + 360) : Math.toDegrees(orientationAngles[0]);
		rotationPitch = Math.toDegrees(orientationAngles[1]);
		// Roll is the offset from the snapped orientation, not the sensor's own roll: 350 snapped
		// to 360 gives 10, 100 snapped to 90 gives -10, and a flat device gives 0.
		rotationRoll = (newOrientation == ORIENTATION_UNKNOWN) ? 0 : (currentOrientation - newOrientation);
		permissibleRotation = (imageRollBad == 0 || Math.abs(rotationRoll) <= imageRollBad);
	}

	private int getOrientationAngle(){
		float ax = -accelerometerData[0]; // sensors help us approximately determine the vertical plane orientation
		float ay = -accelerometerData[1]; 
		float az = -accelerometerData[2]; 
		float alpha = 4f; // taste for us
		
		// With alpha 4, the angle is unknown when the in-plane gravity component is less than half
		// the perpendicular one, that is, when the device is close to flat.
		if( (ax*ax + ay*ay) * alpha < az*az ) { 
			// the grade of tilt is not very high, we may not approximately determine the orientation
			return ORIENTATION_UNKNOWN; 
		} else {
			// we have alpha value and may determine the orientation
			int result = 90 - Math.round((float)Math.atan2(-ay, ax) * 180 / (float)Math.PI);
			while(result >= ORIENTATION_EVENT_360_DEGREES) result -= ORIENTATION_EVENT_360_DEGREES;
			while(result < 0) result += ORIENTATION_EVENT_360_DEGREES;
			return result;
		}
	}
	
	/**
	 * Scales source to width by height and rotates it in one createBitmap call; note that height
	 * is the second parameter. Returns source unchanged when no scaling or rotation is needed, and
	 * null for a null source or a non-positive target.
	 */
	private static Bitmap resizeBitmap(Bitmap source, int height, int width, int rotateAngle){
		if( source != null && height > 0 && width > 0 ){
			Matrix matrix = new Matrix();
			int sourceHeight = source.getHeight();
			int sourceWidth = source.getWidth();
			float scaleHeight = (float) height / sourceHeight;
			float scaleWidth = (float) width / sourceWidth;
			if( scaleHeight == 1.0 && scaleWidth == 1.0 && rotateAngle == 0 ) return source;
			matrix.postScale(scaleWidth, scaleHeight);
			matrix.postRotate((float) rotateAngle);
			return Bitmap.createBitmap(source, 0, 0, sourceWidth, sourceHeight, matrix, false);
		}else{
			return null;
		}
	}
	
	private static boolean containsParam(List<String> list, String value){
		// A null list counts as not containing the value; getSupportedFlashModes returns null when
		// flash is unsupported.
		int length = (list == null) ? 0 : list.size(); 
		for( int i = 0; i < length; i++ ) if( value.equals(list.get(i)) ) return true;
		return false;
	}
	
	private static double _calcRatio(int width, int height){
		// Long side over short side: 1080 by 1920 and 1920 by 1080 both give 1.777..., and equal
		// sides give 1.
		return ((double)Math.max(width, height) / (double)Math.min(width, height));
	}
	
	private static double _calcRatio(Size size){
		return _calcRatio(size.width, size.height);
	}
	
	private static long _calcPixels(int width, int height){
		return ((long)width * (long)height);
	}

	private static long _calcPixels(Size size){
		return _calcPixels(size.width, size.height);
	}
	
	/**
	 * Returns the largest size whose width/height exactly equals ratio, or null if none does. The
	 * comparison is exact on doubles, so only landscape sizes can match. 1920x1080 matches
	 * RATIO_16_9 because both divisions round the same value, 16/9.
	 */
	private static Size _maxSizeByRatio(List<Size> sizes, double ratio){
		Size value = null;
		final int total = sizes.size();
		
		for( int i = 0; i < total; i++ ){
			final Size x = sizes.get(i);
			if( ratio != ((double)x.width / (double)x.height) ) continue;
			// A later match replaces the current one only if it is larger in both width and
			// height.
			if( value == null 
				|| ratio != _calcRatio(value)
				|| (x.width > value.width && x.height > value.height) ){
					value = x;
			}
		}
		return value;
	}
	
	/**
	 * Drops sizes above maxPixels, logging each decision. With the 8 MP cap of 8,388,608 pixels,
	 * 3264x2448 (7,990,272) stays and 4160x3120 (12,979,200) is dropped. If every size is too
	 * large, the original list is returned, so the caller never gets an empty list from here.
	 */
	private static List<Size> _truncateLargePictures(List<Size> sizes, long maxPixels){
		List<Size> list = new ArrayList<Size>();
		
		for( Size size: sizes ){
			if( _calcPixels(size) > maxPixels ){
				Log.d("GALNOLOR", String.format(
					"Picture size: %1$d X %2$d (ratio = %3$.3f, size = %4$.1fMP) was truncated.",
					size.width, size.height, _calcRatio(size), _calcPixels(size)/(float)MP));
			}else{
				list.add(size);
				Log.d("GALNOLOR", String.format(
					"Picture size: %1$d X %2$d (ratio = %3$.3f, size = %4$.1fMP) was accepted.",
					size.width, size.height, _calcRatio(size), _calcPixels(size)/(float)MP));
			}
		}
		
		return (list.isEmpty()) ? sizes : list;
	}
	
	private static int normalizeRollBad(int bad){
		if( bad < 10 || bad > 30 ) return 0;
		else return bad;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) { 
		// Only a successful focus leads to a shot; a failed focus or a takePicture exception shows
		// the toast, unlocks clicks and hides progress.
		if( success ){
			try{
				progressVisibility(true);
				camera.takePicture(null /*shutter*/, null /*raw*/, null /*postView*/, this);
			}catch(Exception ex){
				Log.e("GALNOLOR", ex.toString(), ex);
				success = false;
			}
		}
		
		if( !success ){
			Toast.makeText(context, R.string.autofocus_failed, Toast.LENGTH_LONG).show();
			cameraLockClick = false;
			progressVisibility(false);
		}
	}
		
	@Override
	public void onClick(View v){
		if( cameraInstance != null 
			&& !cameraLockClick 
			&& surfaceCreated 
			&& previewStarted ){
			// Clicks while roll is out of range only show a warning and do not lock.
			if( permissibleRotation ){
				cameraLockClick = true;
				// Autofocus runs only when setupCameraParameters managed to select
				// FOCUS_MODE_AUTO, and onAutoFocus then takes the picture; otherwise the shot is
				// taken at once.
				if( strictBehavior || cameraInstance.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO) ){
					try{
						cameraInstance.autoFocus(this);
					}catch(Exception ex){
						Log.e("GALNOLOR", ex.toString(), ex);
						Toast.makeText(context, R.string.autofocus_failed, Toast.LENGTH_LONG).show();
						cameraLockClick = false;
						progressVisibility(false);
					}
				}else{
					progressVisibility(true);
					cameraInstance.takePicture(null /*shutter*/, null /*raw*/, null /*postView*/, this);
				}
			}else{
				Toast.makeText(context, R.string.rotation_failed, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	public boolean onLongClick(View v) {
		if( cameraInstance != null 
			&& !cameraLockClick 
			&& surfaceCreated 
			&& previewStarted ){
			if( permissibleRotation ){
				cameraLockClick = true;
				progressVisibility(true);
				cameraInstance.takePicture(null /*shutter*/, null /*raw*/, null /*postView*/, this);
			}else{
				Toast.makeText(context, R.string.rotation_failed, Toast.LENGTH_LONG).show();
			}			
		}
		return true;
	}
		
	public void attachView(int key, View view){
		attachedViews.put(key, view);
	}
	
	public void grabCamera(){
		// Opens camera 0, then attaches the surface callback so surfaceCreated can start the
		// preview, then configures sizes and modes. If opening fails, cameraInstance stays null
		// and the polling task posted below ends on its first run.
		if( cameraInstance == null ){
			try{
				cameraInstance = Camera.open(0);
				getHolder().addCallback(this);
				setupCameraParameters(0);
			}catch( Exception ex ){
				Toast.makeText(context, R.string.camera_failed, Toast.LENGTH_LONG).show();
				Log.e("GALNOLOR", ex.toString(), ex);
				lifecycle_t.getInstance(context, globalParams).exception(ex);
			}
			cameraLockClick = false;
			registerSensorListener(new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD});
			taskHandler.postDelayed(taskRunnable, 600);
		}
	}
	
	public void releaseCamera(){
		// Order matters: stop polling and sensors, detach the surface callback so surfaceDestroyed
		// cannot touch the camera, stop the preview, then release and clear the instance.
		taskHandler.removeCallbacks(taskRunnable);
		sensorManager.unregisterListener(sensorsListener);
		SurfaceHolder holder = getHolder();
		if( holder != null ){ holder.removeCallback(this); }
		if( cameraInstance != null ){ 
			stopCameraPreview(); 
			cameraInstance.release(); 
			cameraInstance = null; 
		}	
		cameraLockClick = false;
	}
	
	private void showCameraPreview(SurfaceHolder holder){
		if( previewStarted ) return;
		try{
			cameraInstance.setPreviewDisplay(holder);
			// Display orientation is fixed at 90 degrees, so the preview is always laid out
			// portrait; setupCameraParameters sizes the view to match.
			cameraInstance.setDisplayOrientation(90);
			// While a capture is locked, the display is attached but the preview is not restarted,
			// yet previewStarted still becomes true.
			if( !cameraLockClick ) cameraInstance.startPreview();
			previewStarted = true;
	    }catch( Exception ex ){
			Toast.makeText(context, R.string.camera_failed, Toast.LENGTH_LONG).show();
			Log.e("GALNOLOR", ex.toString(), ex);
			lifecycle_t.getInstance(context, globalParams).exception(ex);
	    }
	}
	
	private void stopCameraPreview(){
		if( !previewStarted ) return;
		// Cancels any pending autofocus so onAutoFocus does not take a picture after the preview
		// stops; errors from stopPreview are ignored.
		cameraInstance.cancelAutoFocus();
		try{
			cameraInstance.stopPreview();
		}catch( Exception ex ){}
		previewStarted = false;
	}
	
	private void setupCameraParameters(int cameraId){
		View view;
		
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		List<Size> listPictures, listPreviews;
		Camera.Parameters params;
		Size pictureSize = null, previewSize = null;
		
		params = cameraInstance.getParameters(); // get camera parameters
		Size defaultSize = params.getPictureSize();
		Log.d("GALNOLOR", String.format(
		"Default picture size: %1$d X %2$d (ratio = %3$.3f, size = %4$.1fMP)",
		defaultSize.width, defaultSize.height, _calcRatio(defaultSize), _calcPixels(defaultSize)/(float)MP));
		listPictures = _truncateLargePictures(params.getSupportedPictureSizes(), MAX_PICTURE_PIXELS);
		listPreviews = params.getSupportedPreviewSizes();
		// Size selection falls through four tiers: 16:9 when the screen is at least that
		// elongated, then 4:3, then the driver's default picture size with a preview of equal
		// ratio, then both driver defaults. A tier only counts when it yields both sizes, and a
		// preview is looked up only for a picture larger than imagePixels.
		if( screenRatio >= RATIO_16_9 ){
			pictureSize = _maxSizeByRatio(listPictures, RATIO_16_9);
			if( pictureSize != null && _calcPixels(pictureSize) > imagePixels ){
				previewSize = _maxSizeByRatio(listPreviews, RATIO_16_9);
			}	
		}
		if( pictureSize == null || previewSize == null ){ 
			pictureSize = _maxSizeByRatio(listPictures, RATIO_4_3);
			if( pictureSize != null && _calcPixels(pictureSize) > imagePixels ){
				previewSize = _maxSizeByRatio(listPreviews, RATIO_4_3);
			}
		}
		if( pictureSize == null || previewSize == null ){ 
			pictureSize = params.getPictureSize(); // default picture size (driver resolution)
			previewSize = _maxSizeByRatio(listPreviews, _calcRatio(pictureSize));
		}
		if( pictureSize == null || previewSize == null ){
			previewSize = params.getPreviewSize();
			pictureSize = params.getPictureSize();
		}
		
		params.setPreviewSize(previewSize.width, previewSize.height);
		Log.d("GALNOLOR", String.format(
		"Preview size: %1$d X %2$d (ratio = %3$.3f, size = %4$.1fMP)",
		previewSize.width, previewSize.height, _calcRatio(previewSize), _calcPixels(previewSize)/(float)MP));
		
		params.setPictureSize(pictureSize.width, pictureSize.height);
		Log.d("GALNOLOR", String.format(
		"Picture size: %1$d X %2$d (ratio = %3$.3f, size = %4$.1fMP)",
		pictureSize.width, pictureSize.height, _calcRatio(pictureSize), _calcPixels(pictureSize)/(float)MP));
				
		// The camera encodes at full quality; _pictureTakenUnsafe re-encodes at imageQuality after
		// resizing.
		params.setJpegQuality(100);
		
		if( containsParam(params.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_AUTO ) ){
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			Log.d("GALNOLOR", "Camera supported focus mode: auto");
		}
		
		if( containsParam(params.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_AUTO) ){
			params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
			Log.d("GALNOLOR", "Camera supported flash mode: auto");
		}		
		
		// Shutter sound can only be turned off from API 17 on, and only where the camera reports
		// that it may be disabled.
		if( Build.VERSION.SDK_INT >= 17 ){
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			if( info.canDisableShutterSound ){
				cameraInstance.enableShutterSound(false);
			}
		}
		
		cameraInstance.setParameters(params); // set updated parameters to the camera preview
		
		layoutParams.gravity = Gravity.CENTER;
		// The view is portrait: width is the short screen side and height follows the preview
		// ratio, so 1080 wide with a 4:3 preview gives 1440. The grid overlay gets the same params
		// so its lines align with the preview.
		layoutParams.width = Math.min(screenHeight, screenWidth);
		layoutParams.height = (int)((double)layoutParams.width * _calcRatio(previewSize));
		this.setLayoutParams(layoutParams);
		
		view = attachedViews.get(GRID_VIEW);
		if( view != null ){
			view.setLayoutParams(layoutParams);
		}
	}
	
	@Override
	public void onPictureTaken(byte[] data, Camera camera){
		// Progress is hidden after processing, whether it succeeded or failed.
		pictureTaken(data, camera);
		progressVisibility(false);
	}
	
	private void pictureTaken(byte[] data, Camera camera){
		try{
			// If the camera was released while the shot was pending, the data is dropped and
			// clicks are unlocked.
			if( cameraInstance != null ){
				_pictureTakenUnsafe(data, camera);
			}else{
				cameraLockClick = false;
			}
		}catch( Exception ex ){
			Toast.makeText(context, R.string.camera_failed, Toast.LENGTH_LONG).show();
			Log.e("GALNOLOR", ex.toString(), ex);
			lifecycle_t.getInstance(context, globalParams).exception(ex);
			cameraLockClick = false;
		}
	}
		
	private void _pictureTakenUnsafe(byte[] data, Camera camera){
		byte[] resultData = null;
		Bitmap processData = null;
		Camera.CameraInfo info = new Camera.CameraInfo();
		int[] areaSize;
		
		Size initPictureSize = camera.getParameters().getPictureSize();
		double initRatio = (double)initPictureSize.width / (double)initPictureSize.height;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// Rotation adds camera 0's mounting angle to the snapped device orientation: 90 + 270
		// gives 0, and a snapped 360 wraps like 0.
		Camera.getCameraInfo(0, info);
		
		// Four sizing cases, with targets given as height, width before rotation. If the
		// configured image is larger than the capture in either side, the capture size is kept and
		// only rotation applies. If the ratios are equal, the image is scaled to imageWidth by
		// imageHeight. Otherwise the configured short side is kept and the long side follows the
		// capture ratio: configured 1280x960 with a 1920x1080 capture gives 960 by
		// (int)(960*1.777...) = 1706.
		if( imageHeight > initPictureSize.height || imageWidth > initPictureSize.width ){
			processData = resizeBitmap(BitmapFactory.decodeByteArray(data, 0, data.length), 
				initPictureSize.height, initPictureSize.width, (info.orientation + currentOrientation) % 360);
		}else{
			if( imageRatio == initRatio ){
				processData = resizeBitmap(BitmapFactory.decodeByteArray(data, 0, data.length), 
					imageHeight, imageWidth, (info.orientation + currentOrientation) % 360);
			}else if( imageHeight > imageWidth ){
				processData = resizeBitmap(BitmapFactory.decodeByteArray(data, 0, data.length), 
					imageWidth, (int)((double)imageWidth * initRatio), (info.orientation + currentOrientation) % 360);
			}else{
				processData = resizeBitmap(BitmapFactory.decodeByteArray(data, 0, data.length), 
					imageHeight, (int)((double)imageHeight * initRatio), (info.orientation + currentOrientation) % 360);
			}
		}
		
		if( processData != null ){
			// The host may return x, y, width and height to crop the rotated bitmap; any result
			// not of length four leaves it uncropped.
			if( (areaSize = cb.onCropPicture(processData.getWidth(), processData.getHeight())) != null && areaSize.length == 4 ){
				processData = Bitmap.createBitmap(processData, areaSize[0], areaSize[1], areaSize[2], areaSize[3]);
			}
			try{
				processData.compress(Bitmap.CompressFormat.JPEG, imageQuality, baos);
				resultData = baos.toByteArray();
			}finally{
				try{ baos.close(); }catch(Exception ex){ Log.e("GALNOLOR", ex.toString(), ex); }
			}
		}
		
		// On success the lock stays set and the host receives the JPEG with the snapped
		// orientation and the angles; a failed decode or encode unlocks clicks instead.
		if( resultData != null ){
			cb.onPictureTaken(resultData, currentOrientation, rotationAngles());
		}else{
			cameraLockClick = false;
		}
	}
	
	private float[] rotationAngles(){
		// All three exactly zero means no orientation was measured, reported as null; otherwise
		// the order is pitch, roll, azimuth in degrees.
		if( rotationPitch == 0.0 && rotationRoll == 0.0 && rotationAzimuth == 0.0 ) return null;
		else return new float[]{(float)rotationPitch, (float)rotationRoll, (float)rotationAzimuth};
	}
	
	private void progressVisibility(boolean value){
		View view = attachedViews.get(PROGRESS_VIEW);
		if( view != null ) view.setVisibility((value) ? View.VISIBLE : View.GONE);
	}
	
	private void invalidateOrientationLayout(){
		View view = attachedViews.get(BANNED_VIEW);
		if( view != null ){
			view.setVisibility((permissibleRotation) ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * Overlay that draws lines at one and three quarters of each side plus a centre cross, in
	 * semi-transparent grey.
	 */
	public static class Grid extends View {
		private final Paint grey = new Paint();
		
		public Grid(Context ctx){
			super(ctx);
			grey.setStyle(Paint.Style.STROKE);
			grey.setStrokeWidth(1f);
			grey.setARGB(200, 180, 180, 180);
		}
		
		@Override
		protected void onDraw(Canvas canvas){
			final int x = this.getWidth();
			final int y = this.getHeight();
			final int xP4 = x/4;
			final int yP4 = y/4;
			// Cross arms are half of the smaller quarter: 1080x1440 gives quarters of 270 and 360
			// and arms of 135 pixels.
			final int crossLen2 = Math.min(xP4, yP4)/2;
			final int xP2 = x/2;
			final int yP2 = y/2;
			
			canvas.drawARGB(0, 0, 0, 0);
			canvas.drawLine(0, yP4, x, yP4, grey);
			canvas.drawLine(xP4, 0, xP4, y, grey);
			canvas.drawLine(0, 3*yP4, x, 3*yP4, grey);
			canvas.drawLine(3*xP4, 0, 3*xP4, y, grey);
			
			canvas.drawLine(xP2-crossLen2, yP2, xP2+crossLen2, yP2, grey);
			canvas.drawLine(xP2, yP2-crossLen2, xP2, yP2+crossLen2, grey);
		}
	}
	
	/**
	 * The only way to construct the view, as the constructor is private.
	 */
	public static CameraPreview createInstance(Context ctx, Properties prop, DisplayMetrics metrics, TermHostCallback cb){
		return new CameraPreview(ctx, prop, metrics, cb);
	}
}
