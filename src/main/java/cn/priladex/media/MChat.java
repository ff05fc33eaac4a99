/*
 * Room chat module that only registers its type and a new native handle.
 */
package cn.priladex.media;

/**</br>
 * MChat is the room's chat module.<br/>
 */
public class MChat extends Module {

	protected MChat(Room room) {
		super(room, ModuleType.chat, NativeEngine.newHandle());
	}
}
