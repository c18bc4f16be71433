package com.syvoria.unica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import io.moquette.broker.Server;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Properties;

/**
 * The cloud broker (moquette) on a loopback port, and what the host lacks for the app to reach it:
 * Robolectric starts no service, so the paho MqttService the app binds to is created here, and the
 * phone gets an id (the MQTT client id and the app's cloud topics).
 */
class Broker {
    static final String PHONE_ID = "phone-1";
    final Server server = new Server();
    final int port;

    Broker() throws IOException {
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        // Port 0 asks the system for a free port. The socket is closed at once so that moquette
        // can bind the same number.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        config.setProperty("port", Integer.toString(port));
        config.setProperty("websocket_port", "disabled");
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        server.startServer(config);
        // The service must be bound before the app starts, because Robolectric would otherwise
        // leave the app's bind unanswered.
        serveMqttService();
        // The app reads the broker address from this static field, so it is set only once the
        // broker and the service are up.
        MainActivity.brokerUri = uri();
    }

    String uri() {
        return "tcp://127.0.0.1:" + port;
    }

    /** Binds the app's MqttAndroidClient to a running paho MqttService and sets the phone id. */
    static void serveMqttService() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, PHONE_ID);
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), service.onBind(new Intent()));
    }

    void close() {
        // Cleared so that a later test without a broker does not reach for this stopped one.
        MainActivity.brokerUri = "";
        server.stopServer();
    }
}
