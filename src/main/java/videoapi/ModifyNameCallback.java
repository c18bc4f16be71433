package videoapi;

/**
 * Result of DeviceUnbindApi.modifyDeviceName; both methods run on the main thread.
 */
public interface ModifyNameCallback {
    /**
     * DeviceUnbindApi passes only true here. Failures arrive through onError.
     */
    void onNameModified(boolean result);

    void onError(Throwable throwable);
}
