package com.renberen.log;

import android.os.Parcelable;

/**
 * A logger the host app hands to the captcha screen inside its launch intent.
 */
public interface Logger extends Parcelable {
    /**
     * Parcelable so the host can put the logger into the launch intent as an extra.
     */
    void info(String message);
}
