/*
 * Checks whether the user is authorized after the application itself brings up a Wi-Fi connection,
 * and acts on the answer. A process-wide singleton subscribes to connectivity events. An ONLINE
 * event on wifi for a client-initiated connection triggers doAuthorization, which checks
 * activation and credentials, builds a URL from the profile id and NAI, and sends an HTTP request.
 * That request's callback parses an XML AuthorizationResponse. An authorized answer may ask for a
 * profile switch, which registers for provisioning notifications and starts ProvisionManager; a
 * rejection notifies the listener and disconnects on an iPass network. resetState unregisters
 * notifications and clears the provision fields.
 */
package com.sollevel.update;

import android.content.Context;

import app.resources.StringRes;

import app.event.EventCenter;
import app.handler.ServiceEventHandler;
import app.net.HttpCallback;
import app.net.OMHttpRequest;
import app.net.OMHttpClient;
import app.network2.NetworkService;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.ActivationMode;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.AuthorizationResponse;
import com.sollevel.data.Config;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.update.ProvisionManager.ProvisionOperationState;
import com.sollevel.update.ProvisionManager.ProvisionResult;
import com.sollevel.update.ProvisionManager.ProvisionStatus;
import com.sollevel.util.Constants;
import com.sollevel.util.CredentialUtil;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AuthorizationManager extends ProvisionCallbackBase
{
	/**
	 * Starts as Pending and is changed only by parsed responses; resetState does not touch it, so
	 * it keeps the last outcome across connections.
	 */
	public enum AuthorizationResult { Pending, Rejected, Authorized, AuthorizedSwitchProfile }

    private Context context = null;
	private ProvisionResult provisionResult = ProvisionResult.NONE;
	private ProvisionOperationState provisionState = ProvisionOperationState.NONE;
	private AuthorizationResult authorizationResult = AuthorizationResult.Pending;

    /**
     * Created lazily by either getInstance; the Context from the first call is kept, and later
     * Context arguments are ignored.
     */
    private static AuthorizationManager instance = null;
    /**
     * Replaced on every call of the two-argument getInstance, even when the instance already
     * exists; it is used only on rejection.
     */
    private static ServiceEventHandler listener = null;
	
	private AuthorizationManager(Context context)
	{
		Logger.i("OM.AuthorizationManager", String.format("Authorizationmanager instance %d", hashCode()));
		this.context = context;
	    // Construction only happens through getInstance when no instance exists, so this receiver
	    // is subscribed once per instance.
	    EventCenter.getInstance().subscribe(OMConnectivityEvent.class, new ConnectionEventReceiver());
	}

	public static AuthorizationManager getInstance(Context context)
	{
		if(instance == null)
			instance = new AuthorizationManager(context);

		return instance;
	}

    public static AuthorizationManager getInstance(Context context, ServiceEventHandler obj)
    {
        if(instance == null)
            instance = new AuthorizationManager(context);

        listener = obj;

        return instance;
    }

	private class ConnectionEventReceiver extends OMEventReceiver<OMConnectivityEvent>
	{
		@Override
		public void onEvent(OMConnectivityEvent e)
		{
			if(null == e)
				return;
			
	        onConnectionEvent(e);
		}
	}
	
	protected void doAuthorization()
	{
		// Check prerequisites
		if(!checkPrerequisites())
		{
			Logger.e("OM.AuthorizationManager", "prerequisites not met. Will check user authorization on next connection.");
			return;
		}
		
		// The NAI and profile id are read fresh on each authorization attempt.
		String nai = getNai();
		String profileId = Config.getInstance(context).getProfileID();
		
		if(profileId == null)
		{
		    Logger.e("OM.AuthorizationManager", "profile id is null");
		    return;
		}
		
		String url = null;
		try
		{
			url = getAuthorizationUrl(profileId, nai);
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.e("OM.AuthorizationManager", "error formatting URL parameters");
			e.printStackTrace();
			return;
		}
		
		// URL and response logging are turned off; the URL built above carries the NAI as the
		// username.
		AuthorizationRequest request = new AuthorizationRequest(Constants.appName);
		request.getHttpClient().setLogResponseData(false);
		request.getHttpClient().setLogUrl(false);
		// The result arrives later in AuthorizationRequest.httpInterfaceCallback, not as a return
		// value.
		request.sendHttpRequest(url, 0, null);
	}

	public AuthorizationResult getAuthorizationResult()
	{
		return authorizationResult;
	}

	protected String getAuthorizationUrl(String profileId, String nai) throws UnsupportedEncodingException
	{
		// Both values are URL-encoded as UTF-8 and appended directly to the configured
		// authorization URL, e.g. profile id 12 and NAI a@b give
		// ?profileid=12&username=a%40b&targetplatform=Android&targetclass= followed by the target
		// class string.
		String parameters = String.format("?profileid=%s&username=%s&targetplatform=Android&targetclass=%s",
				URLEncoder.encode(profileId, "UTF-8"),
				URLEncoder.encode(nai, "UTF-8"),
				context.getString(StringRes.target_class));

		return Config.getInstance(context).getAuthorizationUrl() + parameters;
	}
	
	public void onConnectionEvent(OMConnectivityEvent e)
	{
            switch(e.getConnectionState())
            {
            case ONLINE:
                // if we're connected to wifi and the connection was explicitly created by the application, then authorize the user
                if (e.getNetworkType().equals("wifi"))
                {
                    if(ConnectionManagerSM.getInstance(context).isClientInitiatedConnection())
                        doAuthorization();
                    else
                        Logger.d("OM.AuthorizationManager", "Inherited connection - skipped user authorization check");
                }
                break;
            case DISCONNECTED:
                if (e.getNetworkType().equals("wifi"))
                    resetState();
                break;
            default:
                break;
            }
	}
	
	private boolean checkPrerequisites()
	{
	    // verify the application has been activated
		if(ApplicationPrefs.getInstance(context).getAppActivatedState() == 0)
        {
	        Logger.e("OM.AuthorizationManager", "application not activated");
	        return false;
	    }

		// verify the user account info is set
        if(!CredentialUtil.areCredentialsSet(context))
        {
		    Logger.e("OM.AuthorizationManager", "account information missing");
            return false;
        }
		
	    return true;
	}

	private void disconnectActiveNetwork()
	{
		ConnectionManagerSM connMgr = ConnectionManagerSM.getInstance(context);
		NetworkService ns = NetworkService.getInstance(context);
		WiFiNetwork activenetwork = ns.getActiveNetwork();
		// Disconnect is issued only when NetworkService reports an active network, and the
		// Rejected result is passed along with it.
		if (activenetwork != null) {
			Logger.i("OM.AuthorizationManager", "disconnecting from network " + activenetwork.ssid);
            connMgr.disconnect(ConnectionManagerSM.Action.NONE, true, AuthorizationResult.Rejected);

		}
        else {
            Logger.e("OM.AuthorizationManager", "network is null, will not call disconnect");
        }
	}
	
	private class AuthorizationRequest implements HttpCallback
	{
	    OMHttpClient httpClient = null;
	    
        public AuthorizationRequest(String userAgent)
        {
            httpClient = new OMHttpClient(this, userAgent);
        }
        
        public OMHttpClient getHttpClient()
        {
            return httpClient;
        }
        
        public void sendHttpRequest(String url, int method, String payload)
        {

            httpClient.sendHttpRequest(url, method, payload);
            
        }
        @Override
        public void httpInterfaceCallback(OMHttpRequest httpRequest)
	    {
	        // Locking on the request object serializes callbacks for this request only, not across
	        // requests.
	        synchronized (this)
	        {
	            int statusCode = httpClient.getStatusCode();
	            
	            // handle response
	            switch(statusCode)
	            {
	            case 200:
	                // parse response
	                Logger.i("OM.AuthorizationManager", "processing authorization resposne stream");
	                parseAuthorizationResponse(httpClient.getResponseData());
	                break;
	            case 401:
	                Logger.i("OM.AuthorizationManager", "not authorized");
	                resetState();
	                break;
                // 403 leaves all state untouched, unlike 401, 404 and other codes, which call
                // resetState.
                case 403:
                    break;
	            case 404:
	                Logger.i("OM.AuthorizationManager", "not found");
	                resetState();
	                break;
	            default:
	                // http error
	                Logger.e("OM.AuthorizationManager", "http error code " + statusCode);
	                resetState();
	                break;
	            }
	        }
        }
	}
	
	private void parseAuthorizationResponse(String responseXml)
	{
		InputStream inputStream = null;
		AuthorizationResponse response = new AuthorizationResponse();

		try
		{
			// getBytes uses the platform default charset. A parse failure is logged and the
			// response dropped, leaving authorizationResult unchanged.
			inputStream = new ByteArrayInputStream(responseXml.getBytes());
			response.readXML(inputStream);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Logger.e("OM.AuthorizationManager", "Error parsing authorizationResponse");
			return;
		}
		finally
		{
			closeStream(inputStream);
		}

		Logger.i("OM.AuthorizationManager",response.toString());
		handleAuthorizationResponse(response);
	}
	
	private void closeStream(InputStream stream)
	{
		try
		{
			if(stream != null)
				stream.close();
		}
		catch(IOException e)
		{
			Logger.e("OM.AuthorizationManager", "IOException: ", e.getMessage());
		}
	}
	
	private void handleAuthorizationResponse(AuthorizationResponse response)
	{
		if(response.isAuthorized() == true)
			handleAuthorized(response);
		else
			handleRejection(response);		
	}
	
	private void handleAuthorized(AuthorizationResponse response)
	{
		// check whether the response asks for a profile switch
		Logger.i("OM.AuthorizationManager", "authorization success, checking for profile switch");
		// Authorized is set first and upgraded only for the action "switch" in any case. No action
		// leaves notifications as they are, while any other action calls resetState.
		setAuthorizationResult(AuthorizationResult.Authorized);

		String action = response.getAction();
		
		if(StringUtils.isNullOrEmpty(action))
		{
			Logger.i("OM.AuthorizationManager", "profile switch not required");
		}
		else if(action.equalsIgnoreCase("switch"))
		{
			setAuthorizationResult(AuthorizationResult.AuthorizedSwitchProfile);
			handleProfileSwitch(response.getProfileId(), response.getPin());						
		}
		else
		{
			Logger.i("OM.AuthorizationManager", "profile switch not required - authorization complete");
			resetState();
		}
	}

	private void setAuthorizationResult(AuthorizationResult result)
	{
		authorizationResult = result;
	}

	private void handleRejection(AuthorizationResponse response)
	{
		String action = response.getAction();
		
		Logger.i("OM.AuthorizationManager", "authorization rejected with action ", action);
		setAuthorizationResult(AuthorizationResult.Rejected);
		
		// Only on an iPass network does a rejection notify the listener and disconnect; elsewhere
		// it just records Rejected.
		if(ConnectionManagerSM.getInstance(context).isConnectedToiPassNetwork())
		{
			if(listener!=null)
            {
                listener.handleDeactivated();
            }
			disconnectActiveNetwork();
		}
	}
	
	private void handleProfileSwitch(String profileId, String pin)
	{
		Logger.i("OM.AuthorizationManager", String.format("profile switch: new ProfileId=%s, Pin=%s", profileId, StringUtils.isNullOrEmpty(pin)? "empty" : "not empty"));

		// Notifications are registered before switchProfile so ProvisionManager's events for this
		// switch reach onProvisionCallback; paths that end the switch early call resetState to
		// unregister.
		registerProvisionNotifications();
		switchProfile(profileId, pin);
	}
	
	protected void switchProfile(String profileId, String pin)
	{
		// check if the new profile is different from the current profile
		Config config = Config.getInstance(context);
		// The comparison ignores case, e.g. ABC and abc count as the same profile, and nothing is
		// provisioned.
		if(config.getProfileID().compareToIgnoreCase(profileId) == 0)
		{
			Logger.i("OM.AuthorizationManager", "not switching profile - current profile and configured profile are same");
			resetState();
			return;
		}
		
		try
		{
		    // IN_PROGRESS and unlisted statuses leave notifications registered for
		    // onProvisionCallback to finish the switch; BUSY and NOT_POSSIBLE reset at once.
		    ProvisionStatus status = ProvisionManager.getInstance(context).doProvision(profileId, pin, null, config.isTestProfile(), null, false, ActivationMode.NONE);
		    
		    if(status == ProvisionStatus.STATUS_PROVISION_IN_PROGRESS)
		    {
		    	Logger.i("OM.AuthorizationManager", "provisioning in progress");
		    }
		    else if(status == ProvisionStatus.STATUS_BUSY)
		    {
		    	Logger.i("OM.AuthorizationManager", "a provisioning is already in progress");
				resetState();
		    }
		    else if(status == ProvisionStatus.STATUS_NOT_POSSIBLE)
		    {
		    	Logger.e("OM.AuthorizationManager", "provisioning failed - " + status);
				resetState();
		    }
		    else
		    {
		    	Logger.i("OM.AuthorizationManager", "provisioning status - " + status);
		    }
		}
		catch(Exception e)
		{
			// An exception leaves notifications registered and the fields unchanged; the next
			// client-initiated wifi connection runs authorization again.
			Logger.e("OM.AuthorizationManager", "error downloading profile, will try on next connection");
			e.printStackTrace();
		}
	}
	
	@Override
	public void onProvisionCallback(OMProvisionEvent p)
	{
		provisionState = p.getOperationState();
		provisionResult = p.getResult();
		
		// Only PROVISION_COMPLETED ends the switch: whatever the result, it is logged and
		// resetState unregisters. Other states only update the two fields.
		if(provisionState == ProvisionOperationState.PROVISION_COMPLETED)
		{
			switch(provisionResult)
			{
			case SUCCESS: // provisioning succeeded
				Logger.i("OM.AuthorizationManager", "profile replaced successfully");
				break;
			case SERVER_ERROR:
				Logger.i("OM.AuthorizationManager", "server error");
				break;
			case NO_INTERNET_CONNECTION:
				Logger.i("OM.AuthorizationManager", "no internet connection");
				break;
			case INVALID_PROFILEID:
			case INVALID_PROFILE_MODE:
			case INVALID_PIN:
				Logger.e("OM.AuthorizationManager", "error - invalid profileid/pin");
				break;
			default:
				Logger.e("OM.AuthorizationManager", "unknown error - ", provisionResult);
				break;
			}
						

			resetState();
		}
		else if(provisionState == ProvisionOperationState.DOWNLOADED_RESOURCES)
		{
			Logger.i("OM.AuthorizationManager", "downloading profile");
		}
		
		// For the completed event, the base class runs after resetState, so notifications are
		// already unregistered by then.
		super.onProvisionCallback(p);
	}

	private void registerProvisionNotifications()
	{
		provisionReceiver.register(this);
        Logger.i("OM.AuthorizationManager", "registered ProvisionManager notifications");
	}

	private void resetState()
	{
		unregisterProvisionNotifications();
		provisionState = ProvisionOperationState.NONE;
		provisionResult = ProvisionResult.NONE;
	}

	private void unregisterProvisionNotifications()
	{
    	provisionReceiver.unregister();	
        Logger.i("OM.AuthorizationManager", "unregistered ProvisionManager notifications");
	}

	private String getNai()
	{
		return CredentialUtil.getFormattedNai(context);
	}	
}
