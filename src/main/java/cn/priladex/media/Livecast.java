/*
 * Base of a live cast in a room. The constructor asks NativeEngine for the native livecast object,
 * then init creates the native listener, and each native* method forwards to NativeEngine with
 * nativeObj. A static list shared by all instances is searched by room id and shrunk by release,
 * which also zeroes both native handles. Events reach a handler on the main looper as messages;
 * only the network-quality message is handled here. That message is fed by a NetworkProber
 * listener that preparePublish installs once.
 */
package cn.priladex.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**</br>
 * Livecast is the base of the two sides of a live cast in a room: {@link Broadcaster} publishes,
 * {@link Viewer} watches.<br/>
 * The engine sends its events as messages to the livecast's handler, on the main thread.
 */
public class Livecast {
	private static final String TAG = "Livecast";

	/** message carrying the network quality (arg1) that the prober measured while publishing */
	protected static final int MSG_NETWORK_QUALITY = 300;

	/** every obtained livecast; additions and lookups hold its lock */
	protected static final List<Livecast> livecasts = new ArrayList<Livecast>();

	/** notification interface of events common to both sides. */
	public interface LivecastListener {
		public void onNetworkQuality(int quality);
	}

	protected final String roomId;
	protected final boolean isBroadcaster;
	/** the engine's livecast object */
	protected long nativeObj;
	/** the engine's listener object, which posts the engine's events into handler */
	protected long nativeListener;
	/**
	 * Nothing in this class assigns it; while it is null, quality reports are dropped and release
	 * skips clearing messages.
	 */
	protected Handler handler = null;
	protected NetworkProber.Listener proberListener;
	protected LivecastListener livecastListener;

	/**
	 * The engine must be initialized, otherwise this throws IllegalStateException.
	 */
	protected Livecast(String roomId, boolean isBroadcaster) {
		this.roomId = roomId;
		this.isBroadcaster = isBroadcaster;
		// nativeObj is assigned before init runs, so the native livecast already exists when init
		// asks for its listener.
		this.nativeObj = NativeEngine.createLivecast(this, roomId, isBroadcaster);
		init();
	}

	/**
	 * @return the registered livecast of roomId, or null.
	 */
	public static Livecast findLivecast(String roomId) {
		synchronized (livecasts) {
			for (Livecast l : livecasts) {
				// The first match in list order wins; a null argument matches nothing, so the
				// method returns null.
				if (l.roomId.equals(roomId)) {
					return l;
				}
			}
		}
		return null;
	}

	/**</br>
	 * set the listener of common events and attach the engine's listener to this side.</br>
	 * 
	 * @return 0 success
	 */
	public int setListener(LivecastListener listener) {
		Log.i(TAG, "setListener, nativeListener:" + nativeListener + ",listener:" + listener);
		livecastListener = listener;
		// init normally created the listener already; this branch creates one only after release
		// has zeroed it or when init got 0 back.
		if (nativeListener == 0L) {
			nativeListener = NativeEngine.createLivecastListener(this);
		}
		// The side is fixed at construction: a broadcaster attaches with true and a viewer with
		// false, both through NativeEngine.setLivecastListener.
		return isBroadcaster ? nativemainbdsetListener2(nativeListener) : nativeviewersetListener2(nativeListener);
	}

	/**
	 * Before publishing, the network prober starts passing its measurements to this livecast.
	 */
	protected void preparePublish() {
		// The null check makes repeated publishes register one listener; release clears it, so a
		// later publish installs a fresh one.
		if (proberListener == null) {
			proberListener = new NetworkProber.Listener() {
				@Override
				public void onNetworkQuality(int quality) {
					// The handler is read once into a local, so it cannot turn null between the
					// check and the send. Quality 3, for example, becomes a message with what 300
					// and arg1 3, sent from the prober's reporting thread.
					Handler h = handler;
					if (h != null) {
						h.sendMessage(h.obtainMessage(MSG_NETWORK_QUALITY, quality, 0));
					}
				}
			};
			NetworkProber.getInstance().addListener(proberListener);
		}
	}

	/**
	 * Creates the engine's listener object; the subclasses then create the handler.
	 */
	protected boolean init() {
		if (nativeListener == 0L) {
			nativeListener = NativeEngine.createLivecastListener(this);
		}
		// Returns false when NativeEngine hands back a 0 handle.
		return nativeListener != 0L;
	}

