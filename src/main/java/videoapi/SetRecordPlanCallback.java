package videoapi;

/**
 * Result of DeviceUnbindApi.setLocalRecordPlan; both methods run on the main thread.
 */
public interface SetRecordPlanCallback {
    /**
     * Receives the boolean outcome of setLocalRecordPlan; errors go to onError.
     */
    void onRecordPlanSet(boolean result);

    void onError(Throwable throwable);
}
