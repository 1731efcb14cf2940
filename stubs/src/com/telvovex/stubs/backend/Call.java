// Part of the backend stand-in (see BackendServer): one API call as the handlers see it.
package com.telvovex.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

/** Path groups, query and JSON body of a call, and the signed-in user when the route needs one. */
final class Call {
    final BackendServer server;
    final Matcher path;
    final Map<String, String> query;
    final JsonObject body;
    Accounts.User user;

    Call(BackendServer server, Matcher path, Map<String, String> query, JsonObject body) {
        this.server = server;
        this.path = path;
        this.query = query;
        this.body = body;
    }

    long pathId(int group) {
        try {
            return Long.parseLong(path.group(group));
        } catch (NumberFormatException error) {
            throw ApiError.notFound("记录不存在");
        }
    }

    String text(String field) {
        JsonElement value = body.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    String required(String field, String label) {
        String value = text(field);
        if (value == null || value.trim().isEmpty()) throw ApiError.badRequest(40000, label + "不能为空");
        return value.trim();
    }

    Long number(String field) {
        JsonElement value = body.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsLong();
    }

    Boolean flag(String field) {
        JsonElement value = body.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsBoolean();
    }

    JsonArray array(String field) {
        JsonElement value = body.get(field);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    int queryInt(String name, int fallback) {
        String value = query.get(name);
        try {
            return value == null ? fallback : Math.max(1, Integer.parseInt(value));
        } catch (NumberFormatException error) {
            return fallback;
        }
    }

    /** One page of items with its pagination block, newest first as given. */
    static Map<String, Object> page(java.util.List<? extends Object> items, int page, int pageSize) {
        int from = Math.min(items.size(), (page - 1) * pageSize);
        int to = Math.min(items.size(), from + pageSize);
        Map<String, Object> pagination = new java.util.LinkedHashMap<>();
        pagination.put("page", page);
        pagination.put("pageSize", pageSize);
        pagination.put("total", items.size());
        pagination.put("totalPages", (items.size() + pageSize - 1) / pageSize);
        Map<String, Object> result = new java.util.LinkedHashMap<>();
        result.put("list", new java.util.ArrayList<>(items.subList(from, to)));
        result.put("pagination", pagination);
        return result;
    }

    /** Times as the app shows them: yyyy-MM-dd HH:mm:ss. */
    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }
}
