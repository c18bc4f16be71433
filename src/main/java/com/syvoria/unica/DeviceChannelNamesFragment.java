/*
 * Lets the user rename each channel of one video device, identified by the serial number passed as
 * the "sn" argument. onCreate reads the channels from ConnectTaskFragment.accountStore and copies
 * their names into a list that the adapter edits. When a row's field loses focus with a changed
 * name, a rename request goes to the device API with this fragment as the callback. Every
 * onNameModified callback sets nameChanged, and onDetach then has the account store fetch the
 * device list again. A watcher on each field filters the typed text.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.mm.android.deviceaddmodule.helper.DeviceAddHelper;
import com.mm.android.deviceaddmodule.mobilecommon.widget.ClearEditText;
import com.syvoria.polservicesecurity.R;
import com.syvoria.video.openapi.entity.DeviceDetailListData;
import com.syvoria.video.openapi.entity.DeviceModifyNameData;

import java.util.ArrayList;
import java.util.List;

import videoapi.ApiClient;
import videoapi.DeviceUnbindApi;
import videoapi.ModifyNameCallback;

public class DeviceChannelNamesFragment extends ListFragment implements ModifyNameCallback {

    private List<DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean> channels;
    private List<String> channelNames;
    private String serialNumber;
    private DeviceUnbindApi modifyService;
    private ChannelNameAdapter adapter;
    private OnNewEditDeviceListener listener;
    private static Handler handler;
    /**
     * Set by onNameModified and read in onDetach, so leaving the screen triggers one device-list
     * reload after any reported rename.
     */
    private boolean nameChanged;

    private DeviceDetailListData.ResponseData.DeviceListBean device;

    public interface OnNewEditDeviceListener {
        public void showMessage(String s);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof Activity) {
            try {
                listener = (OnNewEditDeviceListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnNewEditDeviceListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        modifyService = ApiClient.getInstance().getDeviceApi();

        final Bundle bundle = this.getArguments();
        // Without arguments serialNumber stays null, and the store lookups below are called with
        // null.
        if (bundle != null) {
            serialNumber = bundle.getString("sn");
        }
        nameChanged = false;
        device = ConnectTaskFragment.accountStore.getDeviceBean(serialNumber);
        // The order of this list defines the row positions, and a row's position is what gets sent
        // as its channel id.
        channels = ConnectTaskFragment.accountStore.getDeviceChannels(serialNumber);
        channelNames = new ArrayList<String>();
        // Names are copied to a separate list, so edits never change the channel beans, and on
        // blur the comparison is against the name last sent (at first the original one).
        for (DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean ch: channels)
            channelNames.add(ch.channelName);

        adapter = new ChannelNameAdapter(getActivity(), R.layout.channel_edit_name_list_item, channelNames);
        setListAdapter(adapter);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.device_channel_names_fragment, container, false);
        if (rootView != null)
            rootView.setBackgroundResource(R.drawable.back_shape);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // The flag is cleared after fetching, so a later detach reloads only if another rename was
        // reported in the meantime.
        if (nameChanged) {
            ConnectTaskFragment.accountStore.loadIndex = -3;
            ConnectTaskFragment.accountStore.fetchDeviceList();
            nameChanged = false;
        }
        super.onDetach();
    }

    @Override
    public void onError(Throwable throwable) {

        // The listener is set only on attach to an Activity, so errors reach the host only in that
        // case.
        listener.showMessage(throwable.getMessage());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectTaskFragment.appState = PageType.CHANNEL_LIST_NAME_VIDEO;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onNameModified(boolean result) {

        // The boolean result is not checked, so even false shows an empty message and marks the
        // names as changed.
        listener.showMessage("");
        nameChanged = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Lets the edit fields inside rows take focus. Without it the list keeps focus and the
        // blur handler that sends renames never fires.
        getListView().setItemsCanFocus(true);
    }

    private class ChannelNameAdapter extends ArrayAdapter<String> {
        int layoutResId;
        List<String> names;
        Context context;

        public ChannelNameAdapter(Context context, int layoutResId,List<String> names) {
            super(context, layoutResId, names);
            this.layoutResId = layoutResId;
            this.context = context;
            this.names = names;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            // A new row is inflated on every call and convertView is ignored. Each field therefore
            // gets exactly one watcher and one focus listener, rather than piling them onto a
            // reused view.
            View row = inflater.inflate(layoutResId, parent, false);
             ViewHolder holder = new ViewHolder();
            holder.titleView = row.findViewById(R.id.titleChannelName);
            holder.nameEdit = row.findViewById(R.id.sumChannelName);
            // The position is stored as the tag, read back and used as the field's id. The third
            // row's field, for example, gets id 2.
            holder.nameEdit.setTag(position);
            holder.nameEdit.setText(names.get(position));

            // The title is the channel label with a 1-based number, so position 0 shows the label
            // followed by " 1".
            String name = getString(R.string.channelName)  + " " + (position + 1);
            holder.titleView.setText(name);

            final int id = (int)holder.nameEdit.getTag();
            holder.nameEdit.setId(id);
            final DeviceNameWatcher watcher = new DeviceNameWatcher(holder.nameEdit, getContext());
            holder.nameEdit.addTextChangedListener(watcher);

            // when the field loses focus, a changed name is sent to the server
            holder.nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v,final boolean hasFocus) {

                    final ClearEditText editCheck = (ClearEditText)v;

                    if (!hasFocus) {
                        // Compares against the name last sent, which the list keeps, so an unchanged
                        // name is not sent again.
                        String channelName = names.get(position);
                        if (!editCheck.getText().toString().equals(channelName )) {
                            final DeviceModifyNameData data = new DeviceModifyNameData();
                            data.data.deviceId = serialNumber;
                            // The channel id is the zero-based row position as text. The second
                            // row sends "1".
                            data.data.channelId=String.valueOf(position);
                            data.data.name=editCheck.getText().toString();
                            // The list is updated before the request completes. A failed request
                            // still leaves the new name as the base for the next comparison.
                            names.set(position, data.data.name);
                            modifyService.modifyDeviceName(data, DeviceChannelNamesFragment.this);
                        }
                    } else {
                        // Gaining focus moves the cursor to the end of the current text.
                        editCheck.setSelection(editCheck.getText().length());
                    }
                }
            });
            return row;
        }

        class ViewHolder {
            TextView titleView;
            ClearEditText nameEdit;
        }
    }

    /**
     * Keeps a field's text in the form given by DeviceAddHelper.strDeviceNameFilter while the user
     * types, and shows a toast when the text is blank.
     */
    public static class DeviceNameWatcher implements TextWatcher {
        private ClearEditText editText;
        private Context context;

        public DeviceNameWatcher(ClearEditText editText, Context context) {
            this.editText = editText;
            this.context = context;
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }


        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String deviceName = s.toString().trim();
            if (!TextUtils.isEmpty(deviceName)) {
                // The watcher removes itself before setText and re-adds itself afterwards, so the
                // replacement text does not re-enter onTextChanged.
                editText.removeTextChangedListener(this);
                String name = DeviceAddHelper.strDeviceNameFilter(deviceName);
                // The comparison is against the trimmed text. Input "Cam 1 " that the filter
                // returns as "Cam 1" is left as typed, trailing space included.
                if (!name.equals(deviceName)) {
                    editText.setText(name);
                    editText.setSelection(name.length());
                }
                editText.addTextChangedListener(this);
            } else {
                // Blank or whitespace-only text only triggers the toast. The field keeps the blank
                // value, and the blur handler still sends it if it differs from the stored name.
                Toast.makeText(context, "Please enter some value", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
