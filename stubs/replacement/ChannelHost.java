/*
 * Replacement for the channel core's server (the host of com.tortatix.sdk.core.net.RequestSender,
 * http://sdk.tortatix.example), in memory. The replacement server routes that host here. Requests are form
 * POSTs (UTF-8) with the common parameters app_id, channel_id, channel_name, t and sign; answers are JSON.
 *   /core/login  plat_uid, plat_token: the platform user id and token are checked against the platform's
 *                accounts (the user host); valid -> code 0 with the channel uid (one per platform user and
 *                channel) and a new channel token; otherwise code 1.
 *   /core/order  uid, token, app_order, money, server_id, product_name, product_desc, ext: for a logged-in
 *                channel user (uid with its current token) -> code 0 with a new orderId; otherwise code 1.
 * The sign is not checked: it is keyed with the game's channel app key, which this server is never given.
 */
package replacement;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ChannelHost implements HttpHandler {

    /** The platform's account check: true when token is the current token of platform user userId. */
    public interface PlatformAccounts {
        boolean tokenValid(int userId, String token);
    }

    private final PlatformAccounts platformAccounts;
    private final Map<String, String> uidByPlatformUser = new HashMap<>();
    private final Map<String, String> tokenByUid = new HashMap<>();
    /** Orders created, by order id: the request's parameters. */
    public final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
    private int nextUid = 100001;
    private int nextOrder = 1;

    public ChannelHost(ReplacementServer server) {
        this(server.users());
    }

    public ChannelHost(PlatformAccounts platformAccounts) {
        this.platformAccounts = platformAccounts;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> answer;
        synchronized (this) {
            if ("/core/login".equals(path)) {
                answer = login(form);
            } else if ("/core/order".equals(path)) {
                answer = order(form);
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        }
        byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, Object> login(Map<String, String> form) {
        int platUid;
        try {
            platUid = Integer.parseInt(form.get("plat_uid"));
        } catch (NumberFormatException e) {
            return failure("平台账号无效");
        }
        String platToken = form.get("plat_token");
        if (platToken == null || !platformAccounts.tokenValid(platUid, platToken)) {
            return failure("平台账号验证失败");
        }
        String key = form.get("channel_id") + ":" + platUid;
        String uid = uidByPlatformUser.get(key);
        if (uid == null) {
            uid = String.valueOf(nextUid++);
            uidByPlatformUser.put(key, uid);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokenByUid.put(uid, token);
        Map<String, Object> answer = success();
        answer.put("uid", uid);
        answer.put("token", token);
        return answer;
    }

    private Map<String, Object> order(Map<String, String> form) {
        String uid = form.get("uid");
        String token = form.get("token");
        if (uid == null || token == null || !token.equals(tokenByUid.get(uid))) {
            return failure("用户未登录");
        }
        String orderId = String.format("TX%08d", nextOrder++);
        orders.put(orderId, form);
        Map<String, Object> answer = success();
        answer.put("orderId", orderId);
        return answer;
    }

    private static Map<String, Object> success() {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", 0);
        answer.put("msg", "ok");
        return answer;
    }

    private static Map<String, Object> failure(String msg) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", 1);
        answer.put("msg", msg);
        return answer;
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
        }
        Map<String, String> form = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String text : new String[] {query, body.toString("UTF-8")}) {
            if (text == null || text.isEmpty()) {
                continue;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return form;
    }
}
