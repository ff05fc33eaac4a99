package cn.priladex.media;

import android.os.Message;
import android.util.Log;

/**</br>
 * Viewer is the watching side of a live cast.<br/>
 * Viewer can not be created directly.
 */

public class Viewer extends Livecast{
	private static final String TAG = "LivecastViewer";
	
//call back interfaces
	/** notification interface definition of LiveCast Viewer events.
	 * @see Viewer
	 * @see Viewer#setListener
	 *
	 */
	public interface ViewerListener {
		public void onEnded();
		
		public void onText(String txtmsg);
		
		public void onStatus(int status);
	};	
	
//properties
	protected String playUrl;
	protected VideoRenderer renderer;

	protected ViewerListener listener = null;
	
	/**
	 * The false flag marks the viewing side, where Broadcaster passes true.
	 */
	protected Viewer(String roomid){
		super(roomid, false);
	}

	/**</br>
	 * set viewer listener.</br>
	 * 
	 * @param listener a ViewerListener instance that implements the {@link ViewerListener}
	 * 
	 * @return 0 success
	 * @see ViewerListener
	 */
	public int setListener(ViewerListener listener){
		Log.i(TAG, "setListener2, nativeListener:" + nativeListener + ",listener:" + listener);
		// The Java listener receives events decoded in ViewerHandler, while the native side is
		// given nativeListener from Livecast.
		this.listener = listener;
		return this.nativeviewersetListener2(nativeListener);
	}
	
	public int setBroadcasterId(String broadcasterId) {
		Log.i(TAG, "setBroadcasterId, broadcasterId=" + broadcasterId);
		return this.nativesetBroadcasterId(broadcasterId);
	}
	
	/**</br>
	 * watch room.</br>
	 * 
	 * @param playUrl play url
	 * @param renderer render
	 * 
	 * @return 0 success
	 */
	public int startWatching(String playUrl, VideoRenderer renderer) {
		Log.i(TAG, "watchRoom, playUrl="+playUrl+",render="+renderer);
		this.playUrl = playUrl;
		this.renderer = renderer;
		
		// renderer must be non-null, because its native handle is read here.
		return this.nativewatchRoom(playUrl, this.renderer.getNativeHandle());
	}

	/**</br>
	 * start dialogue.</br>
	 * 
	 * @return 0 success
	 */
	public int startDialogue() {
		Log.i(TAG, "dialogue, render="+renderer);
				
		return this.nativedialogue();
	}

	@Override
	protected void release(){
		// The native listener is detached before the Java listener is dropped and the base class
		// releases.
		this.nativeviewersetListener2(0L);
		this.listener = null;
		super.release();
	}
	
	@Override
	protected boolean init(){
		super.init();
		// The handler is created on the main thread through MainThread.post.
		if (handler == null) {
			MainThread.post(new Runnable() {
				@Override
				public void run() {
					Viewer.this.initHandler();
				}
			});
		}
		return true;
	}
	
	private boolean initHandler(){
		handler = new ViewerHandler();
		return true;
	}
	
	protected class ViewerHandler extends LivecastHandler {
		public ViewerHandler() {
			super();
		}
		
		@Override
		public void handleMessage(Message msg){
			Log.v(TAG, "handleMessage, msg:"+msg.toString());
			if(listener == null){
				super.handleMessage(msg);
				return;
			}
			
			// Codes 200, 201 and 202 carry the status in arg1, text in obj, and the end of the
			// cast. Every message is still passed on to LivecastHandler.
			switch(msg.what){
			case 200:
				listener.onStatus(msg.arg1);
				break;
			case 201:
				listener.onText((String) msg.obj);
				break;
			case 202:
				listener.onEnded();
				break;
			}		
			
			super.handleMessage(msg);
		}
	}
	
}
