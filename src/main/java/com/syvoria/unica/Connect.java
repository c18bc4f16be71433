package com.syvoria.unica;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.ConfigRequest;
import com.syvoria.proto.PanelConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Connection worker to one alarm panel. intMain runs on the ConnectTaskFragment's thread: it opens
 * the panel's socket on request, logs in with code, user and password, and reads the panel's JSON
 * messages (one per line) through a WrapperInputStream. Each message is merged by index into
 * ConnectTaskFragment.imageMessage on the UI thread, and the activity is told so it can refresh the
 * visible page. Commands go out as numbered messages, one JSON object per line.
 */
public class Connect {
    /** Port used when the device's address gives none ("host" rather than "host:port"). */
    static final int DEFAULT_PORT = 5000;
    /** How long a panel may take to answer a connection attempt. */
    static int connectTimeoutMs = 10000;
    /** Reconnect attempts before giving up, as counted in the "n/5" message. */
    static final int MAX_ATTEMPTS = 5;

    /**
     * Set by sendCommand; nothing in this class clears it.
     */
    static boolean dataSent;
    int Code;
    String Ip;
    String User;
    String Passwd;
    /**
     * Starts empty, so it is not null before Gm8Crypt has run.
     */
    String Pin = "";
    /**
     * UserBB and PasswdBB must end with the terminator jstrToC adds. open drops that last byte, so
     * a null or empty array throws there.
     */
    byte[] UserBB;
    byte[] PasswdBB;
    byte[] PinBB;
    int TokMode;
    /**
     * Retries made so far; reset to 0 by the first message of a connection and by fail.
     */
    int timeoutCount;
    int protocolVersion;
    /** Id of the photo asked of the panel and not yet arrived; 0 when none is pending. */
    int photoRequests;
    /** Area and mode of the last arm request (250), sent again when the user forces the arming. */
    String savedArea, savedMode;
    /** When the panel's clock was last reported (System.currentTimeMillis()). */
    long lastDateSync;
    /**
     * Main-thread handler: the timeout and every UI update run there, not on the worker thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /** Runs when the panel gave no answer in time: tries again up to MAX_ATTEMPTS, then gives up. */
    final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread. jDisconnect is synchronized against the worker's socket
            // setup and writes.
            jDisconnect();
            ConnectTaskFragment task = activity.getTask();
            // A first attempt plus five retries; the sixth timeout reports RES_TIMEOUT.
            if (timeoutCount < MAX_ATTEMPTS) {
                timeoutCount++;
                task.connectDevice(false);
            } else {
                fail(ResultCode.RES_TIMEOUT);
            }
        }
    };

    MainActivity activity;
    private final Context context;
    /**
     * Names become snake_case (phraseSet gives phrase_set). Nulls are left out, so a request
     * carries only the fields that were set.
     */
    private static final Gson REQUEST_GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    /**
     * Filled from the UI thread by sendCommand and drained by the worker only once logged in.
     */
    private final ConcurrentLinkedQueue<String> outbox = new ConcurrentLinkedQueue<>();
    /**
     * Bytes of the line not yet ended by a newline.
     */
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    /**
     * Volatile because the UI thread sets these while the worker loop reads them.
     */
    private volatile boolean running;
    private volatile boolean connectRequested;
    private volatile boolean disconnectRequested;
    private volatile boolean loggedIn;
    private Socket socket;
    private WrapperInputStream input;
    private OutputStream output;

    public Connect(Context appContext, MainActivity activity) {
        this.context = appContext;
        this.activity = activity;
    }

    /** Thread body: serves connect and disconnect requests and reads the panel until stopThread. */
    void intMain() {
        running = true;
        activity.getTask().setThreadReady(true);
        while (running) {
            // Disconnect is served before connect, so both requested in one pass end in a fresh
            // connection.
            if (disconnectRequested) {
                disconnectRequested = false;
                jDisconnect();
                activity.getTask().setConnectionStatus(ConnectionState.isNotConnected);
                post(new Runnable() {
                    @Override
                    public void run() {
                        activity.onPanelDisconnected();
                    }
                });
            }
            if (connectRequested) {
                connectRequested = false;
                open();
            }
            if (input != null) pump();
            try {
                // A request is seen within one 20 ms pause plus the time pump takes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the loop, and the socket is still closed below.
                break;
            }
        }
        jDisconnect();
        activity.getTask().setConnected(false);
    }

    void stopThread() {
        running = false;
    }

    void reqConn() {
        connectRequested = true;
    }

    void reqDisconn() {
        disconnectRequested = true;
    }

    /** Forgets what the last connection left behind. */
    void resetState() {
        // Commands queued for the old connection are dropped rather than sent on the next one.
        outbox.clear();
        line.reset();
        loggedIn = false;
    }

    /** Closes the socket at once. */
    synchronized void jDisconnect() {
        loggedIn = false;
        try {
            if (input != null) input.close();
            if (socket != null) socket.close();
        } catch (IOException e) {
        }
        // A failed close is ignored; the fields are cleared anyway, so input null marks the
        // connection as closed.
        input = null;
        output = null;
        socket = null;
    }

    /** The string as a NUL-terminated C string. */
    byte[] jstrToC(String s) {
        byte[] text = s.getBytes(StandardCharsets.UTF_8);
        // The extra byte stays 0 as the terminator: "ab" gives 3 bytes, the last one 0.
        byte[] c = new byte[text.length + 1];
        System.arraycopy(text, 0, c, 0, text.length);
        return c;
    }

    /** Takes the app PIN in use from PinBB. */
    void Gm8Crypt() {
        if (PinBB == null) return;
        // Stops at the first 0, or at the end of the array when there is none.
        int length = 0;
        while (length < PinBB.length && PinBB[length] != 0) length++;
        Pin = new String(PinBB, 0, length, StandardCharsets.UTF_8);
    }

    /**
     * Sends a configuration write to the connected panel. With showWait the standard wait dialog
     * stays up until the panel acknowledges (or the wait times out).
     */
    static void sendCommand(ConfigRequest request, MainActivity activity, boolean showWait) {
        dataSent = true;
        if (showWait) activity.sendCommand("", 0, false, 10000, null);
        JsonObject message = new JsonObject();
        // Sent as {"config": {...}} with snake_case names and no null fields.
        message.add("config", REQUEST_GSON.toJsonTree(request));
        // Only queued. It goes out once the panel has accepted the login, and resetState drops it.
        ConnectTaskFragment.connection.outbox.add(message.toString());
    }

    /** The family name of a panel model code ("IC464" is an Icon), or the code itself. */
    static String modelName(String model) {
        // Unknown prefixes return the code unchanged.
        if (model == null) return "";
        if (model.startsWith("IC")) return "Icon " + model;
        if (model.startsWith("DG")) return "Dogma " + model;
        if (model.startsWith("UN")) return "Unica " + model;
        return model;
    }

    /**
     * TLS for the cloud's REST calls: trusts the bundled CA and presents the app's client certificate,
     * the same certificates the cloud broker takes.
     */
    javax.net.ssl.SSLSocketFactory buildCloudSocketFactory() throws Exception {
        java.security.KeyStore trusted = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
        // An empty store holding only the bundled CA, so the platform's CAs are not trusted here.
        trusted.load(null, null);
        trusted.setCertificateEntry("ca", java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(context.getResources().openRawResource(R.raw.cubitca2069)));
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        java.security.KeyStore client = java.security.KeyStore.getInstance("PKCS12");
        client.load(context.getResources().openRawResource(R.raw.mysicep), "default".toCharArray());
        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(client, "default".toCharArray());
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider use its default.
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return tls.getSocketFactory();
    }

    /** Sends a numbered command; the panel answers with what changed. */
    void sendMessage(int code, String arg1, String arg2, int index, String action) {
        // Saved before queueing, so a forced arming can resend the same area and mode.
        if (code == 250) {
            savedArea = arg1;
            savedMode = arg2;
        }
        JsonObject message = new JsonObject();
        message.addProperty("code", code);
        message.addProperty("arg1", arg1);
        message.addProperty("arg2", arg2);
        message.addProperty("index", index);
        message.addProperty("action", action);
        outbox.add(message.toString());
    }

    private void open() {
        String host = Ip;
        int port = DEFAULT_PORT;
        int colon = Ip.lastIndexOf(':');
        if (colon > 0) {
            host = Ip.substring(0, colon);
            port = Integer.parseInt(Ip.substring(colon + 1));
        }
        // Armed before connecting, so one timer covers both the connect and the login answer;
        // received removes it at the first reply.
        handler.postDelayed(timeoutRunnable, connectTimeoutMs);
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), connectTimeoutMs);
            // Published under the lock, so jDisconnect on the main thread sees all three set or
            // all cleared.
            synchronized (this) {
                socket = s;
                output = s.getOutputStream();
                input = new WrapperInputStream(s.getInputStream());
            }
            JsonObject login = new JsonObject();
            login.addProperty("code", Code);
            login.addProperty("user", new String(UserBB, 0, UserBB.length - 1, StandardCharsets.UTF_8));
            login.addProperty("password", new String(PasswdBB, 0, PasswdBB.length - 1, StandardCharsets.UTF_8));
            JsonObject message = new JsonObject();
            message.add("login", login);
            // The login is written directly, because the outbox is held back until loggedIn.
            write(message.toString());
        } catch (SocketTimeoutException e) {
            // the timeout runnable retries
        } catch (NoRouteToHostException e) {
            // These failures are final: the timer is removed, so no retry follows.
            handler.removeCallbacks(timeoutRunnable);
            fail(ResultCode.RES_NO_ROUTE_TO_HOST);
        } catch (ConnectException e) {
            handler.removeCallbacks(timeoutRunnable);
            fail(ResultCode.RES_CANT_CONNECT);
        } catch (IOException | IllegalArgumentException e) {
            handler.removeCallbacks(timeoutRunnable);
            fail(ResultCode.RES_NETWORK_UNREACHABLE);
        }
    }

    private synchronized void write(String json) throws IOException {
        if (output == null) return;
        output.write((json + "\n").getBytes(StandardCharsets.UTF_8));
        output.flush();
    }

    /** Reads what has arrived, hands on every whole line and sends what is queued. */
    private void pump() {
        try {
            int b;
            while (input != null && (b = input.read()) != -1) take(b);
            // Commands stay in the outbox until the panel has accepted the login.
            if (loggedIn) {
                String json;
                while ((json = outbox.poll()) != null) write(json);
            }
        } catch (IOException e) {
            // what arrived before the socket closed is still handed on
            Byte b;
            // Bytes still held in the wrapper's buffer; & 0xFF turns each back into 0–255, as
            // read() returns.
            WrapperInputStream closed = input;
            while (closed != null && (b = closed.buffer.poll()) != null) take(b & 0xFF);
            // A null input means jDisconnect already ran, so no lost connection is reported.
            if (input == null) return;
            jDisconnect();
            post(new Runnable() {
                @Override
                public void run() {
                    fail(ResultCode.RES_NO_CONNECTION);
                }
            });
        }
    }

    private void take(int b) {
        // A newline ends a message and empty lines are skipped. Bytes are kept raw, so multi-byte
        // UTF-8 is decoded whole.
        if (b == '\n') {
            byte[] message = line.toByteArray();
            line.reset();
            if (message.length > 0) received(message);
        } else {
            line.write(b);
        }
    }

    private void received(byte[] json) {
        final PanelConfig message;
        try {
            // A line that cannot be parsed is dropped, and the connection stays up.
            message = PanelConfig.from(new ByteArrayInputStream(json));
        } catch (RuntimeException e) {
            return;
        }
        if (message == null) return;
        // Until logged in, each message is taken as the answer to the login.
        if (!loggedIn) {
            handler.removeCallbacks(timeoutRunnable);
            // A missing commandRes counts as RES_ERR_NO_MSG, and an unknown result code ends as
            // RES_ERROR.
            ResultCode result = message.commandRes == null ? ResultCode.RES_ERR_NO_MSG
                    : ResultCode.fromCode(Integer.parseInt(message.commandRes.result));
            if (result != ResultCode.RES_OK) {
                jDisconnect();
                fail(result == null ? ResultCode.RES_ERROR : result);
                return;
            }
            // Only protocol 10 and 11 are accepted; a message without protoVer passes.
            if (message.protoVer != null && message.protoVer != 10 && message.protoVer != 11) {
                jDisconnect();
                fail(ResultCode.RES_ERR_NOT_COMPATIBLE);
                return;
            }
            loggedIn = true;
        }
        // Merging and UI updates run on the main thread, so imageMessage is not changed by the
        // worker.
        post(new Runnable() {
            @Override
            public void run() {
                ConnectTaskFragment task = activity.getTask();
                if (task.getConnectionStatus() != ConnectionState.isConnected) {
                    // The first message of a connection resets the retry count.
                    timeoutCount = 0;
                    task.setConnectionStatus(ConnectionState.isConnected);
                }
                if (message.protoVer != null) protocolVersion = message.protoVer;
                if (message.system != null && message.system.dateTime != null && message.system.dateTime.time != null) {
                    lastDateSync = System.currentTimeMillis();
                }
                merge(message, ConnectTaskFragment.imageMessage);
                activity.onPanelMessage(message);
            }
        });
    }

    /** Ends a connection attempt with the message that the result code maps to. */
    private void fail(final ResultCode result) {
        post(new Runnable() {
            @Override
            public void run() {
                // fail can follow an error in open or in the worker; removing the timer here stops
                // a later retry.
                handler.removeCallbacks(timeoutRunnable);
                timeoutCount = 0;
                activity.getTask().setConnectionStatus(ConnectionState.isNotConnected);
                activity.onPanelFailed(context.getString(messageOf(result)));
            }
        });
    }

    /**
     * Codes not listed here, RES_OK included, map to the generic comWebFailed.
     */
    static int messageOf(ResultCode result) {
        switch (result) {
            case RES_ACCESS_DENIED:
                return R.string.errAccessDenied;
            case RES_TIMEOUT:
                return R.string.errConnTimeout;
            case RES_CANT_CONNECT:
            case RES_NO_ROUTE_TO_HOST:
            case RES_NETWORK_UNREACHABLE:
                return R.string.errCantConnect;
            case RES_ERR_NOT_COMPATIBLE:
                return R.string.errNotCompatible;
            case RES_NO_CONNECTION:
                return R.string.errConnLost;
            default:
                return R.string.comWebFailed;
        }
    }

    private void post(Runnable r) {
        handler.post(r);
    }

    /**
     * Copies every field the message carries into the target. Lists of items that have an index
     * are merged item by item, so a message with one zone changes that zone alone.
     */
    @SuppressWarnings("unchecked")
    static void merge(Object source, Object target) {
        // getFields returns public fields only, inherited ones included, so non-public fields are
        // never merged.
        for (Field field : source.getClass().getFields()) {
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
            try {
                Object value = field.get(source);
                // Null means the message did not carry the field, so the target keeps its value; a
                // field cannot be cleared this way.
                if (value == null) continue;
                Object current = field.get(target);
                // Lists are merged item by item only when their first element has an index; other
                // lists replace the target's list.
                if (value instanceof ArrayList && current instanceof ArrayList && indexOf(((ArrayList<?>) value)) != null) {
                    ArrayList<Object> list = (ArrayList<Object>) current;
                    for (Object item : (ArrayList<?>) value) {
                        Object existing = null;
                        // Linear search for each item; if the target holds a duplicate index, the
                        // last match wins.
                        for (Object old : list) {
                            if (indexOf(old).equals(indexOf(item))) existing = old;
                        }
                        // New indexes are appended, so the list follows arrival order, not index
                        // order. The message's own object is added.
                        if (existing == null) list.add(item);
                        else merge(item, existing);
                    }
                } else if (current != null && value.getClass().getName().startsWith(PanelConfig.class.getName() + "$")) {
                    // Nested PanelConfig classes are merged field by field; any other value
                    // replaces the old one.
                    merge(value, current);
                } else {
                    field.set(target, value);
                }
            } catch (IllegalAccessException e) {
                // every field merged here is public
            }
        }
    }

    /** The item's index field, or null for a list of plain values. */
    private static Object indexOf(Object item) {
        // A list of lists is judged by its first element; an empty list gives null and is replaced
        // whole.
        if (item instanceof ArrayList) {
            ArrayList<?> list = (ArrayList<?>) item;
            return list.isEmpty() ? null : indexOf(list.get(0));
        }
        try {
            // getField finds public fields only, so a non-public index counts as none.
            return item.getClass().getField("index").get(item);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
