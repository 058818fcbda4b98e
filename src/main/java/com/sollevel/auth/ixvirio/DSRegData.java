package com.sollevel.auth.ixvirio;

/**
 * Registration data of the DS hotspot library, as broadcast with DSRegData_Available and
 * uploaded by DSRegistrationHelper.
 */
public class DSRegData
{
    public final String type;
    public final String uuid;
    public final String encKey;
    public final String key;
    public final String locale;
    public final String model;
    public final String countryCode;
    public final String email;
    public final String password;
    public final String sig;

    /**
     * The country argument is stored as countryCode. All values are kept as given, with no check
     * for null or empty strings.
     */
    public DSRegData(String type, String uuid, String encKey, String key, String locale, String model,
                     String country, String email, String password, String sig)
    {
        this.type = type;
        this.uuid = uuid;
        this.encKey = encKey;
        this.key = key;
        this.locale = locale;
        this.model = model;
        this.countryCode = country;
        this.email = email;
        this.password = password;
        this.sig = sig;
    }
}
