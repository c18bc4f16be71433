package videoapi;

/**
 * Result of DeviceUnbindApi.upgradeDevice; both methods run on the main thread.
 */
public interface UpgradeCallback {
    /**
     * Receives the boolean outcome of upgradeDevice; errors go to onError.
     */
    void onDeviceUpdated(boolean result);

    void onError(Throwable throwable);
}
