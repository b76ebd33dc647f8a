package me.jaldavan.stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * The API server stand-in's data, all in memory: accounts and sessions, codes, chat messages,
 * notices, posts and comments, orders, and the server's own reference data (gifts, products,
 * labels, events, help articles). Every access runs under the store's lock.
 */
final class Store {

    /** The customer-service account the app names. */
    static final String SERVICE_UID = "A6UNX8894302203621GD";

    final ApiServer server;
    final Random random = new Random();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Account> tokens = new HashMap<>();
    final Map<String, Code> codes = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final List<Msg> messages = new ArrayList<>();
    final List<Notice> notices = new ArrayList<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final Map<Integer, Comment> comments = new LinkedHashMap<>();
    final List<ForumNotice> forumNotices = new ArrayList<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final List<Match> matches = new ArrayList<>();
    final List<JSONObject> records = new ArrayList<>();
    final List<JSONObject> gifts = new ArrayList<>();
    final List<JSONObject> products = new ArrayList<>();
    final List<JSONObject> labels = new ArrayList<>();
    final List<JSONObject> events = new ArrayList<>();
    final List<Guide> guides = new ArrayList<>();
    final List<JSONObject> categories = new ArrayList<>();
    /** The GIF search service stand-in's catalogue (see GifSearch). */
    final List<JSONObject> gifImages = new ArrayList<>();
    /** The emoticon packs (see EmojiPacks). */
    final List<JSONObject> emojiPackages = new ArrayList<>();
    private int nextId = 1000;

    /** One account: login data, registration step, profile fields (as the app's User reads them). */
    static final class Account {
        String uid;
        String phone;
        String password;
        String token;
        String bannedReason;
        /** The push service's id of the device bound to this account (passport/bindDevice.json). */
        String pushId;
        final JSONObject p = new JSONObject();
        final JSONObject step = new JSONObject();
        final JSONObject config = new JSONObject();
        final Map<String, Long> hearts = new LinkedHashMap<>();
        final Map<String, Long> blacklist = new LinkedHashMap<>();
        final Map<String, Long> visitors = new LinkedHashMap<>();
        final Map<String, Integer> faceScores = new HashMap<>();
        final List<int[]> usableGifts = new ArrayList<>();
        final Map<String, Set<String>> chatsByDay = new HashMap<>();
        int unreadHearts;
        int unreadSystem;
        int identityCount = 3;
        int degreeNumber = 2;
    }

    static final class Code {
        String code;
        long sentAt;
    }

    static final class Msg {
        String id;
        String from;
        String to;
        /** The uid the receiver sees as the sender ("MC_" + uid inside a daily match). */
        String shownFrom;
        int type;
        JSONObject content;
        long createTime;
        boolean delivered;
        boolean read;
    }

    static final class Notice {
        String id;
        String uid;
        String content;
        int type;
        long createTime;
    }

    static final class Post {
        int id;
        String uid;
        int type;
        String content;
        int anonymous;
        long createTime;
        boolean deleted;
        final List<Integer> labelIds = new ArrayList<>();
        JSONArray photos = new JSONArray();
        final List<JSONObject> votes = new ArrayList<>();
        final Map<String, Integer> voters = new HashMap<>();
        final Set<String> ups = new HashSet<>();
    }

    static final class Comment {
        int id;
        int postId;
        String uid;
        String content;
        int anonymous;
        long createTime;
        int parentId;
        int topParentId;
        String parentUid;
        boolean deleted;
        final Set<String> ups = new HashSet<>();
    }

    static final class ForumNotice {
        int id;
        String owner;
        /** 0 a comment or reply, 1 a like. */
        int kind;
        String fromUid;
        int anonymous;
        int postId;
        int commentId;
        int replyCommentId;
        long createTime;
        boolean read;
        boolean deleted;
    }

    static final class Order {
        String no;
        String uid;
        String channel;
        JSONObject product;
        String kind;
        boolean paid;
        long createTime;
    }

    static final class Match {
        String a;
        String b;
        long start;
        long end;
        final Set<String> good = new HashSet<>();
        final Set<String> left = new HashSet<>();
    }

    static final class Guide {
        long id;
        int type;
        String title;
        String body;
        long actionTime;
    }

    Store(ApiServer server) {
        this.server = server;
    }

    int nextId() {
        return ++nextId;
    }

    static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /** A mainland number without "+86": one account and code either way (the app adds it, tests may not). */
    static String local(String phone) {
        return phone != null && phone.startsWith("+86") ? phone.substring(3) : phone;
    }

    Account byPhone(String phone) {
        for (Account a : accounts.values()) {
            if (local(phone).equals(local(a.phone))) {
                return a;
            }
        }
        return null;
    }

