/*
 * Stands in for the app's backend server: its in-memory state (accounts, sessions, lives, trailers,
 * gifts, prices, trades, SMS codes) with the seed data and the JSON views the app's beans map onto.
 */
package com.obnovan.danmeng.server;

import com.obnovan.danmeng.server.BackendServer.Fail;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.obnovan.danmeng.server.BackendServer.map;

/**
 * Holds every collection the route handlers share in a single instance, which seed() fills from
 * the constructor only after the rate parameters are set, because the giveDiamonds calls made
 * while seeding read diamond2ShowBin. Lookups such as account, auth and video throw Fail with a
 * not-found or expired-token code instead of returning null, while byPhone, lastSms and liveOnAir
 * do return null. Ids come from private counters, and tokens and keys are random hex drawn from
 * SecureRandom. The user, video, trailer and trade methods build the maps the handlers return, and
 * video lays a live's fields over its anchor's user view.
 */
class Store {

    static final String APP = "http://api.liveshow.example/appService/";
    static final String STAGE = "http://api.livestage.example/stageService/";
    static final String HOST = "http://api.host.example/service/";
    /** the seed accounts' password; the server keeps only the uppercase MD5 the app sends */
    static final String SEED_PASSWORD = "123456";
    static final String HUB = "danmeng";
    static final long SMS_VALID_MS = 10 * 60 * 1000L;

    static class Account {
        String userId, phone, thirdId, password, nickName, iconUrl, noticeWord = "", job = "";
        String gpsAddress = "", channelId = "0", imei = "", realName, certNo, idCardUrl;
        String wxAppOpenId, wxPublicOpenId, token, imToken;
        int showId, loginType = 4, sex = 2, sexModifyTag, vipLevel, verifyState = -1;
        int diamonds, showBin, totalShowBin, sendDiamonds;
        double latitude, longitude;
        boolean pushOn = true;
        final Set<String> follows = new LinkedHashSet<String>();
        final Set<String> fans = new LinkedHashSet<String>();
        /** userId -> diamonds that user has given to this one */
        final Map<String, Integer> contributors = new HashMap<String, Integer>();
    }

    static class Live {
        String videoId, userId, title, summary, location, cover, streamTitle, publishKey;
        double latitude, longitude;
        long begin, end;
        boolean ended, deleted, roomCreated;
        final Set<String> viewers = new LinkedHashSet<String>();
        int enters, zan, coins;
        /** the live/endLive requests made for it */
        int endRequests;
        /** userId -> gagged until (ms) */
        final Map<String, Long> gags = new HashMap<String, Long>();

        String originUrl() {
            return "rtmp://live-rtmp.stream.example/" + HUB + "/" + streamTitle;
        }

        String hlsUrl() {
            return ended ? "http://playback.stream.example/" + HUB + "/" + streamTitle + ".m3u8"
                    : "http://live-hls.stream.example/" + HUB + "/" + streamTitle + ".m3u8";
        }

        int seconds() {
            return (int) (((ended ? end : System.currentTimeMillis()) - begin) / 1000);
        }
    }

    static class Trailer {
        String contentId, userId, title, summary, bg;
        long startTime;
        int verifyState = 1;
        boolean deleted;
        final Set<String> subscribers = new LinkedHashSet<String>();
    }

    static class Gift {
        int id, price, timesize;
        String name, url, animation, sound;
    }

    /** kind 1 recharge (money), 2 xiubi exchanged for diamonds, 3 withdrawal (red pack), 4 gift-bag code */
    static class Trade {
        String tradeId, userId, clientRequestId, thirdPartyPayId, thirdPartyAccount, thirdPartyMessage, status;
        int kind, payType, diamonds, giftDiamonds, showBin;
        double payNum, rmb;
        long time;
    }

    static class Sms {
        String id, phone, code;
        int type;
        long time;
        boolean used;
    }

    static class Announcement {
        int id, level;
        String title, pic, action, channel;
        long date;
    }

