/*
 * Shows the cloud section of the panel, driven by the shared panel image in ConnectTaskFragment:
 * the section is hidden or shown by the cloud enabled flag, its status text is filled in, and a
 * tap on the test row sends a notification-test request. refreshCloudView runs from onViewCreated
 * with the freshly inflated view and again from onResume with null, in which case lookups go
 * through the activity's decor view. The host activity must implement CommCloudListener, which
 * onAttach checks.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.ConfigRequest;

public class CommCloudFragment extends Fragment {
    /**
     * Set in onAttach; stays null when the attaching context is not an Activity.
     */
    private CommCloudListener commCloudListener;

    public interface CommCloudListener {
        void setTitle(String title);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach( context);
        if (context instanceof Activity){
            Activity activity = (Activity) context;
            try {
                // A host that does not implement the interface fails here at attach time, with a
                // message naming the activity, rather than later on the first setTitle call.
                commCloudListener = (CommCloudFragment.CommCloudListener) activity;
            }
            catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnCommCloudEventListener");
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.comm_cloud_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records the visible page in shared static state, so other code can tell which page is
        // showing.
        ConnectTaskFragment.appState = PageType.COMM_CLOUD;
        // On first display onViewCreated has already refreshed with the inflated view; this second
        // pass, with null, finds the views through the decor view.
        refreshCloudView(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        refreshCloudView(view);
    }

    public void refreshCloudView(View callerView) {

        // Bails out when the fragment is detached, because the listener and getActivity are needed
        // below.
        if (!isAdded()) return;

        commCloudListener.setTitle("");

        View v;
        if (callerView == null) {
            if (getActivity() == null) return;
            v = getActivity().getWindow().getDecorView();
        } else {
            v = callerView ;
        }
        final LinearLayout llRestingPart = v.findViewById(R.id.llRestingPart);

        // Only 0 hides the section; any other value shows it and fills in the status.
        if (ConnectTaskFragment.imageMessage.system.cloud.enabled == 0) {
             llRestingPart.setVisibility(View.GONE);
        } else {
            llRestingPart.setVisibility(View.VISIBLE);
            //status
            TextView subtvStatus = v.findViewById(R.id.subtvCloudStatus);
            subtvStatus.setText(ConnectTaskFragment.imageMessage.system.cloud.status);
            //test notification

            RelativeLayout rlNotifTest = v.findViewById(R.id.rlNotifTest);

            // setOnClickListener replaces the previous listener, so repeated refreshes do not
            // stack handlers.
            rlNotifTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfigRequest configRequest = new ConfigRequest();
                    configRequest.system = new ConfigRequest.SystemConfig();
                    configRequest.system.cloud = new ConfigRequest.CloudSettings();
                    // The request carries only the notifTest field; the other sections of
                    // ConfigRequest are left unset.
                    configRequest.system.cloud.notifTest = "1";
                    // Assumes the host activity is a MainActivity, since the cast throws
                    // otherwise.
                    Connect.sendCommand(configRequest, (MainActivity)getActivity(), true);
                }
            } );
        }

    }
}
