/*
 * Gives the media tests one bounded way to wait and a synthetic frame builder. waitFor and idle
 * are the only points where these tests run the main looper, so a callback is seen only when it is
 * delivered during one of them.
 */
package com.obnovan.danmeng.media;

import android.os.Looper;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The media packages answer later, on the main thread (the engine's callbacks) or on worker
 * threads (the room service request): these helpers run the main looper until an answer is in.
 */
final class MediaTestSupport {

    private MediaTestSupport() {
    }

    /** runs the main looper's due work until condition holds, for at most 10 s */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked before the deadline, so one that holds at the last poll still
        // passes; fail throws and ends the loop.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // idle runs only tasks already due; the sleep below gives worker threads time to post
            // further work.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** runs the main looper's due work */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** a grey I420 frame with a white first row */
    static byte[] i420(int width, int height) {
        // The I420 size is the full luma plane plus two quarter-size chroma planes: 4x2 gives 12
        // bytes and 64x48 gives 4608. Only the first width bytes, the top luma row, are set to
        // 235.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (i < width ? 235 : 128);
        }
        return frame;
    }
}
