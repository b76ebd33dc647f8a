package me.jaldavan.stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The server's own reference data: the gift and product catalogues, forum labels, hobby labels,
 * events, help articles, user categories and a small book/music/film catalogue for hobby search.
 * Pictures are plain one-colour placeholders the server draws and serves itself.
 */
final class ReferenceData {

    private ReferenceData() {
    }

    /** A solid-colour PNG stored in the server's files; returns its URL. */
    static String placeholder(Store store, int rgb, int width, int height) {
        return placeholder(store, rgb, width, height, "png");
    }

    /** A solid-colour picture in the given ImageIO format ("png", "gif") stored in the server's files; returns its URL. */
    static String placeholder(Store store, int rgb, int width, int height, String format) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return store.saveFile(new ApiServer.Upload("placeholder." + format, out.toByteArray()));
    }

    static void fill(Store s) {
        String[][] gifts = {{"玫瑰", "0", "0"}, {"巧克力", "6", "0"}, {"钻戒", "52", "1"}, {"跑车", "199", "1"}};
        int[] giftColors = {0xD81B60, 0x6D4C41, 0x1E88E5, 0xF4511E};
        for (int i = 0; i < gifts.length; i++) {
            JSONObject g = new JSONObject();
            g.put("id", i + 1);
            g.put("name", gifts[i][0]);
            g.put("price", Float.parseFloat(gifts[i][1]));
            g.put("vip", Integer.parseInt(gifts[i][2]));
            g.put("state", 1);
            String url = placeholder(s, giftColors[i], 64, 64);
            g.put("iconUrl", url);
            g.put("gifUrl", url);
            g.put("createTime", System.currentTimeMillis());
            s.gifts.add(g);
        }
        Object[][] products = {{1, "认证费", "实名认证服务费", 99f, 68f, 0}, {2, "1个月会员", "30天会员", 68f, 48f, 30},
                {3, "3个月会员", "90天会员", 198f, 128f, 90}, {4, "12个月会员", "365天会员", 588f, 388f, 365}};
        for (Object[] p : products) {
            JSONObject o = new JSONObject();
            o.put("id", p[0]);
            o.put("name", p[1]);
            o.put("description", "{\"othDescription\":\"" + p[2] + "\"}");
            o.put("originalPrice", p[3]);
            o.put("price", p[4]);
            int days = (Integer) p[5];
            o.put("days", days);
            o.put("dayPrice", days == 0 ? p[4] : Math.round((Float) p[4] / days * 100) / 100f);
            s.products.add(o);
        }
        String[] labels = {"情感", "旅行", "美食", "读书", "运动"};
        int[] labelColors = {0xE53935, 0x43A047, 0xFB8C00, 0x3949AB, 0x00897B};
        for (int i = 0; i < labels.length; i++) {
            JSONObject l = new JSONObject();
            l.put("id", i + 1);
            l.put("content", labels[i]);
            l.put("imgUrl", placeholder(s, labelColors[i], 96, 96));
            l.put("createTime", System.currentTimeMillis());
            l.put("score", 100 - i);
            l.put("state", 1);
            s.labels.add(l);
        }
        long day = 24L * 3600 * 1000;
        long now = System.currentTimeMillis();
        String[] events = {"周末户外徒步交友", "单身读书会"};
        for (int i = 0; i < events.length; i++) {
            JSONObject e = new JSONObject();
            e.put("id", String.valueOf(i + 1));
            e.put("title", events[i]);
            String cover = placeholder(s, 0x5E35B1 + i * 0x101010, 320, 160);
            e.put("cover", cover);
            e.put("adCover", cover);
            e.put("dialog", i == 0 ? placeholder(s, 0x8E24AA, 290, 415) : null);
            e.put("link", s.server.baseUrlOf() + "static/event/" + (i + 1));
            e.put("city", 0);
            e.put("createTime", now - i * 5 * day);
            e.put("startTime", now + (i + 2) * day);
            e.put("endTime", now + (i + 3) * day);
            s.events.add(e);
        }
        String[][] guides = {{"0", "如何完成实名认证", "在“我的”页面进入认证，填写姓名和身份证号即可。"},
                {"0", "如何修改手机号", "在设置中进入手机绑定，输入新手机号和验证码。"},
                {"1", "新手指南：如何认识更多人", "完善资料、上传清晰头像，并主动打招呼。"}};
        for (int i = 0; i < guides.length; i++) {
            Store.Guide g = new Store.Guide();
            g.id = i + 1;
            g.type = Integer.parseInt(guides[i][0]);
            g.title = guides[i][1];
            g.body = guides[i][2];
            g.actionTime = now - i * day;
            s.guides.add(g);
        }
        String[] categories = {"编辑推荐", "有房有车", "视频认证", "高学历"};
        for (int i = 0; i < categories.length; i++) {
            JSONObject c = new JSONObject();
            c.put("id", i + 1);
            c.put("name", categories[i]);
            c.put("imgUrl", placeholder(s, 0x546E7A + i * 0x0A0A0A, 120, 120));
            s.categories.add(c);
        }
        GifSearch.fill(s);
        EmojiPacks.fill(s);
    }

    /** Hobby labels offered for a type (sport, tour, food, pet). */
    static JSONArray hobbyLabels(String path) {
        String[] values;
        if (path.contains("Tour")) {
            values = new String[]{"海边", "古镇", "雪山", "自驾"};
        } else if (path.contains("DeliciousFood")) {
            values = new String[]{"火锅", "川菜", "日料", "甜品"};
        } else if (path.contains("Pet")) {
            values = new String[]{"猫", "狗", "兔子"};
        } else {
            values = new String[]{"跑步", "游泳", "羽毛球", "瑜伽"};
        }
        JSONArray list = new JSONArray();
        JSONObject group = new JSONObject();
        group.put("type", "热门");
        JSONArray groupValues = new JSONArray();
        for (String v : values) {
            groupValues.add(v);
        }
        group.put("values", groupValues);
        list.add(group);
        return list;
    }

    /** A small catalogue for book, music and film search, shaped as the app's beans read it. */
    static JSONArray catalogue(String kind, String text) {
        boolean book = kind.endsWith("book");
        boolean music = kind.endsWith("music");
        String[][] items = book ? new String[][]{{"围城", "钱钟书"}, {"平凡的世界", "路遥"}, {"活着", "余华"}}
                : music ? new String[][]{{"晴天", "周杰伦"}, {"后来", "刘若英"}, {"平凡之路", "朴树"}}
                : new String[][]{{"霸王别姬", "陈凯歌"}, {"大话西游", "刘镇伟"}, {"活着", "张艺谋"}};
        JSONArray out = new JSONArray();
        for (String[] item : items) {
            if (text != null && !text.isEmpty() && !item[0].contains(text) && !item[1].contains(text)) {
                continue;
            }
            JSONObject o = JSONObject.parseObject("{\"images\":{\"small\":\"\",\"medium\":\"\",\"large\":\"\"},"
                    + "\"image\":\"\",\"publisher\":\"\",\"casts\":[]}");
            o.put("title", item[0]);
            JSONArray people = JSONArray.parseArray("[{\"name\":\"" + item[1] + "\"}]");
            JSONArray names = JSONArray.parseArray("[\"" + item[1] + "\"]");
            o.put(book ? "author" : music ? "author" : "directors", book ? names : people);
            if (music) {
                o.put("attrs", PassportHandler.obj("singer", names));
            }
            out.add(o);
        }
        return out;
    }
}
