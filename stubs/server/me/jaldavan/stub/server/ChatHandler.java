package me.jaldavan.stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.jaldavan.stub.server.ApiServer.ApiError;
import me.jaldavan.stub.server.ApiServer.Req;
import me.jaldavan.stub.server.ApiServer.Route;
import me.jaldavan.stub.server.Store.Account;
import me.jaldavan.stub.server.Store.Msg;

import static me.jaldavan.stub.server.PassportHandler.obj;

/**
 * message/* (chat messages, gifts, read state, chat allowance, notices, unread reminders, the
 * service account), banner/getBannerConfig.json, match/* (the daily match) and event/*.
 */
final class ChatHandler {

    /** New people a non-member may start chatting with per day. */
    static final int FREE_CHATS_PER_DAY = 3;
    private static final long MATCH_LENGTH = 60 * 60_000L;

    private final ApiServer server;
    private final Store store;

    ChatHandler(ApiServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register(Map<String, Route> routes) {
        routes.put("message/send.json", this::send);
        routes.put("message/sendGift.json", this::sendGift);
        routes.put("message/getUnreadMessages.json", r -> {
            JSONArray list = new JSONArray();
            for (Msg m : store.messages) {
                if (m.to.equals(r.me.uid) && !m.delivered) {
                    m.delivered = true;
                    list.add(incoming(m));
                }
            }
            return obj("messages", list);
        });
        routes.put("message/setRead.json", r -> {
            Account other = store.need(r.need("uid"));
            for (Msg m : store.messages) {
                if (m.to.equals(r.me.uid) && m.from.equals(other.uid)) {
                    m.delivered = true;
                    m.read = true;
                }
            }
            return null;
        });
        routes.put("message/checkCanChat.json", this::checkCanChat);
        routes.put("message/getNoticeList.json", r -> {
            long cursor = r.number("cursor", 0);
            JSONArray list = new JSONArray();
            for (int i = store.notices.size() - 1; i >= 0 && list.size() < 20; i--) {
                Store.Notice n = store.notices.get(i);
                if (n.uid.equals(r.me.uid) && (cursor <= 0 || n.createTime < cursor)) {
                    JSONObject o = obj("id", n.id, "content", n.content, "type", n.type, "createTime", n.createTime);
                    list.add(o);
                }
            }
            if (cursor <= 0) {
                r.me.unreadSystem = 0;
            }
            return obj("notices", list);
        });
        routes.put("message/getUnreadRemind.json", r -> {
            JSONObject data = obj("heartCount", r.me.unreadHearts, "systemCount", r.me.unreadSystem);
            int comment = 0;
            int up = 0;
            for (Store.ForumNotice n : store.forumNotices) {
                if (n.owner.equals(r.me.uid) && !n.read && !n.deleted) {
                    if (n.kind == 0) {
                        comment++;
                    } else {
                        up++;
                    }
                }
            }
            data.put("commentCount", comment);
            data.put("upCount", up);
            return data;
        });
        routes.put("message/getServiceInfo.json", r -> obj("user", store.simple(store.need(Store.SERVICE_UID))));
        routes.put("banner/getBannerConfig.json", r -> {
            JSONObject config = new JSONObject();
            config.put("showDateBanner", true);
            config.put("title", "每晚9点");
            config.put("describe", "有缘人不见不散");
            config.put("datePosition", 0);
            config.put("showEventBanner", currentEvent(false) != null);
            config.put("eventTitle", "活动");
            config.put("eventPosition", 1);
            config.put("showDivinationBanner", true);
            config.put("divinationUrl", store.server.baseUrlOf() + "static/divination/");
            config.put("lotReportUrl", store.server.baseUrlOf() + "static/divination/calendar");
            return obj("config", config);
        });
        routes.put("match/matchUser.json", this::matchUser);
        routes.put("match/sendGoodImpress.json", r -> {
            Store.Match m = matchOf(r.me, store.need(r.need("uid")));
            m.good.add(r.me.uid);
            boolean both = m.good.size() == 2;
            if (both) {
                long now = System.currentTimeMillis();
                store.accounts.get(m.a).hearts.put(m.b, now);
                store.accounts.get(m.b).hearts.put(m.a, now);
            }
            return obj("isBothGoodImpress", both);
        });
        routes.put("match/tempBlank.json", r -> {
            Store.Match m = matchOf(r.me, store.need(r.need("destUid")));
            m.left.add(r.me.uid);
            m.end = Math.min(m.end, System.currentTimeMillis());
            return null;
        });
        routes.put("event/getEventList.json", r -> obj("events", store.events));
        routes.put("event/getEvent.json", r -> {
            JSONObject e = currentEvent(false);
            return e == null ? new JSONObject() : obj("event", e);
        });
        routes.put("event/getEventDialog.json", r -> {
            JSONObject e = currentEvent(true);
            return e == null ? new JSONObject() : obj("event", e);
        });
    }

    /** A message as its receiver reads it, with the sender's simple profile. */
    private JSONObject incoming(Msg m) {
        JSONObject o = obj("id", m.id, "type", m.type, "createTime", m.createTime, "content", m.content);
        JSONObject user = store.simple(store.byUid(m.from));
        user.put("uid", m.shownFrom);
        o.put("user", user);
        return o;
    }

    private Msg store(Account from, String destUid, int type, JSONObject content) throws ApiError {
        Account to = store.need(destUid);
        if (to == from) {
            throw new ApiError(10002, "不能给自己发消息");
        }
        if (store.blocked(from, to)) {
            throw new ApiError(50010, "对方已将你加入黑名单，无法发送消息");
        }
        if (to.bannedReason != null) {
            throw new ApiError(21103, "对方账号已被封禁");
        }
        Msg m = new Msg();
        m.id = "M" + store.nextId();
        m.from = from.uid;
        m.to = to.uid;
        m.shownFrom = destUid.startsWith("MC_") ? "MC_" + from.uid : from.uid;
        m.type = type;
        m.content = content;
        m.createTime = System.currentTimeMillis();
        store.messages.add(m);
        server.push(to, obj("type", 1, "content", incoming(m)));
        return m;
    }

    /** type 0 text, 1 image, 2 voice; an image or voice comes as the "file" part or as a URL. */
    private JSONObject send(Req r) throws ApiError {
        int type = r.integer("type", -1);
        JSONObject content = JSONObject.parseObject(r.need("content"));
        content.remove("filePath");
        List<ApiServer.Upload> files = r.uploads("file");
        if (!files.isEmpty()) {
            content.put("url", store.saveFile(files.get(0)));
        }
        if (type == 0 && content.getString("text") == null || type == 0 && content.getString("text").trim().isEmpty()) {
            throw new ApiError(10002, "消息内容不能为空");
        }
        if ((type == 1 || type == 2) && (content.getString("url") == null || content.getString("url").isEmpty())) {
            throw new ApiError(10001, "没有上传文件");
        }
        if (type != 0 && type != 1 && type != 2) {
            throw new ApiError(10002, "不支持的消息类型");
        }
        Msg m = store(r.me, r.need("destUid"), type, content);
        JSONObject msg = obj("id", m.id, "createTime", m.createTime, "content", m.content);
        return obj("msg", msg);
    }

    /**
     * Gives a gift as a gift message: one of the sender's bought gifts (buyId), or with buyId -1
     * a free gift (giftId; a VIP gift only from a member).
     */
    private JSONObject sendGift(Req r) throws ApiError {
        int buyId = r.integer("buyId", -1);
        int[] owned = null;
        if (buyId == -1) {
            JSONObject free = store.gift(r.integer("giftId", -1));
            if (free != null && free.getFloatValue("price") <= 0
                    && (free.getIntValue("vip") == 0 || store.isMember(r.me))) {
                owned = new int[]{free.getIntValue("id"), -1};
            }
        }
        for (Iterator<int[]> it = r.me.usableGifts.iterator(); owned == null && it.hasNext(); ) {
            int[] g = it.next();
            if (g[1] == buyId) {
                owned = g;
                it.remove();
            }
        }
        if (owned == null) {
            throw new ApiError(60001, "礼物不可用，请先购买");
        }
        JSONObject gift = store.gift(owned[0]);
        Msg m;
        try {
            m = store(r.me, r.need("destUid"), 4, (JSONObject) gift.clone());
        } catch (ApiError e) {
            if (owned[1] != -1) {
                r.me.usableGifts.add(owned);
            }
            throw e;
        }
        Account to = store.byUid(m.to);
        JSONObject counts = to.p.getJSONObject("giftCounts");
        if (counts == null) {
            counts = new JSONObject();
            to.p.put("giftCounts", counts);
        }
        counts.put(gift.getString("id"), counts.getIntValue(gift.getString("id")) + 1);
        JSONObject msg = obj("id", m.id, "type", 4, "createTime", m.createTime, "content", m.content);
        JSONObject data = obj("msg", msg, "usableGifts", store.usableGifts(r.me));
        return data;
    }

    /**
     * Members, mutual hearts and people already in a conversation may always chat; a non-member
     * may open chats with three new people a day.
     */
    private JSONObject checkCanChat(Req r) throws ApiError {
        Account other = store.need(r.need("destUid"));
        JSONObject data = obj("maxTimes", FREE_CHATS_PER_DAY);
        if (store.blocked(r.me, other)) {
            data.put("canChat", false);
            data.put("title", "对方已将你加入黑名单");
            data.put("tips", new JSONArray());
            return data;
        }
        boolean talked = false;
        for (Msg m : store.messages) {
            if (m.from.equals(r.me.uid) && m.to.equals(other.uid) || m.to.equals(r.me.uid) && m.from.equals(other.uid)) {
                talked = true;
                break;
            }
        }
        String day = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        Set<String> today = r.me.chatsByDay.computeIfAbsent(day, k -> new HashSet<String>());
        boolean can = talked || store.isMember(r.me) || store.heartState(r.me, other) == 3
                || other.uid.equals(Store.SERVICE_UID) || today.contains(other.uid) || today.size() < FREE_CHATS_PER_DAY;
        if (can && !talked) {
            today.add(other.uid);
        }
        data.put("canChat", can);
        data.put("title", can ? "" : "今天已经和" + FREE_CHATS_PER_DAY + "位新朋友打过招呼了");
        JSONArray tips = new JSONArray();
        if (!can) {
            tips.add("开通会员可以不限次数发起聊天");
            tips.add("互相心动的人可以直接聊天");
        }
        data.put("tips", tips);
        return data;
    }

    private Store.Match matchOf(Account me, Account other) throws ApiError {
        for (Store.Match m : store.matches) {
            if (m.a.equals(me.uid) && m.b.equals(other.uid) || m.b.equals(me.uid) && m.a.equals(other.uid)) {
                return m;
            }
        }
        throw new ApiError(40011, "匹配不存在");
    }

    private static boolean sameDay(long a, long b) {
        Calendar x = Calendar.getInstance();
        x.setTimeInMillis(a);
        Calendar y = Calendar.getInstance();
        y.setTimeInMillis(b);
        return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The daily match: one partner a day, of the other sex, chosen among active accounts not yet
     * matched today; the match chat lasts an hour.
     */
    private JSONObject matchUser(Req r) throws ApiError {
        long now = System.currentTimeMillis();
        Store.Match mine = null;
        Set<String> taken = new HashSet<>();
        for (Store.Match m : store.matches) {
            if (sameDay(m.start, now)) {
                taken.add(m.a);
                taken.add(m.b);
                if (m.a.equals(r.me.uid) || m.b.equals(r.me.uid)) {
                    mine = m;
                }
            }
        }
        if (mine == null) {
            int sex = r.me.p.getIntValue("sex");
            List<Account> candidates = store.visible(r.me, a -> a.p.getIntValue("sex") != sex && !taken.contains(a.uid));
            if (candidates.isEmpty()) {
                throw new ApiError(40010, "今天暂时没有合适的匹配对象");
            }
            mine = new Store.Match();
            mine.a = r.me.uid;
            mine.b = candidates.get(0).uid;
            mine.start = now;
            mine.end = now + MATCH_LENGTH;
            store.matches.add(mine);
            server.log("每日匹配 " + mine.a + " <-> " + mine.b);
        }
        String partner = mine.a.equals(r.me.uid) ? mine.b : mine.a;
        JSONObject data = obj("uid", "MC_" + partner, "startTime", mine.start, "endTime", mine.end,
                "systemTime", now, "targetUid", r.me.uid, "bannerTitle", "每晚9点",
                "bannerDescribe", "有缘人不见不散", "detailTitle", "小黑屋",
                "detailDescribe", "先聊聊内心，互有好感才能看到对方");
        return data;
    }

    /** The newest event still running (with a dialog picture when asked). */
    private JSONObject currentEvent(boolean withDialog) {
        JSONObject best = null;
        long now = System.currentTimeMillis();
        for (JSONObject e : store.events) {
            if (e.getLongValue("endTime") > now && (!withDialog || e.getString("dialog") != null)
                    && (best == null || e.getLongValue("createTime") > best.getLongValue("createTime"))) {
                best = e;
            }
        }
        return best;
    }
}
