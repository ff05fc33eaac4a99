package com.obnovan.danmeng.watch;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ListView;

import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.VideoPlayerActivity;
import com.obnovan.danmeng.bean.LiveHallListVo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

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
        LiveHallListVo second = (LiveHallListVo) hot.getAdapter().getItem(WatchSteps.HOT_HEADERS + 1);
        ActivityController<VideoPlayerActivity> controller = WatchSteps.tapHot(main, 0);
        VideoPlayerActivity player = controller.get();
        assertEquals(1, sensors.getListeners().size());

        // a gentle move is no shake; a hard one opens the next live and closes this one
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0.5f, 9.8f, 0.3f}).setTimestamp(1).build());
        assertFalse(player.isFinishing());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{25f, 20f, 9.8f}).setTimestamp(2).build());
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(second.getVideoId(), next.getStringExtra("videoid"));
        assertEquals("live", next.getStringExtra("type"));
        assertTrue(player.isFinishing());

        // the closed screen stops listening
        controller.pause().stop().destroy();
        assertTrue(sensors.getListeners().isEmpty());
    }
}
