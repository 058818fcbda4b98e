package com.fendatro.smartconnect.activation;

import android.os.Handler;
import android.os.Message;

import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.profile.ProfileCredentials;
import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.util.Logger;

/**
 * For activate the SmartConnect Product profile
 */
public final class Activation
{
	private final Activator activator;
	/**
	 * Static, so it reflects the most recently constructed Activation across all instances; it
	 * stays empty until a constructor has run.
	 */
	private static String activationType = "";

	private ActivationListener listener;

	/**
	 * Constructor for account activation
	 * @param credentials profile credentials used for the activation
	 * @throws SMCException
	 */
	public Activation(ProfileCredentials credentials)  throws SMCException {
		activator = new CredentialActivator(credentials);
		activationType = "email";

	}

	
	/**
	 * Returns type of activation based on the instance created
	 * @return the activation type
	 */
	public static String getActivationType() {
		return activationType;
	}

	
	
	/**
	 * Method to activate user 
	 * @throws SMCException
	 *
	 */
	public void activate(ActivationListener listener)  throws SMCException {
		Logger.info("SMCActivation", "starting activation");
		// The activator is assigned in the constructor, so in practice only a null listener
		// triggers this exception.
		if(listener == null || activator == null) {
			throw new SMCException("Invaild Activation listener/constructor");
		}
		
		// The listener is kept on the instance so the handler can report back to it; calling
		// activate again replaces the listener for later messages.
		this.listener = listener;
		ActivationHandler handler =  new ActivationHandler(); 
				
		// The boolean result is ignored, so this method only throws for a bad listener.
		activator.activate(handler);
		
	}
	
	/** Activation handler to handle various event from Activation process */
	private class ActivationHandler extends Handler {	
		
		public ActivationHandler() {
			
		}
		
		/**
		 * Method to handle message from Activation process */
		@Override
		public void handleMessage(Message inputMessage) {
			
			// Codes 1 to 3 are treated as progress, 4 as success, and 6 is only logged. 201 and
			// the listed negative and 2xx codes go to onFail with obj cast to String, so obj must
			// be a String or null. Unlisted codes are dropped silently.
			switch (inputMessage.what) {
			case 1:
			case 2:
			case 3:	
				listener.onPostProgress();
				break;

			case 4:
				Logger.info("SMCActivation", "Activation is completed");
				listener.onSuccess();
				break;

			case 6:
				ActivationLog.collectLog("SUCCESS");
				break;

			case 201:
				// A suspended user is logged separately from other failures but still reported
				// through onFail.
				ActivationLog.collectLog("USER_SUSPENDED");
				listener.onFail(inputMessage.what, (String)inputMessage.obj);
				break;
				
			case -2:
			case -1:
			case 202:
			case 203:
			case 204:
			case 205:
			case 206:
			case 207:
			case 208:
			case 209:
			case 210:
			case 211:
				ActivationLog.collectLog("FAIL");
				listener.onFail(inputMessage.what, (String)inputMessage.obj);
				break;
			default:
				break;
			}
		}
	}
	public interface ActivationListener {
		/** Callback to handle the progress event. e.g. Step 1 in progress. 
		 * 
		 */
		public void onPostProgress();
		
		/** Callback to send the success */
		public void onSuccess();

		/** Callback to handle the fail event.
		 * 
		 */
		public void onFail(int errorCode, String errorMsg);
		

	}


	
	
}
