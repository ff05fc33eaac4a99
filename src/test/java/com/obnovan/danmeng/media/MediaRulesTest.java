/*
 * Checks the flag arithmetic of RoomInfo, User.UserRole and RolePrivilege as plain calls, then the
 * codes that the RTC engine's join and its streaming manager report when they cannot go ahead. The
 * join tests start BackendServer and route the engine's room service requests through it. tearDown
 * leaves the room and deinitialises both engines after every test, including those that never
 * initialised one, so each test begins with no engine initialised and no room joined. Callbacks
 * append strings to events, which waitFor polls.
 */
package com.obnovan.danmeng.media;

import android.app.Application;

import com.obnovan.danmeng.server.BackendServer;
import com.qiniu.pili.droid.rtcstreaming.RTCConferenceState;
import com.qiniu.pili.droid.rtcstreaming.RTCConferenceStateChangedListener;
import com.qiniu.pili.droid.rtcstreaming.RTCStreamingEngine;
import com.qiniu.pili.droid.rtcstreaming.RTCStreamingManager;
import com.qiniu.pili.droid.rtcstreaming.RTCVideoSourceSetting;
import com.qiniu.pili.droid.rtcstreaming.core.FrameRateLimiter;
import com.qiniu.pili.droid.rtcstreaming.core.RoomManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cn.priladex.media.AVDEngine;
import cn.priladex.media.NativeEngine;
import cn.priladex.media.ResultCode;
import cn.priladex.media.RolePrivilege;
import cn.priladex.media.RoomInfo;
import cn.priladex.media.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the media packages: room modes, user role flags, and the result codes the room
 * service and the co-host managers answer with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaRulesTest {

    /**
     * Written by listener callbacks and read by polling conditions, always under its own lock.
     */
    private final List<String> events = new ArrayList<String>();

    @After
    public void tearDown() {
        // The room is left before the engine is deinitialised, and the RTC engine is shut down
        // before the media engine.
        RTCStreamingEngine.leaveRoom();
        RTCStreamingEngine.deinit();
        AVDEngine.getInstance().uninit();
    }

    private void event(String e) {
        synchronized (events) {
            events.add(e);
        }
    }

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

    // ---- room modes

    @Test
    public void modeFlagsAreAddedAndNextValuesRemoveOneFlag() {
        // setMode with a plain flag adds it; with the matching _NEXT value it clears only that
        // flag and leaves the others set.
        RoomInfo room = new RoomInfo();
        room.setMode(RoomInfo.RECORD_FLAG);
        room.setMode(RoomInfo.LOCKED_FLAG);
        room.setMode(RoomInfo.ADMIN_FLAG);
        assertTrue(room.hasRecordMode() && room.hasLockedMode() && room.hasAdminMode());

        room.setMode(RoomInfo.LOCKED_FLAG_NEXT);
        assertFalse(room.hasLockedMode());
        assertTrue(room.hasRecordMode());
        assertTrue(room.hasAdminMode());
        // Worked example: after record, locked and admin are set and locked is cleared, the mode
        // is exactly RECORD_FLAG | ADMIN_FLAG; clearing the last two gives 0.
        assertEquals(RoomInfo.RECORD_FLAG | RoomInfo.ADMIN_FLAG, room.getMode());

        room.setMode(RoomInfo.ADMIN_FLAG_NEXT);
        room.setMode(RoomInfo.RECORD_FLAG_NEXT);
        assertEquals(0, room.getMode());
    }

    // ---- user flags

    @Test
    public void roleFlagsAndLevelShareOneBitSet() {
        // Flags and level live in one int: setLevel(1025) reads back as 1, so the 1024 bit falls
        // outside the level's bits and is dropped, not carried into a flag.
        User.UserRole role = new User.UserRole();
        role.addPrivileges(User.UserRole.FLAG_HOST | User.UserRole.FLAG_VIDEO);
        role.setLevel(1025);
        assertTrue(role.isHost());
        assertTrue(role.canVideo());
        assertFalse(role.canAudio());
        assertEquals(1, role.getLevel());

        role.removePrivileges(User.UserRole.FLAG_HOST);
        // FLAG_ROOT sets the sign bit, making the raw role negative, while the level still reads
        // 1.
        role.addPrivileges(User.UserRole.FLAG_ROOT);
        assertFalse(role.isHost());
        assertTrue(role.isRoot());
        assertTrue(role.getRawRole() < 0);
        assertEquals(1, role.getLevel());
    }

    @Test
    public void privilegeHelpersWorkOnWholeFlagSets() {
        // Worked example: bits = 0x6. hasFlags needs every bit of the mask, so 0x2 passes, 0x3
        // fails on bit 0, and the empty mask 0 passes; removeFlags(0x6, 0x3) clears bit 1 and
        // ignores the unset bit 0, giving 0x4.
        int bits = RolePrivilege.addFlags(0, 0x6);
        assertTrue(RolePrivilege.hasFlags(bits, 0x2));
        assertFalse(RolePrivilege.hasFlags(bits, 0x3));
        assertTrue(RolePrivilege.hasFlags(bits, 0));
        assertEquals(0x4, RolePrivilege.removeFlags(bits, 0x3));
    }

    // ---- result codes: the room service and the co-host managers

    private RTCStreamingEngine.OnJoinRoomListener joinListener() {
        // Records "joined" or "failed <code>". Earlier failures stay in events, so each later wait
        // has to look for a code not yet seen.
        return new RTCStreamingEngine.OnJoinRoomListener() {
            public void onJoinRoomSuccess() {
                event("joined");
            }

            public void onJoinRoomFailed(int error) {
                event("failed " + error);
            }
        };
    }

    @Test
    public void roomServiceAnswersMapToJoinErrors() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendServer server = BackendServer.start();
        // Routes the engine's requests through the server, so the server's answers decide the join
        // results below.
        server.useAsProxy();
        try {
            // Joining before init is not refused by a return value; the listener reports
            // CONNECT_FAILED later.
            RTCStreamingEngine.joinRoom("room-r", "alice", "t", joinListener());
            MediaTestSupport.waitFor("engine not ready", eventSeen("failed " + ResultCode.CONNECT_FAILED));

            RTCStreamingEngine.init(app);
            // Per the wait labels, an unauthorised token is reported as ROOM_LOCKED and a bad
            // request from an empty token as STATE_ERROR.
            RTCStreamingEngine.joinRoom("room-r", "alice", "forged", joinListener());
            MediaTestSupport.waitFor("unauthorized", eventSeen("failed " + ResultCode.ROOM_LOCKED));
            RTCStreamingEngine.joinRoom("room-r", "alice", "", joinListener());
            MediaTestSupport.waitFor("bad request", eventSeen("failed " + ResultCode.STATE_ERROR));
            assertFalse(RTCStreamingEngine.isJoinRoomSuccess());

            // Only a token the server signed for this exact room and user leads to "joined".
            RTCStreamingEngine.joinRoom("room-r", "alice", server.rtcRoomToken("room-r", "alice"), joinListener());
            MediaTestSupport.waitFor("joined", eventSeen("joined"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void managersReportWhyTheyCannotStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manager is built before the engine is initialised, so the first start meets an
        // engine that is not ready.
        RTCStreamingManager manager = new RTCStreamingManager(app);
        manager.setConferenceStateListener(new RTCConferenceStateChangedListener() {
            public void onConferenceStateChanged(RTCConferenceState state, int extra) {
                event(state.name());
            }
        });
        RTCVideoSourceSetting source = new RTCVideoSourceSetting().setVideoSize(16, 16);

        // The refusal is reported synchronously: events.get(0) is read straight after the call
        // without polling the looper, and the second refusal lands at index 1.
        assertFalse(manager.startConference(source));
        assertEquals(RTCConferenceState.ENGINE_NOT_INITIALIZED.name(), events.get(0));
        RTCStreamingEngine.init(app);
        assertFalse(manager.startConference(source));
        assertEquals(RTCConferenceState.NOT_JOIN_ROOM.name(), events.get(1));
        // mute also returns false while no conference is running.
        assertFalse(manager.mute(true));
    }

    @Test
    public void leaveIndicationsTellJoinedAgainFromKickedOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendServer server = BackendServer.start();
        server.useAsProxy();
        try {
            RTCStreamingEngine.init(app);
            RTCStreamingEngine.joinRoom("room-k", "alice", server.rtcRoomToken("room-k", "alice"), joinListener());
            MediaTestSupport.waitFor("joined", eventSeen("joined"));
            RTCStreamingManager manager = new RTCStreamingManager(app);
            manager.setConferenceStateListener(new RTCConferenceStateChangedListener() {
                public void onConferenceStateChanged(RTCConferenceState state, int extra) {
                    event(state.name());
                }
            });
            assertTrue(manager.startConference(new RTCVideoSourceSetting().setVideoSize(16, 16)));
            // The engine's room id differs from the room name, so the NativeEngine injections
            // below must use this id.
            String roomId = RoomManager.getInstance().getRoomId();

            // A second join under the local user's own id is reported as USER_JOINED_AGAIN.
            NativeEngine.remoteJoin(roomId, "alice", "alice on another phone");
            MediaTestSupport.waitFor("joined again", eventSeen(RTCConferenceState.USER_JOINED_AGAIN.name()));
            NativeEngine.kickSelf(roomId, ResultCode.USER_KICKED);
            // Since no event is expected here, the looper is run once and the absence is checked,
            // instead of waiting out a timeout.
            MediaTestSupport.idle();
            // After USER_JOINED_AGAIN, a kick of the local user produces no USER_KICKOUT_BY_HOST.
            assertFalse(events.contains(RTCConferenceState.USER_KICKOUT_BY_HOST.name()));

            RTCStreamingEngine.leaveRoom();
            RTCStreamingEngine.joinRoom("room-k", "alice", server.rtcRoomToken("room-k", "alice"), joinListener());
            MediaTestSupport.waitFor("joined once more", new Callable<Boolean>() {
                public Boolean call() {
                    synchronized (events) {
                        // A second "joined" is detected by its position: the last index passes the
                        // first once the new join has been recorded.
                        return events.lastIndexOf("joined") > events.indexOf("joined");
                    }
                }
            });
            // The room id read before leaving is reused, so rejoining the same room name yields
            // the same engine room id; this time the kick reaches the listener.
            NativeEngine.kickSelf(roomId, ResultCode.USER_KICKED);
            MediaTestSupport.waitFor("kicked", eventSeen(RTCConferenceState.USER_KICKOUT_BY_HOST.name()));
            manager.stopConference();
        } finally {
            server.stop();
        }
    }

    @Test
    public void frameRateLimiterKeepsToItsTarget() throws Exception {
        // Without a target rate the limiter keeps every frame.
        FrameRateLimiter limiter = new FrameRateLimiter();
        for (int i = 0; i < 5; i++) {
            assertFalse(limiter.shouldDropFrame());
        }
        // Worked example: at 10 fps frames must be 100 ms apart, so a frame right after the first
        // is dropped, and one after the 120 ms sleep is kept.
        limiter.setTargetFps(10);
        assertFalse(limiter.shouldDropFrame());
        assertTrue(limiter.shouldDropFrame());
        Thread.sleep(120);
        assertFalse(limiter.shouldDropFrame());
    }
}
