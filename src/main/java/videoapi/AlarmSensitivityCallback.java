package videoapi;

/**
 * Result of DeviceApi.setDeviceAlarmSensitivity; both methods run on the main thread.
 */
public interface AlarmSensitivityCallback {
    void onAlarmSensitivitySet(boolean result);

    void onError(Throwable throwable);
}
