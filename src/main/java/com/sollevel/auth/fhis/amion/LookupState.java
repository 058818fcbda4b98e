package com.sollevel.auth.fhis.amion;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import accumulator.CompositeAccumulator;
import accumulator.LeafAccumulator;
import app.event.EventCenter;
import com.sollevel.auth.fhis.FHISWebViewActivity;
import com.sollevel.auth.fhis.payload.LookupPayload;
import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.auth.fhis.data.FhisDbHelper;
import com.sollevel.auth.fhis.events.AuthenticateEvt;
import com.sollevel.auth.fhis.events.LookupFailedEvt;
import com.sollevel.auth.fhis.events.TestAmIOnReqEvt;
import com.sollevel.auth.fhis.redirect.FhisUtil;
import com.sollevel.events.OMFhisWebViewReqRespEvent;
import com.sollevel.events.OMFhisWebViewStatusEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.net.http.AsyncResponseHandler;
import com.sollevel.net.http.HttpClientFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.Constants;
import com.sollevel.util.StringUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * The lookup state follows the redirects from the lookup URL to the captive page and then
 * either starts the matching FHIS action or lets the webview submit the first form.
 */
public class LookupState extends FhisState
{
	/**
	 * The URL currently being followed; redirects and meta refreshes are resolved against it.
	 */
	private String lastUrl;
	
	private CompositeAccumulator fhisAccumulator;
	
	private String ssid;
	private String bssid;
	
	/**
	 * Queue entries are keyed by this prefix plus a 1-based index, for example
	 * fhisActionsQueueIndex1.
	 */
	private String queueIndexKey = "fhisActionsQueueIndex";
	private int queueIndex;
	
	private CompositeAccumulator actionsQueue;
	private int redirectCount;
	private boolean lookupFailed;
	
	private boolean hasFhisData;
	private Context context;
	
	private StatusReceiver statusReceiver;
	private ReqRespReceiver reqRespReceiver;
	
	private com.sollevel.auth.fhis.data.FhisDataBase fhisData;

	/**
	 * The Context is used to start the webview activity, so it must allow startActivity with
	 * FLAG_ACTIVITY_NEW_TASK.
	 */
	public LookupState(Context parent , StateMachine session)
	{
		super("FHISLookupState: ", session);
		hasFhisData = false;
		statusReceiver = new StatusReceiver();
		reqRespReceiver = new ReqRespReceiver();
		context = parent;
	}

	/**
	 * Extracts the body of the HTTP Response.
	 * 
	 * @param response
	 *            The HTTP Response. this can be null (for error scenario for example).
	 * @return The HTTP response body.
	 */
	private String extractBody(HttpResponse response)
	{
		return (response != null ? response.getResponseBody() : null);
	}

	/**
	 * Post a TestAmIOn event.
	 * 
	 * @param errorCode -1 if authentication was successful, success/fail if coming from the webview, specific error code via redirect.
	 */
	private void postTestAmIOn(int errorCode)
	{
		StateMachineEvent evt = new TestAmIOnReqEvt(errorCode);
		evt.setAccumulator(fhisAccumulator);
		super.postEvent(evt);
	}

	/**
	 * Starts the lookup from the lookup URL.
	 */
	private void startLookup(LookupPayload lookupPayload)
	{
		// A missing payload is reported as a failure with 17001.
		if (lookupPayload == null)
		{
			ConnectionLog.error(ownerName, displayName, "No sniff URL configured");
			notifyLookupFailure(17001);
			return;
		}
		ConnectionLog.info(ownerName, displayName, "startLookup: ssid = ", ssid, " , bssid = " ,bssid);
		fhisAccumulator.addLeafAccumulator(new LeafAccumulator("ssid", ssid));
		fhisAccumulator.addLeafAccumulator(new LeafAccumulator("bssid", bssid));
		// Starts from the lookup URL that onEnter stored in lastUrl.
		continueLookup(lastUrl);
	}

