/*
 * Drives a live broadcast from the client: starting one with a cover image, adding a scheduled
 * notice, ending it, reporting entry and likes, fetching a song list, reading the audience count
 * and filing a report. Uploads go through requestFromServer with separate file and field maps and
 * a TextCallback. The other calls go through sendRequest with an ApiRequest whose JsonCallback
 * turns the body into a value in parseResponse before onSuccess runs. Results reach subscribers
 * through postEvent, except reportLive, which shows toasts, and the two report calls that pass no
 * callback. Every call that identifies the user reads XApplication.currentUser, which must be set
 * first.
 */
package com.obnovan.danmeng.network;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.bean.PeopleOnLine;
import com.obnovan.danmeng.bean.PopBean;
import com.obnovan.danmeng.bean.UserFwContent;
import com.obnovan.danmeng.bean.VideoInfo;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.util.Logger;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 处理直播逻辑
 */
public class LiveManager extends BaseRepository {

    private String tag = LiveManager.class.getSimpleName();

    private static LiveManager instance = new LiveManager();

    public static LiveManager getInstance() {
        return instance;
    }

    /**
     * 直播开始
     *
     * @param liveTitle 标题
     * @param summary   简介
     */
    public void broadcastLive(String liveTitle, String summary, String imgPath) {
        // Maps the upload field name to the image to send; the same name is given again as the
        // second argument of requestFromServer.
        HashMap<String, String> files = new HashMap<String, String>();
        // the chosen cover picture, else the user's icon URL
        files.put("surfacePlot", imgPath != null ? imgPath : XApplication.currentUser.getIconUrl());
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userId", XApplication.currentUser.getUserId());
        params.put("accessToken", XApplication.currentUser.getAccessToken());
        String imei = "6164846468";
        params.put("imei", imei);
        params.put("liveTitle", liveTitle);
        params.put("summary", summary);
        params.put("liveLocation", XApplication.currentUser.getGpsAddress());
        // Concatenating with an empty string turns the coordinates into text, since params holds
        // only strings.
        params.put("latitude", "" + XApplication.currentUser.getLatitude());
        params.put("longitude", "" + XApplication.currentUser.getLongitude());
        params.put("vc","2.3.2");
        params.put("ai","Android");
        requestFromServer("live/broadcastLive", "surfacePlot",
                files, params, new TextCallback() {
                    @Override
                    public void onSuccess(String data) {
                        Log.e("logw",data);
                        // The reply is decoded twice: first as a generic JSON object, then its
                        // object field as VideoInfo. Nothing in this callback catches an exception
                        // thrown by either parse.
                        VideoInfo videoInfo = JSON.parseObject(JSON.parseObject(data).getString("object"), VideoInfo.class);
                        postEvent(new ApiResponses.VideoInfoHolder(videoInfo));
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e("upload error", errorMsg);
                        // Failure posts the same holder type with null, so subscribers tell the
                        // outcomes apart by checking for null.
                        postEvent(new ApiResponses.VideoInfoHolder(null));
                    }
                });
    }

    /**
     * 添加推荐预告
     *
     * @param title    标题
     * @param imgPath  背景图片路径
     * @param summary  简介
     * @param playTime 放映时间
     */
    public void addRecommendNotice(String title, String imgPath, String summary, String playTime) {
        HashMap<String, String> files = new HashMap<String, String>();
        // Unlike broadcastLive, there is no fallback image here: imgPath is put in as given, null
        // included.
        files.put("contentBG", imgPath);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userId", XApplication.currentUser.getUserId());
        params.put("accessToken", XApplication.currentUser.getAccessToken());
        params.put("title", title);
        params.put("summary", summary);
        params.put("startTime", playTime);
        params.put("vc","2.3.2");
        params.put("ai","Android");
        requestFromServer("recommendNotice/add", "contentBG",
                files, params, new TextCallback() {
                    @Override
                    public void onSuccess(String data) {
                        // Here the whole body, not a nested object field, is decoded as
                        // UserFwContent.
                        UserFwContent content = JSON.parseObject(data, UserFwContent.class);
                        postEvent(new ApiResponses.UserFwContentHolder(content));
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e("upload error", errorMsg);
                        postEvent(new ApiResponses.UserFwContentHolder(null));
                    }
                });
    }

