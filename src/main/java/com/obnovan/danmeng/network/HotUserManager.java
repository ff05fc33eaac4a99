/*
 * Fetches recommended users, hot star videos and searched users for the signed-in user, and
 * broadcasts each outcome as an event rather than returning it. Every method builds an ApiRequest
 * from XApplication.currentUser's id and access token. Its callback parses the body with fastjson
 * in parseResponse and then reaches onSuccess or onError, and both call the inherited postEvent.
 * The recommend calls put the paging values into the URL path, while the search calls send them
 * with addParam. A body of exactly "[]" parses to null, which is posted with code 520; a parsed
 * list is posted with code 0.
 */
package com.obnovan.danmeng.network;

import com.alibaba.fastjson.JSON;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.bean.LiveHallListVo;
import com.obnovan.danmeng.bean.UserInfo;
import com.obnovan.danmeng.util.Logger;

import java.util.List;

import org.json.JSONException;

public class HotUserManager extends BaseRepository {

    private String tag = HotUserManager.class.getSimpleName();

    private static HotUserManager instance = new HotUserManager();

    public static HotUserManager getInstance() {
        return instance;
    }

    public void getRecommendHotUserStars(int page, int count) {
        // With page 2 and count 20 this gives
        // user/recommendHotUserStar/<userId>/<accessToken>/2/20, the user values filling the %s
        // slots and the numbers the %d slots. currentUser must be set, or calling its getters
        // throws a NullPointerException.
        String path = String.format("user/recommendHotUserStar/%1$s/%2$s/%3$d/%4$d",
                XApplication.currentUser.getUserId(),
                XApplication.currentUser.getAccessToken(),
                page, count);
        // Here the version and platform tags travel in the query string, whereas the search calls
        // send the same pair as parameters.
        path = path + "?vc=2.3.2&ai=Android";
        sendRequest(new ApiRequest(true, true, false, path,
                new JsonCallback<List<UserInfo>>() {
                    @Override
                    public void onSuccess(List<UserInfo> userInfos) {
                        // A null list, which parseResponse returns for a "[]" body, is posted with
                        // code 520 instead of 0, so listeners must check the code before reading
                        // the list.
                        if (userInfos == null) {
                            postEvent(new ApiResponses.UserInfoListResponse(userInfos, 520, null));
                        } else {
                            postEvent(new ApiResponses.UserInfoListResponse(userInfos, 0, null));
                        }

                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        // Failures post the same event type with a null list, so one subscriber
                        // tells the outcomes apart by the code alone.
                        postEvent(new ApiResponses.UserInfoListResponse(null, errorCode, errorMsg));
                    }

                    @Override
                    public List<UserInfo> parseResponse(String data) throws JSONException {
                        List<UserInfo> list = null;
                        // An empty JSON array skips fastjson entirely and leaves list null.
                        if ("[]".equals(data)) {
                        } else {
                            list = JSON.parseArray(data, UserInfo.class);
                        }

                        return list;
                    }
                }));
    }