    /**
     * Checks an SMS or voice code (valid ten minutes). Login and phone changes use it up; a plain
     * check leaves it for the step that follows (a password reset sends it again).
     */
    void checkCode(String phone, String code, boolean consume) throws ApiServer.ApiError {
        Code c = codes.get(local(phone));
        if (c == null || System.currentTimeMillis() - c.sentAt > 10 * 60_000L) {
            throw new ApiServer.ApiError(20008, "验证码已过期，请重新获取");
        }
        if (!c.code.equals(code)) {
            throw new ApiServer.ApiError(20009, "验证码错误");
        }
        if (consume) {
            codes.remove(local(phone));
        }
    }

    Account byToken(String token) {
        return tokens.get(token);
    }

    /** An account by uid; a match alias ("MC_" + uid) names the same account. */
    Account byUid(String uid) {
        if (uid == null) {
            return null;
        }
        return accounts.get(uid.startsWith("MC_") ? uid.substring(3) : uid);
    }

    Account need(String uid) throws ApiServer.ApiError {
        Account a = byUid(uid);
        if (a == null) {
            throw new ApiServer.ApiError(20004, "用户不存在");
        }
        return a;
    }

    Account create(String phone) {
        Account a = new Account();
        do {
            a.uid = "U" + (100000000L + (long) (random.nextDouble() * 899999999L));
        } while (accounts.containsKey(a.uid));
        a.phone = phone;
        long now = System.currentTimeMillis();
        a.p.put("nick", "");
        a.p.put("imgUrl", "");
        a.p.put("imgUrlState", 2);
        a.p.put("sex", 0);
        a.p.put("createTime", now);
        a.p.put("actionTime", now);
        a.p.put("memberEndTime", 0L);
        a.step.put("idCard", false);
        a.step.put("password", false);
        a.step.put("pay", false);
        a.step.put("updateInfo", false);
        a.step.put("idCardState", -1000);
        a.config.put("chatNotification", true);
        a.config.put("heartNotification", true);
        a.config.put("systemNotification", true);
        a.config.put("forumCommentNotification", true);
        a.config.put("loadSmallImage", false);
        a.config.put("extend", new JSONObject());
        accounts.put(a.uid, a);
        notice(a, "欢迎加入，完善资料并通过实名认证后就可以认识更多的人。");
        server.log("新账号 " + a.uid + " " + phone);
        return a;
    }

    String login(Account a) {
        if (a.token != null) {
            tokens.remove(a.token);
        }
        a.token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(a.token, a);
        return a.token;
    }

    void notice(Account a, String text) {
        Notice n = new Notice();
        n.id = "N" + nextId();
        n.uid = a.uid;
        n.content = text;
        n.type = 0;
        n.createTime = System.currentTimeMillis();
        notices.add(n);
        a.unreadSystem++;
        server.push(a, PassportHandler.obj("type", 2, "content", PassportHandler.obj("content", text)));
    }

    /** Stores an uploaded file and returns the URL it is served under. */
    String saveFile(ApiServer.Upload upload) {
        String name = upload.fileName == null ? "" : upload.fileName;
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 ? name.substring(dot).toLowerCase() : ".bin";
        String key = UUID.randomUUID().toString().replace("-", "") + ext;
        files.put(key, upload.bytes);
        server.log("上传文件 " + name + " (" + upload.bytes.length + " 字节) -> files/" + key);
        return server.baseUrlOf() + "files/" + key;
    }

    boolean isMember(Account a) {
        return a.p.getLongValue("memberEndTime") > System.currentTimeMillis();
    }

    int heartState(Account viewer, Account other) {
        if (viewer == null || other == null) {
            return 0;
        }
        boolean mine = viewer.hearts.containsKey(other.uid);
        boolean theirs = other.hearts.containsKey(viewer.uid);
        return mine && theirs ? 3 : mine ? 1 : theirs ? 2 : 0;
    }

    int heartCount(Account a) {
        int count = 0;
        for (Account other : accounts.values()) {
            if (other.hearts.containsKey(a.uid)) {
                count++;
            }
        }
        return count;
    }

    boolean blocked(Account a, Account b) {
        return a.blacklist.containsKey(b.uid) || b.blacklist.containsKey(a.uid);
    }

