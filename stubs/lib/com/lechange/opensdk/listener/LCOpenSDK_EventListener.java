// Stand-in for the camera vendor's player SDK (com.lechange.opensdk), which no registry serves:
// only the members the app calls.
package com.lechange.opensdk.listener;

/** Player events of a play window; the app overrides those it needs. */
public abstract class LCOpenSDK_EventListener {
    public void onStreamCallback(int index, byte[] data, int length) {
    }

    /** the play position, as epoch seconds */
    public void onPlayerTime(int index, long time) {
    }

    public void onPlayBegan(int index) {
    }

    public void onWindowDBClick(int index, float x, float y) {
    }

    public void onPlayFinished(int index) {
    }

    /** a result or failure of the stream; type 99 is a failure of the player itself */
    public void onPlayerResult(int index, String code, int type) {
    }

    public void onControlClick(int index, float x, float y) {
    }
}
