package me.jaldavan.stub.server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stands in for the app's API server, which cannot be had: a small working server on the JDK's
 * com.sun.net.httpserver with its data in memory. It serves the paths the app's api classes call,
 * reads the parameters they send (accessToken or source, version, forms, multipart uploads) and
 * answers in the envelope HttpResult reads: {"code":200,"info":"...","data":{...}}.
 * <p>
 * What an outside device or service would do (an SMS or voice call reaching a phone) is written to
 * the server log. Orders stay unpaid: no path marks an order paid; only test code may, through
 * {@link #markOrderPaid(String)}.
 */
public final class ApiServer {

    /** The prefix the app puts before the session token in "accessToken". */
    static final String SOURCE_KEY = "YOUR_APP_SOURCE_KEY";

    /** Paths that answer without a session. */
    private static final Set<String> PUBLIC_PATHS = new HashSet<>(Arrays.asList(
            "passport/login.json", "passport/sendAuthCode.json", "passport/checkCode.json",
            "passport/checkAccount.json", "passport/setAccountAppeal.json",
            "arithmetic/getPreviewListV2.json", "version/update/tip.json", "emoji/getEmojiPackage.json",
            "passport/unbindDevice.json", "user/v2/mailFeedBack.json"));

    private static ApiServer instance;

    final Store store = new Store(this);
    private final Map<String, Route> routes = new HashMap<>();
    private final List<String> logLines = Collections.synchronizedList(new ArrayList<String>());
    /** Push payloads handed to the push service, by device push id, oldest first. */
    private final Map<String, List<String>> pushes = new HashMap<>();
    private HttpServer http;
    private String baseUrl;

    /** One server path: takes the parsed request, gives the "data" object or throws ApiError. */
    interface Route {
        JSONObject handle(Req req) throws ApiError;
    }

    /** A failed request: the code and message the app shows, with optional data. */
    static final class ApiError extends Exception {
        final int code;
        final JSONObject data;

        ApiError(int code, String info) {
            this(code, info, null);
        }

        ApiError(int code, String info, JSONObject data) {
            super(info);
            this.code = code;
            this.data = data;
        }
    }

    /** An uploaded part of a multipart request. */
    static final class Upload {
        final String fileName;
        final byte[] bytes;

        Upload(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    /** A parsed request: path, parameters, uploads and the calling account (null when none). */
    static final class Req {
        final String path;
        final Map<String, String> params;
        final Map<String, List<Upload>> files;
        Store.Account me;

        Req(String path, Map<String, String> params, Map<String, List<Upload>> files) {
            this.path = path;
            this.params = params;
            this.files = files;
        }

        String str(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        String need(String name) throws ApiError {
            String v = params.get(name);
            if (v == null || v.trim().isEmpty()) {
                throw new ApiError(10001, "缺少参数：" + name);
            }
            return v.trim();
        }

        int integer(String name, int def) {
            try {
                return Integer.parseInt(params.get(name).trim());
            } catch (Exception e) {
                return def;
            }
        }

        long number(String name, long def) {
            try {
                return Long.parseLong(params.get(name).trim());
            } catch (Exception e) {
                return def;
            }
        }

        boolean has(String name) {
            return params.containsKey(name);
        }

        List<Upload> uploads(String name) {
            List<Upload> list = files.get(name);
            return list == null ? Collections.<Upload>emptyList() : list;
        }
    }

    private ApiServer() {
        new PassportHandler(this).register(routes);
        new UserHandler(this).register(routes);
        new ChatHandler(this).register(routes);
        new ForumHandler(this).register(routes);
        new PayHandler(this).register(routes);
    }

    /**
     * Starts the server on a free loopback port, seeds it through its own paths and returns its
     * base URL (ending with "/"). A second call returns the running server's URL.
     */
    public static synchronized String start() {
        if (instance != null) {
            return instance.baseUrl;
        }
        ApiServer server = new ApiServer();
        try {
            server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.http.createContext("/", server::serve);
        server.http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread takes the daemon state of the thread that starts it, so a JVM
        // whose tests leave the server running can still exit.
        Thread starter = new Thread(server.http::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server.baseUrl = "http://127.0.0.1:" + server.http.getAddress().getPort() + "/";
        instance = server;
        server.log("服务已启动：" + server.baseUrl);
        try {
            new Seed(server).run();
        } catch (RuntimeException e) {
            stop();
            throw e;
        }
        return server.baseUrl;
    }

    /** Stops the running server and drops its data. */
    public static synchronized void stop() {
        if (instance != null) {
            instance.http.stop(0);
            instance = null;
        }
    }

    /**
     * For test code only: marks an unpaid order paid and applies what it bought (the
     * verification fee, a membership, a gift). Returns false for an unknown or paid order.
     */
    public static boolean markOrderPaid(String orderNo) {
        ApiServer s = running();
        synchronized (s.store) {
            return s.store.payOrder(orderNo);
        }
    }

    /** For test code only: bans the account with this phone (its requests then answer 21104). */
    public static void ban(String phone, String reason) {
        ApiServer s = running();
        synchronized (s.store) {
            Store.Account a = s.store.byPhone(phone);
            if (a != null) {
                a.bannedReason = reason == null ? "违反社区规定" : reason;
                s.log("封号：" + phone + " " + a.bannedReason);
            }
        }
    }

    /**
     * For test code only: the staff's review of an overseas (passport) application waiting with
     * this phone's account: passed (state 3) when refusal is null, else refused (state 4) for that
     * reason. Returns false when no application waits.
     */
    public static boolean reviewPassport(String phone, String refusal) {
        ApiServer s = running();
        synchronized (s.store) {
            Store.Account a = s.store.byPhone(phone);
            if (a == null || a.step.getIntValue("idCardState") != 2) {
                return false;
            }
            a.step.put("idCardState", refusal == null ? 3 : 4);
            a.step.put("idCard", refusal == null);
            a.step.put("msg", refusal);
            s.log("海外证件审核：" + phone + (refusal == null ? " 通过" : " 未通过 " + refusal));
            return true;
        }
    }

    /** The server log (SMS and voice codes, uploads, orders...), oldest first. */
    public static List<String> logLines() {
        ApiServer s = running();
        synchronized (s.logLines) {
            return new ArrayList<>(s.logLines);
        }
    }

    /**
     * The push payloads this server handed the push service for the device with this push id
     * (as bound through passport/bindDevice.json), oldest first; the push service stand-in
     * delivers them to the device.
     */
    public static List<String> pushesTo(String pushId) {
        ApiServer s = running();
        synchronized (s.store) {
            List<String> list = s.pushes.get(pushId);
            return list == null ? new ArrayList<String>() : new ArrayList<>(list);
        }
    }

    /**
     * For test code only: runs a path as the account with this phone, as that account's own phone
     * would (e.g. the other side of a chat); returns the "data" object, or throws when it fails.
     */
    public static JSONObject callAs(String phone, String path, String... pairs) {
        ApiServer s = running();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("version", "test");
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        String token;
        synchronized (s.store) {
            Store.Account a = s.store.byPhone(phone);
            if (a == null) {
                throw new IllegalArgumentException("no account " + phone);
            }
            token = a.token;
        }
        try {
            return s.call(path, token, params, null);
        } catch (ApiError e) {
            throw new IllegalStateException(e.code + " " + e.getMessage(), e);
        }
    }

    /** Hands a push to the push service for the account's bound device, if it has one. */
    void push(Store.Account to, JSONObject payload) {
        if (to.pushId == null || to.pushId.isEmpty()) {
            return;
        }
        pushes.computeIfAbsent(to.pushId, k -> new ArrayList<String>()).add(payload.toJSONString());
        log("推送 " + to.uid + " " + to.pushId + " 类型 " + payload.getIntValue("type"));
    }

    private static synchronized ApiServer running() {
        if (instance == null) {
            throw new IllegalStateException("server not started");
        }
        return instance;
    }

    String baseUrlOf() {
        return baseUrl;
    }

    void log(String line) {
        String stamped = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + line;
        logLines.add(stamped);
        System.out.println("[api-server] " + stamped);
    }

    /** Runs one path in-process, as an HTTP request would (used by the seed). */
    JSONObject call(String path, String token, Map<String, String> params, Map<String, List<Upload>> files)
            throws ApiError {
        Map<String, String> p = new LinkedHashMap<>(params);
        if (token != null) {
            p.put("accessToken", SOURCE_KEY + token);
        }
        Req req = new Req(path, p, files == null ? new HashMap<String, List<Upload>>() : files);
        synchronized (store) {
            return dispatch(req);
        }
    }

    private JSONObject dispatch(Req req) throws ApiError {
        Route route = routes.get(req.path);
        if (route == null) {
            throw new ApiError(404, "无法请求到目标地址(404)");
        }
        String access = req.params.get("accessToken");
        if (access != null && access.startsWith(SOURCE_KEY)) {
            req.me = store.byToken(access.substring(SOURCE_KEY.length()));
        }
        if (!PUBLIC_PATHS.contains(req.path)) {
            if (access == null) {
                throw new ApiError(20006, "请先登录");
            }
            if (req.me == null) {
                throw new ApiError(20007, "登录已失效，请重新登录");
            }
            if (req.me.bannedReason != null && !req.path.equals("user/checkUserState.json")) {
                JSONObject data = new JSONObject();
                data.put("reason", req.me.bannedReason);
                throw new ApiError(21104, "账号已被封禁", data);
            }
            req.me.p.put("actionTime", System.currentTimeMillis());
        }
        JSONObject data = route.handle(req);
        return data == null ? new JSONObject() : data;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            // A path that starts with "//" would parse as an authority, so the raw text is used.
            String path = ex.getRequestURI().toString().replaceAll("[?#].*", "").replaceAll("/+", "/");
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            if (path.startsWith("files/") || path.startsWith("media/")) {
                serveFile(ex, path.startsWith("files/") ? path.substring("files/".length()) : path);
                return;
            }
            if (path.startsWith("share/") || path.startsWith("static/")) {
                sendHtml(ex, path);
                return;
            }
            if (path.equals("v1/gifs/search") || path.equals("soso/fcgi-bin/search_for_qq_cp")) {
                Map<String, String> query = new LinkedHashMap<>();
                parseQuery(ex.getRequestURI().getRawQuery(), query);
                JSONObject found;
                synchronized (store) {
                    found = path.startsWith("v1/") ? GifSearch.search(store, query) : MusicSearch.search(store, query);
                }
                send(ex, 200, "application/json; charset=utf-8", found.toJSONString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, List<Upload>> files = new HashMap<>();
            parseQuery(ex.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type, params, files);
            } else if (body.length > 0) {
                parseQuery(new String(body, StandardCharsets.UTF_8), params);
            }
            JSONObject out = new JSONObject(true);
            try {
                JSONObject data;
                synchronized (store) {
                    data = dispatch(new Req(path, params, files));
                }
                out.put("code", 200);
                out.put("info", "成功");
                out.put("data", data);
            } catch (ApiError e) {
                if (e.code == 404) {
                    send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                out.put("code", e.code);
                out.put("info", e.getMessage());
                if (e.data != null) {
                    out.put("data", e.data);
                }
                log("请求失败 " + path + " -> " + e.code + " " + e.getMessage());
            }
            // One object shown twice (a label on two posts) is written out twice, not as a "$ref".
            send(ex, 200, "application/json; charset=utf-8", com.alibaba.fastjson.JSON.toJSONString(out,
                    com.alibaba.fastjson.serializer.SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            log("服务器错误 " + ex.getRequestURI() + " " + e);
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] bytes;
        // "a=320x320.png" is "a.png" scaled to 320x320, as the app asks for its thumbnails
        Matcher sized = Pattern.compile("(.*)=(\\d+)x(\\d+)(\\.\\w+)").matcher(name);
        boolean scale = sized.matches();
        synchronized (store) {
            bytes = store.files.get(scale ? sized.group(1) + sized.group(4) : name);
        }
        BufferedImage image = scale && bytes != null
                ? ImageIO.read(new ByteArrayInputStream(bytes)) : null;
        if (image != null) {
            int w = Integer.parseInt(sized.group(2));
            int h = Integer.parseInt(sized.group(3));
            BufferedImage copy = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            copy.createGraphics().drawImage(image, 0, 0, w, h, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (ImageIO.write(copy, sized.group(4).substring(1), out)) {
                bytes = out.toByteArray();
            }
        }
        if (bytes == null) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        send(ex, 200, type == null ? "application/octet-stream" : type, bytes);
    }

    /** The web pages the app links to: a shared post, the help articles, an event and the divination pages. */
    private void sendHtml(HttpExchange ex, String path) throws IOException {
        String title;
        String text;
        synchronized (store) {
            if (path.startsWith("share/")) {
                Store.Post post = store.posts.get(Store.toInt(path.substring(6)));
                title = "社区分享";
                text = post == null ? "内容已删除" : post.content;
            } else if (path.startsWith("static/divination/")) {
                boolean calendar = path.endsWith("/calendar");
                title = calendar ? "运势日历" : "占卜屋";
                text = calendar ? "今日宜：交友、出行。忌：熬夜。" : "测一测你的桃花运：心中默念一个名字，点击开始。";
            } else if (path.startsWith("static/event/")) {
                JSONObject event = null;
                for (JSONObject e : store.events) {
                    if (e.getString("id").equals(path.substring("static/event/".length()))) {
                        event = e;
                    }
                }
                title = event == null ? "活动" : event.getString("title");
                text = event == null ? "活动已结束" : "报名时间截至活动开始前一天。";
            } else {
                String q = ex.getRequestURI().getQuery();
                Store.Guide guide = q == null ? null : store.guide(Store.toInt(q.replaceAll(".*id=", "")));
                title = guide == null ? "帮助中心" : guide.title;
                text = guide == null ? "没有找到这篇文章" : guide.body;
            }
        }
        String html = "<html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h3>"
                + escape(title) + "</h3><p>" + escape(text) + "</p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseQuery(String raw, Map<String, String> params) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (Exception e) {
                params.put(key, value);
            }
        }
    }

    /** Splits a multipart/form-data body: text parts become parameters, file parts uploads. */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> params,
                                       Map<String, List<Upload>> files) {
        String boundary = contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                String fileName = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                files.computeIfAbsent(name, k -> new ArrayList<Upload>()).add(new Upload(fileName, content));
            } else {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
