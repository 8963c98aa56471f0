/*
 * Presents a logon form for server, user and password and, once local checks pass, runs the
 * sign-in off the UI thread through MainLoader. The background step connects over FTP with TLS,
 * logs in, lists the /upd directory and, when the listing carries the unlock marker, downloads the
 * config archive and unpacks it to galnolor-droid.conf. getConfigFile returns -1 on success or the
 * string resource of the failure. afterExecute then either starts the lifecycle and switches to
 * the main layout, or re-enables the form and shows that message.
 */
package com.galnolor.mobile.terminals;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.galnolor.mobile.DataLoader;
import com.galnolor.mobile.FTPClient;
import com.galnolor.mobile.Global;
import com.galnolor.mobile.LifecycleService;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.datatypes.lifecycle_t;
import com.galnolor.mobile.listeners.EditCleanupListener;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Properties;

public class term_auth extends TermPlugin
{
	private View baseView = null;
	private View postView = null;
	private EditText serverView = null;
        private EditText userView = null;
        private EditText passwdView = null;
	private TextView alertView = null;
	
	/**
	 * Holds the plugin through a WeakReference so a running load does not keep it alive, and each
	 * callback does nothing once the plugin is gone. The credentials are captured at creation, so
	 * the background step never reads the views.
	 */
	private static class MainLoader extends DataLoader<Integer>
	{
		private final WeakReference<term_auth> ref;
		private final String[] uri;
		private final String user;
		private final String passwd;

		private MainLoader(term_auth plugin, String[] uri, String user, String passwd)
		{
			super(plugin.baseContext());
			this.ref = new WeakReference<term_auth>(plugin);
			this.uri = uri;
			this.user = user;
			this.passwd = passwd;
		}

		protected void onPreExecute()
		{
			super.onPreExecute();
			term_auth plugin = ref.get();
			if( plugin != null ) plugin.beforeExecute();
		}

		protected Integer doInBackground()
		{
			term_auth plugin = ref.get();
			return plugin == null ? null : plugin.execute(uri, user, passwd);
		}

		protected void onPostExecute(Integer res)
		{
			term_auth plugin = ref.get();
			if( plugin != null ) plugin.afterExecute(res);
			super.onPostExecute(res);
		}
	}
	
	private final OnAtomicClickListener listener = new OnAtomicClickListener() {
		public void onSafeClick(View view)
		{
			asyncLogon();
		}
	};
	
	public int getSupportedScreens()
	{
		return MAIN_SCREEN_ANY;
	}

