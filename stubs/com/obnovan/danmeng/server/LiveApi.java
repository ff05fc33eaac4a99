/*
 * Stands in for the app's backend server: lives (broadcast, end, hall, followed, recommended,
 * replays), rooms (enter, likes, viewers, chat room, gags, reports), trailers and subscriptions,
 * the background-song list, and the RTC room service's auth.
 */
package com.obnovan.danmeng.server;

import com.obnovan.danmeng.server.BackendServer.Call;
import com.obnovan.danmeng.server.BackendServer.Fail;
import com.obnovan.danmeng.server.BackendServer.Reply;
import com.obnovan.danmeng.server.BackendServer.Upload;
import com.obnovan.danmeng.server.Store.Account;
import com.obnovan.danmeng.server.Store.Live;
import com.obnovan.danmeng.server.Store.Trailer;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static com.obnovan.danmeng.server.BackendServer.CODE_BAD_REQUEST;
import static com.obnovan.danmeng.server.BackendServer.CODE_CONFLICT;
import static com.obnovan.danmeng.server.BackendServer.CODE_FORBIDDEN;
import static com.obnovan.danmeng.server.BackendServer.CODE_NOT_FOUND;
import static com.obnovan.danmeng.server.BackendServer.map;

/**
 * Registers route handlers on the given server, each a lambda that checks the caller through the
 * Store, then reads or changes the Store's shared lives, trailers, accounts and reports. A handler
 * returns a plain value, a map or a ready Reply, and signals any failure by throwing Fail with a
 * code. Path segments are read by position with c.seg, and form fields with c.p, or with c.req
 * where the field is required. Every list is cut through Store.page, and the private helpers turn
 * the resulting lives and trailers into the Store's JSON views, build HLS playlists and the stream
 * JSON, and switch trailer subscriptions on or off.
 */
class LiveApi {

