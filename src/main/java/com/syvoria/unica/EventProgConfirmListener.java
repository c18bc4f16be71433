/*
 * Handles the Yes button of the event-program confirmation dialog by starting the event stored in
 * the click listener that built the dialog. No has a null listener and only closes the dialog.
 */
package com.syvoria.unica;

import android.content.DialogInterface;

class EventProgConfirmListener implements DialogInterface.OnClickListener {

        final EventProgClickListener parent;

        EventProgConfirmListener(EventProgClickListener parent) {
            this.parent = parent;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            parent.fragment.startEventProg(parent.event);
        }
    }