    final SecureRandom random = new SecureRandom();
    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final Map<String, String> tokens = new HashMap<String, String>();
    final Map<String, String> imTokens = new HashMap<String, String>();
    final Map<String, Live> lives = new LinkedHashMap<String, Live>();
    final Map<String, Trailer> trailers = new LinkedHashMap<String, Trailer>();
    final List<Gift> gifts = new ArrayList<Gift>();
    final List<Trade> trades = new ArrayList<Trade>();
    final Set<String> usedRequestIds = new java.util.HashSet<String>();
    final List<Sms> sms = new ArrayList<Sms>();
    final List<Announcement> announcements = new ArrayList<Announcement>();
    final List<Map<String, Object>> apps = new ArrayList<Map<String, Object>>();
    final List<Map<String, Object>> songs = new ArrayList<Map<String, Object>>();
    final List<Map<String, Object>> reports = new ArrayList<Map<String, Object>>();
    final List<Map<String, Object>> feedbacks = new ArrayList<Map<String, Object>>();
    /** gift-bag code -> diamonds; used code -> userId */
    final Map<String, Integer> exchangeCodes = new LinkedHashMap<String, Integer>();
    final Map<String, String> usedCodes = new HashMap<String, String>();
    final Set<String> usedWechatCodes = new java.util.HashSet<String>();
    final Map<String, BackendServer.Upload> files = new HashMap<String, BackendServer.Upload>();
    /** system parameters (app/commonParameter/all); "announcement" is computed */
    final Map<String, String> params = new LinkedHashMap<String, String>();
    final String rtcSecret = hex(16);
    boolean paymentsConfirmed;
    int releaseCode = 20302;
    String releaseName = "2.3.2", releaseNotes = "Current release.";
    private int nextUser = 10001, nextShow = 880001, nextVideo = 50001, nextContent = 70001, nextFile = 1, nextTrade = 1;

    Store() {
        params.put("diamond2ShowBin", "2");
        params.put("showBin2RMB", "0.1");
        params.put("showBin2Diamond", "1.5");
        params.put("rmb2Diamonds", "10");
        params.put("Restrictions", "100");
        params.put("ActionSwitchTI", "1");
        params.put("ActionSwitchCZ", "1");
        seed();
    }

    // ---- lookups and checks ----

    Account account(String userId) {
        Account a = userId == null ? null : accounts.get(userId);
        if (a == null) {
            throw new Fail(BackendServer.CODE_NOT_FOUND, "no such user: " + userId);
        }
        return a;
    }

    Account byPhone(String phone) {
        for (Account a : accounts.values()) {
            if (phone != null && phone.equals(a.phone)) {
                return a;
            }
        }
        return null;
    }

    /** the user this (userId, accessToken) pair belongs to; anything else is the expired-token answer */
    Account auth(String userId, String token) {
        String owner = token == null ? null : tokens.get(token);
        if (owner == null || !owner.equals(userId)) {
            throw new Fail(BackendServer.CODE_TOKEN_INVALID, "login has expired, please log in again");
        }
        return accounts.get(owner);
    }

    /** like auth, but a request carrying no token ("null", as the app sends before login) reads anonymously */
    Account viewer(String userId, String token) {
        if (token == null || token.isEmpty() || token.equals("null")) {
            return null;
        }
        return auth(userId, token);
    }

    String issueToken(Account a) {
        if (a.token != null) {
            tokens.remove(a.token);
        }
        a.token = hex(16);
        tokens.put(a.token, a.userId);
        return a.token;
    }

    Sms newSms(String phone, int type) {
        Sms s = new Sms();
        s.id = hex(8);
        s.phone = phone;
        s.type = type;
        s.code = String.valueOf(100000 + random.nextInt(900000));
        s.time = System.currentTimeMillis();
        sms.add(s);
        System.out.println("[backend] SMS code for " + phone + " (type " + type + ", smsId " + s.id + "): " + s.code);
        return s;
    }

    Sms lastSms(String phone) {
        for (int i = sms.size() - 1; i >= 0; i--) {
            if (sms.get(i).phone.equals(phone)) {
                return sms.get(i);
            }
        }
        return null;
    }

    /** consumes a code sent for this purpose (and phone, when given) */
    Sms useSms(String smsId, String code, String phone, int type) {
        for (Sms s : sms) {
            if (s.id.equals(smsId)) {
                if (s.used || s.type != type || !s.code.equals(code == null ? "" : code.trim())
                        || (phone != null && !phone.equals(s.phone))
                        || System.currentTimeMillis() - s.time > SMS_VALID_MS) {
                    break;
                }
                s.used = true;
                return s;
            }
        }
        throw new Fail(BackendServer.CODE_BAD_REQUEST, "wrong or expired verification code");
    }