    static void register(BackendServer server, final Store s) {
        // ---- broadcasting ----
        server.route("live/broadcastLive", c -> {
            Account me = s.auth(c.p("userId"), c.p("accessToken"));
            if (me.verifyState == -1) {
                throw new Fail(CODE_FORBIDDEN, "real-name verification is needed before going live");
            }
            String title = c.req("liveTitle");
            Upload plot = c.files.get("surfacePlot");
            // the app sends its avatar URL in the surfacePlot field when it has no local picture
            String cover = plot != null && plot.bytes.length > 0 ? s.storeFile(c.base, plot)
                    : c.p("surfacePlot") != null && c.p("surfacePlot").startsWith("http") ? c.p("surfacePlot") : me.iconUrl;
            if (c.p("liveLocation") != null) {
                me.gpsAddress = c.p("liveLocation");
            }
            me.latitude = Call.toDouble("latitude", c.p("latitude"), me.latitude);
            me.longitude = Call.toDouble("longitude", c.p("longitude"), me.longitude);
            me.imei = c.p("imei") == null ? me.imei : c.p("imei");
            Live v = s.startLive(me, title, c.p("summary") == null ? title : c.p("summary"), cover);
            Map<String, Object> m = s.video(v, me);
            m.put("streamObject", BackendServer.GSON.toJson(streamObject(v)));
            return m;
        });
        server.route("live/endLive/*/*/*", c -> {
            Account me = s.auth(c.seg(2), c.seg(3));
            Live v = s.video(c.seg(4));
            if (!v.userId.equals(me.userId)) {
                throw new Fail(CODE_FORBIDDEN, "this is not your live");
            }
            v.endRequests++;
            s.endLive(v);
            Map<String, Object> body = BackendServer.envelope(BackendServer.CODE_OK, "success", v.hlsUrl());
            body.put("figures", map("videoId", v.videoId, "viewers", v.viewers.size(), "enters", v.enters,
                    "coins", v.coins, "zan", v.zan, "duration", v.seconds()));
            return Reply.json(200, body);
        });
        server.route("rongyun/createChatroom", c -> {
            Account me = s.auth(c.p("userId"), c.p("accessToken"));
            Live v = s.video(c.req("videoId"));
            if (!v.userId.equals(me.userId)) {
                throw new Fail(CODE_FORBIDDEN, "only the anchor creates the live's chat room");
            }
            if (v.ended) {
                throw new Fail(CODE_CONFLICT, "the live has ended");
            }
            v.roomCreated = true;
            return map("roomId", v.videoId, "roomName", c.p("roomName") == null ? v.videoId : c.p("roomName"));
        });

        // ---- feeds ----
        server.route("live/liveHallList/*/*/*/*", c -> {
            Account viewer = s.viewer(c.seg(2), c.seg(3));
            List<Live> on = new ArrayList<Live>();
            for (Live v : s.lives.values()) {
                if (!v.ended) {
                    on.add(v);
                }
            }
            Collections.sort(on, (x, y) -> x.viewers.size() != y.viewers.size() ? y.viewers.size() - x.viewers.size()
                    : Long.compare(y.begin, x.begin));
            return videos(s, Store.page(on, Call.toInt("page", c.seg(4)), Call.toInt("size", c.seg(5))), viewer);
        });
        server.route("video/attentionVideo/*/*/*/*", c -> {
            Account me = s.auth(c.seg(2), c.seg(3));
            List<Live> list = new ArrayList<Live>();
            for (Live v : s.lives.values()) {
                if (!v.deleted && me.follows.contains(v.userId)) {
                    list.add(v);
                }
            }
            Collections.sort(list, (x, y) -> x.ended != y.ended ? (x.ended ? 1 : -1) : Long.compare(y.begin, x.begin));
            return videos(s, Store.page(list, Call.toInt("page", c.seg(4)), Call.toInt("size", c.seg(5))), me);
        });
        server.route("video/recommend/hotStarVideo/*/*/*/*", c -> {
            Account viewer = s.viewer(c.seg(3), c.seg(4));
            List<Live> list = new ArrayList<Live>();
            for (Live v : s.lives.values()) {
                if (!v.deleted) {
                    list.add(v);
                }
            }
            Collections.sort(list, (x, y) -> x.ended != y.ended ? (x.ended ? 1 : -1)
                    : s.accounts.get(y.userId).totalShowBin - s.accounts.get(x.userId).totalShowBin);
            return videos(s, Store.page(list, Call.toInt("page", c.seg(5)), Call.toInt("count", c.seg(6))), viewer);
        });
        server.route("live/livehistory/*/*/*/*/*", c -> {
            Account viewer = s.viewer(c.seg(2), c.seg(3));
            Account a = s.account(c.seg(4));
            List<Live> list = new ArrayList<Live>();
            for (Live v : s.lives.values()) {
                if (v.userId.equals(a.userId) && v.ended && !v.deleted) {
                    list.add(0, v);
                }
            }
            return videos(s, Store.page(list, Call.toInt("page", c.seg(5)), Call.toInt("size", c.seg(6))), viewer);
        });
        server.route("live/deleteVideo/*/*/*", c -> {
            Account me = s.auth(c.seg(2), c.seg(3));
            Live v = s.video(c.seg(4));
            if (!v.userId.equals(me.userId)) {
                throw new Fail(CODE_FORBIDDEN, "this is not your video");
            }
            if (!v.ended) {
                throw new Fail(CODE_CONFLICT, "a live on air cannot be deleted");
            }
            v.deleted = true;
            return v.videoId;
        });

        // ---- rooms ----
        server.route("liveroom/intoReport/*/*/*", c -> {
            Account me = s.auth(c.seg(2), c.seg(3));
            Live v = s.video(c.seg(4));
            if (!v.userId.equals(me.userId)) {
                v.enters++;
                if (!v.ended) {
                    v.viewers.add(me.userId);
                }
            }
            return v.ended ? v.enters : v.viewers.size();
        });
        server.route("liveroom/zan/*/*/*", c -> {
            s.auth(c.seg(2), c.seg(3));
            Live v = s.video(c.seg(4));
            v.zan++;
            return v.zan;
        });
        server.route("liveroom/numberOfPeople/*", c -> String.valueOf(s.video(c.seg(2)).viewers.size()));
        server.route("liveroom/report", c -> {
            Account me = s.auth(c.p("userId"), c.p("accessToken"));
            String target = c.req("videoId");
            // the user card reports a user by id in this field
            if (!s.lives.containsKey(target) && !s.accounts.containsKey(target)) {
                throw new Fail(CODE_NOT_FOUND, "nothing to report under " + target);
            }
            Map<String, Object> r = map("id", s.reports.size() + 1, "reporter", me.userId, "target", target,
                    "reportType", c.req("reportType"), "reportContent", c.p("reportContent"), "time", System.currentTimeMillis());
            s.reports.add(r);
            return r.get("id");
        });
        server.route("rongyun/chatroom/user/query/*", c -> {
            Live v = s.video(c.seg(4));
            String except = c.p("userId");
            List<Object> out = new ArrayList<Object>();
            if (!v.ended) {
                for (String id : v.viewers) {
                    if (!id.equals(except) && !id.equals(v.userId)) {
                        out.add(s.user(s.accounts.get(id), null));
                    }
                }
            }
            return out;
        });
        server.route("rongyun/chatroom/userGagAdd/*/*/*/*/*", c -> {
            Account me = s.auth(c.seg(3), c.seg(4));
            Account target = s.account(c.seg(5));
            Live v = s.video(c.seg(6));
            if (!v.userId.equals(me.userId)) {
                throw new Fail(CODE_FORBIDDEN, "only the anchor can gag in this room");
            }
            if (target == me) {
                throw new Fail(CODE_BAD_REQUEST, "you cannot gag yourself");
            }
            int seconds = Call.toInt("seconds", c.seg(7));
            if (seconds <= 0) {
                throw new Fail(CODE_BAD_REQUEST, "the gag needs a positive time");
            }
            long until = System.currentTimeMillis() + seconds * 1000L;
            v.gags.put(target.userId, until);
            return map("userId", target.userId, "roomId", v.videoId, "until", until);
        });
        server.route("trade/funnySong", c -> s.songs);

        // ---- the stream hosts (live-rtmp, live-hls, playback .stream.example): a player asks for a
        // stream by its path; a live's stream is there while the live is on air, its replay once ended
        server.route(Store.HUB + "/*", c -> {
            String name = c.seg(1);
            String title = name.endsWith(".m3u8") ? name.substring(0, name.length() - 5) : name;
            boolean replay = c.host.startsWith("playback.");
            for (Live v : s.lives.values()) {
                if (v.streamTitle.equals(title) && !v.deleted && v.ended == replay) {
                    return new Reply(200, "application/vnd.apple.mpegurl", playlist(v).getBytes(StandardCharsets.UTF_8));
                }
            }
            throw new Fail(new Reply(404, "text/plain", ("no such stream: " + name).getBytes(StandardCharsets.UTF_8)));
        });

        // ---- trailers ----
        server.route("recommendNotice/*/*/*/*", c -> {
            Account viewer = s.viewer(c.seg(1), c.seg(2));
            List<Trailer> list = new ArrayList<Trailer>();
            long now = System.currentTimeMillis();
            for (Trailer t : s.trailers.values()) {
                if (!t.deleted && t.verifyState == 1 && t.startTime >= now) {
                    list.add(t);
                }
            }
            Collections.sort(list, (x, y) -> Long.compare(x.startTime, y.startTime));
            return trailers(s, Store.page(list, Call.toInt("page", c.seg(3)), Call.toInt("size", c.seg(4))), viewer);
        });
        server.route("recommendNotice/myRecommendNoticeList/*/*/*/*", c -> {
            Account me = s.auth(c.seg(2), c.seg(3));
            return trailers(s, Store.page(trailersOf(s, me.userId), Call.toInt("page", c.seg(4)), Call.toInt("size", c.seg(5))), me);
        });
        server.route("recommendNotice/recommendNoticeList/*/*/*/*/*", c -> {
            Account viewer = s.viewer(c.seg(2), c.seg(3));
            Account a = s.account(c.seg(4));
            return trailers(s, Store.page(trailersOf(s, a.userId), Call.toInt("page", c.seg(5)), Call.toInt("size", c.seg(6))), viewer);
        });
        server.route("recommendNotice/subscribeList/*/*/*/*/*", c -> {
            s.auth(c.seg(2), c.seg(3));
            List<String> ids = new ArrayList<String>();
            for (Trailer t : trailersOf(s, c.seg(4))) {
                for (String id : t.subscribers) {
                    if (!ids.contains(id)) {
                        ids.add(id);
                    }
                }
            }
            return Store.page(ids, Call.toInt("start", c.seg(5)), Call.toInt("count", c.seg(6)));
        });
        server.route("recommendNotice/subscribe", c -> subscribe(s, c, true));
        server.route("recommendNotice/cancelSubscribe", c -> subscribe(s, c, false));
        server.route("recommendNotice/delete", c -> {
            Account me = s.auth(c.p("userId"), c.p("accessToken"));
            Trailer t = trailer(s, c.req("contentId"));
            if (!t.userId.equals(me.userId)) {
                throw new Fail(CODE_FORBIDDEN, "this is not your trailer");
            }
            t.deleted = true;
            return t.contentId;
        });
        server.route("recommendNotice/add", c -> {
            Account me = s.auth(c.p("userId"), c.p("accessToken"));
            Trailer t = new Trailer();
            t.title = c.req("title");
            t.summary = c.p("summary") == null ? "" : c.p("summary");
            t.startTime = startTime(c.req("startTime"));
            if (t.startTime < System.currentTimeMillis()) {
                throw new Fail(CODE_BAD_REQUEST, "the start time has passed");
            }
            Upload bg = c.file("contentBG");
            t.bg = bg != null && bg.bytes.length > 0 ? s.storeFile(c.base, bg) : me.iconUrl;
            t.userId = me.userId;
            t.contentId = s.nextContentId();
            s.trailers.put(t.contentId, t);
            return s.trailer(t, me);
        });

        // ---- RTC room service: GET /v1/rooms/{room}/auth?user=&token= answers {room_id, access_token} ----
        server.route("v1/rooms/*/auth", c -> {
            String room = c.seg(2), user = c.p("user"), token = c.p("token");
            if (user == null || user.isEmpty() || token == null || token.isEmpty()) {
                return rtc(400, map("error", "user and token are required"));
            }
            Account a = s.accounts.get(user);
            boolean signed = token.equals(s.rtcRoomToken(room, user));
            boolean session = a != null && token.equals(a.token);
            if (!signed && !session) {
                return rtc(401, map("error", "bad token"));
            }
            // an app session joins only a live on air; a signed room token opens the room on demand
            if (!signed) {
                Live v = s.lives.get(room);
                if (v == null || v.ended || v.deleted) {
                    return rtc(612, map("error", "no such room"));
                }
            }
            return rtc(200, map("room_id", "rtc-" + Store.md5("room:" + room).substring(0, 12).toLowerCase(),
                    "access_token", s.hex(16)));
        });
    }

