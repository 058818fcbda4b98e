/*
 * Runs hotspot login, logout and registration-data retrieval through one OMDSHotspot and reports
 * each outcome as a local broadcast. doLogin and doHotspotLogout do the work on a worker thread,
 * at most one alive at a time, and return a code at once; the real result arrives later. Hotspot
 * state broadcasts reach HotspotBroadcastReceiver, which maps each action to an event code and
 * posts results to a main-looper handler. There AuthResultCallback stops the auth timer and either
 * broadcasts a success code or runs an internet check whose callback broadcasts 50 or the stored
 * failure. The object must be created through getInstance, since its constructor builds the
 * handler, registers the receiver and subscribes to connection-progress events.
 */
package com.sollevel.auth.ixvirio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import app.event.EventCenter;
import com.ixvirio.hotspot.core.SSID;
import com.cytaren.ds.OMDSHotspot;
import com.sollevel.auth.AuthTimeoutListener;
import com.sollevel.auth.AuthTimer;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.conn.amion.TestAmIOn;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.DsPrefs;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.NamedThread;
import com.sollevel.util.StopWatch;

public class DSHelper implements AuthTimeoutListener
{
   private Context      context=null;
   private OMDSHotspot  hotspot = null;
   /**
    * Created lazily by getInstance with the Context of the first call; Contexts passed on later
    * calls are ignored.
    */
   private static DSHelper instance = null;
   /**
    * Bound to the main looper, so auth results posted from worker threads, the timer and the
    * receiver are handled one at a time on the main thread.
    */
   private static Handler handler = null;
   /**
    * While true, AuthResultCallback drops every message unseen; doHotspotLogin sets it back to
    * false at the start of each login attempt.
    */
   public  static boolean ignoreAuthResults = false;
   /**
    * Thread running the current login or logout; while it is alive, doLogin and doHotspotLogout
    * refuse a new attempt and return 255.
    */
   private NamedThread worker = null;
   private HotspotBroadcastReceiver hotspotReceiver = null;
   /**
    * Pending auth timeout, set only by startAuthenticationTimer and only when DsPrefs reports DS
    * as registered; null when none is running.
    */
   private AuthTimer authTimer = null;
   /**
    * Failure code saved by AuthResultCallback so TestConnectivityCallback can broadcast it later
    * if the internet check finds no connection.
    */
   private int lastResult;


   /**
    * The handler is created before the receiver is registered because the receiver posts every
    * non-start, non-terms event to it.
    */
   private DSHelper(Context context)
   {
      this.context = context;
      EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, new ConnectionProgressReceiver());

