package com.syvoria.unica;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syvoria.common.Callbacks;
import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.PanelConfig;

import app.playback.PlaybackFragment;

import java.io.InputStream;

/**
 * The app's one activity: it keeps the retained ConnectTaskFragment, opens every screen by
 * PageType in R.id.fragment_container and hands the panel's replies on to the visible page.
 */
public class MainActivity extends AppCompatActivity implements ConnectTaskFragment.TaskCallbacks,
        DeviceListFragment.DeviceListListener, DeviceEditFragment.DeviceEventListener,
        AccountPickerHelper.SetupListener, MqttHelper.MqttListener, MainPagerFragment.HomeEventListener,
        AlarmHandler.KeymasterCallback, NewEditDeviceFragment.OnNewEditDeviceListener,
        DeviceChannelNamesFragment.OnNewEditDeviceListener, UpgradeVideoDeviceFragment.UpgradeEventListener,
        TimeSettingsFragment.TimeSettingsListener,
        SystemFragment.OnSystemListener,
        ControlPanelFragment.OnControlPanelFragmentListener, PanelGeneralFragment.PanelGeneralListener,
        TimeSettingsAlarmFragment.TimeSettingsAlarmListener, TimezoneFragment.TimezoneListener,
        ZoneFragment.LanListener,
        CommCloudFragment.CommCloudListener, CommSurvStatusFragment.CommSurvStatusListener,
        CommSurveillanceFragment.OnCommSurveillanceEventListener, RecipientsListFragment.RecipientsListEventListener,
        RecipientDetailFragment.RecipientDetailEventListener, EventsListFragment.EventsListener,
        EventDetailFragment.OnEventDetailListener {

    static final String TASK_TAG = "task";
    RequestState configDownloadState = RequestState.NONE;
    MainPagerFragment mainPagerFragment;
    private ConnectTaskFragment task;
    private Callbacks waitDialog;
    /** the wait shown ends with the next message */
    private boolean messageEndsWait;
    private final AlarmHandler keymaster = new AlarmHandler(this);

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
            task.navigator = new MqttHelper(this, "");
            task.startConnectThread();
        }
        ConnectTaskFragment.connection.activity = this;
        FilePaths.root = getFilesDir();
        if (savedInstanceState == null) openScreen(PageType.DEVICE_LIST, null);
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
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (current == null || !current.isResumed()) return;
        if (current instanceof MainPagerFragment) refreshHome((MainPagerFragment) current);
        refreshConfigPage(current);
    }

    /** Redraws a panel configuration page from ConnectTaskFragment.imageMessage after the panel's answer. */
    private void refreshConfigPage(Fragment current) {
        if (current instanceof PanelGeneralFragment) ((PanelGeneralFragment) current).refreshContent(null);
        if (current instanceof TimeSettingsAlarmFragment) {
            ((TimeSettingsAlarmFragment) current).initData();
            ((TimeSettingsAlarmFragment) current).refreshView(null);
        }
        if (current instanceof ZoneFragment) ((ZoneFragment) current).updateView(null, ConnectTaskFragment.imageMessage.system.lan.dhcp);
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
        if (current instanceof EventsListFragment) ((EventsListFragment) current).setDisplayMode(((EventsListFragment) current).displayMode);
        if (current instanceof EventDetailFragment) ((EventDetailFragment) current).bindEventView(null);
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
            case COMM_LAN:
                fragment = new ZoneFragment();
                break;
            case COMM_WIFI_SELECT:
                fragment = new WifiListFragment();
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
        menu.findItem(R.id.action_add).setVisible(current instanceof DeviceListFragment);
        menu.findItem(R.id.action_save).setVisible(editing && ((DeviceEditFragment) current).selectionState != 2);
        menu.findItem(R.id.action_disconnect).setVisible(task.getConnectionStatus() == ConnectionState.isConnected);
        menu.findItem(R.id.action_config).setVisible(task.getConnectionStatus() == ConnectionState.isConnected
                && !(current instanceof SystemFragment));
        prepareConfigMenu(menu, current);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (onConfigMenuItem(id, getSupportFragmentManager().findFragmentById(R.id.fragment_container))) {
            return true;
        } else if (id == R.id.action_add) {
            onEmptyTapped();
            return true;
        } else if (id == R.id.action_save) {
            saveDevice();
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

    /** The action-bar items of the panel configuration pages. */
    private void prepareConfigMenu(Menu menu, Fragment current) {
        if (current instanceof RecipientsListFragment) menu.findItem(R.id.action_add).setVisible(true);
        if (current instanceof ZoneFragment || current instanceof CommSurveillanceFragment) {
            menu.findItem(R.id.action_save).setVisible(true);
        }
        menu.findItem(R.id.action_delete).setVisible(current instanceof RecipientDetailFragment
                && !((RecipientDetailFragment) current).isNewRecipient);
        boolean events = current instanceof EventsListFragment;
        menu.findItem(R.id.action_numbers).setVisible(events);
        menu.findItem(R.id.action_notifications).setVisible(events);
        menu.findItem(R.id.action_cms).setVisible(events);
        menu.findItem(R.id.action_local_sign).setVisible(events);
    }

    /** Runs an action-bar item of a panel configuration page; false when the item is not one of theirs. */
    private boolean onConfigMenuItem(int id, Fragment current) {
        if (id == R.id.action_add && current instanceof RecipientsListFragment) {
            openScreen(PageType.COMM_RECIPIENT_DETAIL, null);
        } else if (id == R.id.action_delete && current instanceof RecipientDetailFragment) {
            ((RecipientDetailFragment) current).showDeleteDialog();
        } else if (current instanceof EventsListFragment && (id == R.id.action_numbers || id == R.id.action_notifications
                || id == R.id.action_cms || id == R.id.action_local_sign)) {
            ((EventsListFragment) current).setDisplayMode(id);
        } else if (id == R.id.action_save && current instanceof ZoneFragment) {
            if (((ZoneFragment) current).hasLanChanged()) ((ZoneFragment) current).saveLanConfig();
            getSupportFragmentManager().popBackStack();
        } else if (id == R.id.action_save && current instanceof CommSurveillanceFragment) {
            if (((CommSurveillanceFragment) current).hasChanges()) ((CommSurveillanceFragment) current).save();
            getSupportFragmentManager().popBackStack();
        } else {
            return false;
        }
        return true;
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

    @Override
    public void showOtpForDevice(int id) {
        showMessage(getString(R.string.screenNotAvailable));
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
        if (!communication.equals("Web")) {
            showMessage(getString(R.string.screenNotAvailable));
            return;
        }
        disconnectAll();
        ConnectTaskFragment.idCurrDevice = id;
        ConnectTaskFragment.lastError = prefs.getString(getString(R.string.keyModel), "");
        ConnectTaskFragment.lastTitle = prefs.getString(getString(R.string.keyDeviceName), "");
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
        task.connectDevice(false);
    }

    @Override
    public ConnectionState getConnectionState() {
        return task.getConnectionStatus();
    }

    // --- DeviceEventListener ---

    @Override
    public void registerCloud(String otp, String user, String password) {
        hideProgress();
        showMessage(getString(R.string.screenNotAvailable));
    }

    @Override
    public void showProgress(String message, int progress, boolean cancelable) {
        waitDialog().showConfigured(message, progress, cancelable, null, "");
        messageEndsWait = true;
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

    @Override
    public void onMqttError() {
    }

    @Override
    public InputStream openRawResource(int resId) {
        return getResources().openRawResource(resId);
    }

    // --- panel configuration pages ---

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }

    /** Asks before a panel command; the restart of the panel is the one asked for (R.string.lan_confirm). */
    @Override
    public void showConfirm(boolean confirmType, int whatConfirm) {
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
        if (type.equals("video") && video instanceof TimeSettingsFragment) ((TimeSettingsFragment) video).setAreaIndex(areaIndex);
        getSupportFragmentManager().popBackStackImmediate();
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (current instanceof TimeSettingsAlarmFragment) ((TimeSettingsAlarmFragment) current).applyTimeZone(areaIndex);
    }

    @Override
    public void resetStatus(String s) {
        invalidateOptionsMenu();
    }

    @Override
    public void onSurveillanceChanged(String s) {
        invalidateOptionsMenu();
    }

    @Override
    public void onRecipientsChanged() {
        invalidateOptionsMenu();
    }

    @Override
    public void refresh() {
        invalidateOptionsMenu();
    }

    @Override
    public void refreshEvent() {
        invalidateOptionsMenu();
    }

    @Override
    public void openPanel(PageType page, Bundle args) {
        openScreen(page, args);
    }

    // --- shared by many screens ---

    /** An empty message only ends a wait; any message ends a wait of showLoading or showProgress(message...). */
    @Override
    public void showMessage(String message) {
        if (message.isEmpty() || messageEndsWait) {
            messageEndsWait = false;
            hideProgress();
        }
        if (message.isEmpty()) return;
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** A camera request is on its way. */
    @Override
    public void showLoading() {
        showProgress();
        messageEndsWait = true;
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
        hideProgress();
    }

    /** Nothing stays open on this machine's connections once a device is disconnected. */
    public void closeTunnel(int deviceId) {
        configDownloadState = RequestState.NONE;
    }

    public void restoreSelectedDevice() {
        refreshDeviceList();
    }

    public void refreshLoginFragment() {
        Fragment setup = getSupportFragmentManager().findFragmentByTag("setupFrag");
        if (setup instanceof AccountPickerHelper && setup.isVisible()) ((AccountPickerHelper) setup).refreshAccountPrefs();
    }
}
