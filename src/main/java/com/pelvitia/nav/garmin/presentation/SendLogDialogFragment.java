/*
 * Shows a titleless dialog where the user types an explanation and sends the app log by email
 * together with it. onCreateView inflates the layout and makes the window background transparent,
 * and onViewCreated wires the send button. The keyboard is hidden both before sending and when the
 * view is destroyed. Text that is empty, or only whitespace, puts an error on the input and keeps
 * the dialog open.
 */
package com.pelvitia.nav.garmin.presentation;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.pelvitia.nav.garmin.R;
import com.pelvitia.nav.garmin.util.LogUtil;

public class SendLogDialogFragment extends AppCompatDialogFragment {

    /**
     * Passed as the log tag when the send is recorded.
     */
    public static final String TAG = SendLogDialogFragment.class.getSimpleName();

    /**
     * Does nothing unless both getView() and getActivity() are non-null, and when no InputMethodManager is
     * returned.
     */
    private void hideKeyboard() {
        if (getView() != null && getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getView().getWindowToken(),
                        0);
            }
        }
    }

    public static SendLogDialogFragment newInstance() {
        return new SendLogDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_explain, container);
        // requestWindowFeature has to run before the dialog's content view is set, and the
        // fragment sets that content only after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // hideKeyboard runs before super.onDestroyView, while getView() still returns the view
        // that it needs for the window token.
        hideKeyboard();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final TextInputLayout inputLayout = view.findViewById(R.id.explaination);
        final Button send = view.findViewById(R.id.send);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the layout has no EditText, a click on send does nothing.
                if (inputLayout.getEditText() != null) {
                    // The text is trimmed, so input of only spaces counts as empty: "  " becomes
                    // "" and shows the error instead of sending.
                    final String text = inputLayout.getEditText().getText().toString().trim();
                    if (TextUtils.isEmpty(text)) {
                        inputLayout.setError(getString(R.string.send_log_no_explaination));
                    } else {
                        // The keyboard is hidden before sending and before dismiss() is called.
                        hideKeyboard();
                        LogUtil.writeLog(v.getContext(), TAG, "send log");
                        LogUtil.sendLogByEmail(v.getContext(),text);
                        dismiss();
                    }
                }
            }
        });
    }
}
