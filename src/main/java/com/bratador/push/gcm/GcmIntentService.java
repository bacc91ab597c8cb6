/*
 * Receives GCM intents on the IntentService worker thread, turns a regular message's "message",
 * "i" and "t" extras into a PushNotification, and passes it on unless the message text is blank.
 * Events are dropped while no user or session token is held; otherwise PushNotificationHandler
 * builds a Notification and its id, which are posted through the system NotificationManager. The
 * wake lock provided with the intent is released at the end, whether or not anything was shown.
 */
package com.bratador.push.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bratador.cache.SessionState;
import com.bratador.push.PushNotification;
import com.bratador.push.handlers.PushNotificationHandler;

public class GcmIntentService extends IntentService {
	private String TAG = GcmIntentService.class.getSimpleName();

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "onHandleIntent()");
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			Log.d(TAG, "" + extras);

			// Only data messages are handled; other GCM types, such as send errors or
			// deleted-message notices, fall through to the wake-lock release.
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				String message = extras.getString("message");
				String imageUri = null;
				// Image and touch URIs are optional; a missing key leaves null, which
				// PushNotification treats as no URI.
				if (extras.containsKey("i"))
					imageUri = extras.getString("i");
				String touchUri = null;
				if (extras.containsKey("t"))
					touchUri = extras.getString("t");

				if (message == null || message.trim().length() == 0) {
					Log.e(TAG, "Received a message with a null message - ignoring");
				} else {
					PushNotification event = new PushNotification(message, imageUri, touchUri);

					processAppEvent(event);
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void processAppEvent(PushNotification event) {
		Log.d(TAG, "processAppEvent()");
		
		// This will happen if we receive a push notification, but we're not logged in.
		if (SessionState.currentUser == null 
			|| SessionState.sessionToken == null 
			|| SessionState.sessionToken.trim().length() == 0)
		{
			Log.d(TAG, "processAppEvent(): Not processing since our current user / session token has been cleared");
			return;			
		}
		
		Pair<Notification, Integer> notificationPost 
			= PushNotificationHandler.getInstance().processAppEvent(getApplicationContext(), event);
		
		// Null means no system notification is posted for this event.
		if (notificationPost != null) {
			Log.d(TAG, "Showing notification");
			
			Notification notification = notificationPost.first;
			int id = notificationPost.second;
			
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Posting with an id that is already shown replaces that notification instead of
			// adding another.
			notificationManager.notify(id, notification);
		} else {
			Log.d(TAG, "processAppEvent() returned null.");
		}
	}
	
}
