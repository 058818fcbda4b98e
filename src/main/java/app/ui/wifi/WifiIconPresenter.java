/*
 * Sets signal-strength and confidence icons on ImageViews, choosing between normal and selected
 * variants from an injected UiResourceProvider that also serves as the color source.
 * fillConfidence sets the icon for a confidence level and, on request, passes the same level to
 * showConfidenceExplanation. That method builds the localized title, text and matching icon for
 * the explanation dialog, with strings drawn from the Localization singleton captured at
 * construction.
 */
package app.ui.wifi;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import app.localization.Localization;
import app.localization.LocalizedStrings;
import app.ui.dialog.ExplanationDialogs;

import javax.inject.Inject;

public class WifiIconPresenter {
    private IconProvider iconProvider;
    private ColorProvider colorProvider;
    private Context context;
    private LocalizedStrings strings;
    private ExplanationDialogs explanationDialog;

    @Inject
    public WifiIconPresenter(Context context, UiResourceProvider resourceProvider, ExplanationDialogs explanationDialog) {
        this.context = context;
        this.iconProvider = resourceProvider;
        this.colorProvider = resourceProvider;
        this.explanationDialog = explanationDialog;
        strings = Localization.getInstance();
    }

    /**
     * Levels -1 and 1 share the lowest entry, levels 3 and 4 share title and text but differ in
     * icon, and any other level returns without showing a dialog. Icon numbering is inverted, so
     * level 5 uses confidence icon 1.
     */
    private void showConfidenceExplanation(ImageView image, int level) {
        String title = "";
        String explanation = "";
        int iconRes = -1;
        switch(level) {
            case -1:
            case 1:
                title = strings.confidence_maybe();
                explanation = strings.confidence_maybe_explanation();
                iconRes = iconProvider.getConfidenceIcon_5();
                break;

            case 2:
                title = strings.confidence_likely();
                explanation = strings.confidence_likely_explanation();
                iconRes = iconProvider.getConfidenceIcon_4();
                break;

            case 3:
                title = strings.confidence_many();
                explanation = strings.confidence_many_explanation();
                iconRes = iconProvider.getConfidenceIcon_3();
                break;

            case 4:
                title = strings.confidence_many();
                explanation = strings.confidence_many_explanation();
                iconRes = iconProvider.getConfidenceIcon_2();
                break;

            case 5:
                title = strings.confidence_yes();
                explanation = strings.confidence_yes_explanation();
                iconRes = iconProvider.getConfidenceIcon_1();
                break;

            default:
                return;
        }

        explanationDialog.setupConfidenceExplanationDialog(image, title, explanation, iconRes);
    }

    public ColorProvider getBasicColorsProvider() {
        return colorProvider;
    }

    /**
     * Levels below 0 give the empty icon, 0 to 2 give the three middle steps, and anything above 2
     * gives full, so level 7 shows the full icon. Selected items use the filled set.
     */
    public void setSignalStrength(ImageView image, int level, final boolean isSelected) {
        int imageResId = -1;

        if (level < 0){
            imageResId = isSelected ? iconProvider.getWifiSignalIcon_None_Filled() : iconProvider.getSignalStrengthIcon_No();
        } else if (level == 0) {
            imageResId = isSelected ? iconProvider.getWifiSignalIcon_Low_Filled() : iconProvider.getSignalStrengthIcon_1();
        } else if (level == 1) {
            imageResId = isSelected ? iconProvider.getWifiSignalIcon_Medium_Filled() : iconProvider.getSignalStrengthIcon_2();
        } else if (level == 2) {
            imageResId = isSelected ? iconProvider.getWifiSignalIcon_High_Filled() : iconProvider.getSignalStrengthIcon_3();
        } else {
            imageResId = isSelected ? iconProvider.getWifiSignalIcon_Full_Filled() : iconProvider.getSignalStrengthIcon_Full();
        }

        // Every branch above assigns an id, so this guard skips loading only if a provider itself
        // returns -1.
        if (imageResId != -1) {
            image.setImageDrawable(ContextCompat.getDrawable(context, imageResId));
        }
    }
	
	/**
	 * Uses the same level-to-icon mapping as showConfidenceExplanation, with white connected icons
	 * for selected items. An unknown level leaves the image unchanged and returns before any
	 * explanation is shown.
	 */
	public void fillConfidence(ImageView image, int level, final boolean isSelected, boolean showExplanation) {
        int imageResId = -1;
        switch(level) {
            case -1:
            case 1:
                imageResId = isSelected ? iconProvider.getConfidenceIcon_5_connected() : iconProvider.getConfidenceIcon_5();
                image.setImageResource(imageResId);
                break;

            case 2:
                imageResId = isSelected ? iconProvider.getConfidenceIcon_4_connected() : iconProvider.getConfidenceIcon_4();
                image.setImageResource(imageResId);
                break;

            case 3:
                imageResId = isSelected ? iconProvider.getConfidenceIcon_3_connected() : iconProvider.getConfidenceIcon_3();
                image.setImageResource(imageResId);
                break;

            case 4:
                imageResId = isSelected ? iconProvider.getConfidenceIcon_2_connected() : iconProvider.getConfidenceIcon_2();
                image.setImageResource(imageResId);
                break;

            case 5:
                imageResId = isSelected ? iconProvider.getConfidenceIcon_1_connected() : iconProvider.getConfidenceIcon_1();
                image.setImageResource(imageResId);
                break;

            default:
                return;
        }

        // Runs after the icon is set, so the dialog setup receives an image already showing the
        // current level.
        if (showExplanation) {
            showConfidenceExplanation(image, level);
        }
    }
}
