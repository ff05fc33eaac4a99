/*
 * Stands in for the native audio/video conferencing engine ("AVD", built as the library
 * libpldroid_rtc_streaming.so, which can't be had) behind cn.priladex.media: AVDEngine, Room and
 * its modules, VideoOptions, VideoRenderer, FakeVideoCapturer and Livecast's native* calls all
 * end here. It keeps the rooms, users, devices, mixer settings and live casts it is told about and
 * answers from them. Results and notifications are posted to the main thread (as the engine's
 * callback thread hands them to Java); mixer output and microphone data come on the capturing
 * thread. No library is loaded. The far end of the network (other users in a room, the room
 * service's view of a room, the measured network quality) is played through the methods under
 * "the far end", for a host or a test.
 */
package cn.priladex.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class NativeEngine {

    private static final String TAG = "AVDNative";

    /** live-cast status (broadcaster message 100, viewer message 200, in arg1): nothing on */
    public static final int LIVE_IDLE = 0;
    /** the broadcaster is publishing; for a viewer, the live it watches is on */
    public static final int LIVE_PUBLISHING = 1;
    /** viewer: watching a room whose broadcaster is not publishing */
    public static final int LIVE_WAITING = 2;
    /** a viewer is in a dialogue with the broadcaster (sent to both) */
    public static final int LIVE_DIALOGUE = 3;
    /** leave reason given when the same user joins the room elsewhere */
    public static final int LEAVE_JOINED_ELSEWHERE = 804;

    static final int MSG_BROADCASTER_STATUS = 100;
    static final int MSG_VIEWER_STATUS = 200;
    static final int MSG_VIEWER_ENDED = 202;

    private static final String MIC_ID = "RTCMicrophone";
    private static final int MIC_RATE = 48000;
    private static final int MIC_FRAME_MS = 20;

    private static final Object LOCK = new Object();

    private static boolean ready;
    private static Context context;
    private static String server;
    private static String domain;
    private static String appKey;
    private static int logPriority = Log.WARN;
    private static String logFile;
    private static final Map<String, String> engineOptions = new HashMap<String, String>();
    private static final Map<String, RoomRec> rooms = new LinkedHashMap<String, RoomRec>();
    private static final Map<Integer, OptionsRec> videoOptions = new HashMap<Integer, OptionsRec>();
    private static final Set<Long> renderers = new HashSet<Long>();
    private static final Map<Long, Cast> casts = new LinkedHashMap<Long, Cast>();
    private static final Map<Long, Livecast> castListeners = new HashMap<Long, Livecast>();
    private static long nextHandle = 1;
    private static int nextOptionsHandle = 1;
    private static int nextDeviceSeq = 1;
    private static int networkQuality = 5;

    // ---------------------------------------------------------------- records

    private static final class Camera {
        final MVideo.Camera device;
        final String owner;
        final boolean local;
        FakeVideoCapturer capturer;
        VideoRenderer preview;
        Yuv.Frame lastFrame;
        int minBitrate;
        int maxBitrate;

        Camera(MVideo.Camera device, String owner, boolean local) {
            this.device = device;
            this.owner = owner;
            this.local = local;
        }
    }

    private static final class Rect {
        int z;
        float x;
        float y;
        float w;
        float h;

        Rect(int z, float x, float y, float w, float h) {
            this.z = z;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }

    private static final class RoomRec {
        final String roomId;
        final Room room;
        RoomInfo info;
        final Map<String, User> users = new LinkedHashMap<String, User>();
        User self;
        boolean joined;
        final Map<String, String> options = new HashMap<String, String>();
        Room.RoomListener listener;
        final Map<String, Camera> cameras = new LinkedHashMap<String, Camera>();
        final Set<String> subscribed = new HashSet<String>();
        final Map<String, VideoRenderer> rendering = new HashMap<String, VideoRenderer>();
        MVideo.CameraListener videoListener;
        MVideo.MixerListener mixerListener;
        String mixerMain;
        int canvasWidth;
        int canvasHeight;
        String canvasBackground;
        final Map<String, Rect> overlays = new LinkedHashMap<String, Rect>();
        int outWidth;
        int outHeight;
        Device microphone;
        MicThread micThread;
        MAudio.MicrophoneListener audioListener;
        volatile MAudio.AudioDataListener audioDataListener;

        RoomRec(String roomId) {
            this.roomId = roomId;
            this.room = new Room(roomId);
            this.info = new RoomInfo();
            this.info.setRoomId(roomId);
        }

        String selfId() {
            return joined ? self.getUserId() : "";
        }
    }

    private static final class OptionsRec {
        final Map<Integer, MVideo.Capability> streamCaps = new TreeMap<Integer, MVideo.Capability>();
        final Map<Integer, Integer> streamCodecs = new TreeMap<Integer, Integer>();
        final List<MVideo.Capability> capabilities = new ArrayList<MVideo.Capability>();
    }

    private static final class Cast {
        final Livecast livecast;
        final String roomId;
        final boolean broadcaster;
        long listener;
        boolean publishing;
        String pushUrl;
        PublishedDevice mainDevice;
        boolean watching;
        String playUrl;
        String broadcasterId;
        PublishedDevice dialogue;
        long renderer;
        int layout = -1;
        int layoutWidth;
        int layoutHeight;
        int scaleType;
        String background = "";
        String mainVideo;
        boolean autoTopDown;
        float[] autoLayout;
        final Map<String, Rect> subVideos = new LinkedHashMap<String, Rect>();

        Cast(Livecast livecast, String roomId, boolean broadcaster) {
            this.livecast = livecast;
            this.roomId = roomId;
            this.broadcaster = broadcaster;
        }
    }

    // ---------------------------------------------------------------- plumbing

    static long newHandle() {
        synchronized (LOCK) {
            return nextHandle++;
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static int priorityOf(String level) {
        String l = level == null ? "" : level.toLowerCase();
        if (l.contains("verbose")) {
            return Log.VERBOSE;
        } else if (l.contains("debug")) {
            return Log.DEBUG;
        } else if (l.contains("info")) {
            return Log.INFO;
        } else if (l.contains("error")) {
            return Log.ERROR;
        }
        return Log.WARN;
    }

    private static void log(int priority, String msg) {
        if (priority < logPriority) {
            return;
        }
        Log.println(priority, TAG, msg);
        if (logFile != null) {
            try {
                FileWriter w = new FileWriter(logFile, true);
                try {
                    w.write(msg + "\n");
                } finally {
                    w.close();
                }
            } catch (IOException e) {
                Log.w(TAG, "log file " + logFile + ": " + e.getMessage());
                logFile = null;
            }
        }
    }

    // ---------------------------------------------------------------- engine

    static void setLogParams(String level, String file) {
        synchronized (LOCK) {
            logPriority = priorityOf(level);
            logFile = file;
        }
    }

    static int init(Context ctx, String key, String serverAddress, String serverDomain) {
        synchronized (LOCK) {
            if (ready) {
                return ResultCode.SUCCESS;
            }
            if (ctx == null || serverAddress == null || serverAddress.isEmpty()) {
                return ResultCode.PARAM_ERROR;
            }
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            appKey = key;
            server = serverAddress;
            domain = serverDomain;
            ready = true;
            log(Log.INFO, "engine up, server " + server + ", domain " + domain);
            return ResultCode.SUCCESS;
        }
    }

    /** releases every live cast, stops capture and closes every room */
    static void uninit() {
        List<Livecast> open = new ArrayList<Livecast>();
        synchronized (LOCK) {
            if (!ready) {
                return;
            }
            for (Cast c : casts.values()) {
                open.add(c.livecast);
            }
        }
        for (Livecast l : open) {
            l.release();
        }
        synchronized (LOCK) {
            for (RoomRec r : rooms.values()) {
                if (r.micThread != null) {
                    r.micThread.running = false;
                    r.micThread = null;
                }
                for (Camera c : r.cameras.values()) {
                    if (c.capturer != null) {
                        c.capturer.boundRoomId = null;
                        c.capturer.boundDeviceId = null;
                    }
                }
            }
            rooms.clear();
            casts.clear();
            castListeners.clear();
            videoOptions.clear();
            engineOptions.clear();
            ready = false;
            context = null;
            log(Log.INFO, "engine down");
        }
    }

    static boolean isReady() {
        synchronized (LOCK) {
            return ready;
        }
    }

    static int setEngineOption(String name, String value) {
        synchronized (LOCK) {
            if (value == null) {
                return ResultCode.PARAM_ERROR;
            }
            engineOptions.put(name, value);
            log(Log.DEBUG, "engine option " + name + "=" + value);
            return ResultCode.SUCCESS;
        }
    }

    // ---------------------------------------------------------------- rooms

    static Room obtainRoom(String roomId) {
        RoomRec r;
        boolean created = false;
        synchronized (LOCK) {
            if (!ready || roomId == null || roomId.isEmpty()) {
                return null;
            }
            r = rooms.get(roomId);
            if (r == null) {
                r = new RoomRec(roomId);
                rooms.put(roomId, r);
                created = true;
            }
        }
        if (created) {
            Module.createModule(r.room, Module.ModuleType.usermanager);
        }
        return r.room;
    }

    /** the record of an open room object; null once the engine dropped it */
    private static RoomRec rec(Room room) {
        RoomRec r = room == null ? null : rooms.get(room.getRoomId());
        return r != null && r.room == room ? r : null;
    }

    static boolean isOpen(Room room) {
        synchronized (LOCK) {
            return rec(room) != null;
        }
    }

    static int join(Room room, User user, String password, final Room.JoinResultListener listener, String token) {
        final int code;
        final RoomRec r;
        synchronized (LOCK) {
            r = rec(room);
            if (r == null) {
                code = ResultCode.ROOM_ERROR;
            } else if (user == null || user.getUserId().isEmpty()) {
                code = ResultCode.PARAM_ERROR;
            } else if (token == null || token.isEmpty()) {
                // The token is never sent to any room service here: any non-empty string passes,
                // and AUTH_FAILED comes only from an empty token or a password that differs from
                // the one in the stored RoomInfo.
                code = ResultCode.AUTH_FAILED;
            } else if (r.joined) {
                code = r.self.getUserId().equals(user.getUserId()) ? ResultCode.SUCCESS : ResultCode.STATE_ERROR;
            } else if (r.info.hasLockedMode()) {
                code = ResultCode.ROOM_LOCKED;
            } else if (!r.info.getPassword().isEmpty() && !r.info.getPassword().equals(password)) {
                code = ResultCode.AUTH_FAILED;
            } else if (r.info.getMaxUsers() > 0 && r.users.size() >= r.info.getMaxUsers()
                    && !r.users.containsKey(user.getUserId())) {
                code = ResultCode.ROOM_ERROR;
            } else {
                if (user.getUserId().equals(r.info.getOwnerId())) {
                    user.getRole().addPrivileges(User.UserRole.FLAG_HOST);
                }
                r.self = user;
                r.users.put(user.getUserId(), user);
                r.joined = true;
                for (Camera c : r.cameras.values()) {
                    if (c.local) {
                        c.device.setStatus(Device.DeviceStatus.ready);
                    }
                }
                code = ResultCode.SUCCESS;
            }
            log(Log.INFO, "join " + (room == null ? null : room.getRoomId()) + " as " + user + ": " + code);
        }
        post(new Runnable() {
            @Override
            public void run() {
                Room.RoomListener l = r == null ? null : r.listener;
                if (l != null) {
                    if (code == ResultCode.SUCCESS) {
                        l.onConnectionStatus(Room.ConnectionStatus.connecting);
                        l.onConnectionStatus(Room.ConnectionStatus.connected);
                    } else {
                        l.onConnectionStatus(Room.ConnectionStatus.connectFailed);
                    }
                    l.onJoinResult(code);
                }
                if (listener != null) {
                    listener.onJoinResult(code);
                }
            }
        });
        return code;
    }

    static int leave(Room room, int reason) {
        synchronized (LOCK) {
            RoomRec r = rec(room);
            if (r == null) {
                return ResultCode.ROOM_ERROR;
            }
            if (!r.joined) {
                return ResultCode.STATE_ERROR;
            }
            log(Log.INFO, "leave " + r.roomId + ", reason " + reason);
            leaveLocked(r);
            return ResultCode.SUCCESS;
        }
    }

    /** the local user is out: own devices back to ready, subscriptions dropped */
    private static void leaveLocked(RoomRec r) {
        for (Camera c : r.cameras.values()) {
            if (c.local && c.device.getStatus() == Device.DeviceStatus.published) {
                c.device.setStatus(Device.DeviceStatus.ready);
            }
        }
        if (r.microphone != null && r.microphone.getStatus() != Device.DeviceStatus.none) {
            r.microphone.setStatus(Device.DeviceStatus.ready);
        }
        r.subscribed.clear();
        r.rendering.clear();
        if (r.self != null && r.users.get(r.self.getUserId()) == r.self) {
            r.users.remove(r.self.getUserId());
        }
        r.self = null;
        r.joined = false;
    }

    static int setRoomOption(Room room, String name, String value) {
        synchronized (LOCK) {
            RoomRec r = rec(room);
            if (r == null) {
                return ResultCode.ROOM_ERROR;
            }
            if (value == null) {
                return ResultCode.PARAM_ERROR;
            }
            r.options.put(name, value);
            return ResultCode.SUCCESS;
        }
    }

    static void setRoomListener(Room room, Room.RoomListener listener) {
        synchronized (LOCK) {
            RoomRec r = rec(room);
            if (r != null) {
                r.listener = listener;
            }
        }
    }

    static int kickout(Room room, int reason, String userId) {
        synchronized (LOCK) {
            RoomRec r = rec(room);
            if (r == null) {
                return ResultCode.ROOM_ERROR;
            }
            if (!r.joined) {
                return ResultCode.STATE_ERROR;
            }
            if (userId == null || !r.users.containsKey(userId)) {
                return ResultCode.USER_NOT_FOUND;
            }
            if (userId.equals(r.self.getUserId())) {
                return ResultCode.PARAM_ERROR;
            }
            log(Log.INFO, "kick out " + userId + " from " + r.roomId + ", reason " + reason);
            removeUserLocked(r, userId);
            return ResultCode.SUCCESS;
        }
    }

    /** a remote user leaves: its cameras are unpublished (the local user is told) */
    private static void removeUserLocked(RoomRec r, String userId) {
        r.users.remove(userId);
        Iterator<Camera> it = r.cameras.values().iterator();
        while (it.hasNext()) {
            Camera c = it.next();
            if (!c.local && c.owner.equals(userId)) {
                it.remove();
                unpublishedRemoteLocked(r, c);
            }
        }
    }

    private static void unpublishedRemoteLocked(final RoomRec r, Camera c) {
        final MVideo.Camera cam = c.device;
        boolean wasPublished = cam.getStatus() == Device.DeviceStatus.published;
        cam.setStatus(Device.DeviceStatus.none);
        r.overlays.remove(cam.getDeviceId());
        if (wasPublished && r.joined) {
            post(new Runnable() {
                @Override
                public void run() {
                    MVideo.CameraListener l = r.videoListener;
                    if (l != null) {
                        l.onUnpublishCameraNotify(cam);
                    }
                }
            });
        }
    }

    // ---------------------------------------------------------------- users

    static User getUser(Room room, String userId) {
        synchronized (LOCK) {
            RoomRec r = rec(room);
            return r == null || userId == null ? null : r.users.get(userId);
        }
    }

    static String getSelfUserId(Room room) {
        synchronized (LOCK) {
            RoomRec r = rec(room);
            return r == null ? "" : r.selfId();
        }
    }

    // ---------------------------------------------------------------- video

    static int previewCamera(Room room, MVideo.Camera camera, final FakeVideoCapturer capturer, VideoRenderer preview) {
        synchronized (LOCK) {
            RoomRec r = rec(room);
            if (r == null) {
                return ResultCode.ROOM_ERROR;
            }
            if (camera == null || capturer == null || capturer.destroyed) {
                return ResultCode.PARAM_ERROR;
            }
            String id = camera.getDeviceId();
            if (capturer.boundDeviceId != null && !(r.roomId.equals(capturer.boundRoomId) && id.equals(capturer.boundDeviceId))) {
                return ResultCode.DEVICE_BUSY;
            }
            Camera c = r.cameras.get(id);
            if (c != null && !c.local) {
                return ResultCode.PARAM_ERROR;
            }
            if (c == null) {
                c = new Camera(camera, r.selfId(), true);
                r.cameras.put(id, c);
            }
            boolean starting = c.capturer != capturer;
            c.capturer = capturer;
            c.preview = preview;
            capturer.boundRoomId = r.roomId;
            capturer.boundDeviceId = id;
            if (camera.getStatus() == null || camera.getStatus() == Device.DeviceStatus.none) {
                camera.setStatus(Device.DeviceStatus.ready);
            }
            if (starting && capturer.listener != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        capturer.listener.onStart();
                    }
                });
            }
            log(Log.DEBUG, "preview " + camera + " in " + r.roomId);
            return ResultCode.SUCCESS;
        }
    }

    static int publishCamera(Room room, final MVideo.Camera camera, FakeVideoCapturer capturer) {
        synchronized (LOCK) {
            final RoomRec r = rec(room);
            if (r == null) {
                return ResultCode.ROOM_ERROR;
            }
            if (camera == null) {
                return ResultCode.PARAM_ERROR;
            }
            Camera c = r.cameras.get(camera.getDeviceId());
            if (!r.joined || c == null || !c.local || c.capturer != capturer) {
                return ResultCode.STATE_ERROR;
            }
            camera.setStatus(Device.DeviceStatus.published);
            log(Log.INFO, "publish " + camera + " in " + r.roomId);
            final String id = camera.getDeviceId();
            post(new Runnable() {
                @Override
                public void run() {
                    MVideo.CameraListener l = r.videoListener;
                    if (l != null) {
                        l.onPublishLocalResult(ResultCode.SUCCESS, id);
                        l.onCameraStatusNotify(Device.DeviceStatus.published, id);
                    }
                }
            });
            return ResultCode.SUCCESS;
        }
    }

    static int unpublishCamera(Room room, String deviceId) {
        synchronized (LOCK) {
            RoomRec r = rec(room);
            if (r == null) {
                return ResultCode.ROOM_ERROR;
            }
            Camera c = deviceId == null ? null : r.cameras.get(deviceId);
            if (c == null || !c.local || c.device.getStatus() != Device.DeviceStatus.published) {
                return ResultCode.STATE_ERROR;
            }
            unpublishLocalLocked(r, c);
            return ResultCode.SUCCESS;
        }
    }

    private static void unpublishLocalLocked(final RoomRec r, Camera c) {
        c.device.setStatus(Device.DeviceStatus.ready);
        final String id = c.device.getDeviceId();
        post(new Runnable() {
            @Override
            public void run() {
                MVideo.CameraListener l = r.videoListener;
                if (l != null) {
                    l.onUnpublishLocalResult(ResultCode.SUCCESS, id);
                    l.onCameraStatusNotify(Device.DeviceStatus.ready, id);
                }
            }
        });
    }

    static int closeCamera(Room room, String deviceId) {
        synchronized (LOCK) {
            RoomRec r = rec(room);
            if (r == null) {
                return ResultCode.ROOM_ERROR;
            }
            Camera c = deviceId == null ? null : r.cameras.get(deviceId);
            if (c == null || !c.local) {
                return ResultCode.DEVICE_MISSING;
            }
            if (c.device.getStatus() == Device.DeviceStatus.published) {
                unpublishLocalLocked(r, c);
            }
            c.device.setStatus(Device.DeviceStatus.none);
            r.cameras.remove(deviceId);
            r.overlays.remove(deviceId);
            if (deviceId.equals(r.mixerMain)) {
                r.mixerMain = null;
            }
            if (c.capturer != null) {
                stopCapturerLocked(c.capturer);
            }
            return ResultCode.SUCCESS;
        }
    }

    private static void stopCapturerLocked(final FakeVideoCapturer capturer) {
        capturer.boundRoomId = null;
        capturer.boundDeviceId = null;
        if (capturer.listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    capturer.listener.onStop();
                }
            });
        }
    }

    static void unbindCapturer(FakeVideoCapturer capturer) {
        synchronized (LOCK) {
            RoomRec r = capturer.boundRoomId == null ? null : rooms.get(capturer.boundRoomId);
            Camera c = r == null ? null : r.cameras.get(capturer.boundDeviceId);
            if (c != null && c.capturer == capturer) {
                c.capturer = null;
            }
            if (capturer.boundRoomId != null) {
                stopCapturerLocked(capturer);
            }
        }
    }

    static int setMixerMainVideo(Room room, String deviceId) {
        synchronized (LOCK) {
            RoomRec r = rec(room);
            if (r == null) {
                return ResultCode.ROOM_ERROR;
            }
            if (deviceId == null || !r.cameras.containsKey(deviceId)) {
                return ResultCode.DEVICE_MISSING;
            }
            r.mixerMain = deviceId;
            return ResultCode.SUCCESS;
        }
    }

    static int setCameraBitrate(Room room, String deviceId, int min, int max) {
        synchronized (LOCK) {
            RoomRec r = rec(room);
            if (r == null) {
                return ResultCode.ROOM_ERROR;
            }
            Camera c = deviceId == null ? null : r.cameras.get(deviceId);
            if (c == null || !c.local) {
                return ResultCode.DEVICE_MISSING;
            }
            if (min <= 0 || max < min) {
                return ResultCode.PARAM_ERROR;
            }
            c.minBitrate = min;
            c.maxBitrate = max;
            log(Log.DEBUG, "bitrate of " + deviceId + ": " + min + ".." + max);
            return ResultCode.SUCCESS;
        }
    }

    static int attachRenderer(Room room, String deviceId, VideoRenderer renderer) {
        synchronized (LOCK) {
            RoomRec r = rec(room);
            if (r == null) {
                return ResultCode.ROOM_ERROR;
            }
            if (renderer == null || !renderers.contains(renderer.getNativeHandle())) {
                return ResultCode.RENDER_ERROR;
            }
            if (deviceId == null || !r.subscribed.contains(deviceId)) {
                return ResultCode.STATE_ERROR;
            }
            r.rendering.put(deviceId, renderer);
            return ResultCode.SUCCESS;
        }
    }

    static int detachRenderer(Room room, VideoRenderer renderer) {
        synchronized (LOCK) {
            RoomRec r = rec(room);
            if (r == null) {
                return ResultCode.ROOM_ERROR;
            }
            Iterator<VideoRenderer> it = r.rendering.values().iterator();
            while (it.hasNext()) {
                if (it.next() == renderer) {
                    it.remove();
                    return ResultCode.SUCCESS;
                }
            }
            return ResultCode.STATE_ERROR;
        }
    }

    static String getCameraOwner(Room room, String deviceId) {
        synchronized (LOCK) {
            RoomRec r = rec(room);
            Camera c = r == null || deviceId == null ? null : r.cameras.get(deviceId);
            return c == null ? null : c.owner;
        }
    }

    static boolean isLocalCamera(Room room, String deviceId) {
        synchronized (LOCK) {
            RoomRec r = rec(room);
            Camera c = r == null || deviceId == null ? null : r.cameras.get(deviceId);
            return c != null && c.local;
        }
    }

    static int subscribe(Room room, final String deviceId) {
        final int code;
        final RoomRec r;
        synchronized (LOCK) {
            r = rec(room);
            if (r == null) {
                return ResultCode.ROOM_ERROR;
            }
            Camera c = deviceId == null ? null : r.cameras.get(deviceId);
            if (!r.joined) {
                code = ResultCode.STATE_ERROR;
            } else if (c == null || c.device.getStatus() != Device.DeviceStatus.published) {
                code = ResultCode.DEVICE_MISSING;
            } else if (c.local) {
                code = ResultCode.PARAM_ERROR;
            } else {
                r.subscribed.add(deviceId);
                code = ResultCode.SUCCESS;
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                MVideo.CameraListener l = r.videoListener;
                if (l != null) {
                    l.onSubscribeResult(code, deviceId);
                }
            }
        });
        return code;
    }

    static int unsubscribe(Room room, final String deviceId) {
        final RoomRec r;
        synchronized (LOCK) {
            r = rec(room);
            if (r == null) {
                return ResultCode.ROOM_ERROR;
            }
            if (deviceId == null || !r.subscribed.remove(deviceId)) {
                return ResultCode.STATE_ERROR;
            }
            r.rendering.remove(deviceId);
        }
        post(new Runnable() {
            @Override
            public void run() {
                MVideo.CameraListener l = r.videoListener;
                if (l != null) {
                    l.onUnsubscribeResult(ResultCode.SUCCESS, deviceId);
                }
            }
        });
        return ResultCode.SUCCESS;
    }

    static List<MVideo.Camera> getPublishedCameras(Room room) {
        synchronized (LOCK) {
            List<MVideo.Camera> list = new ArrayList<MVideo.Camera>();
            RoomRec r = rec(room);
            if (r != null) {
                for (Camera c : r.cameras.values()) {
                    if (c.device.getStatus() == Device.DeviceStatus.published) {
                        list.add(c.device);
                    }
                }
            }
            return list;
        }
    }

    static void setVideoListener(Room room, MVideo.CameraListener listener) {
        synchronized (LOCK) {
            RoomRec r = rec(room);
            if (r != null) {
                r.videoListener = listener;
            }
        }
    }

    // ---------------------------------------------------------------- mixer

    static void setMixerListener(Room room, MVideo.MixerListener listener) {
        synchronized (LOCK) {
            RoomRec r = rec(room);
            if (r != null) {
                r.mixerListener = listener;
                r.outWidth = 0;
                r.outHeight = 0;
            }
        }
    }

    static int setMixerCanvas(Room room, int width, int height, String background) {
        synchronized (LOCK) {
            RoomRec r = rec(room);
            if (r == null) {
                return ResultCode.ROOM_ERROR;
            }
            if (width <= 0 || height <= 0) {
                return ResultCode.PARAM_ERROR;
            }
            r.canvasWidth = width;
            r.canvasHeight = height;
            r.canvasBackground = background;
            return ResultCode.SUCCESS;
        }
    }

    static void clearMixer(Room room) {
        synchronized (LOCK) {
            RoomRec r = rec(room);
            if (r != null) {
                r.mixerMain = null;
                r.canvasWidth = 0;
                r.canvasHeight = 0;
                r.canvasBackground = null;
                r.overlays.clear();
            }
        }
    }

    static int putMixerOverlay(Room room, String deviceId, int z, float x, float y, float w, float h, boolean update) {
        synchronized (LOCK) {
            RoomRec r = rec(room);
            if (r == null) {
                return ResultCode.ROOM_ERROR;
            }
            if (deviceId == null || !r.cameras.containsKey(deviceId)) {
                return ResultCode.DEVICE_MISSING;
            }
            if (w < 0 || h < 0) {
                return ResultCode.PARAM_ERROR;
            }
            if (update && !r.overlays.containsKey(deviceId)) {
                return ResultCode.STATE_ERROR;
            }
            r.overlays.put(deviceId, new Rect(z, x, y, w, h));
            return ResultCode.SUCCESS;
        }
    }

    static int removeMixerOverlay(Room room, String deviceId) {
        synchronized (LOCK) {
            RoomRec r = rec(room);
            if (r == null) {
                return ResultCode.ROOM_ERROR;
            }
            return r.overlays.remove(deviceId) != null ? ResultCode.SUCCESS : ResultCode.STATE_ERROR;
        }
    }

    /**
     * One captured frame: oriented, kept as its camera's latest picture, and when the camera is
     * part of the mix and a mixer listener is set, the mixed picture goes to that listener on this
     * thread (the main video as it is, or the canvas with every overlaid camera drawn at its
     * rectangle, lowest z first).
     */
    static int inputFrame(FakeVideoCapturer capturer, FakeVideoCapturer.FrameType type, int width, int height,
                          byte[] data, int len, int rotation, boolean mirror) {
        MVideo.MixerListener listener;
        byte[] out;
        int outWidth;
        int outHeight;
        boolean sizeChanged;
        synchronized (LOCK) {
            if (capturer.destroyed) {
                return ResultCode.STATE_ERROR;
            }
            if (type != capturer.frameType || width <= 0 || height <= 0 || data == null
                    || len < Yuv.size(width, height) || data.length < len) {
                return ResultCode.PARAM_ERROR;
            }
            RoomRec r = capturer.boundRoomId == null ? null : rooms.get(capturer.boundRoomId);
            Camera c = r == null ? null : r.cameras.get(capturer.boundDeviceId);
            if (c == null || c.capturer != capturer) {
                return ResultCode.STATE_ERROR;
            }
            c.lastFrame = Yuv.orient(Yuv.toI420(type, data, width, height), rotation, mirror);
            String id = c.device.getDeviceId();
            listener = r.mixerListener;
            if (listener == null) {
                return ResultCode.SUCCESS;
            }
            Yuv.Frame mixed;
            if (r.canvasWidth > 0 && r.canvasHeight > 0 && !r.overlays.isEmpty()) {
                if (!r.overlays.containsKey(id)) {
                    return ResultCode.SUCCESS;
                }
                mixed = composeLocked(r);
            } else if (id.equals(r.mixerMain)) {
                mixed = c.lastFrame;
            } else {
                return ResultCode.SUCCESS;
            }
            out = "NV21".equals(r.options.get(Room.RoomOption.ro_video_mixerdata_callback_format.name()))
                    ? Yuv.toNv21(mixed) : mixed.data.clone();
            outWidth = mixed.width;
            outHeight = mixed.height;
            sizeChanged = outWidth != r.outWidth || outHeight != r.outHeight;
            r.outWidth = outWidth;
            r.outHeight = outHeight;
        }
        if (sizeChanged) {
            listener.onVideoSize(outWidth, outHeight);
        }
        listener.onVideoData(System.nanoTime(), out, out.length);
        return ResultCode.SUCCESS;
    }

    private static Yuv.Frame composeLocked(RoomRec r) {
        Yuv.Frame canvas = Yuv.canvas(r.canvasWidth, r.canvasHeight, r.canvasBackground);
        List<Map.Entry<String, Rect>> order = new ArrayList<Map.Entry<String, Rect>>(r.overlays.entrySet());
        java.util.Collections.sort(order, new java.util.Comparator<Map.Entry<String, Rect>>() {
            @Override
            public int compare(Map.Entry<String, Rect> a, Map.Entry<String, Rect> b) {
                return a.getValue().z - b.getValue().z;
            }
        });
        for (Map.Entry<String, Rect> e : order) {
            Camera c = r.cameras.get(e.getKey());
            if (c == null || c.lastFrame == null) {
                continue;
            }
            Rect q = e.getValue();
            boolean relative = q.x <= 1f && q.y <= 1f && q.w <= 1f && q.h <= 1f;
            float sx = relative ? r.canvasWidth : 1f;
            float sy = relative ? r.canvasHeight : 1f;
            Yuv.drawInto(c.lastFrame, canvas, Math.round(q.x * sx), Math.round(q.y * sy),
                    Math.round(q.w * sx), Math.round(q.h * sy));
        }
        return canvas;
    }

    // ---------------------------------------------------------------- audio

    static int openMicrophone(Room room) {
        final RoomRec r;
        synchronized (LOCK) {
            r = rec(room);
            if (r == null) {
                return ResultCode.ROOM_ERROR;
            }
            if (r.micThread == null) {
                if (r.microphone == null) {
                    r.microphone = new Device(MIC_ID, "RTC microphone", Device.DeviceStatus.none);
                }
                r.microphone.setStatus(Device.DeviceStatus.ready);
                r.micThread = new MicThread(r);
                r.micThread.start();
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                MAudio.MicrophoneListener l = r.audioListener;
                if (l != null) {
                    l.onOpenMicrophoneResult(ResultCode.SUCCESS);
                }
            }
        });
        return ResultCode.SUCCESS;
    }

    static int closeMicrophone(Room room) {
        final RoomRec r;
        synchronized (LOCK) {
            r = rec(room);
            if (r == null) {
                return ResultCode.ROOM_ERROR;
            }
            if (r.micThread == null) {
                return ResultCode.STATE_ERROR;
            }
            r.micThread.running = false;
            r.micThread = null;
            r.microphone.setStatus(Device.DeviceStatus.none);
        }
        post(new Runnable() {
            @Override
            public void run() {
                MAudio.MicrophoneListener l = r.audioListener;
                if (l != null) {
                    l.onCloseMicrophoneResult(ResultCode.SUCCESS);
                }
            }
        });
        return ResultCode.SUCCESS;
    }

    static int muteMicrophone(Room room) {
        return setMicrophoneStatus(room, Device.DeviceStatus.muted, false);
    }

    static int publishMicrophone(Room room) {
        return setMicrophoneStatus(room, Device.DeviceStatus.published, true);
    }

    private static int setMicrophoneStatus(Room room, final Device.DeviceStatus status, boolean needsRoom) {
        final RoomRec r;
        synchronized (LOCK) {
            r = rec(room);
            if (r == null) {
                return ResultCode.ROOM_ERROR;
            }
            if (r.micThread == null || (needsRoom && !r.joined)) {
                return ResultCode.STATE_ERROR;
            }
            r.microphone.setStatus(status);
        }
        post(new Runnable() {
            @Override
            public void run() {
                MAudio.MicrophoneListener l = r.audioListener;
                if (l != null) {
                    l.onMicrophoneStatusNotify(status, MIC_ID);
                }
            }
        });
        return ResultCode.SUCCESS;
    }

    static boolean isLocalMicrophone(Room room, String deviceId) {
        synchronized (LOCK) {
            RoomRec r = rec(room);
            return r != null && r.microphone != null && r.microphone.getDeviceId().equals(deviceId);
        }
    }

    static void setAudioListener(Room room, MAudio.MicrophoneListener listener) {
        synchronized (LOCK) {
            RoomRec r = rec(room);
            if (r != null) {
                r.audioListener = listener;
            }
        }
    }

    static void setAudioDataListener(Room room, MAudio.AudioDataListener listener) {
        synchronized (LOCK) {
            RoomRec r = rec(room);
            if (r != null) {
                r.audioDataListener = listener;
            }
        }
    }

    /** The microphone: 20 ms frames of 16-bit mono PCM at 48 kHz, a 440 Hz tone, and its level once a second. */
    private static final class MicThread extends Thread {
        private final RoomRec room;
        volatile boolean running = true;

        MicThread(RoomRec room) {
            super("avd-microphone");
            setDaemon(true);
            this.room = room;
        }

        @Override
        public void run() {
            int samples = MIC_RATE * MIC_FRAME_MS / 1000;
            byte[] frame = new byte[samples * 2];
            MAudio.AudioDataListener told = null;
            long n = 0;
            double sumSquares = 0;
            while (running) {
                for (int i = 0; i < samples; i++) {
                    double t = (double) (n * samples + i) / MIC_RATE;
                    short s = (short) (Math.sin(2 * Math.PI * 440 * t) * 8000);
                    frame[2 * i] = (byte) s;
                    frame[2 * i + 1] = (byte) (s >> 8);
                    sumSquares += (double) s * s;
                }
                MAudio.AudioDataListener l = room.audioDataListener;
                if (l != null) {
                    if (l != told) {
                        l.onAudioParam(MIC_RATE, 1);
                        told = l;
                    }
                    l.onAudioData(System.nanoTime(), frame, frame.length);
                }
                n++;
                if (n % (1000 / MIC_FRAME_MS) == 0) {
                    final int level = (int) Math.min(100, Math.sqrt(sumSquares / (samples * (1000 / MIC_FRAME_MS))) * 100 / 32768);
                    sumSquares = 0;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            MAudio.MicrophoneListener al = room.audioListener;
                            if (al != null) {
                                al.onAudioLevelMonitorNotify(new MAudio.AudioLevel(MIC_ID, level));
                            }
                        }
                    });
                }
                try {
                    Thread.sleep(MIC_FRAME_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    // ---------------------------------------------------------------- video options

    static int createVideoOptions() {
        synchronized (LOCK) {
            int h = nextOptionsHandle++;
            videoOptions.put(h, new OptionsRec());
            return h;
        }
    }

    private static OptionsRec options(int handle) {
        OptionsRec o = videoOptions.get(handle);
        if (o == null) {
            // an options object made before the last uninit lives on with its handle
            o = new OptionsRec();
            videoOptions.put(handle, o);
        }
        return o;
    }

    private static VideoOptions.Quality qualityOf(MVideo.Capability cap) {
        long pixels = (long) cap.width * cap.height;
        if (pixels < 640L * 360) {
            return VideoOptions.Quality.quality_low;
        } else if (pixels <= 1280L * 720) {
            return VideoOptions.Quality.quality_normal;
        }
        return VideoOptions.Quality.quality_high;
    }

    static boolean hasStreamQuality(int handle, int quality) {
        synchronized (LOCK) {
            for (MVideo.Capability cap : options(handle).streamCaps.values()) {
                if (qualityOf(cap).ordinal() == quality) {
                    return true;
                }
            }
            return false;
        }
    }

    static int setStreamOptions(int handle, int streamType, MVideo.Capability cap, int codec) {
        synchronized (LOCK) {
            if (cap == null || cap.width <= 0 || cap.height <= 0 || cap.fps <= 0
                    || streamType < 0 || streamType >= VideoOptions.StreamType.values().length
                    || codec < 0 || codec >= VideoOptions.Codec.values().length) {
                return ResultCode.PARAM_ERROR;
            }
            OptionsRec o = options(handle);
            if (!o.capabilities.isEmpty() && !o.capabilities.contains(cap)) {
                return ResultCode.CAPABILITY_ERROR;
            }
            o.streamCaps.put(streamType, cap);
            o.streamCodecs.put(streamType, codec);
            return ResultCode.SUCCESS;
        }
    }

    static MVideo.Capability getStreamCapability(int handle, int streamType) {
        synchronized (LOCK) {
            return options(handle).streamCaps.get(streamType);
        }
    }

    static VideoOptions.Quality getStreamQuality(int handle, int streamType) {
        synchronized (LOCK) {
            MVideo.Capability cap = options(handle).streamCaps.get(streamType);
            return cap == null ? null : qualityOf(cap);
        }
    }

    static VideoOptions.Codec getStreamCodec(int handle, int streamType) {
        synchronized (LOCK) {
            Integer codec = options(handle).streamCodecs.get(streamType);
            return codec == null ? null : VideoOptions.Codec.values()[codec];
        }
    }

    static boolean hasCapability(int handle, MVideo.Capability cap) {
        synchronized (LOCK) {
            return options(handle).capabilities.contains(cap);
        }
    }

    static List<MVideo.Capability> getCapabilities(int handle) {
        synchronized (LOCK) {
            return new ArrayList<MVideo.Capability>(options(handle).capabilities);
        }
    }

    static String describeVideoOptions(int handle) {
        synchronized (LOCK) {
            OptionsRec o = options(handle);
            StringBuilder sb = new StringBuilder("streams=[");
            for (Map.Entry<Integer, MVideo.Capability> e : o.streamCaps.entrySet()) {
                sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",")
                        .append(VideoOptions.StreamType.values()[e.getKey()]).append(':').append(e.getValue())
                        .append(' ').append(VideoOptions.Codec.values()[o.streamCodecs.get(e.getKey())]);
            }
            return sb.append("],capabilities=").append(o.capabilities).toString();
        }
    }

    // ---------------------------------------------------------------- renderers

    static long createRenderer() {
        synchronized (LOCK) {
            long h = nextHandle++;
            renderers.add(h);
            return h;
        }
    }

    // ---------------------------------------------------------------- live casts

    static long createLivecast(Livecast livecast, String roomId, boolean broadcaster) {
        synchronized (LOCK) {
            if (!ready) {
                throw new IllegalStateException("the engine is not initialized");
            }
            if (roomId == null || roomId.isEmpty()) {
                throw new IllegalArgumentException("a live cast needs a room id");
            }
            long h = nextHandle++;
            casts.put(h, new Cast(livecast, roomId, broadcaster));
            return h;
        }
    }

    static long createLivecastListener(Livecast livecast) {
        synchronized (LOCK) {
            long h = nextHandle++;
            castListeners.put(h, livecast);
            return h;
        }
    }

    static void destroyLivecast(long obj, long listener) {
        synchronized (LOCK) {
            Cast c = casts.remove(obj);
            castListeners.remove(listener);
            if (c == null) {
                return;
            }
            if (c.broadcaster && c.publishing) {
                endLiveLocked(c);
            } else if (!c.broadcaster && c.dialogue != null) {
                leaveDialogueLocked(c);
            }
        }
    }

    /** the engine's events reach the livecast whose listener object is attached to c */
    private static void send(Cast c, final int what, final int arg1, final Object obj) {
        final Livecast target = c.listener == 0L ? null : castListeners.get(c.listener);
        if (target == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                Handler h = target.handler;
                if (h != null) {
                    h.dispatchMessage(Message.obtain(h, what, arg1, 0, obj));
                }
            }
        });
    }

    private static Cast liveBroadcaster(String roomId) {
        for (Cast c : casts.values()) {
            if (c.broadcaster && c.roomId.equals(roomId)) {
                return c;
            }
        }
        return null;
    }

    static int setLivecastListener(long obj, long listener, boolean broadcaster) {
        synchronized (LOCK) {
            Cast c = casts.get(obj);
            if (c == null) {
                return ResultCode.STATE_ERROR;
            }
            if (c.broadcaster != broadcaster || (listener != 0L && !castListeners.containsKey(listener))) {
                return ResultCode.PARAM_ERROR;
            }
            c.listener = listener;
            return ResultCode.SUCCESS;
        }
    }

    static int publishLive(long obj, String pushUrl, long renderer) {
        int quality;
        synchronized (LOCK) {
            Cast c = casts.get(obj);
            if (c == null || !c.broadcaster || c.publishing) {
                return ResultCode.STATE_ERROR;
            }
            // Only the form of the URL is checked here and nothing connects to it, so an
            // unreachable RTMP server still gives SUCCESS and the publishing status; a real push
            // has to reach that server before any video goes out.
            if (pushUrl == null || !pushUrl.startsWith("rtmp://") || pushUrl.length() <= "rtmp://".length()) {
                return ResultCode.PARAM_ERROR;
            }
            if (!renderers.contains(renderer)) {
                return ResultCode.RENDER_ERROR;
            }
            c.publishing = true;
            c.pushUrl = pushUrl;
            c.renderer = renderer;
            c.mainDevice = new PublishedDevice(c.roomId + "_" + nextDeviceSeq++, "live camera", 0, pushUrl,
                    Device.DeviceStatus.published, 0, 0);
            c.mainVideo = c.mainDevice.getDeviceId();
            log(Log.INFO, "live " + c.roomId + " pushing to " + pushUrl);
            send(c, MSG_BROADCASTER_STATUS, LIVE_PUBLISHING, null);
            for (Cast v : casts.values()) {
                if (!v.broadcaster && v.watching && v.roomId.equals(c.roomId)) {
                    send(v, MSG_VIEWER_STATUS, LIVE_PUBLISHING, null);
                }
            }
            quality = networkQuality;
        }
        // The quality reported is the stored networkQuality value, 5 unless the far end changes
        // it, not a measurement of the push link as the native engine makes.
        NetworkProber.getInstance().report(quality);
        return ResultCode.SUCCESS;
    }

    static int unpublishLive(long obj) {
        synchronized (LOCK) {
            Cast c = casts.get(obj);
            if (c == null || !c.broadcaster || !c.publishing) {
                return ResultCode.STATE_ERROR;
            }
            endLiveLocked(c);
            return ResultCode.SUCCESS;
        }
    }

    /** the broadcaster stops: its viewers are told the live ended, dialogues end */
    private static void endLiveLocked(Cast c) {
        c.publishing = false;
        c.mainDevice = null;
        c.mainVideo = null;
        c.subVideos.clear();
        send(c, MSG_BROADCASTER_STATUS, LIVE_IDLE, null);
        for (Cast v : casts.values()) {
            if (!v.broadcaster && v.watching && v.roomId.equals(c.roomId)) {
                v.dialogue = null;
                send(v, MSG_VIEWER_ENDED, 0, null);
            }
        }
        log(Log.INFO, "live " + c.roomId + " ended");
    }

    static int kickoutLiveUser(long obj, int reason, String deviceId) {
        synchronized (LOCK) {
            Cast c = casts.get(obj);
            if (c == null || !c.broadcaster || !c.publishing) {
                return ResultCode.STATE_ERROR;
            }
            for (Cast v : casts.values()) {
                if (!v.broadcaster && v.dialogue != null && v.roomId.equals(c.roomId)
                        && v.dialogue.getDeviceId().equals(deviceId)) {
                    log(Log.INFO, "live " + c.roomId + " kicks out " + deviceId + ", reason " + reason);
                    leaveDialogueLocked(v);
                    send(v, MSG_VIEWER_STATUS, ResultCode.USER_KICKED, null);
                    return ResultCode.SUCCESS;
                }
            }
            return ResultCode.USER_NOT_FOUND;
        }
    }

    private static void leaveDialogueLocked(Cast viewer) {
        String id = viewer.dialogue.getDeviceId();
        viewer.dialogue = null;
        Cast b = liveBroadcaster(viewer.roomId);
        if (b != null) {
            b.subVideos.remove(id);
            if (id.equals(b.mainVideo)) {
                b.mainVideo = b.mainDevice == null ? null : b.mainDevice.getDeviceId();
            }
        }
    }

    static List<PublishedDevice> getLiveVideos(long obj) {
        synchronized (LOCK) {
            Cast c = casts.get(obj);
            return c != null && c.broadcaster ? liveVideosLocked(c) : new ArrayList<PublishedDevice>();
        }
    }

    /** the broadcaster's camera and the dialogue cameras of its viewers, while it publishes */
    private static List<PublishedDevice> liveVideosLocked(Cast c) {
        List<PublishedDevice> list = new ArrayList<PublishedDevice>();
        if (c.publishing) {
            list.add(c.mainDevice);
            for (Cast v : casts.values()) {
                if (!v.broadcaster && v.dialogue != null && v.roomId.equals(c.roomId)) {
                    list.add(v.dialogue);
                }
            }
        }
        return list;
    }

    private static boolean isLiveVideoLocked(Cast c, String deviceId) {
        for (PublishedDevice d : liveVideosLocked(c)) {
            if (d.getDeviceId().equals(deviceId)) {
                return true;
            }
        }
        return false;
    }

    private static Cast broadcasterCast(long obj) {
        Cast c = casts.get(obj);
        return c != null && c.broadcaster ? c : null;
    }

    static int setLiveLayout(long obj, int layout, int width, int height) {
        synchronized (LOCK) {
            Cast c = broadcasterCast(obj);
            if (c == null) {
                return ResultCode.STATE_ERROR;
            }
            if (layout < 0 || layout >= Broadcaster.LayoutMode.values().length || width <= 0 || height <= 0) {
                return ResultCode.PARAM_ERROR;
            }
            c.layout = layout;
            c.layoutWidth = width;
            c.layoutHeight = height;
            return ResultCode.SUCCESS;
        }
    }

    static int setLiveScaleType(long obj, int scaleType) {
        synchronized (LOCK) {
            Cast c = broadcasterCast(obj);
            if (c == null) {
                return ResultCode.STATE_ERROR;
            }
            if (scaleType < 0 || scaleType >= VideoRenderer.ScaleType.values().length) {
                return ResultCode.PARAM_ERROR;
            }
            c.scaleType = scaleType;
            return ResultCode.SUCCESS;
        }
    }

    static int setLiveBackground(long obj, String background) {
        synchronized (LOCK) {
            Cast c = broadcasterCast(obj);
            if (c == null) {
                return ResultCode.STATE_ERROR;
            }
            c.background = background == null ? "" : background;
            return ResultCode.SUCCESS;
        }
    }

    static void clearLiveSubVideos(long obj) {
        synchronized (LOCK) {
            Cast c = broadcasterCast(obj);
            if (c != null) {
                c.subVideos.clear();
            }
        }
    }

    static int setLiveMainVideo(long obj, String deviceId) {
        synchronized (LOCK) {
            Cast c = broadcasterCast(obj);
            if (c == null || !c.publishing) {
                return ResultCode.STATE_ERROR;
            }
            if (deviceId == null || !isLiveVideoLocked(c, deviceId)) {
                return ResultCode.DEVICE_MISSING;
            }
            c.mainVideo = deviceId;
            c.subVideos.remove(deviceId);
            return ResultCode.SUCCESS;
        }
    }

    static int setLiveAutoLayout(long obj, boolean topDown, float w, float h, float x, float y) {
        synchronized (LOCK) {
            Cast c = broadcasterCast(obj);
            if (c == null) {
                return ResultCode.STATE_ERROR;
            }
            if (w < 0 || h < 0) {
                return ResultCode.PARAM_ERROR;
            }
            c.autoTopDown = topDown;
            c.autoLayout = new float[]{w, h, x, y};
            return ResultCode.SUCCESS;
        }
    }

    static int putLiveSubVideo(long obj, String deviceId, int z, float x, float y, float w, float h, boolean update) {
        synchronized (LOCK) {
            Cast c = broadcasterCast(obj);
            if (c == null || !c.publishing) {
                return ResultCode.STATE_ERROR;
            }
            if (deviceId == null || !isLiveVideoLocked(c, deviceId)) {
                return ResultCode.DEVICE_MISSING;
            }
            if (w < 0 || h < 0) {
                return ResultCode.PARAM_ERROR;
            }
            if (update && !c.subVideos.containsKey(deviceId)) {
                return ResultCode.STATE_ERROR;
            }
            c.subVideos.put(deviceId, new Rect(z, x, y, w, h));
            return ResultCode.SUCCESS;
        }
    }

    static void removeLiveSubVideo(long obj, String deviceId) {
        synchronized (LOCK) {
            Cast c = broadcasterCast(obj);
            if (c != null) {
                c.subVideos.remove(deviceId);
            }
        }
    }

    static int setLiveBroadcasterId(long obj, String broadcasterId) {
        synchronized (LOCK) {
            Cast c = casts.get(obj);
            if (c == null || c.broadcaster) {
                return ResultCode.STATE_ERROR;
            }
            c.broadcasterId = broadcasterId;
            return ResultCode.SUCCESS;
        }
    }

    static int watchLive(long obj, String playUrl, long renderer) {
        synchronized (LOCK) {
            Cast c = casts.get(obj);
            if (c == null || c.broadcaster) {
                return ResultCode.STATE_ERROR;
            }
            if (playUrl == null || playUrl.isEmpty()) {
                return ResultCode.PARAM_ERROR;
            }
            if (!renderers.contains(renderer)) {
                return ResultCode.RENDER_ERROR;
            }
            c.watching = true;
            c.playUrl = playUrl;
            c.renderer = renderer;
            Cast b = liveBroadcaster(c.roomId);
            send(c, MSG_VIEWER_STATUS, b != null && b.publishing ? LIVE_PUBLISHING : LIVE_WAITING, null);
            return ResultCode.SUCCESS;
        }
    }

    static int startLiveDialogue(long obj) {
        synchronized (LOCK) {
            Cast c = casts.get(obj);
            if (c == null || c.broadcaster || !c.watching) {
                return ResultCode.STATE_ERROR;
            }
            Cast b = liveBroadcaster(c.roomId);
            if (b == null || !b.publishing) {
                return ResultCode.STATE_ERROR;
            }
            if (c.dialogue == null) {
                c.dialogue = new PublishedDevice(c.roomId + "_" + nextDeviceSeq++, "dialogue camera", 0, c.playUrl,
                        Device.DeviceStatus.published, 0, 0);
            }
            send(c, MSG_VIEWER_STATUS, LIVE_DIALOGUE, null);
            send(b, MSG_BROADCASTER_STATUS, LIVE_DIALOGUE, null);
            return ResultCode.SUCCESS;
        }
    }

    // ---------------------------------------------------------------- the far end

    private static RoomRec farRoom(String roomId) {
        RoomRec r = rooms.get(roomId);
        if (r == null) {
            throw new IllegalStateException("no open room " + roomId);
        }
        return r;
    }

    /**
     * The room service's view of a room (owner, password, mode, user limit), used for joins from
     * now on; a joined local user is told the room's state (locked or open).
     */
    public static void setRoomInfo(String roomId, RoomInfo info) {
        synchronized (LOCK) {
            final RoomRec r = farRoom(roomId);
            r.info = info;
            info.setRoomId(roomId);
            if (r.joined) {
                final RoomInfo.RoomState state = info.hasLockedMode() ? RoomInfo.RoomState.locked : RoomInfo.RoomState.opening;
                post(new Runnable() {
                    @Override
                    public void run() {
                        Room.RoomListener l = r.listener;
                        if (l != null) {
                            l.onRoomStatusNotify(state);
                        }
                    }
                });
            }
        }
    }

    /**
     * Another user joins the room. When it is the local user's id, the local session is put out
     * of the room with reason {@link #LEAVE_JOINED_ELSEWHERE}.
     */
    public static void remoteJoin(String roomId, String userId, String name) {
        synchronized (LOCK) {
            final RoomRec r = farRoom(roomId);
            if (r.joined && r.self.getUserId().equals(userId)) {
                leaveLocked(r);
                post(new Runnable() {
                    @Override
                    public void run() {
                        Room.RoomListener l = r.listener;
                        if (l != null) {
                            l.onLeaveIndication(LEAVE_JOINED_ELSEWHERE, r.roomId);
                        }
                    }
                });
            }
            r.users.put(userId, new User(userId, name, 0, ""));
        }
    }

    /** a remote user leaves the room; its cameras are unpublished */
    public static void remoteLeave(String roomId, String userId) {
        synchronized (LOCK) {
            removeUserLocked(farRoom(roomId), userId);
        }
    }

    /**
     * A remote user in the room publishes a camera of this capability (H.264).
     * 
     * @return the camera's device id, "userId_n"
     */
    public static String remotePublishCamera(String roomId, String userId, MVideo.Capability capability) {
        synchronized (LOCK) {
            final RoomRec r = farRoom(roomId);
            if (!r.users.containsKey(userId)) {
                throw new IllegalStateException(userId + " is not in room " + roomId);
            }
            final MVideo.Camera cam = new MVideo.Camera(userId + "_" + nextDeviceSeq++, userId + " camera");
            options(cam.getDevice().handle).capabilities.add(capability);
            cam.getPublished().setStreamOptions(VideoOptions.StreamType.stream_main, capability, VideoOptions.Codec.codec_h264);
            cam.setStatus(Device.DeviceStatus.published);
            r.cameras.put(cam.getDeviceId(), new Camera(cam, userId, false));
            if (r.joined) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        MVideo.CameraListener l = r.videoListener;
                        if (l != null) {
                            l.onPublishCameraNotify(cam);
                        }
                    }
                });
            }
            return cam.getDeviceId();
        }
    }

    /** the host elsewhere puts the local user out of the room with this reason */
    public static void kickSelf(String roomId, final int reason) {
        synchronized (LOCK) {
            final RoomRec r = farRoom(roomId);
            if (!r.joined) {
                return;
            }
            leaveLocked(r);
            post(new Runnable() {
                @Override
                public void run() {
                    Room.RoomListener l = r.listener;
                    if (l != null) {
                        l.onLeaveIndication(reason, r.roomId);
                    }
                }
            });
        }
    }
}
