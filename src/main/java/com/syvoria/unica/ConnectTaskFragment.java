/*
 * Retained fragment whose static fields hold state shared across the app, with one worker thread
 * that runs the device connection loop. onAttach stores the host as the callback, and onCreate,
 * which runs after it, uses that callback to set up the shared objects, the error-code table and
 * the Connect instance, whose fields may be overridden from the fragment's arguments.
 * startConnectThread runs connection.intMain on a new thread and waits until threadReady turns
 * true. connectDevice and disconnectDevice send requests through that Connect instance, and the
 * disconnect and stop paths poll the volatile flags with bounded sleeps.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.AccountMessages;
import com.syvoria.proto.PanelConfig;

import java.io.File;
import java.util.ArrayList;

/** Retained fragment that owns the connection worker thread and the shared connection state. */
public class ConnectTaskFragment extends Fragment {

    /**
     * Both indices are reset to -1 in onCreate and again before every connectDevice attempt.
     */
    static int activeIndex;
    static int pendingIndex;
    public static int idCurrDevice;
    public static int selectedItem;
    static String lastTitle; /* title passed to the host when showing the connection message */
    static TextHolder photoSmsButton;
    static int editIndex, connectAttempts;
    static int pendingCount; /* history page code: 0 on protocol 10, 9 otherwise */
    static boolean isRunning = false;
    public static String deviceModel;
    static String pollInterval;
    static boolean initialized;
    static long forceArmTimeout;
    static Connect connection; /* worker thread instance */
    static CommandQueue editedDevice;
    static String filesDirPath; /* app files directory path */
    static int imageCount; /* current image number */
    static int imageTotal;
    static int currentPhotoId;
    static int selectedIndex; /* index of selected history entry */
    static String imagePath;
    static VideoSnapshot smsButtons;
    static String lastMessage;
    /* Master node and video account management */
    public static AccountStore accountStore;
    public static AccountMessages.AccountInfo videoConfig;
    static ArrayList<String> deviceUsers;
    static ArrayList<String> devicePasswords;
    static ArrayList<PanelConfig.Image> imageList;
    static PanelConfig imageMessage;
    static SparseIntArray errorMessages; /* map error codes to messages */
    static ValueHolder outSmsButton;
    static Boolean pendingFlag;
    static Boolean dirtyFlag;
    static boolean loadedFlag;
    /**
     * Volatile because disconnectDevice polls it in a sleep loop while another thread may change
     * it.
     */
    private volatile ConnectionState connectionStatus;
    static boolean connectingFlag;
    /**
     * Set true only after the worker reports ready; stopConnectThread polls it until it turns
     * false.
     */
    private volatile boolean connected;
    /**
     * startConnectThread clears this and then waits for it to become true through setThreadReady.
     */
    private volatile boolean threadReady;
    public MqttHelper mqttHelper;
    private Thread worker; /* thread for connection to a single device */
    public static PageType appState, secondaryState;
    static QrInfoModel homeSmsButton;
    /* Callback interface to host to report the task's status back to the client. */
    public interface TaskCallbacks {
        void showMessage(String str, int color, boolean longer, BitmapDrawable icon, String title);
        File getFilesDir();
        BitmapDrawable getDeviceIcon(int type);
        MainActivity getMainActivity();
    }
    private TaskCallbacks mCallback; /* reference to the Activity that called onAttach() */

