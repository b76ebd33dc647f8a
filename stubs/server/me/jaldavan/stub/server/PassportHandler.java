/*
 * Registers route lambdas on the shared path-to-Route map; each reads a Req (with r.me as the
 * calling account) and returns a data object or null, or throws ApiError with a numeric code and
 * message. All state lives in the Store. sendAuthCode saves a code per local phone form, and
 * checkCode tests it before updatePhone, and before a type 1 login that creates a missing account.
 * Device binds, unbinds and account logs go through record into store.records, as appeals do
 * directly. Uploads save only the first file, setting the avatar or adding to an album capped at
 * 15.
 */
package me.jaldavan.stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import me.jaldavan.stub.server.ApiServer.ApiError;
import me.jaldavan.stub.server.ApiServer.Req;
import me.jaldavan.stub.server.ApiServer.Route;
import me.jaldavan.stub.server.Store.Account;

/**
 * passport/* (codes, login, phone, appeal, devices), upload/file.json, common/* (client and
 * degree settings), version and emoticon checks, invitation codes, help articles and hobby search.
 */
final class PassportHandler {

    private static final long CODE_INTERVAL = 60_000L;

    private final ApiServer server;
    private final Store store;

    PassportHandler(ApiServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register(Map<String, Route> routes) {
        routes.put("passport/sendAuthCode.json", this::sendAuthCode);
        routes.put("passport/login.json", this::login);
        routes.put("passport/checkCode.json", r -> {
            store.checkCode(r.need("phone"), r.need("code"), false);
            return null;
        });
        routes.put("passport/checkAccount.json", r -> {
            Account a = store.byPhone(r.need("phone"));
            if (a == null) {
                throw new ApiError(20004, "该手机号未注册");
            }
            return obj("user", store.simple(a));
        });
        routes.put("passport/setAccountAppeal.json", this::appeal);
        routes.put("passport/updatePhone.json", r -> {
            String phone = r.need("phone");
            store.checkCode(phone, r.need("code"), true);
            Account other = store.byPhone(phone);
            if (other != null && other != r.me) {
                throw new ApiError(20005, "该手机号已被其他账号使用");
            }
            r.me.phone = phone;
            return null;
        });
        routes.put("passport/bindDevice.json", r -> {
            r.me.p.put("pushChannel", r.str("pushChannel"));
            for (Account a : store.accounts.values()) {
                if (a.pushId != null && a.pushId.equals(r.str("pushId"))) {
                    a.pushId = null;
                }
            }
            r.me.pushId = r.str("pushId");
            record(r, "device", "deviceId", r.str("deviceId"), "pushId", r.str("pushId"));
            return null;
        });
        routes.put("passport/unbindDevice.json", r -> {
            // Sent as the app logs out, so the session may be gone: the token it sends names the account.
            Account a = r.me != null ? r.me : store.byToken(r.str("token"));
            if (a != null) {
                a.pushId = null;
            }
            record(r, "unbindDevice", "deviceId", r.str("deviceId"));
            return null;
        });
        routes.put("passport/logData.json", r -> {
            record(r, "disableAccount", "reason", r.str("reason"));
            return null;
        });
        routes.put("upload/file.json", this::upload);
        routes.put("common/getClientConfig.json", r -> obj("config", r.me.config));
        routes.put("common/updateClientConfig.json", r -> {
            String[] keys = {"chatNotification", "heartNotification", "systemNotification", "forumCommentNotification"};
            for (String k : keys) {
                if (r.has(k)) {
                    r.me.config.put(k, Boolean.parseBoolean(r.str(k)));
                }
            }
            if (r.has("extend")) {
                JSONObject extend = JSONObject.parseObject(r.str("extend"));
                r.me.config.put("extend", extend);
                r.me.config.put("loadSmallImage", extend != null && extend.getBooleanValue("isLoadSmallImage"));
            }
            return obj("config", r.me.config);
        });
        routes.put("common/getDegreeConfig.json", r -> obj("txOpenInvokePermission", 1));
        routes.put("common/getForumTopConfig.json", r -> {
            JSONObject match = obj("type", 0, "isOpen", 1, "forumTop", obj("matchBannerTitle", "每晚9点"));
            JSONArray list = new JSONArray();
            list.add(match);
            return obj("list", list);
        });
        routes.put("version/update/tip.json", r -> obj("emojiPackages", EmojiPacks.list(store)));
        routes.put("emoji/getEmojiPackage.json", r -> {
            JSONObject pack = EmojiPacks.find(store, r.need("name"));
            if (pack == null) {
                throw new ApiError(40001, "表情包不存在：" + r.str("name"));
            }
            return obj("emojiPackage", pack);
        });
        routes.put("matchmaker/setInvitationRecord.json", r -> {
            String code = r.need("code");
            Account owner = null;
            for (Account a : store.accounts.values()) {
                if (code.equalsIgnoreCase(a.uid.substring(1))) {
                    owner = a;
                }
            }
            if (owner == null || owner == r.me) {
                throw new ApiError(40002, "邀请码无效");
            }
            if (r.me.p.containsKey("invitedBy")) {
                throw new ApiError(40003, "已经填写过邀请码");
            }
            r.me.p.put("invitedBy", owner.uid);
            return null;
        });
        routes.put("questionGuide/getQuestionGuideList", r -> {
            JSONArray list = new JSONArray();
            long before = r.number("pageDownTime", 0);
            for (Store.Guide g : store.guides) {
                if (g.type == r.integer("type", 0) && (before <= 0 || g.actionTime < before)
                        && list.size() < r.integer("pageSize", 20)) {
                    JSONObject o = new JSONObject();
                    o.put("id", g.id);
                    o.put("title", g.title);
                    o.put("actionTime", g.actionTime);
                    list.add(o);
                }
            }
            return obj("list", list);
        });
        Route douban = r -> {
            JSONArray items = ReferenceData.catalogue(r.path, r.str("searchText"));
            int start = Math.max(0, r.integer("start", 0));
            JSONArray page = new JSONArray();
            for (int i = start; i < items.size(); i++) {
                // The proxy also gives the keys the app's HobbyBean reads: a cover and a credit line.
                JSONObject item = items.getJSONObject(i);
                JSONArray by = item.getJSONArray(item.containsKey("author") ? "author" : "directors");
                item.put("pic", ReferenceData.placeholder(store, 0x8D6E63, 60, 85));
                item.put("subjectCast", String.valueOf(by.get(0) instanceof JSONObject
                        ? by.getJSONObject(0).getString("name") : by.get(0)));
                page.add(item);
            }
            return obj("result", obj("items", page));
        };
        routes.put("douban/search/book", douban);
        routes.put("douban/search/music", douban);
        routes.put("douban/search/movie", douban);
    }

    /** A JSON object from key, value pairs. */
    static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            o.put((String) pairs[i], pairs[i + 1]);
        }
        return o;
    }

    private void record(Req r, String kind, String... pairs) {
        JSONObject o = new JSONObject();
        o.put("kind", kind);
        o.put("uid", r.me == null ? null : r.me.uid);
        o.put("time", System.currentTimeMillis());
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            o.put(pairs[i], pairs[i + 1]);
        }
        store.records.add(o);
        server.log("记录 " + o.toJSONString());
    }

    /**
     * Sends a 4-digit SMS or voice code. The gateway is a device we don't rebuild: the code is
     * written to the server log. One code a minute per phone.
     */
    private JSONObject sendAuthCode(Req r) throws ApiError {
        String phone = r.need("phone");
        if (!phone.matches("\\+?[0-9]{5,15}")) {
            throw new ApiError(20001, "手机号格式不正确");
        }
        Store.Code old = store.codes.get(Store.local(phone));
        long now = System.currentTimeMillis();
        if (old != null && now - old.sentAt < CODE_INTERVAL) {
            throw new ApiError(20002, "验证码发送太频繁，请稍后再试");
        }
        Store.Code code = new Store.Code();
        code.code = String.format("%04d", store.random.nextInt(10_000));
        code.sentAt = now;
        store.codes.put(Store.local(phone), code);
        boolean voice = "voice".equals(r.str("authType"));
        server.log((voice ? "[语音验证码] " : "[短信验证码] ") + phone + " 验证码 " + code.code);
        return null;
    }

    /** type 1: phone + SMS code (registers a new phone); type 2: phone + md5 password. */
    private JSONObject login(Req r) throws ApiError {
        String phone = r.need("phone");
        Account a = store.byPhone(phone);
        if (r.integer("type", 1) == 1) {
            store.checkCode(phone, r.need("code"), true);
            if (a == null) {
                a = store.create(phone);
            }
        } else {
            String password = r.need("password");
            if (a == null || a.password == null || !a.password.equalsIgnoreCase(password)) {
                throw new ApiError(20003, "手机号或密码错误");
            }
        }
        if (a.bannedReason != null) {
            throw new ApiError(21104, "账号已被封禁", obj("reason", a.bannedReason));
        }
        JSONObject data = new JSONObject();
        data.put("token", store.login(a));
        data.put("user", store.user(a, a));
        data.put("step", a.step);
        server.log("登录 " + phone + " -> " + a.uid);
        return data;
    }

    private JSONObject appeal(Req r) throws ApiError {
        Account a = store.byUid(r.str("uid"));
        if (a == null) {
            a = store.byPhone(r.need("phone"));
        }
        if (a == null) {
            throw new ApiError(20004, "账号不存在");
        }
        JSONArray photos = new JSONArray();
        for (ApiServer.Upload u : r.uploads("file")) {
            photos.add(store.saveFile(u));
        }
        if (photos.isEmpty()) {
            throw new ApiError(10001, "请上传证件照片");
        }
        JSONObject o = new JSONObject();
        o.put("kind", "appeal");
        o.put("uid", a.uid);
        o.put("newPhone", r.need("newPhone"));
        o.put("name", r.need("name"));
        o.put("idCard", r.need("idCard"));
        o.put("idCardType", r.str("idCardType"));
        o.put("photos", photos);
        o.put("time", System.currentTimeMillis());
        store.records.add(o);
        server.log("账号申诉 " + o.toJSONString());
        return null;
    }

    /** type 1/3: avatar, 2: album photo, anything else: a plain file (post pictures, chat). */
    private JSONObject upload(Req r) throws ApiError {
        List<ApiServer.Upload> list = r.uploads("file");
        if (list.isEmpty()) {
            throw new ApiError(10001, "没有上传文件");
        }
        String url = store.saveFile(list.get(0));
        int type = r.integer("type", 0);
        JSONObject data = obj("url", url);
        if (type == 1 || type == 3) {
            r.me.p.put("imgUrl", url);
            r.me.p.put("imgUrlState", 1);
        } else if (type == 2) {
            JSONArray photos = r.me.p.getJSONArray("photosList");
            if (photos == null) {
                photos = new JSONArray();
                r.me.p.put("photosList", photos);
            }
            if (photos.size() >= 15) {
                throw new ApiError(30001, "相册最多15张照片");
            }
            photos.add(url);
            data.put("photosList", photos);
        }
        return data;
    }
}
