/*
 * Runs activation from profile credentials: it passes the stored credentials and the activation
 * server URL from Config to the shared ActivationManager, which reports back through the given
 * Handler.
 */
package com.fendatro.smartconnect.activation;

import android.content.Context;
import android.os.Handler;

import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.profile.ProfileCredentials;
import com.sollevel.data.Config;
import com.sollevel.util.Logger;

/**
 * Activator to activate user using profile credentials
 *
 */
class CredentialActivator implements Activator {
	
	private final  ProfileCredentials credentials;
	private final  Context		      context;
	private final  ActivationManager  activationManager;

	CredentialActivator(ProfileCredentials credentials) 
	              throws SMCException{
		this.credentials = credentials;
	    context          = SolleVel.getApplicationContext(); 
	    activationManager = ActivationManager.getInstance(context);	
		
	}

	@Override
	public boolean activate(Handler handler) {
		Logger.verbose("SMCCredentialActivation", "Starting credential activation");
		
		
		// The server URL is read from Config on each call, not at construction. Returning true
		// only means the request was handed to the manager; its results come through the Handler.
		Config     config = Config.getInstance(context); 		
		activationManager.startCredentialActivation(config.getSdkActivationServerURL(),
													credentials, handler);
		return true;
				
	}
	

}
