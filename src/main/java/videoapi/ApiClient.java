package videoapi;

/**
 * Entry point of the video open API client: holds the services and the server address.
 */
public class ApiClient {
    /** Open API server; tests point it at a local stand-in. */
    public static String openApiHost = "https://openapi.easy4ip.com:443";

    private static ApiClient instance;

    private final DeviceUnbindApi deviceApi = new DeviceUnbindApi();
    private final DeviceListService deviceService = new DeviceListService();

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /** Device detail calls (unbind...). */
    public DeviceUnbindApi getApi() {
        return deviceApi;
    }

    /** Device list calls. */
    public DeviceListService getDeviceService() {
        return deviceService;
    }
}
