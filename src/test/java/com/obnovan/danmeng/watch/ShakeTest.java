/*
 * Opens a viewer's main screen, taps the first hot-list live and adds a fake accelerometer through
 * Robolectric's sensor shadow so the player can listen to it. A reading near gravity alone must
 * leave the player open, while a strong one must start a player for the next hot-list row and
 * finish the current one. The next player is built before the first is destroyed, so the test can
 * check each step separately: the first screen's sounds player is released, the listener count
 * goes 1, 1, 0 as players come and go, and chat-room membership follows the visible live.
 */
package com.obnovan.danmeng.watch;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.widget.ListView;

import com.belretix.fragment.MyConversationListFragment1;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.AudioPlayer;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.VideoPlayerActivity;
import com.obnovan.danmeng.bean.LiveHallListVo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import io.rong.imlib.ChatService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J25: shaking the phone in a live opens the next live of the hot list. */
@RunWith(RobolectricTestRunner.class)
public class ShakeTest {

    @Test
    public void aShakeOpensTheNextLiveOfTheHotList() {
        // the phone has an accelerometer
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);

        MainActivity main = WatchSteps.openMain(WatchSteps.VIEWER_PHONE);
        ListView hot = WatchSteps.hotList(main);
        // Adapter positions include the header rows, so the first live is at HOT_HEADERS;
        // tapHot(main, 0) adds the same offset and opens this row.
        final String first = ((LiveHallListVo) hot.getAdapter().getItem(WatchSteps.HOT_HEADERS)).getVideoId();
        LiveHallListVo second = (LiveHallListVo) hot.getAdapter().getItem(WatchSteps.HOT_HEADERS + 1);
        ActivityController<VideoPlayerActivity> controller = WatchSteps.tapHot(main, 0);
        VideoPlayerActivity player = controller.get();
        assertEquals(1, sensors.getListeners().size());
        TestSupport.waitFor("the room joined", () -> ChatService.getChatRoomMembers(first).contains(WatchSteps.VIEWER_ID));
        MediaPlayer sounds = AudioPlayer.player;

        // a gentle move is no shake; a hard one opens the next live and closes this one
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0.5f, 9.8f, 0.3f}).setTimestamp(1).build());
        // This reading has a magnitude of sqrt(0.25 + 96.04 + 0.09), about 9.8, which is gravity
        // alone, so it must not count as a shake.
        assertFalse(player.isFinishing());
        // This reading has a magnitude of sqrt(625 + 400 + 96.04), about 33.5, well above gravity,
        // so the player must react to it.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{25f, 20f, 9.8f}).setTimestamp(2).build());
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(second.getVideoId(), next.getStringExtra("videoid"));
        assertEquals("live", next.getStringExtra("type"));
        assertTrue(player.isFinishing());

        // the next live opens before the closed screen is destroyed; the closed screen's sounds player is released
        ActivityController<VideoPlayerActivity> nextController = Robolectric.buildActivity(VideoPlayerActivity.class, next).setup();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sounds).getState());

        // the closed screen stops listening and leaves its room
        controller.pause().stop().destroy();
        // The count stays at 1 because the first player has unregistered and the next one has
        // registered its own listener.
        assertEquals(1, sensors.getListeners().size());
        TestSupport.waitFor("the first room left", () -> !ChatService.getChatRoomMembers(first).contains(WatchSteps.VIEWER_ID));

        // the next live's chat button opens its conversations
        VideoPlayerActivity nextPlayer = nextController.get();
        nextPlayer.findViewById(R.id.privateMsgButton).performClick();
        // The idle lets the fragment transaction started by the click commit before the fragment
        // manager is queried.
        TestSupport.idle(100);
        assertTrue(nextPlayer.getSupportFragmentManager().findFragmentById(R.id.conversition) instanceof MyConversationListFragment1);
        nextController.pause().stop().destroy();
        // Once both players are destroyed, no listener may be left on the sensor manager.
        assertTrue(sensors.getListeners().isEmpty());
    }
}
