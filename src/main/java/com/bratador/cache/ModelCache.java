/*
 * Keeps the app's users, groups, children, message feeds, main feed, conversations and connected
 * users in memory and mirrors them to files through PersistentStoreManager. That store must be
 * initialized before the first getInstance call. getInstance builds the single instance lazily and
 * loads each collection from its own key, falling back to an empty one when the file is missing,
 * unreadable or of another class. Setters update memory and set a dirty flag for that collection,
 * and persist writes only the flagged collections. clear empties everything and writes all keys at
 * once.
 */
package com.bratador.cache;

import android.util.Log;

import com.bratador.models.Child;
import com.bratador.models.ConnectedUser;
import com.bratador.models.ConversationsHolder;
import com.bratador.models.Feed;
import com.bratador.models.Group;
import com.bratador.models.Messages;
import com.bratador.models.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Store the class in a singleton pattern so we can
// Put it and get it from any activity
public class ModelCache {

	/**
	 * Process-wide instance, created by getInstance. It stays null until then, which
	 * persistInstance checks.
	 */
	private static ModelCache mInstance;
	private static String TAG = ModelCache.class.getSimpleName();
	
	/**
	 * Each key is a file name among PersistentStoreManager's private files, one file per
	 * collection.
	 */
	private static final String USERS_KEY = "users";
	private static final String FEEDS_KEY = "feeds";
	private static final String GROUPS_KEY = "groups";
	private static final String CHILDREN_KEY = "children";
	private static final String CONVERSATIONS_KEY = "convos";
	private static final String FEED_KEY = "main_feed";
	private static final String CONNECTEDUSERS_KEY = "connected_users";
	
	private HashMap<Integer, User> mUsers;
	private HashMap<Integer, Messages> mFeeds;
	private HashMap<Integer, Group> mGroups;
	private HashMap<Integer, Child> mChildren;
	private ConversationsHolder mConversations;
	private Feed mMainFeed;
	private List<ConnectedUser> mConnectedUsers;
	
	/**
	 * Dirty flags mark collections changed since their last write. add and remove methods set
	 * them, and persist resets each one after its write succeeds.
	 */
	private boolean mUsersDirty = false;
	private boolean mFeedsDirty = false;
	private boolean mGroupsDirty = false;
	private boolean mChildrenDirty = false;
	private boolean mConversationsDirty = false;
	private boolean mFeedDirty = false;
	private boolean mConnectedUsersDirty = false;
	
	/**
	 * The first call loads every collection from storage, so it does file I/O. Later calls return
	 * the same object.
	 */
	@SuppressWarnings("unchecked")
	public static ModelCache getInstance() {
		
		if (mInstance == null) {
	
			// Initialise instance if necessary
			mInstance = new ModelCache();
			
			mInstance.init();
				
		}
		
		// Return instance
		return mInstance;
	}

