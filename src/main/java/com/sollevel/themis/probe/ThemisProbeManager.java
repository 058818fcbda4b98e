/*
 * Keeps a queue of access point responses worth probing and decides, on its own event thread, when
 * and which of them go to the connection manager. Subscribed receivers turn scan responses, idle
 * changes and probe outcomes into internal events, and onEvent dispatches them on this thread. A
 * scan response is queued unless one of its tags is already in the known cache. scheduleProbe then
 * posts one delayed SendProbeEvent, and createHandler picks up to two visible networks, recovery
 * probes first, and posts them as a StartThemisProbeEvent. Probe outcomes decrement retries or
 * remove entries; exhausted or associated entries are cached, so they are not queued again while
 * cached.
 */
package com.sollevel.themis.probe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;

import app.event.EventCenter;
import app.network2.NetworkService;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.StartThemisProbeEvent;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.events.OMProbeEligibleEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.themis.ApNetworkResult;
import com.sollevel.themis.ThemisAPResponse;
import com.sollevel.themis.ThemisUtil;
import com.sollevel.themis.db.CacheManager;
import com.sollevel.util.EventHandlerThread;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * The constructor starts the thread, so an instance is live as soon as it is built; uninitialize
 * unsubscribes and stops it.
 */
@SuppressLint("StaticFieldLeak")
public class ThemisProbeManager extends EventHandlerThread
{
    private static final String LOG_TAG = "SMC.ThemisProbeManager";

    private static final int SEND_PROBE_MESSAGE = 100;

    private Context context;
    /**
     * False until the first cache load, which forces a load on the first scan response.
     */
    private boolean cacheLoaded = false;
    private FindApResponseReceiver findApListener;
    private ProbeEligibleReceiver probeEligibleListener;
    private ProbeCompletionReceiver probeEventListener;

    /**
     * Pending probes keyed by response prefix. Each prefix holds at most one entry, which scan
     * responses merge into or replace.
     */
    ConcurrentHashMap<String, ProbeEntry> probeQueue;
    /**
     * Holds ids built by cacheManager.createId from prefix and tag. Callers also synchronize on
     * the set, so a clear and refill looks like one step to the other synchronized users.
     */
    ConcurrentSkipListSet<String> knownSsids;
    private CacheManager cacheManager;


    /**
     * Constructor for the probe manager
     *
     * @param context The Android Context
     */
    public ThemisProbeManager(Context context, CacheManager manager)
    {
        super("SMC.ThemisProbeManager");
        this.context = context;
        probeQueue = new ConcurrentHashMap<String, ProbeEntry>();
        cacheManager = manager;

        knownSsids = new ConcurrentSkipListSet<String>();
        
        findApListener = new FindApResponseReceiver();
        probeEligibleListener = new ProbeEligibleReceiver();
        probeEventListener = new ProbeCompletionReceiver();
        EventCenter center = EventCenter.getInstance();
        center.subscribe(OMThemisFindAPResponseEvent.class, findApListener);
        center.subscribe(OMProbeEligibleEvent.class, probeEligibleListener);
        center.subscribe(OMThemisProbeEvent.class, probeEventListener);

        super.setEventLoggingEnabled(false);
        super.start();
    }

    /**
     * Sorts our list of Themis network responses by the highest priority of their usable networks.
     * @param responses the list of Themis network responses that used for probing.
     * @return the sorted list.
     */
    private List<ThemisAPResponse> sortByPriority(List<ThemisAPResponse> responses)
    {
        // Sorts in descending order: returning 1 when o1's best predictedSuccess is lower puts
        // higher values first. A response gets queued only when it has a network with
        // predictedBlob 1, and that is what pickBestProbe needs to return non-null here.
        Collections.sort(responses, new Comparator<ThemisAPResponse>()
        {
            @Override
            public int compare(ThemisAPResponse o1, ThemisAPResponse o2)
            {
                if (pickBestProbe(o1).predictedSuccess < pickBestProbe(o2).predictedSuccess)
                {
                    return 1;
                }
                else if (pickBestProbe(o1).predictedSuccess > pickBestProbe(o2).predictedSuccess)
                {
                    return -1;
                }
                return 0;
            }
        });
        return responses;
    }

