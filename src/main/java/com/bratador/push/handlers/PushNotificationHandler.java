/*
 * Turns an incoming PushNotification into a system Notification and its id by asking the
 * registered AppEventHandlers in turn, and cancels a type's shown notifications on request. A
 * single instance is created by initialize with a Context; getInstance only returns it afterwards.
 * processAppEvent walks the handler map. The first handler that claims the event, does not consume
 * it in-app and builds without throwing supplies the title, text, touch Intent and id.
 * clearNotifications cancels the ids that NotificationIdManager holds for an AppEvent, clears them
 * there and then tells that event's handler.
 */
package com.bratador.push.handlers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Pair;

import com.groupapp.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.bratador.app.App;
import com.bratador.app.SelectPhotoManager;
import com.bratador.push.AppEvent;
import com.bratador.push.AppEventHandler;
import com.bratador.push.NotificationIdManager;
import com.bratador.push.PushNotification;

import java.util.Date;
import java.util.HashMap;

public class PushNotificationHandler {

	/**
	 * The shared instance, set once by initialize and returned by getInstance.
	 */
	private static PushNotificationHandler mInstance;

	/**
	 * One handler per AppEvent key; a second put for the same key would replace the first.
	 */
	private HashMap<AppEvent, AppEventHandler> mEventHandlers;

	private Context mContext;

	private static final String TAG = PushNotificationHandler.class
			.getSimpleName();

	/**
	 * Private, so initialize is the only way to build the instance.
	 */
	private PushNotificationHandler(Context ctx) {
		mEventHandlers = new HashMap<AppEvent, AppEventHandler>();

		mContext = ctx;

		registerAppEventHandlers();
	}

	/**
	 * processAppEvent iterates values() of this HashMap, so the handlers are tried in hash order,
	 * not in the order they are put here.
	 */
	private void registerAppEventHandlers() {
		mEventHandlers.put(AppEvent.groupMessage,
				new GroupMessageEventHandler());

		mEventHandlers
				.put(AppEvent.groupJoiner, new GroupJoinerHandler());

		mEventHandlers.put(AppEvent.privateMessage,
				new PrivateMessageHandler());
	}

	/**
	 * Synchronized so two concurrent first calls cannot build two instances; later calls keep the
	 * Context from the first call and ignore their own.
	 */
	public static synchronized void initialize(Context ctx) {
		if (mInstance == null)
			mInstance = new PushNotificationHandler(ctx);
	}

	/**
	 * Throws IllegalStateException until initialize has run at least once.
	 */
	public static PushNotificationHandler getInstance() {
		if (mInstance == null)
			throw new IllegalStateException(
					"Cannot use PushNotificationHandler.getInstance() before it is initialized.");

		return mInstance;
	}

	/**
	 * Clear all notifications for a given AppEvent
	 * 
	 * @param type
	 */
	public void clearNotifications(AppEvent type) {

		// The type needs a registered handler, because the last step calls
		// mEventHandlers.get(type) directly.
		NotificationManager mgr = getNotificationManager();

		int[] notificationIds = NotificationIdManager.getInstance()
				.getNotificationIds(type);

		for (int id : notificationIds) {
			mgr.cancel(id);
		}

		// The ids are read before this call clears them, so every id tracked for the type is
		// cancelled first.
		NotificationIdManager.getInstance().clearNotifications(type);

		mEventHandlers.get(type).onNotificationsCancelled();
	}

	private NotificationManager getNotificationManager() {
		return (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Take the app event and return a tuple containing a Notification and a
	 * notificationId
	 * 
	 * @param ctx
	 * @param notification
	 * @return
	 */
	public Pair<Notification, Integer> processAppEvent(Context ctx,
			PushNotification notification) {
		// This outer catch covers failures in isHandlerForEvent or tryPerformInAppAction; they end
		// the loop, are logged, and the method returns null.
		try {
			for (AppEventHandler handler : mEventHandlers.values()) {
				Log.d(TAG, "Event handler: " + handler);
				if (!handler.isHandlerForEvent(notification)) {
					continue;
				}

				// If this is an event that also has an appropriate in-app event
				// handler, then don't process the system notification.
				if (handler.tryPerformInAppAction(notification)) {
					continue;
				}

				// A failure while building falls through to the next handler
				try {
					// Each handler step is called on the claiming handler in this order:
					// before-create hook, touch Intent, title, text, id.
					handler.onBeforeCreateNotification(notification);

					Intent intent = handler.getTouchAction(notification, mContext);

					Bitmap largeImage = null;

					// The launcher icon is the large image both when there is no image URI and
					// when getImage returns null.
					if (notification.imageUri != null) {
						largeImage = getImage(notification.imageUri);
						if (largeImage == null) {
							largeImage = BitmapFactory.decodeResource(
									ctx.getResources(), R.drawable.ic_launcher);
						}
					} else {
						largeImage = BitmapFactory.decodeResource(
								ctx.getResources(), R.drawable.ic_launcher);
					}

					String contentTitle = handler
							.getTitle(notification, mContext);
					String description = handler.getText(notification, mContext);

					Notification systemNotification = buildNotification(contentTitle, description,
							largeImage, intent);

					Integer notificationId = handler.getNotificationId(notification);
					// Returns at the first successful handler, so any later handler for the same
					// event is never asked.
					return new Pair<Notification, Integer>(systemNotification, notificationId);
				} catch (Exception buildEx) {
					buildEx.printStackTrace();
				}
			}

		} catch (Exception ex) {
			Log.d(TAG, "Error processing notification handlers", ex);
		}

		// Null when no handler claims the event, when every claimer handles it in-app, or when
		// every build throws.
		return null;
	}

	/**
	 * The notification auto-cancels on tap and gets a content intent only when the handler gave a
	 * non-null Intent.
	 */
	private Notification buildNotification(String title, String description,
			Bitmap largeImage, Intent intent) {
		NotificationCompat.Builder notification = new NotificationCompat.Builder(
				App.getContext())
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setAutoCancel(true)
				.setContentText(description)
				.setLargeIcon(largeImage);

		if (intent != null) {
			// The request code is the hash of the current millisecond time as text, for example
			// "1400000000000".hashCode(). PendingIntent.getActivity with flags 0 returns an
			// existing PendingIntent when the request code and Intent match, so a fresh code keeps
			// each notification's Intent separate.
			String timeStamp = new Date().getTime() + "";
			int intentId = timeStamp.hashCode();

			PendingIntent resultIntent = PendingIntent.getActivity(mContext,
					intentId, intent, 0);

			notification.setContentIntent(resultIntent);
		}

		return notification.build();
	}

	// -----------------------------------------------------------------------
	// GETIMAGE
	// -----------------------------------------------------------------------
	private Bitmap getImage(Uri imageUri) {

		// Any failure during loading or resizing is swallowed and leaves null, which
		// processAppEvent replaces with the launcher icon.
		Bitmap image = null;
		try {
			ImageLoader imageLoader = ImageLoader.getInstance();
			// The square side in pixels comes from a dimension resource. It is used both as the
			// load size hint and as the final resize target.
			int imageDimension = App
					.getContext()
					.getResources()
					.getDimensionPixelSize(
							R.dimen.notification_large_image_size);
			ImageSize imageSize = new ImageSize(imageDimension, imageDimension);

			Bitmap originalImage = imageLoader.loadImageSync(
					imageUri.toString(), imageSize,
					App.getDisplayImageOptions(mContext, 0));

			image = SelectPhotoManager.resizeBitmap(originalImage,
					imageDimension, imageDimension);

		} catch (Exception ex) {
		}
		return image;
	}

}
