/*
 * Robolectric test of the real-time location screen. Another user starts sharing his position with
 * the app's user on a second client before the screen opens. The screen must then report one
 * sharer and list that user's id. The test grants location permission and enables GPS in the
 * shadow LocationManager, then feeds GPS fixes until the app's user also appears among the
 * participants. Tapping the quit control must finish the screen and leave the other user as the
 * only participant.
 */
package com.obnovan.danmeng.chat;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;

import com.belretix.activity.RealTimeLocationActivity;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J49: real-time location: the screen shows who shares his position in the conversation, shares
 * the device's own position once located, and quitting leaves the sharing. No screen of the app
 * starts it: it is opened with the extras it reads (conversation type value and target id).
 */
@RunWith(RobolectricTestRunner.class)
public class RealTimeLocationTest {

    @Test
    public void showsTheParticipantsSharesTheOwnPositionAndQuits() {
        Application app = RuntimeEnvironment.getApplication();
        final String bear = TestSupport.server().userIdByPhone("13800000004");
        RongIMClient bearClient = ChatUsers.connect(bear, "大熊", new CopyOnWriteArrayList<Message>());
        final String me = ChatUsers.loginAndConnect("13800000003");
        // The other side starts sharing first, so the screen opens with one participant already
        // present.
        bearClient.updateRealTimeLocationStatus(Conversation.ConversationType.PRIVATE, me, 30.2741, 120.1551);
        // Permission and an enabled GPS provider let the screen request position updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setLocationEnabled(true);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Intent intent = new Intent(app, RealTimeLocationActivity.class);
        // The type is passed as its int value, the form the screen reads.
        intent.putExtra("conversationType", Conversation.ConversationType.PRIVATE.getValue());
        intent.putExtra("targetId", bear);
        RealTimeLocationActivity screen = Robolectric.buildActivity(RealTimeLocationActivity.class, intent).setup().get();
        // Formats the person_send_location string with a count of 1: only the other user shares so
        // far.
        assertEquals(String.format(screen.getString(R.string.person_send_location), 1),
                ((TextView) screen.findViewById(android.R.id.text1)).getText().toString());
        // The scroll view must hold exactly one text, the other user's id.
        assertEquals(Collections.singletonList(bear), ChatUsers.texts(screen.findViewById(R.id.scroll_view)));

        TestSupport.waitFor("the own position shared", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A new fix with current wall and elapsed times is fed on each poll until the
                // app's user joins the sharing.
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(30.2590);
                fix.setLongitude(120.1300);
                fix.setAccuracy(5);
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(gps).simulateLocation(fix);
                // Read through the app's own singleton client.
                return participants(bear).contains(me);
            }
        });
        // Sorted because the returned order is not relied on. The expected list puts me first,
        // which holds only if me's id sorts before the other user's.
        assertEquals(Arrays.asList(me, bear), sorted(bearClient.getRealTimeLocationParticipants(
                Conversation.ConversationType.PRIVATE, me)));

        // android.R.id.icon is the screen's quit control.
        screen.findViewById(android.R.id.icon).performClick();
        assertTrue(screen.isFinishing());
        // After quitting only the other user remains.
        assertEquals(Collections.singletonList(bear), participants(bear));
    }

    private static List<String> participants(String targetId) {
        return RongIMClient.getInstance().getRealTimeLocationParticipants(Conversation.ConversationType.PRIVATE, targetId);
    }

    /**
     * Sorts the given list in place and returns it, so the list passed in must be modifiable.
     */
    private static List<String> sorted(List<String> ids) {
        Collections.sort(ids);
        return ids;
    }
}
