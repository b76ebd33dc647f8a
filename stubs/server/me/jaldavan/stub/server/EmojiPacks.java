package me.jaldavan.stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static me.jaldavan.stub.server.PassportHandler.obj;

/**
 * The server's emoticon packs (version/update/tip.json lists them, emoji/getEmojiPackage.json
 * gives one). Each emoticon is a plain one-colour placeholder the server draws and serves; a pack's
 * zip, built here, holds each picture under the 16-character MD5 of its URL plus the pack's
 * logo.ic, as the app's pack manager reads it.
 */
final class EmojiPacks {

    private EmojiPacks() {
    }

    static void fill(Store s) {
        Object[][] packs = {{"萌兔", 1, new int[]{0xF48FB1, 0xCE93D8, 0x90CAF9}},
                {"小熊", 2, new int[]{0xA1887F, 0xFFCC80}}};
        for (Object[] p : packs) {
            int[] colors = (int[]) p[2];
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            JSONArray emojis = new JSONArray();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                for (int rgb : colors) {
                    String url = ReferenceData.placeholder(s, rgb, 120, 120);
                    emojis.add(url);
                    out.putNextEntry(new ZipEntry(md5(url).substring(8, 24)));
                    out.write(s.files.get(url.substring(url.lastIndexOf('/') + 1)));
                }
                String logo = ReferenceData.placeholder(s, colors[0], 48, 48);
                out.putNextEntry(new ZipEntry("logo.ic"));
                out.write(s.files.get(logo.substring(logo.lastIndexOf('/') + 1)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            byte[] bytes = zip.toByteArray();
            JSONObject pack = obj("name", p[0], "version", p[1], "panelScale", 1f, "displayScale", 1f);
            pack.put("emojis", emojis);
            pack.put("zipUrl", s.saveFile(new ApiServer.Upload(p[0] + ".zip", bytes)));
            pack.put("zipMd5", md5(bytes));
            s.emojiPackages.add(pack);
        }
    }

    /** The packs as the update tip lists them: name and version. */
    static JSONArray list(Store s) {
        JSONArray list = new JSONArray();
        for (JSONObject pack : s.emojiPackages) {
            list.add(obj("name", pack.get("name"), "version", pack.get("version")));
        }
        return list;
    }

    /** One pack with its emoticons and zip, or null for an unknown name. */
    static JSONObject find(Store s, String name) {
        for (JSONObject pack : s.emojiPackages) {
            if (pack.getString("name").equals(name)) {
                return pack;
            }
        }
        return null;
    }

    private static String md5(String text) {
        return md5(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
