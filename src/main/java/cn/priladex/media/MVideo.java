/*
 * Exposes camera, renderer and mixer control for one room; each call forwards to NativeEngine with
 * the room from getRoom and returns its result. getVideo is the way in: it requires an open room,
 * then reuses the room's video module or creates one. Camera and Capability are small value types
 * passed across that boundary. Capability defines value equality, so it can key hash sets and
 * maps.
 */
package cn.priladex.media;

/**</br>
 * MVideo is the room's video module: local cameras (preview, publish), remote cameras (subscribe,
 * render) and the video mixer, whose output is given to the data listener.<br/>
 * Results and notifications arrive later, on the main thread; mixer data arrives on the thread
 * that gives the captured frame.
 */
public class MVideo extends Module {

	/** a camera device of the room */
	public static class Camera extends PublishedDevice {

		public Camera(String id, String name) {
			// The name fills both the second and fourth arguments, and the other values start at 0
			// and DeviceStatus.none; PublishedDevice decides what those positions mean.
			super(id, name, 0, name, DeviceStatus.none, 0, 0);
		}
	}

	/** a video capability: size and frame rate */
	public static class Capability {
		final int width;
		final int height;
		final int fps;

		public Capability(int width, int height, int fps) {
			this.width = width;
			this.height = height;
			this.fps = fps;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Capability)) {
				return false;
			}
			Capability c = (Capability) obj;
			// Compares the three values only, so two capabilities built separately with 1280, 720
			// and 30 are equal.
			return c.width == width && c.height == height && c.fps == fps;
		}

		@Override
		public int hashCode() {
			// Folds the three values with multiplier 31, consistent with equals. For 640x480@15:
			// 640*31+480 = 20320, and 20320*31+15 = 629935.
			return (width * 31 + height) * 31 + fps;
		}

		@Override
		public String toString() {
			// Prints the form width x height @ fps, e.g. 1280x720@30.
			return width + "x" + height + "@" + fps;
		}
	}

	/** camera events */
	public interface CameraListener {
		public void onPublishCameraNotify(Camera camera);

		public void onUnpublishCameraNotify(Camera camera);

		public void onPublishLocalResult(int result, String deviceId);

		public void onSubscribeResult(int result, String deviceId);

		public void onUnsubscribeResult(int result, String deviceId);

		public void onUnpublishLocalResult(int result, String deviceId);

		public void onCameraStatusNotify(Device.DeviceStatus status, String deviceId);

		public void onCameraDataNotify(int flag, String deviceId, String receiverId);
	}

	/** the mixer's output */
	public interface MixerListener {
		public void onVideoSize(int width, int height);

		public void onVideoData(long timestampNs, byte[] data, int len);
	}

	protected MVideo(Room room) {
		super(room, ModuleType.video, NativeEngine.newHandle());
	}

	/**</br>
	 * get the video module of a room, creating it on first use.</br>
	 * 
	 * @return the module, or null when the room is closed.
	 */
	public static MVideo getVideo(Room room) {
		// As in MAudio.getAudio, the null check keeps isOpen from ever seeing null.
		if (room == null || !NativeEngine.isOpen(room)) {
			return null;
		}
		Module module = room.getModule(ModuleType.video);
		// Both branches cast to MVideo; a module of another class stored under the video type
		// would throw ClassCastException here.
		return module != null ? (MVideo) module : (MVideo) createModule(room, ModuleType.video);
	}

	/**</br>
	 * start a local camera that the capturer feeds.</br>
	 * 
	 * @param camera the camera device
	 * @param capturer its frames
	 * @param preview a renderer showing it, may be null
	 * 
	 * @return 0 success.
	 */
	public int previewCamera(Camera camera, FakeVideoCapturer capturer, VideoRenderer preview) {
		return NativeEngine.previewCamera(getRoom(), camera, capturer, preview);
	}

	/**</br>
	 * publish a started local camera to the room (the room must be joined).</br>
	 * 
	 * @return 0 success.
	 */
	public int publishCamera(Camera camera, FakeVideoCapturer capturer) {
		return NativeEngine.publishCamera(getRoom(), camera, capturer);
	}

	/**</br>
	 * unpublish a local camera.</br>
	 */
	public int unpublishCamera(String deviceId) {
		return NativeEngine.unpublishCamera(getRoom(), deviceId);
	}

	/**</br>
	 * stop a local camera (unpublishing it first).</br>
	 */
	public int closeCamera(String deviceId) {
		return NativeEngine.closeCamera(getRoom(), deviceId);
	}

	/**</br>
	 * set the mixer's main video.</br>
	 */
	public int setMixerMainVideo(String deviceId) {
		return NativeEngine.setMixerMainVideo(getRoom(), deviceId);
	}

	/**</br>
	 * set a camera's bitrate range, bits per second.</br>
	 */
	public int setCameraBitrate(String deviceId, int minBitrate, int maxBitrate) {
		// Both bounds are passed on unchecked; e.g. 300000 and 1500000 ask for 300 to 1500 kbps.
		return NativeEngine.setCameraBitrate(getRoom(), deviceId, minBitrate, maxBitrate);
	}

	/**</br>
	 * show a subscribed stream in a renderer.</br>
	 */
	public int attachRenderer(String deviceId, VideoRenderer renderer) {
		return NativeEngine.attachRenderer(getRoom(), deviceId, renderer);
	}

	/**</br>
	 * stop showing whatever stream the renderer shows.</br>
	 */
	public int detachRenderer(VideoRenderer renderer) {
		// Takes no device id: the renderer alone identifies what stops being shown.
		return NativeEngine.detachRenderer(getRoom(), renderer);
	}

	/**</br>
	 * get the user whose camera this is.</br>
	 * 
	 * @return the owner's user id; for a camera no longer in the room, the user part of its id.
	 */
	public String getCameraOwner(String deviceId) {
		String owner = NativeEngine.getCameraOwner(getRoom(), deviceId);
		// Only a null from NativeEngine triggers the getParentId fallback; an empty string is
		// returned as it is.
		return owner != null ? owner : getParentId(deviceId);
	}

	/**</br>
	 * is the camera a local one.</br>
	 */
	public boolean isLocalCamera(String deviceId) {
		return NativeEngine.isLocalCamera(getRoom(), deviceId);
	}

	/**</br>
	 * subscribe a remote camera; the result comes through {@link CameraListener#onSubscribeResult}.</br>
	 */
	public int subscribe(String deviceId) {
		return NativeEngine.subscribe(getRoom(), deviceId);
	}

	/**</br>
	 * unsubscribe a remote camera; the result comes through {@link CameraListener#onUnsubscribeResult}.</br>
	 */
	public int unsubscribe(String deviceId) {
		return NativeEngine.unsubscribe(getRoom(), deviceId);
	}

	/**</br>
	 * get the cameras published in the room.</br>
	 */
	public Iterable<Camera> getPublishedCameras() {
		return NativeEngine.getPublishedCameras(getRoom());
	}

	/**</br>
	 * give the mixer a canvas of this size and background ("" or "#RRGGBB" for black or that
	 * colour); videos are then drawn at their overlay rectangles.</br>
	 */
	public int setMixerCanvas(int width, int height, String background) {
		return NativeEngine.setMixerCanvas(getRoom(), width, height, background);
	}

	/**</br>
	 * clear the mixer: main video, canvas and overlays.</br>
	 */
	public void clearMixer() {
		NativeEngine.clearMixer(getRoom());
	}

	/**</br>
	 * add a video to the mixer canvas at a rectangle, relative (0..1) or in pixels.</br>
	 */
	public int addMixerOverlay(String deviceId, int zorder, float x, float y, float w, float h) {
		// Add and update both call putMixerOverlay and differ only in the final flag, false here
		// and true in updateMixerOverlay; x, y, w and h are passed the same either way.
		return NativeEngine.putMixerOverlay(getRoom(), deviceId, zorder, x, y, w, h, false);
	}

	/**</br>
	 * move a video already on the mixer canvas.</br>
	 */
	public int updateMixerOverlay(String deviceId, int zorder, float x, float y, float w, float h) {
		return NativeEngine.putMixerOverlay(getRoom(), deviceId, zorder, x, y, w, h, true);
	}

	/**</br>
	 * take a video off the mixer canvas.</br>
	 */
	public int removeMixerOverlay(String deviceId) {
		return NativeEngine.removeMixerOverlay(getRoom(), deviceId);
	}

	/**</br>
	 * set the camera event listener, null to remove it.</br>
	 */
	public void setCameraListener(CameraListener listener) {
		NativeEngine.setVideoListener(getRoom(), listener);
	}

	/**</br>
	 * set the mixer output listener, null to remove it.</br>
	 */
	public void setMixerListener(MixerListener listener) {
		NativeEngine.setMixerListener(getRoom(), listener);
	}
}
