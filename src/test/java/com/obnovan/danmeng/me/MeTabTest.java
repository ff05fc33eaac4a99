/*
 * Checks the me tab of the main screen for two seeded accounts. For a verified account it checks
 * the profile fields, counts, balance and top-contributor avatars, and that the apply entry shows
 * a toast instead of opening a screen. For an unverified account it checks that each entry of the
 * tab starts its expected activity. Profile and balance arrive asynchronously, so they are awaited
 * first and the other fields are then read once.
 */
package com.obnovan.danmeng.me;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.AdvertisementActivity;
import com.obnovan.danmeng.activity.ContributionListActivity;
import com.obnovan.danmeng.activity.DiamondActivity;
import com.obnovan.danmeng.activity.EditDataActivity;
import com.obnovan.danmeng.activity.FansActivity;
import com.obnovan.danmeng.activity.FocusActivity;
import com.obnovan.danmeng.activity.GiftBagActivity;
import com.obnovan.danmeng.activity.IncomeActivity;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.MySettingActivity;
import com.obnovan.danmeng.activity.UserVerifyActivity;
import com.obnovan.danmeng.activity.VideoActivity;
import com.obnovan.danmeng.activity.XApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J30: the me tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    /**
     * Reads a TextView's current text as a String, for exact comparison.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsProfileCountsBalanceVerificationAndTopContributors() {
        // 小美: verified anchor, 300 diamonds, 2 fans, 1 follow, 1 replay, gifts from 小王 and 路人甲
        final MainActivity main = MeHelpers.openMeTab("13800000001").get();
        // Waits on both the name and the balance, so the assertions that follow read a filled-in
        // tab.
        TestSupport.waitFor("profile and balance", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(main, R.id.tvUsername).equals("小美") && text(main, R.id.tvMydiamond).equals("300");
            }
        });
        // The shown id is the id label directly followed by the account's display number.
        assertEquals(main.getString(R.string.id) + "880001", text(main, R.id.tvShowId));
        assertEquals("每晚八点不见不散", text(main, R.id.tvDescription));
        assertEquals("2", text(main, R.id.tvFans));
        assertEquals("1", text(main, R.id.tvFocus));
        assertEquals("1", text(main, R.id.tvVideo));
        // This account has given nothing, so the sent line is the label followed by 0.
        assertEquals(main.getString(R.string.send1) + "0", text(main, R.id.tvSendDiamonds));
        assertEquals(main.getString(R.string.authenticated), text(main, R.id.tvVerifyState));
        assertTrue(text(main, R.id.tvMylevel).startsWith("LV."));
        // Only two users have given gifts, so only the first two avatar slots get drawables and
        // the third stays null.
        TestSupport.waitFor("the two contributors' avatars", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) main.findViewById(R.id.ivOne)).getDrawable() != null
                        && ((ImageView) main.findViewById(R.id.ivTwo)).getDrawable() != null;
            }
        });
        assertNull(((ImageView) main.findViewById(R.id.ivThree)).getDrawable());

        // a verified user's "apply" entry only says so
        main.findViewById(R.id.layout_my_applyfor).performClick();
        // A verified account gets a toast instead of a new screen, so no start is recorded.
        assertEquals(main.getString(R.string.activity_user_verify_success_status_text), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void eachEntryOpensItsScreen() {
        // 小王 has given 520 + 66 of his 5000 diamonds, and is not verified: the apply entry opens the verification
        final MainActivity main = MeHelpers.openMeTab("13800000006").get();
        TestSupport.waitFor("profile and balance", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The balance is 5000 − 520 − 66 = 4414.
                return text(main, R.id.tvUsername).equals("小王") && text(main, R.id.tvMydiamond).equals("4414");
            }
        });
        // The sent total is 520 + 66 = 586.
        assertEquals(main.getString(R.string.send1) + "586", text(main, R.id.tvSendDiamonds));
        // With no signature set, the description shows the edit-signature prompt.
        assertEquals(main.getString(R.string.edit_signature), text(main, R.id.tvDescription));
        assertEquals(main.getString(R.string.unauthorized), text(main, R.id.tvVerifyState));
        // entries and screens are parallel arrays: a click on entries[i] must start screens[i], so
        // both must keep the same length and order.
        int[] entries = {R.id.modify_info, R.id.rl_Contributionlist, R.id.click_video, R.id.click_focus, R.id.click_fans,
                R.id.layout_my_diamond, R.id.layout_my_level, R.id.layout_my_income, R.id.layout_my_applyfor,
                R.id.layout_my_redEnvelope, R.id.layout_my_setting};
        Class<?>[] screens = {EditDataActivity.class, ContributionListActivity.class, VideoActivity.class,
                FocusActivity.class, FansActivity.class, DiamondActivity.class, AdvertisementActivity.class,
                IncomeActivity.class, UserVerifyActivity.class, GiftBagActivity.class, MySettingActivity.class};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            // Each Intent is consumed here, and the started screens are only recorded, not opened.
            // So each pass sees only its own click's start, and the main screen stays in front for
            // the next click.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertNotNull("entry " + i, next);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            if (entries[i] == R.id.rl_Contributionlist) {
                // The contribution list is opened for the logged-in user's own id.
                assertEquals(XApplication.currentUser.getUserId(), next.getStringExtra("uid"));
            }
            if (entries[i] == R.id.layout_my_level) {
                // The level entry opens a web page whose address carries the user's id and token
                // plus fixed query parameters.
                assertEquals("http://api.live.example/liveService/user/experienceLevel/" + XApplication.currentUser.getUserId()
                        + "/" + XApplication.currentUser.getAccessToken() + "?vc=2.3.2&ai=Android", next.getStringExtra("content_url"));
            }
        }
    }
}
