/*
 * Base class for a screen plugin that a TermHost owns and drives. createPlugin stores the host and
 * the separator view, then builds the plugin view through onCreate, which subclasses override.
 * resumePlugin and pausePlugin flip isActivated, so onResume and onPause run once per real
 * transition. Refresh, time-tick, configuration and update events reach the subclass only while it
 * is active. Most protected helpers forward to termHost and so work only after createPlugin, while
 * the static helpers adjust styling, enabled state and strike-through across view trees.
 */
package com.galnolor.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;

public abstract class TermPlugin {
	public static final String DISTR_ID = "distr.id";
	public static final String EMPLOYEE_ID = "employee.id";
	public static final String ROUTE_DATE = "route_date";
	public static final String DELIVERY_DATE = "delivery_date";

	public static final String A_TYPE_ID = "a_type.id";     // текущий тип мероприятия, если есть.
	public static final String A_TYPE_NAME = "a_type.name"; // текущий тип мероприятия, если есть.
	public static final String A_TYPE_DOCS = "a_type.docs"; // разрешено прикрепление документов.
	public static final String A_TYPE_STRICT = "a_type.strict"; // строгое прикрекпление координат.
	public static final String A_DOCS = "a.docs";       // количество прикрепленных документов,
	public static final String A_EXPANDED = "a.expanded"; // список типов мероприятий должен быть развернут;
	public static final String A_COOKIE = "a.cookie";   // цепочка;
	public static final String A_DURATION = "a.duration"; // продолжительность мероприятия.
	public static final String A_BEGIN_DATE = "a.begin_date"; // время начала мероприятия.

	public static final String C_COOKIE = "joint.cookie";  
	public static final String W_COOKIE = "w.cookie";

	public static final String ACCOUNT_ID = "account.id";
	public static final String ACCOUNT_APPROVED = "account.approved";
	public static final String ACCOUNT_OWNERLESS = "account.ownerless";
	public static final String RETAIL_CHAIN_ID = "account.retail_chain.id";
	public static final String CHANNEL_ID = "account.channel.id";

	public static final String JOBS = "jobs";

	public interface JobLayout {
		void onBackPressed();
		void onPause();
		void onResume();
		View get();
	}

	/**
	 * Screen identifiers are separate bits (1, 2, 4, 8 and 128), so several screens can be OR-ed
	 * into one mask.
	 */
	public static final int MAIN_SCREEN_ROOT = 1;
	public static final int MAIN_SCREEN_WORK = 2;
	public static final int MAIN_SCREEN_ROUTE = 1 << 2;
	public static final int MAIN_SCREEN_ACTIVITY = 1 << 3;
	public static final int MAIN_SCREEN_DETAILES = 1 << 7;
	/**
	 * Evaluates to 15, the first four bits; MAIN_SCREEN_DETAILES (128) is not included.
	 */
	public static final int MAIN_SCREEN_ANY = (MAIN_SCREEN_ROOT|MAIN_SCREEN_WORK|MAIN_SCREEN_ROUTE|MAIN_SCREEN_ACTIVITY);
	public static final String CURRENT_MAIN_SCREEN = "SCREEN";

	/**
	 * Assigned only in createPlugin; every helper that forwards to the host dereferences it, so
	 * calling one earlier throws a NullPointerException.
	 */
	private TermHost termHost = null;
	private View termView = null;
	private View termDelim = null;

	/**
	 * Tracks whether onResume has run without a matching onPause; the public event methods check
	 * it before forwarding.
	 */
	private boolean isActivated = false;

	protected TermHost termHost(){ return termHost; }
	protected Context baseContext(){ return termHost.baseContext(); }
	protected LayoutInflater layoutInflater(){ return termHost.layoutInflater(); }
	protected MyLocation myLoc(){ return termHost.myLoc(); }
	protected long getDocId(){ return termHost.getDocId(); }

	protected Properties globalParams(){ return termHost.globalParams();	}
	protected SharedPreferences termParams(){ return termHost.termParams(); }
	protected void putTermParams( HashMap<String, String> ext ){ termHost.putTermParams(ext); }

	protected void switchToMainLayout( int forScreen, HashMap<String, String> ext ){
		termHost.switchToMainLayout(forScreen, ext);
	}

	protected void switchToMainLayout(){ termHost.switchToMainLayout(); }
	protected void switchToMainLayout(JobLayout layout){ termHost.switchToMainLayout(this, layout); }

	protected void attachEmbeddedDialog(EmbeddedDialog d){ termHost.attachEmbeddedDialog(d); }
	protected void detachEmbeddedDialog(EmbeddedDialog d){ termHost.detachEmbeddedDialog(d); }

