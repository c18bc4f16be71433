/*
 * Handles Firebase Cloud Messaging callbacks. Each incoming message becomes a system notification
 * that opens MainActivity, and its data fields are also sent as an in-process local broadcast. The
 * notification intent and the broadcast carry the same six data keys, copied by putMessageData.
 * onCreate must run before onMessageReceived because it creates the broadcast manager. A token
 * refresh only sets a flag in the device_data_ preferences.
 */
package com.syvoria.unica;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.syvoria.polservicesecurity.R;

public class PushNotificationService extends FirebaseMessagingService{

    private LocalBroadcastManager broadcastManager;

    /**
     * Copies the data payload fields into extras; a key missing from the payload is stored as a
     * null extra.
     */
    private static void putMessageData(Intent intent, RemoteMessage message) {
        intent.putExtra("source", message.getData().get("source"));
        intent.putExtra("notification_id", message.getData().get("notification_id"));
        intent.putExtra("body", message.getData().get("body"));
        intent.putExtra("intro", message.getData().get("intro"));
        intent.putExtra("event_time", message.getData().get("event_time"));
        intent.putExtra("custom_data", message.getData().get("custom_data"));
    }

    private void sendNotification(RemoteMessage message) {

        Intent intent = new Intent(this, MainActivity.class);
        putMessageData(intent, message);
        // Marks the launch as coming from a newly arrived notification; the broadcast intent does
        // not carry this flag.
        intent.putExtra("new_arrive", 1);


        int pendingFlags;
        // API 31 and later require an explicit mutability flag. CANCEL_CURRENT replaces any
        // earlier pending intent with request code 0, so the extras always come from the newest
        // message.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;
        else
            pendingFlags = PendingIntent.FLAG_CANCEL_CURRENT;

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 ,intent, pendingFlags);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Uses the channel named in the notification payload when there is one, otherwise the
        // app's default channel id.
        String channelId = message.getNotification() == null ? null : message.getNotification().getChannelId();

        if(channelId != null){
            new StringBuilder().append("PushNotificationService sendNotification FOUND CHANNELID=").append(channelId);
        }else{
            channelId = "mysicep_channel_app";
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(message.getData().get("intro"))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setContentText(message.getData().get("body"));

        // Maximum priority
        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        //Add notification sound.

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The expanded view shows the full body text, which the collapsed view may cut short.
            NotificationCompat.BigTextStyle bs = new NotificationCompat.BigTextStyle();
            bs.bigText(message.getData().get("body"));
            builder.setStyle(bs);

            // On API 26 and later the sound belongs to the channel, so only the default vibration is set
            // here instead of a per-notification sound.
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }
        else{
            // Before API 26 the sound is set per notification: the default system sound for the
            // app channel, or the bundled notification_sound resource for any other channel id
            // from the payload.
            Uri path = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if(!channelId.equals("mysicep_channel_app")){
                path = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_sound);
            }
            builder.setSound(path);
        }

        // With the fixed id 0, each new notification replaces the one before it instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, builder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        sendNotification(message);
        // Receivers inside the app that are registered for this action on the local broadcast
        // manager get the same data fields.
        Intent intent = new Intent("com.syvoria.unica.intent.action.NEW_NOTIFICATION_BROADCAST");
        putMessageData(intent, message);

        broadcastManager.sendBroadcast(intent);

    }

    @Override
    public void onCreate(){
        // Must be set before any message arrives, because onMessageReceived uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s );
        // The token itself is not saved here; the flag only records that a new token was issued,
        // and commit writes it before returning.
        SharedPreferences settings = getApplicationContext().getSharedPreferences("device_data_", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("new_app_fcm_token", true);
        editor.commit();
    }
}
