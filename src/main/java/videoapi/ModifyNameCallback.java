package videoapi;

/**
 * Result of DeviceApi.modifyDeviceName; both methods run on the main thread.
 */
public interface ModifyNameCallback {
    void onNameModified(boolean result);

    void onError(Throwable throwable);
}
