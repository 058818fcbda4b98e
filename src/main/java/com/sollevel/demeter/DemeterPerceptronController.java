package com.sollevel.demeter;

import android.content.Context;

import app.event.EventCenter;
import app.network2.NetworkCollection;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.events.OMDemeterPerceptronEvent;
import com.sollevel.events.OMNetworksProcessedEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.ActivityDetectionUtil;
import com.sollevel.util.BatteryMonitor;
import com.sollevel.util.BatteryStatus;
import com.sollevel.util.EventHandlerThread;
import com.sollevel.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Runs on its own event thread. It turns processed scan results and the battery state into START,
 * MERGE, RESTART or STOP events.
 */
class DemeterPerceptronController extends EventHandlerThread {

    /**
     * Begins empty so overlap and merge work before the first scan.
     */
    private NetworkSnapshot networkSnapshot = new NetworkSnapshot(new ArrayList<WiFiNetwork>());
    private Context context;
    private EnumDemeterEventType lastEventType;

    private class NetworksProcessedReceiver extends OMEventReceiver<OMNetworksProcessedEvent> {
        public NetworksProcessedReceiver() {
        }
        
        @Override
        public void onEvent(OMNetworksProcessedEvent event2) {
            if ( event2 != null ) {
                NetworkCollection networkList = event2.getNetworkList();
                // Hands the work to this thread's queue rather than doing it on the broadcaster's
                // thread.
                DemeterPerceptronController.this.postEvent(
                        new AvailableNetworksEvent(networkList, event2.getNoConnectReason()));
            }
        }
    }
    
    /**
     * A container object for storing intermediate input parameter for perceptron,
     * so we can change one without modifying the others
     */
    private class PerceptronInputs {
        float batteryPercent;
        boolean charging;
        boolean stationary;
        double baseFrequency;

        public PerceptronInputs() {
            batteryPercent = 0.0f;
            charging = false;
            stationary = false;
            baseFrequency = 0.0;
        }
        public String toString() {
            return "battery: " + batteryPercent + " charging: " + charging + " stationary: " + (stationary?"true":"false");
        }
    }
    
    /**
     * A container object for PerceptronEvent
     */
    private class PerceptronOutput {
        boolean collectEnabled;
        public double frequency;

        public PerceptronOutput() {
            collectEnabled = false;
            // Replaced by computeResponse before it is ever read.
            frequency = 5;
        }
        public String toString() {
            return "collect: " + collectEnabled + " freq: " + frequency;
        }
    }

    /**
     * Constructor
     */
    DemeterPerceptronController(Context context) {
        super("DemeterPerceptronController");
        // The thread is started before the subscription is made, so events posted by the receiver
        // already have a running loop. With a null context nothing is subscribed.
        super.start();
        if (context != null) {
            this.context = context;
            releaseHandler();
        }
        super.setEventLoggingEnabled(false);
    }

    /**
     * normalized the value between 0 and 1 using the minimum and maximum value.
     * @param value
     * @return normalized value between 0 and 1
     */
    private double normalize(double value) {
        // assume we always use 1200 as maximum baseline.
        return (value - 0.0)/difference(1200, 0);
    }
    
    /**
     * difference between two values, i.e. end - start value.
     * @param high
     * @param low
     * @return high - low
     */
    private double difference(double high, double low) {
        return high - low;
    }
    
    /**
     * Transform the baseline (0-1) into usable baseline value - an integer of seconds
     * 
     * @param baseline
     * @return frequency in seconds
     */
    private double toFrequency (double baseline) {
        // Minimum sample rate time is 5 minutes (300 seconds)
        // Maximum sample rate time is 24 hour (86400 seconds)
        double maxVal = difference(86400, 300); 
        double freq = (baseline * maxVal) + 300;
        return freq;
    }

    /**
     * Calculate the collection frequency with some given parameter
     * @param inputParams
     * @return a double number representing the frequency in seconds
     */
    private double calculateFrequency(PerceptronInputs inputParams) {
        double freq = 0.0;
        if (inputParams == null) {
            Logger.e("SMC.DemeterPerceptronController", "inputParams cannot be null");
            return freq;
        }
        
        double weight1 = 1.0;
        double weight2 = 1.0;

        // Both weights are 1, so the result is the normalized battery plus the scaled base
        // frequency. evaluateNetworks sets the base to 0, which gives 300 plus battery/1200.
        double val1 = weight1 * normalize(inputParams.batteryPercent);
        double val2 = weight2 * toFrequency(inputParams.baseFrequency);


        // Stationary is still not considered in the SUM calculation.
        // overlap is not considered at all
        
        // calculate the frequency using perceptron formular
        boolean stationary = inputParams.stationary;
        // Both branches give 1, so the stationary input has no effect on the result.
        double stationaryValue = (stationary == true) ? 1 : 1;
        
        double SUM = val1 + val2;
        freq = SUM * stationaryValue;
        
        Logger.v("SMC.DemeterPerceptronController", "calculateFrequency, SUM:", SUM,
                "inputParams:", inputParams.toString());
        return freq;
    }
    
