/*
 * Carries an AuthNotification that can cross a Parcel: writeToParcel writes it as one parcelable
 * entry and the Parcel constructor reads that one entry back. The two must keep the same order and
 * count of entries.
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.auth.AuthNotification;

public class OMAuthenticatorEvent extends OMEvent
{	
	private AuthNotification authNotification;
		
	public OMAuthenticatorEvent(AuthNotification authNotification)
	{
		this.authNotification = authNotification;
	}
	
	public AuthNotification getAuthNotification()
	{
		return authNotification;
	}	
	
	// Parcelable support
	public OMAuthenticatorEvent(Parcel in)
	{
		// Uses AuthNotification's class loader so the unparcelled object resolves to the app's own
		// class.
		authNotification = in.readParcelable(AuthNotification.class.getClassLoader());
	}
	
	/**
	 * Android calls this to rebuild the event from a Parcel through the Parcel constructor, and to
	 * size arrays of events.
	 */
	public static final Parcelable.Creator<OMAuthenticatorEvent> CREATOR
			= new Parcelable.Creator<OMAuthenticatorEvent>() {
				public OMAuthenticatorEvent createFromParcel(Parcel in) {
					return new OMAuthenticatorEvent(in);
				}
	
				public OMAuthenticatorEvent[] newArray(int size) {
					return new OMAuthenticatorEvent[size];
				}
			};
	
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// When the notification is null, a null entry is written so the reader stays in step.
		if (authNotification != null)
		{
			out.writeParcelable(authNotification, flags);
		}
		else
		{
			out.writeParcelable(null, flags);
		}
	}
	

}
