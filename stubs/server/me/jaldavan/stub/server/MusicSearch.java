package me.jaldavan.stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static me.jaldavan.stub.server.PassportHandler.obj;

/**
 * Stands in for the outside music search that the hobby screen calls first for music (its
 * soso/fcgi-bin/search_for_qq_cp path, answered in that service's own shape: code 0 and
 * data.song.list, the items as QQMusicBean reads them). The catalogue is the server's own: a few
 * singers and their songs, with no album cover. A keyword gives the songs whose name or singer
 * holds it, paged by p (from 1) and n.
 */
final class MusicSearch {

    private static final String[][] SONGS = {
            {"周杰伦", "晴天,七里香,稻香,青花瓷,夜曲,告白气球,简单爱,双截棍,龙卷风,彩虹,听妈妈的话,菊花台,发如雪,东风破,"
                    + "不能说的秘密,以父之名,轨迹,安静,可爱女人,星晴,黑色幽默,开不了口,半岛铁盒,爱在西元前,借口,搁浅,园游会,"
                    + "一路向北,枫,千里之外,退后,蒲公英的约定,给我一首歌的时间,说好的幸福呢,烟花易冷,等你下课,说好不哭,兰亭序,"
                    + "最长的电影,花海,手写的从前,算什么男人,白色风车,红尘客栈"},
            {"刘若英", "后来,很爱很爱你"},
            {"朴树", "平凡之路,那些花儿,白桦林"},
            {"陈奕迅", "十年,好久不见,富士山下"},
            {"王菲", "红豆,传奇,匆匆那年"}};

    private MusicSearch() {
    }

    /** Searches the catalogue: w (the keyword), p (the page, from 1) and n (songs a page, 10 when not given). */
    static JSONObject search(Store s, Map<String, String> params) {
        String w = params.get("w") == null ? "" : params.get("w").trim().toLowerCase(Locale.ROOT);
        int page = Math.max(1, number(params.get("p"), 1));
        int count = Math.max(1, number(params.get("n"), 10));
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < SONGS.length; i++) {
            String[] names = SONGS[i][1].split(",");
            for (int j = 0; j < names.length; j++) {
                if (!w.isEmpty() && (names[j].toLowerCase(Locale.ROOT).contains(w) || SONGS[i][0].contains(w))) {
                    JSONObject singer = obj("id", i + 1, "mid", "S" + (i + 1), "name", SONGS[i][0]);
                    JSONArray singers = new JSONArray();
                    singers.add(singer);
                    found.add(obj("songmid", "M" + (i + 1) + "_" + (j + 1), "songname", names[j], "singer", singers));
                }
            }
        }
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * count; i < found.size() && list.size() < count; i++) {
            list.add(found.get(i));
        }
        s.server.log("音乐搜索 \"" + w + "\" 第 " + page + " 页 -> " + list.size() + "/" + found.size());
        JSONObject song = obj("curpage", page, "curnum", list.size(), "totalnum", found.size(), "list", list);
        return obj("code", 0, "data", obj("keyword", w, "song", song));
    }

    private static int number(String value, int def) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return def;
        }
    }
}
