/*
 * Polls POP3 servers for mail, keeps received messages as .eml files in a mailbox directory, and
 * posts a notification summarising the newest unread one. Each service creation starts one worker
 * thread that runs a single pass: it records the notification permission state, downloads and
 * filters messages per server, logs exchange and per-message lifecycle packets, prunes out-of-date
 * messages, then schedules the next wake-up alarm and stops the service. Unread files end in
 * ";N.eml", and the notification's action strips that marker through DropUnreadFlag. A helper
 * activity asks for the notification permission and restarts the service once it is granted.
 */
package com.galnolor.mobile.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;

import com.galnolor.mobile.AlarmHelper;
import com.galnolor.mobile.Global;
import com.galnolor.mobile.LifecycleService;
import com.galnolor.mobile.Main;
import com.galnolor.mobile.MainTerminal;
import com.galnolor.mobile.MyLocation;
import com.galnolor.mobile.POP3Client;
import com.galnolor.mobile.PacketManager;
import com.galnolor.mobile.PacketParams;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.WakeLockHelper;
import com.galnolor.mobile.datatypes.lifecycle_t;
import com.galnolor.mobile.datatypes.permission_t;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.net.io.Util;
import org.apache.james.mime4j.dom.Entity;
import org.apache.james.mime4j.dom.Multipart;
import org.apache.james.mime4j.dom.TextBody;
import org.apache.james.mime4j.dom.address.MailboxList;
import org.apache.james.mime4j.message.DefaultMessageBuilder;
import org.apache.james.mime4j.message.MessageImpl;
import org.apache.james.mime4j.stream.Field;

public class svc_push extends Service implements Runnable{
	/**
	 * Channel ID for the new-mail alert channel created on API 26+. The transport progress
	 * notification is built with a different channel ID.
	 */
	public static final String PUSH_CHANNEL_ID = "com.galnolor.mobile.svc_push";
	/**
	 * Runtime permission checked on API 33+. It is also the SharedPreferences key under which the
	 * last recorded permission state is stored.
	 */
	public static final String PERMISSION = "android.permission.POST_NOTIFICATIONS";
	
	private static final String SUB_TAG = "svc_push: ";
	
	private static final String POWER_WAKEUP = "push->wakeup";
	private static final String LIFETIME = "push->lifetime";
	private static final String EXCHANGE = "exchange";
	
	private static final String EXCHANGE_SUCCESS = "success";
	private static final String EXCHANGE_FAILED = "failed";
	public static final String MESSAGE_LIFECYCLE = "message";
	public static final String MESSAGE_NAME = "messageName";
	
	public static final String MESSAGE_LIFECYCLE_RECEIVE = "receive";
	public static final String MESSAGE_LIFECYCLE_READ = "read";
	public static final String MESSAGE_LIFECYCLE_REMOVE = "remove";
	
	private static final int NOTIFICATION_TRANSPORT = 1004;
	private static final int NOTIFICATION_ALERT =1005;
	
	/**
	 * Every stored message ends with ".eml", unread ones included, because ";N.eml" also ends that
	 * way. So filtering on MSG_ALL lists the whole mailbox, while MSG_UNREAD lists only unread
	 * files.
	 */
	private static final String MSG_ALL = ".eml";
	private static final String MSG_UNREAD = ";N.eml";
	
	private NotificationManager notifyManager = null;
	private AlarmHelper alarmManager = null;
	private WakeLockHelper wakeLockManager = null;
	private PowerManager.WakeLock wakeLock = null;

	private PacketManager exchange = null;
	private PacketManager messageLifecycle = null;
	private lifecycle_t lifecycle = null;
	private permission_t permission = null;
	private MyLocation myLoc = null;
	private SharedPreferences privatePrefs = null;
	
	/**
	 * Set in onCreate: alarmTimeout holds seconds and messagesLifetime holds milliseconds. Both
	 * are compared against timestamps and used for scheduling.
	 */
	private int alarmTimeout = 0;
	private int messagesLifetime = 0;
	/**
	 * These starting values are overwritten in onCreate before the worker thread starts.
	 */
	private int connectTimeout = 20;
	private int recvTimeout = 10;
	private int sendTimeout = 10;
	private String userID = null;
	private String userPasswd = null;
	
	private String progressFormat0 = null;
	private String progressFormat1 = null;
	private String[] servers = null;
	
	/**
	 * Created with the service but started only at the end of onCreate, after every field the pass
	 * reads has been set.
	 */
	private final Thread serviceThread = new Thread(this, "svc_push.task");

	/**
	 * File.length returns 0 for a missing file, so deleted or absent files add nothing to the byte
	 * count.
	 */
	private static long fileSize(String file){
		return new File(file).length();
	}
	
