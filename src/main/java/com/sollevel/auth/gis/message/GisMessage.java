package com.sollevel.auth.gis.message;

import java.util.HashMap;
import java.util.Map;

import com.sollevel.jsonlog.connection.ConnectionLog;

/**
 * This class represents the GIS Redirection or Subsequent messages between
 * the Access Gateway and the Access Controller.
 *
 */
public class GisMessage {

    /** Descriptions of the message types */
    private static final Map<Integer,String> messageTypeNames = new HashMap<Integer, String>();

    static {
        // Keys are the wire values of messageType; toString only appends a description for codes
        // present here.
        messageTypeNames.put(100, "Initial redirect message");
        messageTypeNames.put(110, "Proxy notification"); 
        messageTypeNames.put(120, "Authentication notification");
        messageTypeNames.put(130, "Logoff notification");
        messageTypeNames.put(140, "Response to Authentication Poll");
        messageTypeNames.put(150, "Response to Abort Login");
    }

    /** Descriptions of the response codes */
    private static final Map<Integer,String> responseCodeNames = new HashMap<Integer, String>();

    static {
        // Keys are the wire values of responseCode; a code missing here still prints as a number
        // in toString, just without a description.
        responseCodeNames.put(0,"No Error");
        responseCodeNames.put(50,"Login succeeded (Access ACCEPT)");
        responseCodeNames.put(100,"Login failed (Access REJECT)");
        responseCodeNames.put(102,"Authentication server error/timeout");
        responseCodeNames.put(105,"Network Administrator Error: No authentication server enabled");
        responseCodeNames.put(150,"Logoff succeeded");
        responseCodeNames.put(151,"Login aborted");
        responseCodeNames.put(200,"Proxy detection/repeat operation");
        responseCodeNames.put(201,"Authentication pending");
        responseCodeNames.put(255,"Access gateway internal error");
    }

    /** String containing location of Access  */
    private String accessLocation;

    /** String containing AccessGateway location */
    private String locationName;

    /**
     * String containing URL to which the client software should POST the
     * subscriber's credentials required for authentication.
     */
    private String loginURL;

    /**
     * String containing URL used to abort the login.
     */
    private String abortLoginURL;

    /**
     * String containing URL of the login results.
     */
    private String loginResultsURL;

    /**
     * String containing the next URL.
     */
    private String nextURL;

    /**
     * Integer indicating the delay; -1 when not set.
     */
    private int delay = -1;

    /**
     * Integer indicating the type of GIS Message.
     * Values:
     *  100 = Initial redirect message
     *  110 = Proxy notification
     *  120 = Authentication Notification
     *  130 = Logoff Notification
     *  140 = Response to Authentication Poll
     *  150 = Response to Abort Login
     */
    private int messageType;

    /**
     * Integer indicating the response code type of GIS Message.
     * Values:
     *  0 = No Error
     *  50 = Login succeeded
     *  100 = Login failed
     *  102 = Authentication server error/timeout
     *  105 = No Auth server enabled
     *  150 = Logoff succeeded
     *  151 = Login aborted
     *  200 = Proxy detection/repeat operation
     *  201 = Authentication pending
     *  255 = Access gateway internal error
     */
    private int responseCode;

    /**
     * String containing the URL used to log off.
     */
    private String logoffURL;

    /**
     * The URL to redirect the session at in a response message.
     */
    private String redirectionURL;

    /**
     * Retry count shown in the string representation.
     */
    private int retryCount;

    /**
     * Gets the Abort Login URL.
     * @return the Abort Login URL.
     */
    public String getAbortLoginURL() {
        return abortLoginURL;
    }

    /**
     * Gets the access location
     * @return the access location.
     */
    public String getAccessLocation() {
        return accessLocation;
    }

    /**
     * Gets the delay
     * @return the delay.
     */
    public int getDelay() {
        return delay;
    }

    /**
     * Gets the location name.
     * @return the location name.
     */
    public String getLocationName() {
        return locationName;
    }

    /**
     * Gets the login results URL.
     * @return the login results URL.
     */
    public String getLoginResultsURL() {
        return loginResultsURL;
    }

    /**
     * Gets the Login URL.
     * @return the Login URL.
     */
    public String getLoginURL() {
        return loginURL;
    }

    /**
     * Gets the Logoff URL.
     * @return the Logoff URL.
     */
    public String getLogoffURL() {
        return logoffURL;
    }

    /**
     * Gets the message type.
     * @return the message type.
     */
    public int getMessageType() {
        return messageType;
    }

    /**
     * Gets the next URL.
     * @return the next URL.
     */
    public String getNextURL() {
        return nextURL;
    }

    /**
     * Gets the redirection URL.
     * @return the redirection URL.
     */
    public String getRedirectionURL() {
        return redirectionURL;
    }