    /**
     * 直播结束
     */
    public void endLive(String videoId) {
        // The path segments are userId, accessToken and videoId in that order, for example
        // live/endLive/<userId>/<accessToken>/<videoId>, with the version tags appended as a
        // query.
        String path = String.format("live/endLive/%1$s/%2$s/%3$s", XApplication.currentUser.getUserId(),
                XApplication.currentUser.getAccessToken(), videoId);
        path = path + "?vc=2.3.2&ai=Android";
        sendRequest(new ApiRequest<String>(true, true, false, path,
                new JsonCallback<String>() {
                    @Override
                    public void onSuccess(String object) {
                        // A null body is mapped to the marker no_url, so subscribers always
                        // receive a string.
                        if (object == null){
                            postEvent(new ApiResponses.EndLiveResult("no_url"));
                        }else {
                            Logger.logError("endlive",object);
                            postEvent(new ApiResponses.EndLiveResult(object));
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Logger.logError("endlive","code"+errorCode+","+errorMsg);
                        // the broadcast screen still closes, as for a reply without a link
                        postEvent(new ApiResponses.EndLiveResult("no_url"));
                    }

                    @Override
                    public String parseResponse(String data) throws JSONException {
                        return data;
                    }
                }));
    }

    /**
     * 进入房间
     */
    public void reportIntoRoom(String videoId) {
        String path = String.format("liveroom/intoReport/%1$s/%2$s/%3$s", XApplication.currentUser.getUserId(),
                XApplication.currentUser.getAccessToken(), videoId);
        path = path + "?vc=2.3.2&ai=Android";
        // With a null callback nothing in this class receives the reply, so the caller gets no
        // event back from here.
        sendRequest(new ApiRequest<String>(true, true, false, path,
                null));
    }

    /**
     * 给主播点赞
     */
    public void likeRoom(String videoId) {
        String path = String.format("liveroom/zan/%1$s/%2$s/%3$s", XApplication.currentUser.getUserId(),
                XApplication.currentUser.getAccessToken(), videoId);
        path = path + "?vc=2.3.2&ai=Android";
        sendRequest(new ApiRequest<String>(true, true, false, path,
                null));
    }

    public void getFunnySongList() {
        // Unlike the other calls, a full URL is built rather than a relative path, and the version
        // tags are appended by hand.
        String url = "http://api.host.example/service/";
        url = url + "trade/funnySong";
        url = url + "?vc=2.3.2&ai=Android";
        Logger.logError("url",url);
        ApiRequest<String> request = new ApiRequest<>(true,false,false,url,new JsonCallback<String>() {
            @Override
            public void onSuccess(String data) {
                 try{
                     // The body reaches this point unparsed and is decoded into PopBean items only
                     // here. If the parse throws, the exception is printed and no event is posted,
                     // so listeners receive neither a success nor an error.
                     List<PopBean> list = JSON.parseArray(data, PopBean.class);
                     postEvent(new ApiResponses.PopListResponse(list, 0, null));
                 }catch (Exception e){
                     e.printStackTrace();
                 }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                postEvent(new ApiResponses.PopListResponse(null, errorCode, errorMsg));
            }

            @Override
            public String parseResponse(String data) throws JSONException {
                Logger.logError("songlist",data);
                return data;
            }
        });
        sendRequest(request);
    }

    /**
     * 用户在线人数
     */
    public void getOnlineCount(String videoId) {
        // Only videoId identifies the room; no user id or token goes into the path.
        String path = String.format("liveroom/numberOfPeople/%1$s", videoId);
        path = path + "?vc=2.3.2&ai=Android";
        sendRequest(new ApiRequest<PeopleOnLine>(true, true, false, path,
                new JsonCallback<PeopleOnLine>() {
                    @Override
                    public void onSuccess(PeopleOnLine peopleOnLine) {
                        // The count is the raw body text taken from parseResponse and posted as a
                        // string; failure posts null instead.
                        postEvent(new ApiResponses.OnlineCount(peopleOnLine.nPeopleOnline));
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        postEvent(new ApiResponses.OnlineCount(null));
                    }

                    @Override
                    public PeopleOnLine parseResponse(String data) throws JSONException {
                        // The body is not parsed as JSON; the whole text is stored as the count.
                        PeopleOnLine peopleOnLine = new PeopleOnLine();
                        peopleOnLine.nPeopleOnline = data;
                        return peopleOnLine;
                    }
                }));

    }

    /**
     * 播间举报
     *
     * @param reportType    举报类型
     * @param reportContent 举报描述
     */
    public void reportLive(String videoId, int reportType, String reportContent) {
        // The outcome is shown as a toast rather than posted, so no subscriber is told of it.
        ApiRequest<String> request = new ApiRequest<String>(false, true, false,
                "liveroom/report", new JsonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                AppUtils.showToast(XApplication.getAppContext(), XApplication.getAppContext().getString(R.string.report_success));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e("player", "ju bao fail:" + errorMsg);
                AppUtils.showToast(XApplication.getAppContext(), errorMsg + "");
            }

            @Override
            public String parseResponse(String data) throws com.alibaba.fastjson.JSONException {
                return data;
            }
        });
        request.addParam("userId", XApplication.currentUser.getUserId());
        request.addParam("accessToken", XApplication.currentUser.getAccessToken());
        request.addParam("videoId", videoId);
        // reportType is sent as text, so 3 becomes "3".
        request.addParam("reportType", reportType + "");
        request.addParam("vc","2.3.2");
        request.addParam("ai","Android");
        // A null description is sent as an empty string, so the reportContent field is always
        // present.
        if (reportContent != null) {
            request.addParam("reportContent", reportContent);
        } else {
            request.addParam("reportContent", "");
        }
        sendRequest(request);
    }
}
