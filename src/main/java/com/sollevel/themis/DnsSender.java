/*
 * Sends one DNS lookup of type ANY and hands the first answer's data back through a
 * caller-supplied StringBuilder. Resolver setup runs once per instance and lowers the default
 * resolver's retries. On Android O and later, each query then replaces the lookup's resolver with
 * one built from the active network's DNS servers, each server given the request timeout.
 */
package com.sollevel.themis;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;

import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.sollevel.util.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;

/**
 * DNS sender utility
 */
public class DnsSender {
    private boolean dnsParamsInitialized = false;

    /**
     * Being synchronized, concurrent first calls apply the retry setting only once. If an
     * exception occurs, the flag stays false, so the next request tries again.
     */
    private synchronized void initializeDnsParams() {
        try {
            if (!dnsParamsInitialized) {
                Resolver resolver = Lookup.getDefaultResolver();
                if (resolver.getClass() == ExtendedResolver.class) {
                    ((ExtendedResolver)resolver).setRetries(1); // just one retry
                }
                dnsParamsInitialized = true;
            }
        } catch (Exception e) {
            Logger.e("OM.DNSUtil", "initializeDnsParams: exception:", e.getMessage());
        }
    }

    /**
     * Below Android O, or with no active network, the lookup keeps the default resolver.
     * Exceptions other than the two caught here propagate to sendDNSRequest, whose catch makes it
     * return false.
     */
    private void setLinkDnsResolvers(Lookup lookup, int timeOutMSec) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) SolleVel.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    Network network = connectivityManager.getActiveNetwork();
                    if (network != null) {
                        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                        SimpleResolver[] dnsResolvers = new SimpleResolver[linkProperties.getDnsServers().size()];

                        int n = 0;
                        for (InetAddress addr : linkProperties.getDnsServers()) {
                            SimpleResolver resolver = new SimpleResolver();
                            resolver.setTimeout(0, timeOutMSec);
                            resolver.setAddress(addr);
                            dnsResolvers[n++] = resolver;
                        }
                        ExtendedResolver extendedResolver = new ExtendedResolver(dnsResolvers);
                        lookup.setResolver(extendedResolver);
                    }
                }
            } catch (SMCException e) {
                Logger.e("OM.DNSUtil", e.getMessage());
            } catch (UnknownHostException e) {
                Logger.e("OM.DNSUtil", e.getMessage());
            }
        }
    }

    public Boolean sendDNSRequest(String query, int timeOutMSec, StringBuilder result) {
        Logger.i("OM.DNSUtil", "Start sendDNSRequest: query=", query);
        Boolean rc = false;

        try {
            // Unlocked fast check; initializeDnsParams re-checks under its lock.
            if (!dnsParamsInitialized)
                initializeDnsParams();

            Name name = Name.fromString(query);

            // type ANY (255)
            Lookup l = new Lookup(name, 255);
            // A null cache makes dnsjava use a temporary cache for this lookup, so the answer
            // comes from the servers rather than from an earlier stored result.
            l.setCache(null);
            Resolver r = Lookup.getDefaultResolver();
            // Trims 100 ms from the budget when that leaves a positive value: 1000 becomes 900,
            // while 80 stays 80.
            int timeoutToTest = timeOutMSec - 100;
            if ( timeoutToTest > 0 )
                timeOutMSec = timeoutToTest;

            // modify timeouts for querying DNS servers
            setLinkDnsResolvers(l, timeOutMSec);

            // modify timeout while waiting for DNS reply
            r.setTimeout(0, timeOutMSec);
            l.run();
            Record[] answerRecords = l.getAnswers();

            // Only the first record's data goes into result; every record is logged.
            if (answerRecords != null) {
                for (int i = 0; i < answerRecords.length; ++i) {
                    if (i == 0) {
                        result.append(answerRecords[i].rdataToString());
                    }
                    Logger.i("OM.DNSUtil", "DNS RESPONSE :" + answerRecords[i].rdataToString());
                }
            } else {
                Logger.i("OM.DNSUtil", "DNS RESPONSE : <empty>, DNS Error:", l.getErrorString());
            }
            // True means the lookup ran without throwing, even when it found no answers. False
            // comes only from an exception.
            rc = true;
        } catch (Exception e) {
            Logger.e("OM.DNSUtil", e.getMessage());
        }
        Logger.i("OM.DNSUtil", "End sendDNSRequest: query=", query);
        return rc;
    }

}
