/*
 * AUTO_ASSIGNED, ACA_MIGRATED and MANUAL_ASSIGNED credential types as plain constants.
 */
package com.sollevel.constants;

public enum EnumCredentialType {
    AUTO_ASSIGNED,
    ACA_MIGRATED,
    MANUAL_ASSIGNED;
}
