/*
 * Shows one list that mixes alarm devices, stored as numbered SharedPreferences files, with video
 * devices taken from the shared account store, and passes taps, edits, deletes and OTP requests to
 * the hosting activity through DeviceListListener. refreshList clears the adapter and has
 * loadDevicesData rebuild the shared items list from the preference files, ConnectTaskFragment's
 * static state and the selected account. It then notifies the adapter, which draws each DeviceItem
 * according to its ItemType. Deleting an alarm shifts every later preference file down one slot,
 * while deleting a video device sends an unbind request and refetches the device list after the
 * callback. The installer and client fields read from the arguments in onCreate decide whether the
 * page works as the plain device list or as an installer's video list, and onResult applies the
 * server replies to the account at the given index on the UI thread.
 */
package com.syvoria.unica;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;
import com.syvoria.common.AppToast;
import com.syvoria.common.NetworkUtils;
import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.AccountListResponse;
import com.syvoria.proto.DeviceConfig;
import com.syvoria.video.openapi.entity.DeviceDetailListData;
import com.syvoria.video.openapi.entity.DeviceUnBindData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import videoapi.ApiClient;
import videoapi.DeviceUnbindApi;
import videoapi.ResultCallback;

/**
 * Keeps the list state in items, which is shared by reference with the adapter set in onCreate,
 * together with the installer (vig) and client (cli) emails and names that select the page mode.
 */
