/*
 * Hosts every screen of the app in R.id.fragment_container and ties them to the connection kept by
 * a ConnectTaskFragment, whose static fields (connection, imageMessage, deviceUsers, accountStore
 * and others) serve as state shared by all pages. Alarm devices live in SharedPreferences files
 * named device_data_0, device_data_1 and so on. selectDevice either connects directly, opens the
 * SMS page, or first asks the cloud over MQTT for a tunnel and connects once onCloudAnswer has the
 * address. Replies from the panel reach onPanelMessage, which picks the redraw by the class of the
 * resumed page. At most one wait or message dialog is up at a time, and messageEndsWait decides
 * whether the next showMessage(String) closes it.
 */
package com.syvoria.unica;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvoria.common.Callbacks;
import com.syvoria.common.NetworkUtils;
import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.PanelConfig;

import app.playback.PlaybackFragment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one activity: it keeps the retained ConnectTaskFragment, opens every screen by
 * PageType in R.id.fragment_container and hands the panel's replies on to the visible page.
 */
public class MainActivity extends AppCompatActivity implements ConnectTaskFragment.TaskCallbacks,
        DeviceListFragment.DeviceListListener, DeviceEditFragment.DeviceEventListener,
        AccountPickerHelper.SetupListener, MqttHelper.MqttListener, MainPagerFragment.HomeEventListener,
        AlarmHandler.KeymasterCallback, SystemFragment.OnSystemListener,
        ControlPanelFragment.OnControlPanelFragmentListener, HisEventFragment.HisEventListener, PhotoListFragment.OnPhotoListListener,
        LiveFragment.PhotoListener, ActionBarFragment.OnSmsEventListener, AddPhoneButtonFragment.PhoneButtonListener,
        OutSmsButtonFragment.OutSmsButtonListener,
        ForceInsFragment.ForceInsListener, InfoAlarmedZoneFragment.OnInfoAlEventListener,
        AnomaliesFragment.OnAnomaliesEventListener, MemAlarmListFragment.OnMemAlarmEventListener,
        MemAlarmAreaFragment.OnMemAlarmAreaEventListener, ScenariosListFragment.OnScenariosListListener,
        EvProgListFragment.EvProgListListener, OutputListFragment.OnOutputListListener,
        MotorListFragment.OnMotorListListener, SmokeGenListFragment.OnSmokeGenListListener,
        ZonesFragment.ZonesListener,
        ZoneDetailFragment.DetailEventListener, RfListFragment.OnRfListListener, Hs485ListFragment.OnHs485ListListener,
        Rs485ListFragment.Rs485ListListener, PartitionsFragment.PanelListener, ZoneListFragment.OnPartitionDetailEventListener,
        UsersListFragment.UsersListListener, SessionFragment.UserDetailListener, AccountListFragment.OnAccountListListener,
        PhoneListFragment.PhoneListListener, InstallationsListFragment.InstallationsListListener,
        PanelGeneralFragment.PanelGeneralListener,
        TimeSettingsFragment.TimeSettingsListener,
        TimeSettingsAlarmFragment.TimeSettingsAlarmListener, TimezoneFragment.TimezoneListener,
        PanelCommunicatorFragment.OnPanelCommunicatorEventListener, ZoneFragment.LanListener, GsmFragment.GsmListener,
        CommCloudFragment.CommCloudListener, CommSurvStatusFragment.CommSurvStatusListener,
        CommSurveillanceFragment.OnCommSurveillanceEventListener, RecipientsListFragment.RecipientsListEventListener,
        RecipientDetailFragment.RecipientDetailEventListener, EventsListFragment.EventsListener,
        EventDetailFragment.OnEventDetailListener, NewEditDeviceFragment.OnNewEditDeviceListener,
        DeviceChannelNamesFragment.OnNewEditDeviceListener, UpgradeVideoDeviceFragment.UpgradeEventListener,
        ScanFragment.ScanListener, CloudClient.CloudCallback, QrInfoFragment.OnQRInfoEventListener {

    // Tag for the view-less ConnectTaskFragment; onCreate looks it up under this tag and runs the
    // one-time connection setup only when nothing is found.
    static final String TASK_TAG = "task";
    /** The cloud broker's address; empty keeps MqttHelper's own. */
    static String brokerUri = "";
    /** The cloud request waiting for its answer on dev/<this phone>/#, or null. */
    private String cloudRequest;
    /** The cloud id of the device whose tunnel is open, or null. */
    private String openTunnel;
    // NONE until selectDevice sets REQUESTING. It becomes REQUESTED when the first reply carrying
    // endData opens the home page. A failure, a disconnect, a cloud error or closeTunnel puts it
    // back to NONE.
    RequestState configDownloadState = RequestState.NONE;
    // Set only by openScreen(HOME), and it keeps pointing at that page after the user leaves it,
    // which is why refreshArea checks isResumed before using it.
    MainPagerFragment mainPagerFragment;
    // Either found by TASK_TAG or created in onCreate; every connect, disconnect and status call
    // goes through it.
    private ConnectTaskFragment task;
    // The dialog currently shown, or null before the first one; waitDialog() swaps in a new
    // instance each time.
    private Callbacks waitDialog;
    /** the wait shown ends with the next message */
    private boolean messageEndsWait;
    // The AlarmHandler gets this activity as its callback: loginAccount sends verifications
    // through it, and the replies come back to the five-argument onResult.
    private final AlarmHandler keymaster = new AlarmHandler(this);
    // The CloudClient answers on its own thread into the three-argument onResult, which moves the
    // work onto the UI thread.
    private final CloudClient cloudClient = new CloudClient(this);
    /** A notification that arrives while the app is open flags the device it names. */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The slot index that markNotified returns is not needed here; a broadcast without a
            // source matches no slot and changes nothing.
            markNotified(intent.getStringExtra("source"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before anything looks up R.id.fragment_container.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        FragmentManager fm = getSupportFragmentManager();
        // The final false limits the callback to fragments of this manager itself. Every page that
        // resumes rebuilds the action bar, so onPrepareOptionsMenu always sees the page now in the
        // container.
        fm.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager manager, Fragment fragment) {
                invalidateOptionsMenu();
            }
        }, false);
        // A task found under TASK_TAG skips the block below, so the connect thread, the MQTT
        // helper and the device lists are set up only once for each task fragment.
        task = (ConnectTaskFragment) fm.findFragmentByTag(TASK_TAG);
        if (task == null) {
            task = new ConnectTaskFragment();
            Bundle args = new Bundle();
            // Neutral arguments only; selectDevice later writes the real address, code, user and
            // password into ConnectTaskFragment.connection.
            args.putInt("code", 0);
            args.putString("ip", "");
            args.putString("user", "");
            args.putString("password", "");
            task.setArguments(args);
            // commitNow attaches the fragment at once, before its mqttHelper field is set and its
            // thread is started below.
            fm.beginTransaction().add(task, TASK_TAG).commitNow();
            // -1 means no device slot is selected; disconnectAll and cancelEdit pass this value on
            // as the current slot.
            ConnectTaskFragment.idCurrDevice = -1;
            // The slot lists must be filled before any screen or markNotified reads them.
            loadDevices();
            task.mqttHelper = new MqttHelper(this, brokerUri);
            // A dropped broker connection counts as an MQTT error. Each payload is decoded as
            // UTF-8 JSON and handed to onCloudAnswer as is, which then matches it against the
            // request waiting.
            task.mqttHelper.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectionLost(Throwable cause) {
                    onMqttError();
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws JSONException {
                    onCloudAnswer(new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8)));
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }

                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                }
            });
            // The thread starts only after the MQTT callback is in place, so no answer can arrive
            // without its handler.
            task.startConnectThread();
        }
        // Runs on every creation, including recreations, so the connection always reports to the
        // activity instance that is alive now.
        ConnectTaskFragment.connection.activity = this;
        // The app's private files directory becomes the root that FilePaths builds its paths from.
        FilePaths.root = getFilesDir();
        // Only broadcasts sent with LocalBroadcastManager inside this app and with exactly this
        // action reach notificationReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter("com.syvoria.unica.intent.action.NEW_NOTIFICATION_BROADCAST"));
        // Notification channels exist from API 26 on; older versions post notifications without
        // one.
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "mysicep_channel_app", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        // A null state means a first start. On a recreation the fragment manager restores the page
        // and back stack itself, and the intent that launched the activity is not handled again as
        // a notification.
        if (savedInstanceState == null) {
            openScreen(PageType.DEVICE_LIST, null);
            openNotification(getIntent());
        }
    }

    /** Flags the alarm device whose cloud id is source; its slot, or -1 when none is. */
    private int markNotified(String source) {
        // Only as many slots are scanned as loadDevices counted, and the first slot whose stored
        // cloud id equals source gets the mark.
        for (int n = 0; n < ConnectTaskFragment.deviceUsers.size(); n++) {
            SharedPreferences prefs = getSharedPreferences("device_data_" + n, MODE_PRIVATE);
            if (source != null && source.equals(prefs.getString(getString(R.string.keyCloudIdDevice), ""))) {
                // commit() writes synchronously, so the flag is already stored when the list
                // redraws on the next line.
                prefs.edit().putBoolean("notification_mark", true).commit();
                refreshDeviceList();
                return n;
            }
        }
        return -1;
    }

    /**
     * A tapped notification opens what it names: a camera's event its playback at the event's time
     * (event_time in ms) and channel (custom_data {"channel": n}); anything else shows its text.
     */
    private void openNotification(Intent intent) {
        // Only intents carrying new_arrive equal to 1 are notifications; a launcher intent or a
        // reload_list intent leaves here unchanged.
        if (intent.getIntExtra("new_arrive", 0) != 1) return;
        String source = intent.getStringExtra("source");
        markNotified(source);
        // The source is flagged among the alarm slots in every case. Only a source that
        // accountStore knows as a video device opens playback; anything else shows the
        // notification's intro and body.
        if (source != null && ConnectTaskFragment.accountStore.getDeviceBean(source) != null) {
            Bundle args = new Bundle();
            args.putString("coming_from", "notification");
            args.putString("video_device_sn", source);
            try {
                // For custom_data {"channel": 2} the channel is 2, and it is -1 when the key is
                // absent. A missing custom_data or event_time throws a RuntimeException, and
                // because both values sit in one try, a bad channel also leaves out the time.
                args.putInt("channell_id", new JSONObject(intent.getStringExtra("custom_data")).optInt("channel", -1));
                args.putLong("playback_time", Long.parseLong(intent.getStringExtra("event_time")));
            } catch (JSONException | RuntimeException e) {
                // without them the playback starts at its own default time and channel
            }
            // VIDEO_LIVE builds a PlaybackFragment, which receives the source serial, and the
            // channel and time when present.
            openScreen(PageType.VIDEO_LIVE, args);
        } else {
            new AlertDialog.Builder(this).setTitle(intent.getStringExtra("intro")).setMessage(intent.getStringExtra("body"))
                    .setPositiveButton(R.string.new_config_ok_ok, null).show();
        }
    }

    /** "reload_list" (after a settings import) reloads the device list and the video accounts. */
    @Override
    protected void onNewIntent(Intent intent) {
        // A notification tapped while the activity already runs arrives here rather than in
        // onCreate.
        super.onNewIntent(intent);
        openNotification(intent);
        // After a settings import: the slot lists are reread, the device list is redrawn, the
        // selected account is cleared, and the accounts are marked pending with no selections.
        // Loading then starts again from the first account; startLoading does nothing when the
        // list is empty.
        if ("reload_list".equals(intent.getAction())) {
            loadDevices();
            refreshDeviceList();
            resetSetupData();
            ConnectTaskFragment.accountStore.pending = true;
            ConnectTaskFragment.accountStore.selectedAccounts.clear();
            ConnectTaskFragment.accountStore.loadIndex = 0;
            startLoading(0);
        }
    }

    // The task fragment that owns the connection, for pages that need it.
    ConnectTaskFragment getTask() {
        return task;
    }

    /** A reply of the panel, already merged into ConnectTaskFragment.imageMessage. */
    void onPanelMessage(PanelConfig message) {
        // The first reply carrying endData after selectDevice ends the configuration download and
        // opens home. The method returns before any page refresh, since home is only being created
        // now. Later endData replies find REQUESTED and pass on.
        if (configDownloadState == RequestState.REQUESTING && message.endData != null) {
            configDownloadState = RequestState.REQUESTED;
            hideProgress();
            openScreen(PageType.HOME, null);
            return;
        }
        // The wait closes on any command result. A result other than "0" is shown as a refusal
        // with its code, so for result "3" the user sees commandRefused with 3.
        if (message.commandRes != null) {
            hideProgress();
            if (!"0".equals(message.commandRes.result)) showMessage(getString(R.string.commandRefused, message.commandRes.result));
        }
        // a history page shorter than the 9 events asked for is the last one
        if (message.history != null && message.history.size() < 9) ConnectTaskFragment.pendingCount = 0;
        // Everything from here on only redraws pages. A reply arriving while the page is paused or
        // absent stays merged in the shared image without any redraw.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (current == null || !current.isResumed()) return;
        // If several partitions in the reply carry forceArm, the last one in the list wins.
        PanelConfig.Partition forced = null;
        if (message.partitions != null) {
            for (PanelConfig.Partition p : message.partitions) if (p.forceArm != null) forced = p;
        }
        // Example: partition 2 with forceArm 30 sets forceArmTimeout to 30 and opens FORCE_INS
        // with area 2. If the force page is already shown it is refreshed instead of being opened
        // again.
        if (forced != null && forced.forceArm > 0 && !(current instanceof ForceInsFragment)) {
            // the panel holds the arming back for open zones and waits forceArm seconds for it to be forced
            ConnectTaskFragment.forceArmTimeout = forced.forceArm;
            Bundle args = new Bundle();
            args.putInt("area", forced.index);
            openScreen(PageType.FORCE_INS, args);
        } else if (current instanceof MainPagerFragment && message.history != null && !ConnectTaskFragment.loadedFlag) {
            openScreen(PageType.HIS_EVENT, null);
        } else if (current instanceof MainPagerFragment) {
            // Any other reply while home is shown redraws its pager and status icons.
            refreshHome((MainPagerFragment) current);
        } else if (current instanceof ForceInsFragment) {
            // forceArm 0 means the panel stopped waiting for the force, so the page closes; any
            // other reply only refreshes its zone list.
            if (forced != null && forced.forceArm == 0) getSupportFragmentManager().popBackStack();
            else ((ForceInsFragment) current).refreshList();
        } else if (current instanceof AnomaliesFragment) {
            ((AnomaliesFragment) current).refreshAnomalies();
        } else if (current instanceof MemAlarmAreaFragment) {
            ((MemAlarmAreaFragment) current).selectArea(((MemAlarmAreaFragment) current).currentArea);
        } else if (current instanceof OutputListFragment) {
            ((OutputListFragment) current).refreshList();
        } else if (current instanceof ScenariosListFragment && message.scenarios != null) {
            // Each scenario in the reply gets its row redrawn. Only scenarios whose merged status
            // is SCENARIO_ESECUZIONE also get their countdown refreshed.
            for (PanelConfig.Scenario scenario : message.scenarios) {
                ((ScenariosListFragment) current).updateScenarioView(scenario.index);
                // The status comes from imageMessage, which already holds this reply, rather than
                // from the partial scenario object in the message.
                if (ConnectTaskFragment.imageMessage.getScenaryFromIndexCreate(scenario.index).status
                        == PanelConfig.ScenarioState.SCENARIO_ESECUZIONE.getNumVal()) {
                    ((ScenariosListFragment) current).refreshScenarioTimer(scenario.index);
                }
            }
        }
        // These last four steps are separate from the else-if chain above, so they run whatever
        // happened there; each one acts only on its own page classes.
        if (current instanceof HisEventFragment && message.history != null) ((HisEventFragment) current).refreshList();
        if (current instanceof LiveFragment && message.image != null) showPhoto((LiveFragment) current, message.image);
        refreshConfigPage(current, message);
        refreshSettingsPage(current);
    }

    /** A photo from the panel: parts that tell the download's progress, then its Base64 data. */
    private void showPhoto(LiveFragment live, PanelConfig.Image image) {
        // Parts without data carry only download progress. The part that holds data ends the
        // transfer: the pending photo requests reset and the page redraws the photo from the
        // merged image.
        if (image.data == null || image.data.isEmpty()) {
            if (image.prog != null) live.showDownloadProgress(image.prog);
            return;
        }
        // Clearing the counter lets canRequestPhoto callers start a new request.
        ConnectTaskFragment.connection.photoRequests = 0;
        live.refreshCurrentPhoto();
    }

    /** Redraws the configuration page shown from the merged panel image. */
    private void refreshConfigPage(Fragment current, PanelConfig message) {
        // Exactly one branch matches, chosen by the class of the page; each redraws from the
        // merged image.
        if (current instanceof ZonesFragment) ((ZonesFragment) current).sortZones();
        else if (current instanceof RfListFragment) ((RfListFragment) current).refreshList();
        else if (current instanceof Rs485ListFragment) ((Rs485ListFragment) current).refreshList();
        else if (current instanceof Hs485ListFragment) ((Hs485ListFragment) current).refreshList();
        else if (current instanceof PartitionsFragment) ((PartitionsFragment) current).reloadPartitions();
        else if (current instanceof ZoneListFragment) ((ZoneListFragment) current).refreshViews(null);
        else if (current instanceof UsersListFragment) ((UsersListFragment) current).updatePage();
        else if (current instanceof SessionFragment) ((SessionFragment) current).populateView(null);
        else if (current instanceof ZoneDetailFragment) {
            // The detail page keeps its own index and device type, and updatePage reuses them.
            ZoneDetailFragment detail = (ZoneDetailFragment) current;
            // the signal test ends with the result of the device shown
            if (message.rfDev != null) {
                // The signal test ends only when the reply holds a test result for the device
                // index shown; results for other devices leave testRunning as it is.
                for (PanelConfig.RfDevice device : message.rfDev) {
                    if (device.index == detail.index && device.testRes != null) detail.testRunning = false;
                }
            }
            // -1 is passed as the last argument on every redraw triggered by a reply.
            detail.updatePage(null, detail.deviceType, -1);
        }
    }

    /** Redraws a panel configuration page from ConnectTaskFragment.imageMessage after the panel's answer. */
    private void refreshSettingsPage(Fragment current) {
        // Separate ifs rather than a chain; since a page has a single class, at most one of them
        // runs.
        if (current instanceof PanelGeneralFragment) ((PanelGeneralFragment) current).refreshContent(null);
        if (current instanceof TimeSettingsAlarmFragment) {
            ((TimeSettingsAlarmFragment) current).initData();
            ((TimeSettingsAlarmFragment) current).refreshView(null);
        }
        if (current instanceof PanelCommunicatorFragment) ((PanelCommunicatorFragment) current).refreshViews(null);
        // The page's own dhcp flag is passed back in, so its DHCP or static view stays as the user
        // left it.
        if (current instanceof ZoneFragment) ((ZoneFragment) current).updateView(null, ((ZoneFragment) current).lanConfig.dhcp);
        if (current instanceof CommWifiFragment) ((CommWifiFragment) current).refreshViews(null);
        if (current instanceof GsmFragment) {
            GsmFragment gsm = (GsmFragment) current;
            // A reply reloads the GSM settings only while the user has not changed them, so
            // pending edits are not overwritten before they are saved.
            if (!gsm.isGsmChanged()) gsm.loadGsmSettings();
            gsm.refreshViews(null);
        }
        if (current instanceof CommCloudFragment) ((CommCloudFragment) current).refreshCloudView(null);
        if (current instanceof CommSurvStatusFragment) ((CommSurvStatusFragment) current).updateStatusViews(null);
        if (current instanceof CommSurveillanceFragment) ((CommSurveillanceFragment) current).bindViews(null);
        if (current instanceof RecipientsListFragment) ((RecipientsListFragment) current).refreshRecipients();
        if (current instanceof RecipientDetailFragment) {
            RecipientDetailFragment detail = (RecipientDetailFragment) current;
            // a new recipient is the panel's own once its answer holds the slot
            if (ConnectTaskFragment.imageMessage.getRecipientFromIndex(detail.recipientIndex) != null) detail.isNewRecipient = false;
            detail.bindViews(null);
        }
        // Redraws in the mode already chosen; the menu items set that mode through
        // onConfigMenuItem.
        if (current instanceof EventsListFragment) ((EventsListFragment) current).setDisplayMode(((EventsListFragment) current).displayMode);
        if (current instanceof EventDetailFragment) ((EventDetailFragment) current).bindEventView(null);
    }

    /** Redraws the home page from ConnectTaskFragment.imageMessage. */
    private void refreshHome(MainPagerFragment home) {
        // The pager's pages are rebuilt first, then each status control of home is redrawn in
        // turn.
        home.getPagerAdapter().notifyDataSetChanged();
        home.updateAreaButtons(null);
        // pendingIndex is handed on so the arm buttons can show which command is still waiting.
        home.updateArmButtons(null, ConnectTaskFragment.pendingIndex);
        home.updateConnectionIcon(null);
        home.updateBatteryIcon(null);
        home.updatePowerIcon(null);
        home.updateGsmIcon(null);
        home.updateMaintenanceIcon(null);
        home.updateMemAlarmIcon(null);
        home.updateAssistanceIcon(null);
        home.updateDisabledZonesIcon(null);
        home.updateExcludedZonesIcon(null);
    }

    /** The panel closed the connection after a disconnect request. */
    void onPanelDisconnected() {
        // Drops the download state so a later selectDevice starts over, and rebuilds the menu so
        // Disconnect and Config disappear.
        hideProgress();
        configDownloadState = RequestState.NONE;
        invalidateOptionsMenu();
    }

    /** A connection attempt or an open connection failed. */
    void onPanelFailed(String message) {
        // Only home, which needs the connection, falls back to the device list; any other page
        // stays open with the message shown.
        hideProgress();
        configDownloadState = RequestState.NONE;
        showMessage(message);
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainPagerFragment) {
            openScreen(PageType.DEVICE_LIST, null);
        }
        invalidateOptionsMenu();
    }

    /** Fills the per-slot user and password lists from the device_data_n files. */
    void loadDevices() {
        // Slots are read in order from device_data_0 and the loop stops at the first file with no
        // keys. So with slots 0, 1 and 3 filled and 2 empty, only two devices are listed, which is
        // why cancelEdit clearing a new slot removes it from the list.
        ConnectTaskFragment.deviceUsers.clear();
        ConnectTaskFragment.devicePasswords.clear();
        for (int n = 0; ; n++) {
            SharedPreferences prefs = getSharedPreferences("device_data_" + n, MODE_PRIVATE);
            if (prefs.getAll().isEmpty()) break;
            ConnectTaskFragment.deviceUsers.add(prefs.getString(getString(R.string.keyUser), ""));
            ConnectTaskFragment.devicePasswords.add(prefs.getString(getString(R.string.keyPassword), ""));
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is always unregistered. The connection and its thread are stopped only when
        // the activity is finishing, not when it is recreated for a configuration change.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        if (isFinishing() && task != null) {
            disconnectAll();
            task.stopConnectThread();
        }
        super.onDestroy();
    }

    /** Shows the screen of the given type with its arguments; the device list is the root. */
    public void openScreen(PageType type, Bundle args) {
        // The tag defaults to the enum name, which is also the back-stack name. saveDevice and
        // refreshLoginFragment look up the editor and the settings page by the special tags set
        // below. Any type without a case shows screenNotAvailable and leaves the screen unchanged.
        Fragment fragment;
        String tag = type.name();
        switch (type) {
            case DEVICE_LIST:
            // VIDEO_LIST_INST shows the same list page, but it is tagged with its own name and
            // goes onto the back stack like any other page.
            case VIDEO_LIST_INST:
                fragment = new DeviceListFragment();
                break;
            case NEW_EDIT_DEVICE:
                fragment = new DeviceEditFragment();
                // saveDevice finds the editor by this tag.
                tag = "newEditDeviceFragment";
                break;
            case SETTINGS:
                fragment = new AccountPickerHelper();
                // refreshLoginFragment finds the settings page by this tag.
                tag = "setupFrag";
                break;
            case VIDEO_ACCOUNT_LIST:
                fragment = new AccountListFragment();
                break;
            case PHONE_LIST:
                fragment = new PhoneListFragment();
                break;
            case INSTALLATIONS_LIST:
                fragment = new InstallationsListFragment();
                break;
            case HOME:
                // Home is also kept in mainPagerFragment for refreshArea and alertActions.
                fragment = mainPagerFragment = new MainPagerFragment();
                break;
            case SCAN_FRAGMENT:
                fragment = new ScanFragment();
                break;
            case QR_INFO:
                fragment = new QrInfoFragment();
                break;
            case EMPTY:
                fragment = new NoDevicesFragment();
                break;
            case VIDEO_LIVE:
                fragment = new PlaybackFragment();
                break;
            case NEW_EDIT_VIDEO_DEVICE:
                fragment = new NewEditDeviceFragment();
                break;
            case CHANNEL_LIST_NAME_VIDEO:
                fragment = new DeviceChannelNamesFragment();
                break;
            case UPGRADE_VIDEO_DEVICE:
                fragment = new UpgradeVideoDeviceFragment();
                break;
            case VIDEO_TIME_SETTINGS:
                fragment = new TimeSettingsFragment();
                break;
            case ZONE_DEVICE_VIDEO_LIST:
                fragment = new ZoneDeviceVideoListFragment();
                break;
            case SYSTEM:
                fragment = new SystemFragment();
                break;
            case CONTROL_PANEL:
                fragment = new ControlPanelFragment();
                break;
            case PANEL_GENERAL:
                fragment = new PanelGeneralFragment();
                break;
            case ALARM_TIME_SETTINGS:
                fragment = new TimeSettingsAlarmFragment();
                break;
            case TIME_ZONE_LIST:
                fragment = new TimezoneFragment();
                break;
            case PANEL_COMMUNICATOR:
                fragment = new PanelCommunicatorFragment();
                break;
            case COMM_LAN:
                fragment = new ZoneFragment();
                break;
            case COMM_WIFI:
                fragment = new CommWifiFragment();
                break;
            case COMM_WIFI_SELECT:
                fragment = new WifiListFragment();
                break;
            case COMM_GSM:
                fragment = new GsmFragment();
                break;
            case COMM_CLOUD:
                fragment = new CommCloudFragment();
                break;
            case COMM_SURV_STATUS:
                fragment = new CommSurvStatusFragment();
                break;
            case COMM_SURVEILLANCE:
                fragment = new CommSurveillanceFragment();
                break;
            case COMM_RECIPIENTS:
                fragment = new RecipientsListFragment();
                break;
            case COMM_RECIPIENT_DETAIL:
                fragment = new RecipientDetailFragment();
                break;
            case EVENT_CATEGORY_LIST:
                fragment = new EventCategoryListFragment();
                break;
            case PANEL_EVENTS:
                fragment = new EventsListFragment();
                break;
            case PANEL_EVENT_DETAIL:
                fragment = new EventDetailFragment();
                break;
            case HIS_EVENT:
                fragment = new HisEventFragment();
                break;
            case PHOTO_LIST:
                fragment = new PhotoListFragment();
                break;
            case PHOTO:
                fragment = new LiveFragment();
                break;
            case HOME_SMS:
                fragment = new ActionBarFragment();
                break;
            case ADD_HOME_SMS_BUTTON:
                fragment = new HomeSmsButtonFragment();
                break;
            case ADD_OUT_SMS_BUTTON:
                fragment = new OutSmsButtonFragment();
                break;
            case ADD_PHOTO_BUTTON:
                fragment = new AddPhoneButtonFragment();
                break;
            case FORCE_INS:
                fragment = new ForceInsFragment();
                break;
            case INFO_ALARMED_ZONE:
                fragment = new InfoAlarmedZoneFragment();
                break;
            case ANOMALIES:
                fragment = new AnomaliesFragment();
                break;
            case MEM_ALARM:
                fragment = new MemAlarmListFragment();
                break;
            case MEM_ALARM_AREA:
                fragment = new MemAlarmAreaFragment();
                break;
            case SCENARIOS_LIST:
                fragment = new ScenariosListFragment();
                break;
            case EV_PROG_LIST:
                fragment = new EvProgListFragment();
                break;
            case OUTPUTS_LIST:
                fragment = new OutputListFragment();
                break;
            case MOTORS_LIST:
                fragment = new MotorListFragment();
                break;
            case SMOKE_GEN_LIST:
                fragment = new SmokeGenListFragment();
                break;
            case QUICK_ACTION:
                fragment = new QuickActionFragment();
                break;
            case ZONES:
                fragment = new ZonesFragment();
                break;
            case ZONE_DETAIL:
                fragment = new ZoneDetailFragment();
                break;
            case RF_DEVICES:
                fragment = new RfListFragment();
                break;
            case RS485_DEVICES:
                fragment = new Rs485ListFragment();
                break;
            case HS485_DEVICES:
                fragment = new Hs485ListFragment();
                break;
            case PANEL_PARTITIONS:
                fragment = new PartitionsFragment();
                break;
            case PARTITION_DETAIL:
                fragment = new ZoneListFragment();
                break;
            case PANEL_USERS:
                fragment = new UsersListFragment();
                break;
            case PANEL_USER_DETAIL:
                fragment = new SessionFragment();
                break;
            // Reached by page types that have no case above.
            default:
                showMessage(getString(R.string.screenNotAvailable));
                return;
        }
        // args may be null, as most callers pass; the page then gets no arguments.
        fragment.setArguments(args);
        FragmentManager fm = getSupportFragmentManager();
        // The device list is the root: the whole back stack is popped at once, then the list
        // replaces the page without an entry. An empty stack then lets onBackPressed leave the
        // activity.
        if (type == PageType.DEVICE_LIST) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fm.beginTransaction().replace(R.id.fragment_container, fragment, tag).commit();
        } else {
            // Each other page pushes an entry named by its tag, so Back returns to the page below
            // it.
            fm.beginTransaction().replace(R.id.fragment_container, fragment, tag).addToBackStack(tag).commit();
        }
    }

    // Same as openScreen, under the name some callers use.
    public void navigateTo(PageType screen, Bundle args) {
        openScreen(screen, args);
    }

    // Same as openScreen, under the name some callers use.
    public void showFragment(PageType page, Bundle arguments) {
        openScreen(page, arguments);
    }

    // Same as openScreen, under the name some callers use.
    public void navigate(PageType page, Bundle arguments) {
        openScreen(page, arguments);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every item exists from the start; onPrepareOptionsMenu decides which are visible.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs again after each invalidateOptionsMenu, so visibility always follows the page in
        // the container and the connection state.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        boolean editing = current instanceof DeviceEditFragment;
        boolean smsEditor = current instanceof HomeSmsButtonFragment || current instanceof OutSmsButtonFragment
                || current instanceof AddPhoneButtonFragment;
        menu.findItem(R.id.action_add).setVisible(current instanceof DeviceListFragment || current instanceof ActionBarFragment);
        menu.findItem(R.id.action_settings).setVisible(current instanceof DeviceListFragment);
        // && binds tighter than ||: Save shows in the device editor unless its selectionState is
        // 2, and always in the three SMS button editors.
        menu.findItem(R.id.action_save).setVisible(editing && ((DeviceEditFragment) current).selectionState != 2 || smsEditor);
        // task.getConnectionStatus() is read on each rebuild, so these items follow the connection
        // as soon as the menu is invalidated.
        menu.findItem(R.id.action_disconnect).setVisible(task.getConnectionStatus() == ConnectionState.isConnected);
        menu.findItem(R.id.action_config).setVisible(task.getConnectionStatus() == ConnectionState.isConnected
                && !(current instanceof SystemFragment));
        // Runs last, so configuration pages can turn Add and Save back on after the general rules
        // above hid them.
        prepareConfigMenu(menu, current);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Configuration pages get the first look at the item, so Add on the recipients list opens
        // a new recipient instead of a new device.
        if (onConfigMenuItem(id, getSupportFragmentManager().findFragmentById(R.id.fragment_container))) {
            return true;
        } else if (id == R.id.action_add) {
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // On the SMS page Add creates a button; anywhere else it starts a new device in the
            // next free slot.
            if (current instanceof ActionBarFragment) ((ActionBarFragment) current).addButton();
            else onEmptyTapped();
            return true;
        } else if (id == R.id.action_settings) {
            openScreen(PageType.SETTINGS, null);
            return true;
        } else if (id == R.id.action_save) {
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // Save goes to the device editor, and otherwise to whichever SMS button editor is
            // shown.
            if (current instanceof DeviceEditFragment) saveDevice();
            else saveSmsButton(current);
            return true;
        } else if (id == R.id.action_config) {
            openScreen(PageType.SYSTEM, null);
            return true;
        } else if (id == R.id.action_disconnect) {
            // Disconnect also returns to the device list, which clears the back stack.
            disconnectAll();
            openScreen(PageType.DEVICE_LIST, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The action-bar items of the panel configuration pages. */
    private void prepareConfigMenu(Menu menu, Fragment current) {
        // The recipients list reuses the Add item, which onConfigMenuItem turns into opening a new
        // recipient.
        if (current instanceof RecipientsListFragment) menu.findItem(R.id.action_add).setVisible(true);
        if (current instanceof ZoneFragment || current instanceof GsmFragment || current instanceof CommSurveillanceFragment) {
            menu.findItem(R.id.action_save).setVisible(true);
        }
        // Delete is offered only for a recipient the panel already holds.
        menu.findItem(R.id.action_delete).setVisible(current instanceof RecipientDetailFragment
                && !((RecipientDetailFragment) current).isNewRecipient);
        // The four display-mode items appear only on the events list, and the item id itself
        // becomes the mode.
        boolean events = current instanceof EventsListFragment;
        menu.findItem(R.id.action_numbers).setVisible(events);
        menu.findItem(R.id.action_notifications).setVisible(events);
        menu.findItem(R.id.action_cms).setVisible(events);
        menu.findItem(R.id.action_local_sign).setVisible(events);
    }

    /** Runs an action-bar item of a panel configuration page; false when the item is not one of theirs. */
    private boolean onConfigMenuItem(int id, Fragment current) {
        // Add on the recipients list opens an empty recipient detail, with no arguments.
        if (id == R.id.action_add && current instanceof RecipientsListFragment) {
            openScreen(PageType.COMM_RECIPIENT_DETAIL, null);
        } else if (id == R.id.action_delete && current instanceof RecipientDetailFragment) {
            ((RecipientDetailFragment) current).showDeleteDialog();
        } else if (current instanceof EventsListFragment && (id == R.id.action_numbers || id == R.id.action_notifications
                || id == R.id.action_cms || id == R.id.action_local_sign)) {
            ((EventsListFragment) current).setDisplayMode(id);
        } else if (id == R.id.action_save && current instanceof ZoneFragment) {
            // The page is saved only when it has changes, but it closes on Save in either case.
            if (((ZoneFragment) current).hasLanChanged()) ((ZoneFragment) current).saveLanConfig();
            getSupportFragmentManager().popBackStack();
        } else if (id == R.id.action_save && current instanceof GsmFragment) {
            // Same pattern as LAN: GSM settings are written only when changed, and the page closes
            // either way.
            if (((GsmFragment) current).isGsmChanged()) ((GsmFragment) current).saveGsmSettings();
            getSupportFragmentManager().popBackStack();
        } else if (id == R.id.action_save && current instanceof CommSurveillanceFragment) {
            // Same pattern for surveillance: written only when changed, closed either way.
            if (((CommSurveillanceFragment) current).hasChanges()) ((CommSurveillanceFragment) current).save();
            getSupportFragmentManager().popBackStack();
        } else {
            // Not a configuration item, so onOptionsItemSelected goes on to its general items.
            return false;
        }
        return true;
    }

    /** Save action of the alarm editor: the edited slot is kept once validate() accepts it. */
    void saveDevice() {
        // The editor is found by the tag openScreen gives it. If validate() refuses, the page
        // stays open and nothing is reset.
        DeviceEditFragment editor = (DeviceEditFragment) getSupportFragmentManager().findFragmentByTag("newEditDeviceFragment");
        if (editor == null || !editor.validate()) return;
        // With the edit over, no slot stays marked as being edited.
        ConnectTaskFragment.editIndex = -1;
        loadDevices();
        // The pop happens immediately, so the list page is back in the container when
        // refreshDeviceList looks for it.
        getSupportFragmentManager().popBackStackImmediate();
        refreshDeviceList();
    }

    /** Save action of an SMS button editor: once its own checks pass, the SMS page keeps the button. */
    void saveSmsButton(Fragment editor) {
        // The SMS page is found by its default tag, the name of HOME_SMS. It stays in the back
        // stack below the button editor, and it is the one that stores the button.
        ActionBarFragment sms = (ActionBarFragment) getSupportFragmentManager().findFragmentByTag(PageType.HOME_SMS.name());
        if (editor instanceof HomeSmsButtonFragment && ((HomeSmsButtonFragment) editor).isValid()) {
            sms.saveHomeButton();
        } else if (editor instanceof OutSmsButtonFragment && ((OutSmsButtonFragment) editor).isValid()) {
            sms.saveOutButton();
        } else if (editor instanceof AddPhoneButtonFragment && ((AddPhoneButtonFragment) editor).isValid()) {
            sms.savePhotoButton();
        } else {
            return;
        }
        // Only an accepted button closes the editor; an invalid one keeps it open with its own
        // checks.
        getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onBackPressed() {
        // Leaving the editor undoes the edit first, and leaving home closes the connection. Then
        // the top page is popped and the list redrawn; with an empty stack, meaning the device
        // list is showing, the default action leaves the activity.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (current instanceof DeviceEditFragment) cancelEdit((DeviceEditFragment) current);
        if (current instanceof MainPagerFragment) disconnectAll();
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
            refreshDeviceList();
        } else {
            super.onBackPressed();
        }
    }

    /** Leaving the editor without saving drops a new slot, or puts back the values of an edited one. */
    private void cancelEdit(DeviceEditFragment editor) {
        // The slot being edited is idCurrDevice. A slot that was being added is wiped, so
        // loadDevices no longer counts it. An existing slot gets back the values held in
        // editedDevice.
        int slot = ConnectTaskFragment.idCurrDevice;
        SharedPreferences prefs = getSharedPreferences("device_data_" + slot, MODE_PRIVATE);
        if (editor.isAdding) {
            prefs.edit().clear().commit();
        } else {
            CommandQueue saved = ConnectTaskFragment.editedDevice;
            prefs.edit().putString(getString(R.string.keyDeviceName), saved.name)
                    .putString(getString(R.string.keyLocation), saved.location)
                    .putString(getString(R.string.keyModel), saved.model)
                    .putString(getString(R.string.keyCommunication), saved.communication)
                    .putString(getString(R.string.keyPhoneNumber), saved.phoneNumber)
                    .putString(getString(R.string.keyIP), saved.ipAddress)
                    .putString(getString(R.string.keyLocIP), saved.localIp)
                    .putString(getString(R.string.keyCode), saved.code)
                    .putString(getString(R.string.keyUser), saved.userName)
                    .putString(getString(R.string.keyPassword), saved.password).commit();
        }
        // Both markers go back to "no device" and the lists are reread, so the slot count matches
        // the files again.
        ConnectTaskFragment.idCurrDevice = -1;
        ConnectTaskFragment.editIndex = -1;
        loadDevices();
    }

    // Only a resumed list is redrawn; other pages ignore the call.
    private void refreshDeviceList() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (current instanceof DeviceListFragment && current.isResumed()) ((DeviceListFragment) current).refreshList();
    }

    // --- DeviceListListener ---

    @Override
    public void onListTapped() {
    }

    /** Adds an alarm device in the next free slot. */
    @Override
    public void onEmptyTapped() {
        // The new slot is the current count, so with three devices in slots 0 to 2 the editor
        // opens on slot 3.
        Bundle args = new Bundle();
        args.putInt("position", ConnectTaskFragment.deviceUsers.size());
        args.putBoolean("isadding", true);
        // The title the editor shows for a new device.
        ConnectTaskFragment.lastTitle = getString(R.string.titNewDevice);
        openScreen(PageType.NEW_EDIT_DEVICE, args);
    }

    /** A scanned QR code of the device being added is registered on the cloud, whose answer fills the device. */
    @Override
    public void onQrScanned(String text, boolean isDahua) {
        // showProgress also sets messageEndsWait, so the next message closes this wait.
        showProgress(getString(R.string.registratingCloud), 0, false);
        // The cloud's answer comes back through onResult and then onCloudResult.
        cloudClient.sendRegisterQr(text);
    }

    /** CloudClient's answer, on its own thread. */
    @Override
    public void onResult(String response, String endpoint, String message) {
        // CloudClient calls this on its own thread, and the dialogs, preferences and fragment work
        // must run on the UI thread.
        runOnUiThread(() -> onCloudResult(response, endpoint, message));
    }

    /**
     * A registered QR code fills the device being added (model, Cloud, system id as its code, cloud
     * id) and is then associated with it; an error shows the cloud's answer.
     */
    private void onCloudResult(String response, String endpoint, String message) {
        // A null response means the request itself failed. Its message is appended to the error,
        // and the scanner is restarted so another code can be tried.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (response == null) {
            hideProgress();
            showMessage(getString(R.string.qrRegisterFailed) + " " + message);
            if (current instanceof ScanFragment) ((ScanFragment) current).scanAgain();
            return;
        }
        JSONObject answer;
        try {
            answer = new JSONObject(response);
        } catch (JSONException e) {
            return; // an answer that is not JSON
        }
        hideProgress();
        // Any result other than "OK" is shown with the cloud's own result text, and the scanner
        // starts again.
        if (!"OK".equals(answer.optString("result"))) {
            showMessage(getString(R.string.qrRegisterFailed) + " " + answer.optString("result"));
            if (current instanceof ScanFragment) ((ScanFragment) current).scanAgain();
        } else if (endpoint.equals("register_device_qrcode")) {
            String systemId = answer.optString("systemId");
            String deviceId = answer.optString("deviceId");
            getSharedPreferences("device_data_" + ConnectTaskFragment.idCurrDevice, MODE_PRIVATE).edit()
                    .putString(getString(R.string.keyModel), answer.optString("model"))
                    .putString(getString(R.string.keyCommunication), "Cloud")
                    .putString(getString(R.string.keyCode), systemId)
                    .putString(getString(R.string.keyCloudIdDevice), deviceId).commit();
            // A new wait for the association request, replacing the one that just closed.
            showProgress(getString(R.string.registratingCloud), 0, false);
            cloudClient.sendAssociateQr(systemId, deviceId);
        } else {
            // The association succeeded; leaving the scanner returns to the page below it.
            showMessage(getString(R.string.qrRegistered));
            if (current instanceof ScanFragment) {
                getSupportFragmentManager().popBackStackImmediate();
            }
        }
    }

    @Override
    public void onMessage(String message) {
        // Empty texts are ignored here, unlike showMessage(String), where an empty text closes a
        // wait.
        if (!message.isEmpty()) showMessage(message);
    }

    /** Registers the cloud device in slot id again, with a new one-time code. */
    @Override
    public void showOtpForDevice(int id) {
        // The dialog accepts digits only. OK registers again with the one-time code typed in and
        // the user and password stored in slot id.
        final SharedPreferences prefs = getSharedPreferences("device_data_" + id, MODE_PRIVATE);
        final EditText otp = new EditText(this);
        otp.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(this).setTitle(R.string.sumOTP).setView(otp)
                .setPositiveButton(R.string.new_config_ok_ok, (dialog, which) -> {
                    showProgress(getString(R.string.registratingCloud), 0, false);
                    registerCloud(otp.getText().toString(), prefs.getString(getString(R.string.keyUser), ""),
                            prefs.getString(getString(R.string.keyPassword), ""));
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    @Override
    public void refreshAfterDelete() {
        // A deleted slot changes the count, so the lists are reread.
        loadDevices();
    }

    @Override
    public void refreshState() {
        // Shows an empty, non-cancelable wait.
        showProgress();
    }

    @Override
    public void onDeviceDeleted(int id) {
        // Deleting the device that is connected closes its connection first.
        if (id == ConnectTaskFragment.idCurrDevice) disconnectAll();
    }

    /** Connects to the alarm panel stored in slot id. */
    @Override
    public void selectDevice(int id) {
        // Reads the slot's communication type, which decides the path taken below.
        SharedPreferences prefs = getSharedPreferences("device_data_" + id, MODE_PRIVATE);
        String communication = prefs.getString(getString(R.string.keyCommunication), "");
        // a One keeps no communication (the editor removes it): it is commanded by SMS, on its two-page SMS screen
        if (prefs.getString(getString(R.string.keyModel), "").equals("One")) communication = "SMS";
        // Only these four types are handled; an empty type or any other value shows
        // screenNotAvailable and leaves the current connection untouched.
        if (!communication.equals("Web") && !communication.equals("SMS") && !communication.equals("Cloud") && !communication.equals("Tunnel")) {
            showMessage(getString(R.string.screenNotAvailable));
            return;
        }
        // The previous device is disconnected while idCurrDevice still names it, because
        // disconnectAll uses that value.
        disconnectAll();
        ConnectTaskFragment.idCurrDevice = id;
        ConnectTaskFragment.deviceModel = prefs.getString(getString(R.string.keyModel), "");
        ConnectTaskFragment.lastTitle = prefs.getString(getString(R.string.keyDeviceName), "");
        // Opening a device clears its notification flag in the list.
        prefs.edit().putBoolean("notification_mark", false).commit();
        if (communication.equals("SMS")) {
            // the SMS page reads this device's buttons from its preferences
            ConnectTaskFragment.smsButtons = new VideoSnapshot();
            openScreen(PageType.HOME_SMS, null);
            return;
        }
        // Connection data comes from the slot. A code that does not parse, such as "12a", becomes
        // 0.
        Connect connection = ConnectTaskFragment.connection;
        connection.Ip = prefs.getString(getString(R.string.keyIP), "");
        try {
            connection.Code = Integer.parseInt(prefs.getString(getString(R.string.keyCode), "0"));
        } catch (NumberFormatException e) {
            connection.Code = 0;
        }
        connection.User = prefs.getString(getString(R.string.keyUser), "");
        connection.Passwd = prefs.getString(getString(R.string.keyPassword), "");
        // A new connection starts with no timeouts counted.
        connection.timeoutCount = 0;
        // REQUESTING lets the first reply carrying endData open home in onPanelMessage.
        configDownloadState = RequestState.REQUESTING;
        if (communication.equals("Web")) {
            // A "Web" device is reached directly at its stored address.
            task.connectDevice(false);
            return;
        }
        // a cloud device: the cloud opens a tunnel to the panel, then the panel is reached through it
        task.setConnectionStatus(ConnectionState.isCloudConnecting);
        // The device's title and icon are shown with the waiting message while the tunnel request
        // is out.
        showMessage(getString(R.string.waitingConnection), 0, false, getDeviceIcon(id), ConnectTaskFragment.lastTitle);
        JSONObject request = new JSONObject();
        try {
            request.put("id_device", prefs.getString(getString(R.string.keyCloudIdDevice), ""));
            request.put("user", connection.User);
            request.put("password", connection.Passwd);
        } catch (JSONException e) {
            // the values are plain strings
        }
        // Waits for the open_tunnel answer, which carries the address and code to connect to.
        sendToCloud("open_tunnel", request);
    }

    /** Publishes a request to the cloud; its answer comes back in onCloudAnswer. */
    private void sendToCloud(String command, JSONObject request) {
        try {
            // The cloud reads the command from cmd, and onCloudAnswer matches its answer by the
            // same key.
            request.put("cmd", command);
        } catch (JSONException e) {
            // the command is a plain string
        }
        // A close_tunnel is not recorded, so its answer is dropped in onCloudAnswer and any
        // request already waiting keeps its place.
        if (!command.equals("close_tunnel")) cloudRequest = command;
        // Published with this phone's device id; the answer returns through the MQTT callback set
        // up in onCreate.
        task.mqttHelper.connectAndPublish(request.toString(), NetworkUtils.getDeviceId(this));
    }

    /** The cloud's answer to the request in cloudRequest: an error code shows its message. */
    void onCloudAnswer(JSONObject answer) {
        // Only the answer whose cmd matches the request waiting is handled. Clearing cloudRequest
        // makes a repeated answer fall out here too.
        String command = answer.optString("cmd");
        if (!command.equals(cloudRequest)) return;
        cloudRequest = null;
        // A missing result counts as 500, an error. The message comes from errorMessages, and a
        // code with no entry there shows comWebFailed.
        int result = answer.optInt("result", 500);
        if (result != 0) {
            hideProgress();
            if (task.getConnectionStatus() == ConnectionState.isCloudConnecting) task.setConnectionStatus(ConnectionState.isNotConnected);
            configDownloadState = RequestState.NONE;
            showMessage(getString(ConnectTaskFragment.errorMessages.get(result, R.string.comWebFailed)));
            return;
        }
        // The cloud id is stored in slot editIndex, the same slot registerCloud read its code
        // from. The editor closes if it is showing, and the list is redrawn.
        if (command.equals("register")) {
            getSharedPreferences("device_data_" + ConnectTaskFragment.editIndex, MODE_PRIVATE).edit()
                    .putString(getString(R.string.keyCloudIdDevice), answer.optString("id_device")).commit();
            hideProgress();
            ConnectTaskFragment.editIndex = -1;
            loadDevices();
            if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DeviceEditFragment) {
                getSupportFragmentManager().popBackStackImmediate();
            }
            refreshDeviceList();
        } else if (task.getConnectionStatus() == ConnectionState.isCloudConnecting) {
            openTunnel = answer.optString("id_device");
            ConnectTaskFragment.connection.Ip = answer.optString("address");
            ConnectTaskFragment.connection.Code = answer.optInt("code", ConnectTaskFragment.connection.Code);
            task.connectDevice(false);
        }
    }

    @Override
    public ConnectionState getConnectionState() {
        // The task's connection status, reported to pages as is.
        return task.getConnectionStatus();
    }

    // --- HisEventListener, OnPhotoListListener, PhotoListener, OnSmsEventListener ---

    @Override
    public boolean hasMore() {
        // More history can be requested only while connected.
        return isReady();
    }

    @Override
    public void onPhotoSelected(PageType state, Bundle info) {
        // The photo list opens the page and arguments it chose.
        openScreen(state, info);
    }

    @Override
    public boolean canCapture() {
        // A photo can be taken only while connected.
        return isReady();
    }

    @Override
    public void resetPhotoState() {
        // Clears the count of photo requests waiting, as a completed download does in showPhoto.
        ConnectTaskFragment.connection.photoRequests = 0;
    }

    @Override
    public boolean canRequestPhoto() {
        // A photo can be requested only while connected.
        return isReady();
    }

    @Override
    public void onSmsButtonAction(PageType actionCode, Bundle optional) {
        // The SMS page opens the page and arguments it chose.
        openScreen(actionCode, optional);
    }

    // --- DeviceEventListener ---

    @Override
    public void registerCloud(String otp, String user, String password) {
        // The system code comes from slot ConnectTaskFragment.editIndex, while the one-time code,
        // user and password come from the caller.
        SharedPreferences prefs = getSharedPreferences("device_data_" + ConnectTaskFragment.editIndex, MODE_PRIVATE);
        JSONObject request = new JSONObject();
        try {
            request.put("code", prefs.getString(getString(R.string.keyCode), ""));
            request.put("otp", otp);
            request.put("user", user);
            request.put("password", password);
        } catch (JSONException e) {
            // the values are plain strings
        }
        // The answer stores the new cloud id in that same slot through onCloudAnswer.
        sendToCloud("register", request);
    }

    @Override
    public void showProgress(String message, int progress, boolean cancelable) {
        // The flag makes the next showMessage(String) close this wait as well as show its text.
        waitDialog().showConfigured(message, progress, cancelable, null, "");
        messageEndsWait = true;
    }

    // --- SetupListener ---

    /** Starts loading the video accounts from the one at index state. */
    @Override
    public boolean startLoading(int state) {
        // Returns false, and starts nothing, when there are no accounts.
        if (ConnectTaskFragment.accountStore.accounts.isEmpty()) return false;
        loginAccount(state);
        return true;
    }

    @Override
    public void resetSetupData() {
        // -1 means no video account is selected.
        ConnectTaskFragment.accountStore.selectedIndex = -1;
    }

    /** Verifies video account i with the key server; the reply continues the loading chain. */
    public void loginAccount(int accountIndex) {
        // An account without accid cannot be verified and is skipped to the next. Otherwise the
        // key server's reply arrives in onResult with the same index, so the chain can continue
        // from there.
        EmailVideo account = ConnectTaskFragment.accountStore.accounts.get(accountIndex);
        if (account.accid == null || account.accid.isEmpty()) {
            ConnectTaskFragment.accountStore.processNextAccount();
        } else {
            keymaster.sendVerify(account.accid, accountIndex);
        }
    }

    /** Shows video account index again after it was reloaded unchanged. */
    public void openAccount(int index) {
        // The account is selected and its engine started again, then the list is redrawn.
        ConnectTaskFragment.accountStore.selectedIndex = index;
        ConnectTaskFragment.accountStore.initEngine(index);
        refreshDeviceList();
    }

    @Override
    public void onResult(String result, String role, String path, int index, String error) {
        // Passes the reply, together with this activity and an empty string, to
        // AlarmHandler.handleResponse.
        AlarmHandler.handleResponse(keymaster, result, role, path, index, this, "", error);
    }

    // --- OnAccountListListener, InstallationsListListener ---

    /** An unregistered account left the list: the indexes after it moved, so no account stays selected. */
    @Override
    public void onAccountRemoved() {
        // resetSetupData clears the selected index.
        resetSetupData();
    }

    @Override
    public void onMaintenanceStarted() {
        // The wait shown for the request closes.
        hideProgress();
    }

    // --- HomeEventListener ---

    @Override
    public void saveState() {
    }

    @Override
    public void refreshArea(int idCurrDevice) {
        // The device index passed in is not looked at; home is redrawn only when it is resumed.
        if (mainPagerFragment != null && mainPagerFragment.isResumed()) refreshHome(mainPagerFragment);
    }

    @Override
    public boolean isReady() {
        // Ready means fully connected; the states while connecting, and the cloud state, count as
        // not ready.
        return task.getConnectionStatus() == ConnectionState.isConnected;
    }

    /** The scenarios and programmed events marked as alerts (run after a confirmation; quick actions). */
    @Override
    public int getAlertCount() {
        // Example: two scenarios and one programmed event flagged give 3.
        return alertActions().size();
    }

    /** The scenarios, then the programmed events, marked as alerts. */
    List<Object> alertActions() {
        // Scenarios are added first, then programmed events, both in the order of the merged
        // image. Each is kept only if home has the alert flag on for its type and index.
        List<Object> alerts = new ArrayList<>();
        for (PanelConfig.Scenario scenario : ConnectTaskFragment.imageMessage.scenarios) {
            if (mainPagerFragment.isAlertEnabled(PanelConfig.ObjectType.SCENARIO, scenario.index)) alerts.add(scenario);
        }
        for (PanelConfig.ProgEvent event : ConnectTaskFragment.imageMessage.progEvents) {
            if (mainPagerFragment.isAlertEnabled(PanelConfig.ObjectType.EVPROG, event.index)) alerts.add(event);
        }
        return alerts;
    }

    /** Timed wait for a panel command: the reply closes it, the timeout calls onTimeout. */
    @Override
    public void sendCommand(String command, int activeIndex, boolean toAckEveryRequest, long maxCounterValue, Callbacks.ActionCallback onTimeout) {
        // The command text becomes the dialog text, and onTimeout runs after maxCounterValue
        // unless the dialog closes first. messageEndsWait is left as it was.
        waitDialog().showConfigured(command, 0, false, null, "");
        waitDialog.startTimeout(onTimeout, maxCounterValue);
    }

    /** The standard wait for the panel's answer to a command. */
    public void prepareCommand() {
        // The usual wait: empty text, a limit of 10000 and no timeout callback.
        sendCommand("", 0, false, 10000, null);
    }

    // --- command lists: items are acted on while the panel is connected ---

    @Override
    public boolean canForce() {
        // Zones can be forced only while connected.
        return isReady();
    }

    @Override
    public boolean isSelectable() {
        // Items can be selected only while connected.
        return isReady();
    }

    @Override
    public boolean isListEnabled() {
        // The list is enabled only while connected.
        return isReady();
    }

    @Override
    public boolean isSelectionMode() {
        // Selection mode is on only while connected.
        return isReady();
    }

    @Override
    public void onOutputsChanged() {
    }

    @Override
    public void onScenariosChanged() {
    }

    @Override
    public void onAreaChanged() {
    }

    @Override
    public void onDeleteMemAlarms() {
        // Opens the standard command wait, which the panel's reply closes.
        prepareCommand();
    }

    // --- TaskCallbacks ---

    @Override
    public void showMessage(String str, int color, boolean longer, BitmapDrawable icon, String title) {
        // The previous dialog is closed before this one opens; a null title becomes empty.
        waitDialog().showConfigured(str, color, longer, icon, title == null ? "" : title);
    }

    @Override
    public BitmapDrawable getDeviceIcon(int type) {
        // The unknown-device drawable is drawn for any type into a 48 by 48 ARGB_8888 bitmap and
        // wrapped with the app's resources.
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_device_unknown);
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 48, 48);
        drawable.draw(new Canvas(bitmap));
        return new BitmapDrawable(getResources(), bitmap);
    }

    @Override
    public MainActivity getMainActivity() {
        // Gives listeners a reference to this activity.
        return this;
    }

    // --- MqttListener ---

    /** The broker could not be reached or dropped the connection: a waiting cloud request ends. */
    @Override
    public void onMqttError() {
        // A broker failure matters only while a cloud request is waiting. That request is dropped,
        // the wait closes, and a cloud connection that was starting returns to isNotConnected.
        if (cloudRequest == null) return;
        cloudRequest = null;
        hideProgress();
        configDownloadState = RequestState.NONE;
        if (task.getConnectionStatus() == ConnectionState.isCloudConnecting) task.setConnectionStatus(ConnectionState.isNotConnected);
    }

    @Override
    public InputStream openRawResource(int resId) {
        // Opens a raw resource of the app by its id.
        return getResources().openRawResource(resId);
    }

    // --- panel configuration pages ---

    @Override
    public void setTitle(String title) {
        // Sets the action bar title through the activity.
        super.setTitle(title);
    }

    /** Asks before a panel command; the restart of the panel is the one asked for (R.string.lan_confirm). */
    @Override
    public void showConfirm(boolean confirmType, int whatConfirm) {
        // whatConfirm is the string resource shown. Only a true confirmType sends the panel
        // command 1051 with "reboot"; otherwise Yes just closes the dialog.
        new AlertDialog.Builder(this).setMessage(whatConfirm)
                .setPositiveButton(R.string.confirm_action_yes, (dialog, which) -> {
                    if (confirmType) ConnectTaskFragment.connection.sendMessage(1051, "", "", 0, "reboot");
                })
                .setNegativeButton(R.string.confirm_action_no, null).show();
    }

    /** The chosen time zone goes back to the page that asked for it. */
    @Override
    public void onZoneSelected(String areaIndex, String type) {
        // a camera's time settings take the zone before they show again
        Fragment video = getSupportFragmentManager().findFragmentByTag(PageType.VIDEO_TIME_SETTINGS.name());
        // A camera's time settings still sit in the back stack while the zone list shows, so they
        // take the zone before the list is popped.
        if (type.equals("video") && video instanceof TimeSettingsFragment) ((TimeSettingsFragment) video).setAreaIndex(areaIndex);
        // The pop runs immediately, so the lookup below finds the page that asked for the zone.
        getSupportFragmentManager().popBackStackImmediate();
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The alarm time settings take the zone only once they are the page shown again.
        if (current instanceof TimeSettingsAlarmFragment) ((TimeSettingsAlarmFragment) current).applyTimeZone(areaIndex);
    }

    @Override
    public void resetStatus(String s) {
        // The menu is rebuilt; the text passed in is not used.
        invalidateOptionsMenu();
    }

    @Override
    public void onGsmEvent(String command) {
        // The menu is rebuilt; the command passed in is not used.
        invalidateOptionsMenu();
    }

    @Override
    public void onSurveillanceChanged(String s) {
        // The menu is rebuilt; the text passed in is not used.
        invalidateOptionsMenu();
    }

    @Override
    public void onRecipientsChanged() {
        // Rebuilds the menu, so Add and Delete follow the recipients.
        invalidateOptionsMenu();
    }

    /** The lists redraw themselves; the action bar follows the page (a new recipient becomes one to delete). */
    @Override
    public void refresh() {
        // Rebuilds the menu, so the items follow the page and its recipients.
        invalidateOptionsMenu();
    }

    @Override
    public void refreshEvent() {
        // Rebuilds the menu for the page shown.
        invalidateOptionsMenu();
    }

    @Override
    public void openPanel(PageType page, Bundle args) {
        // Opens the page and arguments the caller chose.
        openScreen(page, args);
    }

    // --- shared by many screens ---

    /** An empty message only ends a wait; any message ends a wait of showLoading or showProgress(message...). */
    @Override
    public void showMessage(String message) {
        // Example: after showLoading, showMessage("Done") closes the spinner and toasts "Done".
        // After a dialog from the five-argument showMessage, which leaves the flag false, the
        // spinner stays and only the toast appears.
        if (message.isEmpty() || messageEndsWait) {
            messageEndsWait = false;
            hideProgress();
        }
        // An empty text has only the closing effect; no toast is shown.
        if (message.isEmpty()) return;
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** A camera request is on its way. */
    @Override
    public void showLoading() {
        // The flag is set after showProgress, so the next message closes this wait.
        showProgress();
        messageEndsWait = true;
    }

    public void showError(String message) {
        // Closes any wait before showing the text.
        hideProgress();
        showMessage(message);
    }

    /** A new dialog for each wait or message: a dialog keeps the content and buttons it was first shown with. */
    private Callbacks waitDialog() {
        // The old dialog is dismissed and its cancel callback cleared before it is replaced, so at
        // most one is ever on screen.
        hideProgress();
        waitDialog = new Callbacks(this);
        return waitDialog;
    }

    public void showProgress() {
        // An empty, non-cancelable wait with no icon and no title.
        waitDialog().showConfigured("", 0, false, null, "");
    }

    public void hideProgress() {
        // Safe to call before any dialog exists. Clearing the cancel callback keeps a dismissed
        // dialog from running it later.
        if (waitDialog != null) {
            waitDialog.dismissSafely();
            waitDialog.setCancelCallback(null);
        }
    }

    public void startPendingAction() {
        // Shows a wait while an action is pending.
        showProgress();
    }

    public void cancelPendingAction() {
        // Closes the wait for a pending action.
        hideProgress();
    }

    /** Closes the panel connection, if any. */
    public void disconnectAll() {
        // The panel is told to disconnect only when some connection state is set. The tunnel is
        // closed in any case, and closeTunnel also resets configDownloadState.
        if (task.getConnectionStatus() != ConnectionState.isNotConnected) task.disconnectDevice(ConnectTaskFragment.idCurrDevice);
        closeTunnel(ConnectTaskFragment.idCurrDevice);
        hideProgress();
    }

    /** Asks the cloud to close the tunnel that is open to the device, if any. */
    public void closeTunnel(int deviceId) {
        // The state is reset even when no tunnel is open.
        configDownloadState = RequestState.NONE;
        if (openTunnel == null) return;
        JSONObject request = new JSONObject();
        try {
            request.put("id_device", openTunnel);
        } catch (JSONException e) {
            // the id is a plain string
        }
        // Cleared before sending, so a second call finds no tunnel and sends nothing.
        openTunnel = null;
        sendToCloud("close_tunnel", request);
    }

    public void restoreSelectedDevice() {
        // Redraws the device list if it is resumed.
        refreshDeviceList();
    }

    public void refreshLoginFragment() {
        // The account prefs are reloaded only while the settings page is visible.
        Fragment setup = getSupportFragmentManager().findFragmentByTag("setupFrag");
        if (setup instanceof AccountPickerHelper && setup.isVisible()) ((AccountPickerHelper) setup).refreshAccountPrefs();
    }

    // --- configuration screens ---

    @Override
    public boolean canSelect() {
        // Items can be selected only while connected.
        return isReady();
    }

    @Override
    public boolean canNavigate() {
        // Pages can be opened only while connected.
        return isReady();
    }

    @Override
    public boolean canEditZones() {
        // Zones can be edited only while connected.
        return isReady();
    }

    @Override
    public void onListUpdated() {
    }

    @Override
    public void onZonesChanged() {
    }

    /** The device page redraws from the merged panel image; there is nothing more to fetch. */
    @Override
    public void refreshDevice() {
    }

    @Override
    public void refreshDetail() {
    }

    /** A status line under the title; an empty text clears it. */
    @Override
    public void showStatus(String text) {
        // An empty text becomes null, which removes the subtitle; with no action bar nothing
        // happens.
        if (getSupportActionBar() != null) getSupportActionBar().setSubtitle(text.isEmpty() ? null : text);
    }

    /** A device toggled by a numbered command is synchronised on leaving its page, as a written one is. */
    @Override
    public void markEdited() {
        // Sets the static Connect.dataSent flag.
        Connect.dataSent = true;
    }

    @Override
    public void goBack() {
        // Asynchronous, unlike the immediate pops used on save paths, so the old page is still in
        // the container when this returns.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void waitForResponse(String text, int progress, boolean cancelable, long timeOut, Callbacks.ActionCallback onTimeout) {
        // Like sendCommand, but the caller sets the progress, whether it can be cancelled, and the
        // time limit.
        waitDialog().showConfigured(text, progress, cancelable, null, "");
        waitDialog.startTimeout(onTimeout, timeOut);
    }

    /** A learn in progress: the dialog stays until the panel answers; its Cancel runs onCancel. */
    @Override
    public void showCommandDialog(String text, int timer, boolean isWarning, Callbacks.CancelCallback onCancel) {
        // The cancel callback is set before the dialog shows, and there is no timeout;
        // hideProgress clears the callback once the panel's answer closes the dialog.
        waitDialog().setCancelCallback(onCancel);
        waitDialog.showConfigured(text, 0, false, null, "");
    }

    /** Users' codes, tags and passwords may be changed by a connected user allowed to configure. */
    @Override
    public boolean isEditAllowed() {
        // Needs a connection, and a current user who is unknown or has noCfg unset or 0. For
        // example a user with noCfg 1 may not edit, even while connected.
        PanelConfig.User me = ConnectTaskFragment.imageMessage.getCurrentUser();
        return isReady() && (me == null || me.noCfg == null || me.noCfg == 0);
    }
}
