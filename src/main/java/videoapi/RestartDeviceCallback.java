package videoapi;

import com.syvoria.video.openapi.entity.RestartDeviceData;

/**
 * Result of DeviceUnbindApi.restartDevice; both methods run on the main thread.
 */
public interface RestartDeviceCallback {
    /**
     * Receives the reply of restartDevice, parsed into RestartDeviceData.Response.
     */
    void onDeviceRestarted(RestartDeviceData.Response response);

    void onError(Throwable throwable);
}
