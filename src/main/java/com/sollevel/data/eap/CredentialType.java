package com.sollevel.data.eap;

/**
 *<p>
 * This class manages the credential types - user specfied credential or defined source credential 
 * for NAI name. 
 *</p>
 */
public enum CredentialType {USER_SPECIFIED, DEFINED_SOURCE}