    /** A user as another account sees it (private fields only for the account itself). */
    JSONObject user(Account a, Account viewer) {
        JSONObject u = (JSONObject) a.p.clone();
        u.put("uid", a.uid);
        u.put("heartCount", heartCount(a));
        long born = a.p.getLongValue("bornTime");
        if (born > 0) {
            Calendar now = Calendar.getInstance();
            Calendar b = Calendar.getInstance();
            b.setTimeInMillis(born);
            int age = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
            if (now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH)
                    < b.get(Calendar.MONTH) * 100 + b.get(Calendar.DAY_OF_MONTH)) {
                age--;
            }
            u.put("age", age);
        }
        JSONArray received = new JSONArray();
        for (JSONObject gift : gifts) {
            int count = a.p.getJSONObject("giftCounts") == null ? 0
                    : a.p.getJSONObject("giftCounts").getIntValue(gift.getString("id"));
            if (count > 0) {
                JSONObject g = (JSONObject) gift.clone();
                g.put("count", count);
                received.add(g);
            }
        }
        u.remove("giftCounts");
        u.put("receivedGifts", received);
        if (viewer != a) {
            u.remove("phone");
            u.remove("idCard");
            u.remove("name");
            u.put("heartState", heartState(viewer, a));
            if (viewer != null && viewer.faceScores.containsKey(a.uid)) {
                u.put("faceScoreByMe", viewer.faceScores.get(a.uid));
            }
        } else {
            u.put("phone", a.phone);
            u.put("degreeNumber", a.degreeNumber);
        }
        return u;
    }

    JSONObject simple(Account a) {
        JSONObject u = new JSONObject();
        u.put("uid", a.uid);
        u.put("nick", a.p.getString("nick"));
        u.put("imgUrl", a.p.getString("imgUrl"));
        u.put("imgUrlState", a.p.getIntValue("imgUrlState"));
        u.put("sex", a.p.getIntValue("sex"));
        u.put("memberEndTime", a.p.getLongValue("memberEndTime"));
        return u;
    }

    /** Accounts another account may be shown: complete profiles, not itself, not blocked. */
    List<Account> visible(Account viewer, Predicate<Account> filter) {
        List<Account> list = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (a == viewer || a.uid.equals(SERVICE_UID) || a.bannedReason != null) {
                continue;
            }
            if (a.p.getString("imgUrl").isEmpty() || a.p.getString("nick").isEmpty()) {
                continue;
            }
            if (viewer != null && blocked(viewer, a)) {
                continue;
            }
            if (filter == null || filter.test(a)) {
                list.add(a);
            }
        }
        list.sort(Comparator.comparingLong((Account a) -> a.p.getLongValue("actionTime")).reversed());
        return list;
    }

    JSONArray users(Collection<Account> list, Account viewer, int from, int size) {
        JSONArray array = new JSONArray();
        int i = 0;
        for (Account a : list) {
            if (i >= from && array.size() < size) {
                array.add(user(a, viewer));
            }
            i++;
        }
        return array;
    }

    /**
     * A page of time-keyed entries, newest first: pageDownTime gives older entries than the time
     * (0 or absent means the newest), pageUpTime newer ones.
     */
    static <T> List<T> timePage(Map<T, Long> times, ApiServer.Req req) {
        List<Map.Entry<T, Long>> entries = new ArrayList<>(times.entrySet());
        entries.sort((x, y) -> Long.compare(y.getValue(), x.getValue()));
        int size = req.integer("pageSize", 20);
        long down = req.number("pageDownTime", 0);
        long up = req.number("pageUpTime", -1);
        List<T> out = new ArrayList<>();
        for (Map.Entry<T, Long> e : entries) {
            long t = e.getValue();
            boolean keep = req.has("pageUpTime") ? t > up : (down <= 0 || t < down);
            if (keep && out.size() < size) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    JSONObject gift(int id) {
        for (JSONObject g : gifts) {
            if (g.getIntValue("id") == id) {
                return g;
            }
        }
        return null;
    }

    JSONArray usableGifts(Account a) {
        Map<Integer, JSONArray> byGift = new LinkedHashMap<>();
        for (int[] g : a.usableGifts) {
            byGift.computeIfAbsent(g[0], k -> new JSONArray()).add(g[1]);
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<Integer, JSONArray> e : byGift.entrySet()) {
            JSONObject item = new JSONObject();
            item.put("giftId", e.getKey());
            item.put("buyIds", e.getValue());
            out.add(item);
        }
        return out;
    }

    JSONObject product(int id) {
        for (JSONObject p : products) {
            if (p.getIntValue("id") == id) {
                return p;
            }
        }
        return null;
    }

    Guide guide(long id) {
        for (Guide g : guides) {
            if (g.id == id) {
                return g;
            }
        }
        return null;
    }

    /** Marks an order paid and applies what it bought. */
    boolean payOrder(String orderNo) {
        Order o = orders.get(orderNo);
        if (o == null || o.paid) {
            return false;
        }
        o.paid = true;
        Account a = accounts.get(o.uid);
        if ("auth".equals(o.kind)) {
            a.step.put("pay", true);
            notice(a, "认证费用已支付，请完成实名认证。");
        } else if ("member".equals(o.kind)) {
            long base = Math.max(System.currentTimeMillis(), a.p.getLongValue("memberEndTime"));
            a.p.put("memberEndTime", base + o.product.getLongValue("days") * 24L * 3600 * 1000);
            notice(a, "会员已开通：" + o.product.getString("name"));
        } else {
            a.usableGifts.add(new int[]{o.product.getIntValue("id"), nextId()});
        }
        server.log("订单已支付（测试） " + orderNo);
        return true;
    }
}