@SuppressWarnings("deprecation")
public class DeviceListFragment extends ListFragment
		implements ResultCallback,
		AlarmHandler.KeymasterCallback {

	/**
	 * These header views are bound in onCreateView and filled by updatePage, so they stay null
	 * until the view exists and updatePage must not run before that.
	 */
	private TextView clientDescr;
	private TextView clientName;
	private TextView clientEmail;
	private TextView vigilName;
	private TextView vigilEmail;
	private TextView closeInstallationView;
	private LinearLayout installerDescr;
	/**
	 * Set in onAttach only when the context is an Activity, so it stays null otherwise; most
	 * handlers below call it without a null check.
	 */
	private DeviceListListener listener = null;
	/**
	 * Reset to empty by clearFields and then read from the arguments in onCreate with "" as the
	 * default, so these four are never null and later length() calls are valid.
	 */
	private String cliEmail;
	private String cliName;
	/**
	 * Created in onCreate with this fragment as its callback, so replies come back through
	 * onResult.
	 */
	private AlarmHandler presenter;
	private String vigEmail;
	private String vigName;
	/**
	 * A tap on the main video header toggles it, and its value is copied into the hidden flag of
	 * the video rows, so true hides those rows and shows the up arrow.
	 */
	private boolean mainVideoExpanded;

	/**
	 * Backing list of the adapter, passed by reference in onCreate and cleared and refilled by
	 * loadDevicesData; row positions in the ListView index straight into it.
	 */
	private ArrayList<DeviceItem> items = new ArrayList<>();
	/**
	 * Opened in onCreate on the un-numbered file name; loadDevicesData uses a local variable of
	 * the same name for the numbered slot files.
	 */
	private SharedPreferences devicePrefs;
	/**
	 * Captured in onViewCreated; refreshList does nothing while it is still null.
	 */
	private ListView listView;

	// Interfaccia per le azioni che coinvolgono il rilevamento della stato della lista e il clic sui singoli elementi della stessa
	public interface DeviceListListener {
		void onListTapped();

		void onEmptyTapped();

		/**
		 * Receives the alarm's slot number (DeviceItem.position), not the row index.
		 */
		void showOtpForDevice(int id);

		/**
		 * Called after a delete only while ConnectTaskFragment.isRunning is set.
		 */
		void refreshAfterDelete();

		/**
		 * args may be null, as for the installations list.
		 */
		void navigateTo(PageType screen, Bundle args);

		// Mostra un messaggio all'utente
		void showMessage(String message);

		void refreshState();

		void onBackPressed();

		/**
		 * Receives the slot number before removeDeviceData shifts the slot files, so the slot
		 * still holds this device's data.
		 */
		void onDeviceDeleted(int id);

		/**
		 * Given the slot number of the tapped alarm row.
		 */
		void selectDevice(int id);

		/**
		 * Read before an alarm is selected; the connecting and disconnecting states block the tap.
		 */
		ConnectionState getConnectionState();

	}

	/**
	 * Gestione della cancellazione di un dispositivo del quale si conosce l'indice all'interno della lista
	 */
	private void confirmDelete(final int id) {

// Funzione di gestione del tasto Si/No
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			// Both buttons share this listener; dismissing the dialog without pressing a button
			// calls neither branch.
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// id is a row index into items; for alarms the storage slot is
				// deviceitem.position, which can differ when linked-video rows are interleaved.
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						DeviceItem deviceitem = items.get(id);

						// Alarms are removed locally: the listener hears of it first, then the
						// slot files are shifted and the list is rebuilt from them.
						if (deviceitem.itemType == ItemType.ALARM) {
							listener.onDeviceDeleted(deviceitem.position);
							removeDeviceData(deviceitem.position);
							refreshList();
						} else if (deviceitem.itemType == ItemType.VIDEO) {
							// Video devices are removed remotely: the owning account's engine is
							// set up, then the unbind request is sent with this fragment as
							// callback, and the list refresh waits for onUnbindResult.
							AccountStore accountStore = ConnectTaskFragment.accountStore;
							int index = accountStore.indexOfAccount(deviceitem.accountKey);
							accountStore.initEngine(index);
							listener.refreshState();
							DeviceUnbindApi deviceUnbindApi = ApiClient.getInstance().getDeviceApi();
							DeviceUnBindData data = new DeviceUnBindData();
							data.data.deviceId = deviceitem.deviceId;
							deviceUnbindApi.unbindDevice(data, DeviceListFragment.this);
						}
						// Se il task di connessione è attivo aggiorniamo dopo la cancellazione
						if (ConnectTaskFragment.isRunning) {
							// Runs for both yes paths, alarm and video alike.
							listener.refreshAfterDelete();
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						//No button clicked
						break;
				}
				// Runs for both buttons, clearing the checked row and resetting the current device
				// index to -1, meaning none.
				uncheckItem();
				ConnectTaskFragment.idCurrDevice = -1;
			}
		};

		// The dialog only asks; all the work happens in the click listener above.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.confirm_action_simple))
				.setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
				.setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();

	}

	/**
	 * Rimozione dei dati relativi al dispositivo selezionato dallo SharedPreferences
	 */
	private void removeDeviceData(int position_to_remove) {

// a questo punto dovrò riscandire tutti gli SharePreferences da questo indice in poi copiando i dati successivi

		// The slots in use are the stored preference files, which need not match the user list.
		int slots = position_to_remove + 1;
		// Counts upward from the next slot until a file is empty; e.g. removing slot 1 with files
		// 0 to 3 filled stops with slots = 4.
		while (!getActivity().getSharedPreferences("device_data_" + slots, Context.MODE_PRIVATE).getAll().isEmpty())
			slots++;
		// Copies in ascending order so each source is read before it is overwritten: for slots = 4
		// and removal of 1, slot 2 goes into 1, then slot 3 into 2.
		for (int k = position_to_remove; k < slots - 1; k++) {

			SharedPreferences settingsDst = getActivity().getSharedPreferences("device_data_" + k, Context.MODE_PRIVATE);
			SharedPreferences settingsSrc = getActivity().getSharedPreferences("device_data_" + (k + 1), Context.MODE_PRIVATE);
			copyAllPrefs(settingsSrc, settingsDst);
		}

// ora rimuoviamo l'ultimo SharedPreferences il quale è fuori bound perché il suo successore ormai è stato copiato

		SharedPreferences settingsDst = getActivity().getSharedPreferences("device_data_" + (slots - 1), Context.MODE_PRIVATE);
		// Clears the last used slot (3 in the example), which now duplicates its predecessor; when
		// the removed slot was the last one, the loop does nothing and this clears it directly.
		settingsDst.edit().clear().commit();

		// The user and password lists run parallel to the slots, so the same index is dropped from
		// each; the size checks skip a list shorter than the slot index.
		if (position_to_remove < ConnectTaskFragment.deviceUsers.size()) {
			ConnectTaskFragment.deviceUsers.remove(position_to_remove);
		}

		if (position_to_remove < ConnectTaskFragment.devicePasswords.size()) {
			ConnectTaskFragment.devicePasswords.remove(position_to_remove);
		}

		// Blocks the calling thread, the UI thread when reached from the dialog, for one second
		// before the caller rebuilds the list; an interrupt ends the wait early and is ignored.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Copies each entry of src into editor by its value type without committing; values of any
	 * other type, such as string sets, are not copied, and keys already in the editor's file stay
	 * unless the caller clears them.
	 */
	public static void copyPrefsInto(SharedPreferences src, SharedPreferences.Editor editor)
	{
		for (Map.Entry<String, ?> entry : src.getAll().entrySet()) {
			Object v = entry.getValue();
			String key = entry.getKey();
			if (v instanceof String)
				editor.putString(key, ((String)v));
			else if (v instanceof Integer)
				editor.putInt(key, ((Integer)v).intValue());
			else if (v instanceof Long)
				editor.putLong(key, ((Long)v).longValue());
			else if (v instanceof Float)
				editor.putFloat(key, ((Float)v).floatValue());
			else if (v instanceof Boolean)
				editor.putBoolean(key, ((Boolean)v).booleanValue());
		}
	}

	/**
	 * Makes dst an exact copy of src and commits it.
	 */
	public static void copyAllPrefs(SharedPreferences src, SharedPreferences dst) {
		copyPrefs(src, dst, true);
	}

	/**
	 * SharedPreferences applies a queued clear before the puts whatever the call order, so keys
	 * missing from src disappear from dst.
	 */
	private static void copyPrefs(SharedPreferences src, SharedPreferences dst, boolean clear) {
		SharedPreferences.Editor editor = dst.edit();
		if (clear)
			editor.clear();
		copyPrefsInto(src, editor);
		// commit writes synchronously before returning.
		editor.commit();
	}

	/**
	 * ALARM rows come from preference slots and VIDEO rows from account device lists;
	 * ACCOUNT_VIDEO_HEADER and VIDEO_LINKED open an account's video view, and MAIN_VIDEO_HEADER
	 * collapses or expands the rows after it.
	 */
	enum ItemType {
		ALARM,
		VIDEO,
		ACCOUNT_VIDEO_HEADER,
		VIDEO_LINKED,
		MAIN_VIDEO_HEADER
	}

	/**
	 * One list row: position is the alarm's preference slot (0 for other kinds), deviceId the
	 * video device id, accountKey the owning account email, and hidden makes the adapter set the
	 * row to GONE.
	 */
	private class DeviceItem {
		public int iconRes;
		public String title;
		public String subtitle;
		public boolean showOtpButton;
		public ItemType itemType;
		public String deviceId;
		public int position;
		public boolean editable;
		public boolean hidden;
		public String accountKey;

		/**
		 * Argument order differs from field order, so callers pass position first and hidden last.
		 */
		public DeviceItem(
				int position,
				int iconRes,
				String title,
				String subtitle,
				boolean showOtpButton,
				ItemType itemType,
				String deviceId,
				boolean editable,
				String accountKey,
				boolean hidden) {
			this.position = position;
			this.iconRes = iconRes;
			this.title = title;
			this.subtitle = subtitle;
			this.showOtpButton = showOtpButton;
			this.itemType = itemType;
			this.deviceId = deviceId;
			this.editable = editable;
			this.accountKey = accountKey;
			this.hidden = hidden;
		}

	}

	/**
	 * Rebuilds items from scratch in a fixed order: alarm rows, each possibly followed by
	 * linked-video rows, then the main video header, then video rows grouped under account
	 * headers; last, it requests storage and microphone permissions when any video device exists.
	 */
	private void loadDevicesData() {
		// Collects the video devices to show: from every permitted account when no account is
		// selected (index -1), otherwise only from the selected one.
		List<DeviceDetailListData.ResponseData.DeviceListBean> videoListTemp = new ArrayList<>();
		int index = ConnectTaskFragment.accountStore.selectedIndex;
		ArrayList<EmailVideo> accountList = ConnectTaskFragment.accountStore.accounts;

		if (index == -1) {
			for (EmailVideo account : accountList) {
				// Accounts are scanned in order and each one's devices are added together, which
				// keeps the per-account grouping below contiguous.
				if (account.isAddcam == 0 || account.isAdduser == 1) {
					// video is allowed for this account
					videoListTemp.addAll(account.mDeviceList);
				}
			}
		} else {
			videoListTemp.addAll(accountList.get(index).mDeviceList);
		}

		// Cleared before the early returns below, so either return leaves an empty list.
		if (items != null)
			items.clear();

		// Without the user list no row is built at all.
		if (ConnectTaskFragment.deviceUsers == null)
			return;

		if(getActivity()==null)
			return;

		// Alarm rows appear only in the plain device list, not when an installer email is set.
		if (vigEmail == null || vigEmail.length() == 0) {
// Preleva i dati originali di ciascun device
			for (int j = 0; j < 50; j++) {
// Dato che il ciclo si ripete per tutti i devices trovati, si applica all'indice il corretto Shared Preferences corrispondente

				SharedPreferences devicePrefs = getActivity().getSharedPreferences("device_data_" + j,
						Context.MODE_PRIVATE);

				// Slots are read from 0 and the first empty file ends the scan, at most 50 slots,
				// so the slots must stay contiguous, as removeDeviceData keeps them.
				Map<String, ?> alldata = devicePrefs.getAll();

// se gli shared preferences sono vuoti puoi uscire dal loop

				if (alldata.isEmpty()) {
					break;
				}

				String model = "";
				String deviceName="";
				String location = "";
				String codeLabel = "";
				String phoneNumber = "";
				String userName = "";

				Boolean mark = false;
				String cloudIdDevice = "";
				String communication = "";

				int device_data_index = j;

				String deviceIPaddress = "";

				// Set when this row takes its values from the device being edited instead of from
				// its file.
				boolean valuesByAppStatus=false;

// se il dispositivo è quello in modifica prendiamo i valori in editing
				if (device_data_index==ConnectTaskFragment.idCurrDevice
						&& ConnectTaskFragment.appState==PageType.NEW_EDIT_DEVICE ){
					// When the edit screen is open on this very slot, the row shows the unsaved
					// values held in ConnectTaskFragment.editedDevice.
					DeviceEditFragment deviceEditFragment  = ((DeviceEditFragment)getFragmentManager().findFragmentByTag("newEditDeviceFragment"));

// se stiamo aggiungendo un nuovo allarme saltiamo questo indice
					if (deviceEditFragment!=null && deviceEditFragment.isAdding) {
						// Later slots are still scanned, so only the row for the slot being filled
						// is missing.
						continue;
					}

					valuesByAppStatus = true;
					CommandQueue editedDevice = ConnectTaskFragment.editedDevice;
					model = editedDevice.model;
					deviceName = editedDevice.name;
					location = editedDevice.location;
					communication = editedDevice.communication;
					codeLabel = editedDevice.code;
					deviceIPaddress = editedDevice.ipAddress;
					phoneNumber = editedDevice.phoneNumber;
					userName = editedDevice.userName;
					// The edit buffer has no notification or cloud fields, so the mark and cloud
					// id fall back to off and empty, which also hides the OTP button for this row.
					mark = false;
					cloudIdDevice = "";
				}

				if (!valuesByAppStatus) {
					model = devicePrefs.getString(getString(R.string.keyModel), "");
					deviceName = devicePrefs.getString(getString(R.string.keyDeviceName), "");
					location = devicePrefs.getString(getString(R.string.keyLocation), "");
					codeLabel = devicePrefs.getString(getString(R.string.keyCode), "");
					phoneNumber = devicePrefs.getString(getString(R.string.keyPhoneNumber), "");
					deviceIPaddress = devicePrefs.getString(getString(R.string.keyIP), "");
					communication = devicePrefs.getString(getString(R.string.keyCommunication), "");
					// User names sit in a list parallel to the slots; a slot past its end gets an
					// empty name.
					if (device_data_index < ConnectTaskFragment.deviceUsers.size())
						userName = ConnectTaskFragment.deviceUsers.get(device_data_index);
					else
						userName = "";

					// Chooses the flagged or unflagged icon below.
					mark = devicePrefs.getBoolean("notification_mark", false);
					cloudIdDevice = devicePrefs.getString(getString(R.string.keyCloudIdDevice), "");
				}

				StringBuilder sbDescr = new StringBuilder();

				int icon = 0;

// ora che leggiamo i dati dallo SharePreferences, dobbiamo capire per ciascuno di essi il tipo
// e per questo la stringa summary con descrizione che si mostra nella lista

				if (!NetworkUtils.isEqual(model, "")
						&& !NetworkUtils.isEqual(model, "Unknown")) {
					// Unknown and empty models add no model text; any other model leads the
					// description.
					sbDescr.append(model)
							.append(", ");
				}

// in ogni caso se esiste il tipo di comunicazione lo mettiamo
				if (!NetworkUtils.isEqual(communication, "")) {
					sbDescr.append(communication).append(", ");
				}

// analizza il tipo di dispositivo per ripristinare i valori nella lista

				if (NetworkUtils.isEqual(model, "Unica")
						|| NetworkUtils.isEqual(model, "Dogma")
						|| NetworkUtils.isEqual(model, "Icon")
						|| NetworkUtils.isEqual(model, "SELENE")
						|| NetworkUtils.isEqual(model, "VEGA/HUB")) {
					// mark picks between the flagged and unflagged icon; the microphone icons
					// below replace it for the Dogma, Icon and SELENE models, with a separate set
					// for the com.syvoria.bitronic package.
					icon = mark ? R.drawable.flag : R.drawable.empty_flag;
					// personalizziamo l'icona in base al nome del package
					if (NetworkUtils.isEqual(model, "Dogma") || NetworkUtils.isEqual(model, "Icon") ||
							NetworkUtils.isEqual(model, "SELENE")) {
						// With mark set the microphone icon is used, otherwise the muted one; a
						// package-name check selects one separate pair, and otherwise the model
						// selects between the two remaining pairs.
						if (mark) {
							icon = getActivity().getPackageName().equals("com.syvoria.bitronic") ? R.drawable.unica_bitronic_green_microphon : NetworkUtils.isEqual(model, "Dogma") ? R.drawable.ic_dogma_microphon : R.drawable.ic_dogma_ios_microphon;
						} else {
							icon = getActivity().getPackageName().equals("com.syvoria.bitronic") ? R.drawable.unica_bitronic_green_mute_microphon : NetworkUtils.isEqual(model, "Dogma") ? R.drawable.ic_dogma_mute_microphon : R.drawable.ic_dogma_ios_mute_microphon;
						}
					}

					// Location, then address data, then user, in that order: Web adds IP and code,
					// SMS adds the phone number, and other communication types add neither.
					if (!NetworkUtils.isEqual(location, "")) {
						sbDescr.append(getString(R.string.titLocation))
								.append(": ")
								.append(location)
								.append(", ");
					}

					if (NetworkUtils.isEqual(communication, "Web")) {
						if (!NetworkUtils.isEqual(deviceIPaddress, "")) {
							sbDescr
									.append("Ip").append(
									": ").append(deviceIPaddress).append(", ");
						}
						if (!NetworkUtils.isEqual(codeLabel, "")) {
							sbDescr.append(getString(R.string.titCode))
									.append(": ")
									.append(codeLabel).append(", ");

						}
					} else if (NetworkUtils.isEqual(communication, "SMS")) {
						if (!NetworkUtils.isEqual(phoneNumber, "")) {
							sbDescr.append(getString(R.string.titAbPhoneNumber)).
									append(": ").append(phoneNumber).append(", ");
						}
					}

					if (userName != null && !userName.equals("")) {
						sbDescr
								.append(getString(R.string.titUser)).append(": ").append(userName);
					}

				} else if (NetworkUtils.isEqual(model, "Unknown")) {
					// For the Unknown model: code, then the location without a label, then the
					// user.
					icon = R.drawable.ic_device_unknown;

					if (!NetworkUtils.isEqual(codeLabel, "")) {
						sbDescr.append(getString(R.string.titCode)).append(": ").
								append(codeLabel).
								append(", ");
					}

					if (!NetworkUtils.isEqual(location, "")) {
						sbDescr.append(location).append(", ");
					}

					if (!(userName == null || userName.equals(""))) {
						sbDescr.append(getString(R.string.titUser)).append(": ")
								.append(userName);
					}
// finiti tutti i controlli sui campi aggiuntivi
				} else if (NetworkUtils.isEqual(model, "")) {
					// An empty model gets the add-alarm icon and only the user name.
					icon = R.drawable.ic_add_alarm_grey;  // add
					if (userName != null && !userName.equals("")) {
						sbDescr
								.append(getString(R.string.titUser)).append(": ").append(userName);
					}
				} else {

// in questo caso verifichiamo solo Location e numero di telefono
					if (!NetworkUtils.isEqual(location, "")) {
						// Any other model shows only the labelled location and phone number, with
						// the unknown-device icon.
						sbDescr.append(getString(R.string.titLocation)).append(": ").append(location).append(", ");
					}

					if (!NetworkUtils.isEqual(phoneNumber, "")) {
						sbDescr.append(getString(R.string.titAbPhoneNumber)).append(": ").append(phoneNumber);
					}

					icon = R.drawable.ic_device_unknown;
				}

// la descrizione ora è stata costruita in sbDescr

				String dscr = sbDescr.toString();   // questa sarà la descrizione da mettere nell'item di questo dispositivo
				boolean otp = false;
				// The OTP button is offered only for Cloud communication with a stored cloud
				// device id.
				if (NetworkUtils.isEqual(communication, "Cloud") && cloudIdDevice.length() > 0) {
					otp = true;
				}

				// position carries the slot j, so later deletes, edits and selections reach the
				// right file even when other rows are interleaved.
				DeviceItem deviceItem = new DeviceItem(device_data_index, icon, deviceName, dscr, otp, ItemType.ALARM, "", false, "", false);
				items.add(deviceItem);

				// With no account selected, the cached remote configuration may name a master
				// video account; each account whose email matches gets a link row right after this
				// alarm.
				if (ConnectTaskFragment.accountStore.selectedIndex == -1) {
// HERE WE NEED TO LOOK FOR MASTER_VIDEO ACCOUNT
					String remoteConfigStr = devicePrefs.getString("remote_config_cache", "");
					if (remoteConfigStr.length() > 0) {
						Gson gson = new Gson();
						// A malformed cache string makes Gson throw, and the exception leaves this
						// method.
						DeviceConfig remoteConfig = gson.fromJson(remoteConfigStr, DeviceConfig.class);
						if (remoteConfig.cfg_file.master_video_account != null && !remoteConfig.cfg_file.master_video_account.isEmpty()) {
							for (EmailVideo account : ConnectTaskFragment.accountStore.accounts) {
								if (remoteConfig.cfg_file.master_video_account.equals(account.email)) {
									deviceItem = new DeviceItem(0, 0, getString(R.string.goToVideo), account.email, false, ItemType.VIDEO_LINKED, "", true, account.email, false);
									items.add(deviceItem);
								}
							}
						}
					}
				}
			}
		}

		// The collapsible main header is added only on the device list screen with no account
		// selected and at least one video device; it follows all alarm rows, so its toggle reaches
		// only the video rows below it.
		if (ConnectTaskFragment.accountStore.accounts.size() > 0) {
			if ((ConnectTaskFragment.appState == PageType.DEVICE_LIST || ConnectTaskFragment.secondaryState == PageType.DEVICE_LIST) && ConnectTaskFragment.accountStore.selectedIndex == -1 && videoListTemp.size() > 0) {
				DeviceItem deviceItem = new DeviceItem(0, 0, getString(R.string.titVideoList), "", false, ItemType.MAIN_VIDEO_HEADER, "", false, "", false);
				items.add(deviceItem);
			}
		}

		// we need this differently according to app screen *
		if (ConnectTaskFragment.appState == PageType.VIDEO_LIST_INST
				|| ConnectTaskFragment.secondaryState == PageType.VIDEO_LIST_INST
				|| ((ConnectTaskFragment.appState == PageType.DEVICE_LIST || ConnectTaskFragment.secondaryState == PageType.DEVICE_LIST)
				&& ConnectTaskFragment.accountStore.selectedIndex == -1)) {

			String accountEmail = "";

			// A header is emitted each time the account email changes from the previous device;
			// e.g. devices of accounts a, a, b give header a, two rows, header b, one row; headers
			// appear only with no account selected.
			for (DeviceDetailListData.ResponseData.DeviceListBean item : videoListTemp) {
				if (!item.account.equals(accountEmail) && ConnectTaskFragment.accountStore.selectedIndex == -1) {
					accountEmail = item.account;
					DeviceItem deviceItem = new DeviceItem(0, 0, getString(R.string.titVideoAccount) + " " + accountEmail, "", false, ItemType.ACCOUNT_VIDEO_HEADER, "", false, accountEmail, mainVideoExpanded);
					items.add(deviceItem);
				}
				// Video rows are added as not editable, with hidden following mainVideoExpanded,
				// so they start collapsed when that flag is true.
				addVideoToList(item, false, mainVideoExpanded);
			}
			// true è quando dobbiamo mostrare la lista di installatori.
			if (ConnectTaskFragment.appState == PageType.VIDEO_LIST_INST || ConnectTaskFragment.secondaryState == PageType.VIDEO_LIST_INST) {
				// items.size() counts every row built so far, headers included.
				if (items.size() > 0 && cliEmail.length() == 0) {
					// senza cliente memorizziamo l'email dell'installatore sull'account corrente
					ConnectTaskFragment.accountStore.getCurrentAccount().nevVideoInstMail = vigEmail;
					ConnectTaskFragment.accountStore.saveAccountData();
				}
			}
		}

		// Runtime permissions exist from API 23 (M) on; each missing permission is requested on
		// its own, with request code 2 for storage and 1 for audio.
		if (ConnectTaskFragment.accountStore.getAllDevices().size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean permissionCheck = (ContextCompat.checkSelfPermission(getActivity(),
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
			if (!permissionCheck) {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}
			permissionCheck = (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
			if (!permissionCheck) {
				requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
			}
		}
	}

	/**
	 * Posted to the list's queue so the selection runs after the adapter change has been laid out;
	 * e.g. with 7 rows it selects index 6.
	 */
	private void scrollToBottom() {
		listView.post(new Runnable() {
			@Override
			public void run() {
				// Select the last row so it will scroll into view...
				listView.setSelection(getListAdapter().getCount() - 1);
			}
		});
	}

	/**
	 * Appends one VIDEO row; the icon and the subtitle both come from the account store's mapping
	 * of the device model, and accountKey keeps the owning account email for later delete, edit
	 * and lookup.
	 */
	public void addVideoToList(DeviceDetailListData.ResponseData.DeviceListBean networkVideoInfo, boolean editable, boolean hidden) {
		int iconId = ConnectTaskFragment.accountStore.getDeviceImageRes(networkVideoInfo.deviceModel);
		String deviceName = networkVideoInfo.name;
		String innerModel = ConnectTaskFragment.accountStore.getSyvoriaModelName(networkVideoInfo.deviceModel);

		DeviceItem deviceItem = new DeviceItem(0, iconId, deviceName, innerModel, false, ItemType.VIDEO, networkVideoInfo.deviceId, editable, networkVideoInfo.account, hidden);
		items.add(deviceItem);
	}

	// Azzera i campi di installatore e cliente
	public void clearFields() {

		// Empty strings rather than null, since later code calls length() on these without null
		// checks.
		cliEmail = "";
		vigEmail = "";
		cliName = "";
		vigName = "";
	}

	// Deseleziona l'elemento attualmente selezionato nella lista
	public void uncheckItem() {
		// Works on the single checked position set up by CHOICE_MODE_SINGLE in onResume.
		int pos = getListView().getCheckedItemPosition();
		getListView().setItemChecked(pos, false);
	}


	// Ricarica la lista dei dispositivi
	public void refreshList() {

		// Before onViewCreated there is no list yet, so nothing is rebuilt.
		if (listView == null) {
			return;
		}

		// A one-shot listener: it removes itself on the first layout change and then, in the
		// installer list, scrolls to the last row.
		listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
									   int oldLeft, int oldTop, int oldRight, int oldBottom) {

				listView.removeOnLayoutChangeListener(this);

				if (vigEmail.length() > 0) {
					scrollToBottom();
				}
			}
		});

		// The adapter wraps the same items list that loadDevicesData refills, so clearing it
		// first and notifying afterwards keeps the view in step with the list.
		ArrayAdapter<DeviceItem> adapter = (ArrayAdapter<DeviceItem>) getListAdapter();
		if (adapter != null)
			adapter.clear();
		loadDevicesData();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Sets up the header from the installer and client fields: with an installer email the button
	 * finishes or hands over the installation; otherwise, with an account selected, the same view
	 * becomes a link to that account's installations.
	 */
	public void updatePage() {
		if (vigEmail.length() > 0) {

			installerDescr.setVisibility(View.VISIBLE);
			closeInstallationView.setVisibility(View.VISIBLE);
			closeInstallationView.setText(R.string.add_device_done);
			closeInstallationView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no client yet, an account without devices forgets the installer email
					// and leaves; otherwise the user is asked for the client email through
					// AccountPickerHelper.
					if (cliEmail.length() == 0) {
						if (ConnectTaskFragment.accountStore.getCurrentAccount().mDeviceList.size() == 0) {
							ConnectTaskFragment.accountStore.getCurrentAccount().nevVideoInstMail = "";
							ConnectTaskFragment.accountStore.saveAccountData();
							listener.onBackPressed();
						} else {
							AccountPickerHelper.showEmailDialog(getActivity(), presenter, R.string.titAccountVideoClient, "tenant", vigEmail);
						}
					} else {
						// With a client, maintenance is sent as dismiss when the account has no
						// devices and as end otherwise; onResult handles the replies named
						// maintenance/dismiss and maintenance/end.
						if (NetworkUtils.isInternetAvailable(getActivity())) {
							listener.refreshState();
							if (ConnectTaskFragment.accountStore.getCurrentAccount().mDeviceList.size() == 0) {
								presenter.sendMaintenance(ConnectTaskFragment.accountStore.getCurrentAccount().accid, vigEmail, cliEmail, "dismiss", ConnectTaskFragment.accountStore.selectedIndex);
							} else {
								presenter.sendMaintenance(ConnectTaskFragment.accountStore.getCurrentAccount().accid, vigEmail, cliEmail, "end", ConnectTaskFragment.accountStore.selectedIndex);
							}
						} else {
							Toast.makeText(getActivity(), R.string.noInternetConnection, Toast.LENGTH_LONG).show();
						}
					}
				}
			});
			// The client line is shown only when a client email exists.
			if (cliEmail.length() > 0) {
				clientDescr.setVisibility(View.VISIBLE);
				clientName.setText(cliName);
				clientName.setVisibility(View.VISIBLE);
			} else {
				clientName.setVisibility(View.GONE);
				clientDescr.setVisibility(View.GONE);
			}
			if (cliEmail.length() > 0) {
				clientEmail.setText(" (" + cliEmail + ")");
				clientEmail.setVisibility(View.VISIBLE);
			} else {
				clientEmail.setVisibility(View.GONE);
			}
			// In this mode the installer name and email are always shown, the email wrapped as "
			// (address)".
			vigilEmail.setText(" (" + vigEmail + ")");
			vigilName.setText(vigName);
		} else {
			installerDescr.setVisibility(View.GONE);
			// Without an installer, a selected account (index 0 or more) gets a link to its
			// installations.
			if (ConnectTaskFragment.accountStore.selectedIndex >= 0) {
				closeInstallationView.setVisibility(View.VISIBLE);
				closeInstallationView.setText(R.string.titInstallationsList);
				closeInstallationView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EmailVideo account = ConnectTaskFragment.accountStore.getCurrentAccount();
						// Prefers an open on-site record, then an installer email stored on the
						// account, whose name is looked up in the work list, and finally the full
						// installations list.
						if (ConnectTaskFragment.accountStore.getCurrentOnSite() != null) {
							Bundle args = new Bundle();
							args.putString("vig_email", ConnectTaskFragment.accountStore.getCurrentOnSite().vig);
							args.putString("vig_name", ConnectTaskFragment.accountStore.getCurrentOnSite().nomevig);
							args.putString("cli_email", ConnectTaskFragment.accountStore.getCurrentOnSite().cli);
							args.putString("cli_name", ConnectTaskFragment.accountStore.getCurrentOnSite().nomecli);
							listener.navigateTo(PageType.VIDEO_LIST_INST, args);
						} else if (account.nevVideoInstMail != null && account.nevVideoInstMail.length() > 0) {
							String nomevig = "";

							// The last case-insensitive match wins; no match leaves the name
							// empty.
							for (AccountListResponse.InstallerInfo installerInfo : ConnectTaskFragment.accountStore.getCurrentWorkList()) {
								if (installerInfo.vig.equalsIgnoreCase(account.nevVideoInstMail)) {
									nomevig = installerInfo.nomevig;
								}
							}

							Bundle args = new Bundle();
							args.putString("vig_email", account.nevVideoInstMail);
							args.putString("vig_name", nomevig);
							listener.navigateTo(PageType.VIDEO_LIST_INST, args);
						} else {
							listener.navigateTo(PageType.INSTALLATIONS_LIST, null);
						}
					}
				});
			} else {
				closeInstallationView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The result value is not read: whether or not the unbind succeeded, two seconds later on the
	 * main thread loadIndex is set to -3 and the device list is fetched again.
	 */
	@Override
	public void onUnbindResult(boolean result) {
		if (!isAdded()) return;

		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ConnectTaskFragment.accountStore.loadIndex = -3;
				ConnectTaskFragment.accountStore.fetchDeviceList();
			}
		}, 2000);


	}

	/**
	 * A long press opens the swipe layout of the pressed row to reveal its buttons.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// On long click deve essere disponibile l'opzione di cancellazione della riga
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view,
										   int position, long id) {
				// getChildAt takes an index among visible children, so the position is offset by
				// the first visible one; e.g. position 12 with row 10 first visible is child 2.
				// The row root must be a SwipeLayout for this cast.
				SwipeLayout sl = (SwipeLayout) getListView().getChildAt(position - getListView().getFirstVisiblePosition());
				sl.open(true);

// il ritorno di questa funzione deve essere settato a true per evitare che sia attivato il click successivo

				return true;
			}
		});


	}

	/**
	 * Binds the host as listener; any other context type leaves listener null.
	 */
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		if (activity instanceof Activity) {
			try {
				// A host that doesn't implement DeviceListListener fails here with a
				// ClassCastException.
				listener = (DeviceListListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString()
						+ " must implement OnHeadlineSelectedListener");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

// Accesso agli SharedPreferences del fragment

		devicePrefs = getActivity().getSharedPreferences("device_data_", Context.MODE_PRIVATE);

// Richiesta di azzeramento degli attributi 'vigEmail', 'vigName', 'cliEmail' e 'cliName'

		clearFields();

		presenter = new AlarmHandler(this);

		// A missing bundle or missing keys leave the fields at the empty strings set by
		// clearFields.
		Bundle args = getArguments();

		if (args != null) {
			vigEmail = args.getString("vig_email", "");
			vigName = args.getString("vig_name", "");
			cliEmail = args.getString("cli_email", "");
			cliName = args.getString("cli_name", "");
		}

		// The adapter shares items by reference, so the changes made by loadDevicesData reach it
		// without copying.
		setListAdapter(new DeviceListAdapter(getActivity(), R.layout.devices_list_item, items));

		// Slot 0 holding data means at least one alarm is stored.
		SharedPreferences prefs = getActivity().getSharedPreferences("device_data_0", Context.MODE_PRIVATE);
		Map<String, ?> alldata = prefs.getAll();

		// Video rows start hidden only in the plain device list when alarms exist; the installer
		// list and a list without alarms start with them visible.
		if (vigEmail.length() == 0 && !alldata.isEmpty()) {
			mainVideoExpanded = true;
		} else if (vigEmail.length() == 0) {
			mainVideoExpanded = false;
		} else {
			mainVideoExpanded = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.devices_list_fragment, container, false);

		installerDescr = (LinearLayout) v.findViewById(R.id.installerDescr);
		clientDescr = (TextView) v.findViewById(R.id.clientDescr);
		closeInstallationView = (TextView) v.findViewById(R.id.tv_close_installation);
		clientName = (TextView) v.findViewById(R.id.clientName);
		clientEmail = (TextView) v.findViewById(R.id.clientEmail);
		vigilEmail = (TextView) v.findViewById(R.id.vigilEmail);
		vigilName = (TextView) v.findViewById(R.id.vigilName);

		// Needs the header views found above, so it runs only after them.
		updatePage();

		TextView emptyText = (TextView) v.findViewById(android.R.id.empty);
		// A tap on the empty-list text first goes back when the app is in settings, then reports
		// the tap.
		emptyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (ConnectTaskFragment.appState == PageType.SETTINGS && listener != null)
					listener.onBackPressed();
				if (listener != null)
					listener.onEmptyTapped();
			}
		});

		// Records the screen, which loadDevicesData reads on the next refresh: the plain list sets
		// secondaryState while the connection task runs and appState otherwise, and the installer
		// list sets appState and shows video rows expanded.
		if (vigEmail.length() == 0) {
			if (ConnectTaskFragment.isRunning) {
				ConnectTaskFragment.secondaryState = PageType.DEVICE_LIST;
			} else {
				ConnectTaskFragment.appState = PageType.DEVICE_LIST;
			}
		} else {
			ConnectTaskFragment.appState = PageType.VIDEO_LIST_INST;
			mainVideoExpanded = false;
		}

		return v;

	}

	/**
	 * Shown only while attached; the throwable's message may be null.
	 */
	@Override
	public void onError(Throwable t) {
		if (!isAdded()) return;

		listener.showMessage(t.getMessage());
	}

	/**
	 * Rebuilds the list on every return to the fragment, then restores the checked row when the
	 * container holds no fragment.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refreshList();
		if (getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
			getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			// Only when users exist and a device is current (index 0 or more).
			if (ConnectTaskFragment.deviceUsers.size() > 0 && ConnectTaskFragment.idCurrDevice >= 0) {
				getListView().setItemChecked(ConnectTaskFragment.idCurrDevice, true);
			}
		}
	}

	/**
	 * Memorizza il riferimento alla ListView del fragment
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = getListView();
	}

	/**
	 * Dispatches replies by method name (register, maintenance/end or maintenance/dismiss, verify
	 * and checkotp); zoneId is the index into accountStore.accounts.
	 */
	@Override
	public void onResult(final String result, final String email, final String method, final int zoneId, final String error) {
		// On error the installer email is cleared before the activity check, so this happens even
		// when detached.
		if (error.length() > 0) {
			ConnectTaskFragment.accountStore.accounts.get(zoneId).emailByInstaller = "";
		}
		if (getActivity() == null) return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A reply that can't be parsed, or has no result field, is dropped without a
				// message.
				AccountListResponse accountListResponse = AccountListResponse.from(result);
				if (accountListResponse == null || accountListResponse.result == null)
					return;
				if (method.equals("register")) {
					// otpsent resets the retry counter and opens the OTP dialog; any other result
					// is shown and clears the installer email.
					if (accountListResponse.result.equals("otpsent")) {
						ConnectTaskFragment.accountStore.accounts.get(zoneId).otpError = 0;
						AlarmHandler.showOtpDialog(presenter, email, getActivity(),
								ConnectTaskFragment.accountStore.accounts.get(zoneId).emailByInstaller,
								ConnectTaskFragment.accountStore.accounts.get(zoneId).accid, zoneId);
					} else {
						listener.showMessage(accountListResponse.result);
						ConnectTaskFragment.accountStore.accounts.get(zoneId).emailByInstaller = "";
					}
				}

				if (method.equals("maintenance/end") || method.equals("maintenance/dismiss")) {
					// A successful end or dismiss clears the on-site record, marks the store
					// pending and follows up with verify for the same account.
					if (accountListResponse.result.equals("OK")) {
						Toast.makeText(getContext(), getString(R.string.titTransferCameraOK), Toast.LENGTH_SHORT).show();

						ConnectTaskFragment.accountStore.accounts.get(zoneId).onSite = null;
						ConnectTaskFragment.accountStore.pending = true;
						ConnectTaskFragment.accountStore.loadIndex = -3;
						presenter.sendVerify(ConnectTaskFragment.accountStore.accounts.get(zoneId).accid, zoneId);
					} else {
						listener.showMessage(accountListResponse.result);
					}
				}

				// verify rebuilds the account's work list and on-site record; a support reply sets
				// camera-adding rights only, updates the header and leaves the page, while other
				// replies copy the returned add flags.
				if (method.equals("verify")) {
					ConnectTaskFragment.accountStore.accounts.get(zoneId).onSite = null;
					ConnectTaskFragment.accountStore.accounts.get(zoneId).workList.clear();

					if (accountListResponse.result.equals("support")) {
						if (accountListResponse.worklist != null)
							ConnectTaskFragment.accountStore.accounts.get(zoneId).workList.addAll(accountListResponse.worklist);
						ConnectTaskFragment.accountStore.accounts.get(zoneId).onSite =
								accountListResponse.onsite;
						ConnectTaskFragment.accountStore.accounts.get(zoneId).isAdduser = 0;
						ConnectTaskFragment.accountStore.accounts.get(zoneId).isAddcam = 1;
						ConnectTaskFragment.accountStore.accounts.get(zoneId).status = "OK";
						updatePage();
						listener.showMessage("");
						listener.onBackPressed();
					} else {
						ConnectTaskFragment.accountStore.accounts.get(zoneId).isAdduser = accountListResponse.adduser ? 1 : 0;
						ConnectTaskFragment.accountStore.accounts.get(zoneId).isAddcam = accountListResponse.addcam ? 1 : 0;
						listener.showMessage(accountListResponse.result);
					}
				}


				if (method.equals("checkotp")) {
					// OK clears both installer emails, refetches the devices and goes back.
					if (accountListResponse.result.equals("OK")) {
						listener.showMessage(getString(R.string.titTransferCameraOK));
						ConnectTaskFragment.accountStore.accounts.get(zoneId).emailByInstaller = "";
						ConnectTaskFragment.accountStore.accounts.get(zoneId).nevVideoInstMail = "";
						ConnectTaskFragment.accountStore.loadIndex = -3;
						ConnectTaskFragment.accountStore.fetchDeviceList();
						listener.onBackPressed();
					} else if (accountListResponse.result.equals("otp_invalid")) {
						// otpError allows one retry: the first invalid code sets it to 1 and
						// reopens the dialog, the second gives up and clears the installer email.
						if (ConnectTaskFragment.accountStore.accounts.get(zoneId).otpError != 1) {
							ConnectTaskFragment.accountStore.accounts.get(zoneId).otpError = 1;
							listener.showMessage(getString(R.string.otp_verification_fail2));
							AlarmHandler.showOtpDialog(presenter, email, getActivity(),
									ConnectTaskFragment.accountStore.accounts.get(zoneId).emailByInstaller,
									ConnectTaskFragment.accountStore.accounts.get(zoneId).accid, zoneId);
						} else {
							ConnectTaskFragment.accountStore.accounts.get(zoneId).emailByInstaller = "";
							listener.showMessage(getString(R.string.otp_verification_fail));
						}
					} else if (accountListResponse.result.equals("otp_expired")) {
						ConnectTaskFragment.accountStore.accounts.get(zoneId).emailByInstaller = "";
						listener.showMessage(getString(R.string.otp_verification_expired));
					} else if (accountListResponse.result.equals("destination_not_empty")) {
						ConnectTaskFragment.accountStore.accounts.get(zoneId).emailByInstaller = "";
						listener.showMessage(getString(R.string.account_not_empty));
					} else {
						ConnectTaskFragment.accountStore.accounts.get(zoneId).emailByInstaller = "";

						listener.showMessage(accountListResponse.result);
					}
				}
			}
		});
	}

	/**
	 * Checks the network first, then dispatches by row type: video rows open the live view of one
	 * device, header and link rows that of a whole account, the main header toggles the video
	 * rows, and alarm rows are selected or lead back.
	 */
	@Override
	public void onListItemClick(ListView l, final View v, int position, long id) {

		// Disabilita il click sui dispositivi se non c'è rete dati disponibile
		if (!NetworkUtils.isNetworkReachable(getContext())) {
			AppToast.makeText(getActivity(), getString(R.string.comNetworkUnreachable), Toast.LENGTH_LONG).show();
			return;
		}
		listener.onListTapped();

		final DeviceItem deviceItem = items.get(position);

		// The account found for the device is used without a null check, so it must be in the
		// store.
		if (deviceItem.itemType.equals(ItemType.VIDEO)) {
			EmailVideo account = ConnectTaskFragment.accountStore.findAccountByDevice(deviceItem.deviceId);
			if (account.status.equals("suspended")) {
				AppToast.makeText(getActivity(), getString(R.string.tit_account_video) + " " + account.email + ": " + getString(R.string.video_setup_disabled), Toast.LENGTH_LONG).show();
			} else if (account.status.equals("OK") || account.status.equals("?")) {
				// Status OK or ? opens the view; any other status besides suspended does nothing.
				ConnectTaskFragment.lastTitle = deviceItem.title;
				Bundle args = new Bundle();
				args.putString("video_device_sn", items.get(position).deviceId);
				args.putString("coming_from", "video_device");

				listener.navigateTo(PageType.VIDEO_LIVE, args);  // we need to call this step before in order to initialize video engine
			}
		} else if (deviceItem.itemType.equals(ItemType.ACCOUNT_VIDEO_HEADER) || deviceItem.itemType.equals(ItemType.VIDEO_LINKED)) {
			String accountEmail = deviceItem.accountKey;
			EmailVideo account = ConnectTaskFragment.accountStore.findAccountByEmail(accountEmail);
			if (account.status.equals("suspended")) {
				AppToast.makeText(getActivity(), getString(R.string.tit_account_video) + " " + account.email + ": " + getString(R.string.video_setup_disabled), Toast.LENGTH_LONG).show();
			} else if (account.status.equals("OK") || account.status.equals("?")) {
				// An account with no devices gets a message instead of the view.
				if (account.mDeviceList.size() == 0) {
					AppToast.makeText(getActivity(), getString(R.string.titNoVideoDevice), Toast.LENGTH_LONG).show();
				} else {
					ConnectTaskFragment.lastTitle = accountEmail;
					Bundle args = new Bundle();
					args.putString("video_account", deviceItem.accountKey);
					listener.navigateTo(PageType.VIDEO_LIVE, args);
				}
			}
		} else if (deviceItem.itemType.equals(ItemType.MAIN_VIDEO_HEADER)) {
			// Every row after the header takes the new flag as its hidden state, then the adapter
			// redraws; e.g. with the flag false, a tap sets it true and hides those rows.
			boolean first = false;
			mainVideoExpanded = !mainVideoExpanded;
			for (DeviceItem item : items) {
				if (item.itemType == ItemType.MAIN_VIDEO_HEADER) {
					first = true;
					continue;
				}
				if (first)
					item.hidden = mainVideoExpanded;
			}

			ArrayAdapter<DeviceItem> adapter = (ArrayAdapter<DeviceItem>) getListAdapter();
			adapter.notifyDataSetChanged();
		} else {
			// Alarm and other rows are blocked while a connection is changing, go back from the
			// edit or settings screens, and otherwise reset the initialized flag and select the
			// device by its slot.
			if (listener.getConnectionState() == ConnectionState.isConnecting || listener.getConnectionState() == ConnectionState.isDisconnecting) {
				AppToast.makeText(getActivity(), getString(R.string.waitConnectTermination), Toast.LENGTH_LONG).show();
			} else if (ConnectTaskFragment.appState == PageType.NEW_EDIT_DEVICE || ConnectTaskFragment.appState == PageType.SETTINGS) {
				if (listener != null) {
					listener.onBackPressed();
				}
			} else {
				ConnectTaskFragment.initialized = false;
				listener.selectDevice(deviceItem.position);
			}
		}
	}

	// Adapter per gli elementi della lista dei dispositivi
	private class DeviceListAdapter extends ArrayAdapter<DeviceItem> {
		/**
		 * context is cast to Activity in getView for its inflater, so the adapter must be built
		 * with an Activity.
		 */
		int layoutRes;
		Context context;
		ArrayList<DeviceItem> deviceItems;


		/**
		 * Caches the child views found once per inflated row; it is stored in the row's tag.
		 */
		private class ViewHolder {
			ImageView icon, arrowIcon;
			TextView firstLine;
			TextView secondLine;
			Button otpButton, deleteButton, editButton;
		}

		/**
		 * Rows are recycled, so every call sets listeners, texts and visibility again instead of
		 * relying on what the view showed for its last row.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reads the list passed to the constructor, which is the fragment's items.
			final DeviceItem item = deviceItems.get(position);

			ViewHolder holder;

			// A null convertView means a new row is inflated; otherwise its holder comes from the
			// tag.
			if (convertView == null) {
				convertView = ((Activity) context).getLayoutInflater().inflate(layoutRes, parent, false);
				holder = new ViewHolder();


				holder.icon = (ImageView) convertView.findViewById(R.id.imageLabel);
				holder.firstLine = (TextView) convertView.findViewById(R.id.firstLine);
				holder.secondLine = (TextView) convertView.findViewById(R.id.secondLine);
				holder.otpButton = (Button) convertView.findViewById(R.id.bOTP);

				holder.deleteButton = (Button) convertView.findViewById(R.id.bDelete);
				holder.editButton = (Button) convertView.findViewById(R.id.bEdit);

				holder.arrowIcon = (ImageView) convertView.findViewById(R.id.imageArrow);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Passes the row position, a row index into items, to confirmDelete.
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					confirmDelete(position);
				}
			});

			// Edit opens the alarm editor by slot, or for video sets up the owning account's
			// engine and opens the video editor by serial; other row types return without
			// navigating.
			holder.editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Bundle dataBundle = new Bundle();
					ConnectTaskFragment.lastTitle = item.title;
					if (item.itemType == ItemType.ALARM) {
						dataBundle.putBoolean("isadding", false);
						dataBundle.putInt("position", item.position);
						listener.navigateTo(PageType.NEW_EDIT_DEVICE, dataBundle);
					} else if (item.itemType == ItemType.VIDEO) {
						AccountStore accountStore = ConnectTaskFragment.accountStore;
						int index = accountStore.indexOfAccount(item.accountKey);
						accountStore.initEngine(index);
						dataBundle.putString("sn", item.deviceId);
						listener.navigateTo(PageType.NEW_EDIT_VIDEO_DEVICE, dataBundle);
					} else {
						return;
					}
					// After navigating, the row at the current device index is marked checked.
					getListView().setItemChecked(ConnectTaskFragment.idCurrDevice, true);
				}
			});

			// May be null for rows with no matching account; the condition below tests it.
			EmailVideo account = ConnectTaskFragment.accountStore.findAccountByEmail(item.accountKey);

			// Delete, edit and the arrow appear for every alarm, and for a video row only when its
			// account is known, has an id, status OK and camera-adding rights.
			if (item.itemType == ItemType.ALARM || (!item.accountKey.isEmpty() && account != null && item.itemType == ItemType.VIDEO && !account.accid.isEmpty() && "OK".equals(account.status) && account.isAddcam == 1)) {
				holder.deleteButton.setVisibility(View.VISIBLE);
				holder.editButton.setVisibility(View.VISIBLE);
				holder.arrowIcon.setVisibility(View.VISIBLE);
			} else {
				holder.deleteButton.setVisibility(View.GONE);
				holder.editButton.setVisibility(View.GONE);
				holder.arrowIcon.setVisibility(View.GONE);
			}


			// The OTP button stores the row position in editIndex and passes the slot to the
			// listener.
			if (item.showOtpButton) {
				holder.otpButton.setVisibility(View.VISIBLE);
				holder.otpButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ConnectTaskFragment.editIndex = position;
						listener.showOtpForDevice(item.position);
					}
				});
			} else {
				holder.otpButton.setVisibility(View.GONE);
			}
			holder.secondLine.setText(item.subtitle);
			holder.icon.setPadding(0, 0, 0, 0);
			holder.firstLine.setText(item.title);


// Gli elementi nascosti (lista video chiusa) non vengono mostrati
			if (item.hidden) {
				convertView.setVisibility(View.GONE);
			} else {
				convertView.setVisibility(View.VISIBLE);
			}

			// Icons of 0 are hidden; header rows carry 0.
			if (item.iconRes > 0) {
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(item.iconRes);
			} else
				holder.icon.setVisibility(View.GONE);

			holder.arrowIcon.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);

			// Reset for every row so the dark background of a recycled main header doesn't stay.
			convertView.setBackgroundColor(Color.TRANSPARENT);

		/*
		A seconda del tipo di elemento si possono visualizzare un determinato numero di attributi
		*/

			if (item.itemType == ItemType.ACCOUNT_VIDEO_HEADER) {

				// Shows a space and the account email after the header's empty subtitle, though
				// the second line is hidden just below.
				holder.secondLine.setText(item.subtitle + " " + item.accountKey);

				// The Context form of setTextAppearance is deprecated, which the class-level
				// SuppressWarnings covers.
				holder.firstLine.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);

				holder.icon.setVisibility(View.GONE);
				holder.secondLine.setVisibility(View.GONE);


			} else if (item.itemType == ItemType.VIDEO_LINKED) {
				// Link rows get a fixed camera icon indented by 50 pixels, overriding the padding
				// reset above.
				holder.icon.setPadding(50, 0, 0, 0);
				holder.secondLine.setText(item.accountKey);
				holder.icon.setImageResource(R.drawable.ic_generic_camera);

				holder.icon.setVisibility(View.VISIBLE);


			} else if (item.itemType == ItemType.MAIN_VIDEO_HEADER) {
				holder.arrowIcon.setPadding(0, 0, 0, 0);
				// The arrow points up while mainVideoExpanded is true, the state in which the rows
				// below are hidden.
				if (mainVideoExpanded) {
					holder.arrowIcon.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
				} else {
					holder.arrowIcon.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
				}
				holder.firstLine.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);

				convertView.setBackgroundColor(getResources().getColor(R.color.background_almost_black));

				holder.secondLine.setVisibility(View.GONE);
				holder.arrowIcon.setVisibility(View.VISIBLE);

			} else {
				// per gli altri tipi (ALARM, VIDEO) si ripristina un aspetto coerente e comune fra essi
				holder.firstLine.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);

				// Needed because header rows hide the icon and second line, and a recycled header
				// view would keep them hidden.
				holder.icon.setVisibility(View.VISIBLE);
				holder.secondLine.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		/**
		 * Keeps the given list as deviceItems besides handing it to ArrayAdapter, so getView and
		 * the base class read the same instance.
		 */
		public DeviceListAdapter(Context ctx,
								 int layId,
								 ArrayList<DeviceItem> items) {
			super(ctx, layId, items);
			layoutRes = layId;
			context = ctx;
			deviceItems = items;
		}
	}

}
