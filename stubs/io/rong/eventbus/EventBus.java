/*
 * Stands in for io.rong.eventbus.EventBus, RongCloud's bundled copy of greenrobot EventBus 2.x:
 * the app's imports of it are pointed here, at the served de.greenrobot:eventbus 2.4.0.
 * getDefault(), register, unregister and post are greenrobot's own (onEvent* method naming).
 */
package io.rong.eventbus;

public class EventBus extends de.greenrobot.event.EventBus {
}
