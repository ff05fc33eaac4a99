/*
 * Tests the phone-and-password sign-in screen reached from the login entrance's phone button. A
 * correct password opens Main and saves the login. A wrong one shows the server's message through
 * repeated attempts, and the screen stays open. An empty or short password is refused locally with
 * no request. Server answers come asynchronously, so outcomes are awaited with
 * TestSupport.waitFor, while local checks are read right after click turns the main looper.
 */
package com.obnovan.danmeng.start;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.LoginEntranceActivity;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.SignInActivity;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.util.UserPrefs;
import com.obnovan.danmeng.view.cpb.CircularProgressButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5: phone and password sign-in, opened from the login entrance. */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    /**
     * A phone with an account on the test server whose password is TestSupport.PASSWORD.
     */
    private static final String PHONE = "13800000003";

    @Test
    public void phoneAndPasswordSignInOpensMain() {
        final SignInActivity signIn = startSignIn();
        // the form starts below the title bar and its back button
        int[] field = new int[2];
        signIn.findViewById(R.id.edittext_phone_number).getLocationInWindow(field);
        // getLocationInWindow fills the array as x then y; the field's top must not lie above the
        // title bar's bottom.
        assertTrue(field[1] >= signIn.findViewById(R.id.base_main_title).getBottom());
        type(signIn, R.id.edittext_phone_number, PHONE);
        type(signIn, R.id.edittext_password, TestSupport.PASSWORD);
        click(signIn.findViewById(R.id.sign_in_submit_btn));
        TestSupport.waitFor("Main", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The screen finishes after it starts Main, so finishing is the signal to wait
                // for; the intent is then read from this screen's shadow.
                return signIn.isFinishing();
            }
        });
        assertEquals(MainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        assertTrue(UserPrefs.isLoggedIn());
        // The logged-in user is the server's account for this phone.
        assertEquals(TestSupport.server().userIdByPhone(PHONE), XApplication.currentUser.getUserId());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        final SignInActivity signIn = startSignIn();
        type(signIn, R.id.edittext_phone_number, PHONE);
        // Six characters, so it passes the local length check and reaches the server, which
        // rejects it.
        type(signIn, R.id.edittext_password, "654321");
        final CircularProgressButton submit = (CircularProgressButton) signIn.findViewById(R.id.sign_in_submit_btn);
        click(submit);
        // The first server answer is awaited on its own, before the retries are counted.
        TestSupport.waitFor("error message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "wrong phone number or password".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // the screen tries the same login three times more (each answer shown), then gives up
        TestSupport.waitFor("retries", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends once at least five toasts have been shown in all.
                return ShadowToast.shownToastCount() >= 5;
            }
        });
        // A further 300 ms of idling lets any later attempt show before the checks that the screen
        // has stopped on the server's message.
        TestSupport.idle(300);
        assertEquals("wrong phone number or password", ShadowToast.getTextOfLatestToast());
        assertFalse(submit.isProgressing());
        assertFalse(signIn.isFinishing());
        // No screen was started and nothing was saved as logged in, so the failed attempts left no
        // session.
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertFalse(UserPrefs.isLoggedIn());
    }

    @Test
    public void passwordMustBeGivenAndAtLeastSixLong() {
        SignInActivity signIn = startSignIn();
        CircularProgressButton submit = (CircularProgressButton) signIn.findViewById(R.id.sign_in_submit_btn);
        type(signIn, R.id.edittext_phone_number, PHONE);
        // With the phone set and the password empty, the empty check answers first.
        click(submit);
        assertEquals(signIn.getString(R.string.pwd_empty), ShadowToast.getTextOfLatestToast());
        // Five characters, one under the minimum of six, so pwd_not_long is shown instead of a
        // request being sent.
        type(signIn, R.id.edittext_password, "12345");
        click(submit);
        assertEquals(signIn.getString(R.string.pwd_not_long), ShadowToast.getTextOfLatestToast());
        assertFalse(submit.isProgressing());
        // Idles 500 ms so that a request, had one been sent, would have had time to start Main
        // before the null check.
        TestSupport.idle(500);
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertFalse(UserPrefs.isLoggedIn());
    }

    /** The entrance's phone button opens the sign-in screen. */
    private static SignInActivity startSignIn() {
        LoginEntranceActivity entrance = Robolectric.buildActivity(LoginEntranceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginEntranceActivity.class)).setup().get();
        click(entrance.findViewById(R.id.sign_up_phone));
        // The entrance's started intent is used as given, so the sign-in screen receives whatever
        // the entrance put in it.
        Intent intent = shadowOf(entrance).getNextStartedActivity();
        return Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
    }

    private static void type(SignInActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** A click, then a turn of the main looper (ButterKnife takes no new click before it). */
    private static void click(View view) {
        // performClick returns false when no click listener is attached, so a wrong id or an
        // unbound view fails here.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
