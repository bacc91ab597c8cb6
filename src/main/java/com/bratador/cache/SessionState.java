/*
 * Holds the session token and signed-in user in static fields, loading both from
 * PersistentStoreManager when the class is first used and writing each back to the store whenever
 * it is set; eraseState clears both.
 */
package com.bratador.cache;

import com.bratador.models.User;

import java.io.IOException;

public class SessionState {

	private static final String sessionTokenKey = "SESSION_TOKEN";
	/**
	 * Read once at class load, so it may be null or empty, and hasSessionToken treats the two
	 * alike.
	 */
	public static String sessionToken = PersistentStoreManager.getInstance().getString(sessionTokenKey);
	
	private static final String currentUserKey = "CURRENT_USER";
	public static User currentUser;
	
	static {
		// A failed read is only printed, which leaves currentUser null.
		try {
			currentUser = (User) PersistentStoreManager.getInstance().getSerializable(currentUserKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean hasSessionToken() {
		return (sessionToken != null && sessionToken.length() > 0);
	}
	
	public static void persistSessionToken(String token) {
		sessionToken = token;
		PersistentStoreManager store = PersistentStoreManager.getInstance();
		store.putString(sessionTokenKey, sessionToken);
	}
	
	public static void persistCurrentUser(User user) {
		currentUser = user;
		PersistentStoreManager store = PersistentStoreManager.getInstance();
		try {
			store.putSerializable(currentUserKey, currentUser);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores an empty token rather than null, so hasSessionToken returns false afterwards.
	 */
	public static void eraseState() {
		persistCurrentUser(null);
		persistSessionToken("");
	}
}
