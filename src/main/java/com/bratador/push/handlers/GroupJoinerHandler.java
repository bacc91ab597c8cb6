/*
 * Builds system-tray notifications for "jg" events and never acts in-app. Touching one opens the
 * joining user's profile, whose id comes from the touch URI's "ui" query parameter. Each user gets
 * a block of notification ids, and the handler counts joins per user so that each new join gets
 * the next id in that block; the counts reset when notifications are cancelled.
 */
package com.bratador.push.handlers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.groupapp.app.R;
import com.bratador.push.AppEvent;
import com.bratador.push.AppEventHandler;
import com.bratador.push.AppEventHandlingException;
import com.bratador.push.PushNotification;
import com.bratador.screens.profile.AnotherUsersProfileActivity;

import java.util.HashMap;

/**
 * Handles showing push notifications for users joining a group
 */
public class GroupJoinerHandler implements AppEventHandler {
	private static String TAG = GroupJoinerHandler.class.getSimpleName();
	private static final AppEvent eventType = AppEvent.groupMessage;
	
	@Override
	public boolean isHandlerForEvent(PushNotification event) {
		boolean handled = event.getEventType().equalsIgnoreCase("jg");

		Log.d(TAG, "Handing: " + handled);

		return handled;
	}

	
	@Override
	public synchronized boolean tryPerformInAppAction(PushNotification event) {
		// Always false, so every join event goes to the tray.
		return false;
	}

	@Override
	public Intent getTouchAction(PushNotification event, Context context) {
		event.touchUri.toString();
		
		Intent intent = new Intent(context, AnotherUsersProfileActivity.class);
		
		// A missing or non-numeric "ui" makes Integer.valueOf throw NumberFormatException.
		Integer userId = Integer.valueOf(event.touchUri.getQueryParameter("ui"));
		
		Log.d(TAG, "Putting user id: " + userId);
		
		intent.putExtra(AnotherUsersProfileActivity.ARG_USER_ID, userId.intValue());
		
		return intent;
	}

	// Number of group-join notifications per user id
	private HashMap<Integer, Integer> mUserIdGroupsJoined = new HashMap<Integer, Integer>();

	@Override
	public int getNotificationId(PushNotification event) throws AppEventHandlingException {
		int userId = Integer.valueOf(event.touchUri.getQueryParameter("ui"));
		
		// A user's first join counts as 1; each later one adds 1 to the stored count.
		Integer joined = mUserIdGroupsJoined.get(userId);

		int joinedInt = 1;
		if (joined != null)
			joinedInt = joined + 1;
		
		mUserIdGroupsJoined.put(userId, joinedInt);
		
		// Example: user 3's first join gives 100 + 30 + 1 = 131, and the second gives 132.
		int id = PushNotification.ID_OFFSET_GROUP_JOINER + (userId*10) + joinedInt;
		
		Log.d(TAG, "Using notif id: " + id);
		
		return id;
	}

	@Override
	public String getTitle(PushNotification event, Context context) throws AppEventHandlingException {
		return context.getString(R.string.push_group_joiner);
	}


	@Override
	public String getText(PushNotification event, Context context) {
		return event.message;
	}

	
	@Override
	public void onBeforeCreateNotification(PushNotification event)
			throws AppEventHandlingException {		
		
	}

	@Override
	public void onNotificationsCancelled() {
		// Restarts the numbering, so the next join for any user gets count 1 again.
		mUserIdGroupsJoined.clear();		
	}

}
