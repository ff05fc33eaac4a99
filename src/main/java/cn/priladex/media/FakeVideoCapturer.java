/*
 * Wraps an application frame source. create checks its arguments and builds an instance, frames go
 * straight to NativeEngine.inputFrame along with the capturer itself, and destroy marks the
 * capturer and asks NativeEngine to unbind it. The bound room and device ids are package fields;
 * nothing in this class writes them.
 */
package cn.priladex.media;

/**</br>
 * FakeVideoCapturer is a camera fed by the application: frames given to it go to the camera
 * device it previews (see {@link MVideo}), and from there to the mixer and the room.<br/>
 */
public class FakeVideoCapturer {

	/** pixel formats of the frames given */
	public enum FrameType {
		ft_I420,
		ft_NV21
	}

	/** capture start and stop, on the main thread */
	public interface Listener {
		public void onStart();

		public void onStop();
	}

	final Listener listener;
	final FrameType frameType;
	/** set by the engine while a camera device previews this capturer */
	String boundRoomId;
	String boundDeviceId;
	/**
	 * Volatile, so a destroy on one thread is seen by the threads giving frames without taking a
	 * lock.
	 */
	volatile boolean destroyed;

	private FakeVideoCapturer(Listener listener, FrameType frameType) {
		this.listener = listener;
		this.frameType = frameType;
	}

	/**</br>
	 * create a capturer.</br>
	 * 
	 * @param listener start and stop listener, may be null
	 * @param frameType format of the frames that will be given
	 * @param textureInput true for frames given as GL textures, which this engine does not take
	 * 
	 * @return the capturer, or null when it cannot be created.
	 */
	public static FakeVideoCapturer create(Listener listener, FrameType frameType, boolean textureInput) {
		// A null format or texture input gives null. For example, create(l, ft_NV21, true) returns
		// null, while create(null, ft_I420, false) succeeds because the listener may be null.
		if (frameType == null || textureInput) {
			return null;
		}
		return new FakeVideoCapturer(listener, frameType);
	}

	/**</br>
	 * destroy a capturer; its camera stops capturing.</br>
	 */
	public static void destroy(FakeVideoCapturer capturer) {
		if (capturer != null && !capturer.destroyed) {
			// Set before unbinding, so a second destroy of the same capturer returns early and
			// unbindCapturer runs once for it.
			capturer.destroyed = true;
			NativeEngine.unbindCapturer(capturer);
		}
	}

	/**</br>
	 * give one captured frame.</br>
	 * 
	 * @param frameType format, the one the capturer was created with
	 * @param width frame width
	 * @param height frame height
	 * @param data frame data
	 * @param len bytes of data used, at least one whole frame
	 * @param rotation degrees clockwise to turn the frame upright (0, 90, 180, 270)
	 * @param mirror true to flip it left to right
	 * 
	 * @return 0 success, {@link ResultCode#PARAM_ERROR} for a bad frame, {@link ResultCode#STATE_ERROR}
	 *         when no camera previews this capturer or it is destroyed.
	 */
	public int inputCapturedVideoFrame(FrameType frameType, int width, int height, byte[] data, int len, int rotation, boolean mirror) {
		// Neither frameType nor destroyed is checked here; the returned code is whatever
		// NativeEngine.inputFrame gives.
		return NativeEngine.inputFrame(this, frameType, width, height, data, len, rotation, mirror);
	}
}
