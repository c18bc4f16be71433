package com.syvoria.unica;

/**
 * Snapshot of the alarm device being edited, so that the device list can show the values in
 * progress before they are saved.
 */
public class CommandQueue {
    /**
     * Any field stays null until the editor fills it, so readers must allow for that.
     */
    public String name;
    public String location;
    public String model;
    public String communication;
    public String phoneNumber;
    public String ipAddress;
    public String localIp;
    public String code;
    public String userName;
    public String password;
}
