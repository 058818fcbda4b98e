package de.pelrenor.hotspotflat.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * The logged-in account as the account API returns it; one is stored at a time.
 */
public class UserProfile extends RealmObject {
    /**
     * There are no setters; only deserialization fills these by their JSON names.
     */
    @SerializedName("email")
    private String email;
    @SerializedName("ipassKeyEmail")
    private String ipassKeyEmail;

    public String getEmail() {
        return email;
    }

    public String getIpassKeyEmail() {
        return ipassKeyEmail;
    }
}
