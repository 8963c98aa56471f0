package com.galnolor.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The launcher screen. It hosts the column of plugins named by the configuration key "terminals",
 * a plugin's job layout in place of the column, the viewer over both and the embedded dialogs on
 * top.
 */
public class MainTerminal extends Activity implements TermHost {
	public static final String AUTHORITY = "com.galnolor.mobile.internalfiles";
	private static final String[] PACKAGES = {
		"com.galnolor.mobile.terminals_sump",
		"com.galnolor.mobile.terminals"
	};
	private static final int PERMISSIONS_REQUEST = 1;
	private static long lastDocId = 0;

	private final ArrayList<TermPlugin> plugins = new ArrayList<TermPlugin>();
	private final ArrayList<EmbeddedDialog> dialogs = new ArrayList<EmbeddedDialog>();

	private FrameLayout rootView = null;
	private ScrollView scrollView = null;
	private LinearLayout columnView = null;
	private FrameLayout jobView = null;
	private FrameLayout viewerView = null;
	private FrameLayout viewerContent = null;
	private TextView pageView = null;

	private TermPlugin.JobLayout jobLayout = null;
	private View[] viewerViews = null;
	private CameraPreview cameraPreview = null;
	private VideoView videoView = null;
	private PdfRenderer pdfRenderer = null;
	private ParcelFileDescriptor pdfDescriptor = null;
	private File pdfTemp = null;
	private ImageView pdfImage = null;
	private TermHostCallback2 pdfHook = null;
	private int pdfPage = 0;

