/*
 * Holds the scanned WiFi networks, the active network's info and an MDS network, and serves copies
 * and lookups over them. The network list is guarded by a static lock that all instances share,
 * while activeNetworkInfo and mdsNetwork are set and cleared without it. setActiveNetwork looks up
 * a listed network with the same SSID and passes it to ActiveNetworkInfo.update, which makes that
 * object the active one, so the active entry can be the same object as a list entry.
 * getColdNetworks and toString rely on that identity to leave it out of the cold list. snapshot
 * and clone return new collections that share the same network objects.
 */
package app.network2;

import android.os.Build;

import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The networks.
 *
 */
public final class NetworkCollection {
    // Data
    private ArrayList<WiFiNetwork> networks = new ArrayList<>();
    /**
     * Null until the first setActiveNetwork with an accepted network, and null again after
     * clearActiveNetwork.
     */
    private ActiveNetworkInfo activeNetworkInfo;

    private MdsNetwork mdsNetwork;

    /**
     * Static, so every NetworkCollection, snapshots and clones included, takes the same monitor;
     * while one instance holds it, list access on all the others waits.
     */
    private final static Object lock = new Object();

    NetworkCollection() {

    }

    /**
     * Terse description of an SSID, used when printing out.
     */
    private String describeNetwork(WiFiNetwork network) {
        // Output looks like SSID<BSSID-i(acc=..., ocn=N)> for networks that support
        // authentication, or SSID<BSSID-o> otherwise, followed by the status in parentheses unless
        // it is DISCONNECTED.
        StringBuilder sb = new StringBuilder();

        boolean authenticated = network.supportsAuthentication();

        sb.append(String.format("%s<%s", network.ssid, network.bssid));

        if (authenticated) {
            sb.append(String.format("-i(acc=%s, ocn=%d)>", network.getAccessType(), network.getThemisDerivedConfidence()));
        } else {
            sb.append("-o>");
        }

        EnumConnectionStatus status = network.getConnectionStatus();
        if (status != EnumConnectionStatus.DISCONNECTED) {
            sb.append(String.format("(%s)", status));
        }

        return sb.toString();
    }

    void clearNetworks() {
        synchronized (lock) {
            networks.clear();
        }
    }

    /**
     * Stores the rank of the active network.
     */
    void setActiveNetworkRank(int rank) {
        // Does nothing when no network is active; otherwise it writes signalLevel, the value
        // NetworkSorter.compareRank orders by, on the active object, which may also be the list
        // entry.
        if (activeNetworkInfo != null) {
            activeNetworkInfo.getNetwork().signalLevel = rank;
        }
    }

    /**
     * Set the MdsNetwork.
     */
    void setMdsNetwork(MdsNetwork mdsNetwork) {
        this.mdsNetwork = mdsNetwork;
    }

    void addNetwork(WiFiNetwork network) {
        synchronized (lock) {
            networks.add(network);
        }
    }

