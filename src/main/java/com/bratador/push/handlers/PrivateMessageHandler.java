/*
 * Drives notifications for "pm" private-message events, keyed by the feed id in the touch URI's
 * "fi" parameter. When the conversations list is showing in the pager, it is refreshed on the main
 * thread instead of notifying. Otherwise each feed has one fixed notification id, a title that
 * reflects how many messages that feed has had, and a touch action that opens that conversation.
 * The per-feed count is raised in onBeforeCreateNotification and read by getTitle, so that call
 * must come first.
 */
package com.bratador.push.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.groupapp.app.R;
import com.bratador.app.App;
import com.bratador.push.AppEventHandler;
import com.bratador.push.AppEventHandlingException;
import com.bratador.push.PushNotification;
import com.bratador.screens.main.BratadorPagerActivity;
import com.bratador.screens.messaging.ConversationsHolderFragment;
import com.bratador.screens.messaging.onetoone.OneToOneConversationActivity;

import java.util.HashMap;

/**
 * Handles showing push notifications & retrieving them for private messages.
 */
public class PrivateMessageHandler implements AppEventHandler {
	private static final String TAG = PrivateMessageHandler.class.getSimpleName();

	// Number of notifications per feed id
	private HashMap<Integer, Integer> mIdToCountMapping = new HashMap<Integer, Integer>();

	@Override
	public boolean isHandlerForEvent(PushNotification event) {
		return event.getEventType().equalsIgnoreCase("pm");
	}

	public synchronized boolean tryPerformInAppAction(PushNotification event) {
		boolean actionPerformed = false;

		Activity act = App.getInstance().getVisibleActivity();
		Handler mainThread = new Handler(Looper.getMainLooper());
		// We are on a conversations list screen
		boolean isInstanceOfConversationsActivity = act instanceof BratadorPagerActivity;
		if (isInstanceOfConversationsActivity) {
			// Only the ConversationsHolderFragment page counts; any other page or activity returns
			// false, so the message goes to the tray.
			final Fragment fragment = ((BratadorPagerActivity)act).getCurrentlyPagedFragment(); 
			if (fragment != null 
				&& fragment instanceof ConversationsHolderFragment)
			{
				mainThread.post(new Runnable() {
					@Override public void run() {
						((ConversationsHolderFragment)fragment).networkRefresh();
					}
				});
				actionPerformed = true;
			}
		}

		return actionPerformed;
	}

	@Override
	public Intent getTouchAction(PushNotification event, Context context) {
		Intent i;

		String feedIdStr = event.touchUri.getQueryParameter("fi");
		// A missing or non-numeric "fi" throws NumberFormatException here.
		int feedId = Integer.valueOf(feedIdStr);

		i = new Intent(context, OneToOneConversationActivity.class);
		i.putExtra("feedId", feedId); 

		return i;

	}

	public int getNotificationId(PushNotification event) throws AppEventHandlingException {
		int feedId = Integer.valueOf(event.touchUri.getQueryParameter("fi"));
		// Example: feed 7 always maps to 50 - 7 = 43, so repeat messages for that feed update one
		// notification.
		return PushNotification.ID_OFFSET_PRIVATE_MESSAGING - feedId;
	}

	@Override
	public String getTitle(PushNotification event, Context context) throws AppEventHandlingException {
		String title = "";
		int feedId = Integer.valueOf(event.touchUri.getQueryParameter("fi"));
		// Unboxing needs a stored count, which onBeforeCreateNotification provides for this feed.
		int count = mIdToCountMapping.get(feedId);

		// Example: a count of 3 gives the plural string followed by " (3)".
		if (count > 1)
		{
			title = context.getString(R.string.push_new_private_messages) + " (" + count + ")";
		}
		else
		{
			title = context.getString(R.string.push_new_private_message);
		}

		return title;
	}


	public String getText(PushNotification event, Context context) {
		String text;
		String userName = event.touchUri.getQueryParameter("un");
		text = "From " + userName;

		return text;
	}

	public void onBeforeCreateNotification(PushNotification event) throws AppEventHandlingException {
		int feedId = Integer.valueOf(event.touchUri.getQueryParameter("fi"));
		Integer count = mIdToCountMapping.get(feedId);
		int countInt = 0;

		if (count != null)
		{
			countInt = count.intValue();
		}

		// The first message for a feed stores 1; each later one adds 1 until notifications are
		// cancelled.
		mIdToCountMapping.put(feedId, ++countInt);
	}

	@Override
	public void onNotificationsCancelled() {
		mIdToCountMapping.clear();		
	}

}
