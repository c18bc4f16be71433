/*
 * Drives the app's PushNotificationService with messaging intents under Robolectric and checks
 * three results: the notification posted under id 0, the per-device flag it leaves in shared
 * preferences, and what MainActivity shows when the notification's intent reaches it. push builds
 * and delivers a message, and posted reads the notification back. tap resolves the notification's
 * intent and hands it to the running activity, so a test needs its Host before it calls tap. Each
 * test assigns host at its own point, and tearDown closes it after every test.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.syvoria.polservicesecurity.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.playback.PlaybackFragment;
import standin.StandInOpenApi;
import videoapi.ApiClient;

/** Push notifications: the posted notification, the in-app broadcast and what a tap opens. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Built by each test: before the push in the first two tests, and from the notification's
     * intent in the third.
     */
    private Host host;

    @After
    public void tearDown() {
        host.close();
    }

    /** Delivers a message to the app's messaging service as the messaging system does. */
    private static void push(String... keysAndValues) {
        // The action and the "from" extra are those of a message delivered by Firebase Cloud
        // Messaging, so the service handles the remaining extras as the message's data payload.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender");
        // Arguments are taken in pairs, key then value, so push("intro", "Alarm") puts
        // intro=Alarm. An odd count throws ArrayIndexOutOfBoundsException on the last key, and no
        // arguments leave only "from".
        for (int i = 0; i < keysAndValues.length; i += 2) intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        // Creates the service and starts it with the intent (flags 0, start id 1), as the system
        // would on delivery.
        Robolectric.buildService(PushNotificationService.class, intent).create().startCommand(0, 1);
    }

    private Notification posted() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks the notification up by id 0 with no tag. The service must post under that id;
        // otherwise this returns null and the checks that follow fail.
        return shadowOf(manager).getNotification(0);
    }

    /** Taps the notification: its intent reaches the running MainActivity, the one instance of its task. */
    private void tap(Notification notification) {
        // The intent the PendingIntent was created with, which is what a tap would deliver.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        // Resolving the intent through the manifest and asserting a singleTask MainActivity is
        // what makes it correct to deliver it with newIntent to the existing controller instead of
        // building a new activity.
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertEquals(MainActivity.class.getName(), target.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode);
        host.controller.newIntent(intent);
        // Lets the work the new intent posts run, so the dialog or fragment it opens is in place
        // for the caller's checks.
        host.idle();
    }

    /**
     * The flag is kept per device slot, in the preferences file "device_data_" followed by the
     * slot number (slot 0 reads "device_data_0"), under "notification_mark". It reads false when
     * absent.
     */
    private boolean marked(int slot) {
        return host.activity.getSharedPreferences("device_data_" + slot, 0).getBoolean("notification_mark", false);
    }

    @Test
    public void anAlarmNotificationIsPostedFlagsItsDeviceAndOpensItsText() {
        Host.saveDevice(0, "Home", "127.0.0.1:5000", "1234", "admin", "1111");
        // Gives the device in slot 0 cloud id CL-0042, the value the push carries as "source", so
        // slot 0 is the device whose flag the test expects to be set.
        RuntimeEnvironment.getApplication().getSharedPreferences("device_data_0", 0).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.keyCloudIdDevice), "CL-0042").commit();
        host = new Host();
        // intro and body are expected as the notification's title and text; event_time is a
        // millisecond timestamp sent as a string.
        push("source", "CL-0042", "intro", "Alarm", "body", "Zone 3 alarm in House", "event_time", "1700000000000");

        Notification notification = posted();
        assertEquals("Alarm", shadowOf(notification).getContentTitle().toString());
        assertEquals("Zone 3 alarm in House", shadowOf(notification).getContentText().toString());
        assertEquals("mysicep_channel_app", notification.getChannelId());
        // The flag is read only after the host has idled, so work posted to the main looper has
        // run first.
        host.idle();
        assertTrue(marked(0));

        tap(notification);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Zone 3 alarm in House", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // opening the device clears its flag
        host.tapRow(0);
        assertFalse(marked(0));
    }

    @Test
    public void aCameraEventOpensItsPlaybackAtItsTimeAndChannel() throws Exception {
        StandInOpenApi api = new StandInOpenApi("stubs/openapi/openapi.json", 0);
        try {
            // Set before Host starts, so the app's open API requests go to this address.
            ApiClient.openApiHost = api.host();
            host = new Host();
            EmailVideo account = new EmailVideo();
            account.email = "anna@example.com";
            account.accid = "acc-anna";
            account.token = api.token();
            account.status = "OK";
            account.listrev = 1;
            account.listrevCache = -1;
            account.workList = new ArrayList<>();
            ConnectTaskFragment.accountStore.accounts.add(account);
            ConnectTaskFragment.accountStore.selectVideoDeviceList(0);
            // Waits, for at most 20000 ms, until the store knows the serial that the push then
            // names as its source; the push is sent only after that.
            assertTrue(host.waitFor(() -> ConnectTaskFragment.accountStore.getDeviceBean("6F0A1B2C3D") != null, 20000));

            // Expected trace: source 6F0A1B2C3D becomes video_device_sn, the "channel" 0 inside
            // the custom_data JSON becomes channell_id, and event_time 1764583200000 is passed on
            // unchanged as the long playback_time.
            push("source", "6F0A1B2C3D", "intro", "Motion", "body", "Garden: motion", "event_time", "1764583200000",
                    "custom_data", "{\"channel\": 0}");
            tap(posted());
            assertTrue(host.shown(Object.class) instanceof PlaybackFragment);
            Bundle args = host.shown(PlaybackFragment.class).getArguments();
            assertEquals("notification", args.getString("coming_from"));
            assertEquals("6F0A1B2C3D", args.getString("video_device_sn"));
            assertEquals(0, args.getInt("channell_id"));
            assertEquals(1764583200000L, args.getLong("playback_time"));
        } finally {
            // Closed in finally, so the server stops even when an assertion fails.
            api.close();
        }
    }

    @Test
    public void aNotificationWithoutItsFieldsStillShowsAndANewTokenIsFlagged() {
        // A message with no extras: no intro or body reach the service, yet a notification is
        // still posted, with a null title.
        push();
        Notification notification = posted();
        assertNull(shadowOf(notification).getContentTitle());
        // tapped while the app is not running: MainActivity starts with the notification's intent
        host = new Host(shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(host.shown(Object.class) instanceof DeviceListFragment);

        // NEW_TOKEN with a "token" extra is how Firebase messaging hands the service a new
        // registration token, through its onNewToken.
        Robolectric.buildService(PushNotificationService.class,
                new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t-2")).create().startCommand(0, 1);
        // The token change is flagged in the "device_data_" file, which has no slot number, under
        // "new_app_fcm_token".
        assertTrue(host.activity.getSharedPreferences("device_data_", 0).getBoolean("new_app_fcm_token", false));
    }
}
