/*
 * Holds the immutable event types that repositories post on the default EventBus and that screens
 * receive. Each type is a plain value holder whose public final fields are set once in its
 * constructor, so no subscriber can change what another subscriber sees. EventBus chooses
 * receivers by the event's class. Types with identical fields, such as LiveHallListResponse and
 * LiveHallPage, therefore still reach different subscribers, and merging them would deliver one
 * screen's result to the other. Many types carry both success data and a code plus message, so one
 * subscriber method handles both outcomes.
 */
package com.obnovan.danmeng.network;

import android.view.View;

import com.obnovan.danmeng.bean.Announce;
import com.obnovan.danmeng.bean.AppDownLoad;
import com.obnovan.danmeng.bean.Diamond;
import com.obnovan.danmeng.bean.JumpActionBean;
import com.obnovan.danmeng.bean.LiveHallListVo;
import com.obnovan.danmeng.bean.PopBean;
import com.obnovan.danmeng.bean.TradingRequest;
import com.obnovan.danmeng.bean.User;
import com.obnovan.danmeng.bean.UserAppInfo;
import com.obnovan.danmeng.bean.UserFwContent;
import com.obnovan.danmeng.bean.UserInfo;
import com.obnovan.danmeng.bean.VideoInfo;

import java.util.List;

/**
 * 网络请求结果的事件，由各个数据仓库通过 EventBus 发出，页面用 onEventMainThread 接收。
 * EventBus 按类分发，所以每种结果只有这里的一个类。
 */
public class ApiResponses {

    /**
     * Private because the outer class is only a namespace for the nested event types.
     */
    private ApiResponses() {
    }

    // ---------------------------------------------------------------- 错误

    /**
     * 普通的请求失败
     */
    public static class BasicApiError {
        public final int code;
        public final String message;

