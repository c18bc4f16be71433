package videoapi;

import com.syvoria.video.openapi.entity.LocalRecordsData;

/**
 * Open API calls for playback: the SD card records of a channel.
 */
public class PlaybackManager {

    /** Lists the records in the request's time range (open API queryLocalRecords). */
    public void queryRecords(LocalRecordsData request, final RecordsCallback callback) {
        // Only request.data is sent. The reply goes to the callback unchanged, and a failure
        // reaches callback.onError as the same Throwable.
        OpenApiCall.post("queryLocalRecords", OpenApiCall.params(request.data), LocalRecordsData.Response.class,
                new ResponseCallback<LocalRecordsData.Response>() {
                    @Override
                    public void onSuccess(LocalRecordsData.Response response) {
                        callback.onRecordsLoaded(response);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        callback.onError(throwable);
                    }
                });
    }
}
