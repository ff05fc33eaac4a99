/*
 * Looks up users of one room through NativeEngine, passing the module's room on each call. It
 * holds no state beyond its type and native handle.
 */
package cn.priladex.media;

/**</br>
 * MUserManager knows the users in its room, the local one included.<br/>
 */
public class MUserManager extends Module {

	protected MUserManager(Room room) {
		super(room, ModuleType.usermanager, NativeEngine.newHandle());
	}

	/**</br>
	 * get a user in the room.</br>
	 * 
	 * @param userId user id
	 * 
	 * @return the user, or null when no such user is in the room.
	 */
	public User getUser(String userId) {
		return NativeEngine.getUser(getRoom(), userId);
	}

	/**</br>
	 * get the local user's id.</br>
	 * 
	 * @return the id, "" while the room is not joined.
	 */
	public String getSelfUserId() {
		return NativeEngine.getSelfUserId(getRoom());
	}
}
