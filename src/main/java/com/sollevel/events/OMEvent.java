/*
 * Base for all events: getIntent wraps any subclass in an Intent named after its runtime class.
 */
package com.sollevel.events;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The base class for all events.
 * 
 */
public abstract class OMEvent implements IntentSource, Parcelable {

	@Override
	public Intent getIntent() {
		String className = getClass().getName();
		Intent intent = new Intent(className);
		intent.putExtra("class-name", className);
		// Parcelling calls writeToParcel, which writes nothing here; subclasses override it to
		// carry their fields.
		intent.putExtra(className, this);
		return intent;
	}
	
    public int describeContents(){
    	return 0;
    }

    public void writeToParcel(Parcel parcel, int flags){
    	
    }

}
