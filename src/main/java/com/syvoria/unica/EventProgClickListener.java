/*
 * Turns a tap on a bookmarked event-program button into a start request. When the per-device alert
 * flag for that event is on, it asks for confirmation first. The fragment and event sit in
 * package-visible fields so that EventProgConfirmListener can reach them from the dialog.
 */
package com.syvoria.unica;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.PanelConfig;

class EventProgClickListener implements View.OnClickListener {
        final MainPagerFragment fragment;
        final PanelConfig.ProgEvent event;

        EventProgClickListener(MainPagerFragment fragment, PanelConfig.ProgEvent event) {
            this.fragment = fragment;
            this.event = event;
        }

        @Override
        public void onClick(View v) {
            // The flag is read at click time, so changing it takes effect on the next tap without
            // rebuilding the button. With the flag off, the event starts at once.
            if (fragment.isAlertEnabled(PanelConfig.ObjectType.EVPROG,event.index)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle(event.desc);
                builder.setMessage(R.string.confirm_action_simple)
                        .setPositiveButton(R.string.confirm_action_yes, new EventProgConfirmListener(this))
                        .setNegativeButton(R.string.confirm_action_no, null);
                builder.create().show();
            } else {
                fragment.startEventProg(event);
            }
        }
    }
