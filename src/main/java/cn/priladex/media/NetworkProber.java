/*
 * Fans one quality value out to every registered listener through a single shared instance. A
 * copy-on-write list lets listeners be added or removed while report iterates; such a change takes
 * effect from the next report.
 */
package cn.priladex.media;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**</br>
 * NetworkProber passes the network quality that the engine measures on the uplink to every
 * listener added (a publishing {@link Livecast} adds one in preparePublish).<br/>
 * Quality goes from 0 (unusable) to 5 (excellent).
 */
public class NetworkProber {

	public interface Listener {
		public void onNetworkQuality(int quality);
	}

	private static final NetworkProber INSTANCE = new NetworkProber();

	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	private NetworkProber() {
	}

	public static NetworkProber getInstance() {
		return INSTANCE;
	}

	/**
	 * A listener is added once; adding it again changes nothing.
	 */
	public void addListener(Listener listener) {
		// A null listener is ignored, and duplicates are judged with equals.
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	/**
	 * Called by the engine with each measurement; listeners run on the caller's thread.
	 */
	void report(int quality) {
		// Iterates a snapshot of the list; a listener that throws stops the rest from hearing this
		// value.
		for (Listener l : listeners) {
			l.onNetworkQuality(quality);
		}
	}
}
