/*
 * Each call reads the monotonic clock and compares it with the next allowed time. That time is
 * kept under the object's lock, so frames from several threads share one schedule.
 */
package com.qiniu.pili.droid.rtcstreaming.core;

/**
 * Keeps a frame stream at a target rate by telling which frames to drop. Frames are kept on a
 * schedule of one per 1/fps seconds; with no target (0 or less) nothing is dropped.
 */
public final class FrameRateLimiter {

    private int targetFps = 0;
    private long nextFrameNs = 0;

    public synchronized void setTargetFps(int fps) {
        targetFps = fps;
        // Clearing the schedule lets the first frame after a rate change through at once.
        nextFrameNs = 0;
    }

    /**
     * Called once per frame as it arrives; true when this frame is to be dropped.
     */
    public synchronized boolean shouldDropFrame() {
        if (targetFps <= 0) {
            return false;
        }
        long now = System.nanoTime();
        long interval = 1000000000L / targetFps;
        if (nextFrameNs != 0 && now < nextFrameNs) {
            return true;
        }
        // Keep to the schedule, but never let a pause build up a burst of frames.
        nextFrameNs = (nextFrameNs == 0 || now - nextFrameNs > interval) ? now + interval : nextFrameNs + interval;
        return false;
    }
}
