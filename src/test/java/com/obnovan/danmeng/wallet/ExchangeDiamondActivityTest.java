/*
 * Robolectric tests of ExchangeDiamondActivity, where xiubi are spent on diamond packages.
 * openExchange logs in a seeded anchor with 265 xiubi, taps exchange on IncomeActivity, builds the
 * screen from that intent and waits for the list and balance. tap clicks a package and returns the
 * newest alert dialog; the tests confirm or cancel it and compare the screen's xiubi text with the
 * server's xiubi and diamond counts.
 */
package com.obnovan.danmeng.wallet;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.AdvertisementActivity;
import com.obnovan.danmeng.activity.ExchangeDiamondActivity;
import com.obnovan.danmeng.activity.IncomeActivity;
import com.obnovan.danmeng.activity.XApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** J43: exchanging xiubi (show coins) for diamonds (trade/buyDiamonds, pay type 4). */
@RunWith(RobolectricTestRunner.class)
public class ExchangeDiamondActivityTest {

    @Test
    public void exchangeTakesXiubiGivesDiamondsAndShowsTheNewBalance() {
        final ExchangeDiamondActivity screen = openExchange();
        String me = XApplication.currentUser.getUserId();
        ListView list = (ListView) screen.findViewById(R.id.listview);
        // Five packages are expected; row 2 gives 150 diamonds for 100 xiubi.
        assertEquals(5, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("150", ((TextView) row.findViewById(R.id.tv_diamond_num)).getText().toString());
        assertEquals("100" + str(R.string.xiubi), ((TextView) row.findViewById(R.id.tv_buy_diamond)).getText().toString());

        AlertDialog confirm = tap(list, 2);
        // The confirm message is built from string resources around the price and diamond count of
        // the row tapped.
        assertEquals(str(R.string.use) + "100" + str(R.string.xiubi) + str(R.string.exchange) + "150" + str(R.string.diamond1),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 265 xiubi minus the 100 spent leaves 165, shown once the server's answer is applied.
        TestSupport.waitFor("the new balance", () -> "165".equals(remaining(screen)));
        TestSupport.idle(100);
        assertEquals(165, TestSupport.server().xiubi(me));
        // 450 is the starting 300 diamonds plus the package's 150.
        assertEquals(450, TestSupport.server().diamonds(me));
        assertEquals(str(R.string.you_have_been_reduced) + "100" + str(R.string.xiubi), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelChangesNothingAndTooFewXiubiShowsTheServersReason() {
        ExchangeDiamondActivity screen = openExchange();
        String me = XApplication.currentUser.getUserId();
        ListView list = (ListView) screen.findViewById(R.id.listview);

        // the help link names the user
        screen.findViewById(R.id.tvCommonquestion).performClick();
        Intent help = shadowOf(screen).getNextStartedActivity();
        assertEquals(AdvertisementActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("https://api.service.example/appService/app/h5Request/commonProblem?userId=" + me
                + "&accessToken=" + XApplication.currentUser.getAccessToken() + "&vc=2.3.2&ai=Android",
                help.getStringExtra("content_url"));

        // The negative button only closes the dialog; the unchanged balances checked at the end
        // also cover this cancel.
        AlertDialog confirm = tap(list, 0);
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle(100);
        assertFalse(confirm.isShowing());

        // 1500 diamonds cost 1000 xiubi
        tap(list, 4).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the server's refusal", () -> "not enough xiubi".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, both server counts and the screen keep their starting values.
        assertEquals(265, TestSupport.server().xiubi(me));
        assertEquals(300, TestSupport.server().diamonds(me));
        assertEquals("265", remaining(screen));
    }

    /** A seeded anchor with 265 xiubi opens the exchange from the income screen. */
    private static ExchangeDiamondActivity openExchange() {
        TestSupport.login("13800000001");
        IncomeActivity income = Robolectric.buildActivity(IncomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IncomeActivity.class)).setup().get();
        income.findViewById(R.id.btn_exchange).performClick();
        Intent next = shadowOf(income).getNextStartedActivity();
        assertEquals(ExchangeDiamondActivity.class.getName(), next.getComponent().getClassName());
        final ExchangeDiamondActivity screen = Robolectric.buildActivity(ExchangeDiamondActivity.class, next).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.listview);
        TestSupport.waitFor("the price list and the balance",
                () -> list.getAdapter() != null && "265".equals(remaining(screen)));
        TestSupport.idle(100);
        return screen;
    }

    /** Taps a package; the confirm dialog opens. */
    private static AlertDialog tap(ListView list, int position) {
        // getChildAt counts from the first visible row, so the position is shifted; if the tap
        // opens no dialog, the dialog returned is an older one.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String remaining(ExchangeDiamondActivity screen) {
        return ((TextView) screen.findViewById(R.id.me_xiubi_tv_remain)).getText().toString();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