	private static File getMailbox(Context ctx){
		return Global.getPacketsDir(ctx, "/profile/mailbox");
	}

	
	/**
	 * Returns bare file names, not paths. It returns null when the mailbox is missing or is not a
	 * directory, and callers treat null as an empty mailbox.
	 */
	private static String[] mailboxMsgs(Context ctx, final String filter){
    	File dir = getMailbox(ctx);
    	
    	String[] files = null;
    	if( dir != null && dir.isDirectory() ){
    		files = dir.list(new FilenameFilter(){
    			public boolean accept(File dir, String name) {
    				return name.endsWith(filter);
    			}
    		});
        }
    	
    	return files;
	}
	
	// Unreadable messages are removed from the mailbox
	private static MessageImpl readMsg(String file){
		MessageImpl msg = null;
		FileInputStream in = null;
		try{
			in = new FileInputStream(file);
			// Only an IOException from opening or parsing deletes the file. A null result tells
			// callers to skip the message.
			msg = (MessageImpl)(new DefaultMessageBuilder().parseMessage(in));
		}catch(IOException e){
			e.printStackTrace();
			unlink(file);
		}finally{
	    	try{
	    		if( in != null )
	    			in.close();
		    }catch(IOException e){
		    	e.printStackTrace();
		    }
	    }
		return msg;
	}
	
    /**
     * Uses only the first character of the trimmed header. For "1 (Highest)" that is "1". A
     * missing or empty header, or a failed conversion, gives 0.
     */
    private static int parsePriority(Field header){
    	int priority = 0;
    	String value = null;
    	if( header != null && (value = header.getBody()) != null && !value.isEmpty() ){
    		try{
        		priority = Global.strtoi(value.trim().substring(0, 1));
    		}catch(Exception e){
    			Log.e("GALNOLOR", String.format("parsePriority: %1$s", e.toString()));
    		}
    	}
        return priority;
    }
    
    /**
     * Copies the whole decoded text body into memory. The reader is closed even when the copy
     * fails.
     */
    private static String parseTxtBody(TextBody body) throws IOException{
        StringWriter out = new StringWriter();
        try( Reader in = body.getReader() ){
            Util.copyReader(in, out);
        }
        return out.toString();
    }
    
