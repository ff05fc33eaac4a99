/*
 * Room screen-sharing module that only registers its type and a new native handle.
 */
package cn.priladex.media;

/**</br>
 * MScreen is the room's screen-sharing module.<br/>
 */
public class MScreen extends Module {

	protected MScreen(Room room) {
		super(room, ModuleType.screen, NativeEngine.newHandle());
	}
}
