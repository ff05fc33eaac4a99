package cn.priladex.media;

import android.os.Message;
import android.util.Log;

import java.util.List;

/**</br>
 * Broadcaster is the publishing side of a live cast.<br/>
 * Broadcaster can not be created directly.
 */
public class Broadcaster extends Livecast{
	private static final String TAG = "MainBroadcaster";
	
	/**
	 * This returns the Livecast already registered for roomid, cast to Broadcaster, or creates and
	 * registers a new one. A failed construction returns null and registers nothing.
	 */
	public static Broadcaster obtain(String roomid){
		Log.i(TAG, "obtain, roomId:" + roomid);
		Broadcaster b = null;
		Livecast l = Livecast.findLivecast(roomid);
		if (l == null) {
			try {
				b = new Broadcaster(roomid);
			} catch (Exception e) {
				return null;
			}
			// livecasts is shared by all Livecast instances, so additions are made under its lock.
			synchronized (livecasts) {
				livecasts.add(b);
			}
			Log.v(TAG, "obtain, created");
		} else {
			b = (Broadcaster) l;
		}
		return b;
	}
	
	public enum LayoutMode{
		vl_auto_overlay,
		vl_auto_segment,
		vl_manual
	}
	
//call back interfaces
	/** notification interface definition of MainBroadcaster Broadcaster events.
	 * @see Broadcaster
	 * @see Broadcaster#setListener
	 *
	 */
	public interface BroadcasterListener {
		public void onStatusChanged(int status);
	};	
	
//properties
	protected BroadcasterListener  listener = null;
	
	/**
	 * The constructor is private, so instances come only from obtain, which registers them in
	 * livecasts.
	 */
	private Broadcaster(String roomid){
		super(roomid, true);
	}
	
	/**</br>
	 * set broadcaster listener.</br>
	 * 
	 * @param listener a BroadcasterListener instance that implements the {@link BroadcasterListener}
	 * 
	 * @return 0 success
	 * @see BroadcasterListener
	 */
	public int setListener(BroadcasterListener listener){
		Log.i(TAG, "setListener2, nativeListener:" + nativeListener + ",listener:" + listener);
		this.listener = listener;
		return this.nativemainbdsetListener2(nativeListener);
	}
	
	/**</br>
	 * publish room message.</br>
	 * 
	 * @param pushUrl bpcaster push url
	 * @param preview render
	 * 
	 * @return 0 success
	 */
	public int publish(String pushUrl, VideoRenderer preview) {
		Log.i(TAG, "publish, pushUrl:"+ pushUrl +",preview:"+preview+"this="+this+",nativeobj="+nativeObj+",nativeListener="+nativeListener);
		// While nativeListener is still 0, the base setListener is called with null so that the
		// native side has a listener before publishing.
		if (0L == nativeListener) {
			super.setListener(null);
		}
		preparePublish();
		// preview must be non-null, because its native handle is read.
		return this.nativepublish(pushUrl, preview.getNativeHandle());
	}

	/**</br>
	 * unpublish room message.</br>
	 * 
	 * @return 0 success
	 */
	public int unpublish() {
		Log.i(TAG, "unpublish,this="+this+",nativeobj="+nativeObj+",nativeListener="+nativeListener);
		
		// The prober listener is removed before the native unpublish, and livecastListener is
		// cleared after it, so no more network quality reaches it.
		if(proberListener != null){
			NetworkProber.getInstance().removeListener(proberListener);
			proberListener = null;
		}
		
		int ret = this.nativeunpublish();
		
		livecastListener = null;

		Log.v(TAG, "unpublish, out:");
		return ret;
	}

	/**</br>
	 * kick out user.</br>
	 * 
	 * @param reason reason code
	 * @param devId user id
	 * 
	 * @return 0 success
	 */
	public int kickoutUser(int reason, String devId) {
		Log.i(TAG, "kickoutUser, reason:"+reason+",userId:"+devId);
		
		int ret = this.nativekickoutUser(reason, devId);
		
		Log.i(TAG, "kickoutUser, out:");
		
		return ret;
	}	
	
