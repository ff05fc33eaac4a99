/*
 * Robolectric tests of IncomeActivity and withdrawal to WeChat: binding through WXEntryActivity,
 * the phone check, the WithDrawActivity form and the records list. openIncome waits for the xiubi
 * balance; bindWechat taps withdraw on an unbound account, runs WXEntryActivity with the recorded
 * intent and counts the binding and balance answers through Answers on EventBus. bindWechat must
 * come before openWithdraw, since withdraw on an unbound account leads to WeChat instead of the
 * form.
 */
package com.obnovan.danmeng.wallet;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.AdvertisementActivity;
import com.obnovan.danmeng.activity.IncomeActivity;
import com.obnovan.danmeng.activity.VerifyPhoneActivity;
import com.obnovan.danmeng.activity.WithDrawActivity;
import com.obnovan.danmeng.activity.WithDrawRecordActivity;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.network.ApiResponses;
import com.obnovan.danmeng.network.LoginManager;
import com.obnovan.danmeng.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import io.rong.eventbus.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J42: income, withdrawal to WeChat (binding, phone verification, red pack) and its records. */
@RunWith(RobolectricTestRunner.class)
public class IncomeActivityTest {

    @Test
    public void withdrawalBindsWechatSendsARedPackAndIsRecorded() {
        TestSupport.login("13800000001");
        String me = XApplication.currentUser.getUserId();
        ActivityController<IncomeActivity> income = openIncome();
        assertEquals(265, TestSupport.server().xiubi(me));
        // The account figure is a tenth of the xiubi count: 265 xiubi show as 26.5, just as the
        // record gives 100 xiubi as 10.00.
        assertEquals("26.5", text(income.get(), R.id.tvAccountNum));

        bindWechat(income);
        WithDrawActivity withdraw = openWithdraw(income);
        ((EditText) withdraw.findViewById(R.id.with_draw_amount)).setText("100");
        withdraw.findViewById(R.id.with_draw_submit).performClick();
        // Withdrawing 100 of 265 xiubi leaves 165 on the form and on the server.
        TestSupport.waitFor("the new balance", () -> "165".equals(text(withdraw, R.id.with_draw_balance)));
        assertEquals(165, TestSupport.server().xiubi(me));
        assertEquals(str(R.string.please_go_public), ShadowToast.getTextOfLatestToast());

        // The records screen is built from the intent the income screen started, and the test
        // waits for its single row.
        income.get().findViewById(R.id.tvTixian).performClick();
        Intent records = shadowOf(income.get()).getNextStartedActivity();
        assertEquals(WithDrawRecordActivity.class.getName(), records.getComponent().getClassName());
        WithDrawRecordActivity list = Robolectric.buildActivity(WithDrawRecordActivity.class, records).setup().get();
        final ListView rows = (ListView) list.findViewById(R.id.with_draw_record_list);
        TestSupport.waitFor("the withdrawal records", () -> rows.getAdapter().getCount() == 1);
        TextView row = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(android.R.id.text1);
        assertEquals("提现 100 秀币（10.00 元）", row.getText().toString());
    }

