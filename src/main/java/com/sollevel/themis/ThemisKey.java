/*
 * Immutable pair of a key string and a uuid, both fixed by the constructor.
 */
package com.sollevel.themis;

public class ThemisKey {

    private final String key;
    private final String uuid;

    public ThemisKey(String key, String uuid) {
        this.key = key;
        this.uuid = uuid;
    }

    public String get_key() {
        return key;
    }

    public String get_uuid() {
        return uuid;
    }

}
