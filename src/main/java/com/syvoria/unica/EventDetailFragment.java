/*
 * Shows one alarm-panel event from ConnectTaskFragment.imageMessage and lets the user edit it.
 * onCreate reads the event index from the arguments, and onViewCreated calls bindEventView.
 * bindEventView fetches the event and shows or hides each settings row by whether its field is
 * null. It fills each shown row with the current value and attaches a listener that sends
 * Connect.sendCommand a ConfigRequest holding one Update with the event index and only the changed
 * field. The static helpers build siren and notification-category lists whose labels and values
 * share positions, so a picked position can be mapped back to a value.
 */
package com.syvoria.unica;

import static com.syvoria.proto.PanelConfig.VALUES_NOTIFICATION_APP_DEFAULT_CAT_EVENTS;
import static com.syvoria.proto.PanelConfig.VALUES_NOTIFICATION_APP_EVENTS;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvoria.common.TextViewToCombo;
import com.syvoria.common.TextViewToEdit;
import com.syvoria.common.TextViewToMultipleSelection;
import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.ConfigRequest;
import com.syvoria.proto.ConfigRequest.Update;
import com.syvoria.proto.PanelConfig.BaseDevice;
import com.syvoria.proto.PanelConfig.Event;
import com.syvoria.proto.PanelConfig.EventCategory;
import com.syvoria.proto.PanelConfig.RfDevice;
import com.syvoria.proto.PanelConfig.ValueRule;

import java.util.ArrayList;
import java.util.List;


public class EventDetailFragment extends Fragment {
	
	/**
	 * Holds two parallel lists: labels.get(i) is the text shown for values.get(i). selectedIndex
	 * is the position to show as current, and it indexes both lists.
	 */
	static final class CategoryOptions {
		List<String> labels;
		List<String> values;
		int selectedIndex;
		public CategoryOptions(List<String> labels, List<String> values, int selectedIndex) {
			this.labels = labels;
			this.values = values;
			this.selectedIndex = selectedIndex;
		}
	}
	
	/**
	 * Builds the siren names in exactly the order used by getSirenValues: the wired entry, the
	 * ring entry unless the model is "DG432", then each "SIR" device in rfDev in list order. The
	 * siren dialog pairs names and values by position, so both methods must keep the same skip
	 * rules.
	 */
	public static ArrayList<String> getSirenNames(Context context) {
		ArrayList<String> res = new ArrayList<>();
		res.add(context.getString(R.string.sirWired));
		if (!ConnectTaskFragment.imageMessage.model.equals("DG432"))	{
			res.add(context.getString(R.string.sirRing));
		}
		
		for (BaseDevice dev : ConnectTaskFragment.imageMessage.rfDev) {
			if (dev.type.equals("SIR")) {
				res.add(dev.desc);
			}
		}
		return res;
	}
	/**
	 * For a model other than "DG432" with two "SIR" devices whose sirPos are 1 and 3, the result
	 * is ["wired", "ring", "rs1", "rs3"]. An "rs" code is tied to sirPos, not to the device's
	 * place in rfDev.
	 */
	public static ArrayList<String> getSirenValues() {
		ArrayList<String> res = new ArrayList<>();
		res.add("wired");
		if (!ConnectTaskFragment.imageMessage.model.equals("DG432"))	{
			res.add("ring");
		}
		
		for (RfDevice dev : ConnectTaskFragment.imageMessage.rfDev) {
			if (dev.type.equals("SIR")) {
				res.add("rs" + dev.sirPos);
			}
		}
		return res;
	}
	

	/**
	 * Set in onAttach. bindEventView calls it without a null check, so the host activity must
	 * implement OnEventDetailListener.
	 */
	private OnEventDetailListener listener;
	
	/**
	 * Stays -1 only when the fragment has no arguments. It is passed to getEventFromIndex on every
	 * bind.
	 */
	public int eventIndex = -1;
	
