package me.jaldavan.stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static me.jaldavan.stub.server.PassportHandler.obj;

/**
 * Stands in for the outside GIF search service that the chat's GIF screens call (its
 * v1/gifs/search path, answered in that service's own shape: data[].images, pagination and
 * meta.status). The catalogue is the server's own: a few tagged GIFs, each a plain one-colour
 * placeholder the server draws and serves itself. An empty query lists them all (the hot list);
 * any other gives the GIFs whose title or a tag holds it, paged by offset and limit.
 */
final class GifSearch {

    private GifSearch() {
    }

    static void fill(Store s) {
        Object[][] gifs = {{"开心大笑", "开心,哈哈,笑,happy", 0xFFB300, 200, 150},
                {"猫咪打招呼", "猫,猫咪,你好,hello,cat", 0x8D6E63, 160, 160},
                {"猫咪睡觉", "猫,猫咪,晚安,睡觉,cat", 0x5C6BC0, 200, 120},
                {"狗狗摇尾巴", "狗,狗狗,开心,dog", 0xA1887F, 180, 180},
                {"比心", "爱心,喜欢,比心,love", 0xE91E63, 160, 200},
                {"加油", "加油,鼓励,fighting", 0x43A047, 200, 200}};
        for (int i = 0; i < gifs.length; i++) {
            int rgb = (Integer) gifs[i][2];
            int width = (Integer) gifs[i][3];
            int height = (Integer) gifs[i][4];
            JSONObject g = new JSONObject();
            g.put("id", "gif" + (i + 1));
            g.put("title", gifs[i][0]);
            g.put("tags", gifs[i][1]);
            g.put("original", obj("url", ReferenceData.placeholder(s, rgb, width, height, "gif"), "width", width, "height", height));
            g.put("preview_gif", obj("url", ReferenceData.placeholder(s, rgb, width / 2, height / 2, "gif"), "width", width / 2, "height", height / 2));
            s.gifImages.add(g);
        }
    }

    /** Searches the catalogue: q (empty for all), offset (0 on) and limit (25 when not given). */
    static JSONObject search(Store s, Map<String, String> params) {
        String q = params.get("q") == null ? "" : params.get("q").trim().toLowerCase(Locale.ROOT);
        int offset = Math.max(0, number(params.get("offset"), 0));
        int limit = Math.max(1, number(params.get("limit"), 25));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject g : s.gifImages) {
            boolean hit = q.isEmpty() || g.getString("title").contains(q);
            for (String tag : g.getString("tags").split(",")) {
                hit |= tag.contains(q);
            }
            if (hit) {
                found.add(g);
            }
        }
        JSONArray data = new JSONArray();
        for (int i = offset; i < found.size() && data.size() < limit; i++) {
            JSONObject g = found.get(i);
            JSONObject item = obj("type", "gif", "id", g.getString("id"), "title", g.getString("title"));
            item.put("images", obj("original", g.get("original"), "preview_gif", g.get("preview_gif")));
            data.add(item);
        }
        s.server.log("GIF 搜索 \"" + q + "\" offset " + offset + " -> " + data.size() + "/" + found.size());
        JSONObject out = obj("data", data, "pagination", obj("total_count", found.size(), "count", data.size(), "offset", offset));
        out.put("meta", obj("status", 200, "msg", "OK"));
        return out;
    }

    private static int number(String value, int def) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return def;
        }
    }
}
