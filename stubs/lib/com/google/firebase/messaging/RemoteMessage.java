// Stand-in for Firebase's RemoteMessage (Firebase is not served): a message as it arrives in the
// messaging intent's extras. "from" is the sender, "gcm.n.*" keys carry the notification part
// (null when there are none, as for a data-only message), and the other keys are the data payload.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            if (key.equals("from") || key.startsWith("google.") || key.startsWith("gcm.")) continue;
            Object value = bundle.get(key);
            if (value instanceof String) data.put(key, (String) value);
        }
        return data;
    }

    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith("gcm.n.")) return new Notification(bundle);
        }
        return null;
    }

    /** The notification part of a message. */
    public static class Notification {
        private final String channelId;

        Notification(Bundle bundle) {
            channelId = bundle.getString("gcm.n.android_channel_id");
        }

        public String getChannelId() {
            return channelId;
        }
    }
}