    @Test
    public void withdrawFormRefusesNoAmountAndTheServerRefusesTooSmallOne() {
        TestSupport.login("13800000001");
        String me = XApplication.currentUser.getUserId();
        ActivityController<IncomeActivity> income = openIncome();

        // the help link names the user
        income.get().findViewById(R.id.tvCommonquestion).performClick();
        Intent help = shadowOf(income.get()).getNextStartedActivity();
        assertEquals(AdvertisementActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("http://api.livestream.example/liveService/app/h5Request/commonProblem?userId=" + me
                + "&accessToken=" + XApplication.currentUser.getAccessToken() + "&vc=2.3.2&ai=Android",
                help.getStringExtra("content_url"));

        bindWechat(income);
        WithDrawActivity withdraw = openWithdraw(income);
        // An empty amount is refused on the form itself; 50 goes to the server, which refuses it
        // and leaves the balance at 265.
        withdraw.findViewById(R.id.with_draw_submit).performClick();
        assertEquals("请输入提现的秀币数量", ShadowToast.getTextOfLatestToast());

        ((EditText) withdraw.findViewById(R.id.with_draw_amount)).setText("50");
        withdraw.findViewById(R.id.with_draw_submit).performClick();
        TestSupport.waitFor("the server's refusal",
                () -> "at least 100 xiubi per withdrawal".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(265, TestSupport.server().xiubi(me));
    }

    @Test
    public void accountWithoutPhoneVerifiesItBeforeWithdrawing() {
        // A WeChat login creates an account with no phone; the access token marks that the login
        // answer has arrived.
        LoginManager.getInstance().login("wx-seed-openid-8", "微信用户", "wx-access-token", null, 1);
        TestSupport.waitFor("the WeChat login", () -> XApplication.currentUser.getAccessToken() != null);
        ActivityController<IncomeActivity> income = openIncome();

        bindWechat(income);
        // Once bound, a withdraw tap on an account without a phone leads to VerifyPhoneActivity
        // instead of the form.
        income.get().findViewById(R.id.btn_tixain).performClick();
        Intent next = shadowOf(income.get()).getNextStartedActivity();
        assertEquals(VerifyPhoneActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Counts the app's answers that the income screen's path waits on. */
    public static class Answers {
        volatile int balances;
        volatile int bindings;
        volatile int bindingCode;

        public void onEventMainThread(ApiResponses.UserInfoHolder holder) {
            balances++;
        }

        public void onEventMainThread(ApiResponses.BindWechatResult holder) {
            bindingCode = holder.code;
            bindings++;
        }
    }

    /** The me tab's "my income" starts the screen with a plain Intent; it shows the xiubi balance. */
    private static ActivityController<IncomeActivity> openIncome() {
        final String xiubi = String.valueOf(TestSupport.server().xiubi(XApplication.currentUser.getUserId()));
        final ActivityController<IncomeActivity> income = Robolectric.buildActivity(IncomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IncomeActivity.class)).setup();
        TestSupport.waitFor("the balance", () -> xiubi.equals(text(income.get(), R.id.tvXiubi)));
        return income;
    }

    /**
     * Withdraw on an account without WeChat: WeChat's sign-in (the stand-in) answers to the app's
     * WXEntryActivity, which binds the account; back on the income screen the balance is asked again.
     */
    private static void bindWechat(ActivityController<IncomeActivity> income) {
        // Answers is registered before the tap so that no answer posted during the binding is
        // missed.
        final Answers answers = new Answers();
        EventBus.getDefault().register(answers);
        income.get().findViewById(R.id.btn_tixain).performClick();
        TestSupport.waitFor("WeChat's answer", () -> shadowOf(income.get()).peekNextStartedActivity() != null);
        Intent answer = shadowOf(income.get()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        // The income screen is paused and stopped while WXEntryActivity runs, as when another
        // screen covers it; restart and resume then bring the second balance request that balances
        // counts.
        income.pause().stop();
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
        TestSupport.waitFor("the binding", () -> answers.bindings == 1);
        // 200 is the binding answer's code for success.
        assertEquals(200, answers.bindingCode);
        income.restart().resume();
        TestSupport.waitFor("the balance again", () -> answers.balances == 1);
        // Unregistering keeps later answers from reaching this counter.
        EventBus.getDefault().unregister(answers);
        TestSupport.idle(1000); // the withdraw button takes one tap a second
    }

    /** Withdraw on a bound account with a phone opens the withdrawal form. */
    private static WithDrawActivity openWithdraw(ActivityController<IncomeActivity> income) {
        income.get().findViewById(R.id.btn_tixain).performClick();
        Intent next = shadowOf(income.get()).getNextStartedActivity();
        assertEquals(WithDrawActivity.class.getName(), next.getComponent().getClassName());
        final WithDrawActivity withdraw = Robolectric.buildActivity(WithDrawActivity.class, next).setup().get();
        // The form must show the same balance as the income screen before the test uses it.
        final String xiubi = text(income.get(), R.id.tvXiubi);
        TestSupport.waitFor("the withdrawal form's balance", () -> xiubi.equals(text(withdraw, R.id.with_draw_balance)));
        return withdraw;
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
