/*
 * Turns a tap on a bookmarked scenario button into a start request. When the per-device alert flag
 * for that scenario is on, it asks for confirmation first. The fragment and scenario sit in
 * package-visible fields so that ScenarioConfirmListener can reach them from the dialog.
 */
package com.syvoria.unica;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.PanelConfig;

class ScenarioClickListener implements View.OnClickListener {
        final MainPagerFragment fragment;
        final PanelConfig.Scenario scenario;

        ScenarioClickListener(MainPagerFragment fragment, PanelConfig.Scenario scenario) {
            this.fragment = fragment;
            this.scenario = scenario;
        }

        @Override
        public void onClick(View v) {
            // The flag is read at click time under "AlertScenary" plus the index; for example,
            // index 2 reads "AlertScenary2". With it off, startScenario runs at once.
            if (fragment.isAlertEnabled(PanelConfig.ObjectType.SCENARIO,scenario.index)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle(scenario.desc);
                builder.setMessage(R.string.confirm_action_simple)
                        .setPositiveButton(R.string.confirm_action_yes, new ScenarioConfirmListener(this))
                        .setNegativeButton(R.string.confirm_action_no, null);
                builder.create().show();
            } else {
                fragment.startScenario(scenario);
            }
        }
    }
