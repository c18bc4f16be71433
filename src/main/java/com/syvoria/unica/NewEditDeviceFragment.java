/*
 * Shows and edits the settings of one video device, looked up by the serial passed in the
 * arguments from the shared account store. For IPC-catalog devices onCreate sends the SD, storage,
 * version, frame-reverse, LED, record-plan and alarm-parameter queries; each answer comes back
 * through one of the callback interfaces implemented here and fills a field or a view.
 * onCreateView wires the cells to dialogs, checkboxes and a slider that send modify requests for
 * the same serial, mostly on channel "0". Fields such as sdStatus, storageData, recordMode,
 * alarmParamData and versionTipResId carry loaded state, so answers that arrive before the view
 * exists still show once it is built. The host activity must implement OnNewEditDeviceListener,
 * and a rename makes onDetach reload the device list.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.slider.Slider;
import com.mm.android.deviceaddmodule.mobilecommon.widget.ClearEditText;
import com.syvoria.video.openapi.entity.BreathingLightStatusData;
import com.syvoria.video.openapi.entity.FrameReverseStatusData;
import com.syvoria.video.openapi.entity.ModifyBreathingLightStatusData;
import com.syvoria.video.openapi.entity.ModifyFrameReverseStatusData;
import com.syvoria.video.openapi.entity.SetDeviceAlarmSensitivityData;
import com.syvoria.video.openapi.entity.SetLocalRecordPlanData;
import com.syvoria.common.AppToast;
import com.syvoria.polservicesecurity.R;
import com.syvoria.video.openapi.entity.DeviceAlarmParamData;
import com.syvoria.video.openapi.entity.DeviceDetailListData;
import com.syvoria.video.openapi.entity.DeviceModifyNameData;
import com.syvoria.video.openapi.entity.DeviceStorageData;
import com.syvoria.video.openapi.entity.DeviceVersionListData;
import com.syvoria.video.openapi.entity.FormatSDCardData;
import com.syvoria.video.openapi.entity.LocalRecordPlanData;
import com.syvoria.video.openapi.entity.RestartDeviceData;
import com.syvoria.video.openapi.entity.SdStatusData;

import videoapi.AlarmParamCallback;
import videoapi.AlarmSensitivityCallback;
import videoapi.ApiClient;
import videoapi.BreathingLightStatusCallback;
import videoapi.DeviceUnbindApi;
import videoapi.FormatSdCardCallback;
import videoapi.FrameReverseStatusCallback;
import videoapi.ModifyBreathingLightCallback;
import videoapi.ModifyFrameReverseCallback;
import videoapi.ModifyNameCallback;
import videoapi.RecordPlanCallback;
import videoapi.RestartDeviceCallback;
import videoapi.SdStatusCallback;
import videoapi.SetRecordPlanCallback;
import videoapi.StorageInfoCallback;
import videoapi.VersionListCallback;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One instance serves as the callback for every request it sends, so all failures from any of
 * these calls land in the single onError below.
 */
