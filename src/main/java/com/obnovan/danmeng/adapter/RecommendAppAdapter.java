/*
 * Lists recommended apps by icon and name; tapping an icon downloads that app's APK to one fixed
 * file in the external cache directory, using a pool of 4 threads. The DownloadListener sends
 * progress, failure and completion to showDownloadState. That method updates a progress
 * notification under id 98, or on completion swaps it for one under id 99 with an install intent
 * and opens the installer at once. The downloading flag is shared by all rows, so only one
 * download runs at a time. initNotification must run before any showDownloadState call because it
 * sets notificationManager and mainIntent.
 */
package com.obnovan.danmeng.adapter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.bean.AppDownLoad;
import com.obnovan.danmeng.network.download.DownloadDelivery;
import com.obnovan.danmeng.network.download.DownloadListener;
import com.obnovan.danmeng.network.download.DownloadRequest;
import com.obnovan.danmeng.network.download.ThreadPool;
import com.obnovan.danmeng.util.Logger;
import com.obnovan.danmeng.util.AppUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.IOException;

/** 推荐应用列表适配器 */
public class RecommendAppAdapter extends BaseListAdapter<AppDownLoad> {
    Context context;
    private LayoutInflater inflater;
    private final DisplayImageOptions displayOptions;
    /** 下载的线程数：4个 */
    private static final int DOWNLOAD_THREADS = 4;
    /**
     * add returns an id for each queued request, and that id is kept in taskId.
     */
    private ThreadPool downloader = new ThreadPool(DOWNLOAD_THREADS);
    /**
     * Holds the last progress passed to showDownloadState; it starts at -1 so the first progress
     * report always differs from it.
     */
    private int lastProgress = -1;
    /** 最新一次下载APK时的id */
    private int taskId;
    /** Indicate whether the downloading task is in processing or not. */
    private boolean downloading;
    AppDownLoad appDownLoad;
    /** Notification manager for show download progress. */
    private NotificationManager notificationManager;
    private RemoteViews notifyView;
    private Intent installIntent;
    private Intent mainIntent;
    private Uri apkUri;

