package cn.priladex.media;

import java.util.List;

/**</br>
 * CaptureOptions define available options when a device is not published.<br/>
 */
public class CaptureOptions extends VideoOptions{
	/**</br>
	 * Constructor. For internal use only.
	 * 
	 * @param handle native ptr.
	 * @hide
	 */
	protected CaptureOptions(int handle){
		super(handle);
	}
	
	/**</br>
	 * Get device's video displaying quality contains the specified quality.</br>
	 * @param capability {@link MVideo.Capability}.
	 * 
	 * @return True if the device contains the specified quality, false otherwise.
	 */
	public boolean hasCapability(MVideo.Capability capability){
		// This queries the native options behind handle, and getCapabilities reads its list from
		// the same source.
		return this.nativedevhasCapability(handle, capability);
	}

	/**</br>
	 * Get capabilities  to which the device support.</br>
	 * 
	 * @return list of {@link MVideo.Capability}.
	 */	
	public List<MVideo.Capability> getCapabilities(){
		return this.nativedevgetCapabilities(handle);
	}
}
