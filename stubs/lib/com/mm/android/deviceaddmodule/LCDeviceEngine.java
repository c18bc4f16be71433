// Stand-in for the Imou/Lechange device-add module (com.mm.android.deviceaddmodule, customised copy),
// which no registry serves: only the members the app calls.
package com.mm.android.deviceaddmodule;

/**
 * Process-wide device engine; init takes the parameters of the current account and makes its
 * token the access token used by open API and player calls, and its open API server the player's.
 */
public class LCDeviceEngine {
    private static LCDeviceEngine instance;

    public String accessToken;

    /** open API server of the current account, where the player finds the records */
    public String openApiHost;

    public static synchronized LCDeviceEngine newInstance() {
        if (instance == null) {
            instance = new LCDeviceEngine();
        }
        return instance;
    }

    public boolean init(CommonParam commonParam) throws Throwable {
        this.accessToken = commonParam.getToken();
        this.openApiHost = commonParam.getEnvirmentEasy4Ip();
        return true;
    }
}
