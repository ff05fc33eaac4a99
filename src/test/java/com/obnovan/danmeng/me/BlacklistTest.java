/*
 * Checks the blacklist screen reached from settings. Two accounts are blocked directly through the
 * chat client, and the screen must list both with details from their profiles. Unblocking from a
 * row must remove exactly that id from the chat service's blacklist. row finds a list row by the
 * text of its username view after forcing layout. blacklist reads the service's list through a
 * callback and waits for it. unblock taps a row's button and waits for the new label. Blocking
 * needs the chat connection, so the test first waits for CONNECTED.
 */
package com.obnovan.danmeng.me;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.BlackListActivity;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.MySettingActivity;
import com.obnovan.danmeng.activity.XApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J37: the blacklist (BlackListActivity, from the settings screen): the blocked users with their details, unblock one. */
@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {

    private static View row(ListView list, String nickName) {
        // Layout runs first so the children match the current data. Only laid-out children are
        // searched, so a row that is not laid out returns null. contentEquals compares the
        // CharSequence without building a String.
        MeHelpers.layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.username);
            if (name != null && nickName.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String[] blacklist() {
        // The result goes into a one-element array because the anonymous callback cannot assign a
        // local. The wait ends once the callback has stored the ids.
        final String[][] ids = new String[1][];
        RongIM.getInstance().getBlacklist(new RongIMClient.GetBlacklistCallback() {
            @Override
            public void onSuccess(Object userIds) {
                ids[0] = (String[]) userIds;
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                throw new AssertionError(e);
            }
        });
        TestSupport.waitFor("the blacklist", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ids[0] != null;
            }
        });
        return ids[0];
    }

    @Test
    public void listsTheBlockedUsersWithTheirDetailsAndUnblocksOne() {
        MainActivity main = MeHelpers.openMeTab("13800000006").get();
        TestSupport.waitFor("the chat connection", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RongIM.getInstance().getCurrentConnectionStatus()
                        == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED;
            }
        });
        final String mei = TestSupport.server().userIdByPhone("13800000001");
        final String bear = TestSupport.server().userIdByPhone("13800000004");
        // Both ids are blocked before the settings screen opens, so the list has both when it
        // first loads.
        XApplication.chatClient.addToBlacklist(mei);
        XApplication.chatClient.addToBlacklist(bear);

        MySettingActivity settings = MeHelpers.follow(main, R.id.layout_my_setting, MySettingActivity.class);
        BlackListActivity blacklist = MeHelpers.follow(settings, R.id.layout_blacklist, BlackListActivity.class);
        final ListView list = (ListView) blacklist.findViewById(R.id.blacklist_pull);
        // The adapter and both rows are checked together, so the assertions run only once both
        // nicknames are on screen.
        TestSupport.waitFor("both blocked users", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && row(list, "小美") != null && row(list, "大熊") != null;
            }
        });
        View meiRow = row(list, "小美");
        assertEquals("每晚八点不见不散", ((TextView) meiRow.findViewById(R.id.tv_nickname)).getText().toString());
        assertEquals("上海", ((TextView) meiRow.findViewById(R.id.tv_address)).getText().toString());

        unblock(row(list, "大熊"));
        // The blacklist is read again from the service rather than from the screen. The other id
        // must still be there, so one tap unblocks only its own row's user.
        String[] now = blacklist();
        assertFalse(Arrays.asList(now).contains(bear));
        assertTrue(Arrays.asList(now).contains(mei));

        // and the other (the chat service outlives the test: it is left as it was found)
        unblock(row(list, "小美"));
        assertFalse(Arrays.asList(blacklist()).contains(mei));
    }

    /** Taps the row's button, which unblocks a blocked user, and waits for it to offer blocking again. */
    private static void unblock(View row) {
        // The wait compares with add_blacklist resolved from the button's own context, so it
        // matches whatever language that context uses.
        final Button button = (Button) row.findViewById(R.id.block_btn);
        button.performClick();
        TestSupport.waitFor("the button to offer blocking again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return button.getText().toString().equals(button.getContext().getString(R.string.add_blacklist));
            }
        });
    }
}
