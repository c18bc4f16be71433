package com.syvoria.unica;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.syvoria.polservicesecurity.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInPanel;

/** Runs MainActivity for a test the way the app starts, and waits for what the worker thread does. */
class Host {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    Host() {
        this(null);
    }

    /** Started with the intent, as a tapped notification starts the app. */
    Host(Intent intent) {
        // setup() takes the activity through create, start and resume, so its first screen is in
        // place before the constructor returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Saves an alarm device in slot n, as the editor would. */
    static void saveDevice(int n, String name, String ip, String code, String user, String password) {
        Context context = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE. commit() writes synchronously, so the device is stored before a
        // Host is built that lists it.
        context.getSharedPreferences("device_data_" + n, 0).edit()
                .putString(context.getString(R.string.keyDeviceName), name)
                .putString(context.getString(R.string.keyModel), "Unica")
                .putString(context.getString(R.string.keyCommunication), "Web")
                .putString(context.getString(R.string.keyIP), ip)
                .putString(context.getString(R.string.keyCode), code)
                .putString(context.getString(R.string.keyUser), user)
                .putString(context.getString(R.string.keyPassword), password).commit();
    }

    /** Saves the stand-in panel as device 0 (as the editor would), taps it and waits for its home page. */
    static Host connectedTo(StandInPanel panel) throws InterruptedException {
        // This is the only device saved here, so it is row 0 of the list tapped next.
        saveDevice(0, "Home", "127.0.0.1:" + panel.port(), "1234", "admin", "1111");
        Host host = new Host();
        host.tapRow(0);
        // Object.class lets the cast pass whatever fragment is up. The wait is long because
        // connecting runs off the main thread.
        assertTrue(host.waitFor(() -> host.shown(Object.class) instanceof MainPagerFragment, 10000));
        return host;
    }

    /** Opens the editor for a new device and picks manual entry, as the user does. */
    DeviceEditFragment startAdding() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        idle();
        DeviceEditFragment editor = shown(DeviceEditFragment.class);
        ((ListView) editor.getView()).performItemClick(null, 2, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        return editor;
    }

    /** Turns the phone: the activity is made again from its saved state; returns the new one. */
    MainActivity turn() {
        // The old activity is destroyed and a new one is built from its saved state. The activity
        // field still holds the old one, so callers must use the returned activity.
        controller.recreate();
        idle();
        return controller.get();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds, for at most the given time. */
    boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // With millis at zero or below, this returns false without checking the condition once.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return true;
            // The real sleep lets the worker thread run. idleFor then moves the paused looper's
            // clock on, so delayed posts come due.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return false;
    }

    <T> T shown(Class<T> type) {
        // This throws ClassCastException if another fragment is shown. A null fragment passes
        // through as null.
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    /** The row of the device list at position, bound as the list shows it. */
    View row(int position) {
        ListView list = shown(DeviceListFragment.class).getListView();
        // With no convertView this binds a fresh row rather than reusing one on screen.
        return list.getAdapter().getView(position, null, list);
    }

    void tapRow(int position) {
        ListView list = shown(DeviceListFragment.class).getListView();
        list.performItemClick(row(position), position, position);
        idle();
    }

    /** Taps the view with the id, as a finger would, and lets the page redraw. */
    void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps the action-bar item, which must show in the menu as the activity prepares it for the screen shown. */
    void menuItem(int id) {
        // The menu is built and prepared anew on each call. An item hidden for the current screen
        // fails the assertion, and a missing one throws on findItem.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(id).isVisible());
        activity.onOptionsItemSelected(menu.findItem(id));
        idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void close() {
        // finish() comes first, so the activity is finishing while it is paused, stopped and
        // destroyed.
        activity.finish();
        controller.pause().stop().destroy();
    }
}
