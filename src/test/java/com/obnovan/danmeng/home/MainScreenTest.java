/*
 * Tests the main screen itself. It checks the loads that run at startup: parameters from the
 * server, the update dialog, and one download service start per gift file, with the last one
 * replayed. It checks the bottom tabs and how the bar slides with the live pager, and that the
 * screen leaves only after two Back presses within 2 s. It also checks path normalization under a
 * timeout and that a recreated screen shows only one tab. waitForDownloads gates the tests that
 * need the gift list to have loaded.
 */
package com.obnovan.danmeng.home;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.util.AppConstants;
import com.obnovan.danmeng.util.DownLoadService;
import com.obnovan.danmeng.util.FilenameUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11: the main screen, its startup loads, its tabs and bottom bar, and Back twice to leave. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startupLoadsParametersGiftFilesAndOffersTheUpdate() {
        // The server's values are set before the screen opens, so the startup loads read them.
        TestSupport.server().setParameter("Restrictions", "250");
        TestSupport.server().publishRelease(20400, "2.4.0", "Faster rooms");
        HomeScreens.openMain("13800000006");
        TestSupport.waitFor("system parameters and the update check", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the parameter and the update dialog must be in place before the wait ends.
                return XApplication.appConfig.restrictions == 250 && ShadowDialog.getLatestDialog() != null;
            }
        });
        waitForDownloads();

        assertEquals("1", XApplication.appConfig.actionSwitchCZ);
        MaterialDialog update = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Faster rooms", update.getContentView().getText().toString());

        // six gifts: a picture and an animation each, a sound for the three that have one
        List<Intent> downloads = new ArrayList<>();
        Intent service;
        // Drains the started services in order, so each gift download can be checked.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertEquals(DownLoadService.class.getName(), service.getComponent().getClassName());
            downloads.add(service);
        }
        // Six pictures, six animations and three sounds make 15.
        assertEquals(15, downloads.size());
        // the host keeps the one Intent the presenter reuses, so it shows the last file: gift 6's sound
        Intent last = downloads.get(14);
        String sound = last.getStringExtra("path");
        assertTrue(sound, sound.endsWith("/res/gift/6.wav"));
        File stored = new File(AppConstants.GIF_DIR, "6.wav");
        stored.delete();
        // Runs the recorded download directly, so the file is really written to the gift folder.
        Robolectric.buildIntentService(DownLoadService.class, last).handleIntent();
        // The file was deleted before the download ran, so any length must come from this
        // download.
        assertTrue(stored.getPath(), stored.length() > 44);
    }

    @Test
    public void tabsSwitchTheBottomBarSlidesWithTheLivePagerAndBackTwiceLeaves() {
        MainActivity main = HomeScreens.openMain("13800000006");
        waitForDownloads();
        View bar = main.findViewById(R.id.lyt_bottom_tab);
        View home = main.findViewById(R.id.holl_main_pager);
        View self = main.findViewById(R.id.tvUsername);

        main.findViewById(R.id.img_self).performClick();
        TestSupport.idle(100);
        assertTrue(self.isShown());
        assertFalse(home.isShown());
        assertTrue(main.findViewById(R.id.img_self).isSelected());

        // the live pager lays out on its page 0, which takes the whole screen: the bar slides away
        main.findViewById(R.id.img_live).performClick();
        TestSupport.idle(100);
        assertTrue(main.findViewById(R.id.vpg_content).isShown());
        assertTrue(bar.getHeight() > 0);
        // The translation is compared within half a pixel, because the slide moves the bar by its
        // whole height in floats.
        assertEquals(bar.getHeight(), bar.getTranslationY(), 0.5f);

        main.findViewById(R.id.img_home).performClick();
        TestSupport.idle(100);
        assertTrue(home.isShown());
        // Back on the home tab, the bar is fully in view again.
        assertEquals(0f, bar.getTranslationY(), 0f);

        // Back: a tip first; a second press within 2 s sends the app to the background
        back(main);
        assertEquals(main.getString(R.string.exit_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(main).isTaskMovedToBack());
        // Waiting 2.1 s passes the 2 s window, so the next press only shows the tip again.
        TestSupport.idle(2100);
        back(main);
        assertFalse(shadowOf(main).isTaskMovedToBack());
        // This press falls inside the window of the one before, so the app moves its task to the
        // back.
        back(main);
        assertTrue(shadowOf(main).isTaskMovedToBack());
        // The screen goes to the background without being finished.
        assertFalse(main.isFinishing());
    }

    @Test
    public void giftFilePathsWithAParentReferenceAreNormalized() throws Exception {
        // Each example removes a ".." along with the part before it. For "/../gift/6.wav" there is
        // no part before, and the result keeps the leading slash.
        assertEquals("gift/6.wav", normalized("res/../gift/6.wav"));
        assertEquals("/gift/6.wav", normalized("/../gift/6.wav"));
        assertEquals("/res/6.wav", normalized("/res/gift/../6.wav"));
    }

    /** FilenameUtils.normalize on a thread of its own, so a path it never finishes fails the test. */
    private static String normalized(final String path) throws Exception {
        FutureTask<String> task = new FutureTask<String>(() -> FilenameUtils.normalize(path));
        Thread thread = new Thread(task);
        // A daemon thread does not keep the JVM running if normalize never returns.
        thread.setDaemon(true);
        thread.start();
        // The get call throws a TimeoutException after 5 s, which fails the test instead of
        // hanging it.
        return task.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void aRecreatedMainScreenShowsOneTabAtATime() {
        TestSupport.login("13800000006");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        // rotation: the screen comes back with its saved state
        MainActivity main = controller.recreate().get();
        main.findViewById(R.id.img_self).performClick();
        TestSupport.idle(100);
        // One fragment per tab shows that the recreated screen did not add a second set on top of
        // the restored one.
        assertEquals(3, main.getSupportFragmentManager().getFragments().size());
        assertTrue(main.findViewById(R.id.tvUsername).isShown());
        assertFalse(main.findViewById(R.id.holl_main_pager).isShown());
    }

    private static void back(MainActivity main) {
        // Only the key-down event is sent, and that press is what the exit logic counts.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static void waitForDownloads() {
        TestSupport.waitFor("the gift list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the recorded service in place, so the test can still drain it
                // afterward.
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null;
            }
        });
    }
}
