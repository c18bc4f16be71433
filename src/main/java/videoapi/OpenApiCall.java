/*
 * Sends one open API request and maps its reply. params turns a request entity into JSON
 * parameters and adds the token. post runs send on a new thread named after the method, then posts
 * either the mapped result or the thrown error to the main looper. send wraps the params with a
 * fresh system block and id, writes them, reads the whole reply, and checks result.code before
 * mapping.
 */
package videoapi;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mm.android.deviceaddmodule.LCDeviceEngine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * One open API request: POST {host}/openapi/{method} with the JSON envelope
 * {system, params (with the current account's token), id}, sent on a background thread. The reply
 * {result: {code, msg, data}} is mapped onto the response class (its "data" field) and handed to
 * the callback on the main thread; a code other than "0" becomes an error carrying msg.
 */
final class OpenApiCall {
    private static final Gson gson = new Gson();

    private OpenApiCall() {
    }

    /** Request parameters taken from an entity's request data, plus the token. */
    static JsonObject params(Object requestData) {
        // Gson serialises the entity's fields by name, so fields such as deviceId become parameter
        // keys. Default Gson leaves out fields that are null. The data must serialise to a JSON
        // object.
        JsonObject params = requestData == null ? new JsonObject() : gson.toJsonTree(requestData).getAsJsonObject();
        // The token is read from LCDeviceEngine at each call. It is added last, so it replaces any
        // token field taken from the data.
        params.addProperty("token", LCDeviceEngine.newInstance().accessToken);
        return params;
    }

    static <T> void post(final String method, final JsonObject params, final Class<T> responseType, final ResponseCallback<T> callback) {
        // The Handler is bound to the main looper, so both callbacks run on the main thread
        // whichever thread calls post.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // send either returns or throws, so the callback gets exactly one of onSuccess
                    // and onError.
                    final T response = send(method, params, responseType);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(response);
                        }
                    });
                } catch (final Throwable e) {
                    // Any Throwable goes to onError. That covers a network error, an HTTP error
                    // status, a non-"0" code and a parse failure.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        }, "openapi-" + method).start();
    }

    private static <T> T send(String method, JsonObject params, Class<T> responseType) throws Exception {
        JsonObject system = new JsonObject();
        system.addProperty("ver", "1.0");
        // The time is in epoch seconds; for example, 12345678 ms becomes 12345.
        system.addProperty("time", System.currentTimeMillis() / 1000);
        // The nonce and the envelope id are fresh random UUIDs for each request.
        system.addProperty("nonce", UUID.randomUUID().toString());
        JsonObject body = new JsonObject();
        body.add("system", system);
        body.add("params", params);
        body.addProperty("id", UUID.randomUUID().toString());

        HttpURLConnection connection = (HttpURLConnection) new URL(ApiClient.openApiHost + "/openapi/" + method).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Allows 10 s to connect and 30 s per read. A timeout throws and reaches onError.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Content-Type", "application/json");
        try {
            OutputStream os = connection.getOutputStream();
            os.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
            os.close();
            // For an HTTP error status, getInputStream throws, so such a failure surfaces before
            // any JSON is read.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            in.close();
            JsonObject result = JsonParser.parseString(buffer.toString("UTF-8")).getAsJsonObject().getAsJsonObject("result");
            JsonElement code = result.get("code");
            // A missing code counts as failure. The code is compared as a string, so both a
            // numeric 0 and "0" pass.
            if (code == null || !"0".equals(code.getAsString())) {
                JsonElement msg = result.get("msg");
                // When msg is missing or JSON null, the exception carries an empty message.
                throw new Exception(msg == null || msg.isJsonNull() ? "" : msg.getAsString());
            }
            // The whole result object is mapped, so the response class's data field takes
            // result.data. code and msg are dropped because the class has no fields for them.
            return gson.fromJson(result, responseType);
        } finally {
            // Runs on success and on every exception, so each request releases its connection.
            connection.disconnect();
        }
    }
}
