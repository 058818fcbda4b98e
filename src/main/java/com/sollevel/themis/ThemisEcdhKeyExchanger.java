/*
 * Obtains a shared key with the server by elliptic-curve Diffie-Hellman on P-521 and saves it in
 * ApplicationPrefs, together with the caller id the server returns. The single instance from
 * getInstance subscribes to connectivity and provision events in its constructor. Connectivity
 * changes, a finished provision, initiateKeyExchange and renewThemisKey all end in
 * generateThemisKey, which runs the exchange on a new thread; that thread skips the work when a
 * key is already stored and takes exchangeLock through tryLock, so only one exchange runs at a
 * time. The DNS path does the whole exchange through ThemisKeyExchanger, while the HTTP path posts
 * the client public key as JSON and handles the reply in processServerResponse. Both derive the
 * key in deriveSharedKey from the keyPair generated just before, and both record a time-to-live
 * that gates the next attempt.
 */
package com.sollevel.themis;

import android.content.Context;
import android.util.Base64;

import app.event.EventCenter;
import app.net.HttpCallback;
import app.net.OMHttpRequest;
import app.net.OMHttpClient;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.themis.dns.ThemisKeyExchanger;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.Constants;
import com.sollevel.util.NamedThread;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.net.HttpURLConnection;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.params.ECPublicKeyParameters;

/**
 * Helper class for generating ECDHE keys. Listens to OMConnectivityEvent and OMProvisionEvent. When the app is
 * activated and no themis key is stored, initiates a key exchange over DNS (connected) or HTTP (online or after
 * provisioning).
 * 
 */
public class ThemisEcdhKeyExchanger
{
	/** Type of key exchange mode - Over HTTP or DNS */
	public enum KeyExchangeMode
	{
		HTTP, DNS
	};

	/**
	 * Set each time the singleton is built. Every prefs, config and connection lookup in the class
	 * uses it.
	 */
	private static Context appContext;
	private static ThemisEcdhKeyExchanger instance;
	/**
	 * Regenerated at the start of each DNS or HTTP exchange and read by deriveSharedKey when the
	 * server key arrives. exchangeLock keeps a second exchange from replacing it part way through.
	 */
	private AsymmetricCipherKeyPair keyPair = null;
	private HexUtils ecdhHelper;
	/**
	 * Written on the worker thread by the exchange methods and used only for the duration logs.
	 */
	private long startTime, endTime;
	private BackOffManager backOff;
	private final ConnectivityEventReceiver connectivityReceiver;
	private ProvisionEventReceiver provisionReceiver;

	/**
	 * Only ever taken with tryLock, so a thread that finds it held gives up instead of waiting.
	 */
	ReentrantLock exchangeLock = new ReentrantLock();

	private ThemisEcdhKeyExchanger(Context context)
	{
		appContext = context;
		ecdhHelper = HexUtils.getInstance();
		connectivityReceiver = new ConnectivityEventReceiver();
		backOff = new BackOffManager();
		provisionReceiver = new ProvisionEventReceiver();
		subscribeToEvents();
	}

	/** Helper class for making HTTP exchanges */
	private class HttpExchangeClient implements HttpCallback
	{
		OMHttpClient client = null;

		public HttpExchangeClient(String clientLabel)
		{
			client = new OMHttpClient(this, clientLabel);
		}

		/**
		 * Left empty because sendHttpExchangeKeysRequest sends with isSync true and then reads the
		 * result itself through processResponse.
		 */
		@Override
		public void httpInterfaceCallback(OMHttpRequest response)
		{

		}

		public OMHttpClient getHttpClient()
		{
			return client;
		}

		// Processes the Http response from the server
		public void processResponse()
		{
			// Any status other than 200 is logged and dropped, so no key is stored and the REST
			// time-to-live is not updated.
			int responseCode = client.getStatusCode();
			if (responseCode != HttpURLConnection.HTTP_OK)
			{
				Logger.error("OM.ThemisEcdhKeyExchanger", "Received HTTP status code: ", String.valueOf(responseCode));
				return;
			}
			else
			{
				String exchangeKeys = client.getResponseData();
				processServerResponse(exchangeKeys);// process the server response
			}
		}

		// Send Http request to server
		public void sendHttpRequest(String url, int timeout, String request, boolean isSync)
		{
			client.sendHttpRequest(url, timeout, request, isSync, 60);
		}

	}

