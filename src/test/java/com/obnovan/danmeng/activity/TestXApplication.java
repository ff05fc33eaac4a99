package com.obnovan.danmeng.activity;

import com.facebook.soloader.SoLoader;
import com.obnovan.danmeng.server.BackendServer;
import com.obnovan.danmeng.util.UserPrefs;

import java.lang.reflect.Field;

/**
 * The host's part under Robolectric, picked by Robolectric in place of the manifest's XApplication.
 * Each test gets a fresh backend stand-in in this JVM with the proxy setting pointing the app at it,
 * and a fresh event bus and stored-user cache (static state outlives a test in the host). SoLoader
 * is put in test mode (the host has no native library dir) before XApplication sets up Fresco.
 */
public class TestXApplication extends XApplication {

    public static BackendServer server;

    @Override
    public void onCreate() {
        try {
            if (server != null) {
                server.stop();
            }
            server = BackendServer.start();
            Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.useAsProxy();
        UserPrefs.prefs = null;
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