    /** the HLS playlist of a live (its latest segment) or of a replay (every 10 s segment, then the end) */
    private static String playlist(Live v) {
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n");
        int seconds = v.seconds();
        if (!v.ended) {
            m3u8.append("#EXT-X-MEDIA-SEQUENCE:").append(seconds / 10).append('\n')
                    .append("#EXTINF:10.0,\n").append(v.streamTitle).append('-').append(seconds / 10).append(".ts\n");
            return m3u8.toString();
        }
        m3u8.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int i = 0; i * 10 < seconds; i++) {
            m3u8.append("#EXTINF:").append(Math.min(10, seconds - i * 10)).append(".0,\n")
                    .append(v.streamTitle).append('-').append(i).append(".ts\n");
        }
        return m3u8.append("#EXT-X-ENDLIST\n").toString();
    }

    private static Reply rtc(int status, Object body) {
        return Reply.json(status, body);
    }

    private static List<Object> videos(Store s, List<Live> lives, Account viewer) {
        List<Object> out = new ArrayList<Object>();
        for (Live v : lives) {
            out.add(s.video(v, viewer));
        }
        return out;
    }

    private static List<Trailer> trailersOf(Store s, String userId) {
        List<Trailer> list = new ArrayList<Trailer>();
        for (Trailer t : s.trailers.values()) {
            if (t.userId.equals(userId) && !t.deleted) {
                list.add(0, t);
            }
        }
        return list;
    }

    private static List<Object> trailers(Store s, List<Trailer> list, Account viewer) {
        List<Object> out = new ArrayList<Object>();
        for (Trailer t : list) {
            out.add(s.trailer(t, viewer));
        }
        return out;
    }

    private static Trailer trailer(Store s, String contentId) {
        Trailer t = s.trailers.get(contentId);
        if (t == null || t.deleted) {
            throw new Fail(CODE_NOT_FOUND, "no such trailer: " + contentId);
        }
        return t;
    }

    private static Object subscribe(Store s, Call c, boolean on) {
        Account me = s.auth(c.p("userId"), c.p("accessToken"));
        Trailer t = trailer(s, c.req("contentId"));
        if (on) {
            t.subscribers.add(me.userId);
        } else {
            t.subscribers.remove(me.userId);
        }
        return map("contentId", t.contentId, "subscribe", on, "subscribeNum", t.subscribers.size());
    }

    /** epoch milliseconds, or "yyyy-MM-dd HH:mm" */
    private static long startTime(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text).getTime();
            } catch (java.text.ParseException e2) {
                throw new Fail(CODE_BAD_REQUEST, "bad start time: " + text);
            }
        }
    }

    /** the Pili stream JSON the streaming code builds its push URL from (rtmp://publish host/hub/title?key=) */
    static Map<String, Object> streamObject(Live v) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String created = iso.format(new Date(v.begin));
        return map("id", "z1." + Store.HUB + "." + v.streamTitle, "createdAt", created, "updatedAt", created,
                "title", v.streamTitle, "hub", Store.HUB, "disabled", false, "publishKey", v.publishKey,
                "publishSecurity", "static",
                "hosts", map("publish", map("rtmp", "publish.stream.example"),
                        "live", map("hdl", "live-hdl.stream.example", "hls", "live-hls.stream.example",
                                "http", "live-hls.stream.example", "rtmp", "live-rtmp.stream.example"),
                        "playback", map("hls", "playback.stream.example", "http", "playback.stream.example"),
                        "play", map("http", "live-hls.stream.example", "rtmp", "live-rtmp.stream.example")));
    }
}
