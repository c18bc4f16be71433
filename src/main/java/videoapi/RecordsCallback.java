package videoapi;

import com.syvoria.video.openapi.entity.LocalRecordsData;

/**
 * Result of PlaybackManager.queryRecords; both methods run on the main thread.
 */
public interface RecordsCallback {
    /**
     * PlaybackManager hands over the parsed open API reply without changes.
     */
    void onRecordsLoaded(LocalRecordsData.Response response);

    void onError(Throwable throwable);
}
