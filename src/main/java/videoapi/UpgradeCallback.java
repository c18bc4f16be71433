package videoapi;

/**
 * Result of DeviceApi.upgradeDevice; both methods run on the main thread.
 */
public interface UpgradeCallback {
    void onDeviceUpdated(boolean result);

    void onError(Throwable throwable);
}
