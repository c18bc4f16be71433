/*
 * Shows a QR information page whose APN row opens a dialog for a phone number and an APN, then
 * hands them to the device's SMS app as a SETUP_APN message. bindViews runs from onViewCreated on
 * the fragment's own view, reports an empty message to the host and attaches the click handler;
 * onResume records the page in ConnectTaskFragment.appState. The host activity must implement
 * OnQRInfoEventListener.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvoria.polservicesecurity.R;

public class QrInfoFragment extends Fragment
{
    public interface OnQRInfoEventListener
    {
        public void onMessage(String s);
    }

    /**
     * Set in onAttach when the context is an Activity; bindViews calls it before checking isAdded,
     * so it must be set first.
     */
    private OnQRInfoEventListener listener;
    
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof Activity)
        {
            Activity activity = (Activity) context;
            try
            {
                listener = (OnQRInfoEventListener) activity;
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(activity.toString()
                        + " must implement OnQRInfoEventListener");
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.qr_info_fragment, container, false);
        return view;
    }
    
    @Override
    public void onResume ()
    {
        super.onResume();
        ConnectTaskFragment.appState = PageType.QR_INFO;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        bindViews(view);
    }

    /**
     * With a null detachedView the row is found through the activity's decor view, so the
     * fragment's view must already be in the window; nothing is bound when the fragment is not
     * added or has no activity.
     */
    public void bindViews(View detachedView)
    {
        listener.onMessage("");
        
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
        
        // QR CODE INFO 
        TextView item = view.findViewById(R.id.tvQRInfoAPN);
        item.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.qrInfoAPN));
                final EditText input = new EditText(getContext());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                
                // The phone and APN fields are stacked vertically and wrapped in a FrameLayout
                // whose padding, in pixels (60 at the start and end, 15 on top), insets them from
                // the dialog edges.
                LinearLayout layout = new LinearLayout(QrInfoFragment.this.getContext());
                layout.setOrientation(LinearLayout.VERTICAL);
                
                final EditText phone = new EditText(QrInfoFragment.this.getContext());
                phone.setHint(R.string.titPhoneNumber);
                layout.addView(phone);

                final EditText body = new EditText(QrInfoFragment.this.getContext());
                body.setHint(R.string.gsmSimApn);
                layout.addView(body);

                final FrameLayout container = new FrameLayout(QrInfoFragment.this.getContext());
                container.setPaddingRelative(60,15, 60,0);
                container.addView(layout);
                builder.setView(container);

                // The positive button gets no listener here; its handler is attached after the
                // dialog is shown.
                builder.setPositiveButton(R.string.sms_send_sms, null);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                
                // getButton returns the button only once the dialog is shown, so the handler is
                // set after this call; a handler set this way replaces the default one that
                // dismisses, so the dialog stays open after the SMS app is launched.
                AlertDialog alertDialog = builder.show();

                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The message is opened, not sent: for phone 123 and APN internet, the SMS
                        // app gets the address sms:123 with the body "SETUP_APN internet", and the
                        // user sends it from there. Empty fields are passed on as they are.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phone.getText().toString()));
                        intent.putExtra("sms_body", "SETUP_APN " + body.getText().toString());
                        startActivity(intent);
                    }
                });
                // Keeps the keyboard shown while the dialog is open, so the user can type into the
                // fields at once.
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            }
        });
    }
}
