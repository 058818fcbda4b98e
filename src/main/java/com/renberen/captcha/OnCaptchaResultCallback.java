/*
 * A Parcelable callback, so a result listener can travel in an Intent.
 */
package com.renberen.captcha;

import android.os.Parcelable;

public interface OnCaptchaResultCallback extends Parcelable
{
	public void onCaptchaResult(Result result);
	public static enum Result { SUCCESS, FAILED, TIMEOUT};
}
