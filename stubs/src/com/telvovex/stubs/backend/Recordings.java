// Part of the backend stand-in (see BackendServer): uploads (upload-prepare / upload-complete with temporary
// object-storage credentials), transcription tasks, summaries, summary templates and the minutes quota.
// A task is recognised processingDelayMillis after it is created and, with auto summary, summarised the same
// time later; the state moves on when a task is read, so a client sees it change by polling.
package com.telvovex.stubs.backend;

import com.google.gson.JsonElement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps files, transcription tasks and summary templates in memory and answers the routes that
 * register puts on the server. upload-prepare reuses a file with the same user, SHA-256 and size,
 * and hands out a one-hour credential for that file's object path until upload-complete confirms
 * the stored bytes' size and hash. A task can only be made for a completed file, is deduplicated
 * per user by clientRequestId, and is charged its minutes up front. advance moves transcription
 * and then the summary to done or failed, and failingSummaries forces that many summaries to fail.
 * The four system templates seeded at construction take ids 1 to 4, and id 1 is the fallback
 * default.
 */
final class Recordings {
    private static final String[][] ASR_MODELS = {
        {"volcengine_doubao_2_0", "火山豆包语音转写2.0", "volcengine"},
        {"tencent_asr_zh_en_2_0", "腾讯云中英大模型2.0", "tencent"},
        {"aliyun_qwen_audio_3_1", "千问ASR-Audio 3.1", "aliyun"},
        {"company_asr", "云帆助手", "company"},
    };

    private final BackendServer server;
    final ObjectStorage oss;
    private final Map<Long, UploadedFile> files = new LinkedHashMap<>();
    private final Map<Long, Task> tasks = new LinkedHashMap<>();
    private final Map<Long, Template> templates = new LinkedHashMap<>();
    private long nextFileId = 1;
    private long nextTaskId = 1;
    private long nextTemplateId = 1;
    long processingDelayMillis = 1500;
    int failingSummaries;

    Recordings(BackendServer server) {
        this.server = server;
        this.oss = new ObjectStorage(server);
        system("会议", "会议纪要", "请根据会议录音转写整理会议纪要：\n- 会议议题\n- 主要结论\n- 待办事项及负责人");
        system("访谈", "访谈要点", "请整理访谈要点：\n- 受访者观点\n- 关键问答\n- 后续跟进");
        system("讨论摘要", "讨论摘要", "请总结讨论内容：\n- 讨论焦点\n- 各方意见\n- 达成的共识");
        system("会议全面总结专家", "全面总结", "你是会议总结专家，请全面总结：\n- 背景与目标\n- 议程回顾\n- 决策事项\n- 风险与问题\n- 下一步计划");
    }

    private static final class UploadedFile {
        long id;
        long userId;
        String fileName;
        long size;
        String sha256;
        Integer duration;
        String audioFormat;
        String ossPath;
        boolean complete;
    }

    private static final class Task {
        long id;
        long userId;
        long createdAt;
        Map<String, Object> request = new LinkedHashMap<>();
        UploadedFile file;
        int speakers;
        List<String> hotwords;
        boolean autoSummary;
        int minutes;
        int transcribeStatus = 1;
        String transcribeResult;
        String transcribeError;
        SpeechStandIn.Transcript transcript;
        int summaryStatus;
        long summaryReadyAt;
        long summaryTemplateId;
        String summaryResult;
        String summaryTitle;
        String summaryError;
    }

    static final class Template {
        long id;
        Long userId;
        Long sourceTemplateId;
        String name;
        String description;
        String prompt;
        Integer sortOrder;
        long createTime = System.currentTimeMillis();
        long updateTime = createTime;
    }

