/*
 * Exercises the media package end to end under Robolectric: setUp initialises the engine singleton
 * and tearDown uninitialises it, so each test starts from an engine with no joined room. Listener
 * callbacks append strings to the events list under its lock, and the tests block only in
 * MediaTestSupport.waitFor, which runs the main looper while polling an eventSeen condition.
 * Remote users, cameras and leaves are injected through NativeEngine's static calls. Those calls
 * take the room id as a plain string, so it must equal the id given to Room.obtain for the
 * callbacks to reach that room's listeners.
 */
package com.obnovan.danmeng.media;

import android.app.Application;
import android.opengl.GLSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import cn.priladex.media.AVDEngine;
import cn.priladex.media.Broadcaster;
import cn.priladex.media.Device;
import cn.priladex.media.FakeVideoCapturer;
import cn.priladex.media.Livecast;
import cn.priladex.media.MUserManager;
import cn.priladex.media.MVideo;
import cn.priladex.media.NativeEngine;
import cn.priladex.media.PublishedDevice;
import cn.priladex.media.ResultCode;
import cn.priladex.media.Room;
import cn.priladex.media.RoomInfo;
import cn.priladex.media.User;
import cn.priladex.media.VideoOptions;
import cn.priladex.media.VideoRenderer;
import cn.priladex.media.Viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * J50, cn.priladex.media: rooms, users, devices, broadcaster and viewer, through the package's
 * public calls over the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaLibraryTest {

    private Application app;
    /**
     * JUnit makes a new instance per test, so this list starts empty in every test; callbacks add
     * to it and conditions read it, both inside synchronized(events).
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test depends on this succeeding, because Room, MVideo and Broadcaster calls are
        // made against the initialised engine singleton.
        assertEquals(ResultCode.SUCCESS, AVDEngine.getInstance().init(app, null, "rtc.service.example:80", "service.example"));
    }

    @After
    public void tearDown() {
        AVDEngine.getInstance().uninit();
    }

    /**
     * Matching uses List.contains, so it is whole-string equality: "joined 0" is not satisfied by
     * "room joined 0" or "joined 10", and strings recorded earlier in the test stay in the list
     * and keep matching.
     */
    private Callable<Boolean> eventSeen(final String event) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (events) {
                    return events.contains(event);
                }
            }
        };
    }

    private void event(String e) {
        synchronized (events) {
            events.add(e);
        }
    }

    /** joins room as userId, waiting for the result */
    private void join(Room room, String userId) throws Exception {
        // The display name is the upper-cased id, which is why the tests later expect "ALICE" as
        // alice's name and as an input to isSelf.
        room.join(new User(userId, userId.toUpperCase(), ""), "", new Room.JoinResultListener() {
            @Override
            public void onJoinResult(int result) {
                event("joined " + result);
            }
        }, "access-token");
        // Only result code 0 satisfies the wait, so a failed join is not reported here; it
        // surfaces as a 10 s timeout naming "join".
        MediaTestSupport.waitFor("join", eventSeen("joined 0"));
    }

    @Test
    public void roomIsJoinedAndLeft() throws Exception {
        Room room = Room.obtain("room-1");
        // obtain hands back one instance per room id, so the listener set on this reference is the
        // one the later join drives.
        assertSame(room, Room.obtain("room-1"));
        room.setListener(new Room.RoomListener() {
            public void onJoinResult(int result) {
                event("room joined " + result);
            }

            public void onLeaveIndication(int reason, String roomId) {
            }

            public void onPublicData(byte[] data, int len, String from) {
            }

            public void onPrivateData(byte[] data, int len, String from) {
            }

            public void onAppDataNotify(String key, String value) {
            }

            public void onRoomStatusNotify(RoomInfo.RoomState state) {
            }

            public void onConnectionStatus(Room.ConnectionStatus status) {
                event(status.name());
            }
        });
        MUserManager users = MVideo.getVideo(room).getUserManager();
        // Before joining, the self id is the empty string, not null.
        assertEquals("", users.getSelfUserId());

        join(room, "alice");

        // Records the callback order: both connection states, then the room listener's join
        // result, then the per-call join listener that join() waits on.
        assertEquals("[connecting, connected, room joined 0, joined 0]", events.toString());
        assertEquals("alice", users.getSelfUserId());
        assertEquals("ALICE", users.getUser("alice").getName());
        // Leaving resets the self id to "" and drops the user list, so the local user can no
        // longer be looked up.
        assertEquals(ResultCode.SUCCESS, room.leave(0));
        assertEquals("", users.getSelfUserId());
        assertNull(users.getUser("alice"));
    }

    @Test
    public void usersComeGoAndAreKickedOut() throws Exception {
        Room room = Room.obtain("room-2");
        // The owner is registered for the room id before joining, which is what makes alice's role
        // report as host in the checks below.
        RoomInfo info = new RoomInfo();
        info.setOwnerId("alice");
        NativeEngine.setRoomInfo("room-2", info);
        join(room, "alice");
        MVideo video = MVideo.getVideo(room);
        MUserManager users = video.getUserManager();

        // The checks below run without waiting, so the remote user is already visible once this
        // call returns.
        NativeEngine.remoteJoin("room-2", "bob", "Bob");

        assertTrue(users.getUser("alice").getRole().isHost());
        assertFalse(users.getUser("bob").getRole().isHost());
        // A device id made of a user id, an underscore and a suffix resolves to that user's
        // display name: "bob_7" gives "Bob".
        assertEquals("Bob", video.getParentName("bob_7"));
        // isSelf also accepts the display name, here the upper-cased "ALICE" set by join().
        assertTrue(video.isSelf("ALICE"));
        assertTrue(video.isOwnPrefix("alice_camera"));
        assertEquals(ResultCode.SUCCESS, room.kickout(0, "bob"));
        assertNull(users.getUser("bob"));
        // A second kick of a user who is already removed returns USER_NOT_FOUND instead of
        // SUCCESS.
        assertEquals(ResultCode.USER_NOT_FOUND, room.kickout(0, "bob"));
    }

    @Test
    public void camerasArePreviewedPublishedMixedAndSubscribed() throws Exception {
        final Room room = Room.obtain("room-3");
        join(room, "alice");
        final MVideo video = MVideo.getVideo(room);
        // The listener subscribes to each camera from inside its announcement callback, so every
        // announced camera, remote ones included, is subscribed without further test code.
        video.setCameraListener(new MVideo.CameraListener() {
            public void onPublishCameraNotify(MVideo.Camera camera) {
                event("published " + camera.getDeviceId());
                video.subscribe(camera.getDeviceId());
            }

            public void onUnpublishCameraNotify(MVideo.Camera camera) {
                event("unpublished " + camera.getDeviceId());
            }

            public void onPublishLocalResult(int result, String deviceId) {
                event("local published " + deviceId + " " + result);
            }

            public void onSubscribeResult(int result, String deviceId) {
                event("subscribed " + deviceId + " " + result);
            }

            public void onUnsubscribeResult(int result, String deviceId) {
            }

            public void onUnpublishLocalResult(int result, String deviceId) {
            }

            public void onCameraStatusNotify(Device.DeviceStatus status, String deviceId) {
                event(deviceId + " " + status);
            }

            public void onCameraDataNotify(int flag, String deviceId, String receiverId) {
            }
        });
        // Keeps each mixed frame buffer in arrival order; the first entry is inspected after the
        // single frame input below.
        final List<byte[]> mixed = new ArrayList<byte[]>();
        video.setMixerListener(new MVideo.MixerListener() {
            public void onVideoSize(int width, int height) {
                event("size " + width + "x" + height);
            }

            public void onVideoData(long timestampNs, byte[] data, int len) {
                mixed.add(data);
            }
        });

        // a local camera fed by the application: preview, mix (turned a quarter), publish
        FakeVideoCapturer capturer = FakeVideoCapturer.create(null, FakeVideoCapturer.FrameType.ft_I420, false);
        MVideo.Camera camera = new MVideo.Camera("cam", "Camera");
        // Preview alone already moves the camera to the ready status, before anything is
        // published.
        assertEquals(ResultCode.SUCCESS, video.previewCamera(camera, capturer, null));
        assertEquals(Device.DeviceStatus.ready, camera.getStatus());
        // The camera must be the mixer's main video before frames are fed, otherwise no size or
        // data reaches the mixer listener.
        assertEquals(ResultCode.SUCCESS, video.setMixerMainVideo("cam"));
        // Worked example: a 4x2 I420 frame of 4*2*3/2 = 12 bytes, rotated by 90, leaves the mixer
        // 2 wide and 4 high, hence "size 2x4". Its white first row of 4 luma bytes becomes the
        // right-hand column, so the first output row reads grey then white: bytes 0 and 1 are 128
        // and 235.
        assertEquals(ResultCode.SUCCESS, capturer.inputCapturedVideoFrame(FakeVideoCapturer.FrameType.ft_I420, 4, 2,
                MediaTestSupport.i420(4, 2), 12, 90, false));
        assertTrue(events.contains("size 2x4"));
        // the white top row now stands as the right-hand column
        assertEquals((byte) 128, mixed.get(0)[0]);
        assertEquals((byte) 235, mixed.get(0)[1]);
        assertEquals(ResultCode.SUCCESS, video.publishCamera(camera, capturer));
        // The awaited string comes from onCameraStatusNotify (device id, then status) and not from
        // onPublishCameraNotify, which would record "published cam".
        MediaTestSupport.waitFor("camera published", eventSeen("cam published"));
        assertTrue(events.contains("local published cam 0"));
        assertTrue(video.isLocalCamera("cam"));

        // a remote camera: announced, subscribed, its owner and options known
        NativeEngine.remoteJoin("room-3", "bob", "Bob");
        // remotePublishCamera returns the generated device id; the listener above subscribes to
        // it, so only the subscribe result with code 0 needs waiting for.
        String bobCam = NativeEngine.remotePublishCamera("room-3", "bob", new MVideo.Capability(640, 360, 15));
        MediaTestSupport.waitFor("subscription", eventSeen("subscribed " + bobCam + " 0"));
        assertEquals("bob", video.getCameraOwner(bobCam));
        assertFalse(video.isLocalCamera(bobCam));
        MVideo.Camera remote = null;
        // The remote camera has to be found by id among the published cameras, because only those
        // objects carry its published options and device capabilities.
        for (MVideo.Camera c : video.getPublishedCameras()) {
            if (c.getDeviceId().equals(bobCam)) {
                remote = c;
            }
        }
        assertNotNull(remote);
        // With no options given, bob's main stream reports normal quality and the H.264 codec.
        assertEquals(VideoOptions.Quality.quality_normal, remote.getPublished().getStreamQuality(VideoOptions.StreamType.stream_main));
        assertEquals(VideoOptions.Codec.codec_h264, remote.getPublished().getStreamCodec(VideoOptions.StreamType.stream_main));
        assertTrue(remote.getDevice().hasCapability(new MVideo.Capability(640, 360, 15)));
        VideoRenderer renderer = new VideoRenderer(new GLSurfaceView(app));
        // Attaching the renderer happens only after the subscription result has arrived.
        assertEquals(ResultCode.SUCCESS, video.attachRenderer(bobCam, renderer));

        // bob leaves: his camera goes away
        NativeEngine.remoteLeave("room-3", "bob");
        MediaTestSupport.waitFor("unpublish", eventSeen("unpublished " + bobCam));
        assertEquals(ResultCode.SUCCESS, video.unsubscribe(bobCam));
    }

    @Test
    public void broadcasterPublishesAndViewerWatches() throws Exception {
        Broadcaster broadcaster = Broadcaster.obtain("live-1");
        // obtain returns one instance per live id, as Room.obtain does per room id.
        assertSame(broadcaster, Broadcaster.obtain("live-1"));
        broadcaster.setListener(new Broadcaster.BroadcasterListener() {
            public void onStatusChanged(int status) {
                event("broadcaster " + status);
            }
        });
        // The second setListener is a different overload and does not replace the first: both
        // "broadcaster" status events and the quality event are asserted below.
        broadcaster.setListener(new Livecast.LivecastListener() {
            public void onNetworkQuality(int quality) {
                event("quality " + quality);
            }
        });
        Viewer viewer = new Viewer("live-1") {
        };
        viewer.setListener(new Viewer.ViewerListener() {
            public void onEnded() {
                event("viewer ended");
            }

            public void onText(String text) {
                event("viewer text " + text);
            }

            public void onStatus(int status) {
                event("viewer " + status);
            }
        });

        // The viewer starts before anything is published and reports LIVE_WAITING until the
        // broadcaster goes live.
        assertEquals(ResultCode.SUCCESS, viewer.startWatching("http://live.example/live-1.m3u8", new VideoRenderer(new GLSurfaceView(app))));
        MediaTestSupport.waitFor("viewer waiting", eventSeen("viewer " + NativeEngine.LIVE_WAITING));
        assertEquals(ResultCode.SUCCESS, broadcaster.publish("rtmp://publish.example/hub/live-1", new VideoRenderer(new GLSurfaceView(app))));
        // One publish reaches both sides: the viewer's status is awaited, and the broadcaster's
        // own LIVE_PUBLISHING and the quality report are already recorded by then, so they are
        // checked without waiting.
        MediaTestSupport.waitFor("live on", eventSeen("viewer " + NativeEngine.LIVE_PUBLISHING));
        assertTrue(events.contains("broadcaster " + NativeEngine.LIVE_PUBLISHING));
        assertTrue(events.contains("quality 5"));

        // the viewer joins in a dialogue, shown as a sub video, and is kicked out again
        assertEquals(ResultCode.SUCCESS, viewer.startDialogue());
        MediaTestSupport.waitFor("dialogue", eventSeen("broadcaster " + NativeEngine.LIVE_DIALOGUE));
        // During the dialogue the broadcaster lists two published videos; index 1 is taken as the
        // viewer's dialogue video.
        List<PublishedDevice> videos = broadcaster.getPublishedVideos();
        assertEquals(2, videos.size());
        String dialogueId = videos.get(1).getDeviceId();
        // The manual layout at 720x1280 is set before the sub video is placed on it.
        assertEquals(ResultCode.SUCCESS, broadcaster.setLiveVideoLayout(Broadcaster.LayoutMode.vl_manual, 720, 1280));
        assertEquals(ResultCode.SUCCESS, broadcaster.addLiveSubVideo(dialogueId, 1, 0.7f, 0.7f, 0.3f, 0.3f));
        // A device id the broadcaster does not publish is refused with DEVICE_MISSING.
        assertEquals(ResultCode.DEVICE_MISSING, broadcaster.addLiveSubVideo("nobody", 1, 0f, 0f, 0.3f, 0.3f));
        // The kick takes the dialogue device id, not a user id; the viewer gets USER_KICKED as a
        // status and the list drops back to the broadcaster's own video.
        assertEquals(ResultCode.SUCCESS, broadcaster.kickoutUser(0, dialogueId));
        MediaTestSupport.waitFor("kicked", eventSeen("viewer " + ResultCode.USER_KICKED));
        assertEquals(1, broadcaster.getPublishedVideos().size());

        // Unpublishing ends the viewer's session and puts the broadcaster back into LIVE_IDLE.
        assertEquals(ResultCode.SUCCESS, broadcaster.unpublish());
        MediaTestSupport.waitFor("live ended", eventSeen("viewer ended"));
        assertTrue(events.contains("broadcaster " + NativeEngine.LIVE_IDLE));
    }

    @Test
    public void usersAndDevicesWithEqualIdsAreOneKey() {
        // User and MVideo.Camera compare and hash by id alone: the two bobs and the two cams
        // collapse to one key each despite different display names, and a User never equals a
        // Camera.
        Set<Object> keys = new HashSet<Object>();
        keys.add(new User("bob", "Bob", ""));
        keys.add(new User("bob", "Robert", ""));
        keys.add(new MVideo.Camera("cam", "Camera"));
        keys.add(new MVideo.Camera("cam", "Front camera"));
        assertEquals(2, keys.size());
        assertTrue(keys.contains(new User("bob", "", "")));
        assertTrue(keys.contains(new MVideo.Camera("cam", "")));

        // a list that also holds plain ids
        List<Object> mixed = Arrays.<Object>asList("bob", "cam", new User("bob", "Bob", ""), new MVideo.Camera("cam", "Camera"));
        assertEquals(2, mixed.indexOf(new User("bob", "", "")));
        assertEquals(3, mixed.indexOf(new MVideo.Camera("cam", "")));
    }
}
