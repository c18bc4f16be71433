// Stand-in for the camera vendor's player SDK (com.lechange.opensdk), which no registry serves:
// only the members the app calls. It decodes no video: a playback asks the open API server of
// the current account (LCDeviceEngine) for the record, and when the server holds it, reports the
// play states the real player reports: began, the play time each second, finished at the record's
// end; a record the server doesn't hold, or a server error, gives a player failure (type 99).
package com.lechange.opensdk.media;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lechange.opensdk.listener.LCOpenSDK_EventListener;
import com.mm.android.deviceaddmodule.LCDeviceEngine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** One play window: a view in the given parent and the playback shown in it. */
public class LCOpenSDK_PlayWindow {
    private final Handler main = new Handler(Looper.getMainLooper());
    private View surface;
    private ViewGroup parent;
    private int index;
    private LCOpenSDK_EventListener listener = new LCOpenSDK_EventListener() {
    };
    /** increases with each playback, so the ticks of a stopped one end */
    private int session;
    private boolean paused;
    private boolean audio;
    private int speed = 1;
    private long positionSec;
    private long lengthSec;
    private long beginSec;

    public void initPlayWindow(Context context, ViewGroup parent, int index, boolean flag) {
        this.parent = parent;
        this.index = index;
        surface = new View(context);
        surface.setBackgroundColor(Color.BLACK);
        parent.addView(surface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void uninitPlayWindow() {
        session++;
        if (parent != null) parent.removeView(surface);
        parent = null;
    }

    public void setWindowListener(LCOpenSDK_EventListener listener) {
        this.listener = listener;
    }

    /** Taps on the window: one gives onControlClick, two onWindowDBClick. */
    public void openTouchListener() {
        final GestureDetector detector = new GestureDetector(surface.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                listener.onControlClick(index, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                listener.onWindowDBClick(index, e.getX(), e.getY());
                return true;
            }
        });
        surface.setOnTouchListener((v, event) -> detector.onTouchEvent(event));
    }

    public void setStreamCallback(int flag) {
    }

    public int playRtspPlayback(final LCOpenSDK_ParamDeviceRecord record) {
        final int id = ++session;
        paused = false;
        final String host = LCDeviceEngine.newInstance().openApiHost;
        new Thread(() -> {
            String failure = findRecord(host, record);
            main.post(() -> {
                if (id != session) return;
                if (failure != null) {
                    listener.onPlayerResult(index, failure, 99);
                    return;
                }
                beginSec = record.beginTime / 1000;
                lengthSec = (record.endTime - record.beginTime) / 1000;
                positionSec = 0;
                listener.onPlayBegan(index);
                tick(id);
            });
        }, "player").start();
        return 0;
    }

    /** Reports the position each second and the end of the record. */
    private void tick(final int id) {
        main.postDelayed(() -> {
            if (id != session) return;
            if (!paused) positionSec += speed;
            if (positionSec >= lengthSec) {
                session++;
                listener.onPlayFinished(index);
                return;
            }
            listener.onPlayerTime(index, beginSec + positionSec);
            tick(id);
        }, 1000);
    }

    public int stopRtspPlayback(boolean clear) {
        session++;
        return 0;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /** Moves to this many seconds after the record's start. */
    public void seek(long seconds) {
        positionSec = seconds;
    }

    public void setPlaySpeed(int speed) {
        this.speed = speed;
    }

    public int playAudio() {
        audio = true;
        return 0;
    }

    public int stopAudio() {
        audio = false;
        return 0;
    }

    /** null when the server holds the record, else the failure code. */
    private static String findRecord(String host, LCOpenSDK_ParamDeviceRecord record) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            JsonObject params = new JsonObject();
            params.addProperty("token", record.accessToken);
            params.addProperty("deviceId", record.deviceId);
            params.addProperty("channelId", Integer.toString(record.channel));
            params.addProperty("beginTime", format.format(record.beginTime));
            params.addProperty("endTime", format.format(record.endTime));
            params.addProperty("type", "All");
            params.addProperty("queryRange", "1-100");
            JsonObject body = new JsonObject();
            body.add("params", params);
            HttpURLConnection connection = (HttpURLConnection) new URL(host + "/openapi/queryLocalRecords").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(buffer);
            }
            JsonObject result = JsonParser.parseString(buffer.toString("UTF-8")).getAsJsonObject().getAsJsonObject("result");
            if (!"0".equals(result.get("code").getAsString())) return result.get("code").getAsString();
            JsonArray records = result.getAsJsonObject("data").getAsJsonArray("records");
            for (JsonElement found : records) {
                if (record.recordId.equals(found.getAsJsonObject().get("recordId").getAsString())) return null;
            }
            return "-1";
        } catch (Exception e) {
            return "-1";
        }
    }
}