    void register(BackendServer s) {
        s.route("POST", "v1/oss/upload-prepare", true, this::prepare);
        s.route("POST", "v1/oss/upload-complete", true, this::complete);
        s.route("GET", "v1/transcribe/asr-models", true, call -> {
            List<Map<String, Object>> models = new ArrayList<>();
            for (String[] model : ASR_MODELS) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("code", model[0]);
                item.put("name", model[1]);
                item.put("provider", model[2]);
                item.put("defaultModel", models.isEmpty());
                models.add(item);
            }
            return models;
        });
        s.route("POST", "v1/transcribe/tasks", true, this::createTask);
        s.route("GET", "v1/transcribe/tasks", true, call -> {
            List<Map<String, Object>> mine = new ArrayList<>();
            for (Task task : tasks.values()) {
                if (task.userId == call.user.id) mine.add(view(task));
            }
            Collections.reverse(mine);
            return Call.page(mine, call.queryInt("page", 1), call.queryInt("size", 20));
        });
        s.route("GET", "v1/transcribe/tasks/(\\d+)", true, call -> view(task(call)));
        s.route("POST", "v1/transcribe/tasks/(\\d+)/summary", true, this::regenerate);
        s.route("GET", "v1/transcribe/remaining-minutes", true, call -> call.user.remainingMinutes());
        s.route("GET", "v1/summary-templates", true, call -> templates(call.user, null));
        s.route("GET", "v1/summary-templates/system", true, call -> templates(call.user, false));
        s.route("GET", "v1/summary-templates/mine", true, call -> templates(call.user, true));
        s.route("POST", "v1/summary-templates/mine", true, call -> {
            Template template = new Template();
            template.id = nextTemplateId++;
            template.userId = call.user.id;
            template.sourceTemplateId = call.number("sourceTemplateId");
            fill(template, call);
            templates.put(template.id, template);
            if (Boolean.TRUE.equals(call.flag("defaultTemplate"))) call.user.defaultTemplateId = template.id;
            return view(template, call.user);
        });
        s.route("PUT", "v1/summary-templates/mine/(\\d+)", true, call -> {
            Template template = mine(call);
            fill(template, call);
            if (Boolean.TRUE.equals(call.flag("defaultTemplate"))) call.user.defaultTemplateId = template.id;
            return view(template, call.user);
        });
        s.route("DELETE", "v1/summary-templates/mine/(\\d+)", true, call -> {
            Template template = mine(call);
            templates.remove(template.id);
            if (Long.valueOf(template.id).equals(call.user.defaultTemplateId)) call.user.defaultTemplateId = null;
            return null;
        });
        s.route("PUT", "v1/summary-templates/mine/(\\d+)/default", true, call -> {
            Template template = mine(call);
            call.user.defaultTemplateId = template.id;
            return view(template, call.user);
        });
        s.route("GET", "v1/summary-templates/default", true, call -> view(defaultTemplate(call.user), call.user));
        s.route("PUT", "v1/summary-templates/default", true, call -> {
            Template current = defaultTemplate(call.user);
            if (current.userId == null) {
                Template copy = new Template();
                copy.id = nextTemplateId++;
                copy.userId = call.user.id;
                copy.sourceTemplateId = current.id;
                templates.put(copy.id, copy);
                current = copy;
            }
            fill(current, call);
            call.user.defaultTemplateId = current.id;
            return view(current, call.user);
        });
        s.route("PUT", "v1/summary-templates/(\\d+)/default", true, call -> {
            Template template = usable(call.pathId(1), call.user);
            call.user.defaultTemplateId = template.id;
            return view(template, call.user);
        });
    }

    // ---- uploads ----

    private Object prepare(Call call) {
        String fileName = call.required("fileName", "文件名");
        Long size = call.number("fileSize");
        String sha256 = call.required("sha256", "文件校验值");
        if (size == null || size <= 0) throw ApiError.badRequest(40000, "文件大小无效");
        if (!sha256.matches("[0-9a-f]{64}")) throw ApiError.badRequest(40000, "文件校验值无效");
        UploadedFile file = null;
        for (UploadedFile candidate : files.values()) {
            if (candidate.userId == call.user.id && candidate.sha256.equals(sha256) && candidate.size == size) file = candidate;
        }
        if (file == null) {
            file = new UploadedFile();
            file.id = nextFileId++;
            file.userId = call.user.id;
            file.fileName = fileName;
            file.size = size;
            file.sha256 = sha256;
            file.duration = call.number("duration") == null ? null : call.number("duration").intValue();
            file.audioFormat = call.text("audioFormat");
            file.ossPath = "recordings/" + call.user.id + "/" + file.id + "-" + fileName;
            files.put(file.id, file);
        }
        Map<String, Object> result = fileView(file);
        if (!file.complete) result.put("credential", credential(file));
        return result;
    }

    private Object complete(Call call) {
        Long fileId = call.number("fileId");
        UploadedFile file = fileId == null ? null : files.get(fileId);
        if (file == null || file.userId != call.user.id) throw ApiError.notFound("文件不存在");
        ObjectStorage.StoredObject object = oss.objects.get(file.ossPath);
        if (object == null || object.bytes.length != file.size || !file.sha256.equals(call.text("sha256"))
                || !file.sha256.equals(ObjectStorage.hex(ObjectStorage.digest("SHA-256", object.bytes)))) {
            throw ApiError.badRequest(40007, "文件尚未完整上传，请重试");
        }
        file.complete = true;
        return fileView(file);
    }

    private Map<String, Object> fileView(UploadedFile file) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("needUpload", !file.complete);
        result.put("fileId", file.id);
        result.put("ossPath", file.ossPath);
        result.put("audioUrl", file.complete ? server.baseUrl() + "/" + file.ossPath : null);
        result.put("sha256", file.sha256);
        result.put("fileSize", file.size);
        return result;
    }

    private Map<String, Object> credential(UploadedFile file) {
        ObjectStorage.Credential credential = new ObjectStorage.Credential();
        credential.accessKeyId = "STS." + Accounts.randomToken().substring(0, 16);
        credential.secret = Accounts.randomToken();
        credential.securityToken = Accounts.randomToken();
        credential.objectKey = file.ossPath;
        credential.expiresAt = System.currentTimeMillis() + 3600_000L;
        oss.credentials.put(credential.accessKeyId, credential);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("accessKeyId", credential.accessKeyId);
        result.put("accessKeySecret", credential.secret);
        result.put("securityToken", credential.securityToken);
        result.put("expiresIn", 3600);
        result.put("ossPath", file.ossPath);
        result.put("bucketName", ObjectStorage.BUCKET);
        result.put("endpoint", "127.0.0.1:" + server.port());
        result.put("publicBaseUrl", server.baseUrl());
        return result;
    }

    // ---- tasks ----

    private Object createTask(Call call) {
        String requestId = call.required("clientRequestId", "clientRequestId");
        for (Task task : tasks.values()) {
            if (task.userId == call.user.id && requestId.equals(task.request.get("clientRequestId"))) {
                Map<String, Object> again = view(task);
                again.put("reused", true);
                return again;
            }
        }
        Long fileId = call.number("fileId");
        UploadedFile file = fileId == null ? null : files.get(fileId);
        if (file == null || file.userId != call.user.id || !file.complete) {
            throw ApiError.badRequest(40008, "录音文件尚未上传完成");
        }
        String sha256 = call.text("sha256");
        if (sha256 != null && !sha256.isEmpty() && !sha256.equals(file.sha256)) throw ApiError.badRequest(40008, "录音文件校验不一致");
        String model = call.required("asrModel", "转写模型");
        boolean known = false;
        for (String[] candidate : ASR_MODELS) known |= candidate[0].equals(model);
        if (!known) throw ApiError.badRequest(40009, "不支持的转写模型: " + model);
        Task task = new Task();
        task.file = file;
        Long declared = call.number("duration");
        double seconds = SpeechStandIn.recognize(oss.objects.get(file.ossPath).bytes,
                declared == null ? file.duration : Integer.valueOf(declared.intValue()), 1, null, List.of()).seconds;
        task.minutes = (int) Math.max(1, Math.ceil(seconds / 60));
        if (call.user.remainingMinutes() < task.minutes) throw ApiError.badRequest(40010, "剩余转写时长不足");
        Long tableId = call.number("userHotwordTableId");
        task.hotwords = server.library.hotwordsFor(call.user, tableId);
        task.id = nextTaskId++;
        task.userId = call.user.id;
        task.createdAt = System.currentTimeMillis();
        for (Map.Entry<String, JsonElement> field : call.body.entrySet()) {
            if (!field.getValue().isJsonNull()) task.request.put(field.getKey(), BackendServer.GSON.fromJson(field.getValue(), Object.class));
        }
        task.speakers = Boolean.FALSE.equals(call.flag("enableSpeakerInfo")) ? 1 : 2;
        task.autoSummary = !Boolean.FALSE.equals(call.flag("autoSummary"));
        Long templateId = call.number("summaryTemplateId");
        task.summaryTemplateId = templateId != null && templates.containsKey(templateId)
                ? usable(templateId, call.user).id : defaultTemplate(call.user).id;
        call.user.usedMinutes += task.minutes;
        tasks.put(task.id, task);
        server.log("task " + task.id + " created for file " + file.id + " (" + task.minutes + " min)");
        return view(task);
    }

    private Object regenerate(Call call) {
        Task task = task(call);
        advance(task);
        if (task.transcribeStatus != 2) throw ApiError.badRequest(40011, "转写尚未完成，暂不能生成总结");
        Long templateId = call.number("summaryTemplateId");
        task.summaryTemplateId = templateId != null ? usable(templateId, call.user).id : defaultTemplate(call.user).id;
        String model = call.text("summaryModelName");
        if (model != null) task.request.put("summaryModelName", model);
        task.summaryStatus = 1;
        task.summaryResult = null;
        task.summaryError = null;
        task.summaryReadyAt = System.currentTimeMillis() + processingDelayMillis;
        return view(task);
    }

    private Task task(Call call) {
        Task task = tasks.get(call.pathId(1));
        if (task == null || task.userId != call.user.id) throw ApiError.notFound("转写任务不存在");
        return task;
    }

    private void advance(Task task) {
        long now = System.currentTimeMillis();
        if (task.transcribeStatus == 1 && now >= task.createdAt + processingDelayMillis) {
            ObjectStorage.StoredObject audio = oss.objects.get(task.file.ossPath);
            if (audio == null || audio.bytes.length == 0) {
                task.transcribeStatus = 3;
                task.transcribeError = "音频文件不可读";
            } else {
                Object declared = task.request.get("duration");
                task.transcript = SpeechStandIn.recognize(audio.bytes,
                        declared instanceof Number ? ((Number) declared).intValue() : task.file.duration,
                        task.speakers, (String) task.request.get("language"), task.hotwords);
                task.transcribeResult = BackendServer.GSON.toJson(task.transcript.toJson());
                task.transcribeStatus = 2;
                if (task.autoSummary) {
                    task.summaryStatus = 1;
                    task.summaryReadyAt = now + processingDelayMillis;
                }
            }
            server.library.notify(task.userId, task.transcribeStatus == 2 ? "TRANSCRIBE_COMPLETED" : "TRANSCRIBE_FAILED",
                    task.id, task.transcribeStatus == 2 ? "转写完成" : "转写失败", task.file.fileName);
        }
        if (task.summaryStatus == 1 && now >= task.summaryReadyAt) {
            Template template = templates.get(task.summaryTemplateId);
            if (template == null) template = templates.get(1L);
            Map<String, Object> summary = SpeechStandIn.summarize(task.transcript, task.file.fileName, template.name, template.prompt);
            if (failingSummaries > 0 || summary == null) {
                if (failingSummaries > 0) failingSummaries--;
                task.summaryStatus = 3;
                task.summaryError = summary == null ? "录音中没有可总结的内容" : "总结模型暂不可用，请稍后重试";
            } else {
                task.summaryStatus = 2;
                task.summaryResult = BackendServer.GSON.toJson(summary);
                task.summaryTitle = (String) summary.get("title");
            }
        }
    }

    private Map<String, Object> view(Task task) {
        advance(task);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", task.id);
        for (String field : new String[] {"clientRequestId", "deviceSn", "asrModel", "audioFormat", "language",
                "enableSpeakerInfo", "showUtterances", "enableEmotionDetection", "enableGenderDetection",
                "showSpeechRate", "showVolume", "userHotwordTableId"}) {
            result.put(field, task.request.get(field));
        }
        Object context = task.request.containsKey("context") ? task.request.get("context") : task.request.get("recordingContext");
        result.put("context", context);
        result.put("reused", false);
        result.put("summaryTitle", task.summaryTitle);
        result.put("fileName", task.file.fileName);
        result.put("fileSize", task.file.size);
        result.put("duration", task.transcript != null ? (int) Math.round(task.transcript.seconds) : task.file.duration);
        result.put("ossPath", task.file.ossPath);
        result.put("recordingFileId", task.file.id);
        result.put("sha256", task.file.sha256);
        result.put("asrProvider", "standin");
        result.put("remoteTaskId", "asr-" + task.id);
        result.put("audioUrl", server.baseUrl() + "/" + task.file.ossPath);
        result.put("status", task.transcribeStatus);
        result.put("transcribeStatus", task.transcribeStatus);
        result.put("transcribeResult", task.transcribeResult);
        result.put("transcribeError", task.transcribeError);
        result.put("summaryStatus", task.summaryStatus);
        result.put("autoSummary", task.autoSummary);
        result.put("summaryResult", task.summaryResult);
        result.put("summaryError", task.summaryError);
        result.put("minutesUsed", task.minutes);
        result.put("hotwordSource", task.hotwords.isEmpty() ? null : "user_table");
        result.put("createTime", Call.time(task.createdAt));
        return result;
    }

    // ---- templates ----

    private void system(String name, String description, String prompt) {
        Template template = new Template();
        template.id = nextTemplateId++;
        template.name = name;
        template.description = description;
        template.prompt = prompt;
        template.sortOrder = (int) template.id;
        templates.put(template.id, template);
    }

    private void fill(Template template, Call call) {
        template.name = call.required("name", "模板名称");
        template.prompt = call.required("prompt", "模板内容");
        template.description = call.text("description");
        Long sortOrder = call.number("sortOrder");
        template.sortOrder = sortOrder == null ? null : sortOrder.intValue();
        template.updateTime = System.currentTimeMillis();
    }

    private List<Map<String, Object>> templates(Accounts.User user, Boolean mine) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Template template : templates.values()) {
            boolean own = template.userId != null;
            if (own && template.userId != user.id) continue;
            if (mine == null || mine == own) result.add(view(template, user));
        }
        return result;
    }

    private Template mine(Call call) {
        Template template = templates.get(call.pathId(1));
        if (template == null || template.userId == null || template.userId != call.user.id) throw ApiError.notFound("模板不存在");
        return template;
    }

    private Template usable(long id, Accounts.User user) {
        Template template = templates.get(id);
        if (template == null || (template.userId != null && template.userId != user.id)) throw ApiError.notFound("模板不存在");
        return template;
    }

    private Template defaultTemplate(Accounts.User user) {
        Template template = user.defaultTemplateId == null ? null : templates.get(user.defaultTemplateId);
        return template != null ? template : templates.get(1L);
    }

    private Map<String, Object> view(Template template, Accounts.User user) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", template.id);
        result.put("templateType", template.userId == null ? "system" : "user");
        result.put("userId", template.userId);
        result.put("sourceTemplateId", template.sourceTemplateId);
        result.put("name", template.name);
        result.put("description", template.description);
        result.put("prompt", template.prompt);
        result.put("promptFormat", "markdown");
        result.put("status", 1);
        result.put("isDefault", defaultTemplate(user).id == template.id ? 1 : 0);
        result.put("sortOrder", template.sortOrder);
        result.put("createTime", Call.time(template.createTime));
        result.put("updateTime", Call.time(template.updateTime));
        return result;
    }
}
