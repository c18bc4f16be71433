// Stand-in for the camera service's open API (a cloud server, not had here). It listens on loopback
// for POST /openapi/<method> with the envelope {system, params, id} and answers
// {result: {code, msg, data}}. Its state comes from a data file (stubs/openapi/openapi.json): the
// accounts by token, their cameras with channels, SD card, record plan, alarm parameters, time zone
// and records. Each method is answered from that state, and each write changes it.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class StandInOpenApi implements Closeable {
    static final String NO_STORAGE = "The device has no storage medium.";

    private final HttpServer server;
    /** accounts: [{token, devices: [...]}] */
    public final JsonObject state;

    public StandInOpenApi(String dataFile, int port) throws IOException {
        state = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/openapi/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port, the app's open API host */
    public String host() {
        return "http://127.0.0.1:" + port();
    }

    /** The first account's token. */
    public String token() {
        return state.getAsJsonArray("accounts").get(0).getAsJsonObject().get("token").getAsString();
    }

    /** The first account's email. */
    public String email() {
        return state.getAsJsonArray("accounts").get(0).getAsJsonObject().get("email").getAsString();
    }

    /** A camera of any account, as kept in the state; null when no account has it. */
    public synchronized JsonObject device(String deviceId) {
        for (JsonElement account : state.getAsJsonArray("accounts")) {
            JsonObject found = find(account.getAsJsonObject().getAsJsonArray("devices"), "deviceId", deviceId);
            if (found != null) return found;
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/openapi/".length());
        JsonObject reply = new JsonObject();
        JsonObject result = new JsonObject();
        try {
            JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject data;
            synchronized (this) {
                data = answer(method, request.getAsJsonObject("params"));
            }
            result.addProperty("code", "0");
            result.addProperty("msg", "Operation is successful.");
            result.add("data", data);
            if (request.has("id")) reply.add("id", request.get("id"));
        } catch (ApiError e) {
            result.addProperty("code", e.code);
            result.addProperty("msg", e.getMessage());
        } catch (RuntimeException e) {
            result.addProperty("code", "SN1001");
            result.addProperty("msg", "Invalid request: " + e.getMessage());
        }
        reply.add("result", result);
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(String method, JsonObject params) throws ApiError {
        JsonObject account = null;
        for (JsonElement candidate : state.getAsJsonArray("accounts")) {
            if (candidate.getAsJsonObject().get("token").getAsString().equals(string(params, "token"))) account = candidate.getAsJsonObject();
        }
        if (account == null) {
            // a token the key server gave a newly registered account: an account with no cameras yet
            account = new JsonObject();
            account.addProperty("token", string(params, "token"));
            account.add("devices", new JsonArray());
            state.getAsJsonArray("accounts").add(account);
        }
        JsonArray devices = account.getAsJsonArray("devices");
        JsonObject data = new JsonObject();
        if (method.equals("listDeviceDetailsByPage")) {
            int page = params.get("page").getAsInt();
            int size = params.get("pageSize").getAsInt();
            JsonArray list = new JsonArray();
            for (int i = (page - 1) * size; i < Math.min(devices.size(), page * size); i++) {
                JsonObject device = devices.get(i).getAsJsonObject();
                JsonObject item = new JsonObject();
                for (String key : new String[]{"deviceId", "name", "deviceModel", "catalog", "version", "channels"}) item.add(key, device.get(key));
                list.add(item);
            }
            data.addProperty("count", devices.size());
            data.add("deviceList", list);
            return data;
        }
        if (method.equals("deviceVersionList")) {
            JsonArray list = new JsonArray();
            for (String id : string(params, "deviceIds").split(",")) {
                JsonObject device = device(devices, id);
                JsonObject item = new JsonObject();
                item.addProperty("deviceId", id);
                item.add("version", device.get("version"));
                if (device.has("upgrade")) item.add("upgradeInfo", device.get("upgrade"));
                list.add(item);
            }
            data.add("deviceVersionList", list);
            return data;
        }
        JsonObject device = device(devices, string(params, "deviceId"));
        switch (method) {
            case "unBindDevice":
                devices.remove(device);
                break;
            case "modifyDeviceName":
                if (string(params, "channelId").isEmpty()) {
                    device.add("name", params.get("name"));
                } else {
                    JsonObject channel = find(device.getAsJsonArray("channels"), "channelId", string(params, "channelId"));
                    if (channel == null) throw new ApiError("DV1005", "The channel does not exist.");
                    channel.add("channelName", params.get("name"));
                }
                break;
            case "deviceSdcardStatus":
                data.add("status", sdCard(device));
                break;
            case "deviceStorage":
                sdCard(device);
                data.add("usedBytes", device.get("usedBytes"));
                data.add("totalBytes", device.get("totalBytes"));
                break;
            case "recoverSDCard":
                sdCard(device);
                device.add("records", new JsonArray());
                device.addProperty("usedBytes", 0);
                data.addProperty("result", "start-recover");
                break;
            case "upgradeDevice":
                if (!device.has("upgrade")) throw new ApiError("DV1030", "The firmware is up to date.");
                device.add("version", device.remove("upgrade").getAsJsonObject().get("version"));
                break;
            case "frameReverseStatus":
                data.add("direction", device.get("direction"));
                break;
            case "modifyFrameReverseStatus":
                device.addProperty("direction", oneOf(params, "direction", "normal", "reverse"));
                break;
            case "breathingLightStatus":
                data.add("status", device.get("light"));
                break;
            case "modifyBreathingLight":
                device.addProperty("light", oneOf(params, "status", "on", "off"));
                break;
            case "queryLocalRecordPlan":
                data.add("channelId", params.get("channelId"));
                data.add("rules", device.get("rules"));
                break;
            case "setLocalRecordPlanRules":
                device.add("rules", params.getAsJsonArray("rules"));
                break;
            case "getDeviceAlarmParam":
                if (!device.has("sensitive")) throw new ApiError("OP1008", "The device does not support motion detection.");
                data.add("sensitive", device.get("sensitive"));
                data.add("threshold", device.get("threshold"));
                break;
            case "setDeviceAlarmSensitivity":
                int sensitive = params.get("sensitive").getAsInt();
                if (sensitive < 0 || sensitive > 100) throw new ApiError("OP1009", "The sensitivity must be 0 to 100.");
                device.addProperty("sensitive", sensitive);
                device.add("threshold", params.get("threshold"));
                break;
            case "restartDevice":
                device.addProperty("restarts", device.has("restarts") ? device.get("restarts").getAsInt() + 1 : 1);
                data.addProperty("result", "restarting");
                break;
            case "timeZoneQueryByWeek":
                for (String key : new String[]{"areaIndex", "beginSunTime", "endSunTime"}) data.add(key, device.get(key));
                break;
            case "timeZoneConfigByWeek":
                for (String key : new String[]{"areaIndex", "timeZone", "beginSunTime", "endSunTime"}) device.add(key, params.get(key));
                break;
            case "queryLocalRecords":
                data.add("records", records(device, params));
                break;
            default:
                throw new ApiError("SN1002", "Unknown method " + method + ".");
        }
        return data;
    }

    /** The records of the channel that overlap the time range, oldest first, within queryRange ("1-100"). */
    private static JsonArray records(JsonObject device, JsonObject params) {
        String begin = string(params, "beginTime");
        String end = string(params, "endTime");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : device.getAsJsonArray("records")) {
            JsonObject record = element.getAsJsonObject();
            if (string(record, "channelID").equals(string(params, "channelId"))
                    && string(record, "beginTime").compareTo(end) < 0 && string(record, "endTime").compareTo(begin) > 0) {
                found.add(record);
            }
        }
        found.sort((a, b) -> string(a, "beginTime").compareTo(string(b, "beginTime")));
        String[] range = string(params, "queryRange").split("-");
        JsonArray list = new JsonArray();
        for (int i = Integer.parseInt(range[0]) - 1; i < Math.min(found.size(), Integer.parseInt(range[1])); i++) list.add(found.get(i));
        return list;
    }

    private static JsonElement sdCard(JsonObject device) throws ApiError {
        if (!device.has("sdcard")) throw new ApiError("DV1049", NO_STORAGE);
        return device.get("sdcard");
    }

    private static String oneOf(JsonObject params, String key, String... allowed) throws ApiError {
        String value = string(params, key);
        for (String candidate : allowed) if (candidate.equals(value)) return value;
        throw new ApiError("OP1009", "Invalid " + key + ".");
    }

    private static JsonObject device(JsonArray devices, String deviceId) throws ApiError {
        JsonObject device = find(devices, "deviceId", deviceId);
        if (device == null) throw new ApiError("DV1002", "The device is not bound to this account.");
        return device;
    }

    private static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement element : list) {
            if (string(element.getAsJsonObject(), key).equals(value)) return element.getAsJsonObject();
        }
        return null;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs alone: java standin.StandInOpenApi stubs/openapi/openapi.json 8443 */
    public static void main(String[] args) throws Exception {
        StandInOpenApi api = new StandInOpenApi(args[0], Integer.parseInt(args[1]));
        System.out.println("open API stand-in on " + api.host());
    }

    static class ApiError extends Exception {
        final String code;

        ApiError(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
