/*
 * Walks the SMS-code screen in both its modes, sign-up and password reset, reaching it the way a
 * user does: login entrance, its phone button, then a link on the sign-in screen. Server replies
 * arrive asynchronously, so helpers poll with TestSupport.waitFor for a countdown, a toast or a
 * started screen. Local form checks answer at once after click turns the main looper. The test
 * server gives back the last code it sent to a phone and the user id behind a phone. That is how
 * successes are verified and how failures are shown to have created nothing.
 */
package com.obnovan.danmeng.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.LoginEntranceActivity;
import com.obnovan.danmeng.activity.LoginSMSActivity;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.SignInActivity;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.network.LoginManager;
import com.obnovan.danmeng.util.UserPrefs;
import com.obnovan.danmeng.view.cpb.CircularProgressButton;
import com.obnovan.danmeng.view.cpb.CountDownButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6: sign-up and J7: password reset, both with an SMS code, on the screen the sign-in screen opens. */
@RunWith(RobolectricTestRunner.class)
public class LoginSMSActivityTest {

    /**
     * Not registered on the test server, so it can sign up and receive a code.
     */
    private static final String NEW_PHONE = "13912345678";
    /**
     * Already has an account on the test server whose password is TestSupport.PASSWORD; it is used
     * for the already-registered refusal and for resets.
     */
    private static final String SEEDED_PHONE = "13800000004";
    /**
     * Not the code the server sent, so the server's verification fails with its own message.
     */
    private static final String WRONG_CODE = "000000";

