/*
 * Displays the surveillance communication status read from
 * ConnectTaskFragment.imageMessage.system.surv: the primary and secondary addresses, the CID and
 * SMS data phones, and a colored square for each channel's test result. updateStatusViews fills
 * the views when the view is created and again on each resume. It also rebinds every test label,
 * so that a click sends a ConfigRequest carrying one surv command through Connect.sendCommand. The
 * set label hands control back to the host activity, which must implement CommSurvStatusListener,
 * to open the COMM_SURVEILLANCE screen.
 */
package com.syvoria.unica;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.ConfigRequest;

public class CommSurvStatusFragment extends Fragment
{
	/**
	 * Host activity, cast in onAttach; only the set label uses it, to open another screen.
	 */
	private CommSurvStatusListener listener;
	
	public interface CommSurvStatusListener {
		void openScreen(PageType pageType, Bundle data);
	}
	
	@Override
	public void onAttach(Context context) {
	    super.onAttach(context);
		// A context that is not an Activity leaves listener unassigned; an Activity that does not
		// implement the interface makes attach fail with the rethrown ClassCastException.
		if (context instanceof Activity){    		
			Activity a    = (Activity) context;
			try { 	    	
				this.listener = (CommSurvStatusListener) a;
			} catch (ClassCastException e) {
				throw new ClassCastException(a.toString() + " must implement OnCommSurvStatusFragmentEventListener");
			}
		}
	}
	