      hotspot = new OMDSHotspot(this.context);
      handler = new Handler(Looper.getMainLooper(), new AuthResultCallback());
      hotspotReceiver = new HotspotBroadcastReceiver();
      hotspotReceiver.register();
      ActivationLog.i("OM.DSHelper", "initialized DSHelper");
   }

   /**
    * Synchronized so concurrent first calls build only one DSHelper, and so only one receiver
    * registration and one event subscription are made.
    */
   public static synchronized DSHelper getInstance(Context context)
   {
      if (instance == null)
         instance =new DSHelper(context);
      return instance;
   }

   /**
    * Handles auth messages: what 1 carries a result code in arg1 and an optional boxed sequence in
    * obj, what 3 is the timeout posted by onAuthTimeout.
    */
   class AuthResultCallback implements Handler.Callback
   {
      @Override
      public boolean handleMessage(Message msg)
      {
         // Returns true (handled) without any broadcast or timer change while results are being
         // ignored.
         if(ignoreAuthResults)
            return true;
         try
         {
            ConnectionLog.i("OM.DSHelper", "DSAuthResultCallBack enter");
            long sequence = 0;
            int result = -1;
            result = msg.arg1;
            switch (msg.what)
            {
               // A real result ends the attempt, so the pending timeout is cancelled before
               // reporting.
               case 1:       // auth result
                  stopAuthenticationTimer();
                  break;
               // The timeout replaces arg1 with 18101, which is not a success code, so it always
               // goes through the internet check.
               case 3:       // auth timeout
                  result = 18101;
                  break;
               // An unknown what keeps arg1 as the result and is still reported below.
               default:
                  ConnectionLog.i("OM.DSHelper", String.format("unknown message received = %d", msg.what));
                  break;
            }
            // Success codes are reported straight away with their sequence; for example arg1 52
            // with obj 7L broadcasts results=52 and sequence=7.
            if (isSuccessResult(result))
            {
               sequence = extractSequence(msg);
               sendLoginStatus(result, sequence);
            }
            else
            {
               // not a success result: check whether the internet is reachable anyway
               lastResult = result;
               // The failure broadcast is deferred until TestAmIOn reports, so listeners get
               // either 50 or this saved code, always with sequence 0.
               checkInternetConnectivity();
            }

            // clear first connect flag on success
            if (isSuccessResult(result))
            {
               // First-connection mode lets doLogin proceed before registration; the first
               // successful result ends that mode, after which an unregistered device is refused
               // with 151.
               if (DsPrefs.getInstance(context).isDsFirstConnection())
               {
                  ConnectionLog.i("OM.DSHelper", "DS first connect attempt done with SUCCESS");
                  DsPrefs.getInstance(context).setFirstConnectionDone();
               }
            }
            ConnectionLog.i("OM.DSHelper", String.format("DSAuthResultCallBack exit message=%d result=%d", msg.what, result));
            return true;
         }
         catch (Exception e)
         {
            ConnectionLog.e("OM.DSHelper", e);
         }
         // Returns true even after an exception, so the message always counts as handled.
         return true;
      }

      /**
       * The receiver stores a primitive long in msg.obj, which arrives boxed as a Long; null or
       * any other type, as from notifyFailure or the timeout, yields 0.
       */
      private long extractSequence(Message msg)
      {
         long sequence = 0;
         try
         {
            if (msg.obj != null && msg.obj instanceof Long)
               sequence = (Long)msg.obj;
         }
         catch (Exception e)
         {
            ConnectionLog.e("OM.DSHelper", e.getMessage());
         }
         return sequence;
      }
   }

   /**
    * Runs on the worker thread; the timer is armed before hotspotLogin so the timeout also covers
    * the state broadcasts that follow the call. Returns -1 if an exception is thrown first;
    * doLogin ignores the return value, as results travel through the handler.
    */
   private int doHotspotLogin()
   {
      int result=-1;

      try
      {
         ConnectionLog.d("OM.DSHelper", "doHotspotLogin entry");
         final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
         DSHelper.ignoreAuthResults =false;
         startAuthenticationTimer();
         final StopWatch stopWatch =new StopWatch();
         stopWatch.start();
         result = hotspot.hotspotLogin(wifiManager);
         ConnectionLog.d("OM.DSHelper", "doHotspotLogin Exit");
      }
      catch (Exception e)
      {
         ConnectionLog.e("OM.DSHelper", e);
      }
      return result;
   }

   /**
    * Guards match doLogin in the same order: 153 if not initialized, 151 if neither registered nor
    * in first-connection mode, 255 if the worker is busy. Otherwise it disconnects on a new worker
    * and returns 20 at once, while the disconnect result goes out through sendLogoutStatus.
    */
   private int doHotspotLogout()
   {
      if (!isHotspotInitialized())
      {
         ConnectionLog.e("OM.DSHelper", "_dsHotspot not initialized, login aborted");
         sendLoginStatus(153, 0);
         return 153;
      }

      if (!DsPrefs.getInstance(context).isDsRegistered() && !DsPrefs.getInstance(context).isDsFirstConnection())
      {
         ConnectionLog.e("OM.DSHelper", "DSService registration pending, logout aborted");
         sendLoginStatus(151, 0);
         return 151;
      }

      // This refusal sends no broadcast; only the return value reports it.
      if (worker != null && worker.isAlive())
      {
         ConnectionLog.e("OM.DSHelper", "DSService thread in use, logout aborted");
         return 255;
      }
      worker = new NamedThread(new Runnable() {
         @Override
         public void run() {
            int result;
            try
            {
               result = hotspot.hotspotDisconnect();
               ConnectionLog.i("OM.DSHelper", new Object[]{"hotspotDisconnect result=", result});
               sendLogoutStatus(result);
            }
            catch (Exception e)
            {
               ConnectionLog.e("OM.DSHelper", e.getMessage());
            }
         }
      });
      worker.start();
      return 20;
   }

   /**
    * Starts a reachability test with argument 12; the outcome arrives later in
    * TestConnectivityCallback, not in this method.
    */
   private void checkInternetConnectivity()
   {
      TestAmIOn testAmIOn = new TestAmIOn();
      testAmIOn.registerCallback(new TestConnectivityCallback());
      testAmIOn.testConnection(context, 12);
   }

   /**
    * Turns a failed login into 50 when the internet is reachable anyway; otherwise rebroadcasts
    * lastResult, so a timeout is reported as 18101. Sequence is always 0 on this path.
    */
   private class TestConnectivityCallback implements TestAmIOn.TestAmIOnCallback
   {
      @Override
      public void onTestAmIOnCallback(TestAmIOn.INTERNET_STATUS testAmIOnResult, int info)
      {
         int result;
         if (testAmIOnResult == TestAmIOn.INTERNET_STATUS.CONNECTED)
         {
            ConnectionLog.i("OM.DSHelper", new Object[]{"login fail connectivity check amIon result: CONNECTED"});
            result = 50;
         }
         else
         {
            ConnectionLog.i("OM.DSHelper", new Object[]{"login fail connectivity check amIon result: Not connected"});
            result = lastResult;
         }
         sendLoginStatus(result, 0);
      }
   }


   /**
    *
    * @param result is the results returned from dssdk
    * @return true if the result counts as a successful login
    * @return otherwise false
    */
   private boolean isSuccessResult(int result)
   {
      // Of these four codes, the receiver itself produces only 50 (successful) and 52 (none
      // required); 51 and 53 count as success only if they arrive as other arg1 values.
      if (result == 50 ||
          result == 52 ||
          result == 53 ||
           result == 51)
         return true;
      else
         return false;
   }

   /**
    * Called only from the thread started by startRetrieveRegData. It collects eight encoded values
    * after reinitializing the hotspot and broadcasts them as string extras under their short keys;
    * if the library is not initialized it returns with no broadcast.
    */
   private void retrieveRegData()
   {
      ConnectionLog.i("OM.DSHelper", new Object[]{"retrieveRegData called"});
      if (!isHotspotInitialized())
      {
         ConnectionLog.e("OM.DSHelper", "retrieveRegData: DS library was not initialized");
         return;
      }


      if(hotspot.is64Bit())
      {
         ConnectionLog.i("OM.DSHelper", "retrieving DS registration data on 64bit device.");
      }

      hotspot.reinitHotspot(context);//need to reinit
      String uuid = hotspot.hotspotUuidEncoded();
      String sig = hotspot.hotspotSigEncoded();
      String enckey = hotspot.hotspotEncKeyStrEncoded();
      String key = hotspot.hotspotKeyStrEncoded();
      String type = hotspot.hotspotTypeStrEncoded();
      String model = hotspot.hotspotModelEncoded();
      String country = hotspot.hotspotCountryCodeEncoded();
      String locale = hotspot.hotspotLocaleEncoded();
      Bundle regData = new Bundle();
      regData.putString("uuid", uuid);
      regData.putString("sig", sig);
      regData.putString("enckey", enckey);
      regData.putString("key", key);
      regData.putString("type", type);
      regData.putString("model", model);
      regData.putString("country", country);
      regData.putString("locale", locale);
      sendRegDataBroadcast(regData);
      ConnectionLog.i("OM.DSHelper", "retrieveRegData Done");
   }

   /**
    * Asks the hotspot for the terms text of the network given by the SSID bytes and BSSID; a null
    * result means sendLoginStatusWithTc broadcasts nothing.
    */
   public String _getTC(SSID ssid)
   {
      String TCMessage;
      TCMessage = hotspot.hotspotGetTC(ssid.getBytes(),ssid.getBssid());
      ConnectionLog.i("OM.DSHelper", new Object[]{"TCMessage=",TCMessage});
      return TCMessage;
   }

   /**
    * Returns and broadcasts 153 when not initialized; otherwise starts retrieval on its own thread
    * and returns 151 at once, discarding any exception from that thread. It does not check worker,
    * so a retrieval can run during a login.
    */
   int startRetrieveRegData()
   {
      if (!isHotspotInitialized())
      {
         //dsService not available
         ConnectionLog.i("OM.DSHelper", new Object[]{"HotSpot is not initialized"});
         sendLoginStatus(153, 0);
         return 153;
      }
      NamedThread ndThread = new NamedThread(new Runnable() {
         @Override
         public void run() {
            try
            {
               retrieveRegData();
            }
            catch (Exception e)
            {
            }
         }
      });
      ndThread.start();
      return 151;
   }

   /**
    * Main channel for login outcomes: a local broadcast carrying results and sequence extras,
    * delivered only to receivers in this process.
    */
   void sendLoginStatus(int results, long sequence)
   {
      Intent it = new Intent();
      it.setAction("com.iPass.intent.DSLoginStatus");
      it.putExtra("results", results);
      it.putExtra("sequence", sequence);
      LocalBroadcastManager.getInstance(context).sendBroadcast(it);
   }

   /**
    * Used for event 106: reads the current Wi-Fi SSID and BSSID, fetches the terms text and
    * broadcasts it with the code on the login-status action, without a sequence extra. The timer
    * is stopped only when text was found; if Wi-Fi info or text is missing nothing is sent and a
    * running timer can still fire 18101.
    */
   private void sendLoginStatusWithTc(int results)
   {
      WifiManager wifiManager;
      SSID ssid = null;
      String TCMessage = null;
      wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      if (wifiManager == null)
         return;
      WifiInfo wInfo = wifiManager.getConnectionInfo();

      if (wInfo == null)
      {
         return;
      }
      else
      {
         ssid = new SSID(wInfo);

         ConnectionLog.i("OM.DSHelper", new Object[]{"Getting TC for SSID=",wInfo.getSSID()," and bssid=",wInfo.getBSSID()});
         TCMessage = _getTC(ssid);
      }
      if (TCMessage != null)
      {
         ConnectionLog.i("OM.DSHelper", new Object[]{"TC =",TCMessage});
         Intent it = new Intent();
         it.setAction("com.iPass.intent.DSLoginStatus");
         it.putExtra("results", results);
         it.putExtra("tcmessage", TCMessage);
         LocalBroadcastManager.getInstance(context).sendBroadcast(it);
         stopAuthenticationTimer();
      }
   }

   /**
    * Clears the timer directly instead of through stopAuthenticationTimer, so it is cancelled even
    * when DS is not registered.
    */
   private void sendLogoutStatus(int results)
   {
      if (authTimer != null)
      {
         authTimer.stop();
         authTimer = null;
      }
      Intent it = new Intent();
      it.setAction("com.iPass.intent.DSLogoutStatus");
      it.putExtra("results", results);
      LocalBroadcastManager.getInstance(context).sendBroadcast(it);
   }

   /**
    * Sent for event 90 only; it carries the sequence but no result code.
    */
   private void sendLoginStartedBroadcast(long sequence)
   {
      Intent it = new Intent();
      it.setAction("com.iPass.intent.DS.login_started");
      it.putExtra("sequence", sequence);
      LocalBroadcastManager.getInstance(context).sendBroadcast(it);
   }

   /**
    * Each entry of the bundle becomes an extra, so listeners read the eight values by the keys
    * retrieveRegData used.
    */
   private void sendRegDataBroadcast(Bundle bundle)
   {
      Intent it = new Intent();
      it.setAction("com.iPass.intent.DSRegData_Available");
      it.putExtras(bundle);
      LocalBroadcastManager.getInstance(context).sendBroadcast(it);
   }

   /**
    * A null hotspot counts as not initialized, so every caller can rely on this single check.
    */
   boolean isHotspotInitialized()
   {
      if (hotspot != null)
         return hotspot.isHotSpotInitialized();
      return false;
   }

   /**
    * Checks run in order and return synchronously: 153 (not initialized, broadcast), 151 (not
    * registered and not first connection, broadcast), 255 (worker busy, no broadcast). Otherwise
    * it returns 50 at once, which only means the attempt started; the outcome arrives later
    * through the handler.
    */
   int doLogin()
   {
      if (!isHotspotInitialized())
      {
         //dsService not available
         ConnectionLog.i("OM.DSHelper", new Object[]{"HotSpot is not initialized"});
         sendLoginStatus(153, 0);
         return 153;
      }

      if (!DsPrefs.getInstance(context).isDsRegistered() && !DsPrefs.getInstance(context).isDsFirstConnection())
      {
         ConnectionLog.e("OM.DSHelper", "DSService registration pending, login aborted");
         sendLoginStatus(151, 0);
         return 151;
      }

      if (worker != null && worker.isAlive())
      {
         ConnectionLog.e("OM.DSHelper", "DSService thread in use, login aborted");
         return 255;
      }
      worker = new NamedThread(new Runnable() {
         @Override
         public void run() {
            // On API level 21 or above the hotspot library is given the DNS servers of the Wi-Fi
            // transport network; if that network or its link properties are missing, the attempt
            // ends with 255 and no login is made.
            if (DeviceInfo.getAndroidSdkVersion() >= 21)
            { // Lollipop
               Network transportNetwork = NetworkTransportHelper.getInstance(context).getTransportNetwork();
               if (transportNetwork == null)
               {
                  ConnectionLog.e("OM.DSHelper", "Wifi TransportNetwork not Available");
                  notifyFailure();
                  return;
               }
               ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
               LinkProperties linkProperties = manager.getLinkProperties(transportNetwork);
               if (linkProperties == null)
               {
                  ConnectionLog.e("OM.DSHelper", "LinkProperties not available");
                  notifyFailure();
                  return;
               }
               boolean setDnsServersStatus = hotspot.hotspotSetDnsServers(linkProperties.getDnsServers());
               ConnectionLog.i("OM.DSHelper", new Object[]{"hotspotSetDnsServers status=", setDnsServersStatus});
            }
            doHotspotLogin();
         }

         // Posts 255 as an auth result, so AuthResultCallback stops any timer and, 255 not being a
         // success code, runs the internet check, which may still report 50.
         private void notifyFailure()
         {
            int result = 255;
            Message msg = new Message();
            msg.what = 1; // auth result
            msg.arg1 = result;
            handler.sendMessage(msg);
         }
      });
      worker.start();
      return 50;
   }

   /**
    * Repeats doHotspotLogout's initialization check, then maps any exception from it to 255; a
    * normal start returns 20.
    */
   int logout()
   {
      int result;
      if (!isHotspotInitialized())
      {
         //dsService not available
         ConnectionLog.i("OM.DSHelper", new Object[]{"HotSpot is not initialized"});
         sendLoginStatus(153, 0);
         return 153;
      }
      try
      {
         result = doHotspotLogout();
      }
      catch(Exception e)
      {
         ConnectionLog.e("OM.DSHelper", "exception in logout:",e.getMessage());
         result = 255;
      }
      return result;
   }

   /**
    * Returns -1 and broadcasts 153 when not initialized; otherwise marks registration in the
    * hotspot library, stores its UUID through DsPrefs and returns 1.
    */
   int setDsRegistered()
   {
      if (!isHotspotInitialized())
      {
         ConnectionLog.e("OM.DSHelper", "SetDSRegistered: _dsHotspot not initialized, set tc aborted");
         sendLoginStatus(153, 0);
         return -1;
      }

      hotspot.hotspotSetDSRegistered();
      // store the UUID in prefs
      String uuid = hotspot.hotspotUuid();
      DsPrefs.getInstance(context).setUUID(uuid);
      ConnectionLog.i("OM.DSHelper", new Object[]{"HotspotRegistration set to Registered, uuid:",uuid});
      return 1;
   }

   /**
    * Chain for each broadcast: onReceive, then processIntent, then dispatchIntent, which maps the
    * action to an event code, then handleHotspotState, which reads the sequence and routes the
    * event.
    */
   public class HotspotBroadcastReceiver extends BroadcastReceiver
   {
      /**
       * Events 90, 52, 50 and 102 read the current sequence from the hotspot; 100 and 106 leave it
       * 0.
       */
      private void handleHotspotState(int event,Intent intent)
      {
         try
         {
            long sequence = 0;
            SSID ssid=null;
            String ssidStr = intent.getStringExtra("ssid");
            String bssid = intent.getStringExtra("bssid");
            // The SSID is built only when both extras are present and is used only in log lines;
            // otherwise it stays null.
            if (ssidStr != null && bssid != null)
            {
               ssid = new SSID(ssidStr);
               ssid.toString();
            }

            ConnectionLog.i("OM.DSHelper", new Object[]{"handleHotspotState: ssid="+ ssidStr+ "; bssid="+ bssid});
            switch (event)
            {
               case 90: // login started
               {
                  sequence = hotspot.hotspotGetSequence();
                  break;
               }
               case 52: // login none required
               {
                  sequence = hotspot.hotspotGetSequence();
                  ConnectionLog.i("OM.DSHelper", new Object[]{"LOGIN_NONE_REQUIRED", ssid, context});
                  break;
               }
               case 50: // login successful
               {
                  sequence = hotspot.hotspotGetSequence();
                  ConnectionLog.i("OM.DSHelper", new Object[]{"LOGIN_SUCCESSFUL", ssid, context});
                  break;
               }
               case 100: // login failed
               {
                  ConnectionLog.i("OM.DSHelper", new Object[]{"LOGIN_FAILED", ssid, context});
                  break;
               }
               case 102: // login no account
               {
                  sequence = hotspot.hotspotGetSequence();
                  ConnectionLog.i("OM.DSHelper", new Object[]{"LOGIN_NO_ACCOUNT", ssid, context});
                  break;
               }
               case 106: // login needs TC accept
               {
                  ConnectionLog.i("OM.DSHelper", new Object[]{"DS_CONNECT_NEED_TC_ACCEPT", ssid, context});
                  break;
               }
               default:
                  break;
            }

            // Routing: 90 becomes a login_started broadcast, 106 a terms broadcast, and 50, 52,
            // 100 and 102 an auth message; for example 102 with sequence 4 posts what=1, arg1=102,
            // obj=4L.
            if (event == 90)
            {
               sendLoginStartedBroadcast(sequence);
            }
            else if (event == 106)
            {
               sendLoginStatusWithTc(event);
            }
            else
            {
               Message msg = new Message();
               msg.what = 1; // auth result
               msg.arg1 = event;
               msg.obj = sequence;
               handler.sendMessage(msg);
            }
         }
         catch(Exception e)
         {
            ConnectionLog.e("OM.DSHelper", e.getMessage());
         }
      }

      private void processIntent(Context context, Intent intent)
      {
         try
         {
            ConnectionLog.i("OM.DSHelper","recieved intent:" + intent.getAction());
            dispatchIntent(context, intent);
         }
         catch (Exception e)
         {
            ConnectionLog.e("OM.DSHelper","Exception trying to process intent in HotspotBroadcastReceiver.onReceive()");
            ConnectionLog.e("OM.DSHelper",e.getMessage());
         }
      }

      /**
       * Intents without this app's package are dropped, except SCREEN_ON, which passes the check
       * but matches no action below and returns; any unmatched action returns without an event.
       */
      private void dispatchIntent(Context context, Intent intent)
      {
         String targetPkg = intent.getPackage();

         // Verify that the broadcast is intended for us.
         if (!intent.getAction().equals("android.intent.action.SCREEN_ON") && (targetPkg == null || !targetPkg.equals(context.getPackageName())))
         {
            ConnectionLog.i("OM.DSHelper",String.format("HotspotBroadcastReceiver: foreign intent (%s), returning", intent.getAction()));
            return;
         }

         String action = intent.getAction();
         int event = -1;
         if (action.equals("com.ixvirio.hotspot.LOGIN_STARTED"))
            event = 90;
         else if (action.equals("com.ixvirio.hotspot.LOGIN_FAILED"))
            event = 100;
         else if (action.equals("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT"))
            event = 102;
         else if (action.equals("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED"))
            event = 52;
         else if (action.equals("com.ixvirio.hotspot.LOGIN_SUCCESSFUL"))
            event = 50;
         else if (action.equals("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT"))
            event = 106;
         else
            return;

         handleHotspotState(event, intent);
      }

      /**
       * processIntent already catches and logs exceptions, so this outer catch only adds one log
       * line.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         try
         {
            processIntent(context, intent);
         }
         catch (Exception e)
         {
            ConnectionLog.e("OM.DSHelper","Exception trying to queue intent in HotspotBroadcastReceiver.onReceive()");
         }
      }

      /**
       * Called once from the constructor; the filter lists the same six actions dispatchIntent
       * maps, and a local registration receives only broadcasts sent within this process.
       */
      public void register()
      {
         IntentFilter filter = new IntentFilter();
         filter.addAction("com.ixvirio.hotspot.LOGIN_STARTED");
         filter.addAction("com.ixvirio.hotspot.LOGIN_FAILED");
         filter.addAction("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT");
         filter.addAction("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED");
         filter.addAction("com.ixvirio.hotspot.LOGIN_SUCCESSFUL");
         filter.addAction("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT");
         LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
      }
   }

   /**
    * Sends a location update only while Wi-Fi is connected; it does not check hotspot
    * initialization.
    */
   void updateLocation()
   {
      if (WifiUtil.getsInstance(context).isConnected())
         hotspot.hotspotLocationUpdate();
   }

   /**
    * Started from onConnectionEvent on each Wi-Fi connection; the upload runs on its own thread,
    * so the caller returns at once.
    */
   void uploadLogs()
   {
      if (!isHotspotInitialized())
      {
         //dsService not available
         ConnectionLog.i("OM.DSHelper", new Object[]{"HotSpot is not initialized"});
         return;
      }
      NamedThread ndThread = new NamedThread(new Runnable() {
         @Override
         public void run() {
            ConnectionLog.i("OM.DSHelper", new Object[]{"Calling hotspotUploadLogs"});
            if (hotspot != null) {
               hotspot.hotspotUploadLogs();
            }
         }
      });
      ndThread.start();
   }

   /**
    * Called by AuthTimer when the timeout expires; posting what=3 moves handling to the
    * main-looper callback, which sets 18101 itself.
    */
   @Override
   public void onAuthTimeout()
   {
      ConnectionLog.i("OM.DSHelper", new Object[]{"DS AuthenticationTimeout triggered"});
      Message msg = new Message();
      msg.what = 3;        // auth timeout
      msg.arg1 = 18101;
      handler.sendMessage(msg);
   }

   /**
    * Forwards only non-null events, as onConnectionEvent reads the status without a null check.
    */
   private class ConnectionProgressReceiver extends OMEventReceiver<OMConnectionProgressEvent>
   {
      @Override
      public void onEvent(OMConnectionProgressEvent evt)
      {

         if(evt != null)
            onConnectionEvent(evt);

      }
   }

   /**
    * Only a CONNECTED status on a Wi-Fi network triggers a log upload; every other status or
    * network type is ignored.
    */
   public void onConnectionEvent(OMConnectionProgressEvent evt)
   {
      switch (evt.getStatus())
      {
         case CONNECTED:

            if(evt.getNetworkType() == EnumOMNetworkType.WIFI)
            {
               ActivationLog.i("OM.DSHelper", new Object[] {"connected to WIFI network, calling DSService uploadlog"});
               uploadLogs();
            }
            else
            {
               ActivationLog.i("OM.DSHelper", new Object[] {"connected to network type other than Wi-Fi"});
            }
            break;
         default:
            break;
      }
   }

   /**
    * Does nothing unless DS is registered; otherwise replaces any running timer with a new
    * AuthTimer of 40 that calls onAuthTimeout, so at most one timer is pending.
    */
   protected void startAuthenticationTimer()
   {
      if (!DsPrefs.getInstance(context).isDsRegistered())
      {
         ConnectionLog.i("OM.DSHelper",new Object[]{"not starting auth timeout as DS is not yet registered"});
         return;
      }
      if (authTimer != null)
      {
         authTimer.stop();
         authTimer = null;
      }
      authTimer = new AuthTimer(this,40);
      authTimer.start();
   }

   /**
    * Skips when DS is not registered, matching startAuthenticationTimer, which arms no timer in
    * that state.
    */
   protected void stopAuthenticationTimer()
   {
      if (!DsPrefs.getInstance(context).isDsRegistered())
      {
         ConnectionLog.i("OM.DSHelper",new Object[]{"auth timeout timer stop not required as DS is not yet registered"});
         return;
      }
      if (authTimer == null)
         return;
      authTimer.stop();
      authTimer = null;
      ConnectionLog.i("OM.DSHelper",new Object[]{"stopped authetication timeout timer"});
   }
}