    public RecommendAppAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // The same placeholder is used while loading, on failure and for an empty URL, and images
        // are cached in memory and on disk.
        displayOptions = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.loading_icon)
                .showImageOnLoading(R.drawable.loading_icon)
                .showImageForEmptyUri(R.drawable.loading_icon).cacheInMemory(true)
                .cacheOnDisk(true).build();
    }

    @Override public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Reuses the holder stored in the recycled view's tag instead of binding the views again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_apprecommend, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final AppDownLoad item = getItem(position);
        holder.appName.setText(item.getAppName());
        XApplication.getImageLoader()
                .displayImage(item.getAppIconUrl(), holder.appIcon, displayOptions);
        // A new listener is set on each bind, capturing the item for this position, so a recycled
        // row starts that row's current app.
        holder.appIcon.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Taps are ignored while a download is running.
                if(!downloading){
                    // Must come before the request starts, since the listener callbacks use
                    // notificationManager and mainIntent.
                    initNotification();
                    String apkUrl = item.getAndroidDownUrl();
                    Uri downloadUri = Uri.parse(apkUrl);
                    // Every app downloads to the same file name, so a new download replaces the
                    // previous APK; the old file is deleted and an empty one created first.
                    File apkFile=new File(XApplication.appContext.getExternalCacheDir().getAbsolutePath()+"/amaya.apk");
                    try {
                        if(!apkFile.getParentFile().exists()){
                            apkFile.getParentFile().mkdirs();
                        }
                        if(apkFile.exists()){
                            apkFile.delete();
                        }
                        apkFile.createNewFile();
                    } catch (IOException e) {
                        // An IOException is only printed; the request is still queued.
                        e.printStackTrace();
                    }
                    apkUri=Uri.fromFile(apkFile);
                    Logger.logError("amaya", "downloadApk()...destinationUri="+apkFile.getAbsolutePath());
                    DownloadRequest request = new DownloadRequest(downloadUri)
                            .setDestinationUri(apkUri)
                            .setPriority(DownloadRequest.Priority.LOW)
                            .setDelivery(new DownloadDelivery())
                            .setDownloadListener(new DownloadListener() {
                                // Passing progress equal to max sends showDownloadState into its
                                // finished branch, which posts the install notification and opens
                                // the installer.
                                @Override public void onComplete(int id) {
                                    downloading = false;
                                    showDownloadState(100, 100, context
                                            .getString(R.string.version_download_success));
                                }

                                @Override
                                public void onFailure(int id, int errorCode, String errorMessage) {
                                    // Progress 0 differs from max, so the failure text is drawn
                                    // with an empty bar on notification 98; downloading is already
                                    // false, so that notification uses FLAG_AUTO_CANCEL.
                                    downloading = false;
                                    showDownloadState(100, 0, context
                                            .getString(R.string.version_download_failure));
                                }

                                @Override
                                public void onProgress(int id, long total, long bytesWritten,
                                                       int progress) {
                                    if (lastProgress != 924) {
                                        String sizeText = formatProgress(progress, total);
                                        // Only posts when the percent changes; for example, a
                                        // second callback at 37% after 37% was shown posts nothing
                                        // new.
                                        if (lastProgress != progress) {
                                            showDownloadState(100, progress, context
                                                    .getString(R.string.version_have_been_download) + "(" + sizeText
                                                    + ") " + progress + "%");
                                        }
                                    }
                                }
                            });
                    taskId = downloader.add(request);
                    // Set after the request is queued; onComplete and onFailure set it back to
                    // false.
                    downloading = true;
                }
            }
        });
        return convertView;
    }
    /** init notification */
    private void initNotification() {
        // The manager is looked up once and reused; mainIntent is made fresh for each download.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) XApplication.getAppContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        mainIntent = new Intent(XApplication.getAppContext(),MainActivity.class);
    }

    /**
     * Show notification bar for progress.
     */
    private void showDownloadState(int max, int progress, String tips) {
        Notification notification = new Notification(R.drawable.ic_launcher,
                XApplication.getAppContext().getString(R.string.version_ready_download),
                System.currentTimeMillis());
        // While downloading, the notification is an ongoing item that stays in the notification
        // center; a failed download's can be dismissed.
        notification.flags = downloading ? Notification.FLAG_ONGOING_EVENT : Notification.FLAG_AUTO_CANCEL;
        // Request code taken from the current time.
        int requestCode = (int) (System.currentTimeMillis() & 0x0fffffff);
        //判断是否下载完毕
        if (max!=progress) {
            // The progress RemoteViews is created once and reused across updates; only the
            // finished branch replaces it.
            if (notifyView == null) {
                notifyView = new RemoteViews(XApplication.getAppContext().getPackageName(),
                        R.layout.amaya_notify_green);
            }
            // Update notification view
            updateNotifyView(max, progress, tips);
            PendingIntent pendingIntent = PendingIntent.getActivity(XApplication.getAppContext(),
                    requestCode, mainIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mainIntent.putExtra("uri",apkUri);
            notification.contentIntent = pendingIntent;
            notification.contentView = notifyView;
            // Every update uses id 98, so each one replaces the previous progress notification
            // instead of adding another.
            notificationManager.notify(98, notification);
        } else {
            // Download finished. Clear notification.
            if (apkUri == null) {
                // When no download has set apkUri, it falls back to the same fixed file path.
                File appFile = new File(XApplication.appContext.getExternalCacheDir()+"/amaya.apk");
                apkUri = Uri.fromFile(appFile);
            }
            // Opens the APK through ACTION_VIEW with the package-archive MIME type;
            // FLAG_ACTIVITY_NEW_TASK is needed because it starts from the application context.
            installIntent = new Intent();
            installIntent.setAction(Intent.ACTION_VIEW);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(XApplication.getAppContext(), requestCode, installIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            installIntent.putExtra("uri",apkUri);
            notification.contentIntent = pendingIntent;
            notifyView = new RemoteViews(XApplication.getAppContext().getPackageName(),
                    R.layout.amaya_notify_green);
            updateNotifyView(max, progress, tips);
            notification.contentView = notifyView;
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // Clears the progress notification and any earlier completion notification before
            // posting the new one under id 99.
            notificationManager.cancel(98);
            notificationManager.cancel(99);
            notificationManager.notify(99, notification);
            // Starts the installer at once, without waiting for a tap; the notification's
            // contentIntent lets the user open it again later.
            AppUtils.startActivity(XApplication.getAppContext(), installIntent);
        }
        // Kept so onProgress can skip reports whose percent has already been shown.
        lastProgress = progress;
    }

    /** Update notification view using RemoteView. */
    private void updateNotifyView(int max, int progress, String tips) {
        // notifyView must already exist; both callers create it before calling here.
        notifyView.setTextViewText(R.id.wjq_notify_title, tips);

        notifyView.setProgressBar(R.id.wjq_notify_pdbar, max, progress, false);
    }

    /**
     * get readable size
     */
    private String formatProgress(int progress,  long total) {
        // progress is widened to long before multiplying, so large totals do not overflow int;
        // with progress 40 and total 2,500,000, completeSize is 1,000,000, shown as "1.0/2.5MB".
        long completeSize = progress * total / 100;
        String progressTips;
        // Units use powers of 1000; below 1000 the raw counts are shown without a unit, so
        // progress 50 of total 800 gives "400/800". String.format uses the default locale's
        // decimal separator.
        if (total >= 1000000) {
            progressTips = String.format("%.1f", ((float) completeSize / 1000000)) + "/" + String.format("%.1f", ((float) total / 1000000)) + "MB";
        } else if (total >= 1000) {
            progressTips = String.format("%.1f", ((float) completeSize / 1000)) + "/" + String.format("%.1f", ((float) total / 1000)) + "Kb";
        } else {
            progressTips = completeSize + "/" + total;
        }
        return progressTips;
    }
    /**
     * ButterKnife fills the annotated fields from the row view in the constructor.
     */
    static class ViewHolder {
        @BindView(R.id.app_icon) ImageView appIcon;
        @BindView(R.id.app_name) TextView appName;
        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
