/*
 * Holds the process-wide engine entry point: one eagerly created instance forwards log setup,
 * init, uninit, readiness checks and options to NativeEngine. A static, lock-guarded library name
 * is only recorded and read back for the init log line. uninit pairs the native teardown with
 * MainThread.reset, so both run on every uninit call.
 */
package cn.priladex.media;

import android.content.Context;
import android.util.Log;

/**</br>
 * AVDEngine is the entry of the native audio/video engine: library name, log level, engine-wide
 * options, init and uninit.<br/>
 * There is one instance, {@link #getInstance()}.
 */
public class AVDEngine {
	private static final String TAG = "AVDEngine";

	/** engine-wide options */
	public enum EngineOption {
		/** preferred video codec, "H264" or "VP8" */
		eo_video_codec_priority,
		/** "true" sends the data channel over TCP first */
		eo_data_channel_tcp_priority
	}

	/**
	 * Created when the class is initialized, so getInstance needs no locking and always returns
	 * this same object.
	 */
	private static final AVDEngine INSTANCE = new AVDEngine();
	private static String libraryName;

	private AVDEngine() {
	}

	/**
	 * Records the name of the native library the engine is built in; nothing is loaded here. Takes
	 * effect for the next init.
	 */
	public static synchronized void setLibraryName(String name) {
		// Both accessors are static synchronized and share the class lock, so a name set on one
		// thread is seen by the next getLibraryName on another.
		libraryName = name;
	}

	static synchronized String getLibraryName() {
		return libraryName;
	}

	public static AVDEngine getInstance() {
		return INSTANCE;
	}

	/**
	 * Sets the engine's log level ("error", "warning", "info", "debug", "debug verbose") and log
	 * file (null for the system log only).
	 */
	public void setLogParams(String level, String file) {
		NativeEngine.setLogParams(level, file);
	}

	/**
	 * Initializes the engine against its server ("host:port") and domain.
	 * 
	 * @return 0 success, also when already initialized; {@link ResultCode#PARAM_ERROR} without a
	 *         context or server.
	 */
	public int init(Context context, String appKey, String server, String domain) {
		// Logs before the native call, so a failing init still leaves the server and domain in the
		// log; the app key is never written to it.
		Log.i(TAG, "init, library:" + getLibraryName() + ",server:" + server + ",domain:" + domain);
		return NativeEngine.init(context, appKey, server, domain);
	}

	/**
	 * Uninitializes the engine: every live cast is released, rooms are closed and work queued for
	 * the main thread is dropped.
	 */
	public void uninit() {
		NativeEngine.uninit();
		// Runs once NativeEngine.uninit has returned, so main-thread work is reset only after the
		// native teardown.
		MainThread.reset();
	}

	/**
	 * @return true between a successful init and uninit.
	 */
	public boolean isReady() {
		return NativeEngine.isReady();
	}

	/**
	 * Sets an engine-wide option.
	 * 
	 * @return 0 success.
	 */
	public int setOption(EngineOption option, String value) {
		// The constant's name, e.g. "eo_video_codec_priority", is the key sent, so renaming a
		// constant changes the key.
		return NativeEngine.setEngineOption(option.name(), value);
	}
}
