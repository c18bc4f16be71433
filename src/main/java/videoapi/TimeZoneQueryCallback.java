package videoapi;

import com.syvoria.video.openapi.entity.TimeZoneQueryByWeekData;

/**
 * Result of DeviceUnbindApi.queryTimeZone; both methods run on the main thread.
 */
public interface TimeZoneQueryCallback {
    /**
     * Receives the reply of queryTimeZone, parsed into TimeZoneQueryByWeekData.Response.
     */
    void onTimeZoneQuery(TimeZoneQueryByWeekData.Response response);

    void onError(Throwable throwable);
}
