/*
 * Registers, verifies and authorises e-mail accounts against a key server, and applies the
 * server's answers to the shared account list in ConnectTaskFragment.accountStore. Each send
 * method builds a RequestMessage, turns it into JSON and starts a KeymasterTask; the task posts
 * the JSON to keymasterUrl plus a path that names the operation. The task then hands the raw
 * reply, role, path, account index and an error string to the KeymasterCallback given to the
 * constructor. The static handleResponse takes those same values plus the activity, moves to the
 * UI thread, parses the reply and branches on path and result. From there it updates, saves or
 * removes the account, shows dialogs and messages, and chains further requests: a good OTP leads
 * to verify, and verify leads to gettoken or to the device list. Accounts are addressed by their
 * position in the list, so an index must still point at the same account when its answer arrives.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.syvoria.common.AppToast;
import com.syvoria.common.NetworkUtils;
import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.AccountListResponse;
import com.syvoria.proto.RequestMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Holds the callback that every task it starts reports to; the static members act on the shared
 * account store and need no instance.
 */
public class AlarmHandler {
    /** Key server address; tests point it at a local stand-in. */
    public static String keymasterUrl = "https://keymaster.example:9043/dahua/";

    /**
     * Passed unchanged to every KeymasterTask; if it is null, requests are still sent but their
     * replies are dropped.
     */
    private KeymasterCallback callback;

    public AlarmHandler(KeymasterCallback callback) {
        this.callback = callback;
    }

    /**
     * Called from the task's background thread. On success, error is the empty string; on an
     * IOException, result is null and error holds the exception text.
     */
    interface KeymasterCallback{
        void onResult(String result,String role,String path,int index,String error);
    }

