package com.sollevel.util;

/**
 * Version of a policy file as its id, a delimiter and the version number; getString() joins
 * them into the text that goes after "&preauth=".
 */
public class VersionInfo {

    private final String id;
    private final String delimiter;
    private final String version;

    public VersionInfo(String id, String delimiter, String version) {
        this.id = id;
        this.delimiter = delimiter;
        this.version = version;
    }

    public String getString() {
        // A plain join with no URL encoding. For example, id "p", delimiter "_" and version "3"
        // give "p_3".
        return id + delimiter + version;
    }
}
