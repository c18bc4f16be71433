/*
 * Holds a panel's configuration and live state as a tree of classes with public fields, which Gson
 * fills from a JSON stream by mapping each camelCase field to an underscore key. Callers look
 * entries up by their panel index. The ...Create variants append a new entry when none matches, so
 * the lists must already exist, either from the JSON or from initArrays. initArrays also stores
 * the Activity that partition creation reads. Static tables list the allowed option values, the
 * getIndex...FromValue helpers turn a value into its position in a table or -1, and nested enums
 * map integer codes to named constants.
 */
package com.syvoria.proto;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.syvoria.polservicesecurity.R;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Gson does not read the Jackson annotations used throughout, so they only affect a Jackson
 * mapper. Gson skips static fields and the transient act field by default, so only the instance
 * fields below take part in parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PanelConfig {
    /**
     * One parser shared by every from() call; initGson builds it lazily.
     */
    private static Gson gson;

    /**
     * Zone mode codes. The other ZONE_MODE arrays and VALUES_ZONE_MODE_OTHER hold subsets of these
     * in the same order, so a code's position depends on the array: shut is at 4 here, at 3 in
     * ..._ICON_DOGMA and at 2 in ..._ER2_CMXW. Pass the matching array to
     * getIndexZoneModeRobberyFromValue.
     */
    @JsonIgnore
    public static String[] ZONE_MODE_VALUES_DEFAULT = new String[]{"nc", "no", "bal", "3bal", "shut", "inert"};
    public static String[] ZONE_MODE_VALUES_DEFAULT_ICON_DOGMA = new String[]{"nc", "no", "bal", "shut", "inert"};
    public static String[] ZONE_MODE_VALUES_EX8 = new String[]{"nc", "no", "bal"};
    public static String[] ZONE_MODE_VALUES_CMXE = new String[]{"nc", "no"};
    public static String[] ZONE_MODE_VALUES_ER2_CMXW = new String[]{"nc", "no", "shut", "inert"};
    public static String[] VALUES_ZONE_MODE_OTHER = new String[]{"nc", "no", "bal", "3bal"};
    /**
     * Zone partitions run from 1 to 15, while RF_PARTITIONS_VALUES below offers only 1 to 8.
     */
    public static int[] ZONE_PARTITIONS_VALUES = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    public static int[] RF_PARTITIONS_VALUES = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
    public static int[] ZONE_DELAY_VALUES = new int[]{100, 200, 500, 1000, 2000, 4000};
    /**
     * Held as strings so that inf can sit beside the numeric counts in one table.
     */
    public static String[] ZONE_ALARM_LIMIT_VALUES = new String[]{"inf", "1", "3", "5"};
    public static String[] ZONE_BYPASSABLE_VALUES = new String[]{"no", "single", "auto"};
    public static String[] ZONE_FUNC_VALUES = new String[]{"burg", "fire", "panic", "medic", "24h", "none"};
    public static String[] VALUES_DST = new String[]{"auto", "forced", "no"};
    public static String[] VALUES_NOTIFICATION_EVENTS = new String[]{"system", "emergency", "alarm", "arming", "config1", "config2", "config3"};
    /**
     * The ...2 tables hold int values searched by the ...FromValue2 helpers. They differ from the
     * string tables VALUES_SHUTTER_PULSE and VALUES_SHUTTER_RESET: 4 is at position 0 here but at
     * position 1 in VALUES_SHUTTER_PULSE.
     */
    public static int[] VALUES_SHUT_PULSE2 = new int[]{4, 10, 20, 30};
    public static int[] VALUES_SHUT_TIME_RESET2 = new int[]{3, 6, 12, 16};
    public static int[] VALUES_INERT_PULSE = new int[]{1, 2, 3, 4};
    public static int[] VALUES_INERT_INT = new int[]{1, 2, 3, 4};
    /**
     * Stored as strings but looked up with an int by getIndexZonePulseFromValue, which converts
     * the int to text before comparing.
     */
    public static String[] VALUES_ZONE_PULSE = new String[]{"1", "2", "3"};
    /**
     * Nine entries with disabled first, so leveln sits at position n.
     */
    public static String[] VALUES_INERT_SENS = new String[]{"disabled", "level1", "level2", "level3", "level4", "level5", "level6", "level7", "level8"};
    public static String[] VALUES_SHUTTER_PULSE = new String[]{"1", "4", "8", "16", "32"};
    public static String[] VALUES_SHUTTER_RESET = new String[]{"1", "3", "5", "8"};
    /**
     * Eight PIR sensitivity levels in this table and four in the _IRW table.
     */
    public static String[] VALUES_PIR_SENS_MX = new String[]{"level1", "level2", "level3", "level4", "level5", "level6", "level7", "level8"};
    public static String[] VALUES_PIR_SENS_IRW = new String[]{"level1", "level2", "level3", "level4"};
    /**
     * Two four-step sensitivity scales: named steps in the _MX table and numbered levels in the
     * _IRW table.
     */
    public static String[] VALUES_MW_SENS_MX = new String[]{"low", "med_low", "med_high", "high"};
    public static String[] VALUES_MW_SENS_IRW = new String[]{"level1", "level2", "level3", "level4"};
    public static String[] VALUES_RECIPIENTS_USE = new String[]{"sms", "ring", "sms_ring"};
    /**
     * Sixteen call targets, numbered 1 to 16, the same count as MAX_UNICA_RECIPIENTS.
     */
    public static int[] EVENTS_CALLS_VALUES = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    public static String[] VALUES_NOTIFICATION_APP_EVENTS = new String[]{"none", "default", "config1", "config2", "config3"};
    public static String[] VALUES_NOTIFICATION_APP_DEFAULT_CAT_EVENTS = new String[]{"none", "alarm", "system", "emergency", "arming"};

    public static int MAX_UNICA_RECIPIENTS = 16;
    public static int MAX_ICON_RECIPIENTS = 32;

    /**
     * Under the underscore naming policy these fields map to keys such as command_res for
     * commandRes, proto_ver for protoVer and rf_dev for rfDev. A key missing from the JSON leaves
     * its field null, and the boxed numeric types keep that null distinct from 0.
     */
    public TestVisibility test;
    public Command cmd;
    public String model;
    public String version;
    public CommandResult commandRes;
    public Integer endData;
    public SystemInfo system;
    public Integer protoVer;
    /**
     * Each list stays null unless the JSON carries it or initArrays creates it. Except for
     * getCurrentUser, the lookup methods below iterate these lists without a null check, so the
     * list must exist before they are called.
     */
    public ArrayList<HistoryEntry> history;
    public ArrayList<User> users;
    public ArrayList<Scenario> scenarios;
    public ArrayList<Output> outputs;
    public ArrayList<Motor> motors;
    public ArrayList<ProgEvent> progEvents;
    public ArrayList<SmokeDevice> smokeDev;
    public ArrayList<Event> events;
    /**
     * Recipients arrive under the JSON key phone. initArrays leaves this list and events
     * untouched.
     */
    public ArrayList<Recipient> phone;
    public ArrayList<Zone> zones;
    public ArrayList<Partition> partitions;
    public ArrayList<RfDevice> rfDev;
    public ArrayList<Rs485Device> rs485;
    public ArrayList<Hs485Device> hs485;

    /**
     * transient keeps the Activity out of Gson parsing. initArrays sets it, and
     * getPartitionFromIndexCreate reads it when it creates partition 0.
     */
    @JsonIgnore
    public transient Activity act;

    public Image image;

    public PanelConfig() {
    }

    /**
     * Builds the object tree from a JSON stream, read with the UTF-8 charset. The parser
     * is created on first use and shared by later calls.
     */
    public static PanelConfig from(InputStream inputStream) {
        // The reader wrapping the stream is not closed here, so the caller still owns the stream
        // and must close it. Malformed input makes Gson throw JsonSyntaxException or
        // JsonIOException.
        initGson();
        return gson.fromJson(new InputStreamReader(inputStream, StandardCharsets.UTF_8), PanelConfig.class);
    }

    /**
     * synchronized so that two threads calling from() at the same moment cannot each build a
     * parser. The null check stops later calls from replacing the parser already shared.
     */
    private static synchronized void initGson() {
        // The policy maps a field such as memAlarmListLoaded to the key mem_alarm_list_loaded, so
        // the JSON must use that form. The date pattern only governs java.util.Date values; date
        // and time fields stored as String are copied as text.
        if (gson == null) gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).setDateFormat("yyyy-MM-dd HH:mm").create();
    }

    /**
     * Returns the first user whose logged flag equals 1. Users with a null flag are skipped, and a
     * null list or no match returns null.
     */
    @JsonIgnore
    public User getCurrentUser() {
        if (users == null) return null;
        for (User u : users) {
            if (u.logged != null && u.logged == 1)
                return u;
        }
        return null;
    }

    //Ritorna l'utente loggato, creandolo se non presente
    @JsonIgnore
    public User getCurrentUserCreate() {
        // Falls back to a placeholder user marked logged and appended to users. Later
        // getCurrentUser calls then return this same object instead of adding a second one.
        User u = getCurrentUser();
        if (u == null) {
            u = new User();
            u.logged = 1;
            // With index -1, getUserFromIndex finds this entry only when asked for -1.
            u.index = -1;
            u.listPos = -1;
            users.add(u);
        }
        return u;
    }

    /**
     * First event whose index matches. Events with a null index are skipped, and no match returns
     * null.
     */
    @JsonIgnore
    public Event getEventFromIndex(int index) {
        for (Event o : events) {
            if (o.index != null && o.index == index)
                return o;
        }
        return null;
    }

    /**
     * Linear search by index: the first match wins, and no match returns null.
     */
    @JsonIgnore
    public HistoryEntry getHistoryFromIndex(int index) {
        for (HistoryEntry o : history) {
            if (o.index == index)
                return o;
        }
        return null;
    }

    /**
     * Linear search of hs485 by index: the first match wins, and no match returns null.
     */
    @JsonIgnore
    public Hs485Device getHs485FromIndex(int index) {
        for (Hs485Device o : hs485) {
            if (o.index == index)
                return o;
        }
        return null;
    }

    /**
     * Position of value in VALUES_DST, so forced gives 1. equals is called on the table entry, so
     * a null or unlisted value gives -1 instead of throwing. The other string helpers below work
     * the same way.
     */
    @JsonIgnore
    public int getIndexDstFromValue(String value) {
        for (int i = 0; i < VALUES_DST.length; ++i) {
            if (VALUES_DST[i].equals(value))
                return i;
        }
        return -1;
    }

    /**
     * config1 gives 4, and any value not in VALUES_NOTIFICATION_EVENTS gives -1.
     */
    @JsonIgnore
    public int getIndexEventNotifFromValue(String value) {
        for (int i = 0; i < VALUES_NOTIFICATION_EVENTS.length; ++i) {
            if (VALUES_NOTIFICATION_EVENTS[i].equals(value))
                return i;
        }
        return -1;
    }

    /**
     * Entries 1 to 4 sit at positions 0 to 3, so values 1 to 4 return value minus 1 and anything
     * else returns -1.
     */
    @JsonIgnore
    public int getIndexInertIntFromValue2(int value) {
        for (int i = 0; i < VALUES_INERT_INT.length; ++i) {
            if (VALUES_INERT_INT[i] == value)
                return i;
        }
        return -1;
    }

    /**
     * Same mapping over VALUES_INERT_PULSE: 3 gives 2, and 0 or 5 give -1.
     */
    @JsonIgnore
    public int getIndexInertPulseFromValue2(int value) {
        for (int i = 0; i < VALUES_INERT_PULSE.length; ++i) {
            if (VALUES_INERT_PULSE[i] == value)
                return i;
        }
        return -1;
    }

    /**
     * disabled gives 0, level5 gives 5, and an unlisted string gives -1.
     */
    @JsonIgnore
    public int getIndexInertSensitivityFromValue(String value) {
        for (int i = 0; i < VALUES_INERT_SENS.length; ++i) {
            if (VALUES_INERT_SENS[i].equals(value))
                return i;
        }
        return -1;
    }

    /**
     * Searches the string table, so "8" gives 2. getIndexShutterPulseFromValue2 searches the int
     * table VALUES_SHUT_PULSE2 instead.
     */
    @JsonIgnore
    public int getIndexShutterPulseFromValue(String value) {
        for (int i = 0; i < VALUES_SHUTTER_PULSE.length; ++i) {
            if (VALUES_SHUTTER_PULSE[i].equals(value))
                return i;
        }
        return -1;
    }

    /**
     * 20 gives 2, while 8, which exists only in the string table, gives -1 here.
     */
    @JsonIgnore
    public int getIndexShutterPulseFromValue2(int value) {
        for (int i = 0; i < VALUES_SHUT_PULSE2.length; ++i) {
            if (VALUES_SHUT_PULSE2[i] == value)
                return i;
        }
        return -1;
    }

    /**
     * "1" gives 0 and "8" gives 3 in the string table.
     */
    @JsonIgnore
    public int getIndexShutterResetFromValue(String value) {
        for (int i = 0; i < VALUES_SHUTTER_RESET.length; ++i) {
            if (VALUES_SHUTTER_RESET[i].equals(value))
                return i;
        }
        return -1;
    }

    /**
     * Searches the int table VALUES_SHUT_TIME_RESET2: 12 gives 2, while 1, which is listed only in
     * the string table, gives -1 here.
     */
    @JsonIgnore
    public int getIndexShutterResetFromValue2(int value) {
        for (int i = 0; i < VALUES_SHUT_TIME_RESET2.length; ++i) {
            if (VALUES_SHUT_TIME_RESET2[i] == value)
                return i;
        }
        return -1;
    }

    /**
     * inf gives 0 and "5" gives 3. A number must be passed as its text form.
     */
    @JsonIgnore
    public int getIndexZoneAlarmLimitFromValue(String value) {
        for (int i = 0; i < ZONE_ALARM_LIMIT_VALUES.length; ++i) {
            if (ZONE_ALARM_LIMIT_VALUES[i].equals(value))
                return i;
        }
        return -1;
    }

    /**
     * no gives 0, single gives 1 and auto gives 2; anything else gives -1.
     */
    @JsonIgnore
    public int getIndexZoneBypassableFromValue(String value) {
        for (int i = 0; i < ZONE_BYPASSABLE_VALUES.length; ++i) {
            if (ZONE_BYPASSABLE_VALUES[i].equals(value))
                return i;
        }
        return -1;
    }

    /**
     * Exact match only: 500 gives 2, while 300, which falls between two entries, gives -1.
     */
    @JsonIgnore
    public int getIndexZoneDelayFromValue(int value) {
        for (int i = 0; i < ZONE_DELAY_VALUES.length; ++i) {
            if (ZONE_DELAY_VALUES[i] == value)
                return i;
        }
        return -1;
    }

    /**
     * 24h gives 4 and none gives 5.
     */
    @JsonIgnore
    public int getIndexZoneFuncFromValue(String value) {
        for (int i = 0; i < ZONE_FUNC_VALUES.length; ++i) {
            if (ZONE_FUNC_VALUES[i].equals(value))
                return i;
        }
        return -1;
    }

    /**
     * The table is a parameter here, so the same mode gets its position within whichever zone mode
     * array the caller passes. values must be non-null and hold no null entries.
     */
    @JsonIgnore
    public int getIndexZoneModeRobberyFromValue(String value, String[] values) {
        for (int i = 0; i < values.length; ++i) {
            if (values[i].equals(value))
                return i;
        }
        return -1;
    }

    /**
     * Converts value to text before comparing, so 2 matches "2" at position 1, while 0 or 4 give
     * -1.
     */
    @JsonIgnore
    public int getIndexZonePulseFromValue(int value) {
        for (int i = 0; i < VALUES_ZONE_PULSE.length; ++i) {
            if (VALUES_ZONE_PULSE[i].equals(String.valueOf(value)))
                return i;
        }
        return -1;
    }

    //Ritorna il motore con index = param. NON puo tornare null
    @JsonIgnore
    public Motor getMotorFromIndexCreate(int index) {
        // Returns the first motor with this index, or appends a new one holding only the index.
        // Repeated calls with the same index therefore return the same object.
        for (Motor o : motors) {
            if (o.index == index)
                return o;
        }
        Motor o = new Motor();
        o.index = index;

        motors.add(o);
        return o;
    }

    /**
     * First output with a matching index, or null.
     */
    @JsonIgnore
    public Output getOutputFromIndex(int index) {
        for (Output o : outputs) {
            if (o.index == index)
                return o;
        }
        return null;
    }

    /**
     * Reuses getOutputFromIndex, and when nothing matches appends a new Output with only index
     * set; desc, status and enabled stay null.
     */
    @JsonIgnore
    public Output getOutputFromIndexCreate(int index) {
        Output o = getOutputFromIndex(index);
        if (o == null) {
            o = new Output();
            o.index = index;

            outputs.add(o);
        }
        return o;
    }

    @JsonIgnore
    public Partition getPartitionFromIndex(int index) {
        // First partition with a matching index, or null.
        for (Partition o : partitions) {
            if (o.index == index)
                return o;
        }
        return null;
    }

    @JsonIgnore
    public Partition getPartitionFromIndexCreate(int index) {
        // Only an index with no partition yet leads to a new one being built and appended.
        Partition o = getPartitionFromIndex(index);
        if (o == null) {
            o = new Partition();
            o.index = index;


            //Caso speciale (partizione 0 riservata alla 24h)
            if (index == 0) {
                // Reads a string resource through act, so act must already be set, as initArrays
                // does, before partition 0 is created.
                o.desc = act.getString(R.string.memAlarm24);
                o.access = 1;
            }

            // New partitions start with an empty alarm memory list flagged as not loaded, so
            // readers get an empty list rather than null.
            o.memAlarmList = new ArrayList<>();
            o.memAlarmListLoaded = false;
            partitions.add(o);
        }
        return o;
    }

    //Ritorna l'evento con index dato - Cercato e se necessario creato
    @JsonIgnore
    public ProgEvent getProgEventFromIndexCreate(int index) {
        // Search-or-append like the motor lookup: a new ProgEvent has only its index, and desc
        // stays null.
        for (ProgEvent o : progEvents) {
            if (o.index == index)
                return o;
        }
        ProgEvent o = new ProgEvent();
        o.index = index;
        progEvents.add(o);
        return o;
    }

    @JsonIgnore
    public Recipient getRecipientFromIndex(int index) {
        // Searches phone; entries with a null index are skipped.
        for (Recipient r : phone) {
            if (r.index != null && r.index == index)
                return r;
        }
        return null;
    }

    @JsonIgnore
    public RfDevice getRfDevFromIndex(int index) {
        // First RF device with a matching index, or null.
        for (RfDevice rd : rfDev) {
            if (rd.index == index)
                return rd;
        }
        return null;
    }

    @JsonIgnore
    public RfDevice getRfDevFromIndexCreate(int index) {
        RfDevice o = getRfDevFromIndex(index);
        if (o == null) {
            o = new RfDevice();
            o.index = index;
            // camera starts at 0 for a new device, and every other field stays null.
            o.camera = 0;
            rfDev.add(o);
        }
        return o;
    }

    @JsonIgnore
    public Rs485Device getRs485FromIndex(int index) {
        // First RS-485 entry with a matching index, or null.
        for (Rs485Device o : rs485) {
            if (o.index == index)
                return o;
        }
        return null;
    }

    //Ritorna lo scenario con index = param. NON puo tornare null
    @JsonIgnore
    public Scenario getScenaryFromIndexCreate(int index) {
        // Search-or-append, so the result is never null. A new Scenario carries only its index
        // until setScenarioDurata or the caller fills it in.
        for (Scenario o : scenarios) {
            if (o.index == index)
                return o;
        }
        Scenario o = new Scenario();
        o.index = index;
        scenarios.add(o);
        return o;
    }

    @JsonIgnore
    public SmokeDevice getSmokeDevFromIndexCreate(int index) {
        // Search-or-append over smokeDev: a new entry holds only the index.
        for (SmokeDevice o : smokeDev) {
            if (o.index == index)
                return o;
        }
        SmokeDevice o = new SmokeDevice();
        o.index = index;
        smokeDev.add(o);
        return o;
    }

    @JsonIgnore
    public User getUserFromIndex(int index) {
        // Entries with a null index are skipped, so only a match on a real index returns a user;
        // the placeholder from getCurrentUserCreate carries -1.
        for (User u : users) {
            if (u.index != null && u.index == index)
                return u;
        }
        return null;
    }

    @JsonIgnore
    public User getUserFromIndexCreate(int index) {
        User u = getUserFromIndex(index);
        if (u == null) {
            u = new User();
            u.index = index;
            // listPos starts at 0 here, unlike the -1 given by getCurrentUserCreate.
            u.listPos = 0;
            users.add(u);
        }
        return u;
    }

    @JsonIgnore
    public Zone getZoneFromIndex(int index) {
        // First zone with a matching index, or null.
        for (Zone zn : zones) {
            if (zn.index == index)
                return zn;
        }
        return null;
    }

    //Ritorna la zona con index dato - Cercata e se necessario creata
    @JsonIgnore
    public Zone getZoneFromIndexCreate(int index) {
        // Appends to zones when nothing matches. mode, delay and the other settings stay null
        // until assigned.
        Zone z = getZoneFromIndex(index);
        if (z == null) {
            z = new Zone();
            z.index = index;
            this.zones.add(z);
        }
        return z;
    }

    /**
     * Resets the instance to an empty state. It replaces system, commandRes, test, image and every
     * list except events and phone with new objects, discarding any parsed data. It must run
     * before the ...Create lookups on an instance not built by from().
     */
    @JsonIgnore
    public void initArrays(Activity act) {
        this.act = act;
        system = new SystemInfo();
        // These counters start at 0 rather than null, so they can be unboxed without a null check.
        // wifi, cloud, lan, dateTime, alarmTime and needReboot stay null.
        system.clientConn = 0;
        system.excZones = 0;
        system.disabledDev = 0;
        system.supportReq = 0;
        system.memAlarm = 0;
        system.maintenance = 0;
        system.power = 0;
        system.battery = 0;
        system.enEmergencyReq = 0;
        // Only enabled is set on the new GsmConfig; level and the text fields stay null.
        system.gsm = new GsmConfig();
        system.gsm.enabled = 0;
        system.anomalies = new ArrayList<>();
        system.infosForce = new ArrayList<>();
        system.infos = new ArrayList<>();
        commandRes = new CommandResult();
        partitions = new ArrayList<>();
        zones = new ArrayList<>();
        rfDev = new ArrayList<>();
        rs485 = new ArrayList<>();
        hs485 = new ArrayList<>();
        outputs = new ArrayList<>();
        motors = new ArrayList<>();
        progEvents = new ArrayList<>();
        scenarios = new ArrayList<>();
        smokeDev = new ArrayList<>();
        users = new ArrayList<>();
        history = new ArrayList<>();
        test = new TestVisibility();
        image = new Image();
        // Image data starts as an empty string rather than null.
        image.data = "";

        //| Valori iniziali vuoti per i dati di surv...
        system.surv = new SurveillanceConfig();
        // The code and both port fields of surv stay null; only these four strings get empty
        // values.
        system.surv.cidPhone = "";
        system.surv.smsDataPhone = "";
        system.surv.primaryAddr = "";
        system.surv.secondaryAddr = "";
    }

    /**
     * Removes every entry whose index matches from the list named by devType.
     */
    @JsonIgnore
    public void removeDeviceByIndex(Context ctx, int index, String devType) {
        // The devType strings match the JSON keys of the lists, for example rf_dev for rfDev. Any
        // other string does nothing, and a null one throws NullPointerException from the String
        // switch.
        switch (devType) {
            case "zones":
                // Iterator.remove drops entries during the loop without a
                // ConcurrentModificationException. Every zone with this index is removed, not just
                // the first.
                for (Iterator<Zone> it = zones.iterator(); it.hasNext(); ) {
                    Zone tmp = it.next();
                    if (tmp.index == index) {
                        it.remove();
                    }
                }
                break;
            case "rf_dev":
                for (Iterator<RfDevice> it = rfDev.iterator(); it.hasNext(); ) {
                    RfDevice tmp = it.next();

                    if (tmp.index == index) {
                        // Shows one long toast per removed device, naming its desc. Toast needs a
                        // thread with a Looper, normally the UI thread. Zones and outputs are
                        // removed without a toast.
                        Toast.makeText(ctx, ctx.getString(R.string.titRemoved) + " " + tmp.desc, Toast.LENGTH_LONG).show();
                        it.remove();
                    }
                }
                break;
            case "rs485":
                for (Iterator<Rs485Device> it = rs485.iterator(); it.hasNext(); ) {
                    Rs485Device tmp = it.next();

                    if (tmp.index == index) {
                        Toast.makeText(ctx, ctx.getString(R.string.titRemoved) + " " + tmp.desc, Toast.LENGTH_LONG).show();
                        it.remove();
                    }
                }
                break;
            case "hs485":
                for (Iterator<Hs485Device> it = hs485.iterator(); it.hasNext(); ) {
                    Hs485Device tmp = it.next();

                    if (tmp.index == index) {
                        Toast.makeText(ctx, ctx.getString(R.string.titRemoved) + " " + tmp.desc, Toast.LENGTH_LONG).show();
                        it.remove();
                    }
                }
                break;
            case "outputs":
                for (Iterator<Output> it = outputs.iterator(); it.hasNext(); ) {
                    Output tmp = it.next();
                    if (tmp.index == index) {
                        it.remove();
                    }
                }
                break;
        }
    }

    public void setScenarioDurata(int index, int duration) {
        // Integer division gives whole seconds since the epoch, so 5,999 ms becomes 5.
        long timeNowS = Calendar.getInstance().getTimeInMillis() / 1000;
        // Creates the scenario when absent, so a duration can be set for an index not yet in the
        // list.
        Scenario o = getScenaryFromIndexCreate(index);
        if (o != null) {
            o.duration = duration;
            o.startTime = timeNowS;
        }
    }

    /**
     * Signal codes 0 to 6, with 0 mapped to GSM_NO_ICON. fromValue scans values() and returns null
     * for any other code, for example 7.
     */
    public enum GsmSignalLevel {
        GSM_NO_ICON(0),
        GSM_1(1),
        GSM_2(2),
        GSM_3(3),
        GSM_4(4),
        GSM_5(5),
        GSM_6(6);

        private int numVal;

        GsmSignalLevel(int numVal) {
            this.numVal = numVal;
        }

        public static GsmSignalLevel fromValue(int value) {
            for (GsmSignalLevel v : values()) {
                if (v.getNumVal() == value)
                    return v;
            }
            return null;
        }

        public int getNumVal() {
            return numVal;
        }
    }

    /**
     * Codes 0 to 5. fromValue returns null for any other code, and getNumVal is package-private.
     */
    public enum BatteryLevel {
        BATT_ABSENT(0),
        BATT_LEV_1(1),
        BATT_LEV_2(2),
        BATT_LEV_3(3),
        BATT_GOOD(4),
        BATT_DEAD(5);

        private int numVal;

        BatteryLevel(int numVal) {
            this.numVal = numVal;
        }

        public static BatteryLevel fromValue(int value) {
            for (BatteryLevel v : values()) {
                if (v.getNumVal() == value)
                    return v;
            }
            return null;
        }

        int getNumVal() {
            return numVal;
        }
    }

    /**
     * Each constructor sets type plus one group of limits. Fields it does not set keep Java
     * defaults, so an unset len, maxLen, min or max reads 0 and the value lists and cond start
     * null.
     */
    public static class ValueRule {
        public String type;
        public ArrayList<String> valuesStr;
        public int len;
        public int maxLen;
        public int max;
        public int min;
        public Condition cond;
        public ArrayList<Integer> valuesInt;

        public ValueRule(String type) {
            this.type = type;
        }

        public ValueRule(String type, int maxLen) {
            this.type = type;
            this.maxLen = maxLen;
        }

        public ValueRule(String type, int min, int max) {
            this.type = type;
            this.min = min;
            this.max = max;
        }

        /**
         * As a non-static inner class, each Condition instance belongs to an enclosing ValueRule.
         */
        public class Condition {
            public int logged;
        }
    }

    /**
     * Codes 0 to 4. fromValue and getNumVal are package-private, and fromValue returns null for
     * unknown codes.
     */
    public enum ObjectType {
        OUT(0),
        SCENARIO(1),
        MOTOR(2),
        EVPROG(3),
        SMOKEGEN(4);

        private int numVal;

        ObjectType(int numVal) {
            this.numVal = numVal;
        }

        static ObjectType fromValue(int value) {
            for (ObjectType v : values()) {
                if (v.getNumVal() == value)
                    return v;
            }
            return null;
        }

        int getNumVal() {
            return numVal;
        }
    }

    /**
     * Has no fromValue; getNumVal is the only mapping, and it goes from constant to code.
     */
    public enum ScenarioState {
        SCENARIO_RIPOSO(0),
        SCENARIO_ESECUZIONE(1),
        SCENARIO_ESEGUITO(2),
        SCENARIO_ANNULLATO(3);

        private int numVal;

        ScenarioState(int numVal) {
            this.numVal = numVal;
        }

        public int getNumVal() {
            return numVal;
        }
    }

    /**
     * Codes start at 1, so fromValue(0) returns null, as does any code outside 1 to 5.
     */
    public enum EventCategory {
        SYSTEM_EMERG(1),
        ALARM_AREAS(2),
        ARMING_AREAS(3),
        OTHER_EVENTS_AREAS(4),
        EVENT_PROG(5);

        private int numVal;

        EventCategory(int numVal) {
            this.numVal = numVal;
        }

        static EventCategory fromValue(int value) {
            for (EventCategory v : values()) {
                if (v.getNumVal() == value)
                    return v;
            }
            return null;
        }

        public int getNumVal() {
            return numVal;
        }
    }

    /**
     * Fields shared by Zone, RfDevice, Hs485Device and Rs485Device. Gson fills these inherited
     * fields from the same JSON object as the subclass's own.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class BaseDevice {
        public Integer index;
        public Integer enabled;
        public String desc;
        public String type;
    }

    /**
     * Serializable, like Event, so instances can go through Java serialization.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Command implements Serializable {
        public String action;
        public String subject;
    }

    /**
     * A logged value of 1 marks the user that getCurrentUser returns.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class User {
        public String desc;
        public Integer index;
        public Integer logged;

        public ArrayList<Integer> partitionsList;

        public String type;
        public Integer cmdEnabled;
        public Integer otpReq;
        public Integer noCfg;
        public Integer rcEnabled;
        public Integer ondemandStatus;
        public Integer tagStatus;
        public Integer rcStatus;
        public Integer armer;
        public Integer enabled;
        public ArrayList<String> notif;
        public String user;
        public ArrayList<Integer> rcPartitions;
        public String defCode;
        public String password;
        public String padcode;

        public Integer listPos;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Event implements Serializable {
        public String defaultCat;
        public Integer callOnRestore;
        public String desc;
        public Integer index;
        public Integer notifOnRestore;
        public Integer notifAlarm;
        public ArrayList<String> sirens;
        public ArrayList<Integer> calls;
        public Integer page;
        public Integer stopCom;
        public String type;
        public Integer survOnRestore;
        public String notifCat;
        public Integer survEn;
        public String survCode;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DateTime {
        public Integer timeZone;
        public String time;
        public String dst;
        public String date;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Wifi {
        public Integer phraseSet;
        public Integer enabled;
        public String ssid;
        public String status;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Lan {
        public String gw;
        public String mask;
        public String ip;
        public String lanWifi;
        public String dns1;
        public String dns2;
        public String host;
        public Integer dhcp;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GsmConfig {
        public String gsm;
        public String gprsLte;
        public String apn;
        public String days;
        public String credit;
        public Integer enabled;
        public Integer level;
        public String pinState;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Output {
        public String desc;
        public Integer index;
        public Integer status;
        public Integer enabled;
    }

    /**
     * setScenarioDurata stores startTime in epoch seconds alongside the duration passed in.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Scenario {
        public String desc;
        public Integer duration;
        public Integer icon;
        public Long startTime;
        public Integer index;
        public Integer status;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ProgEvent {
        public String desc;
        public Integer index;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SmokeDevice {
        public String desc;
        public Integer index;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Recipient {
        public String name;
        public Integer index;
        public String num;
        public String use;
    }

    /**
     * memAlarmListLoaded is a primitive boolean, so it reads false when the JSON omits it, while
     * the boxed fields read null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Partition {
        public String desc;
        public Integer index;

        public String armed;
        public Integer access;

        public Integer alarmedZones;
        public Integer timeIn;
        public Integer timeOut;
        public Integer forceArm;

        public ArrayList<String> memAlarmList;
        public boolean memAlarmListLoaded = false;
    }

    /**
     * Inherits index, enabled, desc and type from BaseDevice. getZoneFromIndex and
     * removeDeviceByIndex compare the inherited index.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Zone extends BaseDevice {

        public String mode;
        public Integer delay;
        public String cmdRes;
        public Integer active;
        public String position;
        public String alarms;
        public Integer open;
        public Integer indoor;
        public String bypassable;
        public Integer delayed;
        public Integer path;
        public String func;
        public ArrayList<Integer> partitionsList;

        public Integer shutPulse;
        public Integer shutReset;
        public Integer inertPulse;
        public Integer inertInt;

        public Integer access;
    }

    /**
     * position here is a list of integers, while Zone.position is a single string. camera is the
     * only field that getRfDevFromIndexCreate presets.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RfDevice extends BaseDevice {

        public ArrayList<String> status;
        public String pirSens;
        public Integer pirPulse;
        public String mwSens;
        public Integer mwPulse;
        public Integer enRepRec;
        public String sirPos;
        public ArrayList<Integer> repDevList;
        public ArrayList<Integer> visiblePartitions;
        public String inerSens;
        public Integer indoor;

        public ArrayList<Integer> partitionsList;
        public Integer mainEnabled;
        public Integer auxEnabled;
        public Integer mainIndoor;
        public Integer camera;
        public Integer pirImmun;
        public ArrayList<Integer> auxPartitions;
        public Integer antimask;
        public String cmdRes;
        public String bypassable;
        public Integer active;
        public Integer mwEnab;
        public ArrayList<Integer> position;
        public Integer antirem;
        public Integer delayed;
        public String alarms;
        public Integer open;
        public Integer path;
        public Integer testRes;
        public String auxBypassable;
        public Integer shutPulse;

        public Integer shutReset;
        public Integer auxDelayed;
        public String mainBypassable;
        public ArrayList<Integer> mainPartitions;
        public Integer privacy;
        public Integer mainDelayed;
        public Integer access;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Hs485Device extends BaseDevice {
        public ArrayList<String> status;
        public Integer enRepRec;
        public ArrayList<Integer> repDevList;
        public ArrayList<Integer> visiblePartitions;
        public String cmdRes;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Rs485Device extends BaseDevice {
        public ArrayList<String> status;
        public ArrayList<Integer> position;
        public ArrayList<Integer> visiblePartitions;
        public String cmdRes;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Motor
    {
        public String desc;
        public Integer index;
    }

    /**
     * date is a String, so the Gson date pattern does not parse it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class HistoryEntry {
        public Integer index;
        public Integer category;
        public String par1;
        public String par2;
        public String par3;
        public String event;
        public String date;
        public Attachment attachment;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Anomaly
    {
        public String device;
        public String desc;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Cloud
    {
        public String status;
        public Integer enabled;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CommandResult {
        public String result;
        public String cmd;
    }

    /**
     * A parsed instance takes its values from the system JSON object. initArrays instead builds
     * one with counters at 0 and empty lists.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SystemInfo {
        public Integer battery;
        public Integer memAlarm;
        public Integer disabledDev;
        public ArrayList<String> infosForce;
        public Wifi wifi;
        public Cloud cloud;
        public Integer alarmTime;
        public Integer supportReq;
        public Integer maintenance;
        public Boolean needReboot;
        public Integer excZones;
        public Integer enEmergencyReq;
        public ArrayList<Anomaly> anomalies;
        public DateTime dateTime;
        public ArrayList<String> infos;
        public Integer power;
        public GsmConfig gsm;
        public Lan lan;
        public Integer clientConn;
        public SurveillanceConfig surv;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TestVisibility
    {
        public Integer sirenVisible;
        public Integer maintVisible;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Image {
        public String data;

        public Integer prog;
        public String status;
        public Integer idHis;
        public Integer idImg;
        public Integer idSens;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Attachment {
        public Integer imageCount;
        public String position;
    }

    /**
     * tcpPort and udpPort are boxed, so a missing key leaves them null rather than 0.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SurveillanceConfig  {
        public Integer code;
        public String priGprsTest;
        public String smsDataTest;
        public String smsDataPhone;
        public String secondaryAddr;
        public String priLanTest;
        public String primaryAddr;
        public String cidPhone;
        public String cidTest;
        public String secLanTest;
        public String secGprsTest;
        public Integer tcpPort;
        public Integer udpPort;
    }
}
