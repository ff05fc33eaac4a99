/*
 * Tests the hot lives hall, which is the home tab's default page. It checks the first page of
 * three rows, the one-row second page, the end-of-list toast, and the Intent that the player
 * receives. It also checks the announcement banner, whose pager wraps its pages with copies at
 * both ends. The second test checks that scrolling back up asks for no further page, and that the
 * loaded rows and headers survive a rebuilt view. room, banner and shownPage read the state the
 * app shows.
 */
package com.obnovan.danmeng.home;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.AdvertisementActivity;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.VideoPlayerActivity;
import com.obnovan.danmeng.bean.LiveHallListVo;
import com.obnovan.danmeng.fragment.HollFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J12: the hot lives hall with paging and the announcement banner. */
@RunWith(RobolectricTestRunner.class)
public class HotLivesTest {

    @Test
    public void hallPagesByThreeRowOpensThePlayerAndBannerOpensTheWebPage() {
        MainActivity main = HomeScreens.openMain("13800000006");
        // No tab is clicked here, because the hall is the page the main screen opens on.
        ListView hall = HomeScreens.list(main.getWindow().getDecorView(), R.id.view_main_list);
        HomeScreens.waitForRows("the first page", hall, 3);
        // on air, most viewers first: 小美 (2), 糖糖 (1), then the newest, Lily
        assertEquals("小美", HomeScreens.text(hall, R.id.item_hot_user_name));
        assertEquals("糖糖", room(hall, 1).getNickName());
        assertEquals("Lily", room(hall, 2).getNickName());

        HomeScreens.scrollToEnd(hall);
        // Reaching the end of the list loads a second page with one more row.
        HomeScreens.waitForRows("the second page", hall, 4);
        assertEquals("阿杰", room(hall, 3).getNickName());
        HomeScreens.scrollToEnd(hall);
        TestSupport.waitFor("the end of the hall", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "没有更多的直播了~~~".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(4, HomeScreens.rows(hall));

        // Jumps back to the top, since the first row's view is needed for the tap.
        hall.setSelection(0);
        TestSupport.idle(100);
        HomeScreens.tapRow(hall, 0);
        Intent play = HomeScreens.started(main, VideoPlayerActivity.class);
        LiveHallListVo mei = room(hall, 0);
        assertEquals("live", play.getStringExtra("type"));
        // For a live room, the player's videoPath is the room's origin rtmp URL.
        assertEquals(mei.getOriginUrl(), play.getStringExtra("videoPath"));
        assertTrue(play.getStringExtra("videoPath").startsWith("rtmp://"));
        assertEquals(TestSupport.server().userIdByPhone("13800000001"), play.getStringExtra("userid"));
        assertEquals(mei.getVideoId(), play.getStringExtra("videoid"));
        assertEquals("小美", play.getStringExtra("userNickName"));
        assertEquals("晚上好，一起聊天", play.getStringExtra("videoCnname"));
        assertEquals("2", play.getStringExtra("fanNum"));
        // The longExtra is compared with 40 × 60 = 2400, so the room must have been on air for at
        // least 40 minutes in seconds.
        assertTrue(play.getLongExtra("timestart", -1) >= 40 * 60);
        // The player gets a position of 1 for the hall's first row.
        assertEquals(1, play.getIntExtra("position", -1));
        assertEquals(0, play.getIntExtra("sex", -1));
        assertTrue(play.getBooleanExtra("attention", false));

        TestSupport.waitFor("the banner", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait asks for five pages, which means the app has wrapped the announcement
                // list.
                return banner(main).getAdapter() != null && banner(main).getAdapter().getCount() == 5;
            }
        });
        // three announcements, wrapped by a copy of the last and of the first; it turns every 2 s
        assertTrue(main.findViewById(R.id.lyt_banner).isShown());
        // Auto-turning can leave any real page in view, so the page shown is read and not assumed.
        int shown = banner(main).getCurrentItem();
        assertTrue(shown >= 1 && shown <= 3);
        shownPage(banner(main)).performClick();
        Intent web = HomeScreens.started(main, AdvertisementActivity.class);
        // Real pages 1 to 3 map to announcements 1 to 3, so the URL ends in the page index.
        assertTrue(web.getStringExtra("content_url").endsWith("/page/announce/" + shown));
        // Titles follow page order, so page 2 gives index 1 in this array.
        assertEquals(new String[]{"新人主播扶持计划", "周末狂欢夜", "充值送钻石"}[shown - 1], web.getStringExtra("title"));

        // the copy of the last announcement before the first opens the last one
        banner(main).setCurrentItem(0, false);
        TestSupport.idle(50);
        shownPage(banner(main)).performClick();
        web = HomeScreens.started(main, AdvertisementActivity.class);
        assertTrue(web.getStringExtra("content_url").endsWith("/page/announce/3"));
        assertEquals("充值送钻石", web.getStringExtra("title"));
    }

    @Test
    public void aScrollBackUpAsksForNoPageAndTheHallComesBackWhenItsViewIsBuiltAgain() {
        MainActivity main = HomeScreens.openMain("13800000006");
        ListView hall = HomeScreens.list(main.getWindow().getDecorView(), R.id.view_main_list);
        HomeScreens.waitForRows("the first page", hall, 3);
        HomeScreens.scrollToEnd(hall);
        HomeScreens.waitForRows("the second page", hall, 4);
        // back at the top no further page is asked for, so the server's "no more" is not shown
        hall.fling(-50000);
        TestSupport.idle(1500);
        // The first child starts at 0, which shows the list has come fully to rest at the top.
        assertEquals(0, hall.getChildAt(0).getTop());
        // No toast at all was shown, because no page was asked for on the way up.
        assertNull(ShadowToast.getTextOfLatestToast());

        int headers = hall.getHeaderViewsCount();
        TestSupport.recreateView(HomeScreens.page(main, HollFragment.class));
        hall = HomeScreens.list(main.getWindow().getDecorView(), R.id.view_main_list);
        assertEquals(headers, hall.getHeaderViewsCount());
        assertEquals(4, HomeScreens.rows(hall));
        assertEquals("阿杰", room(hall, 3).getNickName());
    }

    private static LiveHallListVo room(ListView hall, int item) {
        // The item index is shifted by the header count to reach the adapter position.
        return (LiveHallListVo) hall.getAdapter().getItem(hall.getHeaderViewsCount() + item);
    }

    private static ViewPager banner(MainActivity main) {
        // The ViewPager is the first child of the banner's content layout.
        return (ViewPager) ((ViewGroup) main.findViewById(R.id.fragment_cycle_viewpager_content)).getChildAt(0);
    }

    private static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page whose left edge equals the pager's scroll offset fills the view, and the
            // test expects exactly one such page.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page on screen");
    }
}
