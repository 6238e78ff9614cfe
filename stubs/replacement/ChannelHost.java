/*
 * Replacement for the channel core's server (the host of com.tortatix.sdk.core.net.RequestSender,
 * https://sdk.tortatix.example), in memory. The replacement server routes that host here. Requests are form
 * POSTs (UTF-8) with the common parameters app_id, channel_id, channel_name, t and sign; answers are JSON.
 *   /core/login  plat_uid, plat_token: the platform user id and token are checked against the platform's
 *                accounts (the user host); valid -> code 0 with the channel uid (one per platform user and
 *                channel) and a new channel token; otherwise code 1.
 *   /core/order  uid, token, app_order, money, server_id, product_name, product_desc, ext: for a logged-in
 *                channel user (uid with its current token) -> code 0 with a new orderId; otherwise code 1.
 * The sign is not checked: it is keyed with the game's channel app key, which this server is never given.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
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
        ReplacementServer.Request request = ReplacementServer.read(exchange);
        Map<String, String> form = request.params;
        Map<String, Object> answer;
        synchronized (this) {
            if ("/core/login".equals(request.path)) {
                answer = login(form);
            } else if ("/core/order".equals(request.path)) {
                answer = order(form);
            } else {
                ReplacementServer.send(exchange, 404, null, new byte[0]);
                return;
            }
        }
        ReplacementServer.json(exchange, answer);
    }

    private Map<String, Object> login(Map<String, String> form) {
        int platUid;
        try {
            platUid = Integer.parseInt(form.get("plat_uid"));
        } catch (NumberFormatException e) {
            return answer(1, "平台账号无效");
        }
        String platToken = form.get("plat_token");
        if (platToken == null || !platformAccounts.tokenValid(platUid, platToken)) {
            return answer(1, "平台账号验证失败");
        }
        String key = form.get("channel_id") + ":" + platUid;
        String uid = uidByPlatformUser.get(key);
        if (uid == null) {
            uid = String.valueOf(nextUid++);
            uidByPlatformUser.put(key, uid);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokenByUid.put(uid, token);
        Map<String, Object> answer = answer(0, "ok");
        answer.put("uid", uid);
        answer.put("token", token);
        return answer;
    }

    private Map<String, Object> order(Map<String, String> form) {
        String uid = form.get("uid");
        String token = form.get("token");
        if (uid == null || token == null || !token.equals(tokenByUid.get(uid))) {
            return answer(1, "用户未登录");
        }
        String orderId = String.format("TX%08d", nextOrder++);
        orders.put(orderId, form);
        Map<String, Object> answer = answer(0, "ok");
        answer.put("orderId", orderId);
        return answer;
    }

    private static Map<String, Object> answer(int code, String msg) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("msg", msg);
        return answer;
    }
}