    Account newAccount(String nickName) {
        Account a = new Account();
        a.userId = String.valueOf(nextUser++);
        a.showId = nextShow++;
        a.nickName = nickName == null || nickName.trim().isEmpty() ? "user" + a.showId : nickName.trim();
        a.iconUrl = APP + "res/avatar/" + a.userId + ".png";
        accounts.put(a.userId, a);
        return a;
    }

    String nextContentId() {
        return String.valueOf(nextContent++);
    }

    Live liveOnAir(String userId) {
        for (Live v : lives.values()) {
            if (v.userId.equals(userId) && !v.ended) {
                return v;
            }
        }
        return null;
    }

    Live video(String videoId) {
        Live v = videoId == null ? null : lives.get(videoId);
        if (v == null || v.deleted) {
            throw new Fail(BackendServer.CODE_NOT_FOUND, "no such video: " + videoId);
        }
        return v;
    }

    Live startLive(Account a, String title, String summary, String cover) {
        Live old = liveOnAir(a.userId);
        if (old != null) {
            endLive(old);
        }
        Live v = new Live();
        v.videoId = String.valueOf(nextVideo++);
        v.userId = a.userId;
        v.title = title;
        v.summary = summary;
        v.cover = cover;
        v.location = a.gpsAddress;
        v.latitude = a.latitude;
        v.longitude = a.longitude;
        v.streamTitle = "live" + v.videoId + "-" + hex(4);
        v.publishKey = hex(8);
        v.begin = System.currentTimeMillis();
        v.roomCreated = true;
        lives.put(v.videoId, v);
        return v;
    }

    void endLive(Live v) {
        if (!v.ended) {
            v.ended = true;
            v.end = System.currentTimeMillis();
        }
    }

    void follow(Account who, Account target, boolean on) {
        if (on) {
            who.follows.add(target.userId);
            target.fans.add(who.userId);
        } else {
            who.follows.remove(target.userId);
            target.fans.remove(who.userId);
        }
    }

    float rate(String name) {
        return Float.parseFloat(params.get(name));
    }

    /** moves diamonds from sender to the receiver's xiubi at diamond2ShowBin; returns the xiubi gained */
    int giveDiamonds(Account from, Account to, int diamonds) {
        int xiubi = (int) (diamonds / rate("diamond2ShowBin"));
        from.diamonds -= diamonds;
        from.sendDiamonds += diamonds;
        to.showBin += xiubi;
        to.totalShowBin += xiubi;
        Integer had = to.contributors.get(from.userId);
        to.contributors.put(from.userId, (had == null ? 0 : had) + diamonds);
        Live v = liveOnAir(to.userId);
        if (v != null) {
            v.coins += xiubi;
        }
        return xiubi;
    }

    Trade trade(Account a, int kind) {
        Trade t = new Trade();
        t.tradeId = "T" + (nextTrade++);
        t.userId = a.userId;
        t.kind = kind;
        t.time = System.currentTimeMillis();
        t.status = "success";
        trades.add(t);
        return t;
    }

    /** keeps an upload and returns the URL (on the request's host) that serves it */
    String storeFile(String base, BackendServer.Upload u) {
        String id = String.valueOf(nextFile++);
        files.put(id, u);
        String name = u.filename == null || u.filename.isEmpty() ? "upload" : u.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        return base + "files/" + id + "/" + name;
    }

    String rtcRoomToken(String roomName, String userId) {
        return md5(rtcSecret + ":" + roomName + ":" + userId).toLowerCase();
    }