    /**
     * Builds one lifecycle packet for a message and hands it to the packet manager. It returns
     * false and writes nothing when any required argument is null or the message has no From
     * address. The sender is taken from the first From mailbox only.
     */
    public static boolean messageLifecycle(PacketManager pm, Date dt, Location loc, MessageImpl msg, String state){
    	if( pm != null && dt != null && msg != null && state != null ){
    		PacketParams params = new PacketParams();
    		MailboxList mailboxList = msg.getFrom();
    		if( mailboxList != null && !mailboxList.isEmpty() ){
    			params.put("fix_dt", Global.fmtDateTime(dt), false);
    			params.put("satellite_dt", Global.fmtSatelliteDate(loc), false);
    			params.put("latitude", Global.fmtLatitude(loc), false);
    			params.put("longitude", Global.fmtLongitude(loc), false);
    			params.put("state", state, false);
    			params.put("msg_id", msg.getMessageId(), true);
    			params.put( "mail_from", mailboxList.get(0).getAddress(), true);
    			params.put( "subject", msg.getSubject(), true);
    			pm.compile(dt, params);
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * On API 26+ the channel's sound, vibration and light settings apply to its notifications
     * instead of the builder's. Once a channel exists, re-creating it with the same ID does not
     * change those settings.
     */
    private void createNotificationChannels() {
    	NotificationChannel channel = new NotificationChannel( PUSH_CHANNEL_ID, getString(R.string.PUSH_CHANNEL_NAME), NotificationManager.IMPORTANCE_HIGH);
    	AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();

    	channel.setDescription(getString(R.string.PUSH_CHANNEL_DESCR));
    	channel.enableLights(true);
    	channel.enableVibration(true);
    	channel.setShowBadge(true);
    	channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    	channel.setSound( RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
    	channel.setVibrationPattern( new long[]{ 0 , 150 , 400 , 150 } );
    	channel.setLightColor( Color.RED );
    	
        notifyManager.createNotificationChannel(channel);
    	
	}

    /**
     * Depth-first search for the first text/plain or text/html leaf. Recursion descends only while
     * lvl < 4. Called with lvl 0 on each top-level part, a multipart reached at lvl 4 is not
     * opened, and because its MIME type is not text it yields null.
     */
    private Entity getEntity(Entity entity, int lvl ) {
    	Entity result = null;
    	String type = entity.getMimeType();
    	
    	if( entity.isMultipart() && lvl < 4){
	    	Multipart multi = (Multipart) entity.getBody();
	    	for (Entity part : multi.getBodyParts()) {
		        if( (result = getEntity(part, lvl + 1)) != null )
		        	break;
	    	}
    	}else if( Global.compareID(type, "text/plain") || Global.compareID(type, "text/html") ){
    		result = entity;
    	} 
    	
    	return result;
    }

    /**
     * A failed delete is only logged, so the file stays in the mailbox.
     */
    private static void unlink(String file){
    	if( !new File(file).delete() )
    		Log.e("GALNOLOR", "unable to delete file "+file); 
    }
    
    /**
     * Prunes the whole mailbox, read and unread. A message is deleted when it has no Date header
     * or its Date lies more than messagesLifetime away from now in either direction. With 5 days,
     * a message dated 6 days ago or 6 days in the future is removed. Unparseable files are already
     * removed by readMsg and are not counted. Returns the number of messages removed here.
     */
    private int msgsGC(){
    	Date dt = new Date();
    	Location loc = myLoc.get();
    	String[] msgs = mailboxMsgs(this, MSG_ALL);
    	String mailbox = getMailbox(this).getAbsolutePath();
    	MessageImpl msg;
    	int count = 0, unlinked = 0, i;
    	String f, msgname, msgid;
    	Date msgdt;
    	
    	if( msgs != null )
    		count = msgs.length;
    	
    	for(i = 0; i < count; i++){
    		msgname = msgs[i];
    		f = String.format("%1$s/%2$s", mailbox, msgname);
    		msg = readMsg(f);
    		if( msg != null ){
    			msgdt = msg.getDate();
    			msgid = msg.getMessageId();
    			if( msgdt == null || Math.abs(dt.getTime() - msgdt.getTime()) > messagesLifetime ){
    				Log.i("GALNOLOR", SUB_TAG+String.format("unlink message [name = %1$s, msgid = %2$s], reason: obsolete", msgname, msgid));
    				unlink(f);
    				// The lifecycle packet is built from the parsed copy in memory, so it still
    				// works after the file has been deleted.
    				messageLifecycle(messageLifecycle, dt, loc, msg, MESSAGE_LIFECYCLE_REMOVE);
    				unlinked++;
    			}
    		}
    	}
    	return unlinked;
    }
    
    /**
     * Builds the new-mail alert from the unread mailbox. It shows the subject and body of the
     * newest parseable unread message and the count of the others, and its action marks that one
     * message as read.
     */
    private void msgsTransfered(){
    	int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE is added from API 30. Both pending intents use request code 0 with
        // FLAG_UPDATE_CURRENT, so an existing one keeps its identity but gets the latest extras,
        // including the current message name.
        if( Build.VERSION.SDK_INT >= 30 ) pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;

        Notification.Builder nbuilder = null;
        if ( Build.VERSION.SDK_INT < 26 )
			nbuilder = new Notification.Builder(this);
		else
			nbuilder = new Notification.Builder(this, PUSH_CHANNEL_ID);

        Intent intent = new Intent(this, MainTerminal.class);
        Intent unread = new Intent(this, DropUnreadFlag.class);
        Notification.BigTextStyle bigtext = new Notification.BigTextStyle();
        Entity mEntity = null;
        MessageImpl msg = null;
		String[] msgs = mailboxMsgs(this, MSG_UNREAD);
		String mailbox = getMailbox(this).getAbsolutePath();
		String bodyText = null, mailSubject = null, msgname = null;
		boolean isTxt = true;
		Date dt = null, date = null;
		int priority = 0;
		int count = 0, i;
		int unread_count = 0;
		
		if( msgs != null )
    		count = msgs.length;
		
		// unread_count counts every parseable unread file. Only the message chosen as newest
		// supplies the subject, body, priority and name.
		for(i = 0; i < count; i++)
			if( (msg = readMsg(String.format("%1$s/%2$s", mailbox, msgs[i]))) != null ){
				date = msg.getDate();
				// A candidate replaces the current pick when nothing has been picked, when its
				// date is missing, or when it is strictly later. After a message without a date is
				// picked, dt is null, so the next parseable message replaces it.
				if( dt == null || date == null || date.compareTo(dt) > 0 ){
					dt = date;
					msgname = msgs[i];
					// The X-Priority value chosen here later selects the notification colour.
					priority = parsePriority(msg.getHeader().getField("X-Priority"));
					mailSubject = msg.getSubject();
					// Reset to empty, so a body that fails to parse still leaves it non-null.
					bodyText = "";
					if( msg.isMultipart() ){
						mEntity = null;
						for (Entity part : ((Multipart)msg.getBody()).getBodyParts()) {
							// Uses the first top-level part that yields a text entity. isTxt then
							// records whether that entity is plain text or HTML.
							if( (mEntity = getEntity(part, 0)) != null )
								break;
						}
						if( mEntity != null ){
							try{
								isTxt = Global.compareID(mEntity.getMimeType(), "text/plain"); 
								bodyText = parseTxtBody((TextBody)mEntity.getBody());
							}catch(IOException e){
								e.printStackTrace();
							}
						}else
							isTxt = true;
					}else {
						try{
							isTxt = Global.compareID(msg.getMimeType(), "text/plain"); 
							if( msg.getBody() instanceof TextBody )
								bodyText = parseTxtBody((TextBody)msg.getBody());
						}catch(IOException e){
							e.printStackTrace();
						}
					}
				}
				unread_count += 1;
			}

		// Nothing is posted when the mailbox holds no parseable unread message, because
		// mailSubject stays null. A message without a Subject header is also skipped this way.
		if( mailSubject != null && bodyText != null ){
			bigtext.setBigContentTitle(mailSubject);
			bigtext.bigText(isTxt ? bodyText : Html.fromHtml(bodyText));
			// The summary counts the other unread messages. With 3 unread, it is formatted with 2.
			if( unread_count > 1 ){
				bigtext.setSummaryText(String.format(getString(R.string.push_summary), unread_count-1));
				nbuilder.setSubText(String.format(getString(R.string.push_summary), unread_count-1));
			}
			
			nbuilder.setContentTitle(mailSubject);							// Заголовок уведомления
	        
			nbuilder.setContentText(isTxt ? bodyText : Html.fromHtml(bodyText));	// Текст уведомления
	        nbuilder.setSmallIcon(android.R.drawable.sym_action_email);		// Иконка уведомления
        	if( dt != null ) nbuilder.setWhen(dt.getTime());
	        if( Build.VERSION.SDK_INT >= 17 ) nbuilder.setShowWhen(true);	// Показывать время
	        nbuilder.setTicker(mailSubject);								// Текст, который отобразится вверху статус бара при создании уведомления
	        nbuilder.setOnlyAlertOnce(true);								// Выставив этот флаг, мы обеспечиываем вывод звукового сигнала, vibrate только при первом появлении notification’а и не допускаем повторений этих действий при обновлении уведомлений
	    	nbuilder.setAutoCancel(true);									// Закрыть уведомление после нажатия
	    	if( Build.VERSION.SDK_INT >= 21 ){
				// Priority values below 3 use alertcolor. That includes 0, which parsePriority
				// returns when the header is missing. Values of 3 and above use the normal
				// background colour.
				nbuilder.setColor( getResources().getColor(priority < 3 ? R.color.alertcolor : R.color.notificationbgcolor) ); 				// Цвет уведомления 
				nbuilder.setVisibility( Notification.VISIBILITY_PUBLIC);	// Видимость на заблокированном экране
	    	}
	        if( Build.VERSION.SDK_INT < 28 )
	        	nbuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), android.R.drawable.sym_action_email)); // Большая картинка
	    	nbuilder.setPriority(Notification.PRIORITY_HIGH);				// Приоритет уведомления
	        nbuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)); // Звук этого уведомления
	        nbuilder.setVibrate( new long[]{ 0 , 150 , 400 , 150 } ); 		// Паттерн вибро
	        nbuilder.setLights( Color.RED, 500, 500 );						// Мигание диодом
	        if( Build.VERSION.SDK_INT <= 23 ){
	        	nbuilder.setContentInfo( getString(R.string.app_name) );	// Подпись справа вверху/низу
	        }
	        if( Build.VERSION.SDK_INT >= 21 )
	        	nbuilder.setCategory(Notification.CATEGORY_EMAIL);			// type of notification
	    	nbuilder.setStyle(bigtext);										// for big text
	    	nbuilder.setNumber(unread_count);								// for notification number
	    	nbuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, pendingIntentFlags)); // Для запуска основной Activity при нажатии на уведомление
	    	
	    	// Carries the file name of the chosen message so DropUnreadFlag can rename exactly
	    	// that file.
	    	unread.putExtra(MESSAGE_NAME, msgname);
	    	nbuilder.addAction(R.drawable.done_default, getString(R.string.push_read), 
	    			PendingIntent.getBroadcast(this, 0, unread, pendingIntentFlags));

	    	// Each call reuses NOTIFICATION_ALERT, so a new alert replaces the previous one
	    	// instead of stacking.
	    	notifyManager.notify(NOTIFICATION_ALERT, nbuilder.build());									// Отображает уведомление, id используется для обновления notification-а (у каждого должен быть свой)
		}
    }

    private void registerAlarm(){
    	registerAlarm(alarmTimeout);
    }

    /**
     * The value is in seconds. A non-positive value schedules nothing. A failure is both logged
     * and reported as a lifecycle warning.
     */
    private void registerAlarm(int to){
		if( to > 0 ){
			if( alarmManager.registerAllowedWhileIdle(Alarm.class, to) == null ){
				lifecycle.warning(SUB_TAG+"Unable to register alarm.");
    			Log.w("GALNOLOR", SUB_TAG+"Unable to register alarm.");
    		}else
    			Log.i("GALNOLOR", SUB_TAG+String.format("Alarm: %d sec.", to));
		}
    }
    
    /**
     * Blocks the caller until the worker pass finishes. Because run ends with stopSelf, onDestroy
     * normally finds the thread already finished.
     */
    private void waitThr(){
		try{
			if( serviceThread.isAlive() ){
				Log.d("GALNOLOR", SUB_TAG+"Waiting thread.");
				serviceThread.join();
			}
		}catch(Exception e){
			Log.e("GALNOLOR", e.toString());
		}
    }

    /**
     * Both overloads repost under NOTIFICATION_TRANSPORT, so each call updates the single progress
     * notification in place.
     */
    private void progress(Notification.Builder nbuilder, String msg){
    	nbuilder.setContentText(msg);
    	notifyManager.notify(NOTIFICATION_TRANSPORT, nbuilder.build());
    }
    
    private void progress(Notification.Builder nbuilder, String msg, int pos, int size){
    	nbuilder.setContentText(msg);
    	nbuilder.setProgress(size, pos, false);
    	notifyManager.notify(NOTIFICATION_TRANSPORT, nbuilder.build());
    }

    /**
     * Only the first server entry is checked for emptiness. With an empty setting, split(" ")
     * yields one empty string, so the check fails.
     */
    private boolean isValid(){
    	return servers != null && servers.length > 0 && !Global.isEmptyString(servers[0]) && !Global.isEmptyString(userID) && !Global.isEmptyString(userPasswd);
    }

	/**
	 * Records one exchange summary: mode, status, message count, byte count and the summed session
	 * duration in milliseconds, stamped with the current time and last known location.
	 */
	private void writeXmlPacket(String status, int packets, long bytes, long duration){
		Date dt = new Date();
		Location loc = myLoc.get();
		PacketParams params = new PacketParams();
		params.put("fix_dt", Global.fmtDateTime(dt), false);
		params.put("satellite_dt", Global.fmtSatelliteDate(loc), false);
		params.put("latitude", Global.fmtLatitude(loc), false);
		params.put("longitude", Global.fmtLongitude(loc), false);
		params.put("mode", "push", false);
		params.put("status", status , false);
		params.put("packets", packets);
		params.put("bytes", bytes);
		params.put("duration", duration);
		exchange.compile(dt, params);
	}
	
	/**
	 * apply() writes asynchronously. The timestamp and state are committed together as one edit.
	 */
	private void writePrivatePrefs(Date dt, String state){
		SharedPreferences.Editor editor = privatePrefs.edit();
		editor.putString("permissionFixedTS", Global.fmtDateTime(dt));
		editor.putString(PERMISSION, state);
		editor.apply();
	}
	
	/**
	 * Compiles a permission packet only when the state differs from the stored one, so repeated
	 * passes with the same state log nothing. The first pass always logs, because the stored
	 * default is "unknown".
	 */
	private void writePermState(String state){
		if( !Global.compareID(state, privatePrefs.getString(PERMISSION, "unknown")) ){
			Date dt = new Date();
			Location loc = myLoc.get();
			permission.compile(dt, loc, PERMISSION, state, getClass().getName());
			writePrivatePrefs(dt, state);
		}
	}
	
    /**
     * One full polling pass on the worker thread. Each exit path ends by cancelling the progress
     * notification, rescheduling the alarm and stopping the service.
     */
    public void run(){
    	MessageImpl msg = null;
    	Notification.Builder nbuilder = null;
    	if ( Build.VERSION.SDK_INT < 26 )
    		nbuilder = new Notification.Builder(this);
		else
			nbuilder = new Notification.Builder(this, "com.galnolor.mobile.EXCHANGE");
		
		boolean isNotificationsAllowed = true;
		if( Build.VERSION.SDK_INT >= 24 ){
			isNotificationsAllowed = notifyManager.areNotificationsEnabled();
		}
		
		boolean isNotificationsPaused = false;
		if( Build.VERSION.SDK_INT >= 29 ){
			isNotificationsPaused = notifyManager.areNotificationsPaused();
		}
		
		boolean isPermissionGranted = true;
		if( Build.VERSION.SDK_INT >= 33 ){
			isPermissionGranted = checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED;
		}
		
		Date dt = null;
		Uri uri = null;
		Object sock = null;
		File mailbox = getMailbox(this);
		String server = null;
		String f = null;
		int result = -1, i, j, k, count = 0, packets = 0;
		long bytes = 0, duration = 0L, started;
		
		// The 10-minute timeout releases the wake lock even if a pass hangs. The finally block
		// releases it earlier on normal completion.
		wakeLock.acquire(10L*60L*1000L);
		try{
			// A granted but paused state is stored as "paused". Any missing permission or disabled
			// notifications is stored as "revoked".
			if( isPermissionGranted && isNotificationsAllowed ){
				writePermState(isNotificationsPaused ? "paused" : "granted");
			}else{
				writePermState("revoked");
			}

			if( isValid() && Global.isNetworkConnected(this) ){
	        	Log.i("GALNOLOR", SUB_TAG+"Receiving mail - BEGIN.");
	        	Global.sendBroadcast(this, "com.galnolor.mobile.svc_push.begin");
				
				nbuilder.setContentTitle(getString(R.string.push_title));	// Заголовок уведомления
				nbuilder.setSmallIcon(android.R.drawable.ic_popup_sync);	// Иконка уведомления
		    	if( Build.VERSION.SDK_INT >= 21 ){
					nbuilder.setColor( getResources().getColor(R.color.notificationbgcolor) ); 	// Цвет уведомления 
					nbuilder.setVisibility( Notification.VISIBILITY_PUBLIC);		// Видимость на заблокированном экране
		    	}
				nbuilder.setAutoCancel(false);									// Не закрывать уведомление после нажатия
		    	nbuilder.setOngoing(true);
				if( Build.VERSION.SDK_INT <= 23 )
		        	nbuilder.setContentInfo( getString(R.string.app_name) );	// Подпись справа вверху/низу

				// isValid guarantees at least one server, so the loop runs at least once and
				// result always comes from the last server tried.
				for(i = 0, j = servers.length; i < j; i++){
					server = servers[i];
					// Progress is shown only when the notification can actually be seen.
					if( isPermissionGranted && isNotificationsAllowed && !isNotificationsPaused ){
						progress(nbuilder, String.format(progressFormat0, server));
					}
					
					// Only the host and port of each server URI are used.
					uri = Uri.parse(server);
					sock = POP3Client.connect(uri.getHost(), uri.getPort(), connectTimeout, recvTimeout, sendTimeout);
					if( sock != null ){
						started = System.currentTimeMillis();
						// Authentication is attempted only after STARTTLS returns 0. Any non-zero
						// result leaves count at 0, so nothing is retrieved from that server.
						if( (result = POP3Client.starttls(sock)) == 0 )
							result = POP3Client.auth(sock, userID, userPasswd);
						count = result == 0 ? POP3Client.stat(sock) : 0;
						// Message numbers run from 1 to the STAT count. A failed RETR sets result
						// non-zero and ends the loop for this server.
						for(k = 1; result == 0 && count > 0 && k <= count; k++){
							// The name is built from the current time and process ID in hex plus
							// the unread suffix. For time 255 and pid 16 it is "ff-10;N.eml".
							f = String.format("%1$s/%2$s", mailbox, String.format("%1$x-%2$x%3$s", new Date().getTime(), android.os.Process.myPid(), MSG_UNREAD));
							if( k == 1 && isPermissionGranted && isNotificationsAllowed && !isNotificationsPaused ){
								progress(nbuilder, String.format(progressFormat1, server, 0, count), 0, count);
							}
							if( (result = POP3Client.retr(sock, k, f)) == 0 ){
								dt = new Date();
								// A message is kept only if it parses, has a Date within
								// messagesLifetime of now, and has a non-empty From list. A
								// rejected download still adds to the byte count before it is
								// deleted.
								if( (msg = readMsg(f)) != null && msg.getDate() != null && Math.abs(dt.getTime() - msg.getDate().getTime()) <= messagesLifetime && // filter: by date
										msg.getFrom() != null && !msg.getFrom().isEmpty() ){ // filter: by mailfrom
									messageLifecycle(messageLifecycle, dt, myLoc.get(), msg, MESSAGE_LIFECYCLE_RECEIVE);
									packets++;							// packets
									bytes += fileSize(f);				// bytes
								}else{
									bytes += fileSize(f);				// bytes
									unlink(f);
								}
								if( isPermissionGranted && isNotificationsAllowed && !isNotificationsPaused ){
									progress(nbuilder, String.format(progressFormat1, server, k, count), k, count);
								}
								Log.i("GALNOLOR", SUB_TAG + String.format("%1$s GET msgno/%2$d.", server, k));
							}
						}

						POP3Client.quit(sock);
						// Duration covers the span from just after connecting up to QUIT. It is
						// summed over all servers and excludes the connect and disconnect steps.
						duration += System.currentTimeMillis() - started;
						POP3Client.disconnect(sock);
					}else{
						result = -1;
					}
				}
				
				// The outcome follows the last server's result only. Zero with no kept messages,
				// or any positive result, writes no exchange packet.
				if( result == 0 && packets > 0 )
					writeXmlPacket(EXCHANGE_SUCCESS, packets, bytes, duration);
				else if( result < 0 )
					writeXmlPacket(EXCHANGE_FAILED, packets, bytes, duration);

				// Because of short-circuit evaluation, the mailbox is pruned only when nothing was
				// kept in this pass. The success broadcast fires if either step changed the
				// mailbox, but the alert is posted only for newly kept messages.
				if( packets > 0 || msgsGC() > 0 ){
					Global.sendBroadcast(this, "com.galnolor.mobile.svc_push.success");
					if( isPermissionGranted && isNotificationsAllowed && !isNotificationsPaused && packets > 0 )
						msgsTransfered();
				}
				
				Global.sendBroadcast(this, "com.galnolor.mobile.svc_push.end");
				Log.i("GALNOLOR", SUB_TAG+"Receiving mail - END.");
	        }
			
			// Also runs when the server set is invalid or there is no network, so the next wake-up
			// is always scheduled.
			notifyManager.cancel(NOTIFICATION_TRANSPORT);
			registerAlarm();
		}finally{
			if( wakeLock != null && wakeLock.isHeld() )
				wakeLock.release();
		}
		stopSelf();
    }
    
    /**
     * Reads configuration and collaborators, then starts the worker. Each creation therefore runs
     * exactly one pass, and further start commands while it runs do not start another.
     */
    public void onCreate(){
		super.onCreate();

		final Properties prop = Props.getInstance(this);
		privatePrefs = getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
		
    	myLoc = ((Main)getApplication()).myLoc();
    	notifyManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    	alarmManager = AlarmHelper.getInstance(this);
    	// Minutes to seconds, with a floor of 1 minute. A value of 5 gives 300 seconds.
    	alarmTimeout = Math.max(Props.get(prop, POWER_WAKEUP, 5), 1)*60; // 5 min.
    	// Days to milliseconds, with a floor of 2 days. A value of 5 gives 5 × 86,400,000 =
    	// 432,000,000 ms.
    	messagesLifetime = Math.max(Props.get(prop, LIFETIME, 5), 2)*60*60*24*1000; // 5 days.
    	// Space-separated list of server URIs. Consecutive spaces produce empty entries.
    	servers = Props.get(prop, "transport->push->servers", "").split(" ");
    	userID = Props.get(prop, "user_id");
    	userPasswd = Props.get(prop, "user_key");
    	connectTimeout = Props.get(prop, "transport->connect_timeout", 30); // 30 sec./dfl.
    	recvTimeout = Props.get(prop, "transport->recv_timeout", 60); // 60 sec./dfl.
    	sendTimeout = Props.get(prop, "transport->send_timeout", 60); // 60 sec./dfl.
    	wakeLockManager = WakeLockHelper.getInstance(this);
    	wakeLock = wakeLockManager.getWakeLock(svc_push.class.getCanonicalName());
    	exchange = PacketManager.getInstance(this, prop, EXCHANGE, "/profile/acts");
    	messageLifecycle = PacketManager.getInstance(this, prop, MESSAGE_LIFECYCLE, "/profile/acts");
    	lifecycle = lifecycle_t.getInstance(this, prop);
    	permission = permission_t.getInstance(this, prop);
		if( Build.VERSION.SDK_INT >= 26 )
			createNotificationChannels();
    	progressFormat0 = getString(R.string.transport_connecting);
    	progressFormat1 = getString(R.string.transport_transfered);
        // Started last so the thread sees every field initialised above.
        serviceThread.start();
    	Log.i("GALNOLOR", SUB_TAG+"Successfully created.");
    }
    
	/**
	 * Waits for the pass before cancelling the progress notification and cleaning up the wake
	 * lock, so the worker never uses them after cleanup.
	 */
	public void onDestroy(){
		waitThr();
		notifyManager.cancel(NOTIFICATION_TRANSPORT);
		wakeLockManager.cleanupWakeLock(wakeLock);
		Log.i("GALNOLOR", SUB_TAG+"Successfully destroyed.");
		super.onDestroy();
	}
	
	/**
	 * START_NOT_STICKY means the system does not recreate the service after killing it. The next
	 * pass depends on the alarm.
	 */
	public int onStartCommand(Intent intent, int flags, int startId){
		super.onStartCommand(intent, flags, startId);
		return START_NOT_STICKY;
	}
	
	public IBinder onBind(Intent intent) { return null; }
	
	/**
	 * Removes only the new-mail alert, not the progress notification.
	 */
	public static void cancelNotification(Context ctx){
		((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ALERT);
	}
	
	/**
	 * Fired by the alarm scheduled in registerAlarm. It only forwards the "push" tag to
	 * LifecycleService.touch.
	 */
	public static class Alarm extends BroadcastReceiver{
		public void onReceive(Context ctx, Intent intent){ 
			LifecycleService.touch(ctx, "push");
		}
	}
	
	/**
	 * Requires both notifications enabled at the app level and, on API 33+, the runtime permission
	 * granted.
	 */
	private static boolean _areNotificationsPermitted(Context context) {
		boolean isPermissionGranted = ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();

        boolean isRuntimePermissionGranted = true;
        if( Build.VERSION.SDK_INT >= 33 ){
        	isRuntimePermissionGranted = context.checkSelfPermission(svc_push.PERMISSION) == PackageManager.PERMISSION_GRANTED;
        }
        
        return isPermissionGranted && isRuntimePermissionGranted;
    }
	
	/**
	 * Below API 24 this reports true without checking, because areNotificationsEnabled is not
	 * available there.
	 */
	public static boolean areNotificationsPermitted(Context context){
        return Build.VERSION.SDK_INT < 24 || _areNotificationsPermitted(context);
    }
	
	public static void startPermissionActivity(Context context) {
        Intent request = new Intent(context, PermissionsTask.class);
        // NEW_TASK is needed when the context is not an activity, and CLEAR_TASK starts the helper
        // in a fresh task.
        request.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        request.setPackage(context.getPackageName());
        context.startActivity(request);
    }
	
	/**
	 * Invisible helper that obtains notification permission, then finishes. On API 33+ it starts
	 * the service once permission is held.
	 */
	public static class PermissionsTask extends Activity {
        private static final int MY_PERMISSIONS_REQUEST = 3124;
        public void onCreate(Bundle savedInstanceState){
        	super.onCreate(savedInstanceState);       	
            // API 33+ uses the runtime prompt. API 24–32 has no runtime permission, so the user is
            // sent to the app's system settings page instead.
            if( Build.VERSION.SDK_INT >= 33 ){
                if( checkSelfPermission(svc_push.PERMISSION) != PackageManager.PERMISSION_GRANTED ){
                    requestPermissions(new String[] { svc_push.PERMISSION }, MY_PERMISSIONS_REQUEST);
                }else{
                	startService( new Intent(this, svc_push.class) );
                	finish();
                }
            }else if( Build.VERSION.SDK_INT >= 24 ){
		        Intent i = new Intent();
		        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		        i.addCategory(Intent.CATEGORY_DEFAULT);
		        i.setData(Uri.parse("package:" + getPackageName()));
		        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		        startActivity(i);
		        finish();
		    }else{
		        finish();
		    }
        }
        
        /**
         * The service is started only when the first requested permission was granted. The
         * activity finishes either way.
         */
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if( requestCode == MY_PERMISSIONS_REQUEST ){
            	if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            		startService( new Intent(this, svc_push.class) );
            	finish();
            }
        }
    }
	
	/**
	 * Handles the alert's "read" action by renaming the chosen message from unread to read and
	 * reporting the READ lifecycle event with no location.
	 */
	public static class DropUnreadFlag extends BroadcastReceiver{
		public void onReceive(Context ctx, Intent intent){
			PacketManager messageLifecycle = PacketManager.getInstance( ctx, Props.getInstance(ctx), svc_push.MESSAGE_LIFECYCLE, "/profile/acts");
			String mailbox = svc_push.getMailbox(ctx).getAbsolutePath();
			String msgname = intent.getStringExtra(svc_push.MESSAGE_NAME);
			String src, dst;
			
			// Without a message name nothing is renamed, but the alert is still cancelled below.
			if( !Global.isEmptyString(msgname) ){
				src = String.format("%1$s/%2$s", mailbox, msgname);
				// replaceAll treats ";N.eml" as a regular expression. For "ff-10;N.eml" the result
				// is "ff-10.eml".
				dst = src.replaceAll(svc_push.MSG_UNREAD, svc_push.MSG_ALL);
				if( new File(src).renameTo(new File(dst)) ){
					Global.sendBroadcast(ctx, "com.galnolor.mobile.svc_push.success");
					// If the renamed file no longer parses, readMsg deletes it and returns null,
					// and no lifecycle packet is written.
					messageLifecycle(messageLifecycle, new Date(), null, svc_push.readMsg(dst), svc_push.MESSAGE_LIFECYCLE_READ);
				}
			}
			
			// Runs whether or not the rename succeeded, so tapping the action always dismisses the
			// alert.
			svc_push.cancelNotification(ctx);
		}
	}
}
