/*
 * Routes posted event objects to public, single-argument methods marked with Subscribe on
 * registered listener objects, keyed by the event's exact runtime class. addListener scans a
 * listener's public methods by reflection and records one EventListener per subscribed method
 * under its parameter type; removeListener drops them again. post either queues the event while
 * the bus is suspended or hands it to each matching EventListener, which invokes the method on
 * that listener's Executor. The bus starts suspended, so resume must be called before anything is
 * delivered, and it drains the queue in post order first. Every public method synchronizes on the
 * bus, so registration, posting and draining never interleave.
 */
package com.briveto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/*
 * A publish/subscribe event bus that passes messages between posters and subscribers.<br>
 * Listeners are registered to receive events using
 * {@link EventBus#addListener(Object, Executor)}, removed using
 * {@link EventBus#removeListener(Object)} and events are enqueued or dispatched using
 * {@link EventBus#post(Object)}.<br>
 * Listeners signal availability for events by marking a method with
 * {@link Subscribe}. Listener methods must take a single parameter, that is
 * an event<br>
 * Multiple listeners may be registered and notified of a new event.
 * {@link EventBus#post(Object)} hands events to the listener executors and then returns
 * to the publisher<br>
 * 
 * {@link EventBus} events without a registered listener are ignored.<br>
 * <b>NOTE</b> By default EventBus starts in pause mode, events arriving
 * while paused are queued in order and dispatched after {@link EventBus#resume} 
 * is called.
 */
public class EventBus {

    /**
     * Starts true, so every post made before the first resume lands in eventQueue.
     */
    private boolean suspended = true;
    /**
     * Wall-clock time of the last post that found at least one subscriber; queued posts and
     * unhandled events leave it unchanged.
     */
    private long lastDispatchMillis;
    /**
     * FIFO of events posted while suspended; resume removes from index 0, so delivery keeps post
     * order.
     */
    private List<Object> eventQueue = new ArrayList<Object>();
    /**
     * Keyed by the exact parameter type of subscriber methods; post looks up event.getClass()
     * directly, so a subscriber on a superclass does not receive subclass events. Sets can remain
     * in the map empty after their listeners are removed.
     */
    private Map<Class<?>,Set<EventListener>> eventListeners = new HashMap<Class<?>,Set<EventListener>>();
    /**
     * Listener objects currently added, used to reject a second addListener and to drive
     * findListener.
     */
    private Set<Object> registered = new HashSet<Object>();

    /**
     * Forces EventBus to stop dispatching events and queue them up.
     */
    public synchronized void suspend() {

        // Only later posts are affected; events already handed to executors still run.
        suspended = true;
    }

    /**
     * Allows EventBus to dispatch queue events first and then subsequent events
     */
    public synchronized void resume() {

        // Cleared before draining so the post calls below dispatch instead of re-queuing into the
        // list being emptied.
        suspended = false;

        // post re-enters the lock already held here, so each queued event is dispatched in order
        // before resume returns and no other thread can post in between.
        while(!eventQueue.isEmpty()) {
            post(eventQueue.remove(0));
        }
    }

    public synchronized long getLastDispatchMillis() {

        return lastDispatchMillis;
    }

    /**
     * Adds a separate event for each listener method of Class.
     *
     * @param listener Object to be used for posting listener events
     */
    private void addListenerEvents(Object listener, Executor executor) {

        // getMethods returns public methods, inherited ones included, so a Subscribe method
        // declared on a superclass is registered as well.
        for(final Method method : listener.getClass().getMethods()) {
            if(method.isAnnotationPresent(Subscribe.class)) {
                // Bridge and synthetic methods are only logged, never registered.
                if(!method.isBridge() && !method.isSynthetic()) {
                    final Class<?>[] parameterTypes = method.getParameterTypes();
                    // Throwing here stops the scan part way; addListener then strips whatever this
                    // call had already registered.
                    if(parameterTypes.length != 1)
                        throw new IllegalArgumentException("Method " + method + " has @Subscribe annotation but requires " + parameterTypes.length + " arguments.  Methods must require a single argument.");
                    final Class<?> eventType = parameterTypes[0];
                    // event.getClass() is never an interface, so a subscriber on an interface type
                    // could never be reached by post and is rejected up front.
                    if(eventType.isInterface())
                        throw new IllegalArgumentException("Method " + method + " has @Subscribe annotation on " + eventType + " which is an interface.  Subscription must be on a concrete class type.");
                    if((method.getModifiers() & Modifier.PUBLIC) == 0)
                        throw new IllegalArgumentException("Method " + method + " has @Subscribe annotation on " + eventType + " but is not 'public'.");
                    // The per-type set is created on first use.
                    Set<EventListener> listeners = eventListeners.get(eventType);
                    if(listeners == null) {
                        listeners = new HashSet<EventListener>();
                        eventListeners.put(eventType, listeners);
                    }

                    // The EventListener captures the executor chosen in addListener, so all
                    // subscribed methods of one listener object run on the same executor.
                    listeners.add(new EventListener(listener, method, executor));

                } else {
                    Log.d(this, " *** Error method isBridge or isSynthetic: " + listener.getClass() + "." + method.getName());
                }
            }
        }
    }