    /** the exchange offers (type 1, paid in xiubi) or the money offers (types 2 and 3, paid in yuan) */
    List<Map<String, Object>> prices(int type) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        if (type == 1) {
            int[] diamonds = {15, 30, 150, 300, 1500};
            for (int i = 0; i < diamonds.length; i++) {
                list.add(map("id", 100 + i, "name", diamonds[i] + " diamonds", "diamondsNum", diamonds[i],
                        "payNum", Math.ceil(diamonds[i] / rate("showBin2Diamond")), "giftDiamonds", 0));
            }
        } else if (type == 2 || type == 3) {
            int[] yuan = {1, 6, 30, 98, 298, 588};
            int[] bonus = {0, 0, 10, 50, 200, 500};
            for (int i = 0; i < yuan.length; i++) {
                list.add(map("id", type * 100 + i, "name", yuan[i] + " yuan", "diamondsNum", (int) (yuan[i] * rate("rmb2Diamonds")),
                        "payNum", (double) yuan[i], "giftDiamonds", bonus[i]));
            }
        }
        return list;
    }

    // ---- JSON views (names as the app's beans read them) ----

    int level(Account a) {
        return 1 + (int) Math.sqrt((a.sendDiamonds + a.totalShowBin) / 50.0);
    }

    int liveCount(Account a) {
        int n = 0;
        for (Live v : lives.values()) {
            if (v.userId.equals(a.userId) && v.ended && !v.deleted) {
                n++;
            }
        }
        return n;
    }

    /** User / chat-room member; the private fields only for the user's own view */
    Map<String, Object> user(Account a, Account viewer) {
        boolean follows = viewer != null && viewer.follows.contains(a.userId);
        Live on = liveOnAir(a.userId);
        Map<String, Object> m = map("userId", a.userId, "id", a.userId, "showId", a.showId, "nickName", a.nickName,
                "iconUrl", a.iconUrl, "icon", a.iconUrl, "noticeWord", a.noticeWord, "sex", a.sex,
                "userLevel", level(a), "vipLevel", a.vipLevel, "gpsAddress", a.gpsAddress, "channelId", a.channelId,
                "fansNum", a.fans.size(), "focusNum", a.follows.size(), "liveHistoryCount", liveCount(a),
                "sendDiamondsNum", a.sendDiamonds, "totalShowBinNum", a.totalShowBin, "verifyState", a.verifyState,
                "attention", follows, "hadFollow", follows, "videoId", on == null ? null : on.videoId);
        if (viewer == a) {
            m.put("phoneNum", a.phone);
            m.put("loginName", a.phone != null ? a.phone : a.thirdId);
            m.put("job", a.job);
            m.put("imei", a.imei);
            m.put("latitude", a.latitude);
            m.put("longitude", a.longitude);
            m.put("sexModifyTag", a.sexModifyTag);
            m.put("diamondsNum", a.diamonds);
            m.put("showBinNum", a.showBin);
            m.put("accountBalanceNum", Math.round(a.showBin * rate("showBin2RMB") * 100) / 100.0);
            m.put("wechatAppOpenIdIsBinding", a.wxAppOpenId != null);
            m.put("wechatPublicOpenIdIsBinding", a.wxPublicOpenId != null);
            m.put("needVerifyPhone", a.phone == null);
            m.put("recvNotice", a.pushOn ? "1" : "0");
        }
        return m;
    }

    /** VideoInfo / LiveHallListVo / UserInfo / UserVideoInfo: the anchor's fields plus the video's */
    Map<String, Object> video(Live v, Account viewer) {
        Account a = accounts.get(v.userId);
        Map<String, Object> m = user(a, viewer == a ? null : viewer);
        Announcement ad = announcements.isEmpty() ? null : announcements.get(0);
        m.put("videoId", v.videoId);
        m.put("videoCnname", v.title);
        m.put("summary", v.summary);
        m.put("gpsAddress", v.location);
        m.put("liveOrRecording", v.ended ? "1" : "0");
        m.put("originUrl", v.originUrl());
        m.put("HLSPlaybackURLs", v.hlsUrl());
        m.put("snapShotTargetUrl", v.cover);
        m.put("surfacePlot", v.cover);
        m.put("liveBeginTime", v.begin);
        m.put("createDate", v.begin);
        m.put("timeSize", v.seconds());
        m.put("currentUserNum", v.ended ? 0 : v.viewers.size());
        m.put("enterManTime", v.enters);
        m.put("zanNum", v.zan);
        m.put("adBG", ad == null ? null : ad.pic);
        m.put("adRelationUrl", ad == null ? null : ad.action);
        return m;
    }

    /** the anchor's live on air, else the newest replay, else the user alone (search and star lists) */
    Map<String, Object> userOrVideo(Account a, Account viewer) {
        Live best = liveOnAir(a.userId);
        if (best == null) {
            for (Live v : lives.values()) {
                if (v.userId.equals(a.userId) && !v.deleted) {
                    best = v;
                }
            }
        }
        return best == null ? user(a, viewer) : video(best, viewer);
    }

    /** UserFwContent */
    Map<String, Object> trailer(Trailer t, Account viewer) {
        Account a = accounts.get(t.userId);
        return map("contentId", t.contentId, "userId", t.userId, "nickName", a.nickName, "iconUrl", a.iconUrl,
                "title", t.title, "summary", t.summary, "contentBG", t.bg, "startTime", t.startTime,
                "verifyState", t.verifyState, "subscribeNum", t.subscribers.size(),
                "subscribe", viewer != null && t.subscribers.contains(viewer.userId));
    }

    /** TradingRequest */
    Map<String, Object> trade(Trade t) {
        return map("tradeId", t.tradeId, "userId", t.userId, "source", t.kind, "payType", t.payType,
                "diamondsNum", t.diamonds, "giftDiamonds", t.giftDiamonds, "payNum", t.payNum, "showBinNum", t.showBin,
                "rmbNum", t.rmb, "clientRequestId", t.clientRequestId, "thirdPartyPayId", t.thirdPartyPayId,
                "thirdPartyAccount", t.thirdPartyAccount, "status", t.status, "createDate", t.time);
    }

    static <T> List<T> page(List<T> all, int page, int size) {
        if (page < 0 || size <= 0) {
            return Collections.emptyList();
        }
        long from = (long) page * size;
        if (from >= all.size()) {
            return Collections.emptyList();
        }
        return new ArrayList<T>(all.subList((int) from, (int) Math.min(all.size(), from + size)));
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** uppercase hex MD5 of the UTF-8 text, as the app's password hash */
    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) {
                sb.append(String.format("%02X", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- seed ----

    private Account seedUser(String phone, String nick, int sex, String notice, String place, int diamonds) {
        Account a = newAccount(nick);
        a.phone = phone;
        a.password = md5(SEED_PASSWORD);
        a.sex = sex;
        a.noticeWord = notice;
        a.gpsAddress = place;
        a.diamonds = diamonds;
        return a;
    }

    /** a trade made before the server started (seed data); a recharge is paid by Alipay (pay type 1) */
    private void pastTrade(Account a, int kind, int diamonds, int giftDiamonds, double yuan, long time) {
        Trade t = trade(a, kind);
        t.payType = kind == 1 ? 1 : 0;
        t.diamonds = diamonds;
        t.giftDiamonds = giftDiamonds;
        t.payNum = yuan;
        t.rmb = yuan;
        t.time = time;
    }

    private void seed() {
        long now = System.currentTimeMillis();
        Account mei = seedUser("13800000001", "小美", 0, "每晚八点不见不散", "上海", 300);
        Account jie = seedUser("13800000002", "阿杰", 1, "吉他弹唱", "北京", 120);
        Account lily = seedUser("13800000003", "Lily", 0, "Morning runs and coffee", "杭州", 80);
        Account bear = seedUser("13800000004", "大熊", 1, "美食探店", "成都", 60);
        Account tang = seedUser("13800000005", "糖糖", 0, "唱歌给你听", "广州", 500);
        Account wang = seedUser("13800000006", "小王", 1, "", "南京", 5000);
        Account jia = seedUser("13800000007", "路人甲", 2, "", "武汉", 200);
        Account wx = newAccount("微信用户");
        wx.loginType = 1;
        wx.thirdId = "wx-seed-openid-8";
        wx.password = md5(hex(8));
        for (Account anchor : new Account[]{mei, jie, lily, bear, tang}) {
            anchor.verifyState = 1;
            anchor.realName = anchor.nickName;
        }
        follow(wang, mei, true);
        follow(wang, jie, true);
        follow(wang, bear, true);
        follow(jia, mei, true);
        follow(jia, tang, true);
        follow(mei, jie, true);
        follow(wx, lily, true);

        // two replays of 大熊 and one of 小美, then the lives on air
        Live r1 = startLive(bear, "周末火锅", "周末火锅", APP + "res/cover/bear1.png");
        r1.begin = now - 3 * 86400000L;
        r1.enters = 42;
        r1.zan = 130;
        endLive(r1);
        r1.end = r1.begin + 5400000L;
        Live r2 = startLive(bear, "深夜食堂", "深夜食堂", APP + "res/cover/bear2.png");
        r2.begin = now - 86400000L;
        r2.enters = 17;
        endLive(r2);
        r2.end = r2.begin + 2700000L;
        Live r3 = startLive(mei, "昨晚的聊天", "昨晚的聊天", APP + "res/cover/mei0.png");
        r3.begin = now - 20 * 3600000L;
        r3.enters = 64;
        endLive(r3);
        r3.end = r3.begin + 3600000L;
        Object[][] onAir = {{mei, "晚上好，一起聊天", 40}, {jie, "吉他弹唱", 25}, {lily, "Morning run", 10}, {tang, "唱歌给你听", 5}};
        for (Object[] o : onAir) {
            Account a = (Account) o[0];
            Live v = startLive(a, (String) o[1], (String) o[1], APP + "res/cover/" + a.userId + ".png");
            v.begin = now - (Integer) o[2] * 60000L;
        }
        for (Account viewer : new Account[]{wang, jia}) {
            Live v = liveOnAir(mei.userId);
            v.viewers.add(viewer.userId);
            v.enters++;
        }
        liveOnAir(tang.userId).viewers.add(jia.userId);
        liveOnAir(tang.userId).enters++;
        giveDiamonds(wang, mei, 520);
        giveDiamonds(wang, jie, 66);
        giveDiamonds(jia, mei, 10);
        giveDiamonds(jia, tang, 188);
        // 小王's earlier trades (his recharge records): two recharges by Alipay and a gift-bag code
        pastTrade(wang, 1, 980, 50, 98, now - 20 * 86400000L);
        pastTrade(wang, 4, 88, 0, 0, now - 12 * 86400000L);
        pastTrade(wang, 1, 2980, 200, 298, now - 5 * 86400000L);

        String[][] t = {{"13800000004", "火锅探店直播", "带你吃遍成都火锅", "26"}, {"13800000001", "生日派对", "一起来过生日", "50"},
                {"13800000005", "新歌首唱", "第一次唱新歌", "74"}};
        for (String[] row : t) {
            Trailer tr = new Trailer();
            tr.contentId = nextContentId();
            tr.userId = byPhone(row[0]).userId;
            tr.title = row[1];
            tr.summary = row[2];
            tr.bg = APP + "res/cover/trailer" + tr.contentId + ".png";
            tr.startTime = now + Long.parseLong(row[3]) * 3600000L;
            trailers.put(tr.contentId, tr);
        }
        trailers.get("70001").subscribers.add(wang.userId);

        Object[][] g = {{"棒棒糖", 2, 0, false}, {"玫瑰", 10, 0, false}, {"么么哒", 66, 2, false}, {"跑车", 188, 4, true},
                {"游艇", 520, 5, true}, {"城堡", 1314, 6, true}};
        for (int i = 0; i < g.length; i++) {
            Gift gift = new Gift();
            gift.id = i + 1;
            gift.name = (String) g[i][0];
            gift.price = (Integer) g[i][1];
            gift.timesize = (Integer) g[i][2];
            gift.url = STAGE + "res/gift/" + gift.id + ".png";
            gift.animation = STAGE + "res/gift/" + gift.id + ".gif";
            gift.sound = (Boolean) g[i][3] ? STAGE + "res/gift/" + gift.id + ".wav" : "";
            gifts.add(gift);
        }

        String[][] ann = {{"新人主播扶持计划", "0"}, {"周末狂欢夜", "0"}, {"充值送钻石", "0"}};
        for (int i = 0; i < ann.length; i++) {
            Announcement an = new Announcement();
            an.id = i + 1;
            an.title = ann[i][0];
            an.channel = ann[i][1];
            an.level = 1;
            an.pic = APP + "res/banner/" + an.id + ".png";
            an.action = APP + "page/announce/" + an.id;
            an.date = now - i * 86400000L;
            announcements.add(an);
        }

        String[][] appRows = {{"示例相机", "1.4.0", "1"}, {"示例音乐", "3.2.1", "2"}, {"示例阅读", "2.0.5", "3"}};
        for (int i = 0; i < appRows.length; i++) {
            apps.add(map("appName", appRows[i][0], "appIconUrl", APP + "res/app/" + (i + 1) + ".png",
                    "recommendStatus", 1, "appVersion", appRows[i][1],
                    "androidDownUrl", APP + "res/apk/app" + (i + 1) + "-" + appRows[i][1] + ".apk",
                    "iosDownUrl", APP + "page/ios/" + (i + 1), "appKind", Integer.parseInt(appRows[i][2])));
        }

        String[] songNames = {"小星星", "生日快乐", "欢乐颂", "茉莉花"};
        for (int i = 0; i < songNames.length; i++) {
            songs.add(map("voiceName", songNames[i], "songUrl", HOST + "res/song/" + (i + 1) + ".wav"));
        }

        int[] bag = {50, 100, 200, 500};
        for (int d : bag) {
            exchangeCodes.put(hex(4).toUpperCase(), d);
        }
    }
}
