package com.sollevel.themis.dns;

import android.content.Context;

import com.cytaren.themis.dns.JniHelper;
import com.sollevel.data.Config;
import com.sollevel.themis.DnsSender;
import com.sollevel.themis.HexUtils;
import com.sollevel.util.Logger;

import org.json.JSONObject;
import org.spongycastle.crypto.params.ECPublicKeyParameters;

/**
 * Performs the key exchange with the themis server(s). This method sends a key exchange packet to
 * the server with the EC public key parameters (x and y values) in the prepared query part of the packet.
 * The response from the server is in json format.
 * <p/>
 * The following values are read from the response:
 * id  - the caller id.
 * cid - read but not kept.
 * kx  - the x value of the public key for the peer
 * ky  - the y value of the public key for the peer
 * ttml - the time-to-live value for the Themis key; it is stored multiplied by 60.
 */
public class ThemisKeyExchanger {

    private static String logTag = "OM.ThemisDns.KeyExchanger";

    private boolean successful = false;
    private String responseData = "";
    private String callerId;
    private String publicKeyX;
    private String publicKeyY;
    private long ttml;

    /**
     * Processes the themis action.
     * @param action The action to process.
     * @return <b>true</b> if the action was successfully processed, <b>false</b> otherwise
     */
    private boolean processAction(JniHelper.ThemisResponseMsgAction action) {
        // Any action other than THEMIS_SUCCESS returns false and leaves responseData unchanged.
        boolean result = false;
        switch (action.getAction()) {
            case THEMIS_SUCCESS: {
                responseData = action.mResponseData;
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Get the caller Id that should be used for the duration that these
     * keys are valid.
     *
     * @return The Caller Id. Null if keyExchange was not successful.
     */
    public String getCallerId() {
        return callerId;
    }

    /**
     * Get the public key X.
     * @return The public key X. Null if keyExchange was not successful.
     */
    public String getPublicKeyX() {
        return publicKeyX;
    }

    /**
     * Get the public key Y.
     * @return The public key Y. Null if keyExchange was not successful.
     */
    public String getPublicKeyY() {
        return publicKeyY;
    }

    /**
     * Get the time-to-live value for the themis keys.
     * @return the server's ttml value multiplied by 60.
     */
    public long getTtml() {
        return ttml;
    }


    /**
     * Indicates if the keyExchange process was successful.
     * @return <b>true</b> if keyExchange was successful, <b>false</b> otherwise.
     */
    public boolean isSuccessful() {
        return successful;
    }


    /**
     * Creates theimis keyexchange packet and sends to server, receives in response the server keys.
     */
    public void performKeyExchange(Context context, ECPublicKeyParameters clientPublicKey) {
        try {
            // Logs the raw byte lengths before padding, because BigInteger.toByteArray can add a
            // leading sign byte or drop leading zero bytes, so the length can differ from the
            // padded 66.
            Logger.d(logTag, "clientX len:", String.valueOf(clientPublicKey.getQ().getX().toBigInteger().toByteArray().length),
                        " clientY len:", String.valueOf(clientPublicKey.getQ().getY().toBigInteger().toByteArray().length));

            // Both coordinates are padded to 66 bytes before hex encoding, so each one always
            // gives a fixed-width 132-character hex string whatever the coordinate's size.
            String clientX = HexUtils.toHex(HexUtils.padTo66Bytes(clientPublicKey.getQ().getX().toBigInteger().toByteArray()));
            String clientY = HexUtils.toHex(HexUtils.padTo66Bytes(clientPublicKey.getQ().getY().toBigInteger().toByteArray()));

            JniHelper jniHelper = new JniHelper(context);

            JniHelper.ThemisMessageHeader header = new JniHelper.ThemisMessageHeader();

            String deviceId = "0000000000000";
            String hostnameSuffix = Config.getInstance(context).getKronosDnsHostNameSuffix();

            // Prepare the query data
            JniHelper.PreparedQuery query = new JniHelper.PreparedQuery();
            // The query is written into the passed-in PreparedQuery object. A nonzero result means
            // no packet was built, and the exchange ends with successful still false.
            int result = jniHelper.JniCreateThemisMsgKeyExchange(header, deviceId, clientX, clientY, hostnameSuffix, query);

            if (result != 0) {
                Logger.e(logTag, "Could not create key exchange packet... error = ", result);
                return;
            }

            DnsSender dnsSender = new DnsSender();
            StringBuilder responseBuilder = new StringBuilder();

            // Send the dns query packet and get the response back
            boolean sendResult;
            // Single attempt with a 30000 ms timeout and no retry. An empty response is treated
            // the same as a failed send.
            sendResult = dnsSender.sendDNSRequest(query.query, 30000, responseBuilder);
            if (sendResult == false || responseBuilder.length() == 0) {
                Logger.e(logTag, "No response from server, no Themis key available");
                return;
            }

            JniHelper.ThemisResponseMsgAction processMsgAction = new JniHelper.ThemisResponseMsgAction();
            jniHelper.JniProcessThemisMsgKeyExchangeResponse(header, responseBuilder.toString(), processMsgAction);

            // Only THEMIS_SUCCESS fills responseData. Every other action leaves all key fields
            // null and successful false.
            if (processAction(processMsgAction) == true) {
                // Caller ID was returned!
                JSONObject json = new JSONObject(responseData);
                callerId = json.getString("id");
                // the peer id is read but not kept
                json.getString("cid");
                publicKeyX = json.getString("kx");
                publicKeyY = json.getString("ky");
                // The server value is multiplied by 60, so a ttml of 5 is stored as 300. getInt
                // throws if the key is missing, and the outer catch then leaves successful false.
                ttml = json.getInt("ttml") * 60;

                // Set only after every field has been parsed. Any JSON exception before this point
                // leaves successful false, although fields read earlier may already be assigned.
                successful = true;
            }
        } catch (Exception e) {
            // All failures are only logged. Callers must check isSuccessful rather than expect an
            // exception.
            Logger.e(logTag, e.getMessage());
        }
    }

}
