package com.syvoria.unica;

import android.app.Dialog;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.syvoria.polservicesecurity.R;

// Asks for confirmation before the account is unregistered
class DeleteClickListener implements View.OnClickListener {
    /**
     * Captured at bind time; the account is the one taken out of the list once the server confirms.
     */
    final EmailVideo account;
    final int position;
    final AccountListFragment.AccountAdapter adapter;
    DeleteClickListener(AccountListFragment.AccountAdapter adapter,EmailVideo account,int position){
        this.adapter=adapter;this.account=account;this.position=position;
    }
    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder= new AlertDialog.Builder(adapter.getContext());
        builder.setMessage(R.string.errDeleteEmailConfirm);
        builder.setPositiveButton(R.string.ok,new ConfirmDeleteListener(this));
        builder.setNegativeButton(R.string.cancel,null);
        Dialog dialog=builder.create();
        // Touching outside does not dismiss the dialog. Only OK or cancel can close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
