/*
 * Offers four fixed report reasons in a dialog. Tapping one passes that button's visible text to
 * the ReasonListener given to newInstance and then closes the dialog. HotspotDetailsActivity acts
 * as the listener and sends its report with that text.
 */
package com.weldezo.flow.finder.details;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import com.mazuma.wifi.R;
import app.resources.StringRes;
import app.resources.ViewIds;

public class ReportReasonDialog extends DialogFragment {

    private Button wrongNetworkNameButton;
    private Button wrongAddressButton;
    private Button noHotspotButton;
    private Button notWorkingButton;
    private ReasonListener listener;

    /**
     * Finds the buttons inside the dialog's own content view, so it only works after
     * onCreateDialog has called setContentView.
     */
    private void bindButtons(Dialog dialog) {
        wrongNetworkNameButton = (Button) dialog.findViewById(ViewIds.button_wrong_network_name);
        wrongAddressButton = (Button) dialog.findViewById(ViewIds.button_wrong_address);
        noHotspotButton = (Button) dialog.findViewById(ViewIds.button_no_hotspot);
        notWorkingButton = (Button) dialog.findViewById(ViewIds.button_not_working);

        wrongNetworkNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectReason(wrongNetworkNameButton);
            }
        });

        wrongAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectReason(wrongAddressButton);
            }
        });

        noHotspotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectReason(noHotspotButton);
            }
        });

        notWorkingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectReason(notWorkingButton);
            }
        });
    }

    /**
     * With no listener the choice is dropped, but the dialog still closes.
     */
    private void notifyReasonSelected(String reason) {
        if (listener != null) {
            listener.onReasonSelected(reason);
        }
        dismiss();
    }

    /**
     * The listener is held only in a field set here; a dialog built any other way has none.
     */
    public static ReportReasonDialog newInstance(ReasonListener listener) {
        ReportReasonDialog fragment = new ReportReasonDialog();
        fragment.listener = listener;
        return fragment;
    }

    /**
     * The reason sent is the button's displayed text, so it follows the label's wording and
     * language.
     */
    void selectReason(Button button) {
        notifyReasonSelected(button.getText().toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_report_reason);
        dialog.setTitle(StringRes.specify_reason);
        bindButtons(dialog);
        return dialog;
    }

    public interface ReasonListener {
        void onReasonSelected(String reason);
    }

}
