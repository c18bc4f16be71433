/*
 * Builds the tabbed home screen for a connected panel. HomePagerAdapter inflates and wires each
 * page from static state in ConnectTaskFragment, chiefly imageMessage, connection, accountStore,
 * videoConfig and pendingIndex. setupHomePage renders the area buttons, a bookmark bar, the arm
 * controls and the status icons; the update methods can be re-run later with a null view to find
 * their views in the activity instead. Panel requests go out through connection.sendMessage,
 * mostly after HomeEventListener.isReady(), while navigation and progress dialogs go through the
 * host activity, which must implement that listener. Per-device flags and contact details live in
 * the SharedPreferences file "device_data_" plus the current device id.
 */
package com.syvoria.unica;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.syvoria.common.Callbacks;
import com.syvoria.common.ChildIdViewPager;
import com.syvoria.common.NetworkUtils;
import com.syvoria.common.SlidingTabLayout;
import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.PanelConfig;

import java.util.ArrayList;

import androidx.core.content.res.ResourcesCompat;

public class MainPagerFragment extends Fragment {

    /**
     * Host activity, cast in onAttach. Every navigation, progress dialog and readiness check goes
     * through it, so it must be set before any page is built.
     */
    private HomeEventListener homeListener;//listener field
    /**
     * Becomes true once registerPhoneListener has registered a call-state listener, so later calls
     * skip registration. It stays false when the API 31+ permission check fails, which lets the
     * next call try again.
     */
    private boolean phoneListening = false;
    /**
     * The area button currently drawn with a transparent background. setupHomePage picks it from
     * pendingIndex, and the area click handler replaces it with the tapped button after repainting
     * the old one black.
     */
    private Button selectedButton;
    public SlidingTabLayout tabLayout;
    /**
     * Arm and state panel below the area buttons. animateAreaPanel slides it out and back on an
     * area switch, and updateArmButtons hides it when no area is selected. setupHomePage must find
     * it before either of these runs.
     */
    private LinearLayout areaStatLayout;
    private PagerAdapter pagerAdapter;
    private ChildIdViewPager viewPager;
    private TelephonyManager telephonyManager;
    /**
     * Scroll positions kept across recreation under "pos_lv_comm" and "pos_lv_photo". onCreateView
     * restores them, or resets both to 0 when there is no saved state.
     */
    private int commPosition;
    private int photoPosition;
    /**
     * Read by saveListPositions only when non-null, to refresh photoPosition from its first
     * visible row.
     */
    private ListView listView;
    /**
     * Created in onCreateView on the thread that inflates the view. It delays the second half of
     * an area switch by 100 ms so that the switch runs after the collapse animation.
     */
    private Handler handler;
    /**
     * onCreate creates exactly one of these two listeners, chosen by SDK level.
     * registerPhoneListener uses the same API 31 test, so the listener it registers is always the
     * one that was created.
     */
    private CallStateCallback callCallback;//for android 12+
    private LegacyCallStateListener legacyCallListener;//for older android versions
    /**
     * Two-step call tracker shared with the call-state listeners. callRequested is set just before
     * the app starts a call and becomes callInProgress on the next off-hook state. callInProgress
     * is cleared on the following idle state, where the listener is also unregistered.
     */
    private boolean  callRequested = false, callInProgress = false;
    /**
     * Contact number for the last tab. It is loaded from "vigil_phone" when that page is built,
     * overwritten by editPreference on save, and read both when the call button is tapped and when
     * the call permission is granted.
     */
    private String vigilPhone;
    /**
     * Index into accountStore.accounts chosen in showAccountPicker. The nested OK handler of the
     * confirmation dialog reads it later.
     */
    private int selectedAccount;

    /**
     * Starts a programmed event only when the host reports ready; otherwise the tap is dropped
     * without feedback. sendCommand goes first, with an empty command, activeIndex 0, no
     * per-request ack, a max counter of 10000 and no callback. Then message 671 carries the event
     * index both as text and as the int argument, labelled "start". Event 3, for example, sends
     * ("3", "", 3, "start").
     */
    final void startEventProg(PanelConfig.ProgEvent prog) {
        if (homeListener.isReady()) {
            homeListener.sendCommand("", 0, false, 10000L, null);
            ConnectTaskFragment.connection.sendMessage(671, Integer.toString(prog.index),"", prog.index ,"start");
        }
    }

