/*
 * Reasons an association can fail, from WIFI_KEY_INVALID to EAP_AUTHENTICATION_FAILURE, as plain
 * constants.
 */
package com.sollevel.constants;

public enum EnumAssociationFailReason {
    WIFI_KEY_INVALID,
    FAILED_TO_OBTAIN_IP,
    ASSOCIATION_FAILED,
    EAP_CERTIFICATE_FAILURE,
    EAP_AUTHENTICATION_FAILURE
}
