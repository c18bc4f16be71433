// Stand-in for the Imou/Lechange device-add module (com.mm.android.deviceaddmodule, customised copy),
// which no registry serves: only the members the app calls, holding the values given.
package com.mm.android.deviceaddmodule;

import android.app.Application;

/**
 * Parameters handed to LCDeviceEngine.init: server addresses, application context and the
 * account's open API token.
 */
public class CommonParam {
    private String envirmentKeymaster;
    private String envirmentEasy4Ip;
    private Application context;
    private String token;

    public void setEnvirmentKeymaster(String envirmentKeymaster) {
        this.envirmentKeymaster = envirmentKeymaster;
    }

    public void setEnvirmentEasy4Ip(String envirmentEasy4Ip) {
        this.envirmentEasy4Ip = envirmentEasy4Ip;
    }

    public void setContext(Application context) {
        this.context = context;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getEnvirmentEasy4Ip() {
        return envirmentEasy4Ip;
    }

    public String getToken() {
        return token;
    }
}
