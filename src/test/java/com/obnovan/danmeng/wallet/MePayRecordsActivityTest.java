/*
 * Checks the recharge-records screen on its own: it logs in a user, starts the screen directly,
 * reads the rows the adapter builds, and switches to the recharge-only tab. It then takes the
 * screen through pause, stop and destroy to show that it leaves the event bus. The two helpers
 * render one row to text and format a string resource, so each expected row is built from the same
 * resource as the screen's own.
 */
package com.obnovan.danmeng.wallet;

import android.content.Intent;
import android.graphics.Color;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.MePayRecordsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.rong.eventbus.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J44: the recharge records (trade/payquery). No screen of the app starts MePayRecordsActivity,
 * so the job runs from the screen itself.
 */
@RunWith(RobolectricTestRunner.class)
public class MePayRecordsActivityTest {

    @Test
    public void allTabListsEveryTradeAndTheRechargeTabOnlyRecharges() {
        // Login must come first, because the screen queries the records of whoever is logged in
        // when it starts.
        TestSupport.login("13800000006");
        ActivityController<MePayRecordsActivity> controller = Robolectric.buildActivity(MePayRecordsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MePayRecordsActivity.class)).setup();
        MePayRecordsActivity screen = controller.get();
        final ListView list = (ListView) screen.findViewById(R.id.pay_list);
        // Records arrive asynchronously, and the adapter is null until the first answer, hence the
        // null check before the count of three.
        TestSupport.waitFor("all records", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // newest first: a recharge of 298 yuan, a gift-bag code, a recharge of 98 yuan
        assertEquals(str(R.string.pay_record_recharge, 2980, 298.0), row(list, 0));
        assertEquals(str(R.string.pay_record_code, 88), row(list, 1));
        assertEquals(str(R.string.pay_record_recharge, 980, 98.0), row(list, 2));
        // The format renders the yuan amount with two decimals, so 298.0 must show as 298.00 and
        // not as 298.0 or 298.
        assertTrue(row(list, 0).contains("298.00"));

        TextView rechargeTab = (TextView) screen.findViewById(R.id.me_pay_record_tab1);
        // A click on the second tab filters the same list: the gift-bag code row drops out, the
        // two recharges keep their newest-first order, and the count falls from 3 to 2.
        rechargeTab.performClick();
        TestSupport.waitFor("the recharges", () -> list.getAdapter().getCount() == 2);
        assertEquals(str(R.string.pay_record_recharge, 2980, 298.0), row(list, 0));
        assertEquals(str(R.string.pay_record_recharge, 980, 98.0), row(list, 1));
        // The selected tab is drawn black and the other gray, so the colours show which filter is
        // active.
        assertEquals(Color.BLACK, rechargeTab.getCurrentTextColor());
        assertEquals(Color.GRAY, ((TextView) screen.findViewById(R.id.me_pay_record_tab0)).getCurrentTextColor());

        // closed, the screen hears no more answers
        controller.pause().stop().destroy();
        // Unregistering on destroy keeps a late answer from reaching a screen that is already
        // gone.
        assertFalse(EventBus.getDefault().isRegistered(screen));
    }

    /**
     * Builds a fresh view for the row, since no convertView is passed, and reads the text of the
     * android.R.id.text1 view inside it.
     */
    private static String row(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        return ((TextView) adapter.getView(position, null, list).findViewById(android.R.id.text1)).getText().toString();
    }

    private static String str(int id, Object... args) {
        // Formats with the application's resources, so the expected text follows the same format
        // string and locale as the screen.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }
}
