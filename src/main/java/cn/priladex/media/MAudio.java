/*
 * Forwards microphone control and listener registration for one room to NativeEngine, always
 * passing the room from getRoom. getAudio is the way to reach the module: it checks that the room
 * is open, reuses the audio module the room already holds, and otherwise calls createModule. Open,
 * close, mute and publish return the code NativeEngine gives.
 */
package cn.priladex.media;

/**</br>
 * MAudio is the room's audio module: the local microphone (open, close, publish, mute) and its
 * captured data.<br/>
 * Results and notifications arrive later, on the main thread; audio data arrives on the
 * microphone's thread.
 */
public class MAudio extends Module {

	/** the level of a microphone, 0 (silence) to 100 */
	public static class AudioLevel {
		final String deviceId;
		final int level;

		/**
		 * Package-private, so only package code builds levels; the fields have no getters, and
		 * toString is the only public way to read them.
		 */
		AudioLevel(String deviceId, int level) {
			this.deviceId = deviceId;
			this.level = level;
		}

		@Override
		public String toString() {
			return "AudioLevel: id=" + deviceId + ",level=" + level;
		}
	}

	/** microphone events */
	public interface MicrophoneListener {
		public void onOpenMicrophoneResult(int result);

		public void onCloseMicrophoneResult(int result);

		public void onMicrophoneStatusNotify(Device.DeviceStatus status, String deviceId);

		public void onAudioLevelMonitorNotify(AudioLevel level);
	}

	/** captured audio, 16-bit PCM */
	public interface AudioDataListener {
		public void onAudioData(long timestampNs, byte[] data, int len);

		public void onAudioParam(int sampleRate, int channels);
	}

	protected MAudio(Room room) {
		// Each module takes a new handle from NativeEngine.newHandle when it is constructed.
		super(room, ModuleType.audio, NativeEngine.newHandle());
	}

	/**</br>
	 * get the audio module of a room, creating it on first use.</br>
	 * 
	 * @return the module, or null when the room is closed.
	 */
	public static MAudio getAudio(Room room) {
		// The null check comes first, so isOpen is never called with a null room.
		if (room == null || !NativeEngine.isOpen(room)) {
			return null;
		}
		Module module = room.getModule(ModuleType.audio);
		// Both branches cast to MAudio; a module of another class stored under the audio type
		// would throw ClassCastException here.
		return module != null ? (MAudio) module : (MAudio) createModule(room, ModuleType.audio);
	}

	/**</br>
	 * open the microphone; the result comes through {@link MicrophoneListener#onOpenMicrophoneResult}.</br>
	 */
	public int openMicrophone() {
		return NativeEngine.openMicrophone(getRoom());
	}

	/**</br>
	 * close the microphone.</br>
	 */
	public int closeMicrophone() {
		return NativeEngine.closeMicrophone(getRoom());
	}

	/**</br>
	 * mute the microphone in the room.</br>
	 */
	public int muteMicrophone() {
		return NativeEngine.muteMicrophone(getRoom());
	}

	/**</br>
	 * publish (or unmute) the microphone in the room.</br>
	 */
	public int publishMicrophone() {
		return NativeEngine.publishMicrophone(getRoom());
	}

	/**</br>
	 * is the microphone a local one.</br>
	 */
	public boolean isLocalMicrophone(String deviceId) {
		return NativeEngine.isLocalMicrophone(getRoom(), deviceId);
	}

	/**</br>
	 * set the microphone event listener, null to remove it.</br>
	 */
	public void setMicrophoneListener(MicrophoneListener listener) {
		NativeEngine.setAudioListener(getRoom(), listener);
	}

	/**</br>
	 * set the audio data listener, null to remove it.</br>
	 */
	public void setAudioDataListener(AudioDataListener listener) {
		NativeEngine.setAudioDataListener(getRoom(), listener);
	}
}
