/*
 * Gives callers synchronous access to the location cache that the svc_gpsmon service exposes
 * through the ILocationCache binder interface. The constructor binds at once. Until
 * onServiceConnected stores the proxy, and again after a disconnect, every query returns null or
 * false and asks to bind again. Cleanup unbinds and sets a flag that stops further rebinding.
 */
package com.galnolor.mobile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;

import com.galnolor.mobile.services.svc_gpsmon;

public class MyLocation implements ServiceConnection {
	private final Context context;
	private ILocationCache cache = null;
	private boolean unbinded = false;
	
	public MyLocation(Context ctx){
		this.context = ctx;
		connect();
	}

	private void connect(){
		Intent i = new Intent( ILocationCache.class.getName( ) );
		i.setClass( context, svc_gpsmon.class );
		// Flags of 0 leave out BIND_AUTO_CREATE, so the bind does not create the service; the
		// connection arrives only once the service is running by other means.
		context.bindService( i, this, 0 );
	}

	public void Cleanup() {
		context.unbindService( this );
		cache = null;
		unbinded = true;
	}
	
	public Location get() {
		Location l = null;
		// The field is read once into a local, so a disconnect that clears it mid-call cannot
		// cause a null dereference. A remote failure is printed and the default is returned; the
		// accessors below follow the same pattern.
		ILocationCache c = cache;
		if( c != null ){
			try {
				l = c.get();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}else if( !unbinded ){
			connect();
		}
		return l;
	}

	public boolean isEnabled() {
		boolean en = false;
		ILocationCache c = cache;
		if( c != null ){
			try {
				en = c.isEnabled();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}else if( !unbinded ){
			connect();
		}
		return en;
	}

	public boolean isLocked() {
		boolean lk = false;
		ILocationCache c = cache;
		if( c != null ){
			try {
				lk = c.isLocked();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}else if( !unbinded ){
			connect();
		}
		return lk;
	}

	public boolean notPermitted() {
		boolean np = false;
		ILocationCache c = cache;
		if( c != null ){
			try {
				np = c.notPermitted();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}else if( !unbinded ){
			connect();
		}
		return np;
	}

	public void turnOn() {
		ILocationCache c = cache;
		if( c != null ){
			try {
				c.turnOn();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}else if( !unbinded ){
			connect();
		}
	}

	public void turnOff() {
		ILocationCache c = cache;
		if( c != null ){
			try {
				c.turnOff();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}else if( !unbinded ){
			connect();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		cache = ILocationCache.Stub.asInterface( service );
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Clearing the proxy first makes the accessors return their defaults until the service
		// connects again.
		cache = null;
		connect();
	}
}
