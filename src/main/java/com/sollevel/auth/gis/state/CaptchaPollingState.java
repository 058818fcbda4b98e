/*
 * Drives repeated captcha polling for GIS authentication. On entry it resets its counters, reads
 * the poll URL and optional AmIOn settings from the payload, and starts polling. Each poll sends
 * an asynchronous request: 200 and 302 replies go to the subclass's processHttpResponse, which can
 * call continuePolling for another round, while other statuses and transport errors post a
 * CaptchaFailureEvt with an error code. When enabled, one AmIOn check per elapsed minute replaces
 * a poll; a matching reply posts AuthSuccessEvt, and anything else falls back to captcha polling
 * after a delay.
 */
package com.sollevel.auth.gis.state;

import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.CaptchaFailureEvt;
import com.sollevel.auth.gis.payload.PollPayload;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.net.http.AsyncResponseHandler;
import com.sollevel.net.http.HttpClientFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.Constants;
import com.sollevel.util.StringUtils;
import accumulator.LeafAccumulator;
import app.net.OMHttpClient;

public abstract class CaptchaPollingState extends GisBaseState
{
	/**
	 * AmIOn settings are taken from the payload on each entry; while this is null, isAmIOnPollDue
	 * returns false.
	 */
	private AmIOnEntry amIOnConfig = null;
	/**
	 * Counts the AmIOn checks started since entry; it is compared with the whole minutes elapsed
	 * to decide whether another check is due.
	 */
	private int amIOnPollCount = 0;
	/**
	 * reset clears this on every entry, so AmIOn checks stay off until something sets it again
	 * after entry.
	 */
	protected boolean amIOnEnabled = false;

	/**
	 * Set by reset on entry; it is the start point for the minute count in isAmIOnPollDue.
	 */
	private long startTimeMillis;
	private int pollCount;

	/**
	 * Reported under GISRedirectCount with each poll; this class only resets it to zero on entry.
	 */
	protected int redirectCount = 0;

	public CaptchaPollingState(String ownerName, StateMachine machine)
	{
		super(ownerName, machine);
	}

	private void scheduleCaptchaPoll(final String pollUrl)
	{
		// Waits 4 seconds before the next captcha poll; used after an AmIOn check that did not end
		// authentication.
		handleDelay(4);
		pollCaptcha(pollUrl);
	}
	
	private boolean isAmIOnPollDue()
	{
		// an AmIOn check is due once for every full minute elapsed since polling started
		final boolean isDue = (int)((System.currentTimeMillis() - startTimeMillis)/60000L) > amIOnPollCount;
		// Example: 130 s after entry the division gives 2, so with amIOnPollCount at 0 a check is
		// due; after continuePolling raises the count to 1 it is still due, so skipped minutes are
		// caught up one check at a time.
		return amIOnConfig != null && amIOnEnabled && isDue;
	}
	
	private void pollAmIOn(final String pollUrl)
	{
		ConnectionLog.info(ownerName, "Checking AmIOn");
		final OMHttpClient client = new HttpClientFactory().getApacheInstance(amIOnConfig.getUserAgent());
		// Blocks the calling thread for 4 seconds before the AmIOn request is sent.
		handleDelay(4);
		client.sendHttpRequest(amIOnConfig.getUrl(), 0, null, new AsyncResponseHandler()
		{
			@Override public void onSuccess(final HttpResponse response)
			{
				
				// A match needs both a non-empty expected response string and a non-empty body; in
				// every other case polling resumes.
				if (!StringUtils.isNullOrEmpty(amIOnConfig.getResponse()) && !StringUtils.isNullOrEmpty(response.getResponseBody()))
				{
					if (response.getResponseBody().contains(amIOnConfig.getResponse()))
					{
						ConnectionLog.info(ownerName, "Periodic AmIOn successful! Aborting auth");
						// Success is reported as 20004 with a leading 9, which is 920004.
						final int mobilityCode = toNinePrefixedCode(20004);
						postAuthSuccess(mobilityCode);
					}
					else
					{
						ConnectionLog.info(ownerName, "Periodic amIOn has not provided proper results. Continuing polling");
						scheduleCaptchaPoll(pollUrl);
					}
				}
				else
				{
					ConnectionLog.info(ownerName, "Periodic amIOn has not provided proper results. Continuing polling");
					scheduleCaptchaPoll(pollUrl);
				}
			}

			@Override public void onError(final HttpResponse response)
			{
				ConnectionLog.info(ownerName, "Periodic amIOn has not provided proper results. Continuing polling");
				scheduleCaptchaPoll(pollUrl);
			}
		});
	}
	
