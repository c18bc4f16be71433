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
    private final PlaybackManager playbackManager = new PlaybackManager();

    /**
     * Created once, lazily. Synchronized so that two threads never build two clients, and every
     * caller shares the same three services. openApiHost is read on each request, so a change
     * applies to later calls.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /** Device detail and setting calls. */
    public DeviceUnbindApi getDeviceApi() {
        return deviceApi;
    }

    /** Record queries for playback. */
    public PlaybackManager getPlaybackManager() {
        return playbackManager;
    }

    /** Device list calls. */
    public DeviceListService getDeviceService() {
        return deviceService;
    }
}
