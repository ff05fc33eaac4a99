/*
 * Runs downloads on a fixed-size executor whose waiting tasks are ordered by priority, then by
 * arrival. add numbers each request and queues a DownloadTask. The task opens an HTTP connection,
 * streams the body into the destination file and reports progress, completion or failure through
 * the request's DownloadDelivery when a listener is set. Streams and the connection are always
 * released in finally.
 */
package com.obnovan.danmeng.network.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载线程池：每个 {@link DownloadRequest} 用 HttpURLConnection 下载到目标文件，
 * 进度与结果经请求的 {@link DownloadDelivery} 交给它的 {@link DownloadListener}
 */
public class ThreadPool {

	private static final int TIMEOUT_MS = 20000;

	private final ThreadPoolExecutor executor;
	private final AtomicInteger sequence = new AtomicInteger();

	public ThreadPool(int poolSize) {
		// Core and maximum size are both poolSize, which must be at least 1, so extra tasks wait
		// in the priority queue; even core threads end after 60 idle seconds.
		executor = new ThreadPoolExecutor(poolSize, poolSize, 60L, TimeUnit.SECONDS,
				new PriorityBlockingQueue<Runnable>());
		executor.allowCoreThreadTimeOut(true);
	}

	/**
	 * 加入一个下载任务
	 *
	 * @return 任务id
	 */
	public int add(DownloadRequest request) {
		// Ids start at 1; execute, not submit, puts the DownloadTask itself into the queue, which
		// needs it to be Comparable.
		int id = sequence.incrementAndGet();
		executor.execute(new DownloadTask(id, request));
		return id;
	}

	/**
	 * 一个下载任务；排队时优先级高的在前，同优先级先加入的在前
	 */
	private static class DownloadTask implements Runnable, Comparable<DownloadTask> {

		private final int id;
		private final DownloadRequest request;

		DownloadTask(int id, DownloadRequest request) {
			this.id = id;
			this.request = request;
		}

		@Override
		public int compareTo(DownloadTask other) {
			// Higher ordinal sorts first; equal priorities fall back to id, so ids 3 and 5 give -2
			// and 3 runs first.
			int byPriority = other.request.getPriority().ordinal() - request.getPriority().ordinal();
			return byPriority != 0 ? byPriority : id - other.id;
		}

		@Override
		public void run() {
			DownloadDelivery delivery = request.getDelivery();
			DownloadListener listener = request.getListener();
			HttpURLConnection connection = null;
			InputStream in = null;
			OutputStream out = null;
			try {
				connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
				connection.setConnectTimeout(TIMEOUT_MS);
				connection.setReadTimeout(TIMEOUT_MS);
				connection.setInstanceFollowRedirects(true);
				int status = connection.getResponseCode();
				// A non-2xx status, after redirects, fails with the status as code and opens no
				// file.
				if (status < 200 || status >= 300) {
					if (listener != null) {
						delivery.postFailure(listener, id, status, connection.getResponseMessage());
					}
					return;
				}
				// getContentLength gives -1 when the length is unknown; then no progress is
				// posted, only completion.
				long totalBytes = connection.getContentLength();
				in = connection.getInputStream();
				out = new FileOutputStream(new File(request.getDestinationUri().getPath()));
				byte[] buffer = new byte[8192];
				long downloadedBytes = 0;
				int lastProgress = -1;
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					downloadedBytes += len;
					if (totalBytes > 0 && listener != null) {
						// Long arithmetic keeps the product from overflowing: 8192 of 200000 bytes
						// gives 4, posted once until the percentage changes.
						int progress = (int) (downloadedBytes * 100 / totalBytes);
						// 100% 由 onComplete 在文件写完关闭后报告
						if (progress != lastProgress && progress < 100) {
							lastProgress = progress;
							delivery.postProgress(listener, id, totalBytes, downloadedBytes, progress);
						}
					}
				}
				// Closed here and nulled so finally skips it; a failure while closing becomes
				// onFailure instead of onComplete.
				out.close();
				out = null;
				if (listener != null) {
					delivery.postComplete(listener, id);
				}
			} catch (IOException e) {
				if (listener != null) {
					delivery.postFailure(listener, id, DownloadRequest.ERROR_IO, e.toString());
				}
			} finally {
				close(in);
				close(out);
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		private static void close(java.io.Closeable closeable) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
