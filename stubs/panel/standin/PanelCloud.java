// The cloud side of the stand-in panel (no real cloud here). It listens on the MQTT broker for the
// app's requests on cloud/<phone id> and answers on dev/<phone id>/<cmd>: "register" (panel code,
// one-time code, user and password) gives the panel's cloud id and keeps the phone as registered;
// "open_tunnel" (cloud id, or user and password) gives the address and code through which the panel
// is reached; "close_tunnel" closes it. Errors are the cloud's numeric codes.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class PanelCloud implements Closeable {
    static final int WRONG_PASSWORD = 431;
    static final int INVALID_OTP = 434;
    static final int UNKNOWN_PANEL = 420;
    static final int UNAUTHORIZED_DEVICE = 435;

    private final StandInPanel panel;
    private final MqttAsyncClient client;
    /** Phones registered with the panel's one-time code. */
    public final Set<String> registered = Collections.synchronizedSet(new HashSet<>());
    /** Phones with an open tunnel to the panel. */
    public final Set<String> tunnels = Collections.synchronizedSet(new HashSet<>());

    PanelCloud(StandInPanel panel, String brokerUri) throws MqttException {
        this.panel = panel;
        client = new MqttAsyncClient(brokerUri, "panel-" + panel.cloudId(), new MemoryPersistence());
        client.connect().waitForCompletion(5000);
        client.subscribe("cloud/+", 1, (topic, message) -> answer(topic.substring("cloud/".length()),
                JsonParser.parseString(new String(message.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject()));
    }

    private void answer(String phone, JsonObject request) throws MqttException {
        String cmd = request.get("cmd").getAsString();
        JsonObject answer = new JsonObject();
        answer.addProperty("cmd", cmd);
        int result = 0;
        switch (cmd) {
            case "register":
                if (!text(request, "code").equals(Integer.toString(panel.code()))) result = UNKNOWN_PANEL;
                else if (!text(request, "otp").equals(panel.otp())) result = INVALID_OTP;
                else if (!loginMatches(request)) result = WRONG_PASSWORD;
                else {
                    registered.add(phone);
                    answer.addProperty("id_device", panel.cloudId());
                }
                break;
            case "open_tunnel":
                // a Cloud device is known by its cloud id once registered, a Tunnel device by its login
                String id = text(request, "id_device");
                if (id.isEmpty() ? !loginMatches(request) : !(id.equals(panel.cloudId()) && registered.contains(phone))) {
                    result = UNAUTHORIZED_DEVICE;
                } else {
                    tunnels.add(phone);
                    answer.addProperty("id_device", panel.cloudId());
                    answer.addProperty("address", "127.0.0.1:" + panel.port());
                    answer.addProperty("code", panel.code());
                }
                break;
            case "close_tunnel":
                tunnels.remove(phone);
                return;
            default:
                return;
        }
        answer.addProperty("result", result);
        client.publish("dev/" + phone + "/" + cmd, new MqttMessage(answer.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private boolean loginMatches(JsonObject request) {
        return text(request, "user").equals(panel.user()) && text(request, "password").equals(panel.password());
    }

    private static String text(JsonObject request, String key) {
        return request.has(key) ? request.get(key).getAsString() : "";
    }

    @Override
    public void close() {
        try {
            client.disconnect().waitForCompletion(2000);
            client.close();
        } catch (MqttException e) {
            // the broker is gone already
        }
    }
}