	protected void takePicture(TermHostCallback callback){
		takePicture(null, callback);
	}

	protected void takePicture(View[] overlayViews, TermHostCallback callback){
		termHost.takePicture(overlayViews, callback);
	}

	protected void dismissPictureTaken(){ termHost.dismissPictureTaken(); }

	protected void viewImage(File f){
		viewImage(null, f, true);
	}

	protected void viewImage(View[] overlayViews, File f, boolean orientable){
		termHost.viewImage(overlayViews, f, orientable);
	}

	protected void viewImage(byte[] jpeg){
		viewImage(null, jpeg, true);
	}

	protected void viewImage(View[] overlayViews, byte[] jpeg, boolean orientable){
		termHost.viewImage(overlayViews, jpeg, orientable);
	}

	protected void viewPdf(File f){
		viewPdf(null, f, true);
	}

	protected void viewPdf(View[] overlayViews, File f, boolean additionally){
		termHost.viewPdf(overlayViews, f, additionally, 0, null);
	}

	protected void viewVideo(File f){
		viewVideo(null, f, true);
	}

	protected void viewVideo(View[] overlayViews, File f, boolean additionally){
		termHost.viewVideo(overlayViews, f, additionally);
	}

	protected void viewZht(String title, String  path, File f){
		viewZht(title, path, f, null);
	}

	protected void viewZht(String title, String path, File f, View[] overlayViews){
		termHost.viewZht(title, path, f, overlayViews);
	}

	protected void shareFile( File f, String mime, String name ){
		termHost.shareFile(f, mime, name);
	}

