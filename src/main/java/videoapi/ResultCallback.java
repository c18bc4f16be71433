package videoapi;

/**
 * Result of DeviceApi.unbindDevice; both methods run on the main thread.
 */
public interface ResultCallback {
    void onUnbindResult(boolean result);

    void onError(Throwable throwable);
}
