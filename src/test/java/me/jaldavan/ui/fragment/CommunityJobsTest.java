package me.jaldavan.ui.fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.junit.Test;

import me.jaldavan.JobTest;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.RegStep;
import me.jaldavan.stub.server.ApiServer;

public class CommunityJobsTest extends JobTest {

    private static JSONObject post(String path, String token, String... kv) throws Exception {
        FormEncodingBuilder f = new FormEncodingBuilder();
        f.add(token == null ? "source" : "accessToken", "YOUR_APP_SOURCE_KEY" + (token == null ? "" : token));
        for (int i = 0; i < kv.length; i += 2) f.add(kv[i], kv[i + 1]);
        return call(path, f.build());
    }

    private static JSONObject call(String path, RequestBody body) throws Exception {
        String s = new OkHttpClient().newCall(new Request.Builder().url(System.getProperty("jaldavan.api.base") + path)
                .post(body).build()).execute().body().string();
        JSONObject o = JSON.parseObject(s);
        if (o.getIntValue("code") != 200) throw new IllegalStateException(path + " " + s);
        return o.getJSONObject("data");
    }

    private static String idCard(String phone) {
        String s = "11010119900315" + phone.substring(phone.length() - 3);
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (s.charAt(i) - '0') * w[i];
        return s + "10X98765432".charAt(sum % 11);
    }

    /** TEMP until JobTest.verifiedMember exists. */
    private void member(String phone) throws Exception {
        post("passport/sendAuthCode.json", null, "phone", phone, "authType", "msg", "type", "1");
        JSONObject login = post("passport/login.json", null, "phone", phone, "type", "1", "code", codeFor(phone));
        String token = login.getString("token");
        byte[] png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
        call("upload/file.json", new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("accessToken", "YOUR_APP_SOURCE_KEY" + token).addFormDataPart("type", "1")
                .addFormDataPart("file", "a.png", RequestBody.create(MediaType.parse("image/png"), png)).build());
        post("user/updateUserInfo.json", token, "nick", "测试" + phone.substring(7), "height", "170", "marriage", "0",
                "address", "11003", "industry", "3", "profession", "职员", "income", "3");
        token = post("user/updatePassword.json", token, "password", "e10adc3949ba59abbe56e057f20f883e").getString("newToken");
        JSONObject product = post("product/getAuthProduct.json", token).getJSONObject("product");
        String order = post("weixinCharge.json", token, "productId", product.getString("id")).getString("chargeOrderNo");
        ApiServer.markOrderPaid(order);
        JSONObject id = post("user/updateIdCardV2.json", token, "name", "张三", "idCard", idCard(phone));
        JSONObject user = id.getJSONObject("user");
        JSONObject step = post("pay/getOrderState.json", token, "orderNo", order).getJSONObject("step");
        UserSession.setUid(user.getString("uid"));
        UserSession.saveToken(token);
        UserSession.loadUser(user.toJSONString());
        UserSession.saveRegStep(JSON.parseObject(step.toJSONString(), RegStep.class));
    }

    /** Taps the row with this text in the popup menu that is showing (the phone prints no popups). */
    private String tapMenu(String text) throws Exception {
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field f = global.getClass().getDeclaredField("mViews");
        f.setAccessible(true);
        for (Object root : new java.util.ArrayList<>((java.util.List<?>) f.get(global))) {
            android.view.View row = row((android.view.View) root, text);
            if (row != null) {
                row.performClick();
                return run("wait 500");
            }
        }
        throw new AssertionError("no popup row " + text);
    }

    private static android.view.View row(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())
                && v.getParent() instanceof android.view.View && ((android.view.View) v.getParent()).hasOnClickListeners()) {
            return (android.view.View) v.getParent();
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View r = row(((android.view.ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    @Test
    public void explore() throws Exception {
        member("13900000101");
        startApp();
        System.out.println("=====56 " + run("wait 2000", "tap tab_community", "wait 2000", "tap layout_sort"));
        System.out.println(tapMenu("最热"));
        System.out.println(run("wait 1000", "screen"));
        System.out.println("=====57 " + run("tap layout_post", "wait 1500", "screen"));
        dumpGeo(phone.current().getWindow().getDecorView(), "");
        System.out.println(run("tap btn_reply", "wait 500", "screen"));
        System.out.println(run("type et_content 说得好", "tap btn_send", "wait 1500", "screen"));
        System.out.println("=====back " + run("back", "wait 500", "back", "wait 500", "screen"));
    }

    static android.support.v7.widget.RecyclerView find(android.view.View v) {
        if (v instanceof me.jaldavan.widget.recyclerview.AdoreRecyclerView && v.isShown()) return (android.support.v7.widget.RecyclerView) v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.support.v7.widget.RecyclerView r = find(((android.view.ViewGroup) v).getChildAt(i));
            if (r != null) return r;
        }
        return null;
    }

    static void dumpGeo(android.view.View v, String ind) {
        System.out.println("GEO " + ind + v.getClass().getSimpleName() + " " + v.getId() + " " + v.getTop() + "-" + v.getBottom() + " vis=" + v.getVisibility()
            + (v instanceof android.support.v7.widget.RecyclerView && ((android.support.v7.widget.RecyclerView) v).getAdapter() != null ? " items=" + ((android.support.v7.widget.RecyclerView) v).getAdapter().getItemCount() : ""));
        if (v instanceof android.view.ViewGroup && !(v instanceof android.support.v7.widget.RecyclerView)) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dumpGeo(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
