package videoapi;

import com.syvoria.video.openapi.entity.FormatSDCardData;

/**
 * Result of DeviceUnbindApi.formatSDCard; both methods run on the main thread.
 */
public interface FormatSdCardCallback {
    /**
     * Gets the reply's msg for a failed code, or the network or parse error.
     */
    void onSdCardFormatted(FormatSDCardData.Response response);

    void onError(Throwable throwable);
}
