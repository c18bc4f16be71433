package videoapi;

/**
 * Result of DeviceUnbindApi.modifyFrameReverseStatus; both methods run on the main thread.
 */
public interface ModifyFrameReverseCallback {
    /**
     * DeviceUnbindApi passes only true here. Failures arrive through onError.
     */
    void onFrameReverseModified(boolean result);

    void onError(Throwable throwable);
}
