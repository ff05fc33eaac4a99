/*
 * Pairs a GLSurfaceView with a renderer object created in the engine at construction. It keeps the
 * scale type and the stream id to show, both volatile, so a value set on one thread is seen by
 * others without locking.
 */
package cn.priladex.media;

import android.opengl.GLSurfaceView;

/**</br>
 * VideoRenderer shows one video stream in a GLSurfaceView.<br/>
 * It is idle while no stream id is attached.
 */
public class VideoRenderer {

	/** how the video fits the view; the ordinal is what the engine reads */
	public enum ScaleType {
		/** the whole video inside the view */
		Scale_Aspect_Fit,
		/** the video covers the view, cropped */
		Scale_Aspect_Full
	}

	private final GLSurfaceView view;
	/**
	 * Made by NativeEngine.createRenderer in the constructor and never changed afterwards.
	 */
	private final long nativeHandle;
	private volatile ScaleType scaleType = ScaleType.Scale_Aspect_Fit;
	private volatile String streamId;

	public VideoRenderer(GLSurfaceView view) {
		this.view = view;
		this.nativeHandle = NativeEngine.createRenderer();
	}

	public long getNativeHandle() {
		return nativeHandle;
	}

	/**</br>
	 * set the scale type.</br>
	 */
	public void setScaleType(ScaleType scaleType) {
		this.scaleType = scaleType;
	}

	/**</br>
	 * get the attached stream id.</br>
	 * 
	 * @return the stream id, null while idle.
	 */
	public String getStreamId() {
		return streamId;
	}

	/**</br>
	 * attach a stream id, null to make the renderer idle.</br>
	 */
	public void setStreamId(String streamId) {
		this.streamId = streamId;
	}
}
