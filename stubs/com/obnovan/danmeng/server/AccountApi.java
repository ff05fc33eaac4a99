/*
 * Stands in for the app's backend server: accounts, SMS codes, profiles, follows, search,
 * verification, system parameters, update info, announcements, web pages and recommended apps.
 */
package com.obnovan.danmeng.server;

import com.obnovan.danmeng.server.BackendServer.Call;
import com.obnovan.danmeng.server.BackendServer.Fail;
import com.obnovan.danmeng.server.BackendServer.Reply;
import com.obnovan.danmeng.server.BackendServer.Upload;
import com.obnovan.danmeng.server.Store.Account;
import com.obnovan.danmeng.server.Store.Announcement;
import com.obnovan.danmeng.server.Store.Live;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.obnovan.danmeng.server.BackendServer.CODE_BAD_REQUEST;
import static com.obnovan.danmeng.server.BackendServer.CODE_CONFLICT;
import static com.obnovan.danmeng.server.BackendServer.CODE_FORBIDDEN;
import static com.obnovan.danmeng.server.BackendServer.CODE_NOT_FOUND;
import static com.obnovan.danmeng.server.BackendServer.CODE_USED;
import static com.obnovan.danmeng.server.BackendServer.map;

class AccountApi {

    static final String PHONE = "^1[0-9]{10}$";

