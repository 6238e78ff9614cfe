/*
 * Replacement for the platform's user server (https://user.gameportal.example), in memory, for this
 * app's tests and start: accounts with passwords, guest accounts by device, tokens, captcha codes sent
 * to a phone or an email address (read back here the way a user reads an SMS or a mail), profile and
 * binding changes, third-party bindings and the share posts. Every answer comes from the request and the
 * stored state; signs are checked with the key of the app id registered here, and the AES-encrypted
 * login is read the way the app makes it. The game activation code is always refused: an account is
 * active only where a test's own call marks it so.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UserHost implements HttpHandler, ForumHost.Accounts, ChannelHost.PlatformAccounts {

    /** A stored account. source: -1 guest, 0 own, 1 QQ, 2 Sina, 3 PWRD. */
    public static final class User {
        public final int userId;
        public String account = "";
        public String nick = "";
        public String password = "";
        public String email = "";
        public String phone = "";
        public String mac = "";
        public String avatarUrl = "";
        public byte[] avatar;
        public int source;
        public int credit;
        public boolean active;
        /** Third-party bindings, type (0 Qzone, 1 QQ weibo, 2 Sina) to the name there. */
        public final Map<Integer, String> binds = new TreeMap<Integer, String>();
        /** The apps this account has logged in to, app id to the entry of user_games. */
        public final Map<Integer, Map<String, Object>> games = new LinkedHashMap<Integer, Map<String, Object>>();

        User(int userId) {
            this.userId = userId;
        }
    }

    /** A share post as the share endpoints got it (token left out, content decoded). */
    public static final class Post {
        public final String path;
        public final int userId;
        public final Map<String, String> fields;
        public final byte[] picture;

        Post(String path, int userId, Map<String, String> fields, byte[] picture) {
            this.path = path;
            this.userId = userId;
            this.fields = fields;
            this.picture = picture;
        }
    }

    private static final class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message, null, false, false);
            this.code = code;
        }
    }

    private static final String[] BIND_NAMES = {"QQ空间", "腾讯微博", "新浪微博"};

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> appKeys = new HashMap<String, String>();
    private final Map<Integer, String> appNames = new HashMap<Integer, String>();
    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final Map<String, Integer> tokens = new HashMap<String, Integer>();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Set<String> verified = new HashSet<String>();
    private final List<Post> posts = new ArrayList<Post>();
    private int nextUserId = 10001;
    private int avatarVersion;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        ReplacementServer.Request request = ReplacementServer.read(exchange);
        if (request.path.startsWith("/m/avatar/")) {
            byte[] image = avatar(request.path);
            ReplacementServer.send(exchange, image == null ? 404 : 200, "image/jpeg", image == null ? new byte[0] : image);
            return;
        }
        Map<String, Object> answer;
        try {
            synchronized (this) {
                answer = answer(request);
            }
        } catch (Refusal refusal) {
            answer = result(refusal.code, refusal.getMessage());
        }
        if (answer == null) {
            ReplacementServer.send(exchange, 404, null, new byte[0]);
        } else {
            ReplacementServer.json(exchange, answer);
        }
    }

    private Map<String, Object> answer(ReplacementServer.Request r) throws UnsupportedEncodingException {
        Map<String, String> p = r.params;
        String path = r.path;
        if (path.equals("/m/api/secureLogin")) {
            String key = appKey(r.get("app_id"));
            checkSign(p, key, r.get("account"), r.get("password"), r.get("app_id"), r.get("t"));
            User user = find(decrypt(r.get("account"), key));
            if (user == null || user.source == -1 || !user.password.equals(decrypt(r.get("password"), key))) {
                throw new Refusal(1, "账号或密码错误");
            }
            return login(user, r, "登录成功");
        } else if (path.equals("/m/api/register")) {
            String key = appKey(r.get("app_id"));
            String name = r.get("username");
            checkSign(p, key, r.get("app_id"), name, r.get("nickname"), r.get("password"), r.get("t"));
            if (name.isEmpty() || r.get("password").isEmpty()) {
                throw new Refusal(1, "账号和密码不能为空");
            }
            if (find(name) != null) {
                throw new Refusal(10008, "该账号已被注册");
            }
            if (isPhone(name)) {
                useVerified(name);
            }
            User user = newUser(0);
            user.account = name;
            user.nick = r.get("nickname");
            user.password = r.get("password");
            user.email = name.contains("@") ? name : "";
            user.phone = isPhone(name) ? name : "";
            return login(user, r, "注册成功");
        } else if (path.equals("/m/api/getUserInfo")) {
            return account(session(p), r.get("access_token"), "");
        } else if (path.equals("/m/api/tempLogin")) {
            String key = appKey(r.get("app_id"));
            String mac = r.get("mac");
            checkSign(p, key, mac, r.get("app_id"), r.get("t"));
            if (mac.isEmpty()) {
                throw new Refusal(1, "设备标识为空");
            }
            User guest = null;
            for (User user : users.values()) {
                if (user.source == -1 && user.mac.equals(mac)) {
                    guest = user;
                }
            }
            if (guest == null) {
                guest = newUser(-1);
                guest.mac = mac;
                guest.nick = "游客" + guest.userId;
            }
            return login(guest, r, "登录成功");
        } else if (path.equals("/m/api/sdkValidate")) {
            String key = appKey(r.get("appId"));
            StringBuilder seed = new StringBuilder();
            for (Map.Entry<String, String> entry : new TreeMap<String, String>(p).entrySet()) {
                if (!entry.getKey().equals("sign")) {
                    seed.append(entry.getValue());
                }
            }
            checkSign(p, key, seed.toString());
            tokenUser(r.get("token"), r.get("userId"));
            return result(0, "");
        } else if (path.equals("/m/api/remind")) {
            Map<String, Object> answer = result(0, "");
            answer.put("remind", session(p).source == -1 ? 1 : 0);
            return answer;
        } else if (path.equals("/m/api/changeNickName")) {
            User user = session(p);
            require(r.get("nick_name"), "昵称不能为空");
            user.nick = r.get("nick_name");
            return result(0, "修改成功");
        } else if (path.equals("/m/api/updatePwd")) {
            User user = session(p);
            if (!user.password.equals(r.get("old_password"))) {
                throw new Refusal(1, "原密码错误");
            }
            require(r.get("new_password"), "新密码不能为空");
            user.password = r.get("new_password");
            return result(0, "修改成功");
        } else if (path.equals("/m/api/uploadHeadImg")) {
            User user = session(p);
            byte[] image = r.files.get("avatar");
            if (image == null || image.length == 0) {
                throw new Refusal(1, "请选择头像");
            }
            user.avatar = image;
            user.avatarUrl = "http://" + ReplacementServer.USER_HOST + "/m/avatar/" + user.userId + ".jpg?v=" + (++avatarVersion);
            Map<String, Object> answer = result(0, "上传成功");
            answer.put("avatar", user.avatarUrl);
            return answer;
        } else if (path.equals("/m/checkUsername")) {
            String name = require(r.get("username"), "账号不能为空");
            if (find(name) != null) {
                throw new Refusal(10008, "该账号已被注册");
            }
            if (isPhone(name)) {
                sendCode(name);
                return result(0, "验证码已发送");
            }
            return result(0, "该账号可以使用");
        } else if (path.equals("/m/sendPhoneCaptchaFindPwd")) {
            return sendCodeToAccount(r.get("phone"), "该手机号尚未注册");
        } else if (path.equals("/m/checkPhoneCaptcha")) {
            checkCode(r.get("phone"), r.get("captcha"));
            return result(0, "验证成功");
        } else if (path.equals("/m/api/sendEmailCaptchaWithOutLogin")) {
            checkSign(p, appKey(r.get("app_id")), r.get("app_id"), r.get("email"), r.get("t"));
            return sendCodeToAccount(r.get("email"), "该邮箱尚未注册");
        } else if (path.equals("/m/api/checkEmailCaptchaWithOutLogin")) {
            checkSign(p, appKey(r.get("app_id")), r.get("app_id"), r.get("email"), r.get("verification_code"), r.get("t"));
            checkCode(r.get("email"), r.get("verification_code"));
            return result(0, "验证成功");
        } else if (path.equals("/m/api/sendEmailCaptcha") || path.equals("/m/api/sendPhoneCaptcha")) {
            User user = session(p);
            String to = require(r.get(path.endsWith("EmailCaptcha") ? "email" : "mobile_number"), "账号不能为空");
            checkOwner(user, to);
            sendCode(to);
            return result(0, "验证码已发送");
        } else if (path.equals("/m/api/checkPhoneCaptcha") || path.equals("/m/api/checkEmailCaptcha")) {
            User user = session(p);
            boolean email = path.endsWith("EmailCaptcha");
            String to = r.get(email ? "email" : "mobile_number");
            checkCode(to, r.get("verification_code"));
            checkOwner(user, to);
            if (email) {
                user.email = to;
            } else {
                user.phone = to;
            }
            return result(0, "绑定成功");
        } else if (path.equals("/m/api/updatePwdByPhone") || path.equals("/m/api/updatePwdByEmail")) {
            String key = appKey(r.get("app_id"));
            String name = r.get(path.endsWith("Phone") ? "phone" : "email");
            checkSign(p, key, name, r.get("new_password"), r.get("t"));
            User user = find(name);
            if (user == null) {
                throw new Refusal(1, "该账号尚未注册");
            }
            require(r.get("new_password"), "新密码不能为空");
            useVerified(name);
            user.password = r.get("new_password");
            return login(user, r, "密码已重置");
        } else if (path.equals("/m/api/completeUserInfo")) {
            User user = session(p);
            if (user.source != -1) {
                throw new Refusal(1, "该账号不是游客账号");
            }
            String name = require(r.get("user_account"), "账号不能为空");
            require(r.get("user_password"), "密码不能为空");
            checkOwner(user, name);
            if (!name.equalsIgnoreCase(user.email) && !name.equals(user.phone)) {
                useVerified(name);
            }
            user.account = name;
            if (!r.get("user_name").isEmpty()) {
                user.nick = r.get("user_name");
            }
            user.password = r.get("user_password");
            user.source = 0;
            if (isPhone(name)) {
                user.phone = name;
            } else if (name.contains("@")) {
                user.email = name;
            }
            return result(0, "升级成功");
        } else if (path.equals("/m/api/activeGame")) {
            session(p);
            throw new Refusal(1, "激活码无效");
        } else if (path.equals("/queryBindRelation")) {
            User user = thirdPartyUser(r);
            Map<String, Object> answer = result(0, "");
            String[] keys = {"qq", "t_qq", "sina"};
            for (int type = 0; type < keys.length; type++) {
                answer.put(keys[type], user.binds.containsKey(type));
                answer.put(keys[type] + "_name", user.binds.containsKey(type) ? user.binds.get(type) : "");
            }
            return answer;
        } else if (path.equals("/unBindRelation")) {
            User user = thirdPartyUser(r);
            if (user.binds.remove(parseInt(r.get("type"))) == null) {
                throw new Refusal(1, "尚未绑定");
            }
            return result(0, "解除绑定成功");
        } else if (path.equals("/addShareForQQ")) {
            return post(r, 0, false);
        } else if (path.equals("/addTForQQ")) {
            // posted with the QQ sign-in (the Qzone binding), as shareWithQQ asks for
            return post(r, 0, true);
        } else if (path.equals("/addTForSina")) {
            byte[] picture = r.files.get("pic");
            return post(r, 2, picture != null && picture.length > 0);
        }
        return null;
    }

    private Map<String, Object> post(ReplacementServer.Request r, int type, boolean contentEncoded)
            throws UnsupportedEncodingException {
        User user = thirdPartyUser(r);
        if (!user.binds.containsKey(type)) {
            throw new Refusal(1, "请先绑定" + BIND_NAMES[type]);
        }
        Map<String, String> fields = new LinkedHashMap<String, String>(r.params);
        fields.remove("token");
        if (contentEncoded) {
            fields.put("content", URLDecoder.decode(r.get("content"), "UTF-8"));
        }
        posts.add(new Post(r.path, user.userId, fields, r.files.get("pic")));
        return result(0, "分享成功");
    }

    private User thirdPartyUser(ReplacementServer.Request r) {
        appKey(r.get("appId"));
        return tokenUser(r.get("token"), r.get("userId"));
    }

    private Map<String, Object> sendCodeToAccount(String to, String unknown) {
        if (find(to) == null) {
            throw new Refusal(1, unknown);
        }
        sendCode(to);
        return result(0, "验证码已发送");
    }

    private Map<String, Object> login(User user, ReplacementServer.Request r, String message) {
        int appId = parseInt(r.get("app_id"));
        if (!user.games.containsKey(appId)) {
            Map<String, Object> game = new LinkedHashMap<String, Object>();
            game.put("icon", "");
            game.put("description", appNames.containsKey(appId) ? appNames.get(appId) : "");
            game.put("appId", appId);
            game.put("userId", user.userId);
            game.put("ip", r.ip);
            game.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
            user.games.put(appId, game);
        }
        return account(user, newToken(user), message);
    }

    /** The account answer: code and msg, the account's keys at the top level and again as get_info. */
    private Map<String, Object> account(User user, String token, String message) {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("user_id", user.userId);
        info.put("access_token", token);
        info.put("user_name", user.nick);
        info.put("user_account", user.account);
        info.put("user_imageUrl", user.avatarUrl);
        info.put("user_credit", user.credit);
        info.put("user_games", ReplacementServer.toJson(new ArrayList<Map<String, Object>>(user.games.values())));
        info.put("email", user.email);
        info.put("mobile_number", user.phone);
        info.put("source", user.source);
        info.put("isActive", user.active);
        Map<String, Object> answer = result(0, message);
        answer.putAll(info);
        answer.put("get_info", ReplacementServer.toJson(info));
        return answer;
    }

    private static Map<String, Object> result(int code, String message) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("code", code);
        answer.put("msg", message);
        return answer;
    }

    private String appKey(String appId) {
        String key = appKeys.get(appId);
        if (key == null) {
            throw new Refusal(10003, "应用未注册");
        }
        return key;
    }

    private static void checkSign(Map<String, String> p, String key, String... parts) {
        StringBuilder seed = new StringBuilder();
        for (String part : parts) {
            seed.append(part);
        }
        if (!md5(seed.append(key).toString()).equals(p.get("sign"))) {
            throw new Refusal(10002, "签名错误");
        }
    }

    /** The user of a request signed with user_id, app_id, access_token and t (the user sign). */
    private User session(Map<String, String> p) {
        String key = appKey(value(p, "app_id"));
        checkSign(p, key, value(p, "user_id"), value(p, "app_id"), value(p, "access_token"), value(p, "t"));
        return tokenUser(value(p, "access_token"), value(p, "user_id"));
    }

    private User tokenUser(String token, String userId) {
        Integer owner = tokens.get(token);
        if (owner == null || !owner.toString().equals(userId)) {
            throw new Refusal(10004, "登录已过期，请重新登录");
        }
        return users.get(owner);
    }

    private static String value(Map<String, String> p, String name) {
        String value = p.get(name);
        return value == null ? "" : value;
    }

    private static String require(String value, String message) {
        if (value.trim().isEmpty()) {
            throw new Refusal(1, message);
        }
        return value;
    }

    private void checkOwner(User user, String name) {
        User owner = find(name);
        if (owner != null && owner != user) {
            throw new Refusal(10008, "该账号已被使用");
        }
    }

    private User find(String name) {
        String key = normal(name);
        if (key.isEmpty()) {
            return null;
        }
        for (User user : users.values()) {
            if (key.equals(normal(user.account)) || key.equals(normal(user.email)) || key.equals(normal(user.phone))) {
                return user;
            }
        }
        return null;
    }

    private void sendCode(String to) {
        codes.put(normal(to), String.format(Locale.ROOT, "%06d", random.nextInt(1000000)));
        verified.remove(normal(to));
    }

    private void checkCode(String to, String code) {
        String sent = codes.get(normal(to));
        if (sent == null || !sent.equals(code.trim())) {
            throw new Refusal(1, "验证码错误");
        }
        verified.add(normal(to));
    }

    /** A change that names a phone or email without a code needs a code checked for it before. */
    private void useVerified(String name) {
        if (!verified.remove(normal(name))) {
            throw new Refusal(1, "请先验证" + (isPhone(name) ? "手机号" : "邮箱"));
        }
    }

    private User newUser(int source) {
        User user = new User(nextUserId++);
        user.source = source;
        users.put(user.userId, user);
        return user;
    }

    private String newToken(User user) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format(Locale.ROOT, "%02x", b));
        }
        tokens.put(token.toString(), user.userId);
        return token.toString();
    }

    private synchronized byte[] avatar(String path) {
        String name = path.substring("/m/avatar/".length());
        int dot = name.indexOf('.');
        User user = users.get(parseInt(dot < 0 ? name : name.substring(0, dot)));
        return user == null ? null : user.avatar;
    }

    private static String decrypt(String base64, String appKey) {
        try {
            byte[] key = appKey.substring(appKey.length() - 16).getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new Refusal(1, "账号或密码错误");
        }
    }

    /** Lower-case hex MD5 of the UTF-8 bytes, as the app signs. */
    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isPhone(String name) {
        return name.matches("1\\d{10}");
    }

    private static String normal(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---- calls for tests, the start and the other hosts ----

    /** Makes an app known with the key its signs use. */
    public synchronized void registerApp(int appId, String appKey) {
        appKeys.put(Integer.toString(appId), appKey);
    }

    /** The same, with the game name that user_games shows. */
    public synchronized void registerApp(int appId, String appKey, String name) {
        registerApp(appId, appKey);
        appNames.put(appId, name);
    }

    /** The key of a registered app, or null. */
    public synchronized String appKey(int appId) {
        return appKeys.get(Integer.toString(appId));
    }

    /** The last code sent to a phone number or email address (as its owner reads it), or null. */
    public synchronized String lastCode(String phoneOrEmail) {
        return codes.get(normal(phoneOrEmail));
    }

    /** An account by login name, bound email or bound phone, or null. */
    public synchronized User user(String name) {
        return find(name);
    }

    public synchronized User user(int userId) {
        return users.get(userId);
    }

    /** Stores an account as if it had registered before. */
    public synchronized User createAccount(String account, String nick, String password) {
        User user = newUser(0);
        user.account = account;
        user.nick = nick;
        user.password = password;
        user.email = account.contains("@") ? account : "";
        user.phone = isPhone(account) ? account : "";
        return user;
    }

    /** Marks an account active for the game (the server itself never does). */
    public synchronized void activate(int userId) {
        users.get(userId).active = true;
    }

    /** Issues a new token for an account, as a login does. */
    public synchronized String issueToken(int userId) {
        return newToken(users.get(userId));
    }

    /** Ends every session of an account: its tokens then answer 10004. */
    public synchronized void expireSessions(int userId) {
        for (Iterator<Integer> owners = tokens.values().iterator(); owners.hasNext(); ) {
            if (owners.next() == userId) {
                owners.remove();
            }
        }
    }

    /** Binds a third party (0 Qzone, 1 QQ weibo, 2 Sina), as its OAuth page would. */
    public synchronized void bindThirdParty(int userId, int type, String name) {
        users.get(userId).binds.put(type, name);
    }

    /** The share posts received so far. */
    public synchronized List<Post> posts() {
        return new ArrayList<Post>(posts);
    }

    /** The code the user host answers for such a request: 0, 10002 (sign), 10003 (app) or 10004 (token). */
    public synchronized int sessionCode(Map<String, String> params) {
        try {
            session(params);
            return 0;
        } catch (Refusal refusal) {
            return refusal.code;
        }
    }

    @Override
    public synchronized boolean tokenValid(int userId, String token) {
        Integer owner = tokens.get(token);
        return owner != null && owner == userId;
    }

    @Override
    public synchronized String nickName(int userId) {
        User user = users.get(userId);
        return user == null ? null : user.nick;
    }

    @Override
    public synchronized String avatarUrl(int userId) {
        User user = users.get(userId);
        return user == null ? null : user.avatarUrl;
    }
}