    /**
     * Removes all events for a listener.
     *
     * @param listener listener to remove
     */
    private void removeListenerEvents(Object listener) {

        // Walk all event maps for listener details
        for(final Map.Entry<Class<?>,Set<EventListener>> entry : eventListeners.entrySet()) {
            // Matching below is by identity, so only entries for this exact object are collected,
            // even if another registered object is equal to it.
            Set<EventListener> listeners = entry.getValue();
            // Entries are collected first and removed after the loop, because removing from the
            // set while iterating it with for-each would throw ConcurrentModificationException.
            final Set<EventListener> removeListeners = new HashSet<EventListener>();
            for(final EventListener listenerEntry : listeners) {
                if(listenerEntry.listener == listener)
                    removeListeners.add(listenerEntry);
            }
            listeners.removeAll(removeListeners);
        }
    }

    /**
     * Adds a listener; existing listeners are preserved.
     * <p>
     * A listener that is already registered is not added again.<br>
     * Events are dispatched on the given executor, or on the main loop executor when it is null.
     *
     * @param listener listener of events
     */
    public synchronized void addListener(Object listener, Executor executor) {

        // The duplicate check goes through the listener's own equals and hashCode, since
        // registered is a HashSet.
        if(!registered.contains(listener)) {
            try {
                // A null executor falls back to MainLoop.getExecutor().
                addListenerEvents(listener, executor == null ? MainLoop.getExecutor() : executor);
            } catch(IllegalArgumentException e) {
                // Undoes the partial registration made for methods scanned before the rejected
                // one, then rethrows; the listener is not marked registered, so it can be added
                // again once fixed.
                removeListenerEvents(listener);
                throw e;
            }
            registered.add(listener);
        } else {
            Log.d(this, "addListener: already added");
        }
    }

    /**
     * Removes a listener and all listener events.
     *
     * @param listener listener to remove
     */
    public synchronized void removeListener(Object listener) {

        // Unknown listeners are only logged.
        if(registered.contains(listener)) {
            removeListenerEvents(listener);
            registered.remove(listener);
        } else {
            Log.d(this, "removeListener: no listener");
        }
    }

    /**
     * Find the registered instance of listenerClass.
     *
     * @param listenerClass exact class of the registered instance
     * @return Instance of class; otherwise null;
     */
    public synchronized Object findListener(Class listenerClass) {

        // Matches the exact runtime class only, not subclasses; if several instances of the class
        // are registered, whichever the HashSet yields first is returned.
        for(final Iterator<Object> it = registered.iterator(); it.hasNext();) {
            final Object listenerInstance = it.next();
            if(listenerInstance.getClass().equals(listenerClass))
                return listenerInstance;
        }
        return null;
    }

    /**
     * Post and event to the bus<br>
     * Events are dispatched in post order<br>
     *
     * @param event Event to be posted
     */
    public synchronized void post(Object event) {

        // Null events are dropped, not queued.
        if(event == null)
            Log.d(this, "ignoring null event");
        else if(suspended)
            eventQueue.add(event);
        else {
            // Exact-class lookup: an event whose class has no subscribers, including a subclass of
            // a subscribed type, is logged as unhandled.
            final Set<EventListener> listeners = eventListeners.get(event.getClass());
            if(listeners != null) {
                // The time is taken when dispatch is handed off, not when the subscribers finish.
                lastDispatchMillis = System.currentTimeMillis();
                // dispatch only schedules work, so post returns without waiting; HashSet order
                // decides which executor receives the event first.
                for(final EventListener listener : listeners)
                    listener.dispatch(event);
            } else {
                Log.d(this, "unhandled event: %s", Log.wrap(event));
            }
        }
    }

    /**
     * Invoked by EventBus listener must be public and single argument.
     * <p>
     * The {@link Subscribe} annotation on the listener method is necessary for EventBus method discovery.<br>
     * If the event parameter is an interface, adding the listener throws an exception.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({
            ElementType.METHOD
    })
    public @interface Subscribe {

    }

    /**
     * One subscribed method bound to its listener object and the executor it must run on.
     */
    private class EventListener {

        private final Object listener;
        private final Method method;
        private final Executor executor;

        EventListener(Object listener, Method method, Executor executor) {

            this.listener = listener;
            this.method = method;
            this.executor = executor;
        }

        /**
         * Start event dispatch of EventListener method on its executor.
         *
         * @param event Event to be dispatched
         */
        public void dispatch(final Object event) {

            // Each dispatch is a separate task, so on a serial executor a subscriber sees events
            // in post order, while on a pool they may run concurrently.
            executor.execute(new Runnable() {
                @Override
                public void run() {

                    // Any failure, including an exception thrown by the subscriber and wrapped by
                    // Method.invoke, is logged and swallowed so it cannot reach the executor
                    // thread or other subscribers.
                    try {
                        method.invoke(listener, event);
                    } catch(final Throwable error) {
                        Log.e(this, Log.getStackTraceString(error));
                    }
                }
            });
        }

        /**
         * Determine if this EventListener is equivalent another event.
         * <p>
         * Requires an instance of {@link EventListener} with the same listener object instance and an equal method.
         */
        @Override
        public boolean equals(Object other) {

            // Equality is the listener object's identity plus Method.equals, the same identity
            // rule removeListenerEvents uses.
            return other instanceof EventListener && ((EventListener) other).listener == listener && ((EventListener) other).method.equals(method);
        }
    }

}
