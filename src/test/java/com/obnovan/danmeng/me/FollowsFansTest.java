/*
 * Drives the own follows and fans list screens, as the me tab opens them, and checks them against
 * the server's state. Each test opens the me tab for a seeded account and follows the entry's
 * click to the list activity. It then waits on the adapter's row count, not counting footers,
 * before finding rows by the nickname each row shows. The follows test unfollows through a confirm
 * dialog. The fans test adds seven followers so that a second page is needed, counts first-page
 * events on the event bus, pages in the rest through the footer and follows one fan back.
 */
package com.obnovan.danmeng.me;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.FansActivity;
import com.obnovan.danmeng.activity.FocusActivity;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.network.ApiResponses.RawListHolder;

import io.rong.eventbus.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** J32: the own follows (FocusActivity) and fans (FansActivity) lists, as the me tab opens them. */
@RunWith(RobolectricTestRunner.class)
public class FollowsFansTest {

    /**
     * Drains the main looper once after finding the list, so that tasks the activity posted during
     * setup have run before the caller starts waiting on rows.
     */
    private static ListView list(android.app.Activity a, int id) {
        ListView list = (ListView) a.findViewById(id);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /**
     * A ListView with a footer wraps its adapter, so getCount includes the footer and it is
     * subtracted. For example, 8 fans plus the load-more footer give getCount 9, which counts as 8
     * rows.
     */
    private static void waitForRows(final ListView list, final int rows) {
        TestSupport.waitFor(rows + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() - list.getFooterViewsCount() == rows;
            }
        });
    }

    /** The row (as the list shows it) of the user with this nickname, or null. */
    private static View findRow(ListView list, String nickName) {
        // Rows exist as child views only after layout, so the list is laid out on a tall screen
        // first; a row beyond the laid-out height would not be found.
        MeHelpers.layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.me_username);
            // contentEquals compares against whatever CharSequence the TextView holds, which need
            // not be a String.
            if (name != null && nickName.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static View row(ListView list, String nickName) {
        View row = findRow(list, nickName);
        assertNotNull("a row for " + nickName, row);
        return row;
    }

    /** Counts the fans list's first pages as the screen hears them. */
    public static class FirstPages {
        /**
         * Incremented once per matching event and never reset, so one instance serves one
         * registration.
         */
        int count;

        /**
         * EventBus finds this handler by its onEventMainThread name and RawListHolder parameter;
         * only events whose listType is 2 and whose page is 1 are counted.
         */
        public void onEventMainThread(RawListHolder event) {
            if (event.listType == 2 && event.page == 1) {
                count++;
            }
        }
    }

    @Test
    public void followsListUnfollowsFromARow() throws Exception {
        MainActivity main = MeHelpers.openMeTab("13800000006").get();
        FocusActivity focus = MeHelpers.follow(main, R.id.click_focus, FocusActivity.class);
        ListView list = list(focus, R.id.me_focus_list);
        // The seeded account follows three users, so the list shows three rows before one is
        // unfollowed.
        waitForRows(list, 3);
        Button button = (Button) row(list, "大熊").findViewById(R.id.me_focus_item_btn);
        assertEquals(focus.getString(R.string.attention_yes), button.getText().toString());
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(focus.getString(R.string.tip_cancel_follow), shadowOf(dialog).getMessage().toString());
        // Confirming performs the unfollow; the server's focusNum must then read 2, which shows
        // that the change reached the server and not only the list.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRows(list, 2);
        assertEquals(2, MeHelpers.me().getInt("focusNum"));
        row(list, "小美");
        row(list, "阿杰");
    }

    @Test
    public void fansListPagesAndFollowsBackFromARow() throws Exception {
        String meiId = TestSupport.server().userIdByPhone("13800000001");
        // Seven new accounts, with phones ending in 1 to 7, follow this account, taking its fans
        // from two to nine; the one numbered 7 is created last.
        for (int i = 1; i <= 7; i++) {
            MeHelpers.newFollower("1390000000" + i, "粉丝" + i, meiId);
        }
        MainActivity main = MeHelpers.openMeTab("13800000001").get();
        final FirstPages firstPages = new FirstPages();
        // Registered before the screen opens, so that none of the first-page answers sent at
        // start-up is missed.
        EventBus.getDefault().register(firstPages);
        FansActivity fans = MeHelpers.follow(main, R.id.click_fans, FansActivity.class);
        ListView list = list(fans, R.id.me_fans_list);
        // 9 fans: a page of 8 (newest first) and the load-more footer
        waitForRows(list, 8);
        // the screen's start asks for page 1 three times; a late answer would clear page 2
        TestSupport.waitFor("the start's three first pages", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return firstPages.count == 3;
            }
        });
        // Unregistered once the count reaches 3, so the counter stops and no longer receives bus
        // events.
        EventBus.getDefault().unregister(firstPages);
        assertEquals(1, list.getFooterViewsCount());
        row(list, "粉丝7");
        row(list, "路人甲");
        // The footer sits at the adapter's last position, so getView there returns the footer
        // view; clicking it brings in the ninth row.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        footer.performClick();
        waitForRows(list, 9);
        // With all nine fans shown, the footer is removed and no further page is offered.
        assertEquals(0, list.getFooterViewsCount());
        row(list, "小王");

        Button followBack = (Button) row(list, "粉丝7").findViewById(R.id.me_fans_item_btn);
        assertEquals(fans.getString(R.string.attention_no), followBack.getText().toString());
        // Following back makes the list reload from page 1: 8 rows and the footer again, while the
        // account's focusNum goes from 1 to 2.
        followBack.performClick();
        // the list reloads from page 1, the row now following
        final ListView rows = list;
        final String following = fans.getString(R.string.attention_yes);
        TestSupport.waitFor("followed back", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View row = findRow(rows, "粉丝7");
                // All three conditions are checked in one wait, because the row can be found
                // before the reload while its button still shows the old text.
                return row != null && rows.getAdapter().getCount() - rows.getFooterViewsCount() == 8
                        && following.contentEquals(((Button) row.findViewById(R.id.me_fans_item_btn)).getText());
            }
        });
        assertEquals(1, list.getFooterViewsCount());
        assertEquals(2, MeHelpers.me().getInt("focusNum"));
    }
}
