/*
 * Drives the first-run guide screen. One test resolves the launcher intent, checks that it targets
 * the guide, moves to the last of four pages and taps it, and expects the splash screen to start
 * and the guide to finish. The other test starts the guide twice. It relies on the first start
 * having recorded that the guide was seen, so the second start goes straight to splash.
 */
package com.obnovan.danmeng.start;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.GuideActivity;
import com.obnovan.danmeng.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the launcher's first-run guide. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void firstRunShowsFourPagesAndTheLastOpensSplash() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.obnovan.danmeng");
        // The package manager's launch intent must resolve to the guide, so the guide is what the
        // launcher opens.
        assertEquals(GuideActivity.class.getName(), launch.getComponent().getClassName());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, launch).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.vp_guide_viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        assertFalse(guide.isFinishing());

        // Index 3 is the fourth and last page of the four counted above.
        pager.setCurrentItem(3);
        // Turns the main looper so the pager settles on page 3 before its children are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The pager may keep neighbouring pages attached, and child order need not match page
            // index, so every attached child is checked and only the one with a click listener is
            // tapped.
            if (page.hasOnClickListeners()) {
                page.performClick();
            }
        }
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void laterRunsGoStraightToSplash() {
        // The first setup is the first run; nothing is asserted on it, it only leaves the
        // seen-guide state behind for the start below.
        Robolectric.buildActivity(GuideActivity.class).setup();
        ActivityController<GuideActivity> again = Robolectric.buildActivity(GuideActivity.class).setup();
        Intent next = shadowOf(again.get()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(again.get().isFinishing());
    }
}
