/*
 * Keeps at most one AuthService per authentication method for the process, building and
 * initializing it on first request and uninitializing all of them on close. getAuthenticator and
 * closeAuthenticators both run under the map's lock. After a close, the next request builds a
 * fresh instance.
 */
package com.sollevel.conn;

import android.content.Context;

import com.sollevel.auth.AuthService;
import com.sollevel.auth.cg.CGAuthenticator;
import com.sollevel.auth.ixvirio.DSAuthenticator;
import com.sollevel.auth.fhis.FHISAuthenticator;
import com.sollevel.auth.fhis2.FHIS2Authenticator;
import com.sollevel.auth.flt1.FLT1Authenticator;
import com.sollevel.auth.flt2.FLT2Authenticator;
import com.sollevel.auth.gcauth.GCAuthenticator;
import com.sollevel.auth.gis.GisAuthenticator;
import com.sollevel.auth.prp.PRP1Authenticator;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.jsonlog.JsonLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Factory for authenticator services.
 *
 */
public class AuthenticatorFactory {
	/**
	 * Cache of one authenticator per method. getAuthenticator and
	 * closeAuthenticators lock this map.
	 */
	private static Map<EnumAuthenticationMethod, AuthService> authenticators = new HashMap<EnumAuthenticationMethod, AuthService>();

	/**
	 * Uninitialize the authenticator.
	 *
     * This method is called by closeAuthenticators().
     *
	 * @param type the authentication method.
	 */
	private static void closeAuthenticator(
			EnumAuthenticationMethod type) {
		// Expects the caller to hold the map lock; a missing entry is skipped.
		AuthService authenticator = authenticators.get(type);
		if (authenticator != null) {
			authenticator.uninitialize();
			JsonLog.ConnectionLog.i("OM.AuthenticatorFactory", String.format("closed %s authenticator", type));
		}

	}

	/**
	 * Uninitialize all the authenticators and clear the map.
	 */
	public static void closeAuthenticators() {
		synchronized (authenticators) {
		Set<EnumAuthenticationMethod> keys = authenticators.keySet();
		Iterator<EnumAuthenticationMethod> iter = keys.iterator();
		while (iter.hasNext()) {
			EnumAuthenticationMethod type = iter.next();
			// Every cached authenticator is uninitialized before clear() drops the map, so none
			// stays initialized without an entry.
			closeAuthenticator(type);
		}
		authenticators.clear();
		}
	}

	/**
	 * Get an authenticator defined as the authentication method.
	 *
	 * @param type the authenticaton method.
	 * @return the AuthService.
	 */
    public static AuthService getAuthenticator(EnumAuthenticationMethod type,
                                               Context appContext) {
    	synchronized (authenticators) {
    		// appContext is used only when an instance is first built; a cached instance is
    		// returned as it is.
    		AuthService authenticator = authenticators.get(type);
    		if (authenticator != null) {
    			return authenticator;
    		}

    		switch (type) {
    		case GC:
    			authenticator = new GCAuthenticator(appContext);
    			break;
    		case DS:
    			authenticator = new DSAuthenticator(appContext);
    			break;
    		case CG:
    			authenticator = new CGAuthenticator(appContext);
    			break;
    		case GIS:
    			authenticator = new GisAuthenticator(appContext);
    			break;
    		case FHIS:
    			authenticator = new FHISAuthenticator(appContext);
    			break;
                case FHIS2:
                        authenticator = new FHIS2Authenticator(appContext);
                        break;
    		case FLT2:
    			authenticator = new FLT2Authenticator(appContext);
    			break;
    		case FLT1:
    			authenticator = new FLT1Authenticator(appContext);
    			break;
    		case PRP1:
    			authenticator = new PRP1Authenticator(appContext);
    			break;
    		default:
                // Types without a case return null and leave no entry, so each later call for them
                // tries again.
                break;		// authenticator is null
    		}

    		// Stored and initialized while the lock is still held, so a concurrent caller for the
    		// same type waits and then receives this instance.
    		if (authenticator != null) {
    			authenticators.put(type, authenticator);
    			authenticator.initialize();
    		}
    		return authenticator;
    	}
    }

}