	private void postAuthSuccess(final int mobilityCode)
	{
		ConnectionLog.info(ownerName, "Auth success with ", mobilityCode);
		addAuthenticationResult(mobilityCode, "1");
		final StateMachineEvent evt = new AuthSuccessEvt(null, mobilityCode, null);
		evt.setAccumulator(accumulator);
		super.postEvent(evt);
	}
	
	private void pollCaptcha(final String pollUrl)
	{
		// With no URL, no request is sent and pollCount is not raised; failure code 17303 is
		// posted.
		if (StringUtils.isNullOrEmpty(pollUrl))
		{
			ConnectionLog.logDiagInfoEx(ownerName, "Error!!! No captcha polling url");
			notifyCaptchaFailure(17303);
			return;
		}

		ConnectionLog.logDiagInfoEx(ownerName, "Captcha polling url: ", pollUrl);
		OMHttpClient client = new HttpClientFactory().getApacheInstance(Constants.appName);

		// These entries are recorded on every poll, so the accumulator gets one pair per request.
		super.addLeafAccumulator(new LeafAccumulator("GISRedirectCount", String.valueOf(redirectCount)));
		super.addLeafAccumulator(new LeafAccumulator("CapthcaPollURL", pollUrl));

		client.sendHttpRequest(pollUrl, 0, null, new AsyncResponseHandler()
		{
			@Override public void onSuccess(final HttpResponse response)
			{
				final int respCode = response.getResponseCode();
				ConnectionLog.info(ownerName, "HTTP code returned(captcha polling): ", respCode);
				switch (respCode)
				{
					case 200:
					case 302:
					{
						processHttpResponse(response);
						break;
					}
					default:
					{
						ConnectionLog.error(ownerName, String.format("GIS failure: HTTP code = %d", respCode));
						addErrorTrace(String.valueOf(response.getResponseCode()), response.getResponseBody());
						// Codes 400 through 600 inclusive map to 17510; any other status except
						// 200 and 302, such as 301 or 304, maps to 17001.
						if (respCode >= 400 && respCode <= 600)
						{
							notifyCaptchaFailure(17510);
						}
						else
						{
							notifyCaptchaFailure(17001);
						}
						break;
					}
				}
			}

			@Override public void onError(final HttpResponse response)
			{
				final int respCode = response.getResponseCode();
				ConnectionLog.error(ownerName, String.format("Captcha polling error: URL=%s HttpStatusCode=%d", pollUrl, respCode));
				
				addErrorTrace(String.valueOf(response.getResponseCode()), response.getThrowable().getMessage());
				// A response code of -4 from the client is reported as 23420, and every other
				// transport error as 17402.
				if (respCode != -4)
				{
					notifyCaptchaFailure(17402);
				}
				else
				{
					notifyCaptchaFailure(23420);
				}
				
			}
		});
		// Counted after sendHttpRequest returns, whatever the outcome of that request.
		pollCount++;
		ConnectionLog.info(ownerName, String.format("Captcha polling URL=%s PollCount=%d", pollUrl, pollCount));
	}
	
	private void reset()
	{
		pollCount = 0;
		redirectCount = 0;
		amIOnEnabled = false;
		amIOnPollCount = 0;
		startTimeMillis = System.currentTimeMillis();
	}
	
	protected void continuePolling(final String pollUrl)
	{
		// The count is raised before pollAmIOn so the next call compares against the new value; an
		// AmIOn check takes the place of this round's captcha poll.
		if (isAmIOnPollDue())
		{
			amIOnPollCount++;
			pollAmIOn(pollUrl);
		}
		else
		{
			pollCaptcha(pollUrl);
		}
	}

	protected abstract void processHttpResponse(HttpResponse response);

	/**
	 * Gives subclasses the number of poll requests sent since entry; reset sets it back to zero.
	 */
	protected final int getCaptchaPollCount()
	{
		return pollCount;
	}
	
	protected void notifyCaptchaFailure(final int mobilityErrCode)
	{
		// Status "0" marks failure, the counterpart of "1" in postAuthSuccess.
		addAuthenticationResult(mobilityErrCode, "0");
		StateMachineEvent evt = new CaptchaFailureEvt(mobilityErrCode);
		evt.setAccumulator(accumulator);
		super.postEvent(evt);
	}
	
	protected void startPolling(PollPayload payload)
	{
		continuePolling(payload.getPollURL());
	}

	@Override public void onEnter()
	{
		super.onEnter();
		// reset must come before startPolling so the minute clock and counters start at this entry
		// instead of carrying over from an earlier visit.
		reset();
		// The payload is cast without a check, so this state must be entered with a PollPayload.
		PollPayload payload = (PollPayload) super.getPayload();
		amIOnConfig = payload.getAmIOnEntry();
		startPolling(payload);
	}
}
