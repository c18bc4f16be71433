/*
 * Shows the panel's general settings (alarm time, maintenance mode, time settings, siren test,
 * panel reboot) and a per-device app logo for installer users. Setting values are read from the
 * shared ConnectTaskFragment.imageMessage; edits go out either as a ConfigRequest through
 * Connect.sendCommand or as numbered messages through ConnectTaskFragment.connection. The logo
 * flow runs from the add button to an image chooser (asking for READ_EXTERNAL_STORAGE first when
 * needed), then onActivityResult copies the pick into a per-device path, stores that path under
 * "app_logo" in the device's preferences, and updateLogo redraws. refreshContent runs from
 * onViewCreated with the inflated view and from onResume with null.
 */
package com.syvoria.unica;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.syvoria.unica.FilePaths;

import com.daimajia.swipe.SwipeLayout;
import com.mm.android.deviceaddmodule.p_inputsn.scanresult.ImageUtil;
import com.syvoria.common.TextViewToEdit;
import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.ConfigRequest;
import com.syvoria.proto.PanelConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class PanelGeneralFragment extends Fragment {
    /**
     * Assigned in onAttach and used for the title, navigation and confirmation prompts.
     */
    private PanelGeneralListener panelListener;
    /**
     * Holds the chooser while the storage permission request is in flight, so
     * onRequestPermissionsResult can launch it once granted.
     */
    private Intent pendingPermissionIntent; //add logo
    Button addLogoButton;
    Button removeLogoButton;
    ImageView logoView;
    /**
     * Assigned only when the maintenance row is shown.
     */
    CheckBox maintenanceCheckBox;

    public interface PanelGeneralListener {
        void setTitle(String title);
        void navigate(PageType pageType, Bundle bundle);
        void showConfirm(boolean confirmType, int whatConfirm);
    }

    /**
     * Copies the whole file through channels. I/O errors are printed and make it return false; the
     * destination may then be missing or partial.
     */
    private boolean copyFile(File source, File destination) {

        FileChannel src = null;
        FileChannel dst =null;
        try {
             src = new FileInputStream(source).getChannel();
             dst = new FileOutputStream(destination).getChannel();
            // Copies from position 0 for the source's full size.
            src.transferTo(0, src.size(), dst);

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (src != null){
                try {
                    src.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (dst != null){
                try {
                    dst.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return true;
    }
    /**
     * The logo path comes from per-device preferences; a non-empty path is decoded and shown with
     * the remove button, an empty one shows the add button instead.
     */
    private void updateLogo(){

        // One preferences file per device id, so for id 7 the name is "device_data_7"; the same
        // name is built in onActivityResult and in the remove handler.
        String sharedFileName = "device_data_" + ConnectTaskFragment.idCurrDevice;
        SharedPreferences sharedPref = getContext().getSharedPreferences(sharedFileName, Context.MODE_PRIVATE);
        String appLogoPath = sharedPref.getString("app_logo","");
        // A missing key reads as the empty default and is treated as no logo.
        if (appLogoPath.length() > 0) {
            try (FileInputStream in = new FileInputStream(appLogoPath)) {
                // An undecodable file gives a null bitmap, which leaves the image empty while the
                // remove button still shows.
                Bitmap bm = BitmapFactory.decodeStream(in);
                // Guards against a call before onCreateView has assigned the views.
                if (logoView != null) {
                    logoView.setImageBitmap(bm);
                    logoView.setVisibility(View.VISIBLE);
                    removeLogoButton.setVisibility(View.VISIBLE);
                    addLogoButton.setVisibility(View.GONE);
                }
            } catch (IOException e) {
                // If the stored file cannot be opened, the views keep their previous state.
                e.printStackTrace();
            }
        } else {
            if (logoView != null) {
                // INVISIBLE rather than GONE keeps the image's space in the layout.
                logoView.setVisibility(View.INVISIBLE);
                removeLogoButton.setVisibility(View.GONE);
                addLogoButton.setVisibility(View.VISIBLE);
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2 is the same code used for the chooser launches, so only those results are handled
        // here; a cancelled pick changes nothing.
        if (requestCode == 2 && resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            Uri fileUri = data.getData();

            String source, destination;
            // Resolves the chosen content URI to a filesystem path that a File can open.
            source = ImageUtil.getImageAbsolutePath(getContext(),fileUri);
            File fileSource = new File(source);
            // The destination depends only on the device id, so a new logo overwrites the previous
            // copy for that device.
            destination = FilePaths.getFilePath(FilePaths.FileKind.DHAppLogo,String.valueOf(ConnectTaskFragment.idCurrDevice));

            File fileDest = new File(destination);
            // The chosen image is copied into the app's own per-device logo path, so the saved
            // path does not depend on the picked source staying available. A failed copy keeps
            // the logo as it was.
            if (!copyFile(fileSource,fileDest)) {
                return;
            }
            String sharedFileName = "device_data_" + ConnectTaskFragment.idCurrDevice;
            SharedPreferences sharedPref = getContext().getSharedPreferences(sharedFileName, Context.MODE_PRIVATE);
            // commit writes synchronously, so updateLogo below reads the new path back.
            sharedPref.edit().putString("app_logo",destination).commit();

            updateLogo();
        } else {
            // Results for any other request code go to the default handling.
            super.onActivityResult(requestCode, resultCode,data);
        }

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach( context);
        if (context instanceof Activity){
            Activity activity = (Activity) context;
            try {
                // As in the other fragments, a host lacking the listener interface fails here with
                // a descriptive exception.
                panelListener = (PanelGeneralFragment.PanelGeneralListener) activity;
            }
            catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnPanelGeneralEventListener");
            }
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.panel_general_fragment, container, false);
        logoView = view.findViewById(R.id.imgLogo);
        final SwipeLayout swipeLayout = view.findViewById(R.id.image_ipck_ll);


        LinearLayout rowLogo = view.findViewById(R.id.rlPanelLogo);
        // The logo row appears only when the current user's type is "INST"; a missing user or type
        // hides it.
        rowLogo.setVisibility(ConnectTaskFragment.imageMessage.getCurrentUser() != null && ConnectTaskFragment.imageMessage.getCurrentUser().type != null &&
                ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("INST") ? View.VISIBLE : View.GONE);
        //add logo

        addLogoButton = view.findViewById(R.id.bAddLogo);

        addLogoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/png");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The chooser wraps a GET_CONTENT request limited to PNG images.
                Intent chooser = Intent.createChooser(intent, "Choose a file");
                if (ContextCompat.checkSelfPermission(getActivity(),
                        android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Without the permission the chooser is parked and the request uses code 2;
                    // the swipe layout stays open on this path.
                    pendingPermissionIntent = chooser;
                    requestPermissions(
                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                            2);

                } else {

                    // Result arrives in onActivityResult with code 2.
                    startActivityForResult(chooser, 2);
                    swipeLayout.close();
                }

            }
        });
        removeLogoButton = view.findViewById(R.id.bRemLogo);

        removeLogoButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String sharedFileName = "device_data_" + ConnectTaskFragment.idCurrDevice;
                SharedPreferences sharedPref = getContext().getSharedPreferences(sharedFileName, Context.MODE_PRIVATE);
                // Only the stored path is dropped; the copied file at the per-device destination
                // stays on disk.
                sharedPref.edit().remove("app_logo").commit();
                updateLogo();
                swipeLayout.close();
            }
        });

        // Sets the initial logo state as soon as the views exist.
        updateLogo();




        return view;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2) {
            // A denial or an empty result array leaves the pending chooser unlaunched.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                startActivityForResult(pendingPermissionIntent, 2);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this page as the visible one in shared static state.
        ConnectTaskFragment.appState = PageType.PANEL_GENERAL;
        refreshContent(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        refreshContent(view);
    }

    /**
     * Rebuilds every row from the panel image. A null callerView means lookups go through the activity's
     * decor view, which is the case on resume.
     */
    @SuppressLint("SetTextI18n")
    public void refreshContent(View callerView) {
        if (!isAdded()) return;
        View v;
        if (callerView == null) {
            if (getActivity() == null) return;
            v = getActivity().getWindow().getDecorView();
        } else {
            v = callerView ;
        }

        /*
      friendly title of option selected
 */
         // Replace the text in the main bar.
        panelListener.setTitle("");



        LinearLayout rowAlarmTime = v.findViewById(R.id.rlAlarmTime);
        // A panel that reports no alarm time hides the row entirely.
        if (ConnectTaskFragment.imageMessage.system.alarmTime == null) {
            rowAlarmTime.setVisibility(View.GONE);
        } else {
            rowAlarmTime.setVisibility(View.VISIBLE);
            final TextViewToEdit subTvAlarmTime = v.findViewById(R.id.subTvAlarmTime);
            subTvAlarmTime.setText(String.valueOf(ConnectTaskFragment.imageMessage.system.alarmTime));
            // The listener receives the edited text and sends it as an integer alarmTime in a
            // request that carries nothing else.
            subTvAlarmTime.setOnTextChangedListener(new TextViewToEdit.TextChangedListener() {

                @Override
                public void onTextChanged(String newText) {

                    ConfigRequest configRequest = new ConfigRequest();
                    configRequest.system = new ConfigRequest.SystemConfig();
                    configRequest.system.alarmTime = Integer.parseInt(newText);

                    Connect.sendCommand(configRequest, (MainActivity)getActivity(), true);
                }
            });


            rowAlarmTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View bu) {
                    // The edit dialog is given an integer rule with bounds 0 and 600, built fresh
                    // on each tap.
                    PanelConfig.ValueRule rule = new PanelConfig.ValueRule("int",0,600);
                    subTvAlarmTime.showEditDialog(getString(R.string.genAlarmTime), rule);
                }
            });
        }




        LinearLayout rowEnabledMaintenance = v.findViewById(R.id.rlEnabledMaintenance);
        // Maintenance is shown only when the panel marks it visible (1), reports a value, and the
        // user is "ADM" or "INST"; with no current user or type known it is hidden.
        if (ConnectTaskFragment.imageMessage.test.maintVisible == null || ConnectTaskFragment.imageMessage.test.maintVisible != 1 || ConnectTaskFragment.imageMessage.system.maintenance == null ||
                ConnectTaskFragment.imageMessage.getCurrentUser() == null || ConnectTaskFragment.imageMessage.getCurrentUser().type == null ||
                !(ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("ADM") || ConnectTaskFragment.imageMessage.getCurrentUser().type.equals("INST")) ) {
            rowEnabledMaintenance.setVisibility(View.GONE);
        } else {
            rowEnabledMaintenance.setVisibility(View.VISIBLE);
            maintenanceCheckBox = v.findViewById(R.id.cbEnabledMaintenance);
            // Only a value of 1 checks the box; any other value leaves it unchecked.
            maintenanceCheckBox.setChecked(ConnectTaskFragment.imageMessage.system.maintenance == 1);

            maintenanceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isPressed filters out programmatic changes: a listener left from an earlier
                    // refresh would otherwise fire on setChecked above and resend the current
                    // state.
                    if (buttonView.isPressed()) {
                        // Sends message 1050 with "1" or "0" as its value and a matching on or off
                        // tag.
                        ConnectTaskFragment.connection.sendMessage(1050, "", isChecked ? "1" : "0", 0, isChecked ? "set_man_on" : "set_man_off");
                    }
                }
            });
        }

        LinearLayout rowTimeSettings = v.findViewById(R.id.rlTimeSettings);
        // A missing dateTime hides the row; the time settings page read its fields on creation, so
        // it is reached only when they exist.
        if (ConnectTaskFragment.imageMessage.system.dateTime == null) {
            rowTimeSettings.setVisibility(View.GONE);
        } else {
            rowTimeSettings.setVisibility(View.VISIBLE);
            rowTimeSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View bu) {
                    panelListener.navigate(PageType.ALARM_TIME_SETTINGS, null);
                }
            });
        }

        LinearLayout rowSiren = v.findViewById(R.id.rlTestSiren);
        // The siren row needs sirenVisible to be exactly 1; null or any other value hides it.
        if (ConnectTaskFragment.imageMessage.test.sirenVisible == null || ConnectTaskFragment.imageMessage.test.sirenVisible != 1) {
            rowSiren.setVisibility(View.GONE);

        }
        else {
            rowSiren.setVisibility(View.VISIBLE);
            rowSiren.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View bu) {
                    // Sends message 1052 with empty payload fields and the "start_siren" tag.
                    ConnectTaskFragment.connection.sendMessage(1052,"","",0,"start_siren");
                }
            });
        }

        //reboot panel
        LinearLayout rowPanelReboot = v.findViewById(R.id.rlPanelreboot);

        // Protocol version 10 hides the reboot row; every other version shows it.
        if (ConnectTaskFragment.connection.protocolVersion == 10) {

            rowPanelReboot.setVisibility(View.GONE);
        }
        else {

            rowPanelReboot.setVisibility(View.VISIBLE);
            rowPanelReboot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View bu) {

                    // The tap only asks the host to show a confirmation with the lan_confirm text;
                    // nothing is sent from here.
                    panelListener.showConfirm(true, R.string.lan_confirm);
                }
            });
        }

    }
}
