/*
 * Checks the server for a newer app version, asks the user whether to update, downloads the
 * package in the background, and shows progress in a status bar notification that finally launches
 * the installer. The flow is checkUpdate, whose result arrives as an ApiResponses event, then
 * showUpdateDialog with that event, then downloadApk once the user confirms; download callbacks
 * drive showNotification. The single shared instance keeps isChecking and isDownloading so that a
 * second check or download is ignored while one is running. It also holds the notification view,
 * the intents and the destination uri between callbacks.
 */
package com.obnovan.danmeng.network;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.bean.UserAppInfo;
import com.obnovan.danmeng.network.download.DownloadDelivery;
import com.obnovan.danmeng.network.download.DownloadListener;
import com.obnovan.danmeng.network.download.DownloadRequest;
import com.obnovan.danmeng.network.download.ThreadPool;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;

/**
 * 获取更新信息的
 *
 */
public class UpdateModel extends BaseRepository {

	private static final int POOL_SIZE = 4;
	private static UpdateModel INSTANCE=new UpdateModel();
	private int downloadTaskId;
	private ThreadPool downloadPool = new ThreadPool(POOL_SIZE);
	private boolean isDownloading;
	private boolean isChecking;
	private Intent installIntent;
	private Intent mainIntent;
	private int pendingTaskId;
	private RemoteViews notifyView;
	private NotificationManager notificationManager;
	private Uri destinationUri;
	/**
	 * Starts at -1 so the first progress report always differs and is shown. showNotification
	 * stores each value it displays.
	 */
	private int lastProgress=-1;
	
	public static UpdateModel getInstance()
	{
		return INSTANCE;
	}
	
	private UpdateModel()
	{
		
	}

	public void release() {
		
	}

