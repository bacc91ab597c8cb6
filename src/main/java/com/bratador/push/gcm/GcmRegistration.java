package com.bratador.push.gcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bratador.app.App;
import com.bratador.cache.PersistentStoreManager;
import com.bratador.cache.SessionState;
import com.bratador.exceptions.OperationFailedException;
import com.bratador.networking.helpers.NotificationsHelper;

import java.io.IOException;

/**
 * Gets a GCM registration id, caches it together with the app version code, and sends it to the
 * Bratador API.
 */
public class GcmRegistration {
	private String _senderId;
	private GoogleCloudMessaging _gcm;
	private String _regid;

	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	private GcmRegistration()
	{
		
	}
	
	/**
	 * Registers the specified context with a third party push notification service.
	 * The user must already be signed in.
	 */
	public static void Register(Context appContext) {
		if (!SessionState.hasSessionToken())
			throw new IllegalStateException("Must be signed in to register for push notifications");		
		
		// A new instance per call, so separate registrations do not share _senderId or _regid.
		new GcmRegistration().RegisterForGcm(appContext);
	}
	
	private void RegisterForGcm(Context appContext) {
		_senderId = App.getMeta("gcmSenderId");
		
		if (_senderId == null || _senderId.isEmpty())
			throw new IllegalStateException("Require gcmSenderId key/value to be set in manifest!");

		_gcm = GoogleCloudMessaging.getInstance(appContext);
		_regid = getRegistrationId(appContext);

		// With no usable cached id, register with GCM first; otherwise only send the cached id to
		// the API.
		if (_regid.isEmpty()) {
			registerWithGcmAndBratadorApiInBackground(appContext);
		} else {
			registerWithBratadorApiInBackground();
		}
	}

	private String getRegistrationId(Context context) {
		String registrationId = PersistentStoreManager.getInstance().getString(PROPERTY_REG_ID);
		
		// If the app version changed since registering, the stored registration ID is discarded.
		if (registrationId.isEmpty()) return "";
		
		int registeredVersion = PersistentStoreManager.getInstance().getInt(PROPERTY_APP_VERSION);
		int currentVersion = getAppVersion(context);
		// An id stored under another version code is treated as absent and triggers a fresh GCM
		// registration.
		if (registeredVersion != currentVersion) return "";

		return registrationId;
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private void registerWithGcmAndBratadorApiInBackground(final Context context) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Blocking network call, which is why it runs in doInBackground.
					_regid = _gcm.register(_senderId);

					PersistentStoreManager.getInstance().putString(PROPERTY_REG_ID, _regid);
					// Storing the version code lets getRegistrationId discard this id after an app
					// update.
					PersistentStoreManager.getInstance().putInt(PROPERTY_APP_VERSION, getAppVersion(context));
				} catch (IOException ex) {
					ex.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void param) {
				// Chained here so the API call starts only after the GCM step has written _regid. A
				// failed GCM step leaves no id to send.
				if (!_regid.isEmpty()) {
					registerWithBratadorApiInBackground();
				}
			}
		}.execute();
	}

	private void registerWithBratadorApiInBackground() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// A failed API call is swallowed and not retried here.
					NotificationsHelper.RegisterForPush(_regid);
				} catch (OperationFailedException e) {
				}
				return null;
			}
		}.execute();
	}
}
