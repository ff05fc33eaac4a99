/*
 * Drives the recommended-apps screen under Robolectric. Each test logs a user in, builds the
 * activity straight from an intent and polls until the grid's adapter holds three entries, since
 * the list arrives asynchronously. The cell helper lays the grid out and finds a rendered child by
 * its name label, so clicks reach real cells. The first test taps an icon and steps the loopers
 * until notification 99 exists, noting along the way whether notification 98 was ever posted, then
 * checks the install intent and the saved file. The second stops the server before the tap and
 * expects a dismissable 98 and no install.
 */
package com.obnovan.danmeng.me;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.RecommendAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J39: recommended apps (RecommendAppActivity; no screen of the app opens it): the list, and an APK download. */
@RunWith(RobolectricTestRunner.class)
public class RecommendAppsTest {

    /**
     * Lays the grid out first, because a GridView has no children until it is measured and laid
     * out. It then scans the children and returns the first whose app_name text equals appName.
     * Children without that label are skipped, and an AssertionError fails the test when nothing
     * matches, so a bare call also asserts that the app is listed.
     */
    private static View cell(GridView grid, String appName) {
        MeHelpers.layOut(grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = (TextView) grid.getChildAt(i).findViewById(R.id.app_name);
            // contentEquals compares against the CharSequence from getText directly, so the label
            // need not hold a String.
            if (name != null && appName.contentEquals(name.getText())) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no app " + appName);
    }

    @Test
    public void listsTheAppsAndDownloadsOneWithProgressThenOffersTheInstall() throws Exception {
        TestSupport.login("13800000006");
        final Application app = RuntimeEnvironment.getApplication();
        RecommendAppActivity apps = Robolectric.buildActivity(RecommendAppActivity.class,
                new Intent(app, RecommendAppActivity.class)).setup().get();
        final GridView grid = (GridView) apps.findViewById(R.id.gv_appRecommend);
        // The adapter fills in the background, so its count is polled here rather than read once.
        TestSupport.waitFor("the apps", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getCount() == 3;
            }
        });
        // The returned cells are ignored; these calls only assert that both names are listed.
        cell(grid, "示例相机");
        cell(grid, "示例阅读");

        cell(grid, "示例音乐").findViewById(R.id.app_icon).performClick();
        final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // A one-element array lets the anonymous Runnable change the flag, because captured locals
        // must be final.
        final boolean[] progressShown = new boolean[1];
        // Notification 98 can appear and be cancelled before 99 shows up. Checking it only at the
        // end would miss it, so each step ORs in a fresh sample.
        MeHelpers.stepUntil("the download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notifications.getNotification(99) != null;
            }
        }, new Runnable() {
            @Override
            public void run() {
                progressShown[0] |= notifications.getNotification(98) != null;
            }
        });
        assertTrue("a progress notification while downloading", progressShown[0]);
        // After the download ends, the progress notification must be gone.
        assertNull(notifications.getNotification(98));

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Exactly one activity start is expected; a second start would mean the install was
        // offered twice.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The install intent's data path is where the file was saved. Comparing its bytes with a
        // fresh fetch of the same URL shows the whole file arrived.
        File apk = new File(install.getData().getPath());
        assertArrayEquals(MeHelpers.get("http://api.liveshow.example/appService/res/apk/app2-3.2.1.apk"),
                Files.readAllBytes(apk.toPath()));
        // The finished notification carries a content intent, so tapping it has something to
        // launch.
        assertNotNull(notifications.getNotification(99).contentIntent);
    }

    @Test
    public void aFailedDownloadLeavesANotificationThatCanBeDismissed() {
        TestSupport.login("13800000006");
        final Application app = RuntimeEnvironment.getApplication();
        RecommendAppActivity apps = Robolectric.buildActivity(RecommendAppActivity.class,
                new Intent(app, RecommendAppActivity.class)).setup().get();
        final GridView grid = (GridView) apps.findViewById(R.id.gv_appRecommend);
        TestSupport.waitFor("the apps", () -> grid.getAdapter().getCount() == 3);

        // the server can no longer be reached
        TestSupport.server().stop();
        // The server was stopped just before, so this tap starts a download that cannot connect.
        cell(grid, "示例音乐").findViewById(R.id.app_icon).performClick();
        final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        TestSupport.waitFor("the failure", () -> notifications.getNotification(98) != null);
        // The masked value is 0 only when FLAG_ONGOING_EVENT is clear, which lets the user dismiss
        // the failure notice.
        assertEquals(0, notifications.getNotification(98).flags & Notification.FLAG_ONGOING_EVENT);
        // A failed download must not start an install.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
