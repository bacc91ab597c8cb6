/*
 * An Otto Bus that keeps events which reached no handler and replays them when a later register
 * call brings a handler for them. The post override repeats the superclass dispatch: it flattens
 * the event's type hierarchy, enqueues the event for every handler found, posts a DeadEvent when
 * there are none, and drains the queue. Events that were not enqueued, other than DeadEvents, go
 * into a stored list. The register override calls the superclass, then re-posts and removes each
 * stored event whose exact class now has a handler.
 */
package com.squareup.otto;

import android.util.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObjectStoringBus extends Bus {
    /**
     * Checked on every post; the constructor sets it to MAIN.
     */
    private ThreadEnforcer enforcer;
    private String TAG = ObjectStoringBus.class.getSimpleName();
    /**
     * Copy-on-write iteration works on a snapshot, so register can remove entries while it loops
     * over them without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<Object> mStoredObjects = new CopyOnWriteArrayList<>();

    public ObjectStoringBus() {
        // This enforces that only the main thread will be allowed to access the Bus.
        enforcer = ThreadEnforcer.MAIN;
    }

    @Override
    public void post(Object event) {
        if(event != null) {
            Log.d(TAG, "post(): with event" + event.getClass().getSimpleName());
        } else {
            Log.d(TAG, "post(): sent a null object?");
        }
        // Both flags become true together as soon as any type in the event's hierarchy has a
        // non-empty handler set.
        boolean dispatched = false;
        boolean enqueued = false;


        // Checked only after logging, which already handles a null event separately.
        if (event == null) {
            throw new NullPointerException("Event to post must not be null.");
        }
        enforcer.enforce(this);

        // Includes superclasses and interfaces, so a handler for a supertype also counts as a
        // delivery.
        Set<Class<?>> dispatchTypes = flattenHierarchy(event.getClass());

        for (Class<?> eventType : dispatchTypes) {
            Set<EventHandler> wrappers = getHandlersForEventType(eventType);

            if (wrappers != null && !wrappers.isEmpty()) {
                dispatched = true;
                for (EventHandler wrapper : wrappers) {
                    Log.d(TAG, "post(): sending event");
                    enqueueEvent(event, wrapper);
                    enqueued = true;
                }
            }
        }

        // Skipping DeadEvent here prevents posting a DeadEvent about a DeadEvent without end.
        if (!dispatched && !(event instanceof DeadEvent)) {
            post(new DeadEvent(this, event));
        }

        dispatchQueuedEvents();

        // For example, a FooEvent posted before any subscriber registers goes to DeadEvent
        // handlers and is also stored for later replay; DeadEvents themselves are never stored.
        if(!enqueued && !(event instanceof DeadEvent)) {
            Log.d(TAG, "Saved event: " + event.getClass().getSimpleName());
            synchronized (mStoredObjects) {
                mStoredObjects.add(event);
            }
        }
    }

    @Override
    public void unregister(Object object) {
        Log.d(TAG, "Unregistering: " + object.getClass());
        super.unregister(object);
    }

    @Override
    public void register(Object object) {
        Log.d(TAG, "Registering: " + object.getClass());
        super.register(object);
        // Stored events are matched by their exact class only, not their hierarchy, so an event
        // whose only handler is for a supertype stays stored.
        synchronized(mStoredObjects) {
            Log.d(TAG, "We have this many stored events: " + mStoredObjects.size());
            for (Object storedObject : mStoredObjects) {
                if (storedObject != null) {
                    Set<EventHandler> handlers = getHandlersForEventType(storedObject.getClass());
                    if (handlers != null && handlers.size() > 0) {
                        Log.d(TAG, "We have a handler for this event: " + storedObject.getClass().getSimpleName());
                        // A handler exists at this point, so this post delivers the event and does
                        // not store it again.
                        post(storedObject);
                        // Removed after the post; the loop keeps iterating its earlier snapshot.
                        mStoredObjects.remove(storedObject);
                    } else {
                        Log.d(TAG, "We DON'T have a handler for this event: " + storedObject.getClass().getSimpleName());
                    }
                }
            }
        }
    }

}
