package cn.priladex.media;

/**</br>
 * PublishOptions define a class for user device's publishing options.<br/>
 */
public class PublishOptions extends VideoOptions{
	
	/**</br>
	 * Constructor. For internal use only.
	 * 
	 * @param handle native ptr.
	 * @hide
	 */
	protected PublishOptions(int handle){
		// This wraps an existing native options object given by handle.
		super(handle);
	}
	
	/**</br>
	 * Constructor. Create a publish options.</br>
	 * 
	 * @param cap {@link MVideo.Capability}.
	 * @param codec {@link VideoOptions.Codec}.
	 */
	public PublishOptions(MVideo.Capability cap, VideoOptions.Codec codec){
		// The options start from handle 0, and the main stream is then configured with the given
		// capability and codec.
		super(0);
		setStreamOptions(VideoOptions.StreamType.stream_main, cap, codec);
	}

	/**</br>
	 * Get device's quality contained.</br>
	 * 
	 * @param quality {@link VideoOptions.Quality}
	 * 
	 * @return True if the device contains the quality, false otherwise.
	 */
	public boolean hasQuality(VideoOptions.Quality quality){
		// Enums reach the native side as ordinals, so reordering Quality, StreamType or Codec
		// changes the values sent.
		return nativepubhasQuality(handle, quality.ordinal());
	}
	
	/**</br>
	 * Change the quality and related options of the specified streams.</br>
	 * @param streamType {@link VideoOptions.StreamType}.
	 * @param capability {@link MVideo.Capability} of the stream.
	 * @param codec {@link VideoOptions.Codec} of the stream.
	 * 
	 * @return 0 success.
	 */		
	public int setStreamOptions(VideoOptions.StreamType streamType, MVideo.Capability capability, Codec codec){
		// The capability object is passed as is, while the stream type and codec go by ordinal.
		// The call returns 0 on success.
		return nativepubsetStreamOptions(handle, streamType.ordinal(), capability, codec.ordinal());
	}

	/**</br>
	 * Get the video displaying quality of the specified streams.</br>
	 * @param streamType {@link VideoOptions.StreamType}.
	 * 
	 * @return {@link MVideo.Capability}.
	 */	
	public MVideo.Capability getStreamCapability(VideoOptions.StreamType streamType){
		return nativepubgetStreamCapability(handle, streamType.ordinal());
	}
	
	/**</br>
	 * Get the video displaying quality of the specified streams.</br>
	 * @param streamType {@link VideoOptions.StreamType}.
	 * 
	 * @return {@link VideoOptions.Quality}.
	 */	
	public VideoOptions.Quality getStreamQuality(VideoOptions.StreamType streamType){
		return nativepubgetStreamQuality(handle, streamType.ordinal());
	}
	
	/**</br>
	 * Get the video codec of the specified streams.</br>
	 * @param streamType {@link VideoOptions.StreamType}.
	 * 
	 * @return {@link VideoOptions.Codec}.
	 */	
	public VideoOptions.Codec getStreamCodec(VideoOptions.StreamType streamType){
		return nativepubgetStreamCodec(handle, streamType.ordinal());
	}
	
}