	/**
	 * Pairs each entry of VALUES_NOTIFICATION_APP_EVENTS with the label at the same index of
	 * eventNotificationAppNames, so that resource array must be at least as long as the constant.
	 * The "default" entry is replaced by the event's own defaultCat value, with its label taken
	 * from the matching position in VALUES_NOTIFICATION_APP_DEFAULT_CAT_EVENTS and
	 * eventDefaultCatNames. When defaultCat is "none", that entry is dropped. If notifCat matches
	 * nothing, selectedIndex stays 0.
	 */
	static CategoryOptions buildCategoryOptions(Event event, Context context) {
		String[] NOTIF_APP_LABELS = context.getResources().getStringArray(R.array.eventDefaultCatNames); // VALUES_NOTIFICATION_APP_DEFAULT_CAT_EVENTS
		String[] NOTIF_APP_VALUES = context.getResources().getStringArray(R.array.eventNotificationAppNames); //  VALUES_NOTIFICATION_APP_EVENTS
		
		
		List<String> values = new ArrayList<String>();
		List<String> labels = new ArrayList<String>();
		
		int selectedIndex = 0;
		for (int i = 0; i < VALUES_NOTIFICATION_APP_EVENTS.length; i ++) {
			String v = VALUES_NOTIFICATION_APP_EVENTS[i];
			String l = NOTIF_APP_VALUES[i];

			// Se il default e' none la categoria e' solo none;
			// altrimenti default e' la prima modalita di notifica selezionabile
			if (v.equals("default")) {
				// defaultCat must appear in VALUES_NOTIFICATION_APP_DEFAULT_CAT_EVENTS for a label
				// to be added. Otherwise values gains an entry that labels does not, and the two
				// lists no longer line up.
				if (!event.defaultCat.equals("none")) {
					values.add(event.defaultCat);
					for (int j = 0; j < VALUES_NOTIFICATION_APP_DEFAULT_CAT_EVENTS.length; j ++) {
						if ( event.defaultCat.equals(VALUES_NOTIFICATION_APP_DEFAULT_CAT_EVENTS[j])) {
							labels.add(NOTIF_APP_LABELS[j]);
							break;
						}
					}
				}
			}
			else	{
				values.add(v);
				labels.add(l);
			}
		}
		// identifica la categoria selezionata
		if (event.defaultCat.equals("none"))	{
			// Dropping the "default" entry shifts every later entry down by one, so the search
			// runs over the built values list. Example: constants [default, X, Y] with defaultCat
			// "none" give values [X, Y], and a notifCat of Y selects 1.
			for (int i=0; i<values.size(); i++)	{
				if (event.notifCat.equals(values.get(i)))	{
					selectedIndex = i;
					break;
				}
			}
		}
		else	{	// default selezionato
			// Nothing is dropped here, so a constant's position is also its position in values. A
			// notifCat of "default" lands on the slot that now holds defaultCat. Example:
			// [default, X, Y] with defaultCat D gives values [D, X, Y], and notifCat "default"
			// selects 0.
			for (int i = 0;i < VALUES_NOTIFICATION_APP_EVENTS.length; i ++)	{
				String v = VALUES_NOTIFICATION_APP_EVENTS[i];
				if (event.notifCat.equals(v)) {
					selectedIndex = i;
					
					break;
				}
			}
		}
		return new CategoryOptions(labels, values, selectedIndex);
	}
	
	
	
	/**
	 * Turns stored siren codes into a comma-separated label list. "wired" and "ring" map to fixed
	 * strings, and an "rs" code maps to the desc of each "SIR" device whose "rs"+sirPos matches
	 * it. A code with no match adds nothing. Example: ["wired", "rs2"] with a SIR device of sirPos
	 * 2 and desc "Garden" gives "<wired label>, Garden".
	 */
	public static String formatSirenList(ArrayList<String> sirens, Context context) {
		
		if (sirens == null || sirens.size() <= 0)
			return "-";
			
		String sirenList = "";
		for (String v: sirens) {
			if (v.equals("wired"))  {
				sirenList += context.getString(R.string.sirWired) + ", ";
			} else if (v.equals("ring"))  {
				sirenList += context.getString(R.string.sirRing) + ", ";
			}
			else	{
				for (RfDevice dev: ConnectTaskFragment.imageMessage.rfDev) {
					if (dev.type.equals("SIR")) {
						if (("rs" + dev.sirPos).equals(v)) {
							sirenList += dev.desc + ", ";
						}
					}
				}
				
			}
		}
		// None of the codes may name a current device; that list shows as "-" too.
		if (sirenList.length() == 0)
			return "-";
		sirenList = sirenList.substring(0, sirenList.length() - 2);		// toliamo la virgola finale
		return sirenList;
	}
	
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// listener is assigned only when the context is an Activity. The cast failure is rethrown
		// with the activity's description in the message.
		if(context instanceof Activity){
			
			Activity activity = (Activity) context;
			try {
				listener = (OnEventDetailListener) activity;
			} catch (ClassCastException ex) {
				throw new ClassCastException(activity.toString() + " must implement OnEventDetailEventListener");
			}
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  
	  Bundle args = getArguments();
	  if (args != null) {
		  // If arguments exist but lack "curr_event", Bundle.getInt returns 0, not -1.
		  eventIndex = args.getInt("curr_event");
	  }

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.event_detail_fragment, container, false);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	
	@Override
	public void onResume(){
		super.onResume();
		
		// Records this page in the shared static appState each time the fragment becomes visible
		// again.
		ConnectTaskFragment.appState = PageType.PANEL_EVENT_DETAIL;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	}

	
	