    /**
     * type picks the event class: 2 posts LiveHallListResponse and 1 posts LiveHallResponse. Any
     * other value makes every callback post nothing, though the request is still sent.
     */
    public void getRecommendHotStarVideos(int page, int count, final int type) {
        String path = String.format("video/recommend/hotStarVideo/%1$s/%2$s/%3$d/%4$d",
                XApplication.currentUser.getUserId(),
                XApplication.currentUser.getAccessToken(),
                page, count);
        path = path + "?vc=2.3.2&ai=Android";
        sendRequest(new ApiRequest(true, true, false, path,
                new JsonCallback<List<LiveHallListVo>>() {
                    @Override
                    public void onSuccess(List<LiveHallListVo> liveVideos) {
                        if (liveVideos == null) {
                            if (type == 2) {
                                postEvent(new ApiResponses.LiveHallListResponse(liveVideos, 520, null));
                            } else if (type == 1) {
                                postEvent(new ApiResponses.LiveHallResponse(liveVideos, 520, null));
                            }
                        } else {
                            if (type == 2) {
                                postEvent(new ApiResponses.LiveHallListResponse(liveVideos, 0, null));
                            } else if (type == 1) {
                                postEvent(new ApiResponses.LiveHallResponse(liveVideos, 0, null));
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        // The error text is logged before the type check, so it is logged for
                        // every type.
                        Logger.logError("erraoMsg", errorMsg);
                        if (type == 2) {
                            postEvent(new ApiResponses.LiveHallListResponse(null, errorCode, errorMsg));
                        } else if (type == 1) {
                            postEvent(new ApiResponses.LiveHallResponse(null, errorCode, errorMsg));
                        }
                    }

                    @Override
                    public List<LiveHallListVo> parseResponse(String data) throws JSONException {
                        List<LiveHallListVo> list = null;
                        if ("[]".equals(data)) {
                        } else {
                            // A non-empty body is decoded into LiveHallListVo items and also
                            // logged in full.
                            list = JSON.parseArray(data, LiveHallListVo.class);
                            Logger.logError("tuijian", data);
                        }

                        return list;
                    }
                }));
    }


    /**
     * 搜索热门主播
     */
    public void searchHotUsers(int currSize, int pageCount, String keyword) {
        // Unlike the recommend calls, the path is bare; user, keyword and paging values are added
        // as parameters after the callback is built.
        ApiRequest<List<UserInfo>> request = new ApiRequest<List<UserInfo>>(false, true, false, "user/searchHotUser",
                new JsonCallback<List<UserInfo>>() {
                    @Override
                    public void onSuccess(List<UserInfo> users) {
                        if (users == null) {
                            // The keyword is echoed in every event, success or failure, so each
                            // event carries the search it belongs to.
                            postEvent(new ApiResponses.UserInfoListResponse(users, 520, null, keyword));
                        } else {
                            postEvent(new ApiResponses.UserInfoListResponse(users, 0, null, keyword));
                        }

                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        postEvent(new ApiResponses.UserInfoListResponse(null, errorCode, errorMsg, keyword));
                    }

                    @Override
                    public List<UserInfo> parseResponse(String data) throws JSONException {

                        List<UserInfo> list = null;
                        if ("[]".equals(data)) {
                        } else {
                            list = JSON.parseArray(data, UserInfo.class);
                            Logger.logError("list", data);
                        }

                        return list;
                    }
                });
        request.addParam("userId", XApplication.currentUser.getUserId());
        request.addParam("accessToken", XApplication.currentUser.getAccessToken());
        request.addParam("keyWord", keyword);
        // currSize is sent as start, while the recommend calls send a page number inside the path.
        request.addParam("start", currSize);
        request.addParam("pageCount", pageCount);
        request.addParam("vc","2.3.2");
        request.addParam("ai","Android");
        sendRequest(request);
    }

    /**
     * 搜索热门主播秀
     */
    public void searchHotUserShows(int currSize, int pageCount, String keyword) {
        // Follows the same flow as searchHotUsers, but against user/searchHotUserShow. It posts
        // the same UserInfoListResponse type, so the event class alone does not tell the two
        // searches apart.
        ApiRequest<List<UserInfo>> request = new ApiRequest<List<UserInfo>>(false, true, false, "user/searchHotUserShow",
                new JsonCallback<List<UserInfo>>() {
                    @Override
                    public void onSuccess(List<UserInfo> users) {
                        if (users == null) {
                            postEvent(new ApiResponses.UserInfoListResponse(users, 520, null, keyword));
                        } else {
                            postEvent(new ApiResponses.UserInfoListResponse(users, 0, null, keyword));
                        }

                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        postEvent(new ApiResponses.UserInfoListResponse(null, errorCode, errorMsg, keyword));
                    }

                    @Override
                    public List<UserInfo> parseResponse(String data) throws JSONException {
                        // As in the other calls, a "[]" body yields null, and onSuccess turns that
                        // into code 520.
                        List<UserInfo> list = null;
                        if ("[]".equals(data)) {
                        } else {
                            list = JSON.parseArray(data, UserInfo.class);
                        }
                        return list;
                    }
                });
        request.addParam("userId", XApplication.currentUser.getUserId());
        request.addParam("accessToken", XApplication.currentUser.getAccessToken());
        request.addParam("keyWord", keyword);
        request.addParam("start", currSize);
        request.addParam("pageCount", pageCount);
        request.addParam("vc","2.3.2");
        request.addParam("ai","Android");
        sendRequest(request);
    }

}
