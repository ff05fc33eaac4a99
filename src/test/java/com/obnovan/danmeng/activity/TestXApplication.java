package com.obnovan.danmeng.activity;

import com.facebook.soloader.SoLoader;
import com.obnovan.danmeng.server.BackendServer;

/**
 * The host's part under Robolectric, picked by Robolectric in place of the manifest's XApplication:
 * the backend stand-in runs in this JVM with the proxy setting pointing the app at it, and SoLoader
 * is put in test mode (the host has no native library dir) before XApplication sets up Fresco.
 */
public class TestXApplication extends XApplication {

    public static BackendServer server;

    @Override
    public void onCreate() {
        if (server == null) {
            try {
                server = BackendServer.start();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            server.useAsProxy();
        }
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
