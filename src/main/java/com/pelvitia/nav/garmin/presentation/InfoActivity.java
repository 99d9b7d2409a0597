/*
 * Builds the info screen where the user turns logging on or off and reaches the log tools. The
 * enable-log checkbox writes the preference that updateLogButtons reads, so the send and analyse
 * buttons appear only while logging is enabled. Both buttons first check whether the log is empty.
 * The send button then opens SendLogDialogFragment. The analyse button maps LogUtil.getSdkStatus
 * to an alert message. Every alert is shown under the tag "AlertDialogFragment", which is how
 * dismissAlertDialog finds it again when a result comes back through onAlertResult.
 */
package com.pelvitia.nav.garmin.presentation;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.pelvitia.nav.garmin.R;
import com.pelvitia.nav.garmin.util.LogUtil;
import com.pelvitia.nav.garmin.util.NavPreferences;

/**
 * Implements OnAlertResultListener so that results from the alerts shown here come back to this
 * activity.
 */
public class InfoActivity extends AppCompatActivity implements AlertDialogFragment.OnAlertResultListener {

    /**
     * Looks up the alert by the same tag that every show call in this class uses. If no fragment
     * has that tag, or it is not a DialogFragment, nothing happens.
     */
    private void dismissAlertDialog() {
        if (getSupportFragmentManager() != null) {
            Fragment existingAlert = getSupportFragmentManager().findFragmentByTag("AlertDialogFragment");
            if (existingAlert instanceof DialogFragment) {
                ((DialogFragment) existingAlert).dismiss();
            }
        }
    }

    @Override
    public void onAlertResult(int code, int result) {
        dismissAlertDialog();
    }

    /**
     * Kept as fields so that updateLogButtons can change their visibility after onCreate, from the
     * checkbox listener.
     */
    private Button sendLogButton;
    private Button analyseLogButton;

    /**
     * Visibility follows the stored preference, not the checkbox state. GONE also removes the
     * space the buttons take in the layout. Both fields must be assigned before this runs.
     */
    private void updateLogButtons() {
        if (NavPreferences.isLogEnabled(getApplicationContext())) {
            sendLogButton.setVisibility(View.VISIBLE);
            analyseLogButton.setVisibility(View.VISIBLE);
        } else {
            sendLogButton.setVisibility(View.GONE);
            analyseLogButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        CheckBox enableLog = findViewById(R.id.enable_log);
        enableLog.setVisibility(View.VISIBLE);
        // The initial state is set before the listener is attached. Loading the stored value
        // therefore does not write it back or call updateLogButtons while both button fields are
        // still null.
        enableLog.setChecked(NavPreferences.isLogEnabled(getApplicationContext()));
        enableLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is written first, because updateLogButtons reads the preference
                // rather than isChecked.
                NavPreferences.setLogEnabled(getApplicationContext(), isChecked);
                updateLogButtons();
            }
        });

        sendLogButton = findViewById(R.id.send_log);
        sendLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // An empty log gets an alert instead of the explanation dialog, so there is never
                // an attempt to send nothing.
                if (LogUtil.isLogEmpty(view.getContext())) {
                    LogUtil.writeLog(view.getContext(), "InfoActivity", "log is empty");
                    if (getFragmentManager() != null) {
                        AlertDialogFragment.newInstanceWithPositiveButton(1, R.string.alert_log_empty, android.R.string.ok).show(getSupportFragmentManager(),
                                "AlertDialogFragment");
                    }
                } else {
                    LogUtil.writeLog(view.getContext(), "InfoActivity", "display explain before send log");
                    // This listener only shows the explanation dialog; it does not send the log
                    // itself.
                    SendLogDialogFragment.newInstance().show(getSupportFragmentManager(), SendLogDialogFragment.TAG);
                }
            }
        });
        analyseLogButton = findViewById(R.id.analyse_log);
        analyseLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (LogUtil.isLogEmpty(view.getContext())) {
                    LogUtil.writeLog(view.getContext(), "InfoActivity", "log is empty");
                    if (getFragmentManager() != null) {
                        AlertDialogFragment.newInstanceWithPositiveButton(1, R.string.alert_log_empty, android.R.string.ok).show(getSupportFragmentManager(),
                                "AlertDialogFragment");
                    }
                } else {
                    // Each status shows its own message, all with code 1 and the shared tag. A
                    // status with no case here shows no alert at all.
                    switch (LogUtil.getSdkStatus(view.getContext())) {
                        case NONE:
                            if (getFragmentManager() != null) {
                                AlertDialogFragment.newInstanceWithPositiveButton(1, R.string.alert_log_none, android.R.string.ok)
                                        .show(getSupportFragmentManager(), "AlertDialogFragment");
                            }
                            break;
                        case ERROR_SDK:
                            if (getFragmentManager() != null) {
                                AlertDialogFragment.newInstanceWithPositiveButton(1, R.string.alert_log_error_sdk, android.R.string.ok)
                                        .show(getSupportFragmentManager(), "AlertDialogFragment");
                            }
                            break;
                        case MISSING_NOTIFICATION:
                            if (getFragmentManager() != null) {
                                AlertDialogFragment.newInstanceWithPositiveButton(1, R.string.alert_log_missing_notification, android.R.string.ok)
                                        .show(getSupportFragmentManager(), "AlertDialogFragment");
                            }
                            break;
                        case MISSING_SELECTED_DEVICES:
                            if (getFragmentManager() != null) {
                                AlertDialogFragment.newInstanceWithPositiveButton(1, R.string.alert_log_missing_selected, android.R.string.ok)
                                        .show(getSupportFragmentManager(), "AlertDialogFragment");
                            }
                            break;
                        case ERROR_TRANSFER:
                            if (getFragmentManager() != null) {
                                AlertDialogFragment.newInstanceWithPositiveButton(1, R.string.alert_failure_during_transfer, android.R.string.ok)
                                        .show(getSupportFragmentManager(), "AlertDialogFragment");
                            }
                            break;
                    }

                }
            }
        });

        // Runs after both button fields are assigned, so the first layout already matches the
        // stored preference.
        updateLogButtons();
    }

}
