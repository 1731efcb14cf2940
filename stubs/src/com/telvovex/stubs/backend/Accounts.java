// Part of the backend stand-in (see BackendServer): accounts, sign-in, tokens, verification codes,
// picture captchas, profile, password, phone binding, MCP API keys and push registrations.
package com.telvovex.stubs.backend;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Keeps every account, token, code, captcha, API key and push registration only in in-memory maps,
 * unlike a real account service, so all of it is lost when the server stops.
 */
final class Accounts {
    static final long CODE_TTL_MILLIS = 5 * 60_000L;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final BackendServer server;
    final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, String[]> captchas = new HashMap<>();
    private final List<Map<String, Object>> outbox = new ArrayList<>();
    private final Set<String> usedWechatCodes = new HashSet<>();
    private final Map<Long, Map<String, Object>> mcpKeys = new LinkedHashMap<>();
    private final Map<Long, Map<String, String>> pushDevices = new HashMap<>();
    private long nextUserId = 10001;
    private long nextKeyId = 1;
    long accessTtlSeconds = 7200;

    Accounts(BackendServer server) {
        this.server = server;
    }

    static final class User {
        long id;
        String email;
        String password;
        String nickname;
        String phone;
        String wechatOpenid;
        long createTime = System.currentTimeMillis();
        long lastLoginTime;
        int monthlyQuotaMinutes = 600;
        int usedMinutes;
        Long defaultTemplateId;

        int remainingMinutes() {
            return Math.max(0, monthlyQuotaMinutes - usedMinutes);
        }
    }

    private static final class Token {
        final long userId;
        final boolean refresh;
        long expiresAt;
        String partner;

        Token(long userId, boolean refresh, long expiresAt) {
            this.userId = userId;
            this.refresh = refresh;
            this.expiresAt = expiresAt;
        }
    }

    void register(BackendServer s) {
        s.route("GET", "v1/captcha", false, call -> captcha());
        s.route("POST", "v1/auth/login", false, this::login);
        s.route("POST", "v1/auth/email-verification-code", false, call -> {
            sendCode("email", email(call.required("email", "邮箱")));
            return null;
        });
        s.route("POST", "v1/auth/register", false, this::registerAccount);
        s.route("POST", "v1/auth/phone-verification-code", false, call -> {
            String phone = phone(call.required("phone", "手机号"));
            checkCaptcha(call.text("captchaId"), call.text("captchaCode"));
            sendCode("sms", phone);
            return null;
        });
        s.route("POST", "v1/auth/phone-login", false, this::phoneLogin);
        s.route("POST", "v1/auth/wechat/app/login", false, this::wechatLogin);
        s.route("POST", "v1/auth/refresh", false, this::refresh);
        s.route("POST", "v1/auth/logout", true, call -> {
            revokeAll(call.user.id);
            return null;
        });
        s.route("POST", "v1/auth/delete-account", true, call -> {
            revokeAll(call.user.id);
            users.remove(call.user.id);
            server.devices.releaseAll(call.user.id);
            return null;
        });
        s.route("GET", "v1/user/profile", true, call -> profile(call.user));
        s.route("PUT", "v1/user/profile", true, this::updateProfile);
        s.route("PUT", "v1/user/password", true, this::updatePassword);
        s.route("POST", "v1/user/phone/verification-code", true, call -> {
            String phone = phone(call.required("phone", "手机号"));
            checkPhoneFree(phone, call.user);
            sendCode("sms", phone);
            return null;
        });
        s.route("PUT", "v1/user/phone", true, call -> {
            String phone = phone(call.required("phone", "手机号"));
            checkPhoneFree(phone, call.user);
            consumeCode("sms", phone, call.required("code", "验证码"));
            call.user.phone = phone;
            return profile(call.user);
        });
        s.route("POST", "v1/user/mcp-api-keys", true, this::createKey);
        s.route("GET", "v1/user/mcp-api-keys", true, call -> {
            List<Map<String, Object>> mine = new ArrayList<>();
            for (Map<String, Object> key : mcpKeys.values()) {
                if (key.get("userId").equals(call.user.id)) mine.add(key);
            }
            return mine;
        });
        s.route("DELETE", "v1/user/mcp-api-keys/(\\d+)", true, call -> {
            Map<String, Object> key = mcpKeys.get(call.pathId(1));
            if (key == null || !key.get("userId").equals(call.user.id)) throw ApiError.notFound("密钥不存在");
            mcpKeys.remove(call.pathId(1));
            return null;
        });
        s.route("PUT", "v1/push-devices/current", true, call -> {
            pushDevices.computeIfAbsent(call.user.id, id -> new HashMap<>())
                    .put(call.required("provider", "推送渠道"), call.required("registrationId", "注册 ID"));
            return null;
        });
        s.route("DELETE", "v1/push-devices/current", true, call -> {
            Map<String, String> mine = pushDevices.get(call.user.id);
            if (mine != null) mine.remove(call.query.getOrDefault("provider", ""));
            return null;
        });
    }

