package videoapi;

import com.syvoria.video.openapi.entity.SdStatusData;

/**
 * Result of DeviceUnbindApi.deviceSdStatus; both methods run on the main thread.
 */
public interface SdStatusCallback {
    /**
     * Receives the reply of deviceSdStatus, parsed into SdStatusData.Response.
     */
    void onSdStatusLoaded(SdStatusData.Response response);

    void onError(Throwable throwable);
}