    /**
     * Does nothing when activity is null. error must be non-null, because an empty string is what
     * marks success. A successful call with a null result, a reply that does not parse, or an
     * unlisted path or result leaves the accounts untouched.
     */
    public static void handleResponse(AlarmHandler alarmHandler, String result, String role, String path, int index, MainActivity activity, String confirm, String error) {
        if ( activity != null ) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A non-empty error means the request failed, so result is null here. The
                    // wait ends; the account is marked unknown ("?") and its list revision is
                    // invalidated, but the zone is still registered if an accid already exists.
                    if (error.length() > 0) {
                        // Ends the wait begun, for example, by the OTP dialog's
                        // startPendingAction.
                        activity.cancelPendingAction();
                        EmailVideo account = ConnectTaskFragment.accountStore.accounts.get(index);
                        if (account.isAddcam == 1 && account.isAdduser == 0) {
                            ConnectTaskFragment.accountStore.accounts.get(index).workList.clear();
                            ConnectTaskFragment.accountStore.accounts.get(index).onSite = null;
                        }
                        account.listrev = -1;
                        account.isAdduser = 0;
                        account.isAddcam = 0;
                        account.status = "?";
                        if( account.accid != null && !account.accid.isEmpty() ) {
                            ConnectTaskFragment.accountStore.selectVideoDeviceList(index);
                        }
                    } else {
                        // Null when the fragment is absent, so each refresh below checks it first.
                        AccountPickerHelper selectAccount = (AccountPickerHelper) activity.getSupportFragmentManager().findFragmentByTag("setupFrag");

                        if (result != null) {
                            AccountListResponse resp = AccountListResponse.from(result);
                            if (resp != null && resp.result != null ) {
                                // Path holds one value, so at most one of these separate path
                                // blocks runs.
                                if (path.equals("register")) {
                                    if (resp.result.equals("otpsent")) {
                                        // The account entry is kept and the user is asked for the
                                        // mailed code. confirm is passed as null, so sendCheckOtp
                                        // sends a null accid.
                                        showOtpDialog(alarmHandler, role, activity, ConnectTaskFragment.accountStore.accounts.get(index).email, null, index);
                                    } else if (resp.result.equals("pending")) {
                                        // Stores the server's accid and clears both flags, and
                                        // saves this before the dialog, so the account survives
                                        // even if the dialog is never answered.
                                        ConnectTaskFragment.accountStore.accounts.get(index).status = "pending";
                                        ConnectTaskFragment.accountStore.accounts.get(index).accid = resp.accid;
                                        ConnectTaskFragment.accountStore.accounts.get(index).isAddcam = 0;
                                        ConnectTaskFragment.accountStore.accounts.get(index).isAdduser = 0;
                                        ConnectTaskFragment.accountStore.saveAccountData();
                                        // aggiorna subito prima di verify
                                        if( selectAccount != null && selectAccount.isVisible() )
                                            selectAccount.refreshAccountPrefs();

                                        // The wait only ends when the user presses OK, which also
                                        // refreshes the login screen.
                                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                                        alert.setTitle(R.string.sn_verification_pending1);
                                        alert.setMessage(R.string.sn_verification_pending2);
                                        alert.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                activity.refreshLoginFragment();
                                                activity.cancelPendingAction();
                                            }
                                        });
                                        AlertDialog dialog = alert.create();
                                        dialog.show();
                                    } else if (resp.result.equals("email_not_found")) {
                                        // Each of these three known refusals drops the account at
                                        // index and explains the reason with a fixed string.
                                        ConnectTaskFragment.accountStore.removeAccount(index);
                                        activity.cancelPendingAction();
                                        activity.showMessage( activity.getString(R.string.titMailNotFound) );
                                    } else if (resp.result.equals("account registrato per altri usi")) {
                                        ConnectTaskFragment.accountStore.removeAccount(index);
                                        activity.cancelPendingAction();
                                        activity.showMessage( activity.getString(R.string.titAccountRegisterd) );
                                    }  else if (resp.result.equals("Invalid Addresses")) {
                                        ConnectTaskFragment.accountStore.removeAccount(index);
                                        activity.cancelPendingAction();
                                        activity.showMessage( activity.getString(R.string.wrongEmailFormat) );
                                    } else {
                                        // errore continua
                                        activity.cancelPendingAction();
                                        activity.showMessage( resp.result );
                                    }
                                }
                                if (path.equals("checkotp")) {
                                    if (resp.result.equals("OK")) {
                                        // Resetting the counter gives a later OTP round its one
                                        // retry again.
                                        ConnectTaskFragment.accountStore.accounts.get(index).otpError = 0;

                                        ConnectTaskFragment.accountStore.accounts.get(index).accid = resp.accid;
                                        ConnectTaskFragment.accountStore.saveAccountData();
                                        // verify is sent only when a network is available. Either
                                        // way, the success toast is shown and the wait ends here;
                                        // the verify reply ends its own wait later.
                                        if( NetworkUtils.isNetworkAvailable(activity) ) {
                                            alarmHandler.sendVerify(resp.accid, index);
                                        }
                                        else {
                                            Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
                                        }
                                        AppToast.makeText(activity, activity.getString(R.string.email_register_ok), Toast.LENGTH_SHORT).show();
                                        activity.cancelPendingAction();
                                    } else if (resp.result.equals("otp_invalid")) {
                                        // richiedi subito l'altro onetime
                                        if (ConnectTaskFragment.accountStore.accounts.get(index).otpError != 1) {
                                            ConnectTaskFragment.accountStore.accounts.get(index).otpError = 1;
                                            activity.showMessage( activity.getString(R.string.otp_verification_fail2) );
                                            showOtpDialog(alarmHandler, role, activity, ConnectTaskFragment.accountStore.accounts.get(index).email, null, index);
                                        } else {
                                            // ho sbagliato due volte ricomincia tutto perche accountStore è stato invalidato
                                            ConnectTaskFragment.accountStore.removeAccount(index);
                                            activity.cancelPendingAction();
                                            activity.showMessage(  activity.getString(R.string.otp_verification_fail) );
                                        }
                                    } else if (resp.result.equals("otp_expired")) {
                                        // An expired code gets no retry: the account is removed at
                                        // once.
                                        ConnectTaskFragment.accountStore.removeAccount(index);
                                        activity.cancelPendingAction();
                                        activity.showMessage(  activity.getString(R.string.otp_verification_expired) );
                                    } else {
                                        // errore continua
                                        ConnectTaskFragment.accountStore.removeAccount(index);
                                        activity.cancelPendingAction();
                                        activity.showMessage( resp.result);
                                    }
                                }
                                if (path.equals("gettoken")) {
                                    // An "OK" reply must carry a non-null token, because isEmpty
                                    // is called on it. A token and its expiry are stored only in
                                    // memory here, and the device list is loaded at once.
                                    if (resp.result.equals("OK") && !resp.token.isEmpty()) {
                                        ConnectTaskFragment.accountStore.accounts.get(index).token = resp.token;
                                        ConnectTaskFragment.accountStore.accounts.get(index).token_expire = resp.token_expire;
                                        ConnectTaskFragment.accountStore.selectVideoDeviceList(index);
                                    } else if (resp.result.equals("accid_not_found")) {
                                        // Clears the account at index and moves the store on to
                                        // the next account.
                                        ConnectTaskFragment.accountStore.resetAccount(index);
                                        ConnectTaskFragment.accountStore.processNextAccount();
                                        Toast.makeText(activity, R.string.accid_access_fail, Toast.LENGTH_LONG).show();
                                    } else {
                                        // Other answers only show their text; processNextAccount
                                        // is not called on this path.
                                        activity.showMessage( resp.result );
                                    }
                                }
                                if (path.equals("verify")) {
                                    // cancella worklist e onsite
                                    ConnectTaskFragment.accountStore.accounts.get(index).onSite = null;
                                    if (ConnectTaskFragment.accountStore.accounts.get(index).workList != null)
                                        ConnectTaskFragment.accountStore.accounts.get(index).workList.clear();
                                    else
                                        ConnectTaskFragment.accountStore.accounts.get(index).workList = new ArrayList<>();

                                    if (resp.result.equals("accid_not_found")) {
                                        ConnectTaskFragment.accountStore.resetAccount(index);
                                        ConnectTaskFragment.accountStore.processNextAccount();
                                        Toast.makeText(activity, R.string.accid_access_fail, Toast.LENGTH_LONG).show();
                                    } else if (resp.result.equals("pending")) {
                                        ConnectTaskFragment.accountStore.accounts.get(index).status = "pending";
                                        ConnectTaskFragment.accountStore.accounts.get(index).isAdduser = 0;
                                        ConnectTaskFragment.accountStore.accounts.get(index).isAddcam = 0;
                                        ConnectTaskFragment.accountStore.processNextAccount();
                                    } else if (resp.result.equals("OK")) {
                                        ConnectTaskFragment.accountStore.accounts.get(index).workList.clear();
                                        ConnectTaskFragment.accountStore.accounts.get(index).onSite = null;
                                        ConnectTaskFragment.accountStore.accounts.get(index).listrev = resp.listrev;
                                        ConnectTaskFragment.accountStore.accounts.get(index).isAdduser = resp.adduser ? 1 : 0;
                                        ConnectTaskFragment.accountStore.accounts.get(index).isAddcam = resp.addcam ? 1 : 0;
                                        ConnectTaskFragment.accountStore.accounts.get(index).status = "OK";
                                    } else if (resp.result.equals("suspended")) {
                                        ConnectTaskFragment.accountStore.accounts.get(index).isAdduser = resp.adduser ? 1 : 0;
                                        ConnectTaskFragment.accountStore.accounts.get(index).isAddcam = resp.addcam ? 1 : 0;
                                        ConnectTaskFragment.accountStore.accounts.get(index).status = "suspended";
                                    } else if (resp.result.equals("support")) {
                                        if (resp.worklist != null) {
                                            ConnectTaskFragment.accountStore.accounts.get(index).workList.clear();
                                            ConnectTaskFragment.accountStore.accounts.get(index).workList.addAll(resp.worklist);
                                        }
                                        ConnectTaskFragment.accountStore.accounts.get(index).onSite = resp.onsite;
                                        ConnectTaskFragment.accountStore.accounts.get(index).isAdduser = 0;
                                        ConnectTaskFragment.accountStore.accounts.get(index).isAddcam = 1;
                                        ConnectTaskFragment.accountStore.accounts.get(index).status = "OK";
                                    }

                                    if (selectAccount != null && selectAccount.isVisible())
                                        selectAccount.refreshAccountPrefs();

                                    // The wait ends before any token request, so a gettoken that
                                    // follows runs without it.
                                    activity.cancelPendingAction();
                                    if (resp.result.equals("OK") ||
                                            resp.result.equals("support") ||
                                            resp.result.equals("onsite") ||
                                            resp.result.equals("suspended"))
                                    {
                                        // verifica i miei time expire e richiedi il token a keymaster se scade 5'
                                        if (ConnectTaskFragment.accountStore.accounts.get(index).token_expire > 0) {
                                            long timeNowSec = System.currentTimeMillis() / 1000;
                                            long deltaTime = ConnectTaskFragment.accountStore.accounts.get(index).token_expire - timeNowSec;

                                            if (deltaTime >= 300) {
                                                ConnectTaskFragment.accountStore.selectVideoDeviceList(index);
                                            } else {
                                                if( NetworkUtils.isNetworkAvailable(activity) ) {
                                                    alarmHandler.sendGetToken(ConnectTaskFragment.accountStore.accounts.get(index).accid, index);
                                                }
                                                else {
                                                    activity.showMessage( activity.getString(R.string.noInternetConnection) );
                                                }
                                            }
                                        } else {
                                            // With no stored expiry, a token is always requested
                                            // when online.
                                            if( NetworkUtils.isNetworkAvailable(activity) ) {
                                                alarmHandler.sendGetToken(ConnectTaskFragment.accountStore.accounts.get(index).accid, index);
                                            }
                                            else {
                                                activity.showMessage( activity.getString(R.string.noInternetConnection) );
                                            }
                                        }
                                    }
                                }
                                // Only reports the outcome. It changes no account and does not end
                                // a pending wait, and any other result, success included, is shown
                                // as raw text.
                                if (path.equals("getlic")) {
                                    if (resp.result.equals("accid_not_found")) {
                                        Toast.makeText(activity, R.string.sn_verification_fail2, Toast.LENGTH_LONG).show();
                                    }
                                    else if (resp.result.equals("devicesn_invalid") || resp.result.equals("devicesn_not_found")) {
                                        Toast.makeText(activity, R.string.sn_verification_fail, Toast.LENGTH_LONG).show();
                                    }
                                    else {
                                        AppToast.makeText(activity, resp.result, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * confirm is forwarded as the accid of the OTP check. On OK, activity is cast to MainActivity,
     * so it must be one.
     */
    public static void showOtpDialog(AlarmHandler alarmHandler,String role, Activity activity, String email, String confirm, int index) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setMessage(R.string.otpMail);

        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        FrameLayout container = new FrameLayout(activity);
        // These padding values are raw pixels, not density-scaled.
        container.setPaddingRelative(60,15,60,0);
        container.addView(input);
        alert.setView(container);

        alert.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Keeps only digits; for example "12 34-56" becomes "123456". Input with no digits
                // sends an empty code.
                String code = input.getText().toString().replaceAll("[^\\d]", "");
                if( NetworkUtils.isNetworkAvailable(activity) ) {
                    ((MainActivity) activity).startPendingAction();
                    alarmHandler.sendCheckOtp(code, role, email, confirm, index);
                }
                else {
                    Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
                }
            }
        });

        alert.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // A tenant keeps its account and only loses the installer e-mail set by
                // sendRegisterByInstaller; any other role removes the account and refreshes the
                // views.
                if( role.equals("tenant") ) {
                    ConnectTaskFragment.accountStore.accounts.get(index).emailByInstaller = "";
                }
                else {
                    ConnectTaskFragment.accountStore.removeAccount(index);
                    ConnectTaskFragment.accountStore.refreshViews();
                }
            }
        });
        Dialog d = alert.create();
        // Only taps outside the dialog are blocked. The back key can still dismiss it, and then
        // neither button's code runs.
        d.setCanceledOnTouchOutside(false);
        d.show();
    }

    /**
     * Unlike the list, token and verify requests, this one does not skip an empty accid.
     */
    public void sendClientAuth(String accid, String sn, int index, boolean authorized) {
        RequestMessage request = new RequestMessage();
        request.accid = accid;
        request.clientid = sn;
        request.authorized = authorized;

        String reqToSend = request.toJsonText();

        // These requests carry an empty role, which handleResponse receives back unchanged.
        KeymasterTask task = new KeymasterTask(reqToSend, "", "clientauth", index, callback);

        // AsyncTask.execute runs tasks one after another on a shared background thread, so
        // requests are sent in the order they are started.
        task.execute((Void) null);
    }

    /**
     * An empty accid sends nothing and reports nothing, while a null accid throws here.
     */
    public void sendClientList(String accid, int index) {
        if( accid.isEmpty() )
            return;

        RequestMessage request = new RequestMessage();
        request.accid = accid;

        String reqToSend = request.toJsonText();

        KeymasterTask task = new KeymasterTask(reqToSend, "", "clientlist", index, callback);

        task.execute((Void) null);
    }

    /**
     * Returns silently on an empty accid. Otherwise the reply comes back with path "gettoken",
     * which stores the token and loads the device list.
     */
    public void sendGetToken(String accid, int index) {
        if( accid.isEmpty() )
            return;

        RequestMessage request = new RequestMessage();
        request.accid = accid;

        String reqToSend = request.toJsonText();

        KeymasterTask task = new KeymasterTask(reqToSend, "", "gettoken", index, callback);

        task.execute((Void) null);
    }

    /**
     * url is appended after "maintenance/"; for example, "x" posts to keymasterUrl followed by
     * "maintenance/x".
     */
    public void sendMaintenance(String accid, String vigEmail,String cliEmail, String url, int index) {
        RequestMessage request = new RequestMessage();
        request.accid = accid;
        request.vigEmail = vigEmail;
        request.cliEmail = cliEmail;
        String reqToSend = request.toJsonText();

        KeymasterTask task = new KeymasterTask(reqToSend,
                "", "maintenance/" + url, index, callback);

        task.execute((Void) null);
    }

    /**
     * Any older entries with this e-mail are removed first, so the address appears once. The new
     * entry starts with no rights, an empty status and listrev -1.
     */
    public void sendRegisterEmail(String email, String role ){
        ConnectTaskFragment.accountStore.removeAccountsByEmail(email);

        EmailVideo account = new EmailVideo();
        account.isAddcam = 0;
        account.isAdduser = 0;
        account.status = "";
        account.listrev = -1;
        account.otpError = 0;
        account.email = email;
        account.workList = new ArrayList<>();

        // The account is added before the request, so that index size()-1 already points at it
        // when the answer arrives.
        ConnectTaskFragment.accountStore.accounts.add(account);

        RequestMessage request = new RequestMessage();
        // accid vuoto vuol dire che devo verificare l'email
        request.email = email;
        request.descr =  NetworkUtils.getDeviceDescription();
        request.role = role;

        String reqToSend = request.toJsonText();

        KeymasterTask task = new KeymasterTask(reqToSend, role, "register",
                ConnectTaskFragment.accountStore.accounts.size()-1, callback);
        task.execute((Void) null);
    }

    /**
     * Works on the existing account at index and sends its accid, the installer's address and the
     * address being registered.
     */
    public void sendRegisterByInstaller(String installerEmail,String emailByInstaller, String role, int index) {
        ConnectTaskFragment.accountStore.accounts.get(index).otpError = 0;
        // lo imposto subito se va male sn.store la stringa vuota
        ConnectTaskFragment.accountStore.accounts.get(index).emailByInstaller = emailByInstaller;

        RequestMessage request = new RequestMessage();
        request.accid = ConnectTaskFragment.accountStore.accounts.get(index).accid;
        request.email = emailByInstaller;
        request.vigEmail = installerEmail;
        request.role = role;

        String reqToSend = request.toJsonText();

        KeymasterTask task = new KeymasterTask(reqToSend, role, "register", index, callback);
        task.execute((Void) null);
    }

    /**
     * The reply is handled under path "checkotp", where index selects the account whose otpError
     * and accid are updated.
     */
    public void sendCheckOtp(String otp, String role,  String clientEmail, String accid,int index) {
        RequestMessage request = new RequestMessage();
        request.otp = otp;
        request.email = clientEmail;
        request.accid = accid;
        String signInReq = request.toJsonText();

        KeymasterTask signInTask = new KeymasterTask(signInReq, role, "checkotp", index, callback);
        signInTask.execute((Void) null);
    }

    /**
     * The reply is routed under path "unregister", which has no branch in handleResponse.
     */
    public void sendUnregister(String accid, int index) {
        RequestMessage request = new RequestMessage();
        request.accid = accid;
        String signInReq = request.toJsonText();

        KeymasterTask signInTask = new KeymasterTask(signInReq, "", "unregister", index, callback);
        signInTask.execute((Void) null);
    }

    /**
     * Returns on an empty accid. The reply resets the account's work list and rights, then may
     * chain a token request.
     */
    public void sendVerify(String accid, int index) {
        if( accid.isEmpty() )
            return;
        RequestMessage request = new RequestMessage();
        request.accid = accid;
        String signInReq = request.toJsonText();
        KeymasterTask signInTask = new KeymasterTask(signInReq, "", "verify", index, callback);
        signInTask.execute((Void) null);
    }

    /**
     * This posts one JSON request to the path given and always reports back through the callback.
     * An IOException is turned into a null result with the exception's description as the error.
     */
    public class KeymasterTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Index and role are not used by the request itself; they are passed back so that the
         * reply can be matched to its account.
         */
        int index;
        private String path;
        private String role;
        private final String url;
        private final String requestBody;
        private KeymasterCallback callback;

        KeymasterTask( String request, String role, String path, int index, KeymasterCallback callback ) {
            this.index = index;
            this.path = path;
            this.role = role;
            // The full address is fixed here, so later changes to keymasterUrl do not affect this
            // task.
            this.url = keymasterUrl + path;
            this.requestBody = request;
            this.callback = callback;
        }

        /**
         * Reads one char at a time until the end of the stream; the BufferedReader keeps each read
         * cheap. read returns UTF-16 units, so the cast keeps the text unchanged.
         */
        private String readAll(Reader rd) throws IOException {
            StringBuilder sb = new StringBuilder();
            int cp;
            while ((cp = rd.read()) != -1) {
                sb.append((char) cp);
            }
            return sb.toString();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String result = post(requestBody);
                if( callback != null )
                    callback.onResult( result, role, path, index, "");
            } catch ( IOException e ) {
                if( callback != null )
                    callback.onResult( null, role, path, index, e.toString() );
            }
            return true;
        }

        /**
         * Only a connect timeout of 2.5 seconds is set; reading uses the connection's default.
         */
        public String post(String jsonString) throws IOException {
            String response = "";
            URL obj = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) obj.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type","application/json");
            connection.setRequestProperty("Accept","application/json");
            connection.setConnectTimeout(2500);

            OutputStream os = connection.getOutputStream();
            // getBytes uses the platform default charset, which on Android is UTF-8.
            os.write(jsonString.getBytes());
            os.close();

            // For an HTTP error status, HttpURLConnection throws an IOException here, so the
            // server error reaches the callback as an error string.
            InputStream in = connection.getInputStream();

            try {
                // Decodes with the platform default charset, matching the encoding used for the
                // request.
                BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                String jsonText = readAll(rd);
                response = jsonText;

            } catch (IOException e) {
                // a body that cannot be read is a failed request
                throw e;
            } finally {
                // Closes the stream whether or not reading succeeded.
                in.close();
            }

            return response;

        }
    }

}
