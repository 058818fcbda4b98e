/*
 * Captcha result callback that can be passed through an Android Parcel. It holds no state, so
 * writeToParcel writes nothing and CREATOR builds a fresh instance. Each result is broadcast on
 * the EventCenter as a HumanVerifyEvent.
 */
package com.sollevel.conn.states;

import android.os.Parcel;
import android.os.Parcelable;

import app.event.EventCenter;
import com.sollevel.conn.events.HumanVerifyEvent;
import com.renberen.captcha.OnCaptchaResultCallback;

class CaptchaCallbackListener implements OnCaptchaResultCallback {

    /**
     * The Parcelable creator returns a new listener without reading the parcel.
     */
    public static final Parcelable.Creator<OnCaptchaResultCallback> CREATOR
            = new Parcelable.Creator<OnCaptchaResultCallback>() {
        public OnCaptchaResultCallback createFromParcel(Parcel in) {
            return new CaptchaCallbackListener();
        }

        public OnCaptchaResultCallback[] newArray(int size) {
            return new OnCaptchaResultCallback[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flag) {
        // Nothing to do
    }

    @Override
    public void onCaptchaResult(Result result) {
        // broadcast a HumanVerifyEvent carrying the captcha result
        EventCenter.getInstance().broadcast(new HumanVerifyEvent(result));
    }
}
