/*
 * Wraps the app's user-related server calls behind one shared instance: profiles, follow and fan
 * lists, notices, balances, uploads, payments, moderation and confirmation dialogs. Each method
 * builds a request and hands it to sendRequest from BaseRepository. A request either puts the
 * signed-in account's id and access token as the first path segments, or sends them as userId and
 * accessToken form parameters. Results never go back to the caller: anonymous callbacks turn
 * replies into event objects passed to postEvent, show toasts, or update adapters and model flags
 * in place. Several list fetches retry themselves through per-endpoint counters capped by
 * maxRetries, and boolean busy flags drop repeated follow or subscribe taps while one request is
 * still in flight. XApplication.currentUser supplies the credentials, while the static currentUser
 * field supplies the target id for profile-scoped lists and is compared with the account by
 * isSelf.
 */
package com.obnovan.danmeng.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.VideoPlayerActivity;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.adapter.UserPageListAdapter;
import com.obnovan.danmeng.bean.AppDownLoad;
import com.obnovan.danmeng.bean.JumpActionBean;
import com.obnovan.danmeng.bean.MainPageNumsVo;
import com.obnovan.danmeng.bean.TradingRequest;
import com.obnovan.danmeng.bean.User;
import com.obnovan.danmeng.bean.UserFwContent;
import com.obnovan.danmeng.bean.UserVideoInfo;
import com.obnovan.danmeng.bean.VerifyUserInfo;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.util.UserPrefs;
import com.obnovan.danmeng.wxapi.MD5Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no per-request state of its own apart from the retry counters, the busy flags and
 * followChanged. Everything else a callback needs is captured as a final parameter of the method
 * that built the request.
 */
public class UserManager extends BaseRepository {
    /**
     * Filled in by getInstance on its first call. The private constructor stops other classes from
     * creating a second copy that would carry its own counters and flags.
     */
    static UserManager instance = null;
    /**
     * Target user for the fan, focus, live-history, notice, balance and main-page URLs, and the
     * source of the uploader details in the player intent. It is separate from
     * XApplication.currentUser and must be set before those methods run, because they dereference
     * it directly.
     */
    public static User currentUser;
    /**
     * Page length for the paged list endpoints. Callers pass 1-based page numbers, so page 3
     * becomes the path segments .../2/8. fetchRecommendAppDownloads shadows this with its own
     * argument, and fetchPayRecords uses a fixed 20.
     */
    public static int pageSize = 8;

