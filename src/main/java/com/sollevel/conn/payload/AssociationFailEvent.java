/*
 * Connection payload that records why joining a network failed and turns that reason into a
 * numeric failure code.
 */
package com.sollevel.conn.payload;

import com.sollevel.conn.Connection;
import com.sollevel.constants.EnumAssociationFailReason;
import com.sollevel.constants.EnumConnectionMode;

public class AssociationFailEvent extends ConnectionEvent {
	
	/**
	 * The three-argument constructor leaves both flags false, so an EAP authentication failure
	 * then maps to 21001.
	 */
	private boolean credFromApi = false;
	private boolean hasCredentials = false;
	protected final EnumAssociationFailReason associationFailReason;


	public AssociationFailEvent(EnumAssociationFailReason reason, EnumConnectionMode connectionMode, Connection ea) 
	{
        super(connectionMode, ea);
        this.associationFailReason = reason;
	}
	
	public AssociationFailEvent(EnumAssociationFailReason reason, EnumConnectionMode connectionMode, Connection ea,boolean credFromApi_,boolean hasCredential) 
	{
        super(connectionMode, ea);
        this.associationFailReason = reason; 
        this.credFromApi = credFromApi_;
        this.hasCredentials = hasCredential;
	}
	
	public boolean IsCredFromApi() { return credFromApi; }
	
    public EnumAssociationFailReason getAssociationFailureReason()
    {
    	return associationFailReason;
    }
    
    /**
     * Starts from 19001, which is returned for any reason not listed. For
     * EAP_AUTHENTICATION_FAILURE, the result is 21505 only when credentials exist and did not come
     * from the API: credFromApi=false with hasCredentials=true gives 21505, while credFromApi=true
     * gives 21001. A null reason throws NullPointerException at the switch.
     */
    public int getFailureCode() {
		int assocFailureCode = 19001;
		switch(associationFailReason) {
			case FAILED_TO_OBTAIN_IP:
				assocFailureCode = 19002; 
				break;
			
			case EAP_AUTHENTICATION_FAILURE:
				assocFailureCode = credFromApi || !hasCredentials ?
					21001 : 21505;
				break;
			
			case EAP_CERTIFICATE_FAILURE:
				assocFailureCode = 21002;
				break;
				
			default:
				break;
		}
		return assocFailureCode;
	}
    
}
