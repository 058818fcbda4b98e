package com.sollevel.auth.fhis2.html;

import com.sollevel.auth.fhis2.FHISConfig;

/**
 * Puts the value of a placeholder (see PlaceholderValues) into an action's script, in place of
 * the PLACEHOLDER token.
 */
public class ClickerScriptBuilder {
    public static final String PLACEHOLDER = "$PLACEHOLDER$";

    public static String getPlaceHolderedAction(FHISConfig.Action action) {
        return fill(action.action, action.placeholder);
    }

    public static String getPlaceHolderedAction(HtmlElement element) {
        return fill(element.clickerJs, element.placeHolderType);
    }

    private static String fill(String js, String placeholderType) {
        // A null script stays null.
        if (js == null) {
            return null;
        }
        // The value is escaped for the single-quoted literal the token sits in; an unknown type
        // fills in "", and every token is replaced.
        return js.replace(PLACEHOLDER, ElementScanner.js(PlaceholderValues.get(placeholderType)));
    }
}