        /**
         * The generic failure event; the code and message are stored as given, with no mapping.
         */
        public BasicApiError(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /**
     * 服务器说登录凭证已失效，收到后清除用户并回到登录页
     */
    public static class TokenInvalidError {
        public final int code;
        public final String message;

        /**
         * ApiRequest.deliverError builds this with code 401 whenever a request ends with that
         * code, before the request's own onError runs, so a subscriber gets it in addition to the
         * per-request error.
         */
        public TokenInvalidError(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /**
     * 登录失败，带登录方式
     */
    public static class LoginError {
        public final int loginType;
        public final int code;
        public final String message;

        /**
         * loginType is carried on both failure and LoginSuccess, so a subscriber can tell which
         * login flow the result belongs to.
         */
        public LoginError(int loginType, int code, String message) {
            this.loginType = loginType;
            this.code = code;
            this.message = message;
        }
    }

    /**
     * 发送验证码的结果：smsId 为短信id，失败时为null
     */
    public static class SmsCodeResult {
        public final String smsId;
        public final int code;
        public final String message;

        /**
         * One type covers success and failure; a subscriber checks smsId for null before using
         * code and message as an error.
         */
        public SmsCodeResult(String smsId, int code, String message) {
            this.smsId = smsId;
            this.code = code;
            this.message = message;
        }
    }

    /**
     * 注册失败
     */
    public static class RegisterError {
        public final int code;
        public final String message;

        public RegisterError(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /**
     * 找回密码的结果，success 为 true 表示成功
     */
    public static class PasswordResetResult {
        public final boolean success;
        public final int code;
        public final String message;

        /**
         * Success is a separate flag, so a subscriber does not need to interpret code to decide
         * the outcome.
         */
        public PasswordResetResult(boolean success, int code, String message) {
            this.success = success;
            this.code = code;
            this.message = message;
        }
    }

    // ---------------------------------------------------------------- 用户

    /**
     * 用户详情（打开/刷新用户主页）
     */
    public static class CurrentUserHolder {
        public final User user;

        /**
         * CurrentUserHolder, UserHolder, UserInfoHolder and UserDataHolder all wrap just a User,
         * and only their class decides which subscriber receives them.
         */
        public CurrentUserHolder(User user) {
            this.user = user;
        }
    }

    /**
     * 其他用户的详情（直播间名片、黑名单等）
     */
    public static class UserHolder {
        public final User user;

        public UserHolder(User user) {
            this.user = user;
        }
    }

    /**
     * 按id查询的余额
     */
    public static class UserInfoHolder {
        public final User user;

        public UserInfoHolder(User user) {
            this.user = user;
        }
    }

    /**
     * 正在查看的用户的余额
     */
    public static class UserDataHolder {
        public final User user;

        public UserDataHolder(User user) {
            this.user = user;
        }
    }

    /**
     * 登录成功
     */
    public static class LoginSuccess {
        public final int loginType;
        public final User user;

        /**
         * Pairs with LoginError through loginType.
         */
        public LoginSuccess(int loginType, User user) {
            this.loginType = loginType;
            this.user = user;
        }
    }

    /**
     * 注册成功
     */
    public static class RegisterSuccess {
        public final User user;

        public RegisterSuccess(User user) {
            this.user = user;
        }
    }

    /**
     * 绑定微信的结果
     */
    public static class BindWechatResult {
        public final User user;
        public final int code;
        public final String message;

        /**
         * The updated User travels with the code and message in one event, so the subscriber
         * decides success from these fields itself.
         */
        public BindWechatResult(User user, int code, String message) {
            this.user = user;
            this.code = code;
            this.message = message;
        }
    }

    /**
     * 提现红包的结果
     */
    public static class RedPackResult {
        public final User user;
        public final int code;
        public final String message;

        /**
         * Same shape as BindWechatResult; the two stay separate so each result reaches only its
         * own subscriber.
         */
        public RedPackResult(User user, int code, String message) {
            this.user = user;
            this.code = code;
            this.message = message;
        }
    }

    /**
     * 修改头像的结果：用新头像地址构造的为成功
     */
    public static class HeadPicResult {
        public final boolean valid;
        public final String iconUrl;

        /**
         * valid comes from which constructor was used, not from iconUrl: this form sets valid true
         * even if the string passed is null.
         */
        public HeadPicResult(String iconUrl) {
            this.valid = true;
            this.iconUrl = iconUrl;
        }

        /**
         * The no-argument form is the failure case: valid false and iconUrl null.
         */
        public HeadPicResult() {
            this.valid = false;
            this.iconUrl = null;
        }
    }

    /**
     * 资料修改成功
     */
    public static class UserInfoUpdated {
        /**
         * Has no fields; the event's class alone signals the outcome, as with
         * UserInfoUpdateFailed.
         */
        public UserInfoUpdated() {
        }
    }

    /**
     * 资料修改失败
     */
    public static class UserInfoUpdateFailed {
        public UserInfoUpdateFailed() {
        }
    }

    /**
     * 绑定手机的结果
     */
    public static class BindPhoneResult {
        public final String message;

        /**
         * Carries only a message, so success and failure are not told apart by any code in this
         * event.
         */
        public BindPhoneResult(String message) {
            this.message = message;
        }
    }

    /**
     * 上传身份证的结果
     */
    public static class IdCardUploadResult {
        public final int code;
        public final String message;

        /**
         * Stores the code and message exactly as passed.
         */
        public IdCardUploadResult(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /**
     * 启动页的跳转动作
     */
    public static class JumpActionHolder {
        public final JumpActionBean jumpAction;

        /**
         * Wraps the jump action unchanged, with no code or message.
         */
        public JumpActionHolder(JumpActionBean jumpAction) {
            this.jumpAction = jumpAction;
        }
    }

    // ---------------------------------------------------------------- 关注、订阅

    /**
     * 列表里的关注按钮的结果；position 为行号，userId 为用户id
     */
    public static class ViewActionResponse {
        public final boolean success;
        public final int position;
        public final String userId;
        public final int code;
        public final String message;
        /**
         * The View lets the subscriber update the exact button that was pressed, while position
         * and userId identify the row and the user.
         */
        public final View view;

        public ViewActionResponse(boolean success, int position, String userId, int code, String message, View view) {
            this.success = success;
            this.position = position;
            this.userId = userId;
            this.code = code;
            this.message = message;
            this.view = view;
        }
    }

    /**
     * 关注成功
     */
    public static class FollowSuccess {
        /**
         * FollowSuccess and UnfollowSuccess have no fields; only the class tells which action
         * completed.
         */
        public FollowSuccess() {
        }
    }

    /**
     * 取消关注成功
     */
    public static class UnfollowSuccess {
        public UnfollowSuccess() {
        }
    }

    /**
     * 列表里关注(1)或取消关注(-1)成功
     */
    public static class ListFollowChanged {
        /**
         * Holds the change direction (1 or -1), not an error code.
         */
        public final int code;

        public ListFollowChanged(int code) {
            this.code = code;
        }
    }

    // ---------------------------------------------------------------- 列表

    /**
     * 个人页的分页列表；listType 为列表类型(0-4)，-1 为失败
     */
    public static class RawListHolder {
        /**
         * A raw List: the element type depends on listType, so the subscriber must cast according
         * to listType.
         */
        public final List items;
        public final int listType;
        public final int page;

        public RawListHolder(List items, int listType, int page) {
            this.items = items;
            this.listType = listType;
            this.page = page;
        }
    }

    /**
     * 订阅者id列表
     */
    public static class StringListHolder {
        public final List<String> names;
        public final String label;

        /**
         * label is stored with the names list as given.
         */
        public StringListHolder(List<String> names, String label) {
            this.names = names;
            this.label = label;
        }
    }

    /**
     * 贡献榜（个人页、我的页）
     */
    public static class TopContributors {
        public final List<User> items;
        public final int page;

        /**
         * Same shape as ContributionPage; keeping the types apart keeps the two rankings on
         * separate subscribers.
         */
        public TopContributors(List<User> items, int page) {
            this.items = items;
            this.page = page;
        }
    }

    /**
     * 贡献榜（其他类型）
     */
    public static class ContributionPage {
        public final List<User> items;
        public final int page;

        public ContributionPage(List<User> items, int page) {
            this.items = items;
            this.page = page;
        }
    }

    /**
     * 推荐应用列表
     */
    public static class AppDownloadListResponse {
        public final List<AppDownLoad> downloads;
        public final int code;
        public final String message;

        /**
         * The list and code/message travel together; a subscriber reads code to know whether
         * downloads is meaningful.
         */
        public AppDownloadListResponse(List<AppDownLoad> downloads, int code, String message) {
            this.downloads = downloads;
            this.code = code;
            this.message = message;
        }
    }

    /**
     * 充值记录
     */
    public static class TradingRequestListHolder {
        public final List<TradingRequest> records;

        /**
         * Carries only the records list, with no code or message.
         */
        public TradingRequestListHolder(List<TradingRequest> records) {
            this.records = records;
        }
    }

    /**
     * 搜索、推荐的主播列表
     */
    public static class UserInfoListResponse {
        public final List<UserInfo> users;
        public final int code;
        public final String message;
        /** 搜索的关键字，非搜索结果为 null */
        public final String keyword;

        /**
         * The three-argument form leaves keyword null, which marks a result that is not a search.
         */
        public UserInfoListResponse(List<UserInfo> users, int code, String message) {
            this(users, code, message, null);
        }

        public UserInfoListResponse(List<UserInfo> users, int code, String message, String keyword) {
            this.users = users;
            this.code = code;
            this.message = message;
            this.keyword = keyword;
        }
    }

    /**
     * 热门明星视频（全部直播页）
     */
    public static class LiveHallListResponse {
        /**
         * LiveHallListResponse, LiveHallResponse and LiveHallPage share fields but differ in
         * class, so each list reaches only its own subscriber.
         */
        public final List<LiveHallListVo> rooms;
        public final int code;
        public final String message;

        public LiveHallListResponse(List<LiveHallListVo> rooms, int code, String message) {
            this.rooms = rooms;
            this.code = code;
            this.message = message;
        }
    }

    /**
     * 热门明星视频（推荐页）
     */
    public static class LiveHallResponse {
        public final List<LiveHallListVo> rooms;
        public final int code;
        public final String message;

        public LiveHallResponse(List<LiveHallListVo> rooms, int code, String message) {
            this.rooms = rooms;
            this.code = code;
            this.message = message;
        }
    }

    /**
     * 直播大厅列表
     */
    public static class LiveHallPage {
        public final List<LiveHallListVo> rooms;
        public final int code;
        public final String message;

        public LiveHallPage(List<LiveHallListVo> rooms, int code, String message) {
            this.rooms = rooms;
            this.code = code;
            this.message = message;
        }
    }

    /**
     * 关注的人的视频列表
     */
    public static class UserInfoPage {
        public final List<UserInfo> users;
        public final int code;
        public final String message;

        /**
         * Same fields as UserInfoListResponse except keyword; kept separate for routing.
         */
        public UserInfoPage(List<UserInfo> users, int code, String message) {
            this.users = users;
            this.code = code;
            this.message = message;
        }
    }

    /**
     * 预告列表
     */
    public static class UserFwPage {
        public final List<UserFwContent> contents;
        public final int code;
        public final String message;

        /**
         * Stores the preview contents list with its code and message.
         */
        public UserFwPage(List<UserFwContent> contents, int code, String message) {
            this.contents = contents;
            this.code = code;
            this.message = message;
        }
    }

    /**
     * 公告列表
     */
    public static class AnnounceListResponse {
        public final List<Announce> announces;
        public final int code;
        public final String message;

        /**
         * Stores the announcement list with its code and message.
         */
        public AnnounceListResponse(List<Announce> announces, int code, String message) {
            this.announces = announces;
            this.code = code;
            this.message = message;
        }
    }

    /**
     * 背景音乐列表
     */
    public static class PopListResponse {
        public final List<PopBean> pops;
        public final int code;
        public final String message;

        /**
         * Stores the background music list with its code and message.
         */
        public PopListResponse(List<PopBean> pops, int code, String message) {
            this.pops = pops;
            this.code = code;
            this.message = message;
        }
    }

    // ---------------------------------------------------------------- 钻石

    /**
     * 钻石价格列表
     */
    public static class DiamondPriceList {
        public final List<Diamond> diamonds;
        public final int code;
        public final String message;

        /**
         * DiamondPriceList and GiftList both hold Diamond lists; only the class separates price
         * lists from gift lists.
         */
        public DiamondPriceList(List<Diamond> diamonds, int code, String message) {
            this.diamonds = diamonds;
            this.code = code;
            this.message = message;
        }
    }

    /**
     * 礼物列表
     */
    public static class GiftList {
        public final List<Diamond> diamonds;
        public final int code;
        public final String message;

        public GiftList(List<Diamond> diamonds, int code, String message) {
            this.diamonds = diamonds;
            this.code = code;
            this.message = message;
        }
    }

    /**
     * 送钻石的结果：无参构造的为成功(code 0)
     */
    public static class SendDiamondsResult {
        public final int code;
        public final String message;

        public SendDiamondsResult() {
            // Delegates to the two-argument form as (0, null).
            this(0, null);
        }

        public SendDiamondsResult(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /**
     * 购买/兑换钻石成功
     */
    public static class BuyDiamondsSuccess {
        public BuyDiamondsSuccess() {
        }
    }

    /**
     * 礼包兑换成功
     */
    public static class ExchangeCodeSuccess {
        public ExchangeCodeSuccess() {
        }
    }

    /**
     * 礼包兑换失败，code 为错误码
     */
    public static class ExchangeCodeError {
        public final int code;

        /**
         * The failure carries only the code, with no message.
         */
        public ExchangeCodeError(int code) {
            this.code = code;
        }
    }

    // ---------------------------------------------------------------- 直播、视频

    /**
     * 开播的结果，失败时 video 为 null
     */
    public static class VideoInfoHolder {
        public final VideoInfo video;

        /**
         * Subscribers must null-check video before use, since a failure is posted with null.
         */
        public VideoInfoHolder(VideoInfo video) {
            this.video = video;
        }
    }

    /**
     * 添加预告的结果
     */
    public static class UserFwContentHolder {
        public final UserFwContent content;

        public UserFwContentHolder(UserFwContent content) {
            this.content = content;
        }
    }

    /**
     * 结束直播的结果：回放地址，没有时为 "no_url"
     */
    public static class EndLiveResult {
        public final String text;

        /**
         * Compare text with equals("no_url"), not with null, to detect the case with no playback
         * address.
         */
        public EndLiveResult(String text) {
            this.text = text;
        }
    }

    /**
     * 在线人数
     */
    public static class OnlineCount {
        public final String text;

        /**
         * The count is kept as text, exactly as received.
         */
        public OnlineCount(String text) {
            this.text = text;
        }
    }

    /**
     * 服务内容
     */
    public static class ServiceContent {
        public final String text;

        /**
         * Stores the service text as given.
         */
        public ServiceContent(String text) {
            this.text = text;
        }
    }

    /**
     * 删除视频成功
     */
    public static class VideoDeleted {
        /**
         * VideoDeleted, NoticeDeleted and FeedbackSent have no fields; the class itself is the
         * signal.
         */
        public VideoDeleted() {
        }
    }

    /**
     * 删除预告成功
     */
    public static class NoticeDeleted {
        public NoticeDeleted() {
        }
    }

    /**
     * 意见反馈成功
     */
    public static class FeedbackSent {
        public FeedbackSent() {
        }
    }

    // ---------------------------------------------------------------- 版本更新

    /**
     * 版本检测结果；userInitiated 为 true 表示由用户发起的检测
     */
    public static class UserAppInfoHolder {
        public final boolean userInitiated;
        public final UserAppInfo appInfo;

        /**
         * userInitiated is carried on both this event and UpdateErrorEvent, so the flag is
         * available whichever one arrives.
         */
        public UserAppInfoHolder(boolean userInitiated, UserAppInfo appInfo) {
            this.userInitiated = userInitiated;
            this.appInfo = appInfo;
        }
    }

    /**
     * 版本检测失败
     */
    public static class UpdateErrorEvent {
        public final boolean userInitiated;
        public final int code;
        public final String message;

        public UpdateErrorEvent(boolean userInitiated, int code, String message) {
            this.userInitiated = userInitiated;
            this.code = code;
            this.message = message;
        }
    }
}
