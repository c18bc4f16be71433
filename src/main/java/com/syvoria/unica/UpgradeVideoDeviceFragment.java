/*
 * Shows a pending firmware upgrade for one video device and starts it after confirmation. onCreate
 * reads "sn", "newVersion" and "description" from the arguments and finds the device bean by
 * serial in accountStore; onCreateView shows the version, description and a model image.
 * Confirming the upgrade dialog shows non-cancelable progress at 0 and calls upgradeDevice on the
 * device API with this fragment as the UpgradeCallback. Results return through onDeviceUpdated and
 * onError, which report them with the host's showMessage. The host activity must implement
 * UpgradeEventListener.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvoria.polservicesecurity.R;
import com.syvoria.video.openapi.entity.DeviceDetailListData;

import videoapi.ApiClient;
import videoapi.DeviceUnbindApi;
import videoapi.UpgradeCallback;

public class UpgradeVideoDeviceFragment extends Fragment
        implements UpgradeCallback {

    /**
     * Looked up by serial in onCreate; used to pick the image from the device model.
     */
    private DeviceDetailListData.ResponseData.DeviceListBean device;
    private String deviceSn;
    private String newVersion;
    private String versionDescription;

    /**
     * Device API from the ApiClient singleton, fetched in onCreate and fetched again at
     * confirmation if still null.
     */
    private DeviceUnbindApi updater;


    public interface UpgradeEventListener{
        void showMessage(String message);
        void showProgress(String message, int progress, boolean cancelable);
    }

    private UpgradeEventListener listener;


    /**
     * Returns early when the fragment is no longer added, because getResources needs an attached
     * host.
     */
    @Override
    public void onDeviceUpdated(boolean status) {
        if (!isAdded())
            return;

        listener.showMessage( getResources().getString(R.string.lc_demo_device_update_success));
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            Activity a=(Activity) context;
            try {
                listener = (UpgradeEventListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString()
                        + " must implement OnNewEditDeviceListener");
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained once per fragment creation and reused for the upgrade request.
        updater = ApiClient.getInstance().getDeviceApi();

        final Bundle args = getArguments();
        if (args != null) {
            deviceSn = args.getString("sn");
            newVersion = args.getString("newVersion");
            versionDescription = args.getString("description");
        }

        // Runs after the arguments are read, so the lookup uses the serial just obtained.
        device = ConnectTaskFragment.accountStore.getDeviceBean(deviceSn);
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.upgrade_video_device_fragment, container, false );

        TextView tv = v.findViewById(R.id.tv_device_version);
        tv.setText(newVersion);

        tv = v.findViewById(R.id.tv_device_version2);
        tv.setText(versionDescription);

        tv = v.findViewById(R.id.tv_upgrade);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.lc_demo_device_update_msg);
                builder.setPositiveButton(R.string.lc_demo_device_begin_update, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Progress is shown at 0 and non-cancelable before the request starts; the
                        // outcome is reported later through the callbacks.
                        listener.showProgress(getString(R.string.lc_demo_device_updating), 0, false);
                        if (updater == null)
                            updater = ApiClient.getInstance().getDeviceApi();
                        // Passing this fragment routes completion to onDeviceUpdated and failure
                        // to onError.
                        updater.upgradeDevice(deviceSn, UpgradeVideoDeviceFragment.this);
                    }
                });
                // The neutral cancel button only dismisses the dialog.
                builder.setNeutralButton(R.string.cancel, null);
                AlertDialog alert = builder.create();
                alert.show();
            }
        });


        // The image resource is chosen by accountStore from the device model.
        int devImage = ConnectTaskFragment.accountStore.getDeviceImageRes(device.deviceModel);
        ImageView img = v.findViewById(R.id.imageDevice);
        img.setImageResource(devImage);


        v.setBackgroundResource(R.drawable.back_shape);

        return v;
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Shows the exception's message text through the host.
     */
    @Override
    public void onError(Throwable e) {
        listener.showMessage( e.getMessage() );
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Records the current page in ConnectTaskFragment's shared appState.
        ConnectTaskFragment.appState = PageType.UPGRADE_VIDEO_DEVICE;
    }

}
