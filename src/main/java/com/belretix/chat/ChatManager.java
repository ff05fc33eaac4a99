/*
 * Process-wide holder, created lazily under the class lock, for a single pending location
 * callback. One screen stores the callback and another later takes it.
 */
package com.belretix.chat;

import io.rong.imkit.RongIM;

/**
 * Holds what the chat screens hand over to each other outside an Intent: the callback of a
 * location request, kept from the moment the conversation asks for a location until the location
 * screen answers it.
 */
public class ChatManager {

    private static ChatManager instance;

    /**
     * Only one request waits at a time; setting a new callback drops any earlier one without
     * answering it.
     */
    private RongIM.LocationProvider.LocationCallback locationCallback;

    public static synchronized ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
        }
        return instance;
    }

    public void setLocationCallback(RongIM.LocationProvider.LocationCallback callback) {
        this.locationCallback = callback;
    }

    /**
     * Returns the waiting callback and forgets it, so each request is answered once.
     */
    public RongIM.LocationProvider.LocationCallback takeLocationCallback() {
        RongIM.LocationProvider.LocationCallback callback = locationCallback;
        locationCallback = null;
        return callback;
    }
}