    private UserManager() {
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call, so
     * all callers share the counters and busy flags.
     */
    public static UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    /**
     * Publishes a user the caller already holds as the same CurrentUserHolder event a successful
     * fetchUserDetail produces, with no network call, so subscribers cannot tell the two sources
     * apart.
     */
    public void postUser(User data) {
        postEvent(new ApiResponses.CurrentUserHolder(data));
    }

    /**
     * Attempt counter shared by fetchUserDetail and fetchOtherUserDetail. A success in either
     * resets it to zero, and a failure in either counts toward the same limit.
     */
    private int userDetailRetries;

    /**
     * Loads one profile by focusId and publishes it as the current-user event. The path is
     * user/userDetail followed by the account id, token and focusId, then the version and platform
     * query parameters.
     */
    public void fetchUserDetail(final String focusId) {
        String url = String.format("user/userDetail/%1$s/%2$s/%3$s", XApplication.currentUser.getUserId(), XApplication.currentUser.getAccessToken(), focusId) + "?vc=2.3.2&ai=Android";

        // Across this class, the first constructor flag is true exactly where all data travels in
        // the path, and the second is true exactly where the path is relative rather than a full
        // URL.
        ApiRequest<User> request = new ApiRequest<>(true, true, false, url, new JsonCallback<User>() {
            @Override
            public void onSuccess(User dataBundle) {
                handleUser(dataBundle);
            }

            @Override
            public User parseResponse(String response) throws JSONException {
                return parseUser(response);
            }

            // Resets the shared counter whenever the transport succeeds, even for an empty body. A
            // null user, which parseUser returns for an empty response, becomes error 520 with the
            // localized failure text.
            public void handleUser(User user) {
                userDetailRetries = 0;
                if (user != null) {
                    postEvent(new ApiResponses.CurrentUserHolder(user));
                } else {
                    postEvent(new ApiResponses.BasicApiError(520, XApplication.getAppContext().getString(R.string.get_data_failure)));
                }
            }

            @Override
            public void onError(int code, String reason) {
                // Every failed attempt posts its error first and only then decides whether to
                // retry.
                postEvent(new ApiResponses.BasicApiError(code, reason));
                // With maxRetries at 3, the post-increment compares 0, 1 and 2 as below the limit
                // and re-issues the call. The fourth failure compares 3, stops, resets the counter
                // and toasts the reason. That makes four attempts and four error events in total.
                if (userDetailRetries++ < maxRetries) {
                    fetchUserDetail(focusId);
                } else {
                    userDetailRetries = 0;
                    AppUtils.showToast(XApplication.getAppContext(), reason);
                }
            }


            // An empty or null body yields null instead of a parse exception, and handleUser turns
            // that null into the 520 error. Any non-empty body goes to fastjson as a single User
            // object.
            public User parseUser(String response) throws JSONException {
                if (!TextUtils.isEmpty(response)) {
                    return JSON.parseObject(response, User.class);
                }
                return null;
            }
        });
        sendRequest(request);
    }

    /**
     * Same request, parsing and retry scheme as fetchUserDetail, but the profile is posted as
     * UserHolder. Listeners can therefore tell another user's profile apart from the current-user
     * event.
     */
    public void fetchOtherUserDetail(final String focusId) {
        String url = String.format("user/userDetail/%1$s/%2$s/%3$s", XApplication.currentUser.getUserId(), XApplication.currentUser.getAccessToken(), focusId) + "?vc=2.3.2&ai=Android";

        ApiRequest<User> request = new ApiRequest<>(true, true, false, url, new JsonCallback<User>() {
            @Override
            public void onSuccess(User dataBundle) {
                handleUser(dataBundle);
            }

            @Override
            public User parseResponse(String response) throws JSONException {
                return parseUser(response);
            }

            // Also resets the counter shared with fetchUserDetail, so a success here clears
            // failures counted by the other method.
            public void handleUser(User user) {
                userDetailRetries = 0;
                if (user != null) {
                    postEvent(new ApiResponses.UserHolder(user));
                } else {
                    postEvent(new ApiResponses.BasicApiError(520, XApplication.getAppContext().getString(R.string.get_data_failure)));
                }
            }

            @Override
            public void onError(int code, String reason) {
                postEvent(new ApiResponses.BasicApiError(code, reason));
                if (userDetailRetries++ < maxRetries) {
                    fetchOtherUserDetail(focusId);
                } else {
                    userDetailRetries = 0;
                    AppUtils.showToast(XApplication.getAppContext(), reason);
                }
            }

            public User parseUser(String response) throws JSONException {
                if (!TextUtils.isEmpty(response)) {
                    return JSON.parseObject(response, User.class);
                }
                return null;
            }
        });
        sendRequest(request);
    }


    /**
     * Loads one page of recommended apps. pageIndex goes into the path unchanged, unlike the
     * 1-based list fetches further down, and pageSize here is the argument, not the static field.
     */
    public void fetchRecommendAppDownloads(int pageIndex, int pageSize) {
        final String url = String.format("user/recommendAppDownload/%1$s/%2$s/%3$d/%4$d", XApplication.currentUser.getUserId(), XApplication.currentUser.getAccessToken(), pageIndex, pageSize) + "?vc=2.3.2&ai=Android";

        ApiRequest<List<AppDownLoad>> request = new ApiRequest<>(true, true, false, url, new JsonCallback<List<AppDownLoad>>() {
            @Override
            public void onSuccess(List<AppDownLoad> dataBundle) {
                handleAppDownloads(dataBundle);
            }

            @Override
            public List<AppDownLoad> parseResponse(String response) throws JSONException {
                return parseAppDownloads(response);
            }

            @Override
            public void onError(int code, String reason) {
                // No retry here: a failure posts an empty list response that carries the server
                // code and reason.
                postEvent(new ApiResponses.AppDownloadListResponse(null, code, reason));
            }

            // Null means the server answered with exactly "[]" (see parseAppDownloads), and that
            // case is reported with code 520. A non-empty page is reported with code 0 and no
            // reason.
            public void handleAppDownloads(List<AppDownLoad> dataBundle) {
                if (dataBundle == null) {
                    postEvent(new ApiResponses.AppDownloadListResponse(dataBundle, 520, null));
                } else {
                    postEvent(new ApiResponses.AppDownloadListResponse(dataBundle, 0, null));
                }
            }

            // Only the exact text "[]" counts as empty. A body such as "[ ]" still reaches the
            // parser, which returns an empty list that is then reported with code 0.
            public List<AppDownLoad> parseAppDownloads(String response) throws JSONException {
                if (!"[]".equals(response)) {
                    return JSON.parseArray(response, AppDownLoad.class);
                }
                return null;
            }
        });
        sendRequest(request);
    }

    /**
     * Attempt counter used only by fetchMainPageNums.
     */
    private int mainPageRetries;

    /**
     * Fetches the counters for the target user's main page. The path is the account id, the token,
     * then currentUser's id. Unlike most path requests, it adds no version or platform query
     * string.
     */
    public void fetchMainPageNums() {
        String target = "http://api.liveshow.example/appService/user/mainPageNums/" + XApplication.currentUser.getUserId();
        target += "/" + XApplication.currentUser.getAccessToken() + "/" + currentUser.getUserId();
        ApiRequest<String> request = new ApiRequest<>(true, false, false, target, new JsonCallback<String>() {
            @Override
            public void onSuccess(String dataBundle) {
                handleMainPageNums(dataBundle);
            }

            @Override
            public String parseResponse(String response) throws JSONException {
                return parseText(response);

            }

            // The counter resets before parsing, so a malformed body still counts as a success for
            // retry purposes. Parsing happens here rather than in parseResponse, so bad JSON is
            // only logged and no event follows. On success the MainPageNumsVo itself is posted,
            // not wrapped in a holder.
            public void handleMainPageNums(String dataBundle) {
                mainPageRetries = 0;
                try {
                    MainPageNumsVo numsVo = JSON.parseObject(dataBundle, MainPageNumsVo.class);
                    postEvent(numsVo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String reason) {
                // The error is posted on every failed attempt. After the limit the counter resets
                // silently, with no toast, unlike the profile fetches.
                postEvent(new ApiResponses.BasicApiError(code, reason));
                if (mainPageRetries++ < maxRetries) {
                    fetchMainPageNums();
                } else {
                    mainPageRetries = 0;
                }
            }

            public String parseText(String response) throws JSONException {
                return response;
            }
        });
        sendRequest(request);
    }

    /**
     * noticeRetries is shared by both notice-list fetches. maxRetries caps every retry loop in
     * this class. As an instance field initialised here, it is already 3 by the time the earlier
     * methods read it, because field initialisers run during construction.
     */
    private int noticeRetries, maxRetries = 3;

    /**
     * Loads the signed-in account's own notices. There is no target segment, so the offset and
     * size follow the token directly. Example: page 1 with pageSize 8 ends the path in /0/8.
     */
    public void fetchMyRecommendNotices(final int page) {
        String target = "http://api.liveshow.example/appService/recommendNotice/myRecommendNoticeList/" + XApplication.currentUser.getUserId();
        target += "/" + XApplication.currentUser.getAccessToken() + "/" + (page - 1) + "/" + pageSize;
        target = target + "?vc=2.3.2&ai=Android";
        ApiRequest<String> request = new ApiRequest<>(true, false, false, target, new JsonCallback<String>() {
            @Override
            public void onSuccess(String dataBundle) {
                handleNotices(dataBundle);
            }

            @Override
            public String parseResponse(String response) throws JSONException {
                return parseText(response);
            }

            // Builds each UserFwContent by hand with org.json. getString, getLong and getInt throw
            // when a key is missing or of the wrong type, so one bad item sends the whole page to
            // the catch, which posts an empty holder with type -1 and page 0. On success the
            // holder carries type 3, the same number fetchListByType uses for this list, together
            // with the requested page.
            public void handleNotices(String dataBundle) {
                noticeRetries = 0;
                List<UserFwContent> list = new ArrayList<>();
                try {
                    JSONArray jsonArr = new JSONArray(dataBundle);
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject jsonObj = jsonArr.getJSONObject(i);
                        UserFwContent content = new UserFwContent();
                        content.setUserId(jsonObj.getString("userId"));
                        content.setContentId(jsonObj.getString("contentId"));
                        content.setTitle(jsonObj.getString("title"));
                        content.setContentBG(jsonObj.getString("contentBG"));
                        content.setSummary(jsonObj.getString("summary"));
                        content.setStartTime(jsonObj.getLong("startTime"));
                        content.setVerifyState(jsonObj.getInt("verifyState"));
                        content.setSubscribeNum(jsonObj.getInt("subscribeNum"));
                        list.add(content);
                    }
                    postEvent(new ApiResponses.RawListHolder(list, 3, page));
                } catch (Exception e) {
                    postEvent(new ApiResponses.RawListHolder(null, -1, 0));
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String reason) {
                // Unlike the profile fetches, intermediate failures post nothing. Only after the
                // fourth failed attempt does the list receive the -1 holder, and the shared
                // counter returns to zero.
                if (noticeRetries++ < maxRetries) {
                    fetchMyRecommendNotices(page);
                } else {
                    noticeRetries = 0;
                    postEvent(new ApiResponses.RawListHolder(null, -1, 0));
                }
            }

            public String parseText(String response) throws JSONException {
                return response;
            }
        });
        sendRequest(request);
    }

    /**
     * Fetches the entries subscribed under targetId in one request by asking for offset 0 and size
     * 20000, so there is no paging. The token argument is never sent; it is carried back in the
     * StringListHolder so the caller can match the reply to its request.
     */
    public void fetchSubscribeList(final String targetId, final String token) {
        String target = "http://api.liveshow.example/appService/recommendNotice/subscribeList/" + XApplication.currentUser.getUserId();
        target += "/" + XApplication.currentUser.getAccessToken() + "/" + targetId + "/0/20000";
        target = target + "?vc=2.3.2&ai=Android";
        ApiRequest<String> request = new ApiRequest<>(true, false, false, target, new JsonCallback<String>() {
            @Override
            public void onSuccess(String dataBundle) {
                handleNames(dataBundle);
            }

            @Override
            public String parseResponse(String response) throws JSONException {
                return parseText(response);
            }

            // Each array element is read as a string. A parse error stops the loop but still posts
            // the names read before it, so a malformed body yields a short or empty list rather
            // than an error.
            public void handleNames(String dataBundle) {
                List<String> names = new ArrayList<>();
                try {
                    JSONArray jsonArr = new JSONArray(dataBundle);
                    for (int i = 0; i < jsonArr.length(); i++) {
                        names.add(jsonArr.getString(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                postEvent(new ApiResponses.StringListHolder(names, token));
            }

            // Failures are swallowed: no event and no retry, so a listener waiting for
            // StringListHolder receives nothing.
            @Override
            public void onError(int code, String reason) {
            }

            public String parseText(String response) throws JSONException {
                return response;
            }
        });
        sendRequest(request);
    }

    /**
     * Loads the notices of the target user rather than the account. The path inserts currentUser's
     * id before the offset and size, and the method shares noticeRetries with
     * fetchMyRecommendNotices.
     */
    public void fetchRecommendNotices(final int page) {
        String target = "http://api.liveshow.example/appService/recommendNotice/recommendNoticeList/" + XApplication.currentUser.getUserId();
        target += "/" + XApplication.currentUser.getAccessToken() + "/" + UserManager.currentUser.getUserId() + "/" + (page - 1) + "/" + pageSize;
        target = target + "?vc=2.3.2&ai=Android";
        ApiRequest<String> request = new ApiRequest<>(true, false, false, target, new JsonCallback<String>() {
            @Override
            public void onSuccess(String dataBundle) {
                handleNotices(dataBundle);
            }

            @Override
            public String parseResponse(String response) throws JSONException {
                return parseText(response);
            }

            // Same field-by-field mapping and the same all-or-nothing failure as the own-notice
            // list. Only the holder type differs: 4 here, again matching fetchListByType.
            public void handleNotices(String dataBundle) {
                noticeRetries = 0;
                List<UserFwContent> list = new ArrayList<>();
                try {
                    JSONArray jsonArr = new JSONArray(dataBundle);
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject jsonObj = jsonArr.getJSONObject(i);
                        UserFwContent content = new UserFwContent();
                        content.setUserId(jsonObj.getString("userId"));
                        content.setContentId(jsonObj.getString("contentId"));
                        content.setTitle(jsonObj.getString("title"));
                        content.setContentBG(jsonObj.getString("contentBG"));
                        content.setSummary(jsonObj.getString("summary"));
                        content.setStartTime(jsonObj.getLong("startTime"));
                        content.setVerifyState(jsonObj.getInt("verifyState"));
                        content.setSubscribeNum(jsonObj.getInt("subscribeNum"));
                        list.add(content);
                    }
                    postEvent(new ApiResponses.RawListHolder(list, 4, page));
                } catch (Exception e) {
                    postEvent(new ApiResponses.RawListHolder(null, -1, 0));
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String reason) {
                if (noticeRetries++ < maxRetries) {
                    fetchRecommendNotices(page);
                } else {
                    noticeRetries = 0;
                    postEvent(new ApiResponses.RawListHolder(null, -1, 0));
                }
            }

            public String parseText(String response) throws JSONException {
                return response;
            }
        });
        sendRequest(request);

    }

    /**
     * Attempt counter used only by fetchFocusList.
     */
    private int focusRetries;

    /**
     * Loads one page of the users the target user follows. The result is tagged type 1 and carries
     * the 1-based page the caller asked for.
     */
    public void fetchFocusList(final int page) {
        String target = "http://api.liveshow.example/appService/user/focuslist/" + XApplication.currentUser.getUserId();
        target += "/" + XApplication.currentUser.getAccessToken() + "/" + UserManager.currentUser.getUserId() + "/" + (page - 1) + "/" + pageSize;
        target = target + "?vc=2.3.2&ai=Android";
        ApiRequest<String> request = new ApiRequest<String>(true, false, false, target, new JsonCallback<String>() {
            @Override
            public void onSuccess(String dataBundle) {
                handleList(dataBundle);
            }

            @Override
            public String parseResponse(String response) throws JSONException {
                return parseText(response);
            }

            // fastjson parses the body here without a try block, so a malformed body raises out of
            // this callback instead of posting the -1 holder. An empty array yields an empty list
            // tagged with the page.
            public void handleList(String dataBundle) {
                focusRetries = 0;
                List<User> list = JSON.parseArray(dataBundle, User.class);
                postEvent(new ApiResponses.RawListHolder(list, 1, page));
            }

            @Override
            public void onError(int code, String reason) {
                if (focusRetries++ < maxRetries) {
                    fetchFocusList(page);
                } else {
                    focusRetries = 0;
                    postEvent(new ApiResponses.RawListHolder(null, -1, 0));
                }
            }

            public String parseText(String response) throws JSONException {
                return response;
            }
        });
        sendRequest(request);
    }

    /**
     * attentionBusy guards the three follow methods, and sendFeedback also clears it.
     * subscribeBusy guards subscribeContent. A call made while its flag is set returns at once
     * with no request and no event. The unfollow dialogs neither check nor set these flags.
     */
    private boolean attentionBusy, subscribeBusy;

    /**
     * Sends the caller's action value for focusId and reports the outcome with the list position,
     * user id and view, so the caller can update that row. This is the only request in the class
     * whose third constructor flag is true.
     */
    public void followUser(final int position, final String userId, final String focusId, int action, final View view) {
        if (attentionBusy)
            return;
        attentionBusy = true;
        ApiRequest<String> request = new ApiRequest<String>(false, true, true, "user/attentionUser", new JsonCallback<String>() {
            @Override
            public void onSuccess(String dataBundle) {
                handleSuccess(dataBundle);
            }

            @Override
            public String parseResponse(String response) throws JSONException {
                return parseText(response);
            }

            // Success posts a positive response with code 0 and no reason, marks followChanged for
            // later readers, and frees the guard so the next tap is accepted.
            public void handleSuccess(String dataBundle) {
                postEvent(new ApiResponses.ViewActionResponse(true, position, userId, 0, null, view));
                followChanged = true;
                attentionBusy = false;
            }

            @Override
            public void onError(int code, String reason) {
                // Failure reuses the same response type with the server code and reason, and still
                // frees the guard. Without that reset, every later follow attempt would return
                // early.
                postEvent(new ApiResponses.ViewActionResponse(false, position, userId, code, reason, view));
                attentionBusy = false;
            }

            public String parseText(String response) throws JSONException {
                return response;
            }
        });
        request.addParam("userId", XApplication.currentUser.getUserId());
        request.addParam("accessToken", XApplication.currentUser.getAccessToken());
        request.addParam("passivityFocusId", focusId);
        request.addParam("action", action);
        request.addParam("vc", "2.3.2");
        request.addParam("ai", "Android");
        sendRequest(request);
    }

    /**
     * Always sends action "1" for focusId, whereas the unfollow dialogs send "2". Success posts
     * FollowSuccess and marks followChanged, while failure only toasts the server's reason.
     */
    public void followUserById(final String focusId) {
        if (attentionBusy)
            return;
        attentionBusy = true;
        ApiRequest<String> request = new ApiRequest<String>(false, true, false, "user/attentionUser", new JsonCallback<String>() {
            @Override
            public void onSuccess(String dataBundle) {
                handleSuccess(dataBundle);
            }

            @Override
            public String parseResponse(String response) throws JSONException {
                return parseText(response);
            }

            public void handleSuccess(String dataBundle) {
                attentionBusy = false;
                followChanged = true;
                postEvent(new ApiResponses.FollowSuccess());
            }

            @Override
            public void onError(int code, String reason) {
                AppUtils.showToast(XApplication.getAppContext(), reason);
                attentionBusy = false;
            }

            public String parseText(String response) throws JSONException {
                return response;
            }
        });
        request.addParam("userId", XApplication.currentUser.getUserId());
        request.addParam("accessToken", XApplication.currentUser.getAccessToken());
        request.addParam("passivityFocusId", focusId);
        request.addParam("action", "1");
        request.addParam("vc", "2.3.2");
        request.addParam("ai", "Android");
        sendRequest(request);
    }

    /**
     * Follows a user shown in a list and updates that row in place: user.attention becomes true
     * and the adapter redraws. ListFollowChanged(1) then mirrors the -1 that
     * showUnfollowUserDialog posts. The user's own id is sent as passivityFocusId, and
     * followChanged is not touched.
     */
    public void followUserInList(final User user, final BaseAdapter adapter) {
        if (attentionBusy) {
            return;
        }
        attentionBusy = true;
        ApiRequest<String> request = new ApiRequest<String>(false, true, false, "user/attentionUser", new JsonCallback<String>() {
            @Override
            public void onSuccess(String dataBundle) {
                handleSuccess(dataBundle);
            }

            @Override
            public String parseResponse(String response) throws JSONException {
                return parseText(response);
            }

            public void handleSuccess(String dataBundle) {
                attentionBusy = false;
                user.attention = true;
                adapter.notifyDataSetChanged();
                postEvent(new ApiResponses.ListFollowChanged(1));
            }

            @Override
            public void onError(int code, String reason) {
                // Failure shows a fixed localized message rather than the server reason, and posts
                // no event.
                AppUtils.showToast(XApplication.getAppContext(), XApplication.getAppContext().getString(R.string.tip_follow_fail));
                attentionBusy = false;
            }

            public String parseText(String response) throws JSONException {
                return response;
            }
        });
        request.addParam("userId", XApplication.currentUser.getUserId());
        request.addParam("accessToken", XApplication.currentUser.getAccessToken());
        request.addParam("passivityFocusId", user.getUserId());
        request.addParam("action", "1");
        request.addParam("vc", "2.3.2");
        request.addParam("ai", "Android");
        sendRequest(request);
    }

    /**
     * Subscribes to a notice by its contentId. Success marks content.subscribe and refreshes the
     * adapter but posts no event, so only that list reflects the change. Failure toasts a fixed
     * message.
     */
    public void subscribeContent(final UserFwContent content, final String openId, final BaseAdapter adapter) {
        if (subscribeBusy) {
            return;
        }
        subscribeBusy = true;
        ApiRequest<String> request = new ApiRequest<String>(false, true, false, "recommendNotice/subscribe", new JsonCallback<String>() {
            @Override
            public void onSuccess(String dataBundle) {
                handleSuccess(dataBundle);
            }

            @Override
            public String parseResponse(String response) throws JSONException {
                return parseText(response);
            }

            public void handleSuccess(String dataBundle) {
                subscribeBusy = false;
                content.subscribe = true;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int code, String reason) {
                AppUtils.showToast(XApplication.getAppContext(), XApplication.getAppContext().getString(R.string.tip_dingyue_fail));
                subscribeBusy = false;
            }

            public String parseText(String response) throws JSONException {
                return response;
            }
        });
        request.addParam("userId", XApplication.currentUser.getUserId());
        request.addParam("accessToken", XApplication.currentUser.getAccessToken());
        request.addParam("contentId", content.getContentId());
        request.addParam("vc", "2.3.2");
        request.addParam("ai", "Android");
        sendRequest(request);
    }

    /**
     * Asks for confirmation and, only when the user confirms, sends action "2" for focusId. The
     * request does not go through attentionBusy, so each confirmation sends its own request.
     */
    public void showUnfollowDialog(Context context, final String focusId) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.tip_tip)
                .setMessage(R.string.tip_cancel_follow)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ApiRequest<String> request = new ApiRequest<String>(false, true, false, "user/attentionUser", new JsonCallback<String>() {
                            @Override
                            public void onSuccess(String dataBundle) {
                                handleSuccess(dataBundle);
                            }

                            @Override
                            public String parseResponse(String response) throws JSONException {
                                return parseText(response);
                            }

                            // Success marks followChanged and posts UnfollowSuccess. Failure both
                            // toasts a fixed message and posts the server error.
                            public void handleSuccess(String dataBundle) {
                                followChanged = true;
                                postEvent(new ApiResponses.UnfollowSuccess());
                            }

                            @Override
                            public void onError(int code, String reason) {
                                AppUtils.showToast(XApplication.getAppContext(), XApplication.getAppContext().getString(R.string.tip_cancel_follow_fail));
                                postEvent(new ApiResponses.BasicApiError(code, reason));
                            }

                            public String parseText(String response) throws JSONException {
                                return response;
                            }
                        });
                        request.addParam("userId", XApplication.currentUser.getUserId());
                        request.addParam("accessToken", XApplication.currentUser.getAccessToken());
                        request.addParam("passivityFocusId", focusId);
                        request.addParam("action", "2");
                        request.addParam("vc", "2.3.2");
                        request.addParam("ai", "Android");
                        sendRequest(request);
                    }
                })
                .setNegativeButton(XApplication.getAppContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    // The empty cancel listener leaves only the dialog's own dismissal; no request
                    // is built.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * List version of the unfollow dialog. Success clears user.attention, redraws the adapter and
     * posts ListFollowChanged(-1), the counterpart of the +1 from followUserInList. It does not
     * set followChanged.
     */
    public void showUnfollowUserDialog(Context context, final User user, final BaseAdapter adapter) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.tip_tip)
                .setMessage(R.string.tip_cancel_follow)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ApiRequest<String> request = new ApiRequest<String>(false, true, false, "user/attentionUser", new JsonCallback<String>() {
                            @Override
                            public void onSuccess(String dataBundle) {
                                handleSuccess(dataBundle);
                            }

                            @Override
                            public String parseResponse(String response) throws JSONException {
                                return parseText(response);
                            }

                            public void handleSuccess(String dataBundle) {
                                user.attention = false;
                                adapter.notifyDataSetChanged();
                                postEvent(new ApiResponses.ListFollowChanged(-1));
                            }

                            @Override
                            public void onError(int code, String reason) {
                                AppUtils.showToast(XApplication.getAppContext(), XApplication.getAppContext().getString(R.string.tip_cancel_follow_fail));
                                postEvent(new ApiResponses.BasicApiError(code, reason));
                            }

                            public String parseText(String response) throws JSONException {
                                return response;
                            }
                        });
                        request.addParam("userId", XApplication.currentUser.getUserId());
                        request.addParam("accessToken", XApplication.currentUser.getAccessToken());
                        request.addParam("passivityFocusId", user.getUserId());
                        request.addParam("action", "2");
                        request.addParam("vc", "2.3.2");
                        request.addParam("ai", "Android");
                        sendRequest(request);

                    }
                })
                .setNegativeButton(XApplication.getAppContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * Confirms, then cancels the subscription by contentId. Success clears content.subscribe,
     * toasts and redraws the adapter. Failure toasts and posts the error, and there is no busy
     * guard.
     */
    public void showCancelSubscribeDialog(Context context, final UserFwContent content, final String openId, final BaseAdapter adapter) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.tip_tip)
                .setMessage(R.string.tip_cancel_dingyue)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ApiRequest<String> request = new ApiRequest<String>(false, true, false, "recommendNotice/cancelSubscribe", new JsonCallback<String>() {
                            @Override
                            public void onSuccess(String dataBundle) {
                                handleSuccess(dataBundle);
                            }

                            @Override
                            public String parseResponse(String response) throws JSONException {
                                return parseText(response);
                            }

                            public void handleSuccess(String dataBundle) {
                                content.subscribe = false;
                                AppUtils.showToast(XApplication.getAppContext(), XApplication.getAppContext().getString(R.string.tip_have_been_cancel_dingyue));
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onError(int code, String reason) {
                                AppUtils.showToast(XApplication.getAppContext(), XApplication.getAppContext().getString(R.string.tip_cancel_dingyue_fail));
                                postEvent(new ApiResponses.BasicApiError(code, reason));
                            }

                            public String parseText(String response) throws JSONException {
                                return response;
                            }
                        });
                        request.addParam("userId", XApplication.currentUser.getUserId());
                        request.addParam("accessToken", XApplication.currentUser.getAccessToken());
                        request.addParam("contentId", content.getContentId());
                        request.addParam("vc", "2.3.2");
                        request.addParam("ai", "Android");
                        sendRequest(request);
                    }
                })
                .setNegativeButton(XApplication.getAppContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * Attempt counter used only by fetchFansList.
     */
    private int fansRetries;

    /**
     * Loads one page of the target user's followers. Parsing and retries work as in
     * fetchFocusList, and the result is tagged type 2.
     */
    public void fetchFansList(final int page) {
        String target = "http://api.liveshow.example/appService/user/fanslist/" + XApplication.currentUser.getUserId();
        target += "/" + XApplication.currentUser.getAccessToken() + "/" + UserManager.currentUser.getUserId() + "/" + (page - 1) + "/" + pageSize;
        target = target + "?vc=2.3.2&ai=Android";
        ApiRequest<String> request = new ApiRequest<String>(true, false, false, target, new JsonCallback<String>() {
            @Override
            public void onSuccess(String dataBundle) {
                handleList(dataBundle);
            }

            @Override
            public String parseResponse(String response) throws JSONException {
                return parseText(response);
            }

            public void handleList(String dataBundle) {
                fansRetries = 0;
                List<User> list = JSON.parseArray(dataBundle, User.class);
                postEvent(new ApiResponses.RawListHolder(list, 2, page));
            }

            @Override
            public void onError(int code, String reason) {
                if (fansRetries++ < maxRetries) {
                    fetchFansList(page);
                } else {
                    fansRetries = 0;
                    postEvent(new ApiResponses.RawListHolder(null, -1, 0));
                }
            }

            public String parseText(String response) throws JSONException {
                return response;
            }
        });
        sendRequest(request);
    }

    /**
     * Attempt counter used only by fetchLiveHistory.
     */
    private int liveHistoryRetries;

    /**
     * Loads the target user's past broadcasts as UserVideoInfo, tagged type 0. Types 0 and 5 of
     * fetchListByType both end up here.
     */
    public void fetchLiveHistory(final int page) {
        String target = "http://api.liveshow.example/appService/live/livehistory/" + XApplication.currentUser.getUserId();
        target += "/" + XApplication.currentUser.getAccessToken() + "/" + UserManager.currentUser.getUserId() + "/" + (page - 1) + "/" + pageSize;
        target = target + "?vc=2.3.2&ai=Android";
        ApiRequest<String> request = new ApiRequest<String>(true, false, false, target, new JsonCallback<String>() {
            @Override
            public void onSuccess(String dataBundle) {
                handleHistory(dataBundle);
            }

            @Override
            public String parseResponse(String response) throws JSONException {
                return parseText(response);
            }

            public void handleHistory(String dataBundle) {
                liveHistoryRetries = 0;
                try {
                    // Building an org.json array first throws for anything that is not a JSON
                    // array. That sends objects or plain text to the catch and its -1 holder
                    // before fastjson sees them.
                    new JSONArray(dataBundle);
                    List<UserVideoInfo> list = JSON.parseArray(dataBundle, UserVideoInfo.class);
                    postEvent(new ApiResponses.RawListHolder(list, 0, page));
                } catch (Exception e) {
                    postEvent(new ApiResponses.RawListHolder(null, -1, 0));
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String reason) {
                // The error is posted on every failed attempt. After the fourth failure, the empty
                // -1 holder is posted as well.
                postEvent(new ApiResponses.BasicApiError(code, reason));
                if (liveHistoryRetries++ < maxRetries) {
                    fetchLiveHistory(page);
                } else {
                    liveHistoryRetries = 0;
                    postEvent(new ApiResponses.RawListHolder(null, -1, 0));
                }
            }

            public String parseText(String response) throws JSONException {
                return response;
            }
        });
        sendRequest(request);
    }

    /**
     * Dispatches a list type to its fetch. Each type number equals the tag that fetch writes into
     * its RawListHolder, except 5, which reuses live history and so comes back tagged 0. Example:
     * fetchListByType(2, 1) loads fans at offset 0 and posts RawListHolder(list, 2, 1). Any other
     * type does nothing.
     */
    public void fetchListByType(int type, int page) {
        switch (type) {
            case 0:
                fetchLiveHistory(page);
                break;
            case 1:
                fetchFocusList(page);
                break;
            case 2:
                fetchFansList(page);
                break;
            case 3:
                fetchMyRecommendNotices(page);
                break;
            case 4:
                fetchRecommendNotices(page);
                break;
            case 5:
                fetchLiveHistory(page);
                break;
        }
    }

    /**
     * Reads the target user's balance and posts it inside a User wrapped in UserDataHolder. There
     * is no retry; transport errors are posted as they are, and parse failures become a toast.
     */
    public void fetchBalance() {
        String target = "http://api.liveshow.example/appService/trade/balance/" + XApplication.currentUser.getUserId();
        target += "/" + XApplication.currentUser.getAccessToken() + "/" + currentUser.getUserId();
        target = target + "?vc=2.3.2&ai=Android";
        ApiRequest<String> request = new ApiRequest<String>(true, false, false, target, new JsonCallback<String>() {
            @Override
            public void onSuccess(String dataBundle) {
                handleBalance(dataBundle);
            }

            @Override
            public String parseResponse(String response) throws JSONException {
                return parseText(response);
            }

            public void handleBalance(String dataBundle) {
                try {
                    User data = JSON.parseObject(dataBundle, User.class);
                    postEvent(new ApiResponses.UserDataHolder(data));
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.showToast(XApplication.getAppContext(), XApplication.getAppContext().getString(R.string.tip_get_money_fail));
                }
            }

            @Override
            public void onError(int code, String reason) {
                postEvent(new ApiResponses.BasicApiError(code, reason));
            }

            public String parseText(String response) throws JSONException {
                return response;
            }
        });
        sendRequest(request);
    }

    /**
     * Same balance endpoint for an explicit id. The result is posted as UserInfoHolder, so
     * listeners can keep it apart from fetchBalance's UserDataHolder.
     */
    public void fetchBalanceById(final String id) {
        String target = "http://api.liveshow.example/appService/trade/balance/" + XApplication.currentUser.getUserId();
        target += "/" + XApplication.currentUser.getAccessToken() + "/" + id;
        target = target + "?vc=2.3.2&ai=Android";
        ApiRequest<String> request = new ApiRequest<String>(true, false, false, target, new JsonCallback<String>() {
            @Override
            public void onSuccess(String dataBundle) {
                handleBalance(dataBundle);
            }

            @Override
            public String parseResponse(String response) throws JSONException {
                return parseText(response);
            }

            public void handleBalance(String dataBundle) {
                try {
                    User user = JSON.parseObject(dataBundle, User.class);
                    postEvent(new ApiResponses.UserInfoHolder(user));
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.showToast(XApplication.getAppContext(), XApplication.getAppContext().getString(R.string.tip_get_money_fail));
                }
            }

            @Override
            public void onError(int code, String reason) {
                postEvent(new ApiResponses.BasicApiError(code, reason));
            }

            public String parseText(String response) throws JSONException {
                return response;
            }
        });
        sendRequest(request);
    }

    /**
     * Multipart upload. files maps the form field headPic to a local file path, and
     * requestFromServer receives that field name separately. The device IMEI, an SMS id and the
     * SMS code travel with the image as ordinary parameters.
     */
    public void uploadIdCard(String path, String smsId, String smsCode) {
        HashMap<String, String> files = new HashMap<>();
        files.put("headPic", path);
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", XApplication.currentUser.getUserId());
        params.put("accessToken", XApplication.currentUser.getAccessToken());
        params.put("IMEI", XApplication.currentUser.getImei());
        params.put("smsId", smsId);
        params.put("smsCode", smsCode);
        params.put("vc", "2.3.2");
        params.put("ai", "Android");
        requestFromServer("user/uploadIdCardToVerify", "headPic", files, params, new TextCallback() {
            @Override
            public void onSuccess(String dataBundle) {
                // The reply body carries its own code and msg, which are forwarded as they are. A
                // body missing either field, or not valid JSON, is only logged and posts nothing.
                JSONObject js;
                try {
                    js = new JSONObject(dataBundle);
                    String message = js.getString("msg");
                    int code = js.getInt("code");
                    postEvent(new ApiResponses.IdCardUploadResult(code, message));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(int code, String reason) {
                // A transport failure produces the same result event, filled with the failure code
                // and reason instead of the body's fields.
                postEvent(new ApiResponses.IdCardUploadResult(code, reason));
            }
        });

    }

    /**
     * Uploads a new avatar. On success it stores the returned iconUrl in the account, posts it,
     * and then saves the account through UserPrefs so the new icon survives a restart.
     */
    public void uploadHeadPic(final String path) {
        HashMap<String, String> files = new HashMap<>();
        files.put("headPic", path);
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", XApplication.currentUser.getUserId());
        params.put("accessToken", XApplication.currentUser.getAccessToken());
        params.put("vc", "2.3.2");
        params.put("ai", "Android");
        requestFromServer("user/modifyheadpic", "headPic", files, params, new TextCallback() {
            @Override
            public void onSuccess(String dataBundle) {
                try {
                    JSONObject jo = new JSONObject(dataBundle);
                    // jo.get returns the value with its JSON type, so the comparison with "200"
                    // holds only when code arrives as a string. Any other code falls through to
                    // the empty result below, and so does a body without object.iconUrl, because
                    // getJSONObject and getString throw into the catch.
                    if ("200".equals(jo.get("code"))) {
                        String iconUrl = jo.getJSONObject("object").getString("iconUrl");
                        XApplication.currentUser.setIconUrl(iconUrl);
                        postEvent(new ApiResponses.HeadPicResult(iconUrl));
                        UserPrefs.saveUser(XApplication.currentUser);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached for any other code or a malformed body. It posts the same no-argument
                // HeadPicResult that onError posts, so listeners see one outcome for both paths.
                postEvent(new ApiResponses.HeadPicResult());
            }

            @Override
            public void onError(int code, String reason) {
                postEvent(new ApiResponses.HeadPicResult());
            }
        });

    }

    /**
     * Sends the edited nickname, notice word and sex together with the account's current job. The
     * in-memory account is changed only after the server accepts the edit.
     */
    public void updateUserInfo(final String nickName, final String noticeWord, final String sex) {
        ApiRequest<String> request = new ApiRequest<String>(false, false, false, "http://api.liveshow.example/appService/user/updateuserinfor", new JsonCallback<String>() {
            @Override
            public void onSuccess(String dataBundle) {
                handleSuccess(dataBundle);
            }

            @Override
            public String parseResponse(String response) throws JSONException {
                return parseText(response);
            }

            public void handleSuccess(String dataBundle) {
                AppUtils.showToast(XApplication.getAppContext(), XApplication.getAppContext().getString(R.string.tip_descript_update_success));
                XApplication.currentUser.setNickName(nickName);
                XApplication.currentUser.setNoticeWord(noticeWord);
                // A null sex leaves the stored value unchanged. A given value must be a decimal
                // integer such as "1"; otherwise Integer.parseInt throws inside this callback,
                // after the nickname and notice word have already been set.
                if (sex != null) {
                    XApplication.currentUser.setSex(Integer.parseInt(sex));
                }
                // Saved only after every field has been applied, so the persisted copy matches
                // memory before UserInfoUpdated goes out.
                UserPrefs.saveUser(XApplication.currentUser);
                postEvent(new ApiResponses.UserInfoUpdated());
            }

            @Override
            public void onError(int code, String reason) {
                postEvent(new ApiResponses.UserInfoUpdateFailed());
                AppUtils.showToast(XApplication.getAppContext(), XApplication.getAppContext().getString(R.string.tip_update_fail));
            }

            public String parseText(String response) throws JSONException {
                return response;
            }
        });
        request.addParam("userId", XApplication.currentUser.getUserId());
        request.addParam("accessToken", XApplication.currentUser.getAccessToken());
        request.addParam("nickName", nickName);
        request.addParam("noticeWord", noticeWord);
        request.addParam("job", XApplication.currentUser.getJob());
        request.addParam("sex", sex);
        request.addParam("vc", "2.3.2");
        request.addParam("ai", "Android");
        sendRequest(request);
    }

    /**
     * Pages trading records. page goes into the path as passed (not minus one), followed by the
     * fixed size 20 and then source. Example: source 1 and page 0 end the path in /0/20/1.
     */
    public void fetchPayRecords(final int source, final int page) {
        String target = "http://api.liveshow.example/appService/trade/payquery/" + XApplication.currentUser.getUserId();
        target += "/" + XApplication.currentUser.getAccessToken() + "/" + page + "/" + 20;
        target = target + "/" + source + "?vc=2.3.2&ai=Android";
        ApiRequest<String> request = new ApiRequest<>(true, false, false, target, new JsonCallback<String>() {
            @Override
            public void onSuccess(String dataBundle) {
                handleRecords(dataBundle);
            }

            @Override
            public String parseResponse(String response) throws JSONException {
                return parseText(response);
            }

            // A parse failure is only logged, so no TradingRequestListHolder reaches listeners.
            // Transport errors, by contrast, are posted.
            public void handleRecords(String dataBundle) {
                try {
                    List<TradingRequest> list = JSON.parseArray(dataBundle, TradingRequest.class);
                    postEvent(new ApiResponses.TradingRequestListHolder(list));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String reason) {
                postEvent(new ApiResponses.BasicApiError(code, reason));
            }

            public String parseText(String response) throws JSONException {
                return response;
            }
        });
        sendRequest(request);
    }

    /**
     * True when the target user is the signed-in account. The check is equals on the account's id,
     * so the account, its id and the target user must all be non-null.
     */
    public boolean isSelf() {
        return XApplication.currentUser.getUserId().equals(currentUser.getUserId());
    }

    /**
     * Opens VideoPlayerActivity in playback mode for one stored video, starting at position 0. The
     * HLS path, ids, ad fields, snapshot and enter count come from the video, while the icon,
     * nickname and sex come from the static target user.
     */
    private void playVideoPlayback(Context context, UserVideoInfo video, int signle) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("videoPath", video.getHLSPlaybackURLs());
        intent.putExtra("userid", video.getUserId());
        intent.putExtra("usericon", currentUser.getIconUrl());
        intent.putExtra("userNickName", currentUser.getNickName());
        intent.putExtra("timestart", 0);
        intent.putExtra("videoid", video.getVideoId());
        intent.putExtra("type", "playback");
        intent.putExtra("ad_bg", video.getAdBG());
        intent.putExtra("ad_click", video.getAdRelationUrl());
        intent.putExtra("video_thumb", video.getSnapShotTargetUrl());
        intent.putExtra("enters", video.getEnterManTime());
        intent.putExtra("sex", currentUser.getSex());
        AppUtils.startActivitySafely(context, intent);
    }

    /**
     * Sends the feedback text and the contact details, with the account's nickname as loginName.
     * Success posts FeedbackSent and shows a toast; failure shows a toast only.
     */
    public void sendFeedback(String content, String contact) {
        ApiRequest<String> request = new ApiRequest<String>(false, true, false, "user/feedback", new JsonCallback<String>() {
            @Override
            public void onSuccess(String dataBundle) {
                handleSuccess(dataBundle);
            }

            @Override
            public String parseResponse(String response) throws JSONException {
                return parseText(response);
            }

            public void handleSuccess(String dataBundle) {
                // Either outcome of this request also clears attentionBusy.
                attentionBusy = false;
                postEvent(new ApiResponses.FeedbackSent());
                AppUtils.showToast(XApplication.getAppContext(), XApplication.getAppContext().getString(R.string.propose_success));
            }

            @Override
            public void onError(int code, String reason) {
                AppUtils.showToast(XApplication.getAppContext(), XApplication.getAppContext().getString(R.string.propose_fail));
                attentionBusy = false;
            }

            public String parseText(String response) throws JSONException {
                return response;
            }
        });
        request.addParam("userId", XApplication.currentUser.getUserId());
        request.addParam("accessToken", XApplication.currentUser.getAccessToken());
        request.addParam("feedbackContent", content);
        request.addParam("contactInfo", contact);
        request.addParam("loginName", XApplication.currentUser.getNickName());
        request.addParam("vc", "2.3.2");
        request.addParam("ai", "Android");
        sendRequest(request);
    }

    /**
     * Confirms, then deletes a notice by contentId. Success removes the item from the given
     * adapter, redraws it and posts NoticeDeleted; failure toasts and posts the error.
     */
    public void showDeleteContentDialog(Context context, final UserFwContent content, final UserPageListAdapter adapter) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.tip_tip)
                .setMessage(context.getString(R.string.delete_Trailer))
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ApiRequest<String> request = new ApiRequest<String>(false, false, false, "http://api.liveshow.example/appService/recommendNotice/delete", new JsonCallback<String>() {
                            @Override
                            public void onSuccess(String dataBundle) {
                                handleSuccess(dataBundle);
                            }

                            @Override
                            public String parseResponse(String response) throws JSONException {
                                return parseText(response);
                            }

                            public void handleSuccess(String dataBundle) {
                                adapter.removeItem(content);
                                adapter.notifyDataSetChanged();
                                postEvent(new ApiResponses.NoticeDeleted());
                            }

                            @Override
                            public void onError(int code, String reason) {
                                AppUtils.showToast(XApplication.getAppContext(), XApplication.getAppContext().getString(R.string.tip_del_fail));
                                postEvent(new ApiResponses.BasicApiError(code, reason));
                            }

                            public String parseText(String response) throws JSONException {
                                return response;
                            }
                        });
                        request.addParam("userId", XApplication.currentUser.getUserId());
                        request.addParam("accessToken", XApplication.currentUser.getAccessToken());
                        request.addParam("contentId", content.getContentId());
                        request.addParam("vc", "2.3.2");
                        request.addParam("ai", "Android");
                        sendRequest(request);

                    }
                }).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();

    }

    /**
     * Deletes a video by id through a path request. Success removes it from the given adapter,
     * redraws, toasts with the caller's context and posts VideoDeleted.
     */
    public void showDeleteVideoDialog(final Context context, final UserVideoInfo video, final UserPageListAdapter adapter) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.tip_tip)
                .setMessage(R.string.me_video_del)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String target = "http://api.liveshow.example/appService/live/deleteVideo/" + XApplication.currentUser.getUserId();
                        target += "/" + XApplication.currentUser.getAccessToken() + "/" + video.getVideoId();
                        target = target + "?vc=2.3.2&ai=Android";
                        ApiRequest<String> request = new ApiRequest<String>(true, false, false, target, new JsonCallback<String>() {
                            @Override
                            public void onSuccess(String dataBundle) {
                                handleSuccess(dataBundle);
                            }

                            @Override
                            public String parseResponse(String response) throws JSONException {
                                return parseText(response);
                            }

                            public void handleSuccess(String dataBundle) {
                                adapter.removeItem(video);
                                adapter.notifyDataSetChanged();
                                AppUtils.showToast(context, context.getString(R.string.delete_success));
                                postEvent(new ApiResponses.VideoDeleted());
                            }

                            @Override
                            public void onError(int code, String reason) {
                                AppUtils.showToast(context, context.getResources().getString(R.string.tip_del_fail));
                                postEvent(new ApiResponses.BasicApiError(code, reason));
                            }

                            public String parseText(String response) throws JSONException {
                                return response;
                            }
                        });
                        sendRequest(request);
                    }
                }).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();

    }

    /**
     * Same confirmation and deletion by a bare video id, for screens that hold no adapter. On
     * success it only posts VideoDeleted and shows the toast.
     */
    public void showDeleteVideoDialogById(final Context context, final String videoId) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.tip_tip)
                .setMessage(R.string.me_video_del)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String target = "http://api.liveshow.example/appService/live/deleteVideo/" + XApplication.currentUser.getUserId();
                        target += "/" + XApplication.currentUser.getAccessToken() + "/" + videoId;
                        target = target + "?vc=2.3.2&ai=Android";
                        ApiRequest<String> request = new ApiRequest<String>(true, false, false, target, new JsonCallback<String>() {
                            @Override
                            public void onSuccess(String dataBundle) {
                                handleSuccess(dataBundle);
                            }

                            @Override
                            public String parseResponse(String response) throws JSONException {
                                return parseText(response);
                            }

                            public void handleSuccess(String dataBundle) {
                                postEvent(new ApiResponses.VideoDeleted());
                                AppUtils.showToast(context, context.getString(R.string.delete_success));
                            }

                            @Override
                            public void onError(int code, String reason) {
                                AppUtils.showToast(context, context.getResources().getString(R.string.tip_del_fail));
                                postEvent(new ApiResponses.BasicApiError(code, reason));
                            }

                            public String parseText(String response) throws JSONException {
                                return response;
                            }
                        });
                        sendRequest(request);
                    }
                }).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();

    }

    /**
     * Reports a diamond purchase after a third-party payment. orderNum goes through
     * String.valueOf, so 6 arrives as "6.0". thirdPartyPayId is filled from privilegeIds, and
     * thirdPartyAccount and thirdPartyMessage pass through unchanged.
     */
    public void buyDiamonds(int payType, int coinNum, String tradeNum, double orderNum, String thirdPartyMessage, String privilegeIds, String thirdPartyAccount) {
        ApiRequest<String> request = new ApiRequest<String>(false, false, false, "http://api.liveshow.example/appService/trade/buyDiamonds", new JsonCallback<String>() {
            @Override
            public void onSuccess(String dataBundle) {
                handleSuccess(dataBundle);
            }

            @Override
            public String parseResponse(String response) throws JSONException {
                return parseText(response);
            }

            public void handleSuccess(String dataBundle) {
                postEvent(new ApiResponses.BuyDiamondsSuccess());
            }

            @Override
            public void onError(int code, String reason) {
                AppUtils.showToast(XApplication.getAppContext(), reason);
            }

            public String parseText(String response) throws JSONException {
                return response;
            }
        });

        request.addParam("userId", XApplication.currentUser.getUserId());
        request.addParam("accessToken", XApplication.currentUser.getAccessToken());
        request.addParam("payType", payType);
        request.addParam("diamondsNum", coinNum);
        request.addParam("clientRequestId", tradeNum);
        request.addParam("thirdPartyPayId", privilegeIds);
        request.addParam("payNum", String.valueOf(orderNum));

        // checkCode is the MD5, over UTF-8 text, of userId, accessToken, tradeNum and coinNum
        // joined with no separators. For coinNum 60, the hashed text ends with the trade number
        // followed by "60". It reuses the same values sent above, so any change to those
        // parameters must be reflected here as well.
        String passWord = MD5Util.MD5Encode(XApplication.currentUser.getUserId() + XApplication.currentUser.getAccessToken() + tradeNum + String.valueOf(coinNum), "utf-8");
        request.addParam("thirdPartyAccount", thirdPartyAccount);
        request.addParam("thirdPartyMessage", thirdPartyMessage);
        request.addParam("checkCode", passWord);
        request.addParam("vc", "2.3.2");
        request.addParam("ai", "Android");
        sendRequest(request);
    }

    /**
     * Binds a WeChat account with the code passed in. The reply is parsed into a User and posted
     * with CODE_SUCCESS. Errors carry their code and reason, and a parse failure is only logged.
     */
    public void bindWechat(String code) {
        ApiRequest<String> request = new ApiRequest<String>(false, false, false, "http://api.liveshow.example/appService/wechart/bindingFromApp", new JsonCallback<String>() {
            @Override
            public void onSuccess(String dataBundle) {
                handleSuccess(dataBundle);
            }

            @Override
            public String parseResponse(String response) throws JSONException {
                return parseText(response);
            }

            public void handleSuccess(String dataBundle) {
                User user;
                try {
                    user = JSON.parseObject(dataBundle, User.class);
                    postEvent(new ApiResponses.BindWechatResult(user, ApiRequest.CODE_SUCCESS, null));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String reason) {
                postEvent(new ApiResponses.BindWechatResult(null, code, reason));

            }

            public String parseText(String response) throws JSONException {
                return response;
            }
        });
        request.addParam("userId", XApplication.currentUser.getUserId());
        request.addParam("accessToken", XApplication.currentUser.getAccessToken());
        request.addParam("code", code);
        request.addParam("vc", "2.3.2");
        request.addParam("ai", "Android");
        sendRequest(request);
    }


    /**
     * Requests a red packet of the given amount, sent as showBinNum. Success posts the parsed User
     * with a fixed localized message; a parse failure posts nothing, and errors carry their code
     * and reason.
     */
    public void sendRedPack(int money) {
        ApiRequest<String> request = new ApiRequest<String>(false, false, false, "http://api.liveshow.example/appService/trade/wxRed/sendRedPack", new JsonCallback<String>() {
            @Override
            public void onSuccess(String dataBundle) {
                handleSuccess(dataBundle);
            }

            @Override
            public String parseResponse(String response) throws JSONException {
                return parseText(response);
            }

            public void handleSuccess(String dataBundle) {
                User user;
                try {
                    user = JSON.parseObject(dataBundle, User.class);
                    postEvent(new ApiResponses.RedPackResult(user, ApiRequest.CODE_SUCCESS, XApplication.getAppContext().getString(R.string.please_go_public)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String reason) {
                postEvent(new ApiResponses.RedPackResult(null, code, reason));
            }

            public String parseText(String response) throws JSONException {
                return response;
            }
        });
        request.addParam("showBinNum", money);
        request.addParam("userId", XApplication.currentUser.getUserId());
        request.addParam("accessToken", XApplication.currentUser.getAccessToken());
        request.addParam("vc", "2.3.2");
        request.addParam("ai", "Android");
        sendRequest(request);
    }

    /**
     * The phone number and verification code travel as path segments after the credentials. Only
     * the msg field of the reply is forwarded, wrapped in BindPhoneResult.
     */
    public void keepPhoneNum(String phoneNumber, String code) {
        String target = "http://api.liveshow.example/appService/trade/keepPhoneNum/" + XApplication.currentUser.getUserId();
        target += "/" + XApplication.currentUser.getAccessToken() + "/" + phoneNumber + "/" + code;
        target = target + "?vc=2.3.2&ai=Android";
        ApiRequest<String> request = new ApiRequest<String>(true, false, false, target, new JsonCallback<String>() {
            @Override
            public void onSuccess(String dataBundle) {
                handleSuccess(dataBundle);
            }

            @Override
            public String parseResponse(String response) throws JSONException {
                return parseText(response);
            }

            public void handleSuccess(String dataBundle) {
                // A null body is skipped silently, and a body without msg is only logged, so in
                // both cases no event follows.
                if (dataBundle != null) {
                    try {
                        JSONObject js = new JSONObject(dataBundle);
                        String message = js.getString("msg");
                        postEvent(new ApiResponses.BindPhoneResult(message));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onError(int code, String reason) {
                AppUtils.showToast(XApplication.getAppContext(), reason);
            }

            public String parseText(String response) throws JSONException {
                return response;
            }
        });
        sendRequest(request);
    }

    /**
     * Loads contributors for an explicit userId, with a 1-based page and the static pageSize. type
     * 1 posts TopContributors and any other value posts ContributionPage, both with the page as
     * the caller gave it. Failures are toasted.
     */
    public void fetchContribution(String userId, final int page, final int type) {
        String target = "http://api.liveshow.example/appService/user/contribution/" + XApplication.currentUser.getUserId();
        target += "/" + XApplication.currentUser.getAccessToken() + "/" + userId + "/" +
                (page - 1) + "/" + UserManager.pageSize;
        target = target + "?vc=2.3.2&ai=Android";
        ApiRequest<String> request = new ApiRequest<>(true, false, false, target, new JsonCallback<String>() {
            @Override
            public void onSuccess(String dataBundle) {
                handleSuccess(dataBundle);
            }

            @Override
            public String parseResponse(String response) throws JSONException {
                return parseText(response);
            }

            public void handleSuccess(String dataBundle) {
                if (type == 1) {
                    List<User> list = JSON.parseArray(dataBundle, User.class);
                    postEvent(new ApiResponses.TopContributors(list, page));
                } else {
                    List<User> list = JSON.parseArray(dataBundle, User.class);
                    postEvent(new ApiResponses.ContributionPage(list, page));
                }

            }

            @Override
            public void onError(int code, String reason) {
                AppUtils.showToast(XApplication.getAppContext(), reason);
            }

            public String parseText(String response) throws JSONException {
                return response;
            }
        });
        sendRequest(request);
    }

    /**
     * Mutes userId in roomId, with times as the last path segment after the account credentials.
     * Success is only a localized toast, and failure toasts the server's reason.
     */
    public void gagUser(String userId, String roomId, int times) {
        String target = "http://api.liveshow.example/appService/rongyun/chatroom/userGagAdd/";
        target += XApplication.currentUser.getUserId() + "/" + XApplication.currentUser.getAccessToken() + "/"
                + userId + "/" + roomId + "/" + times;
        target += "?vc=2.3.2&ai=Android";
        ApiRequest<String> request = new ApiRequest<String>(true, false, false, target, new JsonCallback<String>() {
            @Override
            public void onSuccess(String dataBundle) {
                handleSuccess(dataBundle);
            }

            @Override
            public String parseResponse(String response) throws JSONException {
                return parseText(response);
            }

            public void handleSuccess(String dataBundle) {
                AppUtils.showToast(XApplication.getAppContext(), XApplication.getAppContext().getString(R.string.gag_success));
            }

            @Override
            public void onError(int code, String reason) {
                AppUtils.showToast(XApplication.getAppContext(), reason);
            }

            public String parseText(String response) throws JSONException {
                return response;
            }
        });
        sendRequest(request);
    }

    /**
     * Reports the push state as the action parameter. Replies of either kind are ignored, so the
     * caller never learns the outcome.
     */
    public void reportRecvNoticeTotal(String pushState) {
        ApiRequest<String> request = new ApiRequest<String>(false, false, false, "http://api.liveshow.example/appService/user/recvNoticeTotal", new JsonCallback<String>() {
            @Override
            public void onSuccess(String dataBundle) {
                handleSuccess(dataBundle);
            }

            @Override
            public String parseResponse(String response) throws JSONException {
                return parseText(response);
            }

            public void handleSuccess(String dataBundle) {
            }

            @Override
            public void onError(int code, String reason) {
            }

            public String parseText(String response) throws JSONException {
                return response;
            }
        });
        request.addParam("userId", XApplication.currentUser.getUserId());
        request.addParam("accessToken", XApplication.currentUser.getAccessToken());
        request.addParam("action", pushState);
        request.addParam("vc", "2.3.2");
        request.addParam("ai", "Android");
        sendRequest(request);
    }

    /**
     * Redeems a code. Unlike the other form requests, it sends only userId and exchange_code, with
     * no access token or version parameters. Failure posts only the numeric code.
     */
    public void exchangeCode(String code) {
        ApiRequest<String> request = new ApiRequest<String>(false, true, false, "component/Exchangecode", new JsonCallback<String>() {
            @Override
            public void onSuccess(String dataBundle) {
                handleSuccess(dataBundle);
            }

            @Override
            public String parseResponse(String response) throws JSONException {
                return parseText(response);
            }

            public void handleSuccess(String dataBundle) {
                postEvent(new ApiResponses.ExchangeCodeSuccess());
            }

            @Override
            public void onError(int code, String reason) {
                postEvent(new ApiResponses.ExchangeCodeError(code));
            }

            public String parseText(String response) throws JSONException {
                return response;
            }
        });
        request.addParam("userId", XApplication.currentUser.getUserId());
        request.addParam("exchange_code", code);
        sendRequest(request);
    }

    /**
     * Uses a plain JsonRequest instead of ApiRequest and puts the name, phone number and
     * certificate number into HTTP headers. The parsed VerifyUserInfo is posted directly, and
     * Volley errors are dropped.
     */
    public void verifyPerson(String name, String number, String id) {
        // The format only joins the base address and the relative path into one string.
        String url = String.format("%1$s%2$s", "http://api.liveshow.example/appService/", "component/VerifyPerson");
        JsonRequest<VerifyUserInfo> request = new JsonRequest<VerifyUserInfo>(url, VerifyUserInfo.class, null, new com.android.volley.Response.Listener<VerifyUserInfo>() {
            @Override
            public void onResponse(VerifyUserInfo response) {
                postEvent(response);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        // Volley's DefaultRetryPolicy arguments mean a 20000 ms timeout, one retry and a
        // multiplier of 1.0, so the retry waits just as long as the first try.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        request.addHeader("userId", XApplication.currentUser.getUserId());
        request.addHeader("User_Name", name);
        request.addHeader("Phone_Num", number);
        request.addHeader("Cert_No", id);
        sendRequest(request);
    }


    /**
     * Asks for the jump action for the account and posts it wrapped in JumpActionHolder. Failures
     * are ignored, so no event follows.
     */
    public void fetchSkipAction() {
        ApiRequest<JumpActionBean> request = new ApiRequest<JumpActionBean>(false, true, false, "component/SkipAction", new JsonCallback<JumpActionBean>() {
            @Override
            public void onSuccess(JumpActionBean dataBundle) {
                handleSuccess(dataBundle);
            }

            @Override
            public JumpActionBean parseResponse(String response) throws JSONException {
                return parseBean(response);
            }

            public void handleSuccess(JumpActionBean dataBundle) {
                postEvent(new ApiResponses.JumpActionHolder(dataBundle));
            }

            @Override
            public void onError(int code, String reason) {
            }

            // fastjson maps the body straight to JumpActionBean, so a malformed body throws from
            // parseResponse before handleSuccess runs.
            public JumpActionBean parseBean(String response) throws JSONException {
                return JSON.parseObject(response, JumpActionBean.class);
            }
        });
        request.addParam("userId", XApplication.currentUser.getUserId());
        sendRequest(request);
    }

    /**
     * Set to true by followUser, followUserById and showUnfollowDialog on success; the list
     * versions leave it alone. Nothing in this class sets it back to false, so whoever reads it
     * has to clear it.
     */
    public boolean followChanged;
}
