// Part of the stand-in alarm panel (see StandInPanel): the system commands and the writes of the
// panel's general and communicator settings that need more than a plain merge into its state.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class PanelSettings {
    private final JsonObject state;

    PanelSettings(JsonObject state) {
        this.state = state;
    }

    private JsonObject system() {
        return state.getAsJsonObject("system");
    }

    /**
     * Numbered system commands (no item index): 1050 maintenance on/off, 1051 restart, 1052 siren
     * test. Returns the changed part of the system, or null for a code that is not one of these.
     */
    JsonObject command(int code, JsonObject request) {
        JsonObject change = new JsonObject();
        switch (code) {
            case 1050:
                change.addProperty("maintenance", Integer.parseInt(request.get("arg2").getAsString()));
                break;
            case 1051:
                change.addProperty("need_reboot", false);
                break;
            case 1052:
                // the sirens sound for their test; no setting changes
                return new JsonObject();
            default:
                return null;
        }
        for (String key : change.keySet()) system().add(key, change.get(key));
        return change;
    }

    /**
     * Takes the parts of a write that are requests rather than settings out of it: a surveillance
     * link test (system.surv.cmd) is carried out; the cloud's test notification
     * (system.cloud.notif_test) is only acknowledged. New recipient slots start from the panel's defaults.
     */
    void prepare(JsonObject config) {
        JsonObject system = config.getAsJsonObject("system");
        if (system != null && system.has("surv") && system.getAsJsonObject("surv").has("cmd")) {
            JsonObject surv = system.getAsJsonObject("surv");
            String test = surv.remove("cmd").getAsString();
            surv.addProperty(test, linkUp(test) ? "rx" : "error");
        }
        if (system != null && system.has("cloud")) system.getAsJsonObject("cloud").remove("notif_test");
        if (system != null && system.has("wifi")) wifi(system.getAsJsonObject("wifi"));
        JsonArray phone = config.getAsJsonArray("phone");
        if (phone != null) {
            for (JsonElement entry : phone) {
                JsonObject slot = entry.getAsJsonObject();
                if (find(state.getAsJsonArray("phone"), slot.get("index").getAsInt()) != null) continue;
                if (!slot.has("name")) slot.addProperty("name", "");
                if (!slot.has("num")) slot.addProperty("num", "");
                if (!slot.has("use")) slot.addProperty("use", "sms");
            }
        }
    }

    /**
     * A Wi-Fi write: the panel keeps the password to itself and reports it only as set; the panel is
     * connected while its Wi-Fi is on with a network chosen.
     */
    private void wifi(JsonObject write) {
        JsonObject wifi = system().getAsJsonObject("wifi");
        if (write.has("phrase")) {
            write.remove("phrase");
            write.addProperty("phrase_set", 1);
        }
        int enabled = (write.has("enabled") ? write : wifi).get("enabled").getAsInt();
        String ssid = (write.has("ssid") ? write : wifi).get("ssid").getAsString();
        write.addProperty("status", enabled == 1 && !ssid.isEmpty() ? "connected" : "none");
    }

    /** A link test reaches the other end when the panel has its address or number. */
    private boolean linkUp(String test) {
        JsonObject surv = system().getAsJsonObject("surv");
        String key = test.startsWith("pri_") ? "primary_addr" : test.startsWith("sec_") ? "secondary_addr"
                : test.startsWith("cid") ? "cid_phone" : "sms_data_phone";
        return surv.has(key) && !surv.get(key).getAsString().isEmpty();
    }

    private static JsonObject find(JsonArray list, int index) {
        if (list == null) return null;
        for (JsonElement element : list) {
            if (element.getAsJsonObject().get("index").getAsInt() == index) return element.getAsJsonObject();
        }
        return null;
    }
}