    /**
     * Needs a ready host. When the scenario's status equals SCENARIO_RIPOSO's numeric value, it
     * sends message 678 with the index and "0". A status equal to SCENARIO_ESECUZIONE shows a
     * toast instead, and any other status does nothing.
     */
    final void startScenario(PanelConfig.Scenario scenario) {
        //avvia scenario
        if (homeListener.isReady()) {
            if (scenario.status == PanelConfig.ScenarioState.SCENARIO_RIPOSO.getNumVal()) {
                ConnectTaskFragment.connection.sendMessage(678, String.valueOf(scenario.index), String.valueOf(0),  (scenario.index), "start");
            } else if (scenario.status == PanelConfig.ScenarioState.SCENARIO_ESECUZIONE.getNumVal()) {
                Toast.makeText(requireActivity().getApplicationContext(), R.string.comExecutingScenary, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens a one-field edit dialog for a string preference of the current device. The field is
     * prefilled with the stored value, empty when absent, and the cursor is placed at its end.
     * Saving writes the text to keyPref and copies it into the given TextView. For "vigil_phone"
     * only, it also updates vigilPhone, so the call button uses the new number at once. Cancelling
     * leaves both the preference and the view untouched.
     */
    private void editPreference(String preferenceDesc, int inputType, final TextView des, final String keyPref) {
        final String deviceData = "device_data_" + ConnectTaskFragment.idCurrDevice;
        // With device id 7 the file is "device_data_7". Every method here that touches device
        // settings builds the name the same way.
        final SharedPreferences sharedPref = getActivity().getSharedPreferences(deviceData, Context.MODE_PRIVATE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(preferenceDesc);

        final EditText editText = new EditText(getContext());
        editText.setInputType(inputType);
        editText.setText(sharedPref.getString(keyPref, ""));
        editText.setSelection(editText.getText().length());

        FrameLayout container = new FrameLayout(getContext());
        // These paddings are raw pixels, not dp, so their visual size varies with screen density.
        container.setPaddingRelative(60, 15, 60, 0);
        container.addView(editText);
        builder.setView(container);

        builder.setPositiveButton(R.string.new_config_ok_ok, null);//metto null e ri-gestisco piu' sotto
        builder.setNegativeButton(R.string.cancel, null);
        // The dialog has to be shown before its positive button can be fetched, because getButton
        // returns null until the dialog is created. The replacement listener is attached right
        // after.
        final AlertDialog dialog = builder.show();

        //ri-gestiamo al posto di positive button che chiude a prescindere
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the phone key is mirrored into a field. The name has no field and is read
                // back from preferences when the page is rebuilt.
                if(keyPref.equals("vigil_phone")) {
                    vigilPhone = editText.getText().toString();
                }
                des.setText(editText.getText().toString());
                SharedPreferences.Editor editor = getContext().getSharedPreferences(deviceData, Context.MODE_PRIVATE).edit();
                editor.putString(keyPref, editText.getText().toString());
                // commit writes synchronously, so the value is stored before the dialog closes.
                // Empty input is saved as an empty string, not removed.
                editor.commit();
                dialog.dismiss();
            }
        });

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);//mostra subito la tastiera
    }

    /**
     * Slides a view vertically by its own current height. "expand" makes the view visible first
     * and moves it from -height to 0. Any other string moves it from 0 to -height and sets it GONE
     * when the animation ends. With a height of 120 px, expand starts 120 px above the view's
     * place. A view not yet laid out has height 0, so it appears or disappears without motion.
     */
    private void animateAreaPanel(final View v, String direction) {
        Animation anim;

        if (direction.equals("expand")) {
            anim = new TranslateAnimation(0, 0, -v.getHeight(), 0);
            v.setVisibility(View.VISIBLE);

        } else {//collapse
            anim = new TranslateAnimation(0, 0, 0,  -v.getHeight());
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    v.setVisibility(View.GONE);
                }
            });
        }

        // Both directions last 100 ms, the same delay the area switch waits before expanding
        // again.
        anim.setDuration(100);
        anim.setInterpolator(new AccelerateInterpolator(0.5f));
        v.startAnimation(anim);
    }

    /**
     * Only photoPosition is refreshed. commPosition keeps whatever onCreateView restored.
     */
    private void saveListPositions() {
        //---- vengono salvati solo per photo fragment
        if(listView != null) {
            photoPosition = listView.getFirstVisiblePosition();
        }
    }

    /**
     * Linear search of imageMessage.partitions by index. Returns the first match, or null when no
     * partition has that index.
     */
    private PanelConfig.Partition findPartition(int index) {
        for (PanelConfig.Partition tempPartition : ConnectTaskFragment.imageMessage.partitions) {
            if (tempPartition.index == index) {
                return tempPartition;
            }
        }
        return null;
    }

    /**
     * Wires the images tab, where the photo row always opens the photo list. The video row becomes
     * visible, with its config and delete actions attached, only when all of these hold: the
     * stored communication type is "Cloud", the current user's type is "ADM", at least one video
     * account is online, and accountStore.selectedIndex is -1. In every other case the row is set
     * INVISIBLE and the two icons get no listeners.
     */
    private void setupImagesPage(View fragment) {
        LinearLayout btPhotos = (LinearLayout) fragment.findViewById(R.id.ll_photo);
        btPhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeListener.navigate(PageType.PHOTO_LIST, null);
            }
        });

        final ImageView deleteImage = (ImageView) fragment.findViewById(R.id.imageDelete);
        ImageView configImage = (ImageView) fragment.findViewById(R.id.imageConfig);
        final TextView videoAccountText = (TextView) fragment.findViewById(R.id.ima_video_sub);

        // Shows the master video account name. The no-account text is used when videoConfig, the
        // name, or its content is missing.
        if (ConnectTaskFragment.videoConfig != null && ConnectTaskFragment.videoConfig.master_video_account != null && !ConnectTaskFragment.videoConfig.master_video_account.isEmpty()) {
            videoAccountText.setText(ConnectTaskFragment.videoConfig.master_video_account);
        } else {
            videoAccountText.setText(R.string.titNoVideoAccount);
        }

        String deviceData = "device_data_" + ConnectTaskFragment.idCurrDevice;
        SharedPreferences sharedPref = getActivity().getSharedPreferences(deviceData, Context.MODE_PRIVATE);
        String clientType = sharedPref.getString(getString(R.string.keyCommunication), "");

        LinearLayout videoLayout = (LinearLayout) fragment.findViewById(R.id.ll_video);

        if (ConnectTaskFragment.videoConfig != null && ConnectTaskFragment.videoConfig.master_video_account != null && ConnectTaskFragment.videoConfig.master_video_account.length() > 0) {
            deleteImage.setVisibility(View.VISIBLE);//account presente: e' visibile il pulsante per cancellare
        } else {
            deleteImage.setVisibility(View.GONE);
        }

        PanelConfig.User currUser = ConnectTaskFragment.imageMessage.getCurrentUser();

        // The type is compared literally. Any other stored value, including the "" default, falls
        // through to hiding the video row.
        if (clientType != null && clientType.equals("Cloud") && currUser != null) {
            if (currUser.type != null &&  currUser.type.equals("ADM")
                    && ConnectTaskFragment.accountStore.hasOnlineAccount()
                    &&  ConnectTaskFragment.accountStore.selectedIndex == -1) {

                // A config tap has five outcomes. With a master account set: if that account is no
                // longer online, the user is offered to clear it; otherwise the device list opens
                // for its index. Without a master account: no devices gives a toast; a single
                // account with status "OK" opens index 0 directly; anything else shows the account
                // picker.
                configImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ConnectTaskFragment.videoConfig != null && ConnectTaskFragment.videoConfig.master_video_account != null && ConnectTaskFragment.videoConfig.master_video_account.length() > 0) {
                            // controllo la coerenza fra master account e gli account video disponibili
                            if (!ConnectTaskFragment.accountStore.isAccountOnline(ConnectTaskFragment.videoConfig.master_video_account)) {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                alertDialog.setMessage(R.string.video_account_differ);
                                alertDialog.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {//pressed ok
                                        // Clearing resets the video config, asks the host to
                                        // refresh the current device, and returns the delete icon
                                        // and label to the no-account state that setupImagesPage
                                        // would show on a rebuild.
                                        ConnectTaskFragment.resetVideoConfig();
                                        homeListener.refreshArea(ConnectTaskFragment.idCurrDevice);
                                        deleteImage.setVisibility(View.GONE);
                                        videoAccountText.setText(R.string.titNoVideoAccount);
                                    }
                                });
                                alertDialog.setNegativeButton(R.string.cancel, null);
                                AlertDialog alert = alertDialog.create();
                                alert.show();
                                // Stops here so the device list is not opened for an offline
                                // account. Clearing happens only if the user confirms.
                                return;
                            }

                            // indexOfAccount maps the stored name back to its position in
                            // accountStore.accounts. The device list receives that position as
                            // "selectedAccount".
                            int accountIndex = ConnectTaskFragment.accountStore.indexOfAccount(ConnectTaskFragment.videoConfig.master_video_account);
                            Bundle args = new Bundle();
                            args.putInt("selectedAccount", accountIndex);
                            homeListener.navigate(PageType.ZONE_DEVICE_VIDEO_LIST, args);
                        } else {
                            if (ConnectTaskFragment.accountStore.getAllDevices().size() == 0) {
                                Toast.makeText(getContext(), R.string.titNoVideoDevice, Toast.LENGTH_LONG).show();

                            } else if (ConnectTaskFragment.accountStore.accounts.size() == 1 && ConnectTaskFragment.accountStore.accounts.get(0).status != null && ConnectTaskFragment.accountStore.accounts.get(0).status.equals("OK")) {
                                // Exactly one account exists and its status is "OK", so the picker
                                // is skipped and index 0 opens.
                                Bundle args = new Bundle();
                                args.putInt("selectedAccount", 0);
                                homeListener.navigate(PageType.ZONE_DEVICE_VIDEO_LIST, args);

                            } else {
                                showAccountPicker();
                            }
                        }
                    }
                });


                deleteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        // The title names the account being removed. The delete icon is visible
                        // only when that name is non-empty.
                        alertDialog.setTitle(ConnectTaskFragment.videoConfig.master_video_account);
                        alertDialog.setMessage(R.string.titVideoAccountRemove);
                        alertDialog.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {//pressed ok
                                ConnectTaskFragment.resetVideoConfig();
                                homeListener.refreshArea(ConnectTaskFragment.idCurrDevice);
                                deleteImage.setVisibility(View.GONE);
                                videoAccountText.setText(R.string.titNoVideoAccount);
                            }
                        });
                        alertDialog.setNegativeButton(R.string.cancel, null);
                        AlertDialog alert = alertDialog.create();
                        alert.show();
                    }
                });

                videoLayout.setVisibility(View.VISIBLE);
                // This return skips the INVISIBLE fallback below, which handles every case where
                // the conditions above fail.
                return;
            }
        }

        // INVISIBLE, not GONE, so the row keeps its space in the layout.
        videoLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Registers for call-state changes at most once. On API 31 and up it needs READ_PHONE_STATE;
     * without that permission it returns before setting phoneListening, so call tracking is
     * skipped and a later call tries again. Older versions use PhoneStateListener with
     * LISTEN_CALL_STATE. Both callers set callRequested right after this and then start the call.
     */
    private void registerPhoneListener() {
        if (!phoneListening) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {//31
                // Android 12 e successivi (API >= 31)
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // The main executor delivers state changes on the UI thread, the same thread that
                // sets callRequested.
                telephonyManager.registerTelephonyCallback(getActivity().getMainExecutor(), callCallback);//per API 31+

            } else {// versioni precedenti
                telephonyManager.listen(legacyCallListener, PhoneStateListener.LISTEN_CALL_STATE);
            }

            phoneListening = true;
        }
    }

    /**
     * Wires the history tab, where each entry reloads the event history with message 810. The
     * complete entry sends ("C", "9", 9, "all"), the system entry sends ("S", "9", 9, "system"),
     * and an area entry puts its index in both string slots. Every request needs a ready host.
     * Each one shows an indeterminate wait dialog, clears the cached history, and resets
     * loadedFlag and connectingFlag. pendingCount becomes 0 for protocol version 10 and 9 for any
     * other version.
     */
    private void setupHistoryPage(View fragment) {
        TextView historyComplete = (TextView) fragment.findViewById(R.id.history_complete);
        historyComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (homeListener.isReady()) {
                    String msg = getString(R.string.waitData);
                    homeListener.showProgress(msg, 0, true);
                    ConnectTaskFragment.imageMessage.history.clear();
                    ConnectTaskFragment.loadedFlag = false;
                    ConnectTaskFragment.connectingFlag = false;

                    if (ConnectTaskFragment.connection.protocolVersion == 10) {
                        ConnectTaskFragment.pendingCount = 0;
                    } else {
                        ConnectTaskFragment.pendingCount = 9;
                    }
                    ConnectTaskFragment.connection.sendMessage(810, "C", String.valueOf(9), 9, "all");
                }
            }
        });

        TextView historySystem = (TextView) fragment.findViewById(R.id.history_system);
        historySystem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (homeListener.isReady()) {
                    String msg = getString(R.string.waitData);
                    homeListener.showProgress(msg, 0, true);

                    ConnectTaskFragment.loadedFlag = false;
                    ConnectTaskFragment.connectingFlag = false;
                    if (ConnectTaskFragment.connection.protocolVersion == 10) {
                        ConnectTaskFragment.pendingCount = 0;
                    } else {
                        ConnectTaskFragment.pendingCount = 9;
                    }
                    ConnectTaskFragment.imageMessage.history.clear();
                    ConnectTaskFragment.connection.sendMessage(810, "S", String.valueOf(9), 9, "system");
                }
            }
        });

        // One entry per access partition, found by the resource name "history_area<index>" plus a
        // companion "history_area<index>d". The first partition with no matching text view ends
        // the whole method, so later partitions stay unwired. For example, with access partitions
        // 1, 2 and 9 and no history_area9 view, only 1 and 2 get entries. The companion is
        // expected to exist whenever the text view does.
        for (PanelConfig.Partition p: getAccessPartitions()) {
            String idName = "history_area" + p.index;
            int resID = NetworkUtils.getResourceId(getActivity(), idName, "id");
            final TextView areaText = (TextView) fragment.findViewById(resID);
            if (areaText == null) {
                return;
            }

            idName = "history_area" + p.index + "d";
            resID = NetworkUtils.getResourceId(getActivity(), idName, "id");
            final View areaDesc = fragment.findViewById(resID);

            areaText.setVisibility(View.VISIBLE);
            areaDesc.setVisibility(View.VISIBLE);

            areaText.setText(p.desc);
            // The index is stored as an Integer tag and cast back in the click handler, so the tag
            // must stay an Integer.
            areaText.setTag(p.index);

            areaText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (homeListener.isReady()) {
                        String msg = getString(R.string.waitData);
                        homeListener.showProgress(msg, 0, true);

                        ConnectTaskFragment.loadedFlag = false;
                        ConnectTaskFragment.connectingFlag = false;

                        if (ConnectTaskFragment.connection.protocolVersion == 10) {
                            ConnectTaskFragment.pendingCount = 0;
                        } else {
                            ConnectTaskFragment.pendingCount = 9;
                        }

                        String commandParam = Integer.toString((Integer) v.getTag());
                        ConnectTaskFragment.imageMessage.history.clear();
                        ConnectTaskFragment.connection.sendMessage(810, commandParam, String.valueOf(9), 9, commandParam);
                    }
                }
            });
        }
    }

    /**
     * Shows a single-choice dialog listing the emails of accounts whose status is "OK" and whose
     * isAddcam is 0 or isAdduser is 1. Picking one opens a second dialog naming it. That dialog's
     * OK opens the video device list for the account, stores its email as master_video_account,
     * and asks the host to refresh the current device. This method uses the framework AlertDialog,
     * while the rest of the class uses the AppCompat one.
     */
    private void showAccountPicker() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
        builder.setTitle(R.string.video_plant_selection);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.select_dialog_singlechoice);


        //qui passare per lista impianti nella lista video
        for (EmailVideo ev : ConnectTaskFragment.accountStore.accounts) {
            if ((ev.isAddcam == 0 || ev.isAdduser == 1) && ev.status.equals("OK")) {
                arrayAdapter.add(ev.email);
            }
        }

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                String account = arrayAdapter.getItem(which);
                // The adapter position is mapped back to an index in accountStore.accounts, because
                // the filtering makes the two differ.
                selectedAccount = ConnectTaskFragment.accountStore.indexOfAccount(account);

                android.app.AlertDialog.Builder builderInner = new android.app.AlertDialog.Builder(getContext());
                builderInner.setMessage(account);
                builderInner.setTitle(R.string.account_selected);

                builderInner.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Bundle args = new Bundle();
                        args.putInt("selectedAccount", selectedAccount);
                        homeListener.navigate(PageType.ZONE_DEVICE_VIDEO_LIST, args);
                        // The email is read from accounts at selectedAccount, which indexOfAccount
                        // resolved from the picked email. It therefore matches the name shown in
                        // this dialog as long as the list is unchanged.
                        ConnectTaskFragment.videoConfig.master_video_account = ConnectTaskFragment.accountStore.accounts.get(selectedAccount).email;
                        homeListener.refreshArea(ConnectTaskFragment.idCurrDevice);
                    }
                });
                builderInner.show();
            }
        });

        builder.show();
    }

    /**
     * Returns the partitions the current user may use: index above 0 and access exactly 1, with a
     * null access excluded. Order follows imageMessage.partitions, and a fresh list is built on
     * each call. Partition 0 is never included, so updateArmButtons checks it on its own for
     * memory alarms.
     */
    ArrayList<PanelConfig.Partition> getAccessPartitions() {
        ArrayList<PanelConfig.Partition> tmp = new ArrayList<>();
        for (PanelConfig.Partition partition : ConnectTaskFragment.imageMessage.partitions) {
            if (partition.index > 0 && partition.access != null && partition.access == 1) {
                tmp.add(partition);
            }
        }

        return tmp;
    }

    public PagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    public ChildIdViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Wires the commands tab, where each of five entries opens its list page. An entry and its
     * divider are hidden when the backing list in imageMessage is null or empty. The click
     * listener is attached in either case.
     */
    public void setupCommandsPage(View fragment) {
        final TextView outputs = (TextView) fragment.findViewById(R.id.cmd_outputs);
        outputs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                homeListener.navigate(PageType.OUTPUTS_LIST, null);
            }
        });
        if (ConnectTaskFragment.imageMessage.outputs == null || ConnectTaskFragment.imageMessage.outputs.size() == 0) {
            outputs.setVisibility(View.GONE);
            fragment.findViewById(R.id.cmd_div_out).setVisibility(View.GONE);
        }


        final TextView scenarios = (TextView) fragment.findViewById(R.id.cmd_scenarios);
        scenarios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                homeListener.navigate(PageType.SCENARIOS_LIST, null);
            }
        });
        if (ConnectTaskFragment.imageMessage.scenarios == null || ConnectTaskFragment.imageMessage.scenarios.size() == 0) {
            scenarios.setVisibility(View.GONE);
            fragment.findViewById(R.id.cmd_div_sce).setVisibility(View.GONE);
        }

        final TextView eventProg = (TextView) fragment.findViewById(R.id.cmd_eve_prog);
        eventProg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                homeListener.navigate(PageType.EV_PROG_LIST, null);
            }
        });
        if (ConnectTaskFragment.imageMessage.progEvents == null || ConnectTaskFragment.imageMessage.progEvents.size() == 0) {
            eventProg.setVisibility(View.GONE);
            fragment.findViewById(R.id.cmd_div_eve).setVisibility(View.GONE);
        }

        final TextView motors = (TextView) fragment.findViewById(R.id.cmd_motors);
        motors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                homeListener.navigate(PageType.MOTORS_LIST, null);
            }
        });
        if (ConnectTaskFragment.imageMessage.motors == null || ConnectTaskFragment.imageMessage.motors.size() == 0) {
            motors.setVisibility(View.GONE);
            fragment.findViewById(R.id.cmd_div_motors).setVisibility(View.GONE);
        }

        final TextView smoke = (TextView) fragment.findViewById(R.id.cmd_smoke);
        smoke.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                homeListener.navigate(PageType.SMOKE_GEN_LIST, null);
            }
        });
        if (ConnectTaskFragment.imageMessage.smokeDev == null || ConnectTaskFragment.imageMessage.smokeDev.size() == 0) {
            smoke.setVisibility(View.GONE);
            fragment.findViewById(R.id.cmd_div_smoke).setVisibility(View.GONE);
        }
    }

    /**
     * Reads the confirmation flag for a scenario or event program from the current device's
     * preferences. The key is a prefix plus the index; for example, EVPROG with index 3 reads
     * "AlertEventProg3". A missing key means false. Any other object type returns false without
     * reading preferences. requireActivity throws when the fragment is detached.
     */
    public boolean isAlertEnabled(PanelConfig.ObjectType objectType, int index) {
        String deviceData = "device_data_" + ConnectTaskFragment.idCurrDevice;
        SharedPreferences sharedPref = requireActivity().getSharedPreferences(deviceData, Context.MODE_PRIVATE);

        String key = null;
        switch (objectType) {
            case SCENARIO:
                key = "AlertScenary";
                break;

            case EVPROG:
                key = "AlertEventProg";
                break;

            default:
                return false;
        }

        return sharedPref.getBoolean(key+index, false);
    }
    /**
     * Uses the same key scheme with "BookmarkScenary" or "BookmarkEventProg". setupHomePage calls
     * it for each scenario and event to decide which ones get a shortcut button.
     */
    public boolean isBookmarked(PanelConfig.ObjectType objectType, int index) {
        String deviceData = "device_data_" + ConnectTaskFragment.idCurrDevice;
        SharedPreferences sharedPref = requireActivity().getSharedPreferences(deviceData, Context.MODE_PRIVATE);

        String key = null;
        switch (objectType) {
            case SCENARIO:
                key = "BookmarkScenary";
                break;

            case EVPROG:
                key = "BookmarkEventProg";
                break;

            default:
                return false;
        }
        return sharedPref.getBoolean(key + index, false);
    }

    /**
     * Writes under the same key that isAlertEnabled reads. apply saves to disk asynchronously, but
     * the next read already sees the new value. Object types other than SCENARIO and EVPROG are
     * ignored.
     */
    public void setAlertEnabled(PanelConfig.ObjectType objectType, int index, boolean enable) {
        String deviceData = "device_data_" + ConnectTaskFragment.idCurrDevice;
        SharedPreferences sharedPref = requireActivity().getSharedPreferences(deviceData, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPref.edit();

        String key = null;
        switch (objectType) {
            case SCENARIO:
                key = "AlertScenary";
                break;

            case EVPROG:
                key = "AlertEventProg";
                break;

            default:
                return;
        }

        edit.putBoolean(key + index, enable);
        edit.apply();
    }
    /**
     * Bookmark counterpart of setAlertEnabled. The bookmark bar shows the change only when the
     * home page is built again.
     */
    public void setBookmarked(PanelConfig.ObjectType objectType, int index, boolean enable) {
        String deviceData = "device_data_" + ConnectTaskFragment.idCurrDevice;
        SharedPreferences sharedPref = requireActivity().getSharedPreferences(deviceData, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPref.edit();

        String key = null;
        switch (objectType) {
            case SCENARIO:
                key = "BookmarkScenary";
                break;

            case EVPROG:
                key = "BookmarkEventProg";
                break;

            default:
                return;
        }

        edit.putBoolean(key + index, enable);
        edit.apply();
    }

    /**
     * Shows and wires one button per access partition. Each button is found by the resource name
     * "idArea<index>", with an "idArea<index>d" companion, in fragmentView or, when that is null,
     * in the activity. The first missing button ends the method, and a detached fragment does
     * nothing. The selected area is drawn transparent and the others black.
     */
    public void updateAreaButtons(View fragmentView) {
        if (getActivity() == null) {
            return;
        }

        for (PanelConfig.Partition p: getAccessPartitions()) {
            if (p.index > 0) {

                String str = "idArea" + p.index;
                int resID = NetworkUtils.getResourceId(getActivity(), str, "id");
                Button areaButton;

                if (fragmentView == null) {
                    areaButton = getActivity().findViewById(resID);
                } else {
                    areaButton = fragmentView.findViewById(resID);
                }

                if (areaButton == null) {
                    return;
                }

                str = "idArea" + p.index + "d";
                int resID2 = NetworkUtils.getResourceId(getActivity(), str, "id");
                View areaDesc;
                if (fragmentView == null) {
                    areaDesc = getActivity().findViewById(resID2);

                } else {
                    areaDesc = fragmentView.findViewById(resID2);
                }

                // Checked on every iteration, but only the first partition finds -1. With access
                // partitions 2 and 5 and pendingIndex at -1, area 2 becomes selected.
                if (ConnectTaskFragment.pendingIndex == -1) {
                    ConnectTaskFragment.pendingIndex = p.index;
                }

                areaButton.setVisibility(View.VISIBLE);
                areaButton.setText(new StringBuilder().append(" ").append(p.desc).append(" ").toString());
                areaDesc.setVisibility(View.VISIBLE);

                if (p.index == ConnectTaskFragment.pendingIndex) {
                    areaButton.setBackgroundColor(Color.TRANSPARENT);

                } else {
                    areaButton.setBackgroundColor(getResources().getColor(R.color.background_black_color));
                }

                areaButton.setTag(p.index);
                areaButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    final public void onClick(View v) {
                        final Button clickedButton = (Button) v;
                        final int index = (Integer) clickedButton.getTag();
                        // Tapping the already selected area does nothing. Otherwise the highlights
                        // swap at once and the panel collapses. 100 ms later, matching the
                        // animation length, pendingIndex moves to the new area, the arm buttons
                        // are redrawn through the activity lookup (null view), and the panel
                        // expands. Until that delay ends, pendingIndex still holds the old area.
                        if (ConnectTaskFragment.pendingIndex != index) {
                            animateAreaPanel(areaStatLayout, "collapse");

                            clickedButton.setBackgroundColor(Color.TRANSPARENT);
                            // setupHomePage set selectedButton from pendingIndex, so it is the
                            // button that was highlighted before this tap.
                            selectedButton.setBackgroundColor(getResources().getColor(R.color.background_black_color));
                            selectedButton = clickedButton;

                            Runnable mAction = new Runnable() {
                                public void run() {
                                    ConnectTaskFragment.pendingIndex = index;
                                    updateArmButtons(null, ConnectTaskFragment.pendingIndex);
                                    animateAreaPanel(areaStatLayout, "expand");
                                }
                            };

                            handler.postDelayed(mAction, 100);
                        }
                    }
                });
            }
        }
    }

    /**
     * Icon lookup pattern shared by the status updaters: search fragmentView when given, else the
     * activity, and stop when detached or when the view is absent. A clientConn of 0 hides the
     * icon, 1 shows it, and any other value leaves its visibility unchanged.
     */
    public void updateConnectionIcon(View fragmentView) {
        if (getActivity() == null) {
            return;
        }
        ImageView connectionIcon;
        if (fragmentView == null) {
            connectionIcon = getActivity().findViewById(R.id.homeStatusConnection);
        } else {
            connectionIcon = fragmentView.findViewById(R.id.homeStatusConnection);
        }
        if (connectionIcon == null) {
            return;
        }
        switch (ConnectTaskFragment.imageMessage.system.clientConn) {
            case 0:
                connectionIcon.setVisibility(View.GONE);
                return;
            case 1:
                connectionIcon.setVisibility(View.VISIBLE);
                return;
            default:
                return;
        }
    }

    /**
     * Same pattern, driven by system.disabledDev.
     */
    public void updateDisabledZonesIcon(View fragmentView) {
        if (getActivity() == null) {
            return;
        }
        ImageView zonesIcon;
        if (fragmentView == null) {
            zonesIcon = getActivity().findViewById(R.id.homeStatusDisabledZones);
        } else {
            zonesIcon = fragmentView.findViewById(R.id.homeStatusDisabledZones);
        }
        if (zonesIcon == null) {
            return;
        }
        switch (ConnectTaskFragment.imageMessage.system.disabledDev) {
            case 0:
                zonesIcon.setVisibility(View.GONE);
                return;
            case 1:
                zonesIcon.setVisibility(View.VISIBLE);
                return;
            default:
                return;
        }
    }

    /**
     * Builds the home tab. areaStatLayout is found first because the area click handlers and
     * updateArmButtons use it. updateAreaButtons may choose the initial area, so selectedButton is
     * resolved from pendingIndex only afterwards. The bookmark bar is filled next. Then the arm
     * buttons and every status icon are refreshed against this view, since the adapter has not yet
     * added it to the activity.
     */
    void setupHomePage(View fragmentView) {
        areaStatLayout = (LinearLayout) fragmentView.findViewById(R.id.layout_area_stat);

        updateAreaButtons(fragmentView);

        // With a negative pendingIndex, selectedButton keeps its previous value.
        if (ConnectTaskFragment.pendingIndex >= 0) {
            String str = "idArea" + ConnectTaskFragment.pendingIndex;
            int resID = NetworkUtils.getResourceId(getActivity(), str, "id");
            selectedButton = fragmentView.findViewById(resID);
        }

        // Creo la barra dei bookmarks scenari/eventi
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Four buttons fit across the width after subtracting 95 px. On a 1080 px display each is
        // (1080 - 95) / 4 = 246 px wide, plus the 20 px right margin set below.
        int buttonWidth = (displayMetrics.widthPixels - 95) / 4;

        LinearLayout ll;
        ll = (LinearLayout) fragmentView.findViewById(R.id.scenarios_bar);


        // Bookmarked scenarios come first, then bookmarked event programs, each in list order.
        // Items that are not bookmarked get no button.
        if (ll != null) {
            PanelConfig.Scenario scen;
            for(int count=0; count<ConnectTaskFragment.imageMessage.scenarios.size(); count++) {
                scen = ConnectTaskFragment.imageMessage.scenarios.get(count);
                if(isBookmarked(PanelConfig.ObjectType.SCENARIO,scen.index)) {
                    Button button = new Button(getContext());
                    button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_scenario_generico_sel, 0, 0);
                    ViewGroup.MarginLayoutParams mlp = new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                    mlp.setMargins(0, 0, 20, 0);
                    button.setLayoutParams(mlp);
                    button.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_background_selector, null));
                    button.setTransformationMethod(null);
                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        button.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
                    }
                    button.setEllipsize(TextUtils.TruncateAt.END);
                    button.setSingleLine();

                    button.setText(scen.desc);

                    // The tag carries the whole scenario. ScenarioClickListener handles the tap
                    // and asks for confirmation when the scenario's alert flag is set.
                    button.setTag(scen);//passo intero scenario

                    button.setOnClickListener(new ScenarioClickListener(this, scen));

                    ll.addView(button);

                }
            }

            ArrayList<PanelConfig.ProgEvent> progEvents = ConnectTaskFragment.imageMessage.progEvents;
            PanelConfig.ProgEvent progEvent;
            for(int count=0; count<progEvents.size(); count++) {
                progEvent = progEvents.get(count);
                if(isBookmarked(PanelConfig.ObjectType.EVPROG,progEvent.index)) {
                    Button button = new Button(getContext());
                    button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_eveprog_item, 0, 0);
                    ViewGroup.MarginLayoutParams mlp = new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                    mlp.setMargins(0, 0, 20, 0);
                    button.setLayoutParams(mlp);
                    button.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_background_selector, null));
                    button.setTransformationMethod(null);
                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        button.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
                    }
                    button.setEllipsize(TextUtils.TruncateAt.END);
                    button.setSingleLine();

                    button.setText(progEvent.desc);

                    button.setTag(progEvent);//passo intero evento
                    // The same arrangement for event programs, handled by EventProgClickListener.
                    button.setOnClickListener(new EventProgClickListener(this, progEvent));
                    ll.addView(button);
                }
            }
        }

        // The arm buttons are drawn for pendingIndex itself, so the pendingIndex == flag test
        // inside updateArmButtons passes and the state section is filled.
        updateArmButtons(fragmentView, ConnectTaskFragment.pendingIndex);
        updateBatteryIcon(fragmentView);
        updatePowerIcon(fragmentView);
        updateGsmIcon(fragmentView);
        updateConnectionIcon(fragmentView);
        updateMaintenanceIcon(fragmentView);
        updateMemAlarmIcon(fragmentView);
        updateAssistanceIcon(fragmentView);
        updateDisabledZonesIcon(fragmentView);
        updateExcludedZonesIcon(fragmentView);
        hideMessageIcon(fragmentView);
    }

    /**
     * The battery icon is always shown once found. The level maps through BatteryLevel.fromValue
     * to one of six images; a value with no match returns early and keeps the previous image.
     */
    public void updateBatteryIcon(View fragmentView) {
        if (getActivity() == null) {
            return;
        }
        ImageView battIcon;
        if (fragmentView == null) {
            battIcon = getActivity().findViewById(R.id.homeStatusBattery);
        } else {
            battIcon = fragmentView.findViewById(R.id.homeStatusBattery);
        }
        if (battIcon == null) {
            return;
        }

        battIcon.setVisibility(View.VISIBLE);
        int iconID = 0;

        switch (PanelConfig.BatteryLevel.fromValue(ConnectTaskFragment.imageMessage.system.battery)) {
            case BATT_LEV_1: iconID = R.drawable.ic_batt_lev1; break;
            case BATT_LEV_2: iconID = R.drawable.ic_batt_lev2; break;
            case BATT_LEV_3: iconID = R.drawable.ic_batt_lev3; break;
            case BATT_GOOD: iconID = R.drawable.ic_batt_good; break;
            case BATT_ABSENT: iconID = R.drawable.ic_batt_absent; break;
            case BATT_DEAD: iconID = R.drawable.ic_batt_dead; break;
            default: return;
        }

        battIcon.setImageResource(iconID);
    }

    /**
     * Binds homeListener to the host activity. A host that does not implement HomeEventListener
     * fails here with a ClassCastException naming it. A non-Activity context leaves homeListener
     * unset.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                homeListener = (HomeEventListener) activity;//recupera il listener
            }
            catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnHomeEventListener");
            }
        }
    }

    /**
     * Prepares the call-state listener that matches the SDK level, and gets the TelephonyManager.
     * Nothing is registered here; registration waits for registerPhoneListener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {//31
            callCallback = new CallStateCallback(getContext());
        } else {
            legacyCallListener = new LegacyCallStateListener(getContext());
        }

        telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores the saved list positions, defaulting both to 0, and creates the handler before
        // inflating. The pages themselves are built later by the adapter.
        if(savedInstanceState != null) {
            commPosition = savedInstanceState.getInt("pos_lv_comm", 0);
            photoPosition = savedInstanceState.getInt("pos_lv_photo", 0);
        } else {
            commPosition = 0;
            photoPosition = 0;
        }

        handler = new Handler();

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.home_web_fragment, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 comes from the call button on the last tab. When CALL_PHONE is granted,
        // the call is placed the same way as when the permission was already held. A denial does
        // nothing further.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                registerPhoneListener();
                callRequested = true;
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + vigilPhone)));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the foreground marks the home screen as the current page in the shared
        // state.
        ConnectTaskFragment.appState = PageType.HOME;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Asks the host to save its state and refreshes photoPosition, then stores both positions
        // under the keys that onCreateView reads back.
        homeListener.saveState();
        saveListPositions();

        savedInstanceState.putInt("pos_lv_comm", commPosition);
        savedInstanceState.putInt("pos_lv_photo", photoPosition);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //Inizio qui la creazione della pagina di tab
        viewPager = view.findViewById(R.id.viewpager2);
        // The pager is given the homeAreaButtHSV child id and the host activity, cast to
        // MainActivity, so the host must be that class. Page-change events are registered on the
        // tab layout below.
        viewPager.setChildId(R.id.homeAreaButtHSV);
        viewPager.setActivity((MainActivity)getActivity());
        pagerAdapter = new HomePagerAdapter();//imposta pagerAdapter
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs2);

        tabLayout.setViewPager(viewPager);

        ViewPager.SimpleOnPageChangeListener myPageListener = new PageChangeListener();
        tabLayout.setOnPageChangeListener(myPageListener);
    }

    /**
     * Same pattern, driven by system.maintenance.
     */
    public void updateMaintenanceIcon(View fragmentView) {
        if (getActivity() == null) {
            return;
        }
        ImageView maintenanceIcon;
        if (fragmentView == null) {
            maintenanceIcon = getActivity().findViewById(R.id.homeStatusMainitenance);
        } else {
            maintenanceIcon = fragmentView.findViewById(R.id.homeStatusMainitenance);
        }
        if (maintenanceIcon == null) {
            return;
        }
        switch (ConnectTaskFragment.imageMessage.system.maintenance) {
            case 0:
                maintenanceIcon.setVisibility(View.GONE);
                return;
            case 1:
                maintenanceIcon.setVisibility(View.VISIBLE);
                return;
            default:
                return;
        }
    }

    /**
     * Installs a fresh alarm-memory animation as the image on every call. A memAlarm of 0 hides
     * and stops it; 1 shows it and starts it if it is not running. Any other value leaves the new
     * drawable unstarted with the visibility unchanged.
     */
    public void updateMemAlarmIcon(View fragmentView) {
        if (getActivity() == null) {
            return;
        }
        ImageView memAllarmiIcon;
        if (fragmentView == null) {
            memAllarmiIcon = getActivity().findViewById(R.id.homeStatusMemAll);
        } else {
            memAllarmiIcon = fragmentView.findViewById(R.id.homeStatusMemAll);
        }
        if (memAllarmiIcon == null) {
            return;
        }
        // The cast on the next line requires mem_alarm_animation to be an animation-list drawable.
        memAllarmiIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.mem_alarm_animation));
        AnimationDrawable animationDrawable = (AnimationDrawable) memAllarmiIcon.getDrawable();
        switch (ConnectTaskFragment.imageMessage.system.memAlarm) {
            case 0:
                memAllarmiIcon.setVisibility(View.GONE);
                animationDrawable.stop();
                return;
            case 1:
                memAllarmiIcon.setVisibility(View.VISIBLE);
                if (!animationDrawable.isRunning()) {
                    animationDrawable.start();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Hides the message icon on every home build. Nothing in this class shows it.
     */
    public void hideMessageIcon(View fragmentView) {
        if (getActivity() == null) {
            return;
        }
        ImageView messageIcon;
        if (fragmentView == null) {
            messageIcon = getActivity().findViewById(R.id.homeStatusMessage);
        } else {
            messageIcon = fragmentView.findViewById(R.id.homeStatusMessage);
        }
        messageIcon.setVisibility(View.GONE);
    }

    /**
     * The power icon is always shown once found. A power of 0 selects the absent image, 1 the
     * present one, and any other value keeps the current image.
     */
    public void updatePowerIcon(View fragmentView) {
        if (getActivity() == null) {
            return;
        }
        ImageView networkPresence;
        if (fragmentView == null) {
            networkPresence = getActivity().findViewById(R.id.homeStatusPower);
        } else {
            networkPresence = fragmentView.findViewById(R.id.homeStatusPower);
        }
        if (networkPresence == null) {
            return;
        }
        networkPresence.setVisibility(View.VISIBLE);
        switch (ConnectTaskFragment.imageMessage.system.power) {
            case 0:
                networkPresence.setImageResource(R.drawable.ic_power_absent);
                return;
            case 1:
                networkPresence.setImageResource(R.drawable.ic_power_present);
                return;
            default:
                return;
        }
    }

    /**
     * Same pattern, driven by system.supportReq.
     */
    public void updateAssistanceIcon(View fragmentView) {
        if (getActivity() == null) {
            return;
        }
        ImageView assistanceIcon;
        if (fragmentView == null) {
            assistanceIcon = getActivity().findViewById(R.id.homeStatusAssistance);
        } else {
            assistanceIcon = fragmentView.findViewById(R.id.homeStatusAssistance);
        }
        if (assistanceIcon == null) {
            return;
        }
        switch (ConnectTaskFragment.imageMessage.system.supportReq) {
            case 0:
                assistanceIcon.setVisibility(View.GONE);
                return;
            case 1:
                assistanceIcon.setVisibility(View.VISIBLE);
                return;
            default:
                return;
        }
    }

    /**
     * Checks isAdded instead of the activity, and needs the activity only for the null-view
     * lookup. With gsm.enabled equal to 1, the level picks one of six images and shows the icon; a
     * level with no match returns with no change. Any other enabled value hides the icon.
     */
    public void updateGsmIcon(View fragmentView) {
        if (!isAdded()) {
            return;
        }
        ImageView gsmIcon;
        if (fragmentView == null) {
            if (getActivity() == null) {
                return;
            }
            gsmIcon = getActivity().findViewById(R.id.homeStatusGsm);
        } else {
            gsmIcon = fragmentView.findViewById(R.id.homeStatusGsm);
        }
        if (gsmIcon == null) {
            return;
        }
        int gsmEnabledVal = ConnectTaskFragment.imageMessage.system.gsm.enabled;
        if (gsmEnabledVal == 1) {
            // GSM_NO_ICON still shows the icon, using the ic_gsm_none image.
            switch (PanelConfig.GsmSignalLevel.fromValue(ConnectTaskFragment.imageMessage.system.gsm.level)) {
                case GSM_NO_ICON:
                    gsmIcon.setVisibility(View.VISIBLE);
                    gsmIcon.setImageResource(R.drawable.ic_gsm_none);
                    return;
                case GSM_1:
                    gsmIcon.setVisibility(View.VISIBLE);
                    gsmIcon.setImageResource(R.drawable.ic_gsm_1);
                    return;
                case GSM_2:
                    gsmIcon.setVisibility(View.VISIBLE);
                    gsmIcon.setImageResource(R.drawable.ic_gsm_2);
                    return;
                case GSM_3:
                    gsmIcon.setVisibility(View.VISIBLE);
                    gsmIcon.setImageResource(R.drawable.ic_gsm_3);
                    return;
                case GSM_4:
                    gsmIcon.setVisibility(View.VISIBLE);
                    gsmIcon.setImageResource(R.drawable.ic_gsm_4);
                    return;
                case GSM_5:
                    gsmIcon.setVisibility(View.VISIBLE);
                    gsmIcon.setImageResource(R.drawable.ic_gsm_5);
                    return;
                default:
                    return;
            }
        }
        gsmIcon.setVisibility(View.GONE);//gsm non abilitato

    }

    /**
     * Same pattern, driven by system.excZones.
     */
    public void updateExcludedZonesIcon(View fragmentView) {
        if (getActivity() == null) {
            return;
        }
        ImageView excludedZonesIcon;
        if (fragmentView == null) {
            excludedZonesIcon = getActivity().findViewById(R.id.homeStatusExcludedZones);
        } else {
            excludedZonesIcon = fragmentView.findViewById(R.id.homeStatusExcludedZones);
        }
        if (excludedZonesIcon == null) {
            return;
        }
        switch (ConnectTaskFragment.imageMessage.system.excZones) {
            case 0:
                excludedZonesIcon.setVisibility(View.GONE);
                return;
            case 1:
                excludedZonesIcon.setVisibility(View.VISIBLE);
                return;
            default:
                return;
        }
    }

    /**
     * Redraws the arm controls and the indicator buttons; flag is the partition index to render.
     * The state section runs only when flag equals pendingIndex, so a call for a different area
     * leaves the state buttons as they were. All ten views must be found, in fragmentView or else
     * the activity, or nothing changes. With no selection the panel is hidden and the empty-area
     * message shown.
     */
    public void updateArmButtons(View fragmentView, int flag) {
        if(!isAdded()) {
            return;
        }
        Button homeArmed;
        Button homeDisarm;
        Button homeArmPerim;
        Button homeArmAll;
        Button homeZoneOk;
        Button homeException;
        Button homeAlarmList;
        Button homeAreeMemAl;
        Button homeManageId;
        TextView emptyListAreaId;

        if (fragmentView != null) {
            homeArmed = (Button) fragmentView.findViewById(R.id.homeArmed);
            homeDisarm = (Button) fragmentView.findViewById(R.id.homeDisarm);
            homeArmPerim = (Button) fragmentView.findViewById(R.id.homeArmPerim);
            homeArmAll = (Button) fragmentView.findViewById(R.id.homeArmAll);
            homeZoneOk = (Button) fragmentView.findViewById(R.id.homeZoneOk);
            homeException = (Button) fragmentView.findViewById(R.id.homeException);
            homeAlarmList = (Button) fragmentView.findViewById(R.id.homeAlarmList);
            homeAreeMemAl = (Button) fragmentView.findViewById(R.id.homeAreeMemAl);
            homeManageId = (Button) fragmentView.findViewById(R.id.homeManageId);
            emptyListAreaId = (TextView) fragmentView.findViewById(R.id.emptyListAreaId);

        } else {
            if (getActivity() == null) {
                return;
            }
            homeArmed = (Button) getActivity().findViewById(R.id.homeArmed);
            homeDisarm = (Button) getActivity().findViewById(R.id.homeDisarm);
            homeArmPerim = (Button) getActivity().findViewById(R.id.homeArmPerim);
            homeArmAll = (Button) getActivity().findViewById(R.id.homeArmAll);
            homeZoneOk = (Button) getActivity().findViewById(R.id.homeZoneOk);
            homeException = (Button) getActivity().findViewById(R.id.homeException);
            homeAlarmList = (Button) getActivity().findViewById(R.id.homeAlarmList);
            homeAreeMemAl = (Button) getActivity().findViewById(R.id.homeAreeMemAl);
            homeManageId = (Button) getActivity().findViewById(R.id.homeManageId);
            emptyListAreaId = (TextView) getActivity().findViewById(R.id.emptyListAreaId);
        }

        // Each view is required. A single missing one aborts before any change is made.
        if (homeArmed == null) {
            return;
        }
        if (homeDisarm == null) {
            return;
        }
        if (homeArmPerim == null) {
            return;
        }
        if (homeArmAll == null) {
            return;
        }
        if (homeZoneOk == null) {
            return;
        }
        if (homeException == null) {
            return;
        }
        if (homeAlarmList == null) {
            return;
        }
        if (homeAreeMemAl == null) {
            return;
        }
        if (emptyListAreaId == null) {
            return;
        }
        if (homeManageId == null) {
            return;
        }

        // These paddings are raw pixels and are reapplied on every call.
        homeArmPerim.setPadding(4, 13, 4, 10);
        homeArmAll.setPadding(4, 13, 4, 10);
        homeDisarm.setPadding(4, 13, 4, 10);
        homeException.setPadding(4, 13, 4, 10);
        homeAlarmList.setPadding(4,13,4,10);
        homeAreeMemAl.setPadding(4,13,4,10);
        homeManageId.setPadding(4,13,4,10);

        // pendingIndex stays negative when updateAreaButtons found no access partition to select.
        if (ConnectTaskFragment.pendingIndex < 0) {
            areaStatLayout.setVisibility(View.GONE);
            emptyListAreaId.setText(R.string.emptyListArea);
            emptyListAreaId.setVisibility(View.VISIBLE);
        } else {
            areaStatLayout.setVisibility(View.VISIBLE);
            emptyListAreaId.setText(R.string.noText);
            emptyListAreaId.setVisibility(View.GONE);
            if (ConnectTaskFragment.pendingIndex == flag) {
                /* rendo tutti visibili e gestisco successivamente l'attivazione */
                homeArmPerim.setVisibility(View.VISIBLE);
                homeArmAll.setVisibility(View.VISIBLE);
                homeDisarm.setVisibility(View.VISIBLE);
                homeArmed.setVisibility(View.VISIBLE);
                homeZoneOk.setVisibility(View.VISIBLE);

                // For armed state "tot", only disarm is active. findPartition rescans the list for
                // each test below.
                if (findPartition(flag).armed.equals("tot")) {
                    homeArmed.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_state_armed_total, 0, 0);
                    homeArmed.setText(R.string.homeArmedTot);
                    homeDisarm.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_disarm_on, 0, 0);
                    homeDisarm.setEnabled(true);
                    homeDisarm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // The second argument of message 250 is 0 here, 1 from the
                                // perimeter button and 2 from arm-all. The listeners read
                                // pendingIndex when clicked, not flag.
                                ConnectTaskFragment.connection.sendMessage(250, String.valueOf(ConnectTaskFragment.pendingIndex), String.valueOf(0), ConnectTaskFragment.pendingIndex, "disarm");
                            }
                    });

                    homeArmPerim.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_arm_perim_off, 0, 0);
                    homeArmPerim.setEnabled(false);
                    homeArmAll.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_arm_all_off, 0, 0);
                    homeArmAll.setEnabled(false);
                } else if (findPartition(flag).armed.equals("dis")) {
                    homeArmed.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_state_disarmed, 0, 0);
                    homeArmed.setText(R.string.homeDisarmed);
                    homeDisarm.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_disarm_off, 0, 0);
                    homeDisarm.setEnabled(false);

                    homeArmPerim.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_arm_perim_on, 0, 0);
                    homeArmPerim.setEnabled(true);
                    homeArmPerim.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (homeListener.isReady()) {
                                // activeIndex records the area being armed before the request is
                                // sent.
                                ConnectTaskFragment.activeIndex = ConnectTaskFragment.pendingIndex;
                                ConnectTaskFragment.connection.sendMessage(250, String.valueOf(ConnectTaskFragment.pendingIndex), String.valueOf(1), ConnectTaskFragment.pendingIndex, "perim");
                            }
                        }
                    });
                    homeArmAll.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_arm_all_on, 0, 0);
                    homeArmAll.setEnabled(true);
                    homeArmAll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (homeListener.isReady()) {
                                ConnectTaskFragment.activeIndex = ConnectTaskFragment.pendingIndex;
                                ConnectTaskFragment.connection.sendMessage(250, String.valueOf(ConnectTaskFragment.pendingIndex), String.valueOf(2), ConnectTaskFragment.pendingIndex, "arm");
                            }
                        }
                    });

                } else if (findPartition(flag).armed.equals("per") || findPartition(flag).armed.equals("nig")) {
                    // "per" and "nig" share one view: disarm and arm-all are active, perimeter is
                    // inactive. Any other armed value leaves the buttons as the previous call set
                    // them.
                    homeArmed.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_state_armed_perim, 0, 0);
                    homeArmed.setText(R.string.homeArmedPer);
                    homeDisarm.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_disarm_on, 0, 0);
                    homeDisarm.setEnabled(true);
                    homeDisarm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                ConnectTaskFragment.connection.sendMessage(250, String.valueOf(ConnectTaskFragment.pendingIndex), String.valueOf(0), ConnectTaskFragment.pendingIndex, "disarm");
                            }
                    });

                    homeArmPerim.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_arm_perim_off, 0, 0);
                    homeArmPerim.setEnabled(false);
                    homeArmAll.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_arm_all_on, 0, 0);
                    homeArmAll.setEnabled(true);
                    homeArmAll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (homeListener.isReady()) {
                                ConnectTaskFragment.activeIndex = ConnectTaskFragment.pendingIndex;
                                ConnectTaskFragment.connection.sendMessage(250, String.valueOf(ConnectTaskFragment.pendingIndex), String.valueOf(2), ConnectTaskFragment.pendingIndex, "arm");
                            }
                        }
                    });
                }

                // An alarmedZones value of exactly 1 shows the not-OK zone state; any other value
                // shows OK.
                if (findPartition(flag).alarmedZones == 1) {
                    homeZoneOk.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_zones_nok, 0, 0);
                    homeZoneOk.setText(R.string.homeZoneNok);
                } else {
                    homeZoneOk.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_zones_ok, 0, 0);
                    homeZoneOk.setText(R.string.homeZoneOk);
                }
            }
        }

        //anomalies
        if ((ConnectTaskFragment.imageMessage.system.anomalies == null) || (ConnectTaskFragment.imageMessage.system.anomalies.size() <= 0)) {
            // A null or empty anomaly list disables the anomalies button. Its listener is attached
            // either way.
            homeException.setEnabled(false);
            homeException.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_anomalies_off, 0, 0);

        } else {
            homeException.setEnabled(true);
            homeException.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_anomalies_on, 0, 0);
        }

        homeException.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeListener.navigate(PageType.ANOMALIES, null);
            }
        });

        // The alarm list button is always enabled.
        homeAlarmList.setEnabled(true);
        homeAlarmList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeListener.navigate(PageType.INFO_ALARMED_ZONE, null);
            }
        });

        boolean showIcon = false;

        //mappatura pulsante memoria allarmi + verifica necessita icona colorata
        for (PanelConfig.Partition partition : getAccessPartitions()) {
            if (partition.memAlarmList.size() > 0) {
                showIcon = true;
                break;
            }
        }

        // The memory-alarm button lights up when partition 0 or any access partition holds a
        // memory alarm. Partition 0 is checked separately because getAccessPartitions never
        // returns it.
        if ((findPartition(0) != null && findPartition(0).memAlarmList.size() > 0) || showIcon) {
            homeAreeMemAl.setEnabled(true);
            homeAreeMemAl.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_mem_alarm_on, 0, 0);

        } else {
            homeAreeMemAl.setEnabled(false);
            homeAreeMemAl.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_mem_alarm_off, 0, 0);
        }

        //mappatura redirect alla pagina
        homeAreeMemAl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeListener.navigate(PageType.MEM_ALARM, null);
            }
        });

            // Quick actions are available only with smoke devices or pending alerts.
            if(( ConnectTaskFragment.imageMessage.smokeDev!=null && ConnectTaskFragment.imageMessage.smokeDev.size()>0 )|| homeListener.getAlertCount()>0) {
                homeManageId.setVisibility(View.VISIBLE);
                homeManageId.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        homeListener.navigate(PageType.QUICK_ACTION,null);
                    }
                });
            }else{
                homeManageId.setVisibility(View.GONE);
            }
    }

    //dichiarazione interfaccia listener
    public interface HomeEventListener {
        /**
         * Called first in onSaveInstanceState, before the list positions are stored.
         */
        void saveState();
        /**
         * Called with the current device id after the master video account is cleared or chosen.
         */
        void refreshArea(int idCurrDevice);

        /**
         * History reloads call it with a wait message, progress 0 and indeterminate true.
         */
        void showProgress(String string, int progress, boolean indeterminate);

        /**
         * Gates event programs, scenarios, arming and history requests. When it returns false,
         * those taps do nothing.
         */
        boolean isReady();

        /**
         * A positive count makes the quick-action button visible.
         */
        int getAlertCount();

        /**
         * args is null except for the video device list, which receives "selectedAccount".
         */
        void navigate(PageType viewType, Bundle args);

        /**
         * startEventProg is its only caller here, always with an empty command.
         */
        void sendCommand(String command, int activeIndex, boolean toAckEveryRequest, long maxCounterValue, Callbacks.ActionCallback nullableActionCallback);
    }

    //pagerAdapter necessario per  avere la viewPager
    private class HomePagerAdapter extends PagerAdapter {

        /**
         * POSITION_NONE makes the pager drop and re-instantiate every page on
         * notifyDataSetChanged, so each page is rebuilt from the current panel state.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            // Pages are plain views added in instantiateItem, so removing the view is all the
            // cleanup needed.
            container.removeView((View) obj);
        }

        @Override
        public int getCount() {
            // The page count follows the current user. armer equal to 1 gets Home plus Commands
            // when cmdEnabled is 1 (2 pages), or Home alone (1 page). Everyone else, including
            // when there is no current user, gets all 5. getPageTitle and instantiateItem use the
            // same test, so counts, titles and contents match.
            PanelConfig.User currentUser = ConnectTaskFragment.imageMessage.getCurrentUser();
            if (currentUser != null && currentUser.armer != null && currentUser.armer == 1) {

                if(currentUser.cmdEnabled==1) {
                    return 2;
                } else {
                    return 1;
                }
            }else
                return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same layouts that instantiateItem builds. Position 4 is the
            // upper-cased security_company string, and an unlisted position gives an empty title.
            PanelConfig.User currentUser = ConnectTaskFragment.imageMessage.getCurrentUser();
            String title = "";
            if (currentUser != null && currentUser.armer != null && currentUser.armer == 1) {

                if(currentUser.cmdEnabled==1) {
                    switch(position) {
                        case 0: title = getString(R.string.barHome); break;
                        case 1: title = getString(R.string.barCommands);
                        default: break;
                    }
                } else {
                    title = getString(R.string.barHome);
                }

            } else {
                switch(position) {
                    case 0: title = getString(R.string.barHome); break;
                    case 1: title = getString(R.string.barCommands); break;
                    case 2: title = getString(R.string.barImages); break;
                    case 3: title = getString(R.string.barHistory); break;
                    case 4: title = getString(R.string.security_company).toUpperCase(); break;
                    default: break;
                }
            }

            return title;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflates and wires the page at a position, using the same user test as getCount. A
            // position with no layout returns null and adds nothing. Each added page is tagged
            // position - 100, so page 2 gets -98.
            LayoutInflater inflater = MainPagerFragment.this.getActivity().getLayoutInflater();

            PanelConfig.User currentUser = ConnectTaskFragment.imageMessage.getCurrentUser();

            View fragment = null;
            if (currentUser != null && currentUser.armer != null && currentUser.armer == 1) {
                if(currentUser.cmdEnabled==1) {
                    switch (position) {
                        case 0:
                            fragment = inflater.inflate(R.layout.home_web_pager, container, false);
                            setupHomePage(fragment);
                            break;

                        case 1:
                            fragment = inflater.inflate(R.layout.outputs_web_pager, container, false);
                            setupCommandsPage(fragment);
                            break;
                    }
                } else {
                    fragment = inflater.inflate(R.layout.home_web_pager, container, false);
                    setupHomePage(fragment);
                }
            } else {
                 switch (position) {
                   case 0:
                      fragment = inflater.inflate(R.layout.home_web_pager, container, false);
                      setupHomePage(fragment);
                      break;

                    case 1:
                        fragment = inflater.inflate(R.layout.outputs_web_pager, container, false);
                        setupCommandsPage(fragment);
                        break;
                    case 2:
                        fragment = inflater.inflate(R.layout.images_web_pager, container, false);
                        setupImagesPage(fragment);
                        break;
                    case 3:
                        fragment = inflater.inflate(R.layout.history_web_pager, container, false);
                        setupHistoryPage(fragment);
                        break;
                    case 4:
                        // Building the last page disables the pager itself.
                        viewPager.setEnabled(false);
                        fragment = inflater.inflate(R.layout.vigil_web_pager, container, false);

                        // On this page the cancel and on-demand elements and their divider are
                        // always hidden.
                        TextView cancel = (TextView) fragment.findViewById(R.id.rem_center_cancel_id);
                        LinearLayout ondemand = (LinearLayout) fragment.findViewById(R.id.rem_center_ondemand_ll);
                        cancel.setVisibility(View.GONE);
                        fragment.findViewById(R.id.rem_center_ondemand_div).setVisibility(View.GONE);
                        ondemand.setVisibility(View.GONE);

                        String deviceData = "device_data_" + ConnectTaskFragment.idCurrDevice;
                        SharedPreferences sharedPref = getActivity().getSharedPreferences(deviceData, Context.MODE_PRIVATE);

                        final TextView name = (TextView)fragment.findViewById(R.id.rem_center_subname);
                        // An unset name shows "-".
                        name.setText(sharedPref.getString("vigil_name", "-"));

                        final TextView number = (TextView) fragment.findViewById(R.id.rem_center_phone_sub);
                        // The phone defaults to "" so the length checks below work. "-" appears
                        // only in the view, never in vigilPhone.
                        vigilPhone = sharedPref.getString("vigil_phone", "");

                        if (vigilPhone.length()==0) {
                            number.setText("-");
                        } else {
                            number.setText(vigilPhone);
                        }

                        Button editName = (Button) fragment.findViewById(R.id.bEditName);
                        editName.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                editPreference(getString(R.string.titName), InputType.TYPE_CLASS_TEXT, name, "vigil_name");
                            }
                        });

                        Button editNumber = (Button) fragment.findViewById(R.id.bEditNumber);
                        editNumber.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                editPreference(getString(R.string.titPhoneNumber), InputType.TYPE_CLASS_PHONE, number, "vigil_phone");
                            }
                        });

                        ImageView call = fragment.findViewById(R.id.rem_center_call);
                        call.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // An empty number shows a toast instead of dialing. Without
                                // CALL_PHONE, the call is deferred to onRequestPermissionsResult
                                // through request code 1. With it, call tracking is registered and
                                // callRequested is set before ACTION_CALL starts, so the next
                                // off-hook state is attributed to this call.
                                if (vigilPhone.length()>0) {
                                    if (!(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)) {
                                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
                                } else {
                                        registerPhoneListener();
                                    callRequested = true;
                                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + vigilPhone));
                                    startActivity(callIntent);
                                }
                                } else {//numero vuoto: il phone non si apre ed avverto l'user
                                    Toast.makeText(getContext(), R.string.sumPhoneNumber, Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                        break;
                    default:
                        break;
                }
            }

            if(fragment != null) {
                fragment.setTag(position-100);

                container.addView(fragment);
            }

            return fragment;
        }
    }

    class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // Sets ConnectTaskFragment.dirtyFlag to true only for position 5, rebuilds the options
            // menu through invalidateOptionsMenu, and records the photo list position.
            if(position == 5) {
                ConnectTaskFragment.dirtyFlag = true;
            } else {
                ConnectTaskFragment.dirtyFlag = false;
            }
            getActivity().invalidateOptionsMenu();
            saveListPositions();
        }

    }
    /**
     * API 31+ call tracker. Off-hook counts only after callRequested, which it turns into
     * callInProgress; idle after that unregisters this callback. Calls not started from the call
     * button leave both flags false and are ignored.
     */
    class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        Context context;

        CallStateCallback(Context context) {
        this.context = context;
    }

        @Override
        public void onCallStateChanged(int state) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    //chiamata terminata
                    if (callInProgress) {
                        callInProgress=false;//resetto for next calls
                        telephonyManager.unregisterTelephonyCallback(this);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    //chiamata in corso
                    if (callRequested) {
                        callRequested=false;//resetto per next call
                        callInProgress=true;
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    break;
            }
        }
    }
    /**
     * Pre-API-31 counterpart with the same transitions. Stopping uses listen with LISTEN_NONE on
     * the legacyCallListener field.
     */
    class LegacyCallStateListener extends PhoneStateListener {
        Context context;

        LegacyCallStateListener(Context context) {
            this.context = context;
        }

        @Override
        public void onCallStateChanged(int state, String callingNumber) {
            super.onCallStateChanged(state, callingNumber);

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE://chiamata terminata
                    if (callInProgress) {
                        callInProgress=false;//reset for next calls
                        telephonyManager.listen(legacyCallListener, PhoneStateListener.LISTEN_NONE);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (callRequested) {
                        callRequested=false;//resetto for next call
                        callInProgress=true;
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
            }
        }
    }


}
