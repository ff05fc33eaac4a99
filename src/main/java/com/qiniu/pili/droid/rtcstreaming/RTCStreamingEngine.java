/*
 * Static entry point over the RoomManager singleton for engine setup, teardown and room
 * membership. Join and leave each keep one pending caller listener in a static field. A fixed
 * internal callback passes the result on once and then clears the field, so each listener fires at
 * most once. A new join or leave before the result arrives replaces the pending listener. The
 * state queries read RoomManager directly.
 */
package com.qiniu.pili.droid.rtcstreaming;

import android.content.Context;

import com.qiniu.pili.droid.rtcstreaming.core.RoomManager;
import com.qiniu.pili.droid.streaming.StreamingEnv;

/***
 * 引擎管理器，封装相关接口。
 */
public final class RTCStreamingEngine {

    public interface OnJoinRoomListener {
        void onJoinRoomSuccess();
        void onJoinRoomFailed(int error);
    }

    public interface OnLeaveRoomListener {
        void onLeaveRoomSuccess();
        void onLeaveRoomFailed(int error);
    }

    private static OnJoinRoomListener sJoinRoomListener;
    private static OnLeaveRoomListener sLeaveRoomListener;

    /**
     * Forwards the join result to the pending listener, then clears it so a later callback cannot
     * reach it again.
     */
    private static RoomManager.JoinRoomCallback sJoinRoomStateListener = new RoomManager.JoinRoomCallback() {
        @Override
        public void onJoinSuccess() {
            if (sJoinRoomListener != null) {
                sJoinRoomListener.onJoinRoomSuccess();
            }
            sJoinRoomListener = null;
        }

        @Override
        public void onJoinError(int error) {
            if (sJoinRoomListener != null) {
                sJoinRoomListener.onJoinRoomFailed(error);
            }
            sJoinRoomListener = null;
        }
    };

    /**
     * Same one-shot forwarding as the join callback, for the leave result.
     */
    private static RoomManager.LeaveRoomCallback sLeaveRoomStateListener = new RoomManager.LeaveRoomCallback() {
        @Override
        public void onLeaveSuccess() {
            if (sLeaveRoomListener != null) {
                sLeaveRoomListener.onLeaveRoomSuccess();
            }
            sLeaveRoomListener = null;
        }

        @Override
        public void onLeaveError(int error) {
            if (sLeaveRoomListener != null) {
                sLeaveRoomListener.onLeaveRoomFailed(error);
            }
            sLeaveRoomListener = null;
        }
    };

    /***
     *
     * @return 当初始化完成且加入房间后，返回true
     */
    public static boolean isWorking() {
        return isInitialized() && isJoinRoomSuccess();
    }

    /***
     * SDK是否已初始化
     * @return true 已初始化，false 没初始化
     */
    public static boolean isInitialized() {
        return RoomManager.getInstance().isEngineReady();
    }

    /***
     * 是否加入房间成功
     * @return true 加入房间成功
     */
    public static boolean isJoinRoomSuccess() {
        return RoomManager.getInstance().isInRoom();
    }

    /***
     * 初始化音视频库，将通话引擎相关对象创建出来
     * @param applicationContext 使用其 Application 的 Context
     * @return 错误码；已初始化时返回 0
     */
    public static int init(Context applicationContext) {
        // Returns 0 without doing anything when the engine is already ready. Otherwise
        // StreamingEnv is initialized first and then RoomManager, both with the application
        // context, and the RoomManager error code is returned.
        int errorCode = 0;
        if (!RoomManager.getInstance().isEngineReady()) {
            StreamingEnv.init(applicationContext.getApplicationContext());
            errorCode = RoomManager.getInstance().init(applicationContext.getApplicationContext());
        }
        return errorCode;
    }

    /***
     * 释放音视频库对象
     */
    public static void deinit() {
        RoomManager.getInstance().release();
    }

    /***
     * 修改so库的名字
     * @param library 原库名
     * @param newLibrary 需要改成的库名
     */
    public static void renameSharedLibrary(String library, String newLibrary) {
        RoomManager.getInstance().renameSharedLibrary(library, newLibrary);
    }

    /***
     * 加入RTC房间
     * @param roomName 房间名
     * @param userId userID
     * @param roomToken 房间token
     */
    public static void joinRoom(String roomName, String userId, String roomToken, OnJoinRoomListener listener) {
        // The listener is stored before the call, so a callback that comes at once still finds it.
        // RoomManager takes userId before roomName, the opposite order from this method.
        sJoinRoomListener = listener;
        RoomManager.getInstance().joinRoom(userId, roomName, roomToken, sJoinRoomStateListener);
    }

    /***
     * 离开rtc房间
     */
    public static void leaveRoom() {
        // With no listener the leave result is not reported to anyone.
        leaveRoom(null);
    }

    public static void leaveRoom(OnLeaveRoomListener listener) {
        sLeaveRoomListener = listener;
        RoomManager.getInstance().leaveRoom(sLeaveRoomStateListener);
    }
}
