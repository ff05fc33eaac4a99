/*
 * Covers real-name verification as it is opened from the me tab's apply row. open follows that
 * row, asserts the started intent targets UserVerifyActivity and builds the screen from that same
 * intent, returning the controller so a test can drive the lifecycle. fill types the three fields
 * and taps verify. Malformed input is refused at once with a toast, while well-formed input goes
 * to the server, whose answer is awaited and then read back from the user record through
 * MeHelpers.me.
 */
package com.obnovan.danmeng.me;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.UserVerifyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J34: real-name verification (UserVerifyActivity, as the me tab opens it). */
@RunWith(RobolectricTestRunner.class)
public class VerifyTest {

    /** The me tab's apply entry of a user not verified yet. */
    private static ActivityController<UserVerifyActivity> open() {
        MainActivity main = MeHelpers.openMeTab("13800000006").get();
        main.findViewById(R.id.layout_my_applyfor).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UserVerifyActivity.class.getName(), next.getComponent().getClassName());
        // Built from the captured intent, so the screen gets whatever extras the me tab put on it.
        return Robolectric.buildActivity(UserVerifyActivity.class, next).setup();
    }

    /**
     * Sets all three fields on every call, so each submit checks exactly the values given.
     */
    private static void fill(UserVerifyActivity a, String name, String phone, String id) {
        ((EditText) a.findViewById(R.id.edt_name)).setText(name);
        ((EditText) a.findViewById(R.id.edt_number)).setText(phone);
        ((EditText) a.findViewById(R.id.edt_id)).setText(id);
        a.findViewById(R.id.btn_verify).performClick();
    }

    private static void waitForToast(final String text) {
        TestSupport.waitFor("toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void verifiesNamePhoneAndIdNumber() throws Exception {
        final UserVerifyActivity verify = open().get();
        fill(verify, "王小明", "13800000006", "11010519491231002X");
        TestSupport.waitFor("the verified view", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return verify.findViewById(R.id.lyt_verify).getVisibility() == View.GONE;
            }
        });
        assertEquals(verify.getString(R.string.activity_user_verify_success_status_text),
                ((TextView) verify.findViewById(R.id.txt_info)).getText().toString());
        assertEquals(1, MeHelpers.me().getInt("verifyState"));
    }

    @Test
    public void eachFieldIsCheckedAndTheServersRefusalShown() throws Exception {
        ActivityController<UserVerifyActivity> controller = open();
        UserVerifyActivity verify = controller.get();
        // A one-character name fails the local check. The toast is read with no wait, which shows
        // no request was needed.
        fill(verify, "王", "13800000006", "11010519491231002X");
        assertEquals(verify.getString(R.string.activity_user_verify_name_error), ShadowToast.getTextOfLatestToast());
        // A ten-digit phone number is refused before any request.
        fill(verify, "王小明", "2380000000", "11010519491231002X");
        assertEquals(verify.getString(R.string.activity_user_verify_number_error), ShadowToast.getTextOfLatestToast());
        // A sixteen-character ID is refused locally.
        fill(verify, "王小明", "13800000006", "1101051949123100");
        assertEquals(verify.getString(R.string.activity_user_verify_id_error), ShadowToast.getTextOfLatestToast());
        // a well-formed number whose check digit is wrong: the server says no
        fill(verify, "王小明", "13800000006", "110105194912310021");
        // This toast text comes from the server's answer, so it has to be awaited.
        waitForToast("the ID number does not check out");
        assertEquals(View.VISIBLE, verify.findViewById(R.id.lyt_verify).getVisibility());
        // A refusal stores verifyState 2, while the success test expects 1.
        assertEquals(2, MeHelpers.me().getInt("verifyState"));

        // leaving for another screen and coming back keeps one back button
        controller.pause().stop().restart().resume();
        ViewGroup title = (ViewGroup) verify.findViewById(R.id.base_main_title);
        // The title bar's first child holds the back button. Restarting must not add a second one,
        // so the count stays at 1.
        assertEquals(1, ((ViewGroup) title.getChildAt(0)).getChildCount());
    }
}