    /**
     * Adds the ssids from a ThemisResponse to the in-memory set of known ssids.
     * @param probeResponse the response from which we read all list of ssids
     */
    private void addKnownSsids(ThemisAPResponse probeResponse)
    {
        // Each tag is stored as a prefix-plus-tag id.
        synchronized (knownSsids)
        {
            for (String ssid : probeResponse.tags)
            {
                knownSsids.add(cacheManager.createId(probeResponse.prefix, ssid));
            }
        }
    }

    /**
     * Helper function to determine if we should schedul or cancel a pending probe
     *
     * @param key the idle/not idle event.
     */
    private void dispatchEvent(IdleStateEvent key)
    {
        // An idle flag of true schedules a probe; false cancels the pending probe and resets the
        // delay sequence.
        if(key.idleFlag)
        {
            scheduleProbe();
        }
        else {
            cancelScheduledProbe();
        }
    }

    /**
     * Event handler for the scan list response from Themis. Queues the usable networks
     * of the response for probing.
     */
    private void onFindApResponse(FindApResultEvent key)
    {
        List<ThemisAPResponse> scanListResponse = key.responses;

        if (scanListResponse != null && scanListResponse.size() > 0)
        {
            // Refreshes the in-memory set first when stale, so anySsidKnown reflects the database.
            loadKnownSsids();
            for (ThemisAPResponse response : scanListResponse)
            {
                // Skips a response that is null, unusable or has no networks, or that shares any
                // tag with the known set.
                if (response != null && response.canUse() && response.themisNetworks.size() > 0 && !anySsidKnown(response))
                {
                    int size = response.themisNetworks.size();
                    for (int i = 0; i < size; i++)
                    {
                        // Only a network with predictedBlob 1 qualifies; the first one found
                        // queues the whole response.
                        if (response.themisNetworks.get(i).predictedBlob == 1)
                        {
                            if (probeQueue.containsKey(response.prefix))
                            {
                                ProbeEntry existingEntry = probeQueue.get(response.prefix);
                                // Merging keeps the original response and retry count. Replacing
                                // swaps in the new response and resets retries to 3 on the same
                                // entry object.
                                if (ProbeNetworkFilter.hasMatchingNetwork(existingEntry.ssids, response.tags))
                                {
                                    // the entry already exists in probe queue, just add any new ssids into the hashset
                                    existingEntry.ssids.addAll(response.tags);
                                }
                                else
                                {
                                    // there are no matching ssids, so replace the existing entry
                                    existingEntry.response = response;
                                    existingEntry.ssids = new HashSet<String>(response.tags);
                                    existingEntry.retriesLeft = 3;
                                }
                            }
                            else
                            {
                                probeQueue.put(response.prefix, new ProbeEntry(response));
                            }
                            // we know we have at least one useable network, so break out of the loop
                            break;
                        }
                    }
                }

                // if the handler is idle then process what's on the queue
                if (releaseHandler() && !probeQueue.isEmpty())
                {
                    // Checked once per response in the list; scheduleProbe refuses to post while a
                    // delayed event is pending, so repeated calls do not stack probes.
                    scheduleProbe();
                }
            }
        }
    }

    private void onSendProbe(SendProbeEvent event)
    {
        try
        {
            // Runs when the delayed SendProbeEvent fires; exceptions are logged and not rethrown.
            createHandler();
        }
        catch (Exception e)
        {
            Logger.error(LOG_TAG, e.getMessage());
        }
    }

    /**
     * A STARTED outcome with retries left decrements them, for example from 3 to 2; one arriving
     * at 0 removes the entry without caching it. ASSOCIATED removes the entry and caches the
     * response, which adds its tags to the known ids.
     */
    private void onProbeCompletion(ProbeCompletionEvent event)
    {
        if (event.completionType == OMThemisProbeEvent.ProbeCompletionType.STARTED)
        {
            ProbeEntry entry = probeQueue.get(event.probeResponse.prefix);
            if (entry != null)
            {
                if (entry.retriesLeft > 0)
                {
                    Logger.info(LOG_TAG, new Object[]{ String.format("Decrementing retries for %s", event.probeResponse.prefix)});
                    entry.retriesLeft--;
                }
                else
                {
                    probeQueue.remove(event.probeResponse.prefix);
                }
            }
        } else if (event.completionType == OMThemisProbeEvent.ProbeCompletionType.ASSOCIATED) {
            Logger.info(LOG_TAG, new Object[]{String.format("Removing %s from probeQueue because " +
                    "association is complete", event.probeResponse.prefix)});
            probeQueue.remove(event.probeResponse.prefix);
            cacheProbeResponse(event.probeResponse);
        }
    }