	/**
	 * launch the FHIS WebViewActivity. It is either to submit the first form or 
	 * to run JS actions 
	 */
	private void launchWebView(boolean loadFirstForm, String regEx, String actionId, int errorCode)
	{
		//launch FHISWebViewActivity 
		ConnectionLog.debug(ownerName, displayName, "launch FHISWebViewActivity");
		Intent fhisWebViewIntent = new Intent(context, FHISWebViewActivity.class);
		Bundle fhisWebViewBundle = new Bundle();

		//load url
		fhisWebViewBundle.putString("lastUrl", lastUrl);
		fhisWebViewBundle.putString("ssid",ssid);
		fhisWebViewBundle.putBoolean("submitFirstForm", loadFirstForm);
		fhisWebViewBundle.putInt("errorCode", errorCode);
		// The regex, action id and FHIS data are sent to the webview only when it runs JS actions;
		// fhisData must be an FhisData.
		if (!loadFirstForm) {
			fhisWebViewBundle.putString("regex", regEx);
			fhisWebViewBundle.putString("regexActionId", actionId);
			fhisWebViewBundle.putSerializable("jsFhisData", (FhisData) fhisData);
		}
		fhisWebViewIntent.putExtras(fhisWebViewBundle);
		// NEW_TASK is required because the context need not be an Activity.
		fhisWebViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(fhisWebViewIntent);
	}

	/**
	 * Resolves the given URL against lastUrl.
	 * @param relativeUrl
	 * @return the extracted absolute url, or null on error.
	 */
	private String resolveUrl(String relativeUrl)
	{
		try
		{
			URI baseURI = new URI(lastUrl);
			URI meta = baseURI.resolve(relativeUrl);
			String absoluteURLText = meta.toString();
			ConnectionLog.info(ownerName, displayName, "mLastURL: " + absoluteURLText);
			return absoluteURLText;
		}
		catch (URISyntaxException usex)
		{
			/*
			 * Errors with Meta URL
			 */
			ConnectionLog.error(ownerName, displayName, "URISyntaxException in getAbsoluteUrl:", usex.getMessage());
		}
		catch (Exception e)
		{
			/*
			 * Errors with Meta URL
			 */
			ConnectionLog.error(ownerName, displayName, "Exception in getAbsoluteUrl:", e.getMessage());
		}
		// On failure this returns null. lastUrl then becomes null and the next request is sent
		// with a null URL.
		return null;
	}
	
	/**
	 * redirect to the redirected url
	 * @param response the Http response of 302
	 */
	private void handleRedirect(HttpResponse response)
	{
		redirectCount++;
		// Allows six redirects (302 or meta refresh); the seventh fails with 17502.
		if (redirectCount > 6)
		{
			ConnectionLog.info(ownerName, displayName,"FHIS failure, redirect count exceeded!!!");
			// lastUrl is not changed here; the caller stops the lookup once the failure has
			// been posted.
			notifyLookupFailure(17502);
		}
		else
		{
			// Redirect to the Location contained in the response header
			String redirectedUrl = new FhisUtil().getHeaderORMetaRefreshURL(response);
			if (StringUtils.isNullOrEmpty(redirectedUrl))
			{
				ConnectionLog.info(ownerName, displayName,"Error: 302 Location header not found");
				// 17302 means a 302 response had neither a Location header nor a meta refresh.
				notifyLookupFailure(17302); // Redir not found failure scenario
			}
			else
			{
				ConnectionLog.info(ownerName, displayName, "Found redirect URL:" , redirectedUrl);
				lastUrl = resolveUrl(redirectedUrl);
			}
		}
	}
	/**
	 * Handles the landing page.
	 * If a regex of the FHIS data matches it, the matched action is run: JS actions in the webview,
	 * or an HTTP authentication. Otherwise the webview submits the first form.
	 * @param landingPageSource the source of the landing page
	 */	
	private void processLandingPage(String landingPageSource)
	{
		ConnectionLog.debug(ownerName, displayName, "get to the landing page, processFhisLogin");
		String actionType = null;
		String actionId = null;
		// -1 means no error. 22101 means no FHIS data for the SSID, 22201 means no regex matched,
		// and 22301 means a JS action had no id.
		int errorCodeToMNO = -1;
		
		if (hasFhisData) { 
			FhisUtil.RegexActionMatch regexActionMatch = new FhisUtil().getRegexActionMatch((FhisData)fhisData, landingPageSource);
			if (regexActionMatch != null){
				
				String regEx = regexActionMatch.getRegex();
				actionId = regexActionMatch.getActionId();

				fhisAccumulator.addLeafAccumulator(new LeafAccumulator("regexMatch", Boolean.toString(true)));
				fhisAccumulator.addLeafAccumulator(new LeafAccumulator("regex", regEx));

				ConnectionLog.info(ownerName, displayName, 
						regEx, "matches regex in fhisdatabase, blobId is ", actionId);
				ConnectionLog.info(ownerName, displayName, String.format("FHISData : %s",fhisData.toString()));

				// getFhisAction is called without a null check, so a matched action id must exist
				// in the FHIS data.
				actionType = ((FhisData)fhisData).getFhisAction(actionId).getActionType();
				if (actionType.equalsIgnoreCase("js")) {
					// an empty action id is reported with an error code
					if(StringUtils.isNullOrEmpty(actionId)){
						errorCodeToMNO = 22301;
					}
					
					launchWebView(false, regEx, actionId, errorCodeToMNO);
					return;
					
				} 
				else if (actionType.equalsIgnoreCase("http")) {
					// authenticate with an HTTP request in the authenticate state
					StateMachineEvent evt = new AuthenticateEvt(actionId, fhisData);
					evt.setAccumulator(fhisAccumulator);
					super.postEvent(evt);
					return;
				} 
				else //no other actionType expected
				{
					// An unknown action type is only logged. No event is posted, so the state
					// stays until it times out.
					ConnectionLog.error(ownerName, displayName, String.format("Invalid actionType = %s" , actionType));
					return;
				}
			} 
			else {
				ConnectionLog.info(ownerName, displayName, "regex not found, submit the first form");
				errorCodeToMNO = 22201;
				launchWebView(true, null, null, errorCodeToMNO);
				return;
			}
		}
		else { //for empty db config, submit the first form
			
			ConnectionLog.info(ownerName, displayName, ssid, " does not exist in fhis database, submit the first form");
			errorCodeToMNO = 22101;
			launchWebView(true, null, null, errorCodeToMNO);
			return;
		}
	}
	
