/*
 * Listens for connection progress and auth-check events and starts short-lived threads that create
 * or upload SQM records through the FHIS, false positive, auth check, ACA and ISEEL helpers.
 * getInstance keeps one shared helper. initReceiver subscribes both receivers, and uninitReceiver
 * removes the progress receiver. Only WIFI progress events are handled: failure states may create
 * FHIS and false positive records, CONNECTED may create an FHIS record and uploads pending
 * records, and LOGIN_SUCCESS and DISCONNECTED set and clear the auth flag that CONNECTED reads.
 * Each record action runs on its own thread, so the event callback returns without waiting for
 * file or network work.
 */
package com.sollevel.sqm;

import android.content.Context;

import accumulator.CompositeAccumulator;
import app.event.EventCenter;
import com.sollevel.aca.OMAcaMigrationRecordingEvent;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.Config;
import com.sollevel.data.UserPreferences;
import com.sollevel.events.OMAuthCheckedEvent;
import com.sollevel.events.OMConnectionAnalyticsEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.Logger;
import com.sollevel.util.NamedThread;

/**
 * Responsible for creating the SQM Records and sending them to the Diagnostics server.
 *  EnumAction               Does
 * CREATE                  Create an SQM Record and write it to the SQM log file
 * UPLOAD                  Send the pending SQM records to the diagnostics server.
 */
public class SQMHelper {
	private static String    TAG = "OM.SQMHelper";
    private Context          context;
    /**
     * Set on LOGIN_SUCCESS and cleared on DISCONNECTED. On CONNECTED it decides whether a GIS
     * connection records a passed auth check.
     */
    private boolean          authCheckPassed;
    /**
     * Stops the progress receiver from being subscribed twice; the auth-check receiver is instead
     * replaced on every initReceiver call.
     */
    private boolean          receiverRegistered = false;
    private ConnectionProgressReceiver progressReceiver;
    private AuthCheckedReceiver authCheckReceiver;
    private static SQMHelper instance;
    /**
     * Static, so repeated registerAcaMigrationListener calls replace the one subscribed listener
     * rather than adding more.
     */
    private static ACAMigrationRecordingListener acaMigrationListener;
    enum EnumAction { 
        CREATE,
        UPLOAD,	
    }

    private SQMHelper(Context c) {
        context = c;
    }

    /**
     * Created lazily without locking; the Context from the first call is kept.
     */
    public static SQMHelper getInstance(Context c) {
        if (instance == null) {
            instance = new SQMHelper(c);
        }
        return instance;
    }

    /**
     * Any earlier listener is unsubscribed first, so only the listener for the latest Context
     * receives migration recording events.
     */
    public static void registerAcaMigrationListener(Context context) {
    	if (acaMigrationListener != null) {
    		EventCenter.getInstance().unsubscribe(acaMigrationListener);
    	}
    	acaMigrationListener = new ACAMigrationRecordingListener(context);
    	EventCenter.getInstance().subscribe(OMAcaMigrationRecordingEvent.class,
    									 acaMigrationListener);
    }
    
    public enum SQMRecordType { 
        CANCEL,
        SUCCESS,
        FAILURE,
        STOP,
    }
	
