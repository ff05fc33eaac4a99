/*
 * Drives the RTC engine through its static calls and both co-host managers. setUp starts the
 * backend server and routes requests through it; tearDown leaves the room, deinitialises the
 * engine and then stops the server. Each test initialises the engine and joins with a token the
 * server signs for that same room and user, and builds a manager only after the join. Listener
 * callbacks record enum names or short strings in events, which waitFor polls while running the
 * main looper.
 */
package com.obnovan.danmeng.media;

import android.app.Application;
import android.opengl.GLSurfaceView;

import com.obnovan.danmeng.server.BackendServer;
import com.qiniu.pili.droid.rtcstreaming.RTCConferenceState;
import com.qiniu.pili.droid.rtcstreaming.RTCConferenceStateChangedListener;
import com.qiniu.pili.droid.rtcstreaming.RTCMediaStreamingManager;
import com.qiniu.pili.droid.rtcstreaming.RTCRemoteWindowEventListener;
import com.qiniu.pili.droid.rtcstreaming.RTCStreamingEngine;
import com.qiniu.pili.droid.rtcstreaming.RTCStreamingManager;
import com.qiniu.pili.droid.rtcstreaming.RTCVideoSourceSetting;
import com.qiniu.pili.droid.rtcstreaming.RTCVideoWindow;
import com.qiniu.pili.droid.rtcstreaming.core.RoomManager;
import com.qiniu.pili.droid.streaming.CameraStreamingSetting;
import com.qiniu.pili.droid.streaming.StreamingPreviewCallback;
import com.qiniu.pili.droid.streaming.StreamingProfile;
import com.qiniu.pili.droid.streaming.StreamingState;
import com.qiniu.pili.droid.streaming.StreamingStateChangedListener;
import com.qiniu.pili.droid.streaming.widget.AspectFrameLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import cn.priladex.media.MVideo;
import cn.priladex.media.NativeEngine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J51, com.qiniu.pili.droid.rtcstreaming: engine init, joining and leaving a room (authorized by
 * the backend stand-in's room service), and the two co-host streaming managers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RtcStreamingTest {

    /**
     * Parsed by profile() into the StreamingProfile stream that prepare needs; its publish host is
     * what streaming pushes to.
     */
    static final String STREAM_JSON = "{\"id\":\"z1.hub.live-9\",\"title\":\"live-9\",\"hub\":\"hub\","
            + "\"publishKey\":\"k3y\",\"publishSecurity\":\"static\",\"disabled\":false,"
            + "\"hosts\":{\"publish\":{\"rtmp\":\"publish.stream.example\"}}}";

    private Application app;
    private BackendServer server;
    /**
     * Filled by callbacks and read by eventSeen, both under the list's lock.
     */
    final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = BackendServer.start();
        server.useAsProxy();
    }

    @After
    public void tearDown() {
        RTCStreamingEngine.leaveRoom();
        RTCStreamingEngine.deinit();
        server.stop();
    }

    void event(String e) {
        synchronized (events) {
            events.add(e);
        }
    }

    Callable<Boolean> eventSeen(final String event) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (events) {
                    return events.contains(event);
                }
            }
        };
    }

    /** joins roomName as userId with a room token the room service signed */
    void joinRoom(String roomName, String userId) throws Exception {
        // A failed join records "join failed <code>", while the wait is for "joined", so a failure
        // shows up as a timeout.
        RTCStreamingEngine.joinRoom(roomName, userId, server.rtcRoomToken(roomName, userId),
                new RTCStreamingEngine.OnJoinRoomListener() {
                    public void onJoinRoomSuccess() {
                        event("joined");
                    }

                    public void onJoinRoomFailed(int error) {
                        event("join failed " + error);
                    }
                });
        MediaTestSupport.waitFor("join", eventSeen("joined"));
    }

    static StreamingProfile profile() throws Exception {
        return new StreamingProfile().setStream(new StreamingProfile.Stream(new JSONObject(STREAM_JSON)));
    }

    RTCConferenceStateChangedListener conferenceListener() {
        return new RTCConferenceStateChangedListener() {
            public void onConferenceStateChanged(RTCConferenceState state, int extra) {
                event(state.name());
            }
        };
    }

    StreamingStateChangedListener streamingListener() {
        return new StreamingStateChangedListener() {
            public void onStateChanged(StreamingState state, Object extra) {
                event(state.name());
            }
        };
    }

    @Test
    public void roomIsJoinedAndLeft() throws Exception {
        RTCStreamingEngine.init(app);

        joinRoom("room-a", "alice");

        assertTrue(RTCStreamingEngine.isJoinRoomSuccess());
        assertTrue(RTCStreamingEngine.isWorking());
        // The room id the engine uses is not the room name but a value beginning with "rtc-".
        assertTrue(RoomManager.getInstance().getRoomId().startsWith("rtc-"));
        // The leave result is delivered before leaveRoom returns: "left" is asserted without
        // waiting.
        RTCStreamingEngine.leaveRoom(new RTCStreamingEngine.OnLeaveRoomListener() {
            public void onLeaveRoomSuccess() {
                event("left");
            }

            public void onLeaveRoomFailed(int error) {
                event("leave failed " + error);
            }
        });
        assertTrue(events.contains("left"));
        assertFalse(RTCStreamingEngine.isJoinRoomSuccess());
    }

    @Test
    public void streamingManagerPushesAndHoldsConference() throws Exception {
        RTCStreamingEngine.init(app);
        joinRoom("room-b", "alice");
        String roomId = RoomManager.getInstance().getRoomId();
        RTCStreamingManager manager = new RTCStreamingManager(app);
        RTCVideoWindow window = new RTCVideoWindow(new GLSurfaceView(app));
        // The remote window is registered before the conference starts, so it is available when a
        // co-host's video arrives.
        manager.addRemoteWindow(window);
        manager.setConferenceStateListener(conferenceListener());
        manager.setStreamingStateListener(streamingListener());
        manager.setRemoteWindowEventListener(new RTCRemoteWindowEventListener() {
            public void onRemoteWindowAttached(RTCVideoWindow w, String userId) {
                event("attached " + userId);
            }

            public void onRemoteWindowDetached(RTCVideoWindow w, String userId) {
                event("detached " + userId);
            }
        });
        // Frames given to inputVideoFrame must match this 64x48 I420 setting.
        RTCVideoSourceSetting source = new RTCVideoSourceSetting().setVideoSize(64, 48)
                .setVideoFormat(RTCVideoSourceSetting.VIDEO_SOURCE_FORMAT_I420);

        // Order: prepare and wait for READY, then start streaming and wait for STREAMING, then
        // feed a frame, then start the conference and wait for both publish results.
        assertTrue(manager.prepare(profile()));
        MediaTestSupport.waitFor("ready", eventSeen("READY"));
        assertTrue(manager.startStreaming(source));
        MediaTestSupport.waitFor("streaming", eventSeen("STREAMING"));
        assertTrue(manager.inputVideoFrame(MediaTestSupport.i420(64, 48), System.nanoTime()));

        assertTrue(manager.startConference(source));
        MediaTestSupport.waitFor("video published", eventSeen("VIDEO_PUBLISH_SUCCESS"));
        MediaTestSupport.waitFor("audio published", eventSeen("AUDIO_PUBLISH_SUCCESS"));
        // Mute is switched on and off while the conference runs; both calls return true.
        assertTrue(manager.mute(true));
        assertTrue(manager.mute(false));

        // a co-host appears in the remote window and is kicked out again
        NativeEngine.remoteJoin(roomId, "bob", "Bob");
        NativeEngine.remotePublishCamera(roomId, "bob", new MVideo.Capability(368, 640, 15));
        MediaTestSupport.waitFor("co-host shown", eventSeen("attached bob"));
        // Kicking the co-host detaches his window again.
        assertTrue(manager.kickoutUser("bob"));
        MediaTestSupport.waitFor("co-host gone", eventSeen("detached bob"));

        // The conference stops before streaming; SHUTDOWN follows stopStreaming.
        assertTrue(manager.stopConference());
        assertTrue(manager.stopStreaming());
        MediaTestSupport.waitFor("shutdown", eventSeen("SHUTDOWN"));
        manager.destroy();
    }

    @Test
    public void mediaStreamingManagerPushesTheCamera() throws Exception {
        RTCStreamingEngine.init(app);
        joinRoom("room-c", "carol");
        // This manager takes its camera preview into the given layout and surface, not frames from
        // the test.
        RTCMediaStreamingManager manager = new RTCMediaStreamingManager(app, new AspectFrameLayout(app), new GLSurfaceView(app));
        manager.setStreamingStateListener(streamingListener());
        manager.setConferenceStateListener(conferenceListener());
        final AtomicInteger previewFrames = new AtomicInteger();
        manager.setStreamingPreviewCallback(new StreamingPreviewCallback() {
            public boolean onPreviewFrame(byte[] data, int width, int height) {
                previewFrames.incrementAndGet();
                return true;
            }

            public void onPreviewFrame(byte[] data, android.hardware.Camera camera) {
            }
        });

        // Starts with the front camera so that the later switch to the back one reports
        // CAMERA_SWITCHED.
        assertTrue(manager.prepare(new CameraStreamingSetting()
                .setCameraFacingId(CameraStreamingSetting.CAMERA_FACING_ID.CAMERA_FACING_FRONT), profile()));
        MediaTestSupport.waitFor("ready", eventSeen("READY"));
        assertTrue(manager.startStreaming());
        MediaTestSupport.waitFor("streaming", eventSeen("STREAMING"));
        // Waits for at least three preview frames, so the camera is delivering before the
        // conference starts.
        MediaTestSupport.waitFor("camera frames", new Callable<Boolean>() {
            public Boolean call() {
                return previewFrames.get() >= 3;
            }
        });
        assertTrue(manager.startConference());
        MediaTestSupport.waitFor("video published", eventSeen("VIDEO_PUBLISH_SUCCESS"));
        assertTrue(manager.switchCamera(CameraStreamingSetting.CAMERA_FACING_ID.CAMERA_FACING_BACK));
        MediaTestSupport.waitFor("camera switched", eventSeen("CAMERA_SWITCHED"));
        assertTrue(manager.turnLightOn());

        assertTrue(manager.stopConference());
        assertTrue(manager.stopStreaming());
        manager.destroy();
    }

    @Test
    public void roomNamesAndUserIdsReachTheRoomServiceWhole() throws Exception {
        RTCStreamingEngine.init(app);

        // A room name with a space and a user id with '&' have to reach the room service unchanged
        // in both the token request and the join; otherwise the join times out.
        joinRoom("Friday night", "li&mei");

        assertTrue(RTCStreamingEngine.isJoinRoomSuccess());
    }

    @Test
    public void framesAreTakenWhileStreamingOrConferenceRuns() throws Exception {
        RTCStreamingEngine.init(app);
        joinRoom("room-d", "dave");
        RTCStreamingManager manager = new RTCStreamingManager(app);
        RTCVideoSourceSetting source = new RTCVideoSourceSetting().setVideoSize(64, 48);
        assertTrue(manager.prepare(profile()));
        assertTrue(manager.startStreaming(source));
        assertTrue(manager.startConference(source));
        // a frame smaller than the source setting says is refused
        assertFalse(manager.inputVideoFrame(MediaTestSupport.i420(32, 24), System.nanoTime()));

        // either side alone still takes frames
        assertTrue(manager.stopConference());
        // With streaming alone running after the conference stops, frames are still accepted.
        assertTrue(manager.inputVideoFrame(MediaTestSupport.i420(64, 48), System.nanoTime()));
        assertTrue(manager.startConference(source));
        assertTrue(manager.stopStreaming());
        // With only the conference running after streaming stops, frames are still accepted.
        assertTrue(manager.inputVideoFrame(MediaTestSupport.i420(64, 48), System.nanoTime()));
        assertTrue(manager.stopConference());
        manager.destroy();
    }

    @Test
    public void conferenceStartsWithoutVideoSourceSetting() throws Exception {
        RTCStreamingEngine.init(app);
        joinRoom("room-e", "erin");
        RTCStreamingManager manager = new RTCStreamingManager(app);
        manager.setConferenceStateListener(conferenceListener());

        // A null source setting is accepted, and video is still published.
        assertTrue(manager.startConference(null));
        MediaTestSupport.waitFor("video published", eventSeen("VIDEO_PUBLISH_SUCCESS"));
        assertTrue(manager.stopConference());
    }
}
