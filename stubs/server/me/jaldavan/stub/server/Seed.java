package me.jaldavan.stub.server;

import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.jaldavan.stub.server.ApiServer.ApiError;
import me.jaldavan.stub.server.ApiServer.Upload;

/**
 * The starting data: the server's reference data, the customer-service account, and a few member
 * accounts made through the server's own paths (code, login, avatar upload, profile, password,
 * overseas identity), with some hearts and posts between them, so that lists have people in them.
 * Seed accounts log in with their phone and the password "123456".
 */
final class Seed {

    static final String PASSWORD = "123456";

    private final ApiServer server;

    Seed(ApiServer server) {
        this.server = server;
    }

    void run() {
        Store store = server.store;
        synchronized (store) {
            ReferenceData.fill(store);
            Store.Account service = new Store.Account();
            service.uid = Store.SERVICE_UID;
            service.p.put("nick", "客服小助手");
            service.p.put("imgUrl", ReferenceData.placeholder(store, 0x26A69A, 120, 120));
            service.p.put("imgUrlState", 1);
            service.p.put("sex", 0);
            store.accounts.put(service.uid, service);
            // The sample videos the app's video page shows before a member has one (its CDN's media/).
            try {
                java.io.File sample = java.io.File.createTempFile("sample", ".mp4");
                me.jaldavan.host.MediaMaker.mp4(sample, 5);
                byte[] video = java.nio.file.Files.readAllBytes(sample.toPath());
                store.files.put("media/f1dc089c34e6457ca93327dc454ce2ab.mp4", video);
                store.files.put("media/969411c6ccb24a62a6d2503acc4c2248.mp4", video);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        String[][] people = {
                {"13800000001", "晓雨", "0", "1993-05-12", "163", "0xF06292"},
                {"13800000002", "安然", "0", "1995-09-03", "168", "0xBA68C8"},
                {"13800000003", "思琪", "0", "1991-12-20", "160", "0xFF8A65"},
                {"13800000004", "明远", "1", "1990-02-14", "178", "0x4FC3F7"},
                {"13800000005", "子轩", "1", "1992-07-30", "181", "0x81C784"},
                {"13800000006", "浩然", "1", "1988-11-08", "175", "0x9575CD"}};
        List<String> tokens = new ArrayList<>();
        List<String> uids = new ArrayList<>();
        try {
            for (String[] p : people) {
                String token = account(p);
                tokens.add(token);
                uids.add(server.store.byToken(token).uid);
            }
            call("user/addHeart.json", tokens.get(0), "destUid", uids.get(3));
            call("user/addHeart.json", tokens.get(3), "destUid", uids.get(0));
            call("user/addHeart.json", tokens.get(4), "destUid", uids.get(1));
            call("user/addHeart.json", tokens.get(5), "destUid", uids.get(1));
            JSONObject post = call("forum/createForum.json", tokens.get(1), "type", "0",
                    "content", "周末去爬山了，山顶的风景真好。", "anonymous", "0", "label", "[{\"id\":2}]");
            call("forum/createComment.json", tokens.get(4), "postId", post.getJSONObject("post").getString("id"),
                    "content", "看起来很棒！", "anonymous", "0");
            call("forum/createForum.json", tokens.get(3), "type", "1", "content", "周末更喜欢宅家还是出门？",
                    "anonymous", "0", "vote", "[{\"content\":\"宅家\"},{\"content\":\"出门\"}]");
        } catch (ApiError e) {
            throw new IllegalStateException("seed failed: " + e.code + " " + e.getMessage(), e);
        }
        server.log("已创建示例账号 " + uids + "，密码 " + PASSWORD);
    }

    /** One account through the paths a phone would use; returns its session token. */
    private String account(String[] p) throws ApiError {
        String phone = "+86" + p[0];
        call("passport/sendAuthCode.json", null, "phone", phone, "authType", "msg", "type", "1");
        String code;
        synchronized (server.store) {
            code = server.store.codes.get(p[0]).code;
        }
        String token = call("passport/login.json", null, "phone", phone, "type", "1", "code", code).getString("token");
        String avatar = ReferenceData.placeholder(server.store, Integer.decode(p[5]), 200, 200);
        byte[] png = server.store.files.get(avatar.substring(avatar.lastIndexOf('/') + 1));
        Map<String, List<Upload>> files = new HashMap<>();
        files.put("file", Collections.singletonList(new Upload("avatar.png", png)));
        call("upload/file.json", token, files, "type", "1");
        call("user/updateUserInfo.json", token, "nick", p[1], "height", p[4], "marriage", "0", "address", "11003",
                "industry", "3", "profession", "职员", "income", "3");
        token = call("user/updatePassword.json", token, "password", md5(Seed.PASSWORD)).getString("newToken");
        files.put("file", Collections.singletonList(new Upload("passport.png", png)));
        call("user/setOverseasCertificate.json", token, files, "name", p[1], "idCard", "P" + p[0].substring(5),
                "idCardTypeTemp", "2", "sex", p[2], "bornTime", p[3].replace("-", ""), "address", "中国香港");
        return token;
    }

    private JSONObject call(String path, String token, String... pairs) throws ApiError {
        return call(path, token, null, pairs);
    }

    private JSONObject call(String path, String token, Map<String, List<Upload>> files, String... pairs) throws ApiError {
        Map<String, String> params = new LinkedHashMap<>();
        if (token == null) {
            params.put("source", ApiServer.SOURCE_KEY);
        }
        params.put("version", "seed");
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        return server.call(path, token, params, files);
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toLowerCase().getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
