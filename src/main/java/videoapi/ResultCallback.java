package videoapi;

/**
 * Result of DeviceUnbindApi.unbindDevice; both methods run on the main thread.
 */
public interface ResultCallback {
    /**
     * Receives the boolean outcome of unbindDevice; errors go to onError.
     */
    void onUnbindResult(boolean result);

    void onError(Throwable throwable);
}