    void setActiveNetwork(EnumConnectionMode cm, WiFiNetwork newNetwork, EnumConnectionStatus connStatus, int statCode, Object extraData) {

        // A null network leaves the current active info untouched.
        if (newNetwork == null) {
            return;
        }

        // Before Android P a null or empty SSID is refused; from P on it is accepted, and the list
        // lookups below are skipped when the SSID is null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            if (StringUtils.isNullOrEmpty(newNetwork.ssid)) {
                Logger.e("OM.NetworkCollection", "SSID null/empty not setting Active network");
                return;
            }
        }

        WiFiNetwork origNetwork = null;

        // On first activation origNetwork is the listed network with the same SSID, if any. Later,
        // the current active network is reused when the SSID is unchanged, and the new SSID is
        // looked up in the list otherwise; a null current network stays null. update then makes
        // origNetwork, or newNetwork when that is null, the active object and copies newNetwork
        // into it.
        if (activeNetworkInfo == null) {
            activeNetworkInfo = new ActiveNetworkInfo();
            origNetwork = newNetwork.ssid == null ? null : getNetwork(newNetwork.ssid);
        } else {
            origNetwork = activeNetworkInfo.getNetwork();
            if (origNetwork != null && !Objects.equals(origNetwork.ssid, newNetwork.ssid)) {
                origNetwork = newNetwork.ssid == null ? null : getNetwork(newNetwork.ssid);
            }
        }

        activeNetworkInfo.update(cm, origNetwork, newNetwork, connStatus, statCode, extraData);
        Logger.d("OM.NetworkCollection", "set Active network success");
    }

    void addNetworks(ArrayList<WiFiNetwork> newNwList) {
        synchronized (lock) {
            networks.addAll(newNwList);
        }
    }

    NetworkCollection snapshot() {
        NetworkCollection snapshot = new NetworkCollection();

        synchronized (lock) {
            for (WiFiNetwork nw : networks) {
                // Unlike clone, this clears the access points of each listed network in place
                // before sharing it, so this collection sees the change too, not only the
                // snapshot.
                nw.clearAccessPoints();
                snapshot.networks.add(nw);
            }

            // The active info and MDS network are shared by reference, not copied.
            snapshot.activeNetworkInfo = activeNetworkInfo;
            snapshot.mdsNetwork = mdsNetwork;
        }

        return snapshot;
    }

    /**
     * Terse description of the MDS network, used when printing out.
     */
    String describeMds(MdsNetwork mdsNw) {
        StringBuilder sb = new StringBuilder();
        String roaming = mdsNw.isRoaming() ? "(ROAMING)" : "(CONNECTED)";
        sb.append(String.format("MDS<%s:%s>", mdsNw.getSimOperatorName(), roaming));

        return sb.toString();
    }

    /**
     * The SSID lookup runs before the lock is taken, so the kept entry is the listed object with
     * that SSID, not nw itself; if none is listed, the list ends up empty.
     */
    void keepOnlyNetwork(WiFiNetwork nw) {
        WiFiNetwork nwToKeep = null;
        if (nw != null) {
            String ssid = nw.getSSID();
            nwToKeep = getNetwork(ssid);
        }
        synchronized (lock) {
            networks.clear();
            if (nwToKeep != null) {
                networks.add(nwToKeep);
            }
        }
    }

    int networkCount() {
        synchronized (lock) {
            return networks.size();
        }
    }

    /**
     * Copies Networks collection.
     */
    @Override
    public NetworkCollection clone() {
        // Shallow copy: the new list holds the same network objects and the same active and MDS
        // references, and access points are left as they are.
        NetworkCollection clone = null;
        synchronized (lock) {
            clone = new NetworkCollection();
            clone.networks.addAll(networks);
            clone.activeNetworkInfo = activeNetworkInfo;
            clone.mdsNetwork = mdsNetwork;
        }

        return clone;
    }

    /**
     * Clear the ActiveNetwork Info.
     */
    void clearActiveNetwork() {
        activeNetworkInfo = null;
        Logger.d("OM.NetworkCollection", "removed ActiveNetworkInfo");
    }

    /**
     * Clear the MdsNetwork.
     */
    void clearMdsNetwork() {
        if (mdsNetwork != null) {
            mdsNetwork = null;
        }
    }

    // Accessors
    public WiFiNetwork findNetwork(String strippedBSSID) {
        synchronized (lock) {
            for (WiFiNetwork nw : networks) {
                // Matches the stripped BSSID ignoring case; the first match in list order wins,
                // and null means none was found.
                if (strippedBSSID.compareToIgnoreCase(nw.strippedBssid) == 0) {
                    return nw;
                }
            }
        }
        return null;
    }

    public ActiveNetworkInfo getActiveNetworkInfo() {
        return activeNetworkInfo;
    }

    public ArrayList<WiFiNetwork> getAllNetworks() {
        ArrayList<WiFiNetwork> nws = new ArrayList<>();
        synchronized (lock) {
            nws.addAll(networks);
        }
        return nws;
    }

    public ArrayList<WiFiNetwork> getColdNetworks() {
        ArrayList<WiFiNetwork> coldNws = new ArrayList<>();

        synchronized (lock) {
            coldNws.addAll(networks);
            if (activeNetworkInfo != null) {
                // The index comes from networks but is applied to coldNws, which works because
                // coldNws was just copied from it in the same order. indexOf uses equals, and only
                // the first match is removed from the copy, never from the list.
                int npos = networks.indexOf(activeNetworkInfo.getNetwork());
                if (npos != -1) {
                    // the active network is not a cold network
                    coldNws.remove(npos);
                }
            }

        }

        return coldNws;
    }

    public MdsNetwork getMdsNetwork() {
        return mdsNetwork;
    }

    public WiFiNetwork getNetwork(String ssid) {
        synchronized (lock) {
            for (WiFiNetwork network : networks) {
                // Exact, case-sensitive SSID match; the first listed network wins, and a null ssid
                // argument is not guarded.
                if (ssid.compareTo(network.ssid) == 0) {
                    return network;
                }
            }
        }
        return null;
    }

    /**
     * Gets a network with the given SSID.
     *
     * @param ssid SSID of the specified network
     *
     * @return WiFiNetwork The WiFiNetwork object corresponding to the given
     * SSID. Returns null if the specified network does not exist.
     */
    public WiFiNetwork getNetwork(String ssid, String security) {
        synchronized (lock) {
            for (WiFiNetwork network : networks) {
                // Unlike the one-argument form, this also requires an equal security string and
                // skips networks whose isExclusive is true.
                if ((ssid.compareTo(network.ssid) == 0) && (security.compareTo(network.security) == 0) && (!network.isExclusive())) {
                    return network;
                }
            }
        }
        return null;
    }

    /**
     * Gets a network with the given SSID (case insensitive).
     *
     * @param ssid SSID of the specified network
     *
     * @return WiFiNetwork The WiFiNetwork object corresponding to the given
     * SSID. Returns null if the specified network does not exist.
     */
    public WiFiNetwork getNetworkCaseInsensitive(String ssid) {
        synchronized (lock) {
            for (WiFiNetwork network : networks) {
                if (ssid.equalsIgnoreCase(network.ssid)) {
                    return network;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Networks=");
        // networkCount and getColdNetworks each take the lock separately, so the count and the
        // cold list come from two separate reads of the list.
        buffer.append(networkCount());

        if (activeNetworkInfo != null) {
            buffer.append("`Hot=[");
            WiFiNetwork hot = activeNetworkInfo.getNetwork();
            buffer.append(describeNetwork(hot));
            buffer.append("] ");
        }

        // Example of the full output: Networks=2`Hot=[A<...>]  `Cold=[MDS<op:(CONNECTED)> B<...-o>
        // ].
        buffer.append(" `Cold=[");
        if (mdsNetwork != null) {
            buffer.append(describeMds(mdsNetwork));
            buffer.append(" ");
        }
        ArrayList<WiFiNetwork> cold = getColdNetworks();
        for (WiFiNetwork nw : cold) {
            buffer.append(describeNetwork(nw));
            buffer.append(" ");
        }
        buffer.append("]");

        return buffer.toString();
    }

    /**
     * Update the network if found.
     */
    public void updateNetwork(WiFiNetwork nw) {
        synchronized (lock) {
            String ssid = nw.getSSID();
            // getNetwork takes the same lock again, which is allowed because Java monitors are
            // reentrant. The active network is checked only when no listed network has the SSID,
            // copy is applied to whichever one matched, and with no match nw is ignored.
            WiFiNetwork matchingNetwork = getNetwork(ssid);
            if (matchingNetwork == null) {
                // it could be the active network
                if (activeNetworkInfo != null) {
                    WiFiNetwork active = activeNetworkInfo.getNetwork();
                    if (active != null) {
                        if (ssid.compareTo(active.ssid) == 0) {
                            // match
                            matchingNetwork = active;
                            matchingNetwork.copy(nw);
                        }
                    }
                }
            } else {
                // found in Collection
                matchingNetwork.copy(nw);
            }
        }
    }

}