public class NewEditDeviceFragment extends Fragment implements SdStatusCallback, SetRecordPlanCallback, ModifyFrameReverseCallback,
		StorageInfoCallback, FormatSdCardCallback, ModifyNameCallback, RestartDeviceCallback, AlarmParamCallback, BreathingLightStatusCallback,
		AlarmSensitivityCallback, VersionListCallback, RecordPlanCallback, ModifyBreathingLightCallback, FrameReverseStatusCallback {

	/**
	 * Set in onAttach from the host activity and used for navigation, the loading indicator and
	 * messages, including from network callbacks.
	 */
	private OnNewEditDeviceListener listener;
	private TextView deviceNameView;
	private TextView serialView;
	private CheckBox reverseCheckBox;
	private CheckBox ledCheckBox;
	private RelativeLayout channelListCell;
	/**
	 * Cached bean from the account store; the rename dialog writes its name field directly, so the
	 * change shows wherever that bean is shared.
	 */
	private DeviceDetailListData.ResponseData.DeviceListBean device;

	/**
	 * Starts as an empty object so updateSdStatusCell can read it before the storage answer
	 * replaces it.
	 */
	private DeviceStorageData.ResponseData storageData;

	private TextView sdStatusView;
	private TextView usedBytesView;
	private RelativeLayout upgradeCell;
	private RelativeLayout sdCell;
	private RelativeLayout timeSettingsCell;
	private RelativeLayout reverseFrameCell;
	private DeviceUnbindApi restApi;
	/**
	 * Static and replaced on every onCreate, so the latest fragment instance's handler is the one
	 * in use.
	 */
	private static Handler mainHandler;
	/**
	 * Holds "-" until the SD status answer; only "normal" or "abnormal" shows usage and enables
	 * formatting.
	 */
	private String sdStatus;

	private TextView versionView;
	private TextView versionTipView;
	/**
	 * Remembers which version tip was chosen so a view built after the version answer can restore
	 * the same text and arrow state.
	 */
	private int versionTipResId;
	private RelativeLayout modifyNameCell;
	private RelativeLayout maintenanceCell;
	/**
	 * Set by a rename; checked and cleared in onDetach to trigger a device list reload.
	 */
	private boolean needsRefresh;
	private RelativeLayout recordFrameCell;
	private RelativeLayout motionSensCell;
	private RelativeLayout ledStatusCell;

	private View motionSensDivider;
	private Slider motionSlider;

	/**
	 * Null until the alarm parameters load; the slider sends nothing before that because the
	 * threshold comes from here.
	 */
	private DeviceAlarmParamData.ResponseData alarmParamData;
	private ImageView arrowImage;
	private TextView restartTitleView;
	private String deviceSn;

	/**
	 * -1 means not yet known, 0 continuous, 1 motion recording; it also serves as the preselected
	 * item index in the record-mode dialog, where -1 checks nothing.
	 */
	int recordMode;
	private TextView recordModeView;

	// Human-readable size with binary prefixes, e.g. "1.5 GB".
	public static String formatBytes(long bytes) {

		// Math.abs(Long.MIN_VALUE) overflows and stays negative, so that one value is mapped to
		// Long.MAX_VALUE before comparing.
		long absB = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);

		// Small sizes print the raw signed count, e.g. -5 gives "-5 B".
		if (absB < 1024) {
			return bytes + " B";
		}

		long value = absB;
		// Each loop pass moves one letter on from K, so the letter matches how many 10-bit shifts
		// were applied plus the final division.
		CharacterIterator ci = new StringCharacterIterator("KMGTPE");
		// Each pass divides value by 1024 with a shift while absB is above the shrinking
		// threshold, so the loop stops one unit short and leaves the last step to the floating
		// division.
		for (int i = 40; i >= 0 && absB > 0xfffccccccccccccL >> i; i -= 10) {
			value >>= 10;
			ci.next();
		}
		// The shifts ran on the absolute value, so the sign of the input is put back here.
		value *= Long.signum(bytes);
		// The last division by 1024.0 keeps one decimal; with no loop pass the letter stays K, so
		// a value of 1536 would print as 1.5 KB.
		return String.format("%.1f %cB", value / 1024.0, ci.current());
	}

	/**
	 * Fills the version cell from the version query; the tip and tap action depend on whether the
	 * first entry carries upgrade info.
	 */
	@Override
	public void onVersionListLoaded(DeviceVersionListData.Response response) {
		if (!isAdded()) {
			return;
		}
		DeviceVersionListData.ResponseData versionData=response.data;
		if (versionData == null || versionData.deviceVersionList == null
				|| versionData.deviceVersionList.size()==0)
		{
			return;
		}
		// The request names a single device, so only the first list entry is used.
		DeviceVersionListData.ResponseData.DeviceVersionListBean deviceVersionR = response.data.deviceVersionList
				.get(0);

		if(deviceVersionR==null)
		{
			return;
		}
		versionView.setText(deviceVersionR.version);

		if (deviceVersionR.getUpgradeInfo()==null) {
			arrowImage.setVisibility(View.GONE);
			// Stored as well as shown, because onCreateView re-applies it when the view is
			// rebuilt.
			versionTipResId=R.string.lc_demo_device_version_new_tip;
			versionTipView.setText(R.string.lc_demo_device_version_new_tip);
			// Clearing the listener makes the cell inert when no upgrade is offered.
			upgradeCell.setOnClickListener(null);
		} else {
			arrowImage.setVisibility(View.VISIBLE);
			versionTipResId=R.string.lc_demo_device_version_new_tip2;
			versionTipView.setText(R.string.lc_demo_device_version_new_tip2);
			// Tapping opens the upgrade page with the serial and the offered version and
			// description taken from this response.
			upgradeCell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("sn", deviceSn);
					b.putString("newVersion",
							deviceVersionR.getUpgradeInfo().getVersion());
					b.putString("description",
							deviceVersionR.getUpgradeInfo().getDescription());
					listener.navigate(PageType.UPGRADE_VIDEO_DEVICE, b);
				}
			});
		}
	}

	/**
	 * Combines sdStatus and storageData, which arrive from separate queries; called from
	 * onCreateView and from both answers, so it shows whatever has arrived so far.
	 */
	private void updateSdStatusCell() {
		// An answer that arrives after the fragment is detached has no screen to show on.
		if (!isAdded()) {
			return;
		}
		String str = "";
		if (sdStatus.equals("abnormal") || sdStatus.equals("normal")) {
			// A height of 80 reveals the usage line; the other branch sets 0 to hide it.
			usedBytesView.setHeight(80);
			// Builds text like "<used label> 1.5 GB / 3.0 GB" from the two byte counts.
			String str1 = getString(R.string.titUsedStorage) + " "
					+ formatBytes(storageData.usedBytes) + " / "
					+ formatBytes(storageData.totalBytes);
			usedBytesView.setText(str1);
			str = getString(R.string.status1) + " " + sdStatus;
			str += " - " + getString(R.string.formatSDCard);
			// Formatting goes through a confirmation dialog; only the positive button sends the
			// request, whose answer comes to onSdCardFormatted.
			sdCell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder b = new AlertDialog.Builder(
							getActivity());
					b.setTitle(R.string.video_delete_account_tit);
					b.setMessage(R.string.video_delete_account_sum);
					b.setPositiveButton(R.string.new_config_ok_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									FormatSDCardData request = new FormatSDCardData();
									request.data.deviceId = deviceSn;
									restApi.formatSDCard(request, NewEditDeviceFragment.this);
								}
							});
					// The neutral button has no listener, so it only closes the dialog.
					b.setNeutralButton(R.string.dialog_nagative, null);
					AlertDialog alertDialog = b.create();
					alertDialog.show();
				}
			});
		} else {
			usedBytesView.setHeight(0);
			str = getString(R.string.status1) + " " + sdStatus;

			// Without a usable card the cell loses any format action set by an earlier update.
			sdCell.setOnClickListener(null);
		}
		sdStatusView.setText(str);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unknown until the record plan loads, so the record-mode dialog starts with nothing
		// checked.
		recordMode = -1;
		mainHandler = new Handler();
		restApi = ApiClient.getInstance().getDeviceApi();
		storageData = new DeviceStorageData.ResponseData();

		Bundle b = getArguments();
		if (b != null) {
			deviceSn = b.getString("sn");
		}
		needsRefresh = false;
		// The bean must exist for this serial, since its catalog is read on the next line.
		device = ConnectTaskFragment.accountStore.getDeviceBean(deviceSn);
		// Only IPC cameras expose the device settings queried below
		if (device.catalog.contains("IPC")) {
			// The queries below go out together and their answers may come back in any order.
			listener.showLoading();
			SdStatusData sdStatusData = new SdStatusData();
			sdStatusData.data.deviceId = deviceSn;
			restApi.deviceSdStatus(sdStatusData, this);
			DeviceStorageData deviceStorageData = new DeviceStorageData();
			deviceStorageData.data.deviceId = deviceSn;
			restApi.deviceStorage(deviceStorageData, this);
			DeviceVersionListData deviceVersionListData = new DeviceVersionListData();
			deviceVersionListData.data.deviceIds = deviceSn;
			restApi.deviceVersionList(deviceVersionListData, this);
			FrameReverseStatusData frameReverseStatusData = new FrameReverseStatusData();
			frameReverseStatusData.data.deviceId = deviceSn;
			// Device settings are queried on channel "0".
			frameReverseStatusData.data.channelId = "0";
			restApi.frameReverseStatus(frameReverseStatusData, this);
			BreathingLightStatusData breathingLightStatusData = new BreathingLightStatusData();
			breathingLightStatusData.data.deviceId = deviceSn;
			restApi.breathingLightStatus(breathingLightStatusData, this);
			LocalRecordPlanData planData = new LocalRecordPlanData();
			planData.data.deviceId = deviceSn;
			planData.data.channelId = "0";
			restApi.localRecordPlan(planData, this);
			DeviceAlarmParamData deviceAlarmParamData = new DeviceAlarmParamData();
			deviceAlarmParamData.data.deviceId = deviceSn;
			deviceAlarmParamData.data.channelId = "0";
			restApi.deviceAlarmParam(deviceAlarmParamData, this);
		}

		// Default tip and SD text shown until the matching answers replace them.
		versionTipResId=R.string.gsmDefaultRemainingCredit;
		sdStatus = "-";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reads device, so onCreate must have run first.
		super.onCreateView(inflater, container, savedInstanceState);
		final View currentView = inflater.inflate(
				R.layout.new_video_device_fragment, container, false);
		deviceNameView = currentView
				.findViewById(R.id.subDeviceName);
		versionView = currentView
				.findViewById(R.id.tv_device_version);
		// Shows the cached version until the version query replaces it.
		versionView.setText(device.version);
		versionTipView = currentView
				.findViewById(R.id.tv_device_version2);
		// Restores whichever tip onVersionListLoaded stored, or the default from onCreate.
		versionTipView.setText(versionTipResId);
		restartTitleView = currentView
				.findViewById(R.id.titleRestartDevice);
		restartTitleView.setText(R.string.titRestartDevice);
		recordModeView = currentView
				.findViewById(R.id.tv_sub_record);
		motionSlider = currentView
				.findViewById(R.id.sliderMotion);
		motionSensDivider = currentView
				.findViewById(R.id.cellMotionSensDiv);
		serialView = currentView.findViewById(R.id.tv_sub_serial);
		serialView.setText(device.deviceId);
		arrowImage = currentView.findViewById(R.id.imageArrow);
		reverseCheckBox = currentView
				.findViewById(R.id.checkbox_reverse);
		ledCheckBox = currentView
				.findViewById(R.id.checkboxLedStatus);
		sdStatusView = currentView.findViewById(R.id.subSD);
		usedBytesView = currentView.findViewById(R.id.usedBytes);
		upgradeCell = currentView.findViewById(R.id.cellUpgrade);
		sdCell = currentView.findViewById(R.id.cellSD);
		timeSettingsCell = currentView
				.findViewById(R.id.cellTimeSettings);
		reverseFrameCell = currentView
				.findViewById(R.id.cellReverseFrame);
		channelListCell = currentView
				.findViewById(R.id.channelListRL);
		modifyNameCell = currentView
				.findViewById(R.id.rlModifyName);
		maintenanceCell = currentView
				.findViewById(R.id.cellMaintenance);
		recordFrameCell = currentView
				.findViewById(R.id.cellRecordFrame);
		motionSensCell = currentView
				.findViewById(R.id.cellMotionSens);
		ledStatusCell = currentView
				.findViewById(R.id.cellLedStatus);
		recordModeView.setText("-");
		if (device.catalog.contains("IPC")) {
			// IPC devices have no channel list, so that cell and its divider are hidden.
			channelListCell.setVisibility(View.GONE);
			currentView.findViewById(R.id.titChannelListDiv).setVisibility(View.GONE);
			// Placeholder step until onAlarmParamLoaded sets the loaded value.
			motionSlider.setValue(3);
			motionSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
				@Override
				public void onStartTrackingTouch(Slider slider) {
					startTracking(slider);
				}

				@Override
				public void onStopTrackingTouch(Slider slider) {
					stopTracking(slider);
				}

				public void startTracking(Slider slider) {
				}

				// Slider steps map to sensitivity in multiples of 20
				public void stopTracking(Slider slider) {
					// The threshold sent comes from the alarm parameters; until they are loaded
					// nothing can be sent.
					if (alarmParamData == null) {
						return;
					}
					listener.showLoading();
					SetDeviceAlarmSensitivityData deviceAlarmSensitivityData = new SetDeviceAlarmSensitivityData();
					deviceAlarmSensitivityData.data.deviceId = deviceSn;
					deviceAlarmSensitivityData.data.channelId = "0";
					// Each slider step is 20 sensitivity units, e.g. step 3 sends 60;
					// onAlarmParamLoaded applies the reverse division.
					deviceAlarmSensitivityData.data.sensitive = (int)slider.getValue()*20;
					// The threshold is sent back unchanged from the loaded parameters.
					deviceAlarmSensitivityData.data.threshold = alarmParamData.threshold;
					restApi.setDeviceAlarmSensitivity(deviceAlarmSensitivityData, NewEditDeviceFragment.this);
				}

			});
			reverseCheckBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton cb,
								boolean checked) {
							// Only a user press sends a request; setChecked from the load
							// callbacks also fires this listener but the box is not pressed then.
							if (cb.isPressed()) {
								String direction = "normal";
								if (checked) {
									direction = "reverse";
								}
								listener.showLoading();
								ModifyFrameReverseStatusData modifyFrameReverseStatusData = new ModifyFrameReverseStatusData();
								modifyFrameReverseStatusData.data.deviceId = deviceSn;
								modifyFrameReverseStatusData.data.channelId = "0";
								modifyFrameReverseStatusData.data.direction = direction;
								restApi.modifyFrameReverseStatus(modifyFrameReverseStatusData, NewEditDeviceFragment.this);
							}
						}
					});

			// Same pressed-only rule as the reverse checkbox, mapping checked to "on" and
			// unchecked to "off".
			ledCheckBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton cb,
								boolean checked) {
							if (cb.isPressed()) {
								String status = "off";
								if (checked) {
									status = "on";
								}
								listener.showLoading();
								ModifyBreathingLightStatusData breathingLightStatusData = new ModifyBreathingLightStatusData();
								breathingLightStatusData.data.deviceId = deviceSn;
								breathingLightStatusData.data.status = status;
								restApi.modifyBreathingLightStatus(breathingLightStatusData, NewEditDeviceFragment.this);
							}

						}
					});

			timeSettingsCell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("sn", deviceSn);
					listener.navigate(PageType.VIDEO_TIME_SETTINGS, b);
				}
			});

			recordFrameCell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Item order matches recordMode: index 0 continuous, 1 motion.
					final String[]items=new String[]{getString(R.string.continuos_record),getString(R.string.motion_record)};
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.titRecordH24);
					builder.setSingleChoiceItems(items, recordMode,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The chosen index is stored before the request, so the view
									// and dialog show the new mode even if the request fails.
									recordMode=which;
									dialog.dismiss();
									recordModeView.setText(items[which]);
									// Continuous recording is sent as a full-day plan 00:00:00 to
									// 23:59:59; motion mode sends an end of 00:00:00, which
									// onRecordPlanLoaded reads back as motion.
									String endTime="23:59:59";
									if (which == 0) {
										motionSensCell.setVisibility(View.GONE);
										motionSensDivider.setVisibility(View.GONE);
									} else {
										endTime="00:00:00";
										motionSensCell.setVisibility(View.VISIBLE);
										motionSensDivider.setVisibility(View.VISIBLE);
									}
									listener.showLoading();
									SetLocalRecordPlanData setLocalRecordPlanData = new SetLocalRecordPlanData();
									setLocalRecordPlanData.data.deviceId = deviceSn;
									setLocalRecordPlanData.data.channelId = "0";
									setLocalRecordPlanData.data.endTime = endTime;
									setLocalRecordPlanData.data.beginTime = "00:00:00";
									// All seven days are sent as one comma-separated string.
									setLocalRecordPlanData.data.period = "Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday";
									restApi.setLocalRecordPlan(setLocalRecordPlanData, NewEditDeviceFragment.this);
								}
							});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			});

			// Applies SD and record data that may have loaded before this view existed.
			updateSdStatusCell();
			updateRecordViews();

			// Keeps the arrow consistent with the tip restored above.
			if (versionTipResId == R.string.lc_demo_device_version_new_tip2) {
				arrowImage.setVisibility(View.VISIBLE);
			} else {
				arrowImage.setVisibility(View.GONE);
			}
		} else {
			// Non-IPC devices hide every device-setting cell and divider and keep only the channel
			// list entry.
			ledStatusCell.setVisibility(View.GONE);
			reverseFrameCell.setVisibility(View.GONE);
			timeSettingsCell.setVisibility(View.GONE);
			upgradeCell.setVisibility(View.GONE);
			sdCell.setVisibility(View.GONE);
			maintenanceCell.setVisibility(View.GONE);
			recordFrameCell.setVisibility(View.GONE);
			currentView.findViewById(R.id.cellLedStatusDiv).setVisibility(View.GONE);
			currentView.findViewById(R.id.cellUpgradeDiv).setVisibility(View.GONE);
			currentView.findViewById(R.id.cellSDDiv).setVisibility(View.GONE);
			currentView.findViewById(R.id.cellTimeSettingsDiv).setVisibility(View.GONE);
			currentView.findViewById(R.id.cellReverseFrameDiv).setVisibility(View.GONE);
			currentView.findViewById(R.id.cellRecordFrameDiv).setVisibility(View.GONE);
			currentView.findViewById(R.id.cellMaintenanceDiv).setVisibility(View.GONE);
			currentView.findViewById(R.id.cellMotionSensDiv).setVisibility(View.GONE);
			channelListCell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("sn", deviceSn);
					listener.navigate(PageType.CHANNEL_LIST_NAME_VIDEO, b);
				}
			});
		}
		// Posted to the handler so the name is set in a later pass of the message loop rather than
		// during inflation.
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				deviceNameView.setText(device.name);
			}
		});
		// The device picture is chosen by model through the account store.
		int imageResId = ConnectTaskFragment.accountStore
				.getDeviceImageRes(device.deviceModel);
		ImageView imageView = currentView
				.findViewById(R.id.imageDevice);
		imageView.setImageResource(imageResId);

		modifyNameCell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ClearEditText editText = new ClearEditText(getActivity());
				// Watches the edit field while the user types the new name.
				DeviceChannelNamesFragment.DeviceNameWatcher textWatcher= new DeviceChannelNamesFragment.DeviceNameWatcher(editText,getContext());
				editText.setText(device.name);
				editText.addTextChangedListener(textWatcher);
				final AlertDialog.Builder b = new AlertDialog.Builder(
						getActivity());
				b.setTitle(R.string.titName);
				b.setView(editText);
				b.setPositiveButton(R.string.new_config_ok_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								String s = editText.getText()
										.toString();

								// The cached device entry is renamed locally right away. The
								// server list is reloaded in onDetach, also when the rename fails.
								device.name = s;
								needsRefresh = true;
								deviceNameView.setText(s);
								listener.showLoading();
								DeviceModifyNameData modifyNameData = new DeviceModifyNameData();
								modifyNameData.data.deviceId = deviceSn;
								modifyNameData.data.channelId = "";
								// An empty channel id applies the name to the device as a whole.
								modifyNameData.data.name = s;
								restApi.modifyDeviceName(modifyNameData, NewEditDeviceFragment.this);
							}
						});
				b.setNeutralButton(R.string.cancel, null);
				AlertDialog alertDialog = b.create();
				alertDialog.show();
			}
		});
		// Restart needs confirmation; the negative button does nothing beyond closing the dialog.
		maintenanceCell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder b = new AlertDialog.Builder(
						getActivity());
				b.setTitle(R.string.titRestartDevice);
				b.setMessage(R.string.confirm_action_simple).setPositiveButton(R.string.confirm_action_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which2) {
								RestartDeviceData request = new RestartDeviceData();
								request.data.deviceId = deviceSn;
								restApi.restartDevice(request, NewEditDeviceFragment.this);
							}
						}).setNegativeButton(R.string.confirm_action_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which2) {
							}
						});
				AlertDialog alertDialog = b.create();
				alertDialog.show();
			}
		});
		currentView.setBackgroundResource(R.drawable.back_shape);
		return currentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		// After a rename the device list is reloaded
		if(needsRefresh)
		{
			// The store's loadIndex is set to -3 before the list is fetched again.
			ConnectTaskFragment.accountStore.loadIndex=-3;
			ConnectTaskFragment.accountStore.fetchDeviceList();
			// Cleared so a later detach does not fetch again.
			needsRefresh=false;
		}
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Records this page as the current app state on each resume.
		ConnectTaskFragment.appState = PageType.NEW_EDIT_VIDEO_DEVICE;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			Activity a = (Activity) context;
			try {
				listener = (OnNewEditDeviceListener) a;
			} catch (ClassCastException e) {
				throw new ClassCastException(a.toString()
						+ " must implement OnNewEditDeviceListener");
			}
		}
	}

	@Override
	public void onError(Throwable throwable) {
		if("The device has no storage medium.".equalsIgnoreCase(throwable.getMessage()))
		{
			return;
		}
		listener.showMessage(throwable.getMessage());
	}

	@Override
	public void onFrameReverseModified(boolean result) {
		listener.showMessage("");
	}

	@Override
	public void onBreathingLightModified(boolean result) {
		listener.showMessage("");
	}

	@Override
	public void onFrameReverseStatusLoaded(FrameReverseStatusData.Response response) {
		listener.showMessage("");
		reverseCheckBox
				.setChecked(!response.data.direction.equals("normal"));
	}

	@Override
	public void onBreathingLightStatusLoaded(BreathingLightStatusData.Response response) {
		listener.showMessage("");
		ledCheckBox.setChecked(response.data.status
				.equals("on"));
	}

	@Override
	public void onDeviceRestarted(RestartDeviceData.Response response) {
		StringBuilder logString=new StringBuilder();
		logString.append("restartDeviceInfo result: ").append(response.data.result);
		// The toast needs a context, so a detached fragment shows nothing.
		if (!isAdded()) {
			return;
		}
		Toast.makeText(getContext(),R.string.titRestartDeviceOK,Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onStorageInfoLoaded(DeviceStorageData.Response response) {
		// Replaces the placeholder object, then redraws so usage shows if the SD status already
		// allows it.
		storageData = response.data;
		updateSdStatusCell();
	}

	@Override
	public void onNameModified(boolean result) {
		listener.showMessage("");
		// Marks the device list for reload on detach, also when the result is false.
		needsRefresh=true;
	}

	@Override
	public void onSdStatusLoaded(SdStatusData.Response response) {
		// Redraws with the new status, pairing it with storage data loaded so far.
		sdStatus = response.data.status;
		updateSdStatusCell();
	}

	@Override
	public void onAlarmParamLoaded(DeviceAlarmParamData.Response response) {
		// Kept so the slider can send back the same threshold later.
		alarmParamData=response.data;
		// Integer division maps sensitivity to slider steps, e.g. 70 gives step 3.
		int scale = response.data.sensitive/20;
		motionSlider.setValue(scale);
	}

	@Override
	public void onAlarmSensitivitySet(boolean result) {
		listener.showMessage("");
	}

	@Override
	public void onSdCardFormatted(FormatSDCardData.Response response) {
		if (!isAdded()) {
			return;
		}
		// Shows the server's result text as a short toast, only while attached.
		AppToast.makeText(getActivity(),response.data.result,Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRecordPlanSet(boolean result) {
		listener.showMessage("");
	}

	@Override
	public void onRecordPlanLoaded(LocalRecordPlanData.Response response) {
		StringBuilder logString=new StringBuilder();
		logString.append("neweditFragment localRecordPlan result: ").append(response.data.channelId);
		// Defaults to continuous; the checks below switch to motion, but a null or wrong-sized
		// rule list returns before the view is updated.
		recordMode=0;//continuos
		listener.showMessage("");
		Set<String> jsonPeriods = new HashSet<String>(Arrays.asList("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"));
		Set<String> potPeriods = new HashSet<String>();

		List<LocalRecordPlanData.RulesItem> rules= response.data.rules;
		if (rules == null)
			return;
		// A plan is read only as exactly seven daily rules; any other count keeps the default
		// without redrawing.
		if(rules.size() != 7)
		{
			return;
		}
		// Anything other than full-day rules on every weekday counts as motion recording
		for (int i=0;i<response.data.rules.size();i++) {
			LocalRecordPlanData.RulesItem tr=response.data.rules.get(i);
			potPeriods.add(tr.period);
			if(!tr.beginTime.equalsIgnoreCase("00:00:00") || !tr.endTime.equalsIgnoreCase("23:59:59"))
			{
				recordMode=1;
			}
		}
		// Duplicated or missing days also mean motion, e.g. two Monday rules and no Sunday rule
		// give a different set.
		if(!jsonPeriods.equals(potPeriods))
		{
			recordMode=1;
		}
		updateRecordViews();
	}

	private void updateRecordViews() {
		// recordMode -1 or any other unknown value leaves the "-" placeholder and the sensitivity
		// cell as they are.
		if (!isAdded()) {
			return;
		}
		String str;
		int vis;
		// Continuous hides the motion sensitivity cell and divider, motion shows them.
		if(recordMode==0)
		{
			str=getString(R.string.continuos_record);
			vis=View.GONE;
		}
		else if(recordMode==1)
		{
			str=getString(R.string.motion_record);
			vis=View.VISIBLE;
		}
		else
		{
			return;
		}
		recordModeView.setText(str);
		motionSensCell.setVisibility(vis);
		motionSensDivider.setVisibility(vis);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Host callbacks: page navigation with arguments, a text message, and the loading indicator
	 * shown before each request.
	 */
	public interface OnNewEditDeviceListener {
		void navigate(PageType appState, Bundle args);

		void showMessage(String s);

		void showLoading();
	}
}
