/*
 * Turns pending access point and cellular network lists into Themis DNS query strings and hands
 * them to the shared APQueryRunner for sending. processNewNetworks checks the configuration and
 * the stored Themis key, and starts a key exchange instead of querying when no key is stored. It
 * then calls buildQueries, which cuts the access points into chunks of at most 15 and builds a
 * fresh message header with a random IV for every attempt. JniHelper encodes each chunk; when it
 * reports an over-long query, the loop drops the cellular data or shrinks the chunks and retries.
 * The static context set by the constructor backs every preferences lookup.
 */
package com.sollevel.themis.dns;

import android.content.Context;
import android.location.Location;

import com.cytaren.themis.dns.JniHelper;
import com.cytaren.themis.dns.JniHelper.AccessPoint;
import com.cytaren.themis.dns.JniHelper.BSSID;
import com.cytaren.themis.dns.JniHelper.CellularNetwork;
import com.cytaren.themis.dns.JniHelper.LocationInfo;
import com.cytaren.themis.dns.JniHelper.PreparedQuery;
import com.cytaren.themis.dns.JniHelper.ThemisMessageHeader;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.themis.AccessPointInfo;
import com.sollevel.themis.HexUtils;
import com.sollevel.themis.NetworkQuery;
import com.sollevel.themis.ThemisEcdhKeyExchanger;
import com.sollevel.themis.ThemisHandler;
import com.sollevel.themis.ThemisKey;
import com.sollevel.themis.cellular.CellularNetworkHolder;
import com.sollevel.themis.dns.APQueryRunner.QueryRequest;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Class to generate Themis Query strings for APs
 */
public class DnsQueryHandler
{
    private static String LOG_TAG = "OM.ThemisDns.Handler";
    /**
     * Shared singleton sender; all queries built in one call go to it as a single batch.
     */
    private final APQueryRunner dnsSender;
    /**
     * Built around the given listener; processNewNetworks sends with the processor passed to it,
     * which need not be this one.
     */
    public final APQueryResponseProcessor responseProcessor;

    JniHelper dnsHelper;

    // Holds the static Android Context for the application
    private static Context appContext;

    /**
     * Appears only in log text; the length limit itself shows up as the native encoder returning
     * 2.
     */
    private static int MAX_QUERY_LENGTH = 253;

    /**
     * SecureRandom source for the per-header IV bytes.
     */
    Random random = new SecureRandom();

    /**
     * Reused buffer that each header refills with 8 random bytes and stores as 16 hex characters.
     * Its only user, createMessageHeader, runs inside the synchronized buildQueries.
     */
    byte[] ivBytes = new byte[8];


    /**
     * The context is stored statically, so getClientId and getThemisKey use the context of the
     * most recently constructed handler.
     */
    public DnsQueryHandler(final Context context, final ThemisHandler handler, final APQueryResponseProcessor.ResponseListener listener)
    {
        appContext = context;
        dnsHelper = new JniHelper(context);
        responseProcessor = new APQueryResponseProcessor(context, handler, listener);
        dnsSender = APQueryRunner.getInstance();
    }

    /**
     * Returns null when no Themis key is stored. Otherwise it copies the UUID and key from the key
     * and adds a newly drawn IV.
     */
    private ThemisMessageHeader createMessageHeader()
    {
        ThemisMessageHeader messageHeader = new ThemisMessageHeader ();

        ThemisKey key = getThemisKey();
        if (key != null)
        {
            messageHeader.UUID = key.get_uuid();
            messageHeader.encryptionKey = key.get_key();
        }
        else
            return null;
        
        random.nextBytes(ivBytes);
        messageHeader.iv = HexUtils.toHex(ivBytes);

        return messageHeader;
    }

