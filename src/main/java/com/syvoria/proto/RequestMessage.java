package com.syvoria.proto;

import com.google.gson.Gson;

/**
 * Body of a key server (keymaster) request; fields left null are not sent.
 */
public class RequestMessage {
    public String accid;
    public String clientid;
    /**
     * Unlike the String fields, this primitive is never null, so it is always sent, as false when
     * unset.
     */
    public boolean authorized;
    public String vigEmail;
    public String cliEmail;
    public String email;
    public String descr;
    public String role;
    public String otp;

    public String toJsonText() {
        return new Gson().toJson(this);
    }
}
