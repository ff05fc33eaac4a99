package cn.priladex.media;

/**</br>
 * PublishedDevice is a class derived from Device containing video specific information:<br/>
 * level, description, capture options and publish options.<br/>
 */
public class PublishedDevice extends Device{
	protected int level;
	protected String description;
	protected CaptureOptions device;
	protected PublishOptions published;

	/**</br>
	 * Constructor. For internal use only.
	 * 
	 */
	protected PublishedDevice(
			String id,
			String name,
			int level,
			String desc,
			DeviceStatus status,
			int captureHandle,
			int publishHandle){
		// captureHandle and publishHandle are native handles, and each one is wrapped in a new options object here.
		super(id, name, status);
		
		this.level = level;
		this.description = desc == null ? "" : desc;
		this.device = new CaptureOptions(captureHandle); 
		this.published = new PublishOptions(publishHandle);
	}
	
	/**</br>
	 * Get device level.</br>
	 * 
	 * @return device level.
	 */
	public int getLevel() { return level; }
	/**</br>
	 * Set device level.
	 * 
	 * @param level device level.
	 */
	public void setLevel(int level) { this.level = level; }
	/**</br>
	 * Get device description.</br>
	 * 
	 * @return device description.
	 */
	public String getDescription() { return description; }
	/**</br>
	 * Set description.
	 * 
	 * @param desc device description.
	 */
	public void setDescription(String desc) { this.description = desc == null ? "" : desc; }
	/**</br>
	 * Get capture options of the device.</br>
	 * 
	 * @return {@link CaptureOptions}.
	 */
	public CaptureOptions getDevice() { return device; }
	/**</br>
	 * Get publish options of the device.</br>
	 * 
	 * @return {@link PublishOptions}.
	 */
	public PublishOptions getPublished() { return published; }
	/**</br>
	 * set publish options of the device.
	 * 
	 * @param publishOptions {@link PublishOptions}.
	 */
	public void setPublished(PublishOptions publishOptions) { this.published = publishOptions; }
	
	@Override
	public String toString(){
		// device and published must be non-null, because describe is called on both.
		return "VD:" + super.toString() + ",level=" + level + ",description=" + description + ",device=" + device.describe() + ",published=" + published.describe();
	}	
}
