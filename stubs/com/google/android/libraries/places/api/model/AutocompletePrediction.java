// Stand-in for the Places SDK's AutocompletePrediction: one address line from the Geocoder (see Places).
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final String fullText;

    public AutocompletePrediction(String fullText) {
        this.fullText = fullText;
    }

    public SpannableString getFullText(CharacterStyle matchStyle) {
        // matchStyle ignored; the SDK styles matched text.
        return new SpannableString(fullText);
    }
}