	/**
	 * Runtime permissions start at API 23 (M), so older devices are reported as granted without
	 * asking the context.
	 */
	protected int checkSelfPermission( String permission ){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? baseContext().checkSelfPermission(permission) : PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * With a null root and attach false, the inflated view is returned detached and the layout
	 * parameters of the XML root element are not applied.
	 */
	protected View inflateBaseView( int resource ){ return layoutInflater().inflate(resource, null, false); }
	protected View inflateBaseView( int resource, ViewGroup root, boolean attach){ return layoutInflater().inflate(resource, root, attach); }

	/**
	 * The default throws, and createPlugin calls this method, so every concrete plugin must
	 * override it to return its view.
	 */
	protected View onCreate(){
		throw new NotImplementedException();
	}
	public abstract int getSupportedScreens();
	protected void onResume(){}
	protected void onPause(){}
	protected void onDestroy(){}

	protected void onRefresh(){}
	protected void onTimeTick(){}
	protected void onChangedConfiguration(){} 
	protected void onSoftwareUpdate(boolean fatal){}

	/**
	 * Applies the same visibility to the separator and the plugin view so they appear and
	 * disappear together; both fields are set by createPlugin, which must run first.
	 */
	protected void selfVisibility( int visibility ){
		termDelim.setVisibility(visibility);
		termView.setVisibility(visibility);
	}

	/**
	 * Reads the stored document count, defaulting to 0, and writes back the count plus one as a
	 * string. A stored 2 becomes "3"; a missing value becomes "1".
	 */
	protected void incrementDocumentCounter(){
		final HashMap<String, String> ext = new HashMap<String, String>();
		ext.put(A_DOCS, Global.fmtInteger(Props.get(termParams(), A_DOCS, 0) + 1));
		putTermParams(ext);
	}

	/**
	 * On API 23 and later the resource is applied and, for a non-zero color, tinted. On older
	 * versions a non-zero color replaces the resource with a pressed/normal state list. A color of
	 * 0 means "no color", so fully transparent black cannot be requested as a tint.
	 */
	@SuppressWarnings("deprecation")
	protected static void drawBackground( Context context, View view, int drawable, int color ){
		if( Build.VERSION.SDK_INT >= 23 ){
			view.setBackgroundResource(drawable);
			if( color != 0 ){
				Drawable bg = view.getBackground();
				if( bg != null ){
					// The drawable is mutated and copied before tinting so that the tint does not
					// spread to other views that share the same resource's constant state.
					Drawable.ConstantState cs = bg.mutate().getConstantState();
					if( cs != null ){
						Drawable tmp = cs.newDrawable().mutate();
						tmp = DrawableCompat.wrap(tmp);
						DrawableCompat.setTint(tmp, color);
						view.setBackground(tmp);
					}
				}
			}
		}else if( color != 0 ){
			// The pressed state must be added before the empty state set, because a
			// StateListDrawable uses the first state that matches and the empty set matches
			// everything.
			StateListDrawable d = new StateListDrawable();
			d.addState(new int[] { android.R.attr.state_pressed }, context.getResources().getDrawable(R.drawable.bg_trow_pressed));
			d.addState(new int[] { }, new ColorDrawable(color));
			view.setBackground(d);
		}else{
			view.setBackgroundResource(drawable);
		}
	}

	/**
	 * Recurses through the whole subtree, so every descendant is set to the same enabled state as
	 * the root.
	 */
	protected static void enableView( View v, boolean enable ){
		v.setEnabled(enable);
		if( v instanceof ViewGroup ){
			ViewGroup vg = (ViewGroup)v;
			for( int i=0, size = vg.getChildCount(); i<size; i++){
				enableView(vg.getChildAt(i), enable);
			}
		}
	}

	protected static void strikeThrough( TextView v, boolean enable ){
		int flags = v.getPaintFlags();
		if( enable ) v.setPaintFlags(flags| Paint.STRIKE_THRU_TEXT_FLAG); else v.setPaintFlags(flags & ~Paint.STRIKE_THRU_TEXT_FLAG);
	}

	/**
	 * Only children are visited: a root that is itself a TextView is left unchanged. TextView
	 * children are struck, and any other child is searched recursively.
	 */
	protected static void strikeThroughView( View v, boolean enable ){
		if( v instanceof ViewGroup ){
			ViewGroup vg = (ViewGroup)v;
			for( int i=0, size = vg.getChildCount(); i < size; i++ ){
				View view = vg.getChildAt(i);
				if( view instanceof TextView )
					strikeThrough((TextView)view, enable);
				else
					strikeThroughView(view, enable);
			}
		}
	}

	/**
	 * Each ID is looked up with findViewById, which also matches v itself. IDs that are not found
	 * and views that are not TextViews are skipped.
	 */
	protected static void strikeThroughView( View v, boolean enable, int[] IDs ){
		for( int i : IDs ){
			View view = v.findViewById(i);
			if( view != null ){
				if( view instanceof TextView ){
					strikeThrough((TextView)view, enable);
				}
			}
		}
	}

	/**
	 * Unlike strikeThroughView, the root is included: a TextView root is colored directly, and a
	 * ViewGroup is walked recursively.
	 */
	protected static void textColorView( View v, int c ){
		if( v instanceof TextView ){
			((TextView)v).setTextColor(c); 
		}else if( v instanceof ViewGroup ){
			ViewGroup vg = (ViewGroup)v;
			for( int i=0, size = vg.getChildCount(); i < size; i++ ){
				View view = vg.getChildAt(i);
				textColorView(view, c);
			}
		}
	}

	protected static void textColorView( View v, int c, int[] IDs ){
		for( int i : IDs ){
			View view = v.findViewById(i);
			if( view != null ){
				if( view instanceof TextView ){
					((TextView)view).setTextColor(c);
				}
			}
		}
	}

	protected void hideSoftKeyboard(View v){
		SoftKeyboard.hide(baseContext(), v);
	}

	protected String getString(int id){ return baseContext().getString(id); }

	@SuppressWarnings("deprecation")
	protected int getColor(int id){
		return baseContext().getResources().getColor(id);
	}

	/**
	 * Host and separator must be stored before onCreate runs, because the subclass's onCreate may
	 * already call host helpers. The returned view is kept for selfVisibility.
	 */
	public View createPlugin(TermHost termHost, View termDelim) {
		this.termHost = termHost;
		this.termDelim = termDelim;
		return (this.termView = onCreate());
	}

	/**
	 * Calling this twice in a row triggers onResume only once; the flag is set after onResume
	 * returns.
	 */
	public void resumePlugin() {
		if( isActivated == false ){
			onResume();
			isActivated = true;
		}
	}

	public void pausePlugin() {
		if( isActivated == true ){
			onPause();
			isActivated = false;
		}
	}

	/**
	 * Refresh, time-tick, configuration and update events are dropped while the plugin is paused,
	 * so subclasses receive them only between onResume and onPause.
	 */
	public void refreshPlugin() {
		if( isActivated == true ){
			onRefresh();
		}
	}

	public void timeTick() {
		if( isActivated == true ){
			onTimeTick();
		}
	}

	public void changeConfiguration() {
		if( isActivated == true ){
			onChangedConfiguration();
		}
	}

	public void softwareUpdate(boolean fatal) {
		if( isActivated == true ){
			onSoftwareUpdate(fatal);
		}
	}

	/**
	 * Calls onDestroy whether or not the plugin is active; onPause is not called first.
	 */
	public void destroyPlugin() {
		onDestroy();
	}

}