    /**
      * Determine the state based on battery status
      *
      * Battery level     | on battery       | on AC power
      * ------------------+------------------+------------------------------------
      * 70 ~ 100%         | on freq 10 mins  | on freq 10 mins
      * 50 ~ 69%          | on freq 15 mins  | on freq 10 mins
      * 30 ~ 49%          | on freq 20 mins  | on freq 10 mins
      * below 30%         | off              | on freq 10 mins            
      * 
     * @param power
     * @param batteryLevel
     * @return the computed response
     */
    private PerceptronOutput computeResponse(boolean power, float batteryLevel) {
        double freq = 5;
        boolean collectEnabled = true;

        PerceptronOutput response = new PerceptronOutput();
        if (power || (batteryLevel >= 70.0f)) {
            freq = 600;
        } else if ((batteryLevel >= 50.0f) && (batteryLevel < 70.0f)) {
            freq = 900;
        } else if ((batteryLevel >= 30.0f) && (batteryLevel < 50.0f)) {
            freq = 1200;
        } else {
            collectEnabled = false;
            freq = 0.0f;
        }
        
        response.collectEnabled = collectEnabled;
        response.frequency = freq;
        Logger.d("SMC.DemeterPerceptronController", String.format("outputResponse  %s" +
                " for batteryPercent = %.01f, charging = %b",
                response.toString(), batteryLevel, power));
        return response;
    }

    /**
     * MERGE and STOP add the new networks into the live session map, either inserting them by SSID
     * or merging access points into the existing entry. Any other type replaces the snapshot with
     * the new scan. A positive noConnectReason is stamped onto each network. The returned list
     * holds clones.
     */
    private List<WiFiNetwork> updateNetworkMap(EnumDemeterEventType lastEventType,
                                               List<WiFiNetwork> networkList, int noConnectReason) {
        // update the current networkSnapshot, so we can calculate the overlap
        // for next scanning
        HashMap<String, WiFiNetwork> localNetworkMap = networkSnapshot.getNetworkMap();

        // Merge scanlist to the current session instead
        if (lastEventType == EnumDemeterEventType.MERGE ||
                lastEventType == EnumDemeterEventType.STOP) {
            for (WiFiNetwork iter : networkList) {
                if (noConnectReason > 0) {
                    iter.setNoConnectReason(noConnectReason);
                }
                // Is this record already exist the current session?
                if (!localNetworkMap.containsKey(iter.getSSID())) {
                    localNetworkMap.put(iter.getSSID(), iter);
                } else {
                    WiFiNetwork network = localNetworkMap.get(iter.getSSID());
                    if (network != null) {
                        network.addAccessPoints(iter.getAccessPointList());
                    }
                }
            }
        } else {
            if (noConnectReason > 0) {
                for (WiFiNetwork iter : networkList) {
                    iter.setNoConnectReason(noConnectReason);
                    localNetworkMap.put(iter.getSSID(), iter);
                }
            }
            // Only the first branch changes the map fetched above. After this replacement, the
            // returned list comes from the new snapshot's map.
            networkSnapshot = new NetworkSnapshot(networkList);
            localNetworkMap = networkSnapshot.getNetworkMap();
        }

        List<WiFiNetwork> networks = new ArrayList<WiFiNetwork>();
        for (WiFiNetwork network : localNetworkMap.values()) {
            networks.add(network.clone());
        }
        return networks;
    }

    private void releaseHandler() {
        // this class should listen to NetworkProcessed event
        EventCenter.getInstance().subscribe(
                OMNetworksProcessedEvent.class, new NetworksProcessedReceiver());
    }

