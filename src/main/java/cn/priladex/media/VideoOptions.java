/*
 * Wraps an options object held by the native engine and identified by an int handle. The
 * constructor either adopts an existing handle or asks the engine to make a new one, and every
 * method forwards a handle to NativeEngine. The enums name the stream types, quality classes and
 * codecs used with those calls.
 */
package cn.priladex.media;

import java.util.List;

/**</br>
 * VideoOptions is the base of a device's capture and publish options, kept by the engine under a
 * handle.<br/>
 */
public class VideoOptions {

	/** the streams a published video is sent as */
	public enum StreamType {
		stream_main
	}

	/** quality class of a stream, from its resolution */
	public enum Quality {
		/** below 640x360 */
		quality_low,
		/** up to 1280x720 */
		quality_normal,
		/** above 1280x720 */
		quality_high
	}

	public enum Codec {
		codec_h264
	}

	/**
	 * Handle of the engine object that describe works on; it is nonzero after construction unless
	 * createVideoOptions itself returns 0.
	 */
	protected int handle;

	/**</br>
	 * Constructor. For internal use only.
	 * 
	 * @param handle the engine's options object; 0 makes a new, empty one.
	 */
	protected VideoOptions(int handle) {
		this.handle = handle != 0 ? handle : NativeEngine.createVideoOptions();
	}

	/**</br>
	 * describe the options.</br>
	 * 
	 * @return the streams and capabilities, as text.
	 */
	public String describe() {
		return NativeEngine.describeVideoOptions(handle);
	}

	// The engine's side of the options; each call goes to the engine object behind the handle.

	final boolean nativepubhasQuality(int handle, int quality) {
		return NativeEngine.hasStreamQuality(handle, quality);
	}

	/**
	 * Takes the handle as a parameter rather than reading the field, so the caller chooses which
	 * engine object is changed; the int result comes straight from the engine.
	 */
	final int nativepubsetStreamOptions(int handle, int streamType, MVideo.Capability capability, int codec) {
		return NativeEngine.setStreamOptions(handle, streamType, capability, codec);
	}

	final MVideo.Capability nativepubgetStreamCapability(int handle, int streamType) {
		return NativeEngine.getStreamCapability(handle, streamType);
	}

	final Quality nativepubgetStreamQuality(int handle, int streamType) {
		return NativeEngine.getStreamQuality(handle, streamType);
	}

	final Codec nativepubgetStreamCodec(int handle, int streamType) {
		return NativeEngine.getStreamCodec(handle, streamType);
	}

	/**
	 * The pub helpers act per stream type, while the dev helpers work on the device's capability
	 * list.
	 */
	final boolean nativedevhasCapability(int handle, MVideo.Capability capability) {
		return NativeEngine.hasCapability(handle, capability);
	}

	final List<MVideo.Capability> nativedevgetCapabilities(int handle) {
		return NativeEngine.getCapabilities(handle);
	}
}
