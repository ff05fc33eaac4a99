/*
 * Starts a live broadcast and, if a share target was chosen, shares a link to it before opening
 * the camera screen. startShare sends the broadcast request through LiveManager and shows the
 * callback's view. The reply arrives as a VideoInfoHolder on the event bus, so attach must have
 * registered this presenter. The reply either fails and hides the view, or builds a share link,
 * shares it and opens CameraStreamingActivity. shareMedia and videoTitle carry state from the
 * request to the reply, so setShareMedia must be called before the reply arrives.
 */
package com.obnovan.danmeng.presenter.impl;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.BaseActivity;
import com.obnovan.danmeng.activity.CameraStreamingActivity;
import com.obnovan.danmeng.activity.ReleaseLiveActivity;
import com.obnovan.danmeng.activity.UserVerifyActivity;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.presenter.OnVisibilityListener;
import com.obnovan.danmeng.network.LiveManager;
import com.obnovan.danmeng.network.ApiResponses.VideoInfoHolder;
import com.obnovan.danmeng.pay.Base64Util;
import com.obnovan.danmeng.presenter.SharePresenter;
import com.obnovan.danmeng.util.ShareHelper;
import com.qiniu.pili.droid.streaming.StreamingProfile;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import io.rong.eventbus.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class SharePresenterImpl extends BasePresenterImpl implements SharePresenter {

    /**
     * Shown when a broadcast request starts and hidden on every outcome of the reply.
     */
    private OnVisibilityListener callback;
    /**
     * Null means no share; the reply goes straight to the camera screen.
     */
    private SHARE_MEDIA shareMedia;
    /**
     * Set by startShare and replaced with the share sentence when sharing. It is passed to the
     * camera screen as videoCnname.
     */
    private String videoTitle;

    public SharePresenterImpl(OnVisibilityListener callback) {
        this.callback = callback;
    }

    @Override
    public void attach(BaseActivity instance) {
        super.attach(instance);
        // Guarded so a repeated attach registers only once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }

    @Override
    public void detach() {
        // Unregisters first, so replies stop before activity becomes null.
        EventBus.getDefault().unregister(this);
        super.detach();
    }

    @Override
    public void startShare(String newVideoTitle, String currentVideoTitle) {
        // A verify state of -1 blocks broadcasting and no request is sent. The dialog's positive
        // button opens UserVerifyActivity with start_from naming ReleaseLiveActivity.
        if (XApplication.currentUser.getVerifyState() == -1) {
            new MaterialDialog.Builder(activity)
                    .content(activity.getString(R.string.fragment_release_live_verify_dialog_content))
                    .cancelable(false)
                    .positiveText(activity.getString(R.string.fragment_release_live_verify_dialog_positive_text))
                    .negativeText(activity.getString(R.string.fragment_release_live_verify_dialog_negative_text))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            Intent intent = new Intent(activity, UserVerifyActivity.class);
                            intent.putExtra("start_from", ReleaseLiveActivity.class.getSimpleName());
                            activity.startActivity(intent);
                        }
                    }).show();
        } else {
            // the field keeps the title as entered; only the broadcast gets the fallback title
            videoTitle = newVideoTitle;
            if (TextUtils.isEmpty(newVideoTitle)) {
                newVideoTitle = String.format(activity.getString(R.string.presenter_camera_preview_no_title_format), XApplication.currentUser.getNickName());
            }
            // shown first, so the reply's onHide always finds the dialog
            callback.onShow();
            // The title is passed as both of the first two arguments. The result comes back on the
            // bus, not as a return value.
            LiveManager.getInstance().broadcastLive(newVideoTitle, newVideoTitle, null);
        }
    }

    @Override
    public void setShareMedia(SHARE_MEDIA shareMedia) {
        this.shareMedia = shareMedia;
    }

    /**
     * Handles each VideoInfoHolder posted on the bus. A null video shows the busy toast and
     * closes the loading dialog.
     */
    public void onEventMainThread(final VideoInfoHolder event) {

        if (event.video == null) {
            Toast mToast = Toast.makeText(activity, activity.getString(R.string.live_system_busy), Toast.LENGTH_LONG);
            mToast.setGravity(Gravity.CENTER, 0, 0);
            mToast.show();
            callback.onHide();


        } else {

            if (shareMedia != null) {

                StreamingProfile.Stream stream = null;

                try {
                    stream = new StreamingProfile.Stream(new JSONObject(event.video.getStreamObject()));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // a stream that can't be read fails the broadcast, as a null video does
                    Toast.makeText(activity, activity.getString(R.string.live_system_busy), Toast.LENGTH_LONG).show();
                    callback.onHide();
                    return;
                }

                // Fills the stream path with the publish host, hub name and stream title, then
                // rewrites it in order: every "player" becomes "hls", every "publish." becomes
                // ".", then every "rtmp" becomes "http".
                String shareUrl = String.format(activity.getString(R.string.presenter_camera_preview_share_stream_path), stream.getPublishRtmpHost(), stream.getHubName(), stream.getTitle());
                shareUrl = shareUrl.replace("player", "hls").replace("publish.", ".");
                shareUrl = shareUrl.replace("rtmp", "http");

                // The rewritten address is Base64-encoded from its bytes in the platform default
                // charset and inserted into the video page format.
                String url = String.format(activity.getString(R.string.presenter_camera_preview_share_video_path), Base64Util.encode(shareUrl.getBytes()));
                String content = activity.getString(R.string.presenter_camera_preview_share_content);


                // Turns the title into the share sentence, with or without the entered title.
                // After sharing, the camera screen receives this sentence rather than the raw
                // title.
                if (!TextUtils.isEmpty(videoTitle)) {
                    videoTitle = XApplication.currentUser.getNickName() + "正在单檬直播\"" + videoTitle + "\", 快来看看吧";
                } else {
                    videoTitle = XApplication.currentUser.getNickName() + "在单檬直播@了你,快来看看吧";
                }

                UMImage thumb = new UMImage(activity, event.video.getSurfacePlot());

                ShareHelper.getInstance().share(activity, shareMedia, videoTitle, content, url, thumb, new UMShareListener() {
                    @Override
                    public void onResult(SHARE_MEDIA shareMedia) {

                        // The camera opens only when the share succeeds. On error or cancel the
                        // user stays on this screen, with the loading dialog closed.
                        startCameraActivity(event);

                    }

                    @Override
                    public void onError(SHARE_MEDIA shareMedia, Throwable throwable) {
                        callback.onHide();
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA shareMedia) {
                        callback.onHide();
                    }
                });
            } else {

                startCameraActivity(event);

            }
        }
    }

    /**
     * Passes the stream object, user id, video id and current videoTitle to
     * CameraStreamingActivity with a fade transition, then hides the callback's view.
     */
    private void startCameraActivity(VideoInfoHolder event) {
        Intent intent = new Intent(activity, CameraStreamingActivity.class);
        intent.putExtra("streamobject", event.video.getStreamObject());
        intent.putExtra("userid", event.video.getUserId());
        intent.putExtra("videoid", event.video.getVideoId());
        intent.putExtra("videoCnname", videoTitle);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        callback.onHide();
    }
}
