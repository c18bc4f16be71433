package videoapi;

import com.google.gson.JsonObject;
import com.syvoria.video.openapi.entity.DeviceUnBindData;

/**
 * Open API calls on a single device of the current account.
 */
public class DeviceUnbindApi {

    /** Unbinds the device from the account (open API unBindDevice). */
    public void unbindDevice(DeviceUnBindData request, final ResultCallback callback) {
        OpenApiCall.post("unBindDevice", OpenApiCall.params(request.data), JsonObject.class, new ResponseCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject response) {
                callback.onUnbindResult(true);
            }

            @Override
            public void onError(Throwable throwable) {
                callback.onError(throwable);
            }
        });
    }
}
