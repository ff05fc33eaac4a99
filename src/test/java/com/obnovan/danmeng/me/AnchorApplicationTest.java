/*
 * Drives the anchor application form end to end. An SMS code is requested for the phone and read
 * back from the test server. submit then fills the code field and taps submit under different
 * conditions. The form checks locally first: empty code, missing ID photo, a code one character
 * short. After that it defers to the server, and only the right code with a photo closes the
 * screen and leaves the account's verifyState at 0. The ID photo arrives through a faked
 * ACTION_PICK result that carries a file Uri.
 */
package com.obnovan.danmeng.me;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.ApplyForActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** J35: the anchor application (ApplyForActivity; no screen of the app opens it). */
@RunWith(RobolectricTestRunner.class)
public class AnchorApplicationTest {

    private static void waitForToast(final String text) {
        TestSupport.waitFor("toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private static void submit(ApplyForActivity apply, String code) {
        ((EditText) apply.findViewById(R.id.etCode)).setText(code);
        apply.findViewById(R.id.btSubmit).performClick();
    }

    @Test
    public void uploadsTheIdPhotoWithTheSmsCode() throws Exception {
        TestSupport.login("13800000006");
        final ApplyForActivity apply = Robolectric.buildActivity(ApplyForActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ApplyForActivity.class)).setup().get();

        ((EditText) apply.findViewById(R.id.etPhone)).setText("13800000006");
        apply.findViewById(R.id.btSend).performClick();
        waitForToast(apply.getString(R.string.phone_number_send_success));
        // The code comes from the server's own record, so no real SMS is involved.
        String code = TestSupport.server().lastSmsCode("13800000006");

        // the form's own checks
        submit(apply, "");
        // These toasts are asserted without waiting, so the checks run on the click itself, before
        // any request. The photo check only comes up once a code is present.
        assertEquals(apply.getString(R.string.please_enter_verify_code), ShadowToast.getTextOfLatestToast());
        submit(apply, code);
        assertEquals(apply.getString(R.string.please_select_idphoto), ShadowToast.getTextOfLatestToast());

        // the ID photo from the album
        apply.findViewById(R.id.ivIdentityCard).performClick();
        MeHelpers.latestDialog().findViewById(R.id.tvAlbum).performClick();
        // The album item must start an ACTION_PICK for result. Answering it with RESULT_OK and a
        // file Uri hands the activity a 1600×1000 PNG written to a temp file.
        ShadowActivity.IntentForResult pick = shadowOf(apply).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File photo = MeHelpers.write(File.createTempFile("idcard", ".png"), MeHelpers.png(1600, 1000));
        shadowOf(apply).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // A code one character short is refused locally, before the server is asked.
        submit(apply, code.substring(1));
        assertEquals(apply.getString(R.string.verify_code_iswrong), ShadowToast.getTextOfLatestToast());
        // a wrong code: the server's message
        submit(apply, code.equals("123456") ? "654321" : "123456");
        waitForToast("wrong or expired verification code");
        assertFalse(apply.isFinishing());

        submit(apply, code);
        TestSupport.waitFor("the upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return apply.isFinishing();
            }
        });
        // The success toast is checked only after the screen is finishing.
        assertEquals("success", ShadowToast.getTextOfLatestToast());
        assertEquals(0, MeHelpers.me().getInt("verifyState"));
    }
}
