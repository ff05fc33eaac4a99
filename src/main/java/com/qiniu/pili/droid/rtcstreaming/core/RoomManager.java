/*
 * Manages one process-wide connection to RTC rooms through AVDEngine: init must succeed before any
 * join, and the native library name can only be changed before init. Joining first asks the room
 * service over HTTP for a room id and access token, then joins that room with them. Every join
 * outcome, including failures found along the way, flows through one JoinResultListener into the
 * pending JoinRoomCallback. Joins and leaves serialize on one lock, and the static joined flag
 * together with roomId tracks membership.
 */
package com.qiniu.pili.droid.rtcstreaming.core;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import cn.priladex.media.AVDEngine;
import cn.priladex.media.ResultCode;
import cn.priladex.media.Room;
import cn.priladex.media.User;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomManager {
    public interface LeaveRoomCallback {
        void onLeaveSuccess();
        void onLeaveError(int errorCode);
    }

    public interface JoinRoomCallback {
        void onJoinSuccess();
        void onJoinError(int errorCode);
    }

    /**
     * Set once a room is found and the join is about to start; leaveRoom does not clear it, so
     * isInRoom relies on joined turning false.
     */
    private String roomId;
    /**
     * Callbacks waiting for the next result; each is cleared after firing once, so a later result
     * with no pending callback is ignored.
     */
    private JoinRoomCallback joinCallback;
    private LeaveRoomCallback leaveCallback;
    /**
     * Prevents initializing the engine twice and tells renameSharedLibrary whether it is too late
     * to rename.
     */
    private boolean engineInitialized = false;
    private final Object lock = new Object();

    /**
     * Static, so it is shared by every RoomManager instance; it is set by join results and cleared
     * by leaves.
     */
    private static boolean joined = false;

    private class RoomInfo  {
        public String roomId;
        public String accessToken;
    }
    // 默认的本地库名
    static {
        AVDEngine.setLibraryName("pldroid_rtc_streaming");
    }

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and class
     * initialization makes that creation happen once.
     */
    private static class InstanceHolder {
        public static final RoomManager INSTANCE = new RoomManager();
    }

    public static RoomManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 重命名默认的"pldroid_rtc_streaming"本地库名,必须在init函数之前调用.
     */
    public void renameSharedLibrary(String oldName, String newName) {
        if (engineInitialized) {
            Log.e("RoomManager", "renameSharedLibrary failed, must be called before init.");
        } else {
            // Only the default name can be replaced; any other oldName is logged and ignored.
            if (oldName.equals("pldroid_rtc_streaming")) {
                AVDEngine.setLibraryName(newName);
                Log.d("RoomManager", "renameSharedLibrary success, newname: " + newName);
            } else {
                Log.e("RoomManager","renameSharedLibrary failed, invalid oldname: " + oldName);
            }
        }
    }

    /**
     * 初始化RTC核心引擎,返回0表示成功.
     * 请注意：如果需要重命名默认的库名,请先调用renameSharedLibrary函数,然后再调用init函数.
     */
    public int init(Context context) {
        if (!engineInitialized) {
            AVDEngine.getInstance().setLogParams("warning", null);
            // A non-zero code leaves engineInitialized false so a later call can retry; once it is
            // true, further calls return 0 without touching the engine.
            int ret = AVDEngine.getInstance().init(context, null, "rtc.service.example:80", "service.example");
            if (ret != 0) {
                Log.e("RoomManager", "failed to initialize engine, error code: " + ret);
                return ret;
            }
            engineInitialized = true;
        }
        return 0;
    }

    /**
     * 释放RTC核心引擎.
     */
    public void release() {
        if (engineInitialized) {
            AVDEngine.getInstance().uninit();
        }
        // Cleared even when nothing was initialized, so init can always start over after release.
        engineInitialized = false;
    }

    public boolean isEngineReady() {
        // Both the local flag and the engine's own readiness must hold; joins and leaves check
        // this first.
        return engineInitialized && AVDEngine.getInstance().isReady();
    }

    public boolean isInRoom() {
        return joined && roomId != null;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setLogLevel(String level) {
        AVDEngine.getInstance().setLogParams(level, null);
    }

    /**
     * 加入某个RTC房间
     */
    public void joinRoom(final String userId, final String roomName, final String token, final JoinRoomCallback callback) {
        // Network and engine work stays off the main thread: a call from a background thread runs
        // inline and blocks its caller, while a call from the main thread moves to a new thread
        // and returns at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            doJoinRoom(userId, roomName, token, callback);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    doJoinRoom(userId, roomName, token, callback);
                }
            }).start();
        }
    }

    /**
     * 加入某个RTC房间
     */
    private void doJoinRoom(String userId, String roomName, String token, JoinRoomCallback callback) {
        // The lock serializes joins with each other and with leaveRoom, so joinCallback and roomId
        // are not replaced mid-join.
        synchronized (lock) {
            // Stored before any check because every branch below reports through
            // joinResultListener, which delivers to this field.
            joinCallback = callback;
            if (!isEngineReady()) {
                Log.e("RoomManager", "RTC Engine is not initialized !");
                joinResultListener.onJoinResult(ResultCode.CONNECT_FAILED);
            } else if (isInRoom()) {
                // Already in a room: reported as success without contacting the service again.
                joinResultListener.onJoinResult(0);
            } else {
                RoomInfo roomInfo = requestRoomInfo(userId, roomName, token);
                // No listener call is made here because requestRoomInfo has already reported its
                // failure before returning null.
                if (roomInfo == null) {
                    Log.e("RoomManager", "joinRoom failed, requestRoomInfoByToken failed !");
                } else {
                    Room room = Room.obtain(roomInfo.roomId);
                    if (room == null) {
                        Log.e("RoomManager", "joinRoom failed, room not found !");
                        joinResultListener.onJoinResult(ResultCode.NOT_FOUND);
                    } else {
                        // roomId is set before the join completes, so isInRoom stays false until a
                        // success code sets joined.
                        roomId = roomInfo.roomId;
                        // The user id serves as both id and name of the user; the outcome arrives
                        // later through joinResultListener.
                        room.join(new User(userId, userId, ""), "", joinResultListener, roomInfo.accessToken);
                    }
                }
            }
        }
    }

    /**
     * 获取房间详情
     *
     * @return RoomInfo,失败时返回null
     */
    private RoomInfo requestRoomInfo(String userId, String roomName, String token) {
        RoomInfo room = null;
        try {
            // The room name, user id and token are encoded, so that characters such as '/', '&',
            // '#' or spaces in them reach the room service as part of their own value.
            String urlString = "http://rtc.service.example:80/v1/rooms/" + URLEncoder.encode(roomName, "UTF-8") + "/auth"
                    + "?user=" + URLEncoder.encode(userId, "UTF-8") + "&token=" + URLEncoder.encode(token, "UTF-8");
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // A missing length (-1) or an empty body counts as failure, since the buffer is
                // sized from this header.
                int contentLength = conn.getContentLength();
                if (contentLength > 0) {
                    InputStream istream = conn.getInputStream();
                    byte[] buffer = new byte[contentLength];
                    // For a 120-byte body read as 80 then 40 bytes, count reaches 120 and the loop
                    // ends; if the stream ends after 80, read returns -1, the loop stops and only
                    // those 80 bytes are parsed.
                    int count = 0;
                    int n;
                    // 循环读取,直到读满内容长度或流结束
                    while (count < contentLength && (n = istream.read(buffer, count, contentLength - count)) > 0) {
                        count += n;
                    }
                    istream.close();
                    String strJsonObject = null;
                    if (count > 0) {
                        strJsonObject = new String(buffer, 0, count);
                        JSONObject jsonObject = new JSONObject(strJsonObject);
                        room = new RoomInfo();
                        room.roomId = jsonObject.getString("room_id");
                        room.accessToken = jsonObject.getString("access_token");
                    } else {
                        Log.e("RoomManager", "requestRoomInfoByToken failed, InputStream read failed !");
                        joinResultListener.onJoinResult(ResultCode.ENGINE_ERROR);
                    }
                } else {
                    Log.e("RoomManager", "requestRoomInfoByToken failed, ContentLength: " + contentLength);
                    joinResultListener.onJoinResult(ResultCode.ENGINE_ERROR);
                }
            } else if(responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                Log.e("RoomManager", "requestRoomInfoByToken failed, responseCode: " + responseCode);
                joinResultListener.onJoinResult(ResultCode.STATE_ERROR);
            }else if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Log.e("RoomManager", "requestRoomInfoByToken failed, responseCode: " + responseCode);
                joinResultListener.onJoinResult(ResultCode.ROOM_LOCKED);
            }else if(responseCode == 612) {
                Log.e("RoomManager", "requestRoomInfoByToken failed, responseCode: " + responseCode);
                joinResultListener.onJoinResult(ResultCode.NOT_FOUND);
            }else {
                Log.e("RoomManager", "requestRoomInfoByToken failed, responseCode: " + responseCode);
                joinResultListener.onJoinResult(ResultCode.ENGINE_ERROR);
            }
        } catch (MalformedURLException e) {
            Log.e("RoomManager", "requestRoomInfoByToken failed:" + e.getMessage() );
            joinResultListener.onJoinResult(ResultCode.ENGINE_ERROR);
        } catch (IOException e) {
            Log.e("RoomManager", "requestRoomInfoByToken failed:" + e.getMessage() );
            joinResultListener.onJoinResult(ResultCode.CAPTURE_ERROR);
        } catch (JSONException e) {
            Log.e("RoomManager", "requestRoomInfoByToken failed:" + e.getMessage() );
            joinResultListener.onJoinResult(ResultCode.TIMEOUT_ERROR);
        }  catch (Exception e) {
            Log.e("RoomManager", "requestRoomInfoByToken failed:" + e.getMessage() );
            joinResultListener.onJoinResult(ResultCode.TIMEOUT_ERROR);
        }
        return room;
    }

    /**
     * 退出房间
     */
    public void leaveRoom(LeaveRoomCallback callback) {
        // Uses the same lock as doJoinRoom, so a leave waits until a join running on another
        // thread has returned from doJoinRoom.
        synchronized (lock) {
            leaveCallback = callback;
            // With no roomId recorded there is nothing to leave, so success is reported directly.
            if (roomId == null) {
                notifyLeaveResult(0);
                joined = false;
            } else {
                leaveRoomInternal(Room.obtain(roomId), callback);
                // joined is cleared whatever the outcome, so isInRoom returns false after any
                // leave.
                joined = false;
            }
        }
    }

    /**
     * 退出房间
     */
    private void leaveRoomInternal(Room room, LeaveRoomCallback callback) {
        leaveCallback = callback;
        if (!isEngineReady()) {
            Log.e("RoomManager", "RTC Engine is not initialized !");
            notifyLeaveResult(ResultCode.CONNECT_FAILED);
        } else if (room == null) {
            Log.e("RoomManager", "leaveRoom failed, room not found !");
            notifyLeaveResult(ResultCode.NOT_FOUND);
        } else {
            // Success is reported as soon as room.leave(0) returns.
            room.leave(0);
            notifyLeaveResult(0);
        }
    }

    /**
     * Shared by every join attempt and by the failure paths of requestRoomInfo.
     */
    private Room.JoinResultListener joinResultListener = new Room.JoinResultListener() {

        @Override
        public void onJoinResult(final int code) {
            // The inverse of the check in joinRoom: results arriving on the main thread move to a
            // new thread, so joinCallback is never invoked on the main thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                notifyJoinResult(code);
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        notifyJoinResult(code);
                    }
                }).start();
            }
        }
    };

    /**
     * Consumes the pending callback exactly once: success sets joined, any error clears it, and
     * nulling the field drops a second result.
     */
    private void notifyJoinResult(int code) {
        if (joinCallback != null) {
            if (code == 0) {
                joined = true;
                joinCallback.onJoinSuccess();
            } else {
                joined = false;
                joinCallback.onJoinError(code);
                Log.d("RoomManager", "join room failed, error code:" + code);
            }
            joinCallback = null;
        }
    }

    /**
     * joined is cleared here only when a callback is pending; leaveRoom clears it itself for the
     * case without one.
     */
    private void notifyLeaveResult(int code) {
        if (leaveCallback != null) {
            if (code == 0) {
                leaveCallback.onLeaveSuccess();
            } else {
                leaveCallback.onLeaveError(code);
            }
            joined = false;
            leaveCallback = null;
        }
    }
}