    /** Mark whether the connection thread has started. */
    public void setThreadReady(boolean value) {
        threadReady = value;
    }
    /** Mark whether the connection thread is running. */
    public void setConnected(boolean value) {
        connected = value;
    }
    /** Start the connection thread. */
    public void startConnectThread() {
        try {
            // Cleared before the thread starts so that a true value left from an earlier run
            // cannot end the wait at once.
            setThreadReady(false);
            Runnable start = new Runnable() {public void run() {
                connection.intMain();
            }};
            worker = new Thread(start); /* create the connection thread */
            worker.start();             /* start the connection thread. */
            // Each pass sleeps 50 ms and the timeout throws once waitCount reaches 20, so the
            // worker has about 21 × 50 = 1050 ms to report ready.
            int waitCount = 0;
            while (!threadReady) {
                Thread.sleep(50);            /* wait for the connection thread to report it is ready */
                if (waitCount >= 20) throw new Exception("Thread creation timeout");
                waitCount++;
            }
            setConnected(true);
        }  catch (Exception e) {
            // Any failure, including the timeout, shows the generic failure text with a " 1"
            // suffix and then closes the activity.
            Toast.makeText(getActivity().getApplicationContext(),
                    getActivity().getString(R.string.sms_generic_fail) + " 1", Toast.LENGTH_SHORT).show();
            setThreadReady(false);
            getActivity().finish();
        }
    }
    /* A reference to the task callback is held when the fragment is attached.
     * The attached Activity must implement TaskCallbacks.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is cast, so a host that does not implement TaskCallbacks fails
        // here at attach time.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mCallback = (TaskCallbacks) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement TaskCallbacks");
            }
        }
    }
    /** Fragment method. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on mCallback from onAttach, which the fragment lifecycle calls before onCreate.
        imageMessage = new PanelConfig();
        imageMessage.initArrays(mCallback.getMainActivity());
        imageList = new ArrayList<>();
        pendingFlag = dirtyFlag = Boolean.FALSE;
        // Because the instance is retained, onCreate is not repeated on a configuration change, so
        // the Connect instance and these statics survive a rotation.
        setRetainInstance(true);             /* retain the fragment across configuration changes */
        activeIndex = -1;
        pendingIndex = -1;
        pollInterval = Integer.toString(9);
        initialized = false;
        filesDirPath = mCallback.getFilesDir().getAbsolutePath() +
                File.separator;
        // If the directory is missing and cannot be created, the activity is closed and onCreate
        // returns before the connection, accounts and error table are built.
        File pPath = new File(filesDirPath);  /* Create the directory if it does not exist */
        if (!pPath.exists()) {
            if (!pPath.mkdir()) {
                Toast.makeText(getActivity().getApplicationContext(),
                        R.string.noDir, Toast.LENGTH_LONG).show();
                getActivity().finish();
                return;
            }
        }
        connected = false;           /* preset connection state to not connected */
        setConnectionStatus(ConnectionState.isNotConnected);      /* preset connection state to not connected */
        smsButtons = new VideoSnapshot();
        editedDevice = new CommandQueue();
        photoSmsButton = new TextHolder();
        connection = new Connect(getActivity().getApplicationContext(),
                mCallback.getMainActivity());         /* create a vanilla Connect instance */
        accountStore = new AccountStore(mCallback.getMainActivity());
        resetVideoConfig();
        deviceUsers = new ArrayList<>();
        devicePasswords = new ArrayList<>();
        // If no arguments set perform normal initialization
        Bundle b = this.getArguments();
        // Values from the arguments replace the Connect fields; code defaults to 0, and a missing
        // string key gives null.
        if (b != null) {
            connection.Code = b.getInt("code", 0);
            connection.Ip = b.getString("ip");
            connection.User = b.getString("user");
            connection.Passwd = b.getString("password");
        }
        // Keys are cloud error codes mapped to string resources; SparseIntArray.get returns 0 for
        // a code that is not listed.
        errorMessages = new SparseIntArray();
        errorMessages.put(400, R.string.err_cloud_json);
        errorMessages.put(401, R.string.err_cloud_missing_field);
        errorMessages.put(402, R.string.err_cloud_not_valid_value);
        errorMessages.put(403, R.string.err_cloud_null_field);

        errorMessages.put(420, R.string.err_cloud_unknown_panel);
        errorMessages.put(421, R.string.err_cloud_unknown_app);
        errorMessages.put(422, R.string.err_cloud_unknown_object);
        errorMessages.put(423, R.string.err_cloud_not_found_item);

        errorMessages.put(430, R.string.err_cloud_unknown_user);
        errorMessages.put(431, R.string.err_cloud_wrong_password);
        errorMessages.put(432, R.string.err_cloud_unauthorized_user);
        errorMessages.put(433, R.string.err_cloud_expired_otp);
        errorMessages.put(434, R.string.err_cloud_invalid_otp);
        errorMessages.put(435, R.string.err_cloud_unauthorized_device);

        errorMessages.put(440, R.string.err_cloud_incorrect_sequence);
        errorMessages.put(441, R.string.err_cloud_allocated_resource);
        errorMessages.put(452, R.string.err_cloud_fcc_area_query);

