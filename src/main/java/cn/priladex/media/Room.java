/*
 * Represents one room by its id and a per-type module table. Join, leave, options, listener and
 * kickout all forward to NativeEngine with this room, and obtain gets the instance from
 * NativeEngine rather than from the constructor. Modules live in an EnumMap guarded by the map's
 * own lock, at most one per ModuleType. MAudio and MVideo look there for an existing module before
 * creating one.
 */
package cn.priladex.media;

import java.util.EnumMap;
import java.util.Map;

/**</br>
 * Room is one conference room of the engine: join and leave, room options, kicking out, and the
 * modules (user manager, chat, audio, video, screen) that work in it.<br/>
 * A room is obtained with {@link #obtain(String)}; it has a user manager from the start.
 */
public class Room {
	private static final String TAG = "Room";

	/** connection states reported to {@link Room.RoomListener#onConnectionStatus} */
	public enum ConnectionStatus {
		connecting,
		connected,
		connectFailed
	}

	/** room options, set before joining or capturing */
	public enum RoomOption {
		/** pixel format of the mixer's data callback, "NV21" or "I420" (the default) */
		ro_video_mixerdata_callback_format,
		/** "true" prefers hardware video codecs */
		ro_video_codec_hw_priority,
		/** "true" rejoins on its own after a dropped connection */
		ro_room_auto_rejoin,
		ro_room_rejoin_times,
		ro_room_reconnect_times,
		/** connect timeout in milliseconds */
		ro_room_connect_timeout
	}

	/** the result of one join request */
	public interface JoinResultListener {
		public void onJoinResult(int result);
	}

	/** room events */
	public interface RoomListener {
		public void onJoinResult(int result);

		/** the local user is out of the room: reason 804 when the same user joined elsewhere */
		public void onLeaveIndication(int reason, String roomId);

		public void onPublicData(byte[] data, int len, String fromUserId);

		public void onPrivateData(byte[] data, int len, String fromUserId);

		public void onAppDataNotify(String key, String value);

		public void onRoomStatusNotify(RoomInfo.RoomState state);

		public void onConnectionStatus(ConnectionStatus status);
	}

	private final String roomId;
	/**
	 * An EnumMap is not thread-safe on its own, so every access below holds the map's monitor.
	 */
	private final Map<Module.ModuleType, Module> modules = new EnumMap<Module.ModuleType, Module>(Module.ModuleType.class);

	/**
	 * Package-private, so application code goes through obtain.
	 */
	Room(String roomId) {
		this.roomId = roomId;
	}

	/**</br>
	 * obtain the room with this id.</br>
	 * 
	 * @param roomId room id
	 * 
	 * @return the one room object for roomId, or null when the engine is not initialized or the id is empty.
	 */
	public static Room obtain(String roomId) {
		return NativeEngine.obtainRoom(roomId);
	}

	public String getRoomId() {
		return roomId;
	}

	/**</br>
	 * join the room.</br>
	 * The result also arrives later, on the main thread, through listener.
	 * 
	 * @param user the local user
	 * @param password room password, "" for none
	 * @param listener join result listener
	 * @param token access token from the room service
	 * 
	 * @return 0 success, or the {@link ResultCode} of the failure.
	 */
	public int join(User user, String password, JoinResultListener listener, String token) {
		// The returned code and the listener's later onJoinResult are two separate reports of one
		// request.
		return NativeEngine.join(this, user, password, listener, token);
	}

	/**</br>
	 * leave the room.</br>
	 * 
	 * @param reason reason code
	 * 
	 * @return 0 success.
	 */
	public int leave(int reason) {
		return NativeEngine.leave(this, reason);
	}

	/**</br>
	 * set a room option.</br>
	 * 
	 * @return 0 success.
	 */
	public int setOption(RoomOption option, String value) {
		// The constant's name is the key sent, e.g. ro_room_connect_timeout, and the value always
		// travels as text.
		return NativeEngine.setRoomOption(this, option.name(), value);
	}

	/**</br>
	 * set the room event listener, null to remove it.</br>
	 */
	public void setListener(RoomListener listener) {
		NativeEngine.setRoomListener(this, listener);
	}

	/**</br>
	 * kick a user out of the room; the user's cameras are unpublished.</br>
	 * 
	 * @param reason reason code sent to the user
	 * @param userId user id
	 * 
	 * @return 0 success, {@link ResultCode#USER_NOT_FOUND} when the user is not in the room.
	 */
	public int kickout(int reason, String userId) {
		return NativeEngine.kickout(this, reason, userId);
	}

	/**
	 * A module is registered once per type; a second one of the same type replaces the first.
	 */
	public void addModule(Module module) {
		synchronized (modules) {
			// A null module throws NullPointerException at getType; the earlier module of the same
			// type is not told when it is replaced.
			modules.put(module.getType(), module);
		}
	}

	public Module getModule(Module.ModuleType type) {
		synchronized (modules) {
			// Returns null for a type never added; the lock makes this read see the latest put
			// from another thread.
			return modules.get(type);
		}
	}

	@Override
	public String toString() {
		return "Room: id=" + roomId;
	}
}
