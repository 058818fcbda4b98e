package app.core.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.localization.Localization;
import app.localization.LocalizedStrings;
import app.ui.dialog.ExplanationDialogs;
import app.ui.wifi.UiResourceProvider;
import app.wifi.smartconnect.NetworkItem;

/**
 * Builds the dialogs of the Wi-Fi screen from the layouts the resource provider names, and passes
 * the user's choice to the NetworkListener given in init.
 */
public class DialogHelper implements ExplanationDialogs {
    /**
     * init must run before any create method, because the activity and the listener are read when
     * a dialog is built or a button is tapped.
     */
    private final UiResourceProvider resources;
    private Activity activity;
    private NetworkListener listener;

    public DialogHelper(UiResourceProvider resources) {
        this.resources = resources;
    }

    public void init(Activity activity, NetworkListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    private LocalizedStrings strings() {
        return Localization.getInstance();
    }

    /**
     * Asks for the key of a network; wrongKey says the key given before was rejected.
     */
    public AlertDialog createWifiKeyDialog(String ssid, boolean wrongKey) {
        View view = LayoutInflater.from(activity).inflate(resources.getDialogKeyInputLayout(), null);
        final EditText keyInput = (EditText) view.findViewById(resources.getDialogKeyInputEditText());
        // Texts come from Localization each time a dialog is built, so a changed language shows
        // from the next dialog on.
        keyInput.setHint(strings().key_lbl());

        return new AlertDialog.Builder(activity)
                .setTitle(ssid)
                .setMessage(wrongKey ? strings().wifi_key_invalid() : strings().wifi_key_required())
                .setView(view)
                .setPositiveButton(strings().ok(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The key goes on exactly as typed, and is empty when OK is pressed on an
                        // empty field.
                        listener.shouldUpdateNetworkKeyAndConnect(keyInput.getText().toString());
                    }
                })
                .setNegativeButton(strings().cancel(), null)
                .show();
    }

    /**
     * Offers to edit or delete the stored key of a network, or to disconnect.
     */
    public AlertDialog createConfigWifiKeyDialog(final NetworkItem item) {
        View view = LayoutInflater.from(activity).inflate(resources.getDialogConfigWifiLayout(), null);
        TextView edit = (TextView) view.findViewById(resources.getDialogConfigWifiEditBtn());
        TextView delete = (TextView) view.findViewById(resources.getDialogConfigWifiDeleteBtn());
        edit.setText(strings().wifi_password_config_edit_btn_text());
        delete.setText(strings().wifi_password_delete_btn_text());

        // The dialog is shown before the edit and delete handlers are set, because those handlers
        // need this reference to dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(item.getNetwork().getSsid())
                .setView(view)
                .setNeutralButton(strings().log_out(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.shouldDisconnect();
                    }
                })
                .setNegativeButton(strings().cancel(), null)
                .show();

        // Edit and delete are views inside the layout, not dialog buttons, so the dialog does not
        // close by itself and each handler dismisses it.
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first keeps only one dialog over the activity.
                dialog.dismiss();
                createEditKeyDialog(item);
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                createDeleteKeyDialog(item);
            }
        });
        return dialog;
    }

    /**
     * Reached only from the edit entry of the config dialog.
     */
    private AlertDialog createEditKeyDialog(NetworkItem item) {
        View view = LayoutInflater.from(activity).inflate(resources.getDialogWifiKeyEditLayout(), null);
        final EditText password = (EditText) view.findViewById(resources.getDialogWifiPasswordEditText());
        ((TextView) view.findViewById(resources.getDialogEditPasswordLabel())).setText(strings().dialog_edit_password_label());

        return new AlertDialog.Builder(activity)
                .setTitle(item.getNetwork().getSsid())
                .setView(view)
                .setPositiveButton(strings().ok(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An edited key takes the same path as a newly entered one: it is updated
                        // and then connected.
                        listener.shouldUpdateNetworkKeyAndConnect(password.getText().toString());
                    }
                })
                .setNegativeButton(strings().cancel(), null)
                .show();
    }

    private AlertDialog createDeleteKeyDialog(final NetworkItem item) {
        View view = LayoutInflater.from(activity).inflate(resources.getDialogWifiKeyDeleteLayout(), null);
        ((TextView) view.findViewById(resources.getPasswordDeleteTextView())).setText(strings().wifi_password_delete_text());

        return new AlertDialog.Builder(activity)
                .setIcon(resources.getDeleteDialogIcon())
                .setTitle(item.getNetwork().getSsid())
                .setView(view)
                .setPositiveButton(strings().ok(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion happens only on OK; cancel leaves the key stored.
                        listener.shouldDeleteNetworkKey(item);
                    }
                })
                .setNegativeButton(strings().cancel(), null)
                .show();
    }

    @Override
    public void setupConfidenceExplanationDialog(ImageView image, final String title, final String text, final int iconRes) {
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This uses the tapped view's context rather than the activity, so it works
                // without init. A fresh dialog is inflated on every tap.
                View view = LayoutInflater.from(v.getContext()).inflate(resources.getConfidenceExplanationLayout(), null);
                ((ImageView) view.findViewById(resources.getConfidenceExplanationIcon())).setImageResource(iconRes);
                ((TextView) view.findViewById(resources.getConfidenceExplanationText())).setText(text);
                new AlertDialog.Builder(v.getContext())
                        .setTitle(title)
                        .setView(view)
                        .setPositiveButton(strings().ok(), null)
                        .show();
            }
        });
    }
}
