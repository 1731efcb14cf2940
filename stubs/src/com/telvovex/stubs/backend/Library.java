// Part of the backend stand-in (see BackendServer): hotword tables, complaint reports and notifications.
package com.telvovex.stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Library {
    private static final Set<String> CATEGORIES =
            Set.of("ACCOUNT_SECURITY", "HARMFUL_CONTENT", "PRIVACY", "INFRINGEMENT", "SERVICE", "OTHER");
    private static final long DAY = 24 * 3600 * 1000L;

    private final BackendServer server;
    private final Map<Long, Map<String, Object>> hotwordTables = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> complaints = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> notifications = new LinkedHashMap<>();
    private long nextTableId = 1;
    private long nextComplaintId = 1;
    private long nextNotificationId = 1;

    Library(BackendServer server) {
        this.server = server;
    }

    void register(BackendServer s) {
        s.route("GET", "v1/hotword-tables", true, call ->
                Call.page(owned(hotwordTables, call.user.id), call.queryInt("page", 1), call.queryInt("pageSize", 20)));
        s.route("POST", "v1/hotword-tables", true, call -> {
            Map<String, Object> table = new LinkedHashMap<>();
            table.put("id", nextTableId++);
            table.put("userId", call.user.id);
            table.put("status", 1);
            table.put("isDefault", 0);
            table.put("createTime", Call.time(System.currentTimeMillis()));
            fillTable(table, call);
            hotwordTables.put((Long) table.get("id"), table);
            return table;
        });
        s.route("GET", "v1/hotword-tables/(\\d+)", true, call -> ownedOne(hotwordTables, call, "热词表不存在"));
        s.route("PUT", "v1/hotword-tables/(\\d+)", true, call -> {
            Map<String, Object> table = ownedOne(hotwordTables, call, "热词表不存在");
            fillTable(table, call);
            return table;
        });
        s.route("PUT", "v1/hotword-tables/(\\d+)/default", true, call -> {
            Map<String, Object> table = ownedOne(hotwordTables, call, "热词表不存在");
            makeDefault(table, call.user.id);
            return table;
        });
        s.route("DELETE", "v1/hotword-tables/(\\d+)", true, call -> {
            hotwordTables.remove(((Long) ownedOne(hotwordTables, call, "热词表不存在").get("id")));
            return null;
        });
        s.route("POST", "v1/complaint-reports", true, this::submitComplaint);
        s.route("GET", "v1/complaint-reports/my", true, call ->
                Call.page(owned(complaints, call.user.id), call.queryInt("page", 1), call.queryInt("pageSize", 20)));
        s.route("GET", "v1/complaint-reports/(\\d+)", true, call -> ownedOne(complaints, call, "投诉记录不存在"));
        s.route("GET", "v1/notifications/unread", true, call -> {
            List<Map<String, Object>> unread = new ArrayList<>();
            for (Map<String, Object> notification : owned(notifications, call.user.id)) {
                if (Integer.valueOf(0).equals(notification.get("readStatus"))) unread.add(notification);
            }
            return unread;
        });
        s.route("POST", "v1/notifications/(\\d+)/read", true, call -> {
            Map<String, Object> notification = ownedOne(notifications, call, "通知不存在");
            if (Integer.valueOf(0).equals(notification.get("readStatus"))) {
                notification.put("readStatus", 1);
                notification.put("readTime", Call.time(System.currentTimeMillis()));
            }
            return null;
        });
    }

    /** Words of the table asked for, or of the user's default table when none is named. */
    List<String> hotwordsFor(Accounts.User user, Long tableId) {
        Map<String, Object> table = null;
        for (Map<String, Object> candidate : owned(hotwordTables, user.id)) {
            if (tableId != null ? tableId.equals(candidate.get("id")) : Integer.valueOf(1).equals(candidate.get("isDefault"))) {
                table = candidate;
            }
        }
        if (tableId != null && table == null) throw ApiError.badRequest(40012, "热词表不存在");
        List<String> words = new ArrayList<>();
        if (table != null) {
            for (Object word : (List<?>) table.get("hotWords")) words.add((String) ((Map<?, ?>) word).get("text"));
        }
        return words;
    }

    void notify(long userId, String type, long bizId, String title, String content) {
        Map<String, Object> notification = new LinkedHashMap<>();
        notification.put("id", nextNotificationId++);
        notification.put("userId", userId);
        notification.put("type", type);
        notification.put("bizId", bizId);
        notification.put("title", title);
        notification.put("content", content);
        notification.put("readStatus", 0);
        notification.put("createTime", Call.time(System.currentTimeMillis()));
        notifications.put((Long) notification.get("id"), notification);
    }

    private void fillTable(Map<String, Object> table, Call call) {
        String name = call.required("name", "热词表名称");
        List<Map<String, Object>> words = new ArrayList<>();
        for (JsonElement element : call.array("hotWords")) {
            JsonObject word = element.getAsJsonObject();
            String text = word.has("text") ? word.get("text").getAsString().trim() : "";
            if (text.isEmpty()) continue;
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("text", text);
            entry.put("weight", word.has("weight") ? word.get("weight").getAsInt() : 5);
            entry.put("lang", word.has("lang") ? word.get("lang").getAsString() : "zh");
            words.add(entry);
        }
        if (words.isEmpty()) throw ApiError.badRequest(40013, "热词不能为空");
        if (words.size() > 500) throw ApiError.badRequest(40013, "热词最多 500 个");
        for (Map<String, Object> other : owned(hotwordTables, call.user.id)) {
            if (other != table && name.equals(other.get("name"))) throw ApiError.conflict(40903, "热词表名称已存在");
        }
        table.put("name", name);
        table.put("description", call.text("description"));
        table.put("hotWords", words);
        table.put("hotWordCount", words.size());
        table.put("updateTime", Call.time(System.currentTimeMillis()));
        if (Boolean.TRUE.equals(call.flag("defaultTable"))) makeDefault(table, call.user.id);
    }

    private void makeDefault(Map<String, Object> table, long userId) {
        for (Map<String, Object> other : owned(hotwordTables, userId)) other.put("isDefault", other == table ? 1 : 0);
        table.put("isDefault", 1);
    }

    private Object submitComplaint(Call call) {
        String category = call.required("category", "投诉类型");
        if (!CATEGORIES.contains(category)) throw ApiError.badRequest(40014, "投诉类型无效");
        long now = System.currentTimeMillis();
        Map<String, Object> report = new LinkedHashMap<>();
        long id = nextComplaintId++;
        report.put("id", id);
        report.put("userId", call.user.id);
        report.put("caseNo", "TS" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(now)) + String.format(Locale.US, "%04d", id));
        report.put("category", category);
        report.put("status", "PENDING");
        for (String field : new String[] {"complainantName", "complainantContact", "subjectAccount", "evidenceDescription"}) {
            report.put(field, call.text(field));
        }
        report.put("title", call.required("title", "标题"));
        report.put("description", call.required("description", "投诉内容"));
        report.put("receivedAt", Call.time(now));
        report.put("dueAt", Call.time(now + 15 * DAY));
        report.put("overdue", false);
        report.put("createTime", Call.time(now));
        report.put("updateTime", Call.time(now));
        complaints.put(id, report);
        return report;
    }

    private static List<Map<String, Object>> owned(Map<Long, Map<String, Object>> records, long userId) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> record : records.values()) {
            if (Long.valueOf(userId).equals(record.get("userId"))) result.add(record);
        }
        Collections.reverse(result);
        return result;
    }

    private static Map<String, Object> ownedOne(Map<Long, Map<String, Object>> records, Call call, String missing) {
        Map<String, Object> record = records.get(call.pathId(1));
        if (record == null || !Long.valueOf(call.user.id).equals(record.get("userId"))) throw ApiError.notFound(missing);
        return record;
    }
}
