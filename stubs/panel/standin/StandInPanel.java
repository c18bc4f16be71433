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
import java.util.HashMap;
import java.util.Map;

public class StandInPanel implements Closeable {
    /** Result codes of the login, as the app's ResultCode numbers them. */
    static final String RES_OK = "0";
    static final String RES_ACCESS_DENIED = "8";
    static final String RES_ERROR = "1";
    /** Seconds the panel waits for an arming held back by open zones to be forced. */
    public static final int FORCE_WAIT = 30;

    private final ServerSocket server;
    private final JsonObject data;
    /** The panel's configuration and state, as sent to the app. */
    public final JsonObject state;
    private final HistoryPhotos media;
    /** Areas whose arming is held back for open zones: when the wait for the force ends (ms). */
    private final Map<Integer, Long> forceUntil = new HashMap<>();
    private final ConfigCommands config;
    /** Where the connected app is answered. */
    private OutputStream app;
    private final PanelSettings settings;

    public StandInPanel(String dataFile, int port) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        state = data.getAsJsonObject("config");
        settings = new PanelSettings(state);
        media = new HistoryPhotos(data, Paths.get(dataFile).toAbsolutePath().getParent());
        config = new ConfigCommands(state);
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
            app = out;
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
                if (!media.answer(request, out)) {
                    answer = request.has("config") ? write(request.getAsJsonObject("config")) : command(request);
                    if (answer != null) send(out, answer);
                }
            }
        }
    }

    static void send(OutputStream out, JsonObject message) throws IOException {
        out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** A device is shown to the panel (a tag, a remote control's key): the learn in progress ends. */
    public void present() throws IOException {
        synchronized (state) {
            JsonObject answer = config.present();
            if (answer != null && app != null) send(app, answer);
        }
    }

    /** True while a learn waits for its device. */
    public boolean learning() {
        synchronized (state) {
            return config.learning();
        }
    }

    static JsonObject result(String result, String cmd) {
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
        JsonObject settingsChange = settings.command(code, request);
        if (settingsChange != null) {
            JsonObject answer = result(RES_OK, Integer.toString(code));
            if (settingsChange.size() > 0) answer.add("system", settingsChange);
            return answer;
        }
        if (ConfigCommands.handles(code)) return config.command(code, request);
        int index = Integer.parseInt(request.get("arg1").getAsString());
        String arg2 = request.get("arg2").getAsString();
        String action = request.get("action").getAsString();
        JsonObject answer = result(RES_OK, Integer.toString(code));
        String list;
        JsonObject change = new JsonObject();
        switch (code) {
            case 250:
                list = "partitions";
                JsonObject area = find(state.getAsJsonArray(list), index);
                Long until = forceUntil.remove(index);
                boolean forced = until != null && until > System.currentTimeMillis();
                if (!arg2.equals("0") && !forced && area != null && area.has("alarmed_zones") && area.get("alarmed_zones").getAsInt() == 1) {
                    // open zones hold the arming back: the app may force it within FORCE_WAIT seconds
                    forceUntil.put(index, System.currentTimeMillis() + FORCE_WAIT * 1000L);
                    change.addProperty("force_arm", FORCE_WAIT);
                    JsonObject system = new JsonObject();
                    system.add("infos_force", state.getAsJsonObject("system").get("infos_force"));
                    answer.add("system", system);
                    break;
                }
                change.addProperty("armed", arg2.equals("2") ? "tot" : arg2.equals("1") ? "per" : "dis");
                if (until != null) change.addProperty("force_arm", 0);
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
            case 671:
            case 684:
                // a programmed event or smoke generator started
                list = code == 671 ? "prog_events" : "smoke_dev";
                change.addProperty("status", 1);
                break;
            case 678:
                list = "scenarios";
                change.addProperty("status", action.equals("start") ? 1 : 0);
                change.addProperty("start_time", System.currentTimeMillis() / 1000);
                break;
            default:
                // a command this panel does not know is refused
                answer.getAsJsonObject("command_res").addProperty("result", RES_ERROR);
                return answer;
        }
        JsonObject item = find(state.getAsJsonArray(list), index);
        if (item == null || code == 650 && item.has("enabled") && item.get("enabled").getAsInt() == 0) {
            // no such item, or an output that is not enabled for commands
            answer.getAsJsonObject("command_res").addProperty("result", RES_ERROR);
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
        if (!this.config.takeCommands(config)) return null;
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

    static JsonObject find(JsonArray list, int index) {
        if (list == null) return null;
        for (JsonElement element : list) {
            if (element.getAsJsonObject().get("index").getAsInt() == index) return element.getAsJsonObject();
        }
        return null;
    }

    public String cloudId() {
        return data.get("cloud_id").getAsString();
    }

    public String otp() {
        return data.get("otp").getAsString();
    }

    /** The panel's cloud side, once joinCloud has connected it to a broker. */
    public PanelCloud cloud;

    /** Connects the panel to the cloud broker at brokerUri, where the app's cloud requests arrive. */
    public void joinCloud(String brokerUri) throws Exception {
        cloud = new PanelCloud(this, brokerUri);
    }

    @Override
    public void close() throws IOException {
        if (cloud != null) cloud.close();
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
