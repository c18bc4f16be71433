// Part of the stand-in alarm panel (see StandInPanel): the commands of the configuration screens.
// Users' numbered commands and the "cmd" of configuration writes are applied to the panel's state;
// a learn (tag, remote control) waits until present() stands for the device shown to the panel, or
// until the app cancels it.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

final class ConfigCommands {
    private final JsonObject state;
    /** The learn in progress: the user's index, the field it sets and the command that answers it. */
    private Integer learnIndex;
    private String learnField;
    private String learnCmd;

    ConfigCommands(JsonObject state) {
        this.state = state;
    }

    static boolean handles(int code) {
        return code >= 740 && code <= 787;
    }

    /** A numbered user command; null while a learn waits for its device. */
    JsonObject command(int code, JsonObject request) {
        int index = request.get("index").getAsInt();
        String arg2 = request.get("arg2").getAsString();
        JsonObject user = index == 0 ? loggedUser() : StandInPanel.find(state.getAsJsonArray("users"), index);
        JsonObject answer = StandInPanel.result(StandInPanel.RES_OK, Integer.toString(code));
        if (user == null) {
            answer.getAsJsonObject("command_res").addProperty("result", "1");
            return answer;
        }
        JsonObject change = new JsonObject();
        switch (code) {
            case 740: change.addProperty("desc", arg2); break;
            case 741: change.addProperty("password", "valid"); break;
            case 742: case 781: change.addProperty("padcode", "default"); break;
            case 743: case 782: change.addProperty("padcode", "none"); break;
            case 744: case 785: change.addProperty("rc_enabled", Integer.parseInt(arg2)); break;
            case 745: case 786:
                if (arg2.equals("1")) return learn(user, "tag_status", Integer.toString(code));
                change.addProperty("tag_status", 0);
                break;
            case 747: change.addProperty("ondemand_status", Integer.parseInt(arg2)); break;
            case 748: change.addProperty("padcode", "valid"); break;
            case 780: change.addProperty("enabled", Integer.parseInt(arg2)); break;
            case 783: change.addProperty("password", "default"); break;
            case 784: change.addProperty("password", "none"); break;
            case 787: learnIndex = null; return answer;
            default:
                answer.getAsJsonObject("command_res").addProperty("result", StandInPanel.RES_ERROR);
                return answer;
        }
        return apply(answer, user, change);
    }

    /**
     * Takes the "cmd" of each item of a configuration write, applies what it does to the item in
     * the state and puts the change in the item instead. False while a learn waits for its device.
     */
    boolean takeCommands(JsonObject config) {
        boolean answerNow = true;
        for (String list : new String[]{"rf_dev", "hs485", "rs485", "users"}) {
            JsonArray items = config.getAsJsonArray(list);
            if (items == null) continue;
            for (JsonElement element : items) {
                JsonObject item = element.getAsJsonObject();
                JsonElement cmd = item.remove("cmd");
                JsonObject current = StandInPanel.find(state.getAsJsonArray(list), item.get("index").getAsInt());
                if (cmd == null || current == null) continue;
                switch (cmd.getAsString()) {
                    case "test": item.add("test_res", current.get("signal")); break;
                    case "pos_rec": item.addProperty("antirem", 1); break;
                    case "pos_rem": item.addProperty("antirem", 0); break;
                    case "enable": item.addProperty("enabled", 1); break;
                    case "disable": item.addProperty("enabled", 0); break;
                    case "rep_rec": case "rep_rem": item.add("rep_dev_list", repeated(current, cmd.getAsString())); break;
                    case "set_rc": learn(current, "rc_status", "config"); answerNow = false; break;
                    case "del_rc": item.addProperty("rc_status", 0); break;
                    case "canc_rc": learnIndex = null; break;
                    default: break; // "sync": the panel already holds what was written
                }
            }
        }
        return answerNow;
    }

    boolean learning() {
        return learnIndex != null;
    }

    /** The device shown to the panel completes the learn in progress; its answer, or null. */
    JsonObject present() {
        if (learnIndex == null) return null;
        JsonObject user = StandInPanel.find(state.getAsJsonArray("users"), learnIndex);
        learnIndex = null;
        JsonObject change = new JsonObject();
        change.addProperty(learnField, 1);
        return apply(StandInPanel.result(StandInPanel.RES_OK, learnCmd), user, change);
    }

    private JsonObject learn(JsonObject user, String field, String cmd) {
        learnIndex = user.get("index").getAsInt();
        learnField = field;
        learnCmd = cmd;
        return null;
    }

    /** A repeater learns the first radio device it does not repeat yet, or forgets its last one. */
    private JsonArray repeated(JsonObject repeater, String cmd) {
        JsonArray list = repeater.has("rep_dev_list") ? repeater.getAsJsonArray("rep_dev_list").deepCopy() : new JsonArray();
        if (cmd.equals("rep_rem")) {
            if (list.size() > 0) list.remove(list.size() - 1);
            return list;
        }
        for (JsonElement element : state.getAsJsonArray("rf_dev")) {
            JsonObject device = element.getAsJsonObject();
            JsonPrimitive index = device.getAsJsonPrimitive("index");
            if (!"REP".equals(device.get("type").getAsString()) && !list.contains(index)) {
                list.add(index);
                break;
            }
        }
        return list;
    }

    private JsonObject loggedUser() {
        for (JsonElement element : state.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.has("logged") && user.get("logged").getAsInt() == 1) return user;
        }
        return null;
    }

    private static JsonObject apply(JsonObject answer, JsonObject user, JsonObject change) {
        for (Map.Entry<String, JsonElement> field : change.entrySet()) user.add(field.getKey(), field.getValue());
        change.add("index", user.get("index"));
        JsonArray users = new JsonArray();
        users.add(change);
        answer.add("users", users);
        return answer;
    }
}
