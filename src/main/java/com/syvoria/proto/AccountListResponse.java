package com.syvoria.proto;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.List;

/**
 * Reply of the key server (keymaster) to every account request: the result string plus the
 * account id, video token, permissions, installer work list and linked phones, Gson-mapped.
 */
public class AccountListResponse {
    public String result;
    public String accid;
    public String token;
    /** token expiry, seconds since the epoch */
    public int token_expire;
    public int listrev;
    public boolean adduser;
    public boolean addcam;
    public List<InstallerInfo> worklist;
    public InstallerInfo onsite;
    /**
     * Lists are null, not empty, when the reply leaves them out.
     */
    public List<PhoneClient> clientlist;

    /** Parses a reply; null for a null, empty or malformed text. */
    public static AccountListResponse from(String json) {
        if (json == null) {
            return null;
        }
        try {
            // Gson returns null for empty text; absent fields keep defaults, null for objects and
            // 0 or false for primitives, so a missing token_expire is 0.
            return new Gson().fromJson(json, AccountListResponse.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** An installation: installer (vig) email and name, client (cli) email and name; cli null = new installation. */
    public static class InstallerInfo {
        public String vig;
        public String nomevig;
        public String cli;
        public String nomecli;
    }

    /** A phone linked to an account; status is "owner", "pending" or "allow". */
    public static class PhoneClient {
        public String id;
        public String descr;
        public String status;
    }
}