	/**
	 * Parse json string in a ecdh exchange response
	 * 
	 * @param jsonStr
	 * @return
	 */
	private ExchangeResponse parseKeyExchangeResponse(String jsonStr)
	{
		// Keys missing from the reply leave their fields null, or ttml at 0. Any exception,
		// including malformed JSON, returns null. A ttml of 5 becomes 300 seconds.
		try
		{
			ExchangeResponse eResponse = new ExchangeResponse();
			JSONObject jo = new JSONObject(jsonStr);

			if (jo.has("kx"))
				eResponse.keyX = jo.getString("kx");

			if (jo.has("ky"))
				eResponse.keyY = jo.getString("ky");

			if (jo.has("id"))
				eResponse.callerId = jo.getString("id");

			if (jo.has("cid"))
				jo.getString("cid"); // Just reading the value..we don't use it

			if (jo.has("ttml"))
				eResponse.ttml = jo.getInt("ttml") * 60; // Multiply by 60 to convert to
															// secs

			return eResponse;
		}
		catch (JSONException e)
		{
			Logger.error("OM.ThemisEcdhKeyExchanger", e.getMessage());
		}
		catch (Exception e)
		{
			Logger.error("OM.ThemisEcdhKeyExchanger", e.getMessage());
		}
		return null;
	}

	/**
	 * Method called to hand receipt of an OMConnectivityEvent
	 * 
	 * @param event
	 *            - the OMConnectivityEvent received
	 */
	private void onConnectivityEvent(OMConnectivityEvent event)
	{
		// Exchanges start only when the activated state is 2; any other value ignores the event.
		if (ApplicationPrefs.getInstance(appContext).getAppActivatedState() != 2)
			return;

		KeyExchangeMode mode = KeyExchangeMode.DNS;

		// Online events use HTTP and connected events use DNS. A stored key stops both, and every
		// other state returns before a thread is started.
		switch (event.getConnectionState())
		{
		case ONLINE:
			Logger.verbose("OM.ThemisEcdhKeyExchanger", "Received online event...");
			if (hasThemisKey())
			{
				return;
			}
			mode = KeyExchangeMode.HTTP;
			break;
		case CONNECTED:
			Logger.verbose("OM.ThemisEcdhKeyExchanger", "Received associated/connected event...");
			if (hasThemisKey())
			{
				return;
			}
			mode = KeyExchangeMode.DNS;
			break;
		default: // don't initiate key exchanges in any other OMConnectivity States
			return;
		}
		generateThemisKey(mode);
	}

	/**
	 * Perform Exchange operation.
	 * 
	 * @param mode
	 */
	private void performExchange(KeyExchangeMode mode)
	{
		if (mode == KeyExchangeMode.DNS)
		{
			performDnsExchange();
		}
		else
			if (mode == KeyExchangeMode.HTTP)
			{
				performHttpExchange();
			}
	}

	/**
	 * Store themis key in shared prefs
	 * 
	 * @param themisKey
	 * @throws InterruptedException
	 */
	private void storeThemisKey(ThemisKey themisKey) throws InterruptedException
	{
		// Wait 3 secs before storing the key
		Thread.sleep(3000L);

		// This runs on the worker thread while exchangeLock is held, so the three-second wait also
		// delays the release of the lock.
		ApplicationPrefs.getInstance(appContext).setThemisKey(themisKey);
	}

