package videoapi;

import com.syvoria.video.openapi.entity.LocalRecordPlanData;

/**
 * Result of DeviceUnbindApi.localRecordPlan; both methods run on the main thread.
 */
public interface RecordPlanCallback {
    /**
     * Receives the reply of localRecordPlan, parsed into LocalRecordPlanData.Response.
     */
    void onRecordPlanLoaded(LocalRecordPlanData.Response response);

    void onError(Throwable throwable);
}
