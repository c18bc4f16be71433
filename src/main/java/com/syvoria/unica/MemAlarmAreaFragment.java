/*
 * Shows the memory alarms of one partition from the shared ConnectTaskFragment.imageMessage
 * partition list, chosen by its position in that list (currentArea). onCreate takes the position
 * from saved state or the "currarea" argument, onStart fills memAlarms and binds an adapter over
 * it, and selectArea later swaps in another partition. A cancel view in the host activity is
 * tagged with the partition's own index; a click on it tells the listener and then sends a delete
 * message. The host activity must implement OnMemAlarmAreaEventListener, which hears area changes
 * and deletions.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.PanelConfig.Partition;

import java.util.ArrayList;

public class MemAlarmAreaFragment extends ListFragment   {

    // The container Activity must implement this interface so the frag can deliver messages
    public interface OnMemAlarmAreaEventListener {
        /** Called by  MemAlarmAreaFragment when area changes */
        public void onAreaChanged();
        public void onDeleteMemAlarms();
    }

    private OnMemAlarmAreaEventListener listener;
    /**
     * Position in ConnectTaskFragment.imageMessage.partitions, not the partition's own index; it
     * is -1 until onCreate finds a saved or argument value.
     */
    public int currentArea=-1;
    
    /**
     * Backing list for the adapter created in onStart; it is cleared and refilled in place, so the
     * adapter keeps seeing the same list object.
     */
    private ArrayList<String> memAlarms = new ArrayList<String>();
    //-----------------------------------------------------------------------------------
    private void  populateMemAlarms(int areaId) {
        // Without an activity neither the cancel view nor the list can be reached, so the alarms
        // are left as they were.
        if (getActivity()==null) return;
        TextView cancelView = getActivity().findViewById(R.id.cancMemAl);
    	memAlarms.clear();
        // areaId is a list position, so it must lie between 0 and the partition count minus one.
        Partition pt= ConnectTaskFragment.imageMessage.partitions.get(areaId);
        memAlarms.addAll(pt.memAlarmList);
        // The tag carries the partition's own index, which the click handler sends; it differs
        // from areaId whenever list order and index order differ.
        cancelView.setTag(pt.index);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is told before the delete message goes out; the message carries the
                // tagged index both as text and as an int, under "mem_delete".
                listener.onDeleteMemAlarms();
                ConnectTaskFragment.connection.sendMessage(251,
                     Integer.toString((Integer)view.getTag()),"",(Integer) view.getTag(),"mem_delete");
            }
        });
    }

    //	---------------------------------------------------------------------
    private class MemAlarmAreaAdapter  extends ArrayAdapter<String> {        

	    int layoutResourceId;    
	    Context context;
	    ArrayList<String> memAlarms;
	    MemAlarmAreaAdapter(Context context, int layoutResourceId, ArrayList<String> memAlarms )
	    {
	    	super(context,layoutResourceId,memAlarms);
	        this.layoutResourceId = layoutResourceId;
	        this.context = context;
	        this.memAlarms= memAlarms;
	    }
	    
	    //----------------------------------------------------------    
	    public View getView(int position, View row, ViewGroup parent) {
		    // Rows are reused by the ListView: a new row stores its holder as its tag, a reused
		    // one returns it, so findViewById runs once per row.
		    AreaItemHolder holder = null;
	        if(row == null)
	        {
	            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
	            row = inflater.inflate(layoutResourceId, parent, false);

	            holder = new AreaItemHolder();
	            holder.text = row.findViewById(R.id.mem_al_area_item);
	            row.setTag(holder);

	        }
	        else
	        {
	            holder = (AreaItemHolder)row.getTag();
	        }
	
	        String memAlarm = memAlarms.get(position);
	        holder.text.setText(memAlarm);
	
	        return row;
	 
        	
	    }

	    class AreaItemHolder
	    {
	        TextView text;
	    }
	}


	//	--------------------------------------------------------------------------
	public void selectArea(int areaId) {
        // If the fragment is not added we  bail out
        if(!isAdded()) return;

		// currentArea is set before the listener is told, so a listener that reads it sees the new
		// area.
		currentArea= areaId;

        listener.onAreaChanged();
		
		((ArrayAdapter) getListAdapter()).clear();
		// The clear above empties memAlarms, which the adapter has wrapped since onStart, so this
		// relies on onStart having run; the list is refilled before notifyDataSetChanged redraws
		// the rows for the new area.
		populateMemAlarms(areaId);
		((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
		
	}
	//	-----------------------------------------------------------------------------------------
    //  -----------------------------------------------------------------------------
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A non-Activity context leaves listener null; an Activity that lacks the interface fails
		// here with a message that names it.
		if (context instanceof Activity){
			Activity activity=(Activity) context;
			try {
				listener = (OnMemAlarmAreaEventListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement OnMemAlarmAreaEventListener");
			}
		}
	}

	//	-----------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState!=null) {
			// Saved state wins over arguments; a missing key reads as 0, the first partition.
			currentArea =savedInstanceState.getInt("currarea",0);
		}
		else {
			Bundle bundle=getArguments();
			// With neither saved state nor arguments, currentArea stays -1.
			if(bundle!=null ) currentArea=  bundle.getInt(	"currarea", 0);
			else return;
		}
	}   // end onCreate

	//	-----------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

  		return inflater.inflate(R.layout.mem_alarm_area_list_fragment, container,
  				false);
	}	//end onCreateView

    //--------------------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();
        // Marks the memory-alarm area page as current in the shared appState.
        ConnectTaskFragment.appState=PageType.MEM_ALARM_AREA;
    }
	//-----------------------------------------------------------------------------------------
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the index
        savedInstanceState.putInt("currarea", currentArea);
        super.onSaveInstanceState(savedInstanceState);
    }
	//-----------------------------------------------------------------------------------------
	@Override
	public void onStart() {
		super.onStart();
		// memAlarms is filled before the adapter is made, so the first drawing already shows the
		// alarms; a new adapter is bound on every start.
		populateMemAlarms(currentArea);
		MemAlarmAreaAdapter memAlarmAdapter = new MemAlarmAreaAdapter(getActivity(),R.layout.mem_alarm_area_list_item, memAlarms);
		setListAdapter(memAlarmAdapter );
	}
	//	-----------------------------------------------------------------------------------------
}
