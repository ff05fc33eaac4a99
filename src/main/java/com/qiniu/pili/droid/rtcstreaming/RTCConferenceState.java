/*
 * The states a conference reports, from engine setup and joining a room, through connecting and
 * publishing audio and video, to device failures and removal from the room.
 */
package com.qiniu.pili.droid.rtcstreaming;

/***
 * 连麦会议的状态，通过 RTCConferenceStateChangedListener 回调
 */
public enum RTCConferenceState {
    ENGINE_NOT_INITIALIZED,
    NOT_JOIN_ROOM,
    CONNECTING,
    CONNECTED,
    CONNECT_FAIL,
    VIDEO_PUBLISH_SUCCESS,
    VIDEO_PUBLISH_FAILED,
    AUDIO_PUBLISH_SUCCESS,
    AUDIO_PUBLISH_FAILED,
    AUDIO_RECORDING_FAIL,
    OPEN_CAMERA_FAIL,
    USER_JOINED_AGAIN,
    USER_KICKOUT_BY_HOST
}
