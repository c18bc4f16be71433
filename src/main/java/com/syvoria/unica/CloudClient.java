package com.syvoria.unica;

import android.os.AsyncTask;

import com.syvoria.proto.DeviceRequest;

import crypto.CredentialCodec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;

/**
 * Sends QR code registration and device association requests to the cloud server.
 */
public class CloudClient {
    /**
     * Called on the AsyncTask worker thread, once per request: response is null exactly when
     * message carries the error text.
     */
    interface CloudCallback {
        void onResult (String response, String endpoint, String message);
    }
    /** The cloud's address; a setting whose default is the code's host. */
    static String cloudHost = "https://cloud.example:44300/";
    private CloudCallback callback;
    private String sessionId;      /* session ID generated for the QR registration */

    public CloudClient(CloudCallback callback) {
        this.callback = callback;
    }
    public void sendAssociateQr(String systemID, String deviceID) {
        DeviceRequest request = new DeviceRequest();
        request.systemId = systemID;
        request.deviceId = deviceID;
        // Null until sendRegisterQr has run, so association reuses the session of the last
        // registration.
        request.sessionId = sessionId;
        String requestString = request.toJsonText();
        new NetTask(requestString, "device_associated_qrcode", callback).execute((Void)null);
    }
    /** Send the QR code to the Cloud. */
    public void sendRegisterQr(String qrCodeValue) {
        // Each registration starts a new session, and later association requests reuse it.
        sessionId = java.util.UUID.randomUUID().toString();
        DeviceRequest request = new DeviceRequest();
        request.qrcode = qrCodeValue;
        request.sessionId = sessionId;
        String lang = Locale.getDefault().getLanguage();
        // Only these four languages are mapped; every other locale language is sent as english.
        switch (lang) {
            case "it": lang = "italian"; break;     /* device's locale */
            case "es": lang = "spanish"; break;
            case "de": lang = "german"; break;
            case "fr": lang = "french"; break;
            default: lang = "english";         /* language is always lowercase */
        }
        request.language = lang;
        String requestString = request.toJsonText();
        new NetTask(requestString, "register_device_qrcode", callback).execute((Void)null);
    }
    /**
     * Network task with a caller-provided callback.
     * Posts a JSON request to a cloud endpoint and passes the response to the callback.
     */
    public class NetTask extends AsyncTask<Void, Void, Boolean> {
        private String endpoint;
        private CloudCallback callback;
        private final String requestBody;
        private final String url;

        /**
         * @param requestString     body to send to the endpoint
         * @param endpoint     cloud endpoint path appended to the base address
         * @param callback     response callback
         */
        NetTask(String requestString, String endpoint, CloudCallback callback) {
            this.endpoint = endpoint;
            url = cloudHost + endpoint;
            requestBody = requestString;
            this.callback = callback;
        }
        // Read all characters from a reader into a string.
        private String readAll(Reader reader) throws IOException {
            StringBuilder builder = new StringBuilder();
            while (true) {
                int iData = reader.read();
                if (iData == -1) break;
                builder.append((char) iData);
            }
            return builder.toString();
        }
        /** This is the task thread. */
        @Override
        protected Boolean doInBackground(Void ... params) {
            String responseString = "";
            try {
                // Exactly one callback per task: the response on success, or null plus the
                // exception text on failure.
                responseString = postJson(requestBody);
                if (callback != null) {
                    callback.onResult(responseString, endpoint, "");
                }
            } catch (IOException e) {
                if (callback != null) {
                    callback .onResult(null, endpoint, e.getMessage());
                }
            } catch (JSONException e) {
                if (callback != null) {
                    callback .onResult(null, endpoint, e.getMessage());
                }
            }
            // Always true; the outcome reaches the caller only through the callback.
            return true;
        }
        public String postJson(String requestBody) throws IOException, JSONException {
            URL obj = new URL(url);
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection(); // or you can use HttpURLConnection for HTTP
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setConnectTimeout(25000); // 25 seconds
            String cncd = "968WVZ5uhbaOmoIbn1cN6uoSxB/2+hO613ytkA==:85x1sT0w9ObJfd7V/ri3vNLaSv7OBaQDxYcPuA==";
            // The decoded value is sent as HTTP Basic credentials on every request.
            String encoded = CredentialCodec.decode(cncd);
            con.setRequestProperty("Authorization","Basic " + encoded); // here you are setting the `Authorization` field
            // Accept the host if the platform verifier accepts it, or if it matches the common name of the server certificate
            con.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    if (HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
                        return true;
                    }
                    try {
                        X509Certificate peerCertificate = (X509Certificate) session.getPeerCertificates()[0];
                        // Takes the first comma-separated field of the subject name, e.g.
                        // "CN=cloud.example, O=X" gives "CN=cloud.example"; the match is exact and
                        // case-sensitive.
                        String firstField = peerCertificate.getSubjectDN().getName().split(",")[0].trim();
                        if (firstField.startsWith("CN=") && hostname.equals(firstField.substring(3))) {
                            return true;
                        }
                    } catch (Exception e) {
                        // Any failure here, including a missing certificate, rejects the host.
                        e.printStackTrace();
                    }
                    return false;
                }
            });
            InputStream in = null;
            try {
                // Must be set before getOutputStream, which opens the connection.
                con.setSSLSocketFactory(ConnectTaskFragment.connection.buildCloudSocketFactory());
                OutputStream os = con.getOutputStream();
                os.write(requestBody.getBytes());
                os.close();
                // Sends the request; for an error status getInputStream throws, so the callback
                // receives null with the message.
                con.getResponseCode();
                in = con.getInputStream();
                // Decodes with the platform default charset, as getBytes above encodes with it.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                return readAll(reader);
            } catch (Exception e) {
                // the failure reaches the callback once, from doInBackground
                throw new IOException(e.getMessage(), e);

            } finally {
                if (in != null) {
                    in.close();            /* close the response stream */
                }
            }
        }
    }

    public String getSessionId() {
        return sessionId;
    }
}
