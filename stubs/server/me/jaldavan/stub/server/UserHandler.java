package me.jaldavan.stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import me.jaldavan.stub.server.ApiServer.ApiError;
import me.jaldavan.stub.server.ApiServer.Req;
import me.jaldavan.stub.server.ApiServer.Route;
import me.jaldavan.stub.server.Store.Account;

import static me.jaldavan.stub.server.PassportHandler.obj;

/**
 * user/* (profile, registration steps, verification, media, hearts, visits, blacklist, reports,
 * labels and hobbies), arithmetic/* (recommended, preview and filtered lists), userClass/*
 * (categories) and gift/*.
 */
final class UserHandler {

    /** Profile fields the edit paths may set, with whether each is a number. */
    private static final String[] NUMBER_FIELDS = {"height", "marriage", "hasChild", "address", "industry", "income",
            "weight", "constellation", "nation", "birthPlace", "expectMarryTime", "drink", "smoke", "faith", "singleChild"};

    /** The day of each month (January first) on which the next star sign starts. */
    private static final int[] SIGN_STARTS = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};

    private final ApiServer server;
    private final Store store;

    UserHandler(ApiServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register(Map<String, Route> routes) {
        routes.put("user/getUserInfo.json", this::userInfo);
        routes.put("user/getSimpleUserInfo.json", r -> obj("user", store.simple(store.need(r.need("uid")))));
        routes.put("user/updateUser.json", r -> obj("user", edit(r)));
        routes.put("user/updateUserInfo.json", r -> {
            JSONObject user = edit(r);
            if (r.me.p.getString("nick").isEmpty() || r.me.p.getString("imgUrl").isEmpty()) {
                throw new ApiError(30002, "请填写昵称并上传头像");
            }
            r.me.step.put("updateInfo", true);
            return obj("user", store.user(r.me, r.me));
        });
        routes.put("user/updateIdCardV2.json", this::updateIdCard);
        routes.put("user/verifyIdentityExist.json", r -> {
            if (idCardOwner(r.need("idCard"), r.me) != null) {
                throw new ApiError(21012, "该身份证已被其他账号认证");
            }
            return null;
        });
        Route step = r -> {
            // setIdCardStep: the member has seen the review result; a passed review (3) counts
            // as verified from now on, anything else starts over.
            if (r.path.contains("setIdCardStep") && r.me.step.getIntValue("idCardState") == 3) {
                r.me.step.put("idCardState", 1);
            } else if (r.path.contains("setIdCardStep") && r.me.step.getIntValue("idCardState") != 1) {
                r.me.step.put("idCardState", -1000);
            }
            JSONObject data = obj("user", store.user(r.me, r.me), "step", r.me.step);
            return data;
        };
        routes.put("user/getUserStep.json", step);
        routes.put("user/setIdCardStep.json", step);
        routes.put("user/setOverseasCertificate.json", this::overseas);
        routes.put("user/checkUserState.json", r -> {
            if (r.me.bannedReason != null) {
                throw new ApiError(21104, "账号已被封禁", obj("reason", r.me.bannedReason));
            }
            Account other = r.has("uid") ? store.byUid(r.str("uid")) : null;
            if (other != null && other.bannedReason != null) {
                throw new ApiError(21103, "对方账号已被封禁");
            }
            return null;
        });
        routes.put("user/updatePassword.json", r -> {
            String password = r.need("password");
            if (password.length() != 32) {
                throw new ApiError(10002, "密码格式不正确");
            }
            if (r.has("code")) {
                store.checkCode(r.me.phone, r.str("code"), true);
            }
            r.me.password = password.toLowerCase();
            r.me.step.put("password", true);
            // A new password ends the account's other sessions: this one goes on with a new token.
            return obj("newToken", store.login(r.me));
        });
        routes.put("user/toSay.json", r -> setText(r, "toSay"));
        routes.put("user/freeTime.json", r -> setText(r, "freeTime"));
        routes.put("user/familySituation.json", r -> setText(r, "familySituation"));
        routes.put("user/addStandard.json", r -> {
            JSONObject standard = new JSONObject();
            for (String key : new String[]{"maxHeight", "minHeight", "maxWeight", "minWeight", "maxAge", "minAge",
                    "income", "birthPlace", "degree", "drink", "smoke", "singleChild"}) {
                standard.put(key, r.integer(key, -1));
            }
            r.me.p.put("mateStandard", standard);
            return null;
        });
        routes.put("user/authHouse.json", r -> review(r, "houseList", new JSONObject()));
        routes.put("user/authVehicle.json", r -> review(r, "carList", obj("brand", "")));
        Route degree = r -> {
            JSONObject d = obj("school", r.need("school"), "degree", r.integer("degree", -1),
                    "degreeType", r.path.contains("Foreign") ? 1 : 0);
            return review(r, "degreeList", d);
        };
        routes.put("user/authDomesticDegree.json", degree);
        routes.put("user/authForeignIDegree.json", degree);
        routes.put("user/checkIDegree.json", r -> {
            // The education registry is an outside service: no record is ever found here.
            if (r.me.degreeNumber <= 0) {
                throw new ApiError(21017, "查询次数已用完", obj("degreeNumber", "0"));
            }
            r.me.degreeNumber--;
            throw new ApiError(21010, "未查询到学历信息", obj("degreeNumber", String.valueOf(r.me.degreeNumber)));
        });
        routes.put("user/uploadVoice.json", r -> {
            r.me.p.put("voice", store.saveFile(one(r, "file")));
            r.me.p.put("voiceDuration", r.integer("duration", 0));
            return obj("user", store.user(r.me, r.me));
        });
        routes.put("user/deleteVoice.json", r -> {
            // An empty value, as for the video: the app keeps fields that a profile leaves out.
            r.me.p.put("voice", "");
            r.me.p.put("voiceDuration", 0);
            return obj("user", store.user(r.me, r.me));
        });
        routes.put("user/uploadVideo.json", r -> {
            r.me.p.put("video", store.saveFile(one(r, "file")));
            List<ApiServer.Upload> thumb = r.uploads("thumFile");
            r.me.p.put("videoThumbnail", thumb.isEmpty() ? "" : store.saveFile(thumb.get(0)));
            r.me.p.put("videoState", 1);
            return obj("user", store.user(r.me, r.me));
        });
        routes.put("user/deleteVideo.json", r -> {
            r.me.p.put("video", "");
            r.me.p.put("videoThumbnail", "");
            r.me.p.put("videoState", 2);
            return obj("user", store.user(r.me, r.me));
        });
        routes.put("user/deletePhotos.json", r -> {
            JSONArray photos = r.me.p.getJSONArray("photosList");
            if (photos == null || !photos.remove(r.need("url"))) {
                throw new ApiError(9998, "照片不存在");
            }
            return obj("photosList", photos);
        });
        routes.put("user/addHeart.json", r -> heart(r, true));
        routes.put("user/cancelHeart.json", r -> heart(r, false));
        routes.put("user/getHeartList.json", r -> heartList(r, 1));
        routes.put("user/getMeHeartList.json", r -> heartList(r, 2));
        routes.put("user/getHeartMeList.json", r -> heartList(r, 0));
        routes.put("user/getRecentVisitList.json", r -> userPage(r, r.me.visitors));
        routes.put("user/addFaceScore.json", r -> {
            Account other = store.need(r.need("destUid"));
            int score = r.integer("score", -1);
            if (score < 0 || score > 10) {
                throw new ApiError(10002, "评分无效");
            }
            r.me.faceScores.put(other.uid, score);
            return null;
        });
        routes.put("user/addBlacklist.json", r -> {
            Account other = store.need(r.need("destUid"));
            r.me.blacklist.put(other.uid, System.currentTimeMillis());
            r.me.hearts.remove(other.uid);
            return null;
        });
        routes.put("user/cancleBlacklist.json", r -> {
            if (r.me.blacklist.remove(store.need(r.need("destUid")).uid) == null) {
                throw new ApiError(9998, "对方不在黑名单中");
            }
            return null;
        });
        routes.put("user/getBlacklist.json", r -> userPage(r, r.me.blacklist));
        routes.put("user/addReport.json", this::report);
        routes.put("user/v2/addReport.json", this::report);
        routes.put("user/v2/mailFeedBack.json", r -> {
            JSONObject o = obj("kind", "feedback", "uid", r.me == null ? null : r.me.uid, "content", r.need("content"),
                    "phone", r.str("phone"), "mail", r.str("mail"), "files", files(r));
            store.records.add(o);
            server.log("意见反馈 " + o.toJSONString());
            return null;
        });
        for (String kind : new String[]{"Tour", "DeliciousFood", "Pet", "Sport"}) {
            routes.put("user/get" + kind + "Labels.json", r -> obj("list", ReferenceData.hobbyLabels(r.path)));
        }
        String[][] lists = {{"user/setTravels.json", "myTravelList"}, {"user/setDeliciousFoods.json", "myDeliciousFoodList"},
                {"user/setPets.json", "myPetList"}, {"user/setSports.json", "mySportList"}, {"user/setBooks.json", "myBookList"},
                {"user/setMusics.json", "myMusicList"}, {"user/setMovies.json", "myMovieList"}};
        for (String[] l : lists) {
            routes.put(l[0], r -> {
                JSONArray items = JSONArray.parseArray(r.need("jsonData"));
                r.me.p.put(l[1], items);
                return obj(l[1], items);
            });
        }
        routes.put("arithmetic/getUserListV2.json", r -> {
            int size = r.integer("size", 20);
            List<Account> list = store.visible(r.me, opposite(r.me));
            return obj("userList", store.users(list, r.me, r.integer("page", 0) * size, size));
        });
        routes.put("arithmetic/getPreviewListV2.json", r -> {
            int sex = r.integer("sex", 0);
            return obj("userList", store.users(store.visible(null, a -> a.p.getIntValue("sex") != sex), null, 0, 20));
        });
        routes.put("arithmetic/searchUserList.json", r -> {
            int size = r.integer("size", 20);
            List<Account> list = store.visible(r.me, opposite(r.me).and(filter(r)));
            return obj("userList", store.users(list, r.me, r.integer("page", 0) * size, size));
        });
        routes.put("userClass/getClassList.json", r -> obj("list", store.categories));
        routes.put("userClass/getUserList.json", r -> {
            Predicate<Account> rule = category(r.integer("classId", -1));
            return obj("users", store.users(store.visible(r.me, opposite(r.me).and(rule)), r.me, 0, r.integer("size", 5)));
        });
        routes.put("gift/getGiftList.json", r -> {
            JSONObject data = obj("list", store.gifts, "usableGifts", store.usableGifts(r.me));
            return data;
        });
        routes.put("gift/getUsableGifts.json", r -> obj("usableGifts", store.usableGifts(r.me)));
        routes.put("gift/getGiftGivers.json", r -> {
            int giftId = r.integer("giftId", -1);
            Map<JSONObject, Long> givers = new LinkedHashMap<>();
            for (Store.Msg m : store.messages) {
                if (m.type == 4 && m.to.equals(r.me.uid) && m.content.getIntValue("id") == giftId) {
                    JSONObject g = obj("createTime", m.createTime, "user", store.user(store.byUid(m.from), r.me));
                    givers.put(g, m.createTime);
                }
            }
            return obj("givers", Store.timePage(givers, r));
        });
    }

    private static ApiServer.Upload one(Req r, String name) throws ApiError {
        List<ApiServer.Upload> list = r.uploads(name);
        if (list.isEmpty()) {
            throw new ApiError(10001, "没有上传文件");
        }
        return list.get(0);
    }

    private JSONArray files(Req r) {
        JSONArray urls = new JSONArray();
        for (ApiServer.Upload u : r.uploads("file")) {
            urls.add(store.saveFile(u));
        }
        return urls;
    }

    private JSONObject setText(Req r, String key) {
        r.me.p.put(key, r.str(key));
        return null;
    }

    /** Copies the profile fields sent (nick, imgUrl, profession and the numeric ones). */
    private JSONObject edit(Req r) throws ApiError {
        if (r.has("nick")) {
            String nick = r.str("nick").trim();
            if (nick.isEmpty() || nick.length() > 16) {
                throw new ApiError(30003, "昵称长度应为1到16个字");
            }
            r.me.p.put("nick", nick);
        }
        if (r.has("imgUrl") && !r.str("imgUrl").isEmpty() && !r.str("imgUrl").equals(r.me.p.getString("imgUrl"))) {
            r.me.p.put("imgUrl", r.str("imgUrl"));
            r.me.p.put("imgUrlState", 1);
        }
        if (r.has("profession")) {
            r.me.p.put("profession", r.str("profession"));
        }
        for (String key : NUMBER_FIELDS) {
            if (r.has(key)) {
                r.me.p.put(key, r.integer(key, -1));
            }
        }
        return store.user(r.me, r.me);
    }

    private Account idCardOwner(String idCard, Account except) {
        for (Account a : store.accounts.values()) {
            if (a != except && idCard.equalsIgnoreCase(a.p.getString("idCard"))) {
                return a;
            }
        }
        return null;
    }

    /**
     * Real-name check of a mainland ID number. The identity registry is an outside service; here
     * the number's own checksum, birth date and sex digit are checked and taken over. Verification
     * needs the paid fee and allows three failed tries.
     */
    private JSONObject updateIdCard(Req r) throws ApiError {
        if (!r.me.step.getBooleanValue("pay")) {
            throw new ApiError(21020, "请先支付认证费用");
        }
        String name = r.need("name");
        String idCard = r.need("idCard").toUpperCase();
        if (r.me.identityCount <= 0) {
            throw new ApiError(21011, "认证次数已用完", obj("identityCount", 0));
        }
        Calendar born = parseIdCard(idCard);
        if (born == null || !name.matches("[\\u4e00-\\u9fa5·]{2,15}")) {
            r.me.identityCount--;
            throw new ApiError(21010, "姓名与身份证号不匹配", obj("identityCount", r.me.identityCount));
        }
        if (idCardOwner(idCard, r.me) != null) {
            throw new ApiError(21012, "该身份证已被其他账号认证", obj("identityCount", r.me.identityCount));
        }
        r.me.p.put("name", name);
        r.me.p.put("idCard", idCard);
        r.me.p.put("idCardType", 0);
        r.me.p.put("bornTime", born.getTimeInMillis());
        r.me.p.put("constellation", constellation(born));
        r.me.p.put("sex", (idCard.charAt(16) - '0') % 2 == 1 ? 1 : 0);
        r.me.step.put("idCard", true);
        r.me.step.put("idCardState", 1);
        store.notice(r.me, "实名认证已通过。");
        JSONObject data = obj("user", store.user(r.me, r.me), "identityCount", r.me.identityCount);
        return data;
    }

    /** The star sign of a birth date, numbered as the app's list: 0 白羊座 (from 03-21) to 11 双鱼座. */
    static int constellation(Calendar born) {
        int month = born.get(Calendar.MONTH);
        return (month + (born.get(Calendar.DAY_OF_MONTH) < SIGN_STARTS[month] ? 9 : 10)) % 12;
    }

    static Calendar parseIdCard(String id) {
        if (!id.matches("[0-9]{17}[0-9X]")) {
            return null;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        if ("10X98765432".charAt(sum % 11) != id.charAt(17)) {
            return null;
        }
        int year = Integer.parseInt(id.substring(6, 10));
        int month = Integer.parseInt(id.substring(10, 12));
        int day = Integer.parseInt(id.substring(12, 14));
        Calendar c = Calendar.getInstance();
        c.setLenient(false);
        c.clear();
        try {
            c.set(year, month - 1, day);
            c.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            return null;
        }
        return c.after(Calendar.getInstance()) ? null : c;
    }

    /** Overseas identity: the passport photos go to manual review (state 2). */
    private JSONObject overseas(Req r) throws ApiError {
        JSONArray photos = files(r);
        if (photos.isEmpty()) {
            throw new ApiError(10001, "请上传证件照片");
        }
        r.me.p.put("name", r.need("name"));
        r.me.p.put("idCard", r.need("idCard"));
        r.me.p.put("idCardType", r.integer("idCardTypeTemp", 1));
        r.me.p.put("sex", r.integer("sex", r.me.p.getIntValue("sex")));
        // The birth date comes as yyyyMMdd, the profile keeps milliseconds; the country is a
        // name, kept with the application (the profile's address is a district code).
        String day = r.need("bornTime");
        if (!day.matches("\\d{8}")) {
            throw new ApiError(10002, "出生日期格式不正确");
        }
        Calendar born = Calendar.getInstance();
        born.clear();
        born.set(Integer.parseInt(day.substring(0, 4)), Integer.parseInt(day.substring(4, 6)) - 1,
                Integer.parseInt(day.substring(6)));
        r.me.p.put("bornTime", born.getTimeInMillis());
        r.me.p.put("constellation", constellation(born));
        r.me.step.put("idCardState", 2);
        JSONObject o = obj("kind", "passport", "uid", r.me.uid, "country", r.need("address"), "photos", photos);
        store.records.add(o);
        server.log("海外证件待审核 " + r.me.uid);
        JSONObject data = obj("user", store.user(r.me, r.me), "step", r.me.step);
        return data;
    }

    /** House, car and degree proofs: the photos are stored and the item waits for review. */
    private JSONObject review(Req r, String listKey, JSONObject item) throws ApiError {
        JSONArray photos = files(r);
        if (photos.isEmpty()) {
            throw new ApiError(10001, "请上传证明照片");
        }
        item.put("state", 0);
        item.put("photos", photos);
        JSONArray list = r.me.p.getJSONArray(listKey);
        if (list == null) {
            list = new JSONArray();
            r.me.p.put(listKey, list);
        }
        list.add(item);
        server.log("认证待审核 " + listKey + " " + r.me.uid);
        return obj(listKey, list);
    }

    /** Someone viewing a profile is recorded as a visit. */
    private JSONObject userInfo(Req r) throws ApiError {
        if (!r.has("uid") || r.str("uid").equals(r.me.uid)) {
            JSONObject data = obj("user", store.user(r.me, r.me));
            JSONObject send = new JSONObject();
            send.put("house", String.valueOf(state(r.me, "houseList")));
            send.put("vehicle", String.valueOf(state(r.me, "carList")));
            send.put("video", String.valueOf(r.me.p.getIntValue("videoState") == 1 ? 1 : -1));
            data.put("sendMember", send);
            return data;
        }
        Account other = store.need(r.str("uid"));
        if (other.bannedReason != null) {
            throw new ApiError(21103, "对方账号已被封禁");
        }
        other.visitors.put(r.me.uid, System.currentTimeMillis());
        JSONObject data = obj("user", store.user(other, r.me));
        Store.Post latest = null;
        int total = 0;
        for (Store.Post p : store.posts.values()) {
            if (!p.deleted && p.uid.equals(other.uid) && p.anonymous == 0) {
                total++;
                latest = p;
            }
        }
        if (latest != null) {
            JSONObject post = ForumHandler.post(store, latest, r.me);
            post.put("total", total);
            data.put("post", post);
        }
        return data;
    }

    private static int state(Account a, String listKey) {
        JSONArray list = a.p.getJSONArray(listKey);
        return list == null || list.isEmpty() ? -1 : list.getJSONObject(list.size() - 1).getIntValue("state");
    }

    private JSONObject heart(Req r, boolean add) throws ApiError {
        Account other = store.need(r.need("destUid"));
        if (other == r.me) {
            throw new ApiError(10002, "不能对自己心动");
        }
        if (add) {
            if (store.blocked(r.me, other)) {
                throw new ApiError(50010, "对方已将你加入黑名单");
            }
            if (!r.me.hearts.containsKey(other.uid)) {
                r.me.hearts.put(other.uid, System.currentTimeMillis());
                other.unreadHearts++;
                server.push(other, obj("type", 3, "content", obj("content", r.me.p.getString("nick") + " 对你心动了")));
            }
        } else {
            r.me.hearts.remove(other.uid);
        }
        JSONObject data = obj("heartState", store.heartState(r.me, other), "heartCount", store.heartCount(other));
        return data;
    }

    /** type 0: who hearts me, 1: mutual, 2: whom I heart. */
    private JSONObject heartList(Req r, int type) {
        Map<Account, Long> times = new LinkedHashMap<>();
        for (Account other : store.accounts.values()) {
            Long mine = r.me.hearts.get(other.uid);
            Long theirs = other.hearts.get(r.me.uid);
            if (type == 0 && theirs != null) {
                times.put(other, theirs);
            } else if (type == 2 && mine != null) {
                times.put(other, mine);
            } else if (type == 1 && mine != null && theirs != null) {
                times.put(other, Math.max(mine, theirs));
            }
        }
        if (type == 0 && !r.has("pageDownTime") || type == 0 && r.number("pageDownTime", 0) <= 0) {
            r.me.unreadHearts = 0;
        }
        JSONArray users = new JSONArray();
        for (Account a : Store.timePage(times, r)) {
            JSONObject u = store.user(a, r.me);
            u.put("actionTime", times.get(a));
            users.add(u);
        }
        return obj("userList", users);
    }

    private JSONObject userPage(Req r, Map<String, Long> byUid) {
        JSONArray users = new JSONArray();
        for (String uid : Store.timePage(byUid, r)) {
            Account a = store.byUid(uid);
            if (a != null) {
                JSONObject u = store.user(a, r.me);
                u.put("actionTime", byUid.get(uid));
                users.add(u);
            }
        }
        return obj("userList", users);
    }

    private JSONObject report(Req r) throws ApiError {
        Account other = store.need(r.need("destUid"));
        JSONObject o = obj("kind", "reportUser", "uid", r.me.uid, "destUid", other.uid,
                "reason", r.integer("reason", 0), "description", r.str("description"), "files", files(r),
                "time", System.currentTimeMillis());
        store.records.add(o);
        server.log("举报用户 " + o.toJSONString());
        return null;
    }

    private static Predicate<Account> opposite(Account me) {
        if (me == null || !me.step.getBooleanValue("idCard")) {
            return a -> true;
        }
        int sex = me.p.getIntValue("sex");
        return a -> a.p.getIntValue("sex") != sex;
    }

    /** The search filter: a field of -1 (or absent) means "any". */
    private Predicate<Account> filter(Req r) {
        List<Predicate<Account>> rules = new ArrayList<>();
        int minHeight = r.integer("minHeight", -1);
        int maxHeight = r.integer("maxHeight", -1);
        if (minHeight > 0) {
            rules.add(a -> a.p.getIntValue("height") >= minHeight);
        }
        if (maxHeight > 0) {
            rules.add(a -> a.p.getIntValue("height") <= maxHeight);
        }
        int minAge = r.integer("minAge", -1);
        int maxAge = r.integer("maxAge", -1);
        if (minAge > 0 || maxAge > 0) {
            rules.add(a -> {
                Integer age = store.user(a, null).getInteger("age");
                return age != null && (minAge <= 0 || age >= minAge) && (maxAge <= 0 || age <= maxAge);
            });
        }
        for (String[] key : new String[][]{{"income", "income"}, {"address", "address"}, {"birthPlace", "birthPlace"},
                {"Constellation", "constellation"}}) {
            int v = r.integer(key[0], -1);
            if (v >= 0) {
                rules.add(a -> a.p.getIntValue(key[1]) == v);
            }
        }
        if ("true".equals(r.str("hasHouse"))) {
            rules.add(a -> state(a, "houseList") == 1);
        }
        if ("true".equals(r.str("hasCar"))) {
            rules.add(a -> state(a, "carList") == 1);
        }
        if ("true".equals(r.str("hasVideo"))) {
            rules.add(a -> a.p.getIntValue("videoState") == 1);
        }
        int degree = r.integer("degree", -1);
        if (degree >= 0) {
            rules.add(a -> highestDegree(a) >= degree);
        }
        return a -> {
            for (Predicate<Account> rule : rules) {
                if (!rule.test(a)) {
                    return false;
                }
            }
            return true;
        };
    }

    private static int highestDegree(Account a) {
        int best = -1;
        JSONArray list = a.p.getJSONArray("degreeList");
        for (int i = 0; list != null && i < list.size(); i++) {
            if (list.getJSONObject(i).getIntValue("state") == 1) {
                best = Math.max(best, list.getJSONObject(i).getIntValue("degree"));
            }
        }
        return best;
    }

    /** The categories of userClass/getClassList.json, each a rule over the accounts. */
    private Predicate<Account> category(int id) {
        switch (id) {
            case 1:
                return a -> a.p.getLongValue("editorRecommendEndTime") > System.currentTimeMillis()
                        || store.heartCount(a) >= 2;
            case 2:
                return a -> state(a, "houseList") == 1 && state(a, "carList") == 1;
            case 3:
                return a -> a.p.getIntValue("videoState") == 1;
            case 4:
                return a -> highestDegree(a) >= 3;
            default:
                return a -> false;
        }
    }
}
