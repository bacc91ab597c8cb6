/*
 * Drives notifications for "gm" group-message events, keyed by the group id in the touch URI's
 * "gi" parameter. When the feed tab or the matching group screen is visible, the event is handled
 * in-app by a UI update posted to the main thread. Otherwise one tray notification is kept per
 * group; its id is taken once from NotificationIdManager and reused, and its title shows how many
 * messages that group has had. onBeforeCreateNotification must run before getTitle for the count
 * to include the current message, and cancelling clears both per-group maps.
 */
package com.bratador.push.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.groupapp.app.R;
import com.bratador.app.App;
import com.bratador.push.AppEvent;
import com.bratador.push.AppEventHandler;
import com.bratador.push.AppEventHandlingException;
import com.bratador.push.NotificationIdManager;
import com.bratador.push.PushNotification;
import com.bratador.screens.feed.FeedFragment;
import com.bratador.screens.group.GroupHolderActivity;
import com.bratador.screens.main.MainPagerCallbacks;
import com.bratador.screens.main.BratadorPagerActivity;

import java.util.HashMap;

/**
 * Handles showing push notifications for group messages
 */
public class GroupMessageEventHandler implements AppEventHandler {
	private static final String TAG = GroupMessageEventHandler.class.getSimpleName();
	private static final AppEvent eventType = AppEvent.groupMessage;
	
	/**
	 * Maps a group id to the notification id reused for every message from that group.
	 */
	private HashMap<Integer, Integer> mGroupToNotificationIdMapping = new HashMap<Integer, Integer>();
	/**
	 * Maps a group id to the number of messages notified since the last cancel.
	 */
	private HashMap<Integer, Integer> mGroupToNotificationCountMapping = new HashMap<Integer, Integer>();

	@Override
	public boolean isHandlerForEvent(PushNotification event) {
		Log.d(TAG, "isHandlerForEvent()");
		return event.getEventType().equalsIgnoreCase("gm");
	}

	
	@Override
	public synchronized boolean tryPerformInAppAction(PushNotification event) {
		Log.d(TAG, "tryPerformInAppAction()");
		
		boolean actionPerformed = true;

		Activity act = App.getInstance().getVisibleActivity();
		// Posting through a main-looper Handler runs the UI work on the main thread, whatever
		// thread calls this method.
		Handler mainThread = new Handler(Looper.getMainLooper());
		if (act instanceof BratadorPagerActivity) {
			final Activity fAct = act;
			
			// Check if we're on the feed tab.
			Fragment fragment = ((BratadorPagerActivity)act).getCurrentlyPagedFragment(); 
			// Any other tab, or no fragment at all, means the tray notification is used.
			if (fragment == null || !(fragment instanceof FeedFragment))
				actionPerformed = false;
			else 
				mainThread.post(new Runnable() {
					@Override public void run() {
						((BratadorPagerActivity)fAct).gotoTab(MainPagerCallbacks.TabNames.FEED);
					}
				});						
		}
		else if (act instanceof GroupHolderActivity) {
			// Check if we're on the right group
			final Activity fAct = act;

			try {
				GroupHolderActivity groupAct = (GroupHolderActivity)act;
				// A touch URI without a usable group id lands in the catch below and falls back to
				// the tray.
				if (groupAct.isOnGroupId(getGroupId(event.touchUri)))
				{
					actionPerformed = true;
					mainThread.post(new Runnable() {
						@Override public void run() {
							((GroupHolderActivity)fAct).refreshFeed();
						}
					});
				}
				else actionPerformed = false;
			} catch (AppEventHandlingException e) {
				actionPerformed = false;
				e.printStackTrace();
			}
		}
		else actionPerformed = false;
		
		return actionPerformed;
	}

	@Override
	public Intent getTouchAction(PushNotification event, Context context) {
		Intent i;
		
		i = new Intent(context, BratadorPagerActivity.class);
		i.putExtra("goto_feed", true);
		// CLEAR_TOP reuses an existing pager activity in the task and closes the activities above
		// it.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		return i;
	}

	@Override
	public int getNotificationId(PushNotification event) throws AppEventHandlingException {
		// Private messages are managed a tad differently ...
		int groupId = getGroupId(event.touchUri);
	
		Integer savedNotificationId = mGroupToNotificationIdMapping.get(groupId);

		int notificationId; 

		// The first message for a group since the last cancel registers a new id; later ones get
		// the same id, so their notification is updated in place.
		if (savedNotificationId == null) {
			notificationId = NotificationIdManager.getInstance().registerNotification(eventType);
			
			mGroupToNotificationIdMapping.put(groupId, notificationId);
		}
		else
			notificationId = savedNotificationId.intValue();

		return notificationId;
	}

	@Override
	public String getTitle(PushNotification event, Context context) throws AppEventHandlingException {
		String title;
		
		int groupId = getGroupId(event.touchUri);
		int notificationCount = getNotificationCount(groupId);
		
		// Example: after the third message for group 12 the count is 3, so the plural string is
		// formatted with 3.
		if (notificationCount == 1) {
			title = context.getString(R.string.push_newGroupMessage);
		} else {
			title = String.format(context.getString(R.string.push_newGroupMessages), notificationCount);
		}
		
		return title;
	}


	@Override
	public String getText(PushNotification event, Context context) {
		String groupName = getGroupName(event.touchUri);
		return groupName;
	}

	
	@Override
	public void onBeforeCreateNotification(PushNotification event)
			throws AppEventHandlingException {		
		int groupId = getGroupId(event.touchUri);
		incrementNotificationCount(groupId);
	}

	@Override
	public void onNotificationsCancelled() {
		mGroupToNotificationCountMapping.clear();
		mGroupToNotificationIdMapping.clear();
	}

	
	private static String getGroupName(Uri touchUri)
	{
		// A missing URI or "gn" parameter gives an empty name, never null.
		String result = "";
		if (touchUri != null) {
			String groupName = touchUri.getQueryParameter("gn");
			
			if (groupName != null)
				result = groupName;
		}
		return result;
	}
	
	private static int getGroupId(Uri touchUri) throws AppEventHandlingException
	{
		if (touchUri != null) {
			String groupIdStr = touchUri.getQueryParameter("gi");
			
			if (groupIdStr != null) {
				try {
					return Integer.parseInt(groupIdStr);
				} catch (NumberFormatException e) {
				}					
			}
		}
		// Reached for a null URI, a missing "gi" or a non-numeric value.
		throw new AppEventHandlingException("Could not parse groupId");
	}

	private int getNotificationCount(int groupId) {
		int result = 0;
		// Groups that were never incremented read as 0.
		Integer count = mGroupToNotificationCountMapping.get(groupId);
		if (count != null)
			result = count.intValue();
		
		return result;
	}

	private void incrementNotificationCount(int groupId) {
		// The first message for a group stores 1; each later one adds 1.
		int result = 1;
		
		Integer existingCount = mGroupToNotificationCountMapping.get(groupId);
		if (existingCount != null)
			result = existingCount.intValue()+1;
		
		mGroupToNotificationCountMapping.put(groupId, result);
	}
	
	
	
}
