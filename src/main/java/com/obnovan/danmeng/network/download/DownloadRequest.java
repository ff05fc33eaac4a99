/*
 * Holds one download's settings, filled through chained setters and read by ThreadPool's task. The
 * source uri is fixed at construction, and destinationUri must be set before the task runs, since
 * its path names the output file. A delivery must be set whenever a listener is, because the task
 * calls the delivery for every listener event. Priority starts at LOW.
 */
package com.obnovan.danmeng.network.download;

import android.net.Uri;

/**
 * 一个下载任务：把 uri 指向的内容下载到 destinationUri 指向的本地文件
 */
public class DownloadRequest {

	/** 读写出错（没有 HTTP 状态码）时的错误码 */
	public static final int ERROR_IO = -1;

	/**
	 * 任务在线程池中的排队优先级
	 */
	public enum Priority {
		LOW
	}

	private final Uri uri;
	private Uri destinationUri;
	private Priority priority = Priority.LOW;
	private DownloadDelivery delivery;
	private DownloadListener listener;

	public DownloadRequest(Uri uri) {
		this.uri = uri;
	}

	public DownloadRequest setDestinationUri(Uri destinationUri) {
		this.destinationUri = destinationUri;
		return this;
	}

	public DownloadRequest setPriority(Priority priority) {
		this.priority = priority;
		return this;
	}

	public DownloadRequest setDelivery(DownloadDelivery delivery) {
		this.delivery = delivery;
		return this;
	}

	public DownloadRequest setDownloadListener(DownloadListener listener) {
		this.listener = listener;
		return this;
	}

	Uri getUri() {
		return uri;
	}

	Uri getDestinationUri() {
		return destinationUri;
	}

	Priority getPriority() {
		return priority;
	}

	DownloadDelivery getDelivery() {
		return delivery;
	}

	DownloadListener getListener() {
		return listener;
	}
}
