package videoapi;

import com.syvoria.video.openapi.entity.FrameReverseStatusData;

/**
 * Result of DeviceUnbindApi.frameReverseStatus; both methods run on the main thread.
 */
public interface FrameReverseStatusCallback {
    /**
     * Gets the reply's msg for a failed code, or the network or parse error.
     */
    void onFrameReverseStatusLoaded(FrameReverseStatusData.Response response);

    void onError(Throwable throwable);
}
