/*
 * Resets process-wide static state each time a test's application object is created, then lets
 * XApplication start and replaces its Fresco setup. The order matters. The server starts and
 * becomes the proxy before anything can send a request. The reset singletons are in place before
 * super.onCreate uses them. SoLoader's test mode comes before XApplication touches Fresco. The
 * Fresco setup is then repeated with heap buffers and a decoder that always makes a new bitmap.
 */
package com.obnovan.danmeng.activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.bitmaps.SimpleBitmapReleaser;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.soloader.SoLoader;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.obnovan.danmeng.network.BaseRepository;
import com.obnovan.danmeng.network.DiamondModel;
import com.obnovan.danmeng.network.HomeModel;
import com.obnovan.danmeng.network.HotUserManager;
import com.obnovan.danmeng.network.LiveManager;
import com.obnovan.danmeng.network.UpdateModel;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.network.LoginManager;
import com.obnovan.danmeng.server.BackendServer;
import com.obnovan.danmeng.util.ImHelper;
import com.obnovan.danmeng.util.UserPrefs;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.socialize.ShareAction;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import io.rong.imkit.RongIM;
import io.rong.imlib.ChatService;
import io.rong.imlib.RongIMClient;

/**
 * The host's part under Robolectric, picked by Robolectric in place of the manifest's XApplication.
 * Each test gets a fresh backend stand-in in this JVM with the proxy setting pointing the app at it,
 * and a fresh event bus, stored-user cache, app config, chat client and network managers, with the
 * last test's requests cancelled (static state outlives a test in the host, unlike a process). SoLoader
 * is put in test mode (the host has no native library dir) before XApplication sets up Fresco, and
 * Fresco is set up again on Java heap buffers, as the host can't allocate its native memory chunks,
 * decoding each picture into a new bitmap, as the host's graphics don't decode into the one that
 * Fresco hands in for reuse.
 * Android 15 asks the system's package manager, which the host lacks, whether an activity started
 * inside another (LiveFragment's LocalActivityManager) is an SDK sandbox one; the host turns that
 * check off, as on a device without the SDK sandbox. The in-process chat service starts empty too,
 * as the chat server's state belongs to no single test. The payment and share stand-ins' switches
 * that a test sets for its own run are cleared.
 */
public class TestXApplication extends XApplication {

    public static BackendServer server;

    @Override
    public void onCreate() {
        try {
            // A server left by the previous test is stopped first, so two never run at once.
            if (server != null) {
                server.stop();
            }
            server = BackendServer.start();
            // Clearing this bus class's private default instance makes the next getDefault build a
            // new bus, with no subscribers from earlier tests.
            Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            Object chat = ReflectionHelpers.getStaticField(ChatService.class, "INSTANCE");
            // Every Map-typed field of the single chat service instance is emptied in place. The
            // instance itself lives on, holding none of the earlier entries.
            for (Field field : ChatService.class.getDeclaredFields()) {
                field.setAccessible(true);
                if (field.get(chat) instanceof Map) {
                    ((Map<?, ?>) field.get(chat)).clear();
                }
            }
            RequestQueue queue = ReflectionHelpers.getStaticField(BaseRepository.class, "requestQueue");
            if (queue != null) {
                // A filter that accepts every request cancels everything left on the shared queue,
                // so old replies cannot reach this test's app.
                queue.cancelAll(new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        return true;
                    }
                });
            }
            // Nulling both chat singletons makes new ones get built when the app next asks.
            ReflectionHelpers.setStaticField(RongIMClient.class, "instance", null);
            ReflectionHelpers.setStaticField(RongIM.class, "instance", null);
            for (Class<?> manager : new Class<?>[] {UserManager.class, LoginManager.class, HotUserManager.class,
                    LiveManager.class, DiamondModel.class, HomeModel.class, UpdateModel.class}) {
                // In each manager, a static field of the manager's own type is treated as its
                // singleton. It is replaced with a new instance made through the declared
                // constructor.
                for (Field field : manager.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == manager) {
                        field.setAccessible(true);
                        field.set(null, ReflectionHelpers.callConstructor(manager));
                    }
                }
            }
        } catch (Exception e) {
            // Any reflection failure stops the application from starting, so a test never runs on
            // leftover state.
            throw new IllegalStateException(e);
        }
        // This happens before super.onCreate, so the app's first requests already go to this
        // server.
        server.useAsProxy();
        FeatureFlags flags = ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS");
        // The flags are wrapped only once. If an earlier test already installed the fake, it is
        // kept as it is, with the flag already off.
        if (!(flags instanceof FakeFeatureFlagsImpl)) {
            FakeFeatureFlagsImpl host = new FakeFeatureFlagsImpl(flags);
            host.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
            ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", host);
        }
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        // Registers MediaStoreHost under the media store's authority, so calls made to that
        // authority reach it.
        Robolectric.buildContentProvider(MediaStoreHost.class).create(media);
        // Nulling the stored-user cache keeps the previous test's user from carrying over.
        UserPrefs.prefs = null;
        WXAPIFactory.setNextPayPaidForTests(false);
        ReflectionHelpers.setStaticField(ShareAction.class, "cancelNext", false);
        // A new AppConfig replaces the one left from the previous test.
        appConfig = new AppConfig();
        ReflectionHelpers.setStaticField(ImHelper.class, "instance", null);
        SoLoader.setInTestMode();
        super.onCreate();
        // Initializing Fresco a second time replaces the configuration XApplication set;
        // BUFFER_MEMORY keeps the memory chunks in Java heap buffers.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageDecoder((image, length, quality, options) -> new CloseableStaticBitmap(
                        BitmapFactory.decodeStream(image.getInputStream()), SimpleBitmapReleaser.getInstance(), quality, 0))
                .build());
    }

    /**
     * The device's media store, which the host lacks: the system hands a camera a scanned file's
     * entry (an app targeting below 30 passes a file:// output); here the file itself stands for it.
     */
    public static class MediaStoreHost extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The other operations serve nothing: query, getType and insert return null, and
            // delete and update report zero rows.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
