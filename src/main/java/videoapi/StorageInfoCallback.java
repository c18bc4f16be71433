package videoapi;

import com.syvoria.video.openapi.entity.DeviceStorageData;

/**
 * Result of DeviceUnbindApi.deviceStorage; both methods run on the main thread.
 */
public interface StorageInfoCallback {
    /**
     * Receives the reply of deviceStorage, parsed into DeviceStorageData.Response.
     */
    void onStorageInfoLoaded(DeviceStorageData.Response response);

    void onError(Throwable throwable);
}
