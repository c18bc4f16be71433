/*
 * Plain data with no logic: one optional list per kind of panel entry, each element carrying an
 * index, and one system branch whose sub-objects are all optional. Numbers are boxed Integer
 * throughout, so a field that is not set stays null and is told apart from 0.
 */
package com.syvoria.proto;

import java.util.ArrayList;

/**
 * A configuration write to the panel: callers set one list or one system branch and hand it to
 * Connect.sendCommand. Fields left null are not sent; names follow the panel's keys (snake case).
 */
public class ConfigRequest {
    public ArrayList<ZoneCommand> zones;
    public ArrayList<RfDevCommand> rfDev;
    public ArrayList<Hs485Command> hs485;
    public ArrayList<Rs485Command> rs485;
    public ArrayList<PartitionUpdate> partitions;
    public ArrayList<PhoneEntry> phone;
    public ArrayList<Update> events;
    public ArrayList<UserUpdate> users;
    public SystemConfig system;

    public static class ZoneCommand {
        /**
         * A delay of 0 is written as 0, while a null delay is not written at all.
         */
        public Integer index, delay, shutPulse, shutReset, inertPulse, inertInt, delayed, indoor, path;
        public String desc, func, mode, alarms, bypassable;
        public ArrayList<Integer> partitionsList;
    }

    public static class RfDevCommand {
        /**
         * Besides the device-wide fields, the main and aux groups each have their own enabled,
         * delayed, bypassable and partition list, and main also has indoor.
         */
        public Integer index, antimask, delayed, indoor, path, pirImmun, pirPulse, mwEnab, mwPulse, mainEnabled, mainDelayed,
                mainIndoor, auxEnabled, auxDelayed, shutPulse, shutReset, camera, privacy;
        public String desc, cmd, alarms, bypassable, pirSens, mwSens, mainBypassable, inerSens, auxBypassable;
        public ArrayList<Integer> visiblePartitions, partitionsList, mainPartitions, auxPartitions;
    }

    /**
     * Has the same fields as Rs485Command but is a separate type, so the hs485 and rs485 lists
     * stay distinct.
     */
    public static class Hs485Command {
        public Integer index;
        public String desc, cmd;
        public ArrayList<Integer> visiblePartitions;
    }

    public static class Rs485Command {
        public Integer index;
        public String desc, cmd;
        public ArrayList<Integer> visiblePartitions;
    }

    public static class PartitionUpdate {
        public Integer index, timeIn, timeOut;
        public String desc;
    }

    public static class PhoneEntry {
        public Integer index;
        public String name, num, use;
    }

    /**
     * Element type of the events list; calls holds numbers while sirens holds strings.
     */
    public static class Update {
        public Integer index, callOnRestore, survEn, survOnRestore, notifAlarm, notifOnRestore, stopCom;
        public String desc, survCode, notifCat;
        public ArrayList<Integer> calls;
        public ArrayList<String> sirens;
    }

    public static class UserUpdate {
        public Integer index, otpReq, armer, noCfg;
        public ArrayList<Integer> rcPartitions, partitionsList;
        public ArrayList<String> notif;
        public String cmd;
    }

    /**
     * Every branch is optional, and alarmTime is the one value set directly on system.
     */
    public static class SystemConfig {
        public LanConfig lan;
        public WifiConfig wifi;
        public GsmConfig gsm;
        public CloudSettings cloud;
        public SurvCommand surv;
        public DateTimeSettings dateTime;
        public Integer alarmTime;
    }

    public static class LanConfig {
        /**
         * All addresses are strings; dhcp is the only number.
         */
        public String host, mask, gw, ip, dns1, dns2;
        public Integer dhcp;
    }

    /** The panel's Wi-Fi: the network it joins, its password and whether it is used. */
    public static class WifiConfig {
        public String ssid, phrase;
        public Integer enabled;
    }

    public static class GsmConfig {
        public String apn;
        public Integer enabled;
    }

    public static class CloudSettings {
        public String notifTest;
    }

    public static class SurvCommand {
        /**
         * cmd sits beside the phones and addresses; code and the two ports are the only numbers.
         */
        public String cmd, smsDataPhone, cidPhone, primaryAddr, secondaryAddr;
        public Integer code, tcpPort, udpPort;
    }

    public static class DateTimeSettings {
        public String time, date, dst;
        /**
         * time, date and dst are strings whose format is left to the caller; timeZone is a number.
         */
        public Integer timeZone;
    }
}
