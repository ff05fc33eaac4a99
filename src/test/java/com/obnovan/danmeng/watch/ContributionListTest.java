/*
 * Follows the contribution ranking from its three entry points: the coin counter in the live room,
 * the user page reached from a viewer's card, and the me tab. Robolectric only records the intent
 * each tap starts, so every test checks that intent's target and its "uid" extra and then builds
 * the ranking activity from it. Rows are read by rendering one item through the adapter with
 * rowText. The tests share the viewer and anchor accounts that WatchSteps sets up.
 */
package com.obnovan.danmeng.watch;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.ContributionListActivity;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.UserPageActivity;
import com.obnovan.danmeng.activity.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.obnovan.danmeng.watch.WatchSteps.ANCHOR_ID;
import static com.obnovan.danmeng.watch.WatchSteps.VIEWER_ID;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J24: a user's contribution list, opened from the live room, the user page and the me tab. */
@RunWith(RobolectricTestRunner.class)
public class ContributionListTest {

    /**
     * Renders the row with a null convertView and returns the text of the child with the given id,
     * so it can read both the name and the amount columns.
     */
    private static String rowText(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void theRoomsShowCoinsOpenTheAnchorsGiversBestFirst() {
        VideoPlayerActivity player = WatchSteps.watchAnchorsLive().get();
        WatchSteps.waitUntilInRoom(player);
        // The coin counter at the top of the room opens the anchor's ranking, not the viewer's, so
        // the uid must be the anchor's.
        player.findViewById(R.id.top_info_xiubi).performClick();
        Intent open = shadowOf(player).getNextStartedActivity();
        assertEquals(ContributionListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ANCHOR_ID, open.getStringExtra("uid"));

        // The recorded intent is replayed by hand, because Robolectric does not launch it.
        ContributionListActivity ranking = Robolectric.buildActivity(ContributionListActivity.class, open).setup().get();
        final ListView list = (ListView) ranking.findViewById(R.id.contribution_list);
        // Two rows mean that both givers arrived. Row 0 has the larger total, which shows that the
        // list is sorted by amount, highest first.
        TestSupport.waitFor("the givers", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // 小王 gave 小美 520 diamonds, 路人甲 10
        assertEquals("小王", rowText(list, 0, R.id.tvNickName));
        assertEquals("520", rowText(list, 0, R.id.tvSendShowbin));
        assertEquals("路人甲", rowText(list, 1, R.id.tvNickName));
        assertEquals("10", rowText(list, 1, R.id.tvSendShowbin));
    }

    @Test
    public void theUserPageAndTheMeTabOpenTheirUsersList() {
        MainActivity main = WatchSteps.openMain(WatchSteps.VIEWER_PHONE);

        // 小美's page, opened from her card in the live
        VideoPlayerActivity player = WatchSteps.tapHot(main, 0).get();
        WatchSteps.waitUntilInRoom(player);
        player.findViewById(R.id.imageViewIcon).performClick();
        // The user card is a PopupWindow, so the latest popup must be showing before its avatar
        // can be tapped.
        TestSupport.waitFor("the card", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.item_user_img).performClick();
        // peek waits without taking the intent; the next line then takes it, so it is not read
        // twice.
        TestSupport.waitFor("the user page", () -> shadowOf(main).peekNextStartedActivity() != null);
        UserPageActivity page = Robolectric.buildActivity(UserPageActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        // The user page opened from the anchor's card lists the anchor's givers.
        page.findViewById(R.id.rl_Contributionlist).performClick();
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(ContributionListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ANCHOR_ID, open.getStringExtra("uid"));

        // the viewer's own list, from the me tab: nobody has sent him anything
        main.findViewById(R.id.img_self).performClick();
        // Idling the main looper lets the tab switch finish, so the me tab's rl_Contributionlist
        // is on screen before it is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.rl_Contributionlist).performClick();
        open = shadowOf(main).getNextStartedActivity();
        // From the me tab the list belongs to the logged-in viewer.
        assertEquals(VIEWER_ID, open.getStringExtra("uid"));
        ContributionListActivity mine = Robolectric.buildActivity(ContributionListActivity.class, open).setup().get();
        final View empty = mine.findViewById(R.id.contribution_empty);
        // The empty view turns visible once the empty answer is in, and the adapter still exists,
        // with zero rows.
        TestSupport.waitFor("the empty list", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) mine.findViewById(R.id.contribution_list)).getAdapter().getCount());
    }
}
