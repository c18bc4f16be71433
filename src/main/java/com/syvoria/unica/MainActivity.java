package com.syvoria.unica;

import android.app.AlertDialog;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvoria.common.Callbacks;
import com.syvoria.common.NetworkUtils;
import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.PanelConfig;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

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
        OutSmsButtonFragment.OutSmsButtonListener {

    static final String TASK_TAG = "task";
    /** The cloud broker's address; empty keeps MqttHelper's own. */
    static String brokerUri = "";
    /** The cloud request waiting for its answer on dev/<this phone>/#, or null. */
    private String cloudRequest;
    /** The cloud id of the device whose tunnel is open, or null. */
    private String openTunnel;
    RequestState configDownloadState = RequestState.NONE;
    MainPagerFragment mainPagerFragment;
    private ConnectTaskFragment task;
    private Callbacks waitDialog;
    private final AlarmHandler keymaster = new AlarmHandler(this);
    /** A notification that arrives while the app is open flags the device it names. */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            markNotified(intent.getStringExtra("source"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        FragmentManager fm = getSupportFragmentManager();
        fm.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager manager, Fragment fragment) {
                invalidateOptionsMenu();
            }
        }, false);
        task = (ConnectTaskFragment) fm.findFragmentByTag(TASK_TAG);
        if (task == null) {
            task = new ConnectTaskFragment();
            Bundle args = new Bundle();
            args.putInt("code", 0);
            args.putString("ip", "");
            args.putString("user", "");
            args.putString("password", "");
            task.setArguments(args);
            fm.beginTransaction().add(task, TASK_TAG).commitNow();
            ConnectTaskFragment.idCurrDevice = -1;
            loadDevices();
            task.navigator = new MqttHelper(this, brokerUri);
            task.navigator.setCallback(new MqttCallbackExtended() {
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
            task.startConnectThread();
        }
        ConnectTaskFragment.connection.activity = this;
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter("com.syvoria.unica.intent.action.NEW_NOTIFICATION_BROADCAST"));
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "mysicep_channel_app", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        if (savedInstanceState == null) {
            openScreen(PageType.DEVICE_LIST, null);
            openNotification(getIntent());
        }
    }

    /** Flags the alarm device whose cloud id is source; its slot, or -1 when none is. */
    private int markNotified(String source) {
        for (int n = 0; n < ConnectTaskFragment.deviceNames.size(); n++) {
            SharedPreferences prefs = getSharedPreferences("device_data_" + n, MODE_PRIVATE);
            if (source != null && source.equals(prefs.getString(getString(R.string.keyCloudIdDevice), ""))) {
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
        if (intent.getIntExtra("new_arrive", 0) != 1) return;
        String source = intent.getStringExtra("source");
        markNotified(source);
        if (source != null && ConnectTaskFragment.zoneMapper.getDeviceBean(source) != null) {
            Bundle args = new Bundle();
            args.putString("coming_from", "notification");
            args.putString("video_device_sn", source);
            try {
                args.putInt("channell_id", new JSONObject(intent.getStringExtra("custom_data")).optInt("channel", -1));
                args.putLong("playback_time", Long.parseLong(intent.getStringExtra("event_time")));
            } catch (JSONException | RuntimeException e) {
                // without them the playback starts at its own default time and channel
            }
            openScreen(PageType.VIDEO_LIVE, args);
        } else {
            new AlertDialog.Builder(this).setTitle(intent.getStringExtra("intro")).setMessage(intent.getStringExtra("body"))
                    .setPositiveButton(R.string.new_config_ok_ok, null).show();
        }
    }

    /** "reload_list" (after a settings import) reloads the device list and the video accounts. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openNotification(intent);
        if ("reload_list".equals(intent.getAction())) {
            loadDevices();
            refreshDeviceList();
            resetSetupData();
            ConnectTaskFragment.zoneMapper.pending = true;
            ConnectTaskFragment.zoneMapper.selectedAccounts.clear();
            ConnectTaskFragment.zoneMapper.loadIndex = 0;
            startLoading(0);
        }
    }

    ConnectTaskFragment getTask() {
        return task;
    }

    /** A reply of the panel, already merged into ConnectTaskFragment.imageMessage. */
    void onPanelMessage(PanelConfig message) {
        if (configDownloadState == RequestState.REQUESTING && message.endData != null) {
            configDownloadState = RequestState.REQUESTED;
            hideProgress();
            openScreen(PageType.HOME, null);
            return;
        }
        if (message.commandRes != null) hideProgress();
        // a history page shorter than the 9 events asked for is the last one
        if (message.history != null && message.history.size() < 9) ConnectTaskFragment.pendingCount = 0;
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (current == null || !current.isResumed()) return;
        if (current instanceof MainPagerFragment && message.history != null && !ConnectTaskFragment.loadedFlag) {
            openScreen(PageType.HIS_EVENT, null);
        } else if (current instanceof MainPagerFragment) {
            refreshHome((MainPagerFragment) current);
        }
        if (current instanceof HisEventFragment && message.history != null) ((HisEventFragment) current).refreshList();
        if (current instanceof LiveFragment && message.image != null) showPhoto((LiveFragment) current, message.image);
    }

    /** A photo from the panel: parts that tell the download's progress, then its Base64 data. */
    private void showPhoto(LiveFragment live, PanelConfig.Image image) {
        if (image.data == null || image.data.isEmpty()) {
            if (image.prog != null) live.showDownloadProgress(image.prog);
            return;
        }
        ConnectTaskFragment.connection.photoRequests = 0;
        live.refreshCurrentPhoto();
    }

    /** Redraws the home page from ConnectTaskFragment.imageMessage. */
    private void refreshHome(MainPagerFragment home) {
        home.getPagerAdapter().notifyDataSetChanged();
        home.updateAreaButtons(null);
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
        hideProgress();
        configDownloadState = RequestState.NONE;
        invalidateOptionsMenu();
    }

    /** A connection attempt or an open connection failed. */
    void onPanelFailed(String message) {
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
        ConnectTaskFragment.deviceNames.clear();
        ConnectTaskFragment.deviceIds.clear();
        for (int n = 0; ; n++) {
            SharedPreferences prefs = getSharedPreferences("device_data_" + n, MODE_PRIVATE);
            if (prefs.getAll().isEmpty()) break;
            ConnectTaskFragment.deviceNames.add(prefs.getString(getString(R.string.keyUser), ""));
            ConnectTaskFragment.deviceIds.add(prefs.getString(getString(R.string.keyPassword), ""));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        if (isFinishing() && task != null) {
            disconnectAll();
            task.stopConnectThread();
        }
        super.onDestroy();
    }

    /** Shows the screen of the given type with its arguments; the device list is the root. */
    public void openScreen(PageType type, Bundle args) {
        Fragment fragment;
        String tag = type.name();
        switch (type) {
            case DEVICE_LIST:
            case VIDEO_LIST_INST:
                fragment = new DeviceListFragment();
                break;
            case NEW_EDIT_DEVICE:
                fragment = new DeviceEditFragment();
                tag = "newEditDeviceFragment";
                break;
            case SETTINGS:
                fragment = new AccountPickerHelper();
                tag = "setupFrag";
                break;
            case HOME:
                fragment = mainPagerFragment = new MainPagerFragment();
                break;
            case EMPTY:
                fragment = new NoDevicesFragment();
                break;
            case SYSTEM:
                fragment = new SystemFragment();
                break;
            case CONTROL_PANEL:
                fragment = new ControlPanelFragment();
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
            default:
                showMessage(getString(R.string.screenNotAvailable));
                return;
        }
        fragment.setArguments(args);
        FragmentManager fm = getSupportFragmentManager();
        if (type == PageType.DEVICE_LIST) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fm.beginTransaction().replace(R.id.fragment_container, fragment, tag).commit();
        } else {
            fm.beginTransaction().replace(R.id.fragment_container, fragment, tag).addToBackStack(tag).commit();
        }
    }

    public void navigateTo(PageType screen, Bundle args) {
        openScreen(screen, args);
    }

    public void showFragment(PageType page, Bundle arguments) {
        openScreen(page, arguments);
    }

    public void navigate(PageType page, Bundle arguments) {
        openScreen(page, arguments);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        boolean editing = current instanceof DeviceEditFragment;
        boolean smsEditor = current instanceof HomeSmsButtonFragment || current instanceof OutSmsButtonFragment
                || current instanceof AddPhoneButtonFragment;
        menu.findItem(R.id.action_add).setVisible(current instanceof DeviceListFragment);
        menu.findItem(R.id.action_save).setVisible(editing && ((DeviceEditFragment) current).selectionState != 2 || smsEditor);
        menu.findItem(R.id.action_disconnect).setVisible(task.getConnectionStatus() == ConnectionState.isConnected);
        menu.findItem(R.id.action_config).setVisible(task.getConnectionStatus() == ConnectionState.isConnected
                && !(current instanceof SystemFragment));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add) {
            onEmptyTapped();
            return true;
        } else if (id == R.id.action_save) {
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (current instanceof DeviceEditFragment) saveDevice();
            else saveSmsButton(current);
            return true;
        } else if (id == R.id.action_config) {
            openScreen(PageType.SYSTEM, null);
            return true;
        } else if (id == R.id.action_disconnect) {
            disconnectAll();
            openScreen(PageType.DEVICE_LIST, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Save action of the alarm editor: the edited slot is kept once validate() accepts it. */
    void saveDevice() {
        DeviceEditFragment editor = (DeviceEditFragment) getSupportFragmentManager().findFragmentByTag("newEditDeviceFragment");
        if (editor == null || !editor.validate()) return;
        ConnectTaskFragment.waitCounter = -1;
        loadDevices();
        getSupportFragmentManager().popBackStackImmediate();
        refreshDeviceList();
    }

    /** Save action of an SMS button editor: once its own checks pass, the SMS page keeps the button. */
    void saveSmsButton(Fragment editor) {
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
        getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onBackPressed() {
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
        int slot = ConnectTaskFragment.idCurrDevice;
        SharedPreferences prefs = getSharedPreferences("device_data_" + slot, MODE_PRIVATE);
        if (editor.isAdding) {
            prefs.edit().clear().commit();
        } else {
            CommandQueue saved = ConnectTaskFragment.commandQueue;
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
        ConnectTaskFragment.idCurrDevice = -1;
        ConnectTaskFragment.waitCounter = -1;
        loadDevices();
    }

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
        Bundle args = new Bundle();
        args.putInt("position", ConnectTaskFragment.deviceNames.size());
        args.putBoolean("isadding", true);
        ConnectTaskFragment.lastTitle = getString(R.string.titNewDevice);
        openScreen(PageType.NEW_EDIT_DEVICE, args);
    }

    /** Registers the cloud device in slot id again, with a new one-time code. */
    @Override
    public void showOtpForDevice(int id) {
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
        loadDevices();
    }

    @Override
    public void refreshState() {
        showProgress();
    }

    @Override
    public void onDeviceDeleted(int id) {
        if (id == ConnectTaskFragment.idCurrDevice) disconnectAll();
    }

    /** Connects to the alarm panel stored in slot id. */
    @Override
    public void selectDevice(int id) {
        SharedPreferences prefs = getSharedPreferences("device_data_" + id, MODE_PRIVATE);
        String communication = prefs.getString(getString(R.string.keyCommunication), "");
        if (!communication.equals("Web") && !communication.equals("SMS") && !communication.equals("Cloud") && !communication.equals("Tunnel")) {
            showMessage(getString(R.string.screenNotAvailable));
            return;
        }
        disconnectAll();
        ConnectTaskFragment.idCurrDevice = id;
        ConnectTaskFragment.lastError = prefs.getString(getString(R.string.keyModel), "");
        ConnectTaskFragment.lastTitle = prefs.getString(getString(R.string.keyDeviceName), "");
        prefs.edit().putBoolean("notification_mark", false).commit();
        if (communication.equals("SMS")) {
            // the SMS page reads this device's buttons from its preferences
            ConnectTaskFragment.requestState = new VideoSnapshot();
            openScreen(PageType.HOME_SMS, null);
            return;
        }
        Connect connection = ConnectTaskFragment.connection;
        connection.Ip = prefs.getString(getString(R.string.keyIP), "");
        try {
            connection.Code = Integer.parseInt(prefs.getString(getString(R.string.keyCode), "0"));
        } catch (NumberFormatException e) {
            connection.Code = 0;
        }
        connection.User = prefs.getString(getString(R.string.keyUser), "");
        connection.Passwd = prefs.getString(getString(R.string.keyPassword), "");
        connection.timeoutCount = 0;
        configDownloadState = RequestState.REQUESTING;
        if (communication.equals("Web")) {
            task.connectDevice(false);
            return;
        }
        // a cloud device: the cloud opens a tunnel to the panel, then the panel is reached through it
        task.setConnectionStatus(ConnectionState.isCloudConnecting);
        showMessage(getString(R.string.waitingConnection), 0, false, getDeviceIcon(id), ConnectTaskFragment.lastTitle);
        JSONObject request = new JSONObject();
        try {
            request.put("id_device", prefs.getString(getString(R.string.keyCloudIdDevice), ""));
            request.put("user", connection.User);
            request.put("password", connection.Passwd);
        } catch (JSONException e) {
            // the values are plain strings
        }
        sendToCloud("open_tunnel", request);
    }

    /** Publishes a request to the cloud; its answer comes back in onCloudAnswer. */
    private void sendToCloud(String command, JSONObject request) {
        try {
            request.put("cmd", command);
        } catch (JSONException e) {
            // the command is a plain string
        }
        if (!command.equals("close_tunnel")) cloudRequest = command;
        task.navigator.connectAndPublish(request.toString(), NetworkUtils.getDeviceId(this));
    }

    /** The cloud's answer to the request in cloudRequest: an error code shows its message. */
    void onCloudAnswer(JSONObject answer) {
        String command = answer.optString("cmd");
        if (!command.equals(cloudRequest)) return;
        cloudRequest = null;
        int result = answer.optInt("result", 500);
        if (result != 0) {
            hideProgress();
            if (task.getConnectionStatus() == ConnectionState.isCloudConnecting) task.setConnectionStatus(ConnectionState.isNotConnected);
            configDownloadState = RequestState.NONE;
            showMessage(getString(ConnectTaskFragment.errorMessages.get(result, R.string.comWebFailed)));
            return;
        }
        if (command.equals("register")) {
            getSharedPreferences("device_data_" + ConnectTaskFragment.waitCounter, MODE_PRIVATE).edit()
                    .putString(getString(R.string.keyCloudIdDevice), answer.optString("id_device")).commit();
            hideProgress();
            ConnectTaskFragment.waitCounter = -1;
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
        return task.getConnectionStatus();
    }

    // --- HisEventListener, OnPhotoListListener, PhotoListener, OnSmsEventListener ---

    @Override
    public boolean hasMore() {
        return isReady();
    }

    @Override
    public void onPhotoSelected(PageType state, Bundle info) {
        openScreen(state, info);
    }

    @Override
    public boolean canCapture() {
        return isReady();
    }

    @Override
    public void resetPhotoState() {
        ConnectTaskFragment.connection.photoRequests = 0;
    }

    @Override
    public boolean canRequestPhoto() {
        return isReady();
    }

    @Override
    public void onSmsButtonAction(PageType actionCode, Bundle optional) {
        openScreen(actionCode, optional);
    }

    // --- DeviceEventListener ---

    @Override
    public void registerCloud(String otp, String user, String password) {
        SharedPreferences prefs = getSharedPreferences("device_data_" + ConnectTaskFragment.waitCounter, MODE_PRIVATE);
        JSONObject request = new JSONObject();
        try {
            request.put("code", prefs.getString(getString(R.string.keyCode), ""));
            request.put("otp", otp);
            request.put("user", user);
            request.put("password", password);
        } catch (JSONException e) {
            // the values are plain strings
        }
        sendToCloud("register", request);
    }

    @Override
    public void showProgress(String message, int progress, boolean cancelable) {
        waitDialog().showConfigured(message, progress, cancelable, null, "");
    }

    // --- SetupListener ---

    /** Starts loading the video accounts from the one at index state. */
    @Override
    public boolean startLoading(int state) {
        if (ConnectTaskFragment.zoneMapper.accounts.isEmpty()) return false;
        loginAccount(state);
        return true;
    }

    @Override
    public void resetSetupData() {
        ConnectTaskFragment.zoneMapper.selectedIndex = -1;
    }

    /** Verifies video account i with the key server; the reply continues the loading chain. */
    public void loginAccount(int accountIndex) {
        EmailVideo account = ConnectTaskFragment.zoneMapper.accounts.get(accountIndex);
        if (account.accid == null || account.accid.isEmpty()) {
            ConnectTaskFragment.zoneMapper.processNextAccount();
        } else {
            keymaster.sendVerify(account.accid, accountIndex);
        }
    }

    /** Shows video account index again after it was reloaded unchanged. */
    public void openAccount(int index) {
        ConnectTaskFragment.zoneMapper.selectedIndex = index;
        ConnectTaskFragment.zoneMapper.initEngine(index);
        refreshDeviceList();
    }

    @Override
    public void onResult(String result, String role, String path, int index, String error) {
        AlarmHandler.handleResponse(keymaster, result, role, path, index, this, "", error);
    }

    // --- HomeEventListener ---

    @Override
    public void saveState() {
    }

    @Override
    public void refreshArea(int idCurrDevice) {
        if (mainPagerFragment != null && mainPagerFragment.isResumed()) refreshHome(mainPagerFragment);
    }

    @Override
    public boolean isReady() {
        return task.getConnectionStatus() == ConnectionState.isConnected;
    }

    @Override
    public int getAlertCount() {
        return 0;
    }

    /** Timed wait for a panel command: the reply closes it, the timeout calls onTimeout. */
    @Override
    public void sendCommand(String command, int activeIndex, boolean toAckEveryRequest, long maxCounterValue, Callbacks.ActionCallback onTimeout) {
        waitDialog().showConfigured(command, 0, false, null, "");
        waitDialog().startTimeout(onTimeout, maxCounterValue);
    }

    // --- TaskCallbacks ---

    @Override
    public void showMessage(String str, int color, boolean longer, BitmapDrawable icon, String title) {
        waitDialog().showConfigured(str, color, longer, icon, title == null ? "" : title);
    }

    @Override
    public BitmapDrawable getDeviceIcon(int type) {
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_device_unknown);
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 48, 48);
        drawable.draw(new Canvas(bitmap));
        return new BitmapDrawable(getResources(), bitmap);
    }

    @Override
    public MainActivity getMainActivity() {
        return this;
    }

    // --- MqttListener ---

    /** The broker could not be reached or dropped the connection: a waiting cloud request ends. */
    @Override
    public void onMqttError() {
        if (cloudRequest == null) return;
        cloudRequest = null;
        hideProgress();
        configDownloadState = RequestState.NONE;
        if (task.getConnectionStatus() == ConnectionState.isCloudConnecting) task.setConnectionStatus(ConnectionState.isNotConnected);
    }

    @Override
    public InputStream openRawResource(int resId) {
        return getResources().openRawResource(resId);
    }

    // --- shared by many screens ---

    @Override
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showError(String message) {
        hideProgress();
        showMessage(message);
    }

    private Callbacks waitDialog() {
        if (waitDialog == null) waitDialog = new Callbacks(this);
        return waitDialog;
    }

    public void showProgress() {
        waitDialog().showConfigured("", 0, false, null, "");
    }

    public void hideProgress() {
        if (waitDialog != null) waitDialog.dismissSafely();
    }

    public void startPendingAction() {
        showProgress();
    }

    public void cancelPendingAction() {
        hideProgress();
    }

    /** Closes the panel connection, if any. */
    public void disconnectAll() {
        if (task.getConnectionStatus() != ConnectionState.isNotConnected) task.disconnectDevice2(ConnectTaskFragment.idCurrDevice);
        closeTunnel(ConnectTaskFragment.idCurrDevice);
        hideProgress();
    }

    /** Asks the cloud to close the tunnel that is open to the device, if any. */
    public void closeTunnel(int deviceId) {
        configDownloadState = RequestState.NONE;
        if (openTunnel == null) return;
        JSONObject request = new JSONObject();
        try {
            request.put("id_device", openTunnel);
        } catch (JSONException e) {
            // the id is a plain string
        }
        openTunnel = null;
        sendToCloud("close_tunnel", request);
    }

    public void restoreSelectedDevice() {
        refreshDeviceList();
    }

    public void refreshLoginFragment() {
        Fragment setup = getSupportFragmentManager().findFragmentByTag("setupFrag");
        if (setup instanceof AccountPickerHelper && setup.isVisible()) ((AccountPickerHelper) setup).refreshAccountPrefs();
    }
}
