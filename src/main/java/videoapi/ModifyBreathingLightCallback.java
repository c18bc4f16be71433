package videoapi;

/**
 * Result of DeviceUnbindApi.modifyBreathingLightStatus; both methods run on the main thread.
 */
public interface ModifyBreathingLightCallback {
    /**
     * DeviceUnbindApi passes only true here. Failures arrive through onError.
     */
    void onBreathingLightModified(boolean result);

    void onError(Throwable throwable);
}
