/*
 * Shared steps from login to a running broadcast. openMain logs in and opens the live tab, form
 * finds the go-live form, and start fills the title and taps start. waitForStart drains the
 * started-activity queue for one class, while goLive and broadcast chain these into the broadcast
 * intent and then the running broadcast screen. Tests call them in that order, and each step waits
 * by polling TestSupport.waitFor where the outcome is observable.
 */
package com.obnovan.danmeng.golive;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.CameraStreamingActivity;
import com.obnovan.danmeng.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** The way to the live tab's form and on from it, shared by the go-live tests. */
final class GoLive {

    /** 大熊: a seeded anchor with verifyState 1 and no live on air. */
    static final String ANCHOR_PHONE = "13800000004";
    /** 小王: a seeded user whose verifyState is -1. */
    static final String UNVERIFIED_PHONE = "13800000006";

    /**
     * Every member is static, so the class is never instantiated.
     */
    private GoLive() {
    }

    /** Logs the user in, opens Main and taps the live tab. */
    static ActivityController<MainActivity> openMain(String phone) {
        TestSupport.login(phone);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The live tab is opened by clicking its image, and the short idle lets the page attach
        // before the form is read.
        main.get().findViewById(R.id.img_live).performClick();
        TestSupport.idle(100);
        return main;
    }

    /** The go-live form (ReleaseLiveActivity's window, the live tab's page). */
    static View form(MainActivity main) {
        // The form is the pager's first child view, which holds only while the live page sits at
        // index 0.
        return ((ViewPager) main.findViewById(R.id.vpg_content)).getChildAt(0);
    }

    static View openForm(String phone) {
        return form(openMain(phone).get());
    }

    /** Types the title and taps start on the form. */
    static void start(View form, String title) {
        ((EditText) form.findViewById(R.id.edt_title)).setText(title);
        form.findViewById(R.id.btn_play).performClick();
    }

    /** Waits until the app starts an activity of the class; returns its intent. */
    static Intent waitForStart(final Class<? extends Activity> cls) {
        // A one-element array lets the anonymous callable store the match.
        final Intent[] started = new Intent[1];
        TestSupport.waitFor(cls.getSimpleName() + " started", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent i;
                // Each poll drains the whole queue and keeps the last intent for the class; other
                // started activities are consumed here and will not be seen by a later
                // waitForStart.
                while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    // Intents without an explicit component are skipped.
                    if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                        started[0] = i;
                    }
                }
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Goes live from the form with the title; returns the intent of the broadcast screen. */
    static Intent goLive(String phone, String title) {
        start(openForm(phone), title);
        return waitForStart(CameraStreamingActivity.class);
    }

    /** Opens the broadcast screen as the app does and waits until it pushes and its room is joined. */
    static ActivityController<CameraStreamingActivity> broadcast(Intent intent) {
        // setup() runs create, start, resume and the later steps, as the app's own launch would.
        ActivityController<CameraStreamingActivity> controller = Robolectric.buildActivity(CameraStreamingActivity.class, intent).setup();
        final CameraStreamingActivity live = controller.get();
        TestSupport.waitFor("the push and the room", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The people suffix appears only once the room count has been written, so this
                // waits for both the push flag and the room join.
                return streaming(live) && ((TextView) live.findViewById(R.id.textview_online_people)).getText().toString()
                        .endsWith(live.getString(R.string.people));
            }
        });
        return controller;
    }

    /** whether the broadcast screen has started its push and not stopped it since */
    static boolean streaming(CameraStreamingActivity live) {
        // Reads the screen's private streamingStarted field by reflection.
        return ReflectionHelpers.<Boolean>getField(live, "streamingStarted");
    }

    /** The rows of the popup shown last (the camera menu or the song list). */
    static ListView popupList() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A closed or missing popup fails here, before a test reads rows from it.
        if (popup == null || !popup.isShowing()) {
            throw new AssertionError("no popup is showing");
        }
        // The song or camera list is the first child of the popup's content view.
        return (ListView) ((ViewGroup) popup.getContentView()).getChildAt(0);
    }
}
