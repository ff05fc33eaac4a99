/*
 * Covers the two ways a session ends: the exit item in settings, and an expired access token found
 * by a request. Both start from startMain, which signs a seeded phone in and waits for the chat
 * client to connect. Each test then checks that the preferences, the in-memory user and the chat
 * connection are cleared and that the login entrance is started. The settings path hands back to
 * MainActivity with a new intent, which the test delivers by hand through the activity controller.
 */
package com.obnovan.danmeng.start;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.LoginEntranceActivity;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.MySettingActivity;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.util.ImHelper;
import com.obnovan.danmeng.util.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8: logging out from the settings, and being logged out when the access token has expired. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    /**
     * A phone with an account on the test server, signed in by TestSupport.login.
     */
    private static final String PHONE = "13800000006";

    @Test
    public void settingsExitLogsOutAndShowsTheLoginEntrance() {
        ActivityController<MainActivity> main = startMain();
        // The me tab is opened first so that its settings row can be clicked.
        click(main.get().findViewById(R.id.img_self));
        click(main.get().findViewById(R.id.layout_my_setting));
        // nextStarted removes the intent it returns, so each call yields the following screen.
        Intent intent = nextStarted();
        assertEquals(MySettingActivity.class.getName(), intent.getComponent().getClassName());
        MySettingActivity settings = Robolectric.buildActivity(MySettingActivity.class, intent).setup().get();

        click(settings.findViewById(R.id.setting_exit));
        // The exit item asks for confirmation first; the positive button performs the logout.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(settings.isFinishing());
        assertFalse(UserPrefs.isLoggedIn());
        intent = nextStarted();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

        // The intent for the existing Main is delivered through its controller; Main answers by
        // opening the entrance and finishing.
        main.newIntent(intent);
        assertEquals(LoginEntranceActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.get().isFinishing());
        // Logging out also clears the chat user, disconnects the client and removes the saved chat
        // token from ImHelper's preferences.
        assertNull(RongIMClient.getInstance().getCurrentUserId());
        assertEquals(ConnectionStatus.DISCONNECTED, RongIMClient.getInstance().getCurrentConnectionStatus());
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences(ImHelper.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(ImHelper.KEY_TOKEN, null));
    }

    @Test
    public void expiredTokenLogsOutAndShowsTheLoginEntrance() throws Exception {
        ActivityController<MainActivity> main = startMain();
        // The server invalidates the session while the app still holds the old token.
        TestSupport.server().expireSession(XApplication.currentUser.getUserId());
        // the user comes back to the app: the me tab asks for the balance with the old token
        main.pause().stop().restart().start().resume();
        TestSupport.waitFor("login entrance", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peekNextStartedActivity leaves the intent queued, so repeated polls do not
                // consume it before it matches.
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                return next != null && LoginEntranceActivity.class.getName().equals(next.getComponent().getClassName());
            }
        });
        assertTrue(main.get().isFinishing());
        assertFalse(UserPrefs.isLoggedIn());
        // The in-memory user object remains, but its id is cleared.
        assertNull(XApplication.currentUser.getUserId());
        // each failing request starts the entrance again: its launch mode keeps one screen
        Context app = RuntimeEnvironment.getApplication();
        // The launch mode is read from the manifest through the package manager.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager()
                .getActivityInfo(new ComponentName(app, LoginEntranceActivity.class), 0).launchMode);

        // Main is taken through destroy before the chat status is checked, so teardown must also
        // leave the client disconnected.
        main.pause().stop().destroy();
        assertEquals(ConnectionStatus.DISCONNECTED, RongIMClient.getInstance().getCurrentConnectionStatus());
    }

    /** A logged-in user on the main screen, connected to the chat service. */
    private static ActivityController<MainActivity> startMain() {
        // Signs the phone in before Main is built, so Main starts as for a logged-in user.
        TestSupport.login(PHONE);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        // Main connects the chat client asynchronously; waiting for CONNECTED gives the later
        // DISCONNECTED checks a real change to observe.
        TestSupport.waitFor("chat connection", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RongIMClient.getInstance().getCurrentConnectionStatus() == ConnectionStatus.CONNECTED;
            }
        });
        return main;
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A click, then a turn of the main looper (ButterKnife takes no new click before it). */
    private static void click(View view) {
        // performClick returns false when no listener is attached, so a wrong id or an unbound
        // view fails here.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