    // ---- sign-in ----

    private Object login(Call call) {
        String email = email(call.required("email", "邮箱"));
        String password = call.required("password", "密码");
        checkCaptcha(call.text("captchaId"), call.text("captchaCode"));
        User user = byEmail(email);
        if (user == null || user.password == null || !user.password.equals(password)) {
            throw ApiError.badRequest(40001, "邮箱或密码错误");
        }
        return auth(user);
    }

    private Object registerAccount(Call call) {
        String email = email(call.required("email", "邮箱"));
        String password = call.required("password", "密码");
        if (!password.equals(call.text("confirmPassword"))) throw ApiError.badRequest(40003, "两次输入的密码不一致");
        if (password.length() < 6) throw ApiError.badRequest(40003, "密码至少 6 位");
        if (byEmail(email) != null) throw ApiError.conflict(40901, "该邮箱已注册");
        consumeCode("email", email, call.required("verificationCode", "验证码"));
        User user = newUser();
        user.email = email;
        user.password = password;
        user.nickname = email.substring(0, email.indexOf('@'));
        return auth(user);
    }

    private Object phoneLogin(Call call) {
        String phone = phone(call.required("phone", "手机号"));
        consumeCode("sms", phone, call.required("code", "验证码"));
        User user = byPhone(phone);
        if (user == null) {
            user = newUser();
            user.phone = phone;
            user.nickname = "用户" + phone.substring(phone.length() - 4);
        }
        return auth(user);
    }

