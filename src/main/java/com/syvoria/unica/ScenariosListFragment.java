/*
 * Lists the scenarios in the shared ConnectTaskFragment.imageMessage.scenarios and lets the user
 * start an idle one or, after a confirmation dialog, abort a running one. Each row's look follows
 * its ScenarioState: idle shows the play icon and name, running shows a countdown, and executed or
 * cancelled show a coloured result text. getView builds the rows, and updateScenarioView and
 * refreshScenarioTimer later patch the visible ones, finding them by the scenario index stored as
 * the description view's tag. Per-row checkboxes read and write bookmark and alert settings
 * through MainActivity's mainPagerFragment, and the host activity must implement
 * OnScenariosListListener.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.syvoria.common.ReverseChronometer;
import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.PanelConfig.ObjectType;
import com.syvoria.proto.PanelConfig.Scenario;
import com.syvoria.proto.PanelConfig.ScenarioState;

import java.util.ArrayList;
import java.util.Calendar;

public class ScenariosListFragment extends ListFragment  {

	// The container Activity must implement this interface so the fragment can deliver messages
	public interface OnScenariosListListener {
		/** Called by ScenariosListFragment when scenario list changes */
		public void onScenariosChanged();
		/**
		 * Check if an item is enabled/selectable
		 */
		public boolean isSelectable();
	}

	/**
	 * The host activity, set in onAttach; it is told when the list changes and asked whether
	 * clicks are allowed.
	 */
	private OnScenariosListListener listener;
	/**
	 * Created in onCreate over the shared scenario list.
	 */
	ScenarioAdapter adapter;

    /**
     * Static, so it needs only the activity: the dialog's Yes button calls prepareCommand and then
     * sends the abort message for the given index, and No just closes the dialog.
     */
    static void confirmStopScenario(final MainActivity self, final int index, String title ) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        self.prepareCommand();
                        // The second field is "1" here, where the start sent from
                        // onScenarioClicked uses "0".
                        ConnectTaskFragment.connection.sendMessage(678, String.valueOf(index), String.valueOf(1), index, "abort");
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        // show confirmation dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(self);
        builder.setTitle(title);
        builder.setMessage(self.getString(R.string.titleStopScenariConfirm)).setPositiveButton(self.getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(self.getString(R.string.confirm_action_no), dialogClickListener).show();        
    }
    
	//--------------------------------------------------------------------------------------------------------------------------------
	public void onScenarioClicked(MainActivity self, View view, int position,  ListView l, ArrayList<Scenario> scenarios ) {
		final Scenario scenario = scenarios.get(position);
		// status is an ordinal into ScenarioState.values(), so it must lie inside the enum's
		// range.
		ScenarioState status = ScenarioState.values()[scenario.status];

		// Idle scenarios start at once and running ones ask first; executed or cancelled ones
		// ignore the click.
		if(status == ScenarioState.SCENARIO_RIPOSO) {
            ConnectTaskFragment.connection.sendMessage(678, String.valueOf(scenario.index), String.valueOf(0), scenario.index, "start");
		}
		else if(status == ScenarioState.SCENARIO_ESECUZIONE) {
			confirmStopScenario(self, scenario.index, scenario.desc );
		}
 	}

	//------------------------------------------------------------------------------------------------------------------------------
    public void refreshScenarioTimer(int scenario)
    {
    	// The listener is told even when the fragment is detached, because the isAdded check comes
    	// after it.
    	listener.onScenariosChanged();

        if(!isAdded()) return;
        // Only rows on screen are children of the ListView; rows scrolled off get their countdown
        // when getView rebuilds them.
        for (int i = 0; i < getListView().getChildCount(); i++) {
            View view = getListView().getChildAt(i);
            TextView descText= view.findViewById(R.id.sce_text_view); 
            if(descText!=null) {
                // The tag is the scenario index set in getView.
                int scenarioIndex=(Integer) descText.getTag();
                if(scenarioIndex==scenario) {
            		ReverseChronometer countView = view.findViewById(R.id.sce_count_text_view);
            		Scenario sce=ConnectTaskFragment.imageMessage.getScenaryFromIndexCreate(scenarioIndex);
            		setDurataScenarioView(countView, sce);
                }
            	
            }
        }
    }
	//----------------------------------------------------------------------------------------------------------
	private void setDurataScenarioView(ReverseChronometer extDurationView, Scenario scenario) {
		long now = Calendar.getInstance().getTimeInMillis();
		long now_s=now/1000;
		// startTime is in epoch seconds, since it is compared with now in seconds; for example,
		// duration 300, startTime 1000 and now 1120 give 300 - 120 = 180 seconds left, and past
		// the end the value is held at 0.
		long remaining=scenario.duration-(now_s-scenario.startTime);
		remaining=Math.max(0, remaining);
		extDurationView.reset();
        extDurationView.setOverallDuration(remaining);
        extDurationView.setExtendedFormat(false);
        extDurationView.setWarningDuration(0);
        extDurationView.setTextColor(Color.WHITE);
        extDurationView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
        extDurationView.run();
	}
	//----------------------------------------------------------------------------------------------------------
	// A finished or cancelled scenario hides the play icon and the countdown, so the row shows only
	// the result text, in the given colour.
	private void showScenarioResult(ImageView playView, TextView descView, TextView resView, View countView, Scenario sce, int color, int result) {
        // INVISIBLE keeps the icon's space so the row does not shift, while the countdown is
        // removed entirely with GONE.
        playView.setVisibility(ImageView.INVISIBLE);
        resView.setTextColor(color);
        descView.setText(sce.desc);
        resView.setText(result);
        countView.setVisibility(TextView.GONE);
        resView.setVisibility(TextView.VISIBLE);
	}

    //------------------------------------------------------------------------------------------------------------------------------
    public void updateScenarioView(int scenario)
    {
        // If the fragment is not added we  bail out
        if(!isAdded()) return;
        View view;
        // The scenario is looked up once, before the loop, by its index.
        Scenario sce = ConnectTaskFragment.imageMessage.getScenaryFromIndexCreate(scenario);

        for (int i = 0; i < getListView().getChildCount(); i++) {
            view = getListView().getChildAt(i);
            ImageView playView= view.findViewById(R.id.sce_play_image_view);
            TextView   descText= view.findViewById(R.id.sce_text_view);
            ReverseChronometer countView = view.findViewById(R.id.sce_count_text_view);
            TextView resView= view.findViewById(R.id.sce_result_view);
            // Children without a description view are skipped.
            if(descText!=null) {
                int scenarioIndex=(Integer) descText.getTag();
                if( scenarioIndex==scenario) {
                    ScenarioState status=ScenarioState.values()[sce.status];
                    switch(status) {
						// The countdown is hidden with INVISIBLE, keeping its space, and the
						// result text is removed.
						case SCENARIO_RIPOSO:
                            playView.setImageResource(R.drawable.ic_scenario_play);
                            playView.setVisibility(ImageView.VISIBLE);
                            descText.setTextColor(Color.WHITE);
							descText.setText(sce.desc);
							countView.setVisibility(TextView.INVISIBLE);
							resView.setVisibility(TextView.GONE);
							break;

						// The countdown is only made visible here; its time is set by getView or
						// refreshScenarioTimer.
						case SCENARIO_ESECUZIONE:
                            playView.setImageResource(R.drawable.ic_scenario_running);
                            playView.setVisibility(ImageView.VISIBLE);
                            descText.setTextColor(Color.WHITE);
							descText.setText(R.string.msgRunningScenario);
							resView.setVisibility(TextView.GONE);
							countView.setVisibility(TextView.VISIBLE);
							break;
							
						case SCENARIO_ESEGUITO:
							showScenarioResult(playView, descText, resView, countView, sce, 0xFF04D811, R.string.msgExecutedScenario);
							break;
							
						case SCENARIO_ANNULLATO:
							showScenarioResult(playView, descText, resView, countView, sce, 0xFFC90000, R.string.msgCancelledScenario);
							// Of the four states, only a cancel tells the listener that the list
							// changed.
							listener.onScenariosChanged();

							break;
                    }
                }
            	
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------
	public class ScenarioAdapter extends ArrayAdapter<Scenario> {
	    int layoutResourceId;    
	    Context context;
	    ArrayList<Scenario> scenarios;
	    /**
	     * Keeps the passed list, so getCount and getView read it directly.
	     */
	    ScenarioAdapter(Context context, int layoutResourceId, ArrayList<Scenario> scenarios )
	    {
	    	super(context,layoutResourceId,scenarios);
	        this.layoutResourceId = layoutResourceId;
	        this.context = context;
	        this.scenarios= scenarios;
	    }

	    //------------------------------------------------------------------------------------------------------
        private void onPreferenceChecked(Scenario sce, View checkbox) {
            // This runs on click, so isChecked already holds the new state, which is stored as the
            // bookmark for this scenario index.
            final CheckBox checkBox=(CheckBox) checkbox;
            final boolean bookmarked= checkBox.isChecked();
            MainActivity activity=(MainActivity)requireActivity();
            activity.mainPagerFragment.setBookmarked(ObjectType.SCENARIO,sce.index,bookmarked);
        }
	    //------------------------------------------------------------------------------------------------------
        private void onAlertPreferenceChecked(Scenario sce,View checkbox) {
            // Same as onPreferenceChecked, but for the alert setting.
            final CheckBox checkBox=(CheckBox) checkbox;
            final boolean enabled= checkBox.isChecked();
            MainActivity activity=(MainActivity)requireActivity();
            activity.mainPagerFragment.setAlertEnabled(ObjectType.SCENARIO,sce.index,enabled);
        }



        //-----------------------------------------------------------------------------------------------------------
         public int getCount()  {
            // Reads the wrapped list directly, so the count follows that list's current size.
            return scenarios.size();

        }
        //------------------------------------------------------------------------------------------------------
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // convertView is not reused: each call inflates a fresh row, so tags, checks and
	        // listeners are always set anew.
	        View row = ( (Activity) context).getLayoutInflater().inflate(layoutResourceId, parent, false);

	        	final Scenario sce= scenarios.get(position);
	        	TextView descView = row.findViewById(R.id.sce_text_view);
                ImageView playView = row.findViewById(R.id.sce_play_image_view);
	        	ReverseChronometer countView = row.findViewById(R.id.sce_count_text_view);
                TextView resView= row.findViewById(R.id.sce_result_view);

                // A layout without the description view skips the state setup but still gets its
                // checkboxes.
                if(descView!=null) {
                    // The tag lets updateScenarioView and refreshScenarioTimer find this row by
                    // scenario index.
                    descView.setTag(sce.index);
                	descView.setTextColor(Color.WHITE);
                    playView.setVisibility(ImageView.VISIBLE);
                    // Same ordinal rule as in onScenarioClicked.
                    ScenarioState status=ScenarioState.values()[sce.status];
                    // Each state sets up the row as updateScenarioView does.
                    switch(status) {
                        case SCENARIO_RIPOSO:
                        	playView.setImageResource(R.drawable.ic_scenario_play);
                        	descView.setText(sce.desc);
                        	countView.setVisibility(TextView.INVISIBLE);
                            resView.setVisibility(TextView.GONE);
                        	break;

                        case SCENARIO_ESECUZIONE:
                            playView.setImageResource(R.drawable.ic_scenario_running);
                        	descView.setText(R.string.msgRunningScenario);
                            resView.setVisibility(TextView.GONE);
                        	countView.setVisibility(TextView.VISIBLE);
                            // Only the running state starts the countdown, with the time left
                            // computed from now.
                            setDurataScenarioView(countView, sce);
                        	break;

                        case SCENARIO_ESEGUITO:
                            showScenarioResult(playView, descView, resView, countView, sce, 0xFF04D811, R.string.msgExecutedScenario);
                            break;

                        case SCENARIO_ANNULLATO:
                            showScenarioResult(playView, descView, resView, countView, sce, 0xFFC90000, R.string.msgCancelledScenario);
                            break;
                    }

                }
                MainActivity activity=(MainActivity)requireActivity();
                MainPagerFragment mp= activity.mainPagerFragment;
                ObjectType targetType= ObjectType.SCENARIO;
                // Both checkboxes take their state from mainPagerFragment each time the row is
                // built.
                boolean bookmarked= mp.isBookmarked(targetType,sce.index);
                final CheckBox preferCheck= row.findViewById(R.id.btn_sce_prefer);
                preferCheck.setChecked( bookmarked);
                // The lambda captures this row's scenario, so a click updates that scenario's
                // bookmark.
                preferCheck.setOnClickListener(v -> onPreferenceChecked(sce,v));

                //---------------------------------------------
                boolean enabled= mp.isAlertEnabled(targetType,sce.index);
                final CheckBox alertCheck= row.findViewById(R.id.btn_sce_alert_prefer);
                alertCheck.setChecked( enabled);
                // Likewise, this click stores the alert setting for the captured scenario.
                alertCheck.setOnClickListener(v -> onAlertPreferenceChecked(sce,v));


                //--------------------------------------------
	    	return row;   
        }
        	
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A non-Activity context leaves listener null; an Activity without the interface fails
		// here with a message that names it.
		if (context instanceof Activity){
			Activity activity=(Activity) context;
			try {
				listener = (OnScenariosListListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement OnScenariosListListener");
			}
		}
	}

	//	-----------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter wraps ConnectTaskFragment.imageMessage.scenarios directly, so the list shows that
		// shared list as it is changed.
		adapter= new ScenarioAdapter(getActivity(),R.layout.scenario_list_item, ConnectTaskFragment.imageMessage.scenarios);
		setListAdapter(adapter );
	}   // end onCreate

	//--------------------------------------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

  		return inflater.inflate(R.layout.info_alarmed_zones_fragment, container,
  				false);

	}	//end onCreateView

    //-----------------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();
        // Records which page is showing, for code that reads ConnectTaskFragment.appState.
        ConnectTaskFragment.appState=PageType.SCENARIOS_LIST;
    }

	//----------------------------------------------------------------------------------------

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Clicks do nothing unless the host says items are selectable; the list passed on is the
		// same shared one the adapter shows.
		if( this.listener.isSelectable())
			onScenarioClicked((MainActivity)getActivity(), v,position,l, ConnectTaskFragment.imageMessage.scenarios);
	}

}
