package videoapi;

import com.syvoria.video.openapi.entity.TimeZoneConfigByWeekData;

/**
 * Result of DeviceUnbindApi.configTimeZone; both methods run on the main thread.
 */
public interface TimeZoneConfigCallback {
    /**
     * Receives the reply of configTimeZone, parsed into TimeZoneConfigByWeekData.Response.
     */
    void onTimeZoneConfig(TimeZoneConfigByWeekData.Response response);

    void onError(Throwable throwable);
}
