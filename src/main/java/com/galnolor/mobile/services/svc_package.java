package com.galnolor.mobile.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnolor.mobile.Global;
import com.galnolor.mobile.Main;
import com.galnolor.mobile.MyLocation;
import com.galnolor.mobile.PacketManager;
import com.galnolor.mobile.PacketParams;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.WakeLockHelper;
import com.galnolor.mobile.datatypes.lifecycle_t;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** collects package information from the device*/
public class svc_package extends Service {
	private static final String SUB_TAG = svc_package.class.getSimpleName()+": ";
	private static final String PACKET_NAME = "package";
	private static final String DATE_KEY = "date";

	private final HandlerThread serviceThread = new HandlerThread(svc_package.class.getCanonicalName(), 5);
	private final IntentFilter intentFilter = new IntentFilter();
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			postMessage();
		}
	};

	private WakeLockHelper wakeLockManager = null;
	private PowerManager.WakeLock wakeLock = null;
	private Looper serviceLooper = null;
	private ServiceHandler serviceHandler = null;
	private MyLocation myLoc = null;
	private SharedPreferences privatePrefs = null;
	private PackageManager packageManager = null;
	private packages_t.L arLast = null;

	/**
	 * Package broadcasts carry a package: data URI and match this filter only when the scheme is
	 * declared.
	 */
	public svc_package() {
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intentFilter.addDataScheme("package");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private static class ServiceHandler extends Handler {
		private final WeakReference<svc_package> svc;

		ServiceHandler(Looper looper, svc_package svc) {
			super(looper);
			this.svc = new WeakReference<>(svc);
		}

		@Override
		public void handleMessage(Message msg) {
			svc_package s = svc.get();
			if (s != null) {
				s.generateData();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Snapshot of the last reported package list: one key per Data.name holding its JSON, plus
		// DATE_KEY.
		privatePrefs = getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
		myLoc = ((Main) getApplication()).myLoc();
		wakeLockManager = WakeLockHelper.getInstance(this);
		packageManager = getPackageManager();
		wakeLock = wakeLockManager.getWakeLock(svc_package.class.getCanonicalName());
		serviceThread.start();
		serviceLooper = serviceThread.getLooper();
		serviceHandler = new ServiceHandler(serviceLooper, this);
		lifecycle_t lifecycle = lifecycle_t.getInstance(this, Props.getInstance(this));
		lifecycle.serviceStart(myLoc.get(), getClass().getName());
		// Loaded before the receiver is registered, so the first diff compares against the
		// persisted snapshot. With no snapshot every installed package is reported as "added".
		arLast = createPackageList();
		Global.registerReceiver(this, broadcastReceiver, intentFilter);
		Log.i("GALNOLOR", SUB_TAG + "Successfully created.");
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		serviceLooper.quit();
		serviceThread.quit();
		wakeLockManager.cleanupWakeLock(wakeLock);
		lifecycle_t lifecycle = lifecycle_t.getInstance(this, Props.getInstance(this));
		lifecycle.serviceStop(myLoc.get(), getClass().getName());
		Log.i("GALNOLOR", SUB_TAG + "Successfully destroyed.");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		postMessage();
		return START_STICKY;
	}

	private void postMessage(){
		serviceHandler.sendMessage(serviceHandler.obtainMessage());
	}

	/**
	 * diff always replaces arLast with the current list in memory; the snapshot is persisted only
	 * when something changed.
	 */
	private synchronized void generateData(){
		wakeLock.acquire(10 * DateUtils.MINUTE_IN_MILLIS);
		try{
			Date onDate = new Date();
			DiffListener listener = new DiffListener();
			arLast.diff(packageManager, listener);
			if( !listener.isEmpty() ){
				writeXmlPacket(onDate, myLoc.get(), listener.get());
				dumpPackageList(onDate, arLast);
			}
		}finally{
			if( wakeLock.isHeld() ){
				wakeLock.release();
			}
		}
	}

	private void writeXmlPacket(@NonNull Date onDate, @Nullable Location loc, @NonNull ArrayList<PacketParams> list){
		PacketParams pp = new PacketParams();
		pp.put("fix_dt", Global.fmtDateTime(onDate), false);
		pp.put("satellite_dt", Global.fmtSatelliteDate(loc), false);
		pp.put("latitude", Global.fmtLatitude(loc), false);
		pp.put("longitude", Global.fmtLongitude(loc), false);
		PacketManager.getInstance(this, Props.getInstance(this), PACKET_NAME, "/profile/acts")
				.compile(onDate, pp, list);
	}

	/**
	 * clear() drops keys of packages that are gone; commit writes synchronously on this worker
	 * thread.
	 */
	private void dumpPackageList(@NonNull Date onDate, @NonNull packages_t.L packages){
		final SharedPreferences.Editor editor = privatePrefs.edit();
		editor.clear();
		editor.putString(DATE_KEY, Global.fmtDateTime(onDate));
		for( packages_t.Data data : packages ){
			// The key includes the version, e.g. "a.b#2.0", and matches what createPackageList
			// reads back as the name.
			editor.putString(data.name, data.toJSON().toString());
		}
		editor.commit();
	}

	@NonNull
	private packages_t.L createPackageList(){
		final packages_t.L packages = new packages_t.L();
		// Entries that are not valid JSON are logged and skipped, so a package lost this way is
		// reported as "added" on the next diff.
		final Map<String, ?> map = privatePrefs.getAll();
		for(Map.Entry<String, ?> entry : map.entrySet()){
			if( !Global.compareID(entry.getKey(), DATE_KEY) ){
				try{
					packages.add(entry.getKey(), new JSONObject(entry.getValue().toString()));
				}catch(JSONException e){
					Log.e("GALNOLOR", e.toString(), e);
				}
			}
		}
		return packages;
	}

	private static class packages_t {
		static class Data{
			final String name;    // <package>[#<version>]
			final String label;   // <application label>
			final boolean enabled;
			final boolean system;
			final boolean debuggable;
			final boolean game;
			final String grantedPermissions;
			final String revokedPermissions;

			/**
			 * Rebuilt from the snapshot. The label is not persisted and stays null; missing or
			 * mistyped keys fall back to false or "".
			 */
			Data(@NonNull final String name, @NonNull final JSONObject json){
				this.name = name;
				this.label = null;
				this.enabled = jsonValue(json, "enabled", false);
				this.system = jsonValue(json, "system", false);
				this.debuggable = jsonValue(json, "debuggable", false);
				this.game = jsonValue(json, "game", false);
				this.grantedPermissions = jsonValue(json, "granted", "");
				this.revokedPermissions = jsonValue(json, "revoked", "");
			}

			@SuppressWarnings("deprecation")
			Data(@NonNull final PackageManager pm, @NonNull final PackageInfo pkg){
				// The version is part of the identity, so an upgrade shows up as the old name
				// removed and the new name added, never as "changed".
				this.name = Global.isEmptyString(pkg.versionName) ? pkg.packageName : String.format("%1$s#%2$s", pkg.packageName, pkg.versionName);
				this.label = pkg.applicationInfo.loadLabel(pm).toString();
				this.enabled = pkg.applicationInfo.enabled;
				this.system = (pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
				this.debuggable = (pkg.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
				// FLAG_IS_GAME exists only from API 21; earlier devices always report false.
				this.game = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? false : (pkg.applicationInfo.flags & ApplicationInfo.FLAG_IS_GAME) == ApplicationInfo.FLAG_IS_GAME;

				final ArrayList<String> grantedList = new ArrayList<>();
				final ArrayList<String> revokedList = new ArrayList<>();
				// requestedPermissions is null when nothing is requested;
				// requestedPermissionsFlags is indexed in parallel with it.
				final int numPermissions = pkg.requestedPermissions == null ? 0 : pkg.requestedPermissions.length;
				for( int iPermission = 0; iPermission < numPermissions; iPermission++ ){
					// Every requested permission without the granted bit lands in the revoked
					// list, whether or not it was ever granted.
					if( (pkg.requestedPermissionsFlags[iPermission] & PackageInfo.REQUESTED_PERMISSION_GRANTED) == PackageInfo.REQUESTED_PERMISSION_GRANTED ){
						grantedList.add(pkg.requestedPermissions[iPermission]);
					}else{
						revokedList.add(pkg.requestedPermissions[iPermission]);
					}
				}
				// Sorting makes the joined string independent of the order the system returns,
				// e.g. "A,B" either way, so the string comparison in diff flags only real changes.
				Collections.sort(grantedList);
				Collections.sort(revokedList);
				this.grantedPermissions = TextUtils.join(",", grantedList);
				this.revokedPermissions = TextUtils.join(",", revokedList);
			}

			@NonNull
			JSONObject toJSON(){
				final JSONObject json = new JSONObject();
				try{
					json.put("enabled", enabled);
					json.put("system", system);
					json.put("debuggable", debuggable);
					json.put("game", game);
					json.put("granted", grantedPermissions);
					json.put("revoked", revokedPermissions);
				}catch(JSONException e){
					Log.e("GALNOLOR", e.toString(), e);
				}
				return json;
			}

			private boolean jsonValue(@NonNull final JSONObject json, @NonNull final String key, boolean def){
				try{
					return json.getBoolean(key);
				}catch(JSONException ignored){
				}
				return def;
			}

			private @NonNull String jsonValue(@NonNull final JSONObject json, @NonNull final String key, String def){
				try{
					return json.getString(key);
				}catch(JSONException ignored){
				}
				return def;
			}
		}

		private interface OnDiffListener {
			void added(@NonNull Data data);
			void removed(@NonNull Data data);
			void changed(@NonNull Data data);
		}

		/**
		 * A list with a name index kept in step by add and clear. Removal is disabled because it
		 * would leave the index stale. A duplicate name overwrites the index entry but stays twice
		 * in the list.
		 */
		public static class L extends ArrayList<Data> {
			private final HashMap<String, Data> index = new HashMap<>();

			private boolean contains(Data pkg){
				return index.get(pkg.name) != null;
			}

			@Nullable
			private Data find(Data pkg){
				return index.get(pkg.name);
			}

			void add(@NonNull final PackageManager pm, @NonNull final List<PackageInfo> list){
				for( PackageInfo i : list ) add(pm, i);
			}

			void add(@NonNull final PackageManager pm, @NonNull final PackageInfo pkg){
				add(new Data(pm, pkg));
			}

			void add(@NonNull final String name, @NonNull final JSONObject json){
				add(new Data(name, json));
			}

			@Override
			public boolean add(Data pkg){
				index.put(pkg.name, pkg);
				return super.add(pkg);
			}

			@Override
			public void clear(){
				index.clear();
				super.clear();
			}

			@Override
			public Data remove(int location){
				throw new RuntimeException("This method is disabled.");
			}

			@Override
			public boolean remove(Object o){
				throw new RuntimeException("This method is disabled.");
			}

			/**
			 * Added means the name is on the device but not in this list; removed is the reverse.
			 * Changed covers only enabled state and the granted or revoked strings; system,
			 * debuggable, game and label are not compared.
			 */
			void diff(@NonNull final PackageManager pm, @NonNull final OnDiffListener listener){
				@NonNull final List<PackageInfo> last = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
				@NonNull final L backup = new L();
				for(PackageInfo l : last){
					@NonNull Data d = new Data(pm, l);
					if( !contains(d) ){	// добавлен пакет
						listener.added(d);
					}else{
						backup.add(d);
					}
				}
				for(Data d : this){
					@Nullable Data b = backup.find(d);
					if( b == null ){
						listener.removed(d);
					}else{
						if( b.enabled != d.enabled
						 || !d.grantedPermissions.equals(b.grantedPermissions)
						 || !d.revokedPermissions.equals(b.revokedPermissions)){
							// The device-side entry is reported because the stored one has no
							// label.
							listener.changed(b);
						}
					}
				}
				// Afterwards this list always mirrors the device, whether or not anything was
				// reported.
				clear();
				add(pm, last);
			}
		}
	}

	private static class DiffListener implements packages_t.OnDiffListener {
		private final ArrayList<PacketParams> list = new ArrayList<>();

		@Override
		public void added(@NonNull packages_t.Data data) {
			_set(data, "added");
		}

		@Override
		public void removed(@NonNull packages_t.Data data) {
			_set(data, "removed");
		}

		@Override
		public void changed(@NonNull packages_t.Data data) {
			_set(data, "changed");
		}

		boolean isEmpty(){
			return list.isEmpty();
		}

		@NonNull ArrayList<PacketParams> get(){
			return list;
		}

		private void _set(@NonNull final packages_t.Data data, String status){
			PacketParams param = new PacketParams();
			param.put("status", status, false);
			param.put("package", data.name, true);
			param.put("enabled", data.enabled);
			// Null for removed packages, because they come from the snapshot, which keeps no
			// label.
			param.put("name", data.label, true);
			param.put("system", data.system);
			param.put("debuggable", data.debuggable);
			// Included only where the flag could be read; see the Data constructor.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
				param.put("game", data.game);
			}
			param.put("granted", data.grantedPermissions, true);
			param.put("revoked", data.revokedPermissions, true);
			list.add(param);
		}
	}
}
