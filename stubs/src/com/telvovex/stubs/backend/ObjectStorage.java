// Part of the backend stand-in (see BackendServer): the object storage the app uploads recordings to, at the
// server's root (the object key is the path). It checks the OSS header signature made with the temporary
// credential that upload-prepare issued, and answers the single PUT, the multipart calls (initiate, part,
// complete), HEAD and GET.
package com.telvovex.stubs.backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves an in-memory object store over HTTP under the server's lock. A GET returns stored bytes
 * without any signature check, while every other request must carry an "OSS keyId:signature"
 * header from an entry in credentials that has not expired, matches the x-oss-security-token
 * header and is bound to exactly the requested key. A single PUT stores the body directly.
 * Multipart initiate, part PUT and complete build an Upload whose parts are checked and joined in
 * ascending number on completion.
 */
final class ObjectStorage {
    static final String BUCKET = "telvovex-recordings";
    private static final Pattern PART = Pattern.compile(
            "<Part>\\s*<PartNumber>(\\d+)</PartNumber>\\s*<ETag>\"?([^<\"]*)\"?</ETag>\\s*</Part>");

    private final BackendServer server;
    /** Temporary credentials by access key id. */
    final Map<String, Credential> credentials = new HashMap<>();
    final Map<String, StoredObject> objects = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();

    ObjectStorage(BackendServer server) {
        this.server = server;
    }

    static final class Credential {
        String accessKeyId;
        String secret;
        String securityToken;
        String objectKey;
        long expiresAt;
    }

    static final class StoredObject {
        byte[] bytes;
        String sha256Meta;
    }

    private static final class Upload {
        String key;
        String sha256Meta;
        final Map<Integer, byte[]> parts = new TreeMap<>();
    }

