/*
 * Extends the GCM library base service. The constructor passes the sender id, and onCreate loads
 * Configuration before any callback runs. A new registration id is submitted through DataAccess
 * and stored only when the submit returns something. Each message becomes a tap-to-open
 * notification that routes back through WhereLebService rather than opening a screen directly.
 */
package com.alridor.android.whereleb;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.PreferencesProvider.PreferenceType;

/**
 * Receives the push registration id and push messages. A message carries the String extras
 * "message" (the text shown) and "target" (movies, events, news or gas), and is shown as
 * notification 7589, the one Splash cancels. Tapping it starts WhereLebService with
 * NOTIFICATIONSTART and the target.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super(Configuration.GCMSenderID);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The service may run without any activity, so the configuration is loaded as
		// WhereLebService does.
		Configuration.LoadConfig(null, getApplicationContext(), null, false);
	}

	/**
	 * Submitted and stored the same way WhereLeb handles an id it already has.
	 */
	@Override
	protected void onRegistered(Context context, String regId) {
		// GCMBaseIntentService runs callbacks on a worker thread, so this network call does not
		// block the UI; a null result leaves the stored GCM preference unchanged.
		Object activated = DataAccess.getInstance().submitGCM(regId);
		if(activated != null) {
			DataAccess.getInstance().setPreference(PreferenceType.GCM, regId);
		}
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, WhereLebService.class);
		// Same key and ordinal form as AlarmReceiver; the target is copied as is, even when the
		// message had none.
		serviceIntent.putExtra("start", WhereLebService.ServiceStartCmd.NOTIFICATIONSTART.ordinal());
		serviceIntent.putExtra("target", intent.getStringExtra("target"));
		// One notification id, so each message replaces the previous one and its target.
		PendingIntent pIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// getNotification is the older name for build on Notification.Builder.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.iconnotification)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(intent.getStringExtra("message"))
				.setContentIntent(pIntent)
				.setAutoCancel(true)
				.getNotification();
		NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nManager.notify(7589, notification);
	}

	@Override
	protected void onError(Context context, String errorId) {
	}
}