    /**
     * Looks through the passed in ConcurrentHashMap and removes any entries with 0 retries left
     * @param probeQueue the hashmap of probe entries
     */
    private void removeExhaustedEntries(ConcurrentHashMap<String, ProbeEntry> probeQueue)
    {
        // Exhausted entries are cached before removal, so their tags become known and later scan
        // responses for them are skipped. The iterator of the live map view removes from the queue
        // itself.
        Iterator<ProbeEntry> iterator = probeQueue.values().iterator();
        while (iterator.hasNext())
        {
            ProbeEntry entry = iterator.next();
            if (entry != null && entry.retriesLeft <= 0)   // add it to our cacheManager
            {
                iterator.remove();
                cacheProbeResponse(entry.response);
                Logger.info(LOG_TAG, new Object[] { "Removing ", entry.response.prefix, " from the probe queue because it has reached max retries" });
            }
        }
    }
    
    /**
     * True when the connection manager is idle, or on SDK 21 and above when isMdsConnected reports
     * true.
     */
    private boolean releaseHandler()
    {
        ConnectionManagerSM connectionManager = ConnectionManagerSM.getInstance(context);
        // we release the handler when we are not busy doing other things, such as making a connection
        return connectionManager.isIdle() ||
                (ThemisUtil.getAndroidSdkVersion() >= 21 && connectionManager.isMdsConnected());
    }

    /**
     * Returns the network with predictedBlob 1 and the highest predictedSuccess, keeping the
     * earlier one on a tie, or null if none qualifies. The first next() call has no hasNext()
     * check, so the network list must not be empty.
     */
    private ApNetworkResult pickBestProbe(ThemisAPResponse apResponse)
    {
        Iterator<ApNetworkResult> itr = apResponse.themisNetworks.iterator();
        ApNetworkResult bestResult = itr.next();
        if (bestResult.predictedBlob != 1)
        {
            bestResult = null;
        }
        while (itr.hasNext())
        {
            ApNetworkResult result = itr.next();
            if (result.predictedBlob == 1 && (bestResult == null || result.predictedSuccess > bestResult.predictedSuccess))
            {
                bestResult = result;
            }
        }
        return bestResult;
    }

    /**
     * Puts responses with a recovery probe first and the rest after, each group sorted by best
     * predictedSuccess; the LinkedHashSet keeps that order for createHandler. Entries with a null
     * response are left out.
     */
    private LinkedHashSet<ThemisAPResponse> orderProbes (ConcurrentHashMap<String, ProbeEntry> probeRequests)
    {
        LinkedHashSet<ThemisAPResponse> orderedResponses = new LinkedHashSet<ThemisAPResponse>();
        List<ThemisAPResponse> recoveryResponses = new ArrayList<ThemisAPResponse>();
        List<ThemisAPResponse> nonRecoveryResponses = new ArrayList<ThemisAPResponse>();

        // loop through all of our requests and get our APResponse objects
        Iterator<ProbeEntry> iter = probeRequests.values().iterator();
        while (iter.hasNext())
        {
            ProbeEntry entry = iter.next();
            if (entry.response != null)
            {
                ThemisAPResponse response = entry.response;
                ApNetworkResult result = response.getRecoveryProbe();
                if (result != null)
                    recoveryResponses.add(response);
                else
                    nonRecoveryResponses.add(response);
            }
        }

        // recovery probes go first, then the rest, each sorted by priority
        sortByPriority(recoveryResponses);
        orderedResponses.addAll(recoveryResponses);
        sortByPriority(nonRecoveryResponses);
        orderedResponses.addAll(nonRecoveryResponses);

        return orderedResponses;
    }