	/**
	 * Sends an HTTP Request to the given URL. The HTTP response is captured in a callback.
	 */
	private void continueLookup(final String probeURL)
	{
		ConnectionLog.info(ownerName, displayName, "continueLookup url = ", probeURL);
		new HttpClientFactory().getApacheInstance(Constants.appName).sendHttpRequest(probeURL, 0, null, new AsyncResponseHandler()
		{
			@Override
			public void onError(HttpResponse r)
			{
				int statusCode = r.getResponseCode();
				ConnectionLog.error(ownerName, displayName, "Http error. statusCode=", statusCode);
				// Assumes every error response carries a Throwable.
				addErrorTrace(String.valueOf(r.getResponseCode()), r.getThrowable().getMessage());

				// A status of -4 from the HTTP layer is reported separately as 23420; other errors
				// are reported as 17402.
				if (statusCode != -4)
				{
					notifyLookupFailure(17402);
				}
				else
				{
					notifyLookupFailure(23420);
				}
			}
			
			@Override
			public void onSuccess(HttpResponse r)
			{
				int statusCode = r.getResponseCode();
				ConnectionLog.debug(ownerName, displayName, "statusCode=" , statusCode);
			
				String captivePageSource = "";
				
				//HTTP 200 indicates captive page, otherwise handle redirect to get to the captive page
				if (statusCode == 200) {
					
					captivePageSource = extractBody(r);
					if (captivePageSource == null) 
					{
						ConnectionLog.error(ownerName, displayName, "no captive page source exists");
						notifyLookupFailure(22002);
						return;
					} 
					else {
						
						// A 200 page carrying a meta refresh is not the landing page; the lookup
						// follows the refresh URL instead.
						String redirectedURLFromHtml = getMetaRefreshUrl(captivePageSource);
						if (redirectedURLFromHtml == null) //we get to the lading page
						{
							ConnectionLog.info(ownerName, displayName, "captive page url :  " , probeURL);
							fhisAccumulator.addLeafAccumulator(new LeafAccumulator("probeURL", probeURL));

							ConnectionLog.debug(ownerName, displayName, "captive page source :  " , captivePageSource);
							fhisAccumulator.addLeafAccumulator(new LeafAccumulator("captivePageSource", captivePageSource));
							
							processLandingPage(captivePageSource); // process fhis login,
							return;
							
						} else { //otherwise, updated the lastURL to redirectedURLFromHtml and continue the lookup
							handleMetaRefresh(redirectedURLFromHtml);
							// Meta refreshes increase redirectCount, so they count toward the
							// limit together with 302 responses.
							if (!lookupFailed)
							{
								continueLookup(lastUrl);
							}
							return;
						}
					}
				}
				else if (statusCode == 302) {
					
					//handle redirect to get to the captive page
					handleRedirect(r);
					// No further request is sent once handleRedirect has posted a failure.
					if (!lookupFailed)
					{
						continueLookup(lastUrl);
					}
					return;
				}
	
				else {
					
					//redirect failure
					ConnectionLog.error(ownerName, displayName, "FHIS failure: HTTP code = " , statusCode);
					addErrorTrace(String.valueOf(r.getResponseCode()), r.getResponseBody());
					notifyLookupFailure(17402);
					return;
				}
			}

		});
	}

