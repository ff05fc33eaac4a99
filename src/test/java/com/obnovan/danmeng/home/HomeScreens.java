/*
 * Holds the shared steps that the home tests use to drive the main screen. openMain logs a seeded
 * account in and builds MainActivity. page and list find the fragments and the ListView inside a
 * pull-to-refresh wrapper. rows, waitForRows, row and tapRow work in item indexes that exclude
 * header rows and convert them to list positions. The gesture helpers feed real touch or fling
 * input and then idle, so the app's own listeners do the loading.
 */
package com.obnovan.danmeng.home;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.fragment.HomeFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The home area's tests reach the main screen the way the app does, and read its lists. */
final class HomeScreens {

    private HomeScreens() {
    }

    /** Logs the seeded account in and opens the main screen with the Intent the sign-in screens build. */
    static MainActivity openMain(String phone) {
        // The login must happen before the activity is built, so MainActivity starts as a
        // signed-in user.
        TestSupport.login(phone);
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
    }

    /** The home tab's page of this class (followed, hot or recommended). */
    static <T extends Fragment> T page(MainActivity main, Class<T> cls) {
        // HomeFragment hosts the home pages in its child fragment manager, so the lookup goes
        // through HomeFragment first.
        return TestSupport.fragment(TestSupport.fragment(main.getSupportFragmentManager(), HomeFragment.class)
                .getChildFragmentManager(), cls);
    }

    static ListView list(View root, int id) {
        // The id names the pull-to-refresh wrapper; rows and positions belong to the ListView
        // inside it.
        return ((PullToRefreshListView) root.findViewById(id)).getRefreshableView();
    }

    /** Rows of the list without its header rows. */
    static int rows(ListView list) {
        // Footers are subtracted too, so a loading footer does not count as a row. For example, a
        // count of 7 with 1 header and 1 footer gives 5 rows.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    static void waitForRows(String what, final ListView list, final int count) {
        TestSupport.waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count must be exact, so a page that loads too many rows keeps the wait
                // failing.
                return rows(list) == count;
            }
        });
    }

    /** Taps the row showing the given item (its index in the adapter without headers). */
    static void tapRow(ListView list, int item) {
        int position = list.getHeaderViewsCount() + item;
        // performItemClick calls the list's OnItemClickListener with the header-shifted position,
        // just as a real tap would.
        list.performItemClick(row(list, item), position, list.getItemIdAtPosition(position));
    }

    /** The view of the row showing the given item, scrolled into sight first when it is not. */
    static View row(ListView list, int item) {
        int position = list.getHeaderViewsCount() + item;
        // getChildAt only reaches views on screen, so a row outside the visible range is brought
        // into sight first.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            // The list lays out its children again during this idle, before the first visible
            // position is read.
            TestSupport.idle(100);
        }
        // Child indexes count from the first visible row. If row 4 is shown with position 2 first,
        // this returns child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Pulls the list down from its top and lets go, as a user does to reload it. */
    static void pullToRefresh(View pullToRefresh) {
        long start = SystemClock.uptimeMillis();
        float x = pullToRefresh.getWidth() / 2f;
        float y = 20;
        // The press starts 20 px from the top of the view, where a pull-to-refresh gesture begins.
        pullToRefresh.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, 20 ms apart, each 60 px lower, bring the finger to y = 620.
            pullToRefresh.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 20, MotionEvent.ACTION_MOVE, x,
                    y + i * 60, 0));
        }
        // The release at 220 ms and y = 620 ends the drag, and the widget starts its refresh.
        pullToRefresh.dispatchTouchEvent(MotionEvent.obtain(start, start + 220, MotionEvent.ACTION_UP, x, y + 600, 0));
    }

    /** Flings the list to its last row and lets it come to rest, as a user's scroll does. */
    static void scrollToEnd(ListView list) {
        // A fling this fast reaches the bottom of any list these tests load, which triggers the
        // app's scroll listener for the next page.
        list.fling(50000);
        // The fling has 1.5 s to settle and any page request to go out before the test goes on.
        TestSupport.idle(1500);
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The next screen the app started, which must be of the given class. */
    static Intent started(Activity from, Class<? extends Activity> screen) {
        // Started activities are recorded rather than run, so each call takes the next one in
        // start order.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started, expected " + screen.getSimpleName(), next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }
}
