package com.fendatro.smartconnect.profile;

/**
 * User credentials handed to the SDK for activation or for one connection. The user name is kept
 * without its domain; no prefix is taken from the user, so getPrefix is empty.
 */
public class ProfileCredentials {
    private final String userName;
    private final String password;
    private final String domain;

    public ProfileCredentials(String userName, String password, String domain) {
        this.userName = userName;
        this.password = password;
        this.domain = domain;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }

    public String getPrefix() {
        return "";
    }
}
