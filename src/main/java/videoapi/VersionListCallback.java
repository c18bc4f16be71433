package videoapi;

import com.syvoria.video.openapi.entity.DeviceVersionListData;

/**
 * Result of DeviceUnbindApi.deviceVersionList; both methods run on the main thread.
 */
public interface VersionListCallback {
    /**
     * Receives the reply of deviceVersionList, parsed into DeviceVersionListData.Response.
     */
    void onVersionListLoaded(DeviceVersionListData.Response response);

    void onError(Throwable throwable);
}
