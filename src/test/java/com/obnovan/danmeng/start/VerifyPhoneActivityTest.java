/*
 * Robolectric tests of binding a new phone number to a logged-in user on VerifyPhoneActivity with
 * an SMS code. Each test logs the seeded user in and builds the screen through startVerify, fills
 * fields with type, and reads the sent code and the phone binding back from TestSupport.server().
 * The @After teardown uses the controller that startVerify stores, so every test must call
 * startVerify first.
 */
package com.obnovan.danmeng.start;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.VerifyPhoneActivity;
import com.obnovan.danmeng.activity.XApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J9: binding a phone number with an SMS code (before a withdrawal). */
@RunWith(RobolectricTestRunner.class)
public class VerifyPhoneActivityTest {

    private static final String USER_PHONE = "13800000006";
    private static final String NEW_PHONE = "13987654321";

    private ActivityController<VerifyPhoneActivity> screen;
    private VerifyPhoneActivity verify;

    /**
     * screen is only set by startVerify, so a test that skips it leaves nothing to tear down.
     */
    @After
    public void closeScreen() {
        // the countdown runs on a timer thread of the screen's own, which ends with the screen
        screen.pause().stop().destroy();
    }

    @Test
    public void smsCodeBindsTheNewPhoneToTheUser() {
        startVerify();
        type(R.id.etPhone, NEW_PHONE);
        sendCode();
        assertEquals(verify.getString(R.string.phone_number_send_success), ShadowToast.getTextOfLatestToast());

        // The code is the one the server recorded for the last SMS to this phone, so a correct
        // code is typed without reading a message.
        type(R.id.etCode, TestSupport.server().lastSmsCode(NEW_PHONE));
        verify.findViewById(R.id.btSubmit).performClick();
        TestSupport.waitFor("bound", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return verify.isFinishing();
            }
        });
        assertEquals("phone number " + NEW_PHONE + " is bound", ShadowToast.getTextOfLatestToast());
        // After binding, the server maps the new phone to the logged-in user's id.
        assertEquals(XApplication.currentUser.getUserId(), TestSupport.server().userIdByPhone(NEW_PHONE));
    }

    @Test
    public void formChecksPhoneAndSixCharacterCodeAndShowsTheServersMessage() {
        startVerify();
        // Ten digits fail the local length check, and after 300 ms of idling no code is recorded
        // for that number, showing no request left the screen.
        type(R.id.etPhone, "1398765432");
        verify.findViewById(R.id.btSend).performClick();
        assertEquals(verify.getString(R.string.phone_number_length_error), ShadowToast.getTextOfLatestToast());
        TestSupport.idle(300);
        assertNull(TestSupport.server().lastSmsCode("1398765432"));

        type(R.id.etPhone, NEW_PHONE);
        sendCode();
        // With no code, the screen asks for one; five characters fail the six-character check;
        // only "000000" reaches the server, which refuses it.
        verify.findViewById(R.id.btSubmit).performClick();
        assertEquals(verify.getString(R.string.please_enter_verify_code), ShadowToast.getTextOfLatestToast());
        type(R.id.etCode, "12345");
        verify.findViewById(R.id.btSubmit).performClick();
        assertEquals(verify.getString(R.string.verify_code_iswrong), ShadowToast.getTextOfLatestToast());

        type(R.id.etCode, "000000");
        verify.findViewById(R.id.btSubmit).performClick();
        TestSupport.waitFor("server's message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "wrong or expired verification code".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A refused code leaves the screen open and the phone unbound.
        assertFalse(verify.isFinishing());
        assertNull(TestSupport.server().userIdByPhone(NEW_PHONE));
    }

    /** A logged-in user on the screen, opened as the income screen opens it. */
    private void startVerify() {
        TestSupport.login(USER_PHONE);
        screen = Robolectric.buildActivity(VerifyPhoneActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VerifyPhoneActivity.class)).setup();
        verify = screen.get();
    }

    /** Taps send and waits for the countdown that the server's answer starts. */
    private void sendCode() {
        final Button send = (Button) verify.findViewById(R.id.btSend);
        send.performClick();
        TestSupport.waitFor("countdown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "60s".equals(send.getText().toString());
            }
        });
        assertFalse(send.isClickable());
        assertTrue(TestSupport.server().lastSmsCode(NEW_PHONE) != null);
    }

    private void type(int id, String text) {
        ((EditText) verify.findViewById(id)).setText(text);
    }
}
