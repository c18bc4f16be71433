package videoapi;

import com.google.gson.JsonObject;
import com.syvoria.video.openapi.entity.DeviceDetailListData;

/**
 * Open API device list of the current account, with details and channels, 20 devices a page.
 */
public class DeviceListService {
    private static final int PAGE_SIZE = 20;

    /** Loads page 1, 2... (open API listDeviceDetailsByPage). */
    public void getDeviceList(int page, ResponseCallback<DeviceDetailListData.Response> callback) {
        // Token first, then paging. With a count of 45, pages 1 to 3 hold 20, 20 and 5 devices.
        JsonObject params = OpenApiCall.params(null);
        params.addProperty("page", page);
        params.addProperty("pageSize", PAGE_SIZE);
        OpenApiCall.post("listDeviceDetailsByPage", params, DeviceDetailListData.Response.class, callback);
    }
}
