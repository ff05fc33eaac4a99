/*
 * Gives tests one place to reach the server that TestXApplication started, and ways to wait on the
 * app. Waiting always advances the Robolectric main looper in 50 ms steps, with real sleeps in
 * between. The app's replies come from network threads and only land as main-looper messages, so
 * both kinds of time are needed. The other helpers build on these waits; login, for one, listens
 * on the event bus until the reply is heard.
 */
package com.obnovan.danmeng;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.obnovan.danmeng.activity.TestXApplication;
import com.obnovan.danmeng.network.ApiResponses;
import com.obnovan.danmeng.network.LoginManager;
import com.obnovan.danmeng.server.BackendServer;

import io.rong.eventbus.EventBus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: the backend stand-in, and waiting for the app's replies on the main looper. */
public final class TestSupport {

    /** Seeded accounts of the backend stand-in all use this password. */
    public static final String PASSWORD = "123456";

    private TestSupport() {
    }

    public static BackendServer server() {
        return TestXApplication.server;
    }

    /** Runs the main looper (with its clock) until the condition holds, giving network replies real time. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        // The 15-second limit is wall-clock time, not looper time. Each round moves the looper 50
        // ms and then sleeps 10 ms.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper for the given app time, giving replies real time to arrive. */
    public static void idle(long millis) {
        // Looper time advances in whole 50 ms steps, so asking for 120 ms runs three steps, 150 ms
        // in all.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The host's fragment of this class, or null. */
    public static <T extends Fragment> T fragment(FragmentManager host, Class<T> cls) {
        // Only fragments added to this manager are searched, and the first match wins.
        for (Fragment f : host.getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        return null;
    }

    /** Drops the fragment's view and builds it again while the fragment lives on, as a pager's detach and attach do. */
    public static void recreateView(Fragment fragment) {
        FragmentManager host = fragment.getFragmentManager();
        // commitNow applies each transaction at once, so the view is gone before attach builds it
        // again.
        host.beginTransaction().detach(fragment).commitNow();
        host.beginTransaction().attach(fragment).commitNow();
        // Lets work started by the rebuilt view run for 200 ms of looper time.
        idle(200);
    }

    /** The lines the room's comment list of a player or broadcast screen shows, as its laid-out rows show them. */
    public static List<String> comments(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        List<String> lines = new ArrayList<String>();
        // Only rows currently laid out as children are read, so comments scrolled out of view are
        // not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            lines.add(((TextView) list.getChildAt(i).findViewById(R.id.item_list_tv_msg)).getText().toString());
        }
        return lines;
    }

    /** Runs the steps with Turkish as the default locale, whose upper case of "i" is a dotted capital I. */
    public static void inTurkish(Runnable steps) {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            steps.run();
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Logs a seeded account in through the app's own login (phone and password, type 4). */
    public static void login(final String phone) {
        final LoginReply reply = new LoginReply();
        // Registering before the call means even a reply that arrives quickly is heard.
        EventBus.getDefault().register(reply);
        // The arguments follow LoginManager.login: phone, password and type 4 are given, and the
        // other two are null.
        LoginManager.getInstance().login(phone, null, PASSWORD, null, 4);
        waitFor("login of " + phone, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reply.holder != null;
            }
        });
        EventBus.getDefault().unregister(reply);
    }

    /** Hears the login's reply on the main thread, where the app's screens hear it. */
    public static class LoginReply {
        ApiResponses.LoginSuccess holder;

        /**
         * The method name follows the event bus's convention for delivery on the main thread; the
         * field is set here and read by the wait in login.
         */
        public void onEventMainThread(ApiResponses.LoginSuccess holder) {
            this.holder = holder;
        }
    }
}
