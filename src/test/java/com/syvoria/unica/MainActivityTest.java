/*
 * Checks the first screen of a launch with no saved devices. MainActivity is built and set up
 * directly through Robolectric, then the fragment in the container must be the device list, with
 * its empty view shown and carrying the emptyDeviceList text.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvoria.polservicesecurity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheEmptyDeviceList() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Idling runs any work still queued on the main looper, such as a posted fragment commit,
        // before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof DeviceListFragment);
        TextView empty = shown.getView().findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.emptyDeviceList), empty.getText().toString());
        // Finishing and then driving pause, stop and destroy takes the activity through its whole
        // lifecycle so it does not outlive the test.
        activity.finish();
        controller.pause().stop().destroy();
    }
}
