/*
 * Needs initialize(context) once before any getInstance call. Preference reads return "" or 0 for
 * absent keys, and preference writes use apply, which updates memory at once and saves to disk in
 * the background. Each serialized write replaces the whole file, so a key holds only the last
 * object written.
 */
package com.bratador.cache;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Process-wide store. Small values go to the private "BratadorPrefs" preferences, and objects are
 * serialized into app-private files named by key.
 */
public class PersistentStoreManager {

	private static final String PREFS_NAME = "BratadorPrefs";
	private static PersistentStoreManager mInstance;

	private Context mContext;

	private PersistentStoreManager(Context context) {
		mContext = context;
	}

	/**
	 * Synchronized so that concurrent first calls create one instance. The Context passed first is
	 * kept for the life of the process, and later calls are ignored.
	 */
	public synchronized static void initialize(Context context) {
		if (mInstance == null) {
			mInstance = new PersistentStoreManager(context);
		}
	}

	/**
	 * Throws instead of creating an instance because no Context is available here.
	 */
	public static PersistentStoreManager getInstance() {
		if (mInstance == null) {
			throw new IllegalStateException(
					"Cannot use PersistentStoreManager.getInstance() before it is initialized.");
		}
		return mInstance;
	}

	private SharedPreferences getSettings() {
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	public void putString(String key, String value) {
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putString(key, value);
		editor.apply();
	}
	
	public String getString(String key) {
		SharedPreferences sharedPrefs = getSettings();
		return sharedPrefs.getString(key, "");
	}

	public void putInt(String key, int value) {
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putInt(key, value);
		editor.apply();
	}
	
	public int getInt(String key) {
		SharedPreferences sharedPrefs = getSettings();
		return sharedPrefs.getInt(key, 0);
	}
	
	public void putSerializable(String fileName, Object object)
			throws IOException {

		FileOutputStream fos = null;
		ObjectOutputStream oos = null;

		// Opened outside the try, so a failure to open throws without reaching the finally block.
		// MODE_PRIVATE replaces any existing file of that name.
		fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);

		try {
			oos = new ObjectOutputStream(fos);
			oos.writeObject(object);
			oos.flush();
			fos.flush();
		} finally {
			// Closed on failure too, so no file handle is left open.
			if (oos != null) oos.close();
			fos.close();
		}
	}

	/**
	 * openFileInput throws FileNotFoundException when nothing was stored under the key. readObject
	 * throws ClassNotFoundException when the stored class cannot be loaded.
	 */
	public Object getSerializable(String fileName) throws IOException,
			ClassNotFoundException {

		FileInputStream fis = null;
		ObjectInputStream ois = null;
		
		fis = mContext.openFileInput(fileName);
		try {
			ois = new ObjectInputStream(fis);

			// The returned object has whatever type was written, and callers cast it.
			return ois.readObject();
		} finally {
			// Closed whether the read succeeds or throws.
			if (ois != null) ois.close();
			fis.close();
		}
	}
}
