/*
 * An AuthResult carrying the configs found for one key, with a completed flag; the list field is
 * final but its contents can change.
 */
package com.sollevel.auth.fhis2;

import com.sollevel.auth.AuthResult;

import java.util.LinkedList;
import java.util.List;

public final class FhisConfigBundle extends AuthResult {
    public final List<FHISConfig> configs = new LinkedList<>();
    public boolean completed = false;
    public final String key;

    public FhisConfigBundle(String key) {
        super();
        this.key = key;
    }
}
