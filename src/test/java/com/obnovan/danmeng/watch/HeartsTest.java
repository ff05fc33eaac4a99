/*
 * Checks hearts in the live room: taps on free space float a heart each, a burst of taps reaches
 * the server and the anchor as a single like, and a like from another client floats a heart here.
 * The static tap helper is shared with GiftsTest. It finds a spot that no visible child covers and
 * dispatches a real down/up pair through the window, so the tap goes through normal touch
 * dispatch. The anchor client is a field so that @After can close it.
 */
package com.obnovan.danmeng.watch;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.VideoPlayerActivity;
import com.obnovan.danmeng.util.EncodedStrings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.obnovan.danmeng.watch.WatchSteps.ANCHOR_ID;
import static com.obnovan.danmeng.watch.WatchSteps.ANCHOR_NAME;
import static com.obnovan.danmeng.watch.WatchSteps.ROOM;
import static org.junit.Assert.assertEquals;

/** J20: taps on the room float hearts, send a like to the server and show hearts to the whole room. */
@RunWith(RobolectricTestRunner.class)
public class HeartsTest {

    /**
     * Null unless the test opened it; closeClients skips it then.
     */
    private WatchSteps.RoomClient anchor;

    @After
    public void closeClients() {
        if (anchor != null) {
            anchor.close();
        }
    }

    /** A tap on the screen where none of the room's bars and lists are: on the video. */
    static void tap(View view) {
        ViewGroup room = (ViewGroup) view;
        for (int y = 0; y < room.getHeight(); y += 10) {
            for (int x = 0; x < room.getWidth(); x += 10) {
                if (free(room, x, y)) {
                    int[] at = new int[2];
                    // The grid point is relative to the room, so the room's place in the window is
                    // added to get window coordinates for the root view.
                    room.getLocationInWindow(at);
                    View window = room.getRootView();
                    long now = SystemClock.uptimeMillis();
                    window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
                    // The up event carries an event time 50 ms after the down, so the pair reads
                    // as a short tap and not as a long press.
                    window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
                    return;
                }
            }
        }
        // Thrown when children cover every grid point, so the test cannot pass without any tap.
        throw new AssertionError("no free spot on the room");
    }

    /**
     * Child bounds are in the room's own coordinates; left and top are inclusive, right and bottom
     * exclusive. Invisible and gone children do not block a spot.
     */
    private static boolean free(ViewGroup room, int x, int y) {
        for (int i = 0; i < room.getChildCount(); i++) {
            View child = room.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void tapsFloatHeartsAndSendOneLikeASecondToTheServerAndTheRoom() {
        anchor = new WatchSteps.RoomClient(ANCHOR_ID, ANCHOR_NAME);
        final VideoPlayerActivity player = WatchSteps.watchAnchorsLive().get();
        WatchSteps.waitUntilInRoom(player);
        final int[] hearts = new int[1];
        ((ViewGroup) player.findViewById(R.id.amaya_heart_layout)).setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        // Each heart is added as a new child of the heart layout, so counting
                        // additions counts the hearts that floated.
                        hearts[0]++;
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                    }
                });
        int likesBefore = TestSupport.server().likes(ROOM);

        View room = player.findViewById(R.id.messager_main);
        tap(room);
        tap(room);
        tap(room);
        // All three hearts float at once, before any network round trip.
        assertEquals(3, hearts[0]);
        TestSupport.waitFor("the like at the anchor", () -> anchor.count(EncodedStrings.like) == 1);
        TestSupport.waitFor("the like on the server", () -> TestSupport.server().likes(ROOM) == likesBefore + 1);
        // After 1.5 s of quiet the count is still one, so the three taps were merged and not sent
        // one by one.
        TestSupport.idle(1500);
        assertEquals(1, anchor.count(EncodedStrings.like));
        assertEquals(likesBefore + 1, TestSupport.server().likes(ROOM));

        // a like from someone else in the room floats a heart here
        final int floated = hearts[0];
        WatchSteps.RoomClient other = new WatchSteps.RoomClient("10003", "Lily");
        try {
            other.send(EncodedStrings.like, "0", "0");
            TestSupport.waitFor("a heart from the room", () -> hearts[0] == floated + 1);
        } finally {
            other.close();
        }
    }
}
