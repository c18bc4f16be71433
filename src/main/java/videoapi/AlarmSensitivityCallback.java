package videoapi;

/**
 * Result of DeviceUnbindApi.setDeviceAlarmSensitivity; both methods run on the main thread.
 */
public interface AlarmSensitivityCallback {
    /**
     * DeviceUnbindApi passes only true here. Failures arrive through onError.
     */
    void onAlarmSensitivitySet(boolean result);

    void onError(Throwable throwable);
}
