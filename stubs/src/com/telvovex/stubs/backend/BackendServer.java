// Stand-in for the app's backend (the API under <server>/api/v1/..., and the object storage the app uploads
// recordings to), which can't be had here. A small working server on a loopback port: accounts, sign-in,
// bearer tokens with refresh, uploads, transcription tasks with a speech-recognition and summary stand-in,
// templates, hotword tables, devices, OTA, complaints, notifications, quota and API keys. State is kept in
// memory and every answer is computed from the requests. SMS and e-mail codes go to a log line, since no phone
// or mailbox exists here.
//
// Start: mvn -B -pl stubs compile org.codehaus.mojo:exec-maven-plugin:java@backend   (port: -Dtelvovex.backend.port, default 8080)
// The app finds it through the setting -Dtelvovex.server=http://127.0.0.1:8080 (AppServerConfig).
package com.telvovex.stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The backend stand-in: start it, point the app at {@link #baseUrl()}, read the codes it sends. */
public final class BackendServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "backend-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Route> routes = new ArrayList<>();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());
    final Accounts accounts;
    final Recordings recordings;
    final Library library;
    final Devices devices;

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        accounts = new Accounts(this);
        recordings = new Recordings(this);
        library = new Library(this);
        devices = new Devices(this);
        accounts.register(this);
        recordings.register(this);
        library.register(this);
        devices.register(this);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException error) {
            throw new IllegalStateException("backend stand-in could not start: " + error.getMessage(), error);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("telvovex.backend.port", "8080"));
        BackendServer server = start(port);
        String firmware = System.getProperty("telvovex.firmware", "");
        for (String entry : firmware.split(",")) {
            // mcuType:version:path, e.g. 94T:1.3.0:/tmp/94TOta.bin
            String[] parts = entry.trim().split(":", 3);
            if (parts.length == 3) {
                File file = new File(parts[2]);
                server.addFirmware(parts[0], parts[1], file.getName(), Files.readAllBytes(file.toPath()));
            }
        }
        System.out.println("[backend] listening on " + server.baseUrl()
                + " ; run the app with -Dtelvovex.server=" + server.baseUrl());
        Thread.currentThread().join();
    }

    /** http://127.0.0.1:port, the value of the app's telvovex.server setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The last SMS code sent to this phone number, or null. */
    public String lastSmsCode(String phone) {
        return accounts.lastCode("sms", phone);
    }

    /** The last e-mail verification code sent to this address, or null. */
    public String lastEmailCode(String email) {
        return accounts.lastCode("email", email);
    }

    /** The text shown in this captcha's picture, while it is unused. */
    public String captchaAnswer(String captchaId) {
        synchronized (this) {
            return accounts.captchaAnswer(captchaId);
        }
    }

    /** Adds an account that signs in with e-mail and password (phone may be null); returns its id. */
    public long seedUser(String email, String password, String phone) {
        synchronized (this) {
            return accounts.seed(email, password, phone);
        }
    }

    /** Minutes of this month's quota the account has used (each transcription task adds its own). */
    public void setUsedMinutes(long userId, int minutes) {
        synchronized (this) {
            accounts.users.get(userId).usedMinutes = minutes;
        }
    }

    /** Registers a card; owner null leaves it unbound. */
    public void seedDevice(String deviceSn, Long ownerUserId) {
        synchronized (this) {
            devices.seed(deviceSn, ownerUserId);
        }
    }

    /** Whether the operator has enabled charging for this card (the default); the app reads it as chargeEnabled. */
    public void setDeviceChargeEnabled(String deviceSn, boolean enabled) {
        synchronized (this) {
            devices.setChargeEnabled(deviceSn, enabled);
        }
    }

    /** Offers this firmware (mcuType 94T or PY032F) to cards reporting an older version; returns its id. */
    public long addFirmware(String mcuType, String version, String fileName, byte[] image) {
        synchronized (this) {
            return devices.addFirmware(mcuType, version, fileName, image);
        }
    }

    /** Lifetime of access tokens issued from now on (default 7200 s). */
    public void setAccessTokenTtlSeconds(long seconds) {
        synchronized (this) {
            accounts.accessTtlSeconds = seconds;
        }
    }

    /** Lets every access token issued so far run out now; refresh tokens stay valid. */
    public void expireAccessTokens() {
        synchronized (this) {
            accounts.expireAccessTokens();
        }
    }

    /** How long recognition, and then a summary, take after being asked for (default 1500 ms). */
    public void setProcessingDelayMillis(long millis) {
        synchronized (this) {
            recordings.processingDelayMillis = millis;
        }
    }

    /** The next n summaries end failed, as when the summary model is unavailable. */
    public void failNextSummaries(int count) {
        synchronized (this) {
            recordings.failingSummaries = count;
        }
    }

    /** "METHOD path" of every request so far, in order (API paths without the /api/ prefix). */
    public List<String> requestLog() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    void route(String method, String pattern, boolean auth, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pattern), auth, handler));
    }

    void log(String line) {
        System.out.println("[backend] " + line);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String rawPath = exchange.getRequestURI().getRawPath();
            if (rawPath.startsWith("/api/")) {
                handleApi(exchange, rawPath.substring("/api/".length()));
            } else if (rawPath.equals("/terms.html") || rawPath.equals("/privacy.html")) {
                String title = rawPath.equals("/terms.html") ? "用户协议" : "隐私政策";
                String page = "<!doctype html><meta charset=\"utf-8\"><title>" + title + "</title><h1>" + title
                        + "</h1><p>本页由后端替身提供。</p>";
                send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            } else if (rawPath.startsWith("/firmware/")) {
                requestLog.add(exchange.getRequestMethod() + " " + rawPath);
                synchronized (this) {
                    devices.serveFirmware(exchange, rawPath);
                }
            } else {
                requestLog.add(exchange.getRequestMethod() + " oss " + exchange.getRequestURI().getPath());
                recordings.oss.handle(exchange);
            }
        } catch (RuntimeException error) {
            log("failed: " + error);
            throw error;
        }
    }

    private void handleApi(HttpExchange exchange, String path) throws IOException {
        String method = exchange.getRequestMethod();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        requestLog.add(method + " " + path);
        byte[] raw = exchange.getRequestBody().readAllBytes();
        int status = 200;
        Map<String, Object> envelope = new LinkedHashMap<>();
        try {
            JsonObject body = new JsonObject();
            if (raw.length > 0) {
                JsonElement parsed = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                if (parsed.isJsonObject()) body = parsed.getAsJsonObject();
            }
            Object data = dispatch(method, path, query, body, exchange.getRequestHeaders().getFirst("Authorization"));
            envelope.put("code", 200);
            envelope.put("message", "ok");
            envelope.put("data", data);
        } catch (ApiError error) {
            status = error.status;
            envelope.put("code", error.code);
            envelope.put("message", error.getMessage());
        } catch (RuntimeException error) {
            log(method + " " + path + " failed: " + error);
            status = 500;
            envelope.put("code", 50000);
            envelope.put("message", "服务器内部错误");
        }
        envelope.put("timestamp", System.currentTimeMillis());
        send(exchange, status, "application/json; charset=utf-8", GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    private Object dispatch(String method, String path, Map<String, String> query, JsonObject body, String authorization) {
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(path);
            if (!route.method.equals(method) || !matcher.matches()) continue;
            synchronized (this) {
                Call call = new Call(this, matcher, query, body);
                if (route.auth) call.user = accounts.authenticate(authorization);
                return route.handler.handle(call);
            }
        }
        throw ApiError.notFound("接口不存在: " + path);
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            query.put(name, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }

    /** Handles one API call; returns the envelope's data (null for none). */
    interface Handler {
        Object handle(Call call);
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean auth;
        final Handler handler;

        Route(String method, Pattern pattern, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.auth = auth;
            this.handler = handler;
        }
    }
}