	private void handleMetaRefresh(String metaUrlText)
	{
		ConnectionLog.info(ownerName, displayName, "Found MetaRefresh URL:", metaUrlText);
		redirectCount++;
		if (redirectCount > 6)
		{
			ConnectionLog.info(ownerName, displayName,"FHIS failure, redirect count exceeded!!!");
			notifyLookupFailure(17502);
			return;
		}
		lastUrl = resolveUrl(metaUrlText);
	}

	private void recordActionRequest(String req_resp)
	{
		// The index has to be incremented after every write to keep the keys unique.
		actionsQueue.addLeafAccumulator(new LeafAccumulator(queueIndexKey + queueIndex, req_resp));
		queueIndex++;
	}

	/**
	 * Posts a lookup failed event and adds detailed data about the cause of the failure
	 * 
	 * @param errorCode
	 *            The failure code.
	 */
	private void notifyLookupFailure(int errorCode)
	{
		lookupFailed = true;
		// The connection status detail is always "0" for lookup failures.
		addAuthenticationResult(errorCode, "0");
		
		StateMachineEvent evt = new LookupFailedEvt(errorCode);
		evt.setAccumulator(fhisAccumulator);
		super.postEvent(evt);
	}

	/*
	 * Captive Portal Login methods
	 */
	/**
	 * Finds all the meta HTML tags in an HTML document
	 * 
	 * @param content
	 *            The HTML document
	 * @return A list of meta HTML tags
	 */
	ArrayList<String> findMetaTags(String content)
	{
		ArrayList<String> result = new ArrayList<String>();
		// Searching the lowercased copy finds "<META" in any case, while the substring keeps the
		// original text; both strings have the same indices for ASCII markup.
		String lwcContent = content.toLowerCase();
		String commonTagEyeCatcher = "<meta";
		String tag;
	
		int count = 0;
		while (true)
		{
			count = lwcContent.indexOf(commonTagEyeCatcher, count);
			if (count == -1) break;
	
			int endTagPos = lwcContent.indexOf(">", count);
			// A "<meta" with no closing '>' is skipped.
			if (endTagPos != -1)
			{
				tag = content.substring(count, endTagPos + 1);
				ConnectionLog.info(ownerName, displayName,"element: " + tag);
				result.add(tag);
			}
			// The search moves past this match so the next "<meta" is found and the loop cannot
			// repeat.
			count++;
		}
		return result;
	}
	/**
	 * Read META data in HTML to look for REFRESH. Does not process META Cache-Control.
	 * 
	 * @param content
	 *            A string containing HTML content
	 * @return the META REFRESH URL if there is one or null if none is found
	 */
	public String getMetaRefreshUrl(String content)
	{
		if (content != null)
		{
			ArrayList<String> tagList = findMetaTags(content);
			for (String tag : tagList)
			{
				String refreshURL = getUrl(tag);
				if (refreshURL != null)
				{
					return refreshURL;
				}
			}
		}
		return null;
	}
	
