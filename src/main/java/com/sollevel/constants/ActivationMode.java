/*
 * Activation mode constants, from NONE through WEB_WIZARD, with no attached data or behavior.
 */
package com.sollevel.constants;

public enum ActivationMode {
    NONE,
    URL_DRIVEN,
    USER_DRIVEN,
    DEFAULT_ACTIVATE,
    EMAIL,
    PIN_PROFILEID,
    WEB_WIZARD
}