	/**
	 * 显示版本更新提示
	 * @param activity 用来显示对话框的页面
	 * @param update 版本检测结果
	 */
	public void showUpdateDialog(Activity activity, ApiResponses.UserAppInfoHolder update)
	{
		if(update!=null)
		{
			final UserAppInfo versionInfo=update.appInfo;
			// Offers an update only when the server's version code exceeds 20302, the same
			// constant checkUpdate sends in its URL. Otherwise the user is told only if they
			// started the check themselves.
			if (versionInfo.getVersionCode() > 20302) {
				if (TextUtils.isEmpty(versionInfo.getContent())) {// 如果为空，就赋默认的文字
					versionInfo.setContent(activity.getString(R.string.version_find_new));
				}
				new MaterialDialog.Builder(activity)
				.content(versionInfo.getContent())
				.cancelable(false)
				.title(R.string.version_find_new_title)
				.positiveText(R.string.ok)
				.negativeText(R.string.cancel)
				.callback(new MaterialDialog.ButtonCallback(){

					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						// Confirming starts downloadApk. The dialog is not cancelable, so the user
						// must pick one of its buttons.
						downloadApk(versionInfo);
					}
					
				})
				.build()
				.show();
			
			} else if (update.userInitiated) {// 如果客户端发起的检测,就提示它
				AppUtils.showToast(
						 XApplication.getAppContext(),
						 XApplication.getAppContext().getString(
								R.string.version_newest));
			}
		}
	}

	/**
	 * 去服务器检测版本信息，看看有木有新版本
	 * @param isClient boolean,是否从客户端发起的检测
	 */
	public void checkUpdate(final boolean isClient) {
		// A check already in flight makes this call do nothing. Both callbacks reset isChecking,
		// so a new check is possible after each reply.
		if(!isChecking)
		{
			isChecking=true;
			String url = String.format("user/download/android/%1$s/%2$d", "YingYongBao",
					20302) + "?vc=2.3.2&ai=Android";
			sendRequest(new ApiRequest<UserAppInfo>(true,true,false,url,new JsonCallback<UserAppInfo>(){

				@Override
				public UserAppInfo parseResponse(String response) throws JSONException {
					return com.alibaba.fastjson.JSON.parseObject(response, UserAppInfo.class);
				}

				@Override
				public void onSuccess(UserAppInfo response) {
					isChecking=false;
					if(response!=null)
					{
						postEvent(new ApiResponses.UserAppInfoHolder(isClient,response));//发一个广播出去
					}
					else
					{
						// A null parse result is reported as CODE_PARSE_ERROR through the same
						// UpdateErrorEvent used for network errors.
						postEvent(new ApiResponses.UpdateErrorEvent(isClient,ApiRequest.CODE_PARSE_ERROR,"error occured"));
						if (isClient) {
							AppUtils.showToast(
									 XApplication.getAppContext(),
									 "parse error,check it again");
						}
					}
					
				}

				@Override
				public void onError(int code, String message) {
					isChecking=false;
					postEvent(new ApiResponses.UpdateErrorEvent(isClient,code,message));
					if (isClient) {
						AppUtils.showToast(XApplication.getAppContext(), message);
					}
				}
			}));
			
		} 
	}

	/**
	 * 下载新版本的apk，并在通知栏显示进度
	 * @param info 新版本信息
	 */
	public void downloadApk(UserAppInfo info) {
		Logger.logError("kestrel", "downloadApk()...isDownloading="+isDownloading+"--isChecking="+isChecking+"--"+this);
		if (!isDownloading) {
			 initNotification();
		     Uri uri = Uri.parse(info.getDownAppUrl());
		     // The package is always written to livestage.apk in the external cache directory. An
		     // existing file is deleted and recreated, so the download starts from an empty file.
		     File file = new File(XApplication.appContext.getExternalCacheDir().getAbsolutePath()+"/livestage.apk");
		     try {
	            if (!file.getParentFile().exists()) {
	                file.getParentFile().mkdirs();
	            }
	            if (file.exists()) {
	                file.delete();
	            }
	            file.createNewFile();
		     } catch (IOException e) {
	            e.printStackTrace();
		     }
		     // destinationUri is kept for showNotification, which puts it into intents and checks
		     // the file's signature when the download finishes.
		     destinationUri = Uri.fromFile(file);
		     Logger.logError("kestrel", "downloadApk()...destinationUri="+file.getAbsolutePath());
		    DownloadRequest downloadRequest = new DownloadRequest(uri).setDestinationUri(destinationUri).setPriority(DownloadRequest.Priority.LOW).setDelivery(new DownloadDelivery()).setDownloadListener(
		    		new DownloadListener() {
				@Override
				public void onComplete(int taskId) {
					isDownloading = false;
					// Passing progress equal to max selects the install branch of
					// showNotification.
					showNotification(100, 100, XApplication.getAppContext().getString(R.string.version_download_success));
				}

				@Override
				public void onFailure(int taskId, int errorCode, String errorMessage) {
					isDownloading = false;
					// Progress 0 of 100 keeps the failure text on the ongoing progress
					// notification instead of triggering installation.
					showNotification(100, 0, XApplication.getAppContext().getString(R.string.version_download_failure));
				}

				@Override
				public void onProgress(int taskId, long totalBytes, long downloadedBytes, int progress) {
					 if(lastProgress!=924)
					 {
						 String progressStr=formatProgress(progress,totalBytes);
						 // Only a changed percentage redraws the notification, because
						 // showNotification records the last value it shown.
						 if(lastProgress!=progress)
						 {
							showNotification(100, 
									 progress, 
									 XApplication.getAppContext().getString(R.string.version_have_been_download)
									 + "(" + progressStr + ") " + progress + "%");
						 }
					 }
				}
			});
			downloadTaskId = downloadPool.add(downloadRequest);
			// Set after queuing and cleared only by onComplete or onFailure, so repeated
			// confirmations during a download do not start another one.
			isDownloading = true;
		}
	}

	
	/**
	 *  将百分数控制字符串,xxx/xxxMb 格式转成字符串
	 * @param progress 百分比
	 * @param totalBytes 文件大小，单位byte
	 */
	@SuppressLint("DefaultLocale")
	private String formatProgress(int progress, long totalBytes ) {
		// Bytes done are estimated from the percentage, and sizes use decimal units. For example,
		// 2,500,000 bytes at 40% gives 1,000,000 and the string 1.0/2.5MB; 5,000 bytes at 50%
		// gives 2.5/5.0Kb; 500 bytes at 50% gives the plain counts 250/500.
		long currentSize=totalBytes*progress/100;
		String progressStr = "";
		if(totalBytes>=1000000)//如果大于1M
		{
			progressStr=String.format("%.1f",currentSize/1000000f)+"/"+
					String.format("%.1f",totalBytes/1000000f)+"MB";
		}
		else if(totalBytes>=1000)//如果大于1KB
		{
			progressStr=String.format("%.1f",currentSize/1000f)+"/"+
					String.format("%.1f",totalBytes/1000f)+"Kb";
		}
		else
		{
			progressStr=currentSize+"/"+totalBytes;
		}
		return progressStr;
	}

	/**
	 * 初始化通知组件
	 */
	private void initNotification() {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) XApplication.getAppContext().getSystemService(
					Context.NOTIFICATION_SERVICE);
		}
		// mainIntent is rebuilt for each download and is what tapping a progress notification
		// opens.
		mainIntent = new Intent(XApplication.getAppContext(), 
				MainActivity.class);
	}

	/**
	 * 显示进度为progress/max的通知栏提示，二者相等时显示安装通知并打开安装页面
	 * @param max 进度条最大值
	 * @param progress 当前进度
	 * @param content 通知文字
	 */
	private void showNotification(int max, int progress, String content) {
		Notification notification = new Notification(
				R.drawable.ic_launcher, 
				XApplication.getAppContext().getString(R.string.version_ready_download),
				System.currentTimeMillis());
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		// Masks the clock to 28 bits, so the request code is a non-negative int that varies
		// between calls.
		int requestCode = (int) (System.currentTimeMillis() & 0xfffffff);
		// Any progress below max updates the ongoing notification with id 98, reusing a single
		// RemoteViews. max equal to progress means the download finished.
		if (max != progress) {
			if (notifyView == null) {
				notifyView = new RemoteViews(XApplication.getAppContext()
						.getPackageName(), R.layout.amaya_notify_green);
			}
			updateNotificationProgress(max, progress, content);
			PendingIntent contentIntent = PendingIntent.getActivity(
					XApplication.getAppContext(), 
					requestCode, 
					mainIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
			mainIntent.putExtra("uri", destinationUri);
			notification.contentIntent = contentIntent;
			notification.contentView = notifyView;
			notificationManager.notify(98, notification);
		} else {
			if(destinationUri==null)
			{
				destinationUri=Uri.fromFile(new File(XApplication.appContext.getExternalCacheDir()+"/livestage.apk"));
			}
			// A file whose package name or signatures differ from the installed app is not offered
			// for install. The method calls itself again with progress 0, which shows the failure
			// text on the progress notification instead.
			if (!hasSameSignatureAsApp(new File(destinationUri.getPath()))) {
				showNotification(max, 0, XApplication.getAppContext().getString(R.string.version_download_failure));
				return;
			}
			installIntent = new Intent();
			installIntent.setAction(Intent.ACTION_VIEW);
			installIntent.setDataAndType(destinationUri, "application/vnd.android.package-archive");
			// NEW_TASK is needed because the installer is started from the application context,
			// not from an activity.
			installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(
					XApplication.getAppContext(), requestCode,
					installIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			installIntent.putExtra("uri", destinationUri);
			notification.contentIntent = contentIntent;
			notifyView = new RemoteViews(XApplication.getAppContext()
					.getPackageName(), R.layout.amaya_notify_green);
			updateNotificationProgress(max, progress, content);
			notification.contentView = notifyView;
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			// Removes the progress notification and any earlier completion notice, posts the
			// auto-cancelling one with id 99, and then opens the installer directly.
			notificationManager.cancel(98);
			notificationManager.cancel(99);
			notificationManager.notify(99, notification);
			AppUtils.startActivitySafely(XApplication.getAppContext(), installIntent);
		}
		lastProgress=progress;
	}

	/**
	 * 更新通知的控件
	 * @param max 进度条最大值
	 * @param progress 当前进度
	 * @param content 通知文字
	 */
	private void updateNotificationProgress(int max, int progress, String content) {
		notifyView.setTextViewText(R.id.wjq_notify_title, content);
		notifyView.setProgressBar(R.id.wjq_notify_pdbar, max, progress, false);

	}

	/**
	 * 检查下载的apk与当前应用包名及签名是否一致
	 * @param apk 下载的apk文件
	 */
	private boolean hasSameSignatureAsApp(File apk) {
		Context context = XApplication.getAppContext();
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			// An unreadable archive, one with no signatures, or one for a different package is
			// rejected before the installed app's signatures are read.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the two signature arrays element by element in order, so the
			// downloaded package must carry exactly the installed app's signatures.
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

}
