/*
 * Exercises the user search opened from the home tab's search button. The started intent is
 * replayed into UserListActivity, queries are typed into its SearchView, and rows of the
 * pull-to-refresh list are counted and tapped. A single test runs through search by shown id, fast
 * typing, clearing, an over-long query, search by nickname with follow toggling, and opening a
 * result. follow, waitForFollowText and waitForToast read row views and the latest toast.
 * drainStarted empties the started-activity queue, so the final checks see only what the row tap
 * started.
 */
package com.obnovan.danmeng.home;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.UserListActivity;
import com.obnovan.danmeng.activity.UserPageActivity;
import com.obnovan.danmeng.network.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J15: the user search from the home tab. */
@RunWith(RobolectricTestRunner.class)
public class UserSearchTest {

    @Test
    public void searchByIdOrNicknamePagesFollowsInRowsAndARowOpensThatUsersPageOnce() {
        MainActivity main = HomeScreens.openMain("13800000006");
        main.findViewById(R.id.main_hot_search).performClick();
        Intent open = HomeScreens.started(main, UserListActivity.class);
        UserListActivity screen = Robolectric.buildActivity(UserListActivity.class, open).setup().get();
        SearchView search = (SearchView) screen.findViewById(R.id.et_search);
        final ListView users = ((PullToRefreshListView) screen.findViewById(R.id.user_list_view)).getRefreshableView();

        // all digits: by the shown id; the eight accounts' ids start alike, one page of ten
        search.setQuery("88000", false);
        // setQuery is called with submit false, so results come from the text change alone.
        HomeScreens.waitForRows("the ids 88000…", users, 8);
        // Scrolling to the end asks for a next page. The toast and the unchanged count of 8 show
        // that nothing was appended.
        HomeScreens.scrollToEnd(users);
        waitForToast("No more hosts");
        assertEquals(8, HomeScreens.rows(users));
        // typed quickly: the answers for the first characters come after the list was cleared again
        search.setQuery("8", false);
        search.setQuery("88", false);
        search.setQuery("880001", false);
        HomeScreens.waitForRows("the id 880001", users, 1);
        // Once one row is shown, a 500 ms idle gives late answers for the shorter queries time to
        // land; the count must still be exactly 1.
        TestSupport.idle(500);
        assertEquals(1, HomeScreens.rows(users));
        assertEquals("小美", HomeScreens.text(HomeScreens.row(users, 0), R.id.item_user_title));
        // clearing the text empties the list
        search.setQuery("", false);
        // Asserted without waiting, so clearing the text empties the list right away.
        assertEquals(0, HomeScreens.rows(users));

        search.setQuery("abcdefghijklmnopqrstuvwxyz", false);
        waitForToast("The search text is too long");
        // A 26-letter query is refused with a toast and shows no rows.
        assertEquals(0, HomeScreens.rows(users));

        // by nickname: 小美 (followed) and 小王 himself, who gets no follow button
        search.setQuery("小", false);
        HomeScreens.waitForRows("the nicknames with 小", users, 2);
        assertEquals("小王", HomeScreens.text(HomeScreens.row(users, 1), R.id.item_user_title));
        // The own row keeps the button's space but hides it, hence INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, follow(users, 1).getVisibility());
        assertEquals("Following", follow(users, 0).getText().toString());
        // Each tap waits for row 0's label to change after the server answers; the pair of taps
        // leaves the follow as it was.
        follow(users, 0).performClick();
        waitForFollowText(users, "Follow");
        follow(users, 0).performClick();
        waitForFollowText(users, "Following");

        drainStarted();
        HomeScreens.tapRow(users, 0);
        TestSupport.waitFor("the user page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        // Exactly one UserPageActivity must start: started takes it, and after 500 ms the queue
        // must be empty, so one tap never opens the page twice. The search screen stays open
        // beneath it.
        HomeScreens.started(main, UserPageActivity.class);
        TestSupport.idle(500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The tap leaves UserManager.currentUser holding the tapped row's nickname.
        assertEquals("小美", UserManager.currentUser.getNickName());
        assertFalse(screen.isFinishing());
    }

    private static TextView follow(ListView users, int item) {
        return (TextView) HomeScreens.row(users, item).findViewById(R.id.item_hot_user_follow);
    }

    private static void waitForFollowText(final ListView users, final String text) {
        TestSupport.waitFor("the follow button to read " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(follow(users, 0).getText().toString());
            }
        });
    }

    private static void waitForToast(final String text) {
        TestSupport.waitFor("the message " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private static void drainStarted() {
        // getNextStartedActivity removes each intent as it returns it, so the loop ends once the
        // queue is empty.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens opened before the tap
        }
    }
}
