/*
 * Keeps the list of video cloud accounts, stores it as JSON in shared preferences, and drives a
 * one-account-at-a-time load of each account's device list. selectVideoDeviceList either refills
 * an account's list from its cache or calls initEngine and then fetchDeviceList. The server answer
 * arrives in onSuccess or onError, and both end in processNextAccount. That method asks the
 * activity to log in the next account or, after the last one, saves and then picks an installer
 * account or reopens an edited one. loadIndex, requestIndex and listPhase carry state between
 * these callbacks, and many methods reach the store through ConnectTaskFragment.accountStore
 * rather than through this.
 */
package com.syvoria.unica;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.mm.android.deviceaddmodule.CommonParam;
import com.mm.android.deviceaddmodule.LCDeviceEngine;
import com.syvoria.common.NetworkUtils;
import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.LegacyVideoAccountList;
import com.syvoria.proto.VideoAccountList;
import com.syvoria.video.openapi.entity.DeviceDetailListData;

import videoapi.ResponseCallback;
import videoapi.ApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AccountStore implements ResponseCallback<DeviceDetailListData.Response> {
    /**
     * Accounts in display order; the index into this list is the accountIndex used by the other
     * methods, and it is what gets saved.
     */
    public ArrayList<EmailVideo> accounts;

    // Accounts queued for removal on the next save
    public ArrayList<EmailVideo> selectedAccounts;

    /**
     * Index of the chosen account, or -1 when none is chosen. getCurrentAccount and the two
     * getters after it need it to be 0 or more.
     */
    public int selectedIndex;

    /**
     * When true, selectVideoDeviceList skips the cache and always asks the server.
     */
    public boolean pending;

    /**
     * Static flag set once a store has finished loading its saved accounts in the constructor.
     */
    public static Boolean loaded = false;

    /** Key server given to the device-add engine; tests point it at a local stand-in. */
    public static String keymasterHost = "https://keymaster.nordvale.example:9043";

    private final String logTag = "Nordvale ConnectVideo";

    private MainActivity activity;
    /**
     * index of the account whose device list is loading
     * (-1 = idle, -2 = reloading an edited account, -3 / -4 = end of loading)
     */
    public int loadIndex;

    /**
     * 0 before any request, 1 while the first page is awaited, 2 while the second page is awaited;
     * onSuccess reads it to decide whether to replace or append.
     */
    private int listPhase;

    /**
     * Account that onSuccess writes into; initEngine sets it before each server request.
     */
    public int requestIndex;

    /**
     * Copy of an account taken in editAccount, compared in processNextAccount against the reloaded
     * entry to see whether its status or permissions changed.
     */
    private EmailVideo pendingAccount;

    AccountStore(MainActivity context) {
        activity = context;
        listPhase = 0;
        // Created before loadAccountData because that method ends in saveAccountData, which calls
        // removeAll with this list.
        selectedAccounts = new ArrayList<>();
        loadAccountData();
        loaded = true;
        selectedIndex = -1;
    }

    /**
     * Drops connections and pending actions, then rebuilds the device and login views; this is the
     * end point of the loading and selection flows.
     */
    void refreshViews() {
        activity.disconnectAll();
        activity.cancelPendingAction();
        activity.restoreSelectedDevice();
        activity.refreshLoginFragment();
    }

    /**
     * Entry point for one account's device list: it either replays the cached copy and moves
     * straight on, or starts a server request whose callback moves on.
     */
    public void selectVideoDeviceList(int index) {
        //API for load  data from server
        Log.i(logTag, "Connectvideo selectVideoDeviceList TaskFragment.connectVideo.emailVideo.listrev=" + ConnectTaskFragment.accountStore.accounts.get(index).listrev);
        //Login is pending
        //no loaded listFile
        if (pending || ConnectTaskFragment.accountStore.selectedIndex >= 0) {
            // A pending login or an already chosen account always forces a fresh server list.
            initEngine(index);
            fetchDeviceList();
            return;
        }
        EmailVideo account = ConnectTaskFragment.accountStore.accounts.get(index);
        //cached listrev eql to listrev
        if (account.mDeviceListCache != null && account.listrevCache >= 0 && (account.listrevCache == account.listrev ||account.listrev == -1)) {
            account.mDeviceList.clear();
            account.mDeviceList.addAll(account.mDeviceListCache);
            Log.i(logTag, "Connectvideo selectVideoDeviceList Loading from local mDeviceList sise=" + account.mDeviceList.size());
            for (DeviceDetailListData.ResponseData.DeviceListBean dBean : account.mDeviceList) {
                account.addToChannelList(dBean.channels);
            }
            // Plays the part onSuccess plays after a network load, so the loading loop goes on
            // either way.
            ConnectTaskFragment.accountStore.processNextAccount();
        } else {
            initEngine(index);
            fetchDeviceList();
        }
    }

    //Find an account with "OK"
    public boolean hasOnlineAccount() {
        for (EmailVideo account : this.accounts) {
            if (account.status.equals("OK")) {
                return true;
            }
        }
        return false;
    }

    //Account: "OK" && is addCam
    public boolean hasAddCamAccount() {
        // The network check comes first; when offline the user gets a toast and the answer is
        // false even if an account qualifies.
        if (NetworkUtils.isNetworkAvailable(activity)) {
            for (EmailVideo account : this.accounts) {
                if (account.status != null && account.status.equals("OK") && account.isAddcam == 1) {
                    return true;
                }
            }
        } else {
            Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
        }
        return false;
    }

    public void saveAccountData() {
        // Queued deletions are applied only here, so accounts passed to selectAccount stay in the
        // list until the next save.
        accounts.removeAll(selectedAccounts);
        selectedAccounts.clear();
        VideoAccountList wrapper = new VideoAccountList();
        wrapper.emails = new ArrayList<>();
        for (EmailVideo account : accounts) {
            // Clones are serialised, so the live objects are not part of the stored wrapper.
            wrapper.emails.add(account.clone());
        }
        String str = new com.google.gson.Gson().toJson(wrapper);
        // apply() writes in the background; the in-memory list is already current when this
        // returns.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("device_video_accounts_new", str).apply();
    }

    //user selected to edit an existing account
    public void editAccount(int accountIndex) {
        pending = false;
        // -2 tells processNextAccount to run the edited-account check instead of the installer
        // prompt once loading ends.
        loadIndex = -2;
        pendingAccount = new EmailVideo(accounts.get(accountIndex));// copy of account
        activity.loginAccount(accountIndex);
    }

    // offers the installer accounts, or refreshes the views if there are none
    void promptInstallerAccount() {
        ConnectTaskFragment.accountStore.selectedIndex = -1;
        ArrayList<EmailVideo> installerAccounts = ConnectTaskFragment.accountStore.getInstallerAccounts();
        if (installerAccounts.size() > 0) {
            // The user is asked only when some other account also exists. When every account is an
            // installer one, it is picked without asking.
            if (ConnectTaskFragment.accountStore.accounts.size() > installerAccounts.size()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.titInstallerAccount);
                String message = "";
                for (EmailVideo ac : installerAccounts) {
                    message += ac.email + "\n";
                }
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.titInstallerAccountUse, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AccountStore.this.chooseInstallerAccount();
                    }
                });
                builder.setNegativeButton(R.string.titInstallerAccountIgnore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConnectTaskFragment.accountStore.selectedIndex = -1;
                        AccountStore.this.refreshViews();
                    }
                });
                builder.create().show();
            } else {
                chooseInstallerAccount();
            }
        } else {
            refreshViews();
        }
    }

    public void selectAccount(int accountIndex) {
        // Only queues the account; see saveAccountData.
        selectedAccounts.add(accounts.get(accountIndex));
    }

    public void fetchDeviceList() {
        // The spinner is shown only when no cloud or local connection is already in progress.
        if (this.activity.getConnectionState() != ConnectionState.isCloudConnecting && this.activity.getConnectionState() != ConnectionState.isConnecting) {
            this.activity.showProgress();
        }
        //设备列表
        listPhase = 1;
        //Recursivea fino a terminare le pagine
        ApiClient.getInstance().getDeviceService().getDeviceList(listPhase, this);
    }

    /**
     * Builds the device list of the account at requestIndex. A count above 20 on the first page
     * triggers one more request, and this callback then runs a second time with listPhase 2. At
     * most two pages are requested: a count of 35 gives page 1 and then page 2, then the list is
     * finished.
     */
    @Override
    public void onSuccess(DeviceDetailListData.Response response) {
        EmailVideo account = ConnectTaskFragment.accountStore.accounts.get(requestIndex);
        Log.i(logTag, "Connectvideo responseData.data.count=" + response.data.count);
        if (listPhase == 1) {//first page
            account.clearChannelList();
            account.mDeviceList.clear();
            if (response.data != null) {
                // The account's list becomes the response list itself, so page 2 is appended to
                // that same list.
                account.mDeviceList = response.data.deviceList;
            }
        }

        // Paginazione: se ci sono più di 20 device, carica la pagina successiva
        if (listPhase == 1 && response.data.count > 20) {
            listPhase = 2;
            ApiClient.getInstance().getDeviceService().getDeviceList(listPhase, this);
            return;
        }

        //pagina 2 ricevuta se > 20
        if (listPhase == 2) {
            Log.i(logTag, "Connectvideo currentVideoListPage==2 number of item in page: " + response.data.deviceList.size());
            if (response.data != null) {
                account.mDeviceList.addAll(response.data.deviceList);
            }
        }

        if (this.activity.getConnectionState() != ConnectionState.isCloudConnecting && this.activity.getConnectionState() != ConnectionState.isConnecting) {
            this.activity.hideProgress();
        }
        // Case-insensitive sort by name across both pages combined.
        Collections.sort(account.mDeviceList, new Comparator<DeviceDetailListData.ResponseData.DeviceListBean>() {
            @Override
            public int compare(DeviceDetailListData.ResponseData.DeviceListBean first, DeviceDetailListData.ResponseData.DeviceListBean second) {
                return first.name.compareToIgnoreCase(second.name);
            }
        });

        for (DeviceDetailListData.ResponseData.DeviceListBean dBean : account.mDeviceList) {
            // Each device gets its owner's email and each channel its device id, so lookups from a
            // device or a channel can find their way back.
            dBean.account = account.email;
            for (DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean cb : dBean.channels) {
                cb.deviceId = dBean.deviceId;
            }
            account.addToChannelList(dBean.channels);
        }
        // Records which server revision the cache matches; selectVideoDeviceList compares against
        // it.
        account.listrevCache = account.listrev;
        // The cache is a copy, so clearing the live list before it is refilled from the cache
        // leaves the cache as it is.
        account.mDeviceListCache = new ArrayList<>(account.mDeviceList);
        processNextAccount();
    }

    public boolean isAccountOnline(String email) {
        for (EmailVideo account : this.accounts) {
            if (account.status.equals("OK") && account.email.equals(email)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first account whose loaded device list holds the id, or null; accounts whose
     * lists are not yet loaded are never matched.
     */
    public EmailVideo findAccountByDevice(String deviceId) {
        for (EmailVideo account : this.accounts) {
            for (DeviceDetailListData.ResponseData.DeviceListBean dbean : account.mDeviceList) {
                if (dbean.deviceId.equals(deviceId)) {
                    return account;
                }
            }
        }
        return null;
    }

    public EmailVideo findAccountByEmail(String email) {
        for (EmailVideo account : this.accounts) {
            if (account.email.equals(email)) {
                return account;
            }
        }
        return null;
    }

    public List<DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean> getChannels(int i) {
        return accounts.get(i).getChannelList();
    }

    /**
     * Returns the live channel list of the first matching device, not a copy, or null when no
     * loaded account has the device.
     */
    public ArrayList<DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean> getDeviceChannels(String deviceId) {
        for (EmailVideo account : ConnectTaskFragment.accountStore.accounts) {
            for (DeviceDetailListData.ResponseData.DeviceListBean dBean : account.mDeviceList) {
                if (dBean.deviceId.equals(deviceId)) {
                    return dBean.channels;
                }
            }
        }
        return null;
    }

    public DeviceDetailListData.ResponseData.DeviceListBean getDeviceBean(String deviceId) {
        for (EmailVideo account : ConnectTaskFragment.accountStore.accounts) {
            for (DeviceDetailListData.ResponseData.DeviceListBean dBean : account.mDeviceList) {
                if (dBean.deviceId.equals(deviceId)) {
                    return dBean;
                }
            }
        }
        return null;
    }

    public List<DeviceDetailListData.ResponseData.DeviceListBean> getDeviceList(int accountIndex) {
        // An empty account list gives null; otherwise accountIndex must be valid.
        if (ConnectTaskFragment.accountStore.accounts.size() > 0) {
            return ConnectTaskFragment.accountStore.accounts.get(accountIndex).mDeviceList;
        }
        return null;
    }

    // Tutti i device per tutti gli account
    public List<DeviceDetailListData.ResponseData.DeviceListBean> getAllDevices() {
        List<DeviceDetailListData.ResponseData.DeviceListBean> allDevices = new ArrayList<>();

        for (EmailVideo account : ConnectTaskFragment.accountStore.accounts) {
            // The check uses only the permission flags, not the status, unlike
            // getInstallerAccounts.
            if (account.isAdduser == 0 && account.isAddcam == 1) {
                // nasconde dalla lista i device degli account installatore
                continue;
            }
            allDevices.addAll(account.mDeviceList);
        }
        return allDevices;
    }

    /**
     * Substring checks run in order and the first match wins; any model matching none of them gets
     * the generic camera image.
     */
    public int getDeviceImageRes(String deviceModel) {
        Log.i(logTag, "Connectvideo getImageFromDeviceModel deviceModel=" + deviceModel);
        if (deviceModel.contains("IPC-C22E")) {
            return R.drawable.ic_dahua_c22w;
        } else if (deviceModel.contains("IPC-A22E")) {
            return R.drawable.ic_dahua_a22w;
        } else if (deviceModel.contains("IPC-T26E")) {
            return R.drawable.ic_dahua_dw;
        } else if (deviceModel.contains("IPC-G22")) {
            return R.drawable.ic_dahua_b12w;
        } else if (deviceModel.contains("IPC-G42")) {
            return R.drawable.ic_dahua_b12w;
        } else if (deviceModel.contains("IPC-F22")) {
            return R.drawable.ic_dahua_b22w;
        } else if (deviceModel.contains("IPC-F26")) {
            return R.drawable.ic_dahua_b22w;
        } else if (deviceModel.contains("IPC-F42")) {
            return R.drawable.ic_dahua_b22w;
        } else if (deviceModel.contains("DHI-NVR4104-4KS2")) {
            return R.drawable.ic_ev_n104_png;
        } else if (deviceModel.contains("DHI-NVR4108-4KS2")) {
            return R.drawable.ic_ev_n104_png;
        } else if (deviceModel.equals("generic")) {
            return R.drawable.ic_generic_camera;
        }
        return R.drawable.ic_generic_camera;
    }

    /**
     * Only accounts whose status is "OK" or "?" can match, so an account with any other status
     * gives -1 even when its email is present.
     */
    public int indexOfAccount(String email) {
        for (int j = 0; j < accounts.size(); j++) {
            final EmailVideo cloudAccount = accounts.get(j);
            if (cloudAccount.status.equals("OK") || cloudAccount.status.equals("?")) {
                if (cloudAccount.email.equals(email)) {
                    return j;
                }
            }
        }
        return -1;
    }

    @Override
    public void onError(Throwable throwable) {
        // Nothing is cleared on error, so the account keeps whatever device list it had before the
        // request.
        this.activity.showError(throwable.getMessage());
        // The loading goes on with the next account, as after a loaded list.
        processNextAccount();
    }

    public EmailVideo getCurrentAccount() {
        return accounts.get(selectedIndex);
    }

    public com.syvoria.proto.AccountListResponse.InstallerInfo getCurrentOnSite() {
        return accounts.get(selectedIndex).onSite;
    }

    public ArrayList<com.syvoria.proto.AccountListResponse.InstallerInfo> getCurrentWorkList() {
        return accounts.get(selectedIndex).workList;
    }

    /**
     * Maps a device model string to the display model name through ordered substring checks; any
     * model matching none of them gives "E-VIEW".
     */
    public String getSyvoriaModelName(String deviceModel) {
        Log.i(logTag, "Connectvideo getNordvaleDeviceModel deviceModel=" + deviceModel);
        if (deviceModel.contains("IPC-C22E")) {
            return "EV-C12W";
        } else if (deviceModel.contains("IPC-A22E")) {
            return "EV-R12W";
        } else if (deviceModel.contains("IPC-T26E")) {
            return "EV-D12W";
        } else if (deviceModel.contains("IPC-G22")) {
            return "EV-B12W";
        } else if (deviceModel.contains("IPC-G42")) {
            return "EV-B14W";
        } else if (deviceModel.contains("IPC-F22")) {
            return "EV-B22W";
        } else if (deviceModel.contains("IPC-F26")) {
            return "EV-B22W";
        } else if (deviceModel.contains("IPC-F42")) {
            return "EV-B24W";
        } else if (deviceModel.contains("DHI-NVR4104-4KS2")) {
            return "EV-N104";
        } else if (deviceModel.contains("DHI-NVR4108-4KS2")) {
            return "EV-N108";
        }
        return "E-VIEW";
    }

    /**
     * Moves the load loop forward or ends it. Example with three accounts: loadIndex 0 becomes 1
     * and loginAccount(1) runs; at 2 nothing is left, so the list is saved and the installer
     * prompt runs.
     */
    public void processNextAccount() {

        if (loadIndex >= 0 && loadIndex < accounts.size() - 1) {
            loadIndex++;
            activity.loginAccount(loadIndex);
        } else { // Autenticazioni e lista completate → Connessione
            ConnectTaskFragment.accountStore.saveAccountData();
            // A normal run that reached the last account, or the -4 end marker, goes to the
            // installer choice.
            if (loadIndex >= 0 || loadIndex == -4) {
                loadIndex = -1;
                promptInstallerAccount();
            } else if (loadIndex == -2 && pendingAccount != null) {
                loadIndex = -1;
                EmailVideo reloaded = findAccountByEmail(pendingAccount.email);
                // The edited account counts as unchanged only if it is still present with the same
                // status and both permission flags; otherwise the user is told and the activity
                // closes.
                if (reloaded != null && pendingAccount.isAdduser == reloaded.isAdduser && pendingAccount.isAddcam == reloaded.isAddcam && pendingAccount.status.equals(reloaded.status)) {
                    int index = indexOfAccount(reloaded.email);
                    activity.openAccount(index);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.titModifiedAccount);
                    builder.setMessage(R.string.titModifiedAccount2);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    });
                    builder.create().show();
                }
                pendingAccount = null;
            } else {
                // Covers -1, -3, and -2 without a stored copy.
                loadIndex = -1;
                refreshViews();
                }
        }
    }

    public void initEngine(int accountIndex){
        // Set before the engine setup so onSuccess still targets this account even if the setup
        // below throws.
        requestIndex = accountIndex;
        try {
            CommonParam paramObj = new CommonParam();
            paramObj.setEnvirmentKeymaster(keymasterHost);
            paramObj.setEnvirmentEasy4Ip(ApiClient.openApiHost);
            paramObj.setContext(activity.getApplication());
            paramObj.setToken(accounts.get(accountIndex).token);
            // Gives the device-add engine the key server, the open API host, the application
            // context and this account's token.
            LCDeviceEngine.newInstance().init(paramObj);
        } catch (Throwable theExc) {
            // Failures are logged and shown but not rethrown, so callers go on and still issue
            // their request.
            Log.i(logTag, "ConnectVideo initForAddVideo fail error=" + theExc.getMessage());
            activity.showError(theExc.getMessage());
        }
    }

    /**
     * Reads accounts from three places in order: the old single-account preferences file, then the
     * new JSON key, then the old JSON key. When none of these hold data, the list is left empty.
     */
    public void loadAccountData() {
        // Se esistono vecchi dati "video" (singolo account) viene aggiunto qui ed eliminato
        SharedPreferences prefs = activity.getSharedPreferences("device_data_", Context.MODE_PRIVATE);
        String accid = prefs.getString(activity.getString(R.string.keyEmailAccid), "");
        // An old single account becomes the only entry; its token and expiry are kept, while
        // status and permissions start blank and listrev starts at -1 so the server values are
        // fetched.
        if (!accid.isEmpty()) {
            EmailVideo account = new EmailVideo();
            account.accid= accid;
            account.email = prefs.getString(activity.getString(R.string.keyEmailValue), "");
            account.token = prefs.getString(activity.getString(R.string.keyEmailToken), "");
            account.token_expire = prefs.getInt(activity.getString(R.string.keyEmailTokenExpire), 0);
            account.nevVideoInstMail = prefs.getString("new_video_inst_mail", "");
            account.isAddcam = 0;
            account.isAdduser = 0;
            account.status = "";
            account.listrev = -1;
            account.workList = new ArrayList<>();
            accounts = new ArrayList<>();
            accounts.add(account);

            // The old keys are removed so the migration runs once; the closing saveAccountData
            // writes the account in the new format.
            prefs.edit().remove("new_video_inst_mail").apply();
            prefs.edit().remove(activity.getString(R.string.keyEmailAccid)).apply();
            prefs.edit().remove(activity.getString(R.string.keyEmailValue)).apply();
            prefs.edit().remove(activity.getString(R.string.keyEmailToken)).apply();
            prefs.edit().remove(activity.getString(R.string.keyEmailTokenExpire)).apply();
        } else {
            accounts = new ArrayList<>();
            SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(activity);
            String jsonStr = prefs2.getString("device_video_accounts_new", "");
            if (jsonStr.length() > 0) {
                VideoAccountList wrapper = new com.google.gson.Gson().fromJson(jsonStr, VideoAccountList.class);
                for (EmailVideo account : wrapper.emails) {
                    // Entries with a null or empty accid are dropped while loading.
                    if (account.accid != null && account.accid.length() > 0) {
                        accounts.add(account);
                    }
                }
                // Returns without saving, since this data is already in the new format.
                return;
            }
            // legacy format, converted and saved in the new format
            jsonStr = prefs2.getString("device_video_accounts", "");
            if (jsonStr.length() <= 0) {
                return;
            }
            LegacyVideoAccountList wrapper = new com.google.gson.Gson().fromJson(jsonStr, LegacyVideoAccountList.class);
            Log.i(logTag, "ConnectVideo loadAccountVideoData 11" + wrapper);
            for (DeviceSelectionState state : wrapper.emails) {
                EmailVideo account = new EmailVideo(state);
                Log.i(logTag, "ConnectVideo loadAccountVideoData 22" + account);
                accounts.add(account);
            }
        }
        // Reached only after a migration from one of the old formats, which stores the result
        // under the new key.
        saveAccountData();
    }


    // removes every account with the given email
    public void removeAccountsByEmail(String email) {
        // Matches are collected first and removed afterwards, so the loop does not change the list
        // it is iterating.
        ArrayList<EmailVideo> matching = new ArrayList<>();
        for (EmailVideo account : ConnectTaskFragment.accountStore.accounts) {
            if (account.email.equals(email)) {
                matching.add(account);
            }
        }
        ConnectTaskFragment.accountStore.accounts.removeAll(matching);
        saveAccountData();
    }

    // keeps the entry but forgets its credentials, permissions and device list
    public void resetAccount(int index) {
        // Changes stay in memory only until the next saveAccountData.
        EmailVideo account = accounts.get(index);
        account.accid = "";
        account.token = "";
        account.token_expire = 0;
        account.status = "";
        account.isAddcam = 0;
        account.isAdduser = 0;
        account.listrev = -1;
        account.mDeviceList.clear();
        account.clearChannelList();
    }

    public void removeAccount(int index) {
        // Removing by position moves later accounts down one index; the change is saved at once.
        ConnectTaskFragment.accountStore.accounts.remove(index);
        saveAccountData();
    }

    public ArrayList<EmailVideo> getInstallerAccounts() {
        ArrayList<EmailVideo> list = new ArrayList<>();
        for (EmailVideo account : accounts) {
            // An installer account is one whose status is "OK" and which may add cameras but not
            // users.
            if (account.status.equals("OK") && account.isAddcam == 1 && account.isAdduser == 0) {
                list.add(account);
            }
        }
        return list;
    }

    void chooseInstallerAccount() {
        final ArrayList<EmailVideo> installerAccounts = ConnectTaskFragment.accountStore.getInstallerAccounts();
        // A single installer account is chosen without a dialog; with several, the user picks one
        // from a list.
        if (installerAccounts.size() == 1) {
            ConnectTaskFragment.accountStore.selectedIndex = ConnectTaskFragment.accountStore.indexOfAccount(installerAccounts.get(0).email);
            ConnectTaskFragment.accountStore.initEngine(ConnectTaskFragment.accountStore.selectedIndex);
            refreshViews();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.installer_selection);
            builder.setCancelable(false);
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.select_dialog_singlechoice);
            for (EmailVideo account : installerAccounts) {
                adapter.add(account.email);
            }
            // Cancel is offered only when non-installer accounts exist, and it returns to
            // promptInstallerAccount.
            if (installerAccounts.size() < accounts.size()) {
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AccountStore.this.promptInstallerAccount();
                        dialog.dismiss();
                    }
                });
            }
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The tapped row gives back an email, which is turned into an index through
                    // indexOfAccount.
                    ConnectTaskFragment.accountStore.selectedIndex = ConnectTaskFragment.accountStore.indexOfAccount(adapter.getItem(which));
                    ConnectTaskFragment.accountStore.initEngine(ConnectTaskFragment.accountStore.selectedIndex);
                    AccountStore.this.refreshViews();
                }
            });
            builder.show();
        }
    }
}
