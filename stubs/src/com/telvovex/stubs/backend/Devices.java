// Part of the backend stand-in (see BackendServer): recorder cards bound to accounts, and OTA (firmware
// offered to cards that report an older version, the firmware download, upgrade progress reports).
package com.telvovex.stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Devices {
    private final BackendServer server;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<Long, Firmware> firmware = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> otaTasks = new LinkedHashMap<>();
    private long nextDeviceId = 1;
    private long nextFirmwareId = 1;
    private long nextOtaTaskId = 1;

    Devices(BackendServer server) {
        this.server = server;
    }

    private static final class Device {
        long id;
        String sn;
        Long ownerId;
        boolean chargeEnabled = true;
        final Map<String, Object> info = new LinkedHashMap<>();
    }

    private static final class Firmware {
        long id;
        String mcuType;
        String version;
        String fileName;
        byte[] image;
    }

    void register(BackendServer s) {
        s.route("POST", "v1/devices/bind", true, call -> {
            String sn = call.required("deviceSn", "设备序列号");
            Device device = device(sn);
            if (device.ownerId != null && device.ownerId != call.user.id) {
                throw ApiError.conflict(40904, "该设备已被其他用户绑定，请先在原账号解绑");
            }
            for (String field : new String[] {"cpuId", "deviceName", "bluetoothName", "deviceModel", "firmwareVersion",
                    "hardwareVersion", "macAddress"}) {
                String value = call.text(field);
                if (value != null && !value.isBlank()) device.info.put(field, value);
            }
            device.ownerId = call.user.id;
            return view(device);
        });
        s.route("POST", "v1/devices/unbind/([^/]+)", true, call -> {
            Device device = owned(call);
            String cpuId = call.text("cpuId");
            if (cpuId != null && device.info.get("cpuId") != null && !cpuId.equals(device.info.get("cpuId"))) {
                throw ApiError.badRequest(40015, "设备信息不一致，无法解绑");
            }
            device.ownerId = null;
            return null;
        });
        s.route("GET", "v1/devices/my", true, call -> {
            List<Map<String, Object>> mine = new ArrayList<>();
            for (Device device : devices.values()) {
                if (Long.valueOf(call.user.id).equals(device.ownerId)) mine.add(view(device));
            }
            return mine;
        });
        s.route("GET", "v1/devices/([^/]+)", true, call -> view(owned(call)));
        s.route("GET", "v1/ota/check", false, this::check);
        s.route("POST", "v1/ota/progress", false, call -> {
            Map<String, Object> task = otaTasks.get(parse(call.query.get("taskId")));
            if (task == null || !task.get("deviceId").equals(parse(call.query.get("deviceId")))) {
                throw ApiError.notFound("升级任务不存在");
            }
            long status = parse(call.query.get("status"));
            task.put("status", status);
            task.put("errorMsg", call.query.get("errorMsg"));
            if (status == 2) {
                Firmware image = firmware.get((Long) task.get("firmwareId"));
                for (Device device : devices.values()) {
                    if (device.id == (Long) task.get("deviceId")) device.info.put("firmwareVersion", image.version);
                }
            }
            server.log("OTA task " + task.get("id") + " status " + status
                    + (call.query.get("errorMsg") == null ? "" : ": " + call.query.get("errorMsg")));
            return null;
        });
    }

    private Object check(Call call) {
        String sn = call.query.get("deviceSn");
        if (sn == null || sn.isBlank()) throw ApiError.badRequest(40000, "设备序列号不能为空");
        Device device = device(sn);
        List<Map<String, Object>> items = new ArrayList<>();
        for (Firmware image : firmware.values()) {
            String current = call.query.get("94T".equals(image.mcuType) ? "mcu94tVersion" : "py032fVersion");
            if (current != null && compareVersions(image.version, current) <= 0) continue;
            Map<String, Object> task = new LinkedHashMap<>();
            task.put("id", nextOtaTaskId++);
            task.put("deviceId", device.id);
            task.put("firmwareId", image.id);
            task.put("status", 0);
            otaTasks.put((Long) task.get("id"), task);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("mcuType", image.mcuType);
            item.put("taskId", task.get("id"));
            item.put("otaDeviceId", device.id);
            item.put("firmwareId", image.id);
            item.put("version", image.version);
            item.put("downloadUrl", server.baseUrl() + "/firmware/" + image.id + "/" + image.fileName);
            item.put("md5", ObjectStorage.hex(ObjectStorage.digest("MD5", image.image)));
            item.put("fileSize", image.image.length);
            item.put("isMandatory", 0);
            item.put("releaseNotes", image.mcuType + " " + image.version);
            items.add(item);
        }
        return items;
    }

    void serveFirmware(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.split("/");
        Firmware image = parts.length >= 3 ? firmware.get(parse(parts[2])) : null;
        if (image == null) BackendServer.send(exchange, 404, "text/plain", "not found".getBytes());
        else BackendServer.send(exchange, 200, "application/octet-stream", image.image);
    }

    void seed(String sn, Long ownerId) {
        device(sn).ownerId = ownerId;
    }

    void setChargeEnabled(String sn, boolean enabled) {
        device(sn).chargeEnabled = enabled;
    }

    long addFirmware(String mcuType, String version, String fileName, byte[] image) {
        Firmware entry = new Firmware();
        entry.id = nextFirmwareId++;
        entry.mcuType = mcuType;
        entry.version = version;
        entry.fileName = fileName;
        entry.image = image;
        firmware.put(entry.id, entry);
        return entry.id;
    }

    int countOwnedBy(long userId) {
        int count = 0;
        for (Device device : devices.values()) {
            if (Long.valueOf(userId).equals(device.ownerId)) count++;
        }
        return count;
    }

    void releaseAll(long userId) {
        for (Device device : devices.values()) {
            if (Long.valueOf(userId).equals(device.ownerId)) device.ownerId = null;
        }
    }

    private Device device(String sn) {
        return devices.computeIfAbsent(sn, key -> {
            Device device = new Device();
            device.id = nextDeviceId++;
            device.sn = key;
            return device;
        });
    }

    private Device owned(Call call) {
        Device device = devices.get(java.net.URLDecoder.decode(call.path.group(1), java.nio.charset.StandardCharsets.UTF_8));
        if (device == null || !Long.valueOf(call.user.id).equals(device.ownerId)) throw ApiError.notFound("设备不存在或未绑定");
        return device;
    }

    private Map<String, Object> view(Device device) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", device.id);
        result.put("deviceSn", device.sn);
        result.putAll(device.info);
        result.remove("bluetoothName");
        result.put("status", 1);
        result.put("bindStatus", device.ownerId == null ? 0 : 1);
        result.put("customerId", device.ownerId);
        Accounts.User owner = device.ownerId == null ? null : server.accounts.users.get(device.ownerId);
        result.put("customerName", owner == null ? null : owner.nickname);
        result.put("chargeEnabled", device.chargeEnabled);
        return result;
    }

    private static int compareVersions(String a, String b) {
        String[] left = a.replaceAll("[^0-9.]", "").split("\\.");
        String[] right = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length && !left[i].isEmpty() ? Integer.parseInt(left[i]) : 0;
            int r = i < right.length && !right[i].isEmpty() ? Integer.parseInt(right[i]) : 0;
            if (l != r) return Integer.compare(l, r);
        }
        return 0;
    }

    private static long parse(String value) {
        try {
            return value == null ? -1 : Long.parseLong(value);
        } catch (NumberFormatException error) {
            return -1;
        }
    }
}