    /**
     * Returns one QueryRequest per chunk the encoder accepted, in input order. Only the first
     * accepted query carries the cellular networks, because the list is cleared after each
     * success. A result of 1 or an unknown code stops the loop and returns the queries built so
     * far. If the chunk size shrinks to zero, the result is an empty list. An empty access point
     * list yields no queries, even when cellular networks are present.
     */
    private synchronized List<QueryRequest> buildQueries (ArrayList<AccessPointInfo> torInput, ArrayList<CellularNetworkHolder> cellularNetworks,
                                                          String profileSuffix, String profileIdVersion, String dialerId,
                                                          LocationInfo locationInfo)
    {
        ArrayList<QueryRequest> queries = new ArrayList<QueryRequest>();
        int inputListSize = torInput.size();
        // Chunk size before the cap of 15. It becomes inputListSize / fraction after each too-long
        // result and is never restored, so later chunks keep the reduced size.
        int ssidFractionSize = inputListSize;
        // Using a fraction value of 1
        int fraction = 1;

        int listPosition;
        int listOffset = 0;

        PreparedQuery pQuery = new PreparedQuery();

        int requestType = 1;

        Logger.info(LOG_TAG, "Input list size = ", inputListSize);
        Logger.info(LOG_TAG, "Cellular networks size = ", cellularNetworks.size());

        // Working copy, so clearing it on overflow or after the first query leaves the caller's
        // list untouched.
        ArrayList<CellularNetworkHolder> mutableCellularNetworks = new ArrayList<CellularNetworkHolder>();
        mutableCellularNetworks.addAll(cellularNetworks);

        while (listOffset < inputListSize)
        {
            // Cleared so that every attempt, retries included, starts from an empty query string.
            pQuery.query = "";
            // Every attempt, including a retry after an over-long result, gets a new header and
            // IV; the header is null when no key is stored.
            ThemisMessageHeader messageHeader = createMessageHeader();

            // Restrict input ssid's to 15 in the list
            listPosition = listOffset + ((ssidFractionSize >= 15) ? 15 : ssidFractionSize);
            // Clamps to the end of the list. Example: 40 entries at chunk size 15 give the slices
            // 0–15, 15–30 and 30–40.
            listPosition = (listPosition < inputListSize) ? listPosition : inputListSize;
            List<AccessPointInfo> subList = torInput.subList(listOffset, listPosition);

            AccessPoint[] accessPoints = buildAccessPoints (subList);
            CellularNetwork[] cellulars = buildCellularNetworks (mutableCellularNetworks);
            // The branches below treat the result as 0 for success with pQuery.query filled, 1 for
            // invalid input and 2 for a query that is too long.
            int retResult = dnsHelper.JniCreateThemisMsgAPQuery(messageHeader, requestType, profileIdVersion, dialerId,
                    accessPoints.length, accessPoints,
                    cellulars.length, cellulars,
                    locationInfo,
                    profileSuffix, pQuery);

            if (retResult != 0)
            {
                if (retResult == 2)
                {
                    // Query too long: drop the cellular networks or
                    // continuously divide the input list until satisfied
                    if ((ssidFractionSize == 1) && (cellulars.length > 0))
                    {
                        // Cellular data is dropped only once chunks are down to one access point;
                        // the same chunk is then retried without it.
                        mutableCellularNetworks.clear();
                        Logger.verbose(LOG_TAG, String.format("Query length not within %d, removing cellular network", MAX_QUERY_LENGTH));
                    }
                    else
                    {
                        fraction ++;
                        Logger.verbose(LOG_TAG, String.format("Query length not within %d, dividing the ssidlist into %d",
                                MAX_QUERY_LENGTH, fraction));
                        // Example with 40 access points: fraction 2 gives 20, which the cap turns
                        // back into 15, so the chunk fails again; fraction 3 gives 13. listOffset
                        // is unchanged, so the same starting position is retried.
                        ssidFractionSize = inputListSize / fraction;
                        if (ssidFractionSize == 0)
                        {
                            Logger.error(LOG_TAG, "Cannot form query, ssid's length reached zero.... ", retResult);
                            // Throws away queries already accepted, so the caller gets nothing
                            // rather than a partial set.
                            queries = new ArrayList<QueryRequest>();
                            break;
                        }
                    }
                    // Retries from the same listOffset, with a smaller chunk or without cellular
                    // data.
                    continue;
                }
                else if (retResult == 1)
                {
                    Logger.error(LOG_TAG, "Invalid input.... ", retResult);
                }
                else
                {
                    Logger.error(LOG_TAG, "Unknown error occurred.... ", retResult);
                }
                // Reached on code 1 or any other nonzero code; queries built before it are kept.
                break;
            }
            else
            {
                Logger.info(LOG_TAG, String.format("Prepared APQuery length = %d, query = %s", pQuery.query.length(), pQuery.query));
                // Copies the sublist and the cellular list, so later clearing and slicing cannot
                // change what this request holds.
                queries.add(new QueryRequest(messageHeader, pQuery, accessPoints, new ArrayList<AccessPointInfo>(subList), cellulars, new ArrayList<CellularNetworkHolder>(mutableCellularNetworks)));
                // Cellular networks go only with the first accepted query.
                mutableCellularNetworks.clear();
                // A new holder is needed because the previous one now belongs to the stored
                // QueryRequest.
                pQuery = new PreparedQuery();
                listOffset = listPosition;
            }
        }
        return queries;
    }