        errorMessages.put(500, R.string.err_cloud_internal_server_error);
        errorMessages.put(501, R.string.err_cloud_not_enough_resource);
        errorMessages.put(502, R.string.err_cloud_unavailable_service);
    }
    /**
     * Starts a new image transfer at image 1 and replaces the pending image with an empty one.
     * When selected is 0 or more, the first history entry with that index supplies the count:
     * selected 3 with an entry of index 3 holding 4 attachment images gives imageCount 4. It needs
     * imageMessage, which onCreate builds.
     */
    static void prepareImageTransfer(int selected, int total, int history, String path) {
        imageList = new ArrayList<>();
        imageCount = 1;
        imageTotal = total;
        currentPhotoId = history;
        selectedIndex = selected;
        imagePath = path;
        imageMessage.image = new PanelConfig.Image();
        imageMessage.image.data = "";
        if (selectedIndex < 0) return;
        for (PanelConfig.HistoryEntry entry : imageMessage.history) {
            if (selectedIndex != entry.index) continue;
            imageCount = entry.attachment.imageCount;
            break;
        }
    }
    /**
     * A new object is assigned rather than the old one cleared, so any holder of the previous
     * reference keeps its old data.
     */
    public static void resetVideoConfig() {
        videoConfig = new AccountMessages.AccountInfo();
        videoConfig.zone_video_mapping_array = new ArrayList<>();
        videoConfig.master_video_account = "";
    }
    /* Set the callback to null so we don't accidentally leak the Activity instance. */
    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }
    /** Stop the connection thread. */
    public void stopConnectThread() {
        // Does nothing unless connected. After the stop request it polls every 250 ms for
        // connected to clear; once waitCount reaches 20, about 5.25 s, it interrupts the worker
        // and clears the flag itself.
        if (connected) {
            connection.stopThread();
            int waitCount = 0;
            while (true) {
                if (!connected) break;
                try {
                    Thread.sleep(250L);
                    if (waitCount < 20) {
                        waitCount++;
                    } else {
                        worker.interrupt();
                        setConnected(false);
                        return;
                    }
                } catch (InterruptedException interruptedException) {
                }
            }
        }
    }
    /** Connect to the device set in the connection parameters. */
    public void connectDevice(boolean silent) {
        // User and password are each limited to 31 characters; a longer value shows a toast and
        // returns with the state unchanged.
        if(connection.User.length() > 31) {
            Toast.makeText(getActivity().getApplicationContext(),
                    getActivity().getString(R.string.errDisconnFailed), Toast.LENGTH_SHORT).show();
            return;
        }
        if(connection.Passwd.length() > 31) {
            Toast.makeText(getActivity().getApplicationContext(),
                    getActivity().getString(R.string.errDisconnFailed), Toast.LENGTH_SHORT).show();
            return;
        }
        String msgConnected;
        // During retries the message shows the count out of 5, for example "… 2/5" when
        // timeoutCount is 2.
        if(connection.timeoutCount >0) {
            msgConnected = getString(R.string.waitingReConnection) +" "+connection.timeoutCount+ "/5";
        } else {
            msgConnected = getString(R.string.waitingConnection);
        }
        pendingIndex = -1;
        activeIndex = -1;
        setConnectionStatus(ConnectionState.isConnecting);
        // A silent call skips only the on-screen message; the status is still set to connecting.
        if (!silent) mCallback.showMessage(msgConnected, 0, false,
                mCallback.getDeviceIcon(this.idCurrDevice), lastTitle);
        // Credentials are converted with jstrToC before resetState and reqConn, so the request
        // uses the current User and Passwd.
        connection.UserBB = connection.jstrToC(connection.User);
        connection.PasswdBB = connection.jstrToC(connection.Passwd);
        connection.resetState();
        connection.reqConn();
        return;
    }
    /** Disconnect the device and close its tunnel. */
    public void disconnectDevice(int id) {
        // Removing the pending timeout runnable and zeroing timeoutCount first keeps a queued
        // timeout from running after this disconnect.
        connection.handler.removeCallbacks(connection.timeoutRunnable);
        mCallback.getMainActivity().configDownloadState = RequestState.NONE;
        connection.timeoutCount = 0;
        // A disconnect request is sent only while connected or connecting, and the status is then
        // polled every 100 ms for the reply. After 20 counts, about 2.1 s, it forces jDisconnect,
        // marks the state not connected, closes the tunnel and returns without the final handler
        // cleanup.
        if(getConnectionStatus() ==ConnectionState.isConnected || getConnectionStatus() ==ConnectionState.isConnecting) {
            setConnectionStatus(ConnectionState.isDisconnecting);
            connection.reqDisconn();
            int countWait = 0;
            while (getConnectionStatus() == ConnectionState.isDisconnecting) {
                try {
                    Thread.sleep(100L);
                    if (countWait < 20) {
                        countWait++;
                    } else {
                        connection.jDisconnect();
                        setConnectionStatus(ConnectionState.isNotConnected);
                        if (mCallback != null && id>=0) {
                            mCallback.getMainActivity().closeTunnel(id);
                        }
                        return;
                    }
                } catch (InterruptedException interruptedException) {
                }
            }
        } else {
            // Otherwise jDisconnect runs at once; a negative id or a detached host skips closing
            // the tunnel.
            connection.jDisconnect();
            if (mCallback != null && id>=0) {
                mCallback.getMainActivity().closeTunnel(id);
            }
        }
        // Reached after a normal disconnect or the immediate path; it drops every callback and
        // message still queued on the connection handler.
        connection.handler.removeCallbacksAndMessages(null);
    }
    public ConnectionState getConnectionStatus() {
        return connectionStatus;
    }
    public void setConnectionStatus(ConnectionState connSt) {
        this.connectionStatus = connSt;
    }
}
