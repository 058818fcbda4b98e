/*
 * Picks the GlobalCMPolicy XML with the highest declared version from two file locations and
 * indexes its inflight section for lookup by ssid. initialize clears all maps, then findLocation
 * reads each candidate file's version through CMPolicyParser. loadPolicy parses the chosen file
 * twice: once with NetworkPolicyParser to build per-ssid auth method and failover lists, and once
 * with AuthServicesParser to map auth methods to AuthService objects. getAuthServices joins the
 * two maps at lookup time. Parse errors are logged, not thrown, so whatever was stored before the
 * failure remains.
 */
package com.sollevel.data.inflightv2;

import android.content.Context;

import com.sollevel.data.CMPolicyParser;
import com.sollevel.data.Config;
import com.sollevel.data.Config.EnumFileLocation;
import com.sollevel.data.PolicyFileName;
import com.sollevel.util.Logger;
import com.sollevel.util.NumberParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Loads the inflight policy from the GlobalCMPolicy file with the highest
 * version and parses it.
 * Settings for each ssid are stored as a linked hash map for the most priority on failover.
 */
public class InflightPolicyManager
{
    /**
     * Names the file for both Config.findConfigFile and CMPolicyParser.
     */
    private static final PolicyFileName policyFile = new PolicyFileName("GlobalCMPolicy", "XML");

    // authMethod -> auth service
    private final HashMap<String, AuthService> authServices = new LinkedHashMap<String,
            AuthService>();

    // ssid -> failovers
    private final HashMap<String, List<PolicyFailover>> failovers = new LinkedHashMap<String,
            List<PolicyFailover>>();

    // ssid -> supported authMethods
    private final HashMap<String, List<String>> networkInfo = new LinkedHashMap<String,
            List<String>>();

    /**
     * Maps a declared policy version to the location whose file declared it; loadFromLocation
     * fills it and findLocation reads it.
     */
    private Map<Integer, EnumFileLocation> fileLocations = new LinkedHashMap<Integer,
            EnumFileLocation>();

    /**
     * clears and reloads the policies
     */
    public void initialize(Context context)
    {
        // Clearing first matters because the parse listeners only ever add to the maps. Without
        // it, a second initialize would append each ssid's auth methods a second time.
        clearPolicies();
        loadPolicy(context);
    }

    private EnumFileLocation findLocation(Context context)
    {
        // The order of these two calls decides ties, because both put into fileLocations by
        // version. If both files declare version 4, the AppBundle entry overwrites the AppProfile
        // one and is chosen.
        loadFromLocation(Config.EnumFileLocation.AppProfile, context);
        loadFromLocation(Config.EnumFileLocation.AppBundle_OmClientConfig, context);
        if (fileLocations.isEmpty())
            return null;
        // use the location with the highest policy version.
        final int index = Collections.max(fileLocations.keySet(), new Comparator<Integer>()
        {

            public int compare(Integer lhs, Integer rhs)
            {
                // Plain ascending integer order. For example, AppProfile id "7" and AppBundle id
                // "5" give keys {7, 5}, so max returns 7 and AppProfile is used.
                return lhs < rhs ? -1 : (lhs.equals(rhs) ? 0 : 1);
            }
        });

        return fileLocations.get(index);
    }

    /**
     * Failovers and fileLocations are cleared here as well, so calling initialize again replaces
     * them rather than adding to them.
     */
    private void clearPolicies()
    {
        networkInfo.clear();
        authServices.clear();
        failovers.clear();
        fileLocations.clear();
    }

