/*
 * Carries an integer response code and makes it parcelable so it can cross Android component
 * boundaries. writeToParcel writes the single int and the Parcel constructor reads it back, so the
 * two must stay in step; CREATOR is the factory Android uses to rebuild instances.
 */
package com.sollevel.auth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Basic data class for passing response code.
 */
public class AuthNotification implements Parcelable{
	protected int responseCode;
	
	public AuthNotification(int responseCode){
		this.responseCode = responseCode;
	}
	
	public AuthNotification(Parcel source){
		this.responseCode = source.readInt();
	}
	
	public int getResponseCode(){
		return responseCode;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(responseCode);
	}
	
    public static final Parcelable.Creator<AuthNotification> CREATOR = 
            new Parcelable.Creator<AuthNotification>() {
        public AuthNotification createFromParcel(Parcel in) {
            return new AuthNotification(in);
        }

        public AuthNotification[] newArray(int size) {
            return new AuthNotification[size];
        }
    };
	
}
