package com.bratador.push;

import android.net.Uri;
import android.util.Log;

/**
 * Contains the parameters for a push notification and parses its image and touch URIs
 */
public class PushNotification {
	private static final String TAG = PushNotification.class.getSimpleName();
	public String message;
	public Uri imageUri;
	public Uri touchUri;
	
	public PushNotification(String message, String imageUri, String touchUri) {
		this.message = message;

		// A null or empty string leaves the Uri null instead of parsing it.
		if (imageUri != null && imageUri.length() > 0)
			this.imageUri = Uri.parse(imageUri);
		if (touchUri != null && touchUri.length() > 0)
			this.touchUri = Uri.parse(touchUri);
	}

	/**
	 * Returns the event type, taken from the host of the touch URI.
	 * 
	 * @return The lower-cased event type
	 */
	public String getEventType()
	{
		// Needs a touch URI with a host; without one this throws NullPointerException.
		Log.d(TAG, "getEventType(): touchUri =" + touchUri);
		String host = touchUri.getHost();

		return host.toLowerCase();
	}

	/**
	 * Offset of ID used to separate private messaging ids from other ids
	 */
	public static final int ID_OFFSET_PRIVATE_MESSAGING = 50;

	/**
	 * Same for group joiner messages
	 */
	public static final int ID_OFFSET_GROUP_JOINER = 100;
}