	@SuppressWarnings("unchecked")
	private void init() {

		Log.d(TAG, "init()");
		
		// Fetched outside the try blocks, so an uninitialized store throws IllegalStateException
		// out of init.
		PersistentStoreManager store = PersistentStoreManager.getInstance();
		
		try {
			Log.d(TAG, "init(): Getting users from serializable");
			mUsers = (HashMap<Integer, User>) store.getSerializable(USERS_KEY);
		} catch (ClassCastException cce) {
			Log.d(TAG, "init(): Acceptable class cast exception", cce);

		} catch (Exception e) {
			Log.d(TAG, "init(): Exception on users - may not exist");
		} finally {
			if (mUsers == null) {
				Log.d(TAG, "init(): Couldn't find serializable users, initialising as blank");
				mUsers = new HashMap<Integer, User>();
			}
		}

		try {
			Log.d(TAG, "init(): Getting feeds from serializable");
			mFeeds = (HashMap<Integer, Messages>) store.getSerializable(FEEDS_KEY);
		} catch (ClassCastException cce) {
			Log.d(TAG, "init(): Acceptable class cast exception", cce);

		} catch (Exception e) {
			Log.d(TAG, "init(): Exception on feeds - may not exist");
		} finally {
			if (mFeeds == null) {
				Log.d(TAG, "init(): Couldn't find serializable feeds, initialising as blank");
				mFeeds = new HashMap<Integer, Messages>();
			}
		}

		try {
			Log.d(TAG, "init(): Getting groups from serializable");
			mGroups = (HashMap<Integer, Group>) store.getSerializable(GROUPS_KEY);
		} catch (ClassCastException cce) {
			Log.d(TAG, "init(): Acceptable class cast exception", cce);

		} catch (Exception e) {
			Log.d(TAG, "init(): Exception on groups - may not exist");
		} finally {
			if (mGroups == null) {
				Log.d(TAG, "init(): Couldn't find serializable groups, initialising as blank");
				mGroups = new HashMap<Integer, Group>();
			}
		}

		try {
			Log.d(TAG, "init(): Getting children from serializable");
			mChildren = (HashMap<Integer, Child>) store.getSerializable(CHILDREN_KEY);
		} catch (ClassCastException cce) {
			Log.d(TAG, "init(): Acceptable class cast exception", cce);

		} catch (Exception e) {
			Log.d(TAG, "init(): Exception on children - may not exist");
		} finally {
			if (mChildren == null) {
				Log.d(TAG, "init(): Couldn't find serializable children, initialising as blank");
				mChildren = new HashMap<Integer, Child>();
			}
		}

		// The main feed falls back to a new Feed rather than staying null.
		try {
			Log.d(TAG, "init(): Getting main feed from serializable");
			mMainFeed = (Feed) store.getSerializable(FEED_KEY);
		} catch (ClassCastException cce) {
			Log.d(TAG, "init(): Acceptable class cast exception", cce);

		} catch (Exception e) {
			Log.d(TAG, "init(): Exception on conversations - may not exist");
		} finally {
			if (mMainFeed == null) {
				Log.d(TAG, "init(): Couldn't find serializable conversations, initialising as blank");
				mMainFeed = new Feed();
			}
		}
		
		try {
			Log.d(TAG, "init(): Getting conversations from serializable");
			mConversations = (ConversationsHolder) store.getSerializable(CONVERSATIONS_KEY);
		} catch (ClassCastException cce) {
			Log.d(TAG, "init(): Acceptable class cast exception", cce);

		} catch (Exception e) {
			Log.d(TAG, "init(): Exception on conversations - may not exist");
		} finally {
			if (mConversations == null) {
				Log.d(TAG, "init(): Couldn't find serializable conversations, initialising as blank");
				mConversations = new ConversationsHolder();
			}
		}
		
		try {
			Log.d(TAG, "init(): Getting connected users from serializable");
			mConnectedUsers = (List<ConnectedUser>) store.getSerializable(CONNECTEDUSERS_KEY);
		} catch (ClassCastException cce) {
			Log.d(TAG, "init(): Acceptable class cast exception", cce);

		} catch (Exception e) {
			Log.d(TAG, "init(): Exception on conversations - may not exist");
		} finally {
			if (mConnectedUsers == null) {
				Log.d(TAG, "init(): Couldn't find serializable conversations, initialising as blank");
				mConnectedUsers = new ArrayList<ConnectedUser>();
			}
		}
	}

	/**
	 * Lets callers flush without creating the cache. When no instance exists, nothing is loaded or
	 * written.
	 */
	public static void persistInstance() {
		Log.d(TAG, "persistInstance()");
		
		if (mInstance != null) {
			mInstance.persist();
		} else {
			Log.d(TAG, "persistInstance(): instance was null");			
		}
	}

	/**
	 * A flag is reset only after its put succeeds. If a write throws, the catch ends the method,
	 * so later collections are skipped this time. The failed collection and the skipped ones stay
	 * dirty for the next call.
	 */
	public void persist() {
		
		Log.d(TAG, "persist(): Persisting only dirty states");
		
		try {
			PersistentStoreManager store = PersistentStoreManager.getInstance();
			
			if (mUsersDirty) {
				Log.d(TAG, "persist(): users dirty - persisting");
				store.putSerializable(USERS_KEY, mUsers);
				mUsersDirty = false;
			}

			if (mFeedsDirty) {
				Log.d(TAG, "persist(): feeds dirty - persisting");
				store.putSerializable(FEEDS_KEY, mFeeds);
				mFeedsDirty = false;
			}

			if (mGroupsDirty) {
				Log.d(TAG, "persist(): groups dirty - persisting");
				store.putSerializable(GROUPS_KEY, mGroups);
				mGroupsDirty = false;
			}

			if (mChildrenDirty) {
				Log.d(TAG, "persist(): children dirty - persisting");
				store.putSerializable(CHILDREN_KEY, mChildren);
				mChildrenDirty = false;
			}

			if (mConversationsDirty) {
				Log.d(TAG, "persist(): conversations dirty - persisting");
				store.putSerializable(CONVERSATIONS_KEY, mConversations);
				mConversationsDirty = false;
			}
			
			if (mFeedDirty) {
				Log.d(TAG, "persist(): main feed dirty - persisting");
				store.putSerializable(FEED_KEY, mMainFeed);
				mFeedDirty = false;
			}
			
			if (mConnectedUsersDirty) {
				Log.d(TAG, "persist(): connected users dirty - persisting");
				store.putSerializable(CONNECTEDUSERS_KEY, mConnectedUsers);
				mConnectedUsersDirty = false;
			}

		} catch (Exception e) {
			Log.d(TAG, "persist(): Exception", e);
		}
	}
	
