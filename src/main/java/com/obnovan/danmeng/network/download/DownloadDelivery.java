/*
 * Moves download callbacks onto the main thread: ThreadPool's worker calls postProgress,
 * postComplete or postFailure. Each one wraps the listener call in a Runnable on a Handler bound
 * to the main Looper, so listeners run in the order posted and may touch views.
 */
package com.obnovan.danmeng.network.download;

import android.os.Handler;
import android.os.Looper;

/**
 * 把下载线程里的进度和结果转到主线程交给 {@link DownloadListener}
 */
public class DownloadDelivery {

	private final Handler handler = new Handler(Looper.getMainLooper());

	public DownloadDelivery() {
	}

	void postProgress(final DownloadListener listener, final int id, final long totalBytes,
			final long downloadedBytes, final int progress) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onProgress(id, totalBytes, downloadedBytes, progress);
			}
		});
	}

	void postComplete(final DownloadListener listener, final int id) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(id);
			}
		});
	}

	void postFailure(final DownloadListener listener, final int id, final int errorCode, final String errorMessage) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onFailure(id, errorCode, errorMessage);
			}
		});
	}
}
