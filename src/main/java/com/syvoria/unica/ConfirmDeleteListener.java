/*
 * Runs when the user confirms a delete. With a network available, it appends the account to the
 * fragment's unregistering list and sends the unregister request with that entry's index, so
 * onResult can find the account later. Without a network, it shows a toast and sends nothing.
 */
package com.syvoria.unica;

import android.content.DialogInterface;
import android.widget.Toast;

import com.syvoria.common.NetworkUtils;
import com.syvoria.polservicesecurity.R;

import java.util.ArrayList;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    final DeleteClickListener deleteListener;
    ConfirmDeleteListener(DeleteClickListener deleteListener){
        this.deleteListener=deleteListener;
    }
    @Override
    public void onClick(DialogInterface dialog, int id) {
        if(NetworkUtils.isNetworkAvailable(deleteListener.adapter.getContext())){
            ArrayList<EmailVideo> unregistering=deleteListener.adapter.fragment.unregistering;
            unregistering.add(deleteListener.account);
            // size()-1 is the entry just added; for example, the third confirmed delete gets index
            // 2.
            deleteListener.adapter.fragment.controller.sendUnregister(deleteListener.account.accid,unregistering.size()-1);
        }else{
            Toast.makeText(deleteListener.adapter.fragment.getActivity(),R.string.noInternetConnection,Toast.LENGTH_LONG).show();
        }
    }
}