    @Test
    public void signUpWithSmsCodeLogsTheNewUserIn() {
        LoginSMSActivity sms = startSms(R.id.sign_in_jump_up);
        // the form starts below the title bar and its back button
        int[] field = new int[2];
        sms.findViewById(R.id.login_up_nick).getLocationInWindow(field);
        // getLocationInWindow fills the array as x then y, so field[1] is the field's top, which
        // must not lie above the title bar's bottom.
        assertTrue(field[1] >= sms.findViewById(R.id.base_main_title).getBottom());
        type(sms, R.id.login_up_nick, "Newcomer");
        type(sms, R.id.login_up_phone, NEW_PHONE);
        CountDownButton getCode = requestCode(sms);
        // The countdown shows 60s right after the server confirms the send.
        assertEquals("60s", getCode.getText().toString());
        assertEquals(sms.getString(R.string.phone_number_send_success), ShadowToast.getTextOfLatestToast());

        // The code is read back from the test server for this phone, so the sign-up uses the real
        // code.
        type(sms, R.id.login_up_code, TestSupport.server().lastSmsCode(NEW_PHONE));
        type(sms, R.id.login_up_pwd1, "secret77");
        type(sms, R.id.login_up_pwd2, "secret77");
        click(sms.findViewById(R.id.login_up_submit));
        // The started intent is read from the application rather than this screen, because the
        // next screen need not be started by LoginSMSActivity itself.
        Intent next = waitForStarted();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(sms.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
        assertTrue(UserPrefs.isLoggedIn());
        // The logged-in user is the account the server created for the new phone, with the
        // nickname typed above.
        assertEquals(TestSupport.server().userIdByPhone(NEW_PHONE), XApplication.currentUser.getUserId());
        assertEquals("Newcomer", XApplication.currentUser.getNickName());
    }

    @Test
    public void codeButtonCountsDownSixtySecondsThenTakesTapsAgain() {
        LoginSMSActivity sms = startSms(R.id.sign_in_jump_up);
        type(sms, R.id.login_up_phone, NEW_PHONE);
        CountDownButton getCode = requestCode(sms);
        assertFalse(getCode.isEnabled());

        // Advances the main looper's clock by 30 seconds and runs every tick due in that time, so
        // the label reads 30s: 60 minus 30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("30s", getCode.getText().toString());
        assertFalse(getCode.isEnabled());

        // Another 30 seconds makes 60 in all, which ends the countdown, re-enables the button and
        // shows the finished label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(getCode.isCounting());
        assertTrue(getCode.isEnabled());
        assertEquals(sms.getString(R.string.count_down_finished_str), getCode.getText().toString());
    }

    @Test
    public void codeIsSentOnlyToAValidUnregisteredPhone() {
        LoginSMSActivity sms = startSms(R.id.sign_in_jump_up);
        CountDownButton getCode = (CountDownButton) sms.findViewById(R.id.login_up_get_smscode);
        click(getCode);
        // With an empty phone field, the first local check answers and no request is sent.
        assertEquals(sms.getString(R.string.phone_number_empty), ShadowToast.getTextOfLatestToast());
        // Ten digits, one short of the eleven in the valid phones, so the length check fails.
        type(sms, R.id.login_up_phone, "1391234567");
        click(getCode);
        assertEquals(sms.getString(R.string.phone_number_length_error), ShadowToast.getTextOfLatestToast());
        // Eleven digits but starting with 2, which the screen rejects with its phone-format
        // message.
        type(sms, R.id.login_up_phone, "23912345678");
        click(getCode);
        assertEquals(sms.getString(R.string.sign_up_phone_error), ShadowToast.getTextOfLatestToast());
        // Idles 300 ms so that a request, had one gone out, would have reached the server before
        // the null check.
        TestSupport.idle(300);
        assertNull(TestSupport.server().lastSmsCode("23912345678"));

        // a phone that has an account already: the server's message, no countdown
        type(sms, R.id.login_up_phone, SEEDED_PHONE);
        click(getCode);
        // The refusal text comes from the server, so it is awaited rather than read at once.
        TestSupport.waitFor("server's message", toastIs("this phone number is already registered"));
        // No countdown means the button is tappable again right away, and the server sent no code.
        assertFalse(getCode.isCounting());
        assertNull(TestSupport.server().lastSmsCode(SEEDED_PHONE));
    }

    @Test
    public void signUpFormChecksNicknameAndPasswordsAndShowsTheServersMessageOnAWrongCode() {
        LoginSMSActivity sms = startSms(R.id.sign_in_jump_up);
        type(sms, R.id.login_up_phone, NEW_PHONE);
        requestCode(sms);
        type(sms, R.id.login_up_code, WRONG_CODE);
        type(sms, R.id.login_up_pwd1, "secret77");
        type(sms, R.id.login_up_pwd2, "secret78");
        CircularProgressButton submit = (CircularProgressButton) sms.findViewById(R.id.login_up_submit);
        // The nickname is checked before the passwords, so this first tap fails on the empty
        // nickname even though the passwords also differ.
        click(submit);
        assertEquals(sms.getString(R.string.nick_name_empty), ShadowToast.getTextOfLatestToast());
        type(sms, R.id.login_up_nick, "Newcomer");
        click(submit);
        assertEquals(sms.getString(R.string.pwd_not_equals), ShadowToast.getTextOfLatestToast());
        // A local refusal leaves the button out of its progress state.
        assertFalse(submit.isProgressing());

        type(sms, R.id.login_up_pwd2, "secret77");
        click(submit);
        // Only with a nickname and matching passwords does the form reach the server, which
        // rejects WRONG_CODE.
        TestSupport.waitFor("server's message", toastIs("wrong or expired verification code"));
        assertFalse(submit.isProgressing());
        assertNull(shadowOf(sms).getNextStartedActivity());
        // After the rejection the server holds no account for the phone, and nothing was saved as
        // logged in.
        assertNull(TestSupport.server().userIdByPhone(NEW_PHONE));
        assertFalse(UserPrefs.isLoggedIn());
    }

    @Test
    public void forgottenPasswordIsResetWithSmsCode() {
        final LoginSMSActivity sms = startSms(R.id.sign_in_forgot_pwd);
        // Reset mode hides the nickname field; the rest of the form is shared with sign-up.
        assertEquals(View.GONE, sms.findViewById(R.id.login_up_nick).getVisibility());
        type(sms, R.id.login_up_phone, SEEDED_PHONE);
        requestCode(sms);
        type(sms, R.id.login_up_code, TestSupport.server().lastSmsCode(SEEDED_PHONE));
        type(sms, R.id.login_up_pwd1, "newpass1");
        type(sms, R.id.login_up_pwd2, "newpass1");
        click(sms.findViewById(R.id.login_up_submit));
        // On success the screen finishes, so the wait polls isFinishing; sms is final so the
        // anonymous class can capture it.
        TestSupport.waitFor("reset", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sms.isFinishing();
            }
        });
        assertEquals(sms.getString(R.string.sign_in_reset_success), ShadowToast.getTextOfLatestToast());