	/**
	 * Returns null for an unknown id. The ClassCastException catch covers a stored value that is
	 * not a User, which the unchecked load in init can allow. Such a value is reported as missing.
	 */
	public User getUser(int userId) {

		User user = null;

		try {
			user = mUsers.get(userId);
		} catch (ClassCastException cce) {
			
		}
		return user;
	}
	
	/**
	 * Keyed by user.userId, so a user with the same id replaces the earlier entry.
	 */
	public void addUser(User user) {
		mUsers.put(user.userId, user);
		mUsersDirty = true;
	}
	
	/**
	 * Maps are emptied in place and the single objects are replaced with new empty ones. Then
	 * every key is written at once, regardless of dirty flags. The flags keep their values, so a
	 * later persist may rewrite the same empty data. Only IOException is caught here.
	 */
	public void clear() {
		
		Log.d(TAG, "clear()");
		
		if (mFeeds != null) {
			mFeeds.clear();
		}
		
		if (mGroups != null) {
			mGroups.clear();
		}

		if (mChildren != null) {
			mChildren.clear();
		}

		if (mUsers != null) {
			mUsers.clear();
		}

		if (mConversations != null) {
			mConversations = new ConversationsHolder();		
		}

		if (mMainFeed != null) {
			mMainFeed = new Feed();
		}

		if (mConnectedUsers != null) {
			mConnectedUsers = new ArrayList<ConnectedUser>();
		}
		
		try {
			PersistentStoreManager store = PersistentStoreManager.getInstance();
			store.putSerializable(FEEDS_KEY, mFeeds);
			store.putSerializable(USERS_KEY, mUsers);
			store.putSerializable(CHILDREN_KEY, mChildren);
			store.putSerializable(GROUPS_KEY, mGroups);
			store.putSerializable(CONVERSATIONS_KEY, mConversations);
			store.putSerializable(FEED_KEY, mMainFeed);
			store.putSerializable(CONNECTEDUSERS_KEY, mConnectedUsers);
	
			// Writes the connected-users key a second time with a fresh empty list.
			clearConnectedUsers();
		} catch (IOException ioe) {
			Log.d(TAG, "clear(): Exception", ioe);
		}
	}
	
	public Messages getFeed(int feedId) {

		Messages result = null;

		try {
			result = mFeeds.get(feedId);
		} catch (ClassCastException cce) {
			
		}
		return result;
	}
	
	/**
	 * The key is the feedId argument; it is not taken from the Messages object.
	 */
	public void addFeed(Messages feed, int feedId) {
		
		mFeeds.put(feedId, feed);
		mFeedsDirty = true;
	}
	
	public Group getGroup(int groupId) {

		Group group = null;

		try {
			group = mGroups.get(groupId);
		} catch (ClassCastException cce) {
			
		}
		return group;
	}
	
	public void addGroup(Group group) {
		
		mGroups.put(group.groupId, group);
		mGroupsDirty = true;
	}

	public Child getChild(int childId) {

		Child child = null;

		try {
			child = mChildren.get(childId);
		} catch (ClassCastException cce) {
			
		}
		return child;
	}

	public void addChild(Child child) {
		mChildren.put(child.childId, child);
		mChildrenDirty = true;
	}
	
	public void addConversations(ConversationsHolder holder) {
		mConversations = holder;
		mConversationsDirty = true;
	}

	/**
	 * Returns the held object itself. Editing it does not set mConversationsDirty, so persist will
	 * not write those edits on its own.
	 */
	public ConversationsHolder getConversations() {
		return mConversations;
	}
	
	public void addMainFeed(Feed feed) {
		mMainFeed = feed;
		mFeedDirty = true;
	}
	
	public Feed getMainFeed() {
		return mMainFeed;
	}
	
	/**
	 * Keeps the caller's list itself as the cached list and marks it for the next persist.
	 */
	public void addConnectedUsers(List<ConnectedUser> connectedUsers) {
		mConnectedUsers = connectedUsers;
		mConnectedUsersDirty = true;
	}
	
	public List<ConnectedUser> getConnectedUsers() {
		return mConnectedUsers;
	}
	
	/**
	 * Writes an empty list to storage at once instead of waiting for persist, and leaves
	 * mConnectedUsersDirty as it was. Any failure, including an uninitialized store, is only
	 * printed.
	 */
	public void clearConnectedUsers() {

		PersistentStoreManager store;
		try {
			store = PersistentStoreManager.getInstance();

			if(mConnectedUsers != null){
				mConnectedUsers = new ArrayList<ConnectedUser>();
			}
			
			store.putSerializable(CONNECTEDUSERS_KEY, mConnectedUsers);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the dirty flag even when no user had this id, so persist rewrites the map anyway.
	 */
	public void removeUser(int userId) {
		mUsers.remove(userId);
		mUsersDirty = true;
	}

	public void removeChild(int childId) {
		mChildren.remove(childId);
		mChildrenDirty = true;
	}
	
	
	
}
