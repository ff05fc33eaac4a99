/*
 * Robolectric tests of buying diamonds on DiamondActivity: the price rows, the help link, the
 * WeChat and Alipay paths and the recharge switch. openDiamonds sets the server's switch, logs in,
 * loads system parameters and waits for the list and balance; choose taps a row and returns the
 * pay-way popup; wechatAnswer takes the intent the payment sends to WXPayEntryActivity, which the
 * test then runs by hand to deliver the result. Server balances from TestSupport.server() are
 * compared with the screen's balance text.
 */
package com.obnovan.danmeng.wallet;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.AdvertisementActivity;
import com.obnovan.danmeng.activity.DiamondActivity;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.network.ApiResponses;
import com.obnovan.danmeng.network.HomeModel;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import io.rong.eventbus.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J41: buying diamonds with money (DiamondActivity); the payment stand-ins answer unpaid. */
@RunWith(RobolectricTestRunner.class)
public class DiamondActivityTest {

    @Test
    public void wechatAndAlipayPurchasesEndUnpaidWithoutCredit() {
        DiamondActivity screen = openDiamonds("1");
        String me = XApplication.currentUser.getUserId();
        int before = TestSupport.server().diamonds(me);
        ListView list = (ListView) screen.findViewById(R.id.listview);
        // Six price rows are expected from the server's list.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(String.valueOf(before), balance(screen));

        // a row without a bonus hides its label; the row recycled for 30 yuan (300 + 10) shows it again
        ListAdapter rows = list.getAdapter();
        // Row 0's view is passed back as the recycled view for row 2, so the adapter must make the
        // bonus label visible again rather than keep it GONE.
        View row = rows.getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.tv_gift_diamond).getVisibility());
        row = rows.getView(2, row, list);
        assertEquals("300", text(row, R.id.tv_diamond_num));
        assertEquals("30.0", text(row, R.id.tv_buy_diamond));
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_gift_diamond).getVisibility());
        assertEquals(str(R.string.present) + 10 + str(R.string.diamond), text(row, R.id.tv_gift_diamond));

        // the help link names the user on the app's server
        screen.findViewById(R.id.tvProblem).performClick();
        // The help page is opened through AdvertisementActivity with a URL carrying the user's id
        // and access token.
        Intent help = shadowOf(screen).getNextStartedActivity();
        assertEquals(AdvertisementActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("http://api.liveshow.example/appService/app/h5Request/commonProblem?userId=" + me
                + "&accessToken=" + XApplication.currentUser.getAccessToken() + "&vc=2.3.2&ai=Android",
                help.getStringExtra("content_url"));

        // WeChat: its order service makes no order and WeChat answers unpaid to WXPayEntryActivity
        PopupWindow payWay = choose(list, 2);
        payWay.getContentView().findViewById(R.id.iv_weixinpay).performClick();
        assertFalse(payWay.isShowing());
        // Running WXPayEntryActivity with the recorded intent delivers the payment result, which
        // here is unpaid and gives the failure toast.
        Robolectric.buildActivity(WXPayEntryActivity.class, wechatAnswer(screen)).setup();
        assertEquals(str(R.string.pay_failure), ShadowToast.getTextOfLatestToast());

        // Alipay: the merchant is not configured, so the screen says so and closes
        choose(list, 2).getContentView().findViewById(R.id.iv_alipay).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.need_to_configure), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(500);
        assertTrue(screen.isFinishing());
        // Neither path changes the server's diamonds or the balance shown.
        assertEquals(before, TestSupport.server().diamonds(me));
        assertEquals(String.valueOf(before), balance(screen));
    }

    @Test
    public void paidWechatPurchaseIsCreditedAndAnnouncedOnce() {
        DiamondActivity screen = openDiamonds("1");
        String me = XApplication.currentUser.getUserId();
        int before = TestSupport.server().diamonds(me);
        // Both flags make the next WeChat payment report paid and the server confirm it, so the
        // credit can happen.
        WXAPIFactory.setNextPayPaidForTests(true);
        TestSupport.server().setPaymentsConfirmedForTests(true);

        choose((ListView) screen.findViewById(R.id.listview), 2)
                .getContentView().findViewById(R.id.iv_weixinpay).performClick();
        Robolectric.buildActivity(WXPayEntryActivity.class, wechatAnswer(screen)).setup();
        // 310 is row 2's 300 diamonds plus its bonus of 10.
        final String credited = String.valueOf(before + 310);
        TestSupport.waitFor("the new balance", () -> credited.equals(balance(screen)));
        assertEquals(before + 310, TestSupport.server().diamonds(me));
        assertEquals(str(R.string.pay_success), ShadowToast.getTextOfLatestToast());

        // a later balance answer (any screen may ask) announces no second payment
        int toasts = ShadowToast.shownToastCount();
        final BalanceAnswers answers = new BalanceAnswers();
        EventBus.getDefault().register(answers);
        UserManager.getInstance().fetchBalanceById(me);
        TestSupport.waitFor("another balance answer", () -> answers.count > 0);
        TestSupport.idle(100);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void closedRechargeShowsMaintenanceInsteadOfPayment() {
        DiamondActivity screen = openDiamonds("0");
        ListView list = (ListView) screen.findViewById(R.id.listview);
        // With the switch at "0", a tap on the first row shows the maintenance toast;
        // getLatestPopupWindow may be null if no popup was ever made.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(str(R.string.system_maintenance), ShadowToast.getTextOfLatestToast());
        PopupWindow payWay = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(payWay == null || !payWay.isShowing());
    }

    /** Counts the balance answers (trade/balance) posted after it registers. */
    public static class BalanceAnswers {
        volatile int count;

        public void onEventMainThread(ApiResponses.UserInfoHolder holder) {
            count++;
        }
    }

    /**
     * A seeded user with the recharge switch as given: the main screen's startup loads the system
     * parameters, then the me tab's "my diamonds" starts the screen with a plain Intent.
     */
    private static DiamondActivity openDiamonds(final String rechargeSwitch) {
        TestSupport.server().setParameter("ActionSwitchCZ", rechargeSwitch);
        TestSupport.login("13800000006");
        HomeModel.getInstance().loadSystemParams();
        TestSupport.waitFor("the system parameters", () -> rechargeSwitch.equals(XApplication.appConfig.actionSwitchCZ));
        final DiamondActivity screen = Robolectric.buildActivity(DiamondActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DiamondActivity.class)).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.listview);
        // The expected balance is read from the server before waiting, so the returned screen
        // shows the user's current diamonds; the final 100 ms idle lets remaining main-thread work
        // run.
        final String diamonds = String.valueOf(TestSupport.server().diamonds(XApplication.currentUser.getUserId()));
        TestSupport.waitFor("the price list and the balance",
                () -> list.getAdapter() != null && diamonds.equals(balance(screen)));
        TestSupport.idle(100);
        return screen;
    }

    /** Taps a price row; the pay-way popup opens. */
    private static PopupWindow choose(ListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        PopupWindow payWay = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(payWay.isShowing());
        return payWay;
    }

    /** WeChat's answer to a payment, sent to the app's WXPayEntryActivity. */
    private static Intent wechatAnswer(final DiamondActivity screen) {
        // peekNextStartedActivity waits without taking the intent; getNextStartedActivity then
        // removes it from the record.
        TestSupport.waitFor("WeChat's answer", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent answer = shadowOf(screen).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        return answer;
    }

    private static String balance(DiamondActivity screen) {
        return ((TextView) screen.findViewById(R.id.me_diamond_tv_remain)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
