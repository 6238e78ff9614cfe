/*
 * Replacement for the platform's pay server (https://user.pay.example), in memory, part of the replacement
 * server: creates orders (/m/charge/v1), lists a user's orders by page (/m/api/myOrderByPage) and serves
 * the payment page of an order (/m/charge/v2). Apps, signs and tokens are checked against the user host.
 * No payment is made here: the page offers the Alipay plug-in, whose stand-in answers unpaid, so every
 * order stays unpaid.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PayHost implements HttpHandler {

    private final ReplacementServer server;
    private final List<Map<String, Object>> orders = new ArrayList<Map<String, Object>>();
    private long nextOrderId = 10001;

    public PayHost(ReplacementServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        ReplacementServer.Request r = ReplacementServer.read(exchange);
        synchronized (this) {
            if (r.path.equals("/m/charge/v1")) {
                ReplacementServer.json(exchange, createOrder(r));
            } else if (r.path.equals("/m/api/myOrderByPage")) {
                ReplacementServer.json(exchange, orderPage(r));
            } else if (r.path.equals("/m/charge/v2")) {
                ReplacementServer.send(exchange, 200, "text/html; charset=UTF-8",
                        chargePage(r).getBytes(StandardCharsets.UTF_8));
            } else {
                ReplacementServer.send(exchange, 404, null, new byte[0]);
            }
        }
    }

    private Map<String, Object> createOrder(ReplacementServer.Request r) {
        // sign seed: amount, appId, appOrder, callType, channelId ("" for 0), ext, platform, serverId ("" for 0), t, token, userId
        int code = check(r.get("appId"), r.get("userId"), r.get("token"), r.get("sign"), r.get("amount"), r.get("appId"),
                r.get("appOrder"), r.get("callType"), num(r.get("channelId")) == 0 ? "" : r.get("channelId"),
                r.get("ext"), r.get("platform"), num(r.get("serverId")) == 0 ? "" : r.get("serverId"), r.get("t"),
                r.get("token"), r.get("userId"));
        if (code != 0) {
            return answer(code);
        }
        if (r.get("appOrder").isEmpty() || num(r.get("amount")) <= 0) {
            return answer(1);
        }
        for (Map<String, Object> o : orders) {
            if (o.get("appId").equals(num(r.get("appId"))) && o.get("appOrder").equals(r.get("appOrder"))) {
                return answer(10013);
            }
        }
        Map<String, Object> o = new LinkedHashMap<String, Object>();
        o.put("orderId", nextOrderId++);
        o.put("appOrder", r.get("appOrder"));
        o.put("createTime", System.currentTimeMillis());
        o.put("chargeTime", 0);
        o.put("callbackTime", 0);
        o.put("amount", num(r.get("amount")));
        o.put("description", r.get("desc"));
        o.put("platform", num(r.get("platform")));
        o.put("callType", num(r.get("callType")));
        o.put("payType", 0);
        // payStatus and chargeStatus start at 0 and nothing in this class changes them, so an
        // order made here is never marked paid or charged, unlike on a working pay server.
        o.put("payStatus", 0);
        o.put("chargeStatus", 0);
        o.put("userId", num(r.get("userId")));
        o.put("appId", num(r.get("appId")));
        o.put("channelId", num(r.get("channelId")));
        o.put("serverId", num(r.get("serverId")));
        o.put("ext", r.get("ext"));
        orders.add(o);
        Map<String, Object> answer = answer(0);
        answer.put("orderId", o.get("orderId"));
        return answer;
    }

    private Map<String, Object> orderPage(ReplacementServer.Request r) {
        int code = server.users().sessionCode(r.params);
        if (code != 0) {
            return answer(code);
        }
        List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            Map<String, Object> o = orders.get(i);
            if (o.get("userId").equals(num(r.get("user_id"))) && o.get("appId").equals(num(r.get("app_id")))) {
                mine.add(o);
            }
        }
        int size = Math.max(1, num(r.get("page_size")));
        int from = Math.min(mine.size(), (Math.max(1, num(r.get("page"))) - 1) * size);
        Map<String, Object> answer = answer(0);
        answer.put("result", mine.subList(from, Math.min(mine.size(), from + size)));
        answer.put("count", mine.size());
        return answer;
    }

    private String chargePage(ReplacementServer.Request r) {
        int code = check(r.get("appId"), r.get("userId"), r.get("token"), r.get("sign"), r.get("appId"),
                r.get("orderId"), r.get("token"), r.get("userId"));
        Map<String, Object> order = null;
        for (Map<String, Object> o : orders) {
            if (o.get("orderId").equals((long) num(r.get("orderId"))) && o.get("userId").equals(num(r.get("userId")))) {
                order = o;
            }
        }
        String body;
        if (code == 10004) {
            body = "<section class=\"notice\">登录已过期</section><script>window.pay.callbackOnTokenInvalid();</script>";
        } else if (code != 0 || order == null) {
            body = "<section class=\"notice\">订单不存在</section><a href=\"/m/charge/ret?code=1\">返回游戏</a>";
        } else {
            String info = "orderId=" + order.get("orderId") + "&amount=" + order.get("amount");
            body = "<section class=\"notice\">" + escape((String) order.get("description"))
                    + String.format(" ￥%.2f 未支付", (Integer) order.get("amount") / 100.0)
                    + "</section><button onclick=\"window.pay.callAlipayPlugin('" + info + "')\">支付宝</button>"
                    + "<a href=\"/m/charge/ret?code=1\">返回游戏</a>";
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>支付</title></head><body>" + body
                + "</body></html>";
    }

    /** 0 when the app is known, the sign (seed + app key) holds and the token is the user's; else the user host's code. */
    private int check(String appId, String userId, String token, String sign, String... seed) {
        String key = server.users().appKey(num(appId));
        if (key == null) {
            return 10003;
        }
        if (!UserHost.md5(String.join("", seed) + key).equals(sign)) {
            return 10002;
        }
        return server.users().tokenValid(num(userId), token) ? 0 : 10004;
    }

    private static Map<String, Object> answer(int code) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("code", code);
        answer.put("msg", code == 0 ? "ok" : code == 10013 ? "订单号已存在" : code == 10004 ? "登录已过期，请重新登录"
                : code == 10003 ? "应用未注册" : code == 10002 ? "签名错误" : "订单参数错误");
        return answer;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }

    private static int num(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
