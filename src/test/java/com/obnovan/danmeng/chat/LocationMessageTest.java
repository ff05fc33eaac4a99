/*
 * Robolectric test of location messages in a private chat. It connects the other user's client,
 * opens the chat and picks a place through the location picker. A tap on the map fills the address
 * text, and Send finishes the picker and delivers a LocationMessage whose coordinates and POI
 * match that text. The other side then sends a location, and tapping that row opens the picker in
 * show mode with its POI and no Send button.
 */
package com.obnovan.danmeng.chat;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belretix.activity.ConversationActivity;
import com.belretix.activity.SOSOLocationActivity;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.XApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.LocationMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J48: in a conversation the location button opens the picker, a place tapped on the map is sent
 * as a location message; a received location message opens the map showing its place.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationMessageTest {

    @Test
    public void sendsAPickedPlaceAndShowsAReceivedOne() {
        Application app = RuntimeEnvironment.getApplication();
        final String me = ChatUsers.loginAndConnect("13800000005");
        String other = TestSupport.server().userIdByPhone("13800000006");
        final List<Message> received = new ArrayList<Message>();
        RongIMClient otherClient = ChatUsers.connect(other, "小王", received);

        // Opened through the app's imManager rather than RongIM directly; the last argument is
        // null.
        XApplication.imManager.startPrivateChat(app, other, "小王", null);
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        TestSupport.idle(100);
        // Matches the exact label "Location" anywhere in the window.
        ChatUsers.findButton(chat.getWindow().getDecorView(), "Location").performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        SOSOLocationActivity picker = Robolectric.buildActivity(SOSOLocationActivity.class, pick).setup().get();
        TextView address = (TextView) picker.findViewById(R.id.soso_location_address);
        // Sending before a place is chosen must only show the locating text and keep the picker
        // open.
        picker.findViewById(R.id.soso_location_send).performClick();
        assertEquals("正在定位…", address.getText().toString());
        assertFalse(picker.isFinishing());

        View map = picker.findViewById(R.id.soso_location_map);
        // Both events share one downTime, so they form a single tap 50 ms long at (100, 120).
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 120, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, 120, 0));
        // Gives the picker time to turn the tapped point into the address text.
        TestSupport.idle(400);
        String place = address.getText().toString();
        picker.findViewById(R.id.soso_location_send).performClick();
        assertTrue(picker.isFinishing());
        TestSupport.waitFor("the location message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !received.isEmpty();
            }
        });
        LocationMessage sent = (LocationMessage) received.get(0).getContent();
        // The address is expected to be lat and lng to six decimals with a dot separator under
        // Locale.US. For example, lat 31.2304 and lng 121.4737 give "31.230400, 121.473700".
        assertEquals(place, String.format(Locale.US, "%.6f, %.6f", sent.getLat(), sent.getLng()));
        // The same string is also sent as the POI.
        assertEquals(place, sent.getPoi());

        // The received location carries the POI "人民广场" and no image (null).
        otherClient.sendMessage(Conversation.ConversationType.PRIVATE, me,
                LocationMessage.obtain(31.2304, 121.4737, "人民广场", null), null, null, null, null);
        final ListView messages = ChatUsers.messageList(chat);
        TestSupport.waitFor("the received location", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two rows: the location sent and the one received.
                return messages.getAdapter().getCount() == 2;
            }
        });
        // Tapping the received row (position 1) opens the picker again to show that place.
        messages.performItemClick(messages.getAdapter().getView(1, null, messages), 1, 0);
        Intent show = shadowOf(app).getNextStartedActivity();
        SOSOLocationActivity shown = Robolectric.buildActivity(SOSOLocationActivity.class, show).setup().get();
        assertEquals("人民广场", ((TextView) shown.findViewById(R.id.soso_location_address)).getText().toString());
        // In show mode the Send button is hidden.
        assertEquals(View.GONE, shown.findViewById(R.id.soso_location_send).getVisibility());
    }
}
