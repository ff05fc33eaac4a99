/*
 * Robolectric tests of the splash screen reached from the guide screen, checking which screen
 * follows it for a new user, a restored user, the skip button and a tap on the launch picture.
 * Every test enters through startSplash, waits through TestSupport for the server's launch action
 * or chat token, and moves the main looper's clock by hand to fire the three-second timer.
 * assertStarted takes one recorded intent per call, so calls in a row read the started screens
 * from the most recent back.
 */
package com.obnovan.danmeng.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.AdvertisementActivity;
import com.obnovan.danmeng.activity.GuideActivity;
import com.obnovan.danmeng.activity.LoginEntranceActivity;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.SplashActivity;
import com.obnovan.danmeng.activity.UserPageActivity;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.bean.User;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.util.ImHelper;
import com.obnovan.danmeng.util.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2: the splash after the guide, with the launch action from the server. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** The seeded anchor whose live has the most viewers: the launch action promotes it. */
    private static final String TOP_ANCHOR_PHONE = "13800000001";

    /**
     * With no login stored, the timer leads to the login entrance, and nothing may start before
     * the full 3000 ms have passed.
     */
    @Test
    public void newUserSeesTheLaunchPictureThenTheLoginEntranceAfterThreeSeconds() {
        final SplashActivity splash = startSplash();
        final SimpleDraweeView picture = (SimpleDraweeView) splash.findViewById(R.id.draweeView);
        // A controller appears on the picture only once the launch action has come back from the
        // server and been applied.
        TestSupport.waitFor("launch picture", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return picture.getController() != null;
            }
        });
        // The expected cover path uses the server's id for the anchor with the most viewers,
        // because the launch action points at that anchor's live.
        String anchorId = TestSupport.server().userIdByPhone(TOP_ANCHOR_PHONE);
        assertTrue(picture.getController().toString(),
                picture.getController().toString().contains("res/cover/" + anchorId + ".png"));
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Advancing the main looper by 3000 ms runs the splash's delayed step without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertStarted(splash, LoginEntranceActivity.class);
        assertTrue(splash.isFinishing());
        // The picture keeps loading after the splash has started leaving, so this waits for the
        // image itself.
        TestSupport.waitFor("the picture shown", () -> picture.getHierarchy().hasImage());
    }

    @Test
    public void storedUserSurvivesARestartAndGoesToMain() {
        TestSupport.login("13800000006");
        String userId = XApplication.currentUser.getUserId();
        // a restart: the process's memory is gone, the app starts again from what it stored
        XApplication.currentUser = new User();
        UserPrefs.prefs = null;
        XApplication.currentUser = UserPrefs.loadUser();

        SplashActivity splash = startSplash();
        assertEquals(userId, XApplication.currentUser.getUserId());
        // the restored id and token are good with the server: the splash's chat client gets its token
        TestSupport.waitFor("chat token", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chatToken() != null;
            }
        });
        // The server maps the stored chat token back to the same id, which shows that the restored
        // access data was accepted.
        assertEquals(userId, TestSupport.server().userIdOfChatToken(chatToken()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertStarted(splash, MainActivity.class);
    }

    @Test
    public void skipButtonLeavesAtOnceAndTheTimerDoesNotFireAgain() {
        // The tap leads on at once, and after a further 3000 ms no second screen is recorded, so
        // the timer must not start one.
        SplashActivity splash = startSplash();
        splash.findViewById(R.id.iv_jump_to_main).performClick();
        assertStarted(splash, LoginEntranceActivity.class);
        assertTrue(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void adOfALiveOpensTheAnchorsPageOverMain() {
        final SplashActivity splash = startSplash();
        waitForLaunchAction(splash);
        splash.findViewById(R.id.draweeView).performClick();
        // Opening the anchor's page waits on a server answer, so the test waits for the splash to
        // finish rather than reading intents straight away.
        TestSupport.waitFor("user page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.isFinishing();
            }
        });
        // the last started is on top: the user page over Main
        assertStarted(splash, UserPageActivity.class);
        assertStarted(splash, MainActivity.class);
        // UserManager.currentUser holds the anchor whose page opens, which here must be the top
        // anchor.
        assertEquals(TestSupport.server().userIdByPhone(TOP_ANCHOR_PHONE), UserManager.currentUser.getUserId());
    }

    @Test
    public void adOfAnAnnouncementOpensItsPageOverTheLaunchScreen() {
        // Ending the lives of these seeded anchors leaves no live to promote, so the launch action
        // becomes an announcement.
        for (String phone : new String[]{"13800000001", "13800000002", "13800000003", "13800000005"}) {
            TestSupport.server().endLive(TestSupport.server().userIdByPhone(phone));
        }
        SplashActivity splash = startSplash();
        waitForLaunchAction(splash);
        splash.findViewById(R.id.draweeView).performClick();
        // The ad page is read before LoginEntranceActivity, so it was started after it and sits
        // above it.
        Intent ad = shadowOf(splash).getNextStartedActivity();
        assertEquals(AdvertisementActivity.class.getName(), ad.getComponent().getClassName());
        assertTrue(ad.getStringExtra("content_url"), ad.getStringExtra("content_url").endsWith("page/announce/1"));
        assertStarted(splash, LoginEntranceActivity.class);
        assertTrue(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /**
     * GuideActivity is set up twice; only the intent the second run starts is used to launch the
     * splash, with whatever extras it carries.
     */
    private static SplashActivity startSplash() {
        Robolectric.buildActivity(GuideActivity.class).setup();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        Intent intent = shadowOf(guide).getNextStartedActivity();
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /**
     * A non-null controller on the picture is the sign used here that the launch action has
     * arrived, so a tap on the picture acts on it.
     */
    private static void waitForLaunchAction(final SplashActivity splash) {
        TestSupport.waitFor("launch action", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((SimpleDraweeView) splash.findViewById(R.id.draweeView)).getController() != null;
            }
        });
    }

    /**
     * Reads the token that ImHelper stores in its own shared preferences; it stays null until the
     * chat client has been given one.
     */
    private static String chatToken() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(ImHelper.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(ImHelper.KEY_TOKEN, null);
    }

    /**
     * A missing intent compares as null against the expected class name, so the test fails with
     * both names shown instead of throwing.
     */
    private static void assertStarted(Activity from, Class<? extends Activity> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next == null ? null : next.getComponent().getClassName());
    }
}
