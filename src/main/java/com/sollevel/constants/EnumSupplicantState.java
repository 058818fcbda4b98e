/*
 * Supplicant state constants in alphabetical order, so ordinals and compareTo follow the names.
 */
package com.sollevel.constants;

public enum EnumSupplicantState {
	ASSOCIATED,
	ASSOCIATING,
	AUTHENTICATING,
	COMPLETED,
	DISCONNECTED,
	DORMANT,
	FOUR_WAY_HANDSHAKE,
	GROUP_HANDSHAKE,
	INACTIVE,
	INTERFACE_DISABLED,
	INVALID,
	SCANNING,
	UNINITIALIZED
}