    void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String key = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = BackendServer.parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        synchronized (server) {
            if ("GET".equals(method)) {
                StoredObject object = objects.get(key);
                if (object == null) error(exchange, 404, "NoSuchKey");
                else BackendServer.send(exchange, 200, "application/octet-stream", object.bytes);
                return;
            }
            String refused = checkSignature(exchange, method, key, query);
            if (refused != null) {
                error(exchange, 403, refused);
                return;
            }
            if ("HEAD".equals(method)) {
                StoredObject object = objects.get(key);
                if (object == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Length", Integer.toString(object.bytes.length));
                if (object.sha256Meta != null) exchange.getResponseHeaders().set("x-oss-meta-sha256", object.sha256Meta);
                exchange.sendResponseHeaders(200, -1);
            } else if ("POST".equals(method) && query.containsKey("uploads")) {
                Upload upload = new Upload();
                upload.key = key;
                upload.sha256Meta = exchange.getRequestHeaders().getFirst("x-oss-meta-sha256");
                String uploadId = Accounts.randomToken();
                uploads.put(uploadId, upload);
                xml(exchange, 200, "<InitiateMultipartUploadResult><Bucket>" + BUCKET + "</Bucket><Key>" + key
                        + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
            } else if ("PUT".equals(method) && query.containsKey("uploadId")) {
                Upload upload = uploads.get(query.get("uploadId"));
                String md5 = exchange.getRequestHeaders().getFirst("Content-MD5");
                if (upload == null || !upload.key.equals(key)) {
                    error(exchange, 404, "NoSuchUpload");
                } else if (md5 != null && !md5.equals(Base64.getEncoder().encodeToString(digest("MD5", body)))) {
                    error(exchange, 400, "InvalidDigest");
                } else {
                    upload.parts.put(Integer.parseInt(query.get("partNumber")), body);
                    exchange.getResponseHeaders().set("ETag", "\"" + hex(digest("MD5", body)) + "\"");
                    exchange.sendResponseHeaders(200, -1);
                }
            } else if ("POST".equals(method) && query.containsKey("uploadId")) {
                complete(exchange, key, query.get("uploadId"), new String(body, StandardCharsets.UTF_8));
            } else if ("PUT".equals(method)) {
                // In this stub a single PUT neither keeps the x-oss-meta-sha256 header nor checks
                // Content-MD5, so a later HEAD shows no sha256 metadata, unlike OSS, which stores
                // x-oss-meta-* headers from PutObject and rejects a body whose Content-MD5 does
                // not match.
                StoredObject object = new StoredObject();
                object.bytes = body;
                objects.put(key, object);
                exchange.getResponseHeaders().set("ETag", "\"" + hex(digest("MD5", body)) + "\"");
                exchange.sendResponseHeaders(200, -1);
            } else {
                error(exchange, 405, "MethodNotAllowed");
            }
        }
    }

    private void complete(HttpExchange exchange, String key, String uploadId, String request) throws IOException {
        Upload upload = uploads.get(uploadId);
        if (upload == null || !upload.key.equals(key)) {
            error(exchange, 404, "NoSuchUpload");
            return;
        }
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        StringBuilder etags = new StringBuilder();
        Matcher matcher = PART.matcher(request);
        int expected = 1;
        while (matcher.find()) {
            byte[] part = upload.parts.get(Integer.parseInt(matcher.group(1)));
            if (Integer.parseInt(matcher.group(1)) != expected++ || part == null
                    || !hex(digest("MD5", part)).equalsIgnoreCase(matcher.group(2))) {
                error(exchange, 400, "InvalidPart");
                return;
            }
            joined.writeBytes(part);
            etags.append(matcher.group(2));
        }
        if (expected == 1) {
            error(exchange, 400, "MalformedXML");
            return;
        }
        StoredObject object = new StoredObject();
        object.bytes = joined.toByteArray();
        object.sha256Meta = upload.sha256Meta;
        objects.put(key, object);
        uploads.remove(uploadId);
        String etag = hex(digest("MD5", etags.toString().getBytes(StandardCharsets.US_ASCII))).toUpperCase(Locale.ROOT)
                + "-" + (expected - 1);
        xml(exchange, 200, "<CompleteMultipartUploadResult><Bucket>" + BUCKET + "</Bucket><Key>" + key
                + "</Key><ETag>\"" + etag + "\"</ETag></CompleteMultipartUploadResult>");
    }

    /** Null when the request carries a valid signature of a live credential for this key, else the OSS code. */
    private String checkSignature(HttpExchange exchange, String method, String key, Map<String, String> query) {
        Headers headers = exchange.getRequestHeaders();
        String authorization = headers.getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("OSS ") || authorization.indexOf(':') < 0) {
            return "AccessDenied";
        }
        Credential credential = credentials.get(authorization.substring(4, authorization.indexOf(':')));
        if (credential == null) return "InvalidAccessKeyId";
        if (credential.expiresAt <= System.currentTimeMillis()) return "SecurityTokenExpired";
        if (!credential.securityToken.equals(headers.getFirst("x-oss-security-token"))) return "InvalidSecurityToken";
        if (!credential.objectKey.equals(key)) return "AccessDenied";
        TreeMap<String, String> ossHeaders = new TreeMap<>();
        headers.forEach((name, values) -> {
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.startsWith("x-oss-")) ossHeaders.put(lower, values.get(0).trim());
        });
        // The Date header is only signed and is never compared with the clock here, unlike OSS,
        // which refuses requests whose time is too far from its own.
        StringBuilder toSign = new StringBuilder()
                .append(method).append('\n')
                .append(orEmpty(headers.getFirst("Content-MD5"))).append('\n')
                .append(orEmpty(headers.getFirst("Content-Type"))).append('\n')
                .append(orEmpty(headers.getFirst("Date"))).append('\n');
        ossHeaders.forEach((name, value) -> toSign.append(name).append(':').append(value).append('\n'));
        toSign.append('/').append(BUCKET).append('/').append(key);
        List<String> subresources = new ArrayList<>();
        // Every query parameter joins the signed resource in this stub, whereas OSS signs only its
        // listed subresources such as uploads, uploadId and partNumber, so any extra parameter
        // changes the signature expected here.
        new TreeMap<>(query).forEach((name, value) -> subresources.add(value == null ? name : name + "=" + value));
        if (!subresources.isEmpty()) toSign.append('?').append(String.join("&", subresources));
        String expected = Base64.getEncoder().encodeToString(hmacSha1(credential.secret, toSign.toString()));
        return expected.equals(authorization.substring(authorization.indexOf(':') + 1)) ? null : "SignatureDoesNotMatch";
    }

    private static void error(HttpExchange exchange, int status, String code) throws IOException {
        xml(exchange, status, "<Error><Code>" + code + "</Code><Message>" + code + "</Message></Error>");
    }

    private static void xml(HttpExchange exchange, int status, String body) throws IOException {
        String document = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body;
        BackendServer.send(exchange, status, "application/xml", document.getBytes(StandardCharsets.UTF_8));
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    static byte[] digest(String algorithm, byte[] bytes) {
        try {
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format(Locale.US, "%02x", b));
        return out.toString();
    }

    private static byte[] hmacSha1(String secret, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.GeneralSecurityException error) {
            throw new IllegalStateException(error);
        }
    }
}
