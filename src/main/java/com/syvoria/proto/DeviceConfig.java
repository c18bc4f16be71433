package com.syvoria.proto;

/**
 * A panel's remote configuration as cached in the device preference "remote_config_cache", Gson-mapped.
 */
public class DeviceConfig {
    /**
     * Gson leaves this null when the cached JSON has no cfg_file entry.
     */
    public AccountMessages.AccountInfo cfg_file;
}