	protected View onCreate()
	{
		baseView = inflateBaseView( R.layout.auth );
		postView = baseView.findViewById( R.id.logon );
		serverView = (EditText)baseView.findViewById( R.id.server );
		userView = (EditText)baseView.findViewById( R.id.user );
		passwdView = (EditText)baseView.findViewById( R.id.passwd );
		alertView = (TextView)baseView.findViewById( R.id.alert );
		
		EditCleanupListener.set( serverView );
		EditCleanupListener.set( userView );
		EditCleanupListener.set( passwdView );
		
		passwdView.setOnEditorActionListener( new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// The keyboard's Done action on the password field goes through the same listener
				// as the logon button, so both start asyncLogon.
				if( actionId == EditorInfo.IME_ACTION_DONE ) {
					listener.onClick( null );
					return true;
				};
				return false;
			}
		});
		
		postView.setOnClickListener( listener );
		return baseView;
	}
	
	/**
	 * Returns a config file name only if the listing also holds the FTPClient.GALNOLOR_FF_UNLOCKED
	 * marker. A null list or a missing marker gives null. The loop stops once both are seen, so
	 * ["galnolor-droid.conf.a", "galnolor-droid.conf.b", marker] yields "galnolor-droid.conf.b".
	 */
	private static String filterConfigFileName(String[] list)
	{
		if( list != null ) {
			boolean unlocked = false;
			String fname = null;
			for(String s : list) {
				if( s.equals(FTPClient.GALNOLOR_FF_UNLOCKED) ) unlocked = true;
				else if( s.startsWith("galnolor-droid.conf") ) fname = s;
				if( unlocked && fname != null ) break;
			};
			return unlocked ? fname : null;
		}
		return null;
	}
	
	private static int getConfigFile(Context context, String server, int port, String ftproot, String user, String passwd)
	{
		// Each branch below stops at the first failing step and picks its message; the code treats
		// a 0 result from FTPClient calls as success.
		Object ftp = FTPClient.connect(server, port, 45, 30, 30, false);
		int res;
		if( ftp == null ) res = R.string.auth_unavailable;
		else if( FTPClient.authtls(ftp) != 0 ) res = R.string.auth_authtls;
		else if( FTPClient.login(ftp, user, passwd) != 0 ) res = R.string.auth_unauthorized;
		else if( FTPClient.prot(ftp) == 0 && FTPClient.ccc(ftp) == 0 && FTPClient.cwd(ftp, ftproot, false) == 0 ) {
			// Preset to auth_forbidden; it becomes -1 only when a file name is found and both the
			// retrieve and the unpack return 0.
			res = R.string.auth_forbidden;
			String filename = filterConfigFileName( FTPClient.nlst(ftp) );
			if( filename != null ) {
				
				File zf = Global.getRootDir( context, filename );
				File cf = Global.getRootDir( context, "galnolor-droid.conf" );
				// Deleting both files first means a failed download or unpack leaves no earlier
				// archive or config under these names.
				zf.delete();
				cf.delete();
				
				if( FTPClient.retr(ftp, filename, zf.getAbsolutePath()) == 0 && Global.unpack(zf.getAbsolutePath(), cf.getAbsolutePath()) == 0)
					res = -1;
			};
		} else {
			res = R.string.auth_forbidden;
		};
		
		// The session is closed for every outcome that got a connection, including login and
		// transfer failures.
		if( ftp != null ) {
			FTPClient.quit(ftp);
			FTPClient.disconnect(ftp);
		}
		
		return res;
	}
	
	private static int getConfigFile(Context context, String[] uri, String user, String passwd)
	{
		// uri is the server text split on colons. "host" gives port 21021, and so does "host:",
		// because split drops trailing empty parts. "host:2100" gives 2100, and anything after a
		// second colon is ignored.
		return getConfigFile(context, uri[0],
				uri.length < 2 ? 21021 : Global.strtoi(uri[1]),
				"/upd", user, passwd);
	}

	private void warningMessage(int msgID)
	{
		alertView.setVisibility( View.VISIBLE );
		alertView.setText( msgID );
	}

	private void asyncLogon()
	{
		final String server = serverView.getEditableText().toString().trim();
		final String user = userView.getEditableText().toString().trim();
		final String passwd = passwdView.getEditableText().toString().trim();
		
		// Clears the previous message; the checks run in order, so only the first problem is
		// shown.
		alertView.setVisibility( View.GONE );
		
		if( Global.isEmptyString( server ) ) {
			warningMessage( R.string.auth_invalid_server );
		} else if( Global.isEmptyString( user ) ) {
			warningMessage( R.string.auth_invalid_user );
		} else if( Global.isEmptyString( passwd ) ) {
			warningMessage( R.string.auth_invalid_passwd );
		} else if( !Global.isNetworkConnected( baseContext() ) ) {
			warningMessage( R.string.auth_invalid_network );
		} else {
			new MainLoader(this, server.split(":"), user, passwd).execute();
		}
	}

	private void beforeExecute()
	{
		// Disables the form while the request runs; only the failure branch of afterExecute turns
		// it back on.
		enableView( baseView, false );
	}

	private Integer execute(String[] uri, String user, String passwd)
	{
		return getConfigFile(baseContext(), uri, user, passwd);
	}

	private void afterExecute(Integer res)
	{
		// A negative value means success, because getConfigFile returns -1 only then and a string
		// resource otherwise.
		if( res.intValue() < 0 ) {
			final Context context = baseContext();
			final Properties params = Props.getInstance(context);
			final String server = serverView.getEditableText().toString().trim();
			hideSoftKeyboard( baseView );
			lifecycle_t.getInstance(context, params).startup( String.format( "GALNOLOR_LOGON to %s", server ) );
			LifecycleService.start( context );
			switchToMainLayout();
		} else {
			enableView( baseView, true );
			warningMessage( res.intValue() );
		}
	}
			
}
