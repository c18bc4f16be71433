/*
 * Shows an empty page whose text asks the user to select a device when
 * ConnectTaskFragment.deviceUsers has any entries, and is blank otherwise.
 */
package com.syvoria.unica;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvoria.polservicesecurity.R;

public class NoDevicesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.empty_fragment, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Records the empty page as current in the shared appState.
        ConnectTaskFragment.appState=PageType.EMPTY;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The text is refreshed on each start, so it follows the current device list.
        refreshNoDevicesText();
    }

    public void refreshNoDevicesText(){
        // The text view is looked up in the host activity, so this needs the fragment attached.
        TextView idNoDevices=getActivity().findViewById(R.id.idNoDevices);
        //-------------------------------------------
        if(ConnectTaskFragment.deviceUsers.size()>0) idNoDevices.setText(R.string.selectDevice);
        else idNoDevices.setText("");
    }

}
