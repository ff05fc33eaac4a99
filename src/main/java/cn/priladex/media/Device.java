package cn.priladex.media;

/**</br>
 * Device is the base class for media devices such as {@link PublishedDevice}.<br/>
 * 
 * Its instances cannot be created directly.
 * 
 */
public class Device {
	/**</br>
	 * The status of a device.<br/>
	 */
	public enum DeviceStatus {
		/**</br>device is not avaliable.</br>*/			none,
		/**</br>device is available&#44; ready to be published.</br>*/		ready,
		/**</br>device is published.</br>*/	published,
		/**</br>device is published&#44; but muted.</br>*/	muted
	};
	
	protected String deviceId;
	protected String name;
	protected DeviceStatus status;

	/**</br>
	 * Constructor. For internal use only.
	 */
	protected Device(String devid, String name, DeviceStatus status){
		// A null id or name becomes an empty string, so both start out non-null. The status is
		// stored as given, including null.
		this.deviceId = devid == null ? "" : devid;
		this.name = name == null ? "" : name;
		this.status = status;
	}
	/**</br>
	 * Get device id.</br>
	 * 
	 * @return device id in string format.
	 */
	public String getDeviceId() { return deviceId; }
	/**</br>
	 * Set device id.
	 * 
	 * @param id device id in string format.
	 */
	public void setDeviceId(String id) { this.deviceId = id; }
	/**</br>
	 * Get device name.</br>
	 * 
	 * @return device name in string format.
	 */
	public String getName() { return name; }
	/**</br>
	 * Set device name.
	 * 
	 * @param name device name in string format.
	 */
	public void setName(String name) { this.name = name == null ? "" : name; }
	/**</br>
	 * Get device status.</br>
	 * 
	 * @return {@link DeviceStatus}.
	 */
	public DeviceStatus getStatus() { return this.status; }
	/**</br>
	 * Set device status.
	 * 
	 * @param status {@link DeviceStatus}.
	 */
	public void setStatus(DeviceStatus status) { this.status = status; }
	
	/**
	 * Equality depends on the device id only, ignoring name and status. A null argument or an
	 * object of another type returns false.
	 */
	@Override
	public boolean equals(Object obj){
		Device ad = (obj instanceof Device) ? (Device) obj : null;
		return (ad == null) ? false : ad.getDeviceId().equals(getDeviceId());
	}
	
	@Override
	public int hashCode(){
		return getDeviceId().hashCode();
	}
	
	@Override
	public String toString(){
		return "Device: id=" + deviceId + ",status=" + status + ",name="+name;
	}
}