    static void register(BackendServer server, final Store s) {
        // ---- accounts ----
        server.route("sendSmsCode/Variablecode", c -> {
            String phone = c.req("phoneNum");
            int type = c.i("type", 0);
            if (!phone.matches(PHONE)) {
                throw new Fail(CODE_BAD_REQUEST, "invalid phone number");
            }
            if (type < 1 || type > 3) {
                throw new Fail(CODE_BAD_REQUEST, "unknown code type " + type);
            }
            if (type == 1 && s.byPhone(phone) != null) {
                throw new Fail(CODE_CONFLICT, "this phone number is already registered");
            }
            return s.newSms(phone, type).id;
        });
        server.route("user/userregister", c -> {
            String phone = c.req("phoneNum");
            if (!phone.matches(PHONE)) {
                throw new Fail(CODE_BAD_REQUEST, "invalid phone number");
            }
            if (s.byPhone(phone) != null) {
                throw new Fail(CODE_CONFLICT, "this phone number is already registered");
            }
            String password = c.req("password");
            s.useSms(c.req("smsId"), c.req("smsCode"), phone, 1);
            Account a = s.newAccount(c.p("nickName"));
            a.phone = phone;
            a.password = password.toUpperCase();
            a.loginType = c.i("loginType", 4);
            a.sex = c.i("sex", 2);
            a.latitude = Call.toDouble("latitude", c.p("latitude"), 0);
            return loggedIn(s, a);
        });
        server.route("user/userlogin", c -> {
            int type = c.i("loginType", 4);
            String name = c.req("loginName");
            String password = c.req("password");
            Account a;
            if (type == 4) {
                a = s.byPhone(name);
                if (a == null) {
                    throw new Fail(CODE_NOT_FOUND, "this phone number is not registered");
                }
                if (!a.password.equalsIgnoreCase(password)) {
                    throw new Fail(CODE_FORBIDDEN, "wrong phone number or password");
                }
            } else {
                a = null;
                for (Account x : s.accounts.values()) {
                    if (name.equals(x.thirdId)) {
                        a = x;
                    }
                }
                if (a == null) {
                    a = s.newAccount(c.p("nickName"));
                    a.thirdId = name;
                    a.loginType = type;
                    a.password = password.toUpperCase();
                    if (c.p("iconUrl") != null) {
                        a.iconUrl = c.p("iconUrl");
                    }
                }
            }
            a.latitude = Call.toDouble("latitude", c.p("latitude"), a.latitude);
            a.longitude = Call.toDouble("longitude", c.p("longitude"), a.longitude);
            return loggedIn(s, a);
        });
        server.route("user/findbackpassword", c -> {
            String phone = c.req("loginName");
            Account a = s.byPhone(phone);
            if (a == null) {
                throw new Fail(CODE_NOT_FOUND, "this phone number is not registered");
            }
            String password = c.req("password");
            s.useSms(c.req("smsId"), c.req("smsCode"), phone, 2);
            a.password = password.toUpperCase();
            if (a.token != null) {
                s.tokens.remove(a.token);
                a.token = null;
            }
            return null;
        });
        server.route("trade/keepPhoneNum/*/*/*/*", c -> {
            Account me = s.auth(c.seg(2), c.seg(3));
            Store.Sms sms = s.useSms(c.seg(4), c.seg(5), null, 3);
            Account other = s.byPhone(sms.phone);
            if (other != null && other != me) {
                throw new Fail(CODE_CONFLICT, "this phone number belongs to another account");
            }
            me.phone = sms.phone;
            return map("msg", "phone number " + sms.phone + " is bound", "phoneNum", sms.phone);
        });
        server.route("wechart/bindingFromApp", c -> {
            Account me = s.auth(c.p("userId"), c.p("accessToken"));
            String code = c.req("code");
            if (!s.usedWechatCodes.add(code)) {
                throw new Fail(CODE_BAD_REQUEST, "this WeChat code has been used");
            }
            // the stand-in has no WeChat: the code stands for the user's openid on the app and the public account
            String openId = "o" + Store.md5("wechat:" + code).substring(0, 27).toLowerCase();
            for (Account x : s.accounts.values()) {
                if (x != me && openId.equals(x.wxAppOpenId)) {
                    throw new Fail(CODE_CONFLICT, "this WeChat account is bound to another user");
                }
            }
            me.wxAppOpenId = openId;
            me.wxPublicOpenId = openId;
            return s.user(me, me);
        });
        server.route("rongyun/getToken", c -> chatToken(s, s.auth(c.p("userId"), c.p("accessToken"))));
        server.route("rongyun/getToken/*/*", c -> chatToken(s, s.auth(c.seg(2), c.seg(3))));

        // ---- profiles ----
        server.route("user/userDetail/*/*/*", c -> {
            Account viewer = s.viewer(c.seg(2), c.seg(3));
            return s.user(s.account(c.seg(4)), viewer);
        });
        server.route("user/mainPageNums/*/*/*", c -> {
            s.viewer(c.seg(2), c.seg(3));
            Account a = s.account(c.seg(4));
            int trailers = 0;
            for (Store.Trailer t : s.trailers.values()) {
                if (t.userId.equals(a.userId) && !t.deleted) {
                    trailers++;
                }
            }
            return map("userId", a.userId, "focusNum", a.follows.size(), "fansNum", a.fans.size(),
                    "liveHistoryCount", s.liveCount(a), "recommendNoticeNum", trailers,
                    "contributionNum", a.contributors.size(), "totalShowBinNum", a.totalShowBin);
        });
        server.route("user/updateuserinfor", c -> {
            Account me = s.auth(c.p("userId"), c.p("accessToken"));
            String nick = c.req("nickName");
            if (nick.length() > 20) {
                throw new Fail(CODE_BAD_REQUEST, "nickname is longer than 20 characters");
            }
            String notice = c.p("noticeWord") == null ? "" : c.p("noticeWord").trim();
            if (notice.length() > 60) {
                throw new Fail(CODE_BAD_REQUEST, "signature is longer than 60 characters");
            }
            if (c.p("sex") != null) {
                int sex = c.i("sex", me.sex);
                if (sex < 0 || sex > 2) {
                    throw new Fail(CODE_BAD_REQUEST, "unknown sex " + sex);
                }
                if (sex != me.sex) {
                    if (me.sexModifyTag == 1) {
                        throw new Fail(CODE_FORBIDDEN, "the sex can be changed only once");
                    }
                    me.sex = sex;
                    me.sexModifyTag = 1;
                }
            }
            me.nickName = nick;
            me.noticeWord = notice;
            if (c.p("job") != null) {
                me.job = c.p("job");
            }
            return s.user(me, me);
        });
        server.route("user/modifyheadpic", c -> {
            Account me = s.auth(c.p("userId"), c.p("accessToken"));
            Upload pic = c.file("headPic");
            if (pic == null || pic.bytes.length == 0) {
                throw new Fail(CODE_BAD_REQUEST, "no picture uploaded");
            }
            me.iconUrl = s.storeFile(c.base, pic);
            return map("iconUrl", me.iconUrl);
        });
        server.route("user/uploadIdCardToVerify", c -> {
            Account me = s.auth(c.p("userId"), c.p("accessToken"));
            Upload card = c.file("headPic", "headPic ");
            if (card == null || card.bytes.length == 0) {
                throw new Fail(CODE_BAD_REQUEST, "no ID card photo uploaded");
            }
            Store.Sms sms = s.useSms(c.req("smsId"), c.req("smsCode"), null, 2);
            me.idCardUrl = s.storeFile(c.base, card);
            me.imei = c.p("IMEI") == null ? me.imei : c.p("IMEI");
            if (me.phone == null && s.byPhone(sms.phone) == null) {
                me.phone = sms.phone;
            }
            if (me.verifyState != 1) {
                me.verifyState = 0;
            }
            return map("verifyState", me.verifyState, "idCardUrl", me.idCardUrl);
        });
        server.route("component/VerifyPerson", c -> {
            // answered whole (VerifyUserInfo: code, msg), from the headers the app sends
            Account a = s.accounts.get(c.header("userId"));
            String name = c.header("User_Name"), phone = c.header("Phone_Num"), cert = c.header("Cert_No");
            String error = a == null ? "unknown user"
                    : name == null || !name.matches("(([\\u4e00-\\u9fa5]{2,50})|([a-zA-Z]{3,50}))") ? "invalid name"
                    : phone == null || !phone.matches(PHONE) ? "invalid phone number"
                    : !validCertNo(cert) ? "the ID number does not check out" : null;
            if (error != null) {
                if (a != null && a.verifyState != 1) {
                    a.verifyState = 2;
                }
                return Reply.json(200, BackendServer.envelope(CODE_BAD_REQUEST, error, null));
            }
            a.realName = name;
            a.certNo = cert;
            a.verifyState = 1;
            return Reply.json(200, BackendServer.envelope(BackendServer.CODE_OK, "verified", map("verifyState", 1)));
        });
        server.route("user/feedback", c -> {
            Account me = s.auth(c.p("userId"), c.p("accessToken"));
            String content = c.req("feedbackContent");
            Map<String, Object> f = map("id", s.feedbacks.size() + 1, "userId", me.userId, "content", content,
                    "contact", c.p("contactInfo"), "loginName", c.p("loginName"), "time", System.currentTimeMillis());
            s.feedbacks.add(f);
            return f.get("id");
        });
        server.route("user/recvNoticeTotal", c -> {
            Account me = s.auth(c.p("userId"), c.p("accessToken"));
            String action = c.req("action");
            if (!action.equals("0") && !action.equals("1")) {
                throw new Fail(CODE_BAD_REQUEST, "action must be 0 or 1");
            }
            me.pushOn = action.equals("1");
            return map("recvNotice", action);
        });

        // ---- follows, search, rankings ----
        server.route("user/attentionUser", c -> {
            Account me = s.auth(c.p("userId"), c.p("accessToken"));
            Account target = s.account(c.req("passivityFocusId"));
            int action = c.i("action", 1);
            if (target == me) {
                throw new Fail(CODE_BAD_REQUEST, "you cannot follow yourself");
            }
            if (action != 1 && action != 2) {
                throw new Fail(CODE_BAD_REQUEST, "action must be 1 or 2");
            }
            s.follow(me, target, action == 1);
            return map("passivityFocusId", target.userId, "attention", action == 1, "fansNum", target.fans.size());
        });
        server.route("user/focuslist/*/*/*/*/*", c -> userList(s, c, true));
        server.route("user/fanslist/*/*/*/*/*", c -> userList(s, c, false));
        server.route("user/searchHotUser", c -> search(s, c, false));
        server.route("user/searchHotUserShow", c -> search(s, c, true));
        server.route("user/recommendHotUserStar/*/*/*/*", c -> {
            Account viewer = s.viewer(c.seg(2), c.seg(3));
            List<Account> stars = new ArrayList<Account>();
            for (Account a : s.accounts.values()) {
                for (Live v : s.lives.values()) {
                    if (v.userId.equals(a.userId) && !v.deleted) {
                        stars.add(a);
                        break;
                    }
                }
            }
            Collections.sort(stars, (x, y) -> y.totalShowBin - x.totalShowBin);
            List<Object> out = new ArrayList<Object>();
            for (Account a : Store.page(stars, Call.toInt("page", c.seg(4)), Call.toInt("count", c.seg(5)))) {
                out.add(s.userOrVideo(a, viewer));
            }
            return out;
        });
        server.route("user/contribution/*/*/*/*/*", c -> {
            Account viewer = s.viewer(c.seg(2), c.seg(3));
            final Account anchor = s.account(c.seg(4));
            List<String> ids = new ArrayList<String>(anchor.contributors.keySet());
            Collections.sort(ids, (x, y) -> anchor.contributors.get(y) - anchor.contributors.get(x));
            List<Object> out = new ArrayList<Object>();
            for (String id : Store.page(ids, Call.toInt("page", c.seg(5)), Call.toInt("size", c.seg(6)))) {
                Map<String, Object> u = s.user(s.accounts.get(id), viewer);
                u.put("diamondsNum", anchor.contributors.get(id));
                out.add(u);
            }
            return out;
        });

        // ---- system ----
        server.route("component/SkipAction", c -> {
            // the launch action promotes the live with most viewers, else the newest announcement
            Live best = null;
            for (Live v : s.lives.values()) {
                if (!v.ended && (best == null || v.viewers.size() > best.viewers.size())) {
                    best = v;
                }
            }
            if (best != null) {
                return map("previewUrl", best.cover, "actionUrl", best.userId, "type", "1", "status", "1");
            }
            Announcement an = s.announcements.isEmpty() ? null : s.announcements.get(0);
            return an == null ? map("previewUrl", null, "actionUrl", null, "type", "0", "status", "0")
                    : map("previewUrl", an.pic, "actionUrl", an.action, "type", "0", "status", "1");
        });
        server.route("app/commonParameter/all", c -> {
            List<Object> out = new ArrayList<Object>();
            Announcement an = s.announcements.isEmpty() ? null : s.announcements.get(0);
            if (an != null) {
                out.add(map("name", "announcement", "notes", an.title, "value", an.action));
            }
            for (Map.Entry<String, String> e : s.params.entrySet()) {
                out.add(map("name", e.getKey(), "notes", notes(e.getKey()), "value", e.getValue()));
            }
            return out;
        });
        server.route("user/download/android/*/*", c -> map("versionCode", s.releaseCode, "versionName", s.releaseName,
                "content", s.releaseNotes, "channel", c.seg(3),
                "downAppUrl", c.base + "res/apk/danmeng-" + s.releaseCode + ".apk"));
        server.route("announce/getAnnounce/*/*/*/*/*", c -> {
            s.viewer(c.seg(2), c.seg(3));
            String channel = c.seg(4);
            List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
            for (Announcement an : s.announcements) {
                if (an.channel.equals("0") || an.channel.equals(channel)) {
                    all.add(map("announcePicUrl", an.pic, "actionUrl", an.action, "channelId", an.channel,
                            "announceLevel", an.level, "annnounceDate", an.date, "title", an.title));
                }
            }
            return Store.page(all, Call.toInt("page", c.seg(5)), Call.toInt("size", c.seg(6)));
        });
        server.route("page/announce/*", c -> {
            for (Announcement an : s.announcements) {
                if (String.valueOf(an.id).equals(c.seg(2))) {
                    return page(an.title, String.valueOf(new java.util.Date(an.date)));
                }
            }
            throw new Fail(new Reply(404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8)));
        });
        // the app's web pages (terms, contact, help): the page asked for, with no further text
        server.route("app/h5Request/*", c -> page(c.seg(2), ""));
        server.route("user/experienceLevel/*/*", c -> {
            Account me = s.auth(c.seg(2), c.seg(3));
            return page("Level " + s.level(me), me.nickName + ": " + (me.sendDiamonds + me.totalShowBin) + " experience");
        });
        server.route("user/recommendAppDownload/*/*/*/*", c -> {
            s.viewer(c.seg(2), c.seg(3));
            return Store.page(s.apps, Call.toInt("page", c.seg(4)), Call.toInt("size", c.seg(5)));
        });
    }

    /** a plain HTML page with a heading and one paragraph */
    private static Reply page(String title, String text) {
        String html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>";
        return new Reply(200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** the login / register answer: the own user with a fresh access token */
    private static Map<String, Object> loggedIn(Store s, Account a) {
        s.issueToken(a);
        Map<String, Object> m = s.user(a, a);
        m.put("accessToken", a.token);
        return m;
    }

    private static String chatToken(Store s, Account me) {
        if (me.imToken == null) {
            me.imToken = io.rong.imlib.ChatService.getToken(me.userId, me.nickName, me.iconUrl);
            s.imTokens.put(me.imToken, me.userId);
        }
        return me.imToken;
    }

    private static List<Object> userList(Store s, Call c, boolean follows) {
        Account viewer = s.viewer(c.seg(2), c.seg(3));
        Account a = s.account(c.seg(4));
        List<String> ids = new ArrayList<String>(follows ? a.follows : a.fans);
        Collections.reverse(ids);
        List<Object> out = new ArrayList<Object>();
        for (String id : Store.page(ids, Call.toInt("page", c.seg(5)), Call.toInt("size", c.seg(6)))) {
            out.add(s.user(s.accounts.get(id), viewer));
        }
        return out;
    }

    private static List<Object> search(Store s, Call c, boolean byId) {
        Account me = s.auth(c.p("userId"), c.p("accessToken"));
        String key = c.req("keyWord");
        if (key.length() > 20) {
            throw new Fail(CODE_USED, "the keyword is too long");
        }
        List<Account> found = new ArrayList<Account>();
        for (Account a : s.accounts.values()) {
            boolean hit = byId ? String.valueOf(a.showId).startsWith(key) || a.userId.equals(key)
                    : a.nickName.toLowerCase().contains(key.toLowerCase());
            if (hit) {
                found.add(a);
            }
        }
        List<Object> out = new ArrayList<Object>();
        for (Account a : Store.page(found, c.i("start", 0), c.i("pageCount", 10))) {
            out.add(s.userOrVideo(a, me));
        }
        return out;
    }

    /** 15 digits, or 18 with the ISO 7064 MOD 11-2 check character */
    static boolean validCertNo(String id) {
        if (id == null) {
            return false;
        }
        if (id.matches("^\\d{15}$")) {
            return true;
        }
        if (!id.matches("^\\d{17}[\\dXx]$")) {
            return false;
        }
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * w[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    private static String notes(String name) {
        switch (name) {
            case "diamond2ShowBin":
                return "diamonds per xiubi the receiver gets for a gift";
            case "showBin2RMB":
                return "yuan per xiubi on withdrawal";
            case "showBin2Diamond":
                return "diamonds per xiubi on exchange";
            case "rmb2Diamonds":
                return "diamonds per yuan on recharge";
            case "Restrictions":
                return "least xiubi per withdrawal";
            case "ActionSwitchTI":
                return "withdrawal open (1) or closed (0)";
            case "ActionSwitchCZ":
                return "recharge open (1) or closed (0)";
            default:
                return name;
        }
    }
}
