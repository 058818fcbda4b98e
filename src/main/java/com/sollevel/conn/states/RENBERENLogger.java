/*
 * Stateless Logger adapter that forwards messages to Android Log. It is Parcelable with an empty
 * writeToParcel, and CREATOR constructs a new instance, so it can cross a Parcel without carrying
 * any data.
 */
package com.sollevel.conn.states;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.renberen.log.Logger;

class RENBERENLogger implements Logger {

    public static final Parcelable.Creator<Logger> CREATOR
            = new Parcelable.Creator<Logger>() {
        public Logger createFromParcel(Parcel in) {
            return new RENBERENLogger();
        }

        public Logger[] newArray(int size) {
            return new Logger[size];
        }
    };

    @Override
    public void info(String message) {
        // Every message is logged at info level under the fixed tag "RENBERENLogger".
        Log.i("RENBERENLogger", message);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flag) {
    }
}
