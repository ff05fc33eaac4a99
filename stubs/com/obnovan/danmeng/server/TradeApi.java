/*
 * Stands in for the app's backend server: gifts and prices, balances, sending diamonds, buying and
 * exchanging diamonds (money purchases pass a billing check that answers unpaid), gift-bag codes,
 * pay records and withdrawals.
 */
package com.obnovan.danmeng.server;

import com.obnovan.danmeng.server.BackendServer.Call;
import com.obnovan.danmeng.server.BackendServer.Fail;
import com.obnovan.danmeng.server.Store.Account;
import com.obnovan.danmeng.server.Store.Gift;
import com.obnovan.danmeng.server.Store.Trade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.obnovan.danmeng.server.BackendServer.CODE_BAD_EXCHANGE_CODE;
import static com.obnovan.danmeng.server.BackendServer.CODE_BAD_REQUEST;
import static com.obnovan.danmeng.server.BackendServer.CODE_CONFLICT;
import static com.obnovan.danmeng.server.BackendServer.CODE_DIAMONDS_SHORT;
import static com.obnovan.danmeng.server.BackendServer.CODE_FORBIDDEN;
import static com.obnovan.danmeng.server.BackendServer.CODE_UNPAID;
import static com.obnovan.danmeng.server.BackendServer.CODE_USED;
import static com.obnovan.danmeng.server.BackendServer.CODE_XIUBI_SHORT;
import static com.obnovan.danmeng.server.BackendServer.map;

class TradeApi {

