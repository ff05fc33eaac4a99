/*
 * Runs one end-to-end media scenario under Robolectric with a plain Application. It starts a
 * BackendServer and routes traffic through it as a proxy, and the try/finally makes sure the
 * server stops even when a step fails. Three stages run in order, and each waits on an
 * AtomicBoolean set by a listener: joining a room with a token from the server, publishing
 * hand-pushed I420 frames through RTCStreamingManager, then a Broadcaster and Viewer pair where
 * unpublishing ends the viewer's live. Teardown runs in reverse order of setup, and one assertion
 * checks the publish and end flags.
 */
package com.obnovan.danmeng.media;

import android.app.Application;
import android.opengl.GLSurfaceView;

import com.obnovan.danmeng.server.BackendServer;
import com.qiniu.pili.droid.rtcstreaming.RTCConferenceState;
import com.qiniu.pili.droid.rtcstreaming.RTCConferenceStateChangedListener;
import com.qiniu.pili.droid.rtcstreaming.RTCStreamingEngine;
import com.qiniu.pili.droid.rtcstreaming.RTCStreamingManager;
import com.qiniu.pili.droid.rtcstreaming.RTCVideoSourceSetting;
import com.qiniu.pili.droid.streaming.StreamingProfile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import cn.priladex.media.Broadcaster;
import cn.priladex.media.VideoRenderer;
import cn.priladex.media.Viewer;

import static org.junit.Assert.assertTrue;

/**
 * A short example of the two media packages (they need the Android runtime, so it runs under
 * Robolectric): mvn -B test -Dtest=MediaExampleTest
 * <p>
 * It joins a co-host room (authorized by the backend stand-in), pushes and publishes frames with
 * RTCStreamingManager, then a Broadcaster publishes a live that a Viewer watches, and prints what
 * comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaExampleTest {

    @Test
    public void joinPublishAndView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Started before anything else, because every stage needs the room token or the proxy.
        BackendServer server = BackendServer.start();
        server.useAsProxy();
        try {
            // 1. the engine, and a room the room service lets alice into
            RTCStreamingEngine.init(app);
            // A listener may be called off the test thread, so an AtomicBoolean carries the result
            // to the poller.
            final AtomicBoolean joined = new AtomicBoolean();
            // The server's token admits this user to this room. A failed join is only printed, so
            // the wait below is what fails the test.
            RTCStreamingEngine.joinRoom("example-room", "alice", server.rtcRoomToken("example-room", "alice"),
                    new RTCStreamingEngine.OnJoinRoomListener() {
                        public void onJoinRoomSuccess() {
                            System.out.println("joined example-room");
                            joined.set(true);
                        }

                        public void onJoinRoomFailed(int error) {
                            System.out.println("join failed: " + error);
                        }
                    });
            MediaTestSupport.waitFor("join", flag(joined));

            // 2. push our own frames to a Pili stream and publish them in the room
            RTCStreamingManager manager = new RTCStreamingManager(app);
            final AtomicBoolean published = new AtomicBoolean();
            manager.setConferenceStateListener(new RTCConferenceStateChangedListener() {
                public void onConferenceStateChanged(RTCConferenceState state, int extra) {
                    System.out.println("conference: " + state + " " + extra);
                    // compareAndSet from false means the first VIDEO_PUBLISH_SUCCESS sets the flag
                    // to true. Any later state finds true and changes nothing, so the flag stays
                    // set.
                    published.compareAndSet(false, state == RTCConferenceState.VIDEO_PUBLISH_SUCCESS);
                }
            });
            // The stream description is the same JSON used by RtcStreamingTest.
            manager.prepare(new StreamingProfile().setStream(new StreamingProfile.Stream(new JSONObject(RtcStreamingTest.STREAM_JSON))));
            // The 320 by 240 I420 setting here must match the frame built for inputVideoFrame
            // below.
            RTCVideoSourceSetting source = new RTCVideoSourceSetting().setVideoSize(320, 240)
                    .setVideoFormat(RTCVideoSourceSetting.VIDEO_SOURCE_FORMAT_I420);
            System.out.println("streaming started: " + manager.startStreaming(source));
            System.out.println("conference started: " + manager.startConference(source));
            // A single frame, stamped with nanoTime, is pushed by hand instead of coming from a
            // camera.
            System.out.println("frame taken: " + manager.inputVideoFrame(MediaTestSupport.i420(320, 240), System.nanoTime()));
            MediaTestSupport.waitFor("publish", flag(published));

            // 3. a live cast: the broadcaster publishes, a viewer watches and sees it end
            Broadcaster broadcaster = Broadcaster.obtain("example-live");
            broadcaster.setListener(new Broadcaster.BroadcasterListener() {
                public void onStatusChanged(int status) {
                    System.out.println("broadcaster status: " + status);
                }
            });
            Viewer viewer = new Viewer("example-live") {
            };
            final AtomicBoolean ended = new AtomicBoolean();
            viewer.setListener(new Viewer.ViewerListener() {
                public void onEnded() {
                    System.out.println("viewer: live ended");
                    ended.set(true);
                }

                public void onText(String text) {
                    System.out.println("viewer text: " + text);
                }

                public void onStatus(int status) {
                    System.out.println("viewer status: " + status);
                }
            });
            broadcaster.publish("rtmp://publish.stream.example/hub/example-live", new VideoRenderer(new GLSurfaceView(app)));
            viewer.startWatching("http://live-hls.stream.example/hub/example-live.m3u8", new VideoRenderer(new GLSurfaceView(app)));
            // Lets publishing and watching settle before the published videos are listed.
            MediaTestSupport.idle();
            System.out.println("live videos: " + broadcaster.getPublishedVideos());
            // Unpublishing is what ends the live, and the viewer must report that through onEnded.
            broadcaster.unpublish();
            MediaTestSupport.waitFor("end of live", flag(ended));

            // Torn down in reverse order: conference, stream, manager, room, then the engine.
            manager.stopConference();
            manager.stopStreaming();
            manager.destroy();
            RTCStreamingEngine.leaveRoom();
            RTCStreamingEngine.deinit();
            // Only the publish and end flags are asserted; the printed lines are there for a
            // reader.
            assertTrue(published.get() && ended.get());
        } finally {
            server.stop();
        }
    }

    /**
     * Wraps a flag in the Callable that waitFor polls.
     */
    private static Callable<Boolean> flag(final AtomicBoolean flag) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return flag.get();
            }
        };
    }
}
