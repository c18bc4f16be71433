/*
 * Shows one panel user's details and lets an operator change them. The user is chosen by an index
 * into the shared ConnectTaskFragment.imageMessage, and each row is shown or hidden by the current
 * user's type (ADM, INST or null), the connection's protocol version (10 or 11) and which fields
 * of the target user are non-null. Changes leave by two routes: Connect.sendMessage with a numeric
 * command code and string arguments, or Connect.sendCommand with a ConfigRequest that carries a
 * single UserUpdate. onCreate resolves the index and loads user, currentUser and the event names,
 * and onViewCreated then calls populateView. The host activity must implement UserDetailListener,
 * which supplies the edit check, the command dialog and refreshDetail.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.syvoria.common.Callbacks;
import com.syvoria.common.TextViewToEdit;
import com.syvoria.common.TextViewToEditPw;
import com.syvoria.common.TextViewToMultipleSelection;
import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.ConfigRequest;
import com.syvoria.proto.PanelConfig;

import java.util.ArrayList;

/**
 * Click and toggle handlers created here read the fields user and currentUser when they fire, not
 * when they were built, so they act on whatever the latest populateView or onCreate loaded.
 */
public class SessionFragment extends Fragment {

    /**
     * Set in onAttach only when the context is an Activity. populateView calls refreshDetail on
     * it, several click handlers ask it isEditAllowed, and both command-dialog flows go through
     * it.
     */
    private UserDetailListener listener;
    /**
     * One key serves both the incoming arguments and the saved instance state, so a recreated
     * fragment reopens the same user.
     */
    private static final String ARG_CURRENT_USER = "curr_user";
    /**
     * Stays -1 until onCreate runs, and onCreate falls back to 0 when the bundle lacks the key.
     * This index goes into every ConfigRequest.UserUpdate, while the sendMessage calls use
     * user.index instead.
     */
    private int userIndex = -1;
    /**
     * Display names from a resource array, filled in onCreate. The notification row looks names up
     * by the position that getIndexEventNotifFromValue returns. The same positions are mapped back
     * through PanelConfig.VALUES_NOTIFICATION_EVENTS, so entry i here names the event value at
     * position i there.
     */
    String[] eventNames;
    /**
     * The user being shown and edited. It is loaded in onCreate and again at the start of each
     * populateView.
     */
    public PanelConfig.User user;
    /**
     * The user returned by getCurrentUser(), whose type gates most rows. In most checks a null
     * type gets the same access as ADM. The no-config toggle is the exception: it needs INST
     * exactly.
     */
    public PanelConfig.User currentUser;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Fills the freshly inflated view at once, so every findViewById in populateView runs
        // against this view and not the activity window.
        populateView(view);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Casts the host activity to UserDetailListener. A host that does not implement it fails
        // here with a message, rather than later with a null or a cast error inside a click
        // handler.
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (UserDetailListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnUserDetailEventListener");
            }
        }
    }

    /**
     * Asks yes or no before resetting the target's pad code to its default. On yes with protocol
     * 10, when the target is the current user, it sends command 742 with an empty value. Otherwise
     * it sends 781 with the index as text. For example, protocol 11 and user.index 3 give
     * sendMessage(781, "3", "", 3, "").
     */
    private void confirmDefaultPadCode() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        String value;
                        int command, idx;
                        Connect con = ConnectTaskFragment.connection;
                        // The protocol and the self check are evaluated at click time against the
                        // shared connection, so a protocol change while the dialog is open changes
                        // which command goes out.
                        if (con.protocolVersion == 10 && user.index == currentUser.index) {
                            command = 742;
                            value = "";
                            idx = user.index;
                        } else {
                            command = 781;
                            value = Integer.toString(user.index);
                            idx = user.index;
                        }
                        con.sendMessage(command, value, "", idx, "");
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The same listener serves both buttons, and onClick tells them apart by the which
        // argument.
        builder.setMessage(R.string.op_confirm).setTitle(R.string.util_default).setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
    }

    /**
     * Same flow as the default pad-code dialog, but with delete commands: 743 for protocol 10 on
     * oneself, else 782. For example, protocol 10 with the current user at index 2 gives
     * sendMessage(743, "", "", 2, "").
     */
    private void confirmDeletePadCode() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        int command, idx;
                        String value;
                        Connect con = ConnectTaskFragment.connection;
                        if (con.protocolVersion == 10 && user.index == currentUser.index) {
                            command = 743;
                            value = "";
                            idx = user.index;
                        } else {
                            command = 782;
                            value = Integer.toString(user.index);
                            idx = user.index;
                        }
                        con.sendMessage(command, value, "", idx, "");
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.op_confirm).setTitle(R.string.util_delete).setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
    }

    /**
     * Only confirms. On yes, toggleRadioCom chooses between delete and register from user.rcStatus
     * at that moment, not from the state when the dialog opened.
     */
    private void confirmDeleteRadioCom() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        toggleRadioCom();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.op_confirm).setTitle(R.string.util_delete).setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
    }

    /**
     * Confirms a reset of the target's password to default. Unlike the pad-code dialogs there is
     * no protocol branch: it always sends 783 with the index as both text and number. For example,
     * index 5 gives sendMessage(783, "5", "", 5, "").
     */
    private void confirmDefaultPw() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        int command, idx;
                        String value;
                        Connect con = ConnectTaskFragment.connection;
                        command = 783;
                        value = Integer.toString(user.index);
                        idx = user.index;
                        con.sendMessage(command, value, "", idx, "");
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.op_confirm).setTitle(R.string.util_default).setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
    }

    /**
     * Confirms deleting the target's password, always with command 784. The argument layout
     * matches the default-password dialog.
     */
    private void confirmDeletePw() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        int command, idx;
                        String value;
                        Connect con = ConnectTaskFragment.connection;
                        command = 784;
                        value = Integer.toString(user.index);
                        idx = user.index;
                        con.sendMessage(command, value, "", idx, "");
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.op_confirm).setTitle(R.string.util_delete).setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
    }

    /**
     * Confirms tag removal. The third argument is always "0", while registration further down
     * sends "1". For protocol 10 on oneself it sends 745 with idx 0 and an empty fifth argument.
     * Otherwise it sends 786 with "del_tag". For example, index 7 on protocol 11 gives
     * sendMessage(786, "7", "0", 7, "del_tag").
     */
    private void confirmRemoveTag() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        int command, idx;
                        String value, value2;
                        Connect con = ConnectTaskFragment.connection;
                        if (con.protocolVersion == 10 && user.index == currentUser.index) {
                            command = 745;
                            value = "";
                            idx = 0;
                            value2 = "";
                        } else {
                            command = 786;
                            value = Integer.toString(user.index);
                            idx = user.index;
                            value2 = "del_tag";
                        }
                        con.sendMessage(command, value, "0", idx, value2);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.op_confirm).setTitle(R.string.util_tag_remove).setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
    }

    /**
     * Rebuilds every section top to bottom: enable, name, on-demand, OTP, armer, no-config, pad
     * code, tag, radio and password with partitions, then notifications. If the password section
     * finds no password, no partitions list and no SURV radio partitions, it hides itself and
     * returns, so notifications are never set up on that pass.
     */
    public void populateView(View callerView) {
        // getString and getResources below need the fragment attached to a context. Without this
        // guard they would throw IllegalStateException when a refresh arrives after detach.
        if (!isAdded())
            return;

        // Re-reading here lets a repeat call with a null view show the latest shared image.
        user = ConnectTaskFragment.imageMessage.getUserFromIndex(userIndex);
        View v;
        // A null caller view means a refresh from outside the view callbacks. The decor view holds
        // the whole window, so the same ids are still found.
        if (callerView==null) {
            // Without a view, fall back to the activity's decor view
            Activity activity = getActivity();
            if (activity == null) return;
            v = getActivity().getWindow().getDecorView();
        } else v = callerView;
        // Called on every pass, before any row is filled.
        listener.refreshDetail();


        //TOGGLE ABILITATION
        CheckBox cb = v.findViewById(R.id.cbUserEnabled);
        // cb and llAbil are reused for each toggle section below, so each section must look up its
        // own ids before using them.
        LinearLayout llAbil = v.findViewById(R.id.llUserAbil);
        if (currentUser.type != null && (((ConnectTaskFragment.connection.protocolVersion == 11 && user.enabled != null && !user.type.equals("ADM")) || (ConnectTaskFragment.connection.protocolVersion == 10 && user.enabled != null))) &&
                (currentUser.type.equals("ADM") || currentUser.type.equals("INST")) || currentUser.type == null) {
            if (user.enabled != null) {
                // Clearing the listener first stops setChecked from firing the handler left by an
                // earlier pass.
                cb.setOnCheckedChangeListener(null);
                cb.setChecked(user.enabled == 1);
                llAbil.setVisibility(View.VISIBLE);
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // isPressed filters out changes made from code. The value sent is the
                        // inverse of user.enabled, not isChecked. For example, index 4 with
                        // enabled 1 gives sendMessage(780, "4", "0", 4, "disable").
                        if (buttonView.isPressed()) {
                            ConnectTaskFragment.connection.sendMessage(780, Integer.toString(user.index), user.enabled == 1 ? "0" : "1", user.index, user.enabled == 1 ? "disable" : "enable");
                        }
                    }
                });
            } else llAbil.setVisibility(View.GONE);
        } else llAbil.setVisibility(View.GONE);

        //SET THE USER
        LinearLayout llSetUser = v.findViewById(R.id.llUtilSetUser);
        // On protocol 10 a user cannot rename their own entry, so the row is hidden. On protocol
        // 11 the row is always shown, but it is editable only for ADM, INST or a null type.
        if ((ConnectTaskFragment.connection.protocolVersion == 10 && user.index != currentUser.index || ConnectTaskFragment.connection.protocolVersion == 11)) {
            llSetUser.setVisibility(View.VISIBLE);
            TextViewToEdit tvUser = v.findViewById(R.id.subTvUser);
            // The edit dialog is wired only on protocol 11 for a current user of null, ADM or INST
            // type, read fresh from getCurrentUser(). Everyone else gets the name in grey and no
            // new click handler.
            if (ConnectTaskFragment.connection.protocolVersion == 11 && (ConnectTaskFragment.imageMessage.getCurrentUser().type == null || ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("ADM") || ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("INST"))) {
                llSetUser.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PanelConfig.ValueRule valRule = new PanelConfig.ValueRule("text", 19);
                        tvUser.showEditDialog(getString(R.string.util_set_user), valRule);
                    }
                });
            } else
                tvUser.setTextColor(getResources().getColor(R.color.text_light_grey));

            // The label shows user.desc. Any change confirmed through the edit dialog is sent as
            // command 740, with the new text as both the third and the fifth argument.
            tvUser.setText(user.desc);
            tvUser.setOnTextChangedListener(new TextViewToEdit.TextChangedListener() {
                @Override
                public void onTextChanged(String newText) {
                    ConnectTaskFragment.connection.sendMessage(740, "", newText, user.index, newText);
                }
            });
        } else llSetUser.setVisibility(View.GONE);

        //TOGGLE ON DEMAND
        cb = v.findViewById(R.id.cbUserOnDemand);
        llAbil = v.findViewById(R.id.llUserOnDemand);
        // The on-demand row depends only on ondemandStatus being present, with no check of the
        // current user's type.
        if (user.ondemandStatus != null) {
            cb.setOnCheckedChangeListener(null);
            cb.setChecked(user.ondemandStatus == 1);
            llAbil.setVisibility(View.VISIBLE);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (buttonView.isPressed()) {
                        // Sends 747 with an empty value. The inverted status, "0" when it was 1
                        // and "1" otherwise, goes as both the third and the fifth argument.
                        ConnectTaskFragment.connection.sendMessage(747, "", user.ondemandStatus == 1 ? "0" : "1", user.index, user.ondemandStatus == 1 ? "0" : "1");
                    }
                }
            });
        } else
            llAbil.setVisibility(View.GONE);

        //TOGGLE OTP
        cb = v.findViewById(R.id.cbUserOtpReq);
        llAbil = v.findViewById(R.id.llUserOtpReq);
        // The OTP toggle needs an ADM, INST or null-type current user and a target that is
        // neither ADM nor INST.
        if (user.otpReq != null && (currentUser.type == null || currentUser.type.equals("ADM") || currentUser.type.equals("INST")) && !user.type.equals("ADM") && !user.type.equals("INST")) {
            cb.setOnCheckedChangeListener(null);
            cb.setChecked(user.otpReq == 1);
            llAbil.setVisibility(View.VISIBLE);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (buttonView.isPressed()) {
                        // OTP changes use the ConfigRequest route. The single UserUpdate carries
                        // userIndex and only otpReq, set to 0 when it was 1 and to 1 for any other
                        // value.
                        ConfigRequest.UserUpdate userUpdate = new ConfigRequest.UserUpdate();
                        userUpdate.index = userIndex;
                        userUpdate.otpReq = user.otpReq == 1 ? 0 : 1;
                        ConfigRequest confReq = new ConfigRequest();
                        confReq.users = new ArrayList<>();
                        confReq.users.add(userUpdate);
                        Connect.sendCommand(confReq, (MainActivity) getActivity(), true);
                    }
                }
            });
        } else
            llAbil.setVisibility(View.GONE);

        //TOGGLE ARMER
        cb = v.findViewById(R.id.cbUserArmer);
        llAbil = v.findViewById(R.id.llUserArmer);
        // Same gate as OTP: a privileged or null-type current user, and a target that is neither
        // ADM nor INST.
        if (user.armer != null && (currentUser.type == null || currentUser.type.equals("ADM") || currentUser.type.equals("INST")) && !user.type.equals("ADM") && !user.type.equals("INST")) {
            cb.setOnCheckedChangeListener(null);
            cb.setChecked(user.armer == 1);
            llAbil.setVisibility(View.VISIBLE);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (buttonView.isPressed()) {
                        // Builds the same one-entry ConfigRequest as OTP, but sets only armer to
                        // the inverse of its current value.
                        ConfigRequest.UserUpdate userUpdate = new ConfigRequest.UserUpdate();
                        userUpdate.index = userIndex;
                        userUpdate.armer = user.armer == 1 ? 0 : 1;
                        ConfigRequest confReq = new ConfigRequest();
                        confReq.users = new ArrayList<>();
                        confReq.users.add(userUpdate);
                        Connect.sendCommand(confReq, (MainActivity) getActivity(), true);
                    }
                }
            });
        } else
            llAbil.setVisibility(View.GONE);

        //TOGGLE NOCFG
        cb = v.findViewById(R.id.cbUserNoCfg);
        llAbil = v.findViewById(R.id.llUserNoCfg);
        // Only an INST current user sees this row; a null type, which passes most gates here, does
        // not. The box shows checked when noCfg is 0, the inverse of the other toggles.
        if (user.noCfg != null && "INST".equals(ConnectTaskFragment.imageMessage.getCurrentUser().type)) {
            cb.setOnCheckedChangeListener(null);
            cb.setChecked(user.noCfg == 0);
            llAbil.setVisibility(View.VISIBLE);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (buttonView.isPressed()) {
                        ConfigRequest.UserUpdate userUpdate = new ConfigRequest.UserUpdate();
                        userUpdate.index = userIndex;
                        // With the inverted display, a checked box (noCfg 0) that the user
                        // unchecks sends noCfg 1, and the reverse sends 0.
                        userUpdate.noCfg = user.noCfg == 1 ? 0 : 1;
                        ConfigRequest confReq = new ConfigRequest();
                        confReq.users = new ArrayList<>();
                        confReq.users.add(userUpdate);
                        Connect.sendCommand(confReq, (MainActivity) getActivity(), true);
                    }
                }
            });
        } else
            llAbil.setVisibility(View.GONE);


        //PAD CODE ACTIONS
        LinearLayout llsection = v.findViewById(R.id.llPadCodeSection);
        // A null padcode hides every pad-code row at once, including status, default, delete and
        // set.
        if (user.padcode == null) llsection.setVisibility(View.GONE);
        else {
            llsection.setVisibility(View.VISIBLE);
            TextView tvSts = v.findViewById(R.id.tvPadCodeStatus);
            // Known states get a status line, and "default" also shows defCode. Any other value
            // hides only the status row and leaves the action rows below it.
            if (user.padcode.equals("none")) {
                tvSts.setText(getString(R.string.status1) + " " + getString(R.string.pwNoConfig));
            } else if (user.padcode.equals("default")) {
                tvSts.setText(getString(R.string.status1) + " " + getString(R.string.pwDeafult) + "  " + getString(R.string.titCode) + ": " + user.defCode);
            } else if (user.padcode.equals("valid")) {
                tvSts.setText(getString(R.string.status1) + " " + getString(R.string.pwValid));
            } else {
                LinearLayout llsts = v.findViewById(R.id.llPadCodeStatus);
                llsts.setVisibility(View.GONE);
            }
            //SET KEY DEFAULT
            llAbil = v.findViewById(R.id.llKeyCodeDeafult);
            // Visible for a null type, for ADM, or for INST on a non-ADM target. The click also
            // needs isEditAllowed at click time before the confirmation opens.
            if (currentUser.type == null || currentUser.type.equals("ADM") || (currentUser.type.equals("INST") && !user.type.equals("ADM"))) {
                llAbil.setVisibility(View.VISIBLE);
                llAbil.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener.isEditAllowed())
                            confirmDefaultPadCode();
                    }
                });
            } else llAbil.setVisibility(View.GONE);

            //SET KEY DELETE
            llAbil = v.findViewById(R.id.llKeyCodeDelete);
            // By operator precedence a null type always shows the row, even when padcode is
            // "none". Other types need ADM, or INST on a non-ADM target, and a pad code that is
            // not "none".
            if (currentUser.type == null || ((currentUser.type.equals("ADM") || (currentUser.type.equals("INST") && !user.type.equals("ADM"))) && !user.padcode.equals("none"))) {
                llAbil.setVisibility(View.VISIBLE);
                llAbil.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener.isEditAllowed())
                            confirmDeletePadCode();
                    }
                });
            } else llAbil.setVisibility(View.GONE);

            //SET PAD CODE
            final TextViewToEditPw tvPadCode = v.findViewById(R.id.subTvPadCode);
            // The mask is fixed text and does not reflect the real code length. A confirmed new
            // code goes out as command 748, in both the third and the fifth argument.
            tvPadCode.setText("*****");
            tvPadCode.setOnTextChangedListener(new TextViewToEditPw.PasswordChangedListener() {
                @Override
                public void onPasswordChanged(String newText) {
                    ConnectTaskFragment.connection.sendMessage(748, "", newText, user.index, newText);
                }
            });
            llAbil = v.findViewById(R.id.llUtilSetPadCode);
            // Setting a pad code needs the target logged in (logged equal to 1) and protocol 11.
            // The password row further down needs only the login.
            if (user.logged != null && user.logged == 1 && ConnectTaskFragment.connection.protocolVersion == 11) {
                llAbil.setVisibility(View.VISIBLE);
                llAbil.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PanelConfig.ValueRule valRule = new PanelConfig.ValueRule("num_pwd", 5);
                        tvPadCode.showPasswordDialog(getString(R.string.util_tast), valRule, true);
                    }
                });
            } else llAbil.setVisibility(View.GONE);

        }


        //TAG ACTIONS
        llsection = v.findViewById(R.id.llTagSection);
        LinearLayout llRegTag = v.findViewById(R.id.llTagRegister);
        LinearLayout llRemTag = v.findViewById(R.id.llTagRemove);
        // The tag section needs a tagStatus and a current user of null, ADM or INST type.
        if (user.tagStatus != null && (currentUser.type == null || currentUser.type.equals("ADM") || currentUser.type.equals("INST"))) {
            llsection.setVisibility(View.VISIBLE);
            TextView tvTagStatus = v.findViewById(R.id.tvTagStatus);
            // tagStatus 1 shows Remove, which goes through the edit check and a confirmation. Any
            // other value shows Register, which does neither.
            if (user.tagStatus == 1) {
                tvTagStatus.setText(getString(R.string.status1) + " " + getString(R.string.registered));
                llRegTag.setVisibility(View.GONE);
                llRemTag.setVisibility(View.VISIBLE);
                llRemTag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener.isEditAllowed())
                            confirmRemoveTag();
                    }
                });
            } else {
                tvTagStatus.setText(getString(R.string.status1) + " " + getString(R.string.notRegistered));
                llRegTag.setVisibility(View.VISIBLE);
                llRemTag.setVisibility(View.GONE);
                llRegTag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Registration opens the command dialog first. If the user cancels it, its
                        // callback sends 787 with "set_tag".
                        listener.showCommandDialog(getString(R.string.util_tag_add_box), 0, false, new Callbacks.CancelCallback() {
                            @Override
                            public void onCancel() {
                                ConnectTaskFragment.connection.sendMessage(787, String.valueOf(user.index), "", user.index, "set_tag");
                            }
                        });
                        // The register command goes out at once, without waiting for the dialog.
                        // For example, index 6 on protocol 11 gives sendMessage(786, "6", "1", 6,
                        // "set_tag"). On protocol 10 for oneself it sends 745 with idx 0.
                        int command, idx;
                        String value, value2;
                        Connect con = ConnectTaskFragment.connection;
                        if (con.protocolVersion == 10 && user.index == currentUser.index) {
                            command = 745;
                            value = "";
                            idx = 0;
                            value2 = "";
                        } else {
                            command = 786;
                            value = Integer.toString(user.index);
                            idx = user.index;
                            value2 = "set_tag";
                        }
                        con.sendMessage(command, value, "1", idx, value2);
                    }
                });
            }
        } else llsection.setVisibility(View.GONE);

        //RADIOCOM SECTION
        llsection = v.findViewById(R.id.llRadioComSection);
        llRegTag = v.findViewById(R.id.llRadioComAdd);
        llRemTag = v.findViewById(R.id.llRadioComRemove);
        LinearLayout llRcAbil = v.findViewById(R.id.llRcAbil);
        LinearLayout llRcPartitions = v.findViewById(R.id.rlRCPartitions);
        // The radio section uses the same type gate as tags, keyed on rcStatus.
        if (user.rcStatus != null && (currentUser.type == null || currentUser.type.equals("ADM") || currentUser.type.equals("INST"))) {
            llsection.setVisibility(View.VISIBLE);
            TextView tvRcStatus = v.findViewById(R.id.tvRcStatus);
            if (user.rcStatus == 1) {
                tvRcStatus.setText(getString(R.string.status1) + " " + getString(R.string.registered));
                llRegTag.setVisibility(View.GONE);
                llRemTag.setVisibility(View.VISIBLE);
                llRcAbil.setVisibility(View.VISIBLE);
                CheckBox cbRc = v.findViewById(R.id.cbRcEnabled);
                // Here setChecked runs without clearing the old listener first. The isPressed
                // check inside the handler is what keeps this programmatic change from sending a
                // command.
                cbRc.setChecked(user.rcEnabled == 1);
                cbRc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (buttonView.isPressed()) {
                            int command, idx;
                            String value, value2, value3;

                            Connect con = ConnectTaskFragment.connection;
                            // Protocol 10 on oneself sends 744 with idx 0 and an empty fifth
                            // argument. Otherwise it sends 785 with "enable_rc" or "disable_rc".
                            // Either way the third argument is the inverse of rcEnabled.
                            if (con.protocolVersion == 10 && user.index == currentUser.index) {
                                command = 744;
                                value = "";
                                value2 = user.rcEnabled == 1 ? "0" : "1";
                                idx = 0;
                                value3 = "";
                            } else {
                                command = 785;
                                value = Integer.toString(user.index);
                                value2 = user.rcEnabled == 1 ? "0" : "1";
                                idx = user.index;
                                value3 = user.rcEnabled == 1 ? "disable_rc" : "enable_rc";
                            }
                            con.sendMessage(command, value, value2, idx, value3);
                        }
                    }
                });

                // The label joins partition descriptions with ", " and trims the final two
                // characters. For example, rcPartitions [1, 3] with descriptions A and B show "A,
                // B". An empty list leaves the text as it was.
                if (user.rcPartitions != null) {
                    llRcPartitions.setVisibility(View.VISIBLE);
                    TextViewToMultipleSelection tvNotif = v.findViewById(R.id.subTvRCPartitions);
                    tvNotif.setOnIntegerSelectionListener(new TextViewToMultipleSelection.MultiSelectionListener() {
                        @Override
                        public void onSelectionConfirmed(ArrayList<Integer> selectedIndexes) {
                            ConfigRequest.UserUpdate userUpdate = new ConfigRequest.UserUpdate();
                            userUpdate.index = userIndex;
                            // The confirmed indexes are sent unchanged as rcPartitions in a
                            // one-entry ConfigRequest.
                            userUpdate.rcPartitions = selectedIndexes;
                            ConfigRequest confReq = new ConfigRequest();
                            confReq.users = new ArrayList<>();
                            confReq.users.add(userUpdate);
                            Connect.sendCommand(confReq, (MainActivity) getActivity(), true);
                        }
                    });
                    if (user.rcPartitions.size() > 0) {
                        String partition = "";
                        for (int index : user.rcPartitions) {
                            partition += ConnectTaskFragment.imageMessage.getPartitionFromIndex(index).desc + ", ";
                        }
                        tvNotif.setText(partition.substring(0, partition.length() - 2));
                    }
                    llRcPartitions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is built from the partition values, the panel's
                            // partitions and the user's current rcPartitions, all read when the
                            // row is tapped.
                            tvNotif.showSelectionDialog(TextViewToMultipleSelection.buildFilteredItems(PanelConfig.ZONE_PARTITIONS_VALUES, ConnectTaskFragment.imageMessage.partitions, user.rcPartitions), R.string.userPartitions);
                        }
                    });
                } else {
                    llRcPartitions.setVisibility(View.GONE);
                }

            } else {
                tvRcStatus.setText(getString(R.string.status1) + " " + getString(R.string.notRegistered));
                llRcAbil.setVisibility(View.GONE);
                llRegTag.setVisibility(View.VISIBLE);
                llRemTag.setVisibility(View.GONE);
                llRcPartitions.setVisibility(View.GONE);
            }
            // One handler serves both the add and remove rows. This local shadows the listener
            // field for the rest of the block. Removal asks for confirmation first, while adding
            // calls toggleRadioCom directly.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (user.rcStatus == 1) {
                        confirmDeleteRadioCom();
                    } else {
                        toggleRadioCom();
                    }
                }
            };
            llRegTag.setOnClickListener(listener);
            llRemTag.setOnClickListener(listener);
        } else llsection.setVisibility(View.GONE);

        //Hide the RADIOCOM BUTTONS if protocol 10
        if (ConnectTaskFragment.connection.protocolVersion == 10) {
            llRegTag.setVisibility(View.GONE);
            llRemTag.setVisibility(View.GONE);
        }

        //PASSWORD ACTIONS
        llsection = v.findViewById(R.id.llRemAccSection);
        // llRegTag and llRemTag are reused for the default and delete password rows, and llsts
        // first points at the password status row.
        final LinearLayout llsetPw = v.findViewById(R.id.llUtilSetPw);
        llRegTag = v.findViewById(R.id.llRemAccDefault);
        llRemTag = v.findViewById(R.id.llRemAccDelete);
        LinearLayout llsts = v.findViewById(R.id.llRemAccStatus);
        // The section appears for a password, a partitions list, or a SURV target that has radio
        // partitions. If none of these apply, the else branch returns and skips notifications.
        if (user.password != null || user.partitionsList != null || (user.type != null && user.type.equals("SURV") && user.rcPartitions != null)) {
            llsection.setVisibility(View.VISIBLE);

            if (user.password != null) {
                TextView tvKeyStatus = v.findViewById(R.id.tvKeyStatus);
                // The status follows the pad-code pattern, but "default" shows user.user after the
                // password label. An unknown value hides rlKeyStatus.
                if (user.password.equals("none")) {
                    tvKeyStatus.setText(getString(R.string.status1) + " " + getString(R.string.pwNoConfig));
                } else if (user.password.equals("default")) {
                    tvKeyStatus.setText(getString(R.string.status1) + " " + getString(R.string.pwDeafult) + "  " + getString(R.string.titPassword) + ": " + user.user);
                } else if (user.password.equals("valid")) {
                    tvKeyStatus.setText(getString(R.string.status1) + " " + getString(R.string.pwValid));
                } else {
                    RelativeLayout rlKeyStatus = v.findViewById(R.id.rlKeyStatus);
                    rlKeyStatus.setVisibility(View.GONE);
                }

                //SET PW
                final TextViewToEditPw tvPw = v.findViewById(R.id.subTvPw);
                // Fixed four-character mask. A confirmed new password goes out as command 741, in
                // both the third and the fifth argument.
                tvPw.setText("****");
                tvPw.setOnTextChangedListener(new TextViewToEditPw.PasswordChangedListener() {
                    @Override
                    public void onPasswordChanged(String newText) {
                        ConnectTaskFragment.connection.sendMessage(741, "", newText, user.index, newText);
                    }
                });
                // Unlike the pad-code row, setting a password needs only the target logged in, on
                // either protocol.
                if (user.logged != null && user.logged == 1) {
                    llsetPw.setVisibility(View.VISIBLE);
                    llsetPw.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PanelConfig.ValueRule valRule = new PanelConfig.ValueRule("pwd", 20);
                            tvPw.showPasswordDialog(getString(R.string.util_set_pw), valRule, true);
                        }
                    });
                } else llsetPw.setVisibility(View.GONE);

                //SET PW DEFAULT BUTTON
                if (currentUser.type == null || (ConnectTaskFragment.connection.protocolVersion == 11 && currentUser.type.equals("ADM")) || (ConnectTaskFragment.connection.protocolVersion == 11 && currentUser.type.equals("INST") && !user.type.equals("ADM")) || (ConnectTaskFragment.connection.protocolVersion == 10 && currentUser.type.equals("ADM") && user.index != currentUser.index)) {
                    llRegTag.setVisibility(View.VISIBLE);
                    llRegTag.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener.isEditAllowed())
                                confirmDefaultPw();

                        }
                    });
                } else llRegTag.setVisibility(View.GONE);

                //SET PW DELETE BUTTON
                if (currentUser.type == null || (currentUser.type.equals("ADM") || (currentUser.type.equals("INST") && !user.type.equals("ADM"))) && (user.index != currentUser.index && !user.password.equals("none"))) {
                    llRemTag.setVisibility(View.VISIBLE);
                    llRemTag.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener.isEditAllowed())
                                confirmDeletePw();
                        }
                    });
                } else llRemTag.setVisibility(View.GONE);
            } else {
                // Without a password, all four password rows are hidden. The section itself can
                // stay visible for the partitions row below.
                llsts.setVisibility(View.GONE);
                llRemTag.setVisibility(View.GONE);
                llRegTag.setVisibility(View.GONE);
                llsetPw.setVisibility(View.GONE);
            }

            //USER PARTITIONS USER RCPARTITIONS
            llsts = v.findViewById(R.id.rlUserPartitions);
            if (user.partitionsList != null || (user.type != null && user.type.equals("SURV") && user.rcPartitions != null)) {
                if (currentUser.type == null || currentUser.type.equals("ADM") || currentUser.type.equals("INST")) {
                    ArrayList<Integer> list = user.partitionsList;
                    if (user.type.equals("SURV") && user.rcPartitions != null) list = user.rcPartitions;
                    llsts.setVisibility(View.VISIBLE);
                    TextViewToMultipleSelection tvNotif = v.findViewById(R.id.subTvUserPartitions);
                    tvNotif.setOnIntegerSelectionListener(new TextViewToMultipleSelection.MultiSelectionListener() {
                        @Override
                        public void onSelectionConfirmed(ArrayList<Integer> selectedIndexes) {
                            ConfigRequest.UserUpdate userUpdate = new ConfigRequest.UserUpdate();
                            userUpdate.index = userIndex;
                            if (user.type.equals("SURV") && user.rcPartitions != null)
                                userUpdate.rcPartitions = selectedIndexes;
                            else userUpdate.partitionsList = selectedIndexes;
                            ConfigRequest confReq = new ConfigRequest();
                            confReq.users = new ArrayList<>();
                            confReq.users.add(userUpdate);
                            Connect.sendCommand(confReq, (MainActivity) getActivity(), true);
                        }
                    });
                    // Same join and trim as the radio partitions label. An empty list keeps
                    // whatever text the view already had.
                    if (list.size() > 0) {
                        String partition = "";
                        for (int index : list) {
                            partition += ConnectTaskFragment.imageMessage.getPartitionFromIndex(index).desc + ", ";
                        }
                        tvNotif.setText(partition.substring(0, partition.length() - 2));
                    }
                    // A final copy is needed so the click handler below can capture the chosen
                    // list.
                    final ArrayList<Integer> l = list;
                    llsts.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tvNotif.showSelectionDialog(TextViewToMultipleSelection.buildFilteredItems(PanelConfig.ZONE_PARTITIONS_VALUES, ConnectTaskFragment.imageMessage.partitions, l), R.string.userPartitions);
                        }
                    });
                } else llsts.setVisibility(View.GONE);
            } else llsts.setVisibility(View.GONE);

        } else {
            llsection.setVisibility(View.GONE);
            return;
        }

        //USER NOTIFICATIONS
        llsts = v.findViewById(R.id.rlUserNotifications);
        // Reached only when the password section was shown. Notifications then need a non-null
        // list and a current user of null, ADM or INST type.
        if (user.notif != null && (currentUser.type == null || currentUser.type.equals("ADM") || currentUser.type.equals("INST"))) {
            llsts.setVisibility(View.VISIBLE);
            TextViewToMultipleSelection tvNotif = v.findViewById(R.id.subTvUserNotifications);
            tvNotif.setOnIntegerSelectionListener(new TextViewToMultipleSelection.MultiSelectionListener() {
                @Override
                public void onSelectionConfirmed(ArrayList<Integer> selectedIndexes) {
                    ConfigRequest.UserUpdate userUpdate = new ConfigRequest.UserUpdate();
                    userUpdate.index = userIndex;
                    // Selected positions are mapped back to event values through
                    // VALUES_NOTIFICATION_EVENTS before sending. The request lists values, not
                    // indexes.
                    userUpdate.notif = new ArrayList<>();
                    for (int index : selectedIndexes) {
                        userUpdate.notif.add(PanelConfig.VALUES_NOTIFICATION_EVENTS[index]);
                    }
                    ConfigRequest confReq = new ConfigRequest();
                    confReq.users = new ArrayList<>();
                    confReq.users.add(userUpdate);
                    Connect.sendCommand(confReq, (MainActivity) getActivity(), true);
                }
            });
            // "-" stands in for an empty list. Otherwise each stored value is turned into a
            // position in eventNames and the names are joined with ", ".
            String notifications = "-";
            if (user.notif.size() > 0) {
                notifications = "";
                for (String notifString : user.notif) {
                    int i = ConnectTaskFragment.imageMessage.getIndexEventNotifFromValue(notifString);
                    notifications += eventNames[i] + ", ";
                }
                notifications = notifications.substring(0, notifications.length() - 2);
            }
            tvNotif.setText(notifications);
            llsts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dialog items come from eventNames with the user's stored values
                    // pre-selected, read at tap time.
                    tvNotif.showSelectionDialog(TextViewToMultipleSelection.buildItemsFromValues(eventNames, user.notif), R.string.userNotifications);
                }
            });
        } else llsts.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // false leaves attaching the inflated view to the fragment machinery, which adds it to the
        // container itself.
        return inflater.inflate(R.layout.user_detail_fragment, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state wins over arguments, so after recreation the index saved in
        // onSaveInstanceState is used. A missing key yields 0 in both branches.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            //USE SAVED STATE
            userIndex = savedInstanceState.getInt(ARG_CURRENT_USER, 0);
        } else {
            //USE ARGUMENTS PASSED BY CALLER
            Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
            if (args != null)
                userIndex = args.getInt(ARG_CURRENT_USER, 0);
        }
        // These loads must happen before the view is built, because populateView reads currentUser
        // and eventNames and does not set them itself.
        user = ConnectTaskFragment.imageMessage.getUserFromIndex(userIndex);
        currentUser = ConnectTaskFragment.imageMessage.getCurrentUser();
        eventNames = getResources().getStringArray(R.array.eventNotificationNames);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the shared app state as the user-detail page on every resume, including a return
        // from another screen.
        ConnectTaskFragment.appState = PageType.PANEL_USER_DETAIL;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the index under the same key that onCreate reads back.
        outState.putInt(ARG_CURRENT_USER, userIndex);
    }

    /**
     * Opens the command dialog whose cancel sends cmd "canc_rc", then sends the main request at
     * once. The request is "del_rc" when rcStatus is 1, else "set_rc". The sendCommand flag is
     * true only for delete. For example, rcStatus 0 sends "set_rc" with false.
     */
    private void toggleRadioCom() {
        listener.showCommandDialog(getString(R.string.util_rc_add_box), 0, false, new Callbacks.CancelCallback() {
            @Override
            public void onCancel() {
                ConfigRequest.UserUpdate userUpdate = new ConfigRequest.UserUpdate();
                userUpdate.index = userIndex;
                userUpdate.cmd = "canc_rc";
                ConfigRequest confReq = new ConfigRequest();
                confReq.users = new ArrayList<>();
                confReq.users.add(userUpdate);
                Connect.sendCommand(confReq, (MainActivity) getActivity(), true);
            }
        });

        ConfigRequest.UserUpdate userUpdate = new ConfigRequest.UserUpdate();
        userUpdate.index = userIndex;
        userUpdate.cmd = user.rcStatus == 1 ? "del_rc" : "set_rc";
        ConfigRequest confReq = new ConfigRequest();
        confReq.users = new ArrayList<>();
        confReq.users.add(userUpdate);
        Connect.sendCommand(confReq, (MainActivity) getActivity(), user.rcStatus == 1);
    }

    /**
     * Implemented by the host activity. This fragment always passes timer 0 and isWarning false,
     * and uses the callback's onCancel to send a cancel command. isEditAllowed gates only the
     * default and delete actions for pad code and password, and tag removal. refreshDetail runs at
     * the start of every populateView.
     */
    public interface UserDetailListener {
        void showCommandDialog(String dialogText, int timer, boolean isWarning, Callbacks.CancelCallback confirmedCallback);

        boolean isEditAllowed();

        void refreshDetail();
    }
}