	/**
	 * Retrieves the URL from a meta tag where one is defined. The tag has to refer to a refresh.
	 * 
	 * @param tag
	 *            The TAG to search
	 * @return The URL contained in the tag.
	 */
	public String getUrl(String tag)
	{
		String lwcTag = tag.toLowerCase();
		// Any tag containing all three words qualifies, wherever they appear in the tag.
		if (lwcTag.contains("http-equiv") && lwcTag.contains("refresh") && lwcTag.contains("content"))
		{
			int urlStart = lwcTag.indexOf("url=");
	
			if (urlStart != -1)
			{
				// Looks for the closing quote after "url=". For content="0; url=/x" this gives
				// "/x".
				int urlEnd = lwcTag.indexOf("\"", urlStart);
	
				/*
				 * Without a closing double quote the URL ends at the closing '>' of the tag, e.g.
				 * "8; URL='https://hotspot.example/login/redirect'"
				 */
				if (urlEnd == -1)
				{
					urlEnd = lwcTag.indexOf(">", urlStart);
				}
	
				if (urlEnd != -1)
				{
					// "URL=" and "url=" have the same length, so the offset found in the
					// lowercased tag also works on the original tag. A URL in single quotes loses
					// them.
					return tag.substring(urlStart + "URL=".length(), urlEnd).replaceAll("^'(.*)'$", "$1");
				}
			}
		}
		return null;
	}

	/*
	 * State methods
	 */
	@Override
	public void onEnter(){

		super.onEnter();

		// The redirect count and the queue are reset on each entry so that earlier lookups do not
		// carry over.
		redirectCount = 0;
		lookupFailed = false;
		lastUrl = super.getLookUpUrl();
		fhisAccumulator = super.getFhisAccumulator();
		actionsQueue = null; // the create and add for the queue will be done at the first write
		
		// If the payload is not a LookupPayload, ssid and bssid keep their values from the
		// previous entry.
		if(super.getPayload() instanceof LookupPayload) {
			LookupPayload pl = (LookupPayload)super.getPayload();
			ssid = pl.getSsid();
			bssid = pl.getBssid();
		} 

		FhisDbHelper instance = FhisDbHelper.getInstance(appContext);
		fhisData = instance.getFhisData(ssid);
		hasFhisData = false;
		if(fhisData != null) {
		
			hasFhisData = true;
			fhisAccumulator.addLeafAccumulator(new LeafAccumulator("fhisconfig", ((FhisData)fhisData).getRawData()));
		}
		// The lookup starts before the webview receivers subscribe, so events posted in between
		// would be missed.
		startLookup((LookupPayload)super.getPayload());
		EventCenter.getInstance().subscribe(OMFhisWebViewStatusEvent.class, statusReceiver);
		EventCenter.getInstance().subscribe(OMFhisWebViewReqRespEvent.class, reqRespReceiver);
	}

	@Override
	public void onExit() {

		super.onExit();
		// The receivers are unsubscribed on both exit and timeout, because a timeout may happen
		// without an exit.
		EventCenter.getInstance().unsubscribe(statusReceiver);
		EventCenter.getInstance().unsubscribe(reqRespReceiver);
	}
	
	@Override
	public void onTimeout()
	{
		super.onTimeout();
		ConnectionLog.info(ownerName, displayName,"Timeout during lookup state");
		EventCenter.getInstance().unsubscribe(statusReceiver);
		EventCenter.getInstance().unsubscribe(reqRespReceiver);
		
		// A timeout is reported as a lookup failure with code 22010.
		notifyLookupFailure(22010);
	}
	
	private class StatusReceiver extends OMEventReceiver<OMFhisWebViewStatusEvent>{

		/**
		 * Receives the error code of the webview and posts a TestAmIOn request with it.
		 */
		@Override
		public void onEvent(OMFhisWebViewStatusEvent event)
		{
			ConnectionLog.info(ownerName, displayName,"receive OMFhisWebViewStatusEvent");
			
			int errorCode = event.getErrorCode();
			// The webview's error code is passed on unchanged to the AmIOn test.
			postTestAmIOn(errorCode);
		}
		
	}
	
	private class ReqRespReceiver extends OMEventReceiver<OMFhisWebViewReqRespEvent>{

		@Override
		public void onEvent(OMFhisWebViewReqRespEvent event)
		{
			ConnectionLog.info(ownerName, displayName,"receive OMFhisWebViewReqRespEvent");
			String req_resp = event.getReqResp();
			// The queue is created lazily, so it is attached to the FHIS accumulator only if the
			// webview reports at least one request.
			if (actionsQueue == null) //first write
			{
				actionsQueue = new CompositeAccumulator("fhisActionsQueue");
				queueIndex = 1;
				fhisAccumulator.addAccumulator(actionsQueue);
			}
			recordActionRequest(req_resp);
		}
		
	}


}