    static void register(BackendServer server, final Store s) {
        server.route("trade/diamondsGift", c -> {
            List<Object> out = new ArrayList<Object>();
            for (Gift g : s.gifts) {
                out.add(map("id", g.id, "name", g.name, "diamondsNum", g.price, "url", g.url, "animation", g.animation,
                        "sound", g.sound, "timesize", g.timesize));
            }
            return out;
        });
        server.route("trade/diamondsPrice", c -> {
            int type = c.i("type", 0);
            if (type < 1 || type > 3) {
                throw new Fail(CODE_BAD_REQUEST, "unknown price list " + type);
            }
            return s.prices(type);
        });
        server.route("trade/balance/*/*/*", c -> {
            Account me = s.auth(c.seg(2), c.seg(3));
            return s.user(s.account(c.seg(4)), me);
        });
        server.route("trade/sendDiamonds", c -> {
            Account me = s.auth(c.p("userId"), c.p("accessToken"));
            int diamonds = c.i("diamondsNum", 0);
            String requestId = c.req("clientRequestId");
            checkCode(c, Store.md5(me.userId + me.token + diamonds + requestId));
            Account target = s.account(c.req("targetUserId"));
            if (target == me) {
                throw new Fail(CODE_BAD_REQUEST, "you cannot send diamonds to yourself");
            }
            if (diamonds <= 0) {
                throw new Fail(CODE_BAD_REQUEST, "the number of diamonds must be positive");
            }
            if (!s.usedRequestIds.add("gift:" + me.userId + ":" + requestId)) {
                // a repeated request is answered without moving diamonds again
                return map("diamondsNum", me.diamonds, "showBinGained", 0);
            }
            if (me.diamonds < diamonds) {
                s.usedRequestIds.remove("gift:" + me.userId + ":" + requestId);
                throw new Fail(CODE_DIAMONDS_SHORT, "not enough diamonds, please recharge");
            }
            int xiubi = s.giveDiamonds(me, target, diamonds);
            return map("diamondsNum", me.diamonds, "showBinGained", xiubi);
        });
        server.route("trade/buyDiamonds", c -> {
            Account me = s.auth(c.p("userId"), c.p("accessToken"));
            int payType = c.i("payType", 0);
            int diamonds = c.i("diamondsNum", 0);
            String requestId = c.req("clientRequestId");
            checkCode(c, Store.md5(me.userId + me.token + requestId + diamonds));
            if (diamonds <= 0) {
                throw new Fail(CODE_BAD_REQUEST, "the number of diamonds must be positive");
            }
            if (s.usedRequestIds.contains("buy:" + requestId)) {
                throw new Fail(CODE_CONFLICT, "this order has been handled");
            }
            Trade t;
            if (payType == 4) {
                // xiubi -> diamonds at showBin2Diamond
                int cost = (int) Math.ceil(diamonds / s.rate("showBin2Diamond"));
                if (me.showBin < cost) {
                    throw new Fail(CODE_XIUBI_SHORT, "not enough xiubi");
                }
                me.showBin -= cost;
                me.diamonds += diamonds;
                t = s.trade(me, 2);
                t.showBin = cost;
                t.payNum = cost;
            } else if (payType >= 1 && payType <= 3) {
                if ("0".equals(s.params.get("ActionSwitchCZ"))) {
                    throw new Fail(CODE_FORBIDDEN, "recharge is closed");
                }
                double paid = Call.toDouble("payNum", c.req("payNum"), 0);
                Map<String, Object> offer = null;
                for (Map<String, Object> o : s.prices(3)) {
                    if ((Integer) o.get("diamondsNum") == diamonds && (Double) o.get("payNum") == paid) {
                        offer = o;
                    }
                }
                if (offer == null) {
                    throw new Fail(CODE_BAD_REQUEST, "no such offer: " + diamonds + " diamonds for " + paid);
                }
                // the billing check: no payment service here, so a purchase is unpaid unless a test confirmed payments
                if (!s.paymentsConfirmed) {
                    throw new Fail(CODE_UNPAID, "payment not received");
                }
                int bonus = (Integer) offer.get("giftDiamonds");
                me.diamonds += diamonds + bonus;
                t = s.trade(me, 1);
                t.payNum = paid;
                t.rmb = paid;
                t.giftDiamonds = bonus;
            } else {
                throw new Fail(CODE_BAD_REQUEST, "unknown pay type " + payType);
            }
            s.usedRequestIds.add("buy:" + requestId);
            t.payType = payType;
            t.diamonds = diamonds;
            t.clientRequestId = requestId;
            t.thirdPartyPayId = c.p("thirdPartyPayId");
            t.thirdPartyAccount = c.p("thirdPartyAccount");
            t.thirdPartyMessage = c.p("thirdPartyMessage");
            return map("diamondsNum", me.diamonds, "showBinNum", me.showBin, "tradeId", t.tradeId);
        });
        server.route("component/Exchangecode", c -> {
            Account me = s.account(c.req("userId"));
            String code = c.req("exchange_code").toUpperCase();
            Integer diamonds = s.exchangeCodes.get(code);
            if (diamonds == null) {
                throw new Fail(CODE_BAD_EXCHANGE_CODE, "invalid exchange code");
            }
            if (s.usedCodes.containsKey(code)) {
                throw new Fail(CODE_USED, "this exchange code has been used");
            }
            s.usedCodes.put(code, me.userId);
            me.diamonds += diamonds;
            Trade t = s.trade(me, 4);
            t.diamonds = diamonds;
            t.clientRequestId = code;
            return map("diamondsNum", diamonds, "balance", me.diamonds);
        });
        server.route("trade/wxRed/sendRedPack", c -> {
            Account me = s.auth(c.p("userId"), c.p("accessToken"));
            int amount = c.i("showBinNum", 0);
            if ("0".equals(s.params.get("ActionSwitchTI"))) {
                throw new Fail(CODE_FORBIDDEN, "withdrawal is closed");
            }
            if (me.wxPublicOpenId == null) {
                throw new Fail(CODE_FORBIDDEN, "bind WeChat first");
            }
            if (me.phone == null) {
                throw new Fail(CODE_FORBIDDEN, "verify your phone number first");
            }
            int least = Integer.parseInt(s.params.get("Restrictions"));
            if (amount < least) {
                throw new Fail(CODE_BAD_REQUEST, "at least " + least + " xiubi per withdrawal");
            }
            if (me.showBin < amount) {
                throw new Fail(CODE_XIUBI_SHORT, "not enough xiubi");
            }
            me.showBin -= amount;
            Trade t = s.trade(me, 3);
            t.showBin = amount;
            t.rmb = Math.round(amount * s.rate("showBin2RMB") * 100) / 100.0;
            t.payNum = t.rmb;
            t.thirdPartyAccount = me.wxPublicOpenId;
            t.status = "sent";
            return s.user(me, me);
        });
        server.route("trade/payquery/*/*/*/*/*", c -> {
            Account me = s.auth(c.seg(2), c.seg(3));
            int source = Call.toInt("source", c.seg(6));
            List<Object> mine = new ArrayList<Object>();
            for (int i = s.trades.size() - 1; i >= 0; i--) {
                Trade t = s.trades.get(i);
                if (t.userId.equals(me.userId) && (source == 0 || t.kind == source)) {
                    mine.add(s.trade(t));
                }
            }
            return Store.page(mine, Call.toInt("page", c.seg(4)), Call.toInt("size", c.seg(5)));
        });
    }

    /** the MD5 check code the app signs a trade with (any letter case) */
    private static void checkCode(Call c, String expected) {
        if (!expected.equalsIgnoreCase(c.req("checkCode"))) {
            throw new Fail(CODE_FORBIDDEN, "check code does not match");
        }
    }
}
