// Stand-in for the cloud's REST service (no real cloud here) on a loopback HTTPS port, with the
// server certificate stubs/cloud/server.p12 signed by the app's test CA (src/main/res/raw/cubitca2069)
// and the app's client certificate required. It knows the panels of a data file (their "qrcode",
// "code", "cloud_id" and "model") and keeps the registrations from its requests:
// register_device_qrcode (qrcode, sessionId) registers a panel's QR code for the session and answers
// with the panel's systemId, deviceId and model; device_associated_qrcode (systemId, deviceId,
// sessionId) associates the device registered in that session.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StandInCloud implements Closeable {
    private final HttpsServer server;
    private final JsonObject panel;
    /** QR code registered in each session. */
    public final Map<String, String> registrations = Collections.synchronizedMap(new HashMap<>());
    /** Devices associated through their QR code. */
    public final Set<String> associated = Collections.synchronizedSet(new HashSet<>());

    public StandInCloud(String dataFile, int port) throws Exception {
        panel = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        char[] password = "default".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/cloud/server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (InputStream in = new FileInputStream("src/main/res/raw/cubitca2069")) {
            trusted.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                params.setNeedClientAuth(true);
            }
        });
        server.createContext("/register_device_qrcode", exchange -> answer(exchange, true));
        server.createContext("/device_associated_qrcode", exchange -> answer(exchange, false));
        server.start();
    }

    /** The base address the app's CloudClient.cloudHost is set to. */
    public String host() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String qrcode() {
        return panel.get("qrcode").getAsString();
    }

    private void answer(HttpExchange exchange, boolean register) throws IOException {
        JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String session = text(request, "sessionId");
        String systemId = panel.get("code").getAsString();
        String deviceId = panel.get("cloud_id").getAsString();
        JsonObject answer = new JsonObject();
        if (register && text(request, "qrcode").equals(qrcode()) && !session.isEmpty()) {
            registrations.put(session, qrcode());
            answer.addProperty("result", "OK");
            answer.addProperty("systemId", systemId);
            answer.addProperty("deviceId", deviceId);
            answer.addProperty("model", panel.get("model").getAsString());
        } else if (register) {
            answer.addProperty("result", "qrcode_not_found");
        } else if (qrcode().equals(registrations.get(session)) && text(request, "systemId").equals(systemId)
                && text(request, "deviceId").equals(deviceId)) {
            associated.add(deviceId);
            answer.addProperty("result", "OK");
        } else {
            answer.addProperty("result", "session_not_found");
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String text(JsonObject request, String key) {
        return request.has(key) ? request.get(key).getAsString() : "";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs the cloud alone from the project's root: java standin.StandInCloud [data file] [port]. */
    public static void main(String[] args) throws Exception {
        StandInCloud cloud = new StandInCloud(args.length > 0 ? args[0] : "stubs/panel/panel.json",
                args.length > 1 ? Integer.parseInt(args[1]) : 44300);
        System.out.println("stand-in cloud at " + cloud.host());
        Thread.currentThread().join();
    }
}