	@Override
	public void onViewCreated(View container, Bundle savedInstanceState) {
		// Binding runs after inflation, so every findViewById in bindEventView can find its row.
		bindEventView(container);
	}


	/**
	 * Called by bindEventView on each bind, before any row is filled.
	 */
	public interface OnEventDetailListener {
		void refreshEvent();
	}

		
	/**
	 * Fills every section from the event in ConnectTaskFragment.imageMessage and wires each control to send a
	 * single-event Update to the panel. It can be called again to refresh the page.
	 */
	public void bindEventView(View	view) {

		// getString and getContext, used while binding, need the fragment to be attached.
		if (!isAdded()) {
			return;
		}
		
		if (view == null) {
			if (getActivity() == null) {
				return;
			}
			// With no view given, rows are looked up in the whole activity window. This lets the
			// page be rebound from outside without holding this fragment's view.
			view = getActivity().getWindow().getDecorView();
		}
		
		// The event is read again on every bind, so a rebind shows the current content of
		// imageMessage. The listeners below capture this object.
		final Event event = ConnectTaskFragment.imageMessage.getEventFromIndex(eventIndex);
		
		listener.refreshEvent();
		

		LinearLayout llKeyEventNameSection = (LinearLayout)view.findViewById(R.id.llKeyEventNameSection);
		// The editable name row appears only for events whose page equals EVENT_PROG.
		if (event.page == EventCategory.EVENT_PROG.getNumVal()) {
			final TextViewToEdit nameView = view.findViewById(R.id.subTvEventName);

			TextView tvHeaderEventName = view.findViewById(R.id.tvHeaderEventName);
			tvHeaderEventName.setText("???baronti mandare???");
			llKeyEventNameSection.setVisibility(View.VISIBLE);
			
			LinearLayout llEventName = (LinearLayout)view.findViewById(R.id.llEventName);
			llEventName.setOnClickListener(new View.OnClickListener()	
			{
				public void onClick(View v)
				{
					final ValueRule vr = new ValueRule("text", 19);
					nameView.showEditDialog(  getString(R.string.eventName), vr);
					
				}
			});
			
			nameView.setText(event.desc);
			// Each confirmed edit sends an Update that sets only index and desc. No field other
			// than desc is set on it.
			nameView.setOnTextChangedListener(new TextViewToEdit.TextChangedListener() {
				@Override
				public void onTextChanged(String newValue) {
					// TODO: controllare che il valore cambi realmente

					Update op = new Update();
					op.index = event.index;
					op.desc = newValue;

					ConfigRequest req = new ConfigRequest();
					req.events = new ArrayList<Update>();
					req.events.add(op);
					
					Connect.sendCommand(req, (MainActivity) getActivity(), true);
				}
			});
		}
		else {
			llKeyEventNameSection.setVisibility(View.GONE);
		}
		
		
		LinearLayout rlCallDest = (LinearLayout)view.findViewById(R.id.rlCallDest);
		// A null calls list hides the row. An empty list shows the row with "-".
		if (event.calls != null) {
			rlCallDest.setVisibility(View.VISIBLE);

			final TextViewToMultipleSelection callsView = view.findViewById(R.id.subTvCallDest);
			callsView.setOnIntegerSelectionListener(new TextViewToMultipleSelection.MultiSelectionListener() {
				@Override
				public void onSelectionConfirmed(ArrayList<Integer> selected) {
					Update op = new Update();
					op.index = event.index;
					op.calls = selected;

					ConfigRequest req = new ConfigRequest();
					req.events = new ArrayList<Update>();
					req.events.add(op);
					
					Connect.sendCommand(req, (MainActivity) getActivity(), true);
				}
			});
				
			String callDestList = "";
			if (event.calls.size() > 0)	{
				for(int ph: event.calls)	{
					// Each stored entry is an index resolved through getRecipientFromIndex.
					// Example: calls [0, 2] gives "<name 0>, <name 2>".
					callDestList += ConnectTaskFragment.imageMessage.getRecipientFromIndex(ph).name + ", ";
				}
				callDestList = callDestList.substring(0, callDestList.length() - 2);		// tolgo la virgola finale
			}
			else    {
			    callDestList= "-";
            }

			callsView.setText(callDestList);
			
			rlCallDest.setOnClickListener(new View.OnClickListener()	
			{
				public void onClick(View v)
				{
					// The dialog lists imageMessage.phone with the entries in event.calls
					// pre-marked. The confirmed positions are stored in op.calls as they are.
					callsView.showSelectionDialog(TextViewToMultipleSelection.buildItemsFromNames(ConnectTaskFragment.imageMessage.phone, event.calls), R.string.eventCallDest);
				}
			});
		}
		else {
			rlCallDest.setVisibility(View.GONE);
		}
		
		
		
		
		final CheckBox cbCallSendRestore = (CheckBox)view.findViewById(R.id.cbCallSendRestore);
		LinearLayout llCallSendRestore = (LinearLayout)view.findViewById(R.id.llCallSendRestore);
		if (event.callOnRestore !=  null) {
            // The old listener is removed before setChecked, so filling the box on a rebind does
            // not reach a listener. A new listener is attached after.
            cbCallSendRestore.setOnCheckedChangeListener(null);
			cbCallSendRestore.setChecked(event.callOnRestore == 1);
			llCallSendRestore.setVisibility(View.VISIBLE);
			
            cbCallSendRestore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // isPressed separates a real tap from a programmatic setChecked, which this
                    // callback ignores.
                    if (buttonView.isPressed()) {
                        Update op = new Update();
                        op.index = event.index;
                        // The value sent is the inverse of the stored event field, not isChecked.
                        // A stored 1 sends 0, and a stored 0 sends 1.
                        op.callOnRestore = (event.callOnRestore == 1) ? 0 : 1;

                        ConfigRequest req = new ConfigRequest();
                        req.events = new ArrayList<Update>();
                        req.events.add(op);

                        Connect.sendCommand(req, (MainActivity) getActivity(), true);
                    }
                }

            });
		}
		else {
			llCallSendRestore.setVisibility(View.GONE);
		}
		
		final CheckBox cbCMSCommEnabled = (CheckBox)view.findViewById(R.id.cbCMSCommEnabled);
		LinearLayout llCMSCommEnabled = (LinearLayout)view.findViewById(R.id.llCMSCommEnabled);
		// Same pattern as the restore-call box: clear the listener, set the box from the field,
		// then attach a listener that sends the flipped stored value.
		if (event.survEn !=  null) {
            cbCMSCommEnabled.setOnCheckedChangeListener(null);
			cbCMSCommEnabled.setChecked(event.survEn == 1);
			llCMSCommEnabled.setVisibility(View.VISIBLE);
            cbCMSCommEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (buttonView.isPressed()) {
                        Update op = new Update();
                        op.index = event.index;
                        op.survEn = (event.survEn == 1) ? 0 : 1;

                        ConfigRequest req = new ConfigRequest();
                        req.events = new ArrayList<Update>();
                        req.events.add(op);

                        Connect.sendCommand(req, (MainActivity) getActivity(), true);
                    }
                }

            });
		}
		else {
			llCMSCommEnabled.setVisibility(View.GONE);
		}
			
		
		
		final TextViewToEdit cmsCommCID = view.findViewById(R.id.subTvCMSCommCID);
		LinearLayout llCMSCommCID = (LinearLayout)view.findViewById(R.id.llCMSCommCID);
		// The CMS code row has no null check and is always shown. The dialog rule limits input to
		// integers from 0 to 999.
		llCMSCommCID.setOnClickListener(new View.OnClickListener()	
		{
			public void onClick(View v)
			{
				final ValueRule vr = new ValueRule("int", 0, 999);
				cmsCommCID.showEditDialog( getString(R.string.eventCenterCommCID), vr);
			}
		});
		// The row is filled before the new change listener is attached.
		cmsCommCID.setText(event.survCode);
		cmsCommCID.setOnTextChangedListener(new TextViewToEdit.TextChangedListener() {
			@Override
			public void onTextChanged(String newValue) {
				Update op = new Update();
				op.index = event.index;
				// The edited text is sent as a string in survCode with no conversion.
				op.survCode = newValue;

				ConfigRequest req = new ConfigRequest();
				req.events = new ArrayList<Update>();
				req.events.add(op);
				
				Connect.sendCommand(req, (MainActivity) getActivity(), true);
			}
		});
		
		
		
		final CheckBox cbCMSCommRestore = (CheckBox)view.findViewById(R.id.cbCMSCommRestore);
		LinearLayout llCMSCommRestore = (LinearLayout)view.findViewById(R.id.llCMSCommRestore);
		// The restore-to-CMS flag uses the same clear, set, reattach pattern and sends the inverse
		// of survOnRestore.
		if (event.survOnRestore !=  null) {
            cbCMSCommRestore.setOnCheckedChangeListener(null);
			cbCMSCommRestore.setChecked(event.survOnRestore == 1);
			llCMSCommRestore.setVisibility(View.VISIBLE);
            cbCMSCommRestore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (buttonView.isPressed()) {
                        Update op = new Update();
                        op.index = event.index;
                        op.survOnRestore = (event.survOnRestore == 1) ? 0 : 1;

                        ConfigRequest req = new ConfigRequest();
                        req.events = new ArrayList<Update>();
                        req.events.add(op);

                        Connect.sendCommand(req, (MainActivity) getActivity(), true);
                    }
                }

            });
		}
		else {
			llCMSCommRestore.setVisibility(View.GONE);
		}
		
		
		// le opzioni servono solo se la categoria di default e' presente
		final CategoryOptions options = event.defaultCat != null ? buildCategoryOptions(event, getContext()) : null;
		
		
		final LinearLayout rlAppNotificationsCat = (LinearLayout)view.findViewById(R.id.rlAppNotificationsCat);
		final TextViewToCombo tvNotifAppCat = view.findViewById(R.id.subTvAppNotificationsCat);
		if (event.defaultCat !=  null) {										// Sezione ridondante solo se la default e' valida 
			rlAppNotificationsCat.setVisibility(View.VISIBLE);
			// TODO: diventa notifcat 
			tvNotifAppCat.setText(options.labels.get(options.selectedIndex));
			
			tvNotifAppCat.setOnTextChangedListener(new TextViewToCombo.ValueSelectedListener() {
				@Override
				public void onValueSelected(int newValue) {
					Update op = new Update();
					op.index = event.index;
					// A picked position indexes options.values. Picking the slot holding
					// defaultCat sends the literal "default" rather than the category. Example:
					// with values [D, X, Y], position 0 sends "default" and position 2 sends Y.
					op.notifCat = options.values.get(newValue).equals(event.defaultCat) ? "default" : options.values.get(newValue);		// posizione in combo = posizione in tabella options

					ConfigRequest req = new ConfigRequest();
					req.events = new ArrayList<Update>();
					req.events.add(op);
					
					Connect.sendCommand(req, (MainActivity) getActivity(), true);
				}
			});
			
			// The picker always opens on the index computed at bind time, not on the last value
			// picked since then.
			final int selected = options.selectedIndex;
			rlAppNotificationsCat.setOnClickListener(new View.OnClickListener()	
			{
				public void onClick(View v)
				{
					tvNotifAppCat.showStringPicker(R.string.eventNotifAppCategory, selected, options.labels.toArray(new String[0]));
				}
			});
		}
		else {
			rlAppNotificationsCat.setVisibility(View.GONE);
		}

	    
	    final CheckBox cbAlarmRingtone = view.findViewById(R.id.cbAlarmRingtone);
		LinearLayout llAlarmRingtone = view.findViewById(R.id.llAlarmRingtone);
		// The alarm-ringtone box uses the same pattern and sends the inverse of notifAlarm.
		if (event.notifAlarm !=  null) {
            cbAlarmRingtone.setOnCheckedChangeListener(null);
			cbAlarmRingtone.setChecked(event.notifAlarm == 1);
			llAlarmRingtone.setVisibility(View.VISIBLE);
            cbAlarmRingtone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (buttonView.isPressed()) {
                        Update op = new Update();
                        op.index = event.index;
                        op.notifAlarm = (event.notifAlarm == 1) ? 0 : 1;

                        ConfigRequest req = new ConfigRequest();
                        req.events = new ArrayList<Update>();
                        req.events.add(op);

                        Connect.sendCommand(req, (MainActivity) getActivity(), true);
                    }
                }

            });
		}
		else {
			llAlarmRingtone.setVisibility(View.GONE);
		}
		
		
		final CheckBox cbNotifAppRestore = view.findViewById(R.id.cbNotifAppRestore);
		LinearLayout llNotifAppRestore = view.findViewById(R.id.llNotifAppRestore);
		// The notify-on-restore box uses the same pattern and sends the inverse of notifOnRestore.
		if (event.notifOnRestore !=  null) {
			cbNotifAppRestore.setOnCheckedChangeListener(null);
			cbNotifAppRestore.setChecked(event.notifOnRestore == 1);
			llNotifAppRestore.setVisibility(View.VISIBLE);
            cbNotifAppRestore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (buttonView.isPressed()) {
                        Update op = new Update();
                        op.index = event.index;
                        op.notifOnRestore = (event.notifOnRestore == 1) ? 0 : 1;

                        ConfigRequest req = new ConfigRequest();
                        req.events = new ArrayList<Update>();
                        req.events.add(op);

                        Connect.sendCommand(req, (MainActivity) getActivity(), true);
                    }
                }

            });
		}
		else {
			llNotifAppRestore.setVisibility(View.GONE);
		}
		
		
		LinearLayout llLocalReports = view.findViewById(R.id.llLocalReports);
		// The local reports heading is hidden only when both of its rows, sirens and stopCom, are
		// absent.
		if (event.stopCom == null && event.sirens == null) {
			llLocalReports.setVisibility(View.GONE);
		}
		else {
			llLocalReports.setVisibility(View.VISIBLE);
		}

		
		
		
		LinearLayout rlLocalReportsSirens = view.findViewById(R.id.rlLocalReportsSirens);
		if (event.sirens != null) {
			rlLocalReportsSirens.setVisibility(View.VISIBLE);

			// Built once per bind and captured by both the dialog and the listener. Dialog
			// positions therefore map to the same codes that were offered.
			final ArrayList<String> sirens = getSirenValues();
			
			
			final TextViewToMultipleSelection sirensView = view.findViewById(R.id.subTvLocalReportsSirens);
			sirensView.setOnIntegerSelectionListener(new TextViewToMultipleSelection.MultiSelectionListener() {
				@Override
				public void onSelectionConfirmed(ArrayList<Integer> selected) {
					Update op = new Update();
					op.index = event.index;

					op.sirens = new ArrayList<String>();
					// Example: selected [0, 2] with values ["wired", "ring", "rs1"] sends
					// ["wired", "rs1"].
					for (int el: selected) {
						op.sirens.add(sirens.get(el));				// selected sono le posizioni...mi servono i valori
					}
					
					
					ConfigRequest req = new ConfigRequest();
					req.events = new ArrayList<Update>();
					req.events.add(op);
					
					Connect.sendCommand(req, (MainActivity) getActivity(), true);
				}
			});
				
			// Shows "-" when no stored code maps to a label.
			String sirensList = formatSirenList(event.sirens, getContext());
				
						
			
			// Built in the same order as sirens, so a name and its code share a position in
			// buildItemsFromPairs.
			final ArrayList<String> sirenNames = getSirenNames(getContext()); 
			sirensView.setText(sirensList);
			
			rlLocalReportsSirens.setOnClickListener(new View.OnClickListener()	
			{
				public void onClick(View v)
				{
					// The current event.sirens codes are passed so the dialog can pre-mark the
					// sirens already chosen.
					sirensView.showSelectionDialog(TextViewToMultipleSelection.buildItemsFromPairs(sirenNames, sirens, event.sirens), R.string.eventSirens );
				}
			});
		}
		else {
			rlLocalReportsSirens.setVisibility(View.GONE);
		}
		
		
		
		final CheckBox cbDeleteComm = view.findViewById(R.id.cbDeleteComm);
		LinearLayout llDeleteComm = view.findViewById(R.id.llDeleteComm);
		// The stop-communication box uses the same pattern and sends the inverse of stopCom.
		if (event.stopCom !=  null) {
            cbDeleteComm.setOnCheckedChangeListener(null);
			cbDeleteComm.setChecked(event.stopCom == 1);
			llDeleteComm.setVisibility(View.VISIBLE);
            cbDeleteComm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (buttonView.isPressed()) {
                        Update op = new Update();
                        op.index = event.index;
                        op.stopCom = (event.stopCom == 1) ? 0 : 1;

                        ConfigRequest req = new ConfigRequest();
                        req.events = new ArrayList<Update>();
                        req.events.add(op);

                        Connect.sendCommand(req, (MainActivity) getActivity(), true);
                    }
                }

            });
		}
		else {
			llDeleteComm.setVisibility(View.GONE);
		}
		
	}

}