	public List<PublishedDevice> getPublishedVideos(){
		return this.nativegetPublishedVideos();
	}
	
	public int setLiveVideoLayout(LayoutMode layout, int width, int height){
		Log.i(TAG, "setLiveVideoTypeaSize, layout:"+ layout+",width="+width+",height="+ height);
		// The layout is sent as its ordinal (vl_auto_overlay 0, vl_auto_segment 1, vl_manual 2),
		// so reordering LayoutMode changes what the native side receives.
		return this.nativesetLiveVideoTypeaSize(layout.ordinal(), width, height);
	}
	
	public int setLiveVideoScaleType(VideoRenderer.ScaleType scale){
		Log.i(TAG, "setLiveVideoScaleType, scale:"+ scale);
		// The scale type is also sent by ordinal, so the order of VideoRenderer.ScaleType is part
		// of what the native side reads.
		return this.nativesetLiveVideoScaleType(scale.ordinal());
	}
	
	public int setLiveVideoBackground(String background){
		Log.i(TAG, "setLiveVideoBackgroud, background:"+ background);
		return this.nativesetLiveVideoBackgroud(background);			
	}
	
	public void clearLiveSubVideos(){
		Log.i(TAG, "clearLiveSubVideos");
		this.nativeclearLiveSubVideos();									
	}
	
	public int setLiveMainVideo(String videoDeviceId){
		Log.i(TAG, "setLiveMainVideo, deviceId="+videoDeviceId);
		return this.nativesetLiveMainVideo(videoDeviceId);
	}

	
	public int autoLayout(
			boolean isTopdown,
			float w,
			float h,
			float x_begin,
			float y_begin			
			){
		Log.i(TAG, "autoLayoutParams, isTopdown="+isTopdown + ",x_begin=" + x_begin + ",y_begin=" +y_begin+",w="+w+",h="+h);
		return this.nativeautoLayoutParams(isTopdown, w, h, x_begin, y_begin);
	}
	
	public int addLiveSubVideo(String deviceId, int zorder, float x, float y, float w, float h){
		Log.i(TAG, "addLiveSubVideo, deviceId="+deviceId+",zorder="+zorder+",x="+x+",y="+y+",w="+w+",h="+h);
		return this.nativeaddLiveSubVideo(deviceId, zorder, x, y, w, h);		
	}
	
	public int updateLiveSubVideo(String deviceId, int zorder, float x, float y, float w, float h){
		Log.i(TAG, "updateLiveSubVideo, deviceId="+deviceId+",zorder="+zorder+",x="+x+",y="+y+",w="+w+",h="+h);
		return this.nativeupdateLiveSubVideo(deviceId, zorder, x, y, w, h);		
	}
	
	public void removeLiveSubVideo(String deviceId){
		Log.i(TAG, "removeLiveSubVideo, deviceId="+deviceId);
		this.nativeremoveLiveSubVideo(deviceId);		
	}	
	
	@Override
	protected void release(){
		this.nativemainbdsetListener2(0L);
		this.listener = null;
		super.release();
	}
	
	@Override
	protected boolean init(){
		// As in Viewer, the handler is built on the main thread through MainThread.post.
		super.init();
		if (handler == null) {
			MainThread.post(new Runnable() {
				@Override
				public void run() {
					Broadcaster.this.initHandler();
				}
			});
		}
		return true;
	}
	
	private boolean initHandler(){
		handler = new BroadcasterHandler();
		return true;
	}
	
	protected class BroadcasterHandler extends LivecastHandler {
		
		public BroadcasterHandler() {
			super();
		}

		@Override
		public void handleMessage(Message msg){
			Log.v(TAG, "handleMessage, msg:"+msg.toString());
			if(listener == null){
				super.handleMessage(msg);
				return;
			}
			
			// Code 100 carries the new status in arg1, and the message still reaches
			// LivecastHandler afterwards.
			switch(msg.what){
			case 100:
				listener.onStatusChanged(msg.arg1);
				break;
			}		
			
			super.handleMessage(msg);
		}
	}
}
