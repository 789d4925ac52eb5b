/*
 * Wraps the greenrobot default EventBus so that registering a subscriber twice, or unregistering
 * one that is not registered, is skipped instead of reaching the bus.
 */
package com.zennora.dayeapp.EventBus;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's access to the default EventBus.
 */
public class EventBusUtils {

    public static void register(Object subscriber) {
        // greenrobot's register throws for an already registered subscriber, so this check makes
        // repeated calls harmless.
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    public static void postSticky(Object event) {
        EventBus.getDefault().postSticky(event);
    }
}