	/** Send an Http exchange request to the server. */
	private void sendHttpExchangeKeysRequest(ECPublicKeyParameters clientPublicKey)
	{
		Logger.info("OM.ThemisEcdhKeyExchanger", "sendHttpExchangeKeysRequest");

		// BigInteger.toByteArray drops leading zero bytes, so a P-521 coordinate, which needs up
		// to 66 bytes, can come out shorter. The lengths are logged before both coordinates pass
		// through padTo66Bytes for the kx and ky fields.
		Logger.debug("OM.ThemisEcdhKeyExchanger", "clientX len:", String.valueOf(clientPublicKey.getQ().getX().toBigInteger().toByteArray().length), " clientY len:",
				String.valueOf(clientPublicKey.getQ().getY().toBigInteger().toByteArray().length));

		byte[] kxBytes = HexUtils.padTo66Bytes((clientPublicKey.getQ().getX().toBigInteger().toByteArray()));
		byte[] kyBytes = HexUtils.padTo66Bytes((clientPublicKey.getQ().getY().toBigInteger().toByteArray()));

		String b64enkxBytes = Base64.encodeToString(kxBytes, Base64.NO_WRAP);
		String b64enkyBytes = Base64.encodeToString(kyBytes, Base64.NO_WRAP);

		// dummy values for id and cid
		String b64enidbytes = Base64.encodeToString(new byte[] {
				0x00, 0x00, 0x00, 0x00, 0x00
		}, Base64.NO_WRAP);
		String b64encidbytes = Base64.encodeToString(new byte[] {
				0x00, 0x00, 0x00, 0x00, 0x00
		}, Base64.NO_WRAP);

		JSONObject exchangeRequest = new JSONObject();

		try
		{
			exchangeRequest.put("kx", b64enkxBytes);
			exchangeRequest.put("ky", b64enkyBytes);
			exchangeRequest.put("id", b64enidbytes);
			exchangeRequest.put("cid", b64encidbytes);

			String url = Config.getInstance(appContext).getKronosEcdhKeyExchangeUrl();
			// Send the http request
			String request = exchangeRequest.toString();
			// A new client is created for each request, labelled with the app name, and posts JSON
			// to the configured Kronos exchange URL.
			HttpExchangeClient httpExchange = new HttpExchangeClient(Constants.appName);

			httpExchange.getHttpClient().setContentType("application/json");

			// Send the http request and process the response
			httpExchange.sendHttpRequest(url, 1, request, true);
			// Runs right after the synchronous send returns, reading the status and body it left
			// on the client.
			httpExchange.processResponse();
		}
		catch (JSONException e)
		{
			Logger.error("OM.ThemisEcdhKeyExchanger", e);
		}

	}

	/** Generate the shared key from client private key pair and server public keypair */
	private byte[] deriveSharedKey(String serverPublicKeyYHex, String serverPublicKeyXHex)
	{
		// The parameters come Y first, then X, while getServerPublicKey takes X, then Y; both
		// callers pass (serverKy, serverKx). The agreed value from doECDH with the current
		// keyPair's private key is padded when shorter than 66 bytes and then hashed. A null
		// agreed value returns null, which both callers log as a failed derivation.
		byte[] sha256Digest = null;
		ECPublicKeyParameters sPublicKey = ecdhHelper.getServerPublicKey(serverPublicKeyXHex, serverPublicKeyYHex);
		byte[] agreedValue = ecdhHelper.doECDH(keyPair.getPrivate(), sPublicKey);
		if (agreedValue != null)
		{

			Logger.debug("OM.ThemisEcdhKeyExchanger", "Result size:", String.valueOf(agreedValue.length));
			// Pad the shared secret to 66 bytes if it is shorter
			if (agreedValue.length < 66)
			{
				agreedValue = HexUtils.padTo66Bytes(agreedValue);
			}
			sha256Digest = ecdhHelper.getSha256Digest(agreedValue);
		}
		return sha256Digest;
	}

	private void subscribeToEvents()
	{
		EventCenter.getInstance().subscribe(OMConnectivityEvent.class, connectivityReceiver);
		EventCenter.getInstance().subscribe(OMProvisionEvent.class, provisionReceiver);
	}

