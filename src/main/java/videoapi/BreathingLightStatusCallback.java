package videoapi;

import com.syvoria.video.openapi.entity.BreathingLightStatusData;

/**
 * Result of DeviceUnbindApi.breathingLightStatus; both methods run on the main thread.
 */
public interface BreathingLightStatusCallback {
    /**
     * Gets the reply's msg for a failed code, or the network or parse error.
     */
    void onBreathingLightStatusLoaded(BreathingLightStatusData.Response response);

    void onError(Throwable throwable);
}