	private boolean resumed = false;
	private boolean building = false;
	private boolean buildPending = false;

	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			final String action = intent.getAction();
			// A handler may rebuild the column, so the plugins are walked on a copy and the ones
			// already left out are skipped.
			for( TermPlugin p : new ArrayList<TermPlugin>(plugins) ){
				if( !plugins.contains(p) ) continue;
				if( Global.compareID(action, Intent.ACTION_TIME_TICK) ){
					p.timeTick();
				}else if( Global.compareID(action, Global.ACTION_CHANGE_CONFIGURATION) ){
					p.changeConfiguration();
				}else if( Global.compareID(action, Global.ACTION_INSTALL_UPDATES) ){
					p.softwareUpdate(true);
				}else if( Global.compareID(action, Global.ACTION_NONE_UPDATES) ){
					p.softwareUpdate(false);
				}else{
					p.refreshPlugin();
				}
			}
			// A new configuration may name other plugins: the column is built again from it.
			if( Global.compareID(action, Global.ACTION_CHANGE_CONFIGURATION) && jobLayout == null ) rebuild();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_terminal);
		rootView = (FrameLayout) findViewById(R.id.mainTerminal);
		scrollView = (ScrollView) findViewById(R.id.mainScroll);
		columnView = (LinearLayout) findViewById(R.id.mainColumn);
		jobView = (FrameLayout) findViewById(R.id.mainJob);
		viewerView = (FrameLayout) findViewById(R.id.mainViewer);
		viewerContent = (FrameLayout) findViewById(R.id.mainViewerContent);
		pageView = (TextView) findViewById(R.id.mainViewerPage);
		checkPermissions();
		rebuild();
	}

	@Override
	protected void onResume(){
		super.onResume();
		resumed = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Global.ACTION_CHANGE_CONFIGURATION);
		filter.addAction(Global.ACTION_INSTALL_UPDATES);
		filter.addAction(Global.ACTION_NONE_UPDATES);
		filter.addAction(Global.ACTION_DAILY_REFRESH);
		filter.addAction(Global.ACTION_SYNC_SUCCESS);
		filter.addAction(Global.ACTION_DOCS_SUCCESS);
		Global.registerReceiver(this, broadcastReceiver, filter);
		if( jobLayout != null ){
			jobLayout.onResume();
		}else if( viewerView.getVisibility() != View.VISIBLE ){
			resumePlugins();
		}
		if( cameraPreview != null ) cameraPreview.grabCamera();
	}

	@Override
	protected void onPause(){
		unregisterReceiver(broadcastReceiver);
		if( cameraPreview != null ) cameraPreview.releaseCamera();
		if( jobLayout != null ){
			jobLayout.onPause();
		}else{
			pausePlugins();
		}
		resumed = false;
		super.onPause();
	}

	@Override
	protected void onDestroy(){
		hideViewer();
		removeDialogs();
		destroyPlugins();
		super.onDestroy();
	}

	/**
	 * Back closes the topmost thing: an embedded dialog, then the viewer, then the job layout.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void onBackPressed(){
		if( !dialogs.isEmpty() ){
			EmbeddedDialog d = dialogs.get(dialogs.size() - 1);
			d.dismiss();
			detachEmbeddedDialog(d);
		}else if( viewerView.getVisibility() == View.VISIBLE ){
			closeViewer();
		}else if( jobLayout != null ){
			jobLayout.onBackPressed();
		}else{
			super.onBackPressed();
		}
	}

	private void checkPermissions(){
		if( Build.VERSION.SDK_INT >= 23 ){
			ArrayList<String> perms = new ArrayList<String>();
			perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
			perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			perms.add(Manifest.permission.CAMERA);
			if( Build.VERSION.SDK_INT >= 33 ) perms.add(Manifest.permission.POST_NOTIFICATIONS);
			ArrayList<String> request = new ArrayList<String>();
			for( String p : perms ){
				if( Permissions.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED ) request.add(p);
			}
			if( !request.isEmpty() ){
				Permissions.requestPermissions(this, request.toArray(new String[request.size()]), PERMISSIONS_REQUEST);
			}
		}
	}

	/**
	 * "logo" and the other short names are looked up as term_<name> in terminals_sump, then in
	 * terminals. A name that resolves nowhere is logged and left out.
	 */
	private static TermPlugin newPlugin(String name){
		for( String pkg : PACKAGES ){
			try{
				return (TermPlugin) Class.forName(String.format("%1$s.term_%2$s", pkg, name)).getDeclaredConstructor().newInstance();
			}catch(ClassNotFoundException ex){
			}catch(Exception ex){
				Log.e(Global.TAG, String.format("Unable to create plugin '%1$s': %2$s.", name, ex), ex);
				return null;
			}
		}
		Log.e(Global.TAG, String.format("Unknown plugin '%1$s'.", name));
		return null;
	}

	private ArrayList<String> pluginNames(){
		ArrayList<String> names = new ArrayList<String>();
		Properties config = Props.getInstance(this, Props.GALNOLOR_CONF, true);
		if( Global.isEmptyString(Props.get(config, Global.USER_ID)) ){
			names.add("auth");
		}else{
			for( String s : Props.get(config, "terminals", "").split("\\s+") ){
				if( !Global.isEmptyString(s) ) names.add(s);
			}
		}
		return names;
	}

	private void createPlugins(){
		final ArrayList<String> names = pluginNames();
		// Without a configuration term_auth shows alone, whatever the screen.
		final boolean auth = (names.size() == 1 && Global.compareID(names.get(0), "auth"));
		final int screen = Props.get(termParams(), TermPlugin.CURRENT_MAIN_SCREEN, 1);
		for( String name : names ){
			TermPlugin p = newPlugin(name);
			if( p == null || (!auth && (p.getSupportedScreens() & screen) == 0) ) continue;
			View delim = getLayoutInflater().inflate(R.layout.delimiter1, columnView, false);
			View v = null;
			try{
				v = p.createPlugin(this, delim);
			}catch(Exception ex){
				Log.e(Global.TAG, String.format("Plugin '%1$s' failed: %2$s.", name, ex), ex);
			}
			if( v == null ) continue;
			// The first shown plugin keeps its delimiter out of the column.
			if( !plugins.isEmpty() ) columnView.addView(delim);
			columnView.addView(v);
			plugins.add(p);
		}
	}

	private void resumePlugins(){
		for( TermPlugin p : new ArrayList<TermPlugin>(plugins) ){
			if( plugins.contains(p) ) p.resumePlugin();
		}
	}

	private void pausePlugins(){
		for( TermPlugin p : new ArrayList<TermPlugin>(plugins) ){
			p.pausePlugin();
		}
	}

	/**
	 * Plugins are paused before they are destroyed: several unregister receivers in onPause.
	 */
	private void destroyPlugins(){
		ArrayList<TermPlugin> list = new ArrayList<TermPlugin>(plugins);
		plugins.clear();
		for( TermPlugin p : list ){
			p.pausePlugin();
			p.destroyPlugin();
		}
		columnView.removeAllViews();
	}

	/**
	 * A plugin may switch the screen from its onCreate or onResume; such a call made during a
	 * build is run once the build ends.
	 */
	private void rebuild(){
		if( building ){
			buildPending = true;
			return;
		}
		building = true;
		try{
			do{
				buildPending = false;
				destroyPlugins();
				createPlugins();
				scrollView.scrollTo(0, 0);
				if( resumed && jobLayout == null && viewerView.getVisibility() != View.VISIBLE ) resumePlugins();
			}while( buildPending );
		}finally{
			building = false;
		}
	}

	@Override
	public Context baseContext(){ return this; }

	@Override
	public LayoutInflater layoutInflater(){ return getLayoutInflater(); }

	@Override
	public SharedPreferences termParams(){
		return getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
	}

	/**
	 * A null value removes its key.
	 */
	@Override
	public void putTermParams(HashMap<String, String> params){
		if( params == null ) return;
		SharedPreferences.Editor editor = termParams().edit();
		for( Map.Entry<String, String> e : params.entrySet() ){
			if( e.getValue() == null ) editor.remove(e.getKey());
			else editor.putString(e.getKey(), e.getValue());
		}
		editor.commit();
	}

	@Override
	public Properties globalParams(){ return Props.getInstance(this); }

	/**
	 * Time based (seconds, an int as the journals' readers parse it), but strictly increasing: two
	 * calls in the same second get different ids.
	 */
	@Override
	public long getDocId(){
		synchronized( MainTerminal.class ){
			lastDocId = Math.max(System.currentTimeMillis() / 1000, lastDocId + 1);
			return lastDocId;
		}
	}

	@Override
	public MyLocation myLoc(){ return ((Main) getApplication()).myLoc(); }

	@Override
	public void switchToMainLayout(){
		hideViewer();
		removeDialogs();
		if( jobLayout != null ){
			if( resumed ) jobLayout.onPause();
			jobLayout = null;
			jobView.removeAllViews();
			jobView.setVisibility(View.GONE);
			scrollView.setVisibility(View.VISIBLE);
		}
		rebuild();
	}

	@Override
	public void switchToMainLayout(int screen, HashMap<String, String> params){
		HashMap<String, String> ext = (params == null) ? new HashMap<String, String>() : new HashMap<String, String>(params);
		ext.put(TermPlugin.CURRENT_MAIN_SCREEN, Global.fmtInteger(screen));
		putTermParams(ext);
		switchToMainLayout();
	}

	@Override
	public void switchToMainLayout(TermPlugin plugin, TermPlugin.JobLayout layout){
		hideViewer();
		removeDialogs();
		if( jobLayout != null ){
			if( resumed ) jobLayout.onPause();
			jobView.removeAllViews();
		}else{
			pausePlugins();
		}
		jobLayout = layout;
		View v = layout.get();
		detach(v);
		jobView.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		jobView.setVisibility(View.VISIBLE);
		scrollView.setVisibility(View.GONE);
		if( resumed ) layout.onResume();
	}

	private static void detach(View v){
		if( v.getParent() instanceof ViewGroup ) ((ViewGroup) v.getParent()).removeView(v);
	}

	/**
	 * Puts content in the viewer in place of what it showed, with the caller's views on top along
	 * the bottom edge.
	 */
	private void showViewer(View content, View[] views){
		// The column's plugins count their documents again once it shows (closeViewer).
		if( jobLayout == null ) pausePlugins();
		releaseViewer();
		viewerContent.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if( views != null ){
			for( View v : views ){
				if( v == null ) continue;
				detach(v);
				viewerView.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			}
		}
		viewerViews = views;
		viewerView.setVisibility(View.VISIBLE);
	}

	private void releaseViewer(){
		if( cameraPreview != null ){
			cameraPreview.releaseCamera();
			cameraPreview = null;
		}
		if( videoView != null ){
			videoView.stopPlayback();
			videoView = null;
		}
		closePdf();
		viewerContent.removeAllViews();
		if( viewerViews != null ){
			for( View v : viewerViews ){
				if( v != null ) viewerView.removeView(v);
			}
			viewerViews = null;
		}
		pageView.setVisibility(View.GONE);
	}

	private void hideViewer(){
		releaseViewer();
		viewerView.setVisibility(View.GONE);
	}

	private void closeViewer(){
		hideViewer();
		if( resumed && jobLayout == null ) resumePlugins();
	}

	private void closePdf(){
		try{
			if( pdfRenderer != null ) pdfRenderer.close();
			if( pdfDescriptor != null ) pdfDescriptor.close();
		}catch(Exception ex){
			Log.e(Global.TAG, ex.toString(), ex);
		}
		if( pdfTemp != null ) pdfTemp.delete();
		pdfRenderer = null;
		pdfDescriptor = null;
		pdfTemp = null;
		pdfImage = null;
		pdfHook = null;
	}

	@Override
	public void takePicture(View[] views, TermHostCallback hook){
		final FrameLayout frame = new FrameLayout(this);
		final CameraPreview preview = CameraPreview.createInstance(this, globalParams(), getResources().getDisplayMetrics(), hook);
		final View grid = new CameraPreview.Grid(this);
		final ProgressBar progress = new ProgressBar(this);
		final TextView banned = new TextView(this);
		banned.setText(R.string.rotation_failed);
		banned.setTextColor(Color.WHITE);
		banned.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
		preview.attachView(CameraPreview.PROGRESS_VIEW, progress);
		preview.attachView(CameraPreview.GRID_VIEW, grid);
		preview.attachView(CameraPreview.BANNED_VIEW, banned);
		frame.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		frame.addView(grid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		frame.addView(banned, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		frame.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		showViewer(frame, views);
		cameraPreview = preview;
		// The camera is opened here or, while paused, in onResume.
		if( resumed ) preview.grabCamera();
	}

	@Override
	public void dismissPictureTaken(){ closeViewer(); }

	@Override
	public void dismissPdfViewer(){ closeViewer(); }

	@Override
	public void viewPdf(View[] views, File src, boolean inCache, int page, TermHostCallback2 hook){
		openPdf(views, src, null, page, hook);
	}

	@Override
	public void viewPdf(View[] views, byte[] src, boolean inCache, int page, TermHostCallback2 hook){
		File tmp = null;
		try{
			tmp = File.createTempFile("viewer", ".pdf", getCacheDir());
			Global.dumpToFile(src, tmp);
		}catch(IOException ex){
			Log.e(Global.TAG, ex.toString(), ex);
			if( tmp != null ) tmp.delete();
			Toast.makeText(this, R.string.unknown_content, Toast.LENGTH_LONG).show();
			return;
		}
		openPdf(views, tmp, tmp, page, hook);
	}

	/**
	 * Pages count from 0. A tap on the left half of the page goes back one page, on the right half
	 * forward one.
	 */
	private void openPdf(View[] views, File src, File temp, int page, TermHostCallback2 hook){
		ParcelFileDescriptor fd = null;
		PdfRenderer renderer = null;
		try{
			fd = ParcelFileDescriptor.open(src, ParcelFileDescriptor.MODE_READ_ONLY);
			renderer = new PdfRenderer(fd);
		}catch(Exception ex){
			Log.e(Global.TAG, ex.toString(), ex);
			try{ if( fd != null ) fd.close(); }catch(IOException e){}
			if( temp != null ) temp.delete();
			Toast.makeText(this, R.string.unknown_content, Toast.LENGTH_LONG).show();
			return;
		}
		final ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setBackgroundColor(Color.WHITE);
		image.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event){
				if( event.getAction() == MotionEvent.ACTION_UP ){
					showPdfPage(event.getX() < v.getWidth() / 2 ? pdfPage - 1 : pdfPage + 1);
				}
				return true;
			}
		});
		showViewer(image, views);
		pdfDescriptor = fd;
		pdfRenderer = renderer;
		pdfTemp = temp;
		pdfImage = image;
		pdfHook = hook;
		if( hook != null ) hook.onLoadComplete(renderer.getPageCount());
		showPdfPage(Math.max(0, Math.min(page, renderer.getPageCount() - 1)));
	}

	private void showPdfPage(int n){
		if( pdfRenderer == null || n < 0 || n >= pdfRenderer.getPageCount() ) return;
		final int count = pdfRenderer.getPageCount();
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		PdfRenderer.Page page = pdfRenderer.openPage(n);
		try{
			int w = metrics.widthPixels;
			int h = Math.max(1, (int)((long)w * page.getHeight() / Math.max(1, page.getWidth())));
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.WHITE);
			page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			pdfImage.setImageBitmap(bitmap);
		}finally{
			page.close();
		}
		pdfPage = n;
		pageView.setText(String.format("%1$d / %2$d", n + 1, count));
		pageView.setVisibility(View.VISIBLE);
		if( pdfHook != null ) pdfHook.onPageChanged(n, count);
	}

	/**
	 * Decodes either the file or the bytes, scaled down by powers of two to about the screen
	 * size.
	 */
	private Bitmap decodeImage(File f, byte[] b){
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		final int max = Math.max(metrics.widthPixels, metrics.heightPixels);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		if( f != null ) BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
		else BitmapFactory.decodeByteArray(b, 0, b.length, opts);
		opts.inSampleSize = 1;
		while( max > 0 && Math.max(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= max ) opts.inSampleSize *= 2;
		opts.inJustDecodeBounds = false;
		return (f != null) ? BitmapFactory.decodeFile(f.getAbsolutePath(), opts) : BitmapFactory.decodeByteArray(b, 0, b.length, opts);
	}

	private void showImage(View[] views, Bitmap bitmap){
		if( bitmap == null ){
			Toast.makeText(this, R.string.unknown_content, Toast.LENGTH_LONG).show();
			return;
		}
		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setImageBitmap(bitmap);
		showViewer(image, views);
	}

	@Override
	public void viewImage(View[] views, File src, boolean inCache){
		showImage(views, src == null ? null : decodeImage(src, null));
	}

	@Override
	public void viewImage(View[] views, byte[] src, boolean inCache){
		showImage(views, src == null ? null : decodeImage(null, src));
	}

	@Override
	public void viewVideo(View[] views, File src, boolean inCache){
		final FrameLayout frame = new FrameLayout(this);
		final VideoView video = new VideoView(this);
		final MediaController controller = new MediaController(this);
		frame.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		controller.setAnchorView(video);
		video.setMediaController(controller);
		video.setVideoPath(src.getAbsolutePath());
		showViewer(frame, views);
		videoView = video;
		video.start();
	}

	/**
	 * A .zht is a zip of a page: it is unpacked into the cache and its index (or first) html file
	 * is shown.
	 */
	@Override
	public void viewZht(String title, String note, File src, View[] views){
		final File dir = new File(getCacheDir(), "zht");
		File page = null;
		Global.dropDirectory(dir);
		dir.mkdirs();
		try{
			Global.unzipFile(src, dir);
			page = findPage(dir);
		}catch(IOException ex){
			Log.e(Global.TAG, ex.toString(), ex);
		}
		if( page == null ){
			Toast.makeText(this, R.string.unknown_content, Toast.LENGTH_LONG).show();
			return;
		}
		WebView web = new WebView(this);
		web.getSettings().setAllowFileAccess(true);
		web.loadUrl(Uri.fromFile(page).toString());
		showViewer(web, views);
	}

	private static boolean isPage(File f){
		final String name = f.getName().toLowerCase();
		return f.isFile() && (name.endsWith(".html") || name.endsWith(".htm"));
	}

	private static File findPage(File dir){
		File[] files = dir.listFiles();
		if( files == null ) return null;
		for( File f : files ){
			if( isPage(f) && f.getName().toLowerCase().startsWith("index.") ) return f;
		}
		for( File f : files ){
			if( isPage(f) ) return f;
		}
		for( File f : files ){
			File page = f.isDirectory() ? findPage(f) : null;
			if( page != null ) return page;
		}
		return null;
	}

	/**
	 * The content is copied into cache/share under the display name, so the receiving app sees
	 * that name.
	 */
	@Override
	public void shareFile(byte[] src, String mime, String name){
		try{
			File f = shareTarget(mime, name);
			Global.dumpToFile(src, f);
			shareFile(f, mime);
		}catch(Exception ex){
			Log.e(Global.TAG, ex.toString(), ex);
		}
	}

	@Override
	public void shareFile(File src, String mime, String name){
		try{
			File f = shareTarget(mime, Global.isEmptyString(name) ? src.getName() : name);
			Global.copyFile(src, f);
			shareFile(f, mime);
		}catch(Exception ex){
			Log.e(Global.TAG, ex.toString(), ex);
		}
	}

	private File shareTarget(String mime, String name){
		final File dir = new File(getCacheDir(), "share");
		String fname = Global.isEmptyString(name) ? "share" : name.replaceAll("[\\\\/:*?\"<>|]", "_");
		String ext = (mime == null) ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
		if( ext != null && !fname.toLowerCase().endsWith("." + ext) ) fname = fname + "." + ext;
		Global.dropDirectory(dir);
		dir.mkdirs();
		return new File(dir, fname);
	}

	private void shareFile(File f, String mime){
		Uri uri = FileProvider.getUriForFile(this, AUTHORITY, f);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(mime);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(intent, f.getName()));
	}

	/**
	 * The dialog's view goes on top of everything, shown and enabled.
	 */
	@Override
	public void attachEmbeddedDialog(EmbeddedDialog dialog){
		View v = dialog.dialogView();
		if( !dialogs.contains(dialog) ){
			detach(v);
			rootView.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			dialogs.add(dialog);
		}
		v.setVisibility(View.VISIBLE);
		v.setEnabled(true);
	}

	@Override
	public void detachEmbeddedDialog(EmbeddedDialog dialog){
		if( dialogs.remove(dialog) ) rootView.removeView(dialog.dialogView());
	}

	private void removeDialogs(){
		for( EmbeddedDialog d : new ArrayList<EmbeddedDialog>(dialogs) ) detachEmbeddedDialog(d);
	}

}
