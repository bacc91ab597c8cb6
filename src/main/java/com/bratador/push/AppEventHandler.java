package com.bratador.push;

import android.content.Context;
import android.content.Intent;

/**
 * Implementations keep per-event counters: onBeforeCreateNotification bumps the count that
 * getTitle reads, so it has to run first for the title to include the current event, and
 * onNotificationsCancelled resets those counters.
 */
public interface AppEventHandler {
	/**
	 * Whether this handler handles this event.
	 */
	public boolean isHandlerForEvent(PushNotification event);
	
	/**
	 * Whether we can perform/render an in-app action i.e. without posting to system tray
	 * @param event The event
	 * @return True if we performed an in-app action; false otherwise
	 */
	public boolean tryPerformInAppAction(PushNotification event);
	
	/**
	 * Retrieves the intent for this event type
	 * @param event The messaging event
	 * @param context The application context
	 * @return An intent the Notification can be clicked to take us to
	 */
	public Intent getTouchAction(PushNotification event, Context context);
	
	/**
	 * Gets the notification ID.
	 * @param event The messaging event
	 * @return The notification ID for this event
	 */
	public int getNotificationId(PushNotification event) throws AppEventHandlingException;
	
	/**
	 * Get the title displayed for notifications for this event type
	 * @param context The application context
	 * @param event The messaging event
	 */
	public String getTitle(PushNotification event, Context context)  throws AppEventHandlingException;
	
	/**
	 * Returns the text displayed for this event type.
	 * @param context The application context
	 * @param event The messaging event
	 */
	public String getText(PushNotification event, Context context) throws AppEventHandlingException;
	
	/**
	 * Provides an opportunity to do something just before we create the notification.
	 * @param event The messaging event
	 */
	public void onBeforeCreateNotification(PushNotification event)  throws AppEventHandlingException;

	/**
	 * Notifications from this handler have been cancelled
	 */
	public void onNotificationsCancelled();
}
