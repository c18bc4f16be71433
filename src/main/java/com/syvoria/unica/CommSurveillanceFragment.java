/*
 * Edits a working copy of the panel's surveillance communication settings. onCreate copies the
 * seven fields of ConnectTaskFragment.imageMessage.system.surv into config, and bindViews shows
 * each field in a TextViewToEdit row whose edit dialog writes the new value back into config. The
 * image message itself is not written here: hasChanges compares config against it field by field,
 * and save packs all seven config fields into a ConfigRequest for Connect.sendCommand. bindViews
 * runs once from onViewCreated on the new view and again from each onResume through the activity's
 * decor view, so the rows show config's current values. The host activity must implement
 * OnCommSurveillanceEventListener.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.syvoria.common.TextViewToEdit;
import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.ConfigRequest;
import com.syvoria.proto.PanelConfig.SurveillanceConfig;
import com.syvoria.proto.PanelConfig.ValueRule;

public class CommSurveillanceFragment extends Fragment
{
    /**
     * Callback the host activity must provide; bindViews calls it with an empty string each time
     * it runs.
     */
    public interface OnCommSurveillanceEventListener
    {
        void onSurveillanceChanged(String s);
    }
    
    /**
     * Set in onAttach only when the context is an Activity; bindViews dereferences it before any
     * other check, so it must be set before the first bind.
     */
    private OnCommSurveillanceEventListener listener;
    /**
     * Working copy that the edit dialogs change; compared against the image message to detect
     * unsaved edits.
     */
    SurveillanceConfig config;

    /**
     * A context that is an Activity but not a listener fails here with a ClassCastException naming
     * the activity, instead of failing later in bindViews.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof Activity)
        {
            Activity activity = (Activity) context;
            try
            {
                listener = (OnCommSurveillanceEventListener) activity;
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(activity.toString()
                        + " must implement OnCommSurveillanceEventListener");
            }
        }
    }
    
    /**
     * Copies field by field so that edits to config leave the image message untouched until save
     * sends them; imageMessage and its system.surv section must already exist when the fragment is
     * created, or these reads throw.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        config = new SurveillanceConfig();
        config.cidPhone = ConnectTaskFragment.imageMessage.system.surv.cidPhone;
        config.code = ConnectTaskFragment.imageMessage.system.surv.code;
        config.primaryAddr = ConnectTaskFragment.imageMessage.system.surv.primaryAddr;
        config.secondaryAddr = ConnectTaskFragment.imageMessage.system.surv.secondaryAddr;
        config.smsDataPhone = ConnectTaskFragment.imageMessage.system.surv.smsDataPhone;
        config.udpPort = ConnectTaskFragment.imageMessage.system.surv.udpPort;
        config.tcpPort = ConnectTaskFragment.imageMessage.system.surv.tcpPort;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.comm_surveillance_fragment, container, false);
    }
    
    /**
     * Records this page in the shared appState, then rebinds with a null view so bindViews
     * searches the activity window for the rows.
     */
    @Override
    public void onResume ()
    {
        super.onResume();
        ConnectTaskFragment.appState = PageType.COMM_SURVEILLANCE;
        bindViews(null);
    }

    /**
     * Nothing beyond the default is stored, so a recreated fragment rebuilds config from the image
     * message in onCreate and edits that were not saved start again from the panel's values.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        bindViews(view);
    }
    
    /**
     * Returns true at the first of the seven fields whose config value differs from the image
     * message, and false when all match; the code and ports are compared with equals, so two boxed
     * values of 80 count as equal. Every config field must be non-null, or the equals call throws.
     */
    public boolean hasChanges()
    {
        if(config.cidPhone.equals(ConnectTaskFragment.imageMessage.system.surv.cidPhone) == false)
            return true;
        if(config.code.equals(ConnectTaskFragment.imageMessage.system.surv.code) == false)
            return true;
        if(config.primaryAddr.equals(ConnectTaskFragment.imageMessage.system.surv.primaryAddr) == false)
            return true;
        if(config.secondaryAddr.equals(ConnectTaskFragment.imageMessage.system.surv.secondaryAddr) == false)
            return true;
        if(config.smsDataPhone.equals(ConnectTaskFragment.imageMessage.system.surv.smsDataPhone) == false)
            return true;
        if(config.udpPort.equals(ConnectTaskFragment.imageMessage.system.surv.udpPort) == false)
            return true;
        if(config.tcpPort.equals(ConnectTaskFragment.imageMessage.system.surv.tcpPort) == false)
            return true;
        
        return false;
    }
    
    /**
     * Sends every field, changed or not, in one ConfigRequest; getActivity() must be a
     * MainActivity or the cast fails. This method does not touch the image message, so hasChanges
     * keeps reporting the same differences afterwards.
     */
    public void save()
    {
        ConfigRequest req = new ConfigRequest();
        req.system = new ConfigRequest.SystemConfig();
        req.system.surv = new ConfigRequest.SurvCommand();
        req.system.surv.smsDataPhone = config.smsDataPhone;
        req.system.surv.cidPhone = config.cidPhone;
        req.system.surv.code = config.code;
        req.system.surv.primaryAddr = config.primaryAddr;
        req.system.surv.secondaryAddr = config.secondaryAddr;
        req.system.surv.tcpPort = config.tcpPort;
        req.system.surv.udpPort = config.udpPort;
        Connect.sendCommand(req, (MainActivity) getActivity(), true);
    }

    /**
     * A null detachedView means the fragment's view is already in the activity window, so the rows
     * are looked up from the decor view; nothing is bound when the fragment is not added or has no
     * activity. Each call reloads every row from config, and the click listeners it sets replace
     * the earlier ones.
     */
    public void bindViews(View detachedView)
    {
        // Notifies the host before the isAdded check, so the callback fires even when no rows get
        // bound.
        listener.onSurveillanceChanged("");
        
        if(this.isAdded() == false)
        {
            return;
        }
        
        View view;
        if(detachedView == null)
        {
            if (this.getActivity() == null)
            {
                return;
            }
            view = this.getActivity().getWindow().getDecorView();
        }
        else
        {
            view = detachedView;
        }

        final TextViewToEdit codeEdit = view.findViewById(R.id.subtvSurvCode);
        codeEdit.setText(String.valueOf(config.code));
        codeEdit.setOnTextChangedListener(new TextViewToEdit.TextChangedListener()
        {
            @Override
            public void onTextChanged(String s)
            {
                // The dialog's text becomes the code: for "0042" parseInt gives 42 and the row is
                // reset to "42"; text that is not a decimal integer makes parseInt throw
                // NumberFormatException.
                config.code = Integer.parseInt(s);
                codeEdit.setText(String.valueOf(config.code));
            }
        });
        ((RelativeLayout) view.findViewById(R.id.rlSurvCode)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog is given an integer range of 0 through 9999 for the code.
                ValueRule rule = new ValueRule("int", 0, 9999);
                codeEdit.showEditDialog(CommSurveillanceFragment.this.getString(R.string.titCode), rule);
            }
        });
        
        final TextViewToEdit primaryIpEdit = view.findViewById(R.id.subtvPrimaryIP);
        primaryIpEdit.setText(config.primaryAddr);
        primaryIpEdit.setOnTextChangedListener(new TextViewToEdit.TextChangedListener()
        {
            @Override
            public void onTextChanged(String s)
            {
                config.primaryAddr = s;
                primaryIpEdit.setText(config.primaryAddr);
            }
        });
        ((RelativeLayout) view.findViewById(R.id.rlPrimaryIP)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ValueRule rule = new ValueRule("text");
                // Both server addresses are edited as free text limited to 33 characters.
                rule.maxLen = 33;
                primaryIpEdit.showEditDialog(CommSurveillanceFragment.this.getString(R.string.primaryIP), rule);
            }
        });
        
        final TextViewToEdit secondaryIpEdit = view.findViewById(R.id.subtvSecondaryIP);
        secondaryIpEdit.setText(config.secondaryAddr);
        secondaryIpEdit.setOnTextChangedListener(new TextViewToEdit.TextChangedListener()
        {
            @Override
            public void onTextChanged(String s)
            {
                config.secondaryAddr = s;
                secondaryIpEdit.setText(config.secondaryAddr);
            }
        });
        ((RelativeLayout) view.findViewById(R.id.rlSecondaryIP)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ValueRule rule = new ValueRule("text");
                rule.maxLen = 33;
                secondaryIpEdit.showEditDialog(CommSurveillanceFragment.this.getString(R.string.secondaryIP), rule);
            }
        });
        
        final TextViewToEdit tcpPortEdit = view.findViewById(R.id.subtvTcpPort);
        tcpPortEdit.setText(String.valueOf(config.tcpPort));
        tcpPortEdit.setOnTextChangedListener(new TextViewToEdit.TextChangedListener()
        {
            @Override
            public void onTextChanged(String s)
            {
                // Same parse-and-redisplay as the code row; the TCP and UDP port dialogs are given
                // the range 0 to 65535.
                config.tcpPort = Integer.parseInt(s);
                tcpPortEdit.setText(String.valueOf(config.tcpPort));
            }
        });
        ((RelativeLayout) view.findViewById(R.id.rlTcpPort)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ValueRule rule = new ValueRule("int", 0, 65535);
                tcpPortEdit.showEditDialog(CommSurveillanceFragment.this.getString(R.string.tcpPort), rule);
            }
        });
        
        final TextViewToEdit udpPortEdit = view.findViewById(R.id.subtvUdpPort);
        udpPortEdit.setText(String.valueOf(config.udpPort));
        udpPortEdit.setOnTextChangedListener(new TextViewToEdit.TextChangedListener()
        {
            @Override
            public void onTextChanged(String s)
            {
                config.udpPort = Integer.parseInt(s);
                udpPortEdit.setText(String.valueOf(config.udpPort));
            }
        });
        ((RelativeLayout) view.findViewById(R.id.rlUdpPort)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ValueRule rule = new ValueRule("int", 0, 65535);
                udpPortEdit.showEditDialog(CommSurveillanceFragment.this.getString(R.string.udpPort), rule);
            }
        });
        
        final TextViewToEdit cidPhoneEdit = view.findViewById(R.id.subtvCidPhone);
        cidPhoneEdit.setText(String.valueOf(config.cidPhone));
        cidPhoneEdit.setOnTextChangedListener(new TextViewToEdit.TextChangedListener()
        {
            @Override
            public void onTextChanged(String s)
            {
                config.cidPhone = s;
                cidPhoneEdit.setText(String.valueOf(config.cidPhone));
            }
        });
        // The CID text row and its change listener are bound for every model; the model check
        // below only decides whether the row is shown and can be clicked.
        RelativeLayout rowCid = (RelativeLayout) view.findViewById(R.id.rlCidPhone); 
        // For these deviceModel values the CID phone row is hidden and cannot be edited; any other
        // value keeps it editable.
        if(ConnectTaskFragment.deviceModel.equals("Dogma") || ConnectTaskFragment.deviceModel.equals("Icon"))
        {
            rowCid.setVisibility(View.GONE);
        }
        else
        {
            rowCid.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Phone rows use the phone rule, which is given no range or length here.
                    ValueRule rule = new ValueRule("phone");
                    cidPhoneEdit.showEditDialog(CommSurveillanceFragment.this.getString(R.string.cidPhone), rule);
                }
            });
        }
        
        final TextViewToEdit smsDataPhoneEdit = view.findViewById(R.id.subtvSmsDataPhone);
        smsDataPhoneEdit.setText(String.valueOf(config.smsDataPhone));
        smsDataPhoneEdit.setOnTextChangedListener(new TextViewToEdit.TextChangedListener()
        {
            @Override
            public void onTextChanged(String s)
            {
                config.smsDataPhone = s;
                smsDataPhoneEdit.setText(String.valueOf(config.smsDataPhone));
            }
        });
        ((RelativeLayout) view.findViewById(R.id.rlSmsDataPhone)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ValueRule rule = new ValueRule("phone");
                smsDataPhoneEdit.showEditDialog(CommSurveillanceFragment.this.getString(R.string.smsDataPhone), rule);
            }
        });
    }
}
