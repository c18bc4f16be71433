// Stand-in for an alarm panel (a device, not rebuilt here). It listens on loopback and speaks the
// app's panel connection: it checks the code, user and password of the login against its data file
// (stubs/panel/panel.json), sends its configuration part by part and then end_data, applies numbered
// commands and configuration writes to its own state and answers with what changed.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

public class StandInPanel implements Closeable {
    /** Result codes of the login, as the app's ResultCode numbers them. */
    static final String RES_OK = "0";
    static final String RES_ACCESS_DENIED = "8";

    private final ServerSocket server;
    private final JsonObject data;
    /** The panel's configuration and state, as sent to the app. */
    public final JsonObject state;
    private final PanelSettings settings;

    public StandInPanel(String dataFile, int port) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        state = data.getAsJsonObject("config");
        settings = new PanelSettings(state);
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::serve, "stand-in panel");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public int code() {
        return data.get("code").getAsInt();
    }

    public String user() {
        return data.get("user").getAsString();
    }

    public String password() {
        return data.get("password").getAsString();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                session(client);
            } catch (IOException e) {
                // the client went away; wait for the next one
            }
        }
    }

    private void session(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        OutputStream out = client.getOutputStream();
        String line = in.readLine();
        if (line == null) return;
        JsonObject login = JsonParser.parseString(line).getAsJsonObject().getAsJsonObject("login");
        boolean allowed = login != null && login.get("code").getAsInt() == code()
                && login.get("user").getAsString().equals(user()) && login.get("password").getAsString().equals(password());
        JsonObject answer = result(allowed ? RES_OK : RES_ACCESS_DENIED, "login");
        if (!allowed) {
            send(out, answer);
            return;
        }
        synchronized (state) {
            answer.add("proto_ver", state.get("proto_ver"));
            answer.add("model", state.get("model"));
            send(out, answer);
            for (Map.Entry<String, JsonElement> part : state.entrySet()) {
                JsonObject message = new JsonObject();
                message.add(part.getKey(), part.getValue());
                send(out, message);
            }
        }
        JsonObject end = new JsonObject();
        end.addProperty("end_data", 1);
        send(out, end);
        while ((line = in.readLine()) != null) {
            JsonObject request = JsonParser.parseString(line).getAsJsonObject();
            synchronized (state) {
                send(out, request.has("config") ? write(request.getAsJsonObject("config")) : command(request));
            }
        }
    }

    private static void send(OutputStream out, JsonObject message) throws IOException {
        out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static JsonObject result(String result, String cmd) {
        JsonObject commandRes = new JsonObject();
        commandRes.addProperty("result", result);
        commandRes.addProperty("cmd", cmd);
        JsonObject message = new JsonObject();
        message.add("command_res", commandRes);
        return message;
    }

    /** Applies a numbered command to the state; the answer carries the item that changed. */
    private JsonObject command(JsonObject request) {
        int code = request.get("code").getAsInt();
        JsonObject system = settings.command(code, request.get("arg2").getAsString());
        if (system != null) {
            JsonObject answer = result(RES_OK, Integer.toString(code));
            if (system.size() > 0) answer.add("system", system);
            return answer;
        }
        int index = Integer.parseInt(request.get("arg1").getAsString());
        String arg2 = request.get("arg2").getAsString();
        String action = request.get("action").getAsString();
        JsonObject answer = result(RES_OK, Integer.toString(code));
        String list;
        JsonObject change = new JsonObject();
        switch (code) {
            case 250:
                list = "partitions";
                change.addProperty("armed", arg2.equals("2") ? "tot" : arg2.equals("1") ? "per" : "dis");
                break;
            case 251:
                list = "partitions";
                change.add("mem_alarm_list", new JsonArray());
                break;
            case 350:
                list = "zones";
                change.addProperty("enabled", Integer.parseInt(arg2));
                break;
            case 450:
                list = "rf_dev";
                change.addProperty("enabled", Integer.parseInt(arg2));
                break;
            case 650:
            case 661:
                list = code == 650 ? "outputs" : "motors";
                change.addProperty("status", Integer.parseInt(arg2));
                break;
            case 678:
                list = "scenarios";
                change.addProperty("status", action.equals("start") ? 1 : 0);
                change.addProperty("start_time", System.currentTimeMillis() / 1000);
                break;
            default:
                return answer;
        }
        JsonObject item = find(state.getAsJsonArray(list), index);
        if (item == null) {
            answer.getAsJsonObject("command_res").addProperty("result", "1");
            return answer;
        }
        change.addProperty("index", index);
        for (Map.Entry<String, JsonElement> field : change.entrySet()) item.add(field.getKey(), field.getValue());
        JsonArray changed = new JsonArray();
        changed.add(change);
        answer.add(list, changed);
        return answer;
    }

    /** Merges a configuration write into the state (list items by index) and echoes it. */
    private JsonObject write(JsonObject config) {
        settings.prepare(config);
        merge(config, state);
        JsonObject answer = result(RES_OK, "config");
        for (Map.Entry<String, JsonElement> part : config.entrySet()) answer.add(part.getKey(), part.getValue());
        return answer;
    }

    private static void merge(JsonObject source, JsonObject target) {
        for (Map.Entry<String, JsonElement> field : source.entrySet()) {
            JsonElement value = field.getValue();
            JsonElement current = target.get(field.getKey());
            if (value.isJsonObject() && current != null && current.isJsonObject()) {
                merge(value.getAsJsonObject(), current.getAsJsonObject());
            } else if (value.isJsonArray() && current != null && current.isJsonArray()
                    && value.getAsJsonArray().size() > 0 && value.getAsJsonArray().get(0).isJsonObject()
                    && value.getAsJsonArray().get(0).getAsJsonObject().has("index")) {
                for (JsonElement element : value.getAsJsonArray()) {
                    JsonObject item = element.getAsJsonObject();
                    JsonObject old = find(current.getAsJsonArray(), item.get("index").getAsInt());
                    if (old == null) current.getAsJsonArray().add(item);
                    else merge(item, old);
                }
            } else {
                target.add(field.getKey(), value);
            }
        }
    }

    private static JsonObject find(JsonArray list, int index) {
        if (list == null) return null;
        for (JsonElement element : list) {
            if (element.getAsJsonObject().get("index").getAsInt() == index) return element.getAsJsonObject();
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** Runs the panel alone: java standin.StandInPanel [data file] [port]. */
    public static void main(String[] args) throws Exception {
        StandInPanel panel = new StandInPanel(args.length > 0 ? args[0] : "stubs/panel/panel.json",
                args.length > 1 ? Integer.parseInt(args[1]) : 5000);
        System.out.println("stand-in panel on 127.0.0.1:" + panel.port() + ", code " + panel.code());
        Thread.currentThread().join();
    }
}
