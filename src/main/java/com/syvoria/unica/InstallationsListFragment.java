/*
 * Shows the installations from the shared account store's current work list and reacts when one is
 * tapped. An entry with a non-empty client address starts a maintenance request through
 * AlarmHandler, and the answer comes back in onResult. On "OK", onResult marks the installation as
 * on site for that account, prepares the device engine and opens the video list with both
 * vigilance and client details. An entry without a client opens the video list at once with
 * vigilance details only. selectedInstallation is set by the tap and read again when the result
 * arrives, so results are only meaningful after a click.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.syvoria.common.NetworkUtils;
import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.AccountListResponse;

import java.util.ArrayList;

public class InstallationsListFragment extends ListFragment implements AlarmHandler.KeymasterCallback {

	private AlarmHandler controller;
	private InstallationsAdapter adapter;
	private InstallationsListListener listener;
	private AccountListResponse.InstallerInfo selectedInstallation;
	private SharedPreferences devicePrefs;

	public InstallationsListFragment() {
	}

	/**
	 * Needs selectedInstallation to be non-null, as set by onListItemClick. It prepares the engine
	 * for the store's selected account, sets loadIndex and starts the device fetch before
	 * navigating, so the next screen can receive the devices.
	 */
	public void openVideoList() {
		ConnectTaskFragment.accountStore.initEngine(ConnectTaskFragment.accountStore.selectedIndex);
		ConnectTaskFragment.accountStore.loadIndex = -3;
		ConnectTaskFragment.accountStore.fetchDeviceList();
		Bundle args = new Bundle();
		args.putString("vig_email", selectedInstallation.vig);
		args.putString("vig_name", selectedInstallation.nomevig);
		args.putString("cli_email", selectedInstallation.cli);
		args.putString("cli_name", selectedInstallation.nomecli);
		listener.openScreen(PageType.VIDEO_LIST_INST, args);
	}


	/**
	 * Does nothing while the fragment is not added to an activity. Otherwise it only redraws the
	 * rows from the list the adapter already holds.
	 */
	public void refreshList() {
		if (!isAdded()) return;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// A context that is not an Activity leaves listener null. An activity that does not
		// implement the interface fails here at attach time with a clear message, rather than
		// later on a tap.
		if (context instanceof Activity) {
			Activity a = (Activity) context;
			try {
				listener = (InstallationsListListener) a;
			} catch (final ClassCastException cce) {
				throw new ClassCastException(a.toString() + " must implement OnInstallationsListListener");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = new AlarmHandler(this);
		devicePrefs = getActivity().getSharedPreferences("device_data_", Context.MODE_PRIVATE);
		// The adapter keeps the list object returned here. Rows reflect later changes only if that
		// same list is updated in place and the adapter is notified.
		adapter = new InstallationsAdapter(getActivity(), R.layout.installations_list_item, ConnectTaskFragment.accountStore.getCurrentWorkList());
		setListAdapter(adapter);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)	{
		return inflater.inflate(R.layout.installations_list_fragment, container, false);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Records this page as the current one in shared state and redraws, in case the work list
		// changed while the fragment was paused.
		ConnectTaskFragment.appState = PageType.INSTALLATIONS_LIST;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResult(final String response,String role,  final String operation,
						 final int accountIndex, final String error) {
		// Results arrive off the UI thread, so parsing and all UI work are posted to it.
		// A fragment already detached has no activity and drops the result.
		Activity activity = getActivity();
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A response that does not parse, or that has no result, is dropped silently. Only
				// the "maintenance/begin" operation is handled, and any result other than "OK" is
				// shown as an error.
				AccountListResponse r = AccountListResponse.from(response);
				if (r != null && r.result != null) {
					if (operation.equals("maintenance/begin")) {
						if (r.result.equals("OK")) {
							listener.onMaintenanceStarted();
							// accountIndex comes back from the request, which sent the store's
							// selectedIndex, so the installation is recorded on the account that
							// asked. This is done before openVideoList runs.
							ConnectTaskFragment.accountStore.accounts.get(accountIndex).onSite = selectedInstallation;
							openVideoList();
						} else {
							listener.showError(r.result);
						}
					}
				}
			}
		});
	}

	private class InstallationsAdapter extends ArrayAdapter<AccountListResponse.InstallerInfo> {
		int layoutResId;
		Context context;
		ArrayList<AccountListResponse.InstallerInfo> installations;

		public InstallationsAdapter(Context context, int resource, ArrayList<AccountListResponse.InstallerInfo> objects) {
			super(context, resource, objects);
			layoutResId = resource;
			this.context = context;
			installations = objects;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			InstallationViewHolder holder;
			// A fresh row is inflated only when no recycled row is passed in. The holder stored as
			// its tag saves repeated findViewById calls when rows are reused.
			if (row == null) {
				Activity a = (Activity) context;
				LayoutInflater inflater = a.getLayoutInflater();
				row = inflater.inflate(layoutResId, parent, false);
				holder = new InstallationViewHolder();

				holder.vigilName = row.findViewById(R.id.vigilName);
				holder.vigilEmail = row.findViewById(R.id.vigilEmail);
				holder.clientName = row.findViewById(R.id.clientName);
				holder.clientEmail = row.findViewById(R.id.clientEmail);
				holder.arrowIcon = row.findViewById(R.id.id_arrow);
				holder.operationDescr = row.findViewById(R.id.descrOperation);
				holder.cliLayout = row.findViewById(R.id.cliLL);

				row.setTag(holder);
			} else {
				holder = (InstallationViewHolder) row.getTag();
			}

			AccountListResponse.InstallerInfo inst = installations.get(position);
			holder.vigilName.setText(inst.nomevig);
			holder.vigilEmail.setText(" (" + inst.vig + ")");
			// A null client marks a new installation and hides the client block; otherwise the row
			// is a maintenance entry and the client is shown. Each branch sets visibility
			// explicitly so that a recycled row does not keep the previous row's state.
			if(inst.cli==null){
				holder.operationDescr.setText(R.string.new_video_inst);
				holder.cliLayout.setVisibility(View.GONE);
			} else {
				holder.operationDescr.setText(R.string.video_maintenence);
				holder.cliLayout.setVisibility(View.VISIBLE);
				holder.clientEmail.setText(" (" + inst.cli + ")");
				holder.clientName.setText(inst.nomecli);

			}
			return row;
		}

		class InstallationViewHolder {
			ImageView arrowIcon;
			TextView vigilName;
			TextView vigilEmail;
			TextView clientName;
			TextView clientEmail;
			TextView operationDescr;
			LinearLayout cliLayout;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The item is read again by position from the same store list the adapter shows.
		selectedInstallation = ConnectTaskFragment.accountStore.getCurrentWorkList().get(position);
		String cli = selectedInstallation.cli;
		// A null or empty client both go straight to the video list. Only a non-empty client
		// starts a maintenance request.
		if(cli != null && cli.length()>0){
			// With no network a toast is shown, and no progress indicator appears and nothing is
			// sent.
			if (NetworkUtils.isNetworkAvailable(getActivity())) {
				// Progress is shown before sending. The reply arrives later in onResult, which
				// either reports an error or opens the video list.
				listener.showProgress();
				controller.sendMaintenance(ConnectTaskFragment.accountStore.getCurrentAccount().accid,
						selectedInstallation.vig, selectedInstallation.cli, "begin", ConnectTaskFragment.accountStore.selectedIndex);
			} else {
				Toast.makeText(getActivity(), R.string.noInternetConnection, Toast.LENGTH_LONG).show();
			}
		}else{
			Bundle args = new Bundle();
			args.putString("vig_email", selectedInstallation.vig);
			args.putString("vig_name", selectedInstallation.nomevig);
			listener.openScreen(PageType.VIDEO_LIST_INST, args);
		}

	}

	/**
	 * The hosting activity must implement this interface. It handles navigation, the progress
	 * indicator, error display and the start-of-maintenance notice.
	 */
	public interface InstallationsListListener {
		void openScreen(PageType page, Bundle args);
		void showProgress();
		void showError(String message);
		void onMaintenanceStarted();
	}

}