	/**
	 * Process the key exchange Response
	 * 
	 * @param serverResponse
	 */
	private void processServerResponse(String serverResponse)
	{
		try
		{
			// A null or empty body, an unparsable reply or a reply without a caller id returns
			// here, before any key or time-to-live is saved.
			if (serverResponse == null || serverResponse.length() <= 0)
			{
				Logger.info("OM.ThemisEcdhKeyExchanger", "processServerResponse:Server response is null or empty");
				return;
			}
			else
			{
				ExchangeResponse eResponse = parseKeyExchangeResponse(serverResponse);
				if (eResponse == null || StringUtils.isNullOrEmpty(eResponse.callerId))
					return; // Doesn't make sense to do anything more, server did not send
					// us the ID

				byte[] kxBytes = Base64.decode(eResponse.keyX, Base64.NO_WRAP);
				byte[] kyBytes = Base64.decode(eResponse.keyY, Base64.NO_WRAP);

				// The Base64 coordinates are turned into hex for deriveSharedKey. The caller id is
				// likewise decoded and stored as hex next to the hex digest.
				String serverKx = HexUtils.toHex(kxBytes);
				String serverKy = HexUtils.toHex(kyBytes);

				Logger.debug("OM.ThemisEcdhKeyExchanger", "serverX Len: ", String.valueOf(serverKx.length()), " serverY Len: ", String.valueOf(serverKy.length()));
				byte[] sha256Digest = deriveSharedKey(serverKy, serverKx);
				if (sha256Digest != null)
				{
					Logger.info("OM.ThemisEcdhKeyExchanger", "Successfully derived themis key");
					String finalThemisKey = HexUtils.toHex(sha256Digest);
					byte[] decodedId = Base64.decode(eResponse.callerId, Base64.NO_WRAP);
					String theId = HexUtils.toHex(decodedId);
					ThemisKey generatedThemisKey = new ThemisKey(finalThemisKey, theId);

					storeThemisKey(generatedThemisKey);
				}
				else
				{
					Logger.info("OM.ThemisEcdhKeyExchanger", "Could not derive themis key,something went wrong..");
				}

				// Reached whether or not derivation worked, so the time-to-live below is recorded
				// either way.
				endTime = System.currentTimeMillis();
				Logger.debug("OM.ThemisEcdhKeyExchanger", "Key exchange attempt ended after ", String.valueOf(endTime - startTime), "ms");

				// Update ttml
				ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(appContext);
				// A ttml of 0 is stored as 0. Otherwise the seconds become milliseconds and are
				// added to the last call time that performHttpExchange saved, so 300 seconds after
				// a call at 1,000,000 ms stores 1,300,000.
				if (eResponse.ttml == 0)
				{
					appPrefs.setThemisTtml("ThemisRestKeyExchangeTtml", eResponse.ttml * 1000);
				}
				else
				{
					long lastCallTimeSystem = appPrefs.getThemisLastCallTime("ThemisRestKeyExchangeLastCallTime");
					appPrefs.setThemisTtml("ThemisRestKeyExchangeTtml",
							lastCallTimeSystem + (eResponse.ttml * 1000));
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions here, including an interruption of the sleep in storeThemisKey, are only
			// logged at debug level.
			Logger.debug("OM.ThemisEcdhKeyExchanger", e.getMessage());
		}

	}

	/** Returns true if Themis Key is present in Shared Prefs */
	private boolean hasThemisKey()
	{
		return ApplicationPrefs.getInstance(appContext).getThemisKey() == null ? false : true;
	}

	private class ConnectivityEventReceiver extends OMEventReceiver<OMConnectivityEvent>
	{
		@Override
		public void onEvent(OMConnectivityEvent event)
		{
			if (event != null)
			{
				onConnectivityEvent(event);
			}
		}
	}

	private class ProvisionEventReceiver extends OMEventReceiver<OMProvisionEvent>
	{
		@Override
		public void onEvent(OMProvisionEvent event)
		{
			// Only a completed, successful, non-startup provision in activated state 2 with no
			// stored key starts an HTTP exchange.
			ProvisionManager.ProvisionOperationState state = event.getOperationState();
			ProvisionManager.ProvisionResult result = event.getResult();
			boolean isStartUpProvision = event.isStartUp();
			if (state == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED)
			{
				if (result == ProvisionManager.ProvisionResult.SUCCESS)
				{
					if (!isStartUpProvision)
					{
						if (ApplicationPrefs.getInstance(appContext).getAppActivatedState() == 2)
						{
							if (!hasThemisKey())
							{
								// perform ECDHE key exchanges over http
								Logger.info("OM.ThemisEcdhKeyExchanger", "Provision Completed, Perform Key exchanges through http");
								generateThemisKey(KeyExchangeMode.HTTP);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the singleton instance, creating it on first use.
	 */
	public static synchronized ThemisEcdhKeyExchanger getInstance(Context context)
	{
		// Synchronized so that concurrent first calls build and subscribe only one instance. The
		// context passed on later calls is ignored.
		if (instance == null)
		{
			instance = new ThemisEcdhKeyExchanger(context);
		}
		return instance;
	}

	/**
	 * Async call to generate a themis key
	 * 
	 * @param mode
	 *            - Key Exchange Mode
	 */
	public void generateThemisKey(final KeyExchangeMode mode)
	{
		try
		{
			new NamedThread(new Runnable() {

				@Override
				public void run()
				{
					boolean lockAcquired = false;
					try
					{
						Logger.info("OM.ThemisEcdhKeyExchanger", "performECDHExchange via " + mode.toString());
						// The stored key is checked again on the worker thread, because it may
						// have been saved since the caller checked.
						if (ApplicationPrefs.getInstance(appContext).getThemisKey() != null)
						{
							Logger.info("OM.ThemisEcdhKeyExchanger", "Key already present..., exiting.");
							return;
						}

						Logger.info("OM.ThemisEcdhKeyExchanger", "Trying to acquire key exchange lock");
						lockAcquired = exchangeLock.tryLock();
						if (lockAcquired)
						{
							Logger.info("OM.ThemisEcdhKeyExchanger", "Acquired key exchange lock");
							performExchange(mode);
						}
						else
						{
							Logger.info("OM.ThemisEcdhKeyExchanger", "Failed to acquire key exchange lock");
							return;
						}

					}
					catch (Exception ex)
					{
						Logger.error("OM.ThemisEcdhKeyExchanger", ex.getMessage());
					}
					finally
					{
						// Unlocks only when tryLock succeeded, because unlocking a lock this
						// thread does not hold would throw.
						if (lockAcquired)
						{
							Logger.info("OM.ThemisEcdhKeyExchanger", "Unlocking key exchange lock");
							exchangeLock.unlock();
							Logger.info("OM.ThemisEcdhKeyExchanger", "Unlocked key exchange lock");
						}
					}
				}
			}, "OM.ThemisKeyExchange").start();
		}
		catch (Exception e)
		{
			Logger.error("OM.ThemisEcdhKeyExchanger", e.getMessage());
		}
	}

	/**
	 * Initiate a key exchange based on current connectivity state
	 */
	public synchronized void initiateKeyExchange()
	{
		// An associated connection is preferred and uses DNS, and being only online uses HTTP.
		// With neither, nothing starts.
		if (hasThemisKey())
		{
			return;
		}

		ConnectionManagerSM cmSm = ConnectionManagerSM.getInstance(appContext);
		KeyExchangeMode mode;

		if (cmSm.isAssociated())
		{
			mode = KeyExchangeMode.DNS;
		}
		else
			if (cmSm.isOnline())
			{
				mode = KeyExchangeMode.HTTP;
			}
			else
			{
				return;
			}
		generateThemisKey(mode);
	}

	public synchronized void renewThemisKey()
	{
		// The old key is deleted first so the checks in initiateKeyExchange and on the worker
		// thread do not stop the exchange. If the device is neither associated nor online, the key
		// stays deleted until a later event starts an exchange.
		ApplicationPrefs.getInstance(appContext).deleteThemisKey();
		initiateKeyExchange();
	}

	/** Perform key exchanges over DNS */
	private void performDnsExchange()
	{
		try
		{
			ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(appContext);
			final long INVALID_TIMETOLIVE_MINUTES = 0;
			startTime = System.currentTimeMillis();
			// The stored DNS time-to-live and startTime are passed to ThemisUtil.isAboveBoth, and
			// an active back off also blocks the attempt.
			long dnsTimeToLive = appPrefs.getThemisTtml("ThemisDnsKeyExchangeTtml");
			if (ThemisUtil.isAboveBoth(startTime, INVALID_TIMETOLIVE_MINUTES, dnsTimeToLive) && !backOff.isBackOffActive())
			{
				Logger.info("OM.ThemisEcdhKeyExchanger", "performing ECDH Exchange over DNS");

				// The call time is saved before the exchange, so a positive TTML from this reply
				// is added to this attempt's start time.
				appPrefs.setThemisLastCallTime("ThemisDnsKeyExchangeLastCallTime", startTime);
				backOff.setLastCallTime(startTime);

				Logger.debug("TAG", String.format("=========ECDHExchangeOverDNS:Start  operation at %d ms=========", startTime));
				boolean initBackOff;
				keyPair = ecdhHelper.generateKeyPair("P-521");

				ThemisKeyExchanger keyExchanger = new ThemisKeyExchanger();
				keyExchanger.performKeyExchange(appContext, (ECPublicKeyParameters) keyPair.getPublic());

				if (keyExchanger.isSuccessful())
				{
					byte[] sha256Digest = null;
					String serverKx = keyExchanger.getPublicKeyX();
					String serverKy = keyExchanger.getPublicKeyY();
					Logger.debug("OM.ThemisEcdhKeyExchanger", "serverX Len: ", String.valueOf(serverKx.length()), " serverY Len: ", String.valueOf(serverKy.length()));

					sha256Digest = deriveSharedKey(serverKy, serverKx);

					if (sha256Digest != null)
					{
						Logger.info("OM.ThemisEcdhKeyExchanger", "Successfully derived themis key");
						String finalThemisKey = HexUtils.toHex(sha256Digest);
						String theId = keyExchanger.getCallerId();

						ThemisKey generatedThemisKey = new ThemisKey(finalThemisKey, theId);
						storeThemisKey(generatedThemisKey);
						initBackOff = false;
						backOff.resetBackOff();

					}
					else
					{
						// A failed derivation and a failed exchange both ask backOff whether the
						// threshold of 5 is reached, while a successful derivation resets it.
						initBackOff = backOff.isThresholdReached(5);
						Logger.info("OM.ThemisEcdhKeyExchanger", "Could not derive themis key,something went wrong..");
					}
					// If the TTML from the response is zero, store zero as well
					final long timeToLive = keyExchanger.getTtml();
					// The TTML is only updated after a successful exchange. 0 is stored as 0, a
					// positive value is multiplied by 1000 and added to the saved last call time,
					// and a negative value leaves the old one in place.
					if (timeToLive == 0)
					{
						appPrefs.setThemisTtml("ThemisDnsKeyExchangeTtml", timeToLive * 1000);
					}
					else
						if (timeToLive > 0)
						{
							long lastCallTimeSystem = appPrefs.getThemisLastCallTime("ThemisDnsKeyExchangeLastCallTime");
							appPrefs.setThemisTtml("ThemisDnsKeyExchangeTtml", lastCallTimeSystem + (timeToLive * 1000));
						}
				}
				else
				{
					initBackOff = backOff.isThresholdReached(5);
				}

				if (initBackOff)
				{
					Logger.info("OM.ThemisBackoff", "General back off started for DNS Key Exchanges");
					backOff.backOffThemisCall(false);
				}

				endTime = System.currentTimeMillis();
				Logger.info("OM.ThemisEcdhKeyExchanger", "Key exchange attempt ended after ", String.valueOf(endTime - startTime), "ms");
			}
			else
			{
				Logger.info("OM.ThemisEcdhKeyExchanger", "Key exchange not performed.... as do not call seconds not over..");
			}
		}
		catch (Exception e)
		{
			Logger.error("OM.ThemisEcdhKeyExchanger", e.getMessage());
		}
	}

	/** Perform Key Exchanges over HTTP */
	private void performHttpExchange()
	{
		try
		{
			startTime = System.currentTimeMillis();
			long ttml = ApplicationPrefs.getInstance(appContext).getThemisTtml("ThemisRestKeyExchangeTtml");
			// Unlike the DNS path, no back off is checked here. The call time is saved before
			// sending so that processServerResponse can add the reply's TTML to it.
			if (ThemisUtil.isAboveBoth(startTime, 0, ttml))
			{
				Logger.info("OM.ThemisEcdhKeyExchanger", "performing ECDH Exchange over HTTP");
				ApplicationPrefs.getInstance(appContext).setThemisLastCallTime("ThemisRestKeyExchangeLastCallTime", startTime);

				Logger.debug("TAG", String.format("=========ECDHExchangeOverHTTP:Start operation at %d ms=========", startTime));
				keyPair = ecdhHelper.generateKeyPair("P-521");
				sendHttpExchangeKeysRequest((ECPublicKeyParameters) keyPair.getPublic());
			}
		}
		catch (Exception e)
		{
			Logger.error("OM.ThemisEcdhKeyExchanger", e.getMessage());
		}
	}

	/** Fields of the server's key exchange response: Base64 key coordinates, caller id, TTML in seconds. */
	private static class ExchangeResponse
	{
		String keyX;
		String keyY;
		String callerId;
		/**
		 * Stays 0 when the reply has no ttml, and processServerResponse then stores 0.
		 */
		int ttml;
	}
}
