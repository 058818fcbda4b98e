package com.sollevel.auth.flt2.states;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.event.EventCenter;

import com.renberen.captcha.CaptchaActivity;
import com.renberen.captcha.OnCaptchaResultCallback;
import com.sollevel.auth.flt2.data.SessionInfoPayload;
import com.sollevel.auth.flt2.events.CaptchaValidationEvent;
import com.sollevel.auth.flt2.events.CaptchaValidationFailedEvent;
import com.sollevel.auth.gis.state.GisBaseState;
import com.sollevel.conn.events.HumanVerifyEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Shows the captcha (CaptchaActivity) for the portal's network. Solved, it goes on to validation;
 * failed, closed or timed out (by the activity or the state timeout), it fails with 26006 or
 * 26007, the codes of a failed and a timed-out captcha.
 */
public class CaptchaDisplayState extends GisBaseState
{
	private CaptchaResultReceiver receiver;
	private boolean done;

	public CaptchaDisplayState(StateMachine stateMachine)
	{
		super("FLT2CaptchaDisplayState: ", stateMachine);
	}

	@Override
	public void onEnter()
	{
		super.onEnter();
		// Reset on every entry because the same state object can be entered again.
		done = false;
		receiver = new CaptchaResultReceiver();
		// subscribed before the launch so that a quick result is not missed
		EventCenter.getInstance().subscribe(HumanVerifyEvent.class, receiver);

		SessionInfoPayload session = (SessionInfoPayload) getPayload();
		Intent intent = new Intent(appContext, CaptchaActivity.class);
		intent.putExtra(CaptchaActivity.EXTRA_NETWORK_NAME, session.getNetworkName());
		intent.putExtra(CaptchaActivity.EXTRA_CAPTCHA_RESULT, new ResultCallback());
		// NEW_TASK is needed because the activity is started from appContext rather than from an
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ConnectionLog.i(ownerName, displayName, "launching captcha");
		appContext.startActivity(intent);
	}

	@Override
	public void onExit()
	{
		super.onExit();
		// Unsubscribed on exit, so a late result cannot reach this state after it has moved on.
		unsubscribe();
	}

	@Override
	public void onTimeout()
	{
		super.onTimeout();
		ConnectionLog.e(ownerName, displayName, "captcha timeout");
		finish(false, 26007);
	}

	/**
	 * synchronized so that the check and the setting of done cannot interleave between the
	 * receiver and the timeout.
	 */
	private synchronized void finish(boolean solved, int errorCode)
	{
		// one result only: the activity may still report after a state timeout
		if (done)
			return;
		done = true;
		unsubscribe();
		StateMachineEvent evt;
		if (solved)
		{
			SessionInfoPayload session = (SessionInfoPayload) getPayload();
			evt = new CaptchaValidationEvent(session.getJSessionId(), session.getOriginatingServer());
		}
		else
		{
			// Only a failure records an authentication result.
			addAuthenticationResult(errorCode, "0");
			evt = new CaptchaValidationFailedEvent(errorCode);
		}
		evt.setAccumulator(accumulator);
		postEvent(evt);
	}

	private void unsubscribe()
	{
		// A second call does nothing, since receiver is null after the first.
		if (receiver != null)
			EventCenter.getInstance().unsubscribe(receiver);
		receiver = null;
	}

	private class CaptchaResultReceiver extends OMEventReceiver<HumanVerifyEvent>
	{
		@Override
		public void onEvent(HumanVerifyEvent event)
		{
			OnCaptchaResultCallback.Result result = event.getResult();
			ConnectionLog.i(ownerName, displayName, "captcha result: ", String.valueOf(result));
			// Any result but SUCCESS or TIMEOUT, such as the user closing the captcha, fails with
			// 26006.
			if (result == OnCaptchaResultCallback.Result.SUCCESS)
				finish(true, 0);
			else
				finish(false, result == OnCaptchaResultCallback.Result.TIMEOUT ? 26007 : 26006);
		}
	}

	/**
	 * Handed to the captcha activity in a parcel, so it holds nothing: it broadcasts the result.
	 */
	public static class ResultCallback implements OnCaptchaResultCallback
	{
		public static final Parcelable.Creator<ResultCallback> CREATOR = new Parcelable.Creator<ResultCallback>()
		{
			public ResultCallback createFromParcel(Parcel in)
			{
				// Rebuilt empty from the parcel; there are no fields to restore.
				return new ResultCallback();
			}

			public ResultCallback[] newArray(int size)
			{
				return new ResultCallback[size];
			}
		};

		@Override
		public void onCaptchaResult(Result result)
		{
			// The state cannot travel in a parcel, so the result returns by broadcast to the
			// subscribed receiver.
			EventCenter.getInstance().broadcast(new HumanVerifyEvent(result));
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
		}
	}
}
