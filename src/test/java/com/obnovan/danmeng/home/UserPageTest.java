/*
 * Drives another user's page in Robolectric, reached the way the app reaches it. The main screen
 * opens for a logged-in phone number, the first hall row's information strip is tapped, and the
 * started intent is replayed into a fresh UserPageActivity controller. openPageOfFirstHotAnchor
 * does this and waits for the header, so every test starts with the page built and filled. The
 * page answers clicks asynchronously, so tests wait on conditions through waitForText and
 * waitForCount instead of asserting at once. Pause, stop and restart on the returned controller
 * stand for leaving to another screen and coming back. blacklistStatus asks the chat client
 * directly what the Block button did.
 */
package com.obnovan.danmeng.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;

import com.belretix.activity.ConversationActivity;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.ContributionListActivity;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.UserPageActivity;
import com.obnovan.danmeng.adapter.UserPageListAdapter;
import com.obnovan.danmeng.bean.UserVideoInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

import io.rong.imlib.RongIMClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** J17: another user's page, opened from the info strip of a hot live (on a phone-sized screen). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class UserPageTest {

    @Test
    public void headerFollowAfterComingBackBlockChatContributionsAndTabs() {
        final ActivityController<UserPageActivity> controller = openPageOfFirstHotAnchor();
        final UserPageActivity page = controller.get();
        // The anchor's server id is looked up by phone, so the intents below are compared with the
        // id the server assigned rather than with a fixed value.
        String mei = TestSupport.server().userIdByPhone("13800000001");
        assertEquals("小美", HomeScreens.text(page, R.id.tvUsername));
        assertEquals("ID: 880001", HomeScreens.text(page, R.id.tvShowId));
        assertEquals("每晚八点不见不散", HomeScreens.text(page, R.id.tvDescription));
        // The counts are exact strings taken from the test server's seeded data for this anchor:
        // two fans, one followed user and one video.
        assertEquals("2", HomeScreens.text(page, R.id.tvFans));
        assertEquals("1", HomeScreens.text(page, R.id.tvFocus));
        assertEquals("1", HomeScreens.text(page, R.id.tvVideo));

        // 小王 follows 小美: unfollow after a confirmation
        assertEquals("Following", HomeScreens.text(page, R.id.ivAttention));
        // Unfollowing opens a confirmation dialog; its positive button confirms, and the label
        // changes only once the request is answered, hence the wait.
        page.findViewById(R.id.ivAttention).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(page, R.id.ivAttention, "Follow");

        // the contribution list, from its row and from its title; then back on this page
        page.findViewById(R.id.rl_Contributionlist).performClick();
        assertEquals(mei, HomeScreens.started(page, ContributionListActivity.class).getStringExtra("uid"));
        // The same activity instance is stopped and restarted, so the label must still read Follow
        // when the page comes back from the contribution list.
        controller.pause().stop();
        controller.restart().start().resume();
        assertEquals("Follow", HomeScreens.text(page, R.id.ivAttention));
        // The title view opens the same ContributionListActivity with the same uid extra as the
        // row above it.
        page.findViewById(R.id.gongxianbang).performClick();
        assertEquals(mei, HomeScreens.started(page, ContributionListActivity.class).getStringExtra("uid"));
        // back again, the page still hears the answers to its requests
        controller.pause().stop();
        controller.restart().start().resume();
        page.findViewById(R.id.ivAttention).performClick();
        waitForText(page, R.id.ivAttention, "Following");

        page.findViewById(R.id.ivSendPrivateMsg).performClick();
        // The chat intent is addressed by URI, so it is resolved through the package manager to
        // check that ConversationActivity handles it. The URI's targetId query and its last path
        // segment private select the conversation.
        Intent chat = shadowOf(page).getNextStartedActivity();
        ResolveInfo target = page.getPackageManager().resolveActivity(chat, 0);
        assertEquals(ConversationActivity.class.getName(), target.activityInfo.name);
        assertEquals(mei, chat.getData().getQueryParameter("targetId"));
        assertEquals("private", chat.getData().getLastPathSegment());

        // Block and the check that follows both go through the chat client, so the test first
        // waits until the client reports CONNECTED.
        TestSupport.waitFor("the chat connection", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RongIMClient.getInstance().getCurrentConnectionStatus()
                        == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED;
            }
        });
        page.findViewById(R.id.ivBlock).performClick();
        waitForText(page, R.id.ivBlock, "Unblock");
        // Each toggle is checked twice, on the button label and in the chat client's own
        // blacklist, and the second tap leaves the state as it was found.
        assertEquals(RongIMClient.BlacklistStatus.IN_BLACK_LIST, blacklistStatus(mei));
        page.findViewById(R.id.ivBlock).performClick();
        waitForText(page, R.id.ivBlock, "Block");
        assertEquals(RongIMClient.BlacklistStatus.NOT_IN_BLACK_LIST, blacklistStatus(mei));

        // tabs: her replay, then whom she follows, then her fans
        final GridView videos = ((PullToRefreshGridView) page.findViewById(R.id.me_video_pull)).getRefreshableView();
        // waitForCount requires the adapter count and the laid-out child count to match. A list
        // whose data has arrived but whose rows are not drawn yet does not pass.
        waitForCount("her replay", videos, 1);
        page.findViewById(R.id.click_focus).performClick();
        // Tapping a tab swaps the content below the header. The idle gives the switch time to
        // settle before findViewById looks up that tab's list.
        TestSupport.idle(100);
        final ListView focus = (ListView) page.findViewById(R.id.me_focus_list);
        waitForCount("whom she follows", focus, 1);
        // Rows are read through getChildAt, so they are the views actually laid out, not adapter
        // items.
        assertEquals("阿杰", HomeScreens.text(focus.getChildAt(0), R.id.me_username));
        page.findViewById(R.id.click_fans).performClick();
        TestSupport.idle(100);
        final ListView fans = (ListView) page.findViewById(R.id.me_fans_list);
        waitForCount("her fans", fans, 2);
        // 小王 followed her again last
        assertEquals("小王", HomeScreens.text(fans.getChildAt(0), R.id.me_username));
    }

    @Test
    public void recycledRowsShowTheirOwnFollowButtonAndWatchCount() {
        // Checks that the adapters rebind every field when a recycled convertView is passed in, so
        // a reused row never keeps another item's visibility or text.
        UserPageActivity page = openPageOfFirstHotAnchor().get();
        final GridView videos = ((PullToRefreshGridView) page.findViewById(R.id.me_video_pull)).getRefreshableView();
        waitForCount("her replay", videos, 1);
        // The real replay item is taken from the page's grid. A made-up live item, with
        // liveOrRecording "0", is put in front of it in a separately built adapter, so positions 0
        // and 1 differ in kind.
        UserVideoInfo replay = (UserVideoInfo) videos.getAdapter().getItem(0);
        UserVideoInfo live = new UserVideoInfo();
        live.setLiveOrRecording("0");
        UserPageListAdapter lives = new UserPageListAdapter(page, 5);
        lives.addPage(Arrays.asList(live, replay));
        // The live row is created fresh and its watch count is GONE. Passing that same row back as
        // convertView for the replay must turn the count VISIBLE and show that replay's 64 views.
        View row = lives.getView(0, null, videos);
        assertEquals(View.GONE, row.findViewById(R.id.others_live_tv_watch).getVisibility());
        row = lives.getView(1, row, videos);
        assertEquals(View.VISIBLE, row.findViewById(R.id.others_live_tv_watch).getVisibility());
        assertEquals("64 views", HomeScreens.text(row, R.id.others_live_tv_watch));

        // her fans: 路人甲, then 小王 himself, whose row has no follow button
        page.findViewById(R.id.click_fans).performClick();
        TestSupport.idle(100);
        ListView fans = (ListView) page.findViewById(R.id.me_fans_list);
        waitForCount("her fans", fans, 2);
        Adapter adapter = fans.getAdapter();
        // Row 1 is the viewer's own, built fresh with its button INVISIBLE. Reusing that view for
        // row 0 must make the button visible again and reset its text to Follow.
        View own = adapter.getView(1, null, fans);
        assertEquals("小王", HomeScreens.text(own, R.id.me_username));
        assertEquals(View.INVISIBLE, own.findViewById(R.id.me_fans_item_btn).getVisibility());
        View reused = adapter.getView(0, own, fans);
        assertEquals("路人甲", HomeScreens.text(reused, R.id.me_username));
        assertEquals(View.VISIBLE, reused.findViewById(R.id.me_fans_item_btn).getVisibility());
        assertEquals("Follow", HomeScreens.text(reused, R.id.me_fans_item_btn));
    }

    @Test
    public void tabsStillSwitchAfterASecondPageWasOpenedOverThisOneAndClosed() {
        // While this page is stopped, a second page is built from the same intent and taken
        // through its whole lifecycle to destroy. Afterwards this page's tab switch must still
        // produce the focus list.
        ActivityController<UserPageActivity> controller = openPageOfFirstHotAnchor();
        UserPageActivity page = controller.get();
        controller.pause().stop();
        Robolectric.buildActivity(UserPageActivity.class, page.getIntent()).setup().pause().stop().destroy();
        controller.restart().start().resume();

        page.findViewById(R.id.click_focus).performClick();
        TestSupport.idle(100);
        assertNotNull(page.findViewById(R.id.me_focus_list));
    }

    @Test
    public void eachTabListsAgainWhenItsViewIsBuiltAgain() {
        // TestSupport.recreateView is applied to the fragment in framelayout. After each rebuild
        // the current tab's list must refill to the same count: one replay, one followed user, two
        // fans.
        UserPageActivity page = openPageOfFirstHotAnchor().get();
        waitForCount("her replay", ((PullToRefreshGridView) page.findViewById(R.id.me_video_pull)).getRefreshableView(), 1);
        TestSupport.recreateView(page.getSupportFragmentManager().findFragmentById(R.id.framelayout));
        waitForCount("her replay again", ((PullToRefreshGridView) page.findViewById(R.id.me_video_pull)).getRefreshableView(), 1);
        page.findViewById(R.id.click_focus).performClick();
        TestSupport.idle(100);
        TestSupport.recreateView(page.getSupportFragmentManager().findFragmentById(R.id.framelayout));
        waitForCount("whom she follows", (ListView) page.findViewById(R.id.me_focus_list), 1);
        page.findViewById(R.id.click_fans).performClick();
        TestSupport.idle(100);
        TestSupport.recreateView(page.getSupportFragmentManager().findFragmentById(R.id.framelayout));
        waitForCount("her fans", (ListView) page.findViewById(R.id.me_fans_list), 2);
    }

    /** 小王 taps the info strip of the hall's first live (小美's): the main screen opens her page. */
    private static ActivityController<UserPageActivity> openPageOfFirstHotAnchor() {
        // Waiting for three hall rows ensures row 0 exists and is laid out before its information
        // strip is tapped.
        MainActivity main = HomeScreens.openMain("13800000006");
        ListView hall = HomeScreens.list(main.getWindow().getDecorView(), R.id.view_main_list);
        HomeScreens.waitForRows("the hall", hall, 3);
        HomeScreens.row(hall, 0).findViewById(R.id.rl_information).performClick();
        TestSupport.waitFor("the user page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The peek does not consume the intent, which is left for HomeScreens.started to
                // take and check.
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        Intent open = HomeScreens.started(main, UserPageActivity.class);
        // setup() brings the page to resumed and visible. The controller is returned, not just the
        // activity, so tests can drive later lifecycle steps on the same instance.
        ActivityController<UserPageActivity> controller = Robolectric.buildActivity(UserPageActivity.class, open).setup();
        final UserPageActivity page = controller.get();
        // Tests rely on the header wait: none of them asserts until the page's first load has
        // filled the username.
        TestSupport.waitFor("the header", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "小美".equals(HomeScreens.text(page, R.id.tvUsername));
            }
        });
        return controller;
    }

    private static RongIMClient.BlacklistStatus blacklistStatus(String userId) {
        // The callback can only write through an effectively final reference, so the result goes
        // into a one-element array. If onError runs or no answer comes within the idle time, null
        // is returned, and the caller's assertEquals then fails.
        final RongIMClient.BlacklistStatus[] status = new RongIMClient.BlacklistStatus[1];
        RongIMClient.getInstance().getBlacklistStatus(userId, new RongIMClient.ResultCallback<RongIMClient.BlacklistStatus>() {
            @Override
            public void onSuccess(RongIMClient.BlacklistStatus s) {
                status[0] = s;
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
        TestSupport.idle(100);
        return status[0];
    }

    private static void waitForText(final UserPageActivity page, final int id, final String text) {
        TestSupport.waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The expected text also serves as the wait's description.
                return text.equals(HomeScreens.text(page, id));
            }
        });
    }

    private static void waitForCount(String what, final android.widget.AdapterView<?> list, final int count) {
        TestSupport.waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Works for any AdapterView, so it serves both the replay GridView and the
                // ListViews. A null adapter counts as not ready rather than throwing.
                return list.getAdapter() != null && list.getAdapter().getCount() == count
                        && list.getChildCount() == count;
            }
        });
    }
}