    private void evaluateNetworks(NetworkSnapshot networks, int noConnectReason) {

        // An empty scan result is not evaluated
        if (networks != null && networks.getNetworkMap() != null &&
                networks.getNetworkMap().isEmpty()) {
            return;
        }
        PerceptronInputs inputParams = new PerceptronInputs();

        String sessionId = ConnectionManagerSM.getInstance(context).getCurrentSessionId();
        String baseSessionId = ConnectionManagerSM.getInstance(context).getBaseSessionId();

        // Overlap value of previous & recent networks, recent & previous networks
        double val1 = 1.0;
        double val2 = 1.0;
        if (networkSnapshot != null) {
            val1 = networkSnapshot.overlap(networks);
        }
        if (networks != null) {
            val2 = networks.overlap(networkSnapshot);
        }
        inputParams.baseFrequency = 0;
        BatteryStatus bs = BatteryMonitor.getCurrentBatteryStatus();
        inputParams.batteryPercent = bs.getBatteryPercent();
        inputParams.charging = bs.isCharging();
        inputParams.stationary = !(ActivityDetectionUtil.isMoving());
        boolean majorChange = false;
        // The name is inverted: the flag is set when the reason is unchanged and the overlap is
        // high (above 0.9 one way or 0.7 the other). When set, it produces MERGE instead of
        // RESTART.
        if ((lastRequestId == noConnectReason) && ((val1 > 0.9) || (val2 > 0.7))) {
            majorChange = true;
        }
        // The response's frequency is always overwritten by calculateFrequency, so the battery
        // tiers decide only whether collection is enabled.
        PerceptronOutput response = evaluatePerceptron(inputParams);

        if (response != null) {
            dispatchPerceptronEvent(majorChange, response.collectEnabled, response.frequency,
                                    new ArrayList<WiFiNetwork>(networks.getNetworkMap().values()),
                                    sessionId, baseSessionId, noConnectReason);
        }
        // Stored after dispatching, so the next scan compares against this reason.
        lastRequestId = noConnectReason;
    }
    
    private void dispatchEvent(AvailableNetworksEvent event2) {
        // ask that perceptron to evaluate the networks of this event,
        // one event at a time.
        synchronized (this) {
            NetworkCollection networkList = event2.networks;
            if (networkList != null) {
                ArrayList<WiFiNetwork> networks = networkList.getAllNetworks();
                NetworkSnapshot snapshot = new NetworkSnapshot(networks);
                evaluateNetworks(snapshot, event2.noConnectReason);
            }
        }
    }

    private void dispatchPerceptronEvent(boolean hasMajorChanged, boolean collectRequested,
                                         double frequency, List<WiFiNetwork> networkList,
                                         String sessionId, String baseSessionId,
                                         int noConnectReason) {
        EnumDemeterEventType eventType = null;
        EnumDemeterEventType lastEventType = this.lastEventType;

        // If enableCollection true then START, MERGE or RESTART
        if (collectRequested) {
            if ((lastEventType == null) || (lastEventType == EnumDemeterEventType.STOP)) {
                eventType = EnumDemeterEventType.START;
            } else {
                if (hasMajorChanged) {
                    eventType = EnumDemeterEventType.MERGE;
                } else {
                    eventType = EnumDemeterEventType.RESTART;
                }
            }
        } else {
            if (lastEventType != null) {
                eventType = EnumDemeterEventType.STOP;
                if (lastEventType == eventType) {
                    // Already stopped. Send only once per stop.
                    eventType = null;
                }
            }
        }

        if ((eventType != null) && (networkSnapshot != null)) {
            networkList = updateNetworkMap(eventType, networkList, noConnectReason);
        }

        if (eventType != null) {
            EventCenter.getInstance().broadcast(
                    new OMDemeterPerceptronEvent(eventType, networkList, frequency,
                                                 sessionId, baseSessionId, noConnectReason));
            // store the previous LastEventType
            this.lastEventType = eventType;
        }
    }

    /**
     * Evaluate this input param and output the response accordingly
     * @param inputParams
     * @return the response, or null if inputParams is null
     */
    private PerceptronOutput evaluatePerceptron(PerceptronInputs inputParams) {
        PerceptronOutput response = null;
        if (inputParams == null) {
            Logger.e("SMC.DemeterPerceptronController", "inputParams  cannot be null");
            return response;
        }
        
        response = computeResponse(inputParams.charging, inputParams.batteryPercent);
        // calculate the frequency with specific inputParams
        double freq = calculateFrequency(inputParams);
        response.frequency = freq;
        return response;
    }


    @Override
    protected void onEvent(EventHandlerThread.Event event) {
        if (event != null) {
            if (event instanceof AvailableNetworksEvent) {
                dispatchEvent((AvailableNetworksEvent) event);
            }
        }
    }

    // Event carrying the processed networks and the no-connect reason
    private class AvailableNetworksEvent extends EventHandlerThread.Event {
        private NetworkCollection networks;
        private int noConnectReason;

        AvailableNetworksEvent(NetworkCollection networks, int reason) {
            super("AvailableNetworksEvent");
            this.networks = networks;
            noConnectReason = reason;
        }
    }

    /**
     * Holds the noConnectReason of the previous scan, not a request id. It starts at 0.
     */
    private int lastRequestId;
}