    /**
     * Gets the response code.
     * @return the response code.
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Gets the description of a message type.
     * @param messageType
     * @return the description, or null if unknown
     */
    protected String getVerboseMessageType(int messageType){
        // Map.get returns null for an unknown key, so the empty-string default is replaced and the
        // caller receives null.
        String lsVerboseMessage = "";
        try {
            lsVerboseMessage = messageTypeNames.get(messageType);
        } catch (NumberFormatException nfe) {
            ConnectionLog.error("GISInfo", nfe.getMessage());
        }
        return lsVerboseMessage;
    }

    /**
     * Gets the description of a response code.
     * @param responseCode
     * @return the description, or null if unknown
     */
    protected String getVerboseResponseCode(int responseCode){
        // Unknown codes yield null here too, because the get result overwrites the empty default.
        String lsVerboseResponseCode = "";
        try {
            lsVerboseResponseCode = responseCodeNames.get(responseCode);
        } catch (NumberFormatException nfe) {
            ConnectionLog.error("GISInfo", nfe.getMessage());
        }
        return lsVerboseResponseCode;
    }

    /**
     * Sets the Abort Login URL for this message to the specified URL.
     * @param abortLoginURL
     */
    public void setAbortLoginURL(String abortLoginURL) {
        this.abortLoginURL = abortLoginURL;
    }

    /**
     * Sets the Access Location for this message to the specified string.
     * @param accessLocation
     */
    public void setAccessLocation(String accessLocation) {
        this.accessLocation = accessLocation;
    }

    /**
     * The access procedure is ignored.
     *
     * @param accessProcedure
     */
    public void setAccessProcedure(String accessProcedure) {
    }

    /**
     * Sets the Delay for this message to the specified integer.
     * @param delay
     */
    public void setDelay(int delay) {
        this.delay = delay;
    }

    /**
     * Sets the Location name for this message to the specified string.
     * @param locationName
     */
    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    /**
     * Sets the Login results URL for this message to the specified URL.
     * @param loginResultsURL
     */
    public void setLoginResultsURL(String loginResultsURL) {
        this.loginResultsURL = loginResultsURL;
    }

    /**
     * Sets the Login URL for this message to the specified URL.
     * @param loginURL
     */
    public void setLoginURL(String loginURL) {
        this.loginURL = loginURL;
    }

    /**
     * Sets the Logoff URL for this message to the specified URL.
     * @param logoffURL
     */
    public void setLogoffURL(String logoffURL) {
        this.logoffURL = logoffURL;
    }

    /**
     * Sets the MessageType for this message to the specified integer.
     * @param messageType
     */
    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    /**
     * Sets the Next URL for this message to the specified URL.
     * @param nextURL
     */
    public void setNextURL(String nextURL) {
        this.nextURL = nextURL;
    }

    /**
     * Sets the Redirection URL for this message to the specified URL.
     * @param redirectionURL
     */
    public void setRedirectionURL(String redirectionURL) {
        this.redirectionURL = redirectionURL;
    }

    /**
     * The reply message is ignored.
     * @param replyMessage
     */
    public void setReplyMessage(String replyMessage) {
    }

    /**
     * Sets the Response code for this message to the specified integer.
     * @param responseCode
     */
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Gets a string representation of this object.
     * @return
     */
    @Override
    public String toString() {
        // Fields are printed even when null, so an unset URL shows as the text "null".
        StringBuffer sb = new StringBuffer();
        sb.append("\nGISMessage [");
        sb.append("\n   AccessLocation    = ");
        sb.append(accessLocation);
        sb.append("\n   LocationName      = ");
        sb.append(locationName);
        sb.append("\n   LoginURL          = ");
        sb.append(loginURL);
        sb.append("\n   AbortLoginURL     = ");
        sb.append(abortLoginURL);
        sb.append("\n   LoginResultsURL   = ");
        sb.append(loginResultsURL);
        sb.append("\n   NextURL           = ");
        sb.append(nextURL);
        sb.append("\n   Delay             = ");
        sb.append(delay);
        sb.append("\n   MessageType       = ");
        sb.append(messageType);
        sb.append("\n   ReponseCode       = ");
        sb.append(responseCode);
        sb.append("\n   LogOffURL         = ");
        sb.append(logoffURL);
        sb.append("\n   Retry\t\t       = ");
        sb.append(retryCount);
        sb.append("\n   RedirectionURL\t   = ");
        sb.append(redirectionURL);
        sb.append("\n]");

        // A null description is skipped, so unknown message types add no extra line.
        String logMsgType = getVerboseMessageType(messageType);
        if(logMsgType != null){
            sb.append(String.format("\n Message Type %d=%s", messageType, logMsgType));
        }

        // 0 is a key here, so an unparsed response code still prints "No Error".
        String logResponseCode = getVerboseResponseCode(responseCode);
        if(logResponseCode != null){
            sb.append(String.format("\n Response code %d=%s", responseCode, logResponseCode));
        }

        return sb.toString();
    }
}
