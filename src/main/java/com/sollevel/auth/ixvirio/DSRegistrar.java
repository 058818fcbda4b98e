/*
 * Performs a one-time device registration. register derives an email and a password from a dialer
 * id, then registerWithAs takes a static lock and calls registerIfNeeded. That fetches
 * registration data by starting a DSHelper retrieval and waiting up to five seconds on a latch for
 * regReceiver to deliver a Bundle, builds a DSRegData, and passes it to DSRegistrationHelper. The
 * helper reports the outcome to DSRegistrationCallback, which stores the state in DsPrefs and
 * DSHelper. Nothing is attempted while DsPrefs already reports the device as registered.
 */
package com.sollevel.auth.ixvirio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.data.DsPrefs;
import com.sollevel.demeter.DemeterManager;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DSRegistrar implements ServiceConnection {

    /**
     * Recreated for each fetch in getDSRegData and counted down by regReceiver; it is null until
     * the first fetch.
     */
    private CountDownLatch latch;
    /**
     * Static, so registration attempts from all instances run one at a time.
     */
    private static final Object LOCK = new Object();
    private static String TAG = "OM.DSRegistrar";
    private Context context;
    /**
     * Written by regReceiver and read once the wait ends; it is cleared before each request so an
     * earlier Bundle is not reused.
     */
    private Bundle regData;

    public DSRegistrar(Context ctx)  {
        this.context = ctx;
    }


    private int registerIfNeeded(String email, String password) {

        // Stays -1 when the device is already registered or no data arrived; the helper returns 1
        // once it has sent the request.
        int result = -1;

        // Do Initial Ixvirio registration if we havent done so
        if (!DsPrefs.getInstance(context).isDsRegistered()) {
            DSRegData   dsRegData = getDSRegData(email, password);

            if (dsRegData != null) {
                DSRegistrationHelper registrationHelper = new DSRegistrationHelper();
                registrationHelper.registerCallback(new DSRegistrationCallback());
                result = registrationHelper.registerDSUsingAs(context, dsRegData);
            }
            else
            {
                ConnectionLog.error(TAG, "DS Registration data is null, registration cannot proceed!!!");
            }

        }
        return result;
    }


    /**
     * Appends one marker per input character, 'L' for a lowercase ASCII letter and 'X' for
     * anything else, after the original text, so "ab12" becomes "ab12LLXX"; the buffer grows past
     * its initial 20 if needed.
     */
    private String encodeDialerId(String in) {
        StringBuffer pass_prefix = new StringBuffer(20);
        char c;
        for(int i=0;i<in.length();i++) {
            c = in.charAt(i);
            if( c>= 'a' && c<= 'z')
                pass_prefix.append('L');
            else
                pass_prefix.append('X');
        }

        return in + pass_prefix.toString();
    }

    private void waitForRegData(long duration)
    {

        try
        {
            ConnectionLog.debug(TAG, "Waiting for Regdata Result...");

            // The await result is ignored, so a timeout looks like success here and callers find
            // out by checking regData for null.
            latch.await(duration,  TimeUnit.MILLISECONDS);

            ConnectionLog.debug(TAG, "Waiting for Regdata Result Done");
        }
        catch(InterruptedException ie)
        {
            ConnectionLog.error(TAG, ie);
        }
        catch(Exception e)
        {
            ConnectionLog.error(TAG, e);
        }

    }

    private void signalDataAvailable() {

        ConnectionLog.debug(TAG, "Setting Data Available Signal");
        latch.countDown();
    }

    private boolean registerWithAs(String email, String password) {
        synchronized(LOCK)
        {
            ConnectionLog.info(TAG, "registerDSUsingAS called");
            int iret = registerIfNeeded(email, password);

            ConnectionLog.info(TAG, "registerDSUsingAS return=", iret);
            // True means the request reached the helper and was sent, not that the server accepted
            // it; acceptance arrives through DSRegistrationCallback.
            return (1 == iret? true: false);
        }
    }

    public DSRegData getDSRegData(String email, String password) {
        DSRegData   dsRegData = null;

        if (!DsPrefs.getInstance(context).isDsRegistered()) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.iPass.intent.DSRegData_Available");

            // The receiver is registered, regData is cleared and the latch is created before
            // retrieval starts, so the broadcast cannot count down a missing latch or be missed.
            LocalBroadcastManager.getInstance(context).registerReceiver(regReceiver, intentFilter);

            regData = null;
            latch = new CountDownLatch(1);
            DSHelper.getInstance(context).startRetrieveRegData();

            // Blocks the calling thread for at most 5000 ms.
            waitForRegData(5000);

            if (regData != null) {

                String  uuid    = regData.getString("uuid");
                String  sig     = regData.getString("sig");
                String encKey   = regData.getString("enckey");
                String  key     = regData.getString("key");
                String  type    = regData.getString("type");
                String  model   = regData.getString("model");
                String  country = regData.getString("country");
                String  locale  = regData.getString("locale");

                dsRegData = new DSRegData(type, uuid,  encKey,  key,  locale,  model,  country, email, password,  sig);
                try {

                    // The uuid is URL-decoded only for this log line; dsRegData keeps the raw
                    // value.
                    ConnectionLog.info(TAG, "Registration data:uuid=",
                            dsRegData.uuid != null? URLDecoder.decode(dsRegData.uuid, "UTF-8"):"",
                            "Email=", dsRegData.email != null ? dsRegData.email:"");
                } catch (UnsupportedEncodingException e) {
                    ConnectionLog.error(TAG,  e.getMessage());
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }

        return dsRegData;

    }

    private BroadcastReceiver regReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context c, Intent intent)
        {
            String action = intent.getAction();
            ConnectionLog.info(TAG, "onReceive: " + intent.getAction());
            if (action.equals("com.iPass.intent.DSRegData_Available"))
            {
                Bundle extra = intent.getExtras();
                // Keeps the whole extras Bundle; getDSRegData reads the individual keys from it.
                regData = extra;
                signalDataAvailable();
                ConnectionLog.info(TAG, "response bundle received");
            }
        }
    };

    @Override
    public void onServiceConnected(ComponentName arg0, IBinder arg1) {
        ConnectionLog.info(TAG, "service connected");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        ConnectionLog.info(TAG, "service disconnected");
    }

    /**
     * Registers with the Ixvirio server using credentials derived from the dialer id.
     * @param dialerId
     */
    public boolean register(String dialerId)
    {
        try
        {
            if(dialerId == null)
            {
                ConnectionLog.error(TAG, "dialerId cannot be null");
                return false;
            }
            // The email is the encoded id with a fixed domain suffix and the password is the same
            // encoded id, so "ab12" gives password "ab12LLXX".
            String email = encodeDialerId(dialerId) + "@realm.example";
            String password = encodeDialerId(dialerId);
            // The email begins with the raw dialer id, so any id starting with five '0'
            // characters, such as "00000123", is refused.
            if (email.startsWith("00000")) {
                ConnectionLog.error(TAG, "default dialer ID, skipping registration");
                return false;
            }
            return registerWithAs(email, password);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public void setDSRegistered(boolean regState)
    {
        // DSHelper is told only on success, while DsPrefs is always written, so false clears the
        // stored flag.
        if (regState)
            DSHelper.getInstance(context).setDsRegistered();
        ConnectionLog.info(TAG, "DSService regState ", regState);
        DsPrefs.getInstance(context).setDsRegistered(regState);
    }

    private class DSRegistrationCallback implements DSRegistrationHelper.DSRegistrationListener
    {
        @Override
        public void onDSRegistrationCallback(boolean success) {

            setDSRegistered(success);
            // The device record is updated only after a successful registration.
            if (success )
                DemeterManager.getInstance(context).updateDeviceRecord();
        }

    }

}