	/**
	 * Maps a test status to a background color: tx is yellow, rx green and error red. idle and any
	 * other string are gray, because default falls through into the idle case. status must not be
	 * null, since a switch on a null String throws NullPointerException.
	 */
	private void setStatusColor(View v, String status) {
		int color;
		
		switch (status) {
		case "tx":
			color = R.color.rgb_yellow;
			break;
		case "rx":
			color = R.color.rgb_green;
			break;
		case "error":
			color = R.color.rgb_red;
			break;
		default:
		case "idle":
			color = R.color.rgb_gray;
			break;
		}
		v.setBackgroundColor(getResources().getColor(color));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.comm_surv_status_fragment, container, false);
    }
    
	@Override
	public void onResume() {
		super.onResume();
		ConnectTaskFragment.appState = PageType.COMM_SURV_STATUS;
		// A null view makes updateStatusViews find its views through the activity window, so each
		// resume redraws from the current imageMessage values.
		updateStatusViews(null);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    updateStatusViews(view);
	}

	/**
	 * Turns a missing value into a placeholder: null or an empty string gives "-", so an empty
	 * primaryAddr shows as the label followed by ": -". Any other string is returned unchanged.
	 */
	String valueOrDash(String s) {
		if (s == null || s.length() == 0)
			return "-";
		return s;
	}
	
	@SuppressLint("SetTextI18n")
	public void updateStatusViews(View v) {
		// Returns early when the fragment is not attached, since getString and getResources below
		// need an attached fragment.
		if (this.isAdded() == false)
			return;

		if (v == null) {
			Activity a = getActivity();
			if (a == null)
				return;
			// The decor view is the root of the whole window, so the findViewById calls below
			// search every view the activity shows, this fragment's included.
			v = a.getWindow().getDecorView();
		}
		
		TextView tv;
		TextView fTV;
		
		tv = v.findViewById(R.id.tvPrimaryIP);
		tv.setText(getString(R.string.primaryIP) + ": " + valueOrDash(ConnectTaskFragment.imageMessage.system.surv.primaryAddr));

		tv = v.findViewById(R.id.tvSecondaryIP);
		tv.setText(getString(R.string.secondaryIP) + ": " + valueOrDash(ConnectTaskFragment.imageMessage.system.surv.secondaryAddr));

		tv = v.findViewById(R.id.tvCidPhone);
		tv.setText(getString(R.string.cidPhone) + ": " + valueOrDash(ConnectTaskFragment.imageMessage.system.surv.cidPhone));

		tv = v.findViewById(R.id.tvSmsDataPhone);
		tv.setText(getString(R.string.smsDataPhone) + ": " + valueOrDash(ConnectTaskFragment.imageMessage.system.surv.smsDataPhone));

		// Each channel row follows the same pattern: color the square from its test result, then
		// set a listener on the test label, replacing any listener set by an earlier call.
		setStatusColor(v.findViewById(R.id.vSquareLanPrimary), ConnectTaskFragment.imageMessage.system.surv.priLanTest);
		fTV = v.findViewById(R.id.tvTestPrimaryLan);
		fTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each click builds a new request in which only system.surv.cmd is set; the
				// activity must be a MainActivity, or the cast throws ClassCastException.
				ConfigRequest req = new ConfigRequest();
				req.system = new ConfigRequest.SystemConfig();
				req.system.surv = new ConfigRequest.SurvCommand();
				req.system.surv.cmd = "pri_lan_test";
				Connect.sendCommand(req, (MainActivity) getActivity(), true); 
			}
	    });
		
		setStatusColor(v.findViewById(R.id.vSquareLanSecondary), ConnectTaskFragment.imageMessage.system.surv.secLanTest);
		fTV = v.findViewById(R.id.tvTestSecondaryLan);
		fTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ConfigRequest req = new ConfigRequest();
				req.system = new ConfigRequest.SystemConfig();
				req.system.surv = new ConfigRequest.SurvCommand();
				req.system.surv.cmd = "sec_lan_test";
				Connect.sendCommand(req, (MainActivity) getActivity(), true); 
			}
	    });
		
		setStatusColor(v.findViewById(R.id.vSquareGprsPrimary), ConnectTaskFragment.imageMessage.system.surv.priGprsTest);
		fTV = v.findViewById(R.id.tvTestPrimaryGprs);
		fTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ConfigRequest req = new ConfigRequest();
				req.system = new ConfigRequest.SystemConfig();
				req.system.surv = new ConfigRequest.SurvCommand();
				req.system.surv.cmd = "pri_gprs_test";
				Connect.sendCommand(req, (MainActivity) getActivity(), true); 
			}
	    });
		
		setStatusColor(v.findViewById(R.id.vSquareGprsSecondary), ConnectTaskFragment.imageMessage.system.surv.secGprsTest);
		fTV = v.findViewById(R.id.tvTestSecondaryGprs);
		fTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ConfigRequest req = new ConfigRequest();
				req.system = new ConfigRequest.SystemConfig();
				req.system.surv = new ConfigRequest.SurvCommand();
				req.system.surv.cmd = "sec_gprs_test";
				Connect.sendCommand(req, (MainActivity) getActivity(), true); 
			}
	    });

		RelativeLayout rl = v.findViewById(R.id.rlCidPhone);
		// The CID phone row is hidden when deviceModel is "Dogma" or "Icon".
		if (ConnectTaskFragment.deviceModel.equals("Dogma") || ConnectTaskFragment.deviceModel.equals("Icon")) {
			rl.setVisibility(View.GONE);
		} else {
			// Visibility is set in both branches, so every refresh leaves the row matching the
			// current deviceModel; the square and test label are bound only while the row is
			// shown.
			rl.setVisibility(View.VISIBLE);
			setStatusColor(v.findViewById(R.id.vSquareCidPhone), ConnectTaskFragment.imageMessage.system.surv.cidTest);
			fTV = v.findViewById(R.id.tvTestCidPhone);
			fTV.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ConfigRequest req = new ConfigRequest();
					req.system = new ConfigRequest.SystemConfig();
					req.system.surv = new ConfigRequest.SurvCommand();
					req.system.surv.cmd = "cid_test";
					Connect.sendCommand(req, (MainActivity) getActivity(), true); 
				}
		    });
		}
		
		setStatusColor(v.findViewById(R.id.vSquareSmsDataPhone), ConnectTaskFragment.imageMessage.system.surv.smsDataTest);
		fTV = v.findViewById(R.id.tvTestSmsDataPhone);
		fTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ConfigRequest req = new ConfigRequest();
				req.system = new ConfigRequest.SystemConfig();
				req.system.surv = new ConfigRequest.SurvCommand();
				req.system.surv.cmd = "sms_data_test";
				Connect.sendCommand(req, (MainActivity) getActivity(), true); 
			}
	    });
	
		fTV = v.findViewById(R.id.tvSet);
		fTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes no data; the host decides how the COMM_SURVEILLANCE screen is opened.
				listener.openScreen(PageType.COMM_SURVEILLANCE, null);
			}
	    });
	
	}
}
