package me.jaldavan.stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import me.jaldavan.stub.server.ApiServer.ApiError;
import me.jaldavan.stub.server.ApiServer.Req;
import me.jaldavan.stub.server.ApiServer.Route;

import static me.jaldavan.stub.server.PassportHandler.obj;

/**
 * product/* (the verification fee and memberships), the three charge paths that open an order
 * for WeChat Pay, Alipay or CMB web pay, and pay/getOrderState.json. Billing is not rebuilt:
 * orders stay unpaid, and no path here marks one paid (test code may, through
 * {@link ApiServer#markOrderPaid(String)}).
 */
final class PayHandler {

    private final ApiServer server;
    private final Store store;

    PayHandler(ApiServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register(Map<String, Route> routes) {
        routes.put("product/getMemberProduct.json", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject p : store.products) {
                if (p.getIntValue("days") > 0) {
                    list.add(p);
                }
            }
            JSONObject data = obj("productList", list);
            JSONArray perms = new JSONArray();
            perms.add("不限次数发起聊天");
            perms.add("查看全部心动和访客");
            perms.add("高级筛选");
            perms.add("相册上传15张照片");
            data.put("memberPermList", perms);
            return data;
        });
        routes.put("product/getAuthProduct.json", r -> obj("product", store.product(1)));
        routes.put("weixinCharge.json", r -> charge(r, "weixin"));
        routes.put("alipayCharge.json", r -> charge(r, "alipay"));
        routes.put("allInOneNetCharge.json", r -> charge(r, "cmb"));
        routes.put("pay/getOrderState.json", r -> {
            Store.Order o = store.orders.get(r.need("orderNo"));
            if (o == null || !o.uid.equals(r.me.uid)) {
                throw new ApiError(70001, "订单不存在");
            }
            JSONObject data = obj("result", o.paid, "step", r.me.step);
            if ("member".equals(o.kind)) {
                data.put("memberEndTime", r.me.p.getLongValue("memberEndTime"));
            } else if ("gift".equals(o.kind)) {
                data.put("usableGifts", store.usableGifts(r.me));
            }
            return data;
        });
    }

    /** Opens an unpaid order for a product (or a gift with productType GIFT). */
    private JSONObject charge(Req r, String channel) throws ApiError {
        int id = r.integer("productId", -1);
        Store.Order o = new Store.Order();
        if ("GIFT".equals(r.str("productType"))) {
            o.product = store.gift(id);
            o.kind = "gift";
            if (o.product != null && o.product.getIntValue("vip") == 1 && !store.isMember(r.me)) {
                throw new ApiError(60003, "会员专属礼物，请先开通会员");
            }
        } else {
            o.product = store.product(id);
            o.kind = o.product != null && o.product.getIntValue("days") == 0 ? "auth" : "member";
            if ("auth".equals(o.kind) && r.me.step.getBooleanValue("pay")) {
                throw new ApiError(21021, "认证费用已支付");
            }
        }
        if (o.product == null) {
            throw new ApiError(70002, "商品不存在");
        }
        o.no = "O" + System.currentTimeMillis() + store.nextId();
        o.uid = r.me.uid;
        o.channel = channel;
        o.createTime = System.currentTimeMillis();
        store.orders.put(o.no, o);
        float cash = o.product.getFloatValue("price");
        server.log("新订单（未支付） " + o.no + " " + channel + " " + o.product.getString("name") + " " + cash);
        JSONObject data = obj("chargeOrderNo", o.no, "cash", cash, "memberEndTime", r.me.p.getLongValue("memberEndTime"));
        if ("weixin".equals(channel)) {
            // The WeChat Pay fields here carry an empty partnerId and sign, and a prepayId built
            // from the order number rather than one issued by WeChat Pay, so the WeChat SDK cannot
            // open a real payment with them.
            JSONObject pay = obj("appId", "YOUR_WECHAT_APP_ID", "partnerId", "", "prepayId", "wx" + o.no,
                    "packageValue", "Sign=WXPay", "nonceStr", Long.toHexString(store.random.nextLong()),
                    "timeStamp", String.valueOf(o.createTime / 1000), "sign", "");
            data.put("payInfo", pay);
        } else if ("alipay".equals(channel)) {
            // Unlike a real Alipay order string, this one has no app id, method or signature, so
            // the Alipay SDK cannot pay it.
            data.put("payInfo", "out_trade_no=" + o.no + "&total_amount=" + cash + "&subject=" + o.product.getString("name"));
        } else {
            JSONObject req = obj("orderNo", o.no, "amount", cash);
            data.put("payInfo", req.toJSONString());
        }
        return data;
    }
}