	public void initReceiver() {
	    subscribeAuthChecked();
	    if (!receiverRegistered) {
            progressReceiver = new ConnectionProgressReceiver();
            EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, progressReceiver);
            receiverRegistered = true;
        } else
            Logger.e(TAG, "Receiver is already registered");
	    
    }
	
    /**
     * Only the progress receiver is removed; the auth-check receiver stays subscribed.
     */
    public void uninitReceiver() {
        if (receiverRegistered) {
            EventCenter.getInstance().unsubscribe(progressReceiver);
            progressReceiver = null;
            receiverRegistered = false;
        }
    }
	

	private class ConnectionProgressReceiver extends OMEventReceiver<OMConnectionProgressEvent> {
		private void handleProgress(OMConnectionProgressEvent event) {
    		EnumConnectionStatus	con_status = event.getStatus();
    		EnumOMNetworkType 		type = event.getNetworkType();
    		EnumConnectionMode		conn_mode = event.getConnectionMode();
    		CompositeAccumulator	accum;
    		accum = event.getAccumulator();

    		// Events for other network types are ignored, so no records are created or uploaded
    		// for them.
    		if (type.equals(EnumOMNetworkType.WIFI)) {
    			WiFiNetwork 	net = (WiFiNetwork)event.getNetwork();

    			switch (con_status) {
    			case ASSOCIATION_FAILED:
    			case LOGIN_FAILED:
    			case IP_CONFIG_FAILED:
    			case CERTIFICATE_EXPIRED:
    			case AMION_FAILED:
    				// User probe connections produce no failure records.
    				if (net.isUserProbeEnabled()) {
                        Logger.i(TAG, "UserProbe connection found not creating SQM record");
                        return;
                    }
    				// Failure records are created for every connection mode except OS_CONN. A
    				// LOGIN_FAILED status creates them even in OS_CONN mode.
    				if (conn_mode != EnumConnectionMode.OS_CONN || con_status == EnumConnectionStatus.LOGIN_FAILED) {
    		    		// FHIS analytics and records apply only to non-exclusive FHIS networks.
    		    		// The analytics event is broadcast before the record thread starts.
    		    		if (net.getAccessType().equals(EnumAuthenticationMethod.FHIS) &&
    		    				!net.isExclusive()) {
    				    	OMConnectionAnalyticsEvent fhisEvent = new OMConnectionAnalyticsEvent(OMConnectionAnalyticsEvent.AnalyticType.FHIS, accum);
    				    	EventCenter.getInstance().broadcast(fhisEvent);
    		    			new FhisRecordTask(EnumAction.CREATE, accum , event.getCurrentSessionId()).start();
    		    		}
    		    		if (net.getSendFalsePositiveRecord()) {
    		    			new FalsePositiveRecordTask(EnumAction.CREATE, accum , event.getCurrentSessionId()).start();
    		    			// The flag is cleared once the task starts, so the network yields one
    		    			// false positive record until something sets the flag again.
    		    			net.setSendFalsePositiveRecord(false);
    		    		}
    				} else {
    					Logger.i(TAG, "Not creating SQM Records for " + con_status.toString() + " since connection mode is " + conn_mode.toString());
    				}
                    break;    				
    			case DISCONNECTED:
    				authCheckPassed = false;
    				break;
    			case CONNECTED:
	    			// Same FHIS rule as for failures, except that a CONNECTED event with status
	    			// code 14407 creates no FHIS record.
	    			if (net.getAccessType().equals(EnumAuthenticationMethod.FHIS)
                    && event.getStatusCode() != 14407
                    && !net.isExclusive()) {
                    	OMConnectionAnalyticsEvent fhisEvent = new OMConnectionAnalyticsEvent(OMConnectionAnalyticsEvent.AnalyticType.FHIS, accum);
				    	EventCenter.getInstance().broadcast(fhisEvent);
	    				new FhisRecordTask(EnumAction.CREATE, accum , event.getCurrentSessionId()).start();
	    			}
	    			
	    			// upload pending records on connect, regardless of user probe
                    new FhisRecordTask(EnumAction.UPLOAD, accum , event.getCurrentSessionId()).start();

                    new AcaMigrationRecordTask(EnumAction.UPLOAD, context).start();                    
	    			new FalsePositiveRecordTask(EnumAction.UPLOAD, accum , event.getCurrentSessionId()).start();
	    			
	    			// Auth check records are handled only when credential checking is enabled and
	    			// dynamic password auth is not available.
	    			if (Config.getInstance(context).isCheckCredEnabled()
	    			&& !UserPreferences.getInstance(context).canDoDynamicPasswordAuth()) {
	    			
			    		if (net.getAccessType().equals(EnumAuthenticationMethod.GIS) && authCheckPassed) {
			    			// The stored result is written only when it changes to AUTHENTICATED,
			    			// and only then does the CREATE task start, so repeated connects do
			    			// not repeat the record.
			    			if (!UserPreferences.getInstance(context).getAuthCheckResult().equals("AUTHENTICATED")) {
			    				UserPreferences.getInstance(context).setAuthCheckResult("AUTHENTICATED");
			    				new AuthCheckRecordTask(EnumAction.CREATE, context).start();
		    				}
		    			}
		    			// Uploads pending auth check records whether or not a new one was just
		    			// created.
		    			new AuthCheckRecordTask(EnumAction.UPLOAD, context).start();
	    			}
	    			
	    			new IseelDiagSenderTask(EnumAction.UPLOAD).start();
	                break;
    			case LOGIN_SUCCESS:
    				authCheckPassed = true;
    				break;
    				
    			default:
	    		break;
    			}
    		}
		}
		
		/**
		 * Any exception from handling is logged here, so it does not reach the event center.
		 */
		@Override
		public void onEvent(OMConnectionProgressEvent event) {
			try {
				handleProgress(event);
			} catch (Exception e) {
				Logger.e(TAG, e);
			}
		}
	}
	
    /**
     * Thread for one FHIS action. It uses the outer helper's Context and logs any exception the
     * helper throws.
     */
    private class FhisRecordTask extends NamedThread {
        final EnumAction action;
        final CompositeAccumulator accumulator;
        final String sessionId;
        
        public FhisRecordTask(EnumAction action, CompositeAccumulator accum, String sessionId){
            super("OM.FhisRecordCreator");
            this.action = action;
            this.accumulator = accum;
            this.sessionId = sessionId;
        }
        
        private void execute() {
            if (action == EnumAction.CREATE) {			
                FhisHelper.getInstance(context).createFhisRecord(accumulator, sessionId);
            } 
            else if(action == EnumAction.UPLOAD) {
            	FhisHelper.getInstance(context).sendFhisRecords();
            }
        }

        @Override
        public void run() {
            try {
                execute();
            } catch (Exception e) {
                Logger.e(TAG, e);
            }
        }
    }
    
    /**
     * Uses the Context passed by its caller rather than the outer helper's field.
     */
    private class AuthCheckRecordTask extends NamedThread {
    	final EnumAction action;
    	final Context context;
    	
    	public AuthCheckRecordTask(EnumAction action, Context context){
    		super("OM.AuthCheckRecordCreator");
    		this.action = action;
    		this.context = context;
    	}
    	
    	@Override
        public void run() {
    		if (action == EnumAction.CREATE) {			
    			SQMAuthCheckHelper.getInstance(context).createAuthCheckRecord();
    		} 
    		else if(action == EnumAction.UPLOAD) {
    			SQMAuthCheckHelper.getInstance(context).sendAuthCheckRecord();
    		}
    	}
    }
    
    /**
     * Only UPLOAD does anything; any other action is ignored.
     */
    private class IseelDiagSenderTask extends NamedThread {
        final EnumAction action;

        public IseelDiagSenderTask(EnumAction action){
            super("OM.ISEELDiagRecordSender");
            this.action = action;
        }
        
        @Override
        public void run() {
            if (action == EnumAction.UPLOAD) {
                IseelDiagHelper.getInstance(context).sendDiagRecords();
            }
        }
    }
    
    /**
     * Thread for one false positive action. It uses the outer helper's Context and logs any
     * exception the helper throws.
     */
    private class FalsePositiveRecordTask extends NamedThread {
        final EnumAction action;
        final CompositeAccumulator accumulator;
        final String sessionId;
        
        public FalsePositiveRecordTask(EnumAction action, CompositeAccumulator accum, String sessionId){
            super("OM.FPRecordCreator");
            this.action = action;
            this.accumulator = accum;
            this.sessionId = sessionId;
        }
        
        private void execute() {
            if (action == EnumAction.CREATE) {          
                FalsePositiveHelper.getInstance(context).createFalsePositiveRecord(accumulator, sessionId);
            } 
            else if(action == EnumAction.UPLOAD) {
                FalsePositiveHelper.getInstance(context).sendFalsePositiveRecords();
            }
        }

        @Override
        public void run() {
            try {
                execute();
            } catch (Exception e) {
                Logger.e(TAG, e);
            }
        }
    }
    
    /**
     * Drops any earlier auth-check receiver before subscribing a new one, so calling initReceiver
     * again still leaves one subscription.
     */
    void subscribeAuthChecked() {
        if (authCheckReceiver != null)
            EventCenter.getInstance().unsubscribe(authCheckReceiver);
        authCheckReceiver = new AuthCheckedReceiver();
        EventCenter.getInstance().subscribe(OMAuthCheckedEvent.class , this.authCheckReceiver);
    }
    
    /**
     * Each auth-checked event starts a CREATE auth check record task.
     */
    private class AuthCheckedReceiver extends OMEventReceiver<OMAuthCheckedEvent> {
		@Override
		public void onEvent(OMAuthCheckedEvent event) {
			new AuthCheckRecordTask(EnumAction.CREATE, context).start();
		}
    }
}
