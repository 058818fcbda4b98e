package app.ui.dialog;

import android.widget.ImageView;

/**
 * Dialogs of the Wi-Fi screen: the confidence explanation behind an icon, and the resource ids
 * that the key dialogs are built from.
 */
public interface ExplanationDialogs {

    /**
     * Makes a tap on the image show the title, the text and the icon in a dialog.
     */
    void setupConfidenceExplanationDialog(ImageView image, String title, String text, int iconRes);

    /**
     * Resource ids of the dialogs: the layouts to inflate and the views inside them. Each view id
     * must belong to the layout it is looked up in.
     */
    interface Resources {
        int getDeleteDialogIcon();

        int getDialogWifiKeyEditLayout();

        int getDialogWifiKeyDeleteLayout();

        int getDialogKeyInputLayout();

        int getDialogWifiPasswordEditText();

        int getDialogEditPasswordLabel();

        int getDialogKeyInputEditText();

        int getDialogConfigWifiLayout();

        int getDialogConfigWifiEditBtn();

        int getDialogConfigWifiDeleteBtn();

        int getConfidenceExplanationLayout();

        int getConfidenceExplanationIcon();

        int getConfidenceExplanationText();

        int getPasswordDeleteTextView();
    }
}
