/*
 * Tests the home tab's third page: trailers with buttons to subscribe and cancel, a grid of
 * recommended anchors, and the screen that shows every live. The first test subscribes and cancels
 * through the UI and then pulls to refresh to read the server's subscriber counts. It also opens
 * the player from an anchor and opens the full list. Another test checks the TimeUtils formatters.
 * The last test has one account post eight more trailers, counts their replies through the
 * EventBus listener Added, and then checks paging and a rebuilt view. button, title and text read
 * from rows scrolled into view by HomeScreens.row.
 */
package com.obnovan.danmeng.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.ShowAllLiveActivity;
import com.obnovan.danmeng.activity.VideoPlayerActivity;
import com.obnovan.danmeng.fragment.WillFragment;
import com.obnovan.danmeng.network.ApiResponses;
import com.obnovan.danmeng.network.LiveManager;
import com.obnovan.danmeng.util.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;

import io.rong.eventbus.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** J14: recommended anchors and the trailers with subscribe / cancel, and "see all". */
@RunWith(RobolectricTestRunner.class)
public class RecommendedTest {

    @Test
    public void trailersSubscribeAndCancelAnchorsOpenThePlayerAndSeeAllListsEveryLive() {
        final MainActivity main = HomeScreens.openMain("13800000006");
        ((ViewGroup) main.findViewById(R.id.fragment_tabmain_indicator)).getChildAt(2).performClick();
        TestSupport.idle(500);
        assertEquals(2, ((ViewPager) main.findViewById(R.id.holl_main_pager)).getCurrentItem());
        final ListView trailers = HomeScreens.list(main.getWindow().getDecorView(), R.id.lv_trailer);
        final RecyclerView anchors = (RecyclerView) main.findViewById(R.id.ryc_recommend);
        HomeScreens.waitForRows("the trailers", trailers, 3);
        TestSupport.waitFor("the recommended anchors", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both lists load on their own, so each is waited on before the test goes on.
                return anchors.getAdapter().getItemCount() == 7;
            }
        });

        // 小王 has subscribed to the first trailer (大熊's) only
        assertEquals("火锅探店直播", title(trailers, 0));
        assertEquals("Subscribed", button(trailers, 0).getText().toString());
        assertEquals("Subscribe", button(trailers, 1).getText().toString());
        // The new label is set only after the server's answer, so the test polls for it.
        button(trailers, 1).performClick();
        TestSupport.waitFor("the subscription", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Subscribed".equals(button(trailers, 1).getText().toString());
            }
        });
        button(trailers, 0).performClick();
        // Cancelling asks for confirmation first, and only the positive button sends the cancel.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the cancellation", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Subscribe".equals(button(trailers, 0).getText().toString());
            }
        });
        assertEquals("Subscription cancelled", ShadowToast.getTextOfLatestToast());
        // a pull reloads the trailers with the server's counts of subscribers
        assertEquals("1 subscribed", text(trailers, 0, R.id.tvDingyue));
        trailers.setSelection(0);
        TestSupport.idle(100);
        // The pull starts only with the list at its top, which is why the selection is reset
        // first.
        HomeScreens.pullToRefresh(main.findViewById(R.id.lv_trailer));
        TestSupport.waitFor("the reload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "0 subscribed".equals(text(trailers, 0, R.id.tvDingyue));
            }
        });
        assertEquals("Subscribe", button(trailers, 0).getText().toString());
        assertEquals("1 subscribed", text(trailers, 1, R.id.tvDingyue));
        assertEquals("Subscribed", button(trailers, 1).getText().toString());

        // anchors on air first, most xiubi first: 小美
        anchors.getChildAt(0).performClick();
        Intent play = HomeScreens.started(main, VideoPlayerActivity.class);
        assertEquals("小美", play.getStringExtra("userNickName"));
        assertEquals("live", play.getStringExtra("type"));

        main.findViewById(R.id.lyt_recommend).performClick();
        Intent all = HomeScreens.started(main, ShowAllLiveActivity.class);
        // The Intent that was recorded is used to build the screen the app would have started.
        ShowAllLiveActivity screen = Robolectric.buildActivity(ShowAllLiveActivity.class, all).setup().get();
        final GridView grid = ((PullToRefreshGridView) screen.findViewById(R.id.show_all_list)).getRefreshableView();
        TestSupport.waitFor("every live and replay", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The grid holds seven entries, counting both lives and replays.
                return grid.getAdapter().getCount() == 7;
            }
        });
    }

    @Test
    public void trailerTimesFarAwayLeaveTheFullDateTimeFormat() {
        // Two years ahead falls outside the ranges that get a shorter text, so formatTimeUntil
        // uses the full date-time pattern.
        long inTwoYears = System.currentTimeMillis() + 2 * TimeUtils.ONE_YEAR_MILLIS;
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(inTwoYears), TimeUtils.formatTimeUntil(inTwoYears));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(0L), TimeUtils.formatDateTime(0L));
        TimeUtils.formatTimeAgo(0L);
        TimeUtils.formatClock(0L);
        // The same output before and after the calls to formatTimeAgo and formatClock shows those
        // calls leave formatDateTime unchanged.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(0L), TimeUtils.formatDateTime(0L));
    }

    @Test
    public void aScrollBackUpAsksForNoPageAndTheTrailersComeBackWhenTheirViewIsBuiltAgain() {
        // 大熊 announces eight more trailers: eleven in all, two pages of ten
        TestSupport.login("13800000004");
        // The listener is registered before the adds, so no reply can go uncounted.
        final Added replies = new Added();
        EventBus.getDefault().register(replies);
        for (int i = 1; i <= 8; i++) {
            // The start times are 721 to 728 hours ahead, a little over thirty days. Together with
            // the three trailers already seeded, that makes 11.
            LiveManager.getInstance().addRecommendNotice("预告" + i, null, "", String.valueOf(System.currentTimeMillis() + (720 + i) * 3600000L));
        }
        TestSupport.waitFor("the trailers added", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return replies.count == 8;
            }
        });
        // Unregistering keeps this listener from counting events in other tests.
        EventBus.getDefault().unregister(replies);

        MainActivity main = HomeScreens.openMain("13800000006");
        ((ViewGroup) main.findViewById(R.id.fragment_tabmain_indicator)).getChildAt(2).performClick();
        TestSupport.idle(500);
        ListView trailers = HomeScreens.list(main.getWindow().getDecorView(), R.id.lv_trailer);
        // Ten rows make a full first page, so reaching the end asks for a second page with the
        // eleventh.
        HomeScreens.waitForRows("the first page", trailers, 10);
        HomeScreens.scrollToEnd(trailers);
        HomeScreens.waitForRows("the second page", trailers, 11);
        // back at the top no further page is asked for, so the server's "no more" is not shown
        trailers.fling(-50000);
        TestSupport.idle(1500);
        assertEquals(0, trailers.getFirstVisiblePosition());
        assertNull(ShadowToast.getTextOfLatestToast());

        int headers = trailers.getHeaderViewsCount();
        TestSupport.recreateView(HomeScreens.page(main, WillFragment.class));
        trailers = HomeScreens.list(main.getWindow().getDecorView(), R.id.lv_trailer);
        assertEquals(headers, trailers.getHeaderViewsCount());
        assertEquals(11, HomeScreens.rows(trailers));
        // The first trailer is still the same one, so the rebuild kept the rows in their order.
        assertEquals("火锅探店直播", title(trailers, 0));
    }

    /** Hears the answers to the trailers added. */
    public static class Added {
        int count;

        /**
         * Called on the main thread once for each UserFwContentHolder posted, which here is one
         * per trailer added.
         */
        public void onEventMainThread(ApiResponses.UserFwContentHolder holder) {
            count++;
        }
    }

    private static TextView button(ListView list, int item) {
        // HomeScreens.row brings the row on screen first, so this also works for rows scrolled out
        // of view.
        return (TextView) HomeScreens.row(list, item).findViewById(R.id.btn_dingyue);
    }

    private static String title(ListView list, int item) {
        return text(list, item, R.id.tvTitle);
    }

    private static String text(ListView list, int item, int id) {
        return ((TextView) HomeScreens.row(list, item).findViewById(id)).getText().toString();
    }
}