    /**
     * Reads the openid straight out of the code, as Base64url text in its middle part after a
     * fixed first part, instead of exchanging the code with WeChat's servers as WeChat's app
     * sign-in does; a code is accepted only once.
     */
    private Object wechatLogin(Call call) {
        String code = call.required("code", "微信授权码");
        String[] parts = code.split("\\.");
        String openid;
        try {
            openid = parts.length == 3 && parts[0].equals("wxsa")
                    ? new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8) : "";
        } catch (IllegalArgumentException error) {
            openid = "";
        }
        if (openid.isBlank() || !usedWechatCodes.add(code)) throw ApiError.badRequest(40010, "微信授权码无效或已使用");
        User user = null;
        for (User candidate : users.values()) {
            if (openid.equals(candidate.wechatOpenid)) user = candidate;
        }
        if (user == null) {
            user = newUser();
            user.wechatOpenid = openid;
            user.nickname = "微信用户" + Integer.toHexString(openid.hashCode() & 0xffff);
        }
        return auth(user);
    }

    private Object refresh(Call call) {
        String value = call.required("refreshToken", "refreshToken");
        Token token = tokens.get(value);
        if (token == null || !token.refresh || token.expiresAt <= System.currentTimeMillis()
                || !users.containsKey(token.userId)) {
            throw new ApiError(401, 40100, "登录已过期，请重新登录");
        }
        tokens.remove(value);
        if (token.partner != null) tokens.remove(token.partner);
        return auth(users.get(token.userId));
    }

    /** The signed-in user for a "Bearer token" header; a missing, unknown or run-out token is a 401. */
    User authenticate(String authorization) {
        String value = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        Token token = tokens.get(value);
        if (token == null || token.refresh || token.expiresAt <= System.currentTimeMillis()
                || !users.containsKey(token.userId)) {
            throw new ApiError(401, 40100, "登录已过期，请重新登录");
        }
        return users.get(token.userId);
    }

    private Map<String, Object> auth(User user) {
        long now = System.currentTimeMillis();
        user.lastLoginTime = now;
        String access = randomToken();
        String refresh = randomToken();
        Token accessToken = new Token(user.id, false, now + accessTtlSeconds * 1000);
        Token refreshToken = new Token(user.id, true, now + 30L * 24 * 3600 * 1000);
        accessToken.partner = refresh;
        refreshToken.partner = access;
        tokens.put(access, accessToken);
        tokens.put(refresh, refreshToken);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("accessToken", access);
        result.put("refreshToken", refresh);
        result.put("expiresIn", accessTtlSeconds);
        Map<String, Object> brief = new LinkedHashMap<>();
        brief.put("id", user.id);
        brief.put("email", user.email);
        brief.put("nickname", user.nickname);
        brief.put("status", 1);
        brief.put("quotaMinutes", user.remainingMinutes());
        brief.put("phone", user.phone);
        brief.put("phoneBound", user.phone != null);
        result.put("user", brief);
        return result;
    }

    void expireAccessTokens() {
        long past = System.currentTimeMillis() - 1;
        for (Token token : tokens.values()) {
            if (!token.refresh) token.expiresAt = past;
        }
    }

    private void revokeAll(long userId) {
        tokens.values().removeIf(token -> token.userId == userId);
        pushDevices.remove(userId);
    }

    // ---- codes and captchas ----

    private Map<String, Object> captcha() {
        String answer = String.format(Locale.US, "%04d", RANDOM.nextInt(10_000));
        String id = randomToken().substring(0, 16);
        captchas.put(id, new String[] {answer, Long.toString(System.currentTimeMillis() + CODE_TTL_MILLIS)});
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("captchaId", id);
        result.put("image", "data:image/png;base64," + Base64.getEncoder().encodeToString(CaptchaImage.png(answer, RANDOM)));
        return result;
    }

    String captchaAnswer(String captchaId) {
        String[] entry = captchas.get(captchaId);
        return entry == null ? null : entry[0];
    }

    private void checkCaptcha(String captchaId, String answer) {
        String[] entry = captchaId == null ? null : captchas.remove(captchaId);
        if (entry == null || Long.parseLong(entry[1]) < System.currentTimeMillis()
                || answer == null || !entry[0].equals(answer.trim())) {
            throw ApiError.badRequest(40002, "图形验证码错误，请刷新后重试");
        }
    }

    /**
     * Delivers the code nowhere, unlike a real service, which sends it by SMS or e-mail: it only
     * goes to the outbox, which consumeCode and lastCode read, and to the server log.
     */
    private void sendCode(String channel, String to) {
        long now = System.currentTimeMillis();
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1_000_000));
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("channel", channel);
        message.put("to", to);
        message.put("code", code);
        message.put("sentAt", now);
        outbox.add(message);
        server.log(("sms".equals(channel) ? "SMS" : "E-mail") + " code for " + to + ": " + code);
    }

    private void consumeCode(String channel, String to, String code) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            Map<String, Object> sent = outbox.get(i);
            if (!sent.get("channel").equals(channel) || !sent.get("to").equals(to)) continue;
            boolean fresh = System.currentTimeMillis() - (Long) sent.get("sentAt") < CODE_TTL_MILLIS;
            if (fresh && !Boolean.TRUE.equals(sent.get("used")) && sent.get("code").equals(code.trim())) {
                sent.put("used", true);
                return;
            }
            break;
        }
        throw ApiError.badRequest(40004, "验证码错误或已过期");
    }

    String lastCode(String channel, String to) {
        synchronized (server) {
            for (int i = outbox.size() - 1; i >= 0; i--) {
                Map<String, Object> sent = outbox.get(i);
                if (sent.get("channel").equals(channel) && sent.get("to").equals(to)) return (String) sent.get("code");
            }
            return null;
        }
    }

    // ---- profile ----

    Map<String, Object> profile(User user) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", user.id);
        result.put("email", user.email);
        result.put("nickname", user.nickname);
        result.put("phone", user.phone);
        result.put("wechatOpenid", user.wechatOpenid);
        result.put("status", 1);
        result.put("deviceCount", server.devices.countOwnedBy(user.id));
        result.put("createTime", Call.time(user.createTime));
        result.put("lastLoginTime", Call.time(user.lastLoginTime));
        result.put("quotaMinutes", user.remainingMinutes());
        result.put("monthlyQuotaMinutes", user.monthlyQuotaMinutes);
        result.put("quotaResetDate", java.time.LocalDate.now().withDayOfMonth(1).plusMonths(1).toString());
        result.put("phoneBound", user.phone != null);
        return result;
    }

    private Object updateProfile(Call call) {
        String nickname = call.text("nickname");
        if (nickname != null) {
            if (nickname.isBlank() || nickname.length() > 32) throw ApiError.badRequest(40000, "昵称长度需为 1–32 个字符");
            call.user.nickname = nickname.trim();
        }
        return profile(call.user);
    }

    private Object updatePassword(Call call) {
        String newPassword = call.required("newPassword", "新密码");
        if (call.user.password != null && !call.user.password.equals(call.text("oldPassword"))) {
            throw ApiError.badRequest(40006, "原密码错误");
        }
        if (!newPassword.equals(call.text("confirmPassword"))) throw ApiError.badRequest(40003, "两次输入的密码不一致");
        if (newPassword.length() < 6) throw ApiError.badRequest(40003, "密码至少 6 位");
        call.user.password = newPassword;
        return null;
    }

    private void checkPhoneFree(String phone, User user) {
        User holder = byPhone(phone);
        if (holder != null && holder.id != user.id) throw ApiError.conflict(40902, "该手机号已绑定其他账号");
    }

    private Object createKey(Call call) {
        String name = call.required("name", "名称");
        Long expireDays = call.number("expireDays");
        long now = System.currentTimeMillis();
        Map<String, Object> key = new LinkedHashMap<>();
        key.put("id", nextKeyId++);
        key.put("userId", call.user.id);
        key.put("apiKey", "mcp_" + randomToken().substring(0, 32));
        key.put("name", name);
        key.put("status", 1);
        key.put("expireTime", expireDays == null ? null : Call.time(now + expireDays * 24 * 3600 * 1000));
        key.put("createTime", Call.time(now));
        mcpKeys.put((Long) key.get("id"), key);
        return key;
    }

    // ---- users ----

    long seed(String email, String password, String phone) {
        User user = newUser();
        user.email = email;
        user.password = password;
        user.phone = phone;
        user.nickname = email.substring(0, email.indexOf('@'));
        return user.id;
    }

    private User newUser() {
        User user = new User();
        user.id = nextUserId++;
        users.put(user.id, user);
        return user;
    }

    private User byEmail(String email) {
        for (User user : users.values()) {
            if (email.equalsIgnoreCase(user.email)) return user;
        }
        return null;
    }

    private User byPhone(String phone) {
        for (User user : users.values()) {
            if (phone.equals(user.phone)) return user;
        }
        return null;
    }

    private static String email(String value) {
        if (!EMAIL.matcher(value).matches()) throw ApiError.badRequest(40000, "邮箱格式不正确");
        return value.toLowerCase(Locale.ROOT);
    }

    private static String phone(String value) {
        if (!PHONE.matcher(value.trim()).matches()) throw ApiError.badRequest(40000, "手机号格式不正确");
        return value.trim();
    }

    static String randomToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return ObjectStorage.hex(bytes);
    }
}
