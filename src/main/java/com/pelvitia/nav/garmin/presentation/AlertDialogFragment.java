/*
 * Builds a simple alert dialog from integer resource ids and reports which button was clicked to
 * the hosting activity. Each static factory funnels into newInstance, which stores the request
 * code, the title and message ids and three button label ids in the argument bundle, with -1
 * marking any part to leave out. onCreateDialog reads them back, adds only the parts whose id is
 * above -1, and wires each button to dispatchResult with its fixed result number. The request code
 * travels unchanged from factory to callback, so one listener can tell several dialogs apart.
 */
package com.pelvitia.nav.garmin.presentation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * An alert dialog built entirely from its argument bundle. Button clicks are reported to getActivity() only
 * if it implements OnAlertResultListener.
 */
public class AlertDialogFragment extends AppCompatDialogFragment {

    /**
     * Callers switch on these codes in onAlertResult to tell which dialog answered, so each value
     * must stay distinct from the others.
     */
    public static final int REQUEST_CODE_REQUEST_BLUETOOTH = 1;
    public static final int REQUEST_CODE_INSTALL_APP = 3;
    public static final int REQUEST_CODE_NOTIFICATION_LISTENER = 4;
    public static final int REQUEST_CODE_TRANSFER_FAILED = 6;
    public static final int REQUEST_CODE_ALERT_SERVICE = 2;

    /**
     * Receives the request code and the clicked button: 1 positive, 2 negative, 3 neutral.
     */
    public interface OnAlertResultListener {
        void onAlertResult(int requestCode, int result);
    }

    /**
     * Builds a dialog with a title, a message, and positive and negative buttons, passing -1 so no
     * neutral button is added.
     */
    public static AlertDialogFragment newInstanceWithTitle(int requestCode,
                                                           int titleId,
                                                           int messageId,
                                                           int positiveButton,
                                                           int negativeButton) {
        return newInstance(requestCode, titleId, messageId, positiveButton, negativeButton, -1);
    }

    /**
     * Any id passed as -1 leaves that part out, because onCreateDialog only uses ids above -1. The
     * values are kept in the arguments bundle rather than in fields, so they are still there when
     * the framework recreates the fragment and calls onCreateDialog again.
     */
    public static AlertDialogFragment newInstance(int requestCode,
                                                  int titleId,
                                                  int messageId,
                                                  int positiveButton,
                                                  int negativeButton,
                                                  int neutralButton) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("REQUEST_CODE", requestCode);
        bundle.putInt("TITLE", titleId);
        bundle.putInt("MESSAGE", messageId);
        bundle.putInt("BUTTON_POSITIVE", positiveButton);
        bundle.putInt("BUTTON_NEGATIVE", negativeButton);
        bundle.putInt("BUTTON_NEUTRAL", neutralButton);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Builds a message with a single positive button; the title, negative and neutral buttons are
     * all -1, so none of them appear.
     */
    public static AlertDialogFragment newInstanceWithPositiveButton(int requestCode,
                                                                    int messageId,
                                                                    int positiveButton) {
        return newInstance(requestCode, -1, messageId, positiveButton, -1, -1);
    }

    /**
     * Builds a message with positive and negative buttons and no title.
     */
    public static AlertDialogFragment newInstanceWithButtons(int requestCode,
                                                             int messageId,
                                                             int positiveButton,
                                                             int negativeButton) {
        return newInstance(requestCode, -1, messageId, positiveButton, negativeButton, -1);
    }

    /**
     * The result is dropped silently when getActivity() is null or does not implement the listener.
     */
    private void dispatchResult(int requestCode, int result) {
        if (getActivity() != null) {
            if (getActivity() instanceof OnAlertResultListener) {
                ((OnAlertResultListener) getActivity()).onAlertResult(requestCode, result);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // With no argument bundle, or with getActivity() null, the superclass dialog is returned instead.
        if (bundle != null && getActivity() != null) {
            // A missing key falls back to -1, the same value the factories use for an absent part,
            // so a missing key simply drops that element from the dialog.
            final int requestCode = bundle.getInt("REQUEST_CODE", -1);
            int titleId = bundle.getInt("TITLE", -1);
            int messageId = bundle.getInt("MESSAGE", -1);
            int positive = bundle.getInt("BUTTON_POSITIVE", -1);
            int negative = bundle.getInt("BUTTON_NEGATIVE", -1);
            int neutral = bundle.getInt("BUTTON_NEUTRAL", -1);
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Each part is added only when its id is above the -1 sentinel. For example,
            // newInstanceWithButtons stores a title of -1, so setTitle is skipped and the dialog
            // shows no title.
            if (titleId > -1) {
                builder.setTitle(titleId);
            }
            if (messageId > -1) {
                builder.setMessage(messageId);
            }
            if (positive > -1) {
                // requestCode is final and captured by each click handler, so every button reports
                // the code of the dialog that created it together with its own fixed result
                // number.
                builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dispatchResult(requestCode, 1);
                    }
                });
            }
            if (negative > -1) {
                builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dispatchResult(requestCode, 2);
                    }
                });
            }
            if (neutral > -1) {
                builder.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dispatchResult(requestCode, 3);
                    }
                });
            }
            // A back press or a tap outside the dialog cancels it without running any button
            // handler, so no result is dispatched and the listener hears nothing in that case.
            builder.setCancelable(true);
            return builder.create();
        }
        return super.onCreateDialog(savedInstanceState);
    }
}
