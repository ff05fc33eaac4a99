/*
 * Tests the home tab's first page, which lists the lives and replays of users the logged-in
 * account follows. Each test logs in through HomeScreens.openMain and then switches the home pager
 * to that page with openFollowingTab. It waits for the list to load, then checks rows, the
 * end-of-list toast, the Intent that opens the player, and whether the page's state survives its
 * view being rebuilt. Rows are read through item, which skips the list's header rows.
 */
package com.obnovan.danmeng.home;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.VideoPlayerActivity;
import com.obnovan.danmeng.bean.UserInfo;
import com.obnovan.danmeng.fragment.AttentionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J13: the followed users' lives on the home tab's first page. */
@RunWith(RobolectricTestRunner.class)
public class FollowedLivesTest {

    @Test
    public void followedLivesAndReplaysPageAndARowOpensThePlayer() {
        // 小王 follows 小美, 阿杰 and 大熊: two lives on air, then three replays
        MainActivity main = HomeScreens.openMain("13800000006");
        // The returned list is the inner ListView, so counts include header and footer views; the
        // HomeScreens helpers subtract them.
        ListView follows = openFollowingTab(main);
        HomeScreens.waitForRows("the followed lives", follows, 5);
        // Finding the name view from the list's root returns the first row's view, so the top row
        // must be this user's.
        assertEquals("阿杰", HomeScreens.text(follows, R.id.attention_user_name));
        // On-air rows come first with liveOrRecording "0"; rows from index 2 on are replays with
        // "1".
        assertEquals("0", item(follows, 0).getLiveOrRecording());
        assertEquals("小美", item(follows, 2).getNickName());
        assertEquals("1", item(follows, 2).getLiveOrRecording());

        // Scrolling past the last row asks for another page; the server has none, so the app shows
        // its end-of-list toast.
        HomeScreens.scrollToEnd(follows);
        TestSupport.waitFor("the end of the list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "没有更多的直播了~~~".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The empty page added no rows.
        assertEquals(5, HomeScreens.rows(follows));

        HomeScreens.tapRow(follows, 2);
        Intent replay = HomeScreens.started(main, VideoPlayerActivity.class);
        // Row 2 is a replay, so the player gets the playback type, the HLS URL, and the owner's id
        // looked up by phone.
        assertEquals("playback", replay.getStringExtra("type"));
        assertEquals(item(follows, 2).getHLSPlaybackURLs(), replay.getStringExtra("videoPath"));
        assertTrue(replay.getStringExtra("videoPath").endsWith(".m3u8"));
        assertEquals(TestSupport.server().userIdByPhone("13800000001"), replay.getStringExtra("userid"));
        assertEquals(item(follows, 2).getVideoId(), replay.getStringExtra("videoid"));
        assertEquals("小美", replay.getStringExtra("userNickName"));

        HomeScreens.tapRow(follows, 0);
        Intent live = HomeScreens.started(main, VideoPlayerActivity.class);
        // Row 0 is on air, so the player gets the live type and an rtmp stream instead of the
        // .m3u8 replay.
        assertEquals("live", live.getStringExtra("type"));
        assertTrue(live.getStringExtra("videoPath").startsWith("rtmp://"));
        assertEquals("阿杰", live.getStringExtra("userNickName"));
    }

    @Test
    public void followingNobodyShowsTheEmptyView() {
        // This seeded account follows nobody, so the list stays empty.
        MainActivity main = HomeScreens.openMain("13800000003");
        final ListView follows = openFollowingTab(main);
        TestSupport.waitFor("the empty view", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The empty layout lives inside the list's own view tree, so it is found from
                // follows.
                return follows.findViewById(R.id.lyt_empty).isShown();
            }
        });
        assertEquals(0, HomeScreens.rows(follows));
        // The loading image sits beside the list under the same parent, so it is looked up from
        // lv_follow's parent and must be hidden once loading ends.
        assertFalse(((View) main.findViewById(R.id.lv_follow).getParent()).findViewById(R.id.img_loading).isShown());
    }

    @Test
    public void theListAndItsHeaderComeBackWhenItsViewIsBuiltAgain() {
        MainActivity main = HomeScreens.openMain("13800000006");
        ListView follows = openFollowingTab(main);
        HomeScreens.waitForRows("the followed lives", follows, 5);
        // The header count is kept so the test can check that rebuilding the view does not add the
        // header a second time.
        int headers = follows.getHeaderViewsCount();
        TestSupport.recreateView(HomeScreens.page(main, AttentionFragment.class));
        // The old ListView is gone after the rebuild, so the list is looked up again.
        follows = HomeScreens.list(main.getWindow().getDecorView(), R.id.lv_follow);
        assertEquals(headers, follows.getHeaderViewsCount());
        // The five rows come back without waiting, which shows the fragment kept its loaded data.
        assertEquals(5, HomeScreens.rows(follows));
        HomeScreens.tapRow(follows, 0);
        assertEquals("阿杰", HomeScreens.started(main, VideoPlayerActivity.class).getStringExtra("userNickName"));
    }

    /** The home tab opens on its hot page; the indicator's first tab shows the followed lives. */
    static ListView openFollowingTab(MainActivity main) {
        ViewPager pages = (ViewPager) main.findViewById(R.id.holl_main_pager);
        // This fails fast if the main screen stops opening on the hot page at index 1.
        assertEquals(1, pages.getCurrentItem());
        ((ViewGroup) main.findViewById(R.id.fragment_tabmain_indicator)).getChildAt(0).performClick();
        // Gives the pager half a second to settle after the tab click before its page is checked.
        TestSupport.idle(500);
        assertEquals(0, pages.getCurrentItem());
        assertTrue(main.findViewById(R.id.lv_follow).isShown());
        return HomeScreens.list(main.getWindow().getDecorView(), R.id.lv_follow);
    }

    private static UserInfo item(ListView list, int item) {
        // Adapter positions include header rows, so the item index is shifted by the header count.
        // With one header, item 2 is adapter position 3.
        return (UserInfo) list.getAdapter().getItem(list.getHeaderViewsCount() + item);
    }
}
