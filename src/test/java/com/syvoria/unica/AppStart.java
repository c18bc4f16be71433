package com.syvoria.unica;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvoria.polservicesecurity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInKeymaster;
import standin.StandInOpenApi;
import standin.StandInPanel;

/**
 * The start: runs MainActivity in its host, prints the visible texts and writes target/screenshot.png.
 * With -Dpanel=stubs/panel/panel.json it first starts the stand-in panel, saves a device that points
 * at it, taps that device and shows the panel's home page once the configuration has arrived.
 * With -Dkeymaster=stubs/keymaster/keymaster.json it starts the stand-in key server, points the
 * app's key server settings at it and (without a panel) opens Settings from the device list.
 * With -Dopenapi=stubs/openapi/openapi.json it starts the camera open API stand-in, points the app
 * at it and gives a video account the token of the data file's first account: its cameras load
 * into the device list.
 * With -Dcloud=true as well the device is a Cloud one: the moquette broker starts on loopback, the
 * panel joins it as its cloud side, and the device registers with the panel's one-time code and
 * connects through the cloud tunnel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // An empty property means that server is not started.
        String panelFile = System.getProperty("panel", "");
        // Port 0 lets each server bind any free port.
        StandInPanel panel = panelFile.isEmpty() ? null : new StandInPanel(panelFile, 0);
        String keymasterFile = System.getProperty("keymaster", "");
        StandInKeymaster keymaster = keymasterFile.isEmpty() ? null : new StandInKeymaster(keymasterFile, 0);
        if (keymaster != null) {
            AlarmHandler.keymasterUrl = keymaster.url();
            AccountStore.keymasterHost = "http://127.0.0.1:" + keymaster.port();
        }
        // Cloud needs a panel, so -Dcloud alone does nothing.
        boolean cloud = panel != null && Boolean.getBoolean("cloud");
        Broker broker = cloud ? new Broker() : null;
        if (cloud) panel.joinCloud(broker.uri());
        if (panel != null) {
            android.content.Context context = RuntimeEnvironment.getApplication();
            // Committed before the activity is built, so it finds this device already saved.
            context.getSharedPreferences("device_data_0", 0).edit()
                    .putString(context.getString(R.string.keyDeviceName), "Stand-in panel")
                    .putString(context.getString(R.string.keyModel), "Unica")
                    .putString(context.getString(R.string.keyCommunication), cloud ? "Cloud" : "Web")
                    .putString(context.getString(R.string.keyIP), "127.0.0.1:" + panel.port())
                    .putString(context.getString(R.string.keyCode), Integer.toString(panel.code()))
                    .putString(context.getString(R.string.keyUser), panel.user())
                    .putString(context.getString(R.string.keyPassword), panel.password()).commit();
        }
        String openApiFile = System.getProperty("openapi", "");
        StandInOpenApi openApi = openApiFile.isEmpty() ? null : new StandInOpenApi(openApiFile, 0);
        // Set before the activity starts, so its first camera calls already go here.
        if (openApi != null) videoapi.ApiClient.openApiHost = openApi.host();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        if (openApi != null) {
            EmailVideo account = new EmailVideo();
            account.email = openApi.email();
            account.accid = "stand-in";
            account.token = openApi.token();
            account.status = "OK";
            account.isAddcam = 1;
            account.isAdduser = 1;
            account.listrevCache = -1;
            account.workList = new java.util.ArrayList<>();
            ConnectTaskFragment.accountStore.accounts.add(account);
            ConnectTaskFragment.accountStore.selectVideoDeviceList(0);
            // Polls at most 200 times 50 ms, about 10 s, until loadIndex is back to -1. Running
            // out does not fail the run.
            for (int i = 0; i < 200 && ConnectTaskFragment.accountStore.loadIndex != -1; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        if (cloud) {
            // editIndex 0 is the device saved above in device_data_0.
            ConnectTaskFragment.editIndex = 0;
            activity.registerCloud(panel.otp(), panel.user(), panel.password());
            android.content.SharedPreferences prefs = activity.getSharedPreferences("device_data_0", 0);
            // Waits at most about 10 s for the cloud id to be saved.
            for (int i = 0; i < 200 && prefs.getString(activity.getString(R.string.keyCloudIdDevice), "").isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        if (panel != null) {
            activity.selectDevice(0);
            // Stops once the configuration download is REQUESTED, or after about 10 s.
            for (int i = 0; i < 200 && activity.configDownloadState != RequestState.REQUESTED; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } else if (keymaster != null) {
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Measured and laid out at 1080 x 1920, so the screenshot always has phone size whatever
        // the window is.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
        activity.finish();
        // The activity is torn down before the servers close.
        controller.pause().stop().destroy();
        if (panel != null) panel.close();
        if (keymaster != null) keymaster.close();
        if (openApi != null) openApi.close();
        if (broker != null) broker.close();
    }

    private static void printTexts(View view) {
        // Hidden views and their children are skipped, so only visible texts print.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