	/**
	 * Drops the prober listener, the handler's pending messages and the engine objects, and takes
	 * this livecast out of the registry. The engine calls it for every livecast when it is
	 * uninitialized.
	 */
	protected void release() {
		if (proberListener != null) {
			NetworkProber.getInstance().removeListener(proberListener);
			proberListener = null;
		}
		livecastListener = null;
		if (handler != null) {
			// A null token drops every pending message and runnable of this handler, so no queued
			// quality report is delivered after release.
			handler.removeCallbacksAndMessages(null);
		}
		// Both handles go to NativeEngine together and are then zeroed, so a repeated release
		// passes 0 handles rather than the ones already destroyed.
		NativeEngine.destroyLivecast(nativeObj, nativeListener);
		nativeObj = 0L;
		nativeListener = 0L;
		// Removal holds the list lock, as findLivecast does, so a lookup never sees the list
		// mid-change; removing an instance that is not listed leaves the list as it is.
		synchronized (livecasts) {
			livecasts.remove(this);
		}
	}

	protected class LivecastHandler extends Handler {

		public LivecastHandler() {
			// Bound to the main looper, so handleMessage runs on the main thread whatever thread
			// sent the message.
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// Any other what value is ignored at this level, and so is a message arriving after
			// release has nulled the listener.
			if (msg.what == MSG_NETWORK_QUALITY && livecastListener != null) {
				livecastListener.onNetworkQuality(msg.arg1);
			}
		}
	}

	// The engine's side of the livecast; each call goes to the engine object nativeObj.

	final int nativemainbdsetListener2(long listener) {
		return NativeEngine.setLivecastListener(nativeObj, listener, true);
	}

	final int nativeviewersetListener2(long listener) {
		return NativeEngine.setLivecastListener(nativeObj, listener, false);
	}

	final int nativepublish(String pushUrl, long renderer) {
		return NativeEngine.publishLive(nativeObj, pushUrl, renderer);
	}

	final int nativeunpublish() {
		return NativeEngine.unpublishLive(nativeObj);
	}

	final int nativekickoutUser(int reason, String deviceId) {
		return NativeEngine.kickoutLiveUser(nativeObj, reason, deviceId);
	}

	final List<PublishedDevice> nativegetPublishedVideos() {
		return NativeEngine.getLiveVideos(nativeObj);
	}

	final int nativesetLiveVideoTypeaSize(int layout, int width, int height) {
		return NativeEngine.setLiveLayout(nativeObj, layout, width, height);
	}

	final int nativesetLiveVideoScaleType(int scaleType) {
		return NativeEngine.setLiveScaleType(nativeObj, scaleType);
	}

	final int nativesetLiveVideoBackgroud(String background) {
		return NativeEngine.setLiveBackground(nativeObj, background);
	}

	final void nativeclearLiveSubVideos() {
		NativeEngine.clearLiveSubVideos(nativeObj);
	}

	final int nativesetLiveMainVideo(String deviceId) {
		return NativeEngine.setLiveMainVideo(nativeObj, deviceId);
	}

	final int nativeautoLayoutParams(boolean topDown, float w, float h, float x, float y) {
		return NativeEngine.setLiveAutoLayout(nativeObj, topDown, w, h, x, y);
	}

	final int nativeaddLiveSubVideo(String deviceId, int zorder, float x, float y, float w, float h) {
		// Add and update share putLiveSubVideo and differ only in the last flag: false to add,
		// true to update.
		return NativeEngine.putLiveSubVideo(nativeObj, deviceId, zorder, x, y, w, h, false);
	}

	final int nativeupdateLiveSubVideo(String deviceId, int zorder, float x, float y, float w, float h) {
		return NativeEngine.putLiveSubVideo(nativeObj, deviceId, zorder, x, y, w, h, true);
	}

	final void nativeremoveLiveSubVideo(String deviceId) {
		NativeEngine.removeLiveSubVideo(nativeObj, deviceId);
	}

	final int nativesetBroadcasterId(String broadcasterId) {
		return NativeEngine.setLiveBroadcasterId(nativeObj, broadcasterId);
	}

	final int nativewatchRoom(String playUrl, long renderer) {
		return NativeEngine.watchLive(nativeObj, playUrl, renderer);
	}

	final int nativedialogue() {
		return NativeEngine.startLiveDialogue(nativeObj);
	}
}