    /**
     * Picks up to two queued probes and posts them to the connection manager when the
     * handler can be released. If none can be probed, another probe is scheduled.
     */
    private synchronized void createHandler()
    {
        if (releaseHandler())
        {
            if (!probeQueue.isEmpty())
            {
                // first remove all entries from probeQueue that have no retries left
                removeExhaustedEntries(probeQueue);
                // Exhausted entries were removed just before, so they are neither ordered nor
                // probed.
                LinkedHashSet<ThemisAPResponse> responses = orderProbes(probeQueue);
                LinkedHashSet<ProbeContext> probeContexts = new LinkedHashSet<ProbeContext>();

                // Loop through our responses and create a probing network object that we can fire off a probe with.
                Iterator<ThemisAPResponse> iter = responses.iterator();
                while (iter.hasNext())
                {
                    ThemisAPResponse response = iter.next();
                    String prefix = response.prefix;
                    // The auth method comes from getAccessType applied to the uppercased time
                    // field of the probe auth entry.
                    EnumAuthenticationMethod authMethod = NetworkUtil.getAccessType(response.getProbeAuthEntry().time.toUpperCase());

                    // Looks the network up by prefix and the literal "Open"; a null result or an
                    // empty BSSID removes the entry below.
                    WiFiNetwork network = NetworkService.getInstance(context).getNetwork(prefix, "Open");


                    if (network == null || StringUtils.isNullOrEmpty(network.getBSSID())) {
                        Logger.info(LOG_TAG, new Object[]{String.format("Removing %s from probeQueue because network is not visible", prefix)});
                        // Removing here does not disturb the loop, which walks the separate
                        // ordered set.
                        probeQueue.remove(response.prefix);
                    } else if (!ProbeNetworkFilter.hasMatchingNetwork(NetworkService.getInstance(context).getAssociatedBSSIDs(prefix), response.tags)) {
                        Logger.info(LOG_TAG, new Object[]{String.format("Removing %s from probeQueue because no overlapping BSSIDs are present", prefix)});
                        probeQueue.remove(response.prefix);
                    } else {
                        // Create a new probe network context object
                        probeContexts.add(new ProbeContext(network, authMethod, response));
                        Logger.info(LOG_TAG, new Object[]{String.format("Adding network %s to be probed with %s authMethod", network.getSSID(), authMethod)});
                    }

                    // At most two probes go out per event, and the ordering gives recovery probes
                    // these slots first.
                    if (probeContexts.size() >= 2)
                    {
                        // we have two probes so break out
                        break;
                    }
                }

                if (probeContexts.size() > 0)
                {
                    StartThemisProbeEvent startThemisProbeEvent = new StartThemisProbeEvent(probeContexts);
                    ConnectionManagerSM.getInstance(context).postEvent(startThemisProbeEvent);
                } else {
                    // Nothing could be probed, so another attempt is scheduled; it posts only if a
                    // recovery or login entry is still queued.
                    scheduleProbe();
                }
            }
        }
        else
        {
            // Reached when releaseHandler is false. Nothing is posted or rescheduled; a later idle
            // event or scan response schedules again.
            Logger.info(LOG_TAG, new Object[]{"probe queue is empty"});
        }
    }
    
    /**
     * Posts at most one delayed SendProbeEvent, and only when some queued response has a recovery
     * probe or a probe auth entry. The recovery flag selects the delay from ProbeDelayCalculator.
     * Exceptions are logged and swallowed.
     */
    private synchronized void scheduleProbe()
    {
        try
        {
            // before we schedule a probe, make sure we don't have one already pending execution
            if (!hasDelayedEvent())
            {
                Collection<ProbeEntry> values = probeQueue.values();
            
                Iterator<ProbeEntry> iter = values.iterator();
                boolean isRecoveryProbe = false;

                while (iter.hasNext())
                {
                    ProbeEntry entry = iter.next();
                    if (entry.response != null && entry.response.getRecoveryProbe() != null)
                    {
                        isRecoveryProbe = true;
                        break;
                    }
                }

                iter = values.iterator();
                boolean isLoginProbe = false;
                while (iter.hasNext())
                {
                    ProbeEntry entry = iter.next();
                    if (entry.response != null && entry.response.getProbeAuthEntry() != null)
                    {
                        isLoginProbe = true;
                        break;
                    }
                }

                // only schedule a probe when a recovery or login probe is queued
                if (isRecoveryProbe || isLoginProbe)
                {
                    Message msg = new Message();
                    msg.what = SEND_PROBE_MESSAGE;

                    // calculates the appropriate delay before performing the next probe
                    long delay = ProbeDelayCalculator.getProbeDelay(isRecoveryProbe);

                    Logger.info(LOG_TAG, new Object[]{String.format("Adding probe message to queue with delay = %s, recoveryProbe = %s", delay, isRecoveryProbe)});
                    // Delivered later to onEvent on this thread, which leads to onSendProbe and
                    // then createHandler.
                    super.postDelayedEvent(new SendProbeEvent(), delay);
                }
            }
        }
        catch(Exception e)
        {
            Logger.error(LOG_TAG, e.getMessage());
        }
    }
    
