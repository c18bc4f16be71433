package videoapi;

import com.syvoria.video.openapi.entity.DeviceAlarmParamData;

/**
 * Result of DeviceUnbindApi.deviceAlarmParam; both methods run on the main thread.
 */
public interface AlarmParamCallback {
    /**
     * Gets the reply's msg for a failed code, or the network or parse error.
     */
    void onAlarmParamLoaded(DeviceAlarmParamData.Response response);

    void onError(Throwable throwable);
}
