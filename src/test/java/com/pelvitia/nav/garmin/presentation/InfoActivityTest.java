/*
 * Exercises InfoActivity, reached through MainActivity's problem button, and LogUtil's reading of
 * the log file. The log-enable setting and log.txt in the external cache outlive each opened
 * screen within a test, so later openInfo calls see what earlier ones stored. Alerts appear as a
 * DialogFragment tagged AlertDialogFragment, and ConnectIQ is reset after every test.
 */
package com.pelvitia.nav.garmin.presentation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garmin.android.connectiq.ConnectIQ;
import com.google.android.material.textfield.TextInputLayout;
import com.pelvitia.nav.garmin.R;
import com.pelvitia.nav.garmin.util.LogUtil;
import com.pelvitia.nav.garmin.util.NavPreferences;
import com.pelvitia.nav.garmin.util.SdkStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
    /**
     * Log lines in TAG:message form, which writeLog below splits at the first colon; FAIL starts
     * with the colon, so its message is everything after it.
     */
    private static final String MAPS = "NotificationService:Google maps version 11.1 => 1100";
    private static final String READY = "NavGarminApplication:isSdkReady true";
    private static final String SDK_ERR = "NavGarminApplication:SDK not initialized SERVICE_ERROR";
    private static final String NO_SEL = "NotificationService:identifier selected -1";
    private static final String SEL = "NotificationService:identifier selected 3001";
    private static final String FAIL = ":Fenix 7 message status : FAILURE_DURING_TRANSFER";
    /**
     * Each row holds the expected status, the alert text it maps to and the log lines. An SDK
     * error line wins even after a ready line, a missing maps-version line gives
     * MISSING_NOTIFICATION, a selection of -1 gives MISSING_SELECTED_DEVICES, and a transfer
     * failure wins even with every other line present.
     */
    private static final Object[][] CASES = {
            {SdkStatus.NONE, R.string.alert_log_none, new String[]{MAPS, READY, SEL}},
            {SdkStatus.ERROR_SDK, R.string.alert_log_error_sdk, new String[]{SDK_ERR}},
            {SdkStatus.ERROR_SDK, R.string.alert_log_error_sdk, new String[]{MAPS, READY, SDK_ERR}},
            {SdkStatus.MISSING_NOTIFICATION, R.string.alert_log_missing_notification, new String[]{READY, SEL}},
            {SdkStatus.MISSING_SELECTED_DEVICES, R.string.alert_log_missing_selected, new String[]{MAPS, READY, NO_SEL}},
            {SdkStatus.ERROR_TRANSFER, R.string.alert_failure_during_transfer, new String[]{READY, MAPS, SEL, FAIL}},
    };
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ConnectIQ.reset();
    }

    /**
     * Starts InfoActivity with the exact intent the problem button fires, so the link between the
     * screens is covered too.
     */
    private InfoActivity openInfo() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.problem).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
    }

    /**
     * Idling lets posted dialog and fragment work finish before the test looks at the screen.
     */
    private void click(InfoActivity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertButtons(InfoActivity a, int visibility) {
        assertEquals(visibility, a.findViewById(R.id.send_log).getVisibility());
        assertEquals(visibility, a.findViewById(R.id.analyse_log).getVisibility());
    }

    /**
     * Reads the message, then closes the alert with its positive button and idles, so the next
     * alert can show under the same tag.
     */
    private String alert(InfoActivity a) {
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment");
        AlertDialog d = (AlertDialog) f.getDialog();
        String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    /**
     * The old log is deleted first so the status comes only from these lines; splitting with limit
     * 2 keeps colons inside a message whole.
     */
    private void writeLog(String[] lines) {
        new File(app.getExternalCacheDir(), "log.txt").delete();
        for (String line : lines) {
            String[] t = line.split(":", 2);
            LogUtil.writeLog(app, t[0], t[1]);
        }
    }

    @Test
    public void logSwitchStoresSettingShowsButtonsAndGatesLog() {
        InfoActivity info = openInfo();
        assertButtons(info, View.GONE);
        // Turning the switch on stores the setting and shows both log buttons; a freshly opened
        // screen keeps them from the stored setting.
        click(info, R.id.enable_log);
        assertTrue(NavPreferences.isLogEnabled(app));
        assertButtons(info, View.VISIBLE);
        LogUtil.writeLog(app, "T", "on");
        assertFalse(LogUtil.isLogEmpty(app));
        info = openInfo();
        assertButtons(info, View.VISIBLE);
        click(info, R.id.enable_log);
        assertFalse(NavPreferences.isLogEnabled(app));
        assertButtons(info, View.GONE);
        // The file is deleted first, so the empty check sees only the write made while logging is
        // off, which adds nothing.
        new File(app.getExternalCacheDir(), "log.txt").delete();
        LogUtil.writeLog(app, "T", "off");
        assertTrue(LogUtil.isLogEmpty(app));
        assertButtons(openInfo(), View.GONE);
    }

    @Test
    public void sendLogAsksExplanationAndMailsLog() {
        InfoActivity info = openInfo();
        click(info, R.id.enable_log);
        click(info, R.id.send_log);
        // With an empty log, the first tap shows the empty-log alert; the second tap opens the
        // explanation dialog instead.
        assertEquals(info.getString(R.string.alert_log_empty), alert(info));
        click(info, R.id.send_log);
        DialogFragment dialog = (DialogFragment) info.getSupportFragmentManager().findFragmentByTag(SendLogDialogFragment.TAG);
        TextInputLayout input = dialog.getView().findViewById(R.id.explaination);
        // Blank text counts as no explanation: the field shows an error and no activity is
        // started.
        input.getEditText().setText("   ");
        dialog.getView().findViewById(R.id.send).performClick();
        assertEquals(info.getString(R.string.send_log_no_explaination), input.getError().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        input.getEditText().setText("No turn shown");
        dialog.getView().findViewById(R.id.send).performClick();
        // The mail goes through a chooser wrapping ACTION_SENDTO; its body carries the
        // explanation, SDK level, model, status and log lines, and the log is emptied after
        // sending.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        for (String part : new String[]{"No turn shown", "sdk:" + Build.VERSION.SDK_INT, Build.MODEL,
                "Status: MISSING_NOTIFICATION", "InfoActivity : display explain before send log"}) {
            assertTrue(part + " in " + text, text.contains(part));
        }
        assertTrue(LogUtil.isLogEmpty(app));
    }

    @Test
    public void sdkStatusFollowsLog() {
        // Logging must be on, or writeLog adds nothing and every case reads as an empty log.
        NavPreferences.setLogEnabled(app, true);
        for (Object[] c : CASES) {
            writeLog((String[]) c[2]);
            assertEquals(c[0], LogUtil.getSdkStatus(app));
        }
    }

    @Test
    public void analyseShowsAlertForLog() {
        InfoActivity info = openInfo();
        click(info, R.id.enable_log);
        click(info, R.id.analyse_log);
        assertEquals(info.getString(R.string.alert_log_empty), alert(info));
        // Same rows as sdkStatusFollowsLog, checked through the alert that each analyse tap shows;
        // the status name labels any failing row.
        for (Object[] c : CASES) {
            writeLog((String[]) c[2]);
            click(info, R.id.analyse_log);
            assertEquals(c[0].toString(), info.getString((Integer) c[1]), alert(info));
        }
    }
}
