package com.sollevel.auth.fhis2.html;

/**
 * An element of a portal page that a probe can fill in or click, with the script that does it.
 */
public class HtmlElement {
    /** Element types, as set by ElementScanner. */
    public static final String TYPE_INPUT = "input";
    public static final String TYPE_CHECKBOX = "checkbox";
    public static final String TYPE_CLICKABLE = "clickable";
    /**
     * TYPE_FORM is used only for the script submitter of a form without a sending control.
     */
    public static final String TYPE_FORM = "form";

    /** The CSS selector that finds the element; pages are compared by it. */
    public String identifierValue;
    /** Script that fills, checks or clicks the element; a fill holds the placeholder token. */
    public String clickerJs;
    /**
     * One of the TYPE_ constants.
     */
    public String htmlElementType;
    /** What a fill puts in (see PlaceholderValues), or null. */
    public String placeHolderType;
    public int pageNumber;
    /** Index of the enclosing form on the page, -1 outside any form. */
    public int formIndex = -1;

    @Override
    public String toString() {
        return htmlElementType + ":" + identifierValue + (placeHolderType != null ? "=" + placeHolderType : "");
    }
}
