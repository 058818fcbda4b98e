/*
 * Base class for the FHIS states: it casts the owning state machine to FHISAuthenticator and
 * exposes that session's AmIOn list, lookup URL and both accumulators to subclasses. It also gives
 * subclasses helpers that write a result or an error trace into the accumulators and that test a
 * response body against a regex.
 */
package com.sollevel.auth.fhis.amion;

import com.sollevel.auth.fhis.FHISAuthenticator;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;
import com.sollevel.util.TimeUtils;
import accumulator.CompositeAccumulator;
import accumulator.LeafAccumulator;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The base class for all FHIS controller states.
 */
public abstract class FhisState extends State
{
	/**
	 * The FHIS authenticator that owns this state.
	 * */
	FHISAuthenticator fhisSession;

	public FhisState(String encClName, StateMachine parent)
	{
		super(encClName, parent);
		// The cast throws ClassCastException if the parent machine is not an FHISAuthenticator, so
		// every FHIS state must be built with one.
		fhisSession = (FHISAuthenticator) parent;
	}

	/**
	 * Inserts an authentication result to the accumulator.
	 * 
	 * @param detail
	 *            An object which may be converted to a String.
	 * @param errorCode
	 *            The error code or SQM equivalent of the result of performing authentication
	 */
	protected void addAuthenticationResult(int errorCode, String detail)
	{
		// The code is written twice, as connectionStatusCode and sqmFhisErrorCode, along with the
		// end time as text and as milliseconds; the same fields except sqmFhisErrorCode are then
		// copied into the main accumulator.
		accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", String.valueOf(errorCode)));
		Logger.info(ownerName, "SQM_CODE: ", errorCode);
		accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus", detail));
		accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtils.getCurrentTime()));
		accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
		accumulator.addLeafAccumulator(new LeafAccumulator("sqmFhisErrorCode", Integer.toString(errorCode)));	
		
		addAuthenticationResultInMainAccumulator(errorCode,detail);	
	}

	protected void addAuthenticationResultInMainAccumulator(int errorCode,String detail){
		CompositeAccumulator accum = getMainAccumulator();
		accum.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", String.valueOf(errorCode)));
		Logger.info(ownerName, "SQM_CODE: ", errorCode);		
		accum.addLeafAccumulator(new LeafAccumulator("connectionStatus", detail));
		accum.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtils.getCurrentTime()));
		accum.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));	
	}
	
	protected void addErrorTrace(String code, String detail)
	{
		// Each call adds a new ErrorTrace child instead of replacing one, so repeated errors leave
		// several entries.
		CompositeAccumulator errorTrace = new CompositeAccumulator("ErrorTrace");
		errorTrace.addLeafAccumulator(new LeafAccumulator("Code", code));
		errorTrace.addLeafAccumulator(new LeafAccumulator("Detail", detail));
		accumulator.addAccumulator(errorTrace);
	}

	protected boolean foundRegexMatch(String authResponse, String regex)
	{
		// A null or empty regex or response returns false without compiling anything.
		if (StringUtils.isNullOrEmpty(regex) || StringUtils.isNullOrEmpty(authResponse))
		{
			return false;
		}
		// An invalid regex makes compile throw PatternSyntaxException; find then succeeds on a
		// match anywhere in the response, not only on the whole text.
		Pattern pattern = Pattern.compile(regex);

		Matcher m = pattern.matcher(authResponse);
		if (m.find())
		{
			return true;
		}
		return false;
	}
	
	public final ArrayList<AmIOnEntry> getAmIOnList()
	{
		return fhisSession.getAmIOnList();
	}

	public final CompositeAccumulator getFhisAccumulator() {
		return fhisSession.getFhisAccumulator();
	}
	
	public final String getLookUpUrl() {
		return fhisSession.getLookUpUrl();
	}
	public final CompositeAccumulator getMainAccumulator() {
		return fhisSession.getMainAccumulator();
	}
}
