/*
 * Handles the Yes button of the scenario confirmation dialog by starting the scenario stored in
 * the click listener that built the dialog. No only closes the dialog.
 */
package com.syvoria.unica;

import android.content.DialogInterface;

class ScenarioConfirmListener implements DialogInterface.OnClickListener {

        final ScenarioClickListener parent;

        ScenarioConfirmListener(ScenarioClickListener parent) {
            this.parent = parent;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            parent.fragment.startScenario(parent.scenario);
        }
    }
