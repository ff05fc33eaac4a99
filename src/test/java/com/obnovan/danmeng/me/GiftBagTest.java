/*
 * Checks exchange-code redemption on the gift bag screen against the server's diamond balance and
 * its list of unused codes. One valid code is redeemed first. The same code, an unknown code and a
 * code of the wrong length must then each give their own toast and leave the balance unchanged.
 */
package com.obnovan.danmeng.me;

import android.widget.EditText;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.GiftBagActivity;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.XApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J38: the gift bag (GiftBagActivity, as the me tab opens it) redeems an exchange code once. */
@RunWith(RobolectricTestRunner.class)
public class GiftBagTest {

    private static void redeem(final GiftBagActivity bag, String code, final String toast) {
        // Reset so the wait matches only the toast this tap produces, and not one left by the
        // previous redeem.
        ShadowToast.reset();
        ((EditText) bag.findViewById(R.id.etGiftBagKey)).setText(code);
        bag.findViewById(R.id.btnReceive).performClick();
        TestSupport.waitFor("toast " + toast, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return toast.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // the button takes one tap a second
        TestSupport.idle(1000);
    }

    @Test
    public void aCodeIsRedeemedOnceAndWrongCodesAreNamed() {
        MainActivity main = MeHelpers.openMeTab("13800000006").get();
        String me = XApplication.currentUser.getUserId();
        int before = TestSupport.server().diamonds(me);
        // Takes whichever unused code the server lists first, so the test names no particular
        // code.
        String code = TestSupport.server().unusedExchangeCodes().get(0);
        GiftBagActivity bag = MeHelpers.follow(main, R.id.layout_my_redEnvelope, GiftBagActivity.class);

        redeem(bag, code, "领取成功");
        int after = TestSupport.server().diamonds(me);
        assertTrue(after > before);
        // A redeemed code must leave the unused list, which is why the same code is refused in the
        // next step.
        assertFalse(TestSupport.server().unusedExchangeCodes().contains(code));

        redeem(bag, code, "兑换码已经被兑换");
        redeem(bag, "ZZZZ0000", "兑换码有误");
        redeem(bag, "ABC", "兑换码长度有误");
        // None of the three refused codes may change the balance recorded right after the
        // successful redeem.
        assertEquals(after, TestSupport.server().diamonds(me));
    }
}
