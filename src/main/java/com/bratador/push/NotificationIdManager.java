package com.bratador.push;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Increments notification ids and keeps track of the ids registered per AppEvent.
 */
public class NotificationIdManager {
	/**
	 * Process-wide singleton; getInstance throws until initialize has been called once.
	 */
	private static NotificationIdManager _instance;
	private Context _context;
	/**
	 * Ids start at 0 and grow by one per registration; clearNotifications never resets this
	 * counter.
	 */
	private int _nextId = 0;
	private HashMap<AppEvent, List<Integer>> _notifications = new HashMap<AppEvent, List<Integer>>();

	private NotificationIdManager(Context context)
	{
		_context = context;
	}
	
	/**
	 * Initializes the instance of the NotificationIdManager.
	 * @param context The application context.
	 */
	public static synchronized void initialize(Context context)
	{
		if (_instance == null)
			_instance = new NotificationIdManager(context);
	}
	
	public static NotificationIdManager getInstance()
	{
		if (_instance == null)
			throw new IllegalStateException("Cannot use NotificationIdManager.getInstance() before it is initialized.");
		return _instance;
	}

	/**
	 * Returns a new array, so callers cannot alter the stored list; an unknown type gives an empty
	 * array.
	 */
	public synchronized int[] getNotificationIds(AppEvent type)
	{
		List<Integer> ids = _notifications.get(type);
		int[] result;

		if (ids != null)
		{
			result = new int[ids.size()];
			for (int i=0; i<result.length; i++)
				result[i] = ids.get(i);
		}
		else
		{
			result = new int[0];
		}
		
		return result;
	}

	/**
	 * Clears notification IDs / resets for this AppEvent (call when all notifications cleared).
	 * @param type The event type whose IDs are cleared
	 */
	public synchronized void clearNotifications(AppEvent type)
	{
		List<Integer> ids = _notifications.get(type);
		
		if (ids != null)
			ids.clear();
	}
	
	/**
	 * Synchronized so two registrations cannot read the same _nextId, nor race a read or a clear.
	 */
	public synchronized int registerNotification(AppEvent type)
	{
		int id;
		List<Integer> ids = _notifications.get(type);
		
		if (ids == null)
		{
			ids = new ArrayList<Integer>();
			_notifications.put(type, ids);
		}
		
		id = _nextId;
		_nextId++;
		
		ids.add(id);
		
		return id;
	}
	
}
