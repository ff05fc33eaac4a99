package com.obnovan.danmeng.network.download;

/**
 * 下载进度与结果的回调，由 {@link DownloadDelivery} 在主线程调用
 */
public interface DownloadListener {

	/**
	 * 下载完成，文件已写入目标位置
	 *
	 * @param id 下载任务id
	 */
	void onComplete(int id);

	/**
	 * 下载失败
	 *
	 * @param id           下载任务id
	 * @param errorCode    HTTP 状态码，读写出错时为 {@link DownloadRequest#ERROR_IO}
	 * @param errorMessage 错误信息
	 */
	void onFailure(int id, int errorCode, String errorMessage);

	/**
	 * 下载进度，百分比变化时回调（0 到 99；完成由 onComplete 报告）
	 *
	 * @param id           下载任务id
	 * @param totalBytes   文件总大小
	 * @param downloadedBytes 已下载的大小
	 * @param progress     百分比
	 */
	void onProgress(int id, long totalBytes, long downloadedBytes, int progress);
}
