package app.playback;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lechange.opensdk.listener.LCOpenSDK_EventListener;

/**
 * Base of the player screens: the play window's layout, the message shown over it, the player's
 * listener and a handler on the main thread; rotations are handed on to onOrientationChanged.
 */
public abstract class BaseFragment extends Fragment {
    protected View playWindowLayout;
    protected TextView playMessageText;
    protected Handler uiHandler;
    protected LCOpenSDK_EventListener playerListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Anything posted through uiHandler runs on the main thread, whichever thread posts it, so
        // player callbacks can touch views through it.
        uiHandler = new Handler(Looper.getMainLooper());
    }

    /** A stream is being opened: an earlier message leaves the window. */
    protected void showLoading() {
        // playMessageText is never assigned here; a subclass must set it before showLoading or
        // showPlayMessage is called.
        playMessageText.setVisibility(View.GONE);
    }

    /** Shows the text over the play window. */
    protected void showPlayMessage(int resId) {
        playMessageText.setText(resId);
        playMessageText.setVisibility(View.VISIBLE);
    }

    protected void toast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /** Called once the player's listener is attached. */
    protected void onPlayWindowReady() {
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // The superclass runs first, then the subclass hook.
        super.onConfigurationChanged(newConfig);
        onOrientationChanged(newConfig);
    }

    /**
     * Called on every configuration change, not only rotation, so overrides check
     * configuration.orientation themselves.
     */
    protected void onOrientationChanged(Configuration configuration) {
    }
}