        // Signing in with the new password shows that the reset was stored.
        assertSignsIn("newpass1");
    }

    @Test
    public void resetWithAWrongCodeShowsTheServersMessageAndKeepsThePassword() {
        final LoginSMSActivity sms = startSms(R.id.sign_in_forgot_pwd);
        type(sms, R.id.login_up_phone, SEEDED_PHONE);
        requestCode(sms);
        type(sms, R.id.login_up_code, WRONG_CODE);
        type(sms, R.id.login_up_pwd1, "newpass1");
        type(sms, R.id.login_up_pwd2, "newpass1");
        CircularProgressButton submit = (CircularProgressButton) sms.findViewById(R.id.login_up_submit);
        click(submit);
        TestSupport.waitFor("server's message", toastIs("wrong or expired verification code"));
        assertFalse(sms.isFinishing());
        assertFalse(submit.isProgressing());
        // The old seeded password still works after the rejected reset.
        assertSignsIn(TestSupport.PASSWORD);
    }

    /** The seeded phone signs in with this password: the sign-in screen (still open below) goes on to Main. */
    private static void assertSignsIn(String password) {
        // Logs in through LoginManager directly instead of through the form. The result arrives
        // asynchronously, hence the waitForStarted below.
        LoginManager.getInstance().login(SEEDED_PHONE, null, password, null, 4);
        Intent next = waitForStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(TestSupport.server().userIdByPhone(SEEDED_PHONE), XApplication.currentUser.getUserId());
    }

    /** Login entrance, its phone button, then the sign-in screen's sign-up or forgot-password link. */
    private static LoginSMSActivity startSms(int link) {
        // The entrance is built from an explicit intent, as for a user who is not logged in.
        LoginEntranceActivity entrance = Robolectric.buildActivity(LoginEntranceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginEntranceActivity.class)).setup().get();
        click(entrance.findViewById(R.id.sign_up_phone));
        // Each step takes the intent the previous screen started and builds the next activity from
        // it, so whatever the link put into the intent reaches LoginSMSActivity.
        Intent intent = shadowOf(entrance).getNextStartedActivity();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        click(signIn.findViewById(link));
        intent = shadowOf(signIn).getNextStartedActivity();
        return Robolectric.buildActivity(LoginSMSActivity.class, intent).setup().get();
    }

    /** Taps "get code" and waits for the countdown that the server's answer starts. */
    private static CountDownButton requestCode(LoginSMSActivity sms) {
        final CountDownButton getCode = (CountDownButton) sms.findViewById(R.id.login_up_get_smscode);
        // The countdown starts only after the server accepts, so polling isCounting both waits for
        // the send and confirms it.
        click(getCode);
        TestSupport.waitFor("code sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return getCode.isCounting();
            }
        });
        return getCode;
    }

    private static Callable<Boolean> toastIs(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest toast is compared, so a match that was later replaced by another
                // toast does not count.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    /** The next screen started (by any screen of the app). */
    private static Intent waitForStarted() {
        final Intent[] next = new Intent[1];
        TestSupport.waitFor("next screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reads from the application's shadow, so starts from any activity are seen; the
                // call removes the intent it returns.
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    private static void type(Activity activity, int id, String text) {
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