    /**
     * Converts each AccessPointInfo into a native AccessPoint, keeping the input order.
     */
    private AccessPoint[] buildAccessPoints(List<AccessPointInfo> in)
    {
        int i = 0;

        AccessPoint[] aps = new AccessPoint[in.size()];
        // Restricting the number of bssid per AP to maximum of 18
        int bssidCount;
        for (AccessPointInfo ai : in)
        {
            AccessPoint ap = new AccessPoint();
            ap.setSSID(ai.ssid);
            ap.isOpen = ai.open;

            ArrayList<BSSID> bssidList = new ArrayList<BSSID>(ap.bssidCount);
            bssidCount = 0;
            for (String mac : ai.bssids)
            {
                bssidList.add(new BSSID(mac));
                bssidCount ++;
                // Keeps at most the first 18 BSSIDs per access point, so one with 25 contributes
                // 18.
                if (bssidCount >= 18)
                    break;
            }

            ap.setBssidList(bssidList);

            aps[i++] = ap;
        }

        return aps;
    }

    /**
     * Copies each holder's cellular fields (country, network, area, cell, system, network id, base
     * station) into a native CellularNetwork at the same index.
     */
    private CellularNetwork[] buildCellularNetworks(ArrayList<CellularNetworkHolder> networks)
    {
        int networksSize = networks.size();
        CellularNetwork[] cellularNetworks = new CellularNetwork[networksSize];

        int i;
        for (i = 0; i < networksSize; i ++)
        {
            com.sollevel.themis.cellular.CellularNetwork cellNetwork = networks.get(i).getCellularNetwork();
            CellularNetwork network = new CellularNetwork(cellNetwork.getMobileCountryCode(),
                    cellNetwork.getMobileNetworkCode(), cellNetwork.getLocationAreaCode(),
                    cellNetwork.getCellId(), cellNetwork.getSystemId(),
                    cellNetwork.getNetworkId(), cellNetwork.getBaseStationId());
            cellularNetworks[i] = network;
        }

        return cellularNetworks;
    }

    /**
     * Reads preferences through the static context, so a constructor must have run first.
     */
    private String getClientId()
    {
        ApplicationPrefs applicationPrefs = ApplicationPrefs.getInstance(appContext);
        return applicationPrefs.getClientID();
    }

    /**
     * Read from preferences on every call; null means no key is stored.
     */
    private ThemisKey getThemisKey()
    {
        ApplicationPrefs applicationPrefs = ApplicationPrefs.getInstance(appContext);
        return applicationPrefs.getThemisKey();
    }


    /**
     * Returns true only when queries were built and the sender accepted them. It returns false
     * without sending when the suffix or profile string is empty, or when no key is stored, in
     * which case a key exchange starts so that a later call can succeed. It also returns false
     * when no queries were built; the listener is then told that processing completed with a count
     * of 0.
     */
    public boolean processNewNetworks(NetworkQuery query, APQueryResponseProcessor responseHandler)
    {
        Config config = Config.getInstance(appContext);
        String suffix = config.getKronosDnsHostNameSuffix();
        // Form is id + ".V" + version; for example, id 12 and version 3 give 12.V3.
        String profileIdVersion = config.getProfileID() + ".V"+ config.getProfileVersion();
        String dialerId = getClientId();

        Logger.debug(LOG_TAG, "Dialer ID for DNS = ", dialerId);

        if (StringUtils.isNullOrEmpty(suffix) || StringUtils.isNullOrEmpty(profileIdVersion) )
        {
            Logger.error(LOG_TAG, "Suffix or profileIdVersion is null or empty, cant process...");
            return false;
        }

        if (getThemisKey() == null)
        {
            Logger.info(LOG_TAG, "Themis key not present.... initiating key exchange.");
            ThemisEcdhKeyExchanger keyExchangeObj = ThemisEcdhKeyExchanger.getInstance(appContext);
            keyExchangeObj.initiateKeyExchange();
            return false;
        }

        // Stays null when the location is unknown and is passed to the encoder as null.
        LocationInfo locationInfo = null;
        Location loc = query.getLocation();
        if (loc != null)
        {
            locationInfo = new LocationInfo();
            locationInfo.Latitude = loc.getLatitude();
            locationInfo.Longitude = loc.getLongitude();
        }
        else
            Logger.info(LOG_TAG, "Location not known...");


        List<QueryRequest> queries = buildQueries(query.getPendingAPRequestList(), query.getPendingCNRequestList(), suffix, profileIdVersion, dialerId, locationInfo);
        if (queries.size() > 0)
            return dnsSender.sendDnsQuery(queries, responseHandler);
        else
            responseHandler.listener.onResponseProcessingCompleted(query, 0);
        return false;
    }
}