    /**
     * True as soon as any tag, taken as a prefix-plus-tag id, is in the known set.
     */
    private boolean anySsidKnown(ThemisAPResponse response)
    {
        synchronized (knownSsids)
        {
            for (String ssid : response.tags)
            {
                if (knownSsids.contains(cacheManager.createId(response.prefix, ssid)))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private String dumpKnownSsids()
    {
        synchronized (knownSsids)
        {
            StringBuilder builder = new StringBuilder();
            if (knownSsids != null)
            {
                for (String ssid : knownSsids)
                {
                    builder.append(ssid);
                    builder.append(" ");
                }
            }
            return builder.toString();
        }
    }

    /**
     * Holds the knownSsids lock across both the database write and the in-memory update.
     */
    private synchronized void cacheProbeResponse(ThemisAPResponse response)
    {
        synchronized (knownSsids)
        {
            cacheManager.addProbeResponse (response);
            addKnownSsids(response);
        }
    }

    /**
     * Stale when this instance has never loaded, or when the stored timestamp is more than
     * 24*60*60*1000 = 86,400,000 ms old; a load at time T is reused until T + 86,400,000.
     */
    private boolean isCacheStale()
    {
        boolean stale = false;
        long currentTime = System.currentTimeMillis();
        long lastCacheTime = ApplicationPrefs.getInstance(context).getThemisProbeCacheTs();

        // Reload the cache if it was never loaded or is older than 1 day
        if (!cacheLoaded || currentTime > (lastCacheTime + 24*60*60*1000))
            stale = true;

        return stale;
    }


    /**
     * Deletes expired rows, replaces the in-memory set with the cached ids under its lock, then
     * stores the load time.
     */
    private void loadKnownSsids()
    {
        if (isCacheStale())
        {
            // Remove expired items from DB
            cacheManager.deleteExpiredProbeRows();

            // Fetch all ssids in cache
            List<String> cacheNetworks = cacheManager.getCachedSsids();
            // Update our in memory copy
            synchronized (knownSsids)
            {
                knownSsids.clear();
                if (cacheNetworks.size() > 0)
                {
                    for (String ssid : cacheNetworks)
                        knownSsids.add(ssid);
                }
                Logger.info(LOG_TAG, new Object[]{String.format("Loaded networks from cache.. NetworkCache = %s", dumpKnownSsids())});
            }
            // Set the current timestamp
            ApplicationPrefs.getInstance(context).setThemisProbeCacheTs(System.currentTimeMillis());
            cacheLoaded = true;
        }
    }

    /**
     * Cancels a scheduled probe and resets the probe delay sequence.
     */
    private synchronized void cancelScheduledProbe()
    {
        try {
            if (hasDelayedEvent()) {
                Logger.info(LOG_TAG, new Object[]{"Removing pending messages from handler.."});
                removeDelayedEvent();
                // The delay sequence is reset only when a pending probe was actually removed.
                ProbeDelayCalculator.resetSequence();
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Runs on this handler thread for events posted by the receivers and by scheduleProbe; other
     * event types are ignored.
     */
    @Override
    protected void onEvent(Event event)
    {
        if (event instanceof SendProbeEvent)
        {
            onSendProbe((SendProbeEvent) event);
        }
        else if (event instanceof FindApResultEvent)
        {
            onFindApResponse((FindApResultEvent) event);
        }
        else if (event instanceof IdleStateEvent)
        {
            dispatchEvent((ThemisProbeManager.IdleStateEvent) event);
        }
        else if (event instanceof ProbeCompletionEvent)
        {
            onProbeCompletion((ProbeCompletionEvent) event);
        }
    }

    /**
     * Unsubscribes first so the receivers post no new events, drops any pending delayed probe,
     * then shuts the thread down.
     */
    public void uninitialize()
    {
        EventCenter center = EventCenter.getInstance();
        center.unsubscribe(findApListener);
        center.unsubscribe(probeEligibleListener);
        center.unsubscribe(probeEventListener);

        if (hasDelayedEvent())
        {
            removeDelayedEvent();
        }

        super.shutdown();
    }

    /**
     * Carries the response and completion type to onProbeCompletion on the handler thread.
     */
    private class ProbeCompletionEvent extends Event
    {
        private final ThemisAPResponse probeResponse;
        private final OMThemisProbeEvent.ProbeCompletionType completionType;

        private ProbeCompletionEvent(WiFiNetwork probingNetwork, ThemisAPResponse apResponses, OMThemisProbeEvent.ProbeCompletionType completionType)
        {
            super("ThemisProbeEvent");
            this.probeResponse = apResponses;
            this.completionType = completionType;
        }
    }

    private class IdleStateEvent extends Event
    {
        private final boolean idleFlag;

        private IdleStateEvent(boolean idle)
        {
            super("ConnectionManagerIdleEvent");
            this.idleFlag = idle;
        }
    }

    private class FindApResultEvent extends Event
    {
        private final List<ThemisAPResponse> responses;

        private FindApResultEvent(List<ThemisAPResponse> responses)
        {
            super("FindApResponseEvent");
            this.responses = responses;
        }
    }

    private class SendProbeEvent extends Event
    {
        public SendProbeEvent()
        {
            super("SendProveEvent");
        }
    }

    /**
     * Receivers run on the publisher's thread and only repost to this thread. This one forwards
     * STARTED and ASSOCIATED outcomes and drops the rest.
     */
    private class ProbeCompletionReceiver extends OMEventReceiver<OMThemisProbeEvent>
    {
        @Override
        public void onEvent(OMThemisProbeEvent event)
        {
            if (event.getCompletionType() == OMThemisProbeEvent.ProbeCompletionType.ASSOCIATED ||
                    event.getCompletionType() == OMThemisProbeEvent.ProbeCompletionType.STARTED)
            {
                ProbeCompletionEvent completedEvent = new ProbeCompletionEvent(event.getProbingNetwork(), event.getThemisAPResponse(), event.getCompletionType());
                // dispatch the event to this handler thread
                ThemisProbeManager.super.postEvent(completedEvent);
            }
        }
    }

    /**
     * isEntered becomes the idle flag that dispatchEvent acts on.
     */
    private class ProbeEligibleReceiver extends OMEventReceiver<OMProbeEligibleEvent>
    {
        @Override
        public void onEvent(OMProbeEligibleEvent event)
        {
            IdleStateEvent idleStateEvent = new IdleStateEvent(event.isEntered());
            // dispatch the event
            ThemisProbeManager.super.postEvent(idleStateEvent);
        }
    }

    /**
     * Null events are dropped; a null scan list inside an event is tolerated by onFindApResponse.
     */
    private class FindApResponseReceiver extends OMEventReceiver<OMThemisFindAPResponseEvent>
    {
        @Override
        public void onEvent(OMThemisFindAPResponseEvent event)
        {
            if (event != null)
            {
                FindApResultEvent findAPResultEvent = new FindApResultEvent(event.getScanListResponse());
                // dispatch this event
                ThemisProbeManager.super.postEvent(findAPResultEvent);
            }
        }
    }

    /**
     * Queue entry. retriesLeft starts at 3, and ssids starts as a copy of the response tags, which
     * later scan responses are matched against and merged into.
     */
    private class ProbeEntry
    {
        /**
         * Max retries to attempt for a particular probe request.
         */
        private int retriesLeft = 3;
        private ThemisAPResponse response;
        private HashSet<String> ssids;

        private ProbeEntry(ThemisAPResponse response)
        {
            this.response = response;
            ssids = new HashSet<String>(response.tags);
        }
    }
}