    /**
     * Reads only version information from this location's file. Each store info whose id parses to
     * a non-zero integer records this location under that version. A file with no usable id adds
     * nothing, and a file with several ids adds several keys.
     */
    private void loadFromLocation(final EnumFileLocation location, Context context)
    {
        File file = Config.getInstance(context).findConfigFile(new EnumFileLocation[]{location},
                policyFile);

        // if we're able to find a version in this location
        if (file != null && file.exists())
        {
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream(file);
                new CMPolicyParser(new CMPolicyParser.StoreInfoListener()
                {
                    @Override
                    public void addStoreInfo(String name, String url, String description,
                                             String id)
                    {
                        int version = NumberParser.getInteger(id);
                        if (version != 0)
                            fileLocations.put(version, location);
                    }
                }, policyFile.getFullFilename()).readXML(fis);
            }
            catch (Exception e)
            {
                Logger.e("SMC.InflightPolicy", "Exception:", e.getMessage());
            }
            finally
            {
                closeQuietly(fis);
            }
        }
    }

    /**
     * A second pass over the same file. Each Service's AuthService is stored by authMethod, and a
     * later Service with the same authMethod replaces the earlier one.
     */
    private void parseAuthServices(File file)
    {
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
            new AuthServicesParser(new AuthServicesParser.AuthServiceListener()
            {
                @Override
                public void updateAuthService(String authMethod, AuthService authService)
                {
                    authServices.put(authMethod, authService);
                }
            }).readXML(fis);
        }
        catch (Exception e)
        {
            Logger.e("SMC.InflightPolicy", e.getMessage());
        }
        finally
        {
            closeQuietly(fis);
        }
    }

    /**
     * Close failures are only logged, so the callers' finally blocks never throw.
     */
    private void closeQuietly(FileInputStream fis)
    {
        if (fis != null)
        {
            try
            {
                fis.close();
            }
            catch (IOException e)
            {
                Logger.e("SMC.InflightPolicy", "IOException:", e.getMessage());
            }
        }
    }

    private void loadPolicy(Context context)
    {
        Config.EnumFileLocation bestLoc = findLocation(context);
        if (bestLoc == null)
            return;

        // The file is looked up again because findLocation returns only the location, not the file
        // itself.
        File file = Config.getInstance(context).findConfigFile(new EnumFileLocation[]{bestLoc},
                policyFile);

        if (file == null || !file.exists())
            return;

        // Networks and auth services are read in separate passes, each with its own stream. The
        // two maps are only linked later, in getAuthServices, so the order of these passes does
        // not affect the result.
        parseNetworks(file);
        parseAuthServices(file);
    }

    private void parseNetworks(File file)
    {
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
            new NetworkPolicyParser(new NetworkPolicyParser.NetworkPolicyListener()
            {
                // Auth methods are appended in document order, and getAuthServices keeps that
                // order in its result. A method listed twice for an ssid appears twice.
                public void updateNetworkInfo(String ssid, String authMethod)
                {
                    if (networkInfo.containsKey(ssid))
                    {
                        networkInfo.get(ssid).add(authMethod);
                    }
                    else
                    {
                        List<String> serviceList = new LinkedList<String>();
                        serviceList.add(authMethod);
                        networkInfo.put(ssid, serviceList);
                    }
                }

                // Failovers build up per ssid in document order in the same way.
                public void updateFailOver(String ssid, PolicyFailover failover)
                {
                    if (failovers.containsKey(ssid))
                    {
                        failovers.get(ssid).add(failover);
                    }
                    else
                    {
                        List<PolicyFailover> failoverList = new LinkedList<PolicyFailover>();
                        failoverList.add(failover);
                        failovers.put(ssid, failoverList);
                    }
                }
            }).readXML(fis);
        }
        catch (FileNotFoundException e)
        {
            Logger.e("SMC.InflightPolicy", e.getMessage());
        }
        catch (Exception e)
        {
            Logger.e("SMC.InflightPolicy", e.getMessage());
        }
        finally
        {
            closeQuietly(fis);
        }
    }

    /**
     * Returns copies in the network's service order. An unknown ssid gives an empty list, and an
     * auth method with no matching Service is skipped.
     */
    public List<AuthService> getAuthServices(String ssid)
    {
        List<AuthService> serviceList = new LinkedList<AuthService>();
        List<String> servicesStrings = networkInfo.get(ssid);

        if (servicesStrings != null && servicesStrings.size() > 0)
        {
            for (String str : servicesStrings)
            {
                AuthService service = authServices.get(str);
                // Returning clones lets callers change a returned service's APIs without touching
                // the stored one; portal entries are still shared.
                if (service != null)
                    serviceList.add(service.clone());
            }
        }

        return serviceList;
    }
}
